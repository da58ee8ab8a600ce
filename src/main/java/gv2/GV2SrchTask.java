/*
 * Looks up search suggestions for a typed query in the background and hands them to a callback on
 * the main thread. doInBackground skips two fixed queries and the offline case, URL-encodes the
 * text and calls getGV2Ticker. getGV2Ticker downloads the suggestion JSON and filters it into
 * GV2SrchItem objects by the same layout and rules that GV2SrchItem's request uses. list holds the
 * results between the background step and onPostExecute. AsyncTask runs onPostExecute only after
 * doInBackground returns, so the callback sees the finished list.
 */
package gv2;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import helper.GStkBase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import msnm.Net;

import org.json.JSONArray;
import org.json.JSONException;

public class GV2SrchTask extends AsyncTask<Void, Void, Void>
{
    private final static String TAG = "wsm/sp/GV2TT";

    private Context context = null;
    private String query = null;
    /**
     * Starts empty, so every early return in doInBackground still delivers an empty list rather
     * than null.
     */
    private ArrayList<GV2SrchItem> list = new ArrayList<GV2SrchItem>();
    private GV2TikTaskCallback callback = null;
    /**
     * Implemented by the caller to receive results. It is called once per task, on the main
     * thread.
     */
    public interface GV2TikTaskCallback
    {
        void onComplete(ArrayList<GV2SrchItem> list);
    }


    public GV2SrchTask(Context context, String query, GV2TikTaskCallback callback)
    {
        this.context = context;
        this.query = query;
        this.callback = callback;
    }


    @Override
    protected Void doInBackground(Void... params)
    {
        // query must be non-null. These two values are compared in their already-encoded form and
        // skip the lookup entirely.
        if (query.equalsIgnoreCase("SES%3A^STI"))
            return null;
        if (query.equalsIgnoreCase("SGX%3ANIFTY50FUTURE"))
            return null;
        // When GStkBase reports no connection, the result is empty and no download is tried.
        if (!GStkBase.isOnLineBackGround(context))
            return null;

        // The typed text is URL-encoded here, as getGV2Ticker appends it as given.
        String q = query;
        try {
            // If UTF-8 encoding fails, q keeps the raw query text.
            q = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        ArrayList<GV2SrchItem> l = GV2SrchTask.getGV2Ticker(q);
        list.addAll(l);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        if (callback != null)
        {
            callback.onComplete(list);
        }
    }

    /**
     * Runs synchronously and does network I/O, so it must be called off the main thread. The query
     * is appended as given, so it must already be URL-encoded. It returns an empty list on a null
     * download, an unexpected shape or an I/O failure.
     */
    public static ArrayList<GV2SrchItem> getGV2Ticker(String query)
    {
        ArrayList<GV2SrchItem> list = new ArrayList<GV2SrchItem>();
        String urlStr = "https://www.google.co.in/complete/search?client=finance-immersive&hl=en&xhr=t&q=" + query;
        try
        {
            URL url = new URL(urlStr);
            String response = Net.downloadUrl(url);
            if (response == null)
            {
                return list;
            }

            JSONArray jsonArray = new JSONArray(response);

            // The layout matches GV2SrchItem.parse_network_response: element 1 holds the entry
            // list, and position 3 of each entry holds one item's JSON.
            if (jsonArray.length() != 3)
            {
                Log.e(TAG, "unexpected result, length=" + jsonArray.length());
                return list;
            }
            String s1 = jsonArray.getString(1);

            JSONArray j = new JSONArray(s1);
            if (j.length() == 0)
            {
                Log.e(TAG, "No results for s1=");
                return list;
            }
            ArrayList<String> sList = new ArrayList<String>();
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
                    // Entries with fewer than four elements carry no item JSON and are skipped.
                    if (t.length() < 4)
                    {
                        continue;
                    }
                    String item = t.getString(3);
                    Gson gson = new Gson();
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

                    // Entries missing any of t, x, m or nq are skipped; the other fields may be
                    // null.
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
        catch (IOException | JSONException e)
        {
            // failures yield whatever was collected so far
        }

        return list;
    }
}
