/*
 * Fetches article body HTML for a set of content uuids and hands the caller a uuid-to-HTML map.
 * fetch first takes any body already in WSMVolley's local cache, then asks the remote content API
 * once for all the rest. Parsing the reply with the registered Gson adapters stores each new body
 * both in the map and in the local cache. Each request object owns its map, which onMapsReady
 * receives after the cache pass or after the network reply; network failures go to ErrorResponse
 * instead.
 */
package net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vlib.WSMVolley;

public class Y7FDDRequest {
    private static final String Y7DDBASE = "https://finance.yahoo.com/_finance_doubledown/api/resource/content";
    /**
     * The request URL is the base, then this semicolon-separated option string ending in uuids=,
     * then the URL-encoded JSON array of ids, then ? and the query parameters.
     */
    private static final String Y7DDBASE_EP0 = ";fetchNewAttribution=true;getDetailView=true;getFullLcp=false;imageResizer=null;site=finance;ssEP=finance-yql.media.yahoo.com@v2/finance/news/slingstone/;useSlingstoneLcp=true;uuids=";
    private static final String Y7DDBASE_PARAMS = "device=smartphone&ecma=modern&lang=en-US&partner=none&region=US&site=finance&ver=0.102.3834&returnMeta=true";

    /**
     * Gson shape of the reply; only data.items is read, and each item is later rendered to HTML by
     * y7fddUtils.getBodyHtml.
     */
    public static class Y7FDDResponse {
        @SerializedName("meta")
        public Meta meta;

        @SerializedName("data")
        public Data data;

        private static class Meta {

        }

        private static class Data {
            @SerializedName("items")
            public List<Y7fddItem> items;
        }

    }

    public final static Type maps_type = new TypeToken<Map<String, Y7fddItem>>(){}.getType();
    public final static Type maps_type_body = new TypeToken<Map<String, String>>(){}.getType();

    private static final String TAG = "wsm/y7fddi/Y7FDDRequest";

    private List<String> ids = new ArrayList<>();
    private Map<String, Y7fddItem> maps = new HashMap<>();
    private Map<String, String> maps_body_items = new HashMap<>();
    /**
     * The registered adapters tell Gson how to build body items, covers and slideshow photos
     * inside each Y7fddItem.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Y7fddItem.BodyItem.class, new Y7fddItem.BodyItemElementAdapter())
            .registerTypeAdapter(Y7fddItem.Cover.class, new Y7fddItem.CoverElementAdapter())
            .registerTypeAdapter(Y7fddItem.Cover.Cover_SlideShow.Cover_Slideshow_Photos.class,
                    new Y7fddItem.CoverSlideShowPhotosElementAdapter())
            .create();
    private Context context;
    private Y7FDDRequestCallback callback;

    public Y7FDDRequest(Context context, List<String> ids, Y7FDDRequestCallback callback) {
        this.context = context;
        this.ids = ids;
        this.callback = callback;
    }

    /**
     * Single-id form: adds the id to the instance's own initially empty list.
     */
    public Y7FDDRequest(Context context, String id, Y7FDDRequestCallback callback) {
        this.context = context;
        ids.add(id);
        this.callback = callback;
    }

    // (quick-fetch-api)
    public static void fetchItems(Context context, String uuid, Y7FDDRequestCallback callback) {
        // Each call builds a fresh request, so its map starts empty.
        new Y7FDDRequest(context, uuid, callback).fetch();
    }
    // (quick-fetch-api)
    public static void fetchItems(Context context, List<String> uuids, Y7FDDRequestCallback callback) {
        new Y7FDDRequest(context, uuids, callback).fetch();
    }

    // fetch items: cached bodies are served locally, the rest are requested
    private void fetch() {
        // With no ids, the empty map is delivered straight away.
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onMapsReady(maps_body_items);
                return;
            }
        }
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            try {
                // Ids whose cached body is non-empty are served locally. A cache read error is
                // logged and that id is fetched instead.
                String need_body = WSMVolley.getBodyFromLocalCache(context, id);
                if (!TextUtils.isEmpty(need_body)) {
                    maps_body_items.put(id, need_body);
                    continue;
                }
            } catch (Exception e) {
                Log.e(TAG, "cache body Error/" + id + "\n" + e.toString(), e);
            }
            missing.add(id);
        }
        // When every id came from the cache, no network request is made.
        if (missing.size() == 0) {
            if (callback != null) {
                callback.onMapsReady(maps_body_items);
                return;
            }
        }
        // Only the missing ids are sent. For ids a and b, Gson gives ["a","b"], which URL-encoding
        // turns into %5B%22a%22%2C%22b%22%5D.
        String json_ids = this.gson.toJson(missing);
        try {
            json_ids = URLEncoder.encode(json_ids, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "" + uee.toString(), uee);
        }
        String request_url = Y7DDBASE + Y7DDBASE_EP0 + json_ids + "?" + Y7DDBASE_PARAMS;
        StringRequest request = new StringRequest(request_url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        // The response string is always empty. The map was already filled by
                        // parseNetworkResponse, which Volley runs on its worker thread before
                        // delivering to this listener, so the map holds both cached and newly
                        // fetched bodies.
                        if (callback != null) {
                            callback.onMapsReady(maps_body_items);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.ErrorResponse(error);
                }
            }
        }) {
            // Items that are null, lack a uuid, or render to empty HTML are skipped, and an
            // exception on one item is logged while the loop moves on. A failure on the whole
            // reply is logged too, and the listener still fires with whatever the map holds.
            private String parse_network_response(String rs) {
                try {
                    Y7FDDResponse y7FDDResponse = gson.fromJson(rs, Y7FDDResponse.class);
                    for (Y7fddItem i : y7FDDResponse.data.items) {
                        try {
                            if (i == null)
                                continue;

                            if (!TextUtils.isEmpty(i.uuid)) {
                                String html = y7fddUtils.getBodyHtml(i);
                                if (!TextUtils.isEmpty(html)) {
                                    maps_body_items.put(i.uuid, html);
                                    WSMVolley.putBodyIntoLocalCache(context, i.uuid, html);
                                }
                            }
                        } catch (Exception innerx) {
                            Log.e(TAG, "pnr/for y7i: " + innerx.toString(), innerx);
                            Log.e(TAG, "" + i.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "pnr with data:\n" + rs, e);
                    Log.e(TAG, "" + e.toString());
                }
                return "";
            }
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Before KITKAT the charset is looked up by name, and a failure there becomes
                    // a ParseError for the error listener.
                    final int sdk_version = Build.VERSION.SDK_INT;
                    if (sdk_version >= Build.VERSION_CODES.KITKAT)
                        parsed = new String(response.data, StandardCharsets.UTF_8);
                    else
                        parsed = new String(response.data, "UTF-8");
                    String ret = parse_network_response(parsed);
                    return com.android.volley.Response.success(ret, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return com.android.volley.Response.error(new ParseError(e));
                }
            }
        };
        // The request is queued on the shared WSMVolley queue, so fetch returns before any reply
        // arrives.
        WSMVolley.getInstance(context).addToRequestQueue(request);
    }

    // INTERFACE
    public interface Y7FDDRequestCallback {
        /**
         * Receives the uuid-to-HTML map of every body found in the cache or fetched.
         */
        void onMapsReady(Map<String, String> payload_string);
        /**
         * Called with Volley's error when the network request fails; no map is delivered in that
         * case.
         */
        void ErrorResponse(VolleyError error);
    }
}
