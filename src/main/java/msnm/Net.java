/*
 * Provides network helpers: a connectivity check that runs off the main thread and reports through
 * a listener, and a blocking HTTPS GET that returns the body as text. CheckNetwork.check runs
 * isOnLineBackGround on the AsyncTask thread pool and hands the result to the listener in
 * onPostExecute on the main thread. downloadUrlWithUserAgent opens the connection and can add
 * browser-like headers plus the shared cookie string from WSMApp. It rejects non-200 responses and
 * reads a capped number of characters through readStream.
 */
package msnm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.webkit.WebSettings;

import app.WSMApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Net {

    private final static String TAG= "wsm/SP/VLIB/Net";

    public static class CheckNetwork {

        private CheckNetworkListener listener;
        private Context context;

        public interface CheckNetworkListener {
            void isReachable(boolean reachableStatus);
        }

        public CheckNetwork(Context context, CheckNetworkListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Each call starts a new task. The listener may be null, in which case the result is
         * discarded.
         */
        public void check() {

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {

                    return isOnLineBackGround(context);
                }

                @Override
                protected void onPostExecute(Boolean result) {

                    super.onPostExecute(result);

                    if (listener!=null) listener.isReachable(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Looks only at the active network the ConnectivityManager reports, without sending any
     * traffic. A missing service or any runtime error counts as offline.
     */
    private static boolean isOnline(Context context) {

        try {

            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
                    && conMgr.getActiveNetworkInfo().isConnectedOrConnecting();

        } catch (NullPointerException e) {

            e.printStackTrace();

        } catch (RuntimeException e) {

            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true at once when a network is active; otherwise it probes a host with a 50 ms
     * reachability timeout. The call blocks. On the main thread the probe's
     * NetworkOnMainThreadException is caught and reported as unreachable.
     */
    public static boolean isOnLineBackGround(Context context) {

        if(isOnline(context))
            return true;

        boolean isReachable;

        try {
            InetAddress address = InetAddress.getByName("www.google.com");
            isReachable = address.isReachable(50);

        } catch(IOException | NetworkOnMainThreadException ex) {
            isReachable= false;
        }

        return isReachable;
    }

    public static String downloadUrl(URL url) throws IOException {

        return downloadUrlWithUserAgent(url, false, false);
    }

    /**
     * The URL must use HTTPS, since the connection is cast to HttpsURLConnection. Headers are
     * added only when allowUserAgent is true. The language and Dnt headers are sent with a
     * non-empty default user agent, and the cookie header whenever the shared cookie string is
     * non-empty.
     */
    public static String downloadUrlWithUserAgent(URL url, boolean allowUserAgent, boolean allowAddCookie) throws IOException {

        // Maximum number of characters to read
        final int MAX_CONTENT_LENGTH = 524288;
        String result = null;
        InputStream is = null;
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(12000  /* milliseconds */);
            conn.setConnectTimeout(5000 /* milliseconds */);

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            if(allowUserAgent) {
                String ua = WebSettings.getDefaultUserAgent(WSMApp.getAppContext());
                if(!TextUtils.isEmpty(ua)) {
                    conn.setRequestProperty("User-Agent", ua);
                    conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
                    conn.setRequestProperty("Dnt", "1");
                }

                if(! TextUtils.isEmpty(WSMApp.y7Cookies))
                    conn.setRequestProperty("Cookie",WSMApp.y7Cookies);
            }

            // Starts the query
            conn.connect();

            // Any status other than 200 ends the call with an IOException carrying the code. The
            // finally block still closes the stream and disconnects.
            int response = conn.getResponseCode();

            if(response!=HttpsURLConnection.HTTP_OK) {

                throw new IOException("HTTP error code: " + response);
            }

            is = conn.getInputStream();
            // Convert the InputStream into a string
            if (is != null) {

                result = readStream(is, MAX_CONTENT_LENGTH);
            }

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {

            if (is != null)
                is.close();

            if(conn!=null)
                conn.disconnect();
        }

        return result;
    }

    private static String readStream(InputStream stream, int maxReadSize) throws IOException, UnsupportedEncodingException {

        Reader reader;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[maxReadSize];
        int readSize;
        StringBuffer buffer = new StringBuffer();
        // Reads UTF-8 characters in chunks until the budget reaches zero, trimming the last chunk
        // to fit. Example: with a 524288 limit and a 600000-character body, the returned text
        // holds exactly the first 524288 characters.
        while (((readSize = reader.read(rawBuffer)) != -1) && maxReadSize > 0) {

            if (readSize > maxReadSize)
                readSize = maxReadSize;

            buffer.append(rawBuffer, 0, readSize);
            maxReadSize -= readSize;
        }

        return buffer.toString();
    }
}
