/*
 * Inflates a scrollable stock-details frame. The fragment is created through newInstance, which
 * stores one string under ARG_GSTK_ITEM. onCreateView reads that string into a local but fills
 * nothing from it.
 */
package app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

public class FragmentStockPager extends Fragment {
    /**
     * Public so other code can read the same argument key.
     */
    public static final String ARG_GSTK_ITEM="ARG_GSTK_ITEM";
    private	String gstk_item;

    public static FragmentStockPager newInstance(String gstk_item) {
        FragmentStockPager fragment = new FragmentStockPager();
        Bundle args = new Bundle();
        args.putString(ARG_GSTK_ITEM, gstk_item);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        String gstk_i;

        // Arguments are read without a null check, so the fragment must come from newInstance.
        gstk_i=getArguments().getString(ARG_GSTK_ITEM);


        view=inflater.inflate(R.layout.layout_stock_details_scrollable_frame, container, false);
        return view;
    }

    private void updatePageView(gStk stk, View view) {

    }

}
