/*
 * Downloads an RSS feed, parses it with GNewsRSSParser into GNewsRSSItem objects, and rewrites
 * each item from the HTML table in its description, all on a background thread. fineTuneList2
 * calls decodeItem for each item, copies the decoded title, source, text, image address and
 * sub-items back, and inserts the item into a new list kept newest first by get_insert_position.
 * decodeItem cuts table cells out of the raw description by string search in decode1 and
 * decodeTds, takes the picture address from get_image_url_from_Google, and uses Jsoup and Gson for
 * the text and the JSON list of related links. onPostExecute passes the result and any failure
 * message to the callback on the main thread.
 */
package gnews;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import helper.GStkBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GNewsFeedsTask extends AsyncTask<Void, Void, Void>
    {

        private static final String TAG = "News/GNewsFeedsTask";
        public interface FeedsTaskCallbacks {
            void onCompleted(ArrayList<GNewsRSSItem> rssItems, String message);
        }
        private String message = "";
        /**
         * Replaced by fineTuneList2's new list only when parsing yields at least one item;
         * otherwise the callback receives this empty list.
         */
        private ArrayList<GNewsRSSItem> GNewsRssItems = new ArrayList<>();
        private FeedsTaskCallbacks callbacks;
        private Context context;
        private String url;

        public GNewsFeedsTask(Context context, String url, FeedsTaskCallbacks callbacks)
        {
            this.context = context;
            this.url = url;
            this.callbacks = callbacks;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (callbacks != null)
            {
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

            // null means the download failed and message holds the reason; parsing is then
            // skipped.
            xml = getStringDataFromUrl(url);
            ArrayList<GNewsRSSItem> items = new ArrayList<>();
            if (xml != null) {
                parseList(xml, items);
            }
            if(items.size() > 0){
                GNewsRssItems = fineTuneList2(items);
            }
        }

        private String getStringDataFromUrl(String url){
            URL myUrl = null;
            InputStream anInputStream = null;
            InputStreamReader isrInputStreamReader = null;
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                myUrl = new URL(url);

                anInputStream = myUrl.openStream();
                isrInputStreamReader = new InputStreamReader(anInputStream, "UTF-8");
                br = new  BufferedReader(isrInputStreamReader, 1024*256);

                // readLine drops line terminators, so lines are concatenated with nothing between
                // them.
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
                if (anInputStream != null) {
                    try {
                        anInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Clears rssItems, makes GNewsRSSParser the content handler over that list, and records
         * any parser or I/O failure in message with its kind on the first line. External entity
         * features are switched off only if the parser accepts them.
         */
        private void parseList(String content, ArrayList<GNewsRSSItem> rssItems){
            rssItems.clear();
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // parser does not support these features
                }
                GNewsRSSParser rssParser = new GNewsRSSParser(rssItems);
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
     * Logs each item and decodes its subItems JSON back with the same list type decodeItem wrote
     * it with; malformed JSON is logged and that item's sub-items are skipped.
     */
    private void printList(ArrayList<GNewsRSSItem> rssItems){
        Log.d(TAG, "printing ... >>>>");
        int i = 0;
        for(i = 0; i < rssItems.size(); i++){
            GNewsRSSItem item =  rssItems.get(i);
            Log.d(TAG, "" +  item.getTitle());
            Log.d(TAG, "" + item.getSource());
            Log.d(TAG, "" + i + ": " + item.getGuid() + ", link=" +  item.getLink());
            Log.d(TAG, "" + item.getTxtDescription());
            Log.d(TAG, "----");
            String json = item.getSubItems();
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<GNewsRSSSubItem>>(){}.getType();
            ArrayList<GNewsRSSSubItem> suborder2;
            try {
                suborder2 = gson.fromJson(json, type);
                if(suborder2 != null){
                    for (int j = 0; j < suborder2.size(); j++) {
                        GNewsRSSSubItem si = suborder2.get(j);
                        Log.d(TAG, "    " + si.getTitle());
                        Log.d(TAG, "    " + si.getSource());
                        Log.d(TAG, "    " + si.getDescription());
                        Log.d(TAG, "    " + si.getLink());
                    }
                }
            }catch (JsonSyntaxException ex){
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
            }
            Log.d(TAG, "----");

        }

    }
    /**
     * Changes the input items in place, then inserts each into a new list in feed order. When
     * decodeItem returns early, the item's title, source, text, image and sub-items take the
     * values of a fresh GNewsRSSItem.
     */
    private ArrayList<GNewsRSSItem> fineTuneList2(ArrayList<GNewsRSSItem> items){
        ArrayList<GNewsRSSItem> list = new ArrayList<>();
        for(int i = 0; i < items.size(); i++){
            GNewsRSSItem item = items.get(i);
            GNewsRSSItem item2 = decodeItem(item);
            item.setTitle(item2.getTitle());
            item.setSource(item2.getSource());
            item.setTxtDescription(item2.getTxtDescription());
            item.setImgUrl(item2.getImgUrl());
            item.setSubItems(item2.getSubItems());
            // Example: with the list holding 10:00 and 08:00, a 09:00 item gets position 1, giving
            // 10:00, 09:00, 08:00; a 07:00 item gets -1 and is appended.
            int pos = get_insert_position(item.getDdate(), list);
            if(pos < 0) {
                list.add(item);
            } else {
                list.add(pos, item);
            }
        }
        return list;
    }

    // Index of the first item older than the given date, or -1 to append.
    private int get_insert_position(Date date, ArrayList<GNewsRSSItem> list){
        // Also returns -1 for an item with no date and when a dateless list entry is reached
        // before any older one. Equal dates do not count as older, so ties go after the items
        // already there and keep feed order.
        if(list.isEmpty()){
            return -1;
        }
        if(date == null){
            return -1;
        }
        int size = list.size();
        if(size == 0){
            return -1;
        }
        GNewsRSSItem item;
        Date next_date;
        for(int i = 0; i <  size; i++){
            item =  list.get(i);
            next_date = item.getDdate();
            if(next_date == null){
                return -1;
            }
            if(next_date.before(date)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new item with only the decoded fields set, for the caller to copy from. With no
     * table cell it returns a bare item; with too few text parts it may carry only the image
     * address.
     */
    public GNewsRSSItem decodeItem(GNewsRSSItem item){
        GNewsRSSItem nitem = new GNewsRSSItem();
        String diss[];
        String desc = item.getDescription();
        String image_url = null;
        String title = null;
        String description = null;
        String source = null;

        ArrayList<String> list = decode1(desc);
        if(list.size() == 0){
            return nitem;
        }
        // With two or more cells, the first is searched for the image and the second holds the
        // text; with one cell, that cell is the text and no image is set.
        if(list.size() > 1){
            desc = list.get(1);
            image_url = get_image_url_from_Google(list.get(0));
            nitem.setImgUrl(image_url);
        }else{
            desc = list.get(0);
        }
        // The text must split into at least five parts on the exact string "<br>": part 1 is the
        // title, 2 the source, 3 the description, 4 onward the related links; part 0 is not read.
        // Forms like "<br/>" or "<BR>" do not split.
        diss = desc.split("<br>");
        if(diss.length < 5){
            return nitem;
        }

        title = Jsoup.parse(diss[1]).body().text();
        description = diss[3];
        source = Html.fromHtml(diss[2]).toString();
        nitem.setTitle(title);
        nitem.setTxtDescription(Html.fromHtml(description).toString());
        nitem.setSource(source);

        ArrayList<GNewsRSSSubItem> suborder2 = new ArrayList<>();

        // Empty parts and parts with no anchor are skipped.
        for(int j = 4; j < diss.length; j++){
            String line = diss[j];
            if (line.length() == 0)
                continue;
            Document doc = Jsoup.parse(line);
            Elements refines = doc.select("a");
            int s = refines.size();
            if(s == 0)
                continue;
            String source2 = "";
            // Several anchors on one line: each becomes a sub-item with an empty title and its
            // anchor text as the source.
            if(s > 1){
                for(int k= 0; k < s; k++){
                    Element ref = refines.get(k);
                    String link = ref.attr("href");
                    source2 = ref.text();
                    GNewsRSSSubItem item2 = new GNewsRSSSubItem();
                    item2.setTitle("");
                    item2.setLink(link);
                    item2.setSource(source2);
                    suborder2.add(item2);
                }
            }else{
                // One anchor: the title is its text and the source is the line's text past the
                // title's length, e.g. line "Rates rise Daily Paper" with anchor "Rates rise"
                // gives " Daily Paper", leading space kept.
                Element ref = refines.first();
                String line2 = doc.body().text();
                String link = ref.attr("href");
                String title2 = ref.text();
                if(line2.length() > title2.length()){
                    source2 = line2.substring(title2.length());
                }
                GNewsRSSSubItem item2 = new GNewsRSSSubItem();
                item2.setTitle(title2);
                item2.setLink(link);
                item2.setSource(source2);
                suborder2.add(item2);
            }
        }
        // Sub-items are stored on the item as a JSON string; printList reads them back with the
        // same list type.
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<GNewsRSSSubItem>>(){}.getType();
        String json = gson.toJson(suborder2, type);
        nitem.setSubItems(json);
        return nitem;
    }

    // Splits the first table in the description into the contents of its cells (at most six).
    private ArrayList<String> decode1(String desc){
        // Keeps only what lies between the end of the opening table tag and the first "</table>";
        // if either is missing, the list is empty.
        ArrayList<String> list = new ArrayList<>();
        int pos = desc.indexOf("<table");
        if(pos < 0){
            return list;
        }
        pos = desc.indexOf(">", pos);
        if(pos < 0){
            return list;
        }
        desc = desc.substring(pos+1);
        pos = desc.indexOf("</table>");
        if(pos < 0){
            return list;
        }
        desc = desc.substring(0, pos);
        int count = 0;
        // Example: "<tr><td>A</td><td>B</td></tr>" gives A then B; each pass takes the first cell
        // left in desc, then drops everything up to and including that cell's "</td>".
        pos = desc.indexOf("</td>");
        while(pos >= 0){
            String xdesc = decodeTds(desc);
            if(xdesc != null) {
                list.add(xdesc);
            }
            // 5 is the length of "</td>".
            pos =  pos + 5;
            desc = desc.substring(pos);
            pos = desc.indexOf("</td>");
            count++;
            if(count > 5){
                break;
            }
        }
        return list;
    }

    /**
     * Returns the text between the ">" closing the first "<td" tag and the next "</td>", or null
     * when any of these is missing.
     */
    private String decodeTds(String desc){
        int pos = desc.indexOf("<td");
        if(pos < 0){
            return null;
        }
        pos = desc.indexOf(">", pos);
        if(pos < 0){
            return null;
        }
        int pos2 = desc.indexOf("</td>", pos);
        if(pos2 < 0){
            return null;
        }
        if(pos2 < pos){
            return null;
        }
        desc = desc.substring(pos+1, pos2);
        return desc;
    }

    private String get_image_url_from_Google(String desc){

        if(desc == null){
            return null;
        }
        if(desc.length() <= 0){
            return null;
        }
        int pos = desc.indexOf("img src=");
        if(pos < 0){
            return null;
        }
        desc = desc.substring(pos);
        // the quote character following "img src=" terminates the address
        char term = desc.charAt(8);
        pos = desc.indexOf(term, 10);
        if(pos < 0){
            return null;
        }
        if(pos <= 9){
            return null;
        }
        String dataStr = desc.substring(9, pos);
        String url = "http:" + dataStr;
        return url;

    }






}
