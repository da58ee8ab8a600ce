/*
 * Shows a list of currency quotes in a RecyclerView, one cell per YgStkV7 item, and in calculator
 * mode turns the last cell into a converter. onBindViewHolder fills the quote fields through
 * bindDataWithView. For that last cell it also fills the converter through bindCalculatorView and
 * attaches a TextWatcher that stores each typed amount with MarketUtils and recomputes the result
 * with calculate. Clicks on the two currency names and the button pass the cell's position and the
 * shared item list to the Callback, which does the changing or reversing.
 */
package currency;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.WSMApp;

import com.jalrovan.worldstockmarket.gf.R;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.List;

import market.MarketUtils;

import net.YgStkV7;

public class CurrencyItemAdapter extends RecyclerView.Adapter<CurrencyItemAdapter.ViewHolder> {
    private static final String TAG = "wsm/CurAdapter";

    /**
     * Two decimals with grouping for values of 10 and above, while df4d keeps up to four decimals
     * for smaller ones. Both use the default locale's separators, e.g. 1234.5 becomes "1,234.5" in
     * an English locale, and both are static, so every adapter shares the same instances.
     */
    public static final DecimalFormat df = new DecimalFormat("#,##0.##");
    public static final DecimalFormat df4d = new DecimalFormat("#,##0.####");

    private final List<YgStkV7> y7items;
    private final LayoutInflater mInflater;
    private final Context context;
    private final Callback mClickListener;
    /**
     * When true, only the last position shows the converter; when false, every cell hides it.
     */
    private final boolean isCalculatorView;

    // data is passed into the constructor
    public CurrencyItemAdapter(Context context, List<YgStkV7> y7items, boolean isCalculatorView,
                        Callback CurListener) {
        this.context = context;
        this.y7items = y7items;
        this.mClickListener = CurListener;
        this.isCalculatorView = isCalculatorView;
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the cell layout from xml when needed
    @Override
    public CurrencyItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.currency_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views of each cell; only the last cell shows the calculator
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final YgStkV7 item = y7items.get(position);
        bindDataWithView(item, holder);
        // Holders are recycled, so the watcher from an earlier bind is removed first; otherwise
        // typing in a reused cell would also fire the old watcher with the old item's rate and
        // save the input twice.
        if (holder.inputWatcher != null) {
            holder.fromCurrencyInput.removeTextChangedListener(holder.inputWatcher);
            holder.inputWatcher = null;
        }
        // With 3 items only position 2 gets the converter; every other cell, including a recycled
        // former last cell, is set to GONE.
        if (isCalculatorView && position == y7items.size() - 1) {
            holder.calculator.setVisibility(View.VISIBLE);
            // Runs before the watcher is attached, so putting the stored amount into the field
            // does not trigger onTextChanged and save it again.
            bindCalculatorView(item, holder);
            holder.inputWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An empty field is skipped, leaving the stored amount and the shown result
                    // unchanged.
                    if (TextUtils.isEmpty(s))
                        return;
                    try {
                        // Parsed with df4d because the field is filled from it, so its grouping
                        // and decimal separators are read back. If parsing fails, the catch logs
                        // it and nothing is saved.
                        double rawInput = df4d.parse(s.toString()).doubleValue();
                        MarketUtils.saveUserCurrenciesLastInput(context.getApplicationContext(), rawInput);
                        // Uses the rate of the item captured at this bind, so each bind's watcher
                        // carries its own item.
                        calculate(rawInput, item.regularMarketPrice, holder.toCurrencyAmount);
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex.toString(), ex);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            holder.fromCurrencyInput.addTextChangedListener(holder.inputWatcher);
            holder.fromCurrencyInput.setOnClickListener((view) -> {
                view.requestFocus();
                showSoftKeyboard(view);
            });
        } else {
            holder.calculator.setVisibility(View.GONE);
        }
    }

    /**
     * The keyboard is requested only if the view actually takes focus, and SHOW_IMPLICIT marks the
     * request as implicit rather than forced.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm =
                    (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public int getItemCount() {
        return y7items.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView ticker;
        public final TextView name2;
        public final TextView ticker2;
        public final TextView lastp;
        public final TextView change;
        public final TextView last_update;
        public final View calculator;

        public final TextView fromCurrencyName;
        public final TextView toCurrencyName;
        public final AppCompatEditText fromCurrencyInput;
        public final TextView toCurrencyAmount;
        public ImageButton button;
        /**
         * Kept per holder so the next bind can detach it.
         */
        private TextWatcher inputWatcher;

