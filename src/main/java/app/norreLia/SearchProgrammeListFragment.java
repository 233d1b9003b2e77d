/*
 * Runs a programme search against the local database using criteria held in the SearchManager
 * singleton, then shows the hits as a header row followed by numbered programme rows. Tapping a
 * row opens a detail fragment, a YJD detail activity or, for QR results, a link-and-bookmark
 * dialog. onCreateView and the refresh item start a ReloadTask, whose background step calls
 * loadData to build and run the SQL and fill an adapter; its post step attaches that adapter in
 * buildUI. For Bachelor and higher-diploma searches, rows matching the stored HKDSE result move to
 * the front with a tick, and onResume offers a reload when that result object changes. The
 * selected row, the dialog and its URL are static fields that dialog buttons read when clicked.
 */
package app.norreLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

import java.util.ArrayList;

public class SearchProgrammeListFragment extends BaseFragment implements SearchDelegate {
	/**
	 * Each constant's ordinal is the index of that column in a result row, so the order must match
	 * every SELECT list in loadSearchProgrammeList. The two exit-award columns exist only when the
	 * SELECT lists all nine, as the QR, YJD and multi-word outer queries do.
	 */
	enum Columns { course_id, course_code, course_name_en, course_name_tc, institution_id, institution_name_en, institution_name_tc, exitaward_link_en, exitaward_link_tc };

	/**
	 * Ordinals double as adapter view types: ListHeader is 0, ListItem is 1, and the ordinal of
	 * ListItemTypeCount, 2, is what getViewTypeCount reports, so any new row type must be declared
	 * before it.
	 */
	enum ListItemType {
		ListHeader,
		ListItem,

		ListItemTypeCount,
	}

	/**
	 * Rows returned by DBManager.execQuery, one list of column strings per programme. List
	 * position p maps to row p - 1 because the header occupies position 0, and for Bachelor and
	 * higher-diploma searches the rows are reordered so HKDSE matches come first.
	 */
	private ArrayList<ArrayList<String>> result;
	
	private ListView listView;

	private SearchProgrammeListAdapter searchProgrammeListAdapter;

	/**
	 * Static so the bookmark dialog's button handlers, created later, can read the row tapped most
	 * recently.
	 */
	protected static ArrayList<String> selectedRow;

	/**
	 * URL shown in the bookmark dialog; the OK handler reads it at click time to build the browser
	 * intent.
	 */
	static String dgurl;

	/**
	 * Copied from SearchManager at the start of each load and then read by the click handler and
	 * by getView for item rows, so those follow the category of the last load rather than any
	 * later change in SearchManager.
	 */
	SearchResultCategory category;

	int idxCourseName;

	int idxInstitution;

	/**
	 * Indices, in the original query order, of rows whose course code matched the HKDSE result.
	 * After reordering only its size matters, since matched rows then fill result positions 0 to
	 * size - 1 and list positions 1 to size.
	 */
	ArrayList<Integer> indexSetForPassedResults;

	/**
	 * The title is assigned after the base class runs, so this localized value wins over any title
	 * set there.
	 */
	@Override
	protected void updateTitle() {
		super.updateTitle();
		title = getLocalizedString(R.string.SearchResults);
	}
	
	/**
	 * Inflates the layout, wires row taps, sets the title and starts a ReloadTask; the list stays
	 * empty until that task's onPostExecute attaches the adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.search_programme_list, inflater, container);
		
		setHasOptionsMenu(true);

		listView = (ListView)findViewById(R.id.searchProgrammeList_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Subtracting one skips the header at position 0; isEnabled keeps the header from
				// being clicked, so the index is never negative.
				selectedRow = result.get(position - 1);
				// QR rows open a dialog for the English exit-award link instead of a detail page,
				// and that dialog's bookmark button reads selectedRow.
				if(category == SearchResultCategory.QR) {
				Log.i(TAG, "hi1");
				String exitAwardLink = selectedRow.get(Columns.exitaward_link_en.ordinal());
				showBookmarkDialog(exitAwardLink);
				}
				else if(category == SearchResultCategory.YJD)
				{
					Log.i(TAG, "hi2");
					// parseInt throws NumberFormatException if the course_id column is not
					// numeric; the detail activity receives SEARCH_PAGE through the backPage
					// extra.
					SearchManager.sharedManager().courseID = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
					int backPage = SearchProgrammeViewFragment.SEARCH_PAGE;
					Intent intent = new Intent(getActivity().getBaseContext(),SearchYJDProgrammeViewActivity.class);
					intent.putExtra("backPage", backPage);
					startActivity(intent);
				}
				else
				{
				Log.i(TAG, "hi3");
				// Other categories store the institution ID, course code and course ID on
				// SearchManager first, then push the detail fragment with no arguments of its own.
				SearchManager.sharedManager().courseInstitutionID = Integer.parseInt(selectedRow.get(Columns.institution_id.ordinal()));
				SearchManager.sharedManager().courseCode = selectedRow.get(Columns.course_code.ordinal());
				SearchManager.sharedManager().courseID = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
				Log.i(TAG, selectedRow.get(Columns.course_id.ordinal()));
				int backPage = SearchProgrammeViewFragment.SEARCH_PAGE;
				norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeViewFragment.class);
				}
			}
		});

		updateTitle();
				
		// A fresh load runs each time the view is created; isDataLoaded is not consulted here.
		new ReloadTask(getActivity()).execute(new Void[0]);

		return rootView;
	}	

	/**
	 * Adds a refresh action only while this fragment is on top, so a covered instance contributes
	 * no item; its title joins the Refresh and AccessibilityButton strings from the main
	 * activity's resources.
	 */
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		if(menu!=null && isTopmostFragment()){
			MenuItem refreshItem = menu.add(Menu.NONE, R.id.searchRefresh, Menu.NONE, 
					norreLia.sharedMainActivity().getString(R.string.Refresh)+
					norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
			refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			refreshItem.setIcon(R.drawable.refresh);	
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the refresh item only while on top, re-running the full query and rebuilding the
		// adapter; other items go to the base class.
		if(item.getItemId()==R.id.searchRefresh && isTopmostFragment()){			
			new ReloadTask(getActivity()).execute(new Void[0]);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
		
	}	

	/**
	 * The local result shadows the field of the same name. The manager's current HKDSE result is
	 * compared by reference with the one used for the last matching: a different object, including
	 * null after a non-null one, triggers the reload prompt, while a null stored value means no
	 * matching ran and nothing is asked. Only Bachelor and higher-diploma searches take part,
	 * since only they reorder by HKDSE result.
	 */
	@Override public void onResume() {
		super.onResume();
		
		HKDSEResult result = HKDSEResultManager.sharedManager().result;
		
		if(category == SearchResultCategory.Bachelor ||
		   category == SearchResultCategory.HigherDiplomaOrAssociate) {
			if(this.hkdseResult != null && this.hkdseResult != result) {
				promptForReloadHKDSEResultMatching();        		
			}
		}
	}
	
	/**
	 * Runs loadData on a background thread between an indeterminate progress dialog and buildUI on
	 * the UI thread; the Context argument is not kept, and the dialog is created on the main
	 * activity.
	 */
	public class ReloadTask extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pd;
	    public ReloadTask(Context context) {

	    }
	    @Override
		protected void onPreExecute() {
	    	pd = new ProgressDialog(norreLia.sharedMainActivity(),R.style.NorreLiaAlertDialogStyle);
	    	pd.setMessage(getString(R.string.Loading));
	    	pd.setIndeterminate(true);
	    	pd.show();
	    }	    
	    @Override
		protected void onProgressUpdate(Integer... progress) {
	    }	    
	    /**
	     * The query and record building run here, off the UI thread, so loadSearchProgrammeList
	     * must not touch views.
	     */
	    @Override
		protected Void doInBackground(Void... params) {	
	    loadData();
	        return null;
	    }
	    /**
	     * Dismisses the progress dialog before attaching the adapter built by loadData; if the
	     * fragment had no activity during the load, buildUI attaches the adapter left from an
	     * earlier load, or none.
	     */
	    @Override
		protected void onPostExecute(Void result){
	    	pd.dismiss();
	    	buildUI();	    			    	
	    }

	}
	
	@Override
	public void loadData() {
		loadSearchProgrammeList();
	}
	
	/**
	 * True once any load has produced an adapter; a load that ran while the fragment had no
	 * activity leaves it unchanged.
	 */
	@Override
	public boolean isDataLoaded() {
		return searchProgrammeListAdapter != null;
	}
	
	@Override
	public void buildUI() {
		listView.setAdapter(searchProgrammeListAdapter);
	}

	/**
	 * Shared by every dialog in this class; button handlers read it when clicked, so they dismiss
	 * the dialog created most recently.
	 */
	static Dialog dgbox;
	
	/**
	 * Disclaimer dialog reached from the header's second button; it shows the notice text and
	 * closes on OK. Views are looked up only after setContentView, since findViewById searches
	 * that content.
	 */
	static void showAgreementDialog(){
		dgbox = new Dialog(norreLia.sharedMainActivity(),androidx.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog);
		dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dgbox.setContentView(R.layout.dialog_agree2);
		dgbox.show();

		TextView tv = (TextView)dgbox.findViewById(R.id.DialogAgreement);
		tv.setText(R.string.RelevantNoticeAgreement);
		
		Button b = (Button)(dgbox).findViewById(R.id.DialogOK);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dgbox.dismiss();
			}
		});	
	}
	
