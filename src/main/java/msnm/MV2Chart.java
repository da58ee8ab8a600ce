/*
 * Deserializes chart payloads from the finance chart service into MV2Chart objects with Gson and
 * indexes them by identifier. Callers pass raw response text to parse_response, which expects a
 * JSON array of arrays of charts and flattens it into one map. Each chart carries a main series
 * plus pre-hours and after-hours series of the same Series shape.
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

public class MV2Chart {

    private final static String TAG= "wsm/MV2Chart";

    /**
     * The two prefixes target the Charts and QuoteSummary services, and each already ends in a
     * query string.
     */
    public final static String REQ_URL_BASE= "https://assets.msn.com/service/Finance/Charts?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&disableSymbol=false";
    public final static String REQ_URL_BASE_QSCHART= "https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false&disableSymbol=false&intents=Charts,Exchanges";

    @SerializedName("_t")
    public String _t;
    @SerializedName("_p")
    public String _p;

    @SerializedName("displayName")
    public String displayName;
    @SerializedName("symbol")
    public String symbol;
    /**
     * Primitive fields like this one stay 0.0 when the JSON leaves them out, so a zero cannot be
     * told apart from a missing value.
     */
    @SerializedName("pricePreviousClose")
    public double pricePreviousClose;

    @SerializedName("timeLastUpdated")
    public String timeLastUpdated;
    @SerializedName("chartType")
    public String chartType;

    @SerializedName("series")
    public Series series;
    @SerializedName("preHoursSeries")
    public Series preHoursSeries;
    @SerializedName("afterHoursSeries")
    public Series afterHoursSeries;

    @SerializedName("exchangeId")
    public String exchangeId;
    @SerializedName("securityType")
    public String securityType;
    @SerializedName("instrumentId")
    public String instrumentId;

    /**
     * Each list is filled straight from the matching JSON array and is null when that key is
     * absent.
     */
    public static class Series {
        @SerializedName("endTime")
        public String endTime;
        @SerializedName("priceHigh")
        public double priceHigh;
        @SerializedName("priceLow")
        public double priceLow;
        @SerializedName("startTime")
        public String startTime;
        @SerializedName("timeStamps")
        public List<String> timeStamps;
        @SerializedName("prices")
        public List<Double> prices;
        @SerializedName("pricesHigh")
        public List<Double> pricesHigh;
        @SerializedName("pricesLow")
        public List<Double> pricesLow;
        @SerializedName("openPrices")
        public List<Double> openPrices;
        @SerializedName("volumes")
        public List<Double> volumes;
    }

    public static Map<String, MV2Chart> parse_response(String response) {

        Map<String, MV2Chart> data= new HashMap<>();

        final Gson gson= new Gson();
        // The anonymous TypeToken keeps the nested generic type at runtime, which Gson needs to
        // build List<List<MV2Chart>> with typed charts instead of raw maps.
        final Type type =  new TypeToken<List<List<MV2Chart>>>() {}.getType();
        try {

            List<List<MV2Chart>> collection= gson.fromJson(response, type);

            for(List<MV2Chart> list: collection) {

                for (MV2Chart chart : list) {

                    // The key is instrumentId, falling back to _p. A chart with neither is
                    // dropped, and a later chart with the same key replaces the earlier one.
                    if (!TextUtils.isEmpty(chart.instrumentId))
                        data.put(chart.instrumentId, chart);
                    else if(! TextUtils.isEmpty(chart._p))
                        data.put(chart._p, chart);
                }
            }

        } catch (Exception ex) {
            // Any failure, including a malformed payload, is only logged. The map built so far is
            // returned, so callers get an empty or partial map and never an exception.
            Log.e(TAG, ""+ex,ex);
        }

        return data;
    }

    @Override
    public String toString() {
        // Serializes every field, including the nested series, back to JSON under the same names
        // the response uses.
        return new Gson().toJson(this, getClass());
    }
}
