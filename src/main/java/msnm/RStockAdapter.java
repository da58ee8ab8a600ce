/*
 * Binds related-stock quotes into fixed-width RecyclerView cards whose layout resource is chosen
 * by the caller. The constructor builds reusable color and italic spans from the app-wide colors
 * in WSMApp. onCreateViewHolder inflates the layout and forces a 200 dp width, and
 * onBindViewHolder hands each quote to bindDataWithView to fill in ticker, name, price and change.
 * The sign of the change picks the high or low color for both the indicator strip and the change
 * text. Taps reach the ItemClickListener, which setClickListener can replace later.
 */
package msnm;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;
import java.util.Locale;

public class RStockAdapter extends RecyclerView.Adapter<RStockAdapter.ViewHolder> {

    private ArrayList<MCQ.MQuote> list;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    private ForegroundColorSpan highColorSpan, lowColorSpan, defaultColorSpan;
    /**
     * This layout is inflated for every row and must contain each id looked up in ViewHolder.
     */
    private int mResourceId;
    private StyleSpan italicSpan;

    public RStockAdapter(Context context, int resourceId, ArrayList<MCQ.MQuote> list, ItemClickListener ic) {
        this.context = context;
        this.list = list;
        mClickListener = ic;
        this.mResourceId = resourceId;
        mInflater = LayoutInflater.from(context);

        highColorSpan = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        lowColorSpan = new ForegroundColorSpan(WSMApp.mChgColorLow);
        italicSpan = new StyleSpan(android.graphics.Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
    }

    @Override
    public RStockAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(mResourceId, parent, false);
        float width =   200;
        // Converts 200 dp to pixels for the current screen, for example 400 px at a density of
        // 2.0. The height from the inflated layout is kept.
        float w = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,width,context.getResources ().getDisplayMetrics ());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int)w,view.getLayoutParams ().height);
        view.setLayoutParams (params);
        return new ViewHolder(view);

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public final TextView sCname, lastP, cpChg;
        public final View indicator;
        public TextView scriptName;
        public ViewHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.frame_image_indicator);

            sCname = itemView.findViewById (R.id.test_tkr);
            lastP = itemView.findViewById (R.id.test_lastp);
            cpChg = itemView.findViewById (R.id.test_chg);
            // Looked up in the same caller-supplied layout, so that layout must provide this id
            // too.
            scriptName =  itemView.findViewById(R.id.stock_Row_withname_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(RStockAdapter.ViewHolder holder, int position) {
        MCQ.MQuote curr = list.get(position);

        bindDataWithView(curr, holder);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }





    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Replaces the listener given to the constructor; with null, taps are ignored.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    private void bindDataWithView(MCQ.MQuote query, RStockAdapter.ViewHolder holder) {
        //indicator color
        int indicatorColor = query.getCh() < 0 ? WSMApp.mChgColorLow : WSMApp.mChgColorHigh;
        holder.indicator.setBackgroundColor(indicatorColor);

        holder.scriptName.setText (query.getCmp());




        String tkr = query.getEqsm();
        String lname = query.getE2();

        // Only the name part is lowercased, so ticker "ABC" and name "Acme Corp" give "ABC acme
        // corp ".
        String title = tkr + (" " + lname + " ").toLowerCase(Locale.US);
        SpannableStringBuilder ssTitle = new SpannableStringBuilder(title);
        // The spans run from the end of the ticker to the end of the title. In "ABC acme corp "
        // the ticker stays plain, and indices 3 to 14 become italic in the default color.
        ssTitle.setSpan(italicSpan, tkr.length() , title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssTitle.setSpan(defaultColorSpan, tkr.length() , title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.sCname.setText(ssTitle);

        //lastp
        String lastp = MSNMUtils.dbl2Str(query.getLp());
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(lastp);

        double ch = query.getCh();
        double chgp = query.getChp();
        // A plus sign is added only for positive changes. For ch 1.5 and chp 0.75 the text is "+",
        // then dbl2Str(1.5), " (", dbl2Str(0.75) and "%)".
        String chgSt = (ch > 0 ? "+" : "") + MSNMUtils.dbl2Str(ch);
        chgSt += " (";
        chgSt += MSNMUtils.dbl2Str(chgp);
        chgSt += "%)";

        holder.cpChg.setText(chgSt);
        holder.cpChg.setTextColor(indicatorColor);
    }




}
