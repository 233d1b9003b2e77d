/*
 * Converts a string from traditional to simplified characters one char at a time, using a lookup
 * map that the constructor loads from the tc2sc raw resource, read as UTF-16 text. Callers
 * normally go through the lazily created shared instance, so the table is read once; a direct
 * construction reads it again.
 */
package app.norreLia;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TC2SCManager {
    private static TC2SCManager _sharedManager = null;

    public static String TAG = "TC2SCManager";

    /**
     * Both the check and the creation run under the class lock, so concurrent first callers all
     * receive the same instance.
     */
    public static TC2SCManager sharedManager(){
        synchronized(TC2SCManager.class) {
            if (_sharedManager == null)
                _sharedManager= new TC2SCManager();
            return _sharedManager;
        }
    }

    public TC2SCManager(){
        buildMap();
    }

    private HashMap<String, String> map;

    // Each line of the raw resource holds a traditional and a simplified character, separated by a tab
    private void buildMap(){
        map = new HashMap<String, String>();

        try {
            InputStream inputStream = Application.getInstance().getResources().openRawResource(R.raw.tc2sc);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-16"));
            String line;
            do{
                line = reader.readLine();
                if(line != null){
                    String[] row = line.split("\t");
                    // Rows without exactly two tab-separated fields are skipped, and a repeated
                    // key keeps the value from the later row.
                    if( row.length == 2){
                        map.put(row[0], row[1]);
                    }
                }

            }while (line != null);
            reader.close();

        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    public String scStringWithTCString(String src){
        if(src == null){
            return src;
        }

        String s = "";
        // The loop works on UTF-16 code units, so a character outside the Basic Multilingual Plane
        // is looked up as two separate halves; for example "AB" with only A mapped to "x" yields
        // "xB".
        for(int i=0; i<src.length(); i++) {
            Character c = src.charAt( i);

            String t = map.get( c.toString());
            if( t != null){
                s += t;
            }else {
                s += c.toString();
            }
        }
        return s;
    }
}
