/*
 * Plain data holder for eight String values, each with a getter and setter. Nothing here parses,
 * checks or formats the values, so callers decide what the strings mean and how they are shown.
 */
package helper;

public class CCItem {

    private String ctname;
    private String ctsymbol;
    private String last;
    private String change;
    private String cp;
    private String sparkline;
    private String mcap;
    private String e_t;

    /**
     * Starts every field as an empty string, so getters on an instance built this way return
     * non-null values until a setter stores null.
     */
    public CCItem() {
        this.ctname = "";
        this.ctsymbol = "";
        this.last = "";
        this.change = "";
        this.cp = "";
        this.sparkline = "";
        this.mcap = "";
        this.e_t = "";
    }

    /**
     * Stores each argument as given, in the same order as the fields; nothing is checked, so a
     * null argument stays null and its getter returns null.
     */
    public CCItem(String ctname, String ctsymbol, String last, String change, String cp, String sparkline, String mcap, String e_t) {
        this.ctname = ctname;
        this.ctsymbol = ctsymbol;
        this.last = last;
        this.change = change;
        this.cp = cp;
        this.sparkline = sparkline;
        this.mcap = mcap;
        this.e_t = e_t;
    }

    public String getCtname() {
        return ctname;
    }

    public void setCtname(String ctname) {
        this.ctname = ctname;
    }

    public String getCtsymbol() {
        return ctsymbol;
    }

    public void setCtsymbol(String ctsymbol) {
        this.ctsymbol = ctsymbol;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getSparkline() {
        return sparkline;
    }

    public void setSparkline(String sparkline) {
        this.sparkline = sparkline;
    }

    public String getMcap() {
        return mcap;
    }

    public void setMcap(String mcap) {
        this.mcap = mcap;
    }

    public String getE_t() {
        return e_t;
    }

    public void setE_t(String e_t) {
        this.e_t = e_t;
    }
}
