/*
 * Runs the screen for a cargo trip that is under way, starting from the trip data passed in the
 * intent. Each call to updateIcons refreshes the views through updateViews. That method measures
 * the clock and ApeLocationService.totalDistance against a stored baseline, then adds the
 * difference either to the driving totals of each loaded cargo slot or to the pause time. Pausing,
 * resuming and returning from unloading each send a client status code to the backend. The trip is
 * handed to the unload activity, and the copy that comes back replaces the local one. Result code
 * 2 means a cancelled trip and is passed on to the caller; before cancelling, the trip is saved as
 * JSON and the user is asked before a different saved trip is overwritten.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 *         The trip data is passed in from the loading activity
 */
public class KPNDrivingActivity extends BaseActivity
{
    /**
     * Request code for the unload activity, matched again in onActivityResult.
     */
    private final static int ACTIVITYRESULT_UNLOAD = 1;
    private final static int NOTIFICATION_EX = 1;
    /**
     * Working copy of the trip, changed in place by updateViews and replaced by the copy the
     * unload activity returns; it is sent back in every result and extra.
     */
    private ApeTripData     tripData;
    private TextView        timeElapsedTV;
    private ToggleButton    pauseButton;
    private TextView        pauseTimeTV;
    private TextView        speedText;
    private TextView        destinationText;
    private TextView        destinationWorksiteText;
    private TextView        distanceText;
    /**
     * The layout's original text color, saved so the red pause tint can be undone.
     */
    private int             textColor;
    /**
     * Baseline for the next measurement; both baselines are reset whenever counting resumes, so a
     * paused or away interval is not credited as driving.
     */
    private long            lastUpdateTime;
    private float           lastUpdateDistance;
    /**
     * Pause state of the trip, toggled by the pause button; it is a field and has nothing to do
     * with the onPause() lifecycle method.
     */
    private boolean onPause = false;
    private ImageButton infoButton;
    private Logger          log;
    private NotificationManager notificationManager;

    private CarType carTypes[];
    private CarType carType;

    // Lifecycle methods
    //---------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpndriving);

        log = Logger.getLogger("KPNDrivingActivity");

        // Find time textview
        timeElapsedTV = (TextView) findViewById(R.id.kpn_driving_time);

        distanceText = (TextView) findViewById(R.id.kpn_driving_distance);

        // Reset the pause button and find pause textview
        pauseButton = (ToggleButton) findViewById(R.id.kpn_driving_pause_button);
        pauseButton.setChecked(false);
        pauseTimeTV = (TextView) findViewById(R.id.kpn_driving_pause_text);

        speedText = (TextView) findViewById(R.id.kpn_driving_speed);
        destinationText = (TextView) findViewById(R.id.kpn_driving_destination_text);
        destinationWorksiteText = (TextView) findViewById(R.id.kpn_driving_destination_worksite);

        // Read before any tint is applied, so this is the unpaused color.
        textColor = timeElapsedTV.getCurrentTextColor();

        // The caller must supply a serialized "tripData" extra; the lines below read it without a
        // null check.
        tripData = (ApeTripData) getIntent().getSerializableExtra("tripData");

        destinationWorksiteText.setText(tripData.tyonumeroName);
        // Addresses of two characters or fewer hide the destination line; for example "ab" is
        // hidden and "abc" is shown.
        if(tripData.purkuOsoite.length() > 2){
            destinationText.setText(tripData.purkuOsoite);
            log.debug("Tekstin pituus on: "+tripData.purkuOsoite.length());
        }else{
            destinationText.setVisibility(View.GONE);
        }

        infoButton = (ImageButton) findViewById(R.id.kpn_driving_infobutton);

