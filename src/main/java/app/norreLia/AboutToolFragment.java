/*
 * Shows a localized about page in a WebView. On view creation and on every language change it sets
 * the title from the string resources and loads one of three bundled HTML assets chosen by the
 * current navigator language: English, Traditional Chinese, or Simplified Chinese for any other
 * language.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AboutToolFragment extends BaseFragment {
    WebView wv;

    public AboutToolFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be inflated first, because findViewById and the page load below both
        // search inside it.
        initRootView(R.layout.about_tool, inflater, container);
        wv = (WebView)findViewById(R.id.aboutWebView);
        updateTitle();
        loadWebView();
        return rootView;
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        title = getLocalizedString(R.string.AboutUs);
    }

    void loadWebView()
    {
        norreLiaLocalization.NavigatorLanguage curLanguage = norreLiaLocalization.sharedLocalization().getLanguage();
        WebView aboutWebView = (WebView) findViewById(R.id.aboutWebView);
        // Any language that is neither ENGLISH nor TRADITIONAL_CHINESE falls through to the
        // Simplified Chinese page.
        if (curLanguage == norreLiaLocalization.NavigatorLanguage.ENGLISH)
        {
            aboutWebView.loadUrl("file:///android_asset/About_this_Tool_Eng.html");
        }
        else if (curLanguage == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE)
        {
            aboutWebView.loadUrl("file:///android_asset/About_this_Tool_TC.html");
        }
        else
        {
            aboutWebView.loadUrl("file:///android_asset/About_this_Tool_SC.html");
        }
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage displayedLanguage) {
        updateTitle();
        loadWebView();
    }
}
