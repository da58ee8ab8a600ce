/*
 * Loads a single stock quote for one ticker by chaining asynchronous Volley requests, and hands
 * the resulting gStk to the callback once every submitted request has finished. start_background
 * first makes sure a KLSE ticker has a cached stock code, fetching it when missing, and then runs
 * the normal path. That path takes the y7 quote and chart requests when YgStkV7 maps the ticker,
 * and otherwise the MSN v2 quote and chart requests. Both end in a price-increment request keyed
 * by mtk. All callbacks share the gstk field and the progress_counter: submitRequest adds one,
 * each listener subtracts one in updateRequest, and follow-up requests are always submitted before
 * the parent's updateRequest, so the count reaches zero only at the end.
 */
package net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import app.WSMApp;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.PUS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import msnm.MGCR;
import msnm.MV2Chart;
import msnm.MV2QuoteSummary;
import msnm.srch.MCQInfo;

import vlib.WSMStringRequest;
import vlib.WSMVolley;

public class GV2OneTaskV2 {
  private static final String TAG = "wsm/SP/GV2OneTV2";

  /**
   * Requests submitted whose listener has not yet run updateRequest; onComplete fires when this
   * drops to zero or below.
   */
  private int progress_counter = 0;
  /**
   * Total requests submitted during the run; it is only ever incremented.
   */
  private int progress_counter_max = 0;

  /**
   * Exchange-prefixed ticker with a URL-encoded colon, for example "KLSE%3APPB"; used as the key
   * for WSMApp.mv2QuoteSummaryMap and passed to the gStk converters.
   */
  private String ticker;
  /**
   * Id sent as rmids in the increment request and compared, ignoring case, with the ticker mid of
   * each returned update.
   */
  private String mtk;

  private GV2OneTaskV2Callback callback;
  /**
   * Maps each resolved MSN v2 symbol back to the ticker it came from; written in process_msn_v2.
   */
  private final Map<String, String> msnv2tk_et = new HashMap<>();
  String mv2Symbol = "";
  private Context context;
  /**
   * Filled by the MSN v2 quote response, gets its chart from the chart response, and is then
   * converted into gstk.
   */
  MV2QuoteSummary mv2QuoteSummary;
  MV2Chart mv2Chart;

  /**
   * constructor
   *
   * @param context used in updates
   * @param ticker ticker + prefix
   * @param mtk web id
   * @param callback handler, can be null : it is not used, just skipped
   */
  public GV2OneTaskV2(Context context, String ticker, String mtk, GV2OneTaskV2Callback callback) {
    // Only stores its arguments; no request is sent until start_background.
    this.context = context;
    this.ticker = ticker;
    this.mtk = mtk;
    this.callback = callback;
  }

  /**
   * Result shared by all callbacks; it stays null until a quote response produces it and is passed
   * to onComplete as it is, so onComplete can receive null when every quote step failed.
   */
  private gStk gstk;

  /**
   * When check_klse returns false, a code fetch is in flight and its listeners call
   * start_background_normal themselves, so returning here keeps the normal path from running
   * twice.
   */
  public void start_background() {
    if (!check_klse()){
      return;
    }

    start_background_normal();

  }

  private void start_background_normal() {
    Log.d(TAG, "GV2V2 background start >>");
    // An empty y7 symbol means no y7 mapping exists for this ticker, so the MSN v2 path is used
    // instead.
    String y7Symbol = YgStkV7.et2y7tk(ticker);

    if (!TextUtils.isEmpty(y7Symbol)){
      process_yv7(y7Symbol, ticker);
    } else {
      process_msn_v2();
    }
  }

  /**
   * Called once from every success and error listener; the callback fires when the last
   * outstanding request has reported back.
   */
  private void updateRequest(String tk) {
    progress_counter--;
    if (progress_counter <= 0) {
      Log.d(TAG, "completed");
      if (callback != null) {
        callback.onComplete(gstk);
      }
    }
  }

