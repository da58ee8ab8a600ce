package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rss.RSSItem;
import rss.RSSUtils;
import standin.device.Device;

/** Market news feed, news reader, news lists, company news; the main market is NASDAQ Composite. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    @After
    public void powerOff() {
        Device.end(); // no timer of this run's activities posts into the next test's set-up
    }

    private static final String ALPHABET = "Alphabet shares climb as cloud revenue beats estimates";
    private static final String ALPHABET_URL = "https://www.reuters.com/technology/alphabet-cloud-revenue-beats-estimates";

    private static Device started() throws Exception {
        return Device.boot().run("dialog Select").run("wait 2");
    }

    /** The last intent started for another app since the previous call. */
    private static String lastOther(Device d) {
        List<String> l = d.startedForOtherApps();
        String last = l.isEmpty() ? "" : l.get(l.size() - 1);
        l.clear();
        return last;
    }

    @Test
    public void marketNewsFeedIsMergedSavedAndShown() throws Exception {
        Device d = started();
        // Yahoo's two feeds and Google News carry the same 8 US and world items: merged once, newest first.
        ArrayList<RSSItem> saved = RSSUtils.getRSSListFromDisk(RuntimeEnvironment.getApplication());
        assertEquals(8, saved.size());
        HashSet<String> links = new HashSet<>();
        for (int i = 0; i < saved.size(); i++) {
            RSSItem r = saved.get(i);
            assertTrue(r.link, links.add(r.link) && !r.link.contains("news.google"));
            assertFalse(r.imgUrl == null || r.source == null);
            if (i > 0) assertFalse(r.ddate.after(saved.get(i - 1).ddate));
        }
        assertEquals("Oil prices rise on supply concerns ", saved.get(0).title);

        ViewGroup block = (ViewGroup) d.find("stock_layout_news_frame_2");
        assertEquals(4, block.getChildCount());
        assertEquals("Oil prices rise on supply concerns ", ((TextView) block.getChildAt(1).findViewById(R.id.news_item_row_text1)).getText().toString());

        d.run("drawer").run("tap nvdrawer_menu_market_news");
        assertEquals(8, ((RecyclerView) d.find("stock_list_recyclerview")).getAdapter().getItemCount());
        assertTrue(d.screen().contains("\"Reuters  |  35 Minutes ago\""));
    }

    @Test
    public void newsReaderOpensAndSharesTheArticle() throws Exception {
        Device d = started().run("drawer").run("tap nvdrawer_menu_market_news").run("tap " + ALPHABET);
        assertTrue(d.top() instanceof NewsViewDetailsActivity);
        assertEquals(1, ((ViewPager) d.top().findViewById(R.id.container)).getCurrentItem());
        assertTrue(d.screen().contains("#card_source_time_elapsed (MaterialTextView) \"35 Minutes ago\""));

        d.run("tap news_details_page_button_go_article");
        assertEquals("android.intent.action.VIEW " + ALPHABET_URL, lastOther(d));
        d.run("tap fab_action_share");
        String share = lastOther(d);
        assertTrue(share, share.startsWith("android.intent.action.CHOOSER INTENT={android.intent.action.SEND type=text/*")
                && share.contains("TEXT=" + ALPHABET + " \\n" + ALPHABET_URL + "\\n - via World Stock Market"));
    }

    @Test
    public void newsListsOpenLinksAndResolveMsnArticles() throws Exception {
        // Main-market list: RSS items carry no article id, so the link opens as it is.
        Device d = started().run("tap stock_layout_news_frame_2");
        assertTrue(d.top() instanceof MNewsActivity);
        assertEquals(8, ((RecyclerView) d.find("context_cnews_rv")).getAdapter().getItemCount());
        d.run("tap " + ALPHABET);
        assertEquals("android.intent.action.VIEW " + ALPHABET_URL, lastOther(d));

        // Watch-list news: an MSN topic whose msn.com link resolves through the content Detail call.
        d.run("back").run("tap Watchlist").run("tap Related news");
        assertTrue(d.top() instanceof MNewsActivity);
        assertTrue(d.top().getIntent().getStringExtra("DATA").contains("https://www.msn.com/en-us/money/markets/"));
        d.run("tap " + ALPHABET).run("wait 1");
        assertEquals("android.intent.action.VIEW " + ALPHABET_URL, lastOther(d));
        // An article that MSN wrote itself has no source link: its topic's own link opens.
        d.run("tap Alphabet to hold its annual meeting online").run("wait 1");
        assertEquals("android.intent.action.VIEW https://www.msn.com/en-us/money/markets/alphabet-to-hold-its-annual-meeting-online/ar-AAn21", lastOther(d));

        // A stock's news: the pager's news block opens MNNewsGV2Activity.
        d.run("back").run("tap GOOGL").run("wait 2").run("tap stock_layout_news_frame_2");
        assertTrue(d.top() instanceof MNNewsGV2Activity);
        d.run("tap " + ALPHABET).run("wait 1");
        assertEquals("android.intent.action.VIEW " + ALPHABET_URL, lastOther(d));
    }

    @Test
    public void companyNewsFromTheStockScreenOpensLink() throws Exception {
        // A mover on Market Today opens the single-stock screen.
        Device d = started().run("tap GOOGL").run("tap layout_stock_details_button_companynews").run("wait 1");
        assertTrue(d.top() instanceof CNewsActivity);
        assertEquals("NASDAQ%3AGOOGL", d.top().getIntent().getStringExtra("SOURCE"));
        assertTrue(d.screen(), d.screen().contains("- \"" + ALPHABET + "\" | \"35 Minutes ago\""));
        d.run("tap " + ALPHABET);
        assertEquals("android.intent.action.VIEW " + ALPHABET_URL, lastOther(d));
    }
}
