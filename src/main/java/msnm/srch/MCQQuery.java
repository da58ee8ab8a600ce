/*
 * Looks up quote metadata for one exchange-and-ticker pair by sending a symbol search to a remote
 * autosuggest service and picking the matching stock from its results. fetch checks the
 * identifier, start_fetch splits it into exchange and ticker and queues a Volley string request,
 * and on reply the body goes to parseQueryResponse, which is retried with underscores removed from
 * the ticker before giving up. Each path reaches the callback once, passing the original
 * identifier, the type and either the matched MCQInfo or null. parseQueryResponse is static and
 * works on any response body on its own.
 */
package msnm.srch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import vlib.WSMVolley;

public class MCQQuery {
    private static final String TAG = "wsm/MCQQuery";

    /**
     * Entries use the same form as et: exchange and ticker joined by the encoded colon %3A.
     */
    public static final String[] MV2SKIPLIST = new String[]{
            "SGX%3ANIFTY50FUTURE",
            "TADAWUL%3ATASI",
            "INDEXNASDAQ%3AXAI",
            "INDEXNASDAQ%3AZIRTR",
            "INDEXNASDAQ%3AZIR",
            "INDEXNASDAQ%3AZIRNTR",
            "INDEXNASDAQ%3ANQCICLER",
            "INDEXNASDAQ%3ACIX100",
            "INDEXNASDAQ%3ANQSGN",
            "INDEXBME%3AINDVA",
            "INDEXBME%3AINDVB",
            "INDEXBME%3AINDVC",
            "INDEXBME%3AINDVD",
            "INDEXBME%3AINDVE",
            "INDEXBME%3AINDVF",
            "INDEXBME%3AINDVH",
            "INDEXBME%3AINDVG",
            "INDEXSP%3ASPNSEINP",
            "INDEXCBOE%3AVXO",
    };

    /**
     * et and type come back unchanged so a caller running several queries can tell replies apart;
     * mcqInfo is null when nothing matched or the request failed.
     */
    public interface MCQQueryCallback {
        void onComplete(final String et, final String type, final MCQInfo mcqInfo);
    }

    private final String et;
    private final String type;
    private final Context context;
    private final MCQQueryCallback callback;
    /**
     * Set only by the success listener; every early exit reports it while it is still null.
     */
    private MCQInfo mcqInfo = null;

    public MCQQuery(final Context context, final String et, final String type, final MCQQueryCallback callback) {
        this.context = context;
        this.et = et;
        this.type = type;
        this.callback = callback;
    }

    /**
     * An empty or null et skips the network and calls back at once, on the calling thread, with a
     * null result.
     */
    public void fetch() {
        if (TextUtils.isEmpty(et)) {
            if (callback != null) {
                callback.onComplete(et, type, mcqInfo);
            }
        } else {
            start_fetch();
        }
    }

