/*
 * Builds MPAndroidChart charts and rendered bitmaps from an MCQ quote: a candle-plus-volume chart,
 * a price-and-volume combined chart and a plain line chart. Each builder reads the series points
 * of the quote's chart, takes the first point's t as the base x, adds each later t to it, draws
 * price and flat previous-close lines on the right axis and volume bars on the left.
 * AxisXValueFormatorV2 reads x values as minutes after 2000-01-01 local time, the same unit used
 * for the optional end-time point, and labels them as clock times, days, months or years according
 * to the chart type string. getChartImage and getTrendLine build the combined chart, lay it out
 * off screen at a fixed size scaled by density, and draw it into a Bitmap.
 */
package msnm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.jalrovan.worldstockmarket.gf.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so no instance is created; every builder makes a new chart view for the
 * given Context on each call.
 */
public class MPAChart {

    private static final String TAG = "SP/wsm/MPAC";

	/**
	 * Creates the candle combinedChart.
	 *
	 * @param context
	 * @param chartQuote
	 * @return combinedChart
	 */
	public static CombinedChart getCombinedChartCandle(Context context, MCQ chartQuote) {
		// Returns a bare chart, with none of the styling below, when the quote has no chart or no
		// series. Otherwise each point adds one candle, one price entry, one previous-close entry
		// and one volume bar at the same x, so the four lists stay the same length until the
		// end-time entry is appended to the previous-close list alone.
		CombinedChart combinedChart = new CombinedChart(context);
		float ppLine;
		double ash;   //   time of the first point; later points are offsets from it
		String ct;
		double dPP;


		// The previous close is used as given here, even when zero; only getCombinedChart falls
		// back to another value.
		dPP = chartQuote.getQuotes().getPp();
		MCQ.MChart mChart = chartQuote.getChart();
		if (mChart == null) return combinedChart;
		ArrayList<MCQ.MChart.ChartPoint> points = mChart.getSeries();
		if (points == null) return combinedChart;
		ct = chartQuote.getChart().getCt();

		List<Entry> entries = new ArrayList<Entry>();
		List<Entry> ppEntries = new ArrayList<Entry>();  //  Previous close Prev Points
		List<BarEntry> barEntries = new ArrayList<BarEntry>();
		List<CandleEntry> candleEntries = new ArrayList<CandleEntry>();

		// With an empty series nothing is added and ppLine stays unassigned, which is why every
		// use of it lies inside this block.
		if (points.size()>0){
			MCQ.MChart.ChartPoint o1 = points.get(0);
			ash = o1.getT();
			entries.add(new Entry((float) ash, (float) o1.getP()));
			ppLine = (float) dPP;
			ppEntries.add(new Entry((float) ash, ppLine));
			barEntries.add(new BarEntry((float) ash, (float) o1.getV()));
			// CandleEntry takes high, low, open and close in that order; the point's p is the
			// close, so each candle ends where the price line passes.
			candleEntries.add(new CandleEntry((float) ash, (float) o1.getHp(), (float)o1.getLp(),(float)o1.getOp(),(float)o1.getP()));

			for (int i = 1; i < points.size(); i++) {
				MCQ.MChart.ChartPoint o2 = points.get(i);
				// Example: a first t of 10,000 and a later t of 15 give x = 10,015; the sum is
				// done in double and only then narrowed to float.
				float x = (float) (ash + o2.getT());
				entries.add(new Entry(x, (float) o2.getP()));
				ppEntries.add(new Entry(x, ppLine));
				barEntries.add(new BarEntry(x, (float) o2.getV()));
				candleEntries.add(new CandleEntry(x, (float) o2.getHp(), (float)o2.getLp(),(float)o2.getOp(),(float)o2.getP()));
			}
			// The optional end time adds one more previous-close point at the x of et, so the flat
			// line reaches that time even when the series stops earlier.
			try{
				String et = chartQuote.getChart().getEt();

				if (!TextUtils.isEmpty(et)){
				String ESTFORMAT="yyyy-MM-dd'T'HH:mm:ss";
				Calendar tsValues;
				Calendar ts2Values;
				Calendar ts = Calendar.getInstance();

				// Both the parsed end time and the 2000-01-01 base are read in the default time
				// zone of Calendar and SimpleDateFormat.
				SimpleDateFormat dateFormat = new SimpleDateFormat(ESTFORMAT, Locale.US);
				tsValues = Calendar.getInstance();
				tsValues.clear();
				// clear() zeroes the milliseconds field, which set(year, month, day, hour, minute,
				// second) leaves alone, so the base is exactly midnight.
				tsValues.set(2000, 0, 1,0,0,0);

				ts2Values = Calendar.getInstance();
				ts2Values.setTime(dateFormat.parse(et));
				ts.setTime(dateFormat.parse(et));

				// whole minutes since 2000-01-01
				float x = (ts2Values.getTimeInMillis() - tsValues.getTimeInMillis())/(1000*60);
				// Example: et of 2000-01-02T01:30:00 is 91,800,000 ms after the base, divided as
				// longs by 60,000 into 1,530; the division truncates before the float conversion.
				ppEntries.add(new Entry(x, ppLine));
				}
			}catch (ParseException e){
				// An unparsable end time only skips the extra point; the chart is still built from
				// the series.
				e.printStackTrace();
			}
		}

		CandleDataSet stockSet = new CandleDataSet(candleEntries, "");
		stockSet.setDrawIcons(false);
		stockSet.setDrawValues(false);
		stockSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
		stockSet.setShadowColor(Color.GRAY);
		// Rising and falling candles share one colour and differ only in fill versus outline.
		stockSet.setIncreasingColor(ContextCompat.getColor(context, R.color.light_blue_600));
		stockSet.setIncreasingPaintStyle(Paint.Style.FILL);
		stockSet.setDecreasingColor(ContextCompat.getColor(context, R.color.light_blue_600));
		stockSet.setDecreasingPaintStyle(Paint.Style.STROKE);
		stockSet.setNeutralColor(ContextCompat.getColor(context, R.color.light_blue_600));
		stockSet.setShowCandleBar(true);

		CandleData cdd = new CandleData(stockSet);

		LineDataSet set = new LineDataSet(entries, "");
		LineDataSet ppSet = new LineDataSet(ppEntries, "");
		set.setColor(ContextCompat.getColor(context, R.color.light_blue_600));

		set.setDrawCircles(false);
		set.setLineWidth(1f);
		set.setDrawValues(false);

		ppSet.setColor(ContextCompat.getColor(context, R.color.green_500));
		ppSet.setDrawCircles(false);
		ppSet.setLineWidth(2f);
		ppSet.setDrawValues(false);

		set.setAxisDependency(YAxis.AxisDependency.RIGHT);
		ppSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

		// The previous-close set is listed first, so the price line is drawn over it.
		LineData ld = new LineData(ppSet,set);


		BarDataSet sb = new BarDataSet(barEntries, "Vol");  //    barEntries Quotes.v
		sb.setDrawValues(false);
		sb.setAxisDependency(YAxis.AxisDependency.LEFT);
		sb.setColor(Color.GRAY);
		sb.setColor(ContextCompat.getColor(context, R.color.grey_600));
		BarData bd = new BarData(sb);
		// Bar width is given in x-axis units, not pixels.
		bd.setBarWidth(1.5f);



		// CombinedData keeps one data object per type, so candles, lines and bars are each set
		// once.
		CombinedData data = new CombinedData();
		data.setData(cdd);
		data.setData(ld);
		data.setData(bd);
		combinedChart.getLegend().setEnabled(false);


		combinedChart.setBackgroundColor(Color.WHITE);


		combinedChart.setData(data);
		YAxis yLAxis = combinedChart.getAxisLeft();
		yLAxis.disableGridDashedLine();
		yLAxis.setDrawGridLines(false);
		yLAxis.setValueFormatter(new LargeValueFormatter());
		yLAxis.setDrawAxisLine(true);
		yLAxis.setDrawLabels(false);
		// A top space of 200 percent of the volume range puts the tallest bar at roughly a third
		// of the chart height, keeping volume low under the price lines.
		yLAxis.setSpaceTop(200f);

		YAxis yRAxis = combinedChart.getAxisRight();
		yRAxis.setGridColor(ContextCompat.getColor(context,R.color.grey_300));

		yRAxis.setSpaceBottom(20f);

		XAxis xAx = combinedChart.getXAxis();

		xAx.setPosition(XAxisPosition.TOP_INSIDE);
		// This formatter gets no index list, so candle x values are always read as minutes.
		xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
		xAx.setDrawGridLines(false);
		xAx.setDrawAxisLine(true);
		combinedChart.setDescription(null);
		MyMarkerView mv = new MyMarkerView(context, R.layout.simple_text);
		combinedChart.invalidate();
		return combinedChart;

	}

