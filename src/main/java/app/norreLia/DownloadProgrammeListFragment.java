/*
 * Runs a database query over the course ids in norreLiaWebManager's PID list and shows the results
 * as a multi-select list whose chosen rows become bookmarks. onCreateView wires up the list and
 * two buttons, then calls reload. reload clears the old adapter, and loadBookmarkList runs the
 * query, turns each row into a BookmarkRecord and installs a new BookmarkAdapter. Selection state
 * lives in the selected flag of each BookmarkRecord, which the row click handler, the select-all
 * button, setButtonState, getView and addBookmarkRecords all read or change. listView must be
 * looked up before reload, because loading sets the adapter on it.
 */
package app.norreLia;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the courses whose ids are in norreLiaWebManager PID. The user multi-selects rows and
 * adds them as bookmarks.
 */
public class DownloadProgrammeListFragment extends BaseFragment {
	/**
	 * Values for sortIndex: ProgrammeName and Institution choose the ORDER BY column, and
	 * UNDEFINED falls through to ordering by institution, then course name.
	 */
	static int UNDEFINED = -1;
	static int ProgrammeName = 0, Institution = 1;
	private static final boolean POST_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	
	private ListView listView;
	private BookmarkAdapter bookmarkAdapter;
	private Button btnSelectAll;
	private Button btnAddBookmark;

	/**
	 * sortOrder is read only when sortIndex picks a column; any value other than DESC, null
	 * included, sorts ascending.
	 */
	int sortIndex;
	SortOrder sortOrder;

	/**
	 * Raw query rows, each a list of column strings read by Columns ordinal.
	 */
	ArrayList<ArrayList<String>> aryBookmarks;
	ArrayList<String> selectedRow;
	int idxCourseName, idxInstitution;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initRootView(R.layout.download_programme_list, inflater, container);

		sortIndex = UNDEFINED;
        
