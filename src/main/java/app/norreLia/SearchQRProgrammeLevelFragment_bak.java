/*
 * Shows how many courses match the current search criteria at each qualification level, from level
 * 7 down to level 1, and opens the programme list for a chosen level.
 * loadSearchQRProgrammeLevelData reads the filters held by SearchManager and turns them into extra
 * SQL conditions. It runs one grouped count query through DBManager and stores the counts by
 * level. It then builds a header, a separator and seven level rows, which the inner adapter draws
 * with three separate layouts. Tapping a level row stores that level in SearchManager and pushes
 * SearchProgrammeListFragment.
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

public class SearchQRProgrammeLevelFragment_bak extends BaseFragment implements SearchDelegate {

	/**
	 * Titles and examples are in display order, so index 0 is the top row (level 7) and index 6 is
	 * level 1. The color array is indexed the same way, through position - 2 in getView.
	 */
	static int [] idSection1RowTitles = new int [] {R.string.Level7, R.string.Level6, R.string.Level5, R.string.Level4, R.string.Level3, R.string.Level2, R.string.Level1 };
	static int [] idSection1RowTitles2 = new int [] {
		R.string.Level7Example, R.string.Level6Example, R.string.Level5Example, R.string.Level4Example,
		R.string.Level3Example, R.string.Level2Example, R.string.Level1Example };
	static int [] colorForSection1Rows = new int [] {R.color.bgLevel1, R.color.bgLevel2, R.color.bgLevel3, R.color.bgLevel4, R.color.bgLevel5, R.color.bgLevel6, R.color.bgLevel7 };

	private ListView listView;
	private ArrayList<ArrayList <String>> result;
	private SearchQRProgrammeLevelAdapter searchQRProgrammeLevelAdapter;

	/**
	 * Holds the course count for level N at index N - 1; for example, level 7's count is at index
	 * 6.
	 */
	int [] courseCountForQRLevelIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initRootView(R.layout.search_qr_programme_level_list, inflater, container);

		listView = (ListView)findViewById(R.id.searchQRProgrammeLevel_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?>parent,View view,int position, long id) {
				// Positions 0 and 1 are the header and separator, so the first level row is at
				// position 2. For example, position 2 gives 7 - 0 = 7 and position 8 gives 7 - 6 =
				// 1. Clicks arrive only for rows that isEnabled accepts.
				SearchManager.sharedManager().qrLevel = 7 - (position - 2);
				norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
			}
		});

		updateTitle();

		// loadData must run before buildUI, because buildUI attaches the adapter that loadData
		// creates.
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
		if (searchQRProgrammeLevelAdapter != null)
			return true;
		return false;
	}

	@Override
	public void buildUI() {
		listView.setAdapter(searchQRProgrammeLevelAdapter);
	}

	/**
	 * The ordinals 0 and 1 match the column order of the SELECT: COUNT(*) first, then b.level_qf.
	 */
	enum Columns {
		Count,
		QRLevel
	};

	public void loadSearchQRProgrammeLevelData() {

		String strListWhere = "";

		// A fresh array on each load resets every count to zero, so any level with no result row
		// shows 0.
		courseCountForQRLevelIndex = new int [AppDefine.QR_LEVEL_COUNT];

		// Study Field

		if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
			String strIDs = TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs);
			// The IDs are joined with commas into a SQL IN list, and a course matches if either
			// its main or its other study area is in the list. For example, IDs 3 and 5 give "IN
			// (3,5)".
			strListWhere += String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))", strIDs, strIDs);
		}

		// Institution

		if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
			String strIDs = TextUtils.join(",", SearchManager.sharedManager().institutionIDs);
			strListWhere += String.format(" AND a.institution_id IN (%s)", strIDs);
		}

		// Keywords

		String strKeywords = SearchManager.sharedManager().keywords;
		if (strKeywords != null && strKeywords.length() > 0) {

			// Splitting on a single space gives empty pieces for repeated spaces, and the loop
			// skips them. For example, "art  design" becomes "art design". If every piece is
			// empty, _keywords stays null and no keyword condition is added.
			String [] arrKeywords = strKeywords.split(" ");
			String _keywords = null;

			for (String keyword : arrKeywords) {
				if (keyword.length() <= 0)
					continue;
				if (_keywords == null)
					_keywords = String.format("%s", keyword);
				else
					_keywords += String.format(" %s", keyword);
			}

			// HTML numeric entity form of the keywords

			String _HTMLUnicodeKeywords = "";
			int highSurrogate = 0;
			for (int i=0; _keywords != null && i < _keywords.length(); i++) {
				int cp = _keywords.charAt(i);
				if ((highSurrogate != 0) && (0xDC00 <= cp) && (cp <= 0xDFFF)) {
					_HTMLUnicodeKeywords += "&#" + (0x10000 + ((highSurrogate - 0xD800) << 10) + (cp - 0xDC00)) + ";";
					highSurrogate = 0;
				} else if ((0xD800 <= cp) && (cp <= 0xDBFF))
					highSurrogate = cp;
				else if (cp <= 0x007F)
					_HTMLUnicodeKeywords += _keywords.charAt(i);
				else
					_HTMLUnicodeKeywords += "&#" + cp + ";";
			}

			if (_keywords != null && _keywords.length() > 0) {

				// Escape quotes so the keywords stay inside the SQL string literals
				String _sqlKeywords = _keywords.replace("'", "''");

				// In String.format, %% becomes a literal %, so each test reads LIKE '%keywords%'.
				// This is a substring match on the whole phrase, not on each word. Every
				// placeholder receives the same escaped keywords. The course matches if any one of
				// the linked study-area, course, institution or elective-module columns contains
				// the phrase.
				String strBaseQuery = " AND ( a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%') OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%') OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en LIKE '%%%s%%') OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE course_code LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode LIKE '%%%s%%') OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en LIKE '%%%s%%') OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc LIKE '%%%s%%') OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en LIKE '%%%s%%') OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc LIKE '%%%s%%'))";
				strListWhere += String.format(strBaseQuery, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords, _sqlKeywords);

			}

		}

		// Get course count for each QR level

		String strQuery = String.format("SELECT COUNT(*), b.level_qf FROM ( SELECT * FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2 %s ) as b GROUP BY b.level_qf ORDER BY b.level_qf DESC", strListWhere);

		Log.i(TAG, strQuery);

		// Each result row is [count, level]: one row per level_qf among courses with row_status_id
		// 1, course_status_id 2, 3 or 4, and source_id 2, after the added filters. Rows come back
		// highest level first.
		result = DBManager.sharedManager().execQuery(strQuery);
		for (ArrayList<String> record : result) {
			int count = Integer.parseInt(record.get(Columns.Count.ordinal()));
			int QRLevel = Integer.parseInt(record.get(Columns.QRLevel.ordinal()));
			// A level_qf value below 1 or above QR_LEVEL_COUNT would throw
			// ArrayIndexOutOfBoundsException here. A non-numeric value would throw
			// NumberFormatException when parsed above.
			courseCountForQRLevelIndex[QRLevel-1] = count;
		}

		// Array of Record

		ArrayList<SearchQRProgrammeLevelRecord> arrayOfSearchQRProgrammeLevelRecords = new ArrayList<SearchQRProgrammeLevelRecord>();

		// Header 1

		int type = ListItemType.ListHeader.ordinal();
		int header = R.string.QRHeader;
		int header2 = R.string.QRHeader2;

		SearchQRProgrammeLevelHeader header1 = new SearchQRProgrammeLevelHeader(type, header, header2);
		arrayOfSearchQRProgrammeLevelRecords.add(header1);

		// Header 2

		type = ListItemType.ListSeparator.ordinal();
		header = R.string.ProgrammesFromQualificationsRegister;

		SearchQRProgrammeLevelSeparator separator1 = new SearchQRProgrammeLevelSeparator(type, header);
		arrayOfSearchQRProgrammeLevelRecords.add(separator1);

		// Section 1

		type = ListItemType.ListItem.ordinal();
		// Section1RowCount has ordinal 7, so this adds exactly seven rows after the header and
		// separator. This requires QR_LEVEL_COUNT to be at least 7.
		for (int i=0; i < Section1Rows.Section1RowCount.ordinal(); i++) {
			int programmeName = idSection1RowTitles[i];
			int programmeExample = idSection1RowTitles2[i];
			// The index is reversed to match the title order. i = 0 reads index 6 (level 7), and i
			// = 6 reads index 0 (level 1).
			int numOfCourse = courseCountForQRLevelIndex[Section1Rows.Section1RowCount.ordinal()-i-1];
			SearchQRProgrammeLevelProgramme programme = new SearchQRProgrammeLevelProgramme(type, programmeName, programmeExample, numOfCourse);
			arrayOfSearchQRProgrammeLevelRecords.add(programme);
		}

		FragmentActivity activity = getActivity();
		// The adapter keeps this list as its records. clear() in removeAll therefore empties the
		// same list that getView and isEnabled read.
		searchQRProgrammeLevelAdapter = new SearchQRProgrammeLevelAdapter(activity, android.R.layout.simple_list_item_1, arrayOfSearchQRProgrammeLevelRecords);

	}

	/**
	 * listView must already exist, so this works only after onCreateView has run.
	 */
	public void removeSearchQRProgrammeLevelList() {

		if (searchQRProgrammeLevelAdapter != null)
			searchQRProgrammeLevelAdapter.removeAll();

		listView.setAdapter(null);

	}

	@Override
	protected void updateTitle() {
		super.updateTitle();

		// This replaces whatever title the base class set with the localized search-results
		// string.
		title = getLocalizedString(R.string.SearchResults);
	}

	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage navigatorLanguage) {
		updateTitle();
		// notifyDataSetChanged makes the list rebind every visible row. Rows keep string resource
		// IDs rather than text, so the text is looked up again when they are redrawn.
		if (searchQRProgrammeLevelAdapter != null)
			searchQRProgrammeLevelAdapter.languageUpdate();
	}

	/**
	 * The ordinals 0 to 2 are stored in each record's type and used directly as adapter view
	 * types. ListItemTypeCount (3) is the number of view types, so every type returned stays below
	 * it.
	 */
	enum ListItemType {
		ListHeader,
		ListSeparator,
		ListItem,
		ListItemTypeCount
	};

	enum Section1Rows {
		Level7,
		Level6,
		Level5,
		Level4,
		Level3,
		Level2,
		Level1,
		Section1RowCount
	};

	public class SearchQRProgrammeLevelAdapter extends ArrayAdapter<SearchQRProgrammeLevelRecord> {

		private ArrayList<SearchQRProgrammeLevelRecord> records;

		public SearchQRProgrammeLevelAdapter(Context context, int textViewResourceId, ArrayList<SearchQRProgrammeLevelRecord> objects) {
			super(context, textViewResourceId, objects);
			records = objects;
		}

		@Override
		public int getItemViewType(int position) {
			// Because the type is the view type, the list hands back a recycled convertView only
			// from a row of the same kind. This keeps the casts and findViewById lookups in
			// getView valid.
			return records.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return ListItemType.ListItemTypeCount.ordinal();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = null;

			// Get the data item for this position

			SearchQRProgrammeLevelRecord record = records.get(position);

			// A null record yields no view at all.
			if (record == null) return null;

			// Check which view we have to design

			if (record.type == ListItemType.ListHeader.ordinal()) {

				// Check if an existing view is being reused, otherwise inflate the view
				if (convertView == null) {
					// The row is inflated with no parent, and an existing convertView is reused as
					// it is.
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.search_qr_programme_level_header, null);
				}

				// Lookup view for data population
				v = convertView;

				SearchQRProgrammeLevelHeader header = (SearchQRProgrammeLevelHeader)record;

				TextView txtHeader = (TextView)v.findViewById(R.id.txtSearchQRProgrammeLevelHeader1);

				txtHeader.setText(header.header1);

				txtHeader = (TextView)v.findViewById(R.id.txtSearchQRProgrammeLevelHeader2);

				txtHeader.setText(header.header2);

			} else
			if (record.type == ListItemType.ListSeparator.ordinal()) {

				// Check if an existing view is being reused, otherwise inflate the view
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.search_qr_programme_level_separator, null);
				}

				// Lookup view for data population
				v = convertView;

				SearchQRProgrammeLevelSeparator separator = (SearchQRProgrammeLevelSeparator)record;

				TextView txtHeader = (TextView)v.findViewById(R.id.txtSearchQRProgrammeLevelHeader);

				txtHeader.setText(separator.header);

			} else {

				// Check if an existing view is being reused, otherwise inflate the view
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.search_qr_programme_level_listitem, null);
				}

				// Lookup view for data population
				v = convertView;

				SearchQRProgrammeLevelProgramme programme = (SearchQRProgrammeLevelProgramme)record;

				TextView txtProgrammeName = (TextView)v.findViewById(R.id.txtsearchQRProgrammeLevelProgrammeName);
				txtProgrammeName.setText(programme.programmeName);

				TextView txtProgrammeExample = (TextView)v.findViewById(R.id.txtsearchQRProgrammeLevelProgrammeExample);
				txtProgrammeExample.setText(programme.programmeExample);

				TextView txtProgrammeNumOfCourse = (TextView)v.findViewById(R.id.txtsearchQRProgrammeLevelNumOfCourse);
				txtProgrammeNumOfCourse.setText(programme.numOfCourse+"");

				ImageView imgViewArrow = (ImageView)v.findViewById(R.id.searchQRProgrammeLevelItemArrow);
				// INVISIBLE rather than GONE keeps the arrow's space, so the count column stays
				// aligned for zero-count rows.
				if (programme.numOfCourse > 0)
					imgViewArrow.setVisibility(View.VISIBLE);
				else
					imgViewArrow.setVisibility(View.INVISIBLE);

				RelativeLayout relLayout = (RelativeLayout)v.findViewById(R.id.searchQRProgrammeLevelItemBG);
				// Subtracting the two leading rows turns positions 2 to 8 into color indexes 0 to
				// 6.
				relLayout.setBackgroundResource(colorForSection1Rows[position-2]);

			}

			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			SearchQRProgrammeLevelRecord record = records.get(position);
			if (record.type == ListItemType.ListHeader.ordinal())
				return false;
			else
			if (record.type == ListItemType.ListSeparator.ordinal())
				return false;
			else
			if (record.type == ListItemType.ListItem.ordinal()) {
				SearchQRProgrammeLevelProgramme programme = (SearchQRProgrammeLevelProgramme)record;
				if (programme.numOfCourse == 0)
					return false;
				return true;
			}
			return false;
		}

		public void languageUpdate() {
			// Rebinds visible rows so their resource-ID text is looked up again.
			notifyDataSetChanged();
		}

		public void removeAll() {
			this.clear();
			this.notifyDataSetChanged();
		}

	}

	/**
	 * This is the base of every list row, and type holds a ListItemType ordinal that selects the
	 * layout and the cast in getView.
	 */
	public class SearchQRProgrammeLevelRecord {
		public int type;
		public SearchQRProgrammeLevelRecord(int _type) {
			super();
			type = _type;
		}
	}

	/**
	 * Both header fields are string resource IDs, shown in the two header text views.
	 */
	public class SearchQRProgrammeLevelHeader extends SearchQRProgrammeLevelRecord {
		public int header1;
		public int header2;
		public SearchQRProgrammeLevelHeader(int _type, int _header, int _header2) {
			super(_type);

			header1 = _header;
			header2 = _header2;

		}
	}

	public class SearchQRProgrammeLevelSeparator extends SearchQRProgrammeLevelRecord {
		public int header;
		public SearchQRProgrammeLevelSeparator(int _type, int _header) {
			super(_type);
			header = _header;
		}
	}

	/**
	 * programmeName and programmeExample are string resource IDs. numOfCourse is the matching
	 * count, which sets the arrow visibility and whether the row is enabled.
	 */
	public class SearchQRProgrammeLevelProgramme extends SearchQRProgrammeLevelRecord {
		public int programmeName;
		public int programmeExample;
		public int numOfCourse;
		public SearchQRProgrammeLevelProgramme(int _type, int _programmeName, int _programmeExample, int _numOfCourse) {
			super(_type);
			programmeName = _programmeName;
			programmeExample = _programmeExample;
			numOfCourse = _numOfCourse;
		}
	}

}
