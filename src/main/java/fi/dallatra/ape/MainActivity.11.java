package fi.dallatra.ape;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.volley.VolleyRequests;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main Activity showing information
 */

public class MainActivity extends SQLiteSelectBaseActivity {
    private float nightTime;
    private long factoryWaitNewElapsed;
    private int factoryWaitNewRegion;
    private boolean factoryWaitNewRunning;
    private long nightTimeEmpty;
    private int my_carId;
    private ToggleButton frontToggle;
    private ToggleButton rearToggle;
    private ToggleButton combinationToggle;
    private Logger log;
    private Button endShift;
    ListView list;

    private void checkIfSavedTripExists() {
        final Button continueButton = (Button) findViewById(R.id.main_continue_saved_trip);

        if (AppGlobals.AFS(getApplicationContext()).unfinishedTripFound()) {
            final ImageView bgYit = (ImageView) findViewById(R.id.image_bg_yit);
            final Switch swOwnTravel = (Switch) findViewById(R.id.main_privateTravel_switch);

            continueButton.setVisibility(View.VISIBLE);

            int initialColor = getResources().getColor(R.color.apeTextDarker);
            int finalColor = getResources().getColor(R.color.apeTextRedTint);

            // blink the continue button between the two colors
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initialColor, finalColor);
            // Each fade takes one second and then reverses, so a full blink cycle lasts two
            // seconds and repeats until the animation is stopped.
            colorAnimation.setDuration(1000); // milliseconds
            colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    continueButton.setBackgroundColor((Integer) animator.getAnimatedValue());
                    continueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendFactoryWait();
                            // nightTimeEmpty is in milliseconds, so empty night time is sent only
                            // when it is over 60 000 ms (one minute) and the subregion enables
                            // CalculateEmptyNighttime. Both sends happen before the counters below
                            // are cleared.
                            if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("CalculateEmptyNighttime") && nightTimeEmpty > 1000*60) {
                                sendEmptyNighttimeTravel();
                            }
                            factoryWaitNewElapsed = 0;
                            nightTime = 0;
                            factoryWaitNewRegion = 0;
                            factoryWaitNewRunning = false;

                            log.info("Continue unfinished trip");
                            bgYit.setVisibility(View.INVISIBLE);
                            swOwnTravel.setChecked(true);

                            Intent intent = new Intent(MainActivity.this, MeterActivity.class);
                            intent.putExtra("continueSavedTrip", true);

