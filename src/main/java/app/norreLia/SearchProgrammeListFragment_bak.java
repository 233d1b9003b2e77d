/*
 * Builds and shows a programme search result list. The search criteria are read from the shared
 * SearchManager and turned into one SQL query against the local course database. ReloadTask runs
 * the query off the UI thread through loadData, then attaches the adapter in buildUI. For bachelor
 * and higher-diploma searches, rows that pass the user's stored HKDSE result are moved to the top
 * and drawn with a tick arrow. Tapping a row opens a browser or bookmark dialog for QR results, or
 * opens a programme detail screen for the other categories. The row lookup uses
 * result.get(position - 1), so the list rows and the result rows must stay in the same order.
 */
package app.norreLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

public class SearchProgrammeListFragment_bak extends BaseFragment implements SearchDelegate {

    /**
     * Raw query rows, one string list per course, with columns ordered as in Columns. After HKDSE
     * matching it is rebuilt in the reordered sequence, so its index i always matches adapter
     * position i + 1.
     */
    private ArrayList<ArrayList<String>> result;
    /**
     * Category captured at load time from SearchManager. The click handler and row rendering
     * branch on this copy, while the header row reads SearchManager's current value.
     */
    SearchResultCategory category;
    /**
     * Reference to the HKDSE result that the last matching pass used. onResume compares it by
     * identity with the manager's current result to detect a change.
     */
    HKDSEResult hkdseResult;
    // indices of the results that match the current HKDSE result
    ArrayList<Integer> indexSetForPassedResults;

    private ListView listView;
    /**
     * Static so that the bookmark dialog's listeners can read the row tapped last. It is set in
     * the item click handler before any dialog opens.
     */
    protected static ArrayList<String> selectedRow;
    /**
     * Stays null until a load completes with an attached activity. isDataLoaded reports exactly
     * that.
     */
    private SearchProgrammeListAdapter searchProgrammeListAdapter;
    int idxCourseName;
    int idxInstitution;

    @Override
    protected void updateTitle() {
        super.updateTitle();
        // The screen title is always the localized "search results" string. languageUpdate calls
        // this again so the title follows a language switch.
        title = getLocalizedString(R.string.SearchResults);
    }

    /**
     * Ordinals match the SELECT column order, so row.get(Columns.x.ordinal()) picks that column.
     * exitaward_link_en and exitaward_link_tc (ordinals 7 and 8) exist only in the QR/YJD query,
     * so only those categories may read them.
     */
    enum Columns{
        course_id,
        course_code,
        course_name_en,
        course_name_tc,
        institution_id,
        institution_name_en,
        institution_name_tc,
        exitaward_link_en,
        exitaward_link_tc
    };

    /**
     * Shows a blocking progress dialog on the UI thread, runs the database query in the
     * background, then dismisses the dialog and binds the adapter on the UI thread. The order of
     * these callbacks is what AsyncTask guarantees.
     */
    public class ReloadTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog pd;

