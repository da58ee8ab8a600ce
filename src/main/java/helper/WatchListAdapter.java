/*
 * Shows a watch list of tickers in a RecyclerView. For each row it looks up the live quote by
 * ticker in the app's running list and draws the name, exchange, open, low, high, time, last
 * price, change and a small chart. Active alerts are loaded once in the constructor and searched
 * on each bind to put a bell icon beside matching names. The last price is compared with a per-row
 * reference value, and only its changed tail is colored up or down. Clicks and long clicks go to
 * the WatchListeners given at construction, tagged with list_id.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.List;
import java.util.Locale;

import net.AlertUtils;
import net.GraphObj;
import net.Utils;

public class WatchListAdapter extends RecyclerView.Adapter<WatchListAdapter.ViewHolder> {

    private final static String TAG = "wsm/" + "WatchListAdapter";
    /**
     * Row keys: position i binds the quote found for tickers.get(i), and the item count follows
     * this list's size.
     */
    private final List<String> tickers;
    /**
     * Optional reference prices indexed like tickers. An empty entry, an index past the end or any
     * failing lookup falls back to the quote's previous last price.
     */
    private final List<String> mCompareValues;
    private final WatchListeners listeners;
    private final int list_id;
    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan fcs_low;
    private final StyleSpan italicSpan;
    private final ForegroundColorSpan defaultColorSpan;
    /**
     * Snapshot taken at construction; alerts changed later show up only after a new adapter is
     * built.
     */
    private final List<ClsAlert> listAllAlerts;
    private final Drawable alertIcon;

    public WatchListAdapter(Context c, int list_id,
                            List<String> list, List<String> compare_values,
                            WatchListeners listeners) {
        this.list_id = list_id;
        this.tickers = list;
        this.mCompareValues = compare_values;
        this.listeners = listeners;
        this.alertIcon = ContextCompat.getDrawable(WSMApp.getAppContext(), R.drawable.ic_notifications_white_18dp);
        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        fcs_low = new ForegroundColorSpan(WSMApp.mChgColorLow);
        italicSpan = new StyleSpan(Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
        listAllAlerts = AlertUtils.GetAlertList(WSMApp.getAppContext());
        // removeIf needs API 24. On older versions inactive alerts stay in the list, and
        // checkActiveAlert still skips them through its isActive check.
        if (Build.VERSION.SDK_INT >= 24) {
            listAllAlerts.removeIf(alert -> !alert.isActive());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup view_group, int i) {
        View view = LayoutInflater.from(view_group.getContext())
                .inflate(R.layout.stock_row_with_ticker, view_group, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vg, int i) {
        gStk q = Utils.getItemFromList(WSMApp.maRunningList, tickers.get(i));
        int chg_color = WSMApp.mChgColorLow;
        if (q.get_ccol().contentEquals("chg")) {
            chg_color = WSMApp.mChgColorHigh;
        }
        vg.indicator.setBackgroundColor(chg_color);
        vg.scriptName.setText(q.get_name());
        String tik = q.get_tik();
        // Only the exchange part is lowercased: ticker "AAPL" and exchange "NASDAQ" give "AAPL
        // nasdaq ", and the spans below run from index 4 to the end.
        String dta = tik + (" " + q.get_e() + " ").toLowerCase(Locale.US);
        SpannableStringBuilder sb = new SpannableStringBuilder(dta);
        sb.setSpan(italicSpan, tik.length(), dta.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(defaultColorSpan, tik.length(), dta.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        vg.sCname.setText(sb);

        Context context = vg.grph.getContext();
        boolean isAlertActive = checkActiveAlert(q.get_tik(), q.get_e());
        // Both branches set the drawables, so a recycled row that had the icon loses it when this
        // ticker has no active alert.
        if (isAlertActive) {
            vg.scriptName.setCompoundDrawablesWithIntrinsicBounds(null, null, alertIcon, null);
        } else {
            vg.scriptName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        String ohl = "";
        ohl += "O: " + q.get_op() + "\n";
        ohl += "L: " + q.get_lo() + " H: " + q.get_hi() + "\n";
        ohl += q.get_lt();
        vg.sCname2.setText(ohl);
        vg.sCname2.setTextColor(WSMApp.mDefColor);

        // The reference starts as the previous last price and is replaced by this row's compare
        // value when one is present and not empty.
        String compare_to = q.get_plast();
        try {
            compare_to = mCompareValues.get(i);
            if (TextUtils.isEmpty(compare_to)) {
                compare_to = q.get_plast();
            }
        } catch (Exception e) {
            Log.e(TAG, e + "", e);
        }
        // Ensures equals below always has a non-null reference string.
        if (compare_to == null) compare_to = "0";
        String current_value = q.get_last();

        vg.lastP.setTextColor(WSMApp.mDefColor);
        vg.lastP.setText(q.get_last());
        // Equal strings keep the default color set just above.
        if (compare_to.equals(current_value)) {
            vg.lastP.setTextColor(WSMApp.mDefColor);
        } else {
            int fchg = Utils.get_first_change(current_value, compare_to);
            // Only a positive fchg colors anything; 0 or less leaves plain text. If it returns 5
            // for "123.45" against "123.40", '5' is not below '0', so the high span colors "5".
            if (fchg > 0) {
                SpannableStringBuilder sbLast = new SpannableStringBuilder(current_value);
                // Compares the single characters at fchg; an equal character also picks the high
                // span.
                if (current_value.charAt(fchg) >= compare_to.charAt(fchg)) {
                    sbLast.setSpan(fcs_high, fchg, sbLast.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    sbLast.setSpan(fcs_low, fchg, sbLast.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                vg.lastP.setText(sbLast);
            }
        }

        String chg = q.get_change() + " " + q.get_cp();
        vg.cpChg.setText(chg);
        vg.cpChg.setTextColor(chg_color);

        // A null bitmap falls back to the static chart drawable, so a recycled row does not keep
        // another ticker's graph.
        Bitmap g = GraphObj.GetGraph(context, q);
        if (g != null) {
            vg.grph.setImageBitmap(g);
        } else {
            vg.grph.setImageDrawable(ContextCompat.getDrawable(vg.grph.getContext(), R.drawable.chart));
        }
    }

    private boolean checkActiveAlert(String tik, String exch) {
        for (int i = 0; i < this.listAllAlerts.size(); i++) {
            ClsAlert a = this.listAllAlerts.get(i);
            String tkr = a.getTkr();
            String exc = a.getExchg();
            // Ticker and exchange must both match, ignoring case; the first active match ends the
            // scan.
            if (tkr.compareToIgnoreCase(tik) == 0 && exc.compareToIgnoreCase(exch) == 0) {
                if (a.isActive())
                    return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return tickers.size();
    }

    public interface WatchListeners {
        void onClicked(final int list_id, final int item_pos, final boolean isLongClick);

        void onLongClicked(final int list_id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final View mView;
        public final TextView scriptName;
        public final TextView sCname;
        public final TextView sCname2;
        public final TextView lastP;
        public final TextView cpChg;
        public final ImageView grph;
        public final ImageView indicator;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            indicator = (ImageView) v.findViewById(R.id.frame_image_indicator);
            scriptName = (TextView) v.findViewById(R.id.stock_Row_withname_name);
            lastP = (TextView) v.findViewById(R.id.test_lastp);
            cpChg = (TextView) v.findViewById(R.id.test_chg);
            sCname = (TextView) v.findViewById(R.id.test_tkr);
            sCname2 = (TextView) v.findViewById(R.id.test_exc);
            grph = (ImageView) v.findViewById(R.id.frame_image);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listeners != null) {
                // Clicks report isLongClick as false; long presses go to onLongClicked instead,
                // which carries only list_id and no position.
                listeners.onClicked(list_id, getAdapterPosition(), false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listeners != null) {
                listeners.onLongClicked(list_id);
                // Returning true consumes the long press, so no ordinary click follows it; without
                // listeners the method returns false and the press is not consumed.
                return true;
            }
            return false;
        }
    }
}
