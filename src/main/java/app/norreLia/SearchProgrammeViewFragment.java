/*
 * Shows the full detail page for one study programme, picked from search results or from a
 * bookmark. onCreateView wires the list-row click, the bookmark button and the email button, then
 * calls loadData, which reaches loadProgrammeData. That method runs a chain of SQLite queries
 * through DBManager and stores the rows in the fields result, areaOfStudy, statistics and the
 * aryAdmission* fields. createUI then flattens those rows into one ordered list of records:
 * section separators, information rows, admission rows and a statistics row.
 * SearchProgrammeViewAdapter draws each record in the current language, deriving Simplified
 * Chinese from the Traditional Chinese text, and buildUI attaches it. A link tap either opens the
 * URL at once or asks first through showWebDialog, depending on AppDataManager's isAutoOpenURL
 * flag.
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
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that is also a SearchDelegate. onCreateView must run initRootView before any
 * findViewById, and must run loadData before buildUI, because buildUI only hands the adapter built
 * during loading to the ListView.
 */
public class SearchProgrammeViewFragment extends BaseFragment implements SearchDelegate {

//-------------------------------------------------------------------------------
// Constant
//-------------------------------------------------------------------------------

    public static int BOOKMARK_PAGE = 1;
    public static int SEARCH_PAGE;

    /**
     * Section header string ids indexed by position: createUI uses entries 1 to 4 for its four
     * separators, and slot 0 is a placeholder that is not read in this class.
     */
    static int[] idSectionTitles = new int[]{0, R.string.ProgrammeSpecification, R.string.MinimumEntranceRequirement, R.string.AdmissionInformation, R.string.Statistics};
    static int[] idSection2Rows = new int[]{R.string.HKDSERequirements, R.string.Remarks};
    static int[] idSection3Rows = new int[]{0};

//-------------------------------------------------------------------------------
// Enum
//-------------------------------------------------------------------------------

    // Enum must be same order as the query columns
    enum Columns {
        /**
         * Each constant's ordinal() is used as an index into the course row from the main SELECT
         * in loadProgrammeData. For example, course_code.ordinal() is 6, matching a.course_code,
         * the seventh selected column. Inserting, removing or reordering a constant shifts every
         * later lookup onto the wrong column.
         */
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
        govt_subsidy_en,
        govt_subsidy_tc,
        govt_subsidy_url_en,
        govt_subsidy_url_tc,
        govt_subsidy_url_sc,
    }

    // Enum must be same order as the query columns
    enum AreaOfStudyNameGroupedColumns {
        /**
         * Ordinals 0 and 1 index the two group_concat columns of the area_study query, in that
         * order.
         */
        area_study_name_en_grouped,
        area_study_name_tc_grouped
    }

    // Enum must be same order as the query columns
    enum AdmissionColumns {
        /**
         * Ordinals index the single admission row. group_admission_name_id and
         * group_admission_grade are comma lists that are later split and paired position by
         * position.
         */
        admission_id,
        group_admission_name_id,
        group_admission_grade,
        admission_remark_en,
        admission_remark_tc,
        admission_related_link
    }

    // Enum must be same order as the query columns
    enum AdmissionNameColumns {
        /**
         * Ordinals index each row of the admission_name query, one row per admission title. The
         * grouped id column is comma-separated, while the grouped English and Chinese name columns
         * are newline-separated in the same row order.
         */
        admission_title_id,
        admission_title_en,
        admission_title_tc,
        admission_name_id_grouped,
        admission_name_en_grouped,
        admission_name_tc_grouped
    }

    // Enum must be same order as the query columns
    enum StatisticsColumns {
        /**
         * Ordinals index the single statistics row selected by statistics_id, in the SELECT's
         * column order.
         */
        statistics_category_en,
        statistics_category_tc,
        statistics_title_en,
        statistics_title_tc,
        statistics_desc_en,
        statistics_desc_tc,
        actual_value
    }

    // In Adapter
    enum ListItemType {
        /**
         * getItemViewType returns these ordinals, and ListView keeps one recycled-view pool per
         * type. ListItemTypeCount's ordinal, 4, is the total that getViewTypeCount reports, so any
         * new row type must be declared before it for its ordinal to stay below the count.
         */
        ListSeparator,
        ListItem,
        ListAdmissionInfo,
        ListStatistics,
        ListItemTypeCount // item view count
    }

//-------------------------------------------------------------------------------
// Data member
//-------------------------------------------------------------------------------

    private ArrayList<String> result;
    /**
     * All rows of the admission_name query, one per admission title, or null when the course has
     * no single admission row.
     */
    private ArrayList<ArrayList<String>> aryAdmissionNames;
    /**
     * The one admission row for the course, indexed by AdmissionColumns, or null when the
     * admission query did not return exactly one row.
     */
    private ArrayList<String> aryAdmission;
    /**
     * Grades split from group_admission_grade. Position i holds the grade for the id at position i
     * of aryAdmissionNameIDs.
     */
    private String[] aryAdmissionGrades;
    /**
     * Admission name ids split from group_admission_name_id. createUI uses indexOf on this list to
     * find which grade belongs to a given id.
     */
    private ArrayList<String> aryAdmissionNameIDs;
    /**
     * The statistics row, or null. With showStatistics set, a null value makes createUI add an
     * "unavailable" placeholder row instead of figures.
     */
    private ArrayList<String> statistics;
    /**
     * One row holding the English and Traditional Chinese area-of-study names, each as a single
     * newline-joined string.
     */
    private ArrayList<String> areaOfStudy;
    /**
     * True when the course's show_statistics column parses to a non-zero number. It decides
     * whether createUI adds the statistics section at all.
     */
    private boolean showStatistics;

//-------------------------------------------------------------------------------
// UI
//-------------------------------------------------------------------------------

    WebView wv;
    // Search programme view
    private ListView listView;
    /**
     * Null until createUI builds it. isDataLoaded relies on this, and click handlers read its
     * records list to map a position back to a record.
     */
    SearchProgrammeViewAdapter searchProgrammeViewAdapter;
    /**
     * Rebuilt each time an exit-award row is drawn. It maps a compacted index (0, 1, …) to the
     * position of each non-empty URL in that row's URL list; for example, URLs ["a", "", "c"] give
     * {0→0, 1→2}. isEnabled reads it to decide whether the exit-award row is clickable.
     */
    private SparseIntArray exitAwardIndices;

    private int backPage;
    /**
     * Hidden once the bookmark is saved, or from the start when BookmarkManager already contains
     * it.
     */
    private Button btnBookmark;
    /**
     * Built once in loadProgrammeData from the course id, course code and institution id. It is
     * both the value saved by the bookmark button and the key checked with contatinsBookmark.
     */
    private Bookmark bookmark;
    private Button btnEmail;

//-------------------------------------------------------------------------------
// Life cycle
//-------------------------------------------------------------------------------

    static Dialog dgbox;
    /**
     * Both fields are static, so every showWebDialog call, from any instance, replaces the dialog
     * and the URL that the OK and Cancel listeners read when clicked.
     */
    static String dgurl;

