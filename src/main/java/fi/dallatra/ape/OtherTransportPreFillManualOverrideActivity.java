/*
 * Screen for choosing an other-transport preset, with its material, scale, ordering district, work
 * number and foreman, and then either returning those choices to the caller or sending a cargo
 * book and travel event directly. onCreate loads the presets and mass units into spinners, sets up
 * the date and time pickers, and calls populateSelectionLists. That method wires the cascading
 * pickers: a district choice resets and rebinds the lists that depend on it. The preset listener
 * stores the chosen preset in the active* fields, and onOKClicked reads them. Picker views keep
 * the selected id in their tag, and a null tag means nothing is chosen.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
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
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Activity built on SQLiteSelectBaseActivity, whose bind*ListView helpers fill the district,
 * scale, material, work number and foreman pickers used here.
 */
public class OtherTransportPreFillManualOverrideActivity extends SQLiteSelectBaseActivity {

    private static final String TAG = "PavementPreFill";
    private Button dateButton;
    private Button clockButton;
    /**
     * Holds the date and time the user picks; the plain prefill result returns it as the
     * "timestamp" extra.
     */
    private Calendar calendar;
    /**
     * Preferences in SP_FILE that keep the last plain-prefill selections, so the dependent lists
     * can be pre-bound when the screen opens again.
     */
    private SharedPreferences prefs;
    private static final String SP_FILE = "OTPreFill";
    private Spinner spTransportType;
    private Spinner spUnit;
    /**
     * Picker views are TextViews despite the sp prefix. Each one keeps the selected id in its tag
     * and the display text in its text.
     */
    private TextView spMassType;
    private TextView spAutovaakaPiiri;
    private TextView spAutovaaka;
    private TextView spTilaavaPiiri;
    private TextView spTyonumero;
    private TextView spTyonjohtaja;
    private EditText etMassFront;
    private EditText etMassRear;
    private Logger log;

    /**
     * These keys serve both as result intent extras and as SP_FILE preference keys. The mass
     * amounts are ints, preset id and material group are int/String extras, and the rest are
     * Strings.
     */
    public static final String RESULT_MASS_FRONT_INT = "PreFill.MassAmountF";
    public static final String RESULT_MASS_REAR_INT = "PreFill.MassAmountR";
    public static final String RESULT_MATERIALTYPE = "PreFill.MaterialType"; // String
    public static final String RESULT_MATERIALNAME = "PreFill.MaterialName";
    public static final String RESULT_TILAAVA_PIIRI = "PreFill.TilaavaPiiri";
    public static final String RESULT_TILAAVA_TYONUMERO = "PreFill.Tyonumero";
    public static final String RESULT_TILAAVA_TYONJOHTAJA = "PreFill.Tyonjohtaja";
    public static final String RESULT_KONEASEMA_PIIRI = "PreFill.KoneasemaPiiri";
    public static final String RESULT_KONEASEMA_VAAKA = "PreFill.KoneasemaVaaka";
    public static final String RESULT_OT_MATERIAALIRYHMA = "PreFill.OTMGroup";
    public static final String RESULT_OT_PRESETID = "PreFill.OTPreset";
    public static final String RESULT_OT_TRAVELTYPE = "PreFill.OTTravelType";

    /**
     * Display-text keys, written only to preferences next to the matching id keys.
     */
    public static final String RESULT_TILAAVA_PIIRI_TEXT = "PreFill.TilaavaPiiriT";
    public static final String RESULT_TILAAVA_TYONUMERO_TEXT = "PreFill.TyonumeroT";
    public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT = "PreFill.TyonjohtajaT";
    public static final String RESULT_KONEASEMA_PIIRI_TEXT = "PreFill.KoneasemaPiiriT";
    public static final String RESULT_KONEASEMA_VAAKA_TEXT = "PreFill.KoneasemaVaakaT";

    /**
     * State for the selected preset, set by the transport type listener and read by onOKClicked. A
     * material group of -1 means no preset is selected, and onOKClicked then refuses to continue.
     */
    private String activePresetId = "";
    private int activeMateriaaliryhma = -1;
    private int activeTravelType = 0;
    private String activeExtra2 = "";
    /**
     * Kept index-aligned with the transport spinner's names, so a spinner position maps straight
     * to a preset entry.
     */
    private ArrayList<PriceList.PresetEntry> presetEntries = new ArrayList<>();

