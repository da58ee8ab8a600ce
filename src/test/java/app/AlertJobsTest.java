package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import helper.ClsAlert;

import java.util.Arrays;
import java.util.List;

import net.AlertUtils;
import net.Utils;
import net.WHeader;
import net.WatchUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.device.Device;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertJobsTest {

    @After
    public void powerOff() {
        Device.end(); // no timer of this run's activities posts into the next test's set-up
    }

    @Test
    public void alertSetupFromThePagerMenuEditsAndSavesOnBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlertUtils.SaveAlertList(app, Arrays.asList(new ClsAlert("IBM", "NYSE", "IBM", true, 2, 90)));
        Device d = Device.boot().dialog("Select").tap("Watchlist").tap("GOOGL");
        // the screen opens with an empty row; a second one is added and set up, then the first removed
        d.menu("menu_page_alert").menu("menu_alert_setup_add");
        d.tap("alert_row_chk #2");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(d.top()).getLastRequestedPermission().requestedPermissions[0]);
        d.tap("alert_row_text_alert_type #2");
        d.tap("alert_row_text_editprice #2").type("0.0", "").dialog("OK");
        d.tap("alert_row_text_editprice #2").type("0.0", ".").dialog("OK");
        d.tap("alert_row_text_editprice #2").type("0.0", "123.5").dialog("OK");
        d.tap("alert_row_remove_alert").back();

        List<ClsAlert> saved = AlertUtils.GetAlertList(app);
        assertEquals(2, saved.size());
        assertEquals("IBM", saved.get(0).getTkr());
        ClsAlert mine = saved.get(1);
        assertEquals("NASDAQ%3AGOOGL", mine.getExchg() + "%3A" + mine.getTkr());
        assertTrue(mine.isActive());
        assertEquals(ClsAlert.TRIG_TYPE_LT, mine.getTrigType());
        assertEquals(123.5, mine.getTrigVal(), 0);
    }

    @Test
    public void alertNotifiesOnceThePriceCrossesItAndOneNotCrossedStaysQuiet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WatchUtils.saveAllWHeaders(app, Arrays.asList(new WHeader("Mine", "[\"NYSE%3AIBM\"]")));
        Utils.setAlertStartTime(app, 0);
        Utils.setAlertEndTime(app, 24 * 60 - 1);
        AlertUtils.SaveAlertList(app, Arrays.asList(new ClsAlert("IBM", "NYSE", "IBM", true, ClsAlert.TRIG_TYPE_GT, 240),
                new ClsAlert("IBM", "NYSE", "IBM", true, ClsAlert.TRIG_TYPE_LT, 100)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Device d = Device.boot().idle(75); // IBM at 231.30: the first check stays quiet
        assertEquals(0, shadowOf(nm).getActiveNotifications().length);

        d.run("price IBM 245").idle(300); // the next check comes 5 min after the start
        StatusBarNotification[] shown = shadowOf(nm).getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals("WSM", shown[0].getNotification().getChannelId());
        assertEquals("IBM > 240.00", shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<ClsAlert> saved = AlertUtils.GetAlertList(app);
        assertFalse(saved.get(0).isActive());
        assertTrue(saved.get(1).isActive());

        d.tapNotification(1);
        assertTrue(d.top() instanceof StockViewActivity);
        assertEquals("NYSE%3AIBM", d.top().getIntent().getStringExtra("SOURCE"));
    }

    @Test
    public void alertCheckIsDoneBeforeItsWorkCountsAsFinished() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WatchUtils.saveAllWHeaders(app, Arrays.asList(new WHeader("Mine", "[\"NYSE%3AIBM\"]")));
        AlertUtils.SaveAlertList(app, Arrays.asList(new ClsAlert("IBM", "NYSE", "IBM", true, ClsAlert.TRIG_TYPE_GT, 200)));
        Device.boot().run("dialog Select");
        WBGLAlertsOne.startWBGLAlertsOne(app, null, 0);
        // The main thread runs only between looks, and the alert is checked there, in the price
        // update's callback: at the first look that finds the work finished, the check has run.
        WorkInfo.State state = null;
        for (int i = 0; i < 100 && (state == null || !state.isFinished()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            List<WorkInfo> l = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.vatoobha.wsm_0").get();
            state = l.isEmpty() ? null : l.get(0).getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state); // IBM at 231.30 is above 200
        assertFalse(AlertUtils.GetAlertList(app).get(0).isActive());
    }
}
