/*
 * Checks the local course database. The first search copies a bundled database into app storage,
 * and the search screens then list its area and institution rows. execQuery returns each row as a
 * list of strings in SELECT column order, and SQL NULL comes back as Java null.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DBManagerTest extends AppTest {
    @Test
    public void freshInstallCopiesTheBundledDatabaseAndTheSearchScreensListItsRows() {
        norreLiaWithDBVersionCheck activity = start();
        File db = new File(activity.getFilesDir(), AppDefine.kDBName);
        // The file is absent after start and exists only once the search button is tapped, so
        // opening search is what triggers the copy.
        assertFalse(db.exists());

        click(R.id.searchProgrammeButton);
        assertTrue(db.exists());
        List<String> areas = new ArrayList<>();
        collect(topFragment().getView(), areas);
        assertTrue(areas.containsAll(List.of("All areas of study", "Computing and Information Technology", "Health and Nursing")));

        shadowOf(activity).clickMenuItem(R.id.searchNext);
        idle();
        List<String> institutions = new ArrayList<>();
        collect(topFragment().getView(), institutions);
        assertTrue(institutions.containsAll(List.of("Example University", "Sample College")));
        // No update was offered or applied in this test, so the version stays at the default
        // constant.
        assertEquals(AppDefine.kDBDefaultVersion, DBUpdateManager.sharedManager().currentVersion);
    }

    @Test
    public void rowsKeepSelectOrderAndNull() {
        start();
        ArrayList<ArrayList<String>> rows = DBManager.sharedManager().execQuery("SELECT course_code, NULL, course_id FROM course WHERE course_id IN (101, 102) ORDER BY course_id DESC");
        assertEquals(2, rows.size());
        // ORDER BY course_id DESC puts 102 first, and index 2 is course_id because columns keep
        // their SELECT order.
        assertEquals("102", rows.get(0).get(2));
        assertNull(rows.get(0).get(1));
        // A query that matches nothing gives an empty list that can be called on, not null.
        assertTrue(DBManager.sharedManager().execQuery("SELECT * FROM course WHERE course_id = -1").isEmpty());
    }
}
