/*
 * Downloads an RSS feed as text, parses it with SAX into RSSItem3 objects through RSSParser3, then
 * replaces each item's link with the address it redirects to, all on a background thread.
 * doInBackground checks connectivity with GStkBase before any network work, and onPostExecute
 * hands the GNewsRssItems field and message to the callback on the main thread. message stays
 * empty unless a step fails and then holds that step's failure text. Resolved links are stored
 * through WSMVolley and looked up there before any redirect request is made.
 */
package gnews;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import helper.GStkBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import vlib.WSMVolley;

public class GNewsFeedTask3 extends AsyncTask<Void, Void, Void>
    {

        private static final String Tag = "wsm/GNFT3";
        private static final String TAG = "wsm/GNFT3";
        public interface GNewsFeedTask3Callbacks {
            void onCompleted(ArrayList<RSSItem3> rssItems, String message);
        }
        private String message = "";
        /**
         * Filled only when parsing yields at least one item; this same list object, not a copy, is
         * passed to the callback.
         */
        private ArrayList<RSSItem3> GNewsRssItems = new ArrayList<>();
        private GNewsFeedTask3Callbacks callbacks;
        private Context context;
        private String url;

        public GNewsFeedTask3(Context context, String url, GNewsFeedTask3Callbacks callbacks)
        {
            this.context = context;
            this.url = url;
            this.callbacks = callbacks;
        }

        /**
         * Runs on the main thread after doInBackground returns, also when it returned early.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (callbacks != null) {
                callbacks.onCompleted(GNewsRssItems, message);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // When offline, the callback still fires, with an empty list and "No Network".
            boolean isOk = GStkBase.isOnLineBackGround(context);
            if (!isOk) {
                message = "No Network";
                return null;
            }
            backgroundTask(url);
            return null;
        }

        private void backgroundTask(String url)
        {
            String xml = "";

            ArrayList<RSSItem3> items = new ArrayList<>();

            // null means the download failed and message already holds the reason; parsing is
            // skipped and items stays empty.
            xml = getStringDataFromUrl(url);
            if (xml != null) {
                parseList(xml, items);
            }
            if(items.size() > 0){

                // Links are resolved one after another on this background thread, each uncached
                // link costing one HTTP request.
                for(RSSItem3 item : items){
                    String newlink = getRedirectUrl(item.getLink());
                    item.setLink(newlink);
                }
                // clear then addAll keeps the same list object instead of replacing it.
                GNewsRssItems.clear();
                GNewsRssItems.addAll(items);
            }
        }

        /**
         * Returns url unchanged when empty, otherwise a cached resolution if one exists, else
         * getSecondUrl's result. Only a result that differs from the input, ignoring case, is
         * cached, so a failed lookup, which gives back the input, is tried again on a later run.
         */
        private String getRedirectUrl(String url){
            String newUrl = url;
            if(TextUtils.isEmpty(url)){
                return url;
            }
            String nurl = WSMVolley.getdUrlFromLocalCache(context, url);
            if(!TextUtils.isEmpty(nurl)){
                return nurl;
            }
            nurl = getSecondUrl(url);
            newUrl = nurl;
            if(!nurl.equalsIgnoreCase(url)){
                WSMVolley.putDUrlintoLocalCache(context, url, newUrl);
            }
            return newUrl;
        }


        // Follows a single redirect via the Location header; returns the input url if that fails.

        private String getSecondUrl(String url) {

            if(url == null){
                return url;
            }

            String secondURL = url;
            HttpURLConnection connection = null;
            try {
                    if(url.isEmpty()){
                    return url;
                }
                connection = (HttpURLConnection)new URL(url).
                        openConnection();
                        // Without this the connection would follow the redirect itself and report
                        // the final response's headers, losing the first Location; getHeaderField
                        // sends the request.
                        connection.setInstanceFollowRedirects(false);

                // A relative Location has no protocol, so new URL throws MalformedURLException, an
                // IOException, and the input url is returned.
                secondURL = new URL(connection
                        .getHeaderField(
                                "Location")).
                        toString();
            }
            catch(IOException exe){
                Log.e(TAG, exe.toString());
                exe.printStackTrace();
            }
            finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    }catch (Exception ex){
                        Log.e(TAG, "disconnecting error - " + ex.toString());
                        ex.printStackTrace();
                    }
                }
            }
            return secondURL;
        }


        private String getStringDataFromUrl(String url){
            InputStream anInputStream = null;
            InputStreamReader isrInputStreamReader = null;
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                URL myUrl = new URL(url);
                anInputStream = myUrl.openStream();
                isrInputStreamReader = new InputStreamReader(anInputStream, "UTF-8");
                // readLine drops line terminators, so lines are joined with nothing between them
                // and text split across lines in the feed runs together.
                br = new  BufferedReader(isrInputStreamReader, 1024*256);
                while ((line=br.readLine())!=null){
                    sb.append(line);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                message = e.toString();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                message = e.toString();
                return null;
            } finally {
                try {
                    // Closing the BufferedReader closes the reader and stream under it, so the
                    // stream is closed directly only when the reader was never built.
                    if (br != null) {
                        br.close();
                    } else if (anInputStream != null) {
                        anInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

        /**
         * Clears rssItems, makes RSSParser3 the content handler over that list, and records any
         * parser or I/O failure in message with its kind on the first line.
         */
        private void parseList(String content, ArrayList<RSSItem3> rssItems){
            rssItems.clear();
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness is switched on here but not in GNewsFeedsTask's parser.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    // External entities are turned off where the parser supports it; a parser that
                    // rejects these features still parses without the setting.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // parser does not support these features
                }
                RSSParser3 rssParser = new RSSParser3(rssItems);
                xr.setContentHandler(rssParser);
                xr.parse(new InputSource(new StringReader(content)));
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                message = "ParserConfigurationException\n" + e.toString();
            } catch (SAXException e) {
                e.printStackTrace();
                message = "SAXException\n" + e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                message = "IOException\n" + e.toString();
            }
        }



    /**
     * Logs every field of each item at debug level, followed by a closing marker.
     */
    private void printList3(ArrayList<RSSItem3> rssItems){
        Log.d(Tag, "print3:Size=" + rssItems.size());
        for(RSSItem3 item : rssItems){
            Log.d(Tag, "title=" + item.getTitle());
            Log.d(Tag, "link=" + item.getLink());
            Log.d(Tag, "guid=" + item.getGuid());
            Log.d(Tag, "pubdate=" + item.getPubDate());
            Log.d(Tag, "source=" + item.getSource());
            Log.d(Tag, "media=" + item.getMedia());
            Log.d(Tag, "desc=" + item.getDescription());
        }
        Log.d(Tag, "print3:done");
    }



}
