/*
 * Background task that, for each ticker in a list, downloads a quote web page, checks that the
 * page title mentions the ticker, cuts out the snap-data tables, and reads two-cell rows into a
 * key/value map. From that map it builds a GStkInfo and publishes its JSON through
 * publishProgress. The listener's onTaskUpdated therefore fires on the main thread once per
 * successful ticker, and onTaskCompleted fires once at the end with the status. Tickers come
 * either from a JSON array given to the three-argument constructor or, with the two-argument
 * constructor, from Utils.getAllActiveWatchTickers.
 */
package net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GStkInfoTask extends AsyncTask<String, String, String> {
	private final static String Tag = "wsm/GStkInfoTask";
	private String params = "";
	private Context context;
	private boolean getAll = false;
	private static final String startString = "<table class=\"snap-data\">";
	private static final String endString = "</table>";
	/**
	 * Starts at 0 and is set to -1 when the ticker list is empty or any ticker yields no result.
	 * It is never reset, so a single failure marks the whole run.
	 */
	private int status = 0;
	ITaskListner onOurTaskListner;
	private ArrayList<String> tickers = new ArrayList<String>();

	public interface ITaskListner {
		void onTaskCompleted(int status, String result);
		void onTaskUpdated(String update);
	}

	public GStkInfoTask(Context context, String params,
			ITaskListner onOurTaskListner) {
		this.context = context;
		this.onOurTaskListner = onOurTaskListner;
		this.params = params;
	}
	public GStkInfoTask(Context context, ITaskListner onOurTaskListner) {
		this.onOurTaskListner = onOurTaskListner;
		this.context = context;
		this.getAll = true;
	}
	/**
	 * Returns null on every path, so onTaskCompleted always receives a null result and must rely
	 * on status and the earlier updates.
	 */
	@Override
	protected String doInBackground(String... arg0) {
		String r = "";

		if (getAll) {
			tickers = Utils.getAllActiveWatchTickers(context);
		} else {
			tickers = getList(params);
		}
		if (tickers.size() == 0) {
			status = -1;
			return null;
		}

		// A failing ticker does not stop the loop; later tickers are still fetched and published.
		for (int i = 0; i < tickers.size(); i++) {
			r = getExtendedInfoFromNetBuffer(tickers.get(i));
			if (r != null) {
				publishProgress(r);
			} else {
				Log.e(Tag, "null value of r");
				status = -1;
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (onOurTaskListner != null) {
			onOurTaskListner.onTaskCompleted(status, result);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		String upd = values[0];
		if (onOurTaskListner != null) {
			onOurTaskListner.onTaskUpdated(upd);
		}
	}

	private ArrayList<String> getList(String json) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

    /**
     * Returns null when the download fails or the title check fails. Keys absent from the page
     * make map.get return null, and toJString then omits them, so they read back as empty strings.
     */
    private String getExtendedInfoFromNetBuffer(String ticker) {
        String sb = getWebPage(ticker);
        if (sb == null){
            return null;
        }else if (!verifyPage(ticker, sb)) {
            Log.e(Tag, "consistancy check failed");
            return null;
        }

        Map<String, String> map = getMapValuesFromSB(sb);
        Set<String> kp = map.keySet();
        ArrayList<String> keyList = new ArrayList<String>();
        keyList.addAll(kp);
		/*
		 * filter values
		 */
        String div = "", y34 = "", shares = "", inst = "";
        div = map.get("Div");
        y34 = map.get("yield");
        shares = map.get("Shares");
        inst = map.get("Inst. own");


        GStkInfo stkInfo = new GStkInfo(ticker, div, y34, shares, inst);
        String r = stkInfo.toJString();
        return r;
    }

	/**
	 * The title text runs from the start of the opening tag up to the closing tag, so it includes
	 * "<title>". Both indexes must be positive. A ticker such as "EX%3AABC" becomes "EX:ABC"
	 * before the case-insensitive containment test.
	 */
	private boolean verifyPage(String ticker, String sb) {
		int begin = 0;
		int end = 0;
		if (sb.contains("<title>")) {
			begin = sb.indexOf("<title>");
			if (sb.contains("</title>")) {
				end = sb.indexOf("</title>");
			}
		}
		if (begin > 0 && end > 0 && end < sb.length()) {
			String title = sb.substring(begin, end);
			String bticker = ticker.replaceAll("%3A", ":").trim();

			if (title.toLowerCase(Locale.US)
					.contains(bticker.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the symbol unchanged to the query URL, so it must already be URL-encoded. Lines are
	 * joined without separators, so the table markers are matched in one long string. Returns null
	 * on any I/O failure, and the reader is closed in finally either way.
	 */
	private String getWebPage(String symbol) {
		String sb = "";
		String endStr = symbol;
		final String MLink = "http://www.google.com/finance?q=" + endStr;
		URL url;
		BufferedReader in = null;
		try {
			url = new URL(MLink);
			in = new BufferedReader(new InputStreamReader(
					url.openStream()), 32768);
			String inputLine;
			StringBuilder builder = new StringBuilder();
			while ((inputLine = in.readLine()) != null)
				builder.append(inputLine);
			sb = builder.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb;
	}

	/**
	 * Merges the maps from every table; a key found in more than one table keeps the value from
	 * the later table.
	 */
	private Map<String, String> getMapValuesFromSB(String sb) {
		Map<String, String> map = new HashMap<String, String>();
		ArrayList<String> tables = getTables(sb);
		if (tables.size() > 0) {
			for (int i = 0; i < tables.size(); i++) {
				Map<String, String> aMap = getMapValuesFromTable(tables.get(i));
				map.putAll(aMap);
				aMap = null;
			}
		}
		return map;
	}

	/*
	 * ? instead of generalizing, we are taking a specific decision on division
	 */
	private Map<String, String> getMapValuesFromTable(String table) {
		Map<String, String> map = new HashMap<String, String>();

		Document document = Jsoup.parse(table);
		Elements ele = document.select("snap-data");
		int n = ele.select("tr").size();
		n = document.select("tr").size();

		// Only rows with exactly two td cells are used: the first cell's text is the key and the
		// second is the value.
		for (int i = 0; i < n; i++) {
			Element tr = document.select("tr").get(i);
			if (tr.select("td").size() == 2) {
				String key = tr.select("td").get(0).text();
				String val = tr.select("td").get(1).text();

				// A combined row is split on "/" into two entries. For example, key "Div/yield"
				// with value "0.52/1.80" gives Div=0.52 and yield=1.80, the exact names looked up
				// later. If either side does not split into exactly two parts, the row is dropped.
				if (key.equalsIgnoreCase("div/yield")) {
					String[] keys = key.trim().split("/");
					String[] vals = val.trim().split("/");
					if (keys.length == 2 && vals.length == 2) {
						map.put(keys[0], vals[0]);
						map.put(keys[1], vals[1]);
					}
				} else {
					map.put(key, val);
				}
			}
		}
		return map;
	}

	/**
	 * Collects substrings that start at the snap-data table marker and end just before the next
	 * closing table tag, which is excluded; the next search resumes one character past that tag's
	 * start. The counter caps the loop at 11 passes, so at most 11 tables are returned.
	 */
	private ArrayList<String> getTables(String sb) {
		ArrayList<String> tables = new ArrayList<String>();
		int offset = 0;
		boolean scanning = true;

		int searchcount = 0;
		while (scanning) {
			if (searchcount > 10) {
				break;
			}
			searchcount++;
			int begin = sb.indexOf(startString, offset);
			if (begin > 0 && begin < sb.length()) {
				int end = sb.indexOf(endString, begin);
				if (end > 0 && end < sb.length()) {
					String table = sb.substring(begin, end);
					offset = end + 1;
					tables.add(table);
				}
			} else {
				scanning = false;
			}
		}
		return tables;
	}
}
