/*
 * Shows the markets the user has enabled as a scrolling list of quotes, one row per market, with a
 * group header wherever the market group changes. When the view is built, enabled markets are
 * filtered from the full catalogue and their tickers collected. The host activity is then asked
 * for quotes for those tickers. A single-thread scheduler asks the host again every six seconds
 * and swaps the results into the same list the adapter holds. The host must implement the listener
 * interface, which is checked on attach; the periodic task is cancelled with the view, and the
 * scheduler is shut down with the fragment.
 */
package app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.FragfmentInterfaceListeners;
import helper.FragmentMarketListRAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import market.Market;
import market.MarketUtils;

public class FragmentMarketList extends Fragment  {



    /**
     * Shared by reference with the adapter; refresh edits it in place with clear plus addAll, so
     * the adapter sees new quotes without being replaced.
     */
    private List<gStk> mWatchList  = new ArrayList<gStk>();
    private List<String> mTickers = new ArrayList<String>();
    private List<Market> mMarkets = new ArrayList<Market>();
    /**
     * Parallel to mMarkets: entry i is true when market i starts a new group, so the adapter draws
     * a header above it.
     */
    private List<Boolean> mIsHeaderRequired = new ArrayList<Boolean>();
    /**
     * Handle for the scheduled refresh, kept so onDestroyView can cancel it; null until the first
     * onCreateView.
     */
    private ScheduledFuture<?> tasks;
    /**
     * One worker thread, so refresh ticks never overlap each other; it outlives view recreation
     * and is only shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    private FragfmentInterfaceListeners mListener;
    private FragmentMarketListRAdapter adapter; // the list is managed here below and refreshed with fresh quotes

    public FragmentMarketList() {

    }

    public static FragmentMarketList newInstance()
    {
        FragmentMarketList fragment = new FragmentMarketList();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks from touching a view and adapter that are being torn down; a
        // new task is scheduled when the view is recreated.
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

        // Order matters: mMarkets must be filled before getHeaders reads it, and the tickers must
        // exist before quotes are requested.
        getMarketHeaders(mMarkets, mIsHeaderRequired);
        mTickers = getHeaders();
        // mListener was set in onAttach, which the framework calls before onCreateView; the
        // returned list becomes the one the adapter shares.
        mWatchList = mListener.getTickerData(mTickers); //get latest ticker data from the host activity
        View view = inflater.inflate(R.layout.fragment_stock_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.stock_list_recyclerview) ;
        recyclerView.setHasFixedSize(true);

        boolean is_landscape = getResources().getBoolean(R.bool.is_landscape);
        RecyclerView.LayoutManager mLayoutManager;

        // Two columns in landscape, one in portrait; the same flag is also passed to the adapter.
        if(is_landscape)
            mLayoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        else
            mLayoutManager = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.setLayoutManager(mLayoutManager);

        adapter =  new FragmentMarketListRAdapter(getActivity(), mWatchList, mMarkets,
                is_landscape, mIsHeaderRequired, new FragmentMarketListRAdapter.WatchListeners() {
            @Override
            public void onClicked(int list_position, int item_position, boolean fullmode) {

                // The adapter's fullmode value is ignored; the host is always asked for full mode.
                mListener.onClicked(list_position, item_position, true);

            }
        });

        recyclerView.setAdapter(adapter);
        startRefreshViewPeriodicUpdates();

        return  view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing on attach lets every later call through mListener assume the host implements the
        // interface.
        if (context instanceof FragfmentInterfaceListeners) {
            mListener = (FragfmentInterfaceListeners) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentWatchListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Clearing it makes a refresh tick that fires after detach return early instead of calling
        // into the old activity.
        mListener = null;
        super.onDetach();
    }



    private void startRefreshViewPeriodicUpdates()
    {
        try {
            // With fixed delay, each run starts 6000 ms after the previous one ends, so a slow
            // host call stretches the period rather than queuing runs.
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
        // Only the task is cancelled; exec stays alive so the next onCreateView can schedule a new
        // one.
        if(exec != null)
        {
            if(tasks != null)
            {
                tasks.cancel(false); //don't interrupt a running task
            }
        }
    }

    private List<String> getHeaders() //returns list of defeault tickers to show headers on the list
    {
        // Result order follows mMarkets, so ticker i, quote i and header flag i all refer to
        // market i.
        List<String> defaultTickers = new ArrayList<>();
        for(int i =0; i<mMarkets.size(); i++)
        {
            defaultTickers.add(mMarkets.get(i).getTicker());
        }
        return defaultTickers;
    }

    private void getMarketHeaders(List<Market> ret, List<Boolean> headerrequired) //fills the enabled markets and marks where a new group header is needed
    {
        boolean mpref[] = MarketUtils.getMarketEnabled(getActivity()); //get status of market
        List<Market>filteredList = new ArrayList<>();
        // Entry i of the preference array enables MarketListAll[i]; markets beyond the array's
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
        // The first row always gets a header. Groups [1,1,2,2,1] give flags
        // [true,false,true,false,true]; a group that reappears later starts a new header.
        headerrequired.add(true);
        for(int i=1; i<ret.size(); i++)
        {
            headerrequired.add(ret.get(i).getGroup() !=ret.get(i-1).getGroup());
        }
    }


    private void print_tickers(List<String>mlisjA, String info)
    {
        String m = "tickers/"+info+": ";
        for(int i =0; i<mlisjA.size(); i++)
        {
            m=m+mlisjA.get(i)+", ";
        }
    }
    private void print_gStkList(List<gStk>gstk, String info)
    {
        String m = "List/"+info+">>\n";
        for(int i =0; i<gstk.size(); i++)
        {
            gStk stk = gstk.get(i);
            m =m+stk.get_e()+":"+stk.get_tik()+stk.get_name()+"         "+stk.get_last()+"\n";
        }
    }

    /**
     * Runs on the scheduler thread and only hops to the UI thread, because the adapter and its
     * list are changed there.
     */
    private class CLSRefreshTickers implements Runnable {
        public CLSRefreshTickers() {
        }


        @Override
        public void run()  {

            getActivity().runOnUiThread(new Runnable() {

                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    refresh();
                }

            });

        }

        /**
         * Each early return leaves the last shown quotes in place: no tickers, no adapter, a
         * detached host or an empty quote list all skip the update.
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
            // A full rebind is used because any row may carry a new price.
            adapter.notifyDataSetChanged();

        }
    }
}
