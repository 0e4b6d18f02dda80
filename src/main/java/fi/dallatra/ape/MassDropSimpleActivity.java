/*
 * Records a mass drop from one of the drive meter's mass cargobooks and prices it. onCreate reads
 * a DriveMeter from the intent, works on its TransportInfo `ti` and wires the views.
 * cargobookSelections then fills the amount fields and the district, worksite and foreman
 * selections, either directly or after a chooser dialog. Changing the worksite runs
 * updateWorksitePriceParameters, which rewrites sector and travel type in `ti`; calcPrices then
 * turns `ti` into `priceBD` and the price fields. onAcceptClicked validates the input, builds a
 * RapeTravel and sends it, directly or after SummaryDialog, then returns the drop figures as the
 * activity result.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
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
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class MassDropSimpleActivity extends SQLiteSelectBaseActivity {

    /**
     * Result extra keys put on the RESULT_OK intent by both accept paths: front and rear dropped
     * amounts as int, the cargobook id as String, the mass price as float and the urakka price
     * flag as boolean.
     */
    public static final String RESULT_DROPPED_MASS_AMT_F = "MassDrop.DropAmtF";
    public static final String RESULT_DROPPED_MASS_AMT_R = "MassDrop.DropAmtR";
    public static final String RESULT_DROPPED_CARGOBOOK_ID = "MassDrop.CargoBookId";
    public static final String RESULT_MASS_PRICE = "MassDrop.MassPrice";
    public static final String RESULT_URAKKA_PRICE = "MassDrop.UrakkaPrice";

    /**
     * Deserialized from the intent extra "fi.dallatra.ape.DriveMeter"; the forced-cancel handler
     * passes it back in its result.
     */
    private DriveMeter drivemeter;
    private TransportInfo ti;
    private Logger log;
    /**
     * Travel type and named price as they were on entry, so updateWorksitePriceParameters can
     * restore them whenever the special worksite override no longer applies.
     */
    private int originalTraveltype;
    private String originalNamedPrice = "";

    private TextView spTilaavaPiiri;
    private TextView spTyonumero;
    private TextView spTyonjohtaja;

    private EditText etFront;
    private EditText etRear;
    private EditText etComment;
    private TextView tvMassPrice;
    private TextView tvWaitPrice;
    private TextView tvWorkPrice;
    private TextView tvContractPrice;
    private TextView tvTotalPrice;

    private TextView tvCombinedPrice;

    private EditText referenceEdit;
    private Button referenceOkButton;

    private SQLiteSelectBaseActivity.ISQLiteSelectionListener tyonumeroChangedHandler;

    /**
     * Stays null until the first calcPrices. A failed calculation replaces it with an empty
     * PriceBreakdown, so the accept paths can still read its fields; onShowPricebreakDown does
     * nothing while it is null.
     */
    private PriceBreakdown priceBD = null;
    /**
     * Zero means the ids are not loaded yet; onCreate fills both from the session info.
     */
    private int my_carId = 0;
    private int my_driverId = 0;
    /**
     * Extras charged on this trip: their subtotals are summed into TransitExtra on accept and the
     * list is sent with the travel. The meter toggle entry is kept when the user edits the other
     * extras.
     */
    private ArrayList<PriceList.ExtraPriceEntry> travelExtras = new ArrayList<PriceList.ExtraPriceEntry>();
    private PriceList.ExtraPriceEntry meterToggleExtra = null;
    private PriceList.ExtraPriceEntry nightTimeExtra = null;

    /**
     * Ensures the price calculation error dialog appears at most once per activity instance,
     * however many recalculations fail.
     */
    private boolean errorMessageShown = false;

    /**
     * Index into cargobooks for the drop. It stays 0 until the user picks another entry in the
     * multi-cargobook dialog.
     */
    private int selectedCargobook;
    private CargoBook[] cargobooks;

    /**
     * Label right-aligned in 16 columns, then the value left-aligned in 16, then a newline; a
     * 10-character label gets 6 leading spaces. Used for the start-time lines appended to the
     * price breakdown.
     */
    String FORMAT_LR = "%16s %-16s%n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_drop_simple);

        ApeUtil.onActivityCreateSetTheme(MassDropSimpleActivity.this);

        // Price rows are hidden when the session has no privilege string or its first character is
        // not '1'. For example "1..." shows them and "0..." hides them. The null test comes first
        // so charAt is never called on null.
        if ((AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField == null))
        {
            findViewById(R.id.massdrop_title3).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price1).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price2).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price3).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price4).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price5).setVisibility(View.GONE);
        }
        else if(AppGlobals.Comm(getApplicationContext()).getSessionInfo().PrivilegesBitField.charAt(0) != '1'){

            findViewById(R.id.massdrop_title3).setVisibility(View.GONE);

            findViewById(R.id.massdrop_price1).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price2).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price3).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price4).setVisibility(View.GONE);
            findViewById(R.id.massdrop_price5).setVisibility(View.GONE);
        }

        // Show the home button as up navigation
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        AppGlobals.initialize(getApplicationContext());
        log = LogManager.getLogger("MassDropActivity");
        log.debug("MassDrop activity opened");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The caller must put a DriveMeter under this key; everything after this works on the
        // TransportInfo it returns.
        drivemeter = (DriveMeter) extras.getSerializable("fi.dallatra.ape.DriveMeter");
        ti = drivemeter.getTransportInfo();

        // Copies the shift's flag for whether the meter on/off charge was already applied, so
        // pricing can see it. Accepting an hourly-rated drop sets the same shift flag to true.
        ti.meterOnOffExtraCharged = ShiftStatistics.getInstance(MassDropSimpleActivity.this)
                .getShiftInfo()
                .meterOnOffToggleCharged;

        // Snapshot taken before any worksite change can rewrite these fields.
        originalTraveltype = ti.TravelType;
        originalNamedPrice = ti.SelectedNamedPrice;

        spTilaavaPiiri = (TextView) findViewById(R.id.drop_tilaavapiiri);
        spTyonumero = (TextView) findViewById(R.id.drop_tyonumero);
        spTyonjohtaja = (TextView) findViewById(R.id.drop_tyonjohtaja);
        etComment = (EditText) findViewById(R.id.drop_comment);

        tvMassPrice = (TextView) findViewById(R.id.drop_price_mass);
        tvWaitPrice = (TextView) findViewById(R.id.drop_price_wait);
        tvWorkPrice = (TextView) findViewById(R.id.drop_price_work);
        tvContractPrice = (TextView) findViewById(R.id.contractPrice_actual);
        tvTotalPrice = (TextView) findViewById(R.id.drop_price_total);

        tvCombinedPrice = (TextView) findViewById(R.id.drop_price_combined);

        etFront = (EditText) findViewById(R.id.massdrop_frontamount);
        etRear = (EditText) findViewById(R.id.massdrop_rearamount);

        referenceEdit = findViewById(R.id.drop_booking_reference);
        referenceOkButton = findViewById(R.id.drop_booking_reference_ok);

        int regionId = RegionalManager.getInstance(getApplicationContext()).getRegionNumber();

        // The contract price row is made visible only for these region numbers; other regions keep
        // its visibility from the layout.
        if (regionId == 0 || regionId == 7 || regionId == 9 || regionId == 10 || regionId == 11)
        {
            TableRow contractRow = findViewById(R.id.contractPrice);
            contractRow.setVisibility(View.VISIBLE);
        }

        // The field starts at 0, so on create the car and driver ids are read from the session.
        if (my_carId == 0)
        {
            my_carId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId;
            my_driverId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId;
        }

        // Set up handlers for area/worksite/projectleader selection changes

        tyonumeroChangedHandler = new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView spView, String id, String text) {
                updateWorksitePriceParameters();
                calcPrices(true);
            }};

        // Set up extra handling
        boolean useMeterToggleTime = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle");
        // The meter toggle extra applies only when the sub-region enables "MeterToggle" and the
        // toggle time is over 60. A value of 61 qualifies, 60 does not. The calculator may return
        // null, in which case nothing is added or shown.
        if (useMeterToggleTime && drivemeter.getTransportInfo().te.meterToggleTime > 60F)
        {
            try {
                meterToggleExtra = PriceCalculator.getInstance().handleMeterToggleExtra(ti);
                if (meterToggleExtra != null)
                {
                    travelExtras.add(meterToggleExtra);
                    findViewById(R.id.drop_extras_row).setVisibility(View.VISIBLE);
                    TextView dropExtras = (TextView) findViewById(R.id.drop_extras);
                    // Shows the extra as "(count unit x description)"; onExtrasClicked rebuilds
                    // this text the same way.
                    dropExtras.setText(String.format("(%d %s x %s)",meterToggleExtra.AddedCount, meterToggleExtra.Unit, meterToggleExtra.Description));
                }

            } catch (Exception e) {
                // no metertoggle extra
                e.printStackTrace();
            }
        }

        // Selections come before the first price run. With one cargobook the worksite parameters
        // are already in `ti`. With several, the dialog returns at once, so this first calcPrices
        // runs before any choice.
        cargobookSelections();
        calcPrices(false);

        // On a forced trip cancel the activity returns result code 2 with the drive meter. It
        // acknowledges every mass cargobook, plus the carry cargobook if present, as retroactively
        // aborted, then closes.
        AppGlobals.Comm(getApplicationContext()).setCancelTripHandler(new IApeCommHandler() {
            @Override
            public void handleCancelTrip() {
                super.handleCancelTrip();
                log.info("[FORCE CANCEL TRIP]");
                Intent rv = new Intent();
                rv.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
                MassDropSimpleActivity.this.setResult(2, rv);
                CargoBook[] cbs = drivemeter.getMassCargoBooks(getApplicationContext());
                for (int p = 0; p < cbs.length; p++)
                {
                    AppGlobals.Comm(getApplicationContext()).AckCargobook(
                            cbs[p].id, cbs[p].tuotantokausi,
                            ApeComm.CARGOBOOKSTATE_RetroactivelyAborted,
                            cbs[p].isManual);
                }
                if (drivemeter.getCarryCargoBook() != null)
                {
                    // The carry cargobook is always acknowledged with the manual flag true, unlike
                    // mass cargobooks, which pass their own isManual.
                    AppGlobals.Comm(getApplicationContext()).AckCargobook(
                            drivemeter.getCarryCargoBook().id,
                            drivemeter.getCarryCargoBook().tuotantokausi,
                            ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true);
                }
                MassDropSimpleActivity.this.finish();
            }
        });

        // Booking reference input appears only when the sub-region asks for it. The previous
        // reference is prefilled from preferences, and the border shows approval: black when
        // "reference_number_approved" is true, red otherwise.
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")) {
            findViewById(R.id.drop_booking_row).setVisibility(View.VISIBLE);

            // The text is set before the TextWatcher is attached, so prefilling does not reset the
            // stored approval.
            referenceEdit.setText(AppGlobals.appPrefs(getApplicationContext()).getString("previous_reference_number", ""));

            if (AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)) {
                referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
            } else {
                referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);
            }

            referenceEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    referenceEdit.setCursorVisible(true);
                }
            });

            referenceOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a non-empty reference can be approved; pressing OK on an empty field
                    // changes nothing.
                    if (!referenceEdit.getText().toString().isEmpty()) {

                        referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
                        AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", true).apply();
                        referenceEdit.setCursorVisible(false);
                        ApeUtil.hideKeyboard(MassDropSimpleActivity.this, referenceEdit);
                    }
                }
            });

            referenceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    // Any edit revokes approval and stores the new text at once, so an unapproved
                    // reference is still remembered next time.
                    AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
                    AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", charSequence.toString()).apply();
                    referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        else
        {
            findViewById(R.id.drop_booking_row).setVisibility(View.GONE);
        }
    }


    /**
     * Reads the worksite row whose id is the worksite view's tag. The sector is overwritten only
     * by a non-null, non-empty value. TP becomes district and number joined by "-", for example
     * "12" and "345" give "12-345". Errors are only logged, and the cursor is closed in finally.
     */
    private void updateWorksitePriceParameters()
    {
        Cursor c = null;
        try {
            c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
                    "SELECT id,hinnastosektori,piirinumero,tyonumero FROM tyonumerot WHERE id=?",
                    new String[] { String.valueOf(spTyonumero.getTag()) });

            if (c.moveToNext())
            {
                if (!c.isNull(c.getColumnIndex("hinnastosektori")) &&
                        !c.getString(c.getColumnIndex("hinnastosektori")).isEmpty()) {
                    ti.Sector = c.getString(c.getColumnIndex("hinnastosektori"));
                }
                ti.TP = c.getString(c.getColumnIndex("piirinumero")) + "-" + c.getString(c.getColumnIndex("tyonumero"));
                log.debug("Tyonumero HP vaihto: " + ti.Sector + " " + ti.TP);
                Log.wtf("hourwarranty", "sector: " + ti.Sector);
                // With the "Tuntitakuu" sub-region flag, only the sectors "KY" and "TH" are
                // recorded as the last travel sector.
                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().
                        optBoolean("Tuntitakuu")){
                    if (ti.Sector.equals("KY") || ti.Sector.equals("TH")){
                        HourWarranty.getInstance().setLastTravelSector(ti.Sector);
                    }

                }
                //KYMINRINKI, JOS TODISTE EXISTS MUUTETAAN TRAVELTYPE JA NAMEDPRICE KYMIRINKIÖN.
                if (c.getString(c.getColumnIndex("id")).equals("672534222") &&
                        PriceCalculator.getInstance().PriceList().NamedPriceExists("Kymiring", ti.Sector)){
                    // 65 has bit 0x40 set (65 & 0x40 = 64), the bit that populateSelectionLists
                    // uses to lock the amount fields.
                    ti.TravelType = 65;
                    ti.SelectedNamedPrice = "Kymiring";
                }
                else{
                    ti.TravelType = originalTraveltype;
                    ti.SelectedNamedPrice = originalNamedPrice;
                }

            }
        } catch (Exception e) {
            log.error("tyonumeroChange", e);
        }
        finally {
            if (c != null) c.close();
        }

    }


    /**
     * Loads the mass cargobooks. A single one is used directly, several open a chooser, and with
     * none nothing is populated.
     */
    protected void cargobookSelections()
    {
        cargobooks = drivemeter.getMassCargoBooks(getApplicationContext());

        if (cargobooks.length == 1){

            selectedCargobook = 0;
            populateSelectionLists(selectedCargobook);
        }

        else if (cargobooks.length > 1) {

            try {

                final Dialog dlg = new Dialog(MassDropSimpleActivity.this);

                dlg.setContentView(R.layout.dialog_multicargobook_selection);
                dlg.setTitle(R.string.multicargobook_drop);

                ListView cargobookLV = (ListView)dlg.findViewById(R.id.dialog_multicargobook_lv);

                // The adapter lists the cargobooks in array order, so the clicked position is the
                // cargobooks index.
                CargoBookListAdapter cargobookListAdapter = new CargoBookListAdapter(cargobooks, MassDropSimpleActivity.this, drivemeter.getCargoUnits());
                cargobookLV.setAdapter(cargobookListAdapter);

                cargobookLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                            long l) {

                        log.debug("CargoBookSelection onItemClick: " + i);
                        // Negative positions are ignored, leaving the dialog open and the
                        // selection unchanged.
                        if (i < 0) return;

                        selectedCargobook = i;
                        populateSelectionLists(selectedCargobook);
                        dlg.dismiss();

                    }
                });

                dlg.show();

            } catch (Exception e) {
                log.error("cargobookSelections initialize", e);
            }
        }


    }

    /**
     * Fills the drop form from the chosen cargobook. Each default amount is the smaller of what is
     * left on board and the cargobook's net weight: 8000 left and a net of 5000 gives 5000.
     */
    protected void populateSelectionLists(int cbIndex)
    {
        try {

            CargoBook cargobook = cargobooks[cbIndex];

            // Set the current drop weight
            etFront.setText(String.valueOf(Math.min(ti.CargoLeftFront, cargobook.nettopainon)));
            etRear.setText(String.valueOf(Math.min(ti.CargoLeftRear, cargobook.nettopainop)));

            // Travel types with bit 0x40 lock both amount fields. OnAmountButtonClick also does
            // nothing while either field is locked.
            if ((ti.TravelType & 0x40) == 0x40)
            {
                etFront.setEnabled(false);
                etRear.setEnabled(false);
            }

            TextView title = (TextView) findViewById(R.id.massdrop_title1);
            title.setText(getString(R.string.massdrop_title1_masstype, cargobook.massatunnus));

            Log.wtf("piiritest", "cb: " +cargobook.tilaavapiiri );
            // The cargobook's district, worksite and foreman are preselected before the worksite
            // list is bound with its own selection listener.
            setTilaavaPiiriListViewSelection(spTilaavaPiiri, cargobook.tilaavapiiri);
            Log.wtf("piiritest", "sp: " + spTilaavaPiiri.getTag());
            setTyonumeroIdListViewSelection(spTyonumero, cargobook.tyonumeroID);
            setTyonjohtajaListViewSelection(spTyonjohtaja, cargobook.tyonjohtajanumero);

            // The worksite list is limited by two region ranges from the sub-region JSON; optInt
            // yields 0 for a missing key, which is passed on as "0".
            bindTyonumeroIdListViewAll(spTyonumero,
                    String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin")),
                    String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax")),
                    String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMin2")),
                    String.valueOf(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("regionMax2")),
                    new ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView spinner, String id, String text) {

                            // A new worksite resets the district tag from its row, clears the
                            // foreman and rebinds the foreman list to that district. It then
                            // refreshes the price parameters and recalculates.
                            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM tyonumerot tn WHERE tn.id=?",
                                    new String[]{id});
                            c.moveToFirst();
                            spTyonumero.setTag(c.getString(c.getColumnIndex("id")));
                            spTilaavaPiiri.setTag(c.getString(c.getColumnIndex("piirinumero")));
                            spTyonjohtaja.setTag(null);
                            spTyonjohtaja.setText("");
                            bindTyonjohtajaListView(spTyonjohtaja, String.valueOf(spTilaavaPiiri.getTag()));
                            c.close();
                            updateWorksitePriceParameters();
                            calcPrices(true);
                        }
                    });

            // The foreman list starts filtered by the cargobook's ordering district, and the price
            // parameters follow the preselected worksite.
            bindTyonjohtajaListView(spTyonjohtaja, cargobook.tilaavapiiri);
            updateWorksitePriceParameters();

        } catch (Exception e) {
            log.error("Error populating listViews", e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mass_drop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the foreman list between all foremen when checked and those of the current
        // district tag when unchecked.
        if (item.getItemId() == R.id.action_displayalltargetpersons) {

                boolean newstate = !item.isChecked();
                item.setChecked(newstate);
                if (newstate) {
                    bindTyonjohtajaListView(spTyonjohtaja);
                } else {
                    bindTyonjohtajaListView(spTyonjohtaja, "" + spTilaavaPiiri.getTag());
                }
                return true;
        }
        if (item.getItemId() == android.R.id.home)
        {
            // Up navigation leaves without a drop and reports RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates and submits the drop. Each failed check throws an Exception with a localized
     * message, which the catch at the end shows as a toast, so nothing is sent.
     */
    public void onAcceptClicked(android.view.View clicked)
    {

        // When references are required, an unapproved reference blocks the accept before anything
        // else is checked.
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")) {
            if (!AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)) {
                Toast.makeText(this, getString(R.string.input_booking_reference_number), Toast.LENGTH_LONG).show();
                return;
            }

        }

        // The reference text is saved even when the sub-region does not require it.
        AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", referenceEdit.getText().toString()).apply();


        try
        {

            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");

            // Unless the caller passed manualOverride=true, the trip end time is reset to now;
            // calcPrices does the same on each run.
            if (getIntent().getBooleanExtra("manualOverride", false) == false)
            {
                // Update the what should be the last waypoint time
                ti.EndTime = new Date();
            }

            // Extra kilometres or hour-work minutes need a comment of at least 4 characters; "ok"
            // with 15 extra minutes is rejected.
            if ((ti.ExtraHourworkMinutes > 0 || ti.ExtraKilometers > 0) && etComment.getText().length() < 4)
                throw new Exception( getString(R.string.extras_brief_required));

            // Empty amounts are treated as 0 before parsing; non-numeric text makes parseInt
            // throw, and that is shown as a toast.
            if (etFront.getText().length() == 0) etFront.setText("0");
            if (etRear.getText().length() == 0) etRear.setText("0");

            CargoBook cb = cargobooks[selectedCargobook];

            int amtf = Integer.parseInt(etFront.getText().toString());
            int amtr = Integer.parseInt(etRear.getText().toString());
            String cargobookId = cb.id;
            String massatunnus = cb.massatunnus;

            log.info("dropMass cargobook id=" + cargobookId + " [index " + selectedCargobook + " of " + cargobooks.length + "]");

            log.info("dropMass f=" + amtf + " r=" + amtr + " " +
                    massatunnus + " to selected worksite ID: " + spTyonumero.getTag());
            log.info("selectedTyonjohtaja: " + spTyonjohtaja.getTag());

            // A drop may equal, but not exceed, the mass left in that compartment: 5000 left
            // allows 5000 but rejects 5001.
            if (amtf > ti.CargoLeftFront)
                throw new Exception(getString(R.string.drop_front_amt_error,
                        ti.CargoLeftFront));
            if (amtr > ti.CargoLeftRear)
                throw new Exception(getString(R.string.drop_rear_amt_error,
                        ti.CargoLeftRear));

            // District, foreman and worksite must all have a selected tag.
            if (spTilaavaPiiri.getTag() == null || spTyonjohtaja.getTag() == null || spTyonumero.getTag() == null)
            {
                throw new Exception( getString(R.string.all_fields_must_be_filled));
            }

            RapeTravel rt = new RapeTravel(cargobookId,
                                           ti.DepartTime, ti.EndTime,
                                           getApplicationContext());
            // Recalculate the extras
            priceBD.TransitExtra = 0f;
            // TransitExtra is rebuilt from travelExtras on every accept. Subtotals of 12.5 and 3
            // give 15.5, replacing whatever the calculator had put there.
            for (PriceList.ExtraPriceEntry epe : travelExtras)
            {
                priceBD.TransitExtra += epe.SubTotal();
            }

            // Durations are sent in whole seconds via TotalSeconds.
            rt.setBailTime((int)ti.BailHours.TotalSeconds());
            rt.setCarId(my_carId);
            rt.setCarType(ti.VehicleType);
            // A worksite wait reason, when present, goes on its own line before the typed comment.
            rt.setComment((ti.worksiteWaitReason.isEmpty() ? "" : ti.worksiteWaitReason+"\n") + etComment.getText().toString());
            rt.setDriverId(my_driverId);
            rt.setDroppedCargounits(0);
            rt.setDroppedMassFront(amtf);
            rt.setDroppedMassRear(amtr);
            rt.setDroppedMassUnitFront(massatunnus);
            rt.setDroppedMassUnitRear(massatunnus);
            rt.setMassTotalOnboard(ti.getCargoMass());
            rt.setOrigin(cb.tuotantokausi);
            rt.setPrices(priceBD);
            rt.setPricingMethod(priceBD.RateUnit);
            rt.setSector(ti.Sector);
            rt.setSelectedPreset(ti.SelectedNamedPrice);
            rt.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
            rt.setTravelType(ti.TravelType);
            rt.setTripDistance(ti.Distance);
            rt.setTripDistanceSiirtoajo(ti.DistanceS);
            rt.setTripTime((int)ti.TripTimeM);
            rt.setTripTimeS((int)ti.TripTimeS);
            rt.setTyonjohtajaNumero( (String) spTyonjohtaja.getTag());
            rt.setTyonumeroId(String.valueOf(spTyonumero.getTag()));
            rt.setWaitTime((int)ti.WaitHours.TotalSeconds(), (int)ti.WaitHours_secondary.TotalSeconds());
            rt.setWorkTime((int)ti.WorkHours.TotalSeconds(), (int)ti.WorkHours_secondary.TotalSeconds());
            rt.setNightTime((int)ti.nightTime);
            // Extras are converted to metres and seconds: 3 km becomes 3000 and 15 min becomes
            // 900.
            rt.setExtraDistance(ti.ExtraKilometers*1000);
            rt.setExtraWorkTime(ti.ExtraHourworkMinutes*60);

            rt.setExtras(travelExtras);

            // The stored breakdown is the calculator's full text followed by a line for each of
            // the bail, wait and work start times that is set, formatted HH:mm.
            StringBuilder breakdown = new StringBuilder();
            breakdown.append(priceBD.FullBreakdown);
            breakdown.append('\n');

            if (drivemeter.getBailStartTime() != null)
                breakdown.append(String.format(FORMAT_LR, getString(R.string.starttime_bail),
                        timeformat.format(drivemeter.getBailStartTime())));
            if (drivemeter.getWaitStartTime() != null)
                breakdown.append(String.format(FORMAT_LR, getString(R.string.starttime_wait),
                        timeformat.format(drivemeter.getWaitStartTime())));
            if (drivemeter.getWorkStartTime() != null)
                breakdown.append(String.format(FORMAT_LR,getString(R.string.starttime_work),
                        timeformat.format(drivemeter.getWorkStartTime())));

            rt.setPriceBreakdown(breakdown.toString());

            try {
                // A JSON failure here is only printed; the travel is still built and sent.
                rt.setPriceparamsSerialJSON(ti.toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Update the PREFILLS
            SharedPreferences preferences = getSharedPreferences("PavementPreFill", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PreFill.TilaavaPiiri", String.valueOf(spTilaavaPiiri.getTag()));
            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero FROM tyonumerot WHERE id = ?", new String[]{String.valueOf(spTyonumero.getTag())});

            if (c.getCount() > 0) {
                c.moveToFirst();
                editor.putString("PreFill.Tyonumero", c.getString(c.getColumnIndex("tyonumero")));
                editor.putString("PreFill.TyonumeroT", spTyonumero.getText().toString());
                Log.d("testiii", "loppu: " +c.getString(c.getColumnIndex("tyonumero")));
            }
            c.close();

            editor.putString("PreFill.Tyonjohtaja", String.valueOf(spTyonjohtaja.getTag()));

            editor.putString("PreFill.TilaavaPiiriT", spTilaavaPiiri.getText().toString());
            editor.putString("PreFill.TyonjohtajaT", spTyonjohtaja.getText().toString());
            editor.commit();

            // In mass only mode the travel is sent after the summary dialog is accepted
            if (drivemeter.isMassOnly()){
                SummaryDialog(cb,ti,rt, amtf, amtr, cargobookId );
            }
            else {
                AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rt);


                // Pass the cargobook id back to return activity as the
                // Bundle extras.
                Intent passResult = new Intent();
                passResult.putExtra(RESULT_DROPPED_MASS_AMT_F, amtf);
                passResult.putExtra(RESULT_DROPPED_MASS_AMT_R, amtr);
                passResult.putExtra(RESULT_DROPPED_CARGOBOOK_ID, cargobookId);

                // The reported mass price is MassPart + HourworkPrice + NightPrice. For example
                // 100 + 20 + 5 gives 125.
                float massPrice = priceBD.MassPart + priceBD.HourworkPrice + priceBD.NightPrice;
                boolean urakkaPrice = priceBD.urakkaPrice;

                passResult.putExtra(RESULT_MASS_PRICE, massPrice);
                passResult.putExtra(RESULT_URAKKA_PRICE, urakkaPrice);
                MassDropSimpleActivity.this.setResult(RESULT_OK, passResult);

                // When the sub-region has "MeterOnOffToggle" and the rate unit is "€/h", the shift
                // is marked as already charged; onCreate copies that flag into later trips.
                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterOnOffToggle") && priceBD.RateUnit.equals("€/h")) {
                    ShiftStatistics.getInstance(MassDropSimpleActivity.this).getShiftInfo().meterOnOffToggleCharged = true;
                }

                MassDropSimpleActivity.this.finish();
            }

        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            log.error("onAccept", ex);
        }
    }


    /**
     * Full-screen summary shown before a mass-only drop is sent. Accept sends the travel and
     * returns the same result as the direct path. Return only closes the dialog, leaving the form
     * open for edits and another accept.
     */
    public void SummaryDialog(CargoBook cb, TransportInfo ti, RapeTravel rt, int amtf, int amtr, String cargobookId) throws JSONException {
        //Testi lokeille transportinfot ja cargobook.
        Log.wtf("TRANSPORTINFO", String.valueOf(ti.toJSONObject()));
        Log.wtf("CARGOBOOK", cb.toString());
        final Dialog dialog = new Dialog(MassDropSimpleActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_summary);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        TextView foremanTV = (TextView)dialog.findViewById(R.id.foreman_name_placeholder);
        foremanTV.setText(spTyonjohtaja.getText());

        TextView workSiteTV = (TextView)dialog.findViewById(R.id.work_site_placeholder);
        workSiteTV.setText(spTyonumero.getText());

        TextView materialTV = (TextView)dialog.findViewById(R.id.material_placeholder);
        materialTV.setText(cb.massanimi);

        TextView cargoFrontTV = (TextView)dialog.findViewById(R.id.material_front);
        // Zero amounts are shown as "-" instead of "0 KG".
        cargoFrontTV.setText(amtf != 0 ?String.valueOf(amtf) + " KG" : "-");

        TextView cargoRearTV = (TextView)dialog.findViewById(R.id.material_back);
        cargoRearTV.setText(amtr != 0 ? String.valueOf(amtr) + " KG" : "-");

        TextView distanceTV = (TextView)dialog.findViewById(R.id.distance_placeholder);
        distanceTV.setText(ti.Distance +" KM");

        TextView unloadingTimeTV = (TextView)dialog.findViewById(R.id.unloading_time_placeholder);
        unloadingTimeTV.setText(String.valueOf(ti.BailHours));

        TextView waitingTimeTV = (TextView)dialog.findViewById(R.id.waiting_time_placeholder);
        waitingTimeTV.setText(String.valueOf(ti.WaitHours));

        TextView hourWorkTV = (TextView)dialog.findViewById(R.id.hour_work_placeholder);
        hourWorkTV.setText(String.valueOf(ti.WorkHours));

        StringBuilder extrasSB = new StringBuilder();
        // Extras are joined as "description x count", separated by ", "; with no extras the field
        // shows "-".
        for(int i = 0; i < travelExtras.size(); i++)
        {
            extrasSB.append(travelExtras.get(i).Description +" x "+travelExtras.get(i).AddedCount);
            Log.wtf("travelExtras", travelExtras.get(i).Description);
            if(i != travelExtras.size()-1){ extrasSB.append(", "); }
        }

        TextView extrasTV = (TextView)dialog.findViewById(R.id.extras_placeholder);
        extrasTV.setText(!extrasSB.toString().equals("") ? extrasSB.toString() : "-");

        dialog.show();

        dialog.show();

        Button accept = (Button) dialog.findViewById(R.id.btn_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rt);

                // Pass the cargobook id back to return activity as the
                // Bundle extras.
                Intent passResult = new Intent();
                passResult.putExtra(RESULT_DROPPED_MASS_AMT_F, amtf);
                passResult.putExtra(RESULT_DROPPED_MASS_AMT_R, amtr);
                passResult.putExtra(RESULT_DROPPED_CARGOBOOK_ID, cargobookId);
                
                float massPrice = priceBD.MassPart + priceBD.HourworkPrice + priceBD.NightPrice;
                boolean urakkaPrice = priceBD.urakkaPrice;
                
                passResult.putExtra(RESULT_MASS_PRICE, massPrice);
                passResult.putExtra(RESULT_URAKKA_PRICE, urakkaPrice);
                MassDropSimpleActivity.this.setResult(RESULT_OK, passResult);
                
                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterOnOffToggle") && priceBD.RateUnit.equals("€/h")) {
                   ShiftStatistics.getInstance(MassDropSimpleActivity.this).getShiftInfo().meterOnOffToggleCharged = true;
                }

                MassDropSimpleActivity.this.finish();

            }
        });

        Button returnButton = (Button) dialog.findViewById(R.id.btn_return_to_main);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
    /**
     * Opens the extras dialog. Its result replaces the user extras, while entries whose ExtraField
     * is "MeterToggleTime" or "MeterToggleKm" are kept.
     */
    public void onExtrasClicked(android.view.View clicked)
    {
        AskExtrasDialog dlg = new AskExtrasDialog(this);
        dlg.setListener(new AskExtrasDialog.IOnSetExtrasListener(){

            @Override
            public void handleSetExtras(int extraKm, int extraHwMins, PriceList.ExtraPriceEntry extraPrice) {
                log.debug("stdExtras: " + extraKm + "km " + extraHwMins + "min");

                // The extra km and minutes are stored in `ti`, where onAcceptClicked checks them
                // for the required comment and converts them for the travel.
                findViewById(R.id.drop_extras_row).setVisibility(View.VISIBLE);
                ti.ExtraHourworkMinutes = extraHwMins;
                ti.ExtraKilometers = extraKm;

                // Erase all extras besides MeterToggle
                for (int i = 0; i < travelExtras.size(); i++)
                {
                    if (!travelExtras.get(i).ExtraField.equals("MeterToggleTime")
                    && !travelExtras.get(i).ExtraField.equals("MeterToggleKm"))
                        travelExtras.remove(i);
                }

                // The extras text is rebuilt from scratch, starting with the meter toggle part
                // when there is one.
                if (meterToggleExtra != null)
                {
                    TextView dropExtras = (TextView) findViewById(R.id.drop_extras);
                    dropExtras.setText(String.format("(%d %s x %s)",meterToggleExtra.AddedCount, meterToggleExtra.Unit, meterToggleExtra.Description));
                } else {
                    (( TextView) findViewById(R.id.drop_extras)).setText("");
                }

                // A priced extra adds to travelExtras and to the text, for example "(+5 km +30 min
                // +2 x description)"; otherwise only the km and minutes are shown.
                if (extraPrice != null)
                {
                    travelExtras.add(extraPrice);
                    (( TextView) findViewById(R.id.drop_extras)).append(String.format("(+%d km +%d min +%d x %s)",
                                            extraKm, extraHwMins, extraPrice.AddedCount, extraPrice.Description));
                } else {
                    (( TextView) findViewById(R.id.drop_extras)).append(String.format("(+%d km +%d min)",
                            extraKm, extraHwMins));
                }

                // Recalculates with the updated `ti` so the price fields include the new extras.
                calcPrices(true);
            }});
        dlg.show();
    }

    public void onShowPricebreakDown(android.view.View clicked)
    {
        // Nothing is shown before the first calculation has set `priceBD`.
        if (priceBD == null) return;

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pricebreakdown);
        dialog.setTitle(getString(R.string.pricebreakdown));

        TextView message = (TextView)dialog.findViewById(R.id.dialog_pricebreakdown_message);
        message.setText(priceBD.FullBreakdown);

        Button dialogButton = (Button)dialog.findViewById(R.id.dialog_pricebreakdown_ok);
        dialogButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});
        dialog.show();
    }


    /**
     * Calculates the current prices fromt the existing settings
     * Calculates using EndTimestamp
     * @param reCalculate Calculate again using set TransportInfo
     */
    private void calcPrices(boolean reCalculate)
    {
        // Use the fixed distance from the database when the sub-region
        // json asks for fixed km rates
        if (RegionalManager.getInstance(this).getSubRegionJSON().optBoolean("fixedKmRates"))
        {

            // With "fixedKmRates", the fixed distance comes from rape_piiri_km_link, keyed by
            // worksite number, district tag and the cargobook's koneasemapiiri. With no match it
            // is 0; if the worksite row is missing, DistanceFixed keeps its previous value.
            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero FROM tyonumerot WHERE id=?", new String[] {String.valueOf(spTyonumero.getTag())});
            if (c.moveToFirst())
            {
                String tyonumero = c.getString(c.getColumnIndex("tyonumero"));
                Cursor d = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM rape_piiri_km_link WHERE tyonumero=? AND piirinumero=? AND koneasema=?",
                        new String[] {tyonumero, String.valueOf(spTilaavaPiiri.getTag()),cargobooks[selectedCargobook].koneasemapiiri});

                if (d.moveToFirst())
                {
                    ti.DistanceFixed = d.getFloat(d.getColumnIndex("km"));
                } else {
                    ti.DistanceFixed = 0f;
                }

                d.close();
            }
            c.close();
        }

        // Set bail and wait values to calculation wrt what is written in json

        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("calculateBailIntoWait"))
        {
            // Bail time is folded into wait time: bail 600 s and wait 300 s become wait 900 s and
            // bail 0. Later runs add a zero bail, so repeating this changes nothing.
            ti.WaitHours = new TimeSpan(ti.BailHours.TotalSeconds() +
                    ti.WaitHours.TotalSeconds());
            ti.BailHours = new TimeSpan(0f);
        }

        try {
            if (getIntent().getBooleanExtra("manualOverride", false) == false)
            {
                // Update the what should be the last waypoint time
                ti.EndTime = new Date();
            }

            // The recalculate flag is set on the shared calculator right before getPrice, which
            // always uses distance pricing.
            AppGlobals.PriceCalc.reCalculate = reCalculate;

            priceBD = AppGlobals.PriceCalc.getPrice(ti,
                    PriceCalculator.PricingMethod.Distance, false);
            tvMassPrice.setText(priceBD.MassPart());
            tvWaitPrice.setText(priceBD.WaitingPrice());
            tvWorkPrice.setText(priceBD.HourworkPrice());
            tvContractPrice.setText(priceBD.WorkContractHourPrice());
            tvTotalPrice.setText(priceBD.TotalPrice());
            tvCombinedPrice.setText(priceBD.CarryPart());
            Log.wtf("A3", "PB: " +priceBD);

        }
        catch (PresetNotFoundException pnfe)
        {
            // A missing preset leaves an empty breakdown and asks the user for a preset; choosing
            // one runs calcPrices again.
            priceBD = new PriceBreakdown();
            showPresetChooser();
            return;
        }
        catch (Exception ex)
        {
            priceBD = new PriceBreakdown();
            log.error("calcPrices error " + ex.getMessage(),
                    ex);
            // Every failure is logged, but the error dialog appears only for the first one.
            if (!errorMessageShown)
                ApeAndroid.showDialogOk(R.string.error_title,
                        R.string.error_pricecalc, MassDropSimpleActivity.this);
            errorMessageShown = true;
        }
    }

    /**
     * Tries to find a pettu preset from pricecalculator and ask which of them to use
     */
    private void showPresetChooser()
    {
        // Both lists are appended together for presets with MateriaaliRyhma 3, so a list position
        // in the dialog is also the index into chosenPettuPresets. If reading the price list
        // fails, the dialog opens with whatever was collected.
        final ArrayList<PriceList.PresetEntry> chosenPettuPresets = new ArrayList<PriceList.PresetEntry>();
        final ArrayList<String> matchingPresets = new ArrayList<String>();
        try {

            PriceList pl = PriceCalculator.getInstance().PriceList();
            for (PriceList.PresetEntry pe : pl.GetPresets())
            {
                if (pe.MateriaaliRyhma == 3)
                {
                    Log.d("MDA", "Pettu: " + pe.Id);
                    chosenPettuPresets.add(pe);
                    matchingPresets.add(pe.Desc);
                }
            }
        }
        catch (Exception any) {
            log.error("Preset select fallback failed", any);
        }

        final Dialog dlg = new Dialog(MassDropSimpleActivity.this);
        dlg.setTitle(R.string.choose_pricing_preset_title);
        dlg.setContentView(R.layout.dialog_multicargobook_selection);
        ((TextView)dlg.findViewById(R.id.dialog_multicargobook_exp)).setText(R.string.choose_pricing_preset);
        ListView lv = (ListView) dlg.findViewById(R.id.dialog_multicargobook_lv);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MassDropSimpleActivity.this,
                android.R.layout.simple_list_item_1, android.R.id.text1, matchingPresets);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, final View view,
                                    int viewposition, long id) {
                // The chosen preset's Id becomes the named price, and prices are recalculated
                // without the recalculate flag.
                ti.SelectedNamedPrice = chosenPettuPresets.get(viewposition).Id;
                log.debug("User chose SelectedNamedPrice: " + ti.SelectedNamedPrice);
                calcPrices(false);
                dlg.dismiss();
            }});
        dlg.show();
    }

    /**
     * Toggle buttons fill a compartment with everything left in it when checked, or 0 when
     * unchecked; with either field locked nothing changes.
     */
    public void OnAmountButtonClick(android.view.View clicked)
    {
        if (etFront.isEnabled() == false || etRear.isEnabled() == false) return;
        ToggleButton tb = (ToggleButton) clicked;
        if (clicked.getId() == R.id.massdrop_frontbtn)
        {
            if (tb.isChecked())
                etFront.setText(String.valueOf(ti.CargoLeftFront));
            else
                etFront.setText("0");
        }
        else if (clicked.getId() == R.id.massdrop_rearbtn)
        {
            if (tb.isChecked())
                etRear.setText(String.valueOf(ti.CargoLeftRear));
            else
                etRear.setText("0");
        }
    }
}
