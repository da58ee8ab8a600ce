/*
 * Static network helpers. They check connectivity, with a slower reachability fallback meant for
 * background threads, and they fetch a quote or an image over HTTP. CheckNetwork runs the
 * reachability check on the AsyncTask thread pool and reports the result to a listener on the main
 * thread. Every helper reports failure as false or null rather than throwing.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class GStkBase {

    private static final String TAG = "wsm/" + "GStkBase";

    /**
     * Requires that the active network exists, is available, and is connected or connecting. Any
     * runtime failure while asking, including a missing connectivity service, gives false.
     */
    public static boolean isOnline(Context context) {

        boolean b;
        try {
            ConnectivityManager conMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            b = (conMgr.getActiveNetworkInfo() != null)
                    && (conMgr.getActiveNetworkInfo().isAvailable())
                    && (conMgr.getActiveNetworkInfo().isConnectedOrConnecting());
            return b;
        } catch (NullPointerException ne) {
            Log.e(TAG, ne.toString());
            ne.printStackTrace();
            return false;
        } catch (RuntimeException re) {
            Log.e(TAG, re.toString());
            re.printStackTrace();
            return false;
        }
    }

    /**
     * A connectivity-manager "true" is trusted straight away. Otherwise the host is resolved and
     * probed with a 50 ms timeout, which does network I/O and so must not run on the main thread.
     */
    public static boolean isOnLineBackGround(Context context) {
        // call from background thread only, otherwise NetworkOnMainThreadException
        if (isOnline(context)) return true;
        try {
            return InetAddress.getByName("www.google.com").isReachable(50);
        } catch (IOException | NetworkOnMainThreadException ex) {
            return false;
        }
    }

    /**
     * The tickers argument is appended verbatim to the query string, so the caller must supply it
     * already encoded. A bad URL, a failed open, bad JSON or a failed quote build each give null.
     */
    public static gStk getTicker(String tickers) {

        String URLtiker =
                "http://finance.google.com/finance/info?infotype=infoquoteall&q=";
        StringBuilder JChars;
        BufferedReader in;
        String line;
        URL gUrl;
        JSONObject jObject;

        URLtiker += "" + tickers;
        try {
            gUrl = new URL(URLtiker);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            in = new BufferedReader(new InputStreamReader(gUrl.openStream()), 8192);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        JChars = new StringBuilder();
        try {
            // Lines are joined with no separators. A read error midway keeps what was read, and
            // parsing still goes ahead.
            while ((line = in.readLine()) != null) {
                JChars.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The response has a four-character prefix before its JSON body, which must be stripped
        // for JSONObject to parse it.
        JChars.delete(0, 4); // remove first 4 characters, unwanted.
        try {
            jObject = new JSONObject(JChars.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (IOException ce) {
                ce.printStackTrace();
            }
            return null;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return new gStk(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static Bitmap getImage(String url) {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            bm = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception ex) {
            // connection errors are ignored, null is returned
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return bm;
    }


    public static class CheckNetwork {

        public interface CheckNetworkListener {
            void isReachable(boolean reachable);
        }

        private CheckNetworkListener listener;
        private Context context;

        public CheckNetwork(Context context, CheckNetworkListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The check runs on the thread pool, and onPostExecute delivers the result on the main
         * thread, so the listener may update views.
         */
        public void check() {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return isOnLineBackGround(context);
                }

                @Override
                protected void onPostExecute(Boolean reachable) {
                    super.onPostExecute(reachable);

                    if (listener != null)
                        listener.isReachable(reachable);
                }
            };
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException rje) {
                rje.printStackTrace();
                Log.e(TAG, rje.toString());
                // When the pool refuses the task, the listener is told the network is reachable,
                // so callers carry on instead of waiting.
                if (listener != null)
                    listener.isReachable(true);
            }
        }
    }
}
