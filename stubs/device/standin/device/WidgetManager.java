// Part of the device stand-in: the home screen's widget manager. As on a phone, an update for a
// widget id that is no longer bound (its widget was removed) is ignored.
package standin.device;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

// named in robolectric.properties
@Implements(AppWidgetManager.class)
public class WidgetManager extends ShadowAppWidgetManager {
    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        if (getAppWidgetInfo(appWidgetId) != null) super.updateAppWidget(appWidgetId, views);
    }
}
