/*
 * Shows one stock quote, found by exchange and ticker, and lets the user add it to a watchlist. On
 * first creation the ticker and exchange come from the launching intent and are upper-cased, and a
 * stock fragment is attached; on recreation they come from the saved bundle instead. Loading first
 * makes sure a symbol mapping exists for the "EXCHG%3ATIK" key, querying and storing one if
 * needed, then fetches the quote in the background behind a cancelable progress dialog. A loaded
 * quote fills the fragment, is kept as JSON and enables the add action, which stores the ticker
 * and returns that JSON to the caller.
 */
package app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import gv2.GV2Ticker;
import gv2.GV2Utils;

import java.util.Locale;

import msnm.srch.MCQInfo;
import msnm.srch.MCQQuery;

import net.GStkInfo;
import net.GV2OneTaskV2;

public class SearchAddActivity extends AppCompatActivity {
    /**
     * These keys name both the intent extras read on first creation and the saved-state entries
     * written in onSaveInstanceState.
     */
    public static final String TIK = "TIK";
    public static final String EXCHG = "EXCHG";
    public static final String DATA = "DATA";
    public static final String GV2_TIK = "GV2_TIK";
    public static final int ACT_REQ_SEARCH_ADD = 2348;
    public static final int ACT_REQ_SEARCH_ADD_FROM_WEDIT = 2349;
    public static final int ACT_REQ_SEARCH_ADD_FROM_WIDGET = 2350;
    private static final String Tag_StockFragment = "Tag_StockFragment";
    private static final String TAG = "wsm/" + "SearchAddActivity";
    private Context context;
    private String mTik = "";
    private String mExchg = "";
    /**
     * Gson JSON of the last quote loaded; it stays null until a load succeeds and is kept across
     * recreation.
     */
    private String mData;
    private String mGV2Tik = "";
    private ProgressDialog progressDialog;
    private GStkInfo mInfo;
    private Bitmap mChart;
    /**
     * Set only by a successful load and never saved, because onCreate starts a fresh load on every
     * creation.
     */
    private gStk mGStk;
    private MenuItem menuItemActionAdd;
    private FirebaseAnalytics mFirebaseAnalytics;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_add);
        context = this;
        // On recreation the fragment is not added again, because the fragment manager restores it
        // under Tag_StockFragment.
        if (savedInstanceState != null)
        {
            mTik = savedInstanceState.getString(TIK, "");
            mExchg = savedInstanceState.getString(EXCHG, "");
            mData  = savedInstanceState.getString(DATA, "");
            mGV2Tik = savedInstanceState.getString(GV2_TIK, "");
        }
        else {
            Intent intent = getIntent();
            // getStringExtra may return null, so the isEmpty guard keeps toUpperCase from being
            // called on a missing extra.
            mTik = intent.getStringExtra(TIK);
            if (!TextUtils.isEmpty(mTik)) {
                mTik = mTik.toUpperCase(Locale.US);
            }
            mExchg = intent.getStringExtra(EXCHG);
            if (!TextUtils.isEmpty(mExchg)) {
                mExchg = mExchg.toUpperCase(Locale.US);
            }

            mGV2Tik = intent.getStringExtra(GV2_TIK);
            FragmentStock f = FragmentStock.newInstance(null, null);
            getSupportFragmentManager().beginTransaction().add(R.id.searchadd_mainframe, f, Tag_StockFragment).commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Runs on every creation, including after rotation, so the quote is fetched again each
        // time.
        refreshData2wMmapCheck();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TIK, mTik);
        outState.putString(EXCHG, mExchg);
        outState.putString(DATA, mData);
        outState.putString(GV2_TIK, mGV2Tik);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving its activity window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        menuItemActionAdd = menu.findItem(R.id.action_add);
        // Add stays disabled and dimmed (alpha 64 of 255) until the load callback enables it at
        // full alpha.
        menuItemActionAdd.setEnabled(false);
        menuItemActionAdd.getIcon().setAlpha(64);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch(id){
            case R.id.action_settings:{
                return true;
            }
            case R.id.action_add:{
                returnWithActionAdd();
                return true;
            }
            case android.R.id.home:{
                finish();
                return true;
            }
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshData2wMmapCheck(){
        // Joins exchange and ticker with an encoded colon; exchange NASDAQ and ticker AAPL give
        // "NASDAQ%3AAAPL".
        String msnv2_tik = mExchg + "%3A" + mTik;
        String msnv2_tik_uc = msnv2_tik.toUpperCase(Locale.US);
        String id = MCQInfo.getMsnV2Symbol(context, msnv2_tik_uc);
        // A non-empty id means the mapping is already stored, so the quote fetch can start at
        // once.
        if(!TextUtils.isEmpty(id)){
            refreshData2();
        }
        else{
            new MCQQuery(context, msnv2_tik_uc, "", new MCQQuery.MCQQueryCallback() {
                @Override
                public void onComplete(String in_t, String res_t, MCQInfo res) {
                    if (res != null) {
                        // Stores the looked-up mapping under the input key so later loads for this
                        // symbol skip the query.
                        MCQInfo.addToMaps(context, in_t, res);
                    }
                    else{
                        Log.e(TAG, "TODO, handle me 423048");
                    }
                    //proceed anyway
                    refreshData2();
                }
            }).fetch();

        }
    }

    private void refreshData2(){
        // The task gets the same "EXCHG%3ATIK" key plus mGV2Tik and reports back through
        // onComplete.
        final GV2OneTaskV2 t = new GV2OneTaskV2(context, mExchg + "%3A" + mTik, mGV2Tik, new GV2OneTaskV2.GV2OneTaskV2Callback() {
            @Override
            public void onComplete(gStk r) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                // On a null result the add action stays disabled, so the user can only retry or
                // leave.
                if(r == null){
                    Log.e(TAG, "bad result");
                    Toast.makeText(context, "Error retrieving data, please try again", Toast.LENGTH_SHORT).show();
                    String ss = mExchg + "%3A" + mTik;
                    Log.e(TAG, ss);
                    log_fb_event_error(ss);
                    return;
                }
                mGStk = r;
                Gson gson = new Gson();
                // Serialized so the quote can go into the saved-state bundle and the result intent
                // as a plain string.
                mData = gson.toJson(mGStk, gStk.class);
                FragmentStock f = (FragmentStock)getSupportFragmentManager().findFragmentByTag(Tag_StockFragment);
                if(f != null){
                    f.setData(mGStk);
                    f.refreshViews();
                }
                // The menu may not be inflated yet when the load finishes, so the item can still
                // be null here.
                if(menuItemActionAdd != null) {
                    menuItemActionAdd.setEnabled(true);
                    menuItemActionAdd.getIcon().setAlpha(255);
                }
            }
        });
        // The dialog is created before the task starts so the callback finds it to dismiss while the
        // activity is alive.
        progressDialog = ProgressDialog.show(context, "", "Loading");
        // Cancelling only closes the dialog; the task keeps running and its callback still fills
        // the fragment.
        progressDialog.setCancelable(true);
        t.start_background();
    }

    private void returnWithActionAdd(){
        // With nothing loaded the activity finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if(mGStk == null){
            finish();
            return;
        }
        // Builds the watchlist entry from the loaded quote's own ticker and exchange, not from the
        // intent values.
        GV2Ticker tik = new GV2Ticker(mGStk.get_tik(), mGStk.get_e(), mGStk.get_e() + "%3A" + mGStk.get_tik(), mGV2Tik);
        GV2Utils.addToMap(context, tik);
        Intent intent = new Intent();
        intent.putExtra("gstk", mData);
        setResult(RESULT_OK, intent);
        //log add_to_watchlist event
        log_fb_event_add_to_watch(mGStk.get_e().toLowerCase(Locale.US) + "_" + mGStk.get_tik().toLowerCase(Locale.US));
        finish();
    }

    private void log_fb_event_add_to_watch(String ss){
        // For error keys this turns "NASDAQ%3AAAPL" into "NASDAQ_AAPL"; add-to-watch ids already
        // use "_" and pass unchanged.
        ss = ss.replaceAll("%3A", "_");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, ss);
        mFirebaseAnalytics.logEvent("add_to_watchlist", params);
    }

    private void log_fb_event_error(String ss){
        ss = ss.replaceAll("%3A", "_");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, ss);
        // Failed loads are reported as the standard search event, with the failed key as the
        // search term.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
    }
}
