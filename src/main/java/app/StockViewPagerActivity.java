/*
 * Shows a swipeable set of stock or market-index detail pages, one page per source string, taken
 * either from the market's active tickers or from a saved watch list's JSON data. onCreate reads
 * the launch or saved extras and builds that source list. It then inflates one page per source and
 * posts mUpdatePage for each page. mUpdatePage fills the quote fields from the shared running
 * quote list, draws a chart, binds notes and starts asynchronous news, related-quote and chart
 * requests that later write into that same page's views. mCurrentPage is updated by the pager
 * listener and decides which source the share, alert and news click actions use, while banner and
 * interstitial ads follow the activity lifecycle and back navigation.
 */
package app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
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
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.GStkBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import market.MarketUtils;

import mon.AdMobAdViewHelper;

import msnm.MCQ;
import msnm.MGCR;
import msnm.MPAChart;
import msnm.MPAChartMV2;
import msnm.MSNTopic;
import msnm.MV2QuoteSummary;
import msnm.NewsTask;
import msnm.RQuoteTask;
import msnm.RStockAdapter;
import msnm.srch.MCQInfo;

import net.AdUtils;
import net.DataHolder;
import net.GStkInfo;
import net.GStkInfoFileUtils;
import net.ListObject;
import net.M2ChartTask;
import net.MUtils;
import net.Utils;
import net.WHeader;
import net.WatchUtils;
import net.Y7ChartRes;
import net.Y7NApis;
import net.Y7NewsItem;
import net.YgStkV7;

import org.json.JSONArray;
import org.json.JSONException;

import vlib.WSMVolley;

public class StockViewPagerActivity extends AppCompatActivity {

    /////////////////
    //// Constants
    private static final String TAG = "wsm" + "/" + StockViewPagerActivity.class.getSimpleName();

    /**
     * Intent and saved-state keys. LIST_ID selects a watch list by index, IS_MARKET switches to
     * the market ticker list, and START_WITH_INDEX is the page shown first.
     */
    public static final String LIST_ID = "LIST_ID";
    public static final String IS_MARKET = "IS_MARKET";
    public static final String START_WITH_INDEX = "START_WITH_INDEX";

    Context context;

    /**
     * Quotes for every page are looked up here by source string; readDatafromSource replaces this
     * empty list with the application-wide running list, so pages see whatever quotes that shared
     * list holds when mUpdatePage runs.
     */
    List<gStk> maRunningList = new ArrayList<>();

    private ViewPager viewPager;
    /**
     * Index into the list returned by WatchUtils.getAllWHeaders; only read when isMarket is false.
     */
    private int mListId = 0;
    private boolean isMarket = false;
    private int mStartId = 0;
    private String mTitle = "";
    /**
     * One source string per page, in page order; the pager adapter, the share and alert menu items
     * and the news click handlers all index into it with the same positions.
     */
    private List<String> mData = new ArrayList<>();

