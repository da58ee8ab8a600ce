/*
 * Robolectric tests that drive the app's main screen through a scripted Device: each test boots
 * the app, sends text commands with run() or back(), reads the rendered screen as text with
 * screen(), and checks both the views and the state the app saved, read back through the utility
 * classes. Most tests first answer the first-launch market dialog through started(), which also
 * stores the Device in d for the snackbar() and page() helpers. To test what survives a restart,
 * tests press back to leave the app and then run "launch". Device.end() after each test stops the
 * run's timers.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalrovan.worldstockmarket.gf.R;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import market.MarketUtils;

import net.AdUtils;
import net.DataTaskUtils;
import net.Utils;
import net.WHeader;
import net.WatchUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Device;

/**
 * Conscrypt mode is off, so Robolectric does not install its Conscrypt security provider for these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenJobsTest {

    @After
    public void powerOff() {
        Device.end(); // no timer of this run's activities posts into the next test's set-up
    }

    /**
     * The Robolectric application context is the one the app itself uses, so WatchUtils,
     * MarketUtils and Utils read back the preferences and files the app wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before snackbar() or page() is called; both helpers read the current top
     * activity through it.
     */
    private Device d;

    /** Fresh install, launched from the launcher; the first-launch market dialog answered with Cancel. */
    private Device started() throws Exception {
        // run returns the same Device, so commands chain; keeping it in d is what lets the helpers
        // work.
        d = Device.boot().run("dialog Cancel");
        return d;
    }

    private String snackbar() {
        ViewGroup sl = d.top().findViewById(R.id.snackbar_layout);
        // Gives "" when the snackbar layout holds no text view, so a test that expects a message
        // fails on the comparison rather than with a NullPointerException.
        TextView t = sl.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? "" : t.getText().toString();
    }

    /**
     * The index of the ViewPager page now shown; tests compare it with the page they expect after
     * a menu action.
     */
    private int page() {
        return ((ViewPager) d.top().findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void startFreshInstallThenLaterLaunch() throws Exception {
        // Boots without answering the dialog, so the first-launch "Select Main Market" prompt can
        // be checked before it is dismissed.
        d = Device.boot();
        assertTrue(d.screen().contains("\"Select Main Market\""));
        d.run("dialog Select");
        String s = d.screen();
        for (String tab : new String[]{"Market Today", "World Market", "Watchlist", "Market News"})
            assertTrue(tab, s.contains("\"" + tab + "\""));
        assertTrue(s.contains("\".IXIC nasdaq \""));
        assertTrue(d.top().findViewById(R.id.toolbar).isShown());
        assertTrue(d.top().findViewById(R.id.nav_view) != null && d.top().findViewById(R.id.drawer_layout) != null);
        // A fresh install has one default list named "Watchlist" that holds only GOOGL.
        List<WHeader> lists = WatchUtils.getAllWHeaders(app);
        assertEquals("Watchlist", lists.get(0).getTitle());
        assertEquals("[\"NASDAQ%3AGOOGL\"]", lists.get(0).getData());
        assertEquals(0, ((ViewGroup) d.top().findViewById(R.id.ad_frame)).getChildCount());
        assertTrue(MainPagesJobsTest.until(d, "\"18,210.52\"").contains("stock_layout_last (MaterialTextView) \"18,210.52\""));

        d.back();
        // After the app exits, GOOGL's last price of 171.23 can be read from the data file on
        // disk.
        assertEquals("171.23", Utils.getItemFromList(DataTaskUtils.getDataFromFileWithChart(app), "NASDAQ%3AGOOGL").get_last());
        d.run("launch");
        assertFalse(d.screen().contains("Select Main Market"));
        // Each launch adds one to the usage counter: 1 for the boot, 2 after the relaunch.
        assertEquals(2, Utils.getUsageCounter(app));
        assertEquals(1, ((ViewGroup) d.top().findViewById(R.id.ad_frame)).getChildCount());
    }

    @Test
    public void refreshShowsQuotesColouredUpDown() throws Exception {
        started().run("tap World Market").run("tap action_refresh");
        String s = MainPagesJobsTest.until(d, "\"Dow Jones Industrial Average\"");
        // When the quotes have loaded, the refresh action is back and the action bar's progress
        // view is gone.
        assertTrue(s.contains("#action_refresh") && !s.contains("action_bar_progress"));
        assertTrue(s.contains("\"18,210.52\" | \"+120.31 (0.67%)\""));
        assertTrue(s.contains("\"42,110.43\" | \"-85.22 (0.20%)\""));
        // A positive change such as +120.31 gets mChgColorHigh and a negative one gets
        // mChgColorLow.
        assertEquals(WSMApp.mChgColorHigh, ((TextView) d.find("+120.31 (0.67%)")).getCurrentTextColor());
        assertEquals(WSMApp.mChgColorLow, ((TextView) d.find("-85.22 (0.20%)")).getCurrentTextColor());
    }

    @Test
    public void offlineRefreshShowsNoNetwork() throws Exception {
        // "wait 1" gives the failed refresh time to post its snackbar before it is read.
        started().run("network off").run("tap action_refresh").run("wait 1");
        assertEquals("No Network", snackbar());
    }

    @Test
    public void changeMainMarket() throws Exception {
        started().run("drawer").run("tap nvdrawer_menu_main_market_selector").run("dialog FTSE 100").run("dialog Select");
        // Choosing FTSE 100 stores main market index 4, and the drawer label and the Market Today
        // index both follow it.
        assertEquals(4, MarketUtils.getMainMarketIndex(app));
        TextView label = d.top().findViewById(R.id.nvdrawer_menu_main_market);
        assertEquals("FTSE 100", label.getText().toString());
        assertTrue(MainPagesJobsTest.until(d, "\"UKX ftse \"").contains("\"UKX ftse \""));
    }

    @Test
    public void customizeWorldMarkets() throws Exception {
        started().run("drawer").run("tap nvdrawer_menu_customize_world_market_selector")
                .run("dialog Dow Jones Industrial Average").run("dialog OK");
        // Unticking Dow Jones clears slot 1 of the enabled array, and the app moves to World
        // Market, page 1.
        assertFalse(MarketUtils.getMarketEnabled(app)[1]);
        assertEquals(1, page());
        String s = MainPagesJobsTest.until(d, "\"S&P 500\"");
        assertTrue(s.contains("\"NASDAQ Composite\""));
        assertFalse(s.contains("Dow Jones"));

        d.run("menu Edit");
        // In the screen dump, "[ ]" marks an unticked item and "[x]" a ticked one.
        assertTrue(d.screen().contains("[ ] \"Dow Jones Industrial Average\""));
    }

    @Test
    public void autoRefreshSwitch() throws Exception {
        started().run("drawer");
        assertTrue(d.screen().contains("[x] \"Auto refresh\""));
        d.run("tap nvdrawer_menu_switch_autorefresh");
        assertFalse(Utils.isAutoRefresh(app));
        // The first back closes the drawer and the second leaves the app, so the relaunch shows
        // the switch as it was saved.
        d.back();
        d.back().run("launch").run("drawer");
        assertTrue(d.screen().contains("[ ] \"Auto refresh\""));
    }

    @Test
    public void alertSettings() throws Exception {
        started().run("drawer").run("tap nvdrawer_menu_alert_time");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        d.run("dialog OK");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(15, 45);
        d.run("dialog OK");
        // Alert times are stored as minutes since midnight: 9·60+30 = 570 and 15·60+45 = 945. The
        // first picker sets the start time and the second sets the end time.
        assertEquals(570, Utils.getAlertStartTime(app));
        assertEquals(945, Utils.getAlertEndTime(app));
        assertTrue(d.screen().contains("\"( 09:30  -  15:45 )  \""));

        d.run("tap nvdrawer_menu_alert_tone");
        // The alert tone entry starts the system ringtone picker as another app; the "answer"
        // command plays back its result.
        assertTrue(d.startedForOtherApps().get(0).startsWith(RingtoneManager.ACTION_RINGTONE_PICKER));
        d.run("answer ok content://media/internal/audio/media/2"); // the phone's tone "Bell"
        assertTrue(d.screen().contains("\"Tone: Bell\""));
        // Cancelling the picker keeps the tone chosen before.
        d.run("tap nvdrawer_menu_alert_tone").run("answer cancel");
        assertTrue(d.screen().contains("\"Tone: Bell\""));

        d.run("drawer").run("tap nvdrawer_menu_switch_alerts");
        assertFalse(Utils.isAlertsEnabled(app));
        // With alerts off, tapping the alert time opens no picker, so the latest dialog is still
        // the closed end-time picker.
        Dialog last = ShadowDialog.getLatestDialog();
        d.run("tap nvdrawer_menu_alert_time"); // greyed out: no picker
        assertSame(last, ShadowDialog.getLatestDialog());
        assertFalse(last.isShowing());
        d.back();
        d.back().run("launch").run("drawer");
        assertTrue(d.screen().contains("\"Tone: Bell\""));
    }

    @Test
    public void watchListsCreateOpenRemove() throws Exception {
        started().run("drawer").run("tap nvdrawer_menu_watchelist_create").run("type textinput_layout_edit_text Tech").run("dialog OK");
        // A new list is added after the default one, at index 1. It is stored as typed and shown
        // as "TECH" in the drawer.
        assertEquals("Tech", WatchUtils.getAllWHeaders(app).get(1).getTitle());
        assertTrue(d.screen().contains("\"Tech\""));
        assertEquals(3, page());

        d.run("tap Market Today").run("drawer").run("tap TECH");
        assertEquals(3, page());

        d.run("drawer");
        ViewGroup rows = d.top().findViewById(R.id.nav_header_list_view_llframe);
        // Row 1 of the drawer header is the new list; its remove button is clicked on the view
        // itself.
        rows.getChildAt(1).findViewById(R.id.nav_header_list_item_remove).performClick();
        d.run("wait 1");
        assertTrue(d.screen().contains("Remove Watchlist  'TECH'  ?"));
        d.run("dialog Remove");
        assertEquals(1, WatchUtils.getAllWHeaders(app).size());
        d.run("drawer");
        // With only the default list left, the drawer shows no remove button.
        assertFalse(d.screen().contains("nav_header_list_item_remove"));
    }

    @Test
    public void sortWatchListFromItsPageMenu() throws Exception {
        // Saving one list named "Mine" replaces the default list, so "Mine" is the title of its
        // tab.
        WatchUtils.saveAllWHeaders(app, Collections.singletonList(
                new WHeader("Mine", "[\"NYSE%3AIBM\",\"NASDAQ%3AGOOGL\",\"NASDAQ%3AAAPL\"]")));
        started().run("tap Mine");
        MainPagesJobsTest.until(d, "International Business Machines");
        d.run("menu Sort A-Z");
        // Sort A-Z orders by company name (Alphabet, Apple, International Business Machines) and
        // saves the symbols in that order.
        assertEquals("[\"NASDAQ%3AGOOGL\",\"NASDAQ%3AAAPL\",\"NYSE%3AIBM\"]", WatchUtils.getAllWHeaders(app).get(0).getData());
        String s = d.screen();
        assertTrue(s.indexOf("Alphabet") < s.indexOf("Apple Inc") && s.indexOf("Apple Inc") < s.indexOf("International"));
        d.run("menu Sort A-Z");
        // Sorting a second time reverses the order; the title stays the same.
        assertEquals("[\"NYSE%3AIBM\",\"NASDAQ%3AAAPL\",\"NASDAQ%3AGOOGL\"]", WatchUtils.getAllWHeaders(app).get(0).getData());
        assertEquals("Mine", WatchUtils.getAllWHeaders(app).get(0).getTitle());
    }

    @Test
    public void watchListTitleMistakes() throws Exception {
        // OK with no title typed creates nothing and shows only a snackbar.
        started().run("drawer").run("tap nvdrawer_menu_watchelist_create").run("dialog OK");
        assertEquals("WatchList must have Title", snackbar());

        d.run("tap nvdrawer_menu_watchelist_create").run("type textinput_layout_edit_text watchLIST");
        EditText input = (EditText) d.find("textinput_layout_edit_text");
        // "watchLIST" differs from the default "Watchlist" only in case, yet the field flags it as
        // a duplicate while it is typed.
        assertEquals("WatchList already exists!", String.valueOf(input.getError()));
        d.run("dialog OK");
        assertEquals("Watchlist watchLISTalready exists, choose another name", snackbar());
        // Neither mistake added a list.
        assertEquals(1, WatchUtils.getAllWHeaders(app).size());
    }

    @Test
    public void editWatchListFromItsPageMenuAndLongPress() throws Exception {
        WatchUtils.saveAllWHeaders(app, Arrays.asList(new WHeader("Tech", "[\"NASDAQ%3AGOOGL\"]"),
                new WHeader("Mine", "[\"NASDAQ%3AGOOGL\",\"NASDAQ%3AAAPL\",\"NYSE%3AIBM\"]")));
        started().run("tap Mine");
        MainPagesJobsTest.until(d, "International Business Machines");
        d.run("menu Edit Watchlist");
        WatchEditActivity edit = (WatchEditActivity) d.top();
        // "Mine" is the second saved list, so the editor gets WATCH_ID 1.
        assertEquals(1, edit.getIntent().getIntExtra("WATCH_ID", -1));
        assertEquals("Mine", edit.getSupportActionBar().getTitle());
        // Dragging Apple onto Alphabet puts Apple first, and swiping IBM left removes it; going
        // back saves the edited list.
        d.run("drag \"Apple Inc\" \"Alphabet Inc Class A\"").run("swipe International Business Machines Corp left");
        d.back();
        assertTrue(d.top() instanceof MainActivity);
        assertEquals("[\"NASDAQ%3AAAPL\",\"NASDAQ%3AGOOGL\"]", WatchUtils.getAllWHeaders(app).get(1).getData());
        String s = MainPagesJobsTest.until(d, "Apple Inc");
        assertTrue(s.indexOf("Apple Inc") < s.indexOf("Alphabet"));

        d.run("longpress Apple Inc");
        // A long press on a row of the list's page opens the editor for the same list.
        assertEquals(1, d.top().getIntent().getIntExtra("WATCH_ID", -1));
    }

    @Test
    public void updatePromptAndMsnKeyFromRemoteConfig() throws Exception {
        File config = File.createTempFile("remoteconfig", ".properties");
        // The system property names the properties file whose keys the boot reads.
        System.setProperty("wsm.remoteconfig", config.getPath());
        try {
            try (FileWriter w = new FileWriter(config)) {
                // A last_version_code of 140 brings up the update prompt, and msn_v2_key becomes
                // WSMApp.MA_KEY.
                w.write("msn_v2_key=K-remote-1\nlast_version_code=140\n");
            }
            d = Device.boot();
            assertTrue(d.screen().contains("\"Update is available\""));
            assertEquals("K-remote-1", WSMApp.MA_KEY);
            // "Remind Me Later" closes the update prompt, then Cancel answers the market dialog
            // that follows it.
            d.run("dialog Remind Me Later").run("dialog Cancel");
            d.back().run("launch");
            assertFalse(d.screen().contains("Update is available"));
        } finally {
            // the remote-config stand-in keeps its values for the JVM: leave it with no update
            try (FileWriter w = new FileWriter(config)) {
                w.write("last_version_code=0\n");
            }
            // This relaunch reads the reset file, so later tests in the JVM see no update.
            d.back().run("launch");
            System.clearProperty("wsm.remoteconfig");
            config.delete();
        }
    }

    @Test
    public void backClosesDrawerThenRateDialogOnFourthLaunch() throws Exception {
        started().run("drawer");
        // With the drawer open, back closes only the drawer and the activity stays open.
        d.back();
        assertTrue(d.screen().contains("\"Market Today\""));
        assertFalse(d.top().isFinishing());
        d.back();
        assertEquals(null, d.top());

        // With gesture navigation, back asks for confirmation before exiting; "No" stays and "Yes"
        // leaves.
        d.run("launch").run("navigation gesture");
        d.back();
        assertTrue(d.screen().contains("\"Are you sure you want to exit?\""));
        d.run("dialog No");
        assertTrue(d.top() instanceof MainActivity);
        d.back().run("dialog Yes");
        assertEquals(null, d.top());

        // With the counter set to 3, the next launch is the fourth, and back shows the rate dialog
        // instead of the exit prompt.
        Utils.setUsageCounter(app, 3);
        d.run("navigation buttons").run("launch");
        d.back();
        assertTrue(d.screen().contains("\"Rate World Stock Market\""));
        d.run("dialog Remind me later");
        assertEquals(null, d.top());
    }

    @Test
    public void hiddenAdSwitch() throws Exception {
        started();
        d.back().run("launch");
        assertEquals(1, ((ViewGroup) d.top().findViewById(R.id.ad_frame)).getChildCount());
        d.run("drawer");
        // Eight taps on the drawer logo open a text prompt; the typed code sets the AdUtils flag,
        // and from the next launch on no ad view is added.
        d.run("tap nav_header_wsm_logo x8");
        d.run("type textinput_layout_edit_text Dada").run("dialog OK");
        assertTrue(AdUtils.isAddadda(app));
        d.back();
        d.back().run("launch");
        assertEquals(0, ((ViewGroup) d.top().findViewById(R.id.ad_frame)).getChildCount());
    }
}
