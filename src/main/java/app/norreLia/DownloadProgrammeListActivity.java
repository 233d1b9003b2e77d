/*
 * Screen that shows DownloadProgrammeListFragment inside the toolbar activity, created with no
 * arguments.
 */
package app.norreLia;

import android.os.Bundle;

public class DownloadProgrammeListActivity extends ToolbarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentFragment(null, DownloadProgrammeListFragment.class);
	}

}
