/*
 * Gathers news for one or more tickers and hands the merged list to a single callback. Each
 * constructor runs every ticker through updateSources, which files the converted symbols into
 * per-source sets. fetch and fetchOneSource join m_tickers into one comma-separated symbol list
 * and send a single request to the consolidated news URL. Every response or error handler appends
 * ListObject entries to the shared result_list, re-sorts it newest first and calls updateRequest.
 * submitRequest and updateRequest form a pending-request counter, and the callback fires once that
 * counter drops to zero.
 */
package net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import market.MarketUtils;

import msnm.MGCR;
import msnm.MSNTopic;
import msnm.srch.MCQInfo;

import vlib.WSMVolley;

public class Y7NApis {

    public enum Y7ApiStatus {
        LOADING,
        ERROR,
        DONE
    }

    private static final String TAG = "wsm/sp/y7napis";
    private static final String Y7NBASE_1 = "https://query1.finance.yahoo.com/";
    private static final String Y7NBASE_2 = "https://query2.finance.yahoo.com/";
    private static final String Y7ENDPOINT = "v2/finance/news?count=10&symbols=";
    /**
     * The query string is already complete here, so start_mn only appends the mkt and symbol
     * parameters.
     */
    private static final String MNewsBase = "https://finance-services.msn.com/Market.svc/ConsolidatedBingNews?a=NewsArticlesByTopic_2.1&q=abc&q2=0&q3=15&q4=1&isGenNews=false&Type=2"; //mkt=en-US&symbol=NKE
    public interface Y7NApisNewsListAllCallback
    {
        void onListReady(List<ListObject> result);
    }

    private Context context;
    private List<String> g_tickers = new ArrayList<>();
    /**
     * Grows across every response and every call to fetch; nothing in this class clears it, and
     * the callback receives this same list object.
     */
    private List<ListObject> result_list = new ArrayList<>();
    private Y7NApisNewsListAllCallback callback;

    private Set<String> y_tickers = new HashSet<>();
    private Set<String> m_tickers = new HashSet<>();
    private Set<String> extra_tickers = new HashSet<>();

    private Gson gson = new Gson();
    /**
     * Raised by submitRequest and lowered by updateRequest; it is the number of requests still
     * outstanding. progress_counter_max only ever counts up.
     */
    private int progress_counter = 0;
    private int progress_counter_max = 0;

    // Newest first; type 3 = Yahoo item with details, type 1 = MSN topic
    private static Comparator<ListObject> comparator = new Comparator<ListObject>() {
        @Override
        public int compare(ListObject o1, ListObject o2) {
            try {
                long v1 = 0;
                long v2 = 0;

                // Both sides are reduced to seconds: MSN milliseconds are divided by 1000, and any
                // other type counts as 0, so it sinks to the end.
                v1 = o1.type == 3 ? ((Y7NewsItem)o1.object).providerPublishTime : o1.type == 1 ?
                        (((MSNTopic)o1.object).getPublishDateUTCMilli()/1000) : 0;

                v2 = o2.type == 3 ? ((Y7NewsItem)o2.object).providerPublishTime : o2.type == 1 ?
                        (((MSNTopic)o2.object).getPublishDateUTCMilli()/1000) : 0;
                // A positive result puts o2 first. For example, v1 = 100 and v2 = 200 give 100, so
                // the newer o2 sorts ahead. Any cast failure makes the pair compare as equal.
                return (int) (v2 - v1);
            } catch (Exception e) {
                return 0;
            }
        }
    };

    public Y7NApis(Context context, String _tk, Y7NApisNewsListAllCallback callback)
    {
        this.context = context;
        this.callback = callback;
        this.g_tickers.add(_tk);
        updateSources(_tk);
    }

    public Y7NApis(Context context, List<String> _tks, Y7NApisNewsListAllCallback callback)
    {
        this.context = context;
        // Keeps the caller's list object itself rather than a copy.
        this.g_tickers = _tks;
        this.callback = callback;
        updateSources(_tks);
    }

