/*
 * Counts courses that match a typed keyword, grouped by funding and level of study, shows the
 * counts under four headed sections, and opens a programme list for a tapped row.
 * loadSearchLevelOfStudyData reads the keywords and the area and institution filters from the
 * SearchManager singleton and builds SQL text for DBManager. It folds the result rows into four
 * counts and four comma-separated ID strings, then runs separate counts for source_id 2 (QR) and
 * source_id 4 (YJD) courses. It builds a fresh adapter of ten rows at fixed positions, and the
 * click handler relies on those positions to choose the category and ID string it writes back into
 * SearchManager. A static helper shows a dialog that offers to open a URL in an outside browser.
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
 * Fragment holding the keyword box and the level-of-study list. loadData must run before buildUI,
 * because buildUI only installs the adapter that the load creates.
 */
public class SearchLevelOfStudyFragment20230620 extends BaseFragment implements SearchDelegate {
	/**
	 * Dialog currently shown by showWebDialog, or null once it is dismissed. Being static, it is
	 * shared by every instance of the fragment.
	 */
	static Dialog dgbox;
	/**
	 * URL from the latest showWebDialog call. The OK listener reads it when clicked rather than
	 * capturing it when the dialog is built.
	 */
	static String dgurl;
	/**
	 * Replaced on every load. isDataLoaded reports true once one exists, and buildUI hands it to
	 * the list view.
	 */
	private SearchLevelOfStudyAdapter searchLevelOfStudyAdapter;
	
	private ListView listView;
	private MenuItem nextItem;
	
	/**
	 * Keyword input. Its text is copied into SearchManager only when a row is tapped, not while
	 * the user types.
	 */
	private EditText txtKeyword;
	
	/**
	 * Ordinals 0 to 3 match the column order of the counting SELECT and are used as indexes into
	 * each result row, so reordering either the constants or the selected columns breaks the
	 * parsing loop.
	 */
	enum Columns {
		programme_count,
		level_study_id,
		is_publicityfunded,
		course_id_grouped
	}
	
	/**
	 * Ordinals are the view type numbers: 0 separator, 1 item, 2 link. The ordinal of
	 * ListItemTypeCount, 3, is the number of real types. The load writes the raw ints 0 and 1, so
	 * this order must stay fixed.
	 */
	enum ListItemType {
		ListSeparator,
		ListItem,
		ListLink,
		ListItemTypeCount
	}
	
	/**
	 * Base row. type holds a ListItemType ordinal, and it decides which layout getView inflates
	 * and which subclass it casts to.
	 */
	public class SearchLevelOfStudyRecord {
		public int type;
		public SearchLevelOfStudyRecord(int type) {
			this.type = type;
		}
	}
	
	/**
	 * Header row. header is a string resource ID, not text, so it follows the current language
	 * when redrawn.
	 */
	public class SearchLevelOfStudySeparator extends SearchLevelOfStudyRecord {
		public int header;
		public SearchLevelOfStudySeparator(int type, int header) {
			super(type);
			this.header = header;
		}
	}
	
	/**
	 * Row for one category. programmeName is a string resource ID, and numOfCourse is the count
	 * shown beside it, which also decides whether the row can be tapped.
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
	 * Adapter that keeps its own reference to the record list so it can read each position's type
	 * for view recycling and enabling.
	 */
	public class SearchLevelOfStudyAdapter extends ArrayAdapter<SearchLevelOfStudyRecord> {
		private ArrayList<SearchLevelOfStudyRecord> records;
		
		/**
		 * getView below inflates its own layout for each type, so the layout ID passed to the base
		 * class is not what these rows show.
		 */
		public SearchLevelOfStudyAdapter(Context context, int textViewResourceId, ArrayList<SearchLevelOfStudyRecord> records) {
			super(context, textViewResourceId, records);
			this.records = records;
		}
		
		/**
		 * Returns the stored ordinal so the list recycles a view only for a row of the same type.
		 * Values must stay below getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			return this.records.get(position).type;
		}
		
		/**
		 * Three types, 0 to 2. The count constant itself is never a row type.
		 */
		@Override
		public int getViewTypeCount() {
			return ListItemType.ListItemTypeCount.ordinal();
		}
		
