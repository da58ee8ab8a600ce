/*
 * Binds watch-list stock quotes to RecyclerView rows. Each row shows the name, a bell icon when an
 * active price alert exists, the ticker followed by its exchange in italics, the open, low and
 * high prices, a last price tinted from its first changed character, the change and percent, and a
 * cached chart. Alerts are loaded once in the constructor, and the icon test compares each row's
 * ticker and exchange against that snapshot. Clicks and long clicks pass the list id given at
 * construction to a listener.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.AlertUtils;
import net.ChartTaskUtils;
import net.Utils;

public class FragmentWatchListRAdapter extends RecyclerView.Adapter<FragmentWatchListRAdapter.ViewHolder> {

    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan fcs_low;
    /**
     * Italic style for the exchange suffix, paired with fcs1 so the suffix appears in the default
     * colour.
     */
    private final StyleSpan is;
    private final ForegroundColorSpan fcs1;
    /**
     * Identifies which watch list this adapter serves; it is passed back unchanged in every click
     * and long-click callback.
     */
    private final int list_id;
    private WatchListeners listeners;
    private List<gStk> watchList = new ArrayList<>();
    /**
     * A snapshot of alerts taken at construction; alerts added or toggled later show up only after
     * a new adapter is built.
     */
    private List<ClsAlert> listAllAlerts = new ArrayList<>();
    private Context context;
    private final Drawable alertIcon;


    public FragmentWatchListRAdapter(Context context, List<gStk> watchList,
                                     int list_id, WatchListeners listeners) {
        this.context = context;
        this.list_id = list_id;
        this.watchList = watchList;
        this.listeners = listeners;
        // Loading the alerts here means each bind scans memory rather than reloading them.
        this.listAllAlerts = AlertUtils.GetAlertList(context);
        this.alertIcon = ContextCompat.getDrawable(context, R.drawable.ic_notifications_white_18dp);

        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        fcs_low = new ForegroundColorSpan(WSMApp.mChgColorLow);
        is = new StyleSpan(Typeface.ITALIC);
        fcs1 = new ForegroundColorSpan(WSMApp.mDefColor);
    }

    public interface WatchListeners {
        /**
         * isMarketSearch is always false from this adapter, which lets a listener tell these
         * clicks apart from market-list clicks.
         */
        void onClicked(int resource_id, int position, boolean isMarketSearch);

        /**
         * Reports only the list id, not the row position.
         */
        void onLongClicked(int resource_id);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public gStk mgStk;
        public final TextView scriptName;
        public final ImageView indicator;
        public final TextView sCname;
        public final TextView sCname2;
        public final TextView lastP;
        public final TextView cpChg;
        public final ImageView grph;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            indicator = view.findViewById(R.id.frame_image_indicator);
            scriptName = view.findViewById(R.id.stock_Row_withname_name);
            lastP = view.findViewById(R.id.test_lastp);
            cpChg = view.findViewById(R.id.test_chg);
            sCname = view.findViewById(R.id.test_tkr);
            sCname2 = view.findViewById(R.id.test_exc);
            grph = view.findViewById(R.id.frame_image);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stock_row_with_ticker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindViewHolderWithData(watchList.get(position), holder, position);

    }

    @Override
    public int getItemCount() {
        return watchList.size();
    }

    /**
     * Linear scan of the alert snapshot that ignores case on both ticker and exchange. The first
     * alert that matches and is active returns true, so an inactive match is skipped and the
     * search goes on.
     */
    private boolean checkActiveAlert(String tkr, String exc) {

        // true if an active alert exists for this ticker and exchange

        ClsAlert c;
        String tx, tx2;

        for (int i = 0; i < listAllAlerts.size(); i++) {
            c = listAllAlerts.get(i);
            tx = c.getTkr();
            tx2 = c.getExchg();
            if (tx.compareToIgnoreCase(tkr) == 0
                    && tx2.compareToIgnoreCase(exc) == 0 && c.isActive()) {
                return true;
            }
        }
        return false;
    }

    private void bindViewHolderWithData(final gStk mgStk, final ViewHolder holder, final int position) {
        holder.mgStk = mgStk;

        int chgcolor;
        if (mgStk.get_ccol().contentEquals("chg"))
            chgcolor = WSMApp.mChgColorHigh;
        else
            chgcolor = WSMApp.mChgColorLow;
        holder.indicator.setBackgroundColor(chgcolor);

        holder.scriptName.setText(mgStk.get_name());
// show the exchange after the symbol in italics
        String s = mgStk.get_tik() + (" " + mgStk.get_e() + " ").toLowerCase(Locale.US);
        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        ssb.setSpan(is, mgStk.get_tik().length(), s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(fcs1, mgStk.get_tik().length(), s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        holder.sCname.setText(ssb);
        if (checkActiveAlert(mgStk.get_tik(), mgStk.get_e())) {
            // The alert icon sits on the right of the name. The else branch clears it because
            // recycled holders may carry an icon from another row.
            holder.scriptName.setCompoundDrawablesWithIntrinsicBounds(null, null, alertIcon, null);

        } else {
            holder.scriptName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
// open high low
        s = "O: " + mgStk.get_op() + "\nL: " + mgStk.get_lo()
                + " H: " + mgStk.get_hi() + "\n" + mgStk.get_lt();
        holder.sCname2.setText(s);
        holder.sCname2.setTextColor(WSMApp.mDefColor);
//======== highlight price change ==================
        String tx = mgStk.get_plast();
        // With no previous price, "0" is used, so any real last price counts as changed.
        if (tx == null) tx = "0";
        String tx2 = mgStk.get_last();
        // The colour and plain text are reset first so a recycled row drops any earlier highlight.
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(mgStk.get_last());

        if (tx.equals(tx2)) {
            holder.lastP.setTextColor(WSMApp.mDefColor);
        } else {

            // Only a returned index above 0 tints the price. Comparing the characters at that
            // index picks the colour: a greater or equal new character uses the high span from
            // there to the end.
            int dpos = Utils.get_first_change(tx2, tx);

            if (dpos > 0) {
                ssb = new SpannableStringBuilder(tx2);
                if (tx2.charAt(dpos) >= tx.charAt(dpos)) {
                    ssb.setSpan(fcs_high, dpos, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else
                    ssb.setSpan(fcs_low, dpos, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.lastP.setText(ssb);
            }
        }

// =========================================================
        s = mgStk.get_change() + " (" + mgStk.get_cp() + " %)";

        holder.cpChg.setText(s);
        holder.cpChg.setTextColor(chgcolor);

        // loading  graphics
        Bitmap bmp = ChartTaskUtils.getSmallChartFromCache(context, mgStk.get_tik(), mgStk.get_e());
        if (bmp != null) {
            holder.grph.setImageBitmap(bmp);
        } else {
            // Falls back to the placeholder chart so a recycled row never keeps another ticker's
            // bitmap.
            holder.grph.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chart));
        }

        // The position is captured at bind time, so the callback gets the index the row held when
        // bound.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listeners != null)
                    listeners.onClicked(list_id, position, false);
            }
        });
        // Returning true consumes the long press, so a normal click does not also fire.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listeners != null) {
                    listeners.onLongClicked(list_id);
                }
                return true;
            }
        });

    }

    /**
     * Returns the quote at an adapter position, using the same indexing as getItemCount.
     */
    public gStk getValueAt(int position) {
        return watchList.get(position);
    }


}
