/*
 * Background task that fetches quote data for a list of tickers and turns it into gStk objects.
 * Each ticker's quote page is downloaded, checked against its title and scraped from its data
 * tables and price panel. The result replaces or joins the matching entry in WSMApp.maRunningList,
 * and its JSON is appended to results. Two special tickers are skipped in that pass and fetched
 * from other sources in a second loop. onPostExecute then passes results to the listener. Tickers
 * come from a caller's list, a JSON array string, or all active tickers.
 */
package net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import app.WSMApp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.GStkBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import msnm.MCQ;
import msnm.Net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DataTask extends AsyncTask<String, Integer, String> {

	private static final String TAG = "wsm/DataTask";
	private static final String Tag = "wsm/DataTask";

	private Context context;
	
	/**
	 * Starts empty; the list constructor replaces it with the caller's own list object, and getAll
	 * replaces it in doInBackground.
	 */
	ArrayList<String> tickers=new ArrayList<String>();
	/**
	 * JSON strings of fetched quotes in fetch order; this is the list handed to onCompleted.
	 */
	ArrayList<String> results=new ArrayList<String>();
	
	private boolean getAll = false;
	// when set, doInBackground stops after the per-ticker pages and special tickers
	boolean junk =true;

	/**
	 * Batch size for getMulti: 100 tickers split into batches of 49, 49 and 2.
	 */
	private static final int MAX_TICKERS=49;

	DataTaskListners dataTaskListners;
	
	/**
	 * Markers that getTables uses to cut data-table fragments out of the raw page text.
	 */
	private static final String startString = "<table class=\"snap-data\">";
	private static final String endString = "</table>";
	
	public  DataTask(String tickerString,Context context,ArrayList<String> tickers, DataTaskListners dataTaskListners) {
		this.context=context;
		this.tickers=tickers;
		// If the listener is null the field stays null and onPostExecute makes no callback.
		if (dataTaskListners != null) this.dataTaskListners = dataTaskListners;
	}


	public  DataTask(String tickerString,Context context, DataTaskListners dataTaskListners) {
		this.context=context;
		this.dataTaskListners = dataTaskListners;
		getAll = true;
	}


	public  DataTask(String tickerString,Context context,String jsonTicker, DataTaskListners dataTaskListners) {
		this.context=context;

		if (dataTaskListners != null) this.dataTaskListners = dataTaskListners;

		try {
			// If the JSON is malformed, any tickers read before the error stay in the list and the
			// task runs with them.
			JSONArray jsonArray = new JSONArray(jsonTicker);
			for (int i = 0; i < jsonArray.length(); i++) {
				String tString = jsonArray.getString(i); 
				tickers.add(tString)  ; 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// The error code is always 0 here, even when doInBackground returned early because the
		// device was offline; results is then simply empty.
		if (dataTaskListners != null) dataTaskListners.onCompleted(0, results);
	}

	@Override
	protected String doInBackground(String... arg0) {

		// When offline, nothing is fetched and the shared running list is left untouched.
		if (!GStkBase.isOnLineBackGround(context)) return null;

		if (getAll) {
			tickers =Utils.getAllActiveTickers(context);
		}

		for (int i=0;i<tickers.size();i++)
		{
			String aTicker = tickers.get(i);
			
			
			// These two tickers have no usable quote page and are handled in the second loop.
			if (aTicker.equalsIgnoreCase("SES%3A^STI")) {
				continue;
			}
			if (aTicker.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
				continue;
			}

			gStk stk = task_page(aTicker);

			if (stk!=null)  {
				// Upsert: a negative index means no matching entry exists, so the stock is
				// appended; otherwise the new object replaces the old one at that position. In
				// both branches plast is cleared before storing.
				int pos = Utils.getIndexInList(WSMApp.maRunningList, stk);
				if (pos<0) {
					stk.set_plast("");
					WSMApp.maRunningList.add(stk);
				}else{
					stk.set_plast("");
            		WSMApp.maRunningList.set(pos, stk);
				}
				String jsonStk = DataTaskUtils.getJSONStringFromObj(stk);
				if (jsonStk!=null) results.add(jsonStk);
			}


		}

		
		// special tickers come from other sources
		for (int i=0;i<tickers.size();i++)
		{
			String aTicker = tickers.get(i);
			
			if (aTicker.equalsIgnoreCase("SES%3A^STI")) {
				try {
					// Downloads a JSON array of chart-and-quote records, converts the first one to
					// a gStk, and forces its ticker and exchange to "^STI" and "SES" so it matches
					// the requested entry. The raw record is kept through set_s.
					String chartJson = Net.downloadUrl(new URL("https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType=1d_5M&isETF=false&iseod=False&lang=en-IN&isCS=true&isVol=true&symbols=151.10.FTSTI"));
					
					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<MCQ>>(){}.getType();
					ArrayList<MCQ> qList = gson.fromJson(chartJson, listType);
					if (qList!=null && qList.size()>0) {
						MCQ chartQuote = qList.get(0);
						gStk gstk = MUtils.M2GSTK(chartQuote);
						gstk.set_tik("^STI");
						gstk.set_exchg("SES");
						gstk.set_s(gson.toJson(chartQuote,MCQ.class));
						int pos = Utils.getIndexInList(WSMApp.maRunningList, gstk);
						if (pos<0) {
							gstk.set_plast("");
							WSMApp.maRunningList.add(gstk);
						}else{
							gstk.set_plast("");
		            		WSMApp.maRunningList.set(pos, gstk);
						}
						String jsonStk = DataTaskUtils.getJSONStringFromObj(gstk);
						if (jsonStk!=null) results.add(jsonStk);						
					}
					
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
				
			}
			if (aTicker.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
				// The JSON is added to results before the upsert, so results follow the order of
				// the ticker list.
				gStk sTicker= SGStkUtils.getSTicker("");
				if (sTicker!=null)  {
					results.add(DataTaskUtils.getJSONStringFromObj(sTicker));
					int pos = Utils.getIndexInList(WSMApp.maRunningList, sTicker);
					if (pos<0) {
						sTicker.set_plast("");
						WSMApp.maRunningList.add(sTicker);
					}else{
						sTicker.set_plast("");
	            		WSMApp.maRunningList.set(pos, sTicker);
					}

				}
			}
			
		}

		

		// While junk is set, which is its initial value, the task ends here and the batching and
		// fallback steps below are not reached.
		if (junk) return null;

		ArrayList<String> tlist = getMulti();



		for (int i=0;i<tlist.size();i++)
		{
			task_page("NSE%3AINFY");
			task_page("NASDAQ%3AGOOGL");
			task_page("INDEXTSI%3AOSPTX");
		}


		for (int i=0;i<tickers.size();i++)
		{
			String aTicker = tickers.get(i);
			
			if (aTicker.equalsIgnoreCase("SES%3A^STI")) {
				gStk yTicker = YUtils.getYTicker("^STI");
				if (yTicker!=null)
				{
					this.results.add(DataTaskUtils.getJSONStringFromObj(yTicker));
				}
				
			}
			
			if (aTicker.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
				gStk sTicker= SGStkUtils.getSTicker("");
				if (sTicker!=null)  {
					this.results.add(DataTaskUtils.getJSONStringFromObj(sTicker));
				}
			}
			
		}

		return null;
	}

	// groups the tickers into comma-separated batches of MAX_TICKERS
	private ArrayList<String> getMulti() {

		// For 100 tickers, cnt is 2 and rem is 2, giving three strings of 49, 49 and 2 entries.
		// Every entry, including the last, is followed by a comma, and an empty ticker list yields
		// one empty string.
		ArrayList<String> lList = new ArrayList<String>();

		if ((tickers.size()>MAX_TICKERS)) {

			int cnt = tickers.size()/MAX_TICKERS;
			int rem = tickers.size()%MAX_TICKERS;

			for (int i=0;i<cnt;i++)
			{
				String aString = "";
				for (int j=0;j<MAX_TICKERS;j++){
					aString+=tickers.get(i*MAX_TICKERS+j)+",";
				}
				lList.add(aString);
			}

			if (rem>0){
				String aString = "";
				for (int j=0;j<rem;j++){
					aString+=tickers.get(cnt*MAX_TICKERS+j)+",";
				}
				lList.add(aString);
			}		

		}else{
			String aString = "";
			for (int j=0;j<tickers.size();j++){
				aString+=tickers.get(j)+",";
			}
			lList.add(aString);
		}


		return lList;
	}




	/**
	 * Returns the response body without its first three characters, or null for the special
	 * tickers or on any I/O failure.
	 */
	private String task1(String tickerString) {

		if (tickerString.equalsIgnoreCase("SES%3A^STI")) {
			return null;
		}
		if (tickerString.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
			return null;
		}
		
		
		String url = "http://finance.google.com/finance/info?infotype=infoquoteall&q=";
		String sURL = url+tickerString;
		String result;


		URL gGrphURL;
		try {
			gGrphURL = new URL(sURL);
			BufferedReader lBufferedReader = new BufferedReader(new InputStreamReader(gGrphURL.openStream()), 8192);
			StringBuilder lStringBuilder = new StringBuilder();
			String line;
			while ((line = lBufferedReader.readLine()) != null) {
				lStringBuilder.append(line);
			}

			// drop the leading prefix before the JSON
			lStringBuilder.delete(0, 3);
			result = lStringBuilder.toString();
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Download, title check, then scrape. The table values are merged first and the price-panel
	 * values second, so the panel wins on a shared key. The ticker is then split into exchange and
	 * symbol and the map becomes a gStk.
	 */
	private gStk task_page(String tickerString) {

		if (tickerString.equalsIgnoreCase("SES%3A^STI")) {
			return null;
		}
		if (tickerString.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
			return null;
		}
		
		String page = getWebPage(tickerString);

		if (page!=null) {

			if (!verifyPage(tickerString,page)) {
				return null;
			}

			Map<String, String> map = getMapValuesFromSB(page);
			Map<String, String> aMap = getInfo(page);
			map.putAll(aMap);

			// Accepts "NSE:INFY" as well as "NSE%3AINFY"; both give exchg "NSE" and ticker "INFY".
			// A string without exactly one separator, such as "INFY", yields null.
			tickerString = tickerString.replaceAll(":", "%3A");
			String[] tString = tickerString.split("%3A");
			if (tString.length!=2) return null;
			map.put("ticker", tString[1]);
			map.put("exchg", tString[0]);

			Set<String> keys = map.keySet();

			ArrayList<String> list = new ArrayList<String>();
			list.addAll(keys);

			gStk stk = getGSTK4mMap(map);
			return stk;
		}

		return null;

	}



	/**
	 * Builds a gStk from scraped keys; missing optional values become empty strings.
	 */
	private gStk getGSTK4mMap(Map<String, String> map) {

		String ltt="";
		String vo="";
		String hi = "";
		String lo = "";
		String hi52 = "";
		String lo52 = "";
		String ch = map.get("ch");
		if (ch==null) ch="";

		String chg="chg";

		// The change sign picks the style code: "-1.25" gives "chr", while any other value,
		// including empty, keeps "chg".
		if (ch.startsWith("-")) {
			chg="chr";
		}

		try {
			String range = map.get("Range");
			// "100.50 - 110.20" gives lo "100.50 " and hi " 110.20", spaces kept. A missing key
			// throws a NullPointerException, which is caught, and a value with any other number of
			// hyphens leaves both empty.
			String[] rString = range.split("-");
			if (rString.length==2) {
				hi = rString[1];
				lo = rString[0];
			}
		} catch (NullPointerException e) {
		}

		try {
			String hiLow = map.get("52 week");
			String[] rString = hiLow.split("-");
			if (rString.length==2) {
				hi52 = rString[1];
				lo52 = rString[0];
			}
		} catch (NullPointerException e) {
		}

		gStk stk;



		stk = new gStk(
				map.get("ticker"), 
				map.get("name"), 
				map.get("exchg"), 
				map.get("last"), 
				"", 
				map.get("ch"), 
				map.get("chp"), 
				chg, 
				hi, 
				lo, 
				map.get("Open"), 
				map.get("Div"), 
				map.get("yield"));
		stk.set_avvo("");
		String beta = map.get("Beta");
		if (beta==null) beta="";
		stk.set_beta(beta);


		String pe = map.get("P/E");
		if (pe==null) pe="";
		stk.set_pe(pe);

		String eps = map.get("EPS");
		if (eps==null) eps="";
		stk.set_eps(eps);
		stk.set_avvo("");

		String mkt_cap = map.get("Mkt cap");
		if (mkt_cap==null) mkt_cap = "";
		stk.set_mc(mkt_cap);
		String share = map.get("Shares");
		if (share==null) share="";
		stk.set_shares(share);
		String ist_own = map.get("Inst. own");
		if (ist_own==null) ist_own="";
		stk.set_inst_own(ist_own);


		vo = map.get("Vol.");
		// Volume falls back to the combined "Vol / Avg." cell when "Vol." is missing or empty; the
		// trade time falls back the same way to the extended-hours time.
		if ((vo==null)||(vo.length()==0)){
			vo = map.get("Vol / Avg.");
			if (vo==null) vo = "";
		}


		ltt = map.get("ltt");
		if ((ltt==null)||(ltt.length()==0)){
			ltt = map.get("e_lt");
			if (ltt==null) ltt = "";
		}


		// Last time, volume and the 52-week range are added by round-tripping the object through
		// JSON and rebuilding it. A JSON failure drops the whole quote and returns null.
		String jStr = DataTaskUtils.getJSONStringFromObj(stk);

		try {
			JSONObject obj = new JSONObject(jStr);
			obj.putOpt("lt", ltt);

			obj.putOpt("vo", vo);
			obj.putOpt("hi52", hi52);
			obj.putOpt("lo52", lo52);


			stk = new gStk(obj);
		} catch (JSONException e) {
			return null;
		}

		return stk;
	}

	/**
	 * Scrapes the page title and the price panel into the keys name, last, ltt, ch and, when
	 * found, chp, e_ch, e_chp and e_lt.
	 */
	private Map<String, String> getInfo(String page) {
		Map<String, String> map= new HashMap<String, String>();

		Document lDocument = Jsoup.parse(page);
		String title = lDocument.title();
		map.put("name", title);
		
		// The name is the title text before the first colon, e.g. "Example Inc: NYSE:EXM" gives
		// "Example Inc"; with no colon, or one at index 0, the whole title is kept.
		if (title.length()>0) {
			int colIndex = title.indexOf(":");
			if (colIndex>0) {
				map.put("name", title.substring(0,colIndex));
			}
		}

		String sTag = "div#price-panel";


		lDocument.select(sTag).html();
		lDocument.select(sTag).outerHtml();
		Elements ele = lDocument.select(sTag);

		String last = ele.select("span.pr").text();
		String ltt = ele.select("span.nwp").text();;
		String chg = ele.select("span.ch.bld").text();




		map.put("last", last);
		map.put("ltt", ltt);
		map.put("ch", chg);

		String last_html = ele.select("span.pr").html();
		if (last_html.length()>0) {
			String refString="ref_";

			int refIndex= last_html.indexOf(refString);
			int refIndex2= last_html.indexOf("_l");



			// If the price span's inner HTML holds an id like "ref_12345_l", the fragment "12345"
			// locates the sibling spans "ref_12345_c", "_cp", "_ltt", "_ec", "_ecp" and the div
			// "_elt". Those values then override the class-based guesses above; the extended-hours
			// values are stored only when they are non-empty.
			if ((refIndex>=0)&&(refIndex<refIndex2))
			{
				// id fragment between "ref_" and "_l" of the price span
				String ref = last_html.substring((refIndex+refString.length()), refIndex2);

				last = ele.select("span#"+"ref"+"_"+ref+"_l").text();
				map.put("last", last);
				chg = ele.select("span#"+"ref"+"_"+ref+"_c").text();
				map.put("ch", chg);
				String chgP = ele.select("span#"+"ref"+"_"+ref+"_cp").text();
				map.put("chp", chgP);
				String uptime = ele.select("span#"+"ref"+"_"+ref+"_ltt").text();;


				if (uptime.length()>0) {
					map.put("ltt", uptime);
				}

				String post_chg = ele.select("span#"+"ref"+"_"+ref+"_ec").text();
				if (post_chg.length()>0) {
					map.put("e_ch", post_chg);
				}
				String post_chgP = ele.select("span#"+"ref"+"_"+ref+"_ecp").text();
				if (post_chgP.length()>0) {
					map.put("e_chp", post_chgP);
				}
				// The non-breaking space is replaced with ";" before decoding, so only the text
				// before it is kept: "4:00PM&nbsp;EST" becomes "4:00PM".
				String e_lt = Html.fromHtml(ele.select("div#"+"ref"+"_"+ref+"_elt").html().replaceAll("&nbsp;", ";")).toString();
				if (e_lt.length()>0) {

					int colIndex = e_lt.indexOf(";");
					if (colIndex>0) {
						e_lt = e_lt.substring(0,colIndex);
					}

					map.put("e_lt", e_lt);
				}

			}

		}


		return map;

	}



	/**
	 * Each row with exactly two cells becomes a key and value pair; rows with any other cell count
	 * are skipped, and a repeated key keeps the later row's value.
	 */
	private Map<String, String> getMapValuesFromTable(String page){
		Map<String, String> map= new HashMap<String, String>();

		Document lDocument = Jsoup.parse(page);

		int nodeCount = lDocument.select("snap-data").select("tr").size();;

		nodeCount = lDocument.select("tr").size();

		int index=0;
		for (int i=index;i<nodeCount;i++)
		{

			Element trN = lDocument.select("tr").get(i);

			int tdCount = 0;
			tdCount = trN.select("td").size();

			if (tdCount!=2) continue;

			String key = trN.select("td").get(0).text();
			String value = trN.select("td").get(1).text();

			// The combined row is split into two keys, keeping the page's own case, e.g.
			// "Div/yield" with "0.50/1.20" gives Div "0.50" and yield "1.20". If either side does
			// not split into exactly two parts, nothing is stored.
			if (key.equalsIgnoreCase("div/yield")){

				String[] keyList = key.trim().split("/");
				String[] valueList = value.trim().split("/");

				if ((keyList.length==2)&&(valueList.length==2)){
					map.put(keyList[0], valueList[0]);
					map.put(keyList[1], valueList[1]);
				}

			}else{

				map.put(key, value);
			}

		}



		return map;
	}

	// collects up to 11 "snap-data" tables from the page
	private ArrayList<String> getTables(String page) {

		ArrayList<String> tabList = new ArrayList<String>();

		int tagCount=0;
		int si=0;
		int ei=0;
		boolean ok = true;

		// At most 11 passes. Each fragment runs from the opening tag up to, but not including,
		// "</table>", and the next search starts just past that point.
		while((ok)&&(tagCount<=10))
		{
			si = page.indexOf(startString,si);

			if ((si>0)&&(si<page.length()))
			{
				ei = page.indexOf(endString, si);
				if ((ei>0)&&(ei<page.length()))
				{
					String pString = page.substring(si, ei);
					tabList.add(pString);
					si = ei+1;
				}else{
					ok=false;
				}

			}else{
				ok=false;
			}

			tagCount++;

		}

		return tabList;
	}

	private Map<String, String> getMapValuesFromSB(String page) {


		Map<String, String> map= new HashMap<String, String>();

		ArrayList<String> tableList = getTables(page);

		// The tables are merged in page order, so a key found in several tables keeps the value
		// from the last one.
		if (tableList.size()>0){
			for (int i=0;i<tableList.size();i++)
			{
				String table = tableList.get(i);
				Map<String, String> tableMap = getMapValuesFromTable(table);
				map.putAll(tableMap);
			}
		}


		return map;
	}

	// checks that the page title mentions the ticker or its exchange
	private boolean verifyPage(String tickerString, String page) {

		int si=0;
		int ei=0;

		// The title text taken below still starts with the "<title>" tag itself, and both tags
		// must be found past index 0 for any match.
		if (page.contains("<title>")) si=page.indexOf("<title>");
		if (page.contains("</title>")) ei=page.indexOf("</title>");

		if ((si>0)&&(ei>0)&&(ei<page.length()))
		{
			tickerString = tickerString.replaceAll("%3A", ":");
			tickerString=tickerString.trim();
			String title = page.substring(si, ei);
			String lString = title.toLowerCase(Locale.US);
			String ticker = tickerString.toLowerCase(Locale.US);

			// "NSE%3AINFY" gives symbol "infy" and exchange "nse". A title containing either one
			// is accepted, so an exchange match alone passes a page.
			String[] tList = ticker.replaceAll(":", "%3A").split("%3A");

			if (tList.length>=2) {
				String symbol = tList[1];
				String exch = tList[0];

				if (lString.contains(symbol)){
					return true;
				}
				if (lString.contains(exch)){
					return true;
				}
			}

			if (lString.contains(ticker)){
				return true;
			}

		}


		return false;
	}



	private String getWebPage(String tickerString) {

		// Line terminators are dropped while reading, so the page comes back as one string with
		// its lines joined directly. Any malformed URL or I/O error gives null.
		String sURL = "https://finance.google.com/finance?q="+tickerString;

		URL gURL;
		try {
			gURL = new URL(sURL);

			BufferedReader lBufferedReader = new BufferedReader(new InputStreamReader(gURL.openStream()), 131072);
			StringBuilder lStringBuilder = new StringBuilder();
			try {
				String line;
				while ((line = lBufferedReader.readLine()) != null) {
					lStringBuilder.append(line);
				}
			} finally {
				lBufferedReader.close();
			}

			return lStringBuilder.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;


	}


	/**
	 * Callback for the task's outcome; DataTask itself calls only onCompleted, once per run, from
	 * the UI thread.
	 */
	public interface DataTaskListners {

		public void onDataAvailable(String aTicker, String jsonString);

		public void onCompleted(int error, ArrayList<String> resultList);
	}


}
