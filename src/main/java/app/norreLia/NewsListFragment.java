/*
 * Lists news items and opens the tapped one. onCreateView registers the fragment with NewsManager,
 * starts a download through reload and fills the list right away from whatever NewsManager can
 * read now. When the download finishes or fails, onNewsUpdated rebuilds the list from the newly
 * read file. A tap stores the row position in NewsManager.selectedIdx before pushing
 * NewsContentFragment, which reads that index. The fragment is NewsManager's delegate only between
 * reload and the callback or its own destruction.
 */
package app.norreLia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

public class NewsListFragment extends BaseFragment implements NewsManager.NewsDelegate {

    private ImageButton btnRefresh;
    private ListView listView;
    private TextView newsTitle;
    private NewsAdapter newsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.news_list, inflater, container);

        listView = (ListView) findViewById(R.id.news_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index must be set before the push, because NewsContentFragment reads the
                // selected item as soon as its view is created.
                NewsManager.sharedManager().selectedIdx = position;
                norreLia.sharedMainActivity().pushContentFragment(null, NewsContentFragment.class);
            }
        });


        updateTitle();
		reload();
        // Because loadNews has just cleared the manager's list, allNews() reads news.xml again,
        // from the earlier download if one exists or otherwise from the bundled asset, so the list
        // shows something before the download ends.
        loadNewsList();

		return rootView;
	}

	@Override
	public void onDestroy() {
		// The delegate is cleared only if it is still this fragment, so a listener registered by
		// another fragment stays in place.
		if (NewsManager.sharedManager().delegate == this) {
            NewsManager.sharedManager().delegate = null;
		}
		super.onDestroy();
	}

	/**
	 * A non-null delegate means a download is already waiting for its callback, so no second
	 * download is started until that one reports back.
	 */
	protected void reload() {
		if (NewsManager.sharedManager().delegate == null) {
            NewsManager.sharedManager().delegate = this;
            NewsManager.sharedManager().loadNews(getContext());
		}
	}

    public void loadNewsList() {

        ArrayList<News> news = NewsManager.sharedManager().allNews();
        newsAdapter = new NewsAdapter(getActivity(), android.R.layout.simple_list_item_1, news);
        listView.setAdapter(newsAdapter);
    }

    @Override
    public void languageUpdate(NavigatorLanguage newLanguage) {
        updateTitle();
        loadNewsList();
    }

    @Override
    public void onNewsUpdated() {
        // Releasing the delegate first lets a later reload start a fresh download.
        NewsManager.sharedManager().delegate = null;
        loadNewsList();
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        title = getLocalizedString(R.string.WhatsNew);
    }

    /**
     * Turns each News record into a news_listitem row showing its date and its title in the
     * current language.
     */
    public class NewsAdapter extends ArrayAdapter<News> {

        private ArrayList<News> records;

        public NewsAdapter(Context context, int textViewResourceId, ArrayList<News> records) {
            super(context, textViewResourceId, records);
            this.records = records;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Android passes back a previously used row as convertView when it can; it is reused
            // and only inflated when none is given.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.news_listitem, null);
            }

            News news = records.get(position);
            if (news != null) {
                TextView txtNewsDate = (TextView) v.findViewById(R.id.txtNewsDate);
                TextView txtNewsHeader = (TextView) v.findViewById(R.id.txtNewsHeader);

                // A missing date leaves the date text unchanged, which on a reused row is whatever
                // it showed before.
                if (news.strDate != null) {
                    txtNewsDate.setText(news.strDate);
                }

                NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();
                // The language ordinal selects the matching title slot, the same indexing
                // NewsManager uses when filling the arrays.
                txtNewsHeader.setText(news.strTitles[language.ordinal()]);
            }
            return v;
        }

        /**
         * clear() empties the adapter's backing list, which is the same list object passed in by
         * loadNewsList, then the view is told to redraw.
         */
        public void removeAll() {
            clear();
            notifyDataSetChanged();
        }
    }
}
