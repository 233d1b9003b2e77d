/*
 * Builds a search query from the criteria held by the SearchManager singleton, runs it through
 * DBManager on a background task and shows the matching programmes in a ListView whose first row
 * is a header. ReloadTask runs loadSearchProgrammeList off the UI thread, then buildUI on the UI
 * thread attaches the adapter that the load prepared, so the load must finish before the adapter
 * is attached. For Bachelor and HigherDiplomaOrAssociate results, rows that match the stored
 * HKDSEResult are moved to the top before the list records are built, and the adapter ticks
 * exactly that leading block. Tapping a row either stores the selection in SearchManager and opens
 * a detail screen, or for QR offers to open or bookmark the programme link through a dialog kept
 * in static fields.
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

import java.util.ArrayList;

/**
 * Row data comes back as lists of strings indexed by the Columns ordinals; the fields below are
 * filled by a load and read later by the click handler, onResume and the adapter.
 */
public class SearchProgrammeListFragment_new extends BaseFragment implements SearchDelegate {

	private ListView listView = null;
	/**
	 * Query rows, one list per programme, in display order once the HKDSE matching has reordered
	 * them; list position p shows row p - 1 because of the header.
	 */
	private ArrayList<ArrayList<String>> result;
	private SearchProgrammeListAdapter searchProgrammeListAdapter = null;
	/**
	 * Indices of matching rows in the query's own order, rebuilt only for Bachelor and
	 * HigherDiplomaOrAssociate loads; its size is how many leading rows the adapter ticks.
	 */
	ArrayList<Integer> indexSetForPassedResults;
	/**
	 * Static, so the bookmark dialog's button reads whichever row was tapped last, in any instance
	 * of this fragment.
	 */
	protected static ArrayList<String> selectedRow;
	/**
	 * Only one of the dialogs opened from this class is tracked at a time; opening another
	 * replaces the reference the button handlers dismiss.
	 */
	static Dialog dgbox;
	static String dgurl;

	/**
	 * Result object seen at the last matching pass, kept so onResume can tell by reference whether
	 * the stored result has since been replaced.
	 */
	HKDSEResult hkdseResult;
	/**
	 * Set at the start of each load on the background thread; stays null until the first load
	 * runs.
	 */
	SearchResultCategory category;

	@Override
	protected void updateTitle() {
		super.updateTitle();
		// Assigned after super so this title replaces whatever the base class set.
		title = getLocalizedString(R.string.SearchResults);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only the fragment on top adds the refresh item, so fragments stacked beneath do not add
		// a second button to the shared menu.
		if (menu != null && this.isTopmostFragment())
		{

			// The item title joins the Refresh and AccessibilityButton strings.
			MenuItem menuItemRefresh = menu.add(Menu.NONE, R.id.searchRefresh, Menu.NONE, norreLia.sharedMainActivity().getString(R.string.Refresh) + norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
			menuItemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItemRefresh.setIcon(R.drawable.refresh);
		}
	}

	int idxCourseName;
	int idxInstitution;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The topmost check keeps a hidden fragment lower in the stack from starting its own
		// reload when the shared item is pressed.
		if (item.getItemId() == R.id.searchRefresh && this.isTopmostFragment())
		{
			new ReloadTask(getActivity()).execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		HKDSEResult curHKDSEResult = HKDSEResultManager.sharedManager().result;

		// Only these two categories ever run the HKDSE matching, so only they can go stale when
		// the result changes.
		if (category == SearchResultCategory.Bachelor || category == SearchResultCategory.HigherDiplomaOrAssociate)
		{
			if (hkdseResult != null)
			{
				// Reference comparison: a result object that was present at the last load and has
				// since been replaced triggers the prompt, even if its contents are equal.
				if (hkdseResult != curHKDSEResult)
				{
					promptForReloadHKDSEResultMatching();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.search_programme_list, inflater, container);
		setHasOptionsMenu(true);

		this.listView = (ListView)findViewById(R.id.searchProgrammeList_listview);
		// The header is disabled through isEnabled, so taps reach this handler with positions from
		// 1, and position p maps to result row p - 1.
		this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Position 0 is the list header
				selectedRow = result.get(position - 1);
				// Only QR and YJD queries select the exitaward link columns, so the link index
				// exists only in rows from those categories.
				if (category == SearchResultCategory.QR) {
					Log.i(TAG, "hi1");
					String link = selectedRow.get(Columns.exitaward_link_en.ordinal());
					// Let the user choose between opening the link and bookmarking it
					showBookmarkDialog(link);
				} else if (category == SearchResultCategory.YJD) {
					Log.i(TAG, "hi2");
					// YJD detail opens as a separate activity; only the course ID is handed over,
					// through SearchManager.
					SearchManager.sharedManager().courseID = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
					int backpage = SearchProgrammeViewFragment.SEARCH_PAGE;
					Intent intent = new Intent(getActivity().getBaseContext(), SearchYJDProgrammeViewActivity.class);
					intent.putExtra("backPage", backpage);
					startActivity(intent);
				} else {
					Log.i(TAG, "hi3");
					// The detail fragment is pushed with no arguments, so the institution ID,
					// course code and course ID go through SearchManager first; both IDs must
					// parse as integers.
					SearchManager.sharedManager().courseInstitutionID = Integer.parseInt(selectedRow.get(Columns.institution_id.ordinal()));
					SearchManager.sharedManager().courseCode		  = selectedRow.get(Columns.course_code.ordinal());
					SearchManager.sharedManager().courseID 			  = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
					Log.i(TAG, selectedRow.get(Columns.course_id.ordinal()));
					int backpage = SearchProgrammeViewFragment.SEARCH_PAGE;

					norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeViewFragment.class);
				}
			}
		});
		updateTitle();

