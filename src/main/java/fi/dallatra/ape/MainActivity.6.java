package fi.dallatra.ape;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.tds.Poi;
import fi.dallatra.ape.util.ApeAndroid;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class MainActivity extends SQLiteSelectBaseActivity {

    private Intent locationIntent;
    private Handler bgHandler; // Handler for background timed tasks
    private Runnable bgRunnable;
    private long lastUpdateTime;
    private long nightTimeEmpty; // Accumulated empty nighttime driving
    private int factoryWaitNewRegion;
    private float nightTime;
    private long factoryWaitNewElapsed;
    private boolean factoryWaitNewRunning;
    private Dialog enterStationDialog;
    private boolean dupeConnection;
    private Logger log;
    private ProgressDialog progress;
    private boolean active;
    private boolean loggingOut; // Detect unwanted restarts and respond accordingly

    private void showEnterStationDialog(final Poi enterStation){
        Button ok, wait, cancel;
        enterStationDialog = new Dialog(this);
        // Not cancelable, so the driver must leave through Cancel, OK or Wait, and each of these
        // resets the wait timers.
        enterStationDialog.setCancelable(false);
        enterStationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // No title bar
        enterStationDialog.setContentView(R.layout.dialog_factorywait_arrived_to_station);
        cancel = (Button)enterStationDialog.findViewById(R.id.button28);
        ok = (Button)enterStationDialog.findViewById(R.id.button27);
        wait = (Button)enterStationDialog.findViewById(R.id.button26);
        final EditText editText = (EditText) enterStationDialog.findViewById(R.id.editText);
        Button buttonApprove = (Button)enterStationDialog.findViewById(R.id.button29);
        TextView textView = (TextView)enterStationDialog.findViewById(R.id.textView27);
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")){
            editText.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            buttonApprove.setVisibility(View.VISIBLE);
            // The saved text is filled in before the TextWatcher is attached below, so prefilling
            // does not clear the stored approval or turn the border red.
            editText.setText(AppGlobals.appPrefs(getApplicationContext()).getString("previous_reference_number", ""));
            buttonApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty reference is never approved; pressing Approve with no text leaves
                    // the flag and the red border as they are.
                    if(!editText.getText().toString().isEmpty()){
                        editText.setBackgroundResource(R.drawable.rounded_black_borders);
                        AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", true).apply();
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit withdraws approval and stores the new text, so OK and Wait stay
                    // blocked until Approve is pressed again with a non-empty value.
                    AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
                    AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", s.toString()).apply();
                    editText.setBackgroundResource(R.drawable.rounded_red_borders);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        TextView tv = (TextView)enterStationDialog.findViewById(R.id.textView24);
        tv.setText(getString(R.string.logging_in_station));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterStationDialog.dismiss();
                factoryWaitNewRunning = false;
                factoryWaitNewElapsed = 0;
                nightTime = 0;
                inActiveTime = 0;
                AppGlobals.TDS(getApplicationContext()).setEnterStation(null);
                // Cancel drops the pending station and sets the entering-station counter to 6.
                AppGlobals.TDS(getApplicationContext()).setEnteringStationCounter(6);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")){
                    if(!AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)){
                        Toast.makeText(MainActivity.this, getString(R.string.input_booking_reference_number), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                findViewById(R.id.main_continue_saved_trip).setVisibility(View.INVISIBLE);
                AppGlobals.AFS(getApplicationContext()).deleteSavedTravelInfo();

                // The saved trip is discarded and its continue button hidden before the station is
                // set, so the new flow cannot resume the old trip.
                enterStationDialog.dismiss();
                factoryWaitNewRunning = false;
                factoryWaitNewElapsed = 0;
                nightTime = 0;
                inActiveTime = 0;
                AppGlobals.TDS(getApplicationContext()).setEnterStation(enterStation);
                OnOtherTransportTripDialog(null);
            }
        });
        wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")){
                    if(!AppGlobals.appPrefs(getApplicationContext()).getBoolean("reference_number_approved", false)){
                        Toast.makeText(MainActivity.this, getString(R.string.input_booking_reference_number), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                findViewById(R.id.main_continue_saved_trip).setVisibility(View.INVISIBLE);
                AppGlobals.AFS(getApplicationContext()).deleteSavedTravelInfo();

                enterStationDialog.dismiss();
                factoryWaitNewRunning = true;
                try {
                    // A failed status send is only printed; the wait still starts and the station
                    // is still set.
                    AppGlobals.Comm(getApplicationContext()).setClientStatus(3,"",0,"","","","");
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
                factoryWaitNewElapsed = 0;
                nightTime = 0;
                inActiveTime = 0;
                // The region is taken from the station the driver arrived at, not from the current
                // regional settings.
                factoryWaitNewRegion = enterStation.regionNumber;
                AppGlobals.TDS(getApplicationContext()).setEnterStation(enterStation);
            }
        });
        enterStationDialog.show();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Marks the screen as no longer in the foreground.
        active = false;
    }

    @Override
    public void onDestroy(){
        // Reaching here with loggingOut false means the activity is being destroyed outside
        // logOut, so its timer, location service, mailbox, TDS and Comm are stopped here instead.
        super.onDestroy();
        // Destroyed without a normal logout: stop background work, services and the connection
        if (!loggingOut) {
            if (log != null) {
                log.debug("MainActivity destroyed, not logging out normally");
            }
            Log.wtf("crashtest", "not logging out normally, crash??");
            // Either handler field may still be null if destruction comes before setup, hence the
            // checks.
            if (bgHandler != null && bgRunnable != null) {
                bgHandler.removeCallbacks(bgRunnable);
                Log.wtf("bghandler", "remove bghandler MAIN");
                if (log != null) {
                    log.debug("CRASH: Removed bghandler");
                }
            }
            if (isMyServiceRunning(ApeLocationService.class)) {
                Log.wtf("crashtest", "service running");
                if (locationIntent != null) {
                    stopService(locationIntent);
                    locationIntent = null;
                    if (log != null){
                        log.debug("CRASH: stopped service");
                    }
                } else {
                    Log.wtf("crashtest", "locationintent null, not stopping");
                }
            } else {
                Log.wtf("crashtest", "service not running");
            }
            if (AppGlobals.Mailbox != null) {
                AppGlobals.Mailbox.stop();
            }
            AppGlobals.TDS(getApplicationContext()).stop();
            Log.wtf("crashtest", "not logging out, stopping comm");
            // Comm is stopped with the kilometres recorded in the current session info.
            AppGlobals.Comm(getApplicationContext()).stop(AppGlobals.Comm(getApplicationContext()).getSessionInfo().logOutKilometers);
            if (log != null){
                log.debug("CRASH: stop comm");
            }
            // Closes every activity in this task, so the app does not remain open without its
            // services.
            finishAffinity();
        } else {
            Log.wtf("crashtest", "logging out normally");
        }
    }

    private void updateViews(){
        Switch accept = (Switch)findViewById(R.id.main_accepttds);
        // setChecked is called only when the switch and TDS state differ.
        if(AppGlobals.TDS(getApplicationContext()).isAcceptingOrders() != accept.isChecked()) {
            accept.setChecked(AppGlobals.TDS(getApplicationContext()).isAcceptingOrders());
        }

        // Count time only outside the daytime hours (between nightTimeEnd and nightTimeStart)
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime"))
        if(AppGlobals.Comm(getApplicationContext()).getClientStatus() == 1
                && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeStart")
                && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().has("nightTimeEnd")
                && !(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeStart")
                    && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("nightTimeEnd"))
            && ShiftStatistics.getInstance(getApplicationContext()).getShiftInfo().shiftFirstTripStartTime != null
                && (HourWarranty.getInstance().getShiftStartTime() != null || (RegionalManager.getInstance(getApplicationContext()).getRegionNumber() == 26 || RegionalManager.getInstance(getApplicationContext()).getRegionNumber() == 28))){
            // The time since lastUpdateTime counts as empty night driving. With nightTimeStart 22
            // and nightTimeEnd 6, 23:00 and 03:00 count but 10:00 does not, because 6 <= 10 < 22.
            // Regions 26 and 28 count even without an HourWarranty shift start.
            nightTimeEmpty += System.currentTimeMillis() - lastUpdateTime;
        }
    }

    public void waitFilesSendOnLogout(final View view){
        final Handler handler = new Handler();
        // This polls once per second for at most 60 attempts, so logout waits about a minute for
        // important files before it gives up.
        final int[] counter = {60};
        final Runnable runnable = new Runnable(){
            public void run(){
                if(AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentImportantFiles() != 0 && counter[0] > 0){
                    counter[0]--;
                    handler.postDelayed(this, 1000);
                    return;
                }
                progress.cancel();
                if(AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentImportantFiles() > 0){
                    ApeAndroid.showDialogOk(getString(R.string.error), getString(R.string.error_sending_data_logout_msg), MainActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A null view makes logOut skip both the unsent-files wait and the
                            // unfinished-shift confirmation, so logout goes ahead even though
                            // files remain.
                            logOut(null);
                        }
                    });
                    return;
                }
                // When the files have been sent, logOut runs again with the view and now finds no
                // unsent files.
                logOut(view);
            }
        };

        // With nothing unsent, this does nothing and no progress is shown.
        if(AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentImportantFiles() > 0){
            progress.show();
            handler.post(runnable);
        }
    }

    @Override
    public void logOut(final View view) {
        // Only a call with a view waits for unsent files. Calls with null go straight to logout.
        if(view != null) {
            if (AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentImportantFiles() > 0) {
                waitFilesSendOnLogout(view);
                return;
            }
        }

        // If any session identity field is empty or zero, the session counts as a duplicate
        // connection. The direct logout path then finishes with result 99.
        if(AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserId == null
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserId.isEmpty()
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId == 0
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID == null
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID.isEmpty()
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber == null
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber.isEmpty()
                || AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId == 0) {
            dupeConnection = true;
        }

        // The factory wait is sent before either branch, so it goes out even if the confirmation
        // dialog below is declined.
        sendFactoryWait();

        // The shift-not-finished confirmation is shown only for a user-started logout, in regions
        // with Tuntitakuu enabled, while an HourWarranty shift is open.
        if(view != null
                && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Tuntitakuu")
                && HourWarranty.getInstance() != null && HourWarranty.getInstance().getShiftStartTime() != null)
        {
            ApeAndroid.showDialog2Input(getString(R.string.logout_button), getString(R.string.logout_when_shift_not_finished),
                    this,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This is set before super.logOut and finish(), so onDestroy sees a
                            // normal logout and does not tear down services a second time.
                            loggingOut = true;
                            MainActivity.super.logOut(view);

                            // These stored values are cleared so the next login does not start
                            // from this session's totals and last location.
                            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevTotal").apply();
                            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevNonProfit").apply();
                            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLat").apply();
                            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLon").apply();
                            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLocMillis").apply();

                            bgHandler.removeCallbacks(bgRunnable);
                            Log.wtf("bghandler", "remove bghandler MAIN");
                            log.debug("background timer removed.");
                            stopService(locationIntent);
                            locationIntent = null;
                            log.debug("Location service stopped.");
                            if (AppGlobals.Mailbox != null) {
                                AppGlobals.Mailbox.stop();
                            }
                            AppGlobals.TDS(getApplicationContext()).stop();
                            try {
                                ShiftStatistics shiftStatistics = ShiftStatistics.getInstance(getApplicationContext());
                                shiftStatistics.setEndTime();
                                shiftStatistics.flushShiftFile();
                            } catch (Exception e) {
                                log.warn("ShiftStatistics:ENDSHIFT failed: " + e.getMessage() + ". APE has crashed at runtime?");
                            }
                            finish();
                        }
                    }
            );
        }
        else {
            // Same teardown as the confirmed branch. Keep both in step when changing one.
            loggingOut = true;
            MainActivity.super.logOut(view);

            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevTotal").apply();
            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevNonProfit").apply();
            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLat").apply();
            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLon").apply();
            AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLocMillis").apply();

            bgHandler.removeCallbacks(bgRunnable);
            Log.wtf("bghandler", "remove bghandler MAIN");
            log.debug("background timer removed.");
            stopService(locationIntent);
            locationIntent = null;
            log.debug("Location service stopped.");
            if (AppGlobals.Mailbox != null) {
                AppGlobals.Mailbox.stop();
            }
            AppGlobals.TDS(getApplicationContext()).stop();
            try {
                ShiftStatistics shiftStatistics = ShiftStatistics.getInstance(getApplicationContext());
                shiftStatistics.setEndTime();
                shiftStatistics.flushShiftFile();
            } catch (Exception e) {
                log.warn("ShiftStatistics:ENDSHIFT failed: " + e.getMessage() + ". APE has crashed at runtime?");
            }

            // Result 99 marks a logout where the session identity fields were incomplete.
            if (dupeConnection) {
                setResult(99);
            }
            finish();
        }
    }

    public void OnManualContractTrip(final View view) {

        // If an unfinished trip is saved, the driver confirms first. The same form then opens
        // either way.
        if(AppGlobals.AFS(getApplicationContext()).unfinishedTripFound()) {
            ApeAndroid.showDialog2Input(getString(R.string.unfinished_trip_found),
                    getString(R.string.unfinished_trip_found_confirmation_msg),
                    this, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i;
                            // simpleForm selects the shorter pre-fill form. Request code 10 tells
                            // this result apart from carry (12) and other transport (14).
                            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
                                i = new Intent(getApplicationContext(), PavementPreFillSimpleActivity.class);
                            }else {
                                i = new Intent(getApplicationContext(), PavementPreFillActivity.class);
                            }
                            startActivityForResult(i, 10);
                        }
                    });
            return;
        }

        Intent i;
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
            i = new Intent(getApplicationContext(), PavementPreFillSimpleActivity.class);
        }else {
            i = new Intent(getApplicationContext(), PavementPreFillActivity.class);
        }
        startActivityForResult(i, 10);
    }

    public void OnCarryTrip(final View view) {
        // The unfinished-trip check works as in OnManualContractTrip, using request code 12.
        if(AppGlobals.AFS(getApplicationContext()).unfinishedTripFound()) {
            ApeAndroid.showDialog2Input(getString(R.string.unfinished_trip_found),
                    getString(R.string.unfinished_trip_found_confirmation_msg),
                    this, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i;
                            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
                                i = new Intent(getApplicationContext(), CarryPreFillSimpleActivity.class);
                            }else {
                                i = new Intent(getApplicationContext(), CarryPreFillActivity.class);
                            }
                            startActivityForResult(i, 12);
                        }
                    });
            return;
        }

        Intent i;
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
            i = new Intent(getApplicationContext(), CarryPreFillSimpleActivity.class);
        }else {
            i = new Intent(getApplicationContext(), CarryPreFillActivity.class);
        }
        startActivityForResult(i, 12);
    }

    public void OnOtherTransportTrip(final View view) {

        // Travel type codes: 64 raw material drive, 128 hourwork drive
        int travelType = 0;
        // A null view or any other button leaves travelType 0. The station dialog's OK calls
        // OnOtherTransportTripDialog with null.
        if (view != null) {
            if (view.getId() == R.id.main_start_raw_material_drive) {
                travelType = 64;
            } else if (view.getId() == R.id.main_start_hourwork_drive) {
                travelType = 128;
            }
        }


        if (AppGlobals.AFS(getApplicationContext()).unfinishedTripFound()) {
            // The value is copied into a final local so the anonymous listener can read it.
            final int finalTravelType = travelType;
            ApeAndroid.showDialog2Input(getString(R.string.unfinished_trip_found),
                    getString(R.string.unfinished_trip_found_confirmation_msg),
                    this, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i;
                            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
                                i = new Intent(getApplicationContext(), OtherTransportPreFillSimpleActivity.class);
                            }else {
                                i = new Intent(getApplicationContext(), OtherTransportPreFillActivity.class);
                            }
                            i.putExtra("travelType", finalTravelType);
                            // Request code 14 identifies the other-transport result. travelType is
                            // passed along as an extra.
                            startActivityForResult(i, 14);
                        }
                    });
            return;
        }

        Intent i;
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
            i = new Intent(getApplicationContext(), OtherTransportPreFillSimpleActivity.class);
        }else {
            i = new Intent(getApplicationContext(), OtherTransportPreFillActivity.class);
        }
        i.putExtra("travelType", travelType);
        startActivityForResult(i, 14);
    }

}
