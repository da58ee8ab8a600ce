/*
 * Turns MSN quote data into gStk display rows. MSNV2_GSTK fills the entry already held in
 * WSMApp.maRunningList for the ticker, wraps each field in its own try so one bad value only logs
 * and leaves that field as it was, converts the last-trade time into the exchange's offset, and
 * finally records the summary in WSMApp.mv2QuoteSummaryMap and marks the row to use it. M2GSTK
 * instead builds a fresh gStk from an MCQ with no per-field guards. Both shorten the formatted
 * time the same way.
 */
package net;

import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import msnm.MCQ;
import msnm.MSNMUtils;
import msnm.MV2Quote;
import msnm.MV2QuoteSummary;

/**
 * Utility functions for MSNM objects
 */
public class MUtils {

    private static final String TAG ="wsm/MUtils" ;

    /**
     * MSNV2_GSTK - Convert an msnmv2 objects data into gStk
     */
    public static gStk MSNV2_GSTK(MV2QuoteSummary qs, String ticker) {

        gStk sq = Utils.getItemFromList(WSMApp.maRunningList, ticker);

        MV2Quote q = qs.quote;

        // With no quote the entry comes back untouched, and qs is not stored in the summary map or
        // flagged on the row.
        if (q == null)
            return sq;

        sq.set_name(q.displayName);
        try {
            sq.set_last(MSNMUtils.dbl2Str(q.price));
        } catch (Exception e) {
            Log.e(TAG,"last/" + e,e);
        }
        try {
            sq.set_op(MSNMUtils.dbl2Str(q.priceDayOpen));
        } catch (Exception e) {

            Log.e(TAG,"op/" + e,e);
        }
        try {
            sq.set_lo(MSNMUtils.dbl2Str(q.priceDayLow));
        } catch (Exception e) {
            Log.e(TAG,"dl/" + e,e);
        }
        try {
            sq.set_hi(MSNMUtils.dbl2Str(q.priceDayHigh));
        } catch (Exception e) {
            Log.e(TAG,"dh/" + e,e);
        }
        try {
            sq.set_hi52(MSNMUtils.dbl2Str(q.price52wHigh));
        } catch (Exception e) {
            Log.e(TAG,"h52/" + e,e);
        }
        try {
            sq.set_lo52(MSNMUtils.dbl2Str(q.price52wLow));
        } catch (Exception e) {
            Log.e(TAG,"l52/" + e,e);
        }

        try {
            sq.set_vo(MSNMUtils.LargeValueFormater(q.accumulatedVolume));
        } catch (Exception e) {
            Log.e(TAG,"vol/" + e,e);
        }


        try {
            sq.set_avvo(MSNMUtils.LargeValueFormater(q.averageVolume));
        } catch (Exception e) {
            Log.e(TAG,"avg vol/" + e,e);
        }
        try {
            sq.set_mc(MSNMUtils.LargeValueFormater(q.marketCap));
        } catch (Exception e) {
            Log.e(TAG,"mc/" + e,e);
        }


        try {
            sq.set_pe(MSNMUtils.dbl2Str(q.peRatio));
        } catch (Exception e) {
            Log.e(TAG,"pe/" + e,e);
        }

        // Eps and dividend have no source in this summary, so they are cleared rather than left
        // from an earlier update.
        sq.set_eps("");

        sq.set_div("");

        try {
            sq.set_yld(MSNMUtils.dbl2Str(q.yieldPercent));
        } catch (Exception e) {
            Log.e(TAG,"yld/" + e,e);
        }

        // Cleared first so beta ends up empty when qs.equity or its beta is missing; that failure
        // is ignored without logging.
        sq.set_beta("");
        try {
            sq.set_beta(MSNMUtils.dbl2Str(qs.equity.beta));
        } catch (Exception e) {
            // beta is optional
        }

        String crr = "";
        double chg_num = 0;
        try {
            chg_num = q.priceChange;
            // Only a strictly positive change gets a "+" prefix and the "chg" colour key; zero and
            // negative changes get "chr" and no prefix.
            if (chg_num > 0) {
                crr = "+";
                sq.set_ccol("chg");
            } else {
                sq.set_ccol("chr");
            }
            sq.set_change(crr + MSNMUtils.dbl2Str(chg_num));
            sq.set_cPer("(" + MSNMUtils.dbl2Str(q.priceChangePercent) + "%)");
        } catch (Exception e) {
            Log.e(TAG,"change/" + e,e);
        }

        // GMT is the fallback when the exchange is missing or its offset cannot be handled.
        TimeZone tz = TimeZone.getTimeZone("GMT");

        try {

            if (qs.exchange != null) {

                String utcOff = qs.exchange.utcOffset;

                // if a normal utcOffset exists

                tz = TimeZone.getTimeZone(qs.exchange.timeZone);

                // Trims the last three characters of the offset and adds "+" when there is no
                // sign, e.g. "05:30:00" becomes "+05:30" and then "GMT+05:30"; "-04:00:00" becomes
                // "GMT-04:00". If this throws, the zone taken from exchange.timeZone just before
                // is kept.
                utcOff = utcOff.substring(0, utcOff.length() - 3); // drop the last three characters

                if (!utcOff.startsWith("-"))
                    utcOff = "+" + utcOff;

                // This replaces the named exchange zone whenever the offset can be processed, so
                // the name only matters when this step fails.
                tz = TimeZone.getTimeZone("GMT" + utcOff);


            }
            else {

                Log.e(TAG,"null qs.exchange for " + qs.quote.displayName);
            }

        } catch (Exception e) {
            // keep the timezone set so far
            Log.e(TAG,"timezone/" + e,e);
        }

        // Starts as the raw server string, so any parse or format failure shows that string
        // unchanged.
        String ts = q.timeLastTraded;
        try {

            String MPAC_MGV = q.timeLastTraded;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The plain pattern matches exactly 20 characters; a longer string is read as carrying
            // milliseconds before the closing Z.
            if (MPAC_MGV.length() > 20) {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss." + "SSS'Z'", Locale.US);

            }
            // The trailing Z is matched as a literal, so the zone must be set to UTC explicitly
            // for the time to be read as UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dd = sdf.parse(MPAC_MGV);

            SimpleDateFormat simple = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);
            simple.format(dd);

            simple.setTimeZone(tz);
            ts = simple.format(dd);

            // Shortens the zone suffix of "h:mm a z": "4:15 PM GMT+05:00" drops ":00" to "GMT+05"
            // and then the leading zero to "GMT+5"; "4:15 PM GMT+05:30" drops only the zero to
            // "GMT+5:30".
            if (ts.endsWith(":00")) {
                ts = ts.substring(0, ts.length() - 3);

                if (ts.charAt(ts.length() - 2) == '0') {

                    ts = ts.substring(0, ts.length() - 2) + ts.substring(ts.length() - 1);

                }
            } else if (ts.charAt(ts.length() - 5) == '0') {

                // it was a half/quarter hr timing so we need to remove the starting zero
                ts = ts.substring(0, ts.length() - 5) + ts.substring(ts.length() - 4);
            }

        } catch (Exception e) {
            Log.e(TAG,"timeLastTraded/" + e,e);
        }

