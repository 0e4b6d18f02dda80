/*
 * Shows a form for picking a worksite, ordering district and foreman, plus a carry type, a pricing
 * option and extra switches, all labelled and shown or hidden from the regional sub-region JSON.
 * Each picker keeps its chosen id in its tag and its display name in its text, and a null tag
 * means nothing is chosen. onOKClicked maps the radio choices to travel type, sub-type and
 * time-based flag, checks them, and builds an extras bitmask. Normally it returns these in a
 * result Intent and saves the three picks to SharedPreferences as the next defaults. When the
 * region asks for manual carry input and pricing is distance based, it instead collects km and
 * machine count in a dialog, prices the trip, asks for confirmation and sends a cargo book and a
 * travel event.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.CargoBookManager.TyonumeroEntry;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceCalculator.PricingMethod;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CarryPreFillSimpleActivity extends SQLiteSelectBaseActivity {
	/**
	 * SharedPreferences file holding the last accepted picks; the RESULT_TILAAVA_* constants below
	 * double as its keys.
	 */
	private static final String SP_FILE = "CarryPreFill";
	private Logger log;
	private SharedPreferences prefs;
	
	/**
	 * Extra keys of the result Intent built in onOKClicked.
	 */
	public static final String RESULT_CARRY_PRICING_TIMEBASED = "PreFill.CarryTimeBased";
	public static final String RESULT_CARRY_EXTRAFLAGS = "PreFill.CarryExtras";
	public static final String RESULT_CARRY_TYPE= "PreFill.CarryType";
	public static final String RESULT_CARRY_SUBTYPE= "PreFill.CarrySubType";
	public static final String RESULT_EXTRA_TYPE_SELECTED = "Prefill.ExtraType"; 
	/**
	 * Bit flags, one per extra switch, OR-ed into selectedExtras; for example extras 1 and 3 on
	 * give 1 | 4 = 5, and EXTRA2 is 2.
	 */
	public static final int EXTRA1 = 1;
	
	public static final int EXTRA2 = 1 << 1;
	public static final int EXTRA3 = 1 << 2;
	
	/**
	 * Non-TEXT keys carry the picked ids and are put in both the result and the prefs; TEXT keys
	 * carry display names and go only to the prefs.
	 */
	public static final String RESULT_TILAAVA_PIIRI="PreFill.TilaavaPiiri";
	public static final String RESULT_TILAAVA_PIIRI_TEXT="PreFill.TilaavaPiiriT";
	public static final String RESULT_TILAAVA_TYONUMERO="PreFill.Tyonumero";
	public static final String RESULT_TILAAVA_TYONUMERO_TEXT="PreFill.TyonumeroT";
	public static final String RESULT_TILAAVA_TYONJOHTAJA="PreFill.Tyonjohtaja"; 
	public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT="PreFill.TyonjohtajaT";
	/**
	 * Picker views: tag holds the id or number sent on, text holds what the user sees.
	 */
	private TextView spTilaavaPiiri;
	private TextView spTyonumero;
	private TextView spTyonjohtaja;
	/**
	 * Index 0..2 matches the regional key suffix 1..3 used in populateCarryRegionals, and the
	 * order the radios are read in onOKClicked.
	 */
	private RadioButton[] rbType;
	private RadioButton[] rbPricing;
	private Switch[] cbExtra;
	private Button btnStart;
	
	/**
	 * -1 means not chosen, and onOKClicked refuses to continue while the type or sub-type is still
	 * -1; onCreate presets them when the region offers no choice.
	 */
	private int selectedTravelType = -1;
	private boolean selectedExtraTravelType=false;
	private boolean carryPricingIsTimedBased = false;
	private int selectedTravelSubType = -1; // 1..3 by the selected pricing option
	/**
	 * Bitmask of EXTRA flags, rebuilt on each OK click.
	 */
	private int selectedExtras = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The logger is needed before populateCarryRegionals, which logs the regional JSON.
		log = LogManager.getLogger("CarryPreFill");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carry_prefill_simple);
		ApeUtil.onActivityCreateSetTheme(this);
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Prefs must be open before populateSelectionLists reads the saved defaults.
		prefs = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		
		spTilaavaPiiri = (TextView) findViewById(R.id.prefill_tilaavapiiri);
		spTyonumero = (TextView) findViewById(R.id.prefill_tyonumero);
		spTyonjohtaja = (TextView) findViewById(R.id.prefill_tyonjohtaja);
		
		btnStart = (Button) findViewById(R.id.prefill_okbutton);
		
		rbType = new RadioButton[]{
				(RadioButton) findViewById(R.id.prefill_carry_type1),
				(RadioButton) findViewById(R.id.prefill_carry_type2),
				(RadioButton) findViewById(R.id.prefill_carry_type3)};
		
		rbPricing = new RadioButton[]{
				(RadioButton) findViewById(R.id.prefill_carry_pricing1),
				(RadioButton) findViewById(R.id.prefill_carry_pricing2),
				(RadioButton) findViewById(R.id.prefill_carry_pricing3)};
		
		cbExtra = new Switch[] {
				(Switch) findViewById(R.id.prefill_carry_extra1),
				(Switch) findViewById(R.id.prefill_carry_extra2),
				(Switch) findViewById(R.id.prefill_carry_extra3)};
		
		// Without sub-region JSON the pickers are left unbound; populateCarryRegionals then shows
		// the missing-settings toast and disables the start button, so btnStart must already be
		// found here.
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON() == null) {
			populateCarryRegionals();
			return;
		}
		populateSelectionLists();
		populateCarryRegionals();
		// isNull is also true for an absent key, so with no type options the type is preset to 2,
		// the value the first type radio would give, and the section is hidden so the -1 check in
		// onOKClicked passes.
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("KS.Type1")) { // ei vaihtoehtoja = oletustyyppi
			selectedTravelType=2;
			findViewById(R.id.prefill_carry_type_title).setVisibility(View.GONE);
			findViewById(R.id.prefill_carry_type_radios).setVisibility(View.GONE);
		}
		// Same for pricing: sub-type 1 is preset and carryPricingIsTimedBased keeps its false
		// default unless the price routine overrides it.
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("KS.Pricing1")) { // ei vaihtoehtoja = oletustyyppi
			selectedTravelSubType=1;
			findViewById(R.id.prefill_carry_pricing_title).setVisibility(View.GONE);
			findViewById(R.id.prefill_carry_pricing_radios).setVisibility(View.GONE);
		}
		// Only the title is hidden here; each extra switch without a label is hidden by
		// populateCarryRegionals.
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("KS.Check1")) {
			findViewById(R.id.prefill_carry_extra_title).setVisibility(View.GONE);
		}
	};
	
	/**
	 * Binds the worksite picker to the id ranges from the regional JSON, where optInt yields 0 for
	 * a missing bound, and filters the foreman picker by the saved district; then restores saved
	 * texts and tags.
	 */
	protected void populateSelectionLists() {
				
		bindTyonumeroIdListViewAll(
				spTyonumero, 
				String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin")),
				String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax")),
				String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin2")),
				String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax2")),
				new ISQLiteSelectionListener() {
					@Override
					public void itemSelected(TextView view, String id, String displayName) {
						// The chosen worksite row supplies both the worksite number and its
						// district number, stored as the two tags; the district name comes from
						// piirit, skipping rows with tapahtumakoodi 'D', and is empty when no row
						// matches.
						Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM tyonumerot tn WHERE tn.id=?", new String[]{id}); 
						c.moveToFirst();
						spTyonumero.setTag(c.getString(c.getColumnIndex("tyonumero")));
						spTilaavaPiiri.setTag(c.getString(c.getColumnIndex("piirinumero")));
						Cursor cPiiri = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?",
								new String[]{String.valueOf(spTilaavaPiiri.getTag())});
						spTilaavaPiiri.setText(cPiiri.moveToFirst() ? cPiiri.getString(0) : "");
						cPiiri.close();
						// The old foreman is cleared and the list rebound to the new district, so
						// a foreman chosen for another district cannot stay selected.
						spTyonjohtaja.setTag(null); // clear
						spTyonjohtaja.setText("");
						bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag()+"");
						c.close();
					}
				});
		
		// An empty district when nothing was saved.
		bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
		
		spTilaavaPiiri.setText(prefs.getString(RESULT_TILAAVA_PIIRI_TEXT, ""));
		spTyonumero.setText(prefs.getString(RESULT_TILAAVA_TYONUMERO_TEXT, ""));
		spTyonjohtaja.setText(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, ""));
		
		// Null defaults keep a never-saved field unset, so onOKClicked asks for it.
		spTilaavaPiiri.setTag(prefs.getString(RESULT_TILAAVA_PIIRI, null));
		spTyonumero.setTag(prefs.getString(RESULT_TILAAVA_TYONUMERO, null));
		spTyonjohtaja.setTag(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA, null));
		
		// Carry booking button toggles between cleared fields and the saved default values
		Button btnCarry = (Button)findViewById(R.id.prefill_carry_button);
		// If all three tags are set the fields are cleared; otherwise, even when only one or two
		// are set, all three are restored from prefs and the foreman list is refiltered by the
		// saved district.
		btnCarry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spTilaavaPiiri.getTag()!=null && spTyonumero.getTag()!=null && spTyonjohtaja.getTag()!=null) {
					spTilaavaPiiri.setTag(null);
					spTyonumero.setTag(null);
					spTyonjohtaja.setTag(null);
					spTilaavaPiiri.setText("");
					spTyonumero.setText("");
					spTyonjohtaja.setText("");
				} else {
					spTilaavaPiiri.setTag(prefs.getString(RESULT_TILAAVA_PIIRI, null));
					spTyonumero.setTag(prefs.getString(RESULT_TILAAVA_TYONUMERO, null));
					spTyonjohtaja.setTag(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA, null));
					spTilaavaPiiri.setText(prefs.getString(RESULT_TILAAVA_PIIRI_TEXT, ""));
					spTyonumero.setText(prefs.getString(RESULT_TILAAVA_TYONUMERO_TEXT, ""));
					spTyonjohtaja.setText(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, ""));
					bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
				}
			}
		});
	}
	
	/**
	 * Sets the activity title from "KS" and labels or hides each type, pricing and extra widget by
	 * whether "KS.Type", "KS.Pricing" or "KS.Check" with suffix 1..3 exists. getString throws when
	 * "KS" is missing, which skips all labelling and only logs the error.
	 */
	protected void populateCarryRegionals() {
		JSONObject rso = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		
		if (rso==null) {
			Toast.makeText(getApplicationContext(), R.string.regional_settings_missing, Toast.LENGTH_LONG).show();
			btnStart.setEnabled(false);
			return;
		}
		
		log.debug(rso);
		try {
			setTitle(rso.getString("KS"));
		
			// b is the 1-based key suffix; for a = 0 the keys are "KS.Type1", "KS.Pricing1" and
			// "KS.Check1".
			for (int a=0; a<3; a++) {
				int b=a+1;
				// The length guards keep the loop within each array, since the three arrays are
				// indexed independently.
				if (a<rbType.length) {
					if (rso.has("KS.Type"+b)) {
						rbType[a].setText(rso.getString("KS.Type"+b));
					} else {
						rbType[a].setVisibility(View.GONE);
					}
				}
				if (a<rbPricing.length) {
					if (rso.has("KS.Pricing"+b)) {
						rbPricing[a].setText(rso.getString("KS.Pricing"+b));
					} else {
						rbPricing[a].setVisibility(View.GONE);
					}
				}
				if (a<cbExtra.length) {
					if (rso.has("KS.Check"+b)) {
						cbExtra[a].setText(rso.getString("KS.Check"+b));
					} else {
						cbExtra[a].setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) { log.error("populateCarryRegionals", e); }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_carry_prefill, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The item acts as a checkbox: checked lists every foreman, unchecked filters again by the
		// district tag.
		if (id==R.id.action_displayalltargetpersons) {
			item.setChecked(!item.isChecked());
			if (item.isChecked()) {
				bindTyonjohtajaListView(spTyonjohtaja);
			}
			else bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag()+"");
			return true;
		} else if (id==android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Type radio 1 gives travel type 2, radio 2 gives 4, radio 3 gives 4 with the extra-type flag;
	 * with no radio checked the earlier values stay, such as the preset from onCreate.
	 */
	public void onOKClicked(View v) {
		// Check a few fields..
		if (rbType[0].isChecked()) {selectedTravelType=2; selectedExtraTravelType=false;}
		else if (rbType[1].isChecked()) {selectedTravelType=4; selectedExtraTravelType=false;}
		else if (rbType[2].isChecked()) {selectedTravelType=4; selectedExtraTravelType=true;}
		
		// Pricing radio i gives sub-type i + 1, and by default only the first option is time
		// based.
		if (rbPricing[0].isChecked()) {carryPricingIsTimedBased=true;  selectedTravelSubType=1;}
		else if (rbPricing[1].isChecked()) {carryPricingIsTimedBased=false; selectedTravelSubType=2;   } 
		else if (rbPricing[2].isChecked()) {carryPricingIsTimedBased=false;selectedTravelSubType=3; }
		
		try{
			// Price routines 17 and 26 swap the flag for the first two pricing options, so routine
			// 17 with pricing radio 2 gives sub-type 2 and time based; routine 18 makes it depend
			// on the second type radio instead. A failure here only prints and keeps the default
			// mapping.
			if(PriceCalculator.getInstance().getPriceCalcRoutine() == 17 ||PriceCalculator.getInstance().getPriceCalcRoutine() == 26){
				if (rbPricing[0].isChecked()) {carryPricingIsTimedBased=false;}
				else if (rbPricing[1].isChecked()) {carryPricingIsTimedBased=true;} 
			}
			else if(PriceCalculator.getInstance().getPriceCalcRoutine() == 18){
				if(rbType[1].isChecked()) carryPricingIsTimedBased = true;
				else carryPricingIsTimedBased = false; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Pickers are checked before the radios, so only one toast shows per click.
		if (spTilaavaPiiri.getTag()==null||spTyonumero.getTag()==null||spTyonjohtaja.getTag()==null) {
			Toast.makeText(getApplicationContext(), R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedTravelType==-1 || selectedTravelSubType==-1) {
			Toast.makeText(getApplicationContext(), R.string.carry_fields_must_be_selected, Toast.LENGTH_LONG).show();
			return;
		}
		
		// All good
		selectedExtras=0;
		if (cbExtra[0].isChecked()) selectedExtras|=EXTRA1;
		if (cbExtra[1].isChecked()) selectedExtras|=EXTRA2;
		if (cbExtra[2].isChecked()) selectedExtras|=EXTRA3;
		
		log.debug("Carry selections by user:");
		log.debug("TravelType: " + selectedTravelType);
		log.debug("carryPricingIsTimedBased: " + carryPricingIsTimedBased);
		log.debug("selectedTravelSubType: " + selectedTravelSubType);
		log.debug("selectedExtras: " + selectedExtras);
		
		
		// Manual cargo registering with distance based pricing
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("InputContractCarryManually") && !carryPricingIsTimedBased) {

			// Not cancelable, so only its own cancel button or a finished send closes it.
			final Dialog inputdialog = new Dialog(this);
			inputdialog.setContentView(R.layout.dialog_carry_manual);
			inputdialog.setCancelable(false);
			inputdialog.setTitle(getString(R.string.carry_trip_info));
			
			final CheckBox massOnBoard = (CheckBox) inputdialog.findViewById(R.id.dialog_carry_manual_mass_check);
			final EditText machines = (EditText) inputdialog.findViewById(R.id.dialog_carry_manual_machinecount);
			final EditText km = (EditText) inputdialog.findViewById(R.id.dialog_carry_manual_km);
			final EditText comment = (EditText) inputdialog.findViewById(R.id.dialog_carry_manual_comment);
			
			
			final Button btnCancel2 = (Button) inputdialog.findViewById(R.id.dialog_carry_manual_cancel);
			btnCancel2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					inputdialog.cancel();
				}
			});
			final Button btnOK = (Button) inputdialog.findViewById(R.id.dialog_carry_manual_ok);
			btnOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both fields must be filled and the machine count above zero, so "0" is
					// refused and the dialog stays open.
					if (km.getText().toString().trim().isEmpty() || machines.getText().toString().trim().isEmpty() || Integer.valueOf(machines.getText().toString()) <= 0) {
						Toast.makeText(CarryPreFillSimpleActivity.this, "Syötä kilometrit ja koneiden lukumäärä!", Toast.LENGTH_SHORT).show();
						return;
					}
					Calendar c = Calendar.getInstance();
					
					CargoBookManager cm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
					
					// Always priced as a plain, non-time-based carry trip with no extra type; the
					// machine count is the total drop count, and mass trips and waiting come from
					// the current shift statistics.
					final TransportInfo ti = new fi.dallatra.ape.pricecalc.TransportInfo();
					ti.TravelType = selectedTravelType;
					ti.TravelTypeExtra = false;
					ti.CarryTripIsTimeBased = false;
					ti.te.setSiirtoSubType = selectedTravelSubType;
					ti.te.setIsErikoisAjo = false;
					ti.te.totalKonePudotukset = Integer.valueOf(machines.getText().toString());
					ti.te.lastStopKonePudotukset = 0;
					ti.massTripsTotal = ShiftStatistics.getInstance(CarryPreFillSimpleActivity.this).getShiftInfo().totalMassTravels; // main screen mass travels
					ti.waitTotal = ShiftStatistics.getInstance(CarryPreFillSimpleActivity.this).getShiftInfo().totalMassWait + 0 + 0; // + 0 minutes rest + 0 this wait
					
					// A manual cargo book with an id from the car id; mass and scale fields get
					// zero or empty values, while the three picker tags give district, worksite
					// number and foreman, and the production season is the current year.
					final CargoBook cb = new CargoBook(true, true);
					cb.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, true, false);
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
					cb.tuotantokausi = String.valueOf(c.get(Calendar.YEAR));
					cb.tyonjohtajanumero = spTyonjohtaja.getTag().toString();
					
						// These are for display
					TyonumeroEntry twe = cm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
					cb.tyonumeroID = twe.ID;
					cb.hinnastosektori = twe.Sektori;
					cb.tyomaaNimi = twe.TyoNimi;
					cb.tyonjohtajaNimi = cm.getTyonjohtajaNimi(cb.tyonjohtajanumero);
					
					log.debug("TI and CB ready: " + cb);
					
					// Calculate price
					if (massOnBoard.isChecked()) {
						ti.Sector = "SU2";
					} else {
						ti.Sector = "SU";
					}
					ti.VehicleType = cb.autotyyppi;
					ti.DistanceS = Integer.valueOf(km.getText().toString());
					
					// Built from the cargo book id and the trip times in ti, then filled from the
					// price result below.
					RapeTravel rt = new RapeTravel(cb.id, ti.DepartTime, ti.EndTime, getApplicationContext() );
					PriceBreakdown pb = null;
					// If pricing or any setter throws, the error is shown and nothing is sent.
					try {
						// On failure the input dialog stays open with its values, so the user can
						// retry.
						pb = PriceCalculator.getInstance().getPrice(ti, PricingMethod.Distance, true);
											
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
						rt.setPricingMethod(pb.RateUnit);
						rt.setSector(ti.Sector);
						// Coordinates are read from ApeLocationService's static fields at the
						// moment of confirming input.
						rt.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
						rt.setTravelType(ti.TravelType);
						rt.setTripDistance(0);
						rt.setTripDistanceSiirtoajo(Integer.valueOf(km.getText().toString()));
						rt.setTripTime(0);
						rt.setTripTimeS(0);
						rt.setTyonjohtajaNumero(spTyonjohtaja.getTag()+"");
						rt.setTyonumeroId(cb.tyonumeroID+"");
						rt.setWaitTime(0,0);
						rt.setWorkTime(0,0);
						rt.setNightTime(0);
						rt.setPriceBreakdown(pb.FullBreakdown);
					} catch (Exception e) {
						// nothing is confirmed or sent without a price
						Toast.makeText(getApplicationContext(), R.string.error_pricecalc, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Shows the entered values for a last check before anything is sent;
					// cancelling it returns to the still-open input dialog.
					final Dialog confirmation = new Dialog(CarryPreFillSimpleActivity.this);
					confirmation.setContentView(R.layout.dialog_carry_manual_confirmation);
					confirmation.setCancelable(false);
					confirmation.setTitle(getString(R.string.info_confirmation));
					
					Button btnConfOK = (Button) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_ok);
					Button btnConfCancel = (Button) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_cancel);
					TextView confTilaava = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_tilaava);
					TextView confTyonumero = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_worksite);
					TextView confTyonjohtaja = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_foreman);
					TextView confMass = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_mass);
					TextView confMachines = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_machinecount);
					TextView confKm = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_km);
					TextView confComment = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_comment);
					TextView confPrice = (TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_price);
					// price row is shown only with the first privilege bit set
					if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField==null || AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1') {
						LinearLayout priceRow = (LinearLayout) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_pricerow);
						priceRow.setVisibility(View.GONE);
					}
					
					confTilaava.setText(spTilaavaPiiri.getText().toString());
					confTyonumero.setText(spTyonumero.getText().toString());
					confTyonjohtaja.setText(spTyonjohtaja.getText().toString());
					if (massOnBoard.isChecked()) {
						confMass.setText(getString(R.string.yes));
					} else
						confMass.setText(getString(R.string.no2));
					confMachines.setText(machines.getText().toString());
					confKm.setText(km.getText().toString());
					confComment.setText(comment.getText().toString());
					// pb is set at this point, since a failed getPrice returned earlier.
					confPrice.setText(pb == null ? "" : pb.TotalPrice());
					final PriceBreakdown finalPb = pb; // final for inner classes

					// Show pricebreakdown dialog
					confPrice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (finalPb == null) return;
							final Dialog dlg = new Dialog(CarryPreFillSimpleActivity.this);
							dlg.setContentView(R.layout.dialog_pricebreakdown);
							dlg.setTitle(getString(R.string.pricebreakdown));
							TextView bTxt = (TextView) dlg.findViewById(R.id.dialog_pricebreakdown_message);
							bTxt.setText(finalPb.FullBreakdown);
							Button btnok = (Button) dlg.findViewById(R.id.dialog_pricebreakdown_ok);
							btnok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									dlg.dismiss();
								}
							});
							dlg.show();
						}
					});

					final RapeTravel frt = rt; // final for inner class
					// Sends the cargo book before the travel event, then its info dialog's OK
					// closes all three dialogs and finishes without setResult, so the caller gets
					// RESULT_CANCELED and the prefs are not updated on this path.
					btnConfOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);
							AppGlobals.Comm(getApplicationContext()).sendTravelEvent(frt);
							
							ApeAndroid.showDialogOk(getString(R.string.carry_trip_info_sent), getString(R.string.carry_trip_info_sent_msg), CarryPreFillSimpleActivity.this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									confirmation.dismiss();
									inputdialog.dismiss();
									CarryPreFillSimpleActivity.this.finish();
								}
							});
						}
					});
					btnConfCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmation.cancel();
						}
					});
					confirmation.show();

                }
			});
			inputdialog.show();
		} else {
			// Tags are turned to strings with + ""; all three are non-null here after the checks
			// above.
			Intent result = new Intent();
            result.putExtra(RESULT_CARRY_EXTRAFLAGS, selectedExtras);
            result.putExtra(RESULT_CARRY_PRICING_TIMEBASED, carryPricingIsTimedBased);
            result.putExtra(RESULT_CARRY_TYPE, selectedTravelType);
            result.putExtra(RESULT_CARRY_SUBTYPE, selectedTravelSubType);
            result.putExtra(RESULT_EXTRA_TYPE_SELECTED, selectedExtraTravelType);
            result.putExtra(RESULT_TILAAVA_PIIRI, spTilaavaPiiri.getTag() + "");
            result.putExtra(RESULT_TILAAVA_TYONUMERO, spTyonumero.getTag() + "");
            result.putExtra(RESULT_TILAAVA_TYONJOHTAJA, spTyonjohtaja.getTag() + "");

            // Saved with commit so the next opening pre-fills the same picks; a save failure is
            // only logged and the result is still returned.
            try {
                Editor e = prefs.edit();
                e.putString(RESULT_TILAAVA_PIIRI, spTilaavaPiiri.getTag() + "");
                e.putString(RESULT_TILAAVA_TYONUMERO, spTyonumero.getTag() + "");
                e.putString(RESULT_TILAAVA_TYONJOHTAJA, spTyonjohtaja.getTag() + "");
                e.putString(RESULT_TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
                e.putString(RESULT_TILAAVA_TYONUMERO_TEXT, spTyonumero.getText().toString());
                e.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());
                e.commit();
            } catch (Exception e1) {
                log.error("Save sharedpref memories", e1);
            }

            setResult(RESULT_OK, result);
            finish();
		}
	}
}
