/*
 * Supplies RecyclerView rows for a list of gStk items. Each row is inflated from the
 * stock_row_with_ticker layout and given the theme's selectable background. It is then filled with
 * the item's name and a ticker line whose exchange part is lowercased, italic and tinted. The
 * count and bound values follow whatever the caller's list holds at bind time.
 */
package dnd;

import android.content.Context;
import android.graphics.Typeface;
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

import androidx.appcompat.R;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DragAndDropRecycleAdapter extends RecyclerView.Adapter<DragAndDropRecycleAdapter.ViewHolder> {

    /**
     * The list object the caller passed in, not a copy; rows read it on each bind, so edits to it
     * need an adapter notify call to show up.
     */
    private List<gStk> mValues;
    private Context context;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
     * applied to each inflated row.
     */
    private int mBackground;

    public DragAndDropRecycleAdapter(Context ctx, List<gStk> items) {
        new ArrayList<gStk>();
        mValues = items;
        context = ctx;
        TypedValue mTypedValue = new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
    }

    public gStk getValueAt(int position) {
        return mValues.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.jalrovan.worldstockmarket.gf.R.layout.stock_row_with_ticker, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        gStk stk = mValues.get(position);
        String tik = stk.get_name();
        holder.text.setText(tik);
        String tmp2 = mValues.get(position).get_tik() + " (" + mValues.get(position).get_e() + ")";
        holder.text2.setText(tmp2);
        // For ticker ABC on exchange NYSE this builds "ABC nyse ": the exchange is padded with
        // spaces and lowercased under a fixed US locale, so the text does not vary with device
        // language.
        String tmp = " " + stk.get_e() + " ";
        tmp = stk.get_tik() + tmp.toLowerCase(Locale.US);
        SpannableStringBuilder str = new SpannableStringBuilder(tmp);
        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
        ForegroundColorSpan coloSpan = new ForegroundColorSpan(WSMApp.mDefColor);
        // Both spans start right after the ticker and run to the end, so in the ABC example
        // characters 3 to 9 become italic in WSMApp.mDefColor while the ticker stays plain.
        str.setSpan(italicSpan, stk.get_tik().length(), tmp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(coloSpan, stk.get_tik().length(), tmp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.text2.setText(str);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView text;
        public final TextView text2;
        public final ImageView iv2;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            text = (TextView) view.findViewById(com.jalrovan.worldstockmarket.gf.R.id.TextView01);
            text2 = (TextView) view.findViewById(com.jalrovan.worldstockmarket.gf.R.id.TextView01_ticker);
            iv2 = (ImageView) view.findViewById(com.jalrovan.worldstockmarket.gf.R.id.ImageView02);
        }
    }

}
