/*
 * Translates instrument symbols between a dot-separated four-part form (exchange code, segment,
 * symbol, feed code) and a form that joins a global code and a symbol with "%3A". The static
 * MGMAPS table is the only shared state. MFL2GET and G2MF2F first try MCQInfo and MarketUtils and
 * use the table only when those give an empty result. GC2ME and getBucketId each read single
 * columns of the table. Every table lookup scans in array order and stops at the first match, so
 * the order of entries decides which row wins when codes repeat.
 */
package msnm;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import market.MarketUtils;

import msnm.srch.MCQInfo;

// maps symbols between global codes and feed codes
public class MGCR {
    private static final String TAG = "SP/wsm/MCGR";

    /**
     * Gson-mapped holder for three strings read from the JSON keys "gi", "mi" and "yi"; the
     * no-argument constructor lets Gson build it before it fills the fields.
     */
    private static class MGYIndices {
        @SerializedName("gi")
        private String globalIndex;
        @SerializedName("mi")
        private String marketIndex;
        @SerializedName("yi")
        private String yearIndex;

        public MGYIndices() {

        }

        public MGYIndices(final String gi, final String mi, final String yi) {
            this.globalIndex = gi;
            this.marketIndex = mi;
            this.yearIndex = yi;
        }

        public String getGi() {
            return globalIndex;
        }

        public void setGi(String globalIndex) {
            this.globalIndex = globalIndex;
        }

        public String getMi() {
            return marketIndex;
        }

        public void setMi(String marketIndex) {
            this.marketIndex = marketIndex;
        }

        public String getYi() {
            return yearIndex;
        }

        public void setYi(String yearIndex) {
            this.yearIndex = yearIndex;
        }
    }

    /**
     * One row of MGMAPS, linking a global code to an exchange code, a segment and a feed code. The
     * tick prefix and suffix are added around a symbol when building the four-part form and
     * removed when reading it back.
     */
    private static class MItemCodes {
        private String globalCode;
        private String exchangeCode;
        private String segment;
        private String feedCode;

        private String tickPrefix;
        private String tickSuffix;

        /**
         * Read only by getBucketId; only the rows built with the five-argument int constructor set
         * it to a non-zero value.
         */
        int mkt_bucket;

        public MItemCodes() {
            tickPrefix = "";
            tickSuffix = "";
            mkt_bucket = 0; // nonexisting bucket
        }

        public MItemCodes(final String glbCode, final String exCode, final String seg, final String fidCode) {
            this.mkt_bucket = 0;
            this.globalCode = glbCode;
            this.exchangeCode = exCode;
            this.segment = seg;
            this.feedCode = fidCode;

            tickPrefix = "";
            tickSuffix = "";
        }

        public MItemCodes(final String glbCode, final String exCode, final String seg, final String fidCode, final String tickPrefix, final String tickSuffix) {
            this.mkt_bucket = 0;
            this.globalCode = glbCode;
            this.exchangeCode = exCode;
            this.segment = seg;
            this.feedCode = fidCode;
            this.tickPrefix = tickPrefix;
            this.tickSuffix = tickSuffix;
        }

        public MItemCodes(final String glbCode, final String exCode, final String seg, final String fidCode, final int B) {
            this(glbCode, exCode, seg, fidCode);
            this.mkt_bucket = B;
        }

        public String getGC() {
            return globalCode;
        }

        public void setGC(String globalCode) {
            this.globalCode = globalCode;
        }

        public String getE1() {
            return exchangeCode;
        }

        public void setE1(String exchangeCode) {
            this.exchangeCode = exchangeCode;
        }

        public String getSt() {
            return segment;
        }

        public void setSt(String segment) {
            this.segment = segment;
        }

        public String getE2() {
            return feedCode;
        }

        public void setE2(String feedCode) {
            this.feedCode = feedCode;
        }

        public String getTp() {
            return tickPrefix;
        }

        public void setTp(String tickPrefix) {
            this.tickPrefix = tickPrefix;
        }

        public String getTs() {
            return tickSuffix;
        }

        public void setTs(String tickSuffix) {
            this.tickSuffix = tickSuffix;
        }
    }

