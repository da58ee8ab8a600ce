/*
 * Gson data model for the JSON returned by the quote service. Most fields carry a @SerializedName
 * naming their JSON key, and Gson fills fields directly by reflection, so the getters and setters
 * serve only callers. MCQ pairs one MQuote with one MChart. MQuote also holds lists of RelStksItem
 * and CmpLangItem, and MChart holds two lists of ChartPoint. The fetching task in this package
 * parses replies straight into lists of MQuote rather than into MCQ.
 */
package msnm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Wrapper for a reply shaped as one object with "Quotes" and "Chart" keys; either field stays null
 * when its key is absent.
 */
public class MCQ {

    /**
     * Typed as a single MQuote, so the "Quotes" value must be a JSON object; an array there makes
     * Gson throw a JsonSyntaxException.
     */
    @SerializedName ("Quotes")
    private MQuote Quotes;
    /**
     * Parsed as one MChart object, with the same null rule as Quotes.
     */
    @SerializedName ("Chart")
    private MChart Chart;

    /**
     * One quote record; the task parses each element of the service's JSON array into one of
     * these. It is static, so Gson can build it without an enclosing MCQ.
     */
    public static class MQuote {

        /**
         * With no annotation, Gson matches the JSON key "RelStks" by field name. The initializer
         * runs in the no-arg constructor Gson calls, so the list is empty rather than null when
         * the key is missing. An explicit JSON null still overwrites it with null.
         */
        private ArrayList<RelStksItem> RelStks = new ArrayList<>();
        /**
         * Matched by the field name "cmpLang", with a lower-case first letter unlike its
         * neighbours. Renaming this field changes the JSON key it reads.
         */
        private ArrayList<CmpLangItem> cmpLang = new ArrayList<>();
        /**
         * Numeric values land in double fields. A missing key leaves 0.0, which can't be told
         * apart from a real zero. A value that isn't a number makes Gson throw
         * JsonSyntaxException, a JsonParseException, which the task catches, dropping every quote
         * in that request group.
         */
        @SerializedName ("Beta")
        private double Beta;
        @SerializedName ("DvRt")
        private double DvRt;
        @SerializedName ("Dy")
        private double Dy;
        @SerializedName ("Eps")
        private double Eps;
        /**
         * String fields stay null when their key is missing, so check them before use.
         */
        @SerializedName ("Ind")
        private String Ind;
        @SerializedName ("Ch")
        private double Ch;
        @SerializedName ("Chp")
        private double Chp;
        @SerializedName ("Cmp")
        private String Cmp;
        @SerializedName ("Cur")
        private String Cur;
        @SerializedName ("Dh")
        private double Dh;
        @SerializedName ("Dl")
        private double Dl;
        @SerializedName ("E1")
        private String E1;
        @SerializedName ("E2")
        private String E2;
        @SerializedName ("Eqsm")
        private String Eqsm;
        @SerializedName ("FlIns")
        private String FlIns;
        @SerializedName ("FrNm")
        private String FrNm;
        @SerializedName ("It")
        private String It;
        @SerializedName ("Ld")
        private String Ld;
        @SerializedName ("LoczExName")
        private String LoczExName;
        @SerializedName ("Lp")
        private double Lp;
        @SerializedName ("Lt")
        private String Lt;
        @SerializedName ("Mc")
        private double Mc;
        @SerializedName ("Opn")
        private double Opn;
        @SerializedName ("Pe")
        private double Pe;
        @SerializedName ("Pid")
        private String Pid;
        @SerializedName ("PrCh1Mo")
        private double PrCh1Mo;
        @SerializedName ("PrCh3Mo")
        private double PrCh3Mo;
        @SerializedName ("PrCh6Mo")
        private double PrCh6Mo;
        @SerializedName ("ShtName")
        private String ShtName;
        @SerializedName ("St")
        private String St;
        @SerializedName ("Sym")
        private String Sym;
        @SerializedName ("Typ")
        private String Typ;
        @SerializedName ("V")
        private double V;
        @SerializedName ("Yh")
        private double Yh;
        @SerializedName ("Yl")
        private double Yl;
        @SerializedName ("avgV")
        private double avgV;
        /**
         * Reads false when "preIPO" is absent.
         */
        @SerializedName ("preIPO")
        private boolean preIPO;
        @SerializedName ("tz")
        private String tz;