        // Holds the raw timeLastTraded when parsing failed.
        sq.set_lt(ts);

        // store to map for later
        WSMApp.mv2QuoteSummaryMap.put(ticker,qs);
        // also, make sure we get to use this obj as the displayable one
        sq.useMV2Obj = true;
        // we got msnV2Sym too
        if (!TextUtils.isEmpty(qs.instrumentId))
            sq.msnV2Sym = qs.instrumentId;
        else if (!TextUtils.isEmpty(qs.quote.instrumentId))
            sq.msnV2Sym = qs.quote.instrumentId;

        // Before returning, qs is cached by ticker, the row is told to use it, and msnV2Sym is
        // taken from the summary's instrumentId, falling back to the quote's.
        return sq;
    }


    /**
     * Builds a new gStk from an MCQ; unlike MSNV2_GSTK, an exception from any getter or formatter
     * is not caught here and reaches the caller.
     */
    public static gStk M2GSTK(MCQ cq) {

        gStk sq = new gStk();

        // A null MCQ yields a placeholder row with "-" in its first and third fields and empty
        // strings elsewhere.
        if (cq == null)
            return new gStk("-", "", "-", "", "", "", "", "", "", "", "", "", "");

        sq.set_tik(cq.getQuotes().getEqsm());
        sq.set_name(cq.getQuotes().getCmp());
        sq.set_exchg(cq.getQuotes().getE2());
        sq.set_last(MSNMUtils.dbl2Str(cq.getQuotes().getLp()));
        sq.set_op(MSNMUtils.dbl2Str(cq.getQuotes().getOp()));
        sq.set_lo(MSNMUtils.dbl2Str(cq.getQuotes().getDl()));
        sq.set_hi(MSNMUtils.dbl2Str(cq.getQuotes().getDh()));
        sq.set_hi52(MSNMUtils.dbl2Str(cq.getQuotes().getYh()));
        sq.set_lo52(MSNMUtils.dbl2Str(cq.getQuotes().getYl()));

        sq.set_vo(MSNMUtils.LargeValueFormater(cq.getQuotes().getV()));
        sq.set_avvo(MSNMUtils.LargeValueFormater(cq.getQuotes().getAvgV()));
        sq.set_mc(MSNMUtils.LargeValueFormater(cq.getQuotes().getMc()));
        sq.set_pe(MSNMUtils.dbl2Str(cq.getQuotes().getPe()));

        sq.set_eps(MSNMUtils.dbl2Str(cq.getQuotes().getEps()));

        sq.set_div(MSNMUtils.dbl2Str(cq.getQuotes().getDvRt()));

        sq.set_yld(MSNMUtils.dbl2Str(cq.getQuotes().getDy()));

        sq.set_beta(MSNMUtils.dbl2Str(cq.getQuotes().getBeta()));

        String crr;
        double chg_num = cq.getQuotes().getCh();

        if (chg_num > 0) {
            crr = "+";
            sq.set_ccol("chg");
        } else {
            crr = "";
            sq.set_ccol("chr");
        }
        sq.set_change(crr + MSNMUtils.dbl2Str(chg_num));

        sq.set_cPer("(" + MSNMUtils.dbl2Str(cq.getQuotes().getChp()) + "%)");

        // Time is placed before the date to match the "HH:mm:ss dd-MM-yyyy" pattern below.
        String dt = cq.getQuotes().getLt() + " " + cq.getQuotes().getLd();
        String timeOffset = cq.getQuotes().getUtcOff();

        // "UTC" is rewritten to "GMT" because TimeZone.getTimeZone accepts custom offsets only in
        // GMT form and maps an unknown ID to GMT; with no offset, the device default is used.
        TimeZone tz = TimeZone.getDefault();

        if (!TextUtils.isEmpty(timeOffset)) {

            tz = TimeZone.getTimeZone(timeOffset.replaceAll("UTC", "GMT"));

        }

        SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.US);

        myFormat.setTimeZone(tz);

        SimpleDateFormat simple = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);
        // On a ParseException dt stays as the combined raw time and date.
        try {
            Date myDate = myFormat.parse(dt);
            simple.setTimeZone(tz);
            dt = simple.format(myDate);

            // Same suffix shortening as in MSNV2_GSTK, e.g. "GMT+05:00" becomes "GMT+5" and
            // "GMT+05:30" becomes "GMT+5:30".
            if (dt.endsWith(":00")) {
                dt = dt.substring(0, dt.length() - 3);

                if (dt.charAt(dt.length() - 2) == '0') {

                    dt = dt.substring(0, dt.length() - 2) + dt.substring(dt.length() - 1);

                }
            } else if (dt.charAt(dt.length() - 5) == '0') {

                // it was a half/quarter hr timing so we need to remove the starting zero
                dt = dt.substring(0, dt.length() - 5) + dt.substring(dt.length() - 4);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }


        sq.set_lt(dt);

        return sq;
    }


}
