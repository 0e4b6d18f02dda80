/*
 * Lets the user pick a carry type, a pricing option, extra switches and three SQLite-backed
 * selections (Tilaava piiri, Tyonumero, Tyonjohtaja), then returns them to the caller as Intent
 * extras. onCreate wires the views, restores the selection fields from the CarryPreFill
 * preferences, and uses RegionalManager's sub-region JSON to label or hide the buttons and
 * switches. Each selection field keeps its database id in its tag and its display text in its
 * text. The tags are what get validated, returned and saved. onOKClicked turns the checked buttons
 * into numeric codes, adjusts the timed-pricing flag for some price routines, saves the selections
 * for next time and finishes with RESULT_OK.
 */
package fi.dallatra.ape;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CarryPreFillOverrideActivity extends SQLiteSelectBaseActivity {

    /**
     * Keys for the carry selections in the result Intent built by onOKClicked.
     */
    public static final String RESULT_CARRY_TYPE = "PreFill.CarryType";
    public static final String RESULT_CARRY_SUBTYPE = "PreFill.CarrySubType";
    public static final String RESULT_CARRY_PRICING_TIMEBASED = "PreFill.CarryTimeBased";
    public static final String RESULT_EXTRA_TYPE_SELECTED = "Prefill.ExtraType";
    public static final String RESULT_CARRY_EXTRAFLAGS = "PreFill.CarryExtras";

    /**
     * These keys also serve as preference keys. The three id keys go both into the result and into
     * preferences, while the *_TEXT keys are only written to preferences so the shown text can be
     * restored on the next launch.
     */
    public static final String RESULT_TILAAVA_PIIRI = "PreFill.TilaavaPiiri";
    public static final String RESULT_TILAAVA_PIIRI_TEXT = "PreFill.TilaavaPiiriT";
    public static final String RESULT_TILAAVA_TYONUMERO = "PreFill.Tyonumero";
    public static final String RESULT_TILAAVA_TYONUMERO_TEXT = "PreFill.TyonumeroT";
    public static final String RESULT_TILAAVA_TYONJOHTAJA = "PreFill.Tyonjohtaja";
    public static final String RESULT_TILAAVA_TYONJOHTAJA_TEXT = "PreFill.TyonjohtajaT";


    /**
     * Bit values OR-ed into the RESULT_CARRY_EXTRAFLAGS int, one per extra switch; for example,
     * checking the first and third switch gives 1 | 4 = 5.
     */
    public static final int EXTRA1 = 1;
    public static final int EXTRA2 = 2;
    public static final int EXTRA3 = 4;

    private static final String SP_FILE = "CarryPreFill";

    /**
     * Index i of each array matches the key with N = i + 1 (KS.TypeN, KS.PricingN, KS.CheckN) in
     * the sub-region JSON.
     */
    private RadioButton rbType[];
    private RadioButton rbPricing[];
    private Switch cbExtra[];

    private Button btnStart;

    /**
     * -1 means nothing chosen, and onOKClicked refuses to finish while type or subtype is still
     * -1, unless onCreate preset them because the region offers no such choice.
     */
    private int selectedTravelType = -1;
    private boolean selectedExtraTravelType = false;
    /**
     * Stays false unless onOKClicked sets it, so a region without pricing buttons returns false
     * unless price routine 18 sets it from the type buttons.
     */
    private boolean carryPricingIsTimedBased = false;
    private int selectedTravelSubType = -1;
    private int selectedExtras = 0;
    private Logger log;

    private TextView spTilaavaPiiri;
    private TextView spTyonumero;
    private TextView spTyonjohtaja;

    private SharedPreferences prefs;

    private Button dateButton, clockButton;
    /**
     * Date and time set with the two picker buttons, returned as the timestamp extra; it starts at
     * the current moment.
     */
    private Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log = LogManager.getLogger(SP_FILE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carry_prefill_override);
        ApeUtil.onActivityCreateSetTheme(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Private preferences file with the last confirmed selections, read in
        // populateSelectionLists and written in onOKClicked.
        prefs = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        spTilaavaPiiri = findViewById(R.id.prefill_tilaavapiiri);
        spTyonumero = findViewById(R.id.prefill_tyonumero);
        spTyonjohtaja = findViewById(R.id.prefill_tyonjohtaja);

        btnStart = findViewById(R.id.prefill_okbutton);

        rbType = new RadioButton[]{
                (RadioButton) findViewById(R.id.prefill_carry_type1),
                (RadioButton) findViewById(R.id.prefill_carry_type2),
                (RadioButton) findViewById(R.id.prefill_carry_type3)
        };

        rbPricing = new RadioButton[]{
                (RadioButton) findViewById(R.id.prefill_carry_pricing1),
                (RadioButton) findViewById(R.id.prefill_carry_pricing2),
                (RadioButton) findViewById(R.id.prefill_carry_pricing3)
        };

        cbExtra = new Switch[]{
                (Switch) findViewById(R.id.prefill_carry_extra1),
                (Switch) findViewById(R.id.prefill_carry_extra2),
                (Switch) findViewById(R.id.prefill_carry_extra3)
        };

        // Both calls need the views looked up above: populateSelectionLists uses the three
        // selection fields, and populateCarryRegionals uses the button arrays and btnStart, which
        // it disables when regional settings are missing.
        populateSelectionLists();
        populateCarryRegionals();

        // Missing regional settings are already reported by populateCarryRegionals
        JSONObject subRegion = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();

        // isNull is true when the key is absent or JSON null. With no first type option no type
        // button can be checked, so the 2 preset here is what onOKClicked returns as the type.
        if(subRegion != null && subRegion.isNull("KS.Type1")) {
            selectedTravelType = 2;
            findViewById(R.id.prefill_carry_type_title).setVisibility(View.INVISIBLE);
        }

        // Same for pricing: subtype 1 is preset and survives onOKClicked when no pricing button is
        // checked.
        if(subRegion != null && subRegion.isNull("KS.Pricing1")) {
            selectedTravelSubType = 1;
            findViewById(R.id.prefill_carry_pricing_title).setVisibility(View.INVISIBLE);
        }

        // Only the section title is hidden here; populateCarryRegionals already hides each switch
        // whose key is missing.
        if(subRegion != null && subRegion.isNull("KS.Check1")) {
            findViewById(R.id.prefill_carry_extra_title).setVisibility(View.INVISIBLE);
        }

        dateButton = findViewById(R.id.carry_prefill_override_date);
        clockButton = findViewById(R.id.carry_prefill_override_clock);
        // The picker listeners read calendar only when clicked, which is after onCreate has
        // assigned it at the end.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dpl = new DatePickerDialog(CarryPreFillOverrideActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Only the date fields change, so the hour and minute picked
                                // earlier are kept; month is 0-based, as Calendar expects.
                                calendar.set(year, month, day);
                                dateButton.setText(ApeFormat.dateFormat().format(calendar.getTime()));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dpl.show();
            }
        });
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at the stored hour and minute in 24-hour mode.
                TimePickerDialog dpl = new TimePickerDialog(CarryPreFillOverrideActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                // Keeps the current date and replaces hour and minute; the seconds
                                // stay as taken from the initial Calendar.getInstance().
                                calendar.set(calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH),
                                        hours,
                                        minutes);
                                clockButton.setText(ApeFormat.clockFormat().format(calendar.getTime()));
                            }
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true);
                dpl.show();
            }
        });

        // Assigned last, which works because the click listeners above only run after onCreate
        // returns.
        calendar = Calendar.getInstance();
        dateButton.setText((ApeFormat.dateFormat().format(calendar.getTime())));
        clockButton.setText((ApeFormat.clockFormat().format(calendar.getTime())));
    }

    /**
     * Binds the three selection fields through the inherited bind helpers and restores the last
     * saved ids (as tags) and texts.
     */
    protected void populateSelectionLists() {
        bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView sp, String id, String text) {
                // A new region invalidates the dependent choices. Clearing their tags forces the
                // user to pick them again, since onOKClicked rejects null tags, and both lists are
                // rebound to the new region id.
                spTyonumero.setTag(null);
                spTyonumero.setText("");
                spTyonjohtaja.setTag(null);
                spTyonjohtaja.setText("");

                bindTyonumeroListView(spTyonumero, id);
                bindTyonjohtajaListView(spTyonjohtaja, id);
            }
        });

        // The dependent lists start filtered by the saved region id, or by an empty id on first
        // run.
        bindTyonumeroListView(spTyonumero, prefs.getString(RESULT_TILAAVA_PIIRI, ""));
        bindTyonjohtajaListView(spTyonjohtaja, prefs.getString(RESULT_TILAAVA_PIIRI, ""));

        spTilaavaPiiri.setText(prefs.getString(RESULT_TILAAVA_PIIRI_TEXT, ""));
        spTyonumero.setText(prefs.getString(RESULT_TILAAVA_TYONUMERO_TEXT, ""));
        spTyonjohtaja.setText(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, ""));

        // Tags default to null when nothing is saved, so on first launch every field must be
        // picked before OK is accepted.
        spTilaavaPiiri.setTag(prefs.getString(RESULT_TILAAVA_PIIRI, null));
        spTyonumero.setTag(prefs.getString(RESULT_TILAAVA_TYONUMERO, null));
        spTyonjohtaja.setTag(prefs.getString(RESULT_TILAAVA_TYONJOHTAJA, null));
    }

    /**
     * Sets the title from key KS. For N = 1..3 it labels the Nth type, pricing and extra control
     * from KS.TypeN, KS.PricingN and KS.CheckN, and hides the control with GONE when its key is
     * absent.
     */
    protected void populateCarryRegionals() {
        JSONObject carryTexts = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON();
        // Without sub-region data nothing can be labelled, so OK is disabled and the controls keep
        // their layout defaults.
        if (carryTexts == null) {
            Toast.makeText(getApplicationContext(), R.string.regional_settings_missing, Toast.LENGTH_LONG).show();
            btnStart.setEnabled(false);
            return;
        }
        this.log.debug(carryTexts);

        try {
            // A missing KS key throws here, which skips the whole loop; the exception is only
            // logged.
            setTitle(carryTexts.getString("KS"));

            for (int i = 0; i < 3; ++i) {
                String checkAvailable = "KS.Type" + (i + 1);
                // These length checks keep the loop from indexing past an array that holds fewer
                // than three views.
                if (i < rbType.length) {
                    if (carryTexts.has(checkAvailable)) {
                        rbType[i].setText(carryTexts.getString(checkAvailable));
                    } else {
                        rbType[i].setVisibility(View.GONE);
                    }
                }

                checkAvailable = "KS.Pricing" + (i + 1);
                if (i < rbPricing.length) {
                    if (carryTexts.has(checkAvailable)) {
                        rbPricing[i].setText(carryTexts.getString(checkAvailable));
                    } else {
                        rbPricing[i].setVisibility(View.GONE);
                    }
                }

                checkAvailable = "KS.Check" + (i + 1);
                if (i < cbExtra.length) {
                    if (carryTexts.has(checkAvailable)) {
                        cbExtra[i].setText(carryTexts.getString(checkAvailable));
                    } else {
                        cbExtra[i].setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            log.error("populateCarryRegionals", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_carry_prefill, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A checkable item toggled by hand. When checked, all Tyonjohtaja entries are listed
        // without a region filter; when unchecked, the list is filtered again by the region id
        // held in the Tilaava piiri tag.
        if (id == R.id.action_displayalltargetpersons) {
            item.setChecked(!item.isChecked());
            if(item.isChecked()) {
                bindTyonjohtajaListView(spTyonjohtaja);
            } else {
                bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag()+"");
            }
            return true;
        } else if(id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onOKClicked(View v) {

        // Reset on every attempt so that an earlier rejected try with the third type doesn't leave
        // the flag set; the other fields keep their previous values when no button is checked.
        selectedExtraTravelType = false;
        // Type codes: the first button gives 2, the second and third give 4. If none is checked,
        // the previous value stays, for example the 2 preset in onCreate.
        if (rbType[0].isChecked()) {
            selectedTravelType = 2;
        } else if (rbType[1].isChecked()) {
            selectedTravelType = 4;
        } else if (rbType[2].isChecked()) {
            selectedTravelType = 4;
            // same travel type as the second one, told apart by this flag
            selectedExtraTravelType = true;
        }

        // Pricing: the first button is timed with subtype 1; the second and third are not timed,
        // with subtypes 2 and 3.
        if (rbPricing[0].isChecked()) {
            carryPricingIsTimedBased = true;
            selectedTravelSubType = 1;
        } else if (rbPricing[1].isChecked()) {
            carryPricingIsTimedBased = false;
            selectedTravelSubType = 2;
        } else if (rbPricing[2].isChecked()) {
            carryPricingIsTimedBased = false;
            selectedTravelSubType = 3;
        }

        // Some price calculation routines interpret the selections differently
        try {
            // Routine 17 swaps the timed meaning of the first two pricing buttons (first false,
            // second true) while the third stays false. Routine 18 ignores pricing and sets timed
            // only when the second type button is checked. If an exception is thrown, the values
            // from above are kept.
            if(PriceCalculator.getInstance().getPriceCalcRoutine() == 17) {
                if(rbPricing[0].isChecked())
                    carryPricingIsTimedBased = false;
                else if(rbPricing[1].isChecked())
                    carryPricingIsTimedBased = true;
            } else if(PriceCalculator.getInstance().getPriceCalcRoutine() == 18) {
                if(rbType[1].isChecked())
                    carryPricingIsTimedBased = true;
                else
                    carryPricingIsTimedBased = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A null tag means the field was never picked or was cleared by a region change.
        if (spTilaavaPiiri.getTag()==null || spTyonumero.getTag()==null || spTyonjohtaja.getTag()==null) {
            Toast.makeText(getApplicationContext(), R.string.all_fields_must_be_filled, Toast.LENGTH_LONG).show();
            return;
        }
        else if (selectedTravelType == -1 || selectedTravelSubType == -1) {
            Toast.makeText(getApplicationContext(), R.string.carry_fields_must_be_selected, Toast.LENGTH_LONG).show();
            return;
        }

        // Rebuilt from zero so that switches turned off since an earlier try don't stay in the
        // flags.
        selectedExtras = 0;
        if (cbExtra[0].isChecked())
            selectedExtras |= EXTRA1;
        if (cbExtra[1].isChecked())
            selectedExtras |= EXTRA2;
        if (cbExtra[2].isChecked())
            selectedExtras |= EXTRA3;

        log.debug("Carry selections by user:");
        log.debug("TravelType: " + selectedTravelType);
        log.debug("carryPricingIsTimedBased: " + carryPricingIsTimedBased);
        log.debug("selectedTravelSubType: " + selectedTravelSubType);
        log.debug("selectedExtras: " + selectedExtras);

        Intent result = new Intent();

        result.putExtra(RESULT_CARRY_EXTRAFLAGS, selectedExtras);
        result.putExtra(RESULT_CARRY_PRICING_TIMEBASED, carryPricingIsTimedBased);
        result.putExtra(RESULT_CARRY_TYPE, selectedTravelType);
        result.putExtra(RESULT_CARRY_SUBTYPE, selectedTravelSubType);
        result.putExtra(RESULT_EXTRA_TYPE_SELECTED, selectedExtraTravelType);

        // The tags are non-null here because of the check above, so String.valueOf yields the
        // stored id.
        result.putExtra(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
        result.putExtra(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
        result.putExtra(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));

        // A Date extra with the chosen date and time.
        result.putExtra("timestamp", calendar.getTime());

        try {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(RESULT_TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
            ed.putString(RESULT_TILAAVA_TYONUMERO, String.valueOf(spTyonumero.getTag()));
            ed.putString(RESULT_TILAAVA_TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));

            ed.putString(RESULT_TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
            ed.putString(RESULT_TILAAVA_TYONUMERO_TEXT, spTyonumero.getText().toString());
            ed.putString(RESULT_TILAAVA_TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());

            // commit writes synchronously, so the choices are saved before finish. A failure is
            // only logged, and the result is still returned.
            ed.commit();

        } catch (Exception ex) {
            log.error("Save sharedpref memories", ex);
        }

        setResult(RESULT_OK, result);
        finish();
    }

}
