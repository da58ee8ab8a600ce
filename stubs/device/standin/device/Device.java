// Part of the device stand-in (stubs/device): the phone, its system and a person's fingers, played by Robolectric.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.data.DataStandIn;
import vlib.WSMVolley;

/**
 * The device starts the data stand-in, starts the app's components as the manifest declares them (launcher, deep link, broadcast,
 * widget host, notification tap), keeps the activity stack, runs started services, takes a
 * person's steps ({@link #run}) and tells what the screen shows ({@link #screen}).
 */
public class Device {
    private static final String NS = "http://schemas.android.com/apk/res/android";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final PackageManager pm = app.getPackageManager();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> widgets = new ArrayList<>();
    private int widgetIds;
    private Intent asked;
    private int askedRequest;
    private Entry askedBy;
    private NetworkInfo network;
    private int toasts;
    private int startId;
    private View focused;

    /** A step that names nothing on screen: the person's slip, not the app's. */
    public static class Miss extends RuntimeException {
        Miss(String message) {
            super(message);
        }
    }

    private static class Entry {
        ActivityController<?> c;
        int request = -1;
        IntConsumer host;
    }

    /** Powers the device on: data stand-in up, content providers installed, nothing on screen. */
    public static Device on() throws Exception {
        if (current != null) current.off();
        DataStandIn.start();
        if (pending != null) pending.clear(); // an earlier test's replies are never delivered
        else { // the app's one Volley queue: its requests from queued to delivered
            pending = ConcurrentHashMap.newKeySet();
            WSMVolley.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((r, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.add(r);
                else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(r);
            });
        }
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        NavigationMode.gesture = false;
        DataStandIn.reset();
        Device d = new Device();
        d.installProviders();
        Tones.install();
        return current = d;
    }

    private static Device current;
    private static Set<Object> pending;

