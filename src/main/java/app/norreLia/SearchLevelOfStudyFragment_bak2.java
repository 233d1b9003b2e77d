/*
 * Shows a search-results screen that counts matching programmes in four level-and-funding buckets
 * plus two further sections, and passes the chosen bucket on to the next screen.
 * loadSearchLevelOfStudyData builds one SQL filter from the area, institution and keyword settings
 * held in the shared SearchManager. It runs three counting queries through DBManager and turns the
 * totals into a ten-row list of separators and count rows. buildUI must follow each load, because
 * loading only creates the adapter and buildUI is what puts it on the ListView. Tapping an enabled
 * row writes the keywords, category, funding flag and matching course IDs into SearchManager
 * before pushing the next fragment, which reads them from there. A static helper also shows a
 * dialog that can open a URL through an ACTION_VIEW intent.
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

/**
 * Fragment whose four public ID strings are filled by each load and copied into
 * SearchManager.courseIDs by the row click handler in onCreateView.
 */
public class SearchLevelOfStudyFragment_bak2 extends BaseFragment implements SearchDelegate {
    /**
     * Comma-separated course IDs from the rows the main query returns with level 2 and a nonzero
     * funding flag. It is null when the latest load found no such row, so the next screen then
     * receives null rather than an empty string.
     */
    public String strPubliclyFunded_Bachelor_IDs;
    /**
     * Same as above for funded rows with level 1 or 3; the IDs of both levels are joined into this
     * one string.
     */
    public String strPubliclyFunded_Asso_HiDip_IDs;
    /**
     * Course IDs for level 2 rows whose funding flag is 0, built the same way and null when none
     * were found.
     */
    public String strSelfFinancing_Bachelor_IDs;
    /**
     * Course IDs for unfunded rows with level 1 or 3, joined across both levels; null when none
     * were found.
     */
    public String strSelfFinancing_Asso_HiDip_IDs;
    /**
     * Header string resource IDs for the four separators, in list order.
     * loadSearchLevelOfStudyData reads indices 0 to 3, so a new section also needs a new title
     * here.
     */
    static int[] idSectionTitles = {
            R.string.NumberOfPubliclyFundedProgrammes,
            R.string.NumberOfSelfFinancingProgrammes,
            R.string.QR,
            R.string.YiJinDiplomaProgramme
    };
    /**
     * Looked up once in onCreateView; buildUI and removeSearchLevelOfStudyList both assume it is
     * already set.
     */
    private ListView listView;
    /**
     * Replaced with a new instance on every load, and null until the first load has run, which is
     * what isDataLoaded checks.
     */
    private SearchLevelOfStudyAdapter searchLevelOfStudyAdapter;
    /**
     * Sum of programme_count over the funded level 2 rows; set back to 0 at the start of every
     * load before summing.
     */
    private int publiclyFunded_Bachelor_Count;
    private int publiclyFunded_Asso_HiDip_Count;
    private int selfFinancing_Bachelor_Count;
    private int selfFinancing_Asso_HiDip_Count;
    private MenuItem nextItem;
    /**
     * The keyword box; its text is copied into SearchManager.keywords only when a row is tapped,
     * not while typing.
     */
    private EditText txtKeyword;
    /**
     * Rows from the main grouped count query, one list of column strings per row, read by index
     * through Columns.
     */
    private ArrayList<ArrayList<String>> result = null;
    /**
     * Rows from the single COUNT(*) query for source 2; only a result of exactly one row updates
     * qrCount.
     */
    private  ArrayList<ArrayList<String>> resultQR = null;
    /**
     * Count shown in the QR row. It is not reset at the start of a load, so if the query result is
     * not exactly one row the previous value stays.
     */
    private int qrCount;
    private  ArrayList<ArrayList<String>> resultYJD = null;
    /**
     * Count shown in the Yi Jin row; kept from the previous load in the same way as qrCount when
     * the result is not exactly one row.
     */
    private int yjdCount;


    /**
     * Each constant's ordinal matches the int type stored in a record: 0 separator, 1 count row, 2
     * link row. The last constant's ordinal, 3, is the number of view types the adapter reports,
     * so it must stay after the real types.
     */
    enum ListItemType {
        ListSeparator,
        ListItem,
        ListLink,
        ListItemTypeCount
    }

