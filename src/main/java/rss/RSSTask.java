/*
 * Downloads news feeds for the main market from MarketUtils in the background and merges them into
 * the item list kept on disk through RSSUtils. doInBackground fetches each RSS URL chosen by
 * getUrls, parses it with a SAX handler, fills in image, source and plain-text description, drops
 * items already stored, sorts newest first, removes adjacent near-duplicate titles, keeps at most
 * 25 and saves after each feed. It then asks GNews for a topic feed, and the callback merges those
 * items into the stored list the same way. Progress and completion reach the RSSTaskListners on
 * the UI thread.
 */
package rss;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import app.WSMApp;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import gnews.GNews;
import gnews.GNewsRSSItem;

import helper.GStkBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import market.MarketUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "wsm/RSSTask";
    /**
     * Cap on stored items; each merge keeps only the first 25 after sorting and deduplication, so
     * the oldest fall off the end.
     */
    private static final int MAX_LIST_SIZE = 25;
    Gson gson = new Gson();
    private Context context;
    /**
     * May be null; both callbacks then skip notifying.
     */
    private RSSTaskListners rssTaskListners;

    public RSSTask(Context context, RSSTaskListners rssTaskListners) {
        this.context = context;
        this.rssTaskListners = rssTaskListners;
    }

    /**
     * Reports error code 0 in every case; the message is "No Network" when the loop stopped for
     * lack of connectivity, otherwise null.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (rssTaskListners != null) {
            rssTaskListners.onCompleted(0, s);
        }
    }

    /**
     * Each feed is merged against a fresh read of the disk list, so the save from the previous
     * feed is part of the next merge.
     */
    @Override
    protected String doInBackground(String... erroMsg) {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        int mainIdx = MarketUtils.getMainMarketIndex(context);
        String wsmFeedUrl = WSMApp.WSM_NEWS_HOST;

        ArrayList<UrlHolder> uris = getUrls();
        for (int idx = 0; idx < uris.size(); idx++) {

            // Checked before every feed; going offline returns here, skipping the remaining feeds
            // and the Google News step, while feeds already saved stay saved.
            if (!GStkBase.isOnLineBackGround(context)) {
                return "No Network";
            }

            ArrayList<RSSItem> tempList = RSSUtils.getRSSListFromDisk(context);

            // Discards stored entries that are null or whose title is shorter than two characters
            // before merging.
            ArrayList<RSSItem> tempList1 = new ArrayList<>();
            for (RSSItem item : tempList) {
                if (item == null || item.title == null || item.title.length() < 2) continue;
                tempList1.add(item);
            }
            tempList.clear();
            tempList.addAll(tempList1);

            final ArrayList<RSSItem> downloadedRSSList = new ArrayList<>();
            final ArrayList<RSSItem> tempRssList = new ArrayList<>();
            // On a download or parse failure the list may be empty or partly filled, and the merge
            // proceeds with whatever it holds.
            retrieveRSSFeed(uris.get(idx).url, downloadedRSSList);

            String source = uris.get(idx).source;
            for (int inner = 0; inner < downloadedRSSList.size(); inner++) {
                RSSItem item = downloadedRSSList.get(inner);
                // Falls back to the first img tag in the description HTML when the feed gave no
                // image.
                if (TextUtils.isEmpty(item.imgUrl)) {
                    item.imgUrl = getImageUrlFromDescription(item.description);
                }
                // The item's source is replaced only when the UrlHolder carries one; otherwise the
                // parsed value is kept.
                if (source != null) {
                    item.source = source;
                }
                item.txtDescription = getDescriptionRefined(item.description);
                downloadedRSSList.set(inner, item);
                if (!TextUtils.isEmpty(item.imgUrl)) {
                    if (item.imgUrl.startsWith("http://")){
                        item.imgUrl = item.imgUrl.replace("http://", "https://");
                    }
                }
            }
            // Keeps only downloaded items whose guID and link match no stored item.
            for (int outer = 0; outer < downloadedRSSList.size(); outer++) {
                RSSItem item = downloadedRSSList.get(outer);
                if (!check_duplicate(item, tempList)) {
                    tempRssList.add(item);
                }
            }

            // New items come first, then stored ones, sorted newest first. Items without a date
            // sort last.
            tempRssList.addAll(tempList);
            try {
                Collections.sort(tempRssList, dateComparator);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Runs after sorting because remove_duplicate compares only neighbouring items.
            ArrayList<RSSItem> list2 = remove_duplicate(tempRssList);
            tempList.clear();
            // Copies at most the first MAX_LIST_SIZE entries, which after sorting are the newest.
            for (int inner = 0; inner < list2.size(); inner++) {
                if (inner < MAX_LIST_SIZE) tempList.add(list2.get(inner));
            }

            RSSUtils.saveRSSListToDisk(context, tempList);
            // Reports feeds done and the total, e.g. (1, 2) after the first of two feeds;
            // listeners get it as onDataAvailable(index, total).
            publishProgress(idx + 1, uris.size());
        }
        final ArrayList<RSSItem> glist = new ArrayList<>();
        final int marketListIndex = MarketUtils.getMainMarketIndex(context);
        // g3u selects the Google News topic; when it is null or empty the Google step is skipped
        // and only the RSS feeds are merged.
        String g3u = MarketUtils.MarketListAll[marketListIndex].getG3u();
        if (g3u != null && g3u.length()>0) {
            String uri = "https://news.google.com/rss/topics/" + g3u;
            GNews gNews = new GNews(context, uri, new GNews.GNewsCallBack() {
                        @Override
                        public void onFeedsAvailable(ArrayList<GNewsRSSItem> gRssItems, String str) {

                            // Converts Google items into RSSItems, skipping null ones and titles
                            // under two characters, and extracts the target URL from each Google
                            // link.
                            for (GNewsRSSItem gRssItem : gRssItems) {
                                if (gRssItem == null || gRssItem.getTitle() == null || gRssItem.getTitle().length() < 2) continue;
                                RSSItem item = new RSSItem();
                                item.title = gRssItem.getTitle();
                                item.source = gRssItem.getSource();
                                item.date = gRssItem.getPubDate();
                                item.ddate = gRssItem.getDdate();
                                item.link = getUrlFromGLink(gRssItem.getLink());
                                item.imgUrl = gRssItem.getImgUrl();
                                item.txtDescription = gRssItem.getTxtDescription();
                                item.guID = gRssItem.getGuid();
                                glist.add(item);
                            }

                            // Reads the disk list again so it includes what the RSS loop saved,
                            // and appends stored items not already among the Google items.
                            ArrayList<RSSItem> localList = RSSUtils.getRSSListFromDisk(context);
                            for (RSSItem item1 : localList) {
                                if (!check_duplicate(item1, glist)) {
                                    glist.add(item1);
                                }
                            }
                            try {
                                Collections.sort(glist, dateComparator);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, e.toString());
                                e.printStackTrace();
                            }
                            ArrayList<RSSItem> list2 = remove_duplicate(glist);
                            localList.clear();
                            for (int inner = 0; inner < list2.size(); inner++) {
                                if (inner < MAX_LIST_SIZE) localList.add(list2.get(inner));
                            }

                            // Saved after the same sort, deduplication and 25-item cap as the RSS
                            // loop.
                            RSSUtils.saveRSSListToDisk(context, localList);
                            // (0, 0) marks the Google merge rather than an RSS feed index.
                            publishProgress(0,0);
                        }
                    }
            );
            gNews.fetch();
        }
        // Reaching the end always yields null, so onCompleted then gets a null message.
        return null;
    }

    /**
     * Sorts newest first. Null items and items without a date sort last.
     */
    private final Comparator<RSSItem> dateComparator = new Comparator<RSSItem>() {
        @Override
        public int compare(final RSSItem object1, final RSSItem object2) {
            if (object1 == null || object1.ddate == null) return (object2 == null || object2.ddate == null) ? 0 : 1;
            if (object2 == null || object2.ddate == null) return -1;
            try {
                return object2.ddate.compareTo(object1.ddate);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return 0;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return 0;
            }
        }
    };

    /**
     * Forwards the two published numbers; every publishProgress call in this class passes exactly
     * two values.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (rssTaskListners != null) {
            rssTaskListners.onDataAvailable(values[0], values[1]);
        }
    }

    /**
     * Fills list in place: it is cleared, then RSSGenericParser adds items while the SAX parse
     * reads the HTTP stream. Exceptions from connecting, parsing or closing are printed and
     * swallowed, so the caller sees an empty feed and a failed one the same way.
     */
    private void retrieveRSSFeed(String urlToRssFeed, ArrayList<RSSItem> list) {
        try {
            // create the factory
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // create a parser
            SAXParser parser = factory.newSAXParser();
            // create the reader (scanner)
            XMLReader xmlreader = parser.getXMLReader();
            // keep external entities of the downloaded feed from being resolved, where the parser allows it
            try {
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            list.clear();
            // instantiate our handler
            RSSGenericParser theRssHandler = new RSSGenericParser(list);
            // assign our handler
            xmlreader.setContentHandler(theRssHandler);
            // get our data through the url class
            InputStream in = callWebservice(urlToRssFeed);
            try {
                InputSource is = new InputSource(in);
                // perform the synchronous parse
                xmlreader.parse(is);
            } finally {
                // Closing in finally releases the response stream even when the parse throws.
                in.close();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Opens a GET with a 25 s connect timeout and a 20 s read timeout and returns the response
     * body stream, which the caller must close; connection failures surface as IOException.
     */
    private static InputStream callWebservice(String urlBase) throws IOException {
        URL url = null;
        url = new URL(urlBase);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Starts the query
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(25000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }


    /**
     * Returns the src of the first img tag in the HTML, passed through checkYahooLink, or null
     * when the text is null or contains no image.
     */
    private String getImageUrlFromDescription(String txt) {
        if (txt == null) return null;
        Document doc = Jsoup.parse(txt);
        if (doc != null) {
            Elements links = doc.select("img");
            if (links != null  && links.size()>=1) {
                String url = links.get(0).attr("src");
                String urls = checkYahooLink(url);
                return urls;
            }
        }
        return null;
    }

    private String checkYahooLink(String url) {
        if (url.contains("-/https://")) {
            int indx = url.indexOf("-/https://");
            if (indx > 0) {
                indx += 2;
                url = url.substring(indx);
            }
        }
        return url;
    }

    /**
     * Strips the HTML markup and returns the visible text; null input gives null.
     */
    private String getDescriptionRefined(String txt) {
        String finalStr = null;
        if (txt == null) return null;
        Document doc = Jsoup.parse(txt);
        if (doc != null) {
            finalStr = doc.text();
        }
        return finalStr;
    }

    /**
     * Chooses the Yahoo Finance RSS URLs from the main market's group and ticker; a group with no
     * case here gets an empty list, so doInBackground goes straight to Google News. Every holder
     * built here has a null source.
     */
    private ArrayList<UrlHolder> getUrls(){

        ArrayList<UrlHolder> uris = new ArrayList<>();
        int mainMarketIndex = MarketUtils.getMainMarketIndex(context);
        int group = MarketUtils.MarketListAll[mainMarketIndex].getGroup();
        String ticker = MarketUtils.MarketListAll[mainMarketIndex].getTicker();
        switch (group){
            case 0:
                // One ticker in group 0 gets a single feed; every other group-0 market gets two.
                if(ticker.equalsIgnoreCase("indextsi%3Aosptx")) {
                    uris.add(new UrlHolder("https://ca.finance.yahoo.com/news/rss",null));
                }else {
                    uris.add(new UrlHolder("https://finance.yahoo.com/news/rss",null));
                    uris.add(new UrlHolder("https://www.yahoo.com/news/rss/stock-markets",null));
                }
                break;
            case 1:
                // Group 1 always gets the UK feed, plus a German or French one for the listed
                // tickers.
                uris.add(new UrlHolder("https://uk.finance.yahoo.com/news/rss",null));
                if (ticker.equalsIgnoreCase("indexstoxx%3Asx5e")||
                        ticker.equalsIgnoreCase("indexdb%3Adax")||
                        ticker.equalsIgnoreCase("INDEXVIE%3AATX")){
                    uris.add(new UrlHolder("https://de.finance.yahoo.com/news/rss",null));
                }
                if (ticker.equalsIgnoreCase("indexeuro%3Apx1")
                        || ticker.equalsIgnoreCase("INDEXSWX%3ASMI")
                ){
                    uris.add(new UrlHolder("https://fr.finance.yahoo.com/news/rss",null));
                }
                break;
            // In group 3 only the two listed tickers get feeds; other markets in the group get
            // none.
            case 3:
                if (ticker.equalsIgnoreCase("SES%3A^STI")) {
                    uris.add(new UrlHolder("https://sg.finance.yahoo.com/rss/2.0/topic/stocks", null));
                    uris.add(new UrlHolder("https://sg.finance.yahoo.com/news/rss",null));
                }
                if (ticker.equalsIgnoreCase("indexhangseng%3Ahsi")) {
                    uris.add(new UrlHolder("https://hk.finance.yahoo.com/news/rss",null));
                }
                ticker.equalsIgnoreCase("IDX%3ALQ45");
                break;
            case 4:
                // Group 4 markets get the Australian feed for the two listed tickers and the New
                // Zealand feed otherwise.
                if (ticker.equalsIgnoreCase("INDEXASX%3AXJO") ||
                        ticker.equalsIgnoreCase("INDEXASX%3AXTO")
                ){
                    uris.add(new UrlHolder("https://au.finance.yahoo.com/news/rss",null));
                }else{
                    uris.add(new UrlHolder("https://nz.finance.yahoo.com/news/rss",null));
                }
                break;
        }

        for (int i = 0; i < MarketUtils.MarketListAll.length; i++) {
            if (MarketUtils.MarketListAll[i].getGroup() != group) {
                continue;
            }
            if (MarketUtils.MarketListAll[i].getTicker().equalsIgnoreCase("SES%3A^STI")) {
                continue;
            }
            MarketUtils.MarketListAll[i].getTicker().equalsIgnoreCase("SGX%3ANIFTY50FUTURE");
        }
        return uris;
    }

    /**
     * onCompleted receives the result of doInBackground; onDataAvailable receives the two values
     * passed to publishProgress.
     */
    public interface RSSTaskListners {
        void onCompleted(int errCode, String errMsg);

        void onDataAvailable(int index, int total);
    }

    private static class WSMResultObject {
        @SerializedName("status")
        public String status;

        @SerializedName("data")
        public ArrayList<RSSItem> data;
    }

    /**
     * Drops an item when the start of its plain-text title matches, ignoring case, that of the
     * item just before it in the input list, so only adjacent near-duplicates are caught. The
     * compared length is 60% of the shorter title minus one: titles of 50 and 40 characters
     * compare their first 23. The first item is always kept, later items are dropped when their
     * own or the previous title is empty, and lists under two items come back unchanged.
     */
    private ArrayList<RSSItem> remove_duplicate(ArrayList<RSSItem> list) {

        ArrayList<RSSItem> list1 = new ArrayList<>();
        if (list.size() < 2)
            return list;
        else
            list1.add(list.get(0));

        for (int i = 1; i < list.size(); i++) {
            RSSItem item1 = list.get(i);
            if (item1.title == null || item1.title.isEmpty()) continue;
            String t1 = Html.fromHtml(item1.title).toString();
            if (t1 == null || t1.isEmpty()) continue;
            RSSItem item2 = list.get(i - 1);
            if (item2.title == null || item2.title.isEmpty()) continue;
            String t2 = Html.fromHtml(item2.title).toString();
            if (t2 == null || t2.isEmpty()) continue;
            String t1Reduced = null;
            String t2Reduced = null;
            int minLength = Math.min(t1.length(), t2.length());
            // Titles shorter than four characters give length 0, so both prefixes are empty and
            // the item counts as a duplicate.
            int length = Math.max(0, (int) (minLength * 0.6) - 1);
            t1Reduced = t1.substring(0, length);
            t2Reduced = t2.substring(0, length);
            if (!t1Reduced.equalsIgnoreCase(t2Reduced)) {
                list1.add(item1);
            }
        }
        return list1;
    }

    /**
     * True when any list entry has the same guID or the same link, both ignoring case. A null item
     * counts as a duplicate, so it is never added; an item with a null link is never a duplicate,
     * even with a matching guID. A null entry in list throws inside the loop, and that exception
     * is printed and yields false.
     */
    private boolean check_duplicate(RSSItem item, List<RSSItem> list) {

        if (item == null) return true;
        final String link = item.link;
        if (link == null) return false;
        try {
            for (int i = 0; i < list.size(); i++) {
                RSSItem item1 = list.get(i);
                if (item1.guID != null && item.guID != null) {
                    if (item.guID.equalsIgnoreCase(item1.guID)) return true;
                }
                if (item1.link != null && item1.link.compareToIgnoreCase(link) == 0) return true;
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns everything after the first "&url=" in a Google News link, e.g. "...&url=ABC" gives
     * "ABC"; the value is not URL-decoded and any later parameters stay attached. Null, or a link
     * without the marker, comes back unchanged.
     */
    public static String getUrlFromGLink(String gLink) {

        if (gLink == null) {
            return gLink;
        }
        int startOfUrl = gLink.indexOf("&url=");
        if (startOfUrl < 0) return gLink;
        startOfUrl += 5;
        String url = gLink.substring(startOfUrl);
        return url;
    }

    /**
     * Pairs a feed URL with an optional source name that, when non-null, replaces the source of
     * each item downloaded from that URL.
     */
    private class UrlHolder {

        public String source;
        public String url;

        public UrlHolder(String url, String source) {
            this.url = url;
            this.source = source;
        }

        public UrlHolder() {

        }
    }
}
