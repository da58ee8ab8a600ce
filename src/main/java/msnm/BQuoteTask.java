/*
 * Fetches real-time quotes for a list of symbols off the main thread and hands them back through a
 * callback. doInBackground splits the symbols into comma-joined groups of at most MAX_QUOTE_SIZE
 * and sends one request per group. It parses each JSON array reply with Gson into MCQ.MQuote
 * objects and gathers them in list, which onPostExecute then passes to the callback on the main
 * thread. A failed request or parse loses only that group's quotes.
 */
package msnm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class BQuoteTask extends AsyncTask <Void, Void, Void> {

    private static final int MAX_QUOTE_SIZE = 25;
    private Context context;
    private ArrayList<String> source;
    private BQuoteTaskCallback callback;
    /**
     * Filled only in doInBackground and read only in onPostExecute, which AsyncTask runs after the
     * background work has finished.
     */
    private ArrayList<MCQ.MQuote> list = new ArrayList<>();

    public BQuoteTask(Context context, ArrayList<String> source, BQuoteTaskCallback callback) {
        this.context = context;
        this.source = source;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<String> quoteString = getComaSeperatedList(source, MAX_QUOTE_SIZE);
        for (String string : quoteString) {
            ArrayList<MCQ.MQuote> quotes = backgroundtask(string);
            for (MCQ.MQuote quote : quotes) {
                // Null array elements are skipped, so the callback gets only non-null quotes.
                if (quote != null)
                    list.add(quote);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // If every group fails or returns nothing, the callback is not called at all, so callers
        // get no failure signal.
        if (callback != null && !list.isEmpty()) {
            callback.onComplete(list);
        }
    }

    private ArrayList<MCQ.MQuote> backgroundtask(String quoteString) {
        final ArrayList<MCQ.MQuote> list = new ArrayList<>();
        String url = "https://finance-services.msn.com/Market.svc/RealTimeQuotes?symbols=" + quoteString;
        try {
            String string = Net.downloadUrl(new URL(url));
            if (string != null) {
                ArrayList<MCQ.MQuote> items = new Gson().fromJson(string, new TypeToken<ArrayList<MCQ.MQuote>>() {
                }.getType());
                if (items != null) {
                    list.addAll(items);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JsonParseException e2) {
            e2.printStackTrace();
        }
        // After a caught error the empty list is returned, so that group adds no quotes.
        return list;
    }

    // Joins the symbols into comma-separated groups of chunckSize entries each
    private ArrayList<String> getComaSeperatedList(ArrayList<String> str, int chunckSize) {
        // A one-symbol source is returned as the same list object, with no comma added.
        if (str.size() == 1) {
            return str;
        }
        ArrayList<String> list = new ArrayList<>();
        String temp = "";
        for (int i = 0; i < str.size(); i++) {
            temp = temp + str.get(i);
            // Closes a group after every chunckSize-th symbol: with 25, i = 24 gives (24 + 1) % 25
            // == 0, so symbols 0 to 24 form the first group and temp restarts empty.
            if (i > 0 && (i + 1) % chunckSize == 0) {
                list.add(temp);
                temp = "";
            } else {
                temp = temp + ",";
            }
        }
        // Flushes the last partial group, which keeps a trailing comma: A, B, C give "A,B,C,".
        // After an exact multiple of chunckSize, or with an empty source, temp is empty and
        // nothing is added.
        if (temp.length() > 1) {
            list.add(temp);
        }
        return list;
    }

    public interface BQuoteTaskCallback {
        void onComplete(ArrayList<MCQ.MQuote> list);
    }
}
