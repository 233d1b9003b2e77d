/*
 * Shows how many qualifying courses fall under each of seven QR levels and lets the user open the
 * course list for one level. onCreateView wires the list, then loadData runs
 * loadSearchQRProgrammeLevelData, which reads keywords, area IDs and institution IDs from the
 * shared SearchManager, builds one SQL COUNT query grouped by level_qf, and fills
 * courseCountForQRLevelIndex from the returned rows. Those counts become a header, a separator and
 * seven level records, which the nested adapter draws with three row layouts. buildUI must run
 * after loadData, since it installs the adapter that loadData creates. A row tap stores its level
 * back into SearchManager and pushes SearchProgrammeListFragment.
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

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

public class SearchQRProgrammeLevelFragment_new extends BaseFragment implements
		SearchDelegate {

	/**
	 * Order of the two values in each result row, count first and level_qf second, matching the
	 * parse loop that reads column 0 and then column 1.
	 */
	enum Columns {
		Count, QRLevel
	}

	/**
	 * Ordinals double as adapter view types: header 0, separator 1, item 2; ListItemTypeCount's
	 * ordinal, 3, is what getViewTypeCount reports, so every real type must stay ahead of it.
	 */
	enum ListItemType {
		ListHeader, ListSeparator, ListItem, ListItemTypeCount
	}

	private ListView listView;

	/**
	 * Course count per level, indexed by level minus one, so level 7's count lives at index 6. It
	 * is reallocated on each load, so a level absent from the query result reads 0.
	 */
	int[] courseCountForQRLevelIndex;
	/**
	 * Row titles in display order, level 7 first; index i pairs with idSection1RowTitles2[i] and
	 * with the Section1Rows constant of the same ordinal.
	 */
	static int[] idSection1RowTitles = { R.string.Level7, R.string.Level6, R.string.Level5, R.string.Level4,
										R.string.Level3, R.string.Level2, R.string.Level1 };

	static int[] idSection1RowTitles2 = { R.string.Level7Example, R.string.Level6Example, R.string.Level5Example, R.string.Level4Example,
										R.string.Level3Example, R.string.Level2Example, R.string.Level1Example };
	/**
	 * Row backgrounds indexed by list position minus two, so the first level row (level 7,
	 * position 2) gets bgLevel1 and the last (level 1, position 8) gets bgLevel7.
	 */
	static int[] colorForSection1Rows = { R.color.bgLevel1, R.color.bgLevel2, R.color.bgLevel3, R.color.bgLevel4,
									R.color.bgLevel5, R.color.bgLevel6, R.color.bgLevel7 };

	/**
	 * Section1RowCount's ordinal, 7, is the number of level rows the load loop builds; the other
	 * constants follow the title arrays' order.
	 */
	enum Section1Rows {
		Level7, Level6, Level5, Level4, Level3, Level2, Level1, Section1RowCount
	}

	/**
	 * Created by loadSearchQRProgrammeLevelData; isDataLoaded reports whether it exists yet.
	 */
	private SearchQRProgrammeLevelAdapter searchQRProgrammeLevelAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initRootView(R.layout.search_qr_programme_level_list, inflater, container);

		listView = (ListView) findViewById(R.id.searchQRProgrammeLevel_listview);
		// isEnabled disables rows 0 and 1 and any level with no courses, so a click only arrives
		// for a level row with courses. Position 4, for example, gives 7-(4-2)=5, which is stored
		// in SearchManager before SearchProgrammeListFragment is pushed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long listId) {
				// the first two rows are header and separator; rows list levels 7 down to 1
				SearchManager.sharedManager().qrLevel = 7-(position-2);
				norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);

			}
		});

		// Order matters: loadData creates the adapter from getActivity() and the query results,
		// and buildUI then hands it to listView, which must already be found above.
		updateTitle();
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
		// True once a load has built the adapter; removeSearchQRProgrammeLevelList empties the
		// adapter but leaves it non-null, so this still returns true afterwards.
		return (searchQRProgrammeLevelAdapter != null);
	}

	@Override
	public void buildUI() {

		listView.setAdapter(searchQRProgrammeLevelAdapter);
	}

	/**
	 * Rows returned by the last query, each a list of column strings in Columns order.
	 */
	private ArrayList<ArrayList<String>> result;

	/**
	 * Builds the level-count query from the SearchManager filters, runs it through DBManager, and
	 * turns the counts into adapter records. With keywords, each keyword gets its own filtered
	 * course subquery and the subqueries are inner-joined on course_id, so a course is counted
	 * only if it matches every keyword; without keywords a single filtered subquery is used.
	 * Either way the outer query groups by level_qf, highest level first.
	 */
	public void loadSearchQRProgrammeLevelData() {
		int column = 0;

		courseCountForQRLevelIndex = new int[AppDefine.QR_LEVEL_COUNT];

		String query = "";
		String areaClause = "";
		String insClause = "";

		String tableJoin = null;

		String keywords = SearchManager.sharedManager().keywords;
		// A null, empty or all-space keyword string takes the no-keyword branch below.
		if (keywords != null && keywords.trim().length() > 0) {

			// Splitting the trimmed text on runs of spaces yields no empty tokens, e.g. "  art
			// design " gives ["art", "design"].
			String[] keywordSplits = keywords.trim().split(" +");
			int order = -1;

			String fromJoinSelect = "";

			for (String kwd : keywordSplits) {
				if (kwd.length() > 0) {

					// Doubling single quotes keeps the keyword inside the SQL string literals
					// built below, e.g. O'Neil becomes O''Neil.
					String s = String.format("%s", kwd).replace("'", "''");

					// order counts keywords from 0 and decides which query fragment this keyword
					// supplies.
					order++;

					// A single keyword yields one complete subquery opener; its %s later receives
					// this keyword's conditions.
					if (keywordSplits.length == 1) { // only 1 keyword
						fromJoinSelect = "SELECT COUNT(*), b.level_qf FROM "
								+ "( SELECT * FROM course AS a "
								+ "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";

					} else {
						// With several keywords, the first opens the outer SELECT over course a
						// together with the first inner-joined subquery, middle keywords add
						// further INNER JOIN subqueries, and the last keyword's conditions become
						// the WHERE on the outer course a. For three keywords the pieces join as:
						// opener and c2 join, INNER JOIN and c3 join, WHERE.
						if (order == 0) {
							fromJoinSelect = "SELECT COUNT(*), b.level_qf FROM "
									+ "( SELECT a.course_id, a.course_code, a.course_name_en, a.course_name_tc, a.institution_id, a.level_qf "
									+ "FROM course a INNER JOIN "
									+ "( SELECT * FROM course AS a "
									+ " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";

						} else if (order != keywordSplits.length - 1) {
							fromJoinSelect = " INNER JOIN "
									+ "( SELECT * FROM course AS a "
									+ " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";

						} else if (order == keywordSplits.length - 1) {
							fromJoinSelect = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
						}
					}

					// every keyword gets its own set of conditions
					areaClause = "";
					insClause = "";

					// Area IDs may match either the main or the other area column, so the joined
					// ID list is inserted twice.
					if (SearchManager.sharedManager().areaOfStudyIDs != null
							&& SearchManager.sharedManager().areaOfStudyIDs
									.size() > 0)
						areaClause += String
								.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
										TextUtils.join(
												",",
												SearchManager.sharedManager()
														.areaOfStudyIDs),
										TextUtils.join(
												",",
												SearchManager.sharedManager()
														.areaOfStudyIDs));

					// An empty or null institution list adds no condition, leaving all
					// institutions in scope.
					if (SearchManager.sharedManager().institutionIDs != null
							&& SearchManager.sharedManager().institutionIDs
									.size() > 0)
						insClause += String
								.format(" AND a.institution_id IN (%s)",
										TextUtils.join(
												",",
												SearchManager.sharedManager()
														.institutionIDs));

					// Converts the keyword to HTML numeric character references to match the
					// search_htmlunicode column; ASCII stays literal. Example: a surrogate pair
					// D83D DE00 becomes "&#128512;".
					int highSurrogate = 0;
					String keywordsInHTMLUnicode = "";
					int requiredKeywordLength = s.length();
					for (int index = 0; index < requiredKeywordLength; index++) {
						int currentValue = s.charAt(index);
						if ((highSurrogate != 0) && ((0xdc00 <= currentValue) && (currentValue <= 0xdfff))) { // low surrogate following a high surrogate
							// UTF-16 decoding: (high - 0xD800) shifted left 10 bits, plus (low -
							// 0xDC00), plus 0x10000.
							int utf32 = highSurrogate;
							utf32 -= 0xd800;
							utf32 <<= 10;
							int lowSurrogate = currentValue;
							lowSurrogate -= 0xdc00;
							utf32 += lowSurrogate;
							utf32 += 0x10000;
							keywordsInHTMLUnicode = keywordsInHTMLUnicode
									+ "&#" + utf32 + ";";
							highSurrogate = 0;
						} else if ((0xd800 <= currentValue)
								&& (currentValue <= 0xdbff)) {
							// A high surrogate produces no output yet; it is held, and only a
							// following low surrogate turns the pair into a reference.
							highSurrogate = currentValue;
						} else if (currentValue <= 0x7f) { // normal char
							keywordsInHTMLUnicode = keywordsInHTMLUnicode
									+ s.charAt(index);
						} else {
							// Other characters of the basic plane become decimal references, e.g.
							// é (0xE9) becomes &#233;.
							keywordsInHTMLUnicode = keywordsInHTMLUnicode
									+ "&#" + currentValue + ";";
						}
					}

					// Every placeholder in this clause receives the same escaped keyword, and %%
					// becomes the SQL LIKE wildcard %, so each column is matched as a substring,
					// e.g. '%art%'.
					if (s != null && s.length() > 0) {
						insClause += String
								.format(" AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%') "
										+ "OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%') "
										+ "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%') "
										+ "OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s%%') "
										+ "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s%%') "
										+ "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s%%') "
										+ "OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s%%') "
										+ "OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s%%')"
										+ ")", s, s, s, s, s, s, s, s, s, s, s,
										s, s, s, s, s, s, s, s, s);

					}

					// Fills the fragment's single %s with this keyword's area, institution and
					// text conditions.
					query = String.format(fromJoinSelect, areaClause + insClause);
					// A single keyword takes the first branch; for several keywords the first one
					// lands in the else branch because tableJoin is still null, and later ones
					// append to it.
					if (tableJoin != null || keywordSplits.length == 1) {
						if (keywordSplits.length == 1) { // only 1 keyword
							tableJoin = query;
						} else {
							tableJoin += query;
						}
						// Every keyword but the last closes its subquery and aliases it c2, c3 and
						// so on (order plus two), joined to the outer course a on course_id.
						if (order != keywordSplits.length - 1) {
							tableJoin += String
									.format(") c%d ON a.course_id = c%d.course_id",
											order + 2, order + 2);
						}
					} else {
						tableJoin = query;
						if (order != keywordSplits.length - 1) {
							tableJoin += String
									.format(") c%d ON a.course_id = c%d.course_id",
											order + 2, order + 2);
						}
					}

				}
			}

		} else { // no keywords

			// Same area and institution filters as in the keyword loop, built once for the single
			// subquery.
			if (SearchManager.sharedManager().areaOfStudyIDs != null
					&& SearchManager.sharedManager().areaOfStudyIDs.size() > 0)
				areaClause += String
						.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",
								TextUtils.join(",", SearchManager
										.sharedManager().areaOfStudyIDs),
								TextUtils.join(",", SearchManager
										.sharedManager().areaOfStudyIDs));

			if (SearchManager.sharedManager().institutionIDs != null
					&& SearchManager.sharedManager().institutionIDs.size() > 0)
				insClause += String
						.format(" AND a.institution_id IN (%s)", TextUtils
								.join(",", SearchManager.sharedManager()
										.institutionIDs));

			// One filtered subquery over course; the closing parenthesis and GROUP BY are appended
			// next and %s is filled below.
			query = "SELECT COUNT(*), b.level_qf FROM "
					+ "( SELECT * FROM course AS a "
					+ "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s";
			query += ""
					+ " ) as b GROUP BY b.level_qf ORDER BY b.level_qf DESC";
		}


		// tableJoin stays null only on the no-keyword path, whose query already ends with GROUP
		// BY; the format fills %s with the area and institution clauses.
		if (tableJoin == null)  {
			query = (String.format(query,
					areaClause + insClause));
			result = DBManager.sharedManager().execQuery(query);
		} else {
			// Closes the outer derived table as b, whose level_qf drives the grouping; the join
			// fragments already carry their filled conditions.
			String joinedQuery = tableJoin
					+ " ) as b GROUP BY b.level_qf ORDER BY b.level_qf DESC";
			result = DBManager.sharedManager().execQuery(joinedQuery);
		}


		Log.i(TAG, query);

		int count;
		int qrLevel;
		// Each row must hold a numeric count and a numeric level between 1 and the array length;
		// any other level throws here.
		for (final ArrayList<String> row : result) {
			column = 0;
			count = Integer.parseInt(row.get(column++));
			qrLevel = Integer.parseInt(row.get(column++));
			courseCountForQRLevelIndex[qrLevel-1] = count;
		}

		// Build data for array list
		ArrayList<SearchQRProgrammeLevelRecord> records = new ArrayList<SearchQRProgrammeLevelRecord>();

		// Position 0 is the header and position 1 the separator, so level rows start at position
		// 2, which onItemClick and the background lookup both rely on.
		int section1HeaderID1 = R.string.QRHeader;
		int section1HeaderID2 = R.string.QRHeader2;
		records.add(new SearchQRProgrammeLevelHeader(
						ListItemType.ListHeader.ordinal(), section1HeaderID1, section1HeaderID2) );

		int section2HeaderID = R.string.ProgrammesFromQualificationsRegister;
		records.add(new SearchQRProgrammeLevelSeparator(
						ListItemType.ListSeparator.ordinal(), section2HeaderID) );
		// Row i shows level 7-i, so it reads index 7-i-1: i=0 reads index 6 (level 7) and i=6
		// reads index 0 (level 1). This needs courseCountForQRLevelIndex to hold at least seven
		// entries.
		for (int i=0; i < Section1Rows.Section1RowCount.ordinal(); i++) {
			int programmeName = idSection1RowTitles[i];
			int programmeExample = idSection1RowTitles2[i];
			int numOfCourse = courseCountForQRLevelIndex[Section1Rows.Section1RowCount.ordinal()-i-1];

			records.add(new SearchQRProgrammeLevelProgramme(
				ListItemType.ListItem.ordinal(), programmeName, programmeExample, numOfCourse) );
		}

		// Expects the fragment to be attached, since the adapter's Context comes from
		// getActivity().
		FragmentActivity activity = getActivity();

		searchQRProgrammeLevelAdapter = new SearchQRProgrammeLevelAdapter(
				activity, android.R.layout.simple_list_item_1, records);
	}

	/**
	 * Empties the adapter's records and detaches it from the list; the adapter object itself is
	 * kept.
	 */
	public void removeSearchQRProgrammeLevelList() {
		if (searchQRProgrammeLevelAdapter != null)
			searchQRProgrammeLevelAdapter.removeAll();
		listView.setAdapter(null);
	}

	@Override
	protected void updateTitle() {
		super.updateTitle();
		// Title becomes the SearchResults string in the current language; languageUpdate calls
		// this again after a switch.
		title = this.getLocalizedString(R.string.SearchResults);
	}

	@Override
	public void languageUpdate(NavigatorLanguage newLanguage) {
		// Refreshes the title and then redraws the existing rows; no query is rerun.
		updateTitle();

		if (searchQRProgrammeLevelAdapter != null)
			searchQRProgrammeLevelAdapter.languageUpdate();
	}
	



	/**
	 * Base row record; type holds a ListItemType ordinal that getItemViewType returns and that
	 * getView and isEnabled branch on.
	 */
	public class SearchQRProgrammeLevelRecord {
		public int type;

		public SearchQRProgrammeLevelRecord(int type) {
			this.type = type;
		}
	}

	/**
	 * Header row holding two string resource IDs, shown in the header layout's two text views.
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
	 * Separator row holding one string resource ID.
	 */
	public class SearchQRProgrammeLevelSeparator extends SearchQRProgrammeLevelRecord {
		public int header;

		public SearchQRProgrammeLevelSeparator(int type, int header) {
			super(type);
			this.header = header;
		}
	}
	/**
	 * Level row: title and example string resource IDs plus the course count for that level.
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
	 * Draws the three record kinds with separate layouts; records is the same list handed to the
	 * super constructor.
	 */
	public class SearchQRProgrammeLevelAdapter extends
			ArrayAdapter<SearchQRProgrammeLevelRecord> {
		private ArrayList<SearchQRProgrammeLevelRecord> records;

		public SearchQRProgrammeLevelAdapter(Context context,
											 int textViewResourceId, ArrayList<SearchQRProgrammeLevelRecord> records) {
			super(context, textViewResourceId, records);
			this.records = records;
		}

		@Override
		public int getItemViewType(int position) {
			// Returning the ordinal lets the ListView hand back a convertView only from a row of
			// the same kind, which the casts and findViewById calls in getView depend on.
			return records.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return ListItemType.ListItemTypeCount.ordinal();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			final SearchQRProgrammeLevelRecord record = records.get(position);
			if (record == null)
				return null;

			if (record.type == ListItemType.ListHeader.ordinal()) {
				// Section Header
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) (getActivity())
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.search_qr_programme_level_header, null);
				}

				final SearchQRProgrammeLevelHeader header = (SearchQRProgrammeLevelHeader) record;

				TextView txtHeader1 = (TextView) v
						.findViewById(R.id.txtSearchQRProgrammeLevelHeader1);
				txtHeader1.setText(header.header1);

				TextView txtHeader2 = (TextView) v
						.findViewById(R.id.txtSearchQRProgrammeLevelHeader2);
				txtHeader2.setText(header.header2);
			} else if (record.type == ListItemType.ListSeparator.ordinal()) {
				// Section Separator
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) (getActivity())
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.search_qr_programme_level_separator, null);
				}

				final SearchQRProgrammeLevelSeparator header = (SearchQRProgrammeLevelSeparator) record;

				TextView txtHeader = (TextView) v
						.findViewById(R.id.txtSearchQRProgrammeLevelHeader);
				txtHeader.setText(header.header);
			} else {
				// List Item
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) (getActivity())
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.search_qr_programme_level_listitem, null);
				}

				final SearchQRProgrammeLevelProgramme programme = (SearchQRProgrammeLevelProgramme) record;

				TextView txtsearchQRProgrammeLevelProgrammeName = (TextView) v
						.findViewById(R.id.txtsearchQRProgrammeLevelProgrammeName);
				txtsearchQRProgrammeLevelProgrammeName.setText(programme.programmeName);

				TextView txtsearchQRProgrammeLevelProgrammeExample = (TextView) v
						.findViewById(R.id.txtsearchQRProgrammeLevelProgrammeExample);
				txtsearchQRProgrammeLevelProgrammeExample.setText(programme.programmeExample);

				TextView txtsearchQRProgrammeLevelNumOfCourse = (TextView) v
						.findViewById(R.id.txtsearchQRProgrammeLevelNumOfCourse);
				// Concatenation turns the count into text; setText with a bare int would treat it
				// as a string resource ID.
				txtsearchQRProgrammeLevelNumOfCourse.setText(""+programme.numOfCourse);

				ImageView searchQRProgrammeLevelItemArrow = (ImageView) v
						.findViewById(R.id.searchQRProgrammeLevelItemArrow);
				// The arrow shows only for levels with courses, matching isEnabled, which makes
				// only those rows clickable.
				if (programme.numOfCourse > 0)
					searchQRProgrammeLevelItemArrow.setVisibility(View.VISIBLE);
				else
					searchQRProgrammeLevelItemArrow.setVisibility(View.INVISIBLE);

				RelativeLayout backgrond = (RelativeLayout) v
						.findViewById(R.id.searchQRProgrammeLevelItemBG);
				backgrond.setBackgroundResource(colorForSection1Rows[position-2]);
			}
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			SearchQRProgrammeLevelRecord record = records.get(position);
			if (record.type == ListItemType.ListHeader.ordinal()) {
				return false;
			} else if (record.type == ListItemType.ListSeparator.ordinal()) {
				return false;
			} else {
				if (record.type == ListItemType.ListItem.ordinal()) {
					SearchQRProgrammeLevelProgramme programme = (SearchQRProgrammeLevelProgramme) record;
					return programme.numOfCourse != 0;
				}
			}

			return false;
		}

		/**
		 * Makes the ListView call getView again for visible rows, so their texts are set afresh.
		 */
		public void languageUpdate() {
			notifyDataSetChanged();
		}
		
		/**
		 * clear() empties the list given to the constructor, which is also records, so getView and
		 * isEnabled see the empty list as well.
		 */
		public void removeAll() {
			clear();
			notifyDataSetChanged();
		}
	}
}
