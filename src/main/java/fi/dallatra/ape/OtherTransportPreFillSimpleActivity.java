/*
 * Lets the driver pick a transport preset plus the districts, work number, supervisor and material
 * for an other-transport trip. For most presets it returns these choices to the caller. For
 * presets whose Extra2 is FILL_AND_SEND it builds and sends a cargo book and travel event itself.
 * onCreate loads the presets for the launching intent's travelType into a spinner whose position 0
 * is a placeholder. populateSelectionLists wires the selector listeners and restores the last
 * saved choices from the PavementPreFill preferences. Each selector TextView holds the chosen code
 * in its tag and the display name in its text, and a null tag counts as not selected.
 */
package fi.dallatra.ape;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The bind*ListView helpers and ISQLiteSelectionListener used here are inherited from
 * SQLiteSelectBaseActivity. Each selector field below is driven by those helpers or by the preset
 * listener.
 */
public class OtherTransportPreFillSimpleActivity extends SQLiteSelectBaseActivity {
    private Logger log;

    private Spinner spTransportType;
    /**
     * These are TextViews, not spinners, despite the sp prefix. The tag of each one is the
     * selected code that onOKClicked validates and returns, and the text is only the name shown to
     * the user.
     */
    private TextView spMassType, spAutovaakaPiiri, spAutovaaka, spTilaavaPiiri, spTyonumero, spTyonjohtaja;
    private Spinner spUnit;
    private EditText etMassFront, etMassRear;
    private SharedPreferences prefs;
    private EditText referenceEdit;
    /**
     * Set from the intent's travelType extra, which defaults to 0 when absent. It filters the
     * preset list. A value of 128 or 64 changes the title, and 64 also turns on the booking
     * reference row.
     */
    private int filterType;

    /**
     * The four active fields are copied from the chosen preset in the spinner listener. Choosing
     * the placeholder again resets only activeMateriaaliryhma to -1, so onOKClicked checks that
     * value as well as activePresetId.
     */
    private String activePresetId = "";
    private int activeMateriaaliryhma = -1;
    private int activeTravelType = 0;
    private String activeExtra2 = "";
    /**
     * Kept index-aligned with the spinner's descriptions. Slot 0 is null for the placeholder, so
     * spinner position N maps directly to presetEntries.get(N).
     */
    private final ArrayList<PriceList.PresetEntry> presetEntries = new ArrayList<>();

    /**
     * These keys serve both as Intent extra names and as SharedPreferences keys. The _TEXT keys
     * are only written to preferences. The mass amount and OT_ keys are only put in the result
     * intent.
     */
    public final static String RESULT_MASS_FRONT_INT =          "PreFill.MassAmountF";
    public final static String RESULT_MASS_REAR_INT =           "PreFill.MassAmountR";
    public final static String RESULT_MATERIALTYPE =            "PreFill.MaterialType";
    public final static String RESULT_MATERIALNAME =            "PreFill.MaterialName";
    public final static String RESULT_TILAAVA_PIIRI =           "PreFill.TilaavaPiiri";
    public final static String RESULT_TILAAVA_PIIRI_TEXT =      "PreFill.TilaavaPiiriT";
    public final static String RESULT_TILAAVA_TYONUMERO =       "PreFill.Tyonumero";
    public final static String RESULT_TILAAVA_TYONUMERO_TEXT =  "PreFill.TyonumeroT";
    public final static String RESULT_TILAAVA_TYONJOHTAJA =     "PreFill.Tyonjohtaja";
    public final static String RESULT_TILAAVA_TYONJOHTAJA_TEXT =     "PreFill.TyonjohtajaT";
    public final static String RESULT_KONEASEMA_PIIRI =         "PreFill.KoneasemaPiiri";
    public final static String RESULT_KONEASEMA_PIIRI_TEXT =    "PreFill.KoneasemaPiiriT";
    public final static String RESULT_KONEASEMA_VAAKA =         "PreFill.KoneasemaVaaka";
    public final static String RESULT_KONEASEMA_VAAKA_TEXT =    "PreFill.KoneasemaVaakaT";
    public final static String RESULT_OT_PRESETID =             "PreFill.OTPreset";
    public final static String RESULT_OT_MATERIAALIRYHMA =      "PreFill.OTMGroup";
    public final static String RESULT_OT_TRAVELTYPE =           "PreFill.OTTravelType";

