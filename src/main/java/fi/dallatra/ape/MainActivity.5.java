package fi.dallatra.ape;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.tds.ITdsHandler;
import fi.dallatra.ape.tds.Poi;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.vehicletype.VehicleType;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Main screen activity. onResume re-registers its station (TDS) and CSV-update handlers on every
 * resume, replacing any handler set before.
 */
public class MainActivity extends SQLiteSelectBaseActivity {

    public static boolean inActivityFull;

    private long factoryWaitNewElapsed = 0;
    private float nightTime = 0;
    private long nightTimeEmpty = 0;
    private int factoryWaitNewRegion = 0;

    private Logger log;

    private ProgressDialog progress;

    private boolean factoryWaitNewRunning = false;

    private boolean processingCargobook = false;

    private Dialog enterStationDialog = null;

    private boolean dupeConnection = false;

    private boolean active;

    private ToggleButton combinationToggle, frontToggle, rearToggle;

    private AlertDialog denmarkUnfinishedDialog;

    private AlertDialog swedishCargobookAcceptDialog;
    private TextView swedishCargobookWorksite;
    private CargoBook swedishCargobook;



    @Override
    public void onResume() {
        super.onResume();
        int sessionResult = 0;
        // Clears the cancel-trip handler and the siirto flag each time this screen comes back to
        // the front.
        AppGlobals.Comm(getApplicationContext()).setCancelTripHandler(null);
        AppGlobals.Comm(getApplicationContext()).getSessionInfo().isSiirtoOn = false;

        ShiftStatistics.getInstance(getApplicationContext()).getShiftInfo();

        // activity is flagged as full: log out instead of resuming
        if (inActivityFull) {
            nightTimeEmpty = 0;
            logOut(null);
            return;
        }


        AppGlobals.TDS(getApplicationContext()).setTdsEventHandler(new ITdsHandler() {
            @Override
            public void tds_handleEnterStation(final Poi poi) {
                // Station prompts run only when the sub-region JSON has FactoryWaitNew set;
                // optBoolean treats a missing key as false.
                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                    Log.wtf("stationtest", "maybe asking for entering now...");
                    // No prompt while a factory wait is running or a cargo book is being
                    // processed. The else branch below only logs.
                    if (!factoryWaitNewRunning && !processingCargobook) {
                        // The dialogs are built on the UI thread through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.wtf("stationtest", "...yes asking");
                                // Hour-work-only vehicles get a yes/no prompt. Both answers reset
                                // the factory-wait fields; only "yes" keeps the station and opens
                                // the other-transport trip dialog.
                                if (VehicleType.isCarHourWorkOnly(VehicleType.getVehicleTypes(MainActivity.this))) {
                                    enterStationDialog = ApeAndroid.showDialog2Input(
                                            getString(R.string.logging_in_station),
                                            getString(R.string.log_in_station_question2),
                                            MainActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    factoryWaitNewRunning = false;
                                                    factoryWaitNewElapsed = 0;
                                                    nightTime = 0;
                                                    AppGlobals.TDS(getApplicationContext()).setEnterStation(poi);
                                                    OnOtherTransportTripDialog(null);
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    factoryWaitNewRunning = false;
                                                    factoryWaitNewElapsed = 0;
                                                    nightTime = 0;
                                                    AppGlobals.TDS(getApplicationContext()).setEnterStation(null);
                                                    // Declining clears the entered station and sets the
                                                    // entering counter to 6, the same as the continue
                                                    // path below.
                                                    AppGlobals.TDS(getApplicationContext()).setEnteringStationCounter(6);
                                                }
                                            });
                                }
                                else if (AppGlobals.AFS(getApplicationContext()).unfinishedTripFound()) {
                                    log.debug("Found unfinished travel, asking if new drive or old continued");
                                    // Reuses the dialog while it is showing, so repeated enter
                                    // events do not stack copies.
                                    if (denmarkUnfinishedDialog == null || !denmarkUnfinishedDialog.isShowing()) {
                                        denmarkUnfinishedDialog = ApeAndroid.showDialog2InputWButtonTexts(
                                                getString(R.string.unfinished_trip_found),
                                                getString(R.string.station_unfinished_trip),
                                                getString(R.string.new_trip),
                                                getString(R.string.continue_trip),
                                                MainActivity.this,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        log.debug("Chose to start a new travel in station, delete saved travel if actually started next dialog");
                                                        showEnterStationDialog(poi);
                                                    }
                                                },
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        log.debug("Chose to continue old travel");
                                                        // Continuing sends the factory wait first, while the
                                                        // elapsed and region fields still hold their values.
                                                        // They are zeroed only after it is sent.
                                                        sendFactoryWait();
                                                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime")
                                                                && nightTimeEmpty > 60000) {
                                                            sendEmptyNighttimeTravel();
                                                        }
                                                        factoryWaitNewElapsed = 0;
                                                        nightTime = 0;
                                                        factoryWaitNewRegion = 0;
                                                        factoryWaitNewRunning = false;
                                                        log.info("Continue unfinished trip");
                                                        Intent intent = new Intent(MainActivity.this, MeterActivity.class);
                                                        intent.putExtra("continueSavedTrip", true);
                                                        // Request code 11 opens MeterActivity to resume the
                                                        // saved trip.
                                                        startActivityForResult(intent, 11);
                                                        processingCargobook = false;
                                                        factoryWaitNewRunning = false;
                                                        factoryWaitNewElapsed = 0;
                                                        nightTime = 0;
                                                        AppGlobals.TDS(getApplicationContext()).setEnterStation(null);
                                                        AppGlobals.TDS(getApplicationContext()).setEnteringStationCounter(6);
                                                    }
                                                });
                                    }
                                }
                                else {
                                    showEnterStationDialog(poi);
                                }
                            }
                        });
                    }
                    else {
                        if (enterStationDialog != null) {
                            Log.wtf("stationtest", "...not asking, dialog not null");
                        }
                        if (factoryWaitNewRunning) {
                            Log.wtf("stationtest", "...not asking, already running");
                        }
                    }
                }
            }

            @Override
            public void tds_handleLeaveStation() {
                // Cancels a pending station prompt on the UI thread and drops the reference, so a
                // later enter event starts from null.
                if (enterStationDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (enterStationDialog.isShowing()) {
                                enterStationDialog.cancel();
                            }
                            enterStationDialog = null;
                        }
                    });
                }
                // Only for client status 3. The factory wait is sent and its fields reset before
                // the status goes back to 1 and orders are accepted again. A comm failure is only
                // printed, and the reset still stands.
                if (AppGlobals.Comm(getApplicationContext()).getClientStatus() == 3) {
                    sendFactoryWait();
                    factoryWaitNewElapsed = 0;
                    factoryWaitNewRegion = 0;
                    factoryWaitNewRunning = false;
                    try {
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(1, "", 0, "", "", "", "");
                        AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
                    }
                    catch (ApeCommException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Order accepts are ignored on this screen.
            @Override
            public void tds_handleOrderAccept(String orderId) {
            }
        });


        active = true;

        // Timer values are stored as float seconds and cast to int for display. For example, 5400
        // shows as 1 h 30 min. A value of 0 or less leaves the toggle text as it was.
        if (AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value",0) > 0) {
            combinationToggle.setText(getString(R.string.cassette)+" "+ApeFormat.secondsToHHMM((int)AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value",0)));
        }

        if (AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value",0) > 0) {
            frontToggle.setText(getString(R.string.front)+" "+ApeFormat.secondsToHHMM((int)AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value",0)));
        }

        if (AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value",0) > 0) {
            rearToggle.setText(getString(R.string.semi_trailer2)+" "+ApeFormat.secondsToHHMM((int)AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value",0)));
        }

        // incomplete session info: show an error and log out
        if ((AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserId == null || AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserId.isEmpty())
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId == 0
                || (AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID == null || AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID.isEmpty())
                || (AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber == null || AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber.isEmpty())
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId == 0)
        {
            // After the user confirms, dupeConnection is set before logOut. sessionResult = 1 then
            // skips the status sync and layout steps below. The CSV handler at the end is still
            // registered.
            ApeAndroid.showDialogOk(
                    getString(R.string.error_title),
                    getString(R.string.error_in_session),
                    this,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dupeConnection = true;
                            logOut(null);
                        }
                    }
            );
            sessionResult = 1;
        }

        if (sessionResult == 0) {
            Log.d("MainActivity", "Resume MainActivity");

            // After 1000 ms, the client status is brought in line with the accept switch.
            // Unchecked means status 5 and no orders, checked means status 1 and orders. It is
            // only sent when the status differs, so a resume with no change sends nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!((Switch) findViewById(R.id.main_accepttds)).isChecked()) {
                            if (AppGlobals.Comm(getApplicationContext()).getClientStatus() != 5) {
                                AppGlobals.Comm(getApplicationContext()).setClientStatus(5, "", 0, "","", "", "");
                                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(false);
                            }
                        }
                        else {
                            if (AppGlobals.Comm(getApplicationContext()).getClientStatus() != 1) {
                                AppGlobals.Comm(getApplicationContext()).setClientStatus(1, "", 0, "","", "", "");
                                AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
                            }
                        }
                    }
                    catch (ApeCommException e) {
                        e.printStackTrace();
                    }
                }
            },1000);

            setLayoutByRegion();

            Switch privateTravelSwitch = (Switch) findViewById(R.id.main_privateTravel_switch);
            ImageView bgImage = (ImageView) findViewById(R.id.image_bg_yit);

            boolean privateMode = privateTravelSwitch.isChecked();

            View endShiftView = findViewById(R.id.main_end_shift);
            // End shift is enabled only when the first trip started more than 60 s ago. The
            // integer division truncates, so 60999 ms gives 60 and stays disabled; 61 s is the
            // first value that enables it.
            if (ShiftStatistics.getInstance(this).getShiftInfo().shiftFirstTripStartTime != null && (new Date().getTime() - ShiftStatistics.getInstance(this).getShiftInfo().shiftFirstTripStartTime.getTime()) / 1000 > 60) {
                endShiftView.setEnabled(true);
            }
            else {
                endShiftView.setEnabled(false);
            }

            checkIfSavedTripExists();
        }

        final Activity activity = this;

        // Runs the received CSV update. The order matters: the old YIT data is deleted first, then
        // the file is imported and the update timestamp set. A failure after the delete leaves the
        // old data removed and sends a negative ack.
        AppGlobals.Comm(getApplicationContext()).setSqliteUpdateCSVHandler(new IApeCommHandler() {
            @Override
            public void handleSQLiteUpdateCSV(String filename) {
                Date receiveTime = new Date();
                FileInputStream is = null;
                try {
                    AppGlobals.Database(getApplicationContext()).deleteYITData();


                    Log.d("MainActivity", "CSV-import: "+filename);
                    // A copy of the file goes to external storage under the "rahtiape_" prefix
                    // before it is imported.
                    ApeFS.copyInternalToExternal(filename, "rahtiape_"+filename);
                    is = activity.openFileInput(filename);

                    // The file is read as UTF-8.
                    AppGlobals.Database(getApplicationContext()).importCSV(new InputStreamReader(is, "UTF-8"));
                    AppGlobals.Database(getApplicationContext()).setLastUpdateTimestamp();

                    // The internal file is deleted only after a successful import; on failure it
                    // stays in place.
                    deleteFile(filename);
                    // The success ack carries the time the file arrived, not the time the import
                    // finished.
                    AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(receiveTime, true, "OK");

                    // The progress dialog, toast and cargo book views are touched only inside
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progress != null && progress.isShowing())
                                progress.cancel();

                            Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_success, Toast.LENGTH_SHORT).show();

                            // cargo book loading
                            if (swedishCargobookAcceptDialog != null && swedishCargobookAcceptDialog.isShowing()) {
                                // The worksite ID is looked up again against the freshly imported
                                // data. A positive ID clears the worksite field's background and
                                // updates the list selection.
                                if (swedishCargobookWorksite != null &&
                                        swedishCargobook != null) {
                                    CargoBookManager cargoBookManager = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
                                    CargoBookManager.TyonumeroEntry te = cargoBookManager.getWorksiteID(
                                            swedishCargobook.tuotantokausi,
                                            swedishCargobook.tilaavapiiri,
                                            swedishCargobook.tyonumero);
                                    swedishCargobook.tyonumeroID = te.ID;
                                    swedishCargobook.tyomaaNimi = te.TyoNimi;

                                    if (swedishCargobook.tyonumeroID > 0)
                                        swedishCargobookWorksite.setBackgroundResource(0);

                                    Log.wtf("swedish", "" + swedishCargobook.tyonumeroID + " / " + swedishCargobook.tyomaaNimi);

                                    setTyonumeroIdListViewSelection(swedishCargobookWorksite, swedishCargobook.tyonumeroID);
                                }
                            }
                        }
                    });


                    // Station locations are reloaded so station detection uses the new data. This
                    // can run before the UI runnable above has finished.
                    AppGlobals.TDS(getApplicationContext()).loadLocations();
                    Log.wtf("stations", "loadlocations");

                }
                catch (Exception e) {
                    log.error("CSV-import", e);
                    try {
                        // A failure sends a negative ack with the exception message. If that ack
                        // itself fails, the error is swallowed so the error toast is still shown.
                        AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(receiveTime, false, e.getMessage());
                    }
                    catch (Exception e1) {
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                finally {
                    // is stays null when the failure happens before openFileInput. The empty catch
                    // also absorbs the resulting exception from close.
                    try { is.close(); } catch (Exception f) {}
                }
            }
        });
    }
}
