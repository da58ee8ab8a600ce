/*
 * Gson data holder with 27 string fields, each bound by @SerializedName to a JSON key spelled
 * exactly like the field. All values are kept as text with no parsing or checks, so numbers and
 * times arrive exactly as sent. A no-argument constructor serves deserialization, and a full
 * constructor sets every field in declaration order.
 */
package net;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("SpellCheckingInspection")
public class SGStk {

    /**
     * Keys are case-sensitive; a JSON key that differs in case or spelling leaves the field null.
     */
    @SerializedName("ID")
    private String ID;
    @SerializedName("CTS")
    private String CTS;
    @SerializedName("MY")
    private String MY;
    @SerializedName("LTP")
    private String LTP;
    @SerializedName("BBP")
    private String BBP;
    @SerializedName("BAP")
    private String BAP;
    @SerializedName("OP")
    private String OP;
    @SerializedName("TH")
    private String TH;
    @SerializedName("TL")
    private String TL;
    @SerializedName("CP")
    private String CP;
    @SerializedName("EV")
    private String EV;
    @SerializedName("OTV")
    private String OTV;
    @SerializedName("VBL")
    private String VBL;
    @SerializedName("OI")
    private String OI;
    @SerializedName("PDD")
    private String PDD;
    @SerializedName("DSP")
    private String DSP;
    @SerializedName("CC")
    private String CC;
    @SerializedName("IT")
    private String IT;
    @SerializedName("LD")
    private String LD;
    @SerializedName("FD")
    private String FD;
    @SerializedName("DDI")
    private String DDI;
    @SerializedName("PFI")
    private String PFI;
    @SerializedName("LUT")
    private String LUT;
    @SerializedName("BPQ")
    private String BPQ;
    @SerializedName("APQ")
    private String APQ;
    /**
     * The trailing underscore belongs to the JSON key itself, not only to the Java name.
     */
    @SerializedName("P_")
    private String P_;
    @SerializedName("V_")
    private String V_;


    /**
     * Leaves every field null until set.
     */
    public SGStk() {
    }

    /**
     * Arguments follow field declaration order; the last two, p and v, fill P_ and V_.
     */
    public SGStk(String ID, String CTS, String MY, String LTP, String BBP, String BAP, String OP, String TH, String TL, String CP, String EV, String OTV, String VBL, String OI, String PDD, String DSP, String CC, String IT, String LD, String FD, String DDI, String PFI, String LUT, String BPQ, String APQ, String p, String v) {
        this.ID = ID;
        this.CTS = CTS;
        this.MY = MY;
        this.LTP = LTP;
        this.BBP = BBP;
        this.BAP = BAP;
        this.OP = OP;
        this.TH = TH;
        this.TL = TL;
        this.CP = CP;
        this.EV = EV;
        this.OTV = OTV;
        this.VBL = VBL;
        this.OI = OI;
        this.PDD = PDD;
        this.DSP = DSP;
        this.CC = CC;
        this.IT = IT;
        this.LD = LD;
        this.FD = FD;
        this.DDI = DDI;
        this.PFI = PFI;
        this.LUT = LUT;
        this.BPQ = BPQ;
        this.APQ = APQ;
        // No this. prefix is needed because the parameter names differ from the field names.
        P_ = p;
        V_ = v;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getCTS() {
        return CTS;
    }

    public void setCTS(String CTS) {
        this.CTS = CTS;
    }

    public String getMY() {
        return MY;
    }

    public void setMY(String MY) {
        this.MY = MY;
    }

    public String getLTP() {
        return LTP;
    }

    public void setLTP(String LTP) {
        this.LTP = LTP;
    }

    public String getBBP() {
        return BBP;
    }

    public void setBBP(String BBP) {
        this.BBP = BBP;
    }

    public String getBAP() {
        return BAP;
    }

    public void setBAP(String BAP) {
        this.BAP = BAP;
    }

    public String getOP() {
        return OP;
    }

    public void setOP(String OP) {
        this.OP = OP;
    }

    public String getTH() {
        return TH;
    }

    public void setTH(String TH) {
        this.TH = TH;
    }

    public String getTL() {
        return TL;
    }

    public void setTL(String TL) {
        this.TL = TL;
    }

    public String getCP() {
        return CP;
    }

    public void setCP(String CP) {
        this.CP = CP;
    }

    public String getEV() {
        return EV;
    }

    public void setEV(String EV) {
        this.EV = EV;
    }

    public String getOTV() {
        return OTV;
    }

    public void setOTV(String OTV) {
        this.OTV = OTV;
    }

    public String getVBL() {
        return VBL;
    }

    public void setVBL(String VBL) {
        this.VBL = VBL;
    }

    public String getOI() {
        return OI;
    }

    public void setOI(String OI) {
        this.OI = OI;
    }

    public String getPDD() {
        return PDD;
    }

    public void setPDD(String PDD) {
        this.PDD = PDD;
    }

    public String getDSP() {
        return DSP;
    }

    public void setDSP(String DSP) {
        this.DSP = DSP;
    }

    public String getCC() {
        return CC;
    }

    public void setCC(String CC) {
        this.CC = CC;
    }

    public String getIT() {
        return IT;
    }

    public void setIT(String IT) {
        this.IT = IT;
    }

    public String getLD() {
        return LD;
    }

    public void setLD(String LD) {
        this.LD = LD;
    }

    public String getFD() {
        return FD;
    }

    public void setFD(String FD) {
        this.FD = FD;
    }

    public String getDDI() {
        return DDI;
    }

    public void setDDI(String DDI) {
        this.DDI = DDI;
    }

    public String getPFI() {
        return PFI;
    }

    public void setPFI(String PFI) {
        this.PFI = PFI;
    }

    public String getLUT() {
        return LUT;
    }

    public void setLUT(String LUT) {
        this.LUT = LUT;
    }

    public String getBPQ() {
        return BPQ;
    }

    public void setBPQ(String BPQ) {
        this.BPQ = BPQ;
    }

    public String getAPQ() {
        return APQ;
    }

    public void setAPQ(String APQ) {
        this.APQ = APQ;
    }

    public String getP_() {
        return P_;
    }

    public void setP_(String p_) {
        P_ = p_;
    }

    public String getV_() {
        return V_;
    }

    public void setV_(String v_) {
        V_ = v_;
    }
}