    /**
     * Order matters here: the layout is inflated first so the views can be found, listeners are
     * attached, the title is set, then data is loaded into a new adapter, and finally that adapter
     * is attached to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initRootView(R.layout.search_programme_view, inflater, container);

        setHasOptionsMenu(true);

        // Get intent
        Intent intent = this.getActivity().getIntent();
        Bundle bundle = intent.getExtras();

        // List view
        listView = (ListView) findViewById(R.id.searchProgrammeView_listview);
        // Rows are handled by record type. The exit-award check must come before the plain info
        // check, because SearchProgrammeViewInfoExitAward is a subclass and would otherwise match
        // the plain branch.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list that createUI passed to the adapter, so it maps
                // one-to-one onto records.
                SearchProgrammeViewRecord record = searchProgrammeViewAdapter.records.get(position);
                if (record instanceof SearchProgrammeViewInfoExitAward) {
                    SearchProgrammeViewInfoExitAward exitAward = (SearchProgrammeViewInfoExitAward) record;
                    NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                    String[] urls = null;
                    String[] contents = null;
                    // Picks the URL and label lists for the current language. Simplified Chinese
                    // uses the Traditional Chinese URLs and converts the Traditional Chinese text.
                    // URLs are split on newline, matching the X'0A' group_concat separator, and
                    // labels are split on "<br>", because fixLineBreaks turned the newlines in the
                    // stored text into <br>. For example, "Diploma\nHigher Diploma" becomes two
                    // labels.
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
                    }
                    // Embed url to list
                    List<String> itemList = new ArrayList<String>();
                    final List<String> finalExitAwardList = itemList;    // required for use in listener
                    List<String> urlList = new ArrayList<String>();
                    final List<String> finalUrlList = urlList;    // required for use in listener
                    // Keeps only entries with a non-empty URL, adding each label and its URL at
                    // the same step so that dialog item i opens URL i. Labels are paired with URLs
                    // by position; for example, URLs ["u1", "", "u3"] with labels ["A", "B", "C"]
                    // give items ["A", "C"] and URLs ["u1", "u3"].
                    for (int i = 0; i < urls.length; i++) {
                        if (urls[i].length() > 0) {
                            itemList.add(contents[i]);
                            urlList.add(urls[i]);
                        }
                    }
                    if (contents.length > 0 && urls.length > 0) {
                        // The filtered labels become the dialog's choices, and the index the user
                        // picks (which) is the index into finalUrlList.
                        final CharSequence items[] = itemList.toArray(new String[itemList.size()]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Guards the lookup, so an index outside the filtered list does
                                // nothing.
                                if (which >= 0 && which < finalExitAwardList.size()) {
                                    String url = finalUrlList.get(which);
                                    // With auto-open on, the URL goes straight to an ACTION_VIEW
                                    // intent. If no app can handle it, the
                                    // ActivityNotFoundException is printed and the tap has no
                                    // other effect.
                                    if (AppDataManager.sharedManager().isAutoOpenURL) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            norreLia.sharedMainActivity().startActivity(intent);
                                        } catch (android.content.ActivityNotFoundException e) {
                                            e.printStackTrace();

                                        }

                                    } else {
                                        // Ask before opening in browser
                                        showWebDialog(url);
                                    }
                                }
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } else if (record instanceof SearchProgrammeViewInfo) {
                    SearchProgrammeViewInfo info = (SearchProgrammeViewInfo) record;
                    NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                    // The English URL is the default. For either Chinese language it is replaced
                    // by url_tc only when url_tc is non-null and longer than 10 characters, so an
                    // empty or very short Chinese URL falls back to English.
                    if (AppDataManager.sharedManager().isAutoOpenURL == true) {
                        // Pass URL direct to browser / external app
                        String url = info.url_en;
                        if ((language == NavigatorLanguage.TRADITIONAL_CHINESE) || (language == NavigatorLanguage.SIMPLIFIED_CHINESE)) {
                            if (info.url_tc != null) {
                                if (info.url_tc.length() > 10) {
                                    url = info.url_tc;
                                }
                            }
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            norreLia.sharedMainActivity().startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            e.printStackTrace();

                        }
                    } else {
                        // Ask before opening in browser
                        String url = info.url_en;
                        // Same URL choice as the auto-open branch, but the chosen URL is shown in
                        // the confirmation dialog instead of being opened at once.
                        if ((language == NavigatorLanguage.TRADITIONAL_CHINESE) || (language == NavigatorLanguage.SIMPLIFIED_CHINESE)) {
                            if (info.url_tc != null) {
                                if (info.url_tc.length() > 10) {
                                    url = info.url_tc;
                                }
                            }
                        }
                        showWebDialog(url);
                    }
                }
            }
        });

        // Adds the current programme's bookmark when tapped.
        btnBookmark = (Button) findViewById(R.id.addBookmark);
        btnBookmark.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bookmark is added to the manager and then saved, so it is stored beyond this
                // screen. The button is then hidden so the same programme is not added again from
                // this page.
                BookmarkManager.sharedManager().addBookmark(bookmark);
                BookmarkManager.sharedManager().saveBookmarks();
                // Hide the button after adding the bookmark
                btnBookmark.setVisibility(View.INVISIBLE);
            }
        });

        // Builds an HTML summary of every record, in list order, and hands it to an email app
        // through a share chooser.
        btnEmail = (Button) findViewById(R.id.sendEmail);
        btnEmail.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Holds the message body as it grows. The first separator assigns to it rather
                // than appending, so the body starts with the first section header.
                String htmlContent = "<html>";

                // Filled from the ProgrammeName row's content and used in the email subject format
                // string.
                String subject = "";

                // The first separator opens the first table. Each later separator first closes the
                // previous table, then writes its header and opens a new one.
                boolean firstRun = true;
                NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                for (SearchProgrammeViewRecord record : searchProgrammeViewAdapter.records) {
                    if (record instanceof SearchProgrammeViewSeparator) {
                        SearchProgrammeViewSeparator separator = (SearchProgrammeViewSeparator) record;

                        if (firstRun) {

                            htmlContent = String.format("<font color='#009DDC'>%s</font><br><table border='0' cellpadding='5' cellspacing='2'>", getString(separator.header));

                            firstRun = false;
                        } else {

                            htmlContent += String.format("</table><font color='#009DDC'>%s<br></font><table border='0' cellpadding='5' cellspacing='2'>", getString(separator.header));
                        }
                    } else if (record instanceof SearchProgrammeViewInfo) {
                        SearchProgrammeViewInfo info = (SearchProgrammeViewInfo) record;

                        String title = getString(info.title);
                        String content = "";
                        if (language == NavigatorLanguage.ENGLISH) {
                            content = info.content_en;
                        }
                        if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                            content = info.content_tc;
                        }
                        if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                            content = TC2SCManager.sharedManager().scStringWithTCString(info.content_tc);
                        }
                        if (content == null) {
                            content = "";
                        }

                        if (info.title == R.string.ProgrammeName) {
                            subject = content;
                        }

                        if (info.url_en != null) {
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br><a href='%s'>%s</a><p></td></tr>", title, info.url_en, content);
                        } else {
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br>%s<p></td></tr>", title, content);
                        }

                    } else if (record instanceof SearchProgrammeViewAdmissionInfo) {
                        SearchProgrammeViewAdmissionInfo info = (SearchProgrammeViewAdmissionInfo) record;
                        String title = "";
                        String content = "";
                        if (language == NavigatorLanguage.ENGLISH) {
                            title = info.title_en;
                            content = info.content_en;
                        }

                        if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                            title = info.title_tc;
                            content = info.content_tc;
                        }

                        if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                            title = TC2SCManager.sharedManager().scStringWithTCString(info.title_tc);
                            content = TC2SCManager.sharedManager().scStringWithTCString(info.content_tc);
                        }

                        if (title == null) {
                            title = "";
                        }

                        if (content == null) {
                            content = "";
                        }

                        if (info.url_en != null) {
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br><a href='%s'>%s</a><p></td></tr>", title, info.url_en, content);
                        } else {
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br>%s<p></td></tr>", title, content);
                        }

                    } else if (record instanceof SearchProgrammeViewStatistics) {
                        // Without data, a single notice line is added. Otherwise the body gets the
                        // title, description, candidate count and source notice rows, mirroring
                        // the on-screen statistics layout.
                        SearchProgrammeViewStatistics statistics = (SearchProgrammeViewStatistics) record;
                        if (!statistics.haveStatistic) {
                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'>%s<p></td></tr>", getString(R.string.StatisticsRevelantUnavailavbleFromHKEAA));
                        } else {

                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br></td></tr>", (language == NavigatorLanguage.ENGLISH) ? statistics.title_en : (language == NavigatorLanguage.TRADITIONAL_CHINESE) ? statistics.title_tc : (language == NavigatorLanguage.SIMPLIFIED_CHINESE) ? TC2SCManager.sharedManager().scStringWithTCString(statistics.title_tc) : "");

                            String _text = "";
                            if (language == NavigatorLanguage.ENGLISH) {
                                _text = statistics.desc_en;
                            } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                                _text = statistics.desc_tc;
                            } else if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                                _text = TC2SCManager.sharedManager().scStringWithTCString(statistics.desc_tc);
                            } else {
                                _text = "";
                            }

                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br>%s<p></td></tr>", getString(R.string.StatisticsDescription), _text);

                            if (language == NavigatorLanguage.ENGLISH) {
                                _text = statistics.candidates_en;
                            } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                                _text = statistics.candidates_tc;
                            } else if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                                _text = TC2SCManager.sharedManager().scStringWithTCString(statistics.candidates_tc);
                            }

                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'><b>%s</b><br>%s<p></td></tr>", getString(R.string.StatisticsNoOfCandidates), _text);

                            htmlContent += String.format("<tr BGCOLOR='#009DDC'><td align='left'>%s<br></td></tr>", getString(R.string.StatisticsRevelantAvailavbleFromHKEAA));


                        }
                    }

                }

                // Closes the last table. Html.fromHtml turns the markup into styled text for
                // EXTRA_TEXT, because the intent carries formatted text rather than raw HTML.
                htmlContent += String.format("</tbody></table></html>");
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/html");

                // An empty recipient list leaves the address for the user to fill in inside the
                // email app.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.ShareByEmailSubjectFormat), subject));

                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlContent));

                // Lets the user pick an app. If no app can take ACTION_SEND, a short toast is
                // shown instead of failing.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Choose App To send email"));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Update title
        updateTitle();

        // Load data
        loadData();

        // Build UI
        buildUI();

        // rootView is the view inflated by initRootView.
        return rootView;
    }

//-------------------------------------------------------------------------------
// Life cycle - (BaseFragment: SearchDelegate)
//-------------------------------------------------------------------------------

    @Override
    public void loadData() {
        // Load programme data
        loadProgrammeData();
    }

    /**
     * True once createUI has built the adapter.
     */
    @Override
    public boolean isDataLoaded() {
        return (searchProgrammeViewAdapter != null);
    }

