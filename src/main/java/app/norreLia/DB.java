/*
 * Opens the app's bundled SQLite database read-only. The first time the file is missing, it copies
 * the database from the assets into the files directory and resets DBUpdateManager's data. The
 * opened database is held in a static field shared by every DB instance, so close or a later open
 * through any instance affects all of them. execQuery opens the database on demand and runs raw
 * SQL against it.
 */
package app.norreLia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DB {

    private final Context myContext;
    File file;
    public DB(Context context)
    {
        this.myContext = context;
        file = new File(context.getFilesDir(), AppDefine.kDBName);
    }

    /**
     * Static, so one handle is shared across every DB instance.
     */
    private static SQLiteDatabase db;

    public SQLiteDatabase getReadableDatabaseCopy()
    {
        // A failed copy is rethrown as an Error, which catch (Exception) blocks do not catch.
        if (! checkDataBase()){
            try {
                copyDataBase();
                DBUpdateManager.sharedManager().resetData();
            } catch (IOException ex) {
                throw new Error(ex);
            }
        }
        String path = file.getAbsolutePath();
        // NO_LOCALIZED_COLLATORS skips locale collator setup, so opening the file does not depend
        // on an android_metadata table.
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return db;
    }

    private boolean checkDataBase()
    {
        return file.exists();
    }
    private void copyDataBase() throws IOException
    {
        InputStream myInput = myContext.getAssets().open(AppDefine.kReadDBName);

        // Copied beside the file and renamed when whole, so a copy that fails partway leaves no file.
        File partial = new File(file.getPath() + ".part");
        OutputStream myOutput = new FileOutputStream(partial);
        byte[] buffer = new byte[16384];
        int length;
        // read returns -1 at the end of the asset, which stops the loop.
        while ((length = myInput.read(buffer)) > 0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
        partial.renameTo(file);
    }

    public synchronized void close()
    {
        if(db != null)
        {
            db.close();
            db = null;
        }
    }

    /**
     * Opens the database when none is open, and returns null only if db is still null afterwards.
     * The query goes to rawQuery unchanged with no bind arguments, and the caller must close the
     * returned cursor.
     */
    Cursor execQuery(String query)
    {
        if (db == null)
        {
            getReadableDatabaseCopy();
        }
        if (db != null)
        {
            return db.rawQuery(query, null);
        }
        return null;
    }
}
