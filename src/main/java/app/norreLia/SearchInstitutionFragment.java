/*
 * Second search step: shows active institutions with source_id 1 from the local database as a
 * multi-select list headed by a synthetic "All" row. The user picks institutions, and the result
 * is stored in SearchManager.institutionIDs before the level-of-study step opens. As in the area
 * step, each record's isChecked flag is the source of truth: clicks flip it, getView redraws from
 * it, and buildUI restores it from SearchManager. Unlike the area step, updateSearchCriteria
 * always stores a non-null list: when "All" is checked it holds every institution ID. A language
 * change reloads the list from the database and rebuilds the check states from SearchManager.
 */
package app.norreLia;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;

public class SearchInstitutionFragment extends BaseFragment implements SearchDelegate {

	private ListView listView;
	private MenuItem nextItem;

	/**
	 * Created by loadSearchInstitutionList and replaced on each reload, so it is never null after
	 * onCreateView.
	 */
	private SearchInstitutionAdapter searchInstitutionAdapter;
    public class SearchInstitutionAdapter extends ArrayAdapter< SearchInstitutionRecord > {

        /**
         * The same list passed to the superclass, indexed directly by the click handler, buildUI,
         * updateTitle and updateSearchCriteria.
         */
        ArrayList< SearchInstitutionRecord > records;

