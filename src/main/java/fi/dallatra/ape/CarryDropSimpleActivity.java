/*
 * Lets the user mark which carried cargo units to drop, choose the ordering district, work number
 * and foreman, add extras or return km, and watch the price update, then sends a travel event and
 * returns the updated units. The DriveMeter from the starting intent supplies a TransportInfo (ti)
 * that every listener changes before calling calcPrices, which passes ti to the global
 * AppGlobals.PriceCalc and stores the result in priceBD. onAcceptClicked checks the inputs, builds
 * a RapeTravel from ti, priceBD and the selected tags, and sends it through AppGlobals.Comm. A
 * forced trip cancel instead acknowledges the cargo books as aborted and finishes with result code
 * 2.
 */
package fi.dallatra.ape;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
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

/**
 * Selected ids are read back from the tags of the district, work number and foreman TextViews,
 * which the inherited bind and set helpers of SQLiteSelectBaseActivity fill; a null tag counts as
 * no selection.
 */
public class CarryDropSimpleActivity extends SQLiteSelectBaseActivity 
{
	// Instantiated on onCreate
	private DriveMeter drivemeter;
	/**
	 * Every listener changes fields on this object before repricing, so it holds exactly what the
	 * price and the sent travel event see.
	 */
	private TransportInfo ti; // Convenience pointer
	private Logger log;
	/**
	 * Rows toggle the Dropped flags of these elements in place, and this same array is put into
	 * the result intent.
	 */
	private Kone[] droppableKoneet;
	
	/**
	 * The tags hold the selected ids; onAcceptClicked refuses to continue while any of the three
	 * is null.
	 */
	private TextView spTilaavaPiiri, spTyonjohtaja, spTyonumero;
	private TextView tvTotalPrice;
	private EditText etComment;
	private ListView lvKoneet;
	private EditText paluuKmEdit;
	private ToggleButton lahisiirtoTB;
	
	/**
	 * Recomputed only in recalcPricesToCount, which runs on each row click.
	 */
	private int numToDrop = 0;
	/**
	 * Null only before the first calcPrices; after a pricing failure it is an empty
	 * PriceBreakdown.
	 */
	private PriceBreakdown priceBD = null;
	/**
	 * Kept as a fixed base so that toggling rows back and forth does not pile up; with 3 earlier
	 * drops and 2 rows checked, ti.te.totalKonePudotukset becomes 5.
	 */
	private int in_totalKonePudotukset = 0; // How many cargo unit drops customer had already made before opening this activity.
	/**
	 * Holds zero or one entry, replaced by each extras dialog result and summed into TransitExtra
	 * on accept.
	 */
	private ArrayList<PriceList.ExtraPriceEntry> travelExtras = new ArrayList<PriceList.ExtraPriceEntry>();
	private EditText referenceEdit;
	private Button referenceOkButton;
	
	// Intent return data
	public static final String RESULT_CARGOUNITS_ARRAY = "DCU.Units", 
			                   RESULT_CARGOUNITS_NUM_DROPPED = "DCU.NumDropped", 
			                   RESULT_PAID_EXTRA_PICKUPS = "DCU.PaidExtraPickups";
	private static final String TAG = "CarryDropActivity";

