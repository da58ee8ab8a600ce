/*
 * Turns entries of a JSON quote response (quoteResponse.result, parsed by Gson into this class)
 * into display-ready gStk objects, and maps exchange tickers of the form "EXCH%3ASYMBOL" to v7
 * symbols and partly back. Y7QuoteListGSTRequest is a Volley request that sends the stored y7
 * cookies, parses the body, looks up each entry's symbol in a map of symbol to exchange ticker,
 * runs toGstk on it and hands its listener a JSON array of the results. getListFromResponse
 * returns the raw entries instead, and updateGstk refreshes an existing gStk in place. Every
 * formatter starts as a clone of one shared static DecimalFormat.
 */
package net;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import app.WSMApp;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import market.Market;
import market.MarketUtils;

import msnm.MSNMUtils;

import vlib.WSMStringRequest;

/*
 * A single quote entry of the v7 quote response, with conversion to gStk
 * and between exchange tickers and their v7 symbols.
 * */

public class YgStkV7 {
    private static final String TAG = "wsm/ygstkv7";

    /**
     * Fixed display names keyed by v7 symbol. The map is unmodifiable, so any put on it throws
     * UnsupportedOperationException.
     */
    public static final Map<String, String> Y_TIK_DISNAMES = create_y_tik_disnames_map();

    /**
     * Shared two-decimal pattern with grouping, so 1234.5 formats as "1,234.50". DecimalFormat is
     * not thread-safe, so each method formats with its own clone rather than with this instance.
     */
    private static final DecimalFormat df = new DecimalFormat("#,##0.00");
    private static final DecimalFormat dfv = new DecimalFormat("#,##0");

    /**
     * Gson fills these fields by their serialized names. A key missing from the JSON leaves a
     * field at its initializer or Java default, so an absent trailingPE stays 0.0 and later yields
     * a blank P/E.
     */
    @SerializedName("language")
    String language;
    @SerializedName("region")
    String region;
    @SerializedName("quoteType")
    String quoteType;
    @SerializedName("triggerable")
    boolean triggerable;
    @SerializedName("currency")
    String currency;

    @SerializedName("regularMarketChange")
    public double regularMarketChange = 0.0;
    @SerializedName("regularMarketDayRange")
    String regularMarketDayRange;
    @SerializedName("regularMarketPrice")
    public double regularMarketPrice = 0.0;
    @SerializedName("regularMarketDayHigh")
    double regularMarketDayHigh = 0.0;
    @SerializedName("regularMarketDayLow")
    double regularMarketDayLow = 0.0;
    @SerializedName("regularMarketVolume")
    long regularMarketVolume = 0;
    @SerializedName("regularMarketPreviousClose")
    double regularMarketPreviousClose;
    @SerializedName("regularMarketOpen")
    double regularMarketOpen;
    @SerializedName("fiftyTwoWeekHigh")
    double fiftyTwoWeekHigh;
    @SerializedName("fiftyTwoWeekLow")
    double fiftyTwoWeekLow;
    @SerializedName("regularMarketChangePercent")
    public double regularMarketChangePercent = 0.0;

    @SerializedName("exchange")
    public String exchange;
    @SerializedName("market")
    String market;

    @SerializedName("epsTrailingTwelveMonths")
    double epsTrailingTwelveMonths;
    @SerializedName("trailingAnnualDividendRate")
    double trailingAnnualDividendRate;
    @SerializedName("trailingPE")
    double trailingPE;
    @SerializedName("trailingAnnualDividendYield")
    double trailingAnnualDividendYield;

    @SerializedName("esgPopulated")
    boolean esgPopulated;



    @SerializedName("messageBoardId")
    String messageBoardId;
    @SerializedName("longName")
    public String longName;
    @SerializedName("shortName")
    public String shortName;

    /**
     * Key used to find the exchange ticker for this entry in the request's backtrack map. Entries
     * with an empty symbol are dropped during parsing.
     */
    @SerializedName("symbol")
    public String symbol;

    @SerializedName("firstTradeDateMilliseconds")
    long firstTradeDateMilliseconds;

    @SerializedName("regularMarketTime")
    public long regularMarketTime;//seconds

    @SerializedName("gmtOffSetMilliseconds")
    long gmtOffSetMilliseconds;

