/*
 * Shows the cargobooks saved in the local SQLite table `kpn_saved_cargobooks` as customer tabs,
 * lists the saved travels of the selected tab, and records a new travel by measuring time and
 * distance from `ApeLocationService` between a begin tap and an end tap. Ending a travel inserts a
 * row into `kpn_saved_travels`, prices it with `KPNPriceCalculator` according to the tab's travel
 * type, and sends it through the comm layer. Edits to a saved travel are sent to the backend
 * first. The matching local UPDATE waits in the shared `statement` field and runs only when the
 * handler registered in `onCreate` gets a "true" reply. While `travelStarted` is set, tab
 * switching, row editing and plain closing are blocked. `updateViews` adds the time and kilometres
 * driven so far into `tripData` each time the screen resumes or refreshes its icons.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class KPNCargobooksActivity extends BaseActivity {
	/**
	 * Preference file that holds only the `defaultCarType` ordinal here; the single editor below
	 * is reused for every commit.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Logger log;
	private Button plusButton;
	private Button endCargobookButton;
	/**
	 * Set by `beginTrip` and cleared when the end-travel dialog is confirmed; every edit
	 * long-click, the info-row editor and `close` check it.
	 */
	private boolean travelStarted = false;

	private TableLayout travelsTable;
	private TextView travelTypeText;
	/**
	 * Cargobook of the selected tab, rebuilt by `updateTable` and replaced by activity results;
	 * handlers read it directly, so they rely on a tab having been selected first.
	 */
	private ApeCargobook apeCargobook = null;
	/**
	 * Created anew by each `beginTrip`; `updateViews` keeps adding the elapsed seconds and
	 * kilometres to it until the travel is saved.
	 */
	private ApeTripData tripData = null;
	/**
	 * Row id in `kpn_saved_cargobooks` of the selected tab, which is also that tab button's view
	 * id; 0 means no tab is selected.
	 */
	private int selectedTabId = 0;
	/**
	 * Editors of the newest travel row only; `addNewTravelRow` reassigns them each time, and
	 * `setAmountFieldsByCar` does nothing while they are still null.
	 */
	private EditText frontAmount, rearAmount;
	private TextView durationText, distanceText, laatuText, unitText, amountTitle;
	private TextView customerText, worksiteText, carTypeText;
	private Spinner pricelistSpinner;
	/**
	 * Baseline for the incremental totals in `updateViews`; `lastUpdateDistance` is a reading of
	 * the global `ApeLocationService.totalDistance`.
	 */
	private Date lastUpdateTime;
	private float lastUpdateDistance;
	private LinearLayout table;
	/**
	 * Kept in the same order as the children of `table`, because both are always inserted at index
	 * 0 together.
	 */
	private ArrayList<Button> customerTabs;
	/**
	 * Cached enum values; an index into this array is what is stored under `defaultCarType`.
	 */
	private CarType[] carTypes;
	private CarType carType;
	private ImageButton carTypeButton;
	private ScrollView scroll;
	private ProgressDialog progress;
	/**
	 * Pending local UPDATE prepared by `changeValue`; the comm handler executes it on a "true"
	 * reply and sets it back to null after every reply.
	 */
	private SQLiteStatement statement = null;
	private LinearLayout topBar = null;
	/**
	 * Travel type of the selected cargobook as stored in its row; `updateTable` turns a stored 0
	 * into 1, and the pricing code acts only on 1 (per-kilometre) and 2 (named hourly price).
	 */
	private int selectedTravelType;

	private KPNPriceCalculator calculator;

	/**
	 * Request codes for `startActivityForResult`; NEW and MOVE share one branch in
	 * `onActivityResult`, which tells them apart only for the move-specific steps.
	 */
	private static final int ACTIVITYRESULT_NEW_CARGOBOOK = 1;
	private static final int ACTIVITYRESULT_MOVE_CARGOBOOK = 2;
	private static final int ACTIVITYRESULT_EDIT_CARGOBOOK = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpn_cargobooks);

		calculator = new KPNPriceCalculator(getApplicationContext());

		// The spinner cannot be cancelled by the user; it is dismissed by the update-travel
		// handler or cancelled on a local error in `changeValue`.
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.wait_a_moment));
		progress.setCancelable(false);

		log = Logger.getLogger("KPNCargobooks");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = this.getSharedPreferences("KPNPrefillPrefs", Context.MODE_PRIVATE);
		editor = prefs.edit();

		table = (LinearLayout) findViewById(R.id.kpn_cargobooks_tabs);
		customerText = (TextView) findViewById(R.id.kpn_cargobooks_customer);
		worksiteText = (TextView) findViewById(R.id.kpn_cargobooks_worksite);
		laatuText = (TextView) findViewById(R.id.kpn_cargobooks_laatu);
		unitText = (TextView) findViewById(R.id.kpn_cargobooks_mass_unit);
		travelTypeText = (TextView) findViewById(R.id.kpn_cargobooks_travel_type);

		customerTabs = new ArrayList<Button>();

		travelsTable = (TableLayout) findViewById(R.id.kpn_cargobooks_travels_table);

		plusButton = (Button) findViewById(R.id.kpn_cargobooks_plus);
		amountTitle = (TextView) findViewById(R.id.kpn_cargobooks_amount_title);
		endCargobookButton = (Button) findViewById(R.id.kpn_cargobooks_end_button);
		// Stays disabled until a tab is clicked, so a cargobook can only be ended while one is
		// loaded.
		endCargobookButton.setEnabled(false);

		scroll = (ScrollView) findViewById(R.id.kpn_cargobooks_scrollview);

		// Get the default car type from preferences
		carTypes = CarType.values();
		// The stored ordinal must be a valid index; `nextCarType` and the car type dialog only
		// ever store indices below `carTypes.length`, and a missing key falls back to the first
		// constant.
		carType = carTypes[prefs.getInt("defaultCarType", 0)];
		carTypeButton = (ImageButton) findViewById(R.id.kpn_cargobooks_cartype_button);
		// The drawable is looked up by the name held in the enum, so each `imageResource` must
		// match a drawable resource name in this package.
		carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
		carTypeText = (TextView) findViewById(R.id.kpn_cargobooks_cartype_text);
		carTypeText.setText(getString(carType.displayName));

		pricelistSpinner = (Spinner) findViewById(R.id.kpn_cargobooks_pricelist_spinner);
		pricelistSpinner.setAdapter(new PriceListAdapter(this, R.layout.spinner_item_pricelist, calculator.getPriceLists()));
		// Choosing a price list reloads both the distance prices and the named prices for its id
		// into the shared calculator; a failure is only printed, leaving the earlier prices
		// loaded.
		pricelistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				try {
					calculator.loadPricesTravel(id);
					calculator.loadPricesNamed(id);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		topBar = (LinearLayout) findViewById(R.id.kpn_cargobooks_inforow);
		// A long press on the info row opens the cargobook editor unless a travel is running;
		// returning false leaves the event unconsumed.
		topBar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (travelStarted) {
					Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
				} else {
					editCargobook(v);
				}
				return false;
			}
		});

		// Long press is enabled only once `updateTable` has loaded a cargobook, so `editCargobook`
		// never starts without a current book.
		topBar.setLongClickable(false);

		// One tab per saved row; the button shows the customer name and takes the row id as its
		// view id, which the click handler passes to `updateTable`.
		Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks", null);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			final Button btn = new Button(this);
			btn.setBackgroundResource(R.drawable.dyn_listview_group);
			btn.setText(cursor.getString(cursor.getColumnIndex("customer_name")));
			btn.setId(cursor.getInt(cursor.getColumnIndex("id")));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// `updateTable` runs before the selection is stored, so if it throws, the
						// end button and `selectedTabId` keep their previous state; the exception
						// is dropped.
						updateTable(v.getId(), false, false);
						endCargobookButton.setEnabled(true);
						selectedTabId = v.getId();
					} catch (Exception e) {

					}

				}
			});
			// Inserting at index 0 in both the list and the layout keeps them aligned, with the
			// last row of the query shown first.
			customerTabs.add(0, btn);
			table.addView(btn, 0);
		}
		cursor.close();
		// Single-element array so the inner handler can change it; it keeps success dialogs from
		// piling up while one is open and is reset when that dialog's OK is pressed.
		final boolean[] dialogShown = {false};
		// Receives the backend reply to `updateTravel`; the work is posted to the UI thread
		// because it touches views and the progress dialog.
		AppGlobals.Comm(getApplicationContext()).setKpnUpdateTravelHandler(new IApeCommHandler() {
			@Override
			public void handleKpnUpdateTravel(final String result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.dismiss();
						// Only the exact text "true" counts as success; any other reply shows the
						// failure dialog and drops the pending statement unexecuted, so the local
						// database stays as it was.
						if (result.equals("true")) {
							if (!dialogShown[0]) {
								ApeAndroid.showDialogOk(getString(R.string.travel_update), getString(R.string.travel_update_successful), KPNCargobooksActivity.this, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialogShown[0] = false;
									}
								});
							}
							dialogShown[0] = true;

							// Local data changes only after the backend has accepted the edit; a
							// null statement means there was nothing local to apply.
							if (statement != null) {
								statement.execute();
							}
							// Reloads the selected tab from the database so the edited or moved
							// row shows its stored values.
							updateTable(selectedTabId, false, false);
						} else {
							ApeAndroid.showDialogOk(getString(R.string.travel_update), getString(R.string.travel_update_failure), KPNCargobooksActivity.this);
						}
						statement = null;
					}
				});
			}
		});
	}

	/**
	 * Sends the current cargobook as a serializable extra; the result comes back under
	 * ACTIVITYRESULT_EDIT_CARGOBOOK.
	 */
	public void editCargobook(View view) {
		Intent intent = new Intent(KPNCargobooksActivity.this, KPNEditCargobookActivity.class);
		intent.putExtra("cargobook", apeCargobook);
		startActivityForResult(intent, ACTIVITYRESULT_EDIT_CARGOBOOK);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Brings the running travel's duration and distance up to date whenever the screen returns
		// to the front.
		updateViews();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void updateIcons() {
		// Refreshes the running totals each time the base class refreshes its icons.
		super.updateIcons();
		updateViews();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home arrow goes through `close`, so a running travel still asks for confirmation
			// before finishing.
			close(null);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void addCargobook(View view) {
		Intent i = new Intent(this, KPNSaveCargobookActivity.class);
		// The new cargobook's row id and object come back under ACTIVITYRESULT_NEW_CARGOBOOK.
		startActivityForResult(i, ACTIVITYRESULT_NEW_CARGOBOOK);
	}

	/**
	 * Loads cargobook `btnId` into the header and highlights its tab. With `previousSelected`
	 * false it rebuilds the travel list and appends a fresh input row, which begins at once when
	 * `emptyTravel` is true. With `previousSelected` true the running trip takes the book's travel
	 * type and only the saved rows are dropped.
	 */
	private void updateTable(int btnId, boolean previousSelected, boolean emptyTravel) {
		ApeUtil.hideSoftKeyboard(this);
		// The id is an int, so the concatenated query holds only digits.
		Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE id=" + btnId, null);
		// The cursor is handed to `ApeCargobook` before `moveToFirst`; the header fields below
		// read the first row afterwards.
		apeCargobook = new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, cursor);
		cursor.moveToFirst();
		customerText.setText(cursor.getString(cursor.getColumnIndex("customer_name")));
		customerText.setTag(cursor.getInt(cursor.getColumnIndex("customer_id")));
		worksiteText.setText(cursor.getString(cursor.getColumnIndex("worksite_name")));
		worksiteText.setTag(cursor.getInt(cursor.getColumnIndex("worksite_id")));
		laatuText.setText(cursor.getString(cursor.getColumnIndex("mass_name")));
		laatuText.setTag(cursor.getInt(cursor.getColumnIndex("mass_id")));
		unitText.setText(cursor.getString(cursor.getColumnIndex("mass_unit")));
		// A cargobook is now loaded, so the info row may open the editor.
		topBar.setLongClickable(true);

		// A stored travel type of 0 is written back as 1 and used as 1. The local `statement` here
		// shadows the field, so it runs at once and never touches the pending backend update.
		if (cursor.getInt(cursor.getColumnIndex("travel_type")) == 0) {
			SQLiteStatement statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_cargobooks SET travel_type=1 WHERE id=?");
			statement.bindLong(1, btnId);
			statement.execute();
			travelTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[1]));
			selectedTravelType = 1;
		} else {
			// The stored value indexes `TRAVELTYPE_TEXTS` directly, so it must be within that
			// array.
			travelTypeText.setText(getString(ApeTripData.TRAVELTYPE_TEXTS[cursor.getInt(cursor.getColumnIndex("travel_type"))]));
			selectedTravelType = cursor.getInt(cursor.getColumnIndex("travel_type"));
		}

		// Read before the cursor is closed; it keys the travel query below.
		String cargobookId = cursor.getString(cursor.getColumnIndex("cargobook_id"));
		cursor.close();

		if (previousSelected) {
			// A tab opened by a move while driving passes its travel type on to the running trip,
			// which changes how `saveTravelEvent` prices it.
			tripData.travelType = selectedTravelType;
		}

		for (int i = 0; i < customerTabs.size(); i++) {
			// Both ids are turned into strings, which matches exactly when the int ids are equal;
			// the selected tab gets the dark background.
			if (!String.valueOf(customerTabs.get(i).getId()).equals(String.valueOf(btnId))) {
				customerTabs.get(i).setBackgroundResource(R.drawable.dyn_listview_group);
			} else {
				customerTabs.get(i).setBackgroundResource(R.drawable.dyn_listview_group_dark);
			}
		}

		if (!previousSelected) {
			travelsTable.removeAllViews();
			// Travels are listed oldest first by their stored `start_time` text.
			Cursor cursor2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? ORDER BY start_time ASC", new String[] { cargobookId });

			for (cursor2.moveToFirst(); !cursor2.isAfterLast(); cursor2.moveToNext()) {
				// Reuses the new-travel row layout but hides the begin button, the end/move
				// buttons and the amount editors, leaving read-only text views.
				TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_new_travel_row, null);
				View beginBtn = row.findViewById(R.id.kpn_new_travel_begin);
				beginBtn.setVisibility(View.GONE);
				View endmoveBtnll = row.findViewById(R.id.kpn_new_travel_end_move_ll);
				endmoveBtnll.setVisibility(View.GONE);
				View frontAmountEdit = row.findViewById(R.id.kpn_new_travel_amount_f);
				frontAmountEdit.setVisibility(View.GONE);
				View rearAmountEdit = row.findViewById(R.id.kpn_new_travel_amount_r);
				rearAmountEdit.setVisibility(View.GONE);

				TextView startTime = (TextView) row.findViewById(R.id.kpn_new_travel_begin_time);
				TextView endTime = (TextView) row.findViewById(R.id.kpn_new_travel_end_time);
				TextView amountF = (TextView) row.findViewById(R.id.kpn_new_travel_amount_f_tv);
				TextView amountR = (TextView) row.findViewById(R.id.kpn_new_travel_amount_r_tv);
				TextView duration = (TextView) row.findViewById(R.id.kpn_new_travel_duration);
				TextView distance = (TextView) row.findViewById(R.id.kpn_new_travel_distance);
				TextView massType = (TextView) row.findViewById(R.id.kpn_new_travel_mass_type);

				startTime.setVisibility(View.VISIBLE);
				endTime.setVisibility(View.VISIBLE);
				amountF.setVisibility(View.VISIBLE);
				amountR.setVisibility(View.VISIBLE);

				// `getDrawable(int)` on the activity exists from API 21, so older devices keep the
				// layout's default backgrounds.
				if (Build.VERSION.SDK_INT >= 21) {
					startTime.setBackground(getDrawable(R.drawable.textview_long_click));
					endTime.setBackground(getDrawable(R.drawable.textview_long_click));
					distance.setBackground(getDrawable(R.drawable.textview_long_click));
					amountF.setBackground(getDrawable(R.drawable.textview_long_click));
					amountR.setBackground(getDrawable(R.drawable.textview_long_click));
					duration.setBackground(getDrawable(R.drawable.textview_long_click));
					massType.setBackground(getDrawable(R.drawable.textview_long_click));
				}

				// View onLongClicks
				startTime.setLongClickable(true);
				endTime.setLongClickable(true);
				duration.setLongClickable(true);
				distance.setLongClickable(true);
				massType.setLongClickable(true);
				amountF.setLongClickable(true);
				amountR.setLongClickable(true);

				// Each editable cell opens `changeValue` with the column name it edits; while
				// driving a toast appears instead, and returning false leaves the long click
				// unconsumed.
				startTime.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Log.i("loki", "longklikattu");
						if (travelStarted) {
							Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
						} else {
							changeValue(v, "start_time");
						}
						return false;
					}
				});
				endTime.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (travelStarted) {
							Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
						} else {
							changeValue(v, "end_time");
						}
						return false;
					}
				});

				// Duration cannot be edited directly; `changeValue` recomputes it whenever a start
				// or end time changes, so this long press only shows a hint.
				duration.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(KPNCargobooksActivity.this, getString(R.string.travel_time_change), Toast.LENGTH_SHORT).show();
						return false;
					}
				});

				distance.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (travelStarted) {
							Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
						} else {
							changeValue(v, "distance");
						}

						return false;
					}
				});

				massType.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (travelStarted) {
							Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
						} else {
							changeValue(v, "travels_mass_type");
						}
						return false;
					}
				});

				amountF.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (travelStarted) {
							Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
						} else {
							changeValue(v, "amount_front");
						}

						return false;
					}
				});

				amountR.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (travelStarted) {
							Toast.makeText(KPNCargobooksActivity.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
						} else {
							changeValue(v, "amount_rear");
						}
						return false;
					}
				});

				try {
					// Times are stored in SQL format and shown in display format. If a parse
					// fails, the remaining cells of that row stay empty, but the row is still
					// added with its id tag.
					startTime.setText(ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(cursor2.getString(cursor2.getColumnIndex("start_time")))));
					endTime.setText(ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(cursor2.getString(cursor2.getColumnIndex("end_time")))));
					massType.setText(cursor2.getString(cursor2.getColumnIndex("travels_mass_type")));

					// Turns stored seconds into HH:MM:SS; for 3725 seconds, hours = 1, 125 seconds
					// remain, minutes = 2 and 5 seconds remain, which gives "01:02:05".
					long seconds = cursor2.getInt(cursor2.getColumnIndex("duration"));
					int hours = (int) seconds / 3600;
					seconds -= hours * 3600;
					int minutes = (int) seconds / 60;
					seconds -= minutes * 60;
					duration.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
					// `String.format` uses the default locale, so the decimal separator can be a
					// comma.
					distance.setText(String.format("%.1f", cursor2.getFloat(cursor2.getColumnIndex("distance"))));

					// Kilogram amounts are shown as whole numbers, so a stored 1234.7 appears as
					// "1234"; other units keep the float text.
					if (unitText.getText().toString().equals("kg")) {
						amountF.setText(String.valueOf((int) cursor2.getFloat(cursor2.getColumnIndex("amount_front"))));
						amountR.setText(String.valueOf((int) cursor2.getFloat(cursor2.getColumnIndex("amount_rear"))));
					} else {
						amountF.setText(String.valueOf(cursor2.getFloat(cursor2.getColumnIndex("amount_front"))));
						amountR.setText(String.valueOf(cursor2.getFloat(cursor2.getColumnIndex("amount_rear"))));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				row.setBackgroundResource(R.drawable.textarea);
				// The row tag holds the travel's row id; `changeValue` reads it from the parent
				// row of the long-pressed cell.
				row.setTag(cursor2.getString(cursor2.getColumnIndex("id")));
				travelsTable.addView(row);
			}
			cursor2.close();

			amountTitle.setText(getString(R.string.amount));
			// The input row for the next travel is always appended after the saved rows.
			addNewTravelRow(emptyTravel);
		} else {
			// Keeps only the last child, the running travel row, and removes every saved row
			// before it; with 5 children, 4 are removed.
			travelsTable.removeViews(0, travelsTable.getChildCount() - 1);
			amountTitle.setText(getString(R.string.amount));
		}
	}

	/**
	 * Adds the input row for the next travel. Begin locks in the amounts and starts `beginTrip`;
	 * with `emptyTravel` the row begins at once with zero amounts and no confirmation.
	 */
	private void addNewTravelRow(final boolean emptyTravel) {
		final TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_new_travel_row, null);
		Button beginButton = (Button) row.findViewById(R.id.kpn_new_travel_begin);
		// The fields are repointed at this row, so later car-type changes and `updateViews` act on
		// the newest row only.
		frontAmount = (EditText) row.findViewById(R.id.kpn_new_travel_amount_f);
		rearAmount = (EditText) row.findViewById(R.id.kpn_new_travel_amount_r);
		durationText = (TextView) row.findViewById(R.id.kpn_new_travel_duration);
		distanceText = (TextView) row.findViewById(R.id.kpn_new_travel_distance);
		final TextView frontAmountTV = (TextView) row.findViewById(R.id.kpn_new_travel_amount_f_tv);
		final TextView rearAmountTV = (TextView) row.findViewById(R.id.kpn_new_travel_amount_r_tv);
		// Get the default values by car type
		if (carType == CarType.PUOLIPERAVAUNU) {
			frontAmount.setText("0");
			rearAmount.setText(String.valueOf(carType.defaultCargoAmount));
		} else if (carType == CarType.KASETTI) {
			frontAmount.setText(String.valueOf(carType.defaultCargoAmount / 2.0));
			rearAmount.setText(String.valueOf(carType.defaultCargoAmount / 2.0));
		} else {
			frontAmount.setText(String.valueOf(carType.defaultCargoAmount));
			rearAmount.setText("0");
		}

		beginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				double front, rear;
				// A blank field counts as 0; any other text must parse as a Java double, so a
				// comma decimal such as "1,5" makes `Double.valueOf` throw.
				if (frontAmount.getText().toString().trim().isEmpty()) {
					front = 0.0;
				} else {
					front = Double.valueOf(frontAmount.getText().toString());
				}
				if (rearAmount.getText().toString().trim().isEmpty()) {
					rear = 0.0;
				} else {
					rear = Double.valueOf(rearAmount.getText().toString());
				}
				final double frontMass = front;
				final double rearMass = rear;

				// A zero or negative total needs confirmation unless this row was opened as an
				// empty travel.
				if ((front + rear) <= 0.0 && !emptyTravel) {
					ApeAndroid.showDialog2Input(getString(R.string.confirmation), getString(R.string.begin_driving_empty_cargo_confirmation_msg), KPNCargobooksActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On confirmation the begin button hides and the editors are replaced
							// by read-only copies, so the amounts cannot change during the trip.
							v.setVisibility(View.GONE);
							frontAmount.setVisibility(View.GONE);
							frontAmountTV.setVisibility(View.VISIBLE);
							frontAmountTV.setText(String.valueOf(frontMass));
							rearAmount.setVisibility(View.GONE);
							rearAmountTV.setVisibility(View.VISIBLE);
							rearAmountTV.setText(String.valueOf(rearMass));
							beginTrip(row, frontMass, rearMass);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				} else {
					frontAmount.setVisibility(View.GONE);
					frontAmountTV.setVisibility(View.VISIBLE);
					frontAmountTV.setText(String.valueOf(frontMass));
					rearAmount.setVisibility(View.GONE);
					rearAmountTV.setVisibility(View.VISIBLE);
					rearAmountTV.setText(String.valueOf(rearMass));
					v.setVisibility(View.GONE);
					beginTrip(row, frontMass, rearMass);
				}

			}
		});

		travelsTable.addView(row);

		// Posted so the scroll runs after the new row has been laid out; an immediate scroll would
		// stop above it.
		scroll.post(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		// An empty travel starts with both amounts at 0, and the click goes straight to
		// `beginTrip` because `emptyTravel` skips the confirmation.
		if (emptyTravel) {
			frontAmount.setText("0");
			rearAmount.setText("0");
			beginButton.performClick();
		} else {
			setAmountFieldsByCar();
		}
	}

	/**
	 * Starts timing a travel on `row`. It reports client status 4, takes the current time and
	 * global distance as baseline, locks tabs, the car type and the end-cargobook button, and
	 * fills a new `tripData` from the current cargobook and session.
	 */
	private void beginTrip(final TableRow row, Double massFront, Double massRear) {
		try {
			// A failed status report is only printed; the travel still starts.
			AppGlobals.Comm(getApplicationContext()).setClientStatus(4, null);
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
		// Baseline for `updateViews`, which adds only the change since this reading.
		lastUpdateDistance = ApeLocationService.totalDistance;
		lastUpdateTime = new Date();

		final TextView startTimeText = (TextView) row.findViewById(R.id.kpn_new_travel_begin_time);
		final TextView endTimeText = (TextView) row.findViewById(R.id.kpn_new_travel_end_time);
		Button endButton = (Button) row.findViewById(R.id.kpn_new_travel_end);
		Button moveButton = (Button) row.findViewById(R.id.kpn_new_travel_move);
		final LinearLayout endMoveLL = (LinearLayout) row.findViewById(R.id.kpn_new_travel_end_move_ll);
		TextView massTypeText = (TextView) row.findViewById(R.id.kpn_new_travel_mass_type);

		startTimeText.setText(ApeFormat.dateTimeFormat().format(lastUpdateTime));
		startTimeText.setVisibility(View.VISIBLE);
		// The cargobook cannot be ended and the car type cannot change while the travel runs; both
		// are enabled again when it ends.
		endCargobookButton.setEnabled(false);
		carTypeButton.setEnabled(false);
		endMoveLL.setVisibility(View.VISIBLE);

		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The end-travel dialog reports status 1, stamps end time and kilometres, unlocks
				// the screen, saves the travel, and then offers to start an empty travel.
				ApeAndroid.showDialog2Input(getString(R.string.end_driving), getString(R.string.kpn_end_cargobook_travel_msg), KPNCargobooksActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							AppGlobals.Comm(getApplicationContext()).setClientStatus(1, null);
						} catch (ApeCommException e) {
							e.printStackTrace();
						}

						tripData.tripEndTime = new Date();
						tripData.tripEndKilometers = ApeLocationService.totalDistance;

						travelStarted = false;
						plusButton.setEnabled(true);
						endMoveLL.setVisibility(View.GONE);
						endCargobookButton.setEnabled(true);
						carTypeButton.setEnabled(true);

						for (int i = 0; i < customerTabs.size(); i++) {
							customerTabs.get(i).setEnabled(true);
						}
						// Saving comes before the next prompt, so the travel is stored whichever
						// answer is chosen; "yes" reloads with an input row that begins
						// immediately, "no" reloads with one that waits.
						saveTravelEvent();
						ApeAndroid.showDialog2Input(getString(R.string.empty_driving), getString(R.string.begin_empty_driving), KPNCargobooksActivity.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updateTable(selectedTabId, false, true);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updateTable(selectedTabId, false, false);
							}
						});

					}
				});

			}
		});

		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After confirmation a new cargobook is created; `onActivityResult` then moves the
				// running `tripData` onto it under ACTIVITYRESULT_MOVE_CARGOBOOK.
				ApeAndroid.showDialog2Input(getString(R.string.confirmation), getString(R.string.move_cargobook_confirmation_msg), KPNCargobooksActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(KPNCargobooksActivity.this, KPNSaveCargobookActivity.class);
						startActivityForResult(i, ACTIVITYRESULT_MOVE_CARGOBOOK);
					}
				});
			}
		});

		travelStarted = true;
		plusButton.setEnabled(false);

		// Every tab is disabled so the selected cargobook cannot change during the trip; the end
		// dialog enables them again.
		if (customerTabs.size() > 0) {
			for (int i = 0; i < customerTabs.size(); i++) {
				customerTabs.get(i).setEnabled(false);
			}
		}

		// `YID` must be numeric text, since `Integer.valueOf` throws otherwise.
		tripData = new ApeTripData(apeCargobook.cargobookId, null, new Date(), ApeLocationService.totalDistance, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId, Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID).intValue(), selectedTravelType);
		tripData.kuormakirja = 1;
		// Front and rear start from the same time and distance reading, taken just above.
		tripData.tripStartTimeFront = lastUpdateTime;
		tripData.tripStartTimeRear = lastUpdateTime;
		tripData.tripStartKilometersFront = ApeLocationService.totalDistance;
		tripData.tripStartKilometersRear = ApeLocationService.totalDistance;
		tripData.comment = apeCargobook.comment;
		tripData.customerId = apeCargobook.customerId;
		tripData.carType = carType;
		tripData.cargomassType = apeCargobook.cargomassType;

		tripData.massAmountFront = massFront;
		tripData.massAmountRear = massRear;
		tripData.materiaaliId = apeCargobook.materiaaliId;
		tripData.tyonumeroId = apeCargobook.tyonumeroId;

		// Loading, unloading and hourly work values are zeroed for every new trip.
		tripData.loadingDurationFront = 0;
		tripData.loadingDurationRear = 0;
		tripData.loadingKilometersFront = 0;
		tripData.loadingKilometersRear = 0;
		tripData.unloadKilometersFront = 0;
		tripData.unloadKilometersRear = 0;
		tripData.hourworkDurationFront = 0;
		tripData.hourworkDurationRear = 0;

		tripData.kuormamaara = 1;
		tripData.materialNameFront = apeCargobook.materiaaliNimi;
		// `purkupaikkaId` is cast to int before it is stored.
		tripData.purkupaikkaId = new Integer((int) apeCargobook.purkupaikkaId).intValue();

		log.info("Starting cargobook drive");
		log.info(tripData.toString());
	}

	/**
	 * Inserts the finished travel into `kpn_saved_travels`, prices it by `selectedTravelType`, and
	 * sends `tripData` to the backend. The price is worked out after the insert, so it is only
	 * sent and never stored locally.
	 */
	private void saveTravelEvent() {
		SQLiteStatement statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("INSERT INTO kpn_saved_travels(cargobook_id, start_time, end_time, duration, distance, amount_front, amount_rear, car_id, car_reg, drivers_id, drivers_name, car_type, travels_mass_type)" + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
		statement.bindString(1, apeCargobook.cargobookId);
		statement.bindString(2, ApeFormat.sqlDateTimeFormat().format(tripData.tripStartTimeFront));
		statement.bindString(3, ApeFormat.sqlDateTimeFormat().format(tripData.tripEndTime));
		// Duration and distance are the totals built up by `updateViews`, in seconds and
		// kilometres.
		statement.bindLong(4, (long) tripData.drivingDurationFront);
		statement.bindDouble(5, tripData.drivingKilometersFront);
		statement.bindDouble(6, tripData.massAmountFront);
		statement.bindDouble(7, tripData.massAmountRear);
		statement.bindLong(8, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
		statement.bindString(9, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
		statement.bindLong(10, (long) AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
		statement.bindString(11, AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserFullname);
		// The car type is stored as an ordinal, so reordering `CarType` would change the meaning
		// of saved rows.
		statement.bindLong(12, (long) carType.ordinal());
		statement.bindString(13, tripData.cargomassType);
		statement.execute();

		if (selectedTravelType == 1) {
			// Calculate travel price
			try {
				// Type 1: the price for the kilometres truncated to an int, times the total
				// amount. For 12.8 km and amounts 10 + 5, `getPriceByKm(12)` returning 5.0 gives
				// 75.0.
				double price = calculator.getPriceByKm((int) tripData.drivingKilometersFront);
				double amountTon = tripData.massAmountFront + tripData.massAmountRear;
				tripData.workTimePrice = price * amountTon;
			} catch (Exception e) {
				log.info("Can't calculate price: " + e.getMessage());
			}
		} else if (selectedTravelType == 2) {
			// Calculate named price
			try {
				// Type 2: the named hourly price times the driven hours; 5400 seconds at a price
				// of 60 gives 1.5 × 60 = 90.0.
				double price = calculator.getPriceNamed("WorkTime0");
				tripData.workTimePrice = (tripData.drivingDurationFront / 3600d) * price;
			} catch (Exception e) {
				// If pricing fails, `workTimePrice` is left unchanged and the event is still sent.
				log.info("Can't calculate price: " + e.getMessage());
			}
		}

		log.info("Saving cargobook travel");
		log.info(tripData.toString());
		Log.wtf("ID: Saving cargobook travel", tripData.toString());
		AppGlobals.Comm(getApplicationContext()).KPNsendTravelEvent(tripData);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation as the home arrow.
		close(null);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ACTIVITYRESULT_NEW_CARGOBOOK:
			case ACTIVITYRESULT_MOVE_CARGOBOOK:
				// The result carries the local row id under "id" and the saved cargobook under
				// "cargobook"; a cancelled result changes nothing.
				if (resultCode == RESULT_OK) {
					final int id = data.getIntExtra("id", 0);
					apeCargobook = (ApeCargobook) data.getSerializableExtra("cargobook");
					log.info("Created new cargobook to local db");
					log.info(apeCargobook.toXml());
					if (requestCode == ACTIVITYRESULT_MOVE_CARGOBOOK) {
						// "move" to new cargobook
						tripData.cargobookID = apeCargobook.cargobookId;

						// set new cargobook's parameters to tripdata object
						tripData.tyonumeroId = apeCargobook.tyonumeroId;
						tripData.customerId = apeCargobook.customerId;
						tripData.purkupaikkaId = apeCargobook.purkupaikkaId;
						tripData.cargomassType = apeCargobook.cargomassType;
						tripData.comment = apeCargobook.comment;
						tripData.materiaaliId = apeCargobook.materiaaliId;
					}

					// An id of 0 means no local row came back, so no tab is added.
					if (id != 0) {
						Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE id=" + id, null);
						cursor.moveToFirst();

						final Button btn = new Button(this);
						btn.setBackgroundResource(R.drawable.dyn_listview_group);
						btn.setText(cursor.getString(cursor.getColumnIndex("customer_name")));
						btn.setId(cursor.getInt(cursor.getColumnIndex("id")));
						cursor.close();

						btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									// requestCode is captured. A tab made by a move keeps the
									// running travel row instead of reloading while that trip
									// runs; once it has ended, clicks reload the table.
									updateTable(v.getId(), (requestCode == ACTIVITYRESULT_MOVE_CARGOBOOK) && travelStarted, false);
									if (requestCode == ACTIVITYRESULT_NEW_CARGOBOOK) {
										endCargobookButton.setEnabled(true);
									}
									selectedTabId = v.getId();
								} catch (Exception e) {

								}

							}
						});
						customerTabs.add(0, btn);
						table.addView(btn, 0);
						// Selects the new tab at once through its listener; for a move during a
						// trip this keeps the running row instead of rebuilding the list.
						btn.performClick();
					}
					// Runs after the click's `updateTable`, which sets the plain title, so the
					// mass type suffix is not overwritten.
					amountTitle.setText(getString(R.string.amount) + " " + apeCargobook.cargomassType);
				}
				break;
			case ACTIVITYRESULT_EDIT_CARGOBOOK:
				if (resultCode == RESULT_OK) {
					// The cargobook is read from this activity's own intent extras, not from
					// `data`.
					apeCargobook = (ApeCargobook) getIntent().getSerializableExtra("cargobook");
					// The table reload is posted to the UI thread queue, so it runs after this
					// method returns.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTable(selectedTabId, false, false);
						}
					});
					// Update cargobook in backend
					Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero, nimi FROM kpn_tyonumerot WHERE id=?", new String[] { apeCargobook.tyonumeroId + "" });
					Log.d("testiii", "count: " + cursor.getCount());
					cursor.moveToFirst();
					String tyonumero = cursor.getString(cursor.getColumnIndex("tyonumero"));
					String tyonumeroName = cursor.getString(cursor.getColumnIndex("nimi"));
					cursor.close();
					try {
						AppGlobals.Comm(getApplicationContext()).updateCargobook(apeCargobook.cargobookId, tyonumero, apeCargobook.materiaaliId + "", apeCargobook.materiaaliNimi, apeCargobook.comment, apeCargobook.tyonumeroId + "", apeCargobook.purkupaikkaId + "", apeCargobook.customerId + "", tyonumeroName);
					} catch (ApeCommException e) {
						e.printStackTrace();
					}
					Log.d("testiii", "edit ok");
				}
				break;
		}
	}

	private void updateViews() {
		if (travelStarted) {
			// Counts whole seconds only, and the baseline moves by exactly those seconds, so the
			// fraction carries over: 2.7 s elapsed adds 2 and leaves 0.7 s for the next call.
			long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - lastUpdateTime.getTime());
			tripData.drivingDurationFront += elapsedSeconds;
			// Adds the distance the location service has counted since the last reading.
			tripData.drivingKilometersFront += ApeLocationService.totalDistance - lastUpdateDistance;

			lastUpdateDistance = ApeLocationService.totalDistance;
			lastUpdateTime = new Date(lastUpdateTime.getTime() + TimeUnit.SECONDS.toMillis(elapsedSeconds));

			long seconds = tripData.drivingDurationFront;
			int hours = (int) seconds / 3600;
			seconds -= hours * 3600;
			int minutes = (int) seconds / 60;
			seconds -= minutes * 60;
			// Same HH:MM:SS split as the saved rows: 3725 seconds shows "01:02:05".
			durationText.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
			distanceText.setText(String.format("%.1f", tripData.drivingKilometersFront));
		}
	}

	public void close(View view) {
		if (travelStarted) {
			// Confirming finishes without `saveTravelEvent`, so the running travel is not stored
			// locally.
			ApeAndroid.showDialog2Input(getString(R.string.travel_started_title), getString(R.string.travels_started_msg), this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.info("Cancelling current trip and closing cargobooks activity...");
					finish();
				}
			});
		} else {
			finish();
		}
	}

	public void removeCargobook(View v) {
		// After confirmation it deletes the cargobook and all its travels locally by
		// `cargobookId`, resets the screen if the selected tab is still listed, and acknowledges
		// the book as completed to the backend.
		ApeAndroid.showDialog2Input(getString(R.string.end_cargobook), getString(R.string.end_cargobook_message), this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(KPNCargobooksActivity.this, getString(R.string.cargobook_closing) + " " + apeCargobook.cargobookId, Toast.LENGTH_SHORT).show();
				log.info("Closing cargobook " + apeCargobook.cargobookId);
				AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("DELETE FROM kpn_saved_cargobooks WHERE cargobook_id=?", new String[] { apeCargobook.cargobookId });
				AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("DELETE FROM kpn_saved_travels WHERE cargobook_id=?", new String[] { apeCargobook.cargobookId });
				for (int i = 0; i < customerTabs.size(); i++) {
					if (customerTabs.get(i).getId() == selectedTabId) {
						// The tabs are rebuilt from the database, where the book is already gone;
						// the loop then breaks because `customerTabs` has just been replaced.
						updateCustomerTabs();
						travelsTable.removeAllViews();
						endCargobookButton.setEnabled(false);
						selectedTabId = 0;
						customerText.setText(getString(R.string.customer));
						worksiteText.setText(getString(R.string.worksite));
						laatuText.setText(getString(R.string.laatu));
						amountTitle.setText(getString(R.string.amount));
						topBar.setLongClickable(false);
						break;
					}
				}
				// The acknowledgement is sent whether or not the screen was reset.
				AppGlobals.Comm(getApplicationContext()).AckCargobook(apeCargobook.cargobookId, "0", ApeComm.CARGOBOOKSTATE_Completed, true);
			}
		});
	}

	/**
	 * Rebuilds every tab from `kpn_saved_cargobooks` in the same order as `onCreate`; a failed
	 * load is logged rather than dropped silently.
	 */
	private void updateCustomerTabs() {
		table.removeAllViews();
		customerTabs.clear();
		Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Button btn = new Button(this);
			btn.setBackgroundResource(R.drawable.dyn_listview_group);
			btn.setText(cursor.getString(cursor.getColumnIndex("customer_name")));
			btn.setId(cursor.getInt(cursor.getColumnIndex("id")));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						updateTable(v.getId(), false, false);
						endCargobookButton.setEnabled(true);
						selectedTabId = v.getId();
					} catch (Exception e) {
						Log.d("testiii", e.getMessage());
					}

				}
			});
			customerTabs.add(0, btn);
			table.addView(btn, 0);
		}
		cursor.close();
	}

	public void nextCarType(View v) {
		// Steps to the next enum constant and wraps from the last to the first; the new ordinal is
		// saved as the default. The amount fields are not reset here.
		int ordinal = (carType.ordinal() + 1) % carTypes.length;
		carType = carTypes[ordinal];
		log.info("cartype: " + getString(carType.displayName));

		carTypeText.setText(getString(carType.displayName));
		carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
		editor.putInt("defaultCarType", ordinal);
		editor.commit();
	}

	/**
	 * Lists every car type with its image; each image button's id is its index into `carTypes`,
	 * which its click handler uses to select and store that type.
	 */
	public void showCarTypeDialog(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.car_type));

		dialog.setContentView(R.layout.kpn_cartype_dialog);
		TableLayout table = (TableLayout) dialog.findViewById(R.id.kpn_cartype_dialog_table);
		int i = 0;
		while (i < carTypes.length) {
			final TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_cartype_table_row, null);
			final ImageButton ib = (ImageButton) row.findViewById(R.id.kpn_cartype_row_image);
			ib.setId(i);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					carType = carTypes[ib.getId()];
					carTypeText.setText(getString(carType.displayName));
					carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
					editor.putInt("defaultCarType", ib.getId());
					editor.commit();
					// Choosing here also resets the newest row's amount fields to suit the new car
					// type.
					setAmountFieldsByCar();
					dialog.dismiss();
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.kpn_cartype_row_text);
			ib.setImageResource(getApplicationContext().getResources().getIdentifier(carTypes[i].imageResource, "drawable", getApplicationContext().getPackageName()));
			tv.setText(getString(carTypes[i].displayName));

			table.addView(row);
			i++;
		}

		dialog.show();
	}

	/**
	 * Only m3 rows get the default amount prefilled; other units are left blank for the driver.
	 * KASETTI enables both sides with half each, PUOLIPERAVAUNU blanks and disables the front, and
	 * any other type blanks and disables the rear.
	 */
	private void setAmountFieldsByCar() {
		if (frontAmount != null && rearAmount != null) {
			if (carType == CarType.KASETTI) {
				frontAmount.setEnabled(true);
				rearAmount.setEnabled(true);
				if (unitText.getText().toString().equals("m3")) {
					frontAmount.setText(String.valueOf(carType.defaultCargoAmount / 2.0));
					rearAmount.setText(String.valueOf(carType.defaultCargoAmount / 2.0));
				} else {
					frontAmount.setText("");
					rearAmount.setText("");
				}
			} else if (carType == CarType.PUOLIPERAVAUNU) {
				rearAmount.setEnabled(true);
				frontAmount.setText("");
				frontAmount.setEnabled(false);
				if (unitText.getText().toString().equals("m3")) {
					rearAmount.setText(String.valueOf(carType.defaultCargoAmount));
				} else {
					rearAmount.setText("");
				}
			} else {
				frontAmount.setEnabled(true);
				rearAmount.setText("");
				rearAmount.setEnabled(false);
				if (unitText.getText().toString().equals("m3")) {
					frontAmount.setText(String.valueOf(carType.defaultCargoAmount));
				} else {
					frontAmount.setText("");
				}
			}
		}
	}

	// Opens a dialog for editing one field of a saved travel row
	private void changeValue(final View view, String rowname) {
		// variable for newPrice, so late created price calculator (inside
		// OnClickListener) can change newPrice value
		final Double newPrice[] = { 0.0 };

		String oldValue = ((TextView) view).getText().toString();

		final Dialog dialog = new Dialog(this);
		// The dialog is stretched to the full display size.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		dialog.setTitle(getString(R.string.change_data));
		// The long-pressed cell sits directly in the travel row, whose tag is the travel's row id.
		final TableRow tr = (TableRow) view.getParent();

		// check which travels tag you are using
		Log.i("loki", tr.getTag() + " tagi");
		dialog.setContentView(R.layout.kpn_dialog_changevalue);
		dialog.getWindow().setLayout(width, height); // set objects width etc...
		final Button createPrice = (Button) dialog.findViewById(R.id.kpn_changevalue_pricebutton);
		final Spinner pricelistSpinner = (Spinner) dialog.findViewById(R.id.kpn_changevalue_pricelist_spinner);

		final Spinner bookSpinner = (Spinner) dialog.findViewById(R.id.changeBookSpinner);

		// Get all cargobooks
		ArrayList<String> list = new ArrayList<>();
		// Spinner positions match cursor positions because the list is built in cursor order; the
		// move and OK handlers rely on that. The cursor is closed on dismiss.
		final Cursor bookCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks", null);

		bookCursor.moveToFirst();
		while (!bookCursor.isAfterLast()) {
			list.add(bookCursor.getString(bookCursor.getColumnIndex("customer_name")) + " - " + bookCursor.getString(bookCursor.getColumnIndex("worksite_name")));
			bookCursor.moveToNext();
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		bookSpinner.setAdapter(arrayAdapter);
		// dialog and its spinners end

		final EditText valueText = (EditText) dialog.findViewById(R.id.changedValue);
		final String inputrowname = rowname;
		// These checks compare references, so they match only the literal column names that this
		// class's long-click handlers pass.
		if (inputrowname == "distance") {
			valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		if (inputrowname == "amount_front" || inputrowname == "amount_rear") {
			valueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		// time fields use the date/time input type
		if (inputrowname == "start_time" || inputrowname == "end_time") {
			valueText.setInputType(InputType.TYPE_CLASS_DATETIME);
		}

		// buttons and other start

		final Button okButton = (Button) dialog.findViewById(R.id.kpn_changevalue_ok);

		Button cancelButton = (Button) dialog.findViewById(R.id.kpn_changevalue_cancel);

		final Button moveButton = (Button) dialog.findViewById(R.id.moveBtn);

		SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
		String queryStr1 = "SELECT start_time, end_time, cargobook_id, distance, duration FROM kpn_saved_travels WHERE id=?";
		// Cursor on the edited travel; its stored times, book id and distance feed the
		// recalculations and the backend call.
		final Cursor cursor = db.rawQuery(queryStr1, new String[] { String.valueOf(tr.getTag().toString()) });
		cursor.moveToFirst();

		// get selected travels distance
		final Double oldDistance = cursor.getDouble(cursor.getColumnIndex("distance"));

		// get selected duration
		final long durationLong = cursor.getLong(cursor.getColumnIndex("duration"));

		// Views of the edited row, copied into the dialog below

		final TextView beginTimeView = (TextView) tr.findViewById(R.id.kpn_new_travel_begin_time);
		final TextView endTimeView = (TextView) tr.findViewById(R.id.kpn_new_travel_end_time);
		final TextView durationView = (TextView) tr.findViewById(R.id.kpn_new_travel_duration);
		final TextView distanceView = (TextView) tr.findViewById(R.id.kpn_new_travel_distance);
		final TextView amountFrontView = (TextView) tr.findViewById(R.id.kpn_new_travel_amount_f_tv);
		final TextView amountRearView = (TextView) tr.findViewById(R.id.kpn_new_travel_amount_r_tv);
		final TextView massTypeView = (TextView) tr.findViewById(R.id.kpn_new_travel_mass_type);

		final TextView beginTimeDialogText = (TextView) dialog.findViewById(R.id.c1);
		final TextView endTimeDialogText = (TextView) dialog.findViewById(R.id.c2);
		final TextView durationDialogText = (TextView) dialog.findViewById(R.id.c3);
		final TextView distanceDialogText = (TextView) dialog.findViewById(R.id.c4);
		final TextView amountFrontDialogText = (TextView) dialog.findViewById(R.id.c6);
		final TextView amountRearDialogText = (TextView) dialog.findViewById(R.id.c8);
		final TextView massTypeDialogText = (TextView) dialog.findViewById(R.id.c9);

		// spinner for hours and minutes
		final Spinner spinnerH = (Spinner) dialog.findViewById(R.id.spinnerH);
		// An hour or minute is used directly as a spinner position, so these arrays must list the
		// values from 0 upward in order.
		spinnerH.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.spinnerItems_hours))));
		final LinearLayout uSpinner = (LinearLayout) dialog.findViewById(R.id.unitSpinner);

		final Spinner spinnerM = (Spinner) dialog.findViewById(R.id.spinnerM);
		spinnerM.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.spinnerItems_mins))));

		final Spinner spinnerUnits = (Spinner) dialog.findViewById(R.id.uSpinner);
		// The unit array must be in `unitToInt` and `intToUnit` order: tn, kg, m3.
		spinnerUnits.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.units))));

		final TextView durationText = (TextView) tr.findViewById(R.id.kpn_new_travel_duration);
		final LinearLayout spinnerLayout = (LinearLayout) dialog.findViewById(R.id.spinnerLayout);

		// The dialog shows a copy of the whole row, with the edited field highlighted below.
		beginTimeDialogText.setText(beginTimeView.getText().toString());
		endTimeDialogText.setText(endTimeView.getText().toString());
		durationDialogText.setText(durationView.getText().toString());
		distanceDialogText.setText(distanceView.getText().toString());
		amountFrontDialogText.setText(amountFrontView.getText().toString());
		amountRearDialogText.setText(amountRearView.getText().toString());
		massTypeDialogText.setText(massTypeView.getText().toString());

		// Get edit dialog for correct row
		final TextView selectedInfo;
		boolean isSpinner = false;
		// A String switch compares with `equals`, unlike the reference checks above.
		switch (rowname) {
			case ("start_time"):

				selectedInfo = beginTimeDialogText;
				isSpinner = true;
				try {
					Date startTime = ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("start_time")));

					// Preselects the stored hour and minute; a parse failure leaves the spinners
					// at position 0.
					spinnerH.setSelection(startTime.getHours());

					spinnerM.setSelection(startTime.getMinutes());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			case ("end_time"):
				isSpinner = true;
				selectedInfo = endTimeDialogText;
				try {
					Date endTime = ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("end_time")));
					spinnerH.setSelection(endTime.getHours());
					spinnerM.setSelection(endTime.getMinutes());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			case ("duration"):
				selectedInfo = durationDialogText;
				break;

			case ("travels_mass_type"):
				selectedInfo = massTypeDialogText;
				break;

			case ("distance"):
				selectedInfo = distanceDialogText;
				break;

			case ("amount_front"):
				selectedInfo = amountFrontDialogText;
				break;

			case ("amount_rear"):
				selectedInfo = amountRearDialogText;
				break;
			default:
				// Any name not listed leaves no field selected; every handler in this class passes
				// a listed name.
				selectedInfo = null;
		}

		// Times are edited with the hour and minute spinners, all other fields with the text box.
		if (isSpinner) {
			valueText.setVisibility(View.GONE);
			spinnerLayout.setVisibility(View.VISIBLE);
		} else {
			spinnerLayout.setVisibility(View.GONE);
			valueText.setVisibility(View.VISIBLE);
		}

		// The unit spinner starts at the row's current unit; unknown text falls back to position
		// 0, "tn".
		if (selectedInfo == massTypeDialogText) {
			spinnerUnits.setSelection(unitToInt(oldValue));
			valueText.setVisibility(View.GONE);
			uSpinner.setVisibility(View.VISIBLE);
		}

		// change selected views background
		selectedInfo.setBackgroundResource(R.drawable.rounded_red_borders);

		// Cancel button
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

			}
		});

		// move button
		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local UPDATE only waits in `statement`; the backend call passes the field,
				// new book id, old book id, end time, start time and price, and the handler
				// executes the UPDATE only on success.
				progress.show();
				bookCursor.moveToPosition(bookSpinner.getSelectedItemPosition());

				statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + "cargobook_id = ? WHERE id = ?");
				statement.bindString(1, bookCursor.getString(bookCursor.getColumnIndex("cargobook_id")));
				statement.bindString(2, tr.getTag().toString());

				dialog.dismiss();
				try {
					AppGlobals.Comm(getApplicationContext()).updateTravel("cargobook_id", bookCursor.getString(bookCursor.getColumnIndex("cargobook_id")), cursor.getString(cursor.getColumnIndex("cargobook_id")), cursor.getString(cursor.getColumnIndex("end_time")), cursor.getString(cursor.getColumnIndex("start_time")), newPrice[0]);
				} catch (ApeCommException e) {
					progress.cancel();
					e.printStackTrace();
				}
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		});

		// OK button in changevalue_dialog
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newValue = "";
				Log.i("loki", "oknappi");
				// Validation applies only to the visible text box, so time and unit edits skip it.
				if (valueText.getVisibility() == View.VISIBLE && !ApeUtil.isNumeric(valueText.getText().toString())) {
					Toast.makeText(KPNCargobooksActivity.this, getString(R.string.field_required), Toast.LENGTH_SHORT).show();
				} else {
					bookCursor.moveToPosition(bookSpinner.getSelectedItemPosition());
					final int position = bookSpinner.getSelectedItemPosition();
					final String customer = customerTabs.get(bookSpinner.getSelectedItemPosition()).getText().toString();

					Log.i("loki", "valittu indeksi" + bookSpinner.getSelectedItemPosition() + "eli " + customer + "eli id " + bookCursor.getString(bookCursor.getColumnIndex("cargobook_id")));

					// Keeps the stored date and replaces only the hour and minute, with seconds
					// set to zero. `newTime` is the same object as `startTime` or `endTime`, so
					// the difference below already uses the edited value.
					if (rowname == "end_time" || rowname == "start_time") {
						try {
							// get selected timepickers values

							int newH = spinnerH.getSelectedItemPosition();
							int newM = spinnerM.getSelectedItemPosition();
							Log.i("loki", "uudet arvot tunti " + newH + " minuutti " + newM);

							Date startTime = ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("start_time")));
							Date endTime = ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("end_time")));
							cursor.close();

							Date newTime = null;
							if (rowname == "start_time") {
								newTime = startTime;
							} else if (rowname == "end_time") {
								newTime = endTime;
							}
							newTime.setHours(newH);
							newTime.setMinutes(newM);
							newTime.setSeconds(0);

							// Start 08:00 and end 09:30 with the end set to 10:15 gives 135
							// minutes and 8100 seconds, which is stored as the new duration.
							long diffInMinutes = ApeUtil.getDateDiff(startTime, endTime, TimeUnit.MINUTES);
							long diffInSeconds = ApeUtil.getDateDiff(startTime, endTime, TimeUnit.SECONDS);

							// a non-positive duration is not saved; a negative
							// one shows an error msg.
							if (diffInMinutes <= 0) {
								if (diffInMinutes < 0) {
									Log.i("loki", "loppu suurempi ku alku");
									Toast.makeText(KPNCargobooksActivity.this, getString(R.string.cargobook_time_error), Toast.LENGTH_SHORT).show();
								}
							} else {
								int minutes = (int) diffInMinutes;
								int hours = minutes / 60;
								minutes = minutes % 60;

								// The column is the rowname, one of the fixed names passed by this
								// class; the duration is rewritten in seconds with it.
								statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowname + " = ?, duration = ? WHERE id = ?");
								statement.bindString(1, ApeFormat.sqlDateTimeFormat().format(newTime));
								statement.bindString(2, diffInSeconds + "");
								statement.bindString(3, tr.getTag().toString());

								// A type 2 travel gets a new price from the new duration, as in
								// `saveTravelEvent`.
								if (selectedTravelType == 2) {
									// Calculate named price
									double price = calculator.getPriceNamed("WorkTime0");
									newPrice[0] = (diffInSeconds / 3600d) * price;
									log.info("newprice calculated: " + String.valueOf(newPrice[0]));
								}

								newValue = ApeFormat.sqlDateTimeFormat().format(newTime) + "";
							}
						} catch (ParseException e) {
							e.printStackTrace();
							progress.cancel();
						}
					} else {
						// if unit needs to be updated
						if (rowname == "travels_mass_type") {
							// The chosen unit text is both stored and sent as the new value.
							statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowname + " = ? WHERE id = ?");
							statement.bindString(1, intToUnit(spinnerUnits.getSelectedItemPosition()));
							statement.bindString(2, tr.getTag().toString());
							newValue = intToUnit(spinnerUnits.getSelectedItemPosition());
						} else if (rowname == "amount_front" || rowname == "amount_rear") {
							// if cargoes tn and m3 differ, edit real amounts to
							// calculator/backend
							Cursor cargobook = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT travels_mass_type FROM kpn_saved_travels WHERE id=?", new String[] { String.valueOf(tr.getTag().toString()) });
							cargobook.moveToFirst();
							String travelUnit = cargobook.getString(cargobook.getColumnIndex("travels_mass_type"));
							cargobook.close();
							Float updatedValue;
							Log.i("loki", travelUnit);
							// For ton units the entered value is divided by 1000
							if (travelUnit.equalsIgnoreCase("tn")) {
								// With a "tn" unit, entering 2500 stores and sends 2.5.
								updatedValue = Float.parseFloat(valueText.getText().toString()) / 1000;
							} else {
								updatedValue = Float.parseFloat(valueText.getText().toString());
							}
							statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowname + " = ? WHERE id = ?");
							statement.bindString(1, updatedValue.toString().replace(',', '.'));
							statement.bindString(2, tr.getTag().toString());
							newValue = updatedValue.toString().replace(',', '.');

							// For type 1 the price is the per-kilometre price at the stored
							// distance times the new total amount, with the other side taken from
							// the dialog's copy of the row.
							if (selectedTravelType == 1) {
								double updatedPrice;
								if (rowname.equals("amount_front")) {
									updatedPrice = (double) updatedValue + Double.valueOf(amountRearDialogText.getText().toString());
								} else {
									// updatedValue is added to the front amount.
									updatedPrice = (double) updatedValue + Double.valueOf(amountFrontDialogText.getText().toString());
								}
								newPrice[0] = calculator.getPriceByKm(oldDistance.intValue()) * updatedPrice;
								log.info("newprice calculated: " + String.valueOf(newPrice[0]));
							}
						} else {
							// Other fields such as distance are stored as typed, with a comma
							// turned into a dot, while the value sent is multiplied by 1000:
							// "12,5" is stored as "12.5" and sent as "12500.0".
							statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowname + " = ? WHERE id = ?");
							statement.bindString(1, valueText.getText().toString().replace(',', '.'));
							statement.bindString(2, tr.getTag().toString());
							newValue = String.valueOf(Float.valueOf(valueText.getText().toString().replace(',', '.')).floatValue() * 1000);

							// A new distance on a type 1 travel is priced by its truncated
							// kilometres times the row's total amount.
							if (selectedTravelType == 1 && rowname.equals("distance")) {
								newPrice[0] = calculator.getPriceByKm(Float.valueOf(valueText.getText().toString().replace(',', '.')).intValue()) * (Double.valueOf(amountFrontDialogText.getText().toString()) + Double.valueOf(amountRearDialogText.getText().toString()));
								log.info("newprice calculated: " + String.valueOf(newPrice[0]));
							}

						}

					}
					cursor.close();

					// Dismissing fires the dismiss listener, which closes both cursors.
					dialog.dismiss();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					// send the change to backend; the statement is executed
					// when the backend confirms the update
					try {
						// get parameters for backend
						Cursor travel = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE id=?", new String[] { String.valueOf(tr.getTag().toString()) });

						// The travel row is read again for its book id and times; the pending
						// statement has not run yet, so these are the stored values from before
						// the edit.
						if (travel.moveToFirst()) {

							progress.show();
							// An empty new value means nothing valid was prepared, so the spinner
							// is cancelled and nothing is sent.
							if (!newValue.isEmpty()) {
								AppGlobals.Comm(getApplicationContext()).updateTravel(rowname, newValue, travel.getString(travel.getColumnIndex("cargobook_id")), travel.getString(travel.getColumnIndex("end_time")), travel.getString(travel.getColumnIndex("start_time")), newPrice[0]);
							} else {
								progress.cancel();
								Toast.makeText(getApplicationContext(), getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
							}
						} else {
							Log.d("testiii", "not found");
						}
						travel.close();
					} catch (ApeCommException e) {
						progress.cancel();
						ApeAndroid.showDialogOk(getString(R.string.update_information), getString(R.string.update_information_failed), KPNCargobooksActivity.this);
						// When the send fails, the pending statement is dropped so a later reply
						// cannot apply it.
						statement = null;
						e.printStackTrace();
					}
					cursor.close();

				}
			}

		});

		// This spinner is local to the dialog, but loading its prices changes the shared
		// calculator, which later `saveTravelEvent` pricing also uses.
		pricelistSpinner.setAdapter(new PriceListAdapter(this, R.layout.spinner_item_pricelist, calculator.getPriceLists()));

		// Android reports the spinner's initial selection as well. On that first call the price is
		// only shown; `newPrice` is set only when the user picks another list.
		final boolean[] firstSelection = {true};
		pricelistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				try {
					calculator.loadPricesTravel(id);
					calculator.loadPricesNamed(id);

					if (selectedTravelType == 1) {
						// Type 1 shows the per-kilometre price at the stored distance times the
						// row's total amount; the button opens its breakdown.
						final double pricePerKm = calculator.getPriceByKm(oldDistance.intValue());
						final double qty = Double.valueOf(amountFrontDialogText.getText().toString()) + Double.valueOf(amountRearDialogText.getText().toString());
						double price = pricePerKm * qty;
						createPrice.setText(String.format("%.2f", price));
						if (!firstSelection[0]) {
							newPrice[0] = price;
						}
						createPrice.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showPriceSummary(oldDistance.intValue(), pricePerKm, qty);
							}
						});

					} else if (selectedTravelType == 2) {
						// Type 2 shows the named hourly price times the stored duration in hours,
						// and its breakdown takes that duration in seconds.
						final double priceNamed = calculator.getPriceNamed("WorkTime0");
						createPrice.setText(String.format("%.2f", (durationLong / 3600d) * priceNamed));
						if (!firstSelection[0]) {
							newPrice[0] = (durationLong / 3600d) * priceNamed;
						}
						createPrice.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showPriceSummary(durationLong, priceNamed, 0);
							}
						});
					}
					firstSelection[0] = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				bookCursor.close();
				cursor.close();
			}
		});
		// show Dialog
		dialog.show();

	}

	/**
	 * Maps a unit's text to its position in the unit spinner; anything unmatched gives 0, the same
	 * as "tn".
	 */
	public int unitToInt(String s) {
		int i = 0;
		switch (s) {
			case "tn":
				i = 0;
				break;
			case "kg":
				i = 1;
				break;
			case "m3":
				i = 2;
				break;
		}
		return i;
	}

	/**
	 * Shows a summary of the current cargobook built from its saved travels. The start and end
	 * times can be long-pressed to pick a new date and time, which is written straight to the
	 * database, and the final button passes on to `removeCargobook` and its confirmation.
	 */
	public void showSummary(View v) throws ParseException {

		// Creating summary window
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = display.getHeight();
		int width = display.getWidth();
		// One-element arrays so the long-click handlers can read them; the closing time stays at
		// "now" when the row has none stored.
		final Date[] closedTime = { new Date() };
		final Date[] creationTime = { new Date() };

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.cargobook_summary));

		dialog.setContentView(R.layout.kpn_dialog_summary);
		dialog.getWindow().setLayout(width, height);

		TextView summary = (TextView) dialog.findViewById(R.id.summaryTV);
		final TextView startTime = (TextView) dialog.findViewById(R.id.kpn_cargobook_summary_starttime);
		final TextView endTime = (TextView) dialog.findViewById(R.id.kpn_cargobook_summary_endtime);
		Cursor cargobook;

		startTime.setLongClickable(true);
		endTime.setLongClickable(true);

		cargobook = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT creation_time, closed_time FROM kpn_saved_cargobooks WHERE cargobook_id=?", new String[] { apeCargobook.cargobookId });
		cargobook.moveToFirst();

		// start time
		creationTime[0] = ApeFormat.sqlDateTimeFormat().parse(cargobook.getString(cargobook.getColumnIndex("creation_time")));

		if (cargobook.getString(cargobook.getColumnIndex("closed_time")) != null && !cargobook.getString(cargobook.getColumnIndex("closed_time")).isEmpty()) {
			// closing time/stop time
			closedTime[0] = ApeFormat.sqlDateTimeFormat().parse(cargobook.getString(cargobook.getColumnIndex("closed_time")));
		}

		cargobook.close();
		startTime.setText(ApeFormat.dateTimeFormat().format(creationTime[0]));
		endTime.setText(ApeFormat.dateTimeFormat().format(closedTime[0]));

		startTime.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				final Calendar cal = Calendar.getInstance();
				cal.setTime(creationTime[0]);

				final Dialog dialog = new Dialog(KPNCargobooksActivity.this);
				// Not cancellable, so only the OK or cancel button closes the picker.
				dialog.setCancelable(false);
				dialog.setTitle(getString(R.string.start_time));

				dialog.setContentView(R.layout.timepicker_dialog);
				Button canc_button = (Button) dialog.findViewById(R.id.datetimepicker_cancel);
				Button ok_button = (Button) dialog.findViewById(R.id.datetimepicker_ok);
				final DatePicker datepicker = (DatePicker) dialog.findViewById(R.id.date_picker);
				datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				final TimePicker timepicker = (TimePicker) dialog.findViewById(R.id.time_picker);
				timepicker.setIs24HourView(true);
				timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));

				canc_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						return;
					}
				});

				ok_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker opens from the value loaded when the summary opened, and OK
						// writes the new `creation_time` at once.
						cal.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), timepicker.getCurrentHour(), timepicker.getCurrentMinute());
						// use cal.getTime() to get date

						startTime.setText(ApeFormat.dateTimeFormat().format(cal.getTime()));
						dialog.dismiss();

						// Update database
						AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET creation_time=? WHERE cargobook_id=?", new String[] { ApeFormat.sqlDateTimeFormat().format(cal.getTime()), apeCargobook.cargobookId });

					}
				});

				dialog.show();

				return true;
			}

		});

		endTime.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				final Calendar cal = Calendar.getInstance();
				cal.setTime(closedTime[0]);

				final Dialog dialog = new Dialog(KPNCargobooksActivity.this);
				dialog.setCancelable(false);
				dialog.setTitle(getString(R.string.stop_time));

				dialog.setContentView(R.layout.timepicker_dialog);
				Button canc_button = (Button) dialog.findViewById(R.id.datetimepicker_cancel);
				Button ok_button = (Button) dialog.findViewById(R.id.datetimepicker_ok);
				final DatePicker datepicker = (DatePicker) dialog.findViewById(R.id.date_picker);
				datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				final TimePicker timepicker = (TimePicker) dialog.findViewById(R.id.time_picker);
				timepicker.setIs24HourView(true);
				timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));

				canc_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						return;
					}
				});

				ok_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cal.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), timepicker.getCurrentHour(), timepicker.getCurrentMinute());
						endTime.setText(ApeFormat.dateTimeFormat().format(cal.getTime()));
						dialog.dismiss();

						// Update database
						AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET closed_time=? WHERE cargobook_id=?", new String[] { ApeFormat.sqlDateTimeFormat().format(cal.getTime()), apeCargobook.cargobookId });
					}
				});

				dialog.show();

				return true;
			}

		});

		// One aggregate row: the travel count, total distance, earliest start and latest end;
		// `kmsum` is null only when the book has no travels.
		Cursor book = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT COUNT(*) as sum, SUM(distance) as kmsum, MIN(start_time) AS start_time, MAX(end_time) as end_time FROM kpn_saved_travels WHERE cargobook_id = ?", new String[] { apeCargobook.cargobookId });
		book.moveToFirst();
		int trips = book.getInt(book.getColumnIndex("sum"));

		if (book.getString(book.getColumnIndex("kmsum")) == null) {
			summary.setText(getString(R.string.cargobook_no_rows));
		} else {
			// The dot becomes a comma for display.
			String km = book.getString(book.getColumnIndex("kmsum")).replace('.', ',') + " km";
			Date startDate = ApeFormat.sqlDateTimeFormat().parse(book.getString(book.getColumnIndex("start_time")));
			Date endDate = ApeFormat.sqlDateTimeFormat().parse(book.getString(book.getColumnIndex("end_time")));
			// Driving time here is the span from the first start to the last end, not the sum of
			// durations: 08:05 to 14:50 gives 405 minutes, shown as "06:45".
			long diffInMinutes = ApeUtil.getDateDiff(startDate, endDate, TimeUnit.MINUTES);
			long diffInSeconds = ApeUtil.getDateDiff(startDate, endDate, TimeUnit.SECONDS);
			int minutes = (int) diffInMinutes;
			int hours = minutes / 60;
			minutes = minutes % 60;

			String time = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;

			// get correct name for customer/worksite etc. from all
			String customer = customerText.getText().toString();

			String worksite = worksiteText.getText().toString();

			String material = laatuText.getText().toString();

			ArrayList<String> resultList = new ArrayList<>();

			// Six single-row sums in fixed order: front tn, m3, kg, then rear tn, m3, kg. A side
			// with no matching rows gives null, which becomes "0" below.
			Cursor sums = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT SUM(amount_front) AS sum FROM kpn_saved_travels WHERE cargobook_id=? AND travels_mass_type = 'tn' " + " UNION ALL " + "SELECT SUM(amount_front) FROM kpn_saved_travels WHERE cargobook_id=? AND travels_mass_type = 'm3' " + " UNION ALL " + "SELECT SUM(amount_front) FROM kpn_saved_travels WHERE cargobook_id=? AND travels_mass_type = 'kg' " + " UNION ALL " + "SELECT SUM(amount_rear) FROM kpn_saved_travels WHERE cargobook_id=? AND travels_mass_type = 'tn' " + " UNION ALL " + "SELECT SUM(amount_rear) FROM kpn_saved_travels WHERE cargobook_id=? AND travels_mass_type = 'm3' " + " UNION ALL " + "SELECT SUM(amount_rear) FROM kpn_saved_travels WHERE cargobook_id=? AND travels_mass_type = 'kg' ", new String[] { apeCargobook.cargobookId, apeCargobook.cargobookId, apeCargobook.cargobookId, apeCargobook.cargobookId, apeCargobook.cargobookId, apeCargobook.cargobookId });

			for (sums.moveToFirst(); !sums.isAfterLast(); sums.moveToNext()) {
				String sum;
				if (sums.getString(sums.getColumnIndex("sum")) == null) {
					sum = "0";
				} else {
					sum = sums.getString(sums.getColumnIndex("sum"));
				}
				resultList.add(sum);
			}

			sums.close();

			// Indices follow the query order: 2, 0 and 1 are the front kg, tn and m3 sums, and 5,
			// 3 and 4 the rear ones.
			summary.setText(getString(R.string.customer) + ": " + customer + "\n" + getString(R.string.worksite) + ": " + worksite + "\n" + getString(R.string.materialname) + ": " + material + "\n" + getString(R.string.unit) + ": " + apeCargobook.cargomassType + "\n" + "\n" + getString(R.string.number_of_trips) + ": " + trips + "\n" + getString(R.string.kilometers) + ": " + km + "\n" + getString(R.string.driving_time) + ": " + time + "\n" + getString(R.string.front) + ": " + resultList.get(2) + " kg, " + resultList.get(0) + " tn, " + resultList.get(1) + " m3 \n" + getString(R.string.rear) + ": " + resultList.get(5) + " kg, " + resultList.get(3) + " tn, " + resultList.get(4) + " m3");

		}
		book.close();
		final EditText comment = (EditText) dialog.findViewById(R.id.comment);

		final Button finalButton = (Button) dialog.findViewById(R.id.kpn_changevalue_ok);
		Button cancelButton = (Button) dialog.findViewById(R.id.kpn_changevalue_cancel);
		finalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Removal asks its own confirmation; this summary closes either way.
				removeCargobook(v);
				dialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Price breakdown dialog. For type 1, `input` is the whole kilometres, shown as the band
	 * "input - input+1", and the total is qty × price: 12, 5.0 and 15 show "12 - 13" and 75.00.
	 * For type 2, `input` is seconds: 5400 at 60 shows 90.00. Other types show no dialog.
	 */
	private void showPriceSummary(long input, double price, double qty) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.pricebreakdown));
		if (selectedTravelType == 1) {
			dialog.setContentView(R.layout.price_summary);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			final TextView tv_distance = (TextView) dialog.findViewById(R.id.price_summary_distance);
			final TextView tv_price = (TextView) dialog.findViewById(R.id.price_summary_price_per_ton);
			final TextView tv_totalprice = (TextView) dialog.findViewById(R.id.price_summary_price_total);
			final TextView tv_amountton = (TextView) dialog.findViewById(R.id.price_summary_amount);
			tv_distance.setText(input + " - " + (input + 1));
			tv_price.setText(String.format("%.2f", price));
			tv_amountton.setText(String.valueOf(qty));
			tv_totalprice.setText(String.format("%.2f", qty * price) + " €");

		} else if (selectedTravelType == 2) {
			dialog.setContentView(R.layout.price_summary_hourwork);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			final TextView tv_time = (TextView) dialog.findViewById(R.id.price_summary_time);
			final TextView tv_price = (TextView) dialog.findViewById(R.id.price_summary_price_per_hour);
			final TextView tv_total = (TextView) dialog.findViewById(R.id.price_summary_price_total);

			tv_time.setText(ApeFormat.secondsToHHMMSS(input));
			tv_price.setText(String.format("%.2f", price));
			tv_total.setText(String.format("%.2f", (input / 3600d) * price) + " €");
		} else {
			return;
		}
		Button ok_btn = (Button) dialog.findViewById(R.id.price_summary_ok);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Inverse of `unitToInt` for positions 0 to 2; any other position gives an empty string.
	 */
	public String intToUnit(int i) {
		switch (i) {
			case 0:
				return "tn";
			case 1:
				return "kg";
			case 2:
				return "m3";
		}
		return "";
	}
}