    private void updateRequest(String str)
    {
        progress_counter--;
        // Uses <= so the callback still fires if more completions arrive than submissions. It
        // fires each time the counter reaches zero or below, not only once per fetch.
        if(progress_counter <= 0 && callback != null)
        {
            callback.onListReady(result_list);
        }
    }

    private <T> void submitRequest(Request<T> newRequest, String tag)
    {
        // Counting happens even for a null request, which lets start_y7dd_request reserve a slot
        // for work that does not go through the Volley queue.
        progress_counter++;
        progress_counter_max++;
        if(newRequest !=  null)
            WSMVolley.getInstance(context).addToRequestQueue(newRequest);

    }
    public void fetchOneSource(String tk) {
        // Only the MSN set decides whether anything is fetched. With no MSN symbols the callback
        // fires at once with whatever the list already holds, even if y_tickers or extra_tickers
        // are populated.
        if(m_tickers.size() == 0)
        {
            if(callback != null) callback.onListReady(result_list);
            return;
        }
        if(y_tickers.size() > 0)
        {
            String y_tickersStr = TextUtils.join(",",y_tickers);
        }
        if(m_tickers.size() > 0)
        {
            String m_tickersStr = TextUtils.join(",",m_tickers);
            m_tickersStr = Utils.workaroundForTSEETX(m_tickersStr);
            // Unlike fetch, the locale comes from the given ticker instead of from the app's main
            // market.
            String mkt = MCQInfo.getNewsLocale(tk);
            start_mn(m_tickersStr, 0, mkt);
        }
    }
    public void fetch() {
        if(m_tickers.size() == 0)
        {
            if(callback != null) callback.onListReady(result_list);
            return;
        }
        if(y_tickers.size() > 0)
        {
            String y_tickersStr = TextUtils.join(",",y_tickers);
        }
        if(m_tickers.size() > 0)
        {
            String m_tickersStr = TextUtils.join(",",m_tickers);
            m_tickersStr = Utils.workaroundForTSEETX(m_tickersStr);
            int mainMarketIndex = MarketUtils.getMainMarketIndex(context);
            // Main market indexes 12, 13 and 14 choose en-IN; every other index falls back to
            // en-US.
            String mkt = mainMarketIndex == 12 || mainMarketIndex == 13 || mainMarketIndex == 14 ? "en-IN" : "en-US";
            start_mn(m_tickersStr, 0, mkt);
        }
    }

