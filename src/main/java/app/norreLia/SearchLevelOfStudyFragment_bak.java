/*
 * Shows search result counts by level of study. It builds SQL filters from the criteria held in
 * the shared SearchManager, counts matching courses per funding type and level, and lists those
 * counts under section headers. onCreateView wires the keyword box and the row click handler, then
 * calls loadData and buildUI. loadData fills the counts, the comma-joined course ID strings and
 * the adapter, and buildUI attaches that adapter. A row click copies the chosen category and its
 * ID string into SearchManager and pushes a programme list fragment. A static helper also shows a
 * dialog that offers to open a URL in a browser.
 */
package app.norreLia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;

public class SearchLevelOfStudyFragment_bak extends BaseFragment implements SearchDelegate
{
    /**
     * Null until loadSearchLevelOfStudyData runs, and isDataLoaded uses that null as its
     * not-loaded signal.
     */
    private SearchLevelOfStudyAdapter searchLevelOfStudyAdapter;
    private ListView listView;
    /**
     * Raw rows of the grouped count query, one per pair of level_study_id and funding flag, with
     * columns in the order given by Columns.
     */
    private ArrayList<ArrayList<String>> result;
    /**
     * The first four are sums over the grouped query's rows. qrCount and yjdCount come from their
     * own COUNT queries.
     */
    private int publiclyFunded_Bachelor_Count, publiclyFunded_Asso_HiDip_Count,
            selfFinancing_Bachelor_Count, selfFinancing_Asso_HiDip_Count, yjdCount, qrCount;
    /**
     * Comma-joined course IDs for each of the four count rows, built by appending during the load.
     * Each must be null before a load starts, which onCreateView ensures, or the new IDs are
     * appended after the old ones.
     */
    public String strPubliclyFunded_Bachelor_IDs, strPubliclyFunded_Asso_HiDip_IDs,
            strSelfFinancing_Bachelor_IDs, strSelfFinancing_Asso_HiDip_IDs;
    private ArrayList<ArrayList<String>> resultQR;
    private ArrayList<ArrayList<String>> resultYJD;

    /**
     * Header strings for the four sections, in the order the separator records use them.
     */
    static int[] idSectionTitles = {
            R.string.NumberOfPubliclyFundedProgrammes,
            R.string.NumberOfSelfFinancingProgrammes,
            R.string.QR,
            R.string.YiJinDiplomaProgramme };

    private EditText txtKeyword;

    private MenuItem nextItem;

    /**
     * Each value's ordinal is the view type the adapter reports. ListItemTypeCount is not a row
     * type, but its ordinal, 3, is the number of types.
     */
    enum ListItemType
    {
        ListSeparator,
        ListItem,
        ListLink,
        ListItemTypeCount
    }

    /**
     * Base list entry. Its type holds a ListItemType ordinal, and that value decides both the row
     * layout and the cast done in getView and isEnabled.
     */
    public class SearchLevelOfStudyRecord
    {
        public int type;
        public SearchLevelOfStudyRecord(int type)
        {
            this.type = type;
        }
    }

    /**
     * Ordinals match the column order of the grouped SELECT: programme_count 0, level_study_id 1,
     * is_publicityfunded 2, course_id_grouped 3. Reordering either one breaks the row parsing.
     */
    enum Columns { programme_count,level_study_id,is_publicityfunded,course_id_grouped }
    public class SearchLevelOfStudySeparator extends SearchLevelOfStudyRecord
    {
        /**
         * String resource ID, resolved only when the row is drawn.
         */
        public int header;
        public SearchLevelOfStudySeparator(int type, int header)
        {
            super(type);
            this.header = header;
        }
    }

    public class SearchLevelOfStudyProgramme extends SearchLevelOfStudyRecord
    {
        /**
         * programmeName is a string resource ID. numOfCourse is the count shown, and it decides
         * whether the row can be clicked.
         */
        public int programmeName;
        public int numOfCourse;

