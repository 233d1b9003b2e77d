/*
 * Shows the disclaimer notices as a bundled HTML page in a WebView, choosing the English,
 * Traditional Chinese or Simplified Chinese asset from the current app language. The title and
 * page are set when the view is created and again whenever languageUpdate reports a change.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ImportantNoticeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initRootView(R.layout.important_notices, inflater, container);

        updateTitle();
        loadWebView();

        return rootView;
    }

    protected void loadWebView() {

        norreLiaLocalization.NavigatorLanguage language = norreLiaLocalization.sharedLocalization().getLanguage();

        WebView webView = (WebView)findViewById(R.id.importantNoticeWebView);

        // Any language other than English or Traditional Chinese falls through to the Simplified
        // Chinese page.
        if (language == norreLiaLocalization.NavigatorLanguage.ENGLISH) {
            webView.loadUrl("file:///android_asset/Important_Notices_Eng.html");
        } else if (language == norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE) {
            webView.loadUrl("file:///android_asset/Important_Notices_TC.html");
        } else {
            webView.loadUrl("file:///android_asset/Important_Notices_SC.html");
        }
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        // Assigned after the super call so that this title replaces whatever the base class sets.
        this.title = getLocalizedString(R.string.Disclaimer);
    }

    @Override
    public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
        updateTitle();
        loadWebView();
    }
}
