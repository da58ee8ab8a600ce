/*
 * Decodes a JSON response whose data array holds futures contracts and picks the contract with the
 * earliest EXPIRY. It maps that contract into a gStk display quote with last price, day open,
 * high, low, previous close, contracts traded, change and time. Callers take two steps:
 * parse_response yields the chosen GiftNiftyQuote or null, then toGSTK builds the quote from it.
 * No row is filtered by symbol or instrument type before sorting. The static formatters are shared
 * by all calls: sdf for expiries, sdf_ts for timestamps read in India time, out_sdf for the shown
 * time.
 */
package net.landefen;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import msnm.MSNMUtils;

public class GiftNiftyQuote {
    private static final String TAG = "wsm/GIFTN";

    @SerializedName("id")
    public String id;

    @SerializedName("CONTRACTSTRADED")
    public long CONTRACTSTRADED;

    @SerializedName("DAYCHANGE")
    public double DAYCHANGE;

    @SerializedName("DAYHIGH")
    public double DAYHIGH;

    @SerializedName("DAYLOW")
    public double DAYLOW;

    @SerializedName("DAYOPEN")
    public double DAYOPEN;

    @SerializedName("EXPIRY")
    public String EXPIRY;

    @SerializedName("INSTRUMENTTYPE")
    public String INSTRUMENTTYPE;

    @SerializedName("INSTR_DESC")
    public String INSTR_DESC;

    @SerializedName("LASTPRICE")
    public double LASTPRICE;

    @SerializedName("PERCHANGE")
    public double PERCHANGE;

    @SerializedName("PREVCLOSE")
    public double PREVCLOSE;

    @SerializedName("SYMBOL_DESC")
    public String SYMBOL_DESC;

    @SerializedName("TIMESTMP")
    public String TIMESTMP;

    @SerializedName("UNDERLYING")
    public String UNDERLYING;

    public static class ResponseObj{
        @SerializedName("data")
        List<GiftNiftyQuote> data;
    }

    public static class Chart{
        double x;
        double y;

    }

    /**
     * Returns null on empty input, a decoding error, or a missing or empty data array. Otherwise
     * the decoded list is sorted in place and element 0 is returned.
     */
    public static GiftNiftyQuote parse_response(String resp){
        if( TextUtils.isEmpty(resp))
            return null;
        // a "-" last price is read as 0
        String res = resp.replaceAll("\"LASTPRICE\":\"-\"", "\"LASTPRICE\":0");
        try {
            Gson gson = new Gson();

            ResponseObj responseObj = gson.fromJson(res, ResponseObj.class);
            if (responseObj != null) {
                List<GiftNiftyQuote> items = responseObj.data;
                if( items != null && items.size() > 0){
                    Collections.sort(items, new Comparator<GiftNiftyQuote>() {
                        @Override
                        public int compare(GiftNiftyQuote giftNiftyQuote, GiftNiftyQuote t1) {
                            // A null or unparseable EXPIRY makes the pair compare as equal instead
                            // of aborting the sort.
                            int res = 0;
                            try {
                                Date d1 = sdf.parse(giftNiftyQuote.EXPIRY);
                                Date d2 = sdf.parse(t1.EXPIRY);
                                res = d1.compareTo(d2);
                            }catch (Exception e){
                                Log.e(TAG, "" + e, e);
                            }
                            return res;
                        }
                    });

                    return items.get(0);
                }
            }

        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        return null;
    }

    /**
     * Each field is set in its own try, so one failing conversion leaves the rest set. quote must
     * be non-null, since TIMESTMP is read outside any try.
     */
    public static gStk toGSTK(GiftNiftyQuote quote){
        gStk stockQuote = new gStk("NIFTY50FUTURE", "GIFT Nifty", "SGX",
                "", "", "", "", "", "",
                "", "", "", "");

        try {
            stockQuote.set_last(MSNMUtils.dbl2Str(quote.LASTPRICE));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            stockQuote.set_op(MSNMUtils.dbl2Str(quote.DAYOPEN));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            stockQuote.set_hi(MSNMUtils.dbl2Str(quote.DAYHIGH));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            stockQuote.set_lo(MSNMUtils.dbl2Str(quote.DAYLOW));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            stockQuote.set_prev_close(MSNMUtils.dbl2Str(quote.PREVCLOSE));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            // CONTRACTSTRADED is a long, so it goes through LargeValueFormater rather than
            // dbl2Str.
            stockQuote.set_vo(MSNMUtils.LargeValueFormater(quote.CONTRACTSTRADED));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            String ccol = "chr";
            double chg = quote.DAYCHANGE;
            String prefix = "";
            // Only a positive DAYCHANGE gets "chg" and a "+" prefix; zero and negative changes get
            // "chr" and no added sign.
            if(chg > 0){
                ccol = "chg";
                prefix = "+";
            }
            stockQuote.set_ccol(ccol);
            stockQuote.set_change(prefix + MSNMUtils.dbl2Str(chg) );
            stockQuote.set_cPer("(" + MSNMUtils.dbl2Str(quote.PERCHANGE) + "%)");

        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        String _ts = quote.TIMESTMP;
        String lt;
        // An empty or "NA" timestamp shows " - "; if sdf_ts cannot parse it, the raw string is
        // shown.
        if( TextUtils.isEmpty(_ts) || _ts.equalsIgnoreCase("NA")){
            lt = " - ";
        }else{
            String out = _ts;
            try {
                Date date = sdf_ts.parse(quote.TIMESTMP);
                out = out_sdf.format(date);

                // drop a trailing ":00" and a padding zero from the formatted time
                if (out.endsWith(":00")){
                    out = out.substring(0, out.length() - 3);
                    // E.g. an ending "GMT+05:00" is cut to "GMT+05" and then to "GMT+5".
                    if( out.charAt(out.length() - 2) == '0'){
                        out = out.substring(0, out.length() - 2) + out.substring(out.length() -1);
                    }
                }else{
                    // E.g. "GMT+05:30" becomes "GMT+5:30". An ending like "PM IST" has 'M' five
                    // characters from the end and is kept.
                    if( out.charAt(out.length() - 5) == '0'  ){
                        out = out.substring(0, out.length() - 5) + out.substring(out.length() - 4);
                    }
                }

            }catch (Exception e){
                Log.e(TAG, "" + e, e );
            }
            lt = out;

        }
        stockQuote.set_lt(lt);
        return stockQuote;
    }


    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, this.getClass());
    }


    /**
     * sdf has no zone set and parses expiries in the device's default zone; only their relative
     * order is used.
     */
    public static final SimpleDateFormat sdf     = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    public static final SimpleDateFormat sdf_ts  = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",
            Locale.US);
    static {
        sdf_ts.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * out_sdf renders in the device's default zone. Because it copied outPattern at class load,
     * later changes to outPattern do not affect it.
     */
    public static String outPattern = "MMM d, h:mm a z";
    public static SimpleDateFormat out_sdf = new SimpleDateFormat(outPattern, Locale.US);
}
