/*
 * Fetches quotes for a set of symbols from the Yahoo Finance v7 quote endpoint through the app's
 * shared Volley queue and returns them keyed by symbol. fetch builds the URL and headers from the
 * crumb and cookies held in WSMApp. handle_response parses the reply into the map, and the
 * Callback gets that map on success and on error alike. The map belongs to the instance and is
 * never cleared, so a second fetch adds to or overwrites the entries from the first.
 */
package currency;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import app.WSMApp;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.YgStkV7;

import vlib.WSMVolley;

public class CurrencyRequest {
    private static final String TAG = "wsm/CCRequest";
    /**
     * Appended as is to the symbols parameter of the URL.
     */
    final String currency_items;
    final Context context;
    final Map<String, YgStkV7> list = new HashMap<>();
    final Callback callback;

    public CurrencyRequest(Context context, String currency_items, Callback callback) {
        this.context = context;
        this.currency_items = currency_items;
        this.callback = callback;
    }

    public interface Callback {
        void onFinished(Map<String, YgStkV7> result);
    }

    public void fetch() {
        final String y7Crumb = "" + WSMApp.y7Crumb;

        final String y7Cookies = "" + WSMApp.y7Cookies;

        final String yUrl = "https://query1.finance.yahoo.com/v7/finance/quote?symbols=" + this.currency_items +
                "&fields=symbol%2CshortName%2ClongName%2CregularMarketPrice%2CregularMarketChange" +
                "%2CregularMarketChangePercent%2CexchangeTimezoneName%2CregularMarketTime";

        String yURLPath = yUrl;
        if (!TextUtils.isEmpty(y7Crumb)) {
            yURLPath += "&crumb=" + y7Crumb;
        }

        StringRequest stringRequest = new StringRequest(
                yURLPath,
                (response) -> {
                    handle_response(response);
                    if (callback != null)
                        this.callback.onFinished(this.list);
                },
                (error) -> {
                    // On error the callback still fires with whatever the map already held, so
                    // each delivered response or error gives one onFinished.
                    Log.e(TAG, "" + error.toString(), error);
                    if (callback != null)
                        this.callback.onFinished(this.list);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "" + WebSettings.getDefaultUserAgent(WSMApp.getAppContext()));
                headers.put("Accept-Language", "en-US,en;q=0.9");
                headers.put("Dnt", "1");
                if (!TextUtils.isEmpty(y7Cookies)) {
                    headers.put("Cookie", y7Cookies);
                } else {
                    Log.e(TAG, "{ccrequest}no y7 cookies, skipping");
                }
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        WSMVolley.getInstance(this.context).addToRequestQueue(stringRequest);
    }

    private void handle_response(String response) {
        List<YgStkV7> result = YgStkV7.getListFromResponse(response);
        // An empty parse leaves the map as it was.
        if (result.size() == 0) {
            Log.e(TAG, "result size=0");
            return;
        }
        for (YgStkV7 v : result) {
            if (v == null || v.symbol == null)
                continue;
            // Items without a long name fall back to the short name, which may itself be empty.
            if (TextUtils.isEmpty(v.longName))
                v.longName = v.shortName;

            // For duplicate symbols, the last item parsed is kept.
            this.list.put(v.symbol, v);
        }
    }

}
