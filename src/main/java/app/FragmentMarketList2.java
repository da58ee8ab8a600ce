/*
 * Shows the enabled markets as a ListView of quotes with group headers and header texts, and
 * appends a footer holding two three-column grids of crypto and commodity quotes. Market rows come
 * from the host activity, while the grids show app-wide lists in WSMApp that are rebuilt from a
 * shared symbol-to-quote map. The grid lists are rebuilt once on creation; building the view
 * fetches market quotes and starts a six-second fixed-delay task on a single-thread scheduler.
 * Each tick runs on the UI thread, replaces the market quotes, passes them with the saved previous
 * values to Utils.updatePLAST and rebuilds both grid lists. Two Volley request methods can also
 * fetch quotes and replace a grid list wholesale.
 */
package app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.FragfmentInterfaceListeners;
import helper.StockItemSmallYGstkAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import market.CMAdapter;
import market.Market;
import market.MarketUtils;

import net.Utils;
import net.YgStkV7;

import vlib.WSMVolley;

/**
 * Displays the enabled markets in a list, with crypto and commodity grids in the footer.
 */
public class FragmentMarketList2 extends Fragment  {

    private static final String TAG = "wsm" + "FragmentMarketList2";

    private List<gStk> mWatchList  = new ArrayList<gStk>();
    private List<String> mTickers = new ArrayList<String>();
    private List<Market> mMarkets = new ArrayList<Market>();
    /**
     * Holds each quote's get_plast value in watch-list order, seeded in onCreateView and passed to
     * Utils.updatePLAST with every refreshed list.
     */
    private List<String>mPlast = new ArrayList<>();
    private ScheduledFuture<?> tasks;
    private List<Boolean> mIsHeaderRequired = new ArrayList<Boolean>();
    /**
     * Parallel to mMarkets: entry i is the group name of market i, filled for every row, not only
     * rows that show a header.
     */
    private List<String> mHeaderText = new ArrayList<String>();
    /**
     * One worker thread, so ticks never overlap; it survives view recreation and is shut down only
     * in onDestroy.
     */
    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    private FragfmentInterfaceListeners mListener;
    private CMAdapter adapter; // the list is managed here below and refreshed with fresh quotes
    /**
     * Bound to WSMApp.y7cryptoList; null until the footer grid is set up, so every refresh path
     * checks it before notifying.
     */
    private StockItemSmallYGstkAdapter cryptoAdapter;
    private StockItemSmallYGstkAdapter commoditiesAdapter;

    public FragmentMarketList2() {

    }

    public static FragmentMarketList2 newInstance()
    {
        FragmentMarketList2 fragment = new FragmentMarketList2();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Runs before any view exists, so the adapters are still null and only the shared lists
        // are rebuilt; the grids pick them up when bound in onCreateView.
        refresh_crypto();
        refresh_commodities();

    }

    @Override
    public void onDestroyView() {
        // Stops ticks from touching a view that is being torn down; onCreateView schedules a fresh
        // task.
        stopRefreshViewPeriodicUpdates();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        exec.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_stock_list_simple, container, false);

        // Inflated without attaching; it joins the list only through addFooterView below.
        View footer = inflater.inflate(R.layout.market_list_footer,container,false );


        ListView lv = (ListView)view.findViewById(R.id.stock_list_simple_list_view);

        // mMarkets must be filled before getHeaders reads it, and mListener was set in onAttach
        // before this runs.
        getMarketHeaders(mMarkets, mIsHeaderRequired);
        mTickers = getHeaders();
        mWatchList = mListener.getTickerData(mTickers); //get latest ticker data from the host activity


        // Cleared first so a recreated view does not append to earlier values; the list stays
        // index-aligned with mWatchList.
        mPlast.clear();
        for(gStk qs: mWatchList)
        {
            mPlast.add(qs.get_plast());
        }

        boolean is_landscape = getResources().getBoolean(R.bool.is_landscape);

