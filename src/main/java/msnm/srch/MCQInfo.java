/*
 * Keeps a persistent cache that maps exchange-prefixed tickers to MCQInfo records from the remote
 * autocomplete service, and converts exchange prefixes into that service's exchange names, numeric
 * codes and news locales through fixed tables. initializeMCQMapsOnce starts a background thread
 * that gathers tickers from the market list and the watch list, fetches each one synchronously,
 * and rewrites the cache. The cache is one JSON string in SharedPreferences. addToMaps inserts
 * single entries, and a rebuild keeps those added during its run before saving under the class
 * lock. Lookups such as et2Flid, flid2et and getMsnV2Symbol deserialize the whole map again on
 * every call.
 */
package msnm.srch;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import market.Market;
import market.MarketUtils;

import msnm.Net;

import net.Utils;

public class MCQInfo {
    /**
     * Preferences file that holds the whole ticker map as one JSON string under KEY_MAPS.
     */
    private static final String DATA_FILE_GV2MN = "wsm.prefs.gv2mnmaps";
    private static final String KEY_MAPS = "maps";

    /**
     * Gson fills these fields from each response entry; matching compares rt00s and ac040, flid2et
     * and et2Flid use FullInstrument, and getSymbol returns SecId.
     */
    @SerializedName("FullInstrument")
    public String FullInstrument;

    @SerializedName("RT00S")
    public String rt00s;

    @SerializedName("RT00SIndex")
    public String RT00SIndex;

    @SerializedName("ExMicCode")
    public String ExMicCode;

    @SerializedName("AC040") // Exchange
    public String ac040;

    @SerializedName("SecId")
    public String SecId;

    @SerializedName("RT00T")
    public String rt00t;

    @SerializedName("RT0SN")
    public String rt0sn;

    @SerializedName("RT0EC")
    public String rt0ec;

    @SerializedName("OS01V")
    public String os01v;

    @SerializedName("OS001")
    public String os001;

    @SerializedName("OS010")
    public String os010;

    @SerializedName("OS01W")
    public String os01w;

    @SerializedName("RT00E")
    public String rt00e;

    @SerializedName("locale")
    public String locale;

    /**
     * Returns SecId rather than rt00s; getMsnV2Symbol hands this value to callers.
     */
    public String getSymbol() { return SecId; }

    @Override
    public String toString(){
        // Serializes every field to JSON; start_background compares these strings to tell whether
        // a stored entry changed during a rebuild.
        return new Gson().toJson(this, this.getClass());
    }


    /**
     * Exchange prefix to news locale; prefixes absent here fall back to "en-us" in getNewsLocale.
     */
    private final static Map<String, String> EXCHANGES_MAP_NEWS_LOCALES;
    static {
        Map<String, String> aMap = new HashMap<>();

        aMap.put("NSE", "en-in");
        aMap.put("BOM", "en-in");

        aMap.put("CNSX", "en-ca");
        aMap.put("TSE", "en-ca");
        aMap.put("CVE", "en-ca");

        aMap.put("BMV", "es-mx");
        aMap.put("BVMF", "pt-br");
        aMap.put("BCBA", "es-ar");

        aMap.put("ASX", "en-au");
        aMap.put("NZE", "en-nz");

        aMap.put("AMS", "nl-nl");
        aMap.put("BIT", "it-it");
        aMap.put("BME", "es-es");
        aMap.put("CPH", "da-dk");
        aMap.put("EBR", "nl-be");
        aMap.put("ELI", "pt-pt");
        aMap.put("EPA", "fr-fr");
        aMap.put("ETR", "de-de");
        aMap.put("FRA", "de-de");
        aMap.put("HEL", "fi-fi");
        aMap.put("ICE", "is-is");
        aMap.put("IST", "tr-tr");
        aMap.put("LON", "en-uk");
        aMap.put("MCX", "ru-ru");
        aMap.put("RSE", "lv-lv");
        aMap.put("STO", "sv-se");
        aMap.put("SWX", "de-ch");
        aMap.put("TAL", "et-ee");
        aMap.put("VIE", "de-at");
        aMap.put("VSE", "lt-lt");
        aMap.put("WSE", "pl-pl");

        aMap.put("JSE", "en-za");
        aMap.put("TLV", "he-il");

        aMap.put("BKK", "th-th");
        aMap.put("KLSE", "en-my");
        aMap.put("HKG", "zh-hk");
        aMap.put("IDX", "id-id");
        aMap.put("KOSDAQ", "ko-kr");
        aMap.put("KRX", "ko-kr");
        aMap.put("SGX", "en-sg");
        aMap.put("SHA", "zh-cn");
        aMap.put("SHE", "zh-cn");
        aMap.put("TYO", "ja-jp");

        EXCHANGES_MAP_NEWS_LOCALES = Collections.unmodifiableMap(aMap);
    }