    /**
     * Zone ID used to format regularMarketTime. TimeZone.getTimeZone falls back to GMT for an ID
     * it does not recognise.
     */
    @SerializedName("exchangeTimezoneName")
    public String exchangeTimezoneName;
    @SerializedName("exchangeTimezoneShortName")
    String exchangeTimezoneShortName;
    /**
     * Only "REGULAR", in any case, marks the stock's market as open in the gStk.
     */
    @SerializedName("marketState")
    String marketState;

    @SerializedName("earningsTimestamp")
    long earningsTimestamp;
    @SerializedName("earningsTimestampStart")
    long earningsTimestampStart;
    @SerializedName("averageDailyVolume3Month")
    long averageDailyVolume3Month;
    @SerializedName("earningsTimestampEnd")
    long earningsTimestampEnd;
    @SerializedName("priceHint")
    int priceHint;
    @SerializedName("marketCap")
    long marketCap;

    /**
     * Builds a new gStk from this entry. e_tkr supplies the exchange and symbol shown, because the
     * v7 symbol differs from them. Returns null when e_tkr is not exactly one exchange and one
     * symbol, or when quoteType is empty or "NONE". The parse loop then leaves that entry out.
     */
    public gStk toGstk(String e_tkr){
        DecimalFormat df = (DecimalFormat) YgStkV7.df.clone();
        // "%3A" is a URL-encoded colon, so "NSE%3AINFY" splits into ["NSE", "INFY"]. A ticker with
        // no separator, or with two of them, gives a length other than 2.
        String bt_bu[] = e_tkr.split( "%3A");
        if (bt_bu.length != 2) {
            Log.e(TAG, "incorrect length, expected - " + 2 + ", received -" + bt_bu.length);
            return null;
        }
        String gstk_suf = bt_bu[1];
        String gstk_exname =   bt_bu[0];

        if (TextUtils.isEmpty(quoteType) || quoteType.equalsIgnoreCase("NONE"))
            return null;

        String last = "";
        String change, chg_col , cper;


        // A negative value already carries '-' from the formatter, so only zero or positive
        // changes get a '+'. 1.5 gives "+1.50" with "chg", and -0.25 gives "-0.25" with "chr".
        if (regularMarketChange < 0) {
            chg_col = "chr";
            change = "";
        } else {
            chg_col = "chg";
            change = "+";
        }
        try {
            last = df.format(regularMarketPrice);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        change += df.format(regularMarketChange);
        // The percent is shown without its sign, because the colour code carries the direction.
        // -1.234 becomes "(1.23%)".
        cper = "(" + df.format(Math.abs(regularMarketChangePercent)) + "%)";

        String hi = df.format(regularMarketDayHigh);
        String lo = df.format(regularMarketDayLow);
        String op = df.format(regularMarketOpen);

        String hi52 = df.format(fiftyTwoWeekHigh);
        String lo52 = df.format(fiftyTwoWeekLow);
        String vo = MSNMUtils.LargeValueFormater(regularMarketVolume);

        TimeZone tz = TimeZone.getTimeZone(exchangeTimezoneName);
        // regularMarketTime is in seconds and Date takes milliseconds. The long literal keeps the
        // multiplication in long arithmetic.
        Date date1 = new Date(regularMarketTime * 1000L);
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);
        format.setTimeZone(tz);
        String lt = format.format(date1);

        // Only the trailing zone offset can end in ":00" in this pattern. It is shortened so that
        // "GMT+05:00" becomes "GMT+05", and then, because the second-last character is '0', it
        // becomes "GMT+5". "GMT+10:00" stops at "GMT+10", since its second-last character is '1'.
        if (lt.endsWith(":00") ) {
            lt = lt.substring(0, lt.length() - 3);
            if (lt.charAt(lt.length() - 2) == '0')
                lt = lt.substring(0, lt.length() - 2) + lt.substring(lt.length() - 1);
        }

        // Half-hour offsets skip the shortening above, so the one case "+05:30" is trimmed here
        // separately.
        lt = lt.replaceAll("GMT\\+05:30", "GMT\\+5:30");

        String div = "";
        String yld = "";
        if (trailingAnnualDividendRate > 0.0)  div = df.format(trailingAnnualDividendRate);

        // The yield arrives as a fraction and is shown as a percent, so 0.0215 becomes "2.15".
        if (trailingAnnualDividendYield > 0.0) yld = df.format(100*trailingAnnualDividendYield);

        // company info
        String pe = "";
        String eps = "";
        String mc = "";
        String avvo = "";

        if (trailingPE > 0.0) pe = df.format(trailingPE);
        // Earnings are blanked only when exactly zero, so negative EPS is still shown. P/E, market
        // cap and average volume are blanked unless positive.
        if (epsTrailingTwelveMonths != 0.0) eps = df.format(epsTrailingTwelveMonths);
        if (marketCap > 0) mc = MSNMUtils.LargeValueFormater(marketCap);
        if (averageDailyVolume3Month > 0) avvo = MSNMUtils.LargeValueFormater(averageDailyVolume3Month);

        // Falls back to shortName and writes it into this object's longName field.
        if (TextUtils.isEmpty(longName))
            longName = shortName;

        // The formatted price goes into two consecutive constructor positions. Dividend and yield
        // are passed here and set again just below.
        gStk stk =  new gStk(gstk_suf, longName, gstk_exname,
                last, last, change, cper, chg_col,
                hi, lo, op, div, yld);

        stk.set_hi52(hi52);
        stk.set_lo52(lo52);
        stk.set_vo(vo);
        stk.set_lt(lt);

        stk.set_div(div);
        stk.set_yld(yld);
        stk.set_pe(pe);
        stk.set_eps(eps);
        stk.set_mc(mc);
        stk.set_avvo(avvo);

        // The status is set only when the market is REGULAR. Otherwise whatever gStk's constructor
        // left is kept.
        if (!TextUtils.isEmpty(marketState) && marketState.equalsIgnoreCase("REGULAR")) {
            stk.set_market_status(true);
        }
        return stk;
    }

