package fi.dallatra.ape;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Main screen. This handler turns the results of the trip start forms into a TransportInfo and a
 * CargoBook, sends the cargo book, and then either starts the trip or hands it on for completion.
 */
public class MainActivity extends SQLiteSelectBaseActivity {

  /**
   * The registration number and car id go into every manually created cargo book. The car id is
   * passed to generateManualId.
   */
  private String my_regNum;
  private int my_carId;

  /**
   * Refreshed when a manual trip ends (case 11) and on a successful result for request 16.
   */
  private long lastUpdateTime;
  private Logger log;
  private TextView ovText;
  private ToggleButton ovButton;
  private ToggleButton frontToggle;
  private ToggleButton rearToggle;
  private ToggleButton combinationToggle;
  private ToggleButton waitButton;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // This is taken once, so every current-time stamp and the production year of one result come
    // from the same moment.
    Calendar cal = new GregorianCalendar();  // The moment now.
    // This applies to any request code. A result code of 3 withdraws the reference number approval
    // when the sub-region requires booking reference numbers.
    if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber") && resultCode == 3){
      AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
    }

    // While an hour-warranty shift with a start time is running under Tuntitakuu, a result code of
    // 4 does not log out. Otherwise it does, and the switch below still runs afterwards.
    if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Tuntitakuu")  && HourWarranty.getInstance() != null
            && HourWarranty.getInstance().getShiftStartTime() != null){
      /// do nothing
    }else if(resultCode ==4){
      logOut(new View(getApplicationContext()));
    }

    Log.wtf("resulttest", "resultCode: "+resultCode);
    switch (requestCode) {
      case 2323:
        // Settings.canDrawOverlays exists only from API 23. On older versions nothing is checked
        // or logged.
        if (Build.VERSION.SDK_INT >= 23){
          if(!Settings.canDrawOverlays(getApplicationContext())){
            log.debug("Permission to appear on top denied.");
          }else{
            log.debug("Permission to appear on top accepted.");
          }
        }
        break;
      case 10:
        // Manual start trip.
        if (resultCode == Activity.RESULT_OK) {
          // data is read without a null check, so the form has to return an Intent together with
          // RESULT_OK.
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          log.info("--- Starting manual trip ---");
          log.debug("Front: " + data.getIntExtra("PreFill.MassAmountF", 0));
          log.debug("Rear: " + data.getIntExtra("PreFill.MassAmountR", 0));
          log.debug("Kp: " + data.getStringExtra("PreFill.KoneasemaPiiri"));
          log.debug("Va: " + data.getStringExtra("PreFill.KoneasemaVaaka"));
          log.debug("Tp: " + data.getStringExtra("PreFill.TilaavaPiiri"));
          log.debug("Tn: " + data.getStringExtra("PreFill.Tyonumero"));
          log.debug("Tj: " + data.getStringExtra("PreFill.Tyonjohtaja"));
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
          ti.ExtraKilometers = 0;
          ti.CargoLeftFront = data.getIntExtra("PreFill.MassAmountF", 0);
          ti.CargoLeftRear = data.getIntExtra("PreFill.MassAmountR", 0);
          ti.HourworkOnly = false;
          ti.startedAsContract = true;
          // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
          // only a real value in the sub-region config overrides the form. optInt gives 0 for a
          // value that is not a number.
          if(!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType")){
              ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
          }else{
              // Bit 0 is always forced on: an OTTravelType of 4 becomes 5, 5 stays 5, and a
              // missing extra gives 1.
              ti.TravelType =  data.getIntExtra("PreFill.OTTravelType",0) | 0x01;
          }
          // VehicleType is a shared static field. It has to be assigned here, before cb.autotyyppi
          // copies it below, and every trip start overwrites it.
          fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);

          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, false);
          cb.id = CargoBook.generateManualId(my_carId, false, false);
          cb.aika = cal.getTime();
          cb.autotyyppi = fi.dallatra.ape.vehicletype.VehicleType;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = data.getStringExtra("PreFill.KoneasemaPiiri");
          cb.massanimi = data.getStringExtra("PreFill.MaterialName");
          cb.massatunnus = data.getStringExtra("PreFill.MaterialType");
          cb.materiaaliryhma = 1;
          cb.nettopainon = ti.CargoLeftFront;
          cb.nettopainop = ti.CargoLeftRear;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = data.getStringExtra("PreFill.KoneasemaVaaka");
          cb.vaakatilnro = "";
          cb.vaakausaikaleima = cal.getTime();
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          log.debug("TI and CB ready: " + cb);

          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);
          runTrip(ti, cb);
        }
        break;

      case 11:
        // Ending manual trip.
        log.info("--- Manual trip ended result " + resultCode + " ---");
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("bookingReferenceNumber")){
          AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("reference_number_approved", false).apply();
        }
        lastUpdateTime = System.currentTimeMillis();

        // This clears the waiting time and its added flag in the app prefs and shows zero on the
        // display.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("OmavastuuOdotus")) {
            AppGlobals.appPrefs(getApplicationContext()).edit().putFloat("ovTime", 0).apply();
            AppGlobals.appPrefs(getApplicationContext()).edit().putBoolean("ovAdded", false).apply();
            ovText.setText(TimeSpan.FromSeconds(0.0F).toStringDisplay());
        }
        // This adds today's trip value to today's total in prefs_hourwork, keyed by the date from
        // ApeFormat.dateFormat(). For example, a trip of 1.5 and a stored total of 3.0 give a new
        // total of 4.5; a missing key counts as 0.
        if(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optBoolean("Ppaiva")){

            //lets get values
            SharedPreferences pPaivaPrefs = getSharedPreferences("prefs_hourwork", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pPaivaPrefs.edit();
            float pPaivaTrip;
            float pPaivaTotal;

            //trip value
            pPaivaTrip = pPaivaPrefs.getFloat("PpaivaTrip_" + ApeFormat.dateFormat().format(new Date()), 0);

            //Total
            pPaivaTotal = pPaivaPrefs.getFloat("PpaivaTotal_" + ApeFormat.dateFormat().format(new Date()), 0);

            pPaivaTotal = pPaivaTotal + pPaivaTrip;

            //save total
            editor.putFloat("PpaivaTotal_" + ApeFormat.dateFormat().format(new Date()), pPaivaTotal ).apply();
            Log.d("testiii","pPaivaTotal: " + pPaivaTotal);
        }

        // previous_timer values 0, 1 and 2 pick the front, rear and combination toggle and leave
        // only that one checked. The default -1, or any other value, leaves the toggles as they
        // were.
        if(AppGlobals.appPrefs(getApplicationContext()).getInt("previous_timer", -1) == 0){
          frontToggle.setChecked(true);
          if(rearToggle.isChecked()){
            rearToggle.setChecked(false);
          }
          if(combinationToggle.isChecked()){
            combinationToggle.setChecked(false);
          }
        }else if(AppGlobals.appPrefs(getApplicationContext()).getInt("previous_timer", -1) == 1){
          rearToggle.setChecked(true);
          if(frontToggle.isChecked()){
            frontToggle.setChecked(false);
          }
          if(combinationToggle.isChecked()){
            combinationToggle.setChecked(false);
          }
        }else if(AppGlobals.appPrefs(getApplicationContext()).getInt("previous_timer", -1) == 2){
          combinationToggle.setChecked(true);
          if(frontToggle.isChecked()){
            frontToggle.setChecked(false);
          }
          if(rearToggle.isChecked()){
            rearToggle.setChecked(false);
          }
        }

        break;

      case 12:
        // Starting carry (manual) trip.
        if (resultCode == Activity.RESULT_OK) {
          log.debug("--- Siirtoajo alkaa ---");
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          log.info("--- Starting carry trip ---");
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;

          ti.TravelType = data.getIntExtra("PreFill.CarryType", 0);
          // This key is spelled "Prefill.ExtraType" with a lower-case f, unlike the other extras.
          // The sender has to use the same spelling, or the default false is used.
          ti.TravelTypeExtra = data.getBooleanExtra("Prefill.ExtraType", false);
          ti.CarryTripIsTimeBased = data.getBooleanExtra("PreFill.CarryTimeBased", false);
          ti.te.setSiirtoSubType = data.getIntExtra("PreFill.CarrySubType", 0);
          ti.startedAsContract = false;
          log.debug("TravelType: " + ti.TravelType);
          log.debug("CarryTripIsTimeBased: " + ti.CarryTripIsTimeBased);
          log.debug("setSiirtoSubType: " + ti.te.setSiirtoSubType);

          int special =     data.getIntExtra("PreFill.CarryExtras", 0);
          // Only bit 0 of CarryExtras is read: a value of 3 sets the special-trip flag, 2 does
          // not.
          if( (special & 0x01) != 0){ti.te.setIsErikoisAjo = true;}
          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, true);
          // The second argument is true only for carry trips, which also build their CargoBook
          // with (true, true).
          cb.id = CargoBook.generateManualId(my_carId, true, false);
          cb.aika = cal.getTime();
          cb.autotyyppi = 0;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = "0";
          cb.massanimi = "";
          cb.massatunnus = getString(R.string.carry_trip_allcaps);
          cb.materiaaliryhma = 0;
          cb.nettopainon = 0;
          cb.nettopainop = 0;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = "0";
          cb.vaakatilnro = "";
          cb.vaakausaikaleima = cal.getTime();
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          log.debug("TI and CB ready: " + cb);
          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);
          runTrip(ti, cb);
        } else
          Log.d("MainActivity", "carryTrip start canceled");
        break;

      case 14:
        // Manual start trip (overridden pricing).
        if (resultCode == Activity.RESULT_OK) {
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          log.info("--- Starting other trip ---");
          log.debug("Front: " + data.getIntExtra("PreFill.MassAmountF", 0));
          log.debug("Rear: " + data.getIntExtra("PreFill.MassAmountR", 0));
          log.debug("Kp: " + data.getStringExtra("PreFill.KoneasemaPiiri"));
          log.debug("Va: " + data.getStringExtra("PreFill.KoneasemaVaaka"));
          log.debug("Tp: " + data.getStringExtra("PreFill.TilaavaPiiri"));
          log.debug("Tn: " + data.getStringExtra("PreFill.Tyonumero"));
          log.debug("Tj: " + data.getStringExtra("PreFill.Tyonjohtaja"));
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
          ti.ExtraKilometers = 0;
          ti.CargoLeftFront = data.getIntExtra("PreFill.MassAmountF", 0);
          ti.CargoLeftRear = data.getIntExtra("PreFill.MassAmountR", 0);
          ti.HourworkOnly = false;
          fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
          // The chosen named price preset travels with the TransportInfo. Unlike case 10,
          // ContractTravelType is not consulted here, and bit 0 of OTTravelType is always forced
          // on.
          ti.SelectedNamedPrice = data.getStringExtra("PreFill.OTPreset");
          ti.TravelType =  data.getIntExtra("PreFill.OTTravelType",0) | 0x01;

          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, false);
          cb.id = CargoBook.generateManualId(my_carId, false, false);
          cb.aika = cal.getTime();
          cb.autotyyppi = fi.dallatra.ape.vehicletype.VehicleType;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = data.getStringExtra("PreFill.KoneasemaPiiri");
          cb.massanimi = data.getStringExtra("PreFill.MaterialName");
          cb.massatunnus = data.getStringExtra("PreFill.MaterialType");
          // The material group comes from the form here, defaulting to 0, whereas cases 10 and 17
          // fix it at 1.
          cb.materiaaliryhma = data.getIntExtra("PreFill.OTMGroup", 0);
          cb.nettopainon = ti.CargoLeftFront;
          cb.nettopainop = ti.CargoLeftRear;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = data.getStringExtra("PreFill.KoneasemaVaaka");
          cb.vaakatilnro = "";
          cb.vaakausaikaleima = cal.getTime();
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          Log.d("MainActivity", "TI and CB ready: " + cb);
          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);
          runTrip(ti, cb);
        }
        break;

      case 15:
        // Starting return trip.
        if (resultCode == Activity.RESULT_OK) {
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          log.info("--- Starting return trip ---");
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
          ti.CargoLeftFront = data.getIntExtra("PreFill.MassAmountF", 0);
          ti.CargoLeftRear = data.getIntExtra("PreFill.MassAmountR", 0);
          ti.HourworkOnly = false;
          // A return trip always uses travel type 9 regardless of the form, and kuormasuunta is
          // set to 1 below.
          ti.TravelType = 9;
          fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);

          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, false);
          cb.id = CargoBook.generateManualId(my_carId, false, false);
          cb.aika = cal.getTime();
          cb.autotyyppi = fi.dallatra.ape.vehicletype.VehicleType;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = data.getStringExtra("PreFill.KoneasemaPiiri");
          cb.massanimi = data.getStringExtra("PreFill.MaterialName");
          cb.massatunnus = data.getStringExtra("PreFill.MaterialType");
          // This defaults to material group 1 when the form sends none.
          cb.materiaaliryhma = data.getIntExtra("PreFill.MatGroup", 1);
          cb.nettopainon = ti.CargoLeftFront;
          cb.nettopainop = ti.CargoLeftRear;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = data.getStringExtra("PreFill.KoneasemaVaaka");
          cb.vaakatilnro = "";
          cb.vaakausaikaleima = cal.getTime();
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");
          cb.kuormasuunta = 1;

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          log.debug("TI and CB ready: " + cb);
          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);
          runTrip(ti, cb);
        }
        break;
      case 16:
        // Only a successful result refreshes lastUpdateTime; nothing else changes.
        if (resultCode == RESULT_OK) {
          lastUpdateTime = System.currentTimeMillis();
        }
        break;

      case 17:
        // Manual start trip with overriting timestamp.
        if (resultCode == Activity.RESULT_OK) {
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          log.info("--- Manual override ---");
          log.debug("Front: " + data.getIntExtra("PreFill.MassAmountF", 0));
          log.debug("Rear: " + data.getIntExtra("PreFill.MassAmountR", 0));
          log.debug("Kp: " + data.getStringExtra("PreFill.KoneasemaPiiri"));
          log.debug("Va: " + data.getStringExtra("PreFill.KoneasemaVaaka"));
          log.debug("Tp: " + data.getStringExtra("PreFill.TilaavaPiiri"));
          log.debug("Tn: " + data.getStringExtra("PreFill.Tyonumero"));
          log.debug("Tj: " + data.getStringExtra("PreFill.Tyonjohtaja"));
          // For back in time.
          Date pvm = (Date)data.getSerializableExtra("timestamp");
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
          ti.DepartTime = pvm;
          ti.EndTime = pvm;
          ti.ExtraKilometers = 0;
          ti.CargoLeftFront = data.getIntExtra("PreFill.MassAmountF", 0);
          ti.CargoLeftRear = data.getIntExtra("PreFill.MassAmountR", 0);
          ti.HourworkOnly = false;
          ti.startedAsContract = true;
          if(!RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().isNull("ContractTravelType")){
              ti.TravelType = RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optInt("ContractTravelType");
          }else{
              ti.TravelType =  data.getIntExtra("PreFill.OTTravelType",0) | 0x01;
          }
          fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);

          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, false);
          cb.id = CargoBook.generateManualId(my_carId, false, false);
          cb.aika = pvm;
          cb.autotyyppi = fi.dallatra.ape.vehicletype.VehicleType;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = data.getStringExtra("PreFill.KoneasemaPiiri");
          cb.massanimi = data.getStringExtra("PreFill.MaterialName");
          cb.massatunnus = data.getStringExtra("PreFill.MaterialType");
          cb.materiaaliryhma = 1;
          cb.nettopainon = ti.CargoLeftFront;
          cb.nettopainop = ti.CargoLeftRear;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = data.getStringExtra("PreFill.KoneasemaVaaka");
          cb.vaakatilnro = "";
          cb.vaakausaikaleima = pvm;
          // The production season is the year of cal, the moment this result arrived, not the year
          // of pvm. A trip back-dated into the previous year still gets the current year, both
          // here and in the worksite lookup below.
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");
          Log.d("testiii",""+ApeFormat.dateTimeFormat().format(pvm));

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          log.debug("TI and CB ready: " + cb);

          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

          DriveMeter DM = new DriveMeter(cb, getString(R.string.return_trip));
          DM.setTransportInfo(ti);
          Intent intent = new Intent(getApplicationContext(), ManualOverrideTripInfoFill.class);
          intent.putExtra("fi.dallatra.ape.DriveMeter", DM);

          // Instead of runTrip, the prepared DriveMeter goes to ManualOverrideTripInfoFill. Its
          // result comes back through case 11 of this method, which also restores the timer
          // toggles.
          startActivityForResult(intent, 11);
          // The ov and wait toggles are unchecked once the back-dated trip is handed on.
          if (ovButton.isChecked()) {
            ovButton.setChecked(false);
          }
          if (waitButton.isChecked()) {
            waitButton.setChecked(false);
          }

        }
        break;
      case 18:
        // Starting carry (manual) trip. With overriding timestamp
        if (resultCode == Activity.RESULT_OK) {
          log.debug("--- Siirtoajo alkaa ---");
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          // For back in time.
          Date pvm = (Date)data.getSerializableExtra("timestamp");
          log.info("--- Starting carry trip ---");
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
          ti.DepartTime = pvm;
          ti.EndTime = pvm;

          ti.TravelType = data.getIntExtra("PreFill.CarryType", 0);
          ti.TravelTypeExtra = data.getBooleanExtra("Prefill.ExtraType", false);
          ti.CarryTripIsTimeBased = data.getBooleanExtra("PreFill.CarryTimeBased", false);
          ti.te.setSiirtoSubType = data.getIntExtra("PreFill.CarrySubType", 0);

          log.debug("TravelType: " + ti.TravelType);
          log.debug("CarryTripIsTimeBased: " + ti.CarryTripIsTimeBased);
          log.debug("setSiirtoSubType: " + ti.te.setSiirtoSubType);

          int special =     data.getIntExtra("PreFill.CarryExtras", 0);
          if( (special & 0x01) != 0){ti.te.setIsErikoisAjo = true;}
          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, true);
          cb.id = CargoBook.generateManualId(my_carId, true, false);
          cb.aika = pvm;
          cb.autotyyppi = 0;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = "0";
          cb.massanimi = "";
          cb.massatunnus = getString(R.string.carry_trip_allcaps);
          cb.materiaaliryhma = 0;
          cb.nettopainon = 0;
          cb.nettopainop = 0;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = "0";
          cb.vaakatilnro = "";
          cb.vaakausaikaleima =pvm;
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          log.debug("TI and CB ready: " + cb);
          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

          DriveMeter DM = new DriveMeter(cb, getString(R.string.return_trip));
          DM.setTransportInfo(ti);
          Intent intent = new Intent(getApplicationContext(), ManualOverrideTripInfoFill.class);
          intent.putExtra("fi.dallatra.ape.DriveMeter", DM);

          startActivityForResult(intent, 11);
          if (ovButton.isChecked()) {
            ovButton.setChecked(false);
          }
          if (waitButton.isChecked()) {
            waitButton.setChecked(false);
          }
        } else
          Log.d("MainActivity", "carryTrip start canceled");
        break;
      case 19:
        // Manual start trip (overridden pricing) with overriding time.
        if (resultCode == Activity.RESULT_OK) {
          CargoBookManager cbm = new CargoBookManager(AppGlobals.Database(getApplicationContext()).getDatabase(), getApplicationContext());
          // This works the same way as case 14, but with pvm as the trip and cargo book time, and
          // completion goes through case 11.
          Date pvm = (Date)data.getSerializableExtra("timestamp");
          log.info("--- Starting other trip ---");
          log.debug("Front: " + data.getIntExtra("PreFill.MassAmountF", 0));
          log.debug("Rear: " + data.getIntExtra("PreFill.MassAmountR", 0));
          log.debug("Kp: " + data.getStringExtra("PreFill.KoneasemaPiiri"));
          log.debug("Va: " + data.getStringExtra("PreFill.KoneasemaVaaka"));
          log.debug("Tp: " + data.getStringExtra("PreFill.TilaavaPiiri"));
          log.debug("Tn: " + data.getStringExtra("PreFill.Tyonumero"));
          log.debug("Tj: " + data.getStringExtra("PreFill.Tyonjohtaja"));
          // Create the TransportInfo instance and fill it.
          TransportInfo ti = new TransportInfo();
          ti.massTripsTotal =    ShiftStatistics.getInstance(this).getShiftInfo().totalMassTravels;
          ti.waitTotal =         ShiftStatistics.getInstance(this).getShiftInfo().totalMassWait;
          ti.DepartTime = pvm;
          ti.EndTime = pvm;
          ti.ExtraKilometers = 0;
          ti.CargoLeftFront = data.getIntExtra("PreFill.MassAmountF", 0);
          ti.CargoLeftRear = data.getIntExtra("PreFill.MassAmountR", 0);
          ti.HourworkOnly = false;
          fi.dallatra.ape.vehicletype.VehicleType = cbm.typifyCar(ti.CargoLeftFront, ti.CargoLeftRear);
          ti.SelectedNamedPrice = data.getStringExtra("PreFill.OTPreset");
          ti.TravelType =  data.getIntExtra("PreFill.OTTravelType",0) | 0x01;

          // Create the CargoBook instance and fill it.
          CargoBook cb = new CargoBook(true, false);
          cb.id = CargoBook.generateManualId(my_carId, false, false);
          cb.aika = pvm;
          cb.autotyyppi = fi.dallatra.ape.vehicletype.VehicleType;
          cb.ce_todistusnumero = "";
          cb.koneasemapiiri = data.getStringExtra("PreFill.KoneasemaPiiri");
          cb.massanimi = data.getStringExtra("PreFill.MaterialName");
          cb.massatunnus = data.getStringExtra("PreFill.MaterialType");
          cb.materiaaliryhma = data.getIntExtra("PreFill.OTMGroup", 0);
          cb.nettopainon = ti.CargoLeftFront;
          cb.nettopainop = ti.CargoLeftRear;
          cb.rekisterinumero = my_regNum;
          cb.tilaavapiiri = data.getStringExtra("PreFill.TilaavaPiiri");
          cb.tyonumero = data.getStringExtra("PreFill.Tyonumero");
          cb.vaakanro = data.getStringExtra("PreFill.KoneasemaVaaka");
          cb.vaakatilnro = "";
          cb.vaakausaikaleima = pvm;
          cb.tuotantokausi = String.valueOf(cal.get(Calendar.YEAR));
          cb.tyonjohtajanumero = data.getStringExtra("PreFill.Tyonjohtaja");

          // Database queries are executed now.
          // Get tyonumeroID
          CargoBookManager.TyonumeroEntry temp = cbm.getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
          cb.tyonumeroID = temp.ID;
          cb.hinnastosektori = temp.Sektori;
          cb.tyomaaNimi = temp.TyoNimi;
          // Get tyonjohtajaNimi
          cb.tyonjohtajaNimi = cbm.getTyonjohtajaNimi(cb.tyonjohtajanumero);

          Log.d("MainActivity", "TI and CB ready: " + cb);
          // Send the cargo book
          AppGlobals.Comm(getApplicationContext()).sendCargoBookManually(cb);

          Intent intent = new Intent(getApplicationContext(), ManualOverrideTripInfoFill.class);
          DriveMeter DM = new DriveMeter(cb, getString(R.string.return_trip));
          DM.setTransportInfo(ti);
          intent.putExtra("fi.dallatra.ape.DriveMeter", DM);

          startActivityForResult(intent, 11);
          if (ovButton.isChecked()) {
            ovButton.setChecked(false);
          }
          if (waitButton.isChecked()) {
            waitButton.setChecked(false);
          }
        }
        break;
      default:
        break;
    }
  }
}
