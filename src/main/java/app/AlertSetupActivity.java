/*
 * Lets the user view and edit the price alerts of one stock, chosen by the key passed in the
 * SOURCE extra. onCreate loads the stock list from file and looks up the matching gStk into a
 * static field, draws its summary row, then splits all saved alerts into listThis (this stock) and
 * listRemaining (the rest). The adapter shows listThis, and its row listeners change that list in
 * place. Nothing is written back until the up button or back press merges both lists and passes
 * them to AlertUtils.SaveAlertList. readDataFromSource has to run before the row and list steps,
 * because both read gstk_local.
 */
package app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrovan.worldstockmarket.gf.R;
import com.jalrovan.worldstockmarket.gf.gStk;

import helper.ClsAlert;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import msnm.MCQ;
import msnm.MPAChart;

import net.AlertUtils;
import net.DataTaskUtils;
import net.Utils;

public class AlertSetupActivity extends AppCompatActivity {

	/**
	 * Key used both for the launching intent extra and for the saved instance state, so a
	 * recreated activity reloads the same stock.
	 */
	public static final String SOURCE = "SOURCE";
	/**
	 * Formats trigger prices for display, e.g. 1234.5 becomes "1,234.50".
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
	private static final String TAG = "wsm/" + "AlertSetupActivity";
	/**
	 * Static, so it is shared by every instance; readDataFromSource resets it to null before each
	 * lookup, and it stays null when no source is given or nothing matches.
	 */
	private static gStk gstk_local = null;
	/**
	 * Alerts of other stocks, kept only so that saving does not drop them.
	 */
	private final List<ClsAlert> listRemaining = new ArrayList<>();
	private final List<ClsAlert> listThis = new ArrayList<>();
	/**
	 * Registered as a field initializer, so registration happens before the activity starts, which
	 * the activity result API requires.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
	                                                                                                   isGranted -> {
		                                                                                                   // Todo: Inform user here
	                                                                                                   });
	private AlertListAdapter alertListAdapter;
	private Context context;
	private String mSource;

	/**
	 * A null or empty source makes readDataFromSource call finish(), but the rest of onCreate
	 * still runs; with gstk_local null the stock row stays unfilled and every saved alert goes
	 * into listRemaining.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_setup);

		context = this;

		if (savedInstanceState != null) {
			mSource = savedInstanceState.getString(SOURCE, "");
		} else {
			mSource = getIntent().getStringExtra(SOURCE);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		readDataFromSource();
		update_stock_row();
		get_alert_lists();
		ListView listview = findViewById(R.id.alert_setup_listview);
		// The adapter is built only after get_alert_lists, so the blank row that get_alert_lists
		// may add is already in listThis when the list is first drawn.
		alertListAdapter = new AlertListAdapter(context, R.layout.alert_row, listThis);
		listview.setAdapter(alertListAdapter);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString(SOURCE, mSource);
		super.onSaveInstanceState(outState);
	}

	private void readDataFromSource() {
		gstk_local = null;
		if (mSource == null) {
			Log.e(TAG, "null Source");
			finish();
			return;
		}
		if (mSource.isEmpty()) {
			Log.e(TAG, "Empty Source");
			finish();
			return;
		}
		// getItemFromList searches the stock list read from file for mSource; the result may be
		// null, which the later steps check for.
		gstk_local = Utils.getItemFromList(DataTaskUtils.getDataFromFile(context),
		                                   mSource);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alert_setup, menu);
		return true;
	}

	/**
	 * Leaving through the up button saves first, since edits live only in memory until
	 * save_alert_lists runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			save_alert_lists();
			finish();
			return true;
		}

		if (id == R.id.menu_alert_setup_add) {
			add_one_row();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		save_alert_lists();
		super.onBackPressed();
	}

	/**
	 * Both the ticker and the get_e value must match case-insensitively, so "aapl" matches "AAPL".
	 * When the stock has no alert yet, one blank row is added; the adapter is still null then, so
	 * add_one_row skips its notify call.
	 */
	private void get_alert_lists() {
		List<ClsAlert> l = AlertUtils.GetAlertList(context);
		for (int i = 0; i < l.size(); i++) {
			ClsAlert a = l.get(i);
			if (gstk_local != null && a.getTkr().compareToIgnoreCase(gstk_local.get_tik()) == 0) {
				if (a.getExchg().compareToIgnoreCase(gstk_local.get_e()) == 0) {
					listThis.add(a);
				} else {
					listRemaining.add(a);
				}
			} else {
				listRemaining.add(a);
			}
		}
		if (listThis.size() == 0 && gstk_local != null) {
			add_one_row();
		}
	}

