/*
 * Downloads an RSS feed through the shared Volley queue, parses it with RSSGenericParser into
 * rssItems, and reports the list and a message to RSSGenVFeedsCallbacks. fetch builds a
 * StringRequest. Its listener parses a non-empty body, and its error listener clears the list and
 * passes on the error text. The same rssItems instance is handed to every callback and cleared by
 * the next parse or error, so a receiver that keeps the reference sees it change. message is empty
 * on success and holds the parser's exception text when parsing fails.
 */
package rss;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vlib.WSMVolley;

public class RSSGenVFeeds {
    private static final String TAG = "wsm/RSGFeeds";
    private String url = "https://economictimes.indiatimes.com/rssfeedstopstories.cms";
    private String message = "";
    private Context context;
    private RSSGenVFeedsCallbacks callbacks;
    private ArrayList<RSSItem> rssItems = new ArrayList<>();
    private String userAgent = "";

    public RSSGenVFeeds(Context context, String url, RSSGenVFeedsCallbacks callbacks) {
        this.context = context;
        this.url = url;
        this.callbacks = callbacks;
        // Below API 17 userAgent stays empty and getHeaders sends no User-agent; from API 17 on,
        // the header carries the fixed desktop browser string assigned on the next line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(context);
            userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.16 Safari/537.36";
            Log.d(TAG, "" + userAgent);
        }
    }

    public void fetch() {
        Response.Listener<String> listener = r -> {
            message = "";
            // An empty body skips parsing, so rssItems keeps whatever the previous fetch left, and
            // the callback reports it with an empty message.
            if(!TextUtils.isEmpty(r)) {
                parseList(r, rssItems);
            }

            if (null != callbacks) {
                callbacks.onCompleted(rssItems, message);
                // Items are pretty-printed to the log only when a callback exists and the list is
                // non-empty.
                if(!rssItems.isEmpty()) {
                    debug_print_RSSList(rssItems);
                }
            }
        };

        // Every error is logged and reported through the callback with an empty list and the
        // error text, whether or not it carries an HTTP response.
        Response.ErrorListener errorListener = error -> {
            Log.e( TAG, "" + error);
            // The error body is decoded as UTF-8 only so it can be logged.
            if (error != null && error.networkResponse != null) {
                Log.d( TAG, "status code=" + error.networkResponse.statusCode);
                NetworkResponse response = error.networkResponse;
                try {
                    String mstring = new String(response.data, "UTF-8");
                    Log.d( TAG, "" + mstring);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "" + e.toString(), e);
                }
            }

            rssItems.clear();
            message = "" + error;
            if (null != callbacks) {
                callbacks.onCompleted(rssItems, message);
            }
        };

        StringRequest o = new StringRequest(url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if(!TextUtils.isEmpty(userAgent)) {
                    headers.put("User-agent", userAgent);
                }
                return headers;
            }
        };
        WSMVolley.getInstance(context).addToRequestQueue(o);
    }

    private void parseList(String data, ArrayList<RSSItem> list) {
        // Clearing first means the list holds only this parse. Because SAX streams, items appended
        // before a parse error stay in the list alongside the error message.
        list.clear();
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            try {
                // Turning off external entities stops the reader from loading files or URLs that a
                // DOCTYPE refers to.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // reader does not support these features
            }
            RSSGenericParser theRssHandler = new RSSGenericParser(list);
            xmlReader.setContentHandler(theRssHandler);
            InputSource is = new InputSource(new StringReader(data));
            xmlReader.parse(is);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            message = "ParserConfigurationException" + "\n" + e.toString();
        } catch (SAXException e) {
            e.printStackTrace();
            message = "SAXException" + "\n" + e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            message = "IOException" + "\n" + e.toString();
        }
    }

    /**
     * Writes one log entry per item, as indented JSON.
     */
    private void debug_print_RSSList(ArrayList<RSSItem> list) {
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        for(RSSItem e : list) {
            Log.d(TAG, "---------\n" + gson.toJson(e, RSSItem.class));
        }
    }

    interface RSSGenVFeedsCallbacks {
        void onCompleted(ArrayList<RSSItem> items, String message);
    }
}
