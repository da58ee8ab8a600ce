/*
 * Mutable holders for a price-update payload: PUS wraps one PriceUpdates, which holds a list of
 * per-ticker update objects, each carrying a Price and an EHPrice, with Price's formatted values
 * wrapped in ValStr pairs. The classes only store and return what they are given, and no value is
 * computed, checked or converted between its text and numeric forms. Every nested class is a
 * non-static inner class, so each instance must be created against an instance of its enclosing
 * class, for example outer.new PriceUpdates() from outside.
 */
package gv2;

import java.util.ArrayList;

public class PUS {

    public PriceUpdates getPriceUpdates() {
        return PriceUpdates;
    }

    public void setPriceUpdates(PriceUpdates priceUpdates) {
        PriceUpdates = priceUpdates;
    }

    /**
     * The field shares its name with the inner type. In expressions such as the getter's return,
     * Java reads the name as this field; in declarations it means the type. It stays null until
     * setPriceUpdates is called.
     */
    private PriceUpdates PriceUpdates;


    public class PriceUpdates {

        /**
         * Holds the caller's list by reference, since neither the setter nor the constructor
         * copies it, so later changes to that list show through getPrice_update. It is null when
         * the no-argument constructor is used and nothing is set.
         */
        private ArrayList<GtickerV2FUpdObj> price_update;

        public ArrayList<PUS.PriceUpdates.GtickerV2FUpdObj> getPrice_update() {
            return price_update;
        }

        public void setPrice_update(ArrayList<GtickerV2FUpdObj> price_update) {
            this.price_update = price_update;
        }

        public PriceUpdates() {
        }

        public PriceUpdates(ArrayList<GtickerV2FUpdObj> price_update) {
            this.price_update = price_update;
        }

        /**
         * One entry of the update list. It has no explicit constructor, so only the default one
         * exists, and each field stays null until its setter runs.
         */
        public class GtickerV2FUpdObj {

            public String getTicker_mid() {
                return ticker_mid;
            }

            public void setTicker_mid(String ticker_mid) {
                this.ticker_mid = ticker_mid;
            }

            private String ticker_mid;

            public String getSymbol() {
                return symbol;
            }

            public void setSymbol(String symbol) {
                this.symbol = symbol;
            }

            private String symbol;

            public Price getPrice() {
                return price;
            }

            public void setPrice(Price price) {
                this.price = price;
            }

            private Price price;

            public String getLocalized_last_update_date() {
                return localized_last_update_date;
            }

            public void setLocalized_last_update_date(String localized_last_update_date) {
                this.localized_last_update_date = localized_last_update_date;
            }

            private String localized_last_update_date;

            public String getExtended_hour_mode() {
                return extended_hour_mode;
            }

            public void setExtended_hour_mode(String extended_hour_mode) {
                this.extended_hour_mode = extended_hour_mode;
            }

            /**
             * Held as free text; nothing here ties its value to whether extended_hour_price is
             * set.
             */
            private String extended_hour_mode;

            public EHPrice getExtended_hour_price() {
                return extended_hour_price;
            }

            public void setExtended_hour_price(EHPrice extended_hour_price) {
                this.extended_hour_price = extended_hour_price;
            }

            private EHPrice extended_hour_price;

            /**
             * Holds each figure in up to three forms: a raw String (last_price, price_change,
             * percent_change), a double (last_price_dbl, price_change_dbl), and ValStr pairs for
             * the formatted values. Nothing keeps these forms in step; setting last_price leaves
             * last_price_dbl as it was.
             */
            public class Price {

                public ValStr getFormatted_change_percent() {
                    return formatted_change_percent;
                }

                public void setFormatted_change_percent(ValStr formatted_change_percent) {
                    this.formatted_change_percent = formatted_change_percent;
                }

                public ValStr getFormatted_price() {
                    return formatted_price;
                }

                public void setFormatted_price(ValStr formatted_price) {
                    this.formatted_price = formatted_price;
                }

                public ValStr getFormatted_price_change() {
                    return formatted_price_change;
                }

                public void setFormatted_price_change(ValStr formatted_price_change) {
                    this.formatted_price_change = formatted_price_change;
                }

                /**
                 * The doubled prefix follows the JavaBeans pattern of "is" plus the field name for
                 * a boolean. The flag is stored as given and is not derived from price_change_dbl,
                 * so a caller must set both for them to agree.
                 */
                public boolean isIs_price_change_non_negative() {
                    return is_price_change_non_negative;
                }

                public void setIs_price_change_non_negative(boolean is_price_change_non_negative) {
                    this.is_price_change_non_negative = is_price_change_non_negative;
                }

