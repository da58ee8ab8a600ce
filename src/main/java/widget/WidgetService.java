/*
 * Keeps stock home-screen widgets updated from a started service. A list of widget records (widget
 * id, ticker, interval, last update time, last price) is stored as a JSON array in the default
 * shared preferences, and start commands add, remove or clear records. A Timer tick every minute
 * posts to the main-thread handler, which starts at most one RefreshData task at a time. Its
 * background pass fetches quotes for widgets whose interval has elapsed and publishes each one to
 * the main thread, where updateRemoteView draws the widget. A second draw is posted 25 seconds
 * later with the previous price equal to the current one, so the price-change highlight lasts only
 * that long.
 */
package widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import app.StockViewActivity;

import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.GStkBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.ChartTaskUtils;
import net.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class WidgetService extends Service {

    private static final String TAG = "wsm/" + "WidgetService";
    private static final String KeyWidgetList = "key_widets";
    /**
     * Static, set in onCreate; the static getData reads it to write the chart cache, so fetching
     * relies on onCreate having run.
     */
    private static Context mContext;
    private ArrayList<ClsWidget> mWidList = new ArrayList<>();
    /**
     * Set in onPreExecute and cleared in onPostExecute or onCancelled, all on the main thread, so
     * a tick that arrives while a fetch runs is skipped, not queued.
     */
    private boolean isFetchDataRunning = false;
    /**
     * Created when the service is constructed, on the main thread, so anything posted here can
     * start an AsyncTask and build views.
     */
    final Handler handler = new Handler();
    private Timer mTimer = new Timer();
    private RefreshData astRefreshData;

    /**
     * Each widget's own interval is only checked on these ticks. Example: an interval of 90 s
     * updated at 0 s is not due at 60 s (60 < 90) but is at 120 s.
     */
    private final long FORWARD_REFRESH = 60 * 1000;

    private final long FALLBACK_REFRESH = 25 * 1000;

    /**
     * Ids the widget manager currently has for WSMWidgetProvider; re-read before each refresh pass
     * and each start command.
     */
    private int[] allWidgetIds2;

    int mDefColor;
    int mChgColorHigh;
    int mChgColorLow;


    private void updateAllWidgetIds() {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());

        allWidgetIds2 = appWidgetManager
                .getAppWidgetIds(new ComponentName(this.getApplicationContext(), WSMWidgetProvider.class));
    }

    public WidgetService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        mDefColor = getResources().getColor(R.color.White);
        mChgColorHigh = mContext.getResources().getColor(R.color.LawnGreen);
        mChgColorLow = mContext.getResources().getColor(R.color.Red);

        // Records persisted by an earlier run are reloaded, which matters after a sticky restart.
        mWidList = readWidgetList();

        updateAllWidgetIds();

        // First tick after 10 ms, then one every FORWARD_REFRESH.
        mTimer.schedule(new RefreshTimerTask(), 10, FORWARD_REFRESH);

    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        int callType = 0;

        // A sticky restart delivers a null intent; the exception is swallowed and callType stays
        // 0, so nothing is changed.
        try {
            callType = intent.getIntExtra("CALL_TYPE", 0);
        } catch (NullPointerException e) {
        }

        updateAllWidgetIds();

        switch (callType) {
            case 1:
                int wId = intent.getIntExtra("appWidgetId", 0);
                String ticker = intent.getStringExtra("ticker");
                long interval = intent.getLongExtra("interval", 60 * 1000);

                // Reloaded from storage before appending. lastUpdated starts at 0, so the next
                // tick always treats this widget as due. A second add for the same id appends
                // another record; lookups return only the first.
                mWidList = readWidgetList();
                ClsWidget tw = new ClsWidget(wId, ticker, interval, 0);
                mWidList.add(tw);
                saveWidgetList(mWidList);
                break;

            case 2:
                // For each removed id only the first matching record is dropped, and the list is
                // saved after each removal.
                int[] ids22 = intent.getIntArrayExtra("appWidgetIds");
                for (int z = 0; z < ids22.length; z++) {
                    for (int x = 0; x < mWidList.size(); x++) {
                        if (mWidList.get(x).widgetId == ids22[z]) {
                            mWidList.remove(x);
                            saveWidgetList(mWidList);
                            break;
                        }
                    }
                }

                break;

            case 3:
                // Clears the stored list and stops the service; onDestroy then stops the timer.
                mWidList.clear();
                saveWidgetList(mWidList);
                stopSelf();
                break;
        }

        // The system recreates the service after it is killed, and onCreate rereads the stored
        // list.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTimer != null)
            mTimer.cancel();
        // Drops pending tick posts and delayed repaints so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Writes each record's toJson output into one JSON array string under KeyWidgetList.
     */
    private void saveWidgetList(ArrayList<ClsWidget> wList) {
        SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray jsonsArray = new JSONArray();
        for (int x = 0; x < wList.size(); x++) {
            jsonsArray.put(mWidList.get(x).toJson());
        }

        String jArray = jsonsArray.toString();
        sharePrefs.edit().putString(KeyWidgetList, jArray).apply();

    }

    private ArrayList<ClsWidget> readWidgetList() {
        ArrayList<ClsWidget> tList = new ArrayList<>();
        SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields "[]" and an empty list. On malformed JSON the error is printed and
        // the records parsed before it are returned.
        String savedFavoriteList = sharePrefs.getString(KeyWidgetList, "[]");
        JSONArray savedFavs = null;
        try {
            savedFavs = new JSONArray(savedFavoriteList);
            for (int x = 0; x < savedFavs.length(); x++) {
                String sWidget = savedFavs.getString(x);
                tList.add(new ClsWidget(sWidget));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tList;
    }


    /**
     * Runs on the background thread. Returns null when the ticker lookup fails. When a chart
     * downloads, it is attached to the quote and cached under ticker and exchange, where
     * updateRemoteView later reads a small version.
     */
    private static gStk getData(String inParams) {
        gStk stq = GStkBase.getTicker(inParams);

        if (stq == null) return stq;

        Bitmap bm = GStkBase.getImage("http://www.google.com/finance/chart?q=" + inParams + "&tlf=12&");

        if (bm != null) {
            stq.set_graph(bm);
            ChartTaskUtils.saveChartToCache(mContext, stq.get_tik(),stq.get_e(), bm);
        }
        return stq;
    }

    /**
     * Called only through the handler, so the flag check and task start happen on the main thread.
     */
    private void RefreshNow() {
        if (isFetchDataRunning) return;

        try {
            astRefreshData = new RefreshData();
            astRefreshData.execute();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Timer Error:" + e.toString());
        }
    }

    protected class RefreshData extends AsyncTask<Void, fResult, Void> {
        public void onPreExecute() {
            isFetchDataRunning = true;
            updateAllWidgetIds();
        }

        public void onCancelled() {
            super.onCancelled();
            isFetchDataRunning = false;

        }

        public void onPostExecute(Void okRes) {
            super.onPostExecute(okRes);
            isFetchDataRunning = false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // When offline no record's lastUpdated changes, so every due widget is retried on the
            // next tick.
            if (!GStkBase.isOnLineBackGround(mContext)) return null;

            if (isCancelled()) return null;

            getDataNcheckWidgets();

            return null;
        }

        @Override
        protected void onProgressUpdate(fResult... values) {
            // Runs on the main thread. The first draw uses the previous price, so changed digits
            // are coloured. The quote's previous price is then set to the current one and a plain
            // repaint is scheduled.
            fResult fres = values[0];
            gStk stockq = fres.stock;
            int widgetId = fres.widgetId;

            updateRemoteView(mContext, widgetId, stockq);

            stockq.set_plast(stockq.get_last());

            handler.postDelayed(new fallbackRefresh(widgetId, stockq), FALLBACK_REFRESH);
        }

        /**
         * Walks only widgets the manager still lists; ids with no stored record are skipped.
         */
        protected void getDataNcheckWidgets() {
            for (int widgetId : allWidgetIds2) {
                ClsWidget twid = getWItem(widgetId);
                if (twid == null) continue;

                long lastCheck = twid.lastUpdated;
                long interval = twid.updateInterval;
                long nowTime = new Date().getTime();

                if (nowTime < (lastCheck + interval)) continue;

                gStk quote = getData(twid.tik);
                if (quote == null) continue;

                // The record's last price becomes the quote's previous price for highlighting,
                // then is replaced. These changes stay in memory; nothing here saves the list.
                quote.set_plast(twid.lastpp);
                twid.lastpp = quote.get_last();
                fResult fres = new fResult();
                fres.widgetId = widgetId;
                fres.stock = quote;
                publishProgress(fres);

                // Looked up again so a record removed while the quote was fetched is not touched.
                ClsWidget cur = getWItem(widgetId);
                if (cur != null) cur.lastUpdated = nowTime;
            }

        }

    }

    private class fResult {
        int widgetId;
        gStk stock;
    }

    /**
     * Linear search returning the first record with that id, or null.
     */
    private synchronized ClsWidget getWItem(int id) {
        for (int x = 0; x < mWidList.size(); x++) {
            ClsWidget tw = mWidList.get(x);
            if (tw.widgetId == id) return tw;
        }

        return null;
    }

    private void updateRemoteView(Context context, int widgetId, gStk mQ) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        int mColorSelected;

        // A get_ccol value of "chg" selects the rising colour, anything else the falling one; the
        // choice colours the indicator bar and the change text.
        if (mQ.get_ccol().contentEquals("chg")) {


            mColorSelected = mChgColorHigh;
        } else {

            mColorSelected = mChgColorLow;
        }

        views.setInt(R.id.frame_image_indicator, "setBackgroundColor", mColorSelected);

        views.setTextViewText(R.id.stock_Row_withname_name, mQ.get_name());

        String mTik = mQ.get_tik();
        // Example: ticker "ABC" on exchange "XYZ" gives "ABC xyz ", with the italic default-colour
        // span covering " xyz ".
        String sourceSmall = mTik + (" " + mQ.get_e() + " ").toLowerCase(Locale.US);
        SpannableStringBuilder builder = new SpannableStringBuilder(sourceSmall);
        StyleSpan ss1 = new StyleSpan(Typeface.ITALIC);
        ForegroundColorSpan ds = new ForegroundColorSpan(mDefColor);
        builder.setSpan(ss1, mTik.length(), sourceSmall.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(ds, mTik.length(), sourceSmall.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        views.setTextViewText(R.id.test_tkr, builder);

        String o = mQ.get_op();
        String l = mQ.get_lo();
        String h = mQ.get_hi();
        String t = mQ.get_lt();
        // Shows the range as "R: low - high", with the last trade time on the next line.
        String rStr = "R: " + l + " - " + h + "\n" + t;
        views.setTextViewText(R.id.test_exc, rStr);
        views.setTextColor(R.id.test_exc, mDefColor);


        String pL = mQ.get_plast();
        // A missing previous price counts as "0", so it differs from any real price and goes to
        // the highlight branch.
        if (pL == null) pL = "0";

        String sL = mQ.get_last();

        views.setTextViewText(R.id.test_lastp, mQ.get_last());


        if (pL.equals(sL))
            views.setTextColor(R.id.test_lastp, mDefColor);
        else {
            // The returned value is used as a position. When it is above 0, the characters there
            // are compared: equal or higher picks the rising colour, and the price is coloured
            // from that position to its end. Otherwise the price keeps the layout's text colour.
            int i = Utils.get_first_change(sL, pL);
            if (i > 0) {
                int mC;
                if (sL.charAt(i) >= pL.charAt(i)) mC = mChgColorHigh;
                else mC = mChgColorLow;

                SpannableStringBuilder bL = new SpannableStringBuilder(sL);
                ForegroundColorSpan ds1 = new ForegroundColorSpan(mC);
                bL.setSpan(ds1, i, bL.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                views.setTextViewText(R.id.test_lastp, bL);


            }
        }

        views.setTextViewText(R.id.test_chg, mQ.get_change() + " (" + mQ.get_cp() + " %)");
        views.setTextColor(R.id.test_chg, mColorSelected);

        // Reads the small chart that getData cached. When none exists, no image is set on this
        // fresh RemoteViews.
        Bitmap gB = ChartTaskUtils.getSmallChartFromCache(mContext, mQ.get_tik(), mQ.get_e());

        if (gB != null) {
            views.setImageViewBitmap(R.id.frame_image, gB);
        }

        // The tap target opens StockViewActivity with the exchange and ticker joined by "%3A" and
        // the whole quote as Gson JSON.
        Intent notificationIntent = new Intent(this, StockViewActivity.class);

        Gson gson = new Gson();
        String json = gson.toJson(mQ, gStk.class);

        // Each widget uses its own id as the request code, so with FLAG_UPDATE_CURRENT only that
        // widget's earlier extras are replaced.
        int uniqueId = widgetId;

        notificationIntent.putExtra("SOURCE", mQ.get_e() + "%3A" + mQ.get_tik());
        notificationIntent.putExtra("DATA", json);

        TaskStackBuilder stackBuilder1 = TaskStackBuilder.create(this);
        stackBuilder1.addParentStack(StockViewActivity.class);
        stackBuilder1.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent2 = stackBuilder1.getPendingIntent(uniqueId,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Only this stack, built with the activity's parent stack, is attached as the click
        // action.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(uniqueId,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.widget_layout, resultPendingIntent);

        // Replaces that widget's whole view with the one built here.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is used only through start commands.
        return null;
    }

    /**
     * Runs on the Timer thread and only posts to the handler, so RefreshNow always runs on the
     * main thread.
     */
    private class RefreshTimerTask extends TimerTask {

        public void run() {
            handler.post(new Runnable() {
                public void run() {

                    RefreshNow();
                }
            });
        }
    }

    /**
     * Holds a widget id and the quote whose previous price now equals its last price. It is posted
     * with postDelayed, and its run posts the repaint to the handler again.
     */
    private class fallbackRefresh extends TimerTask {
        gStk stock;
        int widgetId;

        public fallbackRefresh(int wId, gStk sQ) {
            widgetId = wId;
            stock = sQ;

        }

        public void run() {
            handler.post(new Runnable() {
                public void run() {

                    updateRemoteView(mContext, widgetId, stock);
                }
            });
        }
    }
}
