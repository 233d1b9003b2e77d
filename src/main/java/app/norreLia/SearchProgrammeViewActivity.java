/*
 * Hosts a SearchProgrammeViewFragment as the content once the base activity has been created.
 */
package app.norreLia;

import android.os.Bundle;

public class SearchProgrammeViewActivity extends ToolbarActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentFragment(null, SearchProgrammeViewFragment.class);
    }
}
