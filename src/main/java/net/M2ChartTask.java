/*
 * Fetches chart data for one ticker and period from the MSN finance chart service on a background
 * thread, then renders it as a bitmap and hands it to a callback on the main thread.
 * doInBackground checks connectivity and calls process_msn, which downloads the JSON, parses it
 * into MCQ objects and keeps the first in the mcq field. onPostExecute reads that shared field: it
 * draws the chart only when mcq was set, and it calls the callback even on failure, in which case
 * the bitmap is null.
 */
package net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;

import msnm.MCQ;
import msnm.MPAChart;
import msnm.Net;

public class M2ChartTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "wsm/SP/M2Chart";
    /**
     * Ticker symbol that becomes the symbols query parameter; process_msn replaces it with its
     * rewritten form before building the URL.
     */
    private String mtk;
    private String period;
    /**
     * Written only by process_msn on a successful, non-empty parse; staying null is the failure
     * signal that onPostExecute checks.
     */
    private MCQ mcq;
    private Bitmap bm = null;
    private M2ChartCallback callback;
    private Context context;

    public M2ChartTask(Context context, String mtk, String period, M2ChartCallback callback) {

        this.context = context;
        this.mtk = mtk;
        this.period = period;
        this.callback = callback;
    }

    /**
     * Runs on the main thread after doInBackground, so the chart bitmap is built here rather than
     * in the background step; with no mcq the callback still fires with bm null.
     */
    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        if (mcq != null) {

            this.bm = MPAChart.getChartImage(context, mcq);

        }
        if (callback != null)
            callback.onComplete(period, bm);


    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Offline means no request is made, mcq stays null, and onPostExecute reports a null
        // bitmap.
        if (!Net.isOnLineBackGround(context)) {

            Log.d(TAG, "no network, skipping");
            return null;
        }

        process_msn();


        return null;

    }

    private void process_msn() {

        if (TextUtils.isEmpty(mtk))
            return;

        // Overwrites the field, so mtk holds the rewritten symbol from here on.
        mtk = Utils.workaroundForTSEETX(mtk); // we need to change the exchange name for msn requests

        // The period string goes through unchanged as the chartType value.
        String urlStr = "https://finance-services.msn.com/Market.svc/ChartAndQuotes?" +
                "chartType=" + period + "&isETF=false&iseod=False&lang=en-IN&isCS=true&" +
                "isVol=true&symbols=" + mtk;

        String jsonStr = null;
        try {

            jsonStr = Net.downloadUrl(new URL(urlStr));

            if (jsonStr == null)
                return;

            Type type = new TypeToken<ArrayList<MCQ>>() {
            }.getType();

            // The response is expected to be a JSON array; only its element type is fixed here.
            ArrayList<MCQ> mcqs = new Gson().fromJson(jsonStr, type);

            if (mcqs == null) {
                Log.e(TAG, "null mcqs");
                return;
            }

            if (mcqs.size() == 0) {
                Log.e(TAG, "0 mcqs");
                return;
            }

            // Only the first element is charted; any further results are ignored.
            mcq = mcqs.get(0);


        } catch (IOException | JsonParseException e) {

            // IOException and JSON parse failures are handled; mcq then stays null and the callback receives a null
            // bitmap.
            e.printStackTrace();

            Log.e(TAG, e.toString());
        }

    }

    /**
     * callback when the whole thing is completed
     */
    public interface M2ChartCallback {

        /**
         * Called with the same period the task was created with, so one callback can tell several
         * period requests apart; bm is null when nothing could be charted.
         */
        void onComplete(String period, Bitmap bm);
    }
}
