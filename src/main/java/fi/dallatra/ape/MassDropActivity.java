/*
 * Records the drop of a carried mass load. It reads a DriveMeter from the launching intent and
 * takes its TransportInfo as `ti`. It picks one of the drivemeter's mass cargobooks, asking in a
 * dialog when there are several, and fills the front and rear amounts and the orderer, worksite
 * and foreman selectors. `calcPrices` refreshes `priceBD` and the price fields whenever the
 * worksite, extras, preset or hourwork conversion changes `ti`. On accept the input is validated,
 * a RapeTravel is built and sent (after a summary dialog for mass-only drives), and the dropped
 * amounts and prices go back as the activity result.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PresetNotFoundException;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceHelper;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.CargoBookListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Relies on the list-binding and selection helpers of its base class to fill the orderer, worksite
 * and foreman views, whose tags hold the selected ids.
 */
public class MassDropActivity extends SQLiteSelectBaseActivity {

	/**
	 * Result extra keys, filled only when the activity finishes with RESULT_OK after a drop has
	 * been sent: front and rear amounts, the dropped cargobook id, the combined mass price and the
	 * contract price.
	 */
	public static final String RESULT_DROPPED_MASS_AMT_F = "MassDrop.DropAmtF";
	public static final String RESULT_DROPPED_MASS_AMT_R = "MassDrop.DropAmtR";
	public static final String RESULT_DROPPED_CARGOBOOK_ID = "MassDrop.CargoBookId";
	public static final String RESULT_MASS_PRICE = "MassDrop.MassPrice";
	public static final String RESULT_URAKKA_PRICE = "MassDrop.UrakkaPrice";

	/**
	 * Mass cargobooks of the drivemeter, set in cargobookSelections; selectedCargobook indexes
	 * into this array.
	 */
	private CargoBook[] cargobooks;	
	/**
	 * TransportInfo of the drivemeter, changed in place by worksite selection, extras and the
	 * hourwork conversion, and then passed to the price calculator.
	 */
	private TransportInfo ti;
	private DriveMeter drivemeter;


	private TextView spTilaavaPiiri;
	private TextView spTyonumero;
	private TextView spTyonjohtaja;
	private EditText etComment;
	private EditText etFront;
	private EditText etRear;
	private TextView tvMassPrice;
	private TextView tvWaitPrice;
	private TextView tvWorkPrice;
	private TextView tvContractPrice;
	private TextView tvTotalPrice;
	private TextView tvCombinedPrice;

	/**
	 * Index of the chosen cargobook; it stays 0 until a pick is made in the multi-cargobook
	 * dialog.
	 */
	private int selectedCargobook;	

	/**
	 * Label right-aligned in 16 columns, a space, value left-aligned in 16 columns, then a
	 * platform newline; for example "Work" gets 12 leading spaces.
	 */
	String FORMAT_LR = "%16s %-16s%n";

	private Logger log;
	private ISQLiteSelectionListener tyonumeroChangedHandler;
	/**
	 * Stays null until the first calcPrices; calcPrices replaces it with an empty breakdown on
	 * failure, so onAcceptClicked can still read its fields.
	 */
	private PriceBreakdown priceBD = null;

	/**
	 * A zero car id means not yet read, so onCreate fills both ids from the session info.
	 */
	private int my_carId = 0; // read on create
	private int my_driverId = 0; // read on create

	/**
	 * Extras priced into TransitExtra and sent with the travel; it can hold the meter-toggle extra
	 * from onCreate and the entry chosen in the extras dialog.
	 */
	private ArrayList<PriceList.ExtraPriceEntry> travelExtras = new ArrayList<PriceList.ExtraPriceEntry>();
	private PriceList.ExtraPriceEntry meterToggleExtra = null;

	private PriceList.ExtraPriceEntry nightTimeExtra = null;

