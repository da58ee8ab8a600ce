package net;

import android.text.TextUtils;


import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import msnm.MCQ;

/**
 * Gson model of a spark response: {"spark":{"result":[{"symbol":..,"response":[chart result]}]}}.
 */
public class Y7SparcRes {

    @SerializedName("spark")
    spark spark;

    public static class spark {
        @SerializedName("result")
        ArrayList<ResultObject> result;
        @SerializedName("error")
        Object error;

        public static class ResultObject {
            @SerializedName("symbol")
            String symbol;
            @SerializedName("response")
            ArrayList<Y7Spark> response;
        }

        /**
         * One chart result: meta, timestamps (epoch seconds) and the quote series.
         */
        public static class Y7Spark {
            @SerializedName("meta")
            Meta meta;
            @SerializedName("timestamp")
            ArrayList<Long> timestamp;
            @SerializedName("indicators")
            Indicators indicators;

            static class Meta {
                double regularMarketPrice;
                double chartPreviousClose;
                double previousClose;
                long gmtoffset;
                String exchangeTimezoneName;
                String range;
            }

            static class Indicators {
                ArrayList<Quote> quote;
            }

            static class Quote {
                ArrayList<Double> open;
                ArrayList<Double> high;
                ArrayList<Double> low;
                ArrayList<Double> close;
                ArrayList<Double> volume;
            }

            /**
             * JSON of the MCQ built from this result, or null when it holds no price point.
             */
            public String toMCQ2() {
                MCQ mcq = mcq();
                return mcq == null ? null : new Gson().toJson(mcq, MCQ.class);
            }

            /**
             * The first point's T is minutes since 2000-01-01 00:00 on the device clock, taken at the
             * exchange's wall-clock time, as MPAChart reads it; later points' T are offsets from it.
             */
            MCQ mcq() {
                if (meta == null || timestamp == null || indicators == null || indicators.quote == null
                        || indicators.quote.isEmpty() || indicators.quote.get(0) == null
                        || indicators.quote.get(0).close == null) return null;
                Quote q = indicators.quote.get(0);
                TimeZone tz = meta.exchangeTimezoneName != null ? TimeZone.getTimeZone(meta.exchangeTimezoneName)
                        : new SimpleTimeZone((int) meta.gmtoffset * 1000, "");
                ArrayList<MCQ.MChart.ChartPoint> series = new ArrayList<>();
                double t0 = 0;
                for (int i = 0; i < timestamp.size() && i < q.close.size(); i++) {
                    if (timestamp.get(i) == null || q.close.get(i) == null) continue;
                    double t = minutes2000(timestamp.get(i), tz);
                    if (series.isEmpty()) t0 = t;
                    MCQ.MChart.ChartPoint p = new MCQ.MChart.ChartPoint();
                    p.setT(series.isEmpty() ? t : t - t0);
                    p.setP(q.close.get(i));
                    p.setOp(at(q.open, i));
                    p.setHp(at(q.high, i));
                    p.setLp(at(q.low, i));
                    p.setV(at(q.volume, i));
                    series.add(p);
                }
                if (series.isEmpty()) return null;

                MCQ.MQuote quote = new MCQ.MQuote();
                double pp = meta.chartPreviousClose != 0 ? meta.chartPreviousClose : meta.previousClose;
                quote.setPp(pp);
                quote.setLp(meta.regularMarketPrice);
                quote.setCh(meta.regularMarketPrice - pp);
                MCQ.MChart chart = new MCQ.MChart();
                // MPAChart names ranges 1d, 5d, 1m, 3m, 6m, 1y, 5y, max
                chart.setCt(TextUtils.isEmpty(meta.range) ? "1d" : meta.range.replace("mo", "m"));
                chart.setSeries(series);
                chart.setAfterHoursSeries(new ArrayList<>());
                MCQ mcq = new MCQ();
                mcq.setQuotes(quote);
                mcq.setChart(chart);
                return mcq;
            }

            private static double at(ArrayList<Double> list, int i) {
                return list == null || i >= list.size() || list.get(i) == null ? 0 : list.get(i);
            }

            private static double minutes2000(long epochSeconds, TimeZone tz) {
                Calendar ex = Calendar.getInstance(tz);
                ex.setTimeInMillis(epochSeconds * 1000);
                Calendar local = Calendar.getInstance();
                local.clear();
                local.set(ex.get(Calendar.YEAR), ex.get(Calendar.MONTH), ex.get(Calendar.DAY_OF_MONTH),
                        ex.get(Calendar.HOUR_OF_DAY), ex.get(Calendar.MINUTE), 0);
                Calendar base = Calendar.getInstance();
                base.clear();
                base.set(2000, 0, 1, 0, 0, 0);
                return (local.getTimeInMillis() - base.getTimeInMillis()) / (1000 * 60);
            }
        }
    }

    /**
     * MCQ of the first symbol's first response, or null.
     */
    public MCQ toMCQ() {
        if (spark == null || spark.result == null || spark.result.isEmpty()) return null;
        spark.ResultObject obj = spark.result.get(0);
        if (obj == null || obj.response == null || obj.response.isEmpty() || obj.response.get(0) == null) return null;
        return obj.response.get(0).mcq();
    }

    /**
     * Volley request for the spark of the comma-joined symbols in rq. It delivers the JSON of a map
     * from each returned Yahoo symbol to the MCQ JSON of its first response, "" when it has no data.
     */
    public static class Y7SparcRequest extends Y7ChartRes.Y7ChartRequest {
        public Y7SparcRequest(String rq, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(rq, url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                Map<String, String> map = new HashMap<>();
                Y7SparcRes res = new Gson().fromJson(new String(response.data, StandardCharsets.UTF_8), Y7SparcRes.class);
                if (res != null && res.spark != null && res.spark.result != null) {
                    for (spark.ResultObject obj : res.spark.result) {
                        if (obj == null || TextUtils.isEmpty(obj.symbol)) continue;
                        String mcq = obj.response == null || obj.response.isEmpty() || obj.response.get(0) == null
                                ? null : obj.response.get(0).toMCQ2();
                        map.put(obj.symbol, mcq == null ? "" : mcq);
                    }
                }
                return Response.success(new Gson().toJson(map), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }
    }
}
