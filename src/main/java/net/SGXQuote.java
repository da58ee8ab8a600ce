/*
 * Maps an SGX quote JSON response into SGXQuote objects with Gson and copies them into gStk
 * display objects. SGXQuoteRequest decodes a Volley response body as UTF-8 and passes it to
 * parse_network_response. That method keeps only the first quote in the data list and
 * re-serializes it as JSON for the listener. toGstk builds a new gStk from an instrument string
 * and fills it through updateGSTKItem, which can also refresh an existing gStk.
 */
package net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import vlib.WSMStringRequest;

public class SGXQuote {
    /**
     * Shared two-decimal pattern with grouping; updateGSTKItem clones it on each call.
     */
    private static final DecimalFormat df = new DecimalFormat("#,##0.00");
    private static final String TAG = "wsm/sp/sgxq";

    /**
     * Fields are bound to the feed's short JSON keys. Numeric keys missing from the JSON leave
     * 0.0, and string keys leave null.
     */
    @Expose
    @SerializedName("lp")
    double lastPrice;

    @Expose
    @SerializedName("op")
    double openPrice;

    @Expose
    @SerializedName("h")
    double high;

    @Expose
    @SerializedName("l")
    double low;

    @Expose
    @SerializedName("c")
    double change;

    @Expose
    @SerializedName("ptc")
    double changePercent;

    @Expose
    @SerializedName("pc")
    double prevClose;

    @Expose
    @SerializedName("trading_time")
    String tradingTime;

    @Expose
    @SerializedName("pid")
    String pid;

    @Expose
    @SerializedName("n")
    String name;


    @Expose
    @SerializedName("yl")
    double yearLow;

    @Expose
    @SerializedName("yh")
    double yearHigh;


    @Override
    public String toString() {
        // Serializes every field under its JSON key name.
        return new Gson().toJson(this, this.getClass());
    }

    /**
     * Expects one URL-encoded colon (%3A) in the instrument, as in "AAA%3ABBB"; any other count of
     * parts gives null. parts[1] goes where the other builders put the ticker and parts[0] where
     * they put the exchange. Every display field starts empty and is then filled by
     * updateGSTKItem.
     */
    gStk toGstk(String instrument) {
        String parts[] = instrument.split("%3A");
        if (parts.length != 2) {
            Log.e(TAG, "incorrect length, expected - 2, received -" + parts.length);
            return null;
        }


        gStk gstk = new gStk(parts[1],
                name, parts[0],
                "", "", "", "", "", "", "", "", "", ""
        );
        updateGSTKItem(gstk, this);
        return gstk;
    }

    /**
     * Overwrites the display fields of gstk from sgx. Here a zero change counts as up and gets "+"
     * and the "chg" key. The percent is unsigned with no leading space, so -1.5 gives "(1.50%)".
     */
    static void updateGSTKItem(gStk gstk, SGXQuote sgx) {
        DecimalFormat df = (DecimalFormat) SGXQuote.df.clone();


        String changeStr;
        String ccol = "chr";
        if (sgx.change < 0) {
            changeStr = "";
        } else {
            changeStr = "+";
            ccol = "chg";
        }
        String ltp = "";
        try {
            ltp = df.format(sgx.lastPrice);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        changeStr += df.format(sgx.change);
        String change2 = "(" + df.format(Math.abs(sgx.changePercent)) + "%)";
        String h1 = df.format(sgx.high);
        String l1 = df.format(sgx.low);
        String op1 = df.format(sgx.openPrice);

        String hi52 = df.format(sgx.yearHigh);
        String lo52 = df.format(sgx.yearLow);
        // tradingTime is "yyyyMMdd_HHmmss" in GMT; the suffix lets the z field parse it.
        // "_073000_GMT" is shown as "3:30 PM GMT+8". If parsing fails, the raw text with the
        // suffix is kept.
        String lt = sgx.tradingTime + "_GMT";

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_z", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);


        try {
            outputFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            lt = outputFormat.format(inputFormat.parse(lt));
            if (lt.endsWith(":00")) {
                lt = lt.substring(0, lt.length() - 3);
                if (lt.charAt(lt.length() - 2) == '0')
                    lt = lt.substring(0, lt.length() - 2) + lt.substring(lt.length() - 1);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.toString());
        }
        gstk.set_last(ltp);
        gstk.set_ccol(ccol);
        gstk.set_lt(lt);
        gstk.set_op(op1);
        gstk.set_lo(l1);
        gstk.set_hi(h1);
        gstk.set_change(changeStr);
        gstk.set_cPer(change2);
        gstk.set_hi52(hi52);
        gstk.set_lo52(lo52);
        // div and yld are set to empty so values from an earlier fill of the same gStk do not
        // remain.
        gstk.set_div("");
        gstk.set_yld("");
    }

    /**
     * Returns the first quote as a JSON string. Returns null, with a log line, when the body is
     * empty or holds no usable data entry.
     */
    static String parse_network_response(String instruments, String json) {
        if (TextUtils.isEmpty(json)) {
            Log.e(TAG, "null/empty response");
            return null;
        }
        Gson g = new Gson();
        SGXQuoteResponse res = g.fromJson(json, SGXQuoteResponse.class);
        if (res == null) {
            Log.e(TAG, "pnr/null res");
            return null;
        }
        if (res.data == null) {
            Log.e(TAG, "pnr/null result");
            return null;
        }
        if (res.data.size() <= 0) {
            Log.e(TAG, "pnr/result size 0");
            return null;
        }

        SGXQuote sgxq = res.data.get(0);
        if (sgxq == null) {
            Log.e(TAG, "pnr/null q");
            return null;
        }

        // The result is a bare SGXQuote JSON rather than the wrapper, so it can be read back with
        // Gson as SGXQuote.
        return g.toJson(sgxq, SGXQuote.class);
    }



    /**
     * Wraps the response: the quote list sits under data and the status details under meta.
     */
    static class SGXQuoteResponse {
        @Expose
        @SerializedName("data")
        List<SGXQuote> data;

        @Expose
        @SerializedName("meta")
        SGXQuoteResponse.Meta meta;

        private static class Meta {
            @Expose
            @SerializedName("code")
            String code;

            @Expose
            @SerializedName("processingTime")
            String processingTime;

            @Expose
            @SerializedName("message")
            String message;

            @Expose
            @SerializedName("processedTime")
            long processedTime;

            /**
             * A no-argument constructor that Gson can use to create Meta.
             */
            public Meta() {}
        }

    }


    /**
     * A Volley request whose parsed result is the single-quote JSON from parse_network_response.
     * The instruments string is kept as token and passed along to it.
     */
    static class SGXQuoteRequest extends WSMStringRequest {
        private String token;

        public SGXQuoteRequest(String instruments, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            token = instruments;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {

            String parsed;
            try {
                // StandardCharsets needs API 19. Older versions look the charset up by name, which
                // declares UnsupportedEncodingException; that failure is reported as a ParseError.
                if (Build.VERSION.SDK_INT >= 19) {
                    parsed = new String(response.data, StandardCharsets.UTF_8);
                }else
                    parsed = new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }

            // A null from parse_network_response is still delivered as a success, so listeners
            // must handle a null string. Cache headers are taken from the HTTP response.
            return Response.success(parse_network_response(token, parsed),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
