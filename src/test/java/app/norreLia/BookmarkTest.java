/*
 * Tests the bookmark list against the bundled test database. It covers the split into degree
 * programmes and QR/Yi Jin groups, the sort buttons, deleting in edit mode, BookmarkManager's add
 * and remove rules, what opens for each kind of bookmark, survival across a restart, and tick
 * icons drawn from a saved HKDSE result. Bookmarks are added directly through BookmarkManager
 * rather than through the screens. Rows are read by calling the adapter's getView.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookmarkTest extends AppTest {
    /**
     * These are the texts that rows() returns for the two group header rows.
     */
    static final String GROUP1 = "Publicly-funded and self-financing programmes";
    static final String GROUP2 = "QR and Yi Jin Diploma programmes";

    /** Bookmarks the courses in this order and saves them, as the detail screen's button does. */
    static void addBookmarks(int... courseIDs) {
        for (int id : courseIDs) {
            // Reads the course's code and institution; get(0) throws if no course has that id.
            ArrayList<String> row = DBManager.sharedManager().execQuery("SELECT course_code, institution_id FROM course WHERE course_id = " + id).get(0);
            BookmarkManager.sharedManager().addBookmark(new Bookmark(id, row.get(0), Integer.parseInt(row.get(1))));
        }
        // Saving here lets a later new BookmarkManager() or a restart see the bookmarks.
        BookmarkManager.sharedManager().saveBookmarks();
    }

    static ListView openBookmarks() {
        // The bookmark button is on the hub screen, so this must be called after start() while the
        // hub is showing.
        click(R.id.bookmarkButton);
        assertTrue(topFragment() instanceof BookmarkListFragment);
        return (ListView) norreLia.sharedMainActivity().findViewById(R.id.bookmark_listview);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's text: the header, or the programme name and institution. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Header rows have no txtProgrammeName, which is how they are told apart from
            // programme rows.
            rows.add(row.findViewById(R.id.txtProgrammeName) == null ? text(row, R.id.txtSearchLevelOfStudyHeader)
                    : text(row, R.id.txtProgrammeName) + " / " + text(row, R.id.txtInstitution));
        }
        return rows;
    }

    static String button(int id) {
        return text(norreLia.sharedMainActivity().findViewById(id), id);
    }

    static void tap(ListView list, int position) {
        // The row id is passed equal to the position.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** All texts shown by the rows of a list, one string. */
    static String screenText(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(row(list, i), sb);
        }
        return sb.toString();
    }

    /**
     * Unlike AppTest's List version, this also includes hidden text views and ends each text with
     * a newline.
     */
    static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void listShowsDegreeProgrammesThenQRAndYiJinInBookmarkOrder() {
        start();
        // Added as 201, 105, 301, 101. The degree courses 105 and 101 go under GROUP1 and 201 and
        // 301 under GROUP2, each group in the order added. Numbering starts again at 1 in each
        // group, and the default sort is Time ▲.
        addBookmarks(201, 105, 301, 101);
        ListView list = openBookmarks();
        assertEquals("Bookmarks", toolbarTitle());
        assertEquals("Time ▲", button(R.id.bookmarkTime));
        assertEquals(Arrays.asList(GROUP1,
                "1. Bachelor of Health Informatics / Example University",
                "2. Bachelor of Nursing / Example University",
                GROUP2,
                "1. Certificate in Elderly Care Services / Example University",
                "2. Yi Jin Diploma\nYi Jin Diploma (Health Care Stream) / Example University"), rows(list));
    }

    @Test
    public void sortButtonsOrderByTheirColumnAndToggleDirection() {
        start();
        addBookmarks(104, 101, 102);
        ListView list = openBookmarks();
        List<String> byTime = Arrays.asList(GROUP1, "1. Associate Degree in Information Technology / Sample College",
                "2. Bachelor of Nursing / Example University", "3. Bachelor of Computer Science / Sample College");
        assertEquals(byTime, rows(list));

        // The first click sorts by programme name ascending; a second click on the same button
        // reverses it. Only the active button shows an arrow.
        click(R.id.bookmarkProgramme);
        assertEquals(Arrays.asList("Programme name ▲", "Institution", "Time"),
                Arrays.asList(button(R.id.bookmarkProgramme), button(R.id.bookmarkInstitution), button(R.id.bookmarkTime)));
        assertEquals(Arrays.asList(GROUP1, "1. Associate Degree in Information Technology / Sample College",
                "2. Bachelor of Computer Science / Sample College", "3. Bachelor of Nursing / Example University"), rows(list));
        click(R.id.bookmarkProgramme);
        assertEquals("Programme name ▼", button(R.id.bookmarkProgramme));
        assertEquals(Arrays.asList(GROUP1, "1. Bachelor of Nursing / Example University",
                "2. Bachelor of Computer Science / Sample College", "3. Associate Degree in Information Technology / Sample College"), rows(list));

        click(R.id.bookmarkInstitution);
        assertEquals("Programme name", button(R.id.bookmarkProgramme));
        assertEquals("Institution ▲", button(R.id.bookmarkInstitution));
        // Among the three rows, ascending by institution puts Example University first (position
        // 1), and descending puts it last (position 3).
        assertTrue(rows(list).get(1).endsWith("/ Example University"));
        click(R.id.bookmarkInstitution);
        assertEquals("Institution ▼", button(R.id.bookmarkInstitution));
        assertTrue(rows(list).get(3).endsWith("/ Example University"));

        // Time ▲ brings back the order added (104, 101, 102), and Time ▼ reverses it.
        click(R.id.bookmarkTime);
        assertEquals("Time ▲", button(R.id.bookmarkTime));
        assertEquals(byTime, rows(list));
        click(R.id.bookmarkTime);
        assertEquals("Time ▼", button(R.id.bookmarkTime));
        assertEquals(Arrays.asList(GROUP1, "1. Bachelor of Computer Science / Sample College",
                "2. Bachelor of Nursing / Example University", "3. Associate Degree in Information Technology / Sample College"), rows(list));
    }

    @Test
    public void editShowsDeleteButtonsThatRemoveAndSaveAndDoneHidesThem() {
        norreLiaWithDBVersionCheck activity = start();
        addBookmarks(101, 201);
        ListView list = openBookmarks();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Edit", menu.findItem(R.id.bookmarkEdit).getTitle().toString());

        menu.performIdentifierAction(R.id.bookmarkEdit, 0);
        idle();
        assertEquals("Done", menu.findItem(R.id.bookmarkEdit).getTitle().toString());
        // Position 0 is the GROUP1 header, 1 is course 101, 2 is the GROUP2 header and 3 is course
        // 201. In edit mode the delete button replaces the arrow.
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.bookmarkDelete).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.bookmarkArrow).getVisibility());
        click(row(list, 3).findViewById(R.id.bookmarkDelete));
        // After course 201 is deleted, the GROUP2 header stays even with no rows under it.
        assertEquals(Arrays.asList(GROUP1, "1. Bachelor of Nursing / Example University", GROUP2), rows(list));
        // A new manager loads the stored list, which shows that the deletion was saved.
        assertEquals(Arrays.asList(new Bookmark(101, "EU1001", 10)), new BookmarkManager().bookmarks);

        menu.performIdentifierAction(R.id.bookmarkEdit, 0);
        idle();
        assertEquals("Edit", menu.findItem(R.id.bookmarkEdit).getTitle().toString());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.bookmarkArrow).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.bookmarkDelete).getVisibility());
    }

    @Test
    public void removeMatchesCodeInstitutionAndCourseAndTellsListenersOnlyOfChanges() {
        BookmarkManager manager = BookmarkManager.sharedManager();
        int[] changes = {0};
        manager.addOnBookmarkChangedListener(() -> changes[0]++);
        assertTrue(manager.addBookmark(new Bookmark(101, "EU1001", 10)));
        // A duplicate add returns false and does not notify. Removal needs the course, code and
        // institution to all match, so only three calls change the list and the count reaches 3.
        assertFalse(manager.addBookmark(new Bookmark(101, "EU1001", 10)));
        assertTrue(manager.addBookmark(new Bookmark(201, "QR-24-0001", 10)));
        assertFalse(manager.removeBookmark(new Bookmark(101, "EU1001", 20)));
        assertFalse(manager.removeBookmark(new Bookmark(101, "EU1002", 10)));
        assertTrue(manager.removeBookmark(new Bookmark(101, "EU1001", 10)));
        assertFalse(manager.removeBookmark(new Bookmark(101, "EU1001", 10)));
        assertEquals(Arrays.asList(new Bookmark(201, "QR-24-0001", 10)), manager.bookmarks);
        assertEquals(3, changes[0]);
    }

    @Test
    public void degreeBookmarkOpensItsOwnDetailAfterAnotherSearch() {
        start();
        addBookmarks(101);
        // as the programme list leaves it after opening programme 102
        SearchManager.sharedManager().courseCode = "SC2001";
        SearchManager.sharedManager().courseID = 102;
        SearchManager.sharedManager().courseInstitutionID = 20;
        tap(openBookmarks(), 1);
        assertTrue(topFragment() instanceof SearchProgrammeViewFragment);
        String shown = screenText((ListView) topFragment().getView().findViewById(R.id.searchProgrammeView_listview));
        assertTrue(shown, shown.contains("Bachelor of Nursing"));
        assertFalse(shown.contains("Bachelor of Computer Science"));
    }

    @Test
    public void qrBookmarkAsksThenOpensItsLinkInTheBrowser() {
        norreLiaWithDBVersionCheck activity = start();
        addBookmarks(201);
        tap(openBookmarks(), 1);
        View popup = null;
        // The popup is found by scanning the window roots for one that contains DialogURL.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.findViewById(R.id.DialogURL) != null) {
                popup = root;
            }
        }
        assertEquals("Open this link in the browser?\nhttps://qr.example/en/0001", text(popup, R.id.DialogURL));
        // Pressing OK in the popup starts an ACTION_VIEW intent with the link.
        click(popup.findViewById(R.id.DialogOK));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://qr.example/en/0001"), intent.getData());
    }

    @Test
    public void yiJinBookmarkOpensItsProgrammeActivity() {
        norreLiaWithDBVersionCheck activity = start();
        // Positions: 0 is the GROUP2 header, 1 is course 302 and 2 is course 301. Tapping 301
        // keeps the list on top and starts a separate activity, which the test then builds from
        // that same intent.
        addBookmarks(302, 301);
        tap(openBookmarks(), 2);
        assertTrue(topFragment() instanceof BookmarkListFragment);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchYJDProgrammeViewActivity.class.getName(), intent.getComponent().getClassName());

        SearchYJDProgrammeViewActivity yjd = Robolectric.buildActivity(SearchYJDProgrammeViewActivity.class, intent).setup().get();
        idle();
        String shown = screenText((ListView) yjd.findViewById(R.id.searchProgrammeView_listview));
        assertTrue(shown, shown.contains("Yi Jin Diploma (Health Care Stream)"));
        assertFalse(shown.contains("Information Technology Stream"));
    }

    @Test
    public void bookmarksSurviveARestart() throws Exception {
        start();
        addBookmarks(105, 202);
        // freshInstall clears the singletons but keeps preferences, which acts like a restart of
        // the app.
        freshInstall();
        start();
        assertEquals(Arrays.asList(GROUP1, "1. Bachelor of Health Informatics / Example University",
                GROUP2, "1. Diploma in Network Administration / Sample College"), rows(openBookmarks()));
    }

    @Test
    public void savedResultsTickTheProgrammesWhoseRequirementsTheyMeet() {
        HKDSEResult result = HKDSEResultManager.sharedManager().result;
        // The result is saved before start. Rows 1, 2 and 4 are courses 101, 103 and 201, and only
        // 103 gets the tick.
        result.arySubjectCore[0].levelID = 2;
        result.arySubjectCore[1].levelID = 2;
        HKDSEResultManager.sharedManager().saveResult();
        start();
        addBookmarks(101, 103, 201);
        ListView list = openBookmarks();
        List<Integer> arrows = new ArrayList<>();
        for (int position : new int[] {1, 2, 4}) {
            arrows.add(shadowOf(((ImageView) row(list, position).findViewById(R.id.bookmarkArrow)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.arrow, R.drawable.havetickarrow, R.drawable.arrow), arrows);
    }

    @Test
    public void theUngroupedListTicksOnlyTheProgrammesWhoseRequirementsTheyMeet() {
        HKDSEResult result = HKDSEResultManager.sharedManager().result;
        result.arySubjectCore[0].levelID = 2;
        result.arySubjectCore[1].levelID = 2;
        HKDSEResultManager.sharedManager().saveResult();
        start();
        addBookmarks(101, 103);
        ListView list = openBookmarks();
        BookmarkListFragment screen = (BookmarkListFragment) topFragment();
        // With grouping turned off and the list reloaded and rebuilt, positions 0 and 1 are
        // courses 101 and 103 with no headers.
        screen.grouped = false;
        screen.loadData();
        screen.buildUI();
        List<Integer> arrows = new ArrayList<>();
        for (int position = 0; position < 2; position++) {
            arrows.add(shadowOf(((ImageView) row(list, position).findViewById(R.id.bookmarkArrow)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.arrow, R.drawable.havetickarrow), arrows);
    }
}
