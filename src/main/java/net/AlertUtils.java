/*
 * Stores the alert list in shared preferences as a JSON array of strings, one per alert, each made
 * by ClsAlert.toStr and turned back into an alert by the ClsAlert string constructor. The other
 * checks combine that list with the alert settings in Utils to decide whether alert processing
 * should run and whether the current local time falls inside the configured daily window.
 */
package net;

import android.content.Context;

import helper.ClsAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlertUtils {

    private static final String PREFS_ALERT_FILE_NAME = "com.jalrovan.worldstockmarket.gf.AlertPrefs";

    private static final String PREFS_ALERT_LIST = "Alerts";

    /**
     * A null list throws NullPointerException, which is caught, leaving the stored list unchanged.
     */
    public static void SaveAlertList(Context context, List<ClsAlert> alerts) {
        try {
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < alerts.size(); i++)
                jArray.put(alerts.get(i).toStr());
            String alertsArry = jArray.toString();
            context.getSharedPreferences(PREFS_ALERT_FILE_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_ALERT_LIST, alertsArry).apply(); // Commit the edits in background
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static List<ClsAlert> GetAlertList(Context context) {
        // A missing entry reads as an empty array and gives an empty list; if parsing fails
        // partway, the alerts read before the failure are still returned.
        String savedAlerts = context.getSharedPreferences(PREFS_ALERT_FILE_NAME, Context.MODE_PRIVATE).getString(PREFS_ALERT_LIST, "[]");
        List<ClsAlert> alerts = new ArrayList<>();

        try {
            JSONArray json = new JSONArray(savedAlerts);
            if (json.length() > 0) {
                for (int i = 0; i < json.length(); i++) {
                    String alrtStr = json.getString(i);
                    alerts.add(new ClsAlert(alrtStr));
                }
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return alerts;
    }

    /**
     * check Active alerts. complexity O(n)
     */
    public static boolean shouldStartAlerts(Context context) {
        // Any exception while reading the settings or the alerts gives false.
        try {
            if (Utils.isAlertsEnabled(context) && isAlertActive(context) ) {
                return true;
            }else{
                return false;
            }

        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isAlertActive(Context context) {
        // Loads and rebuilds the whole stored list on each call, stopping at the first active
        // alert.
        List<ClsAlert> alerts = AlertUtils.GetAlertList(context);
        for (ClsAlert a :alerts){
            if (a.isActive())
                return true;
        }
            return false;
    }

    /**
     * Check between window start and end, inclusive.
     */
    public static boolean isWindowActive(Context context)
    {
        // Start and end are minutes from midnight, compared by hour and then by minute; e.g. start
        // 540 and end 1050 give 9:00 to 17:30, so 17:30 is inside and 17:31 is not. Returns false
        // whenever alerts are disabled.
        final boolean enabled = Utils.isAlertsEnabled(context);
        final int alertStartMinutesFromMidNight = Utils.getAlertStartTime(context);
        final int alertEndMinutesFromMidNight = Utils.getAlertEndTime(context);
        if (enabled){
            Date date = new Date();
            int h = date.getHours();
            int m = date.getMinutes();

            int start_h = alertStartMinutesFromMidNight/60;
            int start_m = alertStartMinutesFromMidNight%60;
            if (h < start_h) return false;
            if (h == start_h && m < start_m) return false;

            int end_h = alertEndMinutesFromMidNight/60;
            int end_m = alertEndMinutesFromMidNight%60;
            if (h > end_h) return false;
            if (h == end_h && m > end_m) return false;

            return true;
        }
        return false;
    }
}
