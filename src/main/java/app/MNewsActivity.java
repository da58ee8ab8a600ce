/*
 * Shows a list of news topics and opens the tapped article's URL. With IS_MAIN_MARKET set,
 * onCreate reads RSS items from disk and turns each one into an MSNTopic. Otherwise it parses the
 * DATA extra as a JSON array of MSNTopic. The list fills a RecyclerView taken from the layout. A
 * banner AdView is placed in ad_frame and an interstitial is preloaded. After an article is
 * opened, onResume shows the interstitial if the shared WSMApp.mIntSafetime time has passed, then
 * moves that time two minutes ahead.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;

import mon.AdMobAdViewHelper;

import msnm.MSNTopic;
import msnm.MSNUtils;
import msnm.NewsListAdapter;

import net.AdUtils;

import rss.RSSItem;
import rss.RSSUtils;

public class MNewsActivity extends AppCompatActivity {
    private static final String TAG = "SP/wsm" + "MNewsActivity";

    public static final String SOURCE = "SOURCE";
    public static final String NAME = "NAME";
    /**
     * When this intent extra is true, topics come from the RSS list on disk and DATA is not read.
     */
    public static final String IS_DATA_MAIN_MARKET = "IS_MAIN_MARKET";
    public static final String DATA = "DATA";
    private String mSource = "";
    private String mName = "";
    /**
     * The raw JSON string from the DATA extra. It is parsed only when IS_MAIN_MARKET is false.
     */
    private String mData = "";
    private boolean isMainMarket = false;
    /**
     * Holds the topics the adapter shows. Click positions index into it.
     */
    private ArrayList<MSNTopic> mCNewsList = new ArrayList<MSNTopic>();
    private Context context;
    private ListView lvNews;
    private static final String IS_ARTICLE_VISITED = "IS_ARTICLE_VISITED";
    /**
     * Set only after an article URL is launched without an exception. onResume uses it to decide
     * whether an interstitial is due.
     */
    private boolean isArticleVisited = false;
    private AdMobAdViewHelper mAdViewHelper;
    /**
     * The banner view built in setupAdsBanner. onPause, onResume and onDestroy forward lifecycle
     * calls to it.
     */
    private AdView mAdView;

    private InterstitialAd adMobInterstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cnews);
        context = this;
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (savedInstanceState != null) {
            isArticleVisited = savedInstanceState.getBoolean(IS_ARTICLE_VISITED, false);
        } else {
            isArticleVisited = false;
        }

        Intent intent = getIntent();
        mSource = intent.getStringExtra(SOURCE);
        mName = intent.getStringExtra(NAME);
        mData = intent.getStringExtra(DATA);
        isMainMarket = intent.getBooleanExtra(IS_DATA_MAIN_MARKET, false);

        if (isMainMarket) {
            // The application context is passed to RSSUtils.getRSSListFromDisk, and every returned
            // item is converted before it replaces the list.
            ArrayList<RSSItem> rssList = RSSUtils.getRSSListFromDisk(context.getApplicationContext());
            ArrayList<MSNTopic> topicsList = convertRSStoMTopics(rssList);
            mCNewsList.clear();
            mCNewsList.addAll(topicsList);

        } else {
            if (mData != null) {
                Gson gson = new Gson();
                // A TypeToken keeps the generic element type, so Gson builds MSNTopic objects
                // rather than generic maps.
                TypeToken<ArrayList<MSNTopic>> token = new TypeToken<ArrayList<MSNTopic>>() {
                };
                Type type = token.getType();

                ArrayList<MSNTopic> mTopicsListTemp = gson.fromJson(this.mData, type);
                // A null or empty parse leaves mCNewsList as it was, which is empty on a fresh
                // create.
                if (mTopicsListTemp != null && mTopicsListTemp.size() > 0) {
                    mCNewsList.clear();
                    mCNewsList.addAll(mTopicsListTemp);

                }
            }

        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(mSource.replaceAll("%3A", ":"));
            getSupportActionBar().setTitle(mName);
        }
        // Unlike the data-holder screen, this one uses the RecyclerView already in the layout,
        // context_cnews_rv.
        RecyclerView rView = (RecyclerView) findViewById(R.id.context_cnews_rv);
        LinearLayoutManager lLayout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        rView.setLayoutManager(lLayout);

        NewsListAdapter rcAdapter = new NewsListAdapter(context, mCNewsList,
                new NewsListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // Entries without an article URL ignore the tap.
                        if (!TextUtils.isEmpty(mCNewsList.get(position).getArticleUrl())) {

                            try {
                                MSNTopic topic = mCNewsList.get(position);
                                MSNUtils.launch_article_url(context, topic);
                                // The flag is set only when launching did not throw. A failure
                                // shows a short snackbar instead.
                                isArticleVisited = true;

                            } catch (Exception e) {
                                showMessage("Something went wrong, try again later", Snackbar.LENGTH_SHORT);
                            }

                        }
                    }
                });
        rView.setAdapter(rcAdapter);

        setupAdsBanner();
        // The interstitial preload starts after the banner so an ad may be ready when the user
        // returns from the article.
        setupAdsInterstial();

    }

    /**
     * This comparator orders items by ddate, with later dates first. It returns 1 when lhs is
     * before rhs and -1 otherwise, and never 0.
     */
    private Comparator<RSSItem> dateComparator = new Comparator<RSSItem>() {
        @Override
        public int compare(RSSItem lhs, RSSItem rhs) {
            return lhs.ddate.before(rhs.ddate) ? 1 : -1;
        }
    };

    /**
     * Builds one MSNTopic per RSS item in the same order. The title has its HTML removed, and the
     * thumbnail is set at 50x50 from imgUrl.
     */
    private ArrayList<MSNTopic> convertRSStoMTopics(ArrayList<RSSItem> rssList) {
        ArrayList<MSNTopic> mtopics = new ArrayList<MSNTopic>();
        for (RSSItem rss : rssList) {
            MSNTopic topic = new MSNTopic();
            topic.setTitle(Html.fromHtml(rss.title).toString());
            topic.setArticleUrl(rss.link);
            topic.setSource(rss.source);
            topic.setSnippet(rss.txtDescription);
            topic.setThumbnail(50, 50, rss.imgUrl);
            // The publish time becomes text relative to now with one-minute resolution. For
            // example, an item dated 300000 ms ago reads like "5 minutes ago".
            topic.setPublishTime(DateUtils.getRelativeTimeSpanString(rss.ddate.getTime(), System.currentTimeMillis(), (1000 * 60)).toString());
            // The snippet uses the last non-empty source in this order: description, then
            // articleBody, then contentEncoded. So contentEncoded wins when it is present.
            if (!TextUtils.isEmpty(rss.articleBody))
                topic.setSnippet(rss.articleBody);
            if (!TextUtils.isEmpty(rss.contentEncoded))
                topic.setSnippet(rss.contentEncoded);

            mtopics.add(topic);
        }
        return mtopics;

    }

    /**
     * show snackbar message
     *
     * @param message text to show
     * @param length  snackbar duration
     */
    private void showMessage(String message, int length) {
        // The snackbar attaches to the snackbar_layout view in the activity layout.
        Snackbar.make((ViewGroup) findViewById(R.id.snackbar_layout), message, length).show();
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle state) {
        state.putString(SOURCE, mSource);
        state.putBoolean(IS_ARTICLE_VISITED, isArticleVisited);
        // Saves the visited flag so onCreate can restore a pending interstitial after recreation.
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        if (mAdViewHelper != null) {
            mAdViewHelper.destroy();
        }
        // The directly created banner AdView is destroyed here, along with the helper when one
        // exists.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdViewHelper != null) {
            mAdViewHelper.pause();
        }
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdViewHelper != null) {
            mAdViewHelper.resume();
        }
        if (mAdView != null) {
            mAdView.resume();
        }
        // An interstitial is shown only after an article visit, and only once the shared
        // WSMApp.mIntSafetime has passed.
        if (isArticleVisited) {
            if(System.currentTimeMillis() > WSMApp.mIntSafetime){
                showAdMobIntAd();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes this screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar Up arrow also just closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupAdsBanner() {

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_frame);
        AdView adViewTop = new AdView(this);
        mAdView = adViewTop;
        // The banner is a SMART_BANNER AdView using the admob_banner_ad_unit_id string. Old
        // children of ad_frame are removed first, so only this view remains.
        adViewTop.setAdSize(AdSize.SMART_BANNER);
        adViewTop.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        adLayout.removeAllViews();
        adLayout.addView(adViewTop);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adViewTop.loadAd(adRequest);

    }

    private void showAdMobIntAd() {
        // The time is checked again here so the two-minute gap shared with other screens through
        // WSMApp holds for every caller.
        if(System.currentTimeMillis() < WSMApp.mIntSafetime){
            return;
        }
        if (adMobInterstitialAd != null) {
            adMobInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The volume value from AdUtils.setAdVolume is kept so the callback can restore it
            // after the ad.
            audio_vol = AdUtils.setAdVolume(context);
            adMobInterstitialAd.show(this);
            isArticleVisited = false;
            // The next interstitial is blocked for 1000*60*2 = 120000 ms, which is two minutes
            // from now, on every screen that reads mIntSafetime.
            WSMApp.mIntSafetime = System.currentTimeMillis() + (1000 * 60 * 2);

        }
    }

    int audio_vol = 0;
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // After a dismissal the volume is restored and the next interstitial is loaded to
            // replace the one just shown.
            AdUtils.restoreAdVolume(MNewsActivity.this.context,audio_vol);
            setupAdsInterstial();

        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A failed show only restores the volume. The unshown ad stays in adMobInterstitialAd,
            // but isArticleVisited is already false.
            AdUtils.restoreAdVolume(MNewsActivity.this.context,audio_vol);
        }

        // Dropping the reference on show means a single loaded ad is shown at most once.
        @Override
        public void onAdShowedFullScreenContent() {
            // Called when ad is shown.
            adMobInterstitialAd = null;

        }
    };

    private void setupAdsInterstial() {
        // When AdUtils.isAddadda is true, no request is made and any current adMobInterstitialAd
        // stays as it was.
        if(AdUtils.isAddadda(WSMApp.getAppContext())){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        String intstlAdUnitId = getResources().getString(R.string.admob_intstl_ad_unit_id);
        // The load is asynchronous. Until onAdLoaded stores the ad, showAdMobIntAd finds null and
        // shows nothing.
        InterstitialAd.load(context, intstlAdUnitId, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                adMobInterstitialAd = interstitialAd;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adMobInterstitialAd = null;

            }

        });
    }
}