		// Each time the view is created a fresh load runs, and the new adapter replaces the old
		// one when it finishes.
		new ReloadTask(getActivity()).execute();
		return this.rootView;
	}

	/**
	 * Shows an indeterminate progress dialog, runs the query in doInBackground and attaches the
	 * list in onPostExecute; progress updates are never published.
	 */
	public class ReloadTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog pd;
		/**
		 * The context argument is not stored; the progress dialog uses the shared main activity
		 * instead.
		 */
		public ReloadTask(Context mContext) {

		}

		@Override
		protected void onPreExecute() {

			pd = new ProgressDialog(norreLia.sharedMainActivity(), R.style.NorreLiaAlertDialogStyle);
			pd.setMessage(getString(R.string.Loading));
			pd.setIndeterminate(true);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// Runs on a worker thread, so loadData must not touch views; it only fills result,
			// category and the adapter field.
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the UI thread after the load, so buildUI sees the adapter built by this run.
			pd.dismiss();
			buildUI();
		}

		@Override
		protected void onProgressUpdate(Integer... vals) {
		}
	}

	@Override
	public void loadData() {
		loadSearchProgrammeList();
	}

	@Override
	public boolean isDataLoaded() {
		// The adapter is created only when a load finishes while an activity is attached, so this
		// stays false until then.
		return this.searchProgrammeListAdapter != null;
	}

	@Override
	public void buildUI() {
		// If the last load ran while detached, this sets whatever adapter was kept from an earlier
		// load, or null.
		this.listView.setAdapter(this.searchProgrammeListAdapter);
	}

	/**
	 * Static, so it builds the notice dialog on the shared main activity and stores it in the
	 * shared dgbox; the single button only dismisses it.
	 */
	static void showAgreementDialog(){
		dgbox		= new Dialog(norreLia.sharedMainActivity(), androidx.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog);
		dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dgbox.setContentView(R.layout.dialog_agree2);
		dgbox.show();

		TextView dialogURL = (TextView)dgbox.findViewById(R.id.DialogAgreement);
		dialogURL.setText(R.string.RelevantNoticeAgreement);

		Button   dialogOK 	= (Button)dgbox.findViewById(R.id.DialogOK);
		dialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dgbox.dismiss();
			}
		});
	}

	/**
	 * Turns the keywords, IDs and category in SearchManager into one SQL string, runs it, reorders
	 * for HKDSE matching when needed and wraps the rows in list records with a header first.
	 */
	public void loadSearchProgrammeList() {
		category = SearchManager.sharedManager().searchResultCategory;

		String courseKeywordClauseFmt = null;
		String query     = null;
		String subQuery  = null;
		StringBuilder sb = new StringBuilder();

		String keyword = SearchManager.sharedManager().keywords;

		if (keyword != null && keyword.length() > 0) {
			// Splitting on single spaces keeps empty strings for repeated, leading or trailing
			// spaces, and words.length counts them, while index counts only the non-empty words.
			String[] words = keyword.split(" ");
			int index = -1;

			// Each word becomes its own sub-query; all but the last are chained through INNER JOINs
			// and the last word filters the outer query.
			for (String word : words) {
				Log.i(TAG, String.valueOf(words.length));
				// Skip empty words caused by repeated spaces
				if (word.length() > 0) {
					String term = String.format("%s", word);
					index++;
					String joinPrefix = null;
					// A single word needs no joins. With several, the first word opens the outer
					// SELECT plus the first INNER JOIN, middle words open further joins, and the
					// last gets no prefix because it supplies the outer WHERE.
					if (words.length != 1) {
						if (index == 0) {
							joinPrefix = "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id INNER JOIN (";
						} else if (index != words.length - 1) {
							joinPrefix = " INNER JOIN (";
						}
					}

					// Default used by the last of several words: it continues the outer SELECT
					// opened by the first word rather than starting a query of its own.
					String whereClauseFmt = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
					// QR and YJD select two more columns, the exitaward links, which the QR row
					// tap and the Columns ordinals depend on; the other categories stop after
					// institution_name_tc.
					if (category == SearchResultCategory.QR || category == SearchResultCategory.YJD) {
						int keywordCount = words.length;
						courseKeywordClauseFmt = "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
						if (keywordCount != 1) {
							if (index == 0 || index != words.length - 1) {
								whereClauseFmt = joinPrefix + "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
							}
							courseKeywordClauseFmt = whereClauseFmt;
						}
					}else{
						if (words.length == 1) {

							courseKeywordClauseFmt = "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
						} else {
							if (index == 0 || index != words.length - 1) {
								whereClauseFmt = joinPrefix + "SELECT  a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s";
							}
							courseKeywordClauseFmt = whereClauseFmt;
						}
					}

					// The filter is rebuilt for every word, so each joined sub-select and the
					// outer WHERE repeat the same ID and category conditions plus their own word
					// condition.
					sb = new StringBuilder();

					String courseIDs = SearchManager.sharedManager().courseIDs;
					// A non-empty courseIDs list replaces every other filter, including the
					// category's source and level conditions; the keyword condition is still added
					// after it.
					if (courseIDs != null && courseIDs.length() > 0) {
						sb.append(String.format(" AND a.course_id IN (%s)", courseIDs));
					} else {
						if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
							sb.append(String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
									TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs),
									TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs)
							));
						}

						if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
							sb.append(String.format(" AND a.institution_id IN (%s)", TextUtils.join(",", SearchManager.sharedManager().institutionIDs)));
						}
						// Each category fixes the source and level of study; Bachelor and
						// HigherDiplomaOrAssociate also filter on isPubliclyFunded, written as 1
						// or 0.
						if (category == SearchResultCategory.Bachelor) {
							sb.append(String.format(" AND (a.source_id IN (1,3)) AND (a.level_study_id = 2)"));
							sb.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded ? 1 : 0));
						} else if (category == SearchResultCategory.HigherDiplomaOrAssociate) {
							sb.append(String.format(" AND (a.source_id IN (1,3)) AND (a.level_study_id = 1 OR a.level_study_id = 3)"));
							sb.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded ? 1 : 0));
						} else if (category == SearchResultCategory.QR) {
							int qrLevel = SearchManager.sharedManager().qrLevel;
							sb.append(String.format(" AND (a.source_id = 2)"));
							sb.append(String.format(" AND (a.level_qf = %d)", qrLevel));
						} else if (category == SearchResultCategory.YJD) {
							sb.append(String.format(" AND (a.source_id = 4)"));
						}
					}

					// Build an HTML numeric entity form of the word for logging
					String htmlEncoded = "";
					int highSurrogate = 0;
					for (int pos = 0; pos < term.length(); pos++) {
						// charAt yields UTF-16 code units, so characters outside the Basic
						// Multilingual Plane arrive as a high surrogate followed by a low one and
						// are joined below.
						int codePoint = term.charAt(pos);
						if (highSurrogate != 0 && 56320 <= codePoint && codePoint <= 57343) {
							// The three parts add up to the code point. This entity is only
							// written to the log, never used in the query.
							String entity = "" + (65536 + (highSurrogate - 55296 << 10) + (codePoint - 56320));
							htmlEncoded = htmlEncoded + "&#" + entity + ";";
							highSurrogate = 0;
						} else if (55296 <= codePoint && codePoint <= 56319) {
							highSurrogate = codePoint;
						} else if (codePoint <= 127) {
							// ASCII characters are kept as they are; any other single unit, such
							// as 233, becomes "&#233;".
							htmlEncoded = htmlEncoded + term.charAt(pos);
						} else {
							String entity = "" + codePoint;
							htmlEncoded = htmlEncoded + "&#" + entity + ";";
						}
					}
					String encodedWord = htmlEncoded.replaceAll("&", "&");
					Log.i(TAG, encodedWord);
					// Escape quotes so the word stays inside the SQL string literals
					term = term.replace("'", "''");
					if (term != null && term.length() > 0) {
						// Each %% becomes a literal percent sign and every %s takes the escaped
						// word, so the word art yields the patterns '%art,%', '%art%', '%art)%'
						// and '%art'. A course passes if the word matches any listed area, course,
						// institution or elective column.
						sb.append(String.format(" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%' OR area_study_name_en LIKE '%%%s%%' OR area_study_name_en LIKE '%%%s)%%' OR area_study_name_en LIKE '%%%s') OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%' OR area_study_name_tc LIKE '%%%s%%' OR area_study_name_tc LIKE '%%%s)%%' OR area_study_name_tc LIKE '%%%s') OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s,%%' OR area_study_name_en LIKE '%%%s%%' OR area_study_name_en LIKE '%%%s)%%' OR area_study_name_en LIKE '%%%s') OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s,%%' OR area_study_name_tc LIKE '%%%s%%' OR area_study_name_tc LIKE '%%%s)%%' OR area_study_name_tc LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s,%%' OR course_code LIKE '%%%s%%' OR course_code LIKE '%%%s)%%' OR course_code LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s,%%' OR course_name_en LIKE '%%%s%%' OR course_name_en LIKE '%%%s)%%' OR course_name_en LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s,%%' OR course_name_tc LIKE '%%%s%%' OR course_name_tc LIKE '%%%s)%%' OR course_name_tc LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s,%%' OR course_name_en2 LIKE '%%%s%%' OR course_name_en2 LIKE '%%%s)%%' OR course_name_en2 LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s,%%' OR course_name_tc2 LIKE '%%%s%%' OR course_name_tc2 LIKE '%%%s)%%' OR course_name_tc2 LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s,%%' OR exitaward_en LIKE '%%%s%%' OR exitaward_en LIKE '%%%s)%%' OR exitaward_en LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s,%%' OR exitaward_tc LIKE '%%%s%%' OR exitaward_tc LIKE '%%%s)%%' OR exitaward_tc LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s,%%' OR course_keyword LIKE '%%%s%%' OR course_keyword LIKE '%%%s)%%' OR course_keyword LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s,%%' OR search_htmlunicode LIKE '%%%s%%' OR search_htmlunicode LIKE '%%%s)%%' OR search_htmlunicode LIKE '%%%s') OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s,%%' OR institution_name_en LIKE '%%%s%%' OR institution_name_en LIKE '%%%s)%%' OR institution_name_en LIKE '%%%s') OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s,%%' OR institution_name_tc LIKE '%%%s%%' OR institution_name_tc LIKE '%%%s)%%' OR institution_name_tc LIKE '%%%s') OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s,%%' OR institution_code LIKE '%%%s%%' OR institution_code LIKE '%%%s)%%' OR institution_code LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s,%%' OR elective_module_en LIKE '%%%s%%' OR elective_module_en LIKE '%%%s)%%' OR elective_module_en LIKE '%%%s') OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s,%%' OR elective_module_tc LIKE '%%%s%%' OR elective_module_tc LIKE '%%%s)%%' OR elective_module_tc LIKE '%%%s'))",
								term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term,
								term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term,
								term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term, term,
								term, term, term, term, term, term, term, term, term, term));
					}

					String filter = sb.toString();
					// The word's filter fills the one %s; for the first of several words this
					// gives the outer SELECT together with the opening of its own joined
					// sub-select.
					query = index == words.length ? String.format(courseKeywordClauseFmt, filter) : String.format(courseKeywordClauseFmt, filter);
					// Example for three words: word 0 gives SELECT ... INNER JOIN (SELECT ...
					// word0) m0 ON ..., word 1 adds INNER JOIN (SELECT ... word1) m1 ON ..., and
					// word 2 adds the outer WHERE for word2. The joins on course_id keep only
					// courses matched by every word.
					if(subQuery == null) {
						// Don't add ) when last round
						if (index != words.length - 1) {
							subQuery = query + String.format(") m%d ON a.course_id = m%d.course_id", index, index);
						} else {
							subQuery = query;
						}
					}
					else {
						subQuery = subQuery + query;
						// Don't add ) when last round
						if (index != words.length - 1) {
							subQuery = subQuery + String.format(") m%d ON a.course_id = m%d.course_id", index, index);
						}
					}
				} else {
					query = null;
				}
			}
		}
		// Keywords made only of spaces keep no word, so they list as if there were none.
		if (subQuery == null) {
			courseKeywordClauseFmt = "SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc  FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s GROUP BY a.course_id, a.institution_id ORDER BY c.institution_name_en, a.course_name_en";
			category = SearchManager.sharedManager().searchResultCategory;
			// QR and YJD use a format without GROUP BY and with the two link columns; the other
			// categories group by course and institution.
			if (category == SearchResultCategory.QR || category == SearchResultCategory.YJD) {
				courseKeywordClauseFmt = "SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc FROM course AS a LEFT JOIN source AS b ON b.source_id = a.source_id LEFT JOIN institution AS c ON c.institution_id = a.institution_id LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id LEFT JOIN course_requirement AS i ON i.course_id = a.course_id WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s ORDER BY c.institution_name_en, a.course_name_en";
			}
			sb = new StringBuilder();

			String courseIDs = SearchManager.sharedManager().courseIDs;
			if (courseIDs != null && courseIDs.length() > 0) {
				sb.append(String.format(" AND a.course_id IN (%s)", courseIDs));
			} else {
				if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
					sb.append(String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
							TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs),
							TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs)
					));
				}

				if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
					sb.append(String.format(" AND a.institution_id IN (%s)", TextUtils.join(",", SearchManager.sharedManager().institutionIDs)));
				}
				if (category == SearchResultCategory.Bachelor) {
					sb.append(String.format(" AND (a.source_id IN (1,3)) AND (a.level_study_id = 2)"));
					sb.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded ? 1 : 0));
				} else if (category == SearchResultCategory.HigherDiplomaOrAssociate) {
					sb.append(String.format(" AND (a.source_id IN (1,3)) AND (a.level_study_id = 1 OR a.level_study_id = 3)"));
					sb.append(String.format(" AND a.is_publicityfunded = %d", SearchManager.sharedManager().isPubliclyFunded ? 1 : 0));
				} else if (category == SearchResultCategory.QR) {
					int qrLevel = SearchManager.sharedManager().qrLevel;
					sb.append(String.format(" AND (a.source_id = 2)"));
					sb.append(String.format(" AND (a.level_qf = %d)", qrLevel));
				} else if (category == SearchResultCategory.YJD) {
					sb.append(String.format(" AND (a.source_id = 4)"));
				}
			}
			subQuery = null;
		}
		String flatQuery = null;
		// A null subQuery means no word produced a query, so the flat format built just above is
		// filled with the filter; otherwise the chained query gets its grouping and ordering
		// appended.
		if(subQuery == null) {
			flatQuery = String.format(courseKeywordClauseFmt, sb.toString());
			this.result = DBManager.sharedManager().execQuery(flatQuery);
		}
		else {
			// Grouping by course and institution collapses the duplicate rows the LEFT JOIN on
			// course_requirement can produce for one course.
			subQuery = subQuery + " GROUP BY a.course_id, a.institution_id";
			subQuery = subQuery + " ORDER BY c.institution_name_en, a.course_name_en ";
			this.result = DBManager.sharedManager().execQuery(subQuery);
		}

		Log.i(TAG, String.valueOf(this.result.size()));
		String resultCount = String.valueOf(this.result.size());
		Log.i(TAG, resultCount);

		// Must run before the records are built: it reorders result, and the adapter ticks rows by
		// position on the assumption that matches come first.
		if (category == SearchResultCategory.Bachelor || category == SearchResultCategory.HigherDiplomaOrAssociate) {
			updateResultForHKDSEResultMatching();
		}

		ArrayList<SearchProgrammeListRecord> records = new ArrayList<SearchProgrammeListRecord>();
		// The header record takes list position 0, which is why every programme sits one position
		// after its row in result.
		records.add(new SearchProgrammeListHeader(ListItemType.ListHeader.ordinal(), R.string.SearchResultsHeaderFormat));

		// Pre-incremented, so the first programme is shown as number 1.
		int number = 0;
		for (ArrayList<String> r : this.result) {
			String courseName_en = r.get(Columns.course_name_en.ordinal());
			String courseName_tc = r.get(Columns.course_name_tc.ordinal());
			// Names are passed through fixLineBreaks so escaped line breaks stored in the text
			// display as real ones.
			courseName_en = this.fixLineBreaks(courseName_en);
			courseName_tc = this.fixLineBreaks(courseName_tc);
			records.add(new SearchProgrammeListProgramme(ListItemType.ListItem.ordinal(), ++number, courseName_en, courseName_tc,
					r.get(Columns.institution_name_en.ordinal()), r.get(Columns.institution_name_tc.ordinal())));
		}

		// When the fragment is detached by the time the background load finishes, no adapter is
		// built and the previous one, if any, stays.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			this.searchProgrammeListAdapter = new SearchProgrammeListAdapter(activity,
					android.R.layout.simple_list_item_1,
					records);
		}
	}

	/**
	 * Records the indices of rows whose course code the stored HKDSEResult accepts, then moves
	 * those rows to the front in a stable way. With no stored result the index list is empty and
	 * the order is left alone.
	 */
	public void updateResultForHKDSEResultMatching() {
		this.indexSetForPassedResults = new ArrayList<Integer>();

		HKDSEResult result = HKDSEResultManager.sharedManager().result;
		// Stored even when null, so onResume compares against the object this pass actually used.
		this.hkdseResult = result;
		if (result != null) {

			if (this.result.size() > 0) {
				int index = 0;
				for (ArrayList<String> row : this.result) {
					String courseCode = row.get(Columns.course_code.ordinal());
					if (result.checkIsCourseMatchWithCourseCode(courseCode)) {
						this.indexSetForPassedResults.add(index);
					}
					index++;
				}
			}
		}
		// Example: five rows with matches at 1 and 3 give the order 1, 3, 0, 2, 4; the index list
		// keeps size 2, which the adapter reads as positions 1 and 2 being ticked.
		if (this.indexSetForPassedResults.size() > 0) {
			// Move matching programmes to the top, keeping the original order otherwise
			ArrayList<ArrayList<String>> passedRows = new ArrayList<ArrayList<String>>();
			ArrayList<ArrayList<String>> notPassedRows = new ArrayList<ArrayList<String>>();

			int row = 0;
			int index = 0;
			for (ArrayList<String> r : this.result) {
				// The index list is built in ascending order, so one pointer walking it alongside
				// the row counter finds each match in a single pass.
				if (index < this.indexSetForPassedResults.size() && row == this.indexSetForPassedResults.get(index)) {
					passedRows.add(r);
					index += 1;
				} else {
					notPassedRows.add(r);
				}
				row += 1;
			}

			this.result = new ArrayList<ArrayList<String>>();
			for (ArrayList<String> r: passedRows) {
				this.result.add(r);
			}
			for (ArrayList<String> r: notPassedRows) {
				this.result.add(r);
			}
		}
	}

	/**
	 * The Java literal becomes the regex \\r\\n|\\n, which matches a backslash followed by r or n
	 * as two plain characters; for example the text Line\nTwo with a literal backslash becomes two
	 * lines.
	 */
	String fixLineBreaks(String str) {
		if (str != null) {
			str = str.replaceAll("\\\\r\\\\n|\\\\n", "\n");
		}
		return str;
	}

	/**
	 * Clears the adapter's records and detaches it so the list shows nothing until buildUI sets an
	 * adapter again.
	 */
	public void removeSearchProgrammeList() {
		if (this.searchProgrammeListAdapter != null) {
			this.searchProgrammeListAdapter.removeAll();
		}
		this.listView.setAdapter(null);
	}

	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
		updateTitle();
		if (this.searchProgrammeListAdapter != null) {
			this.searchProgrammeListAdapter.languageUpdate();
		}
	}

	/**
	 * ListItemTypeCount is not a row type; its ordinal, 2, is the number of row types reported to
	 * the ListView.
	 */
	enum ListItemType {
		ListHeader,
		ListItem,
		ListItemTypeCount
	};

	/**
	 * Ordinals index the query's columns, so this order must match the SELECT lists; the last two
	 * exist only in QR and YJD rows.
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
	 * type holds a ListItemType ordinal and decides both the view type and whether the row can be
	 * tapped.
	 */
	public class SearchProgrammeListRecord {
		public int type;

		public SearchProgrammeListRecord(int type) {
			this.type = type;
		}
	}

	public class SearchProgrammeListHeader extends SearchProgrammeListRecord {
		public int header;

		public SearchProgrammeListHeader(int type, int header) {
			super(type);

			this.header = header;
		}
	}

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
	 * Displays header and programme records with separate layouts and handles the header's two
	 * buttons through the tags set on them.
	 */
	public class SearchProgrammeListAdapter extends ArrayAdapter<SearchProgrammeListRecord> implements View.OnClickListener {
		private ArrayList<SearchProgrammeListRecord> records;
		private Drawable haveTickArrow = null;
		Drawable arrow = null;

		public SearchProgrammeListAdapter(Context context, int textViewResourceId, ArrayList<SearchProgrammeListRecord> records) {
			super(context, textViewResourceId, records);
			this.records = records;
		}

		/**
		 * Both arrow drawables are loaded on first use and then reused for every row.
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

		@Override
		public int getItemViewType(int position) {
			// Returning the ordinal lets the ListView pass recycled header views only to the
			// header and programme views only to programme rows.
			SearchProgrammeListRecord record = records.get(position);

			return record.type;
		}

		@Override
		public int getViewTypeCount() {
			// Must exceed every type value returned by getItemViewType, since the ListView uses
			// the type as an index into its recycle bins.
			return ListItemType.ListItemTypeCount.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			SearchProgrammeListRecord record = records.get(position);

			// A null record gets an empty placeholder view instead of being inflated.
			if (record == null) {
				view = new View(parent.getContext());

			} else {
				if (record.type == ListItemType.ListHeader.ordinal()) {
					if (view == null) {
						LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.search_programme_list_header, null);

					}

					// The header text depends on the current category in SearchManager, and each
					// branch hides the views it does not use.
					if (SearchManager.sharedManager().searchResultCategory == SearchResultCategory.QR) {
						String headerFmt = getString(R.string.QRSearchResultsHeaderFormat);
						int lvl = SearchManager.sharedManager().qrLevel;
						// qrLevel is expected in 1 to 7, since the level string is looked up at
						// lvl - 1; values outside that range throw.
						int[] levels = new int[] {R.string.Level1, R.string.Level2, R.string.Level3, R.string.Level4, R.string.Level5, R.string.Level6, R.string.Level7};
						TextView label = (TextView)view.findViewById(R.id.txtSearchProgrammeListHeader3);
						label.setText(String.format(headerFmt, getString(levels[lvl - 1])));

						label = (TextView)view.findViewById(R.id.txtSearchProgrammeListHeader1);
						label.setVisibility(View.GONE);

						label = (TextView)view.findViewById(R.id.txtSearchProgrammeListHeader2);
						label.setVisibility(View.GONE);

						Button button = (Button)view.findViewById(R.id.btnEnterHKDSEResult);
						button.setVisibility(View.GONE);

						button = (Button)view.findViewById(R.id.btnDisclaimer);
						button.setVisibility(View.GONE);
					} else if (SearchManager.sharedManager().searchResultCategory == SearchResultCategory.YJD) {
						String headerFmt = getString(R.string.YJDSearchResultsHeaderFormat);
						Object[] items = new Object[] {getString(R.string.YiJinDiploma)};
						TextView label = (TextView)view.findViewById(R.id.txtSearchProgrammeListHeader3);
						label.setText(String.format(headerFmt, items));

						label = (TextView)view.findViewById(R.id.txtSearchProgrammeListHeader1);
						label.setVisibility(View.GONE);

						label = (TextView)view.findViewById(R.id.txtSearchProgrammeListHeader2);
						label.setVisibility(View.GONE);

						Button button = (Button)view.findViewById(R.id.btnEnterHKDSEResult);
						button.setVisibility(View.GONE);

						button = (Button)view.findViewById(R.id.btnDisclaimer);
						button.setVisibility(View.GONE);
					} else {
						// Bachelor and HigherDiplomaOrAssociate headers show the funding type and
						// degree level, plus buttons to enter HKDSE results and to show the
						// notice.
						String funding = SearchManager.sharedManager().isPubliclyFunded
								? getString(R.string.PubliclyFunded)
								: getString(R.string.SelfFinancing);
						String degree = SearchManager.sharedManager().searchResultCategory == SearchResultCategory.Bachelor
								? getString(R.string.BachelorDegree)
								: getString(R.string.HigherDiplomaOrAssociateDegree);
						String headerFmt = getString(R.string.SearchResultsHeaderFormat);
						TextView label = (TextView) view.findViewById(R.id.txtSearchProgrammeListHeader1);
						label.setText(String.format(headerFmt, funding, degree));


						label = (TextView) view.findViewById(R.id.txtSearchProgrammeListHeader2);
						label.setText(getString(R.string.SearchResultsHeader2), TextView.BufferType.SPANNABLE);

						Button button = (Button) view.findViewById(R.id.btnEnterHKDSEResult);
						button.setText(getString(R.string.InputHKDSEResults));
						button.setOnClickListener(this);
						// onClick tells the two buttons apart by these tags: 1 for entering
						// results, 2 for the notice.
						button.setTag(1);

						button = (Button) view.findViewById(R.id.btnDisclaimer);
						button.setText(getString(R.string.SearchResultsHeader3));
						button.setOnClickListener(this);
						button.setTag(2);

						label = (TextView) view.findViewById(R.id.txtSearchProgrammeListHeader3);
						label.setVisibility(View.GONE);
					}
				} else {
					if (view == null) {
						LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.search_programme_listitem, null);
					}
					SearchProgrammeListProgramme programme = (SearchProgrammeListProgramme) record;

					TextView programmeName = (TextView)view.findViewById(R.id.txtsearchProgrammeListProgramme);
					TextView institutionName = (TextView)view.findViewById(R.id.txtsearchProgrammeListInstitution);

					// English and traditional Chinese show the stored names; any other language
					// converts the traditional Chinese names with TC2SCManager each time the row
					// is drawn.
					norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
					if(SearchProgrammeListFragment_new.this.category == SearchResultCategory.YJD) {
						if (language == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
							programmeName.setText(String.format("%d. %s\n%s", programme.number, getString(R.string.YiJinDiploma), programme.programmeName_en));
							institutionName.setText(programme.institutionName_en);
						} else if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
							programmeName.setText(String.format("%d. %s\n%s", programme.number, getString(R.string.YiJinDiploma), programme.programmeName_tc));
							institutionName.setText(programme.institutionName_tc);
						} else {
							String programmeNamesc = TC2SCManager.sharedManager().scStringWithTCString(programme.programmeName_tc);
							String institutionNamesc = TC2SCManager.sharedManager().scStringWithTCString(programme.institutionName_tc);
							programmeName.setText(String.format("%d. %s\n%s", programme.number, getString(R.string.YiJinDiploma), programmeNamesc));
							institutionName.setText(institutionNamesc);
						}
					}else{

						if (language == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
							programmeName.setText(String.format("%d. %s", programme.number, programme.programmeName_en));
							institutionName.setText(programme.institutionName_en);
						} else if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
							programmeName.setText(String.format("%d. %s", programme.number, programme.programmeName_tc));
							institutionName.setText(programme.institutionName_tc);
						} else {
							String programmeNamesc = TC2SCManager.sharedManager().scStringWithTCString(programme.programmeName_tc);
							String institutionNamesc = TC2SCManager.sharedManager().scStringWithTCString(programme.institutionName_tc);
							programmeName.setText(String.format("%d. %s", programme.number, programmeNamesc));
							institutionName.setText(institutionNamesc);
						}
					}

					ImageView arrowImgView = (ImageView)view.findViewById(R.id.searchProgrammeListItemArrow);

					// Matched rows fill the first k result rows after the reorder, so list
					// positions 1 to k get the tick; with k = 2, positions 1 and 2 are ticked and
					// position 3 onward get the plain arrow.
					if (indexSetForPassedResults != null && position - 1 < indexSetForPassedResults.size()) {
						arrowImgView.setImageDrawable(getHaveTickArrow());
						// A content description is set only on the tick, so screen readers
						// announce matching rows and stay silent on plain arrows.
						arrowImgView.setContentDescription(view.getContext().getString(R.string.Tick));
					} else {
						arrowImgView.setImageDrawable(getArrow());
						arrowImgView.setContentDescription(null);
					}
				}
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			// Tag 1 checks the stored agreement flag and asks for it only until it has been given;
			// tag 2 opens the static notice dialog.
			int tag = (Integer) v.getTag();
			if (tag == 1) {
				if (AppDataManager.sharedManager().hasSignedAgreement) {
					showEnterHKDSEResult();
				} else {
					showAgreeDialog();
				}
			} else if (tag == 2) {
				SearchProgrammeListFragment.showAgreementDialog();
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows return false so they cannot be selected or tapped; any type other than
			// the two known ones is also disabled.
			SearchProgrammeListRecord record = records.get(position);
			if (record.type == ListItemType.ListHeader.ordinal()) {
				return false;
			} else if (record.type == ListItemType.ListItem.ordinal()) {
				return true;
			}
			return false;
		}

		public void languageUpdate() {
			// Rebinding every visible row makes getView pick the names for the new language.
			this.notifyDataSetChanged();
		}

		/**
		 * Clearing through the ArrayAdapter empties the same list this adapter holds as records,
		 * so getView and isEnabled see it empty too.
		 */
		public void removeAll() {
			this.clear();
			this.notifyDataSetChanged();
		}

	}
	/**
	 * Stores the link in the static dgurl so the button handler can read it after this method
	 * returns.
	 */
	private void showBookmarkDialog(String link){
		dgurl = link;
		dgbox		= new AppCompatDialog(norreLia.sharedMainActivity());
		dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dgbox.setContentView(R.layout.dialog_bookmark);
		dgbox.show();

		TextView dialogURL = (TextView)dgbox.findViewById(R.id.DialogURL);
		dialogURL.setText(String.format(getString(R.string.OpenInBrowserFormat), dgurl));

		Button   dialogOK 	= (Button)dgbox.findViewById(R.id.DialogOK);
		dialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no app can open the link, the exception is caught and logged, and the dialog
				// stays open.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
					norreLia.sharedMainActivity().startActivity(intent);
					dgbox.dismiss();
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});

		Button   addBookMark 	= (Button)dgbox.findViewById(R.id.DialogAddBookMark);
		addBookMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reads the static selectedRow, which holds the row tapped to open this dialog;
				// both IDs must parse as integers.
				int courseId = Integer.parseInt(selectedRow.get(Columns.course_id.ordinal()));
				String courseCode = selectedRow.get(Columns.course_code.ordinal());
				int institutionId = Integer.parseInt(selectedRow.get(Columns.institution_id.ordinal()));
				Bookmark bm = new Bookmark(courseId, courseCode, institutionId);
				// The bookmark is saved right after it is added, so it is kept even if the app
				// closes before the next save.
				BookmarkManager.sharedManager().addBookmark(bm);
				BookmarkManager.sharedManager().saveBookmarks();
				dgbox.dismiss();
			}
		});

		Button   dialogCancel = (Button)dgbox.findViewById(R.id.DialogCancel);
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dgbox.dismiss();
			}
		});
	}

	/**
	 * Asks for agreement before results can be entered; agreeing stores the flag so later taps
	 * skip this dialog.
	 */
	private void showAgreeDialog() {

		dgbox		= new AppCompatDialog(norreLia.sharedMainActivity());
		dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dgbox.setContentView(R.layout.dialog_agree);
		dgbox.show();

		TextView dialogText = (TextView)dgbox.findViewById(R.id.DialogAgreement);
		dialogText.setText(R.string.ConfirmAgreementPromptMessage);

		Button   dialogOK 	= (Button)dgbox.findViewById(R.id.DialogOK);
		dialogOK.setText(R.string.Agree);
		dialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is saved before the entry screen opens, so it is already stored by the
				// time the user returns.
				AppDataManager.sharedManager().hasSignedAgreement = true;
				AppDataManager.sharedManager().saveData();

				showEnterHKDSEResult();
				dgbox.dismiss();
			}
		});

		Button   dialogDisagree = (Button)dgbox.findViewById(R.id.DialogCancel);
		dialogDisagree.setText(R.string.Disagree);
		dialogDisagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining leaves the flag unset, so the next tap on the enter-results button
				// shows this dialog again.
				dgbox.dismiss();
			}
		});
	}

	/**
	 * Opens the result entry screen as a separate activity; on return, onResume compares the
	 * stored result with the one this list last used.
	 */
	private void showEnterHKDSEResult() {
		final FragmentActivity activity = this.getActivity();
		Intent intent = new Intent(activity, HKDSEResultViewActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Asks whether to rematch the list after the stored HKDSE result changed; choosing No leaves
	 * hkdseResult as it was, so the prompt comes back on the next resume.
	 */
	private void promptForReloadHKDSEResultMatching() {
		AlertDialog dlg = new AlertDialog.Builder(this.getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
				.setTitle(R.string.HKDSEResultsUpdatedTitle)
				.setMessage(R.string.HKDSEResultsUpdatedPrompt)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();

						// Reloading reruns the query and the matching, which replaces hkdseResult
						// with the current result so the prompt does not repeat for it.
						new ReloadTask(getContext()).execute();
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				})
				.create();
		dlg.show();
	}

}
