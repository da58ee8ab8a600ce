/*
 * Runs a ticker search off the main thread. doInBackground calls search, which checks
 * connectivity, requests the match endpoint with the query, reads the whole response into one
 * string and parses its "matches" array into StkSearchResult entries. search writes result and
 * results on the worker thread, and onPostExecute then hands both to the listener on the main
 * thread. result stays 0 on success and is set to -1 when offline, when the query is empty, when
 * no matches come back, or when reading or parsing fails.
 */
package helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StkSearchTask extends AsyncTask<Void, Void, String> {
    private static final String Tag = "wsm/StkSearchTask";
    private final Context context;
    private String query;
    private ArrayList<StkSearchResult> results = new ArrayList<StkSearchResult>();
    StkSearchListners listners;
    /**
     * Status handed to the listener: 0 after a full parse, -1 after any early return or caught
     * exception.
     */
    private int result = 0;

    public StkSearchTask(Context c, String q, StkSearchListners listners) {
        this.context = c;
        this.query = q;
        if (listners != null)
            this.listners = listners;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs after doInBackground finishes, so the listener sees the list and status that search
        // wrote on the worker thread.
        listners.onCompleted(this.result, this.results);
    }

    @Override
    protected String doInBackground(Void... params) {
        search();
        return null;
    }

    private void search() {
        if (!GStkBase.isOnLineBackGround(context)) {
            result = -1;
            return;
        }

        // The query is URL-encoded when the request is built below. A query of spaces is not
        // treated as empty.
        if (query.length() == 0) {
            result = -1;
            return;
        }
        try {
            URL url = new URL("https://finance.google.com/finance/match?matchtype=matchall&q="
                    + URLEncoder.encode(query, "UTF-8"));

            StringBuilder responseOutput = new StringBuilder();
            String line;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                while ((line = in.readLine()) != null)
                    responseOutput.append(line);
            }
            String response = responseOutput.toString();

            JSONObject obj = new JSONObject(response);

            JSONArray j = obj.getJSONArray("matches");
            // An empty array counts as a failure, so the listener gets -1 with an empty list
            // rather than 0.
            if (j.length() == 0) {
                result = -1;
                return;
            }

            for (int i = 0; i < j.length(); i++) {
                JSONObject jo = j.getJSONObject(i);
                String symbol = jo.getString("t");
                String name = jo.getString("n");
                String exch = jo.getString("e");
                // Each match maps "t", "e" and "n" into the first three arguments in that order;
                // the fourth argument is always empty here.
                StkSearchResult iobj = new StkSearchResult(symbol, exch, name, "");
                this.results.add(iobj);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Log.e(Tag, e.toString());
            result = -1;
        }
    }

    public interface StkSearchListners {
        void onCompleted(int result, ArrayList<StkSearchResult> listOfResults);
    }
}
