/*
 * Shows how many courses the current search finds at each qualification level, and opens the
 * programme list for a level the user taps. onCreateView runs loadSearchQRProgrammeLevelData,
 * which reads the keywords, area-of-study IDs and institution IDs from the shared SearchManager.
 * It builds one SQL count query grouped by level_qf and stores the counts by level. It then
 * creates a header record, a separator record and seven level records and wraps them in the inner
 * adapter, which buildUI attaches, so loading has to happen first. A tap on a level row writes
 * that level into SearchManager.qrLevel before SearchProgrammeListFragment is pushed.
 */
package app.norreLia;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List positions are fixed: 0 is the header, 1 the separator, and 2 to 8 the level rows from level
 * 7 down to level 1. The click handler, getView's colour lookup and isEnabled all depend on this
 * layout, so adding or removing a leading row means changing every "- 2" offset.
 */
public class SearchQRProgrammeLevelFragment extends BaseFragment implements SearchDelegate {

    /**
     * The ordinals double as the adapter's view types, so they must stay 0, 1 and 2.
     * ListItemTypeCount is only a sentinel whose ordinal, 3, getViewTypeCount returns.
     */
    enum ListItemType {
        ListHeader,
        ListSeparator,
        ListItem,
        ListItemTypeCount
    }

    /**
     * The ordinals are column indexes into each result row and follow the SELECT order: COUNT(*)
     * at 0, then b.level_qf at 1.
     */
    enum Columns {
        Count,
        QRLevel,
    }

    /**
     * Display order of the level rows, highest level first. Section1RowCount is a sentinel whose
     * ordinal, 7, bounds the loop that builds the rows.
     */
    enum Section1Rows {
        Level7,
        Level6,
        Level5,
        Level4,
        Level3,
        Level2,
        Level1,
        Section1RowCount
    }

    private ListView listView;
    /**
     * Rows returned by the count query, one list of column strings per level_qf group.
     */
    private ArrayList<ArrayList<String>> result;
    /**
     * Course count per level, stored at index level minus 1. Levels missing from the query result
     * keep 0, and the array is reallocated on every load.
     */
    int[] courseCountForQRLevelIndex;

    /**
     * Title string ids for the level rows in display order. Entry i belongs to list position i +
     * 2.
     */
    static int [] idSection1RowTitles = {R.string.Level7, R.string.Level6, R.string.Level5, R.string.Level4, R.string.Level3, R.string.Level2, R.string.Level1};
    /**
     * Example-text string ids, paired one to one with idSection1RowTitles by index.
     */
    static int [] idSection1RowTitles2 = {R.string.Level7Example, R.string.Level6Example, R.string.Level5Example, R.string.Level4Example, R.string.Level3Example, R.string.Level2Example, R.string.Level1Example};
    /**
     * Background colours, read by getView at index position - 2. The first entry therefore colours
     * the top row, which is the level 7 row.
     */
    static int [] colorForSection1Rows = {R.color.bgLevel1, R.color.bgLevel2, R.color.bgLevel3, R.color.bgLevel4, R.color.bgLevel5, R.color.bgLevel6, R.color.bgLevel7};

    /**
     * Stays null until the first load, and the same instance is kept afterwards even when its rows
     * are cleared.
     */
    private SearchQRProgrammeLevelAdapter searchQRProgrammeLevelAdapter;

