/*
 * Resolves one exchange-prefixed ticker of the form "EXCH%3ASYMBOL" to a matching MCQInfo entry
 * from the remote autocomplete service and reports it through a callback. fetch checks the ticker
 * and start_fetch splits it, maps the exchange with MCQInfo.getMSNExchg, and queues an
 * asynchronous Volley request. The response listener keeps the first parsed entry whose rt00s and
 * ac040 match. Each path ends with one onComplete call, if a callback was given, and the entry
 * passed is null when nothing matched.
 */
package msnm.srch;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import vlib.WSMVolley;

public class MCQAutoComp {

    /**
     * Receives the original ticker, the type string unchanged from the constructor, and the
     * matched entry or null.
     */
    public interface MCQAutoCompCallback {
        void onComplete(String e_t, String value, MCQInfo value2);
    }

    /**
     * Stays null until a response entry matches, so every early exit reports null.
     */
    private MCQInfo mcqInfo = null;

    Gson gson = new Gson();

    private MCQAutoCompCallback callback;
    private final Context context;
    final String et;
    final String type;

    public MCQAutoComp(Context context, String et, String type, MCQAutoCompCallback cb) {

        this.context = context;
        this.et = et;
        this.type = type;
        this.callback = cb;
    }

    public void fetch() {

        // TextUtils.isEmpty also covers a null ticker, which reports at once without any request.
        if (TextUtils.isEmpty(et)) {
            if (callback != null) callback.onComplete(et, type, mcqInfo);
            return;
        }

        start_fetch();
    }

    private void start_fetch() {
        // For example, "LON%3AABC" gives ["LON", "ABC"]; a ticker with no separator, or with two,
        // has a length other than 2 and ends early.
        String[] items = et.split("%3A");
        if(items.length != 2){
            if (callback != null) callback.onComplete(et, type, mcqInfo);
            return;
        }
        String symbol = items[1];
        String exch = items[0];
        final String mns_symbol = symbol;
        final String mns_exch = MCQInfo.getMSNExchg(exch);

        // Exchanges missing from MCQInfo's name table give null, so no request is made for them.
        if(TextUtils.isEmpty(mns_exch)){
            if (callback != null) callback.onComplete(et, type, mcqInfo);
            return;
        }


        // Only the symbol is queried; the exchange is applied afterwards when filtering results.
        String url = "https://finance-services.msn.com/Market.svc/MTAutocomplete?q=" +
                symbol;

        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                if(!TextUtils.isEmpty(result)){
                    try{
                        // Malformed JSON, a null data list or a null rt00s throws inside this try,
                        // and the empty catch lets the callback still run with null.
                        ResultObject obj = gson.fromJson(result, ResultObject.class);
                        // keep the first entry matching both symbol and MSN exchange
                        for(MCQInfo one : obj.data){
                           if(one.rt00s.equalsIgnoreCase(mns_symbol)
                           && one.ac040.equalsIgnoreCase(mns_exch)){
                               mcqInfo = one;
                               break;
                           }
                        }
                    }catch (Exception ee){
                    }


                }
                if (callback != null) callback.onComplete(et, type, mcqInfo);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the callback runs with whatever mcqInfo holds,
                // normally null.
                if (callback != null) callback.onComplete(et, type, mcqInfo);
            }
        });

        // Access the RequestQueue through your singleton class.
        WSMVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Gson model of the autocomplete response; the matching code here and in MCQInfo.get_one_map
     * reads only data.
     */
    public static class ResultObject {
        @SerializedName("status")
        Status status;
        @SerializedName("total")
        int total;
        @SerializedName("count")
        int count;
        @SerializedName("data")
        List<MCQInfo> data;

        private static class Status {

            @SerializedName("code")
            int code;

            @SerializedName("msg")
            String msg;
        }
    }//end class
}//end class