		/**
		 * Reuses convertView when given, since the list only passes a view of the same type as
		 * this row. Otherwise it inflates the type's layout, then fills the view from the record.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			SearchLevelOfStudyRecord record = this.records.get(position);
			// A null entry yields a null view.
			if (record == null) {
				return null;
			}
			
			if (record.type == ListItemType.ListSeparator.ordinal()) {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.search_level_of_study_separator, null);
				}
				v = convertView;
				SearchLevelOfStudySeparator rec = (SearchLevelOfStudySeparator)record;
				TextView textView = (TextView)convertView.findViewById(R.id.txtSearchLevelOfStudyHeader);
				// setText with an int looks up a string resource, so header must be a valid
				// resource ID.
				textView.setText(rec.header);
			}
			else if (record.type == ListItemType.ListItem.ordinal()) {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.search_level_of_study_listitem, null);
				}
				v = convertView;
				SearchLevelOfStudyProgramme rec = (SearchLevelOfStudyProgramme)record;
				TextView programmeNameView = (TextView) convertView.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
				programmeNameView.setText(rec.programmeName);
						
				TextView numOfCourseView = (TextView) convertView.findViewById(R.id.txtSearchLevelOfStudyNumOfCourse);
				// The count is turned into a String first, because setText(int) would treat the
				// number as a resource ID.
				numOfCourseView.setText("" + rec.numOfCourse);
						
				ImageView imageView = (ImageView)convertView.findViewById(R.id.searchLevelOfStudyItemArrow);
				// The arrow shows only when there are courses. INVISIBLE keeps the arrow's space,
				// so rows with and without it stay aligned.
				if (rec.numOfCourse > 0) {
					imageView.setVisibility(View.VISIBLE);
				}
				else {
					imageView.setVisibility(View.INVISIBLE);
				}
			}
			else if (record.type == ListItemType.ListLink.ordinal()) {
				// Link rows use a second layout and show only the name, with no count or arrow.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.search_level_of_study_listitem2, null);
				}
				v = convertView;
				SearchLevelOfStudyProgramme rec = (SearchLevelOfStudyProgramme)record;
				final TextView programmeNameView = (TextView)convertView.findViewById(R.id.txtSearchLevelOfStudyProgrammeName);
				programmeNameView.setText(rec.programmeName);			
			}
			else {
				// An unknown type returns whatever view was passed in, which may be null.
				v = convertView;
			}
			return v;
		}
		
		/**
		 * Chooses which rows take taps: separators never, items only when their count is not zero,
		 * links always. For example, a self-financing bachelor row with count 0 ignores taps, so
		 * the click handler never sees an empty category.
		 */
		@Override
		public boolean isEnabled(int position) {
			SearchLevelOfStudyRecord record = this.records.get(position);
			if (record.type == ListItemType.ListSeparator.ordinal()) {
				return false;
			}
			else if (record.type == ListItemType.ListItem.ordinal()) {			
				SearchLevelOfStudyProgramme rec  = (SearchLevelOfStudyProgramme)record;
				if (rec.numOfCourse != 0) {
					return true;
				}
			}
			else if (record.type == ListItemType.ListLink.ordinal()) {
				return true;
			}
			// Reached by an item whose count is 0 and by any unknown type.
			return false;
		}
		
		/**
		 * Redraws the rows, so the string resource IDs resolve again in the current language
		 * without a reload.
		 */
		public void languageUpdate() {
			notifyDataSetChanged();			
		}
		