    /**
     * Exchange prefix to the service's exchange name, which matching compares with ac040; tickers
     * whose prefix is missing here are never fetched. Several keys share a value, such as NYSE and
     * NYSEAMERICAN, or KRX and KOSDAQ.
     */
    private final static Map<String, String> EXCHANGES_MAP_G_M;
    static {
        Map<String, String> aMap = new HashMap<>();

        aMap.put("NSE", "NSE");
        aMap.put("BOM", "Bombay");

        aMap.put("NASDAQ", "NASDAQ");
        aMap.put("NYSE", "NYSE");
        aMap.put("NYSEAMERICAN", "NYSE");
        aMap.put("NYSEARCA", "NYSE ARCA");
        aMap.put("BATS", "CBOE BZX");
        aMap.put("OTCMKTS", "OTCM");

        aMap.put("CNSX", "Canada");
        aMap.put("TSE", "Toronto");
        aMap.put("CVE", "TSX Ventures");

        aMap.put("BMV", "Mexico");
        aMap.put("BVMF", "Sao Paulo");
        aMap.put("BCBA", "Buenos Aires");

        aMap.put("ASX", "Australia");
        aMap.put("NZE", "New Zealand");

        aMap.put("AMS", "Amsterdam");
        aMap.put("BIT", "Milan");
        aMap.put("BME", "Madrid");
        aMap.put("CPH", "Copenhagen");
        aMap.put("EBR", "Brussels");
        aMap.put("ELI", "Lisbon");
        aMap.put("EPA", "Paris");
        aMap.put("ETR", "Xetra");
        aMap.put("FRA", "Germany");
        aMap.put("HEL", "Helsinki");
        aMap.put("ICE", "Iceland");
        aMap.put("IST", "Istanbul");
        aMap.put("LON", "London");
        aMap.put("MCX", "MOEX");
        aMap.put("RSE", "Latvia");
        aMap.put("STO", "Stockholm");
        aMap.put("SWX", "Swiss");
        aMap.put("TAL", "Estonia");
        aMap.put("VIE", "Vienna");
        aMap.put("VSE", "Lithuania");
        aMap.put("WSE", "Warsaw");

        aMap.put("JSE", "Johannesburg");
        aMap.put("TLV", "Israel");

        aMap.put("BKK", "Thailand");
        aMap.put("KLSE", "Kualalumpur");
        aMap.put("HKG", "Hong Kong");
        aMap.put("IDX", "Indonesia");
        aMap.put("KOSDAQ", "Korea");
        aMap.put("KRX", "Korea");
        aMap.put("SGX", "Singapore");
        aMap.put("SHA", "Shanghai");
        aMap.put("SHE", "Shenzhen");

        aMap.put("TPE", "Taiwan");
        aMap.put("TYO", "Tokyo");

        // for indices
        aMap.put("INDEXNASDAQ", "NASDAQ");
        aMap.put("INDEXBVMF", "Sao Paulo");

        EXCHANGES_MAP_G_M = Collections.unmodifiableMap(aMap);

    }//end static


