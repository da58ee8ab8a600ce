/*
 * Holds one news entry as it is stored on disk and shown in the list: title, text and parsed
 * publication time, source, link, HTML and plain-text description, image URL and body text. Gson
 * reads and writes each field under the JSON name given.
 */
package rss;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class RSSItem implements Serializable {

    /**
     * Gson Type for ArrayList<RSSItem>, so a stored JSON array reads back as RSSItem objects
     * rather than generic maps.
     */
    public static final Type listTypeArrayList = new TypeToken<ArrayList<RSSItem>>() {}.getType();
    private static final long serialVersionUID = 1L;

    @SerializedName("guID")
    public String guID;

    @SerializedName("title")
    public String title;

    @SerializedName("date")
    public String date;

    /**
     * Parsed time that sorting and the age label use; the date field keeps the text form.
     */
    @SerializedName("ddate")
    public Date ddate;

    @SerializedName("source")
    public String source;

    @SerializedName("link")
    public String link;

    @SerializedName("description")
    public String description;

    @SerializedName("txtDescription")
    public String txtDescription;

    @SerializedName("imgUrl")
    public String imgUrl;

    @SerializedName("txtSourceNtime")
    public String txtSourceNtime;

    @SerializedName("articleBody")
    public String articleBody = "";

    @SerializedName("contentEncoded")
    public String contentEncoded = "";

}
