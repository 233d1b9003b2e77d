/*
 * Robolectric tests for the saved-programmes sign-in. installBrowser registers a browser so
 * AppAuth can open its sign-in page. signIn then does the browser's part through
 * RedirectUriReceiverActivity and hands AppAuth's result back to the main activity as an activity
 * result. The tests follow the DownloadProgrammeListActivity that the main activity starts,
 * checking its list, selection and copying into bookmarks. Other tests check the toasts for a
 * closed browser, a token that login.php refuses, and a programme request that cannot reach the
 * server.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class ReadSavedRecordsTest extends AppTest {

    /** A browser the package manager knows, so AppAuth has one to open the sign-in page in. */
    static void installBrowser() throws Exception {
        // AppAuth picks its browser from packages that resolve a browsable VIEW intent for http
        // and https, so a fake package with that filter is added.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
        // AppAuth reads the browser package's signatures when it describes the browser, so the
        // package info is given a one-entry signature array.
        pm.getInternalMutablePackageInfo("com.android.chrome").signatures = new Signature[] {new Signature("00")};
    }

    /** Taps the login button and does the browser's part: redirects with the code, or is closed when code is null. */
    static void signIn(Activity activity, String code) {
        // The login button starts AuthorizationManagementActivity for a result; that request is
        // kept so its result can be delivered back to the same request later.
        click(R.id.login_button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not launch started activities itself, so the management activity is
        // built from the captured intent. setup() runs it up to resumed, which starts the browser
        // intent checked next.
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request.intent).setup();
        Intent page = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals("com.android.chrome", page.getPackage());
        assertEquals("/cas/oauth2.0/authorize", page.getData().getPath());
        // Pausing and then resuming stands for the user leaving for the browser and coming back.
        // On resume AppAuth finishes, either with the redirect response delivered through
        // newIntent or as cancelled when none arrived.
        auth.pause();
        if (code != null) {
            // The redirect must carry the state from the authorize request, because AppAuth
            // rejects a response whose state does not match the request it sent.
            Uri redirect = Uri.parse("app.norreLia:/oauth2redirect?code=" + code + "&state=" + page.getData().getQueryParameter("state"));
            // RedirectUriReceiverActivity forwards the redirect as a started intent, which is
            // passed on to the still-paused management activity.
            Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                    new Intent(Intent.ACTION_VIEW, redirect)).create().get();
            auth.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        auth.resume();
        assertTrue(auth.get().isFinishing());
        // Clears the auth request and the browser launch from the queue, so the caller's
        // getNextStartedActivity sees only what the result handling starts.
        shadowOf(activity).clearNextStartedActivities();
        // Delivers the finished activity's result code and data to the main activity, keyed by the
        // original request intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        idle();
    }

    /**
     * Builds the row view fresh (null convertView) and reads the text of one child view in it.
     */
    static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void signInListsTheSavedProgrammesAndAddsThemToBookmarks() throws Exception {
        startServer();
        installBrowser();
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.hkEdCityButton);
        assertTrue(topFragment() instanceof LoginFragment);
        assertEquals("Saved programmes", toolbarTitle());

        signIn(activity, "student1");
        // The login reply comes back asynchronously, so the test polls until the main activity has
        // started its next screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadProgrammeListActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("AppDataManager", Context.MODE_PRIVATE).getString("lastLoginName", "").isEmpty());
        // A "Loading…" progress dialog was shown during login and must already be dismissed by the
        // time the list screen is started.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals("Loading…", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());

        // The list screen is built from the exact intent the main activity started, so it gets the
        // same extras.
        DownloadProgrammeListActivity listActivity = Robolectric.buildActivity(DownloadProgrammeListActivity.class, started).setup().get();
        idle();
        ListView list = listActivity.findViewById(R.id.downloadPList_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1. Bachelor of Health Informatics", rowText(list, 0, R.id.txtProgrammeName));
        assertEquals("3. Certificate in Elderly Care Services", rowText(list, 2, R.id.txtProgrammeName));
        // Tapping row 1 marks that row selected, as the check on the rebuilt row view shows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.downloadPListSelected).getVisibility());
        // Select all disables itself once every row is selected.
        click(listActivity.findViewById(R.id.downloadPListSelectAll));
        assertFalse(listActivity.findViewById(R.id.downloadPListSelectAll).isEnabled());
        click(listActivity.findViewById(R.id.downloadAddToPListBookmark));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DownloadPrompt), ShadowToast.getTextOfLatestToast());
        listActivity.finish();

        click(R.id.bookmarkButton);
        ListView bookmarks = activity.findViewById(R.id.bookmark_listview);
        // Rows 1 and 2 are numbered 1 and 2, and row 4 starts again at 1. So the three programmes
        // fall into two groups, and rows 0 and 3 are not programme rows.
        assertEquals(5, bookmarks.getAdapter().getCount());
        assertEquals("1. Bachelor of Health Informatics", rowText(bookmarks, 1, R.id.txtProgrammeName));
        assertEquals("2. Bachelor of Nursing", rowText(bookmarks, 2, R.id.txtProgrammeName));
        assertEquals("1. Certificate in Elderly Care Services", rowText(bookmarks, 4, R.id.txtProgrammeName));
    }

    @Test
    public void anEmptySavedListShowsNoProgrammesAndAddsNoBookmarks() throws Exception {
        startServer();
        installBrowser();
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.hkEdCityButton);
        // student2 has no saved programmes, so the list is empty. Select all and add to bookmarks
        // then have nothing to act on.
        signIn(activity, "student2");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        DownloadProgrammeListActivity listActivity = Robolectric.buildActivity(DownloadProgrammeListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(0, ((ListView) listActivity.findViewById(R.id.downloadPList_listview)).getAdapter().getCount());
        click(listActivity.findViewById(R.id.downloadPListSelectAll));
        click(listActivity.findViewById(R.id.downloadAddToPListBookmark));
        assertTrue(BookmarkManager.sharedManager().bookmarks.isEmpty());
    }

    @Test
    public void aCancelledSignInAndARefusedLoginAreToasted() throws Exception {
        startServer();
        installBrowser();
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.hkEdCityButton);
        // A null code closes the browser without a redirect, so AppAuth reports a cancelled
        // sign-in.
        signIn(activity, null);
        assertEquals("Sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());

        // login.php refuses a token the sign-in host never issued
        activity.showProgressDailog();
        norreLiaWebManager.sharedManager().sendPostRequest("unknown-token", "", topFragment().getContext());
        // The cancelled sign-in already showed one toast, so a count of two means the refusal has
        // been handled.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedProgrammeRequestIsToasted() throws Exception {
        // startServer is not called here, so the programme request that follows a successful login
        // reply cannot connect.
        start();
        // no server: programme.php cannot be reached after this login reply
        norreLiaWebManager.sharedManager().xmlRead("student1",
                "<API><Result>Success</Result><Token>t</Token><CitizenID>C0001</CitizenID></API>", topFragment().getContext());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginActivityOpensTheSignInScreen() {
        start();
        // LoginActivity on its own hosts the same LoginFragment in its content frame, with the
        // same toolbar title.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        assertNotNull(login.findViewById(R.id.login_button));
        assertEquals("Saved programmes", ((TextView) login.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
