/*
 * Runs in the background, checks stored price alerts against fresh quotes once a minute, and posts
 * a notification with a chart image when an alert trips. onCreate starts a Timer whose ticks are
 * posted to the main-thread Handler, so RefreshNow runs there. onStartCommand loads the settings
 * that gate each tick: the global enable flag, a start/end window in minutes of the day, and the
 * tone. Until it runs, mAlertGlobalEnabled stays false and every tick returns at once. Each
 * tripped alert is deactivated and saved, so it fires once, then gets a chart and a notification.
 */
package app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.ClsAlert;
import helper.RData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import market.MarketUtils;

import msnm.BQuoteTask;
import msnm.MCQ;
import msnm.MGCR;

import net.AlertUtils;
import net.ChartTask;
import net.DataTask;
import net.MUtils;
import net.Utils;

import org.json.JSONArray;

public class WSMService extends Service {
    private static final String TAG = "wsm/WSMService";
    private static final String Tag = TAG;
    private static final String ALERT_CHANNEL_ID = "WSM";

    /**
     * Minutes after midnight until loadSetings replaces it: 15 * 63 = 945, which is 15:45.
     */
    int mAlertEndTimeInt = 15 * 63;
    /**
     * Minutes after midnight: 9 * 60 + 15 = 555, which is 09:15.
     */
    int mAlertStartTimeInt = 9 * 60 + 15;
    boolean mAlertGlobalEnabled = false;
    String mAlertTone = "";

    private Context mContext;
    private Timer mTimer = new Timer();
    /**
     * Built with no Looper while the service is created, so it posts to the main thread.
     */
    final Handler handler = new Handler();
    /**
     * When true, RefreshNow skips the tick.
     */
    private boolean isFetchDataRunning = false;

    /**
     * Snapshot taken by loadAlerts; the check methods reload the list from AlertUtils on each run
     * instead.
     */
    private List<ClsAlert> aList = new ArrayList<>();

    public WSMService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // First tick after 1000 ms, then every 60000 ms on the Timer's own background thread.
        mTimer.schedule(new RefreshTimerTask(), 1000, 1000 * 60);// refresh

        mChgColorHigh = ContextCompat.getColor(mContext, R.color.Green);
        mChgColorLow = ContextCompat.getColor(mContext, R.color.Red);

