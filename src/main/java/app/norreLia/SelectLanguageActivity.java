/*
 * Activity whose only content is SelectLanguageFragment, set after the base onCreate runs.
 */
package app.norreLia;

import android.os.Bundle;

public class SelectLanguageActivity extends ToolbarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(null, SelectLanguageFragment.class);
	}
}
