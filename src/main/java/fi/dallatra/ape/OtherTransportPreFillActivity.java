/*
 * Lets the driver pick an "other transport" preset from the price list's presets and fills the
 * district, scale, material, ordering district, work number and foreman pickers from that preset,
 * from database lookups and from the last saved choices. Each picker is a TextView that keeps the
 * chosen id in its tag and the display name in its text; a null tag means nothing is chosen. The
 * preset spinner's listener sets the active* fields, and onOKClicked reads them. For presets whose
 * Extra2 is "FILL_AND_SEND", OK builds a cargo book and a travel event, prices them and sends both
 * at once. For other presets, OK returns the selections in a result Intent and saves them to
 * SharedPreferences so the next visit starts from them.
 */
package fi.dallatra.ape;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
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

/**
 * Picker dependencies are kept by hand: changing a machine-station district clears the scale and
 * material, and changing the ordering district clears the work number and foreman. Each time, the
 * matching lists are rebound with the new district id.
 */
public class OtherTransportPreFillActivity extends SQLiteSelectBaseActivity {

    /**
     * Tag for android.util.Log only; the log4j logger created in onCreate writes the errors and
     * the debug lines about selections.
     */
    private static final String TAG = "PavementPreFill";
    private Logger log;
    private Spinner spTransportType;
    /**
     * These are TextViews, not spinners, despite the prefix. The inherited bind*ListView methods
     * attach their selection lists, and the code reads and writes their tag and text directly.
     */
    private TextView spMassType;
    private TextView spAutovaakaPiiri;
    private TextView spAutovaaka;
    private TextView spTilaavaPiiri;
    private TextView spTyonumero;
    private TextView spTyonjohtaja;
    /**
     * Parsed as integers in onOKClicked; empty or non-numeric text gives 0 rather than an error.
     */
    private EditText etMassFront, etMassRear;
    private Spinner spUnit;

    /**
     * Holds the last confirmed selection from the non-"FILL_AND_SEND" OK path. It is read at
     * startup and by the restore branch of other_prefill_button.
     */
    private SharedPreferences prefs;
    private static final String SP_FILE = "OTPreFill";

    /**
     * Parallel to the transport-type spinner: index 0 is a null placeholder matching the "please
     * select" row, so a spinner position can index this list directly.
     */
    private ArrayList<PriceList.PresetEntry> presetEntries = new ArrayList<PriceList.PresetEntry>();

    /**
     * Intent extra keys for the chosen preset's id, material group and travel type, set only on
     * the non-"FILL_AND_SEND" OK path.
     */
    public static final String RESULT_OT_PRESETID = "PreFill.OTPreset";
    public static final String RESULT_OT_MATERIAALIRYHMA = "PreFill.OTMGroup";
    public static final String RESULT_OT_TRAVELTYPE = "PreFill.OTTravelType";

    /**
     * The id keys below serve both as result-Intent extra names and as SharedPreferences keys, so
     * the saved value and the returned value share one name.
     */
    public static final String RESULT_MASS_FRONT_INT = "PreFill.MassAmountF";
    public static final String RESULT_MASS_REAR_INT = "PreFill.MassAmountR";
    public static final String RESULT_MATERIALNAME = "PreFill.MaterialName";
    /**
     * The *_TEXT keys are used only in SharedPreferences. They keep display names so the restored
     * pickers show text without querying the database again.
     */
    public static final String RESULT_TILAAVA_PIIRI_TEXT = "PreFill.TilaavaPiiriT";

    public static final String RESULT_MATERIALTYPE = "PreFill.MaterialType";

    public static final String RESULT_TILAAVA_PIIRI = "PreFill.TilaavaPiiri";
    public static final String RESULT_TILAAVA_TYONUMERO = "PreFill.Tyonumero";
    public static final String RESULT_TILAAVA_TYONUMERO_TEXT = "PreFill.TyonumeroT";
    public static final String RESULT_TILAAVA_TYONJOHTAJA = "PreFill.Tyonjohtaja";
    public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT = "PreFill.TyonjohtajaT";

