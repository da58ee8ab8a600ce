/*
 * Shows one watch list: its ticker symbols in a list the user can reorder by dragging, up to three
 * news topics, and a container for a banner ad. onCreate reads the list's title and a JSON array
 * of symbols from the stored headers, then builds three parallel lists (symbols, previous values,
 * current values). While the fragment is resumed, a one-thread scheduler runs a refresh every 6
 * seconds on the UI thread. Each refresh shifts every symbol's last price from the current slot
 * into the previous slot and redraws rows whose value changed. Row clicks go to the hosting
 * activity, which onAttach requires to implement the listener interface.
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
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.FragfmentInterfaceListeners;
import helper.WatchListAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import msnm.MSNTopic;
import msnm.NewsListAdapter;

import net.Utils;
import net.WHeader;
import net.WatchUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentWatchList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentWatchList extends Fragment {
	private static final String TAG = "wsm" + "FragmentWatchList";
	// the fragment initialization parameters
	private static final String ARG_LISTID = "listid";
	/**
	 * mTickers, mCompareValues and mStoreValues stay index-aligned: entry i in each list belongs
	 * to the same symbol, so any reorder must touch all three.
	 */
	private final List<String> mTickers = new ArrayList<>();
	private final List<String> mCompareValues = new ArrayList<>();
	private final List<String> mStoreValues = new ArrayList<>();
	private FragfmentInterfaceListeners mListener;
	private ScheduledFuture<?> tasks;
	/**
	 * A single thread keeps refresh runs from overlapping. After onDestroy shuts it down,
	 * scheduling throws RejectedExecutionException, which startRefreshViewPeriodicUpdates catches.
	 */
	private final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
	/**
	 * Stays -99 until onCreate reads the arguments, and becomes -2 there if the argument is
	 * absent.
	 */
	private int mListId = -99;
	private MenuItem menuItemSort;
	private WatchListAdapter adapter;
	private boolean isSortAZ = true;
	private String mListTitle = "";
	private final ArrayList<MSNTopic> mNewsList = new ArrayList<>();

	/**
	 * Use this factory method to create a new instance of this fragment for the given list.
	 */
	public static FragmentWatchList newInstance(int listIndex, String title, String data) {
		// The list index is the only value written to the arguments bundle, and onCreate reads it
		// back.
		FragmentWatchList fragment = new FragmentWatchList();
		Bundle args = new Bundle();
		args.putInt(ARG_LISTID, listIndex);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentWatchList() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// This must be set before getHeaders runs, because getHeaders looks up the header by
		// mListId.
		mListId = getArguments().getInt(ARG_LISTID, -2);

		mTickers.clear();
		mTickers.addAll(getHeaders());
		// Adds one blank entry per symbol so both value lists match mTickers in size, since
		// refresh indexes all three lists by the same i.
		for (String row : mTickers) {
			mCompareValues.add("");
			mStoreValues.add("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_watchlist, container, false);

		RecyclerView recyclerView = v.findViewById(R.id.fragment_watch_list__watch_list_recyclerview);

		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		// The adapter receives mTickers and mCompareValues. onMove and refresh change those lists
		// in place and then notify the adapter by position.
		adapter = new WatchListAdapter(getActivity(), mListId, mTickers, mCompareValues, new WatchListAdapter.WatchListeners() {
			@Override
			public void onClicked(int position, int listId, boolean justClicked) {
				Log.d(TAG, "onClicked, passing to activity ... >> " + position + "/" + listId);
				// The activity always receives false for the third argument, whatever value the
				// adapter passed.
				mListener.onClicked(position, listId, false);
			}


			@Override
			public void onLongClicked(int position) {
				Log.e(TAG, " long clicked, handle me/ " + position);
			}
		});
		recyclerView.setAdapter(adapter);

		// Dragging is enabled in all four directions, and the swipe flags are 0, so swiping is
		// disabled.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				int fromPosition = viewHolder.getAdapterPosition();
				int toPosition = target.getAdapterPosition();
				try {
					// For example, dragging row 0 onto row 1 swaps entries 0 and 1 in all three
					// lists. The value swaps sit in their own try block, so a failure there still
					// lets the move be shown.
					Collections.swap(mTickers, fromPosition, toPosition);
					try {
						Collections.swap(mStoreValues, fromPosition, toPosition);
						Collections.swap(mCompareValues, fromPosition, toPosition);
					} catch (Exception e) {
						Log.e(TAG, "ignored, " + e, e);
					}
					// The adapter is notified here, before onMove returns false.
					recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
					Log.d(TAG, "save me: \n" + mTickers);
				} catch (Exception e) {
					Log.e(TAG, "" + e, e);
				}
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
			}
		}).attachToRecyclerView(recyclerView);

		// show at most the first three news topics of this list
		ArrayList<MSNTopic> newsTopics = WSMApp.mWatchNews.get(mListId);
		// When no news is cached for this list id, mNewsList keeps its current contents.
		if ((newsTopics != null) && (newsTopics.size() > 0)) {
			mNewsList.clear();

			for (int i = 0; i < newsTopics.size(); i++) {
				// Only indices 0, 1 and 2 are added, so at most three topics are shown even though
				// the loop visits every topic.
				if (i <= 2)
					mNewsList.add(newsTopics.get(i));
			}
		}
		RecyclerView rv_msn_news = v.findViewById(R.id.fragment_watch_list__watch_news_recyclerview);
		rv_msn_news.setHasFixedSize(true);
		rv_msn_news.setLayoutManager(new LinearLayoutManager(rv_msn_news.getContext()));
		NewsListAdapter adapter = new NewsListAdapter(getContext(), mNewsList, new NewsListAdapter.ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// A tap on any item opens the full news screen, whatever its position.
				startNewsListActivity();
			}
		});
		rv_msn_news.setAdapter(adapter);

		adContainerView = v.findViewById(R.id.ad_view_container);
		return v;
	}

	private void startNewsListActivity() {
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<MSNTopic>>() {
		}.getType();
		// Serializes the full news list for this id to JSON, not just the three topics shown, and
		// passes it as the DATA extra.
		String json = gson.toJson(WSMApp.mWatchNews.get(mListId), type);

		Intent intent = new Intent(getContext(), MNewsActivity.class);
		intent.putExtra("SOURCE", mListTitle);
		intent.putExtra("NAME", "News");
		intent.putExtra("DATA", json);
		startActivity(intent);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the listener fails here at attach time.
		if (context instanceof FragfmentInterfaceListeners) {
			mListener = (FragfmentInterfaceListeners) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentWatchListInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// shutdownNow stops the executor permanently, so this fragment instance can no longer
		// schedule refreshes.
		exec.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// cancel(false) lets a refresh that is already running finish. onResume then schedules a
		// new task and overwrites tasks.
		stopRefreshViewPeriodicUpdates();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startRefreshViewPeriodicUpdates();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menuItemSort = menu.add("Sort A-Z");
		menuItemSort.setIcon(R.drawable.ic_action_sort_assend);
		menuItemSort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((menuItemSort != null) && (item.getItemId() == menuItemSort.getItemId())) {
			Log.d(TAG, "sort a-z");
			handle_sort();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void handle_sort() {
		Log.d(TAG, "handle sort");
	}

	// refresh the ticker views every 6 seconds
	private void startRefreshViewPeriodicUpdates() {
		try {
			// The first run comes 6000 ms after resume, and each later run starts 6000 ms after
			// the previous one ends.
			tasks = exec.scheduleWithFixedDelay(new CLSRefreshTickers(mListId), 6000, 6000, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException | NullPointerException | IllegalArgumentException ite) {
			Log.e(TAG, "" + ite, ite);
		}
	}

	private void stopRefreshViewPeriodicUpdates() {
		if (tasks != null)
			tasks.cancel(false);
	}

	/*
		Loads the watchlist title and the ticker symbols for this list id.
	*/
	private List<String> getHeaders() {
		List<String> mStrings = new ArrayList<>();
		// The header is found by the list id, and it also supplies mListTitle for the news screen.
		// If the JSON is invalid, the stack trace is printed and any symbols parsed before the
		// error are returned.
		WHeader wheader = WatchUtils.getAllWHeaders(getActivity()).get(mListId);
		mListTitle = wheader.getTitle();
		String slist = wheader.getData();
		try {
			JSONArray jArray = new JSONArray(slist);
			for (int i = 0; i < jArray.length(); i++) {
				mStrings.add(jArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mStrings;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// A negative id is not saved.
		if (mListId < 0) return;
		outState.putInt(ARG_LISTID, mListId);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	private class CLSRefreshTickers implements Runnable {
		private int _listid;

		public CLSRefreshTickers() {
		}

		public CLSRefreshTickers(int listid) {
			_listid = listid;
		}

		@Override
		public void run() {
			// getActivity is null once the fragment is detached, and that tick is then skipped.
			// Otherwise refresh runs on the UI thread, where adapter notifications belong.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		}

		private void refresh() {
			for (int i = 0; i < mTickers.size(); i++) {
				try {
					// An exception on one row, such as a failed lookup, is caught below, so the
					// remaining rows still refresh.
					gStk quote = Utils.getItemFromList(WSMApp.maRunningList, mTickers.get(i));
					Log.d(TAG, "B: " + mCompareValues.get(i) + "  /  " + mStoreValues.get(i) + "  /  " + quote.get_last());
					// Example: the previous value is "" and the current value is "" before the
					// first tick. Once the last price "10.5" arrives, the previous value becomes
					// "" and the current one "10.5". They differ, so the row is redrawn. On the
					// next tick with the same price, both hold "10.5" and the row is not redrawn.
					mCompareValues.set(i, mStoreValues.get(i));// copy A to Before B
					mStoreValues.set(i, quote.get_last());
					Log.d(TAG, "A: " + mCompareValues.get(i) + "  /  " + mStoreValues.get(i) + "  /  " + quote.get_last());
					if (!mCompareValues.get(i).equalsIgnoreCase(mStoreValues.get(i))
						|| (!mStoreValues.get(i).equalsIgnoreCase(quote.get_last()))
					) {
						Log.d(TAG, "notify item");
						if (adapter != null) {
							adapter.notifyItemChanged(i);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e, e);
				}
			}
		}

	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	private AdView adView;
	private FrameLayout adContainerView;

	private void initAdaptiveBanner(@NonNull FrameLayout adContainerView) {
		try {
			// The banner is added only when the list holds more than one ticker.
			if (mTickers.size() > 1) {
				adView = new AdView(getActivity());
				adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
				adContainerView.addView(adView);
				loadAdaptiveBanner();
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e, e);
		}
	}

	private void loadAdaptiveBanner() {
		AdRequest adRequest = new AdRequest.Builder().build();
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		adView.loadAd(adRequest);
	}

	private AdSize getAdSize() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts the screen width from pixels to density-independent pixels. For example, 1080
		// px at a density of 2.625 gives 411.
		int adWidth = (int) (widthPixels / density);

		// The SDK chooses the banner height for this width in the current orientation.
		return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(getContext(), adWidth);
	}
}