        // Shares mWatchList and both header lists by reference, so later in-place edits reach the
        // rows with notifyDataSetChanged.
        adapter =  new CMAdapter(getContext(), 0, mWatchList, mIsHeaderRequired, mHeaderText );
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Always reports list 0 and full mode; position is the row index as the ListView
                // gives it.
                mListener.onClicked(0, position, true);
            }
        });

        if(footer != null) //for the crypto and commdity list
        {
            // Three columns per grid; a grid whose view id is not found in the footer is skipped
            // and its adapter stays null.
            GridLayoutManager mLayoutManager_crypto = new GridLayoutManager(getContext(), 3);
            RecyclerView castingsRV_crypto = (RecyclerView) footer.findViewById(R.id.stock_layout_news_frame_ylist_1_rv);
            if (castingsRV_crypto != null) {
                castingsRV_crypto.setLayoutManager(mLayoutManager_crypto);
                Log.d(TAG, "setup crypto: size="+WSMApp.y7cryptoList.size());
                // The adapter holds the app-wide list itself, so rebuilding that list in place and
                // notifying updates the grid.
                cryptoAdapter =  new StockItemSmallYGstkAdapter(getContext(), WSMApp.y7cryptoList , true, false,  null);
                castingsRV_crypto.setAdapter(cryptoAdapter);
            }

            GridLayoutManager mLayoutManager_commodities = new GridLayoutManager(getContext(), 3);
            RecyclerView castingsRV_commodities = (RecyclerView) footer.findViewById(R.id.stock_layout_news_frame_ylist_2_rv);
            if (castingsRV_commodities != null) {
                castingsRV_commodities.setLayoutManager(mLayoutManager_commodities);
                Log.d(TAG, "setup comm: size="+WSMApp.y7commoditiesList.size());
                commoditiesAdapter =  new StockItemSmallYGstkAdapter(getContext(), WSMApp.y7commoditiesList ,true, false,  null);
                castingsRV_commodities.setAdapter(commoditiesAdapter);
            }
            // The footer becomes the last scrolling item, below every market row.
            lv.addFooterView(footer);
        }
        startRefreshViewPeriodicUpdates();
        return  view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragfmentInterfaceListeners) {
            mListener = (FragfmentInterfaceListeners) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentWatchListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }



    private void startRefreshViewPeriodicUpdates()
    {

        try {
            // Each run starts 6000 ms after the previous one ends, so slow host calls stretch the
            // period instead of queuing runs.
            long initialDelay = 6000; // 6 seconds
            long delay = 6000; // 6 seconds
            tasks = exec.scheduleWithFixedDelay(new CLSRefreshTickers(), initialDelay,
                    delay, TimeUnit.MILLISECONDS);

        }
        //The task cannot be scheduled for execution
        catch(RejectedExecutionException e)
        {
                 e.printStackTrace();
        }

        //The task or TimeUnit is null
        catch(NullPointerException e)
        {
                   e.printStackTrace();
        }

        //The delay is not positive
        catch(IllegalArgumentException e)
        {
                  e.printStackTrace();
        }

    }

    private void stopRefreshViewPeriodicUpdates()
    {
        if(exec != null)
        {
            if(tasks != null)
            {
                // Only the task is cancelled; exec stays usable for the next schedule.
                tasks.cancel(false); //don't interrupt a running task
            }
        }
    }

    private List<String> getHeaders() //returns list of defeault tickers to show headers on the list
    {
        List<String> defaultTickers = new ArrayList<>();
        for(int i =0; i<mMarkets.size(); i++)
        {
            defaultTickers.add(mMarkets.get(i).getTicker());
        }
        return defaultTickers;
    }

    private void getMarketHeaders(List<Market> ret, List<Boolean> headerrequired) //fills the enabled markets, their group header flags and header texts
    {
        boolean mpref[] = MarketUtils.getMarketEnabled(getActivity()); //get status of market
        List<Market>filteredList = new ArrayList<>();
        // Entry i of the preference array enables MarketListAll[i]; markets past the array's
        // length count as disabled.
        for (int i =0; i< MarketUtils.MarketListAll.length; i++)
        {
            if(i < mpref.length)
            {
                if(mpref[i])
                    filteredList.add(MarketUtils.MarketListAll[i]);
            }
        }
        ret.clear();
        ret.addAll(filteredList);
        headerrequired.clear();
        mHeaderText.clear();


        // With no enabled markets both lists stay empty and MGROUPS is never indexed.
        if(ret.size() > 0) //to avoid crash
        {
            headerrequired.add(true);
            // The group value is used directly as an index into MGROUPS, so every market's group
            // must be a valid index there.
            mHeaderText.add(MarketUtils.MGROUPS[ret.get(0).getGroup()]);

            for(int i=1; i<ret.size(); i++)
            {
                // Groups [0,0,3] give flags [true,false,true] and texts
                // [MGROUPS[0],MGROUPS[0],MGROUPS[3]].
                headerrequired.add(ret.get(i).getGroup() !=ret.get(i-1).getGroup());
                mHeaderText.add(MarketUtils.MGROUPS[ret.get(i).getGroup()]);
            }
        }
    }




    private class CLSRefreshTickers implements Runnable {
        public CLSRefreshTickers() {
        }


        @Override
        public void run()  {

            // Only the hop happens on the scheduler thread; the list, adapters and shared lists
            // are changed on the UI thread.
            getActivity().runOnUiThread(new Runnable() {

                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    refresh();
                }

            });

        }

        /**
         * Each early return keeps the last shown quotes; an empty quote result also skips the grid
         * rebuild further down.
         */
        private void refresh()
        {
            if(mTickers == null || mTickers.size() == 0)
            {
                return;
            }

            if(adapter ==null)
            {
                return;
            }
            if(mListener ==null)
                return;

            //collect fresh quotes
            List<gStk> freshquotes = mListener.getTickerData(mTickers);
            if(freshquotes.size() <= 0)
                return;
            mWatchList.clear();
            mWatchList.addAll(freshquotes); //here the local copy is updated
            // Called after the list is refilled, so it sees the new quotes together with the
            // values saved in mPlast.
            Utils.updatePLAST(mWatchList,mPlast  );
            adapter.notifyDataSetChanged();
            // Grids are rebuilt from the shared map on every tick that got market quotes, picking
            // up whatever that map now holds.
            refresh_commodities();
            refresh_crypto();
        }
    }


    /**
     * Fetches quotes for a fixed symbol set with caching off and hands the body to handle_crypto;
     * errors are only logged and leave the current list untouched.
     */
    private void refresh_crypto2() {
        String url = "https://query1.finance.yahoo.com/v7/finance/quote?symbols=BTC-USD,ETH-USD,XRP-USD,USDT-USD,BCH-USD,LTC-USD&fields=symbol%2CshortName%2ClongName%2CregularMarketPrice%2CregularMarketChange%2CregularMarketChangePercent%2CexchangeTimezoneName%2CregularMarketTime";
        StringRequest fx_stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handle_crypto(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse"+error.toString());

            }
        });
        fx_stringRequest.setShouldCache(false);
        WSMVolley.getInstance(getContext()).addToRequestQueue(fx_stringRequest);

    }

    private void handle_crypto(String response)
    {
        // A null or empty parse returns before the shared list is cleared, so the grid keeps its
        // last quotes.
        List<YgStkV7> templist = YgStkV7.getListFromResponse(response);
        if(templist == null)
        {
            Log.e(TAG, "null result in handle_crypto ");
            return;
        }
        else if(templist.size() == 0)
        {
            Log.e(TAG, "result size=0 for crypto");
            return;
        }

        // Replaced in place rather than reassigned, because cryptoAdapter holds this same list
        // object.
        WSMApp.y7cryptoList.clear();
        WSMApp.y7cryptoList.addAll(templist);
        for(YgStkV7 sq: templist)
        {
        }


        if(cryptoAdapter != null)
            cryptoAdapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds target in src order by looking each symbol up in WSMApp.y7additionalAllItems; blank
     * or unknown symbols are dropped. Src [A, "", B] with only B in the map yields [B].
     */
    private void refresh_list(List<String> src, List<YgStkV7> target)
    {
        target.clear();
        for(String s:src)
        {
            if(TextUtils.isEmpty(s))
                continue;
            YgStkV7 add = WSMApp.y7additionalAllItems.get(s);
            if(add != null)
                target.add(add);
        }
    }
    /**
     * Swaps each element for the map's entry with the same symbol, keeping size and order; null
     * elements and blank or unknown symbols keep their current value.
     */
    private void refresh_list(List<YgStkV7> qs)
    {
        for(int i=0; i<qs.size(); i++)
        {
            YgStkV7 qs_local = qs.get(i);
            if(qs_local == null)
                continue;
            String sym = qs_local.symbol;
            if(TextUtils.isEmpty(sym))
                continue;
            YgStkV7 newstk = WSMApp.y7additionalAllItems.get(sym);
            if(newstk != null)
                qs.set(i, newstk);
        }
    }

    private void refresh_commodities()
    {
        // The grid shows commodities in the order this list gives, minus symbols the shared map
        // lacks.
        List<String> coms = MarketUtils.getCommoditiesList();
        refresh_list(coms, WSMApp.y7commoditiesList);
        if(commoditiesAdapter != null)
            commoditiesAdapter.notifyDataSetChanged();
    }
    private void refresh_crypto()
    {
        List<String> crypl = MarketUtils.getCryptoList();
        refresh_list(crypl, WSMApp.y7cryptoList);
        if(cryptoAdapter != null)
            cryptoAdapter.notifyDataSetChanged();
    }




    /**
     * Same request pattern as refresh_crypto2 for a fixed commodity symbol set, feeding
     * handle_commodities.
     */
    private void refresh_commodities2() {
        String url = "https://query1.finance.yahoo.com/v7/finance/quote?symbols=CL=F,GC=F,SI=F,ZB=F,ZN=F,C=F&fields=symbol%2CshortName%2ClongName%2CregularMarketPrice%2CregularMarketChange%2CregularMarketChangePercent%2CexchangeTimezoneName%2CregularMarketTime";
        StringRequest fx_stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handle_commodities(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse"+error.toString());

            }
        });
        fx_stringRequest.setShouldCache(false);
        WSMVolley.getInstance(getContext()).addToRequestQueue(fx_stringRequest);

    }
    private void handle_commodities(String response) {
        // A null or empty parse leaves y7commoditiesList as it was.
        List<YgStkV7> templist = YgStkV7.getListFromResponse(response);
        if(templist == null)
        {
            Log.e(TAG, "null result in handle_crypto ");
            return;
        }
        else if(templist.size() == 0)
        {
            Log.e(TAG, "result size=0 for crypto");
            return;
        }
        // Edited in place because commoditiesAdapter holds this same list object.
        WSMApp.y7commoditiesList.clear();
        WSMApp.y7commoditiesList.addAll(templist);
        for(YgStkV7 sq: templist)
        {
        }


        if(commoditiesAdapter != null)
            commoditiesAdapter.notifyDataSetChanged();

    }

}