/**
 * Builds one SQL statement from SearchManager's keywords and filters, runs it, reorders for HKDSE
 * matching where needed and wraps the rows as adapter records. With several words, the first kept
 * word opens an outer SELECT plus an INNER JOIN subquery, later kept words add further INNER JOIN
 * subqueries aliased m<n> and joined on course_id, and the last word supplies the outer WHERE only
 * when every word was kept. Every subquery carries the same filters, so only courses matching each
 * kept word remain.
 */
public void loadSearchProgrammeList() {	
       
		category = SearchManager.sharedManager().searchResultCategory;
				
		StringBuilder areaOfStudyIDConstraint = new StringBuilder();
		
		String query = null;
		String qr_programme_and = null;
		String qkeywords =null;
		// Zero-based count of kept words, incremented before use; words.length also counts skipped
		// words, so noofword reaches words.length - 1 only when every word was kept.
		int noofword=-1;
		String keywords = SearchManager.sharedManager().keywords;
		if(keywords!=null && keywords.length()>0) {
			
				// Splitting on a single space means two spaces in a row yield an empty word, which
				// is passed over without advancing noofword.
				String[] words = keywords.split(" ");

					// A word is kept unless it is purely letters and two or three characters long;
					// a single letter such as "a" fails the two-character pattern and is kept. For
					// "art and design", only "design" is kept, and with words.length 3 it becomes
					// subquery m0 joined to the outer SELECT, which then has no WHERE of its own.
					for (String word : words) {
						// plain-letter words shorter than 4 characters are skipped
						if (!word.matches("^[a-zA-Z][a-zA-Z\\s]+$") || word.length() >= 4) {
						Log.i(TAG, String.valueOf(words.length));

						if (word.length() > 0) {
							// Doubling single quotes keeps an apostrophe inside the quoted SQL
							// literals, e.g. O'Neil becomes O''Neil.
							String qkeyword = String.format("%s", word.replace("'", "''"));

							++noofword;
							// multi-word searches nest one subquery per word via INNER JOIN
							String joinPrefix = null;
							// Single-word input uses a flat SELECT and needs no prefix. The first
							// kept word opens the outer SELECT and INNER JOIN (, a later word
							// opens another INNER JOIN (, and joinPrefix is null only for the last
							// word when every word was kept, because that word writes the outer
							// WHERE instead.
							if (words.length != 1) {
								if (noofword == 0) {
									joinPrefix = "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id INNER JOIN (";


								} else {
									if (noofword != words.length - 1) {


										joinPrefix = " INNER JOIN (";
									} else {
										joinPrefix = null;
									}
								}


							}

							// QR and YJD subqueries also select the two exit-award link columns.
							// The base value is the bare outer WHERE used by the last word; the
							// single-word and join cases overwrite it with a full SELECT, prefixed
							// by joinPrefix when several words were given. Each form ends with one
							// %s that receives the filters and keyword clause.
							if (category == SearchResultCategory.QR || category == SearchResultCategory.YJD) {
								query = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
								if (words.length == 1) {
									query = "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id " +
											"WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
								} else {
									if (noofword == 0 || noofword != words.length - 1) {
										query = joinPrefix + "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id " +
												"WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
									}
								}
							} else {
								// Other categories select seven columns, without the exit-award
								// links; the branching otherwise mirrors the QR and YJD case
								// above.
								query = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
								if (words.length == 1) {
									query = "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
								} else {
									if (noofword == 0 || noofword != words.length - 1) {
										query = joinPrefix + "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id " +
												"WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
									}
								}
							}


							// Rebuilt for each word so every subquery gets the shared filters
							// followed by only its own keyword clause.
							areaOfStudyIDConstraint = new StringBuilder();
							String courseIDs = SearchManager.sharedManager().courseIDs;							
							// An explicit course ID list overrides every other filter, including
							// the category filters; otherwise area, institution and category
							// conditions are ANDed together.
							if(courseIDs!=null && courseIDs.length()>0){
								areaOfStudyIDConstraint.append(String.format(" AND a.course_id IN (%s)", courseIDs));	
							}
							else{
								if(	SearchManager.sharedManager().areaOfStudyIDs!=null && 
									SearchManager.sharedManager().areaOfStudyIDs.size()>0 ) {
										// Either the primary or the secondary area of study may
										// match; both placeholders get the same comma-joined list,
										// e.g. IDs 3 and 7 give IN (3,7) twice.
										areaOfStudyIDConstraint.append(String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
										TextUtils.join(",",SearchManager.sharedManager().areaOfStudyIDs),
										TextUtils.join(",",SearchManager.sharedManager().areaOfStudyIDs)));	
								}
	
								if(	SearchManager.sharedManager().institutionIDs!=null && 
									SearchManager.sharedManager().institutionIDs.size()>0 ) {
										areaOfStudyIDConstraint.append(String.format(" AND a.institution_id IN (%s)",
										TextUtils.join(",",SearchManager.sharedManager().institutionIDs)));	
								}


								// Bachelor keeps sources 1 and 3 at study level 2 with the chosen
								// funding mode written as 1 or 0; higher diploma uses levels 1 or
								// 3 instead; QR keeps source 2 at the selected qualification
								// level; YJD keeps source 4.
								if (category==SearchResultCategory.Bachelor){
										areaOfStudyIDConstraint.append(String.format(" AND (a.source_id IN (1,3))"));
										areaOfStudyIDConstraint.append(String.format(" AND (a.level_study_id = 2)"));
										areaOfStudyIDConstraint.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded?1:0));

								} else if (category==SearchResultCategory.HigherDiplomaOrAssociate){
										areaOfStudyIDConstraint.append(String.format(" AND (a.source_id IN (1,3))"));
										areaOfStudyIDConstraint.append(String.format(" AND (a.level_study_id = 1 OR a.level_study_id = 3)"));
										areaOfStudyIDConstraint.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded?1:0));

								} else if (category==SearchResultCategory.QR){
										areaOfStudyIDConstraint.append(String.format(" AND (a.source_id = 2)"));
										areaOfStudyIDConstraint.append(String.format(" AND (a.level_qf = %d)", SearchManager.sharedManager().qrLevel));
								} else if (category==SearchResultCategory.YJD){
										areaOfStudyIDConstraint.append(String.format(" AND (a.source_id = 4)"));
								}
							}

							Boolean hascjk = true;
							// high holds a pending high surrogate from the previous unit, with 0
							// meaning none.
							int high = 0;
							qkeywords = "";

							for (int i = 0; i < qkeyword.length(); i++) {
								// Each UTF-16 unit is read alone, so a surrogate pair reaches the
								// surrogate branches; characters above 127 become "&#<code point>;"
								// entities and ASCII is copied as is.
								int c = qkeyword.charAt(i);
								if (high != 0 && 0xDC00 <= c && c <= 0xDFFF) {
									// Rebuilds a supplementary code point from a surrogate pair as
									// a decimal HTML entity, e.g. U+1F600 becomes "&#128512;".
									String h = "" + (0x10000 + ((high - 0xD800) << 10) + (c - 0xDC00));
									qkeywords += "&#" + h + ";";
									high = 0;
								} else if (0xD800 <= c && c <= 0xDBFF) {
									// A high surrogate produces no output by itself; it waits for
									// the following low surrogate.
									high = c;
								} else if (c <= 127) {
									qkeywords += qkeyword.charAt(i);
								} else {
									// A BMP character above 127 is written as its decimal UTF-16
									// value, e.g. U+00E9 gives "&#233;".
									String h = "" + c;
									qkeywords += "&#" + h + ";";
								}
							}
							qkeywords = qkeywords.replaceAll("\\&", "&");
							Log.i(TAG, qkeywords);
							// The keyword clause ANDs one parenthesised OR-group onto the filters,
							// searching area names, course codes, names, exit awards, keywords,
							// the HTML-entity search column, institution names and codes, and
							// elective modules through IN subqueries.
							if (qkeyword != null && qkeyword.length() > 0) {
								// Purely alphabetic keywords must appear as a whole word: each
								// column is tried with twelve LIKE patterns that need a space,
								// comma, hyphen, parenthesis or the string edge around the word.
								// For "design", "Art and design" matches through '% design' and
								// "Media (design)" through '%(design)%', while "Designer" does
								// not, and a value equal to the keyword alone matches none of the
								// patterns. The doubled %% is String.format's literal percent;
								// format ignores surplus arguments, but each new %s needs one.
								if (qkeyword.matches("^[a-zA-Z][a-zA-Z\\s]+$")) {

									areaOfStudyIDConstraint.append(String.format(""
 +
"" +
											" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%% %s,%%' OR area_study_name_en LIKE '%%,%s %%' OR area_study_name_en LIKE '%% %s)%%' OR area_study_name_en LIKE '%% %s %%' OR area_study_name_en LIKE '%%,%s,%%' OR area_study_name_en LIKE '%% %s' OR area_study_name_en LIKE '%s,%%' OR area_study_name_en LIKE '%% %s-%%' OR area_study_name_en LIKE '%%-%s %%' OR area_study_name_en LIKE '%s %%' OR area_study_name_en LIKE '%%(%s %%' OR area_study_name_en LIKE '%%(%s)%%')" +
											" OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%% %s,%%' OR area_study_name_tc LIKE '%%,%s %%' OR area_study_name_tc LIKE '%% %s)%%' OR area_study_name_tc LIKE '%% %s %%' OR area_study_name_tc LIKE '%%,%s,%%' OR area_study_name_tc LIKE '%% %s' OR area_study_name_tc LIKE '%s,%%' OR area_study_name_tc LIKE '%% %s-%%' OR area_study_name_tc LIKE '%%-%s %%' OR area_study_name_tc LIKE '%s %%' OR area_study_name_tc LIKE '%%(%s %%' OR area_study_name_tc LIKE '%%(%s)%%')" +
											" OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%% %s,%%' OR area_study_name_en LIKE '%%,%s %%' OR area_study_name_en LIKE '%% %s)%%' OR area_study_name_en LIKE '%% %s %%' OR area_study_name_en LIKE '%%,%s,%%' OR area_study_name_en LIKE '%% %s' OR area_study_name_en LIKE '%s,%%' OR area_study_name_en LIKE '%% %s-%%' OR area_study_name_en LIKE '%%-%s %%' OR area_study_name_en LIKE '%s %%' OR area_study_name_en LIKE '%%(%s %%' OR area_study_name_en LIKE '%%(%s)%%')" +
											" OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%% %s,%%' OR area_study_name_tc LIKE '%%,%s %%' OR area_study_name_tc LIKE '%% %s)%%' OR area_study_name_tc LIKE '%% %s %%' OR area_study_name_tc LIKE '%%,%s,%%' OR area_study_name_tc LIKE '%% %s' OR area_study_name_tc LIKE '%s,%%' OR area_study_name_tc LIKE '%% %s-%%' OR area_study_name_tc LIKE '%%-%s %%' OR area_study_name_tc LIKE '%s %%' OR area_study_name_tc LIKE '%%(%s %%' OR area_study_name_tc LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%% %s,%%' OR course_code LIKE '%%,%s %%' OR course_code LIKE '%% %s)%%' OR course_code LIKE '%% %s %%' OR course_code LIKE '%%,%s,%%' OR course_code LIKE '%% %s' OR course_code LIKE '%s,%%' OR course_code LIKE '%% %s-%%' OR course_code LIKE '%%-%s %%' OR course_code LIKE '%s %%' OR course_code LIKE '%%(%s %%' OR course_code LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%% %s,%%' OR course_name_en LIKE '%%,%s %%' OR course_name_en LIKE '%% %s)%%' OR course_name_en LIKE '%% %s %%' OR course_name_en LIKE '%%,%s,%%' OR course_name_en LIKE '%% %s' OR course_name_en LIKE '%s,%%' OR course_name_en LIKE '%% %s-%%' OR course_name_en LIKE '%%-%s %%' OR course_name_en LIKE '%s %%' OR course_name_en LIKE '%%(%s %%' OR course_name_en LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%% %s,%%' OR course_name_tc LIKE '%%,%s %%' OR course_name_tc LIKE '%% %s)%%' OR course_name_tc LIKE '%% %s %%' OR course_name_tc LIKE '%%,%s,%%' OR course_name_tc LIKE '%% %s' OR course_name_tc LIKE '%s,%%' OR course_name_tc LIKE '%% %s-%%' OR course_name_tc LIKE '%%-%s %%' OR course_name_tc LIKE '%s %%' OR course_name_tc LIKE '%%(%s %%' OR course_name_tc LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%% %s,%%' OR course_name_en2 LIKE '%%,%s %%' OR course_name_en2 LIKE '%% %s)%%' OR course_name_en2 LIKE '%% %s %%' OR course_name_en2 LIKE '%%,%s,%%' OR course_name_en2 LIKE '%% %s' OR course_name_en2 LIKE '%s,%%' OR course_name_en2 LIKE '%% %s-%%' OR course_name_en2 LIKE '%%-%s %%' OR course_name_en2 LIKE '%s %%' OR course_name_en2 LIKE '%%(%s %%' OR course_name_en2 LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%% %s,%%' OR course_name_tc2 LIKE '%%,%s %%' OR course_name_tc2 LIKE '%% %s)%%' OR course_name_tc2 LIKE '%% %s %%' OR course_name_tc2 LIKE '%%,%s,%%' OR course_name_tc2 LIKE '%% %s' OR course_name_tc2 LIKE '%s,%%' OR course_name_tc2 LIKE '%% %s-%%' OR course_name_tc2 LIKE '%%-%s %%' OR course_name_tc2 LIKE '%s %%' OR course_name_tc2 LIKE '%%(%s %%' OR course_name_tc2 LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%% %s,%%' OR exitaward_en LIKE '%%,%s %%' OR exitaward_en LIKE '%% %s)%%' OR exitaward_en LIKE '%% %s %%' OR exitaward_en LIKE '%%,%s,%%' OR exitaward_en LIKE '%% %s' OR exitaward_en LIKE '%s,%%' OR exitaward_en LIKE '%% %s-%%' OR exitaward_en LIKE '%%-%s %%' OR exitaward_en LIKE '%s %%' OR exitaward_en LIKE '%%(%s %%' OR exitaward_en LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%% %s,%%' OR exitaward_tc LIKE '%%,%s %%' OR exitaward_tc LIKE '%% %s)%%' OR exitaward_tc LIKE '%% %s %%' OR exitaward_tc LIKE '%%,%s,%%' OR exitaward_tc LIKE '%% %s' OR exitaward_tc LIKE '%s,%%' OR exitaward_tc LIKE '%% %s-%%' OR exitaward_tc LIKE '%%-%s %%' OR exitaward_tc LIKE '%s %%' OR exitaward_tc LIKE '%%(%s %%' OR exitaward_tc LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%% %s,%%' OR course_keyword LIKE '%%,%s %%' OR course_keyword LIKE '%% %s)%%' OR course_keyword LIKE '%% %s %%' OR course_keyword LIKE '%%,%s,%%' OR course_keyword LIKE '%% %s' OR course_keyword LIKE '%s,%%' OR course_keyword LIKE '%% %s-%%' OR course_keyword LIKE '%%-%s %%' OR course_keyword LIKE '%s %%' OR course_keyword LIKE '%%(%s %%' OR course_keyword LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%% %s,%%' OR search_htmlunicode LIKE '%%,%s %%' OR search_htmlunicode LIKE '%% %s)%%' OR search_htmlunicode LIKE '%% %s %%' OR search_htmlunicode LIKE '%%,%s,%%' OR search_htmlunicode LIKE '%% %s' OR search_htmlunicode LIKE '%s,%%' OR search_htmlunicode LIKE '%% %s-%%' OR search_htmlunicode LIKE '%%-%s %%' OR search_htmlunicode LIKE '%s %%' OR search_htmlunicode LIKE '%%(%s %%' OR search_htmlunicode LIKE '%%(%s)%%')" +
											" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%% %s,%%' OR institution_name_en LIKE '%%,%s %%' OR institution_name_en LIKE '%% %s)%%' OR institution_name_en LIKE '%% %s %%' OR institution_name_en LIKE '%%,%s,%%' OR institution_name_en LIKE '%% %s' OR institution_name_en LIKE '%s,%%' OR institution_name_en LIKE '%% %s-%%' OR institution_name_en LIKE '%%-%s %%' OR institution_name_en LIKE '%s %%' OR institution_name_en LIKE '%%(%s %%' OR institution_name_en LIKE '%%(%s)%%')" +
											" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%% %s,%%' OR institution_name_tc LIKE '%%,%s %%' OR institution_name_tc LIKE '%% %s)%%' OR institution_name_tc LIKE '%% %s %%' OR institution_name_tc LIKE '%%,%s,%%' OR institution_name_tc LIKE '%% %s' OR institution_name_tc LIKE '%s,%%' OR institution_name_tc LIKE '%% %s-%%' OR institution_name_tc LIKE '%%-%s %%' OR institution_name_tc LIKE '%s %%' OR institution_name_tc LIKE '%%(%s %%' OR institution_name_tc LIKE '%%(%s)%%')" +
											" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%% %s,%%' OR institution_code LIKE '%%,%s %%' OR institution_code LIKE '%% %s)%%' OR institution_code LIKE '%% %s %%' OR institution_code LIKE '%%,%s,%%' OR institution_code LIKE '%% %s' OR institution_code LIKE '%s,%%' OR institution_code LIKE '%% %s-%%' OR institution_code LIKE '%%-%s %%' OR institution_code LIKE '%s %%' OR institution_code LIKE '%%(%s %%' OR institution_code LIKE '%%(%s)%%')" +
											" OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%% %s,%%' OR elective_module_tc LIKE '%%,%s %%' OR elective_module_tc LIKE '%% %s)%%' OR elective_module_tc LIKE '%% %s %%' OR elective_module_tc LIKE '%%,%s,%%' OR elective_module_tc LIKE '%% %s' OR elective_module_tc LIKE '%s,%%' OR elective_module_tc LIKE '%% %s-%%' OR elective_module_tc LIKE '%%-%s %%' OR elective_module_tc LIKE '%s %%' OR elective_module_tc LIKE '%%(%s %%' OR elective_module_tc LIKE '%%(%s)%%'))" +
											"" +
											"",

											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,
											qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword,qkeyword));
								} else {
									// Other keywords, such as digits, mixed or non-Latin text, or
									// a single letter, match more loosely: a value must end with
									// the keyword or contain it followed by a comma, and
									// search_htmlunicode also accepts it anywhere. For "2D",
									// "Animation 2D" and "2D, 3D" match, while "2D Art" matches
									// only through search_htmlunicode. This branch also searches
									// elective_module_en, which the whole-word branch does not.
									areaOfStudyIDConstraint.append(String.format(" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%'   OR area_study_name_en LIKE '%%%s')" +
											" OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%'   OR area_study_name_tc LIKE '%%%s')" +
											" OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%'   OR area_study_name_en LIKE '%%%s')" +
											" OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%'   OR area_study_name_tc LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s,%%'   OR course_code LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s,%%'   OR course_name_en LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s,%%'   OR course_name_tc LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s,%%'   OR course_name_en2 LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s,%%'   OR course_name_tc2 LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s,%%'   OR exitaward_en LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s,%%'   OR exitaward_tc LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s,%%'   OR course_keyword LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s,%%' OR search_htmlunicode LIKE '%%%s%%'  OR search_htmlunicode LIKE '%%%s')" +
											" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s,%%'   OR institution_name_en LIKE '%%%s')" +
											" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s,%%'   OR institution_name_tc LIKE '%%%s')" +
											" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s,%%'   OR institution_code LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s,%%'   OR elective_module_en LIKE '%%%s')" +
											" OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s,%%'   OR elective_module_tc LIKE '%%%s'))",
											qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword,
											qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword,
											qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword, qkeyword));
								}
							}

							// The constraint is passed as a format argument, so its % wildcards
							// are inserted literally into the single %s rather than parsed again.
							String areaOfStudyIDConstraintString = areaOfStudyIDConstraint.toString();

							if (noofword == words.length) {
								query = String.format(query, areaOfStudyIDConstraintString);
							} else {
								query = String.format(query, areaOfStudyIDConstraintString);
							}

							// The first kept word starts the statement and later words are
							// appended. A word not in the last split position closes its subquery
							// with alias m<noofword>, e.g. ") m1 ON a.course_id = m1.course_id"
							// for the second kept word.
							if (qr_programme_and == null) {
								if (noofword != words.length - 1) {
									qr_programme_and = query + String.format(") m%d ON a.course_id = m%d.course_id", noofword, noofword);
								} else {
									qr_programme_and = query;
								}
							} else {
								qr_programme_and += query;
								if (noofword != words.length - 1) {
									qr_programme_and += String.format(") m%d ON a.course_id = m%d.course_id", noofword, noofword);
								}
							}
						} else {
							query = null;
						}
						}
					}
		}
		if(qr_programme_and == null){
			
			// With no keywords, or when every word was skipped, one flat query is built; QR and
			// YJD skip GROUP BY, while the others group by course and institution.
			category = SearchManager.sharedManager().searchResultCategory;
			// The flat query carries its own ORDER BY, and only the non-QR form adds GROUP BY,
			// whereas keyword statements get both appended below for every category.
			if(category == SearchResultCategory.QR || category == SearchResultCategory.YJD) {
				query = "SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id " +
						"WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s ORDER BY c.institution_name_en, a.course_name_en";
			}else {
				query = "SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id " +
						"WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s GROUP BY a.course_id, a.institution_id ORDER BY c.institution_name_en, a.course_name_en";
			}
		
				// Same filter rules as the keyword path, without any keyword clause.
				areaOfStudyIDConstraint = new StringBuilder();
				String courseIDs = SearchManager.sharedManager().courseIDs;							
				if(courseIDs!=null && courseIDs.length()>0){
					areaOfStudyIDConstraint.append(String.format(" AND a.course_id IN (%s)", courseIDs));	
				}
				else{
					if(	SearchManager.sharedManager().areaOfStudyIDs!=null && 
						SearchManager.sharedManager().areaOfStudyIDs.size()>0 ) {
							areaOfStudyIDConstraint.append(String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))", 
							TextUtils.join(",",SearchManager.sharedManager().areaOfStudyIDs),
							TextUtils.join(",",SearchManager.sharedManager().areaOfStudyIDs)));	
					}

					if(	SearchManager.sharedManager().institutionIDs!=null && 
						SearchManager.sharedManager().institutionIDs.size()>0 ) {
							areaOfStudyIDConstraint.append(String.format(" AND a.institution_id IN (%s)",
							TextUtils.join(",",SearchManager.sharedManager().institutionIDs)));	
					}
					
					if (category==SearchResultCategory.Bachelor){
							areaOfStudyIDConstraint.append(String.format(" AND (a.source_id IN (1,3))"));
							areaOfStudyIDConstraint.append(String.format(" AND (a.level_study_id = 2)"));
							areaOfStudyIDConstraint.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded?1:0));
							
					} else if (category==SearchResultCategory.HigherDiplomaOrAssociate){
							areaOfStudyIDConstraint.append(String.format(" AND (a.source_id IN (1,3))"));
							areaOfStudyIDConstraint.append(String.format(" AND (a.level_study_id = 1 OR a.level_study_id = 3)"));
							areaOfStudyIDConstraint.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded?1:0));
					} else if (category==SearchResultCategory.QR){
							areaOfStudyIDConstraint.append(String.format(" AND (a.source_id = 2)"));
							areaOfStudyIDConstraint.append(String.format(" AND (a.level_qf = %d)",SearchManager.sharedManager().qrLevel));
					} else if (category==SearchResultCategory.YJD){
							areaOfStudyIDConstraint.append(String.format(" AND (a.source_id = 4)"));
					}
				}		

		}
		// Both paths end in one statement for DBManager.execQuery. Keyword statements are grouped
		// by course and institution, collapsing duplicate rows produced by the joins, and ordered
		// by English institution name, then English course name.
		if(qr_programme_and == null) {
		String areaOfStudyIDConstraintString = areaOfStudyIDConstraint.toString();
		query = String.format(query, areaOfStudyIDConstraintString);
		result = DBManager.sharedManager().execQuery(query);
	} else {
		qr_programme_and = qr_programme_and + " GROUP BY a.course_id, a.institution_id";
		qr_programme_and = qr_programme_and + " ORDER BY c.institution_name_en, a.course_name_en ";
		result = DBManager.sharedManager().execQuery(qr_programme_and);
	}
		Log.i(TAG, String.valueOf(result.size()));
		
		// Reordering happens before the records are built because record numbers follow the final
		// row order.
		if(category == SearchResultCategory.Bachelor ||
		   category == SearchResultCategory.HigherDiplomaOrAssociate) {
			updateResultForHKDSEResultMatching();
		}
		
		// The header is always record 0, so record p corresponds to result row p - 1 and carries
		// display number p; an empty result still yields the header alone.
		ArrayList<SearchProgrammeListRecord> records = new ArrayList<SearchProgrammeListRecord>();
		records.add(new SearchProgrammeListHeader(ListItemType.ListHeader.ordinal(), R.string.SearchResultsHeaderFormat)); 
			
		int i = 0;

		for (ArrayList<String> row : result){
			String programmeName_en=row.get(Columns.course_name_en.ordinal());			
			String programmeName_tc=row.get(Columns.course_name_tc.ordinal());
			// Names may hold escaped line breaks as text; these become real newlines before
			// display.
			String details_en=fixLineBreaks(programmeName_en);
			String details_tc=fixLineBreaks(programmeName_tc);
			records.add(new SearchProgrammeListProgramme(ListItemType.ListItem.ordinal(),
					++i,
					details_en, 
					details_tc, 										
					row.get(Columns.institution_name_en.ordinal()),
					row.get(Columns.institution_name_tc.ordinal()))); 
		}		
		
		
		// getActivity returns null if the fragment was detached while the background load ran; the
		// adapter is then not replaced.
		FragmentActivity activity = getActivity();
		
		if(activity!=null){
			
			searchProgrammeListAdapter = new SearchProgrammeListAdapter(activity, android.R.layout.simple_list_item_1, records);}
	}

	/**
	 * Records the HKDSE result used, collects the indices of rows whose course code it accepts,
	 * then partitions result so matched rows come first, keeping the original order within each
	 * group. With five rows and matches at indices 1 and 3, the new order is 1, 3, 0, 2, 4, and
	 * getView ticks list positions 1 and 2. With no stored result or no match, the order is
	 * untouched and the index list stays empty, so no tick is shown.
	 */
	public void updateResultForHKDSEResultMatching() {
		this.indexSetForPassedResults = new ArrayList<Integer>();
		// Assigning the field here lets onResume later tell whether the manager has switched to
		// another result object.
		HKDSEResult result = 
			this.hkdseResult = HKDSEResultManager.sharedManager().result;
		if(result != null) {
			if(this.result.size() > 0) {
				int i = 0;
				for(ArrayList<String> row : this.result) {
					String courseCode = row.get(Columns.course_code.ordinal());					
					if(result.checkIsCourseMatchWithCourseCode(courseCode)) {
						this.indexSetForPassedResults.add(i);
					}
					i++;
				}
			}
		}
		if(this.indexSetForPassedResults.size() > 0) {
			ArrayList<ArrayList<String>> passedResults = new ArrayList<ArrayList<String>>();
			ArrayList<ArrayList<String>> notPassedResults = new ArrayList<ArrayList<String>>();
			int j = 0;
			int k = 0;
			for(ArrayList<String> row : this.result) {
				// The index list is ascending because it was filled in row order, so one pointer j
				// walking it alongside row index k is enough to split the rows.
				if(j < this.indexSetForPassedResults.size() && k == this.indexSetForPassedResults.get(j)) {
					passedResults.add(row);
					j++;
				} else {
					notPassedResults.add(row);
				}
				k++;
			}
			// result is replaced by a new list rather than reordered in place.
			this.result = new ArrayList<ArrayList<String>>();
			for(ArrayList<String> row : passedResults) {
				this.result.add(row);
			}
			for(ArrayList<String> row : notPassedResults) {
				this.result.add(row);
			}
		}
	}
	
	/**
	 * Base record for the adapter; type is a ListItemType ordinal and selects both the view layout
	 * and whether the row is enabled.
	 */
	public class SearchProgrammeListRecord {
		public int type;
		public SearchProgrammeListRecord(int type) {
			this.type = type;
		}
	}

	/**
	 * Header record; header holds a string resource ID.
	 */
	public class SearchProgrammeListHeader extends SearchProgrammeListRecord {
		public int header;
		public SearchProgrammeListHeader(int type, int header) {
			super(type);
			this.header = header;
		}
	}

	/**
	 * One programme row; number is the 1-based position shown before the name, and both English
	 * and Traditional Chinese texts are kept so a language switch needs only a redraw.
	 */
	public class SearchProgrammeListProgramme extends SearchProgrammeListRecord {
		public int number;
		public String programmeName_en;
		public String programmeName_tc;
		public String institutionName_en;					
		public String institutionName_tc;
		
		public SearchProgrammeListProgramme(int type, int number, String programmeName_en, String programmeName_tc, String institutionName_en, String institutionName_tc) {
			super(type);
			this.number = number;
			this.programmeName_en = programmeName_en;
			this.programmeName_tc = programmeName_tc;
			this.institutionName_en = institutionName_en;					
			this.institutionName_tc = institutionName_tc;
		}
	}

	/**
	 * Renders the mixed header and programme records and handles the header's two buttons itself,
	 * telling them apart by their Integer tags.
	 */
	public class SearchProgrammeListAdapter extends ArrayAdapter<SearchProgrammeListRecord> implements View.OnClickListener {
				
		/**
		 * The same list is handed to ArrayAdapter, so clear() in removeAll empties this reference
		 * too.
		 */
		private ArrayList<SearchProgrammeListRecord> records;

		Drawable arrow = null;

		private Drawable haveTickArrow = null;

		/**
		 * Loaded on first use and cached for the adapter's lifetime; getArrow works the same way.
		 */
		protected Drawable getHaveTickArrow() {
			if(haveTickArrow == null) {
				haveTickArrow = ContextCompat.getDrawable(getContext(), R.drawable.havetickarrow);
			}
			return haveTickArrow;
		}

		protected Drawable getArrow() {
			if(arrow == null) {
				arrow = ContextCompat.getDrawable(getContext(), R.drawable.arrow);
			}
			return arrow;
		}

		public SearchProgrammeListAdapter(Context context, int textViewResourceId, ArrayList<SearchProgrammeListRecord> records) {
			super(context, textViewResourceId, records);
			
			this.records = records;							
		}

		/**
		 * Returns the record's ListItemType ordinal; ListView recycles views only between rows of
		 * the same type, which keeps the header and item layouts apart in getView.
		 */
		@Override
		public int getItemViewType(int position) {
			SearchProgrammeListRecord rec = records.get(position);
			return rec.type;
		}

		@Override
		public int getViewTypeCount() {
			return ListItemType.ListItemTypeCount.ordinal();
		}		

		/**
		 * A null record yields an empty placeholder view. Otherwise a recycled view is reused when
		 * given, relying on the view types to keep the two layouts apart; header contents depend
		 * on the current search category, and item rows show names in the current language.
		 */
		@Override
		public View getView(int pos, View listItem, ViewGroup parent) {
			View view = null;

			SearchProgrammeListRecord rec = records.get(pos);
			if(rec == null) {
				view = new View(parent.getContext());
			} else {
				if(rec.type == ListItemType.ListHeader.ordinal()) {
					if(listItem == null) {
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.search_programme_list_header, null);
					} else {
					view = listItem;
				}
					// The QR header names the level through a fixed table indexed by qrLevel - 1,
					// so qrLevel must be 1 to 7; e.g. qrLevel 4 picks Level4, while 0 or 8 would
					// throw ArrayIndexOutOfBoundsException. The other header texts and both
					// buttons are hidden.
					if(SearchManager.sharedManager().searchResultCategory == SearchResultCategory.QR) {
						String headerFormat = getString(R.string.QRSearchResultsHeaderFormat);
						String header = String.format(headerFormat, getString(new int[] { R.string.Level1, R.string.Level2, R.string.Level3, R.string.Level4, R.string.Level5, R.string.Level6, R.string.Level7 } [SearchManager.sharedManager().qrLevel - 1]));
						((TextView)view.findViewById(R.id.txtSearchProgrammeListHeader3)).setText(header);		
						view.findViewById(R.id.txtSearchProgrammeListHeader1).setVisibility(View.GONE);					
						view.findViewById(R.id.txtSearchProgrammeListHeader2).setVisibility(View.GONE);
						view.findViewById(R.id.btnEnterHKDSEResult).setVisibility(View.GONE);
						view.findViewById(R.id.btnDisclaimer).setVisibility(View.GONE);
					} else if(SearchManager.sharedManager().searchResultCategory == SearchResultCategory.YJD){
						String headerFormat = getString(R.string.YJDSearchResultsHeaderFormat);
						String header = String.format(headerFormat, getString(R.string.YiJinDiploma));
						((TextView)view.findViewById(R.id.txtSearchProgrammeListHeader3)).setText(header);		
						view.findViewById(R.id.txtSearchProgrammeListHeader1).setVisibility(View.GONE);					
						view.findViewById(R.id.txtSearchProgrammeListHeader2).setVisibility(View.GONE);
						view.findViewById(R.id.btnEnterHKDSEResult).setVisibility(View.GONE);
						view.findViewById(R.id.btnDisclaimer).setVisibility(View.GONE);
					} else {
						// Bachelor and higher-diploma headers fill the format with the funding and
						// degree wording and wire the two buttons with tags 1 and 2, which onClick
						// dispatches on; the third text line is hidden.
						String fundingText = SearchManager.sharedManager().isPubliclyFunded ?
								getString(R.string.PubliclyFunded) : 
								getString(R.string.SelfFinancing);					
						String degreeText = SearchManager.sharedManager().searchResultCategory == SearchResultCategory.Bachelor ? 
								getString(R.string.BachelorDegree) : 
								getString(R.string.HigherDiplomaOrAssociateDegree);
						String headerFormat = getString(R.string.SearchResultsHeaderFormat);
						((TextView)view.findViewById(R.id.txtSearchProgrammeListHeader1)).setText(String.format(headerFormat, fundingText, degreeText));		
						((TextView)view.findViewById(R.id.txtSearchProgrammeListHeader2)).setText(getString(R.string.SearchResultsHeader2), TextView.BufferType.SPANNABLE);
						Button btn = (Button)view.findViewById(R.id.btnEnterHKDSEResult);
						btn.setText(getString(R.string.InputHKDSEResults));
						btn.setOnClickListener(this);
						btn.setTag(Integer.valueOf(1));
						btn = (Button)view.findViewById(R.id.btnDisclaimer);
						btn.setText(getString(R.string.SearchResultsHeader3));
						btn.setOnClickListener(this);
						btn.setTag(Integer.valueOf(2));
						view.findViewById(R.id.txtSearchProgrammeListHeader3).setVisibility(View.GONE);
					}
			}
				else {
					
					
					if(listItem == null) {
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.search_programme_listitem, null);
					} else {
					view = listItem;
				}		
				SearchProgrammeListProgramme programmeRec = (SearchProgrammeListProgramme)rec;
				TextView txtProgramme = (TextView)view.findViewById(R.id.txtsearchProgrammeListProgramme);
				TextView txtInstitution = (TextView)view.findViewById(R.id.txtsearchProgrammeListInstitution);
				// Languages other than English and Traditional Chinese fall through to converting
				// the Traditional Chinese text with TC2SCManager.
				NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
				if(category == SearchResultCategory.YJD){
					if(language == NavigatorLanguage.ENGLISH) {
						txtProgramme.setText(String.format("%d. %s", programmeRec.number, programmeRec.programmeName_en));
						txtInstitution.setText(programmeRec.institutionName_en);
					} else if(language == NavigatorLanguage.TRADITIONAL_CHINESE) {
						txtProgramme.setText(String.format("%d. %s", programmeRec.number, programmeRec.programmeName_tc));
						txtInstitution.setText(programmeRec.institutionName_tc);
					} else {
						String programmeName = TC2SCManager.sharedManager().scStringWithTCString(programmeRec.programmeName_tc);
						String institutionName = TC2SCManager.sharedManager().scStringWithTCString(programmeRec.institutionName_tc);
						txtProgramme.setText(String.format("%d. %s", programmeRec.number, programmeName));
						txtInstitution.setText(institutionName);
					}
				}else{
				if(language == NavigatorLanguage.ENGLISH) {
					txtProgramme.setText(String.format("%d. %s", programmeRec.number, programmeRec.programmeName_en));
					txtInstitution.setText(programmeRec.institutionName_en);
				} else if(language == NavigatorLanguage.TRADITIONAL_CHINESE) {
					txtProgramme.setText(String.format("%d. %s", programmeRec.number, programmeRec.programmeName_tc));
					txtInstitution.setText(programmeRec.institutionName_tc);
				} else {
					String programmeName = TC2SCManager.sharedManager().scStringWithTCString(programmeRec.programmeName_tc);
					String institutionName = TC2SCManager.sharedManager().scStringWithTCString(programmeRec.institutionName_tc);
					txtProgramme.setText(String.format("%d. %s", programmeRec.number, programmeName));
					txtInstitution.setText(institutionName);
				}
				}
	
				ImageView iv = (ImageView)view.findViewById(R.id.searchProgrammeListItemArrow);
				// Matched rows occupy list positions 1 to size, so pos - 1 < size marks exactly
				// them; e.g. with two matches, positions 1 and 2 get the tick icon and its spoken
				// description. Both branches set the icon and description, so a recycled view
				// never keeps the previous row's state.
				if(indexSetForPassedResults != null && pos - 1 < indexSetForPassedResults.size()) {
					iv.setImageDrawable(getHaveTickArrow());
					iv.setContentDescription(view.getContext().getString(R.string.Tick));
				} else {
					iv.setImageDrawable(getArrow());
					iv.setContentDescription(null);
				}
			}
		}
		return view;
		}
		
		/**
		 * Tag 1 opens HKDSE result entry, first asking for agreement if it has not been signed;
		 * tag 2 shows the disclaimer dialog.
		 */
		@Override
		public void onClick(View view) {
			int tag = ((Integer)view.getTag()).intValue();
			if(tag == 1) {
				if(AppDataManager.sharedManager().hasSignedAgreement) {
					showEnterHKDSEResult();
				} else {
					showAgreeDialog();
				}
			} else if(tag == 2) {
				showAgreementDialog();
			}
		}		

		/**
		 * Header rows are disabled, so ListView neither highlights them nor passes them to
		 * onItemClick.
		 */
		@Override
		public boolean isEnabled(int position) {
			SearchProgrammeListRecord rec = records.get(position);
			if(rec.type == ListItemType.ListHeader.ordinal()) {
				return false;
			}
			return rec.type == ListItemType.ListItem.ordinal();
		}

		/**
		 * Redrawing is enough because getView reads the current language on every call.
		 */
		public void languageUpdate() {
			notifyDataSetChanged();
		}

		public void removeAll() {
			clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the adapter and detaches it; listView is set in onCreateView, so this must run after
	 * the view exists.
	 */
	public void removeSearchProgrammeList() {		
		if(searchProgrammeListAdapter != null) {
			searchProgrammeListAdapter.removeAll();
		}
		listView.setAdapter(null);
	}	
	
	/**
	 * Refreshes the title and redraws the rows in the new language without re-running the query.
	 */
	@Override
	public void languageUpdate(NavigatorLanguage language) {		
		updateTitle();
		if(this.searchProgrammeListAdapter != null) {
			this.searchProgrammeListAdapter.languageUpdate();
		}
	}

	/**
	 * Stores the tapped row's link and shows a dialog with three actions: open the link in a
	 * browser, bookmark the course, or cancel. The dialog is assigned to dgbox before any button
	 * is wired, so each handler dismisses this dialog unless another one is created meanwhile.
	 */
	private void showBookmarkDialog(String url){
		
		dgurl = url;
	
		dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
		dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dgbox.setContentView(R.layout.dialog_bookmark);
		dgbox.show();
		
		TextView tv = (TextView)dgbox.findViewById(R.id.DialogURL);

		Context context=norreLia.sharedMainActivity();	
		tv.setText(String.format(getString(R.string.OpenInBrowserFormat),dgurl));

		Button b = (Button)(dgbox).findViewById(R.id.DialogOK);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  // If no app handles the link, the exception is printed and the dialog stays open
			  // because dismiss is skipped.
			  try {				  
				    Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(dgurl));
				    norreLia.sharedMainActivity().startActivity(viewIntent);
					dgbox.dismiss();
				  }
				  catch(ActivityNotFoundException e) {
				    e.printStackTrace();
				  }				
			}
		});

		b = (Button)(dgbox).findViewById(R.id.DialogAddBookMark);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bookmark takes the course ID, course code and institution ID from
				// selectedRow as it stands at click time, and is saved at once.
				final Bookmark bookmark = new Bookmark(
						Integer.parseInt(selectedRow.get(Columns.course_id.ordinal())),							
						selectedRow.get(Columns.course_code.ordinal()),
						Integer.parseInt(selectedRow.get(Columns.institution_id.ordinal())));
				BookmarkManager.sharedManager().addBookmark(bookmark);				
				BookmarkManager.sharedManager().saveBookmarks();
				dgbox.dismiss();
			}
		});
		
		b = (Button)(dgbox).findViewById(R.id.DialogCancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dgbox.dismiss();
			}
		});
	}	
	
	/**
	 * Asks the user to agree before first entering HKDSE results. Agreeing sets and saves the
	 * flag, then opens the entry screen, so later taps on the enter button skip this dialog;
	 * disagreeing only closes it.
	 */
	private void showAgreeDialog(){
		
		dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
		dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dgbox.setContentView(R.layout.dialog_agree);
		dgbox.show();

		TextView tv = (TextView)dgbox.findViewById(R.id.DialogAgreement);
		tv.setText(R.string.ConfirmAgreementPromptMessage);
		
		Button b = (Button)(dgbox).findViewById(R.id.DialogOK);
		b.setText(R.string.Agree);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppDataManager.sharedManager().hasSignedAgreement = true;
				AppDataManager.sharedManager().saveData();
				showEnterHKDSEResult();								
				dgbox.dismiss();
			}
		});		
		
		b = (Button)(dgbox).findViewById(R.id.DialogCancel);
		b.setText(R.string.Disagree);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dgbox.dismiss();
			}
		});
	}	
	
	/**
	 * The regex matches the two-character text \n and the four-character text \r\n, trying the
	 * longer form first, and replaces each with a real newline; e.g. "Diploma\nin Design" stored
	 * with a literal backslash becomes two lines. Null is returned as is.
	 */
	String fixLineBreaks(String text) {
		if(text != null) {
			text = text.replaceAll("\\\\r\\\\n|\\\\n", "\n");
		}
		return text;
	}

	/**
	 * Opens the HKDSE result entry activity; when the user comes back, onResume compares the
	 * result object and may offer a reload.
	 */
	private void showEnterHKDSEResult() {
		Intent intent = new Intent(getActivity(), HKDSEResultViewActivity.class);
		startActivity(intent);	
	}
	
	/**
	 * Only updateResultForHKDSEResultMatching assigns it, so it stays null until a Bachelor or
	 * higher-diploma search has run.
	 */
	HKDSEResult hkdseResult;	// hkdseResult used in last search result
	
	/**
	 * Yes starts a new ReloadTask, which re-runs the query and re-matches against the new result,
	 * updating hkdseResult; No leaves hkdseResult as it was, so the prompt appears again on the
	 * next resume.
	 */
	private void promptForReloadHKDSEResultMatching() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
    	builder.setTitle(R.string.HKDSEResultsUpdatedTitle);
        builder.setMessage(R.string.HKDSEResultsUpdatedPrompt);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {            
        		dialog.dismiss();
        		new ReloadTask(getContext()).execute(new Void[0]);
		
            }
        });

        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();                
                
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
	}
}
