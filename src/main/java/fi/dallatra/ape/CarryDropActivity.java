/*
 * Lets the driver tick which carried units to drop at this stop, keeps the trip price current
 * while choices change, and on accept sends a travel event and returns the drop result to the
 * caller. onCreate reads a DriveMeter from the intent and keeps its TransportInfo in ti. The
 * toggle, the return-km field, the work-number picker, the extras dialog and the unit checkboxes
 * all write into ti or the Kone flags and then call calcPrices. calcPrices stores the newest
 * PriceBreakdown in priceBD, which the accept handler and the breakdown dialog later read. A
 * cancel-trip handler registered with the comm layer can end the screen at any time with result
 * code 2.
 */
package fi.dallatra.ape;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class CarryDropActivity extends SQLiteSelectBaseActivity {
	
	private static final String TAG = "CarryDropActivity";
	
	/**
	 * Taken from the intent extra; its TransportInfo and Kone array are changed in place, and the
	 * Kone array is handed back in the result.
	 */
	private DriveMeter drivemeter; 
	private EditText etComment;
	/**
	 * Each element's Dropped flag is the selection state; the adapter shows it and the click
	 * handler writes it.
	 */
	private Kone[] droppableKoneet;
	private ListView lvKoneet;
	private TextView tvTotalPrice;
	private TextView spTilaavaPiiri, spTyonumero, spTyonjohtaja;
	/**
	 * Starts at 0 and is only recounted by recalcPricesToCount, so it stays 0 until a unit row is
	 * clicked.
	 */
	private int numToDrop = 0;
	/**
	 * Null until the first calcPrices; after a pricing failure it holds an empty PriceBreakdown.
	 */
	private PriceBreakdown priceBD = null; 
	private TransportInfo ti;
	/**
	 * Drop total as received, so each recount adds the current selection to it instead of
	 * accumulating: 3 received, 2 ticked gives 5; unticking one gives 4.
	 */
	private int in_totalKonePudotukset = 0;
	/**
	 * Holds at most one entry, since the extras dialog clears it before adding; its subtotals
	 * become TransitExtra on accept.
	 */
	private ArrayList<PriceList.ExtraPriceEntry> travelExtras = new ArrayList<PriceList.ExtraPriceEntry>();
	/**
	 * Keeps the pricing-error dialog to a single showing per activity instance.
	 */
	private boolean errorMessageShown = false;
	private ToggleButton lahisiirtoTB;
	private EditText paluuKmEdit;
	
	public static final String RESULT_PAID_EXTRA_PICKUPS = "DCU.PaidExtraPickups";
	public static final String RESULT_CARGOUNITS_NUM_DROPPED = "DCU.NumDropped";
	public static final String RESULT_CARGOUNITS_ARRAY = "DCU.Units";
	private Logger log;
	
	private ISQLiteSelectionListener tyonumeroChangedHandler; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carry_drop);
		
		ApeUtil.onActivityCreateSetTheme(this);
		log = Logger.getLogger(TAG);
		
		// Price title and value stay visible only when the session privilege string exists and its
		// first character is '1'.
		if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField == null || 
				AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1' ) {

			findViewById(R.id.carrydrop_price_title).setVisibility(View.GONE);
			findViewById(R.id.carrydrop_price_value).setVisibility(View.GONE);
		}
		
		// If the lähisiirto toggle is enabled for the region, handle toggling it
		lahisiirtoTB = (ToggleButton) findViewById(R.id.drop_lahisiirto_tb);
		paluuKmEdit = (EditText) findViewById(R.id.drop_paluukm_edit);
		
		// The listener fires only on user action after onCreate has finished, so ti is already
		// assigned by then.
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("lahisiirtoToggle")) {
			lahisiirtoTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					if (isChecked) {
						// Checking clears and disables the return-km field only while that field
						// is visible; unchecking re-enables it but does not restore the cleared
						// text.
						ti.te.lahisiirto = true;
						if (findViewById(R.id.drop_paluukm_edit).getVisibility() == View.VISIBLE) {
							paluuKmEdit.setText("");
							paluuKmEdit.setEnabled(false);
						}
						// setBackground with getDrawable needs API 21, so older devices keep the
						// default background.
						if (Build.VERSION.SDK_INT >= 21) lahisiirtoTB.setBackground(getDrawable(R.drawable.dyn_listview_group_green));
					} else {
						ti.te.lahisiirto = false;
						if (findViewById(R.id.drop_paluukm_edit).getVisibility() == View.VISIBLE) {
							paluuKmEdit.setEnabled(true);
						}
						if (Build.VERSION.SDK_INT >= 21) lahisiirtoTB.setBackground(getDrawable(R.drawable.dyn_listview_group));
					}
					calcPrices(true);
				}
			});
		} else {
			TableRow tr = (TableRow) findViewById(R.id.drop_lahisiirto_row);
			tr.setVisibility(View.GONE);
		}
		
		// Paluukm allowed?
		if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("paluuKmEdit")) {
			paluuKmEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Empty text gives 0 km. Text that does not parse, such as "abc", is cleared;
					// that setText re-enters this listener with empty text, so carryReturnKm is
					// set to 0 and prices are computed twice. "12.5" gives 12.5.
					float newValue = 0;
					int len = s.length();
					if (len > 0)  
					try {
						newValue = Float.valueOf(s.toString());
					}
					catch (Exception e) {
						paluuKmEdit.setText("");
						
					}
					ti.te.carryReturnKm = newValue;
					calcPrices(true);
				}
			});
		} else {
			TableRow tr = (TableRow) findViewById(R.id.drop_paluukm_row);
			tr.setVisibility(View.GONE);
		}
	
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		AppGlobals.initialize(getApplicationContext());
		
		// No null check: the caller must supply this extra or the next line throws.
		drivemeter = (DriveMeter)getIntent().getSerializableExtra("fi.dallatra.ape.DriveMeter");
		ti = drivemeter.getTransportInfo();
		
		// Copies the shift-wide flag into ti before pricing; onAcceptClicked can set it, so later
		// trips in the same shift see it already set.
		ti.meterOnOffExtraCharged = ShiftStatistics.getInstance(this).getShiftInfo().meterOnOffToggleCharged;
		
		in_totalKonePudotukset = ti.te.totalKonePudotukset;
		droppableKoneet = drivemeter.getKoneArray();
		
		lvKoneet = (ListView)findViewById(R.id.drop_lv_cargounits);
		lvKoneet.setAdapter(new DroppableKoneListAdapter());
		
		// Sizes the list to its rows; the fixview menu item reruns the same sizing.
		ApeAndroid.setListViewHeightBasedOnChildren(lvKoneet);
				
		spTilaavaPiiri = (TextView)findViewById(R.id.drop_tilaavapiiri);
		spTyonumero = (TextView)findViewById(R.id.drop_tyonumero);
		spTyonjohtaja = (TextView)findViewById(R.id.drop_tyonjohtaja);
		
		tvTotalPrice = (TextView)findViewById(R.id.drop_price_total);
		etComment = (EditText)findViewById(R.id.drop_comment);
		
		// The same handler is used for the first bind and for every rebind after a district
		// change, so any work-number pick refreshes ti.Sector and ti.TP and reprices.
		tyonumeroChangedHandler = new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String text) {
				updateWorksitePriceParameters();
				calcPrices(true);
			}
		};
		
		populateSelectionLists();
		// First price uses false for the recalculation flag; every later change passes true.
		calcPrices(false);
		
		// On a forced cancel the DriveMeter is returned with result code 2. Each mass cargobook is
		// acked as retroactively aborted with its own isManual flag, and the carry cargobook, if
		// any, with true.
		AppGlobals.Comm(getApplicationContext()).setCancelTripHandler(new IApeCommHandler() {
			@Override
			public void handleCancelTrip() {
				super.handleCancelTrip();
				log.info("[FORCE CANCEL TRIP]");
				Intent data = new Intent();
				data.putExtra("fi.dallatra.ape.DriveMeter", CarryDropActivity.this.drivemeter);
				setResult(2, data);
				for (CargoBook cb : CarryDropActivity.this.drivemeter.getMassCargoBooks(getApplicationContext())) {
					AppGlobals.Comm(getApplicationContext()).AckCargobook(
							cb.id, cb.tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, cb.isManual);
				}
				if (CarryDropActivity.this.drivemeter.getCarryCargoBook() != null) {
					AppGlobals.Comm(getApplicationContext()).AckCargobook(
							CarryDropActivity.this.drivemeter.getCarryCargoBook().id, 
							CarryDropActivity.this.drivemeter.getCarryCargoBook().tuotantokausi, 
							ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true);
				}
				finish();
			}
		});
	}
	
	/**
	 * Looks up the row whose id is the work-number view's tag. TP joins district and work number
	 * with a dash, so 12 and 345 give "12-345". With no matching row ti is left unchanged. Errors
	 * are only logged, and the cursor is closed in every case.
	 */
	private void updateWorksitePriceParameters() {
		Cursor cur = null;
		try {
			// Hae valitulta työnumerolta hinnastosektori sekä y/tp-numero
			cur = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
					"SELECT hinnastosektori,piirinumero,tyonumero FROM tyonumerot WHERE id=?", 
					new String [] {
						String.valueOf(spTyonumero.getTag())});
			if (cur.moveToNext()) {
				ti.Sector = cur.getString(0);
				ti.TP = cur.getString(1) + "-" + cur.getString(2);
				log.debug("Tyonumero HP vaihto: " + ti.Sector + " " + ti.TP);
			}
		}
		catch (Exception ex) {
			log.error("tyonumeroChange", ex);
		}
		finally {
			if (cur != null) cur.close();
		}
	}
	
	/**
	 * Preselects district, work number and supervisor from the carry cargobook, then binds the
	 * pickers. Picking a district clears both dependent tags and texts and rebinds them filtered
	 * by the new district id; no repricing happens until a work number is picked. Any exception,
	 * such as a null cargobook, is logged and leaves the pickers partly set.
	 */
	protected void populateSelectionLists() {
		try {
			CargoBook cb = drivemeter.getCarryCargoBook();
			setTilaavaPiiriListViewSelection(spTilaavaPiiri, cb.tilaavapiiri);
			setTyonumeroIdListViewSelection(spTyonumero, cb.tyonumeroID);
			setTyonjohtajaListViewSelection(spTyonjohtaja, cb.tyonjohtajanumero);
			bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
				@Override
				public void itemSelected(TextView view, String id, String text) {
					spTyonumero.setTag(null);
					spTyonjohtaja.setTag(null);
					spTyonumero.setText("");
					spTyonjohtaja.setText("");
					bindTyonumeroIdListView(spTyonumero, id, tyonumeroChangedHandler);
					bindTyonjohtajaListView(spTyonjohtaja, id);
				}
			});
			bindTyonumeroIdListView(spTyonumero, cb.tilaavapiiri, this.tyonumeroChangedHandler);
			bindTyonjohtajaListView(spTyonjohtaja, cb.tilaavapiiri);
			// Yo/Hp ulos tietokannasta
			updateWorksitePriceParameters();
		} 
		catch (Exception ex) {
			log.error("Error populating listViews", ex);
		}
	
	
	}
	
	/**
	 * Counts the Dropped flags, shows the count and derives the trip's total drops from the
	 * received baseline before repricing.
	 */
	public void recalcPricesToCount(boolean doExtraPrices) {
		numToDrop = 0;
		for (int n = 0; n < droppableKoneet.length; n++) {
			if (droppableKoneet[n].Dropped) {
				Log.d(TAG, "To drop: " + droppableKoneet[n]);
				numToDrop++;
			}
		}
		
		TextView tv = (TextView)findViewById(R.id.drop_counter);
		tv.setText(String.valueOf(numToDrop));

		Log.d(TAG, "Total cargounit drop count: " + numToDrop);
		
		ti.te.totalKonePudotukset = in_totalKonePudotukset + numToDrop;
		Log.d(TAG, "totalKonePudotukset = " + ti.te.totalKonePudotukset);
		Log.d(TAG, "lastStopKonePudotukset = " + ti.te.lastStopKonePudotukset);
		
		calcPrices(doExtraPrices);
	}
	
	private void calcPrices(boolean allPrices) {
	    try {
            // Use current time as end of trip unless manually overridden
            if (!getIntent().getBooleanExtra("manualOverride", false))
                ti.EndTime = new Date();

        	// reCalculate is a field on the shared calculator, so it must be set just before
        	// getPrice for this call to use it.
        	AppGlobals.PriceCalc.reCalculate = allPrices; 
            priceBD = AppGlobals.PriceCalc.getPrice(ti, PriceCalculator.PricingMethod.Unused, true);

            tvTotalPrice.setText(priceBD.TotalPrice());
            
            Log.d("calcPrices", "PB: " + priceBD);
	    }
	    catch (Exception ex) {
	        // A failed calculation leaves an empty breakdown so later reads of priceBD do not hit
	        // null.
	        priceBD = new PriceBreakdown();
	        log.error("carryCalcPrices", ex);
	        if (!errorMessageShown) ApeAndroid.showDialogOk(R.string.error_title, R.string.error_pricecalc, this);
	        errorMessageShown = true;
	    }
	}
	
	// Listview adapters
	
	class DroppableKoneListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return droppableKoneet.length;
		}
		@Override
		public Object getItem(int position) {
			return droppableKoneet[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.cargounit_row_drop, null);
			
			CheckedTextView v = (CheckedTextView)convertView.findViewById(R.id.cargounit_row_checkbox);
			// ID is left-aligned in five characters, so ID "17" and type "X" show as "17" followed
			// by four spaces and "X".
			v.setText(String.format("%-5s %s", droppableKoneet[position].ID, droppableKoneet[position].Type));
			v.setChecked(droppableKoneet[position].Dropped);
			// A new click handler is set on every bind because recycled rows get new positions.
			v.setOnClickListener(new CheckBoxOnClickHandler(position, v));
			return convertView;
		}
	}
	
	/**
	 * Flips both the row's check mark and the Kone's Dropped flag, then recounts with full
	 * repricing.
	 */
	class CheckBoxOnClickHandler implements View.OnClickListener {
		private int position; 
		private CheckedTextView ctv;
		
		public CheckBoxOnClickHandler(int pos, CheckedTextView machine) {
			position = pos;
			ctv = machine;
		}
		
		@Override
		public void onClick(View v) {
			
			if (ctv.isChecked()) {
				ctv.setChecked(false);
				droppableKoneet[position].Dropped = false;
			}
			else {
				ctv.setChecked(true);
				droppableKoneet[position].Dropped = true;
			}
			Log.d(TAG, "check " + position + " " + ctv.isChecked());
			recalcPricesToCount(true);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_carry_drop, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checked shows supervisors from every district; unchecked filters again by the current
		// district tag.
		if (item.getItemId() == R.id.action_displayalltargetpersons) {
			item.setChecked(!item.isChecked());
			if (item.isChecked()) bindTyonjohtajaListView(spTyonjohtaja);
			else bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag() + "");
			return true;
		}
		// fixview does not return true, so it also reaches the superclass handler.
		if ((item.getItemId() == R.id.action_fixview)) {
			ApeAndroid.setListViewHeightBasedOnChildren(lvKoneet);
		}
        else
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Button clicks
	
	public void onAcceptClicked(View v) {
		// An empty unit list may be accepted with nothing selected; a non-empty one needs at least
		// one ticked unit.
		if (droppableKoneet.length > 0 && numToDrop == 0) {
			ApeAndroid.showDialogOk(
					R.string.carry_drop_noneselected_title, 
					R.string.carry_drop_noneselected, this);
			return;
		}
		if (spTilaavaPiiri.getTag() == null ||
			spTyonjohtaja.getTag() == null ||
			spTyonumero.getTag() == null) {
			Toast.makeText(getApplicationContext(), 
					R.string.all_fields_must_be_filled, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Added kilometres or work minutes require a comment of at least four characters.
		if ((ti.ExtraHourworkMinutes > 0 || ti.ExtraKilometers > 0)
				&& etComment.getText().length() < 4 ) {
			Toast.makeText(getApplicationContext(), R.string.extras_brief_required, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The button is disabled before the event is built so it cannot be tapped again during
		// this accept.
		v.setEnabled(false);
		
		// Populate to comm packet
		CargoBook cb = drivemeter.getCarryCargoBook();
		
		log.debug("[ACCEPT] cargobook id is: " + cb.id);
		
		RapeTravel te = new RapeTravel(cb.id, ti.DepartTime, ti.EndTime, getApplicationContext());

		// Add transit extras to basic price
		priceBD.TransitExtra = 0;
		for (PriceList.ExtraPriceEntry epe : travelExtras) 
		    priceBD.TransitExtra += (float)epe.SubTotal();

		te.setBailTime((int)ti.BailHours.TotalSeconds());
		te.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
		te.setCarType(ti.VehicleType);
		te.setComment(etComment.getText().toString());
		te.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
		
		// Carry drops report zero mass at both ends, with the mass unit from resources.
		te.setDroppedMassFront(0);
		te.setDroppedMassRear(0);
		
		te.setDroppedMassUnitFront(getString(R.string.carriage_masstype));
		te.setDroppedMassUnitRear(getString(R.string.carriage_masstype));
		
		// Sent both as a count and, below, as the array of units whose Dropped flag is set.
		te.setDroppedCargounits(numToDrop);
		
        ArrayList<Kone> droppedKoneet = new ArrayList<Kone>();
        for (int n = 0; n < droppableKoneet.length; n++) {
            if (droppableKoneet[n].Dropped)
                droppedKoneet.add(droppableKoneet[n]);
        }	
        
		te.setDroppedCargounits(droppedKoneet.toArray(new Kone[droppedKoneet.size()]));
		te.setMassTotalOnboard(ti.getCargoMass());
		te.setOrigin(cb.tuotantokausi);
		te.setPrices(priceBD);
		te.setPricingMethod(priceBD.RateUnit);
		te.setSector(ti.Sector);
		te.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
		te.setTravelType(ti.TravelType);
		te.setTripDistance(ti.Distance);
		te.setTripDistanceSiirtoajo(ti.DistanceS);
		te.setTripTime((int)ti.TripTimeM);
		te.setTripTimeS((int)ti.TripTimeS);
		te.setTyonjohtajaNumero(spTyonjohtaja.getTag().toString());
		te.setTyonumeroId(spTyonumero.getTag().toString());
		te.setWaitTime((int)ti.WaitHours.TotalSeconds(), (int)ti.WaitHours_secondary.TotalSeconds());
		te.setWorkTime((int)ti.WorkHours.TotalSeconds(), (int)ti.WorkHours_secondary.TotalSeconds());
		te.setNightTime((int)ti.nightTime);

		// Kilometres become metres and minutes become seconds: 3 km gives 3000 and 15 min gives
		// 900.
		te.setExtraDistance(ti.ExtraKilometers * 1000);
		te.setExtraWorkTime(ti.ExtraHourworkMinutes * 60);
		
		te.setExtras(travelExtras);
		
		te.setPriceBreakdown(priceBD.FullBreakdown);
		// A JSON failure only prints a stack trace; the event is still sent without the serialized
		// parameters.
		try { te.setPriceparamsSerialJSON(ti.toJSONObject()); } 
		catch (JSONException e) { e.printStackTrace(); }
		
		// Send transit event
		AppGlobals.Comm(getApplicationContext()).sendTravelEvent(te);
		
 		// When the subregion enables MeterOnOffToggle and this trip was priced per hour, the shift
 		// flag read in onCreate is set for later trips.
 		if (RegionalManager.getInstance(getApplicationContext()).
				getSubRegionJSON().optBoolean("MeterOnOffToggle") && priceBD.RateUnit.equals("€/h")) {
			ShiftStatistics.getInstance(this).getShiftInfo().meterOnOffToggleCharged = true;
		}
		
		Intent data = new Intent();
		// Returns the whole array with its Dropped flags, not only the dropped units, plus the
		// count.
		data.putExtra(RESULT_CARGOUNITS_ARRAY, droppableKoneet);
		data.putExtra(RESULT_CARGOUNITS_NUM_DROPPED, numToDrop);
		setResult(RESULT_OK, data);
		finish();
	}
	
	public void onExtrasClicked(View v) {
	    // Values from the dialog overwrite ti's extra km and minutes, replace travelExtras, reveal
	    // the extras row and reprice.
	    AskExtrasDialog aed = new AskExtrasDialog(CarryDropActivity.this);
        aed.setListener(new AskExtrasDialog.IOnSetExtrasListener() {
            
            @Override
            public void handleSetExtras(int km, int minutes, PriceList.ExtraPriceEntry extras) {
                log.debug("stdExtras: " + km + "km " + minutes + "min");
                findViewById(R.id.drop_extras_row).setVisibility(View.VISIBLE);
                ti.ExtraHourworkMinutes = minutes;
                ti.ExtraKilometers = km;
                
                travelExtras.clear();
                if (extras != null) {
                	travelExtras.add(extras);
                    ((TextView)findViewById(R.id.drop_extras)).setText(
                            String.format("(+%d km +%d min, +%d x %s)", km, minutes, extras.AddedCount, extras.Description));
                    
                }
                else {
                    ((TextView)findViewById(R.id.drop_extras)).setText(
                            String.format("(+%d km +%d min)", km, minutes));
                    
                }
 
                calcPrices(true);
            }
        });
        aed.show();
	}
	
	public void onShowPricebreakDown(View v) {
		// The dialog shows the text breakdown from the last calcPrices; with no price yet nothing
		// opens.
		if (priceBD == null) return;
		final Dialog dialog = new Dialog(CarryDropActivity.this);
		dialog.setContentView(R.layout.dialog_pricebreakdown);
		dialog.setTitle(getString(R.string.pricebreakdown));
		((TextView)dialog.findViewById(R.id.dialog_pricebreakdown_message)).
			setText(priceBD.FullBreakdown);
		Button ok = (Button)dialog.findViewById(R.id.dialog_pricebreakdown_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
			}
		});		
		dialog.show();
	}
	
	

}
