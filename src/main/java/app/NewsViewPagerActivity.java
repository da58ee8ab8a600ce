/*
 * Shows RSS news items from disk in a swipeable pager with a toolbar and Up navigation. The
 * activity loads the list into a static field before building the pager. SectionsPagerAdapter
 * creates one PlaceholderFragment per item, passing only the index as an argument. Each fragment
 * reads its item back from that static list and fills in the title, source, relative age,
 * description and image, plus a link that opens the article in another app. The current page index
 * is saved, so recreation returns to the same item.
 */
package app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalrovan.worldstockmarket.gf.R;

import java.util.ArrayList;
import java.util.Date;

import rss.RSSItem;
import rss.RSSUtils;

/**
 * An {@link NewsViewPagerActivity} activity for navigating between multiple news items
 */

public class NewsViewPagerActivity extends AppCompatActivity {

    /**
     * Static, so the static nested PlaceholderFragment can read items by index; it must be loaded
     * before the adapter asks for pages.
     */
    static ArrayList<RSSItem> mList = new ArrayList<RSSItem>();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Context context;

    public static final String START_POSITION = "START_POSITION";

    int startPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_view_pager_main_frame);
        context = this;
        // Reloaded before the adapter is created, so getCount and the fragments see the current
        // list.
        mList = RSSUtils.getRSSListFromDisk(this);
        if (savedInstanceState == null) {
            startPosition = getIntent().getIntExtra(START_POSITION, 0);
        } else {
            startPosition = savedInstanceState.getInt(START_POSITION);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each news item.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The page comes from the intent on first launch, or from the saved state after
        // recreation.
        mViewPager.setCurrentItem(startPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the page actually on screen, so recreation restores the user's place.
        outState.putInt(START_POSITION, mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_view_pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up closes this activity instead of navigating to a parent.
            finish();
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and has no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Only the index is stored in the arguments; the item itself is looked up again in
            // onCreateView.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_news_view_pager, container, false);
            int place = getArguments().getInt(ARG_SECTION_NUMBER);
            // The item is resolved by index from the shared list. A null entry leaves the inflated
            // layout unfilled.
            final RSSItem item = mList.get(place);

            if (item == null) {
                return rootView;
            }

            populateView(item, rootView);

            return rootView;
        }

        private void populateView(final RSSItem item, View rootView) {

            TextView t1 = (TextView) rootView.findViewById(R.id.news_pager_single_text1);
            t1.setText(item.title);
            t1.setText(Html.fromHtml(item.title));

            String ago = "";
            Date d = new Date();
            if (item.ddate != null) {
                // Age in whole minutes. It is kept in minutes under 60, converted to hours under
                // 24, then to days, with each division rounding down.
                long diff = (d.getTime() - item.ddate.getTime())  / ( 60 * 1000);

                // For example, 150 minutes gives 2 hours ("2 Hours ago"), 3000 minutes gives 50
                // hours and then 2 days, and 60 minutes gives "1 Hour ago".
                if (diff < 60) {
                    ago = diff + " Minutes" + " ago";
                } else {
                    diff = diff / 60;
                    if (diff < 24) {
                        String x = diff + " Hour";
                        if (diff > 1) {
                            x += "s";
                        }
                        ago = x +" ago";
                    } else {
                        diff = diff / 24;
                        String x = diff + " Day";
                        if (diff > 1) {
                            x += "s";
                        }
                        ago = x + " ago";
                    }
                }
            }

            // Source and age share one line; when ddate is null, only the source is shown.
            String s = item.source + "    " + ago;
            TextView source = (TextView) rootView.findViewById(R.id.news_pager_single_text2);
            source.setText(s);

            TextView title = (TextView) rootView.findViewById(R.id.news_pager_single_text3);
            title.setText(item.txtDescription);

            // The image is loaded only when a URL is present. Glide center-crops it and caches it
            // on disk.
            if (item.imgUrl != null && !item.imgUrl.isEmpty()) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.news_pager_single_image);
                ((RequestBuilder) ((RequestBuilder) Glide.with(imageView.getContext())
                        .load(item.imgUrl)
                        .centerCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(imageView);
            }

            TextView link = (TextView) rootView.findViewById(R.id.news_pager_single_go_original);

            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.link != null) {
                        // The link is opened in whichever app handles ACTION_VIEW for the URL.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No app can open this link, so the tap does nothing.
                        }
                    }
                }
            });

        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A new fragment per position; only the index travels with it.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The page count follows the static list's current size.
            return mList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come straight from the RSS item, without the HTML rendering used in the page
            // itself.
            return mList.get(position).title;
        }
    }
}
