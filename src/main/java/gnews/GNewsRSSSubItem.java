package gnews;

/**
 * A related link inside a Google News item; kept as Gson JSON in GNewsRSSItem.subItems.
 */
public class GNewsRSSSubItem {
    private String title;
    private String link;
    private String source;
    private String description;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getDescription() { return description; }
}
