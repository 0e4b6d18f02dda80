package fi.dallatra.ape;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SQLiteSelectBaseActivity {




	private Logger log;

	private Button endShift;
	private ToggleButton waitButton;
	private ToggleButton ovButton;
	private TextView ovText;
	private Button hourWarrantyButton;

	private Intent locationIntent;
	private int my_carId;
	private String my_regNum;
	private float nightTime;

	public void OnOtherTransportTripDialog (View view)
	{
		// Prefill values come from this preferences file, and a missing key becomes an empty
		// string.
		SharedPreferences appPrefs = super.getSharedPreferences("PavementPreFill", MODE_PRIVATE);

		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_other_transport);
		// Not cancelable, so only the Cancel and OK buttons close it.
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.ot_type));

		final Calendar cal = Calendar.getInstance();

		Spinner ot_dialog_typespinner;

		Button ot_dialog_cancel;
		Button ot_dialog_ok;

		ot_dialog_typespinner = (Spinner) dialog.findViewById(R.id.ot_dialog_typespinner);

		ot_dialog_cancel = (Button) dialog.findViewById(R.id.ot_dialog_cancel);
		ot_dialog_ok = (Button) dialog.findViewById(R.id.ot_dialog_ok);

		ArrayList<PriceList.PresetEntry> finalPresetEntries = new ArrayList<>();
		// One-element arrays let the anonymous listeners below change the selection state they
		// capture.
		final int[] activeMateriaaliryhma = {-1};
		final String[] activePresetId = {""};
		final int[] activeTravelType = {0};

		ot_dialog_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		try {
			PriceList pl = PriceCalculator.getInstance().PriceList();

			Collection<PriceList.PresetEntry> presets = pl.GetPresetsOrdered(0);
			finalPresetEntries = new ArrayList<>();
			ArrayList<String> presetSpinnerStrings = new ArrayList<>();
			PriceCalculator.getInstance().PriceList().getFilteredCarTypes();

			// Index 0 holds null to match the "please select" label, so spinner positions and list
			// indices stay aligned and position i maps straight to entry i.
			finalPresetEntries.add(null);
			presetSpinnerStrings.add(getString(R.string.pleaseselect));
			for (PriceList.PresetEntry pr : presets) {

				// Only presets with MateriaaliRyhma 1 or 2 and TravelType 128 are offered here.
				if ((pr.MateriaaliRyhma == 1 || pr.MateriaaliRyhma==2) && pr.TravelType == 128) {
					finalPresetEntries.add(pr);
					presetSpinnerStrings.add(pr.Desc);
				}

			}

			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, presetSpinnerStrings);

			ot_dialog_typespinner.setAdapter(adapter);
		} catch (Exception e) {

		}

		// Effectively final copy for the listener. If loading the price list throws, the list is
		// still empty and the spinner has no adapter.
		final ArrayList<PriceList.PresetEntry> finalPresetEntries1 = finalPresetEntries;
		ot_dialog_typespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (i > 0) { // first value is empty
					activeMateriaaliryhma[0] = finalPresetEntries1.get(i).MateriaaliRyhma;
					activePresetId[0] = finalPresetEntries1.get(i).Id;
					activeTravelType[0] = finalPresetEntries1.get(i).TravelType;
					log.debug("Selected otherTransport[" + i + "]: " + activePresetId[0] + " matRyhma: " + activeMateriaaliryhma[0] + " travelType: " + activeTravelType[0]);
					// With exactly one real option (list size 2), choosing it starts the trip at
					// once without pressing OK.
					if (finalPresetEntries1.size() == 2 && i == 1) { // Only one option available, selecting automatically
						ot_dialog_ok.performClick();
					}
				} else {
					// Going back to the placeholder resets only the material group. That alone
					// makes OK refuse, even though activePresetId keeps the old value.
					activeMateriaaliryhma[0] = -1;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		ot_dialog_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// OK proceeds only when a real preset has been chosen. Otherwise it shows a toast
				// and the dialog stays open.
				if (activeMateriaaliryhma[0] != -1 && !activePresetId[0].isEmpty()) {

					CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());

					log.info("--- Starting other trip ---");

					TransportInfo ti = new TransportInfo();
					ti.massTripsTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassTravels;
					ti.waitTotal = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalMassWait;

					ti.ExtraKilometers = 0;
					ti.CargoLeftFront = 0;
					ti.CargoLeftRear = 0;
					ti.HourworkOnly = false;
					fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
					ti.SelectedNamedPrice = activePresetId[0];
					// The preset's travel type is ORed with bit 1. For example, 128 becomes 129.
					ti.TravelType = 1 | activeTravelType[0];

					final CargoBook cb = new CargoBook(true, false);

					cb.id = CargoBook.generateManualId(my_carId, false, false);
					cb.aika = new Date();
					cb.autotyyppi = fi.dallatra.ape.vehicletype.VehicleType;
					cb.ce_todistusnumero = "";
					cb.koneasemapiiri = appPrefs.getString("PreFill.KoneasemaPiiri", "");
					cb.massanimi = appPrefs.getString("PreFill.MaterialName", "");
					cb.massatunnus = appPrefs.getString("PreFill.MaterialType", "");
					cb.materiaaliryhma = activeMateriaaliryhma[0];
					cb.nettopainon = ti.CargoLeftFront;
					cb.nettopainop = ti.CargoLeftRear;
					cb.rekisterinumero = my_regNum;
					cb.tilaavapiiri = appPrefs.getString("PreFill.TilaavaPiiri", "");
					cb.tyonumero = appPrefs.getString("PreFill.Tyonumero", "");
					cb.vaakanro = appPrefs.getString("PreFill.KoneasemaVaaka", "");
					cb.vaakatilnro = "";
					cb.vaakausaikaleima = new Date();
					cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
					cb.tyonjohtajanumero = appPrefs.getString("PreFill.Tyonjohtaja", "");
					Log.d("testiii", "tn: " + cb.tyonumero);
					// The worksite lookup runs only when all three prefilled values exist.
					// Otherwise the fallbacks are ID -1, sector "KY" and empty names.
					if (!cb.tilaavapiiri.isEmpty() && !cb.tyonumero.isEmpty() && !cb.tyonjohtajanumero.isEmpty()) {
						CargoBookManager.TyonumeroEntry tne = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
						cb.tyonumeroID = tne.ID;
						cb.hinnastosektori = tne.Sektori;
						cb.tyomaaNimi = tne.TyoNimi;
						cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);
					} else {
						cb.tyonumeroID = -1;
						 cb.hinnastosektori = "KY";
						 cb.tyomaaNimi = "";
						 cb.tyonjohtajaNimi = "";
					}

					Log.d("MainActivity", "TI and CB ready: " + cb);

					// The cargo book is sent before runTrip starts the trip, and the dialog is
					// closed first.
					AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

					dialog.dismiss();
					runTrip(ti, cb);
				} else {

					Toast.makeText(MainActivity.this, (String) getString(R.string.ot_type_must_be_selected), Toast.LENGTH_SHORT).show();

				}
			}
		});

		// This runs after the OK listener is attached, so the automatic performClick in
		// onItemSelected finds a handler.
		if(finalPresetEntries.size()==2) ot_dialog_typespinner.setSelection(1);
		dialog.show();
	}

	public void onEndShiftClicked(View view) {
		final ShiftState ss = ShiftStatistics.getInstance(this).getShiftInfo();
		// Seconds since the shift's first trip started. For example, a start 6 h ago gives 21600.
		final long shiftTime = (new Date().getTime()-ss.shiftFirstTripStartTime.getTime())/1000;
		TimeSpan waitTime;

		// Get confirmation first
		if (ss.totalShiftNightTime>=1f) {
			// The minimum is 10 h (36000 s) once night time reaches 1, otherwise 8 h (28800 s).
			// The result is clamped at 0. A 6 h day shift shows 7200 s remaining.
			waitTime = new TimeSpan(Math.max((10*60*60)-shiftTime,0));
		} else {
			waitTime = new TimeSpan(Math.max((8*60*60)-shiftTime,0));
		}
		ApeAndroid.showDialog2Input(getString(R.string.confirmation), getString(R.string.end_shift_confirmation_msg, waitTime.toStringDisplay()), this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Send an additional travel only while the minimum billing time has not been reached
				if (ss.totalShiftNightTime>=1f && shiftTime < ((10*60*60)-60)
						|| ss.totalShiftNightTime<1f && shiftTime < ((8*60*60)-60)) {


					// Because of the 60 s margin, a shift within a minute of its minimum sends no
					// extra travel. For example, 28750 s of 28800 sends none, since the limit is
					// 28740.
					TransportInfo ti = new TransportInfo();

					SharedPreferences appPrefs = MainActivity.this.getSharedPreferences("PavementPreFill", MODE_PRIVATE);
					final Calendar cal = Calendar.getInstance();

					CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());

					final CargoBook cb = new CargoBook(true, false);

					cb.id = CargoBook.generateManualId(my_carId, false, false);
					cb.aika = cal.getTime();
					cb.autotyyppi = 0;
					cb.ce_todistusnumero = "";
					cb.koneasemapiiri = "";
					cb.massanimi = "";
					cb.massatunnus = "";
					cb.materiaaliryhma = 1;
					cb.nettopainon = 0;
					cb.nettopainop = 0;
					cb.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
					cb.tilaavapiiri = appPrefs.getString("PreFill.TilaavaPiiri", "");
					cb.tyonumero = appPrefs.getString("PreFill.Tyonumero", "");
					cb.tyonjohtajanumero = appPrefs.getString("PreFill.Tyonjohtaja", "");
					cb.vaakanro = "";
					cb.vaakatilnro = "";
					cb.vaakausaikaleima = cal.getTime();
					cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
					CargoBookManager.TyonumeroEntry tne = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);

					cb.tyonumeroID = tne.ID;
					cb.hinnastosektori = tne.Sektori;
					cb.tyomaaNimi = tne.TyoNimi;
					// Cargo book with zero net cargo for the waiting travel
					AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

					// Send waiting as ot / hw
					TimeSpan twa = new TimeSpan((float) 0);

					// The waiting covers the gap to the minimum. For example, a 9 h night shift is
					// billed 3600 s.
					if (ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalShiftNightTime>=1f) {
						twa = new TimeSpan((10*60*60) - shiftTime);
					} else if (shiftTime < ((8*60*60))) {
						twa = new TimeSpan((8*60*60) - shiftTime);
					}

					log.debug("Ending shift, sending travel with waiting time of " + twa.toStringDisplayLong());

					ti.WaitHours = twa;
					ti.WorkHours = new TimeSpan((float) 0);
					ti.nightTime = 0;
					fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(0, 0);
					ShiftState shift = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo();
					// The billed waiting is also added to the shift's running wait total.
					shift.totalWait += twa.TotalSeconds();
					ti.EndTime = cal.getTime();
					try {
						// Do not recalculate waiting price for empty travel or for other transport types ...
						PriceCalculator.getInstance().reCalculate = false;
						final PriceBreakdown pb = PriceCalculator.getInstance().getPrice(ti, PriceCalculator.PricingMethod.Time, false);
					//Send empty travel only by hours.
						pb.RateUnit = "€/h";

					log.info(String.format("Total wait price: %.2f", pb.WaitingPrice));
					log.info(String.format("Total hourwork price: %.2f", pb.HourworkPrice));


					// The manual cargo book id links this travel to the cargo book sent above.
					RapeTravel t = new RapeTravel(cb.id, ti.DepartTime, ti.EndTime, getApplicationContext());

					t.setBailTime(0);
					t.setCarId(my_carId);
					t.setCarType(fi.dallatra.ape.vehicletype.VehicleType);
					if (ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalShiftNightTime>=1f) {
						t.setComment((String) getString(R.string.min_billing_10h) + " " + twa.toStringDisplay());
					} else {
						t.setComment((String) getString(R.string.min_billing_8h) + " " + twa.toStringDisplay());
					}
					t.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
					t.setDroppedCargounits(0);
					t.setDroppedMassFront(0);
					t.setDroppedMassRear(0);
					t.setMassTotalOnboard(0);
					t.setOrigin(cb.tuotantokausi);
					t.setPrices(pb);
					t.setPricingMethod(pb.RateUnit);
					t.setSector(ti.Sector);
					t.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
					t.setTravelType(ti.TravelType);
					// Empty travel: no trip distances
					t.setTripDistance(0);
					t.setTripDistanceSiirtoajo(0);

					// Empty travel: no trip times
					t.setTripTime((int) 0);
					t.setTripTimeS(0);




					t.setTyonjohtajaNumero(cb.tyonjohtajanumero);
					t.setTyonumeroId(String.valueOf(cb.tyonumeroID));
					// Bail not possible. Unloading not possible either. Loading not possible. Only hourwork, waiting and nightime.
					t.setWaitTime((int) ti.WaitHours.TotalSeconds(), 0);
					t.setWorkTime((int) ti.WorkHours.TotalSeconds(), 0);
					t.setNightTime((int) ti.nightTime);
					t.setPriceBreakdown(pb.FullBreakdown);

					AppGlobals.Comm(getApplicationContext()).sendTravelEvent(t);


				} catch (Exception e ) {
					e.printStackTrace();
				}

}
				else {
					log.debug("Minimum daily wage reached, not sending additional travel");
				}



				// Ending and immediately starting a shift resets the statistics. This happens
				// whether or not the extra travel was sent, and even if sending threw.
				ShiftStatistics.getInstance(MainActivity.this).endShift();
				ShiftStatistics.getInstance(MainActivity.this).startShift();

				// Disabled so the same shift cannot be ended twice from this screen.
				findViewById(R.id.main_end_shift).setEnabled(false);
			}
		});
	}

	/**
	 * Stops the running location service, if any, and starts a new one.
	 */
	private void restartLocationService() {
		// Distances and the last fix time are written before stopService, while the static fields
		// still hold the current values.
		AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevNonProfit",ApeLocationService.nonProfitDistance).apply();
		AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevTotal",ApeLocationService.totalDistance).apply();
		AppGlobals.appPrefs(getApplicationContext()).edit().putLong("prevLocMillis",ApeLocationService.lastLocationMillis).apply();

		log.debug("Saving distances... nonprofit: " + ApeLocationService.nonProfitDistance + ", total: " + ApeLocationService.totalDistance);

		// Position is saved only when a fix exists. Otherwise the earlier prevLat/prevLon stay in
		// place.
		if (ApeLocationService.currentLocation!=null) {
			AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevLat", (float) ApeLocationService.currentLocation.getLatitude()).apply();
			AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("prevLon", (float) ApeLocationService.currentLocation.getLongitude()).apply();
			log.debug("Save last position [" + ApeLocationService.currentLocation.getLatitude() + ", " + ApeLocationService.currentLocation.getLongitude()+"] before restarting location service");
		}
		if (locationIntent!=null) {
			MainActivity.this.stopService(locationIntent);
		}
		locationIntent = new Intent(this, ApeLocationService.class);
		// From Android O on, services started this way must use startForegroundService, and the
		// service then has to call startForeground promptly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			MainActivity.this.startForegroundService(locationIntent);
		} else {
			MainActivity.this.startService(locationIntent);
		}
	}

	/**
	 * Regional config write. JSON errors are logged, not rethrown.
	 */
	public void updateConf (String key, Object value) {
		try {
			RegionalManager.getInstance(getApplicationContext()).putValue(key, value);
		} catch (JSONException e) {
			log.error("Error inserting conf value!");
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides main screen controls from sub-region flags. optBoolean treats a missing key
	 * as false.
	 */
	public void setLayoutByRegion () {
		JSONObject subRegionJSON = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		// Either factory wait flag shows the manual factory wait button.
		if (subRegionJSON.optBoolean("FactoryWait") || subRegionJSON.optBoolean("FactoryWaitNew")) {
			findViewById(R.id.main_manualfactorywait).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_manualfactorywait).setVisibility(View.INVISIBLE);
		}
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Tuntitakuu")) {
			hourWarrantyButton.setVisibility(View.VISIBLE);
		} else {
			hourWarrantyButton.setVisibility(View.INVISIBLE);
		}
		// OmavastuuOdotus takes precedence over OdotusnappiMain. When both are set, the wait
		// button keeps its current visibility.
		if (subRegionJSON.optBoolean("OmavastuuOdotus")) {
			ovButton.setVisibility(View.VISIBLE);
			ovText.setVisibility(View.VISIBLE);
			// ovTime is stored in seconds and defaults to 0.
			ovText.setText(TimeSpan.FromSeconds(AppGlobals.appPrefs(getApplicationContext()).getFloat("ovTime",0)).toStringDisplay());
		} else if (subRegionJSON.optBoolean("OdotusnappiMain")) {
			ovButton.setVisibility(View.INVISIBLE);
			waitButton.setVisibility(View.VISIBLE);
			ovText.setVisibility(View.VISIBLE);
			ovText.setText(TimeSpan.FromSeconds(ShiftStatistics.getInstance(this).getShiftInfo().totalWait).toStringDisplay());
			// In debug mode, each tap on the text adds 60 s to the shift wait total.
			if (AppGlobals.Conf.optBoolean("debugMode")) {
				ovText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalWait += 60;
					}
				});
			}
		} else {
			ovButton.setVisibility(View.INVISIBLE);
			waitButton.setVisibility(View.INVISIBLE);
			ovText.setVisibility(View.INVISIBLE);
		}
		if (subRegionJSON.optBoolean("disablePaluukuorma")) {
			findViewById(R.id.main_paluukuorma).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.main_paluukuorma).setVisibility(View.VISIBLE);
		}
		// Enable main page hour work button for regions given the alternatives
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("enableMainHourWorkButton")) {
			findViewById(R.id.main_othertransport2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_othertransport2).setVisibility(View.GONE);
		}
		// Enable main page end shift button for regions given the alternatives
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("enableMainEndShiftButton")) {
			findViewById(R.id.main_end_shift).setVisibility(View.VISIBLE);
			hourWarrantyButton.setVisibility(View.GONE);
		} else {
			findViewById(R.id.main_end_shift).setVisibility(View.GONE);

		}
		if (subRegionJSON.optBoolean("OdotusnappiMain")) {
			ovText.setText(TimeSpan.FromSeconds(ShiftStatistics.getInstance(this).getShiftInfo().totalWait).toStringDisplay());
		}

	}

}
