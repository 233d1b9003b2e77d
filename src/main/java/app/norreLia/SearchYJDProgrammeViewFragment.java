/*
 * Shows the details of one course from the local database as a sectioned, scrollable list, and
 * lets the user open its links, bookmark it or share it by email. onCreateView wires the list and
 * button listeners first. loadProgrammeData then runs two SQL queries whose rows are read by enum
 * ordinal, and createUI turns them into separator and info records. buildUI hands those records to
 * the inner adapter, which draws each row in the current app language. The click and email
 * handlers read the adapter's record list, so the data must be loaded before either runs. Links
 * open either directly or through a confirmation dialog, depending on a shared app setting.
 */
package app.norreLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Screen for one course. The course id comes from the search manager or the bookmark manager,
 * chosen by the backPage extra, and one list of records drives the display, the clicks and the
 * email body.
 */
public class SearchYJDProgrammeViewFragment extends BaseFragment implements SearchDelegate{

    /**
     * String ids for the section headings. createUI uses entries 1 and 2; entry 0 holds 0 and is
     * not read here.
     */
    static int[] idSectionTitles = new int[]{
            0,
            R.string.ProgrammeSpecification,
            R.string.MinimumEntranceRequirement
    };

    static int[] idSection2Rows = {
            R.string.YJDRequirements,

    };


    /**
     * Positions of the values in a row of the course query. Each constant's ordinal is the index
     * of the column of the same name in the SELECT list of loadProgrammeData. Adding, removing or
     * reordering a selected column needs the same change here, or every later lookup reads the
     * wrong value.
     */
    enum Columns {
        course_id,
        source_id,
        institution_id,
        level_study_id,
        delivery_mode_id,
        academic_year_id,
        course_code,
        course_name_en,
        course_name_tc,
        course_name_en2,
        course_name_tc2,
        course_name_en_link,
        course_name_tc_link,
        exitaward_en,
        exitaward_tc,
        exitaward_link_en,
        exitaward_link_tc,
        level_qf,
        duration_en,
        duration_tc,
        tution_fee,
        tution_fee_text_en,
        tution_fee_text_tc,
        is_self_financing,
        relevant_link_en,
        relevant_link_tc,
        show_statistics,
        statistics_id,
        lupdate,
        create_date,
        information_lupdate,
        course_lupdate_since,
        source_name_en,
        institution_name_en,
        institution_name_tc,
        level_study_name_en,
        level_study_name_tc,
        delivery_mode_name_en,
        delivery_mode_name_tc,
        area_study_id_grouped,
        other_area_study_id_grouped,
        academic_year_name,
        requirement_en,
        requirement_tc,
        remark_en,
        remark_tc,
        elective_module_en,
        elective_module_tc,
        exitaward_remarks_en,
        exitaward_remarks_tc
    };

    //// Multi Languages IDX
    enum AreaOfStudyNameGroupedColumns {
        /**
         * Ordinals index the single row of the area-of-study query, whose two grouped name columns
         * come in this order.
         */
        area_study_name_en_grouped,
        area_study_name_tc_grouped
    }

    /**
     * View types for the adapter. getItemViewType returns the ordinal of ListSeparator or
     * ListItem, and getViewTypeCount returns the ordinal of ListItemTypeCount, which equals 2 only
     * while it stays the last constant.
     */
    enum ListItemType {
        ListSeparator,
        ListItem,
        ListItemTypeCount
    }

    /**
     * Values compared with backPage. A launch intent with no backPage extra reads as 0, so it
     * counts as coming from search.
     */
    public static int SEARCH_PAGE = 0;
    public static int BOOKMARK_PAGE = 1;

    /**
     * Bookmark for the shown course, built once in loadProgrammeData from its id, code and
     * institution. It is used to add the bookmark and to decide whether the add button is shown.
     */
    private Bookmark bookmark;
    private ListView listView;
    private Button btnBookmark;
    private Button btnEmail;
    /**
     * Created in createUI and null until the data loads, which isDataLoaded and languageUpdate
     * check.
     */
    SearchYJDProgrammeViewAdapter searchYJDProgrammeViewAdapter;
    /**
     * The single course row, indexed by Columns ordinals. It stays null unless the query returns
     * exactly one row.
     */
    private ArrayList<String> result;
    /**
     * The single area-of-study row, indexed by AreaOfStudyNameGroupedColumns ordinals.
     */
    private ArrayList<String> areaOfStudy;
    /**
     * Picks where the course id comes from: BOOKMARK_PAGE reads it from the bookmark manager, any
     * other value from the search manager.
     */
    private int backPage;
    WebView wv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        initRootView(R.layout.search_programme_view, inflater, container);