        /**
         * Sizes and other whole-number values are doubles too: a JSON 300 reads back as 300.0 from
         * getAskSize.
         */
        @SerializedName ("Ask")
        private double Ask;
        @SerializedName ("AskSize")
        private double AskSize;
        @SerializedName ("Bid")
        private double Bid;
        @SerializedName ("BidSize")
        private double BidSize;
        @SerializedName ("EExNm")
        private String EExNm;
        @SerializedName ("Ex")
        private String Ex;
        @SerializedName ("Op")
        private double Op;
        @SerializedName ("Pp")
        private double Pp;
        @SerializedName ("SiMnRt")
        private double SiMnRt;
        @SerializedName ("Vp")
        private double Vp;
        @SerializedName ("YTD")
        private double YTD;
        @SerializedName ("cacheScenario")
        private double cacheScenario;
        @SerializedName ("exCode")
        private String exCode;
        @SerializedName ("instrument")
        private String instrument;
        @SerializedName ("ltExchId")
        private String ltExchId;
        @SerializedName ("ltExchName")
        private String ltExchName;
        @SerializedName ("market")
        private String market;
        @SerializedName ("pre")
        private double pre;
        @SerializedName ("preCh")
        private double preCh;
        @SerializedName ("preChp")
        private double preChp;
        /**
         * trSts is numeric, so a textual value under "trSts" would make Gson fail the whole reply.
         */
        @SerializedName ("trSts")
        private double trSts;
        /**
         * utcOff is kept as text, so any arithmetic on it needs parsing first.
         */
        @SerializedName ("utcOff")
        private String utcOff;
        @SerializedName ("yrr")
        private double yrr;

        /**
         * Gson calls this no-arg constructor, which runs the list initializers. If only
         * constructors with parameters were declared, Gson would allocate instances without
         * running them, and the two lists would be null for missing keys.
         */
        public MQuote() {
        }

        public double getBeta() {
            return Beta;
        }

        /**
         * Gson sets fields directly and never calls setters, so a check added to a setter won't
         * apply to parsed data.
         */
        public void setBeta(double Beta) {
            this.Beta = Beta;
        }

        public double getDvRt() {
            return DvRt;
        }

        public void setDvRt(double DvRt) {
            this.DvRt = DvRt;
        }

        public double getDy() {
            return Dy;
        }

        public void setDy(double Dy) {
            this.Dy = Dy;
        }

        public double getEps() {
            return Eps;
        }

        public void setEps(double Eps) {
            this.Eps = Eps;
        }

        public String getInd() {
            return Ind;
        }

        public void setInd(String Ind) {
            this.Ind = Ind;
        }

        public double getCh() {
            return Ch;
        }

        public void setCh(double Ch) {
            this.Ch = Ch;
        }

        public double getChp() {
            return Chp;
        }

        public void setChp(double Chp) {
            this.Chp = Chp;
        }

        public String getCmp() {
            return Cmp;
        }

        public void setCmp(String Cmp) {
            this.Cmp = Cmp;
        }

        public String getCur() {
            return Cur;
        }

        public void setCur(String Cur) {
            this.Cur = Cur;
        }

        public double getDh() {
            return Dh;
        }

        public void setDh(double Dh) {
            this.Dh = Dh;
        }

        public double getDl() {
            return Dl;
        }

        public void setDl(double Dl) {
            this.Dl = Dl;
        }

        public String getE1() {
            return E1;
        }

        public void setE1(String E1) {
            this.E1 = E1;
        }

        public String getE2() {
            return E2;
        }

        public void setE2(String E2) {
            this.E2 = E2;
        }

        public String getEqsm() {
            return Eqsm;
        }

        public void setEqsm(String Eqsm) {
            this.Eqsm = Eqsm;
        }

        public String getFlIns() {
            return FlIns;
        }

        public void setFlIns(String FlIns) {
            this.FlIns = FlIns;
        }

        public String getFrNm() {
            return FrNm;
        }

        public void setFrNm(String FrNm) {
            this.FrNm = FrNm;
        }

        public String getIt() {
            return It;
        }

        public void setIt(String It) {
            this.It = It;
        }

        public String getLd() {
            return Ld;
        }

        public void setLd(String Ld) {
            this.Ld = Ld;
        }

        public String getLoczExName() {
            return LoczExName;
        }

        public void setLoczExName(String LoczExName) {
            this.LoczExName = LoczExName;
        }

        public double getLp() {
            return Lp;
        }

        public void setLp(double Lp) {
            this.Lp = Lp;
        }

        public String getLt() {
            return Lt;
        }

        public void setLt(String Lt) {
            this.Lt = Lt;
        }

        public double getMc() {
            return Mc;
        }

