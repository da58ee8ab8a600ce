/*
 * Fetches a news feed through GNewsFeedTask3 and turns each returned RSSItem3 into a GNewsRSSItem
 * for the listener given to the constructor. fetch runs the task on AsyncTask's thread pool, so
 * several fetches can overlap, while the conversion in onCompleted runs on the main thread once
 * the task ends. Each title loses its " - source" suffix, the publication date is parsed, and
 * decode3 builds a plain-text description from the HTML description with Jsoup. The listener
 * receives an empty message whatever the task reported.
 */
package gnews;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GNews {

    private static final String TAG = "GTest/Gnews";

    public interface GNewsCallBack {
        void onFeedsAvailable(ArrayList<GNewsRSSItem> items, String message);
    }
    private Context context;
    private String url;
    private GNews.GNewsCallBack listener;

    private ArrayList<GNewsRSSItem> items = new ArrayList<>();

    public GNews(Context context, String url, GNews.GNewsCallBack listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    public void fetch(){
        new GNewsFeedTask3(context, url, new GNewsFeedTask3.GNewsFeedTask3Callbacks() {


            @Override
            public void onCompleted(ArrayList<RSSItem3> items, String message) {
                // Any exception while converting one item is logged and only that item is left out
                // of list; a null title, for one, makes replace throw and drops the item.
                ArrayList<GNewsRSSItem> list = new ArrayList<>();
                Log.d(TAG, "GNewsFeedTask3 on Complete, items size= "+ items.size());
                for(RSSItem3 item : items){
                    try {
                        GNewsRSSItem item2 = new GNewsRSSItem();
                        String title = item.getTitle();
                        // Example: title "Rates rise - Daily Paper" with source "Daily Paper"
                        // becomes "Rates rise " before Html.fromHtml turns entities and tags into
                        // plain text.
                        String prestr = " - " +item.getSource();

                        String pubdate = item.getPubDate();
                        item2.setTitle(Html.fromHtml(title.replace(prestr, " ")).toString());
                        item2.setLink(item.getLink());
                        item2.setPubDate(item.getPubDate());
                        item2.setGuid(item.getGuid());
                        item2.setImgUrl(item.getMedia());
                        item2.setSource(item.getSource());
                        item2.setDescription(item.getDescription());

                        // The English locale lets day and month names parse whatever the device
                        // locale is; if parsing fails, Ddate stays unset and the item is still
                        // kept.
                        SimpleDateFormat simpl = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                        try {
                            item2.setDdate(simpl.parse(pubdate));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        decode3(item2);
                        list.add(item2);

                    }catch (Exception e){
                        Log.e(TAG, e.toString());
                    }
                }

                Log.d(TAG, "GNewsFeedTask3 on Complete, list size= "+ list.size());
                if (listener != null) {
                    listener.onFeedsAvailable(list, "");
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds txtDescription in two passes over the description HTML: first the first row of a
     * top-level ordered list, then the text of the links and paragraphs of the whole description.
     * A null description leaves the item as it is.
     */
    private void decode3(GNewsRSSItem item){
        if(item.getDescription() == null){
            return;
        }
        // The wrapper lets the child selector below match only ol elements lying at the
        // description's top level.
        String html = "<div class=\"module_table_events\">" + item.getDescription() + "</div>";

        Document doc;
        doc  = Jsoup.parse(html); //get the root element

        doc.select("div.module_table_events");
        Elements ol = doc.select("div.module_table_events > ol");

        Elements rows = ol.select("li");
        int rsize = rows.size();
        if(rsize > 0){
            String firstTitle = "";
            String firstL = "";
            for (int i = 0; i < rows.size(); i++) {
                Element row = rows.get(i);
                firstTitle = "";
                firstL = "";
                Elements refs = row.select("a");
                for(Element ref : refs){
                    firstTitle = ref.text();
                    firstL = ref.attr("href");
                }
                // getAllElements includes the row itself, so firstL ends as the text of the row's
                // last element in document order; a row with no child elements yields its own full
                // text.
                Elements refer = row.getAllElements();
                for(int m = 0; m < refer.size(); m++){
                    if(m == refer.size()-1){
                        firstL = refer.get(m).text();
                    }
                }
                // Only the first row is used, giving "title\ntext", which the second pass places
                // at the start.
                if(i == 0) {
                    item.setTxtDescription(firstTitle + "\n" + firstL);
                }else{
                    if(rsize == 0){
                        break;
                    }

                }
            }
        }
        Document docdesc = Jsoup.parse(item.getDescription()); //get the root element
        Elements tablerows = docdesc.select("a");
        StringBuilder sb = new StringBuilder();

        // If no list row was found, this is whatever txtDescription the item already held.
        String firstDescription = item.getTxtDescription();
        if(firstDescription != null && !firstDescription.isEmpty()) {
            sb.append(firstDescription);
            sb.append("\n\n");
        }

        // all link texts except the last link are appended
        for (int i = 0; i < tablerows.size(); i++) {
            Element row = tablerows.get(i);
            if (i == tablerows.size()-1){
                String href = row.attr("href");
                if(href != null && !href.isEmpty()){
                    if(href.contains("news.google")){
                        continue;
                    }
                }
                continue;
            }
            String title = row.text();
            // Link texts are appended with no separator, so neighbouring texts run together.
            sb.append(row.text());
        }

        // text() joins the text of every p element; the blank line before it is appended even when
        // there is none.
        Elements paras = docdesc.select("p");
        String moreDescription = paras.text();
        sb.append("\n\n");
        sb.append(moreDescription);

        item.setTxtDescription(sb.toString());

    }








}
