/*
 * Fetches three NSE mover lists (gainers, losers, most active) as parallel Volley requests and
 * gathers them into one MIndex. fetch builds a fresh MIndex with empty Movers, then start_fetch
 * submits the three requests. Each request parses its JSON on the network thread into its own list
 * of MCQ.MQuote through NSEItem.toMCQ, and its success listener stores that list in the G, L or A
 * slot. progress_counter tracks outstanding requests: submitRequest raises it, each success or
 * error lowers it through updateRequest, and the callback fires at zero. status ends true if at
 * least one list was non-empty.
 */
package net.landefen;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import msnm.MCQ;
import msnm.MIndex;

import vlib.WSMVolley;

public class NSEMoversTask {
    private static final String TAG = "wsm/nsemovers";
    /**
     * One Gson shared by every request; Gson instances may be used across threads.
     */
    private static Gson gson = new Gson();
    private Context context;
    private NSEMoversCallback callback;
    private MIndex mIndex = null;
    private boolean status = false;
    @SerializedName("progress_counter")
    private int progress_counter = 0;
    @SerializedName("progress_counter_max")
    private int progress_counter_max = 0;

    public interface NSEMoversCallback {
        void onListReady(boolean status, MIndex mindex);
    }

    public NSEMoversTask(Context context, NSEMoversCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs once per request, from either its success or its error listener, so the callback
     * follows the last of the three to finish. This assumes all three submitRequest calls have run
     * before any listener does.
     */
    private void updateRequest(String from) {
        progress_counter--;

        if (progress_counter <= 0) {
            if (null != callback) {
                callback.onListReady(status, mIndex);
            }
        }
    }

    /**
     * The request is counted before it enters the shared queue, so the increment is in place
     * before its listener can decrement.
     */
    private <T> void submitRequest(Request<T> request, String from) {
        progress_counter++;
        progress_counter_max++;
        if (null != request) {
            WSMVolley.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Must come before start_fetch, because the listeners dereference mIndex.getMvs(). Resetting
     * status means a rerun reports failure unless one of its own lists arrives.
     */
    public void fetch() {
        mIndex = new MIndex();
        status = false;
        MIndex.Movers mvs = new MIndex.Movers();
        mIndex.setMvs(mvs);
        start_fetch();
    }

    void start_fetch() {
        start_gainers();
        start_loosers();
        start_most_active();
    }

    private static final String url_gainers = "https://www1.nseindia.com/live_market/dynaContent/live_analysis/gainers/niftyGainers1.json";
    private static final String url_loosers = "https://www1.nseindia.com/live_market/dynaContent/live_analysis/losers/niftyLosers1.json";
    private static final String url_most_active = "https://www1.nseindia.com/live_market/dynaContent/live_analysis/most_active/allTopVolume1.json";

    private void start_gainers() {
        // The request fills this same list while parsing, and the listener reads it; the listener
        // does not use the response string.
        final ArrayList<MCQ.MQuote> movers = new ArrayList<>();
        NseMoversRequest request = new NseMoversRequest("G", movers, url_gainers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty list (bad JSON, no data) leaves the G slot unset instead of storing an
                // empty list; the other two listeners follow the same rule.
                if (null != movers && movers.size() > 0) {
                    mIndex.getMvs().setG(movers);
                    status = true;
                }

                updateRequest("G");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error still counts down, so one failed list does not hold back the callback.
                Log.e(TAG, "G" + "\n" + error.toString(), error);
                updateRequest("G");
            }
        });

        submitRequest(request, "G");
    }

    private void start_loosers() {
        final ArrayList<MCQ.MQuote> movers = new ArrayList<>();
        NseMoversRequest request = new NseMoversRequest("L", movers, url_loosers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (null != movers && movers.size() > 0) {
                    mIndex.getMvs().setL(movers);
                    status = true;
                }

                updateRequest("L");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "L" + "\n" + error.toString(), error);
                updateRequest("L");
            }
        });

        submitRequest(request, "L");
    }

    private void start_most_active() {
        final ArrayList<MCQ.MQuote> movers = new ArrayList<>();
        NseMoversRequest request = new NseMoversRequest("A", movers, url_most_active, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (null != movers && movers.size() > 0) {
                    mIndex.getMvs().setA(movers);
                    status = true;
                }

                updateRequest("A");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "A" + "\n" + error.toString(), error);
                updateRequest("A");
            }
        });

        submitRequest(request, "A");
    }

    /**
     * Carries tk and the output list so parsing happens in parseNetworkResponse, before delivery,
     * while the listener receives the raw body.
     */
    private static class NseMoversRequest extends StringRequest {
        private ArrayList<MCQ.MQuote> movers;
        private String tk;

        public NseMoversRequest(String tk, ArrayList<MCQ.MQuote> movers, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            this.tk = tk;
            this.movers = movers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString;
                // The body is always decoded as UTF-8, whatever the response headers say.
                // StandardCharsets needs API 19, so older versions pass the charset name, and only
                // that branch can throw UnsupportedEncodingException.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jsonString = new String(response.data, StandardCharsets.UTF_8);
                } else {
                    jsonString = new String(response.data, "UTF-8");
                }
                // fills movers from the response on the network thread
                jsonString = parse_network_response(tk, jsonString);
                // Delivers the unchanged JSON text, with cache headers taken from the response.
                return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }

        private String parse_network_response(String tk, String jsonString) {
            String JSONResponse = jsonString;

            try {
                // Expects an object with "time" and a "data" array. An empty body makes fromJson
                // return null, and a missing array leaves data null. Either case throws inside the
                // loop and is only logged, so the list can end up empty or partly filled.
                NseMoversRequestResponse response = gson.fromJson(JSONResponse, NseMoversRequestResponse.class);
                for (NSEItem nse_item : response.data) {
                    if (!TextUtils.isEmpty(response.time))
                        nse_item.time = response.time; //used by toMCQ
                    movers.add(nse_item.toMCQ());
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.toString(), e);
            }

            return jsonString;
        }
    }

    /**
     * Envelope of one mover response; its time applies to every row in data.
     */
    private static class NseMoversRequestResponse {
        @SerializedName("time")
        private String time;
        @SerializedName("data")
        private List<NSEItem> data;
    }
}
