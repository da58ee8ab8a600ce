package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrovan.worldstockmarket.gf.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import market.MarketUtils;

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
    public void stockPagerDetailsChartsNewsNotesShareAlert() throws Exception {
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
        d.tap("stock_layout_notes").dialog("Save"); // opened again, it shows the saved notes (read back by line)
        assertEquals("Buy below 160\n", new String(Files.readAllBytes(notes.toPath())));
        assertEquals("Buy below 160\n", text("stock_layout_notes"));

        d.menu("Share");
        List<String> sent = d.startedForOtherApps();
        String share = sent.get(sent.size() - 1);
        assertTrue(share, share.contains("TEXT=Alphabet Inc Class A (GOOGL)\\n" + text("stock_layout_last") + "\\n")
                && share.contains("https://links.example/s?t=googl&e=nasdaq"));
        d.menu("Alert");
        assertEquals(AlertSetupActivity.class, d.top().getClass());
        assertEquals("NASDAQ%3AGOOGL", d.top().getIntent().getStringExtra("SOURCE"));
        d.back();

        d.run("swipe stock_layout_name right").tap("Company news");
        assertEquals(CNewsActivity.class, d.top().getClass());
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));
        d.back().back();

        // MSN v2 summary charts: CAC 40 has no Yahoo symbol, so 6M is hidden
        d.tap("World Market");
        d.tap("CAC 40");
        assertEquals("World Markets", d.top().getTitle().toString());
        assertEquals("CAC 40", text("stock_layout_name"));
        assertNull(d.find("security_layout_chart_type_6m"));
        chartsDraw("D", "W", "M", "3M", "Y", "All");
    }

    @Test
    public void singleStockFromMoversAndRelated() throws Exception {
        d = Device.boot().run("dialog Select").run("menu Refresh").idle(8);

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

        d.run("network off").tap("Market Today").tap("International Business Machines Corp");
        assertTrue(d.screen().contains("\"No network \""));
    }

    @Test
    public void currenciesChangeReverseCalculateReorderSaved() throws Exception {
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

        // swap the second pair of the list (the calculator's swap comes first)
        d.tap("currency_item__button #3");
        assertEquals("EURUSD=X,USDCHF=X,USDJPY=X,USDINR=X,USDAUD=X,USDCAD=X", MarketUtils.getUserCurrencies(app));

        // reverse the calculator pair: the amount typed last is converted at the new rate
        d.tap("currency_item__button");
        assertEquals("USDEUR=X", MarketUtils.getCalculatorCurrencies(app));
        RecyclerView calculator = d.top().findViewById(R.id.rv_convert);
        assertEquals("USD", ((TextView) calculator.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("250", text("currency_calculator_autocomplete_amount"));
        assertNotEquals("271.3", text("currency_calculator_result_amount"));

        // drag the first pair of the list (EUR after the calculator's EUR) onto the second
        d.run("drag \"EUR #2\" CHF");
        assertEquals("USDCHF=X,EURUSD=X,USDJPY=X,USDINR=X,USDAUD=X,USDCAD=X", MarketUtils.getUserCurrencies(app));
    }

    // Taps each range button and checks that a new chart with a drawn line replaces the old one.
    private void chartsDraw(String... ranges) {
        for (String range : ranges) {
            Bitmap before = chart();
            d.tap(range).idle(2);
            Bitmap after = chart();
            assertNotSame(range, before, after);
            // the stand-in draws each line set: the price series, and the previous close on one-day charts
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
}
