/*
 * Price alert record for one ticker and exchange, holding an active flag, a trigger type code, a
 * trigger value and a name. toStr and the string constructor convert it to and from a JSON string,
 * and the fields also carry Gson key names for other serializers.
 */
package helper;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ClsAlert {

    private static final String TAG = "wsm/" + "ClsAlert";
    /**
     * Trigger type codes kept in trigType; a new alert defaults to TRIG_TYPE_GT with a trigger
     * value of 0.
     */
    public static final int TRIG_TYPE_GT = 0;
    public static final int TRIG_TYPE_GE = 1;
    public static final int TRIG_TYPE_LT =2;
    public static final int TRIG_TYPE_LE = 3;

    @SerializedName("tkr")
    private String ticker;
    @SerializedName("exchg")
    private String exchg;
    @SerializedName("isActive")
    private boolean isActive=false;
    @SerializedName("trigType")
    private int trigType=TRIG_TYPE_GT;
    @SerializedName("trigVal")
    private double trigVal=0;
    /**
     * The Gson key for this field is tName, while toStr and the string constructor use tname.
     */
    @SerializedName("tName")
    private String tName;


    /**
     * Reads the keys in order. tkr, exchg, isActive, trigType and trigVal are required, while
     * tname is optional and defaults to empty. Bad JSON or a missing required key is logged, and
     * any field not yet read keeps its default: null strings, inactive, TRIG_TYPE_GT and 0.
     */
    public ClsAlert(String s){
        try {
            JSONObject jso = new JSONObject(s);
            ticker = jso.getString("tkr");
            exchg = jso.getString("exchg");
            isActive = jso.getBoolean("isActive");
            trigType = jso.getInt("trigType");
            trigVal = jso.getDouble("trigVal");
            tName = jso.optString("tname","");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public ClsAlert(String ticker, String exchg,String tName, boolean isActive, int trigType, double trigVal) {
        this.ticker = ticker;
        this.exchg = exchg;
        this.isActive = isActive;
        this.trigType = trigType;
        this.trigVal = trigVal;
        this.tName = tName;
    }

    /**
     * Writes the same keys the string constructor reads. put leaves out a null string field, so
     * parsing that output back stops at that key. Returns null only if a put throws.
     */
    public String toStr(){
        JSONObject jso = new JSONObject();
        try {
            jso.put("tkr", ticker);
            jso.put("exchg", exchg);
            jso.put("isActive", isActive);
            jso.put("trigType", trigType);
            jso.put("trigVal", trigVal);
            jso.put("tname", tName);
            return jso.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public String getTkr() {
        return ticker;
    }

    public void setTkr(String ticker) {
        this.ticker = ticker;
    }

    public String getExchg() {
        return exchg;
    }

    public void setExchg(String exchg) {
        this.exchg = exchg;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getTrigType() {
        return trigType;
    }

    public void setTrigType(int trigType) {
        this.trigType = trigType;
    }

    public double getTrigVal() {
        return trigVal;
    }

    public void setTrigVal(double trigVal) {
        this.trigVal = trigVal;
    }

    public void setTName(String t) {
        this.tName = t;
    }

    public String getTName() {
        return this.tName;
    }
}
