// Stand-in for Firebase Remote Config: defaults come from the app's xml resource; "fetched" values
// come from the java.util.Properties file named by the system property wsm.remoteconfig, if any.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            XmlResourceParser xml = context.getResources().getXml(resourceId);
            Map<String, String> read = new HashMap<>();
            String tag = null, key = null, value = null;
            for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                if (ev == XmlPullParser.START_TAG) tag = xml.getName();
                else if (ev == XmlPullParser.END_TAG) {
                    if (xml.getName().equals("entry")) {
                        if (key != null) read.put(key, value == null ? "" : value);
                        key = value = null;
                    }
                    tag = null;
                } else if (ev == XmlPullParser.TEXT && "key".equals(tag)) key = xml.getText();
                else if (ev == XmlPullParser.TEXT && "value".equals(tag)) value = xml.getText();
            }
            xml.close();
            synchronized (this) {
                defaults.clear();
                defaults.putAll(read);
            }
            // Done before returning; in Firebase this task completes later, off the calling
            // thread.
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Completes with true when the settings file holds values other than the active ones. */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty("wsm.remoteconfig");
        Properties fetched = new Properties();
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                fetched.load(in);
            } catch (Exception e) {
                // An unreadable file counts as no change, whereas a failed Firebase fetch fails
                // the task.
                return Tasks.forResult(false);
            }
        }
        synchronized (this) {
            if (fetched.isEmpty() || fetched.equals(active)) return Tasks.forResult(false);
            active = fetched;
        }
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String v = active.getProperty(key, defaults.get(key));
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
