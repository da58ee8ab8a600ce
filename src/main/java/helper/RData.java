/*
 * Keeps an ordered list of stock quotes keyed by ticker and exchange, both compared without regard
 * to case. Quotes are merged in from single objects, from lists of JSON strings, or from a JSON
 * array string. A new key is appended, and an existing key is replaced in place, keeping its
 * index. getTickers turns the keys back into a query list.
 */
package helper;

import android.util.Log;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RData {
    private static final String Tag = "wsm/RData";
    private List<gStk> list = new ArrayList<>();

    public RData(ArrayList<String> jsonStk) {
        list = new ArrayList<>();
        updateValues(jsonStk);
    }

    public RData() {
        list = new ArrayList<>();
    }

    /**
     * Returns the index where the quote now lives, or -1 for null input. A replacement keeps the
     * old index, so list order stays stable across updates.
     */
    public int putObj(gStk mgs) {
        if (mgs == null) return -1;
        int pos;
        pos = getPosition(mgs.get_tik(), mgs.get_e());

        if (pos < 0) {
            list.add(mgs);
            return list.size() - 1;
        }
        list.set(pos, mgs);
        return pos;
    }

    public gStk getObj(String tiker, String exc) {
        int i;
        gStk t;
        for (i = 0; i < list.size(); i++) {
            t = list.get(i);
            if (t.get_tik().equalsIgnoreCase(tiker) && t.get_e().equalsIgnoreCase(exc)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Builds a JSON array of "exchange%3Aticker" strings, %3A being a URL-encoded colon,
     * lowercased as a whole. For example, NASDAQ and AAPL give "nasdaq%3aaapl".
     */
    public String getTickers() {
        String Qry = "";
        String S2;
        JSONArray jsarr = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            S2 = list.get(i).get_tik();
            jsarr.put((list.get(i).get_e() + "%3A" + S2).toLowerCase(Locale.US));
        }

        Qry = jsarr.toString();
        return Qry;
    }

    private void updateValues(List<gStk> values) {
        int i, idx;
        gStk t;
        // Duplicates within one batch collapse: a later entry replaces the earlier one because the
        // earlier one is already in the list.
        for (i = 0; i < values.size(); i++) {
            t = values.get(i);
            idx = getPosition(t.get_tik(), t.get_e());

            if (idx < 0) {
                list.add(t);
            } else {
                list.set(idx, t);
            }
        }
    }

    public void updateValues(ArrayList<String> jsonStk) {
        int i;
        String S;
        JSONObject jObject;
        List<gStk> l = new ArrayList<>();
        // Each string is parsed on its own, so a malformed entry is logged and skipped while the
        // rest are still merged.
        for (i = 0; i < jsonStk.size(); i++) {
            try {
                S = jsonStk.get(i);
                jObject = new JSONObject(S);
                l.add(new gStk(jObject));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(Tag, e.toString());
            }
        }
        updateValues(l);
    }

    public void updateValues(String jsonArrayString) {
        List<gStk> l = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(jsonArrayString);

            String S;
            JSONObject jObject;
            // One malformed element ends the loop, but the quotes parsed before it are still
            // merged below.
            for (int i = 0; i < jsArr.length(); i++) {
                S = jsArr.getString(i);
                jObject = new JSONObject(S);
                l.add(new gStk(jObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(Tag, e.toString());
        }
        updateValues(l);
    }

    /**
     * Linear, case-insensitive search; it returns -1 when no quote matches.
     */
    private int getPosition(String tiker, String exc) {
        int i;
        gStk t;
        for (i = 0; i < list.size(); i++) {
            t = list.get(i);
            if (t.get_tik().equalsIgnoreCase(tiker)
                    && t.get_e().equalsIgnoreCase(exc)) {
                return i;
            }
        }
        return -1;
    }
}
