package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalrovan.worldstockmarket.gf.R;

import helper.ClsAlert;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import market.MarketUtils;

import net.AlertUtils;
import net.Utils;
import net.WatchUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockJobsTest {

    @After
    public void powerOff() {
        Device.end(); // no timer of this run's activities posts into the next test's set-up
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private Device d;

    @Test
    public void j18StockPagerDetailsChartsNewsNotesShareAlert() throws Exception {
        d = Device.boot().run("dialog Select");
        // the user's list holds GOOGL and IBM (IBM has no MSN news, so its page keeps "Company news")
        WatchUtils.addItemToWatchListByIndex(app, 0, "NYSE%3AIBM");
        d.run("menu Refresh").idle(8);
        d.tap("Watchlist").tap("GOOGL");
        assertEquals("Alphabet Inc Class A", text("stock_layout_name"));
        String[] info = text("stock_layout_info1d").split("\n", -1);
        assertEquals(7, info.length);
        assertFalse(info[0].isEmpty() || info[0].equals("null"));

        // Yahoo v8 charts
        chartsDraw("D", "W", "M", "3M", "6M", "Y", "All");

        d.tap("news_item_row_text1");
        assertEquals(MNNewsGV2Activity.class, d.top().getClass());
        assertEquals("NASDAQ%3AGOOGL", d.top().getIntent().getStringExtra("SOURCE"));
        d.back();

        File notes = new File(app.getFilesDir(), "notes_nasdaq_googl.txt");
        d.tap("stock_layout_notes").type("textinput_layout_edit_text", "Buy below 160").dialog("Discard");
        assertFalse(notes.exists());
        d.tap("stock_layout_notes").type("textinput_layout_edit_text", "Buy below 160").dialog("Save");
        assertEquals("Buy below 160", new String(Files.readAllBytes(notes.toPath())));
        assertEquals("Buy below 160", text("stock_layout_notes"));

        d.menu("Share");
        List<String> sent = d.startedForOtherApps();
        String share = sent.get(sent.size() - 1);
        assertTrue(share, share.contains("TEXT=Alphabet Inc Class A (GOOGL)\\n" + text("stock_layout_last") + "\\n")
                && share.contains("https://links.example/s?t=googl&e=nasdaq"));
        d.menu("Alert");
        assertEquals(AlertSetupActivity.class, d.top().getClass());
        assertEquals("NASDAQ%3AGOOGL", d.top().getIntent().getStringExtra("SOURCE"));
        d.back();

        ((ViewPager) d.top().findViewById(R.id.viewpager)).setCurrentItem(0);
        d.idle(1).tap("Company news");
        assertEquals(CNewsActivity.class, d.top().getClass());
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));
        d.back().back();

        // MSN v2 summary charts: CAC 40 has no Yahoo symbol, so 6M is hidden
        d.tap("World Market");
        touch(d.find("CAC 40"));
        assertEquals("World Markets", d.top().getTitle().toString());
        assertEquals("CAC 40", text("stock_layout_name"));
        assertNull(d.find("security_layout_chart_type_6m"));
        chartsDraw("D", "W", "M", "3M", "Y", "All");
    }

    @Test
    public void j19SingleStockFromMoversRelatedAndNotification() throws Exception {
        // IBM on the user's list, with an active alert "IBM > 100" inside an all-day alert window
        AlertUtils.SaveAlertList(app, Arrays.asList(new ClsAlert("IBM", "NYSE", "IBM", true, 0, 100)));
        Utils.setAlertStartTime(app, 0);
        Utils.setAlertEndTime(app, 24 * 60 - 1);
        d = Device.boot().run("dialog Select");
        WatchUtils.addItemToWatchListByIndex(app, 0, "NYSE%3AIBM");
        d.run("menu Refresh").idle(8);

        d.tap("International Business Machines Corp").idle(2);
        assertEquals(StockViewActivity.class, d.top().getClass());
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));
        // refreshed through GV2OneTaskV2 from the Yahoo quote
        assertEquals("IBM nyse ", text("stock_layout_new_exchg_tik"));
        chartsDraw("W", "Y");
        d.back();

        d.tap("Watchlist").tap("GOOGL").tap("Microsoft Corp").idle(2);
        assertEquals(StockViewActivity.class, d.top().getClass());
        assertEquals("NASDAQ%3AMSFT", d.top().getIntent().getStringExtra("SOURCE"));
        assertEquals("Microsoft Corp", text("stock_layout_name"));
        d.back().back();

        d.idle(70).tapNotification(1).idle(2);
        assertEquals(StockViewActivity.class, d.top().getClass());
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));
        d.back();

        // a widget tap starts it the same way; CAC 40 has no Yahoo symbol: MSN ChartAndQuotes charts
        d.start(new Intent().setClassName(app, "app.StockViewActivity").putExtra("SOURCE", "INDEXEURO%3APX1")).idle(2);
        assertEquals("CAC 40", text("stock_layout_name"));
        chartsDraw("D", "W", "M", "3M", "Y", "All");

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        d.tap("M");
        assertTrue(d.screen().contains("\"No network \""));
    }

    @Test
    public void j20CurrenciesChangeReverseCalculateReorderSaved() throws Exception {
        d = Device.boot().run("dialog Select").idle(3);
        d.tap("EUR/USD");
        assertEquals(CurrenciesActivity.class, d.top().getClass());
        assertEquals("1.0852", text("currency_calculator_result_amount"));

        d.type("currency_calculator_autocomplete_amount", "250");
        assertEquals("271.3", text("currency_calculator_result_amount"));
        // mistakes the amount field ignores: no number, nothing typed; the last result and amount stay
        d.type("currency_calculator_autocomplete_amount", ".").type("currency_calculator_autocomplete_amount", "");
        assertEquals("271.3", text("currency_calculator_result_amount"));
        assertEquals(250, MarketUtils.getUserCurrenciesLastInput(app), 0);

        // change the from currency of the second pair
        d.tap("GBP").tap("search_button").type("search_src_text", "chf").dialog("CHF Swiss Franc CHF");
        assertEquals("EURUSD=X,CHFUSD=X,USDJPY=X,USDINR=X,USDAUD=X,USDCAD=X", MarketUtils.getUserCurrencies(app));

        // reverse the calculator pair: the amount typed last is converted at the new rate
        d.tap("currency_item__button");
        assertEquals("USDEUR=X", MarketUtils.getCalculatorCurrencies(app));
        RecyclerView calculator = d.top().findViewById(R.id.rv_convert);
        assertEquals("USD", ((TextView) calculator.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("250", text("currency_calculator_autocomplete_amount"));
        assertNotEquals("271.3", text("currency_calculator_result_amount"));

        // drag the first pair below the second
        drag(d.top().findViewById(R.id.rv), 0, 1);
        assertEquals("CHFUSD=X,EURUSD=X,USDJPY=X,USDINR=X,USDAUD=X,USDCAD=X", MarketUtils.getUserCurrencies(app));
    }

    // Taps each range button and checks that a new chart with a drawn line replaces the old one.
    private void chartsDraw(String... ranges) {
        for (String range : ranges) {
            Bitmap before = chart();
            d.tap(range).idle(2);
            Bitmap after = chart();
            assertNotSame(range, before, after);
            // the stand-in draws the first line set: the previous close on one-day charts, else the price series
            assertTrue(range, lined(after) > 100);
        }
    }

    private Bitmap chart() {
        ImageView v = (ImageView) d.find("stock_layout_image");
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private static int lined(Bitmap b) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) != Color.WHITE) n++;
        return n;
    }

    private String text(String id) {
        return ((TextView) d.find(id)).getText().toString();
    }

    // A finger's tap on a list row that reacts to touches rather than clicks.
    private void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        d.idle(2);
    }

    // Long press on a row, move it down past the next row and let go.
    private void drag(RecyclerView rv, int from, int to) {
        View a = rv.getChildAt(from);
        int[] at = new int[2];
        a.getLocationInWindow(at);
        float x = at[0] + a.getWidth() / 2f, y = at[1] + a.getHeight() / 2f;
        float dy = (rv.getChildAt(to).getTop() - a.getTop()) * 1.5f;
        View root = rv.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        d.idle(1);
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            d.idle(0.2);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        d.idle(1);
    }
}
