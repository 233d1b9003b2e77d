/*
 * Shows the user's bookmarked courses as a list that can be sorted, edited and opened.
 * loadBookmarkList reads the bookmark list from BookmarkManager, queries the local course database
 * for those course ids, and turns the rows into header and bookmark records for BookmarkAdapter;
 * buildUI then attaches that adapter to the ListView. The three tab buttons change sortIndex and
 * sortOrder and rerun that load-then-build pair. A bookmark-change listener only sets needReload,
 * so the actual reload happens in onResume through ReloadTask. A tap on a row opens a URL, an
 * activity or a fragment depending on the row's source_id, and in edit mode a delete icon on each
 * row removes the bookmark.
 */
package app.norreLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

/**
 * Implements LanguageDelegate so languageUpdate can relabel the title, menu item, tab buttons and
 * rows when the app language changes.
 */
public class BookmarkListFragment extends BaseFragment implements LanguageDelegate {
    private ListView listView;
    private Button btnProgrammeName;
    private Button btnInstitution;
    private Button btnTime;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Rows from the ungrouped query. Each inner list holds one row's string values in Columns
     * order.
     */
    ArrayList<ArrayList<String>> aryBookmarks;
    /**
     * Rows for courses with source_id 1 or 3, shown under the first section header.
     */
    ArrayList<ArrayList<String>> aryGroup1Bookmarks;
    /**
     * Rows for courses with source_id 2 or 4, shown under the second section header.
     */
    ArrayList<ArrayList<String>> aryGroup2Bookmarks;
    /**
     * Maps a running match counter to the 0-based index of a row whose course matched the HKDSE
     * result. Lookups go by value through indexOfValue, so only the values matter.
     */
    SparseIntArray indexSetForPassedResults;
    /**
     * Same mapping as indexSetForPassedResults, but over aryGroup1Bookmarks only.
     */
    SparseIntArray indexSetForGroup1PassedResults;
    private MenuItem editItem;
    /**
     * Read by getView to swap the arrow and delete icons, and by the row click handler to ignore
     * taps while editing.
     */
    public Boolean editMode;
    int idxCourseName;
    int idxInstitution;
    /**
     * Suffixes appended to the label of the active sort tab. They are loaded from resources in
     * onCreateView, so they are null before the view exists.
     */
    String upstr;
    String downstr;
    /**
     * Holds one of ProgrammeName, Institution or Time, and GetSortCondition turns it into the SQL
     * ORDER BY clause.
     */
    int sortIndex;
    SortOrder sortOrder;
    /**
     * When true, two sectioned queries run and headers are inserted; when false, a single query
     * over every source fills aryBookmarks.
     */
    boolean grouped = true;
    /**
     * Snapshot of HKDSEResultManager's result taken at the last load. onResume compares it by
     * reference to spot a newer result.
     */
    HKDSEResult hkdseResult;
    /**
     * Set by the bookmark-change listener and cleared at the start of loadBookmarkList; onResume
     * reloads in the background while it is set.
     */
    private boolean needReload;
    boolean shouldRefreshMatching;
    static Dialog dgbox;
    /**
     * URL of the most recent web popup. Static so the OK button's listener reads the value that
     * showWebDialog stored.
     */
    static String dgurl;
    /**
     * Only marks the list as stale. The rebuild is deferred to onResume, so changes made from
     * other screens show when this one returns.
     */
    private BookmarkManager.OnBookmarkChangedListener bookmarkChangedListener = new BookmarkManager.OnBookmarkChangedListener() {
        @Override
        public void onBookmarkChanged() {
            setNeedReload();
        }
    };
    /**
     * Defaults to the Time tab ascending, which lists courses in the order they appear in
     * BookmarkManager's bookmark list.
     */
    public BookmarkListFragment() {
        super();
        editMode = false;
        sortIndex = Time;
        sortOrder = SortOrder.ASC;
    }
    /**
     * Joins the bookmark course ids into an SQL IN filter. Example: ids 12 and 7 give " AND
     * a.course_id IN (12, 7)". Every caller checks for a non-empty list first, because an empty
     * list leaves courseIDs null.
     */
    static String GetCourseIDsCondition(ArrayList<Bookmark> bookmarks) {
        String courseIDs = null;
        for (Bookmark bookmark : bookmarks) {
            if (courseIDs == null) {
                courseIDs = String.format("%d", bookmark.courseID);
            } else {
                courseIDs = courseIDs + String.format(", %d", bookmark.courseID);
            }
        }
        return String.format(" AND a.course_id IN (%s)", courseIDs);
    }
    /**
     * Builds the ORDER BY clause for the current tab. Programme and institution sort on the
     * English name columns; Time sorts by each course's position in the bookmark list.
     */
    static String GetSortCondition(ArrayList<Bookmark> bookmarks, int sortIndex, SortOrder sortOrder) {

        String retval;

        if (sortIndex == ProgrammeName) {

            retval = String.format(" ORDER BY a.course_name_en %s", sortOrder == SortOrder.DESC ? "DESC" : "ASC");

        } else if (sortIndex == Institution) {

            retval = String.format(" ORDER BY c.institution_name_en %s", sortOrder == SortOrder.DESC ? "DESC" : "ASC");

        } else if (sortIndex == Time) {

            // Example for bookmarks with ids 12 then 7: "ORDER BY CASE a.course_id WHEN 12 THEN 0
            // WHEN 7 THEN 1 END ASC", which puts 12 first, and DESC reverses that. If a course id
            // appears twice, SQL CASE uses the first WHEN that matches, so the earlier position
            // wins.
            StringBuilder sb = new StringBuilder();

            sb.append(" ORDER BY\nCASE a.course_id");

            int index = 0;
            for (Bookmark bookmark : bookmarks) {
                sb.append(String.format("\nWHEN %d THEN %d", bookmark.courseID, index++));
            }

            sb.append(String.format("\nEND %s", sortOrder == SortOrder.DESC ? "DESC" : "ASC"));

            retval = sb.toString();

        } else {
            // Fallback for any sortIndex outside the three constants: institution name first, then
            // programme name.
            retval = " ORDER BY c.institution_name_en, a.course_name_en";
        }

        return retval;
    }
    /**
     * Values for sortIndex. GetSortCondition and the tab label code compare against these.
     */
    static final int ProgrammeName = 0;
    static final int Institution = 1;
    static final int Time = 2;