        // Reads backPage from the hosting activity's launch intent, not from fragment arguments.
        // With no extras it keeps its default of 0.
        Bundle bundle = this.getActivity().getIntent().getExtras();
        if (bundle != null){
            backPage = bundle.getInt("backPage");
        }

        listView = (ListView) findViewById(R.id.searchProgrammeView_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // List positions map one to one onto adapter records. Only rows with a non-null
                // url_en are enabled, so only those reach this handler.
                SearchProgrammeViewRecord record = searchYJDProgrammeViewAdapter.records.get(position);

                // The exit-award check must come before the plain info check.
                // SearchProgrammeViewInfoExitAward extends SearchProgrammeViewInfo and would
                // otherwise take the single-link branch.
                if(record instanceof SearchProgrammeViewInfoExitAward){
                    SearchProgrammeViewInfoExitAward exitAward = (SearchProgrammeViewInfoExitAward)record;
                    norreLiaLocalization.NavigatorLanguage language =  norreLiaLocalization.sharedLocalization().getLanguage();
                    String[] contents = {};
                    String[] urls = {};

                    // Builds two parallel lists: award names split on "<br>", which fixLineBreaks
                    // put in place of line breaks, and links split on the newline that
                    // group_concat used. Simplified Chinese and any other language use the
                    // traditional text converted by TC2SCManager, with the traditional links. For
                    // example, content "A<br>B<br>" splits into A and B, because String.split
                    // drops trailing empty strings, and links "u1\nu2" split into u1 and u2.
                    switch (language) {
                        case ENGLISH:
                            urls = exitAward.url_en.split("\n");
                            contents = exitAward.content_en.split("<br>");
                            break;
                        case TRADITIONAL_CHINESE:
                            urls = exitAward.url_tc.split("\n");
                            contents = exitAward.content_tc.split("<br>");
                            break;
                        case SIMPLIFIED_CHINESE:
                            urls = exitAward.url_tc.split("\n");
                            contents = TC2SCManager.sharedManager().scStringWithTCString(exitAward.content_tc).split("<br>");
                            break;
                        default:
                            urls = exitAward.url_tc.split("\n");
                            contents = TC2SCManager.sharedManager().scStringWithTCString(exitAward.content_tc).split("<br>");
                            break;
                    }

                    // Returns without showing a chooser when either list is empty.
                    if (contents.length <= 0 || urls.length <= 0) {
                        return;
                    }


                    FragmentActivity activity = getActivity();
                    // A plain item list on the AppCompat light alert theme, with one entry per
                    // award name.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);


                    // Copied into a final local so the anonymous listener can capture it.
                    final String[] finalurls = urls;

                    builder.setItems(contents, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            // The chosen item's index selects the link at the same index. When
                            // there are more names than links, a name with no matching link does
                            // nothing. For example, picking item 1 of A and B opens u2.
                            if(which >= 0 && which< finalurls.length){
                                String urlStr = finalurls[which];

                                // With automatic opening on, the link goes straight to an
                                // ACTION_VIEW intent started from the shared main activity, and a
                                // missing handler is only logged. Otherwise the user confirms
                                // first in showWebDialog.
                                if(AppDataManager.sharedManager().isAutoOpenURL){
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                                        norreLia.sharedMainActivity().startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    showWebDialog(urlStr);
                                }
                            }

                        }
                    });

