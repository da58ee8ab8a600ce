/*
 * Runs as a one-off background job that checks the user's price alerts and posts a notification
 * for each one that fires. doWork registers the notification channel, then, only when the device
 * is online, gathers the exchange/ticker keys of active alerts and starts a price update on the
 * AsyncTask pool. The update's callback compares each new last price against the matching alerts,
 * turns off and saves any alert that fires, and starts a per-ticker quote fetch. That fetch's
 * callback parses the chart data into a trend-line bitmap and builds a notification that opens
 * StockViewActivity. A one-count latch keeps doWork blocked until the alert check has run.
 */
package app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2Ticker;
import gv2.GV2Utils;
import gv2.PUS;

import helper.ClsAlert;
import helper.GStkBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import msnm.MCQ;
import msnm.MPAChart;

import net.AlertUtils;
import net.GV2OneTask;
import net.GV2OneTaskV2;
import net.UpdateIncV2;
import net.Utils;

public class WBGLAlertsOne extends Worker {

    private static final String TAG = "wsm/WBGLOne";
    private static final String CHANNEL_ID = "WSM";
    /**
     * Counted down once, in the price-update callback, whether or not any updates arrived; doWork
     * blocks on it so the job is not reported finished before alerts are checked.
     */
    private final CountDownLatch checked = new CountDownLatch(1);

    /**
     * Each delay gets its own unique work name, e.g. 15 minutes gives a tag ending "_15". With
     * REPLACE, enqueueing again with the same delay cancels the pending request and keeps only the
     * new one. Requests with different delays run side by side.
     */
    public static void startWBGLAlertsOne(Context context, WorkerParameters workerParams, int delayMinutes ) {
        String tag = "com.vatoobha.wsm_" + delayMinutes;

        OneTimeWorkRequest aWork = new OneTimeWorkRequest.Builder(WBGLAlertsOne.class).setInitialDelay(delayMinutes, TimeUnit.MINUTES).build();

        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork( tag, ExistingWorkPolicy.REPLACE, aWork );
    }