    /**
     * setContentView must run before any findViewById. prefs is assigned before
     * populateSelectionLists, because that method reads saved district ids from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_transport_pre_fill_manual_override);
        ApeUtil.onActivityCreateSetTheme(this);
        ApeUtil.hideSoftKeyboard(this);
        log = Logger.getLogger("OtherTransportPreFill");

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        spTransportType = (Spinner)findViewById(R.id.ot_typespinner);
        spMassType = (TextView)findViewById(R.id.prefill_masstype);
        spAutovaakaPiiri = (TextView)findViewById(R.id.prefill_autovaakapiiri);
        spAutovaaka = (TextView)findViewById(R.id.prefill_autovaaka);
        spTilaavaPiiri = (TextView)findViewById(R.id.prefill_tilaavapiiri);
        spTyonumero = (TextView)findViewById(R.id.prefill_tyonumero);
        spTyonjohtaja = (TextView)findViewById(R.id.prefill_tyonjohtaja);
        etMassFront = (EditText)findViewById(R.id.ot_prefill_frontamount);
        etMassRear = (EditText)findViewById(R.id.ot_prefill_rearamount);

        this.prefs = getSharedPreferences(
                SP_FILE, Activity.MODE_PRIVATE);

        spUnit = (Spinner)findViewById(R.id.ot_unitspinner);

        // A failure while loading presets or units is only logged. The spinners may then have no
        // adapter, and presetEntries may be incomplete.
        try {
            Collection<PriceList.PresetEntry> presets = PriceCalculator.getInstance().PriceList().GetPresets();
            Log.d(TAG, "Total presets: " + presets.size());
            ArrayList<String> presetNames = new ArrayList<>();

            // The null placeholder pairs with the "please select" name at position 0. The
            // selection listener skips position 0 and never dereferences it.
            presetEntries.add(null);
            presetNames.add(getString(R.string.pleaseselect));
            for(PriceList.PresetEntry e : presets) {
                Log.d(TAG, "Found preset: " + e.Id + " " + e.Desc);
                presetEntries.add(e);
                presetNames.add(e.Desc);
            }

            ArrayAdapter<String> aa = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    presetNames);
            spTransportType.setAdapter(aa);

            String[] units = getResources().getStringArray(R.array.mass_units);
            ArrayAdapter<String> uaa = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    units);
            spUnit.setAdapter(uaa);
        } catch(Exception e) {
            log.error("PriceList get", e);
        }

        dateButton = (Button)findViewById(R.id.other_prefill_override_date);
        clockButton = (Button)findViewById(R.id.other_prefill_override_clock);
        calendar = Calendar.getInstance();
        // Both buttons start out showing the current date and time.
        dateButton.setText(ApeFormat.dateFormat().format(calendar.getTime()));
        clockButton.setText(ApeFormat.clockFormat().format(calendar.getTime()));

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(OtherTransportPreFillManualOverrideActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Changes only year, month and day, so a time picked earlier is kept.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        dateButton.setText(ApeFormat.dateFormat().format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new TimePickerDialog(OtherTransportPreFillManualOverrideActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Rewrites the current date fields along with the new hour and minute, so
                        // picking 14:30 keeps the chosen day. Seconds are left unchanged.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                        clockButton.setText(ApeFormat.clockFormat().format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        });

        populateSelectionLists();
    }

    /**
     * Attaches the preset, unit and district listeners and then pre-binds the dependent lists
     * using the district ids saved in SP_FILE. An empty string is passed when nothing has been
     * saved yet.
     */
    protected void populateSelectionLists() {
        spTransportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder. Choosing it resets only activeMateriaaliryhma to
                // -1, and that alone makes onOKClicked reject the form.
                if(position > 0) {

                    // FILL_AND_SEND presets hide the cargo, provider and unit rows and show the
                    // distance input and comment rows instead. The button then reads OK, since
                    // onOKClicked sends the data itself rather than returning it.
                    if(presetEntries.get(position).Extra2.equals("FILL_AND_SEND")) {
                        findViewById(R.id.ot_cargoheader_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_cargofront_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_cargorear_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providerheader_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providerfactory_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providermaterial_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providerpiiri_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_unit_row).setVisibility(View.GONE);

                        findViewById(R.id.ot_autosend_input_row).setVisibility(View.VISIBLE);
                        // 0x100 marks a kilometer based travel type
                        if((presetEntries.get(position).TravelType & 0x100) != 0) {
                            TextView tv = (TextView)findViewById(R.id.ot_autosend_tv);
                            tv.setText("km");
                        }
                        Button b = (Button)findViewById(R.id.ot_prefill_begin_button);
                        b.setText(getString(R.string.ok));
                        findViewById(R.id.ot_autosend_comment_row).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ot_cargoheader_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_cargofront_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_cargorear_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_providerheader_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_providerfactory_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_providermaterial_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_providerpiiri_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.ot_unit_row).setVisibility(View.VISIBLE);

                        findViewById(R.id.ot_autosend_input_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_autosend_comment_row).setVisibility(View.GONE);
                        Button b = (Button)findViewById(R.id.ot_prefill_begin_button);
                        b.setText(getString(R.string.begin_driving));
                    }

                    // The material group drives the material list, so any earlier material choice
                    // is cleared below, as it may not belong to the new group.
                    activeMateriaaliryhma = presetEntries.get(position).MateriaaliRyhma;
                    activePresetId = presetEntries.get(position).Id;
                    activeTravelType = presetEntries.get(position).TravelType;
                    activeExtra2 = presetEntries.get(position).Extra2;

                    log.debug("Selected otherTransport[" + position + "]: " + activePresetId + " matRyhma: " + activeMateriaaliryhma + " travelType: " + activeTravelType);

                    spMassType.setTag(null);
                    spMassType.setText("");

                    // The material list depends on both the group and the scale district, so it is
                    // rebound only when a district is already chosen.
                    if(spAutovaakaPiiri.getTag() != null)
                        bindMaterialListView(spMassType, activeMateriaaliryhma, String.valueOf(spAutovaakaPiiri.getTag()));

                } else {
                    activeMateriaaliryhma = -1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The front and rear unit labels always mirror the selected mass unit.
                TextView unit = (TextView)findViewById(R.id.ot_unit_f);
                unit.setText(String.valueOf(spUnit.getSelectedItem()));
                unit = (TextView)findViewById(R.id.ot_unit_r);
                unit.setText(String.valueOf(spUnit.getSelectedItem()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A new scale district invalidates the chosen scale and material. Both are cleared and
        // rebound for the new district, and the material list uses the active group, which is -1
        // while no preset is selected.
        bindKoneasemaPiiriListView(spAutovaakaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView sp, String selectedId, String freeText) {
                spAutovaaka.setTag(null);
                spAutovaaka.setText("");
                spMassType.setTag(null);
                spMassType.setText("");
                bindAutovaakatListView(spAutovaaka, selectedId);
                bindMaterialListView(spMassType, activeMateriaaliryhma, selectedId);
            }
        });
        // A new ordering district clears the work number and foreman, then rebinds both lists
        // filtered by that district.
        bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView sp, String selectedId, String freeText) {
                spTyonumero.setTag(null);
                spTyonumero.setText("");
                spTyonjohtaja.setTag(null);
                spTyonjohtaja.setText("");
                bindTyonumeroListView(spTyonumero, selectedId);
                bindTyonjohtajaListView(spTyonjohtaja, selectedId);
            }
        });

        // The saved district ids pre-filter the dependent lists before the user picks anything on
        // this screen.
        bindAutovaakatListView(spAutovaaka,
                prefs.getString(RESULT_KONEASEMA_PIIRI, ""));

        bindTyonumeroListView(spTyonumero,
                prefs.getString(RESULT_TILAAVA_PIIRI, ""));

        bindTyonjohtajaListView(spTyonjohtaja,
                prefs.getString(RESULT_TILAAVA_PIIRI, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pavement_pre_fill, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_displayalltargetpersons) {
            // The checked state is flipped by hand here before being read.
            item.setChecked(!item.isChecked());
            Log.d(TAG, "set checked: " + item.isChecked());
            if(item.isChecked()) {
                bindTyonjohtajaListView(spTyonjohtaja);
            }
            else {
                bindTyonjohtajaListView(spTyonjohtaja, "" + spTilaavaPiiri.getTag());
            }
            return true;
        }

        // Code to execute when the application icon in the ActionBar is pressed
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Validates the form and follows one of two paths depending on activeExtra2. FILL_AND_SEND
     * builds, prices and sends a cargo book and travel event, then finishes. Plain prefill returns
     * the selections in an intent and saves them to SP_FILE.
     */
    public void onOKClicked(View view) {
        // Fill other transport preset with manual methods

        if(activeMateriaaliryhma != -1 && !activePresetId.isEmpty()) {

            // Fill and send: cargo book and travel event are sent right away
            if (activeExtra2.equals("FILL_AND_SEND")) {
                // Fill-and-send checks only the ordering district, work number and foreman. The
                // material and scale values come from preferences instead.
                if(spTilaavaPiiri.getTag() == null || spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null) {
                    log.error("one or more items not selected");
                    Toast.makeText(  this, R.string.all_fields_must_be_filled, Toast.LENGTH_LONG ).show();
                } else {
                    // The on-screen material and scale selections are cleared. The cargo book
                    // takes those values from the local prefs read below, not from the views.
                    spMassType.setTag(null);
                    spMassType.setText("");
                    spAutovaakaPiiri.setTag(null);
                    spAutovaakaPiiri.setText("");
                    spAutovaaka.setTag(null);
                    spAutovaaka.setText("");

                    Calendar date = Calendar.getInstance();
                    // Used below to look up the worksite and the foreman name from the local
                    // database.
                    CargoBookManager cm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());

                    TransportInfo ti = new TransportInfo();
                    // Trip and wait totals come from the current shift statistics and are passed
                    // into pricing.
                    ti.massTripsTotal = ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
                    ti.waitTotal = ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;

                    ti.ExtraKilometers = 0;
                    ti.CargoLeftFront = 0;
                    ti.CargoLeftRear = 0;
                    ti.HourworkOnly = false;
                    ti.VehicleType = 0;
                    ti.SelectedNamedPrice = activePresetId;
                    ti.TravelType = activeTravelType;

                    // Depart and end times are both the current moment, so the manual trip has
                    // zero duration.
                    ti.DepartTime = new Date();
                    ti.EndTime = new Date();

                    CargoBook co = new CargoBook(true, false);
                    // The manual id also keys the travel event created below, linking the two
                    // records.
                    co.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, false, false);
                    co.aika = date.getTime();
                    co.autotyyppi = ti.VehicleType;
                    co.ce_todistusnumero = "";
                    // This local prefs shadows the field and reads the file named
                    // "PavementPreFill", not SP_FILE. The scale district, material and scale
                    // number, as well as the travel's mass unit, come from it.
                    SharedPreferences prefs = getSharedPreferences("PavementPreFill", Activity.MODE_PRIVATE);
                    co.koneasemapiiri = prefs.getString(RESULT_KONEASEMA_PIIRI, "");
                    co.massanimi = prefs.getString(RESULT_MATERIALNAME, "");
                    co.massatunnus = prefs.getString(RESULT_MATERIALTYPE, "");
                    co.materiaaliryhma = activeMateriaaliryhma;
                    co.nettopainon = 0;
                    co.nettopainop = 0;

                    co.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
                    co.tilaavapiiri = String.valueOf(spTilaavaPiiri.getTag());
                    co.tyonumero = String.valueOf(spTyonumero.getTag());
                    co.vaakanro = prefs.getString(RESULT_KONEASEMA_VAAKA, "");
                    co.vaakatilnro = "";

                    co.vaakausaikaleima = date.getTime();
                    // Tuotantokausi is the current year as a string. It serves as a key for the
                    // worksite lookup and as the travel's origin.
                    co.tuotantokausi = String.valueOf(date.get(Calendar.YEAR));
                    co.tyonjohtajanumero = String.valueOf(spTyonjohtaja.getTag());
                    // The worksite entry found for year, district and work number supplies the id,
                    // price sector and worksite name.
                    CargoBookManager.TyonumeroEntry worksiteId = cm.getWorksiteID(co.tuotantokausi, co.tilaavapiiri, co.tyonumero);
                    co.tyonumeroID = worksiteId.ID;
                    co.hinnastosektori = worksiteId.Sektori;
                    co.tyomaaNimi = worksiteId.TyoNimi;
                    co.tyonjohtajaNimi = cm.getTyonjohtajaNimi(co.tyonjohtajanumero);

                    try {
                        // The distance input is parsed only for kilometer travel types, because &&
                        // short-circuits. A value of 0.1 or less, unparsable or empty input throws
                        // and aborts before anything is sent.
                        if((ti.TravelType & 0x100) != 0 && Float.valueOf(((TextView)findViewById(R.id.ot_autosend_input)).getText().toString()) > 0.1f) { // check for at least 100 meters, do not allow zero amounts
                            // The input is parsed a second time to store the value, as the value
                            // checked in the condition is not kept.
                            ti.Distance = Float.valueOf(((TextView)findViewById(R.id.ot_autosend_input)).getText().toString());
                            ti.te.totalKilometers = ti.Distance;
                        } else if ((ti.TravelType & 0x100) != 0) {
                            throw new NumberFormatException("distance of 0.1 km or less");
                        }

                    } catch(Exception e) {
                        // Returns before pricing or sending, so invalid input leaves nothing
                        // half-sent.
                        ApeAndroid.showDialogOk(getString(R.string.error_title), "Tarkista syöte!", this);
                        return;
                    }

                    // Set to true before each getPrice call on this path.
                    AppGlobals.PriceCalc.reCalculate = true;
                    PriceBreakdown pb = null;
                    try {
                        // Pricing runs before any send, so a pricing failure returns with nothing
                        // sent.
                        pb = AppGlobals.PriceCalc.getPrice(ti, PriceCalculator.PricingMethod.Distance, false);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Log.d(TAG, "TI and CB ready: " + co.toString());
                    // The cargo book is sent before the travel event, which refers to it through
                    // co.id.
                    AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(co);

                    // Start and end come from the TransportInfo, so the travel matches the cargo
                    // book's zero-length trip.
                    RapeTravel tr = new RapeTravel(co.id, ti.DepartTime, ti.EndTime, getApplicationContext());
                    tr.setBailTime(0);
                    tr.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
                    tr.setCarType(ti.VehicleType);
                    tr.setComment(((EditText)findViewById(R.id.ot_autosend_comment_input)).getText().toString());
                    tr.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
                    tr.setDroppedCargounits(0);
                    tr.setDroppedMassFront(0);
                    tr.setDroppedMassRear(0);
                    tr.setDroppedMassUnitFront(prefs.getString(RESULT_MATERIALTYPE, ""));
                    tr.setDroppedMassUnitRear(prefs.getString(RESULT_MATERIALTYPE, ""));
                    tr.setMassTotalOnboard(0);
                    tr.setOrigin(co.tuotantokausi);
                    // Prices, rate unit and breakdown all come from the same PriceBreakdown
                    // computed above.
                    tr.setPrices(pb);
                    tr.setPricingMethod(pb.RateUnit);
                    tr.setPriceBreakdown(pb.FullBreakdown);
                    tr.setSector("KY");
                    tr.setSelectedPreset(ti.SelectedNamedPrice);
                    // Coordinates are read from the location service's static fields at send time.
                    tr.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                    tr.setTravelType(ti.TravelType);
                    tr.setTripDistance(ti.Distance);
                    tr.setTripDistanceSiirtoajo(0);
                    tr.setTripTime(0);
                    tr.setTripTimeS(0);
                    tr.setTyonjohtajaNumero(String.valueOf(spTyonjohtaja.getTag()));
                    tr.setTyonumeroId(String.valueOf(co.tyonumeroID));

                    // A manual entry records no wait, work or night time.
                    tr.setWaitTime(0,0);
                    tr.setWorkTime(0,0);
                    tr.setNightTime(0);

                    AppGlobals.Comm(getApplicationContext()).sendTravelEvent(tr);
                    // End Fill and send

                    Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();
                    // Finishes without calling setResult, so the caller receives the default
                    // RESULT_CANCELED with no data.
                    finish();
                }

            } else { // plain prefill

                // Plain prefill needs all six pickers, since every id is returned to the caller
                // and saved for the next visit.
                if (spMassType.getTag() == null
                        || spTilaavaPiiri.getTag() == null
                        || spTyonumero.getTag() == null
                        || spTyonjohtaja.getTag() == null
                        || spAutovaakaPiiri.getTag() == null
                        || spAutovaaka.getTag() == null) {
                    log.error("one or more items not selected");

                    Toast.makeText(
                            this,
                            R.string.all_fields_must_be_filled,
                            Toast.LENGTH_LONG).show();

                } else {

                    // Mass amounts default to 0. Front and rear are parsed separately: an empty or
                    // invalid amount stays 0 without affecting the other.
                    int f = 0;
                    int r = 0;
                    // Each amount has its own try block, so one bad field does not reset the
                    // other.
                    try {
                        f = Integer.parseInt(etMassFront.getText().toString());
                    } catch(Exception e) {
                    }
                    try {
                        r = Integer.parseInt(etMassRear.getText().toString());
                    } catch(Exception e) {
                    }

                    Intent intent = new Intent();
                    intent.putExtra(RESULT_MASS_FRONT_INT, f);
                    intent.putExtra(RESULT_MASS_REAR_INT, r);
                    log.debug("material: " + spMassType.getTag() + " "
                            + spMassType.getText());
                    intent.putExtra(RESULT_MATERIALTYPE,
                            String.valueOf(spMassType.getTag()));
                    // getText() is put as a CharSequence, so receivers must read this extra as a
                    // CharSequence, not a String. The preference below stores its toString().
                    intent.putExtra(RESULT_MATERIALNAME, spMassType.getText());
                    log.debug("tpiiri: " + spTilaavaPiiri.getTag());
                    intent.putExtra(RESULT_TILAAVA_PIIRI,
                            String.valueOf(spTilaavaPiiri.getTag()));
                    log.debug("tn: " + spTyonumero.getTag());
                    intent.putExtra(RESULT_TILAAVA_TYONUMERO,
                            String.valueOf(spTyonumero.getTag()));
                    log.debug("tj: " + spTyonjohtaja.getTag());
                    intent.putExtra(RESULT_TILAAVA_TYONJOHTAJA,
                            String.valueOf(spTyonjohtaja.getTag()));
                    log.debug("kp: " + spAutovaakaPiiri.getTag());
                    intent.putExtra(RESULT_KONEASEMA_PIIRI,
                            String.valueOf(spAutovaakaPiiri.getTag()));
                    log.debug("av: " + spAutovaaka.getTag());
                    intent.putExtra(RESULT_KONEASEMA_VAAKA,
                            String.valueOf(spAutovaaka.getTag()));
                    intent.putExtra(RESULT_OT_MATERIAALIRYHMA, activeMateriaaliryhma);
                    intent.putExtra(RESULT_OT_PRESETID, activePresetId);
                    intent.putExtra(RESULT_OT_TRAVELTYPE, activeTravelType);
                    // The picked date and time is stored as a Date extra, which is Serializable.
                    intent.putExtra("timestamp", calendar.getTime() );

                    // Saving under the same keys lets the next onCreate pre-bind the scale, work
                    // number and foreman lists to these districts. The text keys keep the labels
                    // alongside the ids.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(RESULT_MATERIALTYPE,
                            String.valueOf(spMassType.getTag()));
                    edit.putString(RESULT_TILAAVA_PIIRI,
                            String.valueOf(spTilaavaPiiri.getTag()));
                    edit.putString(RESULT_TILAAVA_TYONUMERO,
                            String.valueOf(spTyonumero.getTag()));
                    edit.putString(RESULT_TILAAVA_TYONJOHTAJA,
                            String.valueOf(spTyonjohtaja.getTag()));
                    edit.putString(RESULT_KONEASEMA_PIIRI,
                            String.valueOf(spAutovaakaPiiri.getTag()));
                    edit.putString(RESULT_KONEASEMA_VAAKA,
                            String.valueOf(spAutovaaka.getTag()));

                    edit.putString(RESULT_MATERIALNAME,
                            spMassType.getText().toString());
                    edit.putString(RESULT_TILAAVA_PIIRI_TEXT,
                            spTilaavaPiiri.getText().toString());
                    edit.putString(RESULT_TILAAVA_TYONUMERO_TEXT,
                            spTyonumero.getText().toString());
                    edit.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT,
                            spTyonjohtaja.getText().toString());
                    edit.putString(RESULT_KONEASEMA_PIIRI_TEXT,
                            spAutovaakaPiiri.getText().toString());
                    edit.putString(RESULT_KONEASEMA_VAAKA_TEXT,
                            spAutovaaka.getText().toString());
                    // commit writes synchronously, so the values are stored before the activity
                    // finishes.
                    edit.commit();

                    // RESULT_OK is set only on this path, so callers can tell a completed prefill
                    // from any other exit.
                    setResult(RESULT_OK, intent);
                    this.finish();
                }
            }
        } else {
            // Shown when no preset is selected, which is whenever activeMateriaaliryhma is -1 or
            // the preset id is empty.
            Toast.makeText(
                    this,
                    R.string.ot_type_must_be_selected,
                    Toast.LENGTH_LONG).show();
        }
    }
}
