/*
 * Shows quotes as small fixed-width cards with name, ticker, last price, change, change percent
 * and an up or down arrow. onCreateViewHolder inflates the card layout and sets its width to 200
 * dp while keeping the layout's height. onBindViewHolder passes each quote to bindDataWithView.
 * The sign of the change drives both the change colors and the arrow icon. Taps on a card go, with
 * the adapter position, to the optional ItemClickListener given to the constructor.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;
import java.util.Locale;

public class StockItemSmallAdapter extends RecyclerView.Adapter<StockItemSmallAdapter.ViewHolder> {
    private ArrayList<MCQ.MQuote> list;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;

    private StyleSpan italicSpan;
    private ForegroundColorSpan defaultColorSpan;

    public StockItemSmallAdapter(Context context, ArrayList<MCQ.MQuote> list, ItemClickListener ic) {
        this.context = context;
        this.list = list;
        mClickListener = ic;
        mInflater = LayoutInflater.from(context);


        italicSpan = new StyleSpan(android.graphics.Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.stock_item_card_relative, parent, false);
        float width =   200;
        // 200 dp becomes device pixels, for example 525 px at density 2.625. The int cast then
        // drops any fraction.
        float w = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,width,context.getResources ().getDisplayMetrics ());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int)w,view.getLayoutParams ().height);
        view.setLayoutParams (params);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MCQ.MQuote curr = list.get(position);

        bindDataWithView(curr, holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView  name,ticker,lastp,change,cp;
        public final ImageView icon;


        public ViewHolder(View itemView) {
            super(itemView);


            name = itemView.findViewById(R.id.name);
            ticker = itemView.findViewById(R.id.ticker);
            lastp = itemView.findViewById(R.id.price);
            change = itemView.findViewById(R.id.change);
            cp = itemView.findViewById(R.id.cp);
            // The arrow view is found through the id named icon in the androidx.media resource
            // class, so the card layout must contain a view with that id.
            icon = itemView.findViewById(androidx.media.R.id.icon);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    private void bindDataWithView(MCQ.MQuote query, ViewHolder holder) {

        // A zero change counts as high; only a negative change takes the low color.
        int indicatorColor = query.getCh() < 0 ? WSMApp.mChgColorLow : WSMApp.mChgColorHigh;


        String ticker =  "";
        // A null ticker leaves an empty string. Otherwise the ticker is upper-cased with the US
        // locale, so "abc" becomes "ABC" whatever the device language.
        if (query.getEqsm ()!= null) ticker = ("" + query.getEqsm()).toUpperCase(Locale.US);
        String fullName = query.getCmp();
        String lastP =   MSNMUtils.dbl2Str(query.getLp());

        holder.name.setText (fullName);
        // Name and price are always drawn in the white color resource, not in WSMApp's default
        // color.
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.white));

        // The spans below cover only the trailing space after the ticker, index 3 to 4 for "ABC ".
        String title = ticker  + " ";

        SpannableStringBuilder ssTitle = new SpannableStringBuilder(title);
        ssTitle.setSpan(italicSpan, ticker.length() , title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssTitle.setSpan(defaultColorSpan, ticker.length() , title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.ticker.setText(ssTitle);

        //lastp
        holder.lastp.setTextColor(ContextCompat.getColor(context, R.color.white));
        holder.lastp.setText(lastP);

        //change
        double ch = query.getCh();
        // Only positive values get a "+" prefix; zero and negative values go to dbl2Str as they
        // are.
        String chgSt = (ch > 0 ? "+" : "") + MSNMUtils.dbl2Str(ch);
        holder.change.setText(chgSt);
       //change color
        holder.change.setTextColor(indicatorColor);
        //change %
        double chP = query.getChp();
        // The percent gets no "+" prefix, unlike the absolute change above.
        String chPst = MSNMUtils.dbl2Str(chP) + "%";
        holder.cp.setText(chPst);
        holder.cp.setTextColor(indicatorColor);


        // A zero change shows the up arrow, matching the high color chosen for zero above; only
        // negative changes show the down arrow.
        if (ch >= 0)
            holder.icon.setBackgroundResource(R.drawable.ic_arrow_drop_up_48dp);
        else holder.icon.setBackgroundResource(R.drawable.ic_arrow_drop_down_48dp);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
