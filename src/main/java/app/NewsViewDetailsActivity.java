/*
 * Shows a swipeable pager of news articles whose source is chosen by the PARAM_SOURSE_R_M extra.
 * The source can be RSS items read from disk, MSN topics passed as a JSON extra, or a mixed
 * ListObject list fetched from DataHolder by id. setUpNewsViewFragmentPager serializes each item
 * to JSON with Gson and wraps it in a page fragment. The page fragments report article visits and
 * back navigation through FragmentNewsPageInterface. That state drives an interstitial ad, shown
 * on back, Up or resume and rate-limited by the app-wide WSMApp.mIntSafetime timestamp. A banner
 * is also shown, and ad views are paused, resumed and destroyed along with the activity lifecycle.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import mon.AdMobAdViewHelper;

import msnm.MSNTopic;

import net.AdUtils;
import net.DataHolder;
import net.ListObject;
import net.Y7NewsItem;

import rss.RSSItem;
import rss.RSSUtils;

/**
 * An {@link NewsViewDetailsActivity} activity for navigating between multiple news items
 */

public class NewsViewDetailsActivity extends AppCompatActivity implements
        FragmentNewsPage.FragmentNewsPageInterface {

    //------- IDS ------------
    private static final String TAG = "wsm/" + "NewsViewDetailsActivity";
    /**
     * Static, so one list is shared by every instance of this activity; onCreate replaces it from
     * disk each time, and only the RSS branch of the pager setup reads it.
     */
    static ArrayList<RSSItem> mList = new ArrayList<RSSItem>();
    public static final String START_POSITION = "START_POSITION";
    /**
     * Bundle key for the article-visited flag, so a pending resume interstitial survives activity
     * recreation.
     */
    private static final String IS_ARTICLE_VISITED = "IS_ARTICLE_VISITED";

    //------- ADS ------------
    private AdMobAdViewHelper mAdViewHelper;
    private AdView mAdView;
    /**
     * A loaded interstitial, or null when none is ready; the load callback sets it, and it is
     * cleared when the ad shows or fails to load.
     */
    private InterstitialAd adMobInterstitialAd;

    //------- DATA ------------
    public static final String PARAM_SOURSE_R_M = "PARAM_SOURSE_R_M";
    public static final String PARAM_DATA = "PARAM_M_DATA";
    public static final String DATA_HOLDER_ID = "DATA_HOLDER_ID";
    /**
     * DataHolder key for the GENERIC source's item list.
     */
    private String mDataHoderId = "";
    private Context context;

    //------- STATES ------------
    private int r_m_source = 0;
    /**
     * Filled only for the MSN source; otherwise it stays empty.
     */
    private ArrayList<MSNTopic> msnTopics = new ArrayList<MSNTopic>();
    private List<ListObject>newsObjects = new ArrayList<>() ;
    int startPosition = 0;
    private boolean isArticleVisited = false;
    /**
     * Volume returned by AdUtils.setAdVolume before an interstitial, handed back to
     * restoreAdVolume when the ad closes or fails to show.
     */
    int audio_vol = 0;

    /**
     * Values for PARAM_SOURSE_R_M; any value other than MSN or GENERIC, including the default 0,
     * takes the RSS branch.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NVDA_SOURCE_TYPE.RSS, NVDA_SOURCE_TYPE.MSN, NVDA_SOURCE_TYPE.GENERIC})
    public @interface NVDA_SOURCE_TYPE {
        int RSS = 0;
        int MSN = 1;
        int GENERIC = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_view_pager);
        context = this;
        mList = RSSUtils.getRSSListFromDisk(this);
        if (savedInstanceState == null) {
            startPosition = getIntent().getIntExtra(START_POSITION, 0);
            isArticleVisited = false;
        } else {
            startPosition = savedInstanceState.getInt(START_POSITION);
            isArticleVisited = savedInstanceState.getBoolean(IS_ARTICLE_VISITED);
        }

        Intent intent = getIntent();
        r_m_source = intent.getIntExtra(PARAM_SOURSE_R_M, 0);
        startPosition = intent.getIntExtra(START_POSITION, 0);

        // A null or empty JSON extra, or an empty decoded array, leaves msnTopics empty, giving a
        // pager with no pages.
        if (r_m_source == NVDA_SOURCE_TYPE.MSN) {
            String j = null;

            j = intent.getStringExtra(PARAM_DATA);
            if (j != null && !j.isEmpty()) {
                ArrayList<MSNTopic> pageThumb = new Gson().fromJson(j, new TypeToken<ArrayList<MSNTopic>>() {
                }.getType());
                if (pageThumb != null && pageThumb.size() > 0) {
                    msnTopics.clear();
                    msnTopics.addAll(pageThumb);
                }
            }
        }
        else if (r_m_source == NVDA_SOURCE_TYPE.GENERIC) {
            mDataHoderId = intent.getStringExtra(DATA_HOLDER_ID);
            // A missing id ends the activity, but onCreate keeps running past finish().
            if (TextUtils.isEmpty(mDataHoderId)){
                Log.e(TAG, "missing dataholder id");
                finish();
            }
            try {
                // Unchecked cast; a stored value that is not a List throws here and is handled by
                // the catch below, while element types are only checked when cast in the pager
                // setup.
                newsObjects = (List<ListObject>) DataHolder.getInstance().retrieve(mDataHoderId);
                if(newsObjects == null || newsObjects.size() == 0){
                    Log.e(TAG, "error retrieving data from "+mDataHoderId);
                    finish();
                    return;
                }
            }
            catch (Exception e){
                Log.e(TAG, "error reading data\n" + e.toString());
                finish();
            }
        }
        // The pager is filled before setCurrentItem, because the GENERIC setup can lower
        // startPosition to match the pages actually created.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        setUpNewsViewFragmentPager(mViewPager);
        mViewPager.setCurrentItem(startPosition);
        setupAdsBanner();
        setupAdsInterstial();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the start position taken from the intent, not the page currently shown.
        outState.putInt(START_POSITION, startPosition);
        outState.putBoolean(IS_ARTICLE_VISITED, isArticleVisited);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (mAdViewHelper != null) mAdViewHelper.destroy();
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdViewHelper != null) mAdViewHelper.pause();
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdViewHelper != null) mAdViewHelper.resume();
        if (mAdView != null) mAdView.resume();

        // On resume, an interstitial is offered only if onArticleVisited was called and the
        // cooldown has passed.
        if (isArticleVisited && System.currentTimeMillis() > WSMApp.mIntSafetime) {
            showAdMobIntAd();
        }

    }

    @Override
    public void onBackPressed() {
        showAdMobIntAd();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            showAdMobIntAd();
        }
        return super.onOptionsItemSelected(item);
    }


    private void setUpNewsViewFragmentPager(ViewPager mViewPager){

        // Date fields are written as DateFormat.FULL text in the JSON handed to each page
        // fragment.
        Gson gson = new GsonBuilder()
                .setDateFormat(DateFormat.FULL)
                .create();

        fragmentPagerAdapter adapter = new fragmentPagerAdapter(getSupportFragmentManager());

        if (r_m_source == NVDA_SOURCE_TYPE.GENERIC) {
            // select the page type according to the item type
            for (int i = 0; i <newsObjects.size() ; i++) {
                ListObject obj = newsObjects.get(i);
                // Type 1 items become MSN pages and type 3 items become Y7 pages; other types get
                // no page.
                if(obj.type == 1){
                    String json = gson.toJson((MSNTopic)obj.object, MSNTopic.class);
                    adapter.addFragment(FragmentMNewsPage.newInstance(json), "");
                }
                else if(obj.type == 3){
                    String json = gson.toJson((Y7NewsItem)obj.object, Y7NewsItem.class);
                    adapter.addFragment(FragmentNewsY7Page.newInstance(json), "Y7");
                }
                else {
                    Log.e(TAG, "undefined item/ Handle me !!");
                    // Skipped items before the start index shift later pages left. For example,
                    // with items [type 1, type 9, type 3] and startPosition 2, the skip at i=1
                    // lowers it to 1, which is the Y7 page.
                    if (i < startPosition) startPosition--;
                }
            }
            mViewPager.setAdapter(adapter);
        }
        else if (r_m_source == NVDA_SOURCE_TYPE.MSN) {
            for (MSNTopic mItem : msnTopics) {
                String json = gson.toJson(mItem, MSNTopic.class);
                adapter.addFragment(FragmentMNewsPage.newInstance(json), "");
            }
            mViewPager.setAdapter(adapter);
        } else {
            for (int i = 0; i < mList.size(); i++) {
                String json = gson.toJson(mList.get(i), RSSItem.class);
                adapter.addFragment(FragmentNewsPage.newInstance(json), "");
            }
            mViewPager.setAdapter(adapter);
        }
    }


    /**
     * Holds fragments built up front, in the order they are added; the page index is the list
     * index.
     */
    static class fragmentPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public fragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The title argument is ignored, and no page titles are provided.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }





    @Override
    public void onNavigationBack() {
        showAdMobIntAd();
        super.onBackPressed();
    }

    @Override
    public void onArticleVisited() {
        // Arms the interstitial for the next onResume; showAdMobIntAd clears it once an ad is
        // shown.
        isArticleVisited = true;
    }

    @Override
    public void onArticleShared() {

    }


    private void showAdMobIntAd() {

        // WSMApp.mIntSafetime is a static deadline shared across the app; until it passes, no
        // interstitial is shown from any caller here.
        if (System.currentTimeMillis() < WSMApp.mIntSafetime) {
            Log.d(TAG, "skipping int " + System.currentTimeMillis() + " / " + WSMApp.mIntSafetime);
            return;
        }

        if (adMobInterstitialAd != null) {
            adMobInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The volume is adjusted before show, and the callback restores it.
            audio_vol = net.AdUtils.setAdVolume(context);
            adMobInterstitialAd.show(this);
            isArticleVisited = false;
            // Starts a 120000 ms (two-minute) cooldown, measured from when show is called.
            WSMApp.mIntSafetime = System.currentTimeMillis() + 120000L;
        } else {
            Log.d(TAG, "Int Ad not loaded");
        }

    }

    /**
     * Replaces whatever is in ad_frame with a new smart banner; mAdView keeps the reference for
     * the lifecycle calls.
     */
    private void setupAdsBanner() {
        // Create the Ad View in its frame and load the request.
        LinearLayout layout = (LinearLayout) findViewById(R.id.ad_frame);

        AdView adView = new AdView(this);
        mAdView = adView;
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));

        layout.removeAllViews();
        layout.addView(adView);

        // Initiate a generic request to load it with an ad.
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        adView.loadAd(bannerAdRequest);

    }

    private void setupAdsInterstial() {

        // When AdUtils.isAddadda returns true, no interstitial is requested, so
        // adMobInterstitialAd stays null unless it was already set.
        if (net.AdUtils.isAddadda(WSMApp.getAppContext()))
            return;

        AdRequest adRequest = new AdRequest.Builder().build();
        String unitId = getResources().getString(R.string.admob_intstl_ad_unit_id);

        // Loading is asynchronous, and the ad field is set later in onAdLoaded. Until then,
        // showAdMobIntAd only logs.
        InterstitialAd.load(context, unitId, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                adMobInterstitialAd = interstitialAd;
                Log.d(TAG, "int admob loaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adMobInterstitialAd = null;
            }
        });

    }

    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            net.AdUtils.restoreAdVolume(context, audio_vol);
            // Loads the next interstitial after each dismissal, so a later back or resume has one
            // ready.
            setupAdsInterstial();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            net.AdUtils.restoreAdVolume(context, audio_vol);
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Dropped as soon as it shows, so the same ad object is never shown twice.
            adMobInterstitialAd = null;
        }

    };

}