    /**
     * Sets the view up in order: root layout, list and click listener, title, a synchronous
     * database load, then attaching the adapter. It returns rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initRootView(R.layout.search_qr_programme_level_list, inflater, container);

        listView = (ListView) findViewById(R.id.searchQRProgrammeLevel_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Subtracting 2 skips the header and separator, so position 2 becomes level 7 and
                // position 8 becomes level 1. For example, position 4 gives 7 - 2 = 5. Taps only
                // arrive for enabled rows, because isEnabled turns off the header, the separator
                // and levels with no courses.
                int qfLevel = 7 - (position - 2) ;
                // The level goes into the shared SearchManager, next to the keywords and ID
                // filters used for these counts, and is not passed to the pushed fragment
                // directly.
                SearchManager.sharedManager().qrLevel = qfLevel;
                norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
            }
        });
        updateTitle();
        // The count query runs on this call itself, so the database is read while the view is
        // being created.
        loadData();
        buildUI();
        return rootView;
    }

    @Override
    public void loadData() {
        loadSearchQRProgrammeLevelData();
    }

    @Override
    public boolean isDataLoaded() {
        // True once the adapter exists. Clearing the list through removeSearchQRProgrammeLevelList
        // does not make this false again.
        return searchQRProgrammeLevelAdapter != null;
    }

    @Override
    public void buildUI() {
        // Passing a null adapter here would just leave the list without rows.
        listView.setAdapter(searchQRProgrammeLevelAdapter);
    }

    /**
     * Builds and runs the count query, fills courseCountForQRLevelIndex and creates the adapter.
     * Without keywords, one template is filled with the area and institution filters. With
     * keywords, each kept keyword gets its own filtered piece. The pieces are chained by INNER
     * JOIN on course_id, so a course counts only if it matches every keyword, and the outer query
     * groups the survivors by level_qf.
     */
    public void loadSearchQRProgrammeLevelData()
    {
        // No-keyword form. The single %s takes the area and institution filters, and the closing
        // GROUP BY is already part of the template, so nothing else is appended.
        String SQL_SELECT_COURSE_COUNT_BY_QR_LEVEL = "SELECT COUNT(*), b.level_qf FROM ( SELECT * FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s ) as b GROUP BY b.level_qf ORDER BY b.level_qf DESC";
        // One-keyword form. It stops right after %s, and ") as b GROUP BY ..." is appended just
        // before the query runs.
        String SQL_SELECT_COURSE_COUNT_SINGLE_KEYWORD = "SELECT COUNT(*), b.level_qf FROM ( SELECT * FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
        // Opening piece for several keywords. The first keyword's filtered course rows become a
        // join subquery, later closed with ") c2 ON a.course_id = c2.course_id", while the outer
        // select lists the course columns from table a.
        String SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_FIRST = "SELECT COUNT(*), b.level_qf FROM ( SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, a.level_qf FROM course a INNER JOIN ( SELECT * FROM course AS a  WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
        // Piece for each keyword between the first and the last. It opens another join subquery,
        // which is closed with alias c3, c4 and so on.
        String SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_MIDDLE = " INNER JOIN ( SELECT * FROM course AS a  WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
        // The last keyword's filter goes straight into the WHERE of the outer table a, after all
        // the joins, so it needs no alias.
        String SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_LAST = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
        // Empty tokens would use this template, but they are dropped before the keyword loop.
        String SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_SPACE = "";

        // Whole-word filter for letter-only keywords. Each searched column gets twelve LIKE
        // patterns that need the keyword bounded by spaces, commas, parentheses, hyphens or the
        // start or end of the value, and the columns are ORed. %% is written so String.format
        // leaves a single SQL wildcard. For example, with "design", "%% %s" becomes "% design",
        // which matches "Interior design" but not "Interior designer".
        String SQL_KEYWORD_FILTER_WHOLE_WORD = " AND " +
                "( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%% %s,%%' " +
                "OR area_study_name_en LIKE '%%,%s %%' " +
                "OR area_study_name_en LIKE '%% %s)%%' " +
                "OR area_study_name_en LIKE '%% %s %%' " +
                "OR area_study_name_en LIKE '%%,%s,%%' " +
                "OR area_study_name_en LIKE '%% %s' " +
                "OR area_study_name_en LIKE '%s,%%' " +
                "OR area_study_name_en LIKE '%% %s-%%' " +
                "OR area_study_name_en LIKE '%%-%s %%' " +
                "OR area_study_name_en LIKE '%s %%' " +
                "OR area_study_name_en LIKE '%%(%s %%' " +
                "OR area_study_name_en LIKE '%%(%s)%%') " +
                "OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%% %s,%%' " +
                "OR area_study_name_tc LIKE '%%,%s %%' " +
                "OR area_study_name_tc LIKE '%% %s)%%' " +
                "OR area_study_name_tc LIKE '%% %s %%' " +
                "OR area_study_name_tc LIKE '%%,%s,%%' " +
                "OR area_study_name_tc LIKE '%% %s' " +
                "OR area_study_name_tc LIKE '%s,%%' " +
                "OR area_study_name_tc LIKE '%% %s-%%' " +
                "OR area_study_name_tc LIKE '%%-%s %%' " +
                "OR area_study_name_tc LIKE '%s %%' " +
                "OR area_study_name_tc LIKE '%%(%s %%' " +
                "OR area_study_name_tc LIKE '%%(%s)%%') " +
                "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%% %s,%%' " +
                "OR area_study_name_en LIKE '%%,%s %%' " +
                "OR area_study_name_en LIKE '%% %s)%%' " +
                "OR area_study_name_en LIKE '%% %s %%' " +
                "OR area_study_name_en LIKE '%%,%s,%%' " +
                "OR area_study_name_en LIKE '%% %s' " +
                "OR area_study_name_en LIKE '%s,%%' " +
                "OR area_study_name_en LIKE '%% %s-%%' " +
                "OR area_study_name_en LIKE '%%-%s %%' " +
                "OR area_study_name_en LIKE '%s %%' " +
                "OR area_study_name_en LIKE '%%(%s %%' " +
                "OR area_study_name_en LIKE '%%(%s)%%') " +
                "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%% %s,%%' " +
                "OR area_study_name_tc LIKE '%%,%s %%' " +
                "OR area_study_name_tc LIKE '%% %s)%%' " +
                "OR area_study_name_tc LIKE '%% %s %%' " +
                "OR area_study_name_tc LIKE '%%,%s,%%' " +
                "OR area_study_name_tc LIKE '%% %s' " +
                "OR area_study_name_tc LIKE '%s,%%' " +
                "OR area_study_name_tc LIKE '%% %s-%%' " +
                "OR area_study_name_tc LIKE '%%-%s %%' " +
                "OR area_study_name_tc LIKE '%s %%' " +
                "OR area_study_name_tc LIKE '%%(%s %%' " +
                "OR area_study_name_tc LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%% %s,%%' " +
                "OR course_code LIKE '%%,%s %%' " +
                "OR course_code LIKE '%% %s)%%' " +
                "OR course_code LIKE '%% %s %%' " +
                "OR course_code LIKE '%%,%s,%%' " +
                "OR course_code LIKE '%% %s' " +
                "OR course_code LIKE '%s,%%' " +
                "OR course_code LIKE '%% %s-%%' " +
                "OR course_code LIKE '%%-%s %%' " +
                "OR course_code LIKE '%s %%' " +
                "OR course_code LIKE '%%(%s %%' " +
                "OR course_code LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%% %s,%%' " +
                "OR course_name_en LIKE '%%,%s %%' " +
                "OR course_name_en LIKE '%% %s)%%' " +
                "OR course_name_en LIKE '%% %s %%' " +
                "OR course_name_en LIKE '%%,%s,%%' " +
                "OR course_name_en LIKE '%% %s' " +
                "OR course_name_en LIKE '%s,%%' " +
                "OR course_name_en LIKE '%% %s-%%' " +
                "OR course_name_en LIKE '%%-%s %%' " +
                "OR course_name_en LIKE '%s %%' " +
                "OR course_name_en LIKE '%%(%s %%' " +
                "OR course_name_en LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%% %s,%%' " +
                "OR course_name_tc LIKE '%%,%s %%' " +
                "OR course_name_tc LIKE '%% %s)%%' " +
                "OR course_name_tc LIKE '%% %s %%' " +
                "OR course_name_tc LIKE '%%,%s,%%' " +
                "OR course_name_tc LIKE '%% %s' " +
                "OR course_name_tc LIKE '%s,%%' " +
                "OR course_name_tc LIKE '%% %s-%%' " +
                "OR course_name_tc LIKE '%%-%s %%' " +
                "OR course_name_tc LIKE '%s %%' " +
                "OR course_name_tc LIKE '%%(%s %%' " +
                "OR course_name_tc LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%% %s,%%' " +
                "OR course_name_en2 LIKE '%%,%s %%' " +
                "OR course_name_en2 LIKE '%% %s)%%' " +
                "OR course_name_en2 LIKE '%% %s %%' " +
                "OR course_name_en2 LIKE '%%,%s,%%' " +
                "OR course_name_en2 LIKE '%% %s' " +
                "OR course_name_en2 LIKE '%s,%%' " +
                "OR course_name_en2 LIKE '%% %s-%%' " +
                "OR course_name_en2 LIKE '%%-%s %%' " +
                "OR course_name_en2 LIKE '%s %%' " +
                "OR course_name_en2 LIKE '%%(%s %%' " +
                "OR course_name_en2 LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%% %s,%%' " +
                "OR course_name_tc2 LIKE '%%,%s %%' " +
                "OR course_name_tc2 LIKE '%% %s)%%' " +
                "OR course_name_tc2 LIKE '%% %s %%' " +
                "OR course_name_tc2 LIKE '%%,%s,%%' " +
                "OR course_name_tc2 LIKE '%% %s' " +
                "OR course_name_tc2 LIKE '%s,%%' " +
                "OR course_name_tc2 LIKE '%% %s-%%' " +
                "OR course_name_tc2 LIKE '%%-%s %%' " +
                "OR course_name_tc2 LIKE '%s %%' " +
                "OR course_name_tc2 LIKE '%%(%s %%' " +
                "OR course_name_tc2 LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%% %s,%%' " +
                "OR exitaward_en LIKE '%%,%s %%' " +
                "OR exitaward_en LIKE '%% %s)%%' " +
                "OR exitaward_en LIKE '%% %s %%' " +
                "OR exitaward_en LIKE '%%,%s,%%' " +
                "OR exitaward_en LIKE '%% %s' " +
                "OR exitaward_en LIKE '%s,%%' " +
                "OR exitaward_en LIKE '%% %s-%%' " +
                "OR exitaward_en LIKE '%%-%s %%' " +
                "OR exitaward_en LIKE '%s %%' " +
                "OR exitaward_en LIKE '%%(%s %%' " +
                "OR exitaward_en LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%% %s,%%' " +
                "OR exitaward_tc LIKE '%%,%s %%' " +
                "OR exitaward_tc LIKE '%% %s)%%' " +
                "OR exitaward_tc LIKE '%% %s %%' " +
                "OR exitaward_tc LIKE '%%,%s,%%' " +
                "OR exitaward_tc LIKE '%% %s' " +
                "OR exitaward_tc LIKE '%s,%%' " +
                "OR exitaward_tc LIKE '%% %s-%%' " +
                "OR exitaward_tc LIKE '%%-%s %%' " +
                "OR exitaward_tc LIKE '%s %%' " +
                "OR exitaward_tc LIKE '%%(%s %%' " +
                "OR exitaward_tc LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%% %s,%%' " +
                "OR course_keyword LIKE '%%,%s %%' " +
                "OR course_keyword LIKE '%% %s)%%' " +
                "OR course_keyword LIKE '%% %s %%' " +
                "OR course_keyword LIKE '%%,%s,%%' " +
                "OR course_keyword LIKE '%% %s' " +
                "OR course_keyword LIKE '%s,%%' " +
                "OR course_keyword LIKE '%% %s-%%' " +
                "OR course_keyword LIKE '%%-%s %%' " +
                "OR course_keyword LIKE '%s %%' " +
                "OR course_keyword LIKE '%%(%s %%' " +
                "OR course_keyword LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%% %s,%%' " +
                "OR search_htmlunicode LIKE '%%,%s %%' " +
                "OR search_htmlunicode LIKE '%% %s)%%' " +
                "OR search_htmlunicode LIKE '%% %s %%' " +
                "OR search_htmlunicode LIKE '%%,%s,%%' " +
                "OR search_htmlunicode LIKE '%% %s' " +
                "OR search_htmlunicode LIKE '%s,%%' " +
                "OR search_htmlunicode LIKE '%% %s-%%' " +
                "OR search_htmlunicode LIKE '%%-%s %%' " +
                "OR search_htmlunicode LIKE '%s %%' " +
                "OR search_htmlunicode LIKE '%%(%s %%' " +
                "OR  search_htmlunicode LIKE '%%(%s)%%') " +
                "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%% %s,%%' " +
                "OR institution_name_en LIKE '%%,%s %%' " +
                "OR institution_name_en LIKE '%% %s)%%' " +
                "OR institution_name_en LIKE '%% %s %%' " +
                "OR institution_name_en LIKE '%%,%s,%%' " +
                "OR institution_name_en LIKE '%% %s' " +
                "OR institution_name_en LIKE '%s,%%' " +
                "OR institution_name_en LIKE '%% %s-%%' " +
                "OR institution_name_en LIKE '%%-%s %%' " +
                "OR institution_name_en LIKE '%s %%' " +
                "OR institution_name_en LIKE '%%(%s %%' " +
                "OR institution_name_en LIKE '%%(%s)%%') " +
                "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%% %s,%%' " +
                "OR institution_name_tc LIKE '%%,%s %%' " +
                "OR institution_name_tc LIKE '%% %s)%%' " +
                "OR institution_name_tc LIKE '%% %s %%' " +
                "OR institution_name_tc LIKE '%%,%s,%%' " +
                "OR institution_name_tc LIKE '%% %s' " +
                "OR institution_name_tc LIKE '%s,%%' " +
                "OR institution_name_tc LIKE '%% %s-%%' " +
                "OR institution_name_tc LIKE '%%-%s %%' " +
                "OR institution_name_tc LIKE '%s %%' " +
                "OR institution_name_tc LIKE '%%(%s %%' " +
                "OR institution_name_tc LIKE '%%(%s)%%') " +
                "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%% %s,%%' " +
                "OR institution_code LIKE '%%,%s %%' " +
                "OR institution_code LIKE '%% %s)%%' " +
                "OR institution_code LIKE '%% %s %%' " +
                "OR institution_code LIKE '%%,%s,%%' " +
                "OR institution_code LIKE '%% %s' " +
                "OR institution_code LIKE '%s,%%' " +
                "OR institution_code LIKE '%% %s-%%' " +
                "OR institution_code LIKE '%%-%s %%' " +
                "OR institution_code LIKE '%s %%' " +
                "OR institution_code LIKE '%%(%s %%' " +
                "OR institution_code LIKE '%%(%s)%%') " +
                "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%% %s,%%' " +
                "OR elective_module_tc LIKE '%%,%s %%' " +
                "OR elective_module_tc LIKE '%% %s)%%' " +
                "OR elective_module_tc LIKE '%% %s %%' " +
                "OR elective_module_tc LIKE '%%,%s,%%' " +
                "OR elective_module_tc LIKE '%% %s' " +
                "OR elective_module_tc LIKE '%s,%%' " +
                "OR elective_module_tc LIKE '%% %s-%%' " +
                "OR elective_module_tc LIKE '%%-%s %%' " +
                "OR elective_module_tc LIKE '%s %%' " +
                "OR elective_module_tc LIKE '%%(%s %%' " +
                "OR elective_module_tc LIKE '%%(%s)%%'))";
        // Loose filter for the other keywords, such as ones with digits or non-Latin letters. A
        // column matches when the keyword is directly followed by a comma or ends the value, with
        // anything before it, and search_htmlunicode also matches the keyword anywhere. For
        // example, "3D" matches "Animation 3D" in course names, while "3D Animation" matches only
        // through search_htmlunicode.
        String SQL_KEYWORD_FILTER_LOOSE = " AND " +
                "( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%' " +
                "  OR area_study_name_en LIKE '%%%s') " +
                "OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%' " +
                "  OR area_study_name_tc LIKE '%%%s') " +
                "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%' " +
                "  OR area_study_name_en LIKE '%%%s') " +
                "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%' " +
                "  OR area_study_name_tc LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s,%%' " +
                "  OR course_code LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s,%%' " +
                "  OR course_name_en LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s,%%' " +
                "  OR course_name_tc LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s,%%' " +
                "  OR course_name_en2 LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s,%%' " +
                "  OR course_name_tc2 LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s,%%' " +
                "  OR exitaward_en LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s,%%' " +
                "  OR exitaward_tc LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s,%%' " +
                "  OR course_keyword LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s,%%' " +
                "OR search_htmlunicode LIKE '%%%s%%'  " +
                "OR search_htmlunicode LIKE '%%%s') " +
                "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s,%%' " +
                "  OR institution_name_en LIKE '%%%s') " +
                "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s,%%' " +
                "  OR institution_name_tc LIKE '%%%s') " +
                "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s,%%' " +
                "  OR institution_code LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s,%%' " +
                "  OR elective_module_en LIKE '%%%s') " +
                "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s,%%' " +
                "  OR elective_module_tc LIKE '%%%s'))";
        // Collects the joined query in the keyword path. It stays null without keywords, and that
        // null is what selects the single-template branch at the end.
        String innerJoinContent = null;

        // A fresh zero-filled array each load, so counts from an earlier search do not linger in
        // levels this search no longer returns.
        courseCountForQRLevelIndex = new int[AppDefine.QR_LEVEL_COUNT];


        String searchKeywords = SearchManager.sharedManager().keywords;
        // Empty tokens and short letter-only words are dropped first, so keywordArray.length below
        // counts only the kept keywords, and a search made of nothing else counts as no keyword.
        searchKeywords = SearchManager.keptKeywords(searchKeywords);

        // Filter text for the %s of the piece being built. It is cleared after every keyword.
        String filters = "";
        String queryStatement;
        // Checked after the keywords have been reduced, so a search whose words were all dropped
        // takes the no-keyword path.
        if (searchKeywords != null && searchKeywords.length() > 0) {
            // The kept keywords are joined by single spaces, so splitting gives no empty tokens.
            String[] keywordArray = searchKeywords.split(" ");
            // Index among the kept keywords, starting at -1 so the first one gets 0. It picks the
            // template and the join alias.
            int tmpKeywordCount = -1;
            queryStatement = "";
            for (String keyword : keywordArray) {

                // Keywords made only of letters and shorter than 4 characters are dropped. The
                // pattern needs at least two characters, so a single letter does not match and is
                // kept. Such keywords were already left out of keywordArray above.
                if (keyword.matches("^[a-zA-Z][a-zA-Z\\s]+$") && keyword.length() < 4) {
                    continue;
                }
                String keywordQuery;
                String tmpKeyword = null;
                if (keyword.length() > 0) {
                    // Quotes are doubled so the keyword stays inside the SQL string literals
                    tmpKeyword = String.format("%s", keyword.replace("'", "''"));
                    tmpKeywordCount++;
                    // With n = keywordArray.length, n = 1 uses the single form. Otherwise index 0
                    // opens the join, indexes 1 to n - 2 add middle joins, and index n - 1 adds
                    // the outer WHERE. For n = 3 that gives FIRST, MIDDLE, LAST.
                    if (keywordArray.length == 1) {
                        keywordQuery = SQL_SELECT_COURSE_COUNT_SINGLE_KEYWORD;
                    } else if (tmpKeywordCount == 0) {
                        keywordQuery = SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_FIRST;
                    } else if (tmpKeywordCount != keywordArray.length - 1) {
                        keywordQuery = SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_MIDDLE;
                    } else if (tmpKeywordCount == keywordArray.length - 1) {
                        keywordQuery = SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_LAST;
                    } else {
                        keywordQuery = SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_SPACE;
                    }
                } else {
                    keywordQuery = SQL_SELECT_COURSE_COUNT_MULTIPLE_KEYWORDS_SPACE;
                }

                // The area filter is added inside every keyword's piece, so each joined subquery
                // and the outer WHERE apply it. TextUtils.join turns IDs such as [3, 5] into "3,5"
                // for the IN list.
                if(SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
                    String areaOfStudyIDsString = TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs);
                    filters = filters +
                            String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
                                    areaOfStudyIDsString, areaOfStudyIDsString);
                }

                // The institution filter is repeated per piece in the same way as the area filter.
                if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
                    String institutionIDsString = TextUtils.join(",", SearchManager.sharedManager().institutionIDs);
                    filters = filters +
                            String.format(" AND a.institution_id IN (%s)", institutionIDsString);
                }

