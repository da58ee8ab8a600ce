/*
 * Gson model for a quote response envelope whose quoteResponse.result holds YgStkV7 entries;
 * toString pretty-prints the whole object as JSON.
 */
package net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Y7QRes {

    @SerializedName("quoteResponse")
    public quoteResponse quoteResponse;
    

    public class quoteResponse{
        @SerializedName("error")
        Object error;

        @SerializedName("result")
        public ArrayList<YgStkV7> result;
    }

    @Override public String toString()
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = gson.toJson(this, Y7QRes.class);
        return "" + prettyJson;
    }

}
