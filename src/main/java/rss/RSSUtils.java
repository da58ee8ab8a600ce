/*
 * Fetches an RSS feed with an HTTP GET and streams it into a SAX reader whose content handler is
 * RSSGenericParser, then returns a copy of the list passed in. Any configuration, parse or I/O
 * failure is printed and becomes a null result. Lists of RSSItem are stored as JSON under one
 * SharedPreferences key and read back the same way. Every Gson instance is built with the pattern
 * of the static format field, so Date fields are written and read in the same RFC-822 style form
 * that getElapsedTimeFormat parses.
 */
package rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSUtils {
    private final static String TAG = "wsm/" + "RSSUtils";

    private final static String DATA_FILE_RSSLIST = "wsm.prefs.rsslist";
    private final static String KEY_rsslist = "RSS_LIST";

    final private static SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Returns null on a configuration, parse or I/O failure. On success it returns a new list
     * built from list after RSSGenericParser has handled the feed.
     */
    public static ArrayList<RSSItem> refreshRSSNews(String url, ArrayList<RSSItem> list) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser;
        try {
            parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            // do not resolve external entities from the remote feed
            xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlreader.setContentHandler(new RSSGenericParser(list));
            // Try-with-resources closes the response stream once parsing ends, including when
            // parse throws.
            try (InputStream in = callWebservice(url)) {
                xmlreader.parse(new InputSource(in));
            }
            // refineList builds a new ArrayList, so the returned list is a different object from
            // the list argument.
            return refineList(list);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream callWebservice(String webservice)
            throws IOException {

        HttpURLConnection connection;
        URL url = new URL(webservice);

        connection = (HttpURLConnection) url.openConnection();

        // The read timeout is 20 s and the connect timeout is 25 s. A timeout is an IOException,
        // so refreshRSSNews returns null.
        connection.setReadTimeout(20000);
        connection.setConnectTimeout(25000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);

        connection.connect();

        // For an HTTP error status (400 and up), getInputStream throws an IOException instead of
        // returning the error body.
        return connection.getInputStream();

    }

    /**
     * Returns its argument unchanged.
     */
    private static RSSItem refineItem(RSSItem r) {
        //add here anything in the list
        return r;
    }


    /**
     * Keeps the same item references in the same order. An empty list gives an empty list, and a
     * null list throws NullPointerException.
     */
    public static ArrayList<RSSItem> refineList(ArrayList<RSSItem> list) {
        ArrayList<RSSItem> refined = new ArrayList<RSSItem>();
        for (int i = 0; i < list.size(); i++)
            refined.add(refineItem(refineItem(list.get(i))));

        return refined;
    }

    public static String getElapsedTimeFormat(String pubDate) {
        // Each call gets its own formatter, so this method does not share the static one, and
        // SimpleDateFormat is not thread-safe. If the text does not match the pattern, the method
        // returns an empty string.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        Date date = new Date(0);
        try {
            date = format.parse(pubDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        if (date == new Date(0))
            return "";
        Date now = new Date();
        String s = "";
        // Integer division truncates at each step. For a date 3000 minutes ago: hours = 50, days =
        // 2, giving "2 Days ago  ". For 90 minutes ago: hours = 1, giving "1 Hours ago  ".
        long minutes = (now.getTime() - date.getTime()) / 1000 / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 60)
            s = minutes + " Minutes ago  ";
        else if (hours < 24) {
            s = hours + " Hours ago  ";
        } else {
            s = days + " Day";
            if (days > 1) s += "s";
            s += " ago  ";
        }

        return s;
    }

    public static ArrayList<RSSItem> getRSSListFromDisk(Context ctx) {

        ArrayList<RSSItem> list = new ArrayList<RSSItem>();

        SharedPreferences sp = ctx.getSharedPreferences(DATA_FILE_RSSLIST, 0);
        // The default "[]" makes an empty store parse to an empty list.
        String json = sp.getString(KEY_rsslist, "[]");

        Gson gson = new GsonBuilder().setDateFormat(format.toPattern()).create();

        try {
            Type listType = new TypeToken<ArrayList<RSSItem>>() {
            }.getType();
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds RSSItem
            // elements. If fromJson throws, the empty list from above is returned. If it yields
            // null, such as for the text "null", then null is returned.
            list = (ArrayList<RSSItem>) gson.fromJson(json, listType);
            if (list != null)
                return list;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return list;
    }

    public static void saveRSSListToDisk(Context ctx, ArrayList<RSSItem> list) {
        Gson gson = new GsonBuilder().setDateFormat(format.toPattern()).create();
        Type listType = new TypeToken<ArrayList<RSSItem>>() {
        }.getType();
        // The whole list replaces whatever was stored under the key.
        String json = gson.toJson(list, listType);
        try {
            SharedPreferences sp = ctx.getSharedPreferences(DATA_FILE_RSSLIST, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_rsslist, json);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. Later reads in the same process therefore see the new JSON.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Logs the list size at debug level, then each item as pretty-printed JSON.
     */
    public static void test_print_rss(ArrayList<RSSItem> list, int upto) {
        Log.d(TAG, "listsize=" + list.size());
        Type listType = new TypeToken<ArrayList<RSSItem>>() {
        }.getType();
        Gson gson = new GsonBuilder().setPrettyPrinting().setDateFormat(format.toPattern()).create();
        String json;
        for (RSSItem r : list) {
            json = gson.toJson(r, RSSItem.class);
            Log.d(TAG, "" + json);
        }
    }
}
