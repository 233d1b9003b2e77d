/*
 * Robolectric tests that walk the programme search: area and institution pickers, per-level
 * counts, programme lists, detail screens, the Qualifications Register and Yi Jin branches,
 * keyword filtering, refresh, bookmarking, sharing, link dialogs and Simplified Chinese text. The
 * helpers read views of the top fragment and press toolbar menu items. texts flattens a list row's
 * visible texts into one " | "-joined string, so tests compare whole rows with expected strings.
 * levels, programmes and nursingDetail chain taps from the hub down to a detail screen. The
 * expected counts and names depend on the programme data that AppTest's setup provides.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    /**
     * Views are looked up in the current top fragment, not the activity, so ids reused by several
     * screens resolve to the visible one.
     */
    static View view(int id) {
        return topFragment().getView().findViewById(id);
    }

    static ListView list(int id) {
        return (ListView) view(id);
    }

    /** Picks a toolbar menu item the top screen added, as a tap on it does. */
    static void menu(int id) {
        // Pending main-looper tasks run first, so menu items that the newly shown fragment adds
        // are in the toolbar menu. performIdentifierAction returns false when no shown item has
        // the id, which fails the assertion.
        Toolbar toolbar = norreLia.sharedMainActivity().findViewById(R.id.toolbar);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE yields "" and its children are
     * skipped. A TextView (including buttons and edit boxes) yields its text without descending. A
     * group joins its non-empty child texts with " | ", so a count row holding "1" and "Bachelor's
     * degree" reads "1 | Bachelor's degree".
     */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Each row is built fresh from the adapter with a null convertView, so every position is
     * rendered even if it is not on screen.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static void tap(ListView list, int pos) {
        ListAdapter adapter = list.getAdapter();
        // Fails on a disabled position, such as a header or a zero-count row, instead of clicking
        // it anyway.
        assertTrue(adapter.isEnabled(pos));
        list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
        idle();
    }

    /** Options -> Search -> Next -> Next: the counts per level of study. */
    static ListView levels() {
        start();
        return levelsFromHub();
    }

    /**
     * Two Next presses with nothing picked go area, then institution, then level of study, so the
     * counts cover every area and institution.
     */
    static ListView levelsFromHub() {
        click(R.id.searchProgrammeButton);
        menu(R.id.searchNext);
        menu(R.id.searchNext);
        return list(R.id.searchLevelOfStudy_listview);
    }

    /** Publicly funded, self-financing (bachelor, sub-degree each), QR, Yi Jin. */
    static String counts(ListView levels) {
        StringBuilder sb = new StringBuilder();
        for (int pos : new int[]{1, 2, 4, 5, 7, 9}) {
            View row = levels.getAdapter().getView(pos, null, levels);
            sb.append(sb.length() > 0 ? " " : "").append(text(row, R.id.txtSearchLevelOfStudyNumOfCourse));
        }
        return sb.toString();
    }

    /** Levels 7 down to 1. */
    static String qrCounts(ListView qrLevels) {
        StringBuilder sb = new StringBuilder();
        for (int pos = 2; pos < 9; pos++) {
            View row = qrLevels.getAdapter().getView(pos, null, qrLevels);
            sb.append(sb.length() > 0 ? " " : "").append(text(row, R.id.txtsearchQRProgrammeLevelNumOfCourse));
        }
        return sb.toString();
    }

    static void keyword(String keywords) {
        EditText box = (EditText) view(R.id.txtkeyword);
        box.setText(keywords);
        // Sends the keyboard's Done action, which is what runs the search on the typed text.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Taps a count row and waits for the programme list it opens. */
    static ListView programmes(ListView from, int pos) throws InterruptedException {
        tap(from, pos);
        ListView programmes = list(R.id.searchProgrammeList_listview);
        // The list is polled until it has been given an adapter, because the programmes are not
        // there right after the tap.
        waitFor(() -> programmes.getAdapter() != null);
        return programmes;
    }

    /** The detail of Bachelor of Nursing (101), the first publicly funded bachelor's programme. */
    static ListView nursingDetail() throws InterruptedException {
        // Levels row 1 is the publicly funded bachelor's count. Programme-list row 0 is a heading,
        // so row 1 is the first programme.
        tap(programmes(levels(), 1), 1);
        assertTrue(topFragment() instanceof SearchProgrammeViewFragment);
        return list(R.id.searchProgrammeView_listview);
    }

    static int rowStarting(ListView list, String start) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                return i;
            }
        }
        // Listing every row in the failure message shows what the screen held instead.
        throw new AssertionError(start + " not in " + rows);
    }

    static View dialogView(int id) {
        return latestDialog().findViewById(id);
    }

    static Intent nextStarted() {
        return shadowOf(norreLia.sharedMainActivity()).getNextStartedActivity();
    }


    /** Back to the hub, then Bookmarks: the rows it lists. */
    static List<String> bookmarks() throws InterruptedException {
        // backToHub leaves the search screens first, so the bookmark list is read as the hub opens
        // it.
        backToHub();
        click(R.id.bookmarkButton);
        ListView bookmarks = list(R.id.bookmark_listview);
        waitFor(() -> bookmarks.getAdapter() != null);
        return rows(bookmarks);
    }

    @Test
    public void searchLeadsFromAreasThroughInstitutionsToLevelCounts() {
        start();
        click(R.id.searchProgrammeButton);
        assertTrue(topFragment() instanceof SearchFragment);
        // The number in brackets is how many entries are picked on that screen.
        assertEquals("Area of study(0)", toolbarTitle());
        ListView areas = list(R.id.searchArea_listview);
        assertEquals(List.of("All areas of study", "Computing and Information Technology", "Health and Nursing"), rows(areas));
        assertTrue(view(R.id.txtkeyword) instanceof EditText);
        tap(areas, 2);
        assertEquals("Area of study(1)", toolbarTitle());

        menu(R.id.searchNext);
        assertTrue(topFragment() instanceof SearchInstitutionFragment);
        assertEquals("Institution(0)", toolbarTitle());
        ListView institutions = list(R.id.searchInstitution_listview);
        assertEquals(List.of("All institutions", "Example University", "Sample College"), rows(institutions));
        // Tapping "All institutions" picks both institutions at once, so the count goes from 0 to
        // 2.
        tap(institutions, 0);
        assertEquals("Institution(2)", toolbarTitle());

        menu(R.id.searchNext);
        assertTrue(topFragment() instanceof SearchLevelOfStudyFragment);
        assertEquals("Search results", toolbarTitle());
        // These counts are limited to the one area picked, Health and Nursing.
        assertEquals(List.of("No. of publicly-funded programmes", "1 | Bachelor's degree", "1 | Higher diploma / Associate degree",
                "No. of self-financing programmes", "1 | Bachelor's degree", "1 | Higher diploma / Associate degree",
                "QR | Programmes on the Qualifications Register, by level", "2 | Programmes on the Qualifications Register",
                "Yi Jin Diploma programmes", "1 | Yi Jin Diploma programmes"), rows(list(R.id.searchLevelOfStudy_listview)));
    }

    @Test
    public void countRowListsItsProgrammes() throws Exception {
        // Position 4 is the self-financing bachelor's count. The list's first row is a heading
        // whose text starts with the category name.
        ListView programmes = programmes(levels(), 4);
        assertEquals("Search results", toolbarTitle());
        List<String> rows = rows(programmes);
        assertTrue(rows.get(0).startsWith("Self-financing Bachelor's degree programmes | "));
        assertEquals(List.of("1. Bachelor of Health Informatics | Example University",
                "2. Bachelor of Software Engineering | Sample College"), rows.subList(1, rows.size()));
    }

    @Test
    public void programmeOpensItsDetail() throws Exception {
        ListView detail = nursingDetail();
        assertEquals("Search results", toolbarTitle());
        List<String> rows = rows(detail);
        assertTrue(rows.contains("Programme name | Bachelor of Nursing"));
        assertTrue(rows.contains("Normal duration | 4 years"));
        assertTrue(rows.contains("HKDSE requirements | Level 3 in Chinese Language and English Language"));
        assertTrue(rows.contains("Subject weighting | Chinese Language : 1.5\nEnglish Language : 1.5"));
        assertTrue(rows.contains("Minimum level | Biology : 3"));
        assertTrue(rows.contains("Government subsidy scheme | Study Subsidy for Priority Sectors"));
        assertTrue(rows.contains("Relevant link | https://eu.example/en/nursing"));
        // The median admission score row embeds a small table, so only part of its flattened text
        // is matched.
        assertTrue(rows.get(rowStarting(detail, "Median admission score")).contains("Best five subjects, last intake | Number of candidates | 24 *"));
    }

    @Test
    public void qrLevelsLeadToTheQrListWhoseProgrammesOpenOrBookmark() throws Exception {
        ListView levels = levels();
        // Position 7 is the Qualifications Register count, which opens a screen of counts per
        // level instead of a programme list.
        tap(levels, 7);
        assertTrue(topFragment() instanceof SearchQRProgrammeLevelFragment);
        ListView qrLevels = list(R.id.searchQRProgrammeLevel_listview);
        // With no keyword, levels 4 and 3 hold two programmes each, which adds up to the 4 shown
        // on the level screen.
        assertEquals("0 0 0 2 2 0 0", qrCounts(qrLevels));
        assertEquals("2 | Level 4 | e.g. Higher diploma, Associate degree", rows(qrLevels).get(5));

        ListView qr = programmes(qrLevels, 5);
        assertEquals(List.of("Qualifications Register: Level 4",
                "1. Certificate in Elderly Care Services | Example University",
                "2. Diploma in Network Administration | Sample College"), rows(qr));
        // A QR programme has no detail screen here. Tapping it shows a dialog offering its link
        // and an add-to-bookmark button.
        tap(qr, 1);
        assertEquals("Open this link in the browser?\nhttps://qr.example/en/0001", ((TextView) dialogView(R.id.DialogURL)).getText().toString());
        click(dialogView(R.id.DialogOK));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://qr.example/en/0001", view.getDataString());

        tap(qr, 2);
        click(dialogView(R.id.DialogAddBookMark));
        // Numbering in the bookmark list starts again at 1 for this entry.
        assertTrue(bookmarks().contains("1. Diploma in Network Administration | Sample College"));
    }

    @Test
    public void yiJinProgrammeOpensItsOwnActivity() throws Exception {
        ListView yiJin = programmes(levels(), 9);
        assertEquals(List.of("Yi Jin Diploma programmes",
                "1. Yi Jin Diploma (Health Care Stream) | Example University",
                "2. Yi Jin Diploma (Information Technology Stream) | Sample College"), rows(yiJin));
        // A Yi Jin programme starts its own activity instead of pushing a fragment, so the test
        // builds that activity from the started intent.
        tap(yiJin, 2);
        Intent intent = nextStarted();
        assertEquals(SearchYJDProgrammeViewActivity.class.getName(), intent.getComponent().getClassName());

        SearchYJDProgrammeViewActivity activity = Robolectric.buildActivity(SearchYJDProgrammeViewActivity.class, intent).setup().get();
        idle();
        ListView detail = activity.findViewById(R.id.searchProgrammeView_listview);
        List<String> rows = rows(detail);
        assertTrue(rows.contains("Programme name | Yi Jin Diploma (Information Technology Stream)"));
        assertTrue(rows.contains("Entrance requirements | Completed Secondary 6, or aged 21 or above"));
    }

    @Test
    public void latinKeywordNarrowsCountsAndList() throws Exception {
        ListView levels = levels();
        keyword("programming");
        // "programming" matches one publicly funded bachelor's programme and one self-financing
        // one. The list therefore holds a heading plus one programme.
        assertEquals("1 0 1 0 0 0", counts(levels));
        List<String> rows = rows(programmes(levels, 1));
        assertEquals(2, rows.size());
        assertEquals("1. Bachelor of Computer Science | Sample College", rows.get(1));
    }

    @Test
    public void chineseKeywordNarrowsCountsQrLevelsAndList() throws Exception {
        ListView levels = levels();
        // A keyword in Chinese characters also narrows the counts, here to one self-financing
        // bachelor's programme and one QR programme at level 3.
        keyword("軟件");
        assertEquals("0 0 1 0 1 0", counts(levels));
        tap(levels, 7);
        ListView qrLevels = list(R.id.searchQRProgrammeLevel_listview);
        assertEquals("0 0 0 0 1 0 0", qrCounts(qrLevels));
        assertEquals(List.of("Qualifications Register: Level 3", "1. Certificate in Office Software | Sample College"),
                rows(programmes(qrLevels, 6)));
    }

    @Test
    public void keywordsMatchWholeWordsAllWordsAndQuotedText() {
        ListView levels = levels();
        keyword("software");
        assertEquals("0 0 1 0 1 0", counts(levels));
        // Keywords match whole words, so "soft" does not find "software". Several words must all
        // match, which drops the one "software" programme that lacks "programming".
        keyword("soft");
        assertEquals("0 0 0 0 0 0", counts(levels));
        keyword("software programming");
        assertEquals("0 0 1 0 0 0", counts(levels));
        // A keyword with an apostrophe still runs the search and finds nothing.
        keyword("O'Neil");
        assertEquals("0 0 0 0 0 0", counts(levels));
    }

    @Test
    public void qrLevelCountsPlaceEachProgrammeAtItsLevel() {
        ListView levels = levels();
        keyword("certificate");
        assertEquals("0 0 0 0 3 0", counts(levels));
        tap(levels, 7);
        ListView qrLevels = list(R.id.searchQRProgrammeLevel_listview);
        // Of the three certificates, one is at level 4 and two at level 3. The level 5 row counts
        // none and cannot be tapped.
        assertEquals("0 0 0 1 2 0 0", qrCounts(qrLevels));
        assertEquals("2 | Level 3 | e.g. Diploma", rows(qrLevels).get(6));
        assertFalse(qrLevels.getAdapter().isEnabled(4));
    }

    @Test
    public void keywordOfOnlyShortWordsCountsAsNoKeyword() {
        ListView levels = levels();
        keyword("programming");
        assertEquals("1 0 1 0 0 0", counts(levels));
        // A keyword made only of short words is ignored, so every count returns to the unfiltered
        // "2 2 2 2 4 2", QR levels included.
        keyword("of the");
        assertEquals("2 2 2 2 4 2", counts(levels));
        tap(levels, 7);
        assertEquals("0 0 0 2 2 0 0", qrCounts(list(R.id.searchQRProgrammeLevel_listview)));
    }

    @Test
    public void doubleSpaceBetweenKeywordsSearchesBothWords() {
        ListView levels = levels();
        // The empty token between the two spaces does not spoil the query. Both words must match,
        // leaving one self-financing sub-degree and one level 3 QR programme.
        keyword("elderly  care");
        assertEquals("0 1 0 0 1 0", counts(levels));
        tap(levels, 7);
        assertEquals("0 0 0 1 0 0 0", qrCounts(list(R.id.searchQRProgrammeLevel_listview)));
    }

    @Test
    public void refreshReloadsTheList() throws Exception {
        ListView programmes = programmes(levels(), 2);
        ListAdapter before = programmes.getAdapter();
        menu(R.id.searchRefresh);
        // Refresh replaces the adapter, so the wait compares object identity with the old adapter
        // rather than checking for null.
        waitFor(() -> programmes.getAdapter() != before);
        assertEquals(List.of("1. Higher Diploma in Health Care Practice | Example University",
                "2. Associate Degree in Information Technology | Sample College"), rows(programmes).subList(1, 3));
    }

    @Test
    public void addToBookmarkPutsTheProgrammeInBookmarks() throws Exception {
        nursingDetail();
        Button add = (Button) view(R.id.addBookmark);
        assertEquals("Add to bookmarks", add.getText().toString());
        click(add);
        // Once the programme is added, the add button is hidden so it cannot be pressed twice.
        assertEquals(View.INVISIBLE, add.getVisibility());
        assertTrue(bookmarks().contains("1. Bachelor of Nursing | Example University"));
    }

    @Test
    public void shareByEmailOffersTheProgrammeToSend() throws Exception {
        nursingDetail();
        click(R.id.sendEmail);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email share is a chooser wrapping an ACTION_SEND whose subject names the programme
        // and whose text carries the detail rows.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Programme information: Bachelor of Nursing", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("Bachelor of Nursing"));
        assertTrue(body.contains("Level 3 in Chinese Language and English Language"));
    }

    @Test
    public void linkAsksFirstOrOpensAtOnceWhenAutoOpenIsOn() throws Exception {
        ListView detail = nursingDetail();
        // Tapping the "Programme name" row opens the programme's link, first through a
        // confirmation dialog.
        tap(detail, rowStarting(detail, "Programme name"));
        assertEquals("Open this link in the browser?\nhttps://eu.example/en/101", ((TextView) dialogView(R.id.DialogURL)).getText().toString());
        assertNull(nextStarted());
        click(dialogView(R.id.DialogOK));
        assertEquals("https://eu.example/en/101", nextStarted().getDataString());

        backToHub();
        // On the hub, openBrowserButton turns on opening links at once. The same tap now starts
        // the browser directly.
        click(R.id.openBrowserButton);
        tap(programmes(levelsFromHub(), 1), 1);
        Dialog shown = latestDialog();
        detail = list(R.id.searchProgrammeView_listview);
        tap(detail, rowStarting(detail, "Programme name"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://eu.example/en/101", view.getDataString());
        // No new dialog was shown: the latest one is still the one from before the tap.
        assertSame(shown, latestDialog());
    }

    @Test
    public void listHeaderButtonsOpenTheNotesAndHkdseEntry() throws Exception {
        ListView programmes = programmes(levels(), 1);
        View header = programmes.getAdapter().getView(0, null, programmes);
        click(header.findViewById(R.id.btnDisclaimer));
        assertTrue(((TextView) dialogView(R.id.DialogAgreement)).getText().toString().startsWith("A tick marks a programme"));
        click(dialogView(R.id.DialogOK));

        // The first HKDSE entry asks for agreement. After OK the next tap opens the result screen
        // without asking again.
        click(header.findViewById(R.id.btnEnterHKDSEResult));
        assertTrue(((TextView) dialogView(R.id.DialogAgreement)).getText().toString().endsWith("Do you agree?"));
        click(dialogView(R.id.DialogOK));
        assertEquals(HKDSEResultViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(header.findViewById(R.id.btnEnterHKDSEResult));
        assertEquals(HKDSEResultViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void simplifiedChineseShowsConvertedDatabaseText() throws Exception {
        start();
        // The language switch also converts text read from the database, not only the app's own
        // strings.
        norreLiaLocalization.sharedLocalization().setLanguage(norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE);
        idle();
        click(R.id.searchProgrammeButton);
        assertEquals("电脑及资讯科技", rows(list(R.id.searchArea_listview)).get(1));
        menu(R.id.searchNext);
        assertEquals("范例大学", rows(list(R.id.searchInstitution_listview)).get(1));
        menu(R.id.searchNext);
        ListView programmes = programmes(list(R.id.searchLevelOfStudy_listview), 1);
        assertEquals("1. 护理学学士 | 范例大学", rows(programmes).get(1));
        tap(programmes, 1);
        List<String> rows = rows(list(R.id.searchProgrammeView_listview));
        assertTrue(rows.contains("课程名称 | 护理学学士"));
        assertTrue(rows.contains("学科范畴 | 健康及护理"));
        assertTrue(rows.contains("一般修业期 | 4年"));
        assertTrue(String.join(" ", rows).contains("收生分数中位数"));
    }

    @Test
    public void searchProgrammeViewActivityOpensItsFragment() throws Exception {
        ListView programmes = programmes(levels(), 1);
        tap(programmes, 2);
        // The activity is built without extras, yet it shows Computer Science. The course to show
        // therefore comes from the tap just before.
        SearchProgrammeViewActivity activity = Robolectric.buildActivity(SearchProgrammeViewActivity.class).setup().get();
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(fragment instanceof SearchProgrammeViewFragment);
        ListView detail = fragment.getView().findViewById(R.id.searchProgrammeView_listview);
        assertTrue(rows(detail).contains("Programme name | Bachelor of Computer Science"));
    }

    @Test
    public void shortWordsAloneAreSkippedSoTheListStaysWhole() throws Exception {
        ListView yiJin = programmes(levels(), 9);
        List<String> all = rows(yiJin);
        ListAdapter before = yiJin.getAdapter();
        // Keywords are set straight on SearchManager, skipping the edit box, and applied by a
        // refresh.
        SearchManager.sharedManager().keywords = "it is";
        menu(R.id.searchRefresh);
        waitFor(() -> yiJin.getAdapter() != before);
        assertEquals(all, rows(yiJin));
    }

    @Test
    public void emptyLastAdmissionNameLeavesItsGradeAlone() throws Exception {
        ListView levels = levels();
        // levels() runs first so the app has its database file in place before this row is
        // emptied.
        File file = new File(Application.getInstance().getFilesDir(), AppDefine.kDBName);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE admission_name SET admission_name_en = '', admission_name_tc = '' WHERE admission_name_id = 2");
        db.close();
        tap(programmes(levels, 1), 1);
        // With the admission name emptied, the second weighting line shows only its grade and
        // loses the name and the " : ".
        assertTrue(rows(list(R.id.searchProgrammeView_listview)).contains("Subject weighting | Chinese Language : 1.5\n1.5"));
    }

    @Test
    public void yiJinScreenOfAMissingCourseCloses() {
        start();
        // Course 303 is not in the data, so the Yi Jin screen finishes during setup instead of
        // showing an empty detail.
        SearchManager.sharedManager().courseID = 303;
        Intent intent = new Intent(Application.getInstance(), SearchYJDProgrammeViewActivity.class);
        assertTrue(Robolectric.buildActivity(SearchYJDProgrammeViewActivity.class, intent).setup().get().isFinishing());
    }
}
