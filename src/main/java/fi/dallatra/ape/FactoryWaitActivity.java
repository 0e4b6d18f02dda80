/*
 * Times a factory wait for one vehicle and turns it into a manual cargobook plus a priced travel
 * report. The driver picks an ordering district, a worksite and a site manager (plus a vehicle
 * type, and in some regions a reason and a booking reference), then starts the timer. A one-second
 * Handler tick redraws the elapsed time, adds up milliseconds spent inside the region's night
 * window, and stops the wait by itself when a cargobook is awaiting. OnStopClicked then builds the
 * cargobook, splits the wait into bail and paid time, prices it and sends both records. The tick,
 * start and stop share started, waitStartTimestamp, waitTimeElapsed, lastUpdateTime, nightTime and
 * bailValue, and region JSON flags such as FactoryWaitNew choose between two validation and
 * reporting flows.
 */
package fi.dallatra.ape;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.vehicletype.VehicleType;
import fi.dallatra.ape.vehicletype.VehicleTypeAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class FactoryWaitActivity extends SQLiteSelectBaseActivity {

    private TextView spTilaavaPiiri, spTyonumero, spTyonjohtaja, tvTimer;
    private static final String TILAAVA_PIIRI = "FactoryWaitTilaavaPiiri";
    private static final String TILAAVA_PIIRI_TEXT = "FactoryWaitTilaavaPiiriText";
    private static final String TYOMAA = "FactoryWaitTyomaa";
    private static final String TYOMAA_TEXT = "FactoryWaitTyomaaText";

    private static final String TYONJOHTAJA = "FactoryWaitTyonjohtaja";
    private static final String TYONJOHTAJA_TEXT = "FactoryWaitTyonjohtajaText";

    private Logger log;
    private CargoBook cargoBook;
    private TransportInfo transportInfo = new TransportInfo();
    /**
     * Car and short user ids for the session, read once in onCreate and copied into the cargobook
     * id and the travel report.
     */
    private int my_carId = 0;
    private int my_driverId = 0;
    /**
     * True between OnStartClicked and OnStopClicked; the tick only redraws the timer while this is
     * set, and a stop without it only cancels.
     */
    private boolean started = false;
    /**
     * Wall-clock millis when the timer was started; the shown wait is now minus this plus
     * waitTimeElapsed.
     */
    private long waitStartTimestamp = 0;
    /**
     * Millis of the previous tick, so each tick adds only the time since the last one to nightTime
     * or waitTimeElapsed; 0 means no tick has run yet.
     */
    private long lastUpdateTime = 0;

    /**
     * Wait millis carried in through the "timeElapsed" intent extra (or added in debug mode),
     * counted on top of the live timer.
     */
    private long waitTimeElapsed = 0;
    /**
     * Minutes of the wait billed as bail rather than as paid waiting, chosen from the region JSON
     * by vehicle type; a type other than 0, 1 or 2 keeps the earlier value, 0 at first.
     */
    private int bailValue = 0;

    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private static final String SP_FILE = "FactoryWait";

    private Spinner vehicleType;
    private ArrayList<VehicleType> vehicleTypes;

    /**
     * Alternate district and worksite codes filled by resolveDanishValues; when FactoryWaitNew is
     * on and they are non-empty they replace the picked values in the cargobook.
     */
    private String danishTilaavaPiiri = "";
    private String danishWorksite = "";

    private Spinner reasonEdit;
    private TextView reasonLabel;

    /**
     * Night-window wait in milliseconds, seeded from the "nightTime" intent extra and turned into
     * seconds only when the report is built.
     */
    private float nightTime = 0;

    private TextView referenceLabel;
    private EditText referenceEdit;
    private Button referenceOk;

    //repeating timer routine
    private Handler bgHandler;
    private Runnable bgRunnable;
    /**
     * Starts the repeating one-second tick; it reposts itself at the end of each run and only
     * stops when onDestroy or OnStopClicked removes the callbacks or it auto-stops.
     */
    private void createBgHandler() {
        bgHandler = new Handler();
        bgRunnable = new Runnable() {
            @Override
            public void run() {
                // Close and ack the wait if a cargobook arrives meanwhile
                if (AppGlobals.Comm(getApplicationContext()).nextCargobookIsAwaiting()) {
                    log.info("Cargobook received - auto-closing.");
                    OnStopClicked(null);
                    return;
                }
                if (started) {
                    // Total shown wait in seconds, e.g. started 120000 ms ago with 60000 ms
                    // carried in gives 180 s.
                    TimeSpan wt = new TimeSpan((System.currentTimeMillis() - waitStartTimestamp + waitTimeElapsed) / 1000.0f);

                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeStart")) {
                    // The first tick has no previous time, so it starts the interval here and adds
                    // nothing.
                    if (lastUpdateTime == 0) {
                        lastUpdateTime = System.currentTimeMillis();
                    }

                    // The night window wraps midnight, so either test is enough; with
                    // nightTimeStart 22 and nightTimeEnd 6, hour 23 and hour 3 both count, hour 12
                    // does not.
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeStart") || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeEnd")) {
                        //Jos vaihe on enemmän tai yhtä suuri kuin bail value
                        if (wt.TotalMinutes() >= bailValue || RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime")) {

                            // Adds the millis since the previous tick, about 1000 per run, so
                            // nightTime stays in milliseconds.
                            nightTime = nightTime + (System.currentTimeMillis() - lastUpdateTime);


                        }
                    }
                        // Moved forward on every tick, night or not, so a later night tick never
                        // claims the daytime gap before it.
                        lastUpdateTime = System.currentTimeMillis();
                    }

                    Log.wtf("nighttime", "nighttime: " + nightTime);
                    Log.wtf("nighttime", "elapsed: " + waitTimeElapsed);

                    //SHOW WAIT TIME (Elapsed + paused)
                    tvTimer.setText(wt.toStringDisplay());
                }
                else
                if (waitTimeElapsed > 0) {
                    // Before Start, a carried-in wait keeps growing each second so time spent on
                    // this screen is not lost.
                    if (lastUpdateTime == 0) lastUpdateTime = System.currentTimeMillis();;

                    Log.wtf("nighttime", "waitTimeElapsed 2: " + waitTimeElapsed);
                        waitTimeElapsed = waitTimeElapsed + (System.currentTimeMillis() - lastUpdateTime);

                        Log.wtf("nighttime", "waitTimeElapsed after 2: " + waitTimeElapsed);


                            // Same wrap-around night test as above; here the threshold is always
                            // the FactoryWaitPnuppi minutes, whatever vehicle type is picked.
                            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeStart") && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeStart") || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeEnd"))) {
                                // waitTimeElapsed is in millis and the threshold in minutes, so
                                // both sides are made seconds, e.g. 30 minutes needs
                                // waitTimeElapsed of at least 1800000.
                                if (waitTimeElapsed / 1000 >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("FactoryWaitPnuppi") * 60) {
                                    nightTime = nightTime + (System.currentTimeMillis() - lastUpdateTime);
                                }
                            }


                    lastUpdateTime = System.currentTimeMillis();
                }
                // Reposts itself; any earlier return in run() ends the loop for good.
                bgHandler.postDelayed(this, 1000);
            }
        };
        // The first run comes one second after creation, not at once.
        bgHandler.postDelayed(bgRunnable, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_wait);

        log = Logger.getLogger("FactoryWaitActivity");
        spTilaavaPiiri = (TextView) findViewById(R.id.factorywait_tilaavapiiri);
        spTyonumero = (TextView) findViewById(R.id.factorywait_tyonumero);
        spTyonjohtaja = (TextView) findViewById(R.id.factorywait_tyonjohtaja);
        tvTimer = (TextView) findViewById(R.id.factorywait_elapsedtime);

            vehicleType = (Spinner) findViewById(R.id.factorywait_vehicletype);

            reasonLabel = findViewById(R.id.factorywait_reason_label);
            reasonEdit = findViewById(R.id.factorywait_reason_edit);

        referenceLabel = findViewById(R.id.factorywait_reference_label);
        referenceEdit = findViewById(R.id.factorywait_reference_edit);
        referenceOk= findViewById(R.id.factorywait_reference_ok);

            // Index 0 is the "choose" placeholder; OnStopClicked treats a position above 0 as a
            // real reason, so its order must match the positions sent in the "reason" extra.
            String[] reasons = new String[6];
            reasons[0] = "Vælg";
            reasons[1] = "Kø på fabrik";
            reasons[2] = "Nedbrud på fabrik";
            reasons[3] = "Asfalt ikke produceret";
            reasons[4] = "Efter aftale med formand Ventetid";
            reasons[5] = "Asfalt ikke bestilt";

            ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, reasons);
            reasonEdit.setAdapter(reasonAdapter);

            // With FactoryWaitNew the reason picker is shown and the worksite row is hidden, since
            // the worksite is then taken from resolveDanishValues.
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                reasonLabel.setVisibility(View.VISIBLE);
                reasonEdit.setVisibility(View.VISIBLE);

                // A preset reason from the caller is only applied when it is above 0, leaving the
                // placeholder otherwise.
                if (getIntent().getIntExtra("reason", 0) > 0) {
                    reasonEdit.setSelection(getIntent().getIntExtra("reason", 0));
                }

                findViewById(R.id.textView7).setVisibility(View.GONE);
                spTyonumero.setVisibility(View.GONE);
            }

            // The reference number persists across screens in app preferences along with an
            // approved flag; Stop by the user is refused until that flag is true.
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")) {
                referenceLabel.setVisibility(View.VISIBLE);
                referenceEdit.setVisibility(View.VISIBLE);

                referenceEdit.setText(AppGlobals.appPrefs(getApplicationContext()).getString("previous_reference_number", ""));

                // A number approved earlier keeps the black border that marks it as accepted.
                if (AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)) {
                    referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
                }

                referenceEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Any edit drops the approval and saves the new text straight away, so the
                        // red border shows the number must be confirmed again with OK.
                        AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
                        AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", charSequence.toString()).apply();
                        referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                referenceOk.setVisibility(View.VISIBLE);
                referenceOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field can never be approved, so Stop stays blocked until some
                        // text is entered and confirmed.
                        if (!referenceEdit.getText().toString().isEmpty()) {
                            referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
                            AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", true).apply();
                        }
                    }
                });
            }

        // Keeps both the store and one editor; OnStartClicked writes through the editor and
        // onCreate reads through prefs.
        editor = (prefs = getSharedPreferences(SP_FILE, MODE_PRIVATE)).edit();

        if (my_carId == 0) {
            my_carId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId;
            my_driverId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId;
        }

        // Fixed settings for this trip type: hour work only, sector KY, travel type 0, all passed
        // on to the pricing and the report.
        transportInfo.HourworkOnly = true;
        transportInfo.Sector = "KY";
        transportInfo.TravelType = 0;
        // Choosing a district clears and rebinds the worksite and manager lists for it, then
        // prefills any that has a single option.
        bindTilaavaPiiriListView(spTilaavaPiiri, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView tv, String tag, String text) {
                spTyonumero.setTag(null);
                spTyonjohtaja.setTag(null);
                spTyonumero.setText(""); spTyonjohtaja.setText("");
                bindTyonumeroListView(spTyonumero, tag, null);
                bindTyonjohtajaListView(spTyonjohtaja, tag);
                checkAndSetIfOnlyOneSelectable(tag);
            }
        });

        //set timer to keep elapsed wait time
        waitTimeElapsed = getIntent().getLongExtra("timeElapsed", 0);
        // Carries over night time already counted elsewhere, in the same millisecond unit as the
        // tick uses.
        nightTime = getIntent().getFloatExtra("nightTime", 0);

        bindTyonumeroListView(spTyonumero, "", null);
        bindTyonjohtajaListView(spTyonjohtaja, "");

        // Restore previous stored values

        if (getIntent().getIntExtra("piiri", 0) > 0) {

            // Looks the incoming district up by number; if it is not found the picker is cleared
            // rather than showing a bare number.
            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM piirit WHERE piirinumero=?", new String[]{String.valueOf(getIntent().getIntExtra("piiri", 0))});

            if (c.moveToFirst() && c.getCount() > 0) {
                spTilaavaPiiri.setTag(String.valueOf(getIntent().getIntExtra("piiri", 0)));
                spTilaavaPiiri.setText(c.getString(c.getColumnIndex("piirinimi")));
            } else {
                spTilaavaPiiri.setTag(null);
                spTilaavaPiiri.setText("");
            }
            c.close();

            // Stored worksite and manager belong to the last saved district, so they are restored
            // only when it matches the incoming one; checkAndSetIfOnlyOneSelectable runs first and
            // the stored values then overwrite its prefill.
            if (String.valueOf(getIntent().getIntExtra("piiri", 0)).equals(prefs.getString(TILAAVA_PIIRI, ""))) {
                checkAndSetIfOnlyOneSelectable(String.valueOf(getIntent().getIntExtra("piiri", 0)));
                spTyonumero.setText(prefs.getString(TYOMAA_TEXT, ""));
                spTyonumero.setTag(prefs.getString(TYOMAA, null));

                spTyonjohtaja.setText(prefs.getString(TYONJOHTAJA_TEXT, ""));
                spTyonjohtaja.setTag(prefs.getString(TYONJOHTAJA, null));
            } else {
                spTyonumero.setTag(null);
                spTyonjohtaja.setTag(null);
                spTyonumero.setText(""); spTyonjohtaja.setText("");
                checkAndSetIfOnlyOneSelectable(String.valueOf(getIntent().getIntExtra("piiri", 0)));
            }
        } else {
            // Without a district extra the last saved selection is restored as is; a tag of null
            // marks a field as not chosen.
            spTilaavaPiiri.setText(prefs.getString(TILAAVA_PIIRI_TEXT, ""));
            spTilaavaPiiri.setTag(prefs.getString(TILAAVA_PIIRI, null));

            spTyonumero.setText(prefs.getString(TYOMAA_TEXT, ""));
            spTyonumero.setTag(prefs.getString(TYOMAA, null));

            spTyonjohtaja.setText(prefs.getString(TYONJOHTAJA_TEXT, ""));
            spTyonjohtaja.setTag(prefs.getString(TYONJOHTAJA, null));
        }

        createBgHandler();

        // Rebinds the worksite and manager lists to the restored district so the pickers filter by
        // it, and works out the alternate codes for it.
        if (spTilaavaPiiri.getTag() != null) {
            bindTyonumeroListView(spTyonumero, spTilaavaPiiri.getTag().toString(), null);
            bindTyonjohtajaListView(spTyonjohtaja, spTilaavaPiiri.getTag().toString());
            resolveDanishValues(spTilaavaPiiri.getTag().toString());
        }

        setVehicleTypes();

        //Get relevant bail minutes

        if (transportInfo.VehicleType == 0) {
            // Picks the bail minutes for the current vehicle type; the spinner listener picks
            // again once a selection is delivered, so both places use the same three keys.
            bailValue = RegionalManager.getInstance(this).getSubRegionJSON().optInt("FactoryWaitPnuppi");
        } else if (transportInfo.VehicleType == 1) {
            bailValue = RegionalManager.getInstance(this).getSubRegionJSON().optInt("FactoryWaitPrekka");
        } else if (transportInfo.VehicleType == 2) {
            bailValue = RegionalManager.getInstance(this).getSubRegionJSON().optInt("FactoryWaitPkasetti");
        }

        Log.wtf("bailtest", "bail minutes: " + bailValue);


        // A caller that sends a district and a carried-over wait under FactoryWaitNew resumes the
        // timer at once; the null view skips the selection check in OnStartClicked.
        if (getIntent().getIntExtra("piiri", 0) > 0 && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew") && getIntent().getLongExtra("timeElapsed", 0) > 0) {
            OnStartClicked(null);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hourwork, menu);
        super.onCreateOptionsMenu(menu);
        // Set after the superclass call, which the menu item relies on being ready.
        cargobookListItem.setVisible(true); // activate cargobook checker in the menu
        return true;
    }

    @Override
    public void onDestroy() {
        if (bgHandler != null) {
            // Stops the self-reposting tick so it does not run against a destroyed activity.
            bgHandler.removeCallbacks(bgRunnable);
        }
        super.onDestroy();
    }

    private void setVehicleTypes() {
        vehicleTypes = VehicleType.getVehicleTypes(getApplicationContext());
        VehicleTypeAdapter cAdapter = new VehicleTypeAdapter(this, R.layout.spinner_item_pricelist, vehicleTypes);
        @SuppressWarnings("unchecked") final Spinner sAdapter = vehicleType;
        sAdapter.setAdapter(cAdapter);
        sAdapter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Each pick updates the preset name and vehicle type that pricing and the report
                // read, and the bail minutes with them.
                transportInfo.SelectedNamedPrice = vehicleTypes.get(position).presetId.trim();
                transportInfo.VehicleType = vehicleTypes.get(position).vehicleType;

                if (transportInfo.VehicleType == 0) {
                    bailValue = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("FactoryWaitPnuppi");
                } else if (transportInfo.VehicleType == 1) {
                    bailValue = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("FactoryWaitPrekka");
                } else if (transportInfo.VehicleType == 2) {
                    bailValue = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("FactoryWaitPkasetti");
                }

                // Under FactoryWaitNew the chosen preset is shared through app preferences.
                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                    AppGlobals.appPrefs(getApplicationContext()).edit().putString("SelectedNamedPrice", transportInfo.SelectedNamedPrice).apply();
                }

                Log.wtf("presettest", "preset name / vehicletype: " + transportInfo.SelectedNamedPrice + ", " + transportInfo.VehicleType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts on the last used vehicle type, which fires the listener above.
        sAdapter.setSelection(VehicleType.getLastVehicleType(vehicleTypes, getApplicationContext()));
    }

    /**
     * Ends the wait: with a running timer it sends a cargobook, prices the wait, sends a travel
     * event and acks the cargobook, then finishes with RESULT_OK; with no running timer it
     * finishes with RESULT_CANCELED.
     */
    public void OnStopClicked(View v) {

        // Only a press of the button (non-null view) is held back by an unapproved booking
        // reference; the automatic stop from the tick always goes through.
        if (v != null && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")) {
            if (!AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)) {
                Toast.makeText(this, getString(R.string.input_booking_reference_number), Toast.LENGTH_LONG).show();
                return;
            }
        }

        Calendar now = new GregorianCalendar();
        // Stops the tick before the work below so it cannot call this method a second time.
        bgHandler.removeCallbacks(bgRunnable);

        if (started) {
            try {
                started = false;

                if (waitStartTimestamp == 0) waitStartTimestamp = System.currentTimeMillis();   // In case of some mishap, use current timestamp

                // Final wait in seconds; waitTimeElapsed is cleared after use so it is not counted
                // again.
                TimeSpan wt = new TimeSpan((System.currentTimeMillis() - waitStartTimestamp + waitTimeElapsed) / 1000.0f);
                waitTimeElapsed = 0;

                // Send the cargobook
                CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
                // A manually built cargobook with a generated id; the weight and scale fields stay
                // empty or zero because nothing is weighed for a wait.
                CargoBook cb = new CargoBook(true, false);
                cb.id = CargoBook.generateManualId(my_carId, false, false);
                cb.aika = now.getTime();
                cb.autotyyppi = transportInfo.VehicleType;
                cb.ce_todistusnumero = "";
                cb.koneasemapiiri = "";
                cb.massanimi = "";
                cb.massatunnus = "";
                cb.materiaaliryhma = 1;     // Asfaltti
                cb.nettopainon = 0;
                cb.nettopainop = 0;
                cb.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
                // String.valueOf turns a missing tag into the text "null" rather than failing.
                cb.tilaavapiiri = String.valueOf(spTilaavaPiiri.getTag());
                cb.tyonumero = String.valueOf(spTyonumero.getTag());

                // Under FactoryWaitNew the alternate district and worksite codes win whenever
                // resolveDanishValues produced them.
                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                    if (danishTilaavaPiiri != null && !danishTilaavaPiiri.isEmpty()) {
                        cb.tilaavapiiri = danishTilaavaPiiri;
                    }

                    if (danishWorksite != null && !danishWorksite.isEmpty()) {
                        cb.tyonumero = danishWorksite;
                    }
                }

                cb.tyonjohtajanumero = String.valueOf(spTyonjohtaja.getTag());
                cb.vaakanro = "";
                cb.vaakatilnro = "";
                cb.vaakausaikaleima = now.getTime();
                // The production season is the current year as text, and it is also used to find
                // the worksite and to ack.
                cb.tuotantokausi = String.valueOf(now.get(Calendar.YEAR));
                // Looks up the worksite record for season, district and worksite, giving its id,
                // price list sector and name.
                CargoBookManager.TyonumeroEntry tnEntry = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
                cb.tyonumeroID = tnEntry.ID;
                cb.hinnastosektori = tnEntry.Sektori;
                cb.tyomaaNimi = tnEntry.TyoNimi;

               AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

                // Calculate price
                transportInfo.WaitHours = wt;
                // nightTime is held in millis; the report wants seconds.
                transportInfo.nightTime = nightTime / 1000;

                transportInfo.BailHours = new TimeSpan(0.0f);
                // Splits the wait into bail and paid time: for a 45 minute wait and 30 bail
                // minutes, BailHours is min(45, 30) = 30 and WaitHours becomes 45 - 30 = 15
                // minutes.
                transportInfo.BailHours.addMinutes(Math.min(transportInfo.WaitHours.TotalMinutes(), bailValue));
                transportInfo.WaitHours.addMinutes(-bailValue);

                // A wait shorter than the bail, e.g. 20 minutes with 30 bail minutes, would go to
                // -10, so it is reset to zero.
                if (transportInfo.WaitHours.TotalSeconds() < 0) transportInfo.WaitHours =
                new TimeSpan(0.0f);

                if (transportInfo.nightTime < 0) transportInfo.nightTime = 0;

                transportInfo.EndTime = now.getTime();

                ShiftState shs = ShiftStatistics.getInstance(this).getShiftInfo();
                // Shift statistics count only the paid part of the wait, not the bail minutes.
                shs.totalWait += transportInfo.WaitHours.TotalSeconds();

                // Get the price breakdown
                PriceCalculator pc = PriceCalculator.getInstance();
                pc.reCalculate = false;
                // Priced by time with the wait fields set above; the result feeds the travel
                // report.
                PriceBreakdown bd = pc.getPrice(transportInfo, PriceCalculator.PricingMethod.Time, false);
                log.info(String.format("Total price: %.2f", bd.WaitingPrice));

                // Send raport up to base - wait time only
                RapeTravel tr = new RapeTravel(cb.id, transportInfo.DepartTime, transportInfo.EndTime, getApplicationContext());
                tr.setBailTime((int) transportInfo.BailHours.TotalSeconds());
                tr.setCarId(my_carId);
                tr.setCarType(transportInfo.VehicleType);


                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                    // Under FactoryWaitNew the comment gets the chosen reason; with no reason but
                    // paid wait it notes the driver gave none, and a wait fully inside the bail
                    // gets the plain label.
                    if (reasonEdit.getSelectedItemPosition() > 0) {
                        tr.setComment(getString(R.string.factory_wait) + " / " + reasonEdit.getSelectedItem().toString());
                    }
                    else if (transportInfo.WaitHours.TotalSeconds() > 0) {
                        tr.setComment(getString(R.string.factory_wait) + " / " + getString(R.string.driver_didnt_input_reason));
                    }
                    else {
                        tr.setComment(getString(R.string.factory_wait));
                    }

              } else {
                    tr.setComment(getString(R.string.factory_wait));
                }

                tr.setDriverId(my_driverId);
                tr.setDroppedCargounits(0);
                tr.setDroppedMassFront(0);
                tr.setDroppedMassRear(0);
                tr.setMassTotalOnboard(0);
                tr.setOrigin(cb.tuotantokausi);
                tr.setPrices(bd);
                tr.setPricingMethod(bd.RateUnit);
                tr.setSector(transportInfo.Sector);
                // Stop position comes from the last coordinates held by the location service.
                tr.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                tr.setTravelType(transportInfo.TravelType);
                tr.setTripDistance(0);
                tr.setTripDistanceSiirtoajo(0);
                tr.setTripTime(0);
                tr.setTripTimeS(0);
                tr.setTyonjohtajaNumero(String.valueOf(spTyonjohtaja.getTag()));
                tr.setTyonumeroId(String.valueOf(cb.tyonumeroID));
                // Wait and night times are sent as whole seconds; the casts drop the fraction.
                tr.setWaitTime((int) transportInfo.WaitHours.TotalSeconds(), 0);
                tr.setWorkTime(0, 0);
                tr.setNightTime((int) transportInfo.nightTime);
                tr.setSelectedPreset(transportInfo.SelectedNamedPrice);

                tr.setPriceBreakdown(bd.FullBreakdown);

                AppGlobals.Comm(getApplicationContext()).sendTravelEvent(tr);

                // Marks the cargobook completed once its travel event is sent.
                AppGlobals.Comm(getApplicationContext()).AckCargobook(cb.id, cb.tuotantokausi, ApeComm.CARGOBOOKSTATE_Completed, false);

            } catch (Exception ex) {
                log.error("OnStopClicked", ex);
            }

            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Starts the wait: checks the selection, saves it, reports the client status, records the
     * first trip start and stamps waitStartTimestamp, which the tick then reads.
     */
    public void OnStartClicked(View v) {

        // The old flow needs district, worksite and manager; FactoryWaitNew needs only district
        // and manager, and only when started by a button press.
        if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
            // Check if all values are set
            if (spTilaavaPiiri.getTag() == null || spTyonjohtaja.getTag() == null || spTyonumero.getTag() == null) {
                ApeAndroid.showDialogOk(R.string.fill_targetdetails_title, R.string.fill_targetdetails, this);
                return;
            }
        } else {
            if (v != null) {
                if (spTilaavaPiiri.getTag() == null || spTyonjohtaja.getTag() == null) {
                    ApeAndroid.showDialogOk(R.string.fill_targetdetails_title, R.string.fill_targetdetails, this);
                    return;
                }
            }
        }

        // Save all the data for later use

        if (spTilaavaPiiri.getTag() != null) {
            editor.putString(TILAAVA_PIIRI_TEXT, spTilaavaPiiri.getText().toString());
            editor.putString(TILAAVA_PIIRI, String.valueOf(spTilaavaPiiri.getTag()));
        } else {
            editor.remove(TILAAVA_PIIRI);
            editor.remove(TILAAVA_PIIRI_TEXT);
        }
        if (spTyonumero.getTag() != null) {
            editor.putString(TYOMAA_TEXT, spTyonumero.getText().toString());
            editor.putString(TYOMAA, String.valueOf(spTyonumero.getTag()));
        } else {
            editor.remove(TYOMAA);
            editor.remove(TYOMAA_TEXT);
        }
        if (spTyonjohtaja.getTag() != null) {
            editor.putString(TYONJOHTAJA_TEXT, spTyonjohtaja.getText().toString());
            editor.putString(TYONJOHTAJA, String.valueOf(spTyonjohtaja.getTag()));
        } else {
            editor.remove(TYONJOHTAJA);
            editor.remove(TYONJOHTAJA_TEXT);
        }

        // commit writes synchronously, so the values are stored before the timer starts.
        editor.commit();

        // Notify the control center
        try {
            // The status is set to 3 only when it is not already 3, passing the worksite and
            // manager ids or empty text when unset.
            if (AppGlobals.Comm(getApplicationContext()).getClientStatus() != 3) {


                AppGlobals.Comm(getApplicationContext()).setClientStatus(3,
                        spTyonumero.getTag() != null ? spTyonumero.getTag().toString() : "", 0, "",
                        spTyonjohtaja.getTag() != null ? spTyonjohtaja.getTag().toString() : "", "", "");

            }
        } catch (ApeCommException e) {
            e.printStackTrace();
        }

	    // Store first trip time - for shift statistics
        if (ShiftStatistics.getInstance(this).getShiftInfo().shiftFirstTripStartTime == null)
            ShiftStatistics.getInstance(this).getShiftInfo().shiftFirstTripStartTime = new Date();

        waitStartTimestamp = System.currentTimeMillis();

        //increase timer with one minute if timer is pressed, debug mode must be active
        if (AppGlobals.Conf.optBoolean("debugMode")) {
            tvTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    waitTimeElapsed = waitTimeElapsed + 60000;

                    if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeStart")) {

                        if ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeStart") || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeEnd"))) {

                            if (waitTimeElapsed / 1000 >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("FactoryWaitPnuppi") * 60) {
                                nightTime = nightTime + 1000 * 60;
                            }
                        }

                    }
                }
            });
        }
        started = true;

        Calendar departTime = Calendar.getInstance();
        // Moves the departure back by the carried-over wait, e.g. 600000 ms puts DepartTime ten
        // minutes before now.
        if (waitTimeElapsed > 0) {
            departTime.setTimeInMillis(departTime.getTimeInMillis() - waitTimeElapsed);
        }

        transportInfo.DepartTime = new Date(departTime.getTimeInMillis());
        log.info("Factory wait started at " + transportInfo.DepartTime);


        // disable the start button
        findViewById(R.id.factorywait_start).setEnabled(false);

        TextView tv = (TextView) findViewById(R.id.factorywait_starttime);
        tv.setText(getString(R.string.factorywait_starttime, ApeFormat.clockFormat().format(new Date(waitStartTimestamp))));
    }

    /**
     * Prefills the worksite (old flow) and the site manager when the district has exactly one;
     * zero or several clears the field so the driver must choose. Under FactoryWaitNew it fills
     * the alternate codes instead of the worksite.
     */
    private void checkAndSetIfOnlyOneSelectable(String tag) {
        // Only set site number if there is only one available
        if (!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {

            // Only worksites not marked 'D' whose production season covers the current local time
            // are counted.
            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tyonumero, nimi FROM tyonumerot tn " +
                    "LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero" +
                    " WHERE piirinumero=? " +
                    "AND tn.tapahtumakoodi<>'D' " +
                    "AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu " +
                    "ORDER BY tyonumero ASC", new String[]{tag});

            if (c.moveToFirst() && c.getCount() == 1) {
                spTyonumero.setTag(c.getString(c.getColumnIndex("tyonumero")));
                spTyonumero.setText(c.getString(c.getColumnIndex("nimi")));
            } else {
                spTyonumero.setTag(null);
                spTyonumero.setText("");
            }

            c.close();
        }
        else {
            resolveDanishValues(tag);
        }
        // Only set a worksite manager if there is only one
        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi" +
                " FROM tyonjohtajat tj,tyonjohtajan_piirit tjp " +
                "WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero " +
                "AND tjp.piirinumero=? " +
                "AND tj.tapahtumakoodi<>'D' " +
                "GROUP BY tj.tyonjohtajanumero " +
                "ORDER BY tj.tyonjohtajanumero ASC", new String[]{tag});

        if (c.moveToFirst() && c.getCount() == 1) {
            spTyonjohtaja.setTag(c.getString(c.getColumnIndex("tyonjohtajanumero")));
            spTyonjohtaja.setText(c.getString(c.getColumnIndex("tyonjohtajanimi")));
            Log.wtf("tyonjohtaja", "set to something");
        } else {
            spTyonjohtaja.setTag(null);
            spTyonjohtaja.setText("");
            Log.wtf("tyonjohtaja", "set to null");
        }

        c.close();
    }

    /**
     * Builds the alternate district by inserting "1" after the first two characters, e.g. "8512"
     * becomes "85112"; a tag shorter than two characters throws StringIndexOutOfBoundsException.
     */
    private void resolveDanishValues(String tag) {

        StringBuilder sb = new StringBuilder(tag);
        sb.insert(2, 1);
        danishTilaavaPiiri = sb.toString();

        // Only the listed district codes map to a worksite; any other keeps the previous
        // danishWorksite, empty at first.
        switch (tag) {
            case "8512":
                danishWorksite = "60121";
                break;
            case "8513":
                danishWorksite = "60131";
                break;
            case "8522":
                danishWorksite = "60221";
                break;
            case "8524":
                danishWorksite = "60241";
                break;
            case "8532":
                danishWorksite = "60327";
                break;
            case "8542":
                danishWorksite = "60421";
                break;
            case "8544":
                danishWorksite = "60441";
                break;
        }

        CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
        // Looks up the alternate worksite for the current year's season.
        cbm.getWorksiteID(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),danishTilaavaPiiri,danishWorksite);
    }
}
