/*
 * Background task that builds a quote list for one ticker and hands it to the callback on the main
 * thread. It first checks connectivity, then fetches chart-and-quotes JSON for the ticker's
 * converted form and turns each returned MCQ into a gStk tagged with ticker and exchange. When mtk
 * is non-empty and at least one entry was built, it fetches incremental price data for mtk and
 * overwrites change, percent change, last price and update time on the first entry. The callback
 * receives the list, which is empty when an early step bails out.
 */
package net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.PUS;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;

import msnm.MCQ;
import msnm.MGCR;
import msnm.Net;

public class GV2OneTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "wsm/SP/GV2OneT";
    private Context context;
    private String ticker, mtk;
    /**
     * Filled on the background thread and read in onPostExecute; AsyncTask runs those two steps
     * one after the other.
     */
    private ArrayList<gStk> gstk_list = new ArrayList<>();
    GV2OneCallback callback;


    public interface GV2OneCallback {
        void onComplete(ArrayList<gStk> list);
    }
    public GV2OneTask(Context ctx, String ticker, String mtk, GV2OneCallback callback) {
        this.context = ctx;
        this.ticker = ticker;
        this.mtk = mtk;
        this.callback = callback;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (null != callback) {
            callback.onComplete(gstk_list);
        }
    }

    @Override
    protected Void doInBackground(Void... nullArg) {
        background_task();
        return null;
    }

    private void background_task() {
        /*
         * the main net work
         */
        if (!Net.isOnLineBackGround(context)) {
            Log.d(TAG, "no network, skipping");
            return;
        }
        process_msn();
        if (gstk_list.size() == 0) {
            return;
        }

        if (TextUtils.isEmpty(mtk)) {
            return;
        }

        /*
         * step 2 tags
         */
        gStk gstk = gstk_list.get(0);
        // Only mtk is passed, so only the first returned object is used, and it is applied to the
        // first gStk.
        final ArrayList<String> mtagsL = new ArrayList<>();
        mtagsL.add(mtk);
        final ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> obj_list = FullUpdateAllTask.process_incrmentals(mtagsL);
        if (obj_list.size() == 0) {
            return;
        }
        PUS.PriceUpdates.GtickerV2FUpdObj obj = obj_list.get(0);
        gStk updatedStk = update_incr(gstk, obj);
        gstk_list.set(0, updatedStk);
    }

    /**
     * Mutates gstk in place and returns the same object. Fields are applied in the order change,
     * percent, last price, update time, and the method returns at the first empty value. Fields
     * set before that point stay updated and later ones keep their old values; for example, a
     * missing percent change leaves change set but last price untouched.
     */
    private gStk update_incr(gStk gstk, PUS.PriceUpdates.GtickerV2FUpdObj obj) {
        PUS.PriceUpdates.GtickerV2FUpdObj.Price obj_price = obj.getPrice();
        if (null == obj_price) {
            Log.e(TAG, "null obj_price for " );
            return gstk;
        }
        String change, tag_change;
        boolean is_price_change_non_negative = obj_price.isIs_price_change_non_negative();
        String v = obj_price.getPrice_change();
        if (TextUtils.isEmpty(v)) {
            Log.e(TAG, "empty change" );
            return gstk;
        }
        // The sign comes from the flag, so v is used without a sign: v "1.25" with the flag false
        // gives "-1.25" and tag "chr".
        if (is_price_change_non_negative) {
            tag_change = "chg";
            change = "+" + v;
        } else {
            tag_change = "chr";
            change = "-" + v;
        }
        gstk.set_ccol(tag_change);
        gstk.set_change(change);

        /*
         * percent change
         */
        String chp;
        v = obj_price.getPercent_change();
        if (TextUtils.isEmpty(v)) {
            Log.e(TAG, "empty cp" );
            return gstk;
        }
        // Wraps the percent text in parentheses, e.g. "0.8%" becomes "(0.8%)".
        chp = "(" + v + ")";
        gstk.set_cPer(chp);

        /*
        set last price
         */
        v = obj_price.getLast_price();
        if (TextUtils.isEmpty(v)) {
            Log.e(TAG, "empty cp" );
            return gstk;
        }
        gstk.set_last(v);
        /*
        last update
         */
        String lu = obj.getLocalized_last_update_date();
        if (TextUtils.isEmpty(lu)) {
            Log.e(TAG, "empty cp" );
            return gstk;
        }
        gstk.set_lt(lu);

        return gstk;
    }


    /**
     * Adds nothing if the ticker is empty or its MGCR.G2MF2F conversion is empty.
     */
    private void process_msn() {

        if (TextUtils.isEmpty(ticker)) {
            return;
        }
        String flins = MGCR.G2MF2F(ticker);
        if (TextUtils.isEmpty(flins)) {
            return;
        }
        String url = "https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType=1d_5M&isETF=false&iseod=False&lang=en-IN&isCS=true&isVol=true&symbols=" + Utils.workaroundForTSEETX(flins);

        try {
            String response = Net.downloadUrl(new URL(url));
            if (null == response) {
                return;
            }
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MCQ>>() {
            }.getType();
            // The body is parsed as a JSON array of MCQ. A malformed body throws
            // JsonParseException, which is caught below and leaves the list empty.
            ArrayList<MCQ> mcqs = gson.fromJson(response, type);
            if (null == mcqs) {
                Log.e(TAG, "null mcqs");
                return;
            }
            if (mcqs.size() == 0) {
                Log.e(TAG, "0 mcqs");
                return;
            }
            // Each entry is skipped on its own when it lacks a quote or flIns, its mapping is
            // empty, or the mapped text does not split into exactly two parts around "%3A". For
            // example, "EX%3AABC" gives exchange "EX" and ticker "ABC". Per-entry exceptions are
            // swallowed, so one bad entry does not drop the others.
            for (MCQ mcq : mcqs) {
                try {
                    MCQ.MQuote quote = mcq.getQuotes();
                    if (null == quote) {
                        Log.e(TAG, "null quote at ? ");
                        continue;
                    }
                    String flIns = quote.getFlIns();
                    if (TextUtils.isEmpty(flIns)) {
                        Log.e(TAG, "null flins in quote at ? ");
                        continue;
                    }
                    String e_t = MGCR.MFL2GET(flIns);
                    if (TextUtils.isEmpty(e_t)) {
                        Log.e(TAG, "null e_t for  flins= " + flIns);
                        continue;
                    }
                    String[] kv = e_t.split("%3A");
                    if (kv == null) {
                        continue;
                    } else if (kv.length != 2) {
                        Log.e(TAG, "incorrect length, expected - 2, received -" + kv.length + " for " + e_t);
                        continue;
                    }
                    String tik = kv[1];
                    String exchg = kv[0];
                    gStk gstk = MUtils.M2GSTK(mcq);
                    if (null == gstk) {
                        continue;
                    }
                    gstk.set_tik(tik);
                    gstk.set_exchg(exchg);
                    // Keeps the whole MCQ, re-serialized to JSON, on the gStk through set_s.
                    gstk.set_s(new Gson().toJson(mcq, MCQ.class));
                    gstk_list.add(gstk);


                } catch (Exception e) {
                }
            }
        } catch (IOException | JsonParseException e) {
        }
    }


}
