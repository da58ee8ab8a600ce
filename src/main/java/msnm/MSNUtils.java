package msnm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.regex.Pattern;

import vlib.WSMVolley;

public class MSNUtils {

    private final static String TAG= "SP/wsm/MSNUtils";

    /**
     * Opens an article in a viewer. A null topic does nothing, and a topic without an article id
     * opens its own URL. Otherwise a source link cached for the id is opened, or else the detail
     * service is asked for it. A parse failure, an id mismatch, an empty source link or a request
     * error opens the topic's own URL.
     */
    public static void launch_article_url(final Context context, final MSNTopic topic) {

        if(topic==null)
            return;

        if(TextUtils.isEmpty(topic.getArticleId())) {
            start_url(context,topic.getArticleUrl());
            return;
        }

        String debugUrl= WSMVolley.getdUrlFromLocalCache(context,topic.getArticleId());

        if(!TextUtils.isEmpty(debugUrl)) {
            start_url(context,debugUrl);
            return;
        }

        Uri uri= Uri.parse(topic.getArticleUrl());

        // first path segment that looks like a locale, "en-us" otherwise
        String path= "en-us";
        // The locale comes from the path with the query removed. "/en-gb/news/x" gives "en-gb",
        // and a path with no locale segment keeps "en-us".
        for(String s : uri.buildUpon().clearQuery().build().getPathSegments()) {
            path= s;
            if(isLocale(path))
                break;
            path= "en-us";
        }

        String url= "https://assets.msn.com/content/view/v2/Detail/"+path+ "/"+topic.getArticleId();

        StringRequest request= new StringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    final Gson gson= new Gson();
                    MSNArticle article= gson.fromJson(response, MSNArticle.class);
                    if(article.id.equalsIgnoreCase(topic.getArticleId())) {

                        String url= article.sourceHref;
                        if(!TextUtils.isEmpty(url)) {

                            Uri uri= Uri.parse(url);
                            String debugUri= uri.buildUpon().clearQuery().build().toString();

                            // The link without its query is stored on the topic and cached by
                            // article id, so the next launch skips the request.
                            topic.setArticleUrl(debugUri);

                            WSMVolley.putDUrlintoLocalCache(context, topic.getArticleId(), debugUri);
                            start_url(context, debugUri);
                            return;
                        }
                    }

                } catch (Exception ex) {
                }

                start_url(context,topic.getArticleUrl());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                start_url(context,topic.getArticleUrl());
            }
        });

        WSMVolley.getInstance(context).addToRequestQueue(request);
    }

    private static void start_url(Context context, String url) {

        try {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } catch(Exception ex) {
            Log.e(TAG,""+ex.toString(),ex);
        }
    }

    /**
     * Accepts exactly two letters, a hyphen and two letters, in any case.
     */
    private static boolean isLocale(String locale) {

        if(TextUtils.isEmpty(locale))
            return false;

        if(locale.length()!=5)
            return false;

        if(locale.charAt(2) != '-')
            return false;

        return Pattern.matches("[a-zA-Z]{2}-[a-zA-Z]{2}", locale);
    }
}
