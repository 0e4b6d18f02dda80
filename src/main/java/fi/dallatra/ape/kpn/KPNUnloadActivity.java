/*
 * Records the unloading of a trip's front and/or rear cargo, using the ApeTripData that arrives in
 * the intent extra "tripData" and is changed in place for the whole life of the screen. Each time
 * the base class calls updateIcons, updateViews adds the whole seconds and the kilometres
 * travelled since the last call to the unload, wait and pause counters, then redraws the figures
 * and recomputes the price through KPNPriceCalculator. onUnloadDone checks the form, copies it
 * back into tripData and sends unload events through the comm layer. A second dialog then either
 * ends the trip with result code 2 or returns RESULT_OK with the unloaded side's counters reset.
 * The fields lastUpdate and lastUpdateDistance are the baseline that every update measures from.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The front fields and the rear fields mirror each other, and every check and send is done once
 * for each side. onBackPressed does nothing, so the screen closes only through onUnloadDone or
 * backToDriving, and both of those set a result.
 */
public class KPNUnloadActivity extends SQLiteSelectBaseActivity {
	
	/**
	 * The tag of each of these six views holds the selected id, and the text holds the shown name.
	 * setTripInfoToForm fills them from tripData, and onUnloadDone treats a null tag as an
	 * unfilled choice.
	 */
	private TextView spCustomer;
	private TextView spCustomerRear;
	private TextView spWorksite;
	private TextView spWorksiteRear;
	private TextView spLaatuNuppi;
	private TextView spLaatuPera;
	
	/**
	 * Time labels are written as "Xh Ym Zs" using convertSeconds.
	 */
	private TextView timeElapsedTV;
	private TextView loadingTimeTV;
	private TextView drivingTimeTV;
	private TextView totalTimeTV;
	
	private TextView distanceText;
	private TextView loadingDistanceTV;
	private TextView drivingDistanceTV;
	private TextView totalDistanceTV;
	
	private ToggleButton pauseButton;
	private ToggleButton waitButton;
	private TextView pauseTimeTV;
	private TextView waitTimeTV;
	private TextView speedText;
	
	private Spinner pricelistSpinner;
	private Button priceButton;
	
	private ToggleButton cargoFrontToggle;		//If the front cargo is unloaded
	private ToggleButton cargoRearToggle;			//If the rear cargo is unloaded
	
	private EditText cargoAmountFrontET;
	private EditText cargoAmountRearET;
	private TextView cargoUnitTV;
	private TextView cargoUnitRearTV;
	
	/**
	 * Built in onCreate before the spinner adapter, because the adapter's list comes from
	 * getPriceLists on this object.
	 */
	private KPNPriceCalculator priceCalculator;
	
	private ApeTripData tripData;
	
	private Logger log;
	
	/**
	 * This is the wall-clock baseline in milliseconds. updateViews moves it forward only by the
	 * whole seconds it has counted, so the part of a second left over is carried into the next
	 * update and is not lost. For example, a baseline of 1000 and a current time of 3700 count 2 s
	 * and move the baseline to 3000, leaving 700 ms for the next update.
	 */
	private long lastUpdate;
	/**
	 * Reading of ApeLocationService.totalDistance at the last update. The difference from the
	 * current reading is the distance to add to the unload kilometres.
	 */
	private float lastUpdateDistance;
	
	/**
	 * km, time and pricePerUnit are cached by updatePriceCalc and read back by showPriceSummary.
	 * They stay 0 until the first update has run, so an early summary shows zero values.
	 */
	private int km = 0;
	private long time = 0;
	private double pricePerUnit = 0;
	private double pricePerHour = 0;
	
	//Variables for called information
	private String customerId;
	private String worksiteId;
	
	/**
	 * Read from the boolean intent extra "valivarasto", which defaults to false when absent. When
	 * true, onUnloadDone sends only the temp-storage events and skips the normal travel events.
	 */
	private boolean valivarasto;
	
	//Called when creating a new activity.
	@Override
	protected void onCreate(Bundle savedInstanceState) {			
	
		// The layout must be set before any findViewById call below, or those calls find nothing.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_kpnunload);
		
		// Initialize price calculator
		priceCalculator = new KPNPriceCalculator(getApplicationContext());
		
		log = Logger.getLogger(getLocalClassName());		
		tripData = (ApeTripData)getIntent().getSerializableExtra("tripData");
		valivarasto = getIntent().getBooleanExtra("valivarasto", false);

		spCustomer = (TextView)findViewById(R.id.kpn_unload_customer_value);
		spCustomerRear = (TextView)findViewById(R.id.kpn_unload_customer_value_rear);
		spWorksite = (TextView)findViewById(R.id.kpn_unload_worksite_value);
		spWorksiteRear = (TextView)findViewById(R.id.kpn_unload_worksite_value_rear);
		spLaatuNuppi = (TextView)findViewById(R.id.kpn_unload_laatu_nuppi);
		spLaatuPera = (TextView)findViewById(R.id.kpn_unload_laatu_rear);
		
		timeElapsedTV = (TextView)findViewById(R.id.kpn_unload_unloading_time);
		loadingTimeTV = (TextView)findViewById(R.id.kpn_unload_loading_time);
		drivingTimeTV = (TextView)findViewById(R.id.kpn_unload_driving_time);
		totalTimeTV = (TextView)findViewById(R.id.kpn_unload_total_time);
		distanceText = (TextView)findViewById(R.id.kpn_unload_unloading_distance);
		loadingDistanceTV = (TextView)findViewById(R.id.kpn_unload_loading_distance);
		drivingDistanceTV = (TextView)findViewById(R.id.kpn_unload_driving_distance);
		totalDistanceTV = (TextView)findViewById(R.id.kpn_unload_total_distance);

		cargoUnitTV = (TextView)findViewById(R.id.kpn_unload_cargo_unit);
		cargoUnitTV.setText(tripData.cargomassType);
		cargoUnitRearTV = (TextView)findViewById(R.id.kpn_unload_cargo_unit_rear);
		cargoUnitRearTV.setText(tripData.cargomassTypeRear);

		cargoFrontToggle = (ToggleButton)findViewById(R.id.kpn_unload_toggle_front);
		cargoRearToggle = (ToggleButton)findViewById(R.id.kpn_unload_toggle_rear);
		cargoAmountFrontET = (EditText)findViewById(R.id.kpn_unload_cargo_amount_front);
		cargoAmountRearET = (EditText)findViewById(R.id.kpn_unload_cargo_amount_rear);

		pauseTimeTV = (TextView)findViewById(R.id.kpn_unload_pause_text);
		waitTimeTV = (TextView)findViewById(R.id.kpn_unload_wait_text);

		pauseButton = (ToggleButton)findViewById(R.id.kpn_unload_pause_button);
		waitButton = (ToggleButton)findViewById(R.id.kpn_unload_wait_button);
		speedText = (TextView)findViewById(R.id.kpn_unload_speed);
		
		pricelistSpinner = (Spinner)findViewById(R.id.kpn_unload_pricelist_spinner);
		priceButton = (Button)findViewById(R.id.kpn_unload_price_button);
		// Any exception raised while building the summary, such as text in an amount field that is
		// not a number, is caught here and only printed.
		priceButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				try {					
					if (priceCalculator != null) {
						showPriceSummary();
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
		
		// A selection loads both the travel prices and the named prices for the chosen price
		// list's row id. Android also reports the spinner's initial position, so prices load
		// without the user touching the spinner.
		pricelistSpinner.setAdapter(new PriceListAdapter(this, R.layout.spinner_item_pricelist, priceCalculator.getPriceLists()));
		pricelistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				try {
					priceCalculator.loadPricesTravel(id);
					priceCalculator.loadPricesNamed(id);
				} catch (Exception e) { e.printStackTrace(); }
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// With no front cargo, the side is locked and its amount is set to "0", so the price sums
		// and the summary read zero for it.
		if (!tripData.frontCargo) {
			cargoAmountFrontET.setEnabled(false);
			cargoFrontToggle.setChecked(false);
			cargoFrontToggle.setEnabled(false);
			cargoAmountFrontET.setText(String.valueOf(0));
		} else {
			// While the toggle is checked, the side counts as unloaded and its amount field can be
			// edited.
			cargoFrontToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						// Checked = unloaded
						cargoAmountFrontET.setEnabled(true);
					else
						cargoAmountFrontET.setEnabled(false);
				}
			});
		}