    /**
     * Order matters. Global codes repeat (three NASDAQ rows, two NYSE rows), so G2MF2F always
     * picks the first listed feed code, NASDAQ giving NAS. Feed codes repeat too (SWX, KRX), so
     * GC2ME returns VTX for SWX and KRX for KRX.
     */
    private static final MItemCodes[] MGMAPS = {
            new MItemCodes("NSE", "138", "1", "NSE", 1),
            new MItemCodes("BOM", "139", "1", "BOM", 1),
            new MItemCodes("NASDAQ", "126", "1", "NAS"),
            new MItemCodes("NASDAQ", "126", "1", "NAQ"),
            new MItemCodes("NASDAQ", "126", "1", "NSQ"),
            new MItemCodes("NYSE", "126", "1", "NYS"),
            new MItemCodes("NYSE", "126", "1", "NYQ"),
            new MItemCodes("NYSEAMERICAN", "126", "1", "ASE"),
            new MItemCodes("NYSEARCA", "126", "1", "ARCX"),
            new MItemCodes("BATS", "126", "1", "BTQ"),
            new MItemCodes("BATS", "126", "1", "BAT"),
            new MItemCodes("OTCMKTS", "125", "1", "OTC"),
            new MItemCodes("OTCMKTS", "125", "1", "PNK"),
            new MItemCodes("OTCMKTS", "125", "1", "PINX"),
            new MItemCodes("OTCMKTS", "125", "1", "GREY"),
            new MItemCodes("CNSX", "130", "1", "CNQ"),
            new MItemCodes("TSE", "127", "1", "TSE"),
            new MItemCodes("CVE", "113", "1", "TSX"),
            new MItemCodes("ASX", "146", "1", "ASX"),
            new MItemCodes("NZE", "147", "1", "NZE"),
            new MItemCodes("LON", "151", "1", "LON"),
            new MItemCodes("AMS", "202", "1", "AMS"),
            new MItemCodes("FRA", "200", "1", "FRA"),
            new MItemCodes("CPH", "172", "1", "CSE"),
            new MItemCodes("EBR", "207", "1", "BRU"),
            new MItemCodes("ELI", "195", "1", "LIS"),
            new MItemCodes("EPA", "160", "1", "PAR"),
            new MItemCodes("BIT", "223", "1", "MIL"),
            new MItemCodes("BME", "199", "1", "MCE"),
            new MItemCodes("ETR", "213", "1", "ETR"),
            new MItemCodes("HEL", "176", "1", "HEL"),
            new MItemCodes("IST", "432", "1", "IST", "TR-", "/E"),
            new MItemCodes("MCX", "231", "1", "MIC"),
            new MItemCodes("RSE", "422", "1", "RIS", "LA-", ""),
            new MItemCodes("STO", "170", "1", "STO"),
            new MItemCodes("VTX", "185", "1", "SWX"),
            new MItemCodes("SWX", "182", "1", "SWX"),
            new MItemCodes("TAL", "418", "1", "TAL", "ES-", ""),
            new MItemCodes("VIE", "194", "1", "WBO"),
            new MItemCodes("VSE", "423", "1", "LIT", "LI-", ""),
            new MItemCodes("WSE", "42", "1", "WAR"),
            new MItemCodes("JSE", "193", "1", "JSE"),
            new MItemCodes("TLV", "292", "1", "TAE", "IS-", ""),
            new MItemCodes("HKG", "134", "1", "HKG"),
            new MItemCodes("SGX", "143", "1", "SES"),
            new MItemCodes("BKK", "145", "1", "BKK"),
            new MItemCodes("KLSE", "135", "1", "KLS"),
            new MItemCodes("IDX", "319", "1", "IDX", "ID-", ""),
            new MItemCodes("KRX", "141", "1", "KRX", "A", ""),
            new MItemCodes("KOSDAQ", "141", "1", "KRX", "A", ""),
            new MItemCodes("SHA", "136", "1", "SHG"),
            new MItemCodes("SHE", "137", "1", "SHE"),
            new MItemCodes("TPE", "144", "1", "TAI"),
            new MItemCodes("TYO", "133", "1", "TKS"),
            new MItemCodes("BMV", "50", "1", "MEX"),
            new MItemCodes("BVMF", "56", "1", "BSP"),
    };

    /**
     * Returns the bucket of the first row whose global code matches without regard to case, and 0
     * when none does. Only NSE and BOM carry 1, and a null argument never matches, so it also
     * gives 0.
     */
    public static int getBucketId(final String gsym) {
        for (MItemCodes ccs: MGMAPS) {
            if (ccs.globalCode.equalsIgnoreCase(gsym)) {
                return ccs.mkt_bucket;
            }
        }
        return 0;
    }