	/**
	 * listRemaining goes first, so this stock's alerts end up at the end of the saved list.
	 */
	private void save_alert_lists() {
		List<ClsAlert> l = new ArrayList<>();
		l.addAll(listRemaining);
		l.addAll(listThis);
		AlertUtils.SaveAlertList(context, l);
	}

	/**
	 * Opens a dialog prefilled with Double.toString(trigVal), e.g. "0.0". Empty input is ignored,
	 * and unparsable text is logged while the old value is kept. position is fixed when the dialog
	 * opens and must still point at the same row when OK is pressed. The input type has no sign
	 * flag, so the keyboard offers no minus sign.
	 */
	private void edit_text(final int position,
	                       double trigVal) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set Trigger Price");
		final EditText input = new EditText(this);
		input.setText(Double.toString(trigVal));
		input.setSelectAllOnFocus(true);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alert.setView(input);

		alert.setPositiveButton("OK", (dialog, whichButton) -> {
			String value = input.getText().toString();
			if (value.length() > 0) {
				try {
					listThis.get(position).setTrigVal(Double.parseDouble(value));
					alertListAdapter.notifyDataSetChanged(listThis);
				} catch (NumberFormatException e) {
					Log.e(TAG, e.toString());
				}
			}
		});

		alert.setNegativeButton("Cancel", (dialog, whichButton) -> {
			// Canceled.
		});