    /**
     * Attaches the adapter built by loadData. If it runs earlier, the adapter is still null and
     * the list stays empty.
     */
    @Override
    public void buildUI() {
        listView.setAdapter(searchProgrammeViewAdapter);
    }

//-------------------------------------------------------------------------------
// Language - (BaseFragment)
//-------------------------------------------------------------------------------

    @Override
    public void languageUpdate(NavigatorLanguage language) {
        // Update title
        updateTitle();

        // Update UI
        btnBookmark.setText(R.string.AddToBookmark);
        // Button labels are set again from resources after a language change, so they pick up the
        // new language.
        btnEmail.setText(R.string.ShareByEmail);

        // Update search programme view adapter
        if (searchProgrammeViewAdapter != null) {
            // notifyDataSetChanged makes getView run again. Because getView reads the current
            // language on every call, the rows switch language without the records being rebuilt.
            searchProgrammeViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void updateTitle() {
        // The base class runs first, then the title is replaced with the localized search-results
        // string.
        super.updateTitle();
        title = getLocalizedString(R.string.SearchResults);
    }

//-------------------------------------------------------------------------------
// Web dialog
//-------------------------------------------------------------------------------

    void showWebDialog(String url) {
        // Stored in the static dgurl so the OK listener reads it at click time.
        dgurl = url;
        // A new title-less dialog is created on the shared main activity each call, and its layout
        // supplies the URL text and the two buttons.
        dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        TextView DialogText = (TextView) dgbox.findViewById(R.id.DialogURL);
        // The message is built from a format string with the URL in place, so the user sees the
        // address before opening it.
        DialogText.setText(String.format(getString(R.string.OpenInBrowserFormat), dgurl));

        Button DialogOK = (Button) dgbox.findViewById(R.id.DialogOK);
        // OK opens the URL with ACTION_VIEW and then dismisses the dialog. If no app can handle
        // it, the exception is printed and the dialog stays open.
        DialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(intent);
                    dgbox.dismiss();
                } catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Cancel only closes the dialog.
        Button DialogCancel = (Button) dgbox.findViewById(R.id.DialogCancel);
        DialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dgbox.dismiss();
            }
        });
    }

