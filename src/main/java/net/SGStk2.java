/*
 * Gson model for a response made of a "data" array of quote rows and a "meta" status object.
 * Hyphenated JSON keys are mapped onto underscore field names with @SerializedName, and the price
 * and volume values are read as numbers.
 */
package net;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Conversion of sg stock
 */
public class SGStk2 {

    @SerializedName("data")
    List<SGStk22> data;

    @SerializedName("meta")
    meta meta;


    public class SGStk22 {

        @SerializedName("category")
        String category;

        @SerializedName("change")
        double change;

        /**
         * Keys with hyphens cannot be Java names, so each is mapped explicitly.
         */
        @SerializedName("change-percentage")
        double change_percentage;

        @SerializedName("contract-name")
        String contract_name;

        @SerializedName("last-traded-price-abs")
        double last_traded_price_abs;

        @SerializedName("last-update-time")
        String last_update_time;

        @SerializedName("session-open-abs")
        double session_open_abs;


        @SerializedName("session-traded-high-abs")
        double session_traded_high_abs;

        @SerializedName("session-traded-low-abs")
        double session_traded_low_abs;

        @SerializedName("symbol")
        String symbol;

        @SerializedName("total-volume")
        double total_volume;


        /**
         * Read as a whole number, unlike the other time field, which stays text.
         */
        @SerializedName("updated-time")
        long updated_time = 0;


        /**
         * Serializes this row with Gson using its runtime class, so the output uses the JSON key
         * names above.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this, this.getClass());
        }
    }


    /**
     * Holds the response status; every value, including timestamps, is kept as text.
     */
    public class meta {

        @SerializedName("code")
        String code;

        @SerializedName("message")
        String message;

        @SerializedName("requestTimestamp")
        String requestTimestamp;

        @SerializedName("responseTime")
        String responseTime;
    }
}
