/*
 * Base activity that keeps screens in the app's chosen language and blocks use on rooted devices.
 * attachBaseContext wraps the context with the localized one, and getResources swaps in resources
 * for the current navigator language whenever the locale differs. onResume and window focus
 * compare the current language with the one last displayed and call languageUpdate when they
 * differ. onCreate shows a dialog that exits the process when an su file is found, touch input can
 * be switched off, and the back key acts on release instead of press.
 */
package app.norreLia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity implements LanguageDelegate {
    static final String TAG = "BaseActivity";
    /**
     * While this is false, dispatchTouchEvent drops every touch event and returns false.
     */
    public boolean userInteractionEnabled = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (userInteractionEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    /**
     * Starts as ENGLISH, so the first isLanguageUpdateNeeded call triggers languageUpdate whenever
     * the chosen language is something else.
     */
    private norreLiaLocalization.NavigatorLanguage displayedLanguage = norreLiaLocalization.NavigatorLanguage.ENGLISH;

    protected boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkRootMethod2 returns false when an su file exists, and the dialog's button then ends
        // the whole process with System.exit(0). The dialog is also shown if
        // userInteractionEnabled is false at this point.
        if (!checkRootMethod2() || !userInteractionEnabled)
        {
            //Show Dialog
            new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(R.string.rootAlert)
                    .setMessage(R.string.rootAlert)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {

        norreLiaLocalization localization = norreLiaLocalization.sharedLocalization();
        super.attachBaseContext(localization.getLocalizedContext(base));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        isLanguageUpdateNeeded();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            isLanguageUpdateNeeded();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swallowing the key press skips the default back handling on key down; onKeyUp then
            // calls onBackPressed once.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Overrides should call super so that displayedLanguage stays current. Otherwise
     * isLanguageUpdateNeeded calls languageUpdate again on every resume and focus gain.
     */
    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage newLanguage)
    {
        displayedLanguage = newLanguage;
    }

    /**
     * Cached resources, rebuilt whenever their locale no longer matches the chosen language.
     */
    Resources mRes = null;
    @Override
    public Resources getResources() {
        norreLiaLocalization.NavigatorLanguage currentLanguage = norreLiaLocalization.sharedLocalization().getLanguage();
        // super.getResources is fetched only once; later calls start from the cached mRes.
        if (mRes == null) {
            mRes = super.getResources();
        }
        Configuration configuration = mRes.getConfiguration();
        Locale locale = configuration.getLocales().get(0);
        // If we need to change the language.
        if (locale != null && !locale.equals(currentLanguage.getLocale())) {
            configuration.setLocale(currentLanguage.getLocale());
            Context configurationContext = createConfigurationContext(configuration);
            mRes = configurationContext.getResources();
        }
        return mRes;
    }

    /**
     * Called from onResume and whenever the window gains focus. Languages are compared by enum
     * identity.
     */
    public void isLanguageUpdateNeeded()
    {
        norreLiaLocalization.NavigatorLanguage currentLanguage = norreLiaLocalization.sharedLocalization().getLanguage();
        if (currentLanguage != displayedLanguage)
        {
            languageUpdate(currentLanguage);
        }
    }
    /**
     * Strings come from norreLiaLocalization, not from this activity's own resources.
     */
    public final String getLocalizedString(int resId)
    {
        return norreLiaLocalization.sharedLocalization().getLocalizedString(resId);
    }
    public final Drawable getLocalizedDrawable(int resId)
    {
        return norreLiaLocalization.sharedLocalization().getLocalizedDrawable(resId);
    }

    /**
     * True when the command starts and prints a path; which prints nothing when no su is found.
     */
    public static boolean checkRootWhichSU()
    {
        // Runs which su through executeCommand. A null result, meaning the command could not
        // start, and empty output both give false.
        String[] command = new String[] { "/system/xbin/which", "su" };
        ArrayList<String> commandOut = null;

        commandOut = executeCommand(command);

        if (commandOut != null && !commandOut.isEmpty()) {
            Log.i(TAG, "hi1");
            return true; // su exists, device may rooted
        } else {
            Log.i(TAG, "hi2");
            return false; // su doesn't exist, device probably isn't rooted
        }
    }
    /**
     * Starts shellCmd as a separate process and collects each line of its standard output. It
     * returns null only when the process cannot be started. A read error is printed and returns
     * whatever lines were read before it. Standard error is not collected.
     */
    public static ArrayList<String> executeCommand(String[] shellCmd)
    {
        String line = null;
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process localProcess = null;

        try {
            localProcess = Runtime.getRuntime().exec(shellCmd);
        } catch (Exception e) {
            return null;
        }

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                localProcess.getOutputStream()));
        BufferedReader in = new BufferedReader(new InputStreamReader(
                localProcess.getInputStream()));

        try {
            // readLine blocks until the process closes its output, so this waits for the command
            // to finish.
            while ((line = in.readLine()) != null) {
                fullResponse.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The process is destroyed after its output ends, and its exit code is never examined.
        localProcess.destroy();

        return fullResponse;
    }

    public static boolean checkRootMethod2()
    {
        String[] paths = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su"};
        // The loop bound 5 equals the number of paths. The first path that exists returns false.
        for (int i = 0; i < 5; i++) {
            String path = paths[i];
            if (new File(path).exists()) {
                Log.i(TAG, "hi3");
                return false;
            }
        }
        Log.i(TAG, "hi4");
        return true;
    }
}
