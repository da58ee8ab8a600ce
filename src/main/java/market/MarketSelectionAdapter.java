/*
 * Shows a checkbox list with one row per Market and a group header above the first market of each
 * group. Toggling a box writes straight into the enabled array passed in, so the caller reads the
 * choices from that same array. enabled must be at least as long as list.
 */
package market;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.jalrovan.worldstockmarket.gf.R;

public class MarketSelectionAdapter extends BaseAdapter {
    private static final String TAG = "wsm/" + MarketSelectionAdapter.class.getSimpleName();
    private Context context;
    private Market[] list;
    private boolean[] enabled;
    private boolean[] isHeaderRequired;

    /**
     * Header flags are computed once: index 0 always gets one, and each later entry gets one only
     * when its group differs from the previous entry's. list must not be empty, since index 0 is
     * written unconditionally.
     */
    public MarketSelectionAdapter(Context context, Market[] list, boolean[] enabled) {
        this.context = context;
        this.list = list;
        this.enabled = enabled;
        this.isHeaderRequired = new boolean[list.length];
        isHeaderRequired[0] = true;
        for(int i = 1;i<list.length;i++){
            isHeaderRequired[i] = list[i].getGroup() != list[i-1].getGroup();
        }
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public Market getItem(int i) {
        return list[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call instead of reusing the passed-in view, so each
        // checkbox's listener is bound to this position only.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_market_selector_item, viewGroup, false);
        TextView headerRow = (TextView) view.findViewById(R.id.dialog_market_selector_header);
        if(isHeaderRequired[position]){
            headerRow.setVisibility( View.VISIBLE);
            headerRow.setText(MarketUtils.MGROUPS[list[position].getGroup()]);
        } else {
            headerRow.setVisibility( View.GONE);
        }
        AppCompatCheckBox enabledSwitch = (AppCompatCheckBox) view.findViewById(R.id.dialog_market_selector_item);
        enabledSwitch.setText(list[position].getName());
        // The saved state is applied before the listener is attached, so restoring it does not
        // write back into enabled.
        enabledSwitch.setChecked(enabled[position]);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enabled[position] = isChecked;
            }
        });

        return view;
    }
}
