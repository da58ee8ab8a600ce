/*
 * Shows a main-market screen made of a quote header, a chart image, a grid of related markets, up
 * to three cached news items, market movers, a currency grid, a horizontal list of sub-market
 * items and a banner ad container. The hosting activity provides all quote data through the
 * listener set in onAttach and cleared in onDetach. onCreateView builds each section once, and the
 * adapters it creates wrap lists that are later refilled in place. While the fragment is resumed,
 * a single-thread scheduler posts refresh to the UI thread every six seconds. Refresh re-reads the
 * host data, rebinds the header and chart, and notifies those adapters.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import currency.CurrencyRequest;

import helper.FragfmentInterfaceListeners;
import helper.StockItemSmallGstkAdapter;
import helper.StockItemSmallYGstkAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import market.MarketUtils;

import msnm.MCQ;
import msnm.MGCR;
import msnm.MIndex;
import msnm.MPAChart;
import msnm.RQuoteTask;
import msnm.RStockAdapter;
import msnm.StockItemSmallAdapter;

import net.DataHolder;
import net.MUtils;
import net.VUtils;
import net.YgStkV7;

import rss.RSSItem;
import rss.RSSUtils;

/**
 * The host activity must implement FragfmentInterfaceListeners, otherwise onAttach throws a
 * ClassCastException.
 */
public class FragmentMainMarket extends Fragment{
    private static final String TAG = "wsm/FragmentMM";
    private gStk mGSTK;
    private FragfmentInterfaceListeners mListener;
    /**
     * Backing list for the related-market grid. It is cleared and refilled in place, so an adapter
     * that holds this same reference only needs notifyDataSetChanged.
     */
    private List<gStk> mReleventMarketList = new ArrayList<>();
    private StockItemSmallGstkAdapter stockItemSmallGstkAdapter;
    private StockItemSmallYGstkAdapter stockItemSmallYGstkAdapter;
    /**
     * Previous-last value carried from one record to the next. It stays empty until onCreateView
     * copies it from the first record.
     */
    private String plast="";
    private AdView adView;
    private FrameLayout adContainerView;
    //Currency stuff =============================================================================
    private final List<YgStkV7> y7currenciesList = new ArrayList<>();
    private StockItemSmallYGstkAdapter currencyAdapter;
    //=============================================================================================

