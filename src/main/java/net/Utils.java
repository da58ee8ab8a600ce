/*
 * Static helpers for the app: they map tickers in "exchange%3Aticker" form to stock items in
 * lists, and they gather ticker sets from the market settings in MarketUtils and from the JSON
 * arrays held by each watch header. Most settings are kept in private SharedPreferences files.
 * Alert window times are stored as minutes after midnight and split into hours and minutes on
 * read, both by getAlertWindowTime and for the navigation drawer text. Per-ticker notes live in
 * the app files dir and free-form strings in the cache dir; their read methods return null when
 * the file is absent. House keeping is gated by a timestamp: isHouseKeepingRequired compares the
 * clock against the value setHousKeepingDone last wrote, so the done call must follow each run or
 * the check keeps returning true.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import market.MarketUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * Log tag used by every error log in this class.
     */
    final private static String TAG = "wsm/" + "Utils";

    /**
     * SharedPreferences file holding most settings here: alert flags, tone and window, usage
     * counter, current page, auto refresh, terms status, update notice time and the RSS host.
     */
    private static final String PREFS_FILE_SETTINGS = "wsm_general_settings";


    // HouseKeeping - 24hours
    final static private long HKS_PERIOD = 1000L * 60 * 60 * 24; // 24 hours in milli-seconds
    /**
     * Separate preferences file that holds only the "HKS" timestamp of the last house keeping run.
     */
    final static private String PREFS_FILE_HKS = "PREFS_FILE_HKS";

    // RateMe Dialogue
    private static final String RateMeUtilFile = "PREFS.RATEME";
    /**
     * Boolean key in RateMeUtilFile; showRateMeNever is the only writer in this class and it
     * stores false.
     */
    private static final String keyRemind = "key.remind";

    /**
     * Returns the input with extra comma separated variants appended after it. Each element
     * containing one of the listed substrings is added again with that substring replaced, and the
     * original elements stay first. Example: "A,B127.1" becomes "A,B127.1,B127.8". Null or empty
     * input comes back unchanged.
     */
    public static String workaroundForTSEETX(String tickers) {
        if (TextUtils.isEmpty(tickers)) {
            return tickers;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(tickers);

        // Each check runs independently, so an element matching several patterns gets several
        // appended variants, and String.replace swaps every occurrence within it.
        String[] tickerArray = tickers.split(",");

        for (String e : tickerArray) {
            if (e.contains("127.1")) {
                String v = e.replace("127.1", "127.8");
                sb.append(",").append(v);
            }

            if (e.contains("143.1")) {
                String v = e.replace("143.1", "143.10");
                sb.append(",").append(v);
            }
            if (e.contains("145.1")) {
                String v = e.replace("145.1", "145.8");
                sb.append(",").append(v);
            }
            if (e.contains("146.1")) {
                String v = e.replace("146.1", "146.17");
                sb.append(",").append(v);
            }
            if (e.contains("200.1")) {
                String v = e.replace("200.1", "200.8");
                sb.append(",").append(v);
            }
            if (e.contains("193.1")) {
                String v = e.replace("193.1", "193.8");
                sb.append(",").append(v);
            }

        }
        return sb.toString();
    }


    /**
     * Splits on '&' and then at the first '=' of each pair, URL-decoding key and value as UTF-8:
     * "a=1&b=x%20y" gives {a=1, b=x y} in input order. A repeated key keeps its last value but its
     * first position. Every pair must contain '=', since otherwise indexOf gives -1 and substring
     * throws.
     */
    public static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }


    /**
     * Read Notes for given Ticker
     * - Reads them from the internal app files dir, null if there are none
     */
    public static String readNotes(Context context, String _MarketTicker) {
        // Stays null when no notes file exists or reading fails, so callers can tell missing notes
        // apart from empty text.
        String notes = null;

        // Turns "%3A" and ':' into '_' and lowercases, so "NASDAQ%3AGOOG" and "nasdaq:goog" both
        // map to notes_nasdaq_goog.txt. saveNotes builds the name the same way, and the two must
        // stay in step.
        String fileName = "notes_"+_MarketTicker.replaceAll("%3A","_").replaceAll(":","_").toLowerCase(Locale.US)+".txt";
        File file     = new File(context.getFilesDir(), fileName);


        // Checked against getFilesDir, the same directory that openFileInput reads from.
        if (!file.exists())
        return notes;


        try (InputStream inputStream = context.openFileInput(fileName)) {

            InputStreamReader sr     = new InputStreamReader(inputStream);
            BufferedReader    reader = new BufferedReader(sr);
            String            line = "";
            StringBuilder sb     = new StringBuilder();

            // readLine strips line endings and each line gets a "\n" back, so the result always
            // ends with a newline even if the saved text did not.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            inputStream.close();
            notes = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return notes;

    }


    public static void saveNotes(Context context, String _MarketTicker, String notes) {
        // Null or empty notes are ignored rather than written, so this method never clears an
        // existing notes file.
        if (notes == null) {
            return;
        }
        if (notes.isEmpty()) {
            return;
        }

        if (notes.length() < 1) {
            return;
        }

        String fileName = "notes_"+_MarketTicker.replaceAll("%3A","_").replaceAll(":","_").toLowerCase(Locale.US)+".txt";

        // MODE_PRIVATE replaces any earlier content. The writer uses the platform default charset,
        // the same one readNotes reads with.
        try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream)) {
            outputStreamWriter.write(notes);
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }




    /**
     * Array should have 4 elements Start HH MM End HH MM
     * @param ctx
     * @param se_start_hh_mm
     */
    public static void setAlertWindowTime(Context ctx, int[] se_start_hh_mm) {

        // Any array whose length is not exactly 4 leaves both stored times unchanged.
        if (se_start_hh_mm.length != 4) {
            return;
        }

        // Converted to minutes after midnight: {9, 30, 17, 5} stores 570 and 1025.
        int start_mm = (se_start_hh_mm[0] * 60) + se_start_hh_mm[1] ;
        int end_mm   = (se_start_hh_mm[2] * 60) + se_start_hh_mm[3] ;

        setAlertStartTime(ctx, start_mm);
        setAlertEndTime(ctx, end_mm);
    }

    /**
     * Returns the alert window as Start HH MM End HH MM
     */
    public static int[] getAlertWindowTime(Context ctx) {
        // Inverse of setAlertWindowTime: 570 gives 9 and 30. With nothing stored, the defaults 495
        // and 990 give {8, 15, 16, 30}.
        int[] se_start_hh_mm = new int[4];
        int start_mm = getAlertStartTime(ctx);
        int end_mm = getAlertEndTime(ctx);

        se_start_hh_mm[0] = start_mm / 60 ;
        se_start_hh_mm[1] = start_mm % 60 ;
        se_start_hh_mm[2] = end_mm / 60 ;
        se_start_hh_mm[3] = end_mm % 60 ;

        return se_start_hh_mm;
    }




    /**
     * The view must contain both drawer TextViews by id. This method only reads preferences and
     * sets label text.
     */
    public static void updateAlertStatusDisplay(Context ctx, View contentView) {
        TextView nvdrawer_menu_alert_time = (TextView)contentView.findViewById(R.id.nvdrawer_menu_alert_time);
        TextView nvdrawer_menu_alert_tone = (TextView)contentView.findViewById(R.id.nvdrawer_menu_alert_tone);



        String rtone = getAlertTone(ctx);

        // An empty stored tone means none has been picked.
        if (rtone.equals("")) {
            nvdrawer_menu_alert_tone.setText("Tone: System");
        }
        else {
            // The stored value is parsed as a ringtone URI. If the lookup or getTitle throws, for
            // example because getRingtone returned null, the label falls back to System.
            try {
                nvdrawer_menu_alert_tone.setText("Tone: " + RingtoneManager.getRingtone(ctx, Uri.parse(rtone)).getTitle(ctx));
            }
            catch (Exception e) {
                e.printStackTrace();
                nvdrawer_menu_alert_tone.setText("Tone: System");
            }
        }



        int start_mm = getAlertStartTime(ctx);
        int end_mm = getAlertEndTime(ctx);

        // Same minute split as getAlertWindowTime.
        int start_hh = start_mm / 60 ;
        int start_ss = start_mm % 60 ;
        int end_hh   = end_mm / 60 ;
        int end_ss   = end_mm % 60 ;

        // Each part is zero padded to two digits, so the defaults 495 and 990 display as "( 08:15
        // -  16:30 )  ".
        String ndtime = "( ";
        ndtime +=  (start_hh < 10 ? ("0"+start_hh) : ""+start_hh) +":";
        ndtime +=  (start_ss < 10 ? ("0"+start_ss) : ""+start_ss) +"  -  ";

        ndtime += (end_hh < 10 ? ("0"+end_hh) : ""+end_hh) +":";
        ndtime +=  (end_ss < 10 ? ("0"+end_ss) : ""+end_ss) +" )  ";

        nvdrawer_menu_alert_time.setText(ndtime);
    }


    /**
     * We will find and update the PLAST data in the stock quote items
     * - Each item's PLAST is set from the matching entry in lastValues,
     *   then that entry is replaced with the item's current last value.
     * - lastValues is padded with empty entries to the size of lItems.
     *
     * @param lItems
     */
    public static void updatePLAST(List<gStk> lItems, List<String> lastValues) {

        // Pads the caller's lastValues in place with "" so every item has a slot: 3 items and 1
        // value add 2 empty entries.
        int dl = lItems.size() - lastValues.size();

        if (dl > 0) {
            for (int i=0; i< dl; i++) {
                lastValues.add("");
            }
        }

        // Shifts values along. Each item's PLAST takes the value saved by the previous call, then
        // the slot is overwritten with the item's current last, ready for the next call. Items are
        // changed in place, and the set back into lItems stores the same object.
        for (int i=0; i < lItems.size(); i++) {
            try {
                gStk sq_now = lItems.get(i);
                String letv       = lastValues.get(i);
                sq_now.set_plast(letv);
                letv                       = sq_now.get_last();
                lastValues.set(i, letv);
                lItems.set(i, sq_now);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }


    /**
     * Index of the first differing character within the shorter length, 0 if none differs.
     */
    public static int get_first_change(String a, String b) {
        // Only the shorter length is compared: "abc" and "abd" give 2, while "ab" and "abc" give
        // 0. A difference at the first character also gives 0, so 0 alone does not tell the cases
        // apart.
        int tl;
        int i;
        tl = a.length();
        if (tl > b.length()) tl = b.length();

        for (i = 0; i < tl; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return i;
            }
        }
        return 0;
    }



    ///////// Market Utils ///////

    /**
     * Return the index of the Given Stock quote item in List
     */
    public static int getIndexInList(List<gStk> lst, gStk sitem) {
        // Matches both ticker and exchange, ignoring case. The first match wins, and -1 means
        // none.
        gStk sq;

        for (int i=0; i<lst.size(); i++) {
            sq = lst.get(i);
            if (sq.get_tik().equalsIgnoreCase(sitem.get_tik()) && sq.get_e().equalsIgnoreCase(sitem.get_e())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Same matching as the gStk overload, with exchange and ticker passed separately.
     */
    public static int getIndexInList(List<gStk> lst, String exch, String ticker) {
        gStk sq;

        for (int i=0; i<lst.size(); i++) {
            sq = lst.get(i);
            if (sq.get_tik().equalsIgnoreCase(ticker) && sq.get_e().equalsIgnoreCase(exch)) {
                return i;
            }
        }
        return -1;
    }


    public static int getIndexInList(List<gStk> lst, String ticker) {
        gStk sq;

        // Expects exactly one "%3A" separator with the exchange first: "NASDAQ%3AGOOG" searches
        // for exchange NASDAQ and ticker GOOG. A ':' separated ticker splits into one part and
        // returns -1.
        String ta[] = ticker.split("%3A");
        if (ta.length != 2) {
            Log.e(TAG, "incorrect length, expected - 2, received -"+ta.length);
            return -1;
        }
        String k_tik = ta[1];
        String k_e   = ta[0];

        for (int i=0; i<lst.size(); i++) {
            sq = lst.get(i);
            if (sq.get_tik().equalsIgnoreCase(k_tik) && sq.get_e().equalsIgnoreCase(k_e)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the Matching Stock quote item for given exchange%3Aticker information,
     * or a new empty item for that exchange and ticker if not found
     * @param lst
     * @param ticker
     * @return
     */
    public static gStk getItemFromList(List<gStk> lst, String ticker) {
        // The index comes from getIndexInList, which needs the exchange%3Aticker form.
        int i = getIndexInList(lst, ticker);

        if (i >=0 && i <= lst.size()) {
            return lst.get(i);
        }

        // On a miss, builds a placeholder item from the ticker parts with every other field empty;
        // it is not added to lst. The ticker must contain "%3A", or spl[1] throws.
        String[] spl = ticker.split("%3A");
        gStk dummy = new gStk(spl[1], "", spl[0], "", "","","","","","","","","");
        return dummy;
    }


    /**
     * Like the string overload, but a miss gives a placeholder built from exch and ticker as
     * passed, and it is also not added to the list.
     */
    public static gStk getItemFromList(List<gStk> lst, String exch, String ticker) {
        int i = getIndexInList(lst, exch, ticker);


        if (i >=0 && i <= lst.size()) {
            return lst.get(i);
        }
        gStk dummy = new gStk(ticker, "", exch, "", "","","","","","","","","");
        return dummy;
    }

    /**
     * Looks up by the exchange and ticker of sq, so the result may be a different object carrying
     * the list's data, or a fresh placeholder.
     */
    public static gStk getItemFromList(List<gStk> lst, gStk sq) {

        gStk sitem = getItemFromList(lst, sq.get_e(), sq.get_tik());
        return sitem;
    }

    ///////// Market Utils - Market related ///////////

    /**
     * This Function will give you all the Active Markets which are involved.
     *
     * For ex if you have 5 markets enabled, this function will return you 5
     * MarketList<String> will be having Market Tickers with Exchange qualifer
     * ex: NASDAQ:GOOG,NYSE:TWX
     * @return MarketList<String>
     */
    public static ArrayList<String> getMarketActiveTickers(Context ctx) {
        // Walks every known market in order and keeps the ticker of each one flagged true. If the
        // flags array is shorter than MarketListAll, the extra markets are left out.
        ArrayList<String> ml_list        = new ArrayList<String>();
        boolean           mkt_flags_list[] = MarketUtils.getMarketEnabled(ctx);

        for (int i=0; i<MarketUtils.MarketListAll.length; i++) {
            if (i < mkt_flags_list.length && mkt_flags_list[i] == true) {
                ml_list.add(MarketUtils.MarketListAll[i].getTicker());
            }
        }
        return ml_list;
    }

    /**
     * Ticker of the main market, as a one-item list
     */
    public static ArrayList<String> getMMTicker(Context ctx) {
        // The index from settings is used directly into MarketListAll, so it must lie within its
        // bounds.
        ArrayList<String> m_list        = new ArrayList<String>();
        int               i_main_market = MarketUtils.getMainMarketIndex(ctx);
        m_list.add(MarketUtils.MarketListAll[i_main_market].getTicker());
        return m_list;
    }



    /**
     * This Function will give you all the Active Markets which are involved.
     *
     * For ex if you have 5 markets enabled, this function will return you 5
     * MarketList<String> will be having Market Tickers with Exchange qualifer
     * ex: NASDAQ:GOOG,NYSE:TWX
     * @return MarketList<String>
     */
    public static ArrayList<String> getMarketTickers(Context ctx) {
        // Same selection as getMarketActiveTickers: enabled markets in MarketListAll order.
        ArrayList<String> ml_list        = new ArrayList<String>();
        boolean           mkt_flags_list[] = MarketUtils.getMarketEnabled(ctx);

        for (int i=0; i<MarketUtils.MarketListAll.length; i++) {
            if (i < mkt_flags_list.length && mkt_flags_list[i] == true) {
                ml_list.add(MarketUtils.MarketListAll[i].getTicker());
            }
        }
        return ml_list;
    }



    /**
     * Each watch header's data is a JSON array string of tickers. A header whose data fails to
     * parse is logged and skipped, and the others are still read. Order follows headers, then
     * array positions, and duplicates are kept.
     */
    public static ArrayList<String> getWatchTickers(Context ctx) {
        ArrayList<String> w_list = new ArrayList<String>();
        List<WHeader> wlist      = WatchUtils.getAllWHeaders(ctx);

        for (int i=0; i<wlist.size(); i++) {
            try {
                String      jas = wlist.get(i).getData();
                JSONArray   ja  = new JSONArray(jas);

                for (int j=0; j<ja.length(); j++) {
                    w_list.add(ja.getString(j));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }
        return w_list;
    }


    /**
     * Get All Tickers - main market, enabled markets and watch items
     * @param ctx
     * @return
     */
    public static ArrayList<String> getAllTickers(Context ctx) {
        // Plain concatenation with no duplicate removal, so the main market ticker appears again
        // if it is also enabled or watched.
        ArrayList<String> a_list = new ArrayList<String>();

        a_list.addAll(getMMTicker(ctx));
        a_list.addAll(getMarketTickers(ctx));
        a_list.addAll(getWatchTickers(ctx));

        return a_list;
    }

    /**
     * Function to return all market tickers which are enabled in settings, the markets relevant
     * to the Main Market and the Main Market Ticker itself, without duplicates
     *
     * - Plus Ticker list's belong to each Watcher
     *
     *
     * @param ctx
     * @return
     */
    public static ArrayList<String> getAllActiveTickers(Context ctx) {
        ArrayList<String> a_list = new ArrayList<String>();
        // Collected in a HashSet, so exact duplicates collapse and the returned order is the
        // set's, not the insertion order.
        Set<String>       s_list = new HashSet<String>();

        int     i_main_m         = MarketUtils.getMainMarketIndex(ctx);
        String  mtk              = MarketUtils.MarketListAll[i_main_m].getTicker();

        List<WHeader> wlist      = WatchUtils.getAllWHeaders(ctx);

        for (WHeader wh : wlist) {
            try {
                String      jas = wh.getData();
                JSONArray ja  = new JSONArray(jas);

                for (int j=0; j<ja.length(); j++) {
                    String ticker = ja.getString(j);

                    // The main market ticker is skipped here and in the enabled market loop,
                    // whatever its case, and is then added once in its stored form at the end.
                    if (ticker.equalsIgnoreCase(mtk)) {
                        continue;
                    }
                    s_list.add(ticker);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        for (String mt : getMarketActiveTickers(ctx)) {
            if (mt.equalsIgnoreCase(mtk)) {
                continue;
            }
            s_list.add(mt);
        }

        // Relevant markets are added without that skip; the set still drops exact duplicates of
        // mtk.
        List<String> a_mrk = MarketUtils.getReleventMarkets(i_main_m);
        for (String ticker : a_mrk) {
            s_list.add(ticker);
        }

        s_list.add(mtk);
        a_list.addAll(s_list);

        return a_list;
    }

    /**
     * Function to return the Main Market ticker and all market tickers which are enabled in settings,
     * without duplicates
     *
     * - Plus Ticker list's belong to each Watcher
     *
     *
     * @param ctx
     * @return
     */
    public static ArrayList<String> getAllActiveTickers_old(Context ctx) {
        // Adds the main market, enabled markets and watch tickers in that order, then dedups
        // through a HashSet, which loses the order. Unlike getAllActiveTickers, relevant markets
        // are not included, and entries that differ only in case are both kept.
        ArrayList<String> a_list = new ArrayList<String>();

        /**
         * Main Market Ticker Ex "NASDAQ:INDEXNASDAQ:.IXIC"
         */
        int i_main_m         = MarketUtils.getMainMarketIndex(ctx);
        a_list.add(MarketUtils.MarketListAll[i_main_m].getTicker());

        a_list.addAll(getMarketActiveTickers(ctx));

        List<WHeader> wlist = WatchUtils.getAllWHeaders(ctx);

        for (int i=0; i<wlist.size(); i++) {
            try {
                String      jas = wlist.get(i).getData();
                JSONArray   ja  = new JSONArray(jas);

                for (int j=0; j<ja.length(); j++) {
                    a_list.add(ja.getString(j));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        HashSet<String> hs = new HashSet<String>(a_list);
        a_list.clear();
        a_list.addAll(hs);
        return a_list;
    }




    /**
     * Watch header tickers only, deduplicated through a HashSet, so their order is not kept.
     */
    public static ArrayList<String> getAllActiveWatchTickers(Context ctx) {
        ArrayList<String> a_list = new ArrayList<String>();

        List<WHeader> wlist = WatchUtils.getAllWHeaders(ctx);

        for (int i=0; i<wlist.size(); i++) {
            try {
                String      jas = wlist.get(i).getData();
                JSONArray   ja  = new JSONArray(jas);

                for (int j=0; j<ja.length(); j++) {
                    a_list.add(ja.getString(j));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }

        HashSet<String> hs = new HashSet<String>(a_list);
        a_list.clear();
        a_list.addAll(hs);
        return a_list;
    }

    /**
     * get All Active Tickers as a JSON array string
     * @param ctx
     * @return
     */
    public static String getAllTickersinJAS(Context ctx)  {
        // Serializes getAllActiveTickers, so two tickers give ["A","B"], in the set's order.
        ArrayList<String> wh      = getAllActiveTickers(ctx);
        JSONArray         ja_tick = new JSONArray();
        for (int i=0; i< wh.size(); i++) {
            ja_tick.put(wh.get(i));
        }
        return ja_tick.toString();
    }

    /**
     * Application Will be notifying user on new Update.
     *
     * This Function lets us to set the time stamp. So, This will help us in
     * - Not bothering user every time he/she opens the app.
     * @param ctx
     * @param _data - Time stamp.
     */
    public static void setUserLastNotifiedOnAppUpdate(Context ctx, long _data) {

        // The key comes from string resources. The value is stored in whatever unit the caller
        // passes, and getUserLastNotifiedOnAppUpdate reads it back.
        String keyName = ctx.getApplicationContext().getResources().getString(R.string.pref_key_notify_user_on_app_update_last_time);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putLong(keyName, _data).apply();
    }

    /**
     * Application Will be notifying user on new Update.
     *
     * This Function gives the last recorded time at which app informed user of update.
     *
     */
    public static long getUserLastNotifiedOnAppUpdate(Context ctx) {
        String keyName = ctx.getApplicationContext().getResources().getString(R.string.pref_key_notify_user_on_app_update_last_time);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);

        // 0 means no notice has been recorded yet.
        long defValue = 0L;
        return sPF.getLong(keyName, defValue);
    }





    public static void setTermsConditionStatus(Context ctx, boolean status) {
        String keyName = ctx.getResources().getString(R.string.pref_key_terms_condition);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putBoolean(keyName, status).apply();
    }

    public static boolean getTermsConditionStatus(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_terms_condition);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);

        // False until setTermsConditionStatus stores true.
        return sPF.getBoolean(keyName, false);
    }



    public static int getUsageCounter(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_usage_counter);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);

        int defValue = 0;
        return sPF.getInt(keyName, defValue);
    }



    /**
     * Increments the stored usage counter and returns the new value
     */
    public static int incrementUsageCounter(Context ctx) {
        // Read, add one, write back: a stored 4 becomes 5 and 5 is returned, and with nothing
        // stored the first call returns 1. apply updates the in-memory value at once and writes to
        // disk in the background.
        String keyName = ctx.getResources().getString(R.string.pref_key_usage_counter);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);

        int defValue = 0;
        defValue = sPF.getInt(keyName, defValue);
        defValue++;
        SharedPreferences.Editor edit = sPF.edit();
        edit.putInt(keyName, defValue).apply();
        return defValue;
    }

    /**
     * Update Usage counter.
     * @param ctx
     * @param dValue
     */
    public static void setUsageCounter(Context ctx, int dValue) {
        // Overwrites the counter with any value, for example 0 to restart counting.
        String keyName = ctx.getResources().getString(R.string.pref_key_usage_counter);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putInt(keyName, dValue).apply();
    }


    /**
     * SET Current Page
     */
    public static void setCurrentPage(Context ctx, int _page) {
        String keyName = ctx.getResources().getString(R.string.pref_key_m_current_page);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putInt(keyName, _page).apply();
    }

    /**
     * Return Last CurrentPage
     */
    public static int getCurrentPage(Context ctx) {
        // 0 when no page has been stored.
        int defValue = 0;
        String keyName = ctx.getResources().getString(R.string.pref_key_m_current_page);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        defValue = sPF.getInt(keyName, defValue);
        return defValue;
    }

    public static boolean isAutoRefresh(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_auto_refresh);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        // Auto refresh is on until it is turned off.
        return sPF.getBoolean(keyName, true);
    }

    public static void setAutoRefresh(Context ctx, boolean status) {
        String keyName = ctx.getResources().getString(R.string.pref_key_auto_refresh);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putBoolean(keyName, status).apply();
    }

    public static boolean isAlertsEnabled(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alerts);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        // Alerts are on by default.
        return sPF.getBoolean(keyName, true);
    }

    public static void setAlertsEnabled(Context ctx, boolean status) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alerts);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putBoolean(keyName, status).apply();
    }

    public static String getAlertTone(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alert_tone);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        // The empty default is what updateAlertStatusDisplay shows as the system tone.
        return sPF.getString(keyName, "");
    }

    public static void setAlertTone(Context ctx, String status) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alert_tone);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putString(keyName, status).apply();
    }



    public static int getAlertStartTime(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alert_start);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        // Minutes after midnight; the default 495 splits to 8:15 through /60 and %60.
        return sPF.getInt(keyName, 495);
    }

    /**
     * Expects minutes after midnight, as computed by setAlertWindowTime from hours and minutes.
     */
    public static void setAlertStartTime(Context ctx, int status) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alert_start);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putInt(keyName, status).apply();
    }



    public static int getAlertEndTime(Context ctx) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alert_end);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        // The default 990 splits to 16:30.
        return sPF.getInt(keyName, 990);
    }

    public static void setAlertEndTime(Context ctx, int status) {
        String keyName = ctx.getResources().getString(R.string.pref_key_alert_end);
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putInt(keyName, status).apply();
    }



    /**
     * See if the given string exists in MarketList under consideration....
     * @param qTicker
     * @param marketList
     * @return true, if item exists in list. false others....
     */
    public static boolean isInList(String qTicker, ArrayList<String> marketList) {
        // Both sides are normalized by turning ':' into "%3A" and lowercasing, so "NYSE:TWX"
        // matches "nyse%3Atwx" in the list.
        qTicker = qTicker.replaceAll(":","%3A").toLowerCase(Locale.US);
        for (int i=0; i<marketList.size(); i++) {
            if (qTicker.equalsIgnoreCase(marketList.get(i).replaceAll(":","%3A").toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get All Tickers which need House keeping operation, without duplicates.
     *
     * Includes:
     * - All active tickers
     * - All Markets
     * @param ctx
     * @return
     */
    public static ArrayList<String> getAllTickersForHKS(Context ctx) {
        // All active tickers plus every market in MarketListAll, including disabled ones, then
        // deduplicated through a HashSet, so order is not kept.
        ArrayList<String> aL = new ArrayList<String>();
        aL.addAll(getAllActiveTickers(ctx));

        for (int i=0; i<MarketUtils.MarketListAll.length; i++) {
            aL.add(MarketUtils.MarketListAll[i].getTicker());
        }

        HashSet<String> hs = new HashSet<String>(aL);
        aL.clear();
        aL.addAll(hs);

        return aL;
    }


    /**
     * Is House keeping operation is required.
     * @param ctx
     * @return
     */
    public static boolean isHouseKeepingRequired(Context ctx) {
        boolean tf = true;



        long ctime = System.currentTimeMillis();

        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_HKS, Context.MODE_PRIVATE);

        // The literal key must match the one setHousKeepingDone writes.
        String   key  = "HKS";

        // With nothing stored the difference is the whole current time, so the first check returns
        // true. A run stored 25 hours ago gives 90,000,000 ms, which is over the 86,400,000 ms
        // period. A clock set back before the stored time gives a negative difference and false.
        long v    = sPF.getLong(key, 0L);
        long diff = ctime - v;

        if (diff > HKS_PERIOD) {
            tf = true;
        }
        else {
            tf = false;
        }

        return tf;
    }

    /**
     * House keeping Done. - Reset the TimeStamp
     * @param ctx
     */
    public static void setHousKeepingDone(Context ctx) {
        // Stores the current time under "HKS", restarting the 24 hour wait that
        // isHouseKeepingRequired checks.
        long ctime = System.currentTimeMillis();
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_HKS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        String k = "HKS";
        edit.putLong(k, ctime).apply();
    }

    public static void showRateMeNever(Context ctx) {
        // Written to its own preferences file, not the general settings file.
        SharedPreferences sPF = ctx.getSharedPreferences(RateMeUtilFile, Context.MODE_PRIVATE);
        sPF.edit().putBoolean(keyRemind, false).apply();
    }

    /**
     * Writes data to the given file in the app cache dir
     */
    public static void saveCacheFile(String szFile, String data) {

        try {
            // Uses the application context from WSMApp, so no Context argument is needed. The name
            // is relative to the cache dir, and any existing content is replaced.
            File           tf          = new File(WSMApp.getAppContext().getCacheDir(), szFile);
            // FileWriter uses the platform default charset, which on Android is UTF-8, the charset
            // getFileFromCache decodes with. Closing the BufferedWriter flushes it before fw is
            // closed.
            try (FileWriter     fw          = new FileWriter(tf.getAbsoluteFile())) {
            BufferedWriter bufWriter   = new BufferedWriter(fw);
                           bufWriter.write(data);
            bufWriter.close();
            }

        } catch (IOException e) {
            // Failures are only logged; the caller gets no signal that the write failed.
            Log.e(TAG, ""+e.toString(), e);
        }
    }

    public static String getFileFromCache(String szFile) {
        File                file = new File(WSMApp.getAppContext().getCacheDir(), szFile);

        // null means the file is absent or could not be opened.
        if (!file.exists()) {
            Log.e(TAG, "file not found / " + szFile);
            return null;
        }

        StringBuilder sb   = new StringBuilder();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            InputStreamReader  isr    = new InputStreamReader(fis, StandardCharsets.UTF_8);


            // Closing the BufferedReader also closes isr and fis. Each line gets '\n' back, so the
            // text ends with a newline.
            try( BufferedReader br = new BufferedReader(isr) ) {

                for(String line = br.readLine(); line != null; line = br.readLine()) {
                    sb.append(line);
                    sb.append('\n');
                }
            } catch (IOException e) {
                // A read error after opening is logged, and the text read so far is returned
                // instead of null.
                Log.e(TAG, ""+e.toString(), e);
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File Not found"+e.toString(), e);
            return null;
        }
        return sb.toString();
    }




    /**
     * Stored under a literal key in the general settings file; getRssHostAWS reads the same key.
     */
    public static void saveRssHostAWS(Context ctx, String host) {
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sPF.edit();
        edit.putString("rss_host_aws", host).apply();
    }


    /**
     * Return the saved RSS host name, or the default one from resources
     * @param ctx
     * @return
     */
    public static String getRssHostAWS(Context ctx) {
        SharedPreferences sPF = ctx.getSharedPreferences(PREFS_FILE_SETTINGS, Context.MODE_PRIVATE);

        // Falls back to the resource value until saveRssHostAWS has stored a host.
        return sPF.getString("rss_host_aws", ctx.getString(R.string.rss_host_aws));
    }

}