		/**
		 * Empties the records and redraws the list as empty.
		 */
		public void removeAll() {
			this.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Header resource IDs for the four sections, used in this order for the separators at
	 * positions 0, 3, 6 and 8.
	 */
	static int[] idSectionTitles = { R.string.NumberOfPubliclyFundedProgrammes, R.string.NumberOfSelfFinancingProgrammes, R.string.QR, R.string.YiJinDiplomaProgramme };
	
	/**
	 * Publicly funded counts, summed over the result rows of each load and reset at its start.
	 */
	private int publiclyFunded_Bachelor_Count;
	private int publiclyFunded_Asso_HiDip_Count;
	
	/**
	 * Self-financing counts, summed and reset the same way as the publicly funded ones.
	 */
	private int selfFinancing_Bachelor_Count;
	private int selfFinancing_Asso_HiDip_Count;
	
	/**
	 * QR and YJD counts from their own COUNT queries. They are not reset when a load starts, so
	 * each keeps its earlier value unless its query returns exactly one row.
	 */
	private int qrCount;
	private int yjdCount;
	
	
	/**
	 * Comma-joined course IDs for each of the four categories, built from course_id_grouped. Each
	 * is null when no row fell in its category. The click handler hands one of them to
	 * SearchManager.courseIDs.
	 */
	public String strPubliclyFunded_Bachelor_IDs;
	public String strPubliclyFunded_Asso_HiDip_IDs;
	
	public String strSelfFinancing_Bachelor_IDs;
	public String strSelfFinancing_Asso_HiDip_IDs;
	
	/**
	 * Raw rows of the last main, QR and YJD queries. Each inner list is one row of column values
	 * as strings.
	 */
	private ArrayList<ArrayList<String>> result;
	private ArrayList<ArrayList<String>> resultQR;
	private ArrayList<ArrayList<String>> resultYJD;
	
	/**
	 * Clears the stored keyword, wires the keyword box and the row click handler, then loads and
	 * binds the list before returning the root view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.search_level_of_study_list, inflater, container);
		updateTitle();
		//no keyword
		SearchManager.sharedManager().keywords = "";
		
		txtKeyword = (EditText) findViewById(R.id.txtkeyword);	
		txtKeyword.requestFocus();
		// Shows the keyword just cleared above, so the box always starts empty.
		txtKeyword.setText(SearchManager.sharedManager().keywords);
		// The Done key only hides the keyboard. A search runs only when a row is tapped.
		txtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
					
					// Returning true consumes the Done action. Any other action falls through to
					// the default handling.
					return true;
				}
				return false;
			}
		});
		
	    // Cleared here as well as at the start of each loadSearchLevelOfStudyData.
	    strPubliclyFunded_Bachelor_IDs = null;
	    strPubliclyFunded_Asso_HiDip_IDs = null;
	    
	    strSelfFinancing_Bachelor_IDs = null;
	    strSelfFinancing_Asso_HiDip_IDs = null;
		
		listView = (ListView)findViewById(R.id.searchLevelOfStudy_listview);
		// A tap saves the keyword, hides the keyboard, recounts and routes by fixed position.
		// Positions: 0 header, 1 and 2 publicly funded bachelor and associate/higher diploma, 3
		// header, 4 and 5 the self-financing pair, 6 header, 7 QR, 8 header, 9 YJD. Headers are
		// disabled, so they are not delivered here.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				SearchManager.sharedManager().keywords = txtKeyword.getText().toString();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
				// Recounts with that keyword first, so the IDs handed on below match it.
				loadData();
				if (position == 1 || position == 2) {	//1 = bachelor degree, 2 = higher diploma/associate degree
					SearchManager.sharedManager().isPubliclyFunded = true;	//publicly funded
					if(position == 1) {
						SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
						SearchManager.sharedManager().courseIDs = strPubliclyFunded_Bachelor_IDs;
					}
					else {	
						SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
						SearchManager.sharedManager().courseIDs = strPubliclyFunded_Asso_HiDip_IDs;
					}
					
					// Pushed only after the SearchManager fields are set, so they are in place
					// when the next screen starts.
					norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
				}
				else if (position == 4 || position == 5) {	
					SearchManager.sharedManager().isPubliclyFunded = false;	//self financing
					if(position == 4) {	// 4 = self financing bachelor degree, 5 = self financing higher diploma/associate degree
						SearchManager.sharedManager().searchResultCategory = SearchResultCategory.Bachelor;
						SearchManager.sharedManager().courseIDs = strSelfFinancing_Bachelor_IDs;
					}
					else {	
						SearchManager.sharedManager().searchResultCategory = SearchResultCategory.HigherDiplomaOrAssociate;
						SearchManager.sharedManager().courseIDs = strSelfFinancing_Asso_HiDip_IDs;
					}
					
					norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);
				}
				else if (position == 7) {
					SearchManager.sharedManager().isPubliclyFunded = false;	//self financing
					SearchManager.sharedManager().searchResultCategory = SearchResultCategory.QR;
					SearchManager.sharedManager().courseIDs = null; 		
										
					norreLia.sharedMainActivity().pushContentFragment(null, SearchQRProgrammeLevelFragment.class);
					
				}
				else if (position ==9) {
					SearchManager.sharedManager().searchResultCategory = SearchResultCategory.YJD;
					SearchManager.sharedManager().courseIDs = null; 
					
					norreLia.sharedMainActivity().pushContentFragment(null, SearchProgrammeListFragment.class);					
				}
				
				// Loads and binds again after the push, building a new adapter from the same
				// keyword.
				loadData();
				buildUI();
				
			}
		});
		
		// The first load uses the empty keyword set above, so it counts with only the area and
		// institution filters.
		loadData();
		buildUI();
		return rootView;		
	}
	
	/**
	 * Sets the localized title after the base update runs. languageUpdate calls this again to
	 * refresh it.
	 */
	@Override
	protected void updateTitle() {
		super.updateTitle();
		title = getLocalizedString(R.string.SearchResults);
	}
	
	/**
	 * Runs the whole count on the calling thread, because execQuery returns its rows directly.
	 */
	@Override
	public void loadData() {
		loadSearchLevelOfStudyData();
	}
	
	/**
	 * True once any load has built an adapter, even when every count is zero.
	 */
	@Override
	public boolean isDataLoaded() {
		return this.searchLevelOfStudyAdapter != null;
	}
	
	/**
	 * Swapping in the adapter redraws the list from the latest load.
	 */
	@Override
	public void buildUI() {
		listView.setAdapter(this.searchLevelOfStudyAdapter);	
	}
	
	/**
	 * Builds one counting query and runs it. It turns the rows into the four counts and ID
	 * strings, counts the QR and YJD courses, then builds the ten rows and a new adapter. With
	 * several keywords, every token except the last becomes a subquery joined on course_code, so a
	 * counted course must match every token.
	 */
	public void loadSearchLevelOfStudyData() {
		
		// Counts and ID strings are reset on each load, since the rows below are added to them.
		this.publiclyFunded_Bachelor_Count = 0;
		this.publiclyFunded_Asso_HiDip_Count = 0;
		
		this.selfFinancing_Bachelor_Count = 0;
		this.selfFinancing_Asso_HiDip_Count = 0;
		strPubliclyFunded_Bachelor_IDs = null;
		strPubliclyFunded_Asso_HiDip_IDs = null;
		strSelfFinancing_Bachelor_IDs = null;
		strSelfFinancing_Asso_HiDip_IDs = null;
		// Holds the extra WHERE conditions. It is rebuilt for each token and replaced at the end
		// by keywordFilters.
		String filter = "";
		String queryString = null;
		//query built up keyword by keyword, joined on course_code
		String queryGroupByString = null;
		// Read from the shared manager, so the value stored by onCreateView or the click handler
		// is what gets searched.
		String keywords = SearchManager.sharedManager().keywords;		
		// Empty tokens and short English words are dropped first, so tokens.length below
		// counts only the kept tokens, and a keyword made of nothing else counts as no keyword.
		keywords = SearchManager.keptKeywords(keywords);
		// Each keyword's filter, gathered for the QR and Yi Jin counts.
		String keywordFilters = "";
				
		if(keywords != null && keywords.length() > 0) {				
		
			// The kept tokens are joined by single spaces, so splitting gives no empty tokens.
			String[] tokens = keywords.split(" ");
			
			int index = -1;
			// Each kept token yields one SELECT piece, and queryGroupByString gathers these pieces
			// into a single nested query.
			for (String token: tokens) {		
				
				if (token.matches("^[a-zA-Z][a-zA-Z\\s]+$")) {
					if (token.length() < 4) {
						continue;	//skip the keywords that are English and shorter than 4
					}
				}
				
				Log.i(TAG,String.valueOf(tokens.length));
				if (token.length() > 0) {
					token = String.format("%s", token);
					// index counts the kept tokens, which are all that tokens holds. The
					// first/middle/last choices below compare the two.
					index++;
					String queryPrefix = null;
					// With several tokens, the first piece opens the outer count and the first
					// INNER JOIN, and middle pieces open further joins. The last piece gets no
					// prefix, because its WHERE applies to the outer course row.
					if (tokens.length != 1) {
						if (index == 0) {
							queryPrefix = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped "
									+ "FROM ( "
										+ "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped "
										+ "FROM course AS a INNER JOIN (";
						}
						else if(index != tokens.length - 1) {
							queryPrefix = " INNER JOIN (";
						}
					}
					
					String queryWhereString;
					// A single token needs no join. The piece is the whole inner query up to its
					// WHERE, and the GROUP BY and outer grouping are added after the loop.
					if (tokens.length == 1) {
						queryWhereString = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped "
								+ "FROM ( "
									+ "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped "
									+ "FROM course AS a "
									+ "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s";
					}
					else if (index != 0 && index == tokens.length -1) {
						// Last of several tokens: only a WHERE, which attaches to the outer FROM
						// course AS a after all the joins.
						queryWhereString = " WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s";
					}
					else {
						// First or middle token: its prefix followed by a subquery whose GROUP BY
						// and ON clause are added further down.
						queryWhereString = queryPrefix + " SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped "
														  + "FROM course AS a "
														  + "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s";
					}				
					
					//the filter is rebuilt for every keyword
					if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
						// The joined area IDs fill both placeholders, so a course matches if
						// either its main or its other area column holds one of them.
						filter = String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs), TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs));
					}
					else {
						// The filter is reset for each keyword; keywordFilters gathers every
						// keyword's conditions for the QR and Yi Jin counts.
						filter = "";
					}
					// The institution condition is added on top of whatever the area step left in
					// filter.
					if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
						filter += String.format(" AND a.institution_id IN (%s)",TextUtils.join(",", SearchManager.sharedManager().institutionIDs));
					}