  /**
   * Both counters are raised before the request is queued, so a fast response cannot drive the
   * count to zero early.
   */
  private <T> void submitRequest(Request<T> request, String tk) {
    progress_counter++;
    progress_counter_max++;
    WSMVolley.getInstance(context).addToRequestQueue(request);
  }

  /**
   * Only logs; it changes no counter, so a path that ends here before submitting anything never
   * reaches onComplete.
   */
  private void abortRequest(String ticker) {
    Log.e(TAG, "request error/ aborted");
    Log.e(TAG, ticker);
  }

  /**
   * ticker = KLSE%3PPB
   *
   * if bursa cr is empty, fetch bursa cr and come back
   */
  private boolean check_klse() {
    // Upper-casing with Locale.US makes the prefix check case-insensitive, so "klse%3appb" also
    // matches.
    String tkUpper = ticker.toUpperCase(Locale.US);
    if (!tkUpper.startsWith("KLSE%3A")) {
      return true;
    }

    // Fetch KLSE CR
    String tkshort = tkUpper.replaceAll("KLSE%3A", "");
    String crstr = KLSEItem.getKLSECRCode(tkshort);

    // A stored code means the ticker can go straight to the normal path.
    if (!TextUtils.isEmpty(crstr)) {
      return true;
    }

    // The fetch's listeners resume the work, so the caller must stop here.
    start_klse_code_fetch(tkshort);
    return false;
  }

