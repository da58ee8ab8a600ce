/*
 * Refreshes quotes for exchange-prefixed tickers on a background thread and hands the resulting
 * gStk list to a callback. A constructor sorts each ticker into per-source lists. The background
 * pass then queries the v7 quote and spark endpoints, a few special sources and the MSN
 * ChartAndQuotes service, appending every result to gstk_list, and patches those items with
 * incremental GV2 price updates. Each collected item is merged by key into the shared
 * WSMApp.maRunningList, and tickers with no GV2 mapping are searched for and saved as new maps.
 * onPostExecute delivers gstk_list on the UI thread.
 */
package net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2SrchItem;
import gv2.GV2SrchTask;
import gv2.GV2Ticker;
import gv2.GV2Utils;
import gv2.PUS;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msnm.MCQ;
import msnm.MGCR;
import msnm.Net;

public class FullUpdateAllTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "wsm/sp/FUTask";
    /**
     * All tickers handled by this task, in the same "EXCHANGE%3ATICKER" form that updateSources
     * compares against; "%3A" is a URL-encoded colon.
     */
    private ArrayList<String> tickers = new ArrayList<>();
    /**
     * Tickers with no GV2 mapping yet, resolved by get_bal_gv2_tickers at the end of the pass; a
     * Set, so a repeated ticker is searched only once.
     */
    private Set<String> bal_tickers = new HashSet<>();
    private ArrayList<String> msn_tickers = new ArrayList<>();
    /**
     * GV2 ids (the "mt" values from the saved maps), not exchange tickers; they are sent in
     * batches to the price-updates endpoint.
     */
    private ArrayList<String> gv2_tickers = new ArrayList<>();
    private ArrayList<String> extra_tickers = new ArrayList<>();
    /**
     * Tickers fetched through the v7 endpoints; updateSources fills this only from a fixed set of
     * index tickers.
     */
    private ArrayList<String> yv7_tickers = new ArrayList<>();
    /**
     * Batch size used by getComaSeperatedList, so each GV2 or MSN request carries at most six ids.
     */
    private final static int MAX_QUOTE_SIZE = 6;

    /**
     * Result list filled in turn by the v7, extra and MSN steps, then patched in place by the
     * incremental updates; the callback receives this same list instance.
     */
    private ArrayList<gStk> gstk_list = new ArrayList<>();
    private Context context;
    private FullUpdateAllCallback callback;

    public interface FullUpdateAllCallback {
        void onComplete(ArrayList<gStk> stkList);
    }

    /**
     * The application context is kept so the task does not hold on to the caller's context. The
     * optional gv2_ticker is added before routing, so that id is requested even if the list does
     * not map to it.
     */
    public FullUpdateAllTask(Context c,ArrayList<String> list, String gv2_ticker, FullUpdateAllCallback cbl) {
        context = c.getApplicationContext();
        this.tickers = list;
        callback = cbl;
        if (!TextUtils.isEmpty(gv2_ticker)) gv2_tickers.add(gv2_ticker);
        updateSources(tickers);
    }

    /**
     * Uses every active ticker from Utils.getAllActiveTickers instead of a caller-supplied list.
     */
    public FullUpdateAllTask(Context c,FullUpdateAllCallback cbl) {
        context = c.getApplicationContext();
        callback = cbl;
        updateSources();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        background_task();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (callback != null) {
            callback.onComplete(gstk_list);
        }
    }

    private void background_task() {
        // With no network nothing is fetched, gstk_list stays empty and maRunningList is left
        // unchanged.
        if (!Net.isOnLineBackGround(context)) {
            Log.d(TAG,"no network, skipping"); return;
        }
        // The order matters: the incremental updates on the next lines can only patch items that
        // the earlier steps have already put into gstk_list.
        process_y7_multi();
        process_extra();
        process_msn();
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> list = process_incrmentals(gv2_tickers);
        // Entries are matched by exchange ticker, so a GV2 update whose ticker is not in gstk_list
        // is skipped rather than added.
        update_gstk_incr_items(context,gstk_list, list);
        // Every collected item is merged into the shared running list: it replaces the entry with
        // the same key, or is appended. Items from the v7 and extra steps were already merged
        // once, so this pass rewrites them with the same objects.
        for (gStk stk : gstk_list) {
            int pos = Utils.getIndexInList(WSMApp.maRunningList,stk);
            // plast is cleared on every merged item.
            stk.set_plast("");
            if (pos < 0) {
                WSMApp.maRunningList.add(stk);
            } else {
                WSMApp.maRunningList.set(pos,stk);
            }
        }

        if (!Net.isOnLineBackGround(context)) {
            Log.d(TAG,"no network, skipping");
        }

        if (!Net.isOnLineBackGround(context)) {
            Log.d(TAG,"no network, skipping");
        }
        get_bal_gv2_tickers(); // looks up unmapped tickers and saves the found maps
        Log.d(TAG,"bgd done");
    }

    /**
     * For each unmapped ticker, runs a GV2 search and keeps only results whose rebuilt "x%3At" key
     * equals the ticker, ignoring case. For example, a search item with x "EXC" and t "TKR"
     * matches "exc%3Atkr". Each match is added to the in-memory map list and the whole list is
     * saved right away, so a ticker checked later in the same loop sees the maps found before it.
     */
    private void get_bal_gv2_tickers() {
        ArrayList<GV2Ticker>  gt_maps = GV2Utils.getMaps(context);
        for (String bal_ticker : bal_tickers) {
            String mt_tmp = GV2Ticker.getMT(bal_ticker, gt_maps);
            if (!TextUtils.isEmpty(mt_tmp)) {
                Log.e(TAG,"why we are here? awubgtr");
                continue;
            }
            ArrayList<GV2SrchItem> gsl = GV2SrchTask.getGV2Ticker(bal_ticker);
            for(GV2SrchItem gst : gsl) {
                String t = gst.getT();
                String x = gst.getX();
                String t_tmp = x + "%3A" + t;
                if (t_tmp.equalsIgnoreCase(bal_ticker)) {
                    String m = gst.getM();
                    GV2Ticker gv2t = new GV2Ticker(t,x,t_tmp,m);
                    gt_maps.add(gv2t);
                    GV2Utils.saveMaps(context,gt_maps);
                }
            }
        }
    }

    //update chart will be called only for yahoo finance symbols
    private void process_y7_updateChart(String y7_symbol, gStk gstk) {
        if (gstk == null) return;
        // The range=1d and interval=2m parameters ask for one day of closes at two-minute steps.
        // The result is turned into an MCQ and stored as JSON in the stock's s field, where the
        // other paths also keep chart data.
        String target_url = "https://query1.finance.yahoo.com/v7/finance/spark?&range=1d&interval=2m&indicators=close&includeTimestamps=false&includePrePost=false&corsDomain=finance.yahoo.com&.tsrc=finance&symbols="+y7_symbol;
        try {
            String resp = Net.downloadUrl(new URL(target_url));
            if (resp == null) {
                Log.e(TAG, "py7 null response");
                return;
            }
            Gson gson = new Gson();
            Y7SparcRes y7s = gson.fromJson(resp, Y7SparcRes.class);
            if (y7s == null) {
                Log.e(TAG, "null y7s for ");
                Log.e(TAG, "" + gstk.get_tik());
                return;
            }
            MCQ mcq = y7s.toMCQ();
            if (mcq != null) {
                String s = gson.toJson(mcq, MCQ.class);
                gstk.set_s(s);
            }
        } catch (IOException ignore) {
            ignore.printStackTrace();
            Log.e(TAG, "py7sio_updateCahrt/" + ignore.toString());
        }
    }

    private void process_y7_multi() {
        ArrayList<gStk> sList = process_y7_multis(yv7_tickers);
        gstk_list.addAll(sList);
    }

    /**
     * Makes one quote request and one spark request for all symbols joined by commas, instead of
     * one request per symbol. Quote results are keyed by their returned symbol and spark results
     * by theirs, and the two are matched by that key. Because the quote map is a HashMap, the
     * result order does not follow the input order. Each stock is also merged into
     * WSMApp.maRunningList here.
     */
    public static ArrayList<gStk> process_y7_multis(ArrayList<String> yv7_tickers) {
        ArrayList<gStk> sl = new ArrayList<>();
        Map<String,YgStkV7> gqmap = new HashMap<>();
        Map<String,Y7SparcRes.spark.Y7Spark> y7spk = new HashMap<>();
        ArrayList<String> y7_symbs = new ArrayList<>();
        // Tickers that et2y7tk cannot convert are dropped, so a set of only such tickers gives an
        // empty symbols parameter.
        for (String s : yv7_tickers) {// convert to yahoo tickers
            String yv7_tik = YgStkV7.et2y7tk(s);
            if (!TextUtils.isEmpty(yv7_tik)) {
                y7_symbs.add(yv7_tik);
            }
        }
        String y7_symb2c = TextUtils.join(",", y7_symbs);
        String target_url = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&symbols="+y7_symb2c;

        try {
            String resp = Net.downloadUrl(new URL(target_url));
            if (resp == null) {
                Log.e(TAG, "py7 null response");
            } else {
                Y7QRes y7 = new Gson().fromJson(resp, Y7QRes.class);
                if (y7 == null) {
                    Log.e(TAG, "null y7 for ");
                    Log.e(TAG, "" +y7_symb2c);
                } else {
                    List<YgStkV7> yg7 = y7.quoteResponse.result;
                    if (yg7 == null) {
                        Log.e(TAG, "null result for");
                        Log.e(TAG, y7_symb2c);
                    } else {
                        if (yg7.size() > 0) {
                            for (YgStkV7 gq : yg7) {
                                if (gq == null || TextUtils.isEmpty(gq.symbol)) {
                                    Log.e(TAG, "yg7 null or yg7_symb empty");
                                    continue;
                                }
                                gqmap.put(gq.symbol,gq);
                            }
                        } else {
                            Log.e(TAG, "result size=0 for ");
                            Log.e(TAG, "" + y7_symb2c);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        target_url = "https://query1.finance.yahoo.com/v7/finance/spark?&range=1d&interval=2m&indicators=close&includeTimestamps=false&includePrePost=false&corsDomain=finance.yahoo.com&.tsrc=finance&symbols="+y7_symb2c;

        //spark part
        try {
            String resp = Net.downloadUrl(new URL(target_url));
            if (TextUtils.isEmpty(resp)) {
                Log.e(TAG, "py7 spk null response");
            } else {
                Gson gson = new Gson();
                Y7SparcRes y7s = gson.fromJson(resp, Y7SparcRes.class);
                if (y7s == null) {
                    Log.e(TAG, "null y7s for ");
                    Log.e(TAG, "" + y7_symb2c);
                } else {
                    Y7SparcRes.spark s = y7s.spark;
                    if (s != null) {
                        ArrayList<Y7SparcRes.spark.ResultObject> result = s.result;
                        if (result != null && result.size() > 0) {
                            for (Y7SparcRes.spark.ResultObject obj : result) {
                                // Only the first spark response per symbol is kept. An exception
                                // here is caught below and ends the spark loop, so symbols already
                                // stored keep their chart data.
                                y7spk.put(obj.symbol, obj.response.get(0));
                            }
                        }
                    } else {
                        Log.e(TAG, "null spark in \n" + y7s.toString());
                    }
                }
            }
        } catch (IOException ignore) {
            ignore.printStackTrace();
            Log.e(TAG, "py7sio_spkitems/" + ignore.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "py7sio_spkitems1/" + e.toString());
        }

        //parse and insert into running ticker
        for (String k : gqmap.keySet()) {
            YgStkV7 gq = gqmap.get(k);
            if (gq == null) continue;
            gStk gstk = null;
            // Converts the returned symbol back to the "EXCHANGE%3ATICKER" form; a stock is built
            // only when that conversion gives a non-empty key.
            String e_t = YgStkV7.y7tk2et_DONOTUSEME(k, null);
            if (!TextUtils.isEmpty(e_t)) gstk = gq.toGstk(e_t);
            if (gstk == null || TextUtils.isEmpty(e_t)) continue;
            //do the spark stuff here
            Y7SparcRes.spark.Y7Spark spk = y7spk.get(k);
            if (spk != null) {
                String mcq_string = spk.toMCQ2();
                if (!TextUtils.isEmpty(mcq_string)) {
                    gstk.set_s(mcq_string);
                }
            } else {
                Log.e(TAG, "y7spk null for " + k);
            }

            //end of spark stuff
            String[] k_arr = e_t.split("%3A");
            if (k_arr.length != 2) {
                Log.e(TAG, "incorrect length, expected - 2, received -" + k_arr.length);
                continue;
            }
            String x = k_arr[0];
            String t = k_arr[1];
            gstk.set_tik(t);
            gstk.set_exchg(x);
            int pos = Utils.getIndexInList(WSMApp.maRunningList,e_t);
            if (pos < 0) {
                gstk.set_plast("");
                WSMApp.maRunningList.add(gstk);
            } else {
                gstk.set_plast("");
                WSMApp.maRunningList.set(pos,gstk);
            }
            sl.add(gstk);
        }

        return sl;
    }
    /**
     * Per-symbol version of the v7 fetch: one quote request per symbol, then a separate chart
     * request through process_y7_updateChart. Results are added straight to gstk_list and merged
     * into the running list.
     */
    private void process_y7() {
        ArrayList<String> y7_symbs = new ArrayList<>();
        for (String s : yv7_tickers) {// convert to yahoo tickers
            String yv7_tik = YgStkV7.et2y7tk(s);
            if (!TextUtils.isEmpty(yv7_tik)) {
                y7_symbs.add(yv7_tik);
            }
        }
        for (String y7_symb : y7_symbs) {
            String target_url = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&symbols="+y7_symb;
            try {
                String resp = Net.downloadUrl(new URL(target_url));
                if (resp == null) {
                    Log.e(TAG, "py7 null response");
                    continue;
                }
                Y7QRes y7 = new Gson().fromJson(resp, Y7QRes.class);
                if (y7 == null) {
                    Log.e(TAG, "null y7 for ");
                    Log.e(TAG, "" +y7_symb);
                    continue;
                }
                List<YgStkV7> yg7 = y7.quoteResponse.result;
                if (yg7 == null) {
                    Log.e(TAG, "null result for");
                    Log.e(TAG, y7_symb);
                }
                if (yg7.size() == 0) {
                    Log.e(TAG, "result size=0 for ");
                    Log.e(TAG, "" +y7_symb);
                }
                // Only the first quote in each response is used.
                YgStkV7 gq = yg7.get(0);
                if (gq != null) {
                    gStk gstk = null;
                    String e_t = YgStkV7.y7tk2et_DONOTUSEME(y7_symb, null);
                    if (!TextUtils.isEmpty(e_t)) gstk = gq.toGstk(e_t);
                    if (gstk == null || TextUtils.isEmpty(e_t)) continue;
                    //do the spark stuff here
                    process_y7_updateChart(y7_symb, gstk);
                    //end of spark stuff
                    String[] k_arr = e_t.split("%3A");
                    if (k_arr.length != 2) {
                        Log.e(TAG, "incorrect length, expected - 2, received -" + k_arr.length);
                        // This returns from the whole method, so symbols later in the list are not
                        // fetched.
                        return;
                    }
                    String x = k_arr[0];
                    String t = k_arr[1];
                    gstk.set_tik(t);
                    gstk.set_exchg(x);
                    int pos = Utils.getIndexInList(WSMApp.maRunningList,e_t);
                    if (pos < 0) {
                        gstk.set_plast("");
                        WSMApp.maRunningList.add(gstk);
                    } else {
                        gstk.set_plast("");
                        WSMApp.maRunningList.set(pos,gstk);
                    }
                    gstk_list.add(gstk);
                }
            } catch (IOException ignore) { ignore.printStackTrace(); Log.e(TAG,"py7io1/"+ignore.toString());
            } catch (NullPointerException npe) { npe.printStackTrace(); Log.e(TAG,"py7io2/"+npe.toString());
            } catch (Exception e) { e.printStackTrace(); Log.e(TAG,"py7io3/"+e.toString());}
        }
    }

    /**
     * Handles tickers that need a special source. One goes through the ChartAndQuotes service with
     * a fixed source symbol and is relabelled with its exchange and ticker; the other comes from
     * SGStkUtils.getSTicker. Both are merged into the running list and added to gstk_list.
     */
    private void process_extra() {
        Log.d(TAG,"extra :"+extra_tickers.size());
        for (String e_t : extra_tickers) {
            if (e_t.equalsIgnoreCase("SES%3A^STI")) {//process sti
                String sti_tik = "151.10.FTSTI";
                try {
                    String msn_resp = Net.downloadUrl(new URL("https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType=1d_5M&isETF=false&iseod=False&lang=en-IN&isCS=true&isVol=true&symbols=" + sti_tik));
                    Gson gson = new Gson();
                    ArrayList<MCQ> cq_list = gson.fromJson(msn_resp, new TypeToken<ArrayList<MCQ>>() {}.getType());
                    // An empty or missing response skips to the next extra ticker; any exception
                    // in this block is swallowed, so a failed fetch adds nothing.
                    if (cq_list == null || cq_list.size() <= 0) continue;
                    MCQ x = cq_list.get(0);
                    gStk gstk = MUtils.M2GSTK(x);
                    gstk.set_tik("^STI");
                    gstk.set_exchg("SES");
                    // The raw MCQ is stored as JSON in s, as in process_msn.
                    gstk.set_s(gson.toJson(x, MCQ.class));
                    int pos = Utils.getIndexInList(WSMApp.maRunningList,gstk);
                    if (pos < 0) {
                        gstk.set_plast("");
                        WSMApp.maRunningList.add(gstk);
                    } else {
                        gstk.set_plast("");
                        WSMApp.maRunningList.set(pos,gstk);
                    }
                    gstk_list.add(gstk);
                }catch (Exception e) {/*donothing*/}
            }
            if (e_t.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) {
                gStk gstk = SGStkUtils.getSTicker("");
                if (gstk != null) {
                    int pos = Utils.getIndexInList(WSMApp.maRunningList,gstk);
                    if (pos < 0) {
                        gstk.set_plast("");
                        WSMApp.maRunningList.add(gstk);
                    } else {
                        gstk.set_plast("");
                        WSMApp.maRunningList.set(pos,gstk);
                    }
                    gstk_list.add(gstk);
                }
            }
        }
    }

    /**
     * Applies GV2 price updates to stocks already in return_updates, located by exchange ticker
     * through the saved maps. Fields are written in a fixed order (change, percent, last price,
     * time), and the method moves to the next update at the first empty value. For that reason an
     * update can leave a stock partly changed, for example with a new change but the old last
     * price.
     */
    public static void update_gstk_incr_items(Context context,List<gStk> return_updates, ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> mts) {

        ArrayList<GV2Ticker> maps = GV2Utils.getMaps(context);

        for (PUS.PriceUpdates.GtickerV2FUpdObj obj : mts) {
            String str = obj.getTicker_mid();
            String e_t = GV2Ticker.getE_T(str, maps);
            String  last_price = "", change = "", cper = "", lt = "";
            if (TextUtils.isEmpty(e_t)) {
                Log.e(TAG, "empty et in maps for ");
                continue;
            }
            int pos = Utils.getIndexInList(return_updates, e_t);
            if (pos < 0 || pos >= return_updates.size()) {
                Log.e(TAG, "item not in list, skipping /"+e_t);
                continue;
            }
            gStk gstk = return_updates.get(pos);
            PUS.PriceUpdates.GtickerV2FUpdObj.Price obj_price = obj.getPrice();
            if (obj_price == null) {
                Log.e(TAG, "null obj_price for ");
                continue;
            }

            boolean is_price_non_negative = obj_price.isIs_price_change_non_negative();
            change = obj_price.getPrice_change();
            if (TextUtils.isEmpty(change)) {
                Log.e(TAG, "empty change");
                continue;
            }
            // The sign comes from the non-negative flag, and the colour code matches it. For
            // example, change "1.25" with the flag set becomes "+1.25" with "chg"; with the flag
            // clear it becomes "-1.25" with "chr".
            if (is_price_non_negative) {
                gstk.set_ccol("chg");
                change = "+" + change;
            } else {
                gstk.set_ccol("chr");
                change = "-" + change;
            }
            gstk.set_change(change);
            cper = obj_price.getPercent_change();
            if (TextUtils.isEmpty(cper)) {
                Log.e(TAG, "empty cp");
                continue;
            }
            // The percent is wrapped in parentheses, so "0.5%" is stored as "(0.5%)".
            gstk.set_cPer("(" + cper + ")");
            last_price = obj_price.getLast_price();
            if (TextUtils.isEmpty(last_price)) {
                Log.e(TAG, "empty cp");
                continue;
            }
            gstk.set_last(last_price);
            lt = obj.getLocalized_last_update_date();
            if (TextUtils.isEmpty(lt)) {
                Log.e(TAG, "empty cp");
                continue;
            }
            gstk.set_lt(lt);
            // The same object is written back at its position.
            return_updates.set(pos,gstk);
        }
    }

    /**
     * Joins the ids into "|"-separated batches of up to MAX_QUOTE_SIZE and concatenates the
     * updates from each batch request. A failed batch adds nothing, and an empty input gives an
     * empty result.
     */
    public static ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> process_incrmentals(ArrayList<String> tickers) {
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> out =  new ArrayList<>();
        for (String tmp_st : getComaSeperatedList(tickers, "|", MAX_QUOTE_SIZE)) {
            ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> tmp = incr_backgroundtask(tmp_st);
            out.addAll(tmp);
        }
        return out;
    }

    /**
     * Requests MSN codes in comma-separated batches of up to MAX_QUOTE_SIZE. Each returned quote's
     * FlIns value is mapped back to an exchange ticker, and that key sets the stock's exchange and
     * ticker. Stocks are added only to gstk_list here; the merge into the running list happens in
     * background_task.
     */
    private void process_msn() {
        for (String st : getComaSeperatedList(msn_tickers, ",", MAX_QUOTE_SIZE)) {
            ArrayList<MCQ> tmp = msmn_backgroundtask(st);
            if (tmp == null) continue;
            for (MCQ mcq : tmp) {
                try {
                    MCQ.MQuote mq = mcq.getQuotes();
                    if (mq == null) {
                        Log.e(TAG, "null quote at ? ");
                        continue;
                    }
                    String flins = mq.getFlIns();
                    if (TextUtils.isEmpty(flins)) {
                        Log.e(TAG, "null flins in quote at ? ");
                        continue;
                    }
                    String e_t = MGCR.MFL2GET(flins);
                    if (TextUtils.isEmpty(e_t)) {
                        Log.e(TAG, "null e_t for " + " flins= " + flins);
                        continue;
                    }
                    String[] k_arr = e_t.split("%3A");
                    if (k_arr == null || k_arr.length != 2) {
                        Log.e(TAG, "incorrect length, expected - 2, received -" + k_arr.length + " for " + e_t);
                        continue;
                    }
                    String x = k_arr[0];
                    String t = k_arr[1];
                    gStk gstk = MUtils.M2GSTK(mcq);
                    if (gstk == null) continue;
                    gstk.set_tik(t);
                    gstk.set_exchg(x);
                    Gson gson = new Gson();
                    gstk.set_s(gson.toJson(mcq, MCQ.class));
                    gstk_list.add(gstk);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    continue;
                }
            }
        }
    }

    /**
     * Fetches GV2 price updates for one "|"-joined batch of ids and never returns null: on a null,
     * short, unparsable or otherwise failing response it returns an empty list.
     */
    private static ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> incr_backgroundtask(String ids) {
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> mts = new ArrayList<>();
        String target_url = "https://www.google.com/async/finance_price_updates?yv=2&async=lang:en,country:us,rmids:" + ids;
        try {
            String resp = Net.downloadUrl(new URL(target_url));
            if (resp == null) {
                Log.e(TAG, "null response");
                return mts;
            }
            // Responses under 10 characters are treated as empty, which also guarantees the
            // substring(4) below cannot go out of range.
            if (TextUtils.isEmpty(resp) || resp.length() < 10) {
                Log.e(TAG, "empty response");
                return mts;
            }
            // skip the 4-character prefix before the JSON body
            resp = resp.substring(4);
            Gson gson = new Gson();
            PUS pust = gson.fromJson(resp, PUS.class);
            if (pust == null) {
                Log.e(TAG, "null pust");
                return mts;
            }
            PUS.PriceUpdates pus = pust.getPriceUpdates();
            if (pus == null) {
                Log.e(TAG,"null pus");
                return mts;
            }
            ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> mcqs = pus.getPrice_update();
            // For diagnosis, the exchange tickers of map entries whose id equals the whole ids
            // string are logged; with a multi-id batch, no single entry can match.
            if (mcqs == null) {
                Log.e(TAG,"null mcqs in price_update");
                Log.e(TAG,"st="+ids);
                ArrayList<GV2Ticker> gt_maps = GV2Utils.getMaps(WSMApp.getAppContext());
                for (GV2Ticker gvt : gt_maps) {
                    if (gvt.getMt().equalsIgnoreCase(ids)) {
                        Log.e(TAG,gvt.getE_t());
                    }
                }
                return mts;
            }
            mts.addAll(mcqs);
        } catch (Exception ignore) {
            return mts;
        }
        return mts;
    }

    /**
     * Never returns null: a null response or any exception gives an empty list, and a parsed list
     * is copied into a new one.
     */
    private ArrayList<MCQ> msmn_backgroundtask(String ids) {
        // The ids string is passed through Utils.workaroundForTSEETX before it goes into the URL.
        ids = Utils.workaroundForTSEETX(ids);

        ArrayList<MCQ> mcqs = new ArrayList<>();
        String target_url = "https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType=1d_5M&isETF=false&iseod=False&lang=en-IN&isCS=true&isVol=true&symbols=" + ids;
        try {
            String resp = Net.downloadUrl(new URL(target_url));
            if (resp == null) {
                return mcqs;
            }
            Gson gson = new Gson();
            ArrayList<MCQ> tmp = gson.fromJson(resp, new TypeToken<ArrayList<MCQ>>() {}.getType());
            if (tmp != null) mcqs.addAll(tmp);
        } catch (Exception ignore) { ignore.printStackTrace();}
        return mcqs;
    }

    private void updateSources() {
        tickers = Utils.getAllActiveTickers(context);
        updateSources(tickers);
    }

    /**
     * Sorts each ticker by case-insensitive key. One ticker is skipped entirely, a fixed set of
     * index tickers goes to the v7 list, and one goes to the extra list. Every other ticker goes
     * either to the GV2 ids, when a saved map gives it an id, or to the unmapped set. The same
     * ticker is also added to the MSN list when it converts to an MSN code, so it can be fetched
     * from two sources.
     */
    private void updateSources(ArrayList<String> tickers) {
        ArrayList<GV2Ticker> gt_maps = GV2Utils.getMaps(context);
        for (String e_t : tickers) {
            if (e_t.equalsIgnoreCase("NSE%3AIDFCBANK")) continue;
            if (e_t.equalsIgnoreCase("SES%3A^STI")) { yv7_tickers.add(e_t);continue;}
            if (e_t.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) { extra_tickers.add(e_t);continue;}
            if (e_t.equalsIgnoreCase("INDEXNSE%3ANIFTY") || e_t.equalsIgnoreCase("INDEXNSE%3ANIFTY_50")) { yv7_tickers.add(e_t);continue;}// nifty 50
            if (e_t.equalsIgnoreCase("indexnasdaq%3A.ixic")) { yv7_tickers.add(e_t);continue;}// IXIC
            if (e_t.equalsIgnoreCase("indexdjx%3A.dji")) { yv7_tickers.add(e_t);continue;}// Dow
            if (e_t.equalsIgnoreCase("INDEXSP%3A.inx")) { yv7_tickers.add(e_t);continue;}// S&P 500

            String map_mt = GV2Ticker.getMT(e_t, gt_maps);
            if (TextUtils.isEmpty(map_mt)) {
                bal_tickers.add(e_t); // unmapped, resolved later in get_bal_gv2_tickers
            } else {
                gv2_tickers.add(map_mt);
            }
            String msn_tik = MGCR.G2MF2F(e_t);
            if (!TextUtils.isEmpty(msn_tik)) {
                msn_tickers.add(msn_tik);
            }
        }
    }

    /**
     * Deduplicates and shuffles the tickers, then packs them into strings of max_quote_size items.
     * For example, with a size of 6, eight tickers give "a|b|c|d|e|f" and "g|h|", in shuffled
     * order. The last partial group keeps its trailing separator.
     */
    private static ArrayList<String> getComaSeperatedList(ArrayList<String> tickers2c, String seperator, int max_quote_size) {
        ArrayList<String> out = new ArrayList<>();
        // A single ticker returns the input list itself, with no separator and no copy.
        if (tickers2c.size() == 1)  { return tickers2c;}
        Set<String> tiker_set = new HashSet<>();
        tiker_set.addAll(tickers2c);
        ArrayList<String> tmp_list = new ArrayList<>(); tmp_list.addAll(tiker_set);
        Collections.shuffle(tmp_list);
        tiker_set = null;
        String tmp = "";
        for (int x = 0; x < tmp_list.size(); x++) {
            String my_c = tmp_list.get(x);
            my_c = tmp + my_c;
            // A group is flushed after every max_quote_size-th item (x = 5, 11, …); every other
            // item gets a separator and is carried forward in tmp.
            if (x > 0 && (x + 1) % max_quote_size == 0) {
                out.add(my_c);
                tmp = "";
            } else {
                my_c = my_c + seperator;
                tmp = my_c;
            }
        }
        // An empty input leaves tmp as "", so no group is added and the result is empty.
        if (tmp.length() > 1) {
            out.add(tmp);
        }
        return out;
    }

}