    /**
     * Exchange prefix to numeric exchange code, read by getMSNExchgCode; several prefixes share a
     * code, and the key set differs from the name table (VTX appears only here, BCBA and ICE only
     * there).
     */
    private final static Map<String, String> EXCHANGES_MAP_G_M_EXCODE;
    static {
        Map<String, String> aMap = new HashMap<>();

        aMap.put("NSE", "138");
        aMap.put("BOM", "139");

        aMap.put("NASDAQ", "126");
        aMap.put("NYSE", "126");
        aMap.put("NYSEAMERICAN", "126");
        aMap.put("NYSEARCA", "126");
        aMap.put("BATS", "17");
        aMap.put("OTCMKTS", "125");

        aMap.put("CNSX", "130");
        aMap.put("TSE", "127");
        aMap.put("CVE", "113");

        aMap.put("ASX", "146");
        aMap.put("NZE", "147");

        aMap.put("LON", "151");

        aMap.put("AMS", "202");
        aMap.put("FRA", "200");
        aMap.put("CPH", "172");
        aMap.put("EBR", "207");
        aMap.put("ELI", "195");
        aMap.put("EPA", "160");
        aMap.put("BIT", "223");
        aMap.put("BME", "199");
        aMap.put("ETR", "213");
        aMap.put("HEL", "176");
        aMap.put("IST", "432");
        aMap.put("MCX", "231");
        aMap.put("RSE", "422");
        aMap.put("STO", "170");
        aMap.put("VTX", "185");
        aMap.put("SWX", "182");
        aMap.put("TAL", "418");
        aMap.put("VIE", "194");
        aMap.put("VSE", "423");
        aMap.put("WSE", "42");

        aMap.put("JSE", "193");
        aMap.put("TLV", "292");

        aMap.put("HKG", "134");
        aMap.put("SGX", "143");
        aMap.put("BKK", "145");
        aMap.put("KLSE", "135");
        aMap.put("IDX", "319");
        aMap.put("KRX", "141");
        aMap.put("KOSDAQ", "141");
        aMap.put("SHA", "136");
        aMap.put("SHE", "137");
        aMap.put("TPE", "144");
        aMap.put("TYO", "133");

        aMap.put("BMV", "50");
        aMap.put("BVMF", "56");

        EXCHANGES_MAP_G_M_EXCODE = Collections.unmodifiableMap(aMap);

    }//end static


    /**
     * Index prefixes to numeric codes, kept apart from the exchange table and read only by
     * getMSNExchgCodeIndices.
     */
    private final static Map<String, String> EXCHANGES_MAP_G_M_EXCODE_INDICES;
    static {
        Map<String, String> aMap = new HashMap<>();

        aMap.put("INDEXBVMF", "56");
        aMap.put("INDEXCBOE", "111");
        aMap.put("INDEXCME", "30");
        aMap.put("INDEXDJX", "30");
        aMap.put("INDEXNASDAQ", "126");
        aMap.put("INDEXNYSEGIS", "41");
        aMap.put("INDEXRUSSELL", "151");
        aMap.put("INDEXSP", "33");
        aMap.put("INDEXBMV", "50");
        aMap.put("INDEXTSI", "127");
        aMap.put("INDEXBIT", "223");
        aMap.put("INDEXBME", "199");
        aMap.put("INDEXDB", "200");
        aMap.put("INDEXEURO", "211");
        aMap.put("INDEXFTSE", "151");
        aMap.put("INDEXIST", "432");
        aMap.put("INDEXSTOXX", "221");
        aMap.put("INDEXSWX", "182");
        aMap.put("INDEXVIE", "194");
        aMap.put("INDEXBKK", "145");
        aMap.put("INDEXHANGSENG", "134");
        aMap.put("INDEXNIKKEI", "133");
        aMap.put("INDEXTYO", "133");
        aMap.put("INDEXASX", "146");

        EXCHANGES_MAP_G_M_EXCODE_INDICES = Collections.unmodifiableMap(aMap);

    }//end static