        public void setMc(double Mc) {
            this.Mc = Mc;
        }

        public double getOpn() {
            return Opn;
        }

        public void setOpn(double Opn) {
            this.Opn = Opn;
        }

        public double getPe() {
            return Pe;
        }

        public void setPe(double Pe) {
            this.Pe = Pe;
        }

        public String getPid() {
            return Pid;
        }

        public void setPid(String Pid) {
            this.Pid = Pid;
        }

        public double getPrCh1Mo() {
            return PrCh1Mo;
        }

        public void setPrCh1Mo(double PrCh1Mo) {
            this.PrCh1Mo = PrCh1Mo;
        }

        public double getPrCh3Mo() {
            return PrCh3Mo;
        }

        public void setPrCh3Mo(double PrCh3Mo) {
            this.PrCh3Mo = PrCh3Mo;
        }

        public double getPrCh6Mo() {
            return PrCh6Mo;
        }

        public void setPrCh6Mo(double PrCh6Mo) {
            this.PrCh6Mo = PrCh6Mo;
        }

        public String getShtName() {
            return ShtName;
        }

        public void setShtName(String ShtName) {
            this.ShtName = ShtName;
        }

        public String getSt() {
            return St;
        }

        public void setSt(String St) {
            this.St = St;
        }

        /**
         * Reads the key "Sym" with a capital S; RelStksItem.getSym reads the lower-case "sym" key
         * of a related item instead.
         */
        public String getSym() {
            return Sym;
        }

        public void setSym(String Sym) {
            this.Sym = Sym;
        }

        public String getTyp() {
            return Typ;
        }

        public void setTyp(String Typ) {
            this.Typ = Typ;
        }

        public double getV() {
            return V;
        }

        public void setV(double V) {
            this.V = V;
        }

        public double getYh() {
            return Yh;
        }

        public void setYh(double Yh) {
            this.Yh = Yh;
        }

        public double getYl() {
            return Yl;
        }

        public void setYl(double Yl) {
            this.Yl = Yl;
        }

        public double getAvgV() {
            return avgV;
        }

        public void setAvgV(double avgV) {
            this.avgV = avgV;
        }

        /**
         * Returns false both when "preIPO" was false and when the reply lacked the key.
         */
        public boolean isPreIPO() {
            return preIPO;
        }

        public void setPreIPO(boolean preIPO) {
            this.preIPO = preIPO;
        }

        public String getTz() {
            return tz;
        }

        public void setTz(String tz) {
            this.tz = tz;
        }

        public double getAsk() {
            return Ask;
        }

        /**
         * The parameter names differ in case from the fields, so these setters assign without
         * this.
         */
        public void setAsk(double ask) {
            Ask = ask;
        }

        public double getAskSize() {
            return AskSize;
        }

        public void setAskSize(double askSize) {
            AskSize = askSize;
        }

        public double getBid() {
            return Bid;
        }

        public void setBid(double bid) {
            Bid = bid;
        }

        public double getBidSize() {
            return BidSize;
        }

        public void setBidSize(double bidSize) {
            BidSize = bidSize;
        }

        public String getEExNm() {
            return EExNm;
        }

        public void setEExNm(String EExNm) {
            this.EExNm = EExNm;
        }

        public String getEx() {
            return Ex;
        }

        public void setEx(String ex) {
            Ex = ex;
        }

        public double getOp() {
            return Op;
        }

        public void setOp(double op) {
            Op = op;
        }

        public double getPp() {
            return Pp;
        }

        public void setPp(double pp) {
            Pp = pp;
        }

        public double getSiMnRt() {
            return SiMnRt;
        }

        public void setSiMnRt(double siMnRt) {
            SiMnRt = siMnRt;
        }

        public double getVp() {
            return Vp;
        }

        public void setVp(double vp) {
            Vp = vp;
        }

        public double getYTD() {
            return YTD;
        }

        public void setYTD(double YTD) {
            this.YTD = YTD;
        }

        public double getCacheScenario() {
            return cacheScenario;
        }

        public void setCacheScenario(double cacheScenario) {
            this.cacheScenario = cacheScenario;
        }

        public String getExCode() {
            return exCode;
        }

        public void setExCode(String exCode) {
            this.exCode = exCode;
        }

        public String getInstrument() {
            return instrument;
        }

        public void setInstrument(String instrument) {
            this.instrument = instrument;
        }

        public String getLtExchId() {
            return ltExchId;
        }

        public void setLtExchId(String ltExchId) {
            this.ltExchId = ltExchId;
        }

