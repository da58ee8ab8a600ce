/*
 * Shows a list of news headlines for one source, which the launching intent passes in. The
 * headlines come from an RSS feed fetched on a background thread and are shown newest first.
 * onCreate reads the source and name, builds a ListView in code backed by mCNewsList, shows a
 * progress dialog and starts RetrieveRSSFeedsAsyncTask. The task fills its own list off the main
 * thread, and onPostExecute copies that list into mCNewsList, sorts it and refreshes the adapter.
 * Tapping a row opens the item's link in another app, and both back and Up dismiss any ad dialog
 * before finishing.
 */
package app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.jalrovan.worldstockmarket.gf.R;

import helper.GStkBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import mon.AdMobAdViewHelper;

import net.AdUtils;
import net.Utils;

import rss.RSSItem;
import rss.RSSUtils;
 
public class CNewsActivity extends AppCompatActivity {
    private static final String TAG = "wsm/CNewsActivity";
    /**
     * Intent extra and saved-state key for the source string; the string is appended to the feed
     * query and, with %3A turned into a colon, shown as the subtitle.
     */
    public final static String SOURCE = "SOURCE";
    public final static String NAME = "NAME";
    private final static String IS_ARTICLE_VISITED = "IS_ARTICLE_VISITED";
 
 
    private String mSource = "";
    private String mName = "";
    /**
     * Backing list shared by the adapter, the click listener and the sort, so list positions match
     * row positions in lvNews.
     */
    private ArrayList<RSSItem> mCNewsList = new ArrayList<>();
    private boolean isArticleVisited = false;
 
