/*
 * Drives the database update flow through its dialogs. With startServer called first, a newer
 * version is offered after start; it can be downloaded and applied, or cancelled midway so that
 * the old data stays. Without the server, the check from the options screen shows its failure
 * dialog. The notice dialog stops appearing once its box is ticked. The helpers at the end find
 * showing dialogs among those Robolectric recorded, either by a view id or by message text.
 * waitFor polling lets asynchronous work finish before each assertion.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DBUpdateTest extends AppTest {

    @Test
    public void offerAtStartDownloadsAndAppliesTheNewDatabase() throws Exception {
        startServer();
        norreLiaWithDBVersionCheck activity = start();
        // The same first row is read again after applying, so this proves the programme comes only
        // from the new data.
        assertFalse(programmesOfTheFirstRow().contains("1. Bachelor of Data Science"));
        backToHub();
        AlertDialog offer = (AlertDialog) waitForDialog(activity.getString(R.string.CheckDBUpdateSucceedAvailableMessage));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Applying completes asynchronously, so poll until the manager reports version 131 before
        // reading the progress dialog.
        waitFor(() -> DBUpdateManager.sharedManager().currentVersion == 131);
        Dialog progress = dialogWith(R.id.DialogProgressBar);
        // The progress dialog stays up after completion and switches its message to the completed
        // text; its cancel button then closes it.
        assertEquals(activity.getString(R.string.DBUpdateCompleted), text(progress.getWindow().getDecorView(), R.id.DialogMessage));
        click(progress.findViewById(R.id.DialogCancel));
        waitFor(() -> !progress.isShowing());

        assertTrue(programmesOfTheFirstRow().contains("1. Bachelor of Data Science"));
    }

    @Test
    public void updateFromOptionsShowsTheNewVersionAndDate() throws Exception {
        startServer();
        norreLiaWithDBVersionCheck activity = start();
        // The offer shown at start is dismissed so that the one raised by the options button is
        // the one answered.
        waitForDialog(activity.getString(R.string.CheckDBUpdateSucceedAvailableMessage)).dismiss();
        click(R.id.updateDBButton);
        Dialog offer = waitForDialog(activity.getString(R.string.CheckDBUpdateSucceedAvailableMessage));
        ((android.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> DBUpdateManager.sharedManager().currentVersion == 131);
        // The last-update label is built from the format string with the new data's date and
        // version 131.
        assertEquals(String.format(activity.getString(R.string.DBCurrentVersionFormat), "2024/6/1", 131),
                text(activity.getWindow().getDecorView(), R.id.txtLastUpdate));
    }

    @Test
    public void cancelledDownloadKeepsTheOldDatabase() throws Exception {
        startServer();
        norreLiaWithDBVersionCheck activity = start();
        AlertDialog offer = (AlertDialog) waitForDialog(activity.getString(R.string.CheckDBUpdateSucceedAvailableMessage));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-looper tasks run one at a time so that the cancel tap lands while the progress
        // dialog is up, before the download can finish.
        while (dialogWith(R.id.DialogProgressBar) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = dialogWith(R.id.DialogProgressBar);
        progress.findViewById(R.id.DialogCancel).performClick();
        // The sleep gives the cancelled work time to stop, so that a late apply would still show
        // up in the checks below.
        Thread.sleep(1000);
        waitFor(() -> !progress.isShowing());
        // The version stays 130, course 109 is still absent, and the existing database file is
        // kept.
        assertEquals(130, DBUpdateManager.sharedManager().currentVersion);
        assertTrue(DBManager.sharedManager().execQuery("SELECT course_id FROM course WHERE course_id = 109").isEmpty());
        assertTrue(new File(activity.getFilesDir(), AppDefine.kDBName).exists());
    }

    @Test
    public void failedCheckFromOptionsShowsItsTitle() throws Exception {
        // startServer is not called here, so the version check is expected to fail.
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.updateDBButton);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog failed = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.CheckDBUpdateFailedTitle), shadowOf(failed).getTitle().toString());
        assertEquals(130, DBUpdateManager.sharedManager().currentVersion);
    }

    @Test
    public void noticeIsShownUntilItsBoxIsTicked() throws Exception {
        startServer();
        start();
        Dialog notice = waitForNotice();
        // The notice must carry non-empty text before it is acknowledged.
        assertTrue(text(notice.getWindow().getDecorView(), R.id.Dialogtmp).length() > 0);
        ((CheckBox) notice.findViewById(R.id.checkBox)).setChecked(true);
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Saved settings survive the restart, so the ticked box must suppress the notice on the
        // next start.
        restart();
        start();
        waitForDialog(norreLia.sharedMainActivity().getString(R.string.CheckDBUpdateSucceedAvailableMessage));
        // The extra wait and idle give a notice shown after the offer time to appear before
        // asserting that it is absent.
        Thread.sleep(1000);
        idle();
        assertEquals(null, dialogWith(R.id.Dialogtmp));
    }

    /** A new start of the installed app: singletons go, saved settings and files stay. */
    void restart() throws Exception {
        // Clearing Robolectric's dialog record first keeps dialogs from the earlier start from
        // matching dialogWith or waitForDialog.
        ShadowDialog.reset();
        freshInstall();
    }

    Dialog waitForNotice() throws InterruptedException {
        // Polls until some showing dialog holds the notice view, then looks it up again to return
        // it.
        waitFor(() -> dialogWith(R.id.Dialogtmp) != null);
        return dialogWith(R.id.Dialogtmp);
    }

    /**
     * Returns the first showing dialog whose content contains the view id, or null; dismissed
     * dialogs are skipped, so a closed progress dialog is not returned.
     */
    static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog waitForDialog(String message) throws InterruptedException {
        // A one-element array lets the lambda store its match, since captured locals must be
        // effectively final; if several showing dialogs carry the message, the last one in the
        // list wins.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView view = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && view != null && message.equals(view.getText().toString())) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Search all areas and institutions, then open the first level-of-study row. */
    static List<String> programmesOfTheFirstRow() throws InterruptedException {
        SearchTest.programmes(SearchTest.levelsFromHub(), 1);
        // Idling lets the programme list build before its texts are collected.
        idle();
        List<String> texts = new ArrayList<>();
        collect(topFragment().getView(), texts);
        return texts;
    }

}