    //Scheduler====================================================================================
    private ScheduledFuture<?> tasks;
    /**
     * Holds the display density factor truncated to an int, so 2.75 becomes 2. The default of 2
     * applies only until onCreateView sets it, and the value scales the news thumbnails.
     */
    private int densityDpi = 2;
    /**
     * One worker thread runs the periodic job. onDestroy shuts it down, after which any further
     * scheduling is rejected and the error is caught in startRefreshViewPeriodicUpdates.
     */
    private ScheduledThreadPoolExecutor exec
            = new ScheduledThreadPoolExecutor(1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setting is read once here to fix the display order used inside the callback.
        String curr = MarketUtils.getUserCurrencies(WSMApp.getAppContext());
        // A non-empty result map rebuilds the list in the order of curr, skipping empty entries
        // and codes that are missing or map to null. For example, curr "EUR,,JPY" with only EUR in
        // the map gives [EUR]. An empty map leaves the previous list untouched. The adapter is
        // null until loadCurrencyViews runs; the list is still filled and appears once the adapter
        // exists.
        new CurrencyRequest(getContext(), MarketUtils.getUserCurrencies(WSMApp.getAppContext()), data -> {
            if (data.size() > 0) {
                y7currenciesList.clear();
                String[] currencies = TextUtils.split(curr, ",");
                for (String currencyC : currencies) {
                    if (TextUtils.isEmpty(currencyC)) {
                        continue;
                    }
                    if (data.containsKey(currencyC)) {
                        YgStkV7 r = data.get(currencyC);
                        if (r != null) {
                            y7currenciesList.add(r);
                        }
                    }
                }
            }
            if (currencyAdapter != null) {
                currencyAdapter.notifyDataSetChanged();
            }
        }).fetch();
    }
    public static FragmentMainMarket newInstance() {
        return new FragmentMainMarket();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach runs before this method, so mListener is already set. The first record also
        // seeds plast.
        mGSTK = mListener.getMMData();
        plast = mGSTK.get_plast();
        // Truncated to an int; for example, a density of 3.5 is stored as 3.
        densityDpi = (int) getResources().getDisplayMetrics().density;
        View v = inflater.inflate(R.layout.layout_stock_details_scrollable_frame, container, false);
        VUtils.removeChartButtons(v);
        bindDataWithView("none", mGSTK, v);
        loadRSS(v);
        // The movers section is built only when the app-wide index exists; otherwise its frame
        // keeps its layout content.
        if (WSMApp.mIndex != null) {
            loadMovers(v, WSMApp.mIndex);
        }
        // Both the currency adapter and the sub-market adapter are created here. The currency
        // callback and refresh only notify them when they are non-null.
        loadCurrencyViews(v);
        setupY7T1List(v);
        adContainerView = v.findViewById(R.id.ad_view_container);
        // The banner view is attached to its container with only the ad unit id set; sizing and
        // loading happen in loadAdaptiveBanner.
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        adContainerView.addView(adView);


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // shutdownNow also drops any pending delayed run, so no refresh is posted after the
        // fragment is destroyed.
        exec.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancelling on pause stops refreshes while the screen is hidden. onResume schedules a
        // fresh job with a new six-second initial delay.
        stopRefreshViewPeriodicUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshViewPeriodicUpdates();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an AppCompatActivity fails at this cast, before the listener check
        // below.
        AppCompatActivity act = (AppCompatActivity) context;
        try{
            mListener = (FragfmentInterfaceListeners)act;
        }catch (final ClassCastException e){
            throw new ClassCastException(act.toString() + " must implement FragfmentInterfaceListeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener ends host access. The news-frame click checks for null, and
        // refresh's catch absorbs the resulting exception.
        mListener = null;
    }

    //Called periodically to refresh the view with the latest data.
    private void refresh(){
        // Any exception in a refresh pass is printed and swallowed, so the next scheduled pass
        // still runs.
        try {
            gStk tmp = mListener.getMMData();
            // The order matters: the new record receives the held plast, then plast takes the
            // outgoing record's last, then mGSTK is replaced. With records A, B and C whose lasts
            // are 10, 11 and 12, B receives A's plast and C receives 10.
            tmp.set_plast(plast);
            plast = mGSTK.get_last();
            mGSTK = tmp;
            // getView returns null once the view is destroyed; the resulting failure ends up in
            // the catch below.
            View v = getView();
            bindDataWithView("", mGSTK, v);
            // Related tickers depend on the stored main-market index. The list is refilled only
            // when the host returns data, so an empty answer keeps the old rows.
            List<String> set = MarketUtils.getReleventMarkets(
                    MarketUtils.getMainMarketIndex(getActivity().getApplicationContext()));
            if (set != null && set.size() > 0) {
                List<gStk> data = mListener.getTickerData(set);
                if (data != null && data.size() > 0) {
                    mReleventMarketList.clear();
                    mReleventMarketList.addAll(data);
                    if (stockItemSmallGstkAdapter != null) {
                        stockItemSmallGstkAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Rebuilds the app-wide sub-market list that the horizontal adapter displays.
            refreshY7T1List();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fetches quotes for the main market's ticker string on the shared AsyncTask thread pool. Only
     * a non-empty result is passed to updateRelevent.
     */
    private void loadRelevent(View v) {
        int mainMarketIndex = MarketUtils.getMainMarketIndex(getContext());
        // The stored index is used directly as an array index, so it must lie within
        // MarketListAll.
        String mfl = MarketUtils.MarketListAll[mainMarketIndex].getMtkr();
        new RQuoteTask(getContext(), mfl, new RQuoteTask.RQuoteTaskCallback() {
            @Override
            public void onComplete(ArrayList<MCQ.MQuote> result) {
                for (MCQ.MQuote q : result) {

                }

                if (!result.isEmpty()) {
                    updateRelevent(result, v);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Clears the currency frame, then adds a header and a three-column grid; for example, seven
     * currencies fill rows of 3, 3 and 1. The adapter wraps y7currenciesList itself, so callback
     * updates show up when it is notified.
     */
    public void loadCurrencyViews(View v) {
        LinearLayout layout = v.findViewById(R.id.stock_layout_currency_frame);
        layout.removeAllViews();
        //Add header
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.header_row,layout, false);
        TextView headertv = headerView.findViewById(R.id.stock_row_header_text);
        headertv.setText(R.string.currency);
        //Create view
        View rView = LayoutInflater
                .from(getContext()).inflate(R.layout.frame_rv, layout, false);
        // Full width with wrapped height lets the grid grow with its rows inside the scrolling
        // frame.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rView.setLayoutParams(params);
        RecyclerView rv = rView.findViewById(R.id.frame_rv_rv);
        GridLayoutManager mLayoutManager = new GridLayoutManager(rv.getContext(), 3);
        currencyAdapter = new StockItemSmallYGstkAdapter(
                getContext(),
                y7currenciesList,
                false,
                false,
                new StockItemSmallYGstkAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Any cell opens the same screen. The clicked position is ignored, and the
                        // whole list is stored under a fixed DataHolder key for CurrenciesActivity
                        // to read.
                        Intent intent = new Intent(getContext(), CurrenciesActivity.class);
                        DataHolder.getInstance().save("DATA_HOLDER_ID_CURR_Y7_LIST",
                                y7currenciesList);
                        startActivity(intent);
                    }
                });
        rv.setLayoutManager(mLayoutManager);
        rv.setAdapter(currencyAdapter);
        layout.addView(headerView);
        layout.addView(rView);

    }



    /**
     * A null index returns early and keeps the old content. An index with no movers clears the
     * frame and returns. Each non-empty category is added in the order gainers, losers, active,
     * and each gets a sub-header and its own horizontal list.
     */
    public void loadMovers(View v, MIndex mIndex) {
        if (mIndex == null){
            return;
        }
        LinearLayout layout = v.findViewById(R.id.stock_layout_movers_frame);
        layout.removeAllViews();
        // hasdata returns true only when the movers object is non-null, so mvs below is never
        // null.
        if (!hasdata(mIndex)) {
            return;
        }
        //Inflate header (not added to the layout)
        View headerView = LayoutInflater
                .from(getContext()).inflate(R.layout.header_row,layout, false);
        TextView headertv = headerView.findViewById(R.id.stock_row_header_text);
        headertv.setText("Market Movers");
        //Create view 1
        MIndex.Movers mvs = mIndex.getMvs();
        ArrayList<MCQ.MQuote> gainers = mvs.getG();
        if (gainers != null && gainers.size() > 0) {
            View header_sub = LayoutInflater
                    .from(getContext()).inflate(R.layout.header_sub_row, layout, false);
            TextView header_sub_tv = header_sub.findViewById(R.id.stock_row_header_text);
            header_sub_tv.setText("Gainers");
            layout.addView(header_sub);
            View rView = LayoutInflater
                    .from(getContext()).inflate(R.layout.frame_rv, layout, false);
            RecyclerView rv = rView.findViewById(R.id.frame_rv_rv);
            // State saving is disabled, so these lists do not restore their scroll position with
            // the view hierarchy.
            rv.setHasFixedSize(true);
            rv.setSaveEnabled(false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            StockItemSmallAdapter adapter = new StockItemSmallAdapter(
                   getContext(),
                    gainers,
                    new StockItemSmallAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int position) {
                            MCQ.MQuote mQuote = gainers.get(position);
                            // An empty source string means the quote cannot be opened, so the
                            // click is ignored.
                            String source = MGCR.MFL2GET(mQuote.getFlIns()
                            );
                            if (TextUtils.isEmpty(source)) {
                                return;
                            }
                            // The single quote is wrapped in an MCQ and converted to a gStk. It is
                            // then serialized with Gson so StockViewActivity receives it as a DATA
                            // string alongside the SOURCE extra.
                            MCQ mcq = new MCQ();
                            mcq.setQuotes(mQuote);
                            gStk gq = MUtils.M2GSTK(mcq);
                            Gson gson = new Gson();
                            String dataJson = gson.toJson(gq, gStk.class);
                            Intent intent = new Intent(getActivity(), StockViewActivity.class);
                            intent.putExtra("SOURCE", source);
                            intent.putExtra("DATA", dataJson);
                            startActivity(intent);
                        }
                    });

            rv.setLayoutManager(mLayoutManager);
            rv.setAdapter(adapter);
            layout.addView(rView);
        }
        // Same setup as the gainers block, applied to the losers list with its own click handler.
        ArrayList<MCQ.MQuote> losers = mvs.getL();
        if (losers != null && losers.size() > 0) {
            View header_sub = LayoutInflater
                    .from(getContext()).inflate(R.layout.header_sub_row, layout, false);
            TextView header_sub_tv = header_sub.findViewById(R.id.stock_row_header_text);
            header_sub_tv.setText("Losers");
            layout.addView(header_sub);
            View rView = LayoutInflater
                    .from(getContext()).inflate(R.layout.frame_rv, layout, false);
            RecyclerView rv = rView.findViewById(R.id.frame_rv_rv);
            rv.setHasFixedSize(true);
            rv.setSaveEnabled(false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            StockItemSmallAdapter adapter = new StockItemSmallAdapter(
                     getContext(),
                     mvs.getL(),
                    new StockItemSmallAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int position) {
                            MCQ.MQuote mQuote = losers.get(position);
                            String source = MGCR.MFL2GET(mQuote.getFlIns()
                            );
                            if (TextUtils.isEmpty(source)) {
                                return;
                            }
                            MCQ mcq = new MCQ();
                            mcq.setQuotes(mQuote);
                            gStk gq = MUtils.M2GSTK(mcq);
                            Gson gson = new Gson();
                            String dataJson = gson.toJson(gq, gStk.class);
                            Intent intent = new Intent(getActivity(), StockViewActivity.class);
                            intent.putExtra("SOURCE", source);
                            intent.putExtra("DATA", dataJson);
                            startActivity(intent);
                        }
                    });

            rv.setLayoutManager(mLayoutManager);
            rv.setAdapter(adapter);
            layout.addView(rView);
        }
        // Same setup as the gainers block, applied to the active list under the "Active"
        // sub-header.
        ArrayList<MCQ.MQuote> most = mvs.getA();
        if (most != null && most.size() > 0) {
            View header_sub = LayoutInflater
                    .from(getContext()).inflate(R.layout.header_sub_row, layout, false);
            TextView header_sub_tv = header_sub.findViewById(R.id.stock_row_header_text);
            header_sub_tv.setText("Active");
            layout.addView(header_sub);
            View rView = LayoutInflater
                    .from(getContext()).inflate(R.layout.frame_rv, layout, false);
            RecyclerView rv = rView.findViewById(R.id.frame_rv_rv);
            rv.setHasFixedSize(true);
            rv.setSaveEnabled(false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            StockItemSmallAdapter adapter = new StockItemSmallAdapter(
                    getContext(),
                    most,
                    new StockItemSmallAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int position) {
                            MCQ.MQuote mQuote = most.get(position);
                            String source = MGCR.MFL2GET(mQuote.getFlIns()
                            );
                            if (TextUtils.isEmpty(source)) {
                                return;
                            }
                            MCQ mcq = new MCQ();
                            mcq.setQuotes(mQuote);
                            gStk gq = MUtils.M2GSTK(mcq);
                            Gson gson = new Gson();
                            String dataJson = gson.toJson(gq, gStk.class);
                            Intent intent = new Intent(getActivity(), StockViewActivity.class);
                            intent.putExtra("SOURCE", source);
                            intent.putExtra("DATA", dataJson);
                            startActivity(intent);
                        }
                    });

            rv.setLayoutManager(mLayoutManager);
            rv.setAdapter(adapter);
            layout.addView(rView);
        }
    }
    /**
     * Returns true as soon as any of the active, gainers or losers lists is non-empty. A null
     * Movers object counts as no data.
     */
    private boolean hasdata(MIndex mIndex) {
        final MIndex.Movers mvs = mIndex.getMvs();
        if (mvs == null) {
            return false;
        }
        ArrayList<MCQ.MQuote> a = mvs.getA();
        if (a != null && a.size() > 0) {
            return true;
        }

        ArrayList<MCQ.MQuote> g = mvs.getG();
        if (g != null && g.size() > 0) {
            return true;
        }

        ArrayList<MCQ.MQuote> l = mvs.getL();
        if (l != null && l.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Binds the fetched quotes to a horizontal list in the third news frame. Item clicks do
     * nothing.
     */
    private void updateRelevent(ArrayList<MCQ.MQuote> result, View v) {
        RecyclerView recyclerView = v.findViewById(R.id.stock_layout_news_frame_3_rv);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        int layoutID = R.layout.stock_row_rel;
        RStockAdapter adapter = new RStockAdapter(
                getContext(),
                layoutID,
                result,
                new RStockAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }
                });

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the app-wide list in place from the main market's sub-market tickers, looking each
     * id up in the shared item map. For example, ids [a, "", b] with only b cached give [b].
     * Because setupY7T1List's adapter holds this same list, a notify is enough to redraw it.
     */
    private void refreshY7T1List() {
        ArrayList<String> ids = MarketUtils.getSubMarketYTickers(
                MarketUtils.getMainMarketIndex(getContext().getApplicationContext()));
        WSMApp.y7T1List1.clear();
        //Update
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            YgStkV7 quote = WSMApp.y7additionalAllItems.get(id);
            if (quote != null) {
                WSMApp.y7T1List1.add(quote);
            }
        }

        if (stockItemSmallYGstkAdapter != null) {
            stockItemSmallYGstkAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Reads news items cached on disk; an empty cache leaves the frame untouched.
     */
    private void loadRSS(View v) {
        final ArrayList<RSSItem> rssItemList = RSSUtils.getRSSListFromDisk(getContext());
        if (rssItemList.size() > 0) {
            try {
                LinearLayout l2 = v.findViewById(R.id.stock_layout_news_frame_2);
                //Clear old values
                l2.removeAllViews();
                // Add Header row.
                View header_sub = LayoutInflater
                        .from(getContext()).inflate(R.layout.header_sub_row, l2, false);
                TextView header_sub_tv = header_sub.findViewById(R.id.stock_row_header_text);
                header_sub_tv.setText("Market news");
                l2.addView(header_sub);
                //Add news items
                int c = 0;
                for (RSSItem item : rssItemList) {
                    View nView = LayoutInflater
                            .from(getContext()).inflate(R.layout.news_item_row_1, l2, false);
                    TextView news_item_row_text1 = nView.findViewById(R.id.news_item_row_text1);
                    // The title is parsed as HTML so entities and tags in the feed render as
                    // formatted text.
                    news_item_row_text1.setText(Html.fromHtml(item.title));
                    TextView news_item_row_text2 = nView.findViewById(R.id.news_item_row_text2);
                    // The age is shown relative to now with minute resolution, such as "5 minutes
                    // ago".
                    CharSequence relTime = DateUtils.getRelativeTimeSpanString(item.ddate.getTime(), System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS);
                    news_item_row_text2.setText(item.source + " | " + relTime);
                    if (item.imgUrl != null && !item.imgUrl.isEmpty()) {
                        ImageView icon = nView.findViewById(R.id.news_item_row_image);
                        // getDimension already returns pixels, and the result is multiplied again
                        // by densityDpi. For example, a 96 px thumbnail at densityDpi 2 gives w =
                        // 192, and the corner radius is 10% of that, 19 px.
                        float s=getResources().getDimension(R.dimen.list_item_thumbnail_size);
                        s=s*densityDpi;
                        int w =(int) s;
                        Glide.with(icon.getContext())
                                .load(item.imgUrl)
                                .transform(new CenterCrop(), new RoundedCorners((int)(w*.1)))
                                .override(w,w)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(icon);
                    }
                    l2.addView(nView);
                    c++;
                    if (c > 2) {
                        break;
                    }

                }
                // Tapping anywhere on the news frame asks the host to switch to market news. The
                // null check covers taps after detach.
                l2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener!=null){
                            mListener.switchMarketNews();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Updates the header views through VUtils, draws the chart, refills the related-market list,
     * and rebuilds that grid with a new adapter. The adapter is stored in the field so later
     * notifications reach the current one.
     */
    private void bindDataWithView(String query, gStk gstk, View v) {
        String ex = gstk.get_e();
        String tik = gstk.get_tik();
        if (gstk == null) {
            return;
        }
        FragmentActivity act = getActivity();
        VUtils.updateMainMarket(act, v, gstk);



        //Set chart
        ImageView imageView = v.findViewById(R.id.stock_layout_image);
        // The placeholder is set first, so a missing or unrenderable chart shows the default
        // drawable instead of the previous bitmap.
        imageView.setImageDrawable(ContextCompat.getDrawable(act, R.drawable.chart));
        String chartJson = gstk.get_s();
        if (!TextUtils.isEmpty(chartJson)) {
            // Gson throws on malformed JSON. During refresh, the surrounding catch absorbs that
            // exception.
            final MCQ mcq = new Gson().fromJson(chartJson, MCQ.class);
            if (mcq != null) {
                Bitmap b = MPAChart.getChartImage(act, mcq);
                if (b != null) {
                    imageView.setImageBitmap(b);
                }
            }
        }
        //Load relevent markets
        List<String> set = MarketUtils.getReleventMarkets(
                MarketUtils.getMainMarketIndex(getActivity().getApplicationContext()));
        if (set != null && set.size() > 0) {
            List<gStk> data = mListener.getTickerData(set);
            if (data != null && data.size() > 0) {
                mReleventMarketList.clear();
                mReleventMarketList.addAll(data);
            }
        }
        LinearLayout layout = v.findViewById(R.id.stock_layout_relevent_market_frame);
        layout.removeAllViews();
        View rView = LayoutInflater
                .from(getContext()).inflate(R.layout.frame_rv, layout, false);
        RecyclerView rv = rView.findViewById(R.id.frame_rv_rv);
        rv.setHasFixedSize(true);
        rv.setSaveEnabled(false);
        // Related markets are laid out in two columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        // The adapter wraps the shared list and gets a null click listener.
        stockItemSmallGstkAdapter = new StockItemSmallGstkAdapter(getContext(), mReleventMarketList, null);

        rv.setLayoutManager(mLayoutManager);
        rv.setAdapter(stockItemSmallGstkAdapter);
        layout.addView(rView);
    }

    /**
     * The adapter is bound to the app-wide list, so before the first refresh it shows whatever
     * that list already holds.
     */
    private void setupY7T1List(View v) {
        RecyclerView rv = v.findViewById(R.id.stock_layout_news_frame_ylist_1_rv);
        stockItemSmallYGstkAdapter = new StockItemSmallYGstkAdapter(getContext()
                , WSMApp.y7T1List1, false,true, null);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(mLayoutManager);
        rv.setAdapter(stockItemSmallYGstkAdapter);
    }

    /**
     * Both the initial delay and the gap between runs are 6000 ms. Each run only posts to the UI
     * thread, so the gap is counted from the previous post, not from the end of the previous
     * refresh.
     */
    private void startRefreshViewPeriodicUpdates() {
        Runnable queryThread = new CLSRefreshTickers();
        try{
            tasks = exec.scheduleWithFixedDelay(queryThread, 6000,
                    6000, TimeUnit.MILLISECONDS);
        }catch (RejectedExecutionException | NullPointerException | IllegalArgumentException e){
            e.printStackTrace();
        }

    }
    /**
     * cancel(false) lets a run already in progress finish, so one refresh already posted may still
     * execute after pause.
     */
    private void stopRefreshViewPeriodicUpdates() {
        if(exec != null && tasks != null){
            tasks.cancel(false);
        }
    }

    /**
     * Builds a default request and sizes the banner to the screen width before loading it. It
     * relies on adView from onCreateView and on an attached activity.
     */
    private void loadAdaptiveBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Width in dp is widthPixels divided by the float density; for example, 1080 / 2.625 gives
     * 411. That width is used to request an inline adaptive size for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;


        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(getContext(), adWidth);
    }
    //Periodic task that refreshes the view on the UI thread.
    private class CLSRefreshTickers implements Runnable {

        @Override
        public void run() {
            // The scheduler thread cannot touch views, so refresh is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }
}
