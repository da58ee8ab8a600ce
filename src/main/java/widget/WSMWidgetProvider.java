/*
 * Receives the app widget broadcasts and hands each one to WidgetService as a started-service
 * intent. A CALL_TYPE extra tells the service which job to do: none for a routine update, a delete
 * for removed widget ids, and a stop when the last widget goes. Each start is wrapped so that an
 * IllegalStateException, which Android throws when an app in the background may not start a
 * service, is logged and the event dropped instead of crashing the receiver.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WSMWidgetProvider extends AppWidgetProvider {
    private static final String Tag = "WSMWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The intent carries no CALL_TYPE and no ids, so the service gets a bare start for this
        // update and appWidgetIds is not passed on.
        Intent serviceintent = new Intent(context, WidgetService.class);
        try {
            context.startService(serviceintent);
        } catch (IllegalStateException ex) {
            Log.e(Tag, ex.toString());
        }
        // widget update by service
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Intent serviceintent = new Intent(context.getApplicationContext(), WidgetService.class);
        serviceintent.putExtra("CALL_TYPE", WidgetConfigure.CALL_TYPE_DELETE_WIDGET);
        // The whole array of removed ids goes under "appWidgetIds", so one start covers every
        // widget deleted in this broadcast.
        serviceintent.putExtra("appWidgetIds", appWidgetIds);
        try {
            context.getApplicationContext().startService(serviceintent);
        } catch (IllegalStateException ex) {
            Log.e(Tag,ex.toString());
        }
    }

    @Override
    public void onDisabled(Context context) {
        Intent serviceintent = new Intent(context.getApplicationContext(), WidgetService.class);
        // Sent when the last widget of this provider is gone, before super.onDisabled runs.
        serviceintent.putExtra("CALL_TYPE", WidgetConfigure.CALL_TYPE_STOP_SERVICE);
        try {
            context.getApplicationContext().startService(serviceintent);
        } catch (IllegalStateException ex) {
            Log.e(Tag, ex.toString());
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }
}
