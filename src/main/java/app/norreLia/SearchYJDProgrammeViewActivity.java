/*
 * Hosts SearchYJDProgrammeViewFragment as its content, set after the base ToolbarActivity has run
 * its own onCreate.
 */
package app.norreLia;

import android.os.Bundle;

public class SearchYJDProgrammeViewActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(null, SearchYJDProgrammeViewFragment.class);
    }
}