    public WBGLAlertsOne(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        createNotificationChannel(getApplicationContext());

        // When offline, no prices are fetched and the job still returns success, so nothing is
        // retried for this run.
        if( GStkBase.isOnline(getApplicationContext()) ){
            work_background_task();
            // The price update runs on the AsyncTask pool and alerts are checked in its callback,
            // so this waits for that check before the work counts as done.
            try {
                checked.await();
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }

        return Result.success();
    }

    /**
     * Builds keys in the same exchange-"%3A"-ticker form that checkAlerts matches against,
     * lowercased here. The match there ignores case, so the case difference is harmless.
     */
    private ArrayList<String> getAllActiveAlertTickerList() {
        List<ClsAlert> alertList = AlertUtils.GetAlertList(getApplicationContext());
        ArrayList<String> lstum = new ArrayList<>();
        for (int cc=0; cc<alertList.size(); cc++) {
            // source = EXCHG:TKR
            ClsAlert alert = alertList.get(cc);
            String source = alert.getExchg().toLowerCase(Locale.US) + "%3A" + alert.getTkr().toLowerCase(Locale.US);
            if ( alert.isActive() ){
                lstum.add( source );
            }
        }

        // remove dups if any
        HashSet hs = new HashSet(lstum);
        // Copying through a HashSet drops duplicates from several alerts on one ticker, so each
        // ticker is requested once; the list order after this is not kept.
        lstum.clear();
        lstum.addAll(hs);

        return lstum;
    }

    private void work_background_task() {
        final Context appContext = getApplicationContext();
        ArrayList<String> lstum = getAllActiveAlertTickerList();
        // get price updates for all tickers with an active alert
        UpdateIncV2 updTask = new UpdateIncV2(appContext, lstum, false, new UpdateIncV2.UpdateIncV2Callback() {
            @Override
            public void onComplete(ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> updObjList, ArrayList<gStk> stkList) {
                // A null or empty update list skips the check, but the latch below is still
                // released so doWork can return.
                if (updObjList != null) {
                    if (updObjList.size() > 0) {
                        checkAlerts(appContext, updObjList );
                    }
                }
                checked.countDown();
            }

        });
        updTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the update task's callback thread. Alerts whose ticker has no mapping in the stored
     * ticker maps are skipped.
     */
    private void checkAlerts( Context context, ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> updObjList ){
        // check if there are alerts that are triggered
        List<ClsAlert> alertList = AlertUtils.GetAlertList(context);
        ArrayList<GV2Ticker> gtl = GV2Utils.getMaps(context);

        // walk through the update object list
        for (PUS.PriceUpdates.GtickerV2FUpdObj gtfuo : updObjList) {
            // check for alert
            double updatedLastPrice = gtfuo.getPrice().getLast_price_dbl();
            String tm = gtfuo.getTicker_mid();
            // Looks up the exchange/ticker key for the update's ticker id in the loaded maps; an
            // empty result means the update cannot be tied to any alert.
            String e_t = GV2Ticker.getE_T(gtfuo.getTicker_mid(), gtl );
            if (TextUtils.isEmpty(e_t)) {
                continue;
            }

            // compare and get
            for( ClsAlert alt: alertList ) {
                if (!alt.isActive()) {
                    continue;
                }
                String tkr = alt.getTkr();
                // One price update can fire several alerts on the same ticker, e.g. a "> 100" and
                // a "> 120" alert both fire when the last price is 125.
                if( e_t.equalsIgnoreCase(alt.getExchg() + "%3A" + tkr) ){
                    // found match
                    int trigType = alt.getTrigType();
                    // Type 0 fires above the trigger value and type 2 below it. Any other type is
                    // never fired here. The comparisons are strict, so a price equal to the
                    // trigger does not fire.
                    switch (trigType) {
                        case 0:
                            // greater than
                            if (updatedLastPrice > alt.getTrigVal()) {
                                Log.d(TAG, "alert: " + e_t + ":" + updatedLastPrice + " > " + alt.getTrigVal() );
                                getDateForAlert(context, alt, tm, updatedLastPrice );
                                // The alert object belongs to alertList, so turning it off and
                                // saving the whole list makes it fire only once. The list is saved
                                // again after each alert that fires.
                                alt.setActive(false);
                                AlertUtils.SaveAlertList(context, alertList);
                            }
                            break;
                        case 2:
                            // less than
                            if (updatedLastPrice < alt.getTrigVal()) {
                                Log.d(TAG, "alert: " + e_t + ":" + updatedLastPrice + " < " + alt.getTrigVal() );
                                getDateForAlert(context, alt, tm, updatedLastPrice );
                                alt.setActive(false);
                                AlertUtils.SaveAlertList(context, alertList);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fetches fresh quote data for one triggered alert's ticker and only then builds the
     * notification. If the fetch returns no stock, the alert is already turned off and saved, yet
     * no notification appears.
     */
    private void getDateForAlert(final Context appContext, final ClsAlert alert, String tm, final double price  ) {
        GV2OneTaskV2 gt7t = new GV2OneTaskV2(appContext, alert.getExchg() + "%3A" + alert.getTkr(), tm, new GV2OneTaskV2.GV2OneTaskV2Callback() {
            @Override
            public void onComplete(gStk stk) {
                if (stk != null) {
                    getDataWithChartForAlert(appContext, stk, alert, price);
                }
                else{
                    Log.e(TAG, "getDateForAlert, no data");
                }
            }
        });

        // This second task is built with a callback that also leads to the notification, but only
        // gt7t is started below.
        GV2OneTask gt77t = new GV2OneTask(appContext, alert.getExchg() + "%3A" + alert.getTkr(), tm, new GV2OneTask.GV2OneCallback() {
            @Override
            public void onComplete(ArrayList<gStk> lstStk) {
                if (lstStk != null) {
                    if (lstStk.size() > 0) {
                        getDataWithChartForAlert(appContext, lstStk.get(0), alert, price);
                    }
                }
            }
        });

        gt7t.start_background();
    }

    /**
     * Builds a notification only when the stock carries non-empty chart JSON that parses to a
     * non-null object. Bad JSON and running out of memory while parsing or drawing are logged and
     * swallowed, and no notification is shown in those cases.
     */
    private void getDataWithChartForAlert(final Context appContext, final gStk stk, ClsAlert alert, double price ){
        // deserialize the chart data received and build the notification with its trend line
        String trendstr = stk.get_s();

        Gson gson = null;
        if (!TextUtils.isEmpty(trendstr)) {
            try {
                gson = new Gson();
                MCQ mcq = gson.fromJson( trendstr, MCQ.class );
                if (mcq != null) {
                    setNotification(appContext, stk, alert, price, MPAChart.getTrendLine(appContext, mcq));
                } else {
                    Log.e(TAG, "null mcq");
                }
            } catch (JsonSyntaxException ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, oom.toString());
                oom.printStackTrace();
            }
        }
    }

    private void setNotification(Context context, gStk stk, ClsAlert alert, double price, Bitmap b) {
        // Falls back to the launcher icon as the large image when no trend-line bitmap was drawn.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        if( b != null ){
            bmp = b;
        }
        else{
            Log.d(TAG, "null chart bitmap");
        }
        int cR = ContextCompat.getColor(context, R.color.Green);
        int cL = ContextCompat.getColor(context, R.color.Red);
        int cRm = ContextCompat.getColor(context, R.color.green_400);
        int cLm = ContextCompat.getColor(context, R.color.red_400);

        String tkr = alert.getTkr();
        double tVal = alert.getTrigVal();
        String tdesc = AlertSetupActivity.decimalFormat.format(tVal);
        String txtTitle = "";
        // Only type 0 is treated as "greater than"; every other type gets the "<" title and the
        // red colours, which replace the green pair.
        if( alert.getTrigType() == 0) { // 0 - greater than, otherwise less than
            // green
            txtTitle = tkr + " > " + tdesc;
        }
        else{
            // red
            txtTitle = tkr + " < " + tdesc;
            cR = cL;
            cRm = cLm;
        }

        // The same colour span is attached to both the title and the body text, so both take the
        // colour chosen above.
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(cR);
        Spannable spanRed = new SpannableStringBuilder(txtTitle);
        spanRed.setSpan(fcsRed, 0, txtTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        String txtBigText = alert.getTName() + "";
        Spannable spanBigText = new SpannableStringBuilder(txtBigText);
        spanBigText.setSpan(fcsRed, 0, txtBigText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The whole stock record goes into the tap intent as JSON under "DATA", with the
        // exchange/ticker key under "SOURCE", for StockViewActivity to read.
        String stkData = new Gson().toJson( stk, gStk.class );
        Random rnd = new Random();
        int notificationId = rnd.nextInt();
        /// set up tap event pending intent
        Intent i = new Intent(context, StockViewActivity.class);
        i.putExtra("SOURCE", alert.getExchg() + "%3A" + alert.getTkr() );
        i.putExtra("DATA", stkData);

        // The stack builder object will contain an artificial back stack for the
        // started Activity. This ensures that navigating backward from the Activity
        // leads out of your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(StockViewActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(i);
        // The random id is used as the request code, so two alert notifications rarely share a
        // PendingIntent. FLAG_IMMUTABLE keeps the intent from being changed after it is handed to
        // the system.
        PendingIntent pIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String sTne = Utils.getAlertTone(context);
        Uri uri = null;
        // An empty tone preference means the channel's default sound is used. Otherwise the parsed
        // URI is set as the notification's own sound.
        if( !sTne.equals("") ){
            try {
                uri = Uri.parse(sTne);
            }
            catch (Exception ex){
                Log.e(TAG, "Uri parse error:" + sTne);
            }
        }

        NotificationCompat.Builder noti = new NotificationCompat.Builder( getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setContentTitle(spanRed)
                .setContentText(spanBigText)
                .setContentIntent(pIntent)
                .setLargeIcon(bmp)
                .setAutoCancel(true)
                .setColor( cRm );

        if( uri != null ){
            noti.setSound(uri);
        }
        else{
            noti.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A fresh random id means each alert posts its own notification instead of replacing an
        // earlier one.
        notificationManager.notify(new Random().nextInt(), noti.build());
    }

    /**
     * Runs at the start of every job. Creating a channel that already exists with the same id does
     * not add a second one.
     */
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
