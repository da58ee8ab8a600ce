/*
 * Configures a newly placed stock widget. onCreate reads the widget id and opens a search dialog.
 * Each change to the query text runs two searches, and their results refill shared lists and the
 * suggestion cursor. Tapping a suggestion opens SearchAddActivity for a result. A returned stock
 * is drawn straight into the widget, and then an interval dialog appears. Picking an interval
 * starts WidgetService with CALL_TYPE_NEW_WIDGET and returns RESULT_OK with the widget id, while
 * backing out returns RESULT_CANCELED.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.TaskStackBuilder;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.SearchAddActivity;
import app.StockViewActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2SrchItem;
import gv2.GV2SrchTask;

import helper.StkSearchResult;
import helper.StkSearchTask;

import java.util.ArrayList;
import java.util.Locale;

import net.ChartTaskUtils;
import net.Utils;

public class WidgetConfigure extends AppCompatActivity {
    /**
     * Values of the "CALL_TYPE" extra that WidgetService reads: WSMWidgetProvider sends the delete
     * and stop values, and setUpdateInterval sends the new-widget value.
     */
    public final static int CALL_TYPE_NEW_WIDGET = 1;
    public final static int CALL_TYPE_DELETE_WIDGET = 2;
    public final static int CALL_TYPE_STOP_SERVICE = 3;
    Context context;
    /**
     * Labels for the interval dialog; label i pairs with lgInt[i], so the two arrays must keep the
     * same length and order.
     */
    private static final String[] sInt = new String[]{"1 Min", "5 Min",
            "15 Min", "1 Hour", "4 Hour"};
    /**
     * Intervals in milliseconds, e.g. 15 * 60 * 1000 = 900000 for "15 Min" and 4 * 60 * 60 * 1000
     * = 14400000 for "4 Hour".
     */
    private static final long[] lgInt = new long[]{1 * 60 * 1000, 5 * 60 * 1000, 15 * 60 * 1000, 60 * 60 * 1000, 4 * 60 * 60 * 1000};

    private static final String TAG = "wsm/" + "WidgetConfigure";
    /**
     * Stays INVALID_APPWIDGET_ID if the launching intent carries no id; it is then still sent as
     * is, both to the service and in the result.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    int mDefColor, mChgColorHigh, mChgColorLow, mChgColorYellow;
    //-----------------Search----------------------
    private SearchView mSearchView;
    private AlertDialog.Builder builder;
    /**
     * Text that onQueryTextChange treats as already searched; it starts empty, so clearing the box
     * starts no search.
     */
    private String mSearchQuery = "";
    private AlertDialog alert;
    private SimpleCursorAdapter mSearchAdapter;
    /**
     * mResultdata and mResultString run in parallel: cursor row i, label i and result i all
     * describe the same stock, which lets onSuggestionClick map a row position back to its result.
     */
    private ArrayList<StkSearchResult> mResultdata = new ArrayList<>();
    private ArrayList<String> mResultString = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mDefColor = getResources().getColor(R.color.White);
        mChgColorHigh = context.getResources().getColor(R.color.LawnGreen);
        mChgColorLow = context.getResources().getColor(R.color.Red);
        mChgColorYellow = context.getResources().getColor(R.color.Goldenrod);
        /** Get Extra from Intent call **/
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The launcher passes the widget being configured under EXTRA_APPWIDGET_ID.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // No layout is set; the search dialog is the activity's whole UI.
        dialogSearchStock();
    }

    private final SearchView.OnSuggestionListener mSuggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            // Returning true consumes the selection, so moving through suggestions doesn't rewrite
            // the query text.
            return true;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            // position is the cursor row, which equals the list index because rows are added in
            // list order with _id i.
            StkSearchResult sr = mResultdata.get(position);
            // get stock detail and load activity
            Intent intent;
            intent = new Intent(context, SearchAddActivity.class);
            intent.putExtra("TIK", sr.getTicker());
            intent.putExtra("EXCHG", sr.getExchg());
            intent.putExtra("GV2_TIK", sr.getMt());
            // Request code 2350 is what onActivityResult matches to pick up the chosen stock.
            startActivityForResult(intent, 2350);
            // Only the search dialog closes; the activity stays open waiting for the result.
            if (alert != null) alert.dismiss();
            return true;
        }
    };

    private void dialogSearchStock() {
        mSearchView = new SearchView(context);
        SearchView.SearchAutoComplete searchAutoCompleteTextView = mSearchView.findViewById(androidx.preference.R.id.search_src_text);
        // A threshold of 1 shows suggestions after the first typed character instead of the
        // default two.
        if (searchAutoCompleteTextView != null)
            searchAutoCompleteTextView.setThreshold(1);
        final String[] from = new String[]{"tickers"};
        final int[] to = new int[]{android.R.id.text1}; // simple_list_item_1 -- it's resource id
        // Maps the cursor's "tickers" column into text1 of a one-line row and starts with no
        // cursor until a search returns; the last argument 2 is
        // CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
        mSearchAdapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_list_item_1, null, from,
                to, 2);
        mSearchView.setSuggestionsAdapter(mSearchAdapter);
        mSearchView.setOnSuggestionListener(mSuggestionListener);
        mSearchView.setOnQueryTextListener(mSearchQueryTextListner);
        builder = new AlertDialog.Builder(context);
        builder.setTitle("Search");
        builder.setView(mSearchView);
        // alert is kept so that onSuggestionClick can dismiss the dialog.
        alert = builder.create();
        alert.show();
    }

    private final SearchView.OnQueryTextListener mSearchQueryTextListner = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            String query = newText;
            if (query.equals(mSearchQuery)) {
                return false;

            } else {
                // Both callbacks below clear and refill the same lists and replace the cursor. A
                // result for a query that is no longer in the box is dropped.
                new StkSearchTask(context, query, new StkSearchTask.StkSearchListners() {
                    @Override
                    public void onCompleted(int count, ArrayList<StkSearchResult> data) {
                        if (!query.equals(mSearchView.getQuery().toString())) return;
                        // A failed search (negative count) or an empty list leaves the previous
                        // suggestions in place rather than clearing them.
                        if ((count < 0) || (data.size() == 0)) return;
                        // The lists are cleared only once the results are known to be usable, so
                        // both stay in step with the cursor built just below.
                        mResultString.clear();
                        mResultdata.clear();

                        // format data and load
                        for (int i = 0; i < data.size(); i++) {
                            StkSearchResult srcData = data.get(i);
                            // For example, name "Example Inc", ticker "EXM" and exchange "NYSE"
                            // give "Example Inc\nEXM:NYSE", a two-line suggestion row.
                            String label = srcData.getName() + "\n" + srcData.getTicker() + ":" + srcData.getExchg();
                            mResultString.add(label);
                            mResultdata.add(srcData);
                        }

                        // CursorAdapter needs an "_id" column; here _id is simply the list index.
                        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "tickers"});

                        for (int i = 0; i < mResultString.size(); i++) {
                            cursor.addRow((new Object[]{Integer.valueOf(i), mResultString.get(i)}));

                        }

                        // changeCursor closes the previous cursor as it swaps in the new one.
                        mSearchAdapter.changeCursor(cursor);
                    }
                });
                // This search runs on the thread pool, so it can finish before or after the other
                // one; whichever completes last for the current query sets the suggestions.
                new GV2SrchTask(context, query, new GV2SrchTask.GV2TikTaskCallback() {
                    @Override
                    public void onComplete(ArrayList<GV2SrchItem> data) {
                        if (!query.equals(mSearchView.getQuery().toString())) return;
                        if (data.size() == 0) return;
                        mResultString.clear();
                        mResultdata.clear();

                        // format data and load
                        for (GV2SrchItem item : data) {
                            // GV2 items are turned into StkSearchResult so that both searches fill
                            // the same list that onSuggestionClick reads.
                            StkSearchResult result = new StkSearchResult(item.getT(), item.getX(), item.getC(), item.getM());
                            String label = result.getName() + "\n" + result.getTicker() + ":" + result.getExchg();
                            mResultString.add(label);
                            mResultdata.add(result);
                        }

                        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "tickers"});

                        for (int i = 0; i < mResultString.size(); i++) {
                            cursor.addRow((new Object[]{Integer.valueOf(i), mResultString.get(i)}));

                        }

                        mSearchAdapter.changeCursor(cursor);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning false lets the SearchView show the suggestions itself.
                return false;
            }
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting starts nothing here; a stock is chosen only by tapping a suggestion.
            return false;
        }
    };

    /**
     * Hands the widget id back to the launcher, which keeps the widget on RESULT_OK and drops it
     * on RESULT_CANCELED.
     */
    private void completeActivitySuccess(int resultcode) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(resultcode, resultValue);
        finish();
    }

    /**
     * Draws the widget once from the picked stock, so it shows data before any update from the
     * service.
     */
    private void updateRemoteView(int id, gStk data) {

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // The indicator and change colours default to red and turn green only when _ccol is
        // exactly "chg".
        int color = mChgColorLow;

        if (data.get_ccol().contentEquals("chg")) {
            color = mChgColorHigh;
        }
        view.setInt(R.id.frame_image_indicator, "setBackgroundColor", color);

        view.setTextViewText(R.id.stock_Row_withname_name, data.get_name());
        String str = data.get_tik();
        // For example, tik "ABC" and exchange "NYSE" give "ABC nyse "; the spans from index 3 to
        // the end make only the lower-cased exchange part italic and white.
        String str_ex = str + (" " + data.get_e() + " ").toLowerCase(Locale.US);
        SpannableStringBuilder strsp = new SpannableStringBuilder(str_ex);
        StyleSpan blod = new StyleSpan(android.graphics.Typeface.ITALIC);
        ForegroundColorSpan colour = new ForegroundColorSpan(mDefColor);
        strsp.setSpan(blod, str.length(), str_ex.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        strsp.setSpan(colour, str.length(), str_ex.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        view.setTextViewText(R.id.test_tkr, strsp);
        String shOP = data.get_op();
        String SLow = data.get_lo();
        String SHigh = data.get_hi();
        String VOl = data.get_lt();
        // Shows the range as "R: low - high", with the _lt value on a second line.
        view.setTextViewText(R.id.test_exc, "R: " + SLow + " - " + SHigh + "\n" + VOl);
        view.setTextColor(R.id.test_exc, mDefColor);
        int l;

        String pre_last = data.get_plast();
        // A null previous price is treated as "0", so the comparison below always has a string to
        // check.
        if (pre_last == null) pre_last = "0";

        String cur_last = data.get_last();
        view.setTextColor(R.id.test_lastp, mDefColor);

        // The plain white price is set first and is replaced by a coloured copy below only when a
        // change is found.
        view.setTextViewText(R.id.test_lastp, data.get_last());

        if (pre_last.equals(cur_last)) {
            view.setTextColor(R.id.test_lastp, mDefColor);

        } else {
            // Only a positive l recolours; for any other result the plain white price stays.
            l = Utils.get_first_change(cur_last, pre_last);
            if (l > 0) {
                int lastColor;
                // Characters at l are compared, e.g. cur "12.47" against pre "12.39" with l of 3
                // gives '4' >= '3', so everything from index 3 on turns green.
                if (cur_last.charAt(l) >= pre_last.charAt(l)) {
                    lastColor = mChgColorHigh;
                } else {
                    lastColor = mChgColorLow;
                }

                SpannableStringBuilder test = new SpannableStringBuilder(cur_last);
                test.setSpan(new ForegroundColorSpan(lastColor), l, test.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                view.setTextViewText(R.id.test_lastp, test);

            }
        }

        // For example, change "+1.20" and cp "0.85" give "+1.20 (0.85 %)", in the same colour as
        // the indicator.
        String str_chg = data.get_change() + " (" + data.get_cp() + " %)";
        view.setTextViewText(R.id.test_chg, str_chg);
        view.setTextColor(R.id.test_chg, color);

        // Only a chart already in the cache is drawn; without one, the image view keeps what the
        // layout sets.
        Bitmap mChart = ChartTaskUtils.getSmallChartFromCache(context, data.get_tik(), data.get_e());
        if (mChart != null) {
            view.setImageViewBitmap(R.id.frame_image, mChart);
        }

        Gson gson = new Gson();
        // The whole gStk travels as JSON in "DATA", so a tap hands StockViewActivity the same data
        // the widget shows.
        String jsonString = gson.toJson(data, gStk.class);
        Intent buttonClickIntent = new Intent(context.getApplicationContext(), StockViewActivity.class);
        // The request code is the widget id, so each widget keeps its own PendingIntent.
        int requstID = id;
        // "%3A" is the URL-encoded colon, so this extra reads e.g. "NYSE%3AABC".
        buttonClickIntent.putExtra("SOURCE", data.get_e() + "%3A" + data.get_tik());
        buttonClickIntent.putExtra("DATA", jsonString);

        // to open app and then activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Putting the activity's declared parent under it means Back from the opened stock leads
        // into the app rather than to the home screen.
        stackBuilder.addParentStack(StockViewActivity.class);
        stackBuilder.addNextIntent(buttonClickIntent);

        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with this request code
        // already exists; FLAG_IMMUTABLE keeps the receiver from changing it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(requstID,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        view.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        widgetManager.updateAppWidget(id, view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the answer from the SearchAddActivity launch is handled here.
        if (requestCode == 2350) {
            if (resultCode == RESULT_OK) {
                // The picked stock comes back as gStk JSON under "gstk"; a missing extra or bad
                // JSON ends with a toast and no result set, which the launcher sees as
                // RESULT_CANCELED.
                String jstring = data.getStringExtra("gstk");
                if (jstring == null) {
                    Toast.makeText(context, "Error getting data ..", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                gStk gstk;
                try {
                    gstk = new Gson().fromJson(jstring, gStk.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.toString());
                    Toast.makeText(context, "Error getting data ..", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // The widget is drawn first, but the id goes back to the launcher only after an
                // interval is picked.
                updateRemoteView(mAppWidgetId, gstk);
                /** ask for interval and set update and exit **/
                setUpdateInterval(gstk.get_e() + ":" + gstk.get_tik());
            } else {
                // Backing out of SearchAddActivity cancels the whole configuration.
                completeActivitySuccess(AppCompatActivity.RESULT_CANCELED);
            }
        }
    }

    private void setUpdateInterval(final String ticker) {
        ForegroundColorSpan red = new ForegroundColorSpan(mChgColorLow);
        ForegroundColorSpan prpl = new ForegroundColorSpan(mChgColorYellow);
        SpannableStringBuilder sb1 = new SpannableStringBuilder(sInt[0]);
        SpannableStringBuilder sb2 = new SpannableStringBuilder(sInt[1]);
        SpannableStringBuilder sb3 = new SpannableStringBuilder(sInt[2]);
        SpannableStringBuilder sb4 = new SpannableStringBuilder(sInt[3]);
        SpannableStringBuilder sb5 = new SpannableStringBuilder(sInt[4]);

        // The two shortest intervals are shown in red and "15 Min" in goldenrod, while "1 Hour"
        // and "4 Hour" keep the default colour.
        sb1.setSpan(red, 0, sb1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb2.setSpan(red, 0, sb2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb3.setSpan(prpl, 0, sb3.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        SpannableStringBuilder[] spans = {
                sb1,
                sb2,
                sb3,
                sb4,
                sb5
        };
        // This uses the platform AlertDialog, not the AppCompat one used for search.
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        alert.setTitle("Widget Update Interval");
        alert.setItems(spans, new DialogInterface.OnClickListener() {
            // which is the tapped row, e.g. 2 sends lgInt[2] = 900000 ms for "15 Min", along with
            // the widget id and the "EXCHG:TIK" ticker.
            public void onClick(DialogInterface dialog, int which) {
                Intent serviceintent = new Intent(context.getApplicationContext(), WidgetService.class);
                serviceintent.putExtra("CALL_TYPE", CALL_TYPE_NEW_WIDGET);
                serviceintent.putExtra("appWidgetId", mAppWidgetId);
                serviceintent.putExtra("ticker", ticker);
                serviceintent.putExtra("interval", lgInt[which]);
                // The service is started from the application context because this activity
                // finishes right after.
                context.getApplicationContext().startService(serviceintent);
                completeActivitySuccess(RESULT_OK);
            }
        });

        alert.show();

    }
}
