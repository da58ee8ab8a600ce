/*
 * Runs the app's main screen: a drawer of settings and watchlist links, a tabbed pager, a search
 * box with live suggestions, and a timer that keeps quotes fresh. A fresh start (no saved state)
 * also does the one-time work: usage counting, migration, periodic housekeeping, remote-config
 * reads, deep-link handling, a cookie and crumb fetch, a first forced refresh, alerts, an update
 * check and watchlist news. Quotes live in a running list that is the same object as
 * WSMApp.maRunningList; fragments reach it and the main-market item through the
 * FragfmentInterfaceListeners callbacks, and the activity finds live fragments for updates through
 * the pager adapter's registry. Many edits to watchlists, markets or search additions end in
 * recreate(), so pages are rebuilt from stored state rather than patched in place. Page indices
 * follow one layout throughout: 0 main market, 1 world market, 2 to n+1 the n watchlists, and the
 * last page news.
 */
package app;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2SrchItem;
import gv2.GV2SrchTask;
import gv2.PUS;

import helper.ClsAlert;
import helper.FragfmentInterfaceListeners;
import helper.GStkBase;
import helper.StkSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import market.Market;
import market.MarketSelectionAdapter;
import market.MarketUtils;

import migrate.Migrate;

import mon.AdMobAdViewHelper;

import msnm.MCQ;
import msnm.MGCR;
import msnm.MIndex;
import msnm.MSNTopic;
import msnm.MV2Chart;
import msnm.MV2Quote;
import msnm.NewsTask;
import msnm.TaskIndexDetails;
import msnm.srch.MCQInfo;
import msnm.srch.MCQQuery;

import net.AdUtils;
import net.AlertUtils;
import net.ChartTask;
import net.DataTask;
import net.DataTaskUtils;
import net.FullUpdateAllTaskV2;
import net.UpdateIncV2;
import net.Utils;
import net.WHeader;
import net.WatchUtils;
import net.YgStkV7;
import net.landefen.NSEMoversTask;

import rss.RSSItem;
import rss.RSSTask;
import rss.RSSUtils;

import vlib.WSMVolley;

public class MainActivity extends AppCompatActivity  implements FragfmentInterfaceListeners
{
    private static final String TAG = "wsm/" + MainActivity.class.getSimpleName();
    /**
     * Paused, resumed and destroyed together with mAdView in the lifecycle callbacks, each only
     * when it is non-null.
     */
    AdMobAdViewHelper mAdViewHelper;
    /**
     * The banner built by setupAdsBanner, kept so the lifecycle callbacks can pause, resume and
     * destroy it.
     */
    private AdView mAdView;

    /**
     * Both are rebuilt every time onPrepareOptionsMenu runs; the query listener reads mSearchView
     * to tell whether a search result still matches the current text.
     */
    private SearchView mSearchView;
    private SimpleCursorAdapter mSearchAdapter;
    private DrawerLayout mDrawerLayout;

    /**
     * Holds the reachability check started by the latest forceRefreshWithCheck; each call replaces
     * it with a new one.
     */
    private GStkBase.CheckNetwork mCheckNetwork;
    private final String mSearchQuery = "";

    /**
     * Parallel to mResultString: entry i here is the search hit shown as cursor row i, and
     * onSuggestionClick indexes this list by the clicked row position, so both lists must always
     * be cleared and filled together and in the same order.
     */
    private final ArrayList<StkSearchResult> mResultdata = new ArrayList<>();
    /**
     * Row text for the suggestions cursor; see mResultdata for the pairing rule.
     */
    private final ArrayList<String> mResultString = new ArrayList<>();
    private DataTask mDataTask;
    private ChartTask mChartTask;
    /**
     * The last incremental update task; startUpdateIncV2Task checks its status so a new one is not
     * started while this one is still RUNNING.
     */
    private UpdateIncV2 mUpdateIncV2Task;
    private NavigationView navigationView;
    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, and the two
     * public codes both end in recreate().
     */
    private static final int ACTIVITY_REQUEST_RINGTONE = 4381;
    public static final int ACTIVITY_REQUEST_WATCHEDIT = 4382;
    public static final int ACTIVITY_REQUEST_WATCHPAGER = 4383;
    /**
     * Window in milliseconds within which a second back press exits in exit_doubleback_with_ads.
     */
    private static final int TIME_INTERVAL_EXIT_BACK = 3000;
    private static final String faqURL = "https://faq.example/";
    /**
     * Replaced in onCreate by WSMApp.maRunningList, so this activity works on the same list object
     * the application holds; it is saved to file in onPause and after each watch addition.
     */
    List<gStk> maRunningList = new ArrayList<>();
    /**
     * Always this activity; handed to dialogs, tasks and utilities.
     */
    private Context context;
    /**
     * Static, so the refreshing flag carries over into the instance that recreate() builds. The
     * menu item is cleared in onDestroy; the new instance's onPrepareOptionsMenu sets it again and
     * re-applies the spinner state.
     */
    private static MenuItem mItemMenuRefresh;
    private static boolean mIsForceRefreshing;
    /**
     * Created once per instance and scheduled in onCreate; it keeps ticking through onPause and
     * onStop and is cancelled only in onDestroy, after which it cannot be scheduled again, so a
     * recreated activity runs on its own new Timer.
     */
    private final Timer mTimer = new Timer();
    private Timer mRefreshTimer;
    private ViewPager viewPager;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    boolean isPaused=false;
    /**
     * Holds the display density scale factor cast to int, not a dpi value: a density of 2.75 gives
     * 2 and 3.0 gives 3. It scales the news thumbnails in refreshMMNews.
     */
    private int densityDpi = 2;
    /**
     * Time of the last back press seen by exit_doubleback_with_ads; 0 means none yet.
     */
    private long mBackPressed=0;
    /**
     * count and startMillis track rapid taps on the drawer logo; startMillis marks the first tap
     * of the current 3-second window and 0 means no window is open.
     */
    private int count= 0;
    /**
     * Usage count from Utils, incremented on each fresh creation and only read back when state is
     * restored.
     */
    private int mUsageCounter = 0;
    private long startMillis= 0;
    /**
     * Last selected pager position, written by the page-change listener and stored through
     * Utils.setCurrentPage in onPause.
     */
    private int mCurrntPage = 0;
    /**
     * Time the last timer-driven full update finished; it starts at 0, so the first counted timer
     * tick finds an age far over 60 seconds and runs a full update.
     */
    private long last_FullUpdateAllTaskV2 = 0;
    /**
     * Counts timer ticks that ran while auto refresh was on; every seventh one forces a full
     * update.
     */
    private int maAutoRefreshDataCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        context = this;

        // Density scale factor truncated toward zero by the int cast.
        densityDpi = (int)(getResources().getDisplayMetrics().density);

        // Saved state means the activity is being rebuilt (rotation or recreate()), so the
        // one-time startup work below is skipped and only the stored counter is read.
        if (savedInstanceState != null)
        {
            //NOTE: for screen rotation
            mUsageCounter = Utils.getUsageCounter(context);
        }
        else
        {
            Migrate.migrateV123();
            // Each fresh creation counts as one use; the result drives the first-run dialog,
            // housekeeping, ad and rate-prompt decisions.
            mUsageCounter = Utils.incrementUsageCounter(context);

            // First launch asks for a main market; the dialog preselects the stored index.
            if(mUsageCounter==1)
            {
                dialogChangeMainMarket(0);
            }

            // Housekeeping is considered on uses 18, 28, 38 and so on: use 8 also leaves remainder
            // 8 but fails the > 10 test.
            if ((mUsageCounter % 10) == 8 && mUsageCounter > 10)
            {
                doHouseKeeping();
            }

            // Starts the remote-config read of the news host; its result arrives later on the main
            // thread.
            start_fb_params();
            // Routes the launching intent through the same deep-link handling used for intents
            // delivered later.
            onNewIntent(getIntent());
        }

        // From here on the field and WSMApp.maRunningList are one list, so edits through either
        // are seen by both.
        maRunningList = WSMApp.maRunningList;

        List<WHeader> headerList = WatchUtils.getAllWHeaders(context);
        // A store with no watchlists gets the default one, so code that picks watchlist index 0
        // has something to pick; the list is also reused for watchlist news below.
        if(headerList.size()==0)
        {
            headerList = WatchUtils.createDefaultWatchList(context);
        }

        if (null == savedInstanceState)
        {
            // The cookie fetch runs on its own thread and the refresh does not wait for it;
            // refreshAdditionalMarkets sends whatever crumb and cookies WSMApp holds at that
            // moment.
            getY7SessionCookies();
            forceRefreshWithCheck();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            // A null title leaves the toolbar without the app name.
            setTitle(null);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            setupDrawerContent(navigationView);
            setupNavHeaderContents(navigationView);
        }

        viewPager = findViewById(R.id.viewpager);
        if (viewPager != null)
        {
            setupFragmentViewPager(viewPager);
        }

        final TabLayout tabLayout = findViewById(R.id.tabs);
        if (viewPager != null)
        {
            tabLayout.setupWithViewPager(viewPager);
        }

        //set auto refresh
        mTimer.schedule(new AutoRefreshData(),20000, 23000);


        // Alerts, the update check and watchlist news start only on a fresh creation, not on
        // rebuilds.
        if (null == savedInstanceState)
        {
            //alert and fb checks
            if (AlertUtils.shouldStartAlerts(context.getApplicationContext()))
            {
                WBGLAlerts.startWBGLAlerts(context, null);
            }

            fbCheckVersion();
            fetchWatchNews(headerList);
        }

