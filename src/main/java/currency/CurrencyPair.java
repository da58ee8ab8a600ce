package currency;

import java.util.Currency;

import net.YgStkV7;

// Class containing currency pair and related info
public class CurrencyPair {
    public String fromCurrency;
    public String toCurrency;
    public float rate;
    public String yQuery;
    public int decimalDigits = 2;
    public YgStkV7 item;

    public CurrencyPair(String yQuery, YgStkV7 item) {
        this.yQuery = yQuery;
        // The first six characters of the symbol are the two codes, so "EURUSD=X" gives EUR and
        // USD. Shorter symbols throw StringIndexOutOfBoundsException.
        this.fromCurrency = yQuery.substring(0, 3);
        this.toCurrency = yQuery.substring(3, 6);
        this.item = item;

        // validates the currency code; the fraction digits are not stored
        Currency tmp = Currency.getInstance(this.toCurrency);
        tmp.getDefaultFractionDigits();
    }

    public String getSwipeYQuery() {
        // Builds the reverse symbol, so EURUSD gives "USDEUR=X".
        return toCurrency + fromCurrency + "=X";
    }

}