    	listView = (ListView) this.findViewById(R.id.downloadPList_listview);
        
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Flips both the list view's check state and the record's flag; getView draws from
				// rec.selected, so notifyDataSetChanged repaints the row.
				listView.setItemChecked(position, !listView.isItemChecked(position));
				BookmarkRecord rec = bookmarkAdapter.records.get(position);
				rec.selected = !rec.selected;
				bookmarkAdapter.notifyDataSetChanged();
                // invalidate the check all/none button
				setButtonState();
			}
        	
        });
		
        btnSelectAll = (Button) this.findViewById(R.id.downloadPListSelectAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // set all selected
                for (BookmarkRecord rec : bookmarkAdapter.records) {
                    rec.selected = true;
                }
				// On a non-empty list nothing is left unselected now, so setButtonState disables
				// this button and enables the add button.
				setButtonState();
				bookmarkAdapter.notifyDataSetChanged();
			}
        	
        });
        
        btnAddBookmark = (Button) this.findViewById(R.id.downloadAddToPListBookmark);
        btnAddBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addBookmarkRecords();
			}
        	
        });
        
        // load the bookmark list from DB
        reload();

		// hide progress dialog
		norreLia.sharedMainActivity().hideProgressDailog();
		
		updateTitle();
        
        return rootView;
	}

	protected void addBookmarkRecords() {
		// Adds one bookmark per selected record and saves once after the loop; records stay
		// selected afterwards, and the toast shows even if nothing was selected.
		for (BookmarkRecord rec : bookmarkAdapter.records) {
			if (rec.selected) {
				Bookmark b = new Bookmark(rec.courseId, rec.courseCode, rec.institution_id);
				BookmarkManager.sharedManager().addBookmark(b);
			}
		}
		
		BookmarkManager.sharedManager().saveBookmarks();
		
		Toast toast = Toast.makeText(this.getActivity(), R.string.DownloadPrompt, Toast.LENGTH_LONG);
		toast.show();
		
		this.bookmarkAdapter.notifyDataSetChanged();
	}

	/**
	 * Add is enabled when at least one record is selected, and select-all when at least one is
	 * not; three records with one selected enable both, and an empty list disables both.
	 */
	void setButtonState() {
		boolean selected = false;
		boolean unselected = false;
		if (bookmarkAdapter.records.size() != 0) {
			for (BookmarkRecord rec : bookmarkAdapter.records) {
				if (!rec.selected) {
					unselected = true;
				} else {
					selected = true;
				}
			}
		}
		btnAddBookmark.setEnabled(selected);
		btnSelectAll.setEnabled(unselected);
	}

	/**
	 * Builds new records with selected false on every call, so the selection from before a reload
	 * is lost.
	 */
	public void loadBookmarkList() {
		if (norreLiaWebManager.sharedManager().PID != null) {
			String courseIdStrings= null;
			
			// Each id is parsed and reformatted as an integer, so ["12", "7"] gives "12, 7" and
			// only integers reach the SQL text; a non-numeric id throws NumberFormatException, and
			// an empty PID leaves courseIdStrings null, which formats as IN (null).
			for (String s : norreLiaWebManager.sharedManager().PID) {
				if (courseIdStrings == null) {
					courseIdStrings = String.format("%d", Integer.parseInt(s));
				} else {
					courseIdStrings += String.format(", %d", Integer.parseInt(s));
				}
			}
			
			String courseFilter = String.format(" AND a.course_id IN (%s)", courseIdStrings);
		
			String orderBy = "";
			
			if (sortIndex == ProgrammeName) {
				orderBy = String.format(" ORDER BY a.course_name_en %s", (sortOrder == SortOrder.DESC) ? "DESC" : "ASC");
			} else if (sortIndex == Institution) {
				orderBy = String.format(" ORDER BY c.institution_name_en %s", (sortOrder == SortOrder.DESC) ? "DESC" : "ASC");
			} else {
				// default sort by Institution
				orderBy = " ORDER BY c.institution_name_en, a.course_name_en";
			}
			
			// The SELECT list must stay in the order of the Columns enum, since rows are read by
			// ordinal. GROUP BY course_code and institution_id keeps one row per course code and
			// institution even when a left join such as course_requirement matches several rows.
			String queryString = String.format("SELECT a.source_id, a.course_id, a.course_code, a.course_name_en, a.course_name_tc, " +
					"a.institution_id, c.institution_name_en, c.institution_name_tc, a.exitaward_link_en, a.exitaward_link_tc  " +
					"FROM course AS a " +
					"LEFT JOIN source AS b ON b.source_id = a.source_id " +
					"LEFT JOIN institution AS c ON c.institution_id = a.institution_id " +
					"LEFT JOIN level_study AS d ON d.level_study_id = a.level_study_id " +
					"LEFT JOIN delivery_mode AS e ON e.delivery_mode_id = a.delivery_mode_id " +
					"LEFT JOIN area_study AS f ON f.area_study_id = a.area_study_id " +
					"LEFT JOIN area_study AS g ON g.area_study_id = a.other_area_study_id " +
					"LEFT JOIN academic_year AS h ON h.academic_year_id = a.academic_year_id " +
					"LEFT JOIN course_requirement AS i ON i.course_id = a.course_id " +
					"WHERE a.row_status_id = 1 AND a.course_status_id IN (2,3,4) %s GROUP BY a.course_code, a.institution_id %s",
					courseFilter,
					orderBy);
	
			this.aryBookmarks = DBManager.sharedManager().execQuery(queryString);
		
		} else {
			// Without a PID list the screen shows an empty list and runs no query.
			this.aryBookmarks = new ArrayList<ArrayList<String>>();
		} 
		
		ArrayList<BookmarkRecord> records = new ArrayList<BookmarkRecord>();
		for (ArrayList<String> bm : this.aryBookmarks) {
			// Rows whose source_id is 4 get the YiJinDiploma string on its own line above the
			// course name, in both languages.
			int sourceId = Integer.parseInt(bm.get(Columns.source_id.ordinal()));
			String programmeNameEn = sourceId == 4 ?
					String.format("%s\n%s",  getString(R.string.YiJinDiploma), bm.get(Columns.course_name_en.ordinal()))
					: bm.get(Columns.course_name_en.ordinal());
			String programmeNameTc = sourceId == 4 ?
					String.format("%s\n%s", getString(R.string.YiJinDiploma), bm.get(Columns.course_name_tc.ordinal()))
					: bm.get(Columns.course_name_tc.ordinal());
					
			programmeNameEn = fixLineBreaks(programmeNameEn);
			programmeNameTc = fixLineBreaks(programmeNameTc);

			
			records.add(new BookmarkRecord(
					Integer.parseInt(bm.get(Columns.course_id.ordinal())),
					programmeNameEn,
					programmeNameTc,
					bm.get(Columns.institution_name_en.ordinal()),
					bm.get(Columns.institution_name_tc.ordinal()),
					bm.get(Columns.course_code.ordinal()),
					Integer.parseInt(bm.get(Columns.institution_id.ordinal()))
					));
		}
		// ArrayAdapter keeps this same records list, so the adapter's records field and the list
		// it displays are one object.
		this.bookmarkAdapter = new BookmarkAdapter(this.getActivity(), android.R.layout.simple_list_item_1, records);
		
		listView.setAdapter(this.bookmarkAdapter);
	}

	public void removeBookmarkList() {
		if (bookmarkAdapter != null) {
			// clear also empties that shared records list before the list view drops the adapter.
			bookmarkAdapter.removeAll();
		}
		listView.setAdapter(null);
	}
	
	public void reload() {
		removeBookmarkList();
		loadBookmarkList();
	}
	
	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
		updateTitle();
		// getView reads the current language on each call, so notifying the adapter redraws the
		// rows in the new language.
		btnSelectAll.setText(getLocalizedString(R.string.CheckAll));
		btnAddBookmark.setText(getLocalizedString(R.string.AddToBookmark));
		bookmarkAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void updateTitle() {
		super.updateTitle();

		this.title = getLocalizedString(R.string.ReadSavedRecords);
	}

	/**
	 * Turns escaped line breaks stored as text into real newlines: a literal backslash-n, or
	 * backslash-r backslash-n, becomes one newline, so A\nB becomes two lines. The \r\n form is
	 * tried first so the pair does not leave a stray \r, and null is passed through unchanged.
	 */
	String fixLineBreaks(String s) {
		String result = s;
		if (result != null) {
			result = result.replaceAll("\\\\r\\\\n|\\\\n", "\n");
		}
		return result;
	}
	
