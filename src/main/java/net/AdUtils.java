/*
 * Keeps small pieces of ad-related state in private shared preferences and changes the music
 * stream volume around ad playback. Banner and interstitial clicks each have a counter and a
 * last-click time, updated together by the record methods and read by the getters, with keys taken
 * from string resources. A separate preferences file holds one string flag read by isAddadda. The
 * volume helpers work in pairs: setAdVolume and muteSound return the level before the change,
 * which the caller hands back to restoreAdVolume or unmuteSound. Writes use apply, so they reach
 * storage asynchronously.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalrovan.worldstockmarket.gf.R;

@SuppressWarnings("WeakerAccess")
public class AdUtils {
    /**
     * Holds the click counters, click times and first-install time.
     */
    private static final String PREFS_FILE_ADSETTINGS = "wsm_ad_settings";
    /**
     * Holds only the flag string under the key addadda.
     */
    private static final String PREFS_FILE_DADASETTINGS = "wsmaddadasettings";

    private static final String TAG = "wsm/" + "AdUtils";

    //region banner
    public static void recordBannerClicked(Context context, long date) {
        incrementBannerClickCounter(context);
        setBannerLastClicked(context, date);
    }

    /**
     * 0 means no banner click has been recorded yet.
     */
    public static long getBannerLastClicked(Context context) {
        String key = context.getResources().getString(R.string.pref_key_ad_banner_last_clicked);

        long lastClick;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        lastClick = prefs.getLong(key, 0);

        return lastClick;
    }

    private static void setBannerLastClicked(Context context, long date) {
        String key = context.getResources().getString(R.string.pref_key_ad_banner_last_clicked);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, date).apply(); // Commit the edits in background
    }

    /**
     * Total recorded banner clicks; 0 when none.
     */
    public static int getBannerClickCounter(Context context) {
        String key = context.getResources().getString(R.string.pref_key_ad_banner_total_clicked);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        int clickCount = prefs.getInt(key, 0);

        return clickCount;
    }

    /**
     * Reads the stored count, adds one and writes it back, e.g. 4 stored becomes 5;
     * recordBannerClicked ignores the returned value.
     */
    private static int incrementBannerClickCounter(Context context) {
        String key = context.getResources().getString(R.string.pref_key_ad_banner_total_clicked);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        int clickCount = prefs.getInt(key, 0);
        clickCount++;
        prefs.edit().putInt(key, clickCount).apply(); // Commit the edits in background

        return clickCount;
    }

    /**
     * The first call that finds no stored value records the current time and returns it, so later
     * calls return that same time; a stored 0 counts as missing.
     */
    public static long getFirstInstalledTimeMilli(Context context) {
        String key = context.getResources().getString(R.string.pref_key_first_installed_time);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        long date = prefs.getLong(key, 0);

        if (date == 0) {
            date = System.currentTimeMillis();
            setFirstInstalledTimeMilli(context, date);
        }

        return date;
    }

    private static void setFirstInstalledTimeMilli(Context context, long timeMiili) {
        String key = context.getResources().getString(R.string.pref_key_first_installed_time);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, timeMiili).apply(); // Commit the edits in background
    }
    //endregion

    //region intr
    public static long getIntrLastClicked(Context context) {
        String key = context.getResources().getString(R.string.pref_key_ad_intr_last_clicked);

        long lastClick;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        lastClick = prefs.getLong(key, 0);

        return lastClick;
    }

    /**
     * setIntrLastClicked is public, unlike the banner setter, so the time can also be set without
     * counting a click.
     */
    public static void recordIntrClicked(Context context, long date) {
        incrementIntrClickCounter(context);
        setIntrLastClicked(context, date);
    }

    public static void setIntrLastClicked(Context context, long date) {
        String key = context.getResources().getString(R.string.pref_key_ad_intr_last_clicked);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, date).apply(); // Commit the edits in background
    }

    private static int getIntrClickCounter(Context context) {
        String key = context.getResources().getString(R.string.pref_key_ad_intr_total_clicked);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        int clickCount = prefs.getInt(key, 0);

        return clickCount;
    }

    /**
     * Read, add one, write back, e.g. stored 2 becomes 3.
     */
    private static int incrementIntrClickCounter(Context context) {
        String key = context.getResources().getString(R.string.pref_key_ad_intr_total_clicked);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_ADSETTINGS, Context.MODE_PRIVATE);
        int clickCount = prefs.getInt(key, 0);
        clickCount++;
        prefs.edit().putInt(key, clickCount).apply(); // Commit the edits in background

        return clickCount;
    }
    //endregion


    // Volume controls
    public static int setAdVolume(Context context) {
        // Returns the music stream level from before the change so it can be restored later; 0 is
        // returned when the audio service is missing or a call throws.
        int current_vol = 0;
        try {
            AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio_manager != null) {
                current_vol = audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Any audible level is cut to 1, the lowest non-zero step, and a silent stream
                // stays at 0; flags 0 means no volume UI is shown.
                if (current_vol >= 1)
                    audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                else
                    audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "setAV>>" + e.toString(), e);
        }

        return current_vol;
    }

    /**
     * Pairs with setAdVolume and takes the value it returned; exceptions are logged and swallowed.
     */
    public static void restoreAdVolume(Context context, int volume) {
        try {
            AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio_manager != null) {
                audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreAV>>" + e.toString(), e);
        }
    }

    // Volume controls

    private static int getSoundVol(Context context) {
        // As a side effect the music stream is unmuted before its level is read; muteSound mutes
        // it again right after.
        boolean muted;
        int current;
        AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio_manager != null) {
            muted = false;
            audio_manager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
            current = audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            current = 0;
        }
        return current;
    }

    /**
     * Unmutes first and then sets the level, so passing the value muteSound returned puts the
     * stream back to that level.
     */
    public static void unmuteSound(Context context, int volume) {
        try {

            AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio_manager != null) {
                // unmute audio
                final boolean mute = false;
                audio_manager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                Log.d(TAG, "unmute sound/ setting vol=" + volume);
            }
        } catch (Exception e) {
            Log.e(TAG, "unmute>>"+e.toString(),e);
        }
    }

    /**
     * Reads the level through getSoundVol, which unmutes, then mutes the stream; the returned
     * level pairs with unmuteSound. If a call throws, 0 is returned and the stream may be left
     * unmuted.
     */
    public static int muteSound(Context context) {
        int currentVolume = 0;
        try {
            currentVolume = getSoundVol(context);
            Log.d(TAG, "mute sound, current = " + currentVolume);
            AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio_manager != null) {
                // mute audio
                final boolean mute = true;
                audio_manager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
            }
        } catch (Exception e) {
            Log.e(TAG, "mute>>"+e.toString(),e);
        }

        return currentVolume;

    }


     /**
      * True only when the stored string equals the fixed value exactly, case included; a missing
      * value reads as empty and gives false.
      */
     public static boolean isAddadda(Context context)
     {
         String addada = getaddada(context);
         if(TextUtils.isEmpty(addada))return false;
         else return (addada.equals("Dada"));
     }

    private static String getaddada(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_DADASETTINGS, Context.MODE_PRIVATE);
        return prefs.getString("addadda","");

    }

     /**
      * Any string may be stored, but only the exact value checked in isAddadda turns the flag on;
      * passing null removes the stored string.
      */
     public static void setaddada(Context context,String value)
     {
         SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_DADASETTINGS, Context.MODE_PRIVATE);
         prefs.edit().putString("addadda",value).apply(); // Commit the edits in background
     }
}