					// Doubling single quotes keeps the token inside the quoted SQL literals, for
					// example it's becomes it''s.
					String search_keyword = token.replace("'", "''"); //use to search
					
					//unicode HTML encoding
					int highSurrogate = 0;	
					int codePoint;
					String search_htmlunicode = "";
					String string2Decimal;			
					// Builds an HTML numeric-entity form of the keyword. ASCII is copied as is, a
					// lone high surrogate is held until its low half arrives, and other characters
					// become decimal entities such as é -> &#233;.
					for(int i=0; i<search_keyword.length(); i++){
						// charAt yields UTF-16 units, so a character beyond the basic plane
						// arrives as a high surrogate followed by a low one.
						codePoint = search_keyword.charAt(i);
						if (highSurrogate!=0 && 0xDC00 <= codePoint  && codePoint <= 0xDFFF ){		//low surrogate completes a pair
							// Joins the pair into one code point. For example, 0xD83D then 0xDE00
							// gives 65536 + (0x3D << 10) + 0x200 = 128512, written as &#128512;.
							string2Decimal = ""+(0x10000+((highSurrogate-0xD800)<<10)+(codePoint-0xDC00));
							search_htmlunicode += "&#" + string2Decimal + ";";					
							highSurrogate =0;
						}
						else if(0xD800 <= codePoint  && codePoint <= 0xDBFF ){					//high surrogate	
							// Held until the next unit. A high surrogate not followed by a low one
							// never reaches the output.
							highSurrogate = codePoint;					
						}						
						else if (codePoint <= 0x007F){					//ASCII characters are kept as they are
							search_htmlunicode += search_keyword.charAt(i);
						}
						else{
							string2Decimal = ""+(codePoint);	//other characters as decimal entities
							search_htmlunicode += "&#" + string2Decimal + ";";
						}							
					}				
					
					
					if (search_keyword != null && search_keyword.length() > 0) {						
						// A letters-only token, a letter followed by at least one more letter or
						// whitespace, is matched as a whole word. Any other token, for example one
						// with digits or Chinese characters, takes the substring branch.
						if (search_keyword.matches("^[a-zA-Z][a-zA-Z\\s]+$")){			//english words only
							// Each column gets eleven LIKE patterns that need the token bounded by
							// a space, comma, hyphen, parenthesis or either end of the text. For
							// design, Art and design matches through '% design', but Designer
							// Studies does not. %% gives a literal % once formatted, and 18
							// subqueries times 11 patterns need the 198 copies of the token listed
							// below.
							filter += String.format(" AND ( "
							 		+ "a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en like '%% %s,%%' OR area_study_name_en like '%%,%s %%' OR area_study_name_en like '%% %s)%%' OR area_study_name_en like '%% %s %%' OR area_study_name_en like '%%,%s,%%' OR area_study_name_en like '%% %s' OR area_study_name_en like '%s,%%' OR area_study_name_en like '%% %s-%%' OR area_study_name_en like '%%-%s %%' OR area_study_name_en like '%s %%' OR area_study_name_en like '%%(%s %%')" 
							        + " OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc like '%% %s,%%' OR area_study_name_tc like '%%,%s %%' OR area_study_name_tc like '%% %s)%%' OR area_study_name_tc like '%% %s %%' OR area_study_name_tc like '%%,%s,%%' OR area_study_name_tc like '%% %s' OR area_study_name_tc like '%s,%%' OR area_study_name_tc like '%% %s-%%' OR area_study_name_tc like '%%-%s %%' OR area_study_name_tc like '%s %%' OR area_study_name_tc like '%%(%s %%')" 
								    + " OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en like '%% %s,%%' OR area_study_name_en like '%%,%s %%' OR area_study_name_en like '%% %s)%%' OR area_study_name_en like '%% %s %%' OR area_study_name_en like '%%,%s,%%' OR area_study_name_en like '%% %s' OR area_study_name_en like '%s,%%' OR area_study_name_en like '%% %s-%%' OR area_study_name_en like '%%-%s %%' OR area_study_name_en like '%s %%' OR area_study_name_en like '%%(%s %%')" 
								    + " OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc like '%% %s,%%' OR area_study_name_tc like '%%,%s %%' OR area_study_name_tc like '%% %s)%%' OR area_study_name_tc like '%% %s %%' OR area_study_name_tc like '%%,%s,%%' OR area_study_name_tc like '%% %s' OR area_study_name_tc like '%s,%%' OR area_study_name_tc like '%% %s-%%' OR area_study_name_tc like '%%-%s %%' OR area_study_name_tc like '%s %%' OR area_study_name_tc like '%%(%s %%')"
								    + " OR a.course_id IN (SELECT course_id FROM course WHERE course_code like '%% %s,%%' OR course_code like '%%,%s %%' OR course_code like '%% %s)%%' OR course_code like '%% %s %%' OR course_code like '%%,%s,%%' OR course_code like '%% %s' OR course_code like '%s,%%' OR course_code like '%% %s-%%' OR course_code like '%%-%s %%' OR course_code like '%s %%' OR course_code like '%%(%s %%')"
								    + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en like '%% %s,%%' OR course_name_en like '%%,%s %%' OR course_name_en like '%% %s)%%' OR course_name_en like '%% %s %%' OR course_name_en like '%%,%s,%%' OR course_name_en like '%% %s' OR course_name_en like '%s,%%' OR course_name_en like '%% %s-%%' OR course_name_en like '%%-%s %%' OR course_name_en like '%s %%' OR course_name_en like '%%(%s %%')" 
								    + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc like '%% %s,%%' OR course_name_tc like '%%,%s %%' OR course_name_tc like '%% %s)%%' OR course_name_tc like '%% %s %%' OR course_name_tc like '%%,%s,%%' OR course_name_tc like '%% %s' OR course_name_tc like '%s,%%' OR course_name_tc like '%% %s-%%' OR course_name_tc like '%%-%s %%' OR course_name_tc like '%s %%' OR course_name_tc like '%%(%s %%')"
								    + " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 like '%% %s,%%' OR course_name_en2 like '%%,%s %%' OR course_name_en2 like '%% %s)%%' OR course_name_en2 like '%% %s %%' OR course_name_en2 like '%%,%s,%%' OR course_name_en2 like '%% %s' OR course_name_en2 like '%s,%%' OR course_name_en2 like '%% %s-%%' OR course_name_en2 like '%%-%s %%' OR course_name_en2 like '%s %%' OR course_name_en2 like '%%(%s %%')"
				    				+ " OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 like '%% %s,%%' OR course_name_tc2 like '%%,%s %%' OR course_name_tc2 like '%% %s)%%' OR course_name_tc2 like '%% %s %%' OR course_name_tc2 like '%%,%s,%%' OR course_name_tc2 like '%% %s' OR course_name_tc2 like '%s,%%' OR course_name_tc2 like '%% %s-%%' OR course_name_tc2 like '%%-%s %%' OR course_name_tc2 like '%s %%' OR course_name_tc2 like '%%(%s %%')"
				    				+ " OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en like '%% %s,%%' OR exitaward_en like '%%,%s %%' OR exitaward_en like '%% %s)%%' OR exitaward_en like '%% %s %%' OR exitaward_en like '%%,%s,%%' OR exitaward_en like '%% %s' OR exitaward_en like '%s,%%' OR exitaward_en like '%% %s-%%' OR exitaward_en like '%%-%s %%' OR exitaward_en like '%s %%' OR exitaward_en like '%%(%s %%')" 
	    							+ " OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc like '%% %s,%%' OR exitaward_tc like '%%,%s %%' OR exitaward_tc like '%% %s)%%' OR exitaward_tc like '%% %s %%' OR exitaward_tc like '%%,%s,%%' OR exitaward_tc like '%% %s' OR exitaward_tc like '%s,%%' OR exitaward_tc like '%% %s-%%' OR exitaward_tc like '%%-%s %%' OR exitaward_tc like '%s %%' OR exitaward_tc like '%%(%s %%')"
				    				+ " OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword like '%% %s,%%' OR course_keyword like '%%,%s %%' OR course_keyword like '%% %s)%%' OR course_keyword like '%% %s %%' OR course_keyword like '%%,%s,%%' OR course_keyword like '%% %s' OR course_keyword like '%s,%%' OR course_keyword like '%% %s-%%' OR course_keyword like '%%-%s %%' OR course_keyword like '%s %%' OR course_keyword like '%%(%s %%')" 
								    + " OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode like '%% %s,%%' OR search_htmlunicode like '%%,%s %%' OR search_htmlunicode like '%% %s)%%' OR search_htmlunicode like '%% %s %%' OR search_htmlunicode like '%%,%s,%%' OR search_htmlunicode like '%% %s' OR search_htmlunicode like '%s,%%' OR search_htmlunicode like '%% %s-%%' OR search_htmlunicode like '%%-%s %%' OR search_htmlunicode like '%s %%' OR search_htmlunicode like '%%(%s %%')"
								    + " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en like '%% %s,%%' OR institution_name_en like '%%,%s %%' OR institution_name_en like '%% %s)%%' OR institution_name_en like '%% %s %%' OR institution_name_en like '%%,%s,%%' OR institution_name_en like '%% %s' OR institution_name_en like '%s,%%' OR institution_name_en like '%% %s-%%' OR institution_name_en like '%%-%s %%' OR institution_name_en like '%s %%' OR institution_name_en like '%%(%s %%')" 
								    + " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc like '%% %s,%%' OR institution_name_tc like '%%,%s %%' OR institution_name_tc like '%% %s)%%' OR institution_name_tc like '%% %s %%' OR institution_name_tc like '%%,%s,%%' OR institution_name_tc like '%% %s' OR institution_name_tc like '%s,%%' OR institution_name_tc like '%% %s-%%' OR institution_name_tc like '%%-%s %%' OR institution_name_tc like '%s %%' OR institution_name_tc like '%%(%s %%')"
								    + " OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code like '%% %s,%%' OR institution_code like '%%,%s %%' OR institution_code like '%% %s)%%' OR institution_code like '%% %s %%' OR institution_code like '%%,%s,%%' OR institution_code like '%% %s' OR institution_code like '%s,%%' OR institution_code like '%% %s-%%' OR institution_code like '%%-%s %%' OR institution_code like '%s %%' OR institution_code like '%%(%s %%')" 								     
								    + " OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en like '%% %s,%%' OR elective_module_en like '%%,%s %%' OR elective_module_en like '%% %s)%%' OR elective_module_en like '%% %s %%' OR elective_module_en like '%%,%s,%%' OR elective_module_en like '%% %s' OR elective_module_en like '%s,%%' OR elective_module_en like '%% %s-%%' OR elective_module_en like '%%-%s %%' OR elective_module_en like '%s %%' OR elective_module_en like '%%(%s %%')"
								    + " OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc like '%% %s,%%' OR elective_module_tc like '%%,%s %%' OR elective_module_tc like '%% %s)%%' OR elective_module_tc like '%% %s %%' OR elective_module_tc like '%%,%s,%%' OR elective_module_tc like '%% %s' OR elective_module_tc like '%s,%%' OR elective_module_tc like '%% %s-%%' OR elective_module_tc like '%%-%s %%' OR elective_module_tc like '%s %%' OR elective_module_tc like '%%(%s %%'))"
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword 
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword 
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword 
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
								);
							}
							else{
								// Substring branch: four patterns for each of the 18 columns,
								// filled by 72 copies of the token. The second pattern, %token%,
								// matches the token anywhere in the column, for example 1234
								// inside a longer course code.
								filter += String.format(" AND ( " 
										+" a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en like '%%%s,%%' OR area_study_name_en like '%%%s%%' OR area_study_name_en like '%%%s)%%' OR area_study_name_en like '%%%s') " 
							            +" OR a.area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc like '%%%s,%%' OR area_study_name_tc like '%%%s%%' OR area_study_name_tc like '%%%s)%%' OR area_study_name_tc like '%%%s') " 
								        +" OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_en like '%%%s,%%' OR area_study_name_en like '%%%s%%' OR area_study_name_en like '%%%s)%%' OR area_study_name_en like '%%%s') "   
										+" OR a.other_area_study_id IN (SELECT area_study_id FROM area_study WHERE area_study_name_tc like '%%%s,%%' OR area_study_name_tc like '%%%s%%' OR area_study_name_tc like '%%%s)%%' OR area_study_name_tc like '%%%s') "  
								        +" OR a.course_id IN (SELECT course_id FROM course WHERE course_code like '%%%s,%%' OR course_code like '%%%s%%' OR course_code like '%%%s)%%' OR course_code like '%%%s') " 
								        +" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en like '%%%s,%%' OR course_name_en like '%%%s%%' OR course_name_en like '%%%s)%%' OR course_name_en like '%%%s') " 
								        +" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc like '%%%s,%%' OR course_name_tc like '%%%s%%' OR course_name_tc like '%%%s)%%' OR course_name_tc like '%%%s') " 
										+" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_en2 like '%%%s,%%' OR course_name_en2 like '%%%s%%' OR course_name_en2 like '%%%s)%%' OR course_name_en2 like '%%%s') " 
									    +" OR a.course_id IN (SELECT course_id FROM course WHERE course_name_tc2 like '%%%s,%%' OR course_name_tc2 like '%%%s%%' OR course_name_tc2 like '%%%s)%%' OR course_name_tc2 like '%%%s') " 
									    +" OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_en like '%%%s,%%' OR exitaward_en like '%%%s%%' OR exitaward_en like '%%%s)%%' OR exitaward_en like '%%%s') "   
									    +" OR a.course_id IN (SELECT course_id FROM course WHERE exitaward_tc like '%%%s,%%' OR exitaward_tc like '%%%s%%' OR exitaward_tc like '%%%s)%%' OR exitaward_tc like '%%%s') "   
								        +" OR a.course_id IN (SELECT course_id FROM course WHERE course_keyword like '%%%s,%%' OR course_keyword like '%%%s%%' OR course_keyword like '%%%s)%%' OR course_keyword like '%%%s') "  
			    	  			        +" OR a.course_id IN (SELECT course_id FROM course WHERE search_htmlunicode like '%%%s,%%' OR search_htmlunicode like '%%%s%%' OR search_htmlunicode like '%%%s)%%' OR search_htmlunicode like '%%%s') "  
								        +" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_en like '%%%s,%%' OR institution_name_en like '%%%s%%' OR institution_name_en like '%%%s)%%' OR institution_name_en like '%%%s') " 
								        +" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_name_tc like '%%%s,%%' OR institution_name_tc like '%%%s%%' OR institution_name_tc like '%%%s)%%' OR institution_name_tc like '%%%s') "
								        +" OR a.institution_id IN (SELECT institution_id FROM institution WHERE institution_code like '%%%s,%%' OR institution_code like '%%%s%%' OR institution_code like '%%%s)%%' OR institution_code like '%%%s') " 
								        +" OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_en like '%%%s,%%' OR elective_module_en like '%%%s%%' OR elective_module_en like '%%%s)%%' OR elective_module_en like '%%%s') "  
								        +" OR a.course_id IN (SELECT course_id FROM course_requirement WHERE elective_module_tc like '%%%s,%%' OR elective_module_tc like '%%%s%%' OR elective_module_tc like '%%%s)%%' OR elective_module_tc like '%%%s') "
								        +")"
							, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
							, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
							, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
							, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
							, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
							, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword, search_keyword
							);
							}						
						}									
						
					// With two tokens this ends up holding both tokens' conditions, so the QR and
					// YJD counts need a course to match both at once.
					keywordFilters += filter;
					// Both branches of the choice format the same way: filter fills the piece's
					// single %s.
					queryString = index == tokens.length ? String.format(queryWhereString, filter) : String.format(queryWhereString, filter);
					
					// The first piece starts the gathered query. For a token that is not the last,
					// it is closed as subquery m<index>. With tokens design and media, the first
					// becomes ... ) m0 ON a.course_code = m0.course_code, and media's WHERE then
					// filters the outer course rows.
					if (queryGroupByString == null) {
						if (index != tokens.length - 1) {		
							queryGroupByString = queryString + String.format("GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded) m%d ON a.course_code = m%d.course_code",index,index);
						}
						else {
							queryGroupByString = queryString;
						}
					}
					else {
						// Later pieces are appended. Middle tokens get their own m1, m2 and so on,
						// and the last is left open for the closing GROUP BY after the loop.
						queryGroupByString += queryString;
						if (index != tokens.length - 1) {		
							queryGroupByString += String.format("GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded) m%d ON a.course_code = m%d.course_code",index,index);
						}
					}
				}
				else {
					queryString = null;
				}
			}
			// From here on, the QR and YJD counts use every token's conditions together.
			filter = keywordFilters;
			
			//every keyword was skipped, count without keyword
			if (queryGroupByString == null) {
				// Used when no piece was built. filter then comes from an empty keywordFilters, so
				// only the status and source conditions apply.
				queryString = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped "
						+ "FROM ( "
	    					+ "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped "
	    					+ "FROM course AS a "
	    					+ "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s "
							+ "GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded"
	    				+ ") as b "
	    				+ "GROUP BY b.level_study_id, b.is_publicityfunded";
			}
				
		}	
		else {
			// No keyword: the area and institution conditions are built once, starting from the
			// empty filter.
			if (SearchManager.sharedManager().areaOfStudyIDs != null && SearchManager.sharedManager().areaOfStudyIDs.size() > 0) {
				filter += String.format(" AND (a.area_study_id IN (%s) OR a.other_area_study_id IN (%s))",TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs), TextUtils.join(",", SearchManager.sharedManager().areaOfStudyIDs));
			}					
			if (SearchManager.sharedManager().institutionIDs != null && SearchManager.sharedManager().institutionIDs.size() > 0) {
				filter += String.format(" AND a.institution_id IN (%s)",TextUtils.join(",", SearchManager.sharedManager().institutionIDs));
			}			
			
			// The inner query yields one row per course, institution, level and funding. The outer
			// query counts those rows for each level and funding pair and joins their course IDs
			// with commas.
			queryString = "SELECT COUNT(*) as programme_count, b.level_study_id, b.is_publicityfunded, group_concat(b.course_id_grouped, ',') AS course_id_grouped "
					+ "FROM ( "
    					+ "SELECT a.course_code, a.institution_id, a.level_study_id, a.is_publicityfunded, group_concat(a.course_id, ',') AS course_id_grouped "
						+ "FROM course AS a "
						+ "WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id IN (1,3) %s "
						+ "GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded"
    				+ ") as b "
    				+ "GROUP BY b.level_study_id, b.is_publicityfunded";
		}
		
		
		// queryGroupByString stays null when there is no keyword or when every token was skipped,
		// and queryString then still has one %s for filter.
		if (queryGroupByString == null) {			
			// String.format ignores the second filter argument, since the text has only one %s.
			result = DBManager.sharedManager().execQuery(String.format(queryString, filter, filter));

		}
		else {
			// Closes the last piece. It groups the outer course rows, names the derived table b
			// and counts per level and funding, the same shape as the query built without
			// keywords.
			queryGroupByString += " GROUP BY a.course_id, a.institution_id, a.level_study_id, a.is_publicityfunded";
			queryGroupByString += " ) as b";
			queryGroupByString += " GROUP BY b.level_study_id, b.is_publicityfunded";
			result = DBManager.sharedManager().execQuery(queryGroupByString);
		}		

		// Each row is one level and funding pair, so several rows can fall in one category. Levels
		// 1 and 3 both add to the associate/higher diploma totals, for example.
		for (ArrayList<String> row : result) {
			// Integer.parseInt throws on null or non-numeric text, so each of these columns must
			// hold a number.
			int numOfCourse = Integer.parseInt(row.get(Columns.programme_count.ordinal()));
			int level_study_id = Integer.parseInt(row.get(Columns.level_study_id.ordinal()));
			// Any value above 0 counts as publicly funded.
			boolean is_publicityfunded = (Integer.parseInt(row.get(Columns.is_publicityfunded.ordinal())) > 0)?true:false;
			String course_id_grouped = row.get(Columns.course_id_grouped.ordinal());
			// Rows with a level other than 1, 2 or 3 add to none of the four counts.
			if (level_study_id == 2) {	//bachelor degree
				if (is_publicityfunded) {	//publicly funded programme
					this.publiclyFunded_Bachelor_Count += numOfCourse;
					// IDs are appended with a comma. An existing 10,11 plus a row's 20,21 gives
					// 10,11,20,21.
					if (strPubliclyFunded_Bachelor_IDs == null) {
						strPubliclyFunded_Bachelor_IDs = course_id_grouped;
					}
					else {
						strPubliclyFunded_Bachelor_IDs += String.format(",%s", course_id_grouped);
					}	
					
				}
				else {	//Self-financing programme
					this.selfFinancing_Bachelor_Count+= numOfCourse;
					if (strSelfFinancing_Bachelor_IDs == null) {
						strSelfFinancing_Bachelor_IDs = course_id_grouped;
					}
					else {
						strSelfFinancing_Bachelor_IDs += String.format(",%s", course_id_grouped);
					}	
				}
			}
			else if (level_study_id == 1 || level_study_id == 3) {	//associate degree or higher diploma
				if (is_publicityfunded) {	//publicly funded programme
					this.publiclyFunded_Asso_HiDip_Count += numOfCourse;
					if (strPubliclyFunded_Asso_HiDip_IDs == null) {
						strPubliclyFunded_Asso_HiDip_IDs = course_id_grouped;
					}
					else {
						strPubliclyFunded_Asso_HiDip_IDs += String.format(",%s", course_id_grouped);
					}
				}
				else {	//Self-financing programme
					this.selfFinancing_Asso_HiDip_Count += numOfCourse;
					if (strSelfFinancing_Asso_HiDip_IDs == null) {
						strSelfFinancing_Asso_HiDip_IDs = course_id_grouped;
					}
					else {
						strSelfFinancing_Asso_HiDip_IDs += String.format(",%s", course_id_grouped);
					}
				}
			}			
		}	
		
		// QR programmes are those with source_id 2, which the main query leaves out. They are
		// counted with every keyword's filter, but without keyword joins or level grouping.
		queryString = "SELECT COUNT(*) FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 2" + " " + filter;
		// The QR count uses source_id 2, which the main query does not include, and the gathered
		// keyword filter without joins. When no keyword ran, filter holds only the area and
		// institution conditions.
		resultQR = DBManager.sharedManager().execQuery(queryString);
		// Only a single-row result replaces the count.
		if (resultQR != null && resultQR.size() == 1) {	
			qrCount = Integer.parseInt(resultQR.get(0).get(0));	
		}
		
		// The same count for source_id 4, shown as the last section.
		queryString = "SELECT COUNT(*) FROM course AS a WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) AND a.source_id = 4" + " " + filter;
		resultYJD = DBManager.sharedManager().execQuery(queryString);
		if (resultYJD != null && resultYJD.size() == 1) {	
			yjdCount = Integer.parseInt(resultYJD.get(0).get(0));
		}
		
		// Rows are added in the fixed order that the click handler's positions rely on. Inserting
		// a row here shifts every position after it.
		ArrayList<SearchLevelOfStudyRecord> records = new ArrayList<SearchLevelOfStudyRecord>();		
		
	    // Type 0 is the separator ordinal, and 1 is the item ordinal.
	    records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[0]));
		records.add(new SearchLevelOfStudyProgramme(1, R.string.BachelorDegree, publiclyFunded_Bachelor_Count));
		records.add(new SearchLevelOfStudyProgramme(1, R.string.HigherDiplomaOrAssociateDegree, publiclyFunded_Asso_HiDip_Count));
		
	    records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[1]));
		records.add(new SearchLevelOfStudyProgramme(1, R.string.BachelorDegree, selfFinancing_Bachelor_Count));
		records.add(new SearchLevelOfStudyProgramme(1, R.string.HigherDiplomaOrAssociateDegree, selfFinancing_Asso_HiDip_Count));
		
		records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[2]));
		records.add(new SearchLevelOfStudyProgramme(1, R.string.ProgrammesFromQualificationsRegister, qrCount));
		
		records.add(new SearchLevelOfStudySeparator(0, idSectionTitles[3]));
		records.add(new SearchLevelOfStudyProgramme(1, R.string.YiJinDiplomaProgramme, yjdCount));

		// getView inflates the row layouts itself, so the simple list item layout passed here is
		// not what the rows show.
		this.searchLevelOfStudyAdapter = new SearchLevelOfStudyAdapter(this.getActivity(), android.R.layout.simple_list_item_1, records);
	}
		
	/**
	 * Empties the adapter and detaches it from the list. listView is assigned in onCreateView, so
	 * this must run after that.
	 */
	public void removeSearchLevelOfStudyList() {
		if (this.searchLevelOfStudyAdapter != null) {
			this.searchLevelOfStudyAdapter.removeAll();
		}
		listView.setAdapter(null);		
	}
	
	/**
	 * Refreshes the title, the hint and the rows for the new language. Row text comes from
	 * resource IDs, so a redraw is enough and no reload is needed.
	 */
	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
		updateTitle();
		txtKeyword.setHint(R.string.KeywordSearch);
		if (this.searchLevelOfStudyAdapter != null) {
			this.searchLevelOfStudyAdapter.languageUpdate();
		}
	}

	/**
	 * Asks whether to open URL in the browser. The dialog and URL are kept in static fields, which
	 * the button listeners read when they are clicked; the dialog is let go once it is dismissed.
	 */
	static void showWebDialog(String url){
		
		// Both statics are set before the dialog shows, so the listeners, which read them when
		// clicked, see this call's values.
		dgurl = url;
		dgbox = new AppCompatDialog(norreLia.sharedMainActivity());
		// Clearing dgbox on dismiss covers both buttons and any other way the dialog is dismissed.
		dgbox.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				dgbox = null;
			}
		});
	 	// Window features have to be requested before setContentView adds the content.
	 	dgbox.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dgbox.setContentView(R.layout.dialog_web);		    
		dgbox.show();	
		
		Context context = norreLia.sharedMainActivity();
		// The message fills the URL into a localized format string taken from the main activity's
		// resources.
		TextView urlView = (TextView) dgbox.findViewById(R.id.DialogURL);
        urlView.setText(String.format(context.getString(R.string.OpenInBrowserFormat), dgurl));
	
		Button okbtn = (Button) dgbox.findViewById(R.id.DialogOK);		    	
	    okbtn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				// The dialog closes only after the browser activity starts. If no app can handle
				// the URL, the exception is printed and the dialog stays open.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dgurl));
					norreLia.sharedMainActivity().startActivity(intent);
					dgbox.dismiss();
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				}
	    	}
	    });
	    	
	    	// Cancel only dismisses. The dismiss listener then sets dgbox to null.
	    	Button cancelbtn = (Button) dgbox.findViewById(R.id.DialogCancel);
	    	cancelbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dgbox.dismiss();
				}
			});
	    	
	}
	
}
