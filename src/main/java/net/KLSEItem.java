/*
 * Keeps a list that maps KLSE short names to stock codes and their reverse, stored as a JSON array
 * in private SharedPreferences. Each lookup reads and parses the whole stored list. addKLSECRItem
 * loads it, skips duplicates, appends and writes it back. KLSECRRequest fetches the exchange's
 * search response and reduces it to a JSON array of KLSEItem, ready for a listener to parse and
 * pass matches to addKLSECRItem.
 */
package net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import vlib.WSMStringRequest;

public class KLSEItem {
  private static final String TAG = "wsm/sp/klseitem";

  @SerializedName("stock_code")
  String stock_code;

  @SerializedName("name")
  String name;

  @SerializedName("short_name")
  String short_name;

  /**
   * for gson
   */
  public KLSEItem() { }

  public KLSEItem(String stock_code, String name, String short_name) {
    this.stock_code = stock_code;
    this.name = name;
    this.short_name = short_name;
  }

  @Override
  public String toString() {
    return "" + new Gson().toJson(this, this.getClass());
  }

  /**
   * Preference file and key that hold the JSON array of stored items.
   */
  private static final String PREFS_FILE_KLSE_CR = "wsm_klse_cr";
  private static final String PREFS_FILE_KLSE_CR_KEY = "cr";


  /**
   * An item counts as a duplicate only when both short_name and stock_code match, ignoring case; a
   * duplicate returns without writing.
   */
  static void addKLSECRItem(KLSEItem item){
    List<KLSEItem> ls = getKLSECRList();
    //dups?
    for(KLSEItem cmp : ls) {
      if (cmp.short_name.equalsIgnoreCase(item.short_name)
          && cmp.stock_code.equalsIgnoreCase(item.stock_code)) {
        return;
      }
    }

    ls.add(item);
    saveKLSECRList(ls);
  }

  /**
   * Returns the stock_code of the first item whose short_name matches, ignoring case, or null for
   * empty input or no match.
   */
  static String getKLSECRCode(String shortname){
    if (TextUtils.isEmpty(shortname)){
      return null;
    }

    List<KLSEItem> ls = getKLSECRList();

    for(KLSEItem item : ls) {
      if (item.short_name.equalsIgnoreCase(shortname)) {
        return item.stock_code;
      }
    }
    return null;
  }

  /**
   * Reverse lookup: the short_name of the first item whose stock_code matches, ignoring case, or
   * null.
   */
  static String getKLSECRticker(String stockcode) {
    if (TextUtils.isEmpty(stockcode)) {
      return null;
    }

    List<KLSEItem> ls = getKLSECRList();

    for(KLSEItem item : ls) {
      if (item.stock_code.equalsIgnoreCase(stockcode)) {
        return item.short_name;
      }
    }
    return null;
  }

  /**
   * A missing preference defaults to "[]", giving an empty list; if parsing throws, the new empty
   * list created above is returned.
   */
  private static List<KLSEItem> getKLSECRList() {
    Context context = WSMApp.getAppContext();
    List<KLSEItem> ls = new ArrayList<>();
    String shfc = context.getApplicationContext().getSharedPreferences(PREFS_FILE_KLSE_CR, Context.MODE_PRIVATE)
        .getString(PREFS_FILE_KLSE_CR_KEY, "[]");
    try {
      ls = new Gson().fromJson(shfc, new TypeToken<List<KLSEItem>>(){}.getType());
    } catch (Exception e){
      Log.e(TAG, "" + e.toString());
      e.printStackTrace();
    }

    return ls;
  }

  /**
   * apply() writes the preference asynchronously, while the in-memory SharedPreferences already
   * holds the new value for the next read.
   */
  private static void saveKLSECRList(List<KLSEItem> itemList) {
    Context context = WSMApp.getAppContext();
    String sst = new Gson().toJson(itemList, new TypeToken<List<KLSEItem>>(){}.getType());
    context.getApplicationContext().getSharedPreferences(PREFS_FILE_KLSE_CR, Context.MODE_PRIVATE)
        .edit().putString(PREFS_FILE_KLSE_CR_KEY, sst).apply();
  }

  public static class KLSECRRequest extends WSMStringRequest {
    private String tk = "";

    public KLSECRRequest(String tk, String url, Response.Listener<String> listener, Response.ErrorListener errorlistener) {
      super(url, listener, errorlistener);
      this.setShouldCache(false);
      this.tk = tk;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
      try {
        String jsonString;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          jsonString = new String(response.data,
              StandardCharsets.UTF_8);
        } else {
          jsonString = new String(response.data,
              "UTF-8");
        }

        return Response.success(parse_network_response(this.tk, jsonString),
            HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        return Response.error(new ParseError(e));
      }
    }

    /**
     * Returns the data array re-serialized as JSON, or null when the body, the parsed object or
     * its data is missing; a listener that parses null with Gson gets no list.
     */
    private String parse_network_response(String tk, String jsonResp) {
      if (TextUtils.isEmpty(jsonResp)) {
        Log.e(TAG, "null/empty response");
        return null;
      }

      Gson gson = new Gson();
      KLSEResponse klseResp = gson.fromJson(jsonResp, KLSEResponse.class);

      if (klseResp == null) {
        Log.e(TAG, "null list");
        return null;
      }

      List<KLSEItem> list = klseResp.data;
      if (list == null) {
        Log.e(TAG, "null list");
        return null;
      }

      return gson.toJson(list, new TypeToken<List<KLSEItem>>(){}.getType());
    }

    /**
     * Shape of the search response; only data is turned into the result.
     */
    private static class KLSEResponse {
      @SerializedName("total")
      int total;

      @SerializedName("data")
      List<KLSEItem> data;
    }
  }


}
