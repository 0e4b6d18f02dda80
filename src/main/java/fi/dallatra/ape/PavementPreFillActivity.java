/*
 * Lets the user pick the ordering district, work number and supervisor, the weighing district and
 * scale, a material, and front and rear mass amounts, then returns them to the caller as intent
 * extras. The two districts drive the other pickers: choosing one clears its dependent selections
 * and rebinds their lists to the new district id. Each selection is a TextView whose tag holds the
 * chosen id and whose text holds the shown label; a null tag means nothing is chosen. Confirmed
 * selections are saved in private shared preferences and restored on the next start, after
 * checkIfDeactivated has dropped districts that are missing or marked deactivated.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The selection lists and their listener callbacks come from the base class; this activity
 * supplies the target views, the parent district ids and the reaction to a choice.
 */
public class PavementPreFillActivity extends SQLiteSelectBaseActivity {

	/**
	 * The RESULT_ keys serve twice: as extra names in the returned intent and as key names in the
	 * preferences file, so renaming one changes both the caller's contract and what is restored
	 * from earlier runs.
	 */
	public static final String RESULT_TILAAVA_PIIRI = "PreFill.TilaavaPiiri";
	public static final String RESULT_TILAAVA_TYONUMERO = "PreFill.Tyonumero";
	public static final String RESULT_TILAAVA_TYONJOHTAJA = "PreFill.Tyonjohtaja";
	public static final String RESULT_KONEASEMA_PIIRI = "PreFill.KoneasemaPiiri";
	public static final String RESULT_KONEASEMA_VAAKA = "PreFill.KoneasemaVaaka";

	public static final String RESULT_MATERIALTYPE = "PreFill.MaterialType";
	public static final String RESULT_MATERIALNAME = "PreFill.MaterialName";
    /**
     * The _TEXT keys only store the shown labels in preferences; they are never put in the result
     * intent, so the caller gets ids plus, for the material, its name.
     */
    public static final String RESULT_TILAAVA_PIIRI_TEXT = "PreFill.TilaavaPiiriT";
    public static final String RESULT_TILAAVA_TYONUMERO_TEXT = "PreFill.TyonumeroT";
    public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT = "PreFill.TyonjohtajaT";
    public static final String RESULT_KONEASEMA_PIIRI_TEXT = "PreFill.KoneasemaPiiriT";
	public static final String RESULT_KONEASEMA_VAAKA_TEXT = "PreFill.KoneasemaVaakaT";

	/**
	 * Both mass extras are ints that default to 0 when the field text does not parse.
	 */
	public static final String RESULT_MASS_FRONT_INT = "PreFill.MassAmountF";
	public static final String RESULT_MASS_REAR_INT = "PreFill.MassAmountR";
	public static final String RESULT_MATERIALGROUP = "PreFill.MatGroup";
	public static final String RESULT_UNIT = "PreFill.Unit";

	/**
	 * Incoming boolean extras; both default to false when absent, which hides the material group
	 * picker and makes a zero total mass invalid.
	 */
	public static final String EXTRA_MATERIALGROUPSELECTION = "PreFill.MatGroupEnabled";
    public static final String EXTRA_ALLOWEMPTYTONNES = "PreFill.EmptyEnabled";

	/**
	 * Name of the private preferences file; TAG reuses the same string for logcat.
	 */
	private static final String SP_FILE = "PavementPreFill";
	private static final String TAG = SP_FILE;
	private TextView spTilaavaPiiri;
	private TextView spTyonumero;
	private TextView spTyonjohtaja;
	private TextView spAutovaakaPiiri;
	private TextView spAutovaaka;

	private TextView spMassType;
	private SharedPreferences prefs;
	private EditText etMassFront;
	private EditText etMassRear;
	private Spinner spMatGroup;
	private Logger log;

