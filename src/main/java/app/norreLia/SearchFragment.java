/*
 * Lets the user enter a keyword and pick areas of study from a multi-select list read from the
 * local database, then saves the choices in the shared SearchManager and opens the institution
 * step. loadData builds the records, with a synthetic "All" row at index 0 followed by the active
 * areas. buildUI then restores each record's check state from SearchManager.areaOfStudyIDs and
 * attaches the adapter, so loadData must run first. Each record's own isChecked flag is the source
 * of truth: the click handler flips it and mirrors it into the ListView, and getView redraws rows
 * from it. search writes the keyword and selected IDs back to SearchManager before moving on.
 */
package app.norreLia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment implements SearchDelegate {

	private EditText txtKeyword;
	private ListView listView;
	private Button btnCancel;
	private MenuItem nextItem;
    private SearchAreaAdapter searchAreaAdapter;
	/**
	 * Raw rows from the last area query, each holding id, English name and Traditional Chinese
	 * name by position.
	 */
	private ArrayList<ArrayList<String>> result;

    /**
     * One list row. It keeps its own checked flag so selections survive row-view recycling and are
     * available to buildUI, updateTitle and search without asking the ListView.
     */
    public class SearchAreaRecord implements Checkable{
        public String areaId;
        public String areaName_en;
        public String areaName_tc;
        public boolean isChecked = false;

        public SearchAreaRecord(String areaId, String areaName_en, String areaName_tc) {
            this.areaId = areaId;
            this.areaName_en = areaName_en;
            this.areaName_tc = areaName_tc;
        }

        @Override
        public boolean isChecked() {
            return isChecked;
        }

        @Override
        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        @Override
        public void toggle() {
            this.isChecked = !this.isChecked;
        }
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.search_area_list, inflater, container);

		// Menu
		this.setHasOptionsMenu(true);

		// Fetch UI components

		this.listView = (ListView) this.findViewById(R.id.searchArea_listview);
		// Multiple choice lets several rows be checked at once, and the ListView's checked set is
		// kept in step with each record's flag.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.listView.setItemsCanFocus(false);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Row 0 is the "All" row: toggling it copies its new state to every other row, for
                // example checking it with 8 areas checks rows 1 to 8. Any other row only flips
                // itself.
                SearchAreaRecord record = searchAreaAdapter.records.get(pos);
                if (pos == 0){
                    record.toggle();
                    boolean isChecked = record.isChecked();
                    for (int i = 1; i < searchAreaAdapter.records.size(); i++){
                        SearchAreaRecord otherRecord = searchAreaAdapter.records.get(i);
                        otherRecord.setChecked(isChecked);
                        listView.setItemChecked(i, isChecked);
                    }
                    // A full redraw is needed here because many rows changed at once, and getView
                    // repaints text check marks and backgrounds from the records.
                    searchAreaAdapter.notifyDataSetChanged();
                    updateTitle();
                    norreLia.sharedMainActivity().updateToolbarTitle();
                } else {
                    record.toggle();

                    boolean isChecked = record.isChecked();
                    listView.setItemChecked(pos, isChecked);
                    CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.txtSearchAreaName);
                    checkedTextView.setChecked(isChecked);

                    // Unchecking any single area also clears "All". Checking rows one by one never
                    // sets "All" again, because only the uncheck case touches row 0.
                    if (isChecked == false) {
                        SearchAreaRecord globalRecord = searchAreaAdapter.records.get(0);
                        globalRecord.setChecked(isChecked);
                        listView.setItemChecked(0, isChecked);
                    }
                    // updateTitle only recomputes the title string, so the activity is then asked
                    // to redraw its toolbar with it.
                    updateTitle();
                    norreLia.sharedMainActivity().updateToolbarTitle();
                }
            }
        });

		this.txtKeyword = (EditText) this.findViewById(R.id.txtkeyword);
		this.txtKeyword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed to hide the keyboard. Other actions return
				// false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		this.btnCancel = (Button)this.findViewById(R.id.keywordCancel);
		this.btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Clearing the field also hides the keyboard, so the list below is fully visible
				// again.
				txtKeyword.setText("");
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);
			}
		});

		// Populate UI
		this.loadData();
		// buildUI reads searchAreaAdapter, which is only created by loadData on the line above.
		this.buildUI();

		return this.rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (menu == null) {
			return;
		}
		// Adds "Next" only when this fragment is on top, so a fragment lower in the stack does not
		// add a second button.
		if (this.isTopmostFragment() == false) {
			return;
		}

		this.nextItem = menu.add(0, R.id.searchNext, 0, norreLia.sharedMainActivity().getString(R.string.Next));
		this.nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem nextItem = menu.findItem(R.id.searchNext);
		// The spoken description is the localized "Next" followed by the localized accessibility
		// suffix.
		nextItem.setContentDescription(norreLia.sharedMainActivity().getString(R.string.Next) + norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.searchNext) {
			// The Next press is handled only when this fragment is topmost. Otherwise it falls
			// through to the superclass.
			if (this.isTopmostFragment() == true) {
				this.search();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	//Override

	@Override
	public void loadData() {
		this.loadSearchAreaList();
	}

	@Override
	public boolean isDataLoaded() {
		return this.searchAreaAdapter != null;
	}

	@Override
	public void buildUI() {
		// A null list resets every row to unchecked. A non-null list checks exactly the areas
		// whose IDs it contains.
		ArrayList<String> searchCriteriaAreaIDs = SearchManager.sharedManager().areaOfStudyIDs;
		if (searchCriteriaAreaIDs != null) {
			if (searchCriteriaAreaIDs.size() > 0) {
				// Starts at 1 because row 0 is "All" and has an empty id.
				for (int i = 1; i < this.searchAreaAdapter.records.size(); i++) {
					SearchAreaRecord record = this.searchAreaAdapter.records.get(i);
					boolean isChecked = searchCriteriaAreaIDs.contains(record.areaId);
					record.setChecked(isChecked);
				}
			}
			SearchAreaRecord globalRecord = this.searchAreaAdapter.records.get(0);
            // "All" is set by count alone: with 5 areas loaded and 5 saved IDs it is checked, and
            // with 3 saved IDs it is not.
            boolean isChecked = searchCriteriaAreaIDs.size() == this.searchAreaAdapter.records.size() - 1;
            globalRecord.setChecked(isChecked? true: false);
		} else {
            for (int i = 0; i < searchAreaAdapter.records.size(); i++){
                searchAreaAdapter.records.get(i).setChecked(false);
            }
        }

		// Attaching the adapter after the flags are set means the first getView calls already draw
		// the restored selection.
		this.listView.setAdapter(this.searchAreaAdapter);
        updateTitle();
	}

	//Functions

	public void loadSearchAreaList() {
		// Only active rows are listed, sorted by English name whatever language is shown.
		String sql = "SELECT area_study_id, area_study_name_en, area_study_name_tc " +
				"FROM area_study " +
				"WHERE row_status_id = 1 " +
				"ORDER BY area_study_name_en ASC";
		this.result = DBManager.sharedManager().execQuery(sql);
        ArrayList<SearchAreaRecord> records = new ArrayList<>();

        // Synthetic "All" row at index 0. Its empty id is never sent to SearchManager, because
        // every loop over areas starts at 1.
        records.add(new SearchAreaRecord("", "All", "All"));
		for (int i = 0; i < this.result.size(); i++) {
			ArrayList<String> row = this.result.get(i);
			records.add(new SearchAreaRecord(row.get(0), row.get(1), row.get(2)));
		}

        // The adapter is built from the same records list it exposes as records, so the click
        // handler, buildUI and search all read these objects.
        this.searchAreaAdapter = new SearchAreaAdapter(this.getActivity(), android.R.layout.simple_list_item_1, records);
	}

	public void removeSearchAreaList() {
        if (this.searchAreaAdapter != null) {
            this.searchAreaAdapter.removeAll();
        }
        listView.setAdapter(null);
	}

    @Override
    protected void updateTitle() {
        super.updateTitle();
        int checkedCount = 0;
        // Counts checked areas from index 1, so "All" is never counted: 3 checked areas give
        // "AreaOfStudy(3)" in the current language.
        for (int i = 1; i < searchAreaAdapter.records.size(); i++){
            if (searchAreaAdapter.records.get(i).isChecked())
                checkedCount++;
        }
        title = String.format("%s(%d)", getLocalizedString(R.string.AreaOfStudy), checkedCount);
    }

	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        // The title is rebuilt first so it uses the new language's label.
        updateTitle();

		if (this.nextItem != null) {
			this.nextItem.setTitle(this.getString(R.string.Next));
		}
		this.btnCancel.setText(this.getLocalizedString(R.string.Cancel));
		// The cancel text and keyword hint are reset here because they are plain views that do not
		// refresh themselves.
		this.txtKeyword.setHint(R.string.KeywordSearch);

		// update title for cells
		if (this.searchAreaAdapter != null) {
            // Names are chosen in getView by the current language, so a redraw is enough to
            // relabel every row.
            this.searchAreaAdapter.languageUpdate();
		}
	}

	//Local Functions

    void search() {
        String keywords = this.txtKeyword.getText().toString();
        SearchManager searchManager = SearchManager.sharedManager();
        searchManager.keywords = keywords;


        // IDs stay null when "All" is checked, and are also reset to null when it is unchecked but
        // no area is checked.
        ArrayList<String> selectedAreaOfStudyIDs = null;
        SearchAreaRecord globalRecord = this.searchAreaAdapter.records.get(0);
        boolean isGlobalCheckItemChecked = globalRecord.isChecked();
        if (isGlobalCheckItemChecked == false) {
            selectedAreaOfStudyIDs = new ArrayList<>();
            for (int i = 1; i < this.searchAreaAdapter.records.size(); i++) {
                SearchAreaRecord record = this.searchAreaAdapter.records.get(i);
                if (record.isChecked()) {
                    selectedAreaOfStudyIDs.add(record.areaId);
                }
            }
            if (selectedAreaOfStudyIDs.size() == 0) {
                selectedAreaOfStudyIDs = null;
            }
        }
        // This overwrites any earlier selection, and the next buildUI restores checks from this
        // value.
        searchManager.areaOfStudyIDs = selectedAreaOfStudyIDs;

        // close keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(txtKeyword.getWindowToken(), 0);

        // The institution step is pushed only after keywords and area IDs are stored, so it can
        // read them from SearchManager.
        norreLia.sharedMainActivity().pushContentFragment("SearchInstitutionFragment", SearchInstitutionFragment.class);
    }

    public class SearchAreaAdapter extends ArrayAdapter< SearchAreaRecord > {

        /**
         * The same list passed to the superclass, read by index throughout the fragment.
         */
        public ArrayList< SearchAreaRecord > records;

        public SearchAreaAdapter(Context context, int textViewResourceId, ArrayList< SearchAreaRecord > records) {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view, so every field below must be
            // set on each call to clear a previous row's state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_area_listitem, null);
            }
            final SearchAreaRecord record = this.records.get(pos);
            if (record != null) {
                CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.txtSearchAreaName);
                norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                // Row 0 always shows the localized "All" label in blue whatever its record holds.
                if (pos == 0){
                    checkedTextView.setTextColor(Color.BLUE);
                    checkedTextView.setText(R.string.All);
                } else {
                    checkedTextView.setTextColor(Color.BLACK);
                    // English and Traditional Chinese show their stored names. Any other language
                    // converts the Traditional Chinese name through TC2SCManager. A null name
                    // leaves the text unchanged.
                    switch (language) {
                        case ENGLISH:
                            if (record.areaName_en != null)
                                checkedTextView.setText(record.areaName_en);
                            break;

                        case TRADITIONAL_CHINESE:
                            if (record.areaName_tc != null)
                                checkedTextView.setText(record.areaName_tc);
                            break;

                        default:
                            if (record.areaName_tc != null)
                                checkedTextView.setText(TC2SCManager.sharedManager().scStringWithTCString(record.areaName_tc));
                            break;
                    }
                }
                checkedTextView.setChecked(record.isChecked());
                // Keeps the ListView's checked set in step with the record while it is drawn, and
                // the background marks checked rows.
                listView.setItemChecked(pos, record.isChecked());

                if (record.isChecked()){
                    convertView.setBackgroundResource(R.color.bgSelected);
                } else {
                    convertView.setBackgroundResource(R.color.bgWhite);
                }
            }

            return convertView;
        }

        public void languageUpdate(){
            // Redrawing is enough here, because getView reads the current language on each call.
            notifyDataSetChanged();
        }

        public void removeAll(){
            // Empties the adapter and redraws the list so it shows no rows.
            this.clear();
            this.notifyDataSetChanged();
        }
    }
}
