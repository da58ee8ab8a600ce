package gnews;

/**
 * One Google News RSS item as read by RSSParser3: raw element text, media is the media:content url.
 */
public class RSSItem3 {
    private String title;
    private String link;
    private String pubDate;
    private String description;
    private String source;
    private String media;
    private String guid;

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

    public String getMedia() { return media; }
    public void setMedia(String media) { this.media = media; }

    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
}