    // The process of an earlier power-on in this JVM ends: its activities and services are destroyed,
    // so their timers stop.
    private void off() {
        for (ActivityController<?> c : stack.stream().map(e -> e.c).collect(java.util.stream.Collectors.toList())) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
        for (ServiceController<?> c : services.values()) {
            try {
                c.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Powers off: the activities and services of this power-on end, so their timers stop. */
    public static void end() {
        if (current != null) current.off();
        current = null;
    }

    /** Powers on and opens the app from the launcher. */
    public static Device boot() throws Exception {
        return on().launch();
    }

    // Android installs the manifest's providers when the process starts; Robolectric does not.
    // This JVM may have run the app before: clear what such a provider left in static fields.
    private void installProviders() throws Exception {
        ProviderInfo[] providers = pm.getPackageInfo(pkg, PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        clearStatic("androidx.startup.AppInitializer", "sInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        for (ProviderInfo p : providers) {
            ProviderInfo info = pm.getProviderInfo(new ComponentName(pkg, p.name), PackageManager.GET_META_DATA);
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    private static void clearStatic(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    // ---- ways in ----

    /** The launcher icon: the manifest's MAIN/LAUNCHER activity, unless the app's task is open. */
    public Device launch() {
        if (stack.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo r = pm.queryIntentActivities(i, 0).get(0);
            start(i.setClassName(pkg, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
        }
        return settle();
    }

    /** A link tapped in a browser or another app. */
    public Device deeplink(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
        return settle();
    }

    /** A system broadcast, e.g. android.intent.action.BOOT_COMPLETED. */
    public Device broadcast(String action) {
        app.sendBroadcast(new Intent(action.contains(".") ? action : "android.intent.action." + action));
        return settle();
    }

    /** The home screen adds the app's widget: bind an id, run its configure activity, then update. */
    public Device widgetAdd() throws Exception {
        ActivityInfo r = pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(pkg), PackageManager.GET_META_DATA).get(0).activityInfo;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, r.name);
        XmlResourceParser x = app.getResources().getXml(r.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (x.next() != XmlResourceParser.START_TAG) { }
        String configure = x.getAttributeValue(NS, "configure");
        info.initialLayout = x.getAttributeResourceValue(NS, "initialLayout", 0);
        int id = ++widgetIds;
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        widgets.add(id);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        if (configure == null) app.sendBroadcast(update);
        else start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(pkg, configure.startsWith(".") ? pkg + configure : configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1,
                code -> { if (code == Activity.RESULT_OK) app.sendBroadcast(update); else widgets.remove((Integer) id); });
        return settle();
    }

    /** A finger on the n-th widget (1 = first): the home screen sends the click intent the app set on its view. */
    public Device widgetTap(int n) {
        View v = find(View.class, widget(n), View::hasOnClickListeners);
        if (v == null) throw new Miss("widget " + n + " answers no tap");
        v.performClick();
        return settle();
    }

    /** The n-th widget dragged off the home screen: its id is deleted, and the provider is disabled after the last one. */
    public Device widgetRemove(int n) throws Exception {
        if (n < 1 || n > widgets.size()) throw new Miss("no widget " + n);
        int id = widgets.remove(n - 1);
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        ComponentName provider = m.getAppWidgetInfo(id).provider;
        Field bound = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos"); // the host unbinds the id
        bound.setAccessible(true);
        ((Map<?, ?>) bound.get(shadowOf(m))).remove(id);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (widgets.isEmpty()) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        return settle();
    }

    /** Taps the n-th posted notification (1 = first). */
    public Device tapNotification(int n) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] all = shadowOf(nm).getActiveNotifications();
        if (n < 1 || n > all.length) throw new Miss("no notification " + n);
        StatusBarNotification s = all[n - 1];
        s.getNotification().contentIntent.send();
        if ((s.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
        return settle();
    }

    /**
     * The other app that the app started for a result answers as that app would: "ok <uri>" (a
     * ringtone picker puts the picked tone in its extra, other pickers in the data) or "cancel".
     */
    public Device answer(String a) {
        String[] q = a.trim().split("\\s+", 2);
        if (asked == null || !stack.contains(askedBy)) throw new Miss("no other app was asked for a result");
        Intent data = null;
        if (q.length > 1) {
            Uri u = Uri.parse(q[1]);
            data = RingtoneManager.ACTION_RINGTONE_PICKER.equals(asked.getAction())
                    ? new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, u) : new Intent().setData(u);
        }
        shadowOf(askedBy.c.get()).callOnActivityResult(askedRequest, q[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        asked = null;
        return settle();
    }

    /** The phone's system navigation: gestures, or the three buttons. */
    public Device navigation(boolean gesture) {
        NavigationMode.gesture = gesture;
        return this;
    }

    /** Network off: the phone reports no active network and requests to the data stand-in fail; on: back. */
    public Device network(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (!on && cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
        DataStandIn.online(on);
        return settle();
    }

    /** The market moves: from now on the data stand-in gives this price for the symbol. */
    public Device price(String symbol, double price) {
        if (!DataStandIn.price(symbol, price)) throw new Miss("the data stand-in has no " + symbol);
        return this;
    }

    // ---- a person's steps ----

    /** Runs one script step; see README "Start the app". */
    public Device run(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 2);
        String a = p.length > 1 ? p[1].trim() : "";
        switch (p[0]) {
            case "": return this;
            case "tap": return tap(a);
            case "longpress": return longPress(a);
            case "drag": { List<String> q = words(a); return drag(q.get(0), q.get(1)); }
            case "swipe": { int k = a.lastIndexOf(' '); return swipe(a.substring(0, k), a.substring(k + 1).equals("left")); }
            case "type": { String[] q = a.split("\\s+", 2); return type(q[0], q.length > 1 ? q[1] : ""); }
            case "menu": return menu(a);
            case "drawer": return drawer();
            case "dialog": return dialog(a);
            case "back": return back();
            case "wait": return idle(Double.parseDouble(a), Double.parseDouble(a) <= 60);
            case "screenshot": return screenshot(a);
            case "launch": return launch();
            case "deeplink": return deeplink(a);
            case "broadcast": return broadcast(a);
            case "widget": {
                String[] q = a.split("\\s+");
                int n = q.length > 1 ? Integer.parseInt(q[1]) : 1;
                return q[0].equals("tap") ? widgetTap(n) : q[0].equals("remove") ? widgetRemove(n) : widgetAdd();
            }
            case "notification": { String[] q = a.split("\\s+"); return tapNotification(q.length > 1 ? Integer.parseInt(q[1]) : 1); }
            case "answer": return answer(a);
            case "navigation": return navigation(a.equals("gesture"));
            case "network": return network(a.equals("on"));
            case "price": { String[] q = a.split("\\s+"); return price(q[0], Double.parseDouble(q[1])); }
            default:
                if (p[0].startsWith("#")) return this;
                throw new Miss("unknown step: " + line);
        }
    }

    // Words of a step; a text with spaces stands in double quotes: drag "Apple Inc" GOOGL
    private static List<String> words(String a) {
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(a);
        while (m.find()) l.add(m.group(1) != null ? m.group(1) : m.group(2));
        return l;
    }

    /** Reads steps until the end, printing each step and then the screen. */
    public void play(BufferedReader in, PrintStream out) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            out.println("> " + line.trim());
            try {
                run(line);
            } catch (Miss m) {
                out.println("! " + m.getMessage());
            }
            out.print(screen());
            out.flush();
        }
    }

    /** "tap <id or text> [#n] [xN]": the n-th match (1 = first), N times in quick succession. */
    public Device tap(String key) {
        Matcher m = Pattern.compile("(.*?)(?:\\s+x(\\d+))?").matcher(key.trim());
        m.matches();
        View v = pick(m.group(1));
        for (int k = m.group(2) == null ? 1 : Integer.parseInt(m.group(2)); k > 0; k--) {
            press(v);
            ShadowLooper.idleMainLooper();
        }
        return settle();
    }

    // "<id or text> [#n]": the n-th match on screen (1 = first)
    private View pick(String key) {
        Matcher m = Pattern.compile("(.*?)(?:\\s+#(\\d+))?").matcher(key.trim());
        m.matches();
        return need(m.group(1), false, m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
    }

    private Device click(View v) {
        press(v);
        return settle();
    }

    // A tap lands on the view and goes to the nearest one that handles it; a disabled one takes it and does nothing.
    private void press(View v) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.getParent() instanceof AdapterView && !t.hasOnClickListeners()) {
                AdapterView<?> av = (AdapterView<?>) t.getParent();
                int pos = av.getPositionForView(t);
                av.performItemClick(t, pos, av.getItemIdAtPosition(pos));
                return;
            }
            if (t.hasOnClickListeners() || t.isClickable()) {
                if (t.isEnabled()) t.performClick();
                return;
            }
            if (t.getParent() instanceof RecyclerView) { // a row that only its list's touch listener answers: a finger down and up
                RecyclerView rv = (RecyclerView) t.getParent();
                float x = t.getX() + 5, y = t.getY() + 5;
                long now = SystemClock.uptimeMillis();
                rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        if (v.isEnabled()) v.performClick();
    }

    /** "longpress <id or text> [#n]". */
    public Device longPress(String key) {
        View v = pick(key);
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (!t.isEnabled() && (t.isLongClickable() || t.isClickable())) return settle();
            if (t.getParent() instanceof AdapterView && ((AdapterView<?>) t.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> av = (AdapterView<?>) t.getParent();
                int pos = av.getPositionForView(t);
                av.getOnItemLongClickListener().onItemLongClick(av, t, pos, av.getItemIdAtPosition(pos));
                return settle();
            }
            if (t.isLongClickable()) {
                t.performLongClick();
                return settle();
            }
        }
        return settle();
    }

    /** A finger held on the first view until the long press, moved onto the second, and lifted. */
    public Device drag(String from, String to) {
        View a = pick(from), b = pick(to);
        float[] p = centre(a), q = centre(b);
        float dx = q[0] - p[0], dy = q[1] - p[1];
        // a little past the target's centre, so the held row lies over it
        return stroke(a.getRootView(), p, dx + Math.signum(dx) * b.getWidth() / 4f, dy + Math.signum(dy) * b.getHeight() / 4f, 1);
    }

    /** A finger put on the view and flung to the left or right over most of the screen's width. */
    public Device swipe(String key, boolean left) {
        View v = pick(key);
        float dx = v.getRootView().getWidth() * 0.8f;
        return stroke(v.getRootView(), centre(v), left ? -dx : dx, 0, 0);
    }

    private Device stroke(View root, float[] p, float dx, float dy, double hold) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        idle(hold);
        for (int k = 1; k <= 10; k++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p[0] + dx * k / 10, p[1] + dy * k / 10, 0));
            // a few frames; a row held past the list's edge scrolls it on every frame, so the looper is never idle
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (int n = 0; n < 50 && !main.isIdle(); n++) main.runOneTask();
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy, 0));
        return settle();
    }

    private static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    public Device type(String key, String text) {
        TextView v = (TextView) need(key, false, 1);
        v.requestFocus();
        v.setText(text);
        return settle();
    }

    /** Picks an item of the top activity's options menu (action bar or overflow) by title or id. */
    public Device menu(String key) {
        Toolbar bar = find(Toolbar.class, front());
        if (bar == null) throw new Miss("no action bar");
        Menu m = bar.getMenu();
        MenuItem item = menuItem(m, key, idOf(key));
        if (item == null || !item.isVisible() || !item.isEnabled()) throw new Miss("no menu item " + key);
        m.performIdentifierAction(item.getItemId(), 0);
        return settle();
    }

    private static MenuItem menuItem(Menu m, String key, int id) {
        for (int k = 0; k < m.size(); k++) {
            MenuItem i = m.getItem(k);
            if (i.getItemId() == id || key.equalsIgnoreCase(String.valueOf(i.getTitle()))) return i;
            MenuItem s = i.hasSubMenu() ? menuItem(i.getSubMenu(), key, id) : null;
            if (s != null) return s;
        }
        return null;
    }

    /** Opens the navigation drawer of the top activity. */
    public Device drawer() {
        DrawerLayout drawer = find(DrawerLayout.class, front());
        if (drawer == null) throw new Miss("no drawer");
        drawer.openDrawer(GravityCompat.START);
        return settle();
    }

    /** Taps a button or list item of the open dialog. */
    public Device dialog(String text) {
        return click(need(text, true, 1));
    }

    /** The Back key, delivered to the window in front. */
    public Device back() {
        List<View> w = windows();
        if (w.isEmpty()) return settle();
        View front = w.get(w.size() - 1);
        front.requestFocusFromTouch(); // a finger's last touch left the window in touch mode
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle();
    }

    /** Lets time pass: the main looper runs its due messages while background threads work. */
    public Device idle(double seconds) {
        return idle(seconds, false);
    }

    /** With realTime, the time passes in real time too (the app's java.util.Timers run on it). */
    private Device idle(double seconds, boolean realTime) {
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            frame();
            try {
                Thread.sleep(realTime ? 100 : 10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            follow();
        } while (SystemClock.uptimeMillis() < end);
        return this;
    }

    /** Saves a PNG of the screen: the top activity's window and the windows in front of it. */
    public Device screenshot(String file) throws IOException {
        View decor = front();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View w : windows()) {
            c.save();
            if (w != decor) {
                c.drawColor(0x99000000);
                c.translate((b.getWidth() - w.getWidth()) / 2f, (b.getHeight() - w.getHeight()) / 2f);
            }
            w.draw(c);
            c.restore();
        }
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        events.add("screenshot saved: " + file);
        return this;
    }

    // ---- what the device does between steps ----

    private Device settle() {
        idle(1);
        // A person waits while the app loads (at most 20 s), or Back and taps only reach a loading dialog.
        // Once busy, three quiet looks in a row: a reply's callback may be about to send the next request.
        for (long end = System.currentTimeMillis() + 20000, quiet = busy() ? 0 : 3; quiet < 3 && System.currentTimeMillis() < end; ) {
            idle(0.1, true);
            quiet = busy() ? 0 : quiet + 1;
        }
        return this;
    }

    private boolean busy() {
        return loading() || !pending.isEmpty() || DataStandIn.busy();
    }

    private boolean loading() {
        List<View> w = windows();
        for (int k = 1; k < w.size(); k++) if (find(ProgressBar.class, w.get(k)) != null) return true;
        return false;
    }

    // The window manager gives input focus to the front focusable window; the display draws the
    // windows, which moves scrolls and drawer slides on.
    private void frame() {
        View f = null;
        for (View w : windows()) {
            if ((((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) f = w;
        }
        if (f != focused) {
            if (focused != null && focused.getViewRootImpl() != null) focused.getViewRootImpl().windowFocusChanged(false);
            if (f != null) f.getViewRootImpl().windowFocusChanged(true);
            focused = f;
        }
        for (View w : windows()) {
            if (w.getWidth() == 0) continue;
            Picture p = new Picture();
            w.draw(p.beginRecording(w.getWidth(), w.getHeight()));
            p.endRecording();
        }
    }

    // Follows the app: activities it started or finished, services it started or stopped.
    private void follow() {
        ShadowLooper.idleMainLooper();
        for (boolean changed = true; changed; ShadowLooper.idleMainLooper()) {
            changed = false;
            List<IntentForResult> list = new ArrayList<>();
            for (IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) list.add(r);
            shadowOf(app).clearNextStartedActivities();
            Collections.reverse(list);
            for (IntentForResult r : list) {
                start(r.intent, r.requestCode, null);
                changed = true;
            }
            for (int k = stack.size() - 1; k >= 0 && !changed; k--) {
                if (stack.get(k).c.get().isFinishing()) {
                    pop(k);
                    changed = true;
                }
            }
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; changed = true) startService(s);
            for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; changed = true) stopService(s.getComponent());
            for (Map.Entry<String, ServiceController<?>> s : new ArrayList<>(services.entrySet())) {
                if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
                    stopService(new ComponentName(pkg, s.getKey()));
                    changed = true;
                }
            }
        }
    }

    private void start(Intent intent, int request, IntConsumer host) {
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null || !pkg.equals(ri.activityInfo.packageName)) {
            started.add(describe(intent));
            events.add("started for another app: " + describe(intent));
            if (request >= 0 && !stack.isEmpty()) { // its answer comes with the step "answer"
                asked = intent;
                askedRequest = request;
                askedBy = stack.get(stack.size() - 1);
            }
            return;
        }
        Intent i = new Intent(intent).setClassName(pkg, ri.activityInfo.name);
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) pop(stack.size() - 1);
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean singleTop = ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (top != null && singleTop && top.c.get().getClass().getName().equals(ri.activityInfo.name)) {
            top.c.pause().newIntent(i).resume();
            return;
        }
        if (top != null) top.c.pause();
        Entry e = new Entry();
        e.request = request;
        e.host = host;
        try {
            e.c = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), i);
        } catch (ClassNotFoundException x) {
            throw new IllegalStateException("manifest names a missing activity: " + ri.activityInfo.name, x);
        }
        stack.add(e);
        e.c.setup();
        if (top != null) top.c.stop();
    }

    private void pop(int k) {
        Entry e = stack.remove(k);
        Activity a = e.c.get();
        if (k < stack.size()) {
            e.c.destroy();
            return;
        }
        e.c.pause();
        if (k > 0) {
            ActivityController<?> caller = stack.get(k - 1).c;
            caller.restart();
            if (e.request >= 0) shadowOf(caller.get()).callOnActivityResult(e.request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            caller.resume();
        }
        e.c.stop().destroy();
        if (e.host != null) e.host.accept(shadowOf(a).getResultCode());
    }

    private void startService(Intent intent) {
        ResolveInfo ri = pm.resolveService(intent, 0);
        if (ri == null || !pkg.equals(ri.serviceInfo.packageName)) {
            events.add("service started for another app: " + describe(intent));
            return;
        }
        ServiceController<?> s = services.get(ri.serviceInfo.name);
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException x) {
                throw new IllegalStateException("manifest names a missing service: " + ri.serviceInfo.name, x);
            }
            services.put(ri.serviceInfo.name, s);
            events.add("service started: " + ri.serviceInfo.name);
        }
        s.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(ComponentName c) {
        ServiceController<?> s = c == null ? null : services.remove(c.getClassName());
        if (s != null) {
            s.destroy();
            events.add("service stopped: " + c.getClassName());
        }
    }

    // ---- what a person sees ----

    private View front() {
        if (stack.isEmpty()) throw new Miss("no activity on screen");
        return top().getWindow().getDecorView();
    }

    /** The activity in front, or null on the home screen. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Intents this app started that no activity of its own handles (mail, browser, share). */
    public List<String> startedForOtherApps() {
        return started;
    }

    /** The widget's views for the n-th added widget (1 = first), as the home screen shows them. */
    public View widget(int n) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgets.get(n - 1));
    }

    /** The screen as text: top activity, its visible views, dialogs, toasts, notifications, widgets. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity a = top();
        s.append(a == null ? "[home screen]\n" : "[" + a.getClass().getName() + "] " + (a.getTitle() == null ? "" : a.getTitle()) + "\n");
        for (View w : windows()) {
            if (a == null || w != a.getWindow().getDecorView()) s.append("  -- window --\n");
            render(w, s, "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String e : events) s.append("* ").append(e).append('\n');
        events.clear();
        int n = 0;
        for (StatusBarNotification sb : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Bundle x = sb.getNotification().extras;
            s.append("* notification ").append(++n).append(" [").append(sb.getNotification().getChannelId()).append("] ")
                    .append(x.getCharSequence(Notification.EXTRA_TITLE)).append(" - ").append(x.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (ScheduledAlarm al : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean rtc = al.getType() == AlarmManager.RTC || al.getType() == AlarmManager.RTC_WAKEUP;
            long in = al.getTriggerAtMs() - (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
            s.append("* alarm in ").append(in / 1000).append(" s");
            if (al.getIntervalMs() > 0) s.append(", every ").append(al.getIntervalMs() / 1000).append(" s");
            Intent t = al.operation == null ? null : shadowOf(al.operation).getSavedIntent();
            if (t != null) s.append(" -> ").append(t.getComponent() != null ? t.getComponent().getClassName() : describe(t));
            s.append('\n');
        }
        for (int k = 1; k <= widgets.size(); k++) {
            s.append("* widget ").append(k).append('\n');
            if (widget(k) != null) render(widget(k), s, "    ");
        }
        return s.toString();
    }

    /** The windows in front: the top activity's window, then its dialogs and popups. */
    private List<View> windows() {
        List<View> w = new ArrayList<>();
        Activity a = top();
        if (a == null) return w;
        w.add(a.getWindow().getDecorView());
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = v.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            boolean activity = ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            if (!activity && (c == a || !(c instanceof Activity)) && v.getVisibility() == View.VISIBLE) w.add(v);
        }
        return w;
    }

    private void render(View v, StringBuilder s, String in) {
        if (!shown(v)) return;
        if (v instanceof AdapterView || v instanceof RecyclerView) {
            s.append(in).append(describe(v)).append('\n');
            for (View row : children(v)) {
                StringBuilder t = new StringBuilder();
                if (texts(row, t) > 12) render(row, s, in + "  - ");
                else if (t.length() > 0) s.append(in).append("  - ").append(t).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (View c : children(v)) render(c, s, in);
        } else if (v instanceof TextView ? !label(v).isEmpty() || v instanceof EditText : v instanceof ProgressBar || v.getId() != View.NO_ID && v.isClickable()
                || v.getContentDescription() != null || !library(v.getClass())) {
            s.append(in).append(describe(v)).append('\n');
        }
    }

    // Texts of a list row joined on one line; returns how many views it holds, lists counting a lot.
    private int texts(View v, StringBuilder t) {
        if (!shown(v)) return 0;
        if (v instanceof AdapterView || v instanceof RecyclerView) return 100;
        int n = 1;
        if (v instanceof ViewGroup) for (View c : children(v)) n += texts(c, t);
        else if (v instanceof TextView && ((TextView) v).length() > 0 || v instanceof CompoundButton) {
            if (t.length() > 0) t.append(" | ");
            t.append(label(v));
        }
        return n;
    }

    private String describe(View v) {
        Class<?> c = v.getClass();
        while (library(c) && !c.getName().startsWith("android.")) c = c.getSuperclass();
        StringBuilder s = new StringBuilder(c.getSimpleName());
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try {
                s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) { }
        }
        if (c != v.getClass()) s.append(" (").append(v.getClass().getSimpleName()).append(')');
        String l = label(v);
        if (!l.isEmpty()) s.append(' ').append(l);
        if (v instanceof EditText && ((EditText) v).getHint() != null) s.append(" hint \"").append(((EditText) v).getHint()).append('"');
        if (!v.isEnabled()) s.append(" (disabled)");
        return s.toString();
    }

    private static boolean library(Class<?> c) {
        return c.getName().matches("(android|androidx|com\\.android|com\\.google)\\..*");
    }

    private static String label(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof CompoundButton || v instanceof CheckedTextView) s.append(((Checkable) v).isChecked() ? "[x]" : "[ ]");
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t == null || t.length() == 0) t = v.getContentDescription();
        if (t != null && t.length() > 0) s.append(s.length() > 0 ? " " : "").append('"').append(t.toString().replace("\n", "\\n")).append('"');
        return s.toString();
    }

    // Children a person can see: an open drawer hides the content behind it.
    private static List<View> children(View v) {
        List<View> list = new ArrayList<>();
        ViewGroup g = (ViewGroup) v;
        View open = null;
        if (g instanceof DrawerLayout) {
            for (int k = 0; k < g.getChildCount(); k++) {
                View c = g.getChildAt(k);
                if (((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity != 0 && ((DrawerLayout) g).isDrawerOpen(c)) open = c;
            }
        }
        for (int k = 0; k < g.getChildCount(); k++) if (open == null || g.getChildAt(k) == open) list.add(g.getChildAt(k));
        return list;
    }

    // Visible and not beside the screen (pages of a pager, a closed drawer).
    private static boolean shown(View v) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return false;
        if (!v.isLaidOut()) return true;
        if (v.getWidth() == 0 || v.getHeight() == 0) return false;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        int width = v.getRootView().getWidth();
        return at[0] < width && at[0] + v.getWidth() > 0;
    }

    // ---- finding views ----

    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", pkg);
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** The visible view with this id name or text, searched from the window in front. */
    public View find(String key) {
        return find(key, false, 1);
    }

    private View need(String key, boolean dialogOnly, int n) {
        View v = find(key, dialogOnly, n);
        if (v == null) throw new Miss("nothing named \"" + key + "\"" + (n > 1 ? " #" + n : "") + " on " + (dialogOnly ? "a dialog" : "screen"));
        return v;
    }

    // The n-th match in the front window that has one: exact id or text first, else a text that holds the key.
    private View find(String key, boolean dialogOnly, int n) {
        int id = idOf(key);
        List<View> w = windows();
        Activity a = top();
        for (int k = w.size() - 1; k >= 0; k--) {
            View root = w.get(k);
            if (dialogOnly && root == a.getWindow().getDecorView()) break;
            List<View> m = new ArrayList<>();
            search(root, key.toLowerCase(), id, false, m);
            if (m.isEmpty()) search(root, key.toLowerCase(), id, true, m);
            if (!m.isEmpty()) return m.size() >= n ? m.get(n - 1) : null;
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION) break;
        }
        return null;
    }

    private static void search(View v, String key, int id, boolean loose, List<View> found) {
        if (!shown(v)) return;
        String t = label(v).replace("[x]", "").replace("[ ]", "").trim().toLowerCase();
        if (t.length() > 1) t = t.substring(1, t.length() - 1);
        if (!loose && (id != 0 && v.getId() == id || t.equals(key)) || loose && !t.isEmpty() && t.contains(key)) found.add(v);
        else if (v instanceof ViewGroup) for (View c : children(v)) search(c, key, id, loose, found);
    }

    private static <T> T find(Class<T> cls, View v) {
        return find(cls, v, x -> true);
    }

    private static <T> T find(Class<T> cls, View v, Predicate<T> p) {
        if (cls.isInstance(v) && p.test(cls.cast(v))) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T f = find(cls, ((ViewGroup) v).getChildAt(k), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(' ').append(i.getData());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getComponent() != null) s.append(' ').append(i.getComponent().flattenToShortString());
        Bundle b = i.getExtras();
        if (b != null) {
            for (String k : b.keySet()) {
                Object v = b.get(k);
                String text = v instanceof Intent ? "{" + describe((Intent) v) + "}" : v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : String.valueOf(v);
                s.append(' ').append(k.replace("android.intent.extra.", "")).append('=').append(text.replace("\n", "\\n"));
            }
        }
        return s.toString();
    }
}
