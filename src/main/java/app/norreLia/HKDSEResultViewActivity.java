/*
 * Shows HKDSEResultViewFragment, with no arguments, as the toolbar activity's content.
 */
package app.norreLia;

import android.os.Bundle;

public class HKDSEResultViewActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(null, HKDSEResultViewFragment.class);
    }
}
