/*
 * Robolectric tests for the options hub and its screens. They cover language and text-size choices
 * that must survive a restart, the Common views' default styles, bundled about and notice pages
 * per language, and essential-information pages built as HTML from the database. They also cover
 * the website link dialog and its auto-open setting, share and contact email choosers,
 * push-message service registration, traditional-to-simplified conversion and clamping of stored
 * setting indexes. restart resets the app's singletons while keeping saved preferences and files,
 * so a test can check what a new process reads back.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.norreLia.Common.norreLiaAppCompatButton;
import app.norreLia.Common.norreLiaAppCompatTextView;
import app.norreLia.norreLiaLocalization.NavigatorLanguage;
import app.norreLia.norreLiaLocalization.NavigatorTextSize;

public class SettingsTest extends AppTest {
    @Test
    public void languageScreenSavesSimplifiedChineseAndConvertsDatabaseText() throws Exception {
        start();
        click(R.id.langaugeButton);
        assertTrue(topFragment() instanceof SelectLanguageFragment);
        assertEquals("Language", toolbarTitle());
        // Choosing Simplified Chinese goes back to the options hub, whose title and buttons are
        // already converted.
        click(R.id.scButton);
        assertTrue(topFragment() instanceof OptionsFragment);
        assertEquals("选项", toolbarTitle());
        assertEquals("搜寻课程", buttonText(R.id.searchProgrammeButton));

        restart();
        assertEquals("选项", toolbarTitle());
        assertEquals("重要资讯", buttonText(R.id.essentialButton));
        click(R.id.essentialButton);
        assertEquals("联络资料", openEssentialItem(1));
        // The contact page is an HTML string built at run time from database rows, so the
        // conversion reaches database text as well.
        String page = shadowOf((WebView) find(R.id.essentialContactWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h3>入学查询</h3><p>有关申请及取录的查询</p><p>范例大学入学事务处<br/>"));
        assertTrue(page, page.contains("学生资助热线"));
    }

    @Test
    public void selectLanguageActivityOpensTheLanguageScreen() {
        start();
        SelectLanguageActivity screen = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SelectLanguageFragment);
        assertEquals("Language", text(screen.findViewById(R.id.toolbar), R.id.toolbar_title));
        // The standalone language screen shows the same fragment. The English button carries a
        // right-hand drawable, index 2 of getCompoundDrawables, marking the current language.
        assertEquals("简体中文", text(screen.findViewById(R.id.content_frame), R.id.scButton));
        assertNotNull(((Button) screen.findViewById(R.id.engButton)).getCompoundDrawables()[2]);

        click(screen.findViewById(R.id.tcButton));
        // Picking a language closes this activity, and the main activity's toolbar is already in
        // Traditional Chinese.
        assertTrue(screen.isFinishing());
        assertEquals("選項", toolbarTitle());
        assertEquals(NavigatorLanguage.TRADITIONAL_CHINESE, norreLiaLocalization.sharedLocalization().getLanguage());
    }

    @Test
    public void textSizeScreenResizesCommonViewsAndKeepsTheSize() throws Exception {
        start();
        Button search = (Button) find(R.id.searchProgrammeButton);
        float before = search.getTextSize();
        click(R.id.textSizeButton);
        assertEquals("Text size", toolbarTitle());
        click(R.id.largeSizeButton);
        assertTrue(topFragment() instanceof OptionsFragment);
        // The large size scales button text by 1.5; the 0.5 px tolerance absorbs rounding of the
        // pixel size.
        assertEquals(before * 1.5f, search.getTextSize(), 0.5f);

        restart();
        assertEquals(NavigatorTextSize.LARGEST, norreLiaLocalization.sharedLocalization().getTextSize());
        click(R.id.textSizeButton);
        // After the restart the right-hand mark sits on the large button only, so the stored size
        // was read back.
        assertNull(((Button) find(R.id.smallSizeButton)).getCompoundDrawables()[2]);
        assertNotNull(((Button) find(R.id.largeSizeButton)).getCompoundDrawables()[2]);
    }

    @Test
    public void commonViewsFromLayoutsTakeTheDefaultStyleOfTheirKind() {
        norreLiaWithDBVersionCheck activity = start();
        // Even with no attribute set, the Common button gets a background and the Common text view
        // gets the same text colour as a plain AppCompatTextView.
        assertNotNull(new norreLiaAppCompatButton(activity, null).getBackground());
        assertEquals(new AppCompatTextView(activity, null).getCurrentTextColor(), new norreLiaAppCompatTextView(activity, null).getCurrentTextColor());
    }

    @Test
    public void aboutAndNoticesShowTheBundledPagesOfTheChosenLanguage() throws Exception {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.langaugeButton);
        click(R.id.tcButton);
        click(R.id.aboutUsButton);
        assertEquals("關於本工具", toolbarTitle());
        // The page for the chosen language is loaded from the app's assets, named with a _TC
        // suffix here.
        assertEquals("file:///android_asset/About_this_Tool_TC.html", shadowOf((WebView) find(R.id.aboutWebView)).getLastLoadedUrl());
        activity.onBackPressed();
        idle();
        click(R.id.importantButton);
        assertEquals("重要告示", toolbarTitle());
        assertEquals("file:///android_asset/Important_Notices_TC.html", shadowOf((WebView) find(R.id.importantNoticeWebView)).getLastLoadedUrl());
        assertTrue(new String(activity.getAssets().open("Important_Notices_TC.html").readAllBytes(), "UTF-8").contains("<h2>重要告示</h2>"));
    }

    @Test
    public void essentialInformationListsDatesAndContactsFromTheDatabase() {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.essentialButton);
        assertEquals("Essential information", toolbarTitle());
        assertEquals("Important dates", openEssentialItem(0));
        String dates = shadowOf((WebView) find(R.id.essentialCalenderWebView)).getLastLoadDataWithBaseURL().data;
        // The dates page is one HTML table: a year heading row spanning two columns, then a month
        // cell and an event cell per row.
        assertTrue(dates, dates.contains("<th colspan=\"2\" align=\"left\">2024</th></tr><tr><td valign=\"top\" nowrap>Month 9</td><td>Programme information days begin</td></tr>"));
        assertTrue(dates, dates.contains("<td>Online applications open</td></tr><tr><td></td><td>Deadline for changing programme choices (first round)</td>"));
        assertTrue(dates, dates.endsWith("Registration with institutions</td></tr></table></body></html>"));

        activity.onBackPressed();
        idle();
        assertEquals("Contact list", openEssentialItem(1));
        String contacts = shadowOf((WebView) find(R.id.essentialContactWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(contacts, contacts.contains("<h3>Admissions enquiries</h3><p>Questions about applications and offers</p>"
                + "<p>Example University Admissions Office<br/><a href=\"tel:2000 0001\">2000 0001</a></p><p>Sample College"));
        // Splitting on "<h3>" gives one more piece than there are headings, so this checks for
        // exactly two contact sections.
        assertEquals(2, contacts.split("<h3>").length - 1);
    }

    @Test
    public void webVersionAsksBeforeOpeningTheBrowser() {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.websiteButton);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open this link in the browser?\nhttps://www.example.org/programme-finder/en/", text(dialog.getWindow().getDecorView(), R.id.DialogURL));
        click(dialog.findViewById(R.id.DialogOK));
        // OK closes the dialog and starts a VIEW intent for the shown URL. Cancel closes it and
        // starts nothing.
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/programme-finder/en/", browser.getDataString());

        click(R.id.websiteButton);
        click(latestDialog().findViewById(R.id.DialogCancel));
        assertFalse(latestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoOpenSettingIsSavedAndOpensTheWebVersionDirectly() throws Exception {
        start();
        click(R.id.openBrowserButton);
        // The hub button toggles the auto-open setting, which the checkbox shows as checked.
        assertTrue(((CheckBox) find(R.id.cbOpenWeb)).isChecked());

        norreLiaWithDBVersionCheck activity = restart();
        assertTrue(((CheckBox) find(R.id.cbOpenWeb)).isChecked());
        click(R.id.websiteButton);
        // With auto-open saved, the website button opens the browser without any dialog.
        assertNull(latestDialog());
        assertEquals("https://www.example.org/programme-finder/en/", shadowOf(activity).getNextStartedActivity().getDataString());

        click(R.id.cbOpenWeb);
        restart();
        // Tapping the checkbox clears the setting, and the cleared value is what a new start
        // reads.
        assertFalse(AppDataManager.sharedManager().isAutoOpenURL);
        assertFalse(((CheckBox) find(R.id.cbOpenWeb)).isChecked());
    }

    @Test
    public void shareOffersEachTextAppItsOwnMessage() {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.shareFrdButton);
        // With no app handling text/plain ACTION_SEND, share starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, handler("org.example.notes"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, handler("org.example.android.email"));
        click(R.id.shareFrdButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent notes = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The notes handler becomes the chooser's main ACTION_SEND intent. The email package is
        // offered separately as the single initial intent, an ACTION_SENDTO with its own subject.
        assertEquals("org.example.notes", notes.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, notes.getAction());
        assertEquals("Find post-secondary programmes with this app: https://www.example.org/programme-finder/app/", notes.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        Intent mail = (Intent) others[0];
        assertEquals("org.example.android.email", mail.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("A programme finder app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Find post-secondary programmes with this app:"));
    }

    @Test
    public void contactUsStartsAnEmailChooserOrSaysThereIsNoEmailApp() {
        norreLiaWithDBVersionCheck activity = start();
        click(R.id.contactUsButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("contact@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Enquiry about the programme finder", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // nothing resolves. Contact us then ends in a toast instead of a started chooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.contactUsButton);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageServiceIsRegisteredAndDropsMessages() {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // The manifest registers exactly one service for the messaging event action, and it is
        // MyFcmMessageService.
        assertEquals(1, services.size());
        assertEquals(MyFcmMessageService.class.getName(), services.get(0).serviceInfo.name);

        // An empty message produces no notification and starts no activity.
        Robolectric.setupService(MyFcmMessageService.class).onMessageReceived(new RemoteMessage());
        idle();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tc2scConvertsEachTraditionalCharacterAndKeepsTheRest() {
        TC2SCManager converter = TC2SCManager.sharedManager();
        // Conversion works character by character. Latin letters, digits, spaces and hyphens pass
        // through unchanged.
        assertEquals("学生资助热线 Hotline 2000-0003", converter.scStringWithTCString("學生資助熱線 Hotline 2000-0003"));
        assertEquals("简体中文", converter.scStringWithTCString("簡體中文"));
        // A character written as a surrogate pair passes through intact; it is not split or
        // altered.
        assertEquals("学生\uD840\uDC00", converter.scStringWithTCString("學生\uD840\uDC00"));
        assertEquals("", converter.scStringWithTCString(""));
        // An empty string stays empty and null stays null.
        assertNull(converter.scStringWithTCString(null));
    }

    @Test
    public void storedLanguageAndSizeIndexesAreClamped() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("norreLiaLocalization", Context.MODE_PRIVATE);
        norreLiaLocalization localization = norreLiaLocalization.sharedLocalization();
        assertEquals(NavigatorLanguage.ENGLISH, localization.getLanguage());
        assertEquals(NavigatorTextSize.DEFAULT_SIZE, localization.getTextSize());
        // The getters read the stored indexes on each call. Out-of-range values are clamped: 7
        // gives the last language and 9 the largest size, while negatives give English and the
        // default size.
        prefs.edit().putInt("curIdx", 7).putInt("TEXT_SIZE", 9).commit();
        assertEquals(NavigatorLanguage.SIMPLIFIED_CHINESE, localization.getLanguage());
        assertEquals(NavigatorTextSize.LARGEST, localization.getTextSize());
        prefs.edit().putInt("curIdx", -1).putInt("TEXT_SIZE", -3).commit();
        assertEquals(NavigatorLanguage.ENGLISH, localization.getLanguage());
        assertEquals(NavigatorTextSize.DEFAULT_SIZE, localization.getTextSize());
        prefs.edit().putInt("curIdx", 1).putInt("TEXT_SIZE", 1).commit();
        assertEquals(NavigatorLanguage.TRADITIONAL_CHINESE, localization.getLanguage());
        assertEquals(NavigatorTextSize.LARGER, localization.getTextSize());
    }

    /** A new start with the singletons reset as on a fresh process, keeping what was saved. */
    norreLiaWithDBVersionCheck restart() throws Exception {
        freshInstall();
        return start();
    }

    static android.view.View find(int id) {
        return norreLia.sharedMainActivity().findViewById(id);
    }

    static String buttonText(int id) {
        return ((Button) find(id)).getText().toString();
    }

    /** Taps a row of the essential information list; returns its label and leaves its page on top. */
    static String openEssentialItem(int position) {
        // The row is built from the adapter to read its label, then clicked. The opened page must
        // show that label as its toolbar title.
        ListView list = (ListView) find(R.id.essential_listview);
        android.view.View row = list.getAdapter().getView(position, null, list);
        String label = ((TextView) row.findViewById(R.id.essentialItemDesc)).getText().toString();
        list.performItemClick(row, position, position);
        idle();
        assertEquals(label, toolbarTitle());
        return label;
    }

    static ResolveInfo handler(String packageName) {
        // Only the package and activity name are filled in, which is all the share test reads back
        // from the chooser intents.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        return info;
    }
}
