/*
 * Shows the news item NewsManager marks as selected, inside a WebView. onCreateView applies the
 * user's text-size setting, then readNews builds a small HTML page (date, green bold title,
 * content) in the current language and loads it. When the language changes, languageUpdate
 * refreshes the title and rebuilds the page from the same item.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;
import app.norreLia.norreLiaLocalization.NavigatorTextSize;

public class NewsContentFragment extends BaseFragment {

	WebView		wv;
    Button      btnBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initRootView(R.layout.news_content, inflater, container);
		wv = (WebView) findViewById(R.id.newsWebView);
        NavigatorTextSize sz = norreLiaLocalization.sharedLocalization().getTextSize();
        // setTextZoom takes a percentage, so the scale factor is multiplied by 100 and rounded,
        // e.g. a scale of 1.25 becomes 125.
        wv.getSettings().setTextZoom(Math.round(sz.getScale() * 100.0f));
		wv.getSettings().setSavePassword(false);
		updateTitle();
		
		readNews();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
        
	public void readNews() {
		// read a news content
		News news = NewsManager.sharedManager().getSelectedNews();

        String strDate, en_strTitle, tc_strTitle, en_strContent, tc_strContent;
        strDate = news.strDate;
        // Index 0 holds English and index 1 Traditional Chinese; Simplified Chinese is derived
        // again below rather than read from the array.
        en_strTitle = news.strTitles[0];
        tc_strTitle = news.strTitles[1];
        // Missing contents become empty strings so the replace calls below have a string to work
        // on.
        en_strContent = news.strContents[0] != null ? news.strContents[0] : "";
        tc_strContent = news.strContents[1] != null ? news.strContents[1] : "";

        NavigatorLanguage currentLanguage = norreLiaLocalization.sharedLocalization().getLanguage();
        String html = null;

        // Opening and closing anchor tags are rewritten to spans, so links in the content show as
        // plain text instead of being followed inside the WebView.
        en_strContent = en_strContent.replace("<a", "<span");
        en_strContent = en_strContent.replace("</a>", "</span>");
        tc_strContent = tc_strContent.replace("<a", "<span");
        tc_strContent = tc_strContent.replace("</a>", "</span>");

        if (currentLanguage == NavigatorLanguage.ENGLISH) {
            html = String.format("<p>%s</p><p><font color='green'><b>%s</b></font></p><p>%s</p>", strDate, en_strTitle, en_strContent);
        }
        else if (currentLanguage == NavigatorLanguage.TRADITIONAL_CHINESE) {
            html = String.format("<p>%s</p><p><font color='green'><b>%s</b></font></p><p>%s</p>", strDate, tc_strTitle, tc_strContent);
        }
        else if (currentLanguage == NavigatorLanguage.SIMPLIFIED_CHINESE) {
            html = String.format("<p>%s</p><p><font color='green'><b>%s</b></font></p><p>%s</p>", strDate,
                    TC2SCManager.sharedManager().scStringWithTCString(tc_strTitle),
                    TC2SCManager.sharedManager().scStringWithTCString(tc_strContent));
        }
		// With a null base URL the string is loaded directly as UTF-8 HTML rather than fetched
		// from a location.
		wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}



    @Override
    public void languageUpdate(NavigatorLanguage newLanguage) {
        updateTitle();
        readNews();
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        title = getLocalizedString(R.string.WhatsNew);
    }
}
