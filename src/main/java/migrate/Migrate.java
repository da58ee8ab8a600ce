/*
 * Runs one-time upgrades of stored app data, each guarded by a boolean flag kept in one private
 * SharedPreferences file that also holds a text backup of the GV2 maps. Each public migrateX
 * method checks its flag, does its work and only then writes the flag, so a run that throws before
 * the flag is written is tried again on the next call. The work uppercases watchlist tickers and
 * replaces retired NSE index tickers with their new forms. It also rebuilds the saved GV2 maps
 * from the static market maps plus the old entries still needed by watchlists or active alerts,
 * empties the saved RSS list and deletes cache files. The debug and test helpers near the end
 * build sample watchlists and maps.
 */
package migrate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gv2.GV2Ticker;
import gv2.GV2Utils;

import helper.ClsAlert;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import msnm.srch.MCQInfo;

import net.AlertUtils;
import net.Utils;
import net.WHeader;
import net.WatchUtils;

import rss.RSSUtils;

public class Migrate {
    private static final String TAG = "wsm/" + Migrate.class.getSimpleName();
    /**
     * Name of the SharedPreferences file shared by every migration flag and by the GV2 maps backup
     * string.
     */
    private static final String V3MigrateFileName = "V3Check";

    // //////--------------------------------V123 ---------------------------------------------------
    private static final String V123MigrateKey = "key_v123_2";
    /**
     * Unlike the other migrations this one takes no Context parameter and uses the application
     * context from WSMApp. The work runs first and the flag is written after it, so an exception
     * in the work leaves the flag unset.
     */
    public static void migrateV123(){
        Context context = WSMApp.getAppContext();
        if(isMigrateV123Done(context)){
            return;
        }
        doMigrateV123();
        setMigrateV123Done(context);
    }
    private static boolean isMigrateV123Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(V123MigrateKey, false);
    }
    private static void setMigrateV123Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // second call in the same process already sees true.
        prefs.edit().putBoolean(V123MigrateKey, true).apply();
        Log.d(TAG, "V123Migrate completed");
    }
    private static void doMigrateV123(){
        MCQInfo.initializeMCQMapsOnce();
    }
    // //////////// --------------------------------V107/V101 ---------------------------------------------------
    private static final String V101MigrateKey = "key_v101_v107_R1";
    private static final String V101Migrate_WL_BackupKey = "key_v101_wl_backup";
    private static final String V101Migrate_Balanced_gv2_Key = "key_v101_bal_gv2";

    /**
     * When Utils.getUsageCounter returns less than 2, the flag is written without running the
     * migration. Such an install therefore never runs this migration later, whatever data it gains
     * afterwards.
     */
    public static void migrateV101_V107(Context context){
        if(isMigrateV101Done(context)){
            return;
        }

        if(Utils.getUsageCounter(context) < 2){
            setMigrateV101Done(context);
            return;
        }

        Log.e(TAG, "migrateV101 >> ");
        doMigrateV101(context);
        Log.e(TAG, "migratev101 << done");
        setMigrateV101Done(context);
    }
    private static boolean isMigrateV101Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(V101MigrateKey, false);
    }
    private static void setMigrateV101Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(V101MigrateKey, true).apply();
    }
    /**
     * Has two halves. First the watchlists are uppercased, retired tickers are replaced in every
     * list and everything is saved once. Then the GV2 maps are rebuilt: the old saved maps are
     * backed up and deduplicated, and the static market maps plus the replacement entries become
     * the base. Each active ticker or active alert missing from that base is copied over from the
     * old maps, and the result is sorted and saved.
     */
    private static void doMigrateV101(Context zapContext){

        capitalizeWatchList(zapContext);// Incase it was missed in v100

        // No new ticker in this map is also an old ticker. One pass over the keys is therefore
        // enough, and the HashMap's unspecified iteration order cannot change the result.
        Map<String /* old/ dead Ticker */, String /* new/ active Ticker */> replacementMap = createReplacementMap();

        //Remove dead tickers and add new with same meaning
        List<WHeader> wHeaders = WatchUtils.getAllWHeaders(zapContext);

        debug_print_watchlist(wHeaders);

        for (String oldTicker : replacementMap.keySet()) {

            // Guards against an empty key; none of the entries put by createReplacementMap is
            // empty.
            if (TextUtils.isEmpty(oldTicker)) {
                continue;
            }
            String newticker = replacementMap.get(oldTicker);

            Log.d(TAG, "  >> Start Checking for " + oldTicker);
            // Changes wHeaders in memory only; nothing reaches storage until the single save after
            // the loop.
            int count = replaceWatchItem(wHeaders, oldTicker, newticker);
            Log.d(TAG, "  --- --- Replaced " + count + " items" + "\n << End for " + oldTicker);

        }


        debug_print_watchlist(wHeaders);
        WatchUtils.saveAllWHeaders(zapContext, wHeaders);
        //------------------------------------------------------------------
        // Use the static market maps as base and fill in missing entries from the old maps
        //
        //Convert maps

        ArrayList<GV2Ticker> old_maps = GV2Utils.getMaps(zapContext);
        // The backup is taken before deduplication, so the stored string holds the maps exactly as
        // loaded.
        saveGV2MapsBackup(zapContext, old_maps);

        // Also sorts old_maps by mt as a side effect.
        removeDuplicatInMaps(old_maps);

        ArrayList<GV2Ticker> staticMarketMaps = GV2Utils.getStaticMarketMaps();

        List<GV2Ticker> replacement_gv2_list = getReplacementGV2Maps();
        for (GV2Ticker replacement : replacement_gv2_list) {
            // The return value of addOnlyToMap is ignored here, unlike in getTestMaps, so only
            // changes made to the list passed in take effect.
            GV2Utils.addOnlyToMap(replacement, staticMarketMaps);
        }

        List<String> activeTickers = Utils.getAllActiveTickers(zapContext);// eg INDEXNSE%3ANIFTY
        //Tickers found in neither the new nor the old maps; these are only logged
        ArrayList<String> merge_balancedItems_ToNewMaps = new ArrayList<String>();
        // Three cases per ticker: already known to the new maps (skip), found in the old maps
        // (copy that entry over), or found in neither (remember it for the log).
        for (String t : activeTickers) {
            String mt = GV2Ticker.getMT(t, staticMarketMaps);
            if (!TextUtils.isEmpty(mt)) {
                continue;// it is already there in the new maps
            }
            // Look from old Maps
            GV2Ticker item = GV2Ticker.getGV2TickerObj(t, old_maps);
            if (item != null) {
                staticMarketMaps.add(item);
                continue;
            }
            //Remaining ones are not in OldMaps so it is like a non-Uk/ balanced fund
            Log.e(TAG, "balanced/WL : "+t );
            merge_balancedItems_ToNewMaps.add(t);
        }

        //Alerts
        List<ClsAlert> clsAlertList = AlertUtils.GetAlertList(zapContext);

        for (ClsAlert a : clsAlertList) {
            if (!a.isActive())
                continue;

            // Builds the key in the same EXCHANGE%3ATICKER form as the active tickers, uppercased
            // with Locale.US. For example, exchange "nse" and ticker "tcs" give "NSE%3ATCS".
            String et = a.getExchg().toUpperCase(Locale.US) + "%3A" + a.getTkr().toUpperCase(Locale.US);

            String mt = GV2Ticker.getMT(et, staticMarketMaps);
            if (!TextUtils.isEmpty(mt)) {
                continue;// it is already there in the new maps
            }
            // Look from old Maps
            GV2Ticker item = GV2Ticker.getGV2TickerObj(et, old_maps);
            // Alerts found in neither list are dropped silently, unlike unmatched watchlist
            // tickers, which are collected above.
            if(item != null){
                staticMarketMaps.add(item);
                continue;
            }
        }


        // The maps are saved in mt order; every entry must have a non-null mt or the comparator
        // throws.
        sortMaps(staticMarketMaps);
        Log.d(TAG, "-maps -------------> " + staticMarketMaps.size() + "\n");
        for (GV2Ticker g:staticMarketMaps){
            Log.d(TAG, ""+g);
        }

        GV2Utils.saveMaps(zapContext, staticMarketMaps);


        // The unmatched tickers are only logged; they never enter the saved maps.
        Log.e(TAG, "balanced gv2items: "+merge_balancedItems_ToNewMaps.size()+"\n"+merge_balancedItems_ToNewMaps);
        //
        //Log the maps sorted by ticker
        ArrayList<GV2Ticker> tk_maps = new ArrayList<>(staticMarketMaps);
        sortMapsByTicker(tk_maps);
        Log.d(TAG, "-tk maps sorted by ticker -------------> " + tk_maps.size() + "\n");
        for (GV2Ticker g:tk_maps){
            Log.d(TAG, ""+g);
        }

    }

    /**
     * Each header's data is a JSON array of ticker strings. It is parsed with Gson, matching
     * entries are replaced ignoring case, and the array is written back to the header. The
     * returned count covers all headers. For example, data ["indexnse%3Anifty","NSE%3ATCS"] with
     * old "INDEXNSE%3ANIFTY" becomes ["INDEXNSE%3ANIFTY_50","NSE%3ATCS"], and the method returns
     * 1.
     */
    private static int replaceWatchItem(List<WHeader> wHeaders, String oldTicker, String newticker) {
        Gson gson = new Gson();
        Type list_string_type = new TypeToken<ArrayList<String>>(){}.getType();
        int counter = 0;
        for (WHeader wheader : wHeaders) {
            String data = wheader.getData();
            Log.d(TAG, "    RW/" + wheader.getTitle() + "/old >> " + data);
            ArrayList<String> listStrings = gson.fromJson(data, list_string_type);
            ArrayList<String> ls_new = new ArrayList<>();
            // Gson returns null for null input, so a header with no data is skipped and left
            // unchanged, like one with an empty array.
            if (listStrings == null || listStrings.isEmpty()) {
                continue;
            }
            for (String ticker : listStrings) {
                if (ticker.equalsIgnoreCase(oldTicker)) {
                    Log.e(TAG, "replacing in " + wheader.getTitle() + " : " + oldTicker + " >> " + newticker);
                    // The replacement is written exactly as given, so a lowercase old entry
                    // becomes the uppercase new ticker.
                    ls_new.add(newticker);
                    counter++;
                }else{
                    ls_new.add(ticker);
                }
            }
            String jsonArray = gson.toJson(ls_new, list_string_type);
            wheader.setData(jsonArray);
            Log.d(TAG, "    RW/" + wheader.getTitle() + "/new >> " + jsonArray);
            Log.d(TAG, "    RW/" + wheader.getTitle() + "/ " + counter + " replaced ");
        }
        return counter;
    }

    /**
     * Appends a new header without checking for an existing title and saves the whole list
     * straight away.
     */
    static private void debug_addWatchList(Context context, String title, ArrayList<String> ls){
        List<WHeader> wHeaders = WatchUtils.getAllWHeaders(context);
        Gson gson = new Gson();
        Type list_string_type = new TypeToken<ArrayList<String>>(){}.getType();
        String jsonArray = gson.toJson(ls, list_string_type);
        wHeaders.add(new WHeader(title, jsonArray));
        WatchUtils.saveAllWHeaders(context, wHeaders);
    }

    /**
     * Counts the symbols across all headers and then inserts the item right after the symbol whose
     * 1-based running position equals random_index. With lists of 3 and 4 symbols the total is 7;
     * an index of 5 places the item after the second symbol of the second header. Changes are made
     * only in memory, so the caller must save.
     */
    static private void debug_add_random_watchitem(List<WHeader> wHeaders, String item){
        Gson gson = new Gson();
        Type list_string_type = new TypeToken<ArrayList<String>>(){}.getType();
        int size_of_size=0;
        for (WHeader wheader : wHeaders) {
            ArrayList<String> symbols = gson.fromJson(wheader.getData(), list_string_type);
            size_of_size += symbols.size();
        }
        // ThreadLocalRandom is available from API 21, so older devices fall back to the midpoint;
        // for a total of 7 that is 3.
        int random_index = size_of_size/2;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            random_index = ThreadLocalRandom.current().nextInt(0, size_of_size);
        }
        Log.d(TAG, "inserting at: "+random_index + ">> "+item);
        int total_counter=0;
        for (WHeader wheader : wHeaders) {
            ArrayList<String> symbols = gson.fromJson(wheader.getData(), list_string_type);
            ArrayList<String> ls_new = new ArrayList<>();
            for (String ticker : symbols) {
                total_counter++;
                ls_new.add(ticker);
                if(total_counter == random_index){
                    ls_new.add(item);
                }
            }
            String jsonArray = gson.toJson(ls_new, list_string_type);
            wheader.setData(jsonArray);

        }
    }

    /**
     * Logs each header's title and raw JSON data, framed by marker lines.
     */
    private static void debug_print_watchlist(List<WHeader> wHeaders) {
        Log.d(TAG, " -- -- -- All WatchLists -- -- --");
        for (WHeader wheader : wHeaders) {
            Log.d(TAG, wheader.getTitle() + " > " + wheader.getData());
        }
        Log.d(TAG, " -- -- -- // // // // //  -- -- --");
    }

    /**
     * Holds 18 pairs that map each retired NSE index ticker to its new form; all keys and values
     * are uppercase and use %3A between exchange and symbol.
     */
    private static Map<String, String> createReplacementMap(){
        Map<String, String> replacementMap = new HashMap<>();//old -> new tickers map


        replacementMap.put("INDEXNSE%3ANIFTY","INDEXNSE%3ANIFTY_50");
        replacementMap.put("INDEXNSE%3ABANKNIFTY","INDEXNSE%3ANIFTY_BANK");
        replacementMap.put("INDEXNSE%3ACNXIT","INDEXNSE%3ANIFTY_IT");
        replacementMap.put("INDEXNSE%3ACNXPHARMA","INDEXNSE%3ANIFTY_PHARMA");
        replacementMap.put("INDEXNSE%3ACNXFMCG","INDEXNSE%3ANIFTY_FMCG");
        replacementMap.put("INDEXNSE%3ANIFTYMIDCAP50","INDEXNSE%3ANIFTY_MIDCAP_50");
        replacementMap.put("INDEXNSE%3ANIFTYMIDLIQ15","INDEXNSE%3ANIFTY_MID_LIQ_15");
        replacementMap.put("INDEXNSE%3ACNXPSUBANK","INDEXNSE%3ANIFTY_PSU_BANK");
        replacementMap.put("INDEXNSE%3ACNXMNC","INDEXNSE%3ANIFTY_MNC");
        replacementMap.put("INDEXNSE%3ACNXENERGY","INDEXNSE%3ANIFTY_ENERGY");
        replacementMap.put("INDEXNSE%3ACNXREALTY","INDEXNSE%3ANIFTY_REALTY");
        replacementMap.put("INDEXNSE%3ACNXAUTO","INDEXNSE%3ANIFTY_AUTO");
        replacementMap.put("INDEXNSE%3ACNXMETAL","INDEXNSE%3ANIFTY_METAL");
        replacementMap.put("INDEXNSE%3ACNXCOMMODITIES","INDEXNSE%3ANIFTY_COMMODITIES");
        replacementMap.put("INDEXNSE%3ACNXFINANCE","INDEXNSE%3ANIFTY_FIN_SERVICE");
        replacementMap.put("INDEXNSE%3ACNXMEDIA","INDEXNSE%3ANIFTY_MEDIA");
        replacementMap.put("INDEXNSE%3ANIFTYPVTBANK","INDEXNSE%3ANIFTY_PVT_BANK");
        replacementMap.put("INDEXNSE%3AINDIAVIX","INDEXNSE%3AINDIA_VIX");


        return replacementMap;
    }


    /**
     * Builds 17 entries, one for each new ticker in createReplacementMap except
     * INDEXNSE%3ANIFTY_50. In each entry the third argument equals the matching value in that map.
     */
    private static ArrayList<GV2Ticker> getReplacementGV2Maps(){
        ArrayList<GV2Ticker> ls_new_gv2 = new ArrayList<>();

        GV2Ticker t = new GV2Ticker("NIFTY_BANK", "INDEXNSE", "INDEXNSE%3ANIFTY_BANK", "/g/11dfwz6k78");
        ls_new_gv2.add(t);

        t = new GV2Ticker("NIFTY_IT", "INDEXNSE", "INDEXNSE%3ANIFTY_IT", "/g/11g9g46d5t");
        ls_new_gv2.add(t);

        //CNXPHARMA
        t = new GV2Ticker("NIFTY_PHARMA", "INDEXNSE", "INDEXNSE%3ANIFTY_PHARMA", "/g/11dfwz8qtb");
        ls_new_gv2.add(t);

        //CNXFMCG
        t = new GV2Ticker("NIFTY_FMCG", "INDEXNSE", "INDEXNSE%3ANIFTY_FMCG", "/g/11d_w9r0v2");
        ls_new_gv2.add(t);

        //MIDCAP
        t = new GV2Ticker("NIFTY_MIDCAP_50", "INDEXNSE", "INDEXNSE%3ANIFTY_MIDCAP_50", "/g/11dfwz5ssc");
        ls_new_gv2.add(t);

        //NIFTYMIDLIQ
        t = new GV2Ticker("NIFTY_MID_LIQ_15", "INDEXNSE", "INDEXNSE%3ANIFTY_MID_LIQ_15", "/g/11f1jxjvpf");
        ls_new_gv2.add(t);

        //CNXPSUBANK
        t= new GV2Ticker("NIFTY_PSU_BANK", "INDEXNSE", "INDEXNSE%3ANIFTY_PSU_BANK", "/g/11d_w5_9rn");
        ls_new_gv2.add(t);

        //CNXMNC
        t= new GV2Ticker("NIFTY_MNC", "INDEXNSE", "INDEXNSE%3ANIFTY_MNC", "/g/11f1jxgxbw");
        ls_new_gv2.add(t);

        //CNXENERGY
        t = new GV2Ticker("NIFTY_ENERGY", "INDEXNSE", "INDEXNSE%3ANIFTY_ENERGY", "/g/11dfwz74mk");
        ls_new_gv2.add(t);

        ///CNXREALTY
        t = new GV2Ticker("NIFTY_REALTY", "INDEXNSE", "INDEXNSE%3ANIFTY_REALTY", "/g/11f1jxhgtv");
        ls_new_gv2.add(t);

        //CNXAUTO
        t = new GV2Ticker("NIFTY_AUTO", "INDEXNSE", "INDEXNSE%3ANIFTY_AUTO", "/g/11g9g1ygfz");
        ls_new_gv2.add(t);

        //CNXMETAL
        t = new GV2Ticker("NIFTY_METAL", "INDEXNSE", "INDEXNSE%3ANIFTY_METAL", "/g/11f1jxkqt6");
        ls_new_gv2.add(t);

        //CNXCOMMODITIES
        t = new GV2Ticker("NIFTY_COMMODITIES", "INDEXNSE", "INDEXNSE%3ANIFTY_COMMODITIES", "/g/11dfwz6c5h");
        ls_new_gv2.add(t);

        //CNXFINANCE
        t = new GV2Ticker("NIFTY_FIN_SERVICE", "INDEXNSE", "INDEXNSE%3ANIFTY_FIN_SERVICE", "/g/11dfwz7hp5");
        ls_new_gv2.add(t);

        //CNXMEDIA
        t = new GV2Ticker("NIFTY_MEDIA", "INDEXNSE", "INDEXNSE%3ANIFTY_MEDIA", "/g/11fxx62088");
        ls_new_gv2.add(t);

        //NIFTYPVTBANK
        t = new GV2Ticker("NIFTY_PVT_BANK", "INDEXNSE", "INDEXNSE%3ANIFTY_PVT_BANK", "/g/11dfwz8hpk");
        ls_new_gv2.add(t);

        //INDIAVIX
        t = new GV2Ticker("INDIA_VIX", "INDEXNSE", "INDEXNSE%3AINDIA_VIX", "/g/11fxx65d22");
        ls_new_gv2.add(t);



        return ls_new_gv2;
    }
    // //////////// --------------------------------V101 end ---------------------------------------------------
    

    // //////////// --------------------------------V100 ---------------------------------------------------
    private static final String V100MigrateKey = "key_v100_1";

    /**
     * Same guard pattern as the other migrations: check the flag, do the work, then write the
     * flag.
     */
    public static void migrateV100(Context context){
        if(isMigrateV100Done(context)){
            return;
        }
        doMigrateV100(context);
        Log.e(TAG, "migratev100 done");
        setMigrateV100Done(context);
    }
    private static boolean isMigrateV100Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(V100MigrateKey, false);
    }
    private static void setMigrateV100Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(V100MigrateKey, true).apply();
    }
    
    private static void doMigrateV100(Context zapContext){
        capitalizeWatchList(zapContext);
    }

    /**
     * Uppercases every ticker in every watchlist. Using Locale.US keeps the result the same on
     * every device locale, so "nse%3Acipla" always becomes "NSE%3ACIPLA". Headers with empty or
     * unparsable-to-empty data are left untouched. The whole list is saved only when at least one
     * header exists.
     */
    private static void capitalizeWatchList(Context zapContext){
        List<WHeader> wHeaders = WatchUtils.getAllWHeaders(zapContext);
        if (wHeaders != null && !wHeaders.isEmpty()) {
            for (WHeader wHeader : wHeaders) {
                String data = wHeader.getData();//"[\"nse%3Abank_nifty\",\"nse%3Acadilahc\",\"nse%3Acipla\",\"nse%3Adivislab\",\"nse%3Aspicejet\",\"nse%3Atcs\",\"nse%3Atataglobal\",\"nse%3Atatasteel\"]"
                if (TextUtils.isEmpty(data)) {
                    continue;
                }
                Gson gson = new Gson();
                Type list_string_type = new TypeToken<ArrayList<String>>() {
                }.getType();
                ArrayList<String> listStrings = gson.fromJson(data, list_string_type);
                if (listStrings == null || listStrings.isEmpty()) {
                    continue;
                }
                ArrayList<String> ls_new = new ArrayList<>();
                for (String ticker : listStrings) {
                    String ticker2 = ticker.toUpperCase(Locale.US);
                    ls_new.add(ticker2);
                }
                String jsonArray = gson.toJson(ls_new, list_string_type);
                wHeader.setData(jsonArray);
            }//wHeaders loop

            // Logs the new data before the single save of all headers.
            for (WHeader wHeader : wHeaders) {
                Log.d(TAG, wHeader.getTitle() + ": " + wHeader.getData());
            }
            WatchUtils.saveAllWHeaders(zapContext, wHeaders);
        } else {
            Log.e(TAG,"No watchlist/ nothing to do" );
        }
    }

    // //////////// --------------------------------V97 ---------------------------------------------------
    private static final String V97MigrateKey = "key_v97_1";

    private static boolean isMigrateV97Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(V97MigrateKey, false);
    }
    private static void setMigrateV97Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(V97MigrateKey, true).apply();
    }

    /**
     * Has no usage-counter shortcut, unlike migrateV101_V107; any install without the flag runs
     * the map rebuild.
     */
    public static void migrateV97(Context context){
        if(isMigrateV97Done(context)){
            return;
        }
        V97_t2(context);
        Log.e(TAG, "migratev97 done");
        setMigrateV97Done(context);
    }

    /**
     * Does the same map rebuild as the second half of doMigrateV101, but without the replacement
     * GV2 entries and without logging unmatched tickers. Its backup uses the same preference key,
     * so a later V101 run replaces it.
     */
    private static void V97_t2(Context context){

        ArrayList<GV2Ticker> bmaps = GV2Utils.getMaps(context);
        saveGV2MapsBackup(context, bmaps);

        removeDuplicatInMaps(bmaps);

        Log.d(TAG, "old_maps_now_size="+bmaps.size());

        ArrayList<GV2Ticker> staticMarketMaps = GV2Utils.getStaticMarketMaps();

        List<String> activeTickers = Utils.getAllActiveTickers(context);// eg INDEXNSE%3ANIFTY
        for (String t : activeTickers) {
            String mt = GV2Ticker.getMT(t, staticMarketMaps);
            if (!TextUtils.isEmpty(mt)) {
                continue;// it is already there
            }
            // Look from old Maps
            GV2Ticker item = GV2Ticker.getGV2TickerObj(t, bmaps);
            if (item != null) {
                staticMarketMaps.add(item);
            }
        }

        List<ClsAlert> clsAlertList = AlertUtils.GetAlertList(context);

        for (ClsAlert a : clsAlertList) {
            if (!a.isActive())
                continue;

            String et = a.getExchg().toUpperCase(Locale.US) + "%3A" + a.getTkr().toUpperCase(Locale.US);

            String mt = GV2Ticker.getMT(et, staticMarketMaps);
            if (!TextUtils.isEmpty(mt)) {
                continue;// it is already there
            }
            // Look from old Maps
            GV2Ticker item = GV2Ticker.getGV2TickerObj(et, bmaps);
            if (item != null) {
                staticMarketMaps.add(item);
            }
        }

        sortMaps(staticMarketMaps);
        Log.d(TAG, "-maps -------------> " + staticMarketMaps.size() + "\n");
        GV2Utils.saveMaps(context, staticMarketMaps);
    }

    /**
     * Stores the list's toString() text, not JSON, so its format is whatever GV2Ticker.toString
     * produces. Only one backup is kept; each call overwrites the key "GV2MapsBackupKey101".
     */
    private static void saveGV2MapsBackup(Context context, ArrayList<GV2Ticker> maps2save) {
        Log.d(TAG, "bmap size = "+maps2save.size());
        String s = ""+ maps2save.toString();
        Log.d(TAG, "bs=\n"+s);

        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        prefs.edit().putString("GV2MapsBackupKey101", s).apply();
    }

    private static final String V104MigrateKey = "key_v104";
    /**
     * The work is emptying the stored RSS list by saving an empty one; the flag keeps this from
     * happening again.
     */
    public static void migrateV104(Context context){
        if(isMigrateV104Done(context)){
            return;
        }
        doMigrateV104(context);
        setMigrateV104Done(context);
    }
    private static boolean isMigrateV104Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(V104MigrateKey, false);
    }
    private static void setMigrateV104Done(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(V104MigrateKey, true).apply();
    }
    private static void doMigrateV104(Context context){
        // reset the saved rss list
        RSSUtils.saveRSSListToDisk(context, new ArrayList<>());
    }


    /**
     * Uses the inline key "key_v3" in the same preferences file; cache files are deleted before
     * the flag is written.
     */
    public static void migrateV3(Context context){
        SharedPreferences prefs = context.getSharedPreferences(V3MigrateFileName, Context.MODE_PRIVATE);
        if(prefs.getBoolean("key_v3", false))
            return;

        clearCacheFiles(context);

        prefs.edit().putBoolean("key_v3", true).apply();
    }

    /**
     * Deletes only plain files directly inside the app cache directory; subdirectories and their
     * contents are kept. File.list() returns null on an I/O error, in which case nothing is
     * deleted. A failure on one file is logged and the loop goes on to the next.
     */
    private static void clearCacheFiles(Context context){

        // clear cache folder
        Context mAppContext = context.getApplicationContext();
        File cacheDir = mAppContext.getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            // List files in the directory
            String[] children = cacheDir.list();
            if(children == null)
                return;

            for (String child : children) {
                try {
                    File f = new File(cacheDir, child);
                    boolean exists = f.exists();
                    boolean isDir = f.isDirectory();
                    // %S uppercases the name and right-justifies it in 20 columns, purely for the
                    // log line.
                    String s2 = String.format(Locale.US, "%20S  ", child);

                    Log.d(TAG,
                            s2 + exists
                                    + "  Dir ? " + isDir
                    );


                    if (exists && !isDir) {
                        //Delete cache files
                        boolean isDeleted = f.delete();
                        if (!isDeleted) {
                            Log.d(TAG,"Retaining "+f.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,e.toString());

                }
            }   //for (String child : children)
        }   //if (cacheDir != null && cacheDir.isDirectory())
    }

    /**
     * The saved maps are emptied first and loadStaticMarketMaps is called second; the order of
     * these two calls must stay as it is.
     */
    private static void cleanupGV2Maps(Context context){
        GV2Utils.saveMaps(context, new ArrayList<GV2Ticker>());
        GV2Utils.loadStaticMarketMaps(context);
    }

    /**
     * Sorting by mt, ignoring case, puts equal mt values next to each other, which is what
     * getDupIndex needs. For example, mt values [b, a, B, A] sort to [a, A, b, B] (the sort is
     * stable). The first pass removes the second a, giving [a, b, B], and the next pass removes B,
     * giving [a, b].
     */
    private static void removeDuplicatInMaps(ArrayList<GV2Ticker> old_maps) {
        sortMaps(old_maps);

        // The body runs at most four times (try1 = 3, 2, 1, 0), so at most four duplicate entries
        // are removed per call; any further duplicate stays in the list.
        int try1 = 3;
        do {
            // getDupIndex only compares neighbours, so this relies on the sort above.
            int index = getDupIndex(old_maps);
            if(index < 0)
                break;
            Log.d(TAG, "try1="+try1);
            Log.d(TAG, "index="+index);
            // Remove the second entry of the duplicate pair, so the first one is kept
            old_maps.remove(index+1);

        }while(--try1>=0);

        Log.d(TAG,""+old_maps);
        Log.d(TAG,"size="+old_maps.size());
    }

    /**
     * old_maps must be read before loadStaticMarketMaps runs. The second getMaps call returns
     * whatever is stored after that call, and the deduplicated old list, which is never saved
     * itself, is the only source for the missing entries. Unlike V97_t2, active alerts are not
     * checked here.
     */
    private static void removeDupGV2Maps(Context context) {
        Log.d(TAG, "cleanupGV2Maps >>");
        ArrayList<GV2Ticker> old_maps = GV2Utils.getMaps(context);
        sortMaps(old_maps);
        Log.d(TAG,""+old_maps);

        //Remove duplicate entries
        Log.d(TAG, "-old_maps --" + old_maps.size() + "----------->\n" + old_maps);
        int try1 = 3;
        do {
            int index = getDupIndex(old_maps);
            if(index < 0)
                break;
            Log.d(TAG, "try1="+try1);
            Log.d(TAG, "index="+index);
            // Remove the second entry of the duplicate pair, so the first one is kept
            old_maps.remove(index+1);

        }while(--try1>=0);

        Log.d(TAG,""+old_maps);
        Log.d(TAG,"size="+old_maps.size());

        GV2Utils.loadStaticMarketMaps(context);

        ArrayList<GV2Ticker> maps = GV2Utils.getMaps(context);
        List<String> activeTickers = Utils.getAllActiveTickers(context);// eg INDEXNSE%3ANIFTY
        for (String t : activeTickers) {
            String mt = GV2Ticker.getMT(t, maps);
            if (!TextUtils.isEmpty(mt)) {
                continue;// it is already there
            }
            // Look from old Maps
            GV2Ticker item = GV2Ticker.getGV2TickerObj(t, old_maps);
            if (item != null) {
                Log.d(TAG, "adding from old \n" +item);
                maps.add(item);
            }
        }

        sortMaps(maps);

        Log.d(TAG, "-maps -------------> " + maps.size() + "\n" + maps);

        GV2Utils.saveMaps(context, maps);
        Log.d(TAG, "CleanupGV2Maps done <<");
    }

    /**
     * Collections.sort is stable, so entries whose mt values differ only in case keep their
     * relative order. Each entry's getMt() must be non-null.
     */
    private static void sortMaps(ArrayList<GV2Ticker> maps) {
        Collections.sort(maps, new Comparator<GV2Ticker>() {
            @Override
            public int compare(GV2Ticker one, GV2Ticker other) {
                return one.getMt().compareToIgnoreCase(other.getMt());
            }
        });
    }

    /**
     * Orders by getE_t() ignoring case; each entry's value must be non-null.
     */
    private static void sortMapsByTicker(ArrayList<GV2Ticker> maps) {
        Collections.sort(maps, new Comparator<GV2Ticker>() {
            @Override
            public int compare(GV2Ticker one, GV2Ticker other) {

                return one.getE_t().compareToIgnoreCase(other.getE_t());
            }
        });
    }

    /**
     * Its only step is create_test_watchlist, which hands saveAllWHeaders the four sample
     * watchlists and nothing else.
     */
    public static void doHouseKeepingV96(Context context) {
        Log.d(TAG, "doHouseKeepingV96 >>");

        create_test_watchlist(context);
    }

    private void add_test_maps(Context context){
    }

    /**
     * Has no done-flag, so removeDupGV2Maps runs on every call.
     */
    public static void housingkeepingV97(Context context){
        removeDupGV2Maps(context);

    }

    /**
     * Compares only neighbouring entries, so it finds every duplicate only in a list already
     * sorted by mt. For lists of size 0 or 1 the loop never runs and -1 is returned. For mt values
     * [a, b, B] it returns 1.
     */
    private static int getDupIndex(ArrayList<GV2Ticker> maps) {
        int len = maps.size();
        for(int i=0; i<len-1; i++) {

            GV2Ticker m1 = maps.get(i);
            GV2Ticker m2 = maps.get(i + 1);

            if(m1.getMt().equalsIgnoreCase(m2.getMt())){
                return i;
            }
        }
        Log.d(TAG, "dup not found");
        return -1;
    }

    /**
     * Each call uses the list returned by addOnlyToMap. The input contains the NIFTY entry twice
     * and two banknifty entries with the same last argument, in mixed case, so the result depends
     * on how addOnlyToMap treats repeats.
     */
    private static ArrayList<GV2Ticker> getTestMaps() {
        ArrayList<GV2Ticker> maps = new ArrayList<>();
        maps = GV2Utils.addOnlyToMap(new GV2Ticker(".IXIC", "INDEXNASDAQ", "INDEXNASDAQ%3A.IXIC", "/m/02853rl"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker(".dji", "indexdjx", "indexdjx%3A.dji", "/m/0cqyw"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker(".INX", "INDEXSP", "INDEXSP%3A.INX", "/m/016yss"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("osptx", "indextsi", "indextsi%3Aosptx", "/m/0602km"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("ukx", "indexftse", "indexftse%3Aukx", "/m/02hl6w"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("sx5e", "indexstoxx", "indexstoxx%3Asx5e", "/m/07wc6m"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("dax", "indexdb", "indexdb%3Adax", "/m/0877z"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("px1", "indexeuro", "indexeuro%3Apx1", "/m/016j14"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("SMI", "INDEXSWX", "INDEXSWX%3ASMI", "/m/0dqg7j"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("ATX", "INDEXVIE", "INDEXVIE%3AATX", "/m/0b25sn"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("IB", "INDEXBME", "INDEXBME%3AIB", "/m/04ww1p"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("WIG", "WSE", "WSE%3AWIG", "/g/1q52g9s79"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("NIFTY", "INDEXNSE", "INDEXNSE%3ANIFTY", "/m/04t5sp"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("SENSEX", "INDEXBOM", "INDEXBOM%3ASENSEX", "/m/046k_p"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("HSI", "INDEXHANGSENG", "indexhangseng%3Ahsi", "/m/01nj9h"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("000001", "SHA", "SHA%3A000001", "/m/04xk2h"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("TAIEX", "TPE", "TPE%3ATAIEX", "/m/0crq9"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("NI225", "INDEXNIKKEI", "INDEXNIKKEI%3ANI225", "/m/0b18t"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("SET", "INDEXBKK", "INDEXBKK%3ASET", "/m/025ysl2"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("LQ45", "IDX", "IDX%3ALQ45", "/m/02qt0dg"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("XJO", "INDEXASX", "INDEXASX%3AXJO", "/m/0bl5c2"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("XTO", "INDEXASX", "INDEXASX%3AXTO", "/g/1q52g4v05"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("NZ50G", "NZE", "NZE%3ANZ50G", "/m/0ddht5n"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("NZ20C", "NZE", "NZE%3ANZ20C", "/g/1q52g4vlm"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("142", "TLV", "TLV%3A142", "/g/1211r82b"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("XU100", "INDEXNASDAQ", "INDEXNASDAQ%3AXU100", "/g/1q52g5jzj"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("TASI", "TADAWUL", "TADAWUL%3ATASI", "/g/122nj2ln"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("IBOV", "INDEXBVMF", "INDEXBVMF%3AIBOV", "/m/04xjcr"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("ME", "INDEXBMV", "INDEXBMV%3AME", "/m/04xj2r"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("RUT", "INDEXRUSSELL", "INDEXRUSSELL%3ARUT", "/m/04zvfw"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("NIFTY", "INDEXNSE", "INDEXNSE%3ANIFTY", "/m/04t5sp"), maps);
        maps = GV2Utils.addOnlyToMap(new GV2Ticker("banknifty", "nse", "nse%3Abanknifty", "/m/04t5spltp"), maps);
        return GV2Utils.addOnlyToMap(new GV2Ticker("banknifty", "INDEXNSE", "indexnse%3Abanknifty", "/m/04t5spltp"), maps);
    }

    /**
     * Looks for an existing header titled "NSE Index" in any case and replaces its data. When no
     * such header is found, a new header titled "NSE_Index" is appended.
     */
    private static void add_test_watchlist(Context context) {

        ArrayList<String> tickers = new ArrayList<>();
        tickers.add("nse%3Abanknifty");
        tickers.add("nse%3Acnxenergy");
        tickers.add("nse%3Acnxfmcg");
        tickers.add("nse%3Acnxit");
        tickers.add("NSE%3ANIFTYMIDCAP50");
        tickers.add("NSE%3ACNXMNC");
        tickers.add("NSE%3ACNXPHARMA");
        tickers.add("NSE%3ACNXPSUBANK");
        tickers.add("NSE%3ACNXREALTY");


        Gson gson = new Gson();
        Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();
        String jsonArray = gson.toJson(tickers, stringListType);

        List<WHeader> wHeaders = WatchUtils.getAllWHeaders(context);


        boolean newItem = true;
        for (WHeader wheader : wHeaders) {
            if(wheader.getTitle().equalsIgnoreCase("NSE Index")){
                newItem = false;
                Log.d(TAG, "header exist, replacing data");
                wheader.setData(jsonArray);
                break;
            }
        }
        if(newItem){
            Log.d(TAG, "Adding NSE_Index");
            wHeaders.add(new WHeader("NSE_Index", jsonArray));
        }

    }

    /**
     * Builds four sample watchlists from one reused ticker list and saves them together in a
     * single call.
     */
    private static void create_test_watchlist(Context context) {
        WHeader wHeader;
        List<WHeader> wHeaders = new ArrayList<>();

        ArrayList<String> tickers = new ArrayList<>();
        tickers.add("nse%3Abanknifty");
        tickers.add("nse%3Acnxenergy");
        tickers.add("nse%3Acnxfmcg");
        tickers.add("nse%3Acnxit");
        tickers.add("NSE%3ANIFTYMIDCAP50");
        tickers.add("NSE%3ACNXMNC");
        tickers.add("NSE%3ACNXPHARMA");
        tickers.add("NSE%3ACNXPSUBANK");
        tickers.add("NSE%3ACNXREALTY");


        Gson gson = new Gson();
        Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();
        String jsonArray = gson.toJson(tickers, stringListType);

        wHeader = new WHeader("nse index", jsonArray);
        wHeaders.add(wHeader);


        //-----------------------------------
        tickers.clear();
        tickers.add("NASDAQ%3AGOOGL");
        tickers.add("NASDAQ%3APCVX");

        jsonArray = gson.toJson(tickers, stringListType);
        wHeader = new WHeader("test nasdaq", jsonArray);
        wHeaders.add(wHeader);

        //-----------------------------------
        tickers.clear();
        tickers.add("CPH%3AVWS");
        tickers.add("CPH%3APANDORA");
        tickers.add("CPH%3AGMAB");
        tickers.add("CPH%3AONXEO");
        tickers.add("CPH%3AHARB-B");
        tickers.add("CPH%3ATIV");
        tickers.add("CPH%3AFLS");
        tickers.add("CPH%3ADANSKE");

        jsonArray = gson.toJson(tickers, stringListType);
        wHeader = new WHeader("cph", jsonArray);
        wHeaders.add(wHeader);

        //-----------------------------------
        tickers.clear();
        tickers.add("TSE%3AFAP");
        tickers.add("TSE%3AAW.UN");
        tickers.add("TSE%3BB");


        jsonArray = gson.toJson(tickers, stringListType);
        wHeader = new WHeader("tse", jsonArray);
        wHeaders.add(wHeader);

        WatchUtils.saveAllWHeaders(context, wHeaders);
    }
}