    /**
     * Every call starts a new thread and returns at once; the rebuild runs off the caller's thread
     * because get_one_map blocks on the network.
     */
    public static void initializeMCQMapsOnce() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                start_background();
            }
        }).start();
    }

    /**
     * Builds the map from scratch and saves it over the stored one, so cached tickers that are not
     * resolved in this run are dropped, apart from entries stored by addToMaps while it runs.
     */
    private static void start_background() {

        // Snapshot taken before any request, so the final merge can tell which stored entries were
        // added or changed while this run was fetching.
        Map<String, MCQInfo> before = reLoadMaps(WSMApp.getAppContext());
        Map<String, MCQInfo> maps = new HashMap<>();

        Set<String> tickers = get_tickers();
        Log.d(TAG, "requesting " + tickers.size());


        for (String e_t : tickers) {
            // Same "EXCH%3ASYMBOL" split as MCQAutoComp; malformed tickers are logged and skipped.
            String items[] = e_t.split("%3A");
            if(items.length != 2){
                Log.e(TAG, "Something wrong in spilliting e_t" + e_t );
                continue;
            }
            String symbol = items[1];
            String exch = items[0];


            String mns_exch = getMSNExchg(exch);
            // An unmapped exchange would never match ac040, so it is skipped without a request.
            if(TextUtils.isEmpty(mns_exch)){
                continue;
            }


            // Requests run one after another on this thread; a failed or unmatched ticker is left
            // out of the new map.
            MCQInfo mcqInfo = get_one_map(e_t, exch, symbol);
            if(mcqInfo != null){
                maps.put(e_t, mcqInfo);
            }else{
                Log.d(TAG, "no maps for " + e_t );
            }


        }

        Log.d(TAG, "received " + maps.size());
        // Same lock as the static synchronized addToMaps and saveMaps, so no addToMaps call can
        // slip between this reload and the save.
        synchronized (MCQInfo.class) {
            // Keep entries that addToMaps stored while this run was in progress.
            Map<String, MCQInfo> current = reLoadMaps(WSMApp.getAppContext());
            // For each stored key not resolved in this run: if it is absent from before, addToMaps
            // added it during the run and it is kept; if its JSON differs from before it was
            // updated and is kept; if it is unchanged it is stale and dropped.
            for (Map.Entry<String, MCQInfo> entry : current.entrySet()) {
                MCQInfo prev = before.get(entry.getKey());
                if (!maps.containsKey(entry.getKey()) && entry.getValue() != null
                        && (prev == null || !prev.toString().equals(entry.getValue().toString()))) {
                    maps.put(entry.getKey(), entry.getValue());
                }
            }
            saveMaps(WSMApp.getAppContext(), maps);
        }
    }

    /**
     * Merges market-list tickers with watch-list tickers; the HashSet drops duplicates, and the
     * listed tickers are then excluded ignoring case.
     */
    private static Set<String> get_tickers() {
        //generate the ticker list,
        Set<String> all = new HashSet<>();
        for(Market m: MarketUtils.MarketListAll){
            if(!TextUtils.isEmpty(m.getTicker())){
                all.add(m.getTicker());
            }
        }
        all.addAll(Utils.getWatchTickers(WSMApp.getAppContext()));
        Set<String> ret = new HashSet<>();

        for(String ticker: all){
            if(ticker.equalsIgnoreCase("SGX%3ANIFTY50FUTURE")) continue;
            if(ticker.equalsIgnoreCase("SES%3A^STI")) continue;
            if(ticker.equalsIgnoreCase("HEL%3ANDA-FI")) continue;
            if(ticker.equalsIgnoreCase("CPH%3ANDA-DK")) continue;
            if(ticker.equalsIgnoreCase("STO%3ANDA-SE")) continue;
            if(ticker.equalsIgnoreCase("NSE%3AMAJESCO")) continue;
            if(ticker.equalsIgnoreCase("NZE%3ANZ50G")) continue;
            if(ticker.equalsIgnoreCase("NZE%3ANZ20C")) continue;
            if(ticker.equalsIgnoreCase("SHE%3A399001")) continue;
            if(ticker.equalsIgnoreCase("TPE%3ATAIEX")) continue;
            if(ticker.equalsIgnoreCase("KRX%3AKOSPI")) continue;
            if(ticker.equalsIgnoreCase("LON%3ARR")) continue;
            if(ticker.equalsIgnoreCase("KOSDAQ%3AKOSDAQ")) continue;
            ret.add(ticker);
        }

        return ret;


    }

    /**
     * Blocking version of MCQAutoComp's matching; returns null for an empty body, a null or empty
     * data list, no match, or any I/O or runtime error, such as a null rt00s.
     */
    private static MCQInfo get_one_map(String e_t, String exch, String symbol) {

        MCQInfo mcqInfo = null;

        String url = "https://finance-services.msn.com/Market.svc/MTAutocomplete?q=" +
                symbol;

        final String mns_symbol = symbol;
        // Never empty here because start_background skips unmapped exchanges before calling.
        final String mns_exch = getMSNExchg(exch);

        try {
            URL url2 =  new URL(url);
            String jsonString = Net.downloadUrl(url2);
            if(TextUtils.isEmpty(jsonString)){
                return mcqInfo;
            }

            MCQAutoComp.ResultObject obj = new Gson().fromJson(jsonString, MCQAutoComp.ResultObject.class);
            if(obj.data==null || obj.data.size() <= 0){
                return mcqInfo;
            }
            for(MCQInfo one : obj.data){
                if(one.rt00s.equalsIgnoreCase(mns_symbol)
                        && one.ac040.equalsIgnoreCase(mns_exch)){
                    mcqInfo = one;
                    break;
                }
            }

        } catch (IOException | RuntimeException e) {
        }

        return mcqInfo;
    }


    /**
     * Linear scan comparing FullInstrument ignoring case; if several entries share one, which key
     * comes back depends on HashMap iteration order. Returns null for empty input or no match.
     */
    public static String flid2et(String id){
        if (TextUtils.isEmpty(id)){
            return null;
        }

        Map<String, MCQInfo> everything = reLoadMaps(WSMApp.getAppContext());
        Set<String> keys = everything.keySet();

        for(String e_t: keys){
            if(e_t == null){
                continue;
            }
            MCQInfo one = everything.get(e_t);
            if(one == null){
                continue;
            }
            String fid = one.FullInstrument;
            if(!TextUtils.isEmpty(fid) && fid.equalsIgnoreCase(id)){
                return e_t;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive key lookup; null when the key is absent or its FullInstrument is
     * empty.
     */
    public static String et2Flid(String et){
        if(TextUtils.isEmpty(et)){
            return null;
        }

        Map<String, MCQInfo> everything = reLoadMaps(WSMApp.getAppContext());
        if(everything.containsKey(et)){
            MCQInfo one = everything.get(et);
            if(one != null && !TextUtils.isEmpty(one.FullInstrument)){
                return one.FullInstrument;
            }
        }
        return null;

    }

    /**
     * The ticker must contain "%3A": with none, indexOf gives -1 and substring throws. For example
     * "TYO%3A1234" gives "TYO" and so "ja-jp", while "NASDAQ%3AABC" has no entry and gets "en-us".
     */
    public static String getNewsLocale(String et) {

        int index= et.indexOf("%3A");
        String exch = et.substring(0, index);
        String news_lang = EXCHANGES_MAP_NEWS_LOCALES.get(exch);
        if(!TextUtils.isEmpty(news_lang)) {
            return news_lang;
        }


        return "en-us";

    }


    /**
     * Returns "" for empty input but null for an unknown exchange, so callers test the result with
     * TextUtils.isEmpty.
     */
    public static String getMSNExchg(String exch) {
        if(TextUtils.isEmpty(exch)){
            return "";
        }
        String msn_exch = EXCHANGES_MAP_G_M.get(exch);

        return msn_exch;

    }

    /**
     * Same empty-versus-unknown behaviour as getMSNExchg, using the numeric code table.
     */
    public static String getMSNExchgCode(String exch) {
        if(TextUtils.isEmpty(exch)){
            return "";
        }
        String code = EXCHANGES_MAP_G_M_EXCODE.get(exch);

        return code;

    }
    /**
     * Same behaviour again, for index prefixes only.
     */
    public static String getMSNExchgCodeIndices(String exch) {
        if(TextUtils.isEmpty(exch)){
            return "";
        }

        return EXCHANGES_MAP_G_M_EXCODE_INDICES.get(exch);

    }

    /**
     * Predefined symbols take priority; otherwise the cached SecId is used. Returns "" when
     * nothing is found, and logs only when the key is absent, not when a present entry has an
     * empty symbol.
     */
    public static String getMsnV2Symbol(Context context, String e_t) {

        // Pre-defined symbols
        String pre_symbol = MarketUtils.Get2Mv2TkrPreDefinedOnly(e_t);
        if(!TextUtils.isEmpty(pre_symbol)){
            return pre_symbol;
        }

        String retSymbol = "";
        Map<String, MCQInfo> everything = reLoadMaps(context);
        if(everything.containsKey(e_t)){

            MCQInfo one = everything.get(e_t);
            if(one != null){
                String sym = one.getSymbol();
                if(!TextUtils.isEmpty(sym)){
                    retSymbol = sym;
                }
            }
        }else{
            Log.e(TAG, "No getMsnV2Symbol for " + e_t );
        }


        return retSymbol;


    }
    private static final String TAG = "wsm/SP/MCQInfo";
    /**
     * Gson needs these TypeToken types to rebuild the generic element types; reLoadMaps uses
     * map_type.
     */
    public static final Type list_type = new TypeToken<List<MCQInfo>>() {}.getType();
    public static final Type map_type = new TypeToken<Map<String, MCQInfo>>() {}.getType();

    /**
     * Builds a new map from stored JSON on each call, so callers may change it freely; an empty
     * map is returned when nothing is stored or parsing throws, since the assignment never happens
     * then.
     */
    public static Map<String, MCQInfo> reLoadMaps(Context context){
        Map<String, MCQInfo> a_newMap = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(DATA_FILE_GV2MN, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_MAPS, "");
        if(TextUtils.isEmpty(json)){
            return a_newMap;
        }
        try{
            a_newMap = new Gson().fromJson(json, map_type);
        }catch (Exception e){

        }

        return a_newMap;
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a reLoadMaps
     * call right after sees the new map.
     */
    private synchronized static void saveMaps(Context context, Map<String, MCQInfo> oldMap){
        Gson gson = new Gson();
        String json = gson.toJson(oldMap);
        context.getSharedPreferences(DATA_FILE_GV2MN, Context.MODE_PRIVATE).edit()
                .putString(KEY_MAPS, json)
                .apply();
    }

    /**
     * Read-modify-write under the class lock; empty keys and null entries are ignored, and an
     * existing entry for the same key is replaced.
     */
    public synchronized static void addToMaps(Context context, String e_t, MCQInfo mcqInfo){
        if(TextUtils.isEmpty(e_t)){
            return;
        }
        if(mcqInfo == null){
            return;
        }

        Map<String, MCQInfo> oldMap = reLoadMaps(context);
        oldMap.put(e_t, mcqInfo);
        saveMaps(context, oldMap);
    }



    /**
     * Logs an IOException and returns "" so callers always get a string.
     */
    private static String read_raw_file(Context context, int id){
        String json_string = "";
        try {
            json_string = readJsonDataFromFile(context, id);
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json_string;
    }
    /**
     * Lines are joined without separators, which leaves JSON content intact; the finally block
     * closes the resource stream whether or not reading failed.
     */
    private static String readJsonDataFromFile(Context context, int id) throws IOException {

        InputStream inputStream = null;
        StringBuilder builder = new StringBuilder();

        String jsonDataString = null;
        try {

            String jsonString = "";
            inputStream = context.getResources().openRawResource(id);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));

            while ((jsonString = bufferedReader.readLine()) != null) {
                builder.append(jsonString);
            }

            jsonDataString = new String(builder);

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

        }

        return jsonDataString;
    }

}//end classs