    /**
     * Ordinals give the column index in each row of the main query, so this order must match its
     * SELECT list: programme_count 0, level_study_id 1, is_publicityfunded 2, course_id_grouped 3.
     */
    enum Columns {
        programme_count,
        level_study_id,
        is_publicityfunded,
        course_id_grouped
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initRootView(R.layout.search_level_of_study_list, inflater, container);
        updateTitle();
        // Clearing the shared keywords each time the view is created means the first load below
        // always runs without a keyword clause, whatever an earlier search left there.
        SearchManager.sharedManager().keywords = "";
        txtKeyword = (EditText) findViewById(R.id.txtkeyword);
        // Focus goes to the keyword box so typing can start at once; the box is then filled with
        // the keywords just cleared, so it shows empty.
        txtKeyword.requestFocus();
        txtKeyword.setText(SearchManager.sharedManager().keywords);
        txtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled here, and it just hides the keyboard. The counts
                // are not rerun, because the keywords are read only when a row is tapped.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
                    // Returning true consumes Done so the editor does not apply its default
                    // action; any other action returns false and keeps its default handling.
                    return true;
                }
                return false;
            }
        });
        // The ID strings start out null; loadSearchLevelOfStudyData nulls them again before it
        // appends anything to them.
        strPubliclyFunded_Bachelor_IDs = null;
        strPubliclyFunded_Asso_HiDip_IDs = null;
        strSelfFinancing_Bachelor_IDs = null;
        strSelfFinancing_Asso_HiDip_IDs = null;
        listView = (ListView) findViewById(R.id.searchLevelOfStudy_listview);
        // Positions follow the record order built at the end of loadSearchLevelOfStudyData: 0
        // separator, 1 and 2 funded, 3 separator, 4 and 5 unfunded, 6 separator, 7 QR, 8
        // separator, 9 Yi Jin. isEnabled blocks separators and zero-count rows, so taps on them
        // never arrive here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Whatever is in the box at tap time becomes the search keywords for both the
                // recount below and the next screen.
                SearchManager.sharedManager().keywords = txtKeyword.getText().toString();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
                // Recounts with those keywords first, so the IDs handed on below match them.
                loadData();
                // Each case sets the category, funding flag and course IDs in SearchManager before
                // pushing, because the pushed fragment reads them from there.
                switch (position) {
                    case 1:
                    case 2:
                        // Positions 1 and 2 share the funded flag; the inner test picks the
                        // Bachelor or the higher-diploma/associate category and its ID string.
                        SearchManager.sharedManager().isPubliclyFunded = true;
                        if (position == 1) {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
                            SearchManager.sharedManager().courseIDs = strPubliclyFunded_Bachelor_IDs;
                        } else {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
                            SearchManager.sharedManager().courseIDs = strPubliclyFunded_Asso_HiDip_IDs;
                        }
                        // Passes null as the first argument and names the class to show; the
                        // search state travels through SearchManager, not through this call.
                        norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                        break;
                    case 4:
                    case 5:
                        // Positions 4 and 5 repeat the pattern above with the flag cleared and the
                        // unfunded ID strings.
                        SearchManager.sharedManager().isPubliclyFunded = false;
                        if (position == 4) {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
                            SearchManager.sharedManager().courseIDs = strSelfFinancing_Bachelor_IDs;
                        } else {
                            SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
                            SearchManager.sharedManager().courseIDs = strSelfFinancing_Asso_HiDip_IDs;
                        }
                        norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                        break;
                    case 7:
                        // The QR row clears the funding flag and opens a different fragment from
                        // the other rows.
                        SearchManager.sharedManager().isPubliclyFunded = false;
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.QR;
                        // courseIDs is set to null because the QR count query only counts rows and
                        // gathers no IDs to pass on.
                        SearchManager.sharedManager().courseIDs = null;
                        norreLia.sharedMainActivity().pushContentFragment(null, SearchQRProgrammeLevelFragment.class);
                        break;
                    case 9:
                        // The Yi Jin case sets no funding flag, so isPubliclyFunded keeps whatever
                        // value an earlier tap left in SearchManager.
                        SearchManager.sharedManager().searchResultCategory = SearchResultCategory.YJD;
                        SearchManager.sharedManager().courseIDs = null;
                        norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
                        break;
                    // Reached only for the separator positions 0, 3, 6 and 8, which isEnabled
                    // already disables.
                    default:
                        break;
                }
                // After the push, the counts and adapter are rebuilt from the keywords stored
                // above, so the list matches them on return to this screen.
                loadData();
                buildUI();
            }
        });
        // The first load runs before buildUI, which needs the adapter that the load creates.
        loadData();
        buildUI();
        return rootView;
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        // The title is assigned after the super call, so this string is the value title holds when
        // updateTitle returns.
        title = getLocalizedString(R.string.SearchResults);
    }

    /**
     * The only loading step is the synchronous database work in loadSearchLevelOfStudyData, which
     * also creates a new adapter.
     */
    @Override
    public void loadData() {
        loadSearchLevelOfStudyData();
    }

    @Override
    public boolean isDataLoaded() {
        // True once any load has run. removeSearchLevelOfStudyList empties the adapter but leaves
        // this field set, so the result stays true after a removal.
        return searchLevelOfStudyAdapter != null;
    }

    @Override
    public void buildUI() {
        // Installs the adapter from the latest load; calling it before any load sets a null
        // adapter and the list shows nothing.
        listView.setAdapter(searchLevelOfStudyAdapter);
    }

    /**
     * This recomputes all four category counts from zero. The same filter fragment, filters, is
     * appended to the main query, the QR count and the Yi Jin count, so all three sections use the
     * same filters.
     */
    public void loadSearchLevelOfStudyData() {
        // Counts start at zero because the loop below adds programme_count to them instead of
        // assigning it.
        publiclyFunded_Bachelor_Count = 0;
        publiclyFunded_Asso_HiDip_Count = 0;
        selfFinancing_Bachelor_Count = 0;
        selfFinancing_Asso_HiDip_Count = 0;
        // The ID strings must be null here, since the loop below treats null as "no IDs yet" and
        // appends with a leading comma otherwise.
        strPubliclyFunded_Bachelor_IDs = null;
        strPubliclyFunded_Asso_HiDip_IDs = null;
        strSelfFinancing_Bachelor_IDs = null;
        strSelfFinancing_Asso_HiDip_IDs = null;

        // Each clause added to filters begins with " AND ", so it can follow the fixed WHERE
        // conditions of all three queries; an empty string adds no condition.
        String filters = "";

        // areastudy
        if (SearchManager.sharedManager().areaOfStudyIDs != null &&
            SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
            // The same ID list is tested against both the main and the other area column. For
            // example, IDs [3, 7] give " AND (a.area_study_id IN (3,7) OR a.other_area_study_id IN
            // (3,7))".
            filters += String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
                    TextUtils.join(",",SearchManager.sharedManager().areaOfStudyIDs),
                    TextUtils.join(",",SearchManager.sharedManager().areaOfStudyIDs));
        }

        // institution
        if (SearchManager.sharedManager().institutionIDs != null &&
            SearchManager.sharedManager().institutionIDs.size() > 0) {
            // TextUtils.join puts commas between the IDs, so a list [4, 12] gives " AND
            // a.institution_id IN (4,12)".
            filters += String.format(" AND a.institution_id IN (%s)",
                    TextUtils.join(",",SearchManager.sharedManager().institutionIDs));
        }


        // keyword
        String keywords = SearchManager.sharedManager().keywords;

        // A null or empty keywords string adds no keyword clause at all.
        if(keywords == null || keywords.length() == 0) {
            // Skip keyword filtering
        } else {
            // s stays null until the first token is kept, which tells the join below whether a
            // space separator is needed.
            String s = null;
            // split(" ") yields an empty token for each extra space, so "of  nursing" gives "of",
            // "", "nursing".
            for ( String token : keywords.split(" ")) {
                // A token is dropped when it is all letters and two or three long, such as "of",
                // "art" or "BBA". The regex needs at least two characters, so a single letter like
                // "a" is kept, and so are "math", "C++" and any token with digits.
                if(token.matches("^[a-zA-Z][a-zA-Z\\s]+$") && token.length() < 4) {
                    // Short alphabetic words are skipped
                } else {
                    // Skips the empty tokens produced by repeated spaces, so the kept tokens end
                    // up separated by exactly one space.
                    if(token.length() > 0) {
                        if(s == null) {
                            s = String.format("%s", token);
                        } else {
                            // For "history of art" the kept tokens give s = "history", since "of"
                            // and "art" are both dropped.
                            s = s + String.format(" %s", token);
                        }
                    }
                }
            }

            String safe_keywords = "";
            int highSurrogate = 0;

            // This loop only builds safe_keywords. Characters above 127 are written as numeric
            // character references, and a high surrogate is held in highSurrogate until its low
            // surrogate arrives.
            for (int i = 0; s != null && i < s.length(); i++) {
                // charAt returns one UTF-16 unit, so a character above U+FFFF arrives as two
                // values handled by the branches below.
                int decimalunicode = s.charAt(i);

                if (!(highSurrogate == 0) && (0xDC00 <= decimalunicode && decimalunicode <= 0xDFFF)) {
                    // The pair is combined into one code point: D83D then DE00 gives 0x10000 +
                    // (0x3D << 10) + 0x200 = 65536 + 62464 + 512 = 128512, written as "&#128512;".
                    String code = "" + (0x10000 + ((highSurrogate-0xD800) << 10) + (decimalunicode-0xDC00));
                    safe_keywords += "&#" + code +";";

                    highSurrogate = 0;
                } else if (0xD800 <= decimalunicode && decimalunicode <= 0xDBFF) {
                    // A high surrogate writes nothing yet; its value is held until the next unit,
                    // which the first branch combines with it.
                    highSurrogate = decimalunicode;
                } else {
                    // Units up to 127 are copied unchanged; any other unit, for example 233, is
                    // written as "&#233;".
                    if (decimalunicode<=127) //ASCII
                    {
                        safe_keywords +=s.charAt(i);
                    }
                    else {
                        String code = ""+  decimalunicode;
                        safe_keywords += "&#" + code +";";
                    }
                }
            }

            // s is null when every token was dropped or keywords held only spaces; then no keyword
            // clause is added, so "of art" shows the same counts as an empty box.
            if(s == null || s.length() == 0) {

            } else {
                // Quotes are doubled so the keyword stays inside the SQL string literals
                s = s.replace("'", "''");
                // The branch is chosen on the whole phrase, not per token. "social work" is all
                // letters and spaces and takes the word-boundary patterns, while "C++", "year 2"
                // or a phrase with an apostrophe takes the substring patterns below.
                if (s.matches("^[a-zA-Z][a-zA-Z\\s]+$")) {
                    // Every %s is filled with the same s and every %% becomes the LIKE wildcard %.
                    // With s = "nursing", '%% %s,%%' becomes '% nursing,%', so the phrase must sit
                    // between the separators the patterns list: space, comma, hyphen, a closing or
                    // opening parenthesis, or the start or end of the field.
                    filters += String.format(" AND " +
                                    "( a.area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_en LIKE '%% %s,%%' " +
                                    "OR area_study_name_en LIKE '%%,%s %%' " +
                                    "OR area_study_name_en LIKE '%% %s)%%' " +
                                    "OR area_study_name_en LIKE '%% %s %%' " +
                                    "OR area_study_name_en LIKE '%%,%s,%%' " +
                                    "OR area_study_name_en LIKE '%% %s' " +
                                    "OR area_study_name_en LIKE '%s,%%' " +
                                    "OR area_study_name_en LIKE '%% %s-%%' " +
                                    "OR area_study_name_en LIKE '%%-%s %%' " +
                                    "OR area_study_name_en LIKE '%s %%' " +
                                    "OR area_study_name_en LIKE '%%(%s %%') " +

                                    "OR a.area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_tc LIKE '%% %s,%%' " +
                                    "OR area_study_name_tc LIKE '%%,%s %%' " +
                                    "OR area_study_name_tc LIKE '%% %s)%%' " +
                                    "OR area_study_name_tc LIKE '%% %s %%' " +
                                    "OR area_study_name_tc LIKE '%%,%s,%%' " +
                                    "OR area_study_name_tc LIKE '%% %s' " +
                                    "OR area_study_name_tc LIKE '%s,%%' " +
                                    "OR area_study_name_tc LIKE '%% %s-%%' " +
                                    "OR area_study_name_tc LIKE '%%-%s %%' " +
                                    "OR area_study_name_tc LIKE '%s %%' " +
                                    "OR area_study_name_tc LIKE '%%(%s %%') " +

                                    "OR a.other_area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_en LIKE '%% %s,%%' " +
                                    "OR area_study_name_en LIKE '%%,%s %%' " +
                                    "OR area_study_name_en LIKE '%% %s)%%' " +
                                    "OR area_study_name_en LIKE '%% %s %%' " +
                                    "OR area_study_name_en LIKE '%%,%s,%%' " +
                                    "OR area_study_name_en LIKE '%% %s' " +
                                    "OR area_study_name_en LIKE '%s,%%' " +
                                    "OR area_study_name_en LIKE '%% %s-%%' " +
                                    "OR area_study_name_en LIKE '%%-%s %%' " +
                                    "OR area_study_name_en LIKE '%s %%' " +
                                    "OR area_study_name_en LIKE '%%(%s %%') " +

                                    "OR a.other_area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_tc LIKE '%% %s,%%' " +
                                    "OR area_study_name_tc LIKE '%%,%s %%' " +
                                    "OR area_study_name_tc LIKE '%% %s)%%' " +
                                    "OR area_study_name_tc LIKE '%% %s %%' " +
                                    "OR area_study_name_tc LIKE '%%,%s,%%' " +
                                    "OR area_study_name_tc LIKE '%% %s' " +
                                    "OR area_study_name_tc LIKE '%s,%%' " +
                                    "OR area_study_name_tc LIKE '%% %s-%%' " +
                                    "OR area_study_name_tc LIKE '%%-%s %%' " +
                                    "OR area_study_name_tc LIKE '%s %%' " +
                                    "OR area_study_name_tc LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_code LIKE '%% %s,%%' " +
                                    "OR course_code LIKE '%%,%s %%' " +
                                    "OR course_code LIKE '%% %s)%%' " +
                                    "OR course_code LIKE '%% %s %%' " +
                                    "OR course_code LIKE '%%,%s,%%' " +
                                    "OR course_code LIKE '%% %s' " +
                                    "OR course_code LIKE '%s,%%' " +
                                    "OR course_code LIKE '%% %s-%%' " +
                                    "OR course_code LIKE '%%-%s %%' " +
                                    "OR course_code LIKE '%s %%' " +
                                    "OR course_code LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_en LIKE '%% %s,%%' " +
                                    "OR course_name_en LIKE '%%,%s %%' " +
                                    "OR course_name_en LIKE '%% %s)%%' " +
                                    "OR course_name_en LIKE '%% %s %%' " +
                                    "OR course_name_en LIKE '%%,%s,%%' " +
                                    "OR course_name_en LIKE '%% %s' " +
                                    "OR course_name_en LIKE '%s,%%' " +
                                    "OR course_name_en LIKE '%% %s-%%' " +
                                    "OR course_name_en LIKE '%%-%s %%' " +
                                    "OR course_name_en LIKE '%s %%' " +
                                    "OR course_name_en LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_tc LIKE '%% %s,%%' " +
                                    "OR course_name_tc LIKE '%%,%s %%' " +
                                    "OR course_name_tc LIKE '%% %s)%%' " +
                                    "OR course_name_tc LIKE '%% %s %%' " +
                                    "OR course_name_tc LIKE '%%,%s,%%' " +
                                    "OR course_name_tc LIKE '%% %s' " +
                                    "OR course_name_tc LIKE '%s,%%' " +
                                    "OR course_name_tc LIKE '%% %s-%%' " +
                                    "OR course_name_tc LIKE '%%-%s %%' " +
                                    "OR course_name_tc LIKE '%s %%' " +
                                    "OR course_name_tc LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_en2 LIKE '%% %s,%%' " +
                                    "OR course_name_en2 LIKE '%%,%s %%' " +
                                    "OR course_name_en2 LIKE '%% %s)%%' " +
                                    "OR course_name_en2 LIKE '%% %s %%' " +
                                    "OR course_name_en2 LIKE '%%,%s,%%' " +
                                    "OR course_name_en2 LIKE '%% %s' " +
                                    "OR course_name_en2 LIKE '%s,%%' " +
                                    "OR course_name_en2 LIKE '%% %s-%%' " +
                                    "OR course_name_en2 LIKE '%%-%s %%' " +
                                    "OR course_name_en2 LIKE '%s %%' " +
                                    "OR course_name_en2 LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_tc2 LIKE '%% %s,%%' " +
                                    "OR course_name_tc2 LIKE '%%,%s %%' " +
                                    "OR course_name_tc2 LIKE '%% %s)%%' " +
                                    "OR course_name_tc2 LIKE '%% %s %%' " +
                                    "OR course_name_tc2 LIKE '%%,%s,%%' " +
                                    "OR course_name_tc2 LIKE '%% %s' " +
                                    "OR course_name_tc2 LIKE '%s,%%' " +
                                    "OR course_name_tc2 LIKE '%% %s-%%' " +
                                    "OR course_name_tc2 LIKE '%%-%s %%' " +
                                    "OR course_name_tc2 LIKE '%s %%' " +
                                    "OR course_name_tc2 LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE exitaward_en LIKE '%% %s,%%' " +
                                    "OR exitaward_en LIKE '%%,%s %%' " +
                                    "OR exitaward_en LIKE '%% %s)%%' " +
                                    "OR exitaward_en LIKE '%% %s %%' " +
                                    "OR exitaward_en LIKE '%%,%s,%%' " +
                                    "OR exitaward_en LIKE '%% %s' " +
                                    "OR exitaward_en LIKE '%s,%%' " +
                                    "OR exitaward_en LIKE '%% %s-%%' " +
                                    "OR exitaward_en LIKE '%%-%s %%' " +
                                    "OR exitaward_en LIKE '%s %%' " +
                                    "OR exitaward_en LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE exitaward_tc LIKE '%% %s,%%' " +
                                    "OR exitaward_tc LIKE '%%,%s %%' " +
                                    "OR exitaward_tc LIKE '%% %s)%%' " +
                                    "OR exitaward_tc LIKE '%% %s %%' " +
                                    "OR exitaward_tc LIKE '%%,%s,%%' " +
                                    "OR exitaward_tc LIKE '%% %s' " +
                                    "OR exitaward_tc LIKE '%s,%%' " +
                                    "OR exitaward_tc LIKE '%% %s-%%' " +
                                    "OR exitaward_tc LIKE '%%-%s %%' " +
                                    "OR exitaward_tc LIKE '%s %%' " +
                                    "OR exitaward_tc LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_keyword LIKE '%% %s,%%' " +
                                    "OR course_keyword LIKE '%%,%s %%' " +
                                    "OR course_keyword LIKE '%% %s)%%' " +
                                    "OR course_keyword LIKE '%% %s %%' " +
                                    "OR course_keyword LIKE '%%,%s,%%' " +
                                    "OR course_keyword LIKE '%% %s' " +
                                    "OR course_keyword LIKE '%s,%%' " +
                                    "OR course_keyword LIKE '%% %s-%%' " +
                                    "OR course_keyword LIKE '%%-%s %%' " +
                                    "OR course_keyword LIKE '%s %%' " +
                                    "OR course_keyword LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE search_htmlunicode LIKE '%% %s,%%' " +
                                    "OR search_htmlunicode LIKE '%%,%s %%' " +
                                    "OR search_htmlunicode LIKE '%% %s)%%' " +
                                    "OR search_htmlunicode LIKE '%% %s %%' " +
                                    "OR search_htmlunicode LIKE '%%,%s,%%' " +
                                    "OR search_htmlunicode LIKE '%% %s' " +
                                    "OR search_htmlunicode LIKE '%s,%%' " +
                                    "OR search_htmlunicode LIKE '%% %s-%%' " +
                                    "OR search_htmlunicode LIKE '%%-%s %%' " +
                                    "OR search_htmlunicode LIKE '%s %%' " +
                                    "OR search_htmlunicode LIKE '%%(%s %%') " +

                                    "OR a.institution_id IN " +
                                    "(SELECT institution_id FROM institution " +
                                    "WHERE institution_name_en LIKE '%% %s,%%' " +
                                    "OR institution_name_en LIKE '%%,%s %%' " +
                                    "OR institution_name_en LIKE '%% %s)%%' " +
                                    "OR institution_name_en LIKE '%% %s %%' " +
                                    "OR institution_name_en LIKE '%%,%s,%%' " +
                                    "OR institution_name_en LIKE '%% %s' " +
                                    "OR institution_name_en LIKE '%s,%%' " +
                                    "OR institution_name_en LIKE '%% %s-%%' " +
                                    "OR institution_name_en LIKE '%%-%s %%' " +
                                    "OR institution_name_en LIKE '%s %%' " +
                                    "OR institution_name_en LIKE '%%(%s %%') " +

                                    "OR a.institution_id IN " +
                                    "(SELECT institution_id FROM institution " +
                                    "WHERE institution_name_tc LIKE '%% %s,%%' " +
                                    "OR institution_name_tc LIKE '%%,%s %%' " +
                                    "OR institution_name_tc LIKE '%% %s)%%' " +
                                    "OR institution_name_tc LIKE '%% %s %%' " +
                                    "OR institution_name_tc LIKE '%%,%s,%%' " +
                                    "OR institution_name_tc LIKE '%% %s' " +
                                    "OR institution_name_tc LIKE '%s,%%' " +
                                    "OR institution_name_tc LIKE '%% %s-%%' " +
                                    "OR institution_name_tc LIKE '%%-%s %%' " +
                                    "OR institution_name_tc LIKE '%s %%' " +
                                    "OR institution_name_tc LIKE '%%(%s %%') " +

                                    "OR a.institution_id IN " +
                                    "(SELECT institution_id FROM institution " +
                                    "WHERE institution_code LIKE '%% %s,%%' " +
                                    "OR institution_code LIKE '%%,%s %%' " +
                                    "OR institution_code LIKE '%% %s)%%' " +
                                    "OR institution_code LIKE '%% %s %%' " +
                                    "OR institution_code LIKE '%%,%s,%%' " +
                                    "OR institution_code LIKE '%% %s' " +
                                    "OR institution_code LIKE '%s,%%' " +
                                    "OR institution_code LIKE '%% %s-%%' " +
                                    "OR institution_code LIKE '%%-%s %%' " +
                                    "OR institution_code LIKE '%s %%' " +
                                    "OR institution_code LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course_requirement " +
                                    "WHERE elective_module_en LIKE '%% %s,%%' " +
                                    "OR elective_module_en LIKE '%%,%s %%' " +
                                    "OR elective_module_en LIKE '%% %s)%%' " +
                                    "OR elective_module_en LIKE '%% %s %%' " +
                                    "OR elective_module_en LIKE '%%,%s,%%' " +
                                    "OR elective_module_en LIKE '%% %s' " +
                                    "OR elective_module_en LIKE '%s,%%' " +
                                    "OR elective_module_en LIKE '%% %s-%%' " +
                                    "OR elective_module_en LIKE '%%-%s %%' " +
                                    "OR elective_module_en LIKE '%s %%' " +
                                    "OR elective_module_en LIKE '%%(%s %%') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course_requirement " +
                                    "WHERE elective_module_tc LIKE '%% %s,%%' " +
                                    "OR elective_module_tc LIKE '%%,%s %%' " +
                                    "OR elective_module_tc LIKE '%% %s)%%' " +
                                    "OR elective_module_tc LIKE '%% %s %%' " +
                                    "OR elective_module_tc LIKE '%%,%s,%%' " +
                                    "OR elective_module_tc LIKE '%% %s' " +
                                    "OR elective_module_tc LIKE '%s,%%' " +
                                    "OR elective_module_tc LIKE '%% %s-%%' " +
                                    "OR elective_module_tc LIKE '%%-%s %%' " +
                                    "OR elective_module_tc LIKE '%s %%' " +
                                    "OR elective_module_tc LIKE '%%(%s %%')" +
                                    ")",
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s);
                } else {
                    // The same fields are searched, but the patterns turn into '%s,%', '%s%',
                    // '%s)%' and '%s' with wildcards on both sides, so a row matches when the
                    // phrase appears anywhere in one of those fields.
                    filters += String.format(" AND " +
                                    "( a.area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_en LIKE '%%%s,%%' " +
                                    "OR area_study_name_en LIKE '%%%s%%' " +
                                    "OR area_study_name_en LIKE '%%%s)%%' " +
                                    "OR area_study_name_en LIKE '%%%s') " +

                                    "OR a.area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_tc LIKE '%%%s,%%' " +
                                    "OR area_study_name_tc LIKE '%%%s%%' " +
                                    "OR area_study_name_tc LIKE '%%%s)%%' " +
                                    "OR area_study_name_tc LIKE '%%%s') " +

                                    "OR a.other_area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_en LIKE '%%%s,%%' " +
                                    "OR area_study_name_en LIKE '%%%s%%' " +
                                    "OR area_study_name_en LIKE '%%%s)%%' " +
                                    "OR area_study_name_en LIKE '%%%s') " +

                                    "OR a.other_area_study_id IN " +
                                    "(SELECT area_study_id FROM area_study " +
                                    "WHERE area_study_name_tc LIKE '%%%s,%%' " +
                                    "OR area_study_name_tc LIKE '%%%s%%' " +
                                    "OR area_study_name_tc LIKE '%%%s)%%' " +
                                    "OR area_study_name_tc LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_code LIKE '%%%s,%%' " +
                                    "OR course_code LIKE '%%%s%%' " +
                                    "OR course_code LIKE '%%%s)%%' " +
                                    "OR course_code LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_en LIKE '%%%s,%%' " +
                                    "OR course_name_en LIKE '%%%s%%' " +
                                    "OR course_name_en LIKE '%%%s)%%' " +
                                    "OR course_name_en LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_tc LIKE '%%%s,%%' " +
                                    "OR course_name_tc LIKE '%%%s%%' " +
                                    "OR course_name_tc LIKE '%%%s)%%' " +
                                    "OR course_name_tc LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_en2 LIKE '%%%s,%%' " +
                                    "OR course_name_en2 LIKE '%%%s%%' " +
                                    "OR course_name_en2 LIKE '%%%s)%%' " +
                                    "OR course_name_en2 LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_name_tc2 LIKE '%%%s,%%' " +
                                    "OR course_name_tc2 LIKE '%%%s%%' " +
                                    "OR course_name_tc2 LIKE '%%%s)%%' " +
                                    "OR course_name_tc2 LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE exitaward_en LIKE '%%%s,%%' " +
                                    "OR exitaward_en LIKE '%%%s%%' " +
                                    "OR exitaward_en LIKE '%%%s)%%' " +
                                    "OR exitaward_en LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE exitaward_tc LIKE '%%%s,%%' " +
                                    "OR exitaward_tc LIKE '%%%s%%' " +
                                    "OR exitaward_tc LIKE '%%%s)%%' " +
                                    "OR exitaward_tc LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE course_keyword LIKE '%%%s,%%' " +
                                    "OR course_keyword LIKE '%%%s%%' " +
                                    "OR course_keyword LIKE '%%%s)%%' " +
                                    "OR course_keyword LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course " +
                                    "WHERE search_htmlunicode LIKE '%%%s,%%' " +
                                    "OR search_htmlunicode LIKE '%%%s%%' " +
                                    "OR search_htmlunicode LIKE '%%%s)%%' " +
                                    "OR search_htmlunicode LIKE '%%%s') " +

                                    "OR a.institution_id IN " +
                                    "(SELECT institution_id FROM institution " +
                                    "WHERE institution_name_en LIKE '%%%s,%%' " +
                                    "OR institution_name_en LIKE '%%%s%%' " +
                                    "OR institution_name_en LIKE '%%%s)%%' " +
                                    "OR institution_name_en LIKE '%%%s') " +

                                    "OR a.institution_id IN " +
                                    "(SELECT institution_id FROM institution " +
                                    "WHERE institution_name_tc LIKE '%%%s,%%' " +
                                    "OR institution_name_tc LIKE '%%%s%%' " +
                                    "OR institution_name_tc LIKE '%%%s)%%' " +
                                    "OR institution_name_tc LIKE '%%%s') " +

                                    "OR a.institution_id IN " +
                                    "(SELECT institution_id FROM institution " +
                                    "WHERE institution_code LIKE '%%%s,%%' " +
                                    "OR institution_code LIKE '%%%s%%' " +
                                    "OR institution_code LIKE '%%%s)%%' " +
                                    "OR institution_code LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course_requirement " +
                                    "WHERE elective_module_en LIKE '%%%s,%%' " +
                                    "OR elective_module_en LIKE '%%%s%%' " +
                                    "OR elective_module_en LIKE '%%%s)%%' " +
                                    "OR elective_module_en LIKE '%%%s') " +

                                    "OR a.course_id IN " +
                                    "(SELECT course_id FROM course_requirement " +
                                    "WHERE elective_module_tc LIKE '%%%s,%%' " +
                                    "OR elective_module_tc LIKE '%%%s%%' " +
                                    "OR elective_module_tc LIKE '%%%s)%%' " +
                                    "OR elective_module_tc LIKE '%%%s')" +
                                    ")",
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s,
                            s, s, s, s, s, s, s, s, s, s, s, s);
                }
            }
        }

        // The inner query keeps only course rows with status 1 and course status 2, 3 or 4 from
        // sources 1 and 3, plus the filters. It makes one row per course, institution, level and
        // funding group, with that group's course IDs joined by commas. The outer query then
        // counts those rows for each level and funding pair and joins their ID lists.
        String sql = String.format("SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped FROM " +
                "( " +
                "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, " +
                "group_concat(a.course_id, ',') AS course_id_grouped FROM course AS a WHERE a.row_status_id = 1 " +
                "AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s " +
                "GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded " +
                ") as b GROUP BY b.level_study_id, b.is_publicityfunded", filters);

        // Logs the full SQL with the filters, which shows exactly which clauses the current
        // settings produced.
        Log.i(TAG, sql);

        // Each row comes back as a list of column strings, read below by the Columns ordinals.
        result = DBManager.sharedManager().execQuery(sql);
        for (ArrayList<String> record : result) {
            // The count and level come back as text and are parsed to int before they are compared
            // and summed.
            int programmeCount = Integer.parseInt(record.get(Columns.programme_count.ordinal()));
            int levelStudyID = Integer.parseInt(record.get(Columns.level_study_id.ordinal()));
            // Any positive value of is_publicityfunded counts as funded; 0 goes to the unfunded
            // buckets.
            boolean isPubliclyFunded = Integer.parseInt(record.get(Columns.is_publicityfunded.ordinal())) > 0 ? true : false;
            String courseIDGrouped = record.get(Columns.course_id_grouped.ordinal());

            // Level 2 rows feed the Bachelor counts and levels 1 and 3 feed the
            // higher-diploma/associate counts; rows with any other level are counted in neither.
            if (levelStudyID == 2) {
                if (isPubliclyFunded) {
                    publiclyFunded_Bachelor_Count += programmeCount;
                    if(strPubliclyFunded_Bachelor_IDs == null) {
                        // The first matching row sets the string and later rows append ",ids".
                        strPubliclyFunded_Bachelor_IDs = courseIDGrouped;
                    } else {
                        strPubliclyFunded_Bachelor_IDs += String.format(",%s",courseIDGrouped);

                    }
                } else {
                    selfFinancing_Bachelor_Count += programmeCount;
                    if(strSelfFinancing_Bachelor_IDs == null) {
                        strSelfFinancing_Bachelor_IDs = courseIDGrouped;
                    } else {
                        strSelfFinancing_Bachelor_IDs += String.format(",%s",courseIDGrouped);
                    }
                }
            } else if (levelStudyID == 1 || levelStudyID == 3) {
                if (isPubliclyFunded) {
                    publiclyFunded_Asso_HiDip_Count += programmeCount;
                    if(strPubliclyFunded_Asso_HiDip_IDs == null) {
                        strPubliclyFunded_Asso_HiDip_IDs = courseIDGrouped;
                    } else {
                        // Funded levels 1 and 3 arrive as separate rows. Rows with counts 2 and 1
                        // and IDs "5,9" and "12" end as a count of 3 and the string "5,9,12", in
                        // the order the rows came back.
                        strPubliclyFunded_Asso_HiDip_IDs += String.format(",%s",courseIDGrouped);

                    }
                } else {
                    selfFinancing_Asso_HiDip_Count += programmeCount;
                    if(strSelfFinancing_Asso_HiDip_IDs == null) {
                        strSelfFinancing_Asso_HiDip_IDs = courseIDGrouped;
                    } else {
                        strSelfFinancing_Asso_HiDip_IDs += String.format(",%s",courseIDGrouped);

                    }
                }
            }
        }

        // Counts source 2 rows under the same status conditions and filters as the main query;
        // only a total is read, with no course IDs.
        String qrQuery = String.format("SELECT COUNT(*) FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s", filters);

        resultQR = DBManager.sharedManager().execQuery(qrQuery);
        // Only a one-row result updates qrCount; any other result leaves the value from the
        // previous load.
        if(resultQR != null) {
            if(resultQR.size() == 1) {
                qrCount = Integer.parseInt(resultQR.get(0).get(0));
            }
        }

        // The same count for source 4 rows, shown in the Yi Jin section.
        String yjdQuery = String.format("SELECT COUNT(*) FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 4 %s", filters);

        resultYJD = DBManager.sharedManager().execQuery(yjdQuery);
        if(resultYJD != null) {
            if(resultYJD.size() == 1) {
                yjdCount = Integer.parseInt(resultYJD.get(0).get(0));
            }
        }

        // load adapter
        ArrayList<SearchLevelOfStudyRecord> records = new ArrayList<>();
        // This order fixes the positions the click handler in onCreateView tests (1, 2, 4, 5, 7,
        // 9), so moving a row means changing that switch too. Type 0 marks separators and type 1
        // count rows, as in ListItemType.
        records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[0]));
        records.add(new SearchLevelOfStudyProgramme(1, R.string.BachelorDegree, publiclyFunded_Bachelor_Count));
        records.add(new SearchLevelOfStudyProgramme(1, R.string.HigherDiplomaOrAssociateDegree, publiclyFunded_Asso_HiDip_Count));
        records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[1]));
        records.add(new SearchLevelOfStudyProgramme(1, R.string.BachelorDegree, selfFinancing_Bachelor_Count));
        records.add(new SearchLevelOfStudyProgramme(1, R.string.HigherDiplomaOrAssociateDegree, selfFinancing_Asso_HiDip_Count));
        records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[2]));
        // The QR row carries the total from its own query; its arrow and click state follow that
        // number like the other count rows.
        records.add(new SearchLevelOfStudyProgramme(1, R.string.ProgrammesFromQualificationsRegister, qrCount));

        records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[3]));
        // The last row is the Yi Jin count, at position 9.
        records.add(new SearchLevelOfStudyProgramme(1, R.string.YiJinDiplomaProgramme, yjdCount));

        // A new adapter is made on every load, and the list shows it only after buildUI sets it.
        searchLevelOfStudyAdapter = new SearchLevelOfStudyAdapter(getActivity(),android.R.layout.simple_list_item_1,records);
    }

    /**
     * Adapter that lays out each record by its int type and enables only rows that lead somewhere.
     */
    public class SearchLevelOfStudyAdapter extends ArrayAdapter<SearchLevelOfStudyRecord> {
        /**
         * Holds the same list that was given to the superclass, so positions here line up with the
         * positions ArrayAdapter reports.
         */
        private ArrayList<SearchLevelOfStudyRecord> records;

        public SearchLevelOfStudyAdapter(Context context, int textViewResourceId,
                                         ArrayList<SearchLevelOfStudyRecord> objects) {
            super(context, textViewResourceId, objects);
            this.records = objects;
        }

        @Override
        public int getItemViewType(int position) {
            // The returned type must be below getViewTypeCount. ListView recycles a convertView
            // only among rows of the same type, which is why getView can reuse v without checking
            // its layout.
            return records.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            // The ordinal of ListItemTypeCount is 3, so the list supports view types 0, 1 and 2.
            return ListItemType.ListItemTypeCount.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view from the same type is reused as is; only its text and arrow are
            // reset below.
            View v = convertView;

            SearchLevelOfStudyRecord record = records.get(position);
            // A null record yields a null view instead of a layout.
            if (record == null) {
                return null;
            }

            if (record.type == 0) {
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Separators and count rows use different layouts, so each type inflates its
                    // own when nothing can be reused.
                    v = inflater.inflate(R.layout.search_level_of_study_separator, null);
                }
                SearchLevelOfStudySeparator separator = (SearchLevelOfStudySeparator)record;
                TextView txtSearchLevelOfStudyHeader = (TextView)v.findViewById(R.id.txtSearchLevelOfStudyHeader);
                // header is a string resource ID, so setText(int) looks the text up in the current
                // language each time the row is bound.
                txtSearchLevelOfStudyHeader.setText(separator.header);
            } else if (record.type == 1) {
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.search_level_of_study_listitem, null);
                }
                SearchLevelOfStudyProgramme programme = (SearchLevelOfStudyProgramme) record;
                TextView txtSearchLevelOfStudyProgrammeName = (TextView) v.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
                txtSearchLevelOfStudyProgrammeName.setText(programme.programmeName);
                TextView txtSearchLevelOfStudyNumOfCourse = (TextView) v.findViewById(R.id.txtSearchLevelOfStudyNumOfCourse);
                // Adding "" turns the count into a String; setText with a bare int would read it
                // as a string resource ID.
                txtSearchLevelOfStudyNumOfCourse.setText("" + programme.numOfCourse);
                ImageView searchLevelOfStudyItemArrow = (ImageView)v.findViewById(R.id.searchLevelOfStudyItemArrow);
                // The arrow shows only for rows with programmes. INVISIBLE keeps its space, so the
                // counts stay aligned in rows with and without an arrow.
                if (programme.numOfCourse > 0) {
                    searchLevelOfStudyItemArrow.setVisibility(View.VISIBLE);
                } else {
                    searchLevelOfStudyItemArrow.setVisibility(View.INVISIBLE);
                }
            }
            else if (record.type == 2) {
                // Type 2 rows use a third layout and show only the name, with no count or arrow.
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.search_level_of_study_listitem2, null);
                }
                SearchLevelOfStudyProgramme programme = (SearchLevelOfStudyProgramme)record;
                TextView txtSearchLevelOfStudyProgrammeName = (TextView)v.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
                txtSearchLevelOfStudyProgrammeName.setText(programme.programmeName);
            }
            return v;
        }

        /**
         * Decides which rows are tappable, so onItemClick only receives count rows with programmes
         * and type 2 rows.
         */
        @Override
        public boolean isEnabled(int position) {
            SearchLevelOfStudyRecord record = records.get(position);
            if (record.type == 0) {
                return false;
            }
            else if (record.type == 1) {
                // A count of 0 disables the row, so the click handler never passes an empty bucket
                // or a null ID string to the next screen.
                return ((SearchLevelOfStudyProgramme)record).numOfCourse != 0;
            }
            else if (record.type == 2) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * The records hold resource IDs rather than text, so rebinding alone shows them in the
         * current language.
         */
        public void languageUpdate() {
            notifyDataSetChanged();
        }

        /**
         * Empties the adapter's list and redraws, which leaves the list blank until a new load and
         * buildUI.
         */
        public void removeAll() {
            clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the current adapter and detaches it from the list; the adapter field stays set, so
     * isDataLoaded still reports true.
     */
    public void removeSearchLevelOfStudyList() {
        if (searchLevelOfStudyAdapter != null) {
            searchLevelOfStudyAdapter.removeAll();
        }
        listView.setAdapter(null);
    }

    /**
     * Base list record whose type value picks the layout and click rules in the adapter; the
     * subclasses add their content fields.
     */
    public class SearchLevelOfStudyRecord {
        public int type;

        public SearchLevelOfStudyRecord(int type) {
            this.type = type;
        }
    }

    /**
     * Separator record; header is the string resource ID of the section title.
     */
    public class SearchLevelOfStudySeparator extends SearchLevelOfStudyRecord {
        public int header;

        public SearchLevelOfStudySeparator(int type, int header) {
            super(type);
            this.header = header;
        }
    }

    /**
     * Count record; programmeName is a string resource ID and numOfCourse the count shown next to
     * it, which also decides the arrow and whether the row is enabled.
     */
    public class SearchLevelOfStudyProgramme extends SearchLevelOfStudyRecord {
        public int programmeName;
        public int numOfCourse;

        public SearchLevelOfStudyProgramme(int type, int programmeName, int numOfCourse) {
            super(type);
            this.programmeName = programmeName;
            this.numOfCourse = numOfCourse;
        }
    }

    /**
     * Redoes every piece of visible text that was set from a resource, so a language change shows
     * without reloading the data.
     */
    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        updateTitle();
        // The hint is set again from its resource so it follows the new language.
        txtKeyword.setHint(R.string.KeywordSearch);
        if (searchLevelOfStudyAdapter != null) {
            searchLevelOfStudyAdapter.languageUpdate();
        }
    }

    // dialog
    static Dialog dgbox;
    /**
     * These fields are static and shared, so a second call replaces the dialog and URL that the
     * button handlers use. The dialog is let go once it is dismissed.
     */
    static String dgurl;

    /**
     * Each call replaces the static URL and dialog, so the button handlers always act on the
     * latest dialog and the URL it shows.
     */
    static void showWebDialog(String url) {
        dgurl = url;
        dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
        // Setting the field back to null on dismiss releases the dialog whether it closed from a
        // button or from outside.
        dgbox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dgbox = null;
            }
        });
        // The no-title feature is requested before setContentView, since a window feature cannot
        // be requested once content has been set.
        dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dgbox.setContentView(R.layout.dialog_web);
        dgbox.show();

        norreLia navigator = norreLia.sharedMainActivity();

        TextView dialog_url = (TextView)dgbox.findViewById(R.id.DialogURL);
        // OpenInBrowserFormat gets the URL as its argument, so the dialog shows the address before
        // the user agrees to leave the app.
        dialog_url.setText(String.format(navigator.getString(R.string.OpenInBrowserFormat), dgurl));

        Button ok_btn = (Button)dgbox.findViewById(R.id.DialogOK);
        Button cancel_btn = (Button)dgbox.findViewById(R.id.DialogCancel);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // intent, for example with a scheme nothing is registered for.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
                    norreLia.sharedMainActivity().startActivity(intent);
                    // The dialog closes only after the intent starts; if no app can take it, the
                    // exception skips this line and the dialog stays open.
                    dgbox.dismiss();
                } catch (ActivityNotFoundException e) {
                    // The failure is only printed to the log; the user sees no message and can
                    // still press Cancel.
                    e.printStackTrace();
                }
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just closes the dialog, and the dismiss listener then clears the static
                // reference.
                dgbox.dismiss();
            }
        });
    }
}
