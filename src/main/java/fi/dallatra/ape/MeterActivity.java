/*
 * Runs the on-trip meter screen. It takes a DriveMeter either from the launching intent or from a
 * saved unfinished trip, registers it with ApeLocationService, and refreshes the distance, time,
 * speed, mass, wait and travel-type displays from a Handler loop that ticks once a second. The
 * same loop periodically writes the meter and its cargobooks through the AFS helper and pops up
 * incoming cargobooks for acceptance. Toggle buttons pause the meter or switch it into wait and
 * hourwork modes. Child activities for hourwork, carry prefill, cargo unit boarding and manual
 * cargobooks report back through onActivityResult, which updates or replaces the meter, and the
 * active flag is cleared while a child activity is open so the loop skips its work. Many features
 * are switched by flags read from the sub-region JSON, and a trip ends by returning a result code
 * to the caller and finishing.
 */
package fi.dallatra.ape;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceHelper;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.CargoBookListAdapter;
import fi.dallatra.ape.vehicletype.VehicleType;
import fi.dallatra.ape.vehicletype.VehicleTypeAdapter;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.w3c.dom.Document;

/**
 * The worksite and foreman pickers in the cargobook accept dialog are driven by
 * bindTyonumeroIdListView, bindTyonjohtajaListView, setTyonumeroIdListViewSelection and
 * setTyonjohtajaListViewSelection, which this class calls but does not declare, so they come from
 * SQLiteSelectBaseActivity or above.
 */
public class MeterActivity extends SQLiteSelectBaseActivity
{
    private TextView tvDriveTime, tvDistance, tvSpeed, tvWait, tvTonnes, tvCarryWait, tvCarryHW, tvTravelInfo1;
    private ToggleButton tbHold, tbCarryWait, tbCarryHourwork, tbWait, tbMeterToggle, tbMeterToggleNoCalculate;
    private Button boardCargoUnitsBtn;
    private Handler bgHandler;
    private Runnable bgRunnable;
    private Logger log;
    /**
     * Gate for the one-second loop in createBgHandler. While it is false the loop still
     * reschedules itself but skips every display update, save and cargobook pop-up. It is cleared
     * before each child activity is started and set again when onActivityResult handles the
     * return.
     */
    private boolean active = true;
    private TextView tvMeterToggle, tvMeterToggleValues, tvMeterToggleNoCalc;
    private EditText referenceEdit;
    private Button referenceOk;
    private TextView referenceLabel;
    /**
     * Created once, in the first onResume that has bookingReferenceNumber on. It is detached and
     * re-attached around the setText in onResume, so restoring the saved reference text does not
     * count as an edit.
     */
    private TextWatcher watcher;
    private AlertDialog enterStationDialog = null;
    /**
     * These three fields are filled every time showAggregateCargobookAccept shows a dialog. The
     * CSV import handler registered in onCreate reads them to look up the worksite of the
     * cargobook that is still on screen.
     */
    private CargoBook swedishCargobook;
    private AlertDialog swedishCargobookAcceptDialog;
    private TextView swedishCargobookWorksite;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        log = LogManager.getLogger("MeterActivity");
        super.onCreate(savedInstanceState);
        log.debug("Create MeterActivity, instanceState null: " + (savedInstanceState == null));
        setContentView(R.layout.activity_meter);
        ApeUtil.onActivityCreateSetTheme(this);
        tvDistance = (TextView)findViewById(R.id.meter_distance);
        tvDriveTime = (TextView)findViewById(R.id.meter_drivetime);
        tvSpeed = (TextView)findViewById(R.id.meter_speedsign);
        tvTonnes = (TextView)findViewById(R.id.meter_tonnesign);
        tvTravelInfo1 = (TextView)findViewById(R.id.meter_traveltype_text1);
        boardCargoUnitsBtn = (Button)findViewById(R.id.meter_boardcargounits);
        referenceLabel = (TextView) findViewById(R.id.meter_reference_label);
        referenceEdit = (EditText) findViewById(R.id.meter_reference_edit);
        referenceOk = (Button) findViewById(R.id.meter_reference_ok);

        // Theme 1 gives the tonne and speed labels a darker text colour. Any other theme value
        // keeps the colours from the layout.
        if(ApeUtil.getTheme() == 1)
        {
            tvTonnes.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
            tvSpeed.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
        }

        // A saved trip is resumed only when the caller passes continueSavedTrip and AFS also
        // reports an unfinished trip. In every other case the launching intent must carry the
        // meter under the fi.dallatra.ape.DriveMeter key.
        boolean continueSavedT = getIntent().getBooleanExtra("continueSavedTrip", false);

