package net;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import msnm.MCQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MUtilsTest {

    @Test
    public void msnQuoteTimeIsReadOnTheTwentyFourHourClock() {
        // MSN sends the last trade time as HH:mm:ss in the exchange's zone
        MCQ mcq = new Gson().fromJson("{\"Quotes\":{\"Eqsm\":\"INFY\",\"Lt\":\"12:15:00\",\"Ld\":\"05-03-2024\",\"utcOff\":\"UTC+05:30\"}}", MCQ.class);
        assertEquals("Mar 5, 12:15 PM GMT+5:30", MUtils.M2GSTK(mcq).get_lt());
    }
}
