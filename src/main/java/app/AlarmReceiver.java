/*
 * Schedules and cancels a repeating, inexact broadcast that AlarmManager sends back to this
 * receiver. SetAlarm and CancelAlarm build the same PendingIntent (same target class, request code
 * 0 and flags), which is what lets CancelAlarm find and remove the alarm that SetAlarm registered.
 */
package app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public void SetAlarm(Context context, long initalDelayMillis) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        // With ELAPSED_REALTIME the second argument is an absolute time since boot, not a delay,
        // and the alarm does not wake a sleeping device; the repeat interval is 60*60*1000 =
        // 3,600,000 ms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, initalDelayMillis, 60 * 60 * 1000, pi); // no faster than 1 hour
    }

    public void SetAlarm(Context context) {
        SetAlarm(context, 100);
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