    /**
     * Used both as the preferences file name for the saved selections and as the Android log tag.
     */
    private final static String SP_FILE = "PavementPreFill";
    private static final String TAG = SP_FILE;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_other_transport_pre_fill_simple);

        ApeUtil.onActivityCreateSetTheme(this);
        ApeUtil.hideSoftKeyboard(this);
        log = Logger.getLogger("OtherTransportPreFill");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		spTransportType = (Spinner)findViewById(R.id.ot_typespinner);
        spMassType = (TextView)findViewById(R.id.prefill_masstype);
        spAutovaakaPiiri = (TextView)findViewById(R.id.prefill_autovaakapiiri);
        spAutovaaka = (TextView)findViewById(R.id.prefill_autovaaka);
        spTilaavaPiiri = (TextView)findViewById(R.id.prefill_tilaavapiiri);
        spTyonumero = (TextView)findViewById(R.id.prefill_tyonumero);
        spTyonjohtaja = (TextView)findViewById(R.id.prefill_tyonjohtaja);
        etMassFront = (EditText)findViewById(R.id.ot_prefill_frontamount);
        etMassRear = (EditText)findViewById(R.id.ot_prefill_rearamount);
        prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
        spUnit = (Spinner)findViewById(R.id.ot_unitspinner);

        // Read before the booking row and the preset query, since both depend on it.
        filterType = getIntent().getIntExtra("travelType", 0);

        this.referenceEdit = (EditText) findViewById(R.id.ot_prefill_booking_reference);
        Button okButton = (Button) findViewById(R.id.ot_prefill_booking_reference_ok);

        // optBoolean returns false when the key is missing, so a subregion without
        // bookingReferenceNumber keeps the row hidden.
        JSONObject regionJson = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();

        // 64 = raw material transport
        if(regionJson.optBoolean("bookingReferenceNumber") && filterType == 64){
            // The previous reference is filled in before the TextWatcher is attached. If it were
            // attached first, this restore would itself clear the approval flag.
            referenceEdit.setText(AppGlobals.appPrefs(getApplicationContext()).getString("previous_reference_number", ""));
            findViewById(R.id.ot_booking_row).setVisibility(View.VISIBLE);

            // Approval is granted only for non-empty text. Pressing OK on an empty field leaves
            // the flag false, as the watcher last set it, and the border stays red.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!referenceEdit.getText().toString().isEmpty()){
                        referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
                        AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", true).apply();
                    }
                }
            });

            referenceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any edit revokes approval and saves the text at once. The user must press
                    // the OK button again after each change before onOKClicked lets the trip
                    // through.
                    AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
                    AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", charSequence.toString()).apply();
                    referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });
        } else {
            findViewById(R.id.ot_booking_row).setVisibility(View.GONE);
        }

        // If loading the price list throws, the error is only logged and the spinners stay without
        // adapters. populateSelectionLists still runs afterwards.
        try {
            ArrayList<PriceList.PresetEntry> pe = PriceCalculator.getInstance().PriceList()
                    .GetPresetsOrdered(filterType);
            if (filterType == 128) {
                setTitle(getString(R.string.main_start_hourwork_drive));
            } else if (filterType == 64) {
                setTitle(getString(R.string.main_start_raw_material_drive));
            }

            Log.d(TAG, "Total presets: " + pe.size());
            ArrayList<String> presetDescriptions = new ArrayList<>();
            // Adding the null entry together with the please-select text keeps both lists the same
            // length. For example, three presets give four spinner rows.
            presetEntries.add(null);
            presetDescriptions.add(getString(R.string.pleaseselect));
            for (PriceList.PresetEntry ptr : pe) {
                Log.wtf(TAG, "Found preset: " + ptr.Id + " " + ptr.Desc);
                presetEntries.add(ptr);
                presetDescriptions.add(ptr.Desc);
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                    android.R.id.text1, presetDescriptions);
            spTransportType.setAdapter(aa);

            // The unit spinner only drives the two unit labels through its listener. The chosen
            // unit is not written to the result intent or the preferences.
            String[] units = getResources().getStringArray(R.array.mass_units);
            ArrayAdapter<String> unitsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    android.R.id.text1, units);
            spUnit.setAdapter(unitsAdapter);

        } catch (Exception ex) {
            log.error("PriceList get", ex);
        }

        populateSelectionLists();
    }

    /**
     * Wires the listeners for the preset spinner, unit spinner and selectors, then restores saved
     * tags and texts from preferences. Those restored values are in place before the user makes
     * any choice.
     */
    protected void populateSelectionLists() {

        // Only gives feedback when no preset is chosen yet, since the material list depends on the
        // preset's material group.
        spMassType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast appears when the spinner shows the placeholder (position 0) or reports
                // no selection at all (position -1).
                if (spTransportType.getSelectedItemPosition() <= 0) {
                    Toast.makeText(OtherTransportPreFillSimpleActivity.this, "Valitse ensin ajotyyppi!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each real preset choice copies the preset's fields into the active state. It clears the
        // material and resolves the preset's district codes against the piirit table, filling or
        // clearing the dependent selectors. Finally it locks selectors according to Extra2.
        spTransportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so presetEntries.get(0) would be null.
                if (position > 0) {
                    Log.wtf("preset", "preset: " + presetEntries.get(position).toStringFull());
                    // Index starts from 1; evade the "please select"
                    activeMateriaaliryhma = presetEntries.get(position).MateriaaliRyhma;
                    activePresetId = presetEntries.get(position).Id;
                    activeTravelType = presetEntries.get(position).TravelType;
                    activeExtra2 = presetEntries.get(position).Extra2;

                    log.debug("Selected otherTransport[" + position + "]: " + activePresetId + " matRyhma: " +
                            activeMateriaaliryhma + " travelType: " + activeTravelType);

                    // The material must be picked again whenever the preset changes, because its
                    // list depends on the material group and the koneasema district.
                    spMassType.setTag(null);
                    spMassType.setText("");

                    if (presetEntries.get(position).Piiri != null && !presetEntries.get(position).Piiri.isEmpty()) {
                        SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                        // Rows with tapahtumakoodi D are excluded. A preset district that is
                        // missing, or has only D rows, clears the koneasema district and scale
                        // instead of showing a stale code.
                        Cursor c = db.rawQuery("SELECT piirinumero,piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?",
                                new String[]{presetEntries.get(position).Piiri});
                        if (c.moveToFirst()) {
                            spAutovaakaPiiri.setText(c.getString(c.getColumnIndex("piirinimi")));
                            spAutovaakaPiiri.setTag(presetEntries.get(position).Piiri);
                            bindMaterialListView(spMassType, activeMateriaaliryhma, String.valueOf(spAutovaakaPiiri.getTag()));
                        } else {
                            spAutovaakaPiiri.setText("");
                            spAutovaakaPiiri.setTag(null);
                            spAutovaaka.setText("");
                            spAutovaaka.setTag(null);
                        }
                        c.close();
                    } else {
                        spAutovaakaPiiri.setText("");
                        spAutovaakaPiiri.setTag(null);
                        spAutovaaka.setText("");
                        spAutovaaka.setTag(null);
                    }

                    if (presetEntries.get(position).TilaavaPiiri != null && !presetEntries.get(position).TilaavaPiiri.isEmpty()) {
                        SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                        Cursor c = db.rawQuery("SELECT piirinumero,piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?",
                                new String[]{presetEntries.get(position).TilaavaPiiri});
                        if (c.moveToFirst()) {
                            spTilaavaPiiri.setText(c.getString(c.getColumnIndex("piirinimi")));
                            spTilaavaPiiri.setTag(presetEntries.get(position).TilaavaPiiri);
                            // The supervisor list is rebound to the ordering district before the
                            // preset's defaults are looked up, so manual choices come from the
                            // right district.
                            bindTyonjohtajaListView(spTyonjohtaja, presetEntries.get(position).TilaavaPiiri);

                            // When the preset names no work number, spTyonumero keeps whatever tag
                            // and text it already had, such as values restored from preferences.
                            if (presetEntries.get(position).Tyonumero != null && !presetEntries.get(position).Tyonumero.isEmpty()) {
                                // A work number matches only if the current local time lies
                                // between kausialku and kausiloppu of its production season. A
                                // number from an ended season clears the selector.
                                Cursor cTyonro = db.rawQuery("SELECT tyonumero, nimi FROM tyonumerot tn LEFT JOIN " + "" +
                                                "tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE " +
                                                "tn.piirinumero=? AND tn.tyonumero=? AND tn.tapahtumakoodi<>'D' " +
                                                "AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu",
                                        new String[]{presetEntries.get(position).TilaavaPiiri, presetEntries.get(position).Tyonumero});
                                if (cTyonro.moveToFirst()) {
                                    spTyonumero.setTag(presetEntries.get(position).Tyonumero);
                                    spTyonumero.setText(cTyonro.getString(cTyonro.getColumnIndex("nimi")));
                                } else {
                                    spTyonumero.setTag(null);
                                    spTyonumero.setText("");
                                }
                                cTyonro.close();
                            }

                            if (presetEntries.get(position).Tyonjohtaja != null && !presetEntries.get(position).Tyonjohtaja.isEmpty()) {
                                // First tries the work number's default supervisor through
                                // tn.oletustyonjohtaja. This branch stores an Integer tag, while
                                // the fallback stores a String. Later uses go through
                                // String.valueOf or string concatenation, so both forms end up as
                                // the same text.
                                Cursor cTyonjohtaja = db.rawQuery("SELECT tyonjohtajanumero, tyonjohtajanimi " +
                                                "FROM tyonjohtajat tj, tyonumerot tn WHERE " +
                                                "tn.oletustyonjohtaja=tj.tyonjohtajanumero AND tn.tyonumero=? " +
                                                "AND tn.piirinumero=?",
                                        new String[]{presetEntries.get(position).Tyonumero,
                                                presetEntries.get(position).TilaavaPiiri});

                                if (cTyonjohtaja.moveToFirst()) {
                                    spTyonjohtaja.setText(cTyonjohtaja.getString(cTyonjohtaja.getColumnIndex("tyonjohtajanimi")));
                                    spTyonjohtaja.setTag(cTyonjohtaja.getInt(cTyonjohtaja.getColumnIndex("tyonjohtajanumero")));
                                } else {
                                    // The first cursor is closed before the variable is
                                    // reassigned, so the single close after this block releases
                                    // whichever cursor is then open.
                                    cTyonjohtaja.close();
                                    cTyonjohtaja = db.rawQuery("SELECT tyonjohtajanimi FROM tyonjohtajat WHERE tyonjohtajanumero=?",
                                            new String[]{presetEntries.get(position).Tyonjohtaja});
                                    if (cTyonjohtaja.moveToFirst()) {
                                        spTyonjohtaja.setText(cTyonjohtaja.getString(0));
                                        spTyonjohtaja.setTag(presetEntries.get(position).Tyonjohtaja);
                                    } else {
                                        spTyonjohtaja.setTag(null);
                                        spTyonjohtaja.setText("");
                                    }
                                }
                                cTyonjohtaja.close();
                            }
                        } else {
                            spTilaavaPiiri.setText("");
                            spTilaavaPiiri.setTag(null);
                            spTyonumero.setText("");
                            spTyonumero.setTag(null);
                            spTyonjohtaja.setText("");
                            spTyonjohtaja.setTag(null);
                        }
                        c.close();
                    } else {
                        spTilaavaPiiri.setText("");
                        spTilaavaPiiri.setTag(null);
                        spTyonumero.setText("");
                        spTyonumero.setTag(null);
                        spTyonjohtaja.setText("");
                        spTyonjohtaja.setTag(null);
                    }

                    // With DISABLE_SELECTIONS, only the selectors the preset actually filled
                    // (non-null tag) are locked. For example, a preset with a district but no work
                    // number locks the district and leaves the work number editable. Any other
                    // Extra2 value unlocks all six.
                    if (presetEntries.get(position).Extra2.equals("DISABLE_SELECTIONS")) {
                        spAutovaakaPiiri.setEnabled(spAutovaakaPiiri.getTag() == null);
                        spAutovaaka.setEnabled(spAutovaaka.getTag() == null);
                        spMassType.setEnabled(spMassType.getTag() == null);
                        spTilaavaPiiri.setEnabled(spTilaavaPiiri.getTag() == null);
                        spTyonumero.setEnabled(spTyonumero.getTag() == null);
                        spTyonjohtaja.setEnabled(spTyonjohtaja.getTag() == null);
                    } else {
                        spAutovaakaPiiri.setEnabled(true);
                        spAutovaaka.setEnabled(true);
                        spMassType.setEnabled(true);
                        spTilaavaPiiri.setEnabled(true);
                        spTyonumero.setEnabled(true);
                        spTyonjohtaja.setEnabled(true);
                    }

                    if (spAutovaakaPiiri.getTag() != null) {
                        bindMaterialListView(spMassType, activeMateriaaliryhma, String.valueOf(spAutovaakaPiiri.getTag()));
                    }

                } else {
                    // Returning to the placeholder invalidates the material group. activePresetId
                    // and the other active fields keep their old values, and the -1 alone blocks
                    // onOKClicked.
                    activeMateriaaliryhma = -1;
                    bindMaterialListView(spMassType, activeMateriaaliryhma, String.valueOf(spAutovaakaPiiri.getTag()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Copies the chosen unit text to the labels beside the front and rear amount fields.
        spUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView)findViewById(R.id.ot_unit_f)).setText(String.valueOf(spUnit.getSelectedItem()));
                ((TextView)findViewById(R.id.ot_unit_r)).setText(String.valueOf(spUnit.getSelectedItem()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

		// A new koneasema district makes the chosen scale and material invalid, since both depend
		// on the district. They are cleared, and the material list is rebound for the new district
		// code and the current group.
		bindKoneasemaPiiriListView(spAutovaakaPiiri, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView sender, String tag, String selection) {
				spAutovaaka.setTag(null);
				spAutovaaka.setText("");
				spMassType.setTag(null);
				spMassType.setText("");
                bindMaterialListView(spMassType, activeMateriaaliryhma, tag);
			}
		});

        // The work number list is limited by the subregion's two min/max ranges. optInt yields 0
        // for a missing key, so an absent range is passed as "0".
        bindTyonumeroIdListViewAll(spTyonumero,
                String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin")),
                String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax")),
                String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin2")),
                String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax2")),
                new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView sender, String tag, String selection) {
                // The listener's tag is the tyonumerot row id, not the work number. The row
                // supplies both the work number and its district, so picking a work number also
                // sets the ordering district and resets the supervisor list for that district.
                SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                Cursor c = db.rawQuery("SELECT * FROM tyonumerot tn WHERE tn.id=?", new String[]{tag});
                c.moveToFirst();

                spTyonumero.setTag(c.getString(c.getColumnIndex("tyonumero")));
                spTilaavaPiiri.setTag(c.getString(c.getColumnIndex("piirinumero")));
                Cursor cPiiri = db.rawQuery("SELECT piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?",
                        new String[]{String.valueOf(spTilaavaPiiri.getTag())});
                spTilaavaPiiri.setText(cPiiri.moveToFirst() ? cPiiri.getString(0) : "");
                cPiiri.close();

                spTyonjohtaja.setTag(null);
                spTyonjohtaja.setText("");
				bindTyonjohtajaListView(spTyonjohtaja, String.valueOf(spTilaavaPiiri.getTag()));	

                c.close();
            }
        });

		// Binds the supervisor list to the saved ordering district, or to an empty code on first
		// use, before the saved tags are restored below.
		bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));

        // Restores the last confirmed selections. The material and scale are not restored here;
        // they come back only through the material binding after a preset is chosen.
        spAutovaakaPiiri.setTag(prefs.getString(RESULT_KONEASEMA_PIIRI, null));
        spTilaavaPiiri.setTag(prefs.getString(RESULT_TILAAVA_PIIRI, null));
        spTyonumero.setTag(prefs.getString(RESULT_TILAAVA_TYONUMERO, null));
        spTyonjohtaja.setTag(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA, null));
        spAutovaakaPiiri.setText(prefs.getString(RESULT_KONEASEMA_PIIRI_TEXT, ""));
        spTilaavaPiiri.setText(prefs.getString(RESULT_TILAAVA_PIIRI_TEXT, ""));
        spTyonumero.setText(prefs.getString(RESULT_TILAAVA_TYONUMERO_TEXT, ""));
        spTyonjohtaja.setText(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, ""));
        
        Button otPreFillButton = (Button)findViewById(R.id.other_prefill_button);
        // Acts as a toggle. When the four main selectors all have tags, it clears all six
        // selectors. Otherwise it reloads the saved selections and rebinds the material and
        // supervisor lists. Two presses in a row therefore clear and then refill the form.
        otPreFillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(spAutovaakaPiiri.getTag() != null && spTilaavaPiiri.getTag() != null && spTyonumero.getTag() != null
                        && spTyonjohtaja.getTag() != null){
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

                    spAutovaakaPiiri.setTag(prefs.getString(RESULT_KONEASEMA_PIIRI, null));
                    spTilaavaPiiri.setTag(prefs.getString(RESULT_TILAAVA_PIIRI, null));
                    spTyonumero.setTag(prefs.getString(RESULT_TILAAVA_TYONUMERO, null));
                    spTyonjohtaja.setTag(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA, null));
                    spAutovaakaPiiri.setText(prefs.getString(RESULT_KONEASEMA_PIIRI_TEXT, ""));
                    spTilaavaPiiri.setText(prefs.getString(RESULT_TILAAVA_PIIRI_TEXT, ""));
                    spTyonumero.setText(prefs.getString(RESULT_TILAAVA_TYONUMERO_TEXT, ""));
                    spTyonjohtaja.setText(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, ""));
                    bindMaterialListView(spMassType, activeMateriaaliryhma, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
                    bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
                }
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
		// Handle item selection
		switch (item.getItemId()) {
		// Checked shows every supervisor through the one-argument overload. Unchecked filters
		// again by the current ordering district tag.
		case R.id.action_displayalltargetpersons:
			item.setChecked(!item.isChecked());
			Log.d(TAG, "set checked: " + item.isChecked());
			if(item.isChecked())
				bindTyonjohtajaListView(spTyonjohtaja);
			else
				bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag() + "");
			return true;
		// The up button cancels without writing any result or preferences.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs three gates in order: booking reference approval, a chosen preset, and required
	 * selectors. A FILL_AND_SEND preset then prices and sends the trip directly. Any other preset
	 * returns the selections to the caller and saves them for next time.
	 */
	public void onOKClicked(View v) {

        // Uses the same condition as onCreate. The approval flag lives in app preferences, so it
        // survives reopening until the reference text is edited.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber") &&
            filterType == 64){
            if(!AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)){
                Toast.makeText(this, getString(R.string.input_booking_reference_number), Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (activeMateriaaliryhma != -1 && !activePresetId.isEmpty()) {
            // This path needs only the ordering district, work number and supervisor. The cargo
            // book takes the koneasema district, scale and material from saved preferences, not
            // from the selectors cleared below.
            if (activeExtra2.equals("FILL_AND_SEND")) {
                if (spTilaavaPiiri.getTag() == null || spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null) {
                    log.error("one or more items not selected");
                    Toast.makeText(this, R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
                    return;
                }

                spMassType.setTag(null);
                spMassType.setText("");
                spAutovaakaPiiri.setTag(null);
                spAutovaakaPiiri.setText("");
                spAutovaaka.setTag(null);
                spAutovaaka.setText("");

                Calendar cal = Calendar.getInstance();
                CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(),
                        getApplicationContext());

                // Depart and end are both the current moment, so the trip has zero duration. The
                // trip and wait totals come from the current shift statistics.
                TransportInfo ti = new TransportInfo();
                ti.massTripsTotal = ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
                ti.waitTotal = ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
                ti.ExtraKilometers = 0;
                ti.CargoLeftFront = 0;
                ti.CargoLeftRear = 0;
                ti.HourworkOnly = false;
                ti.VehicleType = 0;
                ti.SelectedNamedPrice = activePresetId;
                ti.TravelType = activeTravelType;
                ti.DepartTime = new Date();
                ti.EndTime = new Date();

                CargoBook cb = new CargoBook(true, false);
                // The id is generated from the session's car id and shared with the travel event
                // below, which links the two records.
                cb.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, false, false);
                cb.aika = cal.getTime();
                cb.autotyyppi = ti.VehicleType;
                cb.ce_todistusnumero = ("");
                // This local copy shadows the field but opens the same file, so both read the same
                // saved values.
                SharedPreferences prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
                cb.koneasemapiiri = prefs.getString(RESULT_KONEASEMA_PIIRI, "");
                cb.massanimi = prefs.getString(RESULT_MATERIALNAME, "");
                cb.massatunnus = prefs.getString(RESULT_MATERIALTYPE, "");
                cb.materiaaliryhma = activeMateriaaliryhma;
                cb.nettopainon = 0;
                cb.nettopainop = 0;
                cb.rekisterinumero = (AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
                cb.tilaavapiiri = String.valueOf(spTilaavaPiiri.getTag());
                cb.tyonumero = String.valueOf(spTyonumero.getTag());
                cb.vaakanro = prefs.getString(RESULT_KONEASEMA_VAAKA, "");
                cb.vaakatilnro = "";
                cb.vaakausaikaleima = cal.getTime();
                // The production season is the four-digit current calendar year. It is used for
                // the worksite lookup and later as the travel origin.
                cb.tuotantokausi = "" + cal.get(Calendar.YEAR);
                cb.tyonjohtajanumero = "" + spTyonjohtaja.getTag();
                // Looks up the worksite by season, ordering district and work number, and supplies
                // its id, price list sector and name for the cargo book.
                CargoBookManager.TyonumeroEntry tInfo =
                        cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
                cb.tyonumeroID = tInfo.ID;
                cb.hinnastosektori = tInfo.Sektori;
                cb.tyomaaNimi = tInfo.TyoNimi;
                cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

                try {
                    // 0x100: distance is entered manually
                    if ((ti.TravelType & 0x100) != 0 &&
                            Float.parseFloat(((TextView) findViewById(R.id.ot_autosend_input)).getText().toString()) > 0.1f) {
                        ti.Distance = Float.parseFloat(((TextView) findViewById(R.id.ot_autosend_input)).getText().toString());
                        ti.te.totalKilometers = ti.Distance;
                    } else if ((ti.TravelType & 0x100) != 0) {
                        throw new NumberFormatException("distance of 0.1 km or less");
                    }
                } catch (Exception ex) {
                    ApeAndroid.showDialogOk(getString(R.string.error_title), "Tarkista sy\u00f6te!", this);
                    return;
                }

                PriceBreakdown pb = null;
                // The calculator's reCalculate flag is set before each distance-based price
                // request.
                AppGlobals.PriceCalc.reCalculate = true;
                try {
                    // A pricing failure aborts with a toast before the cargo book or travel event
                    // is sent.
                    pb = AppGlobals.PriceCalc.getPrice(ti, PriceCalculator.PricingMethod.Distance, false);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d(TAG, "TI and CB ready: " + cb.toString());
                // The cargo book is sent before the travel event that carries its id and the
                // computed prices.
                AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

                final RapeTravel travel = new RapeTravel(cb.id, ti.DepartTime, ti.EndTime, getApplicationContext());
                travel.setBailTime(0);
                travel.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
                travel.setCarType(ti.VehicleType);
                travel.setComment(((EditText) findViewById(R.id.ot_autosend_comment_input)).getText().toString());
                travel.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
                travel.setDroppedCargounits(0);
                travel.setDroppedMassFront(0);
                travel.setDroppedMassRear(0);
                travel.setDroppedMassUnitFront(prefs.getString(RESULT_MATERIALTYPE, ""));
                travel.setDroppedMassUnitRear(prefs.getString(RESULT_MATERIALTYPE, ""));
                travel.setMassTotalOnboard(0);
                travel.setOrigin(cb.tuotantokausi);
                travel.setPrices(pb);
                // The rate unit and full breakdown of the price result become the travel's pricing
                // method and breakdown text.
                travel.setPricingMethod(pb.RateUnit);
                travel.setPriceBreakdown(pb.FullBreakdown);
                travel.setSector("KY");
                travel.setSelectedPreset(ti.SelectedNamedPrice);
                // Stop coordinates are the location service's static latitude and longitude at the
                // moment OK is pressed.
                travel.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                travel.setTravelType(ti.TravelType);
                travel.setTripDistance(ti.Distance);
                travel.setTripDistanceSiirtoajo(0.0f);
                travel.setTripTime(0);
                travel.setTripTimeS(0);
                travel.setTyonjohtajaNumero(String.valueOf(spTyonjohtaja.getTag()));
                travel.setTyonumeroId(String.valueOf(cb.tyonumeroID));
                travel.setWaitTime(0, 0);
                travel.setWorkTime(0, 0);
                travel.setNightTime(0);

                AppGlobals.Comm(getApplicationContext()).sendTravelEvent(travel);
                Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The return path also requires a material and a koneasema district, but not a
                // scale.
                if (spMassType.getTag() == null || spTilaavaPiiri.getTag() == null || spTyonumero.getTag() == null
                        || spTyonjohtaja.getTag() == null || spAutovaakaPiiri.getTag() == null) {
                    log.error("one or more items not selected");
                    Toast.makeText(this, R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
                    return;
                }

                // Amounts default to 0. An empty field or non-integer text such as 12.5 fails
                // parseInt and keeps 0.
                int frontAmount = 0, rearAmount = 0;
                try {
                    frontAmount = Integer.parseInt(etMassFront.getText().toString());
                } catch (Exception ex) {
                }  // Not entered, do nothing.
                try {
                    rearAmount = Integer.parseInt(etMassRear.getText().toString());
                } catch (Exception ex) {
                }  // Not entered, do nothing.

                Intent result = new Intent();
                result.putExtra(RESULT_MASS_FRONT_INT, frontAmount);
                result.putExtra(RESULT_MASS_REAR_INT, rearAmount);
                log.debug("material: " + spMassType.getTag() + " " + spMassType.getText());
                result.putExtra(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
                // getText returns a CharSequence, so this extra is stored as a CharSequence rather
                // than a String.
                result.putExtra(RESULT_MATERIALNAME, spMassType.getText());
                log.debug("tpiiri: " + spTilaavaPiiri.getTag());
                result.putExtra(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
                log.debug("tn: " + spTyonumero.getTag());
                result.putExtra(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
                log.debug("tj: " + spTyonjohtaja.getTag());
                result.putExtra(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
                log.debug("kp: " + spAutovaakaPiiri.getTag());
                result.putExtra(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
                log.debug("av: " + spAutovaaka.getTag());
                result.putExtra(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));
                result.putExtra(RESULT_OT_MATERIAALIRYHMA, activeMateriaaliryhma);
                result.putExtra(RESULT_OT_PRESETID, activePresetId);
                result.putExtra(RESULT_OT_TRAVELTYPE, activeTravelType);

                // Saves the codes and display names so the next opening restores them in
                // populateSelectionLists. commit writes synchronously before finish runs.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
                editor.putString(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
                editor.putString(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
                editor.putString(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
                editor.putString(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
                editor.putString(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));
                editor.putString(RESULT_MATERIALNAME, spMassType.getText().toString());
                editor.putString(RESULT_TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
                editor.putString(RESULT_TILAAVA_TYONUMERO_TEXT, spTyonumero.getText().toString());
                editor.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());
                editor.putString(RESULT_KONEASEMA_PIIRI_TEXT, spAutovaakaPiiri.getText().toString());
                editor.putString(RESULT_KONEASEMA_VAAKA_TEXT, spAutovaaka.getText().toString());
                editor.commit();

                setResult(RESULT_OK, result);
                finish();
            }

		} else {
			// Reached when no preset is chosen or the placeholder was reselected.
			Toast.makeText(this, R.string.ot_type_must_be_selected, Toast.LENGTH_LONG).show();
		}
	}
}