    /**
     * The ordinals must match the column order of the SELECT lists in the three queries, because
     * rows are read with item.get(Columns.x.ordinal()). Reordering either side reads the wrong
     * column.
     */
    enum Columns {
        source_id,
        course_id,
        course_code,
        course_name_en,
        course_name_tc,
        institution_id,
        institution_name_en,
        institution_name_tc,
        exitaward_link_en,
        exitaward_link_tc
    }

    static final int UNDEFINED = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        initRootView(R.layout.bookmark_list, inflater, container);

        setHasOptionsMenu(true);

        // Must be loaded before any tab click, because the label formatting appends these strings.
        upstr = getString(R.string.Up);
        downstr = getString(R.string.Down);

        ////////////////////////
        //
        // List View
        //
        ////////////////////////
        listView = (ListView) findViewById(R.id.bookmark_listview);
        // Taps are ignored in edit mode. Header rows are disabled by BookmarkAdapter.isEnabled,
        // and the type check below also guards them.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode == false) {
                    BookmarkRecord rec = bookmarkAdapter.records.get(position);
                    if (rec.getType() == BookmarkRecordType.BookmarkRecordTypeBookmark) {
                        BookmarkRecordBookmark bm = (BookmarkRecordBookmark) rec;
                        // Source 2 rows open a web page. English uses url_en; any other language,
                        // simplified Chinese included, uses url_tc.
                        if (bm.source_id == 2) {
                            // QR
                            String url;
                            if (norreLiaLocalization.sharedLocalization().getLanguage() == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
                                url = bm.url_en;
                            } else {
                                url = bm.url_tc;
                            }

                            // With the auto-open setting on, the browser intent starts at once;
                            // otherwise the user confirms in a popup first.
                            if (AppDataManager.sharedManager().isAutoOpenURL) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                norreLia.sharedMainActivity().startActivity(intent);
                            } else {
                                // show dialog
                                showWebDialog(url);
                            }
                        } else if (bm.source_id == 4) {
                            // YJ
                            BookmarkManager.sharedManager().courseID = bm.courseId;
                            BookmarkManager.sharedManager().institutionID = bm.institution_id;
                            BookmarkManager.sharedManager().courseCode = bm.courseCode;

                            int backPage = SearchProgrammeViewFragment.BOOKMARK_PAGE;
                            Intent it = new Intent(getActivity(), SearchYJDProgrammeViewActivity.class);
                            it.putExtra("backPage", backPage);
                            startActivity(it);
                        } else if ((bm.source_id == 1) || (bm.source_id == 3)) {
                            // Group 1
                            BookmarkManager.sharedManager().institutionID = bm.institution_id;
                            BookmarkManager.sharedManager().courseCode = bm.courseCode;
                            SearchManager.sharedManager().courseCode = null;

                            norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeViewFragment.class);
                        }
                    }
                }
            }

        });
        ////////////////////////
        //
        // Tab View
        //
        ////////////////////////
        btnProgrammeName = (Button) findViewById(R.id.bookmarkProgramme);
        // Tapping the active tab flips its direction, and tapping another tab selects it
        // ascending. Example: from Time ASC, tapping Time gives Time DESC with downstr on its
        // label; tapping Institution then gives Institution ASC with upstr. All three labels are
        // rewritten so only the active tab shows a suffix. The list is then requeried on the UI
        // thread.
        btnProgrammeName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (sortIndex == ProgrammeName) {
                    sortOrder = sortOrder == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC;
                } else {
                    sortIndex = ProgrammeName;
                    sortOrder = SortOrder.ASC;
                }

                btnProgrammeName.setText(String.format("%s%s", getString(R.string.ProgrammeName), sortIndex == ProgrammeName ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
                btnInstitution.setText(String.format("%s%s", getString(R.string.Institution), sortIndex == Institution ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
                btnTime.setText(String.format("%s%s", getString(R.string.Time), sortIndex == Time ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));

                loadData();
                buildUI();
            }
        });
        btnInstitution = (Button) findViewById(R.id.bookmarkInstitution);
        // Same toggle-and-reload logic as the programme tab, for the Institution column.
        btnInstitution.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (sortIndex == Institution) {
                    sortOrder = sortOrder == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC;
                } else {
                    sortIndex = Institution;
                    sortOrder = SortOrder.ASC;
                }

                btnProgrammeName.setText(String.format("%s%s", getString(R.string.ProgrammeName), sortIndex == ProgrammeName ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
                btnInstitution.setText(String.format("%s%s", getString(R.string.Institution), sortIndex == Institution ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
                btnTime.setText(String.format("%s%s", getString(R.string.Time), sortIndex == Time ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));

                loadData();
                buildUI();
            }
        });
        btnTime = (Button) findViewById(R.id.bookmarkTime);
        // Same toggle-and-reload logic as the programme tab, for bookmark order (Time).
        btnTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (sortIndex == Time) {
                    sortOrder = sortOrder == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC;
                } else {
                    sortIndex = Time;
                    sortOrder = SortOrder.ASC;
                }

                btnProgrammeName.setText(String.format("%s%s", getString(R.string.ProgrammeName), sortIndex == ProgrammeName ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
                btnInstitution.setText(String.format("%s%s", getString(R.string.Institution), sortIndex == Institution ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
                btnTime.setText(String.format("%s%s", getString(R.string.Time), sortIndex == Time ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));

                loadData();
                buildUI();
            }
        });

        ////////////////////////
        //
        // Layout
        //
        ////////////////////////
        updateTitle();

        // Runs on the UI thread here; later reloads after bookmark changes go through ReloadTask
        // instead.
        loadData();
        buildUI();

        // start noticing bookmark change
        BookmarkManager.sharedManager().addOnBookmarkChangedListener(bookmarkChangedListener);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null && isTopmostFragment()) {
            editItem = menu.add(Menu.NONE, R.id.bookmarkEdit, Menu.NONE, norreLia.sharedMainActivity().getString(R.string.Edit));
            editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.findItem(R.id.bookmarkEdit).setContentDescription(norreLia.sharedMainActivity().getString(R.string.Edit) + norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bookmarkEdit) {

            if (isTopmostFragment()) {
                setEditMode(editMode == false);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needReload) {
            new ReloadTask().execute();
        } else {
            HKDSEResult result = HKDSEResultManager.sharedManager().result;
            if ((aryGroup1Bookmarks != null) &&
                    (aryGroup1Bookmarks.size() > 0) &&
                    (hkdseResult != null) &&
                    (hkdseResult != result)) {
                promptForReloadHKDSEResultMatching();
            }
        }
    }

    /**
     * setEditMode assumes editItem and bookmarkAdapter are already set. notifyDataSetChanged makes
     * getView run again, which swaps arrow and delete icons on every visible row.
     */
    public void setEditMode(Boolean value) {
        editMode = value;

        // change edit button text
        editItem.setTitle(editMode ? norreLia.sharedMainActivity().getString(R.string.Done) : norreLia.sharedMainActivity().getString(R.string.Edit));

        // refresh list view
        bookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop noticing bookmark change
        BookmarkManager.sharedManager().removeOnBookmarkChangedListener(bookmarkChangedListener);
    }

    /**
     * Loads source 1 and 3 courses that are bookmarked, have row_status_id 1 and have
     * course_status_id 2, 3 or 4. GROUP BY course_code and institution_id returns one row per
     * pair, which also folds rows that the course_requirement join may duplicate. It then records
     * which rows match the current HKDSE result.
     */
    void loadGroup1Bookmark() {

        ArrayList<Bookmark> bookmarks = BookmarkManager.sharedManager().bookmarks;
        if (bookmarks.size() > 0) {

            String sqlFmt =
                    "SELECT a.source_id, a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc " +
                            " FROM course AS a" +
                            " LEFT JOIN source AS b" +
                            " ON b.source_id = a.source_id" +
                            " LEFT JOIN institution AS c" +
                            " ON c.institution_id = a.institution_id" +
                            " LEFT JOIN level_study AS d" +
                            " ON d.level_study_id = a.level_study_id" +
                            " LEFT JOIN delivery_mode AS e" +
                            " ON e.delivery_mode_id = a.delivery_mode_id" +
                            " LEFT JOIN area_study AS f" +
                            " ON f.area_study_id = a.area_study_id" +
                            " LEFT JOIN area_study AS g" +
                            " ON g.area_study_id = a.other_area_study_id" +
                            " LEFT JOIN academic_year AS h" +
                            " ON h.academic_year_id = a.academic_year_id" +
                            " LEFT JOIN course_requirement AS i" +
                            " ON i.course_id = a.course_id" +
                            " WHERE a.row_status_id = 1 AND a.source_id IN (1,3) AND a.course_status_id IN (2,3,4) %s GROUP BY a.course_code, a.institution_id %s";

            // The first %s takes the course id filter and the second the ORDER BY clause, so their
            // order in the format string matters.
            sqlFmt = String.format(sqlFmt, GetCourseIDsCondition(bookmarks), GetSortCondition(bookmarks, sortIndex, sortOrder));

            aryGroup1Bookmarks = DBManager.sharedManager().execQuery(sqlFmt);

        } else {
            aryGroup1Bookmarks = new ArrayList<ArrayList<String>>();
        }

        // Rebuilt on every load so matches from an earlier result do not carry over. Example: four
        // rows where rows 1 and 3 match give {0:1, 1:3}.
        indexSetForGroup1PassedResults = new SparseIntArray();

        // Stored for onResume's change check; matching is skipped when there is no result or no
        // rows.
        hkdseResult = HKDSEResultManager.sharedManager().result;
        if ((hkdseResult != null) && (aryGroup1Bookmarks.size() > 0)) {
            int i = 0, j = 0;
            for (ArrayList<String> item : aryGroup1Bookmarks) {
                String course_id = item.get(Columns.course_id.ordinal());
                if (hkdseResult.checkIsCourseMatch(course_id)) {
                    indexSetForGroup1PassedResults.append(i++, j);
                }
                j++;
            }
        }
    }

    /**
     * Loads source 2 and 4 bookmarked courses. There is no GROUP BY here, so one course can yield
     * several rows if a join multiplies it, and no HKDSE matching is computed for this group.
     */
    void loadGroup2Bookmark() {

        ArrayList<Bookmark> bookmarks = BookmarkManager.sharedManager().bookmarks;
        if (bookmarks.size() > 0) {

            String sqlFmt =
                    "SELECT a.source_id, a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc " +
                            " FROM course AS a" +
                            " LEFT JOIN source AS b" +
                            " ON b.source_id = a.source_id" +
                            " LEFT JOIN institution AS c" +
                            " ON c.institution_id = a.institution_id" +
                            " LEFT JOIN level_study AS d" +
                            " ON d.level_study_id = a.level_study_id" +
                            " LEFT JOIN delivery_mode AS e" +
                            " ON e.delivery_mode_id = a.delivery_mode_id" +
                            " LEFT JOIN area_study AS f" +
                            " ON f.area_study_id = a.area_study_id" +
                            " LEFT JOIN area_study AS g" +
                            " ON g.area_study_id = a.other_area_study_id" +
                            " LEFT JOIN academic_year AS h" +
                            " ON h.academic_year_id = a.academic_year_id" +
                            " LEFT JOIN course_requirement AS i" +
                            " ON i.course_id = a.course_id" +
                            " WHERE a.row_status_id = 1 AND a.source_id IN (2,4) AND a.course_status_id IN (2,3,4) %s %s";

            sqlFmt = String.format(sqlFmt, GetCourseIDsCondition(bookmarks), GetSortCondition(bookmarks, sortIndex, sortOrder));

            aryGroup2Bookmarks = DBManager.sharedManager().execQuery(sqlFmt);

        } else {
            aryGroup2Bookmarks = new ArrayList<ArrayList<String>>();
        }
    }

    /**
     * Clears needReload, runs the queries for the current mode and builds a fresh record list and
     * adapter. Within each section, rows are numbered from 1. ReloadTask calls this on its worker
     * thread, so it only builds data; buildUI attaches the adapter afterwards.
     */
    public void loadBookmarkList() {
        needReload = false;

        if (grouped) {
            loadGroup1Bookmark();
            loadGroup2Bookmark();
        } else {
            ArrayList<Bookmark> bookmarks = BookmarkManager.sharedManager().bookmarks;
            if (bookmarks.size() > 0) {
                String sqlFmt =
                        "SELECT a.source_id, a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc " +
                                " FROM course AS a" +
                                " LEFT JOIN source AS b" +
                                " ON b.source_id = a.source_id" +
                                " LEFT JOIN institution AS c" +
                                " ON c.institution_id = a.institution_id" +
                                " LEFT JOIN level_study AS d" +
                                " ON d.level_study_id = a.level_study_id" +
                                " LEFT JOIN delivery_mode AS e" +
                                " ON e.delivery_mode_id = a.delivery_mode_id" +
                                " LEFT JOIN area_study AS f" +
                                " ON f.area_study_id = a.area_study_id" +
                                " LEFT JOIN area_study AS g" +
                                " ON g.area_study_id = a.other_area_study_id" +
                                " LEFT JOIN academic_year AS h" +
                                " ON h.academic_year_id = a.academic_year_id" +
                                " LEFT JOIN course_requirement AS i" +
                                " ON i.course_id = a.course_id" +
                                " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s GROUP BY a.course_code, a.institution_id %s";

                sqlFmt = String.format(sqlFmt, GetCourseIDsCondition(bookmarks), GetSortCondition(bookmarks, sortIndex, sortOrder));

                aryBookmarks = DBManager.sharedManager().execQuery(sqlFmt);
            } else {
                aryBookmarks = new ArrayList<ArrayList<String>>();
            }

            indexSetForPassedResults = new SparseIntArray();

            hkdseResult = HKDSEResultManager.sharedManager().result;
            if ((hkdseResult != null) && (aryBookmarks.size() > 0)) {
                int i = 0, j = 0;
                for (ArrayList<String> item : aryBookmarks) {
                    String course_id = item.get(Columns.course_id.ordinal());
                    if (hkdseResult.checkIsCourseMatch(course_id)) {
                        indexSetForPassedResults.append(i++, j);
                    }
                    j++;
                }
            }

        }

        shouldRefreshMatching = false;

        ArrayList<BookmarkRecord> records = new ArrayList<BookmarkRecord>();
        // Each section header is added only when that section has rows, so an empty section shows
        // neither header nor rows.
        if (grouped) {
            if (aryGroup1Bookmarks.size() > 0) {
                records.add(new BookmarkRecordHeader(R.string.BookmarksPubliclyFundedAndSelfFinancingProgrammes));
            }
            int rowNumber = 0;
            for (ArrayList<String> items : aryGroup1Bookmarks) {
                int source_id = Integer.parseInt(items.get(Columns.source_id.ordinal()));
                String course_name_en = items.get(Columns.course_name_en.ordinal());
                String course_name_tc = items.get(Columns.course_name_tc.ordinal());
                course_name_en = fixLineBreaks(course_name_en);
                course_name_tc = fixLineBreaks(course_name_tc);
                // rowNumber has already been incremented, so rowNumber - 1 is the 0-based row
                // index stored as a value in the match map.
                records.add(new BookmarkRecordBookmark(++rowNumber, source_id, Integer.parseInt(items.get(Columns.course_id.ordinal())), Integer.parseInt(items.get(Columns.institution_id.ordinal())), items.get(Columns.course_code.ordinal()), course_name_en, course_name_tc,
                        items.get(Columns.institution_name_en.ordinal()), items.get(Columns.institution_name_tc.ordinal()),
                        items.get(Columns.exitaward_link_en.ordinal()), items.get(Columns.exitaward_link_tc.ordinal()),
                        indexSetForGroup1PassedResults.indexOfValue(rowNumber - 1) >= 0));
            }

            if (aryGroup2Bookmarks.size() > 0) {
                records.add(new BookmarkRecordHeader(R.string.BookmarksQRAndYJDProgrammes));
            }
            // Numbering restarts for the second section, so both sections begin at 1.
            rowNumber = 0;
            for (ArrayList<String> items : aryGroup2Bookmarks) {
                int source_id = Integer.parseInt(items.get(Columns.source_id.ordinal()));
                String course_name_en = items.get(Columns.course_name_en.ordinal());
                String course_name_tc = items.get(Columns.course_name_tc.ordinal());
                course_name_en = fixLineBreaks(course_name_en);
                course_name_tc = fixLineBreaks(course_name_tc);
                records.add(new BookmarkRecordBookmark(++rowNumber, source_id, Integer.parseInt(items.get(Columns.course_id.ordinal())), Integer.parseInt(items.get(Columns.institution_id.ordinal())), items.get(Columns.course_code.ordinal()), course_name_en, course_name_tc,
                        items.get(Columns.institution_name_en.ordinal()), items.get(Columns.institution_name_tc.ordinal()),
                        items.get(Columns.exitaward_link_en.ordinal()), items.get(Columns.exitaward_link_tc.ordinal()),
                        false));
            }
        } else {
            int rowNumber = 0;
            for (ArrayList<String> items : aryBookmarks) {
                int source_id = Integer.parseInt(items.get(Columns.source_id.ordinal()));
                String course_name_en = items.get(Columns.course_name_en.ordinal());
                String course_name_tc = items.get(Columns.course_name_tc.ordinal());
                course_name_en = fixLineBreaks(course_name_en);
                course_name_tc = fixLineBreaks(course_name_tc);
                records.add(new BookmarkRecordBookmark(++rowNumber, source_id, Integer.parseInt(items.get(Columns.course_id.ordinal())), Integer.parseInt(items.get(Columns.institution_id.ordinal())), items.get(Columns.course_code.ordinal()), course_name_en, course_name_tc,
                        items.get(Columns.institution_name_en.ordinal()), items.get(Columns.institution_name_tc.ordinal()),
                        items.get(Columns.exitaward_link_en.ordinal()), items.get(Columns.exitaward_link_tc.ordinal()),
                        indexSetForPassedResults.indexOfValue(rowNumber - 1) >= 0));
            }
        }

        // Replaces the previous adapter. Nothing changes on screen until buildUI sets it on the
        // ListView.
        bookmarkAdapter = new BookmarkAdapter(getActivity(), android.R.layout.simple_list_item_1, records);
    }

    /**
     * Must run on the UI thread after loadBookmarkList, since it is the only place the new adapter
     * reaches the ListView.
     */
    public void buildUI() {
        listView.setAdapter(bookmarkAdapter);

        bookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();

        // The title is set after the superclass method runs, from the localized Bookmarks string.
        title = getLocalizedString(R.string.Bookmarks);
    }

    /**
     * Single entry point for reloading, used by the tab buttons, onCreateView and ReloadTask.
     */
    public void loadData() {
        loadBookmarkList();
    }

    @Override
    public void languageUpdate(NavigatorLanguage language) {
        updateTitle();

        if (editItem != null) {
            editItem.setTitle(getString(editMode ? R.string.Done : R.string.Edit));
        }

        // localize button texts
        btnProgrammeName.setText(String.format("%s%s", getLocalizedString(R.string.ProgrammeName), sortIndex == ProgrammeName ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
        btnInstitution.setText(String.format("%s%s", getLocalizedString(R.string.Institution), sortIndex == Institution ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));
        btnTime.setText(String.format("%s%s", getLocalizedString(R.string.Time), sortIndex == Time ? (sortOrder == SortOrder.DESC ? downstr : upstr) : ""));

        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * The ordinals double as adapter view type ids, so the header and bookmark layouts are never
     * recycled into each other.
     */
    enum BookmarkRecordType {
        BookmarkRecordTypeHeader,
        BookmarkRecordTypeBookmark
    }

    /**
     * Inner, non-static classes, so every record holds a reference to this fragment.
     */
    public abstract class BookmarkRecord {
        abstract BookmarkRecordType getType();
    }

    public class BookmarkRecordHeader extends BookmarkRecord {
        /**
         * String resource id of the section title; getView renders it as HTML.
         */
        int content_id;

        public BookmarkRecordHeader(int content_id) {
            super();

            this.content_id = content_id;
        }

        BookmarkRecordType getType() {
            return BookmarkRecordType.BookmarkRecordTypeHeader;
        }
    }

    public class BookmarkRecordBookmark extends BookmarkRecord {

        /**
         * Number shown before the programme name, 1-based within its section.
         */
        public int rowNumber;
        public int source_id;
        public int courseId;
        public int institution_id;
        public String courseCode;
        public String programmeName_en;
        public String programmeName_tc;
        public String institution_en;
        public String institution_tc;
        public String url_en;
        public String url_tc;
        /**
         * Selects the tick arrow icon instead of the plain arrow.
         */
        boolean hkdseResultMatched;

        public BookmarkRecordBookmark(int rowNumber, int source_id, int courseId, int institution_id, String courseCode,
                                      String programmeName_en, String programmeName_tc,
                                      String institution_en, String institution_tc,
                                      String url_en, String url_tc,
                                      boolean hkdseResultMatched) {
            super();

            this.rowNumber = rowNumber;
            this.source_id = source_id;
            this.courseId = courseId;
            this.courseCode = courseCode;
            this.institution_id = institution_id;
            this.programmeName_en = programmeName_en;
            this.programmeName_tc = programmeName_tc;
            this.institution_en = institution_en;
            this.institution_tc = institution_tc;
            this.url_en = url_en;
            this.url_tc = url_tc;
            this.hkdseResultMatched = hkdseResultMatched;

        }

        BookmarkRecordType getType() {
            return BookmarkRecordType.BookmarkRecordTypeBookmark;
        }

    }

    /**
     * Renders header and bookmark rows, and acts as the click listener for every row's delete
     * icon. records is the same list given to the ArrayAdapter superclass, so removing from it
     * also changes what the adapter reports.
     */
    public class BookmarkAdapter extends ArrayAdapter<BookmarkRecord> implements View.OnClickListener {
        private ArrayList<BookmarkRecord> records;

        public BookmarkAdapter(Context context, int textViewResourceId, ArrayList<BookmarkRecord> records) {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, one per BookmarkRecordType constant, as getItemViewType returns the
            // type's ordinal.
            return BookmarkRecordType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            BookmarkRecord rec = records.get(position);
            return rec.getType().ordinal();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            BookmarkRecord rec = records.get(position);
            switch (rec.getType()) {
                case BookmarkRecordTypeHeader: {
                    if (view == null) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = vi.inflate(R.layout.search_level_of_study_separator, null);
                    }
                    BookmarkRecordHeader section = (BookmarkRecordHeader) rec;

                    TextView txtTitle = (TextView) view.findViewById(R.id.txtSearchLevelOfStudyHeader);
                    txtTitle.setText(Html.fromHtml(getString(section.content_id)), TextView.BufferType.SPANNABLE);
                    break;
                }
                case BookmarkRecordTypeBookmark: {
                    if (view == null) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = vi.inflate(R.layout.bookmark_listitem, null);
                    }
                    BookmarkRecordBookmark bookmark = (BookmarkRecordBookmark) rec;

                    TextView txtProgrammeName = (TextView) view.findViewById(R.id.txtProgrammeName);
                    TextView txtInstitution = (TextView) view.findViewById(R.id.txtInstitution);

                    NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                    // Source 4 rows add the localized YiJinDiploma label on the first line, e.g.
                    // "3. <label>" followed by the name on the next line. Other rows show "3.
                    // <name>".
                    if (bookmark.source_id == 4)    // YJ
                    {
                        if (language == NavigatorLanguage.ENGLISH) {
                            if (bookmark.programmeName_en != null) {
                                String s = String.format("%d. %s\n%s", bookmark.rowNumber, getLocalizedString(R.string.YiJinDiploma), bookmark.programmeName_en);
                                txtProgrammeName.setText(s);
                            }
                            if (bookmark.institution_en != null) {
                                txtInstitution.setText(bookmark.institution_en);
                            }
                        } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                            if (bookmark.programmeName_tc != null) {
                                String s = String.format("%d. %s\n%s", bookmark.rowNumber, getLocalizedString(R.string.YiJinDiploma), bookmark.programmeName_tc);
                                txtProgrammeName.setText(s);
                            }
                            if (bookmark.institution_tc != null) {
                                txtInstitution.setText(bookmark.institution_tc);
                            }
                        } else if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                            // Simplified Chinese has no column of its own; names are converted
                            // from the traditional Chinese text by TC2SCManager.
                            if (bookmark.programmeName_tc != null) {
                                String s = String.format("%d. %s\n%s", bookmark.rowNumber, getLocalizedString(R.string.YiJinDiploma), TC2SCManager.sharedManager().scStringWithTCString(bookmark.programmeName_tc));
                                txtProgrammeName.setText(s);
                            }
                            if (bookmark.institution_tc != null) {
                                txtInstitution.setText(TC2SCManager.sharedManager().scStringWithTCString(bookmark.institution_tc));
                            }
                        }
                    } else {
                        if (language == NavigatorLanguage.ENGLISH) {
                            if (bookmark.programmeName_en != null) {
                                String s = String.format("%d. %s", bookmark.rowNumber, bookmark.programmeName_en);
                                txtProgrammeName.setText(s);
                            }
                            if (bookmark.institution_en != null) {
                                txtInstitution.setText(bookmark.institution_en);
                            }
                        } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                            if (bookmark.programmeName_tc != null) {
                                String s = String.format("%d. %s", bookmark.rowNumber, bookmark.programmeName_tc);
                                txtProgrammeName.setText(s);
                            }
                            if (bookmark.institution_tc != null) {
                                txtInstitution.setText(bookmark.institution_tc);
                            }
                        } else if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                            if (bookmark.programmeName_tc != null) {
                                String s = String.format("%d. %s", bookmark.rowNumber, TC2SCManager.sharedManager().scStringWithTCString(bookmark.programmeName_tc));
                                txtProgrammeName.setText(s);
                            }
                            if (bookmark.institution_tc != null) {
                                txtInstitution.setText(TC2SCManager.sharedManager().scStringWithTCString(bookmark.institution_tc));
                            }
                        }
                    }

                    // A matched HKDSE result shows the tick arrow, otherwise the plain arrow.
                    ImageView imgArrow = (ImageView) view.findViewById(R.id.bookmarkArrow);

                    if (bookmark.hkdseResultMatched) {
                        imgArrow.setImageResource(R.drawable.havetickarrow);
                    } else {
                        imgArrow.setImageResource(R.drawable.arrow);
                    }

                    // The tag carries the row's record so onClick can find which bookmark to
                    // delete. It is reset on every bind because views are recycled.
                    ImageView imgDelete = (ImageView) view.findViewById(R.id.bookmarkDelete);
                    imgDelete.setOnClickListener(this);
                    imgDelete.setTag(rec);

                    // INVISIBLE rather than GONE keeps both icons' space reserved, so the row
                    // layout does not shift when edit mode toggles.
                    if (editMode) {
                        imgArrow.setVisibility(View.INVISIBLE);
                        imgDelete.setVisibility(View.VISIBLE);
                    } else {
                        imgArrow.setVisibility(View.VISIBLE);
                        imgDelete.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            BookmarkRecord rec = records.get(position);
            return super.isEnabled(position) && (rec.getType() == BookmarkRecordType.BookmarkRecordTypeBookmark);
        }

        @Override
        public void onClick(View view) {
            BookmarkRecordBookmark bm = (BookmarkRecordBookmark) view.getTag();

            Bookmark bookmark = new Bookmark();
            bookmark.courseID = bm.courseId;
            bookmark.courseCode = bm.courseCode;
            bookmark.institutionID = bm.institution_id;
            BookmarkManager.sharedManager().removeBookmark(bookmark);

            records.remove(bm);
            notifyDataSetChanged();
            BookmarkManager.sharedManager().saveBookmarks();
        }

        /**
         * Empties the shared record list and refreshes the view.
         */
        public void removeAll() {
            clear();
            notifyDataSetChanged();
        }

    }

    enum SortOrder {
        ASC,
        DESC
    }

    /**
     * Shows a centered, focusable popup asking to open the URL. OK starts a browser intent and
     * dismisses the popup; if no app can handle it, the exception is caught and the popup stays
     * open. Cancel only dismisses.
     */
    private void showWebDialog(String url) {
        // Stored in the static field, which the OK listener reads when tapped.
        dgurl = url;

        final PopupWindow popupWindow = new PopupWindow(norreLia.sharedMainActivity());

        LayoutInflater layoutInflater = LayoutInflater.from(norreLia.sharedMainActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_web, null);

        TextView textViewMsg = (TextView) dialogView.findViewById(R.id.DialogURL);
        textViewMsg.setText(String.format(getString(R.string.OpenInBrowserFormat), dgurl));

        Button btnSubmit = (Button) dialogView.findViewById(R.id.DialogOK);
        btnSubmit.setText(R.string.OK);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the URL in a browser
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(intent);
                    popupWindow.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

        });

        Button btnCancel = (Button) dialogView.findViewById(R.id.DialogCancel);
        btnCancel.setText(R.string.Cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss the dialog
                popupWindow.dismiss();
            }

        });

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(dialogView);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // Anchored to this fragment's root view, so it needs the view to exist.
        popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);

    }

    /**
     * Turns the two-character escape text stored in course names into real newlines. Example: the
     * characters backslash-n between "Line1" and "Line2" become a line break. A literal
     * backslash-r backslash-n pair is matched first, so it becomes one newline. Null passes
     * through unchanged.
     */
    String fixLineBreaks(String data) {
        if (data != null) {
            data = data.replaceAll("\\\\r\\\\n|\\\\n", "\n");
        }
        return data;
    }

    /**
     * Reloads the list off the UI thread behind an indeterminate progress dialog. The query and
     * record building run in doInBackground; attaching the adapter and restoring edit mode wait
     * until onPostExecute.
     */
    public class ReloadTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog pd;
        /**
         * Edit mode before the reload, restored afterwards because buildUI swaps in a new adapter.
         * It stays false if no adapter existed yet.
         */
        boolean editorMode = false;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog);
            pd.setMessage(getString(R.string.Loading));
            pd.setIndeterminate(true);
            pd.show();
            if (bookmarkAdapter != null) {
                editorMode = editMode;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            loadData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Attaches the adapter built in the background, then reapplies edit mode, which also
            // refreshes the menu title and the rows.
            buildUI();
            setEditMode(editorMode);
            pd.dismiss();
        }
    }

    /**
     * Yes reloads through ReloadTask, which refreshes the stored snapshot. No keeps the old
     * snapshot, so the same prompt appears on the next resume.
     */
    private void promptForReloadHKDSEResultMatching() {
        new AlertDialog.Builder(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.HKDSEResultsUpdatedTitle)
                .setMessage(R.string.HKDSEResultsUpdatedPrompt)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ReloadTask().execute();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Only sets the flag; onResume performs the reload.
     */
    public void setNeedReload() {
        needReload = true;
    }
}
