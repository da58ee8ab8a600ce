/*
 * Fetches quote data and chart images over HTTP and turns them into gStk objects or Bitmaps.
 * getYTicker sends a non-null symbol to getYTickerCSV, which reads the whole CSV reply into one
 * string for convertCSVtoObj2. That method splits the reply into exactly 46 comma fields, formats
 * the numbers, builds a gStk, and round-trips it through JSON to add four more keys. The other
 * branch reads a JSON reply and cuts the quote object out by string search for YgStk. Failures are
 * logged and return null, and every call blocks on the network.
 */
package net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class YUtils {

  private static final String Tag = "wsm/YUtils";

  /**
   * code and range are concatenated into the URL without encoding; the image size is fixed at
   * 274x130.
   */
  public static Bitmap getChart(String code, String range) {
    String imageUrl = "https://chart.finance.yahoo.com/instrument/1.0/"
    + code + "/chart;range=" + range + "/image;size=274x130?region=US&lang=en-US&scheme=gsbeta";

    return getImage(imageUrl);
  }
  
  private static Bitmap getImage(String downloadUrl) {

    Bitmap result = null;
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(downloadUrl);
      urlConnection = (HttpURLConnection) url.openConnection();
      // Only the connect step is bounded, at 3000 ms; no read timeout is set.
      urlConnection.setConnectTimeout(3000);

      // create the bitmap from url
      InputStream in = urlConnection.getInputStream();
      // decodeStream returns null for data it cannot decode, so result can be null even without an
      // exception.
      result = BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      // a failed download yields no bitmap
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return result;
  }

  /**
   * Turns an M/D/YYYY date into "Mon D,"; any other input is returned unchanged.
   */
  private static String getDateString(String s) {
    // "3/14/2017" becomes "Mar 14,", with the year dropped. A month outside 1 to 12 stays as
    // digits, so "13/1/2017" gives "13 1,", and input without exactly three parts is returned
    // unchanged.
    String[] ar = s.split("/");
    if (ar.length == 3) {
      String m = ar[0];
      if (m.equalsIgnoreCase("1"))
        m = "Jan";
      else if (m.equalsIgnoreCase("2"))
        m = "Feb";
      else if (m.equalsIgnoreCase("3"))
        m = "Mar";
      else if (m.equalsIgnoreCase("4"))
        m = "Apr";
      else if (m.equalsIgnoreCase("5"))
        m = "May";
      else if (m.equalsIgnoreCase("6"))
        m = "June";
      else if (m.equalsIgnoreCase("7"))
        m = "July";
      else if (m.equalsIgnoreCase("8"))
        m = "Aug";
      else if (m.equalsIgnoreCase("9"))
        m = "Sep";
      else if (m.equalsIgnoreCase("10"))
        m = "Oct";
      else if (m.equalsIgnoreCase("11"))
        m = "Nov";
      else if (m.equalsIgnoreCase("12"))
        m = "Dec";
      s = m + " " + ar[1] + ",";
    }
    return s;
  }

  private static gStk convertCSVtoObj2(String v) {
    // Quotes are removed before splitting, so a comma inside a quoted value adds a field and trips
    // the length check below.
    v = v.replaceAll("\"", "");
    String[] ar = v.split(",");
    int l = ar.length;
    if (l < 46) {
      Log.e(Tag, "error rst len: " + l + "\n" + v);
      return null;
    } else if (l > 46) {
      Log.e(Tag, "TODO:" + v);
      return null;
    }
    // A change field of "-0.5" gives "chr"; anything without a leading minus gives "chg".
    String chgType = ar[7].startsWith("-") ? "chr" : "chg";
    String last = ar[5];
    try {
      Double lt = Double.parseDouble(last);
      // "1234.5" becomes "1,234.50"; a non-numeric value such as "N/A" is logged and kept raw.
      last = (new DecimalFormat("#,##0.00").format(lt));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      Log.e(Tag, e.toString());
    }
    String chg = ar[7];
    try {
      Double dd = Double.parseDouble(chg);
      chg = (new DecimalFormat("#,##0.00").format(dd));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      Log.e(Tag, e.toString());
    }
    String chr = ar[9];
    // "+1.234%" has its first and last characters stripped to "1.234", giving "1.23%". Values
    // without a leading plus, or of two characters or fewer, stay as they are.
    if (chr != null && chr.length() > 2 && chr.startsWith("+")) {
      String chrNumber = chr.substring(1, chr.length() - 1);
      try {
        Double dd = Double.parseDouble(chrNumber);
        chr = (new DecimalFormat("#,##0.00").format(dd)) + "%";
      } catch (NumberFormatException e) {
        e.printStackTrace();
        Log.e(Tag, e.toString());
      }
    }
    gStk stk = new gStk(
      ar[0], ar[1],
      ar[3], last,
      "", chg, chr,
      chgType,
      ar[13], ar[15],
      ar[11],
      ar[23], ar[25]
      );
    stk.set_mc(ar[27]);
    stk.set_pe(ar[29]);
    stk.set_eps(ar[31]);

    stk.set_avvo(ar[43]);
    stk.set_shares(ar[45]);

    // "4:00pm" becomes "4:00PM".
    String lt = ar[21].replaceAll("am", "AM").replaceAll("pm", "PM");
    String d = getDateString(ar[19]);
    // The offset is appended as text only, for example "Mar 14, 4:00PM GMT+8"; no time conversion
    // happens.
    d = d + " " + lt + " GMT+8";

    // create json string from gstk:
    String s = DataTaskUtils.getJSONStringFromObj(stk);
    try {
      JSONObject jsObj = new JSONObject(s);
      jsObj.put("lt", d);
      jsObj.putOpt("vo", ar[17]);
      jsObj.putOpt("hi52", ar[39]);
      jsObj.putOpt("lo52", ar[41]);
      stk = new gStk(jsObj);
      return stk;
    } catch (JSONException e) {
      e.printStackTrace();
      // On a JSON failure the first gStk is returned without the four added keys.
      return stk;
    }
  }

  public static gStk getYTickerCSV(String symbol) {
    URL url = null;
    String u = "http://download.finance.yahoo.com/d/quotes.csv?s=" + symbol
    + "&f=snsxsl1sc1sp2soshsgsvsd1st1sdsysj1srsesj4sb4sr5sksjsa2ss1";
    try {
      url = new URL(u);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      Log.e(Tag, "getYTicker/1:" + e.toString());
      return null;
    }
    BufferedReader reader = null;
    try {
      // Reads through an 8192-character buffer; openStream sets no timeout.
      reader = new BufferedReader(new InputStreamReader(url.openStream()), 8192);
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(Tag, "getYTicker/2:" + e.toString());
      return null;
    }
    String line = "";
    StringBuilder buffer = new StringBuilder();
    try {
      while ((line = reader.readLine()) != null) {
        // Lines are joined with no separator, so a multi-line reply reaches the parser as one
        // string.
        buffer.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // After a read error the partial buffer is still parsed, and the length check usually
      // rejects it.
      Log.e(Tag, "getYTicker/3:" + e.toString());
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        Log.e(Tag, "getYTicker/4:" + e.toString());
      }
    }
    return convertCSVtoObj2(buffer.toString());
  }

  /**
   * A non-null symbol is fetched through the CSV endpoint; a null symbol falls back to the YQL query.
   */
  public static gStk getYTicker(String symbol) {
    if (symbol != null) {
      return getYTickerCSV(symbol);
    }
    String u = "http://query.yahooapis.com/v1/public/yql?q=SELECT%20*%20FROM%20yahoo.finance.quotes%20WHERE%20symbol%3D%22"
    + symbol
    + "%22%0A%09%09&format=json&diagnostics=true&env=http%3A%2F%2Fdatatables.org%2Falltables.env&callback=";
    URL url = null;
    try {
      url = new URL(u);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      Log.e(Tag, "getYTicker/1:" + e.toString());
      return null;
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(url.openStream()), 8192);
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(Tag, "getYTicker/2:" + e.toString());
      return null;
    }
    String line = "";
    StringBuilder buffer = new StringBuilder();
    try {
      while ((line = reader.readLine()) != null) {
        buffer.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(Tag, "getYTicker/3:" + e.toString());
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        Log.e(Tag, "getYTicker/4:" + e.toString());
      }
    }
    return getGstkObjFromYahooJSON(buffer.toString());
  }

  private static gStk getGstkObjFromYahooJSON(String nStr) {

    gStk result = new gStk();
    String k = "\"results\":{\"quote\":"; // 19 characters long
    int index = nStr.indexOf(k);
    if (index < 0) {
      Log.e(Tag, "index =" + index);
      return null;
    } else {
      // The key is 19 characters long, so index 100 starts the cut at 119, just after "quote":;
      // the last three characters of the reply are also dropped.
      String jsStr = nStr.substring(index + 19, nStr.length() - 3);
      result = new YgStk(jsStr).getGStkObj();
    }
    return result;
  }

}
