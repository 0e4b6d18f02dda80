package fi.dallatra.ape;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import java.io.IOException;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Main screen. A one-second background tick updates the wait timers, car type times, hour warranty
 * times and cargobook prompts.
 */
public class MainActivity extends SQLiteSelectBaseActivity {

    private Logger log;

    // Flag indicating whether the app is a debug version
    private boolean isDebug;

    //Variables for background timer
    private long lastUpdateTime;
    /**
     * Compared against lastUpdateTime to limit hour warranty file writes to one per minute.
     */
    private long lastShiftSaveTime; // Hour warranty saving
    /**
     * True while a new cargobook is being offered. It blocks both new cargobook handling and
     * factory wait accumulation.
     */
    private boolean processingCargobook;

    //Factory wait
    private long factoryWaitNewElapsed;
    /**
     * Milliseconds, scaled 60x in debug mode like factoryWaitNewElapsed.
     */
    private float nightTime;
    /**
     * Milliseconds. It is sent only above 60000.
     */
    private long nightTimeEmpty;
    private int factoryWaitNewRegion;
    /**
     * While true, factoryWaitNewElapsed grows each tick. It is cleared when a reason is chosen or
     * an unfinished trip is continued.
     */
    private boolean factoryWaitNewRunning;
    private Dialog factoryWaitReasonDialog;

    /**
     * New cargobooks are handled only while this is true.
     */
    private boolean active;

    //OV
    private TextView ovText;
    private AlertDialog denmarkUnfinishedDialog;

    //Options button toggles
    private ToggleButton waitButton;
    private ToggleButton ovButton;
    private ToggleButton frontToggle;
    private ToggleButton rearToggle;
    private ToggleButton combinationToggle;

    private Button hourWarrantyButton;
    private ValueAnimator shiftColorAnimation;
    private Drawable hourWarrantyButtonBG;

    private Handler bgHandler;
    private Runnable bgRunnable;
    private TextView tvFactoryWait;

    /**
     * The Handler is bound to the calling thread's looper. The runnable runs there and updates
     * views directly.
     */
    private void createBgHandler() {
        bgHandler = new Handler();

        bgRunnable = new Runnable() {
            @Override
            public void run() {
                bgTimer();

                // -------------------------------------------------- OPTIONS BUTTONS ---------------------------------------------------

                //Calculate time elapsed for OV-wait
                if (ovButton.isChecked() && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("OmavastuuOdotus")) {
                    // ovTime is stored in seconds as a float. A 1000 ms tick adds 1.0.
                    float ovTime = AppGlobals.appPrefs(getApplicationContext()).getFloat("ovTime", 0), timeElapsed = System.currentTimeMillis() - lastUpdateTime;
                    ovTime += (float) timeElapsed / 1000;

                    AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("ovTime", ovTime).apply();
                    ovText.setText(TimeSpan.FromSeconds(ovTime).toStringDisplay());
                    ovText.setTypeface(null, Typeface.BOLD_ITALIC);
                } else if (waitButton.isChecked() && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("OdotusnappiMain")) {
                    ShiftState shiftInfo = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo();
                    long timeElapsed = System.currentTimeMillis() - lastUpdateTime;
                    // Integer division: a 1999 ms tick adds 1 s to totalWait. totalShiftNightTime
                    // below uses float division and keeps the fraction.
                    shiftInfo.totalWait += timeElapsed / 1000;
                    if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeStart") && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeEnd")) {
                        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        // The night window wraps midnight, hence OR. With start 22 and end 6,
                        // hours 22, 23 and 0 to 5 count.
                        if (currentHour >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeStart") || currentHour < RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeEnd")) {
                            ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalShiftNightTime += (timeElapsed) / 1000f;
                        }
                    }
                    ovText.setText(TimeSpan.FromSeconds(ShiftStatistics.getInstance(MainActivity.this).getShiftInfo().totalWait).toStringDisplay());
                    ovText.setTypeface(null, Typeface.BOLD_ITALIC);
                } else {
                    ovText.setTypeface(null, Typeface.NORMAL);
                }

                //Calculate car type times
                if (RegionalManager.getInstance(MainActivity.this).getSubRegionJSON().optBoolean("EnableMainCarTypeCalculations")) {
                    calculateCarTypeTimes();
                }