        carTypes = CarType.values();
        // Picks the CarType at the same ordinal as the trip's car type, so the trip value must
        // follow this enum's constant order.
        carType = carTypes[tripData.carType.ordinal()];
        // Finds the drawable at runtime by the resource name stored on the car type.
        infoButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource,"drawable",getApplicationContext().getPackageName()));

        // Reset the last update time & distance
        lastUpdateTime = System.currentTimeMillis();
        // Starts measuring from the current odometer total, so distance driven before this screen
        // is not counted.
        lastUpdateDistance = ApeLocationService.totalDistance;

        // If driving start time was null, initiate it now
        if(tripData.drivingStartTime==null){
            // Only fills in a missing start time, so a trip that already has one keeps it.
            tripData.drivingStartTime = new Date();
        }


        // Instruct backend to set sync mode to 4 / On_Trip
        try
        {
            // A failed status update is only printed, and the screen keeps running.
            AppGlobals.Comm(getApplicationContext()).setClientStatus(4,null);
        }
        catch(ApeCommException e)
        {
            e.printStackTrace();
        }

    }

    //---------------------------------------------------------------------------
    public void onResume()
    {
        super.onResume();
    }

    //---------------------------------------------------------------------------
    public void onPause()
    {
        super.onPause();
    }
    //---------------------------------------------------------------------------
    public void onPauseClicked(View v){
        // Status 6 is sent on pausing and status 4 on resuming.
        onPause = !onPause;
        if(onPause) {
            timeElapsedTV.setTextColor(getResources().getColor(R.color.apeTextRedTint));
            distanceText.setTextColor(getResources().getColor(R.color.apeTextRedTint));

            try
            {
                AppGlobals.Comm(getApplicationContext()).setClientStatus(6,null);
            }
            catch(ApeCommException e)
            {
                e.printStackTrace();
            }
        }else{
            // Resets both baselines on resume, so time and distance covered while paused are
            // dropped rather than added to driving.
            lastUpdateTime = System.currentTimeMillis();
            lastUpdateDistance = ApeLocationService.totalDistance;
            timeElapsedTV.setTextColor(textColor);
            distanceText.setTextColor(textColor);

            try
            {
                AppGlobals.Comm(getApplicationContext()).setClientStatus(4,null);
            }
            catch(ApeCommException e)
            {
                e.printStackTrace();
            }

        }
    }

    private void updateViews()
    {
        // The speed is cut to a whole number, so 42.9 shows as "42 km/h".
        speedText.setText(String.valueOf((int) ApeLocationService.currentSpeed) + " km/h");

        if (!onPause)
        {

            // Only whole seconds are counted, so 2700 ms gives 2.
            long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()-lastUpdateTime);
            if(tripData.frontCargo){
                // Add time to driving duration
                tripData.drivingDurationFront += elapsedSeconds;
                // Front and rear are checked separately, so with both loaded the same time and
                // distance go into both totals.
                tripData.drivingKilometersFront += ApeLocationService.totalDistance - lastUpdateDistance;
            }

            if(tripData.rearCargo){
                // Add time to driving duration rear
                tripData.drivingDurationRear += elapsedSeconds;
                tripData.drivingKilometersRear += ApeLocationService.totalDistance - lastUpdateDistance;
            }

            lastUpdateDistance = ApeLocationService.totalDistance;

            // Moves the baseline forward by the counted seconds only, so leftover milliseconds
            // carry over. For example, baseline 0 and now 2700 adds 2 s and sets the baseline to
            // 2000, leaving 700 ms for the next pass.
            lastUpdateTime += TimeUnit.SECONDS.toMillis(elapsedSeconds);


            // Shows the larger of the two durations. For example, 3725 s gives hours 1, leaving
            // 125; minutes 2, leaving 5; so the display is "1h 2m 5s".
            long diff = Math.max(tripData.drivingDurationFront,tripData.drivingDurationRear);
            int hours = (int) diff / 3600;
            diff -= hours*3600;
            int minutes = (int) diff/60;
            diff -= minutes*60;
            long seconds = diff;
            timeElapsedTV.setText(hours + "h " + minutes + "m " + seconds + "s");

            pauseTimeTV.setTypeface(null, Typeface.NORMAL);

            // Formatted with the default locale, so the decimal separator depends on the device
            // settings.
            distanceText.setText(String.format("%.1f",Math.max(tripData.drivingKilometersFront,tripData.drivingKilometersRear)) + " km");

            updateTimeViews();

        } else
        {
            // Resume driving automatically when moving
            if(ApeLocationService.currentSpeed > 10){
                // Simulates a tap on the pause button, which toggles its checked state and runs
                // its click handler; the rest of this pass still runs as a pause pass.
                pauseButton.performClick();
            }
            // Add time to pause duration
            long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastUpdateTime);
            // Pause time uses the same whole-second carry as the driving time above.
            tripData.tripPauseTime += elapsedSeconds;
            lastUpdateTime += TimeUnit.SECONDS.toMillis(elapsedSeconds);

            pauseTimeTV.setTypeface(null, Typeface.BOLD_ITALIC);
            updateTimeViews();

        }

    }

    public void onTripInfoClicked(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.item_cargobook_info);
        dialog.setTitle(R.string.trip_info);

        // Joins the front and rear cargobook IDs with a line break only when both exist; "A" and
        // "B" give "A\nB", and a rear ID alone gives "B".
        String id = "";
        if (tripData.cargobookID != null){
            id = tripData.cargobookID;
        }
        if (tripData.cargobookIDRear != null){
            if (tripData.cargobookID != null) {
                id += "\n";
            }
            id += tripData.cargobookIDRear;
        }
        ((TextView)dialog.findViewById(R.id.item_cargobook_id)).setText(id);

        TextView amountFront = (TextView) dialog.findViewById(R.id.item_cargobook_f_amt);
        TextView amountRear = (TextView) dialog.findViewById(R.id.item_cargobook_r_amt);
        TextView materialFront = (TextView) dialog.findViewById(R.id.item_cargobook_materialname_front);
        TextView materialBack = (TextView) dialog.findViewById(R.id.item_cargobook_materialname_rear);
        TextView kohdeFront = (TextView) dialog.findViewById(R.id.item_cargobook_worksite);
        TextView kohdeRear = (TextView) dialog.findViewById(R.id.item_cargobook_worksite_rear);

        // The fields of a slot with no cargo keep their layout defaults.
        if (tripData.frontCargo){
            amountFront.setText(String.valueOf(tripData.massAmountFront) + " " + tripData.cargomassType);
            materialFront.setText(tripData.materiaaliId + " " + tripData.materialNameFront);
            kohdeFront.setText(tripData.tyonumeroId + " " + tripData.tyonumeroName +"\n" + tripData.customerId + " " + tripData.customerName);
        }

        if (tripData.rearCargo){
            amountRear.setText(String.valueOf(tripData.massAmountRear) + " " + tripData.cargomassTypeRear);
            materialBack.setText(tripData.materiaaliIdVaunu +" " + tripData.materialNameRear);
            kohdeRear.setText(tripData.tyonumeroIdRear+" " + tripData.tyonumeroNameRear + "\n" + tripData.customerIdRear + " " + tripData.customerNameRear);

        }

        dialog.show();
    }

    //---------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Relies on the base class having put the manual sqlite update item in the menu; findItem
        // returns null otherwise.
        super.onCreateOptionsMenu(menu);
        (menu.findItem(R.id.action_manualsqliteupdate)).setVisible(false);

        return true;
    }

    //---------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Disable back button
    }

    //---------------------------------------------------------------------------
    public void backToLoading(View v)
    {
        // Return the trip data to the calling activity
        final Intent returnIntent = new Intent();
        // Returns the trip with its driving and pause totals so far.
        returnIntent.putExtra("tripData", tripData);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    //---------------------------------------------------------------------------
    protected void updateIcons()
    {
        // Each call to this hook also moves the trip counters forward through updateViews.
        super.updateIcons();
        updateViews();
    }
    public void atDestination(View v){

        // Clears the pause flag before leaving; the button, colors and baselines are reset in
        // onActivityResult when unloading returns OK.
        onPause = false;
        // Switch to unload activity
        Intent i = new Intent(this, KPNUnloadActivity.class);
        i.putExtra("tripData", tripData);

        // Only the kpn_driving_valivarasto button sets the "valivarasto" extra to true; any other
        // view sets it to false.
        if (v.getId() == R.id.kpn_driving_valivarasto)
        {
            i.putExtra("valivarasto", true);
        }
        else
        {
            i.putExtra("valivarasto", false);
        }

        startActivityForResult(i, ACTIVITYRESULT_UNLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITYRESULT_UNLOAD){
            if (resultCode == RESULT_OK){
                // Resets the baselines so time and distance spent in the unload activity are not
                // counted as driving.
                lastUpdateTime = System.currentTimeMillis();
                lastUpdateDistance = ApeLocationService.totalDistance;
                // The trip is replaced by the copy changed during unloading.
                tripData = (ApeTripData) data.getSerializableExtra("tripData");
                onPause = false;
                pauseButton.setChecked(false);
                timeElapsedTV.setTextColor(textColor);
                distanceText.setTextColor(textColor);

                try
                {
                    AppGlobals.Comm(getApplicationContext()).setClientStatus(4,null);
                }
                catch(ApeCommException e)
                {
                    e.printStackTrace();
                }
            }else if (resultCode == 2){
                // Passes a cancel from the unload activity up to this activity's caller; any other
                // result code leaves state as it was.
                setResult(2,new Intent());
                finish();
            }
        }
    }

    private void updateTimeViews(){
        // Shows this trip's pause time, and in parentheses the shift's total break time from the
        // shift statistics singleton.
        pauseTimeTV.setText(ApeFormat.secondsToHHMMSS(tripData.tripPauseTime) + "\n(" + ApeFormat.secondsToHHMMSS(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalBreakTime) + ")");

    }
    public void openMap(View view){
        // Passes a space as an allowed character to Uri.encode, so spaces in the address are kept
        // and not encoded.
        String navigationUri = "google.navigation:q="+Uri.encode(destinationText.getText().toString(), " ");
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUri));
        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // The check fails when no installed app handles the navigation URI, and the same address
        // error is shown then.
        if (navigationIntent.resolveActivity(getPackageManager()) != null){
            // Navigation starts only when the shown text is non-empty, is not the literal "null",
            // and the trip address is longer than five characters; a three-character address is
            // displayed but gets the error.
            if (destinationText.getText().toString()!= null && !destinationText.getText().toString().isEmpty() && !destinationText.getText().toString().equals("null") && tripData.purkuOsoite.length() > 5){
                startActivity(navigationIntent);
            }else{
                ApeAndroid.showDialogOk(getString(R.string.error_title),getString(R.string.error_address),this);
            }
        }else{
            ApeAndroid.showDialogOk(getString(R.string.error_title),getString(R.string.error_address),this);
        }
    }

    public void cancelTrip(View v){
        // Every path through this confirmation saves or keeps a trip JSON and then finishes with
        // result code 2, which the caller reads as a cancelled trip.
        ApeAndroid.showDialog2Input(getString(R.string.kpn_cancel_trip_title),
                getString(R.string.kpn_cancel_trip_message), KPNDrivingActivity.this,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // Intent for returning with the cancel result
                        final Intent returnIntent = new Intent();
                        
                        // When a saved trip file exists, it is loaded so its cargobook ID can be
                        // compared with this trip's.
                        if (AppGlobals.AFS(getApplicationContext()).KPNTripJSONExists()) {
                            ApeTripData td = new ApeTripData();
                            try {
                                td.fromJSONObject(AppGlobals.AFS(getApplicationContext()).KPNLoadTrip());

                                // A matching ID overwrites the file at once. A null saved ID
                                // throws here and ends in the catch below, which also saves the
                                // current trip.
                                if (td.cargobookID.equals(tripData.cargobookID)) {
                                    try {
                                        AppGlobals.AFS(getApplicationContext()).KPNSaveTripJSON(tripData.toJSONObject());
                                        log.debug("Saved trip with same id found. Save file updated.");
                                    } catch (JSONException e) {
                                        log.error("error saving trip json: " + e);
                                    }
                                    setResult(2, returnIntent);
                                    finish();
                                } else {

                                    // A different saved trip prompts again: confirming overwrites
                                    // it, and declining keeps the earlier file; both options
                                    // finish with code 2.
                                    ApeAndroid.showDialog2Input(getString(R.string.kpn_cancel_trip_title),
                                            getString(R.string.kpn_cancel_trip_overwrite_confirmation),
                                            KPNDrivingActivity.this, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        AppGlobals.AFS(getApplicationContext()).KPNSaveTripJSON(tripData.toJSONObject());
                                                        log.debug("Trip data overwritten with different trip");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    setResult(2, returnIntent);
                                                    finish();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    setResult(2, returnIntent);
                                                    finish();
                                                    log.debug("Trip not saved, earlier save remains");
                                                }
                                            });
                                }
                            }catch (Exception e){
                                // Any failure to load or parse the saved trip is logged, and the
                                // current trip is written over the file.
                                log.error("error retrieving saved data. "+e);
                                try {
                                    AppGlobals.AFS(getApplicationContext()).KPNSaveTripJSON(tripData.toJSONObject());

                                } catch (JSONException e1) {
                                    log.error("error saving trip json: " + e1);
                                }
                                setResult(2, returnIntent);
                                finish();
                            }
                        }else{
                            try {
                                // With no saved file, the current trip becomes the saved one.
                                AppGlobals.AFS(getApplicationContext()).KPNSaveTripJSON(tripData.toJSONObject());

                                log.debug("No saved data found. Created trip file.");
                            } catch (JSONException e) {
                                log.error("error saving trip json: " + e);
                            }
                            setResult(2, returnIntent);
                            finish();
                        }

                    }
                });

    }
}
