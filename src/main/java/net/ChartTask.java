/*
 * Downloads chart images for a list of tickers on a background thread, caches each one when saving
 * is on, and reports them to a listener. The list comes either from a JSON array string given at
 * construction or, for the constructors without tickers, from Utils.getAllActiveTickers when the
 * task runs. doInBackground places selected bitmaps in pendingCharts keyed by list index and
 * publishes that index; onProgressUpdate, on the main thread, removes the bitmap and passes it on,
 * and onPostExecute signals the end. A ticker is skipped whenever GStkBase.isOnLineBackGround
 * reports false.
 */
package net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.jalrovan.worldstockmarket.gf.R;

import helper.GStkBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ChartTask extends AsyncTask<String, Integer, String> {

    private static final String SMALLCHART = "&cht=s";
    private final static String Tag = "wsm/ChartTask";
    ChartTaskListeners listener;
    ArrayList<String> tickers = new ArrayList<>();
    private Context context;
    private Bitmap cbm;
    /**
     * Concurrent map because entries are added on the worker thread and removed on the main
     * thread.
     */
    private final Map<Integer, Bitmap> pendingCharts = new ConcurrentHashMap<>();
    private Bitmap noChart;
    /**
     * When false, downloaded charts are only reported, not written to either cache.
     */
    private boolean save = true;
    private boolean isSourceFile;
    private boolean isSmallChart = false;
    /**
     * Appended unchanged to each chart URL; empty means no period parameter is added.
     */
    private String period = "";

    /**
     * Use ALL tickers source
     */
    public ChartTask(Context context) {
        this.context = context;
        isSourceFile = true;
    }

    public ChartTask(Context context, ChartTaskListeners listener) {
        this.context = context;
        this.listener = listener;
        isSourceFile = true;
    }

    /**
     * Tickers given as a JSON array
     */
    public ChartTask(Context context, String tickers, ChartTaskListeners listener) {
        isSourceFile = false;
        this.context = context;
        this.listener = listener;
        setTickers(tickers);
    }

    public ChartTask(Context context, String tickers, boolean save,String period ,ChartTaskListeners listener) {
        isSourceFile = false;
        this.context = context;
        this.listener = listener;
        this.save = save;
        this.period = period;
        setTickers(tickers);
    }

    /**
     * A string that is not a JSON array is logged and leaves the list empty.
     */
    private void setTickers(final String tickers) {
        try {
            JSONArray allItems = new JSONArray(tickers);
            for (int i = 0; i < allItems.length(); i++) {
                this.tickers.add(allItems.getString(i));
            }
        } catch (JSONException e) {
            Log.e(Tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Decoded on each run and used as the placeholder for the one ticker that has no chart.
        noChart = BitmapFactory.decodeResource(context.getResources(), R.drawable.chart);
        // The loaded list replaces any tickers set before, and onProgressUpdate indexes into this
        // same list.
        if (isSourceFile)
            tickers = Utils.getAllActiveTickers(context);
        for (int i = 0; i < tickers.size(); i++) {
            String ticker = tickers.get(i);
            Bitmap bm = null;
            String imageUrl = "http://www.google.com/finance/chart?q=" + ticker + "&tlf=12" + this.period;
            if (GStkBase.isOnLineBackGround(context)) {
                if (ticker.equalsIgnoreCase("SES%3A^STI")) {
                    // Converts the period for YUtils.getChart: empty becomes "1d", "&p=" is
                    // removed, "max" becomes "my" and the result is lower-cased, e.g. "&p=5Y"
                    // gives "5y".
                    String p = this.period;
                    if (p.isEmpty())
                        p = "1d";
                    bm = YUtils.getChart("^STI", p.replaceAll("&p=", "").replaceAll("max", "my").toLowerCase(Locale.US));
                }else if (ticker.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")){
                    // no chart available for this ticker
                    bm = noChart;
                }
                 else {
                    bm = getImage(imageUrl);
                }
                // A failed download leaves bm null, so that ticker is neither cached nor reported.
                if (bm != null) {
                    if (save) {
                        ChartTaskUtils.saveChartToCache(context, ticker, bm);
                        ChartTaskUtils.saveSmallChartToCache(context, ticker, bm);
                    }
                    // Each published bitmap is held by index for onProgressUpdate. With 3 or more tickers
                    // only indexes 14, 29, 44… are published. For 40 tickers, the last 10 are
                    // cached but never passed to onChartAvailable.
                    cbm = bm;
                    // publish every 15 images, or each one for small lists
                    if (tickers.size() < 3 || i % 15 == 14) {
                        pendingCharts.put(i, bm);
                        publishProgress(i);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Called once with a count of 0, whatever the number of charts found.
        if (listener != null)
            listener.onCompleted(0);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int i = values[0];
        // Removing the entry drops the map's reference to the bitmap once it has been delivered.
        Bitmap bm = pendingCharts.remove(i);
        if (listener != null)
            listener.onChartAvailable(tickers.get(i), bm);
        cbm = null;
    }

    public interface ChartTaskListeners {
        void onCompleted(int count);

        void onChartAvailable(String ticker, Bitmap chart);
    }

    /**
     * Returns null on any connection or decode failure; only the connect time is limited, to 3
     * seconds, and the connection is closed in finally whenever it was opened.
     */
    private Bitmap getImage(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            Log.e(Tag, e.toString());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }
}
