package msnm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MPAChartTest {

    @Test
    public void oneDayChartHoldsTheSeriesThePreviousCloseAndTheVolumes() {
        Context context = RuntimeEnvironment.getApplication();
        // a ChartAndQuotes item: the first T is absolute (minutes since 2000), later ones are offsets
        String json = "{\"Quotes\":{\"Pp\":0,\"Lp\":102.5,\"Ch\":2.5},\"Chart\":{\"Ct\":\"1d\",\"Et\":\"2024-03-05T16:00:00\","
                + "\"Series\":[{\"T\":12802650,\"P\":101.0,\"V\":1000},{\"T\":5,\"P\":99.5,\"V\":2000},{\"T\":10,\"P\":102.5,\"V\":3000}],"
                + "\"AfterHoursSeries\":[]}}";
        MCQ mcq = new Gson().fromJson(json, MCQ.class);

        CombinedChart chart = MPAChart.getCombinedChart(context, mcq);

        CombinedData data = chart.getData();
        LineDataSet pp = data.getLineData().getDataSets().get(0);
        LineDataSet price = data.getLineData().getDataSets().get(1);
        float[][] expected = {{12802650, 101.0f}, {12802655, 99.5f}, {12802660, 102.5f}};
        assertEquals(3, price.getEntryCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], price.getEntryForIndex(i).getX(), 0);
            assertEquals(expected[i][1], price.getEntryForIndex(i).getY(), 1e-4);
            // previous close derived from Lp - Ch, since Pp is 0
            assertEquals(100f, pp.getEntryForIndex(i).getY(), 1e-4);
        }
        // plus the previous-close point at the end time
        assertEquals(4, pp.getEntryCount());
        BarDataSet volume = data.getBarData().getDataSets().get(0);
        assertEquals(3000f, volume.getEntryForIndex(2).getY(), 0);
        assertEquals(100f, chart.getAxisRight().getLimitLines().get(0).getLimit(), 1e-4);
        assertNotNull(MPAChart.getChartImage(context, mcq));
    }
}
