/*
 * Turns a decoded Y7fddItem into HTML fragments. getCoverHtml renders the cover image and caption,
 * and getBodyHtml walks the body list, picks a builder by each element's type string and appends
 * what that builder returns. Builders return an empty string, or "\n" for lists, when data is
 * missing. Errors are logged and caught per element, so the output is partial rather than failing.
 * No state is kept between calls beyond the static constants and a Gson instance.
 */
package net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class y7fddUtils {
    private static final String TAG = "wsm/Y7fdd/y7fddutils";
    /**
     * HTML_HEADER opens a page that loads the font file from the app's assets as MyFont and limits
     * images, video, canvas and iframes to the view width. HTML_FOOTER closes the body and html
     * tags.
     */
    private static final String HTML_HEADER = "<html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    <style type=\"text/css\">\n" +
            "        @font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/NotoSansGujaratiRegular.ttf\")}\n" +
            "        body {font-family: MyFont;font-size: medium;text-align: justify;width: auto;}\n"+
            "        img, video, canvas {width: auto; max-width: 100%;}\n" +
            "    </style>\n" +
            "    <style>img{display: inline;height: auto;max-width: 100%;}</style>\n" +
            "    <style>iframe{display: inline;height: auto;max-width: 100%;}</style>\n" +
            "</head>\n" +
            "\n" +
            "<body>\n";

    /**
     * The STYLE_ attribute strings start with a space so they can be placed straight after a tag
     * name inside an opening tag.
     */
    private static final String STYLE_TEXT_P                     = " style=\"font-size: large;" +
            "text-align: justify;" +
            "width: auto;\"";

    private static final String STYLE_FIG_CAPTION                = " style=\"font-color=\"blue\";" +
            "font-size: 1em;" +
            "line-height: 1.43;" +
            "text-align: justify;" +
            "width: auto;" +
            "height:54px;" +
            "color: #828C93;\"";

    /**
     * A full opening span tag, closed by STYLE_FIG_CAPTION_SPAN_END.
     */
    private static final String STYLE_FIG_CAPTION_SPAN_START = "<span style=\"color:#828C93;" +
            "font-size:0.5em;"        +
            "text-align: justify;" +
            "width: auto;\" >";

    private static final String STYLE_FIG_CAPTION_SPAN_END = "</span>";

    private static final String HTML_FOOTER = "</body></html>";

    /**
     * Registers custom adapters for the body, cover and slideshow-photo types. In the methods here
     * it is used only to log the cover as JSON.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Y7fddItem.BodyItem.class, new Y7fddItem.BodyItemElementAdapter())
            .registerTypeAdapter(Y7fddItem.Cover.class, new Y7fddItem.CoverElementAdapter())
            .registerTypeAdapter(Y7fddItem.Cover.Cover_SlideShow.Cover_Slideshow_Photos.class,
                    new Y7fddItem.CoverSlideShowPhotosElementAdapter())
            .create();

    /**
     * Returns "" when there is no cover, when the type is empty, "slideshow" or unknown, or when
     * the cover is not a Cover_Image. Only an "image" cover with a non-empty original URL produces
     * markup.
     */
    public static String getCoverHtml(Y7fddItem item){
        Y7fddItem.Cover cover = item.cover;
        if( cover == null){
            Log.d(TAG, "no cover");
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String ctype = cover.type;
        Log.d(TAG, "cover --- type = " + ctype);
        Log.d(TAG, "" + gson.toJson(item.cover));

        if(! TextUtils.isEmpty(ctype) ){
            if( ctype.equalsIgnoreCase("image") ){
                Y7fddItem.Cover .Cover_Image cover_image;
                try {
                    cover_image =(Y7fddItem.Cover .Cover_Image) cover;
                }catch (Exception e){
                    Log.e(TAG, "" + e.toString());
                    return sb.toString();
                }
                try {
                    String caption = cover_image.caption;
                    String headline = cover_image.headline;
                    // A null size or original throws here, and the catch leaves the builder empty.
                    String c_url =  cover_image.size.original.url;

                    if( !TextUtils.isEmpty(c_url )) {
                        sb.append("<div style=\"max-height: 43px;\">\n" +
                                "<div style=\"padding-bottom:67%;\">\n" +
                                "  <img src=" + c_url + ">\n" +
                                "</div></div>\n" +
                                "<div align=\"justify\"><small><font color='gray'>"
                                + caption + "</font></small></div>");
                    }
                }catch (Exception e){
                    Log.e(TAG, "error in cover image", e);
                }
            }else if( ctype.equalsIgnoreCase("slideshow")){
                Log.e(TAG, "type slideshow/ handle me");
            }else{
                Log.e(TAG, "type unknown/ handle me");
            }
        }
        return sb.toString();
    }

    /**
     * item must be non-null, and a null or empty body gives "". Each element is handled in its own
     * try, so a null type, or a cast that does not match the element's class, skips only that
     * element.
     */
    public static String getBodyHtml(Y7fddItem item){
        List<Y7fddItem.BodyItem> list = item.body;

        if(list == null || list.size() == 0 )
            return "";

        StringBuilder sb = new StringBuilder();
        for(Y7fddItem.BodyItem _item: list){
            try {
                // Type matching ignores case; "yvideo" and "videoIframe" elements are matched but
                // add nothing.
                if (_item.type.equalsIgnoreCase("text") ||
                        _item.type.equalsIgnoreCase("table")) {
                    Y7fddItem.BodyItem_Text item_text = (Y7fddItem.BodyItem_Text) _item;
                    // E.g. tagName "p" and content "Hi" yield "<p>\nHi\n</p>\n"; content is
                    // inserted as raw HTML.
                    sb.append("<" + item_text.tagName +
                            ">\n" + item_text.content + "\n" +
                            "</" + item_text.tagName + ">\n");
                } else if (_item.type.equalsIgnoreCase("image")) {
                    Y7fddItem.BodyItem_Image image = (Y7fddItem.BodyItem_Image) _item;
                    String ims = getImageHtml(image);
                    sb.append(getImageHtml(image));
                } else if (_item.type.equalsIgnoreCase("yvideo") ||
                        _item.type.equalsIgnoreCase("videoIframe")) {

                } else if (_item.type.equalsIgnoreCase("list")) {
                    sb.append(getListHtml((Y7fddItem.BodyItem_List) _item));
                } else if (_item.type.equalsIgnoreCase("blockquote")) {
                    sb.append(getBlockQuoteHtml((Y7fddItem.BodyItem_BlockQuote) _item));
                } else if (_item.type.equalsIgnoreCase("tweet")) {
                    sb.append(getTweeterHtml((Y7fddItem.BodyItem_Tweet) _item));
                } else {
                    Log.e(TAG, "undefined type, handle me, type=" + _item.type + '\n' + _item.toString());
                }
            }catch (Exception e){
                Log.e(TAG, ""+e.toString(), e);
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns "" for a null item or empty content. Otherwise it wraps the raw content in a
     * blockquote with class twitter-tweet and 50px padding.
     */
    private static String getBlockQuoteHtml(Y7fddItem.BodyItem_BlockQuote item){

        if( item == null)
            return "";

        if( TextUtils.isEmpty(item.content))
            return "";

        return "<blockquote class=\"twitter-tweet\"; style=\"padding: 50px\">\n" +
                "<div>\n" +
                ""+item.content+"\n" +
                "</div\n" +
                "></blockquote>";
    }

    /**
     * Returns "" for a null item or empty content; otherwise shows the content as an italic
     * paragraph.
     */
    private static String getTweeterHtml(Y7fddItem.BodyItem_Tweet item){

        if( item == null)
            return "";

        if( TextUtils.isEmpty(item.content))
            return "";

        return "<p><i>"+item.content+"</i></p>";
    }
    /**
     * A null size or original in the URL chain drops the whole image and returns "". An empty URL
     * still emits an img with an empty src. A missing caption becomes an empty caption div in
     * colour #E0F2F1.
     */
    private static String getImageHtml(Y7fddItem.BodyItem_Image item){
        String alt = (!TextUtils.isEmpty( item.alt ))? item.alt : "";
        String captioin = (!TextUtils.isEmpty(item.caption))? item.caption:"";

        String url = "";
        try {
            url = (!TextUtils.isEmpty(item.size.original.url ))?item.size.original.url : "";
        }catch (Exception e){
            Log.e(TAG, "error in url \n" + item, e);
            return "";
        }

        StringBuilder sb = new StringBuilder();

        sb.append("<div style=\"max-height: 430px;\">\n" +
                "<div style=\"padding-bottom:67%;\">\n" +
                "  <img src="+url+">\n" +
                "</div></div>\n" +
                "<div><small><font color='#E0F2F1'>"+captioin+"</font></small></div>");

        return sb.toString();
    }

    /**
     * Builds the same markup as getImageHtml, but with a gray caption and debug logging of
     * caption, alt and URL.
     */
    private static String getCoverImageHtml(Y7fddItem.BodyItem_Image item){
        String alt = (!TextUtils.isEmpty( item.alt ))? item.alt : "";
        String captioin = (!TextUtils.isEmpty(item.caption))? item.caption:"";

        String url = "";
        try {
            url = (!TextUtils.isEmpty(item.size.original.url ))?item.size.original.url : "";
        }catch (Exception e){
            Log.e(TAG, "error in url \n" + item);
            return "";
        }


        StringBuilder sb = new StringBuilder();

        Log.d(TAG, "adding Image ");
        Log.d(TAG, "caption: " + captioin);
        Log.d(TAG, "alt    : " + alt);
        Log.d(TAG, "url: " + url );

        sb.append("<div style=\"max-height: 430px;\">\n" +
                "<div style=\"padding-bottom:67%;\">\n" +
                "  <img src="+url+">\n" +
                "</div></div>\n" +
                "<div><small><font color='gray'>"+captioin+"</font></small></div>");

        return sb.toString();
    }

    /**
     * Returns "\n" when the tag type or the item list is empty. E.g. tag "ul" with items "a" and
     * "b" gives "\n<ul>\n<li>a</li>\n<li>b</li>\n\n</ul>\n"; items are inserted as raw HTML.
     */
    private static String getListHtml(Y7fddItem.BodyItem_List item){
        String tagType = item.listTagType;
        List<String> items = item.listItems;

        if(TextUtils.isEmpty(tagType) ){
            Log.e(TAG, "listTagType empty");
            return "\n";
        }

        if(items == null || items.size() == 0) {
            Log.e(TAG, "empty list");
            return "\n";
        }

        StringBuilder sb = new StringBuilder();


        sb.append("\n<"+tagType+">\n");
        for(String s : items){
            sb.append("<li>");
            sb.append(s);
            sb.append("</li>");
            sb.append("\n");
        }
        sb.append("\n</"+tagType+">\n");

        return sb.toString();
    }

    /**
     * Always returns the empty string, since authorTxt is never reassigned. A null author or size
     * chain is absorbed by the empty catch.
     */
    private static String getAuthorString(Y7fddItem item){
        String authorTxt = "";
        try {
            Y7fddItem.Author au = item.author;
            String az = au.name;
            String ad = au.title;
            String pu = au.size.original.url;
        }catch (Exception e){

        }
        return authorTxt;
    }

}