        public SearchLevelOfStudyProgramme(int type, int programmeName, int numOfCourse)
        {
            super(type);
            this.programmeName = programmeName;
            this.numOfCourse = numOfCourse;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initRootView(R.layout.search_level_of_study_list, inflater, container);
        updateTitle();

        // Clearing the shared keywords means the load at the end of this method runs with no
        // keyword filter.
        SearchManager.sharedManager().keywords = "";

        txtKeyword = (EditText) findViewById(R.id.txtkeyword);
        txtKeyword.requestFocus();
        txtKeyword.setText(SearchManager.sharedManager().keywords);

        txtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard only hides it and consumes the event; it does not rerun the
                // search.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The load appends to these strings whenever they are not null, so they are cleared before
        // loadData runs.
        strPubliclyFunded_Bachelor_IDs = null;
        strPubliclyFunded_Asso_HiDip_IDs = null;
        strSelfFinancing_Bachelor_IDs = null;
        strSelfFinancing_Asso_HiDip_IDs = null;

        listView = (ListView)findViewById(R.id.searchLevelOfStudy_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the typed text as the keyword criterion for the screen pushed below.
                SearchManager.sharedManager().keywords = txtKeyword.getText().toString();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);

                // Positions follow the record order built in loadSearchLevelOfStudyData: 0, 3, 6
                // and 8 are headers; 1 and 2 are the publicly funded bachelor and associate/higher
                // diploma rows; 4 and 5 are the self-financing pair; 7 is QR and 9 is YJD.
                // isEnabled keeps headers and zero-count rows from reaching here.
                switch (position) {
                    case 1:
                    case 2:
                        SearchManager.sharedManager().isPubliclyFunded = true;

                        if (position == 1) {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
                            // Hands the next screen the comma-joined IDs gathered for this row
                            // during the load.
                            SearchManager.sharedManager().courseIDs = strPubliclyFunded_Bachelor_IDs;
                        }
                        else {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
                            SearchManager.sharedManager().courseIDs = strPubliclyFunded_Asso_HiDip_IDs;
                        }

                        norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                        break;
                    case 4:
                    case 5:
                        SearchManager.sharedManager().isPubliclyFunded = false;

                        if (position == 4) {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
                            SearchManager.sharedManager().courseIDs = strSelfFinancing_Bachelor_IDs;
                        }
                        else {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
                            SearchManager.sharedManager().courseIDs = strSelfFinancing_Asso_HiDip_IDs;
                        }

                        norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                        break;
                    case 7:
                        SearchManager.sharedManager().isPubliclyFunded = false;
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.QR;
                        // QR passes no ID list because its count came from a separate COUNT query
                        // that gathers no IDs; the YJD case below does the same.
                        SearchManager.sharedManager().courseIDs = null;
                        norreLia.sharedMainActivity().pushContentFragment(null, SearchQRProgrammeLevelFragment.class);
                        break; // open QR Programme List at Course page
                    case 9:
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.YJD;
                        SearchManager.sharedManager().courseIDs = null;
                        norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                        break; // open YJD Programme List at Course page
                }
            }
        });

        // The load must run before buildUI, which attaches the adapter the load creates. With the
        // order swapped, the list would get a null adapter.
        loadData();
        buildUI();

        return rootView;
    }

    @Override
    protected void updateTitle()
    {
        super.updateTitle();
        // The title is set after the base update. languageUpdate calls this method again so the
        // title follows the current language.
        title = getLocalizedString(R.string.SearchResults);
    }

    @Override
    public void loadData()
    {
        loadSearchLevelOfStudyData();
    }

    @Override
    public boolean isDataLoaded() {
        // True once a load has built the adapter, even if removeSearchLevelOfStudyList has since
        // emptied it.
        return searchLevelOfStudyAdapter != null;
    }

    @Override
    public void buildUI()
    {
        listView.setAdapter(searchLevelOfStudyAdapter);
    }

    /**
     * Runs three queries against the same filter. One grouped count covers the four bachelor and
     * associate/higher diploma rows (source_id 1 or 3), and plain counts cover QR (source_id 2)
     * and YJD (source_id 4). The totals then become ten records, and a new adapter is built over
     * them.
     */
    public void loadSearchLevelOfStudyData()
    {
        publiclyFunded_Bachelor_Count = 0;
        publiclyFunded_Asso_HiDip_Count = 0;
        selfFinancing_Bachelor_Count = 0;
        selfFinancing_Asso_HiDip_Count = 0;

        // NOTE: QR and YJD program perform in separate query

        String where = "";
        // Each filter starts with AND so it can follow the fixed WHERE conditions of all three
        // queries. IDs are joined as they are; for example, IDs 4 and 7 give "a.area_study_id IN
        // (4,7) OR a.other_area_study_id IN (4,7)".
        if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0)
        {
            String areaOfStudyIDs = TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs);
            where += String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))", areaOfStudyIDs, areaOfStudyIDs);
        }
        // A null or empty institution list adds no condition.
        if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0)
        {
            String institutionIDs = TextUtils.join(",", SearchManager.sharedManager().institutionIDs);
            where += String.format(" AND a.institution_id IN (%s)", institutionIDs);
        }
        String keywords = SearchManager.sharedManager().keywords;
        // Keywords are split on single spaces and rejoined without the empty tokens, so "art
        // design" becomes "art design". The whole phrase, not each word, is then matched.
        if (keywords != null && keywords.length() > 0)
        {
            // Keywords Query: area_study, course, institution and course_requirement tables
            String[] keywordList = keywords.split(" ");
            String joinedKeywords = null;
            for (String keyword : keywordList)
            {
                if (keyword.length() > 0)
                {
                    if (joinedKeywords == null)
                        joinedKeywords = String.format("%s", keyword);
                    else
                        joinedKeywords += String.format(" %s", keyword);
                }
            }

            //translate keyword to HTML unicode
            String htmlUnicodeKeywords = "";
            // Code points of 0x7F or below are copied as they are. Other BMP characters become
            // "&#<decimal>;". For example, U+4E2D becomes "&#20013;".
            int lead = 0; // needed for supplementary characters
            int trail = 0;
            for (int i=0; i<joinedKeywords.length(); i++) {
                int cp = joinedKeywords.codePointAt(i);
                if (lead != 0 && 0xDC00 <= cp && cp <= 0xDFFF) { // see if this is a trail surrogate

                    trail = cp;
                    String code = "65536";
                    code += (lead - 0xD800) << 10;
                    code += trail - 0xDC00;

                    htmlUnicodeKeywords += "&#" + code + ";";
                    lead = 0; trail = 0;

                } else if (0xD800 <= cp && cp <= 0xDBFF) {
                    lead = cp;
                } else if (cp <= 0x7f) {
                    htmlUnicodeKeywords += joinedKeywords.charAt(i);
                } else {
                    String code = "" + cp;
                    htmlUnicodeKeywords += "&#" + code + ";";
                }
            }

            // Each LIKE below wraps the phrase in % on both sides (written %% in the format
            // string), so a course matches when any one listed name, code, keyword or module
            // column contains the phrase.
            if (joinedKeywords != null && joinedKeywords.length() > 0) {

                // escape quotes so the keywords stay inside the SQL string literals
                String keywordsForLike = joinedKeywords.replace("'", "''");

                where += String.format(" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%') OR " +
                                "a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%') OR " +
                                "a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%') OR " +
                                "a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s%%') OR " +
                                "a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s%%') OR " +
                                "a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s%%') OR " +
                                "a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s%%') OR " +
                                "a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s%%'))",
                        keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike,
                        keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike,
                        keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike, keywordsForLike
                );
            }

        }

        // b.level_study_id
        //   1, 3 HD or Association Degree
        //   2 Bachelor
        String query = String.format("SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, " +
                        "group_concat(b.course_id_grouped, ',') " +
                        "AS course_id_grouped FROM ( SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, " +
                        "group_concat(a.course_id, ',') AS course_id_grouped FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) " +
                        "AND a.source_id IN (1,3) %s GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded ) as b " +
                        "GROUP BY b.level_study_id, b.is_publicityfunded",
                where);

        Log.i(TAG, query);

        // The inner SELECT groups by course_id, so the outer COUNT(*) counts courses per level and
        // funding pair, and the outer group_concat joins their IDs. The result has one row per
        // pair, for example level 2 with funding flag 1.
        result = DBManager.sharedManager().execQuery(query);

        // Levels 1 and 3 add into the same associate/higher diploma totals, and rows with any
        // other level are skipped. Each ID list grows with a leading comma: "12,15" followed by a
        // row holding "40" gives "12,15,40".
        for (ArrayList<String> row : result) {
            int programme_count = Integer.parseInt(row.get(Columns.programme_count.ordinal()));
            int level_study_id = Integer.parseInt(row.get(Columns.level_study_id.ordinal()));
            // Any positive flag counts as publicly funded; 0 means self-financing.
            boolean is_publicityfunded = Integer.parseInt(row.get(Columns.is_publicityfunded.ordinal())) > 0 ? true : false;
            String course_id_grouped = row.get(Columns.course_id_grouped.ordinal());

            if (level_study_id == 2)
            {
                if (is_publicityfunded) {
                    publiclyFunded_Bachelor_Count += programme_count;
                    if (strPubliclyFunded_Bachelor_IDs == null)
                        strPubliclyFunded_Bachelor_IDs = course_id_grouped;
                    else
                        strPubliclyFunded_Bachelor_IDs += String.format(",%s", course_id_grouped);
                }
                else {
                    selfFinancing_Bachelor_Count += programme_count;
                    if (strSelfFinancing_Bachelor_IDs == null)
                        strSelfFinancing_Bachelor_IDs = course_id_grouped;
                    else
                        strSelfFinancing_Bachelor_IDs += String.format(",%s", course_id_grouped);
                }
            }
            else if (level_study_id == 1 || level_study_id == 3)
            {
                if (is_publicityfunded) {
                    publiclyFunded_Asso_HiDip_Count += programme_count;
                    if (strPubliclyFunded_Asso_HiDip_IDs == null)
                        strPubliclyFunded_Asso_HiDip_IDs = course_id_grouped;
                    else
                        strPubliclyFunded_Asso_HiDip_IDs += String.format(",%s", course_id_grouped);
                }
                else {
                    selfFinancing_Asso_HiDip_Count += programme_count;
                    if (strSelfFinancing_Asso_HiDip_IDs == null)
                        strSelfFinancing_Asso_HiDip_IDs = course_id_grouped;
                    else
                        strSelfFinancing_Asso_HiDip_IDs += String.format(",%s", course_id_grouped);
                }
            }
        }

        String qrQuery = String.format("SELECT COUNT(*) FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) " +
                        "AND a.source_id = 2 %s",
                where);

        resultQR = DBManager.sharedManager().execQuery(qrQuery);

        // A COUNT(*) query yields one row. If the result is null or has another size, qrCount
        // keeps its earlier value, which starts at zero.
        if (resultQR != null && resultQR.size() == 1) {
            qrCount = Integer.parseInt(resultQR.get(0).get(0));
        }

        String yjdQuery = String.format("SELECT COUNT(*) FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) " +
                        "AND a.source_id = 4 %s",
                where);

        resultYJD = DBManager.sharedManager().execQuery(yjdQuery);

        // Same one-row check as for the QR count.
        if (resultYJD != null && resultYJD.size() == 1) {
            yjdCount = Integer.parseInt(resultYJD.get(0).get(0));
        }

        // Record order fixes the list positions that the click handler switches on, so inserting
        // or moving a record means renumbering those cases.
        ArrayList<SearchLevelOfStudyRecord> records = new ArrayList<SearchLevelOfStudyRecord>();

        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[0]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.BachelorDegree, publiclyFunded_Bachelor_Count));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.HigherDiplomaOrAssociateDegree, publiclyFunded_Asso_HiDip_Count));
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[1]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.BachelorDegree, selfFinancing_Bachelor_Count));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.HigherDiplomaOrAssociateDegree, selfFinancing_Asso_HiDip_Count));
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[2]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.ProgrammesFromQualificationsRegister, qrCount));
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[3]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.YiJinDiplomaProgramme, yjdCount));

        // The layout passed here is not used for drawing, since getView inflates its own layout
        // for each row type.
        searchLevelOfStudyAdapter = new SearchLevelOfStudyAdapter(getActivity(), android.R.layout.simple_list_item_1, records);
    }

    public void removeSearchLevelOfStudyList()
    {
        // Empties the record list the adapter shares and detaches the adapter. The adapter object
        // itself stays, so isDataLoaded still returns true.
        if (searchLevelOfStudyAdapter != null)
        {
            searchLevelOfStudyAdapter.removeAll();
        }
        listView.setAdapter(null);
    }

    /**
     * Draws three kinds of rows from one record list. Reporting view types lets the ListView
     * recycle a layout only for rows of the same type, which is what makes reusing convertView
     * below work.
     */
    public class SearchLevelOfStudyAdapter extends ArrayAdapter<SearchLevelOfStudyRecord>
    {

        /**
         * The same list handed to ArrayAdapter, so the clear() in removeAll empties this one too.
         */
        private ArrayList<SearchLevelOfStudyRecord> records;

        public SearchLevelOfStudyAdapter(Context context, int textViewResourceId, ArrayList<SearchLevelOfStudyRecord> records)
        {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        @Override
        public int getItemViewType(int position)
        {
            return records.get(position).type;
        }

        @Override
        public int getViewTypeCount()
        {
            // Returns 3, covering type values 0 to 2; every record type must stay inside that
            // range.
            return ListItemType.ListItemTypeCount.ordinal();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            SearchLevelOfStudyRecord record = records.get(position);

            if (record == null)
            {
                return null;
            }

            else if (record.type == ListItemType.ListSeparator.ordinal())
            {
                // A non-null convertView already has this type's layout, because the ListView
                // recycles views by getItemViewType.
                if (convertView == null)
                {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.search_level_of_study_separator, null);
                }

                SearchLevelOfStudySeparator searchLevelOfStudySeparator = (SearchLevelOfStudySeparator)record;

                TextView txtSearchLevelOfStudyHeader = (TextView)convertView.findViewById(R.id.txtSearchLevelOfStudyHeader);
                // setText with a resource ID reads the string in the current locale, which is why
                // languageUpdate only needs a redraw.
                txtSearchLevelOfStudyHeader.setText(searchLevelOfStudySeparator.header);
            }

            else if (record.type == ListItemType.ListItem.ordinal())
            {
                if (convertView == null)
                {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.search_level_of_study_listitem, null);
                }

                SearchLevelOfStudyProgramme searchLevelOfStudyProgramme = (SearchLevelOfStudyProgramme)record;

                TextView txtSearchLevelOfStudyProgrammeName = (TextView)convertView.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
                txtSearchLevelOfStudyProgrammeName.setText(searchLevelOfStudyProgramme.programmeName);
                TextView txtSearchLevelOfStudyNumOfCourse = (TextView)convertView.findViewById(R.id.txtSearchLevelOfStudyNumOfCourse);
                // Appending an empty string makes this a text value; a bare int would be taken as
                // a resource ID.
                txtSearchLevelOfStudyNumOfCourse.setText(searchLevelOfStudyProgramme.numOfCourse+"");

                ImageView arrow = (ImageView) convertView.findViewById(R.id.searchLevelOfStudyItemArrow);
                // The arrow appears only on rows that isEnabled also lets the user click.
                if(searchLevelOfStudyProgramme.numOfCourse>0){
                    arrow.setVisibility(View.VISIBLE);
                }
                else{
                    arrow.setVisibility(View.INVISIBLE);
                }
            }

            else if (record.type == ListItemType.ListLink.ordinal())
            {
                if (convertView == null)
                {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Link rows use a second layout and show the name without a count.
                    convertView = vi.inflate(R.layout.search_level_of_study_listitem2, null);
                }

                SearchLevelOfStudyProgramme searchLevelOfStudyProgramme = (SearchLevelOfStudyProgramme)record;

                TextView txtSearchLevelOfStudyProgrammeName = (TextView)convertView.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
                txtSearchLevelOfStudyProgrammeName.setText(searchLevelOfStudyProgramme.programmeName);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            SearchLevelOfStudyRecord record = records.get(position);

            // Headers never take clicks, count rows take them only when nonzero, and link rows
            // always do. Any other type is disabled.
            if (record.type == ListItemType.ListSeparator.ordinal())
            {
                return false;
            }
            else if(record.type == ListItemType.ListItem.ordinal())
            {
                SearchLevelOfStudyProgramme searchLevelOfStudyProgramme = (SearchLevelOfStudyProgramme)record;
                return searchLevelOfStudyProgramme.numOfCourse != 0;
            }
            else if(record.type == ListItemType.ListLink.ordinal())
            {
                return true;
            }

            return false;
        }

        public void languageUpdate()
        {
            // Records store resource IDs rather than text, so redrawing is enough to show the new
            // language.
            notifyDataSetChanged();
        }

        public void removeAll()
        {
            clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language)
    {
        // Refreshes the title, the keyword hint and the rows for the new language. The adapter may
        // still be null if no load has run.
        updateTitle();

        txtKeyword.setHint(R.string.KeywordSearch);

        if (searchLevelOfStudyAdapter != null)
        {
            searchLevelOfStudyAdapter.languageUpdate();
        }
    }

    /**
     * Static state holding the URL and dialog last shown; each call replaces both, and the dialog
     * is let go once it is dismissed.
     */
    static String dgurl;
    static Dialog dgbox;

    /**
     * Builds a new dialog on each call and shows the URL through a format string. OK opens the URL
     * in a browser and Cancel closes the dialog. OK closes the dialog only when some app accepted
     * the intent; if none can, the exception is printed and the dialog stays open.
     */
    static void showWebDialog(String url) {

        dgurl = url;

        dgbox =  new AppCompatDialog(norreLia.sharedMainActivity());
        dgbox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the static reference lets the dismissed dialog, and the activity
                // context it was built with, be released.
                dgbox = null;
            }
        });
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        Context ctx = norreLia.sharedMainActivity();

        final TextView DialogURL = (TextView) dgbox.findViewById(R.id.DialogURL);
        String msg = ctx.getString(R.string.OpenInBrowserFormat);
        DialogURL.setText(String.format(msg, dgurl));

        final Button DialogOK = (Button) dgbox.findViewById(R.id.DialogOK);
        DialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // dgurl and dgbox are read at click time, so they refer to the most recent
                    // call.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(browserIntent);
                    dgbox.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        final Button DialogCancel = (Button) dgbox.findViewById(R.id.DialogCancel);
        DialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dgbox.dismiss();
            }
        });

    }
}
