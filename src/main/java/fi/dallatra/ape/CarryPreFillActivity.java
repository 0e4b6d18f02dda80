/*
 * Collects the area, work site and foreman of a carry trip, plus its carry type, pricing type and
 * extra switches, and either returns them to the calling activity or, for manual contract carry,
 * prices the trip and sends it directly. onCreate binds the views first, then
 * populateSelectionLists restores the last saved choices from SharedPreferences (after
 * checkIfDeactivated has pruned them), then populateCarryRegionals labels or hides the radios and
 * switches from the sub-region JSON. onOKClicked validates the selections; if the region has
 * InputContractCarryManually set and pricing is not time based, it opens an input dialog, builds a
 * CargoBook and a RapeTravel, shows a confirmation dialog and sends both. Otherwise it saves the
 * choices to preferences and finishes with RESULT_OK and an Intent holding the RESULT_ extras.
 */
package fi.dallatra.ape;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CarryPreFillActivity extends SQLiteSelectBaseActivity
{
	/**
	 * Preferences file holding the last area, work site and foreman; its keys are the same strings
	 * as the matching RESULT_ constants, so a stored key and a returned extra share one name.
	 */
	private static final String SP_FILE = "CarryPreFill";

	// Return data information:
	public static final String RESULT_TILAAVA_PIIRI	 	= "PreFill.TilaavaPiiri";
	public static final String RESULT_TILAAVA_PIIRI_TEXT= "PreFill.TilaavaPiiriT";
	public static final String RESULT_TILAAVA_TYONUMERO = "PreFill.Tyonumero";
	public static final String RESULT_TILAAVA_TYONUMERO_TEXT = "PreFill.TyonumeroT";
	public static final String RESULT_CARRY_TYPE		= "PreFill.CarryType";
	public static final String RESULT_CARRY_SUBTYPE		= "PreFill.CarrySubType";
	public static final String RESULT_EXTRA_TYPE_SELECTED = "Prefill.ExtraType";
	public static final String RESULT_CARRY_EXTRAFLAGS	= "PreFill.CarryExtras";
	public static final String RESULT_TILAAVA_TYONJOHTAJA = "PreFill.Tyonjohtaja";
	public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT = "PreFill.TyonjohtajaT";
	
	public static final String RESULT_CARRY_PRICING_TIMEBASED = "PreFill.CarryTimeBased";

	// Bit flags in result extraflags:
	public static final int EXTRA1 = 1;
	public static final int EXTRA2 = 2;
	public static final int EXTRA3 = 4;
	
	private Logger log;
	
	private SharedPreferences prefs;
	
	// Work site area, selected work site and the foreman
	private TextView spTilaavaPiiri;
	private TextView spTyonumero;
	private TextView spTyonjohtaja;
	
	private RadioButton rbType[]; // Carry type
	/**
	 * -1 means no carry type chosen yet and fails the check in onOKClicked; onCreate may preset it
	 * to 2 when the type section is hidden, and onOKClicked overwrites it only when a type radio
	 * is checked.
	 */
	private int selectedTravelType = -1;
	/**
	 * Set true only by the third type radio, which otherwise gives the same travel type 4 as the
	 * second one.
	 */
	private boolean selectedExtraTravelType = false;
	
	private RadioButton rbPricing[]; // Pricing type
	/**
	 * Decided in onOKClicked from the pricing radios and then possibly overridden by the price
	 * calculation routine; it also chooses between the manual dialog and the plain result.
	 */
	private boolean carryPricingIsTimedBased = false;
	/**
	 * -1 means no pricing chosen; onCreate presets it to 1 when the region has no pricing options,
	 * so validation passes with no radio checked.
	 */
	private int selectedTravelSubType = -1;
	
	private Switch cbExtra[];
	/**
	 * Rebuilt from the switches on each successful OK click.
	 */
	private int selectedExtras = 0;

	/**
	 * Must be assigned before populateCarryRegionals runs, because that method disables it when
	 * regional settings are missing.
	 */
	private Button btnStart;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		log = LogManager.getLogger("CarryPreFill");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_carry_prefill);
		ApeUtil.onActivityCreateSetTheme(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// MODE_PRIVATE keeps the file readable only by this app; every read and write of the saved
		// choices goes through this object.
		prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
		
		spTilaavaPiiri 	= (TextView) findViewById(R.id.prefill_tilaavapiiri);
		spTyonumero 	= (TextView) findViewById(R.id.prefill_tyonumero);
		spTyonjohtaja 	= (TextView) findViewById(R.id.prefill_tyonjohtaja);
		
		btnStart		= (Button) findViewById(R.id.prefill_okbutton);
		
		rbType 		= new RadioButton[3];
		rbType[0]	= (RadioButton) findViewById(R.id.prefill_carry_type1);
		rbType[1]	= (RadioButton) findViewById(R.id.prefill_carry_type2);
		rbType[2]	= (RadioButton) findViewById(R.id.prefill_carry_type3);

		rbPricing 		= new RadioButton[3];
		rbPricing[0]	= (RadioButton) findViewById(R.id.prefill_carry_pricing1);
		rbPricing[1]	= (RadioButton) findViewById(R.id.prefill_carry_pricing2);
		rbPricing[2]	= (RadioButton) findViewById(R.id.prefill_carry_pricing3);
		
		cbExtra		= new Switch[3];
		cbExtra[0]	= (Switch) findViewById(R.id.prefill_carry_extra1);
		cbExtra[1]	= (Switch) findViewById(R.id.prefill_carry_extra2);
		cbExtra[2]	= (Switch) findViewById(R.id.prefill_carry_extra3);
		
		// populateSelectionLists runs first so stale saved keys are pruned and restored before the
		// regional labels are applied.
		populateSelectionLists();
		populateCarryRegionals();
		// populateCarryRegionals has already shown the missing-settings toast; returning here
		// keeps the isNull calls below from running on a null object.
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON() == null) return;
		
		// With no label for the first type, the whole type section is hidden and the type is fixed
		// to 2, the same value the first radio gives.
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("KS.Type1"))
		{
			selectedTravelType = 2;
			findViewById(R.id.prefill_carry_type_title).setVisibility(View.GONE);
			findViewById(R.id.prefill_carry_type_radios).setVisibility(View.GONE);
		}
		
		// With no first pricing label the pricing section is hidden and subtype 1 is preset;
		// carryPricingIsTimedBased keeps its default false because no pricing radio can be
		// checked.
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("KS.Pricing1")) {
			selectedTravelSubType = 1;
			findViewById(R.id.prefill_carry_pricing_title).setVisibility(View.GONE);
			findViewById(R.id.prefill_carry_pricing_radios).setVisibility(View.GONE);
		}
		
		// Only the section title is hidden here; each unlabeled switch is already hidden by
		// populateCarryRegionals.
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("KS.Check1")) {
			findViewById(R.id.prefill_carry_extra_title).setVisibility(View.GONE);
		}

	}
	
	protected void populateSelectionLists() {

		// The area list drives the other two lists: a new area clears the work site and foreman
		// and rebinds both lists to that area's key.
		bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
			public void itemSelected(TextView view, String key, String value) {
				// Work site selection is dependent on location selection;
				// ie. empty the foreman and work site values if location is
				// changed and bind the work site list view so that it will
				// use the location selected:
				spTyonumero.setTag(null);
				spTyonumero.setText("");
				spTyonjohtaja.setTag(null);
				spTyonjohtaja.setText("");
				bindTyonumeroListView(spTyonumero, key);
				bindTyonjohtajaListView(spTyonjohtaja, key);
			}
		});
		
		// Must run before the reads below so that keys it removed come back as the defaults "" and
		// null.
		checkIfDeactivated();

		// Rebinds the dependent lists to the stored area; with nothing stored they are bound with
		// an empty key.
		bindTyonumeroListView(spTyonumero, prefs.getString("PreFill.TilaavaPiiri", ""));
		bindTyonjohtajaListView(spTyonjohtaja, prefs.getString("PreFill.TilaavaPiiri", ""));
		
		spTilaavaPiiri.setText(prefs.getString("PreFill.TilaavaPiiriT", ""));
		spTyonumero.setText(prefs.getString("PreFill.TyonumeroT", ""));
		spTyonjohtaja.setText(prefs.getString("PreFill.TyonjohtajaT", ""));
		
		// Restores tags from the same keys that onOKClicked saves, so a previous selection counts
		// as filled and can be submitted unchanged.
		spTilaavaPiiri.setTag(prefs.getString("PreFill.TilaavaPiiri", null));
		spTyonumero.setTag(prefs.getString("PreFill.Tyonumero", null));
		spTyonjohtaja.setTag(prefs.getString("PreFill.Tyonjohtaja", null));
		
		Button btn = (Button) findViewById(R.id.prefill_carry_button);

		// Toggle: when all three fields are set it clears them all; otherwise it puts back the
		// saved values and rebinds the dependent lists to the saved area, e.g. after a clear a
		// second press restores the previous trip's selections.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((spTilaavaPiiri.getTag() != null) && (spTyonumero.getTag() != null) && (spTyonjohtaja.getTag() != null)) {
					spTilaavaPiiri.setTag(null);
					spTyonumero.setTag(null);
					spTyonjohtaja.setTag(null);
					spTilaavaPiiri.setText("");
					spTyonumero.setText("");
					spTyonjohtaja.setText("");
				} else {
					spTilaavaPiiri.setTag(prefs.getString("PreFill.TilaavaPiiri", null));
					spTyonumero.setTag(prefs.getString("PreFill.Tyonumero", null));
					spTyonjohtaja.setTag(prefs.getString("PreFill.Tyonjohtaja", null));
					spTilaavaPiiri.setText(prefs.getString("PreFill.TilaavaPiiriT", ""));
					spTyonumero.setText(prefs.getString("PreFill.TyonumeroT", ""));
					spTyonjohtaja.setText(prefs.getString("PreFill.TyonjohtajaT", ""));
					bindTyonumeroListView(spTyonumero, prefs.getString(
							"PreFill.TilaavaPiiri", ""));
					bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(
							"PreFill.TilaavaPiiri", ""));
				}
			}
		});
	}
	
	/**
	 * Labels each radio and switch from keys KS.Type1..3, KS.Pricing1..3 and KS.Check1..3 of the
	 * sub-region JSON, hiding any control whose key is absent.
	 */
	protected void populateCarryRegionals() {
		JSONObject reg = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		if(reg == null)
		{
			Toast.makeText(getApplicationContext(), R.string.regional_settings_missing, Toast.LENGTH_LONG).show();
			btnStart.setEnabled(false);
			return;
		}
		
		log.debug(reg);
		
		try
		{
			// getString throws when "KS" is missing; the catch below then logs it and the loop
			// never runs, leaving the layout's own labels visible.
			setTitle(reg.getString("KS"));
			
			// Runs for n = 1 to 3 to match the three-element arrays; the length checks keep the
			// index inside any array that is shorter.
			for(int i = 0; i < 3; i++)
			{
				int n = i+1;
				if(i < rbType.length) {
				if(reg.has("KS.Type" + n)) {
					rbType[i].setText(reg.getString("KS.Type" + n));
				} else {
					rbType[i].setVisibility(View.GONE);
				}
				}
				
				if(i < rbPricing.length) {
				if(reg.has("KS.Pricing" + n)) {
					rbPricing[i].setText(reg.getString("KS.Pricing" + n));
				} else {
					rbPricing[i].setVisibility(View.GONE);
				}
				}
				
				if(i < cbExtra.length) {
				if(reg.has("KS.Check" + n)) {
					cbExtra[i].setText(reg.getString("KS.Check" + n));
				} else {
					cbExtra[i].setVisibility(View.GONE);
				}
				}
			}
		}
		catch(Exception e)
		{
			log.error("populateCarryRegionals", e);
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_carry_prefill, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Toggling the menu item switches the foreman list between all foremen and those of the
		// chosen area.
		if (id == R.id.action_displayalltargetpersons)
		{
			item.setChecked(!item.isChecked());
			if(item.isChecked())
				bindTyonjohtajaListView(spTyonjohtaja);
			else
				bindTyonjohtajaListView(spTyonjohtaja, "" + spTilaavaPiiri.getTag());
			return true;
		}
		if (id == android.R.id.home) { // Up button
			// The Up button cancels, so the caller gets no selection data.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the checked radios to numeric codes, validates, and then takes the manual-entry path or
	 * returns the selections to the caller.
	 */
	public void onOKClicked(View v)
	{
		// Collect selected radio buttons'n'checkboxes
		selectedExtraTravelType = false;
		// First type gives 2, second gives 4, third gives 4 with the extra flag; if none is
		// checked the earlier value of selectedTravelType is kept.
		if (rbType[0].isChecked()) {
			selectedTravelType = 2;
		} else if (rbType[1].isChecked()) {
			selectedTravelType = 4;
		} else if (rbType[2].isChecked()) {
			selectedTravelType = 4;
			selectedExtraTravelType = true;
		}
		
		// First pricing radio gives subtype 1 and time-based pricing; second and third give
		// subtypes 2 and 3 with distance pricing.
		if (rbPricing[0].isChecked()) {
			carryPricingIsTimedBased = true;
			selectedTravelSubType = 1;
		} else if (rbPricing[1].isChecked()) {
			carryPricingIsTimedBased = false;
			selectedTravelSubType = 2;
		} else if (rbPricing[2].isChecked()) {
			carryPricingIsTimedBased = false;
			selectedTravelSubType = 3;
		}
		
		// Some price calculation routines use a different time based pricing selection
		try {
		// Only the time-based flag is overridden; the subtype chosen above stays. For routine 17
		// the first pricing radio becomes distance based and the second time based; for routine 18
		// the flag follows only whether the second type radio is checked.
		if(PriceCalculator.getInstance().getPriceCalcRoutine() == 17) 
			{
				if (rbPricing[0].isChecked()) {
					carryPricingIsTimedBased = false;
				} else if (rbPricing[1].isChecked()) {
					carryPricingIsTimedBased = true;
				}
			} 
		else if(PriceCalculator.getInstance().getPriceCalcRoutine() == 18) 
			{
				if (rbType[1].isChecked()) {
					carryPricingIsTimedBased = true;
				} else {
					carryPricingIsTimedBased = false;
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
		
		// Area, work site and foreman are checked before the carry type and subtype, so only one
		// toast appears per click.
		if ((spTilaavaPiiri.getTag() == null) || (spTyonumero.getTag() == null) || (spTyonjohtaja.getTag() == null)) {
			Toast.makeText(getApplicationContext(), R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();			
		} else {
			if (selectedTravelType == -1 || selectedTravelSubType == -1) { // Selecting carry type and subtype is mandatory
				Toast.makeText(getApplicationContext(), R.string.carry_fields_must_be_selected, Toast.LENGTH_LONG).show();					
			} else {
				
				selectedExtras = 0; // Collect checkbox selections as bits on this integer
				if (cbExtra[0].isChecked()) selectedExtras |= EXTRA1;
				if (cbExtra[1].isChecked()) selectedExtras |= EXTRA2;
				if (cbExtra[2].isChecked()) selectedExtras |= EXTRA3;
				
				log.debug("Carry selections by user:");
				log.debug("TravelType: " + selectedTravelType);
				log.debug("carryPricingIsTimedBased: " + carryPricingIsTimedBased);
				log.debug("selectedTravelSubType: " + selectedTravelSubType);
				log.debug("selectedExtras: " + selectedExtras);
				
				// Manual entry is offered only for distance pricing; time-based pricing always
				// goes to the result branch.
				if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("InputContractCarryManually") && carryPricingIsTimedBased == false) {
					// Manual entry of a distance based carry trip
					final Dialog inputdialog = new Dialog(this);
					inputdialog.setContentView(R.layout.dialog_carry_manual);
					// Not cancelable, so the dialog closes only through its buttons or after a
					// successful send.
					inputdialog.setCancelable(false);
					inputdialog.setTitle(getString(R.string.carry_trip_info));
					final CheckBox massOnBoard = (CheckBox)inputdialog.findViewById(R.id.dialog_carry_manual_mass_check);
					final EditText machines = (EditText)inputdialog.findViewById(R.id.dialog_carry_manual_machinecount);
					final EditText km = (EditText)inputdialog.findViewById(R.id.dialog_carry_manual_km);
					final EditText comment = (EditText)inputdialog.findViewById(R.id.dialog_carry_manual_comment);
					Button inputdialog_ok = (Button)inputdialog.findViewById(R.id.dialog_carry_manual_ok);
					
					Button inputdialog_cancel = (Button)inputdialog.findViewById(R.id.dialog_carry_manual_cancel);
					inputdialog_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							inputdialog.cancel();
						}});

					inputdialog_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Kilometres and machine count must both be filled and the count above
							// zero; otherwise the toast below is shown and the dialog stays open
							// for correction.
							if(km.getText().toString().trim().isEmpty() == false && machines.getText().toString().trim().isEmpty() == false && Integer.valueOf(machines.getText().toString()) > 0) {
								Calendar cal = Calendar.getInstance();
								// Created on each OK press and used only to look up the work site
								// and foreman names below.
								CargoBookManager cbman = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
								final TransportInfo ti = new TransportInfo();
								ti.TravelType = selectedTravelType;
								ti.TravelTypeExtra = false;
								ti.CarryTripIsTimeBased = false; // On manual entry contract carry trips, ALWAYS distance based
								ti.te.setSiirtoSubType = selectedTravelSubType;
								ti.te.setIsErikoisAjo = false;
								ti.te.totalKonePudotukset = Integer.valueOf(machines.getText().toString());
								ti.te.lastStopKonePudotukset = 0;
								// Mass trip and wait totals come from the current shift's
								// statistics rather than from this dialog.
								ti.massTripsTotal = ShiftStatistics.getInstance(CarryPreFillActivity.this).getShiftInfo().totalMassTravels;
								ti.waitTotal = ShiftStatistics.getInstance(CarryPreFillActivity.this).getShiftInfo().totalMassWait;
								
								final CargoBook cb = new CargoBook(true, true);
								cb.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, true, false);
								// Takes whatever departure time the new TransportInfo holds;
								// nothing in this method sets it.
								cb.aika = ti.DepartTime;
								cb.autotyyppi = 0;
								cb.ce_todistusnumero = "";
								cb.koneasemapiiri = "0";
								cb.massanimi = "";
								cb.massatunnus = getString(R.string.carry_trip_allcaps);
								cb.materiaaliryhma = 0;
								cb.nettopainon = 0;
								cb.nettopainop = 0;
								cb.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
								cb.tilaavapiiri = spTilaavaPiiri.getTag().toString();
								cb.tyonumero = spTyonumero.getTag().toString();
								cb.vaakanro = "0";
								cb.vaakatilnro = "";
								cb.vaakausaikaleima = ti.DepartTime;
								// The current year as text; it is the key for the work site lookup
								// below and is also passed as the travel event's origin.
								cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
								cb.tyonjohtajanumero = spTyonjohtaja.getTag().toString();
								
								// Finds the work site by year, area and work site number and
								// copies its ID, sector and name onto the cargo book.
								CargoBookManager.TyonumeroEntry tyonumero = cbman.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
								cb.tyonumeroID = tyonumero.ID;
								cb.hinnastosektori = tyonumero.Sektori;
								cb.tyomaaNimi = tyonumero.TyoNimi;
								cb.tyonjohtajaNimi = cbman.getTyonjohtajaNimi(cb.tyonjohtajanumero);
								log.debug("TI and CB ready: " + cb);
								// The mass checkbox chooses the pricing sector, SU2 with mass on
								// board and SU without; the confirmation shows the same choice as
								// yes or no.
								if(massOnBoard.isChecked()) {
									ti.Sector = "SU2";
								} else {
									ti.Sector = "SU";
								}
								ti.VehicleType = cb.autotyyppi;
								ti.DistanceS = Integer.valueOf(km.getText().toString());
								// The travel event carries the cargo book's generated id, which
								// links the two records sent on confirmation.
								final RapeTravel rt= new RapeTravel(cb.id, ti.DepartTime, ti.EndTime, getApplicationContext());
								PriceBreakdown pb = null;
								// Any exception from pricing or from filling the travel event shows
								// an error, and nothing is confirmed or sent.
								try {
									// Prices the trip by distance from ti.DistanceS, the entered
									// kilometres.
									pb = PriceCalculator.getInstance().getPrice(ti, PriceCalculator.PricingMethod.Distance, true);
									
									rt.setBailTime(0);
									rt.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
									rt.setCarType(ti.VehicleType);
									rt.setComment(comment.getText().toString());
									rt.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
									rt.setDroppedCargounits(Integer.valueOf(machines.getText().toString()));
									rt.setDroppedMassFront(0);
									rt.setDroppedMassRear(0);
									rt.setMassTotalOnboard(0);
									rt.setOrigin(cb.tuotantokausi);
									rt.setPrices(pb);
									// The pricing method recorded on the event is the rate unit
									// the calculator returned.
									rt.setPricingMethod(pb.RateUnit);
									rt.setSector(ti.Sector);
									rt.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
									rt.setTravelType(ti.TravelType);
									rt.setTripDistance(0);
									// The entered kilometres go into the transfer distance field,
									// while the ordinary trip distance stays 0.
									rt.setTripDistanceSiirtoajo(Integer.valueOf(km.getText().toString()));
									rt.setTripTime(0);
									rt.setTripTimeS(0);
									rt.setTyonjohtajaNumero(String.valueOf(spTyonjohtaja.getTag()));
									rt.setTyonumeroId(String.valueOf(cb.tyonumeroID));
									rt.setWaitTime(0, 0);
									rt.setWorkTime(0, 0);
									rt.setNightTime(0);
									rt.setPriceBreakdown(pb.FullBreakdown);
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), R.string.error_pricecalc, Toast.LENGTH_LONG).show();
									// Returning leaves the input dialog open, so the user can
									// change the values and press OK again.
									return;
								}
			
								// Show confirmation dialog (including price breakdown), ok/cancel
								final Dialog confirmation = new Dialog(CarryPreFillActivity.this);
								confirmation.setContentView(R.layout.dialog_carry_manual_confirmation);
								confirmation.setCancelable(false);
								confirmation.setTitle(getString(R.string.info_confirmation));
			
								Button confirm_ok = (Button)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_ok);
								Button confirm_cancel = (Button)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_cancel);
			
								TextView tilaava = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_tilaava);
								TextView worksite = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_worksite);
								TextView foreman = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_foreman);
								TextView onboard = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_mass);
								TextView num = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_machinecount);
								TextView _km = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_km);
								TextView comm = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_comment);
								TextView priceView = (TextView)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_price);
								// The price row is shown only when the session's privilege string
								// starts with '1'; a null string also hides it.
								if(AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField == null || AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1') { // HINNOIN KATSELU
									((LinearLayout)confirmation.findViewById(R.id.dialog_carry_manual_confirmation_pricerow)).setVisibility(View.GONE);
								}
			
								tilaava.setText(spTilaavaPiiri.getText().toString());
								worksite.setText(spTyonumero.getText().toString());
								foreman.setText(spTyonjohtaja.getText().toString());
								if(massOnBoard.isChecked()) {
									onboard.setText(getString(R.string.yes));
								} else {
									onboard.setText(getString(R.string.no2));
								}
								num.setText(machines.getText().toString());
								_km.setText(km.getText().toString());
								comm.setText(comment.getText().toString());
								// pb cannot be null here, because a null result would already have
								// thrown at pb.RateUnit inside the try above.
								priceView.setText(pb != null ? pb.TotalPrice() : "");
								// The anonymous listener can only capture an effectively final
								// variable, hence this copy of pb.
								final PriceBreakdown finalPb = pb;
								priceView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// A null finalPb opens no breakdown dialog.
										if(finalPb == null) return;
										final Dialog dialog = new Dialog(CarryPreFillActivity.this);
										dialog.setContentView(R.layout.dialog_pricebreakdown);
										dialog.setTitle(getString(R.string.pricebreakdown));
										((TextView)dialog.findViewById(R.id.dialog_pricebreakdown_message)).setText(finalPb.FullBreakdown);

										((Button)dialog.findViewById(R.id.dialog_pricebreakdown_ok)).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												dialog.dismiss();
											}
										});
										dialog.show();
									}
								});
								// Sends the cargo book and then the travel event; the activity
								// finishes only after the user acknowledges the sent message.
								confirm_ok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);
										AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rt);
										
										ApeAndroid.showDialogOk(getString(R.string.carry_trip_info_sent), getString(R.string.carry_trip_info_sent_msg), CarryPreFillActivity.this, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												confirmation.dismiss();
												inputdialog.dismiss();
												// This path never calls setResult and never saves
												// the selections to preferences, so the caller sees
												// Activity's default RESULT_CANCELED with no data.
												CarryPreFillActivity.this.finish();
											}
										});
									}
								});
								confirm_cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Closes only the confirmation; the input dialog stays
										// open with its values.
										confirmation.cancel();
									}
								});
								confirmation.show();
							} else {
								Toast.makeText(CarryPreFillActivity.this, "Syötä kilometrit ja koneiden lukumäärä!", Toast.LENGTH_SHORT).show();
							}
						}});
					
					inputdialog.show();
					
				} else {
				
					// The three tags are non-null here because of the check above, so
					// String.valueOf gives their real keys.
					Intent data = new Intent();
					data.putExtra(RESULT_CARRY_EXTRAFLAGS, selectedExtras);
					data.putExtra(RESULT_CARRY_PRICING_TIMEBASED, carryPricingIsTimedBased);
					data.putExtra(RESULT_CARRY_TYPE, selectedTravelType);
					data.putExtra(RESULT_CARRY_SUBTYPE, selectedTravelSubType);
					data.putExtra(RESULT_EXTRA_TYPE_SELECTED, selectedExtraTravelType);
					data.putExtra(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
					data.putExtra(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
					data.putExtra(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
					// Stores both keys and display texts so populateSelectionLists can restore
					// them next time; a failure is only logged and the result is still returned.
					try {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("PreFill.TilaavaPiiri", String.valueOf(spTilaavaPiiri.getTag()));
						editor.putString("PreFill.Tyonumero", String.valueOf(spTyonumero.getTag()));
						editor.putString("PreFill.Tyonjohtaja", String.valueOf(spTyonjohtaja.getTag()));
						editor.putString("PreFill.TilaavaPiiriT", spTilaavaPiiri.getText().toString());
						editor.putString("PreFill.TyonumeroT", spTyonumero.getText().toString());
						editor.putString("PreFill.TyonjohtajaT", spTyonjohtaja.getText().toString());
						// commit writes synchronously, so the values are stored before finish
						// runs.
						editor.commit();					
					} catch (Exception e) {
						log.error("Save sharedpref memories", e);
					}

					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	/**
	 * Clears all six saved keys unless the stored area still exists in the piirit table with a
	 * tapahtumakoodi other than "D".
	 */
	private void checkIfDeactivated() {
		
		if (prefs.getString("PreFill.TilaavaPiiri", "").isEmpty() == false) {
			// Check if the selected tilaava piiri is still valid!
			SQLiteDatabase db = AppGlobals.Database(
					getApplicationContext()).getDatabase();				
			// The stored area number is passed as a bound parameter of the query.
			Cursor tapahtumakoodi = db
					.rawQuery(
							"SELECT tapahtumakoodi FROM piirit WHERE piirinumero=?",
							new String[] { prefs.getString(
									"PreFill.TilaavaPiiri", "") });
			if (tapahtumakoodi.moveToFirst()) {
				// The first matching row decides; a "D" code removes the area together with the
				// work site and foreman that depend on it.
				if (tapahtumakoodi.getString(0).equals("D")) {
					prefs.edit().remove("PreFill.TilaavaPiiri").commit();
					prefs.edit().remove("PreFill.TilaavaPiiriT").commit();
					prefs.edit().remove("PreFill.Tyonumero").commit();
					prefs.edit().remove("PreFill.TyonumeroT").commit();
					prefs.edit().remove("PreFill.Tyonjohtaja").commit();
					prefs.edit().remove("PreFill.TyonjohtajaT").commit();
				}
			} else {
				// No row for the stored area means the saved selection is dropped.
				prefs.edit().remove("PreFill.TilaavaPiiri").commit();
				prefs.edit().remove("PreFill.TilaavaPiiriT").commit();
				prefs.edit().remove("PreFill.Tyonumero").commit();
				prefs.edit().remove("PreFill.TyonumeroT").commit();
				prefs.edit().remove("PreFill.Tyonjohtaja").commit();
				prefs.edit().remove("PreFill.TyonjohtajaT").commit();
			}
			// The cursor is closed on both branches once the code has been read.
			tapahtumakoodi.close();
		} else { // Remove old info from SP!
			// An empty area key leaves nothing to check, so any leftover work site or foreman
			// values are removed as well.
			prefs.edit().remove("PreFill.TilaavaPiiri").commit();
			prefs.edit().remove("PreFill.TilaavaPiiriT").commit();
			prefs.edit().remove("PreFill.Tyonumero").commit();
			prefs.edit().remove("PreFill.TyonumeroT").commit();
			prefs.edit().remove("PreFill.Tyonjohtaja").commit();
			prefs.edit().remove("PreFill.TyonjohtajaT").commit();
		}
	}

}