        if(continueSavedT && AppGlobals.AFS(getApplicationContext()).unfinishedTripFound())
        {
            // The meter and its cargobooks are stored separately, so the mass cargobook list and
            // the carry cargobook are both loaded back into the restored meter before anything
            // reads them.
            drivemeter = AppGlobals.AFS(getApplicationContext()).loadDriveMeterFromFile();
            if(drivemeter != null)
            {
                drivemeter.setCargobooks(AppGlobals.AFS(getApplicationContext()).loadCargobooksFromFile());
                drivemeter.setCarryCargobook(AppGlobals.AFS(getApplicationContext()).loadCarryCargoBookFromFile());
                if(drivemeter.getMassCargoBooks(getApplicationContext()) != null) { log.debug("saved trip mass cargobooks: " + drivemeter.getMassCargoBooks(getApplicationContext()).toString());}
                if(drivemeter.getCarryCargoBook() != null) { log.debug("saved trip carry cargobook: " + drivemeter.getCarryCargoBook().toString());}
                // One cargobook at most is acknowledged as Received on resume: the first mass
                // cargobook if there is one, otherwise the carry cargobook. A trip with neither
                // sends no acknowledgement.
                if(drivemeter.getMassCargoBooks(getApplicationContext()) != null && drivemeter.getMassCargoBooks(getApplicationContext()).length > 0)
                {
                    AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getMassCargoBooks(getApplicationContext())[0].id, drivemeter.getMassCargoBooks(getApplicationContext())[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false);
                }
                else if(drivemeter.getCarryCargoBook() != null)
                {
                    AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false);
                }
            }
            else
            {
                // Without a meter the screen cannot run. The activity finishes at once, and
                // onCreate returns before the location listener or the loop is set up.
                log.error("Saved trip could not be loaded in MeterActivity");
                finish();
                return;
            }
        }
        else
        {
            // A fresh trip discards any earlier saved travel info. The new meter is written to
            // storage further down in onCreate.
            drivemeter = (DriveMeter) this.getIntent().getExtras().getSerializable("fi.dallatra.ape.DriveMeter");
            AppGlobals.AFS(getApplicationContext()).deleteSavedTravelInfo();
        }


        // The board-cargo-units button's enabled state is settled by three checks in order:
        // disableCombinedOnContract on a mass trip, then disableMachineTransport, then
        // disableMachineLoadInRaw on a pettuajo trip further down. Only the first check can
        // enable, so a match in either later check leaves the button off.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("disableCombinedOnContract", false) && drivemeter.isMassa())
        {
            boardCargoUnitsBtn.setEnabled(false);
        }
        else
        {
            boardCargoUnitsBtn.setEnabled(true);
        }

        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("disableMachineTransport"))
        {
            boardCargoUnitsBtn.setEnabled(false);
        }
        log.debug("DriveMeter at start: " + drivemeter);

        // Registers the current meter object as a location listener. onDestroy removes whatever
        // meter the field holds at that time, and the hourwork result swaps the registration when
        // it replaces the meter.
        locationListener();

        tbHold = (ToggleButton) findViewById(R.id.meter_holdbutton);
        // Hold pauses the meter and frames distance and time in red. Releasing it unpauses, clears
        // both frames and sets client state 2, the value every toggle in this method returns to
        // when it is switched off.
        tbHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    log.info("[HOLD]");
                    drivemeter.setPaused(true);
                    tvDistance.setBackgroundResource(R.drawable.rounded_red_borders);
                    tvDriveTime.setBackgroundResource(R.drawable.rounded_red_borders);
                    drivemeter.setClientState(5, getApplicationContext());
                }
                else
                {
                    log.info("[CONTINUE]");
                    drivemeter.setPaused(false);
                    tvDistance.setBackgroundResource(0);
                    tvDriveTime.setBackgroundResource(0);
                    drivemeter.setClientState(2, getApplicationContext());
                }
            }
        });


        tbCarryWait = (ToggleButton)findViewById(R.id.meter_carrywait);
        tbCarryHourwork = (ToggleButton)findViewById(R.id.meter_carryhw);
        tvCarryWait = (TextView)findViewById(R.id.meter_carrywait_label);
        tvCarryHW = (TextView)findViewById(R.id.meter_carryhw_label);

        // The carry wait toggle is shown for a siirto trip, or for an hourwork trip when
        // TT.EnableKSWait is set. The disableKonesiirtoOdotus check further down can hide it
        // again.
        if(drivemeter.isSiirto() || drivemeter.isTuntityo() && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("TT.EnableKSWait"))
        {
            tbCarryWait.setVisibility(View.VISIBLE);
            tvCarryWait.setVisibility(View.VISIBLE);
        }

        // The carry hourwork toggle appears only on siirto trips that have KSTTbutton set and
        // whose carry trip is not already time based.
        if(drivemeter.isSiirto() && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("KSTTbutton") && !drivemeter.getTransportInfo().CarryTripIsTimeBased)
        {
            tbCarryHourwork.setVisibility(View.VISIBLE);
            tvCarryHW.setVisibility(View.VISIBLE);
        }


        // Turning carry wait on pauses the meter, starts the secondary wait counter and sets
        // client state 3. It also disables the carry hourwork toggle, the destination button and
        // hold, so only one secondary counter runs at a time and it cannot be mixed with hold or
        // arrival.
        tbCarryWait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)

            {
                if (isChecked)
                {
                    findViewById(R.id.meter_ondestination).setEnabled(false);
                    findViewById(R.id.meter_holdbutton).setEnabled(false);
                    drivemeter.setPaused(true);
                    drivemeter.setWaiting_WaitHours_secondary(true);
                    tbCarryHourwork.setEnabled(false);
                    drivemeter.setClientState(3, getApplicationContext());
                }
                else
                {
                    findViewById(R.id.meter_ondestination).setEnabled(true);
                    findViewById(R.id.meter_holdbutton).setEnabled(true);
                    drivemeter.setPaused(false);
                    drivemeter.setWaiting_WaitHours_secondary(false);
                    tbCarryHourwork.setEnabled(true);
                    drivemeter.setClientState(2, getApplicationContext());

                }
            }
        });

        // This listener mirrors the carry wait one, with the roles swapped: it starts the
        // secondary work counter, disables carry wait, and uses client state 4 instead of 3.
        tbCarryHourwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)

            {
                if (isChecked)
                {
                    findViewById(R.id.meter_ondestination).setEnabled(false);
                    findViewById(R.id.meter_holdbutton).setEnabled(false);
                    drivemeter.setPaused(true);
                    drivemeter.setWorking_WorkHours_secondary(true);
                    tbCarryWait.setEnabled(false);
                    drivemeter.setClientState(4, getApplicationContext());
                }
                else
                {
                    findViewById(R.id.meter_ondestination).setEnabled(true);
                    findViewById(R.id.meter_holdbutton).setEnabled(true);
                    drivemeter.setPaused(false);
                    drivemeter.setWorking_WorkHours_secondary(false);
                    tbCarryWait.setEnabled(true);
                    drivemeter.setClientState(2, getApplicationContext());
                }
            }
        });

        // This check runs after the visibility checks above, so it hides the carry wait controls
        // even when a siirto or hourwork trip has just made them visible.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("disableKonesiirtoOdotus"))
        {
            tbCarryWait.setVisibility(View.GONE);
            tvCarryWait.setVisibility(View.GONE);
        }

        tbWait = (ToggleButton)findViewById(R.id.meter_wait);
        tvWait = (TextView)findViewById(R.id.meter_wait_label);

        // The main wait toggle and its label are made visible here only when OdotusnappiAjo is
        // set. The one-second loop can still show or hide the label independently, based on the
        // recorded WaitHours.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("OdotusnappiAjo"))
        {
            tbWait.setVisibility(View.VISIBLE);
            tvWait.setVisibility(View.VISIBLE);

            // Debug shortcut: each tap on the wait label adds 60 seconds to the meter through
            // addTimeDelta, and adds the same 60 to the shift's totalWait, so both totals move
            // together.
            if(AppGlobals.Conf.optBoolean("debugMode"))
            {
                tvWait.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        drivemeter.addTimeDelta(60, getApplicationContext());
                        ShiftStatistics.getInstance(MeterActivity.this).getShiftInfo().totalWait+=60;
                    }
                });
            }
        }

        // Main wait mode pauses the meter, runs the primary WaitHours counter and sets client
        // state 3. Unlike the carry toggles, it leaves carry hourwork enabled.
        tbWait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)

            {
                // Resets the wait clock at every switch. For example, if wait is switched on 700
                // ms after the last tick, the shift wait counts only from this moment; without the
                // reset the next tick would also count time from before waiting began.
                lastUpdateTime = System.currentTimeMillis();
                if (isChecked)
                {
                    findViewById(R.id.meter_ondestination).setEnabled(false);
                    findViewById(R.id.meter_holdbutton).setEnabled(false);
                    drivemeter.setPaused(true);
                    drivemeter.setWaiting_WaitHours(true);
                    drivemeter.setClientState(3, getApplicationContext());
                }
                else
                {
                    findViewById(R.id.meter_ondestination).setEnabled(true);
                    findViewById(R.id.meter_holdbutton).setEnabled(true);
                    drivemeter.setPaused(false);
                    drivemeter.setWaiting_WaitHours(false);
                    drivemeter.setClientState(2, getApplicationContext());
                }

            }
        });

        // Starting point for the shift wait accumulation in the background loop. After this,
        // lastUpdateTime is advanced only by the wait toggle and by loop ticks while waiting.
        lastUpdateTime = System.currentTimeMillis();
        lastUpdateDistance = ApeLocationService.totalDistance;

        tbMeterToggle = (ToggleButton)findViewById(R.id.meter_togglebutton);
        tbMeterToggleNoCalculate = (ToggleButton)findViewById(R.id.meter_togglebutton_no_calculating);
        tvMeterToggle = (TextView) findViewById(R.id.meter_togglebutton_label);
        tvMeterToggleNoCalc = (TextView) findViewById(R.id.meter_togglebutton_label_no_calc);
        tvMeterToggleValues = (TextView) findViewById(R.id.meter_togglebutton_values);

        // The toggle state is passed straight to the meter. The loop, the debug taps and onResume
        // read te.meterToggleTime and te.meterToggleKm back from the transport info for display.
        tbMeterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                drivemeter.setMeterToggle(isChecked);
            }
        });

        // The meter toggle is offered only when MeterToggle is set and the trip is neither siirto
        // nor priced with the Hinaus15 or HinausKm named price. In any other case it is unchecked
        // and hidden together with its label and value line.
        if((RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle")) && (!drivemeter.isSiirto() && !drivemeter.getTransportInfo().SelectedNamedPrice.equals("Hinaus15") && !drivemeter.getTransportInfo().SelectedNamedPrice.equals("HinausKm")))
        {
            tbMeterToggle.setVisibility(View.VISIBLE);
            tbMeterToggle.setChecked(false);
            tvMeterToggle.setVisibility(View.VISIBLE);
            tvMeterToggle.setText(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("MeterToggle.Text"));

            tvMeterToggleValues.setVisibility(View.VISIBLE);
            tvMeterToggleValues.setText("");
        }
        else
        {
            tbMeterToggle.setChecked(false);
            tbMeterToggle.setVisibility(View.GONE);
            tvMeterToggle.setVisibility(View.GONE);
            tvMeterToggleValues.setVisibility(View.GONE);
        }

        // MeterOnOffToggle swaps the counting toggle for a no-calculate one. The new toggle reuses
        // the MeterToggle.Text label and only records its checked state in meterOnOffExtra of the
        // transport info.
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterOnOffToggle"))
        {
            tbMeterToggle.setVisibility(View.GONE);
            tbMeterToggle.setChecked(false);
            tbMeterToggleNoCalculate.setVisibility(View.VISIBLE);
            tbMeterToggleNoCalculate.setChecked(false);
            tvMeterToggle.setVisibility(View.GONE);

            tvMeterToggleNoCalc.setVisibility(View.VISIBLE);
            tvMeterToggleNoCalc.setText(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("MeterToggle.Text"));

            tvMeterToggleValues.setVisibility(View.GONE);

            tbMeterToggleNoCalculate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    drivemeter.getTransportInfo().meterOnOffExtra = isChecked;
                }
            });
        }
        else
        {
            tbMeterToggleNoCalculate.setChecked(false);
            tbMeterToggleNoCalculate.setVisibility(View.GONE);
            tvMeterToggleNoCalc.setVisibility(View.GONE);
        }

        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("disableMachineLoadInRaw") && (PriceHelper.IsPettuajo(drivemeter.getTransportInfo().TravelType)))
        {
            boardCargoUnitsBtn.setEnabled(false);
        }

        debugThings();

        createBgHandler();

        // The import proceeds in this order: copy the file to external storage with a rahtiape_
        // prefix, import it into the database as UTF-8, stamp the update time, delete the file,
        // then acknowledge success with the time the handler started. UI work is posted with
        // runOnUiThread, so this callback may arrive on a thread other than the UI thread.
        AppGlobals.Comm(getApplicationContext()).setSqliteUpdateCSVHandler(new IApeCommHandler()
        {
            @Override
            public void handleSQLiteUpdateCSV(String filename)
            {
                FileInputStream f = null;
                Date d = new Date();
                try
                {
                    Log.d(TAG, "CSV-import: "+filename);

                    ApeFS.copyInternalToExternal(filename, "rahtiape_" + filename);
                    f = openFileInput(filename);
                    AppGlobals.Database(getApplicationContext()).importCSV(new InputStreamReader(f,"UTF-8"));
                    AppGlobals.Database(getApplicationContext()).setLastUpdateTimestamp();
                    deleteFile(filename);
                    AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(d, true, "OK");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_success, Toast.LENGTH_SHORT).show();
                            // This is the follow-up to the data update request sent when an accept
                            // dialog opens with an unresolved worksite or foreman. If that dialog
                            // is still showing, the worksite is looked up again from the fresh
                            // data; a positive ID clears the red marker, and the picker selection
                            // is set to the looked-up ID.
                            if (swedishCargobookAcceptDialog != null) {
                                if (swedishCargobookAcceptDialog.isShowing() && swedishCargobookWorksite != null && swedishCargobook != null) {
                                    CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
                                    CargoBookManager.TyonumeroEntry tnums = cbm.getWorksiteID(swedishCargobook.tuotantokausi, swedishCargobook.tilaavapiiri, swedishCargobook.tyonumero);
                                    swedishCargobook.tyonumeroID =  tnums.ID;
                                    swedishCargobook.tyomaaNimi = tnums.TyoNimi;

                                    if (swedishCargobook.tyonumeroID > 0) {
                                        swedishCargobookWorksite.setBackgroundResource(0);
                                    }

                                    Log.wtf("swedish", swedishCargobook.tyonumeroID + " / " + swedishCargobook.tyomaaNimi);

                                    setTyonumeroIdListViewSelection(swedishCargobookWorksite, swedishCargobook.tyonumeroID);
                                }
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    // On failure a negative acknowledgement with the exception message is
                    // attempted. Any failure of that acknowledgement is ignored, so the error
                    // toast is still shown.
                    log.error("CSV-import", e);
                    try { AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(d, false, e.getMessage()); } catch (Exception e1) { }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                finally
                {
                    // Closing is attempted on every path. When the failure came before
                    // openFileInput, f is still null, and the resulting exception is swallowed
                    // here.
                    try { f.close(); } catch (Exception e) {}
                }
            }
        });


        try
        {
            // With filterVehicleTypes on, a contract-only trip whose selected vehicle type allows
            // only hourwork gets bit 0x80 added to TravelType. This is the same bit the hourwork
            // radio choice sets in the accept dialog; for example, a TravelType of 1 becomes 0x81.
            // Any exception is only logged and leaves TravelType as it was.
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("filterVehicleTypes") && (drivemeter.isUrakkaOnly()) && (VehicleType.isSelectedVehicleTypeHourWorkOnly(getApplicationContext())))
            {
                drivemeter.getTransportInfo().TravelType = drivemeter.getTransportInfo().TravelType | 0x80;
            }
        }
        catch(Exception e)
        {
            log.error("Error forcing hourwork", e);
        }

        try
        {
            // The meter and its cargobooks are written once right after setup, so a saved copy
            // exists from the start of the trip. After that the loop rewrites them whenever the
            // elapsed time reaches a multiple of 30 seconds.
            AppGlobals.AFS(getApplicationContext()).writeDriveMeterToFile(drivemeter);
            AppGlobals.AFS(getApplicationContext()).writeCargobooksToFile(drivemeter.getMassCargoBooksList(), drivemeter.getCarryCargoBook());
        }
        catch(Exception e)
        {
            log.error("Error writing drivemeter in MeterActivity!", e);
            e.printStackTrace();
        }

        // Only the first mass cargobook is checked here, and only when the meter has at least one.
        if (drivemeter.getMassCargoBooks(getApplicationContext()).length > 0)
        {
            drivemeter.checkIfWorksiteChanged(getApplicationContext(), drivemeter.getMassCargoBooks(getApplicationContext())[0]);//To set the correct worksite ID
        }

    }

    private void debugThings()
    {
        // FLAG_DEBUGGABLE is set in the application flags of debuggable builds. The tap shortcuts
        // below are installed for such builds, or whenever debugMode is on in AppGlobals.Conf.
        boolean debug = (0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        isDebug = debug;
        if(debug || AppGlobals.Conf.optBoolean("debugMode"))
        {
            // Each tap on the distance adds 1 km to the meter, and each tap on the drive time adds
            // 60 s. When the meter toggle is on, the toggle values are redrawn straight away
            // rather than waiting for the next tick.
            tvDistance.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drivemeter.addKilometersDelta(1, getApplicationContext());
                    if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle"))
                    {
                        if(tbMeterToggle.isChecked())
                        {
                            tvMeterToggleValues.setText(getString(R.string.meter_toggle_values,
                                    TimeSpan.FromSeconds(drivemeter.getTransportInfo().te.meterToggleTime).toStringDisplay(),
                                    String.format("%.1f", drivemeter.getTransportInfo().te.meterToggleKm)));
                        }
                    }
                }
            });
            tvDriveTime.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drivemeter.addTimeDelta(60, getApplicationContext());
                    if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle"))
                    {
                        if(tbMeterToggle.isChecked())
                        {
                            tvMeterToggleValues.setText(getString(R.string.meter_toggle_values,
                                    TimeSpan.FromSeconds(drivemeter.getTransportInfo().te.meterToggleTime).toStringDisplay(),
                                    String.format("%.1f", drivemeter.getTransportInfo().te.meterToggleKm)));
                        }
                    }
                }
            });

        }
    }

    private void createBgHandler()
    {
        // One TimeSpan instance is reused by every tick to format the drive time; the runnable
        // sets its total seconds before each display.
        final TimeSpan ts = new TimeSpan();
        // A Handler created with no arguments binds to the looper of the calling thread. onCreate
        // runs on the UI thread, so every tick runs there and can touch the views directly.
        bgHandler = new Handler();
        bgRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.wtf("background", "in background: " + ApeUtil.isAppInBackground());
                if(active)
                {
                    // The session's isSiirtoOn flag is refreshed from TravelType on each active
                    // tick. A carry type added through the prefill result is therefore reflected
                    // within about a second.
                    if(PriceHelper.HasSiirto(drivemeter.getTransportInfo().TravelType))
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().isSiirtoOn = true;
                    else
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().isSiirtoOn = false;

                    try
                    {
                        // The write happens on ticks where the whole seconds elapsed since
                        // DepartTime are a multiple of 30. For example, 119 s gives remainder 29
                        // and no write, while 120 s gives 0 and a write. Ticks are only roughly a
                        // second apart, so a given multiple can be missed or hit twice. After a
                        // write, client state -1 is sent.
                        if(((new Date()).getTime() - drivemeter.getTransportInfo().DepartTime.getTime())/1000 % 30 == 0)
                        {
                            log.info("Writing trip data to file in MeterActivity");
                            AppGlobals.AFS(getApplicationContext()).writeDriveMeterToFile(drivemeter);
                            AppGlobals.AFS(getApplicationContext()).writeCargobooksToFile(drivemeter.getMassCargoBooksList(), drivemeter.getCarryCargoBook());
                            drivemeter.setClientState(-1, getApplicationContext());
                        }
                    }
                    catch(Exception e)
                    {
                        // A failed write is logged, and the rest of the tick still runs, so the
                        // displays keep updating.
                        log.error("Error writing drivemeter in MeterActivity!", e);
                        e.printStackTrace();
                    }

                    tvDistance.setText(String.format("%.1f km", drivemeter.getTripDrivingDistance()));
                    tvSpeed.setText(String.format("%.0f", ApeLocationService.currentSpeed));
                    // getCargoMass is divided by 1000 with integer division, so the whole tonnes
                    // are shown truncated: 12750 becomes 12t.
                    tvTonnes.setText(String.format("%dt", new Integer(drivemeter.getTransportInfo().getCargoMass()/1000)));
                    ts.setTotalSeconds(drivemeter.getTripDrivingTime());
                    tvDriveTime.setText(ts.toStringDisplay());
                    // The carry wait and carry hourwork labels are rewritten only while their mode
                    // is on, so after the toggle is released they keep showing the last total.
                    if(drivemeter.isWaiting_WaitHours_secondary()) tvCarryWait.setText(getString(R.string.meter_carrywait_label, drivemeter.getTransportInfo().WaitHours_secondary.toStringDisplay()));
                    if(drivemeter.isWorking_WorkHours_secondary()) tvCarryHW.setText(getString(R.string.meter_carryhw_label, drivemeter.getTransportInfo().WorkHours_secondary.toStringDisplay()));
                    // The wait label is shown as soon as any WaitHours has been recorded, even if
                    // OdotusnappiAjo kept the toggle itself hidden. Its text advances only while
                    // waiting; otherwise it shows the value set in onResume or the last waiting
                    // tick.
                    if(drivemeter.getTransportInfo().WaitHours.TotalSeconds() > 0)
                    {
                        tvWait.setVisibility(View.VISIBLE);
                        if(drivemeter.isWaiting_WaitHours()) tvWait.setText(getString(R.string.meter_wait_label, drivemeter.getTransportInfo().WaitHours.toStringDisplay()));
                    }
                    else
                    {
                        tvWait.setVisibility(View.GONE);
                    }

                    ImageButton ib;
                    // The vehicle icon is chosen by precedence: siirto-only trips first, then
                    // combined mass and siirto, then VehicleType 0, 1 or 2. Any other VehicleType
                    // leaves the previous image in place.
                    ib = (ImageButton) findViewById(R.id.meter_vehicletype);
                    if(drivemeter.isSiirtoOnly())
                    {
                        ib.setImageResource(R.drawable.lavetti);
                    }
                    else if(drivemeter.isMassa() && drivemeter.isSiirto())
                    {
                        ib.setImageResource(R.drawable.massajasiirto);
                    }
                    else if(drivemeter.getTransportInfo().VehicleType == 0)
                    {
                        ib.setImageResource(R.drawable.kuorma_auto);
                    }
                    else if(drivemeter.getTransportInfo().VehicleType == 1)
                    {
                        ib.setImageResource(R.drawable.rekka);
                    }
                    else if(drivemeter.getTransportInfo().VehicleType == 2)
                    {
                        ib.setImageResource(R.drawable.yhdistelma);
                    }

                    // A pending cargobook is offered once per tick while the screen is active.
                    // showAggregateCargobookAccept receives the Document from nextCargobook
                    // together with the current meter.
                    if(AppGlobals.Comm(getApplicationContext()).nextCargobookIsAwaiting() && active==true)
                    {
                        boolean canShowCargobook = true;

                        // From API 29, apps cannot start activities from the background unless
                        // they hold the overlay permission. Without that permission and with the
                        // app in the background, the cargobook is left pending and retried on
                        // later ticks.
                        if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(getApplicationContext()))
                        {
                            if (ApeUtil.isAppInBackground())
                            {
                                canShowCargobook = false;
                                log.debug("Can't show cargobook, Android 10, no permission and app in background.");
                            }
                        }

                        if (canShowCargobook)
                        {
                            // If the app is in the background at this point, it is brought to the
                            // front first so that the dialog shown next is visible.
                            if (ApeUtil.isAppInBackground())
                            {
                                ApeUtil.bringAppToFront(MeterActivity.this, MeterActivity.class);
                            }
                            showAggregateCargobookAccept(AppGlobals.Comm(getApplicationContext()).nextCargobook(), drivemeter);
                        }
                    }

                    // The toggle counters are redrawn each second only while MeterToggle is set,
                    // the toggle is checked and hold is off.
                    if((RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle")) && (tbMeterToggle.isChecked()) && (!tbHold.isChecked()))
                    {
                        calculateToggleTimeAndDistance();
                    }

                    // The travel type label is rebuilt each tick from TravelType and the siirto
                    // subtype, so bit changes made by results or dialogs appear within a second.
                    String travelTypeStr = RegionalManager.getInstance(getApplicationContext()).getTravelTypeLabel(drivemeter.getTransportInfo().TravelType, drivemeter.getTransportInfo().te.setSiirtoSubType);
                    tvTravelInfo1.setText(travelTypeStr);



                    // While waiting, each tick adds the whole seconds since lastUpdateTime to the
                    // shift's totalWait and then restarts the clock. For example, a 1020 ms gap
                    // adds 1, and the 20 ms remainder is dropped.
                    if(tbWait.isChecked())
                    {
                        ShiftState si = ShiftStatistics.getInstance(MeterActivity.this).getShiftInfo();
                        si.totalWait += (System.currentTimeMillis() - lastUpdateTime)/1000;
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }

                // The runnable re-posts itself even when active is false, so the loop keeps
                // running through child activities until onDestroy removes it.
                bgHandler.postDelayed(this, 1000);
            }
        };
        // The first tick runs about a second after onCreate, by which point all views and
        // listeners are in place.
        bgHandler.postDelayed(bgRunnable, 1000);


    }

    /**
     * Shows te.meterToggleTime as a TimeSpan and te.meterToggleKm with one decimal; for example,
     * 12.34 km is shown as 12.3. The debug taps and onResume format the same values in the same
     * way.
     */
    private void calculateToggleTimeAndDistance()
    {
        tvMeterToggleValues.setText(getString(R.string.meter_toggle_values,
                TimeSpan.FromSeconds(drivemeter.getTransportInfo().te.meterToggleTime).toStringDisplay(),
                String.format("%.1f", drivemeter.getTransportInfo().te.meterToggleKm)));
    }

    private void locationListener()
    {
        Log.d(TAG, "METERL: onCreate");
        log.debug("MeterActivity registered location listener.");
        // The meter itself is the listener; ApeLocationService delivers location updates to this
        // object until removeListener is called with it.
        ApeLocationService.addListener(drivemeter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log.debug("MeterActivity destroy.");
        Log.wtf(TAG, "METERL: onDestroy");
        // The runnable re-posts itself every second, so removing its callbacks here is what ends
        // the loop. The null check covers an onCreate that returned before createBgHandler ran.
        if (bgHandler != null) bgHandler.removeCallbacks(bgRunnable);
        Log.wtf("bghandler", "destroy bghandler Meter");
        ApeLocationService.removeListener(drivemeter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "METERL: onPause");
        Log.wtf(TAG, "METERL: onPause");
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "METERL: onResume");
        Log.wtf(TAG, "METERL: onResume");
        super.onResume();
        // The booking reference controls are built on every resume when bookingReferenceNumber is
        // set, and hidden otherwise. Their state is kept in app preferences under
        // previous_reference_number and reference_number_approved.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")) {
            if (watcher == null) {
                watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke clears the approval and stores the current text. An edit
                        // after approval therefore needs OK again, and the typed text is restored
                        // on the next resume.
                        AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
                        AppGlobals.appPrefs(getApplicationContext()).edit().putString("previous_reference_number", s.toString()).apply();
                        referenceEdit.setBackgroundResource(R.drawable.rounded_red_borders);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
            }
            referenceLabel.setVisibility(View.VISIBLE);
            referenceEdit.setVisibility(View.VISIBLE);
            referenceOk.setVisibility(View.VISIBLE);
            // The watcher is detached before setText, so loading the saved text does not clear an
            // earlier approval. It is attached again once the listeners are set.
            referenceEdit.removeTextChangedListener(watcher);
            referenceEdit.setText(AppGlobals.appPrefs(getApplicationContext()).getString("previous_reference_number", ""));
            // A black border marks an approved reference, and a red border marks one that still
            // needs OK.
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
            referenceOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only non-empty text can be approved. Pressing OK on an empty field does
                    // nothing and leaves the red border.
                    if (!referenceEdit.getText().toString().isEmpty()) {
                        referenceEdit.setBackgroundResource(R.drawable.rounded_black_borders);
                        AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", true).apply();
                        referenceEdit.setCursorVisible(false);
                        ApeUtil.hideKeyboard(MeterActivity.this, referenceEdit);
                    }
                }
            });
            referenceEdit.addTextChangedListener(watcher);
        } else {
            referenceLabel.setVisibility(View.GONE);
            referenceEdit.setVisibility(View.GONE);
            referenceOk.setVisibility(View.GONE);
        }
        // With FactoryWaitNew, an empty SelectedNamedPrice is filled from the preference that the
        // vehicle type spinner in the accept dialog writes.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew") && drivemeter.getTransportInfo().SelectedNamedPrice.equals("")) {
            drivemeter.getTransportInfo().SelectedNamedPrice = AppGlobals.appPrefs(getApplicationContext()).getString("SelectedNamedPrice", "");
        }

        if((RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle")))
        {
            tvMeterToggleValues.setText(getString(R.string.meter_toggle_values,
                    TimeSpan.FromSeconds(drivemeter.getTransportInfo().te.meterToggleTime).toStringDisplay(),
                    String.format("%.1f", drivemeter.getTransportInfo().te.meterToggleKm)));
        }
        // The wait label is set from WaitHours on every resume, because the loop rewrites it only
        // while waiting.
        tvWait.setText(getString(R.string.meter_wait_label, drivemeter.getTransportInfo().WaitHours.toStringDisplay()));

        Log.d(TAG, "Resume MeterActivity");
        // About 1.1 s after resume, client state 3 is sent if the wait toggle is on, otherwise 2.
        // The TimerTask runs on the Timer's own thread, not the UI thread.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(tbWait.isChecked())
                {
                    drivemeter.setClientState(3, getApplicationContext());
                }
                else
                {
                    drivemeter.setClientState(2, getApplicationContext());
                }
            }
        }, 1100);

        // The TDS event handler is set to null each time this screen resumes.
        AppGlobals.TDS(getApplicationContext()).setTdsEventHandler(null);

        // A cancel pushed through ApeComm ends the trip the same way as the menu abort: result
        // code 3 with the meter attached, and every mass cargobook acknowledged as
        // RetroactivelyAborted with its own isManual flag. Unlike the menu abort, this path
        // deletes the saved travel info instead of writing it.
        AppGlobals.Comm(getApplicationContext()).setCancelTripHandler(new IApeCommHandler()
        {
            @Override
            public void handleCancelTrip()
            {
                super.handleCancelTrip();
                log.info("[FORCE CANCEL TRIP]");

                Intent i = new Intent();
                i.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
                setResult(3, i);

                CargoBook[] cb;
                cb = drivemeter.getMassCargoBooks(getApplicationContext());
                for(int j=0; j<cb.length; j++)
                {
                    AppGlobals.Comm(getApplicationContext()).AckCargobook(cb[j].id, cb[j].tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, cb[j].isManual);
                }
                // The carry cargobook is acknowledged with the manual flag set to true, whatever
                // its own isManual value is.
                if(drivemeter.getCarryCargoBook() != null) AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true);

                AppGlobals.AFS(getApplicationContext()).deleteSavedTravelInfo();
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_meter, menu);
        // The menu is stored in the inherited menu field before the superclass handles it, and
        // cargobookListItem is made visible after that call.
        this.menu = menu;
        super.onCreateOptionsMenu(menu);
        cargobookListItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Settings is consumed without any action.
        if (id == R.id.action_settings)
        {
            return true;
        }

        if(id == R.id.action_meter_aborttrip)
        {
            log.debug("Abort trip?");
            // The abort runs only after the confirmation dialog's positive answer. It saves the
            // meter and cargobooks first, then returns result 3 with the meter and acknowledges
            // each cargobook as RetroactivelyAborted before finishing.
            ApeAndroid.showDialog2Input(getString(R.string.abort_trip_title), getString(R.string.abort_trip_question), this, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    log.info("[ABORT TRIP]");

                    try
                    {
                        AppGlobals.AFS(getApplicationContext()).writeDriveMeterToFile(drivemeter);
                        AppGlobals.AFS(getApplicationContext()).writeCargobooksToFile(drivemeter.getMassCargoBooksList(), drivemeter.getCarryCargoBook());
                    }
                    catch(Exception e)
                    {
                        log.error("Error writing drivemeter in MeterActivity!", e);
                        e.printStackTrace();
                    }

                    Intent i = new Intent();
                    i.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
                    setResult(3, i);

                    CargoBook[] cb;
                    cb = drivemeter.getMassCargoBooks(getApplicationContext());
                    for(int j=0; j<cb.length; j++)
                    {
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(cb[j].id, cb[j].tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, cb[j].isManual);
                    }
                    if(drivemeter.getCarryCargoBook() != null)
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(drivemeter.getCarryCargoBook().id, drivemeter.getCarryCargoBook().tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true);

                    finish();
                }
            });
            return true;
        }

        if(id == R.id.action_counterdebug)
        {
            // The counter inspector opens only in debugMode; otherwise the item is still consumed
            // and nothing happens.
            if(AppGlobals.Conf.optBoolean("debugMode"))
            {
                CounterDebug.setCounterToInspect(drivemeter);
                startActivity(new Intent(getApplicationContext(), CounterDebug.class));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onArrivedToWorksiteClicked(View clickedButton)
    {
        // The loop is paused while the hourwork screen owns the meter. The meter travels there as
        // a serialized extra, and the resulting copy comes back in onActivityResult.
        active = false;
        Intent i = new Intent(getApplicationContext(), HourworkActivity.class);
        i.putExtra("fi.dallatra.ape.DriveMeter", drivemeter);
        // A running meter toggle is handed over as the meterToggle extra and switched off here.
        if (tbMeterToggle.isChecked()) {
            i.putExtra("meterToggle", true);
            tbMeterToggle.setChecked(false);
        }
        // Request code 10 is the value of ACTIVITYRESULT_HOURWORK, so the result is handled by the
        // hourwork branch of onActivityResult.
        startActivityForResult(i, 10);
    }

    public void onBoardCargoUnitsClicked(View clickedButton)
    {
        log.debug("[Konelastaus]");

        // On a trip that is not yet siirto, the carry details are collected first; the prefill
        // result builds a carry cargobook and then calls onBoardCargoUnits. A siirto trip goes
        // straight to boarding.
        if(!drivemeter.isSiirto())
        {
            active = false;
            Intent i;
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
                i = new Intent(getApplicationContext(), CarryPreFillSimpleActivity.class);
            } else {
                i = new Intent(getApplicationContext(), CarryPreFillActivity.class);
            }
            startActivityForResult(i, ACTIVITYRESULT_CARRY_TRIP_PREFILL);
        }
        else
        {
            onBoardCargoUnits();
        }
    }
    protected void onBoardCargoUnits()
    {
        // The current cargo units and the lisalava flag go to the boarding screen. Its result
        // replaces lisalava and adds the returned units to the meter.
        active = false;
        Intent i = new Intent(getApplicationContext(), CarryBoardCargounitsActivity.class);
        i.putExtra("BCU.Units", drivemeter.getKoneArray());
        i.putExtra("Lisalava", drivemeter.getTransportInfo().lisalava);
        startActivityForResult(i, ACTIVITYRESULT_BOARD_CARGOUNITS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode + " code " + resultCode);

        // This call is skipped for results 2 and 4, where the hourwork branch finishes the
        // activity. Its return value is discarded, and any exception is only printed.
        if(resultCode != 2 && resultCode != 4)
        {
            try
            {
                drivemeter.getMassCargoBooks(getApplicationContext());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        if(requestCode == ACTIVITYRESULT_HOURWORK)
        {
            // The listener is removed before the meter field can be replaced. When the hourwork
            // screen continues the trip, the deserialized copy is registered at the end of that
            // branch.
            ApeLocationService.removeListener(drivemeter);

            if(resultCode == 1) // OK/Continue
            {
                active = true;
                // The meter returned from the hourwork screen replaces the field, so every
                // listener and the loop, which read the field through the activity, work on the
                // new object from here on.
                drivemeter = (DriveMeter)data.getSerializableExtra("fi.dallatra.ape.DriveMeter");
                drivemeter.firstUpdate = true;

                try
                {
                    AppGlobals.AFS(getApplicationContext()).writeDriveMeterToFile(drivemeter);
                    AppGlobals.AFS(getApplicationContext()).writeCargobooksToFile(drivemeter.getMassCargoBooksList(), drivemeter.getCarryCargoBook());
                }
                catch(Exception e)
                {
                    log.error("Error writing drivemeter in MeterActivity!", e);
                    e.printStackTrace();
                }

                ApeLocationService.addListener(drivemeter);

                log.debug(String.format("Stats from hourwork: B: %s W: %s H: %s",
                        drivemeter.getTransportInfo().BailHours,
                        drivemeter.getTransportInfo().WaitHours,
                        drivemeter.getTransportInfo().WorkHours));
            }
            else if(resultCode == 2 || resultCode == 4) // Finished travel / Finished shift
            {
                // Results 2 and 4 close the meter. Saved travel info is deleted, and the same code
                // is passed on to the caller.
                active = false;
                log.debug("Suljetaan Meter.");
                log.debug("Poistetaan tallennetut ajon tiedot laitteelta.");
                AppGlobals.AFS(getApplicationContext()).deleteSavedTravelInfo();
                setResult(resultCode);
                finish();
            }
        }
        else if(requestCode == ACTIVITYRESULT_CARRY_TRIP_PREFILL)
        {
            if(resultCode == RESULT_OK)
            {
                try
                {
                    log.debug("--- Siirtoajo alkaa ---");
                    Calendar now = new GregorianCalendar();
                    CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
                    log.info("--- Starting carry trip ---");

                    TransportInfo transportInfo = drivemeter.getTransportInfo();
                    // Absent extras read as 0, so a missing carry type leaves TravelType as it
                    // was. For example, 1 OR 0 stays 1, while 1 OR 4 gives 5.
                    transportInfo.TravelType = transportInfo.TravelType | data.getIntExtra("PreFill.CarryType", 0);
                    transportInfo.CarryTripIsTimeBased = data.getBooleanExtra("PreFill.CarryTimeBased", false);
                    transportInfo.te.setSiirtoSubType = data.getIntExtra("PreFill.CarrySubType", 0);
                    log.debug("TravelType: " + transportInfo.TravelType);
                    log.debug("CarryTripIsTimeBased: " + transportInfo.CarryTripIsTimeBased);
                    log.debug("setSiirtoSubType: " + transportInfo.te.setSiirtoSubType);

                    // Bit 1 of PreFill.CarryExtras sets setIsErikoisAjo; other bits are not read
                    // here.
                    int extras = data.getIntExtra("PreFill.CarryExtras", 0);
                    if((extras & 1) != 0)
                    {
                        transportInfo.te.setIsErikoisAjo = true;
                    }

                    // A manual carry cargobook is assembled locally: all mass fields are zero,
                    // massatunnus holds the carry-trip label, and tuotantokausi is the current
                    // year as a string. Together with tilaavapiiri and tyonumero, tuotantokausi
                    // keys the worksite lookup that fills tyonumeroID and hinnastosektori.
                    CargoBook cargobook = new CargoBook(true, true);
                    cargobook.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, true, false);
                    cargobook.aika = now.getTime();
                    cargobook.autotyyppi = 0;
                    cargobook.ce_todistusnumero = "";
                    cargobook.koneasemapiiri = "0";
					cargobook.massanimi = "";
                    cargobook.massatunnus = getString(R.string.carry_trip_allcaps);
                    cargobook.materiaaliryhma = 0;
                    cargobook.nettopainon = 0;
                    cargobook.nettopainop = 0;
                    cargobook.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
                    cargobook.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
                    cargobook.tyonumero = data.getStringExtra("PreFill.Tyonumero");
                    cargobook.vaakanro = "0";
                    cargobook.vaakatilnro = "";
                    cargobook.vaakausaikaleima = now.getTime();
                    cargobook.tuotantokausi = String.valueOf(now.get(Calendar.YEAR));
                    cargobook.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");
                    CargoBookManager.TyonumeroEntry tnumeroEntry = cbm.getWorksiteID(cargobook.tuotantokausi, cargobook.tilaavapiiri, cargobook.tyonumero);
                    cargobook.tyonumeroID = tnumeroEntry.ID;
                    cargobook.hinnastosektori = tnumeroEntry.Sektori;

                    // The cargobook is sent first and then attached as the carry cargobook, before
                    // boarding starts, so the boarding result already sees it on the meter.
                    AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cargobook);
                    drivemeter.setCarryCargobook(cargobook);

                    // onBoardCargoUnits clears active again; the boarding branch of
                    // onActivityResult sets it back.
                    onBoardCargoUnits();
                }
                catch(Exception e)
                {
                    // Any failure while building or sending reactivates the loop and shows an
                    // error dialog. TravelType and the other transport info changes already made
                    // are kept.
                    log.error("Start carry failed in Meter: " + e.getMessage());
                    active = true;
                    ApeAndroid.showDialogOk(R.string.error_title, R.string.carry_start_error, this);
                }
            }
            else
            {
                Log.d(TAG, "carryTrip start canceled");
                active = true;
            }
        }
        else if(requestCode == ACTIVITYRESULT_BOARD_CARGOUNITS)
        {
            // active is restored before the result code is checked, so a cancelled boarding also
            // resumes the loop.
            active = true;
            if(resultCode == RESULT_OK)
            {
                try
                {
                    // The extra is read as Object[] and copied into a Kone[] with Arrays.copyOf.
                    // An element that is not a Kone throws ArrayStoreException, which the catch
                    // below turns into the error toast.
                    Object[] obja = (Object[])data.getSerializableExtra("BCU.Units");
                    Kone[] kones = Arrays.copyOf(obja, obja.length, Kone[].class);
                    log.debug("No. of new cargounits boarded: " + drivemeter.addKoneRange(kones));
                    // Once units are boarded, the meter toggle is switched off and disabled, and
                    // no code in this class enables it again.
                    if ((RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("MeterToggle")))
                    {
                        tbMeterToggle.setChecked(false);
                        tbMeterToggle.setEnabled(false);
                    }
                    drivemeter.getTransportInfo().lisalava = data.getBooleanExtra("Lisalava", false);

                    // A return trip is priced and sent only with sendTravelOnReturn, and only when
                    // the meter has a cargobook to tie it to. Otherwise the flag is simply cleared
                    // below.
                    if(drivemeter.getTransportInfo().returningFromTravel)
                    {
                        TransportInfo transportInfo = drivemeter.getTransportInfo();

                        // resetKmOnCargobook zeroes Distance before pricing, so the return trip is
                        // priced and reported with 0 km.
                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("resetKmOnCargobook"))
                            transportInfo.Distance = 0;

                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("sendTravelOnReturn")) {
                            boolean isSiirto = false;
                            CargoBook cargoBook = null;
                            // The first mass cargobook takes precedence over the carry cargobook.
                            // isSiirto then picks both the pricing mode and the restart method.
                            if(drivemeter.getMassCargoBooksList() != null && drivemeter.getMassCargoBooksList().size() > 0)
                            {
                                cargoBook = drivemeter.getMassCargoBooksList().get(0);
                                isSiirto = false;
                            }
                            else if(drivemeter.getCarryCargoBook() != null)
                            {
                                cargoBook = drivemeter.getCarryCargoBook();
                                isSiirto = true;
                            }

                            if (cargoBook != null)
                            {
                                try
                                {
                                    AppGlobals.PriceCalc.reCalculate = false;
                                    // reCalculate is set to false right before this getPrice call,
                                    // while the raw-material send in the accept dialog sets it to
                                    // true.
                                    PriceBreakdown prices = AppGlobals.PriceCalc.getPrice(transportInfo, PriceCalculator.PricingMethod.Distance, isSiirto);
                                    // The travel runs from DepartTime to now, carries the
                                    // return-trip comment, and reports no dropped units or mass.
                                    RapeTravel rapeTravel = new RapeTravel(cargoBook.id, transportInfo.DepartTime, new Date(), getApplicationContext());
                                    rapeTravel.setBailTime((int) transportInfo.BailHours.TotalSeconds());
                                    rapeTravel.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
                                    rapeTravel.setCarType(transportInfo.VehicleType);
                                    rapeTravel.setComment(getString(R.string.return_trip));
                                    rapeTravel.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
                                    rapeTravel.setDroppedCargounits(0);
                                    rapeTravel.setDroppedMassFront(0);
                                    rapeTravel.setDroppedMassRear(0);
                                    rapeTravel.setDroppedMassUnitFront("");
                                    rapeTravel.setDroppedMassUnitRear("");
                                    rapeTravel.setMassTotalOnboard(0);
                                    rapeTravel.setOrigin(cargoBook.tuotantokausi);
                                    rapeTravel.setPrices(prices);
                                    rapeTravel.setPricingMethod(prices.RateUnit);
                                    rapeTravel.setSector(transportInfo.Sector);
                                    rapeTravel.setSelectedPreset("");
                                    rapeTravel.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                                    rapeTravel.setTravelType(transportInfo.TravelType);
                                    rapeTravel.setTripDistance(transportInfo.Distance);
                                    rapeTravel.setTripDistanceSiirtoajo(transportInfo.DistanceS);
                                    rapeTravel.setTripTime((int) transportInfo.TripTimeM);
                                    rapeTravel.setTripTimeS((int) transportInfo.TripTimeS);
                                    rapeTravel.setTyonjohtajaNumero(cargoBook.tyonjohtajanumero);
                                    rapeTravel.setTyonumeroId(String.valueOf(cargoBook.tyonumeroID));
                                    rapeTravel.setWaitTime((int) transportInfo.WaitHours.TotalSeconds(), (int) transportInfo.WaitHours_secondary.TotalSeconds());
                                    rapeTravel.setWorkTime((int) transportInfo.WorkHours.TotalSeconds(), (int) transportInfo.WorkHours_secondary.TotalSeconds());
                                    rapeTravel.setNightTime((int) transportInfo.nightTime);
                                    rapeTravel.setExtraDistance(0);
                                    rapeTravel.setExtraWorkTime(0);
                                    rapeTravel.setExtras(new ArrayList<>());
                                    rapeTravel.setPriceBreakdown(prices.FullBreakdown);
                                    rapeTravel.setSelectedPreset(transportInfo.SelectedNamedPrice);
                                    try {
                                        rapeTravel.setPriceparamsSerialJSON(transportInfo.toJSONObject());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Pettuajo trips are not sent here, but the meter is still
                                    // restarted below.
                                    if (!PriceHelper.IsPettuajo(drivemeter.getTransportInfo().TravelType))
                                    {
                                        AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rapeTravel);
                                    }

                                    // M.RestartMethod and KS.RestartMethod are compared without
                                    // regard to case. Any other value, including the empty
                                    // default, uses the full restart for mass or siirto.
                                    if (!isSiirto)
                                    {
                                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("M.RestartMethod", "").equalsIgnoreCase("restartTransportMassaOnly"))
                                        {
                                            drivemeter.restartTransportMassaOnly();
                                        }
                                        else
                                        {
                                            drivemeter.restartTransport();
                                        }
                                    }
                                    else
                                    {
                                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("KS.RestartMethod", "").equalsIgnoreCase("restartTransportSiirtoOnly"))
                                        {
                                            drivemeter.restartTransportSiirtoOnly();
                                        }
                                        else
                                        {
                                            drivemeter.restartTransportSiirto();
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    log.error("Return trip travel", e);
                                    // returningFromTravel stays set, so the return trip is not lost.
                                    Toast.makeText(getApplicationContext(), R.string.error_pricecalc, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }
                    }
                    // Reached after a successful send, or when nothing was sent. The pricing
                    // failure path returns earlier.
                    drivemeter.getTransportInfo().returningFromTravel = false;
                }
                catch(Exception e)
                {
                    // This catch also covers a missing or wrongly typed BCU.Units extra.
                    log.error("Board cargounits", e);
                    Toast.makeText(getApplicationContext(), R.string.carry_board_cargounits_error, Toast.LENGTH_SHORT).show();
                }

            }
        }
        else if(requestCode == ACTIVITYRESULT_PAVEMENT_TRIP_PREFILL)
        {
            active = true;
            if(resultCode == RESULT_OK)
            {
                Log.wtf("traveltype", "traveltype result:" + drivemeter.getTransportInfo().TravelType);

                Calendar now = new GregorianCalendar();
                CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
                CargoBook cargobook = new CargoBook(false, false);
                cargobook.id = CargoBook.generateManualId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, false, false);
                cargobook.aika = now.getTime();
                // autotyyppi is derived by typifyCar from the front and rear masses, the same two
                // values stored as nettopainon and nettopainop.
                cargobook.autotyyppi = cbm.typifyCar(data.getIntExtra("PreFill.MassAmountF", 0), data.getIntExtra("PreFill.MassAmountR", 0));
                cargobook.ce_todistusnumero = "";
                cargobook.koneasemapiiri = data.getStringExtra("PreFill.KoneasemaPiiri");
                cargobook.massanimi = data.getStringExtra("PreFill.MaterialName");
                cargobook.massatunnus = data.getStringExtra("PreFill.MaterialType");
                cargobook.materiaaliryhma = data.getIntExtra("PreFill.MatGroup", 0);
                cargobook.nettopainon = data.getIntExtra("PreFill.MassAmountF", 0);
                cargobook.nettopainop = data.getIntExtra("PreFill.MassAmountR", 0);
                cargobook.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
                cargobook.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
                cargobook.tyonumero = data.getStringExtra("PreFill.Tyonumero");
                cargobook.vaakanro = data.getStringExtra("PreFill.KoneasemaVaaka");
                cargobook.vaakatilnro = "";
                cargobook.vaakausaikaleima = now.getTime();
                cargobook.tuotantokausi = String.valueOf(now.get(Calendar.YEAR));
                cargobook.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");
                // The worksite lookup uses the current year as tuotantokausi, as in the carry
                // prefill, and also fills the worksite name and sector.
                CargoBookManager.TyonumeroEntry tnumeroEntry = cbm.getWorksiteID(cargobook.tuotantokausi, cargobook.tilaavapiiri, cargobook.tyonumero);
                cargobook.tyonumeroID = tnumeroEntry.ID;
                cargobook.hinnastosektori = tnumeroEntry.Sektori;
                cargobook.tyomaaNimi = tnumeroEntry.TyoNimi;
                cargobook.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cargobook.tyonjohtajanumero);

                log.debug("Manual cargobook in drive mode ready: " + cargobook.toString());

                // addAggregateCargobook's return value is passed on to sendCargoBookManually, so
                // the server receives the same aggregate decision the meter made.
                boolean aggregate = drivemeter.addAggregateCargobook(cargobook, getApplicationContext());
                AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cargobook, aggregate);
                drivemeter.getTransportInfo().returningFromTravel = false;
            }
        }

    }

    public void onCargoBookInfoClicked(View view)
    {
        // Lists the mass cargobooks followed by the carry cargobook, if there is one, together
        // with the meter's cargo units.
        Dialog dlg = new Dialog(this);
        dlg.setTitle(getString(R.string.cargo_info));
        dlg.setContentView(R.layout.dialog_multicargobook_selection);
        dlg.findViewById(R.id.dialog_multicargobook_exp).setVisibility(View.GONE);
        ListView lv = (ListView)dlg.findViewById(R.id.dialog_multicargobook_lv);
        List<CargoBook> cbl = new ArrayList<CargoBook>();
        // Collections.addAll needs a non-null array from getMassCargoBooks; an empty array just
        // gives an empty list.
        Collections.addAll(cbl, drivemeter.getMassCargoBooks(getApplicationContext()));
        if(drivemeter.getCarryCargoBook() != null) Collections.addAll(cbl, drivemeter.getCarryCargoBook());
        CargoBook[] cb = cbl.toArray(new CargoBook[cbl.size()]);
        lv.setAdapter(new CargoBookListAdapter(cb, this, drivemeter.getCargoUnits()));
        dlg.show();
    }

    /**
     * The drivemeter parameter shadows the field, so every dialog callback here works on the meter
     * passed in by the loop, even if the field is replaced later. The XML is turned into
     * CargoBooks and only the first one is shown and acted on. If it is missing, an exception is
     * thrown and only logged by the catch at the end. The buttons depend on region flags. Without
     * SwedishCargoBookAccept, CargoBookAcceptFrontOrCombination with a front-only mass gives
     * trailer, front and reject buttons; otherwise there is a plain accept and reject.
     * SwedishCargoBookAccept replaces those with worksite and foreman pickers, and
     * DanishCargoBookAccept also adds the contract or hourwork choice.
     */
    public void showAggregateCargobookAccept(final Document d, final DriveMeter drivemeter)
    {
        try
        {
            final CargoBookManager cmgr = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
            final CargoBook[] books = cmgr.createFromXML(d);
            log.debug("Showing for: " + books[0]);
            View vi = this.getLayoutInflater().inflate(R.layout.dialog_cargobookaccept, null);

            Spinner vehicleTypeSpinner = (Spinner)vi.findViewById(R.id.cargobook_vehicletype);
            // The vehicle type row is shown only for FactoryWaitNew siirto-only trips. Each
            // selection stores its presetId both in preferences and on the meter, which is where
            // onResume refills an empty SelectedNamedPrice from.
            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew") &&
                    PriceHelper.IsSiirtoOnly(drivemeter.getTransportInfo().TravelType)) {
                vi.findViewById(R.id.cargobook_vehicletype_row).setVisibility(View.VISIBLE);
                final ArrayList<VehicleType> vehicleTypes = VehicleType.getVehicleTypes(this);

                VehicleTypeAdapter vehicleTypeAdapter = new VehicleTypeAdapter(this, R.layout.spinner_item_pricelist, vehicleTypes);
                vehicleTypeSpinner.setAdapter(vehicleTypeAdapter);
                vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("FactoryWaitNew")) {
                            AppGlobals.appPrefs(getApplicationContext()).edit().putString("SelectedNamedPrice", vehicleTypes.get(position).presetId).apply();
                            drivemeter.getTransportInfo().SelectedNamedPrice = vehicleTypes.get(position).presetId;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
                // The spinner starts at the last vehicle type chosen, as found by
                // getLastVehicleType.
                vehicleTypeSpinner.setSelection(VehicleType.getLastVehicleType(vehicleTypes, getApplicationContext()));
            }

            TextView explain = (TextView)vi.findViewById(R.id.cargobookaccept_explain);
            explain.setText(R.string.dialog_cargobookaccept_addtocargo);
            explain.setTextColor(getResources().getColor(R.color.apeTextRedTint));
            ((TextView)vi.findViewById(R.id.cargobookaccept_time)).setText(ApeFormat.dateTimeFormat().format(books[0].vaakausaikaleima));
            ((TextView)vi.findViewById(R.id.cargobookaccept_tilaavapiiri)).setText(books[0].tilaavapiiri);
            ((TextView)vi.findViewById(R.id.cargobookaccept_tyonumero)).setText(books[0].tyonumero + " " + books[0].tyomaaNimi);
            ((TextView)vi.findViewById(R.id.cargobookaccept_tyonjohtaja)).setText(books[0].tyonjohtajaNimi);
            ((TextView)vi.findViewById(R.id.cargobookaccept_frontmass)).setText(String.format("+%d kg %s", new Integer(books[0].nettopainon), books[0].massanimi));
            ((TextView)vi.findViewById(R.id.cargobookaccept_rearmass)).setText(String.format("+%d kg %s", new Integer(books[0].nettopainop), books[0].massanimi));
            ((TextView)vi.findViewById(R.id.cargobookaccept_frontmass)).setTextColor(getResources().getColor(R.color.apeTextRedTint));
            ((TextView)vi.findViewById(R.id.cargobookaccept_rearmass)).setTextColor(getResources().getColor(R.color.apeTextRedTint));
            ((TextView)vi.findViewById(R.id.cargobookaccept_address)).setText(String.format("%s\n%s\n%s", books[0].tyo_osoite1, books[0].tyo_osoite2, books[0].tyo_postipaikka));

            AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
            alertdialog.setCancelable(false);
            alertdialog.setTitle(R.string.new_cargobook);
            alertdialog.setView(vi);

            // Combination handling is offered only when the whole mass is on the front:
            // nettopainon above zero and nettopainop zero.
            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CargoBookAcceptFrontOrCombination") && books[0].nettopainon > 0 && books[0].nettopainop == 0)
            {
                alertdialog.setPositiveButton(getString(R.string.trailer), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        log.info("[ACCEPT CARGOBOOK] during trip " + books[0].id);
                        cmgr.setCargobookHandled(books[0], getApplicationContext());
                        // Trailer splits the front mass between front and rear with the odd
                        // kilogram going to the rear. For example, 15001 kg becomes 7500 at the
                        // front and 7501 at the rear, so the total is unchanged.
                        int massa = books[0].nettopainon;
                        books[0].nettopainon = (massa/2);
                        books[0].nettopainop = massa - books[0].nettopainon;

                        boolean aggregate = drivemeter.addAggregateCargobook(books[0], getApplicationContext());
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false, aggregate);
                        drivemeter.setClientState(-1, getApplicationContext());
                        drivemeter.getTransportInfo().returningFromTravel = false;
                    }
                });

                // Front accepts the cargobook with the masses exactly as received.
                alertdialog.setNeutralButton(getString(R.string.front), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        log.info("[ACCEPT CARGOBOOK] during trip " + books[0].id);
                        cmgr.setCargobookHandled(books[0], getApplicationContext());

                        boolean aggregate = drivemeter.addAggregateCargobook(books[0], getApplicationContext());
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false, aggregate);
                        drivemeter.setClientState(-1, getApplicationContext());
                        drivemeter.getTransportInfo().returningFromTravel = false;
                    }
                });

                // Rejecting only acknowledges the cargobook as Declined. The meter is not changed.
                alertdialog.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        log.info("[DECLINE CARGOBOOK] " + books[0].id);
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Declined, false);
                    }
                });
            }
            else
            {
                // In the default layout the dialog has a single accept button and a reject button.
                // Both accepts mark the cargobook handled, add it to the meter, and send the
                // aggregate flag with the acknowledgement.
                alertdialog.setPositiveButton("Hyv\u00e4ksy", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        log.info("[ACCEPT CARGOBOOK] during trip " + books[0].id);
                        cmgr.setCargobookHandled(books[0], getApplicationContext());

                        boolean aggregate = drivemeter.addAggregateCargobook(books[0], getApplicationContext());
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false, aggregate);
                        drivemeter.setClientState(-1, getApplicationContext());
                        drivemeter.getTransportInfo().returningFromTravel = false;
                    }
                });

                alertdialog.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        log.info("[DECLINE CARGOBOOK] " + books[0].id);
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Declined, false);
                    }
                });
            }

            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("SwedishCargoBookAccept"))
            {
                final TextView worksiteTV = (TextView) vi.findViewById(R.id.cargobookaccept_tyonumero);
                final TextView foremanTV = (TextView) vi.findViewById(R.id.cargobookaccept_tyonjohtaja);

                Log.wtf("cargobooktest", "cb: " + books[0].toString());

                // Both pickers start at the choose text with a null tag. The code that follows
                // treats a null tag as unresolved and marks the field red until a value is picked.
                worksiteTV.setText(getString(R.string.choose));
                worksiteTV.setTag(null);
                setTyonumeroIdListViewSelection(worksiteTV, books[0].tyonumeroID);
                if (worksiteTV.getTag() == null) {
                    worksiteTV.setBackgroundResource(R.color.caldroid_light_red);
                }
                // Picking a worksite writes its ID straight into the cargobook and clears the red
                // marker.
                bindTyonumeroIdListView(worksiteTV, books[0].tilaavapiiri, new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView target, String value, String traj) {
                        books[0].tyonumeroID = Integer.valueOf(value);
                        target.setBackgroundResource(0);
                    }
                });

                foremanTV.setText(getString(R.string.choose));
                foremanTV.setTag(null);
                // A stored foreman is looked up only when the cargobook carries a non-blank
                // foreman name.
                if (!books[0].tyonjohtajaNimi.trim().isEmpty()) {
                    setTyonjohtajaListViewSelection(foremanTV, books[0].tyonjohtajanumero);
                }
                if (foremanTV.getTag() == null) {
                    ((TextView)vi.findViewById(R.id.cargobookaccept_tyonjohtaja)).setBackgroundResource(R.color.caldroid_light_red);
                }
                bindTyonjohtajaListView(((TextView)vi.findViewById(R.id.cargobookaccept_tyonjohtaja)), books[0].tilaavapiiri, new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView target, String value, String traj) {
                        books[0].tyonjohtajanumero = value;
                        target.setBackgroundResource(0);
                    }
                });

                // A new builder replaces the one above, which drops the buttons set earlier; all
                // buttons for this variant are added below.
                alertdialog = new AlertDialog.Builder(this);
                alertdialog.setCancelable(false);
                alertdialog.setTitle(R.string.new_cargobook);
                alertdialog.setView(vi);
                // One-element arrays act as mutable holders that the anonymous listeners can
                // change, since captured locals must be effectively final.
                final boolean[] contractBitAdded = new boolean[1];

                if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("DanishCargoBookAccept"))
                {
                    final int[] travelType = new int[1];
                    final boolean[] contractBased = new boolean[1];
                    contractBased[0] = true;
                    // The travel type choice applies only to siirto-only trips. For other trips
                    // travelType[0] stays 0, and the accept button leaves TravelType alone.
                    if(PriceHelper.IsSiirtoOnly(drivemeter.getTransportInfo().TravelType))
                    {
                        travelType[0] = drivemeter.getTransportInfo().TravelType;

                        vi.findViewById(R.id.cargobookaccept_traveltype_group).setVisibility(View.VISIBLE);
                        final RadioButton rbc = (RadioButton)vi.findViewById(R.id.cargobookaccept_traveltype_contract);
                        final RadioButton rbh = (RadioButton)vi.findViewById(R.id.cargobookaccept_traveltype_hourwork);
                        rbc.setChecked(true);
                        rbh.setChecked(false);
                        // This sets bit 1 of TravelType as soon as the dialog is built, before the
                        // driver answers. It is cleared again if the cargobook is
                        // rejected.
                        drivemeter.getTransportInfo().TravelType = drivemeter.getTransportInfo().TravelType | 1;
                        contractBitAdded[0] = true;

                        rbc.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked)
                                {
                                    contractBased[0] = true;
                                }
                            }
                        });
                        rbh.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked)
                                {
                                    contractBased[0] = false;
                                }
                            }
                        });
                    }

                    alertdialog.setPositiveButton(getString(R.string.mass_drop_accept), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            log.info("[ACCEPT CARGOBOOK] during trip " + books[0].id);
                            cmgr.setCargobookHandled(books[0], getApplicationContext());

                            boolean aggregate = drivemeter.addAggregateCargobook(books[0], getApplicationContext());
                            AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false, aggregate);
                            drivemeter.setClientState(-1, getApplicationContext());

                            // On accept, the chosen mode is written over TravelType. For example,
                            // starting from 4, contract gives 5 and hourwork gives 0x85, so bit 1
                            // is set in both cases and 0x80 only for hourwork.
                            if(travelType[0] > 0)
                            {
                                if(contractBased[0])
                                {
                                    travelType[0] = travelType[0] | 1;
                                }
                                else
                                {
                                    travelType[0] = travelType[0] | 0x80;
                                    travelType[0] = travelType[0] | 1;
                                }
                                drivemeter.getTransportInfo().TravelType = travelType[0];
                            }

                            // With sendRawMaterialTripOnAccept, accepting on a pettuajo trip
                            // closes that leg immediately. It sends a travel with the cargobook's
                            // masses, subtracts them from the meter and restarts the transport.
                            if(PriceHelper.IsPettuajo(drivemeter.getTransportInfo().TravelType) && RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("sendRawMaterialTripOnAccept"))
                            {
                                log.debug("Send raw material trip on accept");

                                TransportInfo transportInfo = drivemeter.getTransportInfo();
                                transportInfo.EndTime = new Date();

                                CargoBook cargoBook = books[0];

                                int frontMass = cargoBook.nettopainon;
                                int rearMass = cargoBook.nettopainop;
                                String cargoId = cargoBook.id;
                                String massName = cargoBook.massatunnus;

                                RapeTravel rapeTravel = new RapeTravel(cargoId, transportInfo.DepartTime, transportInfo.EndTime, getApplicationContext());

                                // If pricing throws, the empty PriceBreakdown created just above
                                // is sent instead. TransitExtra is zeroed in both cases.
                                AppGlobals.PriceCalc.reCalculate = true;
                                PriceBreakdown prices = new PriceBreakdown();
                                try {
                                    prices = AppGlobals.PriceCalc.getPrice(transportInfo, PriceCalculator.PricingMethod.Distance, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                prices.TransitExtra = 0;

                                rapeTravel.setBailTime(0);
                                rapeTravel.setCarId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
                                rapeTravel.setCarType(transportInfo.VehicleType);
                                rapeTravel.setComment("");
                                rapeTravel.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
                                rapeTravel.setDroppedCargounits(0);
                                rapeTravel.setDroppedMassFront(frontMass);
                                rapeTravel.setDroppedMassRear(rearMass);
                                rapeTravel.setDroppedMassUnitFront(massName);
                                rapeTravel.setDroppedMassUnitRear(massName);
                                // The mass on board is read before subtractMass runs below, so it
                                // still includes this cargobook's load.
                                rapeTravel.setMassTotalOnboard(transportInfo.getCargoMass());
                                rapeTravel.setOrigin(cargoBook.tuotantokausi);
                                rapeTravel.setPrices(prices);
                                rapeTravel.setPricingMethod(prices.RateUnit);
                                rapeTravel.setSector(transportInfo.Sector);
                                rapeTravel.setSelectedPreset(transportInfo.SelectedNamedPrice);
                                rapeTravel.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                                rapeTravel.setTravelType(transportInfo.TravelType);
                                rapeTravel.setTripDistance(transportInfo.Distance);
                                rapeTravel.setTripDistanceSiirtoajo(transportInfo.DistanceS);
                                rapeTravel.setTripTime((int) transportInfo.TripTimeM);
                                rapeTravel.setTripTimeS((int) transportInfo.TripTimeS);
                                rapeTravel.setTyonjohtajaNumero(books[0].tyonjohtajanumero);
                                rapeTravel.setTyonumeroId(String.valueOf(books[0].tyonumeroID));
                                rapeTravel.setWaitTime(0, 0);
                                rapeTravel.setWorkTime(0, 0);
                                rapeTravel.setNightTime(0);
                                rapeTravel.setExtraDistance(0);
                                rapeTravel.setExtraWorkTime(0);
                                rapeTravel.setPriceBreakdown(prices.FullBreakdown + "\n");
                                try {
                                    rapeTravel.setPriceparamsSerialJSON(transportInfo.toJSONObject());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                AppGlobals.Comm(getApplicationContext()).sendTravelEvent(rapeTravel);
                                drivemeter.subtractMass(frontMass, rearMass, cargoBook.id);

                                if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("M.RestartMethod", "").equalsIgnoreCase("restartTransportMassaOnly"))
                                {
                                    drivemeter.restartTransportMassaOnly();
                                }
                                else
                                {
                                    drivemeter.restartTransport();
                                }

                                drivemeter.getMassCargoBooks(getApplicationContext());
                            }
                            drivemeter.getTransportInfo().returningFromTravel = false;
                        }
                    });
                }
                else
                {
                    alertdialog.setPositiveButton(getString(R.string.trailer), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            log.info("[ACCEPT CARGOBOOK] during trip " + books[0].id);
                            cmgr.setCargobookHandled(books[0], getApplicationContext());
                            // This trailer button splits the combined front and rear mass. For
                            // example, 9000 + 3001 = 12001 kg becomes 6000 at the front and 6001
                            // at the rear.
                            int massa = books[0].nettopainon + books[0].nettopainop;
                            books[0].nettopainon = (massa/2);
                            books[0].nettopainop = massa - books[0].nettopainon;

                            boolean aggregate = drivemeter.addAggregateCargobook(books[0], getApplicationContext());
                            AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false, aggregate);
                            drivemeter.setClientState(-1, getApplicationContext());
                            drivemeter.getTransportInfo().returningFromTravel = false;
                        }
                    });

                    alertdialog.setNeutralButton(getString(R.string.front), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            log.info("[ACCEPT CARGOBOOK] during trip " + books[0].id);
                            cmgr.setCargobookHandled(books[0], getApplicationContext());

                            boolean aggregate = drivemeter.addAggregateCargobook(books[0], getApplicationContext());
                            AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Received, false, aggregate);
                            drivemeter.setClientState(-1, getApplicationContext());
                            drivemeter.getTransportInfo().returningFromTravel = false;
                        }
                    });
                }

                // Reject removes bit 1 from TravelType only if this dialog added it. For example,
                // 5 becomes 4.
                alertdialog.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        log.info("[DECLINE CARGOBOOK] " + books[0].id);
                        AppGlobals.Comm(getApplicationContext()).AckCargobook(books[0].id, books[0].tuotantokausi, ApeComm.CARGOBOOKSTATE_Declined, false);
                        if (contractBitAdded[0])
                        {
                            drivemeter.getTransportInfo().TravelType = drivemeter.getTransportInfo().TravelType & ~1;
                        }
                    }
                });
            }

            final AlertDialog dialog = alertdialog.create();
            dialog.show();
            // Stored for every dialog, not only the Swedish variant, so the CSV handler can
            // refresh whichever accept dialog is still on screen.
            swedishCargobookAcceptDialog = dialog;
            swedishCargobookWorksite = (TextView) dialog.findViewById(R.id.cargobookaccept_tyonumero);
            swedishCargobook = books[0];

            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("SwedishCargoBookAccept"))
            {
                final TextView worksiteTV = (TextView) vi.findViewById(R.id.cargobookaccept_tyonumero);
                final TextView foremanTV = (TextView) vi.findViewById(R.id.cargobookaccept_tyonjohtaja);
                // getButton is called after show(), when the buttons exist. The neutral button is
                // absent in the Danish variant, hence the null checks. While either picker is
                // unresolved the accept buttons are disabled and a full data update is requested;
                // the CSV handler then retries the worksite lookup.
                if (worksiteTV.getTag() == null || foremanTV.getTag() == null) {
                    if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    }
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
                }

                final AlertDialog finalDialog = dialog;
                ((TextView) vi.findViewById(R.id.cargobookaccept_tyonumero)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (worksiteTV.getTag() != null && foremanTV.getTag() != null) {
                            if (finalDialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                                finalDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                            }
                            finalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
                ((TextView) vi.findViewById(R.id.cargobookaccept_tyonjohtaja)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (worksiteTV.getTag() != null && foremanTV.getTag() != null) {
                            if (finalDialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                                finalDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                            }
                            finalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
            }


            // The notification sound plays only once the dialog has been built and shown; a
            // failure earlier skips it.
            ApeAndroid.playNotificationSound(getApplicationContext());
            log.debug("Showed.");
        }
        catch(Exception e)
        {
            // Any failure, such as parse errors or an empty book array, is only logged. The
            // pending cargobook has already been taken, and no dialog appears.
            log.error("showCargobookAccept", e);
        }
    }

    public void onManualCargobookClicked(View view)
    {
        // The manual cargobook form opens with the material group enabled. Its result is handled
        // by the pavement prefill branch of onActivityResult, which adds the cargobook to the
        // meter.
        active = false;
        Intent i;
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm")) {
            i = new Intent(getApplicationContext(), PavementPreFillSimpleActivity.class);
        } else {
            i = new Intent(getApplicationContext(), PavementPreFillActivity.class);
        }
        i.putExtra("PreFill.MatGroupEnabled", true);
        startActivityForResult(i, ACTIVITYRESULT_PAVEMENT_TRIP_PREFILL);
    }

    /**
     * Request codes routed by onActivityResult; onArrivedToWorksiteClicked passes the literal 10
     * instead of this constant.
     */
    final private int ACTIVITYRESULT_HOURWORK = 10;
    final private int ACTIVITYRESULT_CARRY_TRIP_PREFILL = 12;
    final private int ACTIVITYRESULT_BOARD_CARGOUNITS = 13;
    final private int ACTIVITYRESULT_PAVEMENT_TRIP_PREFILL = 14;
    static private final String TAG = "MeterActivity";

    /**
     * Anonymous listeners read this field through the activity rather than capturing a copy, so
     * they follow the object swapped in by the hourwork result.
     */
    private DriveMeter drivemeter = null;
    private boolean isDebug = false;
    private float lastUpdateDistance;
    /**
     * Millisecond timestamp of the last wait accounting, advanced by the wait toggle and by each
     * loop tick while waiting.
     */
    private long lastUpdateTime;

    /**
     * Back does nothing, so the meter can only be left through the abort, cancel and finish paths.
     */
    @Override
    public void onBackPressed()
    {
        //Intentionally blank. Prevent back presses.
    }
}