        SearchInstitutionAdapter (Context context, int textViewResourceId, ArrayList< SearchInstitutionRecord > records) {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
                // A recycled row keeps its old text, colour, check mark and background, so each is
                // set again below.
                if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_institution_listitem, null);
            }
            SearchInstitutionRecord record = this.records.get(pos);
            if (record != null) {
                CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.txtSearchInstitutionName);
                norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                // Row 0 always shows the localized "All institutions" label in blue.
                if (pos == 0){
                    checkedTextView.setTextColor(Color.BLUE);
                    checkedTextView.setText(R.string.All_institute);
                } else {
                    checkedTextView.setTextColor(Color.BLACK);
                    // Cleared first, so a recycled row shows no other institution's name when this
                    // one has none.
                    checkedTextView.setText("");
                    // English and Traditional Chinese use their stored names. Any other language
                    // shows the Traditional Chinese name converted by TC2SCManager.
                    switch (language){
                        case ENGLISH:
                            if (record.institutionName_en != null)
                                checkedTextView.setText(record.institutionName_en);
                            break;
                        case TRADITIONAL_CHINESE:
                            if (record.institutionName_tc != null)
                                checkedTextView.setText(record.institutionName_tc);
                            break;
                        default:
                            if (record.institutionName_tc != null)
                                checkedTextView.setText(TC2SCManager.sharedManager().scStringWithTCString(record.institutionName_tc));
                            break;
                    }
                }
                checkedTextView.setChecked(record.isChecked());
                // Mirrors the record into the ListView's checked set, so the two stay in step for
                // every drawn row.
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
            notifyDataSetChanged();
        }
        public void removeAll(){
            this.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Holds one institution and its own checked flag, so the selection survives view recycling.
     * The code is carried but not read in this fragment.
     */
    public class SearchInstitutionRecord implements Checkable {
        String institutionId;
        String institutionCode;
        String institutionName_en;
        String institutionName_tc;
        boolean isChecked = false;

        SearchInstitutionRecord(String institutionId, String institutionCode, String institutionName_en, String institutionName_tc){
            this.institutionId = institutionId;
            this.institutionCode =institutionCode;
            this.institutionName_en = institutionName_en;
            this.institutionName_tc = institutionName_tc;
        }

        @Override
        public boolean isChecked() { return this.isChecked; }

        @Override
        public void setChecked(boolean checked) {this.isChecked = checked; }

        @Override
        public void toggle() {this.isChecked = !this.isChecked; }
    }

	/**
	 * Raw rows of the last institution query, each holding id, code, English name and Traditional
	 * Chinese name by position.
	 */
	private ArrayList<ArrayList<String>> result;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.search_institution_list, inflater, container);

		// Menu
		this.setHasOptionsMenu(true);

		this.listView = (ListView) this.findViewById(R.id.searchInstitution_listview);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.listView.setItemsCanFocus(false);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Toggling row 0 copies its state to all institutions. Unchecking any single
                // institution also clears "All", while checking the rest one by one leaves "All"
                // unchecked.
                SearchInstitutionRecord record = searchInstitutionAdapter.records.get(pos);
                if (pos == 0){
                    record.toggle();
                    boolean isChecked = record.isChecked();
                    for (int i = 1; i < searchInstitutionAdapter.records.size(); i++){
                        SearchInstitutionRecord otherRecord = searchInstitutionAdapter.records.get(i);
                        otherRecord.setChecked(isChecked);
                        listView.setItemChecked(i, isChecked);
                    }
                    // A full redraw is needed because every row's check mark and background may
                    // have changed.
                    searchInstitutionAdapter.notifyDataSetChanged();
                    updateTitle();
                    norreLia.sharedMainActivity().updateToolbarTitle();
                } else {
                    record.toggle();

                    boolean isChecked = record.isChecked();
                    listView.setItemChecked(pos, isChecked);
                    CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.txtSearchInstitutionName);
                    checkedTextView.setChecked(isChecked);

                    // Only an uncheck can make "All" untrue, so only that case updates row 0.
                    if (isChecked == false) {
                        SearchInstitutionRecord globalRecord = searchInstitutionAdapter.records.get(0);
                        globalRecord.setChecked(isChecked);
                        listView.setItemChecked(0, isChecked);
                    }
                    updateTitle();
                    norreLia.sharedMainActivity().updateToolbarTitle();
                }
            }
        });

		//Populate Data
		this.loadData();
		// loadData must run first, because buildUI reads the adapter it creates.
		this.buildUI();

		return this.rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (menu == null) {
			return;
		}
		// Only the topmost fragment adds "Next", so a covered fragment does not add a duplicate.
		if (this.isTopmostFragment() == false) {
			return;
		}

		this.nextItem = menu.add(0, R.id.searchNext, 0, norreLia.sharedMainActivity().getString(R.string.Next));
		this.nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem nextItem = menu.findItem(R.id.searchNext);
		nextItem.setContentDescription(norreLia.sharedMainActivity().getString(R.string.Next) + norreLia.sharedMainActivity().getString(R.string.AccessibilityButton));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.searchNext) {
			// A Next press is handled only when this fragment is visible on top. Otherwise it is
			// passed to the superclass.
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
		this.loadSearchInstitutionList();
	}

	@Override
	public boolean isDataLoaded() {
		return (this.searchInstitutionAdapter != null);
	}

	@Override
	public void buildUI() {
		// A null list leaves every row unchecked. A non-null list checks exactly the institutions
		// whose IDs it contains.
		ArrayList<String> searchCriteriaInstitutionIDs = SearchManager.sharedManager().institutionIDs;
		if (searchCriteriaInstitutionIDs != null) {
			if (searchCriteriaInstitutionIDs.size() > 0) {
				for (int i = 1; i < this.searchInstitutionAdapter.records.size(); i++) {
					SearchInstitutionRecord record = this.searchInstitutionAdapter.records.get(i);
					boolean isChecked = searchCriteriaInstitutionIDs.contains(record.institutionId);
					record.setChecked(isChecked);
				}
			}
			SearchInstitutionRecord globalRecord = this.searchInstitutionAdapter.records.get(0);
			// "All" is checked when the saved count equals the institution count. For example,
			// after "All" was chosen with 12 institutions, 12 IDs were saved, so 12 == 13 - 1
			// re-checks it.
			boolean isChecked = searchCriteriaInstitutionIDs.size() == this.searchInstitutionAdapter.records.size() - 1;
			globalRecord.setChecked(isChecked? true: false);
		}
		else {
			for (int i = 0; i < this.searchInstitutionAdapter.records.size(); i++){
				this.searchInstitutionAdapter.records.get(i).setChecked(false);
			}
		}
		this.listView.setAdapter(this.searchInstitutionAdapter);
		this.updateTitle();
	}

	//Functions
	public void loadSearchInstitutionList() {
		// Restricts to active rows from source 1, sorted by English name in every language.
		String sql = "SELECT institution_id, institution_code, institution_name_en, institution_name_tc " +
				         "FROM institution " +
				         "WHERE row_status_id = 1 " +
				         "AND source_id == 1 " +
				         "ORDER BY institution_name_en ASC;";
		this.result = DBManager.sharedManager().execQuery(sql);

        ArrayList<SearchInstitutionRecord> records = new ArrayList<>();
        // The synthetic "All" row has an empty id and code, and loops that gather IDs start at 1
        // to skip it.
        records.add(new SearchInstitutionRecord("", "", "All", "All"));
		for (int i = 0; i < this.result.size(); i++) {
			ArrayList<String> row = this.result.get(i);
			records.add(new SearchInstitutionRecord(row.get(0), row.get(1), row.get(2), row.get(3)));
		}
        // Replaces any previous adapter. The old records and their unsaved check states are
        // dropped.
        this.searchInstitutionAdapter = new SearchInstitutionAdapter(this.getActivity(), android.R.layout.simple_list_item_1, records);
	}

	@Override
	protected void updateTitle() {
		super.updateTitle();
		int checkedCount = 0;
		// Only real institutions are counted, so checking "All" with 12 institutions gives
		// "Institution(12)".
		for (int i = 1; i < searchInstitutionAdapter.records.size(); i++){
			if (searchInstitutionAdapter.records.get(i).isChecked())
				checkedCount++;
		}
		this.title = String.format("%s(%d)", this.getString(R.string.Institution), checkedCount);
	}

	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {

		//reload data
		this.loadSearchInstitutionList();
		// A fresh list means fresh records, so buildUI restores checks from SearchManager. Clicks
		// not yet saved by updateSearchCriteria are not carried over.
		this.buildUI();

		this.updateTitle();

		if (this.nextItem != null) {
			// The menu item is not rebuilt, so its title is reset for the new language.
			this.nextItem.setTitle(R.string.Next);
		}


		// update title for cells
		if (this.searchInstitutionAdapter != null) {
            this.searchInstitutionAdapter.languageUpdate();
		}
	}

	//Local Functions
    void updateSearchCriteria() {
        // Always a non-null list. It stays empty if neither "All" nor any institution is checked.
        ArrayList<String> institutionIDs = new ArrayList<>();
        SearchInstitutionRecord globalRecord = this.searchInstitutionAdapter.records.get(0);
        boolean isGlobalCheckItemChecked = globalRecord.isChecked();
        if (isGlobalCheckItemChecked == false) {
            for (int i = 1; i < this.searchInstitutionAdapter.records.size(); i++) {
                SearchInstitutionRecord record = this.searchInstitutionAdapter.records.get(i);
                if (record.isChecked()) {
                    institutionIDs.add(record.institutionId);
                }
            }
        } else{
            // With "All" checked, every institution ID is stored rather than a marker, so buildUI
            // later re-checks "All" by matching the count.
            for (int i = 1; i < this.searchInstitutionAdapter.records.size(); i++) {
                institutionIDs.add(this.searchInstitutionAdapter.records.get(i).institutionId);
            }
        }

        SearchManager searchManager = SearchManager.sharedManager();
        searchManager.institutionIDs = institutionIDs;
    }

	void search(){
		// Criteria are saved before the next fragment is pushed, so the level-of-study step reads
		// the current selection.
		updateSearchCriteria();
		norreLia.sharedMainActivity().pushContentFragment("SearchLevelOfStudyFragment", SearchLevelOfStudyFragment.class);
	}
}