    /**
     * Refreshes an existing gStk from y7 with the same formatting rules as toGstk. Unlike toGstk,
     * it does not check quoteType and does not change the name, exchange or symbol.
     */
    static void updateGstk(YgStkV7 y7, gStk stk){
        DecimalFormat df = (DecimalFormat) YgStkV7.df.clone();
        String chg_col, change;
        String last = "";
        String cper;
        if (y7.regularMarketChange < 0) {
            chg_col = "chr";
            change = "";
        } else {
            chg_col = "chg";
            change = "+";
        }
        try {
            last = df.format(y7.regularMarketPrice);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        change += df.format(y7.regularMarketChange);
        cper = "(" + df.format(Math.abs(y7.regularMarketChangePercent)) + "%)";

        // high low range
        String hi = df.format(y7.regularMarketDayHigh);
        String lo = df.format(y7.regularMarketDayLow);
        String op = df.format(y7.regularMarketOpen);

        String hi52 = df.format(y7.fiftyTwoWeekHigh);
        String lo52 = df.format(y7.fiftyTwoWeekLow);
        String vo = MSNMUtils.LargeValueFormater(y7.regularMarketVolume);

        // last trade date
        TimeZone tz = TimeZone.getTimeZone(y7.exchangeTimezoneName);
        Date date1 = new Date(y7.regularMarketTime * 1000L);
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);
        format.setTimeZone(tz);
        String lt = format.format(date1);

        if (lt.endsWith(":00")) {
            lt = lt.substring(0, lt.length() - 3);
            if (lt.charAt(lt.length() - 2) == '0')
                lt = lt.substring(0, lt.length() - 2) + lt.substring(lt.length() - 1);
        }
        // Aug 10, 11:59 AM GMT+5:30
        lt = lt.replaceAll("GMT\\+05:30", "GMT\\+5:30");

        String div = "";
        String yld = "";
        // company info
        if (y7.trailingAnnualDividendRate > 0.0)  div = df.format(y7.trailingAnnualDividendRate);

        if (y7.trailingAnnualDividendYield > 0.0) yld = df.format(100*y7.trailingAnnualDividendYield);

        String pe = "";
        String eps = "";
        String mc = "";
        String avvo = "";

        if (y7.trailingPE > 0.0) pe = df.format(y7.trailingPE);
        if (y7.epsTrailingTwelveMonths != 0.0) eps = df.format(y7.epsTrailingTwelveMonths);
        if (y7.marketCap > 0) mc = MSNMUtils.LargeValueFormater(y7.marketCap);
        if (y7.averageDailyVolume3Month > 0) avvo = MSNMUtils.LargeValueFormater(y7.averageDailyVolume3Month);

        // Must run before set_last, so that the previous price is saved from the old value before
        // it is overwritten.
        stk.set_plast(stk.get_last());
        stk.set_last(last);
        stk.set_change(change);
        stk.set_cPer(cper);
        stk.set_ccol(chg_col);

        stk.set_op(op);
        stk.set_hi(hi);
        stk.set_lo(lo);
        stk.set_hi52(hi52);
        stk.set_lo52(lo52);
        stk.set_vo(vo);
        stk.set_lt(lt);

        stk.set_div(div);
        stk.set_yld(yld);
        stk.set_pe(pe);
        stk.set_eps(eps);
        stk.set_mc(mc);
        stk.set_avvo(avvo);

        // The status follows the latest market state, so it is cleared after an update outside
        // REGULAR.
        stk.set_market_status(!TextUtils.isEmpty(y7.marketState) && y7.marketState.equalsIgnoreCase("REGULAR"));
    }

