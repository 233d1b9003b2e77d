package app.norreLia;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Runs SQL on the bundled database through DB and hands back every row as column strings.
 */
public class DBManager {

    private static DBManager _sharedManager;

    /**
     * Created on first call; the class lock stops two threads from each building their own
     * manager.
     */
    public static DBManager sharedManager()
    {
        synchronized (DBManager.class)
        {
            if (_sharedManager == null)
            {
                _sharedManager = new DBManager();
            }
            return _sharedManager;
        }
    }

    final DB db = new DB(Application.getInstance());

    /**
     * Rows in result order, each with its columns in select order; SQL NULL stays null.
     * Callers on background threads and the main thread share one handle, hence synchronized.
     */
    public synchronized ArrayList<ArrayList<String>> execQuery(String sql)
    {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        Cursor cursor = db.execQuery(sql);
        // A null cursor gives an empty list, the same as a query that returns no rows.
        if (cursor == null)
        {
            return rows;
        }
        // The finally closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext())
            {
                ArrayList<String> row = new ArrayList<String>();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
