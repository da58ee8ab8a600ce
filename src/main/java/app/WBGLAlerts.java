/*
 * Runs as a WorkManager periodic job that checks three conditions: alerts are enabled, the current
 * time is inside the configured alert window, and at least one stored alert is active. When all
 * three hold, it starts WBGLAlertsOne four times with the values 1, 5, 9 and 13. startWBGLAlerts
 * schedules the job under one unique name with REPLACE, so repeated calls keep a single schedule.
 */
package app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import helper.ClsAlert;

import java.util.List;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.AlertUtils;
import net.Utils;

public class WBGLAlerts extends Worker {
    /**
     * Used both as the unique work name and as the request tag.
     */
    private static final String UniqueWorkname = "com.vatoobha.wsm.wbglalerts";
    private static final String TAG = "wsm/WBGLA";
    /**
     * 15 minutes is the shortest period WorkManager accepts for periodic work.
     */
    private static final int REPEAT_INTERVAL_MIN = 15;
    private static final int INIT_DELAY_MIN = 0;


    public static void startWBGLAlerts(Context context, WorkerParameters params) {
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(WBGLAlerts.class, REPEAT_INTERVAL_MIN, TimeUnit.MINUTES)
                        .setInitialDelay(INIT_DELAY_MIN, TimeUnit.MINUTES)
                        .addTag(UniqueWorkname)
                        .build();
        Context appcontext = context.getApplicationContext();
        try {
            // REPLACE cancels any schedule already queued under this name and enqueues this
            // request, so with zero initial delay the first run can start right away.
            WorkManager.getInstance(appcontext).enqueueUniquePeriodicWork(UniqueWorkname, ExistingPeriodicWorkPolicy.REPLACE, request);
        } catch (Exception ex) {
            // scheduling failures are ignored
        }
    }

    public WBGLAlerts(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean alerts_enabled = Utils.isAlertsEnabled(context);
        // && short-circuits, so the alert list is loaded only when alerts are enabled and the time
        // is inside the window.
        if(alerts_enabled && isWindowActive(context) && isAlertActive(context)){
            WBGLAlertsOne.startWBGLAlertsOne(context, null, 1);
            WBGLAlertsOne.startWBGLAlertsOne(context, null, 5);
            WBGLAlertsOne.startWBGLAlertsOne(context, null, 9);
            WBGLAlertsOne.startWBGLAlertsOne(context, null, 13);
        }
        // Success is returned on every path, so WorkManager keeps the periodic schedule without
        // retrying.
        return Result.success();
    }

    private boolean isAlertActive(Context context){
        List<ClsAlert> arr_clsalerts = AlertUtils.GetAlertList(context);
        // An empty list returns false.
        for( ClsAlert one: arr_clsalerts){
            if( one.isActive() ){
                return true;
            }
        }
        return false;
    }

    private boolean isWindowActive(Context context){
        boolean alerts_enabled = Utils.isAlertsEnabled(context);
        int alert_start = Utils.getAlertStartTime(context);
        int alert_end = Utils.getAlertEndTime(context);

        if(!alerts_enabled) return false;

        Date today = new Date();
        int hours = today.getHours();
        int mins = today.getMinutes();

        // alert times are stored as minutes since midnight
        int alertstart_hours = alert_start/60;
        int alertstart_mins = alert_start%60;

        // Both bounds are inclusive to the minute. For example, start 540 and end 1020 give 9:00
        // to 17:00: 17:00 passes, while 17:01 fails because hours equal 17 and 1 > 0.
        if(hours < alertstart_hours) return false;
        if(hours == alertstart_hours && mins < alertstart_mins ) return false;

        int alertend_hours = alert_end/60;
        int alertend_mins = alert_end%60;


        if(hours > alertend_hours) return false;
        if(hours == alertend_hours && mins > alertend_mins ) return false;

        return true;
    }
}
