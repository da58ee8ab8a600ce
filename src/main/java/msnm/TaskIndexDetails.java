/*
 * Requests details for the given index symbols on a background thread and passes the parsed MIndex
 * list to a callback on the UI thread. backgroundtask builds the request, downloads it and parses
 * it. doInBackground copies a non-empty result into the list field, and onPostExecute delivers
 * that list. Failures are logged together with the request URL and end in an empty list.
 */
package msnm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class TaskIndexDetails extends AsyncTask<Void,Void,Void> {
    private static final String TAG = "SP/wsm/TID";
    private Context context;
    private TaskIndexDetailsCallback callback;
    private ArrayList<MIndex> list = new ArrayList<>();
    private String source="";

    public TaskIndexDetails(Context context, String st, TaskIndexDetailsCallback callback) {
        this.context = context;
        this.source =st;
        this.callback = callback;
    }


    @Override
    protected Void doInBackground(Void... voids) {

       ArrayList<MIndex> d = backgroundtask (source);
       // An empty result leaves the field empty, so the callback still runs and gets an empty
       // list.
       if(!d.isEmpty ()) this.list.addAll (d);

       return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(callback != null){
            callback.onReady (list);
        }

    }

    private ArrayList<MIndex> backgroundtask(String st) {

        // This local list shadows the field of the same name; only doInBackground copies it into
        // the field.
        ArrayList<MIndex> list = new ArrayList<>();




        // The symbols string is appended as given, and the query asks for 30 constituents.
        String url = "https://finance-services.msn.com/market.svc/IndexDetailsV2?symbols=" + st + "&noOfConstituents=30";


        try {
            String stringStock = Net.downloadUrl(new URL(url));
            if (stringStock == null) {
                Log.e(TAG,"null response");
                return list;
            }

            Gson gson = new Gson();
            ArrayList<MIndex>  mIndices = gson.fromJson(stringStock, new TypeToken<ArrayList<MIndex>>(){} .getType());

            if(mIndices != null) {
                list.clear ();
                list.addAll(mIndices);
            }

        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString ());
            // The full request URL is logged, so the failing symbols can be seen.
            Log.e(TAG,url);
        }

        return  list;
    }


    public interface TaskIndexDetailsCallback {
        public void onReady(ArrayList<MIndex> indexArrayList);
    }
}
