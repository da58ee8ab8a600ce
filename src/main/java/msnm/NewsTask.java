/*
 * Fetches news articles for a list of symbols on a background thread and passes the merged,
 * deduplicated, newest-first list to a callback on the UI thread. doInBackground splits the
 * symbols into comma-joined batches of up to 29, requests each batch with backgroundTask, and
 * appends every batch's topics to the shared topics field. filterResults then removes duplicates
 * and sorts by raw publish time. After that, onPostExecute delivers that same list object to the
 * callback. A failed or empty batch just contributes nothing, so partial results are still
 * delivered.
 */
package msnm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import market.MarketUtils;

import net.Utils;

public class NewsTask  extends AsyncTask<Void,Void,Void> {
    private static final int MAX_QUOTE_SIZE = 29;

    private Context context;
    private NewsTaskCallback callback;
    private ArrayList<String> source =new ArrayList<> ();
    private ArrayList<MSNTopic> topics = new ArrayList<> ();

    public NewsTask(Context context, ArrayList<String> source, NewsTaskCallback callback){
        this.context = context;
        this.callback = callback;
        this.source = source ;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(callback != null)
            callback.onReady(topics);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Batches run one after another. An empty source list produces no batches and therefore an
        // empty result.
        for(String st : getComaSeperatedList (source, MAX_QUOTE_SIZE)) {
            ArrayList<MSNTopic> currList = backgroundTask(st);

            topics.addAll (currList);

        }

        filterResults();

        return null;
    }

    private void filterResults() {

        if(topics.size() == 0)
            return;

        //remove duplicates
        Set<MSNTopic> set = new HashSet<>();
        // Duplicates are decided by MSNTopic's equals and hashCode. The HashSet drops the original
        // order, and the time sort below imposes a new one.
        set.addAll(topics);

        topics.clear();
        topics.addAll(set);


        //sort this based on time
        Collections.sort(topics, new Comparator<MSNTopic>() {
            @Override
            public int compare(MSNTopic msnTopic, MSNTopic t1) {
                // This gives descending order. For raw times 100 and 200, compare returns 200 -
                // 100 = 100, so the later topic comes first.
                return (int)(t1.getPublishTimeRaw() - msnTopic.getPublishTimeRaw());
            }
        });

    }



    private ArrayList<MSNTopic> backgroundTask(String st) {



        int markeIndex =MarketUtils.getMainMarketIndex (context);
         String language = "en-US";

        // The request language is "en-IN" for main market indexes 12, 13 and 14 and "en-US" for
        // any other index.
        if(markeIndex == 12||
                markeIndex== 13||
                markeIndex== 14){
            language = "en-IN";
        }else {
            language = "en-US";
        }

        ArrayList<MSNTopic> okList = new ArrayList<>();


        String s = "https://finance-services.msn.com/Market.svc/ConsolidatedBingNews?a=NewsArticlesByTopic_2.1&q=abc&q2=0&q3=15&q4=1&mkt=" + language + "&isGenNews=false&Type=2&symbol=" + Utils.workaroundForTSEETX(st);


        try {
            // A null download returns an empty list. I/O and JSON errors are printed and also
            // leave this batch's list empty.
            String stringStock = Net.downloadUrl(new URL(s));
            if (stringStock == null)
                return okList;

            Gson gson = new Gson();
            // A TypeToken carries the generic ArrayList type, which is erased at runtime. Gson can
            // return null, for example on empty input, hence the check below.
            ArrayList<MSNTopic> currentQuotes = gson.fromJson(stringStock, new TypeToken<ArrayList<MSNTopic>>(){} .getType());

            if(currentQuotes != null) {
                okList.addAll(currentQuotes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return  okList;
    }




    /**
     * Joins symbols into comma-separated batches of MAX_QUOTE_SIZE entries and returns a one-item
     * list as it is. With symbols A, B, C the loop builds "A,B,C,", and this leftover is added
     * because it is longer than one character. With 29 symbols the batch is flushed at i = 28 with
     * no trailing comma. An empty list yields no batches.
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


    public interface NewsTaskCallback {
        public void onReady(ArrayList<MSNTopic> market_quotes);
    }
}
