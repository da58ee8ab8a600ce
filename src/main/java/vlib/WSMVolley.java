/*
 * Holds one process-wide Volley RequestQueue and two disk caches under the app's cache directory.
 * Static helpers store strings in them as UTF-8 Cache.Entry objects and read them back. Page and
 * body entries are stamped to expire after 7 days, and dUrl entries after 30 days. Each helper
 * goes through getInstance, which creates the shared instance on first use. The static ctx holds
 * the application context that the queue is built from.
 */
package vlib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class WSMVolley {

    private final static String TAG = "wsm/WSMVolley/77fdd";

    private RequestQueue requestQueue;
    private static WSMVolley instance;
    /**
     * Set by the constructor before getRequestQueue runs, because getRequestQueue reads it.
     */
    private static Context ctx;
    private final NewsVolleyRSSPageCache rssPageCache;
    private final NewsVolleyDUrlCache dUrlCache;
    /**
     * Calling this constructor directly builds a separate queue and separate cache objects over
     * the same directories, and replaces the static ctx. getInstance creates this instance only
     * once.
     */
    public WSMVolley(Context context) {
        ctx = context.getApplicationContext();
        requestQueue = getRequestQueue();
        File dir = new File(ctx.getCacheDir(),"cache_ddpage");
        rssPageCache = new NewsVolleyRSSPageCache(dir);
        File dir2 = new File(ctx.getCacheDir(), "volley_d2");
        dUrlCache = new NewsVolleyDUrlCache(dir2);

    }

    /**
     * Synchronized so two threads cannot both see null and create two instances.
     */
    public static synchronized WSMVolley getInstance(Context con) {
        if (instance == null)
            instance = new WSMVolley(con);
        return instance;
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Volley.newRequestQueue also starts the queue's dispatcher threads.
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public NewsVolleyRSSPageCache getRssPageCache(){
        return rssPageCache;
    }

    //save in local cache
    public static void putIntoLocalCache(Context context,String key,String value){
        if(context == null) {
            Log.e(TAG,"app context null while putting in local cache for \n"+key);
            return;
        }
        NewsVolleyRSSPageCache cache = getInstance(context).getRssPageCache();
        if(cache==null)
            return;
        try {
            Cache.Entry e = new Cache.Entry();
            // A null value throws NullPointerException here.
            e.data = value.getBytes("UTF-8");
            long now = System.currentTimeMillis();
            // 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int. softTtl and ttl are
            // set to the same instant.
            long cachehit = now + 7 * 24 * 60 * 60 * 1000;//cache up to 7 days;
            e.etag = "local";
            e.softTtl = cachehit;
            e.ttl = cachehit;
            e.serverDate = now;
            cache.put(key,e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

    public static String getFromLocalCache(Context context,String key){
        if(context == null) {
            Log.e(TAG,"app context null while getting from local cache for \n"+key);
            return null;
        }
        NewsVolleyRSSPageCache cache = getInstance(context).getRssPageCache();
        if(cache==null)
            return null;
        // An absent key gives null. The ttl is not checked, so whatever cache.get returns is
        // decoded.
        Cache.Entry e = cache.get(key);
        if(e==null)
            return null;
        try {
            // StandardCharsets exists from API 19 (KITKAT). Older devices use the charset-name
            // overload, which declares UnsupportedEncodingException.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                return new String(e.data, StandardCharsets.UTF_8);
            else
                return new String(e.data,"UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Log.e(TAG,ex.toString());
            return null;
        }
    }

    //specific methods for body cache
    private static String getBodyCacheKey(String url){
        // For url "a", hashCode is 97, so the key is "b_97_a". The prefix keeps body entries apart
        // from other keys in the same page cache.
        return "b_"+url.hashCode()+"_"+url;
    }

    public static String getBodyFromLocalCache(Context context, String url){
        return getFromLocalCache(context,getBodyCacheKey(url));
    }

    public static void putBodyIntoLocalCache(Context context,String url,String body){
        putIntoLocalCache(context,getBodyCacheKey(url),body);
    }

    public NewsVolleyDUrlCache getdUrlCache(){
        return dUrlCache;
    }

    public static String getdUrlFromLocalCache(Context context,String key){
        if(context == null)
            return null;
        NewsVolleyDUrlCache cache = getInstance(context.getApplicationContext()).getdUrlCache();
        if(cache==null)
            return null;
        Cache.Entry e = cache.get(key);
        if(e==null)
            return null;
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                return new String(e.data, StandardCharsets.UTF_8);
            else
                return new String(e.data,"UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Log.e(TAG,ex.toString());
            return null;
        }
    }

    public static void putDUrlintoLocalCache(Context context,String key,String value){
        if(context == null)
            return;
        NewsVolleyDUrlCache cache = getInstance(context.getApplicationContext()).getdUrlCache();
        if(cache==null)
            return;
        try {
            Cache.Entry e = new Cache.Entry();
            e.data = value.getBytes("UTF-8");
            long now = System.currentTimeMillis();
            // 30L forces long arithmetic. 30*24*60*60*1000 = 2,592,000,000 exceeds
            // Integer.MAX_VALUE (2,147,483,647), so int arithmetic would wrap negative.
            long cachehit = now + 30L * 24 * 60 * 60 * 1000;//cache up to 30 days;
            e.etag = "local";
            e.softTtl = cachehit;
            e.ttl = cachehit;
            e.serverDate = now;
            cache.put(key,e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

}
