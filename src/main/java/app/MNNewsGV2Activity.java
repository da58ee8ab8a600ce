/*
 * Shows a news list that another screen left in DataHolder under an id passed in the intent, and
 * opens the tapped entry. onCreate copies that list into mCNewsList, fills the toolbar and builds
 * a RecyclerView in code, then starts the banner ad and preloads an interstitial. Tapping an entry
 * sets isArticleVisited. onResume then shows the preloaded interstitial if the shared
 * WSMApp.mIntSafetime time has passed. After each show, mIntSafetime moves two minutes ahead and
 * the ad callbacks restore the volume and load the next interstitial.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;
import java.util.List;

import mon.AdMobAdViewHelper;

import msnm.MSNTopic;
import msnm.MSNUtils;
import msnm.NewsGV2ListAdapter;

import net.AdUtils;
import net.DataHolder;
import net.ListObject;
import net.Y7NewsItem;

/**
 * Shows a news list taken from the data holder.
 */
public class MNNewsGV2Activity extends AppCompatActivity {
    private static final String TAG = "SP/wsm/MNNGV2";
    public static final String SOURCE = "SOURCE";
    public static final String NAME = "NAME";
    public static final String DATA_HOLDER_ID = "DATA_HOLDER_ID";
    /**
     * Filled from the intent extras SOURCE, NAME and DATA_HOLDER_ID in onCreate. mSource becomes
     * the toolbar subtitle and mName the title.
     */
    private String mSource = "";
    private String mName = "";
    private String mDataHoderId = "";
    /**
     * Holds the entries copied out of DataHolder. The adapter is built with this list, and click
     * positions index into it.
     */
    private final List<ListObject> mCNewsList = new ArrayList<>();
    private Context context;
    private static final String IS_ARTICLE_VISITED = "IS_ARTICLE_VISITED";
    /**
     * True once an entry has been opened and no interstitial has been shown since. onResume reads
     * it to decide whether to show the interstitial, and it is kept across recreation through the
     * saved state.
     */
    private boolean isArticleVisited = false;
    private AdMobAdViewHelper mAdViewHelper;

