/*
 * Builds gStk quote objects for a Nifty index futures contract from an SGX JSON feed, and fetches
 * chart images. getSTicker downloads the contract list with getSTickerJSON and maps it with Gson
 * into SGStk2. It then picks the first entry whose category is futures and hands it to
 * SGStk22GStk, which turns prices, time and volume into display strings. The shared DecimalFormat
 * fields are cloned on each call rather than used directly. SGStk2GStk and parseJ1 do the same
 * formatting for a second record shape, SGStk, which parseJ1 extracts from raw text.
 */
package net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SGStkUtils {
    private static final String TAG = "wsm/SGStkUtils";
    /**
     * Two-decimal pattern with thousands grouping, so 22150.5 prints as "22,150.50"; methods clone
     * it before use.
     */
    private static final DecimalFormat df = new DecimalFormat("#,##0.00");
    /**
     * Whole-number pattern with grouping, so 12345 prints as "12,345".
     */
    private static final DecimalFormat dfvol = new DecimalFormat("#,##0");

    /**
     * Maps the period in extra to query parameters. An empty value gives an intraday chart (int=1,
     * per=0, style=10). "&p=5d", "&p=1M" and "&p=3M", in any case, give per 2, 5 and 7. Any other
     * non-empty value returns null without a request. Every chart is requested at 400 by 250.
     */
    public static Bitmap getChart(String ticker, String extra) {

        String url = "http://scr.trkd-hs.com/SGX-MarketInfo-ChartAPI/chart/genchart";

        if (extra.length() > 0) {

            if (extra.equalsIgnoreCase("&p=5d"))

                url = url + "?int=2&per=2&style=1&w=400&h=250&sym=" + "SINamQ6";

            else if (extra.equalsIgnoreCase("&p=1M"))

                url = url + "?int=4&per=5&style=1&w=400&h=250&sym=" + "SINamQ6";

            else if (extra.equalsIgnoreCase("&p=3M"))

                url = url + "?int=4&per=7&style=1&w=400&h=250&sym=" + "SINamQ6";

            else return null;
        } else url = url + "?int=1&per=0&style=10&w=400&h=250&sym=" + "SINamQ6";

        return getImage(url);
    }

    /**
     * Downloads and decodes the image, and gives up connecting after 3000 ms. Any exception yields
     * null, as does a body BitmapFactory cannot decode. The connection is released in finally on
     * both paths.
     */
    private static Bitmap getImage(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception e) {
            // no chart on failure
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return bitmap;
    }


    /**
     * Returns null, after logging a numbered error, in several cases: the download is empty, Gson
     * gives no object, data is missing or empty, or no entry has category "futures" in any case.
     * Otherwise only the first futures entry is converted.
     */
    public static gStk getSTicker(String tkr) {

        String res = getSTickerJSON(tkr);
        if ( TextUtils.isEmpty(res) ) {
            Log.e(TAG, "error 1, null j1");
            return null;
        }

        Gson g = new Gson();
        SGStk2 sgstk2 = g.fromJson(res, SGStk2.class);
        if (sgstk2 == null) {
            Log.e(TAG, "error 2, null sgstk2");
            return null;
        }
        List<SGStk2.SGStk22> data = sgstk2.data;
        if (data == null) {
            Log.e(TAG, "error 3, null data");
            return null;
        }
        if (data.size() < 1) {
            Log.e(TAG, "error 4, no data/ 0 length");
            return null;
        }
        for ( SGStk2.SGStk22 qi : data ) {
            if (qi.category.equalsIgnoreCase("futures"))
                return SGStk22GStk(qi);
        }

        Log.e(TAG, "error 6, no relevent data ");
        return null;
    }

    /**
     * Reads the whole response line by line into one string with line breaks dropped. Returns null
     * on a bad URL or any I/O failure, which getSTicker treats as an empty result.
     */
    private static String getSTickerJSON(String tkr) {
        String newUrl = "https://api.sgx.com/derivatives/v1.0/contract-code/IN?groupby=cc&category=futures";

        try {
            URL u = new URL(newUrl);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()), 8192)) {
                String strLine = null;
                StringBuilder j = new StringBuilder();

                while ((strLine = br.readLine()) != null) {
                    j.append(strLine);
                }
                return j.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Turns one futures entry into a gStk. The update time is reformatted in Singapore time,
     * prices get two decimals, the change is signed and given a colour key, and volume is set only
     * when positive.
     */
    static gStk SGStk22GStk(SGStk2.SGStk22 qi) {
        // DecimalFormat is not thread-safe, so each call works on its own copy of the shared
        // patterns.
        DecimalFormat df = (DecimalFormat) SGStkUtils.df.clone();
        DecimalFormat dfvol = (DecimalFormat) SGStkUtils.dfvol.clone();
        double ltp_val = 0.0, change = 0.0, change_percent = 0.0, h = 0.0, l = 0.0, op = 0.0;
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);

        inputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        TimeZone tz = TimeZone.getTimeZone("Asia/Singapore");

        // drop the fractional seconds

        String str_lut = qi.last_update_time;
        // Keeps the first 19 characters, the length of the yyyy-MM-dd HH:mm:ss pattern, when the
        // text is longer than 20, so trailing fractional seconds are cut off before parsing.
        if (str_lut != null && str_lut.length() > 20)
            str_lut = str_lut.substring(0, 19);

        // Stays empty if parsing fails, so the ":00" trimming below is skipped and the quote
        // carries an empty time.
        String lut = "";
        try {
            Date d = inputFormat.parse(str_lut);
            outputFormat.setTimeZone(tz);
            lut = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // When the zone prints as an offset, ":00" is stripped and then a leading zero of the
        // hour, so "3:30 PM GMT+08:00" becomes "3:30 PM GMT+8". "GMT+10:00" becomes "GMT+10", and
        // a zone printed as letters is untouched.
        if (lut.endsWith(":00")) {
            lut = lut.substring(0, lut.length() - 3);
            if (lut.charAt(lut.length() - 2) == '0')
                lut = lut.substring(0, lut.length() - 2) + lut.substring(lut.length() - 1);
        }


        try {
            ltp_val = qi.last_traded_price_abs;
            // Only the change is divided by 100; the price fields are used as they arrive. A
            // change of 1250 is shown as "+12.50".
            change = qi.change / 100.0;
            change_percent = qi.change_percentage;


            h = qi.session_traded_high_abs;
            l = qi.session_traded_low_abs;
            op = qi.session_open_abs;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String ltp = df.format(ltp_val);
        // Only positive changes get a "+", because negative values already carry "-" from the
        // format. A zero change shows as "0.00" with the "chr" colour key.
        String changeStr = (change > 0) ? ("+" + df.format(change)) : df.format(change);
        // The percent uses the absolute value because the sign is carried by changeStr, so -0.684
        // becomes " (0.68 %)".
        String change2 = " (" + df.format(Math.abs(change_percent)) + " %)";
        String ccol = change > 0 ? "chg" : "chr";
        String h1 = df.format(h);
        String l1 = df.format(l);
        String op1 = df.format(op);

        // The last price is passed twice and the two trailing fields are left empty.
        gStk gstk = new gStk("NIFTY50FUTURE",
                "GIFT Nifty",
                "SGX",
                ltp,
                ltp,
                changeStr,
                change2,
                ccol,
                h1,
                l1,
                op1,
                "",
                ""
        );




        Gson g = new Gson();

        // The update time is added by a JSON round trip: the object is serialized, given an "lt"
        // key and rebuilt. If that fails, the object without the time is returned.
        String gson = DataTaskUtils.getJSONStringFromObj(gstk);
        try {
            JSONObject j = new JSONObject(gson);
            j.put("lt", lut);
            gstk = new gStk(j);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volume is set only when above zero and is formatted without decimals; otherwise the gStk
        // keeps whatever the rebuild gave it.
        double vol = qi.total_volume;
        if (vol > 0.0) {
            String str_vol = dfvol.format(vol);
            if (!TextUtils.isEmpty(str_vol))
                gstk.set_vo(str_vol);
        }

        return gstk;
    }

    /**
     * Does the same conversion as SGStk22GStk for an SGStk record. Here the numbers arrive as
     * strings in hundredths, and the change is derived from the previous price rather than read.
     * No volume is set.
     */
    private static gStk SGStk2GStk(SGStk sgstk) {
        DecimalFormat df = (DecimalFormat) SGStkUtils.df.clone();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);

        inputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        TimeZone tz = TimeZone.getTimeZone("Asia/Singapore");

        // drop the fractional seconds

        String str_lut = sgstk.getLUT();
        // Requires getLUT to return non-null, since length is read directly.
        if (str_lut.length() > 20)
            str_lut = str_lut.substring(0, 19);

        String lut = "";
        try {
            Date d = inputFormat.parse(str_lut);
            outputFormat.setTimeZone(tz);
            lut = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (lut.endsWith(":00")) {
            lut = lut.substring(0, lut.length() - 3);
            if (lut.charAt(lut.length() - 2) == '0')
                lut = lut.substring(0, lut.length() - 2) + lut.substring(lut.length() - 1);
        }

        double ltp_val = 0.0, change = 0.0, pdd, change_percent = 0.0, h = 0.0, l = 0.0, op = 0.0;
        try {
            // Each string is divided by 100. An LTP of "2215050" and a PDD of "2200000" give
            // 22150.50 and 22000.00, a change of 150.50 and a percent near 0.684. If one string
            // fails to parse, the values before it are kept and the rest stay 0.0.
            ltp_val = Double.parseDouble(sgstk.getLTP()) / 100.0;
            pdd = Double.parseDouble(sgstk.getPDD()) / 100.0;
            change = ltp_val - pdd;
            change_percent = (change / pdd) * 100.0;


            h = Double.parseDouble(sgstk.getTH()) / 100.0;
            l = Double.parseDouble(sgstk.getTL()) / 100.0;
            op = Double.parseDouble(sgstk.getOP()) / 100.0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String ltp = df.format(ltp_val);
        String changeStr = (change > 0) ? ("+" + df.format(change)) : df.format(change);
        String change2 = " (" + df.format(Math.abs(change_percent)) + " %)";
        String ccol = change > 0 ? "chg" : "chr";
        String h1 = df.format(h);
        String l1 = df.format(l);
        String op1 = df.format(op);

        gStk gstk = new gStk("NIFTY50FUTURE",
                "SGX Nifty50 Index Futures",
                "SGX",
                ltp,
                ltp,
                changeStr,
                change2,
                ccol,
                h1,
                l1,
                op1,
                "",
                ""
        );

        Gson g = new Gson();

        String gson = DataTaskUtils.getJSONStringFromObj(gstk);
        try {
            JSONObject j = new JSONObject(gson);
            j.put("lt", lut);
            gstk = new gStk(j);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gstk;
    }


    /**
     * Extracts brace-delimited records that begin with "{ID:" from raw text. Returns the first one
     * in text order whose CTS is not "1" and whose CC is "IN", or null if none matches.
     */
    private static SGStk parseJ1(String j1) {

        ArrayList<SGStk> sgstks = new ArrayList<>();
        ArrayList<String> jsons = new ArrayList<>();

        // collect the {ID:...} records, scanning from the end of the text

        if (j1 == null) {
            Log.e(TAG, "j1 is null");
            return null;
        }

        int max_iterations = 2000;
        boolean end_of_loop = false;
        // Each pass takes the last remaining record, from "{ID:" to the next "}". It then cuts the
        // text just after that record's "{", so the same match cannot be found again. Scanning
        // stops when there is no match, when the match is at index 0 (that one is not collected),
        // when no "}" follows, or after 2000 passes.
        while (!end_of_loop) {
            int start = j1.lastIndexOf("{ID:");
            int end = j1.indexOf("}", start) + 1;

            if (start <= 0) end_of_loop = true;
            if (end <= start) end_of_loop = true;

            if (!end_of_loop) {
                jsons.add(j1.substring(start, end));
                j1 = j1.substring(0, start + 1);
            }
            max_iterations--;
            if (max_iterations < 1) end_of_loop = true;
        }

        Gson g = new Gson();
        for (int i = 0; i < jsons.size(); i++) {
            try {
                SGStk sgstk = g.fromJson(jsons.get(i), SGStk.class);
                // jsons holds records in last-first order, so inserting each match at index 0
                // restores text order and get(0) below is the earliest qualifying record. A record
                // that is not valid JSON is logged and skipped.
                if (sgstk != null && !sgstk.getCTS().equalsIgnoreCase("1"))
                    if (sgstk.getCC().equalsIgnoreCase("IN"))
                        sgstks.add(0, sgstk);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        if (sgstks.size() > 0)
            return sgstks.get(0);

        return null;
    }
}
