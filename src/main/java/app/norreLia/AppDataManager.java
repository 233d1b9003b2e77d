/*
 * Holds a few user settings in a lazily created, process-wide singleton and copies them to and
 * from the private SharedPreferences file named by PREFS_NAME. Callers change the public fields
 * and then call saveData; loadData refills the fields from storage.
 */
package app.norreLia;

import android.content.Context;
import android.content.SharedPreferences;

public class AppDataManager {

    private static AppDataManager _sharedManager;

    public static AppDataManager sharedManager()
    {
        // Locking on the class keeps two threads from each creating their own instance on first
        // use.
        synchronized (AppDataManager.class)
        {
            if (_sharedManager == null)
            {
                _sharedManager = new AppDataManager();
            }
            return _sharedManager;
        }
    }

    static final String PREFS_NAME = "AppDataManager";

    public Boolean hasSignedAgreement = false;
    public Boolean isAutoOpenURL = false;
    public String lastLoginName = "";
    public int lastRemindWeek;

    public void saveData()
    {
        Context context = Application.getInstance();
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        settings.putBoolean("isAutoOpenURL", isAutoOpenURL);
        settings.putBoolean("hasSignedAgreement", hasSignedAgreement);
        settings.putString("lastLoginName", lastLoginName);
        settings.putInt("lastRemindWeek", lastRemindWeek);
        // commit writes synchronously on the calling thread before returning.
        settings.commit();
    }

    public void loadData()
    {
        Context context = Application.getInstance();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isAutoOpenURL = settings.getBoolean("isAutoOpenURL", false);
        hasSignedAgreement = settings.getBoolean("hasSignedAgreement", false);
        lastLoginName = settings.getString("lastLoginName", "");
        // When nothing is stored this gives -1, which differs from the field's initial 0 before
        // any load.
        lastRemindWeek = settings.getInt("lastRemindWeek", -1);
    }
}
