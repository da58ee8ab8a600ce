/*
 * Binds YgStkV7 quotes to rows of a RecyclerView, formatting the price, the change with its
 * percent, and an optional last-update time in the exchange's own time zone. Two constructor flags
 * fix the behavior for the adapter's life. withLT decides whether bindDataWithView fills or hides
 * the update line. isLayoutHorizantal makes onCreateViewHolder give each row a fixed width. Each
 * bind reads the item at the position from the list passed to the constructor.
 */
package helper;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.YgStkV7;

public class StockItemSmallYGstkAdapter extends RecyclerView.Adapter<StockItemSmallYGstkAdapter.ViewHolder> {
    private static final String TAG = "wsm/SISYGA";
    /**
     * Shared static formats: df gives two decimals with grouping, and df4d gives four decimals for
     * low prices.
     */
    public static final DecimalFormat df = new DecimalFormat("#,##0.00");
    public static final DecimalFormat df4d = new DecimalFormat("#,##0.0000");
    private final StyleSpan italicSpan;
    private final ForegroundColorSpan defaultColorSpan;

    private List<YgStkV7> list;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private boolean withLT = true;
    private boolean isLayoutHorizantal = false;
    private Context context;

    // data is passed into the constructor
    public StockItemSmallYGstkAdapter(Context context, List<YgStkV7> list,
                                      boolean withLastUpdate, boolean layoutHorizantal,
                                      ItemClickListener itemClickListener) {
        this.context = context;
        this.list = list;
        this.mClickListener = itemClickListener;
        this.mInflater = LayoutInflater.from(context);
        italicSpan = new StyleSpan(Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
        withLT = withLastUpdate;
        isLayoutHorizantal = layoutHorizantal;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = mInflater.inflate(R.layout.yitems, parent, false);
        if (isLayoutHorizantal) {
            // Converts 150 dp to pixels for the screen's density, so at a density of 2.0 the row
            // is 300 px wide; the inflated height is kept.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int) px, mView.getLayoutParams().height);
            mView.setLayoutParams(params);
        }
        ViewHolder mHolder = new ViewHolder(mView);
        return mHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindDataWithView(list.get(position), holder, withLT);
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
        public final TextView last_update;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);

            ticker = view.findViewById(R.id.ticker);
            lastp = view.findViewById(R.id.price);
            change = view.findViewById(R.id.change);
            last_update = view.findViewById(R.id.last_update);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be RecyclerView.NO_POSITION while the row is being removed, and it
            // is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    private void bindDataWithView(YgStkV7 q, ViewHolder holder, boolean mWithUpd) {
        // Starts high and drops to low only for a negative change, so a change of exactly zero
        // shows in the high color.
        int chg_color = WSMApp.mChgColorHigh;

        holder.name.setText(q.longName);
        holder.ticker.setVisibility(View.GONE);

        // A non-empty entry in the display-name map for this symbol replaces longName; the ticker
        // view is always hidden.
        String cusName = YgStkV7.Y_TIK_DISNAMES.get(q.symbol);
        if (!TextUtils.isEmpty(cusName)) {
            holder.name.setText(cusName);
        }

        if (q.regularMarketChange < 0) {
            chg_color = WSMApp.mChgColorLow;
        }

        String tik = "";
        try {
            DecimalFormat mDF = df;
            // Prices below 10 get four decimals: 9.5 shows as "9.5000", while 1234.5 shows as
            // "1,234.50".
            if (q.regularMarketPrice < 10) {
                mDF = df4d;
            }
            tik = tik + mDF.format(q.regularMarketPrice);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        holder.lastp.setText(tik);

        holder.lastp.setTextColor(ContextCompat.getColor(context, R.color.white));

        String cg = df.format(q.regularMarketChange);
        // The percent drops its sign, leaving direction to the change value and its color: a
        // change of -1.5 at -0.8 percent reads "-1.50 (0.80%)".
        cg = cg + " (" + df.format(Math.abs(q.regularMarketChangePercent)) + "%)";

        holder.change.setText(cg);
        holder.change.setTextColor(chg_color);

        if (mWithUpd) {
            String op = null;
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(q.exchangeTimezoneName));
            // regularMarketTime is in seconds; the L suffix keeps the scaling to milliseconds in
            // long arithmetic.
            Date d = new Date(q.regularMarketTime * 1000L);
            op = sdf.format(d);
            // The pattern ends with the zone, so this trims whole-hour GMT offsets. "GMT+05:00"
            // becomes "GMT+05" and then, because the second-to-last character is '0', "GMT+5".
            // "GMT+10:00" only loses ":00", and named zones such as "EST" are left alone.
            if (op.endsWith(":00")) {
                op = op.substring(0, op.length() - 3);
                if (op.charAt(op.length()-2)=='0') {
                    op = op.substring(0, op.length() - 2)+op.substring(op.length() - 1);
                }
            }
            // Half-hour offsets skip the trim above, so this one offset is shortened separately in
            // the same style.
            op = op.replaceAll("GMT\\+05:30", "GMT\\+5:30");
            holder.last_update.setText(op);
        } else {
            // withLT is fixed per adapter, so every row either shows or hides this line, and the
            // showing branch never has to restore visibility.
            holder.last_update.setVisibility(View.GONE);
        }

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
