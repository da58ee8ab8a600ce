/*
 * Shows two currency-pair lists. One is a reorderable list of the user's saved pairs, read from
 * DataHolder; the other is a one-row calculator list loaded from the saved calculator pair. Both
 * use CurrencyItemAdapter, whose callbacks lead to handle_click_change_currency and handle_swipe.
 * Those methods build a new pair query, fetch it with CurrencyRequest and replace the row when the
 * result arrives. Each accepted change is written back through MarketUtils: the whole user list,
 * or the single calculator symbol. currency_select_list, filled in onCreate, feeds the searchable
 * picker dialog.
 */
package app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrovan.worldstockmarket.gf.R;

import currency.CurrencyItemAdapter;
import currency.CurrencyPair;
import currency.CurrencyRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import market.MarketUtils;

import net.DataHolder;
import net.YgStkV7;

public class CurrenciesActivity extends AppCompatActivity {
    private static final String TAG = "wsm/CurActivity";
    private Context context;

    /**
     * Picker entries take the form "code displayName symbol"; the picker relies on the code being
     * the first three characters.
     */
    final List<String> currency_select_list = new ArrayList<>();
    private CurrencyItemAdapter calculator_adapter;
    private AlertDialog dialog;

    /**
     * Key used to read the user's quote list from DataHolder.
     */
    public static final String DATA_HOLDER_ID = "DATA_HOLDER_ID_CURR_Y7_LIST";
    private CurrencyItemAdapter currencyItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currencies);
        context = this;

        // Adds one entry per currency known to the JVM, e.g. "EUR Euro €"; toString gives the ISO
        // 4217 code.
        for (final Currency currency : Currency.getAvailableCurrencies()) {
            currency_select_list.add(currency.toString() + " " + currency.getDisplayName() + " " + currency.getSymbol());
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Currency");
        }

        final List<YgStkV7> mList = new ArrayList<>();
        // A wrong type or a read error is logged, finish is requested and mList stays empty; the
        // rest of onCreate still runs.
        try {
            List<YgStkV7> quotes = (List<YgStkV7>) DataHolder.getInstance().retrieve(DATA_HOLDER_ID);
            // The quotes are copied into a new list, so reordering here does not change the order
            // of the held list.
            if (quotes != null && quotes.size() > 0) mList.addAll(quotes);
        }
        catch (final Exception e) {
            Log.e(TAG, "error reading data\n" + e.toString(), e);
            finish();
        }

        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(linearLayoutManager);

        // false marks this adapter as the user list; handle_swipe receives the same flag, so its
        // results are saved as the user list.
        currencyItemAdapter = new CurrencyItemAdapter(context, mList, false, new CurrencyItemAdapter.Callback() {
            @Override
            public void onClickChangeCurrency(int adapterPosition, boolean from, List<YgStkV7> mList, boolean isCalcFlag) {
                handle_click_change_currency(adapterPosition, from, mList, isCalcFlag);
            }

            @Override
            public void onClickSwipe(int adapterPosition, List<YgStkV7> mList) {
                handle_swipe(adapterPosition, mList, false);
            }
        });

        rv.setAdapter(currencyItemAdapter);

        // Attach the item touch helper to recycler view
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(51, 0) {
            // The first SimpleCallback argument sets the allowed drag directions, and 0 turns off
            // swipe directions, so rows can be dragged but not swiped away.
            @Override
            public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                // get the viewHolder's and target's positions in your adapter data, swap them
                final int fromPosition = viewHolder.getAdapterPosition();
                final int toPosition = target.getAdapterPosition();
                try {
                    // Swap, notify and save run on every onMove call during a drag; any failure is
                    // only logged.
                    Collections.swap(mList, fromPosition, toPosition);
                    // and notify the adapter that its dataset has changed
                    recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
                    saveUserCurrencies(mList, false);
                }
                catch (final Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(rv);

        // The stored calculator pair serves both as the request query and as the key looked up in
        // the result map.
        String sCalcCurrencies = MarketUtils.getCalculatorCurrencies(context);

        final List<YgStkV7> mList2 = new ArrayList<>();
        RecyclerView rv2 = findViewById(R.id.rv_convert);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(rv2.getContext());
        rv2.setLayoutManager(linearLayoutManager2);

        calculator_adapter = new CurrencyItemAdapter(context, mList2, true, new CurrencyItemAdapter.Callback() {
            @Override
            public void onClickChangeCurrency(int adapterPosition, boolean from, List<YgStkV7> mList, boolean isCalcFlag) {
                handle_click_change_currency(adapterPosition, from, mList, isCalcFlag);
            }

            @Override
            public void onClickSwipe(int adapterPosition, List<YgStkV7> mList) {
                handle_swipe(adapterPosition, mList, true);
            }
        });
        rv2.setAdapter(calculator_adapter);
        CurrencyRequest request = new CurrencyRequest(context,
                sCalcCurrencies,
                new CurrencyRequest.Callback() {
                    @Override
                    public void onFinished(Map<String, YgStkV7> quotes) {
                        // Only a result keyed exactly by sCalcCurrencies fills the calculator;
                        // otherwise its list stays empty.
                        if (quotes == null || quotes.size() <= 0 || !quotes.containsKey(sCalcCurrencies)) return;
                        YgStkV7 quote = quotes.get(sCalcCurrencies);
                        if (quote != null) {
                            // Clearing before adding keeps the calculator list at exactly one row.
                            mList2.clear();
                            mList2.add(quote);
                            calculator_adapter.notifyDataSetChanged();
                        }
                    }
                });
        request.fetch();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the row at position with the quote for the query that CurrencyPair.getSwipeYQuery
     * builds from the row's symbol, once the request returns. position is used as is in the
     * callback, so it must still refer to the same row then.
     */
    private void handle_swipe(int position, final List<YgStkV7> mList, boolean isCalcFlag) {
        YgStkV7 q = mList.get(position);
        final CurrencyPair sPair = new CurrencyPair(q.symbol, q);
        final String eq = sPair.getSwipeYQuery();

        new CurrencyRequest(context,
                            eq,
                            new CurrencyRequest.Callback() {
                                @Override
                                public void onFinished (final Map < String, YgStkV7 > quotes) {
                                    // A result without the query key leaves both the row and the
                                    // saved data unchanged.
                                    if (quotes.containsKey(eq)) {
                                        YgStkV7 quote = quotes.get(eq);
                                        if (quote != null) {
                                            mList.set(position, quote);
                                            // The calculator saves only the new symbol, since that
                                            // list holds one row; the user list is saved in full
                                            // so its order and other pairs are kept.
                                            if (isCalcFlag) {
                                                calculator_adapter.notifyItemChanged(position);
                                                MarketUtils.saveCalculatorCurrencies(context, quote.symbol);
                                            }
                                            else {
                                                currencyItemAdapter.notifyItemChanged(position);
                                                saveUserCurrencies(mList, isCalcFlag);
                                            }
                                        }
                                    }
                                }
                            })
                                .fetch();

    }

    /**
     * Opens a searchable currency picker for the row. The chosen code replaces the from side when
     * from is true, and the to side otherwise; the new pair is then fetched, shown and saved.
     */
    private void handle_click_change_currency(final int adapterPosition, boolean from, final List<YgStkV7> mList, final boolean isCalcFlag)
    {
        YgStkV7 q = mList.get(adapterPosition);
        CurrencyPair sPair = new CurrencyPair (q.symbol, q);
        final String sFrom = sPair.fromCurrency;
        final String sTo = sPair.toCurrency;

        View view = getLayoutInflater().inflate (R.layout.searchable_list, null);
        ListView listView = (ListView) view.findViewById(R.id.searchable_list__listview);

        final ArrayAdapter select_adapter = new ArrayAdapter <> (this, android.R.layout.simple_dropdown_item_1line, currency_select_list);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
                    String sNewCur = "";
                    try {
                        // The entry is read from the adapter, not from currency_select_list,
                        // because after filtering position refers to the filtered entries.
                        final String sNewCurrency = (String)select_adapter.getItem (position);
                        // currency code is the first three characters
                        sNewCur =  sNewCurrency.substring (0, 3);
                  }
                    catch (final Exception e) {
                        Log.e(TAG, "" + e.toString(), e);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    String f = sNewCur;
                    String t = sTo;
                    // Example: with the pair EUR/USD, picking "GBP ..." gives "GBPUSD=X" when from
                    // is true and "EURGBP=X" when it is false.
                    if (from) {
                        f = sNewCur;
                        t = sTo;
                    }
                    else {
                        f = sFrom;
                        t = sNewCur;
                    }
                    String eq = f + t + "=X";

                    final String finalEq = eq;
                    new CurrencyRequest(context,
                        eq,
                        new CurrencyRequest.Callback() {
                            @Override
                            public void onFinished (final Map < String, YgStkV7 > quotes) {
                                if (quotes.containsKey(finalEq)) {
                                    // The fetched quote replaces the row; the calculator then
                                    // saves finalEq, the query itself, while the user list saves
                                    // every row's symbol.
                                    mList.set(adapterPosition, quotes.get(finalEq));
                                    if (isCalcFlag){
                                        if (calculator_adapter != null) {
                                            calculator_adapter.notifyItemChanged(adapterPosition);
                                        }
                                        MarketUtils.saveCalculatorCurrencies(context, finalEq);
                                    }
                                    else {
                                        if (currencyItemAdapter != null) {
                                            currencyItemAdapter.notifyItemChanged(adapterPosition);
                                        }
                                        saveUserCurrencies(mList, false);
                                    }
                                }
                            }
                        })
                        .fetch();

                    // The dialog closes as soon as the request starts, without waiting for its
                    // result.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
        listView.setAdapter(select_adapter);

        SearchView searchView = (SearchView) view.findViewById(R.id.searchable_list__search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the picker through the ArrayAdapter's filter;
                // returning true marks the change as handled.
                select_adapter.getFilter().filter(newText);
                return true;
            }

        });

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        dialog_builder.setView(view);
        dialog_builder.setTitle("Select Currency");
        // Kept in a field so the item listener can dismiss it; each call replaces it with a new
        // dialog.
        dialog = dialog_builder.create();
        dialog.show();
    }

    /**
     * Joins each row's symbol with commas, e.g. rows EURUSD=X and GBPJPY=X become
     * "EURUSD=X,GBPJPY=X"; a null or empty list saves an empty string. isCalcFlag picks which
     * stored setting is written.
     */
    private void saveUserCurrencies(final List<YgStkV7> mList, boolean isCalcFlag) {
        List<String> currencies = new ArrayList<>();
        if (mList != null && mList.size() > 0) {
            for (final YgStkV7 q : mList) {
                currencies.add (q.symbol);
            }
        }
        final String sUserCur = TextUtils.join(",", currencies);
        if (isCalcFlag) MarketUtils.saveCalculatorCurrencies(context, sUserCur);
        else MarketUtils.saveUserCurrencies(context, sUserCur);
    }

}