    /**
     * Builds a four-part array by appending a feed code to a three-part one. It reads indexes 0 to
     * 2, so it needs at least three items, and on failure it returns the input unchanged, which
     * MFL2GET then rejects because its length is not 4.
     */
    private static String[] make3to4(final String[] items) {
        final ArrayList<String> vals = new ArrayList<>(Arrays.asList(items));
        final String gc = items[0];
        final String seg = items[1];
        final String sym = items[2];

        // An empty part gives no row to match on, so the input is handed back as it came.
        if (TextUtils.isEmpty(gc) || TextUtils.isEmpty(seg) || TextUtils.isEmpty(sym)) {
            Log.e("SP/wsm/MCGR", "3to4: empty input");
            return items;
        }

        // The first row with a matching exchange code and segment supplies the feed code.
        // "138.1.INFY" becomes {138, 1, INFY, NSE}, while any "126.1" input takes the first 126
        // row, NAS, and so later resolves to NASDAQ.
        for (MItemCodes ccs: MGMAPS) {
            if (ccs.exchangeCode.equalsIgnoreCase(gc) && ccs.segment.equalsIgnoreCase(seg)) {
                vals.add(ccs.feedCode);
                return vals.toArray(new String[vals.size()]);
            }
        }

        Log.e("SP/wsm/MCGR", "3to4/something wrong, return original");
        return items;
    }

    /**
     * Converts a four-part or three-part dot form into "GLOBAL%3ASYMBOL", and returns null on
     * empty input, on a wrong part count or when no row matches. The MCQInfo and MarketUtils
     * conversions are tried first, and their non-empty result wins.
     */
    public static String MFL2GET(final String original) {
        if (TextUtils.isEmpty(original)) {
            return null;
        }

        String gs = MCQInfo.flid2et(original);
        if (!TextUtils.isEmpty(gs)) {
            return gs;
        }

        gs = MarketUtils.M2Gtkr(original);
        if (!TextUtils.isEmpty(gs)) {
            return gs;
        }
        
        // Splitting on a literal dot means a symbol containing dots breaks the count:
        // "126.1.BRK.B.NYS" yields five parts and returns null, which is why such symbols carry
        // "/" in this form.
        String[] values = original.split("\\.");
        if (values.length == 3) {
            // try to append the matching feed code
            values = make3to4(values);
        }

        if (values.length != 4) {
            Log.e(TAG, "unexpected len: " + original);
            return null;
        }

        String feedCode = values[3];
        // The row is chosen by feed code alone, so for feed code KRX the first row, KRX, always
        // wins over KOSDAQ.
        for (MItemCodes ccs: MGMAPS) {
            if (ccs.getE2().equalsIgnoreCase(feedCode)) {
                String tail_sym = values[2];
                // Two rows share feed code SWX (VTX with 185 and SWX with 182), so here the
                // exchange code picks between them: "182.1.ABC.SWX" skips the VTX row and yields
                // "SWX%3AABC".
                if (feedCode.equalsIgnoreCase("SWX") && !values[0].equalsIgnoreCase(ccs.getE1())) {
                    continue;
                }

                // Slashes in these two exchanges' symbols become hyphens, so "172.1.NOVO/B.CSE"
                // gives "CPH%3ANOVO-B".
                if (values[0].equalsIgnoreCase("172") || values[0].equalsIgnoreCase("170")) {
                    // CPH or STO
                    tail_sym = tail_sym.replaceAll("/", "-");
                }
                // Exchange 127 writes class separators as "/", and the global form uses ".".
                if (values[0].equalsIgnoreCase("127")) {
                    tail_sym = tail_sym.replaceAll("/", "\\.");
                }
                // This applies to every 126 feed code, NASDAQ ones included: "126.1.BRK/B.NYS"
                // gives "NYSE%3ABRK.B".
                if (values[0].equalsIgnoreCase("126")) {
                    tail_sym = tail_sym.replaceAll("/", "\\.");
                }

                // replaceFirst treats the prefix as a regular expression and removes its first
                // occurrence wherever it sits in the symbol, not only at the start.
                final String prefix = ccs.getTp();
                if (!TextUtils.isEmpty(prefix)) {
                     tail_sym = tail_sym.replaceFirst(prefix, "");
                }
                final String suffix = ccs.getTs();
                // The suffix is cut only when the symbol ends with it. For IST,
                // "432.1.TR-AKBNK/E.IST" loses "TR-" and then "/E", giving "IST%3AAKBNK".
                if (!TextUtils.isEmpty(suffix) && tail_sym.endsWith(suffix)) {
                    final int valenght = tail_sym.length();
                    final int xff_len = suffix.length();
                    tail_sym = tail_sym.substring(0, valenght-xff_len);
                }

                // "%3A" is the URL-encoded colon, so the result reads as GLOBAL:SYMBOL once
                // decoded.
                return ccs.getGC() + "%3A" + tail_sym;
            }
        }
        return null;
    }

    /**
     * Returns the global code of the first row whose feed code matches the fourth dot-separated
     * part, or null when there are not exactly four parts or no row matches. The argument must be
     * non-null, since split is called on it directly.
     */
    public static String GC2ME(final String flidSym) {
        final String[] mvalues = flidSym.split("\\.");
        if (mvalues.length != 4) {
            return null;
        }
        final String feedCode = mvalues[3];

        for (MItemCodes ccs: MGMAPS) {
            if (ccs.getE2().equalsIgnoreCase(feedCode)) {
                return ccs.getGC();
            }
        }

        return null;
    }

