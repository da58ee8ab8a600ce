/*
 * Shows a vertical list of news items through RSSListAdapter in the shared stock list layout; the
 * host calls dataUpdated when new feed data is ready.
 */
package app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrovan.worldstockmarket.gf.R;

import rss.RSSListAdapter;

public class FragmentNewsList extends Fragment {

    private static final String TAG = "wsm/FragmentNewsList";
    RSSListAdapter rssListAdapter;

    public FragmentNewsList() {
        // Required empty public constructor
    }

    public static FragmentNewsList newInstance() {
        FragmentNewsList fragment = new FragmentNewsList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stock_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.stock_list_recyclerview);

        // Marks the RecyclerView's size as independent of adapter content, so content changes do
        // not trigger a new layout pass for the view itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        rssListAdapter = new RSSListAdapter(getActivity());
        recyclerView.setAdapter(rssListAdapter);
        return view;
    }

    public void dataUpdated() {
        // Does nothing before onCreateView has created the adapter.
        if (rssListAdapter != null) rssListAdapter.dataAvailable();
    }
}
