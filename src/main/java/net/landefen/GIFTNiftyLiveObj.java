/*
 * Decodes a JSON response whose data array holds futures rows and keeps only the NIFTY
 * index-future rows (SYMBOL "NIFTY", INSTRUMENTTYPE "FUTIDX"). It orders those rows by expiry and
 * turns the one with the earliest expiry into a gStk display quote. parse_response drives the
 * flow: Gson decoding, then filter_list, then GNifty2GSTK on element 0. The static formatters are
 * shared by all calls: sdf reads expiries, sdf_ts reads timestamps in India time and out_sdf
 * renders the shown time.
 */
package net.landefen;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import msnm.MSNMUtils;

public class GIFTNiftyLiveObj {

    private static final String TAG = "wsm/GIFTN";
    @SerializedName("id")
    public String id;

    @SerializedName("CHANGE")
    public double CHANGE;

    @SerializedName("EXPIRYDATE")
    public String EXPIRYDATE;

    @SerializedName("INSTRUMENT")
    public String INSTRUMENT;

    @SerializedName("INSTRUMENTTYPE")
    public String INSTRUMENTTYPE;

    @SerializedName("LASTPRICE")
    public double LASTPRICE;

    @SerializedName("PERCHANGE")
    public double PERCHANGE;

    @SerializedName("SYMBOL")
    public String SYMBOL;

    @SerializedName("SYMBOL_DESC")
    public String SYMBOL_DESC;

    @SerializedName("TIMESTMP")
    public String TIMESTMP;

    @SerializedName("VOLUME")
    public double VOLUME;


    public static class ResponseObj{
        @SerializedName("data")
        List<GIFTNiftyLiveObj> data;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, this.getClass());
    }

    /**
     * Returns null for empty input, a decoding error, a missing or empty data array, or no
     * matching row. A row with a null SYMBOL or INSTRUMENTTYPE makes filter_list throw, and the
     * catch here turns that into null too.
     */
    public static gStk parse_response(String resp){
        if( TextUtils.isEmpty(resp))
            return null;
        try {
            Gson gson = new Gson();

            ResponseObj responseObj = gson.fromJson(resp, ResponseObj.class);
            if (responseObj != null) {
                List<GIFTNiftyLiveObj> items = responseObj.data;
                if( items != null && items.size() > 0){
                    List<GIFTNiftyLiveObj> _list = filter_list(items);
                    if( _list.size() > 0)
                        return GNifty2GSTK(_list.get(0));
                }
            }

        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }
        return null;
    }

    /**
     * Copies the matching rows into a new list, leaving the decoded one untouched. It then sorts
     * that list ascending by EXPIRYDATE, so index 0 is the earliest expiry.
     */
    private static List<GIFTNiftyLiveObj> filter_list(List<GIFTNiftyLiveObj> list){
        List<GIFTNiftyLiveObj> _list = new ArrayList<>();
        for(GIFTNiftyLiveObj giftNiftyQuote:list){
            if( giftNiftyQuote.SYMBOL.equalsIgnoreCase("NIFTY") &&
                    giftNiftyQuote.INSTRUMENTTYPE.equalsIgnoreCase("FUTIDX") )
                _list.add(giftNiftyQuote);
        }

        Collections.sort(_list, new Comparator<GIFTNiftyLiveObj>() {
            @Override
            public int compare(GIFTNiftyLiveObj giftNiftyQuote, GIFTNiftyLiveObj t1) {
                // A null or unparseable expiry makes the pair compare as equal instead of aborting
                // the sort.
                int res = 0;
                try {
                    Date d1 = sdf.parse(giftNiftyQuote.EXPIRYDATE);
                    Date d2 = sdf.parse(t1.EXPIRYDATE);
                    res = d1.compareTo(d2);
                }catch (Exception e){
                    Log.e(TAG, "" + e, e);
                }
                return res;
            }
        });

        return _list;

    }

    /**
     * Each group of setters has its own try, so one failure leaves the other fields set. item must
     * be non-null, since TIMESTMP is read outside any try.
     */
    private static gStk GNifty2GSTK(GIFTNiftyLiveObj item){
        gStk stockQuote = new gStk("NIFTY50FUTURE", "GIFT Nifty", "SGX",
                "", "", "", "", "", "",
                "", "", "", "");

        try {
            stockQuote.set_last(MSNMUtils.dbl2Str(item.LASTPRICE));
        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        try {
            String ccol = "chr";
            double chg = item.CHANGE;
            String prefix = "";
            // Only a positive change gets the "chg" colour key and a "+" prefix; zero and negative
            // changes get "chr" and no added sign.
            if(chg > 0){
                ccol = "chg";
                prefix = "+";
            }
            stockQuote.set_ccol(ccol);
            stockQuote.set_change(prefix + MSNMUtils.dbl2Str(chg) );
            stockQuote.set_cPer("(" + MSNMUtils.dbl2Str(item.PERCHANGE) + "%)");

        }catch (Exception e){
            Log.e(TAG, "" + e, e );
        }

        String _ts = item.TIMESTMP;
        String lt;
        // An empty or "NA" timestamp shows " - "; if sdf_ts cannot parse it, the raw string is
        // shown.
        if( TextUtils.isEmpty(_ts) || _ts.equalsIgnoreCase("NA")){
            lt = " - ";
        }else{
            String out = _ts;
            try {
                Date date = sdf_ts.parse(item.TIMESTMP);
                out = out_sdf.format(date);

                // drop a trailing ":00" and a padding zero from the formatted time
                if (out.endsWith(":00")){
                    out = out.substring(0, out.length() - 3);
                    // E.g. an ending "GMT+05:00" becomes "GMT+05", then loses the '0' before its
                    // last digit, giving "GMT+5".
                    if( out.charAt(out.length() - 2) == '0'){
                        out = out.substring(0, out.length() - 2) + out.substring(out.length() -1);
                    }
                }else{
                    // E.g. "GMT+05:30" has a '0' five characters from the end and becomes
                    // "GMT+5:30". An ending like "PM IST" has 'M' in that place and is kept.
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

    public static final SimpleDateFormat sdf    = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    public static final SimpleDateFormat sdf_ts = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
    static {
        sdf_ts.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * out_sdf has no zone set, so a time read as India time is shown in the device's default zone.
     * It copies outPattern at class load, so later changes to outPattern do not affect it.
     */
    public static String outPattern = "MMM d, h:mm a z";
    public static SimpleDateFormat out_sdf = new SimpleDateFormat(outPattern, Locale.US);
}