    /**
     * Reverses MFL2GET: it turns "GLOBAL%3ASYMBOL" into the four-part dot form and returns null
     * when the input does not split into exactly two parts or no global code matches. The MCQInfo
     * and MarketUtils conversions are tried first.
     */
    public static String G2MF2F(final String getSym) {

        String newSym = MCQInfo.et2Flid(getSym);
        if (!TextUtils.isEmpty(newSym)) {
            return newSym;
        }

        newSym = MarketUtils.G2Mtkr(getSym);
        if (newSym != null) {
            return newSym;
        }

        // The split is case-sensitive, so a lower-case "%3a" leaves one part and gives null.
        String[] values = getSym.split("%3A");
        if (values == null || values.length != 2) {
            return null;
        }

        String sym = values[1];
        String mkt = values[0];
        // The first row with the global code decides the exchange code, segment and feed code, so
        // "NASDAQ%3AAAPL" gives "126.1.AAPL.NAS".
        for (MItemCodes ccs: MGMAPS) {
            if (ccs.getGC().equalsIgnoreCase(mkt)) {
                StringBuilder tosb = new StringBuilder();
                // The symbol is upper-cased with Locale.US and wrapped in the row's prefix and
                // suffix: "IST%3Aakbnk" becomes "TR-AKBNK/E" and then "432.1.TR-AKBNK/E.IST".
                sym = ccs.getTp() + sym.toUpperCase(Locale.US) + ccs.getTs();
                if (mkt.equalsIgnoreCase("CPH") || mkt.equalsIgnoreCase("STO")) {
                    sym = sym.replaceAll("-", "/");
                }
                // Only TSE and NYSE turn "." into "/": "NYSE%3ABRK.B" becomes "126.1.BRK/B.NYS",
                // while NASDAQ symbols keep their dots.
                if (mkt.equalsIgnoreCase("TSE") || mkt.equalsIgnoreCase("NYSE")) {
                    sym = sym.replaceAll("\\.", "/");
                }
                tosb.append(ccs.getE1()).append(".").append(ccs.getSt()).append(".").append(sym).append(".").append(ccs.getE2());
                return tosb.toString();
            }
        }

        return null;
    }

    /**
     * Logs a copy of the table sorted three times, by global code, exchange code and feed code,
     * one line per row shaped as GC : E1.St.TpGCTs.E2. MGMAPS itself is not reordered.
     */
    public static void test() {
        final ArrayList<MItemCodes> aMi = new ArrayList<>();
        Collections.addAll(aMi, MGMAPS);

        Log.d("SP/wsm/MCGR", "  ----  pass 1 GC -----");
        // Collections.sort is stable, so rows that tie in a later pass keep the order from the
        // pass before.
        Collections.sort(aMi, new Comparator<MItemCodes>() {
            @Override
            public int compare(MItemCodes o1, MItemCodes o2) {
                return o1.getGC().compareToIgnoreCase(o2.getGC());
            }
        });
        for (MItemCodes vv: aMi) {
            Log.d("SP/wsm/MCGR", vv.getGC() + " : " + vv.getE1() + "." + vv.getSt() + "." + vv.getTp() + vv.getGC() + vv.getTs() + "." + vv.getE2());
        }

        Log.d("SP/wsm/MCGR", "  ----  pass 2 E1-----");
        Collections.sort(aMi, new Comparator<MItemCodes>() {
            @Override
            public int compare(MItemCodes o1, MItemCodes o2) {
                return o1.getE1().compareToIgnoreCase(o2.getE1());
            }
        });
        for (MItemCodes vv: aMi) {
            Log.d("SP/wsm/MCGR", vv.getGC() + " : " + vv.getE1() + "." + vv.getSt() + "." + vv.getTp() + vv.getGC() + vv.getTs() + "." + vv.getE2());
        }

        Log.d("SP/wsm/MCGR", "  ----  pass 3 E2-----");
        Collections.sort(aMi, new Comparator<MItemCodes>() {
            @Override
            public int compare(MItemCodes o1, MItemCodes o2) {
                return o1.getE2().compareToIgnoreCase(o2.getE2());
            }
        });
        for (MItemCodes vv: aMi) {
            Log.d("SP/wsm/MCGR", vv.getGC() + " : " + vv.getE1() + "." + vv.getSt() + "." + vv.getTp() + vv.getGC() + vv.getTs() + "." + vv.getE2());
        }

        Log.d("SP/wsm/MCGR", "  ----  done -----");

    }
}
