/*
 * Builds a charting-library CombinedChart from an MV2QuoteSummary. One pass over the series turns
 * each timestamp, price and volume into three things: a price-line entry, a flat reference-price
 * entry and, when volumes cover every point, a volume bar. X values are whole minutes since the
 * epoch, except for 5D and 5D1H charts. Those use the point index and give the list of minute
 * stamps to AxisXValueFormatorV2 so labels can map back to times. getTrendLine and getChartImage
 * reuse that chart, size it offscreen and render it to a bitmap. Axis labels are formatted by
 * chart type in the zone derived from the exchange's utcOffset.
 */
package msnm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.jalrovan.worldstockmarket.gf.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MPAChartMV2 {
    private static final String TAG = "SP/wsm/MPACMV2";
    private static final String[] mcqCT = {"1d","5d","1m","3m","6m","1y","1y","5y","5y","1y","max"};
    /**
     * Chart-type codes that the axis formatter tests by index. Index 0 and the 1D5M variant give
     * time of day, 1 and 2 give day of month, 3 to 5 give month, and 6 to 10 give year.
     */
    private static final String[] mcqMv2T = {"1D1M","5D","1M","3M","6M","1Y","2Y","5Y","10Y","All","max"};

    /**
     * quoteSummary must be non-null, since its exchange is read before any try block. Past that
     * point the method always returns a chart, even when data is missing or building fails.
     */
    public static CombinedChart getCombinedChart(final Context context,final MV2QuoteSummary quoteSummary ) {

        // A point whose timestamp fails to parse is logged and skipped, and the remaining points
        // still plot.
        SimpleDateFormat sdfu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdfu.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Without an exchange the offset is null, and the formatter then labels in UTC.
        String utcOffset = quoteSummary.exchange != null ? quoteSummary.exchange.utcOffset : null;

        CombinedChart mChart2 = new CombinedChart(context);


        // Stays 0 when chart is null or the read throws, so the reference line and limit line then
        // sit at zero.
        double refPrice = 0;
        try{
            refPrice = quoteSummary.chart.pricePreviousClose;
        }catch (Exception e){ }
        try {
            // Built up front, but attached to the right axis only for 1D and 1D1M charts, near the
            // end.
            LimitLine minLimit = new LimitLine(((float) refPrice), "");
            minLimit.setLineColor(ContextCompat.getColor(context, R.color.green_500));
            minLimit.setLineWidth(2f);

            List<Entry> values = new ArrayList<Entry>();
            List<Entry> valuesP = new ArrayList<Entry>();
            List<BarEntry> valuesBarE1 = new ArrayList<>();
            List<Long> timeLong5 = new ArrayList<>();
            // These early returns hand back a chart with no data and no axis setup.
            if (quoteSummary.chart == null) return mChart2;
            MV2Chart chartR = quoteSummary.chart;
            if (chartR.series == null) return mChart2;
            MV2Chart.Series series = chartR.series;

            String chartType = chartR.chartType;

            // Capping at the shorter list keeps get(i) valid on both lists, and any extra
            // timestamps or prices are dropped.
            int limit = Math.min(series.timeStamps.size(), series.prices.size());
            for (int i = 0; i < limit; i ++) {
                try {
                    String utc1 = series.timeStamps.get(i);
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.setTime(sdfu.parse(utc1));
                    // Converts to whole minutes since the epoch, e.g. 150,000 ms becomes 2. The
                    // formatter multiplies back by 60,000, so seconds never reach the labels.
                    long timeIL = calendar.getTimeInMillis() / (60 * 1000);
                    try {
                        double valuef = series.prices.get(i);
                        if (chartType.equalsIgnoreCase("5D") || chartType.equalsIgnoreCase("5D1H")){
                            // 5-day charts use the point index as x; the minute timestamps are kept for the axis labels
                            int x5 = timeLong5.size();
                            values.add(new Entry((float)x5, ((float) valuef)));
                            valuesP.add(new Entry((float)x5, ((float) refPrice)));
                            // The formatter maps x back to this list, so the two must stay
                            // index-aligned.
                            timeLong5.add(timeIL);
                            // Bars are added only when the volume list is at least as long as
                            // limit, so bars and points share indices. A shorter list yields no
                            // bars at all.
                            if (series.volumes != null && !series.volumes.isEmpty() && series.volumes.size() >= limit) {
                                float valuef2 = (float) series.volumes.get(i).doubleValue();
                                valuesBarE1.add(new BarEntry((float) x5, valuef2));
                            }
                        } else {
                            // Other chart types plot against the minute value itself, so stretches
                            // without trading still take up x-axis width.
                            values.add(new Entry( (float)timeIL, ((float) valuef)));
                            valuesP.add(new Entry((float)timeIL, ((float) refPrice)));
                            if (series.volumes != null && !series.volumes.isEmpty() && series.volumes.size() >= limit) {
                                float valuef2 = (float) series.volumes.get(i).doubleValue();
                                valuesBarE1.add(new BarEntry((float) timeIL, valuef2));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, ""+e, e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, ""+e, e);
                }
            }
            String startD = series.startTime;
            String endD = series.endTime;
            {
                Calendar calendarE = Calendar.getInstance();
                // An endTime that is null or fails to parse throws here. The outer catch logs it
                // before setData runs, so the chart comes back empty.
                calendarE.setTime(sdfu.parse(endD));
                // One extra reference point stretches the flat line to the series end. For 5D it
                // takes the next free index, e.g. after 3 points at x 0 to 2 it lands at x 3.
                if (chartType.equalsIgnoreCase("5D") || chartType.equalsIgnoreCase("5D1H")) {
                    float valuef = (float) refPrice;
                    valuesP.add(new Entry(valuesP.size(), valuef));
                } else {
                    float valuef = (float) refPrice;
                    valuesP.add(new Entry(calendarE.getTimeInMillis() / (60 * 1000), valuef));
                }
            }

            String label3 = "Label don't do this";

            LineDataSet set1, set1_2;

            set1 = new LineDataSet(values, label3);
            set1_2 = new LineDataSet(valuesP, "Label_p");

            set1.setColor(ContextCompat.getColor(context, R.color.light_blue_600));
            set1.setDrawCircles(false);
            set1.setLineWidth(2f);
            set1.setDrawValues(false);

            set1_2.setColor(ContextCompat.getColor(context, R.color.green_500));
            set1_2.setDrawCircles(false);
            set1_2.setLineWidth((float) 0.2);
            set1_2.setDrawValues(false);

            // Both lines use the right axis so the reference price shares the price scale, while
            // volumes get their own scale on the left axis.
            set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set1_2.setAxisDependency(YAxis.AxisDependency.RIGHT);

            BarDataSet barDataSet = new BarDataSet(valuesBarE1, "Vol");
            barDataSet.setDrawValues(false);


            barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);


            barDataSet.setColor(Color.GRAY);

            barDataSet.setColor(ContextCompat.getColor(context, R.color.grey_600));


            LineDataSet set1_NA;
            set1_NA = new LineDataSet(new ArrayList<Entry>(), "");
            BarDataSet barDataSet1_2 = new BarDataSet(new ArrayList<BarEntry>(), "");


            // set1_2 is listed first so the price line is drawn over the reference line.
            LineData lineData1 = new LineData(set1_2, set1);
            LineData lineData2 = new LineData(set1);
            BarData barData = new BarData(barDataSet);
            LineData lineData = lineData1;
            // Only 1d, 1d_5m and 1D1M charts, in any case, show the reference line; every other
            // type gets the price line alone.
            if (chartType.equalsIgnoreCase("1d") || chartType.equalsIgnoreCase("1d_5m") || chartType.equalsIgnoreCase("1D1M")) lineData = lineData1;
            else lineData = lineData2;
            // Width is in x units: minutes for time-based charts, point indices for 5D and 5D1H.
            barData.setBarWidth(1.5f);
            CombinedData data = new CombinedData();
            data.setData(lineData);
            data.setData(barData);
            mChart2.getLegend().setEnabled(false);

            mChart2.setBackgroundColor(Color.WHITE);
            mChart2.setDrawBorders(true);
            mChart2.setData(data);

            YAxis leftAxis = mChart2.getAxisLeft();
            leftAxis.disableGridDashedLine();
            leftAxis.setDrawGridLines(false);
            leftAxis.setValueFormatter(new LargeValueFormatter());
            leftAxis.setDrawAxisLine(true);
            leftAxis.setDrawLabels(false);
            // Adds 200 percent of the volume range above the tallest bar, so that bar reaches
            // about a third of the chart height and volumes stay in the lower part.
            leftAxis.setSpaceTop(200f);

            YAxis rightAxis = mChart2.getAxisRight();
            rightAxis.setGridColor(ContextCompat.getColor(context, R.color.grey_400));
            // Leaves 20 percent of the price range free below the lowest price.
            rightAxis.setSpaceBottom(20f);


            XAxis xAxis = mChart2.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // setLabelCount(n, true) forces n evenly spaced labels at fractional x. For 5D the
            // formatter truncates x to an index, e.g. a label at x 24.75 reads the timestamp at
            // index 24.
            if (chartType.equalsIgnoreCase("5D") || chartType.equalsIgnoreCase("5D1H")) {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType,utcOffset,timeLong5));
                xAxis.setLabelCount(5, true);
            } else if(chartType.equalsIgnoreCase("3M")) {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType, utcOffset));
                xAxis.setLabelCount(4, true);
            } else if(chartType.equalsIgnoreCase("6M")) {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType, utcOffset));
                xAxis.setLabelCount(7, true);
            }else if(chartType.equalsIgnoreCase("1Y")) {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType, utcOffset));
                xAxis.setLabelCount(7, true);
            } else if(chartType.equalsIgnoreCase("1M")) {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType, utcOffset));
                xAxis.setLabelCount(10, true);
            } else if (chartType.equalsIgnoreCase("1D") || chartType.equalsIgnoreCase("1D1M")) {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType, utcOffset));
            }else {
                xAxis.setValueFormatter(new AxisXValueFormatorV2(chartType, utcOffset));

            }

            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(true);

            mChart2.setDescription(null);

            // Marks the previous close across the whole day, and only on 1D and 1D1M charts.
            if (chartType.equalsIgnoreCase("1D") || chartType.equalsIgnoreCase("1D1M")) {
                mChart2.getAxisRight().addLimitLine(minLimit);
            }

        }catch (Exception e){
            Log.e(TAG, ""+e, e);
        }
        mChart2.invalidate();
        return mChart2;
    }

    /**
     * Square chart with x-axis and price labels hidden but axis lines kept. Rendering exceptions
     * are not caught here, unlike in getChartImage.
     */
    public static Bitmap getTrendLine(Context context, final MV2QuoteSummary quoteSummary) {
        CombinedChart chart = getCombinedChart(context, quoteSummary);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawAxisLine(true);

        chart.invalidate();

        // 200 px, scaled by density when it is above 1, e.g. density 2.625 gives 525 because the
        // int *= float assignment truncates. Densities of 1 or less keep 200.
        int defaultSize = 200;

        float density = context.getResources().getDisplayMetrics().density;
        if (density > 1) defaultSize *= density;
        // The chart is never attached to a window, so it has no size until measure and layout run;
        // both must come before getChartBitmap.
        chart.measure(View.MeasureSpec.makeMeasureSpec(defaultSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(defaultSize, View.MeasureSpec.EXACTLY));

        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());

        return chart.getChartBitmap();
    }

    public static Bitmap getChartImage(Context context, final MV2QuoteSummary quoteSummary) {
        CombinedChart chart = getCombinedChart(context, quoteSummary);

        chart.invalidate();

        // 300 by 200 px, scaled as in getTrendLine, e.g. density 2 gives 600 by 400.
        int defaultHeight = 200, defaultWidth = 300;

        float density = context.getResources().getDisplayMetrics().density;
        if (density > 1) {
            defaultHeight *= density;
            defaultWidth *= density;
        }
        chart.measure(View.MeasureSpec.makeMeasureSpec(defaultWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(defaultHeight, View.MeasureSpec.EXACTLY));

        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());

        // A rendering failure returns null, so callers must handle a missing image.
        try {
            return chart.getChartBitmap();
        }catch (Exception e) {
            return null;
        }
    }





    /**
     * Drops the last three characters and prefixes + unless the text starts with -. For example,
     * 05:30:00 becomes GMT+05:30 and -04:00:00 becomes GMT-04:00. Null or empty input gives UTC,
     * and an ID TimeZone.getTimeZone cannot read yields GMT.
     */
    private static TimeZone getTimeZoneFromUTCOffsetString(String utcOffset) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        if (!TextUtils.isEmpty(utcOffset)) {
            String rawOffset = utcOffset.substring(0, utcOffset.length() - 3);
            if (!rawOffset.startsWith("-")) {
                rawOffset = "+" + rawOffset;
            }
            tz = TimeZone.getTimeZone("GMT"+ rawOffset);
        }
        return tz;
    }


    /**
     * Turns an x value into an axis label for one chart type, in the exchange's time zone.
     */
    private  static class AxisXValueFormatorV2 extends ValueFormatter {

        /**
         * Both constructors overwrite this default.
         */
        private String ChartType = mcqMv2T[0];
        /**
         * Time-of-day format, whose zone formatInZone also copies for every other pattern.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        private List<Long> xvalues = new ArrayList<>();

        public AxisXValueFormatorV2(String chartType, String tzOffeset) {
            this.ChartType = chartType;
            sdf.setTimeZone(getTimeZoneFromUTCOffsetString(tzOffeset));
        }

        /**
         * Keeps the given list itself, not a copy; for 5D charts each x indexes into it.
         */
        public AxisXValueFormatorV2(String chartType, String tzOffeset, List<Long> xvalues) {
            this.ChartType = chartType;
            this.xvalues = xvalues;
            sdf.setTimeZone(getTimeZoneFromUTCOffsetString(tzOffeset));
        }

        @Override
        public String getFormattedValue(float value) {

            Calendar ca = Calendar.getInstance();
            ca.clear();
            ca.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Default reading, where x is minutes since the epoch.
            long timeLong = Long.valueOf((long) value) * (60 * 1000);

            // for 5-day charts the x value is an index into the stored minute timestamps
            if (ChartType.equalsIgnoreCase(mcqMv2T[1]) || ChartType.equalsIgnoreCase("5D1H")) {
                int index = (int) value;
                try {
                    timeLong = xvalues.get(index) * (60 * 1000);
                } catch (Exception e) {
                    Log.e(TAG, ""+e, e);
                }
            }
            Date date = new Date(timeLong);
            ca.setTime(date);
            // Time of day is the label for any type that no branch below matches, such as 1D.
            String response = sdf.format(ca.getTime());

            if (ChartType.equalsIgnoreCase(mcqMv2T[0]) || ChartType.equalsIgnoreCase("1D5M")){
                response = sdf.format(ca.getTime());
            } else if (ChartType.equalsIgnoreCase(mcqMv2T[1]) || ChartType.equalsIgnoreCase("5D1H") || ChartType.equalsIgnoreCase(mcqMv2T[2])){
                response = formatInZone("dd", ca.getTime());
            }else if (ChartType.equalsIgnoreCase(mcqMv2T[3]) || ChartType.equalsIgnoreCase(mcqMv2T[4]) || ChartType.equalsIgnoreCase(mcqMv2T[5])){
                response = formatInZone("MMM", ca.getTime());
            }else if (ChartType.equalsIgnoreCase(mcqMv2T[6]) || ChartType.equalsIgnoreCase(mcqMv2T[7]) || ChartType.equalsIgnoreCase(mcqMv2T[8])
                    || ChartType.equalsIgnoreCase(mcqMv2T[9]) || ChartType.equalsIgnoreCase(mcqMv2T[10])){
                // Year for 2Y, 5Y, 10Y, All and max charts.
                response = formatInZone("yyyy", ca.getTime());
            }

            return response;
        }

        /**
         * Creates a new formatter per call that shares sdf's zone, so every label uses exchange
         * time.
         */
        private String formatInZone(String pattern, Date date) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(sdf.getTimeZone());
            return f.format(date);
        }

    }

}
