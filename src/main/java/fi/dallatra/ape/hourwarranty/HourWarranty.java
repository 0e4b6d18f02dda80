/*
 * Keeps one shared record of a work shift: millisecond totals for three car types (front, semi,
 * combination) plus machine and pause time, the shift start and end calendars, and hourly rates
 * picked from the current price list by routine number, axle counts and travel sector. The nested
 * dialog edits that record through getInstance(): toggles choose the active car type, plus and
 * minus buttons move time between a car-type total and pause, and time pickers move the start or
 * end and spread the difference over the totals. Each end-of-shift button sets an end reason,
 * calls resolveRates, builds guaranteedSum from totals, rates and getNightTime(), sends the record
 * and, after confirmation, calls endShift. getXml writes the stored rates and nightTime as they
 * are, so they must be refreshed before the record goes out.
 */
package fi.dallatra.ape.hourwarranty;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.RegionalManager;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serializable, so every non-static field, both Calendars included, is part of the serialized
 * form; the static nested dialog holds no HourWarranty field of its own and reaches the record
 * only through getInstance().
 */
public class HourWarranty implements Serializable {
    /**
     * A fixed value keeps previously serialized records readable as long as the field layout stays
     * compatible; changing or removing fields needs care with this id.
     */
    static final long serialVersionUID = 123456789L;
    /**
     * Process-wide shared record; the dialog handlers always go through getInstance() instead of
     * keeping their own reference, so replacing or clearing this field changes what every handler
     * sees next.
     */
    private static HourWarranty hourWarranty = null;
    /**
     * Lazily creates an empty record on first use, or again after endShift has set the shared
     * reference to null.
     */
    public static HourWarranty getInstance() {
        if (hourWarranty == null) {
            hourWarranty = new HourWarranty();
        }
        return hourWarranty;
    }
    /**
     * Replaces the shared record with the given one; passing null means the next getInstance()
     * call starts an empty record.
     */
    public static void loadHourWarranty(HourWarranty hourWarranty) {
        HourWarranty.hourWarranty = hourWarranty;
    }