        public String getLtExchName() {
            return ltExchName;
        }

        public void setLtExchName(String ltExchName) {
            this.ltExchName = ltExchName;
        }

        public String getMarket() {
            return market;
        }

        public void setMarket(String market) {
            this.market = market;
        }

        public double getPre() {
            return pre;
        }

        public void setPre(double pre) {
            this.pre = pre;
        }

        public double getPreCh() {
            return preCh;
        }

        public void setPreCh(double preCh) {
            this.preCh = preCh;
        }

        public double getPreChp() {
            return preChp;
        }

        public void setPreChp(double preChp) {
            this.preChp = preChp;
        }

        public double getTrSts() {
            return trSts;
        }

        public void setTrSts(double trSts) {
            this.trSts = trSts;
        }

        public String getUtcOff() {
            return utcOff;
        }

        public void setUtcOff(String utcOff) {
            this.utcOff = utcOff;
        }

        public double getYrr() {
            return yrr;
        }

        public void setYrr(double yrr) {
            this.yrr = yrr;
        }

        /**
         * Returns the live list, so adding or removing items through it changes this quote.
         */
        public ArrayList<RelStksItem> getRelStks() {
            return RelStks;
        }

        /**
         * Stores the caller's list itself; passing null makes getRelStks return null.
         */
        public void setRelStks(ArrayList<RelStksItem> relStks) {
            RelStks = relStks;
        }

        /**
         * Shares the live list the same way getRelStks does.
         */
        public ArrayList<CmpLangItem> getCmpLang() {
            return cmpLang;
        }

        public void setCmpLang(ArrayList<CmpLangItem> cmpLang) {
            this.cmpLang = cmpLang;
        }

        /**
         * One related-security entry. Its lower-case JSON keys map to p-prefixed fields, and the
         * getters and setters drop the prefix, so getId reads the "id" key.
         */
        public class RelStksItem {

            @SerializedName ("id")
            private String pId;
            @SerializedName ("sym")
            private String pSym;
            @SerializedName ("exchg")
            private String pExchg;
            @SerializedName ("exchgId")
            private String pExchgId;
            @SerializedName ("secTyp")
            private String pSecTyp;

            public RelStksItem() {
            }

            public String getExchg() {
                return pExchg;
            }

            public void setExchg(String exchg) {
                pExchg = exchg;
            }

            public String getExchgId() {
                return pExchgId;
            }

            public void setExchgId(String exchgId) {
                pExchgId = exchgId;
            }

            public String getId() {
                return pId;
            }

            public void setId(String id) {
                pId = id;
            }

            public String getSecTyp() {
                return pSecTyp;
            }

            public void setSecTyp(String secTyp) {
                pSecTyp = secTyp;
            }

            public String getSym() {
                return pSym;
            }

            public void setSym(String sym) {
                pSym = sym;
            }

        }

        /**
         * Entry of the cmpLang list, read from one-letter keys; d is false and l and v are null
         * when missing.
         */
        public class CmpLangItem {

            @SerializedName ("d")
            private boolean d;
            @SerializedName ("l")
            private String l;
            @SerializedName ("v")
            private String v;

            public CmpLangItem() {
            }

            public boolean isD() {
                return d;
            }

            public void setD(boolean d) {
                this.d = d;
            }

            public String getL() {
                return l;
            }

            public void setL(String l) {
                this.l = l;
            }

            public String getV() {
                return v;
            }

            public void setV(String v) {
                this.v = v;
            }
        }

    }

    /**
     * Chart data: text fields plus two point series. Unlike MQuote's lists, Series and
     * AfterHoursSeries have no initializer, so they are null, not empty, when their keys are
     * missing.
     */
    public static class MChart {

        @SerializedName ("AfterHoursSeries")
        private ArrayList<ChartPoint> AfterHoursSeries;
        @SerializedName ("Ct")
        private String Ct;
        @SerializedName ("Eeq")
        private String Eeq;
        @SerializedName ("EqTkr")
        private String EqTkr;
        @SerializedName ("Ert")
        private String Ert;
        @SerializedName ("Et")
        private String Et;
        @SerializedName ("Fi")
        private String Fi;
        @SerializedName ("SecType")
        private String SecType;
        @SerializedName ("Series")
        private ArrayList<ChartPoint> Series;
        @SerializedName ("St")
        private String St;
        @SerializedName ("Tkr")
        private String Tkr;
        /**
         * Ycp is kept as a String while ChartPoint values are doubles, so numeric use needs
         * parsing first.
         */
        @SerializedName ("Ycp")
        private String Ycp;
        @SerializedName ("utcFullRunTime")
        private String utcFullRunTime;

