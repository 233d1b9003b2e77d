/*
 * Tracks which database version is installed, kept in the "DBUpdateManager" preferences, asks the
 * server for the newest version, and swaps a downloaded file in for the live database.
 * checkForUpdate fills latestVersion, date and downloadURL, and downloadLatestUpdate and
 * downloadCompleted read them later, so a successful check has to come before a download. The
 * download runs in a DownloadHelper that reports back through the DownloadDelegate methods. On
 * completion the code closes DBManager's handle under that manager's lock, renames the new file
 * over the database, and then stores the new version. Results go to the two delegate fields, and
 * either field may be null.
 */
package app.norreLia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Keeps the version of the database in use, asks the server for the latest one, and downloads and
 * puts it in place of the current database file.
 */
public class DBUpdateManager implements DownloadHelper.DownloadDelegate {

    /**
     * Told from onPostExecute, so on the main thread, whether the server's reply could be parsed
     * into the latest-version fields.
     */
    interface DBUpdateManagerDelegate {
        void onCheckDBUpdateFinishSucceed();
        void onCheckDBUpdateFinishFailed(Error error);
    }

    /**
     * During the swap, onDBUpdateUpdatingDatabase comes first, then either onDBUpdateSucceed or
     * onDBUpdateFailed.
     */
    interface DBUpdateManagerUpdateDelegate {
        void onDBUpdateDownloadedBytes(int newBytes);
        void onDBUpdateFailed(Error error);
        void onDBUpdateSucceed();
        void onDBUpdateUpdatingDatabase();
    }

    private static DBUpdateManager _sharedManager;

    public static DBUpdateManager sharedManager()
    {
        // Locking on the class keeps two threads from each building their own instance on first
        // use.
        synchronized (DBUpdateManager.class)
        {
            if (_sharedManager == null)
            {
                _sharedManager = new DBUpdateManager();
            }
            return _sharedManager;
        }
    }

    /**
     * The preferences file name; the keys "currentVersion" and "currentVersionDate" are stored
     * inside it.
     */
    static final String PREFS_NAME = "DBUpdateManager";
    /**
     * The download is saved under this name in the same files directory as the database, which
     * lets a single renameTo replace it.
     */
    static final String kUpdateFileName = "norreLia_fts_update.sqlite";

    public DBUpdateManagerDelegate delegate;
    public DBUpdateManagerUpdateDelegate updateDelegate;
    /**
     * These hold the defaults until loadData reads the stored values.
     */
    public int currentVersion = AppDefine.kDBDefaultVersion;
    public String currentVersionDate = AppDefine.kDBDefaultVersionDate;
    /**
     * latestVersion, date and downloadURL are set only by a parse in checkForUpdate; downloadURL
     * stays null until then.
     */
    public int latestVersion;
    public String date;
    String downloadURL;
    /**
     * Kept so that cancelUpdate can reach the download in progress.
     */
    DownloadHelper downloadHelper;

    public void loadData()
    {
        SharedPreferences settings = Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key, as on the first run, falls back to the default version and date.
        currentVersion = settings.getInt("currentVersion", AppDefine.kDBDefaultVersion);
        currentVersionDate = settings.getString("currentVersionDate", AppDefine.kDBDefaultVersionDate);
    }

    void saveData()
    {
        SharedPreferences.Editor settings = Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        settings.putInt("currentVersion", currentVersion);
        settings.putString("currentVersionDate", currentVersionDate);
        // commit writes synchronously, so the new version is on disk before onDBUpdateSucceed is
        // sent.
        settings.commit();
    }

    /**
     * The bundled database has just been copied into place: its version is the default one.
     */
    public void resetData()
    {
        currentVersion = AppDefine.kDBDefaultVersion;
        currentVersionDate = AppDefine.kDBDefaultVersionDate;
        saveData();
    }

    /**
     * POSTs to an API script and returns the reply, or null on any failure.
     */
    static String postRequest(Context context, String script)
    {
        // Every exception is caught and gives null, whether it comes from a malformed URL, a
        // network error, or a cast failure when the base URL is not HTTPS.
        try {
            URL url = new URL(context.getString(R.string.kAPI_URL_BASE) + script);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.connect();
            // Any status other than 200 also falls through to null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sBuilder = new StringBuilder();
                String line;
                // readLine drops the line breaks, so a multi-line reply is joined into one string;
                // the XML still parses.
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line);
                }
                return sBuilder.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the latest version, its date and download address; the delegate hears on the main
     * thread.
     */
    public void checkForUpdate(final Context context)
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs on a background thread. The reply, possibly null, then goes to
                // onPostExecute on the main thread.
                return postRequest(context, AppDefine.kAPI_URL_CHECK_DBUPDATE);
            }

            @Override
            protected void onPostExecute(String result) {
                Error error = null;
                try {
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    // When the request failed, result is null and new StringReader(null) throws
                    // NullPointerException. The catch below turns that into a check failure.
                    Node xmlDoc = (Node) xPath.evaluate("/API", new InputSource(new StringReader(result)), XPathConstants.NODE);
                    // XPath gives "" for a missing element, so a reply without Version makes
                    // parseInt throw and counts as a failure.
                    latestVersion = Integer.parseInt(xPath.evaluate("//Version", xmlDoc));
                    date = xPath.evaluate("//Date", xmlDoc);
                    downloadURL = xPath.evaluate("//URL", xmlDoc);
                } catch (Exception e) {
                    error = new Error(e.getLocalizedMessage());
                }
                // With no delegate, the parsed fields are still kept, just without any notice.
                if (delegate != null) {
                    if (error == null) {
                        delegate.onCheckDBUpdateFinishSucceed();
                    } else {
                        delegate.onCheckDBUpdateFinishFailed(error);
                    }
                }
            }
        }.execute();
    }

    public void downloadLatestUpdate()
    {
        // Each call makes a new helper, so no state carries over from an earlier or cancelled
        // download.
        downloadHelper = new DownloadHelper();
        downloadHelper.delegate = this;
        downloadHelper.downloadAsLocalFile(downloadURL, kUpdateFileName);
    }

    /**
     * Stops a running download; the database in use stays.
     */
    public void cancelUpdate()
    {
        // Before the first download, downloadHelper is null and this does nothing.
        if (downloadHelper != null && !downloadHelper.canDownload()) {
            downloadHelper.cancel();
        }
    }

    @Override
    public void downloadCompleted()
    {
        if (updateDelegate != null) {
            // Sent before the swap, which may wait on DBManager's lock while a query is running.
            updateDelegate.onDBUpdateUpdatingDatabase();
        }
        File filesDir = norreLia.sharedMainActivity().getFilesDir();
        boolean replaced;
        // This locks the same monitor as DBManager's synchronized execQuery, so no query runs
        // while the handle closes and the file is renamed.
        synchronized (DBManager.sharedManager()) {
            DBManager.sharedManager().db.close();
            replaced = new File(filesDir, kUpdateFileName).renameTo(new File(filesDir, AppDefine.kDBName));
        }
        // If renameTo returns false, the current version fields stay as they are and the failure
        // goes out like a failed download.
        if (!replaced) {
            downloadFailed(new Error("File saving failed."));
            return;
        }
        // The version is recorded only after the file is in place, so the stored version matches
        // the file on disk.
        currentVersion = latestVersion;
        currentVersionDate = date;
        saveData();
        if (updateDelegate != null) {
            updateDelegate.onDBUpdateSucceed();
        }
    }

    @Override
    public void downloadFailed(Error error)
    {
        if (updateDelegate != null) {
            updateDelegate.onDBUpdateFailed(error);
        }
    }
}