    /**
     * Maps an exchange ticker to its v7 symbol. It first checks the configured market and index
     * lists by case-insensitive ticker match, skipping entries with no symbol. Next it tries the
     * US prefixes, case-sensitively, and then the other prefixes after upper-casing. It returns
     * null for an unknown prefix, or for a KLSE code with no mapping.
     */
    public static String et2y7tk(String et) {
        for (Market m: MarketUtils.MarketListAll) {
            if (m.getTicker().equalsIgnoreCase(et) && !TextUtils.isEmpty(m.getYtkr()))
                return m.getYtkr();
        }
        for (Market m: MarketUtils.MarketListIndices) {
            if (m.getTicker().equalsIgnoreCase(et) && !TextUtils.isEmpty(m.getYtkr()))
                return m.getYtkr();
        }
        // first handle special cases of US stuff
        String y7tk = et2y7tk4us(et);
        if (!TextUtils.isEmpty(y7tk)) return y7tk;

        String tmp_et = et.toUpperCase(Locale.US);

        // Strips the prefix and adds the exchange suffix, so "NSE%3AINFY" becomes "INFY.NS".
        // replaceAll treats the prefix as a regex, which is literal here because "%3A" has no
        // special characters.
        if (tmp_et.startsWith("NSE%3A")) {
            return tmp_et.replaceAll("NSE%3A", "") + ".NS";
        } else if (tmp_et.startsWith("LON%3A")) {
            return tmp_et.replaceAll("LON%3A", "") + ".L";
        } else if (tmp_et.startsWith("KRX%3A")) {
            return tmp_et.replaceAll("KRX%3A", "") + ".KS";
        } else if (tmp_et.startsWith("HKG%3A")) {
            return tmp_et.replaceAll("HKG%3A", "") + ".HK";
        } else if (tmp_et.startsWith("KLSE%3A")) {
            // KLSE codes are translated through KLSEItem before the suffix is added. When that
            // returns empty, the chain ends and the method returns null.
            String klsc_c = tmp_et.replaceAll("KLSE%3A", "");
            String klse_cr = KLSEItem.getKLSECRCode(klsc_c);
            if (!TextUtils.isEmpty(klse_cr)) {
                return klse_cr + ".KL";
            }
        } else if (tmp_et.startsWith("BMV%3A")) {
            return tmp_et.replaceAll("BMV%3A", "") + ".MX";
        } else if (tmp_et.startsWith("BVMF%3A")) {
            return tmp_et.replaceAll("BVMF%3A", "") + ".SA";
        } else if (tmp_et.startsWith("TSE%3A")) {
            // Dots become hyphens before the suffix is added, so "TSE%3ABBD.B" becomes "BBD-B.TO".
            tmp_et = tmp_et.replaceAll("\\.", "-");
            return tmp_et.replaceAll("TSE%3A", "") + ".TO";
        } else if (tmp_et.startsWith("BCBA%3A")) {
            return tmp_et.replaceAll("BCBA%3A", "") + ".BA";
        } else if (tmp_et.startsWith("TADAWUL%3A")) {
            return tmp_et.replaceAll("TADAWUL%3A", "") + ".SR";
        } else if (tmp_et.startsWith("CVE%3A")) {
            return tmp_et.replaceAll("CVE%3A", "") + ".V";
        }
        return null;
    }