        public ReloadTask(Context context){
        }


        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // query.
            pd = new ProgressDialog(norreLia.sharedMainActivity(),R.style.NorreLiaAlertDialogStyle);
            pd.setMessage(getString(R.string.Loading));
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread: the query, the HKDSE reordering and the adapter construction
            // all happen here. Only view binding is deferred to onPostExecute.
            loadData();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){

        }

        @Override
        protected void onPostExecute(Void result){
            // If no activity was attached during loading, the adapter is still null and buildUI
            // sets a null adapter, which leaves the list empty.
            pd.dismiss();
            buildUI();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires row clicks and the title, and then starts the first
        // ReloadTask. Every visit to this screen therefore re-runs the search.
        super.initRootView(R.layout.search_programme_list, inflater, container);

        // set up menu
        setHasOptionsMenu(true);

        // set up table view
        listView=(ListView) findViewById(R.id.searchProgrammeList_listview);
        // The list's first row is the header record added in loadSearchProgrammeList, so data rows
        // are shifted by one against result.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header row
                selectedRow = result.get(position - 1);
                // QR rows offer the English exit-award link in a dialog instead of navigating.
                // This is valid because the QR query selects the link columns.
                if (category == SearchResultCategory.QR) {
                    Log.i(TAG,"hi1");
                    String qrLinkEn = selectedRow.get(Columns.exitaward_link_en.ordinal());
                    showBookmarkDialog(qrLinkEn);

                }
                else if (category == SearchResultCategory.YJD) {
                    Log.i(TAG,"hi2");
                    // Yi Jin rows hand the course id to SearchManager and open a separate
                    // activity. The backPage extra tells it which page to return to.
                    SearchManager.sharedManager().courseID = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));

                    //Go to programme view
                    int pageNo = SearchProgrammeViewFragment.SEARCH_PAGE;
                    Intent intent = new Intent(getActivity().getBaseContext(),SearchYJDProgrammeViewActivity.class);
                    intent.putExtra("backPage",pageNo);
                    startActivity(intent);
                }
                else {
                    Log.i(TAG,"hi3");
                    // Bachelor and higher-diploma rows store institution id, course code and
                    // course id in SearchManager before pushing the detail fragment, which reads
                    // them from there. parseInt throws if a stored id is not numeric.
                    SearchManager.sharedManager().courseInstitutionID = Integer.parseInt(selectedRow.get(Columns.institution_id.ordinal()));
                    SearchManager.sharedManager().courseCode = selectedRow.get(Columns.course_code.ordinal());
                    SearchManager.sharedManager().courseID = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
                    Log.i(TAG, selectedRow.get(Columns.course_id.ordinal()));
                    int pageNo = SearchProgrammeViewFragment.SEARCH_PAGE;
                    norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeViewFragment.class);
                }
            }
        });

        // update dynamic strings
        updateTitle();


        // load data
        new ReloadTask(getActivity()).execute();


        return rootView;
    }


    // build up menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null) {
            // The refresh item is added only when this fragment is on top, so a fragment
            // underneath never adds its own refresh button.
            if (isTopmostFragment()) {
                // Refresh button
                MenuItem mi = menu.add(Menu.NONE, R.id.searchRefresh , Menu.NONE, norreLia.sharedMainActivity().getString(R.string.Refresh) + norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                mi.setIcon(R.drawable.refresh);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchRefresh) {
            // The topmost check matches onCreateOptionsMenu. A refresh from an underlying fragment
            // falls through to super instead of reloading.
            if (isTopmostFragment()) {
                new ReloadTask(getActivity()).execute();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // On return from the HKDSE entry screen the manager may hold a new result object.
        HKDSEResult newHKDSEResult = HKDSEResultManager.sharedManager().result;
        // Only these two categories use HKDSE matching. If no result existed at load time,
        // hkdseResult is null and no prompt appears.
        if(category == SearchResultCategory.Bachelor || category == SearchResultCategory.HigherDiplomaOrAssociate){
            if(hkdseResult != null){
                // This is an identity comparison: any new result object triggers the prompt, even
                // with equal content.
                if(hkdseResult != newHKDSEResult){
                    // HKDSE result updated
                    promptForReloadHKDSEResultMatching();
                }
            }
        }
    }

    @Override
    public void loadData(){
        loadSearchProgrammeList();
    }

    @Override
    public boolean isDataLoaded(){
        // True once loadSearchProgrammeList has built an adapter. Clearing the adapter's rows does
        // not reset this.
        return (searchProgrammeListAdapter!=null);
    }

    /**
     * Must run on the UI thread after loadData, which is why ReloadTask calls it from
     * onPostExecute.
     */
    @Override
    public void buildUI(){
        // load table view
        listView.setAdapter(searchProgrammeListAdapter);
    }


    /**
     * Shared static handles used by all dialogs in this class. Opening a new dialog replaces the
     * reference, so each listener dismisses whichever dialog was opened last.
     */
    static Dialog dgbox;
    static String dgurl;
    /**
     * Shows the notice text in a title-less dialog. Its only button dismisses it.
     */
    static void showAgreementDialog(){
        dgbox=new Dialog(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog);
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_agree2);
        dgbox.show();

        TextView title=(TextView)dgbox.findViewById(R.id.DialogAgreement);
        title.setText(R.string.RelevantNoticeAgreement);


        Button ok=(Button)dgbox.findViewById(R.id.DialogOK);
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                dgbox.dismiss();

            }
        });


    }
    /**
     * Base row model. type holds a ListItemType ordinal, which the adapter uses both as the view
     * type and to decide clickability.
     */
    public class SearchProgrammeListRecord {
        public int type;

        public SearchProgrammeListRecord(int type){
            this.type=type;
        }
    }

    /**
     * ListItemTypeCount is a sentinel whose ordinal (2) equals the number of real row kinds.
     * getViewTypeCount returns it.
     */
    enum ListItemType{
        ListHeader,
        ListItem,
        ListItemTypeCount,
    };

    /**
     * Header row model, always placed at position 0 of the list.
     */
    public class SearchProgrammeListHeader extends SearchProgrammeListRecord{
        public int header;

        public SearchProgrammeListHeader(int type, int header){
            super(type);
            this.header=header;
        }
    }

    /**
     * One programme row. number is the one-based display index, shown as in "3. Name". The tc
     * names also feed the simplified-Chinese conversion.
     */
    public class SearchProgrammeListProgramme extends SearchProgrammeListRecord{
        public int number;
        public String programmeName_en;
        public String programmeName_tc;
        public String institutionName_en;
        public String institutionName_tc;

        public SearchProgrammeListProgramme(int type, int number, String programmeName_en, String programmeName_tc, String institutionName_en, String institutionName_tc){
            super(type);
            this.number=number;
            this.programmeName_en=programmeName_en;
            this.programmeName_tc=programmeName_tc;
            this.institutionName_en=institutionName_en;
            this.institutionName_tc=institutionName_tc;
        }
    }

    /**
     * Renders two row kinds from one record list. Header rows draw a category-specific title and
     * buttons. Programme rows draw localized names and a tick or plain arrow. The header buttons
     * route their clicks to this adapter's onClick by tag.
     */
    public class SearchProgrammeListAdapter extends ArrayAdapter<SearchProgrammeListRecord> implements View.OnClickListener{

        private ArrayList<SearchProgrammeListRecord> records;

        private Drawable haveTickArrow = null;
        Drawable arrow = null;


        public SearchProgrammeListAdapter(Context context, int textViewResourceId, ArrayList<SearchProgrammeListRecord> records){
            super(context,textViewResourceId,records);
            this.records=records;
        }

        /**
         * Lazily loads and caches the drawable, so recycled rows reuse one instance instead of
         * reloading it on every getView.
         */
        protected Drawable getHaveTickArrow() {
            if (haveTickArrow == null) {
                haveTickArrow = ContextCompat.getDrawable(getContext(), R.drawable.havetickarrow);
            }
            return haveTickArrow;
        }

        protected Drawable getArrow() {
            if (arrow == null) {
                arrow = ContextCompat.getDrawable(getContext(), R.drawable.arrow);
            }
            return arrow;
        }

        /**
         * The returned type is 0 for the header and 1 for a programme, always below
         * getViewTypeCount. This lets ListView recycle only views of the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            SearchProgrammeListRecord rc = records.get(position);
            return rc.type; }

        @Override
        public int getViewTypeCount() {
            return ListItemType.ListItemTypeCount.ordinal();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            SearchProgrammeListRecord rc=records.get(position);
            // A null record gets an empty placeholder view instead of a crash.
            if(rc==null)
                return new View(parent.getContext());
            // Header rows inflate the header layout only when no recycled view is given. Each
            // branch below resets the visibility and text of the parts it uses.
            if(rc.type== ListItemType.ListHeader.ordinal()){
                if(convertView==null){
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.search_programme_list_header, null);
                }
                // QR headers show only the third title line, filled with the qualification level
                // name.
                if (SearchManager.sharedManager().searchResultCategory == SearchResultCategory.QR) {
                    String headerStr = getString(R.string.QRSearchResultsHeaderFormat);
                    int qrLevel = SearchManager.sharedManager().qrLevel;
                    int[] strIDs = new int[]{
                            R.string.Level1,
                            R.string.Level2,
                            R.string.Level3,
                            R.string.Level4,
                            R.string.Level5,
                            R.string.Level6,
                            R.string.Level7,
                    };

                    // qrLevel is one-based: for example, 3 selects strIDs[2], the Level3 string. A
                    // value outside 1–7 throws ArrayIndexOutOfBoundsException.
                    String qfLevelStr = getString(strIDs[qrLevel - 1]);
                    TextView tvTitle3 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader3);
                    tvTitle3.setText(String.format(headerStr, qfLevelStr));


                    // hide unused
                    TextView tvTitle1 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader1);
                    tvTitle1.setVisibility(View.GONE);
                    TextView tvTitle2 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader2);
                    tvTitle2.setVisibility(View.GONE);
                    Button btnInputResult = (Button) convertView.findViewById(R.id.btnEnterHKDSEResult);
                    btnInputResult.setVisibility(View.GONE);
                    Button disclaimer = (Button) convertView.findViewById(R.id.btnDisclaimer);
                    disclaimer.setVisibility(View.GONE);
                }
                else if (SearchManager.sharedManager().searchResultCategory == SearchResultCategory.YJD) {
                    String headerStr = getString(R.string.YJDSearchResultsHeaderFormat);

                    String qfLevelStr = getString(R.string.YiJinDiploma);
                    TextView tvTitle3 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader3);
                    tvTitle3.setText(String.format(headerStr, qfLevelStr));


                    // hide unused
                    TextView tvTitle1 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader1);
                    tvTitle1.setVisibility(View.GONE);
                    TextView tvTitle2 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader2);
                    tvTitle2.setVisibility(View.GONE);
                    Button btnInputResult = (Button) convertView.findViewById(R.id.btnEnterHKDSEResult);
                    btnInputResult.setVisibility(View.GONE);
                    Button disclaimer = (Button) convertView.findViewById(R.id.btnDisclaimer);
                    disclaimer.setVisibility(View.GONE);
                }
                else
                {
                    // Bachelor and higher-diploma headers combine the funding type and the
                    // category into the first line. They also show the HKDSE-entry and notice
                    // buttons, and hide the third line.
                    String publiclyFundedString = "";
                    if(SearchManager.sharedManager().isPubliclyFunded)
                        publiclyFundedString = getString(R.string.PubliclyFunded);
                    else
                        publiclyFundedString = getString(R.string.SelfFinancing);
                    String categoryString = "";
                    if (SearchManager.sharedManager().searchResultCategory == SearchResultCategory.Bachelor)
                        categoryString = getString(R.string.BachelorDegree);
                    else
                        categoryString = getString(R.string.HigherDiplomaOrAssociateDegree);
                    String headerStr = getString(R.string.SearchResultsHeaderFormat);
                    TextView tvTitle1 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader1);
                    tvTitle1.setText(String.format(headerStr, publiclyFundedString, categoryString));

                    TextView tvTitle2 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader2);
                    tvTitle2.setText(getString(R.string.SearchResultsHeader2), TextView.BufferType.SPANNABLE);
                    Button btnInputResult = (Button) convertView.findViewById(R.id.btnEnterHKDSEResult);
                    btnInputResult.setText(getString(R.string.InputHKDSEResults));
                    btnInputResult.setOnClickListener(this);
                    // The tags 1 and 2 are how onClick tells the two header buttons apart.
                    btnInputResult.setTag(1);

                    Button disclaimer = (Button) convertView.findViewById(R.id.btnDisclaimer);
                    disclaimer.setText(getString(R.string.SearchResultsHeader3));
                    disclaimer.setOnClickListener(this);
                    disclaimer.setTag(2);

                    TextView tvTitle3 = (TextView) convertView.findViewById(R.id.txtSearchProgrammeListHeader3);
                    tvTitle3.setVisibility(View.GONE);
                }
            }
            else{
                if(convertView==null){
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.search_programme_listitem, null);
                }
                // Non-header records are always SearchProgrammeListProgramme, because
                // loadSearchProgrammeList adds only those after the header.
                SearchProgrammeListProgramme programmeRecord = (SearchProgrammeListProgramme)rc;

                TextView programmeName = (TextView) convertView.findViewById(R.id.txtsearchProgrammeListProgramme);
                TextView institutionName = (TextView) convertView.findViewById(R.id.txtsearchProgrammeListInstitution);

                // The language is read on every draw, so notifyDataSetChanged alone switches the
                // names to the new language. English and traditional Chinese use stored fields;
                // any other language converts the traditional text.
                NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                if (category == SearchResultCategory.YJD)
                {
                    if (language == NavigatorLanguage.ENGLISH) {
                        programmeName.setText(String.format("%d. %s\n%s", programmeRecord.number, getString(R.string.YiJinDiploma), programmeRecord.programmeName_en));
                        institutionName.setText(programmeRecord.institutionName_en);
                    } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                        programmeName.setText(String.format("%d. %s\n%s", programmeRecord.number, getString(R.string.YiJinDiploma), programmeRecord.programmeName_tc));
                        institutionName.setText(programmeRecord.institutionName_tc);
                    } else {
                        // The simplified text is converted from the traditional names at draw
                        // time, not stored in the record.
                        String programmeName_sc = TC2SCManager.sharedManager().scStringWithTCString(programmeRecord.programmeName_tc);
                        String institutionName_sc = TC2SCManager.sharedManager().scStringWithTCString(programmeRecord.institutionName_tc);
                        programmeName.setText(String.format("%d. %s\n%s", programmeRecord.number, getString(R.string.YiJinDiploma), programmeName_sc));
                        institutionName.setText(institutionName_sc);
                    }
                }
                else {
                    if (language == NavigatorLanguage.ENGLISH) {
                        programmeName.setText(String.format("%d. %s", programmeRecord.number, programmeRecord.programmeName_en));
                        institutionName.setText(programmeRecord.institutionName_en);
                    } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                        programmeName.setText(String.format("%d. %s", programmeRecord.number, programmeRecord.programmeName_tc));
                        institutionName.setText(programmeRecord.institutionName_tc);
                    } else {
                        String programmeName_sc = TC2SCManager.sharedManager().scStringWithTCString(programmeRecord.programmeName_tc);
                        String institutionName_sc = TC2SCManager.sharedManager().scStringWithTCString(programmeRecord.institutionName_tc);
                        programmeName.setText(String.format("%d. %s", programmeRecord.number, programmeName_sc));
                        institutionName.setText(institutionName_sc);
                    }
                }

                ImageView arrow = (ImageView) convertView.findViewById(R.id.searchProgrammeListItemArrow);

                    // Matching rows were moved to the front of result, so the first
                    // indexSetForPassedResults.size() data rows are exactly the matches. For
                    // example, with 2 matches, positions 1 and 2 get the tick and position 3
                    // onward gets the plain arrow.
                    if (indexSetForPassedResults != null && position - 1 < indexSetForPassedResults.size()) {
                        arrow.setImageDrawable(getHaveTickArrow());
                        arrow.setContentDescription(convertView.getContext().getString(R.string.Tick));
                    }
                    else {
                        arrow.setImageDrawable(getArrow());
                        arrow.setContentDescription(null);
                    }

            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Tag 1 is the HKDSE-entry button: users who have not yet agreed go through the
            // agreement dialog first. Tag 2 is the notice button.
            int tag = (Integer)v.getTag();
            if(tag == 1){
                if(AppDataManager.sharedManager().hasSignedAgreement){
                    // already signed agreement
                    showEnterHKDSEResult();
                }else{
                    // Show agree disclaimer dialog
                    showAgreeDialog();
                }
            }else if (tag==2){

                    SearchProgrammeListFragment.showAgreementDialog();

            }

        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so tapping them never reaches onItemClick and never
            // triggers the position - 1 lookup for position 0.
            SearchProgrammeListRecord rc=records.get(position);
            if (rc.type == ListItemType.ListHeader.ordinal())
                return false;
            else
                return (rc.type == ListItemType.ListItem.ordinal());
        }

        /**
         * Redraws every visible row. getView re-reads the language, so no reload is needed.
         */
        public void languageUpdate(){
            notifyDataSetChanged();
        }

        /**
         * ArrayAdapter's clear empties the list it was built on, so records becomes empty too.
         */
        public void removeAll(){
            clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the SQL from SearchManager's criteria, runs it, and optionally reorders the rows by
     * HKDSE match. It then wraps a header plus one numbered record per row in a new adapter. It
     * runs on ReloadTask's background thread.
     */
    public void loadSearchProgrammeList(){
        String searchSQL = null;
        category = SearchManager.sharedManager().searchResultCategory;
        // QR and Yi Jin queries also select the two exit-award link columns (Columns ordinals 7
        // and 8).
        if (category == SearchResultCategory.QR || category == SearchResultCategory.YJD) {
            // The %s after the fixed status filter receives every extra AND clause built below.
            searchSQL = "SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc" +
                    " FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id" +
                    " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s ORDER BY c.institution_name_en, a.course_name_en";

        } else {
            // GROUP BY on course and institution collapses the repeated rows that the
            // course_requirement join produces when a course has several requirement rows.
            searchSQL = "SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc" +
                    " FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id" +
                    " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s GROUP BY a.course_id, a.institution_id ORDER BY c.institution_name_en, a.course_name_en";
        }
        // Starts empty, so with no criteria set the query keeps only the fixed row and course
        // status filters.
        String searchParam = "";

        // parameters
        String courseIDs = SearchManager.sharedManager().courseIDs;
        // An explicit course id list replaces the area, institution and category filters entirely.
        // The keyword filter below still applies.
        if(courseIDs != null && courseIDs.length() > 0) {
                String oneSearchParam = String.format(" AND a.course_id IN (%s)", courseIDs);
                searchParam += oneSearchParam;


        }else{
            // The same area id list is matched against both the main and the other area column, so
            // a course matches on either.
            if(SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
                String oneSearchParam = String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
                        TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs),
                        TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs));
                searchParam += oneSearchParam;

            }
            if(SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0){
                String oneSearchParam = String.format(" AND a.institution_id IN (%s)", TextUtils.join(",", SearchManager.sharedManager().institutionIDs));
                searchParam += oneSearchParam;
            }
            // Each category adds a source and level restriction. Bachelor and higher-diploma
            // searches also filter on funding, which isPubliclyFunded turns into 1 or 0.
            if(category == SearchResultCategory.Bachelor){
                String oneSearchParam = String.format(" AND (a.source_id IN (1,3)) AND (a.level_study_id = 2)");
                searchParam += oneSearchParam;
                oneSearchParam = String.format(" AND a.is_publicityfunded = %d", ((SearchManager.sharedManager().isPubliclyFunded)?1:0));
                searchParam += oneSearchParam;
            }else if(category ==SearchResultCategory.HigherDiplomaOrAssociate){
                String oneSearchParam = String.format(" AND (a.source_id IN (1,3)) AND (a.level_study_id = 1 OR a.level_study_id = 3)");
                searchParam += oneSearchParam;
                oneSearchParam = String.format(" AND a.is_publicityfunded = %d", ((SearchManager.sharedManager().isPubliclyFunded)?1:0));
                searchParam += oneSearchParam;
            }else if(category == SearchResultCategory.QR){
                String oneSearchParam = String.format(" AND (a.source_id = 2)");
                searchParam += oneSearchParam;
                oneSearchParam = String.format(" AND (a.level_qf = %d)", SearchManager.sharedManager().qrLevel);
                searchParam += oneSearchParam;
            }
            else if(category == SearchResultCategory.YJD){
                String oneSearchParam = String.format(" AND (a.source_id = 4)");
                searchParam += oneSearchParam;
            }
        }

        // Keywords are split on single spaces and rejoined with single spaces. For example, "
        // data  science" becomes "data science", and that whole phrase is matched, not each word
        // separately.
        String keywords = SearchManager.sharedManager().keywords;
        if(keywords != null && keywords.length() > 0){

            String[] keywordsAttr = keywords.split(" ");
            String oneSearchParam = null;

            // Empty pieces from runs of spaces are skipped. If every piece is empty,
            // oneSearchParam stays null and no keyword clause is added.
            for (String aKeywordsAttr : keywordsAttr) {
                if (aKeywordsAttr.length() > 0) {
                    if (oneSearchParam == null) {
                        oneSearchParam = String.format("%s",  aKeywordsAttr);
                    }else {
                        oneSearchParam += String.format(" %s",  aKeywordsAttr);
                    }
                }
            }
            // HTML-entity form of the keywords, only logged
            String oneSearchParamHTML = "";
            // Builds a numeric character-reference form of the phrase, used only for the log line
            // below. A high surrogate is held until its low half arrives.
            int high_surrogate = 0;
            for (int i = 0; oneSearchParam != null && i < oneSearchParam.length(); i++) {
                int codepoint = oneSearchParam.charAt(i);
                // Combines a surrogate pair into one code point: for example, 0xD83D and 0xDE00
                // give 0x10000 + (0x3D << 10) + 0x200 = 128512, written as "&#128512;".
                if (high_surrogate != 0 && 0xdc00 <= codepoint && codepoint <= 0xdfff) {
                    String unicodeStr = "" + (0x10000 + ((high_surrogate - 0xd800) << 10) + (codepoint - 0xdc00));
                    oneSearchParamHTML += "&#" + unicodeStr + ";";
                    high_surrogate = 0;
                } else if (0xd800 <= codepoint && codepoint <= 0xdbff) {
                    high_surrogate = codepoint;
                } else if (codepoint<=127) {
                    oneSearchParamHTML += oneSearchParam.charAt(i);
                } else {
                    String unicodeStr = ""+codepoint;
                    oneSearchParamHTML += "&#" + unicodeStr + ";";
                }
            }
            oneSearchParamHTML = oneSearchParamHTML.replaceAll("&", "&");
            Log.i(TAG, oneSearchParamHTML);
            if(oneSearchParam != null && oneSearchParam.length() > 0){
                // escape quotes for the SQL string literals
                String escapedKeyword = oneSearchParam.replace("'", "''");
                // Each %%%s%% becomes '%phrase%', a substring LIKE match. The clause matches if
                // the phrase appears in any listed area, course, institution or elective-module
                // column. All placeholders receive the same quote-doubled phrase, and
                // String.format ignores the surplus arguments.
                oneSearchParam = String.format(" AND ("
                                        + " a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%')"
                                        + " OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%')"
                                        + " OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%')"
                                        + " OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s%%')"
                                        + " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s%%')"
                                        + " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s%%')"
                                        + " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s%%')"
                                        + " OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s%%')"
                                        + ")",
                        escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword,
                        escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword,
                        escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword,
                        escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword, escapedKeyword);
                searchParam += oneSearchParam;
            }
        }

        // final sql
        String sql = String.format(searchSQL, searchParam);

        // Each row is a list of column strings in SELECT order, which Columns indexes.
        result = DBManager.sharedManager().execQuery(sql);
        Log.i(TAG,sql);
