/*
 * Binds a list of gStk quotes to list rows, inflating a row layout with header and footer areas
 * and keeping its child views in a ViewHolder stored in the view's tag. The constructor takes the
 * quote list plus headerRequired and headerText, which are read by the same position, so all three
 * must stay aligned. It then works out group_0_ticker from the active markets. getView fills each
 * row through populate_marketlist_view. For the row whose ticker matches group_0_ticker, it also
 * shows a footer of up to three extra quotes, taken from WSMApp.y7additionalAllItems and bound
 * through bindDataWithYView.
 */
package market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.StockItemSmallYGstkAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import msnm.MCQ;
import msnm.MPAChart;

import net.Utils;
import net.YgStkV7;

public class CMAdapter  extends ArrayAdapter < gStk > {

    private static final String TAG = "wsm/" + CMAdapter.class.getSimpleName();
    private Context context;
    private List < gStk > _objects = new ArrayList < > ();
    /**
     * One flag per row position; true shows the entry at the same index of headerText above that
     * row.
     */
    private List< Boolean> headerRequired = new ArrayList<>();
    private List<String> headerText;
    /**
     * The colours are read from WSMApp once, at construction, so later changes to those WSMApp
     * fields do not reach these spans.
     */
    private final ForegroundColorSpan fcs_high;
    private final ForegroundColorSpan fcs_low;
    private final StyleSpan italicSpan;
    private final ForegroundColorSpan defaultColorSpan;
    private List<gStk> runningList = new ArrayList<>();
    /**
     * Ticker of the row that carries the extra-quotes footer. It stays null when no active market
     * is in group 0, and then no row shows the footer.
     */
    private String group_0_ticker;

    /**
     * headerRequired and headerText need an entry for every position in objects.
     * updateAddInfoIndex runs last because it reads context and _objects, which are assigned above
     * it.
     */
    public CMAdapter(final Context context,
                               final int layoutResId,
                               final List < gStk > objects ,
                                List< Boolean> headerRequired,
                                List<String> headerText
    ) {

        super(context, layoutResId, objects);
        this.context = context;
        _objects = objects;
        this.headerRequired = headerRequired;
        this.headerText = headerText;
        fcs_high = new ForegroundColorSpan(WSMApp.mChgColorHigh);
        fcs_low = new ForegroundColorSpan(WSMApp.mChgColorLow);
        italicSpan = new StyleSpan(Typeface.ITALIC);
        defaultColorSpan = new ForegroundColorSpan(WSMApp.mDefColor);
        updateAddInfoIndex();
    }

    @Override
    public int getCount() {
        return this._objects.size();
    }

    @Override
    public gStk getItem(int position) {
        return this._objects.get(position);
    }

    /**
     * A fresh view has its children looked up once and stored in its tag, and a recycled
     * convertView reuses that holder. Every bind step below must therefore reset anything a
     * previous row may have set, such as header and footer visibility.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if(convertView == null)
            {
               LayoutInflater inflater =  (LayoutInflater) context.getSystemService ( Context.LAYOUT_INFLATER_SERVICE);
               convertView= inflater.inflate( R.layout.stock_row_header_footer, parent, false);

                holder = new ViewHolder ();
                holder.headerRow  = convertView.findViewById(R.id.stock_row_header_text);
                holder.position = position;
                    holder.indicator =  convertView.findViewById(R.id.frame_image_indicator);
                holder.sCname = convertView.findViewById(R.id.test_tkr);
                holder.sCname2 = (TextView)convertView.findViewById(R.id.test_exc);
                holder.lastP =  convertView.findViewById(R.id.test_lastp);
                holder.cpChg = convertView.findViewById(R.id.test_chg);
                holder.grph = convertView.findViewById(R.id.frame_image);
                holder.scriptName = convertView.findViewById(R.id.stock_Row_withname_name);
                // sub items
                holder.footerItems = convertView.findViewById(R.id.stock_row_item_footer);
                // Each footer slot is found by the id at the same index in itemViewIds, so
                // yHolders[i] matches itemViewIds[i]. The slots stay null when the layout has no
                // footer container.
                if ( holder.footerItems != null)
                    {
                        for ( int i = 0; i < 3; i ++ )
                            {
                                View itemView= holder.footerItems.findViewById ( itemViewIds[i]);
                                holder.yHolders[i]= new ViewHolder.YHolder ( itemView );
                            }
                    }

                convertView.setTag ( holder);
            }
        else
            {
            holder = (ViewHolder)convertView.getTag ();
            }

        // An IndexOutOfBoundsException is logged and the view is returned as far as it was bound.
        // It can come from this list or from a headerRequired or headerText shorter than the quote
        // list.
        try {
            gStk stk = this._objects.get (position);
            populate_marketlist_view ( context, stk, convertView, holder, position );
            // The ticker match ignores case. Every other row hides the footer explicitly, because
            // a recycled view may still have it visible.
            if ( group_0_ticker != null && group_0_ticker. equalsIgnoreCase (stk.get_tik ()))
                {
                    holder.footerItems.setVisibility ( View.VISIBLE );
                    // The row's quote is not needed, because the footer data comes from the shared
                    // additional-items map.
                    populate_additional_view2 ( context, null, convertView, holder, position);
                }
            else
                {
                   holder.footerItems.setVisibility ( View.GONE);
                }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        return  convertView;
    }

    private final int [] itemViewIds = { R.id.yitems_0, R.id.yitems_1, R.id.yitems_2};
    /**
     * Binds each ticker in MarketUtils.group0_addition_tickers to the yHolders slot with the same
     * index. A ticker with no entry in WSMApp.y7additionalAllItems leaves its slot showing
     * whatever a previous bind put there.
     */
    private void  populate_additional_view2 ( Context context, final gStk stk, final View convertView, ViewHolder holder, int position)
    {
        for ( int i = 0; i < MarketUtils.group0_addition_tickers.length; i++ )
            {
                String gTik = MarketUtils.group0_addition_tickers[i];
                YgStkV7 stq = WSMApp.y7additionalAllItems.get ( gTik );
                ViewHolder.YHolder yholder = holder.yHolders[i];
                if ( yholder != null && stq != null )
                {
                    bindDataWithYView ( stq, yholder, true );
                }
            }
    }