	/**
	 * Material group id passed to the material list; it stays 1 unless the group spinner is shown
	 * and a row is picked, in which case it becomes that row's id.
	 */
	private int activeMaterialGroup = 1;
	private Handler initHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_pavement_pre_fill);
		log = LogManager.getLogger("PreFill");
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Preferences must be loaded here, before populateSelectionLists reads them at the end of
		// onCreate.
		prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
		
		spMassType = (TextView) findViewById(R.id.prefill_masstype);
		spAutovaakaPiiri = (TextView) findViewById(R.id.prefill_autovaakapiiri);
		spAutovaaka = (TextView) findViewById(R.id.prefill_autovaaka);
		spTilaavaPiiri = (TextView) findViewById(R.id.prefill_tilaavapiiri);
		spTyonumero = (TextView) findViewById(R.id.prefill_tyonumero);
		spTyonjohtaja = (TextView) findViewById(R.id.prefill_tyonjohtaja);
		

		etMassFront = (EditText) findViewById(R.id.pavement_prefill_frontamount);
        // The key is checked once at creation, but the weight list itself is re-read on every
        // focus gain, so a later change in the region data shows the next time the field is
        // focused.
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("FrontDefaultWeights")) {
            etMassFront.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasfocus) {
                    // Only the gain of focus opens the chooser; tapping the field while it already
                    // has focus does not reopen it.
                    if (hasfocus) {
                        // Weights come as one semicolon-separated string, e.g. "10;15;20" gives
                        // three rows; a present but empty value gives one empty row.
                        final String[] weights = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("FrontDefaultWeights").split(";");
                        final Dialog d = new Dialog(PavementPreFillActivity.this);
                        d.setTitle(getString(R.string.choose_front_mass_amount));
                        d.setContentView(R.layout.dialog_choose_weight);

                        ListView list = (ListView) d.findViewById(R.id.dialog_choose_weight_list);
                        Button canc = (Button) d.findViewById(R.id.dialog_choose_weight_cancel);
                        canc.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                d.dismiss();
                            }
                        });
                        list.setAdapter(new ArrayAdapter<String>(PavementPreFillActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, weights));
                        list.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int sel, long id) {
                                // The picked text replaces whatever was typed; it is parsed as an
                                // int only in onOKClicked.
                                etMassFront.setText(weights[sel]);
                                // Moves the cursor after the inserted text so further typing
                                // appends to it.
                                etMassFront.setSelection(etMassFront.getText().toString().length());
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                }
            });
        }

		etMassRear = (EditText) findViewById(R.id.pavement_prefill_rearamount);
        // Same chooser as for the front amount, driven by the RearDefaultWeights key and writing
        // into the rear field.
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("RearDefaultWeights")) {
            etMassRear.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasfocus) {
                    if (hasfocus) {
                        final String[] weights = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("RearDefaultWeights").split(";");
                        final Dialog d = new Dialog(PavementPreFillActivity.this);
                        d.setTitle(getString(R.string.choose_rear_mass_amount));
                        d.setContentView(R.layout.dialog_choose_weight);

                        ListView list = (ListView) d.findViewById(R.id.dialog_choose_weight_list);
                        Button canc = (Button) d.findViewById(R.id.dialog_choose_weight_cancel);
                        canc.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                d.dismiss();
                            }
                        });
                        list.setAdapter(new ArrayAdapter<String>(PavementPreFillActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, weights));
                        list.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int sel, long id) {
                                etMassRear.setText(weights[sel]);
                                etMassRear.setSelection(etMassRear.getText().toString().length());
                                d.dismiss();
                            }
                        });
                        d.show();
                    }
                }
            });
        }
		spMatGroup = (Spinner) findViewById(R.id.pavement_prefill_materialgroup);
		// Runs last so that every view field above is assigned before the binders and listeners
		// use them.
		populateSelectionLists();

    }

    /**
     * Wires the district pickers and their dependent lists, restores saved selections, and sets up
     * the clear/restore button and the optional material group spinner.
     */
    protected void populateSelectionLists() {
        bindKoneasemaPiiriListView(spAutovaakaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView v, String tag, String txt) {
                spAutovaaka.setTag(null);
                spAutovaaka.setText("");
                spMassType.setTag(null);
                spMassType.setText("");

                // tag is the chosen district id and becomes the filter for both dependent lists.
                bindAutovaakatListView(spAutovaaka, tag);
                bindMaterialListView(spMassType, activeMaterialGroup, tag);
            }
        });
        bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView v, String tag, String txt) {
                spTyonumero.setTag(null);
                spTyonumero.setText("");
                spTyonjohtaja.setTag(null);
                spTyonjohtaja.setText("");

                bindTyonumeroListView(spTyonumero, tag);
                bindTyonjohtajaListView(spTyonjohtaja, tag);
            }
        });

        // Must run before the preference reads below, so that removed district keys fall back to
        // "" or null and the dependent lists are not filtered by a district that is gone.
        checkIfDeactivated();

        // Dependent lists are bound to the saved district ids; with no saved district the filter
        // is the empty string.
        bindAutovaakatListView(spAutovaaka, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
        bindMaterialListView(spMassType, activeMaterialGroup, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
        bindTyonumeroListView(spTyonumero, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
        bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
        // Tags default to null, so an absent key leaves that picker unselected and blocks OK until
        // the user chooses.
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

        Button btn = (Button) findViewById(R.id.pavement_prefill_button);
        btn.setOnClickListener(new OnClickListener() {
            // Works as a toggle: when all five district-related selections are present it clears
            // them and the material; otherwise it reloads them from preferences and rebinds the
            // dependent lists. Example: with a full form, one press empties it and the next press
            // brings back the last confirmed values.
            @Override
            public void onClick(View arg0) {
                // The material tag is not part of this test, so the branch depends only on the
                // five district-related pickers.
                if (spAutovaakaPiiri.getTag() != null && spAutovaaka.getTag() != null && spTilaavaPiiri.getTag() != null &&
                        spTyonumero.getTag() != null && spTyonjohtaja.getTag() != null) {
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
                    // Restores the same five selections as populateSelectionLists; the material's
                    // tag and text are not set here, only its list is rebound.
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

                    bindAutovaakatListView(spAutovaaka, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
                    bindMaterialListView(spMassType, activeMaterialGroup, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
                    bindTyonumeroListView(spTyonumero, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
                    bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
                }
            }
        });

        // The spinner is shown only when the caller asked for group selection; otherwise
        // activeMaterialGroup keeps its default.
        if (getIntent().getBooleanExtra(EXTRA_MATERIALGROUPSELECTION, false)) {
            TextView matgroup_lbl = (TextView) findViewById(R.id.pavement_prefill_materialgroup_label);
            matgroup_lbl.setText(R.string.materialgroup);
            spMatGroup.setVisibility(View.VISIBLE);
            // Aliasing id as _id is what SimpleCursorAdapter requires, and it makes each spinner
            // row id equal to the group id. The cursor stays open for the adapter and is closed in
            // onDestroy.
            Cursor curs = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT id AS _id, nimi FROM materiaaliryhmat", null);
            SimpleCursorAdapter sca = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, curs, new String[]{"nimi"}, new int[]{android.R.id.text1}, 0);
            spMatGroup.setAdapter(sca);
            spMatGroup.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        log.debug("selected MatGroup ID: " + arg3);
                        // arg3 is the row id taken from the _id column, so this is the group id
                        // itself, not the list position.
                        activeMaterialGroup = (int) arg3;
                        // Changing the group invalidates the current material, so it is cleared
                        // before the list is rebound with the weighing district tag.
                        spMassType.setText("");
                        spMassType.setTag(null);
                        bindMaterialListView(spMassType, activeMaterialGroup, String.valueOf(spAutovaakaPiiri.getTag()));
                    } catch (Exception e) {
                        log.error("spMatGroup.OnItemSelected", e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }
    }

    /**
	 * Check if any of the saved districts has been deactivated or is missing from the
	 * database and remove the related preferences if so.
	 */
	private void checkIfDeactivated() {
		// For the weighing district, an empty saved id, no matching row in piirit, or
		// tapahtumakoodi "D" each remove the district and scale keys; only an existing row with
		// another code keeps them. Example: a saved id whose row has code "D" loses all four keys.
		if (!prefs.getString(RESULT_KONEASEMA_PIIRI, "").isEmpty()) {
			Cursor deac = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tapahtumakoodi FROM piirit WHERE piirinumero=?",
					new String[] {prefs.getString(RESULT_KONEASEMA_PIIRI, "")});
			if (deac.moveToFirst()) {
				Log.wtf("piiritest", "found from db");
				Log.wtf("piiritest", "code is " + deac.getString(0));
				if (deac.getString(0).equals("D")) {
					// Each remove is committed on its own, so the keys are written one at a time,
					// synchronously.
					prefs.edit().remove(RESULT_KONEASEMA_PIIRI).commit();
					prefs.edit().remove(RESULT_KONEASEMA_PIIRI_TEXT).commit();
					prefs.edit().remove(RESULT_KONEASEMA_VAAKA).commit();
					prefs.edit().remove(RESULT_KONEASEMA_VAAKA_TEXT).commit();
				}
			} else {
				prefs.edit().remove(RESULT_KONEASEMA_PIIRI).commit();
				prefs.edit().remove(RESULT_KONEASEMA_PIIRI_TEXT).commit();
				prefs.edit().remove(RESULT_KONEASEMA_VAAKA).commit();
				prefs.edit().remove(RESULT_KONEASEMA_VAAKA_TEXT).commit();
			}
			deac.close();
		} else {
			// With no saved district the scale keys are removed as well, so a scale is never kept
			// without its district.
			prefs.edit().remove(RESULT_KONEASEMA_PIIRI).commit();
			prefs.edit().remove(RESULT_KONEASEMA_PIIRI_TEXT).commit();
			prefs.edit().remove(RESULT_KONEASEMA_VAAKA).commit();
			prefs.edit().remove(RESULT_KONEASEMA_VAAKA_TEXT).commit();
		}

		// Same rule for the ordering district, which also owns the work number and supervisor
		// keys, six keys in all.
		if (!prefs.getString(RESULT_TILAAVA_PIIRI, "").isEmpty()) {
			Cursor deac = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tapahtumakoodi FROM piirit WHERE piirinumero=?",
					new String[] {prefs.getString(RESULT_TILAAVA_PIIRI, "")});
			if (deac.moveToFirst()) {
				if (deac.getString(0).equals("D")) {
					prefs.edit().remove(RESULT_TILAAVA_PIIRI).commit();
					prefs.edit().remove(RESULT_TILAAVA_PIIRI_TEXT).commit();
					prefs.edit().remove(RESULT_TILAAVA_TYONUMERO).commit();
					prefs.edit().remove(RESULT_TILAAVA_TYONUMERO_TEXT).commit();
					prefs.edit().remove(RESULT_TILAAVA_TYONJOHTAJA).commit();
					prefs.edit().remove(RESULT_TILAAVA_TYONJOHTAJA_TEXT).commit();
				}
			} else {
				prefs.edit().remove(RESULT_TILAAVA_PIIRI).commit();
				prefs.edit().remove(RESULT_TILAAVA_PIIRI_TEXT).commit();
				prefs.edit().remove(RESULT_TILAAVA_TYONUMERO).commit();
				prefs.edit().remove(RESULT_TILAAVA_TYONUMERO_TEXT).commit();
				prefs.edit().remove(RESULT_TILAAVA_TYONJOHTAJA).commit();
				prefs.edit().remove(RESULT_TILAAVA_TYONJOHTAJA_TEXT).commit();
			}
			deac.close();
		} else {
			prefs.edit().remove(RESULT_TILAAVA_PIIRI).commit();
			prefs.edit().remove(RESULT_TILAAVA_PIIRI_TEXT).commit();
			prefs.edit().remove(RESULT_TILAAVA_TYONUMERO).commit();
			prefs.edit().remove(RESULT_TILAAVA_TYONUMERO_TEXT).commit();
			prefs.edit().remove(RESULT_TILAAVA_TYONJOHTAJA).commit();
			prefs.edit().remove(RESULT_TILAAVA_TYONJOHTAJA_TEXT).commit();
		}
	}

	@Override
	public void onDestroy() {
		// Closes the cursor held by the material group adapter; the checks skip this when the
		// spinner never got an adapter because the group extra was false.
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
		switch (item.getItemId()) {
		// Checkable menu item: when checked, the supervisor list is bound without a district
		// filter; when unchecked it is filtered again by the ordering district tag.
		case R.id.action_displayalltargetpersons:
			item.setChecked(!item.isChecked());
			Log.d(TAG, "set checked: " + item.isChecked());
			if (item.isChecked()) {
				bindTyonjohtajaListView(spTyonjohtaja);
			} else {
				// String concatenation turns the tag object into the filter string.
				bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag() + "");
			}
			return true;
		// Up navigation ends the activity as cancelled, returning no extras and saving nothing.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Validates, returns and saves the selection; when validation fails it shows a toast and
	 * neither saves preferences nor finishes.
	 */
	public void onOKClicked(View v) {
		
		// All six pickers must carry a tag; the masses are checked separately below.
		if (spMassType.getTag() == null || spTilaavaPiiri.getTag() == null
				|| spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null
				|| spAutovaakaPiiri.getTag() == null || spAutovaaka.getTag() == null) {
			log.error("one or more items not selected");
			Toast.makeText(getApplicationContext(), R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Empty or non-numeric text leaves the amount at 0 instead of failing.
		int fmass = 0;
		try {
			fmass = Integer.parseInt(etMassFront.getText().toString());
		} catch (Exception e) { }
		int rmass = 0;
		try {
			rmass = Integer.parseInt(etMassRear.getText().toString());
		} catch (Exception e) { }
		// Only the sum is tested: front "12" with an empty rear gives 12 and passes; both empty
		// gives 0 and is refused unless the caller allowed empty tonnes.
		if ((fmass+rmass) == 0 && !getIntent().getBooleanExtra(EXTRA_ALLOWEMPTYTONNES, false)) {
			Toast.makeText(getApplicationContext(), R.string.invalid_mass_amount, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent result = new Intent();
		
		result.putExtra(RESULT_MASS_FRONT_INT, fmass);
		result.putExtra(RESULT_MASS_REAR_INT, rmass);
		log.debug("material: "+spMassType.getTag()+" "+spMassType.getText());
		// String.valueOf turns the tag objects into the id strings placed in the result.
		result.putExtra(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
		result.putExtra(RESULT_MATERIALNAME, spMassType.getText());
		log.debug("tpiiri: "+spTilaavaPiiri.getTag());
		result.putExtra(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
		log.debug("tn: "+spTyonumero.getTag());
		result.putExtra(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
		log.debug("tj: "+spTyonjohtaja.getTag());
		result.putExtra(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
		log.debug("kp: "+spAutovaakaPiiri.getTag());
		result.putExtra(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
		log.debug("av: "+spAutovaaka.getTag());
		result.putExtra(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));
		// The group is returned but not stored in preferences, so each start begins with the
		// default group.
		result.putExtra(RESULT_MATERIALGROUP, activeMaterialGroup);
		
		// Only a confirmed selection is saved; the ids and labels written here are what
		// populateSelectionLists and the restore button read next time.
		Editor edit = prefs.edit();
		edit.putString(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
		edit.putString(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
		edit.putString(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
		edit.putString(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
		edit.putString(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
		edit.putString(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));
		edit.putString(RESULT_MATERIALNAME, spMassType.getText().toString());
        edit.putString(RESULT_TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
        edit.putString(RESULT_TILAAVA_TYONUMERO_TEXT, spTyonumero.getText().toString());
        edit.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());
        edit.putString(RESULT_KONEASEMA_PIIRI_TEXT, spAutovaakaPiiri.getText().toString());
        edit.putString(RESULT_KONEASEMA_VAAKA_TEXT, spAutovaaka.getText().toString());
		// commit writes synchronously, so the values are stored before finish returns control to
		// the caller.
		edit.commit();
		
		setResult(RESULT_OK, result);
		finish();
		
	}
}