		if (!tripData.rearCargo) {
			cargoAmountRearET.setEnabled(false);
			cargoRearToggle.setChecked(false);
			cargoRearToggle.setEnabled(false);
			cargoAmountRearET.setText(String.valueOf(0));
		} else {
			cargoRearToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						// Checked = unloaded
						cargoAmountRearET.setEnabled(true);
					else
						cargoAmountRearET.setEnabled(false);
				}
			});
		}

		// Check if cargo is allready unloaded
		if (tripData.massAmountFront <= 0) {
			// Unchecking here also runs the listener set above, so the amount field becomes
			// disabled as well. The user can check the toggle again as long as the side has cargo.
			cargoFrontToggle.setChecked(false);
		}
		if (tripData.massAmountRear <= 0) {
			cargoRearToggle.setChecked(false);
		}

		// Update values from trip data
		Integer[] times = convertSeconds(Math.max(tripData.loadingDurationFront, tripData.loadingDurationRear));
		Integer[] times2 = convertSeconds(Math.max(tripData.drivingDurationFront, tripData.drivingDurationRear));
		
		// Set totals
		loadingTimeTV.setText(times[0] + "h " + times[1] + "m " + times[2] + "s");
		drivingTimeTV.setText(times2[0] + "h " + times2[1] + "m " + times2[2] + "s");
		// String.format with no locale uses the device's default decimal separator for this
		// display text.
		loadingDistanceTV.setText(String.format("%.1f", Math.max(tripData.loadingKilometersFront, tripData.loadingKilometersRear)) + " km");
		drivingDistanceTV.setText(String.format("%.1f", Math.max(tripData.drivingKilometersFront, tripData.drivingKilometersRear)) + " km");

		// Keeps the soft keyboard closed when the screen opens, even though the form has edit
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Sets the baseline that the first updateViews call measures from, so time and distance
		// covered before this screen opened are not added to the unload counters.
		lastUpdate = System.currentTimeMillis();
		lastUpdateDistance = ApeLocationService.totalDistance;
		
		// Fills the views and their tags from tripData first, then binds the selection lists to
		// those same views.
		setTripInfoToForm();
		
		populateSelectionLists();
		
		//KPN status message
		if (tripData.hourworkStartTime == null) {
			tripData.hourworkStartTime = new Date();
		}
		try {
			// Status code 5 is reported. If sending fails, the error is only printed and the
			// screen still opens.
			AppGlobals.Comm(getApplicationContext()).setClientStatus(5, null);
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Chooses the layout by travelType: 1 gives a per-unit breakdown and 2 gives an hourly one.
	 * Any other type returns without showing anything. The figures come from the values cached by
	 * the last updatePriceCalc call.
	 */
	private void showPriceSummary() {
	    final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.pricebreakdown));

		if (tripData.travelType == 1) {
			dialog.setContentView(R.layout.price_summary);

			TextView distance;
			TextView pricePerTon;
			TextView priceTotal;
			TextView amount;

			distance = (TextView)dialog.findViewById(R.id.price_summary_distance);
			pricePerTon = (TextView)dialog.findViewById(R.id.price_summary_price_per_ton);
			priceTotal = (TextView)dialog.findViewById(R.id.price_summary_price_total);
			amount = (TextView)dialog.findViewById(R.id.price_summary_amount);

			// Shows the whole-kilometre band the price was looked up for. For example, km = 42 is
			// shown as "42 - 43".
			distance.setText(km + " - " + (km + 1));
			pricePerTon.setText(String.format("%.2f", pricePerUnit));
			priceTotal.setText(String.format("%.2f", tripData.workTimePrice) + " \u20ac");
			
			// Adds up the amounts of the checked sides the same way updatePriceCalc does, so the
			// shown amount matches the price total. An unchecked or blank side adds nothing.
			double sendAmount = 0;
			
			if (cargoFrontToggle.isChecked() && !cargoAmountFrontET.getText().toString().trim().isEmpty()) {
				sendAmount += Double.valueOf(cargoAmountFrontET.getText().toString());
			}
			
			if (cargoRearToggle.isChecked() && !cargoAmountRearET.getText().toString().trim().isEmpty()) {
				sendAmount += Double.valueOf(cargoAmountRearET.getText().toString());
			}
			
			amount.setText(String.format("%.2f", sendAmount));

		} else if (tripData.travelType == 2) {
			dialog.setContentView(R.layout.price_summary_hourwork);

			TextView time;
			TextView pricePerHour;
			TextView priceTotal;

			time = (TextView)dialog.findViewById(R.id.price_summary_time);
			pricePerHour = (TextView)dialog.findViewById(R.id.price_summary_price_per_hour);
			priceTotal = (TextView)dialog.findViewById(R.id.price_summary_price_total);

			time.setText(ApeFormat.secondsToHHMMSS(this.time));
			// The hourly rate is read again under the name "WorkTime0", the same key that
			// updatePriceCalc uses.
			pricePerHour.setText(String.format("%.2f", priceCalculator.getPriceNamed("WorkTime0")));
			priceTotal.setText(String.format("%.2f", tripData.workTimePrice) + " \u20ac");

		} else {
			// Returns before wiring the OK button, because no content view was set and that button
			// would not be found.
			return;
		}

		((Button)dialog.findViewById(R.id.price_summary_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	    dialog.show();
	}
		
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Hides the manual SQLite update item that the base class's menu carries.
		menu.findItem(R.id.action_manualsqliteupdate).setVisible(false);
		return true;
	}

	@Override
	public void onResume() { 
		super.onResume();		
	}

	@Override
	public void onPause() {	super.onPause(); }

	@Override
	public void onDestroy() { 
		new Intent().putExtra("tripData", tripData);
		super.onDestroy(); 
	}

	@Override
	public void onBackPressed() {
		// Disable back button
	}
	
	@Override
	protected void updateIcons() {
		super.updateIcons();

		// If speed is over 10km/h stop (and save) wait / pause times.
		if (ApeLocationService.currentSpeed > 10) {
			if (waitButton.isChecked()) {
				waitButton.performClick();
			}
			
			if (pauseButton.isChecked()) {
				pauseButton.performClick();
			}
			
		}

		// Runs after the toggles are switched off, so the interval just measured is no longer
		// counted as wait or pause time.
		updateViews();
	}
	
	private void updateViews() {
		
		// Update stats
		long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()-lastUpdate);
		// Each side that has cargo gets the full elapsed time and the full distance change. With
		// both sides loaded, the front and rear counters grow by the same amount.
		if (tripData.frontCargo)
			tripData.hourworkDurationFront += elapsedSeconds;
		
		if (tripData.frontCargo)
			tripData.unloadKilometersFront += (ApeLocationService.totalDistance - lastUpdateDistance);
		
		if (tripData.rearCargo)
			tripData.hourworkDurationRear += elapsedSeconds;
		
		if (tripData.rearCargo)
			tripData.unloadKilometersRear += (ApeLocationService.totalDistance - lastUpdateDistance);
		
		// Update wait and pause counts

		if (waitButton.isChecked()) {
			// Wait and pause seconds are counted alongside the hourwork duration. They are not
			// taken away from it.
			tripData.tripWaitTime += elapsedSeconds;
		}

		if (pauseButton.isChecked()) {
			tripData.tripPauseTime += elapsedSeconds;
		}

		
		updateTimeViews();
		
		// A failed price calculation is only printed, so the baseline and the labels below are
		// still updated.
		try {
			updatePriceCalc();
		} catch (Exception e) { e.printStackTrace(); }
		
		// The new baselines are taken only after all the counters have been added to.
		lastUpdateDistance = ApeLocationService.totalDistance;
		lastUpdate += TimeUnit.SECONDS.toMillis(elapsedSeconds);

		long timeElapsed = Math.max(tripData.hourworkDurationFront, tripData.hourworkDurationRear);
		
		// The total is the longest loading plus the longest driving plus the longest hourwork
		// time. For example, 600 + 1800 + 300 = 2700 s, which is shown as 0h 45m 0s.
		long totalTime = Math.max(tripData.loadingDurationFront, tripData.loadingDurationRear) + Math.max(tripData.drivingDurationFront, tripData.drivingDurationRear) + Math.max(tripData.hourworkDurationFront, tripData.hourworkDurationRear);

		
		Integer[] times = convertSeconds(timeElapsed);
		Integer[] times2 = convertSeconds(totalTime);
		
		timeElapsedTV.setText(times[0] + "h " + times[1] + "m " + times[2] + "s");
		totalTimeTV.setText(times2[0] + "h " + times2[1] + "m " + times2[2] + "s");
		// The total distance is built the same way, from the larger front or rear value in each
		// stage.
		totalDistanceTV.setText(String.format("%.1f", Math.max(tripData.loadingKilometersFront, tripData.loadingKilometersRear) + Math.max(tripData.drivingKilometersFront, tripData.drivingKilometersRear) + Math.max(tripData.unloadKilometersFront, tripData.unloadKilometersRear)) + " km");
		distanceText.setText(String.format("%.1f", Math.max(tripData.unloadKilometersFront, tripData.unloadKilometersRear)) + " km");
		
	}
	
	private void setTripInfoToForm() {
		
		// Populate edittexts with values
		if (tripData.frontCargo) {
			// Tags are stored as Long objects. sameCargoInfo compares tags with equals, so the
			// front and rear tags must be of the same type to match.
			spCustomer.setTag(Long.valueOf(tripData.customerId));
			spCustomer.setText(tripData.customerName);
			spWorksite.setTag(Long.valueOf(tripData.tyonumeroId));
			spWorksite.setText(tripData.tyonumeroName);
			spLaatuNuppi.setTag(Long.valueOf(tripData.materiaaliId));
			spLaatuNuppi.setText(tripData.materialNameFront);
			// A whole amount is written through String.valueOf, so 12.0 stays "12.0". Any other
			// amount is written with two decimals in Locale.US, so 12.345 becomes "12.35". That
			// keeps the dot as the decimal separator that Double.valueOf can read back.
			if (tripData.massAmountFront % 1 == 0) {
				cargoAmountFrontET.setText(String.valueOf(tripData.massAmountFront));
			} else {
				cargoAmountFrontET.setText(String.format(Locale.US, "%.2f", tripData.massAmountFront));
			}
		} else {
			// With no cargo on the side, its views stay disabled, show the no_cargo hint and never
			// get a tag.
			spCustomer.setEnabled(false);
			spWorksite.setEnabled(false);
			spLaatuNuppi.setEnabled(false);
			
			spCustomer.setHint(getString(R.string.no_cargo));
			spWorksite.setHint(getString(R.string.no_cargo));
			spLaatuNuppi.setHint(getString(R.string.no_cargo));
		}
		
		if (tripData.rearCargo) {
			spCustomerRear.setTag(Long.valueOf(tripData.customerIdRear));
			spCustomerRear.setText(tripData.customerNameRear);
			spWorksiteRear.setTag(Long.valueOf(tripData.tyonumeroIdRear));
			spWorksiteRear.setText(tripData.tyonumeroNameRear);
			spLaatuPera.setTag(Long.valueOf(tripData.materiaaliIdVaunu));
			spLaatuPera.setText(tripData.materialNameRear);
			if (tripData.massAmountRear % 1 == 0) {
				cargoAmountRearET.setText(String.valueOf(tripData.massAmountRear));
			} else {
				cargoAmountRearET.setText(String.format(Locale.US, "%.2f", tripData.massAmountRear));
			}
		} else {
			spCustomerRear.setEnabled(false);
			spWorksiteRear.setEnabled(false);
			spLaatuPera.setEnabled(false);

			spCustomerRear.setHint(getString(R.string.no_cargo));
			spWorksiteRear.setHint(getString(R.string.no_cargo));
			spLaatuPera.setHint(getString(R.string.no_cargo));
		}
		
		// Pre-filled from tripData. onUnloadDone reads it back into tripData.comment.
		EditText comment = (EditText)findViewById(R.id.kpn_unload_comment);
		comment.setText(tripData.comment);
		
	}
	
	/**
	 * Binds selection lists only for sides that carry cargo. It is also called again after a new
	 * customer or worksite is created, to refresh the choices. The listeners do nothing here, and
	 * onUnloadDone reads the tag and text straight from the views.
	 */
	protected void populateSelectionLists() {
		if (tripData.frontCargo) {
			bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
				public void itemSelected(TextView v, String id, String name) {
				}	
			});

			bindWorksiteListView(spWorksite, null, new ISQLiteSelectionListener() {
				public void itemSelected(TextView v, String id, String name) {
				}	
			});

			bindLaatuListView(spLaatuNuppi, null);
		}
		
		if (tripData.rearCargo) {
			bindCustomerListView(spCustomerRear, new ISQLiteSelectionListener() {
				public void itemSelected(TextView v, String id, String name) {
				}	
			});

			bindWorksiteListView(spWorksiteRear, null, new ISQLiteSelectionListener() {
				public void itemSelected(TextView v, String id, String name) {
				}	
			});

			bindLaatuListView(spLaatuPera, null);
		}
		
	}
	
	/**
	 * Checks the form, builds a confirmation message and then shows a dialog. The listener passed
	 * to that dialog copies the form into tripData, sends the events and asks whether the trip
	 * ends.
	 */
	public void onUnloadDone(View view) {
		
		double cargoFront;
		double cargoRear;
		
		// At least one side must be checked, which is why the later "else rear" branches can
		// assume the rear side is checked.
		if (!cargoFrontToggle.isChecked() && !cargoRearToggle.isChecked()) {
			ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_unload_nothing_checked), this);
			return;
		}
		
		if (cargoFrontToggle.isChecked()) {
			if (spCustomer.getTag() != null && 
				spWorksite.getTag() != null &&				
				spLaatuNuppi.getTag() != null) {
				
				// A checked side needs all three tags set and an amount greater than 0. Text that
				// is not a number makes Double.valueOf throw.
				if (cargoAmountFrontET.getText().toString().trim().isEmpty() || Double.valueOf(cargoAmountFrontET.getText().toString()) <= 0) {
					ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error), this);
					return;
				} else {
					cargoFront = Double.valueOf(cargoAmountFrontET.getText().toString());
				}
				
			} else {
				ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values), this);
				return;
			}
		} else {
			// An unchecked side counts as zero unloaded.
			cargoFront = 0;
		}
		
		if (cargoRearToggle.isChecked()) {
			if (spCustomerRear.getTag() != null && 
				spWorksiteRear.getTag() != null &&				
				spLaatuPera.getTag() != null) {
				
				if (cargoAmountRearET.getText().toString().trim().isEmpty() || Double.valueOf(cargoAmountRearET.getText().toString()) <= 0) {
					ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error_rear), this);
					return;
				} else {
					cargoRear = Double.valueOf(cargoAmountRearET.getText().toString());
				}

			} else {
				ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values_rear), this);
				return;
			}
		} else {
			cargoRear = 0;
		}
		
		// Update tripData with information that it can access
		final double sendFront = cargoFront;
		final double sendRear = cargoRear;
		
		// What stays on board after this unload, never below 0. For example, 20 loaded and 12
		// unloaded leaves 8, while 20 loaded and 25 unloaded leaves 0.
		final double cargoFrontNew = Math.max(tripData.massAmountFront - cargoFront, 0);
		final double cargoRearNew = Math.max(tripData.massAmountRear - cargoRear, 0);
		
		String message = "";
		
		// After the checks, every checked side has an amount greater than 0, so one of these three
		// messages is always chosen.
		if (cargoFront > 0 && cargoRear > 0) {
			message = getString(R.string.kpn_finish_confirmation_message_both, 
					String.valueOf(cargoFront), tripData.cargomassType, 
					String.valueOf(cargoRear), tripData.cargomassTypeRear);
		} else if (cargoFront > 0) {
			message = getString(R.string.kpn_finish_confirmation_message_front, 
					String.valueOf(cargoFront), tripData.cargomassType);
		} else if (cargoRear > 0) {
			message = getString(R.string.kpn_finish_confirmation_message_rear, 
					String.valueOf(cargoRear), tripData.cargomassTypeRear);
		}

		ApeAndroid.showDialog2Input(getString(R.string.kpn_finish_confirmation_title), message, this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Update tripData with information that it can access
				
				tripData.comment = ((EditText)findViewById(R.id.kpn_unload_comment)).getText().toString();
				
				// Tags are turned into text and parsed again, so any tag whose text is a number
				// works here. Views without a tag leave the trip's earlier values unchanged.
				if (spCustomer.getTag() != null) {
					tripData.customerId = Long.valueOf(String.valueOf(spCustomer.getTag()));
					tripData.customerName = spCustomer.getText().toString();
				}
				
				if (spWorksite.getTag() != null) {
					tripData.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
					tripData.tyonumeroName = spWorksite.getText().toString();
				}
				
				if (spLaatuNuppi.getTag() != null) {
					tripData.materiaaliId = Long.valueOf(String.valueOf(spLaatuNuppi.getTag()));				
					tripData.materialNameFront = spLaatuNuppi.getText().toString();
				}
				
				if (spCustomerRear.getTag() != null) {
					tripData.customerIdRear = Long.valueOf(String.valueOf(spCustomerRear.getTag()));
					tripData.customerNameRear = spCustomerRear.getText().toString();
				}
				
				if (spWorksiteRear.getTag() != null) {
					tripData.tyonumeroIdRear = Integer.valueOf(String.valueOf(spWorksiteRear.getTag()));
					tripData.tyonumeroNameRear = spWorksiteRear.getText().toString();
				}
				
				if (spLaatuPera.getTag() != null){
					tripData.materiaaliIdVaunu = Long.valueOf(String.valueOf(spLaatuPera.getTag()));
					tripData.materialNameRear = spLaatuPera.getText().toString();
				}
				
				// The amounts are set to the amounts unloaded only while the events are sent. They
				// are replaced with the remaining amounts further down.
				tripData.massAmountFront = sendFront;
				tripData.massAmountRear = sendRear;
				
				tripData.tripEndTime = new Date();
				tripData.tripEndKilometers = ApeLocationService.totalDistance;
				
				// The stop coordinates are updated only with a GPS fix and non-zero coordinates.
				// Otherwise tripData keeps its previous values.
				if (ApeLocationService.hasGPSFix && ApeLocationService.latitude != 0 && ApeLocationService.longitude != 0) {
					tripData.stopLatitude = ApeLocationService.latitude;
					tripData.stopLongitude = ApeLocationService.longitude;
				}
				
				// Manual input for extra work time / tunnel driving
				
				EditText hours = (EditText)findViewById(R.id.kpn_unload_extrawork_hours);
				EditText mins = (EditText)findViewById(R.id.kpn_unload_extrawork_minutes);
				EditText km = (EditText)findViewById(R.id.kpn_unload_extratunnel_km);
				
				// Sum entered values, and set the sum to matching variable of TripData
				
				long manHourTime = 0;
				// The manual time is hours × 3600 + minutes × 60. For example, 1 h and 30 min
				// gives 5400 s. Text that is not a whole number makes Integer.valueOf throw.
				if (!hours.getText().toString().isEmpty()) {
					manHourTime += Integer.valueOf(hours.getText().toString()) * 3600;
				}
				
				if (!mins.getText().toString().isEmpty()) {
					manHourTime += Integer.valueOf(mins.getText().toString()) * 60;
				}
				
				float manHourKm = 0;
				if (!km.getText().toString().isEmpty()) {
					manHourKm += Float.valueOf(km.getText().toString());
				}
				
				// subTime and subKilometers are overwritten only by positive input, so empty
				// fields keep their earlier values.
				if (manHourTime > 0) {
					tripData.subTime = manHourTime;
				}
				
				if (manHourKm > 0) {
					tripData.subKilometers = manHourKm;
				}
				
				if (valivarasto) {			//we are unloading to temp storage
					tripData.startedFromTempStorage = 0;			//it is then 0 while only sending unload to temp storage
					if (cargoFrontToggle.isChecked() && cargoRearToggle.isChecked()) {
						AppGlobals.Comm(getApplicationContext()).KPNsendTempStorageFrontAndRear(tripData);	
						log.debug("Unloading to tempstorage front&rear: " + tripData.toString());
					} else if (cargoFrontToggle.isChecked()) {
						AppGlobals.Comm(getApplicationContext()).KPNsendTempStorageFront(tripData);	
						log.debug("Unloading to tempstorage front: " + tripData.toString());
					} else {
						// At least one side is known to be checked, so this branch means the rear
						// side alone.
						AppGlobals.Comm(getApplicationContext()).KPNsendTempStorageRear(tripData);	
						log.debug("Unloading to tempstorage rear: " + tripData.toString());
					}
				} else {		//else normal procedure
					Log.d("testiii", "startedfrom: " + tripData.startedFromTempStorage);
					// A trip that started from temp storage sends the temp-storage event first and
					// then still goes on to the travel events below.
					if (tripData.startedFromTempStorage == 1) {
						if (cargoFrontToggle.isChecked() && cargoRearToggle.isChecked()) {
							AppGlobals.Comm(getApplicationContext()).KPNsendTempStorageFrontAndRear(tripData);	
							log.debug("Unloading to tempstorage front&rear: " + tripData.toString());
						} else if (cargoFrontToggle.isChecked()) {
							AppGlobals.Comm(getApplicationContext()).KPNsendTempStorageFront(tripData);	
							log.debug("Unloading to tempstorage front: " + tripData.toString());
						} else {
							AppGlobals.Comm(getApplicationContext()).KPNsendTempStorageRear(tripData);	
							log.debug("Unloading to tempstorage rear: " + tripData.toString());
						}
					}
					// A single combined travel event is sent only when both sides are unloaded
					// with the same customer, worksite and material and the same cargobook id.
					// Because && stops early, sameCargoInfo runs only when both sides are checked,
					// and the checks above made sure all six tags are non-null in that case.
					if (cargoFrontToggle.isChecked() && cargoRearToggle.isChecked() && sameCargoInfo() && tripData.cargobookID.equals(tripData.cargobookIDRear)) {
						// Each field whose tag is "-1" or "-2" has its shown text copied into a
						// new ManualInfo.
						if (String.valueOf(spCustomer.getTag()).equals("-1") || 
								String.valueOf(spCustomer.getTag()).equals("-2") ||
								String.valueOf(spWorksite.getTag()).equals("-1") ||
								String.valueOf(spWorksite.getTag()).equals("-2") ||
								String.valueOf(spLaatuNuppi.getTag()).equals("-1") ||
								String.valueOf(spLaatuNuppi.getTag()).equals("-2")) {
							tripData.manualInfo = new ManualInfo();
							if (String.valueOf(spCustomer.getTag()).equals("-1") || String.valueOf(spCustomer.getTag()).equals("-2")) {
								tripData.manualInfo.manualCustomer = spCustomer.getText().toString();
							}
							if (String.valueOf(spWorksite.getTag()).equals("-1") || String.valueOf(spWorksite.getTag()).equals("-2")) {
								tripData.manualInfo.manualWorksite = spWorksite.getText().toString();
							}
							if (String.valueOf(spLaatuNuppi.getTag()).equals("-1") || String.valueOf(spLaatuNuppi.getTag()).equals("-2")) {
								tripData.manualInfo.manualMass = spLaatuNuppi.getText().toString();
							}
						}
						AppGlobals.Comm(getApplicationContext()).KPNsendTravelEvent(tripData); // Send trip data to PATS
					} else {
						// When the two sides share a cargobook id but their details differ, "*" is
						// appended to the rear id so the two separate events carry different ids.
						if (cargoFrontToggle.isChecked() && cargoRearToggle.isChecked() && !sameCargoInfo() && tripData.cargobookID.equals(tripData.cargobookIDRear)){
							tripData.cargobookIDRear = tripData.cargobookIDRear + "*";
							log.debug("Trip started with same info and cargobook id both front & rear, either info changed at unload");
						}
						if (tripData.frontCargo && cargoFrontToggle.isChecked()) {
							if (String.valueOf(spCustomer.getTag()).equals("-1") || 
									String.valueOf(spCustomer.getTag()).equals("-2") ||
									String.valueOf(spWorksite.getTag()).equals("-1") ||
									String.valueOf(spWorksite.getTag()).equals("-2") ||
									String.valueOf(spLaatuNuppi.getTag()).equals("-1") ||
									String.valueOf(spLaatuNuppi.getTag()).equals("-2")) {
								tripData.manualInfo = new ManualInfo();
								if (String.valueOf(spCustomer.getTag()).equals("-1") || String.valueOf(spCustomer.getTag()).equals("-2")) {
									tripData.manualInfo.manualCustomer = spCustomer.getText().toString();
								}
								if (String.valueOf(spWorksite.getTag()).equals("-1") || String.valueOf(spWorksite.getTag()).equals("-2")) {
									tripData.manualInfo.manualWorksite = spWorksite.getText().toString();
								}
								if (String.valueOf(spLaatuNuppi.getTag()).equals("-1") || String.valueOf(spLaatuNuppi.getTag()).equals("-2")) {
									tripData.manualInfo.manualMass = spLaatuNuppi.getText().toString();
								}
							}
							AppGlobals.Comm(getApplicationContext()).KPNsendTravelEventFront(tripData); // Send trip data to PATS
						}
						if (tripData.rearCargo && cargoRearToggle.isChecked()) {
							// Cleared before the rear side is checked, so manual values set for
							// the front event are not sent again with the rear event.
							tripData.manualInfo = null;
							if (String.valueOf(spCustomerRear.getTag()).equals("-1") || 
									String.valueOf(spCustomerRear.getTag()).equals("-2") ||
									String.valueOf(spWorksiteRear.getTag()).equals("-1") ||
									String.valueOf(spWorksiteRear.getTag()).equals("-2") ||
									String.valueOf(spLaatuPera.getTag()).equals("-1") ||
									String.valueOf(spLaatuPera.getTag()).equals("-2")) {
								tripData.manualInfo = new ManualInfo();
								if (String.valueOf(spCustomerRear.getTag()).equals("-1") || String.valueOf(spCustomerRear.getTag()).equals("-2")) {
									tripData.manualInfo.manualCustomer = spCustomerRear.getText().toString();
								}
								if (String.valueOf(spWorksiteRear.getTag()).equals("-1") || String.valueOf(spWorksiteRear.getTag()).equals("-2")) {
									tripData.manualInfo.manualWorksite = spWorksiteRear.getText().toString();
								}
								if (String.valueOf(spLaatuPera.getTag()).equals("-1") || String.valueOf(spLaatuPera.getTag()).equals("-2")) {
									tripData.manualInfo.manualMass = spLaatuPera.getText().toString();
								}
							}
							AppGlobals.Comm(getApplicationContext()).KPNsendTravelEventRear(tripData);
						}
					}
				}
				
				// Update and store again with cargo amount that was not dropped
				tripData.massAmountFront = cargoFrontNew;
				tripData.massAmountRear = cargoRearNew;

				// Prepare return intent
				final Intent returnIntent = new Intent();

				ApeAndroid.showDialog2Input(getString(R.string.end_driving), getString(R.string.kpn_end_trip_confirmation_msg), KPNUnloadActivity.this, new DialogInterface.OnClickListener() {

					// YES
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Result code 2 is returned with an intent that holds no tripData.
						KPNUnloadActivity.this.setResult(2, returnIntent);
						
						// The stored trip is deleted only when its cargobookID matches this
						// trip's. A failure to read it is printed and the screen still closes.
						if (AppGlobals.AFS(getApplicationContext()).KPNTripJSONExists()) {
							ApeTripData tmpTravelData = new ApeTripData();
							try {
								tmpTravelData.fromJSONObject(AppGlobals.AFS(getApplicationContext()).KPNLoadTrip());
								if (tmpTravelData.cargobookID.equals(tripData.cargobookID)) {
									AppGlobals.AFS(getApplicationContext()).KPNDeleteTrip();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						
						finish();
						return;
					}

				}, new DialogInterface.OnClickListener() {

					// NO = Continue same route
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Continue same route so reset the counters of the unloaded cargo
						
						// Cargo front was unloaded so...
						if (cargoFrontToggle.isChecked()) {
							// Unloading continues. If there was also cargo on rear, we'll include that to starttime.
							tripData.tripStartTimeFront = new Date();
							tripData.loadingKilometersFront = 0;
							tripData.loadingDurationFront = 0;
							tripData.drivingKilometersFront = 0;
							tripData.drivingDurationFront = 0;
							tripData.unloadKilometersFront = 0;
							tripData.hourworkDurationFront = 0;
							
							// If there was cargo on rear and its dropped
							if (tripData.massAmountRear < .1) {
								tripData.tripStartTimeRear = new Date();
								tripData.loadingKilometersRear = 0;
								tripData.loadingDurationRear = 0;
								tripData.drivingKilometersRear = 0;
								tripData.drivingDurationRear = 0;
								tripData.unloadKilometersRear = 0;
								tripData.hourworkDurationRear = 0;
							}
						}
						// Cargo rear was unloaded
						if (cargoRearToggle.isChecked()) {
							// Unloading continues. If there was also cargo on front, we'll include that to starttime.
							tripData.tripStartTimeRear = new Date();
							tripData.loadingKilometersRear = 0;
							tripData.loadingDurationRear = 0;
							tripData.drivingKilometersRear = 0;
							tripData.drivingDurationRear = 0;
							tripData.unloadKilometersRear = 0;
							tripData.hourworkDurationRear = 0;
							
							// If there was cargo on front and its dropped
							if (tripData.massAmountFront < .1) {
								tripData.tripStartTimeFront = new Date();
								tripData.loadingKilometersFront = 0;
								tripData.loadingDurationFront = 0;
								tripData.drivingKilometersFront = 0;
								tripData.drivingDurationFront = 0;
								tripData.unloadKilometersFront = 0;
								tripData.hourworkDurationFront = 0;
							}
						}
						
						// The manual extras and the trip's wait and pause times start from zero on
						// the next leg.
						tripData.subTime = 0;
						tripData.subKilometers = 0;
						tripData.tripPauseTime = 0;
						tripData.tripWaitTime = 0;
						
						// Returns the changed tripData, with the remaining amounts and the reset
						// counters, to the caller.
						returnIntent.putExtra("tripData", tripData);
						
						KPNUnloadActivity.this.setResult(RESULT_OK, returnIntent);
						
						finish();
					}
					});
			}
		});
	}
	
	
	/**
	 * Opens a dialog for a new customer name. The reply handler is registered before
	 * addNewCustomer is called. A result of "1" downloads updated data from the last update
	 * timestamp and rebinds the lists, "0" shows an error, and any other result is ignored.
	 */
	public void onNewCustomerClicked(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.add_new_customer);
		dialog.setContentView(R.layout.kpn_dialog_new_customer);
		final EditText customerName;
		customerName = ((EditText)dialog.findViewById(R.id.kpn_new_customer_name_value));
		
		
		View buttonCancel = dialog.findViewById(R.id.kpn_new_customer_cancel);
		buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View clicked) {
				dialog.cancel();
			}
		});
		
		View buttonOk = dialog.findViewById(R.id.kpn_new_customer_ok);
		buttonOk.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View clicked) {
				AppGlobals.Comm(getApplicationContext()).setKPNNewCustomerHandler(new IApeCommHandler() {
					@Override
					public void handleKPNNewCustomer(final String result) {
						// The reply is shown through runOnUiThread, so the dialogs appear on the
						// UI thread whichever thread the comm layer calls back on.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.equals("0")) {
									ApeAndroid.showDialogOk(getString(R.string.creating_new_customer), getString(R.string.creating_new_customer_error), KPNUnloadActivity.this);
								} else if (result.equals("1")) {
									ApeAndroid.showDialogOk(getString(R.string.creating_new_customer), getString(R.string.creating_new_customer_success), KPNUnloadActivity.this);
									try {
										AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
									} catch (ApeCommException e) {
										e.printStackTrace();
									}
									populateSelectionLists();
								}
							}
						});
					}
				});
				try {
					AppGlobals.Comm(getApplicationContext()).addNewCustomer(customerName.getText().toString());
					// The dialog is dismissed only after the request call returns without
					// throwing. On an exception it stays open.
					dialog.dismiss();
				} catch (ApeCommException e) {
					e.printStackTrace();
				} 
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Opens a dialog that needs a customer picked from its own bound list and a worksite name that
	 * is not blank. The number is passed on as entered, possibly empty. The reply is handled the
	 * same way as in onNewCustomerClicked.
	 */
	public void onNewWorksiteClicked(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.add_new_worksite);
		dialog.setContentView(R.layout.kpn_dialog_new_worksite);
		
		final TextView spCustomerName;
		spCustomerName = ((TextView)dialog.findViewById(R.id.kpn_new_worksite_customername_value));
		final EditText worksiteName;
		worksiteName = ((EditText)dialog.findViewById(R.id.kpn_new_worksite_name_value));
		final EditText worksiteNumber;
		worksiteNumber = ((EditText)dialog.findViewById(R.id.kpn_new_worksite_number_value));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		bindCustomerListView(spCustomerName, new ISQLiteSelectionListener() {
			public void itemSelected(TextView v, String id, String name) {

			}	
		}); 
		
		View buttonCancel = dialog.findViewById(R.id.kpn_new_worksite_cancel);
		buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View clicked) {
				dialog.cancel();
			}
		});
		
		View buttonOk = dialog.findViewById(R.id.kpn_new_worksite_ok);
		buttonOk.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View clicked) {
				if (spCustomerName.getTag() == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.set_customer), KPNUnloadActivity.this);
						}
					});					
				} else if (worksiteName.getText().toString().trim().isEmpty()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.new_worksite_name_empty), KPNUnloadActivity.this);
						}
					});	
				} else {
					AppGlobals.Comm(getApplicationContext()).setKPNNewWorksiteHandler(new IApeCommHandler() {
						@Override
						public void handleKPNNewWorksite(final String result) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result.equals("0")) {
										ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite), getString(R.string.creating_new_worksite_error), KPNUnloadActivity.this);
									} else if (result.equals("1")) {
										ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite), getString(R.string.creating_new_worksite_success), KPNUnloadActivity.this);
										try {
											AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
										} catch (ApeCommException e) {
											e.printStackTrace();
										}
										populateSelectionLists();
									}
								}
							});
						}
					});
					try {
						// The selected customer's tag is sent as text together with the worksite
						// name and number.
						AppGlobals.Comm(getApplicationContext()).addNewWorksite(worksiteName.getText().toString(), worksiteNumber.getText().toString(), String.valueOf(spCustomerName.getTag()));
						dialog.dismiss();
					} catch (ApeCommException e) {
						e.printStackTrace();
					} 
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns the current tripData with RESULT_OK without sending any event or changing the cargo
	 * amounts.
	 */
	public void backToDriving(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("tripData", tripData);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	
	
	/**
	 * Splits a duration in seconds into {hours, minutes, seconds}. For example, 3725 gives hours 1
	 * and rest 125, then minutes 2 and seconds 5.
	 */
	private Integer[] convertSeconds(long seconds) {

		Integer[] timesInt = new Integer[3];

		int hours = (int) seconds / 3600;
		long rest = seconds - hours * 3600;
		int mins = (int) rest / 60;

		timesInt[0] = hours;
		timesInt[1] = mins;
		timesInt[2] = (int) (rest - mins * 60);

		return timesInt;
	}

	/**
	 * Turning pause on reports status 6 and unchecks wait, so the two are never active together.
	 * Turning it off reports status 2. setChecked does not run the wait button's click handler, so
	 * no separate status is sent for wait ending.
	 */
	public void onPauseClicked(View view) {
		if (!((ToggleButton)view).isChecked()) {
			try {
				AppGlobals.Comm(getApplicationContext()).setClientStatus(2, null);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
			try {
				AppGlobals.Comm(getApplicationContext()).setClientStatus(2, null);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
		} else {
			try {
				AppGlobals.Comm(getApplicationContext()).setClientStatus(6, null);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
			waitButton.setChecked(false);
		}
	}
	
	/**
	 * This mirrors onPauseClicked. Turning wait on unchecks pause and reports status 3, and
	 * turning it off reports status 2.
	 */
	public void onWaitClicked(View view) {
		if (((ToggleButton)view).isChecked()) {
			pauseButton.setChecked(false);
			try {
				AppGlobals.Comm(getApplicationContext()).setClientStatus(3, null);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
		} else {
			try {
				AppGlobals.Comm(getApplicationContext()).setClientStatus(2, null);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateTimeViews() {
		// The speed is cut to a whole number of km/h for display.
		speedText.setText(String.valueOf((int)ApeLocationService.currentSpeed) + " km/h");
		
		// Shows this trip's time first, with the shift total from ShiftStatisticsKPN in
		// parentheses on the next line.
		waitTimeTV.setText(ApeFormat.secondsToHHMMSS(tripData.tripWaitTime) + "\n(" + ApeFormat.secondsToHHMMSS(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalWait) + ")");
		pauseTimeTV.setText(ApeFormat.secondsToHHMMSS(tripData.tripPauseTime) + "\n(" + ApeFormat.secondsToHHMMSS(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalBreakTime) + ")");
		
		// The active counter is drawn in bold italic so the driver can see which one is running.
		if (waitButton.isChecked()) {
			waitTimeTV.setTypeface(null, Typeface.BOLD_ITALIC);
		} else {
			waitTimeTV.setTypeface(null, Typeface.NORMAL);
		}
		
		if (pauseButton.isChecked()) {
			pauseTimeTV.setTypeface(null, Typeface.BOLD_ITALIC);
		} else {
			pauseTimeTV.setTypeface(null, Typeface.NORMAL);
		}
	}
	
	/**
	 * Writes tripData.workTimePrice and the price button label for travelType 1 or 2. Any other
	 * type leaves both as they were, and a failed calculation is logged.
	 */
	private void updatePriceCalc() throws Exception {
		if (priceCalculator != null) {
			if(tripData.travelType == 1) {
				try {
					// km is the whole part of the total trip distance. For example, 12.4 + 30.9 +
					// 0.5 = 43.8 gives km = 43.
					km = (int)(Math.max(tripData.loadingKilometersFront, tripData.loadingKilometersRear) + Math.max(tripData.drivingKilometersFront, tripData.drivingKilometersRear) + Math.max(tripData.unloadKilometersFront, tripData.unloadKilometersRear));
					double amountUnloadFront = 0;
					double amountUnloadRear = 0;
					
					if (cargoFrontToggle.isChecked() && !cargoAmountFrontET.getText().toString().trim().isEmpty()) {
						amountUnloadFront = Double.valueOf(cargoAmountFrontET.getText().toString());
					}
					
					if (cargoRearToggle.isChecked() && !cargoAmountRearET.getText().toString().trim().isEmpty()) {
						amountUnloadRear = Double.valueOf(cargoAmountRearET.getText().toString());
					}
					
					pricePerUnit = priceCalculator.getPriceByKm(km);
					// The unit price for that distance is multiplied by the checked amounts. For
					// example, 4.5 × (10 + 8) gives 81.00.
					tripData.workTimePrice = (pricePerUnit * (amountUnloadFront+amountUnloadRear));
					priceButton.setText(String.format("%.2f", tripData.workTimePrice) + " \u20ac");
				} catch (Exception e) {
					log.error("Error calculating price: " + e.getMessage());
				}
			} else if (tripData.travelType == 2) {
				try {
					pricePerHour = priceCalculator.getPriceNamed("WorkTime0");
					// The time is the same total used for the total time label. For example, 5400
					// s at 60 per hour gives 5400 × 60 / 3600 = 90.00.
					time = Math.max(tripData.loadingDurationFront, tripData.loadingDurationRear) + Math.max(tripData.drivingDurationFront, tripData.drivingDurationRear) + Math.max(tripData.hourworkDurationFront, tripData.hourworkDurationRear);
					tripData.workTimePrice = ((double)time*pricePerHour)/3600d;
					priceButton.setText(String.format("%.2f", tripData.workTimePrice) + " \u20ac");
				} catch (Exception e) {
					log.error("Error calculating price: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * True only when the front and rear customer, worksite and material match in both tag and
	 * shown text. It calls getTag().equals on the front views, so the front tags must be non-null
	 * when it runs.
	 */
	private boolean sameCargoInfo() {
		return (
				spCustomer.getTag().equals(spCustomerRear.getTag()) &&
				spCustomer.getText().toString().equals(spCustomerRear.getText().toString()) &&
				spWorksite.getTag().equals(spWorksiteRear.getTag()) &&
				spWorksite.getText().toString().equals(spWorksiteRear.getText().toString()) &&
				spLaatuNuppi.getTag().equals(spLaatuPera.getTag()) &&
				spLaatuNuppi.getText().toString().equals(spLaatuPera.getText().toString())
				);
	}
}
