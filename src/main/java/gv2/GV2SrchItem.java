/*
 * Gson model for one search suggestion, plus the Volley request that fetches suggestions. The
 * request decodes the response body as UTF-8 and passes it to parse_network_response. That method
 * digs the candidate entries out of a nested JSON array, keeps only those whose t, x, m and nq
 * values are non-empty, and writes the kept items back out as a JSON array string. The listener
 * therefore receives this filtered JSON text, never the raw body, and an empty or unusable
 * response yields the serialized empty list.
 */
package gv2;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import vlib.WSMStringRequest;

public class GV2SrchItem
{
    private static final String TAG = "GV2SrchItem";

    /**
     * Each field maps to the single-letter JSON key of the same name. Gson leaves a field null
     * when its key is absent.
     */
    @SerializedName("c")
    private String c;

    @SerializedName("m")
    private String m;

    @SerializedName("nf")
    private String nf;

    @SerializedName("nq")
    private String nq;

    @SerializedName("s")
    private String s;

    @SerializedName("t")
    private String t;

    @SerializedName("x")
    private String x;

    /**
     * No-argument constructor, used by Gson and by callers that fill fields through the setters.
     */
    public GV2SrchItem()
    {
    }

    public GV2SrchItem(String c, String m, String nf, String nq, String s, String t, String x)
    {
        this.c = c;
        this.m = m;
        this.nf = nf;
        this.nq = nq;
        this.s = s;
        this.t = t;
        this.x = x;
    }
    public String  getC()
    {
        return this.c;
    }
    public void    setC(String c)
    {
        this.c = c;
    }

    public String  getM()
    {
        return this.m;
    }
    public void    setM(String m)
    {
        this.m = m;
    }

    public String  getNf()
    {
        return this.nf;
    }
    public void    setNf(String nf)
    {
        this.nf = nf;
    }

    public String  getNq()
    {
        return this.nq;
    }
    public void    setNq(String nq)
    {
        this.nq = nq;
    }

    public String  getS()
    {
        return this.s;
    }
    public void    setS(String s)
    {
        this.s = s;
    }

    public String  getT()
    {
        return this.t;
    }
    public void    setT(String t)
    {
        this.t = t;
    }
    public String  getX()
    {
        return this.x;
    }
    public void    setX(String x)
    {
        this.x = x;
    }


    /**
     * Volley request whose success value is the filtered JSON list built by
     * parse_network_response, not the response text itself.
     */
    public static class Gv2SrchRequest extends WSMStringRequest
    {
        public Gv2SrchRequest(String url,
                              Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            super(url, listener, errorListener);
            // Caching is turned off, so each search goes to the network.
            this.setShouldCache(false);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse nwResponse)
        {
            try
            {
                // StandardCharsets exists only from API level 19, so older devices pass the
                // charset name instead. The UnsupportedEncodingException that form can throw is
                // turned into a ParseError.
                String str = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? new String(nwResponse.data, "UTF-8")
                        : new String(nwResponse.data, StandardCharsets.UTF_8);
                return Response.success(GV2SrchItem.parse_network_response(str), HttpHeaderParser.parseCacheHeaders(nwResponse));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }
    }
    private static String parse_network_response(String response)
    {
        ArrayList<GV2SrchItem> list = new ArrayList<>();
        Type type = new TypeToken<ArrayList<GV2SrchItem>>() {}.getType();
        Gson gson = new Gson();
        // The serialized empty list. It is returned for empty input or an unexpected outer shape.
        String jsonStr = gson.toJson(list, type);

        if (TextUtils.isEmpty(response))
        {
            return jsonStr;
        }

        try
        {
            JSONArray jsonArray = new JSONArray(response);

            // The expected layout is a three-element array whose element 1 holds the entries. Any
            // other length returns the empty list.
            if (jsonArray.length() != 3)
            {
                Log.e(TAG, "unexpected result, length=" + jsonArray.length());
                return jsonStr;
            }
            // Element 1 is read as text and parsed again as an array. Each of its entries is
            // likewise read as text and parsed below as its own array.
            String s1 = jsonArray.getString(1);

            JSONArray j = new JSONArray(s1);
            if (j.length() == 0)
            {
                Log.e(TAG, "No results for s1=");
                return jsonStr;
            }
            ArrayList<String> sList = new ArrayList<>();
            for (int i = 0; i < j.length(); i++)
            {
                String tmp = j.getString(i);
                sList.add(tmp);
            }

            for (String s : sList)
            {
                try
                {
                    JSONArray t = new JSONArray(s);
                    // Each entry carries the item JSON at position 3, so shorter entries are
                    // skipped. For example, entries of length 4 and 3 yield at most one item.
                    if (t.length() < 4)
                    {
                        continue;
                    }
                    String item = t.getString(3);
                    // Gson returns null for empty text, which the next check handles.
                    GV2SrchItem i = gson.fromJson(item, GV2SrchItem.class);
                    if (i == null)
                    {
                        Log.e(TAG, "null item");
                        continue;
                    }
                    String ti = i.getT();
                    String xi = i.getX();
                    String mi = i.getM();
                    String nq = i.getNq();

                    // An item is kept only when all four of t, x, m and nq are non-empty; c, nf
                    // and s may be missing.
                    if (TextUtils.isEmpty(ti))
                    {
                        Log.e(TAG, "t null, skipping");
                        continue;
                    }
                    if (TextUtils.isEmpty(xi))
                    {
                        Log.e(TAG, "x null, skipping");
                        continue;
                    }
                    if (TextUtils.isEmpty(mi))
                    {
                        Log.e(TAG, "m null, skipping");
                        continue;
                    }
                    if (TextUtils.isEmpty(nq))
                    {
                        Log.e(TAG, "NQ null, skipping");
                        continue;
                    }

                    list.add(i);
                }
                catch (JSONException e)
                {
                    // malformed entries are skipped
                    continue;
                }
            }
        }
        catch (JSONException e)
        {
            // If the outer structure is malformed, items added before the error are kept, and the
            // list built so far is still serialized below.
            e.printStackTrace();
        }

        return gson.toJson(list, type);
    }

    @Override
    public String toString()
    {
        Gson gson = new Gson();
        // JSON form with the same single-letter keys.
        String s = gson.toJson(this, GV2SrchItem.class);
        return s;
    }




}
