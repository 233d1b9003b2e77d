/*
 * Abstract fragment base that inflates and keeps its root view and finds child views within it. It
 * holds a title that updateTitle overrides set, and calls languageUpdate with the current language
 * once the view exists. Subclasses supply languageUpdate from LanguageDelegate.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment implements LanguageDelegate {
    protected View rootView;
    protected View initRootView(int resId, LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(resId, container, false);
        return rootView;
    }
    /**
     * Works only after initRootView has run; before that, rootView is null and this throws
     * NullPointerException.
     */
    protected View findViewById(int resId) {
        return rootView.findViewById(resId);
    }
    protected String title = null;
    static final String TAG = Fragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        norreLiaLocalization.NavigatorLanguage currentLanguage = norreLiaLocalization.sharedLocalization().getLanguage();
        // Because this runs right after onCreateView, every subclass refreshes its
        // language-dependent content once after creation.
        languageUpdate(currentLanguage);
    }
    protected void updateTitle()
    {
        // Should be overridden
    }
    public String getTitle()
    {
        return title;
    }

    /**
     * Looks up whichever fragment occupies this fragment's container id and checks whether it is
     * this one. Returns false when the fragment is not attached to an activity.
     */
    protected boolean isTopmostFragment()
    {
        FragmentActivity activity = getActivity();
        Fragment currentFragment = null;
        if (activity != null) {
            currentFragment = activity.getSupportFragmentManager().findFragmentById(getId());
        }
        return (currentFragment == this);
    }
    public final String getLocalizedString(int resId)
    {
        return norreLiaLocalization.sharedLocalization().getLocalizedString(resId);
    }
}
