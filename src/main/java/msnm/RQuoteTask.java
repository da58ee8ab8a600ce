/*
 * Fetches quotes of stocks related to one ticker on a background thread and passes them to a
 * callback on the UI thread. backgroundTask downloads and parses the response, doInBackground
 * copies the result into the quotes field, and onPostExecute hands that list to onComplete.
 * Network or parse failures end in an empty list.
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

public class RQuoteTask extends AsyncTask<Void,Void,Void> {
    private Context context;
    private String ticker ="";
    private RQuoteTaskCallback callback;
    private ArrayList<MCQ.MQuote > quotes = new ArrayList<> ();

     public RQuoteTask(Context context,String  st,RQuoteTaskCallback callback) {
        this.context = context;
        this.ticker =st;
        this.callback = callback;


    }
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute (aVoid);
        if(callback != null)
            callback.onComplete (quotes);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        ArrayList<MCQ.MQuote > ok =   backgroundTask ();
        // Clearing first makes the field hold only this run's results.
        quotes.clear ();
        quotes.addAll (ok);
        return null;

    }

    ArrayList<MCQ.MQuote > backgroundTask(){
        ArrayList<MCQ.MQuote > mstocks =new ArrayList<> ();
        String  stringStock = null;
        // The ticker is appended to the query as given.
        String url   ="https://finance-services.msn.com/market.svc/RelatedStockQuotes?stockKey=" + ticker;
        try {
            stringStock = Net.downloadUrl(new URL(url));
            if (stringStock == null)
                return mstocks;
            Gson gson = new Gson();
             ArrayList<MCQ.MQuote > mcqs = gson.fromJson(stringStock, new TypeToken<ArrayList<MCQ.MQuote >>(){}.getType());
            // Null entries in the JSON array are skipped, so consumers can bind every element
            // without checking for null.
            if (mcqs != null  && !mcqs.isEmpty ()) {
                for(MCQ.MQuote  quote: mcqs){
                    if(quote!=null)   mstocks.add (quote);
                }
            }


        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }

        return mstocks;
    }

    public interface RQuoteTaskCallback{
         void onComplete(ArrayList<MCQ.MQuote> quotes);
    }
}
