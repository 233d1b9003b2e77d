package app.norreLia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the user's HKDSE result, kept in the "HKDSEResultManager" preferences file.
 */
public class HKDSEResultManager {

    private static HKDSEResultManager _sharedManager;

    public static HKDSEResultManager sharedManager()
    {
        synchronized (HKDSEResultManager.class)
        {
            if (_sharedManager == null)
            {
                _sharedManager = new HKDSEResultManager();
            }
            return _sharedManager;
        }
    }

    static final String PREFS_NAME = "HKDSEResultManager";

    /**
     * Never null; replaced as a whole when a new result is done, so readers compare by reference.
     */
    public HKDSEResult result = new HKDSEResult();

    HKDSEResultManager()
    {
        // Loading in the constructor means the first sharedManager() call reads the stored result.
        loadResult();
    }

    /**
     * Each subject and level is stored under the key that HKDSEResult.encode gives it.
     */
    public void saveResult()
    {
        SharedPreferences.Editor settings = Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, HKDSEResult.SubjectGradePair> entry : result.encode().entrySet()) {
            // The two keys are the encode key plus "subjectID" and "levelID"; key "k" gives
            // "ksubjectID" and "klevelID".
            settings.putInt(entry.getKey() + "subjectID", entry.getValue().subjectID);
            settings.putInt(entry.getKey() + "levelID", entry.getValue().levelID);
        }
        settings.commit();
    }

    /**
     * Missing keys keep the values of a new result.
     */
    void loadResult()
    {
        SharedPreferences settings = Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The current values serve as defaults for absent keys, and the merged map is decoded back
        // into result.
        HashMap<String, HKDSEResult.SubjectGradePair> data = result.encode();
        for (Map.Entry<String, HKDSEResult.SubjectGradePair> entry : data.entrySet()) {
            entry.getValue().subjectID = settings.getInt(entry.getKey() + "subjectID", entry.getValue().subjectID);
            entry.getValue().levelID = settings.getInt(entry.getKey() + "levelID", entry.getValue().levelID);
        }
        result.decode(data);
    }
}
