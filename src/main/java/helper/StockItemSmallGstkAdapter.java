/*
 * Binds a list of gStk quotes to card rows of a RecyclerView. onCreateViewHolder inflates the
 * card, ViewHolder caches its views and routes clicks, and onBindViewHolder passes the item at the
 * position to bindDataWithView. Each bind and the item count read the list passed to the
 * constructor. The italic and color spans are built once in the constructor and reused for every
 * row.
 */
package helper;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

public class StockItemSmallGstkAdapter extends RecyclerView.Adapter<StockItemSmallGstkAdapter.ViewHolder> {
    private List<gStk> list;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    /**
     * Created once and set on every row's ticker text, over the trailing space only.
     */
    private final StyleSpan italicSpan;
    private final ForegroundColorSpan defaultColorSpan;

    // data is passed into the constructor
    public StockItemSmallGstkAdapter(Context context, List<gStk> list, ItemClickListener itemClickListener) {
        this.context = context;
        this.list = list;
        this.mClickListener = itemClickListener;
        this.mInflater = LayoutInflater.from(context);
        italicSpan = new StyleSpan(Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = mInflater.inflate(R.layout.stock_item_card_secondary_indices, parent, false);
        ViewHolder mHolder = new ViewHolder(mView);
        return mHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindDataWithView(list.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView name;
        public final TextView ticker;
        public final TextView lastp;
        public final TextView change;
        public final TextView cp;
        public final TextView last_update;
        public final ImageView icon;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            ticker = view.findViewById(R.id.ticker);

            lastp = view.findViewById(R.id.price);
            change = view.findViewById(R.id.change);
            cp = view.findViewById(R.id.cp);
            icon = view.findViewById(androidx.media.R.id.icon);

            last_update = view.findViewById(R.id.last_update);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being
            // removed or before layout, and that value goes to the listener unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    private void bindDataWithView(gStk stk, ViewHolder holder) {

        // Starts as the low color; only a ccol of exactly "chg" switches it to the high color, so
        // any other value shows as low.
        int chg_color = WSMApp.mChgColorLow;

        holder.name.setText(stk.get_name());
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.white));

        if (stk.get_ccol().contentEquals("chg")) {
            chg_color = WSMApp.mChgColorHigh;
        }

        // An empty or null ticker marks the item as an index, which leaves tk empty so the ticker
        // view shows only the spacer.
        Boolean mIsIndex = TextUtils.isEmpty(stk.get_tik());
        String tk = "";
        if (!mIsIndex) {
            tk = tk + stk.get_tik();
            tk = tk.toUpperCase(Locale.US);
        }
        // The styled spans cover only the appended space: for a ticker "aapl", tk is "AAPL" and
        // both spans run from 4 to 5.
        String tkSp = tk + " ";
        SpannableStringBuilder sb = new SpannableStringBuilder(tkSp);
        sb.setSpan(italicSpan, tk.length(), tkSp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(defaultColorSpan, tk.length(), tkSp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.ticker.setText(sb);

        String last = stk.get_last();

        holder.lastp.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.lastp.setText(last);

        holder.change.setText(stk.get_change());
        // change and cp both use the color chosen from ccol, not one worked out from their own
        // sign.
        holder.change.setTextColor(chg_color);

        holder.cp.setText(stk.get_cp());
        holder.cp.setTextColor(chg_color);

        holder.last_update.setText(stk.get_lt());

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