    private void start_mn(String targetFeedTickerStr, int retry_count, String mkt)
    {
        String URI = MNewsBase;
        // For example, mkt "en-US" and symbols "A,B" append "&mkt=en-US&symbol=A,B" to the base
        // query.
        URI += "&mkt=" + mkt;
        URI += "&symbol=" + targetFeedTickerStr;

        submitRequest(new MSNTopic.MNewsRequest(targetFeedTickerStr,URI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{

                            Type type = MSNTopic.list_type;
                            List<MSNTopic> items = gson.fromJson(response, type);
                            for (MSNTopic item : items) {
                                result_list.add(new ListObject(1, item));
                            }
                        } catch (Exception e) {
                            // A parse failure is only logged; the sort and updateRequest below
                            // still run, so each response releases its counter slot exactly once.
                            Log.e(TAG, "onResponse/mtks/" + targetFeedTickerStr  + "\n" + e.toString() );
                        }
                        Collections.sort(result_list, comparator);
                        updateRequest(targetFeedTickerStr);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no retry on this path; an error just releases the slot, so the callback
                // still fires with the results gathered so far.
                updateRequest(targetFeedTickerStr);
            }
        }), targetFeedTickerStr);
    }

    private void start_y7dd_request(
            String _tickers,
            List<Y7NewsItem> items
    ) {
        // A set, so duplicate ids are requested only once.
        Set<String> ids_set = new HashSet<>();
        try{
            for (Y7NewsItem i : items) {
                try{

                    String id = i.id;
                    if(TextUtils.isEmpty(id))
                        continue;

                    ids_set.add(id);
                }catch (Exception e) {
                    Log.e(TAG, ""+e.toString(), e);
                }
            }

            if(!ids_set.isEmpty())
            {
                List<String> ids = new ArrayList<>(ids_set);
                // Reserves a counter slot before the details call. Both the success and the error
                // branch release it through updateRequest with the same label.
                submitRequest(null, "dd:"+_tickers);
                Y7FDDRequest.fetchItems(context, ids, new Y7FDDRequest.Y7FDDRequestCallback() {
                    @Override public void onMapsReady(Map<String, String> map) {
                        for (Y7NewsItem i : items) {
                            String id = i.id;
                            if(TextUtils.isEmpty(id)) continue;

                            String summary = map.get(id);
                            // Items are added only when details return a non-empty summary, so
                            // list items without details never reach result_list.
                            if(TextUtils.isEmpty(summary)) continue;

                            i.summary = summary;
                            result_list.add(new ListObject(3, i));
                        }
                        Collections.sort(result_list, comparator);
                        updateRequest("dd:"+_tickers);
                    }

                    @Override public void ErrorResponse(VolleyError error) {
                        Log.e(TAG, ""+error.toString(), error);
                        updateRequest("dd:"+_tickers);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "start_y7dd_request" + _tickers  + "\n" + e.toString() ,e );
        }
        Collections.sort(result_list, comparator);
    }

    private void start_y7(String _tickers, int retry_count){

        String URI = Y7NBASE_1;
        URI += Y7ENDPOINT + _tickers;

        // A retry switches to the second host and keeps the same endpoint and symbols.
        if(retry_count > 0) URI = Y7NBASE_2 + Y7ENDPOINT + _tickers;

        submitRequest(new Y7NewsItem.Y7NewsListRequest(_tickers, new HashMap<String, String>(),URI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{

                            Type type = Y7NewsItem.list_type;
                            List<Y7NewsItem> items = gson.fromJson(response, type);
                            if (items != null && items.size()>0)
                            {
                                // Runs before the updateRequest below. The details request
                                // therefore raises the counter first, and it cannot reach zero
                                // while summaries are still pending.
                                start_y7dd_request(_tickers, items);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onResponse/ytks/" + _tickers  + "\n" + e.toString() );
                        }
                        updateRequest(_tickers);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the first failure retries. The retry is submitted before this request's
                // slot is released, so the counter stays positive across the handoff. A second
                // failure just releases its slot.
                if(retry_count == 0)
                    start_y7(_tickers, 1);

                updateRequest(_tickers);
            }
        }), "R("+ retry_count +")" + _tickers);

    }


    private void updateSources(String _tks)
    {
        //if nifty future
        if(_tks.equalsIgnoreCase("SGX%3ANIFTY50FUTURE"))
        {
            // This symbol goes only into extra_tickers and skips both converters, so it never
            // reaches the y or m sets.
            extra_tickers.add(_tks);
            return;
        }

        String y_tk = YgStkV7.et2y7tk(_tks);
        // Empty conversions are dropped, and the sets collapse tickers that convert to the same
        // symbol.
        if(!TextUtils.isEmpty(y_tk)) y_tickers.add(y_tk);

        String m_tk = MGCR.G2MF2F(_tks);
        if(!TextUtils.isEmpty(m_tk)) m_tickers.add(m_tk);
    }
    private void updateSources(List<String> _tks)
    {
        for(String _tk : _tks)
        {
            updateSources(_tk);
        }
    }

    private static String get_market(String symbol) {
        String mkt = "en-US";
        try {
            // The bucket is the text before the URL-encoded colon "%3A". With no "%3A", indexOf
            // returns -1, substring throws, and the method keeps en-US.
            String FullcaseBucket = symbol.substring(0,symbol.indexOf("%3A"));
            int bucketid = MGCR.getBucketId(FullcaseBucket);
            mkt = getBucketMkt(bucketid);
        } catch (Exception e){}

        return mkt;
    }
    private static String getBucketMkt(int bucketId) {
        String mkt = "en-US";
        switch (bucketId) {
            // Only bucket 1 maps to en-IN; every other id, including one from a failed lookup,
            // yields en-US.
            case 1: mkt = "en-IN"; break;
        }
        return mkt;
    }
}