    private Gson gson = new Gson();
    /**
     * Null until a load succeeds. It is set back to null when the ad is shown or a load fails, so
     * a non-null value means an ad is ready to show.
     */
    private InterstitialAd adMobInterstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cnews);
        context = this;
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // A restored bundle brings back a pending article visit, so an interstitial owed before
        // recreation can still be shown on the next resume.
        if (savedInstanceState != null) {
            isArticleVisited = savedInstanceState.getBoolean(IS_ARTICLE_VISITED, false);
        } else {
            isArticleVisited = false;
        }

        Intent intent = getIntent();
        mSource = intent.getStringExtra(SOURCE);
        mName = intent.getStringExtra(NAME);
        mDataHoderId = intent.getStringExtra(DATA_HOLDER_ID);
        if (TextUtils.isEmpty(mDataHoderId)) {
            Log.e(TAG, "data holer id missing");
            finish();
        }

        try {
            // The stored value is cast to List<ListObject>. A value that is not a List fails the
            // cast and is caught below, which logs the error and finishes.
            List<ListObject> data = (List<ListObject>) DataHolder.getInstance().retrieve(mDataHoderId);
            if (data == null) {
                Log.e(TAG, "error retrieving data from " + mDataHoderId);
                finish();
            }
            mCNewsList.clear();
            mCNewsList.addAll(data);
        } catch (Exception e) {
            Log.e(TAG, "error reading data\n" + e.toString(), e);
            finish();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(mSource.replaceAll("%3A", ":"));
            getSupportActionBar().setTitle(mName);
        }
        // The RecyclerView is made in code rather than taken from the layout, and it is added to
        // the context_cnews RelativeLayout once its adapter is set.
        RecyclerView rView = new RecyclerView(context);
        LinearLayoutManager lLayout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        rView.setLayoutManager(lLayout);

        NewsGV2ListAdapter rcAdapter = new NewsGV2ListAdapter(context, mCNewsList,
                new NewsGV2ListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(context, NewsViewDetailsActivity
                                .class);
                        intent.putExtra("PARAM_SOURSE_R_M", 2);
                        intent.putExtra("START_POSITION", position);

                        // The current list is saved back under the same DataHolder id before the
                        // entry is opened.
                        DataHolder.getInstance().save(mDataHoderId, mCNewsList);
                        intent.putExtra("DATA_HOLDER_ID", mDataHoderId);

                        try {
                            ListObject ilistObj = mCNewsList.get(position);
                            // The type decides how the entry is opened. Type 1 holds an MSNTopic,
                            // handed to MSNUtils.launch_article_url. Type 3 holds a Y7NewsItem,
                            // whose url opens through an ACTION_VIEW intent. Any other type is
                            // only logged.
                            switch (ilistObj.type) {
                                case 1:
                                    MSNTopic cnew = (MSNTopic) ilistObj.object;
                                    MSNUtils.launch_article_url(context, cnew);
                                    break;
                                case 3:
                                    Y7NewsItem yitem = (Y7NewsItem) ilistObj.object;
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(yitem.url));
                                    startActivity(browserIntent);
                                    break;
                                default:
                                    Log.e(TAG, "unknown case, handle me - " + ilistObj.type);
                            }


                        } catch (Exception e) {
                            Log.e(TAG, "" + e.toString(), e);
                        }
                        // This runs after the try/catch, so the flag becomes true even when
                        // opening the entry threw.
                        isArticleVisited = true;

                    }
                });
        rView.setAdapter(rcAdapter);

        ((RelativeLayout) findViewById(R.id.context_cnews)).addView(rView);
        // The banner starts first, then the interstitial preload begins so an ad can be ready by
        // the time the user returns from an article.
        setupAdsBanner();
        setupAdsInterstial();
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle state) {
        state.putString(SOURCE, mSource);
        // Saves the visited flag that onCreate reads back from the bundle.
        state.putBoolean(IS_ARTICLE_VISITED, isArticleVisited);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Releases the banner helper, which is created in setupAdsBanner.
        if (mAdViewHelper != null) {
            mAdViewHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdViewHelper != null) {
            mAdViewHelper.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdViewHelper != null) {
            mAdViewHelper.resume();
        }
        // Both a prior article visit and an expired WSMApp.mIntSafetime are needed. The time is
        // checked again inside showAdMobIntAd.
        if (isArticleVisited) {
            if(System.currentTimeMillis() > WSMApp.mIntSafetime){
                showAdMobIntAd();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes this activity.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection


        int id = item.getItemId();

        // The toolbar Up arrow closes this activity the same way as Back.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupAdsBanner() {

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_frame);
        // The helper takes the ad_frame layout, and refresh is called right away. onPause,
        // onResume and onDestroy pass their lifecycle events to it.
        mAdViewHelper = new AdMobAdViewHelper(this, adLayout);
        mAdViewHelper.refresh();


    }

    private void showAdMobIntAd() {
        // The time is checked again so that any caller respects the shared two-minute gap.
        if (System.currentTimeMillis() < WSMApp.mIntSafetime) {
            Log.d(TAG, "skipping int " + System.currentTimeMillis() + " / " + WSMApp.mIntSafetime);
            return;
        }

        if (adMobInterstitialAd != null) {
            // The callback is attached before show so that dismissal and failure can restore the
            // volume.
            adMobInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The value returned by AdUtils.setAdVolume is kept in audio_vol, and the callback
            // passes it back to AdUtils.restoreAdVolume.
            audio_vol = AdUtils.setAdVolume(context);
            adMobInterstitialAd.show(this);
            // The flag is cleared and the shared gate moves ahead. For example, a show at time T
            // sets mIntSafetime to T + 1000*60*2 = T + 120000 ms, so no interstitial shows for two
            // minutes.
            isArticleVisited = false;
            WSMApp.mIntSafetime = System.currentTimeMillis() + (1000 * 60 * 2);
        }
    }

    int audio_vol = 0;
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // After a dismissal the volume is restored and a fresh interstitial is requested,
            // because the shown one was set to null in onAdShowedFullScreenContent.
            AdUtils.restoreAdVolume(MNNewsGV2Activity.this.context, audio_vol);
            setupAdsInterstial();

        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A failed show only restores the volume. onAdShowedFullScreenContent did not run, so
            // the field still holds the ad for a later attempt.
            AdUtils.restoreAdVolume(MNNewsGV2Activity.this.context, audio_vol);
        }

        // The reference is dropped once shown so the same ad object is never shown again.
        @Override
        public void onAdShowedFullScreenContent() {
            // Called when ad is shown.

            adMobInterstitialAd = null;

        }
    };

    private void setupAdsInterstial() {
        // When AdUtils.isAddadda is true for the app context, nothing is loaded and
        // adMobInterstitialAd keeps its current value.
        if(AdUtils.isAddadda(WSMApp.getAppContext())){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        String intstlAdUnitId = getResources().getString(R.string.admob_intstl_ad_unit_id);
        // Loading is asynchronous. The result reaches adMobInterstitialAd only through the
        // callbacks below, so showAdMobIntAd does nothing until onAdLoaded has run.
        InterstitialAd.load(context, intstlAdUnitId, adRequest, new InterstitialAdLoadCallback() {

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
}
