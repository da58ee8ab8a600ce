/*
 * A Volley string request. The URL-only GET constructor sets a 5000 ms timeout with one retry and
 * turns off response caching. The constructor that takes a method keeps Volley's defaults.
 */
package vlib;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class WSMStringRequest extends StringRequest {
    public WSMStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public WSMStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // With multiplier 1, the retry's timeout grows to 5000 + 5000 × 1 = 10000 ms.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        setShouldCache(false);
    }
}
