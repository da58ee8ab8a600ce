/*
 * Fills a stock summary view from a gStk quote, and offers small helpers around that view.
 * updateMainMarket looks up each child view by id under the given parent. It writes the ticker and
 * exchange, name, open/high/low, 52-week range, last price and change, and colours them with the
 * shared colours and spans held in WSMApp. The other helpers hide the chart type buttons, show a
 * cached chart bitmap, compare two quotes field by field, and pull a percent-decoded value out of
 * a link's url parameter.
 */
package net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class VUtils {
    public static final long REFRESH_INTERVAL = 6000;
    private static final String TAG = "wsm/" + "VUtils";

    /**
     * Returns without touching the view when parentView or ticker is null. After the
     * ticker/exchange line, every view lookup is used without a null check, so the layout must
     * contain all of those ids.
     */
    public static void updateMainMarket(Context context, View parentView, gStk ticker) {
        if (parentView == null)
            return;

        if (ticker == null)
            return;

        int chgColor;
        // A colour code of chg, in any letter case, selects the high colour; any other value
        // selects the low colour. The chosen colour drives both the indicator strip and the change
        // text.
        if (ticker.get_ccol().equalsIgnoreCase("chg")) {
            chgColor = WSMApp.mChgColorHigh;
        } else {
            chgColor = WSMApp.mChgColorLow;
        }
        TextView tikexview = (TextView) parentView.findViewById(R.id.stock_layout_new_exchg_tik);
        if (tikexview != null) {
            String q = ticker.get_tik();
            // Lower-casing first makes the index prefix check case-insensitive. replaceAll then
            // strips every occurrence of index, so INDEXDJX becomes djx.
            String exchange = "" + ticker.get_e().toLowerCase(Locale.US);
            if (exchange.startsWith("index")) {
                /// Ex: indexNASDAQM
                exchange = exchange.replaceAll("index", "");
            }

            // The trailing space keeps the italic span, which runs from the end of the ticker to
            // the end of the string, over both the separator and the exchange. The ticker itself
            // gets the default colour and bold.
            String codeHTML = q + " " + exchange + " ";
            SpannableStringBuilder ssb = new SpannableStringBuilder(codeHTML);
            ForegroundColorSpan fcsc = new ForegroundColorSpan(WSMApp.mDefColor);
            ssb.setSpan(WSMApp.mSSItalic, q.length(), codeHTML.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.setSpan(fcsc, 0, q.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.setSpan(WSMApp.mSSBold, 0, q.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tikexview.setText(ssb);
        }
        TextView stview = (TextView) parentView.findViewById(R.id.stock_layout_name);
        stview.setText(ticker.get_name());
        stview.setTextColor(WSMApp.mDefColor);
        ((ImageView) parentView.findViewById(R.id.sec_layout_frame_image_indicator))
                .setBackgroundColor(chgColor);
        TextView upview = (TextView) parentView.findViewById(R.id.stock_layout_last_update);
        upview.setText(ticker.get_lt());
        upview.setTextColor(WSMApp.mDefColor);
        ((TextView) parentView.findViewById(R.id.stock_layout_info1h)).setText("O:\nH:\nL:");
        ((TextView) parentView.findViewById(R.id.stock_layout_info2h)).setText("\nH52:\nL52:");
        /// O:, H:, L:
        String info1 = ticker.get_op() + "\n" + ticker.get_hi() + "\n" + ticker.get_lo() + "\n";
        TextView v = (TextView) parentView.findViewById(R.id.stock_layout_info1d);
        v.setText(info1);
        v.setTextColor(WSMApp.mDefColor);
        // The leading newline leaves the first row blank, so H52 and L52 line up with the second
        // and third header rows set above.
        String info2 = "\n" + ticker.get_hi52() + "\n" + ticker.get_lo52() + "\n";
        TextView v2 = (TextView) parentView.findViewById(R.id.stock_layout_info2d);
        v2.setText(info2);
        v2.setTextColor(WSMApp.mDefColor);
        String last = ticker.get_last();
        TextView ltview = ((TextView) parentView.findViewById(R.id.stock_layout_last));
        ltview.setText(last);
        String plast = ticker.get_plast();
        ltview.setTextColor(WSMApp.mDefColor);
        // Null prices become 0, so the equality test and the character comparison below always
        // have strings to work on.
        if (plast == null)
            plast = "0";

        if (last == null)
            last = "0";

        ltview.clearAnimation();
        if (plast.equals(last)) {
            ltview.setTextColor(WSMApp.mDefColor);
        } else {
            // colour the changed tail of the price by the direction of its first changed digit
            int fc = Utils.get_first_change(last, plast);
            // Only a positive index gets a coloured tail, so a change reported at position 0 or
            // below leaves the plain default-coloured text. With last 101.25, plast 101.20 and fc
            // 5, '5' is not below '0', so the final 5 is shown in the high colour.
            if (fc > 0) {
                int col = last.charAt(fc) >= plast.charAt(fc) ?
                        WSMApp.mChgColorHigh :
                        WSMApp.mChgColorLow;
                SpannableStringBuilder ssb = new SpannableStringBuilder(last);
                ForegroundColorSpan fcs = new ForegroundColorSpan(col);
                ssb.setSpan(fcs, fc, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ltview.setText(ssb);
            }
        }
        // Change and change percent are joined with a space and share the colour picked from the
        // colour code.
        String chg = ticker.get_change() + " " + ticker.get_cp();
        TextView v3 = (TextView) parentView.findViewById(R.id.stock_layout_chg);
        v3.setText(chg);
        v3.setTextColor(chgColor);
    }

    public static void updateChartFromCache(Context ctx, final String hash, ImageView imageView) {
        // On a cache miss the ImageView keeps whatever it already shows.
        Bitmap bitmap = ChartTaskUtils.getChartFromCache(ctx, hash);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Hides the seven chart type buttons with GONE so they take no layout space; a null root is
     * ignored.
     */
    public static void removeChartButtons(View root) {
        if (root == null)
            return;


        root.findViewById(R.id.security_layout_chart_type_d)
                .setVisibility(View.GONE);
        root.findViewById(R.id.security_layout_chart_type_w)
                .setVisibility(View.GONE);
        root.findViewById(R.id.security_layout_chart_type_m)
                .setVisibility(View.GONE);
        root.findViewById(R.id.security_layout_chart_type_3m)
                .setVisibility(View.GONE);
        root.findViewById(R.id.security_layout_chart_type_6m)
                .setVisibility(View.GONE);
        root.findViewById(R.id.security_layout_chart_type_y)
                .setVisibility(View.GONE);
        root.findViewById(R.id.security_layout_chart_type_all)
                .setVisibility(View.GONE);
    }

    /**
     * Returns true only when last, previous last, both update-time fields, colour code, ticker and
     * exchange all match ignoring case. Any exception, such as a null field in q1 or a null quote,
     * is swallowed and reported as not equal. Name and price ranges are not compared.
     */
    public static boolean compareGSTK(gStk q1, gStk q2) {
        try {
            if (q1.get_last().equalsIgnoreCase(q2.get_last())) {
                if (q1.get_plast().equalsIgnoreCase(q2.get_plast())) {
                    if (q1.get_lt().equalsIgnoreCase(q2.get_lt())) {
                        if (q1.get_ltt().equalsIgnoreCase(q2.get_ltt())) {
                            if (q1.get_ccol().equalsIgnoreCase(q2.get_ccol())) {
                                if (q1.get_tik().equalsIgnoreCase(q2.get_tik())) {
                                    if (q1.get_e().equalsIgnoreCase(q2.get_e())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the input unchanged when it is null, has no &url= parameter, or its value fails to
     * decode. The value runs to the next & or to the end, so a&url=x%20y&b=1 yields x y.
     */
    public static String getUrlFromLink(String fs) {
        String url = fs;
        if (url == null)
            return fs;

        int i = url.indexOf("&url=");
        if (i < 0)
            return fs;
        url = url.substring(i + "&url=".length());
        i = url.indexOf('&');
        if (i < 0)
            i = url.length();
        url = url.substring(0, i);
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return fs;
    }
}
