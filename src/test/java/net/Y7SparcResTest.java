/*
 * Checks that the Spark reply for several symbols, parsed by Y7SparcRes.Y7SparcRequest, becomes a
 * JSON map from symbol to a serialized MCQ, with chart times kept in the exchange's wall-clock
 * time. The test moves the JVM's default zone, and the @After method puts the saved zone back so
 * later tests see the device's own zone.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import msnm.MCQ;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Y7SparcResTest {

    /**
     * Read when the test instance is built, before the test changes the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void sparkResponseGivesChartMcqPerSymbol() {
        // device in Tokyo, exchange in New York: the chart must show New York wall-clock time
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // 09:30, 09:35 (no close) and 09:40 New York time on 2024-03-05
        String spark = "{\"spark\":{\"result\":["
                + "{\"symbol\":\"^GSPC\",\"response\":[{\"meta\":{\"symbol\":\"^GSPC\",\"regularMarketPrice\":102.5,"
                + "\"chartPreviousClose\":100.0,\"gmtoffset\":-18000,\"exchangeTimezoneName\":\"America/New_York\","
                + "\"range\":\"1d\",\"dataGranularity\":\"5m\"},\"timestamp\":[1709649000,1709649300,1709649600],"
                + "\"indicators\":{\"quote\":[{\"close\":[101.0,null,102.5],\"volume\":[1000,2000,3000]}]}}]},"
                + "{\"symbol\":\"NODATA\",\"response\":[{\"meta\":{\"regularMarketPrice\":5.0}}]}"
                + "],\"error\":null}}";
        // Both listeners do nothing, since the test calls parseNetworkResponse itself and no queue
        // delivers anything.
        Y7SparcRes.Y7SparcRequest request = new Y7SparcRes.Y7SparcRequest("^GSPC,NODATA", "https://localhost/spark", r -> { }, e -> { });

        String delivered = request.parseNetworkResponse(new NetworkResponse(spark.getBytes(StandardCharsets.UTF_8))).result;

        Map<String, String> bySymbol = new Gson().fromJson(delivered, new TypeToken<Map<String, String>>() {}.getType());
        // A symbol whose response carries no timestamps maps to an empty string, not to an MCQ.
        assertEquals("", bySymbol.get("NODATA"));
        MCQ mcq = new Gson().fromJson(bySymbol.get("^GSPC"), MCQ.class);
        assertEquals(100.0, mcq.getQuotes().getPp(), 1e-9);
        assertEquals(102.5, mcq.getQuotes().getLp(), 1e-9);
        // The change is the last price minus the previous close: 102.5 - 100.0 = 2.5.
        assertEquals(2.5, mcq.getQuotes().getCh(), 1e-9);
        assertEquals("1d", mcq.getChart().getCt());
        assertFalse(mcq.getChart().getAfterHoursSeries() == null);
        ArrayList<MCQ.MChart.ChartPoint> series = mcq.getChart().getSeries();
        // Three timestamps give two points because the 09:35 sample has a null close and is
        // dropped.
        assertEquals(2, series.size());
        // Minutes from 2000-01-01 00:00 to 09:30 on 2024-03-05, counted on the wall clock with no
        // zone, so a Tokyo device still gets New York time.
        long t0 = ChronoUnit.MINUTES.between(LocalDateTime.of(2000, 1, 1, 0, 0), LocalDateTime.of(2024, 3, 5, 9, 30));
        assertEquals(t0, series.get(0).getT(), 0);
        // The second point holds its distance from the first point rather than an absolute time:
        // 09:40 - 09:30 = 10 minutes.
        assertEquals(10, series.get(1).getT(), 0);
        assertEquals(101.0, series.get(0).getP(), 1e-9);
        assertEquals(102.5, series.get(1).getP(), 1e-9);
        assertEquals(3000, series.get(1).getV(), 0);
    }
}
