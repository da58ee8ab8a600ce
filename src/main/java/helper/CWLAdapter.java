/*
 * List adapter that draws stock rows: ticker and exchange, an alert bell, open/low/high details, a
 * last price whose changed digits are colored, the change text and a chart bitmap. The constructor
 * loads the alert list and builds the spans once. getView recycles row views through a ViewHolder
 * kept in the view tag and passes each row to populate_watchlist_view, which picks the change
 * color and calls bindViewHolderWithData. updateData replaces the held list in place and notifies
 * the view.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.AlertUtils;
import net.GraphObj;
import net.Utils;

public class CWLAdapter extends ArrayAdapter<gStk> {

    private static final String TAG = "wsm/" + "CWLAdapter";
    /**
     * Built once in the constructor from the WSMApp color settings and reused for every row, so
     * color settings changed afterwards do not reach this adapter.
     */
    private final Drawable alertIcon;
    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan lowColorSpan;
    private final StyleSpan italicSpan;
    private final ForegroundColorSpan defaultColorSpan;
    /**
     * Same list object that is given to the constructor and to the superclass; updateData changes
     * it in place, so the caller's list changes too.
     */
    private List<gStk> _objects = new ArrayList<>();
    private Context context;
    /**
     * Read once at construction, so alerts added or switched later only show after a new adapter
     * is built.
     */
    private List<ClsAlert> listAllAlerts = new ArrayList<>();

    public CWLAdapter(Context context, int resource, List<gStk> objects) {
        super(context, resource, objects);
        this.context = context;
        this._objects = objects;
        listAllAlerts = AlertUtils.GetAlertList(context);

        alertIcon = ContextCompat.getDrawable(context, R.drawable.ic_notifications_white_18dp);
        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        lowColorSpan = new ForegroundColorSpan(WSMApp.mChgColorLow);
        italicSpan = new StyleSpan(Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);

    }

    @Override
    public int getCount() {
        return _objects.size();
    }

    @Override
    public gStk getItem(int position) {
        return _objects.get(position);
    }

    /**
     * rawList must be a different list from the held one, because clear runs before addAll and
     * would empty a shared list.
     */
    public void updateData(List<gStk> rawList) {
        this._objects.clear();
        this._objects.addAll(rawList);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // Inflates and looks up the row views only when no recycled view is given; otherwise the
        // holder saved in the tag is reused.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.stock_row_with_ticker, parent, false);

            holder = new ViewHolder();
            holder.position = position;
            holder.indicator = v.findViewById(R.id.frame_image_indicator);
            holder.sCname = v.findViewById(R.id.test_tkr);
            holder.sCname2 = v.findViewById(R.id.test_exc);
            holder.lastP = v.findViewById(R.id.test_lastp);
            holder.cpChg = v.findViewById(R.id.test_chg);
            holder.grph = v.findViewById(R.id.frame_image);
            holder.scriptName = v.findViewById(R.id.stock_Row_withname_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        gStk stk = null;

        // An out-of-range position is logged and the row is returned unbound, so a recycled view
        // keeps its earlier contents.
        try {
            stk = _objects.get(position);
            populate_watchlist_view(context, stk, v,  holder);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return v;
    }

    /**
     * Linear scan over the cached alerts; a match needs the ticker and the exchange equal ignoring
     * case, and the alert must be active.
     */
    private boolean checkActiveAlert(String tik, String e) {
        for (int i = 0; i < listAllAlerts.size(); i++) {
            ClsAlert item = listAllAlerts.get(i);
            String tk = item.getTkr();
            String ex = item.getExchg();
            if (tk.compareToIgnoreCase(tik) == 0 && ex.compareToIgnoreCase(e) == 0 && item.isActive())
                return true;
        }
        return false;
    }

    private void populate_watchlist_view(Context context, gStk stk, View v, ViewHolder holder) {
        int chgColor;
        // Only an exact "chg" selects the high color; any other value gives the low color.
        if (stk.get_ccol().contentEquals("chg"))
            chgColor = WSMApp.mChgColorHigh;
        else
            chgColor = WSMApp.mChgColorLow;

        bindViewHolderWithData(stk, chgColor, holder);

    }

    private void bindViewHolderWithData(gStk stk, int chgColor, ViewHolder holder) {

        holder.indicator.setBackgroundColor(chgColor);

        holder.scriptName.setText(stk.get_name());

        String t = stk.get_tik();
        // Builds the ticker, a space, then the exchange plus a trailing space in lowercase. With
        // ticker "ABC" and exchange "XYZ" this gives "ABC xyz ", and the spans below run from
        // index 3 to 8, making " xyz " italic and default-colored. Locale.US keeps the lowercasing
        // the same whatever the device language.
        String tic = (t) + " " + (stk.get_e() + " ").toLowerCase(Locale.US);

        SpannableStringBuilder spanText = new SpannableStringBuilder(tic);
        spanText.setSpan(italicSpan, t.length(), tic.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanText.setSpan(defaultColorSpan, t.length(), tic.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        holder.sCname.setText(spanText);

        // Both branches set the drawable explicitly, so a recycled row never keeps the bell of the
        // stock it showed before.
        if (checkActiveAlert(stk.get_tik(), stk.get_e()))
            holder.scriptName.setCompoundDrawablesWithIntrinsicBounds(null, null, alertIcon, null);
        else
            holder.scriptName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        String details = "O: " + stk.get_op() + "\nL: " + stk.get_lo() + " H: " + stk.get_hi() + "\n" + stk.get_lt();
        holder.sCname2.setText(details);
        holder.sCname2.setTextColor(WSMApp.mDefColor);

        String prevLast = stk.get_plast();
        // A missing previous price is compared as "0".
        if (prevLast == null) prevLast = "0";

        String last = stk.get_last();
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(stk.get_last());

        // An unchanged price stays fully in the default color; otherwise only the tail from the
        // first differing index gets colored.
        if (prevLast.equals(last)) {
            holder.lastP.setTextColor(WSMApp.mDefColor);
        } else {
            int pos = Utils.get_first_change(last, prevLast);

            // An index of 0 or less leaves the plain text set above. For last "10.25", prevLast
            // "10.20" and pos 4, '5' >= '0', so "5" gets the high color; an equal character also
            // picks high.
            if (pos > 0) {

                SpannableStringBuilder builder = new SpannableStringBuilder(last);
                if (last.charAt(pos) >= prevLast.charAt(pos))
                    builder.setSpan(fcs_high, pos, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                else
                    builder.setSpan(lowColorSpan, pos, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.lastP.setText(builder);
            }
        }

        String strDetails = stk.get_change() + " " + stk.get_cp();

        holder.cpChg.setText(strDetails);
        holder.cpChg.setTextColor(chgColor);

        // The placeholder chart is set first so that when GetGraph returns null the row does not
        // show a recycled row's graph.
        holder.grph.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chart));

        Bitmap bmap = GraphObj.GetGraph(context, stk);
        if (bmap != null) {
            holder.grph.setImageBitmap(bmap);
        }
    }

    //  ViewHolder implementation
    static class ViewHolder {
        int position;
        ImageView indicator;
        TextView sCname2;
        TextView sCname;
        TextView lastP;
        TextView cpChg;
        TextView scriptName;
        ImageView grph;
    }


}