                public String getLast_price() {
                    return last_price;
                }

                public void setLast_price(String last_price) {
                    this.last_price = last_price;
                }

                public double getLast_price_dbl() {
                    return last_price_dbl;
                }

                public void setLast_price_dbl(double last_price_dbl) {
                    this.last_price_dbl = last_price_dbl;
                }

                public String getPercent_change() {
                    return percent_change;
                }

                public void setPercent_change(String percent_change) {
                    this.percent_change = percent_change;
                }

                public String getPrice_change() {
                    return price_change;
                }

                public void setPrice_change(String price_change) {
                    this.price_change = price_change;
                }

                public double getPrice_change_dbl() {
                    return price_change_dbl;
                }

                public void setPrice_change_dbl(double price_change_dbl) {
                    this.price_change_dbl = price_change_dbl;
                }

                /**
                 * Unset object fields read as null, and unset primitives read as 0.0 and false, so
                 * a Price built with the no-argument constructor returns null from each
                 * getFormatted_ getter.
                 */
                private ValStr formatted_change_percent;
                private ValStr formatted_price;
                private ValStr formatted_price_change;
                private boolean is_price_change_non_negative;
                private String last_price;
                private double last_price_dbl;
                private String percent_change;
                private String price_change;
                private double price_change_dbl;

                public Price() {
                }

                /**
                 * Assigns all nine fields in declaration order. Arguments are stored by reference,
                 * so the ValStr objects passed in stay shared with the caller.
                 */
                public Price(ValStr formatted_change_percent, ValStr formatted_price, ValStr formatted_price_change, boolean is_price_change_non_negative, String last_price, double last_price_dbl, String percent_change, String price_change, double price_change_dbl) {
                    this.formatted_change_percent = formatted_change_percent;
                    this.formatted_price = formatted_price;
                    this.formatted_price_change = formatted_price_change;
                    this.is_price_change_non_negative = is_price_change_non_negative;
                    this.last_price = last_price;
                    this.last_price_dbl = last_price_dbl;
                    this.percent_change = percent_change;
                    this.price_change = price_change;
                    this.price_change_dbl = price_change_dbl;
                }

                /**
                 * Pairs a numeric value with its display text. Unlike the other holders, its
                 * fields have initializers, so a ValStr made with the no-argument constructor
                 * returns 0.0 and an empty string rather than null; the two-argument constructor
                 * overwrites both.
                 */
                public class ValStr {

                    public ValStr() {

                    }

                    public ValStr(double double_value, String formatted_value) {
                        this.double_value = double_value;
                        this.formatted_value = formatted_value;
                    }
                    public double getDouble_value() {
                        return double_value;
                    }

                    public void setDouble_value(double double_value) {
                        this.double_value = double_value;
                    }

                    public String getFormatted_value() {
                        return formatted_value;
                    }

                    public void setFormatted_value(String formatted_value) {
                        this.formatted_value = formatted_value;
                    }


                    private double double_value = 0.00;
                    private String formatted_value = "";
                }
            }


            /**
             * Has the same fields and accessors as Price except the three ValStr members. With no
             * explicit constructor, values can only be set through setters; until then the Strings
             * read as null, the doubles as 0.0 and the flag as false.
             */
            public class EHPrice {
                public boolean isIs_price_change_non_negative() {
                    return is_price_change_non_negative;
                }

                public void setIs_price_change_non_negative(boolean is_price_change_non_negative) {
                    this.is_price_change_non_negative = is_price_change_non_negative;
                }

                public String getLast_price() {
                    return last_price;
                }

                public void setLast_price(String last_price) {
                    this.last_price = last_price;
                }

                public double getLast_price_dbl() {
                    return last_price_dbl;
                }

                public void setLast_price_dbl(double last_price_dbl) {
                    this.last_price_dbl = last_price_dbl;
                }

                public String getPercent_change() {
                    return percent_change;
                }

                public void setPercent_change(String percent_change) {
                    this.percent_change = percent_change;
                }

                public String getPrice_change() {
                    return price_change;
                }

                public void setPrice_change(String price_change) {
                    this.price_change = price_change;
                }

                public double getPrice_change_dbl() {
                    return price_change_dbl;
                }

                public void setPrice_change_dbl(double price_change_dbl) {
                    this.price_change_dbl = price_change_dbl;
                }

                private boolean is_price_change_non_negative;
                private String last_price;
                private double last_price_dbl;
                private String percent_change;
                private String price_change;
                private double price_change_dbl;
            }


        }
    }
}
