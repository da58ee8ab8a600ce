/*
 * Persists a list of GStkInfo records and a last-updated timestamp in one private
 * SharedPreferences file. saveExtendedInfoList stores a JSON array whose elements are each
 * record's toJString text, so the stored value is an array of JSON-encoded strings, not nested
 * objects. getExtendedInfoList reverses this by passing each element to the GStkInfo string
 * constructor. Writes use apply, so disk writes are asynchronous, while later reads in the same
 * process see the new value.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GStkInfoFileUtils {
    private static final String Tag = "wsm/GStkInfoFileUtils";
    private static final String pref_file_info = "wsm.prefs.info.utils";
    private static final String KEY_extended_info = "extended_info";
    private static final String KEY_info_last_updated = "info_last_updated";


    /**
     * Turns JSON array text into its elements as strings. On a parse error it returns the elements
     * read before the failure, which may be none.
     */
    public static ArrayList<String> getList(String json){

        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for(int i = 0; i < array.length();i++){
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(Tag, e.toString());
        }
        return list;
    }

    /**
     * Linear scan returning the index of the first record whose ticker matches ignoring case, e.g.
     * "abc" against a list holding "ABC" at position 2 gives 2, or -1 when nothing matches.
     */
    public static int isInList(String tik, ArrayList<GStkInfo> list){
        for (int i=0;i<list.size();i++){
            GStkInfo each = list.get(i);
            if (each.getTik().equalsIgnoreCase(tik)) return i;
        }
        return -1;
    }


    /**
     * Each record is added as a string element, not an object, which is why the reader parses
     * every element again.
     */
    public static void saveExtendedInfoList(Context ctx, ArrayList<GStkInfo> list){
        JSONArray array = new JSONArray();
        for(int index = 0;  index < list.size(); index ++ ){
            array.put(list.get(index).toJString());
        }
        saveExtendedInfo(ctx, array.toString());
    }
    /**
     * A missing preference defaults to "[]", giving an empty list. A parse failure partway through
     * keeps the records already added.
     */
    public static ArrayList<GStkInfo> getExtendedInfoList(Context ctx){
        ArrayList<GStkInfo> list = new ArrayList<GStkInfo>();
        String ext_info = getExtendedInfo(ctx);

        try {
            JSONArray array = new JSONArray(ext_info);

            for (int i = 0; i < array.length(); i++) {
                String info = array.getString(i);
                GStkInfo stkInfo = new GStkInfo(info);
                list.add(stkInfo);
            }
        }catch (JSONException e){
            Log.e(Tag, e.toString());
            e.printStackTrace();
        }

        return list;
    }
    private static String getExtendedInfo(Context ctx){
        return ctx.getSharedPreferences(pref_file_info,
                Context.MODE_PRIVATE).getString(KEY_extended_info, "[]");
    }
    private static void  saveExtendedInfo(Context ctx, String extendedInfo){
        try {
            SharedPreferences.Editor edit = ctx.getSharedPreferences(pref_file_info,
                    Context.MODE_PRIVATE).edit();
            edit.putString(KEY_extended_info, extendedInfo);
            edit.apply();
        }catch(Exception e){
            e.printStackTrace();
            Log.e(Tag, e.toString());
        }
    }



    /**
     * Returns 0 when no timestamp has been stored yet.
     */
    public static  long getInfoLastUpdated(Context ctx){
        return ctx.getSharedPreferences(pref_file_info,
                Context.MODE_PRIVATE).getLong(KEY_info_last_updated, 0);
    }
    /**
     * Stores the given millisecond value under its own key in the same preferences file. Failures
     * are only logged.
     */
    public static  void  saveInfoLastUpdated( Context ctx, long enabledMillis){
        try {
            ctx.getSharedPreferences(pref_file_info,
                    Context.MODE_PRIVATE)
                    .edit().putLong(KEY_info_last_updated, enabledMillis).apply();
        }catch(Exception e){
            e.printStackTrace();
            Log.e(Tag, e.toString());
        }
    }


}