                            // The meter screen reports back with request code 11.
                            startActivityForResult(intent, 11);
                        }
                    });
                }

            });
            colorAnimation.start();

        } else {
            // With no unfinished trip the button stays hidden but keeps its layout space.
            continueButton.setVisibility(View.INVISIBLE);

        }
    }

    private void endShift() {
        try {
            //hourly value of the worked time per vehicle part
            float totalPrice = (PriceCalculator.getInstance().PriceList().GetRate("WorkTime0." + AppGlobals.Comm(getApplicationContext()).getSessionInfo().AxleCount, "KY")) * AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value", 0) / 3600 +
                    (PriceCalculator.getInstance().PriceList().GetRate("WorkTime1", "KY")) * AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value", 0) / 3600 +
                    (PriceCalculator.getInstance().PriceList().GetRate("WorkTime2", "KY")) * AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value", 0) / 3600;

            // Each stored seconds value above is turned into hours before its rate is applied. A
            // rate of 60 with front_value 5400 s adds 60 × 5400 / 3600 = 90. The front rate key is
            // built from the session axle count, so an axle count of 3 reads "WorkTime0.3".
            float travelPrices = AppGlobals.appPrefs(getApplicationContext()).getFloat("travel_prices", 0);

            //send only if the travel prices are smaller than the hourly value
            if (travelPrices < totalPrice) {
                TransportInfo ti = new TransportInfo();
                SharedPreferences pav_settings = getSharedPreferences("PavementPreFill", 0);
                Calendar now = Calendar.getInstance();

                CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(),
                        getApplicationContext());

                CargoBook cd = new CargoBook(true, false);
                cd.id = CargoBook.generateManualId(my_carId, false, false);
                cd.aika = now.getTime();
                cd.autotyyppi = 0;
                cd.ce_todistusnumero = "";
                cd.koneasemapiiri = "";
                cd.massanimi = "";
                cd.massatunnus = "";
                cd.materiaaliryhma = 1;
                cd.nettopainon = 0;
                cd.nettopainop = 0;
                cd.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
                cd.tilaavapiiri = pav_settings.getString("PreFill.TilaavaPiiri", "");
                cd.tyonumero = pav_settings.getString("PreFill.Tyonumero", "");
                cd.tyonjohtajanumero = pav_settings.getString("PreFill.Tyonjohtaja", "");
                cd.vaakanro = "";
                cd.vaakatilnro = "";
                cd.vaakausaikaleima = now.getTime();
                cd.tuotantokausi = String.valueOf(now.get(Calendar.YEAR));
                // The worksite is looked up by the current calendar year as text together with the
                // prefilled ordering district and work number. Missing prefill values are looked
                // up as empty strings.
                CargoBookManager.TyonumeroEntry currentTyonumero = cbm.getWorksiteID(cd.tuotantokausi, cd.tilaavapiiri, cd.tyonumero);
                cd.tyonumeroID = currentTyonumero.ID;
                cd.hinnastosektori = currentTyonumero.Sektori;
                cd.tyomaaNimi = currentTyonumero.TyoNimi;

                AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cd);

                log.debug("Ending shift, sending travel with value of " + (totalPrice - travelPrices) + "€");
                ti.WaitHours = new TimeSpan();
                ti.WorkHours = new TimeSpan();
                fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(0, 0);
                ti.EndTime = now.getTime();
                ti.DepartTime = now.getTime();
                ti.Sector = "KY";
                ti.WaitHours_secondary = new TimeSpan();
                ti.WorkHours_secondary = new TimeSpan();
                ti.WorkHours_contract = new TimeSpan();
                ti.TripTimeS = 0;
                ti.TripTimeM = 0;

                final PriceBreakdown calculatedPrice = new PriceBreakdown();
                calculatedPrice.RateUnit = "€/h";
                calculatedPrice.HourworkPrice = (totalPrice - travelPrices);
                calculatedPrice.CarryPart = 0f;
                calculatedPrice.WaitingPrice = 0f;
                calculatedPrice.MassPart = 0f;
                calculatedPrice.CarryHour2Price = 0f;
                calculatedPrice.hourworkContractPrice = 0f;


                // The breakdown lists the three stored durations, the hourly total, the travel
                // prices and their difference. Amounts are shown with two decimals, e.g. 90, 70
                // and 20.
                String full = "Laskelmat:\n";
                full += "Nuppi:         " + TimeSpan.FromSeconds(AppGlobals.appPrefs(getApplicationContext()).getFloat("front_value", 0)).toStringDisplayNoSpace() + "";
                full += "\nPuoliperä:     " + TimeSpan.FromSeconds(AppGlobals.appPrefs(getApplicationContext()).getFloat("rear_value", 0)).toStringDisplayNoSpace() + "";
                full += "\nKasetti:       " + TimeSpan.FromSeconds(AppGlobals.appPrefs(getApplicationContext()).getFloat("combination_value", 0)).toStringDisplayNoSpace() + "";
                full += "\nTuntilaskelma: " + String.format("%.2f", totalPrice) + "€";
                full += "\nMassa-ajot:    " + String.format("%.2f", travelPrices) + "€";
                full += "\n-----------------------";
                full += "\nHintaerotus:   " + String.format("%.2f", (totalPrice - travelPrices)) + "€";

                log.debug("calculations: " + full);

                calculatedPrice.FullBreakdown = full;
                calculatedPrice.TransitExtra = 0f;

                // The travel carries cd.id, which ties it to the cargo book sent above. The cargo
                // book is sent first, then the travel, then the acknowledgement for the same id.
                RapeTravel travel = new RapeTravel(cd.id, ti.DepartTime, ti.EndTime, getApplicationContext());
                travel.setBailTime(0);
                travel.setCarId(my_carId);
                travel.setCarType(fi.dallatra.ape.vehicletype.VehicleType);
                travel.setComment("Laskettu tuntihinta - urakka");
                travel.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
                travel.setDroppedCargounits(0);
                travel.setDroppedMassFront(0);
                travel.setDroppedMassRear(0);
                travel.setMassTotalOnboard(0);
                travel.setOrigin(cd.tuotantokausi);
                travel.setPrices(calculatedPrice);
                travel.setPricingMethod(calculatedPrice.RateUnit);
                travel.setSector(ti.Sector);
                travel.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                travel.setTravelType(ti.TravelType);
                travel.setTripDistance(0);
                travel.setTripDistanceSiirtoajo(0);
                travel.setTripTime(0);
                travel.setTripTimeS(0);
                travel.setTyonjohtajaNumero(cd.tyonjohtajanumero);
                travel.setTyonumeroId(String.valueOf(cd.tyonumeroID));
                travel.setWaitTime(0, 0);
                travel.setWorkTime(0, 0);
                travel.setNightTime(0);

                travel.setPriceBreakdown(calculatedPrice.FullBreakdown);

                AppGlobals.Comm(getApplicationContext()).sendTravelEvent(travel);
                AppGlobals.Comm(getApplicationContext()).AckCargobook(cd.id, cd.tuotantokausi, 2, false);
                // The four accumulators are zeroed after sending so that no hours or prices carry
                // over into the restarted shift.
                frontToggle.setChecked(false);
                rearToggle.setChecked(false);
                combinationToggle.setChecked(false);
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("combination_value", 0).apply();
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("rear_value", 0).apply();
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("front_value", 0).apply();
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("travel_prices", 0).apply();

                //restart shift
                ShiftStatistics.getInstance(this).endShift();
                // Ending and starting at once leaves a fresh shift running with no gap.
                ShiftStatistics.getInstance(this).startShift();
            } else {
                log.debug("Actual prices not smaller than hourwork, not sending travel");
                //reset toggles and shift anyways
                frontToggle.setChecked(false);
                rearToggle.setChecked(false);
                combinationToggle.setChecked(false);
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("combination_value", 0).apply();
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("rear_value", 0).apply();
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("front_value", 0).apply();
                AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("travel_prices", 0).apply();

                //restart shift
                ShiftStatistics.getInstance(this).endShift();
                ShiftStatistics.getInstance(this).startShift();
            }
        } catch (Exception e) {
            // Any failure before the resets leaves the toggles, the stored values and the shift as
            // they were.
            e.printStackTrace();
        }
    }

    private void getFirstTripInfo() {

        VolleyRequests.getFirstTripInfo(new VolleyRequests.VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                Log.wtf("firsttrip", "info: " + result.toString());
                // An empty result shows no dialog, and only the first element is used.
                if (result.length() > 0) {
                    try {
                        JSONObject ob = result.getJSONObject(0);

                        //create dialog
                        final Dialog dialog = new Dialog(MainActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The dialog cannot be cancelled, so the close button is the only way to
                        // dismiss it.
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.dialog_first_trip_info);

                        TextView clock = (TextView) dialog.findViewById(R.id.textView3);
                        TextView producer = (TextView) dialog.findViewById(R.id.textView4);
                        TextView paver = (TextView) dialog.findViewById(R.id.textView5);
                        Button close = (Button) dialog.findViewById(R.id.button3);

                        // optString gives "" for a missing arrivalTime, so parsing then throws and
                        // the catch drops the whole dialog.
                        clock.setText(getString(R.string.klo, ApeFormat.clockFormat().format(ApeFormat.sqlDateTimeFormat().parse(ob.optString("arrivalTime")))));
                        producer.setText(ob.optString("piirit_piirinimi"));
                        // The paver line is filled only when both keys are present and non-null.
                        // Otherwise the layout text stays.
                        if (!ob.isNull("vaakamat_tunnus") && !ob.isNull("vaakamat_nimi")) {
                            paver.setText(String.format("%s %s", ob.optString("vaakamat_tunnus"), ob.optString("vaakamat_nimi")));
                        }

                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.wtf("firsttrip", "info error: " + error.toString());
            }
        }, this);

    }

    private void sendEmptyNighttimeTravel() {
        TransportInfo ti = new TransportInfo();
        SharedPreferences pav_settings = getSharedPreferences("PavementPreFill", 0);
        Calendar now = Calendar.getInstance();

        CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(),
                getApplicationContext());

        CargoBook cd = new CargoBook(true, false);
        cd.id = CargoBook.generateManualId(my_carId, false, true);
        cd.aika = now.getTime();
        cd.autotyyppi = 0;
        cd.ce_todistusnumero = "";
        cd.koneasemapiiri = "";
        cd.massanimi = "";
        cd.massatunnus = "";
        cd.materiaaliryhma = 99;
        cd.nettopainon = 0;
        cd.nettopainop = 0;
        cd.rekisterinumero = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
        cd.tilaavapiiri = pav_settings.getString("PreFill.TilaavaPiiri", "");
        cd.tyonumero = pav_settings.getString("PreFill.Tyonumero", "");
        cd.tyonjohtajanumero = pav_settings.getString("PreFill.Tyonjohtaja", "");
        cd.vaakanro = "";
        cd.vaakatilnro = "";
        cd.vaakausaikaleima = cd.aika;
        cd.tuotantokausi = String.valueOf(now.get(Calendar.YEAR));
        CargoBookManager.TyonumeroEntry currentTyonumero = cbm.getWorksiteID(cd.tuotantokausi, cd.tilaavapiiri, cd.tyonumero);
        cd.tyonumeroID = currentTyonumero.ID;
        cd.hinnastosektori = currentTyonumero.Sektori;
        cd.tyomaaNimi = currentTyonumero.TyoNimi;

        AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cd);

        ti.WaitHours = new TimeSpan(0);
        ti.WorkHours = new TimeSpan(0);
        // Converts milliseconds to seconds, so 5 400 000 ms becomes 5400 s.
        ti.nightTime = nightTimeEmpty/1000f;
        fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(0, 0);
        // Setting DepartTime back by nightTimeEmpty makes EndTime minus DepartTime equal the empty
        // night time. For example, 5 400 000 ms gives a departure 90 minutes before now.
        ti.DepartTime = new Date(now.getTime().getTime() - nightTimeEmpty);
        ti.te.lastStopTime = ti.DepartTime;
        ti.EndTime = now.getTime();
        ti.TravelType = 128;

        try {
            PriceCalculator.getInstance().reCalculate = false;
            PriceBreakdown calculatedPrice = PriceCalculator.getInstance().getPrice(ti, PriceCalculator.PricingMethod.Time, false);
            // Only DKK gets the "DKK/tim" unit; every other monetary unit is labelled "€/h".
            if (RegionalManager.getInstance(getApplicationContext()).getMonetaryUnit().equals("DKK")) {
                calculatedPrice.RateUnit = "DKK/tim";
            } else {
                calculatedPrice.RateUnit = "€/h";
            }

            RapeTravel travel = new RapeTravel(cd.id, ti.DepartTime, ti.EndTime, getApplicationContext());
            travel.setBailTime(0);
            travel.setCarId(my_carId);
            travel.setCarType(fi.dallatra.ape.vehicletype.VehicleType);
            travel.setComment(getString(R.string.night_fee_empty));
            travel.setDriverId(AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
            travel.setDroppedCargounits(0);
            travel.setDroppedMassFront(0);
            travel.setDroppedMassRear(0);
            travel.setMassTotalOnboard(0);
            travel.setOrigin(cd.tuotantokausi);
            travel.setPrices(calculatedPrice);
            travel.setPricingMethod(calculatedPrice.RateUnit);
            travel.setSector(ti.Sector);
            travel.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
            travel.setTravelType(ti.TravelType);
            travel.setTripDistance(0);
            travel.setTripDistanceSiirtoajo(0);
            // Trip time is in seconds, so a 5 400 000 ms span gives 5400.
            travel.setTripTime((int) (ti.EndTime.getTime() - ti.DepartTime.getTime()) / 1000);
            travel.setTripTimeS(0);
            travel.setTyonjohtajaNumero(cd.tyonjohtajanumero);
            travel.setTyonumeroId(String.valueOf(cd.tyonumeroID));
            travel.setWaitTime(0, 0);
            travel.setWorkTime(0, 0);
            travel.setNightTime(0);

            travel.setPriceBreakdown(calculatedPrice.FullBreakdown);

            AppGlobals.Comm(getApplicationContext()).sendTravelEvent(travel);
            AppGlobals.Comm(getApplicationContext()).AckCargobook(cd.id, cd.tuotantokausi, 2, false);

            // Cleared only after a successful send. If pricing or sending throws, the value is
            // kept and included next time.
            nightTimeEmpty = 0;


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestPermissionToBringToFront() {
        // The overlay permission is asked for only on Android 10 (API 29) and later. Older
        // versions skip the check entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            //check permission
            if (!Settings.canDrawOverlays(this.getApplicationContext())) {
                log.debug("Android 10, asking for permission to appear on top");
                ApeAndroid.showDialog2Input(getString(R.string.permission_to_front_title), getString(R.string.permission_to_front_message), this, (dialog, i) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    // The settings screen reports back with request code 2323. Declining only
                    // logs, so the prompt shows again on the next call while the permission is
                    // missing.
                    startActivityForResult(intent, 2323);
                }, (dialog, i) -> {
                    log.debug("Denied to open settings");
                });
            }
        }
    }

	@Override
    public void onBackPressed() {
        // back navigation is disabled on the main screen
    }

    private class KalustoFeature {
        int id;
        String name;

    }

    ArrayList<KalustoFeature> kalustoFeatures;

    private class CustomAdapter extends ArrayAdapter<KalustoFeature> {

        public CustomAdapter(Context context, int textViewResourceId,
                             List<KalustoFeature> objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public int getCount() {
            // The count comes from the activity's kalustoFeatures, not from the list given to the
            // constructor, so that field must be set before the adapter is used.
            return kalustoFeatures.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable
            View v = convertView;

            // first check to see if the view is null. if so, we have to inflate it.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // New rows use the platform multichoice layout, and recycled rows are reused as
                // they come.
                v = inflater.inflate(android.R.layout.select_dialog_multichoice, parent, false);
            }

            TextView checkTextView = (TextView) v.findViewById(android.R.id.text1);

            checkTextView.setText(kalustoFeatures.get(position).name);

            // highlight checked rows
            if (list != null) {
                if (list.isItemChecked(position)) {
                    checkTextView.setBackgroundColor(getResources().getColor(R.color.caldroid_light_red));
                } else {
                    // Unchecked rows are reset to transparent because a recycled view may still
                    // carry another row's highlight.
                    checkTextView.setBackgroundColor(Color.parseColor("#00000000"));
                }
            }

            return checkTextView;

        }
    }
}