  /**
   * Searches the exchange's stock list for tk; KLSECRRequest turns the body into a JSON array of
   * KLSEItem before this listener sees it.
   */
  private void start_klse_code_fetch(String tk) {
    String tag = "KLSECR/" + tk;
    String url = "https://www.bursamalaysia.com/api/v1/search/stock_list?&lang=EN&limit=5&keyword=" + tk;
    KLSEItem.KLSECRRequest klseReq = new KLSEItem.KLSECRRequest(tk,  url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // The search can return up to five near matches, for example "PPB" and "PPB-WA"; only
            // items whose short_name equals tk, ignoring case, are stored.
            List<? extends KLSEItem> klseList = new Gson().fromJson(response,
                new TypeToken<List<KLSEItem>>(){}.getType());
            if (klseList != null) {
              for (KLSEItem item : klseList) {
                if (item.short_name.equalsIgnoreCase(tk)) {
                  KLSEItem.addKLSECRItem(item);
                }
              }
            }

            // The normal path resumes whether or not a code was stored; it does not re-run
            // check_klse, so a failed lookup cannot loop.
            start_background_normal();

            // Called after start_background_normal has submitted its requests, so the counter
            // stays above zero.
            updateRequest(tag);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "error");
        start_background_normal();
        updateRequest(tag);
      }
    });
    submitRequest(klseReq, tag);
  }


  ////////////////////////////////////////////  Yahoo v7

  private void process_yv7(String ytk, String et) {
    // The crumb parameter is added only when WSMApp.y7Crumb is non-empty.
    String y7URL = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&symbols=" + ytk;
    String tag = "YQ   :" + ytk;
    if (!TextUtils.isEmpty(WSMApp.y7Crumb)) {
      y7URL = y7URL + "&crumb=" + WSMApp.y7Crumb;
    }

    WSMStringRequest stringRequest = new WSMStringRequest(y7URL,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            handle_response_y7multi_quotes(et, ytk, response);
            updateRequest(tag);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse/" + ytk + "\n" + error.toString());
        updateRequest(tag);
      }
    }) {
      // Sends the WebView default user agent, an English language preference and Dnt, and adds the
      // stored cookies only when present.
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        String uagent = WebSettings.getDefaultUserAgent(WSMApp.getAppContext());
        headers.put("User-Agent", "" + uagent);
        headers.put("Accept-Language", "en-US,en;q=0.9");
        headers.put("Dnt", "1");

        if (!TextUtils.isEmpty(WSMApp.y7Cookies)) {
          headers.put("Cookie", WSMApp.y7Cookies);
        } else {
          Log.e(TAG, "{process_yv7}no y7 cookies, skipping");
        }

        return headers;
      }
    };

    // Caching is off, so each call fetches a fresh quote.
    stringRequest.setShouldCache(false);
    submitRequest(stringRequest, tag);
  }

  /**
   * Each missing level of the response logs and returns before gstk is set, so no chart or
   * increment request follows and onComplete gets whatever gstk already held.
   */
  private void handle_response_y7multi_quotes(String et, String ytk, String response) {
    if (TextUtils.isEmpty(response)) {
      Log.e(TAG, "empty response in " + ytk);
      return;
    }

    Y7QRes y7res = new Gson().fromJson(response, Y7QRes.class);

    if (y7res == null || y7res.quoteResponse == null) {
      Log.e(TAG, "null y7 for ");
      Log.e(TAG, "" + ytk);
      return;
    }

    List<YgStkV7> results = y7res.quoteResponse.result;

    if (results == null) {
      Log.e(TAG, "null result for");
      Log.e(TAG, ytk);
      return;
    }
    int siz = results.size();
    if (siz <= 0) {
      Log.e(TAG, "result size=0 for ");

      Log.e(TAG, "" + ytk);
      return;
    }

    // The request names a single symbol, so only the first result is used.
    YgStkV7 v = results.get(0);
    if (v == null) {
      Log.e(TAG, "yg7 null or yg7_symb empty");
      return;
    }

    gstk = v.toGstk(et);
    if (gstk == null) {
      return;
    }

    // Tickers prefixed "TSE%3A" or "CVE%3A" get no increment request; the chart is requested for
    // every ticker.
    if (!et.startsWith("TSE%3A") && !et.startsWith("CVE%3A")) {
      start_incr_gv2(mtk);
    }

    start_y7_chart(ytk);
  }


  ///////////////////////////////   Y7 CHART ////////////////////////////////
  private void start_y7_chart(String y7sym) {
    if (TextUtils.isEmpty(y7sym)){
      return;
    }
    String url = "https://query1.finance.yahoo.com/v8/finance/chart/" + y7sym
        + "?region=US&lang=en-US&includePrePost=false&interval=5m&range=1d";
    String tag = "Y7Cht : " + y7sym;

    Y7ChartRes.Y7ChartRequest req = new Y7ChartRes.Y7ChartRequest(y7sym, url,
        new Response.Listener<String>() {

          @Override
          public void onResponse(String response) {
            // gstk is non-null here because the chart request is only started after gstk has been
            // assigned.
            if (!TextUtils.isEmpty(response)) {
              gstk.set_s(response);
            } else {
              Log.e(TAG, "empty response in Y7Cht");
            }
            updateRequest(tag);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "error response in y7chart");
        updateRequest(tag);
      }
    });

    submitRequest(req, tag);
  }


  ///////////////////////////////////////////// M S N   V2 //////////////////////////////////////////

  private void process_msn_v2() {
    Log.d(TAG, "process_msn_v2 " + ticker);
    // An empty symbol ends the run through abortRequest, with nothing submitted.
    String msn2_symbol = MCQInfo.getMsnV2Symbol(context, ticker);
    if (TextUtils.isEmpty(msn2_symbol)) {
      abortRequest("empty msnt for " + ticker);
      return;
    }
    mv2Symbol = msn2_symbol;

    msnv2tk_et.put(msn2_symbol, ticker);
    String tag = "MSNV2QT  :" + msn2_symbol;

    String urlTmpl = "https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&intents=Quotes,Exchanges,QuoteDetails&apikey=%s&ids=%s";
    // The format fills the API key first and the symbol second, matching the order of the two %s.
    String url = String.format(urlTmpl, WSMApp.MA_KEY, msn2_symbol);
    Log.d(TAG, "" + url);
    StringRequest stringRequest = new StringRequest(url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // The chart request is submitted before updateRequest, so the counter cannot reach
            // zero between the quote and the chart.
            handle_msnV2QuoteResponse(response, msn2_symbol);
            start_msnV2ChartRequest(msn2_symbol);
            updateRequest(tag);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "msg=" + tag);
        Log.e(TAG, "url=" + url);
        Log.e(TAG, "" + error, error);
        updateRequest(tag);
      }
    });
    submitRequest(stringRequest, tag);
  }

  /**
   * Both the success and the error listener call handle_msnv2PostResponse, so a failed chart still
   * produces gstk and the increment request.
   */
  private void start_msnV2ChartRequest(String msn2_symbol) {
    String tag = "MSNV2CHT  :" + msn2_symbol;
    String urlTmpl = "https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&disableSymbol=false&intents=Charts,Exchanges&apikey=%s&ids=%s&type=1D1M&chartflag=2";
    String url = String.format(urlTmpl, WSMApp.MA_KEY, msn2_symbol);
    StringRequest stringRequest = new StringRequest(url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            handle_msnV2ChartResponse(response, msn2_symbol);
            handle_msnv2PostResponse(msn2_symbol);
            updateRequest(tag);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "msg=" + tag);
        Log.e(TAG, "url=" + url);
        Log.e(TAG, "" + error, error);
        handle_msnv2PostResponse(msn2_symbol);

        updateRequest(tag);
      }
    });
    submitRequest(stringRequest, tag);

  }

  /**
   * A response without this symbol keeps any earlier summary; the map entry is keyed by ticker,
   * the same exchange%3Asymbol form GraphObj uses for its lookup.
   */
  private void handle_msnV2QuoteResponse(String response, String msn2_symbol) {
    if (!TextUtils.isEmpty(response)) {
      Map<String, MV2QuoteSummary> mapApi = MV2QuoteSummary.parse_response_one(response);
      Log.d(TAG, "handle_msnV2QuoteResponse/Received, " + mapApi.size());
      Log.d(TAG, "keys=" + mapApi.keySet());

      MV2QuoteSummary mv2QS = mapApi.get(msn2_symbol);

      if (mv2QS != null) {
        this.mv2QuoteSummary = mv2QS;
      }

      WSMApp.mv2QuoteSummaryMap.put(ticker, mv2QuoteSummary);
    }
  }

  /**
   * Copies only the chart onto the existing summary; the catch covers the case where no quote
   * summary was ever set.
   */
  private void handle_msnV2ChartResponse(String response, String msn2_symbol) {
    if (!TextUtils.isEmpty(response)) {
      Map<String, MV2QuoteSummary> mapApi = MV2QuoteSummary.parse_response_one(response);
      Log.d(TAG, "handle_msnV2ChartResponse/Received, " + mapApi.size());

      MV2QuoteSummary mv2QS = mapApi.get(msn2_symbol);

      if (mv2QS == null) { return; }

      if (mv2QS.chart != null) {
        try {
          this.mv2QuoteSummary.chart = mv2QS.chart;
        } catch (Exception e) {
          Log.e(TAG, "" + e, e);
        }
      }
    }
  }

  /**
   * Builds gstk from the summary, which holds the chart when that request succeeded, and then
   * starts the increment request.
   */
  private void handle_msnv2PostResponse(String msn2_symbol) {

    gstk = MUtils.MSNV2_GSTK(mv2QuoteSummary, ticker);
    start_incr_gv2(mtk);
  }

  //////////////////////////////////////////  M S N ////////////////////////////////////////////////////

  private void process_msn() {
    String msnt_raw = MGCR.G2MF2F(ticker);

    if (TextUtils.isEmpty(msnt_raw)) {
      abortRequest("empty msnt");
    }

    String msnt = Utils.workaroundForTSEETX(msnt_raw);

    String msn_url = "https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType=1d_5M&isETF=false&iseod=False"
        + "&lang=en-IN&isCS=true&isVol=true&symbols=" + msnt;
    String tag = "MSN  :" + msnt;

    FullUpdateAllTaskV2.MSN2GSTKRequest msnGReq = new FullUpdateAllTaskV2.MSN2GSTKRequest(msnt,
        msn_url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        handle_msn2gstkresponse(response, msnt);
        updateRequest(tag);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse/MSN/" + msnt + "\n" + error.toString());
        updateRequest(tag);
      }
    });
    submitRequest(msnGReq, tag);
  }

  private void handle_msn2gstkresponse(String response, String msntemp) {
    if (TextUtils.isEmpty(response)){
      Log.e(TAG, "empty response: " + msntemp);
      return;
    }

    ArrayList<gStk> gstk_list = new ArrayList<>();

    ArrayList<gStk> list = new Gson().fromJson(response,
        new TypeToken<ArrayList<gStk>>(){}.getType());

    if (list == null) {
      Log.e(TAG, "null gstk in hmsn2gr");

      return;
    }

    if (list.size() == 0) {
      Log.e(TAG, "0 siz in hmsn2gr");

      return;
    }

    // gstk is assigned before the null check, so a null first element leaves gstk null.
    gStk stk = list.get(0);
    gstk = stk;
    if (stk == null) {
      Log.e(TAG, "gstk parse error");

      return;
    }

    Log.d(TAG, "start_inc: " + mtk);
    start_incr_gv2(mtk);
  }

  ////////////////////////////////////// INCR GV2 ///////////////////////////////////////////

  private void start_incr_gv2(String st) {
    String url = "https://www.google.com/async/finance_price_updates?yv=2&async=lang:en,country:us,rmids:" + st;

    String msg = "INCRGV2:" + st;
    WSMStringRequest asyncRequest = new WSMStringRequest(url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> objs = FullUpdateAllTaskV2.handle_incr_gv2(response, st);
        Log.d(TAG, "gv2 result size=" + objs.size());
        update_incrementals(st, objs);

        updateRequest(msg);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse/" + st + "\n" + error.toString());

        updateRequest(msg);
      }
    });
    asyncRequest.setShouldCache(false);
    submitRequest(asyncRequest, msg);
  }

  //////////////////////////////////  UPDATE CODE ////////////////////////////////////////////////

  private void update_incrementals(String st, ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> results) {
    for(PUS.PriceUpdates.GtickerV2FUpdObj obj : results) {
      String cmp_mid = obj.getTicker_mid();

      if(!cmp_mid.equalsIgnoreCase(mtk)) {
        Log.e(TAG, "incorrect obj " + ticker + ":" + mtk);
        continue;
      }

      update_gstk(gstk, obj);
    }
  }

  /**
   * The sign and colour code follow the non-negative flag, for example change "1.25" with the flag
   * set becomes "+1.25" with "chg", and "-1.25" with "chr" otherwise; percent "0.8%" becomes
   * "(0.8%)". Empty values are logged but still written, so an empty change is stored as "+" or
   * "-".
   */
  private void update_gstk(gStk stk, PUS.PriceUpdates.GtickerV2FUpdObj obj) {
    PUS.PriceUpdates.GtickerV2FUpdObj.Price obj_price = obj.getPrice();

    if (obj_price == null) {
      Log.e(TAG, "null obj_price for ");
      return;
    }

    boolean positive = obj_price.isIs_price_change_non_negative();

    String chg = obj_price.getPrice_change();
    if (TextUtils.isEmpty(chg)) {
      Log.e(TAG, "empty change");
    }
    if (positive) {
      stk.set_ccol("chg");
      chg = "+" + chg;
    } else {
      stk.set_ccol("chr");
      chg = "-" + chg;
    }
    stk.set_change(chg);

    String cp = obj_price.getPercent_change();
    if (TextUtils.isEmpty(cp)) {
      Log.e(TAG, "empty cp");
    }
    cp = "(" + cp + ")";
    stk.set_cPer(cp);

    String last = obj_price.getLast_price();
    if (TextUtils.isEmpty(last)) {
      Log.e(TAG, "empty cp");
    }
    stk.set_last(last);

    String lt = obj.getLocalized_last_update_date();
    if (TextUtils.isEmpty(lt)) {
      Log.e(TAG, "empty cp");
    }
    stk.set_lt(lt);
  }

  public interface GV2OneTaskV2Callback {
    public void onComplete(gStk stk);
  }

}
