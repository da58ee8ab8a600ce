/*
 * Shows one security's quote details and chart. The arguments carry a ticker key and a gStk JSON
 * string. onCreateView parses the JSON, and onResume renders it through refreshViews once the view
 * exists. Rendering writes quote fields, change colours, a highlight on the changed digits of the
 * last price and a chart image, drawn from either a shared map or an MCQ JSON. The period buttons
 * call getChart, which fetches a fresh quote summary with chart over Volley, replaces the image
 * and shows a ProgressDialog while the request is pending.
 */
package app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.Locale;
import java.util.Map;

import msnm.MCQ;
import msnm.MGCR;
import msnm.MPAChart;
import msnm.MPAChartMV2;
import msnm.MV2QuoteSummary;
import msnm.srch.MCQInfo;

import net.ChartTaskUtils;
import net.M2ChartTask;
import net.Utils;

import vlib.WSMVolley;

public class FragmentStock extends Fragment {

    private static final String TAG="wsm/"+"FragmentStock";

    /**
     * Key of the form EXCHANGE%3ATICKER, upper-cased, as setData builds it. It is used for the
     * chart cache, for the shared quote-summary map lookup and for resolving the chart symbol in
     * getChart_msnV2.
     */
    private String mET;
    /**
     * gStk JSON taken from the arguments; parsed in onCreateView.
     */
    private String mDataString;
    private static final String ARG_ET="ET";
    private static final String ARG_SDATA="SDATA";

    /**
     * Quote being displayed; it stays null until parsed or set, and every rendering path returns
     * early while it is null.
     */
    private gStk mGStk;

    private Bitmap mChart;

    /**
     * At most one dialog is kept here; showProgress replaces it and onDestroyView clears it.
     */
    private ProgressDialog progressDialog;

    private AppCompatActivity activity;

    /**
     * Either value may stay null when the fragment has no arguments.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mET = getArguments().getString(ARG_ET);
            mDataString = getArguments().getString(ARG_SDATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;


        view=inflater.inflate(R.layout.layout_stock_details, container, false);

        // Keys of five characters or fewer are ignored; for example "X%3AY" is exactly five and is
        // skipped, while "NYSE%3AIBM" (ten) is looked up.
        if ((mET!=null) && (mET.length()>5)) {
            mChart = ChartTaskUtils.getChartFromCache(getActivity(),mET);
        }
        // Strings of ten characters or fewer, such as "{}", are not parsed, leaving mGStk null so
        // nothing is rendered.
        if ((mDataString!=null) && (mDataString.length()>10)) {
            Gson gson=new Gson();
            mGStk=gson.fromJson(mDataString,gStk.class);
        }
        return view;
    }


    public static FragmentStock newInstance(String et, String sdata) {
        FragmentStock f = new FragmentStock();
        Bundle arg = new Bundle();
        arg.putString(ARG_ET, et);
        arg.putString(ARG_SDATA, sdata);
        f.setArguments(arg);
        return f;
    }


    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        activity = (AppCompatActivity) ctx;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering happens here rather than in onCreateView because SV_update_view needs
        // getView() to return the created view.
        if (mGStk!=null) {
            refreshViews();
        }
    }

    /**
     * Rebuilds mET from the exchange and ticker, upper-cased with Locale.US and joined by %3A, the
     * URL-encoded colon. For example, exchange "nasdaq" and ticker "aapl" give "NASDAQ%3AAAPL".
     * data and both fields must be non-null. Nothing is redrawn until refreshViews is called.
     */
    public void setData(gStk data) {
        mGStk = data;
        mET=mGStk.get_e().toUpperCase(Locale.US)+"%3A"+mGStk.get_tik().toUpperCase(Locale.US);
    }

    public void setChart(Bitmap chart) {mChart = chart;}

    /**
     * Does nothing while the view is not created or no quote is set.
     */
    public void refreshViews() {
        SV_update_view();
    }

