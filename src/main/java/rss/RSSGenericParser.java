/*
 * SAX handler that turns RSS XML into RSSItem objects appended to the caller's list. startElement
 * opens a new item on each item element. Inside an item, it picks the field for the following text
 * by matching the element's local name against xmltags. characters collects that text in builder,
 * and endElement stores it in the matching field. Each item joins the list as soon as it opens, so
 * a parse that fails midway leaves partly filled items. Dates are kept as text and are also parsed
 * into ddate with up to three patterns.
 */
package rss;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSGenericParser extends DefaultHandler {

    private static final String TAG = "wsm/RSGParser";
    private static final String TAG_ITEM = "item";
    /**
     * Order matters: a tag's index is its case number in endElement, so "pubDate" is 2 and "image"
     * is 6.
     */
    private static final String[] xmltags = {"title", "link", "pubDate", "description", "source", "guid", "image"};
    private static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final SimpleDateFormat aformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
    /**
     * Static, so a pattern set through setCustomDatePattern applies to every parser created
     * afterwards, from either feed class.
     */
    private static String customDatePattern = "";
    private static SimpleDateFormat cformat = null;

    private RSSItem currentitem = null;
    private ArrayList<RSSItem> itemarray = null;
    private int currentindex = -1;
    private boolean isParsing = false;
    private StringBuilder builder = new StringBuilder();

    public RSSGenericParser(ArrayList<RSSItem> itemarray) {
        super();
        this.itemarray = itemarray;
    }

    /**
     * An invalid pattern makes SimpleDateFormat throw before assignment, so cformat keeps the
     * previous formatter while customDatePattern already holds the new text.
     */
    public static void setCustomDatePattern(String pattern) {
        customDatePattern = pattern;
        try {
            cformat = new SimpleDateFormat(customDatePattern, Locale.ENGLISH);
        } catch(Exception e) {
            Log.e(TAG, "" + e.toString(), e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // SAX may split one element's text over several calls, so text is appended rather than
        // replaced; text outside an item or outside a tracked tag is dropped.
        if (isParsing && -1 != currentindex) {
            if (null != builder) {
                builder.append(ch, start, length);
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase(TAG_ITEM)) {
            currentitem = new RSSItem();
            // No field is selected until a tracked child element starts.
            currentindex = -1;
            isParsing = true;

            itemarray.add(currentitem);
        } else {
            currentindex = itemIndexFromString(localName, qName);
            // builder is set to null for untracked elements, so characters ignores their text.
            builder = null;
            if (-1 != currentindex) {
                builder = new StringBuilder();
            } else if (isParsing && (qName.equalsIgnoreCase("media:content") || qName.equalsIgnoreCase("media:thumbnail"))) {
                String image_url = attributes.getValue("url");
                currentitem.imgUrl = image_url;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase(TAG_ITEM)) {
            // Clearing isParsing stops channel-level title, link and similar tags after an item
            // from overwriting that item.
            isParsing = false;
        } else if (-1 != currentindex && isParsing) {
            switch (currentindex) {
                case 0:
                    currentitem.title = builder.toString();
                    break;
                case 1:
                    currentitem.link = builder.toString();
                    break;
                case 2:
                    String dt = builder.toString();
                    currentitem.date = dt;

                    // Patterns are tried in order: the custom pattern if one is set, then format
                    // (weekday, day, month, year, time and numeric offset), then aformat (the form
                    // with a T separator). The first one that parses wins; if none does, ddate is
                    // not assigned, while date still keeps the raw text.
                    boolean d_decoded = false;
                    if(null != cformat) { //custom date format
                        try {
                            currentitem.ddate = cformat.parse(dt);
                            d_decoded = true;
                        } catch (ParseException e) {
                            Log.e(TAG, "" + e.toString(), e);
                        }
                    }

                    if (!d_decoded) {
                        try {
                            currentitem.ddate = format.parse(dt);
                            d_decoded = true;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (!d_decoded) {
                            try {
                                currentitem.ddate = aformat.parse(dt);
                                d_decoded = true;
                            } catch (ParseException e) {
                                // date stays unset
                            }
                        }
                    }

                    break;
                case 3:
                    currentitem.description = builder.toString();
                    break;
                case 4:
                    currentitem.source = builder.toString();
                    break;
                case 5:
                    currentitem.guID = builder.toString();
                    break;
                case 6:
                    currentitem.imgUrl = builder.toString();
                    break;
                default:
                    Log.e(TAG, "unhandled current index " + currentindex);
            }
        }
    }

    /**
     * Matches the local name only, ignoring case; returns the tag's index in xmltags, or -1 when
     * the tag is not tracked.
     */
    private int itemIndexFromString(String localName, String qName) {
        int i;
        for (i = 0; i < xmltags.length; i++) {
            if (localName.equalsIgnoreCase(xmltags[i])) {
                return i;
            }
        }

        return -1;
    }
}
