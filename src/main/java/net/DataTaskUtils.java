/*
 * Keeps a running list of gStk stock items in one private SharedPreferences entry, stored as a
 * JSON array of JSON-encoded strings. Saving turns each item into a JSON object string with
 * getJSONfromObj and writes the array under a single key. Loading reads that key, rebuilds each
 * item through the gStk JSONObject constructor, and can attach cached small chart bitmaps.
 * Deleting loads the list, drops the first match, and rewrites the whole list. No list is kept in
 * this class between calls, so every read goes back to the preferences.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataTaskUtils {
    private static final String Tag = "wsm/"+DataTaskUtils.class.getSimpleName();
    private static final String KEY_running_data = "data";
    private static final String DATA_FILE_RUNNING = "wsm.prefs.runningdata";



    /**
     * Returns null when no item matches; with duplicate entries the first match by ticker and
     * exchange, ignoring case, is returned.
     */
    public static gStk searchData(  String ticker,   String exchange,   List<gStk> data){
        int index = getItemIndex(ticker,exchange,data);
        if(index<0){
            return null;
        }
        return data.get(index);
    }

    public static void saveDataToFile( Context context ,  List<gStk> data){
        String s = encodeData(context,data);
        saveJSDataToFile(context,s);
    }

    /**
     * A graph is set only when the chart cache returns a bitmap for that ticker and exchange;
     * other items stay as parsed.
     */
    public static ArrayList<gStk> getDataFromFileWithChart(Context context){
        ArrayList<gStk> data = new ArrayList<>();
        data = parseData(context, getJSDataFromFile(context));
        if(data!=null) {
            for(int i=0;i<data.size();i++){
               gStk stk=  data.get(i);
               if(stk!=null){
                   Bitmap b = ChartTaskUtils.getSmallChartFromCache(context,stk.get_tik(),stk.get_e());
                   if(b!=null)
                       stk.set_graph(b);
                   data.set(i,stk);
               }
            }
        }
        return data;
    }
    public static ArrayList<gStk> getDataFromFile(Context context){
        ArrayList<gStk> data = new ArrayList<>();
        data = parseData(context, getJSDataFromFile(context));
        return data;
    }

    /**
     * Only the first item matching ticker and exchange, ignoring case, is removed, and storage is
     * rewritten only then; no match leaves the saved list untouched.
     */
    public static void deleteItemFromRunningList(Context context, String tik, String e){
        ArrayList<gStk> data = getDataFromFile(context);
        for(int i=0;i<data.size();i++){
            gStk s = data.get(i);
            if(s.get_tik().equalsIgnoreCase(tik)&&s.get_e().equalsIgnoreCase(e)){
                data.remove(i);
                saveDataToFile(context,data);
                return;
            }
        }
    }



    /**
     * Linear scan. The ti and ex arguments must be non-null because equalsIgnoreCase is called on
     * them, while the item fields may be null.
     */
    private static int getItemIndex(final String ti, final String ex, final List<gStk> data) {
        for (int i = 0; i < data.size(); i++) {
            gStk s = data.get(i);
            if (ti.equalsIgnoreCase(s.get_tik()) && ex.equalsIgnoreCase(s.get_e())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Each element is a string holding a JSON object rather than a nested object, so the stored
     * value looks like ["{\"t\":\"X\",...}"] and parseData must parse each element a second time.
     */
    private static  String  encodeData(Context context, List<gStk> data){
        JSONArray arr = new JSONArray();
        for(int i=0;i<data.size();i++){
            String o = getJSONStringFromObj(data.get(i));
            arr.put(o);
        }
        return arr.toString();
    }


    /**
     * If the JSON is malformed, the exception is logged and the items parsed before the failure
     * are returned. An input of "[]" gives an empty list.
     */
    private static  ArrayList<gStk> parseData(Context context, String s){
        JSONObject o;
        JSONArray jArray;
        ArrayList<gStk> data = new ArrayList<>();
        try {
            jArray = new JSONArray(s);
            for (int i = 0; i < jArray.length(); i++) {
                // A null element falls back to "{}", so gStk receives an empty object instead of
                // the parse stopping.
                String q2 = jArray.optString(i,"{}");
                o = new JSONObject(q2);
                gStk stk = new gStk(o);
                data.add(stk);
            }
        }
        catch (JSONException e) {
            Log.e(Tag,e.toString());
            e.printStackTrace();
        }
        return data;
    }

    private static   String getJSDataFromFile(Context context){
        SharedPreferences pPrefs = context.getSharedPreferences(DATA_FILE_RUNNING, Context.MODE_PRIVATE);
        // The "[]" default makes a store that was never saved parse to an empty list.
        String s  = pPrefs.getString(KEY_running_data,"[]");
        return s;
    }

    private static void saveJSDataToFile( Context context, String json){
        try{
            SharedPreferences pPrefs = context.getSharedPreferences(DATA_FILE_RUNNING,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pPrefs.edit();
            editor.putString(KEY_running_data, json);
            // apply writes to disk in the background, but later reads of this SharedPreferences
            // instance already see the new value.
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
            Log.e(Tag,e.toString());
        }

    }

    public static String getJSONStringFromObj( gStk s) {
        return getJSONfromObj(s).toString();
    }

    /**
     * Several keys are shorter than their getter names: "c" holds change, "l" holds last and "t"
     * holds the ticker, so readers must use these keys. If a JSONException occurs, filling stops
     * at that key and the partly filled object is returned.
     */
    private static JSONObject getJSONfromObj( gStk s) {
        JSONObject o = new JSONObject();
        try {
            o.put("avvo", s.get_avvo());
            o.put("beta", s.get_beta());
            o.put("ccol", s.get_ccol());
            o.put("c", s.get_change());
            o.put("cp", s.get_cp());
            o.put("e", s.get_e());
            o.put("eps", s.get_eps());
            o.put("fwpe", s.get_fwpe());
            o.put("hi", s.get_hi());
            o.put("hi52", s.get_hi52());
            o.put("id", s.get_id());
            o.put("inst_own", s.get_inst_own());
            o.put("l_cur", s.get_l_cur());
            o.put("l", s.get_last());
            o.put("lo", s.get_lo());
            o.put("lo52", s.get_lo52());
            o.put("lt", s.get_lt());
            o.put("ltt", s.get_ltt());
            o.put("mc", s.get_mc());
            o.put("name", s.get_name());
            o.put("op", s.get_op());
            o.put("pe", s.get_pe());
            o.put("s", s.get_s());
            o.put("shares", s.get_shares());
            o.put("t", s.get_tik());
            o.put("vo", s.get_vo());
            o.put("div", s.get_div());
            o.put("yld", s.get_yld());
        }
        catch (JSONException e) {
            Log.e(Tag,"getJSONObj:"+ e.toString());
            e.printStackTrace();
        }
        return o;
    }
}