                    builder.create().show();

                }
                else if  (record instanceof SearchProgrammeViewInfo) {

                    // Both branches below pick the link the same way. They start from url_en, and
                    // for either Chinese language switch to url_tc only when it is longer than ten
                    // characters. An empty or very short Chinese link, such as "-", therefore
                    // falls back to the English one.
                    SearchProgrammeViewInfo info = (SearchProgrammeViewInfo)record;
                    norreLiaLocalization.NavigatorLanguage language =  norreLiaLocalization.sharedLocalization().getLanguage();

                    String urlStr = "";

                    // Opens the link at once when the app setting allows it, otherwise asks first
                    // through showWebDialog.
                    if(AppDataManager.sharedManager().isAutoOpenURL){
                        urlStr = info.url_en;

                        if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE || language == norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE) {
                            if (info.url_tc != null && info.url_tc.length() > 10) {
                                urlStr = info.url_tc;
                            }
                        }

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            norreLia.sharedMainActivity().startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        urlStr = info.url_en;

                        if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE || language == norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE) {
                            if (info.url_tc != null && info.url_tc.length() > 10)
                                urlStr = info.url_tc;
                        }

                        showWebDialog(urlStr);
                    }


                }

            }
        });

        btnBookmark = (Button)findViewById(R.id.addBookmark);
        btnBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adds the bookmark and saves the list at once, then hides the button so this
                // screen can't add the same course twice. createUI also hides it when the course
                // is already bookmarked.
                BookmarkManager.sharedManager().addBookmark(bookmark);
                BookmarkManager.sharedManager().saveBookmarks();
                btnBookmark.setVisibility(View.INVISIBLE);
            }
        });

        btnEmail = (Button)findViewById(R.id.sendEmail);
        btnEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the email body as HTML from the same records the list shows, then
                // converts it with Html.fromHtml into styled text for EXTRA_TEXT.
                String htmlContent = "<html>";
                norreLiaLocalization.NavigatorLanguage language =  norreLiaLocalization.sharedLocalization().getLanguage();
                Boolean first = true;
                String subjectCode = "";

                // Each separator closes the previous table and opens a new one under a coloured
                // heading. The first separator assigns rather than appends, so it replaces the
                // starting text, and there is no table to close before it.
                for(SearchProgrammeViewRecord record: searchYJDProgrammeViewAdapter.records){
                    if(record instanceof SearchProgrammeViewSeparator){
                        SearchProgrammeViewSeparator separator = (SearchProgrammeViewSeparator)record;
                        if(first){
                            first = false;
                            htmlContent = String.format("<font color='#009DDC'>%s</font><br><table border='0' cellpadding='5' cellspacing='2'>", getString(separator.header));
                        }
                        else{
                            htmlContent += String.format("</table><font color='#009DDC'>%s<br></font><table border='0' cellpadding='5' cellspacing='2'>",getString(separator.header) );
                        }
                    }
                    else if (record instanceof SearchProgrammeViewInfo){
                        SearchProgrammeViewInfo info = (SearchProgrammeViewInfo)record;
                        String title = getString(info.title);

                        String content = null;
                        // A positive content value is a string resource id. Otherwise the text
                        // follows the language, with simplified Chinese converted from the
                        // traditional text. For any other language content stays null and becomes
                        // an empty string just below.
                        if(info.content > 0){
                            content = getString(info.content);
                        }
                        else{
                            if(language == norreLiaLocalization.NavigatorLanguage.ENGLISH){
                                content = info.content_en;
                            }
                            else if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE){
                                content = info.content_tc;
                            }
                            else if (language == norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE){
                                content = TC2SCManager.sharedManager().scStringWithTCString(info.content_tc);
                            }
                        }


                        if(content == null)
                            content = "";

                        // English uses url_en; every other language uses url_tc, with no fallback
                        // to the English link here.
                        String url = null;
                        if(language == norreLiaLocalization.NavigatorLanguage.ENGLISH){
                            url = info.url_en;
                        }
                        else {
                            url = info.url_tc;
                        }

                        // The email subject takes its code from a row titled ElectiveCluster. With
                        // no such row the subject is formatted with an empty string.
                        if (info.title == R.string.ElectiveCluster){
                            subjectCode = content;
                        }

                        // Rows with a link wrap their content in an anchor to that link; rows
                        // without one show plain content.
                        if(url != null){
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br><a href='%s'>%s</a><p></td></tr>", title, url, content);
                        }
                        else{
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br>%s<p></td></tr>", title, content);
                        }

                    }
                }

                // Closes the table opened by the last separator and ends the document.
                htmlContent += "</tbody></table></html>";

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                // An empty recipient list leaves the address for the user to fill in within the
                // email app.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.ShareByEmailSubjectFormat), subjectCode));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlContent));
                // The chooser lists apps that accept ACTION_SEND with text/html. When none can be
                // started, a short toast is shown instead.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Choose App To send email"));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(),
                            "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Order matters: loadData builds the adapter that buildUI attaches, and loadData may
        // finish the activity when no course is found.
        updateTitle();
        loadData();
        buildUI();

        return rootView;
    }

    /**
     * Runs on the calling thread: both queries execute, then the records are built.
     */
    public void loadData(){
        this.loadProgrammeData();
    }

    /**
     * True once createUI has built the adapter.
     */
    public boolean isDataLoaded() {
        return searchYJDProgrammeViewAdapter != null;
    }

    public void buildUI() {
        // Attaches the adapter built during loadData, so it must run after loadData.
        listView.setAdapter(searchYJDProgrammeViewAdapter);

    }

    @Override
    protected void updateTitle() {
        super.updateTitle();

        // Replaces the title set by the base method with the localized search-results title.
        title = getLocalizedString(R.string.SearchResults);
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        // Refreshes the title and button texts, then notifies the adapter so getView reads the
        // language again for each visible row. The records already hold both language texts, so
        // nothing is reloaded.
        updateTitle();

        btnBookmark.setText(norreLia.sharedMainActivity().getString(R.string.AddToBookmark));
        btnEmail.setText(norreLia.sharedMainActivity().getString(R.string.ShareByEmail));

        if(searchYJDProgrammeViewAdapter != null){
            searchYJDProgrammeViewAdapter.notifyDataSetChanged();
        }
    }

    private void createUI(){
        // Builds the records in display order: a Programme Specification separator, the course
        // rows, then a Minimum Entrance Requirement separator and the requirement row. Each info
        // row keeps English and traditional Chinese text and links, and getView picks between them
        // at draw time.
        List<SearchProgrammeViewRecord> listSearchProgrammeViewData = new ArrayList<SearchProgrammeViewRecord>();

        // ProgrammeSpec section
        listSearchProgrammeViewData.add(new SearchProgrammeViewSeparator(idSectionTitles[1]));

        // course code
        int	__title			= R.string.ProgrammeCode;
        String __content_en	= result.get(Columns.course_code.ordinal());
        String __content_tc	= result.get(Columns.course_code.ordinal());
        String __url_en		= null;
        String __url_tc		= null;

        // A course code that starts with '-' shows as a single dash in both languages, so "-N/A"
        // shows "-".
        if (__content_en.charAt(0) == '-') {
            __content_en	= "-";
            __content_tc	= "-";
            __url_en = null;
            __url_tc = null;
        }

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // Programme Name
        __title				= R.string.ProgrammeName;
        __content_en		= fixLineBreaks(result.get(Columns.course_name_en.ordinal()));
        __content_tc		= fixLineBreaks(result.get(Columns.course_name_tc.ordinal()));
        __url_en			= result.get(Columns.course_name_en_link.ordinal());
        __url_tc			= result.get(Columns.course_name_tc_link.ordinal());

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // Designated Module
        __title		= R.string.DesignatedModules;
        __content_en	= fixLineBreaks(result.get(Columns.elective_module_en.ordinal()));
        __content_tc	= fixLineBreaks(result.get(Columns.elective_module_tc.ordinal()));
        __url_en		= null;
        __url_tc		= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // Institution
        __title			= R.string.Institution;
        __content_en	= result.get(Columns.institution_name_en.ordinal());
        __content_tc	= result.get(Columns.institution_name_tc.ordinal());
        __url_en		= null;
        __url_tc		= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // Exit Award
        String[] exitAwardStrs = (result.get(Columns.exitaward_en.ordinal()) != null)?
                result.get(Columns.exitaward_en.ordinal()).split("\n"):
                new String[0];

        // group_concat joins one award per course row with a newline. More than one line selects
        // the "either one" title; for example "Diploma\nCertificate" gives two entries. A null
        // award column gives none, so the single title is used.
        __title			= (exitAwardStrs.length > 1)? R.string.ExitAwardEitherOne:R.string.ExitAward;
        // The award list and its remarks are joined by a newline, then fixLineBreaks turns every
        // line break into "<br>". The click handler later splits on that to list one entry per
        // line. Objects.toString makes a null remark an empty string.
        __content_en	= fixLineBreaks(result.get(Columns.exitaward_en.ordinal()) + "\n" + Objects.toString(result.get(Columns.exitaward_remarks_en.ordinal()), ""));
        __content_tc	= fixLineBreaks(result.get(Columns.exitaward_tc.ordinal()) + "\n" + Objects.toString(result.get(Columns.exitaward_remarks_tc.ordinal()), ""));
        __url_en		= result.get(Columns.exitaward_link_en.ordinal());
        __url_tc		= result.get(Columns.exitaward_link_tc.ordinal());

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfoExitAward(__title, __content_en, __content_tc, __url_en, __url_tc));

        // Area of Study
        __title			= R.string.AreaOfStudy;
        // Area names from the second query, one per line, shown on separate lines after
        // fixLineBreaks.
        __content_en	= fixLineBreaks(areaOfStudy.get(AreaOfStudyNameGroupedColumns.area_study_name_en_grouped.ordinal()));
        __content_tc	= fixLineBreaks(areaOfStudy.get(AreaOfStudyNameGroupedColumns.area_study_name_tc_grouped.ordinal()));
        __url_en		= null;
        __url_tc		= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // Delivery Mode
        __title			= R.string.ModeOfDelivery;
        __content_en	= result.get(Columns.delivery_mode_name_en.ordinal());
        __content_tc	= result.get(Columns.delivery_mode_name_tc.ordinal());
        __url_en		= null;
        __url_tc		= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // duration
        __title			= R.string.NormalProgrammeDuration;
        __content_en	= fixLineBreaks(result.get(Columns.duration_en.ordinal()));
        __content_tc	= fixLineBreaks(result.get(Columns.duration_tc.ordinal()));

        // An empty traditional Chinese duration falls back to the English text.
        if (__content_tc.length() == 0) {
            __content_tc = __content_en;
        }

        __url_en		= null;
        __url_tc		= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // tuition fee
        __title	= R.string.TuitionFee;

        // note: tuition fee is a double in database.
        // it is shown without decimals in the display
        double tutitionFee = 0.00;
        // A missing or non-numeric fee leaves 0, so only the fee text and the remark are shown.
        try {
            tutitionFee = Double.parseDouble(result.get(Columns.tution_fee.ordinal()));
        } catch (Exception err) {
            err.printStackTrace();
        }

        String tuition_fee_text_en = fixLineBreaks(result.get(Columns.tution_fee_text_en.ordinal()));
        String tuition_fee_text_tc = fixLineBreaks(result.get(Columns.tution_fee_text_tc.ordinal()));

        // A positive fee is rounded to whole units with the default locale's grouping, so 42000.0
        // shows "42,000" where commas group digits. The fee text and the remark follow on separate
        // lines.
        if (tutitionFee > 0) {

            String fmt = String.format(Locale.getDefault(), "%,.0f", tutitionFee);

            // The English and Chinese remarks come from separate fixed resources, not from the
            // current locale, because getView chooses between the two texts itself.
            __content_en = fmt + "<br>" + tuition_fee_text_en
                    + "<br>"
                    + getString(R.string.ETutitionFeeRemark);
            __content_tc = fmt + "<br>" + tuition_fee_text_tc
                    + "<br>"
                    + getString(R.string.TTutitionFeeRemark);
        }
        else {
            __content_en = tuition_fee_text_en
                    + "<br>"
                    + getString(R.string.ETutitionFeeRemark);
            __content_tc = tuition_fee_text_tc
                    + "<br>"
                    + getString(R.string.TTutitionFeeRemark);
        }

        __url_en	= null;
        __url_tc	= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        //
        __title      = R.string.IsPubliclyFunded;
        __url_en    = null;
        __url_tc    = null;

        // Both languages' words are read here, so each record carries both texts, as getView
        // expects.
        String yes_e	= getString(R.string.EYes);
        String no_e		= getString(R.string.ENo);
        String yes_tc	= getString(R.string.TYes);
        String no_tc	= getString(R.string.TNo);

        // An is_self_financing value of "0" shows No and any other integer shows Yes, under the
        // IsPubliclyFunded title.
        __content_en	= (0 == Integer.parseInt(result.get(Columns.is_self_financing.ordinal())))? no_e:yes_e;
        __content_tc	= (0 == Integer.parseInt(result.get(Columns.is_self_financing.ordinal())))? no_tc:yes_tc;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        //
        __title		= R.string.RelevantLink;
        // The link is shown as the content and also used as the click target. A null link leaves
        // the row disabled and without the globe icon.
        __content_en	= result.get(Columns.relevant_link_en.ordinal());
        __content_tc	= result.get(Columns.relevant_link_tc.ordinal());
        __url_en		= result.get(Columns.relevant_link_en.ordinal());
        __url_tc		= result.get(Columns.relevant_link_tc.ordinal());

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // **** NO STATISTICS FIGURE NOW ****
        // Information Last Update
        __title				= R.string.InformationLastUpdate;

        // Seconds since the epoch from strftime('%s'). A null or unparsable value leaves 0.
        long information_lupdate_since = 0;
        try {
            information_lupdate_since = Long.parseLong(result.get(Columns.course_lupdate_since.ordinal()));
        } catch (Exception err) {
            // do nothing
        }

        // strftime reads the stored time as UTC, but the formatter prints in the device's zone.
        // Subtracting the current zone and daylight offsets cancels that shift. With an offset of
        // +8 hours, a stored 20:00 would print as 04:00 on the next day; moving it back eight
        // hours prints 20:00 on the stored day.
        Calendar cal 		= Calendar.getInstance();
        long ms  			= information_lupdate_since * 1000;
        int calinfo_offset 	= (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        ms -= calinfo_offset;
        Date lupd 			= new Date(ms);
        // Month names use Locale.US so the date reads the same in every language, and the same
        // text fills both language fields.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        String information_lupdate = formatter.format(lupd);

        __content_en		= information_lupdate;
        __content_tc		= information_lupdate;
        __url_en			= null;
        __url_tc			= null;

        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));

        // MinimumEntranceRequirement section
        listSearchProgrammeViewData.add(new SearchProgrammeViewSeparator(idSectionTitles[2]));

        __title			= R.string.YJDRequirements;
        __content_en	= result.get(Columns.requirement_en.ordinal());
        __content_tc	= result.get(Columns.requirement_tc.ordinal());
        __url_en		= null;
        __url_tc		= null;
        listSearchProgrammeViewData.add(new SearchProgrammeViewInfo(__title, __content_en, __content_tc, __url_en, __url_tc));



        // The cast holds because the list was created as an ArrayList above.
        searchYJDProgrammeViewAdapter = new SearchYJDProgrammeViewAdapter(getActivity(), android.R.layout.simple_list_item_1, (ArrayList<SearchProgrammeViewRecord>) listSearchProgrammeViewData);

        // Shows the add button only when the course is not already bookmarked.
        if (BookmarkManager.sharedManager().contatinsBookmark(bookmark)){
            btnBookmark.setVisibility(View.INVISIBLE);
        }
        else{
            btnBookmark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns three kinds of line break into "<br>" for Html.fromHtml: the escaped text
     * backslash-r-backslash-n, the escaped text backslash-n, and a real newline. For example, A\nB
     * written with a literal backslash becomes "A<br>B". Null is returned unchanged.
     */
    String fixLineBreaks(String _str) {
        if (_str != null) {
            _str = _str.replaceAll("\\\\r\\\\n|\\\\n|\\n", "<br>");
        }

        return _str;
    }

    private void loadProgrammeData(){
        //// start data process
        String dataCondition;

        // Opened from the bookmark list, the course id comes from the bookmark manager; otherwise
        // it comes from the search manager.
        if (backPage == BOOKMARK_PAGE) { // from Bookmark List
            dataCondition = String.format(" AND a.course_id = %d ", BookmarkManager.sharedManager().courseID);
        }
        else {
            dataCondition = String.format(" AND a.course_id = %d ", SearchManager.sharedManager().courseID);
        }
        // Joins the course with its lookup tables into one row. group_concat with no GROUP BY
        // makes the query an aggregate, so it returns exactly one row. Several course rows for the
        // same id, one per exit award for instance, collapse into newline-joined lists, and plain
        // columns take their values from one of those rows. "%%s" survives the String.format below
        // as "%s" for strftime, and the last %s receives the course condition.
        String sql = "SELECT DISTINCT"
                + " a.course_id"
                + ", a.source_id"
                + ", a.institution_id"
                + ", a.level_study_id"
                + ", a.delivery_mode_id"
                + ", a.academic_year_id"
                + ", a.course_code"

                + ", a.course_name_en"
                + ", a.course_name_tc"
                + ", a.course_name_en2"
                + ", a.course_name_tc2"
                + ", a.course_name_en_link"
                + ", a.course_name_tc_link"

                + ", group_concat(a.exitaward_en, X'0A') AS exitaward_en"
                + ", group_concat((CASE WHEN (a.exitaward_tc <> '') THEN a.exitaward_tc ELSE a.exitaward_en END), X'0A') AS exitaward_tc"
                + ", group_concat(a.exitaward_link_en, X'0A') AS exitaward_link_en"
                + ", group_concat((CASE WHEN (a.exitaward_link_tc <> '') THEN a.exitaward_link_tc ELSE a.exitaward_link_en END), X'0A') AS exitaward_link_tc"

                + ", a.level_qf"

                + ", a.duration_en"
                + ", a.duration_tc"

                + ", a.tution_fee"
                + ", a.tution_fee_text_en"
                + ", a.tution_fee_text_tc"

                + ", a.is_self_financing"
                + ", a.relevant_link_en"
                + ", a.relevant_link_tc"
                + ", a.show_statistics"
                + ", a.statistics_id"
                + ", a.lupdate"
                + ", a.create_date"
                + ", a.course_lupdate AS information_lupdate"
                + ", strftime('%%s', a.course_lupdate) AS course_lupdate_since"

                + ", b.source_name_en"

                + ", c.institution_name_en"
                + ", c.institution_name_tc"

                + ", d.level_study_name_en"
                + ", d.level_study_name_tc"

                + ", e.delivery_mode_name_en"
                + ", e.delivery_mode_name_tc"

                + ", group_concat(DISTINCT a.area_study_id) AS area_study_id_grouped"
                + ", group_concat(DISTINCT a.other_area_study_id) AS other_area_study_id_grouped"

                + ", h.academic_year_name"

                + ", i.requirement_en"
                + ", i.requirement_tc"
                + ", i.remark_en"
                + ", i.remark_tc"
                + ", i.elective_module_en"
                + ", i.elective_module_tc"
                + ", i.exitaward_remarks_en"
                + ", i.exitaward_remarks_tc"

                + " FROM course AS a "
                + " LEFT JOIN source AS b ON b.source_id = a.source_id"
                + " LEFT JOIN institution AS c ON c.institution_id = a.institution_id"
                + " LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id"
                + " LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id"
                + " LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id"
                + " LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id"
                + " LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id"
                + " LEFT JOIN course_requirement AS i ON i.course_id = a.course_id"

                + " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";

        sql= String.format(sql, dataCondition);

        ArrayList<ArrayList<String>> rs = DBManager.sharedManager().execQuery(sql);

        // Only a single row is used. Its grouped area ids feed the second query.
        if (rs.size() == 1) {
            result = rs.get(0);

            // get AoS
            sql = "SELECT group_concat(area_study_name_en, X'0A') AS area_study_name_en_grouped, group_concat(area_study_name_tc, X'0A') AS area_study_name_tc_grouped"
                    + " FROM area_study"
                    + " WHERE row_status_id = 1 AND (area_study_id IN (%s) OR area_study_id IN (%s) ) ORDER BY area_study_name_en ASC;";

            // The comma-separated id lists from group_concat(DISTINCT ...) are pasted into the two
            // IN clauses. The names come back newline-joined in one row, in the two columns that
            // AreaOfStudyNameGroupedColumns lists.
            String area_study_id_grouped=  result.get(Columns.area_study_id_grouped.ordinal());
            String other_area_study_id_grouped=  result.get(Columns.other_area_study_id_grouped.ordinal());

            sql = String.format(sql
                    , area_study_id_grouped
                    , other_area_study_id_grouped
            );

            ArrayList<ArrayList<String>> areaOfStudyRows = DBManager.sharedManager().execQuery(sql);

            if(areaOfStudyRows.size() == 1){
                areaOfStudy =areaOfStudyRows.get(0);
            }
        }

        // A course id with no course left gives one row of nulls (group_concat without GROUP
        // BY); there is nothing to show, so the screen closes.
        if (result == null || result.get(Columns.course_id.ordinal()) == null) {
            getActivity().finish();
            return;
        }

        // finish loading
        if (bookmark == null)
        {
            // Built only once, so a bookmark that already exists from an earlier load is kept.
            int course_id = Integer.parseInt(result.get(Columns.course_id.ordinal()));
            String course_code = result.get(Columns.course_code.ordinal());
            int institution_id = Integer.parseInt(result.get(Columns.institution_id.ordinal()));
            bookmark = new Bookmark(course_id, course_code, institution_id);

        }

        // Records are built only after both rows and the bookmark are in place, since createUI
        // reads all three.
        this.createUI();
    }

    /**
     * Common base type for list rows, so one list can hold both separators and info rows.
     */
    public class SearchProgrammeViewRecord{

    }

    /**
     * Row with a title resource and either a content resource (content > 0) or per-language text.
     * The text constructor leaves content at 0. A non-null url_en makes the row clickable and
     * shows the globe icon.
     */
    public class SearchProgrammeViewInfo extends SearchProgrammeViewRecord {
        public int title;
        public int content;
        public String content_en;
        public String content_tc;
        public String url_en;
        public String url_tc;

        public SearchProgrammeViewInfo(int _title, int _content){
            title = _title;
            content = _content;
        }

        public SearchProgrammeViewInfo(int _title, String _content_en	, String _content_tc, String _url_en  ,String _url_tc){
            title = _title;
            content_en = _content_en;
            content_tc = _content_tc;
            url_en = _url_en;
            url_tc = _url_tc;
        }
    }

    /**
     * Section heading row; header is a string resource id.
     */
    public class SearchProgrammeViewSeparator extends SearchProgrammeViewRecord {
        public int header;

        public SearchProgrammeViewSeparator(int _title) {
            super();
            header = _title;
        }
    }

    /**
     * Only the most recently shown dialog and url are kept; the dialog is held by this screen, not
     * statically. The OK handler reads dgurl when it is clicked, not when the dialog is built.
     */
    Dialog dgbox;
    static String dgurl;

    /**
     * Stores the url in dgurl before building the dialog, so the OK handler opens this url. The
     * views are looked up after setContentView and show, once the dialog's layout exists.
     */
    void showWebDialog(String urlstr) {
        dgurl = urlstr;

        // A new dialog replaces the reference each time; an earlier one is not dismissed here.
        dgbox = new AppCompatDialog(getActivity());

        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        TextView urlLabel = (TextView) dgbox.findViewById(R.id.DialogURL);
        String label = getString(R.string.OpenInBrowserFormat);
        urlLabel.setText(String.format(label, dgurl) );

        final Button buttonOK = (Button) dgbox.findViewById(R.id.DialogOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only when the activity starts. If no app handles the link, the error
                // is logged and the dialog stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(intent);
                    dgbox.dismiss();
                } catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        final Button buttonCancel = (Button) dgbox.findViewById(R.id.DialogCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dgbox.dismiss();
            }
        });
    }

    /**
     * Marks the exit-award row, so the click handler lists each award with its own link instead of
     * opening one url.
     */
    public class SearchProgrammeViewInfoExitAward extends SearchProgrammeViewInfo {

        public SearchProgrammeViewInfoExitAward(int _title, String _content_en	, String _content_tc, String _url_en  ,String _url_tc){
            super(_title, _content_en, _content_tc, _url_en, _url_tc);
        }
    }

    /**
     * Draws records with two row layouts and reports which rows can be clicked. records is the
     * same list passed to ArrayAdapter, and onItemClick and the email handler also read it.
     */
    public class SearchYJDProgrammeViewAdapter extends ArrayAdapter<SearchProgrammeViewRecord> implements View.OnClickListener {
        private ArrayList<SearchProgrammeViewRecord> records;

        public SearchYJDProgrammeViewAdapter(Context context, int textViewResourceId, ArrayList<SearchProgrammeViewRecord> _records) {
            super(context, textViewResourceId, _records);
            records = _records;
        }

        @Override
        public int getItemViewType(int position) {
            // Unknown record types get -1, outside the range from getViewTypeCount; only the two
            // known types are built here.
            SearchProgrammeViewRecord record = records.get(position);

            if (record instanceof SearchProgrammeViewSeparator) {
                return ListItemType.ListSeparator.ordinal();
            } else if (record instanceof SearchProgrammeViewInfo) {
                return ListItemType.ListItem.ordinal();
            }

            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return ListItemType.ListItemTypeCount.ordinal();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // ListView hands back a recycled view of the same type as the row. A layout is
            // inflated only when none is given; otherwise it is reused and its texts are set again
            // below.
            View vi = v;

            SearchProgrammeViewRecord record = records.get(position);

            if (record == null) {
                return null;
            }

            if (record instanceof SearchProgrammeViewSeparator) { // separator
                if (vi == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi = inflater.inflate(R.layout.search_programme_view_separator, null);
                }

                SearchProgrammeViewSeparator separator = (SearchProgrammeViewSeparator)record;

                TextView searchProgrammeViewHeader = (TextView) vi.findViewById(R.id.txtSearchProgrammeViewHeader);
                // header is a resource id, so the heading follows the app's current resources.
                searchProgrammeViewHeader.setText(separator.header);
            }
            else if (record instanceof SearchProgrammeViewInfo) {

                norreLiaLocalization.NavigatorLanguage language =  norreLiaLocalization.sharedLocalization().getLanguage();

                if (vi == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi = inflater.inflate(R.layout.search_programme_view_listitem, null);
                }

                SearchProgrammeViewInfo info = (SearchProgrammeViewInfo) record;

                TextView searchProgrammeViewTitle = (TextView)vi.findViewById(R.id.txtsearchProgrammeViewTitle);
                TextView searchProgrammeViewContent = (TextView)vi.findViewById(R.id.txtsearchProgrammeViewContent);

                searchProgrammeViewTitle.setText(info.title);

                // Text comes from resources when content is positive. Otherwise it is chosen by
                // language and parsed as HTML, so the "<br>" from fixLineBreaks shows as a line
                // break.
                if(info.content > 0){
                    searchProgrammeViewContent.setText(info.content);
                }
                else{
                    if(language == norreLiaLocalization.NavigatorLanguage.ENGLISH){

                        if (info.content_en != null) {
                            searchProgrammeViewContent.setText(Html.fromHtml(info.content_en));
                        }
                        else {
                            searchProgrammeViewContent.setText("");
                        }

                    }
                    else if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE){

                        if (info.content_tc != null) {
                            searchProgrammeViewContent.setText(Html.fromHtml(info.content_tc));
                        }
                        else {
                            searchProgrammeViewContent.setText("");
                        }
                    }
                    else if (language == norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE){

                        if (info.content_tc != null) {
                            searchProgrammeViewContent.setText(Html.fromHtml(TC2SCManager.sharedManager().scStringWithTCString( info.content_tc )));
                        }
                        else {
                            searchProgrammeViewContent.setText("");
                        }
                    }
                }

                ImageView imgSearchProgrammeViewEarth = (ImageView) vi.findViewById(R.id.searchProgrammeViewEarth);

                // INVISIBLE keeps the icon's space, so rows line up whether or not they have a
                // link.
                if(info.url_en != null){
                    imgSearchProgrammeViewEarth.setVisibility(View.VISIBLE);
                }
                else{
                    imgSearchProgrammeViewEarth.setVisibility(View.INVISIBLE);
                }
            }

            return vi;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only info rows with a url_en are enabled. Separators and rows without a link ignore
            // taps and never reach the item click listener.
            SearchProgrammeViewRecord record = records.get(position);
            if(record instanceof SearchProgrammeViewInfo){
                SearchProgrammeViewInfo item = (SearchProgrammeViewInfo)record;
                if(item.url_en != null){
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onClick(View v) {
        }

        public void languageUpdate(){
            // Redraws the rows so getView reads the current language again.
            notifyDataSetChanged();
        }

        public void removeAll(){
            // Empties the adapter and refreshes the list.
            this.clear();
            notifyDataSetChanged();
        }

    }

}
