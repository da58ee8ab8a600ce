/*
 * Holds five text values for one ticker (tik, div, yield, shares and instOwn) and converts them to
 * and from a flat JSON object whose keys match the Gson serialized names. The string constructor
 * reads the format that toJString writes, so a round trip keeps every non-null field. Values stay
 * as strings throughout, with no numeric parsing.
 */
package net;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class GStkInfo {
    private final static String Tag = "wsm/GStkInfo";
    @SerializedName("tik")
    private String tik;
    @SerializedName("div")
    private String div;
    @SerializedName("yield")
    private String yield;
    @SerializedName("shares")
    private String shares;
    @SerializedName("instOwn")
    private String instOwn;


    public GStkInfo(String tik, String div, String yield, String shares, String instOwn) {
        this.tik = tik;
        this.div = div;
        this.yield = yield;
        this.shares = shares;
        this.instOwn = instOwn;
    }

    /**
     * Missing keys become empty strings through optString. If the text is not a JSON object, the
     * exception is logged and every field stays null rather than empty.
     */
    public GStkInfo(String jString){
        try {
            JSONObject json = new JSONObject(jString);
            tik = json.optString("tik", "");
            div = json.optString("div", "");
            yield = json.optString("yield", "");
            shares = json.optString("shares", "");
            instOwn = json.optString("instOwn", "");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(Tag, e.toString());
        }
    }
    @Override
    public String toString() {
        return "GStkInfo [tik=" + tik + ", div=" + div + ", yield=" + yield
                + ", shares=" + shares + ", instOwn=" + instOwn + "]";
    }

    /**
     * putOpt skips null values, so a null field is left out of the output and reads back as an
     * empty string through the string constructor. "{}" is returned only if building the object
     * throws.
     */
    public String toJString(){
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("tik", tik);
            obj.putOpt("div", div);
            obj.putOpt("yield", yield);
            obj.putOpt("shares", shares);
            obj.putOpt("instOwn", instOwn);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    public String getTik() {
        return tik;
    }

    public void setTik(String tik) {
        this.tik = tik;
    }

    public String getDiv() {
        return div;
    }

    public void setDiv(String div) {
        this.div = div;
    }

    public String getYield() {
        return yield;
    }

    public void setYield(String yield) {
        this.yield = yield;
    }

    public String getShares() {
        return shares;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }

    public String getInstOwn() {
        return instOwn;
    }

    public void setInstOwn(String instOwn) {
        this.instOwn = instOwn;
    }

}
