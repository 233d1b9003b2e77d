/*
 * Tests the What's new screen and its news parsing. The list comes from the server when
 * startServer has run; otherwise it comes from a saved news.xml in app files, and failing that
 * from a bundled file. Tapping a row shows the item as HTML in a WebView. parseNewsXML is also
 * tested directly: only whole WhatsNew items are kept, descriptions are unescaped, and simplified
 * Chinese texts are derived. openNews waits for the download by polling until the manager's
 * delegate is cleared, and rows renders each adapter row as its date plus title.
 */
package app.norreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NewsTest extends AppTest {

    /** Opens What's new and waits until its download has succeeded or failed. */
    static ListView openNews() throws InterruptedException {
        click(R.id.whatsNewButton);
        assertTrue(topFragment() instanceof NewsListFragment);
        // A cleared delegate is taken as the sign that the download has ended, whether it
        // succeeded or failed.
        waitFor(() -> NewsManager.sharedManager().delegate == null);
        return norreLia.sharedMainActivity().findViewById(R.id.news_listview);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are built through the adapter, so every row is read, not just those laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.txtNewsDate) + " " + text(row, R.id.txtNewsHeader));
        }
        return rows;
    }

    /**
     * Builds one WhatsNew element with English and traditional Chinese titles and descriptions;
     * the English description is entity-escaped HTML, so parsing must unescape it.
     */
    static String item(String date, String title) {
        return "<WhatsNew><news2013_date>" + date + "</news2013_date><news2013_name_en>" + title + "</news2013_name_en>"
                + "<news2013_name_tc>新課程資料</news2013_name_tc><news2013_description_en>&lt;p&gt;Body &amp; more&lt;/p&gt;</news2013_description_en>"
                + "<news2013_description_tc>課程</news2013_description_tc></WhatsNew>";
    }

    @Test
    public void newsIsDownloadedSavedAndListed() throws Exception {
        startServer();
        norreLiaWithDBVersionCheck activity = start();
        ListView list = openNews();
        assertEquals("What's new", toolbarTitle());
        assertEquals(Arrays.asList("2024/6/1 Server news: New programme data", "2024/5/20 Server news: Saved programmes",
                "2024/5/1 Server news: Search tips"), rows(list));
        // A successful download is also written to news.xml in app files.
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "news.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("Server news: Search tips"));
    }

    @Test
    public void withoutTheServerTheSavedFileThenTheBundledOneIsListed() throws Exception {
        norreLiaWithDBVersionCheck activity = start();
        // Without startServer the download fails, so the list must come from this file written
        // before opening.
        try (FileOutputStream out = activity.openFileOutput("news.xml", Context.MODE_PRIVATE)) {
            out.write(("<WhatsNewList>" + item("2024/3/3", "Saved news") + "</WhatsNewList>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("2024/3/3 Saved news"), rows(openNews()));

        activity.onBackPressed();
        idle();
        // With the saved file deleted, the bundled list is shown.
        activity.deleteFile("news.xml");
        assertEquals(Arrays.asList("2024/5/1 Programme information for the new academic year",
                "2024/4/15 Match programmes with your HKDSE results"), rows(openNews()));
    }

    @Test
    public void anItemWithoutDescriptionsOpensWithAnEmptyText() throws Exception {
        norreLiaWithDBVersionCheck activity = start();
        try (FileOutputStream out = activity.openFileOutput("news.xml", Context.MODE_PRIVATE)) {
            // An item with only a date and an English title, and no description elements.
            out.write(("<WhatsNewList><WhatsNew><news2013_date>2024/3/3</news2013_date><news2013_name_en>Saved news</news2013_name_en>"
                    + "</WhatsNew></WhatsNewList>").getBytes(StandardCharsets.UTF_8));
        }
        ListView list = openNews();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        String html = shadowOf((WebView) topFragment().getView().findViewById(R.id.newsWebView)).getLastLoadDataWithBaseURL().data;
        // The page is the date, then the title in bold green, then the description, which here is
        // an empty paragraph.
        assertEquals("<p>2024/3/3</p><p><font color='green'><b>Saved news</b></font></p><p></p>", html);
    }

    @Test
    public void parseKeepsWholeItemsWithTheirTextsAndSimplifiedChineseFromTraditional() {
        NewsManager manager = NewsManager.sharedManager();
        // Resetting allNews keeps items from earlier parses out of the count.
        manager.allNews = new ArrayList<>();
        // A stray date outside any item and a last item cut off mid-element check that only the
        // complete item is kept.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WhatsNewList><news2013_date>stray</news2013_date>"
                + item("2024/6/1", "First") + "<WhatsNew><news2013_date>2024/5/1</news2013_date><news2013_name_en>Cut";
        manager.parseNewsXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(1, manager.allNews.size());
        News news = manager.allNews.get(0);
        assertEquals("2024/6/1", news.strDate);
        // The third title and content are the simplified forms derived from the traditional ones.
        assertEquals(Arrays.asList("First", "新課程資料", "新课程资料"), Arrays.asList(news.strTitles));
        assertEquals(Arrays.asList("<p>Body & more</p>", "課程", "课程"), Arrays.asList(news.strContents));
    }

    @Test
    public void tappingAnItemShowsItsTextInSimplifiedChinese() throws Exception {
        start();
        // The language is switched before opening news, so the list, toolbar and content all use
        // simplified Chinese texts.
        norreLiaLocalization.sharedLocalization().setLanguage(norreLiaLocalization.NavigatorLanguage.SIMPLIFIED_CHINESE);
        idle();
        ListView list = openNews();
        assertEquals("2024/5/1 新学年课程资料", rows(list).get(0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertTrue(topFragment() instanceof NewsContentFragment);
        assertEquals("最新消息", toolbarTitle());
        String html = shadowOf((WebView) topFragment().getView().findViewById(R.id.newsWebView)).getLastLoadDataWithBaseURL().data;
        // The content page must hold the item's date, bold title and simplified description text.
        assertTrue(html, html.contains("<p>2024/5/1</p>") && html.contains("<b>新学年课程资料</b>")
                && html.contains("2024/25学年的课程资料现已提供"));
    }
}
