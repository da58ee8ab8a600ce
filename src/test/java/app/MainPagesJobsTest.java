package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalrovan.worldstockmarket.gf.R;

import java.util.Arrays;
import java.util.List;

import net.Utils;
import net.WHeader;
import net.WatchUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.device.Device;

/** Search and add, deep link, Market Today, World Market, watch-list page, drawer links. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPagesJobsTest {

    @After
    public void powerOff() {
        Device.end(); // no timer of this run's activities posts into the next test's set-up
    }

    private static final String REFRESH_IDLE = "#action_refresh (ActionMenuItemView)";
    private final Context app = RuntimeEnvironment.getApplication();

    private static Device started() throws Exception {
        return Device.boot().run("dialog Select").run("wait 3");
    }

    /** Lets time pass (at most 20 s) until the screen shows the text, e.g. after a page's 6 s tick. */
    static String until(Device d, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !d.screen().contains(text) && System.currentTimeMillis() < end; ) {
            d.run("wait 0.2");
        }
        return d.screen();
    }

    /** Waits out the launch refresh: its spinner comes, then the refresh button is back. */
    private static Device refreshed(Device d) throws Exception {
        until(d, "#action_bar_progress");
        until(d, REFRESH_IDLE);
        return d;
    }

    private static void assertNotPlaceholder(ImageView chart) {
        assertNotEquals(R.drawable.chart, shadowOf(chart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchAddsStockToPickedList() throws Exception {
        WatchUtils.saveAllWHeaders(app, Arrays.asList(new WHeader("Tech", "[\"NYSE%3AIBM\"]"),
                new WHeader("Mine", "[\"NASDAQ%3AAAPL\"]")));
        Device d = started().run("tap action_search").run("type search_src_text goog").run("wait 2");
        String s = d.screen();
        assertTrue(s, s.contains("DropDownListView") && s.contains("- \"Alphabet Inc Class A\\nGOOGL:NASDAQ\""));
        d.run("tap Alphabet Inc Class A").run("wait 2");

        assertTrue(d.top() instanceof SearchAddActivity);
        s = d.screen();
        assertTrue(s, s.contains("\"Alphabet Inc Class A\"") && s.contains("\"GOOGL nasdaq \""));
        assertNotPlaceholder((ImageView) d.find("stock_layout_image"));

        d.run("menu action_add").run("dialog Mine").run("wait 2");
        List<WHeader> lists = WatchUtils.getAllWHeaders(app);
        assertEquals("[\"NASDAQ%3AGOOGL\",\"NASDAQ%3AAAPL\"]", lists.get(1).getData());
        assertEquals("[\"NYSE%3AIBM\"]", lists.get(0).getData());
        assertEquals(3, ((ViewPager) d.top().findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(d.screen().contains("\"GOOGL nasdaq \""));
    }

    @Test
    public void deepLinkOpensSearchAdd() throws Exception {
        Device d = Device.on().deeplink("https://links.example/s?t=aapl&e=nasdaq").run("wait 2");
        assertTrue(d.top() instanceof SearchAddActivity);
        assertTrue(d.screen().contains("\"Apple Inc\""));

        d.run("menu action_add").run("wait 2");
        assertTrue(d.top() instanceof MainActivity);
        assertEquals("[\"NASDAQ%3AAAPL\",\"NASDAQ%3AGOOGL\"]", WatchUtils.getAllWHeaders(app).get(0).getData());
    }

    @Test
    public void unknownTickerShowsErrorAndCannotBeAdded() throws Exception {
        Device d = Device.on().deeplink("https://links.example/s?t=zzzz&e=nasdaq").run("wait 2");
        assertEquals("Error retrieving data, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen().contains("#action_add (ActionMenuItemView) \"Add\" (disabled)"));
    }

    @Test
    public void marketTodayShowsMarketAndOpensItsScreens() throws Exception {
        Device d = started();
        String s = until(d, "#stock_layout_name (MaterialTextView) \"NASDAQ Composite\"");
        assertTrue(s, s.contains("#stock_layout_name (MaterialTextView) \"NASDAQ Composite\""));
        assertNotPlaceholder((ImageView) d.find("stock_layout_image"));
        assertTrue(s, s.contains("\"Dow Jones Industrial Average\" | \".DJI \""));
        assertTrue(s, s.contains("#stock_layout_news_frame_ylist_1_rv") && s.contains("\"Russell 2000\""));
        assertTrue(s, s.contains("\"Gainers\"") && s.contains("\"EUR/USD\""));

        d.run("tap Oil prices rise on supply concerns");
        assertTrue(d.top() instanceof MNewsActivity);
        d.run("back").run("tap IBM");
        assertTrue(d.top() instanceof StockViewActivity);
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));
        d.run("back");
        until(d, "\"EUR/USD\"");
        d.run("tap EUR/USD");
        assertTrue(d.top() instanceof CurrenciesActivity);
    }

    @Test
    public void worldMarketListsGroupsAndFutures() throws Exception {
        Device d = refreshed(started()).run("tap World Market");
        String s = until(d, "- \"NASDAQ Composite\" | \"O: 18,");
        assertTrue(s, s.contains("- \"AMERICA\"") && s.contains("- \"NASDAQ Composite\" | \"O: 18,"));

        d.run("tap action_refresh");
        RecyclerView rv = (RecyclerView) d.find("stock_list_recyclerview");
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        s = until(d, "- \"S&P/ASX 200\" | \"O: 8,");
        assertTrue(s, s.contains("- \"S&P/ASX 200\" | \"O: 8,"));
        assertTrue(s, s.contains("\"Futures & Commodities\"") && s.contains("Gold"));

        rv.scrollToPosition(0);
        d.run("wait 1").run("tap Dow Jones Industrial Average");
        d.run("wait 2");
        assertTrue(d.top() instanceof StockViewPagerActivity);
        assertEquals(1, d.top().getIntent().getIntExtra("START_WITH_INDEX", -1));
        assertTrue(d.screen().contains("\"Dow Jones Industrial Average\""));
    }

    @Test
    public void watchListRowsColourTapAndNews() throws Exception {
        Utils.setAutoRefresh(app, false);
        Device d = refreshed(started()).run("tap Watchlist");
        String s = until(d, "\"  Related news\"");
        assertTrue(s, s.contains("- \"Alphabet Inc Class A\" | \"GOOGL nasdaq \""));

        TextView last = (TextView) d.find("test_lastp");
        String was = last.getText().toString();
        d.run("wait 6.5"); // the page's 6 s tick takes the shown price as the previous one
        d.run("price GOOGL " + (Double.parseDouble(was) + 1)).run("tap action_refresh");
        for (int i = 0; i < 100 && !((last = (TextView) d.find("test_lastp")).getText() instanceof Spanned); i++) d.run("wait 0.2");
        Spanned shown = (Spanned) last.getText();
        ForegroundColorSpan[] up = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(WSMApp.mChgColorHigh, up[0].getForegroundColor());

        d.run("tap GOOGL nasdaq");
        assertTrue(d.top() instanceof StockViewPagerActivity);
        assertTrue(d.screen().contains("\"Alphabet Inc Class A\""));
        d.run("back").run("tap Watchlist").run("tap Related news");
        assertTrue(d.top() instanceof MNewsActivity);
        assertTrue(d.screen().contains("\"Alphabet shares climb as cloud revenue beats estimates\""));
    }

    @Test
    public void drawerLinksSendTheirIntents() throws Exception {
        Device d = started().run("drawer");
        for (String k : new String[]{"nvdrawer_menu_feedback", "nvdrawer_menu_faq", "nvdrawer_menu_rateme",
                "nvdrawer_menu_shareapp", "nvdrawer_menu_moreapps"}) d.run("tap " + k);
        List<String> sent = d.startedForOtherApps();
        assertEquals(5, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("android.intent.action.SEND type=message/rfc822 SUBJECT=feedback[WSM-"));
        assertTrue(sent.get(0).contains("EMAIL=[feedback@app.example]"));
        assertEquals("android.intent.action.VIEW https://faq.example/", sent.get(1));
        assertEquals("android.intent.action.VIEW market://details?id=" + app.getPackageName(), sent.get(2));
        assertTrue(sent.get(3), sent.get(3).startsWith("android.intent.action.CHOOSER INTENT={android.intent.action.SEND type=text/*"));
        assertTrue(sent.get(3).contains("https://link.example/app"));
        assertEquals("android.intent.action.VIEW https://link.example/more", sent.get(4));
    }
}