                // HTML numeric-entity form of the keyword
                StringBuilder unicodeName = new StringBuilder();
                // Holds a pending high surrogate until the next char shows whether it completes a
                // pair.
                int lastHighSurrogate = 0;

                for (int i=0; tmpKeyword != null && i < tmpKeyword.length(); i++) {
                    int codepoint = tmpKeyword.charAt(i);

                    // A surrogate pair becomes one entity. For example, D83D followed by DE00
                    // gives 0x10000 + (0x3D << 10) + 0x200 = 128512, written "&#128512;". A high
                    // surrogate is never written on its own.
                    if (lastHighSurrogate != 0
                            && 0xDC00 <= codepoint && codepoint <= 0xDFFF) {
                        String entityNumber = Integer.toString(0x10000 + ((lastHighSurrogate - 0xD800) << 10) + (codepoint - 0xDC00));
                        unicodeName.append("&#" + entityNumber + ";");
                        lastHighSurrogate = 0;
                    } else if (0xD800 <= codepoint && codepoint <= 0xDBFF) {
                        lastHighSurrogate = codepoint;
                    } else if (codepoint <= 0x7f) {
                        unicodeName.append(tmpKeyword.charAt(i));
                    } else {
                        String entityNumber = Integer.toString(codepoint);
                        unicodeName.append("&#" + entityNumber + ";");
                    }
                }

