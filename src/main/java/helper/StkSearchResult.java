/*
 * Holds one stock search result. Gson maps the JSON keys t, n, e and mt onto the ticker, name,
 * exchange and type fields.
 */
package helper;

import com.google.gson.annotations.SerializedName;

public class StkSearchResult {

    @SerializedName("t")
    private String t;
    @SerializedName("n")
    private String n;
    @SerializedName("e")
    private String e;
    @SerializedName("mt")
    private String mt;

    /**
     * The argument order is ticker, exchange, name, type, which differs from the field order, so
     * callers must pass them in that order.
     */
    public StkSearchResult(String tkr, String exch, String name, String type) {
        setTicker(tkr);
        setExchg(exch);
        setName(name);
        setMt(type);
    }

    public String getTicker() {
        return t;
    }

    public void setTicker(String tkr) {
        t = tkr;
    }

    public String getName() {
        return n;
    }

    public void setName(String name) {
        n = name;
    }

    public String getExchg() {
        return e;
    }

    public void setExchg(String exch) {
        e = exch;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String m) {
        mt = m;
    }

}
