/*
 * Builds the options screen, where each row either pushes another content fragment through the
 * shared main activity, starts an external app with an intent, or toggles a saved preference.
 * Database refresh goes through the shared DBUpdateManager. checkForDBUpdate registers this
 * fragment as the check delegate, and the result callbacks show dialogs. Confirming an update
 * starts UpdateDBTask, which registers itself as the update delegate, shows a progress dialog, and
 * polls download progress until the user closes that dialog. The label with the current database
 * date and version is rebuilt in onCreateView, onResume, languageUpdate and after a successful
 * update. languageUpdate re-sets every label in the current language and syncs the checkbox with
 * the saved auto-open flag.
 */
package app.norreLia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing LanguageDelegate lets the labels be re-set when the language changes. Implementing
 * DBUpdateManagerDelegate lets update-check results come back to this fragment.
 */
public class OptionsFragment extends BaseFragment implements LanguageDelegate, DBUpdateManager.DBUpdateManagerDelegate {

    Button searchProgrammeButton;
    Button whatsNewButton;
    Button bookmarkButton;
    Button hkEdCityButton;
    Button inputResultButton;
    Button websiteButton;
    Button shareFrdButton;
    Button contactUsButton;
    Button aboutUsButton;
    Button essentialButton;
    Button importantButton;
    Button languageButton;
    Button textSizeButton;
    RelativeLayout updateDBButton;
    CheckBox cbOpenWeb;
    TextView txtUpdateDatabase;
    TextView txtLastUpdate;
    TextView txtOpenBrowser;
    TextView txtCurrentVersion;
    TextView txtSetting;
    RelativeLayout openBrowserButton;

    /**
     * The dialog belongs to this fragment; the URL and update dialog are static, so they are shared
     * by every instance of this fragment. Opening a new dialog replaces the reference, and the old
     * dialog's buttons then act on the newer one.
     */
    Dialog dgbox;
    /**
     * The web dialog's OK button reads this field when it is clicked, not the method argument, so
     * it opens the URL of the latest showWebDialog call.
     */
    static String dgurl;
    static Dialog updateDBdialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before any view lookup below, since all of them expect views from the options
        // layout.
        initRootView(R.layout.options, inflater, container);