                if(tmpKeyword != null) {
                    if(tmpKeyword.length() > 0) {
                        // Same pattern as the skip test. A letter-only keyword of two or more
                        // characters gets the whole-word filter. A single letter fails the pattern
                        // and so gets the loose filter.
                        if(tmpKeyword.matches("^[a-zA-Z][a-zA-Z\\s]+$")) {
                            // Every %s in the template takes the same keyword. String.format
                            // ignores extra arguments but throws when there are too few, so the
                            // list must cover every %s in the template.
                            String searchStringKeyword = String.format(SQL_KEYWORD_FILTER_WHOLE_WORD,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword);
                            filters = filters + searchStringKeyword;
                        }
                        else {
                            // Same rule as above: the arguments must cover every %s in the loose
                            // template.
                            String searchStringKeyword = String.format(SQL_KEYWORD_FILTER_LOOSE,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword,
                                    tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword, tmpKeyword);
                            filters = filters + searchStringKeyword;
                        }
                    }
                }
                // Fills this piece's %s with its filters. queryStatement is overwritten on every
                // pass and ends up holding only the last piece.
                keywordQuery = String.format(keywordQuery, filters);
                queryStatement = keywordQuery;
                // First piece of a query with several keywords. Unless it is also the last, its
                // join is closed right away with alias c(index + 2), which is c2 for index 0.
                if (innerJoinContent == null && keywordArray.length != 1) {
                    if (tmpKeywordCount != keywordArray.length - 1) {
                        innerJoinContent = keywordQuery + String.format(") c%d ON a.course_id = c%d.course_id", (tmpKeywordCount+2), (tmpKeywordCount+2));
                    }
                    else {
                        innerJoinContent = keywordQuery;
                    }
                }
                else
                {
                    // A single keyword replaces the content outright. With more keywords, each
                    // later piece is appended, and every piece but the last closes its join. For
                    // "design 3D" the query becomes SELECT COUNT(*), b.level_qf FROM ( SELECT
                    // a.course_id, ... FROM course a INNER JOIN ( SELECT * FROM course AS a WHERE
                    // ... design filter ) c2 ON a.course_id = c2.course_id WHERE ... 3D filter,
                    // followed by the closing text.
                    if (keywordArray.length == 1) {
                        innerJoinContent = keywordQuery;
                    }
                    else {
                        innerJoinContent = innerJoinContent + keywordQuery;
                    }
                    if (tmpKeywordCount != keywordArray.length - 1) {
                        innerJoinContent = innerJoinContent + String.format(") c%d ON a.course_id = c%d.course_id", (tmpKeywordCount+2), (tmpKeywordCount+2));
                    }
                }
                // Without this reset, the next piece would also carry this keyword's filter and a
                // second copy of the area and institution filters.
                filters = "";
            }
        } else {
            // No-keyword path: only the area and institution filters narrow the single template.
            if(SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
                String areaOfStudyIDsString = TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs);
                filters = filters +
                        String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
                                areaOfStudyIDsString, areaOfStudyIDsString);
            }

            ArrayList<String> institutionIDs= SearchManager.sharedManager().institutionIDs ;
            // innerJoinContent stays null on this path, so this template is the query that gets
            // run.
            queryStatement = SQL_SELECT_COURSE_COUNT_BY_QR_LEVEL;
            if (institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
                String institutionIDsString = TextUtils.join(",", SearchManager.sharedManager().institutionIDs);
                filters = filters +
                        String.format(" AND a.institution_id IN (%s)", institutionIDsString);
            }
        }

        // Non-null only when at least one keyword piece was built.
        if (innerJoinContent != null) {
            // Closes the outermost FROM subquery and groups the matching courses by level, highest
            // level first.
            innerJoinContent = innerJoinContent + " ) as b GROUP BY b.level_qf ORDER BY b.level_qf DESC";
            result = DBManager.sharedManager().execQuery(innerJoinContent);
        }
        else {
            queryStatement = String.format(queryStatement, filters);
            result = DBManager.sharedManager().execQuery(queryStatement);
        }

        Log.i(TAG,queryStatement);


        // Each row is [count, level]. The level must parse as an integer from 1 to QR_LEVEL_COUNT,
        // or parseInt or the array index throws. For the row ["12", "5"], index 4 gets 12.
        for (ArrayList<String> row : result) {
            int numberOfCourse = Integer.parseInt(row.get(Columns.Count.ordinal()));
            int qrLevelInt = Integer.parseInt(row.get(Columns.QRLevel.ordinal()));
            courseCountForQRLevelIndex[qrLevelInt - 1] = numberOfCourse;
        }

        ArrayList<SearchQRProgrammeLevelRecord> data = new ArrayList<SearchQRProgrammeLevelRecord>();

        // The header goes at position 0 and the separator at position 1. All later position
        // arithmetic subtracts 2 because of these two rows.
        data.add(new SearchQRProgrammeLevelHeader(ListItemType.ListHeader.ordinal(), R.string.QRHeader,R.string.QRHeader2));
        data.add(new SearchQRProgrammeLevelSeparator(ListItemType.ListSeparator.ordinal(), R.string.ProgrammesFromQualificationsRegister));

        // Row i reads the count at index QR_LEVEL_COUNT - i - 1, so the highest level comes first.
        // With seven levels, i = 0 reads index 6 (level 7) and i = 6 reads index 0 (level 1),
        // which matches the title order.
        for (int i = 0; i < Section1Rows.Section1RowCount.ordinal(); i++) {
            int idSection1Row = this.idSection1RowTitles[i];
            int idSection1Row2 = this.idSection1RowTitles2[i];
            int numOfCourse = this.courseCountForQRLevelIndex[AppDefine.QR_LEVEL_COUNT - i - 1];
            data.add(new SearchQRProgrammeLevelProgramme(ListItemType.ListItem.ordinal(), idSection1Row, idSection1Row2, numOfCourse));
        }

        // create the adapter to convert the array to views
        // The adapter is created here rather than in buildUI. For that reason, onCreateView calls
        // loadData before buildUI, and isDataLoaded checks for it.
        searchQRProgrammeLevelAdapter = new SearchQRProgrammeLevelAdapter(this.getActivity(), android.R.layout.simple_list_item_1, data);
    }

    /**
     * Empties the records the adapter holds and detaches it from the list. The adapter object
     * itself is kept in its field.
     */
    public void removeSearchQRProgrammeLevelList(){
        if(searchQRProgrammeLevelAdapter!= null){
            searchQRProgrammeLevelAdapter.removeAll();
        }
        // The list stays empty until buildUI attaches an adapter again.
        listView.setAdapter(null);
    }

    @Override
    protected void updateTitle() {
        // Runs the base update first, then replaces the title with the localized search-results
        // string.
        super.updateTitle();
        this.title = getLocalizedString(R.string.SearchResults);
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        // Refreshes the title, then redraws the rows so they set their string resource ids again.
        this.updateTitle();


        // The adapter is null before the first load, so there is nothing to redraw yet.
        if(searchQRProgrammeLevelAdapter != null){
            searchQRProgrammeLevelAdapter.languageUpdate();
        }
    }

    /**
     * Base of the three row kinds. type holds a ListItemType ordinal, and getView casts the record
     * by it, so it must match the subclass it is given to.
     */
    public class SearchQRProgrammeLevelRecord {
        public int type;

        public SearchQRProgrammeLevelRecord(int type) {
            this.type = type;
        }
    }

    /**
     * Top row, holding two string resource ids.
     */
    public class SearchQRProgrammeLevelHeader extends SearchQRProgrammeLevelRecord {
        public int header1;
        public int header2;

        public SearchQRProgrammeLevelHeader(int type, int header1, int header2) {
            super(type);
            this.header1 = header1;
            this.header2 = header2;
        }
    }

    /**
     * Section label row, holding one string resource id.
     */
    public class SearchQRProgrammeLevelSeparator extends SearchQRProgrammeLevelRecord {
        public int header;

        public SearchQRProgrammeLevelSeparator(int type, int header) {
            super(type);
            this.header = header;
        }
    }

    /**
     * One level row: title and example string ids, plus the course count that is shown and that
     * decides whether the row can be tapped.
     */
    public class SearchQRProgrammeLevelProgramme extends SearchQRProgrammeLevelRecord {
        public int programmeName;
        public int programmeExample;
        public int numOfCourse;

        public SearchQRProgrammeLevelProgramme(int type, int programmeName, int programmeExample, int numOfCourse) {
            super(type);

            this.programmeName = programmeName;
            this.programmeExample = programmeExample;
            this.numOfCourse = numOfCourse;
        }
    }

    /**
     * Turns the record list into three kinds of row views, choosing the layout and the cast by
     * each record's type.
     */
    public class SearchQRProgrammeLevelAdapter extends ArrayAdapter<SearchQRProgrammeLevelRecord> {

        private ArrayList<SearchQRProgrammeLevelRecord> records;

        /**
         * Rows come from the layouts inflated in getView. The list kept here is the same one
         * ArrayAdapter holds, so its clear() also empties records.
         */
        public SearchQRProgrammeLevelAdapter(Context context, int textViewResourceId, ArrayList<SearchQRProgrammeLevelRecord> records) {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        @Override
        public int getItemViewType(int position) {
            // The returned value is 0, 1 or 2, inside the range the framework expects below
            // getViewTypeCount. Recycled views are therefore offered only to rows of the same
            // kind, which keeps the casts and findViewById lookups in getView valid.
            return this.records.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            // Returns 3, one type for each real row kind.
            return ListItemType.ListItemTypeCount.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView, when given, is a recycled view of this row's type and is filled in
            // again instead of being inflated.
            View view = convertView;
            SearchQRProgrammeLevelRecord record = records.get(position);

            if (record == null) {
                return null;
            }

            if (record.type == ListItemType.ListHeader.ordinal()) {
                if (view == null) {
                    // A layout is inflated only when no recycled view is available.
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_qr_programme_level_header, null);
                }

                SearchQRProgrammeLevelHeader headerRecord = (SearchQRProgrammeLevelHeader) record;
                TextView header1View = (TextView) view.findViewById(R.id.txtSearchQRProgrammeLevelHeader1);
                // An int passed to setText is looked up as a string resource, so the header fields
                // hold resource ids, not text.
                header1View.setText(headerRecord.header1);
                TextView header2View = (TextView) view.findViewById(R.id.txtSearchQRProgrammeLevelHeader2);
                header2View.setText(headerRecord.header2);

            } else if (record.type == ListItemType.ListSeparator.ordinal()) {
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_qr_programme_level_separator, null);
                }

                SearchQRProgrammeLevelSeparator headerRecord = (SearchQRProgrammeLevelSeparator) record;
                TextView valueTV = (TextView) view.findViewById(R.id.txtSearchQRProgrammeLevelHeader);
                // The separator label is also a string resource id.
                valueTV.setText(headerRecord.header);
            } else {
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_qr_programme_level_listitem, null);
                }

                SearchQRProgrammeLevelProgramme rowProgramme = (SearchQRProgrammeLevelProgramme) record;
                TextView txtProgrammeNameView = (TextView) view.findViewById(R.id.txtsearchQRProgrammeLevelProgrammeName);
                // Title and example are string resource ids resolved by setText.
                txtProgrammeNameView.setText(rowProgramme.programmeName);
                TextView txtProgrammeExampleView = (TextView) view.findViewById(R.id.txtsearchQRProgrammeLevelProgrammeExample);
                txtProgrammeExampleView.setText(rowProgramme.programmeExample);
                TextView numOfCourseView = (TextView) view.findViewById(R.id.txtsearchQRProgrammeLevelNumOfCourse);
                // The count is turned into a String first, because passing the int would make
                // setText treat it as a resource id.
                numOfCourseView.setText("" + rowProgramme.numOfCourse);

                ImageView imgView = (ImageView) view.findViewById(R.id.searchQRProgrammeLevelItemArrow);
                // The arrow shows only for levels with courses, the same rows isEnabled allows to
                // be tapped. INVISIBLE keeps the arrow's space, so all rows line up.
                if (rowProgramme.numOfCourse > 0) imgView.setVisibility(View.VISIBLE);
                else imgView.setVisibility(View.INVISIBLE);

                RelativeLayout backgroundView = (RelativeLayout) view.findViewById(R.id.searchQRProgrammeLevelItemBG);
                // Positions 2 to 8 map to colour indexes 0 to 6.
                backgroundView.setBackgroundResource(colorForSection1Rows[position - 2]);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // The header and separator are never enabled, and a level row is enabled only when its
            // count is above 0. The click handler therefore never opens a level with no courses.
            SearchQRProgrammeLevelRecord record = records.get(position);

            if (record.type == ListItemType.ListHeader.ordinal()) return false;
            if (record.type == ListItemType.ListSeparator.ordinal()) return false;
            // The cast is guarded by the type check, matching the records built in
            // loadSearchQRProgrammeLevelData.
            if(record.type == ListItemType.ListItem.ordinal()){
                SearchQRProgrammeLevelProgramme rowProgramme = (SearchQRProgrammeLevelProgramme) record;
                if(rowProgramme.numOfCourse == 0) return false;
            }

            return record.type == ListItemType.ListItem.ordinal();
        }



        public void languageUpdate() {
            // Makes the list call getView again for visible rows, so their texts are set from the
            // resource ids anew.
            notifyDataSetChanged();
        }

        public void removeAll(){
            // clear() empties the list shared with records, so getView and isEnabled then see no
            // rows.
            this.clear();
            notifyDataSetChanged();
        }
    }
}
