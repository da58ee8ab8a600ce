/*
 * Holds one market entry. Gson maps its fields from the JSON keys named in @SerializedName, and
 * the adapters read its ticker, name and group. group is used as an index into MarketUtils.MGROUPS
 * for header text, and lists start a new section wherever it changes, so it must lie within that
 * array's range. The three constructors differ only in how many fields they set. The shortest sets
 * g3u to "", and the mv2 fields keep "" unless the longest one is used.
 */
package market;

import com.google.gson.annotations.SerializedName;

public class Market {

  private static final String TAG = "wsm/" + Market.class.getSimpleName();
  @SerializedName("ticker")
  private String ticker;
  @SerializedName("name")
  private String name;
  @SerializedName("group")
  private int group;
  @SerializedName("enabled")
  private boolean enabled;
  @SerializedName("ged")
  private String ged;
  @SerializedName("yurl")
  private String yurl;
  @SerializedName("mtkr")
  private String mtkr;
  @SerializedName("ytkr")
  private String ytkr;
  @SerializedName("g3u")
  private String g3u;

  public Market(String ticker, String name, int group, boolean enabled, String ged, String yurl, String mtkr, String ytkr) {
    this.ticker = ticker;
    this.name = name;
    this.group = group;
    this.enabled = enabled;
    this.ged = ged;
    this.yurl = yurl;
    this.mtkr = mtkr;
    this.ytkr = ytkr;
    this.g3u = "";
  }

  public Market(String ticker, String name, int group, boolean enabled, String ged, String yurl, String mtkr, String ytkr, String g3u) {
    this.ticker = ticker;
    this.name = name;
    this.group = group;
    this.enabled = enabled;
    this.ged = ged;
    this.yurl = yurl;
    this.mtkr = mtkr;
    this.ytkr = ytkr;
    this.g3u = g3u;
  }

  public String mv2tkr = "";
  public String mv2exCode = "";
  public String mv2type = "";

  public Market(String ticker, String name, int group, boolean enabled, String ged, String yurl, String mtkr, String ytkr, String g3u, String mv2tkr, String mv2exCode, String mv2type) {
    this.ticker = ticker;
    this.name = name;
    this.group = group;
    this.enabled = enabled;
    this.ged = ged;
    this.yurl = yurl;
    this.mtkr = mtkr;
    this.ytkr = ytkr;
    this.g3u = g3u;
    this.mv2tkr = mv2tkr;
    this.mv2exCode = mv2exCode;
    this.mv2type = mv2type;
  }

  public String getG3u() {
    return g3u;
  }

  public void setG3u(String g3u) {
    this.g3u = g3u;
  }

  public String getTicker() {
    return ticker;
  }

  public void setTicker(String ticker) {
    this.ticker = ticker;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getGroup() {
    return group;
  }

  public void setGroup(int group) {
    this.group = group;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getGed() {
    return ged;
  }

  public void setGed(String ged) {
    this.ged = ged;
  }

  public String getYurl () {
    return yurl;
  }

  public void setYurl(String yurl) {
    this.yurl = yurl;
  }

  public String getMtkr() {
    return mtkr;
  }

  public void setMtkr(String mtkr) {
    this.mtkr = mtkr;
  }

  public String getYtkr() {
    return ytkr;
  }

  public void setYtkr(String ytkr) {
    this.ytkr = ytkr;
  }

}