    /**
     * US tickers lose their prefix with no suffix added. NYSE symbols also get '.' turned into
     * '-', so "NYSE%3ABRK.B" becomes "BRK-B". Matching is case-sensitive, and "NYSEAMERICAN%3A"
     * does not match the "NYSE%3A" branch, because '%' must follow "NYSE" there.
     */
    private static String et2y7tk4us(String et) {
        if (et.startsWith("OTCMKTS%3A")) {
            return et.replaceAll("OTCMKTS%3A", "");
        } else if (et.startsWith("NASDAQ%3A")) {
            return et.replaceAll("NASDAQ%3A", "");
        } else if (et.startsWith("NYSE%3A")) {
            String x = et.replaceAll("NYSE%3A", "");
            x = x.replaceAll("\\.", "-");
            return x;
        } else if (et.startsWith("NYSEAMERICAN%3A")) {
            return et.replaceAll("NYSEAMERICAN%3A", "");
        } else if (et.startsWith("NYSEARCA%3A")) {
            return et.replaceAll("NYSEARCA%3A", "");
        }
        return null;
    }

    /**
     * Reverse lookup from v7 symbol to exchange ticker. It tries the given map first, then the
     * market and index lists, then a suffix rule. Only .NS, .L, .KS, .HK, .KL and .MX are
     * reversed. Any other suffix, or a .KL code that KLSEItem cannot map back, gives null.
     */
    public static String y7tk2et_DONOTUSEME(String yTK, Map<String, String> y_tik_des) {
        if (y_tik_des!=null && y_tik_des.containsKey(yTK)) {
            String desc = y_tik_des.get(yTK);
            if (!TextUtils.isEmpty(desc)) {
                Log.d(TAG, "frm backtract: " + desc + " / " + yTK);
                return desc;
            }
        }

        // see if it's existing market/index
        Market[] mkts = MarketUtils.MarketListAll;
        for (Market m: mkts) {
            if (m.getYtkr().equalsIgnoreCase(yTK))
                return m.getTicker();
        }
        Market[] indices = MarketUtils.MarketListIndices;
        for (Market m: indices) {
            if (m.getYtkr().equalsIgnoreCase(yTK))
                return m.getTicker();
        }

        String tmp_yT = yTK.toUpperCase(Locale.US);
        // endsWith checks are exact suffixes, so "X.KL" does not match ".L", because the character
        // before 'L' is 'K'. For example, "INFY.NS" becomes "NSE%3AINFY".
        if (tmp_yT.endsWith(".NS")) {
            return "NSE%3A" + tmp_yT.substring(0, tmp_yT.lastIndexOf(".NS"));
        } else if (tmp_yT.endsWith(".L")) {
            return "LON%3A" + tmp_yT.substring(0, tmp_yT.lastIndexOf(".L"));
        } else if (tmp_yT.endsWith(".KS")) {
            return "KRX%3A" + tmp_yT.substring(0, tmp_yT.lastIndexOf(".KS"));
        } else if (tmp_yT.endsWith(".HK")) {
            return "HKG%3A" + tmp_yT.substring(0, tmp_yT.lastIndexOf(".HK"));
        } else if (tmp_yT.endsWith(".KL")) {
            String klse_cr = tmp_yT.substring(0, tmp_yT.lastIndexOf(".KL"));
            if (!TextUtils.isEmpty(klse_cr)) {
                String klse_c = KLSEItem.getKLSECRticker(klse_cr);
                if (!TextUtils.isEmpty(klse_c)) {
                    return "KLSE%3A" + klse_c;
                }
            }
        } else if (tmp_yT.endsWith(".MX")) {
            return "BMV%3A" + tmp_yT.substring(0, tmp_yT.lastIndexOf(".MX"));
        } else {
            return null;
        }
        return null;
    }

