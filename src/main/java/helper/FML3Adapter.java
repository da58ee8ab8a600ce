/*
 * RecyclerView adapter for a mixed market list in which each item's type field chooses the row:
 * group headers, single stock rows, add-on rows, and commodities or crypto rows that each hold a
 * nested three-column grid. onCreateViewHolder inflates a layout for each type and takes the inner
 * grid adapters from the FML3ACallback. onBindViewHolder binds only headers and stock rows, and
 * stock rows are filled by populate_marketlist_view. Change colors come from the WSMApp settings
 * read when the adapter is built.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.FragmentMarketList3;
import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.GraphObj;
import net.Utils;

public class FML3Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "wsm/FML3A";
    private final Context context;
    /**
     * Backing list shared with the caller; getItemCount, getItemViewType and onBindViewHolder all
     * read it by position, so the caller must notify the adapter after changing it.
     */
    private final List<FragmentMarketList3.FML3Items> recyclerViewItems;
    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan fcs_low;
    /**
     * Supplies the inner adapters whenever a commodities or crypto row is created.
     */
    private FML3ACallback callback;
    private Map<String, String> mPLastValues = new HashMap<>();
    private long total_time = 0;
    private long total_count = 0;
    private long total_max = 0;
    private long total_min = 999999999;

    public FML3Adapter(Context context, List<FragmentMarketList3.FML3Items> recyclerViewItems, FML3ACallback callback) {

        this.context = context;
        this.recyclerViewItems = recyclerViewItems;
        this.callback = callback;

        // Built once from the current WSMApp colors and reused for every bound stock row.
        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        fcs_low = new ForegroundColorSpan(WSMApp.mChgColorLow);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Types without a case here, such as UNKNOWN, Y7STK and SUBLIST_ITEMS, leave holder null.
        switch (viewType) {
            case FML3Adapter.ITEM_TYPE.GROUP_HEADER:
                View header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_header_with_controls, parent, false);
                holder = new GroupHeaderHolder(header);
                break;
            case FML3Adapter.ITEM_TYPE.GSTK:
                View gstk = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.stock_row_header, parent, false);
                holder = new GstkHolder(gstk);
                break;
            // The row is a full-width, wrap-height nested RecyclerView laid out as a three-column
            // grid; setHasFixedSize tells it that adapter changes won't alter its own size. Its
            // content comes only from the callback's adapter, so this adapter never binds it.
            case FML3Adapter.ITEM_TYPE.US_COMMODITIES: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_stock_list, parent, false);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                view.setBackgroundResource(R.drawable.stock_background_normal);
                RecyclerView recyclerView = view.findViewById(R.id.stock_list_recyclerview);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new GridLayoutManager(parent.getContext(), 3));

                recyclerView.setAdapter(callback.getComoAdapter());
                holder = new USCommoditiesHolder(view);
                break;
            }
            // Built the same way as the commodities row but with the crypto adapter; it reuses
            // USCommoditiesHolder because that holder keeps no views.
            case FML3Adapter.ITEM_TYPE.CRYPTO: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_stock_list, parent, false);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                view.setBackgroundResource(R.drawable.stock_background_normal);
                RecyclerView recyclerView = view.findViewById(R.id.stock_list_recyclerview);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new GridLayoutManager(parent.getContext(), 3));

                recyclerView.setAdapter(callback.getCryptoAdapter());
                holder = new USCommoditiesHolder(view);
                break;
            }
            // The add-on row is inflated here but gets no binding in onBindViewHolder.
            case FML3Adapter.ITEM_TYPE.GROUP_ADD_ITEMS: {
                View y7s = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.market_item_additional, parent, false);
                holder = new GroupAddonHolder(y7s);
                break;
            }

        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored type unchanged, so item types must be ITEM_TYPE values that
        // onCreateViewHolder handles.
        return recyclerViewItems.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int item_pos) {

        FragmentMarketList3.FML3Items item = recyclerViewItems.get(item_pos);
        int viewType = item.type;

        // Only headers and stock rows are bound; grid and add-on rows keep what their creation set
        // up.
        switch (viewType) {
            case FML3Adapter.ITEM_TYPE.GROUP_HEADER: {
                String list_name = (String) item.item;
                // An empty or null name skips setText, so a recycled header keeps the title it
                // showed before.
                if (!TextUtils.isEmpty(list_name))
                    ((GroupHeaderHolder) holder).title.setText(list_name);
                break;
            }
            case FML3Adapter.ITEM_TYPE.GSTK: {
                gStk stk = (gStk) item.item;
                int org_position = item.org_position;
                // A null stock leaves the recycled row showing its previous data.
                if (stk != null) {
                    GstkHolder holder1 = (GstkHolder) holder;
                    populate_marketlist_view(context, stk, holder1, item_pos);
                }
                break;
            }
        }

    }

    private void populate_marketlist_view(Context context, gStk stk, GstkHolder holder,
                                          int position) {

        long sT = System.currentTimeMillis();
        int chgColor;
        // Only an exact "chg" picks the high color; anything else picks the low color, which tints
        // both the indicator and the change text.
        if (stk.get_ccol().contentEquals("chg"))
            chgColor = WSMApp.mChgColorHigh;
        else
            chgColor = WSMApp.mChgColorLow;

        holder.indicator.setBackgroundColor(chgColor);

        // The name is parsed as HTML in legacy mode, so markup and entities in it are rendered
        // rather than shown as text.
        holder.sCname.setText(HtmlCompat.fromHtml(stk.get_name(), HtmlCompat.FROM_HTML_MODE_LEGACY));

        String details = "O: " + stk.get_op() + "\nL: " + stk.get_lo() + " H: " + stk.get_hi() + "\n" + stk.get_lt();
        holder.sCname2.setText(details);
        holder.sCname2.setTextColor(WSMApp.mDefColor);

        String prevLast = stk.get_plast();
        // A missing previous price compares as "0".
        if (prevLast == null) prevLast = "0";
        String last = stk.get_last();
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(stk.get_last());

        // Equal prices keep the default color. Otherwise the text from the first differing index
        // to the end is colored high when the new character is greater or equal, and low
        // otherwise. For last "5.30", prevLast "5.10" and pos 2, '3' >= '1', so "30" is colored
        // high; a pos of 0 or less leaves plain text.
        if (prevLast.equals(last)) {
            holder.lastP.setTextColor(WSMApp.mDefColor);
        } else {
            int pos = Utils.get_first_change(last, prevLast);

            if (pos > 0) {

                SpannableStringBuilder builder = new SpannableStringBuilder(last);
                if (last.charAt(pos) >= prevLast.charAt(pos))
                    builder.setSpan(fcs_high, pos, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                else
                    builder.setSpan(fcs_low, pos, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.lastP.setText(builder);
            }
        }

        String strDetails = stk.get_change() + " " + stk.get_cp();

        holder.cpChg.setText(strDetails);
        holder.cpChg.setTextColor(chgColor);

        // Sets the placeholder chart before asking for the bitmap, so a null result never leaves a
        // recycled row's graph showing.
        holder.grph.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chart));
        Bitmap bmap = GraphObj.GetGraph(context, stk);
        if (bmap != null) {
            holder.grph.setImageBitmap(bmap);
        }
    }

    /**
     * Implemented by the host. Each method is called once per commodities or crypto row created,
     * and the returned adapter is set on that row's nested grid.
     */
    public interface FML3ACallback {
        StockItemSmallYGstkAdapter getComoAdapter();

        StockItemSmallYGstkAdapter getCryptoAdapter();
    }

    /**
     * Source retention means these constants only guide lint checks on int values and leave
     * nothing behind at runtime.
     */
    @IntDef({ITEM_TYPE.UNKNOWN, ITEM_TYPE.GSTK, ITEM_TYPE.Y7STK, ITEM_TYPE.GROUP_HEADER, ITEM_TYPE.GROUP_ADD_ITEMS, ITEM_TYPE.SUBLIST_ITEMS, ITEM_TYPE.US_COMMODITIES, ITEM_TYPE.CRYPTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ITEM_TYPE {
        int UNKNOWN = -1;
        int GSTK = 1;
        int Y7STK = 2;
        int GROUP_HEADER = 3;
        int GROUP_ADD_ITEMS = 4;
        int SUBLIST_ITEMS = 5;
        int US_COMMODITIES = 6;
        int CRYPTO = 7;
    }

    public class GroupAddonHolder extends RecyclerView.ViewHolder {
        /**
         * Three YHolder slots, each null at construction.
         */
        YHolder yh[] = {null, null, null};

        public GroupAddonHolder(@NonNull View itemView) {
            super(itemView);

        }

        /**
         * Looks up the name, ticker, price, change and last-update text views once, by id, from
         * the given view.
         */
        class YHolder extends RecyclerView.ViewHolder {

            public final TextView name;
            public final TextView ticker;
            public final TextView lastp;
            public final TextView change;
            final TextView last_update;

            YHolder(@NonNull View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.name);
                ticker = itemView.findViewById(R.id.ticker);
                lastp = itemView.findViewById(R.id.price);
                change = itemView.findViewById(R.id.change);
                last_update = itemView.findViewById(R.id.last_update);
            }
        }
    }

    /**
     * Holds no view references; the grid rows it wraps are set up entirely in onCreateViewHolder.
     */
    public static class USCommoditiesHolder extends RecyclerView.ViewHolder {

        public USCommoditiesHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the stock row's views once per inflated row, so binding avoids repeated findViewById
     * calls.
     */
    public static class GstkHolder extends RecyclerView.ViewHolder {
        final ImageView indicator;
        final TextView sCname;
        final TextView sCname2;
        final TextView lastP;
        final TextView cpChg;
        final ImageView grph;
        final TextView scriptName;

        public GstkHolder(@NonNull View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.frame_image_indicator);
            sCname = itemView.findViewById(R.id.test_tkr);
            sCname2 = itemView.findViewById(R.id.test_exc);
            lastP = itemView.findViewById(R.id.test_lastp);
            cpChg = itemView.findViewById(R.id.test_chg);
            grph = itemView.findViewById(R.id.frame_image);
            scriptName = itemView.findViewById(R.id.stock_Row_withname_name);
        }
    }

    /**
     * Only title is set by onBindViewHolder; expand and edit are looked up but not bound here.
     */
    public static class GroupHeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView expand;
        final ImageView edit;

        public GroupHeaderHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.stock_row_header_text);
            expand = itemView.findViewById(R.id.group_header_control_expand);
            edit = itemView.findViewById(R.id.group_header_control_edit);
        }
    }
}
