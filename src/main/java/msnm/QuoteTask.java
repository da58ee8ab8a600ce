/*
 * Downloads quote and chart data for many symbols in batches on a background thread and delivers
 * every parsed MCQ record to a callback on the UI thread. doInBackground splits the symbols into
 * comma-joined groups of five, fetches each group with backgroundtask, and appends the results to
 * the list field in group order. The period given to the four-argument constructor, or "1d" by
 * default, sets the chart type of every request. A failed group adds nothing, so the callback can
 * receive a partial or empty list.
 */
package msnm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class QuoteTask  extends AsyncTask<Void,Void,Void> {
    private static final int MAX_QUOTE_SIZE = 5;

    private Context context;
    private QuoteTaskCallback callback;
    private ArrayList<String> source =new ArrayList<> ();
    private ArrayList<MCQ> list = new ArrayList<> ();
    private static final String TAG = "VTL/SP/QuoteTask";
    /**
     * Sent as the chartType query value for every batch; only the four-argument constructor
     * changes it.
     */
    private String period ="1d";
    public QuoteTask(Context context, ArrayList<String> source, QuoteTaskCallback callback) {
        this.context = context;
        this.callback = callback;
        this.source = source ;
    }

    public QuoteTask(Context context, ArrayList<String> source, QuoteTaskCallback callback,String per) {
        this.context = context;
        this.callback = callback;
        this.source = source ;
        period=per;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Each group is one request, so 12 symbols give groups of 5, 5 and 2.
        for(String st : getComaSeperatedList (source, MAX_QUOTE_SIZE)) {
            ArrayList<MCQ> currList = backgroundtask(st);

            list.addAll (currList);


        }




        return null;
    }


    /**
     * Batches five per group. For symbols a to f, i = 4 flushes "a,b,c,d,e", and the leftover "f,"
     * is added because its length is above one. A one-element list is returned unchanged, and an
     * empty list gives no groups.
     */
    private ArrayList<String> getComaSeperatedList (ArrayList<String> list, int maxlen) {
        if(list.size() == 1)
            return list;
        String s ="";
        ArrayList<String> qlist = new ArrayList<> ();
        for(int i=0;i<list.size();i++){
            s = s + list.get (i);

            if(i > 0 && (i+1)%MAX_QUOTE_SIZE == 0) {
                qlist.add (s);
                s ="";
            }else
                s=s+",";


        }
        if(s.length ()>1)
            qlist.add (s);





        return  qlist;
    }


    private ArrayList<String> getComaSeperatedList2(ArrayList<String> list, int maxlen){
        ArrayList<String> res = new ArrayList<>();
        ArrayList<ArrayList<String>> buckets = new ArrayList<>();

        if(list.size() <= maxlen) {
            res.add(TextUtils.join(",", list));
            return res;

        }

        ArrayList<String> currList = new ArrayList<>();
        int count = 0;
        for(String st : list) {
            if(count < maxlen) {
                count++;
                currList.add(st);
            } else {
                buckets.add(currList);
                currList.clear();
                currList.add(st);
                count = 1;
            }

            if(currList.size() > 0 && currList.size() <= maxlen)
                buckets.add(currList);
        }

        for(ArrayList<String> bucket : buckets)
            res.add(TextUtils.join(",", bucket));

        return res;
    }


    private ArrayList<MCQ> backgroundtask(String st) {

        Log.d(TAG,"st="+st);

        ArrayList<MCQ> okList = new ArrayList<>();




        // The language parameter is fixed to "en-IN" for every market, and the batch string is
        // appended as the symbols value without change.
        String s = "https://finance-services.msn.com/Market.svc/ChartAndQuotes?chartType="+period+"&isETF=false&iseod=False&lang=en-IN&isCS=true&isVol=true&symbols="+st;


        try {
            // A null download is logged and returns an empty list, so only this group is lost and
            // the task carries on.
            String stringStock = Net.downloadUrl(new URL(s));
            if (stringStock == null) {
                Log.e(TAG,"null response");
                return okList;
            }

            Gson gson = new Gson();
            ArrayList<MCQ> currentQuotes = gson.fromJson(stringStock, new TypeToken<ArrayList<MCQ>>(){} .getType());

            if(currentQuotes != null) {
                okList.addAll(currentQuotes);
            }else {
                Log.e(TAG,"null mcqs" );
            }

        } catch (IOException | JsonParseException e) {
            // I/O and parse errors are caught together, so a bad response for one group drops only
            // that group's quotes.
            e.printStackTrace();
            Log.e(TAG,e.toString ());
        }

        return  okList;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The callback gets the task's own list, holding what every group added.
        if (callback != null)
            callback.onReady(list);

    }


    public interface QuoteTaskCallback {
        public void onReady(ArrayList<MCQ> market_quotes);
    }
}