//-------------------------------------------------------------------------------
// Search programme view list
//-------------------------------------------------------------------------------

    public class SearchProgrammeViewRecord {

    }

    /**
     * Section header row. header is a string resource id, so the adapter resolves it in the
     * current language each time it is drawn.
     */
    public class SearchProgrammeViewSeparator extends SearchProgrammeViewRecord {
        public int header;

        public SearchProgrammeViewSeparator(int header) {
            super();

            this.header = header;
        }
    }

    /**
     * Label and value row. title is a string resource id. The contents may hold <br> markup and
     * are rendered through Html.fromHtml. A non-null url_en makes the row clickable and shows the
     * globe icon.
     */
    public class SearchProgrammeViewInfo extends SearchProgrammeViewRecord {
        public int title;
        public String content_en;
        public String content_tc;
        public String url_en;
        public String url_tc;

        public SearchProgrammeViewInfo(int title, String content_en, String content_tc, String url_en, String url_tc) {
            super();

            this.title = title;
            this.content_en = content_en;
            this.content_tc = content_tc;
            this.url_en = url_en;
            this.url_tc = url_tc;
        }
    }

    /**
     * Exit-award row with several entries in one record: its URLs are newline-separated and its
     * contents <br>-separated, in matching order. The click handler and getView split them back
     * apart.
     */
    public class SearchProgrammeViewInfoExitAward extends SearchProgrammeViewInfo {
        public SearchProgrammeViewInfoExitAward(int title, String content_en, String content_tc, String url_en, String url_tc) {
            super(title, content_en, content_tc, url_en, url_tc);
        }
    }

    /**
     * Admission requirement row. Unlike SearchProgrammeViewInfo, its titles are database text in
     * English and Traditional Chinese rather than a resource id.
     */
    public class SearchProgrammeViewAdmissionInfo extends SearchProgrammeViewRecord {
        public String title_en;
        public String title_tc;
        public String content_en;
        public String content_tc;
        public String url_en;
        public String url_tc;

        public SearchProgrammeViewAdmissionInfo(int order, String title_en, String title_tc, String content_en, String content_tc, String url_en, String url_tc) {
            super();

            this.title_en = title_en;
            this.title_tc = title_tc;
            this.content_en = content_en;
            this.content_tc = content_tc;
            this.url_en = url_en;
            this.url_tc = url_tc;
        }
    }

    /**
     * Statistics row. When haveStatistic is false, every text field is null and only a notice is
     * shown. When it is true, title, description and candidate text are drawn in the statistics
     * layout.
     */
    public class SearchProgrammeViewStatistics extends SearchProgrammeViewRecord {
        public boolean haveStatistic;
        public String title_en;
        public String title_tc;
        public String desc_en;
        public String desc_tc;
        public String candidates_en;
        public String candidates_tc;

        public SearchProgrammeViewStatistics(boolean haveStatistic, String title_en, String title_tc, String desc_en, String desc_tc, String candidates_en, String candidates_tc) {
            super();

            this.haveStatistic = haveStatistic;
            this.title_en = title_en;
            this.title_tc = title_tc;
            this.desc_en = desc_en;
            this.desc_tc = desc_tc;
            this.candidates_en = candidates_en;
            this.candidates_tc = candidates_tc;
        }
    }

    /**
     * Draws the record list built by createUI. The same list object is passed to ArrayAdapter and
     * kept in records, so records.get(position) and the adapter's own items stay the same list.
     */
    public class SearchProgrammeViewAdapter extends ArrayAdapter<SearchProgrammeViewRecord> implements OnClickListener {
        private ArrayList<SearchProgrammeViewRecord> records;

        SearchProgrammeViewAdapter(Context context, int textViewResourceId, ArrayList<SearchProgrammeViewRecord> records) {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        /**
         * Maps a record to its recycling pool. SearchProgrammeViewInfo also matches exit-award
         * rows, so both share the ListItem type. A record of another type gets -1.
         */
        @Override
        public int getItemViewType(int position) {
            SearchProgrammeViewRecord record = records.get(position);
            if (record instanceof SearchProgrammeViewSeparator) {
                return ListItemType.ListSeparator.ordinal();
            } else if (record instanceof SearchProgrammeViewInfo) {
                return ListItemType.ListItem.ordinal();
            } else if (record instanceof SearchProgrammeViewAdmissionInfo) {
                return ListItemType.ListAdmissionInfo.ordinal();
            } else if (record instanceof SearchProgrammeViewStatistics) {
                return ListItemType.ListStatistics.ordinal();
            }
            return -1;
        }

        /**
         * Returns 4, the ordinal of the trailing count constant.
         */
        @Override
        public int getViewTypeCount() {
            return ListItemType.ListItemTypeCount.ordinal();
        }

        /**
         * Reuses convertView when ListView supplies one from the same view-type pool. Otherwise it
         * inflates the layout for the record's type, then fills the texts for the language that is
         * current at drawing time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            SearchProgrammeViewRecord record = records.get(position);

            if (record == null) {
                return null;
            }

            if (record instanceof SearchProgrammeViewSeparator) {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.search_programme_view_separator, null);
                }

                // Get object
                SearchProgrammeViewSeparator separator = (SearchProgrammeViewSeparator) record;

                // Text view header
                TextView txtSearchProgrammeViewHeader = (TextView) v.findViewById(R.id.txtSearchProgrammeViewHeader);
                // setText with a resource id resolves the header in the current language.
                txtSearchProgrammeViewHeader.setText(separator.header);
            } else if (record instanceof SearchProgrammeViewInfo) {
                // The language is read for every draw, which is what lets notifyDataSetChanged
                // switch languages.
                NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();

                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.search_programme_view_listitem, null);
                }

                // Get object
                SearchProgrammeViewInfo info = (SearchProgrammeViewInfo) record;

                // Text view title & content
                TextView txtsearchProgrammeViewTitle = (TextView) v.findViewById(R.id.txtsearchProgrammeViewTitle);
                TextView txtsearchProgrammeViewContent = (TextView) v.findViewById(R.id.txtsearchProgrammeViewContent);
                txtsearchProgrammeViewTitle.setText(info.title);

                // Contents go through Html.fromHtml so the <br> tags from fixLineBreaks show as
                // line breaks. A null content shows as empty text.
                if (language == NavigatorLanguage.ENGLISH) {
                    if (info.content_en != null) {
                        txtsearchProgrammeViewContent.setText(Html.fromHtml(info.content_en));
                    } else {
                        txtsearchProgrammeViewContent.setText("");
                    }
                } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                    if (info.content_tc != null) {
                        txtsearchProgrammeViewContent.setText(Html.fromHtml(info.content_tc));
                    } else {
                        txtsearchProgrammeViewContent.setText("");
                    }
                } else if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                    if (info.content_tc != null) {
                        txtsearchProgrammeViewContent.setText(Html.fromHtml(TC2SCManager.sharedManager().scStringWithTCString(info.content_tc)));
                    } else {
                        txtsearchProgrammeViewContent.setText("");
                    }
                }

                // Earth button
                ImageView searchProgrammeViewEarth = (ImageView) v.findViewById(R.id.searchProgrammeViewEarth);
                // For exit awards, the icon shows only if the URL list for the current language
                // has at least one non-empty entry. English uses url_en, and both Chinese
                // languages use url_tc.
                if (record instanceof SearchProgrammeViewInfoExitAward) {
                    String urls[] = {};
                    if (language == NavigatorLanguage.ENGLISH) {
                        if (info.url_en != null) {
                            urls = info.url_en.split("\n");
                        }
                    } else {
                        if (info.url_tc != null) {
                            urls = info.url_tc.split("\n");
                        }
                    }
                    // Keep indices of non-empty url
                    exitAwardIndices = new SparseIntArray();
                    for (int i = 0; i < urls.length; i++) {
                        if (urls[i].length() > 0) {
                            // Using the current size as the key appends, giving keys 0, 1, 2… that
                            // point at the original positions of the non-empty URLs.
                            exitAwardIndices.put(exitAwardIndices.size(), i);
                        }
                    }
                    if (exitAwardIndices.size() > 0) {
                        searchProgrammeViewEarth.setVisibility(View.VISIBLE);
                    } else {
                        searchProgrammeViewEarth.setVisibility(View.INVISIBLE);
                    }
                } else if (info.url_en != null) {
                    searchProgrammeViewEarth.setVisibility(View.VISIBLE);
                } else {
                    searchProgrammeViewEarth.setVisibility(View.INVISIBLE);
                }
            } else if (record instanceof SearchProgrammeViewAdmissionInfo) {
                // Admission rows reuse the plain list-item layout, but take their titles from the
                // record's text fields.
                NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();

                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.search_programme_view_listitem, null);
                }

                // Get object
                SearchProgrammeViewAdmissionInfo info = (SearchProgrammeViewAdmissionInfo) record;

                // Text view title & content
                TextView txtsearchProgrammeViewTitle = (TextView) v.findViewById(R.id.txtsearchProgrammeViewTitle);
                TextView txtsearchProgrammeViewContent = (TextView) v.findViewById(R.id.txtsearchProgrammeViewContent);

                if (language == NavigatorLanguage.ENGLISH) {
                    txtsearchProgrammeViewTitle.setText(info.title_en);
                    if (info.content_en != null) {
                        txtsearchProgrammeViewContent.setText(Html.fromHtml(info.content_en));
                    } else {
                        txtsearchProgrammeViewContent.setText("");
                    }
                } else if (language == NavigatorLanguage.TRADITIONAL_CHINESE) {
                    txtsearchProgrammeViewTitle.setText(info.title_tc);
                    if (info.content_tc != null) {
                        txtsearchProgrammeViewContent.setText(Html.fromHtml(info.content_tc));
                    } else {
                        txtsearchProgrammeViewContent.setText("");
                    }
                } else if (language == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                    // Only the Simplified Chinese branch null-checks the title, because the title
                    // must be passed through the converter first.
                    if (info.title_tc != null) {
                        txtsearchProgrammeViewTitle.setText(TC2SCManager.sharedManager().scStringWithTCString(info.title_tc));
                    } else {
                        txtsearchProgrammeViewTitle.setText("");
                    }
                    if (info.content_tc != null) {
                        txtsearchProgrammeViewContent.setText(Html.fromHtml(TC2SCManager.sharedManager().scStringWithTCString(info.content_tc)));
                    } else {
                        txtsearchProgrammeViewContent.setText("");
                    }
                }

                // Earth button
                ImageView searchProgrammeViewEarth = (ImageView) v.findViewById(R.id.searchProgrammeViewEarth);
                // Admission rows are built with null URLs in createUI, so the icon stays hidden
                // for them.
                if (info.url_en != null) {
                    searchProgrammeViewEarth.setVisibility(View.VISIBLE);
                } else {
                    searchProgrammeViewEarth.setVisibility(View.INVISIBLE);

                }
            } else if (record instanceof SearchProgrammeViewStatistics) {
                // Statistics rows use one of two layouts, chosen by haveStatistic.
                SearchProgrammeViewStatistics statistics = (SearchProgrammeViewStatistics) record;
                NavigatorLanguage lang = norreLiaLocalization.sharedLocalization().getLanguage();

                // No data: only the notice text is filled in.
                if (statistics.haveStatistic == false) {
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.search_programme_view_no_statistic, null);
                    }

                    TextView noRevelant = (TextView) v.findViewById(R.id.statisticsNoRevelant);
                    noRevelant.setText(R.string.StatisticsRevelantUnavailavbleFromHKEAA);
                } else {
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.search_programme_view_statistic, null);
                    }

                    // Title, description and candidate count each follow the language at drawing
                    // time, with Simplified Chinese converted from the Traditional Chinese fields.
                    TextView statisticsTitle = (TextView) v.findViewById(R.id.statisticsTitle);
                    if (lang == NavigatorLanguage.ENGLISH) {
                        statisticsTitle.setText(statistics.title_en);
                    } else if (lang == NavigatorLanguage.TRADITIONAL_CHINESE) {
                        statisticsTitle.setText(statistics.title_tc);
                    } else if (lang == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                        statisticsTitle.setText(TC2SCManager.sharedManager().scStringWithTCString(statistics.title_tc));
                    }

                    TextView statisticsDescription = (TextView) v.findViewById(R.id.statisticsDescription);
                    // The fixed labels come from string resources, so they follow the app
                    // language.
                    statisticsDescription.setText(R.string.StatisticsDescription);

                    TextView statisticsNoOfCandidates = (TextView) v.findViewById(R.id.statisticsNoOfCandidates);
                    statisticsNoOfCandidates.setText(R.string.StatisticsNoOfCandidates);

                    TextView footnote = (TextView) v.findViewById(R.id.footnote);
                    footnote.setText(R.string.Footnote);

                    TextView txtStatisticsDescription = (TextView) v.findViewById(R.id.txtStatisticsDescription);
                    if (lang == NavigatorLanguage.ENGLISH) {
                        txtStatisticsDescription.setText(statistics.desc_en);
                    } else if (lang == NavigatorLanguage.TRADITIONAL_CHINESE) {
                        txtStatisticsDescription.setText(statistics.desc_tc);
                    } else if (lang == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                        txtStatisticsDescription.setText(TC2SCManager.sharedManager().scStringWithTCString(statistics.desc_tc));
                    }

                    TextView txtStatisticsNoOfCandidates = (TextView) v.findViewById(R.id.txtStatisticsNoOfCandidates);
                    if (lang == NavigatorLanguage.ENGLISH) {
                        txtStatisticsNoOfCandidates.setText(statistics.candidates_en);
                    } else if (lang == NavigatorLanguage.TRADITIONAL_CHINESE) {
                        txtStatisticsNoOfCandidates.setText(statistics.candidates_tc);
                    } else if (lang == NavigatorLanguage.SIMPLIFIED_CHINESE) {
                        txtStatisticsNoOfCandidates.setText(TC2SCManager.sharedManager().scStringWithTCString(statistics.candidates_tc));
                    }


                    Button revelant = (Button) v.findViewById(R.id.statisticsRevelant);
                    revelant.setText(R.string.StatisticsRevelantAvailavbleFromHKEAA);
                    // Opens a fixed English or Chinese page. This listener uses lang as captured
                    // when the row was drawn, while the next two buttons read the language again
                    // at click time.
                    revelant.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // As with the other links, auto-open sends the URL straight to
                            // ACTION_VIEW, and otherwise showWebDialog asks first.
                            if (AppDataManager.sharedManager().isAutoOpenURL == true) {
                                // Pass URL direct to browser / external app
                                String url;
                                if (lang == NavigatorLanguage.ENGLISH) {
                                    url = "https://www.hkeaa.edu.hk/en/media/pressrelease/";
                                } else {
                                    url = "https://www.hkeaa.edu.hk/tc/media/pressrelease/";
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                norreLia.sharedMainActivity().startActivity(intent);
                            } else {
                                // Ask before opening in browser
                                String url;
                                if (lang == NavigatorLanguage.ENGLISH) {
                                    url = "https://www.hkeaa.edu.hk/en/media/pressrelease/";
                                } else {
                                    url = "https://www.hkeaa.edu.hk/tc/media/pressrelease/";
                                }
                                showWebDialog(url);
                            }
                        }
                    });

                    Button revelant1 = (Button) v.findViewById(R.id.statisticsRevelant1);
                    revelant1.setText(R.string.StatisticsJUPAS);
                    // Opens a fixed English or Chinese page, chosen by the language at the moment
                    // of the click.
                    revelant1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                            if (AppDataManager.sharedManager().isAutoOpenURL == true) {
                                // Pass URL direct to browser / external app
                                String url;
                                if (language == NavigatorLanguage.ENGLISH) {
                                    url = "https://www.jupas.edu.hk/en/j4/faqs/institutions";
                                } else {
                                    url = "https://www.jupas.edu.hk/tc/j4/faqs/institutions";
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                norreLia.sharedMainActivity().startActivity(intent);
                            } else {
                                // Ask before opening in browser
                                String url;
                                if (language == NavigatorLanguage.ENGLISH) {
                                    url = "https://www.jupas.edu.hk/en/j4/faqs/institutions";
                                } else {
                                    url = "https://www.jupas.edu.hk/tc/j4/faqs/institutions";
                                }
                                showWebDialog(url);
                            }
                        }
                    });

                    Button revelant2 = (Button) v.findViewById(R.id.statisticsRevelant2);
                    revelant2.setText(R.string.StatisticsNonJUPAS);
                    // Opens a fixed English or Chinese page, chosen by the language at the moment
                    // of the click.
                    revelant2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                            if (AppDataManager.sharedManager().isAutoOpenURL == true) {
                                // Pass URL direct to browser / external app
                                String url;
                                if (language == NavigatorLanguage.ENGLISH) {
                                    url = "https://www.ipass.gov.hk/eng/places1.aspx";
                                } else {
                                    url = "https://www.ipass.gov.hk/chi/places1.aspx";
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                norreLia.sharedMainActivity().startActivity(intent);
                            } else {
                                // Ask before opening in browser
                                String url;
                                if (language == NavigatorLanguage.ENGLISH) {
                                    url = "https://www.ipass.gov.hk/eng/places1.aspx";
                                } else {
                                    url = "https://www.ipass.gov.hk/chi/places1.aspx";
                                }
                                showWebDialog(url);
                            }
                        }
                    });
                }
            }

            // v is the reused or newly inflated row view, now filled for this record.
            return v;
        }

        /**
         * Only rows that can open a link are clickable. An exit award needs at least one non-empty
         * URL, as counted during its last draw, and other info rows need a non-null url_en.
         * Separators, admission rows and statistics rows return false, although the statistics
         * buttons keep their own click listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            SearchProgrammeViewRecord record = records.get(position);
            if (record instanceof SearchProgrammeViewInfoExitAward) {
                if (exitAwardIndices != null && exitAwardIndices.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else if (record instanceof SearchProgrammeViewInfo) {
                SearchProgrammeViewInfo info = (SearchProgrammeViewInfo) record;
                return (info.url_en != null);
            }
            return false;
        }

        public void onClick(View v) {

        }

        /**
         * Redraws every row in the current language.
         */
        public void languageUpdate() {
            this.notifyDataSetChanged();
        }

        /**
         * clear() empties the shared backing list, which is also records, and the notify call then
         * redraws the now empty list.
         */
        public void removeAll() {
            this.clear();
            this.notifyDataSetChanged();
        }
    }

//-------------------------------------------------------------------------------
// Load data
//-------------------------------------------------------------------------------

    private void createUI() {
        // Builds the records in a fixed order: programme specification, minimum entrance
        // requirement, admission information (only when there is something to show), and
        // statistics (only when showStatistics is set). It reads the fields set by
        // loadProgrammeData, so it must run after that method.
        List<SearchProgrammeViewRecord> recordList = new ArrayList<SearchProgrammeViewRecord>();
        NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();

        //====
        //Programme Specification
        //====
        SearchProgrammeViewSeparator programmeSpecification = new SearchProgrammeViewSeparator(idSectionTitles[1]);
        // The first section header uses idSectionTitles[1].
        recordList.add(programmeSpecification);

        SearchProgrammeViewInfo programmeCode = new SearchProgrammeViewInfo(R.string.ProgrammeCode, result.get(Columns.course_code.ordinal()), result.get(Columns.course_code.ordinal()), null, null);
        Log.i(TAG, Integer.toString(result.get(Columns.course_code.ordinal()).length()));
        // The code row is added only when course_code is non-empty, which also keeps charAt(0)
        // from failing. A code that starts with '-' is shown as a bare "-"; for example, "-X1"
        // displays as "-".
        if (result.get(Columns.course_code.ordinal()).length() != 0) {
            String code_en = result.get(Columns.course_code.ordinal());
            String code_tc = result.get(Columns.course_code.ordinal());
            char first_char = code_en.charAt(0);
            if (first_char == '-') {
                code_en = "-";
                code_tc = "-";
            }
            programmeCode = new SearchProgrammeViewInfo(R.string.ProgrammeCode, code_en, code_tc, null, null);
            recordList.add(programmeCode);
        }
        // Names go through fixLineBreaks so stored newlines render as line breaks. This row also
        // carries the course links, making it clickable.
        String content_en = fixLineBreaks(result.get(Columns.course_name_en.ordinal()));
        String content_tc = fixLineBreaks(result.get(Columns.course_name_tc.ordinal()));
        String url_en = result.get(Columns.course_name_en_link.ordinal());
        String url_tc = result.get(Columns.course_name_tc_link.ordinal());
        SearchProgrammeViewInfo programmeName = new SearchProgrammeViewInfo(R.string.ProgrammeName, content_en, content_tc, url_en, url_tc);
        recordList.add(programmeName);

        String institute_en = result.get(Columns.institution_name_en.ordinal());
        String institute_tc = result.get(Columns.institution_name_tc.ordinal());
        SearchProgrammeViewInfo institution = new SearchProgrammeViewInfo(R.string.Institution, institute_en, institute_tc, null, null);
        recordList.add(institution);

        // exitaward_en holds one entry per line, because the query joined the entries with
        // newlines. More than one line, such as "Diploma\nHigher Diploma", switches the label to
        // the either-one wording.
        String exitaward = result.get(Columns.exitaward_en.ordinal());
        String[] exitawaryList = exitaward.split("\n");
        String severalExitAwards = exitawaryList.length > 1 ? "YES" : "NO";
        int exitAwardTitle = R.string.ExitAward;
        if (severalExitAwards.equals("YES")) {
            exitAwardTitle = R.string.ExitAwardEitherOne;
        } else {
            exitAwardTitle = R.string.ExitAward;
        }
        // The exit-award record keeps the raw newline-separated URL lists, which the click handler
        // and getView split to match the <br>-separated labels.
        content_en = fixLineBreaks(result.get(Columns.exitaward_en.ordinal()));
        content_tc = fixLineBreaks(result.get(Columns.exitaward_tc.ordinal()));
        url_en = result.get(Columns.exitaward_link_en.ordinal());
        url_tc = result.get(Columns.exitaward_link_tc.ordinal());
        SearchProgrammeViewInfoExitAward exitAward = new SearchProgrammeViewInfoExitAward(exitAwardTitle, content_en, content_tc, url_en, url_tc);
        recordList.add(exitAward);

        String levelStudy_en = result.get(Columns.level_study_name_en.ordinal());
        String levelStudy_tc = result.get(Columns.level_study_name_tc.ordinal());
        SearchProgrammeViewInfo levelOfStudy = new SearchProgrammeViewInfo(R.string.LevelOfStudy, levelStudy_en, levelStudy_tc, null, null);
        recordList.add(levelOfStudy);

        // Level of the qualifications framework is language-neutral, so the same value fills both
        // languages.
        String levelQF = result.get(Columns.level_qf.ordinal());
        SearchProgrammeViewInfo levelOfQF = new SearchProgrammeViewInfo(R.string.LevelOfQualificationsFramework, levelQF, levelQF, null, null);
        recordList.add(levelOfQF);

        // The area names were joined with newlines by the area_study query, and fixLineBreaks
        // turns each one into its own displayed line.
        content_en = areaOfStudy.get(AreaOfStudyNameGroupedColumns.area_study_name_en_grouped.ordinal());
        content_en = fixLineBreaks(content_en);
        content_tc = areaOfStudy.get(AreaOfStudyNameGroupedColumns.area_study_name_tc_grouped.ordinal());
        content_tc = fixLineBreaks(content_tc);
        SearchProgrammeViewInfo areaOfStudyInfo = new SearchProgrammeViewInfo(R.string.AreaOfStudy, content_en, content_tc, null, null);
        recordList.add(areaOfStudyInfo);

        String delivery_en = result.get(Columns.delivery_mode_name_en.ordinal());
        String delivery_tc = result.get(Columns.delivery_mode_name_tc.ordinal());
        SearchProgrammeViewInfo deliveryInfo = new SearchProgrammeViewInfo(R.string.ModeOfDelivery, delivery_en, delivery_tc, null, null);
        recordList.add(deliveryInfo);

        String duration_en = result.get(Columns.duration_en.ordinal());
        String duration_tc = result.get(Columns.duration_tc.ordinal());
        SearchProgrammeViewInfo durationInfo = new SearchProgrammeViewInfo(R.string.NormalProgrammeDuration, duration_en, duration_tc, null, null);
        recordList.add(durationInfo);

        // The fee text is prepared for HTML display. The numeric fee is parsed separately, and a
        // parse failure is printed and leaves the total at 0.
        String tution_text_en = result.get(Columns.tution_fee_text_en.ordinal());
        tution_text_en = fixLineBreaks(tution_text_en);
        String tution_text_tc = result.get(Columns.tution_fee_text_tc.ordinal());
        tution_text_tc = fixLineBreaks(tution_text_tc);
        String tution_fee = result.get(Columns.tution_fee.ordinal());
        double totalTutionFee = 0;
        try {
            totalTutionFee = Double.parseDouble(tution_fee);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SearchProgrammeViewInfo tutionInfo;
        // With a positive fee, the figure is formatted with grouping and no decimals in the device
        // locale (42000 becomes "42,000" in an English locale) and put on its own line before the
        // fee text. Otherwise only the fee text and the remark are shown. Each language gets its
        // own remark string.
        if (totalTutionFee > 0) {
            String feeString = String.format(Locale.getDefault(), "%,.0f", totalTutionFee);
            tution_text_en = feeString + "<br>" + tution_text_en + "<br>" + getString(R.string.ETutitionFeeRemark);
            tution_text_tc = feeString + "<br>" + tution_text_tc + "<br>" + getString(R.string.TTutitionFeeRemark);

            tutionInfo = new SearchProgrammeViewInfo(R.string.TuitionFee,
                    tution_text_en,
                    tution_text_tc,
                    null, null);
            recordList.add(tutionInfo);
        } else {
            tution_text_en = tution_text_en + "<br>" + getString(R.string.ETutitionFeeRemark);
            tution_text_tc = tution_text_tc + "<br>" + getString(R.string.TTutitionFeeRemark);
            tutionInfo = new SearchProgrammeViewInfo(R.string.TuitionFee,
                    tution_text_en,
                    tution_text_tc,
                    null, null);
            recordList.add(tutionInfo);
        }

        // When the app is in Simplified Chinese at build time, the Chinese link comes from the _sc
        // column instead. Empty URLs become null, and since only a non-null url_en makes a row
        // clickable, an empty English URL leaves the row without a link. The row is skipped when
        // both texts are empty.
        String govtSubsidy_en = result.get(Columns.govt_subsidy_en.ordinal());
        String govtSubsidy_tc = result.get(Columns.govt_subsidy_tc.ordinal());
        String govtSubsidyUrl_en = result.get(Columns.govt_subsidy_url_en.ordinal());
        String govtSubsidyUrl_tc = (language == NavigatorLanguage.SIMPLIFIED_CHINESE) ? result.get(Columns.govt_subsidy_url_sc.ordinal()) : result.get(Columns.govt_subsidy_url_tc.ordinal());
        if (govtSubsidyUrl_en.equals("")) govtSubsidyUrl_en = null;
        if (govtSubsidyUrl_tc.equals("")) govtSubsidyUrl_tc = null;
        if (!(govtSubsidy_en.equals("") && govtSubsidy_tc.equals(""))) {
            SearchProgrammeViewInfo govtSubsidyInfo = new SearchProgrammeViewInfo(R.string.GovernmentSubsidyScheme, govtSubsidy_en, govtSubsidy_tc, govtSubsidyUrl_en, govtSubsidyUrl_tc);
            recordList.add(govtSubsidyInfo);
        }

        // is_self_financing is parsed as an integer, and a non-numeric value throws
        // NumberFormatException. 0 maps to the "no" strings and any other number to the "yes"
        // strings, using separate English and Chinese resources for the two languages.
        String eyes = getString(R.string.EYes);
        String eno = getString(R.string.ENo);
        String tyes = getString(R.string.TYes);
        String tno = getString(R.string.TNo);
        String selfFinance_en = result.get(Columns.is_self_financing.ordinal());
        selfFinance_en = (Integer.parseInt(selfFinance_en) == 0) ? eno : eyes;
        String selfFinance_tc = result.get(Columns.is_self_financing.ordinal());
        selfFinance_tc = (Integer.parseInt(selfFinance_tc) == 0) ? tno : tyes;
        SearchProgrammeViewInfo selfFinanceInfo = new SearchProgrammeViewInfo(R.string.IsPubliclyFunded, selfFinance_en, selfFinance_tc, null, null);
        recordList.add(selfFinanceInfo);

        // The link text also serves as the link target, so the row shows the address and opens it.
        String relevantLink_en = result.get(Columns.relevant_link_en.ordinal());
        String relevantLink_tc = result.get(Columns.relevant_link_tc.ordinal());
        SearchProgrammeViewInfo linkInfo = new SearchProgrammeViewInfo(R.string.RelevantLink, relevantLink_en, relevantLink_tc, relevantLink_en, relevantLink_tc);
        recordList.add(linkInfo);

        // course_lupdate_since is Unix seconds from the query's strftime('%s'). A parse failure
        // leaves 0.
        String infoLUpdateSince_str = result.get(Columns.course_lupdate_since.ordinal());
        long _infoLUpdateSince = 0;
        try {
            _infoLUpdateSince = Long.parseLong(infoLUpdateSince_str);
        } catch (Exception e) {
        }
        Calendar c = Calendar.getInstance();
        // strftime reads the stored time as UTC. Multiplying by 1000 gives milliseconds, and
        // subtracting the device's zone and daylight offsets cancels the offset that formatting in
        // local time adds back. With a +8h zone, stored midnight is moved back 8h and then shown
        // as midnight again, so the stored calendar day is displayed on any device. Locale.US
        // gives English month names in both languages.
        Date date = new Date(_infoLUpdateSince * 1000 - (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)));
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        String infoLUpdateSinceEN = sdf.format(date);
        String infoLUpdateSinceTC = sdf.format(date);
        SearchProgrammeViewInfo historyInfo = new SearchProgrammeViewInfo(R.string.InformationLastUpdate, infoLUpdateSinceEN, infoLUpdateSinceTC, null, null);
        recordList.add(historyInfo);

        //====
        //Minimum Entrance Requirement
        //====
        SearchProgrammeViewSeparator minimumEntryRequirement = new SearchProgrammeViewSeparator(idSectionTitles[2]);
        // Second section, holding the requirement and remark texts from the course_requirement
        // join.
        recordList.add(minimumEntryRequirement);
        content_en = result.get(Columns.requirement_en.ordinal());
        content_en = fixLineBreaks(content_en);
        content_tc = result.get(Columns.requirement_tc.ordinal());
        content_tc = fixLineBreaks(content_tc);
        SearchProgrammeViewInfo hkdseRequirment = new SearchProgrammeViewInfo(R.string.HKDSERequirements, content_en, content_tc, null, null);
        recordList.add(hkdseRequirment);

        content_en = result.get(Columns.remark_en.ordinal());
        content_en = fixLineBreaks(content_en);
        content_tc = result.get(Columns.remark_tc.ordinal());
        content_tc = fixLineBreaks(content_tc);
        SearchProgrammeViewInfo remark = new SearchProgrammeViewInfo(R.string.Remarks, content_en, content_tc, null, null);
        recordList.add(remark);

        //====
        //Admission Information
        //====
        String admission_en = null;
        String admission_tc = null;
        String url = null;
        if (aryAdmission != null) {
            admission_en = fixLineBreaks(aryAdmission.get(AdmissionColumns.admission_remark_en.ordinal()));
            admission_tc = fixLineBreaks(aryAdmission.get(AdmissionColumns.admission_remark_tc.ordinal()));
            url = aryAdmission.get(AdmissionColumns.admission_related_link.ordinal());
        }
        // The admission section is added if there is at least one admission-name group, a
        // non-empty remark in either language, or a non-empty link.
        if (aryAdmissionNames != null && aryAdmissionNames.size() > 0 ||
                (admission_en != null && admission_en.length() > 0) ||
                (admission_tc != null && admission_tc.length() > 0) ||
                (url != null && url.length() > 0)) {
            SearchProgrammeViewSeparator admissionInforation = new SearchProgrammeViewSeparator(idSectionTitles[3]);
            recordList.add(admissionInforation);
            // One record per admission title. The names and ids in the grouped columns line up by
            // position. Splitting with limit -1 keeps trailing empty names, so "A\n" gives ["A",
            // ""] rather than ["A"], and index alignment with the id list holds.
            for (ArrayList<String> item : aryAdmissionNames) {
                String admissionTitle_en = item.get(AdmissionNameColumns.admission_title_en.ordinal());
                String admissionTitle_tc = item.get(AdmissionNameColumns.admission_title_tc.ordinal());
                String admission_name_en = item.get(AdmissionNameColumns.admission_name_en_grouped.ordinal());
                String admission_name_tc = item.get(AdmissionNameColumns.admission_name_tc_grouped.ordinal());
                String admission_name_id = item.get(AdmissionNameColumns.admission_name_id_grouped.ordinal());
                String[] itemListEn = admission_name_en.split("\n", -1);
                String[] itemListTc = admission_name_tc.split("\n", -1);
                String[] item_ID = admission_name_id.split(",");
                String name_en = null;
                String name_tc = null;
                for (int index = 0; index < item_ID.length; index++) {
                    String group_id = item_ID[index];
                    // Position of this admission name within the grade list
                    int gradeIndex = aryAdmissionNameIDs.indexOf(group_id);
                    // Ids missing from the admission's list, or lacking a grade at that position,
                    // add nothing.
                    if (gradeIndex != -1 && gradeIndex < aryAdmissionGrades.length) {
                        String name_item_en = itemListEn[index];
                        String name_item_tc = itemListTc[index];
                        String grade = aryAdmissionGrades[gradeIndex];
                        // The first match starts the text and later matches add a "<br>" line
                        // each. A line reads "name : grade", or just the grade when the name is
                        // empty. For example, "English : 4<br>Maths : 2".
                        if (name_en == null) {
                            // First entry
                            if (name_item_en.length() > 0) {
                                name_en = String.format("%s : %s", name_item_en, grade);
                            } else {
                                name_en = grade;
                            }
                        } else {
                            // Further entries (line break)
                            if (name_item_en.length() > 0) {
                                name_en = name_en + String.format("<br>%s : %s", name_item_en, grade);
                            } else {
                                name_en = name_en + String.format("<br>%s", grade);
                            }
                        }
                        if (name_tc == null) {
                            // First entry
                            if (name_item_tc.length() > 0) {
                                name_tc = String.format("%s : %s", name_item_tc, grade);
                            } else {
                                name_tc = grade;
                            }
                        } else {
                            // Further entries (line break)
                            if (name_item_tc.length() > 0) {
                                name_tc = name_tc + String.format("<br>%s : %s", name_item_tc, grade);
                            } else {
                                name_tc = name_tc + String.format("<br>%s", grade);
                            }
                        }
                    }
                }
                // If no id matched, the names stay null and the row draws empty content.
                SearchProgrammeViewAdmissionInfo admissionInfo = new SearchProgrammeViewAdmissionInfo(1, admissionTitle_en, admissionTitle_tc, name_en, name_tc, null, null);
                recordList.add(admissionInfo);
            }


            // Remark
            if ((admission_en != null && admission_en.length() > 0) ||
                    (admission_tc != null && admission_tc.length() > 0)) {
                // Added when either language has a remark. A null side is shown as empty by
                // getView.
                SearchProgrammeViewInfo admissionRemark = new SearchProgrammeViewInfo(R.string.AdmissionRemarks, admission_en, admission_tc, null, null);
                recordList.add(admissionRemark);
            }
            // Related link
            if (url != null && url.length() > 0) {
                // The related link fills every field, so the address is both the shown text and
                // the link target.
                SearchProgrammeViewInfo admissionRelatedLink = new SearchProgrammeViewInfo(R.string.AdmissionRelatedLink, url, url, url, url);
                recordList.add(admissionRelatedLink);
            }
        }

        //====
        //Statistics
        //====
        if (showStatistics) {
            // The statistics section is added when show_statistics is set, even if no statistics
            // row was found. In that case a placeholder with haveStatistic false is added.
            SearchProgrammeViewSeparator statistics = new SearchProgrammeViewSeparator(idSectionTitles[4]);
            recordList.add(statistics);
            if (this.statistics == null) {
                SearchProgrammeViewStatistics stati = new SearchProgrammeViewStatistics(false, null, null, null, null, null, null);
                recordList.add(stati);
            } else {
                String statisticsTitle_en = this.statistics.get(StatisticsColumns.statistics_title_en.ordinal());
                String statisticsTitle_tc = this.statistics.get(StatisticsColumns.statistics_title_tc.ordinal());
                String statisticsDesc_en = this.statistics.get(StatisticsColumns.statistics_desc_en.ordinal());
                String statisticsDesc_tc = this.statistics.get(StatisticsColumns.statistics_desc_tc.ordinal());
                // The same actual value is used for both languages, followed by " *".
                String actualValue_en = this.statistics.get(StatisticsColumns.actual_value.ordinal());
                String actualValue_tc = this.statistics.get(StatisticsColumns.actual_value.ordinal());
                actualValue_en = String.format("%s *", actualValue_en);
                actualValue_tc = String.format("%s *", actualValue_tc);
                SearchProgrammeViewStatistics stati = new SearchProgrammeViewStatistics(true, statisticsTitle_en, statisticsTitle_tc, statisticsDesc_en, statisticsDesc_tc, actualValue_en, actualValue_tc);
                recordList.add(stati);
            }
        }

        // Adapter
        searchProgrammeViewAdapter = new SearchProgrammeViewAdapter(getActivity(), android.R.layout.simple_list_item_1, (ArrayList<SearchProgrammeViewRecord>) recordList);

        // Bookmark button
        if (BookmarkManager.sharedManager().contatinsBookmark(bookmark)) {
            // The button is hidden when BookmarkManager already holds this bookmark.
            btnBookmark.setVisibility(View.INVISIBLE);
        } else {
            btnBookmark.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Turns three line-break forms into "<br>" for Html.fromHtml: the literal text
     * backslash-r-backslash-n, the literal text backslash-n, and a real newline. The paired form
     * is listed first so literal "\r\n" text becomes one <br> instead of leaving "\r" behind. For
     * example, the stored text A\nB becomes "A<br>B". A null input returns null.
     */
    String fixLineBreaks(String source) {
        String str = null;
        if (source != null) {
            str = source.replaceAll("\\\\r\\\\n|\\\\n|\\n", "<br>");
        }
        return str;
    }

    // Doubles single quotes for use inside an SQL string literal
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil. null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs the queries in a fixed order: course, area of study, statistics, admission and
     * admission names. It stores each result in a field, creates the bookmark, and finally calls
     * createUI. The later queries and the bookmark read values from result, so the course query
     * must come first.
     */
    private void loadProgrammeData() {
        ArrayList<ArrayList<String>> results = null;

        Log.i(TAG, "hi5");
        // Check back page
        String condition;
        // From the bookmark page, or when SearchManager has no course code, the course is matched
        // by BookmarkManager's code and institution among rows whose source is not 2. Otherwise it
        // is matched by SearchManager's course id and institution, restricted to source 2 for QR
        // results and to the other sources in all other cases.
        if (backPage == BOOKMARK_PAGE) {
            condition = "" + String.format(" AND a.source_id <> 2 AND a.course_code = '%s' AND a.institution_id = %d ", escapeSql(BookmarkManager.sharedManager().courseCode), BookmarkManager.sharedManager().institutionID);
        } else if (SearchManager.sharedManager().courseCode == null) {
            condition = "" + String.format(" AND a.source_id <> 2 AND a.course_code = '%s' AND a.institution_id = %d ", escapeSql(BookmarkManager.sharedManager().courseCode), BookmarkManager.sharedManager().institutionID);
        } else {
            String sourceCondition = (SearchManager.sharedManager().searchResultCategory == SearchResultCategory.QR) ? " AND a.source_id = 2" : " AND a.source_id <> 2";
            String courseCondition = String.format(" AND a.course_id = %s AND a.institution_id = %d ", SearchManager.sharedManager().courseID, SearchManager.sharedManager().courseInstitutionID);
            condition = sourceCondition + courseCondition;

            Log.i(TAG, condition);
            Log.i(TAG, Integer.toString(SearchManager.sharedManager().courseID));
        }

        //====
        // SELECT course
        //====
        String sql = String.format("SELECT DISTINCT a.course_id, a.source_id, a.institution_id, a.level_study_id, a.delivery_mode_id, a.academic_year_id, a.course_code, "
                        + " a.course_name_en, a.course_name_tc, a.course_name_en2, a.course_name_tc2, a.course_name_en_link, a.course_name_tc_link, "
                        + " group_concat(a.exitaward_en, X'0A') AS exitaward_en, "
                        + " group_concat((CASE WHEN (a.exitaward_tc <> '') THEN a.exitaward_tc ELSE a.exitaward_en END), X'0A') AS exitaward_tc, "
                        + " group_concat(a.exitaward_link_en, X'0A') AS exitaward_link_en, "
                        + " group_concat((CASE WHEN (a.exitaward_link_tc <> '') THEN a.exitaward_link_tc ELSE a.exitaward_link_en END), X'0A') AS exitaward_link_tc, "
                        + " a.level_qf, "
                        + " a.duration_en, a.duration_tc, "
                        + " a.tution_fee, a.tution_fee_text_en, a.tution_fee_text_tc, "
                        + " a.is_self_financing, a.relevant_link_en, a.relevant_link_tc, a.show_statistics, a.statistics_id ,a.lupdate ,a.create_date "
                        + " ,a.course_lupdate AS information_lupdate "
                        + " ,strftime('%%s', a.course_lupdate) AS course_lupdate_since "
                        + " ,b.source_name_en "
                        + " ,c.institution_name_en ,c.institution_name_tc "
                        + " ,d.level_study_name_en ,d.level_study_name_tc "
                        + " ,e.delivery_mode_name_en ,e.delivery_mode_name_tc "
                        + " ,group_concat(DISTINCT a.area_study_id) AS area_study_id_grouped "
                        + " ,group_concat(DISTINCT a.other_area_study_id) AS other_area_study_id_grouped "
                        + " ,h.academic_year_name "
                        + " ,i.requirement_en ,i.requirement_tc "
                        + " ,i.remark_en ,i.remark_tc "
                        + " ,j.govt_subsidy_en ,j.govt_subsidy_tc "
                        + " ,j.govt_subsidy_url_en ,j.govt_subsidy_url_tc ,j.govt_subsidy_url_sc "
                        + " FROM course AS a"
                        + " LEFT JOIN source AS b ON b.source_id = a.source_id"
                        + " LEFT JOIN institution AS c ON c.institution_id = a.institution_id"
                        + " LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id"
                        + " LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id"
                        + " LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id"
                        + " LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id"
                        + " LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id"
                        + " LEFT JOIN course_requirement AS i ON i.course_id = a.course_id"
                        + " LEFT JOIN course_govt_subsidy AS j ON j.course_id = a.course_id"
                        + " WHERE a.row_status_id = 1"
                        + " AND a.course_status_id IN (2,3,4)"
                        + " %s"
                        + " GROUP BY a.course_code, a.institution_id", condition);

        // The query groups rows by course code and institution, and joins exit awards and their
        // links with newlines (X'0A'). The Chinese lists fall back to the English value per entry,
        // so both lists have the same count. The doubled %% keeps strftime's %s through
        // String.format. Only a result of exactly one row is used below.
        results = DBManager.sharedManager().execQuery(sql);
        if (results.size() == 1) {
            // The single matching course row, indexed by Columns from here on.
            result = results.get(0);

            //====
            // SELECT area_study (Area of Study)
            //====
            sql = String.format("SELECT group_concat(area_study_name_en, X'0A') AS area_study_name_en_grouped"
                            + ", group_concat(area_study_name_tc, X'0A') AS area_study_name_tc_grouped"
                            + " FROM area_study"
                            + " WHERE row_status_id = 1"
                            + " AND (area_study_id IN (%s) OR area_study_id IN (%s) )"
                            + " ORDER BY area_study_name_en ASC"
                            + ";"
                    , result.get(Columns.area_study_id_grouped.ordinal())
                    , result.get(Columns.other_area_study_id_grouped.ordinal())
            );
            // The comma-joined area ids from the course row fill the two IN lists, and the names
            // come back newline-joined in one row.
            results = DBManager.sharedManager().execQuery(sql);
            if (results.size() == 1)
                areaOfStudy = results.get(0);

            //====
            // SELECT statistics (Statistics)
            //====
            showStatistics = (Integer.parseInt(result.get(Columns.show_statistics.ordinal()).toString()) == 0) ? false : true;
            // The statistics query runs only when statistics are enabled and the id is positive.
            // In every other case, including a result that is not exactly one row, statistics is
            // set to null.
            int statisticsID = Integer.parseInt(result.get(Columns.statistics_id.ordinal()).toString());
            if (showStatistics && statisticsID > 0) {
                String statisticsCondition = String.format(" AND statistics_id = %d", statisticsID);
                sql = String.format("SELECT statistics_category_en, statistics_category_tc, statistics_title_en, statistics_title_tc, statistics_desc_en, statistics_desc_tc, actual_value "
                                + " FROM statistics"
                                + " WHERE row_status_id = 1 %s",
                        statisticsCondition);
                results = DBManager.sharedManager().execQuery(sql);
                if (results.size() == 1) {
                    this.statistics = results.get(0);
                } else {
                    this.statistics = null;
                }
            } else {
                this.statistics = null;
            }
        }


        //====
        // SELECT admission (Admission)
        //====
        sql = String.format("SELECT admission_id, group_admission_name_id, group_admission_grade, admission_remark_en, admission_remark_tc, admission_related_link"
                        + " FROM admission"
                        + " WHERE row_status_id = 1 "
                        + " %s",
                String.format(" AND course_id = %s", result.get(Columns.course_id.ordinal())));
        // Admission data is looked up by the course's id, and only a single matching row is kept.
        results = DBManager.sharedManager().execQuery(sql);
        if (results.size() == 1) {
            this.aryAdmission = results.get(0);

            //====
            // SELECT admission_name (Admission name)
            //====
            sql = String.format("SELECT b.admission_title_id"
                            + ", a.admission_title_en"
                            + ", a.admission_title_tc"
                            + ",group_concat(b.admission_name_id) AS admission_name_id_grouped"
                            + ",group_concat(b.admission_name_en, X'0A') AS admission_name_en_grouped"
                            + ",group_concat(b.admission_name_tc, X'0A') AS admission_name_tc_grouped"
                            + " FROM " +
                            " admission_name b" +
                            " LEFT JOIN admission_title a ON a.admission_title_id = b.admission_title_id AND a.row_status_id = 1" +
                            " WHERE b.row_status_id = 1" +
                            " AND b.admission_name_id IN (%s)" +
                            " GROUP BY b.admission_title_id, a.admission_title_en, a.admission_title_tc" +
                            " ORDER BY b.admission_name_id"
                    , this.aryAdmission.get(AdmissionColumns.group_admission_name_id.ordinal()));
            // Names are fetched for every id in the admission's comma list and grouped one row per
            // title, with names and ids joined in matching order.
            results = DBManager.sharedManager().execQuery(sql);
            this.aryAdmissionNames = results;

            // Ids and grades are split from the same admission row so createUI can pair them by
            // position.
            this.aryAdmissionNameIDs = new ArrayList<String>(Arrays.asList(this.aryAdmission.get(AdmissionColumns.group_admission_name_id.ordinal()).split(",")));
            this.aryAdmissionGrades = this.aryAdmission.get(AdmissionColumns.group_admission_grade.ordinal()).split(",");
        } else {
            // Without a single admission row, the admission fields are cleared, so createUI shows
            // only what the course row provides.
            this.aryAdmission = null;
            this.aryAdmissionNames = null;
            this.aryAdmissionGrades = null;
        }

        // Create bookmark instance
        int courseID = 0;
        String courseCode = null;
        int institutionID = 0;

        // The bookmark is created only on the first load in this fragment instance. Ids are parsed
        // from the course row's text columns.
        if (this.bookmark == null) {
            courseID = Integer.parseInt(result.get(Columns.course_id.ordinal()));
            courseCode = result.get(Columns.course_code.ordinal());
            institutionID = Integer.parseInt(result.get(Columns.institution_id.ordinal()));
            bookmark = new Bookmark(courseID, courseCode, institutionID);
        }

        // Builds the record list and adapter from the fields filled above. buildUI attaches the
        // result later.
        createUI();
    }
}