	/**
	 * Travel type and named price as they were at creation, restored by
	 * updateWorksitePriceParameters when the selected worksite is not the special one.
	 */
	private int originalTraveltype;
	private String originalNamedPrice = "";
	private boolean errorMessageShown = false; // To avoid spamming dialogs every time pricecalc is called
	/**
	 * Set after the hourwork conversion; goBack then returns the changed drivemeter instead of
	 * cancelling.
	 */
	private boolean changedToHourwork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mass_drop);
        ApeUtil.onActivityCreateSetTheme(this);

		// Hide price fields unless the first privilege bit is set
		if(AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField == null ||
				AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1') {
			findViewById(R.id.massdrop_title3).setVisibility(View.GONE);
			findViewById(R.id.massdrop_price1).setVisibility(View.GONE);
			findViewById(R.id.massdrop_price2).setVisibility(View.GONE);
			findViewById(R.id.massdrop_price3).setVisibility(View.GONE);
			findViewById(R.id.massdrop_price4).setVisibility(View.GONE);
			findViewById(R.id.massdrop_price5).setVisibility(View.GONE);
		}

		// Setting up the action bar
		ActionBar actionBar = getActionBar();
		// The up arrow reaches onOptionsItemSelected as android.R.id.home, which goes through
		// goBack like the back key.
		actionBar.setDisplayHomeAsUpEnabled(true);

		AppGlobals.initialize(getApplicationContext());
		log = LogManager.getLogger("MassDropActivity");
		log.debug("MassDrop activity opened");

		// The launching intent must carry the DriveMeter as a serializable extra under this key;
		// every later step reads through it.
		drivemeter = (DriveMeter)getIntent().getExtras().getSerializable("fi.dallatra.ape.DriveMeter");
		ti = drivemeter.getTransportInfo();
		// Copies the shift-wide flag into ti before any pricing; the accept path sets the same
		// shift flag after an €/h drop in a region with MeterOnOffToggle.
		ti.meterOnOffExtraCharged = ShiftStatistics.getInstance(this).getShiftInfo().meterOnOffToggleCharged;
		// Snapshot taken before any worksite change can replace the travel type or the named
		// price.
		originalTraveltype = ti.TravelType;
		originalNamedPrice = ti.SelectedNamedPrice;

		spTilaavaPiiri = (TextView)findViewById(R.id.drop_tilaavapiiri);
		spTyonumero = (TextView)findViewById(R.id.drop_tyonumero);
		spTyonjohtaja = (TextView)findViewById(R.id.drop_tyonjohtaja);
		etComment = (EditText)findViewById(R.id.drop_comment);
		tvMassPrice = (TextView)findViewById(R.id.drop_price_mass);
		tvWaitPrice = (TextView)findViewById(R.id.drop_price_wait);
		tvWorkPrice = (TextView)findViewById(R.id.drop_price_work);
		tvContractPrice = (TextView)findViewById(R.id.contractPrice_actual);
		tvTotalPrice = (TextView)findViewById(R.id.drop_price_total);
		tvCombinedPrice = (TextView)findViewById(R.id.drop_price_combined);
		etFront = (EditText)findViewById(R.id.massdrop_frontamount);
		etRear = (EditText)findViewById(R.id.massdrop_rearamount);
		
		// The contract-price row is made visible only for the region numbers listed here; for
		// other regions it keeps its layout visibility.
		int reg = RegionalManager.getInstance(getApplicationContext()).getRegionNumber();
		if(reg == 0 || 
				reg == 7 || 
				reg == 9 || 
				reg == 10 ||
				reg == 11) {
			((TableRow) findViewById(R.id.contractPrice)).setVisibility(View.VISIBLE);
		}

		// The id fields start at 0 in every new instance, so the session values are read on each
		// create.
		if(my_carId == 0) { // authentication data
			my_carId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId;
			my_driverId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId;
		}			
		
		// Worksite selection handler: it first re-reads the sector and TP for the new worksite and
		// only then recalculates with reCalculate set to true, so the new parameters are priced.
		tyonumeroChangedHandler = new ISQLiteSelectionListener() {

			@Override
			public void itemSelected(TextView v, String selectedId, String selectedName) {
		          updateWorksitePriceParameters();
		          calcPrices(true);
			}					
		};

		// Add meterToggle extra if enabled in region and travel has any extra meter is off time
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle")) {
			// The extra is added only when the recorded meter-toggle time is above 60; its label
			// reads "(count unit x description)".
			if(drivemeter.getTransportInfo().te.meterToggleTime > 60) {
				try {
					meterToggleExtra = PriceCalculator.getInstance().handleMeterToggleExtra(ti);
					if (meterToggleExtra != null) {
						travelExtras.add(meterToggleExtra);
						findViewById(R.id.drop_extras_row).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.drop_extras)).setText(String.format("(%d %s x %s)", meterToggleExtra.AddedCount, meterToggleExtra.Unit, meterToggleExtra.Description));
					}
				} catch(Exception e) {e.printStackTrace();}
			}
		}				

		// Check if multiple cargobooks incurred per drivemeter
		cargobookSelections();		
	
		// Calculate prices
		calcPrices(false);

		// When the server cancels the trip, the activity returns result code 2 with the
		// drivemeter. It acknowledges every mass cargobook, and the carry cargobook if there is
		// one, as RetroactivelyAborted, and then closes.
		AppGlobals.Comm(getApplicationContext()).setCancelTripHandler(new IApeCommHandler() {
			@Override
			public void handleCancelTrip() { // server cancelled the trip
				super.handleCancelTrip();

				log.info("[FORCE CANCEL TRIP]");
				Intent res = new Intent();
				res.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
				// The result is set before finish so the caller receives code 2 and the
				// drivemeter.
				MassDropActivity.this.setResult(2, res);
                // Find yet the other cargobooks from drivemeter
                CargoBook cb[] = drivemeter.getMassCargoBooks(MassDropActivity.this.getApplicationContext());
                // loop all and cancel them

                for (int i = 0; i < cb.length; i++) {
                    AppGlobals.Comm(MassDropActivity.this.getApplicationContext()).AckCargobook(cb[i].id, cb[i].tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, cb[i].isManual); // cancel
                }
                // The carry cargobook is acknowledged with the manual flag set to true, whatever
                // its own isManual field holds.
                if(drivemeter.getCarryCargoBook() != null)
                    AppGlobals.Comm(MassDropActivity.this.getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true); // cancel
                MassDropActivity.this.finish();
            }
		} );

		// The change-to-hourwork button is made visible only when PriceHelper.IsMassaOnly accepts
		// the current travel type.
		Button changeButton = (Button)findViewById(R.id.change_to_hourwork_button);
		// Show button, if travel is only MASSA
		if(PriceHelper.IsMassaOnly(ti.TravelType))
			changeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up the selected worksite row by the worksite view's tag and updates ti's sector, TP,
	 * travel type and named price from it. Errors are logged and not rethrown, and the cursor is
	 * closed in finally on both paths.
	 */
	private void updateWorksitePriceParameters() {
		// change sector
		Cursor cursor = null;
		try {
			cursor = AppGlobals.Database(this.getApplicationContext()).getDatabase()
					.rawQuery("SELECT id,hinnastosektori,piirinumero,tyonumero" +
							" FROM tyonumerot WHERE id=?", new String[]{String.valueOf(spTyonumero.getTag())});
			// Only the first matching row is used; with no row ti is left unchanged.
			if (cursor.moveToNext()) {
				// The sector is replaced only when the column is neither NULL nor empty; otherwise
				// the previous sector is kept.
				if (!cursor.isNull(cursor.getColumnIndex("hinnastosektori"))
						&& !cursor.getString(cursor.getColumnIndex("hinnastosektori")).isEmpty())
					ti.Sector = cursor.getString(cursor.getColumnIndex("hinnastosektori"));
				// TP joins the two columns with a dash, for example piirinumero "12" and tyonumero
				// "345" give "12-345".
				ti.TP = cursor.getString(cursor.getColumnIndex("piirinumero")) + "-"
						+ cursor.getString(cursor.getColumnIndex("tyonumero"));
				log.debug("Tyonumero HP vaihto: " + ti.Sector + " " + ti.TP);

				Log.wtf("hourwarranty", "sector: " + ti.Sector);
				// In regions with Tuntitakuu, a KY or TH sector is recorded as the hour-warranty's
				// last travel sector.
				if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Tuntitakuu") &&
						(ti.Sector.equals("KY") || ti.Sector.equals("TH"))) {
					HourWarranty.getInstance().setLastTravelSector(ti.Sector);
				}

				// Check for kymiring
				if(cursor.getString(cursor.getColumnIndex("id")).equals("672534222") && PriceCalculator.getInstance().PriceList().NamedPriceExists("Kymiring", ti.Sector)) {
					// The switch is made only for that worksite id and only when a Kymiring named
					// price exists for the current sector.
					ti.TravelType = 0x41; // Kymiring
					ti.SelectedNamedPrice = "Kymiring";
				}
				else {
					// For any other worksite the originals are restored, which undoes an earlier
					// switch when the user picks a different worksite.
					ti.TravelType = originalTraveltype;
					ti.SelectedNamedPrice = originalNamedPrice;
				}
			}
		} catch (Exception e) {
			log.error("tyonumeroChange", e);
		} finally {
			try {
				if(cursor!= null) {
					cursor.close();
					cursor = null;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * With one cargobook the selectors are filled at once. With several, a dialog is shown and
	 * does not block: onCreate goes on to calcPrices first, and the later tap fills the selectors
	 * without calling calcPrices itself. With none, nothing is filled.
	 */
	protected void cargobookSelections() {				
		
		cargobooks = drivemeter.getMassCargoBooks(this.getApplicationContext());
		if(cargobooks.length == 1) { // just populate
			selectedCargobook = 0;
			populateSelectionLists(selectedCargobook);
		} 
		else if(cargobooks.length > 1) {
			try {
			final Dialog dlg = new Dialog(this);
			dlg.setContentView(R.layout.dialog_multicargobook_selection);
			dlg.setTitle(R.string.multicargobook_drop);			
			ListView lv = (ListView)dlg.findViewById(R.id.dialog_multicargobook_lv);
			lv.setAdapter(new CargoBookListAdapter(cargobooks, this, drivemeter.getCargoUnits()));			
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index,
						long arg3) {
					log.debug("CargoBookSelection onItemClick: " + index);
					// A negative position is ignored and the dialog stays open.
					if(index < 0) return;
					selectedCargobook = index;
					populateSelectionLists(selectedCargobook);
					dlg.dismiss();
				}
			});
			dlg.show();
			} catch(Exception e) {log.error("cargobookSelections initialize", e);}
		}
	}

	/**
	 * Prefills each amount with the smaller of the remaining cargo and the cargobook's net weight;
	 * for example 8000 left in front and a front net weight of 5000 fills 5000.
	 */
	protected void populateSelectionLists(int index) {

		try {
			CargoBook cb = cargobooks[index];
			// fill amount edittexts, do we have anything left?
			etFront.setText(String.valueOf(Math.min(ti.CargoLeftFront, cb.nettopainon)));
			etRear.setText(String.valueOf(Math.min(ti.CargoLeftRear, cb.nettopainop)));
			

			// amounts are fixed for carry travel type
			if((ti.TravelType & 0x40) == 64) {
				etFront.setEnabled(false);
				etRear.setEnabled(false);
			} 
	
				((TextView)findViewById(R.id.massdrop_title1)).setText(getString(R.string.massdrop_title1_masstype, cb.massatunnus));
		
				// set default factories and targets
				// by the obtained cargobook values
				setTilaavaPiiriListViewSelection(spTilaavaPiiri, cb.tilaavapiiri);
	
			// The cargobook's orderer, worksite and foreman are selected before the lists are
			// bound.
			setTyonumeroIdListViewSelection(spTyonumero, cb.tyonumeroID);
	
			setTyonjohtajaListViewSelection(spTyonjohtaja, cb.tyonjohtajanumero);
			
			// Changing the orderer clears the worksite and foreman tags and texts, so old choices
			// fail the all-fields check on accept. It then rebinds both lists filtered by the new
			// orderer id.
			bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
	
				@Override
				public void itemSelected(TextView v, String selectedId, String selectedName) {
					spTyonumero.setTag(null);
					spTyonjohtaja.setTag(null);
					spTyonumero.setText("");
					spTyonjohtaja.setText("");					
					bindTyonumeroIdListView(spTyonumero, selectedId, tyonumeroChangedHandler);
					bindTyonjohtajaListView(spTyonjohtaja, selectedId);
				}					
			});
			// worksite filtered by factory id
			bindTyonumeroIdListView(spTyonumero, cb.tilaavapiiri, tyonumeroChangedHandler);
			// fill managers according to factory
			bindTyonjohtajaListView(spTyonjohtaja, cb.tilaavapiiri);			
	
			// Alkuhintojen laitto
			updateWorksitePriceParameters();					
		}
		catch(Exception e) {
			// Any failure here is only logged, so the selectors may stay partly filled.
			log.error("Error populating listViews", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mass_drop, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The checkable item toggles the foreman list between all foremen and those of the current
		// orderer tag; a null tag is passed as the text "null".
		switch(item.getItemId()) {
			case R.id.action_displayalltargetpersons:
				item.setChecked(!item.isChecked());
				if(item.isChecked()) bindTyonjohtajaListView(spTyonjohtaja);
				else bindTyonjohtajaListView(spTyonjohtaja, "" + spTilaavaPiiri.getTag());
				return true;
			case android.R.id.home:
				goBack();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * After an hourwork conversion the activity returns result code 1 with the drivemeter. Its
	 * WorkHours is reduced by TripTimeM seconds, for example 3600 s of work and a TripTimeM of 900
	 * leave 2700 s. Otherwise it just cancels.
	 */
	private void goBack() {
		if(this.changedToHourwork) {
			// Taking the changed hourwork time into account
			Intent changes = new Intent();
			drivemeter.getTransportInfo().WorkHours = drivemeter.getTransportInfo().WorkHours.Add(
					TimeSpan.FromSeconds(-drivemeter.getTransportInfo().TripTimeM));
			changes.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
			setResult(1, changes);
			finish();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Checks the input in order: extras comment, amounts and selections. It then builds the
	 * RapeTravel, stores the pre-fills and either sends the travel or opens the summary. Every
	 * exception, including the localized validation messages and number parsing errors, ends as a
	 * toast and a log entry, and nothing is sent.
	 */
	public void onAcceptClicked(View v) {
		try {
			// 24-hour format used for the start-time lines added to the breakdown text.
			final SimpleDateFormat fullFormat = new SimpleDateFormat("HH:mm");

			// Set endpoint if not set
            // in normal click, endtime is set in endtype form only when manualOverride=true
			if(! getIntent().getBooleanExtra("manualOverride", false))
				ti.EndTime = new Date();
				
			// Extras require a comment
			if(ti.ExtraHourworkMinutes > 0 || ti.ExtraKilometers > 0) {
				// A comment of at least 4 characters is required once any extra kilometres or
				// minutes are set.
				if(etComment.getText().length() < 4) 
					throw new Exception(getString(R.string.extras_brief_required));				
			}
								
			// If text empty, no mass carried
			if(etFront.getText().length() == 0) etFront.setText("0");
			// Empty fields count as zero so parseInt does not fail on them.
			if(etRear.getText().length() == 0) etRear.setText("0");
			
			// Collect information of the drop
			CargoBook cb = cargobooks[selectedCargobook];
			// Text that is not an integer, such as "12.5", throws NumberFormatException and ends
			// in the toast.
			int droppedMassF = Integer.parseInt(etFront.getText().toString());
			int droppedMassR = Integer.parseInt(etRear.getText().toString());
			// The id and the mass code come from the cargobook chosen by selectedCargobook.
			String droppedId = cb.id;
			String massatunnus = cb.massatunnus;

			log.info("dropMass cargobook id=" + droppedId + " [index " + selectedCargobook + " of " + cargobooks.length + "]");
			log.info("dropMass f=" + droppedMassF + " r=" + droppedMassR + " " + massatunnus + " to selected worksite ID: " + spTyonumero.getTag());
			log.info("selectedTyonjohtaja: " + spTyonjohtaja.getTag());
			
			// Check that dropped amount is possible
			if(droppedMassF > ti.CargoLeftFront)
				throw new Exception(getString(R.string.drop_front_amt_error, ti.CargoLeftFront));
			// An amount equal to the remaining cargo is allowed; only a larger amount aborts, and
			// the message includes the remaining amount.
			if(droppedMassR > ti.CargoLeftRear)
				throw new Exception(getString(R.string.drop_rear_amt_error, ti.CargoLeftRear));
			// If any selectable item not filled, abort transaction
			if(spTilaavaPiiri.getTag() == null || spTyonjohtaja.getTag() == null || spTyonumero.getTag() == null)
				throw new Exception(getString(R.string.all_fields_must_be_filled));				

			// Fill travel
			RapeTravel rt = new RapeTravel(droppedId, ti.DepartTime, ti.EndTime, getApplicationContext());

			// Extras
			priceBD.TransitExtra = 0;
            // TransitExtra is reset to zero before summing, so a retried accept does not add the
            // extras twice; subtotals of 10 and 5 give 15.
            for (PriceList.ExtraPriceEntry xtra : travelExtras)
                priceBD.TransitExtra += xtra.SubTotal();

            // TimeSpan totals are sent as whole seconds.
            rt.setBailTime((int)ti.BailHours.TotalSeconds());
			rt.setCarId(my_carId);
			rt.setCarType(ti.VehicleType);
			rt.setComment(etComment.getText().toString());
			rt.setDriverId(my_driverId);
			// No cargo units are dropped here; only the front and rear mass amounts are sent.
			rt.setDroppedCargounits(0);
			rt.setDroppedMassFront(droppedMassF);
			rt.setDroppedMassRear(droppedMassR);
			// Both front and rear use the cargobook's single mass code as their unit.
			rt.setDroppedMassUnitFront(massatunnus);
			rt.setDroppedMassUnitRear(massatunnus);
			rt.setMassTotalOnboard(ti.getCargoMass());
			rt.setOrigin(cb.tuotantokausi);
			rt.setPrices(priceBD);
			rt.setPricingMethod(priceBD.RateUnit);
			rt.setSector(ti.Sector);
			rt.setSelectedPreset(ti.SelectedNamedPrice);
			// The coordinates are the location service's static values at the moment of accept.
			rt.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
			rt.setTravelType(ti.TravelType);
			rt.setTripDistance(ti.Distance);
			rt.setTripDistanceSiirtoajo(ti.DistanceS);
			rt.setTripTime((int)ti.TripTimeM);
			rt.setTripTimeS((int)ti.TripTimeS);
			rt.setTyonjohtajaNumero((String)spTyonjohtaja.getTag());
			rt.setTyonumeroId(String.valueOf(spTyonumero.getTag()));
			// Primary and secondary waiting times are sent in seconds, and the work times on the
			// next line are sent the same way.
			rt.setWaitTime((int)ti.WaitHours.TotalSeconds(), (int)ti.WaitHours_secondary.TotalSeconds());
			rt.setWorkTime((int)ti.WorkHours.TotalSeconds(), (int)ti.WorkHours_secondary.TotalSeconds());
            rt.setNightTime((int)ti.nightTime);
            // Kilometres are converted to metres (3 becomes 3000); on the next line minutes are
            // converted to seconds (15 becomes 900).
            rt.setExtraDistance(ti.ExtraKilometers * 1000);
			rt.setExtraWorkTime(ti.ExtraHourworkMinutes * 60);
			rt.setExtras(travelExtras);

			// The breakdown text is priceBD.FullBreakdown and a newline, then one FORMAT_LR line
			// for each bail, wait or work start time the drivemeter has.
			StringBuilder timeBD = new StringBuilder();

			timeBD.append(priceBD.FullBreakdown);
			timeBD.append('\n');
			if(drivemeter.getBailStartTime() != null) timeBD.append(String.format(FORMAT_LR, getString(R.string.starttime_bail), fullFormat.format(drivemeter.getBailStartTime())));
			if(drivemeter.getWaitStartTime() != null) timeBD.append(String.format(FORMAT_LR, getString(R.string.starttime_wait), fullFormat.format(drivemeter.getWaitStartTime())));
			if(drivemeter.getWorkStartTime() != null) timeBD.append(String.format(FORMAT_LR, getString(R.string.starttime_work), fullFormat.format(drivemeter.getWorkStartTime())));

			rt.setPriceBreakdown(timeBD.toString());

            // A JSON error is only printed, and the travel is still sent without the serialized
            // parameters.
            try {
				rt.setPriceparamsSerialJSON(ti.toJSONObject()); // Sending the TransportInfo as JSON
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Pavement pre-fills

			SharedPreferences prefs = this.getSharedPreferences("PavementPreFill", 0);
			// Stores the chosen orderer, worksite and foreman under PreFill keys in the
			// PavementPreFill preferences; keys ending in T hold the display text, the others hold
			// ids.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PreFill.TilaavaPiiri", String.valueOf(spTilaavaPiiri.getTag()));

			Cursor cursor = null;
			// The worksite number is read from the database because the view's tag holds the row
			// id.
			cursor = AppGlobals.Database(this.getApplicationContext()).getDatabase()
				.rawQuery("SELECT tyonumero FROM tyonumerot WHERE id = ?", new String[] {String.valueOf(spTyonumero.getTag())});
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                editor.putString("PreFill.Tyonumero", cursor.getString(cursor.getColumnIndex("tyonumero")));
                editor.putString("PreFill.TyonumeroT", spTyonumero.getText().toString());
                Log.d("testiii", "loppu: " + cursor.getString(cursor.getColumnIndex("tyonumero")));
            }
			cursor.close();
            editor.putString("PreFill.Tyonjohtaja", String.valueOf(spTyonjohtaja.getTag()));
			editor.putString("PreFill.TilaavaPiiriT", spTilaavaPiiri.getText().toString());
			editor.putString("PreFill.TyonjohtajaT", spTyonjohtaja.getText().toString());
			// commit writes the preferences synchronously before the travel is sent.
			editor.commit();

			// Test for massonly
			if(drivemeter.isMassOnly()) {
				// For mass-only drives, sending is left to the summary dialog's accept button.
				SummaryDialog(cb, ti, rt, droppedMassF, droppedMassR, droppedId);

			}
			else {
				// send rape travel event and set result
				AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rt);
				// Direct path: the result holds the same extras as the summary dialog's accept
				// button sets.
				Intent res = new Intent();
				res.putExtra(RESULT_DROPPED_MASS_AMT_F, droppedMassF);
				res.putExtra(RESULT_DROPPED_MASS_AMT_R, droppedMassR);
				res.putExtra(RESULT_DROPPED_CARGOBOOK_ID, droppedId);
				// The mass price sent back is the sum of the mass part, the hourwork price and the
				// night price.
				res.putExtra(RESULT_MASS_PRICE, priceBD.MassPart + priceBD.HourworkPrice + priceBD.NightPrice);
				res.putExtra(RESULT_URAKKA_PRICE, priceBD.urakkaPrice);

				setResult(RESULT_OK, res);
                // In MeterOnOffToggle regions, an €/h drop sets the shift flag that onCreate
                // copies into ti.meterOnOffExtraCharged next time.
                if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterOnOffToggle") && priceBD.RateUnit.equals("€/h"))
                    ShiftStatistics.getInstance(this).getShiftInfo().meterOnOffToggleCharged = true;
                finish();
			}

		}
		catch(Exception e) {
			Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			log.error("onAccept", e);
		}
	}

	/**
	 * Full-screen confirmation view of the drop. Accept sends the RapeTravel built in
	 * onAcceptClicked and finishes with the same result as the direct path. Return only closes the
	 * dialog, leaving the activity open so a new accept builds a new travel.
	 */
	public void SummaryDialog(CargoBook cb, TransportInfo ti, RapeTravel rt, int droppedMassF, int droppedMassR, String droppedId) throws JSONException {

		Log.wtf("TRANSPORTINFO", String.valueOf(ti.toJSONObject()));
		Log.wtf("CARGOBOOK", cb.toString());

		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.activity_summary); // load custom xml layout
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		((TextView)d.findViewById(R.id.foreman_name_placeholder)).setText(spTyonjohtaja.getText());
		((TextView)d.findViewById(R.id.work_site_placeholder)).setText(spTyonumero.getText());
		((TextView)d.findViewById(R.id.material_placeholder)).setText(cb.massanimi);
		((TextView)d.findViewById(R.id.material_front)).setText(droppedMassF != 0 ? String.valueOf(droppedMassF) + " KG": "-");
		((TextView)d.findViewById(R.id.material_back)).setText(droppedMassR != 0 ? String.valueOf(droppedMassR) + " KG" : "-");
		((TextView)d.findViewById(R.id.distance_placeholder)).setText(ti.Distance + " KM");
		((TextView)d.findViewById(R.id.unloading_time_placeholder)).setText(String.valueOf(ti.BailHours));
		((TextView)d.findViewById(R.id.waiting_time_placeholder)).setText(String.valueOf(ti.WaitHours));
		((TextView)d.findViewById(R.id.hour_work_placeholder)).setText(String.valueOf(ti.WorkHours));

		// Joins the extras as "description x count" with ", " in between, for example "A x 1, B x
		// 2"; an empty list shows "-".
		StringBuilder extras = new StringBuilder();
		for(int i = 0; i < travelExtras.size(); i++) {
			extras.append(travelExtras.get(i).Description + " x " + travelExtras.get(i).AddedCount);

			Log.wtf("travelExtras", travelExtras.get(i).Description);

			if(i != travelExtras.size()-1)
				extras.append(", ");
		}

		((TextView)d.findViewById(R.id.extras_placeholder)).setText(extras.toString().equals("") ? "-" : extras.toString());

		// The buttons are looked up and wired after show, on the dialog's own content view.
		d.show();

		Button btn = (Button) d.findViewById(R.id.btn_accept);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// send rape travel event and set result
				AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rt);
				// Sending happens only here on the mass-only path, after the user confirms.
				Intent res = new Intent();
				res.putExtra(RESULT_DROPPED_MASS_AMT_F, droppedMassF);
				res.putExtra(RESULT_DROPPED_MASS_AMT_R, droppedMassR);
				res.putExtra(RESULT_DROPPED_CARGOBOOK_ID, droppedId);
				res.putExtra(RESULT_MASS_PRICE, priceBD.MassPart + priceBD.HourworkPrice + priceBD.NightPrice);
				res.putExtra(RESULT_URAKKA_PRICE, priceBD.urakkaPrice);

				setResult(RESULT_OK, res);
                if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterOnOffToggle") && priceBD.RateUnit.equals("€/h"))
                    ShiftStatistics.getInstance(MassDropActivity.this).getShiftInfo().meterOnOffToggleCharged = true;
				// The dialog is closed before finish so it does not outlive the activity.
				d.cancel();
				finish();
			}
		});

		// Returning does not send the travel.
		btn = (Button) d.findViewById(R.id.btn_return_to_main);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.cancel();
			}
		});
	}

	/**
	 * The dialog returns extra kilometres, minutes and an optional extra entry. These are written
	 * to ti, and travelExtras entries whose ExtraField is neither MeterToggleTime nor
	 * MeterToggleKm are removed. Then the label is rebuilt and prices are recalculated with
	 * reCalculate set to true.
	 */
	public void onExtrasClicked(View v) {
		final AskExtrasDialog aed = new AskExtrasDialog(this);
		aed.setListener(new AskExtrasDialog.IOnSetExtrasListener() {

			@Override
			public void handleSetExtras(int extraKMs, int extraMins, PriceList.ExtraPriceEntry xpe) {
				log.debug("stdExtras: " + extraKMs + "km " + extraMins + "min");

				findViewById(R.id.drop_extras_row).setVisibility(View.VISIBLE);

				// Applying
				ti.ExtraHourworkMinutes = extraMins;
				ti.ExtraKilometers = extraKMs;
				// Remove earlier user extras, keep the meter toggle extras
				for(int i = 0; i < travelExtras.size(); i++) {
					if(!travelExtras.get(i).ExtraField.equals("MeterToggleTime") && !travelExtras.get(i).ExtraField.equals("MeterToggleKm"))
						travelExtras.remove(i);
				}
				// The label is rebuilt from scratch, starting with the meter-toggle extra when
				// there is one.
				if(meterToggleExtra != null)
					((TextView)findViewById(R.id.drop_extras)).setText(String.format("(%d %s x %s)", meterToggleExtra.AddedCount, meterToggleExtra.Unit, meterToggleExtra.Description));
				else
					((TextView)findViewById(R.id.drop_extras)).setText("");
				// With an entry the label gets "(+km +min +count x description)", for example "(+5
				// km +10 min +2 x X)"; without one only the km and minutes are appended.
				if(xpe != null) {
					travelExtras.add(xpe);
					((TextView)findViewById(R.id.drop_extras)).append(String.format("(+%d km +%d min +%d x %s)", extraKMs, extraMins, xpe.AddedCount, xpe.Description));
				}
				else {
					((TextView)findViewById(R.id.drop_extras)).append(String.format("(+%d km +%d min)", extraKMs, extraMins));
				}

				// Recalculate
				calcPrices(true);
			}

		});

		aed.show();
	}

	public void onShowPricebreakDown(View w) {

		// Before the first price calculation there is no breakdown, so nothing is shown.
		if(priceBD == null) return;

		final Dialog d = new Dialog(this);
		d.setContentView(R.layout.dialog_pricebreakdown);
		d.setTitle(getString(R.string.pricebreakdown));
		((TextView)d.findViewById(R.id.dialog_pricebreakdown_message)).setText(priceBD.FullBreakdown);
		((Button)d.findViewById(R.id.dialog_pricebreakdown_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	// Separate method for view refreshing and pricecalc
	// If you change anything that affects pricing, this should be called
	private void calcPrices(boolean reCalculate) {
        // Sub-regional - refresh the fixed km pricing

        if(RegionalManager.getInstance(this).getSubRegionJSON().optBoolean("fixedKmRates")) {
            // For fixedKmRates regions, finds the worksite number and then a link row keyed by it,
            // the orderer tag and the selected cargobook's koneasemapiiri. Its km goes into
            // DistanceFixed, or 0.0f when there is no row. This reads cargobooks at
            // selectedCargobook, so the array must be non-empty.
            Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero FROM tyonumerot WHERE id=?",
                    new String[] {String.valueOf(spTyonumero.getTag())});
            if(cursor.moveToFirst()) {
                String tyonumero_id = cursor.getString(cursor.getColumnIndex("tyonumero"));
                Cursor cursor2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM rape_piiri_km_link " +
                                "WHERE tyonumero=? AND piirinumero=? AND koneasema=?",
                        new String[] {tyonumero_id, String.valueOf(spTilaavaPiiri.getTag()),
                                cargobooks[selectedCargobook].koneasemapiiri});
                if(cursor2.moveToFirst())
                    ti.DistanceFixed = cursor2.getFloat(cursor2.getColumnIndex("km"));
                else
                    ti.DistanceFixed = 0.0f;
                cursor2.close();
            }
            cursor.close();
        }

        try {
			// The end time moves to now on every calculation unless the caller set manualOverride.
			if(! getIntent().getBooleanExtra("manualOverride", false))
                ti.EndTime = new Date();
			// The flag is set on the shared calculator just before getPrice. Worksite and extras
			// changes pass true; onCreate, the preset choice and the hourwork conversion pass
			// false.
			AppGlobals.PriceCalc.reCalculate = reCalculate;
			priceBD = AppGlobals.PriceCalc.getPrice(this.ti, PriceCalculator.PricingMethod.Distance, false);
			tvMassPrice.setText(priceBD.MassPart());
			tvWaitPrice.setText(priceBD.WaitingPrice());
			tvWorkPrice.setText(priceBD.HourworkPrice());
			tvContractPrice.setText(priceBD.WorkContractHourPrice());
			tvTotalPrice.setText(priceBD.TotalPrice());
			tvCombinedPrice.setText(priceBD.CarryPart());

            Log.wtf("A3", "PB: " + priceBD);
		} catch(PresetNotFoundException e) {

			priceBD = new PriceBreakdown(); // fewer nullpointers
			// After the user picks a preset, calcPrices runs again with the chosen named price.
			showPresetChooser();
		} catch(Exception e) { // show real error on price
			priceBD = new PriceBreakdown(); // fewer nullpointers
            log.error("calcPrices error " + e.getMessage(), e);
            // The error dialog appears at most once per activity, because the flag is never
            // cleared.
            if(!errorMessageShown) {
				ApeAndroid.showDialogOk(R.string.error_title, R.string.error_pricecalc, this);
			}
            errorMessageShown = true;
		}
	}

	/** Loads presets to the list for selection */
	private void showPresetChooser() {

			// Both lists are filled together, so a list position maps straight to its preset
			// entry.
			final ArrayList<PriceList.PresetEntry> chosenPettuPresets = new ArrayList<PriceList.PresetEntry>();
			final ArrayList<String> presetNames = new ArrayList<String>();

			try {

				PriceList pl = PriceCalculator.getInstance().PriceList();
				for(PriceList.PresetEntry pe : pl.GetPresets()) {
					// Only presets whose MateriaaliRyhma is 3 are offered; if reading the price
					// list fails the dialog opens empty.
					if(pe.MateriaaliRyhma == 3) {

						Log.d("MDA", "Pettu: " + pe.Id);
						chosenPettuPresets.add(pe);
						presetNames.add(pe.Desc);
					}
				}

			} catch(Exception w) {
				log.error("Preset select fallback failed", w);
			}
	
		final Dialog dlg = new Dialog(this);
		dlg.setTitle(R.string.choose_pricing_preset_title);
		dlg.setContentView(R.layout.dialog_multicargobook_selection);
		((TextView)dlg.findViewById(R.id.dialog_multicargobook_exp)).setText(R.string.choose_pricing_preset);
		ListView lv1 = (ListView)dlg.findViewById(R.id.dialog_multicargobook_lv);
		lv1.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, presetNames));
		lv1.setOnItemClickListener(new OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> view, View arg, int index, long arg3) {
				
				// The chosen preset's Id becomes the named price for the next calculation.
				ti.SelectedNamedPrice = chosenPettuPresets.get(index).Id;
				log.debug("User chose SelectedNamedPrice: " + ti.SelectedNamedPrice);
							
				calcPrices(false);

				dlg.dismiss();
			}
		});
		dlg.show();
	}

	public void OnAmountButtonClick(View v) {
				
		// Check if massamount has already been carried, then toggling is not allowed (or things screw up here).
		if(!etFront.isEnabled() || !etRear.isEnabled()) return;
		
		// Checking a toggle fills the full remaining cargo for that side, and unchecking sets it
		// to 0.
		ToggleButton tb = (ToggleButton)v;
		if(v.getId() == R.id.massdrop_frontbtn) {
			if(tb.isChecked()) etFront.setText(String.valueOf(ti.CargoLeftFront));
			else etFront.setText("0");
		} else if(v.getId() == R.id.massdrop_rearbtn) {
			if(tb.isChecked()) etRear.setText(String.valueOf(ti.CargoLeftRear));
			else etRear.setText("0");
		}
	}

	/**
	 * After a confirm dialog, a time picker opens at the depart time. secs is (depart hour −
	 * picked hour) × 3600 + (depart minute − picked minute) × 60. For depart 10:30 and a pick of
	 * 09:45 that is 3600 − 900 = 2700, and the calendar moves back 2700 s to 09:45, the new depart
	 * and last-stop time. A later pick gives a negative value and moves the time forward.
	 */
	public void changeToHourwork(final View v) {
		ApeAndroid.showDialog2Input("Ajotyypin vaihto", "Oletko varma, että haluat muuttaa ajon tuntitöiksi? Muutoksen jälkeen ajoa ei voi enää palauttaa urakaksi.", this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				// Time calculation
				final Calendar cal = Calendar.getInstance();
				cal.setTime(ti.DepartTime);
				TimePickerDialog dialog = new TimePickerDialog(MassDropActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timePicker, int hour, int minute) {
						int hourdiff = cal.get(Calendar.HOUR_OF_DAY) - hour;
						int mindiff = cal.get(Calendar.MINUTE) - minute;
						int secs = hourdiff * 3600 + mindiff * 60;
						Log.wtf("timetest", "diff: " + secs);

						// The button is disabled so the conversion cannot be started a second
						// time.
						v.setEnabled(false);

						// Edit time
						drivemeter.getTransportInfo().TravelType = 129;
						drivemeter.getTransportInfo().WorkHours.Add(new TimeSpan(ti.BailHours.TotalSeconds()));
						drivemeter.getTransportInfo().WorkHours.Add(new TimeSpan(ti.WaitHours.TotalSeconds()));
						drivemeter.getTransportInfo().WorkHours.Add(new TimeSpan(secs));
						// Subtracting secs turns the calendar from the depart time into the picked
						// time.
						cal.add(Calendar.SECOND, -secs);
						drivemeter.getTransportInfo().DepartTime = cal.getTime();
						drivemeter.getTransportInfo().te.lastStopTime = cal.getTime();
						// Wait and bail times are reset after they have been passed to the
						// WorkHours calls above.
						drivemeter.getTransportInfo().WaitHours = new TimeSpan(0.0F);
						drivemeter.getTransportInfo().BailHours = new TimeSpan(0.0F);

						// Recalculate prices
						calcPrices(false);
						// goBack reads this flag to return the changed drivemeter with result code
						// 1.
						changedToHourwork = true;
						// Write to file, just in case
						try {
							// A write failure is only printed; the in-memory changes stay in
							// place.
							AppGlobals.AFS(MassDropActivity.this.getApplicationContext()).writeDriveMeterToFile(drivemeter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

				dialog.setTitle("Tuntityön aloitusaika");
				dialog.show();
			}
		});
	}

}
