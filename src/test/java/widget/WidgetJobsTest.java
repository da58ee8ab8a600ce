package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovan.worldstockmarket.gf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {

    @After
    public void powerOff() {
        Device.end(); // no timer of this run's activities posts into the next test's set-up
    }

    @Test
    public void widgetShowsThePickedStockRefreshesOpensItAndStopsWhenRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Device d = Device.on().widgetAdd().tap("search_button").type("search_src_text", "IBM").idle(2);
        // A "wait" of 60 s or less also lets real time pass, so the app's java.util.Timers fire
        // and refresh the widget.
        d.tap("IBM:NYSE").idle(3).menu("action_add").dialog("1 Min").run("wait 60");

        View w = d.widget(1);
        assertEquals("International Business Machines Corp", text(w, R.id.stock_Row_withname_name));
        // Matches text such as "+1.23 (0.45 %)". The actual text is the failure message, so a
        // mismatch shows what the widget displayed.
        assertTrue(text(w, R.id.test_chg), text(w, R.id.test_chg).matches("[+-]\\d+\\.\\d\\d \\(\\d+\\.\\d\\d %\\)"));
        assertNotNull(((ImageView) w.findViewById(R.id.frame_image)).getDrawable());
        d.run("widget tap");
        // The extra holds the exchange and symbol joined by a URL-encoded colon.
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));

        d.run("widget remove");
        // Removing the only widget also sends the disabled broadcast, and the saved widget list
        // ends up empty.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("key_widets", null));
        assertTrue(d.screen().contains("* service stopped: widget.WidgetService"));
    }

    @Test
    public void twoWidgetsEachOpenTheirOwnStock() throws Exception {
        // LON:RR and TLV:142 have the same character sum, which once gave both one PendingIntent
        Device d = Device.on();
        d.widgetAdd().tap("search_button").type("search_src_text", "RR").idle(2).tap("RR:LON").idle(3).menu("action_add").dialog("1 Min");
        d.widgetAdd().tap("search_button").type("search_src_text", "142").idle(2).tap("142:TLV").idle(3).menu("action_add").dialog("1 Min");
        // Waits for both widgets to update before tapping. Widget numbers start at 1.
        d.idle(5).widgetTap(1);
        assertEquals("LON%3ARR", d.top().getIntent().getStringExtra("SOURCE"));
        // Back closes the first stock's activity before the second widget is tapped.
        d.back().widgetTap(2);
        assertEquals("TLV%3A142", d.top().getIntent().getStringExtra("SOURCE"));
    }

    private static String text(View w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    @Test
    public void bootReplacesTheHourlyAlarm() throws Exception {
        String s = Device.on().broadcast("BOOT_COMPLETED").broadcast("BOOT_COMPLETED").screen();
        // Two broadcasts in a row; (?s) lets the pattern span the screen's many lines.
        assertTrue(s, s.matches("(?s).*\\* alarm in \\d+ s, every 3600 s -> app\\.AlarmReceiver\n.*"));
        // Each alarm adds one "* alarm" line, so the count of split pieces minus one is the number
        // of alarms: the second boot must replace the first alarm, not add one.
        assertEquals(1, s.split("\\* alarm").length - 1);
    }
}