    final StyleSpan italicSpan = new StyleSpan(android.graphics.Typeface.ITALIC);
    final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
    /**
     * The colour is read from WSMApp.mDefColor once, when the activity object is constructed, and
     * the same span instance is applied to the ticker text of every page.
     */
    final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);

    /**
     * Holds the display density truncated to an int (a density of 2.75 becomes 2, 1.5 becomes 1)
     * and is used as a multiplier for thumbnail sizes.
     */
    private int densityDpi = 2;

    private boolean isArticleVisited = false;

    /**
     * Position of the page currently selected in the pager, kept current by the listener
     * registered in setupWSMViewPager.
     */
    private int mCurrentPage = 0;
    /**
     * Extended per-symbol info read in onCreate and searched by addExtendedInfo with keys of the
     * form exchange + "%3A" + ticker.
     */
    private ArrayList<GStkInfo> dlist = new ArrayList<>();

    /**
     * A single shared dialog: showProgress replaces it and every chart response or error path
     * dismisses it, so overlapping requests share one dialog.
     */
    private ProgressDialog progressDialog;

    private AdMobAdViewHelper mAdViewHelper;
    private AdView mAdView;
    /**
     * Set only by the load callback in setupAdsInterstial and cleared once the ad is shown or
     * fails to load, so a non-null value means an ad is ready to show.
     */
    private InterstitialAd adMobInterstitialAd;


    //////////////////////
    //// Activity 

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ///// view
        setContentView(R.layout.activity_stock_view_pager_main_frame);

        context = this;

        // calc dpi
        Resources r = getResources();
        // Truncating cast: the fractional part of the density is dropped before it is used to
        // scale thumbnails.
        densityDpi = (int) (r.getDisplayMetrics().density);

        ///// get intents
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mListId = intent.getIntExtra(LIST_ID, 0);
            mStartId = intent.getIntExtra(START_WITH_INDEX, 0);
            isMarket = intent.getBooleanExtra(IS_MARKET, false);
        } else {
            mListId = savedInstanceState.getInt(LIST_ID, 0);
            mStartId = savedInstanceState.getInt(START_WITH_INDEX, 0);
            isMarket = savedInstanceState.getBoolean(IS_MARKET, false);
        }

        ///// get extended info
        dlist = GStkInfoFileUtils.getExtendedInfoList(context);

        ///// read data from source
        readDatafromSource();

        ///// toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        ////////////////
        if (toolbar == null) {
            // finish() only schedules the activity to close; execution carries on through the rest
            // of onCreate.
            finish();
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // mTitle is "World Markets" in market mode or the watch list header's title, as set by
        // readDatafromSource.
        setTitle(mTitle);

        ///// view pager
        viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupWSMViewPager(viewPager);
        }

        // Jumps to the requested start page only when it lies inside the page count; for example,
        // with three sources a start index of 5 leaves the pager on page 0.
        if  (mStartId < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(mStartId);
        }

        ///// ads 
        setupAdsBanner();
        // The interstitial is loaded only when the application-wide counter leaves remainder 2
        // when divided by 3 (values 2, 5, 8, ...); otherwise no interstitial is prepared for this
        // screen.
        if (WSMApp.mSVPCounter % 3 == 2) {
            setupAdsInterstial();
        }

        Log.d(TAG, "WSMApp.mSVPCounter=" + WSMApp.mSVPCounter);

    } // end of activity oncreate

    /**
     *
     * @param viewPager
     */
    private void setupWSMViewPager(ViewPager viewPager) {

        // The inflater is taken from the system service so that every page inflates against this
        // activity's context.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WsmViewAdapter adapter = new WsmViewAdapter();

        for (int i=0 ; i<mData.size() ; i++) {

            // Captured as final so that the delayed runnable can read the source string of its own
            // page.
            final String source = mData.get(i);

            String title;
            // The page title decodes the escaped colon, so "EX%3ATIK" becomes "EX:TIK"; the
            // undecoded source string is what the quote lookup and the click handlers use.
            title =  source.replaceAll("%3A", ":");

            // Inflated without a parent; the adapter attaches the view to the pager when the page
            // is instantiated.
            final View oneView = inflater.inflate(R.layout.layout_stock_details_scrollable_frame, null, false);

            // Each page is filled in a message posted with a 1 ms delay instead of inline, so the
            // adapter and pager are set up and onCreate returns before the pages are populated.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUpdatePage(context, oneView, source);
                }
            }, 1);

            // Views and titles are added before setAdapter, so the adapter's count is final when
            // the pager first asks for it.
            adapter.AddView(oneView, title);
        }

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The only place mCurrentPage changes; the share, alert and news handlers read it
                // at click time rather than capturing a position when the page is built.
                mCurrentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The original start index is saved, not mCurrentPage, so a recreated activity reopens on
        // the page it was first launched with.
        outState.putInt(LIST_ID,mListId);
        outState.putInt(START_WITH_INDEX,mStartId);
        outState.putBoolean(IS_MARKET, isMarket);

        super.onSaveInstanceState(outState);
    }


    ///////////////////////////////
    //// Junction

    @Override
    protected void onResume() {
        super.onResume();
        // Banner ads are paused and resumed together with the activity, so they do not refresh
        // while the screen is hidden.
        if (mAdViewHelper != null) {
            mAdViewHelper.resume();
        }
        if (mAdView != null) {
            mAdView.resume();
        }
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
    protected void onDestroy() {
        if (mAdViewHelper != null) {
            mAdViewHelper.destroy();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Dismissing any progress dialog here keeps a shown dialog from outliving the activity's
        // window.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){

        // The interstitial is offered first; the activity closes through super.onBackPressed
        // immediately after, whether or not an ad was shown.
        showAdMobIntAd();

        super.onBackPressed();
    }

    // ads full screen called
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        // audio_vol holds the volume that showAdMobIntAd saved before showing the ad, and it is
        // put back here when the ad closes.
        @Override
        public void onAdDismissedFullScreenContent() {
            AdUtils.restoreAdVolume(context, audio_vol);

            //we need to prepare an add again
            setupAdsInterstial();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            AdUtils.restoreAdVolume(context, audio_vol);
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Clearing the reference as soon as the ad is on screen stops showAdMobIntAd from
            // showing the same ad a second time.
            adMobInterstitialAd = null;
        }
    };

    /**
     * Written by showAdMobIntAd from AdUtils.setAdVolume and read by the full-screen callback to
     * restore the volume.
     */
    int audio_vol = 0;

    /////////////////////////////////
    /////// Overriding click listener of menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stock_pager, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            //////////////
            case android.R.id.home: {

                // Up navigation behaves like back: it offers the interstitial, then calls
                // super.onBackPressed directly, so this class's own onBackPressed is not run and
                // the ad is not offered twice.
                showAdMobIntAd();

                super.onBackPressed();
                return true;
            } case R.id.menu_page_share: {

                // The bounds check covers an empty list and an out-of-range page index; in those
                // cases a snackbar is shown instead of sharing.
                if (mData == null || mData.size() == 0 || (mCurrentPage < 0) || (mCurrentPage >= mData.size())) {
                    showMessage("Something wrong, please try again later", Snackbar.LENGTH_SHORT);
                } else {
                    String source = mData.get(mCurrentPage);
                    startStockShare(source);
                }

                return true;

            } case R.id.menu_page_alert : {

                // Opens alert setup only when mCurrentPage indexes a valid source; otherwise the
                // click is consumed silently.
                if (mData != null && mData.size() != 0 && (mCurrentPage >= 0) && (mCurrentPage < mData.size())) {
                    Intent alertSetupIntent = new Intent(this, AlertSetupActivity.class);

                    String source = mData.get(mCurrentPage);
                    // The raw source string of the current page, with the escaped colon intact, is
                    // passed as "SOURCE".
                    alertSetupIntent.putExtra("SOURCE", source);

                    startActivity(alertSetupIntent);
                }

                return true;

            } default : {

                return super.onOptionsItemSelected(item);
            }
        }

    }



    //////////////////////////////////
    //// Init


    private void readDatafromSource() {

        ///////////////
        // use the running list
        maRunningList = WSMApp.maRunningList;

        // Market mode replaces mData with the active ticker list; watch list mode appends to the
        // existing empty list instead.
        if(isMarket) {
            // get mtitle & list of mData
            mTitle = "World Markets";
            mData = Utils.getMarketActiveTickers(context);

        } else {
            List<WHeader> whl = WatchUtils.getAllWHeaders(context);

            // mListId must be a valid index into the header list. The header's data is a JSON
            // array of source strings, so ["EX%3ATIK"] produces a single page.
            WHeader wh = whl.get(mListId);
            mTitle = wh.getTitle();

            String data = wh.getData();

            // If parsing fails partway, the entries added before the failing element stay in mData
            // and the error is only logged, so the pager shows fewer pages.
            try {
                JSONArray ja = new JSONArray(data);
                for (int i = 0; i < ja.length(); i++) {
                    String k = ja.getString(i);
                    mData.add(k);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }

        }
    }


    //////////////////////
    //// all functions  

    private void startStockShare(String source) {

        // Reads the quote for the current page from the running list; the text below is built
        // entirely from its fields.
        gStk stkQuote = Utils.getItemFromList( maRunningList, source);

        String ticker = stkQuote.get_tik();
        String exchange = stkQuote.get_e();
        String mPrice = stkQuote.get_last();
        String mChange = stkQuote.get_change();
        String mChgPerc = stkQuote.get_cp();
        String mCorp = stkQuote.get_name();

        String corpName = mCorp + " ("+ ticker +")";
        // For example, a change of "+1.20" with a percentage of "(0.8%)" gives "+1.20  (0.8%)",
        // with two spaces between them.
        String priceStr = mChange + "  " + mChgPerc;

        String url = "via World Stock Market\nhttps://links.example/s?t=%s&e=%s";
        // Locale.US makes the lower-casing of ticker and exchange independent of the device locale
        // before both are placed in the share link.
        url = String.format(Locale.US,url,
                ticker.toLowerCase(Locale.US), exchange.toLowerCase(Locale.US));

        String subject = "Stock: " + ticker +": " + mPrice + ", " + priceStr;
        // The shared body has four lines: "name (ticker)", last price, change text, then the
        // footer with the link.
        String shareText = corpName + "\n" + mPrice + "\n" + priceStr + "\n" +url;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            // The chooser lets the user pick the receiving app; when no activity can handle the
            // intent, the exception is logged and nothing else happens.
            startActivity(Intent.createChooser(shareIntent, "Complete Action Using"));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    private void mUpdateNewsRelInfo2(Context context, View view, String source, gStk stkQuote) {

        // The source string is passed through unchanged as the symbol, unlike mUpdateNewsRelInfo,
        // which maps it first.
        String symbol = source;

        Y7NApis y7NApis = new Y7NApis(this.context, symbol, new Y7NApis.Y7NApisNewsListAllCallback() {
            @Override
            public void onListReady(List<ListObject> objectList) {
                // An empty result leaves the page's news area exactly as it was.
                if (objectList.size() > 0) {
                    updateNewsTopicsGeneric(objectList, view, stkQuote);
                }
            }
        });

        // The callback runs after this method returns and writes into the given page view, which
        // may no longer be the page on screen.
        y7NApis.fetchOneSource(symbol);
    }

    /**
     * Clears the news frame and renders at most three items from the mixed list; items of type 3
     * and type 1 are drawn, and any other type is skipped without counting toward the limit.
     */
    private void updateNewsTopicsGeneric(List<ListObject> objectList, View view, gStk stkQuote) {

        LinearLayout newsFrame = view.findViewById(R.id.stock_layout_news_frame_2);
        newsFrame.removeAllViews();

        int counter = 0;

        for (ListObject lo : objectList) {

            // Each item is guarded separately, so one item that fails to cast or bind is logged
            // and the loop carries on with the next.
            try {
                // type 3: Y7 news item, type 1: MSN topic
                if (lo.type == 3) {
                    Y7NewsItem item = (Y7NewsItem) lo.object;
                    addy7NewsItem(item, newsFrame);

                    counter = counter + 1;
                    // The counter is checked after it is incremented, so the loop stops once the
                    // third item has been added.
                    if (counter > 2) {
                        break;
                    }

                } else if (lo.type == 1) {
                    MSNTopic item = (MSNTopic) lo.object;
                    addmNewsItem(item, newsFrame);

                    counter = counter + 1;
                    if (counter > 2) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, ""+e.toString());
            }
        }

        // for the more button
        final List<ListObject> finalObjectList = objectList;

        // The key embeds the ticker and the page index at bind time; for ticker "XYZ" on page 0 it
        // is "SVPA_XYZ_0". The complete list, not only the three items shown, is stored under it
        // when the frame is clicked.
        String data_holder_id = "SVPA_" + stkQuote.get_tik() + "_" + String.valueOf(mCurrentPage);

        newsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent articlesIntent = new Intent(context, MNNewsGV2Activity.class);
                // The source is read from mCurrentPage at click time, while the list and the key
                // were captured when this page was bound.
                articlesIntent.putExtra("SOURCE", mData.get(mCurrentPage));
                articlesIntent.putExtra("NAME", stkQuote.get_name());
                DataHolder.getInstance().save(data_holder_id, finalObjectList);
                articlesIntent.putExtra("DATA_HOLDER_ID", data_holder_id);
                startActivity(articlesIntent);
            }
        });

        LinearLayout newsFrameView = view.findViewById(R.id.stock_layout_news_frame);
        // Hides the frame that mUpdatePage made visible, once news items have been rendered into
        // the other frame.
        newsFrameView.setVisibility(View.GONE);
    }

    private void addmNewsItem(MSNTopic item, ViewGroup parent) {
        // Inflated against the parent so its layout parameters apply, but not attached;
        // parent.addView below attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.news_item_row_1, parent, false);

        // Populate view with above object
        bindMsnTopicView(item, view);

        // Add the view to the parent
        parent.addView(view);
    }

    private void bindMsnTopicView(MSNTopic item, View view) {

        TextView text1 = view.findViewById(R.id.news_item_row_text1);
        text1.setText(item.getTitle());

        // Starts as the raw publish time text; if formatting the relative time throws, that raw
        // text is shown instead.
        String modTime = item.getPublishTime();
        try {
            // Times newer than a week are shown relative to now at minute resolution; anything
            // older falls back to an absolute date.
            modTime = DateUtils.getRelativeDateTimeString(context,
                    item.getPublishDateUTCMilli(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0).toString();
        } catch (Exception e) {
        }

        TextView text2 = view.findViewById(R.id.news_item_row_text2);
        text2.setText(item.getSource() + "  " + modTime);

        // image url
        if (item.getThumbnail() == null ||
                item.getThumbnail().getUrl() == null ) {
            return;
        }

        ImageView iv = view.findViewById(R.id.news_item_row_image);

        // The thumbnail size is the pixel dimension times the truncated density; a 60 px dimension
        // with densityDpi 2 gives 120 px, and the corner radius is 10% of that, 12 px.
        int targetWidth = (int) (densityDpi * getResources().getDimension(R.dimen.list_item_thumbnail_size));
        int roundRadius = (int) (targetWidth * 0.1);

        if (iv != null) {
            Context context = this.context;
            // Prefers the image view's own context for Glide, falling back to the activity
            // context.
            if (iv.getContext() != null) {
                context = iv.getContext();
            }

            // Glide is given a square target size with centre-crop and rounded corners; an
            // IllegalArgumentException thrown by the load call is logged and the row is left
            // without its image.
            try {
                Glide.with(context)
                        .load(item.getThumbnail().getUrl())
                        .transform(new CenterCrop(), new RoundedCorners(roundRadius))
                        .override(targetWidth, targetWidth)
                        .into(iv);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }

        }

    }



    private void addy7NewsItem(Y7NewsItem item, ViewGroup parent) {
        // Same row layout as the other news source, so both kinds of item look alike in the frame.
        View view = LayoutInflater.from(context).inflate(R.layout.news_item_row_1, parent, false);

        // Populate view with above object
        bindY7NewsItemView(item, view);

        // Add the view to the parent
        parent.addView(view);
    }

    private void bindY7NewsItemView(Y7NewsItem item, View view) {

        TextView text1 = view.findViewById(R.id.news_item_row_text1);
        text1.setText(item.title);

        // Stays empty when formatting fails, so the second line then shows only the provider name
        // followed by two spaces.
        String modTime = "";
        try {
            // providerPublishTime is in seconds; the 1000L long literal keeps the millisecond
            // product from overflowing int, since a value like 1,700,000,000 times 1000 exceeds
            // the int range.
            long l = 1000L * item.providerPublishTime;
            modTime = DateUtils.getRelativeDateTimeString(context,
                    l,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0).toString();
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString());
        }

        TextView text2 = view.findViewById(R.id.news_item_row_text2);
        text2.setText(item.providerName + "  " + modTime);

        // image url
        if (TextUtils.isEmpty(item.thumbnail) ) {
            return;
        }

        ImageView iv = view.findViewById(R.id.news_item_row_image);

        if (iv == null) {
            return;
        }

        // Only the image view's context is used here; if it is null, the image is skipped rather
        // than using the activity context.
        Context context = iv.getContext();

        if (context == null) {
            return;
        }

        // Same sizing rule as the other news row: truncated density times the thumbnail dimension,
        // with a radius of one tenth of it.
        int targetWidth = (int) (densityDpi * getResources().getDimension(R.dimen.list_item_thumbnail_size));
        int roundRadius = (int) (targetWidth * 0.1);

        try {
            Glide.with(context)
                    .load(item.thumbnail)
                    .transform(new CenterCrop(), new RoundedCorners(roundRadius))
                    .override(targetWidth, targetWidth)
                    .into(iv);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, ""+e.toString());
            e.printStackTrace();
        }

    }


    private void mUpdateNewsRelInfo(Context context, View view, String source, gStk stkQuote) {

        String symbol;

        // Chooses the symbol mapping by mode: the market ticker mapping for market pages,
        // otherwise MGCR.G2MF2F.
        if (isMarket) {
            symbol = MarketUtils.G2Mtkr(source);
        } else {
            symbol = MGCR.G2MF2F(source);
        }

        // A source with no mapping gets no news or related quotes.
        if (null == symbol) {
            return;
        }

        ArrayList<String> symbols = new ArrayList<>();
        symbols.add(symbol);

        // The topics callback hands its list to updateNewsTopics for this page's view.
        NewsTask newsTask = new NewsTask(this.context,
                symbols,
                new NewsTask.NewsTaskCallback() {
                    @Override
                    public void onReady(ArrayList<MSNTopic> raTopics) {
                        updateNewsTopics(raTopics, view, stkQuote);
                    }
                }
        );

        //////////
        /// related

        // start rquote update task
        final String feedSymbol = symbol;
        // The related-quotes task takes the same mapped symbol and reports a list of quotes for
        // the horizontal strip.
        RQuoteTask rQuoteTask = new RQuoteTask(this.context,
                feedSymbol,
                new RQuoteTask.RQuoteTaskCallback() {
                    @Override
                    public void onComplete(ArrayList<MCQ.MQuote> mQuotes) {

                        // Null or empty results leave the related strip unchanged.
                        if (mQuotes == null || mQuotes.isEmpty()) {
                            return;
                        }

                        // update view
                        if (view != null) {
                            updateRelevent(mQuotes, view);
                        }

                    }
                }
        );

        try {
            // Runs on the shared thread pool rather than the default serial executor, so it does
            // not wait behind other tasks; if the pool rejects the task, the strip is simply not
            // filled.
            rQuoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }

    }

    private void updateRelevent(ArrayList<MCQ.MQuote> mQuotes, View view) {

        RecyclerView relevantRecyclerView =  view.findViewById(R.id.stock_layout_news_frame_3_rv);

        // A horizontal layout manager makes the related quotes scroll sideways in one row.
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL,
                        false);

        relevantRecyclerView.setLayoutManager(linearLayoutManager);

       relevantRecyclerView.setAdapter(new RStockAdapter(context,
               R.layout.stock_row_rel,
               mQuotes, new RStockAdapter.ItemClickListener() {
           @Override
           public void onItemClick(View view, int position) {

               // The position is looked up in the same list that was passed to the adapter, so it
               // lines up with the row that was tapped.
               MCQ.MQuote mQuote = mQuotes.get(position);

               // Quotes whose identifier maps to an empty source are not openable, and the tap is
               // ignored.
               String uindex = MGCR.MFL2GET(mQuote.getFlIns());
               if (!TextUtils.isEmpty(uindex)) {


                   // The single quote is wrapped in an MCQ so that MUtils.M2GSTK can convert it
                   // into the gStk that StockViewActivity receives as JSON in "DATA".
                   MCQ quote = new MCQ();
                   quote.setQuotes(mQuote);
                   gStk asq = MUtils.M2GSTK(quote);

                   Gson gson = new Gson();
                   String asqJSON = gson.toJson(asq, gStk.class);

                   Intent svpa = new Intent(context, StockViewActivity.class);
                   svpa.putExtra("SOURCE", uindex);
                   svpa.putExtra("DATA", asqJSON);
                   startActivity(svpa);
               }
           }
       }));


    }

    private void updateNewsTopics(ArrayList<MSNTopic> raTopics, View view, gStk stkQuote) {

        LinearLayout newsFrame = view.findViewById(R.id.stock_layout_news_frame_2);
        newsFrame.removeAllViews();

        // The frame is cleared before this check, so an empty result leaves the frame empty and
        // the frame click listener unchanged.
        if (raTopics.isEmpty()) {
            return;
        }

        int counter = 0;

        // add here
        int targetWidth = (int) (densityDpi * getResources().getDimension(R.dimen.list_item_thumbnail_size));
        int roundRadius = (int) (targetWidth * 0.1);

        for (MSNTopic item : raTopics) {

            View mView = LayoutInflater.from(context).inflate(R.layout.news_item_row_1, newsFrame, false);

            TextView text1 = mView.findViewById(R.id.news_item_row_text1);
            text1.setText(item.getTitle());

            TextView text2 = mView.findViewById(R.id.news_item_row_text2);
            // Unlike bindMsnTopicView, the publish time is shown as raw text here, without
            // relative formatting.
            text2.setText(item.getSource() + "  " + item.getPublishTime());

            // image url
            if ( (item.getThumbnail() != null) &&
                    (item.getThumbnail().getUrl() != null) ) {

                ImageView iv = mView.findViewById(R.id.news_item_row_image);

                if (iv != null) {
                    Context context = this.context;
                    if (iv.getContext() != null) {
                        context = iv.getContext();
                    }

                    try {
                        Glide.with(context)
                                .load(item.getThumbnail().getUrl())
                                .transform(new CenterCrop(), new RoundedCorners(roundRadius))
                                .override(targetWidth, targetWidth)
                                .into(iv);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }

                }
            }

            newsFrame.addView(mView);

            counter = counter + 1;

            // Stops once three rows have been added; the full list is still serialised below for
            // the detail screen.
            if (counter > 2) {
                break;
            }

        }

        // start an intent for MNewsActivity on click

        Gson gson = new Gson();
        // The TypeToken keeps the generic list type so Gson serialises each element as an
        // MSNTopic.
        final String data = gson.toJson(raTopics, new TypeToken<ArrayList<MSNTopic>>(){}.getType());

        newsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent articlesIntent = new Intent(context, MNewsActivity.class);
                articlesIntent.putExtra("SOURCE", mData.get(mCurrentPage));
                articlesIntent.putExtra("NAME", stkQuote.get_name());
                articlesIntent.putExtra("DATA", data);
                startActivity(articlesIntent);
            }
        });

        LinearLayout newsFrameView = view.findViewById(R.id.stock_layout_news_frame);
        newsFrameView.setVisibility(View.GONE);
    }


    /**
     * Fills one page from the running quote matching source and starts that page's asynchronous
     * loads. If no quote matches, the page stays as inflated and nothing else happens.
     */
    private void mUpdatePage(Context context, View view, String source) {

        ///////////
        ///// get the stock quote

        gStk stkQuote = Utils.getItemFromList( maRunningList, source);

        if (stkQuote == null ) {
            return;
        }

        ///// change color depending on chg
        int uiChgColor = WSMApp.mChgColorHigh;
        // Only a colour code of "chg", compared case-insensitively, uses the high colour; every
        // other value, including an empty one, uses the low colour.
        if (!stkQuote.get_ccol().equalsIgnoreCase("chg")) {
            uiChgColor = WSMApp.mChgColorLow;
        }

        ///// exch and tik
        if (isMarket) {

            TextView textView = view.findViewById(R.id.stock_layout_name);
            // Market pages hide the ticker line below, so the name is left-aligned and padded to
            // take its place.
            textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            textView.setPadding(20, 20, 0, 20);

            textView = view.findViewById(R.id.stock_layout_new_exchg_tik);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

        } else {

            TextView symbolView = view.findViewById(R.id.stock_layout_new_exchg_tik);
            if (symbolView != null) {
                String ticker = stkQuote.get_tik();
                String exchange = stkQuote.get_e();
                // The exchange is padded and lower-cased after the ticker; ticker "ABC" on
                // exchange "NYSE" gives "ABC nyse ", 9 characters long.
                String symbol = ticker + (" " + exchange + " ").toLowerCase(Locale.US);
                SpannableStringBuilder tikWithESpan = new SpannableStringBuilder(symbol);

                // With that example, the exchange part is italic over characters 3 to 9, and the
                // ticker is bold and coloured over characters 0 to 3.
                tikWithESpan.setSpan(italicSpan, ticker.length(), symbol.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tikWithESpan.setSpan(foregroundColorSpan, 0, ticker.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tikWithESpan.setSpan(boldSpan, 0, ticker.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                symbolView.setText(tikWithESpan);
            }
        }

        //////////
        //////// Corp Name
        TextView corpView = view.findViewById(R.id.stock_layout_name);
        String mCorpName = stkQuote.get_name();
        corpView.setText(mCorpName);

        corpView.setTextColor(WSMApp.mDefColor);

        //////////
        /////// view color based on change
        ImageView sfiv = view.findViewById(R.id.sec_layout_frame_image_indicator);
        sfiv.setBackgroundColor(uiChgColor);

        //////////
        /////// LTime
        TextView ltView = view.findViewById(R.id.stock_layout_last_update);
        String lt_time = stkQuote.get_lt();
        ltView.setText(lt_time);

        ltView.setTextColor(WSMApp.mDefColor);

        //////////
        //////// Info1d
        // get all info

        String mMOpen = stkQuote.get_op();
        String mMHigh = stkQuote.get_hi();
        String mMLow = stkQuote.get_lo();
        String mMVol = stkQuote.get_vo();
        String mMAVol = stkQuote.get_avvo();
        String mMCap = stkQuote.get_mc();
        String mMPER = stkQuote.get_pe();

        // Seven values, one per line, in the order open, high, low, volume, average volume, market
        // cap and P/E.
        String info1d = mMOpen + "\n" + mMHigh + "\n" + mMLow + "\n" + mMVol+"\n"+ mMAVol +"\n" + mMCap + "\n" + mMPER;
        TextView info1dView = view.findViewById(R.id.stock_layout_info1d);
        info1dView.setText(info1d);

        info1dView.setTextColor(WSMApp.mDefColor);

        //////////
        //////// Info2d
        String mEPS = stkQuote.get_eps();
        String mW52H = stkQuote.get_hi52();
        String mW52L = stkQuote.get_lo52();
        String mDiv = stkQuote.get_div();
        String mYield = stkQuote.get_yld();
        String mBeta = stkQuote.get_beta();

        // Six values, one per line, in the order EPS, 52-week high, 52-week low, dividend, yield
        // and beta.
        String info2d = mEPS + "\n" + mW52H + "\n" + mW52L+ "\n" + mDiv + "\n" + mYield + "\n" + mBeta ;
        TextView info2dView = view.findViewById(R.id.stock_layout_info2d);
        info2dView.setText(info2d);

        info2dView.setTextColor(WSMApp.mDefColor);

        //////////
        //////// Last
        String last = stkQuote.get_last();

        TextView lastView = view.findViewById(R.id.stock_layout_last);
        lastView.setText(last);

        lastView.setTextColor(WSMApp.mDefColor);

        //////////
        //////// CHG+D

        String chg = stkQuote.get_change() + " " + stkQuote.get_cp();

        TextView chgView = view.findViewById(R.id.stock_layout_chg);
        chgView.setText(chg);
        chgView.setTextColor(uiChgColor);


        //////////
        //////// Chart
        ImageView ivChart = view.findViewById(R.id.stock_layout_image);

        // Quotes flagged useMV2Obj draw from the cached quote summary keyed by source; other
        // quotes draw from the JSON chart data stored in the quote itself.
        if (stkQuote.useMV2Obj) {
            try {

                MV2QuoteSummary mv2 = WSMApp.mv2QuoteSummaryMap.get(source);

                if (mv2 != null && mv2.chart != null) {

                    Bitmap bitmap = MPAChartMV2.getChartImage(this.context, mv2);

                    if (bitmap != null) {
                        ivChart.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                // Any failure while building the cached chart is logged and leaves the image view
                // as it was.
                Log.e(TAG, ""+ e, e);
            }

        } else {

            // An empty chart string skips drawing, leaving the image unset until a chart button or
            // the initial chart request fills it.
            String jsonChartData = stkQuote.get_s();
            if (!TextUtils.isEmpty(jsonChartData)) {
                try {

                    Gson gson = new Gson();
                    MCQ cq = gson.fromJson(jsonChartData, MCQ.class);
                    if (cq != null) {
                        Bitmap bitmap = MPAChart.getChartImage(this.context, cq);
                        if (bitmap != null) {
                            ivChart.setImageBitmap(bitmap);
                        }
                    }

                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }

            }
        }

        ///////////
        //////// CButtonSet

        updateChartButtons(this.context, source, view, stkQuote);


        ///////////
        ////// News button

        // Try set listener even if it's an index page
        LinearLayout newsFrame = view.findViewById(R.id.stock_layout_news_frame);
        // Shown here so the news button is usable; the news binders hide this frame again once
        // rendered items replace it.
        newsFrame.setVisibility(View.VISIBLE);

        final gStk finalStkQuote = stkQuote;

        AppCompatButton moreNewsBtn = view.findViewById(R.id.layout_stock_details_button_companynews);
        moreNewsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent articlesIntent = new Intent(context, CNewsActivity.class);
                // Opens company news for whichever page is selected when the button is tapped.
                articlesIntent.putExtra("SOURCE", mData.get(mCurrentPage));
                articlesIntent.putExtra("NAME", finalStkQuote.get_name());
                startActivity(articlesIntent);
            }
        });

        //////////////////
        //////// Notes
        LinearLayout notesFrame = view.findViewById(R.id.stock_layout_notes_frame);
        notesFrame .setVisibility(View.VISIBLE);

        String name = stkQuote.get_name();
        // Notes are keyed by exchange + "%3A" + ticker, the same form as the sources, so the same
        // security shares notes across pages and lists.
        final String src = stkQuote.get_e() + "%3A"+ stkQuote.get_tik();
        String nts = Utils.readNotes(this.context, src);

        final TextView tvn = view.findViewById(R.id.stock_layout_notes);
        // Null or empty notes leave the text view with its layout default.
        if (nts != null && !nts.isEmpty()) {
            tvn.setText(nts);
        }

        tvn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notes text passed in is read again when the dialog opens.
                dialogEditNotes(StockViewPagerActivity.this.context, src, name,
                        Utils.readNotes(StockViewPagerActivity.this.context, src), tvn);
            }
        });

        ///// show some news

        if (!isMarket) {
            mUpdateNewsRelInfo(context, view, source, stkQuote);
        }

        mUpdateNewsRelInfo2(context, view, source, stkQuote);

    }


    /**
     * Edits notes in a dialog. Nothing is written unless Save is pressed, which updates both the
     * text view and the stored notes for src.
     */
    private void dialogEditNotes(Context context, String src, String name, String nts, final TextView tvn) {

        // A one-element array lets the anonymous listeners update the current text from inside
        // callbacks that can only capture effectively final variables.
        final String[] dialogInput = {nts};

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.textinput_layout, null, false);
        final EditText input = dialogView.findViewById(R.id.textinput_layout_edit_text);

        // Specify the type of input expected
        input.setMinLines(5);
        input.setSingleLine(false);
        input.setText(nts);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updated on every edit, so Save stores whatever text is in the field when it is
                // pressed.
                dialogInput[0] = s.toString();
            }
        });

        AlertDialog.Builder buildera = new AlertDialog.Builder(context);
        buildera.setTitle(name);
        buildera.setView(dialogView);

        buildera.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The on-screen notes change at once; the new text is stored under the same src
                // key that Utils.readNotes reads from.
                tvn.setText(dialogInput[0]);

                Utils.saveNotes(context, src, dialogInput[0]);
                // refresh pages
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });

        // A null listener means Discard only closes the dialog, leaving both the text view and the
        // saved notes untouched.
        buildera.setNegativeButton("Discard", null);
        buildera.create().show();

    }


    /**
     * Wires the seven period buttons of one page. Each click highlights only the pressed button
     * and asks getChart for its period in two forms: a "&p=" parameter for the other chart paths,
     * and a range plus interval for the ticker-mapped path.
     */
    private void updateChartButtons(Context context, String source, View view, gStk stkQuote) {

        //////////////
        /////  On click listener

        if (view == null) {
            // Without a page view there are no buttons to wire, so the method logs and stops.
            Log.e(TAG, "null view in setcb");
            return;
        }

        final TextView b1 = view.findViewById(R.id.security_layout_chart_type_d);
        final TextView b2 = view.findViewById(R.id.security_layout_chart_type_w);
        final TextView b3 = view.findViewById(R.id.security_layout_chart_type_m);
        final TextView b4 = view.findViewById(R.id.security_layout_chart_type_3m);
        final TextView b5 = view.findViewById(R.id.security_layout_chart_type_6m);
        final TextView b6 = view.findViewById(R.id.security_layout_chart_type_y);
        final TextView b7 = view.findViewById(R.id.security_layout_chart_type_all);

        // All buttons on this page draw into the same image view that mUpdatePage filled.
        final ImageView cview = view.findViewById(R.id.stock_layout_image);

        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_pressed);
                b2.setBackgroundResource(R.drawable.btn_background_normal);
                b3.setBackgroundResource(R.drawable.btn_background_normal);
                b4.setBackgroundResource(R.drawable.btn_background_normal);
                b5.setBackgroundResource(R.drawable.btn_background_normal);
                b6.setBackgroundResource(R.drawable.btn_background_normal);
                b7.setBackgroundResource(R.drawable.btn_background_normal);

                // An empty parameter selects the default one-day period in the two other chart
                // paths.
                String params = "";
                getChart(context, cview, source, params, stkQuote, "1d", "5m");
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_normal);
                b2.setBackgroundResource(R.drawable.btn_background_pressed);
                b3.setBackgroundResource(R.drawable.btn_background_normal);
                b4.setBackgroundResource(R.drawable.btn_background_normal);
                b5.setBackgroundResource(R.drawable.btn_background_normal);
                b6.setBackgroundResource(R.drawable.btn_background_normal);
                b7.setBackgroundResource(R.drawable.btn_background_normal);

                String params = "&p=5d";
                getChart(context, cview, source, params, stkQuote, "5d", "30m");
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_normal);
                b2.setBackgroundResource(R.drawable.btn_background_normal);
                b3.setBackgroundResource(R.drawable.btn_background_pressed);
                b4.setBackgroundResource(R.drawable.btn_background_normal);
                b5.setBackgroundResource(R.drawable.btn_background_normal);
                b6.setBackgroundResource(R.drawable.btn_background_normal);
                b7.setBackgroundResource(R.drawable.btn_background_normal);

                String params = "&p=1M";
                getChart(context, cview, source, params, stkQuote, "1mo", "30m");
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_normal);
                b2.setBackgroundResource(R.drawable.btn_background_normal);
                b3.setBackgroundResource(R.drawable.btn_background_normal);
                b4.setBackgroundResource(R.drawable.btn_background_pressed);
                b5.setBackgroundResource(R.drawable.btn_background_normal);
                b6.setBackgroundResource(R.drawable.btn_background_normal);
                b7.setBackgroundResource(R.drawable.btn_background_normal);

                String params = "&p=3M";
                getChart(context, cview, source, params, stkQuote, "3mo", "1d");
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_normal);
                b2.setBackgroundResource(R.drawable.btn_background_normal);
                b3.setBackgroundResource(R.drawable.btn_background_normal);
                b4.setBackgroundResource(R.drawable.btn_background_normal);
                b5.setBackgroundResource(R.drawable.btn_background_pressed);
                b6.setBackgroundResource(R.drawable.btn_background_normal);
                b7.setBackgroundResource(R.drawable.btn_background_normal);

                String params = "&p=6M";
                getChart(context, cview, source, params, stkQuote, "6mo", "1d");
            }
        });

        b6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_normal);
                b2.setBackgroundResource(R.drawable.btn_background_normal);
                b3.setBackgroundResource(R.drawable.btn_background_normal);
                b4.setBackgroundResource(R.drawable.btn_background_normal);
                b5.setBackgroundResource(R.drawable.btn_background_normal);
                b6.setBackgroundResource(R.drawable.btn_background_pressed);
                b7.setBackgroundResource(R.drawable.btn_background_normal);

                String params = "&p=1Y";
                getChart(context, cview, source, params, stkQuote, "1y", "1wk");
            }
        });

        b7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                b1.setBackgroundResource(R.drawable.btn_background_normal);
                b2.setBackgroundResource(R.drawable.btn_background_normal);
                b3.setBackgroundResource(R.drawable.btn_background_normal);
                b4.setBackgroundResource(R.drawable.btn_background_normal);
                b5.setBackgroundResource(R.drawable.btn_background_normal);
                b6.setBackgroundResource(R.drawable.btn_background_normal);
                b7.setBackgroundResource(R.drawable.btn_background_pressed);

                String params = "&p=max";
                // "max" is used both as the parameter and as the range; the msnV2 path turns it
                // into "All".
                getChart(context, cview, source, params, stkQuote, "max", "1mo");
            }
        });


        /////////////
        String uniqueEId = stkQuote.get_e() + "%3A"+ stkQuote.get_tik();

        // Mapping the exchange-and-ticker id decides the initial chart; an empty result means the
        // ticker-mapped path is unavailable for this quote.
        String y7tik = YgStkV7.et2y7tk(uniqueEId);

        if (!TextUtils.isEmpty(y7tik)) {

            // The initial one-day chart uses 5-minute bars and no progress dialog, since it loads
            // while the page is first shown.
            getY7Chart(context, y7tik, "1d", "5m", cview, false);

        } else {

            // change button visibility
            b5.setVisibility(View.GONE);

        }

    }

    /**
     * Chooses the chart source in fixed priority: the msnV2 path for quotes flagged useMV2Obj,
     * else the ticker-mapped path when a mapping exists, else the older chart task.
     */
    private void getChart(Context context, ImageView cview, String source, String params, gStk stkQuote, String range, String interval) {

        if (stkQuote.useMV2Obj) {
            getChart_msnV2(context, cview, source, params, stkQuote);

        } else {

            String uniqueEId = stkQuote.get_e() + "%3A" + stkQuote.get_tik();

            String y7tik = YgStkV7.et2y7tk(uniqueEId);

            if (!TextUtils.isEmpty(y7tik)) {

                // Button-triggered requests pass true, so a progress dialog is shown while they
                // load.
                getY7Chart(context, y7tik, range, interval, cview, true);

            } else {

                getChart_msn(context, cview, source, params, stkQuote);

            }
        }

    }

    private void getChart_msnV2(Context context, final ImageView cview, String source, String params, gStk stkQuote) {

        String exch = stkQuote.get_e();
        String t = stkQuote.get_tik();

        // Upper-cased with Locale.US, so the lookup key does not depend on the device locale.
        String uniqueEId = exch.toUpperCase(Locale.US) + "%3A"+ t.toUpperCase(Locale.US);

        final String csymbol = MCQInfo.getMsnV2Symbol(context, uniqueEId);

        // With no msnV2 symbol the chart is left unchanged and no request or dialog is started.
        if (TextUtils.isEmpty(csymbol)) {
            Log.e(TAG, "no msnv2 for " + uniqueEId);
            return;
        }

        // Converts the button parameter to a period code: empty gives "1D1M", "&p=5d" gives "5D",
        // "&p=1M" gives "1M", and "&p=max" gives "All".
        String p = params;
        if (TextUtils.isEmpty(p)) {
            p = "1D1M";

        } else {
            p = p.replaceAll("\\&p\\=","").toUpperCase(Locale.US);
            if (p.equalsIgnoreCase("max")) {
                p = "All";
            }
        }

        String multiUrl = "https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&disableSymbol=false&intents=Charts,Exchanges&apikey=" + WSMApp.MA_KEY +"&ids=CSYMBOL&type=PTYPE&chartflag=2";

        // The placeholders are replaced after the key is appended, so the symbol and period appear
        // in the request's query string.
        multiUrl = multiUrl.replace("CSYMBOL", csymbol);
        multiUrl = multiUrl.replace("PTYPE", p);

        final String finalCsymbol = csymbol;
        StringRequest chartRequest= new StringRequest(
                multiUrl,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {

                        // Dismissed before parsing, so the dialog closes even when the response
                        // cannot be drawn.
                        dismissProgress();

                        if (!TextUtils.isEmpty(s)) {

                            // The parsed map is keyed by symbol; the chart is drawn only when the
                            // entry for this symbol has both chart and exchange data.
                            MV2QuoteSummary mv2qs = MV2QuoteSummary.parse_response_one(s).get(finalCsymbol);

                            if (mv2qs != null) {

                                if (mv2qs.chart != null) {

                                    if (mv2qs.exchange != null) {

                                        Bitmap bitmap = MPAChartMV2.getChartImage(context, mv2qs);
                                        if (bitmap != null) {
                                            cview.setImageBitmap(bitmap);
                                        }

                                    } else {
                                        Log.e(TAG, "null exchange for " + finalCsymbol + "/" + t);
                                    }
                                } else {
                                    Log.e(TAG, "null chart for " + finalCsymbol + "/" + t);
                                }
                            } else {
                                Log.e(TAG, "null mv2qs for " + finalCsymbol + "/" + t);
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        Log.e(TAG, ""+ volleyError, volleyError);

                        dismissProgress();

                    }
                });

        /////////
        showProgress();

        // Add the request to the RequestQueue.
        WSMVolley.getInstance(context).addToRequestQueue(chartRequest);
    }

    private void getChart_msn(Context context, final ImageView cview, String source, String params, gStk stkQuote) {

        String exch = stkQuote.get_e();
        String t = stkQuote.get_tik();

        String uniqueEId = exch.toUpperCase(Locale.US) + "%3A"+ t.toUpperCase(Locale.US);

        final String symbol = MGCR.G2MF2F(uniqueEId);

        // The network check runs asynchronously and only shows a snackbar if the network is
        // unreachable; the chart request below is not blocked by it.
        showNetworkStatus();

        if (TextUtils.isEmpty(symbol)) {
            return;
        }

        // The default period code is "1D_5M"; otherwise the parameter is stripped and upper-cased,
        // so "&p=3M" becomes "3M".
        String p = "1D_5M";
        if (!TextUtils.isEmpty(params)) {
            p = params.replaceAll("\\&p\\=","").toUpperCase(Locale.US);
        }

        // background now
        M2ChartTask m2ChartTask = new M2ChartTask(context, symbol, p, new M2ChartTask.M2ChartCallback() {
            @Override
            public void onComplete(String retSymbol, Bitmap bitmap) {
                // A null bitmap keeps the previous chart, but the dialog is still dismissed.
                if (bitmap != null ) {

                    cview.setImageBitmap(bitmap);

                } else {
                    Log.e(TAG, "no chart");

                }

                dismissProgress();
            }
        });

        showProgress();

        // Runs on the shared thread pool, like the related-quote task.
        m2ChartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Copies dividend, yield, shares and institutional ownership from the extended info entry
     * matching the quote's exchange and ticker into the same quote object and returns it; with no
     * match the quote is returned unchanged.
     */
    private gStk addExtendedInfo(gStk stkQuote) {

        int pos = GStkInfoFileUtils.isInList(stkQuote.get_e() + "%3A" + stkQuote.get_tik(), dlist);

        if (pos >= 0) {
            GStkInfo gsi = dlist.get(pos);

            stkQuote.set_div(gsi.getDiv());
            stkQuote.set_yld(gsi.getYield());
            stkQuote.set_shares(gsi.getShares());
            stkQuote.set_inst_own(gsi.getInstOwn());

        }

        return stkQuote;
    }

    ///////////////////////
    ///// CHARTS



    /**
     * /v8/finance/chart/AAPL?region=US&lang=en-US&includePrePost=false&interval=1mo&range=max
     *
     * @param context
     * @param y7tk
     * @param period
     * @param interval
     * @param iv
     * @param isProgressDialog
     */
    private void getY7Chart (final Context context, final String y7tk, final String period, final String interval, final ImageView iv, boolean isProgressDialog) {

        if (TextUtils.isEmpty(y7tk)) {
            return;
        }

        //Yahoo 7 chart url
        String apiURL = "https://query1.finance.yahoo.com/v8/finance/chart/" + y7tk + "?region=US&lang=en-US&includePrePost=false&interval=" + interval + "&range=" + period;

        Y7ChartRes.Y7ChartRequest y7ChartRequest = new Y7ChartRes.Y7ChartRequest(y7tk,
                apiURL,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {

                        dismissProgress();

                        // An empty body starts a fallback chain that only applies to one-day
                        // charts; other periods end with nothing drawn.
                        if (TextUtils.isEmpty(s)) {
                            Log.e(TAG, "null response");

                            getY7Chart_Retry(context, y7tk, period, interval, iv, isProgressDialog);
                            return;
                        }

                        Gson gson = new Gson();
                        MCQ chartQuote = gson.fromJson(s, MCQ.class);

                        // Drawing uses the image view's own context and only happens while that
                        // view still has one.
                        if ((chartQuote != null) && (iv != null) && (iv.getContext() != null)){
                            Bitmap bitmap = MPAChart.getChartImage(iv.getContext(), chartQuote);
                            if (bitmap != null) {
                                iv.setImageBitmap(bitmap);
                            } else {
                                Log.e(TAG, "no y7 chart to set");
                            }

                        } else {
                            Log.e(TAG, "something wrong");
                        }

                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dismissProgress();

                        Log.e(TAG, "error response in y7chart");

                    }
                });

        // Add the request to the RequestQueue.
        WSMVolley.getInstance(context).addToRequestQueue(y7ChartRequest);

        // The dialog is shown after queuing; responses are delivered through the main thread's
        // message queue, so the dismissal in the listeners runs after this call.
        if (isProgressDialog) {
            showProgress();
        }

    }

    /**
     * /v8/finance/chart/AAPL?region=US&lang=en-US&includePrePost=false&interval=2m&range=1d
     *
     * @param context
     * @param y7tk
     * @param period
     * @param interval
     * @param iv
     * @param isProgressDialog
     */
    private void getY7Chart_Retry (final Context context, final String y7tk, final String period, final String interval, final ImageView iv, boolean isProgressDialog) {

        if (TextUtils.isEmpty(y7tk)) {
            return;
        }

        // Only one-day charts are retried; any other range is dropped here.
        if (period.equalsIgnoreCase("1d")) {
            // retry
        } else {

            Log.d(TAG, "skip, not retrying ..");

            return;
        }

        //Yahoo 7 chart url
        String apiURL = "https://query1.finance.yahoo.com/v8/finance/chart/" + y7tk + "?region=US&lang=en-US&includePrePost=false&interval=2m&range=" + period;

        Y7ChartRes.Y7ChartRequest y7ChartRequest = new Y7ChartRes.Y7ChartRequest(y7tk,
                apiURL,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {

                        dismissProgress();

                        if (TextUtils.isEmpty(s)) {
                            // An empty body moves on to a last try with 1-minute bars; the
                            // interval argument is passed empty because that method puts its own
                            // interval in the URL.
                            getY7Chart_Retry_1m(context, y7tk, period, "", iv, isProgressDialog);
                            return;
                        }

                        Gson gson = new Gson();
                        MCQ chartQuote = gson.fromJson(s, MCQ.class);

                        if ((chartQuote != null) && (iv != null) && (iv.getContext() != null)){
                            Bitmap bitmap = MPAChart.getChartImage(iv.getContext(), chartQuote);
                            if (bitmap != null) {
                                iv.setImageBitmap(bitmap);
                            } else {
                                Log.e(TAG, "retry/ no y7 chart to set");
                            }

                        } else {
                            Log.e(TAG, "something wrong/retry");
                        }

                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dismissProgress();

                        Log.e(TAG, "retry/ error response in y7chart");

                    }
                });

        if (isProgressDialog) {
            showProgress();
        }

        // Add the request to the RequestQueue.
        WSMVolley.getInstance(context).addToRequestQueue(y7ChartRequest);

    }

    /**
     * try setting 1m /1d
     *
     * @param context
     * @param y7tk
     * @param period
     * @param interval
     * @param iv
     * @param isProgressDialog
     */
    private void getY7Chart_Retry_1m (final Context context, final String y7tk, final String period, final String interval, final ImageView iv, boolean isProgressDialog) {

        if (TextUtils.isEmpty(y7tk)) {
            return;
        }

        // Same one-day restriction as the first retry.
        if (period.equalsIgnoreCase("1d")) {
            // retry
        } else {

            Log.d(TAG, "skip, not retrying ..");

            return;
        }

        //Yahoo 7 chart url
        String apiURL = "https://query1.finance.yahoo.com/v8/finance/chart/" + y7tk + "?region=US&lang=en-US&includePrePost=false&interval=1m&range=" + period;

        Y7ChartRes.Y7ChartRequest y7ChartRequest = new Y7ChartRes.Y7ChartRequest(y7tk,
                apiURL,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {

                        dismissProgress();

                        if (TextUtils.isEmpty(s)) {
                            // An empty body here ends the chain with nothing drawn.
                            Log.e(TAG, "retry/1m/ null response, ignore now");
                            return;
                        }

                        Gson gson = new Gson();
                        MCQ chartQuote = gson.fromJson(s, MCQ.class);

                        if ((chartQuote != null) && (iv != null) && (iv.getContext() != null)){
                            Bitmap bitmap = MPAChart.getChartImage(iv.getContext(), chartQuote);
                            if (bitmap != null) {
                                iv.setImageBitmap(bitmap);
                            } else {
                                Log.e(TAG, "retry/ no y7 chart to set");
                            }

                        } else {
                            Log.e(TAG, "something wrong/retry");
                        }

                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dismissProgress();

                        Log.e(TAG, "retry/1m/ error response in y7chart");

                    }
                });

        if (isProgressDialog) {
            showProgress();
        }

        // Add the request to the RequestQueue.
        WSMVolley.getInstance(context).addToRequestQueue(y7ChartRequest);

    }



    ////////////////////////
    //// Admob functions

    private void showMessage(String text, int duration) {
        // Snackbars are anchored on the activity's snackbar layout rather than on a page view.
        ViewGroup rLayout = findViewById(R.id.snackbar_layout);
        Snackbar.make(rLayout, text, duration).show();
    }

    /**
     * setup banner ads
     */
    private void setupAdsBanner() {

        LinearLayout adFrame = this.findViewById(R.id.ad_frame);
        AdView adView = new AdView(this);
        // Kept in a field so onResume, onPause and onDestroy can resume, pause and destroy it.
        mAdView = adView;
        adView.setAdSize(AdSize.SMART_BANNER);

        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        // The ad frame is cleared before the new banner is added, so it holds exactly one ad view.
        adFrame.removeAllViews();
        adFrame.addView(adView);
        AdRequest.Builder builder = new AdRequest.Builder();

        adView.loadAd(builder.build());

    }





    ////////////////////////
    // Dialogs 

    private void showNetworkStatus() {
        // The listener only reports problems; a reachable network produces no message.
        new GStkBase.CheckNetwork(context, new GStkBase.CheckNetwork.CheckNetworkListener() {
            @Override
            public void isReachable(boolean isReachable) {
                if (!isReachable) {
                    showMessage("No network ", Snackbar.LENGTH_SHORT);
                }
            }
        }).check();

    }


    //////////////////////
    //// progress dialog

    private void showProgress() {
        // Each call dismisses any earlier dialog before creating a new one. The dialog is
        // cancelable.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading"); // Setting Message
        progressDialog.setCancelable(true);
        progressDialog.show(); // Display Progress Dialog
    }

    private void dismissProgress() {
        // The field is not cleared, so later calls dismiss the same dialog again; dismissing an
        // already dismissed dialog has no effect.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    //////////////////////////////////////
    ////////////// Admob interstitial
    private void showAdMobIntAd() {

        // The throttle time is held in the static WSMApp.mIntSafetime, so an ad shown from any
        // screen that sets it suppresses interstitials here until it passes.
        if (System.currentTimeMillis() < WSMApp.mIntSafetime) {
            Log.d(TAG, "skipping int " + System.currentTimeMillis() + " / " + WSMApp.mIntSafetime);
            return;
        }

        if (adMobInterstitialAd != null) {

            adMobInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The current volume is saved into audio_vol before the ad plays, so the full-screen
            // callback can restore it when the ad closes or fails to show.
            audio_vol = AdUtils.setAdVolume(context);

            adMobInterstitialAd.show(this);

            isArticleVisited=false;

            // 2 min
            WSMApp.mIntSafetime = System.currentTimeMillis() + (1000 * 60 * 2);
        } else {
            Log.d(TAG, "Int Ad not loaded");
        }
    }

    private void setupAdsInterstial() {

        // When AdUtils.isAddadda returns true for the application context, no interstitial is
        // loaded, so showAdMobIntAd finds no ad and only logs.
        if (AdUtils.isAddadda(WSMApp.getAppContext())) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        String adMobId = getResources().getString(R.string.admob_intstl_ad_unit_id);

        // Loading is asynchronous; until onAdLoaded runs, adMobInterstitialAd keeps its previous
        // value.
        InterstitialAd.load(context, adMobId, adRequest, new InterstitialAdLoadCallback(){
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The adMobInterstitialAd reference will be null until
                // an ad is loaded.
                super.onAdLoaded(interstitialAd);

                adMobInterstitialAd = interstitialAd;

                Log.d(TAG, "int admob loaded");

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                super.onAdFailedToLoad(loadAdError);

                // A failed load leaves nothing to show, so later back presses only log until a new
                // load succeeds.
                adMobInterstitialAd = null;

            }
        });

    }


    //////////////////////
    //// WSM ViewPager Adapter Parameters

    static class WsmViewAdapter extends PagerAdapter {
        private final List<View> mViews = new ArrayList<View>();
        private final List<String> mViewTitles = new ArrayList<String>();

        public WsmViewAdapter() {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is attached rather than created, so a page keeps its text, chart and
            // listeners after being scrolled off and back.
            View view = mViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in mViews for reuse when the pager instantiates the
            // page again.
            container.removeView(mViews.get(position));
        }

        public void AddView(View v, String t) {
            mViews.add(v);
            mViewTitles.add(t);
        }

        public View getPageView(int position) {
            return mViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by the view object returned from instantiateItem.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the title AddView stored for this index, with the escaped colon already
            // decoded.
            return mViewTitles.get(position);
        }
    }

}