    public static final String RESULT_KONEASEMA_PIIRI = "PreFill.KoneasemaPiiri";
    public static final String RESULT_KONEASEMA_PIIRI_TEXT = "PreFill.KoneasemaPiiriT";
    public static final String RESULT_KONEASEMA_VAAKA = "PreFill.KoneasemaVaaka";
    public static final String RESULT_KONEASEMA_VAAKA_TEXT = "PreFill.KoneasemaVaakaT";

    /**
     * The active* fields copy the chosen preset in the spinner listener, and onOKClicked reads
     * them. An empty id means no preset has been chosen yet.
     */
    private String activePresetId = "";
    /**
     * -1 means no preset. Choosing the placeholder row sets it back to -1, and onOKClicked refuses
     * to continue while it is -1.
     */
    private int activeMateriaaliryhma = -1;
    /**
     * Bit flags from the preset. Bit 0x100 switches the "FILL_AND_SEND" input label to "km" and
     * makes onOKClicked parse that input as a distance.
     */
    private int activeTravelType = 0;
    /**
     * The code compares this with "FILL_AND_SEND", which selects the send-at-once flow and layout,
     * and with "DISABLE_SELECTIONS", which locks prefilled pickers.
     */
    private String activeExtra2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which would return null without an
        // inflated layout.
        setContentView(R.layout.activity_other_transport_pre_fill);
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
        // Opened before populateSelectionLists, which reads saved selections from it.
        prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE);
        spUnit = (Spinner) findViewById(R.id.ot_unitspinner);

        // If reading the price list throws, the error is logged and the spinners are left without
        // adapters. The activity still opens and populateSelectionLists still runs.
        try {
            final PriceList cpl = PriceCalculator.getInstance().PriceList();
            ArrayList<PriceList.PresetEntry> pes = cpl.GetPresetsOrdered(0);
            Log.d(TAG, "Total presets: "+pes.size());
            ArrayList<String> presetStrings = new ArrayList<String>();
            // The null entry and the placeholder string are added together so both lists stay the
            // same length and aligned. Example: with three presets, both lists have four entries,
            // and spinner position 2 maps to the second preset.
            presetEntries.add(null);
            presetStrings.add(getString(R.string.pleaseselect));
            for (PriceList.PresetEntry pe : pes) {
                Log.wtf(TAG, "Found preset: " + pe.Id + " " + pe.Desc);
                presetEntries.add(pe);
                presetStrings.add(pe.Desc);
            }
            ArrayAdapter<String> tAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, presetStrings);
            spTransportType.setAdapter(tAdapter);

            // The unit spinner's items come from a string-array resource. Its listener copies the
            // selected text into the front and rear unit labels.
            String[] unitarr = getResources().getStringArray(R.array.mass_units);
            spUnit.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, unitarr));

        }
        catch (Exception e) {
            log.error("PriceList get", e);
        }

        // Called after the adapters are set so the listeners attach to spinners that already have
        // items.
        populateSelectionLists();
    }

    /**
     * Wires every listener and then restores the saved pickers. The ordering matters: the tags and
     * texts restored at the end must not be overwritten by a listener firing during setup, and
     * each later preset selection rewrites them through the spinner listener.
     */
    protected void populateSelectionLists() {

        spMassType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears when the spinner shows the placeholder (position 0) or reports
                // no selection at all (position -1).
                if (spTransportType.getSelectedItemPosition() <= 0) {
                    Toast.makeText(OtherTransportPreFillActivity.this, "Valitse ensin ajotyyppi!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        spTransportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the placeholder with a null entry, so only positions above 0 read
                // presetEntries.
                if (pos > 0) {
                    Log.wtf("preset", "preset: "+presetEntries.get(pos).toStringFull());

                    // "FILL_AND_SEND" hides the cargo, provider and unit rows and shows the direct
                    // input and comment rows. The begin button then reads OK, because onOKClicked
                    // sends at once instead of returning to the caller.
                    if (presetEntries.get(pos).Extra2.equals("FILL_AND_SEND")) {
                        findViewById(R.id.ot_cargoheader_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_cargofront_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_cargorear_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providerheader_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providerfactory_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providermaterial_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_providerpiiri_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_unit_row).setVisibility(View.GONE);
                        findViewById(R.id.ot_autosend_input_row).setVisibility(View.VISIBLE);
                        // Only the label changes here. The same bit decides in onOKClicked whether
                        // the input is parsed as kilometres.
                        if ((presetEntries.get(pos).TravelType & 0x100) != 0) {
                            ((TextView)findViewById(R.id.ot_autosend_tv)).setText("km");
                        }
                        ((Button)findViewById(R.id.ot_prefill_begin_button)).setText(getString(R.string.ok));
                        findViewById(R.id.ot_autosend_comment_row).setVisibility(View.VISIBLE);
                    }
                    else {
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
                        ((Button)findViewById(R.id.ot_prefill_begin_button)).setText(getString(R.string.begin_driving));
                    }

                    // These copies are what onOKClicked later checks and sends, so they must be
                    // set before any early exit from this branch.
                    activeMateriaaliryhma = presetEntries.get(pos).MateriaaliRyhma;
                    activePresetId = presetEntries.get(pos).Id;
                    activeTravelType = presetEntries.get(pos).TravelType;
                    activeExtra2 = presetEntries.get(pos).Extra2;
                    log.debug("Selected otherTransport["+pos+"]: "+activePresetId+" matRyhma: "+activeMateriaaliryhma+" travelType: "+activeTravelType);

                    // Cleared first so a material picked under a different preset or district
                    // cannot survive a preset change.
                    spMassType.setTag(null);
                    spMassType.setText("");

                    // Fills the machine-station district from the preset. The query skips rows
                    // whose tapahtumakoodi is 'D', so a preset naming such a district leaves the
                    // district and scale empty.
                    if (presetEntries.get(pos).Piiri != null && !presetEntries.get(pos).Piiri.isEmpty()) {
                        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT piirinumero,piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?", new String[]{presetEntries.get(pos).Piiri});
                        if (c.moveToFirst()) {
                            spAutovaakaPiiri.setText(c.getString(c.getColumnIndex("piirinimi")));
                            spAutovaakaPiiri.setTag(presetEntries.get(pos).Piiri);
                            // The scale and material lists are bound to the preset's district
                            // before the scale itself is looked up, so the pickers offer that
                            // district's entries.
                            bindAutovaakatListView(spAutovaaka, presetEntries.get(pos).Piiri);
                            bindMaterialListView(spMassType, activeMateriaaliryhma, String.valueOf(spAutovaakaPiiri.getTag()));

                            // The scale must match both the number and the district. Its tag is an
                            // Integer here but a String when restored from prefs; String.valueOf
                            // gives the same text either way, e.g. 12 and "12".
                            Cursor c2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT autovaakanumero,autovaakanimi FROM autovaakat WHERE autovaakanumero=? AND autovaakapiiri=?", new String[]{presetEntries.get(pos).VaakaNro, presetEntries.get(pos).Piiri});
                            if (c2.moveToFirst()) {
                                spAutovaaka.setText(c2.getString(c2.getColumnIndex("autovaakanimi")));
                                spAutovaaka.setTag(c2.getInt(c2.getColumnIndex("autovaakanumero")));
                            }
                            else {
                                // If the preset's scale is not found, the material is cleared as
                                // well, so the user picks scale and material together.
                                spAutovaaka.setText("");
                                spAutovaaka.setTag(null);
                                spMassType.setText("");
                                spMassType.setTag(null);
                            }
                            c2.close();
                        }
                        else {
                            spAutovaakaPiiri.setText("");
                            spAutovaakaPiiri.setTag(null);
                            spAutovaaka.setText("");
                            spAutovaaka.setTag(null);
                        }
                        c.close();
                    }
                    else {
                        // When the preset names no district, the district and scale are cleared
                        // even if they were restored from prefs.
                        spAutovaakaPiiri.setText("");
                        spAutovaakaPiiri.setTag(null);
                        spAutovaaka.setText("");
                        spAutovaaka.setTag(null);
                    }

                    // Same pattern for the ordering district. The work-number and foreman lists
                    // are bound to it only when the district row exists.
                    if (presetEntries.get(pos).TilaavaPiiri != null && !presetEntries.get(pos).TilaavaPiiri.isEmpty()) {
                        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT piirinumero,piirinimi FROM piirit WHERE tapahtumakoodi<>'D' AND piirinumero=?", new String[]{presetEntries.get(pos).TilaavaPiiri});
                        if (c.moveToFirst()) {
                            spTilaavaPiiri.setText(c.getString(c.getColumnIndex("piirinimi")));
                            spTilaavaPiiri.setTag(presetEntries.get(pos).TilaavaPiiri);
                            bindTyonumeroListView(spTyonumero, presetEntries.get(pos).TilaavaPiiri);
                            bindTyonjohtajaListView(spTyonjohtaja, presetEntries.get(pos).TilaavaPiiri);

                            // When the preset gives no work number, this block is skipped and the
                            // work-number picker keeps whatever it showed before, from prefs or an
                            // earlier preset.
                            if (presetEntries.get(pos).Tyonumero != null && !presetEntries.get(pos).Tyonumero.isEmpty()) {
                                // Matches only a work number whose production season covers the
                                // current local time. A row with no season fails the BETWEEN test
                                // because NULL compares as unknown, so the work number is cleared.
                                Cursor c2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero, nimi FROM tyonumerot tn LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero WHERE tn.piirinumero=? AND tn.tyonumero=? AND tn.tapahtumakoodi<>'D' AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu", new String[]{presetEntries.get(pos).TilaavaPiiri, presetEntries.get(pos).Tyonumero});
                                if (c2.moveToFirst()) {
                                    spTyonumero.setTag(presetEntries.get(pos).Tyonumero);
                                    spTyonumero.setText(c2.getString(c2.getColumnIndex("nimi")));
                                } else {
                                    spTyonumero.setTag(null);
                                    spTyonumero.setText("");
                                }
                                c2.close();
                            }
                            // The foreman comes first from the work number's default foreman
                            // (oletustyonjohtaja), and only if there is none from the preset's own
                            // foreman number.
                            if (presetEntries.get(pos).Tyonjohtaja != null && !presetEntries.get(pos).Tyonjohtaja.isEmpty()) {
                                Cursor c2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonjohtajanumero, tyonjohtajanimi FROM tyonjohtajat tj, tyonumerot tn WHERE tn.oletustyonjohtaja=tj.tyonjohtajanumero AND tn.tyonumero=? AND tn.piirinumero=?", new String[]{presetEntries.get(pos).Tyonumero, presetEntries.get(pos).TilaavaPiiri});
                                if (c2.moveToFirst()) {
                                    spTyonjohtaja.setText(c2.getString(c2.getColumnIndex("tyonjohtajanimi")));
                                    // As with the scale, the tag is an Integer here but the
                                    // preset's String in the fallback below. Both print the same
                                    // number when sent.
                                    spTyonjohtaja.setTag(c2.getInt(c2.getColumnIndex("tyonjohtajanumero")));
                                } else {
                                    // No default foreman for the work number, look up the preset's foreman directly
                                    c2.close();
                                    c2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonjohtajanimi FROM tyonjohtajat WHERE tyonjohtajanumero=?", new String[]{presetEntries.get(pos).Tyonjohtaja});
                                    if (c2.moveToFirst()) {
                                        spTyonjohtaja.setText(c2.getString(0));
                                        spTyonjohtaja.setTag(presetEntries.get(pos).Tyonjohtaja);
                                    } else {
                                        spTyonjohtaja.setTag(null);
                                        spTyonjohtaja.setText("");
                                    }
                                }
                                c2.close();
                            }
                        }
                        else {
                            spTilaavaPiiri.setText("");
                            spTilaavaPiiri.setTag(null);
                            spTyonumero.setText("");
                            spTyonumero.setTag(null);
                            spTyonjohtaja.setText("");
                            spTyonjohtaja.setTag(null);
                        }
                        c.close();
                    }
                    else {
                        spTilaavaPiiri.setText("");
                        spTilaavaPiiri.setTag(null);
                        spTyonumero.setText("");
                        spTyonumero.setTag(null);
                        spTyonjohtaja.setText("");
                        spTyonjohtaja.setTag(null);
                    }


                    // "DISABLE_SELECTIONS" locks every picker the preset managed to fill (non-null
                    // tag) and leaves the empty ones editable, so the user can only complete what
                    // the preset could not supply.
                    if (presetEntries.get(pos).Extra2.equals("DISABLE_SELECTIONS")) {
                        if (spAutovaakaPiiri.getTag() != null) {
                            spAutovaakaPiiri.setEnabled(false);
                        }
                        else {
                            spAutovaakaPiiri.setEnabled(true);
                        }
                        if (spAutovaaka.getTag() != null) {
                            spAutovaaka.setEnabled(false);
                        }
                        else {
                            spAutovaaka.setEnabled(true);
                        }
                        if (spMassType.getTag() != null) {
                            spMassType.setEnabled(false);
                        }
                        else {
                            spMassType.setEnabled(true);
                        }
                        if (spTilaavaPiiri.getTag() != null) {
                            spTilaavaPiiri.setEnabled(false);
                        }
                        else {
                            spTilaavaPiiri.setEnabled(true);
                        }
                        if (spTyonumero.getTag() != null) {
                            spTyonumero.setEnabled(false);
                        }
                        else {
                            spTyonumero.setEnabled(true);
                        }
                        if (spTyonjohtaja.getTag() != null) {
                            spTyonjohtaja.setEnabled(false);
                        }
                        else {
                            spTyonjohtaja.setEnabled(true);
                        }
                    }
                    else {
                        // Any other preset unlocks all pickers, which also undoes a lock left by
                        // an earlier "DISABLE_SELECTIONS" preset.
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
                }
                else {
                    // Only the material group is reset here; the other active* fields keep the
                    // earlier preset, and the -1 alone blocks onOKClicked. A null district tag
                    // reaches the bind call as the string "null" through String.valueOf.
                    activeMateriaaliryhma = -1;
                    bindMaterialListView(spMassType, activeMateriaaliryhma, String.valueOf(spAutovaakaPiiri.getTag()));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)findViewById(R.id.ot_unit_f)).setText(String.valueOf(spUnit.getSelectedItem()));
                ((TextView)findViewById(R.id.ot_unit_r)).setText(String.valueOf(spUnit.getSelectedItem()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Choosing a machine-station district invalidates the scale and material, which belong to
        // a district. Both are cleared and their lists rebound to the new id, so no scale from
        // another district can stay selected.
        bindKoneasemaPiiriListView(spAutovaakaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String id, String text) {
                spAutovaaka.setTag(null);
                spAutovaaka.setText("");
                spMassType.setTag(null);
                spMassType.setText("");
                bindAutovaakatListView(spAutovaaka, id);
                bindMaterialListView(spMassType, activeMateriaaliryhma, id);
            }
        });

        // Choosing an ordering district clears and rebinds the work number and foreman for the
        // same reason.
        bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String id, String text) {
                spTyonumero.setTag(null);
                spTyonumero.setText("");
                spTyonjohtaja.setTag(null);
                spTyonjohtaja.setText("");
                bindTyonumeroListView(spTyonumero, id);
                bindTyonjohtajaListView(spTyonjohtaja, id);
            }
        });

        // The lists start bound to the saved districts; "" is passed when nothing was saved.
        bindAutovaakatListView(spAutovaaka, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
        bindTyonumeroListView(spTyonumero, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
        bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));

        // Tags default to null so a field never saved counts as unselected in the OK checks, while
        // texts default to "".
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

        // Acts as a toggle. When all five district, scale, work and foreman tags are set, it
        // clears them and the material. Otherwise it reloads the last saved selection and rebinds
        // the lists to it.
        Button otButton = (Button)findViewById(R.id.other_prefill_button);
        otButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spAutovaakaPiiri.getTag() != null && spAutovaaka.getTag() != null && spTilaavaPiiri.getTag() != null && spTyonumero.getTag() != null && spTyonjohtaja.getTag() != null) {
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
                    // The material picker is only rebound here, not restored, because its saved id
                    // and name are not read back into the view.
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
                    bindMaterialListView(spMassType, activeMateriaaliryhma, prefs.getString(RESULT_KONEASEMA_PIIRI, ""));
                    bindTyonumeroListView(spTyonumero, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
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
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_displayalltargetpersons) {
            // The item's checked state is flipped by hand and then decides which foreman list is
            // bound.
            item.setChecked(!item.isChecked());
            Log.d(TAG, "set checked: "+item.isChecked());
            if (item.isChecked()) {
                // Checked: the overload without a district is used for the foreman list.
                bindTyonjohtajaListView(spTyonjohtaja);
            }
            else {
                // Unchecked: the list returns to the ordering district. A null tag becomes "null"
                // through the string concatenation.
                bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag()+"");
            }
            return true;
        }

        // The up button leaves without a result Intent, reported as RESULT_CANCELED.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the begin/OK button. It first checks that a preset is chosen, then takes
     * the send-at-once path or the return-a-result path according to the preset's Extra2.
     */
    public void onOKClicked(View v) {

        // The -1 test catches both "never chosen" and "placeholder chosen again", since choosing
        // the placeholder resets only activeMateriaaliryhma.
        if (activeMateriaaliryhma == -1 || activePresetId.isEmpty()) {
            Toast.makeText(this, R.string.ot_type_must_be_selected, Toast.LENGTH_LONG).show();
            return;
        }

        if (activeExtra2.equals("FILL_AND_SEND")) {

            // The send-at-once path needs only the ordering side; the machine-station pickers are
            // hidden in this layout and cleared below.
            if (spTilaavaPiiri.getTag() == null || spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null) {
                log.error("one or more items not selected");
                Toast.makeText(this, R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
                return;
            }

            // Clears the hidden material and scale pickers. The cargo book below takes those
            // values from SharedPreferences instead.
            spMassType.setTag(null);
            spMassType.setText("");

            spAutovaakaPiiri.setTag(null);
            spAutovaakaPiiri.setText("");
            spAutovaaka.setTag(null);
            spAutovaaka.setText("");

            Calendar cal = Calendar.getInstance();

            CargoBookManager cb = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());


            TransportInfo ti = new TransportInfo();
            // Mass trip and wait totals come from the current shift's statistics; the cargo counts
            // and extra kilometres are fixed at 0 because no cargo is entered in this flow.
            ti.massTripsTotal = ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
            ti.waitTotal = ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
            ti.ExtraKilometers = 0;
            ti.CargoLeftFront = 0;
            ti.CargoLeftRear = 0;
            ti.HourworkOnly = false;
            ti.VehicleType = 0;
            ti.SelectedNamedPrice = activePresetId;
            ti.TravelType = activeTravelType;

            // Departure and end are both set to the moment of sending, so the trip has no
            // duration.
            ti.DepartTime = new Date();
            ti.EndTime = new Date();

            CargoBook cgBook = new CargoBook(true, false);
            // The generated id is reused for the travel event below, which links the two records.
            cgBook.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, false, false);
            cgBook.aika =  cal.getTime();
            cgBook.autotyyppi = ti.VehicleType;

            cgBook.ce_todistusnumero = "";
            // Reads a different SharedPreferences file from SP_FILE, under the same key names, so
            // the machine-station district, material and scale come from the values stored there,
            // not from this screen.
            SharedPreferences p = getSharedPreferences("PavementPreFill", 0);

            cgBook.koneasemapiiri = p.getString(RESULT_KONEASEMA_PIIRI, "");
            cgBook.massanimi = p.getString(RESULT_MATERIALNAME,"");
            cgBook.massatunnus = p.getString(RESULT_MATERIALTYPE,"");
            cgBook.materiaaliryhma = activeMateriaaliryhma;

            cgBook.nettopainon = 0;
            cgBook.nettopainop = 0;
            cgBook.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
            cgBook.tilaavapiiri = String.valueOf(spTilaavaPiiri.getTag());

            cgBook.tyonumero = String.valueOf(spTyonumero.getTag());
            cgBook.vaakanro = p.getString(RESULT_KONEASEMA_VAAKA, "");
            cgBook.vaakatilnro = "";
            cgBook.vaakausaikaleima = cal.getTime();
            // The production season is the current calendar year as a string. It is also used for
            // the worksite lookup and as the travel event's origin.
            cgBook.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
            cgBook.tyonjohtajanumero = String.valueOf(spTyonjohtaja.getTag());

            // The worksite id, price-list sector and site name are filled from the work-number
            // entry found for this season, district and number.
            CargoBookManager.TyonumeroEntry te = cb.getWorksiteID(cgBook.tuotantokausi, cgBook.tilaavapiiri, cgBook.tyonumero);
            cgBook.tyonumeroID = te.ID;
            cgBook.hinnastosektori = te.Sektori;
            cgBook.tyomaaNimi = te.TyoNimi;

            cgBook.tyonjohtajaNimi = cb.getTyonjohtajaNimi(cgBook.tyonjohtajanumero);

            try {
                // Bit 0x100 marks a preset whose input is a distance in kilometres. Without the
                // bit, the short-circuit leaves the input unparsed and ti.Distance is not set
                // here. With the bit, empty or non-numeric input and a value of 0.1 or less throw
                // and go to the dialog below.
                if ((activeTravelType & 0x100) != 0 && Float.valueOf(((TextView)findViewById(R.id.ot_autosend_input)).getText().toString()) > 0.1f) {
                    // The text is parsed a second time here; the check above has already shown it
                    // parses and is above 0.1.
                    ti.Distance = Float.valueOf(((TextView) findViewById(R.id.ot_autosend_input)).getText().toString());
                    ti.te.totalKilometers = ti.Distance;
                } else if ((activeTravelType & 0x100) != 0) {
                    throw new NumberFormatException("distance of 0.1 km or less");
                }
            }
            catch (Exception e) {
                ApeAndroid.showDialogOk(getString(R.string.error_title), "Tarkista sy\u00f6te!", this);
                return;
            }

            // Forces the shared price calculator to compute afresh for this TransportInfo instead
            // of reusing earlier state.
            AppGlobals.PriceCalc.reCalculate = true;
            PriceBreakdown pb = null;
            try {
                // If pricing throws, nothing has been sent yet, so the early return leaves no
                // half-sent records.
                pb = AppGlobals.PriceCalc.getPrice(ti, PriceCalculator.PricingMethod.Distance, false);
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "TI and CB ready: "+cgBook.toString());

            // The cargo book is sent first, then the travel event that carries the same id and the
            // price breakdown.
            AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cgBook);
            RapeTravel te2 = new RapeTravel(cgBook.id, ti.DepartTime, ti.EndTime, getApplicationContext());
            te2.setBailTime(0);
            te2.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
            te2.setCarType(ti.VehicleType);
            te2.setComment(((EditText)findViewById(R.id.ot_autosend_comment_input)).getText().toString());
            te2.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
            te2.setDroppedCargounits(0);
            te2.setDroppedMassFront(0);
            te2.setDroppedMassRear(0);
            // Both unit fields take the material type saved in the other preferences file, not the
            // unit spinner, which is hidden in this layout.
            te2.setDroppedMassUnitFront(p.getString(RESULT_MATERIALTYPE,""));
            te2.setDroppedMassUnitRear(p.getString(RESULT_MATERIALTYPE,""));
            te2.setMassTotalOnboard(0);
            te2.setOrigin(cgBook.tuotantokausi);
            te2.setPrices(pb);
            te2.setPricingMethod(pb.RateUnit);
            te2.setPriceBreakdown(pb.FullBreakdown);
            te2.setSector("KY");
            te2.setSelectedPreset(ti.SelectedNamedPrice);
            // Stop coordinates are the location service's static latitude and longitude at the
            // moment of sending.
            te2.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
            te2.setTravelType(ti.TravelType);
            te2.setTripDistance(ti.Distance);
            te2.setTripDistanceSiirtoajo(0.0f);
            te2.setTripTime(0);
            te2.setTripTimeS(0);
            te2.setTyonjohtajaNumero(String.valueOf(spTyonjohtaja.getTag()));
            te2.setTyonumeroId(String.valueOf(cgBook.tyonumeroID));
            te2.setWaitTime(0, 0);
            te2.setWorkTime(0, 0);
            te2.setNightTime(0);
            AppGlobals.Comm(getApplicationContext()).sendTravelEvent(te2);
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_SHORT).show();

            // Finishes without calling setResult, so the caller receives RESULT_CANCELED even
            // though the data was sent.
            finish();
        }
        else {
            // The return path needs all six pickers, including the material and both
            // machine-station pickers.
            if (spMassType.getTag() == null || spTilaavaPiiri.getTag() == null || spTyonumero.getTag() == null || spTyonjohtaja.getTag() == null || spAutovaakaPiiri.getTag() == null || spAutovaaka.getTag() == null) {
                log.error("one or more items not selected");
                Toast.makeText(this, R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
                return;
            }
            // A failed parse leaves the amount at 0 without telling the user; "12.5" or an empty
            // field both give 0.
            int amount1 = 0, amount2 = 0;
            try {
                amount1 = Integer.parseInt(etMassFront.getText().toString());
            } catch (Exception e) {
            }
            try {
                amount2 = Integer.parseInt(etMassRear.getText().toString());
            } catch (Exception e) {
            }

            // The ids go out as strings through String.valueOf, so Integer tags from database
            // lookups and String tags from prefs arrive in the same form.
            Intent i = new Intent();

            i.putExtra(RESULT_MASS_FRONT_INT, amount1);
            i.putExtra(RESULT_MASS_REAR_INT, amount2);
            log.debug("material: " + spMassType.getTag() + " " + spMassType.getText());
            i.putExtra(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
            // The material name goes out as the TextView's CharSequence, whereas prefs store it
            // through toString.
            i.putExtra(RESULT_MATERIALNAME, spMassType.getText());
            log.debug("tpiiri: " + spTilaavaPiiri.getTag());
            i.putExtra(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
            log.debug("tn: " + spTyonumero.getTag());
            i.putExtra(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
            log.debug("tj: " + spTyonjohtaja.getTag());
            i.putExtra(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
            log.debug("kp: " + spAutovaakaPiiri.getTag());
            i.putExtra(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
            log.debug("av: " + spAutovaaka.getTag());
            i.putExtra(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));

            i.putExtra(RESULT_OT_MATERIAALIRYHMA, activeMateriaaliryhma);
            i.putExtra(RESULT_OT_PRESETID, activePresetId);
            i.putExtra(RESULT_OT_TRAVELTYPE, activeTravelType);

            // Saves the same selection under the same keys so the next visit and the restore
            // button start from it. commit writes synchronously, so the values are on disk before
            // finish.
            SharedPreferences.Editor e = prefs.edit();
            e.putString(RESULT_MATERIALTYPE, String.valueOf(spMassType.getTag()));
            e.putString(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
            e.putString(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
            e.putString(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
            e.putString(RESULT_KONEASEMA_PIIRI, String.valueOf(spAutovaakaPiiri.getTag()));
            e.putString(RESULT_KONEASEMA_VAAKA, String.valueOf(spAutovaaka.getTag()));
            e.putString(RESULT_MATERIALNAME, spMassType.getText().toString());
            e.putString(RESULT_TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
            e.putString(RESULT_TILAAVA_TYONUMERO_TEXT, spTyonumero.getText().toString());
            e.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());
            e.putString(RESULT_KONEASEMA_PIIRI_TEXT, spAutovaakaPiiri.getText().toString());
            e.putString(RESULT_KONEASEMA_VAAKA_TEXT, spAutovaaka.getText().toString());
            e.commit();

            // RESULT_OK with this Intent is the only path on which the caller receives the
            // selections.
            setResult(RESULT_OK, i);

            finish();
        }
    }
}