    /**
     * Finishes the current shift: clears this object's start, end and total time, drops the shared
     * reference and deletes the stored copy. Callers must not keep using the old instance
     * afterwards, because getInstance() will hand out a different, empty one.
     */
    public void endShift(Context context) {
        hourWarranty = new HourWarranty();
        shiftStartTime = null;
        shiftEndTime = null;
        shiftTotalTime = 0;
        // The shared reference ends up null, so the new object built two lines above is discarded
        // and the next getInstance() creates yet another empty record.
        hourWarranty = null;
        // Uses the application context so the removal is not tied to the calling screen.
        AppGlobals.AFS(context.getApplicationContext()).deleteHourWarranty();
    }
    /**
     * Looks up the four hourly rates for the active price calculation routine and stores them in
     * frontRate, semiRate, combinationRate and nightRate. Every lookup is keyed by
     * lastTravelSector, so setLastTravelSector must be called first when the sector differs from
     * the default. The end-of-shift handlers call this right before computing guaranteedSum.
     */
    public void resolveRates(Context context)
    {
        // Axle count of the vehicle and of the combination, both from the current session; they
        // are appended to price names, e.g. axleCount 4 turns "WorkTime0." into "WorkTime0.4".
        int axleCount = AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().AxleCount;
        int axleCountCombination = AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().AxleCountCombination;

        ApeComm.SessionInfo sessionInfo = (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo());
        // Locals start at zero, so any rate a routine does not set is stored as 0.0, and a failed
        // price-list read leaves usedRoutine at 0, which falls through to the default branch.
        int usedRoutine = 0;
        double frontRate = 0.0d;
        double semiRate = 0.0d;
        double combinationRate = 0.0d;
        double nightRate = 0.0d;

        PriceList priceList=null;
        // Price list and routine come from the PriceCalculator singleton; an exception here is
        // only printed, and the switch then sees routine 0.
        try {
            priceList = PriceCalculator.getInstance().PriceList();
            usedRoutine = PriceCalculator.getInstance().getPriceCalcRoutine();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Each case is one price calculation routine with its own naming scheme for the rate
            // keys; any GetRate call that throws sends control to the catch below, which zeroes
            // all four rates.
            switch (usedRoutine) {
                case 24:
                    // The front rate key family depends on the session's LavettiTyyppi: value 0
                    // uses the "Kantti" names, any other value the "Kuupa" names below.
                    if(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().LavettiTyyppi == 0) {
                        // Lookup order for axleCount 4: "WorkTime0.4" if it exists, else
                        // "WorkTimeKantti0.4", else a fixed fallback chosen by axle count.
                        if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector)) {
                            frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                        }
                        else if(priceList.NamedPriceExists("WorkTimeKantti0."+axleCount,lastTravelSector)) {
                            frontRate = priceList.GetRate("WorkTimeKantti0."+axleCount,lastTravelSector);
                        }
                        else {
                            // Fallback only when neither axle-specific name exists: more than five
                            // axles gives "WorkTime0.5", five or fewer gives "WorkTimeKantti0.3".
                            if(axleCount > 5) {
                                frontRate = priceList.GetRate("WorkTime0.5",lastTravelSector);
                            }
                            else {
                                frontRate = priceList.GetRate("WorkTimeKantti0.3",lastTravelSector);
                            }
                        }
                    }
                    else {
                        // Same three-step lookup as above with "Kuupa" names, e.g. axleCount 6
                        // with no specific names gives "WorkTime0.5", axleCount 3 gives
                        // "WorkTimeKuupa0.3".
                        if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector)) {
                            frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                        }
                        else if(priceList.NamedPriceExists("WorkTimeKuupa0."+axleCount,lastTravelSector)) {
                            frontRate = priceList.GetRate("WorkTimeKuupa0."+axleCount,lastTravelSector);
                        }
                        else {
                            if (axleCount > 5) {
                                frontRate = priceList.GetRate("WorkTime0.5", lastTravelSector);
                            } else {
                                frontRate = priceList.GetRate("WorkTimeKuupa0.3", lastTravelSector);
                            }
                        }
                    }
                    // The semi rate has one fixed name in this routine and does not depend on axle
                    // counts.
                    semiRate = priceList.GetRate("WorkTime1",lastTravelSector);
                    // The combination rate is read again through
                    // PriceCalculator.getInstance().PriceList() and chosen by LavettiTyyppi, with
                    // a weight-based split for non-zero values.
                    if(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().LavettiTyyppi == 0) {
                        combinationRate = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKantti2", lastTravelSector);
                    }
                    else
                    {
                        // Rear plus front maximum weight is compared with 68000-1, i.e. at least
                        // 67999: 40000 + 28000 = 68000 picks "WorkTimeKuupa2_68", 40000 + 27000 =
                        // 67000 picks "WorkTimeKuupa2".
                        if ((AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().MaxRearWeight +
                                AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().MaxFrontWeight)
                                >= 68000-1) {
                            combinationRate = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKuupa2_68", lastTravelSector);
                        } else {
                            combinationRate = PriceCalculator.getInstance().PriceList().GetRate("WorkTimeKuupa2", lastTravelSector);
                        }
                    }
                    // The night rate is optional here: a missing "Yolisa" entry gives 0 instead of
                    // calling GetRate, so its absence does not zero the other rates through the
                    // catch.
                    if(priceList.NamedPriceExists("Yolisa",lastTravelSector)) {
                        nightRate = priceList.GetRate("Yolisa", lastTravelSector);
                    }else{
                        nightRate = 0;
                    }
                break;
                // Routine 3: an axle-specific front name wins; otherwise up to three axles use
                // "WorkTime0" and four or more use "WorkTime0.5". Semi, combination and night use
                // fixed names.
                case 3:
                    if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector)) {
                        frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                    }
                    else {
                        if (axleCount <= 3) {
                            frontRate = priceList.GetRate("WorkTime0",lastTravelSector);
                        } else {
                            frontRate = priceList.GetRate("WorkTime0.5",lastTravelSector);
                        }
                    }

                    semiRate = priceList.GetRate("WorkTime1",lastTravelSector);
                    combinationRate = priceList.GetRate("WorkTime2",lastTravelSector);
                    nightRate = priceList.GetRate("Yolisa",lastTravelSector);
                    break;
                // Routine 4: front falls back to "WorkTime0.5"; combination first tries the name
                // built from axleCountCombination, e.g. 7 gives "WorkTime2.7", then "WorkTime2".
                case 4:
                    if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector)) {
                        frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                    }
                    else {
                        frontRate = priceList.GetRate("WorkTime0.5",lastTravelSector);
                    }

                    semiRate = priceList.GetRate("WorkTime1",lastTravelSector);
                    if(priceList.NamedPriceExists("WorkTime2."+axleCountCombination,lastTravelSector)) {
                        combinationRate = priceList.GetRate("WorkTime2."+axleCountCombination,lastTravelSector);
                    }
                    else {
                        combinationRate = priceList.GetRate("WorkTime2",lastTravelSector);
                    }
                    // The key is written "YoLisa" here, unlike the other routines; GetRate decides
                    // how that name is matched.
                    nightRate = priceList.GetRate("YoLisa",lastTravelSector);
                    break;
                // Routine 17 appends the axle count without a "0." part, e.g. axleCount 3 looks up
                // "WorkTime3", and a missing name falls back to "WorkTime5".
                case 17: {
                    if(priceList.NamedPriceExists("WorkTime"+axleCount,lastTravelSector)) {
                        frontRate = priceList.GetRate("WorkTime"+axleCount,lastTravelSector);
                    } else {
                        frontRate = priceList.GetRate("WorkTime5",lastTravelSector);
                    }
                    semiRate = priceList.GetRate("WorkTimePP",lastTravelSector);
                    combinationRate = priceList.GetRate("WorkTimeKas",lastTravelSector);
                    nightRate = priceList.GetRate("Yolisa",lastTravelSector);
                    break;
                }
                // Routine 18 picks the front rate from MinimumCargoWeight brackets checked from
                // the top: 45000 fails ">= 48000" and passes ">= 42000", so "WorkTime4248" is
                // used; anything under 20000 uses "WorkTimeU20".
                case 18:
                {
                    if(sessionInfo.MinimumCargoWeight >= 48000)
                        frontRate = priceList.GetRate("WorkTime4860",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeight >= 42000)
                        frontRate = priceList.GetRate("WorkTime4248",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeight >= 36000)
                        frontRate = priceList.GetRate("WorkTime3642",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeight >= 30000)
                        frontRate = priceList.GetRate("WorkTime3036",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeight >= 20000)
                        frontRate = priceList.GetRate("WorkTime2030",lastTravelSector);
                    else
                        frontRate = priceList.GetRate("WorkTimeU20",lastTravelSector);

                    // Writes MinimumCargoWeightKasetti to the log under the tag "pricetest" before
                    // it is bracketed.
                    Log.wtf("pricetest","min: "+sessionInfo.MinimumCargoWeightKasetti);
                    // The same brackets applied to MinimumCargoWeightKasetti pick the combination
                    // rate, so front and combination can come from different brackets, e.g. 25000
                    // gives "WorkTime2030".
                    if(sessionInfo.MinimumCargoWeightKasetti >= 48000)
                        combinationRate = priceList.GetRate("WorkTime4860",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeightKasetti >= 42000)
                        combinationRate = priceList.GetRate("WorkTime4248",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeightKasetti >= 36000)
                        combinationRate = priceList.GetRate("WorkTime3642",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeightKasetti >= 30000)
                        combinationRate = priceList.GetRate("WorkTime3036",lastTravelSector);
                    else if(sessionInfo.MinimumCargoWeightKasetti >= 20000)
                        combinationRate = priceList.GetRate("WorkTime2030",lastTravelSector);
                    else
                        combinationRate = priceList.GetRate("WorkTimeU20",lastTravelSector);

                    // Semi reuses the combination rate in this routine rather than having its own
                    // key.
                    semiRate = combinationRate;
                    nightRate = priceList.GetRate("Yolisa",lastTravelSector);
                    break;
                }
                // Routine 19 uses fixed front and semi names and never sets nightRate, so the
                // stored night rate becomes 0.0.
                case 19:
                    frontRate = priceList.GetRate("WorkTimeN",lastTravelSector);
                    semiRate = priceList.GetRate("WorkTimeP",lastTravelSector);
                    // Example: axleCountCombination 8 uses "WorkTime8" if listed, otherwise, as 8
                    // is not above 9, "WorkTime7"; 11 without its own entry uses "WorkTime9".
                    if(priceList.NamedPriceExists("WorkTime"+axleCountCombination,lastTravelSector)) {
                        combinationRate = priceList.GetRate("WorkTime"+axleCountCombination,lastTravelSector);
                    } else if(axleCountCombination > 9) {
                        combinationRate = priceList.GetRate("WorkTime9",lastTravelSector);
                    } else {
                        combinationRate = priceList.GetRate("WorkTime7",lastTravelSector);
                    }
                    break;
                // Routine 25: like routine 4 for front and semi, but the combination fallback is
                // "WorkTime2.8" and the night key is "Yolisa".
                case 25:
                    if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector)) {
                        frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                    } else {
                        frontRate = priceList.GetRate("WorkTime0.5",lastTravelSector);
                    }

                    semiRate = priceList.GetRate("WorkTime1",lastTravelSector);
                    if(priceList.NamedPriceExists("WorkTime2."+axleCountCombination,lastTravelSector)) {
                        combinationRate = priceList.GetRate("WorkTime2."+axleCountCombination,lastTravelSector);
                    } else {
                        combinationRate = priceList.GetRate("WorkTime2.8",lastTravelSector);
                    }

                    nightRate = priceList.GetRate("Yolisa",lastTravelSector);
                    break;
                // Routine 29: front uses the axle-specific name, then "WorkTime0.5" above five
                // axles or "WorkTime0.3"; combination is "WorkTime3" from nine combination axles
                // up, else "WorkTime2". nightRate is not set and stays 0.0.
                case 29: {
                    if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector)) {
                        frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                    } else if(axleCount > 5){
                        frontRate = priceList.GetRate("WorkTime0.5",lastTravelSector);
                    } else {
                        frontRate = priceList.GetRate("WorkTime0.3",lastTravelSector);
                    }
                    semiRate = priceList.GetRate("WorkTime1",lastTravelSector);
                    if(axleCountCombination >=9) {
                        combinationRate = priceList.GetRate("WorkTime3",lastTravelSector);
                    } else {
                        combinationRate = priceList.GetRate("WorkTime2",lastTravelSector);
                    }
                    break;
                }
                // Routine 31 uses four fixed names regardless of axles or weights; nightRate stays
                // 0.0.
                case 31: {
                    frontRate = priceList.GetRate("WorkTime0",lastTravelSector);
                    semiRate = priceList.GetRate("WorkTime1",lastTravelSector);
                    combinationRate = priceList.GetRate("WorkTime2",lastTravelSector);
                    break;
                }
                // Routine 32: front lookup as in routine 29; the combination name again comes from
                // axleCountCombination first.
                case 32:
                {
                    if(priceList.NamedPriceExists("WorkTime0."+axleCount,lastTravelSector))
                        frontRate = priceList.GetRate("WorkTime0."+axleCount,lastTravelSector);
                    else
                    {
                        if(axleCount > 5)
                            frontRate = priceList.GetRate("WorkTime0.5",lastTravelSector);
                        else
                            frontRate = priceList.GetRate("WorkTime0.3",lastTravelSector);
                    }

                    // Either count reaching seven switches semi to "WorkTime1.7", e.g. axleCount 5
                    // with axleCountCombination 7.
                    if((axleCount>=7) || (axleCountCombination >= 7) )
                        semiRate = priceList.GetRate("WorkTime1.7",lastTravelSector);
                    else
                        semiRate = priceList.GetRate("WorkTime1",lastTravelSector);

                    if(priceList.NamedPriceExists("WorkTime2."+axleCountCombination,lastTravelSector))
                        combinationRate = priceList.GetRate("WorkTime2."+axleCountCombination,lastTravelSector);
                    else
                    {
                        // The fallback is picked from the combination count: above 9 gives
                        // WorkTime2.9, otherwise WorkTime2.7.
                        if(axleCountCombination > 9)
                            combinationRate = priceList.GetRate("WorkTime2.9",lastTravelSector);
                        else
                            combinationRate = priceList.GetRate("WorkTime2.7",lastTravelSector);
                    }
                    // This routine sets the night rate to zero explicitly, so no night supplement
                    // enters guaranteedSum.
                    nightRate = 0.0d;
                    break;
                }
                default:
                    // Other routines leave the current rates untouched
                    return;

            }
        } catch (Exception e) {
            // Any exception during the lookups, such as a GetRate failure, drops all four rates to
            // zero rather than keeping a partial set, and those zeros are then stored below.
            frontRate = 0.0d;
            semiRate = 0.0d;
            combinationRate = 0.0d;
            nightRate = 0.0d;
        }

        // Reached only after a handled routine or the catch; the default branch returns earlier
        // and leaves the stored rates as they were.
        this.frontRate = frontRate;
        this.semiRate = semiRate;
        this.combinationRate = combinationRate;
        this.nightRate = nightRate;
    }

    /**
     * All five totals are milliseconds: the dialog adds 1000L*60L for a minute, and getXml divides
     * by 1000 to write seconds. Their sum is meant to match the shift duration, with the gap
     * reported by getLagTime().
     */
    private long frontTotalTime = 0;
    private long semiTotalTime = 0;
    private long combinationTotalTime = 0;
    /**
     * Night overlap in seconds, cached by getNightTime() and written by getXml; it is not
     * refreshed automatically when the shift times change.
     */
    private int nightTime=0;
    private long machineTotalTime = 0;
    private long pauseTotalTime = 0;
    /**
     * Which car type is currently counting; the dialog's toggles uncheck the other two when one is
     * checked, so at most one is normally set, and with none set the lag goes to pause.
     */
    private boolean frontActive = false;
    private boolean semiActive = false;
    private boolean combinationActive = false;
    /**
     * Car type codes 0, 1 and 2 come from the front, semi and combination toggles; -1 means
     * setShift has not been called yet.
     */
    private int firstCarType = -1, lastCarType = -1;
    /**
     * Rates per hour as stored by resolveRates or the setters; guaranteedSum multiplies them by
     * hours.
     */
    private double frontRate = 0.0d;
    private double semiRate = 0.0d;
    private double combinationRate = 0.0d;
    private double nightRate = 0.0d;
    /**
     * Computed by the dialog's end-of-shift handlers as the sum of hours times rate for each car
     * type plus night hours times nightRate.
     */
    private double guaranteedSum = 0.0d;
    /**
     * setShift creates the start calendar on the first car-type selection; duration, night time
     * and XML need both calendars non-null.
     */
    private Calendar shiftStartTime, shiftEndTime;
    /**
     * Set when the end time is edited through the picker or by the machine-broken and rain-day
     * handlers.
     */
    private boolean endTimeChanged = false;
    /**
     * Written by the dialog as 0 for a normal end, 1 from machineBroken and 2 from rainDay, and
     * sent in the XML as shift_end_reason.
     */
    private int endShiftReason = 0;
    private boolean pauseTimer = false;
    /**
     * Sector key passed to every price lookup in resolveRates; "KY" until setLastTravelSector
     * changes it.
     */
    private String lastTravelSector = "KY";

    public void setLastTravelSector(String sector) {
        lastTravelSector = sector;
    }

    /**
     * Negative amounts are allowed and the total is clamped at zero, e.g. 30 minutes plus -45
     * minutes leaves 0, not -15; deductTime and the minus buttons rely on this.
     */
    public void addFrontTime(long frontTime) {
        frontTotalTime+=frontTime;


        if(frontTotalTime < 0)
            frontTotalTime = 0;
    }

    /**
     * Same clamp-at-zero rule as addFrontTime for the machine total.
     */
    public void addMachineTime(long machineTime) {
        machineTotalTime+=machineTime;
        if(machineTotalTime < 0)
            machineTotalTime = 0;
    }
    /**
     * Same clamp-at-zero rule for the pause total; the plus and minus buttons move time through
     * this bucket.
     */
    public void addPauseTime(long pauseTime) {
        pauseTotalTime+=pauseTime;
        if(pauseTotalTime < 0)
            pauseTotalTime = 0;
    }

    /**
     * Removes deductable milliseconds from the totals, always taking from the largest bucket
     * first. Example: front 30 min, semi 10 min, deduct 40 min: front is largest and gives 30 min,
     * then semi gives the remaining 10. A zero or negative amount does nothing. The buckets
     * together must hold at least deductable, because a pass over empty buckets subtracts zero.
     */
    public void deductTime(long deductable) {
        while (deductable > 0) {

            // Ties go to the earlier bucket in the order front, semi, combination, machine, pause,
            // since each test uses >= against all the others.
            if ((frontTotalTime >= semiTotalTime) && (frontTotalTime >= combinationTotalTime) && (frontTotalTime >= machineTotalTime) && (frontTotalTime >= pauseTotalTime)) {
                // Takes no more than the bucket holds, so the bucket reaches zero at most and the
                // rest moves to the next largest bucket on the following pass.
                long min = Math.min(deductable, frontTotalTime);
                addFrontTime(-min);
                deductable -= min;
            } else if ((semiTotalTime >= frontTotalTime) && (semiTotalTime >= combinationTotalTime) && (semiTotalTime >= machineTotalTime) && (semiTotalTime >= pauseTotalTime)) {
                long min = Math.min(deductable, semiTotalTime);
                addSemiTime(-min);
                deductable -= min;
            } else if ((combinationTotalTime >= frontTotalTime) && (combinationTotalTime >= semiTotalTime) && (combinationTotalTime >= machineTotalTime) && (combinationTotalTime >= pauseTotalTime)) {
                long min = Math.min(deductable, combinationTotalTime);
                addCombinationTime(-min);
                deductable -= min;
            } else if ((machineTotalTime >= frontTotalTime) && (machineTotalTime >= combinationTotalTime) && (machineTotalTime >= semiTotalTime) && (machineTotalTime >= pauseTotalTime)) {
                long min = Math.min(deductable, machineTotalTime);
                addMachineTime(-min);
                deductable -= min;
            } else {
                long min = Math.min(deductable, pauseTotalTime);
                addPauseTime(-min);
                deductable -= min;
            }
        }
    }

    /**
     * Same clamp-at-zero rule as addFrontTime for the semi total.
     */
    public void addSemiTime(long semiTime) {
        semiTotalTime+=semiTime;
        if(semiTotalTime < 0)
            semiTotalTime = 0;
    }
    /**
     * Same clamp-at-zero rule for the combination total.
     */
    public void addCombinationTime(long combinationTime) {
        combinationTotalTime+=combinationTime;
        if(combinationTotalTime < 0)
            combinationTotalTime = 0;
    }
    public long getFrontTotalTime() {
        return frontTotalTime;
    }
    /**
     * Sets the total directly without the zero clamp that addFrontTime applies.
     */
    public void setFrontTotalTime(long front) {
        frontTotalTime = front;
    }
    public long getSemiTotalTime() {
        return semiTotalTime;
    }
    /**
     * Direct assignment, no clamp.
     */
    public void setSemiTotalTime(long semi) {
        semiTotalTime = semi;
    }

    public double getGuaranteedSum() {
        return guaranteedSum;
    }

    public void setGuaranteedSum(double guaranteedSum) {
        this.guaranteedSum = guaranteedSum;
    }

    public long getCombinationTotalTime() {
        return combinationTotalTime;
    }

    public long getMachinesTotalTime() {
        return machineTotalTime;
    }

    /**
     * Direct assignment, no clamp.
     */
    public void setCombinationTotalTime(long combinationTotalTime) {
        this.combinationTotalTime = combinationTotalTime;
    }

    public Calendar getShiftStartTime() {
        return shiftStartTime;
    }

    public void setShiftStartTime(Calendar shiftStartTime) {
        this.shiftStartTime = shiftStartTime;
    }

    public Calendar getShiftEndTime() {
        return shiftEndTime;
    }

    public void setShiftEndTime(Calendar shiftEndTime) {
        this.shiftEndTime = shiftEndTime;
    }

    public boolean isFrontActive() {
        return frontActive;
    }

    public void setFrontActive(boolean frontActive) {
        this.frontActive = frontActive;
    }

    public boolean isSemiActive() {
        return semiActive;
    }

    public void setSemiActive(boolean semiActive) {
        this.semiActive = semiActive;
    }

    public boolean isCombinationActive() {
        return combinationActive;
    }

    public void setCombinationActive(boolean combinationActive) {
        this.combinationActive = combinationActive;
    }

    public int getFirstCarType() {
        return firstCarType;
    }

    public void setFirstCarType(int firstCarType) {
        this.firstCarType = firstCarType;
    }

    public int getLastCarType() {
        return lastCarType;
    }

    public void setLastCarType(int lastCarType) {
        this.lastCarType = lastCarType;
    }

    public long getShiftTotalTime() {
        return shiftTotalTime;
    }

    public void setShiftTotalTime(long shiftTotalTime) {
        this.shiftTotalTime = shiftTotalTime;
    }

    /**
     * Only reset to zero by endShift and otherwise read or written through its getter and setter.
     */
    private long shiftTotalTime;
    /**
     * Fractions between 0 and 1 filled by setDurationPercentages; the three normally add up to 1.
     */
    private float frontPercentage;
    private float semiPercentage;
    private float combinationPercentage;

    public float getFrontPercentage() {
        return frontPercentage;
    }

    public void setFrontPercentage(float frontPercentage) {
        this.frontPercentage = frontPercentage;
    }

    public float getSemiPercentage() {
        return semiPercentage;
    }

    public void setSemiPercentage(float semiPercentage) {
        this.semiPercentage = semiPercentage;
    }

    public float getCombinationPercentage() {
        return combinationPercentage;
    }

    public void setCombinationPercentage(float combinationPercentage) {
        this.combinationPercentage = combinationPercentage;
    }

    public double getFrontRate() {
        return frontRate;
    }

    public void setFrontRate(double frontRate) {
        this.frontRate = frontRate;
    }

    public double getSemiRate() {
        return semiRate;
    }

    public void setSemiRate(double semiRate) {
        this.semiRate = semiRate;
    }

    public double getCombinationRate() {
        return combinationRate;
    }

    /**
     * nightRate has no setter; only resolveRates writes it.
     */
    public double getNightRate() {
        return nightRate;
    }

    public void setCombinationRate(double combinationRate) {
        this.combinationRate = combinationRate;
    }

    public boolean isEndTimeChanged() {
        return endTimeChanged;
    }

    public void setEndTimeChanged(boolean endTimeChanged) {
        this.endTimeChanged = endTimeChanged;
    }

    public int getEndShiftReason() {
        return endShiftReason;
    }

    public void setEndShiftReason(int endShiftReason) {
        this.endShiftReason = endShiftReason;
    }

    public boolean isPauseTimer() {
        return pauseTimer;
    }

    public void setPauseTimer(boolean pauseTimer) {
        this.pauseTimer = pauseTimer;
    }

    /**
     * Called by the dialog toggles with 0, 1 or 2. The first call starts the shift clock at the
     * current time and records the first car type; later calls only update the last car type,
     * which the machine-broken and rain-day handlers use to choose where top-up time goes.
     */
    public void setShift(int shiftType) {
        if(shiftStartTime == null)
            shiftStartTime = Calendar.getInstance();
        if(firstCarType == -1) {
            firstCarType = shiftType;
        }
        lastCarType = shiftType;
    }

    /**
     * Debug text of the totals and flags; the derived sum and lag are computed on each call.
     */
    @Override
    public String toString() {
        StringBuffer log = new StringBuffer();
        log.append("HourWarranty{");
        try {
            log.append("frontTotalTime=").append(frontTotalTime);
            log.append(", semiTotalTime=").append(semiTotalTime);
            log.append(", combinationTotalTime=").append(combinationTotalTime);
            log.append(", machineTotalTime=").append(machineTotalTime);
            log.append(", pauseTotalTime=").append(pauseTotalTime);
            // getLagTime() returns zero duration minus the sum when either shift calendar is null,
            // so the lag can appear negative before the end time is set.
            log.append(", totalSum=").append(getTotalTimesSum());
            log.append(", lagTIme=").append(getLagTime());
            log.append(", frontActive=").append(frontActive);
            log.append(", semiActive=").append(semiActive);
            log.append(", combinationActive=").append(combinationActive);
            log.append(", firstCarType=").append(firstCarType);
            log.append(", lastCarType=").append(lastCarType);
            log.append(", endTimeChanged=").append(endTimeChanged);
            log.append(", lastSector=").append(lastTravelSector);
            log.append('}');
        } catch (Exception e) {
        }
        return log.toString();
    }

    /**
     * Milliseconds between start and end, or 0 when either calendar is missing.
     */
    public long getShiftDurationInMillis() {
        if ((shiftStartTime != null) && (shiftEndTime != null))
            return shiftEndTime.getTimeInMillis()-shiftStartTime.getTimeInMillis();
        else
            return 0;
    }

    /**
     * Includes machine and pause time, unlike the percentage calculation, which uses only the
     * three car-type totals.
     */
    public long getTotalTimesSum() {
        return frontTotalTime+semiTotalTime+combinationTotalTime+machineTotalTime+pauseTotalTime;
    }

    public long getPauseTime() {
        return pauseTotalTime;
    }

    public void setPauseTime(long pauseTime) {
        pauseTotalTime = pauseTime;
    }

    /**
     * Time in the shift not yet assigned to any bucket, e.g. a 9 h shift with 8 h 30 min recorded
     * gives 30 min; the dialog adds it to the current bucket when it opens.
     */
    public long getLagTime() {
        return getShiftDurationInMillis()-getTotalTimesSum();
    }

    /**
     * Splits the car-type time into fractions, e.g. front 2 h, semi 0, combination 6 h give 0.25,
     * 0 and 0.75. Machine and pause time are left out of the base.
     */
    public void setDurationPercentages() {
        float fronttime = frontTotalTime;
        float semitime = semiTotalTime;
        float combinationtime = combinationTotalTime;
        // With all three totals at zero the division is 0f/0f, which makes each percentage NaN.
        float sum = frontTotalTime+semiTotalTime+combinationTotalTime;
        frontPercentage = fronttime/sum;
        semiPercentage = semitime/sum;
        combinationPercentage = combinationtime/sum;
        Log.wtf("hourwarranty","percentages: "+frontPercentage+" / "+semiPercentage+" / "+combinationPercentage);
    }

    /**
     * Rescales the three car-type totals so they fill the whole shift in the same proportions,
     * e.g. 0.25 and 0.75 of a 10 h shift give 2 h 30 min and 7 h 30 min; machine and pause totals
     * are left unchanged.
     */
    public void setShiftTimes() {
        setDurationPercentages();
        long shiftDurationInMillis = getShiftDurationInMillis();
        // The long cast truncates toward zero, so the three new totals can fall a few milliseconds
        // short of the duration.
        frontTotalTime = (long)(frontPercentage*shiftDurationInMillis);
        semiTotalTime = (long)(semiPercentage*shiftDurationInMillis);
        combinationTotalTime = (long)(combinationPercentage*shiftDurationInMillis);
    }

    /**
     * Computes the seconds of the shift that fall in the night window read from the sub-region
     * JSON, stores them in nightTime and returns them. Two windows are checked: from
     * nightTimeStart on the start day to nightTimeEnd on the next day, and the early part of the
     * start day up to nightTimeEnd.
     */
    public int getNightTime(Context context) {
        JSONObject sub = RegionalManager.getInstance(context).getSubRegionJSON();
            int total = 0;
    // optInt returns 0 for a missing key, so night time is counted only when both hours are
    // configured and greater than zero; otherwise the result is 0.
    if ((sub.optInt("nightTimeStart", 0) > 0) && (RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeEnd", 0) > 0)) {

        Calendar ns = Calendar.getInstance();
        Calendar ne = Calendar.getInstance();
        Calendar nef = Calendar.getInstance();
        // Evening start of the window: the shift's start date at the configured start hour,
        // minutes and seconds set to zero.
        ns.set(shiftStartTime.get(Calendar.YEAR),shiftStartTime.get(Calendar.MONTH),shiftStartTime.get(Calendar.DAY_OF_MONTH),RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeStart"),0,0);
        // Window end: one day after the start at the configured end hour, e.g. start hour 22 and
        // end hour 6 give 22:00 day 1 to 06:00 day 2.
        ne.setTimeInMillis(ns.getTimeInMillis());
        ne.add(Calendar.DATE,1);
        ne.set(Calendar.HOUR_OF_DAY,RegionalManager.getInstance(context).getSubRegionJSON().optInt("nightTimeEnd"));
        // The same end hour on the shift's start day, bounding the morning part of the window on
        // that day.
        nef.setTimeInMillis(ne.getTimeInMillis());
        nef.add(Calendar.DATE,-1);

        // A shift that ends before the evening window opens gets nothing from this window.
        if (shiftEndTime.getTimeInMillis() < ns.getTimeInMillis())
        {

        } else {
            // A shift covering the whole window gets its full length, e.g. 22:00 to 06:00 is 28800
            // seconds.
            if(shiftStartTime.getTimeInMillis() <= ns.getTimeInMillis() && shiftEndTime.getTimeInMillis() >= ne.getTimeInMillis()) {
                total = (int) (ne.getTimeInMillis() - ns.getTimeInMillis()) / 1000;
            } else {
                // Otherwise the overlap is the earlier end minus the later start: a 20:00 to 04:00
                // shift with a 22:00 to 06:00 window gives 04:00 minus 22:00, 21600 seconds.
                total = (int) (Math.min(shiftEndTime.getTimeInMillis(),ne.getTimeInMillis())-Math.max(shiftStartTime.getTimeInMillis(),ns.getTimeInMillis()))/1000;
            }
        }
        // Adds the morning part for shifts that start before the end hour on their first day: a
        // 04:00 to 12:00 shift with end hour 6 gives 06:00 minus 04:00, 7200 seconds.
        if(shiftStartTime.getTimeInMillis() < nef.getTimeInMillis())
        {
            total+=(int)(Math.min(nef.getTimeInMillis(),shiftEndTime.getTimeInMillis())-shiftStartTime.getTimeInMillis())/1000;
        }
    }
                Log.wtf("nighttime","nighttime total: "+total);

            // Cached so getXml can write it; the dialog calls this after each start or end time
            // change and inside the guaranteed sum formula.
            nightTime = total;
        return total;
    }



    /**
     * Builds the shift record as an XML fragment from the stored values without recomputing
     * anything, so resolveRates and getNightTime must run first. Both shift calendars must be set,
     * since they are formatted directly.
     */
    public String getXml(Context context) {
        StringBuilder xml = new StringBuilder();
        xml.append("<rape_shifts>");
        xml.append("<shift_car_id>").append(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarId).append("</shift_car_id>");
        xml.append("<shift_start_time>").append(ApeFormat.sqlDateTimeFormat().format(shiftStartTime.getTime())).append("</shift_start_time>");
        xml.append("<shift_end_time>").append(ApeFormat.sqlDateTimeFormat().format(shiftEndTime.getTime())).append("</shift_end_time>");
        // Milliseconds to whole seconds by integer division, e.g. 5400999 ms is written as 5400.
        xml.append("<shift_time_0>").append(frontTotalTime/1000).append("</shift_time_0>");
        xml.append("<shift_time_1>").append(semiTotalTime/1000).append("</shift_time_1>");
        xml.append("<shift_time_2>").append(combinationTotalTime/1000).append("</shift_time_2>");
        xml.append("<shift_time_3>").append(machineTotalTime/1000).append("</shift_time_3>");
        // Seconds, as last cached by getNightTime().
        xml.append("<shift_time_night>").append(nightTime).append("</shift_time_night>");
        // The fee format uses the device's default locale, so the decimal separator can differ
        // from the guaranteed sum below; each fee carries a per-hour unit suffix.
        xml.append("<fee_0>").append(String.format("%.2f",frontRate)).append(" \u20AC/h</fee_0>");
        xml.append("<fee_1>").append(String.format("%.2f",semiRate)).append(" \u20AC/h</fee_1>");
        xml.append("<fee_2>").append(String.format("%.2f",combinationRate)).append(" \u20AC/h</fee_2>");
        xml.append("<fee_night>").append(String.format("%.2f",nightRate)).append(" \u20AC/h</fee_night>");
        // Locale.US fixes the decimal point as '.', e.g. 412.5 is written 412.50 whatever the
        // device locale.
        xml.append("<shift_guaranteed>").append(String.format(Locale.US,"%.2f",guaranteedSum)).append("</shift_guaranteed>");
        xml.append("<shift_end_reason>").append(endShiftReason).append("</shift_end_reason>");
        // The total sum tag is always written as 0.
        xml.append("<shift_total_sum>").append(0).append("</shift_total_sum>");
        xml.append("</rape_shifts>");
        return xml.toString();
    }


    /**
     * Modal screen for editing the shared shift record: it wires the layout's views, enables them
     * by car flags and shift state, refreshes the displayed times every second and ends the shift
     * through one of three end buttons.
     */
    public static class HourWarrantyDialog {

        /**
         * Builds and shows the dialog straight away; the dialog cannot be cancelled with the back
         * key, so the close button or an end-of-shift flow is the way out. The progress dialog is
         * configured but never shown here.
         */
        public HourWarrantyDialog(final Context context) {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_hour_warranty);
            dialog.setCancelable(false);
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.wait_a_moment));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The view ids are fixed by the layout dialog_hour_warranty; the fields below hold
            // these references for disableButtons and enableButtons.
            frontButton = (ToggleButton)dialog.findViewById(R.id.toggleButton);
            semiButton = (ToggleButton)dialog.findViewById(R.id.toggleButton2);
            combinationButton = (ToggleButton)dialog.findViewById(R.id.toggleButton3);
            machinesLabel = (TextView)dialog.findViewById(R.id.textView15);
            pauseLabel = (TextView)dialog.findViewById(R.id.textView17);
            frontTotalTime = (TextView)dialog.findViewById(R.id.textView11);
            semiTotalTime = (TextView)dialog.findViewById(R.id.textView12);
            combinationTotalTime = (TextView)dialog.findViewById(R.id.textView13);
            machinesTotalTime=(TextView)dialog.findViewById(R.id.textView16);
            pauseTime=(TextView)dialog.findViewById(R.id.textView18);
            closeButton = (Button)dialog.findViewById(R.id.button11);
            shiftStartTime = (Button)dialog.findViewById(R.id.button4);
            shiftEndTime = (Button)dialog.findViewById(R.id.button5);
            minusMinusFrontButton = (Button)dialog.findViewById(R.id.button6);
            minusFrontButton = (Button)dialog.findViewById(R.id.button7);
            plusFrontButton = (Button)dialog.findViewById(R.id.button8);
            plusPlusFrontButton = (Button)dialog.findViewById(R.id.button9);
            minusMinusSemiButton = (Button)dialog.findViewById(R.id.button10);
            minusSemiButton = (Button)dialog.findViewById(R.id.button13);
            plusSemiButton = (Button)dialog.findViewById(R.id.button14);
            plusPlusSemiButton = (Button)dialog.findViewById(R.id.button15);
            minusMinusCombButton = (Button)dialog.findViewById(R.id.button16);
            minusCombButton = (Button)dialog.findViewById(R.id.button17);
            plusCombButton = (Button)dialog.findViewById(R.id.button18);
            plusPlusCombButton = (Button)dialog.findViewById(R.id.button19);
            endShiftButton = (Button) dialog.findViewById(R.id.button12);
            machineBroken = (Button) dialog.findViewById(R.id.button20);
            rainDay = (Button) dialog.findViewById(R.id.button21);
            // CarFlags 1 leaves only the semi toggle and semi adjust buttons usable; any other
            // value leaves front and combination usable and disables the semi controls.
            if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarFlags == 1) {
                semiButton.setEnabled(true);
                frontButton.setEnabled(false);
                combinationButton.setEnabled(false);
                minusMinusFrontButton.setEnabled(false);
                minusFrontButton.setEnabled(false);
                minusCombButton.setEnabled(false);
                minusMinusCombButton.setEnabled(false);
                plusPlusFrontButton.setEnabled(false);
                plusFrontButton.setEnabled(false);
                plusCombButton.setEnabled(false);
                plusPlusCombButton.setEnabled(false);
            }
            else {
                semiButton.setEnabled(false);
                frontButton.setEnabled(true);
                combinationButton.setEnabled(true);
                minusSemiButton.setEnabled(false);
                minusMinusSemiButton.setEnabled(false);
                plusSemiButton.setEnabled(false);
                plusPlusSemiButton.setEnabled(false);
            }

            // With a shift running, the unassigned lag is added to one bucket so the totals catch
            // up to the elapsed time: machine when isSiirtoOn, else the active car type, else
            // pause.
            if (HourWarranty.getInstance().getShiftStartTime() != null) {
                if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn)
                    HourWarranty.getInstance().addMachineTime(HourWarranty.getInstance().getLagTime());



                else if (HourWarranty.getInstance().frontActive)
                    HourWarranty.getInstance().addFrontTime(HourWarranty.getInstance().getLagTime());
                else if (HourWarranty.getInstance().semiActive)
                    HourWarranty.getInstance().addSemiTime(HourWarranty.getInstance().getLagTime());
                else if (HourWarranty.getInstance().combinationActive)
                    HourWarranty.getInstance().addCombinationTime(HourWarranty.getInstance().getLagTime());
                else
                    HourWarranty.getInstance().addPauseTime(HourWarranty.getInstance().getLagTime());

            }
            else {
                // With no shift started everything is disabled first, then close and the car-type
                // toggles allowed by CarFlags are enabled again, so the user can only start a
                // shift or leave.
                disableButtons();
                closeButton.setEnabled(true);
                if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarFlags == 1) {
                    frontButton.setEnabled(false);
                    semiButton.setEnabled(true);
                    combinationButton.setEnabled(false);
                    minusMinusFrontButton.setEnabled(false);
                    minusFrontButton.setEnabled(false);
                    minusCombButton.setEnabled(false);
                    minusMinusCombButton.setEnabled(false);
                    plusPlusFrontButton.setEnabled(false);
                    plusFrontButton.setEnabled(false);
                    plusCombButton.setEnabled(false);
                    plusPlusCombButton.setEnabled(false);
                }
                else {
                    frontButton.setEnabled(true);
                    semiButton.setEnabled(false);
                    combinationButton.setEnabled(true);
                    minusSemiButton.setEnabled(false);
                    minusMinusSemiButton.setEnabled(false);
                    plusSemiButton.setEnabled(false);
                    plusPlusSemiButton.setEnabled(false);

                }
            }

            // Ends the shift with reason 1 after confirmation, topping the recorded time up to
            // eight hours first.
            machineBroken.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ApeAndroid.showDialog2Input(context.getString(R.string.end_shift), context.getString(R.string.end_shift_confirmation_msg_machine_broken), context, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking the toggles runs their change listeners, which
                                    // clear the active flags and reset the typefaces before the
                                    // totals are adjusted.
                                    frontButton.setChecked(false);
                                    semiButton.setChecked(false);
                                    combinationButton.setChecked(false);

                                    HourWarranty.getInstance().setEndTimeChanged(true);

                                    // 1000L * 60L * 60L * 8L is eight hours in milliseconds
                                    // (28800000); a sum of 6 h gets 2 h added, a sum of 8 h or
                                    // more gets nothing.
                                    if (HourWarranty.getInstance().getTotalTimesSum() < 1000L * 60L * 60L * 8L)
                                    {
                                        // The top-up goes to the last selected car type: 0 front,
                                        // 1 semi, anything else, including -1 when no type was
                                        // chosen, combination.
                                        if (HourWarranty.getInstance().getLastCarType() == 0)
                                        {
                                            HourWarranty.getInstance().addFrontTime((1000L * 60L * 60L * 8L) - HourWarranty.getInstance().getTotalTimesSum());
                                        }
                                        else if (HourWarranty.getInstance().getLastCarType() == 1)
                                        {
                                            HourWarranty.getInstance().addSemiTime((1000L * 60L * 60L * 8L) - HourWarranty.getInstance().getTotalTimesSum());
                                        }
                                        else
                                        {
                                            HourWarranty.getInstance().addCombinationTime((1000L * 60L * 60L * 8L) - HourWarranty.getInstance().getTotalTimesSum());
                                        }
                                    }

                                    HourWarranty.getInstance().setEndTimeChanged(true);
                                    disableButtons();
                                    // Disabling every control first stops further edits while the
                                    // record is priced and sent.
                                    HourWarranty.getInstance().setEndShiftReason(1);

                                    // Rates must be resolved before the sum below reads them;
                                    // otherwise the rates from an earlier resolve or the setters
                                    // would be used.
                                    HourWarranty.getInstance().resolveRates(context);
                                    // Car-type milliseconds divided by 3600000 give hours and
                                    // night seconds divided by 3600 give hours; e.g. 8 h front at
                                    // 50 plus 7200 night seconds at 5 give 400 + 10 = 410. The
                                    // getNightTime call also refreshes nightTime before sending.
                                    HourWarranty.getInstance().setGuaranteedSum(
                                            ((HourWarranty.getInstance().getFrontTotalTime() / 3600000f) * HourWarranty.getInstance().getFrontRate())
                                                    + ((HourWarranty.getInstance().getSemiTotalTime() / 3600000f) * HourWarranty.getInstance().getSemiRate())
                                                    + ((HourWarranty.getInstance().getCombinationTotalTime() / 3600000f) * HourWarranty.getInstance().getCombinationRate())
                                                    + ((HourWarranty.getInstance().getNightTime(context) / 3600f) * HourWarranty.getInstance().getNightRate())
                                    );

                                    // Sent before endShift, which would otherwise drop the shared
                                    // record that getInstance() passes here.
                                    AppGlobals.Comm(context.getApplicationContext()).sendShiftInfo(HourWarranty.getInstance());
                                    ApeAndroid.showDialogOk(context.getString(R.string.end_shift), context.getString(R.string.send_shift_success), context, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The record is cleared only when the user
                                            // acknowledges the message, then closing stops the
                                            // refresh loop and dismisses the dialog.
                                            HourWarranty.getInstance().endShift(context);
                                            closeButton.performClick();
                                        }
                                    });


                                }
                            });
                        }
                    });


            // Same flow as machineBroken with reason 2: uncheck toggles, top up to eight hours on
            // the last car type, resolve rates, compute the sum, send and clear after
            // acknowledgement.
            rainDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApeAndroid.showDialog2Input(context.getString(R.string.end_shift), context.getString(R.string.end_shift_confirmation_msg_rain_day), context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            frontButton.setChecked(false);
                            semiButton.setChecked(false);
                            combinationButton.setChecked(false);

                            HourWarranty.getInstance().setEndTimeChanged(true);

                            if (HourWarranty.getInstance().getTotalTimesSum() < 1000L * 60L * 60L * 8L)
                            {
                                if (HourWarranty.getInstance().getLastCarType() == 0)
                                {
                                    HourWarranty.getInstance().addFrontTime((1000L * 60L * 60L * 8L) - HourWarranty.getInstance().getTotalTimesSum());
                                }
                                else if (HourWarranty.getInstance().getLastCarType() == 1)
                                {
                                    HourWarranty.getInstance().addSemiTime((1000L * 60L * 60L * 8L) - HourWarranty.getInstance().getTotalTimesSum());
                                }
                                else
                                {
                                    HourWarranty.getInstance().addCombinationTime((1000L * 60L * 60L * 8L) - HourWarranty.getInstance().getTotalTimesSum());
                                }
                            }


                            disableButtons();
                            // Recorded before sending so the XML carries reason 2.
                            HourWarranty.getInstance().setEndShiftReason(2);

                            HourWarranty.getInstance().resolveRates(context);
                            HourWarranty.getInstance().setGuaranteedSum(
                                    ((HourWarranty.getInstance().getFrontTotalTime() / 3600000f) * HourWarranty.getInstance().getFrontRate())
                                            + ((HourWarranty.getInstance().getSemiTotalTime() / 3600000f) * HourWarranty.getInstance().getSemiRate())
                                            + ((HourWarranty.getInstance().getCombinationTotalTime() / 3600000f) * HourWarranty.getInstance().getCombinationRate())
                                            + ((HourWarranty.getInstance().getNightTime(context) / 3600f) * HourWarranty.getInstance().getNightRate())
                            );

                            AppGlobals.Comm(context.getApplicationContext()).sendShiftInfo(HourWarranty.getInstance());
                            ApeAndroid.showDialogOk(context.getString(R.string.end_shift), context.getString(R.string.send_shift_success), context, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HourWarranty.getInstance().endShift(context);
                                    closeButton.performClick();
                                }
                            });
                        }
                    });
                }
            });

            // Normal end of shift with reason 0: no eight-hour top-up, and nothing happens if no
            // shift has started.
            endShiftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        ApeAndroid.showDialog2Input(context.getString(R.string.end_shift), context.getString(R.string.end_shift_confirmation_msg2), context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Controls are disabled before pricing so the totals cannot change
                                // between the sum and the send.
                                disableButtons();
                                HourWarranty.getInstance().setEndShiftReason(0);
                                HourWarranty.getInstance().resolveRates(context);
                                HourWarranty.getInstance().setGuaranteedSum(
                                                ((HourWarranty.getInstance().getFrontTotalTime()/3600000f)*HourWarranty.getInstance().getFrontRate())
                                                + ((HourWarranty.getInstance().getSemiTotalTime()/3600000f)*HourWarranty.getInstance().getSemiRate())
                                                + ((HourWarranty.getInstance().getCombinationTotalTime()/3600000f)*HourWarranty.getInstance().getCombinationRate())
                                                + ((HourWarranty.getInstance().getNightTime(context)/3600f)*HourWarranty.getInstance().getNightRate())
                                );

                                AppGlobals.Comm(context.getApplicationContext()).sendShiftInfo(HourWarranty.getInstance());
                                ApeAndroid.showDialogOk(context.getString(R.string.end_shift), context.getString(R.string.send_shift_success), context, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HourWarranty.getInstance().endShift(context);
                                        closeButton.performClick();
                                    }
                                });

                            }
                        });
                    }
                }
            });

            // Moves up to one hour from front to pause; the shift-started check keeps the buttons
            // inert before setShift has created a start time.
            minusMinusFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        // max against the negated total stops at zero, e.g. front 40 min gives -40
                        // min, so front becomes 0 and pause gains exactly 40 min; the overall sum
                        // stays the same.
                        final long min = Math.max(-1000L*60L*60L, -HourWarranty.getInstance().getFrontTotalTime());
                        HourWarranty.getInstance().addFrontTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        // Updated at once so the user sees the change without waiting for the
                        // one-second refresh.
                        frontTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getFrontTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // One-minute version of the move from front to pause, with the same stop at zero.
            minusFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.max(-1000L*60L, -HourWarranty.getInstance().getFrontTotalTime());
                        HourWarranty.getInstance().addFrontTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        frontTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getFrontTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });


            // Moves up to one minute from pause to front; min against the pause total means only
            // time already in pause can be moved.
            plusFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        // Example: pause 20 s gives min 20 s, so front gains 20 s and pause
                        // becomes 0.
                        final long min = Math.min(1000L*60L,HourWarranty.getInstance().getPauseTime());
                        HourWarranty.getInstance().addFrontTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        frontTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getFrontTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // One-hour version of the move from pause to front.
            plusPlusFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.min(1000L*60L*60L,HourWarranty.getInstance().getPauseTime());
                        HourWarranty.getInstance().addFrontTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        frontTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getFrontTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // Semi counterpart of the one-hour move to pause, stopping at a zero semi total.
            minusMinusSemiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.max(-1000L*60L*60L,-HourWarranty.getInstance().getSemiTotalTime());
                        HourWarranty.getInstance().addSemiTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        semiTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getSemiTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // Semi counterpart of the one-minute move to pause.
            minusSemiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.max(-1000L*60L,-HourWarranty.getInstance().getSemiTotalTime());
                        HourWarranty.getInstance().addSemiTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        semiTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getSemiTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });


            // Moves up to one minute from pause to semi.
            plusSemiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.min(1000L*60L,HourWarranty.getInstance().getPauseTime());
                        HourWarranty.getInstance().addSemiTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        semiTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getSemiTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // Moves up to one hour from pause to semi.
            plusPlusSemiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.min(1000L*60L*60L,HourWarranty.getInstance().getPauseTime());
                        HourWarranty.getInstance().addSemiTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        semiTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getSemiTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // Combination counterpart of the one-hour move to pause.
            minusMinusCombButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.max(-1000L*60L*60L,-HourWarranty.getInstance().getCombinationTotalTime());
                        HourWarranty.getInstance().addCombinationTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        combinationTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getCombinationTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // Combination counterpart of the one-minute move to pause.
            minusCombButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.max(-1000L*60L,-HourWarranty.getInstance().getCombinationTotalTime());
                        HourWarranty.getInstance().addCombinationTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        combinationTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getCombinationTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });


            // Moves up to one minute from pause to combination.
            plusCombButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.min(1000L*60L,HourWarranty.getInstance().getPauseTime());
                        HourWarranty.getInstance().addCombinationTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        combinationTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getCombinationTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });

            // Moves up to one hour from pause to combination.
            plusPlusCombButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {
                        final long min = Math.min(1000L*60L*60L,HourWarranty.getInstance().getPauseTime());
                        HourWarranty.getInstance().addCombinationTime(min);
                        HourWarranty.getInstance().addPauseTime(-min);
                        combinationTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getCombinationTotalTime()/1000));
                        pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    }
                }
            });


            // Lets the user change the start hour and minute on the same date; the picker opens on
            // the current start time in 24-hour mode.
            shiftStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {

                        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                Calendar calendar = Calendar.getInstance();
                                // The candidate keeps the start's date and takes only the picked
                                // hour and minute.
                                calendar.setTimeInMillis(HourWarranty.getInstance().getShiftStartTime().getTimeInMillis());
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);

                                // A start later than the end is rejected with a message and
                                // nothing changes; this comparison reads the end calendar, so it
                                // must already be set.
                                if (calendar.getTimeInMillis() > HourWarranty.getInstance().getShiftEndTime().getTimeInMillis())
                                {
                                    Toast.makeText(context,context.getString(R.string.start_time_greater_than_end),Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // Old start minus new start: moving 08:00 back to 07:30 gives
                                    // +30 min, added to the active bucket or pause; moving it
                                    // forward gives a negative value whose size is removed with
                                    // deductTime.
                                    long dif = HourWarranty.getInstance().getShiftStartTime().getTimeInMillis()-calendar.getTimeInMillis();
                                    if(dif > 0) {
                                        if (HourWarranty.getInstance().frontActive)
                                            HourWarranty.getInstance().addFrontTime(dif);
                                        else if (HourWarranty.getInstance().semiActive)
                                            HourWarranty.getInstance().addSemiTime(dif);
                                        else if (HourWarranty.getInstance().combinationActive)
                                            HourWarranty.getInstance().addCombinationTime(dif);
                                        else
                                            HourWarranty.getInstance().addPauseTime(dif);
                                    } else if(dif < 0) {
                                        HourWarranty.getInstance().deductTime(-dif);
                                    }

                                    // The start calendar is changed in place, so the shared record
                                    // sees the new time without a setter call.
                                    HourWarranty.getInstance().getShiftStartTime().set(Calendar.HOUR_OF_DAY,hourOfDay);
                                    HourWarranty.getInstance().getShiftStartTime().set(Calendar.MINUTE,minute);
                                    // Night time is recomputed because the window overlap depends
                                    // on the start time.
                                    HourWarranty.getInstance().getNightTime(context);
                                }

                            }
                        }, HourWarranty.getInstance().getShiftStartTime().get(Calendar.HOUR_OF_DAY), HourWarranty.getInstance().getShiftStartTime().get(Calendar.MINUTE), true).show();
                    }
                }
            });


            // Lets the user change the end hour and minute on the end's date, with the same bucket
            // adjustment as the start picker.
            shiftEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HourWarranty.getInstance().getShiftStartTime() != null) {

                        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(HourWarranty.getInstance().getShiftEndTime().getTimeInMillis());
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);

                                if (calendar.getTimeInMillis() < HourWarranty.getInstance().getShiftStartTime().getTimeInMillis())
                                {
                                    Toast.makeText(context, context.getString(R.string.end_time_lesser_than_start), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // Only an actual change of hour or minute marks the end time
                                    // as changed; picking the same time leaves the flag as it was.
                                    if ((HourWarranty.getInstance().getShiftEndTime().get(Calendar.HOUR_OF_DAY) != hourOfDay) || (HourWarranty.getInstance().getShiftEndTime().get(Calendar.MINUTE) != minute))
                                        HourWarranty.getInstance().setEndTimeChanged(true);
                                    // New end minus old end: moving 16:00 to 17:15 adds 75 min to
                                    // the active bucket or pause, moving it to 15:00 removes 60
                                    // min through deductTime.
                                    long dif = calendar.getTimeInMillis() - HourWarranty.getInstance().getShiftEndTime().getTimeInMillis();
                                    if(dif > 0) {
                                        if (HourWarranty.getInstance().frontActive)
                                            HourWarranty.getInstance().addFrontTime(dif);
                                        else if (HourWarranty.getInstance().semiActive)
                                            HourWarranty.getInstance().addSemiTime(dif);
                                        else if (HourWarranty.getInstance().combinationActive)
                                            HourWarranty.getInstance().addCombinationTime(dif);
                                        else
                                            HourWarranty.getInstance().addPauseTime(dif);
                                    } else if(dif < 0) {
                                        HourWarranty.getInstance().deductTime(-dif);
                                    }


                                    // Mutates the shared end calendar in place, after the totals
                                    // were adjusted using its old value.
                                    HourWarranty.getInstance().getShiftEndTime().set(Calendar.HOUR_OF_DAY,hourOfDay);
                                    HourWarranty.getInstance().getShiftEndTime().set(Calendar.MINUTE,minute);

                                    HourWarranty.getInstance().getNightTime(context);
                                }



                            }
                        }, HourWarranty.getInstance().getShiftEndTime().get(Calendar.HOUR_OF_DAY), HourWarranty.getInstance().getShiftEndTime().get(Calendar.MINUTE), true).show();
                    }
                }
            });



            // When isSiirtoOn, the machine row is highlighted, since the lag is added to machine
            // time in that state.
            if(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                machinesLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                machinesTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            // Highlights the active car type's row; with isSiirtoOn the highlight stays on the
            // machine row only.
            if(HourWarranty.getInstance().isFrontActive()) {
                frontButton.setChecked(true);
                if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                    frontTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
                    frontButton.setTypeface(null, Typeface.BOLD_ITALIC);
                }
            }

            else if(HourWarranty.getInstance().isSemiActive()) {
                semiButton.setChecked(true);
                if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                    semiTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
                    semiButton.setTypeface(null, Typeface.BOLD_ITALIC);
                }
            }

            else if(HourWarranty.getInstance().isCombinationActive()) {
                combinationButton.setChecked(true);
                if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                    combinationTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
                    combinationButton.setTypeface(null, Typeface.BOLD_ITALIC);
                }
            }

            else if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn
                    && HourWarranty.getInstance().getShiftStartTime() != null) {
                // With no active car type and a running shift, the pause row is highlighted.
                pauseLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                pauseTime.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            // The handler posts to the looper of the thread running this constructor, so the
            // refresh runs on that thread.
            final Handler dialogHandler = new Handler();
            final Runnable dialogRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reposting first keeps the one-second loop going until the close button
                    // removes the callback.
                    dialogHandler.postDelayed(this,1000);
                    if(HourWarranty.getInstance().getShiftStartTime() != null) {
                        shiftStartTime.setText(ApeFormat.dateTimeFormat().format(HourWarranty.getInstance().getShiftStartTime().getTime()));
                    }
                    if(HourWarranty.getInstance().getShiftEndTime() != null)
                        shiftEndTime.setText(ApeFormat.dateTimeFormat().format(HourWarranty.getInstance().getShiftEndTime().getTime()));
                    // Totals are shown as hours and minutes from whole seconds.
                    frontTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getFrontTotalTime() / 1000));
                    semiTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getSemiTotalTime() / 1000));
                    combinationTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getCombinationTotalTime() / 1000));
                    machinesTotalTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getMachinesTotalTime()/1000));
                    pauseTime.setText(ApeFormat.secondsToHHMM(HourWarranty.getInstance().getPauseTime()/1000));
                    // Recomputes the pause highlight each tick, so it follows toggle changes made
                    // since the dialog opened.
                    if((!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) && (!HourWarranty.getInstance().isFrontActive()) && (!HourWarranty.getInstance().isSemiActive())&& (!HourWarranty.getInstance().isCombinationActive()) && (HourWarranty.getInstance().getShiftStartTime() != null)){
                        pauseTime.setTypeface(null, Typeface.BOLD_ITALIC);
                        pauseLabel.setTypeface(null, Typeface.BOLD_ITALIC);
                    }
                    else {
                        pauseTime.setTypeface(Typeface.DEFAULT);
                        pauseLabel.setTypeface(Typeface.DEFAULT);
                    }
                }
            };
            // Posts the first refresh now instead of waiting one second.
            dialogHandler.post(dialogRunnable);

            // Removing the callback before dismissing stops the refresh from touching the
            // dismissed views; the end-of-shift flows close through this listener as well.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogHandler.removeCallbacks(dialogRunnable);
                    dialog.dismiss();
                }
            });

            // Checking front starts or continues the shift as car type 0 and unchecks the other
            // toggles; unchecking only resets the typeface.
            frontButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // enableButtons restores every control and then reapplies the CarFlags
                        // restrictions.
                        enableButtons(context);
                        if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                            frontTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
                            frontButton.setTypeface(null, Typeface.BOLD_ITALIC);
                        }
                        // These calls fire the other toggles' listeners with false, which clear
                        // their active flags.
                        semiButton.setChecked(false);
                        combinationButton.setChecked(false);
                        // Creates the shift start on the first selection and records car type 0 as
                        // the last type.
                        HourWarranty.getInstance().setShift(0);
                    } else {
                        frontTotalTime.setTypeface(Typeface.DEFAULT);
                        frontButton.setTypeface(Typeface.DEFAULT);
                    }
                    // The flag is set after the other toggles have been cleared, leaving front as
                    // the only active type.
                    HourWarranty.getInstance().setFrontActive(isChecked);
                }
            });
            // Semi counterpart of the front toggle, recording car type 1.
            semiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        enableButtons(context);
                        if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                            semiTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
                            semiButton.setTypeface(null, Typeface.BOLD_ITALIC);
                        }
                        frontButton.setChecked(false);
                        combinationButton.setChecked(false);
                        HourWarranty.getInstance().setShift(1);
                    } else {
                        semiTotalTime.setTypeface(Typeface.DEFAULT);
                        semiButton.setTypeface(Typeface.DEFAULT);
                    }
                    HourWarranty.getInstance().setSemiActive(isChecked);
                }
            });
            // Combination counterpart of the front toggle, recording car type 2.
            combinationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        enableButtons(context);
                        if(!AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().isSiirtoOn) {
                            combinationTotalTime.setTypeface(null, Typeface.BOLD_ITALIC);
                            combinationButton.setTypeface(null, Typeface.BOLD_ITALIC);
                        }
                        frontButton.setChecked(false);
                        semiButton.setChecked(false);
                        HourWarranty.getInstance().setShift(2);
                    } else {
                        combinationTotalTime.setTypeface(Typeface.DEFAULT);
                        combinationButton.setTypeface(Typeface.DEFAULT);
                    }
                    HourWarranty.getInstance().setCombinationActive(isChecked);
                }
            });
            // Shown at the end of the constructor, after every listener is in place.
            dialog.show();
        }

        public void show() {
        }

        /**
         * Locks every control, close included; used while an end-of-shift flow runs and before a
         * shift has started.
         */
        private void disableButtons() {
            shiftStartTime.setEnabled(false);
            shiftEndTime.setEnabled(false);
            minusMinusFrontButton.setEnabled(false);
            minusFrontButton.setEnabled(false);
            plusFrontButton.setEnabled(false);
            plusPlusFrontButton.setEnabled(false);
            minusMinusSemiButton.setEnabled(false);
            minusSemiButton.setEnabled(false);
            plusSemiButton.setEnabled(false);
            plusPlusSemiButton.setEnabled(false);
            minusMinusCombButton.setEnabled(false);
            minusCombButton.setEnabled(false);
            plusCombButton.setEnabled(false);
            plusPlusCombButton.setEnabled(false);
            closeButton.setEnabled(false);
            endShiftButton.setEnabled(false);
            frontButton.setEnabled(false);
            semiButton.setEnabled(false);
            combinationButton.setEnabled(false);
            machineBroken.setEnabled(false);
            rainDay.setEnabled(false);

        }
        /**
         * Enables every control, then disables the ones CarFlags excludes, matching the
         * constructor's initial setup.
         */
        private void enableButtons(Context context) {
            shiftStartTime.setEnabled(true);
            shiftEndTime.setEnabled(true);

            minusMinusFrontButton.setEnabled(true);
            minusFrontButton.setEnabled(true);
            plusFrontButton.setEnabled(true);
            plusPlusFrontButton.setEnabled(true);

            minusMinusSemiButton.setEnabled(true);
            minusSemiButton.setEnabled(true);
            plusSemiButton.setEnabled(true);
            plusPlusSemiButton.setEnabled(true);

            minusMinusCombButton.setEnabled(true);
            minusCombButton.setEnabled(true);
            plusCombButton.setEnabled(true);
            plusPlusCombButton.setEnabled(true);

            closeButton.setEnabled(true);

            endShiftButton.setEnabled(true);

            // CarFlags 1 keeps only semi controls; otherwise the semi controls are disabled.
            if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarFlags == 1) {
                semiButton.setEnabled(true);
                frontButton.setEnabled(false);
                combinationButton.setEnabled(false);
                minusMinusFrontButton.setEnabled(false);
                minusFrontButton.setEnabled(false);
                minusCombButton.setEnabled(false);
                minusMinusCombButton.setEnabled(false);
                plusPlusFrontButton.setEnabled(false);
                plusFrontButton.setEnabled(false);
                plusCombButton.setEnabled(false);
                plusPlusCombButton.setEnabled(false);
            }
            else {
                semiButton.setEnabled(false);
                frontButton.setEnabled(true);
                combinationButton.setEnabled(true);
                minusSemiButton.setEnabled(false);
                minusMinusSemiButton.setEnabled(false);
                plusSemiButton.setEnabled(false);
                plusPlusSemiButton.setEnabled(false);
            }
            // The end-of-shift buttons come back on with the rest, so they are usable once a car
            // type has been chosen.
            machineBroken.setEnabled(true);
            rainDay.setEnabled(true);
        }

        /**
         * View references set once in the constructor and then used by the listeners,
         * disableButtons and enableButtons.
         */
        private Button plusPlusFrontButton;
        private Button plusFrontButton;
        private Button minusFrontButton;
        private Button minusMinusFrontButton;
        private Button plusPlusSemiButton;
        private Button plusSemiButton;
        private Button minusSemiButton;
        private Button minusMinusSemiButton;
        private Button plusPlusCombButton;
        private Button plusCombButton;
        private Button minusCombButton;
        private Button minusMinusCombButton;
        /**
         * These two Buttons share names with the outer class's shift calendars; the listeners
         * reach the calendars through HourWarranty.getInstance().
         */
        private Button shiftStartTime;
        private Button shiftEndTime;
        private Button closeButton;
        private Button rainDay;
        private Button machineBroken;
        private Button endShiftButton;
        private ToggleButton frontButton;
        private ToggleButton semiButton;
        private ToggleButton combinationButton;
        private TextView frontTotalTime;
        private TextView semiTotalTime;
        private TextView combinationTotalTime;
        private TextView machinesTotalTime;
        private TextView machinesLabel;
        private TextView pauseTime;
        private TextView pauseLabel;

    }
}