        public ViewHolder(View itemView) {
            super(itemView);
            // change currency
            name = itemView.findViewById(R.id.name);
            ticker = itemView.findViewById(R.id.ticker);
            // getAdapterPosition is read at click time rather than bind time, so the callback gets
            // the cell's current position; it can be RecyclerView.NO_POSITION (-1) and is passed
            // on as is.
            name.setOnClickListener(view -> {
                if (mClickListener != null) {
                    // true marks the from currency, and name2 passes false for the to currency.
                    // The callback gets the adapter's own list, so changes it makes to that list
                    // are seen here.
                    mClickListener.onClickChangeCurrency(getAdapterPosition(), true, y7items, isCalculatorView);
                }
            });

            // change to currency
            name2 = itemView.findViewById(R.id.name2);
            ticker2 = itemView.findViewById(R.id.ticker2);
            name2.setOnClickListener(view -> {
                if (mClickListener != null) {
                    mClickListener.onClickChangeCurrency(getAdapterPosition(), false, y7items, isCalculatorView);
                }
            });

            // swipe to reverse
            this.button = itemView.findViewById(R.id.currency_item__button);
            this.button.setOnClickListener(view -> {
                if (mClickListener != null) {
                    mClickListener.onClickSwipe(getAdapterPosition(), y7items);
                }
            });

            lastp = itemView.findViewById(R.id.price);
            change = itemView.findViewById(R.id.change);

            last_update = itemView.findViewById(R.id.last_update);

            calculator = itemView.findViewById(R.id.currency_item__layout_currency_convertor);

            fromCurrencyName = itemView.findViewById(R.id.currency_calculator_input_currency);
            toCurrencyName = itemView.findViewById(R.id.currency_calculator_result_currency);
            toCurrencyAmount = itemView.findViewById(R.id.currency_calculator_result_amount);
            fromCurrencyInput = itemView.findViewById(R.id.currency_calculator_autocomplete_amount);
        }

    }

    // receives the click events of the items
    public interface Callback {
        void onClickChangeCurrency(int position, boolean isFrom,
                                   List<YgStkV7> items, boolean isCalculatorView);

        void onClickSwipe(int position,
                          List<YgStkV7> items);
    }

    // bind data
    private void bindDataWithView(YgStkV7 v, ViewHolder holder) {

        // Splits the symbol into its first three and next three characters, e.g. "EURUSD=X" gives
        // EUR and USD; Currency.getInstance below throws IllegalArgumentException for codes it
        // does not know.
        CurrencyPair pair = new CurrencyPair(v.symbol, v);
        // A zero or positive change keeps the high colour; only a negative change, e.g. -0.05,
        // picks the low one.
        int cur_change_color = WSMApp.mChgColorHigh;
        if (v.regularMarketChange < 0) {
            cur_change_color = WSMApp.mChgColorLow;
        }

        // name1 - ticker1 - name2 - ticker2
        holder.name.setText(pair.fromCurrency);
        holder.ticker.setText(Currency.getInstance(pair.fromCurrency).getDisplayName());

        holder.name2.setText(pair.toCurrency);
        holder.ticker2.setText(Currency.getInstance(pair.toCurrency).getDisplayName());

        // price and change
        String lastp = "";
        try {
            // Prices under 10 keep up to four decimals, e.g. 1.23456 shows as "1.2346", while
            // 150.456 shows as "150.46".
            if (v.regularMarketPrice < 10) {
                lastp = df4d.format(v.regularMarketPrice);
            } else {
                lastp = df.format(v.regularMarketPrice);
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.toString());
        }

        holder.lastp.setText(lastp);
        holder.lastp.setTextColor(ContextCompat.getColor(this.context, R.color.white));

        String chng = CurrencyItemAdapter.df.format(v.regularMarketChange);
        // The percent is shown without its sign, so the direction comes from the absolute change
        // and the colour, e.g. a change of -1.5 and a percent of -0.75 give "-1.5 (0.75%)".
        String chng_percent = "(" + CurrencyItemAdapter.df.format(Math.abs(v.regularMarketChangePercent)) + "%)";
        chng += " " + chng_percent;
        holder.change.setText(chng);
        holder.change.setTextColor(cur_change_color);
    }

    private void bindCalculatorView(final YgStkV7 v, ViewHolder holder) {

        final CurrencyPair pair = new CurrencyPair(v.symbol, v);

        // The amount last typed, read from MarketUtils storage, seeds both the field and the
        // result, so the value survives rebinding.
        double lastInput = MarketUtils.getUserCurrenciesLastInput(context.getApplicationContext());
        String lastInputFormatted = "" + df4d.format(lastInput);
        holder.fromCurrencyInput.setText(lastInputFormatted);
        String fromCurName = "  " + Currency.getInstance(pair.fromCurrency).getDisplayName() + " equals to : ";
        holder.fromCurrencyName.setText(fromCurName);
        String toCurName = "  " + Currency.getInstance(pair.toCurrency).getDisplayName();
        holder.toCurrencyName.setText(toCurName);

        // The result is computed directly because setting the text did not go through the watcher.
        calculate(lastInput, v.regularMarketPrice, holder.toCurrencyAmount);

    }

    private void calculate(double value, double rate, TextView tv_output) {
        // The amount times the pair's price gives the to-currency amount, e.g. 100 at 0.9 gives
        // 90, shown as "90", and 2 at 0.4567 gives 0.9134, shown with df4d as "0.9134".
        double result = value * rate;
        // The raw double text is the fallback if formatting throws.
        String resultFormatted = "" + result;
        DecimalFormat formatter = df;
        // Results under 10, including negatives, keep four decimals.
        if (result < 10) {
            formatter = df4d;
        }
        try {
            resultFormatted = formatter.format(result);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.toString(), ex);
        }
        tv_output.setText(resultFormatted);
    }

}
