/*
 * Gson model of one news item plus a Volley request that turns the raw list response into a plain
 * JSON array of these items. Y7NewsListRequest decodes the body as UTF-8 and parses it into the
 * Y7Response envelope. It takes Content.result, sorts it newest first and serializes it back with
 * list_type, so listeners can parse the delivered string directly as List<Y7NewsItem>.
 */
package net;

import android.os.Build;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Y7NewsItem {

    private static final String TAG = "Y7NLI";

    public static Comparator<Y7NewsItem> comparator = new Comparator<Y7NewsItem>() {
        @Override
        public int compare(Y7NewsItem o1, Y7NewsItem o2) {
            try {     //descending
                // The difference is cast to int, so a larger providerPublishTime gives a positive
                // result and sorts first.
                return (int) (o2.providerPublishTime - o1.providerPublishTime);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, ""+e.toString());
            }
            return 0;
        }
    };

    /**
     * The shared element type used both to serialize the parsed list and, in Y7NApis, to read it
     * back.
     */
    public static final Type list_type = new TypeToken<List<Y7NewsItem>>(){}.getType();

    @SerializedName("provider_publish_time")
    public long providerPublishTime;

    @SerializedName("tickers")
    public List<String> tickers;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("provider_name")
    public String providerName;

    @SerializedName("rank")
    public int rank;

    @SerializedName("tag")
    public String tag;

    @SerializedName("url")
    public String url;

    @SerializedName("title")
    public String title;

    @SerializedName("imageSet")
    public Object imageSet;

    /**
     * Y7NApis uses this as the key when fetching details; items with an empty id are skipped
     * there.
     */
    @SerializedName("id")
    public String id;

    @SerializedName("timeZoneShortName")
    public String timeZoneShortName;

    @SerializedName("gmtOffSetMilliseconds")
    public long gmtOffSetMilliseconds;

    @SerializedName("timeZoneFullName")
    public String timeZoneFullName;

    @SerializedName("featured")
    public boolean featured;

    @SerializedName("hosted")
    public boolean hosted;

    @SerializedName("summary")
    public String summary;//DETAILS-ONLY FIELD//

    @Override
    public String toString()
    {
        return new Gson().toJson(this, this.getClass());
    }
    public void LogMe(String tag)
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = gson.toJson(this, this.getClass());
        Log.d(tag,""+prettyJson);
    }

    public static class Y7NewsListRequest extends StringRequest
    {
        private Gson gson = new Gson();
        private String tk = "";//DEBUG-ONLY FIELD//
        private Map<String, String> backtrackmaps;

        public Y7NewsListRequest(String _tk, Map<String, String> maps, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            this.tk = _tk;
            this.backtrackmaps = maps;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                String network_response = "";
                // StandardCharsets requires API 19 (KITKAT); older devices use the charset name,
                // whose UnsupportedEncodingException is the only checked failure and becomes a
                // ParseError.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    network_response = new String(response.data,StandardCharsets.UTF_8);
                else
                    network_response = new String(response.data,"UTF-8");

                String parsed_response = parse_network_response(tk, network_response);
                // The cache entry is built from the response headers, so caching follows what the
                // server declares.
                return Response.success(parsed_response, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }

        private String parse_network_response(String tk, String network_response) {
            // Starts as an empty list, so if JSON parsing or reading Content throws, an empty JSON
            // array is delivered instead of an error.
            List<Y7NewsItem> parsed_response = new ArrayList<>();
            Y7Response yr = null;
            try{
                yr = gson.fromJson(network_response, Y7Response.class);
                parsed_response = yr.content.result;

                Collections.sort(parsed_response,comparator);
            }catch (Exception e)
            {
                Log.e(TAG, ""+e.getMessage());
                e.printStackTrace();
            }
            return gson.toJson(parsed_response, list_type);
        }

        /**
         * Mirrors the response envelope; only Content.result is read, while Meta and Featured are
         * parsed but ignored.
         */
        private class Y7Response {
            @SerializedName("Meta")
            Object meta;
            @SerializedName("Content")
            Content content;
            @SerializedName("Featured")
            Featured featured;

            @Override public String toString() { return gson.toJson(this,this.getClass()); }

            private class Content{
                @SerializedName("result")
                List<Y7NewsItem> result;
                @SerializedName("error")
                Object error;
            }
            private class Featured{
                @SerializedName("result")
                List<Object> result;
                @SerializedName("error")
                Object error;
            }
        }
    }

}
