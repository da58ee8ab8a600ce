/*
 * Refreshes quotes for every active ticker by sending asynchronous Volley requests to several
 * quote services and merging the results into gStk objects. The constructor sorts the tickers into
 * groups: STI and the GIFT Nifty future, tickers with no Google id yet, tickers with a Yahoo
 * symbol, and the rest by MSN v2 symbol. start_background, which callers run after construction,
 * sends each group's first requests, and their handlers chain follow-ups: search, quote, chart,
 * incremental price update and spark. gstk_list collects parsed stocks, maps holds ticker-to-id
 * pairs that search responses extend, and finished stocks go into WSMApp.maRunningList.
 * progress_counter tracks requests in flight, and each follow-up is submitted before its parent's
 * callback decrements it, so onComplete fires only once every chain has ended.
 */
package net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2SrchItem;
import gv2.GV2Ticker;
import gv2.GV2Utils;
import gv2.PUS;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import msnm.MCQ;
import msnm.MGCR;
import msnm.MV2Chart;
import msnm.MV2Quote;
import msnm.MV2QuoteSummary;
import msnm.srch.MCQInfo;

import net.landefen.GIFTNiftyLiveObj;
import net.landefen.GiftNiftyQuote;

import vlib.WSMStringRequest;
import vlib.WSMVolley;

public class FullUpdateAllTaskV2 {

    /**
     * Most Yahoo symbols per quote request; above this count process_nseY7 splits them into
     * chunks.
     */
    static final int MAX_QUOTE_Y_SIZE = 15;
    /**
     * Chunk size for the MSN ChartAndQuotes symbols list built in process_msn.
     */
    private static final int MAX_QUOTE_SIZE = 6;
    /**
     * Chunk size for the MSN v2 ids list sent with each QuoteSummary and Charts request.
     */
    private static final int MAX_QUOTE_SIZE_MSNV2 = 25;
    private static final String TAG = "wsm/sp/FUV2Task";
    /**
     * Pairs of exchange%3Aticker and Google id, loaded in updateSources and extended by
     * handle_response_gv2_search; each source looks up ids here for incremental price requests.
     */
    private ArrayList<GV2Ticker> maps = new ArrayList<>();
    /**
     * Tickers with no Google id in maps at load time; each gets a search request to learn one.
     */
    private Set<String> bal_tickers = new HashSet<>();

    private ArrayList<String> msn_tickers = new ArrayList<>();
    /**
     * MSN v2 symbol to exchange%3Aticker, filled only for tickers that have no Yahoo symbol.
     */
    private final Map<String, String> msnv2tk_et = new HashMap<>();
    private final Map<String, MV2QuoteSummary> msnv2tk_msnv2QuotesSummary = new HashMap<>();
    private final Map<String, MV2Chart> msnv2tk_msnv2Charts = new HashMap<>();
    private ArrayList<String> extra_tickers = new ArrayList<>();
    /**
     * Yahoo symbol to exchange%3Aticker; spark handling resolves symbols through it, so every
     * symbol sent to spark must be registered here first.
     */
    private final Map<String, String> y7tk_et_maps = new HashMap<>();
    private ArrayList<String> yv7nse_tickers_et_old = new ArrayList<>();
    private ArrayList<String> yv7nse_tickers_y7_old = new ArrayList<>();
    private Map<String, String> back_track_maps_4_y72et_old = new HashMap<>();
    private ArrayList<gStk> gstk_list = new ArrayList<>();
    private int y7_count = 0, msn_count = 0;
    /**
     * progress_counter counts requests submitted but not yet finished; progress_counter_max only
     * grows and counts every submission.
     */
    private int progress_counter = 0, progress_counter_max = 0;
    /**
     * Tickers whose stock was written to WSMApp.maRunningList by the Yahoo, Google incremental and
     * extra paths; calculate_remaining subtracts these lists from remaining.
     */
    private ArrayList<String> y7_completed = new ArrayList<>();
    private ArrayList<String> mn_completed = new ArrayList<>();
    private ArrayList<String> ex_completed = new ArrayList<>();
    private Context context;
    private FullUpdateAllV2Callback callback;
    /**
     * Every active ticker, copied in updateSources and reduced in calculate_remaining to those
     * that no source wrote to the running list.
     */
    private ArrayList<String> remaining = new ArrayList<>();

    /**
     * Keeps the application context so that queued requests don't hold an Activity; classification
     * runs here, so the groups are fixed before start_background.
     */
    public FullUpdateAllTaskV2(Context context, FullUpdateAllV2Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        updateSources();
    }

    /**
     * All four groups are submitted one after another, and their responses come back in any order;
     * process_nseY7 always sends at least one request.
     */
    public void start_background() {
        process_balanced();
        process_nseY7();
        process_extra();
        process_msnV2();
    }

    /**
     * Runs once, when the last request finishes, so that stocks fetched but never written to the
     * running list by their own path still reach it.
     */
    private void calculate_remaining() {
        // Sorts by exchange then ticker, case-insensitively, so the list handed to onComplete has
        // a stable order: for example "NSE_INFY" comes before "NYSE_IBM".
        Collections.sort(gstk_list, new Comparator<gStk>() {
            @Override
            public int compare(gStk o1, gStk o2) {
                String o1_st = o1.get_e() + "_" + o1.get_tik();
                String o2_st = o2.get_e() + "_" + o2.get_tik();
                return o1_st.compareToIgnoreCase(o2_st);
            }
        });
        mn_completed.size();
        y7_completed.size();
        ex_completed.size();
        // Left in remaining are tickers that no path marked as completed.
        remaining.removeAll(mn_completed);
        remaining.removeAll(y7_completed);
        remaining.removeAll(ex_completed);
        // A ticker goes into the running list only when some stock in gstk_list has the same
        // exchange%3Aticker; with no match it is skipped.
        for (String et : remaining) {
            for (gStk stock : gstk_list) {
                if (et.equalsIgnoreCase(stock.get_e() + "%3A" + stock.get_tik())) {
                    int index = Utils.getIndexInList(WSMApp.maRunningList, stock);
                    if (index < 0) {
                        WSMApp.maRunningList.add(stock);
                    } else {
                        WSMApp.maRunningList.set(index, stock);
                    }
                }
            }
        }
    }

