/*
 * Downloads an RSS feed with a blocking URL stream inside an AsyncTask, parses it with
 * RSSGenericParser, and reports the items and a message through RSSGenericFeedsCallbacks.
 * doInBackground checks connectivity, reads the whole body as one string and parses it into a
 * temporary list. Only a non-empty result is copied into rssItems. onPostExecute then runs the
 * callback on the main thread, after the background step has set message and rssItems.
 */
package rss;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import helper.GStkBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSGenericFeedsAsync extends AsyncTask <Void, Void, Void> {
    private final static String TAG = "wsm/RSGFeedsAsync";
    private String url = "";
    private Context context;
    private RSSGenericFeedsCallbacks callbacks;
    private String message = "";
    private ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();

    public RSSGenericFeedsAsync(Context context, String url, RSSGenericFeedsCallbacks callbacks) {
        this.context = context;
        this.url = url;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Void res) {
        super.onPostExecute(res);
        if(callbacks != null){
            callbacks.onCompleted(rssItems, message);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // When offline, message is set and nothing is fetched, so the callback receives the empty
        // list.
        if(!GStkBase.isOnLineBackGround(context)) {
            message = "No Network";
            return null;
        }

        backgroundTask(url);
        return null;
    }

    private void backgroundTask(String url) {
        // Parsing goes into a local list so that a failed or empty parse never disturbs rssItems.
        ArrayList<RSSItem> list = new ArrayList<>(); //tempList
        String data = getStringDataFromUrl(url);
        if(null != data) {
            parseList(data, list);
        }

        Log.d(TAG, "parse complete, size= " + list.size() + ", " + url);

        // With zero items, rssItems stays empty for this task and message holds any error text
        // from reading or parsing.
        if (list.size() > 0) {
            for(RSSItem item : list) {
                String lt = item.link;
            }

            //ok, assign to Global list
            rssItems.clear();
            rssItems.addAll(list);
        }
    }

    private String getStringDataFromUrl(String address){
        URL url;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        try {
            url = new URL(address);
            inputStream = url.openStream();
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            // Reads through a buffer of 1024*256 = 262144 chars.
            bufferedReader = new BufferedReader(inputStreamReader, 1024*256);
            StringBuilder builder = new StringBuilder();
            String nextLine = "";
            // readLine drops line terminators and the lines are joined directly, so "a\nb" becomes
            // "ab"; text inside an element that spans lines loses its line breaks.
            while ((nextLine = bufferedReader.readLine()) != null) {
                builder.append(nextLine);
            }

            return builder.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            message = e.toString();
            Log.e(TAG, message, e);
        } catch (IOException e) {
            e.printStackTrace();
            message = e.toString();
            Log.e(TAG, message, e);
        } finally {
            // Closing in finally releases the stream on success and on failure; both readers wrap
            // this same stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached only after an exception; null tells backgroundTask to skip parsing.
        return null;
    }

    private void parseList(String data, ArrayList<RSSItem> list) {
        // SAX adds items to the list as it reads, so a parse error can leave earlier items in
        // place while message holds the error text.
        list.clear();
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            try {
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

    interface RSSGenericFeedsCallbacks {
        void onCompleted(ArrayList<RSSItem> items, String message);
    }
}
