/*
 * Extends the quote adapter with one extra footer row labeled "MORE" after the quotes.
 * getItemViewType marks the position equal to size with VIEWTYPE_MORE. onCreateViewHolder builds a
 * bare TextView for that type. onBindViewHolder skips binding it, so the parent's quote formatting
 * never sees that row.
 */
package helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.YgStkV7;

public class StockItemSmallYGstkAdapterWithMore extends StockItemSmallYGstkAdapter {
    private Context context;
    private final int VIEWTYPE_MORE = 1010;
    /**
     * Captured once from the list in the constructor; items added to or removed from the list
     * later do not change the count or the footer position.
     */
    private int size = 0;

    public StockItemSmallYGstkAdapterWithMore(Context context, List<YgStkV7> list,
                                              boolean withLastUpdate, boolean layoutHorizantal,
                                              ItemClickListener listener) {
        super(context, list, withLastUpdate, layoutHorizantal, listener);
        this.context = context;
        this.size = list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEWTYPE_MORE) {
            TextView tv = new TextView(context);
            tv.setText("MORE");
            // The parent's ViewHolder looks up ids that a plain TextView does not have, so its
            // fields stay null and the footer must never reach the parent's bind. Clicking the
            // footer still reaches the listener, with the position equal to size.
            ViewHolder mH = new ViewHolder(tv);
            return mH;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == size) {
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // One more than the quote count, for the footer: with three quotes, positions 0 to 2 are
        // quotes and 3 is MORE.
        return size + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == size) {
            return VIEWTYPE_MORE;
        }
        return super.getItemViewType(position);
    }

    public class TvViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TvViewHolder(View view) {
            super(view);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
