/*
 * Keeps a list of GV2Ticker entries stored as one JSON string in private SharedPreferences, and
 * Gson turns that list to and from text. Only saveMaps and getMaps touch storage. addToMap and
 * loadStaticMarketMaps each read the whole stored list, append the entries it lacks as judged by
 * GV2Ticker.isEqual, and write the whole list back. addOnlyToMap is the shared in-memory step that
 * skips duplicates, and getStaticMarketMaps builds the same fixed table without reading or writing
 * storage.
 */
package gv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GV2Utils {

    /**
     * Log tag used only by printStaticMarketMaps.
     */
    private static final String TAG = "wsm/SP/GV2Utils";
    /**
     * The file name and key are shared by saveMaps and getMaps; renaming either makes earlier
     * saved lists unreachable, and getMaps then falls back to its "[]" default.
     */
    private static final String PREFS_FILE = "wsm_mtk_maps";
    private static final String MAPS_KEY = "maps";

    /**
     * Replaces the stored list as a whole with the JSON form of maps, with no merge, so callers
     * who want to keep existing entries must read them first through getMaps, as addToMap does.
     * The explicit TypeToken gives Gson the generic element type, which a plain class literal
     * would lose.
     */
    public static void saveMaps(Context context, ArrayList<GV2Ticker> maps) {
        Gson gson = new Gson();
        Type gson_type = new TypeToken<ArrayList<GV2Ticker>>() {}.getType();
        String maps_json = gson.toJson(maps, gson_type);

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getMaps call right after sees the new list, but the write's success is not reported
        // back.
        sp.edit().putString(MAPS_KEY, maps_json).apply();
    }

    /**
     * Returns a newly parsed list on each call, so changes to it are not kept until the list is
     * passed to saveMaps. An absent key reads as "[]" and yields an empty list.
     */
    public static ArrayList<GV2Ticker> getMaps(Context context) {
        ArrayList<GV2Ticker> maps = new ArrayList<>();

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String maps_json = sp.getString(MAPS_KEY, "[]");

        Gson gson = new Gson();
        Type gson_type = new TypeToken<ArrayList<GV2Ticker>>() {}.getType();
        try {
            // If the stored text is not valid JSON, Gson throws JsonSyntaxException and the
            // assignment never happens, so the empty list created above is returned instead of an
            // error.
            maps = gson.fromJson(maps_json, gson_type);
        } catch (JsonSyntaxException ex) {
            // malformed stored JSON: fall back to an empty list
        }
        return maps;
    }

    /**
     * Read-modify-write of the stored list. It returns without writing if any entry matches gv2mho
     * by GV2Ticker.isEqual; otherwise it appends the entry at the end and saves. Each call costs
     * one full parse and one full rewrite, so for many entries it is cheaper to use addOnlyToMap
     * on one list and then call saveMaps once, as loadStaticMarketMaps does.
     */
    public static void addToMap(Context context, GV2Ticker gv2mho) {
        ArrayList<GV2Ticker> maps = getMaps(context);
        for (GV2Ticker map : maps) {
            if (GV2Ticker.isEqual(map, gv2mho)) {
                return;
            }
        }

        maps.add(gv2mho);
        saveMaps(context, maps);
    }

    /**
     * Changes maps in place and returns that same instance, so a caller's reassignment keeps the
     * same object; nothing is stored. A duplicate by isEqual leaves the list unchanged, and a null
     * maps throws NullPointerException at the loop.
     */
    public static ArrayList<GV2Ticker> addOnlyToMap(GV2Ticker gv2mho, ArrayList<GV2Ticker> maps) {
        for (GV2Ticker map : maps) {
            if (GV2Ticker.isEqual(map, gv2mho)) {
                return maps;
            }
        }
        maps.add(gv2mho);
        return maps;
    }

    /**
     * Logs the stored list from getMaps, not the table from getStaticMarketMaps, one debug line
     * per entry between a start marker and an end marker. With nothing stored, only the two
     * markers appear.
     */
    public static void printStaticMarketMaps(Context context) {
        ArrayList<GV2Ticker> maps = getMaps(context);

        Log.d(TAG, " ---- static markets -----");
        for (GV2Ticker map : maps) {
            // Each line shows getE, a colon, getT, and then getMt in parentheses.
            Log.d(TAG, map.getE() + ":" + map.getT() + "(" + map.getMt() + ") ");
        }
        Log.d(TAG, " ---- static markets ends -----");
    }

    /**
     * Builds the fixed table in memory, starting from an empty list and touching no storage;
     * entries keep the order written below. Thirty-one entries are offered, and the result holds
     * fewer only if GV2Ticker.isEqual treats two of them as equal. The same literals are repeated
     * in loadStaticMarketMaps, so an entry changed here must be changed there too for the two
     * tables to agree.
     */
    public static ArrayList<GV2Ticker> getStaticMarketMaps() {
        ArrayList<GV2Ticker> maps = new ArrayList<>();
        // US
        GV2Ticker gv2mho_nasdaq = new GV2Ticker(".IXIC", "INDEXNASDAQ", "INDEXNASDAQ%3A.IXIC", "/m/02853rl");
        maps = addOnlyToMap(gv2mho_nasdaq, maps);

        GV2Ticker gv2mho_dow = new GV2Ticker(".dji", "indexdjx", "indexdjx%3A.dji", "/m/0cqyw");
        maps = addOnlyToMap(gv2mho_dow, maps);

        GV2Ticker gv2mho_gspc = new GV2Ticker(".INX", "INDEXSP", "INDEXSP%3A.INX", "/m/016yss");
        maps = addOnlyToMap(gv2mho_gspc, maps);

        // GLOBAL
        GV2Ticker gv2mho_ftse100 = new GV2Ticker("osptx", "indextsi", "indextsi%3Aosptx", "/m/0602km");
        maps = addOnlyToMap(gv2mho_ftse100, maps);

        GV2Ticker gv2mho_ftse = new GV2Ticker("ukx", "indexftse", "indexftse%3Aukx", "/m/02hl6w");
        maps = addOnlyToMap(gv2mho_ftse, maps);

        GV2Ticker gv2mho_stoxx50 = new GV2Ticker("sx5e", "indexstoxx", "indexstoxx%3Asx5e", "/m/07wc6m");
        maps = addOnlyToMap(gv2mho_stoxx50, maps);

        //  EUROPE
        GV2Ticker gv2mho_frankfurt = new GV2Ticker("dax", "indexdb", "indexdb%3Adax", "/m/0877z");
        maps = addOnlyToMap(gv2mho_frankfurt, maps);

        GV2Ticker gv2mho_paris = new GV2Ticker("px1", "indexeuro", "indexeuro%3Apx1", "/m/016j14");
        maps = addOnlyToMap(gv2mho_paris, maps);

        GV2Ticker gv2mho_swiss = new GV2Ticker("SMI", "INDEXSWX", "INDEXSWX%3ASMI", "/m/0dqg7j");
        maps = addOnlyToMap(gv2mho_swiss, maps);

        GV2Ticker gv2mho_vienna = new GV2Ticker("ATX", "INDEXVIE", "INDEXVIE%3AATX", "/m/0b25sn");
        maps = addOnlyToMap(gv2mho_vienna, maps);

        GV2Ticker gv2mho_madrid = new GV2Ticker("IB", "INDEXBME", "INDEXBME%3AIB", "/m/04ww1p");
        maps = addOnlyToMap(gv2mho_madrid, maps);

        GV2Ticker gv2mho_euroex = new GV2Ticker("WIG", "WSE", "WSE%3AWIG", "/g/1q52g9s79");
        maps = addOnlyToMap(gv2mho_euroex, maps);

        // INDIA
        GV2Ticker gv2mho_nse = new GV2Ticker("NIFTY_50", "INDEXNSE", "INDEXNSE%3ANIFTY_50", "/m/04t5sp");
        maps = addOnlyToMap(gv2mho_nse, maps);

        GV2Ticker gv2mho_bse = new GV2Ticker("SENSEX", "INDEXBOM", "INDEXBOM%3ASENSEX", "/m/046k_p");
        maps = addOnlyToMap(gv2mho_bse, maps);

        // CHINA/HK
        GV2Ticker gv2mho_hangseng = new GV2Ticker("HSI", "INDEXHANGSENG", "indexhangseng%3Ahsi", "/m/01nj9h");
        maps = addOnlyToMap(gv2mho_hangseng, maps);

        GV2Ticker gv2mho_shanghai = new GV2Ticker("000001", "SHA", "SHA%3A000001", "/m/04xk2h");
        maps = addOnlyToMap(gv2mho_shanghai, maps);

        // TAIWAN
        GV2Ticker gv2mho_taiwan = new GV2Ticker("TAIEX", "TPE", "TPE%3ATAIEX", "/m/0crq9");
        maps = addOnlyToMap(gv2mho_taiwan, maps);

        // JAPAN
        GV2Ticker gv2mho_tokyo = new GV2Ticker("NI225", "INDEXNIKKEI", "INDEXNIKKEI%3ANI225", "/m/0b18t");
        maps = addOnlyToMap(gv2mho_tokyo, maps);

        // SEASIA
        GV2Ticker gv2mho_singapore = new GV2Ticker("SET", "INDEXBKK", "INDEXBKK%3ASET", "/g/11dzsvy4_p");
        maps = addOnlyToMap(gv2mho_singapore, maps);

        GV2Ticker gv2mho_indo = new GV2Ticker("LQ45", "IDX", "IDX%3ALQ45", "/m/02qt0dg");
        maps = addOnlyToMap(gv2mho_indo, maps);

        // Australia & NZ
        GV2Ticker gv2mho_australia = new GV2Ticker("XJO", "INDEXASX", "INDEXASX%3AXJO", "/m/0bl5c2");
        maps = addOnlyToMap(gv2mho_australia, maps);

        GV2Ticker gv2mho_tsx60 = new GV2Ticker("XTO", "INDEXASX", "INDEXASX%3AXTO", "/g/1q52g4v05");
        maps = addOnlyToMap(gv2mho_tsx60, maps);

        GV2Ticker gv2mho_nzx50 = new GV2Ticker("NZ50G", "NZE", "NZE%3ANZ50G", "/m/0ddht5n");
        maps = addOnlyToMap(gv2mho_nzx50, maps);

        GV2Ticker gv2mho_nzx20 = new GV2Ticker("NZ20C", "NZE", "NZE%3ANZ20C", "/g/1q52g4vlm");
        maps = addOnlyToMap(gv2mho_nzx20, maps);

        // ISRAEL
        GV2Ticker gv2mho_tel = new GV2Ticker("142", "TLV", "TLV%3A142", "/g/1211r82b");
        maps = addOnlyToMap(gv2mho_tel, maps);

        // TURKEY
        GV2Ticker gv2mho_istanbul = new GV2Ticker("XU100", "INDEXIST", "INDEXIST%3AXU100", "/g/120t4c42");
        maps = addOnlyToMap(gv2mho_istanbul, maps);

        // ARAB
        GV2Ticker gv2mho_arab = new GV2Ticker("TASI", "TADAWUL", "TADAWUL%3ATASI", "/g/122nj2ln");
        maps = addOnlyToMap(gv2mho_arab, maps);

        // LATAM
        GV2Ticker gv2mho_bovespa = new GV2Ticker("IBOV", "INDEXBVMF", "INDEXBVMF%3AIBOV", "/m/04xjcr");
        maps = addOnlyToMap(gv2mho_bovespa, maps);

        GV2Ticker gv2mho_mexican = new GV2Ticker("ME", "INDEXBMV", "INDEXBMV%3AME", "/m/04xj2r");
        maps = addOnlyToMap(gv2mho_mexican, maps);

        // OTHERS
        GV2Ticker gv2mho_tblMark = new GV2Ticker("RUT", "INDEXRUSSELL", "INDEXRUSSELL%3ARUT", "/m/04zvfw");
        maps = addOnlyToMap(gv2mho_tblMark, maps);

        GV2Ticker gv2mho_korea = new GV2Ticker("KOSPI", "KRX", "KRX%3AKOSPI", "/m/04w0nf");
        maps = addOnlyToMap(gv2mho_korea, maps);

        // The list is newly allocated on each call, so callers may change it without affecting
        // storage or later calls.
        return maps;
    }

    /**
     * Merges the fixed table into the stored list and saves the result. Stored entries stay first
     * in their saved order, and each table entry not already present by isEqual is then appended
     * in table order. A repeat call adds nothing that isEqual matched, but it still rewrites
     * storage.
     */
    public static void loadStaticMarketMaps(Context context) {
        // Starting from the stored list rather than an empty one is what keeps entries added
        // earlier through addToMap.
        ArrayList<GV2Ticker> maps = getMaps(context);
        // US
        GV2Ticker gv2mho_nasdaq = new GV2Ticker(".IXIC", "INDEXNASDAQ", "INDEXNASDAQ%3A.IXIC", "/m/02853rl");
        maps = addOnlyToMap(gv2mho_nasdaq, maps);

        GV2Ticker gv2mho_dow = new GV2Ticker(".dji", "indexdjx", "indexdjx%3A.dji", "/m/0cqyw");
        maps = addOnlyToMap(gv2mho_dow, maps);

        GV2Ticker gv2mho_gspc = new GV2Ticker(".INX", "INDEXSP", "INDEXSP%3A.INX", "/m/016yss");
        maps = addOnlyToMap(gv2mho_gspc, maps);

        // GLOBAL
        GV2Ticker gv2mho_ftse100 = new GV2Ticker("osptx", "indextsi", "indextsi%3Aosptx", "/m/0602km");
        maps = addOnlyToMap(gv2mho_ftse100, maps);

        GV2Ticker gv2mho_ftse = new GV2Ticker("ukx", "indexftse", "indexftse%3Aukx", "/m/02hl6w");
        maps = addOnlyToMap(gv2mho_ftse, maps);

        GV2Ticker gv2mho_stoxx50 = new GV2Ticker("sx5e", "indexstoxx", "indexstoxx%3Asx5e", "/m/07wc6m");
        maps = addOnlyToMap(gv2mho_stoxx50, maps);

        //  EUROPE
        GV2Ticker gv2mho_frankfurt = new GV2Ticker("dax", "indexdb", "indexdb%3Adax", "/m/0877z");
        maps = addOnlyToMap(gv2mho_frankfurt, maps);

        GV2Ticker gv2mho_paris = new GV2Ticker("px1", "indexeuro", "indexeuro%3Apx1", "/m/016j14");
        maps = addOnlyToMap(gv2mho_paris, maps);

        GV2Ticker gv2mho_swiss = new GV2Ticker("SMI", "INDEXSWX", "INDEXSWX%3ASMI", "/m/0dqg7j");
        maps = addOnlyToMap(gv2mho_swiss, maps);

        GV2Ticker gv2mho_vienna = new GV2Ticker("ATX", "INDEXVIE", "INDEXVIE%3AATX", "/m/0b25sn");
        maps = addOnlyToMap(gv2mho_vienna, maps);

        GV2Ticker gv2mho_madrid = new GV2Ticker("IB", "INDEXBME", "INDEXBME%3AIB", "/m/04ww1p");
        maps = addOnlyToMap(gv2mho_madrid, maps);

        GV2Ticker gv2mho_euroex = new GV2Ticker("WIG", "WSE", "WSE%3AWIG", "/g/1q52g9s79");
        maps = addOnlyToMap(gv2mho_euroex, maps);

        // INDIA
        GV2Ticker gv2mho_nse = new GV2Ticker("NIFTY_50", "INDEXNSE", "INDEXNSE%3ANIFTY_50", "/m/04t5sp");
        maps = addOnlyToMap(gv2mho_nse, maps);

        GV2Ticker gv2mho_bse = new GV2Ticker("SENSEX", "INDEXBOM", "INDEXBOM%3ASENSEX", "/m/046k_p");
        maps = addOnlyToMap(gv2mho_bse, maps);

        // CHINA/HK
        GV2Ticker gv2mho_hangseng = new GV2Ticker("HSI", "INDEXHANGSENG", "indexhangseng%3Ahsi", "/m/01nj9h");
        maps = addOnlyToMap(gv2mho_hangseng, maps);

        GV2Ticker gv2mho_shanghai = new GV2Ticker("000001", "SHA", "SHA%3A000001", "/m/04xk2h");
        maps = addOnlyToMap(gv2mho_shanghai, maps);

        // TAIWAN
        GV2Ticker gv2mho_taiwan = new GV2Ticker("TAIEX", "TPE", "TPE%3ATAIEX", "/m/0crq9");
        maps = addOnlyToMap(gv2mho_taiwan, maps);

        // JAPAN
        GV2Ticker gv2mho_tokyo = new GV2Ticker("NI225", "INDEXNIKKEI", "INDEXNIKKEI%3ANI225", "/m/0b18t");
        maps = addOnlyToMap(gv2mho_tokyo, maps);

        // SEASIA
        GV2Ticker gv2mho_singapore = new GV2Ticker("SET", "INDEXBKK", "INDEXBKK%3ASET", "/g/11dzsvy4_p");
        maps = addOnlyToMap(gv2mho_singapore, maps);

        GV2Ticker gv2mho_indo = new GV2Ticker("LQ45", "IDX", "IDX%3ALQ45", "/m/02qt0dg");
        maps = addOnlyToMap(gv2mho_indo, maps);

        // Australia & NZ
        GV2Ticker gv2mho_australia = new GV2Ticker("XJO", "INDEXASX", "INDEXASX%3AXJO", "/m/0bl5c2");
        maps = addOnlyToMap(gv2mho_australia, maps);

        GV2Ticker gv2mho_tsx60 = new GV2Ticker("XTO", "INDEXASX", "INDEXASX%3AXTO", "/g/1q52g4v05");
        maps = addOnlyToMap(gv2mho_tsx60, maps);

        GV2Ticker gv2mho_nzx50 = new GV2Ticker("NZ50G", "NZE", "NZE%3ANZ50G", "/m/0ddht5n");
        maps = addOnlyToMap(gv2mho_nzx50, maps);

        GV2Ticker gv2mho_nzx20 = new GV2Ticker("NZ20C", "NZE", "NZE%3ANZ20C", "/g/1q52g4vlm");
        maps = addOnlyToMap(gv2mho_nzx20, maps);

        // ISRAEL
        GV2Ticker gv2mho_tel = new GV2Ticker("142", "TLV", "TLV%3A142", "/g/1211r82b");
        maps = addOnlyToMap(gv2mho_tel, maps);

        // TURKEY
        GV2Ticker gv2mho_istanbul = new GV2Ticker("XU100", "INDEXIST", "INDEXIST%3AXU100", "/g/120t4c42");
        maps = addOnlyToMap(gv2mho_istanbul, maps);

        // ARAB
        GV2Ticker gv2mho_arab = new GV2Ticker("TASI", "TADAWUL", "TADAWUL%3ATASI", "/g/122nj2ln");
        maps = addOnlyToMap(gv2mho_arab, maps);

        // LATAM
        GV2Ticker gv2mho_bovespa = new GV2Ticker("IBOV", "INDEXBVMF", "INDEXBVMF%3AIBOV", "/m/04xjcr");
        maps = addOnlyToMap(gv2mho_bovespa, maps);

        GV2Ticker gv2mho_mexican = new GV2Ticker("ME", "INDEXBMV", "INDEXBMV%3AME", "/m/04xj2r");
        maps = addOnlyToMap(gv2mho_mexican, maps);

        // OTHERS
        GV2Ticker gv2mho_tblMark = new GV2Ticker("RUT", "INDEXRUSSELL", "INDEXRUSSELL%3ARUT", "/m/04zvfw");
        maps = addOnlyToMap(gv2mho_tblMark, maps);

        GV2Ticker gv2mho_korea = new GV2Ticker("KOSPI", "KRX", "KRX%3AKOSPI", "/m/04w0nf");
        maps = addOnlyToMap(gv2mho_korea, maps);

        // One saveMaps after all the additions gives a single write instead of one per entry; it
        // runs even when nothing was added.
        saveMaps(context, maps);
    }
}