        // An empty request configuration is set, then initialization starts with a callback that
        // does nothing; setupAds runs right after without waiting for it.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
        .build());

        MobileAds.initialize(context, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
            }
        });

        setupAds();
        // Runs on every creation, rotation included, querying each active ticker that
        // getMV2Pending still reports.
        updateMV2PendingItems();
    }

    /**
     * Loads remote-config defaults, then fetches and activates. On success a non-empty news host
     * replaces WSMApp.WSM_NEWS_HOST and is saved, while an empty one keeps the current host. The
     * listener is tied to this activity, so it is dropped if the activity stops before the fetch
     * finishes; any exception while starting is only logged.
     */
    private void start_fb_params()
    {
        Log.d(TAG, "starting fb_params");
        try
        {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.fb_defaults);
            Task<Boolean> task = mFirebaseRemoteConfig.fetchAndActivate();
            task.addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>()
            {
                @Override
                public void onComplete(@NonNull Task<Boolean> task)
                {
                    Log.d(TAG, "start fb completed:");
                    if (task.isSuccessful())
                    {
                        boolean success = task.getResult();

                        String host = mFirebaseRemoteConfig.getString(getString(R.string.fb_wsm_news_aws_host));
                        if(TextUtils.isEmpty(host))
                        {
                            Log.e(TAG, "empty host");
                        }
                        else
                        {
                            WSMApp.WSM_NEWS_HOST = host;
                            Utils.saveRssHostAWS(WSMApp.getAppContext(), host);
                            Log.d(TAG, "host received: ");
                        }
                    }
                    else
                    {
                        Log.e(TAG, "not successful");
                    }
                }
            });
        }
        catch(Exception error)
        {
            Log.e(TAG,error.toString(),error);
        }
    }

    /**
     * For each watchlist, parses its stored JSON array of tickers, maps each through MGCR.G2MF2F
     * and drops empty results; if any remain, a NewsTask starts whose list is stored in
     * WSMApp.mWatchNews under the watchlist's index i, the same list shown on page i + 2. A
     * watchlist whose tickers all map to empty gets no task and no entry.
     */
    private void fetchWatchNews(List<WHeader> headerList)
    {
        for (int i = 0; i < headerList.size(); i++)
        {
            String d = headerList.get(i).getData();

            ArrayList<String> tickers = new Gson().fromJson(d,  new TypeToken<ArrayList<String>>() {}.getType());

            final ArrayList<String> symbols = new ArrayList<>();
            for (String x : tickers)
            {
                String feed_sym = MGCR.G2MF2F(x);
                if (!TextUtils.isEmpty(feed_sym))
                {
                    symbols.add(feed_sym);
                }
            }
            if(symbols.size()==0)
            {
                continue;
            }

            // Copied to a final local because the loop variable changes; the callback stores under
            // the index of its own watchlist.
            final int finalI = i;
            NewsTask task = new NewsTask(context, symbols, new NewsTask.NewsTaskCallback()
            {
                @Override
                public void onReady(ArrayList<MSNTopic> newsList)
                {
                    WSMApp.mWatchNews.put(finalI, newsList);
                }
            });

            // A rejected task is only logged, and that watchlist gets no news this run.
            try
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch(RejectedExecutionException e)
            {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Diagnostic pass over MarketUtils.MarketListIndices: logs which indices have an mv2tkr, then
     * queries each one without it that is neither in the stored MCQInfo maps nor in
     * MCQQuery.MV2SKIPLIST, and hands the tickers with no result to round2 once the
     * outstanding-query count returns to zero.
     */
    private void check()
    {
        List<String> existList = new ArrayList<>();
        List<String> notExistList = new ArrayList<>();

        for (Market m : MarketUtils.MarketListIndices)
        {
            String tkr = m.getTicker();
            if(TextUtils.isEmpty(m.mv2tkr))
            {
                notExistList.add(tkr);
            }
            else
            {
                existList.add(tkr);
            }
        }

        Log.d(TAG, "Exist : " + existList.size() + "\n" + existList);
        Log.d(TAG, "notExist : " + notExistList.size() + "\n" + notExistList);
        Log.d(TAG, "Total : " + MarketUtils.MarketListIndices.length);

        Map<String, MCQInfo> mm = MCQInfo.reLoadMaps(context);
        List<String> ttt1 = new ArrayList<>();
        List<String> foundInQuery = new ArrayList<>();
        List<String> notFoundInQuery = new ArrayList<>();
        // One-element array so the anonymous callbacks can change the outstanding-query count:
        // each query adds one before its fetch and each onComplete subtracts one. When nothing
        // needs a query no callback fires, so round2 does not run.
        int[] bd = new int[1];
        for(String tikr : notExistList)
        {
            if(TextUtils.isEmpty(tikr))
            {
                continue;
            }
            if(mm.containsKey(tikr))
            {
                ttt1.add(tikr);
                continue;
            }

            if(Arrays.asList(MCQQuery.MV2SKIPLIST).contains(tikr))
            {
                Log.d(TAG, "in skip list, cont. " + tikr);
                continue;
            }
            //to run mcq query
            MCQQuery mcqQuery = new MCQQuery(context, tikr, "", new MCQQuery.MCQQueryCallback()
            {
                @Override
                public void onComplete(String ticker, String query, MCQInfo mcqData)
                {
                    Log.d(TAG, " >>> check_Indices_MV2PendingItems/mcqQuery onComplete >> " + ticker + "\n" + mcqData);
                    Log.d(TAG, "count(bd)=" + bd[0]);
                    if(mcqData!=null)
                    {
                        foundInQuery.add(ticker);
                    }
                    else
                    {
                        notFoundInQuery.add(ticker);
                    }

                    bd[0]--;
                    if(bd[0]<=0)
                    {
                        Log.d(TAG, "foundInQuery : " + foundInQuery.size() + "\n" + foundInQuery);
                        Log.d(TAG, "notFoundInQuery : " + notFoundInQuery.size() + "\n" + notFoundInQuery);
                        Log.d(TAG, "Total : " + notExistList.size());

                        round2(notFoundInQuery);
                    }
                }
            });
            // Counted before fetch so the total already includes this query when its callback
            // runs.
            bd[0]++;
            Log.d(TAG, "count(ai)=" + bd[0]);
            mcqQuery.fetch();
        }

    }


    /**
     * Retries unresolved tickers with every underscore removed, so AB_C is queried as ABC. A
     * ticker without an underscore is unchanged by the removal, so it is only counted in skip2 and
     * not queried again. The summary is logged when the count in bd2 returns to zero; if every
     * ticker was skipped, no query runs and no summary appears.
     */
    private void round2(List<String> notFoundInQuery)
    {
        Log.i(TAG, "starting round 2 " + notFoundInQuery.size());
        List<String> foundInQuery2 = new ArrayList<>();
        List<String> notFoundInQuery2 = new ArrayList<>();
        int[] bd2 = new int[1];
        int[] skip2 = new int[1];
        for(String tkr : notFoundInQuery)
        {
            if(TextUtils.isEmpty(tkr))
            {
                continue;
            }

            String t_ = tkr.replaceAll("_","");
            if(t_.equalsIgnoreCase(tkr))
            {
                skip2[0]++;
                continue;
            }

            //to run mcq query
            MCQQuery mcqQuery = new MCQQuery(context, t_, "", new MCQQuery.MCQQueryCallback()
            {
                @Override
                public void onComplete(String ticker, String query, MCQInfo mcqData)
                {
                    Log.d(TAG, " >>> check_Indices_MV2PendingItems_r2/mcqQuery onComplete >> " + ticker + "\n" + mcqData);
                    if(mcqData!=null)
                    {
                        foundInQuery2.add(ticker);
                    }
                    else
                    {
                        notFoundInQuery2.add(ticker);
                    }

                    bd2[0]--;
                    Log.d(TAG, "r2- " + bd2[0]);
                    if(bd2[0]<=0)
                    {
                        Log.d(TAG, "foundInQuery2 : " + foundInQuery2.size() + "\n" + foundInQuery2);
                        Log.d(TAG, "notFoundInQuery2 : " + notFoundInQuery2.size() + "\n" + notFoundInQuery2);
                        Log.d(TAG, "Skip2 : " + skip2[0]);
                    }
                }
            });
            bd2[0]++;
            Log.d(TAG, "r2+ " + bd2[0]);
            mcqQuery.fetch();
        }
    }

    /**
     * Returns the active tickers that still need an MCQQuery: those not in MV2SKIPLIST, with no
     * predefined mv2 ticker from MarketUtils, and without a non-null MCQInfo in the stored maps. A
     * key stored with a null value still counts as pending.
     */
    private List<String> getMV2Pending()
    {
        List<String> pendingList = new ArrayList<>();
        Map<String, MCQInfo> mm = MCQInfo.reLoadMaps(context);
        List<String> allActive = Utils.getAllActiveTickers(context);
        for(String tkr : allActive)
        {
            if(Arrays.asList(MCQQuery.MV2SKIPLIST).contains(tkr))
            {
                continue;
            }
            String mv2direct = MarketUtils.Get2Mv2TkrPreDefinedOnly(tkr);
            if(!TextUtils.isEmpty(mv2direct))
            {
                continue;
            }
            if(mm.containsKey(tkr))
            {
                MCQInfo info = mm.get(tkr);
                if(info!=null)
                {
                    continue;
                }
            }
            pendingList.add(tkr);
        }
        return pendingList;
    }

    /**
     * Starts one MCQQuery per pending ticker without waiting; each callback passes its key and
     * result, null included, to MCQInfo.addToMaps, so a later getMV2Pending call sees whatever was
     * stored by then.
     */
    private void updateMV2PendingItems()
    {
        List<String> pendingList = getMV2Pending();
        Log.d(TAG, "MV2 Pending : " + pendingList);
        if(pendingList.isEmpty())
        {
            return;
        }
        Log.d(TAG, "updating pending items : " + pendingList.size());
        for(String x: pendingList)
        {
            new MCQQuery(context, x, "", new MCQQuery.MCQQueryCallback()
            {
                @Override
                public void onComplete(String key, String name, MCQInfo info)
                {
                    Log.d(TAG, " >>> updateMV2PendingItems/mcqQuery onComplete >> " + key + "\n" + info);
                    MCQInfo.addToMaps(context, key, info);
                }
            }).fetch();
        }
    }

    /**
     * Diagnostic only: queries every active ticker and one fixed ticker through MCQQuery and logs
     * each result, then requests the quotes endpoint for a fixed id list and logs the fields of
     * each parsed MV2Quote.
     */
    private void debug()
    {
        List<String> tickers = Utils.getAllActiveTickers(context);
        for(String ticker : tickers)
        {
            MCQQuery mq = new MCQQuery(context, ticker, "", new MCQQuery.MCQQueryCallback()
            {
                @Override
                public void onComplete(String extra, String query, MCQInfo mcqData)
                {
                    Log.d(TAG, " >>> mcqQuery onComplete >> " +ticker + "\n" + mcqData);
                }
            });
            mq.fetch();
        }


        MCQQuery mcqQuery2 = new MCQQuery(context, "NSE%3ASBIN", "", new MCQQuery.MCQQueryCallback()
        {
            @Override
            public void onComplete(String extra, String query, MCQInfo mcqData)
            {
                Log.d(TAG, "mcqQuery onComplete\n" + mcqData);
            }
        });
        mcqQuery2.fetch();

        // The key comes from WSMApp.MA_KEY at the moment the string is built, so a later
        // replacement by processFBSuccess_msnv2 does not reach this request.
        String url = "https://assets.msn.com/service/Finance/Quotes?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&apikey=" + WSMApp.MA_KEY
                + "&ids=ahi4oc,ahkqww,c7x7oc,ahirrw,c9xetc,ahjgur,ahjq3m,bzs5r7,ahi727,ahh9vh,ahhqar,c5lo27,ca4dpr,ahivm7,ahhexm,c8gzh7,ahh7cw,ahj2nm,ayy58m,ahjx4c,ahgs8m,ahjzvh,bxjznm,ahhijc,c111oc,c33uf2,ahi8u2,ahiaec,ahhbim,ahihw7,ahkosm,ahk3c7,ahkqww,c2111,avcpf2,c2112,c2113,ahi4oc,ahie2w,c2114,ahkpar,a24lzr,c2117,ahkaa2,ahjo52,ahk9xm,ahgr9c,ahkucw,a6qja2";
        StringRequest strreq = new StringRequest(url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, "TEST RESPONSE");
                Log.d(TAG, response);
                if(!TextUtils.isEmpty(response))
                {
                    // Null values in the parsed map are logged as errors rather than read.
                    Map<String, MV2Quote> mm = MV2Quote.parse_response(response);
                    Log.d(TAG, "Received, " + mm.size());
                    for(String x : mm.keySet())
                    {
                        MV2Quote mq = mm.get(x);
                        if(mq!=null)
                        {
                            Log.d(TAG, mq.symbol + "");
                            Log.d(TAG, mq.displayName + "");
                            Log.d(TAG, mq.price + "");
                            Log.d(TAG, mq.timeLastTraded + " / " + mq.timeLastUpdated);
                        }
                        else
                        {
                            Log.e(TAG, "x246, no item for " + x);
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "x246, empty response");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // the query part holds the api key, keep it out of the log
                Log.e(TAG, "url=" + url.substring(0, url.indexOf('?')));
                Log.e(TAG, error + "", error);
            }
        });
        WSMVolley.getInstance(context).addToRequestQueue(strreq);
    }

    /**
     * Same diagnostic as the quote request in debug, but against the charts endpoint with the same
     * id list plus a type parameter; it logs each series' time range and the sizes of its
     * timestamp and price lists.
     */
    private void debug_charts()
    {
        String url = "https://assets.msn.com/service/Finance/Charts?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&disableSymbol=false&"
                + "apikey=" + WSMApp.MA_KEY
                + "&ids=ahi4oc,ahkqww,c7x7oc,ahirrw,c9xetc,ahjgur,ahjq3m,bzs5r7,ahi727,ahh9vh,ahhqar,c5lo27,ca4dpr,ahivm7,ahhexm,c8gzh7,ahh7cw,ahj2nm,ayy58m,ahjx4c,ahgs8m,ahjzvh,bxjznm,ahhijc,c111oc,c33uf2,ahi8u2,ahiaec,ahhbim,ahihw7,ahkosm,ahk3c7,ahkqww,c2111,avcpf2,c2112,c2113,ahi4oc,ahie2w,c2114,ahkpar,a24lzr,c2117,ahkaa2,ahjo52,ahk9xm,ahgr9c,ahkucw,a6qja2&type=1D1M";
        StringRequest strreq = new StringRequest(url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, "TEST RESPONSE");
                Log.d(TAG, response);
                if(!TextUtils.isEmpty(response))
                {
                    Map<String, MV2Chart> mm = MV2Chart.parse_response(response);
                    Log.d(TAG, "Received, " + mm.size());
                    for(String x : mm.keySet())
                    {
                        MV2Chart mc = mm.get(x);
                        if(mc!=null)
                        {
                            Log.d(TAG, mc.symbol + "");
                            Log.d(TAG, mc.displayName + "");
                            Log.d(TAG, mc.timeLastUpdated + "");
                            Log.d(TAG, mc.series.startTime + " - " + mc.series.endTime);
                            Log.d(TAG, "t=" + mc.series.timeStamps.size() + ", p=" +mc.series.prices.size());
                        }
                        else
                        {
                            Log.e(TAG, "x247, no item for " + x);
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "x247, empty response");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // the query part holds the api key, keep it out of the log
                Log.e(TAG, "url=" + url.substring(0, url.indexOf('?')));
                Log.e(TAG, error + "", error);
            }
        });
        WSMVolley.getInstance(context).addToRequestQueue(strreq);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Written before super so it is part of the bundle the system keeps.
        outState.putBoolean("mIsForceRefreshing",mIsForceRefreshing);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles deep links: a VIEW intent whose query string holds both t and e opens
     * SearchAddActivity with them under request code 2348. Everything after the first '?' is
     * parsed; with no '?' indexOf gives -1, so the whole data string is parsed. For example
     * ...?t=SBIN&e=NSE sends TIK SBIN and EXCHG NSE. Any parsing error is printed and the intent
     * is otherwise ignored.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null)
        {
            try
            {
                String qdata = data.substring(data.indexOf("?") + 1);
                Map<String, String> queryMap = Utils.getHashMapFromQuery(qdata);

                for (Map.Entry<String, String> item : queryMap.entrySet())
                {
                    final String key = item.getKey();
                    final String value = item.getValue();
                }

                if (queryMap.containsKey("t") && queryMap.containsKey("e"))
                {
                    String ticker = queryMap.get("t");
                    String exchg = queryMap.get("e");

                    if(ticker!=null && exchg!=null)
                    {
                        Intent intent2 = new Intent(this, SearchAddActivity.class);
                        intent2.putExtra("TIK", ticker);
                        intent2.putExtra("EXCHG", exchg);
                        startActivityForResult(intent2, 2348);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if (mAdViewHelper != null)
        {
            mAdViewHelper.destroy();
        }
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        mItemMenuRefresh = null;
        // cancel stops future ticks and purge drops the cancelled task from the timer's queue.
        mTimer.cancel();
        mTimer.purge();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // The running list is written to file on every pause, so quote data and watch additions
        // are on disk before the app can be stopped.
        DataTaskUtils.saveDataToFile(context, maRunningList);
        if (mAdViewHelper != null)
        {
            mAdViewHelper.pause();
        }
        if (mAdView != null)
        {
            mAdView.pause();
        }
        // Stores the page last chosen in the pager.
        Utils.setCurrentPage(context,mCurrntPage);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mAdViewHelper != null)
        {
            mAdViewHelper.resume();
        }
        if (mAdView != null)
        {
            mAdView.resume();
        }
        // Resets the window background to the platform's dark screen background on every resume.
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context,android.R.drawable.screen_background_dark));
        isPaused = false;
    }

    /**
     * The hardware menu key toggles the drawer and is consumed; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (mDrawerLayout.isDrawerOpen(navigationView))
            {
                mDrawerLayout.closeDrawer(navigationView);
            }
            else
            {
                mDrawerLayout.openDrawer(navigationView);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes an open drawer first. Otherwise the rate prompt wins on uses 4, 9, 14 and 19
     * (count % 5 == 4 and below 21); next, on API 29 or later with navigation mode above 1, an
     * exit confirmation appears; in every other case the activity finishes at once.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "OBP / " + Build.VERSION.SDK_INT);
        int mode;
        // Looks up the platform's navigation-mode integer by name; when the resource is missing,
        // mode 0 is used, which never leads to the exit dialog.
        int resourceId = context.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (resourceId > 0)
        {
            mode = getResources().getInteger(resourceId);
            Log.d(TAG, "rid= " + mode + " [" + (mode == 0 ? "3B" : mode == 1 ? "2B" : mode == 2 ? "FS" : "Unknown") + "]");
        }
        else
        {
            Log.e(TAG, "Resource not found config_navBarInteractionMode ");
            mode = 0;
        }

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawers();
        }
        else
        {
            int usageCounter = Utils.getUsageCounter(context);
            if((usageCounter%5 ==4) && usageCounter < 21)
            {
                // The rate dialog finishes the activity when cancelled, and each of its buttons
                // cancels it, so any answer still exits.
                dialog_rateMe();
            }
            else if(mode > 1 && Build.VERSION.SDK_INT >= 29)
            {
                exit_dialog_with_ads();
            }
            else
            {
                super.finish();
            }
        }

    }

    /**
     * Exits on a second back press within TIME_INTERVAL_EXIT_BACK of the first: presses at 0 ms
     * and 2500 ms finish, while presses at 0 ms and 3500 ms only show the toast again and restart
     * the window from the second press.
     */
    private void exit_doubleback_with_ads()
    {
        if (mBackPressed + TIME_INTERVAL_EXIT_BACK > System.currentTimeMillis())
        {
            super.finish();
        }
        else
        {
            Toast.makeText(getBaseContext(), "Tap back again to exit", Toast.LENGTH_SHORT).show();
            mBackPressed = System.currentTimeMillis();
        }
    }

    /**
     * Confirmation that back or an outside touch cannot dismiss; only Yes finishes, and No just
     * closes the dialog.
     */
    private void exit_dialog_with_ads()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb
            .setMessage("Are you sure you want to exit?")
            .setTitle("World Stock Market")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    MainActivity.this.finish();
                }
            })
            .setNegativeButton("No", null);
        AlertDialog ad = adb.show();
    }

    /**
     * Closes the drawer shortly after setup through a 10 ms delayed post on the current thread's
     * looper, and makes every menu item selection just close the drawer and report it handled; the
     * real navigation is wired to the header views in setupNavHeaderContents.
     */
    private void setupDrawerContent(NavigationView navigationView)
    {
        Runnable r = new Runnable()
        {
            @SuppressWarnings("unused")
            public void run()
            {
                mDrawerLayout.closeDrawers();
            }
        };
        new Handler().postDelayed(r,10);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem)
                    {
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });
    }

    /**
     * Wires every control in the drawer header: market shortcuts, the auto-refresh and alert
     * switches, alert tone and time window, feedback, FAQ, rating, sharing, more apps, watchlist
     * rows, the news shortcut and the logo tap counter. Page numbers here follow the pager layout,
     * so watchlist i is page i + 2 and news is the last page.
     */
    private void setupNavHeaderContents(NavigationView navigationView)
    {
        View nvdHeaderView = navigationView.getHeaderView(0);

        //main market customize
        navSetupMainMarket(navigationView);
        TextView mCustomize = nvdHeaderView.findViewById(R.id.nvdrawer_menu_customize_world_market);
        mCustomize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Page 1 is the world market list.
                viewPager.setCurrentItem(1);
                mDrawerLayout.closeDrawers();
            }
        });
        AppCompatImageButton mCustomizeSelector = nvdHeaderView.findViewById(R.id.nvdrawer_menu_customize_world_market_selector);
        mCustomizeSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogCustomizeWorldMarket();
            }
        });

        //auto refresh
        SwitchCompat refreshSwitch = nvdHeaderView.findViewById(R.id.nvdrawer_menu_switch_autorefresh);
        boolean isAutoRefreshOn = Utils.isAutoRefresh(MainActivity.this);
        // The switch is set before its listener is attached, so restoring the stored value does
        // not write it back.
        if (isAutoRefreshOn) refreshSwitch.setChecked(true);
        refreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Utils.setAutoRefresh(MainActivity.this, isChecked);
            }
        });

        //alerts
        //------------------------------
        final TextView mAlertWindow = nvdHeaderView.findViewById(R.id.nvdrawer_menu_alert_time);
        final TextView mAlertTone = nvdHeaderView.findViewById(R.id.nvdrawer_menu_alert_tone);
        // Fills the alert time and tone labels from stored settings.
        Utils.updateAlertStatusDisplay(context, nvdHeaderView);

        SwitchCompat alert_switch = nvdHeaderView.findViewById(R.id.nvdrawer_menu_switch_alerts);
        boolean isAlertsEnabled = Utils.isAlertsEnabled(context);
        // Set before the listener exists so the stored flag is not rewritten; the time and tone
        // entries are enabled only while alerts are on.
        alert_switch.setChecked(isAlertsEnabled);
        mAlertWindow.setEnabled(isAlertsEnabled);
        mAlertTone.setEnabled(isAlertsEnabled);
        alert_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Toggling stores the flag and enables or disables the time and tone entries
                // together.
                Utils.setAlertsEnabled(context, isChecked);
                mAlertWindow.setEnabled(isChecked);
                mAlertTone.setEnabled(isChecked);
            }
        });

        //alerts - tone selection
        //--------------------------
        mAlertTone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the system picker for notification sounds with the default offered; the
                // chosen URI arrives in onActivityResult under ACTIVITY_REQUEST_RINGTONE.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                startActivityForResult(intent, ACTIVITY_REQUEST_RINGTONE);
            }
        });

        mAlertWindow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogSetAlertWindow(nvdHeaderView);
            }
        });

        //feedback mail
        TextView mFeedback = nvdHeaderView.findViewById(R.id.nvdrawer_menu_feedback);
        mFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendFeedbackMail();
            }
        });

        //faq
        TextView mFaq = nvdHeaderView.findViewById(R.id.nvdrawer_menu_faq);
        mFaq.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A device with no app for the link raises ActivityNotFoundException, which is
                // only printed.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(faqURL));
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        //rate this app
        TextView mRateThis = nvdHeaderView.findViewById(R.id.nvdrawer_menu_rateme);
        mRateThis.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rateThisApp();
            }
        });

        //share this app
        TextView mShare = nvdHeaderView.findViewById(R.id.nvdrawer_menu_shareapp);
        mShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareThisApp();
            }
        });

        //more apps
        TextView mMoreApps = nvdHeaderView.findViewById(R.id.nvdrawer_menu_moreapps);
        mMoreApps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogMoreApps();
            }
        });

        //Watch
        TextView mNewWatch = nvdHeaderView.findViewById(R.id.nvdrawer_menu_watchelist_create);
        mNewWatch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogNewWatchlist();
            }
        });

        // One row per watchlist is added in stored order, so row i maps to watchlist index i and
        // page i + 2.
        LinearLayout llframe = nvdHeaderView.findViewById(R.id.nav_header_list_view_llframe);
        List<WHeader> headerList = WatchUtils.getAllWHeaders(context);
        for (int i = 0; i < headerList.size(); i++)
        {
            final String stitle = headerList.get(i).getTitle().toUpperCase(Locale.US);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the row is attached by llframe.addView at the end of the
            // loop.
            @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.nav_header_list_item, null, false);

            TextView mWatchTitle = v.findViewById(R.id.nav_header_list_item_text);
            mWatchTitle.setText(stitle);
            final int position = i;
            mWatchTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(position + 2);
                    mDrawerLayout.closeDrawers();
                }
            });

            AppCompatImageButton mRemove = v.findViewById(R.id.nav_header_list_item_remove);


            // With a single watchlist the remove button is hidden and disabled, so the drawer
            // never offers to delete the last list.
            if(headerList.size()<2)
            {
                mRemove.setEnabled(false);
                mRemove.setVisibility(View.GONE);
            }
            else
            {
                mRemove.setVisibility(View.VISIBLE);
                mRemove.setEnabled(true);
            }

            // Index captured when the drawer is built; the delete and edit paths both end in
            // recreate(), which rebuilds these rows with fresh indices.
            final int index = i;
            mRemove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialogDeleteWatchListConfirmation(index, stitle);
                    mDrawerLayout.closeDrawers();
                }
            });

            AppCompatImageButton mEdit = v.findViewById(R.id.nav_header_list_item_edit);
            mEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startEditWatchListActivity(index);
                    mDrawerLayout.closeDrawers();
                }
            });

            llframe.addView(v);
        }

        //market news
        TextView mNews = nvdHeaderView.findViewById(R.id.nvdrawer_menu_market_news);
        mNews.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The news page is always the adapter's last position.
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                mDrawerLayout.closeDrawers();
            }
        });

        //wsm logo
        ImageView logo = nvdHeaderView.findViewById(R.id.nav_header_wsm_logo);
        // Taps are counted within a 3000 ms window that starts at the first tap; the eighth tap
        // inside it (count above 7) opens handle_dada, and each further tap in the same window
        // opens it again. Eight taps at 0, 400 and so on up to 2800 ms reach count 8; a tap more
        // than 3000 ms after the window start begins a new window with count 1.
        if(logo!=null)
        {
            logo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    long currentMills = System.currentTimeMillis();

                    if (startMillis == 0 || (currentMills - startMillis > 3000))
                    {
                        startMillis = currentMills;
                        count = 1;
                    }
                    else
                    {
                        ++count;
                        Log.d(TAG, "count= " + count);
                    }

                    if(count>7)
                    {
                        Log.d(TAG, "success !!! now handle me");
                        handle_dada();
                    }
                }
            });
        }

    }

    /**
     * Shows a non-cancelable text-input dialog; OK passes the entered text to AdUtils.setaddada
     * and resets startMillis so the next logo tap starts a new count. Cancel only closes the
     * dialog, and failures while building or applying it are logged.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private void handle_dada()
    {
        try
        {
            final LayoutInflater li = LayoutInflater.from(context);
            final View promptsView = li.inflate(R.layout.textinput_layout, null);
            final EditText input = promptsView.findViewById(R.id.textinput_layout_edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(promptsView);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        String data = input.getText().toString();
                        Log.d(TAG, "text = " + data + ",   nowhandle me");
                        AdUtils.setaddada(MainActivity.this.context, data);
                        startMillis = 0;
                    }
                    catch (Exception error)
                    {
                        Log.e(TAG, error + "", error);
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();

        }
        catch (Exception error)
        {
            Log.e(TAG, error + "", error);
        }

    }

    /**
     * Shows the stored main market's name in the drawer; tapping it opens page 0 and the selector
     * button opens the main-market dialog. The index is read once here, and dialogChangeMainMarket
     * updates this label itself when the choice changes.
     */
    private void navSetupMainMarket(NavigationView navigationView)
    {
        View nvdHeaderView = navigationView.getHeaderView(0);
        final int index = MarketUtils.getMainMarketIndex(context);

        final TextView mm = nvdHeaderView.findViewById(R.id.nvdrawer_menu_main_market);
        mm.setText(MarketUtils.MarketListAll[index].getName());
        mm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(0);
                mDrawerLayout.closeDrawers();
            }
        });

        AppCompatImageButton mmSelector = nvdHeaderView.findViewById(R.id.nvdrawer_menu_main_market_selector);
        mmSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogChangeMainMarket(index);
            }
        });
    }

    /**
     * Single-choice list of all markets, preselected on the stored main-market index. Select
     * always saves the current choice; Cancel or dismissing changes nothing.
     */
    private void dialogChangeMainMarket(int currentIdx)
    {
        final int originalIdx = MarketUtils.getMainMarketIndex(context);
        // One-element array so the choice listener can record the tapped row; it starts at the
        // stored index, so Select without tapping saves the same market again.
        final int[] item = new int[]{originalIdx};
        CharSequence[] names = new CharSequence[MarketUtils.MarketListAll.length];
        for (int x = 0; x < MarketUtils.MarketListAll.length; ++x)
        {
            names[x] = MarketUtils.MarketListAll[x].getName();
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setCancelable(true);
        builder1.setTitle("Select Main Market");
        builder1.setSingleChoiceItems(names, originalIdx, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                item[0] = which;
            }
        });
        builder1.setNegativeButton("Cancel", null);
        builder1.setPositiveButton("Select", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MarketUtils.saveMainMarketIndex(context, item[0]);
                // A new index clears the cached WSMApp.mIndex and updates the drawer label.
                if (originalIdx != item[0])
                {
                    WSMApp.mIndex = null;
                    TextView mm = navigationView.getHeaderView(0).findViewById(R.id.nvdrawer_menu_main_market);
                    mm.setText(MarketUtils.MarketListAll[item[0]].getName());
                }
                // Compares Market entries by reference: when the chosen entry differs, the stored
                // news list is emptied and a refresh runs, so news and quotes reload for the new
                // market.
                if (MarketUtils.MarketListAll[item[0]] != MarketUtils.MarketListAll[originalIdx])
                {
                    RSSUtils.saveRSSListToDisk(context, new ArrayList<>());
                    forceRefreshWithCheck();
                }
                // Called whether or not the market changed; with an emptied list refreshMMNews
                // leaves the existing rows until new news is saved.
                updateMarketNewsView();
                mDrawerLayout = findViewById(R.id.drawer_layout);
                mDrawerLayout.closeDrawers();
            }
        });
        AlertDialog dailog1 = builder1.create();
        dailog1.show();
    }

    /**
     * Lets the user pick which world markets are shown. The saved flags are copied into modifyMe,
     * which is sized to the current market list; markets past the end of the saved array start
     * unchecked, so 40 saved flags with 42 markets leave the last two off. OK saves modifyMe as it
     * stands and rebuilds the activity; Cancel discards it.
     */
    private void dialogCustomizeWorldMarket()
    {
        Market[] mMarketList = MarketUtils.MarketListAll;
        boolean[] saveMe = MarketUtils.getMarketEnabled(context);
        boolean[] modifyMe = new boolean[mMarketList.length];
        for (int x = 0; x < mMarketList.length; ++x)
        {
            if(x >= saveMe.length)
            {
                modifyMe[x] = false;
            }
            else
            {
                modifyMe[x] = saveMe[x];
            }
        }

        // The adapter receives the same modifyMe array that the OK handler saves.
        MarketSelectionAdapter marketadapter = new MarketSelectionAdapter(
                context, mMarketList, modifyMe
        );
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("World Market");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String s1 = "Save:\n";
                for (int x = 0; x < modifyMe.length; ++x)
                {
                    s1 += modifyMe[x] + ", ";
                }
                MarketUtils.saveMarketEnabled(context, modifyMe);
                // recreate() does not end this handler: the refresh and page change that follow
                // still run on this instance.
                recreate();
                forceRefreshWithCheck();
                viewPager.setCurrentItem(1,true);
            }
        });
        adb.setNegativeButton("Cancel", null);
        adb.setAdapter(marketadapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        String s1 = "Load\n";
        for (int x = 0; x < modifyMe.length; ++x)
        {
            s1 += modifyMe[x] + ", ";
        }
        adb.create().show();
    }

    /**
     * Two chained 24-hour pickers: the first writes the start time into times[0] and times[1],
     * then opens the second for the end time in times[2] and times[3]. Utils.setAlertWindowTime
     * and the label refresh run only when the end time is set, so cancelling either picker saves
     * nothing.
     */
    private void dialogSetAlertWindow(final View nvdHeaderView)
    {
        final int times[] = Utils.getAlertWindowTime(context);

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
            {
                times[0] = hourOfDay;
                times[1] = minute;
                TimePickerDialog mTimePicker1 = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
                    {
                        times[2] = hourOfDay;
                        times[3] = minute;
                        Utils.setAlertWindowTime(context, times);
                        Utils.updateAlertStatusDisplay(context, nvdHeaderView);
                    }
                }, times[2], times[3], true);
                mTimePicker1.setTitle("Select End Time\n");
                mTimePicker1.show();
            }
        }, times[0], times[1], true);
        mTimePicker.setTitle("Select Start Time\n");
        mTimePicker.show();
    }

    /**
     * Opens the editor for watchlist index; its result, whatever the code, triggers recreate() in
     * onActivityResult.
     */
    private void startEditWatchListActivity(int index)
    {
        Intent intent = new Intent(context, WatchEditActivity.class);
        intent.putExtra("WATCH_ID", index);
        startActivityForResult(intent, ACTIVITY_REQUEST_WATCHEDIT);
    }

    /**
     * Asks before deleting watchlist index, showing its title; Remove deletes it, installs a fresh
     * pager adapter that reads the shortened list, then recreates the activity.
     */
    private void dialogDeleteWatchListConfirmation(final int index, final String title)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setPositiveButton("Remove", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                WatchUtils.deleteWatchList(context,index);
                setupFragmentViewPager(viewPager);
                recreate();
            }
        });
        adb.setNegativeButton("No, Keep it", null);
        adb.setTitle("Remove Watchlist" + "  '" + title + "'  ?");
        adb.show();

    }

    /**
     * Asks for a new watchlist title. While typing, the field shows an error when the text matches
     * an existing title ignoring case, checked against the titles loaded when the dialog opened.
     * OK decides on its own: an empty title or one WatchUtils.isWatchListExists reports is refused
     * with a message; otherwise the list is created, the pager rebuilt and moved to its page, and
     * the activity recreated.
     */
    private void dialogNewWatchlist()
    {
        final List<WHeader> headerList = WatchUtils.getAllWHeaders(context);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View   view = inflater.inflate(R.layout.textinput_layout, null, false);
        final EditText input = view.findViewById(R.id.textinput_layout_edit_text);
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if (!validate(s.toString()))
                {
                    input.setError("WatchList already exists!");
                }
                else
                {
                    input.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            private boolean validate(String text)
            {
                boolean ret = true;
                for (int i = 0; i < headerList.size(); i++)
                {
                    String w = headerList.get(i).getTitle();
                    if (w.equalsIgnoreCase(text))
                    {
                        ret = false;
                        break;
                    }
                }
                return ret;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Create WatchList");
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String inpStr = "" + input.getText();
                if (inpStr.length() == 0)
                {
                    showMessage("WatchList must have Title",Toast.LENGTH_SHORT);
                }
                else if (WatchUtils.isWatchListExists(context, inpStr))
                {
                    showMessage("Watchlist " + inpStr + "already exists, choose another name",-1);
                }
                else
                {
                    WatchUtils.createNewWatchList(context,inpStr);
                    showMessage("WatchLsit '" + inpStr + "' Created",Toast.LENGTH_SHORT);

                    // The new list's page is index + 2; the move is skipped when the new adapter
                    // has no such page.
                    int index = WatchUtils.getIndexFromTitle(context,inpStr);

                    setupFragmentViewPager(viewPager);
                    int count = viewPager.getAdapter().getCount();
                    if(count > index + 2)
                    {
                        viewPager.setCurrentItem(index + 2,true);
                    }

                    recreate();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Shares a fixed promotion text and link through a chooser with the app name as subject; a
     * missing handler is only printed.
     */
    private void shareThisApp()
    {
        String url = getResources().getString(R.string.short_url);
        String title = getResources().getString(R.string.app_name);
        String text = getResources().getString(R.string.app_url_promo_text);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Recommend a simple and efficient stock market app on Google play" + "\nhttps://link.example/app");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try
        {
            startActivity(Intent.createChooser(shareIntent, "Complete Action Using"));
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    private void rateThisApp()
    {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(goToMarket);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a fixed web link; a missing handler is only printed.
     */
    private void dialogMoreApps()
    {
        Uri uri = Uri.parse("https://link.example/more");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(goToMarket);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts an email intent to the feedback address with a subject of the form
     * feedback[WSM-code/name.uses]:, built from the package version code, version name and usage
     * count. If the package lookup fails the version part reads -1/?, so the twelfth use gives
     * feedback[WSM--1/?.12]:.
     */
    private void sendFeedbackMail()
    {
        String versionName = "?";
        int myVersion = -1;
        try
        {
            @SuppressWarnings("deprecation") PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            myVersion = p.versionCode;
            versionName = p.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(this.getClass().getSimpleName(), "Name not found", e);
        }
        String appver = myVersion + "/" + versionName + "." + Integer.toString(Utils.getUsageCounter(context));

        String subject = "feedback[WSM-" + appver + "]:";

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendIntent);
    }

    /**
     * Rate prompt shown from onBackPressed. Rate it opens the store page, or reports that no store
     * app exists, and both it and No thanks call Utils.showRateMeNever; Remind me later does not.
     * Every button calls alert.cancel(), which fires the cancel listener, so each choice, like a
     * back press on the dialog, finishes the activity.
     */
    private void dialog_rateMe()
    {
        String s = "Rate " + this.getResources().getString(R.string.app_name);
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(s);
        String m = "We hope you like our app! \nPlease take a moment to rate it. \nThanks for your support!";
        alert.setMessage(m);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Rate it !", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                }
                catch (ActivityNotFoundException anfe)
                {
                    showMessage("No Play Store installed on device",-1);
                }

                Utils.showRateMeNever(context);
                alert.cancel();
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No thanks", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Utils.showRateMeNever(context);
                alert.cancel();
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Remind me later", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alert.cancel();
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                MainActivity.this.finish();
            }
        });
        alert.show();
    }

    /**
     * Installs a new adapter, which reads the watchlists when it is built, and a listener that
     * records the selected page in mCurrntPage.
     */
    private void setupFragmentViewPager(ViewPager pager)
    {
        pager.setAdapter(new fragmentPagerAdapter2(context, getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                mCurrntPage = position;
            }
        });
    }

    /**
     * Opens the stock pager for list listId starting at startIndex, passing isMarket through as
     * IS_MARKET; WSMApp.mSVPCounter goes up by one per launch, and the result triggers recreate().
     */
    @Override
    public void onClicked(int listId, int startIndex, boolean isMarket)
    {
        Intent intent = new Intent(context, StockViewPagerActivity.class);
        intent.putExtra("IS_MARKET", isMarket);
        intent.putExtra("LIST_ID", listId);
        intent.putExtra("START_WITH_INDEX", startIndex);
        WSMApp.mSVPCounter++;
        startActivityForResult(intent, ACTIVITY_REQUEST_WATCHPAGER);
    }

    /**
     * A long press opens the watchlist editor for listId; long presses on market lists do nothing.
     */
    @Override
    public void onLongClicked(int listId, boolean isMarket)
    {
        if (!isMarket)
        {
            Intent intent = new Intent(context, WatchEditActivity.class);
            intent.putExtra("WATCH_ID", listId);
            startActivityForResult(intent, ACTIVITY_REQUEST_WATCHEDIT);
        }
    }

    /**
     * Looks each ticker up in the running list in request order; null lookups are left out, so the
     * result can be shorter than the input and positions need not line up.
     */
    @Override
    public List<gStk> getTickerData(List<String> tickers)
    {
        List<gStk> list = new ArrayList<>();
        for (int i = 0; i < tickers.size(); i++)
        {
            gStk item = Utils.getItemFromList(maRunningList, tickers.get(i));
            if (item != null)
            {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * When the main market's ticker is not in the running list yet (first launch before the first
     * refresh), Utils.getItemFromList returns a placeholder holding only ticker and exchange.
     */
    @Override
    public gStk getMMData()
    {
        // The stored index is read on every call, so a changed main market is picked up without
        // rebuilding anything.
        int index = MarketUtils.getMainMarketIndex(context);
        String ticker = MarketUtils.MarketListAll[index].getTicker();
        return Utils.getItemFromList(maRunningList, ticker);
    }

    @Override
    public void switchMarketNews()
    {
        startMarketNews();
    }

    @Override
    public void startEditMarketList()
    {
        dialogCustomizeWorldMarket();
    }

    /**
     * Timer task scheduled in onCreate: first tick after 20 s, then every 23 s, on the timer's own
     * thread. Each tick hops to the UI thread and, when auto refresh is on, runs a full update if
     * the last timer-driven one finished over 60 s ago or on every seventh counted tick, and an
     * incremental update otherwise.
     */
    private class AutoRefreshData extends TimerTask
    {
        @Override
        public void run()
        {
             runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!Utils.isAutoRefresh(context))
                    {
                        return;
                    }

                    // Age in seconds. Example: a full update finishes at T; ticks 23 and 46 s
                    // later see ages 23 and 46 and run incremental updates, and the tick 69 s
                    // later runs a full one. A full update that never completes leaves the
                    // timestamp old, so every later tick starts another full one.
                    long age = (System.currentTimeMillis() - last_FullUpdateAllTaskV2)/1000;

                    maAutoRefreshDataCounter++;
                    if(age > 60 || ((maAutoRefreshDataCounter)%7 == 0))
                    {
                        FullUpdateAllTaskV2 m = new FullUpdateAllTaskV2( context, new FullUpdateAllTaskV2.FullUpdateAllV2Callback()
                        {
                            @Override
                            public void onComplete(ArrayList<gStk> x)
                            {
                                // Clears the refresh spinner even when it was turned on by a
                                // manual refresh.
                                setForceRefreshing(false);
                                last_FullUpdateAllTaskV2 = System.currentTimeMillis();
                            }
                        });
                        m.start_background();
                    }
                    else
                    {
                        startUpdateIncV2Task();
                    }
                }
            });
        }
    }

    /**
     * Static, so it holds only the application context and not the activity. Pages are fixed when
     * it is built: 0 main market, 1 world market, one per watchlist from 2, and news last, so n
     * watchlists give n + 3 pages and any change in watchlists needs a new adapter. It also keeps
     * a registry of the fragments currently alive, by position, for the activity's update methods.
     */
    static class fragmentPagerAdapter2 extends FragmentStatePagerAdapter
    {
        /**
         * Filled in instantiateItem and cleared in destroyItem; a position with no live fragment
         * reads as null.
         */
        private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        private final SparseArray<String> mTitles = new SparseArray<>();
        private final Context context;
        private final int total;

        fragmentPagerAdapter2(Context c, FragmentManager fm)
        {
            super(fm);
            context = c.getApplicationContext();
            set_titles();
            // With two watchlists the titles sit at 0 to 4, so total is 5 and news is page 4.
            total = mTitles.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Positions past the title list yield no fragment.
            if(position > total -1)
            {
                return null;
            }
            if(position == 0)
            {
                return  FragmentMainMarket.newInstance();
            }
            if(position == 1 )
            {
                return  FragmentMarketList3.newInstance();
            }
            // Checked after positions 0 and 1, so with no watchlists (total 3) page 2 is news.
            if(position == total - 1)
            {
                return  FragmentNewsList.newInstance();
            }
            // Watchlist pages get their watchlist index, position - 2, and their title.
            return FragmentWatchList2.newInstance(position - 2,mTitles.get(position),"TODO, NO USE");

        }

        @Override
        public int getCount()
        {
            return total;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mTitles.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            // The saved-state field is found by its private name mSavedFragmentState; if the
            // library lacks it or denies access, the exception is logged and the fragment is still
            // registered and returned.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // give the saved fragment state the fragment class loader
            try
            {
                Field f = Fragment.class.getDeclaredField("mSavedFragmentState");
                f.setAccessible(true);
                Bundle b = (Bundle) f.get(fragment);
                if(b!=null)
                {
                    b.setClassLoader(Fragment.class.getClassLoader());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG,e.toString());
            }
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
        {
            // Removing the entry makes later lookups for this page return null instead of a
            // destroyed fragment.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        Fragment getRegisteredFragment(int position)
        {
            return registeredFragments.get(position);
        }

        /**
         * Titles come from the watchlist store as it is now; news goes at headerList.size() + 2,
         * right after the last watchlist.
         */
        private void set_titles()
        {

            mTitles.clear();
            mTitles.put(0,"Market Today");
            mTitles.put(1,"World Market");

            List<WHeader> headerList = WatchUtils.getAllWHeaders(context);

            for(int i=0; i < headerList.size(); ++i)
            {
                mTitles.put( i + 2, headerList.get(i).getTitle());
            }
            mTitles.put(headerList.size() + 2 ,"Market News");
        }
    }

    /**
     * Records the flag first so a later onPrepareOptionsMenu can reapply it. True swaps the
     * refresh item's view for a progress layout and tints the spinner white, with tint failures
     * only printed; false removes the action view so the plain item shows again.
     */
    private void setForceRefreshing(boolean yes)
    {
        mIsForceRefreshing = yes;
        if(mItemMenuRefresh == null)
        {
            //options menu not prepared yet
            return;
        }
        if(yes)
        {
            mItemMenuRefresh.setActionView(R.layout.actionbar_refresh_progress);

            try
            {
                ProgressBar pb = (ProgressBar) mItemMenuRefresh.getActionView().findViewById(R.id.action_bar_progress);
                pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            mItemMenuRefresh.setActionView(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Shows dividers between menu groups.
        MenuCompat.setGroupDividerEnabled(menu,true);
        return true;
    }

    /**
     * Runs each time the menu is prepared, so the search adapter and listeners are rebuilt every
     * time, and the refresh item is re-read and given the current spinner state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean ret = super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The lookup uses the search_src_text id from androidx.preference's R class; if it finds
        // nothing, the suggestion threshold stays at the widget default.
        SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(androidx.preference.R.id.search_src_text);
        if (searchAutoComplete != null)
        {
            //NOTE: to show as you type
            searchAutoComplete.setThreshold(1);
        }

        // The adapter shows the cursor's tickers column in a one-line list row and starts with no
        // cursor until the first search result arrives.
        String[] from = {"tickers"};
        int[] to = new int[] {android.R.id.text1};
        mSearchAdapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_list_item_1, null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mSearchView.setSuggestionsAdapter(mSearchAdapter);
        mSearchView.setOnSuggestionListener(mSuggestionListener);
        mSearchView.setOnQueryTextListener(mSearchQueryTextListner);
        mSearchView.setQueryHint("ticker, company name");

        mItemMenuRefresh = menu.findItem(R.id.action_refresh);
        setForceRefreshing(mIsForceRefreshing);

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            // Not consumed here, so the search item keeps its default action-view behaviour.
            case R.id.action_search:
                return false;
            // Refresh checks the network before starting.
            case R.id.action_refresh:
                forceRefreshWithCheck();
                return true;
            // Preferences live in the drawer, so this item just opens it.
            case R.id.action_preference:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Request 2348 (SearchAddActivity, reached from deep links and search suggestions) is handled
     * before the switch: OK with a gstk extra adds the item to a watchlist, and any other result
     * recreates the activity. Ringtone results store the picked URI and refresh the drawer label;
     * watch edit and stock pager results always recreate, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 2348: result of SearchAddActivity
        if(requestCode==2348)
        {
            if (resultCode == RESULT_OK)
            {
                String result = data.getStringExtra("gstk");
                if (result != null)
                {
                    addItemToWatch(result);
                }
            }
            else
            {
                recreate();
            }
            return;
        }

        switch (requestCode)
        {
            case ACTIVITY_REQUEST_RINGTONE:
                if (resultCode == RESULT_OK)
                {
                    Uri myUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (myUri != null)
                    {
                        RingtoneManager.getRingtone(context, myUri);
                        String rp = myUri.toString();
                        // Stored as the URI string; the drawer label is refreshed only when the
                        // drawer view exists.
                        Utils.setAlertTone(context, rp);
                        if (navigationView != null)
                        {
                            View nvdHeaderView = navigationView.getHeaderView(0);
                            Utils.updateAlertStatusDisplay(context, nvdHeaderView);
                        }
                    }
                }
                break;
            case ACTIVITY_REQUEST_WATCHEDIT:
            case ACTIVITY_REQUEST_WATCHPAGER:
                recreate();
                break;
            default:
                break;
        }
    }

    /**
     * onSuggestionSelect returns true, which tells SearchView not to rewrite the query when a row
     * is highlighted. A click maps the row position to mResultdata, relying on the two lists being
     * filled in step, and opens SearchAddActivity with request code 2348 and the hit's ticker,
     * exchange and GV2_TIK value.
     */
    private final SearchView.OnSuggestionListener mSuggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            return true;
        }

        @Override
        public boolean onSuggestionClick(int position) {

            StkSearchResult result = mResultdata.get(position);

            Intent intent = new Intent(MainActivity.this.context, SearchAddActivity.class);
            intent.putExtra("TIK", result.getTicker());
            intent.putExtra("EXCHG", result.getExchg());
            intent.putExtra("GV2_TIK", result.getMt());

            MainActivity.this.startActivityForResult(intent, 2348);
            return true;
        }
    };

    /**
     * Submitting is left to SearchView's default handling. Each non-empty text change starts its
     * own GV2SrchTask on the thread pool, and earlier tasks keep running; clearing the text starts
     * no search and keeps the last suggestions.
     */
    private final SearchView.OnQueryTextListener mSearchQueryTextListner = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
           return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            if(newText.equals(""))
            {
                return false;
            }

            GV2SrchTask gt = new GV2SrchTask(context, newText, new GV2SrchTask.GV2TikTaskCallback()
            {
                @Override
                public void onComplete(ArrayList<GV2SrchItem> list)
                {
                    // An empty result leaves the previous suggestions in place. Otherwise both
                    // lists and the cursor are replaced; changeCursor closes the old cursor. Each
                    // row reads "Name\nTICKER:EXCHG".
                    // A result for a query that is no longer the current text is dropped.
                    if(mSearchView != null && !newText.equals(mSearchView.getQuery().toString()))
                        return;
                    if(list.size()==0)
                        return;

                    mResultString.clear();
                    mResultdata.clear();
                    for(GV2SrchItem item : list)
                    {
                        StkSearchResult result = new StkSearchResult(item.getT(), item.getX(),item.getC(),item.getM());
                        final String candidate = result.getName() + "\n" + result.getTicker() + ":" + result.getExchg();

                        MainActivity.this.mResultString.add(candidate);
                        MainActivity.this.mResultdata.add(result);
                    }
                    // CursorAdapter requires the _id column; row ids are the list positions.
                    MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "tickers"});
                    for (int i = 0; i < MainActivity.this.mResultString.size(); ++i)
                    {
                        cursor.addRow(new Object[]{i, MainActivity.this.mResultString.get(i)});
                    }
                    mSearchAdapter.changeCursor(cursor);
                }
            });
            gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return false;
        }
    };

    /**
     * Adds a search result, given as JSON of a gStk, to a watchlist. The stored entry is exchange,
     * %3A, ticker, so NSE and SBIN give NSE%3ASBIN, the same form doHouseKeeping builds. With
     * fewer than two watchlists it goes straight to the first; otherwise a non-cancelable chooser
     * lists the titles. A successful add moves to that list's page, puts the item in the running
     * list, saves it and recreates; a failed add shows nothing.
     */
    private void addItemToWatch(String gstk)
    {
        final gStk item = new Gson().fromJson(gstk, gStk.class);
        if (item == null)
        {
            showMessage("Error - Can't add !!!",Toast.LENGTH_SHORT);
            return;
        }

        final String sitem = item.get_e() + "%3A" + item.get_tik();

        final CharSequence[] wl = getWatchTitles();
        if(wl.length < 2)
        {
            boolean status = WatchUtils.addItemToWatchListByIndex(context,0,sitem);
            if(status)
            {
                viewPager.setCurrentItem(2);
                addItemToRunningList(item);
                DataTaskUtils.saveDataToFile(context,maRunningList);
                showMessage(item.get_name() + "\nAdded to \n" + wl[0],Toast.LENGTH_SHORT);
                recreate();
            }
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add to:");
        builder.setItems(wl, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                boolean status = WatchUtils.addItemToWatchListByIndex(context, which, sitem);
                if(status)
                {
                    int pgIdx = which + 2; //for market today and world market
                    if(pgIdx < viewPager.getAdapter().getCount())
                    {
                        viewPager.setCurrentItem(pgIdx);
                    }
                    addItemToRunningList(item);
                    DataTaskUtils.saveDataToFile(context,maRunningList);
                    showMessage(item.get_name() + "\nAdded to \n" + wl[which],Toast.LENGTH_SHORT);
                    recreate();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Titles in stored order, so an array index equals the watchlist index that
     * addItemToWatchListByIndex expects.
     */
    private CharSequence[] getWatchTitles()
    {
        List<CharSequence> list = new ArrayList<>();
        List<WHeader> headers = WatchUtils.getAllWHeaders(context);
        for(int i=0;i<headers.size() ;++i)
        {
            list.add(headers.get(i).getTitle());
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    /**
     * Starts an incremental price update unless the previous task from this activity is still
     * RUNNING; the callback does nothing here. A rejected execution is logged and the field keeps
     * the unstarted task, whose status is not RUNNING, so the next tick tries again.
     */
    private void startUpdateIncV2Task()
    {
        if(mUpdateIncV2Task!=null)
        {
            AsyncTask.Status stsp = mUpdateIncV2Task.getStatus();

            if (stsp == AsyncTask.Status.RUNNING)
            {
                return;
            }
        }

        mUpdateIncV2Task = new UpdateIncV2(context, false, new UpdateIncV2.UpdateIncV2Callback()
        {
            @Override
            public void onComplete(ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> data, ArrayList<gStk> masterList)
            {
            }
        });

        try
        {
            mUpdateIncV2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch(RejectedExecutionException e)
        {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Fetches movers through NSEMoversTask; only a successful, non-null result replaces
     * WSMApp.mIndex and is pushed to the main-market page.
     */
    private void startMMIndTaskNse()
    {
        NSEMoversTask gg = new NSEMoversTask(context, new NSEMoversTask.NSEMoversCallback()
        {
            @Override
            public void onListReady(boolean status, MIndex mIndex)
            {
                if(status == false)
                {
                    return;
                }
                if(mIndex == null)
                {
                    Log.e(TAG, "onListReady/mIndex null");
                    return;
                }

                WSMApp.mIndex = mIndex;
                updateMMovers(mIndex);
            }
        });
        gg.fetch();
    }

    /**
     * Fetches index details for the stored main market's getMtkr value and uses the first result:
     * a non-null one replaces WSMApp.mIndex and is pushed to the main-market page, while an empty
     * list or a null first entry changes nothing.
     */
    private void startMMIndTask()
    {
        int index = MarketUtils.getMainMarketIndex(context);
        String gt = MarketUtils.MarketListAll[index].getMtkr();
        String tk = MarketUtils.MarketListAll[index].getTicker();

        TaskIndexDetails txx = new TaskIndexDetails(context, gt, new TaskIndexDetails.TaskIndexDetailsCallback()
        {
            @Override
            public void onReady(ArrayList<MIndex> data)
            {
                if(data.size() > 0)
                {
                    MIndex mIndex = data.get(0);
                    if(mIndex == null)
                    {
                        return;
                    }

                    WSMApp.mIndex = mIndex;

                    updateMMovers(mIndex);

                    if(mIndex.getMvs() == null)
                    {
                        return;
                    }

                    if(mIndex.getMvs().getA() != null)
                    {
                        for (MCQ.MQuote x : mIndex.getMvs().getA())
                        {
                        }
                    }
                    if(mIndex.getMvs().getL() != null)
                    {
                        for (MCQ.MQuote x : mIndex.getMvs().getL())
                        {
                        }
                    }
                    if(mIndex.getMvs().getG() != null)
                    {
                        for (MCQ.MQuote x : mIndex.getMvs().getG())
                        {
                        }
                    }
                }
            }
        });
        txx.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Pushes movers to the main-market fragment only when page 0's fragment is alive and has a
     * view; otherwise nothing is drawn.
     */
    private void updateMMovers(MIndex mIndex)
    {
        ViewPager pager = findViewById(R.id.viewpager);

        fragmentPagerAdapter2 adapter = (fragmentPagerAdapter2) pager.getAdapter();
        FragmentMainMarket fragmentMainMarket = (FragmentMainMarket) adapter.getRegisteredFragment(0);
        if(fragmentMainMarket == null)
        {
            return;
        }

        View fmmv = fragmentMainMarket.getView();
        if(fmmv == null)
        {
            return;
        }
        fragmentMainMarket.loadMovers(fmmv, mIndex);
    }

    /**
     * Each onDataAvailable call redraws the news views; completion needs nothing. execute() uses
     * AsyncTask's serial executor, unlike the thread-pool runs elsewhere in this class, so it
     * queues behind other serial tasks.
     */
    private void startRSSNewsTask()
    {
        RSSTask wmw = new RSSTask(context,  new RSSTask.RSSTaskListners()
        {
            @Override
            public void onDataAvailable(int unit, int code)
            {
               updateMarketNewsView();
            }

            @Override
            public void onCompleted(int code, String msg)
            {
            }
        });
        wmw.execute();
    }

    /**
     * Refreshes the news page, always the last position, and the news section of page 0, each only
     * when its fragment is alive; any error, such as a missing pager adapter, is printed and
     * ignored.
     */
    private void updateMarketNewsView()
    {
        try
        {
            ViewPager pager = findViewById(R.id.viewpager);

            fragmentPagerAdapter2 adapter = (fragmentPagerAdapter2) pager.getAdapter();
            final int news_pagepos = adapter.getCount() - 1;

            FragmentNewsList n_fragment = (FragmentNewsList) adapter.getRegisteredFragment(news_pagepos);
            if (n_fragment != null)
            {
                n_fragment.dataUpdated();
            }

            FragmentMainMarket mm_fragment = (FragmentMainMarket) adapter.getRegisteredFragment(0);
            if (mm_fragment != null)
            {
                View fmmv = mm_fragment.getView();
                if (fmmv != null)
                {
                    refreshMMNews(mm_fragment, fmmv);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the main-market news frame from the list saved on disk: a header row, then at most
     * three items, each with title, source and relative time, plus a thumbnail when the item has
     * an image URL. An empty saved list leaves the existing rows alone. Tapping the frame opens
     * the full market news screen.
     */
    private void refreshMMNews(FragmentMainMarket fragment, View v)
    {
        if(v == null)
        {
            return;
        }
        ArrayList<RSSItem> list = RSSUtils.getRSSListFromDisk(fragment.getContext());
        if(list.size() <= 0)
        {
            return;
        }



        try
        {
            LinearLayout ll = v.findViewById(R.id.stock_layout_news_frame_2);
            ll.removeAllViews();

            View mainhead = LayoutInflater.from(fragment.getContext()).inflate(R.layout.header_sub_row, ll, false);
            TextView header_text = mainhead.findViewById(R.id.stock_row_header_text);
            header_text.setText("Market News");
            ll.addView(mainhead);

            int n = 0;
            for (RSSItem item : list)
            {
                View child = LayoutInflater.from(fragment.getContext()).inflate(R.layout.news_item_row_1, ll, false);

                TextView k = child.findViewById(R.id.news_item_row_text1);
                k.setText(Html.fromHtml(item.title));

                TextView k2 = child.findViewById(R.id.news_item_row_text2);
                // Relative to now at minute resolution, giving text such as 5 minutes ago.
                CharSequence pdate = DateUtils.getRelativeTimeSpanString(item.ddate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                k2.setText(item.source + "  " + pdate);

                if (item.imgUrl!=null && !item.imgUrl.isEmpty())
                {
                    ImageView imgView = child.findViewById(R.id.news_item_row_image);

                    // thumb is the dimension in pixels times densityDpi: 96 px with densityDpi 2
                    // gives 192, and the corner radius is (int)(192 × 0.1) = 19.
                    float dthumb = getResources().getDimension(R.dimen.list_item_thumbnail_size);
                    int thumb = (int)(dthumb*densityDpi);
                    RequestBuilder<Drawable> rb =
                            Glide.with(imgView.getContext())
                            .load(item.imgUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    rb = rb.transform(new CenterCrop() , new RoundedCorners( (int)(thumb*0.1) ) );
                    rb.override(thumb,thumb).into(imgView);
                }

                ll.addView(child);

                ++n;
                // n counts rows added, so the loop stops right after the third.
                if(n > 2)
                {
                    break;
                }

            }

            ll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startMarketNews();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the news screen for the main market with an empty SOURCE extra.
     */
    private void startMarketNews()
    {
        Intent intent = new Intent(context, MNewsActivity.class);
        intent.putExtra("SOURCE", "");
        intent.putExtra("NAME", "Market News");
        intent.putExtra("IS_MAIN_MARKET", true);
        startActivity(intent);
    }

    /**
     * Inserts or replaces at the position Utils.getIndexInList gives. A new item gets an empty
     * previous last price; a replacement takes the old entry's last price as its previous one, so
     * replacing an entry whose last was 101.5 gives the new item a plast of 101.5.
     */
    @SuppressWarnings("UnusedReturnValue")
    private void addItemToRunningList(gStk stk)
    {
        final int pos = Utils.getIndexInList(maRunningList, stk);
        if (pos < 0)
        {
            stk.set_plast("");
            maRunningList.add(stk);
        }
        else
        {
            stk.set_plast(maRunningList.get(pos).get_last());
            maRunningList.set(pos, stk);
        }
    }

    /**
     * Prunes stored data against Utils.getAllTickersForHKS when Utils.isHouseKeepingRequired
     * allows. Saved running items stay only if their exchange%3Aticker key is in that list; alerts
     * stay if active or still listed. Files are rewritten and housekeeping marked done only when
     * something was dropped, so a pass that removes nothing leaves the done flag unset.
     */
    private void doHouseKeeping()
    {
        if(!Utils.isHouseKeepingRequired(context))
        {
            return;
        }

        ArrayList<gStk> running_first = DataTaskUtils.getDataFromFile(context);
        ArrayList<gStk> running_second = new ArrayList<>();
        ArrayList<String> all_active = Utils.getAllTickersForHKS(context);
        boolean needsave = false;
        for(int x=0;x<running_first.size();++x)
        {
            gStk item = running_first.get(x);
            String cand = item.get_e() + "%3A" + item.get_tik();
            if( Utils.isInList(cand,all_active))
            {
                running_second.add(item);
            }
            else
            {
                //to force save
                needsave = true;
            }
        }

        List<ClsAlert> alerts_first = AlertUtils.GetAlertList(context);
        List<ClsAlert> alerts_second = new ArrayList<>();
        for(int x=0; x < alerts_first.size(); ++x)
        {
            ClsAlert item = alerts_first.get(x);
            String cand = item.getExchg() + "%3A" + item.getTkr();
            if(   item.isActive()  || Utils.isInList(cand,all_active))
            {
                alerts_second.add(item);
            }
            else
            {
                needsave = true;
            }
        }

        if(needsave)
        {
            DataTaskUtils.saveDataToFile(context, running_second);
            Utils.setHousKeepingDone(context);
            AlertUtils.SaveAlertList(context, alerts_second);
        }


    }

    /**
     * Checks reachability first; on success forceRefresh runs, otherwise a short No Network
     * snackbar appears.
     */
    private void forceRefreshWithCheck()
    {
        mCheckNetwork = new GStkBase.CheckNetwork(context, new GStkBase.CheckNetwork.CheckNetworkListener()
        {
            @Override
            public void isReachable(boolean status)
            {
                if(status)
                {
                    forceRefresh();
                }
                else
                {
                    showMessage("No Network",-1);
                }
            }
        });
        mCheckNetwork.check();
    }

    /**
     * Starts a full background update and turns the spinner on; its completion turns it off. The
     * additional-market quotes, the news feed and the main-market index details start at the same
     * time without waiting on one another. last_FullUpdateAllTaskV2 is not touched, so the timer
     * keeps its own schedule.
     */
    private void forceRefresh()
    {
        FullUpdateAllTaskV2 m = new FullUpdateAllTaskV2(context, new FullUpdateAllTaskV2.FullUpdateAllV2Callback() {
            @Override
            public void onComplete(ArrayList<gStk> data) {
                setForceRefreshing(false);
            }
        });
        m.start_background();
        setForceRefreshing(true);

        refreshAdditionalMarkets();


        startRSSNewsTask();
        startMMIndTask();
    }

    /**
     * Skipped for 86,400,000 ms (24 hours) after the time stored when the user last answered the
     * update dialog. Otherwise remote config is fetched and, on success, the key update runs
     * before the version check. The listener is tied to this activity and is dropped if it stops
     * first.
     */
    private void fbCheckVersion()
    {
        long current_time = System.currentTimeMillis();
        long diff = current_time - Utils.getUserLastNotifiedOnAppUpdate(context);

        if(diff < 86400000)
            return;

        try
        {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.fb_defaults); //default values set
        }
        catch(Exception error)
        {
            Log.e(TAG,error.toString());
            error.printStackTrace();
            return;
        }

        Task<Boolean> task = mFirebaseRemoteConfig.fetchAndActivate();
        task.addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(@NonNull Task<Boolean> task)
            {
                if (task.isSuccessful())
                {
                    boolean success = task.getResult();
                    processFBSuccess_msnv2();
                    processFBSuccess();
                }
                else
                {
                    Log.e(TAG, "MFB failed");
                }
            }
        });

    }

    /**
     * Adopts the remote msn_v2_key when it is non-empty and differs from WSMApp.MA_KEY, updating
     * both memory and storage; requests built afterwards use it, while ones already built keep the
     * old key.
     */
    private void processFBSuccess_msnv2()
    {
        String key = mFirebaseRemoteConfig.getString("msn_v2_key");
        if(TextUtils.isEmpty(key))
        {
            Log.d(TAG, "empty key in fbconfig");
            return;
        }
        if(key.equals(WSMApp.MA_KEY))
        {
            Log.d(TAG, "mv2ok");
            return;
        }
        WSMApp.MA_KEY = key;
        WSMApp.saveMv2Key(context,WSMApp.MA_KEY);
        Log.i(TAG, "msnv2 key updated");
    }

    /**
     * Shows the update dialog only when the remote last_version_code and this package's
     * versionCode are both at least 40 and the installed code is lower than the remote one; a
     * failed package lookup ends it quietly.
     */
    private void processFBSuccess()
    {
        // Taken once, so both buttons store the moment the config was processed rather than the
        // moment of the tap.
        long current_time = System.currentTimeMillis();
        int config_version = (int) mFirebaseRemoteConfig.getLong("last_version_code");

        if(config_version < 40)
        {
            return;
        }

        final String url ="http://play.google.com/store/apps/details?id=" + context.getPackageName();
        int myVersion = -1;
        try
        {
            @SuppressWarnings("deprecation")
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            myVersion = p.versionCode;
            if(myVersion < 40)
            {
                return;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e+ "", e);
            return;
        }

        if ( myVersion < config_version)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so the user must pick a button, and each one stores the time that
            // silences fbCheckVersion for a day.
            builder.setCancelable(false);
            builder.setTitle("Update is available");
            builder.setMessage("Good news!  A new version of the app is available.");
            builder.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Utils.setUserLastNotifiedOnAppUpdate(context, current_time);
                }
            });
            builder.setPositiveButton("Update", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Utils.setUserLastNotifiedOnAppUpdate(context, current_time);
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try
                    {
                        startActivity(goToMarket);
                    }
                    catch (android.content.ActivityNotFoundException ex)
                    {
                        Log.e(TAG, ex.toString());
                        ex.printStackTrace();

                        final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(intent2);
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Requests quotes for MarketUtils' additional symbols with a fixed field list, adding the
     * crumb as a parameter and the cookies as a header when present; handle_response stores the
     * results. Caching is off so each call goes to the network, and errors are only logged,
     * leaving earlier items in place.
     */
    private void refreshAdditionalMarkets()
    {
        String crumb = "" + WSMApp.y7Crumb;
        // Captured now: getHeaders runs later on Volley's thread and sends these cookies even if
        // WSMApp's value changes meanwhile.
        final String cookies = "" + WSMApp.y7Cookies;
        String url = "https://query1.finance.yahoo.com/v7/finance/quote?symbols=" + MarketUtils.getAdditionalInfoSymbolsAll(context.getApplicationContext());
        if(!TextUtils.isEmpty(crumb))
        {
            url += "&crumb=" + crumb;
        }

        // Field names are joined by %2C, the URL-encoded comma.
        String f = "symbol%2CshortName%2ClongName%2CregularMarketPrice%2CregularMarketChange%2CregularMarketChangePercent%2CexchangeTimezoneName%2CregularMarketTime";
        url += "&fields=" + f;

        StringRequest strreq = new StringRequest(url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                handle_response(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, "onErrorResponse{refreshAdditionalMarkets} / " + error.toString());
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> mh = new HashMap<>();
                // Sends the device WebView's default user agent.
                final String ua = WebSettings.getDefaultUserAgent(WSMApp.getAppContext());
                mh.put("User-Agent", ua + "");
                mh.put("Accept-Language","en-US,en;q=0.9");
                mh.put("Dnt","1");
                if(!TextUtils.isEmpty(cookies))
                {
                    mh.put("Cookie", cookies);
                }
                else
                {
                    Log.e(TAG,"{refreshAdditionalMarkets}no y7 cookies, skipping");
                }
                return mh;
            }
        };
        strreq.setShouldCache(false);
        WSMVolley.getInstance(context).addToRequestQueue(strreq);
    }

    /**
     * Parses the quote response and stores each item with a symbol in WSMApp.y7additionalAllItems
     * keyed by symbol, replacing any earlier entry; symbols missing from this response keep their
     * old entries. A missing longName is filled from shortName. A null or empty parse result is
     * logged and changes nothing.
     */
    private void handle_response(String response)
    {
        List<YgStkV7> list = YgStkV7.getListFromResponse(response);
        if(list == null)
        {
            Log.e(TAG,"null result in handle_futures " );
            return;
        }
        if(list.size()==0)
        {
            Log.e(TAG,"result size=0 for futures" );
            return;
        }

        for(YgStkV7 item : list)
        {
            if(item==null)
                continue;

            String symbol = item.symbol;
            if( symbol != null)
            {
                if(TextUtils.isEmpty(item.longName))
                {
                    item.longName = item.shortName;
                }
                WSMApp.y7additionalAllItems.put(symbol,item);
            }
        }
    }

    /**
     * len goes straight to Snackbar: -1 is Snackbar.LENGTH_SHORT, while the Toast.LENGTH_SHORT
     * some callers pass is 0, which Snackbar reads as LENGTH_LONG.
     */
    private void showMessage(String text, int len)
    {
        ViewGroup sl = (ViewGroup)findViewById(R.id.snackbar_layout);
        Snackbar.make(sl,text,len)
                .show();
    }

    /**
     * True once 10 × 60 × 60 × 1000 = 36,000,000 ms, ten hours, have passed since the
     * first-install time from AdUtils.
     */
    private boolean isSafeToLoadIntAd(Context context)
    {
        long tdiff = System .currentTimeMillis() - AdUtils.getFirstInstalledTimeMilli(context);
        long refThres = (10 * 60 * 60 * 1000l);
        if(tdiff < refThres)
        {
            return false;
        }
        return true;
    }

    /**
     * No banner when AdUtils.isAddadda is true or on the first use (usage count below 2);
     * otherwise the banner loads only if the last banner click was more than 2 × 60 × 1000 =
     * 120,000 ms ago.
     */
    private void setupAds()
    {
        if(AdUtils.isAddadda(context))
        {
            Log.d(TAG,"addada");
            return;
        }
        if(Utils.getUsageCounter(context) < 2)
        {
            return;
        }
        long diff  = System.currentTimeMillis() - AdUtils.getBannerLastClicked(context);
        if( diff > 2 * 60 * 1000l)
        {
            setupAdsBanner();
        }
    }

    /**
     * Builds a new smart banner with the unit id from resources, replaces whatever the ad frame
     * held, keeps it in mAdView for the lifecycle calls and loads a default request.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private void setupAdsBanner()
    {
        LinearLayout adContainer = findViewById(R.id.ad_frame);

        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        mAdView = adView;

        adContainer.removeAllViews();
        adContainer.addView(adView);


        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

    }

    /**
     * Shows a short snackbar only when the reachability check fails; success shows nothing.
     */
    private void showNetworkStatus()
    {
        GStkBase.CheckNetwork ccn = new GStkBase.CheckNetwork(this, new GStkBase.CheckNetwork.CheckNetworkListener()
        {
            @Override
            public void isReachable(boolean status)
            {
                if (!status)
                {
                    showMessage("No network ",-1);
                }
            }
        });
        ccn.check();
    }

    /**
     * get_cookies makes blocking HttpsURLConnection calls, which Android refuses on the main
     * thread, so it runs on a plain new thread that nothing waits for.
     */
    private void getY7SessionCookies()
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                get_cookies();
            }
        });
        t.start();
    }

    /**
     * Two blocking requests in sequence. The first loads a quote page and gathers the name=value
     * part of every Set-Cookie header; the second sends those cookies to the crumb endpoint and
     * reads the body as the crumb. Only when both are non-empty are they stored in WSMApp and
     * saved; otherwise the earlier values stay.
     */
    private void get_cookies ()
    {
        String cookies = "";
        String crumb = "";
        try
        {
            HttpsURLConnection con = (HttpsURLConnection) new URL("https://finance.yahoo.com/quote/NQ=F").openConnection();
            con.setRequestMethod("GET");
            final String ua = WebSettings.getDefaultUserAgent(WSMApp.getAppContext());
            if(!TextUtils.isEmpty(ua))
            {
                con.setRequestProperty("User-Agent", ua );
            }
            con.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
            con.setRequestProperty("Accept-Language","en-US,en;q=0.9");
            con.setRequestProperty("Dnt","1");
            con.connect();

            int code = con.getResponseCode();
            if(code==HttpsURLConnection.HTTP_OK)
            {
                Map<String, List<String>> headers = con.getHeaderFields();
                for(Map.Entry<String, List<String>>  h : headers.entrySet())
                {
                    String key = h.getKey();
                    // The status line appears in the header map under a null key, which this
                    // skips.
                    if(TextUtils.isEmpty(key)) continue;
                    if(key.equalsIgnoreCase("Set-Cookie"))
                    {
                        List<String> header_list = h.getValue();
                        for(String hx : header_list)
                        {
                            // Keeps only the part before the first ';': A=1; Path=/; Secure adds
                            // A=1;, so two cookies give A=1;B=2;.
                            String[] parts = TextUtils.split(hx,";");

                            if(!TextUtils.isEmpty(parts[0]))
                            {
                                cookies = cookies + parts[0] + ";";
                            }

                        }
                    }
                }

            }
            else
            {
                Log.e(TAG, "response not ok : " + code);
            }
            if(con!=null)
            {
                con.disconnect();
            }
        }
        catch(IOException e)
        {
            Log.e(TAG,e + "",e);
        }

        //to fetch crumbs
        InputStream is = null;
        int code = -1;
        HttpsURLConnection con = null;
        try
        {
            String aurl = "https://query1.finance.yahoo.com/v1/test/getcrumb";
            con = (HttpsURLConnection) new URL(aurl).openConnection();
            con.setRequestMethod("GET");
            String ua = WebSettings.getDefaultUserAgent(WSMApp.getAppContext());
            if(!TextUtils.isEmpty(ua))
            {
                con.setRequestProperty("User-Agent", ua );
            }
            con.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
            con.setRequestProperty("Accept-Language","en-US,en;q=0.9");
            con.setRequestProperty("Dnt","1");
            // If the first request yielded no cookies, the crumb call goes out without a Cookie
            // header.
            if(!TextUtils.isEmpty(cookies))
            {
                con.setRequestProperty("Cookie", cookies);
            }
            con.connect();

            code = con.getResponseCode();
            if(code==HttpsURLConnection.HTTP_OK)
            {
                Map<String, List<String>> headers = con.getHeaderFields();
                for(Map.Entry<String, List<String>>  h : headers.entrySet())
                {
                    if(TextUtils.isEmpty(h.getKey())) continue;
                    List<String> header_list = h.getValue();
                    for (String hx : header_list)
                    {
                    }
                }

                is = con.getInputStream();
                if(is!=null)
                {
                    String charset = "UTF-8";

                    // Caps the body at 16 × 1024 = 16,384 chars: each read fills at most the
                    // buffer and maxReadSize falls by the amount read. A 20-char body comes in one
                    // read, the next read returns -1, and crumb holds those 20 chars.
                    int maxReadSize = 1024 * 16;
                    Reader reader = null;
                    reader = new InputStreamReader(is, charset);
                    char[] rawBuffer = new char[maxReadSize];
                    StringBuilder buffer = new StringBuilder();
                    while (maxReadSize > 0)
                    {
                        int readSize = reader.read(rawBuffer);
                        if (readSize == -1)
                        {
                            break;
                        }
                        else
                        {
                            if (readSize > maxReadSize)
                            {
                                readSize = maxReadSize;
                            }
                            buffer.append(rawBuffer, 0 , readSize);
                            maxReadSize -= readSize;
                        }
                    }
                    crumb = buffer.toString();
                    is.close();
                }
            }
            else
            {
                // A non-200 answer leaves crumb empty, so nothing is stored below.
                Log.e(TAG, "crumb response not ok : " + code);
                crumb = "";
            }
            con.disconnect();
        }
        catch(IOException e)
        {
            Log.e(TAG,e + "",e);
        }
        finally
        {
            // Closing again here releases the stream and connection when an exception stopped the
            // try block part way.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG,e + "",e);
                }
            }
            if (con != null)
            {
                con.disconnect();
            }
        }

        if (!TextUtils.isEmpty(cookies) && !TextUtils.isEmpty(crumb))
        {
            WSMApp.y7Cookies = cookies;
            WSMApp.y7Crumb = crumb;
            WSMApp.saveY7Cookies(context, cookies);
            WSMApp.saveY7Crumb(context, crumb);
            Log.d(TAG, "COKCRB set");
        }
        else
        {
            Log.e(TAG, "CRB/COK empty");

        }

    }
}
