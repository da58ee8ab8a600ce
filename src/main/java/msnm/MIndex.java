/*
 * Gson-mapped container for one index payload: the quote list under "Cl", a Movers object under
 * "Mvs" and the index string under "Idx". toString turns the object back into JSON through Gson.
 */
package msnm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MIndex {
    @SerializedName("Cl")
    private ArrayList<MCQ.MQuote> quotes;

    @SerializedName("Mvs")
    private Movers movers;

    @SerializedName("Idx")
    private String Idx;

    public String getIdx() {
        return Idx;
    }

    public void setIdx(String idx) {
        Idx = idx;
    }

    public ArrayList<MCQ.MQuote> getCl() {
        return quotes;
    }

    public void setCl(ArrayList<MCQ.MQuote> quotes) {
        this.quotes = quotes;
    }

    public Movers getMvs() {
        return movers;
    }

    public void setMvs(Movers movers) {
        this.movers = movers;
    }

    @Override
    public String toString() {
        // Gson leaves null fields out by default, so unset lists do not appear in the string.
        return new Gson().toJson(this, this.getClass());
    }

    /**
     * Holds the exchange string under "X" and three quote lists stored under the JSON keys "G",
     * "L" and "A". Each list is null when its key is missing from the parsed JSON.
     */
    public static class Movers {
        @SerializedName("X")
        private String exchange;
        @SerializedName("G")
        private ArrayList<MCQ.MQuote> gainers;
        @SerializedName("L")
        private ArrayList<MCQ.MQuote> losers;
        @SerializedName("A")
        private ArrayList<MCQ.MQuote> active;

        public String getX() {
            return exchange;
        }

        public void setX(String exchange) {
            this.exchange = exchange;
        }

        public ArrayList<MCQ.MQuote> getA() {
            return active;
        }

        public void setA(ArrayList<MCQ.MQuote> active) {
            this.active = active;
        }


        public ArrayList<MCQ.MQuote> getG() {
            return gainers;
        }

        public void setG(ArrayList<MCQ.MQuote> gainers) {
            this.gainers = gainers;
        }

        public ArrayList<MCQ.MQuote> getL() {
            return losers;
        }

        public void setL(ArrayList<MCQ.MQuote> losers) {
            this.losers = losers;
        }
    }
}