	/**
	 * Creates the combinedChart.
	 *
	 * @param context
	 * @param chartQuote
	 * @return combinedChart
	 */
	public static CombinedChart getCombinedChart(Context context, MCQ chartQuote) {
		// Unlike the candle builder, this one switches x layout by chart type: for 5d the x values
		// are the point indexes 0, 1, 2 and time5Porter keeps the real x at the same index, so the
		// points sit evenly spaced whatever the time gaps between them; every other type plots at
		// the real x.
		CombinedChart combinedChart = new CombinedChart(context);
		LineDataSet priceAbovePP;
		BarDataSet secondBarDataSet;

		float ash;   //   time of the first point
		String ct;
		double dPP;
		dPP = chartQuote.getQuotes().getPp();
		// When the previous close is zero it is derived as getLp() minus getCh(); for example
		// 105.0 and 5.0 give 100.0.
		if (dPP == 0){
			dPP = chartQuote.getQuotes().getLp() - chartQuote.getQuotes().getCh();

		}

		float ppLine;  //  Previous close Prev Points


		// The limit line is built before the null checks but attached to the right axis only at
		// the end, and only for 1d and 1d_5M charts.
		LimitLine ll1 = new LimitLine( (float)dPP, "");
		ll1.setLineWidth(2f);
		ll1.setLineColor(ContextCompat.getColor(context, R.color.green_500));

		MCQ.MChart mChart = chartQuote.getChart();
		if (mChart == null) return combinedChart;
		ArrayList<MCQ.MChart.ChartPoint> points = mChart.getSeries();
		if (points == null) return combinedChart;
		ct = chartQuote.getChart().getCt();

		List<Entry> entriesPorter = new ArrayList<Entry>();  //  price Points
		List<Entry> ppEntriesPorter = new ArrayList<Entry>();  //  Previous close Prev Points
		List<BarEntry> barEntries = new ArrayList<BarEntry>();     //  Volume
		List<Float> time5Porter = new ArrayList<Float>();

		// ash5d stays 0 for an empty series, which also keeps the after-hours block below from
		// running.
		double ash5d=0;
		if (points.size()>0){
			MCQ.MChart.ChartPoint o1 = points.get(0);
			ash = (float) o1.getT();
			ash5d = o1.getT();

			// In 5d mode the first point goes to index 0, and its real x goes to index 0 of
			// time5Porter so the formatter can map the index back to a time.
			if (ct.equalsIgnoreCase("5d")){
				entriesPorter.add(new Entry(0, (float) o1.getP()));
				ppLine = (float) dPP;
				ppEntriesPorter.add(new Entry(0, ppLine));
				barEntries.add(new BarEntry(0, (float) o1.getV()));
				time5Porter.add((float)ash5d);
			}else{
				entriesPorter.add(new Entry(ash, (float) o1.getP()));
				ppLine = (float) dPP;
				ppEntriesPorter.add(new Entry(ash, ppLine));
				barEntries.add(new BarEntry(ash, (float) o1.getV()));
			}
			for (int i = 1; i < points.size(); i++) {
				MCQ.MChart.ChartPoint o2 = points.get(i);
				// x is computed in both branches; in 5d mode it is only stored in time5Porter, not
				// plotted.
				float x = (float) (ash5d + o2.getT());
				if (ct.equalsIgnoreCase("5d")){
					entriesPorter.add(new Entry(i, (float) o2.getP()));
					ppEntriesPorter.add(new Entry(i, ppLine));
					barEntries.add(new BarEntry(i, (float) o2.getV()));
					time5Porter.add(x);
				}
				else{
					entriesPorter.add(new Entry(x, (float) o2.getP()));
					ppEntriesPorter.add(new Entry(x, ppLine));
					barEntries.add(new BarEntry(x, (float) o2.getV()));
				}

			}
			try{
				String et = chartQuote.getChart().getEt();
				if (!TextUtils.isEmpty(et)){
					String ESTFORMAT="yyyy-MM-dd'T'HH:mm:ss";
					Calendar tsValues;
					Calendar ts2Values;
					Calendar ts = Calendar.getInstance();

					SimpleDateFormat dateFormat = new SimpleDateFormat(ESTFORMAT, Locale.US);
					tsValues = Calendar.getInstance();
					tsValues.clear();
					tsValues.set(2000, 0, 1,0,0,0);

					ts2Values = Calendar.getInstance();
					ts.setTime(dateFormat.parse(et));
					// whole minutes since 2000-01-01
					float x = (ts.getTimeInMillis() - tsValues.getTimeInMillis())/(1000*60);
					if (ct.equalsIgnoreCase("5d")){
						// The end-time entry takes the next free index, one past the last point,
						// and its minute value is appended to time5Porter at that same index,
						// keeping index i and time5Porter.get(i) aligned. Example: 390 points use
						// indexes 0 to 389, so the end point gets 390.
						int i=ppEntriesPorter.size();
						ppEntriesPorter.add(new Entry(i, ppLine));
						time5Porter.add(x);
					}else
						ppEntriesPorter.add(new Entry(x, ppLine));
				}

			}catch (ParseException e){
				e.printStackTrace();
			}
		}

		LineDataSet set = new LineDataSet(entriesPorter, "Label don't do this");
		LineDataSet ppSet = new LineDataSet(ppEntriesPorter, "Label_p");
		set.setColor(ContextCompat.getColor(context, R.color.light_blue_600));
		set.setDrawCircles(false);
		set.setLineWidth(2f);
		set.setDrawValues(false);
		ppSet.setColor(ContextCompat.getColor(context, R.color.green_500));
		ppSet.setDrawCircles(false);
		ppSet.setLineWidth(.2f);
		ppSet.setDrawValues(false);

		set.setAxisDependency(YAxis.AxisDependency.RIGHT);
		ppSet.setAxisDependency(YAxis.AxisDependency.RIGHT);


		// Empty placeholder sets let the entry-count checks further down decide whether
		// after-hours data exists without null checks.
		priceAbovePP = new LineDataSet(new ArrayList<Entry>(), "");
		secondBarDataSet = new BarDataSet(new ArrayList<BarEntry>(),"");
		// After-hours points are read only for 1d and 1d_5m and only when the first point's t is
		// positive; they use the same base as the regular series, x = ash5d + t.
		if ( (ash5d>0) && (ct.equalsIgnoreCase("1d") || ct.equalsIgnoreCase("1d_5m")) ){
			ArrayList<MCQ.MChart.ChartPoint> AHpoints = chartQuote.getChart().getAfterHoursSeries();
			List<Entry> entries = new ArrayList<Entry>();
			List<BarEntry> barEntries2 = new ArrayList<BarEntry>();
			if(AHpoints.size()>0){
				for (int i=0; i<AHpoints.size(); i++) {
					MCQ.MChart.ChartPoint A = AHpoints.get(i);
					float x = (float) (ash5d + A.getT());
					entries.add(new Entry(x, (float)A.getP()));
					barEntries2.add(new BarEntry(x, (float)A.getV()));
				}
				priceAbovePP = new LineDataSet(entries, "");
				priceAbovePP.setColor(ContextCompat.getColor(context, R.color.grey_600));
				priceAbovePP.setDrawCircles(false);
				priceAbovePP.setLineWidth(2f);
				priceAbovePP.setDrawValues(false);
				priceAbovePP.setAxisDependency(YAxis.AxisDependency.RIGHT);		// Grey after-hours line

				secondBarDataSet = new BarDataSet(barEntries2, "");
				secondBarDataSet.setDrawValues(false);
				secondBarDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				secondBarDataSet.setColor(ContextCompat.getColor(context, R.color.grey_300));
				BarData secondBarData = new BarData(secondBarDataSet);
				secondBarData.setBarWidth(1.5f);


			}

		}


		BarDataSet firstBarDataSet = new BarDataSet(barEntries, "Vol");  //    barEntries Quotes.v
		firstBarDataSet.setDrawValues(false);
		firstBarDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		firstBarDataSet.setColor(Color.GRAY);
		firstBarDataSet.setColor(ContextCompat.getColor(context, R.color.grey_600));
		BarData bd = new BarData(firstBarDataSet);
		LineData lineData;
		// Only the intraday types show the previous-close line; other ranges plot the price line
		// alone.
		if (ct.equalsIgnoreCase("1d") || ct.equalsIgnoreCase("1d_5m"))    lineData = new LineData(ppSet, set);
		else        lineData = new LineData(set);
		// The after-hours line and bars join the data only when they hold entries.
		if (priceAbovePP.getEntryCount() > 0) lineData.addDataSet(priceAbovePP);
		if (secondBarDataSet.getEntryCount() > 0) bd.addDataSet(secondBarDataSet);

		// Set after the optional second bar set is added, so the width applies to both bar sets.
		bd.setBarWidth(1.5f);
		CombinedData data = new CombinedData();

		data.setData(lineData);
		data.setData(bd);

		combinedChart.getLegend().setEnabled(false);
		combinedChart.setBackgroundColor(Color.WHITE);
		combinedChart.setDrawBorders(true);
		combinedChart.setData(data);

		YAxis yLAxis = combinedChart.getAxisLeft();
		yLAxis.disableGridDashedLine();
		yLAxis.setDrawGridLines(false);
		yLAxis.setValueFormatter(new LargeValueFormatter());
		yLAxis.setDrawAxisLine(true);
		yLAxis.setDrawLabels(false);

		yLAxis.setSpaceTop(200f);


		YAxis yRAxis = combinedChart.getAxisRight();
		yRAxis.setGridColor(ContextCompat.getColor(context,R.color.grey_400));
		yRAxis.setSpaceBottom(20f);

		XAxis xAx = combinedChart.getXAxis();

		xAx.setPosition(XAxisPosition.BOTTOM);

		// setLabelCount(n, true) forces exactly n evenly spaced labels from axis minimum to
		// maximum, so labels can fall between data x values; for 5d the formatter truncates such
		// fractional indexes to the preceding point.
		if (ct.equalsIgnoreCase("5d")){
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct,time5Porter));
			xAx.setLabelCount(5,true);
		}else if (ct.equalsIgnoreCase("3m")){
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
			xAx.setLabelCount(4,true);
		}else if (ct.equalsIgnoreCase("6m")){
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
			xAx.setLabelCount(7,true);
		}else if (ct.equalsIgnoreCase("1y")){
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
			xAx.setLabelCount(7,true);
		}else if (ct.equalsIgnoreCase("1m")){
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
			xAx.setLabelCount(10,true);
		}else if (!ct.equalsIgnoreCase("1d") && !ct.equalsIgnoreCase("1d_5M")){
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
		}else
			xAx.setValueFormatter(new AxisXValueFormatorV2(ct));
		xAx.setDrawGridLines(false);
		xAx.setDrawAxisLine(true);

		combinedChart.setDescription(null);

		if (ct.equalsIgnoreCase("1d") || ct.equalsIgnoreCase("1d_5M")) combinedChart.getAxisRight().addLimitLine(ll1);
		MyMarkerView mv = new MyMarkerView(context, R.layout.simple_text);
		combinedChart.invalidate();
		return combinedChart;
	}

	/**
	 * Builds a single LineChart with the price line and flat previous-close line on the right
	 * axis; there is no volume, no 5d index mode, and a zero previous close is not replaced.
	 */
	public static LineChart getLineChart(Context context, MCQ chartQuote) {

		LineChart lineChart = new LineChart(context);

		float ppLine;  //  Previous close Prev Points
		String ct;
		double dPP;

		dPP = chartQuote.getQuotes().getPp();

		MCQ.MChart mChart = chartQuote.getChart();
		if (mChart == null) return lineChart;
		ArrayList<MCQ.MChart.ChartPoint> points = mChart.getSeries();
		if (points == null) return lineChart;
		ct = chartQuote.getChart().getCt();
		List<Entry> entriesPorter = new ArrayList<Entry>();
		List<Entry> priceAPPEntriesPorter = new ArrayList<Entry>();
		List<Entry> priceBPPEntriesPorter = new ArrayList<Entry>();
		List<Entry> ppEntriesPorter = new ArrayList<Entry>();
		if (points.size()>0){
			MCQ.MChart.ChartPoint o1 = points.get(0);
			double ash = o1.getT();
			double price = o1.getP();
			entriesPorter.add(new Entry((float) ash, (float) o1.getP()));
			ppLine = (float) dPP;
			ppEntriesPorter.add(new Entry((float) ash, ppLine));
			// Points strictly below the previous close go to the below list; an equal price counts
			// as above.
			if (price<dPP){
				priceBPPEntriesPorter.add(new Entry((float) ash, (float) price));
			}else{
				priceAPPEntriesPorter.add(new Entry((float) ash, (float) price));
			}
			for (int i = 1; i < points.size(); i++) {
				MCQ.MChart.ChartPoint o2 = points.get(i);
				float x = (float) (ash + o2.getT());
				float y = (float) o2.getP();
				entriesPorter.add(new Entry(x, (float) o2.getP()));
				ppEntriesPorter.add(new Entry(x, ppLine));
				if (y<dPP){
					priceBPPEntriesPorter.add(new Entry(x, y));
				}else{
					priceAPPEntriesPorter.add(new Entry(x, y));
				}

			}
			try{
				String et = chartQuote.getChart().getEt();
				if (!TextUtils.isEmpty(et)){
				String ESTFORMAT="yyyy-MM-dd'T'HH:mm:ss";
				Calendar tsValues;
				Calendar ts2Values;
				Calendar ts = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat(ESTFORMAT, Locale.US);
				tsValues = Calendar.getInstance();
				tsValues.clear();
				tsValues.set(2000, 0, 1,0,0,0);

				ts2Values = Calendar.getInstance();
				ts2Values.setTime(dateFormat.parse(et));
				ts.setTime(dateFormat.parse(et));

				// whole minutes since 2000-01-01
				float x = (ts2Values.getTimeInMillis() - tsValues.getTimeInMillis())/(1000*60);
				ppEntriesPorter.add(new Entry(x, ppLine));
				}
			}catch (ParseException e){
				e.printStackTrace();
			}
		}



		LineDataSet set = new LineDataSet(entriesPorter, "");
		LineDataSet aboveEntries = new LineDataSet(priceAPPEntriesPorter, "");
		LineDataSet belowEntries = new LineDataSet(priceBPPEntriesPorter, "");



		LineDataSet ppSet = new LineDataSet(ppEntriesPorter, "");
		set.setColor(ContextCompat.getColor(context, R.color.light_blue_600));
		set.setDrawCircles(false);
		set.setLineWidth(2f);
		set.setDrawValues(false);
		set.setAxisDependency(YAxis.AxisDependency.RIGHT);


		aboveEntries.setDrawCircles(false);
		aboveEntries.setColor(ContextCompat.getColor(context, R.color.green_600));
		aboveEntries.setLineWidth(2f);
		aboveEntries.setAxisDependency(YAxis.AxisDependency.RIGHT);
		belowEntries.setDrawCircles(false);
		belowEntries.setColor(ContextCompat.getColor(context, R.color.red_800));
		belowEntries.setLineWidth(2f);
		belowEntries.setAxisDependency(YAxis.AxisDependency.RIGHT);

		ppSet.setColor(ContextCompat.getColor(context, R.color.green_500));
		ppSet.setDrawCircles(false);
		ppSet.setLineWidth(2f);
		ppSet.setDrawValues(false);
		ppSet.setAxisDependency(YAxis.AxisDependency.RIGHT);


		LineData lineData = new LineData(set, ppSet);


		lineChart.getLegend().setEnabled(false);
		lineChart.setBackgroundColor(Color.WHITE);
		lineChart.setData(lineData);
		// The left axis is turned off because every set here depends on the right axis.
		lineChart.getAxisLeft().setEnabled(false);


		XAxis xAxis = lineChart.getXAxis();

		xAxis.setPosition(XAxisPosition.BOTTOM);
		xAxis.setValueFormatter(new AxisXValueFormatorV2(ct));

		lineChart.setDescription(null);
		lineChart.invalidate();

		return lineChart;
	}

	/**
	 * The chart is never attached to a window, so measure and layout are called by hand before
	 * drawing; without them its size would stay zero and no bitmap could be made.
	 */
	public static Bitmap getChartImage(Context context, MCQ chartQuote) {
		CombinedChart chart = getCombinedChart(context, chartQuote);
		chart.invalidate();

		// It is better to predefine the final bitmap size for optimization
		float density = context.getResources().getDisplayMetrics().density;
		int measureWidth = 300;
		int measureHeight = 200;
		// Sizes are pixels: at density 1 or below the chart is 300 by 200; at density 2.0 it is
		// 600 by 400, cast down to whole pixels.
		if (density >1) {
			measureWidth = (int)(300*density);
			measureHeight = (int)(200*density);
		}
		chart.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.EXACTLY));

		// resize
		chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());

		// getChartBitmap() renders the view into a bitmap
		try {
			// Any exception while drawing yields null, so callers must handle a missing image.
			Bitmap bitmap = chart.getChartBitmap();
			return bitmap;
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Same off-screen rendering as getChartImage but square, 200 by 200 scaled by density, with x
	 * labels and right-axis labels hidden; exceptions from getChartBitmap are not caught here.
	 */
	public static Bitmap getTrendLine(Context context, MCQ chartQuote) {

		CombinedChart mChart = getCombinedChart(context, chartQuote);
		XAxis xAxis = mChart.getXAxis();
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawLabels(false);

		YAxis yAxis = mChart.getAxisRight();
		yAxis.setDrawLabels(false);
		yAxis.setDrawAxisLine(true);

		mChart.invalidate();


		float density = context.getResources().getDisplayMetrics().density;
		int measureWidth = 200;
		int measureHeight = 200;
		if (density >1) {
			measureWidth = (int)(200*density);
			measureHeight = (int)(200*density);
		}
		// It is better to predefine the final bitmap size for optimization
		mChart.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.EXACTLY));

		// resize
		mChart.layout(0, 0, mChart.getMeasuredWidth(), mChart.getMeasuredHeight());
		return mChart.getChartBitmap();
	}


	/**
	 * The MarkerView constructor inflates resId, and the layout is expected to hold a TextView
	 * with id simple_text_item; otherwise tvContent is null.
	 */
	private static class MyMarkerView extends MarkerView {

		private TextView tvContent;
		private Context context;
		private MPPointF mOffset;

		public MyMarkerView(Context context, int resId) {
			super(context, resId);
			this.context=context;
			tvContent = findViewById(R.id.simple_text_item);

		}
		// callbacks every time the MarkerView is redrawn, can be used to update the
		// content (user-interface)
		@Override
		public void refreshContent(Entry e, Highlight highlight) {
			// Shows the raw x and y of the highlighted entry, such as "1530.0 - 101.25", without
			// the axis formatting.
			String text = e.getX() + " - " + e.getY();
			tvContent.setText(text);
			super.refreshContent(e, highlight);
		}

		@Override
		public MPPointF getOffset() {
			// Computed on the first call and cached, so it reflects the marker's size at that
			// moment.
			if(mOffset == null) {
				// center the marker horizontally and place it above the point
				mOffset = new MPPointF(-(getWidth() / 2),-getHeight());
			}
			return mOffset;
		}
	}

	
	/**
	 * Turns an x value into a label by adding it as whole minutes to 2000-01-01 00:00 local time;
	 * for 5d the value is first used as an index into xvalues to fetch the minute count.
	 */
	private static class AxisXValueFormatorV2 extends ValueFormatter {

		/**
		 * Type comparisons below ignore case, so "1D" and "1d" behave alike.
		 */
		private String ChartType ="1D";
		private List<Float> xvalues = new ArrayList<Float>();


		public AxisXValueFormatorV2 (String ChartType){
			this.ChartType = ChartType;
		}

		public AxisXValueFormatorV2 (String ChartType, List<Float> xvalues){
			this.ChartType = ChartType;
			this.xvalues = xvalues;
		}

		/**
		 * One instance per formatter, reused for clock-time labels; the day, month and year
		 * patterns are created on each call.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);

		@Override
		public String getFormattedValue(float value) {
			String hhmm = "";
			String MMM = "";
			String dd = "";
			String yyyy = "";

			Calendar date2000 = Calendar.getInstance();
			date2000.clear();
			date2000.set(2000, 0, 1,0,0,0);
			if (ChartType.equalsIgnoreCase("5d")) {
				// for 5d the x value is an index into the stored minute offsets
				int xx =0;
				try {
					xx = xvalues.get((int)value).intValue();
				}catch (IndexOutOfBoundsException e) {
					return "";
				}
				date2000.add(Calendar.MINUTE, xx);
			}else
				date2000.add(Calendar.MINUTE, (int)value);
			// Example: value 1530 gives 2000-01-02 01:30, labelled "1:30 AM" for 1d, "02" for 1m,
			// "Jan" for 3m and "2000" for 5y.
			hhmm = sdf.format(date2000.getTime());
			if ((ChartType.equalsIgnoreCase("1d") || ChartType.equalsIgnoreCase("1D_5M"))) {
				hhmm = sdf.format(date2000.getTime());
				return hhmm;
			}
			if (ChartType.equalsIgnoreCase("5d") || ChartType.equalsIgnoreCase("1m")) {
				dd = (new SimpleDateFormat("dd", Locale.US)).format(date2000.getTime());
				return dd;
			}
			if (ChartType.equalsIgnoreCase("3m") || ChartType.equalsIgnoreCase("6m") || ChartType.equalsIgnoreCase("1y")) {
				MMM = (new SimpleDateFormat("MMM", Locale.US)).format(date2000.getTime());
				return MMM;
			}
			if (ChartType.equalsIgnoreCase("5y") || ChartType.equalsIgnoreCase("max")) {
				yyyy = (new SimpleDateFormat("yyyy", Locale.US)).format(date2000.getTime());
				return yyyy;
			}
			// Types matching none of the checks above, 5y and max aside, fall through to the
			// clock-time text.
			return hhmm;
		}
	}


}
