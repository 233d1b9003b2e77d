/*
 * Covers the HKDSE results feature. An agreement dialog gates the results screen, and grades and
 * subjects are picked through choice dialogs with clear, hide and reset actions. Done saves the
 * result to preferences, and the statistics link depends on the language. Bookmarks and programme
 * lists get a tick when requirements are met, and checkIsCourseMatch applies core and
 * elective-group rules. The static helpers drive the screen: choose taps a result button and then
 * a dialog row by text or a dialog button by id, pair writes a subject and level into a result
 * slot, and arrow reads which drawable a list row's arrow came from.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HKDSEResultTest extends AppTest {

    static HKDSEResultViewFragment resultScreen(AppCompatActivity activity) {
        // The result screen is whatever fragment sits in content_frame of the given activity; the
        // cast throws if another fragment is there.
        return (HKDSEResultViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String shown(HKDSEResultViewFragment screen, int id) {
        return text(screen.getView(), id);
    }

    /** Taps a result button; in its choice dialog picks the row showing option, or taps the dialog button with that id. */
    static void choose(HKDSEResultViewFragment screen, int buttonId, Object option) {
        // Tapping the button opens the choice dialog held in dgChoicebox, whose view is searched
        // next.
        click(screen.getView().findViewById(buttonId));
        View dialog = screen.dgChoicebox.getView();
        // An Integer option is taken as a view id, such as the clear or hide button; any other
        // value is compared with the row text.
        if (option instanceof Integer) {
            click(dialog.findViewById((Integer) option));
            return;
        }
        ListView list = dialog.findViewById(R.id.hkdseResultChoice_listview);
        // Rows are built fresh through the adapter instead of read from the screen, so rows not
        // laid out are found too; the row position is passed as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.txthkdseResultChoice).equals(option)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row's text equals the option.
        throw new AssertionError("no choice " + option);
    }

    static void menu(AppCompatActivity activity, int id) {
        // performIdentifierAction returns false when the menu has no item with that id, so the
        // assertion also checks that the item exists.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    static HKDSEResult.SubjectGradePair pair(HKDSEResult.SubjectGradePair[] row, int i, int subjectID, int levelID) {
        // Writes into the existing array element, so the slot must already hold an object or this
        // throws.
        row[i].subjectID = subjectID;
        row[i].levelID = levelID;
        return row[i];
    }

    static int arrow(ListView list, int position, int id) {
        // getCreatedFromResId gives the drawable resource that the image was loaded from, which
        // tells the tick arrow from the plain one.
        return shadowOf(((ImageView) list.getAdapter().getView(position, null, list).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void agreementComesFirstThenTheResultsScreenOpens() {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.inputResultButton);
        Dialog agree = latestDialog();
        // The agreement text is shown first; cancelling closes the dialog and starts no activity.
        assertEquals(string(R.string.ConfirmAgreementPromptMessage), text(agree.findViewById(android.R.id.content), R.id.DialogAgreement));
        click(agree.findViewById(R.id.DialogCancel));
        assertFalse(agree.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.inputResultButton);
        agree = latestDialog();
        click(agree.findViewById(R.id.DialogOK));
        // Accepting stores hasSignedAgreement in the AppDataManager preferences and starts the
        // result activity by intent.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppDataManager", Context.MODE_PRIVATE).getBoolean("hasSignedAgreement", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch started activities, so the intent is built into one here by
        // hand.
        HKDSEResultViewActivity entry = Robolectric.buildActivity(HKDSEResultViewActivity.class, started).setup().get();
        idle();
        assertEquals("Enter HKDSE results", text(entry.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertEquals("Chinese Language", shown(resultScreen(entry), R.id.btnCore1));
        entry.finish();

        // Once signed, the button opens the results screen as a fragment in the main activity, and
        // no new agreement dialog appears because the latest dialog is still the old one.
        click(R.id.inputResultButton);
        assertTrue(topFragment() instanceof HKDSEResultViewFragment);
        assertEquals("Enter HKDSE results", toolbarTitle());
        assertTrue(agree == latestDialog());
    }

    @Test
    public void resultEntryPicksClearsResetsAndSavesOnDone() {
        // Marking the agreement signed and saving it skips the agreement dialog in this test.
        AppDataManager.sharedManager().hasSignedAgreement = true;
        AppDataManager.sharedManager().saveData();
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.inputResultButton);
        HKDSEResultViewFragment screen = (HKDSEResultViewFragment) topFragment();
        // startServer is not called here, and the statistics button is asserted hidden.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.btnStatistics).getVisibility());
        choose(screen, R.id.btnCoreScore1, "4");
        assertEquals("4", shown(screen, R.id.btnCoreScore1));
        // Reset returns the picked grade to the dash shown for an empty slot.
        click(screen.getView().findViewById(R.id.btnReset));
        assertEquals("-", shown(screen, R.id.btnCoreScore1));

        choose(screen, R.id.btnCoreScore1, "3");
        choose(screen, R.id.btnCoreScore2, "3");
        choose(screen, R.id.btnMathScore2, "5 * *");
        choose(screen, R.id.btnElective1, "Physics");
        choose(screen, R.id.btnElectiveScore1, "4");
        choose(screen, R.id.btnApplied1, "Applied Computing Practice");
        choose(screen, R.id.btnAppliedScore1, "Attained with Distinction (I)");
        choose(screen, R.id.btnOther1, "French");
        choose(screen, R.id.btnOtherScore1, "B2");
        choose(screen, R.id.btnElective2, "Chemistry");
        choose(screen, R.id.btnElectiveScore2, "2");
        // Clearing the second elective empties both its subject and its grade, so the buttons show
        // the placeholder label Subject 2 and a dash.
        choose(screen, R.id.btnElective2, R.id.hkdseResultChoiceClear);
        // Hide closes the dialog without changing the value, so the earlier 3 stays.
        choose(screen, R.id.btnCoreScore1, R.id.hkdseResultChoiceHide);
        assertEquals("3", shown(screen, R.id.btnCoreScore1));
        assertEquals("5 * *", shown(screen, R.id.btnMathScore2));
        assertEquals("Physics", shown(screen, R.id.btnElective1));
        assertEquals("Subject 2", shown(screen, R.id.btnElective2));
        assertEquals("-", shown(screen, R.id.btnElectiveScore2));
        assertEquals("Attained with Distinction (I)", shown(screen, R.id.btnAppliedScore1));
        assertEquals("B2", shown(screen, R.id.btnOtherScore1));

        // Done saves the result and returns to the options screen; the checks below read the saved
        // arrays and preferences.
        menu(activity, R.id.hkdseResultDone);
        assertTrue(topFragment() instanceof OptionsFragment);
        HKDSEResult saved = HKDSEResultManager.sharedManager().result;
        assertEquals(3, saved.arySubjectCore[0].levelID);
        // Picking "5 * *" on the second math grade button is asserted to land as level 7 in core
        // slot 5; Physics lands as subject 12 in elective slot 0, and the cleared elective is back
        // to 0.
        assertEquals(7, saved.arySubjectCore[5].levelID);
        assertEquals(12, saved.arySubjectElective[0].subjectID);
        assertEquals(0, saved.arySubjectElective[1].subjectID);
        // The applied-learning pick "Attained with Distinction (I)" stores level 3, and the
        // other-language grade B2 stores level 4.
        assertEquals(3, saved.arySubjectAppliedLearning[0].levelID);
        assertEquals(4, saved.arySubjectOtherLanguage[0].levelID);
        // Preference keys join the array name, the index and the field name.
        assertEquals(12, RuntimeEnvironment.getApplication().getSharedPreferences("HKDSEResultManager", Context.MODE_PRIVATE)
                .getInt("arySubjectElective0subjectID", 0));
    }

    @Test
    public void aPickIsShownAfterGarbageCollectionWhileTheChoiceDialogIsOpen() {
        start();
        HKDSEResultViewFragment screen = resultScreen(Robolectric.buildActivity(HKDSEResultViewActivity.class).setup().get());
        choose(screen, R.id.btnCoreScore1, "4");
        click(screen.getView().findViewById(R.id.btnCoreScore1));
        // Loops until a weakly held object is collected, so at least one garbage collection has
        // run while the choice dialog was open; the clear tap must still update the screen
        // afterwards.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) {
            System.gc();
        }
        click(screen.dgChoicebox.getView().findViewById(R.id.hkdseResultChoiceClear));
        assertEquals("-", shown(screen, R.id.btnCoreScore1));
    }

    @Test
    public void theScreenIsRecreatedWithAChoiceDialogOpen() {
        start();
        ActivityController<HKDSEResultViewActivity> entry = Robolectric.buildActivity(HKDSEResultViewActivity.class).setup();
        click(resultScreen(entry.get()).getView().findViewById(R.id.btnCoreScore1));
        // Recreation with a choice dialog open must rebuild the screen; the core subject label is
        // checked on the new instance.
        entry.recreate();
        idle();
        assertEquals("Chinese Language", shown(resultScreen(entry.get()), R.id.btnCore1));
    }

    @Test
    public void statisticsButtonOpensTheLinkForTheChosenLanguage() throws Exception {
        startServer();
        AppDataManager.sharedManager().hasSignedAgreement = true;
        AppDataManager.sharedManager().saveData();
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.inputResultButton);
        View button = topFragment().getView().findViewById(R.id.btnStatistics);
        // Poll until the button turns visible before tapping it.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        click(button);
        Dialog web = latestDialog();
        // The confirm dialog shows the English statistics link, and OK starts a view intent with
        // that same link.
        assertEquals("Open this link in the browser?\nhttps://www.example.org/statistics/en",
                text(web.findViewById(android.R.id.content), R.id.DialogURL));
        click(web.findViewById(R.id.DialogOK));
        assertEquals("https://www.example.org/statistics/en", shadowOf(activity).getNextStartedActivity().getDataString());

        // After switching to Traditional Chinese, the same button opens the Traditional Chinese
        // link without the screen being reopened.
        norreLiaLocalization.sharedLocalization().setLanguage(norreLiaLocalization.NavigatorLanguage.TRADITIONAL_CHINESE);
        idle();
        click(button);
        click(latestDialog().findViewById(R.id.DialogOK));
        assertEquals("https://www.example.org/statistics/tc", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void listsAndBookmarksTickTheMetProgrammesAndAChangedResultOffersReMatching() throws Exception {
        HKDSEResult result = HKDSEResultManager.sharedManager().result;
        // Level 3 in the first two core slots meets course 101 but not 102, so exactly one of the
        // two bookmarks should be ticked.
        pair(result.arySubjectCore, 0, 1, 3);
        pair(result.arySubjectCore, 1, 3, 3);
        HKDSEResultManager.sharedManager().saveResult();
        BookmarkManager.sharedManager().addBookmark(new Bookmark(101, "EU1001", 10));
        BookmarkManager.sharedManager().addBookmark(new Bookmark(102, "SC2001", 20));
        BookmarkManager.sharedManager().saveBookmarks();
        // The main activity is built through a controller so that it can be paused and resumed
        // around the result screen below.
        ActivityController<norreLiaWithDBVersionCheck> app = Robolectric.buildActivity(norreLiaWithDBVersionCheck.class).setup();
        idle();
        norreLiaWithDBVersionCheck activity = app.get();

        click(R.id.bookmarkButton);
        ListView bookmarks = activity.findViewById(R.id.bookmark_listview);
        // Positions 1 and 2 hold the two bookmarks; only the met one gets the tick arrow drawable.
        assertEquals(R.drawable.havetickarrow, arrow(bookmarks, 1, R.id.bookmarkArrow));
        assertEquals(R.drawable.arrow, arrow(bookmarks, 2, R.id.bookmarkArrow));
        activity.onBackPressed();

        click(R.id.searchProgrammeButton);
        menu(activity, R.id.searchNext);
        waitFor(() -> topFragment() instanceof SearchInstitutionFragment);
        menu(activity, R.id.searchNext);
        waitFor(() -> topFragment() instanceof SearchLevelOfStudyFragment && ((ListView) activity.findViewById(R.id.searchLevelOfStudy_listview)).getAdapter() != null);
        ListView levels = activity.findViewById(R.id.searchLevelOfStudy_listview);
        // Picking level-of-study row 1 opens its programme list.
        levels.performItemClick(levels.getAdapter().getView(1, null, levels), 1, 1);
        ListView list = activity.findViewById(R.id.searchProgrammeList_listview);
        waitFor(() -> list.getAdapter() != null);
        // Three rows: row 0 holds the enter-results button used below, row 1 is marked as met by
        // its Tick content description, and row 2 has none.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("1. Bachelor of Nursing", text(first, R.id.txtsearchProgrammeListProgramme));
        assertEquals(string(R.string.Tick), first.findViewById(R.id.searchProgrammeListItemArrow).getContentDescription());
        assertNull(list.getAdapter().getView(2, null, list).findViewById(R.id.searchProgrammeListItemArrow).getContentDescription());

        // Entering results from the list goes through the agreement dialog, and the intent is
        // built into a result activity while the list activity is paused.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.btnEnterHKDSEResult));
        click(latestDialog().findViewById(R.id.DialogOK));
        app.pause();
        ActivityController<HKDSEResultViewActivity> entry = Robolectric.buildActivity(HKDSEResultViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        HKDSEResultViewFragment screen = resultScreen(entry.get());
        choose(screen, R.id.btnCoreScore2, "4");
        choose(screen, R.id.btnCoreScore3, "3");
        choose(screen, R.id.btnElective1, "Information and Communication Technology");
        choose(screen, R.id.btnElectiveScore1, "4");
        // Done finishes the result activity; resuming the list then prompts to re-match because
        // the saved result changed.
        menu(entry.get(), R.id.hkdseResultDone);
        assertTrue(entry.get().isFinishing());
        app.resume();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.HKDSEResultsUpdatedPrompt), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, poll until the rebuilt list also marks row 2 as met under the new
        // grades.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && list.getAdapter().getView(2, null, list).findViewById(R.id.searchProgrammeListItemArrow).getContentDescription() != null);
    }

    @Test
    public void coreRequirementsMustAllBeMet() {
        start();
        HKDSEResult result = new HKDSEResult();
        pair(result.arySubjectCore, 0, 1, 3);
        pair(result.arySubjectCore, 1, 3, 2);
        // Course 101 fails while the second core pair is at level 2 and passes at 3, so each core
        // requirement must be met.
        assertFalse(result.checkIsCourseMatch("101"));
        pair(result.arySubjectCore, 1, 3, 3);
        assertTrue(result.checkIsCourseMatch("101"));
        // Matching by course code gives the same results as by id: SC2001 fails and EU1001 passes.
        assertFalse(result.checkIsCourseMatchWithCourseCode("SC2001"));
        assertTrue(result.checkIsCourseMatchWithCourseCode("EU1001"));
    }

    @Test
    public void anElectiveGroupNeedsItsCountOfSubjects() {
        start();
        HKDSEResult result = new HKDSEResult();
        pair(result.arySubjectCore, 0, 1, 3);
        pair(result.arySubjectCore, 1, 3, 4);
        pair(result.arySubjectCore, 5, 6, 3);
        pair(result.arySubjectElective, 0, 12, 2);
        // Course 102 fails with elective subject 12 at level 2 and passes at 3.
        assertFalse(result.checkIsCourseMatch("102"));
        pair(result.arySubjectElective, 0, 12, 3);
        assertTrue(result.checkIsCourseMatch("102"));
        pair(result.arySubjectCore, 5, 6, 0);
        pair(result.arySubjectAppliedLearning, 0, 40, 3);
        // With core slot 5 emptied, an applied-learning subject alone is not enough, but filling
        // core slot 2 makes the course pass again.
        assertFalse(result.checkIsCourseMatch("102"));
        pair(result.arySubjectCore, 2, 4, 3);
        assertTrue(result.checkIsCourseMatch("102"));

        HKDSEResult french = new HKDSEResult();
        pair(french.arySubjectCore, 0, 1, 2);
        pair(french.arySubjectCore, 1, 3, 2);
        pair(french.arySubjectOtherLanguage, 0, 64, 3);
        // Course 105 needs other-language subject 64 at level 4 when the core grades are lower;
        // level 3 fails.
        assertFalse(french.checkIsCourseMatch("105"));
        pair(french.arySubjectOtherLanguage, 0, 64, 4);
        assertTrue(french.checkIsCourseMatch("105"));
    }

    @Test
    public void aSavedResultIsLoadedAfterARestart() throws Exception {
        AppDataManager.sharedManager().hasSignedAgreement = true;
        AppDataManager.sharedManager().saveData();
        start();
        HKDSEResult result = HKDSEResultManager.sharedManager().result;
        // A negative level and slots other than the first check that every field survives the
        // save.
        pair(result.arySubjectCore, 3, 7, -1);
        pair(result.arySubjectElective, 2, 14, 6);
        pair(result.arySubjectOtherLanguage, 0, 65, 5);
        HKDSEResultManager.sharedManager().saveResult();

        // freshInstall and start give new singletons, so the result must be read back from
        // storage.
        freshInstall();
        start();
        HKDSEResult loaded = HKDSEResultManager.sharedManager().result;
        // A different object shows the result was loaded rather than kept in memory.
        assertFalse(loaded == result);
        assertEquals(-1, loaded.arySubjectCore[3].levelID);
        assertEquals(14, loaded.arySubjectElective[2].subjectID);
        assertEquals(6, loaded.arySubjectElective[2].levelID);
        assertEquals(65, loaded.arySubjectOtherLanguage[0].subjectID);
        // Slots that were never set load as 0.
        assertEquals(0, loaded.arySubjectElective[0].subjectID);
        click(R.id.inputResultButton);
        HKDSEResultViewFragment screen = (HKDSEResultViewFragment) topFragment();
        // Loaded ids are shown as labels: subject 14 shows as Information and Communication
        // Technology, level 6 as "5 *", and other-language level 5 as N2.
        assertEquals("Information and Communication Technology", shown(screen, R.id.btnElective3));
        assertEquals("5 *", shown(screen, R.id.btnElectiveScore3));
        assertEquals("N2", shown(screen, R.id.btnOtherScore1));
    }
}
