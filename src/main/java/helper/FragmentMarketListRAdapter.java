/*
 * Binds stock quotes to rows of a market list, one row per quote, in a RecyclerView. Each bind
 * fills the ticker name, the open, low and high prices and time, the last price, the change and
 * percent, and a small cached chart. The last price is tinted from the first changed character
 * onward. In portrait, a group header can appear above a row, driven by the headerRequired and
 * markets lists, which are read at the same position as the quote list.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;

import market.Market;
import market.MarketUtils;

import net.ChartTaskUtils;
import net.Utils;

public class FragmentMarketListRAdapter extends RecyclerView.Adapter<FragmentMarketListRAdapter.ViewHolder> {


    /**
     * Holds the rows to show; its size is the item count, and it sets which indices are valid in
     * headerRequired and markets.
     */
    private List<gStk> watchList = new ArrayList<>();
    private List<Market> markets = new ArrayList<>();
    /**
     * One flag per row telling whether a group header goes above that row; read by position only
     * in portrait mode.
     */
    private List<Boolean> headerRequired;
    private Context context;
    /**
     * When true, headers are never shown and neither markets nor headerRequired is read.
     */
    private boolean landscape;


    /**
     * Colours are taken from WSMApp once, here, so a later change to those statics reaches the
     * spans only through a new adapter.
     */
    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan fcs_low;
    private FragmentMarketListRAdapter.WatchListeners listeners;


    public FragmentMarketListRAdapter(Context context, List<gStk> watchList,
                                      List<Market> markets, boolean landscape,
                                      List<Boolean> headersRequired, FragmentMarketListRAdapter.WatchListeners listeners) {
        this.context = context;
        this.watchList = watchList;
        this.listeners = listeners;
        this.landscape = landscape;
        this.headerRequired = headersRequired;
        this.markets = markets;
        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        fcs_low = new ForegroundColorSpan(WSMApp.mChgColorLow);

    }

    public interface WatchListeners {
        /**
         * isMarketList tells the listener the click came from this market list; this adapter
         * always passes resource_id 0.
         */
        void onClicked(int resource_id, int position, boolean isMarketList);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same header-capable layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stock_row_header, parent, false);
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
     * Appends each enabled market in MarketListAll order, then one header flag per market: the
     * first is always true, and each later one is true when its group differs from the previous
     * one. For example, groups 0,0,1 give true,false,true. It appends and does not clear, and if
     * no market is enabled it still adds a single true.
     */
    private void getMarketHeaders() {

        boolean[] marketOffset = MarketUtils.getMarketEnabled(context);
        int i;
        for (i = 0; i < MarketUtils.MarketListAll.length; i++) {
            // An index past the end of the enabled array counts as disabled.
            if (i < marketOffset.length && marketOffset[i])
                markets.add(MarketUtils.MarketListAll[i]);
        }
        headerRequired.add(true);
        for (i = 1; i < markets.size(); i++) {
            headerRequired.add(markets.get(i).getGroup() != markets.get(i - 1).getGroup());
        }
    }


    private void bindViewHolderWithData(final gStk mgStk, final ViewHolder holder, final int position) {


        // The holder keeps the quote it shows so later code can read it from the view holder.
        holder.mgStk = mgStk;
        //========= group headers only in portrait mode =================

        if (landscape || !headerRequired.get(position)) {
            // The visibility is set on every bind because holders are recycled and may still show
            // a header from an earlier row.
            holder.headerRow.setVisibility(View.GONE);
        } else {
            holder.headerRow.setVisibility(View.VISIBLE);
            // The market's group number indexes MGROUPS for the header label, so it has to be a
            // valid index into that array.
            holder.headerRow.setText(MarketUtils.MGROUPS[markets.get(position).getGroup()]);
        }

        //=====================================================


        int chgcolor;
        // Only a colour tag equal to "chg" gives the high colour; any other value gives the low
        // one.
        if (mgStk.get_ccol().contentEquals("chg")) chgcolor = WSMApp.mChgColorHigh;
        else chgcolor = WSMApp.mChgColorLow;
        holder.indicator.setBackgroundColor(chgcolor);
        holder.sCname.setText(mgStk.get_name());

// open high low
        String s = "O: " + mgStk.get_op() + "\nL: " + mgStk.get_lo()
                + " H: " + mgStk.get_hi() + "\n" + mgStk.get_lt();
        holder.sCname2.setText(s);
        holder.sCname2.setTextColor(WSMApp.mDefColor);
//======== highlight price change ==================
        String tx = mgStk.get_plast();
        // With no previous price, "0" is used, so any real last price counts as changed.
        if (tx == null) tx = "0";
        String tx2 = mgStk.get_last();
        // The default colour and plain text are set first so a recycled row loses any earlier
        // highlight when the price has not changed.
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(mgStk.get_last());


        if (tx.equals(tx2)) {
            holder.lastP.setTextColor(WSMApp.mDefColor);
        } else {

            // Only a returned index above 0 tints the price; otherwise the plain text set above
            // stays. If it returns 4 for "101.40" against "101.25", '4' is at least '2', so ".40"
            // gets the high colour from index 4 to the end.
            int dpos = Utils.get_first_change(tx2, tx);

            if (dpos > 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(tx2);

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


        Bitmap bmp = ChartTaskUtils.getSmallChartFromCache(context, mgStk.get_tik(),
                mgStk.get_e());
        // A recycled row is reset to the placeholder chart when no cached bitmap exists, so an old
        // ticker's chart does not linger.
        if (bmp != null) {
            holder.grph.setImageBitmap(bmp);
        } else {
            holder.grph.setImageResource(R.drawable.chart);
        }

        // The position is captured when the row is bound, so the listener gets the index the row
        // had at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listeners != null)
                    listeners.onClicked(0, position, true);
            }
        });

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public gStk mgStk;
        public final TextView headerRow;
        public final ImageView indicator;
        public final TextView sCname;
        public final TextView sCname2;
        public final TextView lastP;
        public final TextView cpChg;
        public final ImageView grph;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            headerRow = view.findViewById(R.id.stock_row_header_text);
            indicator = view.findViewById(R.id.frame_image_indicator);
            lastP = view.findViewById(R.id.test_lastp);
            cpChg = view.findViewById(R.id.test_chg);
            sCname = view.findViewById(R.id.test_tkr);
            sCname2 = view.findViewById(R.id.test_exc);
            grph = view.findViewById(R.id.frame_image);
        }
    }
}