    /**
     * et must split into exactly two parts, exchange first; for example "INDEXCBOE%3AVXO" gives
     * exchange "INDEXCBOE" and ticker "VXO", while an identifier with no separator or with two
     * separators gets a null callback.
     */
    private void start_fetch() {
        final String split_str = "%3A";
        String[] ets = et.split(split_str);
        if (ets.length != 2) {
            if (callback != null) {
                callback.onComplete(et, type, mcqInfo);
            }
            Log.e(TAG, "error spliting et " + et + "  " + Arrays.toString(ets));

            return;
        }
        final String ticker = ets[1];
        final String exchange = ets[0];

        // Only the ticker goes into the search, for up to ten results; the exchange is used
        // afterwards to choose among them.
        String url = "https://services.bingapis.com/contentservices-finance.csautosuggest/api/v1/Query?query=" + ticker + "&market=en-us&count=10";

        StringRequest request = new StringRequest(url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mcqInfo = parseQueryResponse(response, et, exchange, ticker);
                if (mcqInfo == null) {
                    // if still not found, then try alt ticker with "_" replaced with "".
                    String alt = ticker.replaceAll("_", "");
                    // The retry runs only when the ticker really held an underscore, e.g. "BRK_B"
                    // becomes "BRKB", and it searches the same response body again without sending
                    // a second request.
                    if (!ticker.equalsIgnoreCase(alt)) {
                        Log.e(TAG, "Checking alt ticker");
                        mcqInfo = parseQueryResponse(response, et, exchange, alt);
                    }
                }

                if (callback != null) {
                    callback.onComplete(et, type, mcqInfo);
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure still calls back, with a null result, so the caller is
                // not left waiting.
                Log.e(TAG, "onResponse/" + ticker + "\n" + error.toString());
                if (callback != null) {
                    callback.onComplete(et, type, mcqInfo);
                }
            }
        });
        // The request runs asynchronously through the shared queue, so fetch returns before the
        // callback fires.
        WSMVolley.getInstance(context).addToRequestQueue(request);
    }

    /** Parse response and pick the stock matching the exchange and ticker. */
    public static MCQInfo parseQueryResponse(String response, String et, final String exchange, final String ticker) {
        // The body is parsed in two layers: data.stocks is a list of strings, each of which is
        // itself JSON parsed into an MCQInfo. Entries are tested in order and the first that
        // passes any rule wins, so an earlier entry matching only an index rule beats a later one
        // matching the exchange exactly. An empty or null response, or a body that fails to parse,
        // returns null.
        final Gson gson = new Gson();
        MCQInfo mcqInfo = null;
        if (!TextUtils.isEmpty(response)) {
            // Compared with each entry's ac040 in the first rule; when this code is empty that
            // rule is skipped for every entry.
            final String exgCode = MCQInfo.getMSNExchg(exchange);
            try {
                ResultObject result = gson.fromJson(response, ResultObject.class);
                for (String stock : result.data.stocks) {
                    // An exception for one entry, such as a null field reaching equalsIgnoreCase,
                    // is logged and the loop moves on to the next entry.
                    try {
                        MCQInfo info = gson.fromJson(stock, MCQInfo.class);

                        // The symbol falls back to os001 only when rt00s is empty and os001 is
                        // not.
                        final String rt00s = TextUtils.isEmpty(info.rt00s) && !TextUtils.isEmpty(info.os001) ? info.os001 : info.rt00s;
                        final String rt00e = info.rt00e;
                        final String rt00t = info.rt00t;

                        if (!TextUtils.isEmpty(exgCode) && rt00s.equalsIgnoreCase(ticker) && info.ac040.equalsIgnoreCase(exgCode)) {
                            // exchange is correct
                            mcqInfo = info;
                            break;
                        }

                        // if above not found, lookup via exchange code
                        String newExgCode = MCQInfo.getMSNExchgCode(exchange);
                        if (!TextUtils.isEmpty(newExgCode) && rt00s.equalsIgnoreCase(ticker) && rt00e.equalsIgnoreCase(newExgCode)) {
                            // found
                            mcqInfo = info;
                            break;
                        } else {

                            // Tried and failed, fall back to defaults.
                            // if for Indices, then check alt
                            if (exchange.toUpperCase(Locale.US).startsWith("INDEX")) {
                                boolean noNeedToCheck = false;
                                // Every occurrence of the three casings is removed, so
                                // "INDEXNASDAQ" is looked up as "NASDAQ"; an empty code sets
                                // noNeedToCheck, which skips only the next rule.
                                String index_code = MCQInfo.getMSNExchgCode(exchange.replaceAll("INDEX", "").replaceAll("Index", "").replaceAll("index", ""));
                                if (TextUtils.isEmpty(index_code)) {
                                    noNeedToCheck = true;
                                }

                                if (!noNeedToCheck && rt00t.equalsIgnoreCase("10") && rt00e.equalsIgnoreCase(index_code) && rt00s.equalsIgnoreCase(ticker)) {
                                    mcqInfo = info;
                                    break;
                                }
                                // newExgCode is reused for an index-specific lookup keyed by the
                                // full exchange name.
                                newExgCode = MCQInfo.getMSNExchgCodeIndices(exchange);
                                if (!TextUtils.isEmpty(newExgCode) && rt00t.equalsIgnoreCase("10") && rt00e.equalsIgnoreCase(newExgCode) && rt00s.equalsIgnoreCase(ticker)) {
                                    mcqInfo = info;
                                    break;
                                }

                                // Try alt defaults
                                if (exchange.equalsIgnoreCase("INDEXCME")) {
                                    if (rt00t.equalsIgnoreCase("10") && rt00e.equalsIgnoreCase("999") && rt00s.equalsIgnoreCase(ticker)) {
                                        mcqInfo = info;
                                        Log.d(TAG, " From Alt default Exchange : \n" + mcqInfo);
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "" + e, e);
                    }
                }

                // The whole stocks list is logged to show which candidates failed every rule.
                if (mcqInfo == null) {
                    Log.e(TAG, "NOT FOUNT : " + et);
                    Log.e(TAG, "" + result.data.stocks);
                }

            } catch (Exception e) {
                Log.e(TAG, "" + exchange, e);
            }
        }
        return mcqInfo;
    }

    // Response structure class
    public static class ResultObject {

        @SerializedName("count")
        int count;

        @SerializedName("data")
        DATA data;

        /**
         * Each stocks element is kept as a raw JSON string and decoded per entry in
         * parseQueryResponse, so a malformed inner entry loses only that entry.
         */
        public static class DATA {
            @SerializedName("stocks")
            List<String> stocks;
        }
    }
}
