/*
 * Models a chart response as a Gson object and provides the Volley request that fetches it.
 * Y7ChartRequest decodes the body as UTF-8 and maps it onto Y7ChartRes. It then takes the first
 * element of chart.result, typed as a spark entry from Y7SparcRes, and passes the string that
 * toMCQ2 produces to the listener.
 */
package net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import app.WSMApp;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vlib.WSMStringRequest;

public class Y7ChartRes {
    private static final String TAG = "wsm/y7ChartRes";

    /**
     * Renders the whole object as pretty-printed JSON through Gson reflection.
     */
    @Override
    public String toString() {
        String msg = "";
        Gson gson = new GsonBuilder()
                .setPrettyPrinting().create();
        msg = gson.toJson(this, Y7ChartRes.class);
        return msg;
    }
    @SerializedName("chart")
    private chart chart;

    public static class chart {
        @SerializedName("result")
        ArrayList<Y7SparcRes.spark.Y7Spark> result;
        @SerializedName("error")
        Object error;
    }

    public static class Y7ChartRequest extends WSMStringRequest {
        String tk = "";

        public Y7ChartRequest(String tk, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            // Responses are not stored in Volley's cache, so each chart request goes to the
            // network.
            setShouldCache(false);
            this.tk = tk;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "" + WebSettings.getDefaultUserAgent(WSMApp.getAppContext()));
            return headers;
        }

        @Override
        protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            // StandardCharsets exists from KITKAT on. Older releases look the charset up by name,
            // which can throw UnsupportedEncodingException; that becomes a ParseError.
            try {final int sdk_version = Build.VERSION.SDK_INT;
                if (sdk_version>=Build.VERSION_CODES.KITKAT)
                    parsed = new String(response.data, StandardCharsets.UTF_8);
                else
                    parsed = new String(response.data, "UTF-8");
                String ret = parse_y7chart_network_response(parsed);
                return com.android.volley.Response.success(ret, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return com.android.volley.Response.error(new ParseError(e));
            }
        }

        /**
         * Returns null for an empty body, a null or empty result list, or a null first entry, and
         * a null string still reaches the listener as a success. Entries after the first are
         * ignored.
         */
        private String parse_y7chart_network_response(String rs) {
            {
                if (TextUtils.isEmpty(rs))
                    return null;
                String responseData = rs;
                Gson gson = new Gson();
                Y7ChartRes y7chartres = gson.fromJson(responseData, Y7ChartRes.class);
                ArrayList<Y7SparcRes.spark.Y7Spark>
                        result = y7chartres.chart.result;
                if (result != null) {
                    if (result.size() > 0) {
                        Y7SparcRes.spark.Y7Spark spark = result.get(0);
                        if (spark != null) {
                            return spark.toMCQ2();
                        }
                    } else {
                        Log.e(TAG, "result size = 0");
                    }
                } else {
                    Log.e(TAG, "null result");
                }
                return null;
            }
        }
    }
}
