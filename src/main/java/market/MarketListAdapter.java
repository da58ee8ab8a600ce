/*
 * Shows one RecyclerView row per enabled market, in the order of MarketUtils.MarketListAll. The
 * constructor builds the markets list and a matching headerRequired list once, from
 * MarketUtils.getMarketEnabled, and neither is rebuilt afterwards. Each bind finds the market's
 * quote in runningList by ticker, so markets fixes the row count and order while runningList
 * supplies the data. Row clicks go to MarketListeners together with the row's current adapter
 * position.
 */
package market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;

import net.ChartTaskUtils;
import net.Utils;

public class MarketListAdapter extends RecyclerView.Adapter<MarketListAdapter.ViewHolder> {

    private static final String TAG = "wsm/" + MarketListAdapter.class.getSimpleName();
    private Context context;
    private List<gStk> runningList = new ArrayList<>();
    private List<Market> markets = new ArrayList<>();
    private List< Boolean> headerRequired = new ArrayList<>();
    private boolean landscape = false;
    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan fcs_low;
    private final StyleSpan italicSpan;
    private final ForegroundColorSpan defaultColorSpan;
    /**
     * Must be non-null, because the click handler calls it without a check.
     */
    private MarketListeners listeners;

    public interface  MarketListeners {
        public void onClicked(int listType, int position, boolean active);
    }
    /**
     * runningList is kept by reference, so quotes changed in that same list appear at the next
     * bind.
     */
    public MarketListAdapter(Context ctx, List<gStk> runningList, boolean landscape, MarketListeners listeners)
    {
        this.context = ctx;
        this.runningList = runningList;
        getMarketHeaders();
        this.landscape = landscape;
        this.listeners =listeners;
        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        fcs_low = new ForegroundColorSpan(WSMApp.mChgColorLow);
        italicSpan = new StyleSpan(Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stock_row_header, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Headers appear only in portrait, and the landscape layout hides every one. The text is
        // the group's name from MarketUtils.MGROUPS, indexed by the market's group.
        if(!landscape && headerRequired.get(position))
            {
                holder.headerRow.setVisibility(View.VISIBLE);
                int market_index = markets.get (position).getGroup ();
                holder.headerRow.setText( MarketUtils.MGROUPS[market_index]);
            }
        else
            {
                holder.headerRow.setVisibility(View.GONE);
            }
        // Row data is looked up by the market's ticker, not by position in runningList.
        gStk stockItem = Utils.getItemFromList(runningList, markets.get (position).getTicker());
        int color1;
        if(stockItem.get_ccol().contentEquals("chg"))
            color1= WSMApp.mChgColorHigh;
        else
            color1= WSMApp.mChgColorLow;

        holder.indicator.setBackgroundColor(color1);
        holder.sCname.setText(stockItem.get_name());
        holder.sCname2.setText("O: " +stockItem.get_op()+"\n"+"L: "+stockItem.get_lo()+" H: "+stockItem.get_hi()+"\n"+stockItem.get_lt());
        holder.sCname2.setTextColor(WSMApp.mDefColor);
        String plast = stockItem.get_plast();
        if(plast == null)
        {
            plast = "0";
        }
        String last = stockItem.get_last();
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(stockItem.get_last());
        if (plast.equals(last))
            {
                holder.lastP.setTextColor(WSMApp.mDefColor);
            }
        else
            {
                // Highlighting runs from the returned index to the end of the string. It uses the
                // high colour when the new character is not lower than the old one and the low
                // colour otherwise. An index of 0 or below leaves the price plain.
                int idx_first_change=Utils.get_first_change(last, plast);
                if(idx_first_change > 0)
                {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(last);

                    if(last.charAt(idx_first_change)>=plast.charAt(idx_first_change))
                    {
                        ssb.setSpan(fcs_high, idx_first_change, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    else
                    {
                        ssb.setSpan(fcs_low, idx_first_change, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.lastP.setText(ssb);
                }
            }
        holder.cpChg.setText(stockItem.get_change()+ " ("+stockItem.get_cp()+ " %)");
        holder.cpChg.setTextColor(color1);
        // Only a cached chart is used. A null result shows the chart placeholder.
        Bitmap bitmap1 = ChartTaskUtils.getSmallChartFromCache (context, stockItem.get_tik (), stockItem.get_e ());
        if ( bitmap1 != null)
            {
                holder.grph.setImageBitmap(bitmap1);
            }
        else
            {
                // The placeholder is set explicitly so a recycled holder never keeps another
                // market's chart.
                holder.grph.setImageResource(R.drawable.chart);
            }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so the reported position stays right
                // after rows move. The list type 0 and the active flag true are fixed for this
                // adapter.
                listeners.onClicked(0, holder.getAdapterPosition (), true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return markets.size();
    }

    /**
     * Keeps each MarketListAll entry whose enabled flag is true, and logs and skips entries past
     * the end of the enabled array. The first row always gets a header, and each later row gets
     * one only when its group differs from the row before, so groups [0, 0, 1] give [true, false,
     * true]. With no enabled market, headerRequired still holds its single true while markets is
     * empty.
     */
    private void getMarketHeaders()
    {
        boolean[] enabled = MarketUtils.getMarketEnabled(context);
        for(int i=0;i<MarketUtils.MarketListAll.length;i++)
        {
            if(i >= enabled.length ) {
                       Log.e(TAG, "getMarketHeaders: i="+i+"enabled.length="+enabled.length+",  continue ...");
                       continue;
                    }
            if(enabled[i])
            {
                markets.add(MarketUtils.MarketListAll[i]);
            }
        }
        headerRequired.add(true);
        for(int i = 1; i < markets.size(); i++)
        {
            headerRequired.add(markets.get(i).getGroup() != markets.get(i-1).getGroup());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView headerRow;
        public final ImageView indicator;
        public final TextView lastP;
        public final TextView cpChg;
        public final ImageView grph;
        public final TextView  sCname;
        public final TextView  sCname2;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            headerRow = (TextView) view.findViewById(R.id.stock_row_header_text);
            indicator = view.findViewById(R.id.frame_image_indicator);
            lastP = (TextView) view.findViewById(R.id.test_lastp);
            cpChg = (TextView) view.findViewById(R.id.test_chg);
            grph  = (ImageView) view.findViewById(R.id.frame_image);
            sCname = (TextView) view.findViewById(R.id.test_tkr);
            sCname2 = (TextView) view.findViewById(R.id.test_exc);
        }
    }
}
