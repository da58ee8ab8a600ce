package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.AlarmReceiver;

import com.jalrovan.worldstockmarket.gf.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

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
        d.tap("IBM:NYSE").idle(3).menu("action_add").dialog("1 Min").run("wait 60");

        View w = d.widget(1);
        assertEquals("International Business Machines Corp", text(w, R.id.stock_Row_withname_name));
        assertTrue(text(w, R.id.test_chg), text(w, R.id.test_chg).matches("[+-]\\d+\\.\\d\\d \\(\\d+\\.\\d\\d %\\)"));
        assertNotNull(((ImageView) w.findViewById(R.id.frame_image)).getDrawable());
        w.performClick();
        d.idle(1);
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));

        ComponentName provider = new ComponentName(app, WSMWidgetProvider.class);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        d.idle(1);
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("key_widets", null));
    }

    private static String text(View w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    @Test
    public void bootReplacesTheHourlyAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Device.on().broadcast("BOOT_COMPLETED").broadcast("BOOT_COMPLETED");

        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.get(0).getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }
}
