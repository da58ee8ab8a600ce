/*
 * SAX handler that turns each RSS item element into a GNewsRSSItem added to the list passed to the
 * constructor. startElement either opens a new item or picks the tag index that later selects a
 * setter. characters gathers text for that index into builder, and endElement copies the gathered
 * text into the current item. currentitem, currentindex, isParsing and builder carry this state
 * between the callbacks, so one instance handles one document at a time.
 */
package gnews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GNewsRSSParser extends DefaultHandler
{
	private static final String TAG_ITEM = "item";
	/**
	 * Each tag's position in this array is the index the endElement switch uses, and matching
	 * ignores case. "source" (index 4) is recognized but has no case in the switch, so its text is
	 * gathered and then dropped.
	 */
	private static final String[] xmltags = { 
										"title", "link", "pubDate", "description", "source", "guid", "category"};
	/**
	 * Parses pubDate text laid out as day name, day, month name, year, time and zone, using
	 * English month and day names.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private GNewsRSSItem currentitem = null;
	private ArrayList<GNewsRSSItem> itemarray = null;
	/**
	 * -1 means the open element is not one of xmltags, so characters ignores its text.
	 */
	private int currentindex = -1;
	private boolean isParsing = false;
	private StringBuilder builder = new StringBuilder();
	public GNewsRSSParser(ArrayList<GNewsRSSItem> itemarray)
	{
		this.itemarray = itemarray;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		if (isParsing && (-1 != this.currentindex))
		{
			if (null != this.builder)
			{
				this.builder.append(ch, start, length);
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)	throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase(TAG_ITEM))
		{
			// Placeholder values. ddate keeps this creation time if pubDate is missing or fails to
			// parse.
			this.currentitem = new GNewsRSSItem("", "", "", "", "", "", "", new Date(), "", "", "", "");
			this.currentindex = -1;
			this.isParsing = true;
			// The item is added when it opens, so it is in the list even if the document ends
			// before its closing tag.
			this.itemarray.add(currentitem);
		}
		else
		{
			this.currentindex = itemIndexFromString(localName);
			// Setting builder to null for unrecognized tags keeps their text out. A fresh builder
			// for each recognized tag keeps values of successive tags apart.
			this.builder = null;
			if (-1 != this.currentindex)
			{
				this.builder = new StringBuilder();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)	throws SAXException
	{
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase(TAG_ITEM))
		{
			// After an item closes, tags such as the channel title are ignored until the next item
			// opens.
			isParsing = false;
		}
		else
		{
			if ((-1 != this.currentindex) && this.isParsing)
			{
				switch(this.currentindex)
				{
				case 0://title
					String title = this.builder.toString();
					this.currentitem.setTitle(title);
					break;
				case 1://link
					this.currentitem.setLink(this.builder.toString());
					break;
				case 2://pubDate
					String pubdate = this.builder.toString();
					this.currentitem.setPubDate(pubdate);
					try {
						// On ParseException only ddate is left at its placeholder; pubDate already
						// holds the raw text.
						this.currentitem.setDdate(this.format.parse(pubdate));
					} catch (ParseException e) {
						e.printStackTrace();
						e.printStackTrace();
					}
					break;
				case 3://description
					String description = this.builder.toString();
					this.currentitem.setDescription(description);
					break;
				case 5://guid
					this.currentitem.setGuid(this.builder.toString());
					break;
				case 6://category
					this.currentitem.setCategory(this.builder.toString());
					break;
				default:
					break;
				}
			}
		}
	}
	
	private int itemIndexFromString(String indexString)
	{
		int index = -1;
		for(int i = 0; i < this.xmltags.length; i++)
		{
			if(indexString.equalsIgnoreCase(this.xmltags[i]))
			{
				index = i;
				break;
			}
		}
		return index;
	}
}
