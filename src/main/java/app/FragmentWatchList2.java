/*
 * Shows one stored watchlist of stocks as a list, with a footer holding a banner ad and up to
 * three related news cards. The tickers come from the saved headers at index mListId, and their
 * quote rows come from the host activity through FragfmentInterfaceListeners, which onAttach
 * requires. While the fragment is resumed, a single-thread executor posts refresh to the UI thread
 * every six seconds, and refresh replaces the rows inside the list object the adapter holds.
 * Sorting reorders the rows, carries each row's previous price along, and writes the new ticker
 * order back to storage. Editing opens another activity and recreates the host on return.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.CWLAdapter;
import helper.FragfmentInterfaceListeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import msnm.MSNTopic;

import net.Utils;
import net.WHeader;
import net.WatchUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentWatchList2 extends Fragment  {
    private static final String ARG_LISTID = "listid";
    private static final String TAG = "wsm" + "FragmentWatchList2";

    /**
     * Index of this list in the saved header list; -99 until onCreateView reads it from the
     * arguments.
     */
    private int mListId = -99;
    private FragfmentInterfaceListeners mListener;
    private CWLAdapter adapter;
    private ScheduledFuture<?> tasks;

    /**
     * The adapter is built on this exact list object, so later updates must change its contents in
     * place rather than replace it.
     */
    private List<gStk> mWatchList = new ArrayList<>();
    /**
     * Ticker keys in display order; refresh passes these to the listener, so their order decides
     * the order of the fetched rows.
     */
    private List<String> mTickers = new ArrayList<>();
    /**
     * Previous prices, aligned by index with mWatchList; handle_sort keeps that alignment when it
     * reorders rows.
     */
    private List<String> mPlast = new ArrayList<>();
    private  String mListTitle ="";
    /**
     * Screen density truncated to an int in onCreateView; the default 2 is used only if
     * updateFooter runs earlier.
     */
    private int densityDpi = 2;

    private   static final int FRAGMENT_REQUEST_WATCHEDIT = 7492;
    MenuItem menuItemSort, menuItemEdit;
    boolean isSortAZ = true;

    /*Banner */
    private FrameLayout adContainerView;
    private AdView adView;

    /**
     * One worker thread is enough because each run only posts refresh to the UI thread.
     */
    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);


    /**
     * Only listId is stored in the arguments; the title is read later from storage by getHeaders.
     */
    public static FragmentWatchList2 newInstance(int listId, String listTitle, String listAnchor) {
        FragmentWatchList2 fragment = new FragmentWatchList2();
        Bundle args = new Bundle();
        args.putInt(ARG_LISTID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        // Stops the timer so no refresh is posted while the fragment is not visible.
        stopRefreshViewPeriodicUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshViewPeriodicUpdates();
    }

    @Override
    public void onDestroy() {
        // After shutdownNow, further scheduling throws RejectedExecutionException, which
        // startRefreshViewPeriodicUpdates catches.
        exec.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the sort and edit items are added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added in code, so these ids only need to match the checks in
        // onOptionsItemSelected.
        final int ID_SORTAZ   = 1020;
        final int ID_EDIT   = 1021;

        menuItemSort = menu.add(Menu.NONE, ID_SORTAZ, Menu.NONE,"Sort A-Z");
        menuItemSort.setIcon(R.drawable.ic_action_sort_assend );
        menuItemSort.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menuItemEdit = menu.add(Menu.NONE, ID_EDIT, Menu.NONE,"Edit Watchlist");
        menuItemEdit.setIcon(R.drawable.ic_mode_edit_white_24dp );
        menuItemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The null checks cover a selection that arrives before onCreateOptionsMenu has created
        // the items.
        if (menuItemSort != null && item.getItemId()==menuItemSort.getItemId()) {
            Log.d(TAG, "sort a-z");
            handle_sort();
            return true;
        }
        if (menuItemEdit != null && item.getItemId()==menuItemEdit.getItemId()) {
            Log.d(TAG, "edit");
            Intent intent = new Intent(getActivity(), WatchEditActivity.class);
            intent.putExtra("WATCH_ID", mListId);
            // The request code lets onActivityResult tell a return from the edit screen apart from
            // other results.
            startActivityForResult(intent, FRAGMENT_REQUEST_WATCHEDIT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Any result from the edit screen, whatever resultCode says, reloads the tickers and
        // recreates the host activity.
        if (requestCode == FRAGMENT_REQUEST_WATCHEDIT) {
            // Clears and refills rather than reassigning, so the list object stays the same one
            // refresh reads.
            mTickers.clear();
            mTickers.addAll(getHeaders());
            refresh();
            try {
                getActivity().recreate();
            }catch (Exception e){
                Log.e(TAG, ""+e, e);
            }
        }
    }

    private void handle_sort(){
        // Each row keeps its own previous price through the sort.
        final Map<gStk, String> plastByRow = new IdentityHashMap<>();
        // Each row object is mapped to the price at its current index before the sort moves it;
        // the identity map keys on the object itself, so rows whose fields are equal still keep
        // separate prices.
        for (int i = 0; i < mWatchList.size() && i < mPlast.size(); i++) plastByRow.put(mWatchList.get(i), mPlast.get(i));
        Collections.sort(mWatchList, new Comparator<gStk>()
        {
            @Override
            public int compare(gStk stk, gStk stk1)
            {
                // When isSortAZ is true, names sort ascending ignoring case, for example "apple"
                // before "Banana"; when false, the arguments are swapped, which gives descending
                // order.
                if (isSortAZ)
                    return stk.get_name().compareToIgnoreCase(stk1.get_name());
                else
                    return stk1.get_name().compareToIgnoreCase(stk.get_name());
            }
        });
        // save new headers to json
        mTickers.clear();
        mPlast.clear();
        for (gStk stk : mWatchList) {
            // Builds the stored key as uppercase exchange, "%3A" (a percent-encoded colon), then
            // uppercase ticker; for example exchange "x" and ticker "abc" give "X%3AABC".
            String s =  stk.get_e().toUpperCase(Locale.US) +  "%3A" + stk.get_tik().toUpperCase(Locale.US);
            mTickers.add(s);
            // A row with no earlier price gets an empty string, so mPlast stays the same length as
            // mWatchList.
            mPlast.add(plastByRow.containsKey(stk) ? plastByRow.get(stk) : "");
        }
        try {
            List<WHeader> allHeaders = WatchUtils.getAllWHeaders(WSMApp.getAppContext());
            Gson gsn = new Gson();
            WHeader listItem;
            listItem = new WHeader(mListTitle, gsn.toJson(mTickers, new TypeToken<List<String>>() {
            }.getType()));
            // Replaces only this list's header, keeping its title, and writes back the whole
            // header list; a failure such as an out-of-range index is logged, and the saved order
            // stays as it was.
            allHeaders.set(mListId, listItem);
            WatchUtils.saveAllWHeaders(WSMApp.getAppContext(), allHeaders);

        } catch (Exception e) {
            Log.e(TAG, ""+e, e);
        }
        // Flips the direction, so the next press sorts the opposite way.
        isSortAZ = !isSortAZ;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Truncation drops the fraction, so a density of 2.625 becomes 2 and 1.5 becomes 1.
        densityDpi = (int) getResources().getDisplayMetrics().density;
         View view = inflater.inflate(R.layout.fragment_stock_list_simple, container, false);
        ListView listView = view.findViewById(R.id.stock_list_simple_list_view);
        getResources().getBoolean(R.bool.is_landscape);

        // Falls back to -2 when no id was passed; getHeaders then fails its index lookup and
        // yields an empty list.
        mListId = getArguments().getInt(ARG_LISTID, -2);

        mTickers = getHeaders();
        // This returned list becomes the adapter's backing list on the next lines.
        mWatchList = mListener.getTickerData( mTickers);

        mPlast.clear();
        // Records each row's current price as its previous price, for later comparison on refresh.
        for (gStk stk: mWatchList ) mPlast.add(stk.get_plast());

        adapter = new CWLAdapter(getContext(), 0, mWatchList);
        View frame_footer = getLayoutInflater().inflate(R.layout.list_footer_frame, listView, false);
        // The footer is filled before being added, so its ad and news content is in place when the
        // list first draws.
        updateFooter(frame_footer);
        listView.addFooterView(frame_footer);

        //setting the adapter to the ListView
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the list id and tapped position to the host; a tap on the footer view
                // arrives here too, with a position past the last row.
                mListener.onClicked(mListId, position,false);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
                mListener.onLongClicked(mListId, false);
                return true;
            }
        });


        return view;
    }

    private void updateFooter(View frame_footer) {
        /*Banner Ad*/
        try {
            // The banner is only set up when the list has more than two tickers.
            if (mTickers.size() > 2) {
                adContainerView = (FrameLayout) frame_footer.findViewById(R.id.ad_view_container);
                adView = new AdView(getActivity());
                adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
                adContainerView.addView(adView);
            }
        }catch (Exception e){
            Log.e(TAG, ""+e.toString(),e);
        }
        /*Banner Ad End*/
        /*News footer 3 cards*/
        final int thumbnailsize = (int) (densityDpi * getResources().getDimension(R.dimen.list_item_thumbnail_size));
        final int radius = (int)(thumbnailsize * 0.1);

        // News is looked up by this list's id in the app-wide map.
        final ArrayList<MSNTopic> newslist = WSMApp.mWatchNews.get(mListId);

        // With no news, only the header sub-row is hidden, and no click handler is set.
        if (newslist == null || newslist.size()==0){
            // hide footer content if no news
            View frameview = frame_footer.findViewById(R.id.list_footer_frame_header_sub_row);
            if (frameview != null)
                frameview.setVisibility(View.GONE);

            return;
        }

        View frameview = frame_footer.findViewById(R.id.list_footer_frame_header_sub_row);
        frameview.setVisibility(View.VISIBLE);
        TextView headertext = frameview.findViewById(R.id.stock_row_header_text);
        headertext.setText("  "+"Related news");
        // A tap anywhere on the footer opens the full news list, not a single story.
        frame_footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewsListActivity(newslist);
            }
        });

        /* news items*/
        MSNTopic newsitem = newslist.get(0);
        frameview = frame_footer.findViewById(R.id.list_footer_frame_item_0);
        TextView news_text1= frameview.findViewById(R.id.news_item_row_text1);
        news_text1.setText(newsitem.getTitle());
        TextView news_text2= frameview.findViewById(R.id.news_item_row_text2);
        news_text2.setText((newsitem.getSource()+ "  "+newsitem.getPublishTime()));
        // load thumbnail image if any
        if (newsitem.getThumbnail()!= null && newsitem.getThumbnail().getUrl()!= null){
            ImageView thumb = frameview.findViewById(R.id.news_item_row_image);
            // Glide center-crops and rounds the image, requests it at the square thumbnail size,
            // and caches it on disk.
            Glide.with(thumb.getContext())
                    .load(newsitem.getThumbnail().getUrl())
                    .transform(new CenterCrop(),new RoundedCorners(radius))
                    .override(thumbnailsize, thumbnailsize)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(thumb);
        }
        // A list with one item leaves the second and third slots untouched.
        if (newslist.size() < 2) return;

        //News item #2 and #3
        newsitem = newslist.get(1);
        frameview = frame_footer.findViewById(R.id.list_footer_frame_item_1);
        news_text1= frameview.findViewById(R.id.news_item_row_text1);
        news_text1.setText(newsitem.getTitle());
        news_text2= frameview.findViewById(R.id.news_item_row_text2);
        news_text2.setText((newsitem.getSource()+ "  "+newsitem.getPublishTime()));
        // load thumbnail image if any
        if (newsitem.getThumbnail()!= null && newsitem.getThumbnail().getUrl()!= null){
            ImageView thumb = frameview.findViewById(R.id.news_item_row_image);
            Glide.with(thumb.getContext())
                    .load(newsitem.getThumbnail().getUrl())
                    .transform(new CenterCrop(),new RoundedCorners(radius))
                    .override(thumbnailsize, thumbnailsize)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(thumb);
        }
        if (newslist.size() < 3) return;
        newsitem = newslist.get(2);

        frameview = frame_footer.findViewById(R.id.list_footer_frame_item_2);
        news_text1= frameview.findViewById(R.id.news_item_row_text1);
        news_text1.setText(newsitem.getTitle());
        news_text2= frameview.findViewById(R.id.news_item_row_text2);
        news_text2.setText((newsitem.getSource()+ "  "+newsitem.getPublishTime()));
        // load thumbnail image if any
        if (newsitem.getThumbnail()!= null && newsitem.getThumbnail().getUrl()!= null){
            ImageView thumb = frameview.findViewById(R.id.news_item_row_image);
            Glide.with(thumb.getContext())
                    .load(newsitem.getThumbnail().getUrl())
                    .transform(new CenterCrop(),new RoundedCorners(radius))
                    .override(thumbnailsize, thumbnailsize)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(thumb);
        }

        /* News footer end */

    }


    private void startNewsListActivity(ArrayList<MSNTopic> newslist) {


        Gson gson = new Gson();
        // Serializes the whole list to JSON so it can travel in the intent as a single string
        // extra.
        String data = gson.toJson(newslist, new TypeToken<ArrayList<MSNTopic>>(){}.getType());

        Intent intent = new Intent(getContext(), MNewsActivity.class);
        // The list title comes from getHeaders, which sets it as a side effect.
        intent.putExtra("SOURCE", mListTitle);
        intent.putExtra("NAME", "News");
        intent.putExtra("DATA", data);

        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at once with a
        // RuntimeException.
        if (context instanceof FragfmentInterfaceListeners) {
            mListener = (FragfmentInterfaceListeners) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentWatchListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach so that refresh returns early instead of calling a detached host.
        mListener = null;
        super.onDetach();
    }

    /**
     * Runs on the executor thread and only posts refresh to the UI thread, because views and the
     * adapter must be touched there.
     */
    private class  CLSRefreshTickers implements Runnable {
        private int  _listid;

        public CLSRefreshTickers() {}

        public CLSRefreshTickers(int listid) {
            _listid  = listid;
        }
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }
    private void startRefreshViewPeriodicUpdates() {
        try {
            // Fixed delay means each run starts six seconds after the previous one finishes; the
            // first run also waits six seconds.
            tasks = exec.scheduleWithFixedDelay(new CLSRefreshTickers(mListId),
                    6000L, 6000L, TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    private void stopRefreshViewPeriodicUpdates() {
        if (exec != null && tasks != null) {
            // Passing false lets a run already in progress finish; that run only posts work to the
            // UI thread.
            tasks.cancel(false);
        }
    }
    private void refresh() {

        // These guards skip the update when there are no tickers, the view has not been built, or
        // the host has detached.
        if (mTickers == null || mTickers.size() == 0) return;
        // Fragment is not active
        if (adapter == null) return;
        if (mListener == null) return;


        List<gStk> list = mListener.getTickerData(mTickers);
        // An empty fetch keeps the rows already shown instead of blanking the list.
        if (list.size() <= 0) return;

        // Updates the adapter's list in place so that notifyDataSetChanged redraws the new rows.
        mWatchList.clear();
        mWatchList.addAll(list);
        // The fresh rows and the stored previous prices go together to Utils.updatePLAST before
        // the list redraws.
        Utils.updatePLAST(mWatchList,mPlast);
        adapter.notifyDataSetChanged();
    }

    private List<String> getHeaders() {
        List<String> watchlist = new ArrayList<>();
        // Each list's header holds a title and a JSON array of ticker strings, stored at this
        // list's index.
        List<WHeader> allHeaders = WatchUtils.getAllWHeaders(getActivity());
        try {
            WHeader listItem;
            listItem = allHeaders.get(mListId);
            mListTitle = listItem.getTitle();
            String data = listItem.getData();
            JSONArray array = new JSONArray(data);

            for(int i = 0; i<array.length();i++)
                watchlist.add(array.getString(i));

        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, ""+e.toString());
        }
        return watchlist;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A negative id means no list was chosen, so nothing is saved for it.
        if (mListId < 0) return;

        outState.putInt(ARG_LISTID, mListId);
    }

    private void loadAdaptiveBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.625 gives 411 after truncation.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(getContext(), adWidth);
    }
}