    /**
     * When the count drops to zero or below, every chain has ended, because each handler submits
     * its follow-up before calling here; the url argument is not used.
     */
    private void updateRequest(String url) {
        progress_counter--;
        if (progress_counter <= 0) {
            calculate_remaining();
            Log.d(TAG, "completed");
            if (callback != null) {
                callback.onComplete(gstk_list);
            }
        }
    }

    /**
     * The count must rise before the request is queued so that a fast callback can't bring it to
     * zero early; content is not used.
     */
    private <T> void submitRequest(Request<T> request, String content) {
        progress_counter++;
        progress_counter_max++;
        WSMVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Each ticker without a Google id gets an autocomplete search; with an empty set no request is
     * sent.
     */
    private void process_balanced() {
        if (bal_tickers.isEmpty()) {
            return;
        }

        Log.d(TAG, "balanced: " + bal_tickers.size());
        Log.d(TAG, "" + Arrays.toString(new ArrayList[]{new ArrayList<>(bal_tickers)}));
        // A ticker that already has an id is skipped without submitting anything, so the counter
        // stays balanced.
        for (final String tk : bal_tickers) {
            final String mt = GV2Ticker.getMT(tk, maps);
            if (!TextUtils.isEmpty(mt)) {
                Log.e(TAG, "why we are here? awubgtr");
                continue;
            }
            final String msg = "balanced: " + tk;
            // The ticker goes into q in its exchange%3Aticker form, with the colon already
            // URL-encoded.
            String url = "https://www.google.co.in/complete/search" + "?client=finance-immersive&hl=en&xhr=t" + "&q=" + tk;
            GV2SrchItem.Gv2SrchRequest request = new GV2SrchItem.Gv2SrchRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handle_response_gv2_search(tk, response);
                    updateRequest(msg);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "GV2SrchError ");
                    updateRequest(msg);
                }
            });
            submitRequest(request, "GV2Srch :" + tk);
        }
    }

    /**
     * Only an item whose exchange%3Aticker equals the searched ticker, ignoring case, is kept;
     * other suggestions are dropped.
     */
    private void handle_response_gv2_search(String tk, String response) {
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "gv2srch null response");
            return;
        }
        Gson gson = new Gson();
        // Gson gives null for JSON null or empty input, which the next check handles.
        ArrayList<GV2SrchItem> msi = gson.fromJson(response, new TypeToken<ArrayList<GV2SrchItem>>() {
        }.getType());
        if (msi == null || msi.size() == 0) {
            Log.e(TAG, "gv2srch no items");
            Log.e(TAG, "" + tk + "\n" + response);
            return;
        }
        for (GV2SrchItem si : msi) {
            Log.d(TAG, "si: " + si.toString());
            String ticker = si.getT();
            String exs = si.getX();
            String ets = exs + "%3A" + ticker;
            // For example, x "NSE" and t "INFY" give "NSE%3AINFY", which matches tk "nse%3Ainfy".
            if (ets.equalsIgnoreCase(tk)) {
                String mkey = si.getM();
                GV2Ticker tki = new GV2Ticker(ticker, exs, ets, mkey);
                maps.add(tki);
                // The whole list is saved after every match, so ids learned here are kept for
                // later runs and can be used by later handlers in this run.
                GV2Utils.saveMaps(context, maps);
            }
        }
    }

    /**
     * Ids are deduplicated and shuffled by getComaSeperatedList, so batch membership varies
     * between runs.
     */
    private void process_msnV2() {
        ArrayList<String> ids = new ArrayList<>(msnv2tk_et.keySet());
        ArrayList<String> ids_comaseperated = getComaSeperatedList(ids, ",", MAX_QUOTE_SIZE_MSNV2);
        for (final String rq : ids_comaseperated) {
            start_msnV2QuotesRequest(rq);
        }
    }

    /**
     * Each batch runs quote, then chart, then incremental price update; the chart is asked for
     * only after the quote succeeds.
     */
    private void start_msnV2QuotesRequest(final String rq) {
        final String msg = "MSNV2QT  :" + rq;
        String url = "https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&intents=Quotes,Exchanges,QuoteDetails&apikey=" + WSMApp.MA_KEY + "&ids=" + rq;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handle_msnV2QuoteResponse(response, rq);
                // The chart request is submitted before this request's updateRequest, which keeps
                // the counter above zero.
                start_msnV2ChartRequest(rq);
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error, error);
                updateRequest(msg);
            }
        });

        submitRequest(request, msg);
    }

    /**
     * Uses the same comma-separated id batch as the quote request, and asks for a one-day chart.
     */
    private void start_msnV2ChartRequest(final String rq) {
        final String msg = "MSNV2CHT  :" + rq;
        String url = "https://assets.msn.com/service/Finance/Charts?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&disableSymbol=false&apikey=" + WSMApp.MA_KEY + "&ids=" + rq + "&type=1D1M&chartflag=2";
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handle_msnV2ChartResponse(response, rq);
                // Runs even when the chart response was empty; stocks are then built from the
                // quote summaries alone.
                handle_msnv2PostResponse(rq);
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error, error);
                updateRequest(msg);
            }
        });

        submitRequest(request, msg);

    }

    /**
     * rq is not used; results are keyed by MSN id and stored in a map shared by all batches.
     */
    private void handle_msnV2QuoteResponse(String response, String rq) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        Map<String, MV2QuoteSummary> map = MV2QuoteSummary.parse_response_one(response);
        // putAll lets a later batch overwrite an earlier entry for the same id.
        msnv2tk_msnv2QuotesSummary.putAll(map);
    }

    private void handle_msnV2ChartResponse(String response, String rq) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        Map<String, MV2Chart> map = MV2Chart.parse_response(response);
        msnv2tk_msnv2Charts.putAll(map);
    }

    /**
     * Builds a gStk for each id in the batch from its stored summary and chart, then asks for
     * Google incremental prices for the ids that map to one.
     */
    private void handle_msnv2PostResponse(String rq) {
        String[] rqArr = TextUtils.split(rq, ",");
        Set<String> gv2st = new HashSet<>();
        List<String> e_T = new ArrayList<>();
        for (String symbol : rqArr) {
            if (TextUtils.isEmpty(symbol)) {
                continue;
            }
            try {
                // A trailing comma from getComaSeperatedList gives an empty piece, which the check
                // above skips.
                String et = msnv2tk_et.get(symbol);
                if (TextUtils.isEmpty(et)) {
                    Log.e(TAG, "null e_t for " + symbol);
                    continue;
                }
                // An id with no Google id still gets a stock, but without incremental price
                // updates.
                String mid = GV2Ticker.getMT(et, maps);
                if (TextUtils.isEmpty(mid)) {
                    Log.e(TAG, "null gv2 for " + symbol);
                } else {
                    gv2st.add(mid);
                }
                e_T.add(et);
                MV2QuoteSummary quoteSummary = msnv2tk_msnv2QuotesSummary.get(symbol);
                if (quoteSummary == null) {
                    Log.e(TAG, "null quote summary for " + et + symbol);
                    continue;
                }
                MV2Quote quote = quoteSummary.quote;
                MV2Chart chart = msnv2tk_msnv2Charts.get(symbol);
                // A chart is optional; when present it is attached to the summary before
                // conversion.
                if (chart != null) {
                    quoteSummary.chart = chart;
                }
                if (quote != null) {
                    gStk gstk = MUtils.MSNV2_GSTK(quoteSummary, et);
                    if (gstk == null) {
                        Log.d(TAG, "gstk null, handle me 402u4");
                        continue;
                    }
                    gstk_list.add(gstk);
                }
            } catch (Exception ex) {
                Log.e(TAG, "76oppj" + ex, ex);
            }
        }
        String rmids = TextUtils.join("|", gv2st);
        String ets = TextUtils.join("|", e_T);
        // Ids are joined with "|", the separator the rmids parameter takes; this path updates the
        // running list.
        if (!gv2st.isEmpty()) {
            start_incr_gv2(rmids, true);
        }
    }

    private static String getKeyFormValueInMap(Map<String, String> map, String value) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getValue().equalsIgnoreCase(value)) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * Splits the MSN tickers into comma-separated chunks of up to MAX_QUOTE_SIZE and sends one
     * ChartAndQuotes request for each chunk.
     */
    private void process_msn() {
        ArrayList<String> multi_query_tickers = getComaSeperatedList(msn_tickers, ",", MAX_QUOTE_SIZE);
        for (final String tk : multi_query_tickers) {
            // The listener receives the JSON array of gStk that MSN2GSTKRequest builds on the
            // network thread, not the raw body.
            final String etw = Utils.workaroundForTSEETX(tk);
            String url = "https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType=1d_5M&isETF=false&iseod=False&lang=en-IN&isCS=true&isVol=true&symbols=" + etw;
            final String msg = "MSN  :" + etw;
            submitRequest(new MSN2GSTKRequest(etw, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handle_msn2gstkresponse(response, etw);
                    updateRequest(msg);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "onErrorResponse/MSN/" + etw + "\n" + error.toString());
                    updateRequest(msg);
                }
            }), msg);
        }
    }

    /**
     * A null body, which the request returns when parsing finds no quotes, is caught by the
     * isEmpty check.
     */
    private void handle_msn2gstkresponse(String response, String etw) {
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "hmsn2gr/ empty response");
            return;
        }
        Set<String> gv2st = new HashSet<>();
        ArrayList<gStk> glist = new Gson().fromJson(response, new TypeToken<ArrayList<gStk>>() {
        }.getType());
        if (glist == null) {
            Log.e(TAG, "hmsn2gr/ null list");
            return;
        }
        if (glist.size() == 0) {
            Log.e(TAG, "hmsn2gr/ empty list");
            return;
        }
        for (gStk g : glist) {
            try {
                // Each stock is added before its id lookup, so a stock with no Google id is still
                // reported.
                gstk_list.add(g);
                String et = g.get_e() + "%3A" + g.get_tik();
                String mt = GV2Ticker.getMT(et, maps);
                if (!TextUtils.isEmpty(mt)) {
                    gv2st.add(mt);
                } else {
                    Log.e(TAG, "handle me, No maps for " + et);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if (!gv2st.isEmpty()) {
            start_incr_gv2(TextUtils.join("|", gv2st), true);
        }
    }

    /**
     * Sends the incremental request and applies the result; withWSMAUpdate decides whether updated
     * stocks are also copied to the running list.
     */
    private void start_incr_gv2(String rmids, final boolean withWSMAUpdate) {
        String msg = "INCRGV2:" + rmids;
        String url = "https://www.google.com/async/finance_price_updates?yv=2&async=lang:en,country:us,rmids:" + rmids;
        final String finalRmids = rmids;
        WSMStringRequest request = new WSMStringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> updatedItems = handle_incr_gv2(response, finalRmids);
                update_incrementals(updatedItems, withWSMAUpdate);
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse/" + finalRmids + "\n" + error.toString());
                updateRequest(msg);
            }
        });
        // Caching is off, so Volley never returns stale prices from its disk cache.
        request.setShouldCache(false);
        submitRequest(request, msg);
    }

    /**
     * Applies updates to this task's own maps and gstk_list.
     */
    private void update_incrementals(ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> updatedItems, boolean updateWSMA) {
        update_gstk_incr_items(maps, gstk_list, updatedItems, updateWSMA);
    }

    /**
     * Each update is matched to a stock through its Google id, then its price fields are set on
     * that stock in place.
     */
    private void update_gstk_incr_items(ArrayList<GV2Ticker> maps, List<gStk> gstk_list, ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> incrvi, boolean updateWSMA) {
        for (PUS.PriceUpdates.GtickerV2FUpdObj obj : incrvi) {
            String mk = obj.getTicker_mid();
            String et = GV2Ticker.getE_T(mk, maps);
            if (TextUtils.isEmpty(et)) {
                Log.e(TAG, "empty et in maps for ");
                continue;
            }
            int index = Utils.getIndexInList(gstk_list, et);
            // Updates for stocks not in the list, for example ones whose source request failed,
            // are skipped.
            if (index < 0 | index >= gstk_list.size()) {
                Log.e(TAG, "(update_gstk_incr_items)item not in list, skipping /" + et);
                continue;
            }
            gStk stock = gstk_list.get(index);
            PUS.PriceUpdates.GtickerV2FUpdObj.Price obj_price = obj.getPrice();
            if (obj_price == null) {
                Log.e(TAG, "null obj_price for ");
                continue;
            }

            // Sets the fields in order; an empty field stops the update at that point, so fields
            // before it are already set on the stock.
            boolean inc = obj_price.isIs_price_change_non_negative();
            String raw_change = obj_price.getPrice_change();
            if (TextUtils.isEmpty(raw_change)) {
                Log.e(TAG, "empty change");
                continue;
            }
            String change;
            // The sign comes from the flag and the text holds the magnitude: for example raw
            // "1.25" with a non-negative flag gives "+1.25" and colour code "chg", otherwise
            // "-1.25" and "chr".
            if (inc) {
                stock.set_ccol("chg");
                change = "+" + raw_change;
            } else {
                stock.set_ccol("chr");
                change = "-" + raw_change;
            }
            stock.set_change(change);

            // The percent text is wrapped in parentheses: "0.8%" becomes "(0.8%)".
            String cp = obj_price.getPercent_change();
            if (TextUtils.isEmpty(cp)) {
                Log.e(TAG, "empty cp");
                continue;
            }
            stock.set_cPer("(" + cp + ")");

            String last = obj_price.getLast_price();
            if (TextUtils.isEmpty(last)) {
                Log.e(TAG, "empty cp");
                continue;
            }
            stock.set_last(last);
            String lt = obj.getLocalized_last_update_date();
            if (TextUtils.isEmpty(lt)) {
                Log.e(TAG, "empty cp");
                continue;
            }
            stock.set_lt(lt);
            // Only here, with every field present, is the stock copied to the running list.
            gstk_list.set(index, stock);
            // The MSN v2 and MSN paths pass true; the Yahoo path passes false, because its spark
            // handler copies stocks to the running list after adding the spark data.
            if (updateWSMA) {
                int inx = Utils.getIndexInList(WSMApp.maRunningList, stock);
                stock.set_plast("");
                if (inx < 0) {
                    msn_count++;
                    mn_completed.add(et);
                    WSMApp.maRunningList.add(stock);
                } else {
                    msn_count++;
                    mn_completed.add(et);
                    WSMApp.maRunningList.set(inx, stock);
                }
            }
        }
    }

    /**
     * Returns an empty list, never null, on any failure, so callers can iterate over the result.
     */
    static ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> handle_incr_gv2(String response, String rmids) {
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> pu_items = new ArrayList<>();

        Gson gson = new Gson();
        // A body shorter than 10 characters can't hold the prefix plus a JSON object.
        if (TextUtils.isEmpty(response) || response.length() < 10) {
            Log.e(TAG, "null incr gv2 response");
            return pu_items;
        }
        // skip the prefix that precedes the JSON body
        String json = response.substring(4);
        PUS pust;
        try {
            pust = gson.fromJson(json, PUS.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "" + e, e);
            return pu_items;
        }
        if (pust == null) {
            Log.e(TAG, "null pust");
            return pu_items;
        }
        PUS.PriceUpdates pus = pust.getPriceUpdates();
        if (pus == null) {
            Log.e(TAG, "null pus");
            return pu_items;
        }
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> price_update = pus.getPrice_update();
        if (price_update == null) {
            Log.e(TAG, "null mcqs in price_update");
            Log.e(TAG, "st=" + rmids);
            return pu_items;
        }
        // Copied into a new list, so callers receive a list that the parsed PUS object does not
        // hold.
        pu_items.addAll(price_update);
        return pu_items;
    }

    /**
     * Only two tickers are routed here by updateSources; any other value would be ignored.
     */
    private void process_extra() {
        for (final String tk : extra_tickers) {
            if (tk.equalsIgnoreCase("SES%3A^STI")) {
                start_sti();
            } else if (tk.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
                final String msg = "EX   :" + tk;
                WSMStringRequest request = new WSMStringRequest("https://www.nseix.com/api/derivatives-watch?inst_type1=IDX&inst_type2=STK&type=live", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The parser turns the derivatives feed into a gStk, or null when it finds
                        // no usable quote.
                        gStk gst = GIFTNiftyLiveObj.parse_response(response);
                        Gson gson = new Gson();
                        if (gst != null) {
                            int index = Utils.getIndexInList(WSMApp.maRunningList, gst);
                            gst.set_plast("");
                            gst.set_plast("");
                            if (index < 0) {
                                WSMApp.maRunningList.add(gst);
                                ex_completed.add(tk);
                            } else {
                                WSMApp.maRunningList.set(index, gst);
                                ex_completed.add(tk);
                            }
                            gstk_list.add(gst);
                        } else {
                            Log.e(TAG, "gift null");
                        }
                        updateRequest(msg);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onErrorResponse/" + tk + "\n" + error.toString());
                        updateRequest(msg);
                    }
                });
                submitRequest(request, msg);
            }
        }
    }

    private void handle_giftnifty(final String tk) {
        StringRequest request = new StringRequest("https://www.nseix.com/api/getquotes?symbol=NIFTY&instrumenttype=Ind&optiontype=-&strikeprice=-&inst=Index%20Futures", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    GiftNiftyQuote giftq = GiftNiftyQuote.parse_response(response);
                    if (giftq != null) {
                        gStk gst = GiftNiftyQuote.toGSTK(giftq);
                        if (gst != null) {
                            int index = Utils.getIndexInList(WSMApp.maRunningList, gst);
                            gst.set_plast("");
                            gst.set_plast("");
                            if (index < 0) {
                                WSMApp.maRunningList.add(gst);
                                ex_completed.add(tk);
                            } else {
                                WSMApp.maRunningList.set(index, gst);
                                ex_completed.add(tk);
                            }
                            gstk_list.add(gst);
                            WSMApp.giftNiftyQuote = giftq;
                        } else {
                            Log.e(TAG, "gift null");
                        }
                    } else {
                        Log.e(TAG, "null q");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "" + e, e);
                }
                updateRequest("EX   : GIFT");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse/" + tk + "\n" + error.toString());
                updateRequest("EX   : GIFT");
            }
        });
        submitRequest(request, "EX   : GIFT");
    }

    private gStk handle_sgxnifty(String sgqt3_response) {

        if (!TextUtils.isEmpty(sgqt3_response)) {
            Gson gson = new Gson();
            final SGStk2 stk2 = gson.fromJson(sgqt3_response, SGStk2.class);
            if (stk2 == null) {
                Log.e(TAG, "error 2, null sgstk2");
                return null;
            }
            List<SGStk2.SGStk22> stks = stk2.data;
            if (stks == null) {
                Log.e(TAG, "error 3, null data");
                return null;
            }
            if (stks.size() < 1) {
                Log.e(TAG, "error 4, no data/ 0 length/sgxnifty");
                return null;
            }
            for (SGStk2.SGStk22 qit : stks) {
                if (qit.category.equalsIgnoreCase("futures")) {
                    return SGStkUtils.SGStk22GStk(qit);
                }
            }
        }
        return null;
    }

    /**
     * The STI index quote comes from its own request; its spark data is then fetched as for Yahoo
     * symbols.
     */
    private void start_sti() {
        final String msg = "YQ   :^STI";
        SGXQuote.SGXQuoteRequest request = new SGXQuote.SGXQuoteRequest(".STI", "https://api.sgx.com/indices/v1.0/pid/.STI", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handle_sgxquote_request(response);
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "stiq error " + error.getMessage());
                updateRequest(msg);
            }
        });
        submitRequest(request, msg);
    }

    /**
     * Builds the STI stock, then registers it so the spark handler can find it.
     */
    private void handle_sgxquote_request(String response) {

        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "psti/empty pnr response");
            return;
        }

        Gson gson = new Gson();
        SGXQuote sgxq = gson.fromJson(response, SGXQuote.class);
        if (sgxq == null) {
            Log.e(TAG, "psti/empty q null");
            return;
        }
        // The stock must be in gstk_list before spark runs, because the spark handler looks it up
        // by exchange%3Aticker.
        gStk sti_gstk = sgxq.toGstk("SES%3A^STI");
        gstk_list.add(sti_gstk);
        // Adds the Yahoo-to-exchange pair that the spark handler needs; it is not in the map at
        // construction, because updateSources sends STI to extra_tickers.
        y7tk_et_maps.put("^STI", "SES%3A^STI");
        start_y7multi_spark("^STI", 0);
    }

    /**
     * With 15 or fewer symbols all go in one request; with an empty map the join gives an empty
     * string, and one request is still sent.
     */
    private void process_nseY7() {
        ArrayList<String> multi_query_tickers = new ArrayList<>();
        // For example, 20 symbols give chunks of 15 and 5; the last chunk ends with a trailing
        // comma.
        if (y7tk_et_maps.size() > MAX_QUOTE_Y_SIZE) {
            Set<String> y7tk = y7tk_et_maps.keySet();
            ArrayList<String> list_y7mqt = new ArrayList<>(y7tk);
            multi_query_tickers.addAll(getComaSeperatedList(list_y7mqt, ",", MAX_QUOTE_Y_SIZE));
        } else {
            multi_query_tickers.add(TextUtils.join(",", y7tk_et_maps.keySet()));
        }

        for (final String tickers : multi_query_tickers) {
            start_y7Quote_request(tickers, 0);
        }
    }

    /**
     * retry_count 0 marks the first attempt and 1 the single retry; y7tk_et_maps lets the request
     * class map Yahoo symbols back to exchange%3Aticker.
     */
    private void start_y7Quote_request(final String tk, final int retry_count) {
        String url;
        // The crumb is appended only when one is present.
        if (!TextUtils.isEmpty(WSMApp.y7Crumb)) {
            url = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&symbols=" + tk + "&crumb=" + WSMApp.y7Crumb;
        } else {
            url = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&symbols=" + tk;
        }
        final String msg = "YQ(" + retry_count + ") :" + tk;

        YgStkV7.Y7QuoteListGSTRequest request = new YgStkV7.Y7QuoteListGSTRequest(tk, y7tk_et_maps, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (retry_count != 0) {
                    Log.d(TAG, "YQ(1) ok for " + tk);
                }
                handle_response_y7_gstk_multi_quotes(tk, response);
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse/" + msg + "\n" + error.toString(), error);
                // The retry is submitted before this request's updateRequest, so the counter does
                // not reach zero between the two attempts.
                if (retry_count == 0) {
                    boolean same_host = error instanceof NoConnectionError;
                    // retry once, whatever the kind of error
                    start_y7Quote_request(tk, 1);
                }
                updateRequest(msg);
            }
        });

        submitRequest(request, msg);
    }

    /**
     * Adds every returned stock, then runs either the incremental update and spark, or spark
     * alone.
     */
    private void handle_response_y7_gstk_multi_quotes(String rq, String response) {

        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "empty response in hr_y7_gl / " + rq);
            return;
        }

        ArrayList<String> gv2st = new ArrayList<>();
        List<gStk> glist = new Gson().fromJson(response, new TypeToken<List<gStk>>() {
        }.getType());
        if (glist == null || glist.size() == 0) {
            Log.e(TAG, "empty or null glist in hr_y7_gl / " + rq);
            return;
        }
        for (gStk g : glist) {
            String et = g.get_e() + "%3A" + g.get_tik();
            // TSE and CVE stocks get no incremental update, but they are still added to gstk_list
            // below.
            if (et.startsWith("TSE%3A") || et.startsWith("CVE%3A")) {
                continue;
            }
            String mt = GV2Ticker.getMT(et, maps);
            if (!TextUtils.isEmpty(mt)) {
                gv2st.add(mt);
            } else {
                Log.e(TAG, "hr_y7_gl /handle me, No maps for " + et);
                Log.e(TAG, "hr_y7_gl /TODO for inc ^STI " + et);
            }
        }
        // The stocks must be in gstk_list before the incremental update and spark handlers, which
        // find them by exchange%3Aticker.
        gstk_list.addAll(glist);
        // The incremental request always runs spark afterwards, so in both branches spark is
        // fetched once for this batch.
        if (gv2st.isEmpty()) {
            start_y7multi_spark(rq, 0);
        } else {
            start_incr_yv7_gv2(TextUtils.join("|", gv2st), rq, false);
        }
    }

    /**
     * The retry level sets the bar interval: 0 gives 5m, 1 gives 2m, 2 gives 1m.
     */
    private void start_y7multi_spark(final String rq, final int retry_count) {
        String url;
        // With a one-day range, a finer interval gives more points.
        if (retry_count == 1) {
            url = "https://query1.finance.yahoo.com/v7/finance/spark?&range=1d&interval=2m&indicators=close&includeTimestamps=false&includePrePost=false&corsDomain=finance.yahoo.com&.tsrc=finance&symbols=" + rq;
        } else if (retry_count == 2) {
            url = "https://query1.finance.yahoo.com/v7/finance/spark?&range=1d&interval=1m&indicators=close&includeTimestamps=false&includePrePost=false&corsDomain=finance.yahoo.com&.tsrc=finance&symbols=" + rq;
        } else {
            url = "https://query1.finance.yahoo.com/v7/finance/spark?&range=1d&interval=5m&indicators=close&includeTimestamps=false&includePrePost=false&corsDomain=finance.yahoo.com&.tsrc=finance&symbols=" + rq;
        }
        final String msg = "YQSP :" + rq;
        submitRequest(new Y7SparcRes.Y7SparcRequest(rq, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // symbols that came back without spark data are retried with a finer interval
                List<String> retry_symbols = handle_response_y7multi_spark_only_mcqs(rq, response);
                // A symbol is tried at most three times: for example an empty series at 5m is
                // asked again at 2m, then at 1m, and after that it is left out.
                if (retry_symbols.size() > 0 && retry_count < 2) {
                    String retry_rq = TextUtils.join(",", retry_symbols);
                    start_y7multi_spark(retry_rq, retry_count + 1);
                }
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse/Spark/" + rq + "\n" + error.toString());
                updateRequest(msg);
            }
        }), msg);
    }

    /**
     * The response is a map from Yahoo symbol to spark text, as built by Y7SparcRequest; the
     * method returns the symbols whose spark text was empty.
     */
    private List<String> handle_response_y7multi_spark_only_mcqs(String rq, String response) {
        List<String> symbols_to_retry = new ArrayList<>();
        Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "hr_y7_mso_mcqs/empty spark response in " + rq);
            return symbols_to_retry;
        }
        Gson gson = new Gson();
        Map<String, String> sr = new HashMap<>();
        // Gson gives null for an empty or JSON null body; the check inside the loop handles this.
        sr = gson.fromJson(response, mapType);
        String[] rqn_y7_list = TextUtils.split(rq, ",");
        for (String y7tk : rqn_y7_list) {
            if (TextUtils.isEmpty(y7tk)) {
                continue;
            }
            String et = y7tk_et_maps.get(y7tk);
            if (TextUtils.isEmpty(et)) {
                Log.e(TAG, "hr_y7_mso_mcqs/empty et for / " + y7tk);
                continue;
            }
            int index = Utils.getIndexInList(gstk_list, et);
            if (index < 0) {
                continue;
            }
            gStk gstk = gstk_list.get(index);
            // A symbol missing from the map is skipped and not retried; only symbols present with
            // an empty value are retried.
            if (sr == null || !sr.containsKey(y7tk)) {
                Log.e(TAG, "hr_y7_mso_mcqs/no mcq item for " + et + "/" + y7tk);
                continue;
            }
            // Only a non-empty series counts as completed; this is the point where a Yahoo-sourced
            // stock goes into the running list.
            String smq_y7 = sr.get(y7tk);
            if (TextUtils.isEmpty(smq_y7)) {
                symbols_to_retry.add(y7tk);
            } else {
                gstk.set_s(smq_y7);
                gstk_list.set(index, gstk);
                // maRunningMaps keys are upper case, so the key is upper-cased to match.
                String e_t_key = et.toUpperCase(Locale.US);
                gstk.set_plast("");
                // When maRunningMaps has an index for the key, that slot is overwritten directly;
                // otherwise Utils.getIndexInList locates the stock, or it is appended.
                if (WSMApp.maRunningMaps.containsKey(e_t_key) && WSMApp.maRunningMaps.get(e_t_key) != null) {
                    int inx = WSMApp.maRunningMaps.get(e_t_key);
                    y7_completed.add(et);
                    y7_count++;
                    WSMApp.maRunningList.set(inx, gstk);
                } else {
                    int inxs = Utils.getIndexInList(WSMApp.maRunningList, et);
                    if (inxs < 0) {
                        ++y7_count;
                        y7_completed.add(et);
                        WSMApp.maRunningList.add(gstk);
                    } else {
                        ++y7_count;
                        y7_completed.add(et);
                        WSMApp.maRunningList.set(inxs, gstk);
                    }
                }
            }
        }
        return symbols_to_retry;
    }

    /**
     * Same request as start_incr_gv2, but spark for the batch is always sent afterwards, whether
     * the update succeeded or failed.
     */
    private void start_incr_yv7_gv2(String rmids, final String rq, final boolean withWSMAUpdate) {
        String msg = "INCR/YV7/GV2:" + rmids;
        String url = "https://www.google.com/async/finance_price_updates?yv=2&async=lang:en,country:us,rmids:" + rmids;
        final String finalRmids = rmids;
        WSMStringRequest request = new WSMStringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> updatedItems = handle_incr_gv2(response, finalRmids);
                update_incrementals(updatedItems, withWSMAUpdate);
                // Spark runs after the incremental values are set on the stocks, so the copy put
                // into the running list carries both.
                start_y7multi_spark(rq, 0);
                updateRequest(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse/" + finalRmids + "\n" + error.toString());
                // Spark runs on error too, so a failed update does not stop the batch from
                // reaching the running list.
                start_y7multi_spark(rq, 0);
                updateRequest(msg);
            }
        });
        request.setShouldCache(false);
        submitRequest(request, msg);
    }

    /**
     * Classifies all active tickers from Utils.getAllActiveTickers.
     */
    private void updateSources() {
        ArrayList<String> active_tickers = Utils.getAllActiveTickers(context);
        updateSources(active_tickers);
    }

    /**
     * Puts each ticker into one group, with Yahoo before MSN v2; a ticker may also go into
     * bal_tickers, because the id search runs alongside its quote source.
     */
    private void updateSources(ArrayList<String> tw_Tickers) {
        maps = GV2Utils.getMaps(context);
        for (final String tk : tw_Tickers) {
            // This ticker joins no group, but it is still added to remaining below.
            if (tk.equalsIgnoreCase("NSE%3AIDFCBANK")) {
                continue;
            }
            if (tk.equalsIgnoreCase("SES%3A^STI")) {
                extra_tickers.add(tk);
                continue;
            }
            if (tk.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
                extra_tickers.add(tk);
                continue;
            }
            // maps must be loaded before this lookup, which is why it is assigned at the top of
            // the method.
            String mt = GV2Ticker.getMT(tk, maps);
            if (TextUtils.isEmpty(mt)) {
                bal_tickers.add(tk);
            }
            // A ticker with a Yahoo symbol is not routed to MSN v2.
            String y7tk = YgStkV7.et2y7tk(tk);
            if (!TextUtils.isEmpty(y7tk)) {
                y7tk_et_maps.put(y7tk, tk);
                continue;//prefer Y7
            }

            String symbol = MCQInfo.getMsnV2Symbol(context, tk);
            if (!TextUtils.isEmpty(symbol)) {
                msnv2tk_et.put(symbol, tk);
                continue;
            }
            Log.e(TAG, "no where to go !!! " + tk.replaceAll("%3A", "_"));
        }
        // remaining starts as every ticker, including the skipped and unroutable ones.
        remaining.clear();
        remaining.addAll(tw_Tickers);

    }

    /**
     * Deduplicates the items, shuffles them and joins them into strings of up to size_limit items
     * separated by key; an empty input gives an empty list.
     */
    static ArrayList<String> getComaSeperatedList(ArrayList<String> rq_msn_ids, String key,
                                                  int size_limit) {
        // A single item is returned as the same list object, with no separator added.
        if (rq_msn_ids.size() == 1) {
            return rq_msn_ids;
        }
        // The HashSet drops duplicates, so a ticker is never sent twice in one run.
        Set<String> taglist_set = new HashSet<>();
        taglist_set.addAll(rq_msn_ids);
        ArrayList<String> taglistar = new ArrayList<>();
        taglistar.addAll(taglist_set);

        // The shuffle makes chunk membership and order differ between calls.
        Collections.shuffle(taglistar);
        ArrayList<String> python_list = new ArrayList<>();
        String temp_yf_tag = "";
        // joins the items into chunks of size_limit, separated by key
        for (int i = 0; i < taglistar.size(); i++) {
            temp_yf_tag += taglistar.get(i);
            if (i > 0 && (i + 1) % size_limit == 0) {
                python_list.add(temp_yf_tag);
                temp_yf_tag = "";
            } else {
                temp_yf_tag += key;
            }
        }
        // For items a to e with limit 2 and key ",": "a,b", "c,d" and the leftover "e," come out;
        // the leftover keeps its trailing separator, which split-based handlers skip as an empty
        // piece.
        if (temp_yf_tag.length() > 1) {
            python_list.add(temp_yf_tag);
        }
        return python_list;
    }

    /**
     * Receives gstk_list, sorted, after every request has finished.
     */
    public interface FullUpdateAllV2Callback {
        void onComplete(ArrayList<gStk> list);
    }

    /**
     * Turns an MSN ChartAndQuotes response into a JSON array of gStk inside parseNetworkResponse,
     * so the conversion runs on Volley's network thread and the listener receives the converted
     * JSON.
     */
    static class MSN2GSTKRequest extends WSMStringRequest {

        private String symbol = "";

        MSN2GSTKRequest(String etw, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            // Caching is off, so each refresh fetches fresh quotes.
            this.setShouldCache(false);
            this.symbol = etw;
        }

        /**
         * Decodes the body as UTF-8 whatever the response headers say, then replaces it with the
         * converted JSON.
         */
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                String res;
                // StandardCharsets exists only from API 19; older devices use the charset name,
                // which is where UnsupportedEncodingException comes from.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    res = new String(response.data, StandardCharsets.UTF_8);
                } else {
                    res = new String(response.data, "UTF-8");
                }
                // A null result still counts as success, and the listener then skips the empty
                // response.
                String msg = parse_msn2gstk_network_response(symbol, res);
                return Response.success(msg, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "UnsupportedEncodingException/n" + e.getMessage());
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Returns null when the body is empty or has no quotes; otherwise it returns a JSON array
         * with one gStk for each quote that converts.
         */
        private String parse_msn2gstk_network_response(String rq, String response) {
            if (TextUtils.isEmpty(response)) {
                Log.e(TAG, "pm2gnr : null response");
                return null;
            }
            ArrayList<gStk> gst_list = new ArrayList<gStk>();
            Gson gson = new Gson();
            ArrayList<MCQ> mcqs = gson.fromJson(response, new TypeToken<ArrayList<MCQ>>() {
            }.getType());
            if (mcqs == null) {
                Log.e(TAG, "pm2gnr : null mcq");
                Log.d(TAG, "" + response);
                return null;
            }
            if (mcqs.size() == 0) {
                Log.e(TAG, "pm2gnr : 0 mcqs");
                Log.d(TAG, "" + response);
                return null;
            }
            for (MCQ mcq : mcqs) {
                try {
                    MCQ.MQuote mquote = mcq.getQuotes();
                    if (mquote == null) {
                        Log.e(TAG, "null quote at ? ");
                        continue;
                    }
                    String flins = mquote.getFlIns();
                    if (TextUtils.isEmpty(flins)) {
                        Log.e(TAG, "null flins in quote at ? ");
                        Log.d(TAG, "" + mquote.getShtName());
                        continue;
                    }
                    // MGCR.MFL2GET maps the quote's full instrument name to exchange%3Aticker,
                    // which must split into exactly two parts.
                    String et = MGCR.MFL2GET(flins);
                    if (TextUtils.isEmpty(et)) {
                        Log.e(TAG, "null e_t for  flins= " + flins);
                        Log.e(TAG, "" + mcq.getQuotes().getShtName());
                        continue;
                    }
                    // For example "NSE%3AINFY" splits into "NSE" and "INFY".
                    String[] et_l = et.split("%3A");
                    if (et_l == null || et_l.length != 2) {
                        Log.e(TAG, "incorrect length, expected - 2, received -" + et_l.length + " for " + et);
                        continue;
                    }
                    String tk = et_l[1];
                    String ex = et_l[0];
                    // Exchange and ticker from the mapping replace whatever M2GSTK set, so the
                    // stock matches the key format used everywhere else.
                    gStk gstk = MUtils.M2GSTK(mcq);
                    if (gstk != null) {
                        gstk.set_tik(tk);
                        gstk.set_exchg(ex);
                        // The whole MCQ is stored as JSON in the stock's s field.
                        gstk.set_s(gson.toJson(mcq, MCQ.class));
                        gst_list.add(gstk);
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            // An empty gst_list still serializes to "[]", which the listener treats as an empty
            // list.
            String json_gstks = gson.toJson(gst_list, new TypeToken<ArrayList<gStk>>() {
            }.getType());
            return json_gstks;
        }
    }
}
