/*
 * Fetches price history for one symbol from the getprices endpoint with Jsoup and parses it into
 * header values and a column-major table of doubles. Each constructor stores the request settings
 * and then calls update() at once. update() builds the URL, downloads the page, reads seven header
 * tokens and decodes every remaining row. The getters return what the latest update() stored, and
 * the setters change only request settings, so update() must run again for them to apply.
 */
package gfgp;

import android.util.Log;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class GFGP {
    private static final String TAG = "wsm/gfgp";

    private static final String BASE_URL = "https://www.google.com/finance/getprices";

    private String url;
    private String bodyText;

    private String symbol;
    private String period;
    private String columns;
    private String exchange;
    private double marketOpenMinute;
    private double marketCloseMinute;
    private double interval;
    private String dataLog;
    private String[] dataColumns;
    private double timezoneOffset;
    /**
     * Indexed [column][row]; column 0 holds decoded time values and the others the numbers parsed
     * from each row.
     */
    private double[][] data;

    /**
     * Requested settings, kept apart from the interval and exchange fields that update() fills
     * from the response.
     */
    private double intervalInput;
    private String exchangeInput;

    public GFGP(String symbol) {
        this(symbol, 86400, null, null);
    }

    public GFGP(String symbol, double interval) {
        this(symbol, interval, null, null);
    }

    public GFGP(String symbol, String period) {
        this(symbol, 86400, period, null);
    }

    public GFGP(String symbol, double interval, String period) {
        this(symbol, interval, period, null);
    }

    private GFGP(String symbol, double interval, String period, String exchange) {
        this.symbol = symbol;
        this.intervalInput = interval;
        this.period = period;
        this.exchangeInput = exchange;
        update();
    }

    /**
     * Example: symbol ABC, interval 60 and period 1d give BASE_URL?q=ABC&i=60.0&p=1d, since the
     * double prints with .0; an interval of 0 or less leaves out &i.
     */
    private static String generateUrl(String symbol, double interval, String period, String exchange, String columns) {
        String output = BASE_URL + "?q=" + symbol;
        if (interval > 0) {
            output += "&i=" + interval;
        }
        if (period != null) {
            output += "&p=" + period;
        }
        return output;
    }

    public void update() {
        try {
            this.url = GFGP.generateUrl(this.symbol, this.intervalInput, this.period, this.exchangeInput, this.columns);
            Log.d(TAG, "url=" + this.url);
            Connection connection = Jsoup.connect(this.url).timeout(5000);
            Document doc = connection.get();

            // Jsoup's text() collapses the response whitespace into single spaces, which is why
            // the lines are recovered by splitting on one space.
            this.bodyText = doc.text();
            Log.d(TAG, bodyText.length() + "\n" + bodyText);

            String[] lines = this.bodyText.split(" ");
            Log.d(TAG, "lines=" + lines.length);

            // Tokens 0 to 6 must be the header lines in this order; a missing token or non-numeric
            // value throws a runtime exception that the IOException catch does not handle.
            this.exchange = lines[0].replace("EXCHANGE", "");
            this.marketOpenMinute = Double.parseDouble(lines[1].replace("MARKET_OPEN_MINUTE=", ""));
            this.marketCloseMinute = Double.parseDouble(lines[2].replace("MARKET_CLOSE_MINUTE=", ""));
            this.interval = Double.parseDouble(lines[3].replace("INTERVAL=", ""));
            this.dataColumns = lines[4].replace("COLUMNS=", "").split(",");
            this.dataLog = lines[5].replace("DATA", "");
            this.timezoneOffset = Double.parseDouble(lines[6].replace("TIMEZONE_OFFSET=", ""));

            // Each token from index 7 on becomes one row, so a response with only 7 tokens makes
            // lines[7] throw.
            data = new double[this.dataColumns.length][lines.length - 7];
            String[] datums = lines[7].split(",");
            double first = Double.parseDouble(datums[0].replace("a", ""));
            data[0][0] = first;
            // columns
            for (int i = 1; i < datums.length; i ++) {
                data[i][0] = Double.parseDouble(datums[i]);
            }

            // Example with interval 60: rows a1000 and 5 give times 1000 and 1000 + 60 * 5 = 1300,
            // and a later a-prefixed row resets the base.
            for (int i = 1; i < data[0].length; i ++) {
                datums = lines[i + 7].split(",");
                // values prefixed with "a" are absolute, others are interval offsets from the last absolute one
                if (datums[0].contains("a")) {
                    first = Double.parseDouble(datums[0].replace("a", ""));
                    data[0][i] = first;
                } else {
                    data[0][i] = first + this.interval * Double.parseDouble(datums[0]);
                }
                for (int j = 1; j < data.length; j ++) {
                    data[j][i] = Double.parseDouble(datums[j]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    public String getUrl() {
        return url;
    }

    public String getBodyText() {
        return this.bodyText;
    }

    public String getExchange() {
        return exchange;
    }
    public double getMarketOpenMinute() {
        return marketOpenMinute;
    }
    public double getMarketCloseMinute() {
        return marketCloseMinute;
    }
    public double getTimeInterval() {
        return interval;
    }
    public String[] getDataColumns() {
        return dataColumns;
    }
    public String getDataLog() {
        return dataLog;
    }
    public double getTimezoneOffset() {
        return timezoneOffset;
    }
    public double[][] getData() {
        return data;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setInterval(double interval) {
        this.intervalInput = interval;
    }

    public void setExchange(String exchange) {
        this.exchangeInput = exchange;
    }
}