                //Calculate time elapsed for factory wait
                if (factoryWaitNewRunning && !processingCargobook) {
                    // In debug mode one real second adds 60000 ms, so the 15 minute reason dialog
                    // appears after 15 real seconds.
                    if (AppGlobals.Conf.optBoolean("debugMode")) {
                        // Debug mode: time runs 60x faster
                        factoryWaitNewElapsed += (System.currentTimeMillis() - lastUpdateTime) * 60;
                    } else {
                        factoryWaitNewElapsed += System.currentTimeMillis() - lastUpdateTime;
                    }
                    // Only nightTimeStart is checked for presence here. A missing nightTimeEnd
                    // reads as 0 through optInt, which leaves just hour >= start.
                    if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeStart") && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeStart") || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeEnd"))) {
                        // Night time starts counting once the wait reaches FactoryWaitPnuppi
                        // minutes. For example, 30 gives 1800 s. With CalculateEmptyNighttime it
                        // counts from the start.
                        if (factoryWaitNewElapsed / 1000 >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("FactoryWaitPnuppi") * 60 || RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime")) {
                            if (AppGlobals.Conf.optBoolean("debugMode")) {
                                // Debug mode: time runs 60x faster
                                nightTime += (System.currentTimeMillis() - lastUpdateTime) * 60;
                            } else {
                                nightTime += System.currentTimeMillis() - lastUpdateTime;
                            }
                        }
                    }

                    Log.wtf("nightTime", "nightTime: " + nightTime + "");
                    tvFactoryWait.setText(new TimeSpan(factoryWaitNewElapsed / 1000).toStringDisplay());
                } else {
                    tvFactoryWait.setText("");
                }

                // 60 * 15 = 900 s. This check does not depend on factoryWaitNewRunning. The
                // isShowing guard keeps a single dialog while the elapsed value stays at or above
                // the limit until OK resets it.
                if (factoryWaitNewElapsed / 1000 >= 60 * 15 && (factoryWaitReasonDialog == null || !factoryWaitReasonDialog.isShowing())) {
                    //show dialog

                    factoryWaitReasonDialog = new Dialog(MainActivity.this);
                    factoryWaitReasonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    factoryWaitReasonDialog.setContentView(R.layout.dialog_factorywait_reason);
                    // Not cancelable, so the only way out is choosing a reason and pressing OK.
                    factoryWaitReasonDialog.setCancelable(false);

                    final Button buttonOk = (Button) factoryWaitReasonDialog.findViewById(R.id.button22);
                    final Spinner spinner = (Spinner) factoryWaitReasonDialog.findViewById(R.id.wait_reason_spinner);

                    final String[] colors = {"Vælg", "Kø på fabrik", "Nedbrud på fabrik", "Asfalt ikke produceret", "Efter aftale med formand Ventetid", "Asfalt ikke bestilt"};

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_item, colors);
                    spinner.setAdapter(adapter);

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position 0 is the prompt entry, not a reason.
                            if (spinner.getSelectedItemPosition() == 0) {
                                Toast.makeText(MainActivity.this, getString(R.string.factory_wait_reason_question), Toast.LENGTH_SHORT).show();
                            } else {
                                // The extras are read before the counters are reset below.
                                // Swapping that order would send 0 for timeElapsed and nightTime.
                                factoryWaitReasonDialog.dismiss();
                                Intent factoryWaitIntent = new Intent(getApplicationContext(), FactoryWaitActivity.class);
                                factoryWaitIntent.putExtra("piiri", factoryWaitNewRegion);
                                factoryWaitIntent.putExtra("timeElapsed", factoryWaitNewElapsed);
                                factoryWaitIntent.putExtra("nightTime", nightTime);
                                factoryWaitNewRunning = false;
                                factoryWaitNewElapsed = 0;
                                nightTime = 0;
                                factoryWaitIntent.putExtra("reason", spinner.getSelectedItemPosition());
                                // Request code 16 identifies the factory wait result.
                                startActivityForResult(factoryWaitIntent, 16);
                            }
                        }
                    });

                    factoryWaitReasonDialog.show();
                }
                //Show automatic speed
                ((TextView) findViewById(R.id.main_indicator_speed)).setText(getString(R.string.main_speed_indicator_string, ApeLocationService.nonProfitDistance, ApeLocationService.currentSpeed));

                // Is new cargobook?
                if (AppGlobals.Comm(getApplicationContext()).nextCargobookIsAwaiting() && !processingCargobook) {

                    if (active) {
                        // Set before any dialog is shown, so the next ticks do not open another
                        // one while this cargobook is pending.
                        processingCargobook = true;

                        // Is there an unfinished trip?
                        if (AppGlobals.AFS(getApplicationContext()).unfinishedTripFound()) {
                            log.debug("Found unfinished travel, asking if new drive or old continued");

                            // Only one unfinished-trip dialog is kept. An older one still showing
                            // is cancelled first.
                            if (denmarkUnfinishedDialog != null && denmarkUnfinishedDialog.isShowing()) {
                                denmarkUnfinishedDialog.cancel();
                            }

                            // Ask if starting a new or continue old
                            denmarkUnfinishedDialog = ApeAndroid.showDialog2InputWButtonTexts(getString(R.string.unfinished_trip_found),
                                getString(R.string.cargobook_unfinished_trip), getString(R.string.new_trip), getString(R.string.continue_trip), MainActivity.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface oDialog, int oZahl) {
                                        log.debug("Chose to start a new travel");
                                        showCargobookAccept(AppGlobals.Comm(getApplicationContext()).nextCargobook());
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface oDialog, int oZahl) {
                                        log.debug("Chose to continue old travel");

                                        CargoBookManager cbMan = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(),
                                            getApplicationContext());

                                        try {
                                            CargoBook[] cb = cbMan.createFromXML(AppGlobals.Comm(getApplicationContext()).nextCargobook());

                                            // Only the first parsed cargobook is acknowledged.
                                            AppGlobals.Comm(getApplicationContext()).AckCargobook(cb[0].id, cb[0].tuotantokausi, 0, false);
                                            sendFactoryWait();

                                            // nightTimeEmpty is in milliseconds, so empty night
                                            // travel is sent only when it exceeds one minute.
                                            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime") && nightTimeEmpty > 60000) {
                                                sendEmptyNighttimeTravel();
                                            }

                                            // The wait has just been sent with sendFactoryWait, so
                                            // it is cleared to avoid sending it again.
                                            factoryWaitNewElapsed = 0;
                                            nightTime = 0;
                                            factoryWaitNewRegion = 0;
                                            factoryWaitNewRunning = false;

                                            // Start meter and continue drive
                                            log.info("Continue unfinished trip");
                                            Intent mainIntent = new Intent(MainActivity.this, MeterActivity.class);
                                            mainIntent.putExtra("continueSavedTrip", true);
                                            // Request code 11 identifies the meter result for a
                                            // continued trip.
                                            startActivityForResult(mainIntent, 11);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Outside the try, so the flag is cleared even when
                                        // parsing or acknowledging throws.
                                        processingCargobook = false;
                                    }
                                });
                        } else {
                            // Start new job
                            showCargobookAccept(AppGlobals.Comm(getApplicationContext()).nextCargobook());
                        }
                    }
                }

                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Tuntitakuu")) {
                    if (HourWarranty.getInstance() != null) {
                        if (HourWarranty.getInstance().getShiftStartTime() != null) {
                            if (!HourWarranty.getInstance().isPauseTimer()) {
                                // Each tick's delta goes to exactly one bucket, in this priority:
                                // machine, front, semi, combination, then pause.
                                if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().isSiirtoOn)
                                    HourWarranty.getInstance().addMachineTime(System.currentTimeMillis() - lastUpdateTime);
                                else if (HourWarranty.getInstance().isFrontActive())
                                    HourWarranty.getInstance().addFrontTime(System.currentTimeMillis() - lastUpdateTime);
                                else if (HourWarranty.getInstance().isSemiActive())
                                    HourWarranty.getInstance().addSemiTime(System.currentTimeMillis() - lastUpdateTime);
                                else if (HourWarranty.getInstance().isCombinationActive())
                                    HourWarranty.getInstance().addCombinationTime(System.currentTimeMillis() - lastUpdateTime);
                                else
                                    HourWarranty.getInstance().addPauseTime(System.currentTimeMillis() - lastUpdateTime);
                            }
                            // The shift end time follows the clock every tick until it has been
                            // changed.
                            if (!HourWarranty.getInstance().isEndTimeChanged()) {
                                HourWarranty.getInstance().setShiftEndTime(Calendar.getInstance());
                            }
                            // Once a shift has started, the blinking start-shift animation is
                            // stopped and the original background restored.
                            if (shiftColorAnimation.isRunning()) {
                                shiftColorAnimation.end();
                                hourWarrantyButton.setBackground(hourWarrantyButtonBG);
                                hourWarrantyButton.setText(getString(R.string.shift_info));
                            }
                            if (HourWarranty.getInstance().isFrontActive()) {
                                hourWarrantyButton.setText(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.front)));
                            } else if (HourWarranty.getInstance().isSemiActive()) {
                                hourWarrantyButton.setText(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.semi_trailer2)));
                            } else if (HourWarranty.getInstance().isCombinationActive()) {
                                hourWarrantyButton.setText(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.cassette)));
                            } else {
                                hourWarrantyButton.setText(String.format("%s (%s)", getString(R.string.shift_info), getString(R.string.pause)));
                            }
                            // Writes at most once per 60 s. lastShiftSaveTime advances only on
                            // success, so a failed write is retried on the next tick.
                            if (lastUpdateTime - lastShiftSaveTime > 60000)
                                try {
                                    AppGlobals.AFS(getApplicationContext()).writeShiftInfoToFile(HourWarranty.getInstance());
                                    lastShiftSaveTime = lastUpdateTime;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        } else {
                            if (shiftColorAnimation != null && !shiftColorAnimation.isRunning())
                                shiftColorAnimation.start();
                            hourWarrantyButton.setText(getString(R.string.start_shift));
                        }
                        Log.wtf("hourwarranty", "hourwarranty: " + HourWarranty.getInstance().toString());
                    } else {
                        if (shiftColorAnimation != null && !shiftColorAnimation.isRunning())
                            shiftColorAnimation.start();
                        hourWarrantyButton.setText(getString(R.string.start_shift));
                    }
                }
                // Must stay the last use of the clock in a tick. Every delta above is measured
                // from the previous tick's value, so moving this earlier would make those deltas
                // near zero.
                lastUpdateTime = System.currentTimeMillis();

                // Reschedules itself every second. Drift does not skew totals because each delta
                // is measured from the clock.
                bgHandler.postDelayed(this, 1000);
            }
        };
        // The first tick runs one second after creation.
        bgHandler.postDelayed(bgRunnable, 1000);
    }

    /**
     * Each checked toggle adds the elapsed time to its own stored total. Several can be checked
     * and accrue at once. Labels are refreshed only when their total is above zero.
     */
    private void calculateCarTypeTimes() {
        // Front pressed
        if (frontToggle.isChecked()) {
            // The long millisecond delta is divided as integers before being added, so only whole
            // seconds accrue. A 1999 ms tick adds 1.0.
            float frontLong = AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value", 0.0f) + ((System.currentTimeMillis() - lastUpdateTime) / 1000);
            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("front_value", frontLong).apply();
            frontToggle.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            frontToggle.setTypeface(null, Typeface.NORMAL);
        }

        // Rear pressed
        if (rearToggle.isChecked()) {
            float rearLong = AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value", 0.0f) + ((System.currentTimeMillis() - lastUpdateTime) / 1000);
            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("rear_value", rearLong).apply();
            rearToggle.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            rearToggle.setTypeface(null, Typeface.NORMAL);
        }

        // Combination pressed
        if (combinationToggle.isChecked()) {
            float combinationLong = AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value", 0.0f) + ((System.currentTimeMillis() - lastUpdateTime) / 1000);
            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("combination_value", combinationLong).apply();
            combinationToggle.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            combinationToggle.setTypeface(null, Typeface.NORMAL);
        }

        if (AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value", 0.0f) > 0.0f) {
            // The stored float seconds are truncated to int for the HH:MM label.
            frontToggle.setText(getString(R.string.front) + " " + ApeFormat.secondsToHHMM((int) AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value", 0.0f)));
        }

        if (AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value", 0.0f) > 0.0f) {
            combinationToggle.setText(getString(R.string.cassette) + " " + ApeFormat.secondsToHHMM((int) AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value", 0.0f)));
        }

        if (AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value", 0.0f) > 0.0f) {
            rearToggle.setText(getString(R.string.semi_trailer2) + " " + ApeFormat.secondsToHHMM((int) AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value", 0.0f)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;

        // The region changer stays visible if either the build flag or the configuration's
        // debugMode is set.
        if (!isDebug && !AppGlobals.Conf.optBoolean("debugMode")) {
            // Hide region changer if not debug version
            menu.findItem(R.id.action_change_region).setVisible(false);
        }

        super.onCreateOptionsMenu(menu);

        cargobookListItem.setVisible(true);
        return true;
    }
}
