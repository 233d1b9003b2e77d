/*
 * Counts the courses that match the current search and shows the totals as a sectioned list:
 * publicly funded and self-financing Bachelor and Higher Diploma/Associate rows, a QR row and a Yi
 * Jin row. loadSearchLevelOfStudyData reads the keywords and the area and institution filters from
 * the shared SearchManager. It builds SQLite queries over the course table, stores the totals and
 * comma-joined course IDs in fields, and ends by creating a new adapter; buildUI must run after it
 * to attach that adapter. A tap on a row writes the category, the funding flag and the matching
 * IDs into SearchManager, pushes the next fragment and reloads the counts. A static helper shows a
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
import android.text.Html;
import android.text.Spanned;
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

public class SearchLevelOfStudyFragment extends BaseFragment implements SearchDelegate {

    /**
     * Header string resources for the four list sections, in the order loadSearchLevelOfStudyData
     * inserts them; index 2 is the header that getView decorates with an extra HTML line.
     */
    static int[] idSectionTitles = {
            R.string.NumberOfPubliclyFundedProgrammes,
            R.string.NumberOfSelfFinancingProgrammes,
            R.string.QR,
            R.string.YiJinDiplomaProgramme
    };

    /**
     * Keyword box; its text is copied into SearchManager only when the keyboard's Done action
     * fires, not on every edit.
     */
    private EditText txtKeyword;

    private TextView txtsearchDisclaimer;
    private TextView txtSearchTitle;

    private ListView listView;
    private MenuItem nextItem;

    /**
     * Rows returned by the level-of-study query; each row holds the four columns named by Columns,
     * as strings.
     */
    private ArrayList<ArrayList<String>> result;
    /**
     * The QR and Yi Jin queries are plain COUNT(*) queries, so these hold a single row with a
     * single cell when they succeed.
     */
    private ArrayList<ArrayList<String>> resultQR;
    private ArrayList<ArrayList<String>> resultYJD;

    private SearchLevelOfStudyAdapter searchLevelOfStudyAdapter;

    /**
     * Totals per list row, summed from the query rows in loadSearchLevelOfStudyData; with level 1
     * and level 3 both feeding the Asso/HiDip totals, a total can combine two query rows.
     */
    private int publiclyFunded_Bachelor_Count;
    private int publiclyFunded_Asso_HiDip_Count;
    private int selfFinancing_Bachelor_Count;
    private int selfFinancing_Asso_HiDip_Count;
    private int qrCount;
    private int yjdCount;
    /**
     * Comma-joined course IDs behind each count row, or null when no query row fed that row; the
     * click listener copies one of them into SearchManager.courseIDs.
     */
    public String strPubliclyFunded_Bachelor_IDs;
    public String strPubliclyFunded_Asso_HiDip_IDs;
    public String strSelfFinancing_Bachelor_IDs;
    public String strSelfFinancing_Asso_HiDip_IDs;

    /**
     * Ordinals must match the column order of the outer SELECT, because rows are read by
     * rec.get(Columns.x.ordinal()); reordering either side misreads the columns.
     */
    enum Columns {
        programme_count,
        level_study_id,
        is_publicityfunded,
        course_id_grouped
    }

    /**
     * Ordinals double as ArrayAdapter view types, so ListItemTypeCount must stay last for
     * getViewTypeCount to equal the number of real types (3).
     */
    enum ListItemType {
        ListSeparator,
        ListItem,
        ListLink,

        ListItemTypeCount // count of the item types above
    }

    /**
     * Base list entry; type holds a ListItemType ordinal and decides both the layout and whether
     * the row can be tapped.
     */
    public class SearchLevelOfStudyRecord {
        public int type;

        public SearchLevelOfStudyRecord(int type) {
            this.type = type;
        }
    }

    public class SearchLevelOfStudySeparator extends SearchLevelOfStudyRecord {
        /**
         * A string resource ID, not text; getView passes it to TextView.setText(int), which
         * resolves it in the current locale.
         */
        public int header;

        public SearchLevelOfStudySeparator(int type, int header) {
            super(type);
            this.header = header;
        }
    }

    public class SearchLevelOfStudyProgramme extends SearchLevelOfStudyRecord {
        /**
         * programmeName is a string resource ID; numOfCourse is the count shown on the row, and a
         * zero count disables the row.
         */
        public int programmeName;
        public int numOfCourse;

        public SearchLevelOfStudyProgramme(int type, int programmeName, int numOfCourse) {
            super(type);
            this.programmeName = programmeName;
            this.numOfCourse = numOfCourse;
        }
    }

    /**
     * Renders three row layouts picked by record type and reuses a recycled view only for a row of
     * the same type, which the view-type overrides make ListView honour.
     */
    public class SearchLevelOfStudyAdapter extends ArrayAdapter<SearchLevelOfStudyRecord> {

        /**
         * The same list the superclass was built on, so clear() in removeAll empties this
         * reference too.
         */
        private ArrayList<SearchLevelOfStudyRecord> records;

        public SearchLevelOfStudyAdapter(Context context, int resource, ArrayList<SearchLevelOfStudyRecord> records) {
            super(context, resource, records);
            this.records = records;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the stored ordinal directly; it must stay below getViewTypeCount or
            // ListView's recycler fails.
            return records.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            // Yields 3 with the current enum: separator, item and link.
            return ListItemType.ListItemTypeCount.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchLevelOfStudyRecord record = records.get(position);
            // A null record yields a null view and no row is drawn for it.
            if (record == null) {
                return null;
            }
            // convertView is reused as-is when present, because ListView hands back only views of
            // the same item view type.
            View view = convertView;
            if (record.type == ListItemType.ListSeparator.ordinal()) {
                // Load layout XML
                if (view == null) {
                    // The view is inflated without a parent, so layout params from the XML root
                    // are not applied to it.
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_level_of_study_separator, null);
                }

                SearchLevelOfStudySeparator separator = (SearchLevelOfStudySeparator) record;
                // Lookups run on every bind, since a recycled separator may have shown a different
                // header before.
                TextView txtSearchLevelOfStudyHeader = (TextView) view.findViewById(R.id.txtSearchLevelOfStudyHeader);
                txtSearchLevelOfStudyHeader.setText(separator.header);

                // This header also shows a second line of HTML text under it. Because views are
                // recycled per type, other headers hide that line again.
                if (separator.header == R.string.QR) {
                    // The second line is HTML from a resource, parsed with Html.fromHtml so its
                    // markup shows as styled text rather than tags.
                    TextView txtSearchLevelOfStudyHeader1 = (TextView) view.findViewById(R.id.txtSearchLevelOfStudyHeader1);
                    txtSearchLevelOfStudyHeader1.setVisibility(View.VISIBLE);
                    Spanned sub = Html.fromHtml(getActivity().getString(R.string.QRSub), Html.FROM_HTML_MODE_COMPACT);
                    txtSearchLevelOfStudyHeader1.setText(sub);
                } else {
                    view.findViewById(R.id.txtSearchLevelOfStudyHeader1).setVisibility(View.GONE);
                }
            } else if (record.type == ListItemType.ListItem.ordinal()) {
                // Load layout XML
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_level_of_study_listitem, null);
                }

                // The cast holds because only SearchLevelOfStudyProgramme records carry the
                // ListItem type.
                SearchLevelOfStudyProgramme programme = (SearchLevelOfStudyProgramme) record;
                TextView txtSearchLevelOfStudyProgrammeName = (TextView) view.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
                txtSearchLevelOfStudyProgrammeName.setText(programme.programmeName);

                TextView txtSearchLevelOfStudyNumOfCourse = (TextView) view.findViewById(R.id.txtSearchLevelOfStudyNumOfCourse);
                // The count is made a String first; TextView.setText(int) would treat the number
                // as a resource ID and fail or show the wrong text.
                txtSearchLevelOfStudyNumOfCourse.setText("" + programme.numOfCourse);

                ImageView imgArrow = (ImageView) view.findViewById(R.id.searchLevelOfStudyItemArrow);
                // INVISIBLE keeps the arrow's space, so counts stay aligned whether a row is
                // tappable or not.
                if (programme.numOfCourse > 0) {
                    imgArrow.setVisibility(View.VISIBLE);
                } else {
                    // Matches isEnabled: a row with zero courses cannot be opened, so no arrow is
                    // offered.
                    imgArrow.setVisibility(View.INVISIBLE);
                }
            }
            else if (record.type == ListItemType.ListLink.ordinal()) {
                // Load layout XML
                if (view == null) {
                    // Link rows use their own layout and show only the name; no count is bound.
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_level_of_study_listitem2, null);
                }

                // loadSearchLevelOfStudyData creates no ListLink records, so this branch runs only
                // if one is added.
                SearchLevelOfStudyProgramme programme = (SearchLevelOfStudyProgramme) record;
                TextView txtSearchLevelOfStudyProgrammeName = (TextView) view.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
                txtSearchLevelOfStudyProgrammeName.setText(programme.programmeName);

            }
            return view;
        }

        /**
         * Controls which rows ListView lets the user tap; disabled rows never reach the click
         * listener in onCreateView.
         */
        @Override
        public boolean isEnabled(int position) {
            SearchLevelOfStudyRecord record = records.get(position);
            // Separators are not tappable.
            if (record.type == ListItemType.ListSeparator.ordinal()) {
                return false;
            } else if (record.type == ListItemType.ListItem.ordinal()) {
                SearchLevelOfStudyProgramme programme = (SearchLevelOfStudyProgramme) record;
                // A count of zero leaves the row disabled; for example, when no self-financing
                // Bachelor course matches, position 4 cannot be clicked.
                if (programme.numOfCourse != 0) {
                    return true;
                }
            }
            else if (record.type == ListItemType.ListLink.ordinal()) {
                // Link rows are tappable whatever their count.
                return true;
            }
            // Reached for a ListItem with zero courses and for any type outside the enum.
            return false;
        }

        /**
         * Rebinding makes getView resolve the resource IDs again, so headers and names switch to
         * the new language without reloading data.
         */
        public void languageUpdate() {
            this.notifyDataSetChanged();
        }

        /**
         * clear() empties the shared records list; the explicit notify redraws the list as empty.
         */
        public void removeAll() {
            this.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout must exist before findViewById below, which looks views up in it.
        initRootView(R.layout.search_level_of_study_list, inflater, container);

        // These two views must be found before updateTitle, which writes text into them.
        this.txtsearchDisclaimer = (TextView) this.findViewById(R.id.txtsearchDisclaimer);
        this.txtSearchTitle = (TextView) this.findViewById(R.id.txtSearchTitle);

        this.updateTitle();

        // Each new view starts with no keyword, so the counts first reflect only the area and
        // institution filters.
        SearchManager.sharedManager().keywords = "";

        this.txtKeyword = (EditText) this.findViewById(R.id.txtkeyword);
        this.txtKeyword.requestFocus();
        this.txtKeyword.setText(SearchManager.sharedManager().keywords);
        // Only the Done action runs a search: the text is saved to SearchManager, the keyboard is
        // hidden and the counts are rebuilt; other actions return false so the system handles
        // them.
        this.txtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SearchManager.sharedManager().keywords = txtKeyword.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The window token comes from the keyword box, which has just had input focus.
                    imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
                    // loadData builds a new adapter and buildUI attaches it; calling them in the
                    // other order would attach the old adapter.
                    loadData();
                    buildUI();
                    return true;
                }
                return false;
            }
        });
        // Cleared before the first load; loadSearchLevelOfStudyData clears them again on every
        // call.
        strPubliclyFunded_Bachelor_IDs = null;
        strPubliclyFunded_Asso_HiDip_IDs = null;
        strSelfFinancing_Bachelor_IDs = null;
        strSelfFinancing_Asso_HiDip_IDs = null;

        // Positions below follow the record order built in loadSearchLevelOfStudyData: 0
        // separator, 1 and 2 funded rows, 3 separator, 4 and 5 self-financing rows, 6 separator, 7
        // QR, 8 separator, 9 Yi Jin.
        this.listView = (ListView)this.findViewById(R.id.searchLevelOfStudy_listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Adding, removing or reordering records changes these positions, so the record
                // list and this listener must change together.
                if (position == 1 || position == 2)
                {
                    // The flag and category tell the next fragment which group was picked;
                    // courseIDs limits it to the IDs gathered by the last load.
                    SearchManager.sharedManager().isPubliclyFunded = true;
                    if (position == 1)
                    {
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
                        SearchManager.sharedManager().courseIDs = strPubliclyFunded_Bachelor_IDs;

                    }
                    else
                    {
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
                        SearchManager.sharedManager().courseIDs = strPubliclyFunded_Asso_HiDip_IDs;

                    }
                    // The next screen is pushed before the reload below, so it reads SearchManager
                    // as set here.
                    norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                }
                else if (position == 4 || position == 5)
                {
                    // The self-financing rows share the same category values as the funded rows
                    // and differ only in this flag.
                    SearchManager.sharedManager().isPubliclyFunded = false;
                    if (position == 4)
                    {
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
                        SearchManager.sharedManager().courseIDs = strSelfFinancing_Bachelor_IDs;

                    }
                    else
                    {
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
                        SearchManager.sharedManager().courseIDs = strSelfFinancing_Asso_HiDip_IDs;

                    }
                    norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                }
                else if (position == 7) {
                    // QR rows clear courseIDs and go to a level-selection screen instead of the
                    // programme list.
                    SearchManager.sharedManager().isPubliclyFunded = false;
                    SearchManager.sharedManager().searchResultCategory = SearchResultCategory.QR;
                    SearchManager.sharedManager().courseIDs = null;
                    norreLia.sharedMainActivity().pushContentFragment(null, SearchQRProgrammeLevelFragment.class);
                }
                else if (position == 9) {
                    // Yi Jin leaves isPubliclyFunded as the last tap set it and, like QR, passes
                    // no course IDs.
                    SearchManager.sharedManager().searchResultCategory = SearchResultCategory.YJD;
                    SearchManager.sharedManager().courseIDs = null;
                    norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                }
                // The list is rebuilt after each tap, including taps that match no branch above.
                loadData();
                buildUI();
            }
        });

        // The first load runs synchronously on the calling thread before the view is returned.
        this.loadData();
        this.buildUI();

        return this.rootView;
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        // The title is set after the superclass call, so it is not overwritten by whatever the
        // superclass assigns.
        this.title = getLocalizedString(R.string.SearchResults);
        this.txtsearchDisclaimer.setText(getLocalizedString(R.string.SearchDisclaimer));
        this.txtSearchTitle.setText(getLocalizedString(R.string.SearchTitle));
    }

    @Override
    public void loadData() {
        this.loadSearchLevelOfStudyData();
    }

    @Override
    public boolean isDataLoaded() {
        // True once a load has built an adapter; removeSearchLevelOfStudyList empties that adapter
        // but keeps the reference.
        return this.searchLevelOfStudyAdapter != null;
    }

    @Override
    public void buildUI() {
        // Setting an adapter replaces the list contents at once, so a new adapter from loadData
        // shows without a notify.
        this.listView.setAdapter(this.searchLevelOfStudyAdapter);
    }

    public void loadSearchLevelOfStudyData() {
        // The four totals and ID strings start over on each load; qrCount and yjdCount are
        // assigned only when their query returns exactly one row.
        this.publiclyFunded_Bachelor_Count = 0;
        this.publiclyFunded_Asso_HiDip_Count = 0;
        this.selfFinancing_Bachelor_Count = 0;
        this.selfFinancing_Asso_HiDip_Count = 0;
        strPubliclyFunded_Bachelor_IDs = null;
        strPubliclyFunded_Asso_HiDip_IDs = null;
        strSelfFinancing_Bachelor_IDs = null;
        strSelfFinancing_Asso_HiDip_IDs = null;
        String sql = null;
        String sql2 = null;
        String sql3 = null;
        String sqlQR = null;
        String sqlQR2 = null;
        String sqlQR3 = null;
        String sqlYJD = null;
        String sqlYJD2 = null;
        String sqlYJD3 = null;
        // Holds the area, institution and keyword conditions in SQL form and is spliced into a %s
        // slot of a query template.
        String filters = "";
        // Read from SearchManager, where the keyword box's Done action stores it.
        String keywords = SearchManager.sharedManager().keywords;
        // Empty tokens and short letter-only words are dropped first, so tokens.length below
        // counts only the kept tokens, and a keyword made of nothing else counts as no keyword.
        keywords = SearchManager.keptKeywords(keywords);
        // With a keyword, each kept token adds its own filtered subquery and the subqueries are
        // inner-joined on course_id, so a course is counted only when every token matches it.
        if ((keywords != null) && (keywords.length() > 0)) {
            // Splitting on single spaces relies on keptKeywords having removed empty tokens, which
            // cnt and tokens.length depend on.
            String[] tokens = keywords.split(" ");
            int cnt = -1;
            for (String key : tokens) {
                // short purely alphabetic words are ignored
                if ((key.matches("^[a-zA-Z][a-zA-Z\\s]+$"))&&(key.length()<4))
                    continue;
                // The token is put into SQL with its single quotes doubled, so a quote stays
                // inside the string literal; for example O'Neil becomes O''Neil.
                if (key.length() > 0) {
                    key = String.format("%s", key).replace("'", "''");
                    cnt++;
                    String sqlPrefix;
                    // The first of several tokens opens the outer query and the first join; middle
                    // tokens open another join; the last token supplies only the closing WHERE.
                    if (tokens.length != 1) {
                        if (cnt == 0) {
                            sqlPrefix = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped " +
                                    "FROM ( " +
                                    "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped " +
                                    "FROM course AS a " +
                                    "INNER JOIN (";
                            sqlQR = "SELECT COUNT(*) FROM course AS a INNER JOIN (";
                            sqlYJD = "SELECT COUNT(*) FROM course AS a INNER JOIN (";
                        } else if (cnt != tokens.length - 1) {
                            sqlQR = " INNER JOIN (";
                            sqlYJD = " INNER JOIN (";
                            sqlPrefix = " INNER JOIN (";
                        } else {
                            sqlPrefix = null;
                        }
                    } else {
                        sqlPrefix = null;
                    }
                    // One token needs no join: the whole query is the outer SELECT over one
                    // filtered subquery, whose GROUP BY and closing parts are appended after the
                    // loop.
                    if (tokens.length == 1) {
                        sql3 = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped " +
                                "FROM ( " +
                                "SELECT a.course_code, a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped " +
                                "FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s";
                        sqlQR3 = "SELECT COUNT(*) FROM course AS a " +
                                "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
                        sqlYJD3 = "SELECT COUNT(*) FROM course AS a " +
                                "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 4 %s";
                    }
                    else if ((cnt == 0)||(cnt != tokens.length - 1)) {
                        sql3 = sqlPrefix + " SELECT a.course_code, a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped " +
                                "FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s";
                        sqlQR3 = sqlQR + "SELECT * FROM course AS a " +
                                "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
                        sqlYJD3 = sqlYJD + "SELECT * FROM course AS a " +
                                "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 4 %s";
                    }
                    else {
                        sql3 = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s";
                        sqlQR3 = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
                        sqlYJD3 = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 4 %s";
                    }

                    // Reset per token, so every joined subquery repeats the area and institution
                    // filters next to its own keyword condition.
                    filters = "";
                    // Area IDs match either the main or the other area column; the IDs are joined
                    // with commas into an IN list.
                    if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
                        filters += String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))", TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs), TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs));
                    }

                    if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
                        filters += String.format(" AND a.institution_id IN (%s)", TextUtils.join(",", SearchManager.sharedManager().institutionIDs));
                    }

                    // builds an HTML numeric-entity form of the keyword (not used below)
                    String strChinese = "";
                    // Holds a pending UTF-16 high surrogate until the following low surrogate
                    // arrives.
                    int highSur = 0;
                    for (int i = 0; i < key.length(); i++) {
                        int codePoint = key.charAt(i);

                        // A surrogate pair becomes one code point; for example 0xD83D then 0xDE00
                        // gives 65536 + (0x3D << 10) + 0x200 = 128512, written as &#128512;.
                        if ((highSur) != 0 && (0xDC00 <= codePoint && codePoint <= 0xDFFF)) {
                            String entityNumber = "" + (65536 +
                                    ((highSur - 0xD800) << 10) +
                                    (codePoint - 0xDC00));

                            strChinese =  strChinese + "&#"+entityNumber+";";
                            highSur = 0;
                        }
                        else if (0xD800 <= codePoint && codePoint <= 0xDBFF) {
                            highSur = codePoint;
                        }
                        else if (codePoint <= 127){
                            strChinese = strChinese + key.charAt(i);
                        }
                        else
                        {
                            String entityNumber = "" + codePoint;
                            strChinese = strChinese + "&#"+entityNumber+";";
                        }
                    }

                    // The condition ORs subqueries over area names, course codes, names, exit
                    // awards, keywords, institution names and codes and elective modules, so a
                    // match in any one of them is enough.
                    if ((key != null) && (key.length() > 0)) {
                        if (key.matches("^[a-zA-Z][a-zA-Z\\s]+$")) {
                            // For a letters-only token each LIKE needs the word bounded by a
                            // space, comma, bracket, hyphen or string edge; music matches "Arts,
                            // music" but not "musical". In format strings %% becomes the SQL
                            // wildcard %.
                            filters += String.format(" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%% %s,%%'  OR area_study_name_en LIKE '%%,%s %%' OR area_study_name_en LIKE '%% %s)%%' OR area_study_name_en LIKE '%% %s %%' OR area_study_name_en LIKE '%%,%s,%%' OR area_study_name_en LIKE '%% %s' OR area_study_name_en LIKE '%s,%%' OR area_study_name_en LIKE '%% %s-%%' OR area_study_name_en LIKE '%%-%s %%' OR area_study_name_en LIKE '%s %%' OR area_study_name_en LIKE '%%(%s %%' OR area_study_name_en LIKE '%%(%s)%%')" +
                                    " OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%% %s,%%'  OR area_study_name_tc LIKE '%%,%s %%' OR area_study_name_tc LIKE '%% %s)%%' OR area_study_name_tc LIKE '%% %s %%' OR area_study_name_tc LIKE '%%,%s,%%' OR area_study_name_tc LIKE '%% %s' OR area_study_name_tc LIKE '%s,%%' OR area_study_name_tc LIKE '%% %s-%%' OR area_study_name_tc LIKE '%%-%s %%' OR area_study_name_tc LIKE '%s %%' OR area_study_name_tc LIKE '%%(%s %%' OR area_study_name_tc LIKE '%%(%s)%%')" +
                                    " OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%% %s,%%'  OR area_study_name_en LIKE '%%,%s %%' OR area_study_name_en LIKE '%% %s)%%' OR area_study_name_en LIKE '%% %s %%' OR area_study_name_en LIKE '%%,%s,%%' OR area_study_name_en LIKE '%% %s' OR area_study_name_en LIKE '%s,%%' OR area_study_name_en LIKE '%% %s-%%' OR area_study_name_en LIKE '%%-%s %%' OR area_study_name_en LIKE '%s %%' OR area_study_name_en LIKE '%%(%s %%' OR area_study_name_en LIKE '%%(%s)%%')" +
                                    " OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%% %s,%%'  OR area_study_name_tc LIKE '%%,%s %%' OR area_study_name_tc LIKE '%% %s)%%' OR area_study_name_tc LIKE '%% %s %%' OR area_study_name_tc LIKE '%%,%s,%%' OR area_study_name_tc LIKE '%% %s' OR area_study_name_tc LIKE '%s,%%' OR area_study_name_tc LIKE '%% %s-%%' OR area_study_name_tc LIKE '%%-%s %%' OR area_study_name_tc LIKE '%s %%' OR area_study_name_tc LIKE '%%(%s %%' OR area_study_name_tc LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%% %s,%%'  OR course_code LIKE '%%,%s %%' OR course_code LIKE '%% %s)%%' OR course_code LIKE '%% %s %%' OR course_code LIKE '%%,%s,%%' OR course_code LIKE '%% %s' OR course_code LIKE '%s,%%' OR course_code LIKE '%% %s-%%' OR course_code LIKE '%%-%s %%' OR course_code LIKE '%s %%' OR course_code LIKE '%%(%s %%' OR course_code LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%% %s,%%'  OR course_name_en LIKE '%%,%s %%' OR course_name_en LIKE '%% %s)%%' OR course_name_en LIKE '%% %s %%' OR course_name_en LIKE '%%,%s,%%' OR course_name_en LIKE '%% %s' OR course_name_en LIKE '%s,%%' OR course_name_en LIKE '%% %s-%%' OR course_name_en LIKE '%%-%s %%' OR course_name_en LIKE '%s %%' OR course_name_en LIKE '%%(%s %%' OR course_name_en LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%% %s,%%'  OR course_name_tc LIKE '%%,%s %%' OR course_name_tc LIKE '%% %s)%%' OR course_name_tc LIKE '%% %s %%' OR course_name_tc LIKE '%%,%s,%%' OR course_name_tc LIKE '%% %s' OR course_name_tc LIKE '%s,%%' OR course_name_tc LIKE '%% %s-%%' OR course_name_tc LIKE '%%-%s %%' OR course_name_tc LIKE '%s %%' OR course_name_tc LIKE '%%(%s %%' OR course_name_tc LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%% %s,%%'  OR course_name_en2 LIKE '%%,%s %%' OR course_name_en2 LIKE '%% %s)%%' OR course_name_en2 LIKE '%% %s %%' OR course_name_en2 LIKE '%%,%s,%%' OR course_name_en2 LIKE '%% %s' OR course_name_en2 LIKE '%s,%%' OR course_name_en2 LIKE '%% %s-%%' OR course_name_en2 LIKE '%%-%s %%' OR course_name_en2 LIKE '%s %%' OR course_name_en2 LIKE '%%(%s %%' OR course_name_en2 LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%% %s,%%'  OR course_name_tc2 LIKE '%%,%s %%' OR course_name_tc2 LIKE '%% %s)%%' OR course_name_tc2 LIKE '%% %s %%' OR course_name_tc2 LIKE '%%,%s,%%' OR course_name_tc2 LIKE '%% %s' OR course_name_tc2 LIKE '%s,%%' OR course_name_tc2 LIKE '%% %s-%%' OR course_name_tc2 LIKE '%%-%s %%' OR course_name_tc2 LIKE '%s %%' OR course_name_tc2 LIKE '%%(%s %%' OR course_name_tc2 LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%% %s,%%'  OR exitaward_en LIKE '%%,%s %%' OR exitaward_en LIKE '%% %s)%%' OR exitaward_en LIKE '%% %s %%' OR exitaward_en LIKE '%%,%s,%%' OR exitaward_en LIKE '%% %s' OR exitaward_en LIKE '%s,%%' OR exitaward_en LIKE '%% %s-%%' OR exitaward_en LIKE '%%-%s %%' OR exitaward_en LIKE '%s %%' OR exitaward_en LIKE '%%(%s %%' OR exitaward_en LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%% %s,%%'  OR exitaward_tc LIKE '%%,%s %%' OR exitaward_tc LIKE '%% %s)%%' OR exitaward_tc LIKE '%% %s %%' OR exitaward_tc LIKE '%%,%s,%%' OR exitaward_tc LIKE '%% %s' OR exitaward_tc LIKE '%s,%%' OR exitaward_tc LIKE '%% %s-%%' OR exitaward_tc LIKE '%%-%s %%' OR exitaward_tc LIKE '%s %%' OR exitaward_tc LIKE '%%(%s %%' OR exitaward_tc LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%% %s,%%'  OR course_keyword LIKE '%%,%s %%' OR course_keyword LIKE '%% %s)%%' OR course_keyword LIKE '%% %s %%' OR course_keyword LIKE '%%,%s,%%' OR course_keyword LIKE '%% %s' OR course_keyword LIKE '%s,%%' OR course_keyword LIKE '%% %s-%%' OR course_keyword LIKE '%%-%s %%' OR course_keyword LIKE '%s %%' OR course_keyword LIKE '%%(%s %%' OR course_keyword LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%% %s,%%'  OR search_htmlunicode LIKE '%%,%s %%' OR search_htmlunicode LIKE '%% %s)%%' OR search_htmlunicode LIKE '%% %s %%' OR search_htmlunicode LIKE '%%,%s,%%' OR search_htmlunicode LIKE '%% %s' OR search_htmlunicode LIKE '%s,%%' OR search_htmlunicode LIKE '%% %s-%%' OR search_htmlunicode LIKE '%%-%s %%' OR search_htmlunicode LIKE '%s %%' OR search_htmlunicode LIKE '%%(%s %%' OR search_htmlunicode LIKE '%%(%s)%%')" +
                                    " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%% %s,%%'  OR institution_name_en LIKE '%%,%s %%' OR institution_name_en LIKE '%% %s)%%' OR institution_name_en LIKE '%% %s %%' OR institution_name_en LIKE '%%,%s,%%' OR institution_name_en LIKE '%% %s' OR institution_name_en LIKE '%s,%%' OR institution_name_en LIKE '%% %s-%%' OR institution_name_en LIKE '%%-%s %%' OR institution_name_en LIKE '%s %%' OR institution_name_en LIKE '%%(%s %%' OR institution_name_en LIKE '%%(%s)%%')" +
                                    " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%% %s,%%'  OR institution_name_tc LIKE '%%,%s %%' OR institution_name_tc LIKE '%% %s)%%' OR institution_name_tc LIKE '%% %s %%' OR institution_name_tc LIKE '%%,%s,%%' OR institution_name_tc LIKE '%% %s' OR institution_name_tc LIKE '%s,%%' OR institution_name_tc LIKE '%% %s-%%' OR institution_name_tc LIKE '%%-%s %%' OR institution_name_tc LIKE '%s %%' OR institution_name_tc LIKE '%%(%s %%' OR institution_name_tc LIKE '%%(%s)%%')" +
                                    " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%% %s,%%'  OR institution_code LIKE '%%,%s %%' OR institution_code LIKE '%% %s)%%' OR institution_code LIKE '%% %s %%' OR institution_code LIKE '%%,%s,%%' OR institution_code LIKE '%% %s' OR institution_code LIKE '%s,%%' OR institution_code LIKE '%% %s-%%' OR institution_code LIKE '%%-%s %%' OR institution_code LIKE '%s %%' OR institution_code LIKE '%%(%s %%' OR institution_code LIKE '%%(%s)%%')" +
                                    " OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%% %s,%%'  OR elective_module_tc LIKE '%%,%s %%' OR elective_module_tc LIKE '%% %s)%%' OR elective_module_tc LIKE '%% %s %%' OR elective_module_tc LIKE '%%,%s,%%' OR elective_module_tc LIKE '%% %s' OR elective_module_tc LIKE '%s,%%' OR elective_module_tc LIKE '%% %s-%%' OR elective_module_tc LIKE '%%-%s %%' OR elective_module_tc LIKE '%s %%' OR elective_module_tc LIKE '%%(%s %%' OR elective_module_tc LIKE '%%(%s)%%'))"
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                            , key);
                        } else {
                            // Other tokens, such as Chinese or mixed text, must be followed by a
                            // comma or end the field; search_htmlunicode also accepts the token
                            // anywhere inside it.
                            filters += String.format(" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%' " +
                                            " OR area_study_name_en LIKE '%%%s') " +
                                            "OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%' " +
                                            " OR area_study_name_tc LIKE '%%%s') " +
                                            "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%' " +
                                            " OR area_study_name_en LIKE '%%%s') " +
                                            "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%' " +
                                            " OR area_study_name_tc LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s,%%' " +
                                            " OR course_code LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s,%%' " +
                                            " OR course_name_en LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s,%%' " +
                                            " OR course_name_tc LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s,%%' " +
                                            " OR course_name_en2 LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s,%%' " +
                                            " OR course_name_tc2 LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s,%%' " +
                                            " OR exitaward_en LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s,%%' " +
                                            " OR exitaward_tc LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s,%%' " +
                                            " OR course_keyword LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s,%%' OR search_htmlunicode LIKE '%%%s%%' " +
                                            " OR search_htmlunicode LIKE '%%%s') " +
                                            "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s,%%' " +
                                            " OR institution_name_en LIKE '%%%s') " +
                                            "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s,%%' " +
                                            " OR institution_name_tc LIKE '%%%s') " +
                                            "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s,%%' " +
                                            " OR institution_code LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s,%%' " +
                                            " OR elective_module_en LIKE '%%%s') " +
                                            "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s,%%' " +
                                            " OR elective_module_tc LIKE '%%%s'))"
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key
                                    , key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key, key);
                        }
                    }
                    // Both branches format the current template with this token's filters.
                    if (cnt == tokens.length) {
                        sql = String.format(sql3, filters);
                        sqlQR = String.format(sqlQR3, filters);
                        sqlYJD = String.format(sqlYJD3, filters);
                    }
                    else {
                        sql = String.format(sql3, filters);
                        sqlQR = String.format(sqlQR3, filters);
                        sqlYJD = String.format(sqlYJD3, filters);
                    }
                    // The first kept token starts the combined query strings; later tokens are
                    // appended to them.
                    if (sql2 == null) {
                        // A token that is not last closes its subquery and aliases it as m plus
                        // cnt, joined on course_id; for two tokens, token 0 becomes "(...) m0 ON
                        // a.course_id = m0.course_id" and token 1 adds the final WHERE.
                        if (cnt != tokens.length - 1) {
                            sql2 = sql + String.format("GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded) m%d ON a.course_id = m%d.course_id"
                                    , cnt, cnt);
                            sqlQR2 = sqlQR + String.format(") m%d ON a.course_id = m%d.course_id"
                                    , cnt, cnt);
                            sqlYJD2 = sqlYJD + String.format(") m%d ON a.course_id = m%d.course_id"
                                    , cnt, cnt);
                        } else {
                            // A single token's query is taken whole; the else-if below appends its
                            // GROUP BY clauses.
                            sql2 = sql;
                            sqlQR2 = sqlQR;
                            sqlYJD2 = sqlYJD;
                        }
                    } else {
                        // A middle token adds its INNER JOIN subquery and its own m alias, while
                        // the last adds its WHERE without a join suffix.
                        sql2 += sql;
                        sqlQR2 += sqlQR;
                        sqlYJD2 += sqlYJD;
                        if (cnt != tokens.length - 1) {
                            sql2 += String.format("GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded) m%d ON a.course_id = m%d.course_id"
                                    , cnt, cnt);
                            sqlQR2 += String.format(") m%d ON a.course_id = m%d.course_id"
                                    , cnt, cnt);
                            sqlYJD2 += String.format(") m%d ON a.course_id = m%d.course_id"
                                    , cnt, cnt);
                        }
                    }
                } else {
                    // An empty token clears sql.
                    sql = null;
                }
            }
        } else {
            // Without keywords only the area and institution filters apply, inside ready-made
            // templates that still hold a %s slot.
            filters = "";
            if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
                filters += String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))", TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs), TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs));
            }
            if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
                filters += String.format(" AND a.institution_id IN (%s)", TextUtils.join(",", SearchManager.sharedManager().institutionIDs));
            }
            // The inner query groups rows by course, institution, level and funding and joins
            // their course IDs; the outer query counts those groups per level and funding and
            // joins the ID lists again.
            sql = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped " +
                    "FROM ( " +
                    "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped " +
                    "FROM course AS a " +
                    "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s " +
                    "GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded " +
                    ") as b " +
                    "GROUP BY b.level_study_id, b.is_publicityfunded";
            // Yi Jin and QR courses are counted by source_id alone and are not split by level or
            // funding.
            sqlYJD = "SELECT COUNT(*) FROM course AS a " +
                    "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 4 %s";
            sqlQR = "SELECT COUNT(*) FROM course AS a " +
                    "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
        }

        // sql2 stays null only on the no-keyword path, so this branch fills the %s slots with the
        // filters just built.
        if (sql2 == null && sql != null) {
            result = DBManager.sharedManager().execQuery(String.format(sql, filters));
            sqlQR = String.format(sqlQR, filters);
            resultQR = DBManager.sharedManager().execQuery(sqlQR);
            // COUNT(*) without GROUP BY returns one row, and its first cell is parsed as the
            // total.
            if (resultQR != null && resultQR.size() == 1)
                qrCount = Integer.parseInt(resultQR.get(0).get(0));
            sqlYJD = String.format(sqlYJD, filters);
            resultYJD = DBManager.sharedManager().execQuery(sqlYJD);
            if (resultYJD != null && resultYJD.size() == 1)
                yjdCount = Integer.parseInt(resultYJD.get(0).get(0));
        }
        else if (sql != null){
            Log.d("enavigagor", "test:sql2");
            // The joined query ends the same way as the no-keyword one: group the inner rows by
            // course, close subquery b, then count per level and funding.
            sql2 += " GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded";
            sql2 += " ) as b";
            sql2 += " GROUP BY b.level_study_id, b.is_publicityfunded";
            // The QR and Yi Jin strings already had their filters formatted in during the loop, so
            // they run unchanged.
            result = DBManager.sharedManager().execQuery(sql2);
            resultQR = DBManager.sharedManager().execQuery(sqlQR2);
            if (resultQR != null && resultQR.size() == 1)
                qrCount = Integer.parseInt(resultQR.get(0).get(0));
            resultYJD = DBManager.sharedManager().execQuery(sqlYJD2);
            if (resultYJD != null && resultYJD.size() == 1)
                yjdCount = Integer.parseInt(resultYJD.get(0).get(0));
        }
        // Query rows arrive as strings and are parsed here; programme_count comes from COUNT(*) in
        // the outer query.
        for (ArrayList<String> rec : result) {
            Integer programme_count = Integer.parseInt(rec.get(Columns.programme_count.ordinal()));
            Integer level_study_id = Integer.parseInt(rec.get(Columns.level_study_id.ordinal()));
            // Any is_publicityfunded value above zero counts as publicly funded.
            boolean isPubliclyFunded = Integer.parseInt(rec.get(Columns.is_publicityfunded.ordinal())) > 0;
            String course_id_grouped = rec.get(Columns.course_id_grouped.ordinal());
            Log.i(TAG, String.format("count: %d", programme_count));
            // Level 2 feeds the Bachelor totals and levels 1 and 3 feed the Asso/HiDip totals;
            // rows with other levels are skipped.
            if (level_study_id == 2) {
                if (isPubliclyFunded) {
                    this.publiclyFunded_Bachelor_Count += programme_count;
                    // The first row's IDs start the string and later rows are appended after a
                    // comma; for example level 1 with "7,8" and level 3 with "9" give "7,8,9".
                    if (strPubliclyFunded_Bachelor_IDs == null){
                        strPubliclyFunded_Bachelor_IDs = course_id_grouped;
                    }
                    else
                    {
                        strPubliclyFunded_Bachelor_IDs += String.format(",%s", course_id_grouped);
                    }
                }
                else {
                    this.selfFinancing_Bachelor_Count += programme_count;
                    if(strSelfFinancing_Bachelor_IDs == null){
                        strSelfFinancing_Bachelor_IDs = course_id_grouped;
                    }
                    else
                    {
                        strSelfFinancing_Bachelor_IDs  += String.format(",%s", course_id_grouped);
                    }
                }
            } else if (level_study_id == 1 || level_study_id == 3) {
                // Level 1 and level 3 rows add into one total; for example counts 4 and 2 give 6.
                if(isPubliclyFunded) {
                    this.publiclyFunded_Asso_HiDip_Count += programme_count;
                    if(strPubliclyFunded_Asso_HiDip_IDs == null){
                        strPubliclyFunded_Asso_HiDip_IDs = course_id_grouped;
                    }
                    else{
                        strPubliclyFunded_Asso_HiDip_IDs  += String.format(",%s", course_id_grouped);
                    }
                }
                else {
                    this.selfFinancing_Asso_HiDip_Count += programme_count;
                    if(strSelfFinancing_Asso_HiDip_IDs == null){
                        strSelfFinancing_Asso_HiDip_IDs = course_id_grouped;
                    }
                    else{
                        strSelfFinancing_Asso_HiDip_IDs  += String.format(",%s", course_id_grouped);
                    }
                }
            }
        }
        // Built in the same order the click listener assumes for positions 0 to 9.
        ArrayList<SearchLevelOfStudyRecord> records = new ArrayList<SearchLevelOfStudyRecord>();
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[0]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.BachelorDegree, this.publiclyFunded_Bachelor_Count));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.HigherDiplomaOrAssociateDegree, this.publiclyFunded_Asso_HiDip_Count));
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[1]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.BachelorDegree, this.selfFinancing_Bachelor_Count));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.HigherDiplomaOrAssociateDegree, this.selfFinancing_Asso_HiDip_Count));
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[2]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.ProgrammesFromQualificationsRegister, this.qrCount));
        records.add(new SearchLevelOfStudySeparator(ListItemType.ListSeparator.ordinal(), idSectionTitles[3]));
        records.add(new SearchLevelOfStudyProgramme(ListItemType.ListItem.ordinal(), R.string.YiJinDiplomaProgramme, this.yjdCount));

        // A new adapter is created on every load; it does not take effect until buildUI sets it on
        // the list.
        this.searchLevelOfStudyAdapter = new SearchLevelOfStudyAdapter(getActivity(), android.R.layout.simple_list_item_1, records);
    }

    /**
     * Empties the current adapter, then detaches every adapter from the list.
     */
    public void removeSearchLevelOfStudyList () {
        if (this.searchLevelOfStudyAdapter != null) {
            this.searchLevelOfStudyAdapter.removeAll();
        }
        // Runs even when no adapter exists, because listView is set in onCreateView.
        this.listView.setAdapter(null);
    }

    /**
     * Refreshes the title texts and keyword hint, then lets existing rows rebind; counts are not
     * reloaded for a language change.
     */
    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        this.updateTitle();
        this.txtKeyword.setHint(R.string.KeywordSearch);
        if (this.searchLevelOfStudyAdapter != null) {
            this.searchLevelOfStudyAdapter.languageUpdate();
        }
    }

    /**
     * Static fields keep the current dialog and URL; each call replaces both, and the button
     * listeners read them when clicked. The dialog is let go once it is dismissed.
     */
    static Dialog dgbox;
    static String dgurl;
    /**
     * Each call builds a new dialog on the shared main activity and points dgurl at the given
     * address.
     */
    static void showWebDialog(String url)
    {
        dgurl = url;
        // The dismiss listener clears the static reference so a closed dialog is not kept.
        dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
        dgbox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dgbox = null;
            }
        });
        // The no-title feature is requested before setContentView, as Android requires window
        // features to be set before content is added.
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        // The text shows the URL inside a localized format string, which must have a %s slot for
        // it.
        Context context = norreLia.sharedMainActivity();
        TextView urlTextView = (TextView)dgbox.findViewById(R.id.DialogURL);
        String strFormat = context.getString(R.string.OpenInBrowserFormat);
        urlTextView.setText(String.format(strFormat, dgurl));

        Button okButton = (Button)dgbox.findViewById(R.id.DialogOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK listener reads dgurl when clicked, so it opens the address from the
                // latest call.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(myIntent);
                    // The dialog closes only once the activity starts; if no app can handle the
                    // URL, the exception is logged and the dialog stays open.
                    dgbox.dismiss();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
        Button cancelButton = (Button)dgbox.findViewById(R.id.DialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing fires the listener above, which sets dgbox back to null.
                dgbox.dismiss();
            }
        });
    }
}
