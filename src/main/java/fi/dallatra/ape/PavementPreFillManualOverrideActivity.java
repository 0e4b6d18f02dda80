/*
 * Lets the user override pavement pre-fill values by hand: machine-station district and its scale,
 * material, ordering district, work number, foreman, front and rear amounts, and a date and time.
 * Each chosen item is kept as an id in a TextView's tag, with its name as the text; the base-class
 * bind helpers attach the pickers that fill them. Stored choices are loaded from a private
 * SharedPreferences file at start. On OK the choices are checked, written back to that file and
 * returned to the caller as Intent extras. Picking a district clears and rebinds the lists that
 * depend on it.
 */
package fi.dallatra.ape;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Esitäytön manuaalisen ylikirjoituksen näyttö
 */
public class PavementPreFillManualOverrideActivity extends SQLiteSelectBaseActivity {
	/**
	 * Read from the starting Intent: the first shows the material group spinner, the second lets
	 * OK pass when both amounts are zero.
	 */
	public static final String EXTRA_MATERIALGROUPSELECTION = "PreFill.MatGroupEnabled";
    public static final String EXTRA_ALLOWEMPTYTONNES = "PreFill.EmptyEnabled";

	private static final String SP_FILE = "PavementPreFill";
	private static final String TAG = "PavementPreFill";
	/**
	 * Apart from the mass and group keys, these names are both result extra keys and
	 * SharedPreferences keys: onOKClicked writes them to both, and populateSelectionLists reads
	 * them back, so renaming one also changes which stored defaults are found.
	 */
	public static final String RESULT_MASS_FRONT_INT = "PreFill.MassAmountF";
	public static final String RESULT_MASS_REAR_INT = "PreFill.MassAmountR";
	public static final String RESULT_MATERIALTYPE = "PreFill.MaterialType";
	public static final String RESULT_MATERIALNAME = "PreFill.MaterialName";
	public static final String RESULT_MATERIALGROUP = "PreFill.MatGroup";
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
	public static final String RESULT_UNIT = "PreFill.Unit";
	
	// varsinaiset view elementit
	private TextView spMassType;
	/**
	 * Each picker TextView holds the chosen row id in its tag and the shown name in its text; a
	 * null tag means nothing is chosen, and onOKClicked refuses to finish while any tag is null.
	 */
	private TextView spAutovaakaPiiri;
	private TextView spAutovaaka;
	private TextView spTilaavaPiiri;
	private TextView spTyonumero;
	private TextView spTyonjohtaja;
	private Spinner spMatGroup;
	private EditText etMassFront;
	private EditText etMassRear;
	
	private Button dateButton;
	private Button clockButton;
	/**
	 * Starts at the current moment, is changed by both pickers and is returned as the result
	 * timestamp.
	 */
	private Calendar calendar;
	private Handler initHandler;

	private SharedPreferences prefs;

