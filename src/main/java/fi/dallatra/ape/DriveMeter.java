/*
 * Accumulates distance and elapsed time for one transport onto a shared TransportInfo and its te
 * counters, splitting them by the TravelType bits and by whether Kone units are on board. The
 * location service drives it through update(), which turns changes in
 * ApeLocationService.totalDistance and in elapsed real time into deltas for addKilometersDelta and
 * addTimeDelta, or through updateNoFix(), which adds time only. Alongside the meters it keeps the
 * mass cargobook list, a separate carry cargobook and the on-board unit list, and adjusts the
 * cargo-left totals in ti as cargobooks are added or mass is subtracted. setTransportInfo must be
 * called before updates, type queries or restarts, since these dereference ti without a null
 * check. The object is serializable, and readObject resets the transient timing state so the first
 * update after a restore starts a fresh baseline.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceHelper;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class DriveMeter implements Serializable, ApeLocationService.Listener {

    public static final String EXTRA_NAME = "fi.dallatra.ape.DriveMeter";

    static final long serialVersionUID = 1L;

    /**
     * Holds the carry cargobook apart from the mass list; the constructor stores a cargobook here
     * only when isSiirtoajo() is true, and otherwise it stays null until setCarryCargobook.
     */
    private CargoBook cargobookSiirto = null;
    private String returnTripMessage;

    private TransportInfo ti = null;

    /**
     * While true, addKilometersDelta drops all distance and addTimeDelta skips trip, meter-toggle
     * and ti.nightTime time, but shift night time and the four wait/work hour counters still grow.
     */
    private boolean isPaused = false;
    /**
     * Counts only when the sub-region JSON also has MeterToggle true; then distance and time go to
     * ti.te.meterToggleKm and ti.te.meterToggleTime.
     */
    private boolean meterToggleOn = false;
    public static final String METER_TOGGLE_EXTRA = "meterToggle";

    /**
     * Start stamps set by the start* methods only while null, so a second start call keeps the
     * first stamp until the matching setter puts null back.
     */
    private Date bailStartTime = null;
    private Date waitStartTime = null;
    private Date workStartTime = null;
    private Date workContractTime = null;


    /**
     * Milliseconds from SystemClock.elapsedRealtime at the previous tick; being transient it is
     * zero after deserialization and is rebased by the firstUpdate branch.
     */
    private transient long lastEventTime = 0;
    /**
     * Last seen ApeLocationService.totalDistance; each distance delta is the growth of that total
     * since this value.
     */
    private transient float distLatest = 0;
    /**
     * Switches for the four hour counters ticked in addTimeDelta; being transient they come back
     * false after deserialization, so those counters stop growing until the setters turn them on
     * again.
     */
    private transient boolean waiting_WaitHours_secondary = false;
    private transient boolean waiting_WaitHours = false;
    private transient boolean working_WorkHours_secondary = false;
    private transient boolean working_contract = false;

    /**
     * Transient, so readObject recreates it; methods that log through it rely on that after a
     * restore.
     */
    private transient Logger log = LogManager.getLogger("DriveMeter");

    //
    // Mass cargobooks
    //
    private ArrayList<CargoBook> cargobooks = new ArrayList<CargoBook>();

    //
    // Cargounits
    //
    private ArrayList<Kone> cargoUnits = new ArrayList<Kone>();

    //
    // Ctor
    //

    public DriveMeter(CargoBook cb, String sReturnTripMessage) {

        // If this is siirtoajo, the cargobook is a bit different, contained in separate field.
        returnTripMessage = sReturnTripMessage;
        // isSiirtoajo decides where the first cargobook goes: the carry field, or index 0 of the
        // mass list, which addAggregateCargobook later inspects as the previous book.
        if (cb.isSiirtoajo())
            this.cargobookSiirto = cb;
        else {
            this.cargobooks.add(cb);
        }
    }

    public void setCarryCargobook(CargoBook cb) {
        cargobookSiirto = cb;
    }

    public TransportInfo getTransportInfo() {
        return ti;
    }

    public void setTransportInfo(TransportInfo t) {
        ti = t;
    }
    //
    // Time and distance deltas add here
    //
    public void addKilometersDelta(float dist, Context context) {

        // If the meter is paused, not adding distances
        if (isPaused)
            return;

        // totalKilometers grows for every unpaused delta whatever the travel type, unlike the
        // per-type counters below.
        ti.te.totalKilometers += dist;

        // Normal distances
        if (isMassa() || isTuntityo()) {
            // Both the mass bit and the 0x80 bit feed ti.Distance; a type with both mass and carry
            // bits adds the same delta to Distance and to DistanceS.
            ti.Distance += dist;
            // Combination kilometres start only once cargo mass exceeds 0.1 and at least one Kone
            // is aboard; mass aboard with an empty unit list adds nothing to tripKmCombination.
            if (ti.getCargoMass() > 0.1f) {
                if (cargoUnits.size() > 0) // HACK, estetään koneajon km:
                    ti.te.tripKmCombination += dist; // ei aloiteta kombittajoa ennen koneiden alasottoa
            }
        }

        // Add distances to meter toggle counter if meter toggle is used.
        if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("MeterToggle") && meterToggleOn == true){
            ti.te.meterToggleKm += dist;
        }

        // Siirtometrit
        if (isSiirto()) {
            ti.DistanceS += dist;

            // Carry distance is split by whether cargoUnits is non-empty at this tick, into trip
            // and total pairs; the restart methods clear only the trip pair.
            if(cargoUnits.size() > 0 ){
                ti.te.tripKmKoneetOn += dist;
                ti.te.totalKmKoneetOn += dist;
            } else {
                ti.te.tripKmKoneetOff += dist;
                ti.te.totalKmKoneetOff += dist;
            }
        }


    }

    /**
     * Adds delta_secs seconds to the time counters matching the travel type, to trip and shift
     * night time, and to whichever hour counters are switched on; unlike distance, only the mass
     * bit and not 0x80 feeds TripTimeM.
     */
    public void addTimeDelta(float delta_secs, Context context) {

        // If the meter is paused, trip times are not added; shift night time and wait/work hours still are
        if (!isPaused) {

            // Add times to meter toggle counter if meter toggle is used.
            if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("MeterToggle") && meterToggleOn == true) {
                ti.te.meterToggleTime += delta_secs;
            }

            // Massametrit
            if (isMassa()) {
                // A type carrying only the 0x80 bit gets ti.Distance in addKilometersDelta but no
                // TripTimeM here.
                ti.TripTimeM += delta_secs;
                if (ti.getCargoMass() > 0.1f) {
                    if (cargoUnits.size() > 0) // HACK, estetään koneajon km:
                        ti.te.tripTimeCombination += delta_secs; // ei aloiteta kombittajoa ennen koneiden alasottoa
                }
            }

            // Kuljetusmetrit
            if (isSiirto()) {
                ti.TripTimeS += delta_secs;


                // Carry time is split only per trip; there is no total pair as there is for carry
                // distance.
                if(cargoUnits.size() > 0 ){
                    ti.te.tripTimeKoneetOn    += delta_secs;
                } else {
                    ti.te.tripTimeKoneetOff   += delta_secs;
                }
            }

            boolean nightFlag = false;
            // Trip night time is counted only when both nightTimeStart and nightTimeEnd exist;
            // with nightTimeWeekend all of Saturday and Sunday counts, and with
            // denmarkNightTimeHoliday any date ApeUtil.isDanishHoliday accepts counts, before the
            // hour window is tried.
            if ((RegionalManager.getInstance(context).getSubRegionJSON().has("nightTimeStart")) && (RegionalManager.getInstance(context).getSubRegionJSON().has("nightTimeEnd"))) {
                Calendar cal = Calendar.getInstance();
                // Weekend and holidays.
                if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("nightTimeWeekend") && (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
                    nightFlag = true;

                    Log.wtf("nighttest", "weekend");
                } else if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("denmarkNightTimeHoliday") && ApeUtil.isDanishHoliday(ApeFormat.sqlDateFormat().format(cal.getTime()))) {
                    nightFlag = true;
                    Log.wtf("nighttest", "danish holiday");
                // Basic nighttime
                } else {
                    int hour = cal.get(Calendar.HOUR_OF_DAY);

                    // The OR lets the window wrap past midnight: with start 22 and end 6, hour 23
                    // and hour 3 are night while hour 12 is not; with start 0 every hour matches
                    // because hour >= 0.
                    if (((hour >= RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeStart"))) || (hour < RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeEnd"))){
                        nightFlag = true;
                        Log.wtf("nighttest", "basic nighttime");
                    }
                }
                if (nightFlag) {
                    ti.nightTime += delta_secs;
                }
                Log.wtf("nighttest", "nighttime accumulated " + ti.nightTime);
            }
        }

        // Shift night time uses only the hour window, not the weekend or holiday rules, and is
        // added even while the meter is paused.
        if ((RegionalManager.getInstance(context).getSubRegionJSON().has("nightTimeStart")) && (RegionalManager.getInstance(context).getSubRegionJSON().has("nightTimeEnd"))) {
            Calendar cal = Calendar.getInstance();

            int hour = cal.get(Calendar.HOUR_OF_DAY);

            if (((hour >= RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeStart")))
                    || (hour < RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeEnd"))) {
                ShiftStatistics.getInstance(context).getShiftInfo().totalShiftNightTime += delta_secs;
            }
        }
        // These four counters ignore isPaused, so waiting or working time keeps accruing while
        // paused, as long as its switch is on.
        if (waiting_WaitHours_secondary) {
            ti.WaitHours_secondary.addSeconds(delta_secs);
        }
        if (working_WorkHours_secondary) {
            ti.WorkHours_secondary.addSeconds(delta_secs);
        }
        if (waiting_WaitHours) {
            ti.WaitHours.addSeconds(delta_secs);
        }
        if (working_contract) {
            ti.WorkHours_contract.addSeconds(delta_secs);
        }


    }

    @Override
    public void update(Context context) {

        // elapsedRealtime is monotonic and keeps counting through deep sleep, so changes to the
        // wall clock do not distort delta_secs.
        long now = SystemClock.elapsedRealtime();
        // On the first tick the baseline makes the step exactly one second and zero distance; e.g.
        // now 50000 ms gives lastEventTime 49000 and delta_secs 1.0, and distance driven before
        // this tick is not counted.
        if (firstUpdate) {
            Log.d("DriveMeter", "FIRST update()");
            lastEventTime = now - 1000; // HACK
            distLatest = ApeLocationService.totalDistance; // HACK
            firstUpdate = false;
        }
        // Milliseconds to seconds: a 2500 ms gap gives 2.5.
        float delta_secs = (now - lastEventTime) * 0.001f;
        lastEventTime = now;

        // Tehdään distance klikki
        float deltaDist = ApeLocationService.totalDistance - distLatest;
        distLatest = ApeLocationService.totalDistance;

        // Distance is added before time on each tick, and both see the same pause state.
        addKilometersDelta(deltaDist, context);
        addTimeDelta(delta_secs, context);

    }

    /**
     * Dumps the meter state including transient timing fields for logging; unlike toString it
     * leaves out the cargobooks.
     */
    public String toDebugString() {
        final StringBuffer sb = new StringBuffer("DriveMeter{");
        sb.append(", ti=").append(ti);
        sb.append(", isPaused=").append(isPaused);
        sb.append(", meterToggleOn=").append(meterToggleOn);
        sb.append(", bailStartTime=").append(bailStartTime);
        sb.append(", waitStartTime=").append(waitStartTime);
        sb.append(", workStartTime=").append(workStartTime);
        sb.append(", workContractTime=").append(workContractTime);
        sb.append(", lastEventTime=").append(lastEventTime);
        sb.append(", distLatest=").append(distLatest);
        sb.append(", waiting_WaitHours_secondary=").append(waiting_WaitHours_secondary);
        sb.append(", waiting_WaitHours=").append(waiting_WaitHours);
        sb.append(", working_WorkHours_secondary=").append(working_WorkHours_secondary);
        sb.append(", working_contract=").append(working_contract);
        sb.append(", firstUpdate=").append(firstUpdate);
        sb.append(", cargoUnits=").append(cargoUnits);

        sb.append('}');
        return sb.toString();
    }

    @Override
    public void updateNoFix(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Covers a zero lastEventTime when firstUpdate is already false, which would otherwise
        // turn the whole time since boot into one delta.
        if (lastEventTime == 0) {
            lastEventTime = now;
        }
        if (firstUpdate) {
            Log.d("DriveMeter", "FIRST update()");
            lastEventTime = now - 1000; // HACK
            // distLatest is synced here too, so a later update() counts only distance gained after
            // this first tick.
            distLatest = ApeLocationService.totalDistance; // HACK
            firstUpdate = false;
        }
        float delta_secs = (now - lastEventTime) * 0.001f;
        lastEventTime = now;

        // distLatest is not advanced after the first tick, so distance gained while only
        // updateNoFix runs is counted by the next update() as one delta.
        addTimeDelta(delta_secs, context);

    }

    //
    // Matches the TE:n TravelType field
    //
    public boolean isSiirto() {
        // True when either 0x004 or 0x002 is set, so 0x003 counts as both mass and carry.
        return ((ti.TravelType & 0x004) != 0 ||
                (ti.TravelType & 0x002) != 0);
    }

    public boolean isMassa() {
        return ((ti.TravelType & 0x001) != 0);
    }

    public boolean isMassOnly() {
        // Exact match: the mass bit alone or with 0x80, so 0x081 passes while 0x021 and 0x003 do
        // not.
        return ti.TravelType == 0x001 ||
                ti.TravelType == (0x001 | 0x80);
    }

    public boolean isMurske() {
        return ((ti.TravelType & 0x20) != 0);
    }


    public boolean isTuntityo() {
        return ((ti.TravelType & 0x80) != 0);
    }

    /**
     * True for 0x001 or 0x021, the mass bit alone or with the bit isMurske tests.
     */
    public boolean isUrakkaOnly() {
        if (ti.TravelType == 0x001)
            return true;
        return ti.TravelType == 0x21;
    }
    public boolean isExtraAjo1() {
        return ((ti.TravelType & 0x200) != 0);
    }

    public boolean isSiirtoOnly() {
        // Exact match: 0x006, with both carry bits, is not carry-only although isSiirto is true
        // for it.
        return ti.TravelType == 0x002 || ti.TravelType == 0x004;
    }

    //
    // Both massa + cargo = empty
    //
    public boolean isEmpty() {
        // Empty means below 1 on both cargo-left sides and no units in the list.
        return ti.CargoLeftFront < 1 && ti.CargoLeftRear < 1 && cargoUnits.size() == 0;
    }

    //
    // CARGOUNITS
    //
    public ArrayList<Kone> getCargoUnits() {
        return cargoUnits;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists the carry cargobook first tagged S, then each mass cargobook by index with its
        // front and rear net masses, then ti, ti.te and each unit on its own line.
        if (cargobookSiirto != null) {
            sb.append(String.format("CB[S] %b %s %s f=%d r=%d\n", cargobookSiirto.isManual, cargobookSiirto.id, cargobookSiirto.tuotantokausi, cargobookSiirto.nettopainon, cargobookSiirto.nettopainop));
        }
        for (int i = 0; i < cargobooks.size(); i++) {
            CargoBook cb = cargobooks.get(i);
            sb.append(String.format("CB[%d] %b %s %s f=%d r=%d\n", i, cb.isManual, cb.id, cb.tuotantokausi, cb.nettopainon, cb.nettopainop));
        }

        sb.append("TI:" + ti + "\nTE:" + ti.te);

        sb.append("\nKONEKUORMA (").append(cargoUnits.size()).append(")\n");
        for (int i = 0; i < cargoUnits.size(); i++) {
            sb.append(cargoUnits.get(i).toString()).append("\n");
        }

        return sb.toString();
    }

    public String toStringRef() {
        // Object's identity string, since toString is overridden with the content dump.
        return super.toString();
    }

    /**
     * Stays true only until the first update() or updateNoFix(), and is set true again on
     * deserialization. This field is not transient, so it is serialized.
     */
    public boolean firstUpdate = true;

    /**
     * Default fields are read first, then the transient timing state is reset and firstUpdate
     * raised so the next tick rebases; the hour switches keep their default false.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // reconnect transient values
        log = LogManager.getLogger("DriveMeter");
        this.lastEventTime = 0;
        this.distLatest = 0;
        this.firstUpdate = true;
    }

    public void setPaused(boolean b) {
        isPaused = b;
    }

    public void setMeterToggle(boolean b) {
        meterToggleOn = b;
    }

    /**
     * Returns the larger meter, e.g. Distance 12.5 and DistanceS 30.0 give 30.0, since a mixed
     * trip accumulates both.
     */
    public float getTripDrivingDistance() {
        // The larger of mass distance and carry distance
        return Math.max(ti.Distance, ti.DistanceS);
    }

    public float getTripDrivingTime() {
        return Math.max(ti.TripTimeM, ti.TripTimeS);
    }

    //
    // Add a single cargounit to a carrying machine
    //
    public int addKone(Kone k) {
        // No duplicate check, so the same Kone can be listed twice; the count returned is always
        // 1.
        cargoUnits.add(k);
        Log.d("DriveMeter", "kone " + k.ID + " added");
        return 1;
    }

    //
    // Manual updates from cargounit diff
    //
    public int addKoneRange(Kone[] range) throws IllegalDriveMeterStateException {

        // range is the full set now aboard, not just the newcomers; e.g. 3 aboard and a 5-element
        // range give added 2, so two loadings and one stop are counted.
        int added = range.length - cargoUnits.size();
        if (added < 0) {
            // A smaller range is refused before any counter or list changes.
            throw new IllegalDriveMeterStateException("addKoneRange < 0");
        }

        ti.te.totalKoneLastaukset += added; // 2 konetta lisätty => 2 lastausta
        // The list is replaced even when added is 0, so a same-size range with different units
        // swaps them without counting loadings or a stop.
        cargoUnits.clear();
        for (int i = 0; i < range.length; i++) {
            range[i].AddedAlready = true;
            cargoUnits.add(range[i]);
        }

        if (added > 0) {
            ti.te.totalPysahdykset = ti.te.totalPysahdykset + 1;
        }
        return added;
    }

    /**
     * Removes only the first element equal to k and returns 1, or returns 0 when none matches.
     */
    public int removeKone(Kone k) {
        for (int i = 0; i < cargoUnits.size(); i++) {
            if (cargoUnits.get(i).equals(k)) {
                cargoUnits.remove(i);
                Log.d("DriveMeter", "kone " + k.ID + " removed.");
                return 1;
            }
        }
        return 0;
    }

    public Kone[] getKoneArray() {
        Kone[] uhs = new Kone[cargoUnits.size()];
        return cargoUnits.toArray(uhs);
    }

    public void startBailing() {
        if (bailStartTime == null) {
            bailStartTime = new Date();
            log.debug("Bail started");
        }
    }

    public void startWaiting() {
        if (waitStartTime == null) {
            waitStartTime = new Date();
            log.debug("Wait started");
        }
    }

    public void startWorking() {
        if (workStartTime == null) {
            workStartTime = new Date();
            log.debug("Work started");
        }
    }

    public void startWorkContract() {
        if(workContractTime == null) {
            workContractTime = new Date();
            log.debug("Work Contract started");
        }
    }

    public Date getBailStartTime() {
        return bailStartTime;
    }

    public void setBailStartTime(Date bailStartTime) {
        this.bailStartTime = bailStartTime;
    }

    public Date getWaitStartTime() {
        return waitStartTime;
    }

    public void setWaitStartTime(Date waitStartTime) {
        this.waitStartTime = waitStartTime;
    }

    public Date getWorkStartTime() {
        return workStartTime;
    }

    public void setWorkStartTime(Date workStartTime) {
        this.workStartTime = workStartTime;
    }

    public Date getWorkContractTime() {
        return workContractTime;
    }

    public void setWorkContractTime(Date workContractTime) {
        this.workContractTime = workContractTime;
    }

    //
    // Front/Rear Tunnukset tulevat cargobookeista, esim.
    // 78900.1030.802~MANI2~1
    //
    public class FrontAndRearBreakdown {
        /**
         * Mass code and name per side, filled by GetFrontAndRearBreakdown; both start as empty
         * strings there.
         */
        public String TunnusFront;
        public String TunnusRear;
        public String NimiFront;
        public String NimiRear;

        @Override
        public String toString() {
            return String.format("/ %s %s | %s %s |", TunnusFront, NimiFront, TunnusRear, NimiRear);
        }
    }

    /**
     * Any mass cargobook with front net mass sets the front code and name, any with rear net mass
     * sets the rear, and later books in the list overwrite earlier ones.
     */
    public FrontAndRearBreakdown GetFrontAndRearBreakdown() {
        FrontAndRearBreakdown b = new FrontAndRearBreakdown();
        b.NimiFront = "";
        b.NimiRear = "";
        b.TunnusFront = "";
        b.TunnusRear = "";

        for (int i = 0; i < cargobooks.size(); i++) {
            CargoBook cb = cargobooks.get(i);
            log.debug("GetFrontAndRearBreakdown: " + cb.id + " " + cb.nettopainon + " " + cb.nettopainop);
            if (cb.nettopainon > 0) {
                b.TunnusFront = cb.massatunnus;
                b.NimiFront = cb.massanimi;
            }
            if (cb.nettopainop > 0) {
                b.TunnusRear = cb.massatunnus;
                b.NimiRear = cb.massanimi;
            }
        }

        // When no book had front mass the rear values are copied to the front, e.g. a single
        // rear-only book gives the same code on both sides.
        if (b.TunnusFront == "") {
            // Jos etupuoleksi ei ole allokoitu mitään, etutunnus otetaan peräkärrystä
            b.TunnusFront = b.TunnusRear;
            b.NimiFront = b.NimiRear;
        }

        log.debug(b);
        return b;
    }

    //
    // List of mass cargobooks; empty ones are acked and removed while more than one remains
    //
    public CargoBook[] getMassCargoBooks(Context context) {

        // Prunes only while more than one book remains, so the last one is kept even if empty;
        // each pruned book is acked Completed through AppGlobals.Comm before removal, so this
        // getter has side effects.
        if (cargobooks.size() > 1) {
            Iterator<CargoBook> itr = cargobooks.iterator();
            // The size check stops pruning once one book is left, e.g. with two empty books only
            // the first is removed.
            while (itr.hasNext() && cargobooks.size() > 1) {

                CargoBook cb = itr.next();
                if (cb.nettopainon + cb.nettopainop <= 0) {
                    // Send ack for empty cargobook
                    AppGlobals.Comm(context.getApplicationContext()).AckCargobook(cb.id, cb.tuotantokausi, ApeComm.CARGOBOOKSTATE_Completed, false);
                    itr.remove();
                    log.debug("Removed 0-size cargobook " + cb.id);
                }
            }
        }

        CargoBook[] a = new CargoBook[cargobooks.size()];

        return cargobooks.toArray(a);
    }

    /**
     * Returns the live list, so callers' changes show in the meter and in getMassCargoBooks.
     */
    public ArrayList<CargoBook> getMassCargoBooksList() {
        return cargobooks;
    }

    public void setCargobooks(ArrayList<CargoBook> cargobooks) {
        this.cargobooks = cargobooks;
    }

    public CargoBook getCarryCargoBook(){
        return cargobookSiirto;
    }

    //
    // Subtract from mass only (not in koneajo) when making putdowns
    //
    public void subtractMass(int mass_front, int mass_rear, String cb_id) {

        // Each book whose id equals cb_id has the masses taken from its own net masses and from
        // the ti cargo-left totals.
        for (int i = 0; i < cargobooks.size(); i++) {
            if (cargobooks.get(i).id.equals(cb_id)) {

                CargoBook cb3 = cargobooks.get(i);

                {
                    cb3.nettopainon -= mass_front;
                    cb3.nettopainop -= mass_rear;
                    ti.CargoLeftFront -= mass_front;
                    ti.CargoLeftRear -= mass_rear;

                    // Results are clamped at zero: 300 left at the front minus 500 leaves 0, not
                    // -200.
                    if (ti.CargoLeftFront < 0)
                        ti.CargoLeftFront = 0;
                    if (ti.CargoLeftRear < 0)
                        ti.CargoLeftRear = 0;
                    if (cb3.nettopainon < 0)
                        cb3.nettopainon = 0;
                    if (cb3.nettopainop < 0)
                        cb3.nettopainop = 0;

                    log.debug("CB " + cb_id + " mass left : f=" + cb3.nettopainon + " r=" + cb3.nettopainop);
                }
            }
        }

        log.debug("Total mass left     : f=" + ti.CargoLeftFront + " r=" + ti.CargoLeftRear);
    }


    /**
     * Clears mass and carry trip distance and time, all four hour counters, night time and the
     * wait reason, then stops ti.te; the te per-trip unit and combination counters are left as
     * they are.
     */
    public void restartTransport() {

        ti.DepartTime = new Date();
        ti.WaitHours.setTotalSeconds(0);
        ti.WorkHours.setTotalSeconds(0);
        ti.WorkHours_secondary.setTotalSeconds(0);
        ti.WaitHours_secondary.setTotalSeconds(0);
        ti.Distance = 0.0f;
        ti.TripTimeM = 0.0f;

        ti.DistanceS = 0.0f;
        ti.TripTimeS = 0.0f;

        ti.nightTime = 0;

        ti.worksiteWaitReason = "";

        log.debug("*** RestartTransport ***");
        ti.te.Stop();
    }
    /**
     * Keeps ti.Distance but clears TripTimeM, all four hour counters, carry distance and time,
     * night time and the te per-trip unit and combination counters.
     */
    public void restartTransportSiirto() {

        ti.DepartTime = new Date();
        ti.WaitHours.setTotalSeconds(0);
        ti.WorkHours.setTotalSeconds(0);
        ti.WorkHours_secondary.setTotalSeconds(0);
        ti.WaitHours_secondary.setTotalSeconds(0);
        ti.TripTimeM = 0.0f;

        ti.DistanceS = 0.0f;
        ti.TripTimeS = 0.0f;

        ti.te.tripTimeKoneetOff = 0f;
        ti.te.tripTimeKoneetOn = 0f;
        ti.te.tripKmKoneetOff = 0f;
        ti.te.tripKmKoneetOn = 0f;

        ti.te.tripTimeCombinationUnload = 0f;
        ti.te.tripTimeCombination = 0;
        ti.te.tripKmCombination = 0;

        ti.nightTime = 0;

        ti.worksiteWaitReason = "";

        log.debug("*** RestartTransportSiirto ***");
        ti.te.Stop();
    }
    /**
     * Clears only primary wait and work hours, mass distance and time, night time and the wait
     * reason, leaving secondary hours and all carry counters.
     */
    public void restartTransportMassaOnly() {

        ti.DepartTime = new Date();
        ti.WaitHours.setTotalSeconds(0);
        ti.WorkHours.setTotalSeconds(0);
        ti.Distance = 0.0f;
        ti.TripTimeM = 0.0f;

        ti.nightTime = 0;

        ti.worksiteWaitReason = "";

        ti.te.Stop();
    }

    /**
     * Mirror of the mass-only restart: clears secondary hours, carry distance and time and the te
     * per-trip counters, leaving primary hours and mass distance and time.
     */
    public void restartTransportSiirtoOnly() {

        ti.DepartTime = new Date();
        ti.WorkHours_secondary.setTotalSeconds(0);
        ti.WaitHours_secondary.setTotalSeconds(0);
        ti.DistanceS = 0.0f;
        ti.TripTimeS = 0.0f;

        ti.te.tripTimeKoneetOff = 0f;
        ti.te.tripTimeKoneetOn = 0f;
        ti.te.tripKmKoneetOff = 0f;
        ti.te.tripKmKoneetOn = 0f;

        ti.te.tripTimeCombinationUnload = 0f;
        ti.te.tripTimeCombination = 0;
        ti.te.tripKmCombination = 0;

        ti.nightTime = 0;

        ti.worksiteWaitReason = "";

        ti.te.Stop();
    }
    public void restartTransportResetCarryOnMassa(){
    }

    /**
     * Writes ti.HourworkOnly, the same flag addAggregateCargobook clears when it zeroes mass
     * distance.
     */
    public void setChargedMassContract(boolean charged){
        ti.HourworkOnly = charged;
    }
    public void setChargedCarryContract(boolean charged){
        ti.ChargedKSContract = charged;
    }

    /**
     * Check if worksite has changed, and if it has, reset the mass trip and waiting counters.
     */
    protected void checkIfWorksiteChanged(Context context, CargoBook cargoBook) {
        // Is this a mass trip?
        String worksiteDrivingTo = "";
        // Only a type of exactly 0x001 is checked; mixed types leave last_worksite_id untouched.
        if(ti.TravelType == 0x001) {

            // Can't check worksite number unless we have a cargobook.
            if(cargoBook != null) {
                // The worksite key is tilaavapiiri and tyonumero joined as strings.
                worksiteDrivingTo = cargoBook.tilaavapiiri+cargoBook.tyonumero;
            }

            // The key is saved after the comparison even if it threw, so the next mass cargobook
            // compares against this one.
            if (!worksiteDrivingTo.isEmpty()) {
                try {
                    if (log != null) {
                        log.debug("worksite driving to: " + worksiteDrivingTo);
                    }
                    // Resets only when a stored key exists and differs; the first trip, with no
                    // stored key, resets nothing.
                    if(!AppGlobals.appPrefs(context.getApplicationContext()).getString("last_worksite_id", "").isEmpty()
                            && !AppGlobals.appPrefs(context.getApplicationContext()).getString("last_worksite_id", "").equals(worksiteDrivingTo)) {
                                // Reset counters.
                                Log.wtf("worksiteDrivingTo", "Worksite changed since last, " + AppGlobals.appPrefs(context.getApplicationContext()).getString("last_worksite_id", "") + " -> " + worksiteDrivingTo + ". Reseting waiting counters");
                                if (log != null) {
                                    log.info("Worksite changed since last, " + AppGlobals.appPrefs(context.getApplicationContext()).getString("last_worksite_id", "") + " -> " + worksiteDrivingTo + ". Reseting waiting counters");
                                }

                                ShiftStatistics.getInstance(context.getApplicationContext()).getShiftInfo().totalMassTravels = 0;
                                ShiftStatistics.getInstance(context.getApplicationContext()).getShiftInfo().totalMassWait = 0;

                                ti.massTripsTotal = 0;
                                ti.waitTotal = 0;
                    } else if(AppGlobals.appPrefs(context.getApplicationContext()).getString("last_worksite_id", "").isEmpty()) {
                        Log.wtf("worksiteDrivingTo", "last worksite empty, first trip?");
                    } else {
                        Log.wtf("worksiteDrivingTo", "worksite the same");
                        if (log != null) {
                            log.info("Same worksite as the last time, not reseting waiting timers");
                        }
                    }
                } catch (Exception e) {
                    Log.wtf("worksiteDrivingTo", "ERROR ", e);
                    if (log != null) {
                        log.error("Error comparing worksites: ", e);
                    }
                }
                // Save last worksite.
                AppGlobals.appPrefs(context.getApplicationContext()).edit().putString("last_worksite_id", worksiteDrivingTo).apply();
            }
        }
    }

    /**
     * Settles a finished return trip first, if ti.returningFromTravel: optionally zeroes distance
     * and, with sendTravelOnReturn, sends a travel event and restarts the timers. Then a manual
     * previous book may be aborted, cb is added with its masses, and travel type, vehicle type and
     * contract state are recomputed. Returns true only when a manual book with mass left was
     * replaced.
     */
    public boolean addAggregateCargobook(CargoBook cb,Context context) {

        checkIfWorksiteChanged(context, cb);

        if(ti.returningFromTravel) {
            if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("resetKmOnCargobook")) {
                ti.Distance = 0f;
            }

            if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("sendTravelOnReturn")) {
                CargoBook currentCargobook = null;
                boolean iswithCarry = false; // if this is a carry trip or mass trip.
                // The report uses the first mass cargobook when any exist, otherwise the carry
                // one, which also sets iswithCarry for carry pricing and the carry restart.
                if (cargobooks != null && cargobooks.size() > 0) {
                    Log.wtf("cargobooktest", "using mass");
                    currentCargobook = cargobooks.get(0);
                } else if (cargobookSiirto != null) {
                    Log.wtf("cargobooktest", "using carry");
                    currentCargobook = cargobookSiirto;
                    iswithCarry = true;
                } else {
                    Log.wtf("cargobooktest", "no cargobook");
                }

                    if (currentCargobook != null) {
                        // Send TE start->stop
                        try {
                            AppGlobals.PriceCalc.reCalculate = false;
                            PriceBreakdown pb = AppGlobals.PriceCalc.getPrice(
                                    ti,
                                    PriceCalculator.PricingMethod.Distance,
                                    iswithCarry);

                            RapeTravel rt = new RapeTravel(
                                    currentCargobook.id,
                                    ti.DepartTime,
                                    new Date(),
                                    context
                            );

                            // bail hours as total seconds
                            rt.setBailTime((int) ti.BailHours.TotalSeconds());

                            rt.setCarId(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarId);
                            rt.setCarType(ti.VehicleType);
                            rt.setComment(returnTripMessage);
                            rt.setDriverId(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().ShortUserId);
                            rt.setDroppedCargounits(0);
                            rt.setDroppedMassFront(0);
                            rt.setDroppedMassRear(0);
                            rt.setDroppedMassUnitFront("");
                            rt.setDroppedMassUnitRear("");
                            rt.setMassTotalOnboard(0);
                            rt.setOrigin(currentCargobook.tuotantokausi);
                            rt.setPrices(pb);
                            rt.setPricingMethod(pb.RateUnit);
                            rt.setSector(ti.Sector);
                            rt.setSelectedPreset("");
                            rt.setStopCoordinates(ApeLocationService.latitude, ApeLocationService.longitude);
                            rt.setTravelType(ti.TravelType);
                            rt.setTripDistance(ti.Distance);
                            rt.setTripDistanceSiirtoajo(ti.DistanceS);
                            rt.setTripTime((int) ti.TripTimeM);
                            rt.setTripTimeS((int) ti.TripTimeS);
                            rt.setTyonjohtajaNumero(currentCargobook.tyonjohtajanumero);
                            rt.setTyonumeroId(String.valueOf(currentCargobook.tyonumeroID));
                            rt.setWaitTime((int) ti.WaitHours.TotalSeconds(), (int) ti.WaitHours_secondary.TotalSeconds());
                            rt.setWorkTime((int) ti.WorkHours.TotalSeconds(), (int) ti.WorkHours_secondary.TotalSeconds());
                            rt.setNightTime((int) ti.nightTime);
                            rt.setExtraDistance(0);   // TODO: extradist
                            rt.setExtraWorkTime(0); // TODO: extraworktime
                            rt.setExtras(new ArrayList<>());
                            rt.setPriceBreakdown(pb.FullBreakdown);
                            // Save the selected preset as the old priceset.
                            rt.setSelectedPreset(ti.SelectedNamedPrice);
                            try {
                                rt.setPriceparamsSerialJSON(ti.toJSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Types PriceHelper.IsPettuajo accepts are not sent, but their timers
                            // are still restarted below.
                            if (!PriceHelper.IsPettuajo(ti.TravelType)) {
                                AppGlobals.Comm(context.getApplicationContext()).sendTravelEvent(rt);
                            }


                            // reset timers
                            if(!iswithCarry) {
                                // Mass trip, restart mass timers.
                                if(RegionalManager.getInstance(context).getSubRegionJSON().optString("M.RestartMethod","").equalsIgnoreCase("restartTransportMassaOnly")) {
                                    // The restart is picked by the sub-region's M.RestartMethod or
                                    // KS.RestartMethod string, compared case-insensitively, with
                                    // the full restart of that branch as the fallback.
                                    restartTransportMassaOnly();
                                } else {
                                    restartTransport();
                                }
                            } else {
                                // Carry trip, restart carry timers.
                                if(RegionalManager.getInstance(context).getSubRegionJSON().optString("KS.RestartMethod","").equalsIgnoreCase("restartTransportSiirtoOnly")) {
                                    restartTransportSiirtoOnly();
                                } else {
                                    restartTransportSiirto();
                                }
                            }
                        } catch (Exception e) {
                            // A failure while pricing, building or sending is printed and
                            // swallowed, so cb is still added below.
                            e.printStackTrace();
                        }
                    }
            }

        }

        boolean overridePrevious = false;
        try {

            // Override previous, if from manual input => OK
            CargoBook cb2 = this.cargobooks.get(0);
            // Only the first mass book is examined; a manual book with 0 + 0 mass is still removed
            // below but gives false.
            if (cb2.isManual && cb2.nettopainon + cb2.nettopainop > 0) {

                overridePrevious = true;
            } else {
                overridePrevious = false;
            }

            // A manual first book is acked RetroactivelyAborted and removed, and cargo-left
            // restarts from zero, so e.g. 10000 left plus a new 8000 book gives 8000 rather than
            // 18000.
            if (cb2.isManual) {
                log.debug("-- Override tonnes of previous manual mass cargobook. Number of mass cargobooks active: " + cargobooks.size() + " --");
                ti.CargoLeftFront = 0;
                ti.CargoLeftRear = 0;

                AppGlobals.Comm(context.getApplicationContext()).AckCargobook(cb2.id, cb2.tuotantokausi, ApeComm.CARGOBOOKSTATE_RetroactivelyAborted, true);
                cargobooks.remove(cb2);
            }
        } catch (IndexOutOfBoundsException e) {
            // An empty mass list, such as after a carry-only start, ends up here and is only
            // logged.
            log.error("No existing mass cargobooks: " + e.getMessage());
        }

        // add
        {
            log.debug("AggCB Cargobook current: " + ti.CargoLeftFront + " " + ti.CargoLeftRear);
            cargobooks.add(cb);
            log.debug("AggCB add: +" + cb.nettopainon + " " + cb.nettopainop);
            // Totals aggregate across books: 5000 front already aboard plus a book of 3000 front
            // and 4000 rear give 8000 and 4000.
            ti.CargoLeftFront += cb.nettopainon;
            ti.CargoLeftRear += cb.nettopainop;
            log.debug("AggCB TOTAL : " + ti.CargoLeftFront + " " + ti.CargoLeftRear);
        }

        //
        {
            // OR keeps any carry bits, e.g. 0x004 becomes 0x005.
            ti.TravelType = ti.TravelType | 0x001;

            // CarFlags 1 forces type 1; otherwise mass on both sides gives 2, rear only gives 1,
            // and front only or nothing gives 0.
            if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarFlags == 1) {
                ti.VehicleType = 1;
            } else if (ti.CargoLeftFront > 0 && ti.CargoLeftRear > 0) {
                ti.VehicleType = 2;
            } else if (ti.CargoLeftRear > 0) {
                ti.VehicleType = 1;
            } else {
                ti.VehicleType = 0;
            }
        }

        // NOLLAA KILOMETRIT
        if (cb.kuormasuunta == 0) {
            try {
                // With the region flag, a book with kuormasuunta 0 zeroes mass distance and clears
                // HourworkOnly; any exception from the region lookup is ignored.
                if (RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("M.zeroDistanceOnNewCargobook")) {
                    ti.HourworkOnly = false;
                    ti.Distance = 0;
                    log.info("Mass kilometers zeroed.");
                } else {
                    log.debug("Mass kilometers left untouched (" + ti.Distance + ")");
                }
            } catch (Exception e) {
            }
            Log.wtf("suunta", "lähtevä suunta");
        } else if (cb.kuormasuunta == 1) {

            log.debug("kuormasuunta == 1, so kms not reset.");

            Log.wtf("suunta", "paluusuunta");
        }

        // startedAsContract is true exactly when no carry cargobook is set.
        if(cargobookSiirto == null) {
            ti.startedAsContract = true; // no carry cargobook
        } else {
            ti.startedAsContract = false;
        }

        return overridePrevious;
    }

    public void unsetTravelType(int s) {
        // Clears the given bits, e.g. 0x005 with s 0x004 becomes 0x001.
        ti.TravelType = ti.TravelType & (~s);
    }

    public int numCargounitsOnBoard() {
        return cargoUnits.size();
    }

    public boolean isWaiting_WaitHours_secondary() {
        return waiting_WaitHours_secondary;
    }

    public void setWaiting_WaitHours_secondary(boolean b) {
        this.waiting_WaitHours_secondary = b;
    }

    public boolean isWorking_WorkHours_secondary() {
        return working_WorkHours_secondary;
    }

    public void setWorking_WorkHours_secondary(boolean b) {
        this.working_WorkHours_secondary = b;
    }
    public boolean isWorking_contract() {
        return this.working_contract;
    }

    public void setWorking_contract(boolean b) {
        this.working_contract = b;
    }
    public boolean isWaiting_WaitHours()
    {
        return this.waiting_WaitHours;}

    public void setWaiting_WaitHours(boolean b)
    {
        this.waiting_WaitHours =b;
    }

    /**
     * Reports status with details of the last mass cargobook, else of the carry cargobook, else
     * blanks; the quantity is that book's front plus rear net mass, or for carry the loadings
     * minus drops from ti.te.
     */
    public void setClientState(int status, Context context){
        // Set status.
        try {
            // Each getMassCargoBooks call may ack and drop empty books as described there, so the
            // calls here can prune the list.
            if(getMassCargoBooks(context).length > 0) {
                CargoBook[] cargos = getMassCargoBooks(context);
                AppGlobals.Comm(context.getApplicationContext()).setClientStatus(status, String.valueOf(cargos[getMassCargoBooks(context).length - 1].tyonumeroID),
                        cargos[getMassCargoBooks(context).length - 1].nettopainon + cargos[getMassCargoBooks(context).length - 1].nettopainop, cargos[getMassCargoBooks(context).length - 1].massanimi,
                        cargos[getMassCargoBooks(context).length - 1].tyonjohtajanumero, getTransportInfo().toJSONObject().toString(), cargos[getMassCargoBooks(context).length - 1].id);
            } else if(getCarryCargoBook() != null) {
                CargoBook cargos = getCarryCargoBook();
                AppGlobals.Comm(context.getApplicationContext()).setClientStatus(status, String.valueOf(cargos.tyonumeroID),
                        getTransportInfo().te.totalKoneLastaukset - getTransportInfo().te.totalKonePudotukset, context.getString(R.string.machines), cargos.tyonjohtajanumero, getTransportInfo().toJSONObject().toString(), cargos.id);
            } else {
                AppGlobals.Comm(context.getApplicationContext()).setClientStatus(status, "", 0, "", "", getTransportInfo().toJSONObject().toString(), "");
            }
        } catch(ApeCommException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Thrown by addKoneRange when the new range is smaller than the list on board; being a
     * non-static inner class it needs a DriveMeter instance to construct.
     */
    public class IllegalDriveMeterStateException extends Exception {
        public IllegalDriveMeterStateException(String msg) {
            super(msg);
        }
    }

}
