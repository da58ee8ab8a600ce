package gnews;

import java.util.Date;

/**
 * A Google News item after conversion; subItems holds the JSON of an ArrayList of GNewsRSSSubItem.
 */
public class GNewsRSSItem {
    private String title;
    private String link;
    private String pubDate;
    private String description;
    private String source;
    private String guid;
    private String imgUrl;
    private Date ddate;
    private String txtDescription;
    private String txtSourceNtime;
    private String subItems;
    private String category;

    public GNewsRSSItem() {
    }

    public GNewsRSSItem(String title, String link, String pubDate, String description, String source, String guid,
                        String imgUrl, Date ddate, String txtDescription, String txtSourceNtime, String subItems,
                        String category) {
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
        this.description = description;
        this.source = source;
        this.guid = guid;
        this.imgUrl = imgUrl;
        this.ddate = ddate;
        this.txtDescription = txtDescription;
        this.txtSourceNtime = txtSourceNtime;
        this.subItems = subItems;
        this.category = category;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getPubDate() { return pubDate; }
    public void setPubDate(String pubDate) { this.pubDate = pubDate; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }

    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }

    public Date getDdate() { return ddate; }
    public void setDdate(Date ddate) { this.ddate = ddate; }

    public String getTxtDescription() { return txtDescription; }
    public void setTxtDescription(String txtDescription) { this.txtDescription = txtDescription; }

    public String getSubItems() { return subItems; }
    public void setSubItems(String subItems) { this.subItems = subItems; }

    public void setCategory(String category) { this.category = category; }
}
