/*
 * Shows one security's detail screen: quote fields, editable notes and a price chart with period
 * buttons. onCreate reads the SOURCE and DATA extras and takes a first gStk from the DATA JSON or
 * from the cached list. It renders that through updateView and mUpdatePage, then starts a
 * background refresh whose result replaces the shared gstk field and renders again. Chart buttons
 * go through getChart, which uses a Yahoo chart request when et2y7tk yields a ticker and
 * M2ChartTask otherwise. Every network path shares the single progressDialog field: showProgress
 * replaces any open dialog, and each callback shown here dismisses it.
 */
package app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.GStkBase;

import java.util.ArrayList;
import java.util.Locale;

import msnm.MCQ;
import msnm.MGCR;
import msnm.MPAChart;

import net.DataTaskUtils;
import net.GV2OneTask;
import net.GV2OneTaskV2;
import net.GraphObj;
import net.M2ChartTask;
import net.Utils;
import net.Y7ChartRes;
import net.YgStkV7;

import vlib.WSMVolley;

public class StockViewActivity extends AppCompatActivity {
    private static final String TAG = "wsm/" + "StockViewActivity";
    /**
     * Intent extra keys. SOURCE must be non-empty or the screen finishes. DATA may carry a gStk
     * serialized as JSON.
     */
    public static final String SOURCE = "SOURCE";
    public static final String DATA = "DATA";
    /**
     * The "" defaults are overwritten in onCreate, and getStringExtra returns null when an extra
     * is absent, so both can be null afterwards.
     */
    private String mSource = "";
    private String mData = "";
    private Context context;
    /**
     * A single dialog shared by the data refresh and every chart request.
     */
    ProgressDialog progressDialog;
    /**
     * The security currently shown; replaced whenever a refresh returns a non-null result.
     */
    private gStk gstk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_view);
        context = StockViewActivity.this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        mSource = intent.getStringExtra(SOURCE);
        mData = intent.getStringExtra(DATA);
        // Must run after both extras are read, because getDataFromFile branches on mSource and
        // mData.
        gstk = getDataFromFile(context);
        // Renders the local copy at once so the screen is filled while the refresh below runs.
        // When gstk is null, mUpdatePage returns without touching any view.
        updateView();
        refreshData1(context, mSource);
        showNetworkStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog before the window goes away, so it is not left attached to a
        // destroyed activity.
        dismissProgress();
        progressDialog = null;
        super.onDestroy();
    }

    private void refreshData1(Context context, String src) {
        // The callback gets a single gStk. On null, the previously rendered data stays on screen
        // and only an error is logged.
        GV2OneTaskV2 taskv2 = new GV2OneTaskV2(context, src, "", new GV2OneTaskV2.GV2OneTaskV2Callback() {
            @Override
            public void onComplete(gStk result) {
                dismissProgress();
                if (result != null) {
                    gstk = result;
                    updateView();
                } else {
                    Log.e(TAG, "no results..");
                }
            }
        });
        // built but never started; only the V2 task runs
        GV2OneTask task = new GV2OneTask(context, src, "", new GV2OneTask.GV2OneCallback() {
            @Override
            public void onComplete(ArrayList<gStk> result) {
                if (result != null && result.size() > 0) {
                    gstk = result.get(0);
                    updateView();
                } else {
                    Log.e(TAG, "no results..");
                }
                dismissProgress();
            }
        });
        // The dialog is shown before the task starts so that the callback's dismissProgress has
        // something to close.
        showProgress();
        taskv2.start_background();
    }

    private void updateView() {
        // All lookups in mUpdatePage are scoped to this root view.
        View view1 = findViewById(R.id.security_layout_xml);
        mUpdatePage(context, view1, mSource);
    }

    private gStk getDataFromFile(Context context) {
        // finish() only schedules closing, so onCreate carries on; returning null makes the
        // following updateView a no-op.
        if (mSource == null) {
            Log.e(TAG, "null source");
            finish();
            return null;
        } else if (mSource.isEmpty()) {
            Log.e(TAG, "empty source");
            finish();
            return null;
        } else if (mData != null) {
            if (!mData.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    return gson.fromJson(mData, gStk.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, ex.toString());
                }
            }
        }

        // Fallback path: finds the entry for mSource in the list loaded by DataTaskUtils.
        ArrayList<gStk> gstklist = DataTaskUtils.getDataFromFile(context);
        return Utils.getItemFromList(gstklist, mSource);
    }

    private void mUpdatePage(Context context, View view, String src) {
        if (gstk == null) {
            return;
        }
        int col;
        // A "chg" value in any letter case selects the high colour; any other value selects the
        // low colour. The chosen col tints both the indicator image and the change text.
        if (gstk.get_ccol().equalsIgnoreCase("chg")) {
            col = WSMApp.mChgColorHigh;
        } else {
            col = WSMApp.mChgColorLow;
        }

        {
            TextView tv = (TextView) view.findViewById(R.id.stock_layout_new_exchg_tik);
            if (tv != null) {

                String t = gstk.get_tik();
                // For example, tik "ABC" and exchange "NASDAQ" give "ABC nasdaq ", where only the
                // appended part is lowercased.
                String n = t + (" " + gstk.get_e() + " ").toLowerCase(Locale.US);
                SpannableStringBuilder span = new SpannableStringBuilder(n);
                CharacterStyle cs = new StyleSpan(Typeface.ITALIC);
                CharacterStyle c2 = new StyleSpan(Typeface.BOLD);
                CharacterStyle c3 = new ForegroundColorSpan(WSMApp.mDefColor);

                // The ticker part (0 to t.length()) is bold in the default colour. The exchange
                // part, including its surrounding spaces, is italic.
                span.setSpan(cs, t.length(), n.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                span.setSpan(c3, 0, t.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                span.setSpan(c2, 0, t.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                tv.setText(span);
            }
        }

        {
            TextView tv = (TextView) view.findViewById(R.id.stock_layout_name);
            tv.setText(gstk.get_name());
            tv.setTextColor(WSMApp.mDefColor);
        }
        {
            ImageView iv = (ImageView) view.findViewById(R.id.sec_layout_frame_image_indicator);
            iv.setBackgroundColor(col);
        }
        {
            TextView tv = view.findViewById(R.id.stock_layout_last_update);
            tv.setText(gstk.get_lt());
            tv.setTextColor(WSMApp.mDefColor);
        }
        {
            String text;
            // String concatenation turns any null getter result into the text "null" rather than
            // throwing.
            text = (gstk.get_op() + "\n" + gstk.get_hi() + "\n" + gstk.get_lo() + "\n" + gstk.get_vo() + "\n" + gstk.get_avvo() + "\n" + gstk.get_mc() + "\n" + gstk.get_pe());
            TextView tv = (TextView) view.findViewById(R.id.stock_layout_info1d);
            tv.setText(text);
            tv.setTextColor(WSMApp.mDefColor);
        }

        {
            String text;
            text = (gstk.get_eps() + "\n" + gstk.get_hi52() + "\n" + gstk.get_lo52() + "\n" + gstk.get_div() + "\n" + gstk.get_yld() + "\n" + gstk.get_beta());
            TextView tv = (TextView) view.findViewById(R.id.stock_layout_info2d);
            tv.setText(text);
            tv.setTextColor(WSMApp.mDefColor);
        }

        {
            String text;
            text = gstk.get_last();
            TextView tv = view.findViewById(R.id.stock_layout_last);
            tv.setText(text);
            tv.setTextColor(WSMApp.mDefColor);
        }

        {
            String text;
            // For example, change "+1.20" and cp "(0.5%)" display as "+1.20 (0.5%)" in the up/down
            // colour.
            text = gstk.get_change() + " " + gstk.get_cp();
            TextView tv = view.findViewById(R.id.stock_layout_chg);
            tv.setText(text);
            tv.setTextColor(col);
        }

        {

            ImageView iv = (ImageView) view.findViewById(R.id.stock_layout_image);
            // When GraphObj returns null, the image already in the view stays. updateChartButtons
            // may then replace it with a day chart.
            Bitmap bmp = GraphObj.GetGraph(context, gstk);
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            }
            // Each render re-registers the chart button listeners, so they capture the latest
            // gstk.
            updateChartButtons(context, src, view, gstk);
        }

        AppCompatButton button_cnews = view.findViewById(R.id.layout_stock_details_button_companynews);
        // setOnClickListener replaces the listener from an earlier render. gstk is read at click
        // time, so the refreshed name is used.
        button_cnews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CNewsActivity.class);
                intent.putExtra("SOURCE", mSource);
                intent.putExtra("NAME", gstk.get_name());
                startActivity(intent);
            }
        });

        {
            LinearLayout layout_notesframe = (LinearLayout) view.findViewById(R.id.stock_layout_notes_frame);
            layout_notesframe.setVisibility(View.VISIBLE);

            // The notes key joins exchange and ticker with a URL-encoded colon; for example,
            // "NASDAQ" and "ABC" give "NASDAQ%3AABC".
            String notesSrc = gstk.get_e() + "%3A" + gstk.get_tik();
            final String nts = Utils.readNotes(context, notesSrc);
            TextView tvn = (TextView) view.findViewById(R.id.stock_layout_notes);
            // With no saved notes, the view keeps its layout text.
            if (nts != null && !nts.isEmpty()) {
                tvn.setText(nts);
            }
            // Notes are re-read on click rather than taken from nts, so the dialog shows text
            // saved after this render.
            tvn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogEditNotes(context, notesSrc, gstk.get_name(), Utils.readNotes(context, notesSrc), tvn);
                }
            });
        }

    }

    private void dialogEditNotes(Context context, String src, String title, String snotes, TextView textview) {

        // A one-element array lets the anonymous TextWatcher update a value that the Save listener
        // later reads.
        final String[] newnotes = {""};
        newnotes[0] = snotes;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.textinput_layout, null, false);
        EditText et = view.findViewById(R.id.textinput_layout_edit_text);
        et.setMinLines(5);
        et.setSingleLine(false);
        et.setText(snotes);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Records every edit, so Save stores exactly what the field holds when the dialog
                // closes.
                newnotes[0] = editable.toString();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        // Save updates the on-screen notes and persists them under the same key. Discard only
        // closes the dialog.
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                textview.setText(newnotes[0]);
                Utils.saveNotes(context, src, newnotes[0]);
            }
        });

        builder.setNegativeButton("Discard", null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Wires the seven period buttons. Each click marks its own button pressed, resets the other
     * six to normal and fetches that period's chart into the shared ImageView.
     */
    private void updateChartButtons(Context context, String src, View view, gStk stk) {
        if (view == null) {
            Log.e(TAG, "null view in setcb");
            return;
        }

        final TextView vd = (TextView) view.findViewById(R.id.security_layout_chart_type_d);
        final TextView vw = (TextView) view.findViewById(R.id.security_layout_chart_type_w);
        final TextView vm = (TextView) view.findViewById(R.id.security_layout_chart_type_m);
        final TextView v3m = (TextView) view.findViewById(R.id.security_layout_chart_type_3m);
        final TextView v6m = (TextView) view.findViewById(R.id.security_layout_chart_type_6m);
        final TextView vy = (TextView) view.findViewById(R.id.security_layout_chart_type_y);
        final TextView va = (TextView) view.findViewById(R.id.security_layout_chart_type_all);
        final ImageView iv = (ImageView) view.findViewById(R.id.stock_layout_image);

        vd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_pressed);
                vw.setBackgroundResource(R.drawable.btn_background_normal);
                vm.setBackgroundResource(R.drawable.btn_background_normal);
                v3m.setBackgroundResource(R.drawable.btn_background_normal);
                v6m.setBackgroundResource(R.drawable.btn_background_normal);
                vy.setBackgroundResource(R.drawable.btn_background_normal);
                va.setBackgroundResource(R.drawable.btn_background_normal);
                // The day button passes an empty period. On the M2ChartTask path, getChart_msn
                // turns that into "1D_5M".
                getChart(context, iv, src, "", stk, "1d", "5m");
            }
        });

        vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_normal);
                vw.setBackgroundResource(R.drawable.btn_background_pressed);
                vm.setBackgroundResource(R.drawable.btn_background_normal);
                v3m.setBackgroundResource(R.drawable.btn_background_normal);
                v6m.setBackgroundResource(R.drawable.btn_background_normal);
                vy.setBackgroundResource(R.drawable.btn_background_normal);
                va.setBackgroundResource(R.drawable.btn_background_normal);
                getChart(context, iv, src, "&p=5d", stk, "5d", "30m");
            }
        });

        vm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_normal);
                vw.setBackgroundResource(R.drawable.btn_background_normal);
                vm.setBackgroundResource(R.drawable.btn_background_pressed);
                v3m.setBackgroundResource(R.drawable.btn_background_normal);
                v6m.setBackgroundResource(R.drawable.btn_background_normal);
                vy.setBackgroundResource(R.drawable.btn_background_normal);
                va.setBackgroundResource(R.drawable.btn_background_normal);
                getChart(context, iv, src, "&p=1M", stk, "1mo", "1d");
            }
        });

        v3m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_normal);
                vw.setBackgroundResource(R.drawable.btn_background_normal);
                vm.setBackgroundResource(R.drawable.btn_background_normal);
                v3m.setBackgroundResource(R.drawable.btn_background_pressed);
                v6m.setBackgroundResource(R.drawable.btn_background_normal);
                vy.setBackgroundResource(R.drawable.btn_background_normal);
                va.setBackgroundResource(R.drawable.btn_background_normal);
                getChart(context, iv, src, "&p=3M", stk, "3mo", "1d");
            }
        });

        v6m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_normal);
                vw.setBackgroundResource(R.drawable.btn_background_normal);
                vm.setBackgroundResource(R.drawable.btn_background_normal);
                v3m.setBackgroundResource(R.drawable.btn_background_normal);
                v6m.setBackgroundResource(R.drawable.btn_background_pressed);
                vy.setBackgroundResource(R.drawable.btn_background_normal);
                va.setBackgroundResource(R.drawable.btn_background_normal);
                getChart(context, iv, src, "&p=6M", stk, "6mo", "1wk");
            }
        });

        vy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_normal);
                vw.setBackgroundResource(R.drawable.btn_background_normal);
                vm.setBackgroundResource(R.drawable.btn_background_normal);
                v3m.setBackgroundResource(R.drawable.btn_background_normal);
                v6m.setBackgroundResource(R.drawable.btn_background_normal);
                vy.setBackgroundResource(R.drawable.btn_background_pressed);
                va.setBackgroundResource(R.drawable.btn_background_normal);
                getChart(context, iv, src, "&p=1Y", stk, "1y", "1wk");
            }
        });

        va.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vd.setBackgroundResource(R.drawable.btn_background_normal);
                vw.setBackgroundResource(R.drawable.btn_background_normal);
                vm.setBackgroundResource(R.drawable.btn_background_normal);
                v3m.setBackgroundResource(R.drawable.btn_background_normal);
                v6m.setBackgroundResource(R.drawable.btn_background_normal);
                vy.setBackgroundResource(R.drawable.btn_background_normal);
                va.setBackgroundResource(R.drawable.btn_background_pressed);
                getChart(context, iv, src, "&p=max", stk, "max", "1mo");
            }
        });

        // The initial day chart is requested only when a Yahoo ticker exists. Otherwise the
        // six-month button is hidden and the GraphObj image stays.
        final String y7tk = YgStkV7.et2y7tk(stk.get_e() + "%3A" + stk.get_tik());
        if (!TextUtils.isEmpty(y7tk)) {
            getY7Chart(context, y7tk, "1d", "5m", iv);
        } else {
            v6m.setVisibility(View.GONE);
        }

    }

    /**
     * Each button supplies two forms of the same period: period for the M2ChartTask path, and
     * range with interval for the Yahoo path. For example, the week button passes "&p=5d" or
     * "5d"/"30m".
     */
    private void getChart(Context context, ImageView iv, String src, String period, gStk stk, String range, String interval) {
        final String y7tk = YgStkV7.et2y7tk(stk.get_e() + "%3A" + stk.get_tik());
        if (!TextUtils.isEmpty(y7tk)) {
            getY7Chart(context, y7tk, range, interval, iv);
        } else {
            getChart_msn(context, iv, src, period, stk);
        }
    }

    private void getY7Chart(Context context, String y7tk, String range, String interval, ImageView iv) {
        if (TextUtils.isEmpty(y7tk)) {
            return;
        }
        // For example, the month button builds the URL with interval=1d&range=1mo.
        final String url = "https://query1.finance.yahoo.com/v8/finance/chart/"
                + y7tk
                + "?region=US&lang=en-US&includePrePost=false&interval=" + interval + "&range=" + range;
        Y7ChartRes.Y7ChartRequest request = new Y7ChartRes.Y7ChartRequest(y7tk, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();

                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "null response");
                } else {
                    Gson gson = new Gson();
                    MCQ chartq = gson.fromJson(response, MCQ.class);
                    // Uses the ImageView's own context when the response arrives, and renders the
                    // parsed MCQ to a bitmap through MPAChart. A null bitmap leaves the current
                    // image unchanged.
                    if (chartq != null && iv != null && iv.getContext() != null) {
                        Context context = iv.getContext();
                        Bitmap bmp = MPAChart.getChartImage(context, chartq);
                        if (bmp != null) {
                            iv.setImageBitmap(bmp);
                        } else {
                            Log.e(TAG, "no y7 chart to set");
                        }
                    } else {
                        Log.e(TAG, "something wrong");
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error response in y7chart");
                // On a Volley error the chart image is left as it was; only the dialog is closed.
                dismissProgress();
            }
        });
        showProgress();
        // The request is queued through WSMVolley and answered on Volley's listener callbacks.
        WSMVolley.getInstance(context).addToRequestQueue(request);
    }

    private void getChart_msn(Context context, ImageView iv, String src, String period, gStk stk) {
        // Both parts are uppercased; for example, "nasdaq" and "abc" become "NASDAQ%3AABC" before
        // MGCR.G2MF2F maps them.
        String ticker = stk.get_e().toUpperCase(Locale.US) + "%3A" + stk.get_tik().toUpperCase(Locale.US);
        String msnt = MGCR.G2MF2F(ticker);
        // The network check runs on every call, even when the mapping below is empty and the
        // method returns early.
        showNetworkStatus();
        if (TextUtils.isEmpty(msnt)) {
            return;
        }

        // For example, "&p=6M" becomes "6M", "&p=max" becomes "MAX", and "" becomes "1D_5M".
        if (TextUtils.isEmpty(period)) {
            period = "1D_5M";
        } else {
            period = period.replaceAll("&p=", "");
            period = period.toUpperCase(Locale.US);
        }
        M2ChartTask task = new M2ChartTask(context, msnt, period, new M2ChartTask.M2ChartCallback() {
            @Override
            public void onComplete(String url, Bitmap bmp) {
                if (bmp != null) {
                    iv.setImageBitmap(bmp);
                } else {
                    Log.e(TAG, "no image for " + ticker + "/" + msnt + "/" + url);
                }
                dismissProgress();
            }
        });
        showProgress();
        // THREAD_POOL_EXECUTOR lets chart tasks run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void showProgress() {
        // close a dialog still showing so its reference is not lost
        dismissProgress();
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Loading");
        // Cancelable, so the user can close the dialog with back while a request is still running.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void dismissProgress() {
        // The dialog is null before the first showProgress call and after onDestroy.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showNetworkStatus() {
        GStkBase.CheckNetwork checknw = new GStkBase.CheckNetwork(context, new GStkBase.CheckNetwork.CheckNetworkListener() {
            @Override
            public void isReachable(boolean val) {
                // Only an unreachable result is reported; a reachable network shows nothing.
                if (!val) {
                    showMessage("No network ", Snackbar.LENGTH_SHORT);
                }
            }
        });
        checknw.check();
    }

    private void showMessage(String message, int duration) {
        // The Snackbar is anchored to the snackbar_layout container of this screen.
        ViewGroup parentlayout = (ViewGroup) findViewById(R.id.snackbar_layout);
        Snackbar.make(parentlayout, message, duration).show();

    }

}