    /**
     * Fills one footer slot from a YgStkV7 quote. It uses the display name from Y_TIK_DISNAMES
     * when that is non-empty, otherwise longName. Prices below 10 go through df4d and the rest
     * through df, so 7.5 uses df4d and 12.3 uses df. A change of exactly 0 gets the high colour
     * but no plus sign, because "+" is added only when the change is above 0.
     */
    @SuppressLint("DefaultLocale")
    private void bindDataWithYView(final YgStkV7 s, final ViewHolder.YHolder holder, final boolean last_update)
    {
        holder.name.setText(s.longName );
        holder. ticker.setVisibility(View.GONE);
        String disname = YgStkV7.Y_TIK_DISNAMES.get(s.symbol);
        if(!TextUtils.isEmpty(disname))
        {
            holder.name.setText(disname);
        }
        int colorfgChange ;
        if(s.regularMarketChange<0.0)
        {
            colorfgChange= WSMApp.mChgColorLow;
        }
        else
        {
            colorfgChange= WSMApp.mChgColorHigh;
        }
        String text = "";
        // A formatting failure is logged and leaves the price text empty.
        try {
            if(s.regularMarketPrice<10)
            {
                text = StockItemSmallYGstkAdapter.df4d.format(s.regularMarketPrice);
            }
            else
            {
                text = StockItemSmallYGstkAdapter.df.format(s.regularMarketPrice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        holder.lastp.setText(text);
        text = StockItemSmallYGstkAdapter.df.format(s.regularMarketChange);
        text += " (" + StockItemSmallYGstkAdapter.df.format(s.regularMarketChangePercent) + "%)";
        // [+-] lastvalue (change) ;
        text = (s.regularMarketChange > 0 ? "+" : "" ) + text;
        holder.change.setText(text);
        holder.change.setTextColor(colorfgChange);
      if(last_update)
        {
            SimpleDateFormat sdf = new SimpleDateFormat ( "MMM d, h:mm a z"  , Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(s.exchangeTimezoneName));
            // regularMarketTime is in seconds and Date wants milliseconds. The zone name goes to
            // TimeZone.getTimeZone, which returns GMT for an id it does not know.
            Date d = new Date(s.regularMarketTime * 1000L);
            String lu = sdf.format(d);
            // drop a trailing ":00" and a leading zero before the last digit
            if (lu.endsWith (":00"))
            {
                    // For example, "… GMT+05:00" first becomes "… GMT+05". The character before
                    // the final digit is '0', so it then becomes "… GMT+5". "GMT+10:00" becomes
                    // "GMT+10" and keeps its '1'.
                    lu = lu.substring (0, lu.length()-3);
                    char c = lu.charAt (lu.length ()-2);
                    if ( c == '0')
                        {
                            lu = lu.substring (0, lu.length()-2)+lu.substring (lu.length()-1);
                        }
            }

            // An offset ending in ":30" does not end with ":00", so this one offset is shortened
            // here instead: "GMT+05:30" becomes "GMT+5:30".
            lu = lu.replaceAll("GMT\\+05:30","GMT\\+5:30");
            holder.last_update.setText(lu);
        }
        else
            {
                holder.last_update.setVisibility ( View.GONE);
            }
    }

    @SuppressLint("NewApi")
    private void populate_marketlist_view(final Context context, gStk stockItem, final  View convertView, ViewHolder holder, int position)
    {

        // Header visibility is set in both branches, so a recycled view never keeps a stale
        // header.
        if (headerRequired.get(position)) {
                holder.headerRow.setVisibility(View.VISIBLE);
                holder.headerRow.setText(headerText.get(position));
        }
        else
        {
            holder.headerRow.setVisibility(View.GONE);
        }
        int color1;
        if (stockItem.get_ccol().contentEquals("chg")) {
            color1 = WSMApp.mChgColorHigh;
        } else {
            color1 = WSMApp.mChgColorLow;
        }

        holder.indicator.setBackgroundColor(color1);
        holder.sCname.setText(stockItem.get_name());
        holder.sCname2.setText("O: " + stockItem.get_op() + "\n" + "L: " + stockItem.get_lo() + " H: " + stockItem.get_hi() + "\n" + stockItem.get_lt());
        holder.sCname2.setTextColor(WSMApp.mDefColor);
        String plast = stockItem.get_plast();
        // A missing previous price counts as "0", so any last price other than "0" goes to the
        // highlight branch.
        if ( plast == null) plast = "0";
        String last = stockItem.get_last();
        // special formatting happens here to indicate gainer/loser.
        holder.lastP.setTextColor(WSMApp.mDefColor);
        holder.lastP.setText(stockItem.get_last());

        if (plast.equals(last))
            {
                holder.lastP.setTextColor(WSMApp.mDefColor);
            }
        else
            {
                // Highlighting runs from the returned index to the end of the string; an index of
                // 0 or below leaves the price plain. Characters are compared by code, which for
                // digits matches their numeric order, and an equal character counts as a rise.
                // With an index of 5, last "123.45" and plast "123.40", '5' >= '0', so "5" gets
                // the high colour.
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

        holder.cpChg.setText(stockItem.get_change() + " " + stockItem.get_cp() );
        holder.cpChg.setTextColor(color1);
        // The placeholder is set first so a recycled row never keeps the previous row's chart when
        // get_s() is empty or no bitmap is produced.
        holder.grph.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chart));
        final String json_chart_string = stockItem.get_s();
        if(!TextUtils.isEmpty(json_chart_string))
        {
            // get_s() holds the chart series as JSON. It is parsed on every bind, and
            // MPAChart.getTrendLine renders it into the row's bitmap.
            Gson gson = new Gson();
            MCQ chartQuote = gson.fromJson(json_chart_string, MCQ.class);
            if (chartQuote != null) {
                final Bitmap bitmap1 = MPAChart.getTrendLine(context, chartQuote);
                if(bitmap1 != null)
                 holder.grph.setImageBitmap(bitmap1);
            }
        }

    }

    /**
     * Finds the ticker of the last row of group 0. Active tickers and _objects are read by the
     * same index, so the rows must be in the same order as Utils.getMarketActiveTickers. With
     * groups [0, 0, 1, 2], the change found at i = 1 picks _objects[1]. With [1, 0, 0], the loop
     * finds no change away from group 0, and the final check picks _objects[2]. When group 0
     * appears in several runs, the later match overwrites the earlier one.
     */
    private void updateAddInfoIndex()
        {
            ArrayList<String> market_active_tikers = Utils.getMarketActiveTickers ( context);
            // With no active markets, group_0_ticker stays null and no footer is shown.
            if ( market_active_tikers.size () == 0 ) return;
            if ( market_active_tikers.size () == 1 )
                {
                    int g1 = MarketUtils.getMarketGroup ( market_active_tikers.get (0));
                    if ( g1 == 0 ) group_0_ticker = this._objects.get (0).get_tik ();
                    return;
                }
            // remember the ticker where group 0 ends
            for ( int i = 0; i < market_active_tikers.size() -1; i++)
                {
                    int g0 =    MarketUtils.getMarketGroup ( market_active_tikers.get (i));
                    int g01 =   MarketUtils.getMarketGroup ( market_active_tikers.get (i+1));
                    if ( g0 != g01 && g0 == 0)
                        {
                            group_0_ticker = this._objects.get (i).get_tik ();
                        }

                }

            // group 0 may also end at the last active market
            int last_i = market_active_tikers.size () - 1;
            if ( MarketUtils.getMarketGroup ( market_active_tikers.get (last_i)) == 0 )
                {
                    group_0_ticker = this._objects.get (last_i).get_tik ();
                }

            Log.d(TAG, "group_0_tik ="+group_0_ticker);
        }

    /**
     * Child views of one inflated row. yHolders has three slots to match itemViewIds, and they
     * stay null when the row has no footer container.
     */
    static class ViewHolder
        {
            TextView headerRow;
            int position;
            ImageView indicator;
            TextView sCname;
            TextView sCname2;
            TextView lastP;
            TextView cpChg;
            ImageView grph;
            TextView  scriptName;
            View footerItems;
            // array of yholders
            ViewHolder.YHolder[] yHolders = { null, null, null};

               /**
                * Views of one footer slot, looked up inside that slot's view rather than the whole
                * row.
                */
               static class YHolder
                  {

                      public final TextView name;
                      public final TextView ticker;
                      public final TextView lastp;
                      public final TextView change;
                     final TextView last_update;

                      YHolder(View view)
                          {
                              name = (TextView) view.findViewById(R.id.name);
                              ticker = (TextView) view.findViewById(R.id.ticker);
                              lastp = (TextView) view.findViewById(R.id.price);
                              change = (TextView) view.findViewById(R.id.change);
                              last_update = (TextView) view.findViewById(R.id.last_update);
                          }
                  }
        }
}