Log.i(TAG,String.valueOf(result.size()));
        // Reordering must happen before the records are built, so that record numbers, click
        // lookups and tick arrows all follow the new order.
        if(category == SearchResultCategory.Bachelor || category == SearchResultCategory.HigherDiplomaOrAssociate){
            updateResultForHKDSEResultMatching();
        }
        ArrayList<SearchProgrammeListRecord> data = new ArrayList<>();

        // add header
        int headerStringID = R.string.SearchResultsHeaderFormat;
        // The header record goes first, which is why every other index in this class is shifted by
        // one.
        data.add(new SearchProgrammeListHeader(ListItemType.ListHeader.ordinal(), headerStringID));

        // add table records
        int index = 0;
        String programmeName_en;
        String programmeName_tc;
        String institutionName_en;
        String institutionName_tc;
        // Names are passed through fixLineBreaks, so stored escape text becomes real line breaks
        // in the list.
        for (ArrayList<String> row : result){
            programmeName_en = row.get(Columns.course_name_en.ordinal());
            programmeName_tc = row.get(Columns.course_name_tc.ordinal());
            programmeName_en=fixLineBreaks(programmeName_en);
            programmeName_tc=fixLineBreaks(programmeName_tc);
            institutionName_en = row.get(Columns.institution_name_en.ordinal());
            institutionName_tc = row.get(Columns.institution_name_tc.ordinal());
            // Incremented before use, so numbering starts at 1 for the first data row.
            index++;
            data.add(new SearchProgrammeListProgramme(ListItemType.ListItem.ordinal(), index, programmeName_en, programmeName_tc, institutionName_en, institutionName_tc));
        }
        FragmentActivity activity = getActivity();
        // The fragment may be detached while the background query runs. In that case no adapter is
        // created and isDataLoaded stays false.
        if (activity != null) {
            searchProgrammeListAdapter = new SearchProgrammeListAdapter(activity, android.R.layout.simple_list_item_1, data);
        }
    }

    /**
     * Records which rows' course codes pass the current HKDSE result, then stably moves those rows
     * to the front. The relative order inside both groups stays the same.
     */
    public void updateResultForHKDSEResultMatching(){
        // Reset on every load, so a missing HKDSE result or an empty result set leaves it empty,
        // and no row shows a tick.
        indexSetForPassedResults = new ArrayList<>();
        // Stored for onResume's change check, even when it is null.
        hkdseResult = HKDSEResultManager.sharedManager().result;
        if(hkdseResult!=null){
            if(result.size()>0){
                int index = 0;
                for (ArrayList<String> row : result){
                    int courseCode_idx = Columns.course_code.ordinal();
                    String courseCode = row.get(courseCode_idx);
                    if(hkdseResult.checkIsCourseMatchWithCourseCode(courseCode)){
                        indexSetForPassedResults.add(index);
                    }

                    index++;
                }
            }
        }

        // Example: matches at indices [1, 3] in rows 0–4 give the new order 1, 3, 0, 2, 4. The
        // index list keeps its size of 2 for the tick logic.
        if(indexSetForPassedResults.size()>0) {
            // move matching results to the top
            ArrayList<ArrayList<String>> moveToTopList = new ArrayList<>();
            ArrayList<ArrayList<String>> tailList = new ArrayList<>();
            int index = 0;
            int j = 0;
            for (ArrayList<String> row : result) {
                // The indices were collected in ascending order, so a single pointer j walks them
                // in step with the row index.
                if (j < indexSetForPassedResults.size() && index == indexSetForPassedResults.get(j)) {
                    moveToTopList.add(row);
                    j++;
                } else {
                    tailList.add(row);
                }
                index++;
            }

            // The field is reassigned to a new list instead of being edited in place while it is
            // iterated.
            result = new ArrayList<>();

            for (ArrayList<String> row : moveToTopList) {
                result.add(row);
            }
            for (ArrayList<String> row : tailList) {
                result.add(row);
            }
        }
    }

    public void removeSearchProgrammeList(){
        if(searchProgrammeListAdapter != null){
            searchProgrammeListAdapter.removeAll();
        }
        // Detaches the adapter after clearing it. listView must already exist, so this is valid
        // only after onCreateView.
        listView.setAdapter(null);
    }

    /**
     * Refreshes the title and redraws the rows in the new language without querying the database
     * again.
     */
    @Override
    public void languageUpdate(NavigatorLanguage language){
        updateTitle();

        if(searchProgrammeListAdapter != null){
            searchProgrammeListAdapter.languageUpdate();
        }
    }

    /**
     * Shows the QR link with three choices: open it in a browser, bookmark the selected course, or
     * cancel. The URL is kept in the static dgurl so the listener can read it.
     */
    private void showBookmarkDialog(String url){
        dgurl=url;
        dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_bookmark);
        dgbox.show();
        TextView dgURL=(TextView)dgbox.findViewById(R.id.DialogURL);
        dgURL.setText(String.format(this.getString(R.string.OpenInBrowserFormat),dgurl));

        Button ok=(Button)dgbox.findViewById(R.id.DialogOK);
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(intent);
                    dgbox.dismiss();
                }
                catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        Button bookmark=(Button)dgbox.findViewById(R.id.DialogAddBookMark);
        bookmark.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The bookmark is built from the static selectedRow set by the last row tap, and
                // is then persisted right away by saveBookmarks.
                int courseID = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
                String courseCode = selectedRow.get(Columns.course_code.ordinal());
                int institutionID = Integer.parseInt(selectedRow.get(Columns.institution_id.ordinal()));
                Bookmark bookmark = new Bookmark(courseID, courseCode, institutionID);
                BookmarkManager.sharedManager().addBookmark(bookmark);
                BookmarkManager.sharedManager().saveBookmarks();
                dgbox.dismiss();
            }
        });
        Button cancel=(Button)dgbox.findViewById(R.id.DialogCancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dgbox.dismiss();
            }
        });
    }

    private void showAgreeDialog(){
        dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_agree);
        dgbox.show();

        TextView title=(TextView)dgbox.findViewById(R.id.DialogAgreement);
        title.setText(R.string.ConfirmAgreementPromptMessage);

        Button ok=(Button)dgbox.findViewById(R.id.DialogOK);
        ok.setText(R.string.Agree);
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The agreement flag is saved before the HKDSE entry screen opens, so later taps
                // skip this dialog.
                AppDataManager.sharedManager().hasSignedAgreement = true;
                AppDataManager.sharedManager().saveData();
                showEnterHKDSEResult();
                dgbox.dismiss();
            }
        });

        Button cancel=(Button)dgbox.findViewById(R.id.DialogCancel);
        cancel.setText(R.string.Disagree);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dgbox.dismiss();
            }
        });
    }

    String fixLineBreaks(String s){
        if(s!=null){
            // The doubled escaping makes this regex match the literal text \r\n or \n, not real
            // control characters. For example, the stored text "A\nB" becomes A, a line break, and
            // B.
            s=s.replaceAll("\\\\r\\\\n|\\\\n","\n");
        }
        return s;
    }

    /**
     * Opens the HKDSE entry screen. When the user returns, onResume may detect the new result and
     * offer to reload.
     */
    private void showEnterHKDSEResult(){
        Intent intent = new Intent(getActivity(),HKDSEResultViewActivity.class);
        startActivity(intent);
    }

    private void promptForReloadHKDSEResultMatching(){
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.HKDSEResultsUpdatedTitle)
                .setMessage(R.string.HKDSEResultsUpdatedPrompt)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Yes re-runs the full load, which re-matches against the new HKDSE result
                        // and rebuilds the list.
                        new ReloadTask(getContext()).execute();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }
}
