/*
 * Builds and runs a scrollable list of the enabled markets, grouped under header rows, followed by
 * commodity and crypto sections. onCreate reads which markets are enabled, builds the parallel
 * lists mMarkets, mIsHeaderRequired and mHeaderText, and turns them into FML3Items rows, each
 * market row holding a gStk looked up from WSMApp's running list. onResume schedules
 * CLSRefreshTickers every six seconds and onPause cancels it. Each tick hops to the UI thread,
 * swaps in the newest gStk for every market row while carrying the previous price forward, refills
 * the shared commodity and crypto lists in place, and tells the adapters to redraw. Tapping a
 * market row opens StockViewPagerActivity at that market's index.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.FML3Adapter;
import helper.FragfmentInterfaceListeners;
import helper.StockItemSmallYGstkAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import market.Market;
import market.MarketUtils;

import msnm.MCQ;
import msnm.MPAChart;

import net.Utils;
import net.YgStkV7;

public class FragmentMarketList3 extends Fragment {

    private static final String TAG = "wsm/FML3";

    /**
     * One row of the list. Type 1 rows carry a gStk in item, the previous last price in plast, and
     * the row's index in mTickers in org_position. Type 3 rows are built with header text as item,
     * an empty plast and org_position 0.
     */
    public static class FML3Items {
        public int type;
        public Object item;
        public String plast;
        /**
         * Differs from the adapter position once header rows are inserted: with a header at
         * position 0, the first market sits at position 1 but has org_position 0.
         */
        public int org_position;

        FML3Items(int _type, Object _item, String _plast, int _org_position) {
            type = _type;
            item = _item;
            plast = _plast;
            org_position = _org_position;
        }
    }

    private FragfmentInterfaceListeners mListener;
    /**
     * Built once in onCreate and handed to FML3Adapter, so the refresh task replaces fields of
     * existing rows rather than the list itself.
     */
    private List<FML3Items> mItems = new ArrayList<>();
    private FML3Adapter fml3Adapter;
    private StockItemSmallYGstkAdapter commoditiesAdapter, cryptoAdapter;
    private String group_0_ticker;

    /**
     * mTickers, mMarkets, mIsHeaderRequired and mHeaderText share one index per enabled market.
     */
    private List<gStk> mWatchList = new ArrayList<>();
    private List<String> mTickers = new ArrayList<>();
    private List<Market> mMarkets = new ArrayList<>();
    private List<String> mPlast = new ArrayList<>();
    private List<Boolean> mIsHeaderRequired = new ArrayList<>();
    private List<String> mHeaderText = new ArrayList<>();
    /**
     * Single worker thread, so ticks never overlap; it is shut down for good in onDestroy.
     */
    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> tasks;
    MenuItem menuItemEdit;

    public FragmentMarketList3() {
    }

    public static FragmentMarketList3 newInstance() {
        FragmentMarketList3 fragment = new FragmentMarketList3();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Must run before getHeaders, which reads mMarkets, and before the loop, which indexes
        // mIsHeaderRequired and mHeaderText by the same i.
        getMarketHeaders(mMarkets, mIsHeaderRequired);
        updateAddInfoIndex();
        mTickers = getHeaders();

        for (int i = 0; i < mTickers.size(); i++) {
            String ticker = mTickers.get(i);

            if (mIsHeaderRequired.get(i))
                mItems.add(new FML3Items(3, mHeaderText.get(i), "", 0));

            gStk stk = getGstkItem(ticker);
            // Seeding the previous price with the current one makes the first display show no
            // change.
            stk.set_plast(stk.get_last());
            mItems.add(new FML3Items(1, stk, stk.get_plast(), i));
        }

        // Futures & Commodities label
        mItems.add(new FML3Items(3, "Futures & Commodities", "", 0));
        // Added straight after the header row with the same text; its item is that string, not a
        // gStk.
        mItems.add(new FML3Items(6, "Futures & Commodities", "", 0));
        // Fills WSMApp.y7commoditiesList before the view exists, so the commodity adapter made
        // later starts with data.
        refresh_commodities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Creates each section adapter only on first request and returns that same instance
        // afterwards, so refresh_commodities and refresh_crypto can notify the very adapter the
        // row displays.
        FML3Adapter.FML3ACallback callback = new FML3Adapter.FML3ACallback() {
            @Override
            public StockItemSmallYGstkAdapter getComoAdapter() {
                if (commoditiesAdapter == null) {
                    commoditiesAdapter = new StockItemSmallYGstkAdapter(getContext(), WSMApp.y7commoditiesList,
                            true, false, null);
                }
                return commoditiesAdapter;
            }

            @Override
            public StockItemSmallYGstkAdapter getCryptoAdapter() {
                if (cryptoAdapter == null) {
                    cryptoAdapter = new StockItemSmallYGstkAdapter(getContext(), WSMApp.y7cryptoList,
                            false, false, null);
                }
                return cryptoAdapter;
            }
        };

        fml3Adapter = new FML3Adapter(getContext(), mItems, callback);

        View view = inflater.inflate(R.layout.fragment_stock_list, container, false);
        RecyclerView recyclerView;
        recyclerView = view.findViewById(R.id.stock_list_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(fml3Adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // getChildAdapterPosition can return -1 for a view being removed, and the list can
                // change between the touch and this call.
                if (position < 0 || position >= mItems.size()) return;

                FML3Items item = mItems.get(position);

                // Only market rows open details; header and section rows ignore taps.
                if (item.type == 1) {
                    Intent intent = new Intent(getActivity(), StockViewPagerActivity.class);

                    intent.putExtra("IS_MARKET", true);
                    intent.putExtra("LIST_ID", 0);
                    intent.putExtra("START_WITH_INDEX", item.org_position);

                    try {
                        startActivityForResult(intent, 4383);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        exec.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // stop watching refresh
        stopRefreshViewPeriodicUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start watching refresh
        startRefreshViewPeriodicUpdates();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menuItemEdit = menu.add(0, 1021, 0, "Edit");
        menuItemEdit.setIcon(R.drawable.ic_mode_edit_white_24dp);
        menuItemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true without doing anything else when the host does not implement
        // FragfmentInterfaceListeners.
        if (menuItemEdit != null && item.getItemId() == menuItemEdit.getItemId()) {
            Log.d(TAG, "edit");
            if (mListener != null) {
                mListener.startEditMarketList();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional here; without it only the edit menu action is lost.
        if (context instanceof FragfmentInterfaceListeners) {
            mListener = (FragfmentInterfaceListeners) context;
        } else {
            Log.e(TAG, "Not implemented methods, ignore");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }


    private void startRefreshViewPeriodicUpdates() {
        try {
            // Waits six seconds before the first run and six seconds after each run finishes.
            // After onDestroy has shut the executor down, the schedule call throws
            // RejectedExecutionException, which is caught and printed.
            tasks = exec.scheduleWithFixedDelay(new CLSRefreshTickers(),
                    6000L,
                    6000L,
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    private void stopRefreshViewPeriodicUpdates() {
        // cancel(false) lets a tick already running finish instead of interrupting it.
        if (exec != null && tasks != null)
            tasks.cancel(false);
    }


    /**
     * Parses the stock's JSON series with Gson into MCQ and renders a trend line with MPAChart; an
     * empty string, a parse or render failure, or a null bitmap all end in null, with exceptions
     * only logged.
     */
    private Bitmap getChart(gStk stk) {
        Bitmap bmp;
        String json;

        try {
            json = stk.get_s();
            if (!TextUtils.isEmpty(json)) {
                Log.d(TAG, stk.get_tik()+" - "+json.hashCode());
                bmp = MPAChart.getTrendLine(getActivity(), new Gson().fromJson(json, MCQ.class));
                if (bmp != null) return bmp;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return null;
    }


    private class CLSRefreshTickers implements Runnable {

        CLSRefreshTickers() {
        }

        @Override
        public void run() {
            // Skipped while detached; posting to the UI thread keeps all reads and writes of
            // mItems and the adapters on the main thread.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
        }

        private void refresh() {
            gStk stk, stk2;

            for (FML3Items item: mItems) {
                if (item.type != 1) continue;

                stk = (gStk) item.item;

                // Rebuilds the lookup key as exchange, the URL-encoded colon, then ticker,
                // upper-cased to match the keys getGstkItem searches.
                String ticker = stk.get_exchg() + "%3A" + stk.get_tik();
                ticker = ticker.toUpperCase(Locale.US);
                stk2 = getGstkItem(ticker);

                // The fresh object gets the price kept from the previous tick, and plast then
                // takes the new last price for the next tick. Example: last 10.0 then 10.5 gives
                // this row plast 10.0 while showing 10.5, and 10.5 is stored for next time.
                stk2.set_plast(item.plast);

                item.item = stk2;
                item.plast = stk2.get_last();
            }

            // Ticker-Commodities/Crypto
            refresh_commodities();
            refresh_crypto();

            if (fml3Adapter != null) {
                fml3Adapter.notifyDataSetChanged();
            }
        }

    }   // CLSRefreshTickers


    /**
     * Clears and refills the given list in place, keeping the order of the tickers and skipping
     * empty tickers and ones missing from WSMApp.y7additionalAllItems. The parameters hide the
     * fields of the same names.
     */
    private void refresh_y7_list(List<String> mTickers, List<YgStkV7> mWatchList) {

        mWatchList.clear();

        YgStkV7 stk;
        for (String ticker : mTickers) {
            if (TextUtils.isEmpty(ticker)) continue;
            stk = WSMApp.y7additionalAllItems.get(ticker);

            if (stk != null) {
                mWatchList.add(stk);
            }
        }

    }

    private void refresh_commodities() {
        // The list filled here is the same object the commodity adapter was built with, so
        // notifying it shows the new contents.
        refresh_y7_list(MarketUtils.getCommoditiesList(), WSMApp.y7commoditiesList);
        if (commoditiesAdapter != null) commoditiesAdapter.notifyDataSetChanged();
    }

    private void refresh_crypto() {
        refresh_y7_list(MarketUtils.getCryptoList(), WSMApp.y7cryptoList);
        if (cryptoAdapter != null) cryptoAdapter.notifyDataSetChanged();
    }


    private List<String> getHeaders() {

        List<String> mTickers = new ArrayList<>();

        for (int i = 0; i < mMarkets.size(); i++) {
            mTickers.add(mMarkets.get(i).getTicker());
        }

        return mTickers;
    }


    /**
     * Keeps the markets whose slot in the enabled-flags array is true, in MarketListAll order;
     * flags beyond the array's end count as disabled. A header is needed for the first market and
     * wherever the group changes: groups 0, 0, 1 give true, false, true. Every market also gets
     * its group's name so all lists stay aligned by index.
     */
    private void getMarketHeaders(List<Market> markets, List<Boolean> isHeaderRequired) {
        boolean[] m_selection;
        List<Market> marketsTmp;

        m_selection = MarketUtils.getMarketEnabled(getActivity());
        marketsTmp = new ArrayList<>();

        for (int i = 0; i < MarketUtils.MarketListAll.length; i++) {
            if (i < m_selection.length && m_selection[i]) {
                marketsTmp.add(MarketUtils.MarketListAll[i]);
            }
        }

        markets.clear();
        markets.addAll(marketsTmp);

        if (markets.size() > 0) {
            isHeaderRequired.add(true);
            mHeaderText.add(MarketUtils.MGROUPS[markets.get(0).getGroup()]);

            for (int i = 1; i < markets.size(); i++) {
                isHeaderRequired.add(markets.get(i).getGroup() != markets.get(i-1).getGroup());
                mHeaderText.add(MarketUtils.MGROUPS[markets.get(i).getGroup()]);
            }
        }
    }


    /**
     * Tries the index map first and falls back to a search of the running list by the upper-cased
     * ticker.
     */
    private gStk getGstkItem(String ticker) {
        gStk stk;
        String ticker2 = ticker.toUpperCase(Locale.US);

        if (WSMApp.maRunningMaps.containsKey(ticker2) && WSMApp.maRunningMaps.get(ticker2) != null) {
            int i = WSMApp.maRunningMaps.get(ticker2);
            stk = WSMApp.maRunningList.get(i);
        } else {
            stk = Utils.getItemFromList(WSMApp.maRunningList, ticker2);
        }

        return stk;
    }


    /**
     * Records in group_0_ticker the last ticker of a group-0 run that is followed by a ticker of
     * another group, or the only ticker when just one is active and it is in group 0. Groups 0, 0,
     * 1 pick the second ticker; an empty list leaves the field untouched.
     */
    private void updateAddInfoIndex() {

        ArrayList<String> tickers = Utils.getMarketActiveTickers(getContext());
        if (tickers.size() == 0) return;

        if (tickers.size() == 1) {
            if (MarketUtils.getMarketGroup(tickers.get(0)) == 0) {
                group_0_ticker = tickers.get(0);
            }

            return;
        }

        for (int i = 0; i < tickers.size() - 1; i++) {
            int group = MarketUtils.getMarketGroup(tickers.get(i));

            if (group != MarketUtils.getMarketGroup(tickers.get(i+1))) {
                if (group == 0) group_0_ticker = tickers.get(i);
            }
        }

    }


    public interface ClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }


    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks on the child view
     * under the finger.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {
            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean arg0) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }
    }
}