	private Logger log;
	/**
	 * Material group used to filter the material list; stays 1 unless the group spinner is shown
	 * and a row is selected.
	 */
	private int activeMaterialGroup = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_pavement_pre_fill_manual_override);

		log = LogManager.getLogger("PreFillOverride");

		// näytetään up nuoli actionbarissa
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// avataan esitäyttöön liittyviä jaettuja asetuksia
		prefs = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		
		// sidotaan xml view ohjelmaan
		spMassType = (TextView) findViewById(R.id.prefill_masstype);
		spAutovaakaPiiri = (TextView) findViewById(R.id.prefill_autovaakapiiri);
		spAutovaaka = (TextView) findViewById(R.id.prefill_autovaaka);
		spTilaavaPiiri = (TextView) findViewById(R.id.prefill_tilaavapiiri);
		spTyonumero = (TextView) findViewById(R.id.prefill_tyonumero);
		spTyonjohtaja = (TextView) findViewById(R.id.prefill_tyonjohtaja);
		
		etMassFront = (EditText) findViewById(R.id.pavement_prefill_frontamount);
		etMassRear = (EditText) findViewById(R.id.pavement_prefill_rearamount);
		spMatGroup = (Spinner) findViewById(R.id.pavement_prefill_materialgroup);
		
		dateButton = (Button) findViewById(R.id.pavement_prefill_override_date);
		clockButton = (Button) findViewById(R.id.pavement_prefill_override_clock);
		calendar = Calendar.getInstance();
		
		// The buttons show the current date and time until a picker changes them.
		dateButton.setText(ApeFormat.dateFormat().format(calendar.getTime()));
		clockButton.setText(ApeFormat.clockFormat().format(calendar.getTime()));
		
		dateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new DatePickerDialog(PavementPreFillManualOverrideActivity.this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only year, month and day change; the hour and minute already in calendar
						// are kept.
						calendar.set(year, monthOfYear, dayOfMonth);
						// set new text according to selected date
						dateButton.setText(ApeFormat.dateFormat().format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		clockButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens a 24-hour picker at the calendar's current hour and minute.
				new TimePickerDialog(PavementPreFillManualOverrideActivity.this, new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Date fields are set back to their own values so that only hour and
						// minute change; seconds and milliseconds stay as they were.
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hourOfDay, minute);
						clockButton.setText(ApeFormat.clockFormat().format(calendar.getTime()));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		});
		
		// Runs after every view is bound, because it writes tags and text into them.
		populateSelectionLists();
		
	}

	// täytetään List viewiin tiedot massan rajaamisvaihtoehdoista
	// suurin osa tiedoista tulee esitäytön SharedPreferencestä 
	protected void populateSelectionLists()
	{
		// mitä ja minne rajaavien tekstilistojen toiminta
		bindKoneasemaPiiriListView(spAutovaakaPiiri, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String text) {
				// A new machine-station district makes the old scale and material choices invalid,
				// so both are cleared before their lists are rebound with the new district id.
				spAutovaaka.setTag(null);
				spAutovaaka.setText("");
				spMassType.setTag(null);
				spMassType.setText("");

				bindAutovaakatListView(spAutovaaka, id);
				bindMaterialListView(spMassType, activeMaterialGroup, id);
			}
		});
		
		bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String text) {
				// Work number and foreman depend on the ordering district, so both are cleared and
				// rebound with the new district id.
				spTyonumero.setTag(null);
				spTyonumero.setText("");
				spTyonjohtaja.setTag(null);
				spTyonjohtaja.setText("");
				
				bindTyonumeroListView(spTyonumero, id); // tarvitsee tilaavan piirin id:n
				bindTyonjohtajaListView(spTyonjohtaja, id);
			}
		});
		
		// esitäytetään listoja prefsissä olevilla tiedoilla
		bindAutovaakatListView(spAutovaaka, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
		// Dependent lists are bound from the stored district ids; with nothing stored they are
		// bound with an empty id.
		bindMaterialListView(spMassType, activeMaterialGroup, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
	
		bindTyonumeroListView(spTyonumero, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
		bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
	
		// Tags fall back to null when nothing is stored, so on a first run these fields count as
		// unselected and OK is refused until each is picked; the text falls back to empty.
		spAutovaakaPiiri.setTag(prefs.getString(RESULT_KONEASEMA_PIIRI, null));
		spAutovaaka.setTag(prefs.getString(RESULT_KONEASEMA_VAAKA, null));
		spTilaavaPiiri.setTag(prefs.getString(RESULT_TILAAVA_PIIRI, null));
		spTyonumero.setTag(prefs.getString(RESULT_TILAAVA_TYONUMERO, null));
		spTyonjohtaja.setTag(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA, null));
	
		spAutovaakaPiiri.setText(prefs.getString(RESULT_KONEASEMA_PIIRI_TEXT, ""));
		spAutovaaka.setText(prefs.getString(RESULT_KONEASEMA_VAAKA_TEXT, ""));
		spTilaavaPiiri.setText(prefs.getString(RESULT_TILAAVA_PIIRI_TEXT, ""));
		spTyonumero.setText(prefs.getString(RESULT_TILAAVA_TYONUMERO_TEXT, ""));
		spTyonjohtaja.setText(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, ""));
		
		// Without this extra the spinner stays hidden and activeMaterialGroup stays 1.
		if (getIntent().getBooleanExtra(EXTRA_MATERIALGROUPSELECTION, false))
		{
			TextView tvMatGroupLabel = (TextView)findViewById(R.id.pavement_prefill_materialgroup_label);
			tvMatGroupLabel.setText(R.string.materialgroup);
			spMatGroup.setVisibility(View.VISIBLE);
			
			// SimpleCursorAdapter needs a column named _id, hence the alias; the cursor must stay
			// open while the adapter uses it and is closed in onDestroy.
			Cursor rs = AppGlobals.Database(getApplicationContext()).getDatabase()
					.rawQuery("SELECT id AS _id, nimi FROM materiaaliryhmat", null);
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, rs, new String[] { "nimi" }, new int[] { android.R.id.text1 }, 0);
			spMatGroup.setAdapter(adapter);

			spMatGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Failures while rebinding are logged and not rethrown, so the screen stays
					// open.
					try {
						log.debug("selected MatGroup ID: " + id);
						// The id argument is the row's _id from the query, that is the group id,
						// not the list position.
						activeMaterialGroup = (int)id;
						spMassType.setText("");
						spMassType.setTag(null);
						bindMaterialListView(spMassType, activeMaterialGroup, spAutovaakaPiiri.getTag() + "");
					} catch (Exception ex) {
						log.error("spMatGroup.OnItemSelected", ex);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
		}
	}

	@Override
	public void onDestroy() {
		// The adapter is a SimpleCursorAdapter only when the group spinner was filled, so this
		// closes the group cursor just in that case.
		if (spMatGroup != null && spMatGroup.getAdapter() instanceof SimpleCursorAdapter) {
			Cursor c = ((SimpleCursorAdapter) spMatGroup.getAdapter()).getCursor();
			if (c != null) c.close();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pavement_pre_fill, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_displayalltargetpersons) {
			
			// Works as a toggle: when checked, the foreman list is bound without a district id;
			// when unchecked, it is bound again to the ordering district tag.
			item.setChecked(!item.isChecked());
			Log.d(TAG, "set checked: " +item.isChecked());
			
			if(item.isChecked()){
				bindTyonjohtajaListView(spTyonjohtaja);
			}
			else {
				bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag() + "");
			}
			return true;
		} else if (id == android.R.id.home) {
			// Up navigation counts as cancel, so the caller gets no result extras.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
	protected void setTime(){
	}
	
	public void onOKClicked(View view)
	{
		// All six pickers must have a tag before the amounts are looked at.
		if (spMassType.getTag() == null || spTilaavaPiiri.getTag() == null ||
                spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null ||
                spAutovaakaPiiri.getTag() == null || spAutovaaka.getTag() == null) {
            log.error("one or more items not selected");
            Toast.makeText(getApplicationContext(),
                    R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
            return;
        }

		int massFront = 0;
		int massRear = 0;
		// Front and rear are parsed separately: an empty or invalid amount stays 0 without
		// affecting the other.
		try {
			massFront = Integer.parseInt(etMassFront.getText().toString());
		} catch (Exception ex) {
		}
		try {
			massRear = Integer.parseInt(etMassRear.getText().toString());
		} catch (Exception ex) {
		}
		
		// A total of zero is refused unless the caller allowed it; for example front blank and
		// rear 12 gives 0 + 12 = 12 and passes, while both blank gives 0 and shows the toast.
		if (massFront + massRear == 0 && !getIntent().getBooleanExtra(EXTRA_ALLOWEMPTYTONNES, false)) {
            Toast.makeText(getApplicationContext(),
                    R.string.invalid_mass_amount, Toast.LENGTH_LONG).show();
            return;
		}

		// Tags become strings by appending an empty string; the material name goes out as the
		// TextView's CharSequence.
		Intent res = new Intent();
		res.putExtra(RESULT_MASS_FRONT_INT, massFront);
		res.putExtra(RESULT_MASS_REAR_INT, massRear);
		log.debug("material: " + spMassType.getTag() + " " + spMassType.getText());
		res.putExtra(RESULT_MATERIALTYPE, spMassType.getTag() + "");
		res.putExtra(RESULT_MATERIALNAME, spMassType.getText());

		log.debug("tpiiri: " + spTilaavaPiiri.getTag());
		res.putExtra(RESULT_TILAAVA_PIIRI, spTilaavaPiiri.getTag() + "");
		log.debug("tn: " + spTyonumero.getTag());
		res.putExtra(RESULT_TILAAVA_TYONUMERO, spTyonumero.getTag() + "");
		log.debug("tj: " + spTyonjohtaja.getTag());
		res.putExtra(RESULT_TILAAVA_TYONJOHTAJA, spTyonjohtaja.getTag() + "");
		log.debug("kp: " + spAutovaakaPiiri.getTag());
		res.putExtra(RESULT_KONEASEMA_PIIRI, spAutovaakaPiiri.getTag() + "");
		log.debug("av: " + spAutovaaka.getTag());
		res.putExtra(RESULT_KONEASEMA_VAAKA, spAutovaaka.getTag() + "");
        // The group id goes only into the result Intent, not into the preferences.
        res.putExtra(RESULT_MATERIALGROUP, activeMaterialGroup);

		// The Date goes out as a Serializable extra under the plain key timestamp.
		res.putExtra("timestamp", calendar.getTime());
		
		// Stores the choices for the next populateSelectionLists call; the material name is kept
		// under RESULT_MATERIALNAME, not under a _TEXT key.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(RESULT_MATERIALTYPE, spMassType.getTag() + "");
		editor.putString(RESULT_TILAAVA_PIIRI, spTilaavaPiiri.getTag() + "");
		editor.putString(RESULT_TILAAVA_TYONUMERO, spTyonumero.getTag() + "");
		editor.putString(RESULT_TILAAVA_TYONJOHTAJA, spTyonjohtaja.getTag() + "");
		editor.putString(RESULT_KONEASEMA_PIIRI, spAutovaakaPiiri.getTag() + "");
		editor.putString(RESULT_KONEASEMA_VAAKA, spAutovaaka.getTag() + "");

		editor.putString(RESULT_MATERIALNAME, spMassType.getText().toString());
		editor.putString(RESULT_TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
		editor.putString(RESULT_TILAAVA_TYONUMERO_TEXT, spTyonumero.getText().toString());
		editor.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());
		editor.putString(RESULT_KONEASEMA_PIIRI_TEXT, spAutovaakaPiiri.getText().toString());
		editor.putString(RESULT_KONEASEMA_VAAKA_TEXT, spAutovaaka.getText().toString());

		// commit writes synchronously, so the preferences are saved before the screen finishes.
		editor.commit();
		
		setResult(RESULT_OK, res);
		finish();
	}
	
	public void onlyCarryClicked(View view)
	{
		Intent res = new Intent();
		res.putExtra("manualOverrideCarryOnly", true);
		
		finish();
	}
	
}
