/*
 * Base class for Robolectric tests in which each test starts from a state like a fresh install.
 * freshInstall nulls the static singleton fields through reflection, closes a database instance
 * and resets two static flags, both before and after each test. start launches
 * norreLiaWithDBVersionCheck and drains the main looper. The other helpers click views, wait on
 * background work, gather shown text and read the toolbar or the latest dialog. Tests that need a
 * StubServer start one, and stopServer ends it after the test.
 */
package app.norreLia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * Starts the app as the manifest does, from a fresh install each test, and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each pair is a class simple name and its static field. Nulling the field makes the next
     * sharedManager() build a new instance that reads preferences again. A singleton left off this
     * list carries its state from one test into the next.
     */
    static final String[][] SINGLETONS = {
            {"norreLia", "sharedMainActivity"}, {"AppDataManager", "_sharedManager"},
            {"BookmarkManager", "_sharedManager"}, {"DBManager", "_sharedManager"},
            {"DBUpdateManager", "_sharedManager"}, {"HKDSEResultManager", "_sharedManager"},
            {"HKDSEResultStatisticsManager", "_sharedManager"}, {"NewsManager", "sharedNewsManager"},
            {"SearchManager", "_sharedManager"}, {"norreLiaLocalization", "_sharedLocalization"},
            {"norreLiaWebManager", "_sharedManager"}, {"TC2SCManager", "_sharedManager"}};

    StubServer server;

    /**
     * Running after as well as before means no state reaches the next test.
     */
    @Before
    @After
    public void freshInstall() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName("app.norreLia." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        new DB(Application.getInstance()).close();
        HKDSEResultStatisticsManager.showStatitstics = false;
        // appStartup is a private static AtomicBoolean, so reflection is needed to set it back to
        // true for each test.
        Field startup = norreLiaWithDBVersionCheck.class.getDeclaredField("appStartup");
        startup.setAccessible(true);
        ((AtomicBoolean) startup.get(null)).set(true);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    void startServer() throws Exception {
        server = StubServer.start();
    }

    /** Launches the app as the launcher does and lets the start finish. */
    static norreLiaWithDBVersionCheck start() {
        // setup() takes the activity through create, start and resume; idle then runs the
        // main-looper tasks it posted.
        norreLiaWithDBVersionCheck activity = Robolectric.buildActivity(norreLiaWithDBVersionCheck.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background work has made the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times, 50 ms apart (about 10 s), and idles the looper each time so that
        // onPostExecute callbacks can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void click(View view) {
        // The looper is idled after the click, so fragment transactions and posted work finish
        // before any assertion.
        view.performClick();
        idle();
    }

    static void click(int id) {
        click(norreLia.sharedMainActivity().findViewById(id));
    }

    static Fragment topFragment() {
        return norreLia.sharedMainActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void backToHub() {
        // Presses back until OptionsFragment is on top; if it never shows up, the loop does not
        // end.
        while (!(topFragment() instanceof OptionsFragment)) {
            norreLia.sharedMainActivity().onBackPressed();
            idle();
        }
    }

    /** The texts of the shown text views under a view, in order. */
    static void collect(View view, List<String> texts) {
        // Walks the tree depth-first, so the texts come out in layout order; hidden text views are
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static String toolbarTitle() {
        return ((TextView) norreLia.sharedMainActivity().findViewById(R.id.toolbar_title)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        // This is the most recently created dialog, as tracked by Robolectric.
        return ShadowDialog.getLatestDialog();
    }
}