        // The navigation rows below share one pattern: find the button, then on click hand a
        // fragment class to pushContentFragment on the shared main activity, with null as the
        // first argument.
        this.searchProgrammeButton = (Button)findViewById(R.id.searchProgrammeButton);
        this.searchProgrammeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null, SearchFragment.class);
            }
        });

        this.whatsNewButton = (Button)findViewById(R.id.whatsNewButton);
        this.whatsNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null, NewsListFragment.class);
            }
        });

        this.bookmarkButton = (Button)findViewById(R.id.bookmarkButton);
        this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null,BookmarkListFragment.class);
            }
        });


        this.hkEdCityButton = (Button)findViewById(R.id.hkEdCityButton);
        this.hkEdCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null,LoginFragment.class);
            }
        });

        this.inputResultButton = (Button)findViewById(R.id.inputResultButton);
        this.inputResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Results entry depends on the saved agreement flag. Without it the agreement
                // dialog is shown, and agreeing sets the flag and opens the results activity
                // rather than this fragment.
                if (AppDataManager.sharedManager().hasSignedAgreement) {
                    norreLia.sharedMainActivity().pushContentFragment(null, HKDSEResultViewFragment.class);
                } else {
                    showAgreeDialog();
                }

            }
        });



        this.websiteButton = (Button)findViewById(R.id.websiteButton);
        this.websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the saved auto-open flag is set, the web version opens in a browser at
                // once; otherwise a dialog shows the URL first. If no app can handle the view
                // intent, only a stack trace is printed, so nothing visible happens.
                if (AppDataManager.sharedManager().isAutoOpenURL) {
                    try {
                        String url = getString(R.string.WebVersionURL);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        norreLia.sharedMainActivity().startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    String url = getString(R.string.WebVersionURL);
                    showWebDialog(url);
                }
            }
        });

        this.shareFrdButton = (Button)findViewById(R.id.shareFrdButton);
        this.shareFrdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any exception thrown while building the share chooser is caught and dropped,
                    // so a failure leaves the screen unchanged.
                    onShareClick();
                } catch (Exception e) {

                }
            }
        });

        this.contactUsButton = (Button)findViewById(R.id.contactUsButton);
        this.contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle
                // mailto links. The recipient, subject and empty body travel as extras.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "contact@mail.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getLocalizedString(R.string.ContactUsSubject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                try {
                    startActivity(Intent.createChooser(emailIntent, "Choose App To send email"));
                } catch (android.content.ActivityNotFoundException ex) {
                    // Shown when no activity can take the chooser intent.
                    Toast.makeText(
                            getActivity(),
                            "There are no email clients installed.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.aboutUsButton = (Button)findViewById(R.id.aboutUsButton);
        this.aboutUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null, AboutToolFragment.class);
            }
        });

        this.essentialButton = (Button)findViewById(R.id.essentialButton);
        this.essentialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    norreLia.sharedMainActivity().pushContentFragment(null, EssentialInformationFragment.class);

            }
        });

        this.importantButton = (Button)findViewById(R.id.importantButton);
        this.importantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    norreLia.sharedMainActivity().pushContentFragment(null, ImportantNoticeFragment.class);
            }
        });

        this.languageButton = (Button)findViewById(R.id.langaugeButton);
        this.languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null,SelectLanguageFragment.class);
            }
        });
        this.textSizeButton = (Button)findViewById(R.id.textSizeButton);
        this.textSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                norreLia.sharedMainActivity().pushContentFragment(null,TextSizeSettingFragment.class);
            }
        });

        this.updateDBButton = (RelativeLayout)findViewById(R.id.updateDBButton);
        this.updateDBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForDBUpdate();
            }
        });

        cbOpenWeb = (CheckBox) findViewById(R.id.cbOpenWeb);
        cbOpenWeb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stores the box's new state in the shared app data and calls saveData on every
                // change. Programmatic setChecked calls from the row tap and from languageUpdate
                // also land here.
                AppDataManager.sharedManager().isAutoOpenURL = cbOpenWeb.isChecked();
                AppDataManager.sharedManager().saveData();

            }
        });


        txtCurrentVersion = (TextView) findViewById(R.id.txtCurrentVersion);
        txtCurrentVersion.setText(getLocalizedString(R.string.CurrentVersion));

        txtOpenBrowser = (TextView) findViewById(R.id.txtOpenBrowser);
        // Called before the version label is built further down, which reads currentVersionDate
        // and currentVersion from the same manager.
        DBUpdateManager.sharedManager().loadData();

        this.openBrowserButton = (RelativeLayout) findViewById(R.id.openBrowserButton);
        this.openBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row toggles the box. That fires the checked-change listener, which
                // stores and saves the flag; the two lines after it then store and save the same
                // value again.
                cbOpenWeb.setChecked(!cbOpenWeb.isChecked());
                AppDataManager.sharedManager().isAutoOpenURL = cbOpenWeb.isChecked();
                AppDataManager.sharedManager().saveData();
            }
        });

        txtSetting = (TextView) findViewById(R.id.txtSetting);

        txtUpdateDatabase = (TextView) findViewById(R.id.txtUpdateDatabase);
        txtLastUpdate = (TextView) findViewById(R.id.txtLastUpdate);
        // The format gets the date as its first argument and the version as its second. The same
        // call appears in onResume, languageUpdate and onDBUpdateSucceed, so any change to the
        // format must keep this argument order in all four places.
        String strText = String.format(getLocalizedString(R.string.DBCurrentVersionFormat),
                DBUpdateManager.sharedManager().currentVersionDate,
                DBUpdateManager.sharedManager().currentVersion);
        txtLastUpdate.setText(strText);

        // Sets the localized screen title once the views exist.
        updateTitle();
        return super.rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilt on every resume so the label shows whatever version the manager holds when the
        // screen comes back into view.
        String strText = String.format(getLocalizedString(R.string.DBCurrentVersionFormat),
                DBUpdateManager.sharedManager().currentVersionDate,
                DBUpdateManager.sharedManager().currentVersion);
        txtLastUpdate.setText(strText);
    }


    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage newLanguage) {
        // Re-sets every label from the current localization. onCreateView sets only the version
        // labels, so the other texts stay as they were until this runs.
        this.searchProgrammeButton.setText(getLocalizedString(R.string.SearchProgramme));
        this.whatsNewButton.setText(getLocalizedString(R.string.WhatsNew));
        this.bookmarkButton.setText(getLocalizedString(R.string.Bookmarks));
        this.hkEdCityButton.setText(getLocalizedString(R.string.ReadSavedRecords));
        this.inputResultButton.setText(getLocalizedString(R.string.InputHKDSEResults));
        this.websiteButton.setText(getLocalizedString(R.string.WebVersion));
        this.shareFrdButton.setText(getLocalizedString(R.string.ShareToFriends));
        this.contactUsButton.setText(getLocalizedString(R.string.ContactUs));
        this.aboutUsButton.setText(getLocalizedString(R.string.AboutUs));
        this.essentialButton.setText(getLocalizedString(R.string.EssentialInformation));
        this.importantButton.setText(getLocalizedString(R.string.Disclaimer));
        this.languageButton.setText(getLocalizedString(R.string.SelectLanguage));
        this.textSizeButton.setText(getLocalizedString(R.string.textSize));
        this.txtOpenBrowser.setText(getLocalizedString(R.string.AutoOpenURL));
        this.txtSetting.setText(getLocalizedString(R.string.Settings));
        this.txtCurrentVersion.setText(getLocalizedString(R.string.CurrentVersion));
        String strText = String.format(getLocalizedString(R.string.DBCurrentVersionFormat),
                DBUpdateManager.sharedManager().currentVersionDate,
                DBUpdateManager.sharedManager().currentVersion);
        txtLastUpdate.setText(strText);
        txtUpdateDatabase.setText(getLocalizedString(R.string.UpdateDatabase));
        // Syncs the box with the saved flag. If the value changes, the checked-change listener
        // fires and saves the same value back.
        cbOpenWeb.setChecked(AppDataManager.sharedManager().isAutoOpenURL);
        updateTitle();
    }

    // title
    @Override
    protected void updateTitle() {
        super.updateTitle();
        // Assigned after the base call and read from sharedLocalization, so it follows the
        // selected app language.
        title = norreLiaLocalization.sharedLocalization().getLocalizedString(R.string.Options);
    }

    /**
     * Shows a title-less dialog with the URL and OK and Cancel buttons; the OK button opens the
     * URL stored in dgurl.
     */
    private void showWebDialog(String url) {
        dgurl = url;
        dgbox = new Dialog(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        // Android requires requestWindowFeature before setContentView; calling it later throws.
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        TextView text = (TextView) dgbox.findViewById(R.id.DialogURL);
        String strText = String.format(getString(R.string.OpenInBrowserFormat), dgurl);
        text.setText(strText);

        Button button = (Button) dgbox.findViewById(R.id.DialogOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // The dialog is dismissed only after the browser launch succeeds. If no app
                    // handles the URL, the trace is printed and the dialog stays open.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(browserIntent);
                    dgbox.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        button = (Button)dgbox.findViewById(R.id.DialogCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dgbox.dismiss();
            }
        });



    }


    /**
     * Same dialog pattern as the web dialog, but with agreement text and Agree and Disagree
     * buttons. Its texts come straight from resources rather than from getLocalizedString.
     */
    private void showAgreeDialog() {
        dgbox = new Dialog(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog);
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_agree);
        dgbox.show();


        TextView text = (TextView) dgbox.findViewById(R.id.DialogAgreement);
        text.setText(R.string.ConfirmAgreementPromptMessage);

        Button button = (Button) dgbox.findViewById(R.id.DialogOK);
        button.setText(R.string.Agree);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before the results activity starts, so later taps on the input
                // row skip this dialog and push the results fragment instead.
                AppDataManager.sharedManager().hasSignedAgreement = true;
                AppDataManager.sharedManager().saveData();
                showEnterHKDSEResult();
                dgbox.dismiss();

            }
        });
        button = (Button)dgbox.findViewById(R.id.DialogCancel);
        button.setText(R.string.Disagree);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dgbox.dismiss();
            }
        });



    }

    /**
     * The delegate must be set before the check starts so the finish callbacks reach this
     * fragment. Both callbacks set it back to null once they have shown their dialog.
     */
    public void checkForDBUpdate() {
        DBUpdateManager.sharedManager().delegate = this;
        DBUpdateManager.sharedManager().checkForUpdate(getContext());
    }

    @Override
    public void onCheckDBUpdateFinishFailed(Error error) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // The title and button come from resources, and the message is the error's localized
        // message.
        new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.CheckDBUpdateFailedTitle))
                .setMessage(error.getLocalizedMessage())
                .setPositiveButton(getString(R.string.OK), listener)
                .show();
        DBUpdateManager.sharedManager().delegate = null;
    }

    @Override
    public void onCheckDBUpdateFinishSucceed() {
        // An update is offered only when the installed version number is strictly below the
        // latest. For example, current 12 and latest 13 offers the download, while 13 and 13 shows
        // the up-to-date message.
        if (DBUpdateManager.sharedManager().currentVersion < DBUpdateManager.sharedManager().latestVersion) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // One listener serves both buttons, and only Yes starts the task.
                    // THREAD_POOL_EXECUTOR lets it run in parallel instead of queueing behind
                    // other AsyncTasks on the default serial executor.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        UpdateDBTask task = new UpdateDBTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    dialog.dismiss();
                }
            };

            new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(R.string.CheckDBUpdateSucceedTitle)
                    .setMessage(getString(R.string.CheckDBUpdateSucceedAvailableMessage))
                    .setPositiveButton(getString(R.string.Yes), listener)
                    .setNegativeButton(getString(R.string.No), listener)
                    .show();
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(getString(R.string.CheckDBUpdateSucceedTitle))
                    .setMessage(getString(R.string.CheckDBUpdateSucceedUnavailableMessage))
                    .setPositiveButton(getString(R.string.OK), listener)
                    .show();
            DBUpdateManager.sharedManager().delegate = null;
        }

        DBUpdateManager.sharedManager().delegate = null;

        // Search criteria are reset after every successful check, whether or not an update was
        // offered.
        SearchManager.sharedManager().resetCriteri();
    }


    /**
     * Phase of the running update. The update callbacks set it, and onProgressUpdate reads it to
     * choose what to draw; only DOWNLOAD_DB changes the text and bar there.
     */
    enum Step {
        DOWNLOAD_DB,
        UPDATE_DB,
        ERROR,
        FINISHED
    }

    /**
     * The download and install are driven by DBUpdateManager, which reports through the callbacks
     * in this class. doInBackground only ticks every 100 ms so that onProgressUpdate can redraw
     * byte counts on the UI thread. The task ends only when cancel() sets finished, either from
     * the dialog's button (labelled Done after success) or from cancelling the dialog.
     */
    public class UpdateDBTask extends AsyncTask<Void, Integer, Void> implements DBUpdateManager.DBUpdateManagerUpdateDelegate {

        Step step;
        Dialog updateDialog;
        TextView lblTitle;
        TextView lblMessage;
        ProgressBar progressbar;
        Button btnCancel;
        /**
         * Set once the manager reports success or failure, so cancel() no longer asks it to stop
         * an update that has already ended.
         */
        boolean done;
        /**
         * Written on the UI thread by cancel() and read by the background loop. volatile makes
         * that write visible to the loop.
         */
        volatile boolean finished;
        /**
         * Captured when the task starts, so the dialog title keeps showing the version and date
         * being installed.
         */
        int updateVersion;
        String strUpdateDate;

        @Override
        protected void onPreExecute() {
            finished = false;
            updateDialog = new Dialog(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            updateDialog.setTitle(getString(R.string.UpdateDatabase));
            updateDialog.setContentView(R.layout.dialog_download);
            updateDialog.show();

            lblTitle = (TextView) updateDialog.findViewById(R.id.DialogTitle);
            lblMessage = (TextView) updateDialog.findViewById(R.id.DialogMessage);
            progressbar = (ProgressBar) updateDialog.findViewById(R.id.DialogProgressBar);
            btnCancel = (Button) updateDialog.findViewById(R.id.DialogCancel);

            // The delegate is registered before the download starts so that no progress or result
            // callback is missed.
            DBUpdateManager.sharedManager().updateDelegate = this;
            DBUpdateManager.sharedManager().downloadLatestUpdate();

            step = Step.DOWNLOAD_DB;
            updateVersion = DBUpdateManager.sharedManager().latestVersion;
            strUpdateDate = DBUpdateManager.sharedManager().date;

            String strText = String.format(getString(R.string.DBUpdateVersionFormat),
                    strUpdateDate,
                    updateVersion);
            lblTitle.setText(strText);
            strText = String.format(getString(R.string.DBUpdateStep1DownloadFormat),
                    DBUpdateManager.sharedManager().downloadHelper.currentLength,
                    DBUpdateManager.sharedManager().downloadHelper.expectedLength);
            lblMessage.setText(strText);
            progressbar.setVisibility(View.VISIBLE);
            // The bar works in percent, from 0 to 100, matching the calculation in
            // onProgressUpdate.
            progressbar.setMax(100);
            progressbar.setProgress(0);
            progressbar.setIndeterminate(false);
            updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back press or an outside touch goes through the same cancel path as the
                    // button.
                    cancel();
                }
            });

            btnCancel.setText(getString(R.string.Cancel));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
        }

        /**
         * This takes no argument, so it is a separate method from AsyncTask's cancel(boolean) and
         * does not interrupt doInBackground. It stops the manager only while the update is still
         * running, then sets finished so the polling loop exits at its next check, within about
         * 100 ms.
         */
        protected void cancel() {
            if (!done) {
                DBUpdateManager.sharedManager().cancelUpdate();
            }
            finished = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            do {
                try {
                    // Interruption is ignored, and the loop keeps running until finished is set.
                    Thread.sleep(100);
                    // Passing no values only schedules onProgressUpdate on the UI thread. The
                    // numbers shown come from the manager's download helper, not from the varargs.
                    publishProgress();
                }
                catch (InterruptedException e) {

                }
            } while (!finished);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            String strText;
            if (step == Step.DOWNLOAD_DB) {
                strText = String.format(getString(R.string.DBUpdateStep1DownloadFormat),
                        DBUpdateManager.sharedManager().downloadHelper.currentLength,
                        DBUpdateManager.sharedManager().downloadHelper.expectedLength);
                lblMessage.setText(strText);

                // The guard avoids dividing by zero when the expected size is 0 or unknown. For
                // example, 512000 of 2048000 bytes gives 512000*100/2048000 = 25. Multiplying
                // before dividing matters because integer division first would stay at 0 until the
                // download completes.
                if (DBUpdateManager.sharedManager().downloadHelper.expectedLength > 0) {
                    progressbar.setProgress((int) ((DBUpdateManager.sharedManager().downloadHelper.currentLength * 100 / DBUpdateManager.sharedManager().downloadHelper.expectedLength)));
                } else {
                    progressbar.setProgress(0);
                }
            } else if (step == Step.UPDATE_DB) {

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs once the polling loop ends, after cancel or Done. Clearing updateDelegate stops
            // the manager from calling back into a task whose dialog is gone.
            updateDialog.dismiss();
            DBUpdateManager.sharedManager().updateDelegate = null;
        }

        public void onDBUpdateFailed(Error error) {
            // The dialog stays open with the error text. Closing it runs cancel(), which skips
            // cancelUpdate because done is now set.
            step = Step.ERROR;

            String strText = error.getLocalizedMessage();
            lblMessage.setText(strText);
            done = true;
        }

        public void onDBUpdateUpdatingDatabase() {
            step = Step.UPDATE_DB;

            lblMessage.setText(getString(R.string.DBUpdateStep2));
            progressbar.setProgress(0);
            // The download percentage no longer applies, so the bar switches to indeterminate
            // while the database is written.
            progressbar.setIndeterminate(true);

        }

        public void onDBUpdateDownloadedBytes(int bytesReceived) {
        }

        /**
         * Switches the button to Done and reads the manager's version fields again so the outer
         * fragment's label shows them. The bar is then hidden.
         */
        public void onDBUpdateSucceed() {
            step = Step.FINISHED;

            btnCancel.setText(getString(R.string.Done));
            lblMessage.setText(getString(R.string.DBUpdateCompleted));
            done = true;

            String strText = String.format(getLocalizedString(R.string.DBCurrentVersionFormat),
                    DBUpdateManager.sharedManager().currentVersionDate,
                    DBUpdateManager.sharedManager().currentVersion);
            txtLastUpdate.setText(strText);

            progressbar.setProgress(100);
            progressbar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Opens the results activity directly; it is used only after the agreement is accepted.
     */
    private void showEnterHKDSEResult() {
        Intent intent = new Intent(getActivity(), HKDSEResultViewActivity.class);
        startActivity(intent);
    }


    /**
     * Builds one explicit share intent for each app that handles text/plain ACTION_SEND. Packages
     * whose names contain the mail substrings get an HTML link and a subject; the others get plain
     * text with the store URL appended. Nothing happens when the fragment has no activity.
     */
    private void onShareClick() {
        Activity activity = getActivity();

        if (activity != null){
            Resources resources = getResources();

            PackageManager pm = activity.getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intent = new Intent();
                // android.gm matches keep ACTION_SEND with text/plain, while other mail packages
                // get ACTION_SENDTO with a mailto: URI. Both keep the explicit component, so
                // choosing the app opens it directly.
                if (packageName.contains("android.email") || packageName.contains("android.gm")) {
                    String htmlText = "<html><a href=" + getString(R.string.appStoreUrl)+">" + getLocalizedString(R.string.ShareToFriendsContent) + "</a><br />" + getString(R.string.appStoreUrl) + "</html>";
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
                        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.ShareToFriendsSubject));
                        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        if (packageName.contains("android.gm")) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                        } else {
                            intent.setAction(Intent.ACTION_SENDTO);
                            intent.setDataAndType(Uri.parse("mailto:"), "message/rfc822"); // only email apps should handle this
                        }
                } else {
                    // The content and the store URL are joined with no separator.
                    String shareBody = getLocalizedString(R.string.ShareToFriendsContent) + getString(R.string.appStoreUrl);
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                }
                targetedShareIntents.add(intent);
            }
            // The first tailored intent becomes the chooser's base, and the rest go in as
            // EXTRA_INITIAL_INTENTS, so each listed app gets its own version. With an empty list
            // remove(0) throws, the share button's listener catches it, and no chooser appears.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share via");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

}
