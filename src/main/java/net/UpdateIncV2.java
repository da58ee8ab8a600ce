/*
 * Refreshes prices for the user's active tickers in the background and writes the results into the
 * shared WSMApp.maRunningList. The constructor sorts the tickers into three groups: special
 * "extra" tickers, TSE/CVE tickers mapped to y7 symbols, and all others mapped to gv2 tickers.
 * doInBackground then runs the gv2 incremental update, the extra (STI) update and finally the y7
 * quote requests, in that order. onPostExecute hands the gv2 updates and the y7-updated items to
 * the callback on the main thread.
 */
package net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2Ticker;
import gv2.GV2Utils;
import gv2.PUS;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import msnm.Net;

public class UpdateIncV2 extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "wsm/sp/UIncV2Task";
    private final static int MAX_QUOTE_SIZE = 19;
    /**
     * Keys are y7 symbols and values are the original ticker keys, so a quote result can be traced
     * back to its item in the running list; two tickers that convert to the same y7 symbol keep
     * only the later one.
     */
    private final Map<String, String> y7tk_et_maps = new HashMap<>();
    private Context context;
    private boolean withExtra = false;
    private ArrayList<String> tickers = new ArrayList<>();
    private ArrayList<String> gv2_tickers = new ArrayList<>();
    private ArrayList<String> extra_tickers = new ArrayList<>();
    private ArrayList<gStk> y7UpdateList = new ArrayList<>();
    private ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> list = new ArrayList<>();
    private UpdateIncV2Callback callback;

    public UpdateIncV2
            (
                    Context context
                    , ArrayList<String> ticker_keys
                    , boolean withExtra
                    , UpdateIncV2Callback callback
            ) {
        // Holding the application context rather than the caller's context keeps the task from
        // retaining an activity while it runs.
        this.context = context.getApplicationContext();
        this.withExtra = withExtra;
        this.callback = callback;
        // Grouping happens here, on the thread that builds the task, so the ticker lists are fixed
        // before execute is called.
        updateSources(ticker_keys);
    }

    public UpdateIncV2
            (
                    Context context
                    , boolean withExtra
                    , UpdateIncV2Callback callback
            ) {
        this.context = context.getApplicationContext();
        this.withExtra = withExtra;
        this.callback = callback;
        // Variant that loads every active ticker itself instead of taking an explicit key list.
        updateSources();
    }

    @Override
    protected Void doInBackground(Void... params) {
        background_task();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // STI updates are not in either list; they only change maRunningList. When the device is
        // offline both lists arrive empty.
        if (callback != null)
            callback.onComplete(list, y7UpdateList);
    }

    private void background_task() {
        // Going offline skips every update, but onPostExecute still runs.
        if (!Net.isOnLineBackGround(context))
            return;
        /**
         * gv2 updates
         */
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> gupl = FullUpdateAllTask.process_incrmentals(gv2_tickers);
        // Increments are applied to the running list before being copied into list, so the
        // callback sees updates that are already applied.
        FullUpdateAllTask.update_gstk_incr_items(context, WSMApp.maRunningList, gupl);
        list.clear();
        list.addAll(gupl);
        /**
         * extra updates
         */
        process_extra();
        /**
         * y7 updates
         */
        if (!y7tk_et_maps.isEmpty())
            process_y7tse();
    }

    private void process_y7tse() {
        ArrayList<String> quotes_chunks = new ArrayList<>();
        // More than 15 symbols are handed to the splitter with a chunk size of 15; otherwise all
        // symbols go into one request, for example three keys give "A,B,C".
        if (y7tk_et_maps.size() > 15) {
            ArrayList<String> list = new ArrayList<>(y7tk_et_maps.keySet());
            quotes_chunks.addAll(FullUpdateAllTaskV2.getComaSeperatedList(new ArrayList<String>(y7tk_et_maps.keySet()), ",", 15));
        } else {
            quotes_chunks.add(TextUtils.join(",", y7tk_et_maps.keySet()));
        }
        for (String quotes : quotes_chunks) {
            String url_str = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&symbols=" + quotes;
            // The crumb is appended only when one has been stored.
            if (!TextUtils.isEmpty(WSMApp.y7Crumb)) {
                url_str = url_str + "&crumb=" + WSMApp.y7Crumb;
            }
            try {
                URL url = new URL(url_str);
                String s = Net.downloadUrlWithUserAgent(url, true, true);
                if (s == null) {
                    Log.e(TAG, "null response");
                    continue;
                }
                // A body shorter than 10 characters is treated as empty, and the next chunk is
                // tried.
                if (TextUtils.isEmpty(s) || s.length() < 10) {
                    Log.e(TAG, "empty response");
                    continue;
                }
                Gson gson = new Gson();
                Y7QRes yres = gson.fromJson(s, Y7QRes.class);
                if (yres == null) {
                    Log.e(TAG, "null y7 for ");
                    continue;
                }
                // A response without quoteResponse throws here; the generic catch below logs it,
                // and the loop moves on to the next chunk.
                List<YgStkV7> lr = yres.quoteResponse.result;
                if (lr == null) {
                    Log.e(TAG, "null result for");
                    continue;
                }
                if (lr.size() <= 0) {
                    Log.e(TAG, "result size=0 for ");
                    continue;
                }
                for (YgStkV7 q : lr) {
                    if (q != null && !TextUtils.isEmpty(q.symbol)) {
                        /**
                         * found y7 stock result , now go back to et tick , the main reference
                         */
                        String et = y7tk_et_maps.get(q.symbol);
                        if (TextUtils.isEmpty(et)) {
                            Log.e(TAG, "backtraking error !!" + et);
                            continue;
                        }
                        // The item is looked up by the original ticker, not by the y7 symbol.
                        int index = Utils.getIndexInList(WSMApp.maRunningList, et);
                        if (index < 0 || index >= WSMApp.maRunningList.size()) {
                            Log.e(TAG, "missing main item /" + et);
                            continue;
                        }
                        // A failure while updating one item skips only that item; the rest of the
                        // results are still applied.
                        try {
                            // get returns the stored element, so updateGstk changes it in place,
                            // and set writes the same object back at the same index.
                            gStk mitem_copy = WSMApp.maRunningList.get(index);
                            YgStkV7.updateGstk(q, WSMApp.maRunningList.get(index));
                            WSMApp.maRunningList.set(index, mitem_copy);
                            y7UpdateList.add(mitem_copy);
                        } catch (Exception ign) {
                            // skip items that fail to update
                        }
                    } else {
                        Log.e(TAG, "y7tse null or yg7_symb empty");
                    }
                }
            } catch (IOException x) {
                Log.e(TAG, "y7tse/" + x.toString());
            } catch (Exception ex) {
                Log.e(TAG, "y7tse/other exc" + ex.toString());
            }
        }
    }

    private void process_extra() {
        if (extra_tickers.size() == 0)
            return;
        // Only the STI ticker triggers a request; any other extra ticker makes no request here.
        for (String c : extra_tickers) {
            if (c.equalsIgnoreCase("SES%3A^STI")) {
                process_sti("SES%3A^STI");
            }
        }
    }

    private void updateSources() {
        // The loaded keys are kept in tickers and then grouped like an explicit list.
        tickers = Utils.getAllActiveTickers(context);
        updateSources(tickers);
    }

    /**
     * Routing rules: STI always goes to extras, and the NIFTY future joins extras only when
     * withExtra is set (otherwise it is dropped). TSE/CVE tickers go to the y7 map when they
     * convert; any other ticker goes to gv2 only if a gv2 mapping exists.
     */
    private void updateSources(ArrayList<String> tks) {
        // The gv2 mappings are read once for the whole loop.
        ArrayList<GV2Ticker> amaps = GV2Utils.getMaps(context);
        for (String active_ticker : tks) {
            if (active_ticker.equalsIgnoreCase("SES%3A^STI")) {
                extra_tickers.add(active_ticker);
                continue;
            }
            if (active_ticker.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
                if (withExtra) {
                    extra_tickers.add(active_ticker);
                }
                continue;
            }
            if ( active_ticker.startsWith("TSE%3A") || active_ticker.startsWith("CVE%3A") ) {
                /**
                 * convert to y7tk and add to list
                 */
                String y7tk = YgStkV7.et2y7tk(active_ticker);
                // An empty conversion falls through to the gv2 mapping below instead of being
                // dropped.
                if( !TextUtils.isEmpty(y7tk))
                {
                    y7tk_et_maps.put(y7tk,active_ticker);
                    continue;
                }
                /**
                 * since y7tk invalid, try other option for other ones
                 */
            }
            /**
             * rest of the items are assumed going to gv2
             */
            String gv2_tk = GV2Ticker.getMT(active_ticker, amaps);
            // Tickers with no gv2 mapping are silently left out of every group.
            if (!TextUtils.isEmpty(gv2_tk))
                gv2_tickers.add(gv2_tk);
        }
    }

    private void process_sti(String item_ticker) {
        try {
            URL url = new URL("https://api.sgx.com/indices/v1.0/pid/.STI");
            String s = Net.downloadUrl(url);
            if (s == null) {
                Log.e(TAG, "psti/null response");
                return;
            }
            if (TextUtils.isEmpty(s) || s.length() < 10) {
                Log.e(TAG, "psti/empty response");
                return;
            }
            // The raw SGX body is turned into a JSON string for the given ticker, and Gson reads
            // that string as an SGXQuote.
            String converted_str = SGXQuote.parse_network_response(item_ticker, s);
            if (TextUtils.isEmpty(converted_str)) {
                Log.e(TAG, "psti/empty pnr response");
                return;
            }
            Gson gson = new Gson();
            SGXQuote sgxQuote = gson.fromJson(converted_str, SGXQuote.class);
            if (sgxQuote == null) {
                Log.e(TAG, "psti/empty q null");
                return;
            }
            int index = Utils.getIndexInList(WSMApp.maRunningList, item_ticker);
            // The quote is applied only when the ticker is present in the running list.
            boolean invalid = true;
            if (index >= 0 && index < WSMApp.maRunningList.size())
                invalid = false;
            if (invalid) {
                Log.e(TAG, "psti/empty item not found in main list");
                return;
            }
            gStk mitem_copy = WSMApp.maRunningList.get(index);
            SGXQuote.updateGSTKItem(mitem_copy, sgxQuote);
            WSMApp.maRunningList.set(index, mitem_copy);
        } catch (IOException x) {
            Log.e(TAG, x.toString());
        } catch (JsonParseException jx) {
            Log.e(TAG, "psti/parse " + jx.toString());
        }
    }

    /**
     * Receives the gv2 increments and the items changed by y7 quotes once the background work
     * finishes.
     */
    public interface UpdateIncV2Callback {
        void onComplete(ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> updates, ArrayList<gStk> updateList);
    }
}
