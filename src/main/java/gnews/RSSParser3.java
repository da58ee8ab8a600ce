/*
 * SAX handler that fills RSSItem3 objects from a feed and also reads image links from
 * media:content attributes. startElement maps each tag to an index into xmltags and, for a
 * media:content tag, copies its url attribute into imageBuilder. characters buffers element text
 * into builder, and endElement passes the buffered value to the setter chosen by the index. Items
 * are added to the caller's list as soon as they open.
 */
package gnews;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser3 extends DefaultHandler
{
	private static final String TAG_ITEM = "item";

	/**
	 * Indexes 0 to 6 drive the switch in endElement. "content" (5) takes its value from
	 * imageBuilder, not from the element text.
	 */
	private static final String[] xmltags = { 
										"title", "link", "pubDate", "description", "source", "content", "guid"
										};
	
	private RSSItem3 currentitem = null;
	private ArrayList<RSSItem3> itemarray = null;
	private int currentindex = -1;
	private boolean isParsing = false;
	private StringBuilder builder = new StringBuilder();
	/**
	 * Holds the url attribute values of the current media:content tag. It is replaced together
	 * with builder at each element start.
	 */
	private StringBuilder imageBuilder = new StringBuilder();
	public RSSParser3(ArrayList<RSSItem3> itemarray)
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
			this.currentitem = new RSSItem3();
			this.currentindex = -1;
			this.isParsing = true;
			this.itemarray.add(currentitem);
		}
		else
		{
			this.currentindex = itemIndexFromString(localName);
			this.builder = null;
			// Both buffers are reset for every non-item tag, so no value carries over from an
			// earlier element.
			this.imageBuilder = null;  
			if (-1 != this.currentindex)
			{
				this.builder = new StringBuilder();
				this.imageBuilder = new StringBuilder();
				// This is matched on qName because localName is "content" whatever the prefix. A
				// content tag with another prefix still maps to index 5 but leaves imageBuilder
				// empty, which gives an empty media string.
				boolean isMedia = qName.equalsIgnoreCase("media:content");
				if(isMedia && (attributes.getLength() > 0))
				{
					for(int i = 0; i < attributes.getLength(); i++)
					{
						String attrName = attributes.getQName(i);
						// Each non-empty url attribute is appended with no separator, so two url
						// attributes would run together.
						if(attrName.equalsIgnoreCase("url"))
						{
							String url = attributes.getValue(i);
							if(!url.isEmpty())
							{
								imageBuilder.append(url);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)	throws SAXException
	{
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase(TAG_ITEM))
		{
			this.isParsing = false;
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
					// Stored as raw text only; no Date is parsed here.
					this.currentitem.setPubDate(pubdate);
					break;
				case 3://description
					String description = this.builder.toString();
					this.currentitem.setDescription(description);
					break;
				case 4://source
					this.currentitem.setSource(this.builder.toString());
					break;
				case 5://content
					this.currentitem.setMedia(this.imageBuilder.toString());
					break;
				case 6://guid
					this.currentitem.setGuid(this.builder.toString());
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
