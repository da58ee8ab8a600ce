package app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mon.AnalyticsTrackers;

import msnm.MIndex;
import msnm.MSNTopic;
import msnm.MV2QuoteSummary;

import net.DataTaskUtils;
import net.GraphObj;
import net.Utils;
import net.YgStkV7;
import net.landefen.GiftNiftyQuote;

/**
 * Application class holding process-wide state shared by activities, services and workers. It is
 * filled in onCreate before any other component runs.
 */
public class WSMApp extends MultiDexApplication {
    // main global context
    private static Context context = null;

    // gift nifty index
    public static GiftNiftyQuote giftNiftyQuote = null;

    // alert drawable
    public static Drawable mDrawRectRed;

    // list of gStk needs to be accessed throughout the app
    public static List<gStk> maRunningList = new ArrayList<>();

    // EXCHG%3ATKR (upper case) -> index in maRunningList
    public static Map<String, Integer> maRunningMaps = new HashMap<>();

    // flag to prevent auto refresh watch list to run concurrently
    public static boolean isAutoRefreshWatchRunning = false;

    // flag to prevent auto refresh market to run concurrently
    public static boolean isAutoRefreshMarketRunning = false;

    // index object
    public static MIndex mIndex = null;

    // watch list news - a list for each ticker
    public static SparseArray<ArrayList<MSNTopic>> mWatchNews = new SparseArray<>();

    // yahoo7 quote list
    public static final List<YgStkV7> y7T1List1 = new ArrayList<>();

    // yahoo7 crypto
    public static final List<YgStkV7> y7cryptoList = new ArrayList<>();

    // yahoo7 commodities
    public static final List<YgStkV7> y7commoditiesList = new ArrayList<>();

    // additional items for the yahoo7 datastats
    public static final Map<String, YgStkV7> y7additionalAllItems = new HashMap<>();

    // hash map to hold graphs !!
    public static final Map<String, GraphObj> maGraphs = new HashMap<>();

    /**
     * Set when the class is first loaded, i.e. close to process start.
     */
    public static long mIntSafetime = System.currentTimeMillis();

    public static int mSVPCounter = 0;

    // rss host
    public static String WSM_NEWS_HOST = "";

    // msn v2 quote summaries
    public static final Map<String, MV2QuoteSummary> mv2QuoteSummaryMap = new HashMap<>();

    // colors
    public static int mDefColor = 0;
    public static int mChgColorHigh = 0;
    public static int mChgColorLow = 0;

    // let's keep track of whether a chart is loading or not
    public static boolean isChartLoading2 = false;

    // ITALIC
    public static StyleSpan mSSItalic;
    public static StyleSpan mSSBold;

    // Shared prefs key for y7 cookies
    private static final String COOKIE_KEY = "Cookie";
    private static final String SET_COOKIE_KEY = "Set-Cookie";
    /**
     * Loaded from preferences in onCreate; empty until a cookie has been saved.
     */
    public static String y7Cookies = "";

    // y7 crumb
    private static final String CRUMB_KEY = "CRUMB";
    public static String y7Crumb = "";

    // msn v2 key
    public static String MA_KEY = "YOUR_MSN_API_KEY";
    /**
     * Returned by getMv2Key when no key has been stored yet.
     */
    private static final String MSN_V2_KEY_DEFAULT = "YOUR_MSN_API_KEY";
    // Shared prefs key for msn v2 key
    private static final String MSN_V2_KEY = "MSNV2KEY";

    private static final String TAG = "wsm/" + WSMApp.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept so code without a Context can call getAppContext(); it is null until onCreate has
        // run.
        context = getApplicationContext();

        // An analytics start-up failure is logged and ignored so the rest of initialisation still
        // runs.
        try {
            AnalyticsTrackers.initialize(this);
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        } catch(IllegalStateException ex){
            ex.printStackTrace();
            Log.e(TAG, ex.toString() );
        }

        initVariables();
    }

    public static synchronized Context getAppContext() {
        return context;
    }



    private void initVariables(){
        Context context=getApplicationContext();
        mDefColor = ContextCompat.getColor(context,  R.color.AntiqueWhite);
        mChgColorHigh = ContextCompat.getColor(context, R.color.LawnGreen);
        mChgColorLow  = ContextCompat.getColor(context, R.color.Red);
        mSSItalic = new StyleSpan(Typeface.ITALIC); // Span to make text italic
        mSSBold = new StyleSpan(Typeface.BOLD); // Span to make text bold
        mDrawRectRed = ContextCompat.getDrawable(context, R.drawable.draw_rect_red);

        // Rebuilds the key-to-index map from the saved list. For example, exchg "abc" and tik
        // "xyz" at position 0 give "ABC%3AXYZ" -> 0. Indexes stay valid only while the list order
        // is unchanged. On duplicate keys the later index wins.
        maRunningList = DataTaskUtils.getDataFromFileWithChart(context);
        for(int cc=0; cc< maRunningList.size(); cc++){
            gStk s = maRunningList.get(cc);
            // Concatenating with "" turns a null exchange or ticker into "null" instead of
            // throwing.
            String source = "" + s.get_exchg() + "%3A" + s.get_tik();
            source = source.toUpperCase(Locale.US);
            maRunningMaps.put( source, cc );
        }

        WSM_NEWS_HOST = Utils.getRssHostAWS(context);

        y7Crumb = getY7Crumb(context);
        y7Cookies = getY7Cookies(context);

        // get msn api
        MA_KEY = getMv2Key(context);
    }

    /**
     * apply() writes asynchronously and does not update y7Cookies. The stored value is read back
     * only at the next process start.
     */
    public static void saveY7Cookies(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(COOKIE_KEY, value).apply();
    }

    private static String getY7Cookies(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(COOKIE_KEY, "");
    }

    /**
     * Like the cookies, the stored crumb is loaded into y7Crumb only at start-up.
     */
    public static void saveY7Crumb(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CRUMB_KEY, value).apply();
    }

    private static String getY7Crumb(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CRUMB_KEY, "");
    }

    /**
     * Stored keys take effect in MA_KEY at the next start unless the caller also sets MA_KEY.
     */
    public static void saveMv2Key(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MSN_V2_KEY, value).apply();
    }

    private static String getMv2Key(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MSN_V2_KEY, MSN_V2_KEY_DEFAULT);
    }
}
