/*
 * Maps an article JSON document onto plain fields for Gson, with three type-keyed adapters for its
 * polymorphic parts: body items, the cover, and the photos inside a slideshow cover. Each adapter
 * reads the object's "type" string and looks it up in one of three fixed maps. It then hands the
 * same JSON back to the Gson context with the concrete class it found, and an unknown type becomes
 * a private empty subclass that keeps only "type". The adapters act only once registered on a
 * GsonBuilder for their base types; the toString methods build a fresh Gson without them.
 */
package net;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Y7fddItem {

  /**
   * Resolves each entry of a slideshow cover's photos list; "image" is the only type its map
   * knows.
   */
  public static class CoverSlideShowPhotosElementAdapter implements JsonSerializer<Cover.Cover_SlideShow.Cover_Slideshow_Photos>, JsonDeserializer<Cover.Cover_SlideShow.Cover_Slideshow_Photos> {

    @Override
    public Cover.Cover_SlideShow.Cover_Slideshow_Photos deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      // Each photo entry must be a JSON object carrying a string "type" member; a non-object
      // element makes getAsJsonObject throw.
      JsonObject jsonObject = json.getAsJsonObject();
      JsonElement typeElement = jsonObject.get("type");
      String typeName = typeElement.getAsString();
      // For {"type":"image",...} this yields Cover_Slideshow_Photos_Image; any other string gives
      // null here.
      Class clz = COVER_SLIDESHOW_PHOTOS_CLASSES.get(typeName);
      if (clz == null) {
        // With the fallback only the inherited "type" field is bound, so every other member of the
        // entry is dropped.
        clz = EmptyCover_SlideShow.class;
      }
      return context.deserialize(json, clz);
    }

    @Override
    public JsonElement serialize(Cover.Cover_SlideShow.Cover_Slideshow_Photos src, Type typeOfSrc, JsonSerializationContext context) {
      // The class is chosen by the stored type string, not by the object's runtime class.
      String typeStr = src.type;
      Class clz = COVER_SLIDESHOW_PHOTOS_CLASSES.get(typeStr);
      if (clz == null) {
        // An object whose type string is not in the map is written with its own runtime class, so
        // its subclass fields still appear.
        clz = src.getClass();
      }
      return context.serialize(src, clz);
    }

    /**
     * Gives Gson a concrete class to build for unknown types, because the base class is abstract.
     */
    private static class EmptyCover_SlideShow extends Cover.Cover_SlideShow.Cover_Slideshow_Photos {
    }

  }


  /**
   * Same lookup scheme for the article cover, keyed on "slideshow" and "image".
   */
  public static class CoverElementAdapter implements JsonSerializer<Cover>, JsonDeserializer<Cover> {

    @Override
    public Cover deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonObject jsonObject = json.getAsJsonObject();
      JsonElement typeElement = jsonObject.get("type");
      String typeName = typeElement.getAsString();
      // {"type":"slideshow",...} yields Cover_SlideShow, whose photos list then goes through the
      // photo adapter.
      Class clz = COVER_CLASSES.get(typeName);
      if (clz == null) {
        clz = CoverEmptyClass.class;
      }
      return context.deserialize(json, clz);
    }

    @Override
    public JsonElement serialize(Cover src, Type typeOfSrc, JsonSerializationContext context) {
      String typeStr = src.type;
      Class clz = COVER_CLASSES.get(typeStr);
      if (clz == null) {
        clz = src.getClass();
      }
      return context.serialize(src, clz);
    }

    private static class CoverEmptyClass extends Cover {
    }

  }


  public static class BodyItemElementAdapter implements JsonSerializer<BodyItem>, JsonDeserializer<BodyItem> {

    // picks the concrete subclass from the "type" member; unknown types map to an empty class
    @Override
    public BodyItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonObject jsonObject = json.getAsJsonObject();
      JsonElement typeElement = jsonObject.get("type");
      String typeName = typeElement.getAsString();
      // A "tweet" item becomes BodyItem_Tweet; the video key is "yvideo", so any other spelling
      // falls back to EmptyClass.
      Class clz = BODY_ITEM_CLASSIS.get(typeName);
      if (clz == null) {
        clz = EmptyClass.class;
      }
      // Passing the concrete class makes Gson bind that subclass's fields as well as the inherited
      // "type".
      return context.deserialize(json, clz);
    }

    @Override
    public JsonElement serialize(BodyItem src, Type typeOfSrc, JsonSerializationContext context) {
      String typeStr = src.type;
      Class clz = BODY_ITEM_CLASSIS.get(typeStr);
      if (clz == null) {
        clz = src.getClass();
      }
      return context.serialize(src, clz);
    }

    private static class EmptyClass extends BodyItem {
    }

  }


  static class BodyItem_Tweet extends BodyItem {
    @SerializedName("content")
    String content;
    @SerializedName("length")
    int length;
  }


  static class BodyItem_BlockQuote extends BodyItem {
    @SerializedName("content")
    String content;
    @SerializedName("length")
    int length;
    @SerializedName("source")
    String source;
  }


  /**
   * Because it extends BodyItem_Text, a "table" item also gets content, length and tagName, plus
   * attribs.
   */
  static class BodyItem_Table extends BodyItem_Text {

    @SerializedName("attribs")
    BodyItem_TableAttribs attribs;
    
    static class BodyItem_TableAttribs {
      /**
       * "class" is a Java keyword, so the field is named _class and mapped back with
       * SerializedName.
       */
      @SerializedName("class")
      String _class;
    }

  }

  static class BodyItem_List extends BodyItem {
    @SerializedName("listItems")
    List<String> listItems;
    @SerializedName("listTagType")
    String listTagType;
  }

  /**
   * Filled for items whose type is "yvideo"; height, ratio and width bind as ints.
   */
  static class BodyItem_Yvidio extends BodyItem {

    @SerializedName("allow")
    String allow;
    @SerializedName("height")
    int height;
    @SerializedName("ratio")
    int ratio;
    @SerializedName("url")
    String url;
    @SerializedName("uuid")
    String uuid;
    @SerializedName("width")
    int width;
  }

  /**
   * Holds only the "original" size, and is shared by body images, image covers, slideshow photos,
   * the author and the provider logo.
   */
  public static class BodyItemTypeImageSize {

    @SerializedName("original")
    public Thumbnail original;
  }

  static class BodyItem_Image extends BodyItem {
    @SerializedName("alt")
    String alt;
    @SerializedName("caption")
    String caption;
    @SerializedName("size")
    public BodyItemTypeImageSize size;
  }

  /**
   * Also the base of BodyItem_Table.
   */
  static class BodyItem_Text extends BodyItem {
    @SerializedName("content")
    String content;
    @SerializedName("length")
    int length;
    @SerializedName("tagName")
    String tagName;

  }

  /**
   * Abstract, so Gson can only decode it through BodyItemElementAdapter or a concrete subclass.
   */
  abstract static class BodyItem {
    @SerializedName("type")
    String type;

    public BodyItem() {
    }

  }

  abstract static class Cover {

    @SerializedName("type")
    String type;

    static class Cover_Image extends Cover {
      @SerializedName("caption")
      String caption;
      @SerializedName("headline")
      String headline;
      @SerializedName("size")
      public BodyItemTypeImageSize size;
    }


    /**
     * Its photo elements are declared with an abstract type, so decoding them needs the photo
     * adapter registered.
     */
    static class Cover_SlideShow extends Cover {

      @SerializedName("alias")
      String alias;
      @SerializedName("photos")
      List<Cover_Slideshow_Photos> photos;
      @SerializedName("uuid")
      String uuid;

      abstract static class Cover_Slideshow_Photos {

        @SerializedName("type")
        String type;

        static class Cover_Slideshow_Photos_Image extends Cover_Slideshow_Photos {
          @SerializedName("caption")
          String caption;
          @SerializedName("headline")
          String headline;
          @SerializedName("size")
          public BodyItemTypeImageSize size;
        }

      }

    }

  }

  /**
   * Double-brace initialisation fills an anonymous HashMap subclass, and the unmodifiable wrapper
   * makes it read-only after class initialisation. Each adapter only reads it.
   */
  private static final Map<String, Class> BODY_ITEM_CLASSIS = Collections.unmodifiableMap(
    new HashMap<String, Class>() {
      {
        put("text", BodyItem_Text.class);
        put("image", BodyItem_Image.class);
        put("yvideo", BodyItem_Yvidio.class);
        put("list", BodyItem_List.class);
        put("table", BodyItem_Table.class);
        put("blockquote", BodyItem_BlockQuote.class);
        put("tweet", BodyItem_Tweet.class);
      }
    }
  );


  /**
   * "image" here maps to Cover_Image, separate from the body-item "image" entry.
   */
  private static final Map<String, Class> COVER_CLASSES = Collections.unmodifiableMap(
    new HashMap<String, Class>() {
      {
        put("slideshow", Cover.Cover_SlideShow.class);
        put("image", Cover.Cover_Image.class);
      }
    }
  );


  private static final Map<String, Class> COVER_SLIDESHOW_PHOTOS_CLASSES = Collections.unmodifiableMap(
    new HashMap<String, Class>() {
      {
        put("image", Cover.Cover_SlideShow.Cover_Slideshow_Photos.Cover_Slideshow_Photos_Image.class);
      }
    }
  );


  @SerializedName("alias")
  String alias;

  @SerializedName("ad_meta")
  Ad_meta ad_meta;

  private static class Ad_meta {
    @SerializedName("isSupplySegment")
    boolean isSupplySegment;
    @SerializedName("lang")
    String lang;
    @SerializedName("region")
    String region;
    @SerializedName("site")
    String site;
    @SerializedName("site_attribute")
    String site_attribute;
    @SerializedName("spaceid")
    int spaceid;

    public Ad_meta() {
    }

    @Override
    public String toString() {
      // Renders this object as JSON with a plain Gson, using the runtime class.
      return new Gson().toJson(this, getClass());
    }

  }

  /**
   * Decoded element by element through BodyItemElementAdapter when that adapter is registered.
   */
  @SerializedName("body")
  List<BodyItem> body;

  /**
   * BodyImages has no fields, so each element must be a JSON object and its members are ignored.
   */
  @SerializedName("bodyImages")
  List<BodyImages> bodyImages;

  private static class BodyImages {

  }

  @SerializedName("author")
  Author author;

  static class Author {
    @SerializedName("name")
    String name;
    @SerializedName("size")
    public BodyItemTypeImageSize size;
    @SerializedName("title")
    String title;
    @SerializedName("url")
    String url;
  }

  @SerializedName("attribution")
  Attribution attribution;

  /**
   * Empty, so an "attribution" object is consumed with all its members discarded.
   */
  private static class Attribution {
  }

  @SerializedName("blogSite")
  String blogSite;

  @SerializedName("canonicalUrl")
  String canonicalUrl;

  @SerializedName("contentType")
  String contentType;

  /**
   * Resolved through CoverElementAdapter; its "type" decides between image and slideshow.
   */
  @SerializedName("cover")
  Cover cover;

  @SerializedName("enableC2S")
  boolean enableC2S;

  @SerializedName("entities")
  List<Entity> entities;

  private static class Entity {
    @SerializedName("capAbtScore")
    String capAbtScore;
    @SerializedName("label")
    String label;
    @SerializedName("term")
    String term;

    public Entity() {
    }

    @Override
    public String toString() {
      return new Gson().toJson(this, getClass());
    }

  }

  @SerializedName("hasYahooVideo")
  boolean hasYahooVideo;

  @SerializedName("hideComments")
  boolean hideComments;

  @SerializedName("hrefLangs")
  List<HrefLangs> hrefLangs;

  private static class HrefLangs {
    @SerializedName("href")
    String href;
    @SerializedName("hrefLang")
    String hrefLang;
    @SerializedName("rel")
    String rel;

    public HrefLangs() {
    }

    @Override
    public String toString() {
      return new Gson().toJson(this, getClass());
    }

  }

  /**
   * Fields typed Object receive whatever Gson builds for the raw value: a map, list, string,
   * double, boolean or null.
   */
  @SerializedName("ibsImages")
  Object ibsImages;

  @SerializedName("liveCoverageEventId")
  Object liveCoverageEventId;

  @SerializedName("trackingPixelUrl")
  Object trackingPixelUrl;

  @SerializedName("videoMicrodata")
  Object videoMicrodata;

  @SerializedName("payoffs")
  Payoffs payoffs;

  /**
   * No fields, so the "payoffs" object is accepted but none of its contents are kept.
   */
  private static class Payoffs {
    public Payoffs() {
    }
  }

  @SerializedName("previewLink")
  String previewLink;

  @SerializedName("provider")
  Provider provider;

  /**
   * Holds the provider's logo, name, object reference and url.
   */
  private class Provider {
    @SerializedName("logo")
    Logo logo;
    @SerializedName("name")
    String name;
    @SerializedName("provider_object_ref")
    String provider_object_ref;
    @SerializedName("url")
    String url;

    private class Logo {

      @SerializedName("size")
      BodyItemTypeImageSize size;

    }
  }

  @SerializedName("publishDate")
  String publishDate;

  @SerializedName("publishDateStr")
  String publishDateStr;

  @SerializedName("rapid")
  Rapid rapid;

  /**
   * Empty, so only the presence of a "rapid" object is kept.
   */
  private static class Rapid {

    public Rapid() {
    }

  }

  @SerializedName("searchNoIndex")
  boolean searchNoIndex;

  @SerializedName("seoTitle")
  String seoTitle;

  @SerializedName("site")
  String site;

  @SerializedName("sortComments")
  boolean sortComments;

  @SerializedName("spaceId")
  String spaceId;

  @SerializedName("snippet")
  boolean snippet;

  @SerializedName("summary")
  String summary;

  @SerializedName("tags")
  List<String> tags;

  @SerializedName("tagsInfo")
  TagsInfo tagsInfo;

  private static class TagsInfo {

    @SerializedName("id")
    String id;
    @SerializedName("name")
    String name;

    public TagsInfo() {
    }

    @Override
    public String toString() {
      return new Gson().toJson(this, getClass());
    }

  }

  @SerializedName("thumbnail")
  Thumbnail thumbnail;

  static class Thumbnail {
    @SerializedName("height")
    int height;
    /**
     * ratio is a float here, unlike the int ratio on BodyItem_Yvidio.
     */
    @SerializedName("ratio")
    float ratio;
    @SerializedName("tag")
    String tag;
    @SerializedName("url")
    public String url;
    @SerializedName("width")
    int width;

    public Thumbnail() {
    }

    @Override
    public String toString() {
      return new Gson().toJson(this, getClass());
    }

  }

  @SerializedName("title")
  String title;

  @SerializedName("tumblr")
  Tumblr tumblr;

  private static class Tumblr {
    @SerializedName("blogName")
    String blogName;
    @SerializedName("postId")
    String postId;
    @SerializedName("reblogKey")
    String reblogKey;
  }

  @SerializedName("type")
  String type;

  @SerializedName("uuid")
  String uuid;

  @SerializedName("verticalVideo")
  String verticalVideo;

  @SerializedName("vibePost")
  Object vibePost;

  @SerializedName("videoChannel")
  Object videoChannel;

  @SerializedName("url")
  String url;

  @Override
  public String toString() {
    // Serialises the whole item with a fresh Gson that has none of the adapters above registered.
    return new Gson().toJson(this, getClass());
  }
  
  
}