    /**
     * Last price seen by the previous render, starting at "0"; it lets each render compare against
     * the one before.
     */
    private String sVplast="0";
    private void SV_update_view() {

        View view = getView();
        if (view == null) { return; }
        if (mGStk==null) { return;}
        gStk stk = mGStk;
        // stk is the same object as mGStk, so its previous-last field is overwritten. First it
        // receives the last price from the previous render, then the current last is remembered
        // for the next one. For example, with a first last of "101.5", plast becomes "0"; if the
        // next last is "101.7", plast becomes "101.5".
        stk.set_plast(sVplast);
        sVplast=stk.get_last();
        int chgCol;


        // A ccol of "chg", in any letter case, selects the high colour; every other value selects
        // the low colour. A null ccol throws here.
        if (mGStk.get_ccol().equalsIgnoreCase("chg")) {
            chgCol = WSMApp.mChgColorHigh;
        }
        else {
            chgCol = WSMApp.mChgColorLow;
        }

        {

            TextView tv;

            tv = (TextView) view.findViewById(R.id.stock_layout_new_exchg_tik);
            if (tv != null) {
                SpannableStringBuilder	SSBuilder;
                String	Sval;

                // The ticker is kept as given and the exchange is lower-cased between spaces. For
                // example, "IBM" and "NYSE" give "IBM nyse ". Characters 0 to 3 are then bold in
                // the default colour, and the rest are italic.
                Sval=mGStk.get_tik()+(" "+mGStk.get_e()+" ").toLowerCase(Locale.US);
                SSBuilder=new SpannableStringBuilder(Sval);
                ForegroundColorSpan b1=new ForegroundColorSpan(WSMApp.mDefColor);

                SSBuilder.setSpan(WSMApp.mSSItalic, mGStk.get_tik().length(), Sval.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                SSBuilder.setSpan(b1, 0, mGStk.get_tik().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                SSBuilder.setSpan(WSMApp.mSSBold, 0, mGStk.get_tik().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                tv.setText(SSBuilder);
            }
        }

        {
            TextView tv;

            tv = (TextView)view.findViewById(R.id.stock_layout_name);
            tv.setText(mGStk.get_name());
            tv.setTextColor(WSMApp.mDefColor);
        }

        {
            ImageView iv = (ImageView)view.findViewById(R.id.sec_layout_frame_image_indicator);
            iv.setBackgroundColor(chgCol);
        }

        {
            TextView tv = (TextView)view.findViewById(R.id.stock_layout_last_update);
            tv.setText(mGStk.get_lt());
            tv.setTextColor(WSMApp.mDefColor);

        }

        {
            String td;
            TextView tv;
            // One value per line in this order: open, high, low, volume/average volume, market cap
            // and P/E. The line order decides which row each value lands on.
            td =  mGStk.get_op()+"\n"
                    +mGStk.get_hi()+"\n"
                    +mGStk.get_lo()+"\n"
                    +mGStk.get_vo()+"/"+mGStk.get_avvo()+"\n"
                    +mGStk.get_mc()+"\n"
                    +mGStk.get_pe();

            tv=(TextView)view.findViewById(R.id.stock_layout_info1d);
            tv.setText(td);
            tv.setTextColor(WSMApp.mDefColor);
        }

        {
            String td;
            TextView tv;
            // Second column, one per line: EPS, 52-week high, 52-week low, dividend, yield and
            // beta.
            td=    mGStk.get_eps()+"\n"
                    +mGStk.get_hi52()+"\n"
                    +mGStk.get_lo52()+"\n"
                    +mGStk.get_div()+"\n"
                    +mGStk.get_yld()+"\n"
                    +mGStk.get_beta();

            tv = (TextView)view.findViewById(R.id.stock_layout_info2d);
            tv.setText(td);
            tv.setTextColor(WSMApp.mDefColor);
        }

        {
            TextView tv;
            String itemValue;

            itemValue=mGStk.get_last();

            tv = (TextView)view.findViewById(R.id.stock_layout_last);

            tv.setText(itemValue);

            String pvalue = mGStk.get_plast();
            tv.setTextColor(WSMApp.mDefColor);

            // Nulls become "0" so the comparisons below cannot throw; the text already set above
            // is not changed by this.
            if (pvalue == null)
                pvalue = "0";
            if (itemValue == null)
                itemValue = "0";

            tv.clearAnimation();
            if(pvalue.equals(itemValue)){
                tv.setTextColor(WSMApp.mDefColor);
            }
            else{
                // The index returned here starts the coloured tail, and only an index above zero
                // colours anything. Both strings must have a character at that index. For example,
                // last "101.7" against previous "101.5" with index 4 compares '7' with '5'. That
                // is a character comparison, so the high colour is chosen and only "7" is
                // recoloured.
                int index = Utils.get_first_change(itemValue, pvalue);
                int	color;
                if(index > 0){
                    if(itemValue.charAt(index) >= pvalue.charAt(index)){
                        color = WSMApp.mChgColorHigh;
                    }
                    else
                        color = WSMApp.mChgColorLow;

                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(itemValue);
                    ForegroundColorSpan cspan1 = new ForegroundColorSpan(color);
                    strBuilder.setSpan(cspan1, index, strBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    tv.setText(strBuilder);
                }
            }
        }

        {
            TextView tv;
            String chg;
            // The change and the change percentage are joined by a space and drawn in the colour
            // chosen from ccol.
            chg =mGStk.get_change()+" "+mGStk.get_cp();

            tv = (TextView)view.findViewById(R.id.stock_layout_chg);
            tv.setText(chg);
            tv.setTextColor(chgCol);
        }

        {


            ImageView iv=view.findViewById(R.id.stock_layout_image);

            // useMV2Obj picks the chart source: the shared quote-summary map keyed by mET, or MCQ
            // JSON carried in the quote itself. When neither yields a bitmap, the previous image
            // stays.
            if (mGStk.useMV2Obj) {
                Log.d(TAG,mET+"  using MV2");
                try {
                    MV2QuoteSummary mv2qs= WSMApp.mv2QuoteSummaryMap.get(mET);
                    if ((mv2qs != null) && (mv2qs.chart != null)) {
                        Bitmap bm=MPAChartMV2.getChartImage(getContext(),mv2qs);
                        if (bm != null) {
                            iv.setImageBitmap(bm);
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure while drawing from the map is logged, leaving the image
                    // unchanged.
                    Log.e(TAG,""+ex,ex);
                }

            }
            else {
                String s=mGStk.get_s();
                if (TextUtils.isEmpty(s)) { ; }
                else {
                    Gson gson = new Gson();
                    MCQ mcq = gson.fromJson(s, MCQ.class);

                    if (mcq != null) {
                        Bitmap bm = MPAChart.getChartImage(getContext(), mcq);
                        if (bm != null) {
                            iv.setImageBitmap(bm);
                        }
                    }
                }
            }

        }

        // Listeners are re-set on every render; setOnClickListener replaces the old one, so clicks
        // are not handled twice.
        setUpChartButtons(view);
    }

    /**
     * Wires the seven period buttons. Each click marks its own button pressed and the other six
     * normal, then calls getChart with a period suffix: "" for the day, then "&p=5d", "&p=1M",
     * "&p=3M", "&p=6M", "&p=1Y" and "&p=max". The anonymous listeners read the local view
     * references captured here.
     */
    private void setUpChartButtons(View view) {
        TextView d,w,m,m3,m6,y,all;
        if (view == null) { Log.e(TAG,"null view in setcb"); return;}
        d = view.findViewById(R.id.security_layout_chart_type_d);
        w = view.findViewById(R.id.security_layout_chart_type_w);
        m = view.findViewById(R.id.security_layout_chart_type_m);
        m3 = view.findViewById(R.id.security_layout_chart_type_3m);
        m6 = view.findViewById(R.id.security_layout_chart_type_6m);
        y = view.findViewById(R.id.security_layout_chart_type_y);
        all = view.findViewById(R.id.security_layout_chart_type_all);
        d.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_pressed);
                w.setBackgroundResource(R.drawable.btn_background_normal);
                m.setBackgroundResource(R.drawable.btn_background_normal);
                m3.setBackgroundResource(R.drawable.btn_background_normal);
                m6.setBackgroundResource(R.drawable.btn_background_normal);
                y.setBackgroundResource(R.drawable.btn_background_normal);
                all.setBackgroundResource(R.drawable.btn_background_normal);
                getChart("");
            }
        });

        w.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_normal);
                w.setBackgroundResource(R.drawable.btn_background_pressed);
                m.setBackgroundResource(R.drawable.btn_background_normal);
                m3.setBackgroundResource(R.drawable.btn_background_normal);
                m6.setBackgroundResource(R.drawable.btn_background_normal);
                y.setBackgroundResource(R.drawable.btn_background_normal);
                all.setBackgroundResource(R.drawable.btn_background_normal);

                getChart("&p=5d");

            }
        });
        m.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_normal);
                w.setBackgroundResource(R.drawable.btn_background_normal);
                m.setBackgroundResource(R.drawable.btn_background_pressed);
                m3.setBackgroundResource(R.drawable.btn_background_normal);
                m6.setBackgroundResource(R.drawable.btn_background_normal);
                y.setBackgroundResource(R.drawable.btn_background_normal);
                all.setBackgroundResource(R.drawable.btn_background_normal);
                getChart("&p=1M");

            }
        });
        m3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_normal);
                w.setBackgroundResource(R.drawable.btn_background_normal);
                m.setBackgroundResource(R.drawable.btn_background_normal);
                m3.setBackgroundResource(R.drawable.btn_background_pressed);
                m6.setBackgroundResource(R.drawable.btn_background_normal);
                y.setBackgroundResource(R.drawable.btn_background_normal);
                all.setBackgroundResource(R.drawable.btn_background_normal);
                getChart("&p=3M");

            }
        });
        m6.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_normal);
                w.setBackgroundResource(R.drawable.btn_background_normal);
                m.setBackgroundResource(R.drawable.btn_background_normal);
                m3.setBackgroundResource(R.drawable.btn_background_normal);
                m6.setBackgroundResource(R.drawable.btn_background_pressed);
                y.setBackgroundResource(R.drawable.btn_background_normal);
                all.setBackgroundResource(R.drawable.btn_background_normal);
                getChart("&p=6M");

            }
        });

        y.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_normal);
                w.setBackgroundResource(R.drawable.btn_background_normal);
                m.setBackgroundResource(R.drawable.btn_background_normal);
                m3.setBackgroundResource(R.drawable.btn_background_normal);
                m6.setBackgroundResource(R.drawable.btn_background_normal);
                y.setBackgroundResource(R.drawable.btn_background_pressed);
                all.setBackgroundResource(R.drawable.btn_background_normal);
                getChart("&p=1Y");

            }
        });
        all.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                d.setBackgroundResource(R.drawable.btn_background_normal);
                w.setBackgroundResource(R.drawable.btn_background_normal);
                m.setBackgroundResource(R.drawable.btn_background_normal);
                m3.setBackgroundResource(R.drawable.btn_background_normal);
                m6.setBackgroundResource(R.drawable.btn_background_normal);
                y.setBackgroundResource(R.drawable.btn_background_normal);
                all.setBackgroundResource(R.drawable.btn_background_pressed);
                getChart("&p=max");

            }
        });
    }


    /**
     * Returns without a request when no quote is set or the view or image is missing. The et
     * argument passed on is not read by getChart_msnV2, which uses mET.
     */
    private void getChart(String period) {

        ImageView iv;
        gStk gstk=mGStk;

        if (gstk == null) {return;}
        View view=getView();
        if (view == null) { return;}
        iv=view.findViewById(R.id.stock_layout_image);
        if (iv == null) { return;}
        getChart_msnV2(getContext(),iv,"",period,gstk);
    }


    private	void	getChart_new(Context ctx, ImageView iv, String et, String period, gStk stk) {

        String	ticker=stk.get_e().toUpperCase(Locale.US)+"%3A"+stk.get_tik().toUpperCase(Locale.US);
        String msnt= MGCR.G2MF2F(ticker);
        if (TextUtils.isEmpty(msnt)) {
            return;
        }
        final String mticker=ticker;
        final String mmsnt=msnt;
        final ImageView fiv=iv;
        if (TextUtils.isEmpty(period)) {
            period="1D_5M";
        }
        else  {
            period=period.replaceAll("&p=","").toUpperCase(Locale.US);
        }
        M2ChartTask mct=new M2ChartTask(ctx, msnt,period,new M2ChartTask.M2ChartCallback() {
            @Override
            public void onComplete(String feedSym, Bitmap image) {
                if (image != null) {
                    fiv.setImageBitmap(image);
                }
                else {
                    Log.e(TAG,"no image for "+mticker+"/"+mmsnt+"/"+feedSym);

                }
                dismissProgress();
            }
        });
        showProgress();
        mct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Resolves mET to a chart symbol; when that fails, it logs and returns before any dialog is
     * shown. The period suffix becomes the request type. An empty suffix gives "1D1M", "&p=5d"
     * gives "5D" and "&p=1M" gives "1M". "&p=max" gives "MAX", which is replaced by "All".
     */
    private	void    getChart_msnV2(Context ctx,ImageView iv, String et, String period, gStk stk)
    {

        String	ticker = mET;
        String	ids = MCQInfo.getMsnV2Symbol(ctx,ticker);
        if (TextUtils.isEmpty(ids)) {
            Log.e(TAG,"no msnv2 for "+ticker);
            return;
        }



        String	type;

        if (TextUtils.isEmpty(period)) {
            type = "1D1M";
        }
        else {
            type = period.replaceAll("&p=","").toUpperCase(Locale.US);
            if (type.equalsIgnoreCase("max")){
                type="All";
            }
        }
        // The Charts and Exchanges intents ask the response to carry both a chart and an exchange,
        // and both are required before drawing.
        String  url="https://assets.msn.com/service/Finance/QuoteSummary?ocid=finance-utils-peregrine&cm=en-us&it=web"
                +"&wrapodata=false"
                +"&disableSymbol=false"
                +"&intents=Charts,Exchanges"
                +"&apikey="+ (WSMApp.MA_KEY)
                + "&ids=" + ids
                + "&type="+type
                +"&chartflag=2";

        Log.d(TAG,"getChart_msnV2/url="+url);
        // Volley delivers both callbacks on the main thread, so they may touch the ImageView
        // directly; each first dismisses the dialog.
        StringRequest sq=new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String respStr) {
                dismissProgress();
                if (TextUtils.isEmpty(respStr)) { ; }
                else {
                    // The response is parsed into a map keyed by symbol id, and only the entry for
                    // the requested ids is used.
                    Map<String,MV2QuoteSummary> 	mmv2qs=MV2QuoteSummary.parse_response_one(respStr);
                    MV2QuoteSummary mv2qs=mmv2qs.get(ids);
                    if (mv2qs!= null) {
                        if (mv2qs.chart!=null) {
                            if (mv2qs.exchange != null) {
                                Bitmap	bm=MPAChartMV2.getChartImage(ctx,mv2qs);
                                if (bm != null) {
                                    iv.setImageBitmap(bm);
                                }
                            }
                            else {
                                Log.e(TAG,"null exchange for "+ids+"/"+stk.get_tik());
                            }
                        }
                        else {
                            Log.e(TAG,"null chart for "+ids+"/"+stk.get_tik());
                        }
                    }
                    else {
                        Log.e(TAG,"null mv2qs for "+ids+"/"+stk.get_tik());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,""+error,error);
                dismissProgress();
            }
        });
        showProgress();
        WSMVolley.getInstance(ctx).addToRequestQueue(sq);
    }

    /**
     * The dialog is dismissed and dropped with the view, so a response arriving later finds
     * progressDialog null and does nothing with it.
     */
    @Override
    public void onDestroyView() {
        dismissProgress();
        progressDialog = null;
        super.onDestroyView();
    }

    private void showProgress(){
        // Each call dismisses any earlier dialog before creating a new one.
        dismissProgress();
        // setCancelable(true) lets the user close the dialog; the request keeps running and its
        // later dismiss call is harmless.
        progressDialog = new ProgressDialog(getContext());

        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * The field is not cleared here, so later calls dismiss the same dialog again, which has no
     * effect on an already dismissed dialog.
     */
    private void dismissProgress(){
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

}