    private ListView lvNews;
    private RSSNewsListAdapter adpNews;
    private Context context;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cnews);
        context = this;
 
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
 
        // A non-null bundle means the activity is being recreated, so the values saved in
        // onSaveInstanceState take priority over the intent extras.
        if (savedInstanceState != null) {
            //Restore the activity's instance
            mSource = savedInstanceState.getString(SOURCE);
            mName = savedInstanceState.getString(NAME);
            isArticleVisited = savedInstanceState.getBoolean(IS_ARTICLE_VISITED);
        } else {
            Intent intent = getIntent();
            // The launching intent must supply SOURCE, because replaceAll is called on mSource
            // below.
            mSource = intent.getStringExtra(SOURCE);
            mName = intent.getStringExtra(NAME);
            isArticleVisited = false;
        }
 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
 
 
        // Turns the percent-encoded colon back into ':' for display, e.g. "EX%3ASYM" becomes
        // "EX:SYM".
        getSupportActionBar().setSubtitle(mSource.replaceAll("%3A", ":"));
        getSupportActionBar().setTitle(mName);
 
        // The list view is built in code and added to the context_cnews layout further down, not
        // inflated from XML.
        lvNews = new ListView(context);
        adpNews = new RSSNewsListAdapter(context, R.layout.news_item_row, mCNewsList);
        lvNews.setAdapter(adpNews);
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mCNewsList directly, which works because the adapter reads its
                // rows from that same list.
                String link = mCNewsList.get(position).link;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                isArticleVisited = true;
                // If no installed app can open the link, the exception is only logged and the user
                // stays on the list; isArticleVisited has already been set.
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
 
        RelativeLayout contextView = (RelativeLayout) findViewById(R.id.context_cnews);
        contextView.addView(lvNews);
        // The network check runs alongside the fetch; it only shows a snackbar and does not stop
        // the task.
        showNetworkStatus();
        // The dialog stays up until onPostExecute or onStop dismisses it.
        progress = new ProgressDialog(context);
        progress.setMessage("Loading News ....");
        progress.show();
 
        // Runs on the shared thread pool, so this fetch does not wait behind other AsyncTasks
        // queued on the default serial executor.
        new RetrieveRSSFeedsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new Handler().postDelayed(new Runnable() {
            public void run() {
 
 
            }
        }, 3000);
    }
 
    private void showMessage(String message, int length) {
        Snackbar.make(findViewById(R.id.snackbar_layout), message, length)
                .show();
    }
 
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the three values that onCreate reads back when the bundle is non-null.
        savedInstanceState.putString(SOURCE, mSource);
        savedInstanceState.putString(NAME, mName);
        savedInstanceState.putBoolean(IS_ARTICLE_VISITED, isArticleVisited);
        super.onSaveInstanceState(savedInstanceState);
    }
 
 
    ProgressDialog progress;
 
    @Override
    protected void onStop() {
        // Dismisses the loading dialog when the activity leaves the screen, in case the fetch has
        // not finished yet.
        if (progress != null) {
            progress.dismiss();
        }
        super.onStop();
    }
 
    ProgressDialog adDialog;
 
    private class RetrieveRSSFeedsAsyncTask extends AsyncTask<Void, Void, Void> {
 
        /**
         * Only doInBackground fills this list and only onPostExecute reads it; AsyncTask runs
         * onPostExecute after doInBackground, on the main thread.
         */
        ArrayList<RSSItem> list = new ArrayList<>();
 
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progress != null) {
                progress.dismiss();
            }
            // clear() empties mCNewsList itself, because the adapter was built on that list, so
            // the copy below replaces the old rows instead of adding to them.
            adpNews.clear();
            for (int i = 0; i < list.size(); i++)
                mCNewsList.add(list.get(i));
 
            // Sorting happens after the copy and before the refresh, so the rows first appear
            // already ordered newest first.
            Collections.sort(mCNewsList, dateComparator);
            adpNews.notifyDataSetChanged();
        }
 
        @Override
        protected Void doInBackground(Void... params) {
            // When offline the task returns with an empty list, so onPostExecute clears the rows
            // and shows nothing.
            if (!GStkBase.isOnLineBackGround(context)) return null;
            // RSSUtils adds the parsed items to list; mSource is appended unchanged to the query
            // string.
            RSSUtils.refreshRSSNews("https://finance.google.com/finance/company_news?output=rss&q=" + mSource, list);
            return null;
        }
    }
 
    /**
     * Renders each RSSItem as a title and an age label, with the row image hidden.
     */
    private class RSSNewsListAdapter extends ArrayAdapter<RSSItem> {
 
        private List<RSSItem> _objects;
        private Context _rCtx;
        int _textViewResourceId;
        private LayoutInflater _inflater;
 
        public RSSNewsListAdapter(Context context, int textViewResourceId, List<RSSItem> objects) {
            super(context, textViewResourceId, objects);
            _objects = objects;
            _rCtx = context;
            _textViewResourceId = textViewResourceId;
            _inflater = LayoutInflater.from(context);
        }
 
        /**
         * After the base refresh, _objects is pointed back at mCNewsList, so getItem and getView
         * read the activity's current list.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            _objects = mCNewsList;
        }
 
        public RSSItem getItem(int i) {
            return _objects.get(i);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
 
            LinearLayout rowLinearLayout;
            TextView textViewTitle;
            TextView textViewDate;
            ImageView imageView;
 
            String dateStr = "";
            RSSItem objectItem = _objects.get(position);
 
            // Each call inflates a fresh row from _textViewResourceId; convertView is not reused.
            rowLinearLayout = (LinearLayout) _inflater.inflate(_textViewResourceId, null);
 
            textViewTitle = (TextView) rowLinearLayout.findViewById(R.id.news_item_row_text1);
            textViewDate = (TextView) rowLinearLayout.findViewById(R.id.news_item_row_text2);
            imageView = (ImageView) rowLinearLayout.findViewById(R.id.news_item_row_image);
            imageView.setVisibility(View.GONE);
            view = rowLinearLayout;
 
            if (objectItem != null) {
                // The title goes through Html.fromHtml, so markup and entities in it are shown as
                // formatted text.
                textViewTitle.setText(Html.fromHtml(objectItem.title));
                Date date = new Date();
                // Without a date the label stays empty.
                if (objectItem.ddate != null) {
                    // elapsed time since publication, in minutes
                    long diffMin = (date.getTime() - objectItem.ddate.getTime()) / (60 * 1000);
                    // Integer division picks the unit. 45 minutes gives "45 Minutes ago". 90 gives
                    // 90/60 = 1, so "1 Hour ago". 3000 gives 3000/60 = 50 hours, which is not
                    // under 24, so 3000/1440 = 2 and "2 Days ago". An "s" is added only when the
                    // count is above 1.
                    if (diffMin < 60)
                        dateStr = "" + diffMin + " Minutes ago";
                    else if (diffMin / 60 < 24)
                        dateStr = (diffMin / 60) + " Hour" + (((diffMin / 60) > 1) ? "s" : "") + " ago";
                    else
                        dateStr = (diffMin / (60 * 24)) + " Day" + (((diffMin / (60 * 24)) > 1) ? "s" : "") + " ago";
                }
                textViewDate.setText("" + dateStr);
 
            }
            return view;
        }
 
    }
 
    @Override
    public void onBackPressed() {
        // Back uses the same ad-dialog dismissal as the Up button before finishing.
        showAdMobIntAd();
        finish();
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is handled by finishing, which returns to the previous screen on the back stack.
            case android.R.id.home:
                showAdMobIntAd();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
 
    // newest first
    private Comparator<RSSItem> dateComparator = new Comparator<RSSItem>() {
 
        // Both items need a non-null ddate, because compareTo is called on each date.
        @Override
        public int compare(RSSItem article1, RSSItem article2) {
            // Returns a positive value when article1 is older, which puts newer items first.
            // Equal dates give 0.
            return article2.ddate.compareTo(article1.ddate);
        }
 
    };
 
 
    private void setupAds() {
        // Ads are skipped until the usage counter reaches 2. After that, the banner is set up only
        // when more than 4*3*1000 = 12000 ms have passed since the last recorded banner click.
        if (Utils.getUsageCounter(context) < 2) return;
        if (System.currentTimeMillis() - AdUtils.getBannerLastClicked(this) > (4 * 3) * 1000) {
            setupAdsBanner();
        }
    }
 
    private AdMobAdViewHelper mAdViewHelper;
 
    /**
     * Creates the banner helper inside ad_frame; mAdViewHelper stays null until this runs, which
     * is why the lifecycle methods below check it.
     */
    private void setupAdsBanner() {
        final LinearLayout container = (LinearLayout) findViewById(R.id.ad_frame);
        mAdViewHelper = new AdMobAdViewHelper(this, container);
        mAdViewHelper.refresh();
    }
 
 
    private void showAdMobIntAd() {
        // adDialog is dismissed only if it exists; nothing else is shown here.
        if (adDialog != null) {
            adDialog.dismiss();
        }
 
    }
 
 
    @Override
    protected void onDestroy() {
        // When the helper exists, it is destroyed, paused and resumed along with the activity.
        if (mAdViewHelper != null) {
            mAdViewHelper.destroy();
        }
        super.onDestroy();
    }
 
    @Override
    protected void onPause() {
        if (mAdViewHelper != null) {
            mAdViewHelper.pause();
        }
        super.onPause();
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdViewHelper != null) {
            mAdViewHelper.resume();
        }
    }
 
    private void showNetworkStatus() {
 
        // The listener receives the reachability result, and only the offline case shows a
        // message.
        GStkBase.CheckNetwork isNetwork = new GStkBase.CheckNetwork(context, new GStkBase.CheckNetwork.CheckNetworkListener() {
            // Callback 
            @Override
            public void isReachable(boolean iAmOnline) {
                if(!iAmOnline)
                    showMessage("No network ", Snackbar.LENGTH_SHORT);
            }
        });
 
        isNetwork.check();
    }
 
    int audio_vol = 0;
 
}
