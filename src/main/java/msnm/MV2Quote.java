/*
 * Models one quote record from the finance quotes service and turns a raw response into a lookup
 * table. parse_response uses Gson to read a JSON array of arrays of quotes, then flattens it. It
 * keys each quote by instrumentId, or by _p when instrumentId is empty. Numeric fields are doubles
 * filled directly by Gson. toString writes the object back out as JSON.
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

public class MV2Quote {

    private final static String TAG= "wsm/MV2Quote";

    /**
     * Base URL for the quotes request; it already carries its fixed query parameters.
     */
    public final static String REQ_URL_BASE= "https://assets.msn.com/service/Finance/Quotes?ocid=finance-utils-peregrine&cm=en-us&it=web&wrapodata=false";

    @SerializedName("_t")
    public String _t;
    @SerializedName("_p")
    public String _p;

    @SerializedName("displayName")
    public String displayName;
    @SerializedName("symbol")
    public String symbol;
    /**
     * Prices, volumes and ratios are plain doubles, so a value the response omits reads as 0.0
     * rather than null.
     */
    @SerializedName("price")
    public double price;
    @SerializedName("averageVolume")
    public double averageVolume;
    @SerializedName("peRatio")
    public double peRatio;
    @SerializedName("marketCap")
    public double marketCap;
    @SerializedName("priceDayOpen")
    public double priceDayOpen;
    @SerializedName("priceDayLow")
    public double priceDayLow;
    @SerializedName("priceDayHigh")
    public double priceDayHigh;
    @SerializedName("pricePreviousClose")
    public double pricePreviousClose;
    @SerializedName("price52wLow")
    public double price52wLow;
    @SerializedName("price52wHigh")
    public double price52wHigh;
    @SerializedName("yieldPercent")
    public double yieldPercent;

    /**
     * Unlike the doubles, string fields are null when the response omits them.
     */
    @SerializedName("exchangeName")
    public String exchangeName;
    @SerializedName("exchangeId")
    public String exchangeId;
    @SerializedName("currency")
    public String currency;
    @SerializedName("datePreviousClose")
    public String datePreviousClose;
    @SerializedName("timeLastUpdated")
    public String timeLastUpdated;

    @SerializedName("id")
    public String id;
    @SerializedName("shortName")
    public String shortName;
    @SerializedName("exchangeCode")
    public String exchangeCode;
    @SerializedName("accumulatedVolume")
    public double accumulatedVolume;
    @SerializedName("marketCapCurrency")
    public String marketCapCurrency;
    @SerializedName("sourceExchangeCode")
    public String sourceExchangeCode;
    @SerializedName("sourceExchangeName")
    public String sourceExchangeName;
    @SerializedName("offeringStatus")
    public String offeringStatus;
    @SerializedName("timeLastTraded")
    public String timeLastTraded;

    @SerializedName("country")
    public String country;
    @SerializedName("icon")
    public String icon;
    @SerializedName("market")
    public String market;
    @SerializedName("securityType")
    public String securityType;

    /**
     * parse_response uses this field as the preferred map key.
     */
    @SerializedName("instrumentId")
    public String instrumentId;
    @SerializedName("priceChangePercent")
    public double priceChangePercent;
    @SerializedName("priceChange")
    public double priceChange;
    @SerializedName("priceClose")
    public double priceClose;

    @SerializedName("pricePostMarket")
    public double pricePostMarket;
    @SerializedName("priceChangePostMarket")
    public double priceChangePostMarket;
    @SerializedName("priceChangePostMarketPercent")
    public double priceChangePostMarketPercent;

    public static Map<String, MV2Quote> parse_response(String response) {

        Map<String, MV2Quote> data= new HashMap<>();

        final Gson gson= new Gson();
        // The anonymous TypeToken subclass captures List<List<MV2Quote>> so Gson builds typed
        // quote objects at both nesting levels.
        final Type type =  new TypeToken<List<List<MV2Quote>>>() {}.getType();
        try {

            List<List<MV2Quote>> collection= gson.fromJson(response, type);

            for(List<MV2Quote> list:collection) {

                for (MV2Quote vQuote : list) {

                    // Example: take a quote with instrumentId "a1", then one with an empty
                    // instrumentId and _p "p9", then another with instrumentId "a1". The map ends
                    // with two entries: "a1" holds the third quote and "p9" the second. A quote
                    // with neither field is skipped.
                    if (!TextUtils.isEmpty(vQuote.instrumentId))
                        data.put(vQuote.instrumentId, vQuote);
                    else if (!TextUtils.isEmpty(vQuote._p))
                        data.put(vQuote._p, vQuote);
                }
            }

        } catch (Exception ex) {
            // Errors are logged and swallowed, so an empty or short map may mean the parse failed.
            Log.e(TAG, ""+ex,ex);
        }

        return data;
    }

    @Override
    public String toString() {
        // Gson is given the runtime class, so a subclass instance would be serialized with its own
        // fields as well.
        return new Gson().toJson(this, getClass());
    }
}