		alert.show();
	}

	/**
	 * Appends an inactive row for this stock built from get_tik, get_e and get_name plus false, 0
	 * and 0.0; the adapter is refreshed only once it exists.
	 */
	protected void add_one_row() {
		if (gstk_local == null) {
			return;
		}
		ClsAlert clsAlert = new ClsAlert(gstk_local.get_tik(),
		                                 gstk_local.get_e(),
		                                 gstk_local.get_name(),
		                                 false,
		                                 0,
		                                 0.0);
		listThis.add(clsAlert);

		if (alertListAdapter != null) {
			alertListAdapter.notifyDataSetChanged(listThis);
		}
	}

	/**
	 * Fills the summary row. The indicator and the change text are green when get_ccol is "chg";
	 * otherwise they are red and the row gets a red background.
	 */
	protected void update_stock_row() {
		if (gstk_local == null) {
			return;
		}
		ViewHolder holder = new ViewHolder(null);
		int txtColor = context.getResources().getColor(R.color.White);
		int colorGreen = context.getResources().getColor(R.color.LawnGreen);
		int colorRed = context.getResources().getColor(R.color.Red);
		int indicator_color;

		View view = findViewById(R.id.stock_row_id);

		boolean isChg = gstk_local.get_ccol().contentEquals("chg");
		if (isChg) {
			indicator_color = colorGreen;
		} else {
			indicator_color = colorRed;
			view.setBackground(AppCompatResources.getDrawable(context, R.drawable.draw_rect_red));
		}
		holder.indicator.setBackgroundColor(indicator_color);
		holder.scriptName.setText(gstk_local.get_name());
		String strStockName = gstk_local.get_tik();
		// With ticker "ABC" and get_e "NYSE", str is "ABC nyse " and the italic white spans cover
		// index 3 to 9, that is, only the exchange part.
		String strExName = " " + gstk_local.get_e() + " ";
		strExName = strExName.toLowerCase(Locale.US);
		String str = strStockName + strExName;
		SpannableStringBuilder ssb = new SpannableStringBuilder(str); // Ticker followed by exchange
		StyleSpan iss = new StyleSpan(Typeface.ITALIC);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(txtColor);
		ssb.setSpan(iss, strStockName.length(), str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ssb.setSpan(colorSpan, strStockName.length(), str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		holder.sCname.setText(ssb);
		holder.sCname2.setText("O: " + gstk_local.get_op() + "\n" +
		                       "L: " + gstk_local.get_lo() + " H: " + gstk_local.get_hi() + "\n" +
		                       gstk_local.get_lt());
		holder.sCname2.setTextColor(txtColor);
		String lastOld = gstk_local.get_plast();
		if (lastOld == null) {
			lastOld = "0";
		}
		String lastNew = gstk_local.get_last();
		holder.lastP.setTextColor(txtColor);
		holder.lastP.setText(gstk_local.get_last());
		// When the last price differs from the previous one, only the tail starting at the index
		// returned by Utils.get_first_change is coloured: red if the new character there is
		// smaller, green otherwise. For "101.25" against "101.20", index 5 holds '5' > '0', so "5"
		// turns green. An index of 0 leaves the text plain.
		if (lastOld.equals(lastNew)) {
			holder.lastP.setTextColor(txtColor);
		} else {
			int first_change = Utils.get_first_change(lastNew, lastOld);
			if (first_change > 0) {
				int color;
				if (lastNew.charAt(first_change) < lastOld.charAt(first_change)) {
					color = colorRed;
				} else {
					color = colorGreen;
				}
				SpannableStringBuilder lastBold = new SpannableStringBuilder(lastNew);
				lastBold.setSpan(new ForegroundColorSpan(color), first_change, lastBold.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				holder.lastP.setText(lastBold);
			}
		}
		holder.cpChg.setText(gstk_local.get_change() + " " + gstk_local.get_cp());
		holder.cpChg.setTextColor(indicator_color);
		// The default chart drawable is set first and stays in place whenever get_s is empty,
		// fails to parse, yields no MCQ or no bitmap, or drawing runs out of memory.
		holder.graph.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chart));
		String s = gstk_local.get_s();
		if (!TextUtils.isEmpty(s)) {
			try {
				Gson g = new Gson();
				MCQ chartQuote = g.fromJson(s, MCQ.class);
				if (chartQuote != null) {
					Bitmap bitmap = MPAChart.getTrendLine(context, chartQuote);
					if (bitmap != null) {
						holder.graph.setImageBitmap(bitmap);
					}
				}
			} catch (JsonSyntaxException | OutOfMemoryError e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * The runtime notification permission exists only from Android 13 (TIRAMISU), so older
	 * versions skip the check; when it is denied a toast is shown and the system request is
	 * launched.
	 */
	private void checkNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(context,
			                                      Manifest.permission.POST_NOTIFICATIONS) ==
			    PackageManager.PERMISSION_DENIED) {
				Toast.makeText(context, "Notification permission is required to show alerts", Toast.LENGTH_SHORT).show();
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	/**
	 * Looks up its views inside stock_row_id in the activity layout rather than in an inflated
	 * row.
	 */
	private class ViewHolder { // For stock view
		public final ImageView indicator;
		public final TextView scriptName;
		public final TextView sCname;
		public final TextView sCname2;
		public final TextView lastP;
		public final TextView cpChg;
		public final ImageView graph;
		public final int position;

		public ViewHolder(View convertView) {
			position = 0;
			View view = findViewById(R.id.stock_row_id);
			indicator = view.findViewById(R.id.frame_image_indicator);
			scriptName = view.findViewById(R.id.stock_Row_withname_name);
			lastP = view.findViewById(R.id.test_lastp);
			cpChg = view.findViewById(R.id.test_chg);
			sCname = view.findViewById(R.id.test_tkr);
			sCname2 = view.findViewById(R.id.test_exc);
			graph = view.findViewById(R.id.frame_image);
		}
	}

	/**
	 * Keeps its own reference _objects next to the list given to ArrayAdapter; every caller passes
	 * listThis, so both refer to the same list and the row count matches getItem.
	 */
	private class AlertListAdapter extends ArrayAdapter<ClsAlert> {

		private final int resource;
		private final LayoutInflater inflater;
		private final Context context;
		private List<ClsAlert> _objects;

		public AlertListAdapter(Context context,
		                        int resource,
		                        List<ClsAlert> _objs) {

			super(context, resource, _objs);
			this.resource = resource;
			inflater = LayoutInflater.from(context);
			this.context = context;
			_objects = _objs;
		}

		/**
		 * Triggers a redraw, then swaps the reference; the order makes no difference here because
		 * the same list is passed back.
		 */
		public void notifyDataSetChanged(List<ClsAlert> _objs) {
			super.notifyDataSetChanged();
			this._objects = _objs;
		}

		@Override
		public ClsAlert getItem(int position) {
			return _objects.get(position);
		}

		/**
		 * A new row is inflated and its views are cached in a tag holder only when no recycled
		 * view is available. An out-of-range position is logged and the view is returned without
		 * being filled.
		 */
		@NonNull
		@Override
		public View getView(final int position,
		                    View convertView,
		                    @NonNull ViewGroup parent) {
			final AlertViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(resource, null);

				holder = new AlertViewHolder();
				holder.position = position;

				holder.chkEnabled = convertView.findViewById(R.id.alert_row_chk);
				holder.txtWhat = convertView.findViewById(R.id.alert_row_text_price_perc);
				holder.txtCompareType = convertView.findViewById(R.id.alert_row_text_alert_type);
				holder.editTxtValue = convertView.findViewById(R.id.alert_row_text_editprice);
				holder.btnRemove = convertView.findViewById(R.id.alert_row_remove_alert);
				convertView.setTag(holder);
			} else {
				holder = (AlertViewHolder) convertView.getTag();
			}

			try {
				populate_alert_row(_objects.get(position), holder, position);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.toString());
			}

			return convertView;
		}

		/**
		 * Listeners are set again on every bind, so a recycled view always acts on the row it
		 * currently shows. Each listener edits listThis at its captured position and redraws,
		 * which rebinds every visible row with fresh positions.
		 */
		private void populate_alert_row(final ClsAlert clsAlert,
		                                final AlertViewHolder holder, int position) {

			int txtColor = context.getResources().getColor(R.color.LawnGreen);
			int txtColor2 = context.getResources().getColor(R.color.Red);
			holder.chkEnabled.setChecked(clsAlert.isActive());
			holder.chkEnabled.setOnClickListener(view -> {
				listThis.get(position).setActive(!listThis.get(position).isActive());
				alertListAdapter.notifyDataSetChanged(listThis);
				// Permission is requested only when the toggle has just switched the alert on.
				if (listThis.get(position).isActive()) {
					checkNotification();
				}
			});
			holder.txtWhat.setText("Price");
			// A trigger type of 2 is shown as a red "<"; any other value is shown as a green ">".
			if (clsAlert.getTrigType() == 2) {
				holder.txtCompareType.setText("<");
				holder.txtCompareType.setTextColor(txtColor2);
			} else {
				holder.txtCompareType.setText(">");
				holder.txtCompareType.setTextColor(txtColor);
			}
			holder.txtCompareType.setOnClickListener(view -> {
				// Toggle between ">" (0) and "<" (2)
				switch (listThis.get(position).getTrigType()) {
					case 0:
						listThis.get(position).setTrigType(2);
						break;
					case 2:
						listThis.get(position).setTrigType(0);
						break;
					// Any type other than 0 or 2 is reset to 0, so repeated taps always cycle
					// between those two values.
					default:
						listThis.get(position).setTrigType(0);
						break;
				}
				Log.d("Tag", "Pos:Compare Type=" + position + "/" + listThis.get(position).getTrigType());
				alertListAdapter.notifyDataSetChanged(listThis);
			});
			double trigPrice = clsAlert.getTrigVal();
			String priceText = decimalFormat.format(trigPrice);
			holder.editTxtValue.setText(priceText);
			// The dialog is prefilled with the value captured at bind time, not the formatted
			// text.
			holder.editTxtValue.setOnClickListener(view -> edit_text(position, trigPrice));
			holder.btnRemove.setOnClickListener(view -> {
				Log.d("Tag", "Remove Pos=" + position);
				// Removing shifts later rows down by one; the redraw that follows rebinds them, so
				// their listeners pick up the new positions.
				listThis.remove(position);
				alertListAdapter.notifyDataSetChanged(listThis);
			});
		}
	}

	private class AlertViewHolder {

		int position;
		AppCompatCheckBox chkEnabled;
		TextView txtWhat;
		TextView txtCompareType;
		TextView editTxtValue;
		ImageView btnRemove;

		AlertViewHolder() {
		}
	}
}