//	///////
//	// bookmark record
//	//////
	public class BookmarkRecord {
		public int courseId;
		public String programmeName_en;
		public String programmeName_tc;
		public String institution_en;
		public String institution_tc;
		public String courseCode;
		public int institution_id;
		public boolean selected;
		
		public BookmarkRecord(int courseId, String programmeName_en, String programmeName_tc,
				String institution_en, String institution_tc, String courseCode, int institution_id) {
			this.courseId = courseId;
			this.programmeName_en = programmeName_en;
			this.programmeName_tc = programmeName_tc;
			this.institution_en = institution_en;
			this.institution_tc = institution_tc;
			this.courseCode = courseCode;
			this.institution_id = institution_id;
			
			this.selected = false;
		}
	}
	
//	///////
//	// bookmark adapter
//	//////
	public class BookmarkAdapter extends ArrayAdapter<BookmarkRecord> {
		public ArrayList<BookmarkRecord> records;
		
		public BookmarkAdapter(Context context, int textViewResourceId, ArrayList<BookmarkRecord> records) {
			super(context, textViewResourceId, records);
			
			this.records = records;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses the recycled row view when the list supplies one, and inflates the list item
	        // layout otherwise.
	        View v = convertView;

	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)DownloadProgrammeListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.download_programme_listitem, null);
	        }
	        	        
	        BookmarkRecord rec = records.get(position);
	        
	        if (rec != null) {
	            TextView programmeName = (TextView) v.findViewById(R.id.txtProgrammeName);
	            TextView institution = (TextView) v.findViewById(R.id.txtInstitution);
	            
	            // English and Traditional Chinese each use their own fields, and any other
	            // language shows the Traditional Chinese text converted by TC2SCManager. Names are
	            // numbered from 1, so position 0 shows "1. " before the name.
	            norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
	            if (language == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
		            if (rec.programmeName_en != null) {
		            	String s = String.format("%d. %s", position+1, rec.programmeName_en);
		            	programmeName.setText(s);
		            }
		            if (rec.institution_en != null) {
		            	institution.setText(rec.institution_en);
		            }
	            } else if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
		            if (rec.programmeName_tc != null) {
		            	String s = String.format("%d. %s", position+1, rec.programmeName_tc);
		            	programmeName.setText(s);
		            }
		            if (rec.institution_tc != null) {
		            	institution.setText(rec.institution_tc);
		            }
	            } else {
		            if (rec.programmeName_tc != null) {
		            	String s = String.format("%d. %s", position+1, TC2SCManager.sharedManager().scStringWithTCString(rec.programmeName_tc));
		            	programmeName.setText(s);
		            }
		            if (rec.institution_tc != null) {
		            	institution.setText(TC2SCManager.sharedManager().scStringWithTCString(rec.institution_tc));
		            }
	            }
	            
	        	RelativeLayout listitemLayout = (RelativeLayout) v.findViewById(R.id.downloadPListItemBG);
	        	ImageView selectIcon = (ImageView) v.findViewById(R.id.downloadPListSelected);
	        	// Selected rows get the selected background and a visible check icon; INVISIBLE
	        	// keeps the icon's space in the layout when it is hidden.
	        	if (rec.selected == true) {
	        		listitemLayout.setBackgroundResource(R.color.bgSelected);
		        	selectIcon.setVisibility(View.VISIBLE);
	        	} else {
	        		listitemLayout.setBackgroundResource(R.color.bgTransparent);
		        	selectIcon.setVisibility(View.INVISIBLE);
	        	}
	        }
	        
	        return v;
	    }
	    
	    /**
	     * Empties the adapter, and with it the shared records list, then redraws.
	     */
	    public void removeAll() {
	    	this.clear();
	    	this.notifyDataSetChanged();
	    }
	}

	enum SortOrder {
		ASC,
		DESC;
	}

	/**
	 * Ordinals follow the SELECT column order in loadBookmarkList; reordering either one breaks
	 * every bm.get lookup.
	 */
	enum Columns {
		source_id,
		course_id,
		course_code,
		course_name_en,
		course_name_tc,
		institution_id,
		institution_name_en,
		institution_name_tc,
		exitaward_link_en,
		exitaward_link_tc;
	}

}
