package fi.dallatra.ape;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.hourwarranty.HourWarranty;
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
import fi.dallatra.ape.util.ApeUtil;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/*
 * This file shows part of the MainActivity class: the factory wait handling, trip start,
 * menu and dialog actions, the periodic update and the background timer.
 * Members used here but declared in other parts of the class:
 *   private void updateViews()
 *   private void restartLocationService()
 *   private void sendEmptyNighttimeTravel()
 */
public class MainActivity extends SQLiteSelectBaseActivity
{
    private Dialog factoryWaitReasonDialog;
    private ToggleButton frontToggle, rearToggle, combinationToggle, ovButton, waitButton;
    private boolean factoryWaitNewRunning;
    private long factoryWaitNewElapsed;
    private float nightTime;
    private int factoryWaitNewRegion;
    private int  my_carType;
    private String networkType;
    private Logger log;
    private float lastWaypointSpeed;
    private int my_carId, gpsFixLost;
    private long lastWaypointSendTime, nightTimeEmpty;

    /**
     * Reports an ongoing factory wait as an hour-work trip: a cargo book, a priced travel event
     * and an acknowledgement. It does nothing unless a wait is running with time on it. Any
     * failure is logged and swallowed.
     */
    private void sendFactoryWait()
    {
        try
        {
            // The reason dialog is dismissed because this path sends the wait with no
            // driver-entered reason.
            if (factoryWaitReasonDialog != null && factoryWaitReasonDialog.isShowing())
                factoryWaitReasonDialog.cancel();
            if (factoryWaitNewRunning && factoryWaitNewElapsed > 0)
            {
                Calendar calendar = Calendar.getInstance();
                CargoBookManager CM_NEW = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
                CargoBook CB = new CargoBook(true, false);
                CB.id = CargoBook.generateManualId(my_carId, false, true);
                CB.aika = calendar.getTime();
                CB.autotyyppi = 0;
                CB.ce_todistusnumero = "";
                CB.koneasemapiiri = "";
                CB.massanimi = "";
                CB.massatunnus = "";
                CB.materiaaliryhma = 1;
                CB.nettopainon = 0;
                CB.nettopainop = 0;
                CB.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
                StringBuilder piiri = new StringBuilder(String.valueOf(factoryWaitNewRegion));
                // Inserts the digit 1 at index 2 of the region number, so 8512 becomes "85112". A
                // region with fewer than two digits throws here, and the outer catch logs it
                // without sending anything.
                piiri.insert(2, 1);
                CB.tilaavapiiri = String.valueOf(piiri.toString());

                String tyonumero = "";

                // Regions not listed leave the work number empty.
                switch (String.valueOf(factoryWaitNewRegion))
                {
                    case "8512":
                        tyonumero = "60121";
                        break;
                    case "8513":
                        tyonumero = "60131";
                        break;
                    case "8522":
                        tyonumero = "60221";
                        break;
                    case "8524":
                        tyonumero = "60241";
                        break;
                    case "8532":
                        tyonumero = "60327";
                        break;
                    case "8542":
                        tyonumero = "60421";
                        break;
                    case "8544":
                        tyonumero = "60441";
                        break;
                }

                CB.tyonumero = tyonumero;

                // Picks the lowest-numbered foreman of the region whose event code is not 'D'.
                Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("" +
                                "SELECT tj.tyonjohtajanumero, tj.tyonjohtajanimi " +
                                "FROM tyonjohtajat tj," +
                                "tyonjohtajan_piirit tjp " +
                                "WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero " +
                                "AND tjp.piirinumero=? " +
                                "AND tj.tapahtumakoodi<>'D' " +
                                "GROUP BY tj.tyonjohtajanumero " +
                                "ORDER BY tj.tyonjohtajanumero ASC"
                        , new String[]{String.valueOf(factoryWaitNewRegion)});

                // With no matching foreman, the number falls back to "0" and the name is not set.
                if (c.moveToFirst() && c.getCount() > 0)
                {
                    CB.tyonjohtajanumero = c.getString(c.getColumnIndex("tyonjohtajanumero"));
                    CB.tyonjohtajaNimi = c.getString(c.getColumnIndex("tyonjohtajanimi"));
                } else
                    CB.tyonjohtajanumero = "0";

                c.close();


                CB.vaakanro = "";
                CB.vaakatilnro = "";

                CB.vaakausaikaleima = calendar.getTime();
                // The production season is the current calendar year. It keys the worksite lookup
                // and is later sent as the trip origin and in the acknowledgement.
                CB.tuotantokausi = String.valueOf(calendar.get(Calendar.YEAR));
                CargoBookManager.TyonumeroEntry twId = CM_NEW.getWorksiteID(CB.tuotantokausi, CB.tilaavapiiri, CB.tyonumero);
                CB.tyonumeroID = twId.ID;
                CB.hinnastosektori = twId.Sektori;
                CB.tyomaaNimi = twId.TyoNimi;

                // The cargo book is sent before pricing. If pricing or the travel event fails
                // below, the cargo book stays sent and no acknowledgement follows.
                AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(CB);

                // Minutes of wait included without charge. A missing key gives 0, so all wait time
                // counts as chargeable.
                int factoryWaitTimeIncluded = RegionalManager.getInstance(MainActivity.this).getSubRegionJSON().optInt("FactoryWaitPnuppi");
                TransportInfo newTravel = new TransportInfo();

                newTravel.HourworkOnly = true;
                newTravel.Sector = "KY";
                newTravel.TravelType = 0;
                newTravel.SelectedNamedPrice = "";
                fi.dallatra.ape.vehicletype.VehicleType = 0;
                // Elapsed time is kept in milliseconds. The cast truncates it to whole seconds.
                newTravel.WaitHours = new TimeSpan((int) (factoryWaitNewElapsed / 1000));
                newTravel.nightTime = nightTime / 1000.0F;
                newTravel.BailHours = new TimeSpan(0.0F);
                // The included part becomes bail time, capped by the actual wait. For a 50 min
                // wait with 30 included, bail is 30 and wait is 20.
                newTravel.BailHours.addMinutes(Math.min(newTravel.WaitHours.TotalMinutes(), factoryWaitTimeIncluded));

                // For a 20 min wait with 30 included, this leaves -10 min, which the check below
                // clamps to zero.
                newTravel.WaitHours.addMinutes(-factoryWaitTimeIncluded);

                if(newTravel.WaitHours.TotalSeconds() < 0.0f) {
                    newTravel.WaitHours = new TimeSpan(0.0f);
                }

                if(newTravel.nightTime < 0.0f) {
                    newTravel.nightTime = 0.0f;
                }

                newTravel.EndTime = calendar.getTime();
                String SelectedNamedPrice = AppGlobals.appPrefs(getApplicationContext()).getString("SelectedNamedPrice", "");
                newTravel.SelectedNamedPrice = SelectedNamedPrice;
                // The trip is dated back from now by bail plus wait. Bail 30 min plus wait 20 min
                // gives a departure 50 min before the end.
                newTravel.DepartTime = new Date(calendar.getTimeInMillis() - (long) newTravel.BailHours.TotalSeconds() * 1000L - (long) newTravel.WaitHours.TotalSeconds() * 1000L);
                ShiftState state = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo();
                // Only the chargeable part beyond the included minutes is added to the shift's
                // total wait.
                state.totalWait += newTravel.WaitHours.TotalSeconds();
                try
                {
                    PriceCalculator.getInstance().reCalculate = false;
                    PriceBreakdown prices;
                    prices = PriceCalculator.getInstance().getPrice(newTravel, PriceCalculator.PricingMethod.Time,false);
                    log.info(String.format("Total price: %.2f", prices.WaitingPrice));

                    RapeTravel RR = new RapeTravel(CB.id, newTravel.DepartTime, newTravel.EndTime, MainActivity.this.getApplicationContext());
                    RR.setBailTime((int) newTravel.BailHours.TotalSeconds());
                    RR.setCarId(my_carId);
                    RR.setCarType(fi.dallatra.ape.vehicletype.VehicleType);
                    // The "no reason given" note is added only when chargeable wait remains.
                    if (newTravel.WaitHours.TotalSeconds() > 0)
                    {
                        RR.setComment(getString(R.string.factory_wait) + " / " + getString(R.string.driver_didnt_input_reason));
                    } else
                        RR.setComment(getString(R.string.factory_wait));
                    RR.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
                    RR.setDroppedCargounits(0);
                    RR.setDroppedMassFront(0);
                    RR.setDroppedMassRear(0);
                    RR.setMassTotalOnboard(0);
                    RR.setOrigin(CB.tuotantokausi);
                    RR.setPrices(prices);
                    RR.setPricingMethod(prices.RateUnit);
                    RR.setSector(newTravel.Sector);
                    RR.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                    RR.setTravelType(newTravel.TravelType);
                    RR.setTripDistance(0.0F);
                    RR.setTripDistanceSiirtoajo(0.0F);
                    RR.setTripTime(0);
                    RR.setTripTimeS(0);
                    RR.setTyonjohtajaNumero(CB.tyonjohtajanumero);
                    RR.setTyonumeroId(String.valueOf(CB.tyonumeroID));
                    RR.setWaitTime((int) newTravel.WaitHours.TotalSeconds(), 0);
                    RR.setWorkTime(0, 0);
                    RR.setNightTime((int) newTravel.nightTime);
                    RR.setPriceBreakdown(prices.FullBreakdown);
                    AppGlobals.Comm(getApplicationContext()).sendTravelEvent(RR);
                    AppGlobals.Comm(getApplicationContext()).AckCargobook(CB.id, CB.tuotantokausi, 2, false);
                } catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            log.error("Error sending factory wait: ", e);
        }
    }

    /**
     * Any pending factory wait must be sent before the fields below are reset, because
     * sendFactoryWait reads them.
     */
    private void runTrip(TransportInfo newTravel, CargoBook cBook)
    {
        sendFactoryWait();

        // Empty night-time is sent only when the subregion enables it and it exceeds one minute
        // (60000 ms).
        if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime") && nightTimeEmpty > 60000L)
        {
            sendEmptyNighttimeTravel();
        }

        factoryWaitNewRegion = 0;
        factoryWaitNewRunning = false;
        factoryWaitNewElapsed = 0;
        nightTime = 0;
        DriveMeter meter = new DriveMeter(cBook, getString(R.string.return_trip));
        newTravel.lavettiTyyppi = AppGlobals.Comm(getApplicationContext()).getSessionInfo().LavettiTyyppi;
        meter.setTransportInfo(newTravel);
        ShiftState state = ShiftStatistics.getInstance(MainActivity.this).getShiftInfo();

        // Set only once, so it keeps the first trip's start for the shift.
        if (state.shiftFirstTripStartTime == null) {
            state.shiftFirstTripStartTime = new Date();
        }

        Switch privateTravelSwitch = (Switch)findViewById(R.id.main_privateTravel_switch);
        privateTravelSwitch.setChecked(true);

        AppGlobals.Comm(getApplicationContext()).setSelfDriveOffStatus(true);
        ((ImageView) findViewById(R.id.image_bg_yit)).setVisibility(View.INVISIBLE);
        Intent intent = new Intent(getApplicationContext(), MeterActivity.class);
        intent.putExtra("fi.dallatra.ape.DriveMeter", meter);
        // Request code 11 identifies the meter's result.
        startActivityForResult(intent, 11);

        if (ovButton.isChecked())
            ovButton.setChecked(false);
        if (waitButton.isChecked())
            waitButton.setChecked(false);

        // Records which timer toggle was active so it can be restored: 0 front, 1 rear, 2
        // combination, -1 none. Only the first checked toggle in this order is saved and cleared.
        if (frontToggle.isChecked())
        {
            AppGlobals.appPrefs(getApplicationContext()).edit().putInt("previous_timer", 0).apply();
            frontToggle.setChecked(false);
        } else if (rearToggle.isChecked())
        {
            AppGlobals.appPrefs(getApplicationContext()).edit().putInt("previous_timer", 1).apply();
            rearToggle.setChecked(false);
        } else if (combinationToggle.isChecked())
        {
            AppGlobals.appPrefs(getApplicationContext()).edit().putInt("previous_timer", 2).apply();
            combinationToggle.setChecked(false);
        } else
            AppGlobals.appPrefs(getApplicationContext()).edit().putInt("previous_timer", -1).apply();
    }

    public void onChooseCarType(View view)
    {
        // Cycles 0, 1, 2, then back to 0, with a matching icon for each.
        my_carType++;
        if (my_carType > 2)
            my_carType = 0;
        ImageButton cartypeBtn = (ImageButton) view;
        switch (my_carType)
        {
            case 0:
                cartypeBtn.setImageResource(R.drawable.kuorma_auto);
                break;
            case 1:
                cartypeBtn.setImageResource(R.drawable.rekka);
                break;
            case 2:
                cartypeBtn.setImageResource(R.drawable.yhdistelma);
                break;
        }
    }

    public void OnReturnCargoTrip(View view)
    {
        // With an unfinished trip, the driver confirms first. Both paths open the same pre-fill
        // form with request code 16's neighbour, code 15.
        if (AppGlobals.AFS(getApplicationContext()).unfinishedTripFound())
        {
            ApeAndroid.showDialog2Input(getString(R.string.unfinished_trip_found), getString(R.string.unfinished_trip_found_confirmation_msg), this, new
                    DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent;
                            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm"))
                            {
                                intent = new Intent(getApplicationContext(), PavementPreFillSimpleActivity.class);
                            } else
                            {
                                intent = new Intent(getApplicationContext(), PavementPreFillActivity.class);
                            }
                            intent.putExtra("PreFill.MatGroupEnabled", true);
                            intent.putExtra("PreFill.EmptyEnabled", true);

                            startActivityForResult(intent, 15);
                        }
                    }
            );
        } else
        {
            Intent intent;
            if (RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("simpleForm"))
            {
                intent = new Intent(getApplicationContext(), PavementPreFillSimpleActivity.class);
            } else
            {
                intent = new Intent(getApplicationContext(), PavementPreFillActivity.class);
            }
            intent.putExtra("PreFill.MatGroupEnabled", true);
            intent.putExtra("PreFill.EmptyEnabled", true);

            startActivityForResult(intent, 15);
        }
    }

    public void OnReportsClick(View view)
    {
        new AccountViewerDialog(this).show();
    }

    public void OnHourlyMinimumPayClick(View view)
    {
        new HourWarranty.HourWarrantyDialog(this);
    }

    public void OnManualFactoryWait(View view)
    {
        Intent intent = new Intent(getApplicationContext(), FactoryWaitActivity.class);

        // The current values are handed over before being reset. Because running is cleared, a
        // later trip start will not send this wait again.
        intent.putExtra("timeElapsed", factoryWaitNewElapsed);
        intent.putExtra("nightTime", nightTime);
        intent.putExtra("piiri", factoryWaitNewRegion);

        factoryWaitNewRunning = false;
        factoryWaitNewElapsed = 0;
        nightTime = 0;

        startActivityForResult(intent, 16);
    }

    /**
     * Called only while there is a GPS fix, so the lost-fix counter is cleared. Waypoints are
     * throttled by speed and by time since the last send.
     */
    public void update()
    {
        gpsFixLost = 0;
        try
        {
            // At speed 60 with 35 s since the last send, the second condition holds and a waypoint
            // is sent. When stationary, one is sent after 120 s.
            long secondsDifference = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastWaypointSendTime);

            // Faster driving sends waypoints more often
            boolean sendWaypoint = ApeLocationService.currentSpeed > 80.0 && secondsDifference > 20
                    || ApeLocationService.currentSpeed > 50.0 && secondsDifference > 30
                    || ApeLocationService.currentSpeed > 20.0 && secondsDifference > 40
                    || secondsDifference > 120;

            // Updated on every call, whether or not a waypoint is sent.
            lastWaypointSpeed = ApeLocationService.currentSpeed;

            if (sendWaypoint)
            {
                AppGlobals.Comm(getApplicationContext()).sendWaypoint(ApeLocationService.latitude, ApeLocationService.longitude,
                        AppGlobals.Comm(getApplicationContext()).getClientStatus(),
                        ApeLocationService.currentSpeed,
                        ApeLocationService.bearing, 0);

                // The timer is reset only after sendWaypoint returns. If it throws, the next call
                // tries again.
                lastWaypointSendTime = System.currentTimeMillis();

                String satellites = "?";
                if (ApeLocationService.currentLocation != null)
                {
                    log.debug(ApeLocationService.currentLocation.toString());
                    if (ApeLocationService.currentLocation.getExtras() != null)
                        satellites = String.valueOf(ApeLocationService.currentLocation.getExtras().getInt("satellites"));
                }

                // When disconnected, the waypoint is queued rather than sent, as the log text
                // states.
                if (AppGlobals.Comm(getApplicationContext()).isConnected())
                {
                    log.debug("Waypoint sent. Speed: " + ApeLocationService.currentSpeed + ", GPS accuracy: " + ApeLocationService.currentLocation.getAccuracy() + ", provider: " + ApeLocationService.currentLocation.getProvider() + ", satellites: " + satellites);
                } else
                {
                    log.debug("Not connected to server! Waypoint saved in queue. Speed: " + ApeLocationService.currentSpeed + ", GPS accuracy: " + ApeLocationService.currentLocation.getAccuracy() + ", provider: " + ApeLocationService.currentLocation.getProvider() + ", satellites: " + satellites);
                }
            }
        } catch (ApeCommException ae)
        {
            log.error("ApeComm ex: " + ae.getMessage());
        } catch (Exception e)
        {
            log.error("backgroundThread: " + e.getMessage());
        }
        updateViews();
    }

    public void updateNoFix()
    {
        updateViews();
    }

    /**
     * Periodic housekeeping: network-type logging, restarting the location service, then a
     * fix-dependent update. The view refresh runs either way.
     */
    private void bgTimer()
    {
        Log.wtf("inactivetest", "inActive: " + inActiveTime + ", nighttime: " + nightTime + ", nighttime empty: " + nightTimeEmpty +
                ", status: " + AppGlobals.Comm(getApplicationContext()).getClientStatus() +
                ", eod: " + ShiftStatistics.getInstance(getApplicationContext()).getShiftInfo().endOfDayPaid);
        // In debug mode, each tap on the label adds one minute of empty night-time. This makes it
        // easy to pass the one-minute threshold in runTrip.
        if (AppGlobals.Conf.optBoolean("debugMode"))
        {
            TextView advice = (TextView) findViewById(R.id.main_omavastuuodotus_aika);
            advice.setVisibility(View.VISIBLE);
            advice.setText("Night time empty: " + ApeFormat.secondsToHHMMSS(nightTimeEmpty / 1000L));
            advice.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    nightTimeEmpty += 60000L;
                }
            });
        }

        // An empty value means the type has not been read yet. After that, only changes are
        // logged.
        if (networkType.equals(""))
        {
            networkType = ApeUtil.getNetworkClass(this);
            log.info("Network type: " + networkType);
        } else if (!ApeUtil.getNetworkClass(this).equals(networkType))
        {
            log.info("Network type changed from " + networkType + " to " + ApeUtil.getNetworkClass(this));
            networkType = ApeUtil.getNetworkClass(this);
        }

        if (!isMyServiceRunning(ApeLocationService.class))
        {
            log.debug("Location service not running!!!! Trying to restart...");
            restartLocationService();
        }

        if (ApeLocationService.hasGPSFix)
            update();
        else
            updateNoFix();
    }

    /**
     * Matches by fully qualified class name. Since Android 8.0, getRunningServices returns only
     * the caller's own services, which still covers this app's location service.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
}