    /**
     * Returns a new list that is never null. It is empty when the body is empty, or when the
     * parsed response, its quoteResponse or its result list is null or empty. The empty-string
     * check comes first, because Gson returns null for empty input.
     */
    public static List<YgStkV7> getListFromResponse(String response) {
        List<YgStkV7> gstl = new ArrayList<>();

        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "Null response, nothing to do");
            return gstl;
        }

        Gson gson = new Gson();
        Y7QRes y7QRes = gson.fromJson(response, Y7QRes.class);
        if (y7QRes == null) {
            Log.e(TAG, "y7QRes null");
            return gstl;
        }
        if (y7QRes.quoteResponse ==null) {
            Log.e(TAG, "y7QRes/QR null");
            return gstl;
        }
        List<YgStkV7> results = y7QRes.quoteResponse.result;
        if (results == null) {
            Log.e(TAG, "null result in handle_futures ");
            return gstl;
        }
        if (results.size() == 0) {
            Log.e(TAG, "result size=0 for futures");
            return gstl;
        }
        gstl.addAll(results);
        return gstl;
    }

    /**
     * Volley request whose listener receives a JSON array of gStk, not the raw response body. tk
     * is used only in log messages, and backtrackmaps supplies the exchange ticker for each
     * returned symbol.
     */
    public static class Y7QuoteListGSTRequest extends WSMStringRequest {
        private Map<String, String> backtrackmaps;
        private String tk = "";

        public Y7QuoteListGSTRequest(String tkr, Map<String, String> intrak2etk, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            // Caching is turned off, so each request goes to the network for fresh quotes.
            setShouldCache(false);

            this.tk = tkr;
            backtrackmaps = intrak2etk;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<String, String>();
            params.put("User-Agent", "" + WebSettings.getDefaultUserAgent(WSMApp.getAppContext()) );
            params.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
            params.put("Accept-Language", "en-US,en;q=0.9");
            params.put("Dnt", "1");

            if (!TextUtils.isEmpty(WSMApp.y7Cookies)) {
                params.put("Cookie", WSMApp.y7Cookies);
            } else {
                Log.e(TAG, "no y7 cookies, skipping");
            }

            return params;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                String resp;
                // The StandardCharsets branch needs API level 19. Older devices use the charset
                // name, which is the only path that can throw UnsupportedEncodingException, and
                // that exception becomes a ParseError.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    resp = new String(response.data, StandardCharsets.UTF_8);
                } else {
                    resp = new String(response.data, "UTF-8");
                }
                String s2r = parse_network_response(tk, resp);
                return Response.success(s2r, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "RE//" + e, e);
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Keeps only entries that have a symbol, a mapping in backtrackmaps and a non-null toGstk
         * result. Every failure path still serialises worklist, so the listener gets "[]" rather
         * than an error.
         */
        private String parse_network_response(String tk, String response) {
            Gson gson = new Gson();
            List<gStk> worklist = new ArrayList<>();
            Y7QRes y7QRes = gson.fromJson(response, Y7QRes.class);
            if (y7QRes != null && y7QRes.quoteResponse != null) {
                List<YgStkV7> results = y7QRes.quoteResponse.result;
                if (results == null ) {
                    Log.e(TAG, "Y7QuoteListGSTRequest/null result for");
                    Log.e(TAG, tk);
                } else if (results.size()>0) {
                    for (YgStkV7 singy7Q : results) {
                        if (singy7Q == null || TextUtils.isEmpty(singy7Q.symbol)) {
                            Log.e(TAG, "Y7QuoteListGSTRequest/yg7 null or yg7_symb empty in result");
                        } else {
                            String ertic = backtrackmaps.get(singy7Q.symbol);
                            if (TextUtils.isEmpty(ertic)) {
                                Log.e(TAG, "no e_t for " + singy7Q.symbol);
                                continue;
                            }
                            gStk stqo = singy7Q.toGstk(ertic);
                            if (stqo != null) {
                                worklist.add(stqo);
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Y7QuoteListGSTRequest/result size=0 for ");
                    Log.e(TAG, ""+tk);
                }
            } else {
                Log.e(TAG, "Y7QuoteListGSTRequest/null y7 for ");
                Log.e(TAG, ""+tk);
            }
            // The TypeToken gives Gson the full List<gStk> type for serialising worklist.
            Type type = new TypeToken<List<gStk>>() {
            }.getType();
            // return JSON format only for stocks that we can process
            return gson.toJson(worklist, type);
        }

    }

    @Override
    public String toString() {
        Gson gg = new GsonBuilder().setPrettyPrinting().create();
        return "" + gg.toJson(this, YgStkV7.class);
    }

    /**
     * Builds the display-name table once, during static initialisation, and wraps it so callers
     * cannot change it.
     */
    private static Map<String, String> create_y_tik_disnames_map() {
        Map<String, String> y_tik_disnames_local = new HashMap<>();
        y_tik_disnames_local.put("YM=F", "Dow Futures");
        y_tik_disnames_local.put("ES=F", "S&P Futures");
        y_tik_disnames_local.put("NQ=F", "Nasdaq Futures");
        y_tik_disnames_local.put("RTY=F", "Russell Futures");
        y_tik_disnames_local.put("^VIX", "CBOE VIX");
        y_tik_disnames_local.put("CL=F", "Crude Oil");
        y_tik_disnames_local.put("GC=F", "Gold");
        y_tik_disnames_local.put("SI=F", "Silver");
        return Collections.unmodifiableMap(y_tik_disnames_local);
    }
}
