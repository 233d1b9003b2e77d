/*
 * Hosts the app's content fragments in a single frame below a toolbar, which shows either the
 * front fragment's title or the app logo. Fragments are either put in place with replace, which
 * adds no back stack entry, or added on top with a back stack entry and slide animations. Back
 * stack changes, onResume and language updates all refresh the toolbar title. The home button and
 * the back key pop the stack, and the back key finishes the activity when the stack is empty.
 */
package app.norreLia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class ToolbarActivity extends BaseActivity {
    /**
     * The same listener instance is kept so that onDestroy can unregister exactly what onCreate
     * registered.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener;
	
	private Toolbar toolbar;
	private FrameLayout contentFrame;
	
	private TextView titleTextView;
	private ImageView titleImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_with_toolbar);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's built-in title is hidden, because titles are shown through the custom
		// toolbar_title view instead.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		titleTextView = toolbar.findViewById(R.id.toolbar_title);
			
		titleImageView = toolbar.findViewById(R.id.toolbar_logo);
		titleImageView.setContentDescription(norreLiaLocalization.sharedLocalization().getLocalizedString(R.string.app_name));
		titleImageView.setSelected(true);
		
		onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				updateToolbarTitle();
				// The options menu is rebuilt after every stack change, so its items follow the
				// fragment that is now on top.
				supportInvalidateOptionsMenu();
			}
		};

		getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateToolbarTitle() ;
	}
	
	@Override
	protected void onDestroy() {
		getSupportFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if(item.getItemId() == android.R.id.home){
			// popBackStackImmediate returns false when there is nothing to pop; onBackPressed then
			// finds zero entries and finishes the activity.
			if(! getSupportFragmentManager().popBackStackImmediate()) {
				onBackPressed();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void languageUpdate(norreLiaLocalization.NavigatorLanguage language) {
		super.languageUpdate(language);
		
		ImageView iv = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
		
		iv.setContentDescription(norreLiaLocalization.sharedLocalization().getLocalizedString(R.string.app_name));

		iv.setImageDrawable(null);
		iv.setImageResource(R.drawable.logo);

		// Only fragments that are visible and implement LanguageDelegate are told about the new
		// language; null entries are skipped.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i = 0; i < fragments.size();i++){
			Fragment fragment = fragments.get(i);
			if(	fragment != null
						&& fragment instanceof LanguageDelegate
						&& fragment.isVisible() ){
				((LanguageDelegate)fragment).languageUpdate(language);
			}
		}
		// The title is refreshed after the fragments are updated, so it reflects their newly
		// localized titles.
		updateToolbarTitle();

	}
	
	public void pushContentFragment( String fragmentTag, Class fragmentClass){
		setContentFragment(fragmentTag, fragmentClass, false);
	}
	public void popContentFragment(){
		getSupportFragmentManager().popBackStack();
	}
	
	protected void setContentFragment(String fragmentTag, Class fragmentClass){
		setContentFragment(fragmentTag, fragmentClass, true);
	}
	
	protected void setContentFragment(String fragmentTag, Class fragmentClass, boolean clearBackStack){
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		try {
			// newInstance needs a public no-argument constructor. Any failure, including a class
			// that is not a Fragment, is only printed, and the menu is still invalidated below.
			Fragment fragment = (Fragment) fragmentClass.newInstance();
			// Replace removes the current fragments. The other branch adds on top with a back stack
			// entry and runs at once, so the new fragment exists before the menu is invalidated.
			if(clearBackStack){
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, fragmentTag).commit();
				
			}else{
				// The four animations are the enter, exit, pop-enter and pop-exit animations, in
				// that order. The tag lets the fragment be found again by name.
				fragmentManager.beginTransaction().addToBackStack(null)
				.setCustomAnimations(R.anim.move_right_in, R.anim.move_left_out, R.anim.move_left_in, R.anim.move_right_out)
				.add(R.id.content_frame, fragment, fragmentTag).commit();
				fragmentManager.executePendingTransactions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		supportInvalidateOptionsMenu();
	}

	/**
	 * findFragmentById returns the fragment currently on top in content_frame, and that fragment
	 * recomputes its title before the title is read. A non-null title shows text and hides the
	 * logo; a null title, or a fragment that is not a BaseFragment, shows the logo. For example,
	 * with TextSizeSettingFragment on top, the toolbar shows its localized SelectTextSize string.
	 */
	public void updateToolbarTitle() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		String title = null;
		
		if(fragment instanceof BaseFragment){
			BaseFragment baseFragment = (BaseFragment) fragment;
			baseFragment.updateTitle();
			title = baseFragment.getTitle();
		}
		
		if (title != null){
			titleImageView.setVisibility(View.GONE);
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(title);
		}else {
			titleImageView.setVisibility(View.VISIBLE);
			titleTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// With one pushed fragment the count is 1, so the default handling pops that entry and the
		// back stack listener refreshes the title; with a count of 0 the activity closes.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
