/*
 * Gson data model for one article. Each field takes the JSON key named in its annotation, and
 * abstract maps to _abstract because abstract is a Java keyword. Authors and image resources
 * deserialize into the nested classes.
 */
package msnm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MSNArticle {
    @SerializedName("title")
    public String title;
    @SerializedName("abstract")
    public String _abstract;
    @SerializedName("body")
    public String body;
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String type;
    @SerializedName("readTimeMin")
    public Integer readTimeMin;
    @SerializedName("locale")
    public String locale;
    @SerializedName("sourceId")
    public String sourceId;
    @SerializedName("sourceHref")
    public String sourceHref;
    /**
     * Starts empty, so an article whose JSON lacks this key still has a non-null list; the same
     * holds for imageResources.
     */
    @SerializedName("authors")
    public List<Author> authors = new ArrayList<>();
    @SerializedName("imageResources")
    public List<ImageResource> imageResources = new ArrayList<>();

    static class Author {
        @SerializedName("name")
        String name;
        @SerializedName("title")
        String title;
        @SerializedName("url")
        String url;

        /**
         * No-argument constructor that Gson can use to create instances; ImageResource has one
         * too.
         */
        public Author() {}
    }

    static class ImageResource {
        @SerializedName("title")
        public String title;
        @SerializedName("caption")
        public String caption;
        @SerializedName("attribution")
        public String attribution;
        @SerializedName("url")
        public String url;
        @SerializedName("height")
        public Integer height;
        @SerializedName("width")
        public Integer width;
        @SerializedName("quality")
        public Integer quality;
        @SerializedName("source")
        public String source;
        @SerializedName("cmsId")
        public String cmsId;

        public ImageResource() {}
    }

}
