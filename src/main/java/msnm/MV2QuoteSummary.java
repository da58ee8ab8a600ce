/*
 * Models the quote summary service, where each entry bundles a quote, a chart, exchange details
 * and equity data for one instrument. It reuses MV2Quote and MV2Chart for the first two. Two
 * parsers turn response text into a map keyed by instrumentId: parse_response handles an array of
 * arrays, and parse_response_one handles a single flat array. Unlike the quote and chart parsers
 * there is no fallback key, so summaries without an instrumentId are discarded.
 */
package msnm;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MV2QuoteSummary {

    private final static String TAG= "wsm/MV2QuoteSummary";

    public final static String REQ_URL_BASE= "https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&intents=Quotes,Exchanges,QuoteDetails";

    @SerializedName("_t")
    public String _t;

    @SerializedName("id")
    public String id;
    @SerializedName("instrumentId")
    public String instrumentId;

    /**
     * These nested objects use the same field mappings as standalone MV2Quote and MV2Chart
     * responses. Each is null when its key is missing.
     */
    @SerializedName("quote")
    public MV2Quote quote;
    @SerializedName("chart")
    public MV2Chart chart;
    @SerializedName("exchange")
    public Exchange exchange;
    @SerializedName("equity")
    public Equity equity;

    public static class Equity {
        @SerializedName("beta")
        public double beta;
        @SerializedName("relatedStocks")
        List<MV2Quote> relatedStocks;
    }

    public static class Exchange {

        @SerializedName("_t")
        public String _t;
        @SerializedName("_p")
        public String _p;
        /**
         * _ts is read as a long, so a fractional or out-of-range number makes Gson fail the whole
         * parse.
         */
        @SerializedName("_ts")
        public long _ts;

        @SerializedName("id")
        public String id;
        @SerializedName("instrumentId")
        public String instrumentId;

        @SerializedName("timeZone")
        public String timeZone;
        @SerializedName("region")
        public String region;
        @SerializedName("timeZoneDBId")
        public String timeZoneDBId;
        @SerializedName("utcOffset")
        public String utcOffset;
        @SerializedName("delayPeriod")
        public int delayPeriod;
        @SerializedName("countryCode")
        public String countryCode;
        @SerializedName("displayName")
        public String displayName;
        @SerializedName("exchangeCode")
        public String exchangeCode;
    }

    public static Map<String, MV2QuoteSummary> parse_response(String response) {

        Map<String, MV2QuoteSummary> data= new HashMap<>();

        final Gson gson= new Gson();
        final Type type =  new TypeToken<List<List<MV2QuoteSummary>>>() {}.getType();
        try {

            List<List<MV2QuoteSummary>> collection= gson.fromJson(response, type);

            for(List<MV2QuoteSummary> list:collection) {

                for (MV2QuoteSummary summary : list) {
                    // Only instrumentId serves as the key; with a duplicate id, the last summary
                    // seen is kept.
                    if(!TextUtils.isEmpty(summary.instrumentId))
                        data.put(summary.instrumentId, summary);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ""+ex,ex);
        }

        return data;
    }

    /**
     * Uses the same keying as parse_response, but for a response that is one JSON array. Passing
     * the nested array-of-arrays form makes Gson fail, which yields an empty map.
     */
    public static Map<String, MV2QuoteSummary> parse_response_one(String response) {

        Map<String, MV2QuoteSummary> data= new HashMap<>();

        final Gson gson= new Gson();
        final Type type =  new TypeToken<List<MV2QuoteSummary>>() {}.getType();
        try {

            List<MV2QuoteSummary> list= gson.fromJson(response, type);
            for (MV2QuoteSummary summary : list) {
                if (!TextUtils.isEmpty(summary.instrumentId))
                    data.put(summary.instrumentId, summary);
            }

        } catch (Exception ex) {
            // As in parse_response, errors are only logged and the partly filled map is returned.
            Log.e(TAG, ""+ex,ex);
        }

        return data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, getClass());
    }

}