        /**
         * Nothing is set here, so every field starts null until Gson or a setter fills it.
         */
        public MChart() {
        }

        public String getCt() {
            return Ct;
        }

        public void setCt(String Ct) {
            this.Ct = Ct;
        }

        public String getEeq() {
            return Eeq;
        }

        public void setEeq(String Eeq) {
            this.Eeq = Eeq;
        }

        public String getEqTkr() {
            return EqTkr;
        }

        public void setEqTkr(String EqTkr) {
            this.EqTkr = EqTkr;
        }

        public String getErt() {
            return Ert;
        }

        public void setErt(String Ert) {
            this.Ert = Ert;
        }

        public String getEt() {
            return Et;
        }

        public void setEt(String Et) {
            this.Et = Et;
        }

        public String getFi() {
            return Fi;
        }

        public void setFi(String Fi) {
            this.Fi = Fi;
        }

        public String getSecType() {
            return SecType;
        }

        public void setSecType(String SecType) {
            this.SecType = SecType;
        }

        public String getSt() {
            return St;
        }

        public void setSt(String St) {
            this.St = St;
        }

        public String getTkr() {
            return Tkr;
        }

        public void setTkr(String Tkr) {
            this.Tkr = Tkr;
        }

        public String getYcp() {
            return Ycp;
        }

        public void setYcp(String Ycp) {
            this.Ycp = Ycp;
        }

        public String getUtcFullRunTime() {
            return utcFullRunTime;
        }

        public void setUtcFullRunTime(String utcFullRunTime) {
            this.utcFullRunTime = utcFullRunTime;
        }

        /**
         * May return null, as noted on the class; a non-null result is the list this chart holds,
         * not a copy.
         */
        public ArrayList<ChartPoint> getAfterHoursSeries() {
            return AfterHoursSeries;
        }

        public void setAfterHoursSeries(ArrayList<ChartPoint> afterHoursSeries) {
            AfterHoursSeries = afterHoursSeries;
        }

        /**
         * Follows the same null and sharing rules as getAfterHoursSeries.
         */
        public ArrayList<ChartPoint> getSeries() {
            return Series;
        }

        public void setSeries(ArrayList<ChartPoint> series) {
            Series = series;
        }

        /**
         * One point of a series, with six numeric values that each read 0.0 when missing. It is
         * static, so it can be created and parsed without an MChart instance.
         */
        public static class ChartPoint {

            @SerializedName ("Hp")
            private double Hp;
            @SerializedName ("Lp")
            private double Lp;
            @SerializedName ("Op")
            private double Op;
            @SerializedName ("P")
            private double P;
            @SerializedName ("T")
            private double T;
            @SerializedName ("V")
            private double V;

            public ChartPoint() {
            }

            public double getHp() {
                return Hp;
            }

            public void setHp(double hp) {
                Hp = hp;
            }

            public double getLp() {
                return Lp;
            }

            public void setLp(double lp) {
                Lp = lp;
            }

            public double getOp() {
                return Op;
            }

            public void setOp(double op) {
                Op = op;
            }

            public double getP() {
                return P;
            }

            public void setP(double p) {
                P = p;
            }

            public double getT() {
                return T;
            }

            public void setT(double t) {
                T = t;
            }

            public double getV() {
                return V;
            }

            public void setV(double v) {
                V = v;
            }

            /**
             * Serializes this point with a new Gson each call, using the annotated keys. A point
             * with P = 10.5 and the rest unset prints like
             * {"Hp":0.0,"Lp":0.0,"Op":0.0,"P":10.5,"T":0.0,"V":0.0}. The leading "" + only
             * restates the String type that toJson already returns.
             */
            @Override
            public String toString() {
                return "" + new Gson().toJson(this, MChart.ChartPoint.class);
            }


        }

    }

    /**
     * Null unless the parsed reply had a "Quotes" object or setQuotes was called.
     */
    public MQuote getQuotes() {
        return Quotes;
    }

    /**
     * Keeps the given reference, and MQuote is mutable, so later changes to that object show
     * through getQuotes.
     */
    public void setQuotes(MQuote quotes) {
        Quotes = quotes;
    }

    /**
     * Null unless the reply had a "Chart" object or setChart was called.
     */
    public MChart getChart() {
        return Chart;
    }

    public void setChart(MChart chart) {
        Chart = chart;
    }
}
