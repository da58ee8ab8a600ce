/*
 * Holds one row of NSE market-mover JSON as strings, bound by Gson through the SerializedName
 * keys, and converts it with toMCQ into an MCQ.MQuote. toMCQ parses the price and volume strings
 * with shared static DecimalFormat instances. It derives change and percent change from ltp and
 * previousPrice. It also rewrites the response-level time into separate date and time strings at
 * the GMT+05:30 offset. The caller must set time before calling toMCQ; Gson fills it only if the
 * row JSON itself has a "time" key.
 */
package net.landefen;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import msnm.MCQ;

public class NSEItem {
    private static final String TAG = "wsm/nseitem";

    /**
     * All values arrive as strings, including numbers with comma grouping, and become numbers only
     * inside toMCQ.
     */
    @SerializedName("lastCorpAnnouncementDate")
    String lastCorpAnnouncementDate;
    @SerializedName("turnoverInLakhs")
    String turnoverInLakhs;
    @SerializedName("tradedQuantity")
    String tradedQuantity;
    @SerializedName("lowPrice")
    String lowPrice;
    @SerializedName("highPrice")
    String highPrice;
    @SerializedName("lastCorpAnnouncement")
    String lastCorpAnnouncement;
    @SerializedName("netPrice")
    String netPrice;
    @SerializedName("openPrice")
    String openPrice;
    @SerializedName("ltp")
    String ltp;
    @SerializedName("previousPrice")
    String previousPrice;
    @SerializedName("series")
    String series;
    @SerializedName("symbol")
    String symbol;

    //helpers
    String time; //time in string format from api

    private static final String nse_format_z = "MMM dd, yyyy HH:mm:ssz";
    private static final String nse_format = "MMM dd, yyyy HH:mm:ss";
    private static final String msn_format = "HH:mm:ss dd-MM-yyyy";
    private static final String msn_ld_format = "dd-MM-yyyy";
    private static final String msn_lt_format = "HH:mm:ss";
    /**
     * Parses the API time with zone text appended at its end, so the parsed zone, not this
     * formatter's default zone, fixes the instant.
     */
    private static final SimpleDateFormat sdf_nse_z = new SimpleDateFormat(nse_format_z, Locale.US);
    /**
     * These two formats are set to GMT+05:30, so Ld and Lt are rendered in India time.
     */
    private static final SimpleDateFormat sdf_msn_ld = new SimpleDateFormat(msn_ld_format, Locale.US);
    private static final SimpleDateFormat sdf_msn_lt = new SimpleDateFormat(msn_lt_format, Locale.US);
    static {
        // Formatting at the same offset that was appended when parsing gives back the API's clock
        // values, only rearranged into date and time layouts.
        sdf_msn_ld.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        sdf_msn_lt.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
    }
    /**
     * Formats with Indian grouping (last three digits, then pairs); when parsing, a string such as
     * "1,234.50" reads as 1234.5. dfv is the same pattern without decimals and is used for traded
     * quantity.
     */
    private static final DecimalFormat df = new DecimalFormat("#,##,##0.00");
    private static final DecimalFormat dfv = new DecimalFormat("#,##,##0");
    /**
     * Gson type for reading a JSON array straight into ArrayList<NSEItem>, which a plain class
     * literal cannot express because generic types are erased.
     */
    public static final Type list_type = new TypeToken<ArrayList<NSEItem>>(){}.getType();

    public NSEItem() {
    }

    @Override
    public String toString() {
        // Serialises every field, including time, as JSON; toMCQ logs this text when openPrice
        // fails to parse.
        Gson gson2 = new Gson();
        String s2 = gson2.toJson(this, this.getClass());
        return s2;
    }

    public MCQ.MQuote toMCQ() {
        // SimpleDateFormat and DecimalFormat are not thread-safe and the instances here are
        // static, so the whole conversion holds the class lock; NSEMoversTask calls toMCQ from
        // Volley network threads.
        synchronized (NSEItem.class) {
        MCQ.MQuote q = new MCQ.MQuote();
        double cmp = 0.0;
        double ch = 0.0;
        double chp = 0.0;
        double op = 0.0;
        double dh = 0.0;
        double dl = 0.0;
        long valume = 0L;

        // Each value is parsed in its own try, so one bad value only leaves that value at 0; a
        // null ltp or previousPrice throws inside parse and is logged like any format error.
        try {
            cmp = df.parse(ltp).doubleValue();
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString(), e);
        }

        try {
            if (!TextUtils.isEmpty(openPrice))
                op = df.parse(openPrice).doubleValue();
        } catch (Exception e) {
            Log.w(TAG, "" + symbol);
            Log.w(TAG, "" + this);
            Log.e(TAG, "" + e.toString(), e);
        }

        // Example: ltp "1,234.50" and previousPrice "1,200.00" give ch = 34.5 and chp = 34.5 /
        // 1200 * 100 = 2.875. If previousPrice fails, both stay 0 even when ltp parsed; a
        // previousPrice of 0 does not throw, because double division yields Infinity or NaN.
        try {
            double pcp = df.parse(previousPrice).doubleValue();
            ch = cmp - pcp;
            chp = ch / pcp * 100.0;
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString(), e);
        }

        try {
            if (!TextUtils.isEmpty(lowPrice))
                dl = df.parse(lowPrice).doubleValue();
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString(), e);
        }

        try {
            if (!TextUtils.isEmpty(highPrice))
                dh = df.parse(highPrice).doubleValue();
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString(), e);
        }

        try {
            valume = dfv.parse(tradedQuantity).longValue();
        } catch (Exception e) {
            Log.e(TAG, "" + e.toString(), e);
        }

        q.setEqsm(symbol);
        q.setCmp(symbol);
        q.setE2("NSE");
        // For symbol "ABC" this gives "138.10.ABC.NSE".
        q.setFlIns("138.10." + symbol + ".NSE");
        q.setLp(cmp);
        q.setOp(op);
        q.setDh(dh);
        q.setDl(dl);
        q.setV(valume);
        q.setCh(ch);
        q.setChp(chp);
        // The NSE row has no data for these setters, so each receives 0.0.
        q.setYh(0.0);
        q.setYl(0.0);
        q.setAvgV(0.0);
        q.setMc(0.0);
        q.setPe(0.0);
        q.setEps(0.0);
        q.setDvRt(0.0);
        q.setDy(0.0);
        q.setBeta(0.0);
        q.setTz("IST");
        q.setUtcOff("UTC05:30:00");
        // Without a time the two date setters are never called. Appending "GMT+05:30" lets the
        // trailing z in nse_format_z read the zone-less API time as India time.
        if (!TextUtils.isEmpty(time)) {
            try {
                Date utc_date = sdf_nse_z.parse(time + "GMT+05:30");
                q.setLd(sdf_msn_ld.format(utc_date));
                q.setLt(sdf_msn_lt.format(utc_date));
            } catch (ParseException e) {
                Log.e(TAG, "" + e.toString(), e);
            }
        }

        return q;
        }
    }
}
