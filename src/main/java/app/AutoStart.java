package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On any broadcast it receives, it cancels the existing alarm and schedules it again, passing
 * 5*60*1000 = 300,000 ms.
 */
public class AutoStart extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmReceiver alarmReceiver = new AlarmReceiver();
		alarmReceiver.CancelAlarm(context);
		alarmReceiver.SetAlarm(context, 5 * 60 * 1000);
	}
}
