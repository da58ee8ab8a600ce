/*
 * Holds one home-screen widget's settings: its id, the ticker text tik, an update interval and a
 * last-update time, plus a gStk payload and a lastpp string. The fields carry Gson names, but
 * toJson and the string constructor go through org.json and carry only the four settings fields.
 * After a round trip through them, data is null and lastpp is "0.00".
 */
package widget;

import com.google.gson.annotations.SerializedName;
import com.jalrovan.worldstockmarket.gf.gStk;

import org.json.JSONException;
import org.json.JSONObject;

public class ClsWidget {

    @SerializedName("widgetId")
    int widgetId;

    @SerializedName("tik")
    String tik;

    @SerializedName("lastpp")
    String lastpp;


    @SerializedName("updateInterval")
    long updateInterval;

    @SerializedName("lastUpdated")
    long lastUpdated;

    @SerializedName("data")
    gStk data;

    /**
     * Starts with no gStk payload and lastpp "0.00"; updateInt and lastUp are stored as given,
     * with no unit or range check.
     */
    public ClsWidget(int widgetId, String tik, long updateInt, long lastUp) {
        this.widgetId = widgetId;
        this.updateInterval = updateInt;
        this.tik = tik;
        this.lastUpdated = lastUp;
        this.data = null;
        this.lastpp = "0.00";
    }

    /**
     * Reads back what toJson writes. If the text isn't JSON or a key is missing, the exception is
     * only printed: fields read so far keep their values, and the rest stay at Java defaults, so
     * lastpp is then null rather than "0.00".
     */
    public ClsWidget(String jstring) {
        try {
            JSONObject js = new JSONObject(jstring);
            this.widgetId = js.getInt("widgetId");
            this.tik = js.getString("tik");
            this.updateInterval = js.getLong("updateInterval");
            this.lastUpdated = js.getLong("lastUpdated");
            this.data = null;
            this.lastpp = "0.00";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * putOpt skips a key whose value is null, so a null tik is left out and the string constructor
     * would then fail on it; a JSON error returns an empty string.
     */
    public String toJson() {
        JSONObject js = new JSONObject();
        try {
            js.putOpt("widgetId", this.widgetId);
            js.putOpt("tik", this.tik);
            js.putOpt("updateInterval", this.updateInterval);
            js.putOpt("lastUpdated", this.lastUpdated);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return js.toString();
    }
}
