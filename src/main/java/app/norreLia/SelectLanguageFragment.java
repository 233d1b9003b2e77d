/*
 * Shows three buttons for English, Traditional Chinese and Simplified Chinese, marks the current
 * language with a checkmark drawable, and switches language on tap. onCreateView reads the current
 * language from norreLiaLocalization, wires each button, then sets the initial marks and
 * accessibility text. A tap stores the new language in the shared localization object, moves the
 * checkmark, and leaves the screen through the activity's back handling. languageUpdate only
 * refreshes the title.
 */
package app.norreLia;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.norreLia.norreLiaLocalization.NavigatorLanguage;

public class SelectLanguageFragment extends BaseFragment {
	Button engButton;
	Button tcButton;
	Button scButton;
	/**
	 * Checkmark shared by all three buttons; the code attaches it to one button at a time.
	 */
	Drawable img;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		NavigatorLanguage language;

		initRootView(R.layout.select_language, inflater, container);
		this.img = getResources().getDrawable(R.drawable.is_selected);
		// setCompoundDrawables draws a drawable at its own bounds, so the 30x30 bounds must be set
		// before it is attached to any button.
		this.img.setBounds(0, 0, 30, 30);
		
		// set up the language buttons from the layout
		language = norreLiaLocalization.sharedLocalization().getLanguage();
		String engLanguage = getString(R.string.English);
		this.engButton = (Button)findViewById(R.id.engButton);
		this.engButton.setText(engLanguage);
		this.engButton.setOnClickListener(new View.OnClickListener() {
			
			// This listener also uses tcButton and scButton, which are assigned further down in
			// onCreateView but before any click can run.
			public void onClick(View v) {
				// Returns early when the fragment has no activity, since onBackPressed below needs
				// one.
				if (getActivity() == null)
					return;
				
				norreLiaLocalization.sharedLocalization().setLanguage(NavigatorLanguage.ENGLISH);
				engButton.setCompoundDrawables(null, null, img, null);
				tcButton.setCompoundDrawables(null, null, null, null);
				scButton.setCompoundDrawables(null, null, null, null);
				// Leaves the screen only after the language has been stored and the checkmark
				// moved.
				getActivity().onBackPressed();
			}
		});
		
		String tcLanguage = getString(R.string.TChinese);
		this.tcButton = (Button)findViewById(R.id.tcButton);
		this.tcButton.setText(tcLanguage);
		this.tcButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				if (getActivity() == null)
					return;
				
				norreLiaLocalization.sharedLocalization().setLanguage(NavigatorLanguage.TRADITIONAL_CHINESE);
				engButton.setCompoundDrawables(null, null, null, null);
				tcButton.setCompoundDrawables(null, null, img, null);
				scButton.setCompoundDrawables(null, null, null, null);
				getActivity().onBackPressed();
			}
		});

		String scLanguage = getString(R.string.SChinese);
		this.scButton = (Button)findViewById(R.id.scButton);
		// Only this label is passed through TC2SCManager before display; the other two use their
		// strings as loaded.
		this.scButton.setText(TC2SCManager.sharedManager().scStringWithTCString(scLanguage));
		this.scButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (getActivity() == null)
					return;
				
				norreLiaLocalization.sharedLocalization().setLanguage(NavigatorLanguage.SIMPLIFIED_CHINESE);
				engButton.setCompoundDrawables(null, null, null, null);
				tcButton.setCompoundDrawables(null, null, null, null);
				scButton.setCompoundDrawables(null, null, img, null);
				getActivity().onBackPressed();
			}
		});

		// Places the initial checkmark on the stored language; only the selected button's content
		// description gets the AccessibilityButtonSelected suffix, the others keep what the layout
		// gave them. If the language matches none of the three, no button is marked.
		if(language == NavigatorLanguage.ENGLISH){
			engButton.setCompoundDrawables(null, null, img, null);
			tcButton.setCompoundDrawables(null, null, null, null);
			scButton.setCompoundDrawables(null, null, null, null);
			engButton.setContentDescription(getString(R.string.English)+ getString(R.string.AccessibilityButtonSelected));
		}else if(language == NavigatorLanguage.TRADITIONAL_CHINESE){
			engButton.setCompoundDrawables(null, null, null, null);
			tcButton.setCompoundDrawables(null, null, img, null);
			scButton.setCompoundDrawables(null, null, null, null);
			tcButton.setContentDescription(getString(R.string.TChinese)+getString(R.string.AccessibilityButtonSelected));
		}else if(language == NavigatorLanguage.SIMPLIFIED_CHINESE){
			engButton.setCompoundDrawables(null, null, null, null);
			tcButton.setCompoundDrawables(null, null, null, null);
			scButton.setCompoundDrawables(null, null, img, null);
			scButton.setContentDescription(getString(R.string.SChinese)+getString(R.string.AccessibilityButtonSelected));
		}
		
		updateTitle();
		return rootView;
	}
	
	@Override
	public void languageUpdate(NavigatorLanguage newLanguage) {
		updateTitle();
	}

	@Override
	protected void updateTitle() {
		super.updateTitle();
		// Title becomes the SelectLanguage string in the current language; languageUpdate calls
		// this again after a switch.
		title = this.getLocalizedString(R.string.SelectLanguage);
	}
}
