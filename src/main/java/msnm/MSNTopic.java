/*
 * Gson model for one news item, plus a Volley request that fetches a JSON array of items and
 * delivers it re-serialized newest first. parseNetworkResponse decodes the body as UTF-8 and hands
 * it to parse_network_response. That method reads a list via list_type, sorts it with comparator
 * on PublishTimeRaw and writes it back as a JSON string. Cache metadata comes from the network
 * reply's headers. getPublishDateUTCMilli separately extracts a millisecond value from PbTmStp.
 */
package msnm;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSNTopic {
    /**
     * Carries the element type of ArrayList<MSNTopic>, which Gson cannot recover from a raw List
     * class because of type erasure.
     */
    public static final Type list_type = new TypeToken<ArrayList<MSNTopic>>(){}.getType();
    /**
     * Orders newest first because o2 is compared with o1, so a larger PublishTimeRaw sorts
     * earlier, e.g. 200 before 100. A null element throws inside and is treated as equal.
     */
    public static final Comparator<MSNTopic> comparator = new Comparator<MSNTopic>() {
        @Override
        public int compare(MSNTopic o1, MSNTopic o2) {
            try {
                return Long.compare(o2.getPublishTimeRaw(), o1.getPublishTimeRaw());
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    };

    /**
     * Volley hands the listener a string holding the sorted list re-encoded as JSON, not parsed
     * objects.
     */
    public static class MNewsRequest extends StringRequest {
        /**
         * Passed on to parse_network_response with each reply.
         */
        private String tk = "";

        public MNewsRequest(String c, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            this.tk = c;
        }

        /**
         * One Gson instance per request, used for both reading and writing.
         */
        Gson gson = new Gson();

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse netR) {
            try {
                String json;
                // Both branches decode the bytes as UTF-8; only the second can throw
                // UnsupportedEncodingException.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    json = new String(netR.data, StandardCharsets.UTF_8);
                } else {
                    json = new String(netR.data, "UTF-8");
                }

                return Response.success(parse_network_response(tk, json),
                        HttpHeaderParser.parseCacheHeaders(netR));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }

        /**
         * If parsing throws, the empty list is kept and "[]" is returned. An empty body makes
         * fromJson return null, which is replaced by an empty list, so the result is "[]".
         */
        private String parse_network_response(String tk, String response) {
            List<MSNTopic> list = new ArrayList<>();
            try {
                list = gson.fromJson(response, list_type);
                if (list == null)
                    list = new ArrayList<>();
                // Sorting happens before re-encoding, so the delivered JSON is ordered newest
                // first.
                Collections.sort(list, comparator);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return gson.toJson(list, list_type);
        }
    }


    @SerializedName("ArticleId")
    private String ArticleId;
    @SerializedName("ArticleUrl")
    private String ArticleUrl;
    @SerializedName("PublishTime")
    private String PublishTime;
    @SerializedName("Source")
    private String Source;
    @SerializedName("Thumbnail")
    private Image Thumbnail;
    @SerializedName("Title")
    private String Title;
    @SerializedName("LtUpDtTm")
    private String LtUpDtTm;
    @SerializedName("PbTmStp")
    private String PbTmStp;
    @SerializedName("ProviderLogoUrl")
    private String ProviderLogoUrl;
    /**
     * Sort key for comparator. When the JSON lacks it, the value stays 0 and the item sorts after
     * any positive value.
     */
    @SerializedName("PublishTimeRaw")
    private long PublishTimeRaw;
    @SerializedName("Snippet")
    private String Snippet;

    public String getArticleId() {
        return ArticleId;
    }

    public void setArticleId(String articleId) {
        ArticleId = articleId;
    }

    public String getArticleUrl() {
        return ArticleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        ArticleUrl = articleUrl;
    }

    public String getPublishTime() {
        return PublishTime;
    }

    public void setPublishTime(String publishTime) {
        PublishTime = publishTime;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public Image getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(Image thumbnail) {
        Thumbnail = thumbnail;
    }

    /**
     * Builds a new Image, and the second argument becomes its Weidth.
     */
    public void setThumbnail(int height, int weight, String url) {
        Thumbnail = new Image(height, weight, url);
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getLtUpDtTm() {
        return LtUpDtTm;
    }

    public void setLtUpDtTm(String ltUpDtTm) {
        LtUpDtTm = ltUpDtTm;
    }

    public String getPbTmStp() {
        return PbTmStp;
    }

    public void setPbTmStp(String pbTmStp) {
        PbTmStp = pbTmStp;
    }

    public String getProviderLogoUrl() {
        return ProviderLogoUrl;
    }

    public void setProviderLogoUrl(String providerLogoUrl) {
        ProviderLogoUrl = providerLogoUrl;
    }

    public long getPublishTimeRaw() {
        return PublishTimeRaw;
    }

    public void setPublishTimeRaw(long publishTimeRaw) {
        PublishTimeRaw = publishTimeRaw;
    }

    public String getSnippet() {
        return Snippet;
    }

    public void setSnippet(String snippet) {
        Snippet = snippet;
    }

    public long getPublishDateUTCMilli() {
        // expects "/Date(<millis><offset>)/" and drops the 5-character offset
        Pattern ptn = Pattern.compile("^/Date\\([0-9\\+-]*\\)/$");
        DecimalFormat nf = new DecimalFormat("#00.###");
        String ltd = getPbTmStp();
        // PbTmStp must be non-null, since it goes straight to the matcher. Text that fails the
        // pattern returns 0.
        Matcher mchr = ptn.matcher(ltd);
        long time = 0;
        if (!mchr.matches())
            return time;

        String ts;
        try {
            // Traced: /Date(1500+0000)/ cuts to 1500. /Date(1500)/ gives an end index before the
            // start, so the catch returns 0.
            ts = ltd.substring(ltd.indexOf("(") + 1,
                    ltd.indexOf(")") - 5);
            time = Long.parseLong(ts);
        } catch (Exception e) {
            time = 0;
        }

        return time;
    }

    @Override
    public String toString() {
        // Returns this object as Gson JSON, keyed by the annotated names.
        return new Gson().toJson(this, this.getClass());
    }

    /**
     * Non-static inner class, so creating one with new needs an enclosing MSNTopic, as
     * setThumbnail does.
     */
    public class Image {
        @SerializedName("Height")
        private int Height;
        @SerializedName("Weidth")
        private int Weidth;
        @SerializedName("Url")
        private String Url;

        public Image() {

        }

        public Image(int height, int weidth, String url) {
            Height = height;
            Weidth = weidth;
            Url = url;
        }

        public int getHeight() {
            return Height;
        }

        public void setHeight(int height) {
            Height = height;
        }

        public int getWeidth() {
            return Weidth;
        }

        public void setWeidth(int weidth) {
            Weidth = weidth;
        }

        public String getUrl() {
            return Url;
        }

        public void setUrl(String url) {
            Url = url;
        }
    }
}