	// Handler for concurrent workSite changes.
	private ISQLiteSelectionListener tyonumeroChangedHandler;
	/**
	 * Keeps the pricing-error dialog to the first failure in this activity instance; later
	 * failures are only logged.
	 */
	private boolean errorMessageShown = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carry_drop_simple);
		ApeUtil.onActivityCreateSetTheme(this);
		log = Logger.getLogger(TAG);
		
		// Price title and value stay visible only when the session privilege string starts with
		// '1'; for example "1010" shows them, while "0110" or a null string hides them, though
		// tvTotalPrice is still updated.
		if(AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField == null
				|| AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1'){
			View privatePriceElement =	findViewById(R.id.carrydrop_price_title);
			privatePriceElement.setVisibility(View.GONE);
			privatePriceElement = findViewById(R.id.carrydrop_price_value);
			privatePriceElement.setVisibility(View.GONE);
		}
		
		lahisiirtoTB = (ToggleButton)findViewById(R.id.drop_lahisiirto_tb);
		paluuKmEdit = (EditText)findViewById(R.id.drop_paluukm_edit);
		// Lahisiirto toggle button
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("lahisiirtoToggle")){
			// Lahisiirto; disables the return km field while checked.
			lahisiirtoTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
					// Checking clears and disables the return-km field only while that field is
					// visible; clearing it fires its TextWatcher when one is registered, which
					// sets carryReturnKm to 0 and reprices before this listener reprices again.
					if(isChecked){
						ti.te.lahisiirto = true;
							
						if(findViewById(R.id.drop_paluukm_edit).getVisibility() == View.VISIBLE){
							paluuKmEdit.setText("");
							paluuKmEdit.setEnabled(false);
						}
						
						// Context.getDrawable(int) exists only from Lollipop on, so older releases
						// keep the old background.
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
							lahisiirtoTB.setBackground(getDrawable(R.drawable.dyn_listview_group_green));
						}
					}else{
						ti.te.lahisiirto = false;
						
						if(findViewById(R.id.drop_paluukm_edit).getVisibility() == View.VISIBLE){
							paluuKmEdit.setEnabled(true);
						}
						
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
							lahisiirtoTB.setBackground(getDrawable(R.drawable.dyn_listview_group));
						}				
					}
					calcPrices(true);
				}
			});		
		}else{
			((TableRow)findViewById(R.id.drop_lahisiirto_row)).setVisibility(View.GONE);
		}
		
		// Paluu-km listener
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("paluuKmEdit")){
			paluuKmEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Empty or unparsable text prices as 0 km; "12.5" gives 12.5, while "abc"
					// clears the field, which re-enters this method with empty text.
					float num = 0;
					if(s.length() > 0){
						try{
							num = Float.valueOf(s.toString());
						}catch(Exception e){
							// Invalid return amount entered
							paluuKmEdit.setText("");							
						}
					}					
					ti.te.carryReturnKm = num;
					calcPrices(true);
				}
				
				@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				@Override public void afterTextChanged(Editable s) {}
			});
		}else{
			((TableRow)findViewById(R.id.drop_paluukm_row)).setVisibility(View.GONE);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Read data from initiating activity
		AppGlobals.initialize(getApplicationContext());
		drivemeter = (DriveMeter)getIntent().getSerializableExtra("fi.dallatra.ape.DriveMeter");
		ti = drivemeter.getTransportInfo();
		
		// Copies the shift's meter on/off flag into ti before any price is computed;
		// onAcceptClicked sets the shift flag to true when its conditions hold.
		ti.meterOnOffExtraCharged = ShiftStatistics.getInstance(this).getShiftInfo().meterOnOffToggleCharged;
		
		// Snapshot taken before any row is toggled, as the base for recalcPricesToCount.
		in_totalKonePudotukset = ti.te.totalKonePudotukset;
		droppableKoneet = drivemeter.getKoneArray();
		
		lvKoneet = (ListView) findViewById(R.id.drop_lv_cargounits);
		lvKoneet.setAdapter(new DroppableKoneListAdapter());
		// The list height is fitted to its rows here; the action_fixview menu item runs the same
		// fitting again.
		ApeAndroid.setListViewHeightBasedOnChildren(lvKoneet);
				
		spTilaavaPiiri = (TextView)findViewById(R.id.drop_tilaavapiiri);
		spTyonumero = (TextView)findViewById(R.id.drop_tyonumero);
		spTyonjohtaja = (TextView)findViewById(R.id.drop_tyonjohtaja);
		etComment = (EditText)findViewById(R.id.drop_comment);
		tvTotalPrice = (TextView)findViewById(R.id.drop_price_total);
		
		referenceEdit = (EditText)findViewById(R.id.drop_booking_reference);
		referenceOkButton = (Button)findViewById(R.id.drop_booking_reference_ok);

		// Handles "concurrent" changes in workSite selection
		tyonumeroChangedHandler = new ISQLiteSelectionListener() {
			@Override public void itemSelected(TextView tv, String itemId, String itemText) {
				updateWorksitePriceParameters();
				calcPrices(true);
			}
		};
		
		// Populate listViews
		populateSelectionLists();
		calcPrices(false);

		// On a forced cancel the result carries the DriveMeter with code 2 rather than RESULT_OK
		// or RESULT_CANCELED; mass cargo books are acknowledged with their own isManual value, the
		// carry book always with true.
		AppGlobals.Comm(getApplicationContext()).setCancelTripHandler(new IApeCommHandler()
		{
			@Override public void handleCancelTrip() 
			{
				super.handleCancelTrip();

				log.info("[FORCE CANCEL TRIP]");
				Intent resultIntent = new Intent();
				resultIntent.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
				setResult(2, resultIntent);
				
				// Acknowledge cancelled cargo books
				CargoBook[] cbs = drivemeter.getMassCargoBooks(getApplicationContext());
				for(int i = 0; i < cbs.length; i++)
					AppGlobals.Comm(getApplicationContext()).AckCargobook(cbs[i].id, cbs[i].tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, cbs[i].isManual);
				
				// Acknowledge carry cargo as well
				if(drivemeter.getCarryCargoBook() != null)
					AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true);
				
				// End of this party			
				finish();
			}
		});
		
		// BEGIN BOOKING REFERENCE STUFF
		if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")){
			findViewById(R.id.drop_booking_row).setVisibility(View.VISIBLE);
			// The stored text is set before the TextWatcher below is added, so prefilling does not
			// revoke an earlier approval.
			referenceEdit.setText(AppGlobals.appPrefs(getApplicationContext()).getString("previous_reference_number", ""));
			
			// Black border marks an approved reference, red one still needing approval.
			if(AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)){
				referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
			}else{
				referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);
			}
			
			referenceEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					referenceEdit.setCursorVisible(true);
				}
			});
			
			// Approval is stored only for non-empty text; pressing OK on an empty field changes
			// nothing.
			referenceOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reference number ok
					if(!referenceEdit.getText().toString().isEmpty()){
						referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
						AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", true).apply();
						referenceEdit.setCursorVisible(false);
						ApeUtil.hideKeyboard(CarryDropSimpleActivity.this, referenceEdit);
					}
				}
			});
			
			referenceEdit.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every edit revokes approval and saves the text, so the user must press OK
					// again after any change.
					AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
					AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", s.toString()).apply();
					referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				@Override public void afterTextChanged(Editable s) {}
			});
		}else{
			findViewById(R.id.drop_booking_row).setVisibility(View.GONE);
		}	
		// END BOOKING REFERENCE STUFF
	}
	
	/**
	 * Updates the workSite price parameters from the selected work number
	 */
	private void updateWorksitePriceParameters()
	{
		// Looks up the row whose id equals the work number tag; a null tag becomes the string
		// "null", which matches no row and leaves Sector and TP unchanged.
		Cursor cursor = null;

		try 
		{
			cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT hinnastosektori,piirinumero,tyonumero FROM tyonumerot WHERE id=?", 
					new String[] { 
					  String.valueOf(spTyonumero.getTag())
					});

			// Update workSite parameters
			if(cursor.moveToNext())
			{
				ti.Sector = cursor.getString(0); // fix pricing sector
				// TP joins district and work number with a dash; for example "12" and "345" give
				// "12-345".
				ti.TP = cursor.getString(1) + "-" + cursor.getString(2);
				
				log.debug("Tyonumero HP vaihto: "+ti.Sector+" "+ti.TP);
			}
		}
		catch(Exception e)
		{
			// Query failures are only logged, so pricing continues with the previous Sector and
			// TP.
			log.error("tyonumeroChange", e);				
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}		
	}
	
	/*
	 * Populates listViews from the carry cargo book
	 */
	protected void populateSelectionLists()
	{
		try 
		{	

			// Presets come from the carry cargo book; an exception here, including a null book, is
			// logged and leaves the lists partly bound.
			CargoBook cb = drivemeter.getCarryCargoBook();
			Log.wtf("piiritest", "cb: " + cb.tilaavapiiri);
			
			// Preset selections from CargoBook
			setTilaavaPiiriListViewSelection(spTilaavaPiiri, cb.tilaavapiiri); 
			
			Log.wtf("piiritest", "sp: " + spTilaavaPiiri.getTag());
			setTyonumeroIdListViewSelection(spTyonumero,  cb.tyonumeroID);
			setTyonjohtajaListViewSelection(spTyonjohtaja, cb.tyonjohtajanumero);
			
			// Bind all listViews to filtered, sorted columns
			bindTyonumeroIdListViewAll(spTyonumero, 
							String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin")),
							String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax")), 
							String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin2")), 
							String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax2")),
			
				new ISQLiteSelectionListener() 	// Handles selection changes
				{										
					@Override public void itemSelected(TextView tv, String itemId, String itemText) 
					{
						// Selecting a work number loads its row to take both the id and its
						// district, so the district tag always follows the work number.
						Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM tyonumerot tn WHERE tn.id=?", new String[]
								{
									itemId
								});
						
						cursor.moveToFirst();
						
						spTyonumero.setTag(cursor.getString(cursor.getColumnIndex("id"))); // .id
						spTilaavaPiiri.setTag(cursor.getString(cursor.getColumnIndex("piirinumero"))); // piirinumero
						// The foreman list is rebound for the new district, so the old foreman is
						// cleared and accept stays blocked until a new one is picked.
						spTyonjohtaja.setTag(null); // reset .tyonjohtaja (tag and text)
						spTyonjohtaja.setText("");
						bindTyonjohtajaListView(spTyonjohtaja, String.valueOf(spTilaavaPiiri.getTag()));
						
						cursor.close();
						
						updateWorksitePriceParameters();
						
						calcPrices(true);
					}				
				});
	
			// Bind foreman list
			bindTyonjohtajaListView(spTyonjohtaja, cb.tilaavapiiri);
					
			updateWorksitePriceParameters();		
		}
		catch(Exception e)
		{
			log.error("Error populating listViews", e);
		}
		
	}
	
	/*
	 * Inner List view adapter
	 */
	class DroppableKoneListAdapter extends BaseAdapter
	{
		/**
		 * Rows mirror droppableKoneet one-to-one; the row position is also the item id.
		 */
		@Override public int getCount() { return droppableKoneet.length; }
		@Override public Object getItem(int position) { return droppableKoneet[position]; }
		@Override public long getItemId(int position) {	return position; 	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			
			if(convertView == null)
			{
				// Reused rows are rebound in full below, because convertView may hold another
				// unit's text and check state.
				view = getLayoutInflater().inflate(R.layout.cargounit_row_drop, null);
			}
			else
			{
				view = convertView; // unchanged			
			}

			// Fill in proper text data
			CheckedTextView ctvData = (CheckedTextView) view.findViewById(R.id.cargounit_row_checkbox);
			
			// KOODI                                 KONNINO    
			ctvData.setText(String.format("%-5s %s", droppableKoneet[position].ID, droppableKoneet[position].Type));
			ctvData.setChecked(droppableKoneet[position].Dropped);
			
			// A fresh handler is attached on each bind since a reused view may now show a
			// different position.
			ctvData.setOnClickListener(new CheckBoxOnClickHandler(position, ctvData));			
						
			return view;			
		}
	}
	
	/**
	 * Toggles the row's check mark and the unit's Dropped flag together, then recounts and
	 * reprices.
	 */
	class CheckBoxOnClickHandler implements View.OnClickListener
	{
		private int position;
		private CheckedTextView ctv;

		public CheckBoxOnClickHandler(int position, CheckedTextView ctv)
		{
			this.position = position;
			this.ctv = ctv;
		}
		
		@Override
		public void onClick(View v)
		{
			if(ctv.isChecked()) // Uncheck it
			{
				ctv.setChecked(false);
				droppableKoneet[position].Dropped = false;
			}
			else // check it
			{
				ctv.setChecked(true);
				droppableKoneet[position].Dropped = true;
			}

			Log.d(TAG, "check "+position+" "+ctv.isChecked());
			
			recalcPricesToCount(true);
		}
	}

	
	/**
	 * Recalculates the price by the number of units selected for dropping.
	 * 
	 * Also updates the counter.
	 */
	public void recalcPricesToCount(boolean reCalculate)
	{
		
		// Counts every unit flagged Dropped, shows the count and sets the trip total to the
		// snapshot plus that count before repricing with the given flag.
		numToDrop = 0;
		// Count units to drop
		for(int ii = 0; ii < droppableKoneet.length; ii++)
		{
			if(droppableKoneet[ii].Dropped)
			{
				Log.d(TAG, "To drop: "+droppableKoneet[ii]);
				numToDrop++;
			}
		}
		
		// Update counter
		((TextView)findViewById(R.id.drop_counter)).setText(String.valueOf(numToDrop));
		
		Log.d(TAG, "Total cargounit drop count: "+numToDrop);
				
		// Total tripstats
		ti.te.totalKonePudotukset = in_totalKonePudotukset + numToDrop;
		
		// NOTE: trip stats are read from global ti on accept.

		Log.d(TAG, "totalKonePudotukset = " + ti.te.totalKonePudotukset);
		Log.d(TAG, "lastStopKonePudotukset = " + ti.te.lastStopKonePudotukset);
				
		calcPrices(reCalculate);	
	}
	
	/**
	 * EndTime moves to now on each call unless the intent asked for manualOverride; reCalculate is
	 * set on the shared global calculator just before getPrice reads ti.
	 */
	private void calcPrices(boolean reCalculate)
	{		
		try
		{
			// if running time was not forced, set endTime
			if(!getIntent().getBooleanExtra("manualOverride", false))
			{
				ti.EndTime = new Date();
			}
			
			AppGlobals.PriceCalc.reCalculate = reCalculate;
			priceBD = AppGlobals.PriceCalc.getPrice(ti, PriceCalculator.PricingMethod.Unused, true);
			// On failure below, priceBD becomes an empty PriceBreakdown so that onAcceptClicked
			// and the breakdown dialog still have an object, while the shown total keeps its last
			// value.
			tvTotalPrice.setText(priceBD.TotalPrice());
			
			Log.d("calcPrices", "PB: "+priceBD);
		}
		catch(Exception e)
		{
			priceBD = new PriceBreakdown();
			log.error("carryCalcPrices", e);
			if(!errorMessageShown){
				ApeAndroid.showDialogOk(R.string.error_title, R.string.error_pricecalc, this);	
			}
			errorMessageShown = true;
		}
		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_carry_drop, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Checked shows every foreman; unchecked filters by the district tag again, and a null tag
		// becomes the string "null".
		if (id == R.id.action_displayalltargetpersons)
		{
			item.setChecked(!item.isChecked());
			
			if(item.isChecked())
				bindTyonjohtajaListView(spTyonjohtaja);
			else
				bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag() + "");
			
			return true;
		}
		else if(id == R.id.action_fixview)
		{
			// This branch falls through to the superclass result instead of returning true.
			ApeAndroid.setListViewHeightBasedOnChildren(lvKoneet);
		}
		else if(id == android.R.id.home)
		{			
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	public void onAcceptClicked(View view)
	{
		
		// Passes when the reference is approved or the sub-region has the booking reference
		// feature off.
		boolean refApproved = AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)
				|| !RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber");
	        
		
		
		if(!refApproved){
			Toast.makeText(CarryDropSimpleActivity.this, getString(R.string.input_booking_reference_number), Toast.LENGTH_LONG).show();			
		}else{
			// The reference text is saved even if a later check below rejects the accept.
			AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", referenceEdit.getText().toString()).apply();
			
			// With no units at all, accept may go on with nothing selected.
			if(droppableKoneet.length > 0 && numToDrop == 0)
			{				
				ApeAndroid.showDialogOk(R.string.carry_drop_noneselected_title, R.string.carry_drop_noneselected, this);
				return;
			}
			
			if(spTilaavaPiiri.getTag() == null || spTyonjohtaja.getTag() == null || spTyonumero.getTag() == null)
			{
				Toast.makeText(getApplicationContext(), R.string.all_fields_must_be_filled, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Add extra-requirement
			if((ti.ExtraHourworkMinutes > 0 || ti.ExtraKilometers > 0) && etComment.getText().length() < 4)
			{
				Toast.makeText(getApplicationContext(), R.string.extras_brief_required, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Disable button to prevent double pushes
			view.setEnabled(false);
			
			CargoBook cb = drivemeter.getCarryCargoBook();
			log.debug("[ACCEPT] cargobook id is: "+cb.id);

			RapeTravel rt = new RapeTravel(cb.id, ti.DepartTime, ti.EndTime, getApplicationContext());
			
			// Add extras to pricebreakdown
			priceBD.TransitExtra = 0.0f;
			
			for(PriceList.ExtraPriceEntry epe : travelExtras)
			{
				priceBD.TransitExtra += epe.SubTotal();
			}
			
			// Add all data
			rt.setBailTime((int)ti.BailHours.TotalSeconds());
			rt.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
			rt.setCarType(ti.VehicleType);
			rt.setComment(etComment.getText().toString());
			rt.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
			rt.setDroppedMassFront(0);
			rt.setDroppedMassRear(0);
			rt.setDroppedMassUnitFront(getString(R.string.carriage_masstype));
			rt.setDroppedMassUnitRear(getString(R.string.carriage_masstype));
			// The count is set here, and the array of flagged units is set again below.
			rt.setDroppedCargounits(numToDrop);			
			
			ArrayList<Kone> droppedUnits = new ArrayList<Kone>();
			
			for(int i = 0; i < droppableKoneet.length; i++)
			{
				if(droppableKoneet[i].Dropped)
					droppedUnits.add(droppableKoneet[i]);
			}
			
			rt.setDroppedCargounits(droppedUnits.toArray(new Kone[droppedUnits.size()]));
			
			rt.setMassTotalOnboard(ti.getCargoMass());
			rt.setOrigin(cb.tuotantokausi);
			rt.setPrices(priceBD);
			rt.setPricingMethod(priceBD.RateUnit);
			rt.setSector(ti.Sector);
			rt.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
			rt.setTravelType(ti.TravelType);
			rt.setTripDistance(ti.Distance);
			rt.setTripDistanceSiirtoajo(ti.DistanceS);
			rt.setTripTime((int)ti.TripTimeM);
			rt.setTripTimeS((int)ti.TripTimeS);
			rt.setTyonjohtajaNumero(String.valueOf(spTyonjohtaja.getTag()));
			rt.setTyonumeroId(String.valueOf(spTyonumero.getTag()));
			
			rt.setWaitTime((int)ti.WaitHours.TotalSeconds(), (int)ti.WaitHours_secondary.TotalSeconds());
			rt.setWorkTime((int)ti.WorkHours.TotalSeconds(), (int)ti.WorkHours_secondary.TotalSeconds());
			rt.setNightTime((int)ti.nightTime);
			// Kilometres become metres and minutes become seconds: 3 km gives 3000, 15 min gives
			// 900.
			rt.setExtraDistance(ti.ExtraKilometers * 1000);
			rt.setExtraWorkTime(ti.ExtraHourworkMinutes * 60);
			rt.setExtras(travelExtras);
			
			rt.setPriceBreakdown(priceBD.FullBreakdown);
			
			// Save price breakdown paramsSerial
			try {
				// A JSON failure is only printed; the travel event is still sent without the
				// serialized parameters.
				rt.setPriceparamsSerialJSON(ti.toJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
					
			// Send it!
			AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rt);	
			
			// Update "didmeteroneoff" flag if meter onoff Toggle is enabled and uses price.
			if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterOnOffToggle") && priceBD.RateUnit.equals("€/h")){
				ShiftStatistics.getInstance(this).getShiftInfo().meterOnOffToggleCharged = true;
			}	
			
			// Returns the same units array with its updated Dropped flags, plus the count.
			Intent resultIntent = new Intent();
			resultIntent.putExtra(RESULT_CARGOUNITS_ARRAY, droppableKoneet);
			resultIntent.putExtra(RESULT_CARGOUNITS_NUM_DROPPED, numToDrop);
									
			setResult(RESULT_OK, resultIntent);
			
			finish();
		}
	}
		
	public void onExtrasClicked(View v)
	{
		// Each result replaces the extra km and minutes on ti and swaps travelExtras for zero or
		// one entry before repricing.
		AskExtrasDialog extrasDialog = new AskExtrasDialog(this);		
		extrasDialog.setListener(new AskExtrasDialog.IOnSetExtrasListener()
		{
			// Listening for results
			@Override
			public void handleSetExtras(int km, int time, PriceList.ExtraPriceEntry result)
			{
				// apply
				log.debug("stdExtras: "+km+"km "+time+"min");
									
				findViewById(R.id.drop_extras_row).setVisibility(View.VISIBLE);				
				
				ti.ExtraHourworkMinutes = time;
				ti.ExtraKilometers = km;
								
				travelExtras.clear();
				
				if(result != null)
				{	
					travelExtras.add(result);
					
					// Set apply description
					((TextView)findViewById(R.id.drop_extras))
						.setText(String.format("(+%d km +%d min, +%d x %s)", km, time, result.AddedCount, result.Description)); 
				}
				else
				{					
					// Set apply description
					((TextView)findViewById(R.id.drop_extras))
						.setText(String.format("(+%d km +%d min)", km, time)); 
				}
							
				calcPrices(true);
			}
		});
		
		extrasDialog.show();
	}
	
	public void onShowPricebreakDown(View v)
	{
		// Before the first calcPrices there is no breakdown, so the click does nothing.
		if(priceBD == null) return;
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_pricebreakdown);	
		dialog.setTitle(getString(R.string.pricebreakdown));
				
		TextView tvMsg = (TextView)dialog.findViewById(R.id.dialog_pricebreakdown_message);
		// Shows the breakdown text from the latest calcPrices, including an empty one after a
		// pricing failure.
		tvMsg.setText(priceBD.FullBreakdown);
		
		Button btnOK = (Button)dialog.findViewById(R.id.dialog_pricebreakdown_ok);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();	
	}
	
}
