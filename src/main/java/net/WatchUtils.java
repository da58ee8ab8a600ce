/*
 * Stores the user's watch lists in one SharedPreferences entry, as a JSON array whose elements are
 * each a WHeader's JSON object text. Every public operation reads the whole list through
 * getAllWHeaders, changes it in memory, and writes the whole list back through saveAllWHeaders.
 * Lists are addressed by position or by case-insensitive title. createDefaultWatchList seeds a
 * single list with one ticker and registers that ticker with GV2Utils.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import gv2.GV2Ticker;
import gv2.GV2Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WatchUtils {

	/**
	 * Returns the position of the first title that matches case-insensitively, or -1. The position
	 * stays valid only until the stored list changes.
	 */
	public static int getIndexFromTitle(Context context, final String title)
	{
		final List<WHeader> list_allwheaders = getAllWHeaders(context);
		for (int i = 0; i < list_allwheaders.size(); ++i)
		{
			WHeader wh =
					list_allwheaders.get(i);
			if (wh.getTitle().equalsIgnoreCase(title))
				return i;
		}
		return -1;
	}

	public static void deleteWatchList(Context context, int _idx) {
		final List<WHeader> list_allwheaders = getAllWHeaders(context);
		// An index at or past the end leaves storage untouched.
		if (list_allwheaders.size() <= _idx)
			return;//out of range
		list_allwheaders.remove(_idx);
		saveAllWHeaders(context, list_allwheaders);
	}

	/**
	 * A null or empty title is ignored. Existing titles are not checked here; isWatchListExists
	 * performs that test.
	 */
	public static void createNewWatchList(Context context, final String input)
	{
		if (input == null)
			return;
		if (input.length() == 0)
			return;
		JSONArray array = new JSONArray();
		final List<WHeader> list_allwheaders =
				getAllWHeaders(context);
		WHeader wheader =
			new WHeader(input, array.toString());
		list_allwheaders.add(wheader);
		WatchUtils.saveAllWHeaders(context, list_allwheaders);
	}

	public static boolean isWatchListExists(Context context, final String title) {
		final List<WHeader> whl =
			getAllWHeaders(context);
		for (int i = 0; i  < whl.size(); ++i) {
			WHeader whi =
					whl.get(i);
			if (whi.getTitle().equalsIgnoreCase(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prepends the ticker, so adding C to [A,B] stores [C,A,B], and returns true once saved. An
	 * index past the end or unparseable data returns false without writing.
	 */
	public static boolean addItemToWatchListByIndex(Context context, int _idx, final String ticker)
	{
		final List<WHeader> list_allwheaders = getAllWHeaders(context);
		if (list_allwheaders.size() > _idx)
		{
			WHeader wh = list_allwheaders.get(_idx);
			String jdata = wh.getData();
			try {
				JSONArray jarray = new JSONArray(jdata);
				/// New data array
				JSONArray jarray_new = new JSONArray();

				/// First Append new ticker
				jarray_new.put(ticker);

				/// Append Origianl Data Array
				for (int i = 0; i < jarray.length(); ++i)
				{
					jarray_new.put(jarray.get(i));
				}
				wh.setData(jarray_new.toString());
				list_allwheaders.set(_idx, wh);
				saveAllWHeaders(context,list_allwheaders);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
		}
		return false;
	}

    /**
     * Appends the ticker to every list whose title matches case-insensitively, saving after each
     * match; repeated tickers are not filtered.
     */
    public static void addItemToWatchListByTitle(Context context, final String title, final String ticker) {
        final List<WHeader> list_allwheaders = getAllWHeaders(context);
        for (int i = 0; i < list_allwheaders.size(); ++i) {
            WHeader wh = list_allwheaders.get(i);
            if (wh.getTitle().equalsIgnoreCase(title)) {
                String jdata = wh.getData();
                try {
                    JSONArray jarray = new JSONArray(jdata);
                    jarray.put(ticker);
                    wh.setData(jarray.toString());
                    list_allwheaders.set(i, wh);
                    saveAllWHeaders(context, list_allwheaders);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

	private static final String DATA_FILE_WATCHLISTS = "wsm.prefs.watchlists";
	private static final String KEY_watchlist = "WATCH_LISTS";

	/**
	 * Overwrites the stored lists with one list named Watchlist holding the encoded GOOGL ticker.
	 * It then adds the matching GV2Ticker through GV2Utils.addToMap before calling
	 * GV2Utils.loadStaticMarketMaps.
	 */
	public static List<WHeader> createDefaultWatchList(Context context) {
		List<WHeader> list = new ArrayList<>();
		JSONArray tks = new JSONArray();
		tks.put("NASDAQ%3AGOOGL");
		String data = tks.toString();
		list.add(new WHeader("Watchlist", data));
		saveAllWHeaders(context, list);
        GV2Utils.addToMap(context,
                new GV2Ticker("GOOGL", "NASDAQ", "NASDAQ%3AGOOGL", "/m/07zln7n"));
		GV2Utils.loadStaticMarketMaps(context);
		return list;
	}

	/**
	 * With nothing stored, the default [] gives an empty list. If parsing fails midway, the
	 * headers read so far are returned.
	 */
	public static List<WHeader> getAllWHeaders (Context context) {
		final List<WHeader> list = new ArrayList<>();
		String alljsw = getJSWHeaderDataFromFile(context);
		try {
			JSONArray jarray = new JSONArray(alljsw);
			for (int i = 0; i < jarray.length(); ++i) {
				final String jswHeaderItem = jarray.getString(i);
				final WHeader wh = new WHeader(jswHeaderItem);
				list.add(wh);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * A null or empty list writes nothing, leaving the previously stored value in place.
	 */
	public static void saveAllWHeaders (Context context, List<WHeader> list) {
		if (list == null)
			return;
		if (list.size() == 0)
			return;
		JSONArray jar = new JSONArray();
		for (int i = 0; i < list.size(); ++i){
			WHeader wh =
					list.get(i);
			final String jw = wh.toJString();
			jar.put(jw);
		}
		saveJSWHeaderDataToFile(context, jar.toString());
	}

	private static String getJSWHeaderDataFromFile (Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(
						DATA_FILE_WATCHLISTS,
						Context.MODE_PRIVATE);
		return prefs.getString(KEY_watchlist, "[]");
	}

	private static void saveJSWHeaderDataToFile (Context context, String jwstr) {
		try {
			SharedPreferences prefs =
					context.getSharedPreferences(
							DATA_FILE_WATCHLISTS,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor sprefs = prefs.edit();
			sprefs.putString(KEY_watchlist, jwstr);
			// apply writes to disk asynchronously, but the in-memory preferences update at once,
			// so a following getAllWHeaders already sees the change.
			sprefs.apply();
		} catch (Exception e ) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	private static final String TAG = "wsm/" + "WatchUtils";

}