        mChgLogoColorHigh = ContextCompat.getColor(mContext, R.color.green_400);
        mChgLogoColorLow = ContextCompat.getColor(mContext, R.color.red_400);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Called on every start request; the intent is not read, so a null intent after a sticky
        // restart is fine.
        loadAlerts();
        loadSetings();
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer stops new ticks, and clearing the Handler drops any RefreshNow
        // already posted, so nothing runs after destruction.
        mTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {

            // Moves the work from the Timer thread onto the Handler's thread.
            handler.post(new Runnable() {
                public void run() {
                    RefreshNow();
                }
            });
        }
    }

    /**
     * Splits active alert tickers between two fetch paths. A ticker MGCR.G2MF2F can map goes to
     * BQuoteTask; an empty mapping sends it to DataTask instead. Both callbacks end in a check
     * method that compares prices to triggers.
     */
    private void RefreshNow() {

        if (!isWindowActive())
            return;

        if (isFetchDataRunning)
            return;

        // Shadows the field with the application context for the DataTask.
        final Context mContext = getApplicationContext();
        try {
            ArrayList<String> tkrList = getAllActiveAlertTickerList();
            ArrayList<String> newlist = new ArrayList<>();
            ArrayList<String> oldList = new ArrayList<>();

            for (String item : tkrList) {
                String feedSymbol = MGCR.G2MF2F(item);
                if (TextUtils.isEmpty(feedSymbol)) {
                    oldList.add(item);
                    continue;
                }
                newlist.add(feedSymbol);
            }

            // executeOnExecutor with THREAD_POOL_EXECUTOR runs this in parallel, not on
            // AsyncTask's default serial executor.
            new BQuoteTask(getApplicationContext(), newlist, new BQuoteTask.BQuoteTaskCallback() {
                @Override
                public void onComplete(ArrayList<MCQ.MQuote> results) {
                    getMDataNcheckAlerts(results);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // When every ticker mapped to a feed symbol, the DataTask is skipped.
            if (oldList.size() < 1)
                return; // no new list, so return here

            new DataTask("WSMService", mContext, oldList, new DataTask.DataTaskListners() {
                @Override
                public void onDataAvailable(String key, String Data) {

                }

                @Override
                public void onCompleted(int rc, ArrayList<String> results) {
                    // RData wraps the raw results so getDataNcheckAlerts can look items up by
                    // ticker and exchange.
                    RData rData = new RData(results);
                    getDataNcheckAlerts(rData);
                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Tag, "Timer Error:" + e.toString());
        }
    }

    /**
     * Builds a JSON array string of distinct "tkr%3Aexchg" entries, where %3A is a URL-encoded
     * colon, over all alerts, active or not. Note the ticker comes first here, unlike the other
     * builders.
     */
    private String getAllAlertTickers() {
        List<ClsAlert> tmplist;
        tmplist = AlertUtils.GetAlertList(getApplicationContext());

        List<String> tList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < tmplist.size(); i++) {
            ClsAlert item = tmplist.get(i);
            tList.add(item.getTkr() + "%3A" + item.getExchg());
        }

        // The HashSet round trip drops duplicates but does not keep the original order; two
        // AAPL/NASDAQ alerts yield one "AAPL%3ANASDAQ".
        Set<String> tSet = new HashSet<>(tList);
        tList.clear();
        tList.addAll(tSet);

        for (int i = 0; i < tList.size(); i++) {
            jsonArray.put(tList.get(i));
        }
        return jsonArray.toString();
    }

    private String getAllActiveAlertTickers() {
        List<String> tList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        // The empty list made above is replaced here; the result is the active list as a JSON
        // array string.
        tList = getAllActiveAlertTickerList();

        for (int i = 0; i < tList.size(); i++) {
            jsonArray.put(tList.get(i));
        }
        return jsonArray.toString();
    }

    /**
     * Returns distinct lowercase "exchg%3Atkr" keys for active alerts only; NASDAQ/AAPL becomes
     * "nasdaq%3Aaapl". Locale.US keeps the lowercasing free of locale-specific case rules.
     */
    private ArrayList<String> getAllActiveAlertTickerList() {
        List<ClsAlert> tmplist = AlertUtils.GetAlertList(getApplicationContext());

        ArrayList<String> tList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < tmplist.size(); i++) {
            ClsAlert item = tmplist.get(i);
            String sanitizedString = item.getExchg().toLowerCase(Locale.US) + "%3A" + item.getTkr().toLowerCase(Locale.US);
            if (item.isActive())
                tList.add(sanitizedString);
        }
        Set<String> tSet = new HashSet<>(tList);
        tList.clear();
        tList.addAll(tSet);

        return tList;
    }


    /**
     * Reloads alerts from storage, not aList, so it sees the latest saved state. Alerts with no
     * matching quote are skipped. Trigger types other than 0 and 2 never fire.
     */
    private void getMDataNcheckAlerts(ArrayList<MCQ.MQuote> list) {

        List<ClsAlert> alertList = AlertUtils.GetAlertList(getApplicationContext());

        for (int i = 0; i < alertList.size(); i++) {
            ClsAlert alert = alertList.get(i);
            if (!alert.isActive())
                continue;

            MCQ.MQuote item = getItemFromList(alert.getTkr(), alert.getExchg(), list);
            if (item == null)
                continue;
            // Both comparisons are strict: with type 2 and trigVal 100, a last price of 99.5 fires
            // but 100 does not.
            double last = item.getLp();

            // trigger type 0: above the value, 2: below the value
            switch (alert.getTrigType()) {
                case 2:
                    if (last < alert.getTrigVal()) {
                        // The quote is wrapped in an MCQ with no chart so MUtils.M2GSTK can turn
                        // it into the gStk that the notification path expects.
                        MCQ chartQuote = new MCQ();
                        chartQuote.setChart(null);
                        chartQuote.setQuotes(item);

                        getChartForAlert(alert, MUtils.M2GSTK(chartQuote));
                        // Deactivating and saving right away keeps the alert from firing again on
                        // the next tick.
                        alertList.get(i).setActive(false);
                        AlertUtils.SaveAlertList(mContext, alertList);
                    }
                    break;
                case 0:
                    if (last > alert.getTrigVal()) {
                        MCQ chartQuote = new MCQ();
                        chartQuote.setChart(null);
                        chartQuote.setQuotes(item);

                        getChartForAlert(alert, MUtils.M2GSTK(chartQuote));
                        alertList.get(i).setActive(false);
                        AlertUtils.SaveAlertList(mContext, alertList);
                    }
                    break;
            }
        }
    }

    /**
     * Tries two matches per quote and returns the first hit, or null. First, MarketUtils.M2Gtkr on
     * the full symbol is compared, ignoring case, to "exchg%3Atkr". Second, a symbol that splits
     * on dots into exactly four parts matches when part 2 equals the ticker and MGCR.GC2ME yields
     * the exchange. For "a.b.AAPL.d", part 2 is "AAPL".
     */
    private MCQ.MQuote getItemFromList(String tkr, String exchg, ArrayList<MCQ.MQuote> list) {
        for (MCQ.MQuote item : list) {
            String fullSymbol = item.getFlIns();
            String mQuoteSymbol = MarketUtils.M2Gtkr(fullSymbol);
            if (!TextUtils.isEmpty(mQuoteSymbol) && mQuoteSymbol.equalsIgnoreCase(exchg + "%3A" + tkr))
                return item;

            String[] CompData = fullSymbol.split("\\.");
            if (CompData.length != 4)
                continue;

            String searchExchg = MGCR.GC2ME(fullSymbol);

            // A null exchange skips this item; later items may still match.
            if (searchExchg == null)
                continue;
            if (tkr.equalsIgnoreCase(CompData[2]) &&
                    exchg.equalsIgnoreCase(searchExchg)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same trigger rules as getMDataNcheckAlerts, but prices come as strings from RData.
     */
    private void getDataNcheckAlerts(RData data) {

        List<ClsAlert> alertList = AlertUtils.GetAlertList(getApplicationContext());

        for (int i = 0; i < alertList.size(); i++) {
            ClsAlert alert = alertList.get(i);
            if (!alert.isActive())
                continue;

            gStk item = data.getObj(alert.getTkr(), alert.getExchg());
            if (item == null) continue;
            String lastX = item.get_last();
            try {

                // Commas are removed before parsing, so "1,234.50" becomes 1234.5. A bad or null
                // value throws inside the per-alert try, so only that alert is skipped and logged.
                Double last = Double.parseDouble(lastX.replaceAll(",", ""));

                // trigger type 0: above the value, 2: below the value
                switch (alert.getTrigType()) {
                    case 2:
                        if (last < alert.getTrigVal()) {
                            getChartForAlert(alert, item);
                            alertList.get(i).setActive(false);
                            AlertUtils.SaveAlertList(mContext, alertList);
                        }
                        break;
                    case 0:
                        if (last > alert.getTrigVal()) {
                            getChartForAlert(alert, item);
                            alertList.get(i).setActive(false);
                            AlertUtils.SaveAlertList(mContext, alertList);
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(Tag, "ParseDoubleError/" + lastX + "/" + e.toString());
            }
        }
    }

    /**
     * Fetches a chart for the alert's ticker and notifies once the fetch completes. The exchange
     * is lowercased but the ticker is kept as is.
     */
    private void getChartForAlert(final ClsAlert mAlert, final gStk item2) {

        String mExchg = mAlert.getExchg();
        String mTkr = mAlert.getTkr();
        final String mlink = mExchg.toLowerCase() + "%3A" + mTkr;

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(mlink);
        // A two-slot array lets the anonymous listener store the chart. Slot 0 holds the launcher
        // icon as a fallback and slot 1 the fetched chart.
        final Bitmap[] images = {BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher), null};

        new ChartTask(getApplicationContext(), jsonArray.toString(), false, "&cht=c", new ChartTask.ChartTaskListeners() {
            @Override
            public void onChartAvailable(String name, Bitmap chart) {
                if (chart != null)
                    images[1] = chart;
            }

            @Override
            public void onCompleted(int rc) {
                // The notification is sent even when no chart arrived, using the launcher icon
                // instead.
                if (images[1] != null)
                    setNotification1(mAlert, images[1], item2);
                else
                    setNotification1(mAlert, images[0], item2);
            }
        }).execute();

        // same ticker again with the default chart options; the result is not used here

        new ChartTask(getApplicationContext(), jsonArray.toString(), new ChartTask.ChartTaskListeners() {
            @Override
            public void onChartAvailable(String ChartUuid, Bitmap chart) {

            }

            @Override
            public void onCompleted(int rc) {

            }
        }).execute();
    }

    /**
     * Scales, without cropping, to a square whose side is the shorter dimension. For 200x100, dim
     * is 100 and the scales are 0.5 and 1.0, giving 100x100 with the width squeezed. It returns
     * null for null input and the source unchanged for a zero side or when createBitmap rejects
     * the arguments.
     */
    private Bitmap getSquareBitmap(Bitmap srcBitmap) {

        if (srcBitmap == null)
            return null;

        int sourceW = srcBitmap.getWidth();
        int sourceH = srcBitmap.getHeight();

        int dim = (sourceW < sourceH ? sourceW : sourceH);

        if (dim <= 0)
            return srcBitmap;

        float scale = ((float) dim);

        Matrix matrix = new Matrix();
        matrix.postScale(scale / sourceW, scale / sourceH); //resize bitmap to a dim x dim square

        try {
            Bitmap resizedUserBMPdata = Bitmap.createBitmap(srcBitmap, 0, 0, sourceW, sourceH, matrix, false);
            return resizedUserBMPdata;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return srcBitmap;
    }

    /**
     * Trigger type 0 gets a "ticker > value" title in the high colors. Every other type gets
     * "ticker < value" in the low colors. One colored span is applied to both the title and the
     * name line.
     */
    private void setNotification1(ClsAlert mAlert, Bitmap largeIconImage, gStk stk) {

        largeIconImage = getSquareBitmap(largeIconImage);

        String alertTkr = mAlert.getTkr();
        double alertVal = mAlert.getTrigVal();
        String alertVals = AlertSetupActivity.decimalFormat.format(alertVal);
        int notifEventCOlor = mChgLogoColorHigh; // initializing here for postive color
        int alertTextColor = mChgColorHigh;
        String text = "";

        if (mAlert.getTrigType() == 0) {
            text = alertTkr + " > " + alertVals;
            alertTextColor = mChgColorHigh;
            notifEventCOlor = mChgLogoColorHigh;
        } else {
            text = alertTkr + " < " + alertVals;
            alertTextColor = mChgColorLow;
            notifEventCOlor = mChgLogoColorLow;
        }

        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(alertTextColor);
        Spannable sb = new SpannableStringBuilder(text); // <==== StringBuilder Spannable for text
        sb.setSpan(fcsBlue, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // sets the span from start to end of the text

        // String concatenation turns a null name into "null" rather than throwing.
        Spannable sbn = new SpannableStringBuilder("" + mAlert.getTName()); // <==== StringBuilder Spannable for text
        sbn.setSpan(fcsBlue, 0, ("" + mAlert.getTName()).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // sets the span from start to end of the text

        // The gStk travels as JSON in DATA, and SOURCE holds "exchg%3Atkr" for StockViewActivity.
        String urlsafe1 = new Gson().toJson(stk, gStk.class);
        Random rand = new Random();
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier alert's intent.
        int id2 = rand.nextInt();
        Intent intent = new Intent(this, StockViewActivity.class);
        intent.putExtra("SOURCE", mAlert.getExchg() + "%3A" + mAlert.getTkr());
        intent.putExtra("DATA", urlsafe1);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // addParentStack gives the opened activity its declared parent on back navigation.
        stackBuilder.addParentStack(StockViewActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent;

        int updateFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        pendingIntent = stackBuilder.getPendingIntent(id2, PendingIntent.FLAG_IMMUTABLE | updateFlags);

        Uri notificationSound = null;
        // An empty tone setting falls back to the default notification sound.
        if (!mAlertTone.equals("")) {
            try {
                notificationSound = Uri.parse(mAlertTone);
            } catch (Exception e) {
                Log.e(Tag, "Uri parse error:" + mAlertTone);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setContentTitle(sb)
                .setContentText(sbn)
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeIconImage)
                .setAutoCancel(true)
                .setColor(notifEventCOlor);

        if (notificationSound != null)
            builder.setSound(notificationSound);
        else
            builder.setDefaults(Notification.DEFAULT_SOUND);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later, the channel's settings decide the sound, and recreating an
        // existing channel leaves its importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.channel_description));
            notificationManager.createNotificationChannel(channel);
        }
        // A random notification id keeps each alert from replacing an earlier one.
        notificationManager.notify(new Random().nextInt(), builder.build());

    }

    // true when alerts are enabled and the current time lies within the alert start/end window
    private boolean isWindowActive() {

        if (!mAlertGlobalEnabled)
            return false;

        // Uses the device's local time through Date's hour and minute getters.
        Date now = new Date();
        int hr_now = now.getHours();
        int min_now = now.getMinutes();

        // Both bounds are inclusive at minute precision. With start 555 and end 945, 09:14 is
        // false, while 09:15 and 15:45 are true, and 15:46 is false.
        int StartHr = mAlertStartTimeInt / 60;
        int StartMin = mAlertStartTimeInt % 60;

        // should be > starttime
        if (hr_now < StartHr) {
            return false;
        } else {

            if (hr_now == StartHr) {
                if (min_now < StartMin)
                    return false;
            }
        }

        // The start variables are reused for the end bound.
        StartHr = mAlertEndTimeInt / 60;
        StartMin = mAlertEndTimeInt % 60;

        // should be < endtime
        if (hr_now > StartHr) {
            return false;
        } else {
            if (hr_now == StartHr) {
                if (min_now > StartMin)
                    return false;
            }
        }
        return true;
    }

    /**
     * Set in onCreate: the plain colors tint the notification text and the logo colors the accent,
     * High for trigger type 0 and Low otherwise.
     */
    int mChgColorHigh;
    int mChgColorLow;
    int mChgLogoColorHigh;
    int mChgLogoColorLow;

    /**
     * Reads the settings only when onStartCommand runs, so changes take effect on the next start
     * request.
     */
    private void loadSetings() {
        Context context = getApplicationContext();
        mAlertGlobalEnabled = Utils.isAlertsEnabled(context);
        mAlertStartTimeInt = Utils.getAlertStartTime(context);
        mAlertEndTimeInt = Utils.getAlertEndTime(context);
        mAlertTone = Utils.getAlertTone(context);
    }

    private void loadAlerts() {
        aList = AlertUtils.GetAlertList(getApplicationContext());
    }

    public static final String A2S_MSG = "A2SMsg";
    public static final int A2SMSGVAL_SA_ALERT_PREFS_CHANGED = 1;
}
