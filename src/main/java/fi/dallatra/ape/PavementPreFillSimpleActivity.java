/*
 * An Android screen on which the user picks a machine-station district, material, ordering
 * district, work number and supervisor and types front and rear mass amounts, then hands them back
 * to the caller as result extras. onCreate finds the views and adds optional preset-weight
 * choosers driven by the sub-region JSON. It then calls populateSelectionLists, which binds the
 * database-backed pickers through inherited bind methods and restores the last confirmed choices
 * from a private SharedPreferences file. Each picker TextView keeps the chosen id in its tag and
 * the shown name in its text. Picking a district or a work number clears and rebinds the pickers
 * that depend on it, and onOKClicked checks the tags before writing the values both to the result
 * intent and back to the preferences.
 */
package fi.dallatra.ape;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.vehicletype.VehicleType;
import fi.dallatra.ape.vehicletype.VehicleTypeAdapter;

import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PavementPreFillSimpleActivity extends SQLiteSelectBaseActivity {
	/**
	 * Name of the private preferences file that holds the last confirmed selections. The keys
	 * onOKClicked writes are the same strings as the RESULT_ constants (for example
	 * "PreFill.TilaavaPiiri"), and populateSelectionLists reads them back by those literal
	 * strings.
	 */
	private static final String SP_FILE = "PavementPreFill";
	private static final String TAG = "PavementPreFill";
	
	/**
	 * Boolean request extra read in onOKClicked; when it is true, a front plus rear total of 0 is
	 * accepted instead of rejected.
	 */
	public static final String EXTRA_ALLOWEMPTYTONNES = "PreFill.EmptyEnabled";
	/**
	 * Boolean request extra; when it is true, the material-group spinner is shown and filled,
	 * otherwise populateSelectionLists returns before touching it.
	 */
	public static final String EXTRA_MATERIALGROUPSELECTION = "PreFill.MatGroupEnabled";
	
	/**
	 * The two mass results are ints parsed from the edit fields, with 0 standing in for any empty
	 * or unparseable field.
	 */
	public static final String RESULT_MASS_FRONT_INT = "PreFill.MassAmountF";
	public static final String RESULT_MASS_REAR_INT = "PreFill.MassAmountR";
	/**
	 * The id results are String.valueOf of a picker's tag; spAutovaaka's tag is not checked on OK,
	 * so its value can arrive as the string "null".
	 */
	public static final String RESULT_MATERIALTYPE = "PreFill.MaterialType";
	public static final String RESULT_MATERIALNAME = "PreFill.MaterialName";
	public static final String RESULT_TILAAVA_PIIRI = "PreFill.TilaavaPiiri";
	public static final String RESULT_TILAAVA_PIIRI_TEXT = "PreFill.TilaavaPiiriT";
	public static final String RESULT_TILAAVA_TYONUMERO = "PreFill.Tyonumero";
	public static final String RESULT_TILAAVA_TYONUMERO_TEXT = "PreFill.TyonumeroT";
	public static final String RESULT_TILAAVA_TYONJOHTAJA = "PreFill.Tyonjohtaja";
	public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT = "PreFill.TyonjohtajaT";
	public static final String RESULT_KONEASEMA_PIIRI = "PreFill.KoneasemaPiiri";
	public static final String RESULT_KONEASEMA_PIIRI_TEXT = "PreFill.KoneasemaPiiriT";
	public static final String RESULT_KONEASEMA_VAAKA = "PreFill.KoneasemaVaaka";
	public static final String RESULT_KONEASEMA_VAAKA_TEXT = "PreFill.KoneasemaVaakaT";
	
	public static final String RESULT_MATERIALGROUP = "PreFill.MatGroup";
	
	public static final String RESULT_UNIT = "PreFill.Unit";
	
	/**
	 * Group id passed to every material bind; it starts at 1, changes only when the group spinner
	 * selection changes, and is returned as RESULT_MATERIALGROUP.
	 */
	private int activeMaterialGroup = 1;
	/**
	 * Picker views: the tag holds the selected database id and the text holds the display name,
	 * and a null tag means nothing is chosen yet.
	 */
	private TextView spMassType, spAutovaakaPiiri, spAutovaaka, spTilaavaPiiri, spTyonumero, spTyonjohtaja;
	private SharedPreferences prefs;
	private EditText etMassFront, etMassRear;
	private Logger log;
	private Spinner vehicleType;
	private Handler initHandler;
	/**
	 * Filled by setVehicleTypes; a spinner position indexes straight into this list.
	 */
	private ArrayList<VehicleType> vehicleTypes;
	private Spinner spMatGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_pavement_pre_fill_simple);
		log = LogManager.getLogger("PreFill");

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// prefs must be assigned before populateSelectionLists runs near the end of onCreate,
		// because that method reads the saved selections from it.
		prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
		spMassType = (TextView) findViewById(R.id.prefill_masstype);
		spAutovaakaPiiri = (TextView) findViewById(R.id.prefill_autovaakapiiri);
		spAutovaaka = (TextView) findViewById(R.id.prefill_autovaaka);
		spTilaavaPiiri = (TextView) findViewById(R.id.prefill_tilaavapiiri);
		spTyonumero = (TextView) findViewById(R.id.prefill_tyonumero);
		spTyonjohtaja = (TextView) findViewById(R.id.prefill_tyonjohtaja);

		vehicleType = (Spinner) findViewById(R.id.prefill_vehicletype);
		
		etMassFront = (EditText) findViewById(R.id.pavement_prefill_frontamount);
		// The front chooser is attached only when the sub-region JSON has a FrontDefaultWeights
		// key; otherwise the field stays plain free input.
		JSONObject sr = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		if(sr.has("FrontDefaultWeights")){
			etMassFront.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						JSONObject sr = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
						// The list is re-read on every focus and split on semicolons, so
						// "10;12;14" gives three rows.
						final String[] weightsFront = sr.optString("FrontDefaultWeights").split(";");
						// show list via dialog
						final Dialog dialog = new Dialog(PavementPreFillSimpleActivity.this);
						dialog.setTitle(getString(R.string.choose_front_mass_amount));
						dialog.setContentView(R.layout.dialog_choose_weight);
						ListView lv = (ListView) dialog.findViewById(R.id.dialog_choose_weight_list);
						Button btnCancel = (Button) dialog.findViewById(R.id.dialog_choose_weight_cancel);
						btnCancel.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v){
								dialog.dismiss();
							}
						});
						lv.setAdapter(new ArrayAdapter<String>(PavementPreFillSimpleActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, weightsFront));
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id){
								etMassFront.setText(weightsFront[position]);
								// Moves the cursor to the end of the inserted text, for example to
								// position 2 after "12", so further typing appends.
								etMassFront.setSelection(etMassFront.getText().toString().length());
								dialog.dismiss();
							}
						});
						dialog.show();
					} 
				}
			
			});
		}
		// Rear field mirrors the front one, using the RearDefaultWeights key and its own dialog
		// title.
		etMassRear = (EditText) findViewById(R.id.pavement_prefill_rearamount);
		JSONObject sr2 = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		if(sr2.has("RearDefaultWeights")){
			etMassRear.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						JSONObject sr = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
						final String[] weightsRear = sr.optString("RearDefaultWeights").split(";");
						// show list via dialog
						final Dialog dialog = new Dialog(PavementPreFillSimpleActivity.this);
						dialog.setTitle(getString(R.string.choose_rear_mass_amount));
						dialog.setContentView(R.layout.dialog_choose_weight);
						ListView lv = (ListView) dialog.findViewById(R.id.dialog_choose_weight_list);
						Button btnCancel = (Button) dialog.findViewById(R.id.dialog_choose_weight_cancel);
						btnCancel.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v){
								dialog.dismiss();
							}
						});
						lv.setAdapter(new ArrayAdapter<String>(PavementPreFillSimpleActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, weightsRear));
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id){
								etMassRear.setText(weightsRear[position]);
								etMassRear.setSelection(etMassRear.getText().toString().length());
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
			
			});
		}
		spMatGroup = (Spinner) findViewById(R.id.pavement_prefill_materialgroup);
		// Must run after every picker view and prefs are assigned, since it binds and restores all
		// of them.
		populateSelectionLists();
		JSONObject sub = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
		// The vehicle-type row is shown and vehicleTypes is filled only when FactoryWaitNew is
		// true; otherwise vehicleTypes stays null.
		if(sub.optBoolean("FactoryWaitNew")){
			findViewById(R.id.prefill_vehicletype_row).setVisibility(View.VISIBLE);
			setVehicleTypes();
		}
	}
	
	/**
	 * Fills the vehicle spinner and stores the preset id of each selected type under
	 * "SelectedNamedPrice" in the app-wide preferences, not in SP_FILE.
	 */
	private void setVehicleTypes(){
		vehicleTypes = VehicleType.getVehicleTypes(this);
		VehicleTypeAdapter vehicleTypeAdapter = new VehicleTypeAdapter(this, R.layout.spinner_item_pricelist, vehicleTypes);
		vehicleType.setAdapter(vehicleTypeAdapter);
		vehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// The flag is checked again when the selection happens, so nothing is written if
				// the sub-region setting is now false.
				if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")){
					SharedPreferences prefs = AppGlobals.appPrefs(getApplicationContext());
					prefs.edit().putString("SelectedNamedPrice", vehicleTypes.get(position).presetId).apply();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});
		// Restores the last used type; getLastVehicleType supplies the position within
		// vehicleTypes.
		vehicleType.setSelection(VehicleType.getLastVehicleType(vehicleTypes,getApplicationContext()));
	}
	
	protected void populateSelectionLists() {
		// Picking a machine-station district clears the scale and the material, because the
		// material list is bound with that district id as its third argument.
		bindKoneasemaPiiriListView(spAutovaakaPiiri, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView tv, String id, String name) {
				spAutovaaka.setTag(null);
				spAutovaaka.setText("");
				spMassType.setTag(null);
				spMassType.setText("");
				bindMaterialListView(spMassType, activeMaterialGroup, id);
			}
		});
		// The first material list uses the saved district id, or "" when none was ever saved.
		bindMaterialListView(spMassType, activeMaterialGroup, prefs.getString("PreFill.KoneasemaPiiri", ""));
		// Work numbers are limited by two id ranges from the sub-region JSON; optInt gives 0 for a
		// missing key, so an absent bound is passed as "0".
		bindTyonumeroIdListViewAll(spTyonumero
				, String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin"))
				, String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax"))
				, String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin2"))
				, String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax2"))
				, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView tv, String id, String name) {
				// The selection listener gets the row id, so the row is fetched again to read its
				// work number and district.
				SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
				Cursor shortCursor = db.rawQuery("SELECT * FROM tyonumerot tn WHERE tn.id=?"
						, new String[] { id });
				
				shortCursor.moveToFirst();
				
				// The tag is set to the tyonumero column rather than the row id passed in, so the
				// result carries the number itself.
				spTyonumero.setTag(shortCursor.getString(shortCursor.getColumnIndex("tyonumero")));
				spTilaavaPiiri.setTag(shortCursor.getString(shortCursor.getColumnIndex("piirinumero")));
				// Rows with tapahtumakoodi 'D' are left out of the name lookup, and the text
				// becomes "" when no name is found.
				Cursor cPiiri = db.rawQuery("SELECT piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?",
						new String[]{String.valueOf(spTilaavaPiiri.getTag())});
				spTilaavaPiiri.setText(cPiiri.moveToFirst() ? cPiiri.getString(0) : "");
				cPiiri.close();
				// The supervisor is cleared and rebound to the new ordering district, since that
				// list is filtered by district.
				spTyonjohtaja.setTag(null);
				spTyonjohtaja.setText("");
				bindTyonjohtajaListView(spTyonjohtaja, String.valueOf(spTilaavaPiiri.getTag()));
				
				shortCursor.close();
			}
		});
		// The first supervisor list is filtered by the saved ordering district.
		bindTyonjohtajaListView(spTyonjohtaja, prefs.getString("PreFill.TilaavaPiiri", ""));
		// Only four pickers are restored here; the scale and material tags stay null, so the
		// material must be picked again before OK succeeds.
		spAutovaakaPiiri.setTag(prefs.getString("PreFill.KoneasemaPiiri", null));
		spTilaavaPiiri.setTag(prefs.getString("PreFill.TilaavaPiiri", null));
		spTyonumero.setTag(prefs.getString("PreFill.Tyonumero", null));
		spTyonjohtaja.setTag(prefs.getString("PreFill.Tyonjohtaja", null));
		spAutovaakaPiiri.setText(prefs.getString("PreFill.KoneasemaPiiriT", ""));
		spTilaavaPiiri.setText(prefs.getString("PreFill.TilaavaPiiriT", ""));
		spTyonumero.setText(prefs.getString("PreFill.TyonumeroT", ""));
		spTyonjohtaja.setText(prefs.getString("PreFill.TyonjohtajaT", ""));
		((Button)findViewById(R.id.pavement_prefill_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Acts as a toggle: when all four restored tags are set, every picker is cleared,
				// including scale and material. Otherwise the saved values are restored and the
				// material and supervisor lists are rebound to them.
				if(spAutovaakaPiiri.getTag() != null && spTilaavaPiiri.getTag() != null && spTyonumero.getTag() != null && spTyonjohtaja.getTag() != null) {
					spAutovaakaPiiri.setTag(null);
					spAutovaaka.setTag(null);
					spTilaavaPiiri.setTag(null);
					spTyonumero.setTag(null);
					spTyonjohtaja.setTag(null);
					spMassType.setTag(null);
					spAutovaakaPiiri.setText("");
					spAutovaaka.setText("");
					spTilaavaPiiri.setText("");
					spTyonumero.setText("");
					spTyonjohtaja.setText("");
					spMassType.setText("");
				} else {
					spAutovaakaPiiri.setTag(prefs.getString("PreFill.KoneasemaPiiri", null));
					spTilaavaPiiri.setTag(prefs.getString("PreFill.TilaavaPiiri", null));
					spTyonumero.setTag(prefs.getString("PreFill.Tyonumero", null));
					spTyonjohtaja.setTag(prefs.getString("PreFill.Tyonjohtaja", null));
					spAutovaakaPiiri.setText(prefs.getString("PreFill.KoneasemaPiiriT", ""));
					spTilaavaPiiri.setText(prefs.getString("PreFill.TilaavaPiiriT", ""));
					spTyonumero.setText(prefs.getString("PreFill.TyonumeroT", ""));
					spTyonjohtaja.setText(prefs.getString("PreFill.TyonjohtajaT", ""));
					bindMaterialListView(spMassType, activeMaterialGroup, prefs.getString("PreFill.KoneasemaPiiri", ""));
					bindTyonjohtajaListView(spTyonjohtaja, prefs.getString("PreFill.TilaavaPiiri", ""));

				}
			}
		});
		// Without the material-group extra the method ends here, so activeMaterialGroup keeps its
		// value of 1.
		if(getIntent().getBooleanExtra(EXTRA_MATERIALGROUPSELECTION, false)) {
			((TextView)findViewById(R.id.pavement_prefill_materialgroup_label)).setText(R.string.materialgroup);
			spMatGroup.setVisibility(View.VISIBLE);
		} else {
			return;
		}
		// Reads every material group, with the id aliased to _id so that BaseColumns._ID finds it.
		Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
				"SELECT id AS _id, nimi FROM materiaaliryhmat"
				, null);
		
		// Pairs each group's id with its name so that a spinner position can be mapped back to the
		// group id.
		class MGroup {
			public int id;
			public String name;
		}
		final ArrayList<MGroup> MGroups = new ArrayList<MGroup>();
		if(c.moveToFirst()){
			while(c.isAfterLast() == false){
				MGroup g = new MGroup();
				g.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
				g.name = c.getString(c.getColumnIndex("nimi"));
				Log.wtf("testiii", "added "+g.id + ", " + g.name);
				MGroups.add(g);
				c.moveToNext();
			}
		}
		
		ArrayList<String> mgroupnames = new ArrayList<String>();
		// When the configured region is "dk", four fixed group names are swapped for their listed
		// replacements; any other name is kept as is.
		for (int g=0; g<MGroups.size();g++){
			//dk mapping
	 		if (AppGlobals.Conf.optString("region").equals("dk")){
	 			if (MGroups.get(g).name.equals("Massa")){
	 				MGroups.get(g).name = "Asfalt";
	 			}else if (MGroups.get(g).name.equals("Murske")){
	 				MGroups.get(g).name = "Knust";
	 			}else if (MGroups.get(g).name.equals("RC-rouhe")){
	 				MGroups.get(g).name = "RC Grus";
	 			}else if (MGroups.get(g).name.equals("Muu")){
	 				MGroups.get(g).name = "Andet";
	 			}
	 		}
			mgroupnames.add(MGroups.get(g).name);// add names to spinner
		}
		
		// The names are added in the same order as MGroups, so spinner position n is MGroups entry
		// n.
		spMatGroup.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, mgroupnames));
		c.close();
		
		spMatGroup.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				try { // spinner position is not mg id
					log.debug("selected MatGroup ID: "+id);
					// With an ArrayAdapter, the id argument is the position, so the group id is
					// taken from MGroups. The material is then cleared and rebound; a null
					// district tag is passed as "null".
					activeMaterialGroup = MGroups.get(position).id;
					spMassType.setText("");
					spMassType.setTag(null);
					bindMaterialListView(spMassType, activeMaterialGroup, String.valueOf(spAutovaakaPiiri.getTag()));
				}catch (Exception e) { log.error("spMatGroup.OnItemSelected",e); }

			}
			

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pavement_pre_fill, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action-bar menu handling: the toggle item switches the supervisor list between every
		// supervisor (checked) and those of the ordering district (unchecked). In the unchecked
		// case a null district tag becomes "null" after string concatenation.
		switch (item.getItemId()) {
		case R.id.action_displayalltargetpersons:
			item.setChecked(!item.isChecked());
			Log.d(TAG, "set checked: " + item.isChecked());
			
			if(item.isChecked()) {
				bindTyonjohtajaListView(spTyonjohtaja);
			} else {
				bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag()+"");
			}
			
			return true;
		// Up navigation leaves with RESULT_CANCELED, so the caller gets no extras.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void onOKClicked(View v) {
		// All five tags must be set; the scale tag is not checked.
		if(spMassType.getTag() == null || spTilaavaPiiri.getTag() == null || spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null || spAutovaakaPiiri.getTag() == null) {
			log.error("one or more items not selected");
			Toast.makeText(getApplicationContext(), R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
		} else {
			// validate user given number values if any
			int numA = 0;
			int numB = 0;
			try{
				numA = Integer.parseInt(etMassFront.getText().toString());
			} catch (Exception ex){}
			try{
				numB = Integer.parseInt(etMassRear.getText().toString());
			} catch (Exception ex){}
			// A total of 0 is rejected unless EXTRA_ALLOWEMPTYTONNES was sent as true.
			if(numA + numB == 0 && getIntent().getBooleanExtra(EXTRA_ALLOWEMPTYTONNES, false) == false) {
				Toast.makeText(getApplicationContext(), R.string.invalid_mass_amount, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent();
			
			intent.putExtra(RESULT_MASS_FRONT_INT, numA);
			intent.putExtra(RESULT_MASS_REAR_INT, numB);
			

			log.debug("material: " + spMassType.getTag() + " " + spMassType.getText());
			intent.putExtra(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
			// The material name is stored as the TextView's CharSequence, not as a String.
			intent.putExtra(RESULT_MATERIALNAME, spMassType.getText());
			log.debug("tpiiri: " + spTilaavaPiiri.getTag());
			intent.putExtra(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
			log.debug("tn: " + spTyonumero.getTag());
			intent.putExtra(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
			log.debug("tj: " + spTyonjohtaja.getTag());
			intent.putExtra(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
			log.debug("kp: " + spAutovaakaPiiri.getTag());
			intent.putExtra(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
			log.debug("av: " + spAutovaaka.getTag());
			intent.putExtra(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));
			intent.putExtra(RESULT_MATERIALGROUP, activeMaterialGroup);
			
			// The same ids and names are saved so the next opening restores them; commit writes
			// synchronously before finish.
			SharedPreferences.Editor e = prefs.edit();
				e.putString("PreFill.MaterialType", String.valueOf(spMassType.getTag()));
				e.putString("PreFill.TilaavaPiiri", String.valueOf(spTilaavaPiiri.getTag()));
				e.putString("PreFill.Tyonumero", String.valueOf(spTyonumero.getTag()));
			        e.putString("PreFill.Tyonjohtaja", String.valueOf(spTyonjohtaja.getTag()));
			        e.putString("PreFill.KoneasemaPiiri", String.valueOf(spAutovaakaPiiri.getTag()));
				e.putString("PreFill.KoneasemaVaaka", String.valueOf(spAutovaaka.getTag()));
		
				e.putString("PreFill.MaterialName", spMassType.getText().toString());
				e.putString("PreFill.TilaavaPiiriT", spTilaavaPiiri.getText().toString());
				e.putString("PreFill.TyonumeroT", spTyonumero.getText().toString());
				e.putString("PreFill.TyonjohtajaT", spTyonjohtaja.getText().toString());
				e.putString("PreFill.KoneasemaPiiriT", spAutovaakaPiiri.getText().toString());
				e.putString("PreFill.KoneasemaVaakaT", spAutovaaka.getText().toString());
			e.commit();
		
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
