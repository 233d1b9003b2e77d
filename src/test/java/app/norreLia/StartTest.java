/*
 * Checks the start screen: the launcher shows the options hub, whose toolbar and search button
 * follow the chosen language, and back navigation pops pushed screens before a last back finishes
 * the activity.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsTheHubInEnglishThenTraditionalChinese() {
        norreLiaWithDBVersionCheck activity = start();
        assertTrue(topFragment() instanceof OptionsFragment);
        assertEquals("Options", toolbarTitle());
        assertEquals("Search programmes", ((Button) activity.findViewById(R.id.searchProgrammeButton)).getText().toString());

        // The language change is followed by idle() so the title and button text have been redrawn
        // before they are read.
        norreLiaLocalization.sharedLocalization().setLanguage(norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE);
        idle();
        assertEquals("選項", toolbarTitle());
        assertEquals("搜尋課程", ((Button) activity.findViewById(R.id.searchProgrammeButton)).getText().toString());
    }

    @Test
    public void backFromAPushedScreenReturnsToTheHub() {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.aboutUsButton);
        assertTrue(topFragment() instanceof AboutToolFragment);
        assertEquals("About this tool", toolbarTitle());

        activity.onBackPressed();
        idle();
        assertTrue(topFragment() instanceof OptionsFragment);
        assertEquals("Options", toolbarTitle());
        assertFalse(activity.isFinishing());
        click(R.id.aboutUsButton);
        // Popping the pushed screen directly lands on the hub, just as back did.
        activity.popContentFragment();
        idle();
        assertTrue(topFragment() instanceof OptionsFragment);
        // With only the hub left, back finishes the activity instead of popping.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
