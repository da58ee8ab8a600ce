/*
 * Returns the trend-line bitmap for a stock, caching one bitmap per exchange%3Aticker in
 * WSMApp.maGraphs. Each entry is tagged with the stock's get_lt value, so an entry goes stale once
 * that value changes. GetGraph tries the cache first, then the MV2 chart in
 * WSMApp.mv2QuoteSummaryMap when useMV2Obj is set, then the get_s string parsed as MCQ. A bitmap
 * built either way is stored on the gStk and in the cache.
 */
package net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.gStk;

import msnm.MCQ;
import msnm.MPAChart;
import msnm.MPAChartMV2;

public class GraphObj {
  private static final String TAG = "wsm/GObj";

  Bitmap bm;
  /**
   * The get_lt value the bitmap was drawn for.
   */
  String sign;

  private GraphObj(Bitmap bm, String sign) {
    this.bm = bm;
    this.sign = sign;
  }

  public GraphObj(){

  }

  public static Bitmap GetGraph(Context context, gStk gstk) {
    String exchg = gstk.get_exchg();
    String tk = gstk.get_tik();
    String et = exchg + "%3A" + tk;

    // The last-update string works as the cache tag, so a newer quote misses the cache and the
    // graph is redrawn.
    String interval = gstk.get_lt();

    Bitmap bm = GetGraph(et, interval);

    if (bm != null) {
      return bm;
    }

    if (gstk.useMV2Obj) {
      try {
        bm = MPAChartMV2.getTrendLine(context, WSMApp.mv2QuoteSummaryMap.get(et));
        if (bm != null) {
          gstk.set_graph(bm);
          putGraph(et, gstk.get_lt(), bm);
          return bm;
        }
      } catch (Exception e) {
        Log.e(TAG, "" + e, e);
      }
    }

    try {
      String s = gstk.get_s();

      if (!TextUtils.isEmpty(s)) {

        MCQ cq = new Gson().fromJson(s,
                MCQ.class);

        bm = MPAChart.getTrendLine(context, cq);

        if (bm != null) {
          gstk.set_graph(bm);
          putGraph(et, gstk.get_lt(), bm);
          return bm;
        }

      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }

    return null;
  }

  /**
   * Returns the cached bitmap only when its tag equals lt, ignoring case; otherwise null, so the
   * caller redraws.
   */
  private static Bitmap GetGraph(String exchg_ticker, String lt){
    GraphObj bmo = WSMApp.maGraphs.get(exchg_ticker);

    if (bmo == null || bmo.bm == null) {
      return null;
    }

    if (bmo.sign.equalsIgnoreCase(lt)) {
      return bmo.bm;
    } else {
      return null;
    }
  }

  private static void putGraph(String tk, String lt, Bitmap bm){
    WSMApp.maGraphs.put(tk, new GraphObj(bm, lt));
  }

}
