/*
 * Keeps one process-wide ShiftState in memory and saves it with Java serialization to a private
 * app file, so a shift survives app restarts. startShift must run first, because endShift,
 * setEndTime and toXML dereference currentShift. It reads the file and either resumes the stored
 * shift or, when that shift was ended or belongs to another day of the year, starts a new one.
 * flushShiftFile rewrites the whole file after each change, and toXML renders times, session ids
 * and break minutes as a small XML fragment.
 */
package fi.dallatra.ape.shift;

import android.content.Context;
import android.content.SharedPreferences;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Keeps track of current shift status and statistics.
 * Current ShiftState is serialized to shift.dat file by flushShiftFile.
 */
public class ShiftStatistics {
    private static ShiftStatistics sInstance;
    private final Context ctx;
    private ShiftState currentShift = null;
    private Logger log;

    private static final String SHIFT_FILE = "shift.dat";

    /**
     * Stores the application context, so the singleton does not keep the caller's context (for
     * example an activity) alive.
     */
    private ShiftStatistics(Context context) {
        ctx = context.getApplicationContext();
        log = Logger.getLogger("Shift");
    }

    public static ShiftStatistics getInstance(Context context)
    {
        // Only the first caller's context is used; later calls return the existing instance
        // whatever context they pass.
        if (sInstance == null)
            sInstance = new ShiftStatistics(context);
        return sInstance;
    }

    /**
     * Starts the shift. If existing shift from earlier is found, the current shift will resume.
     * If dayNumber has advanced the previous shift will be closed and new shift will be created
     */
    public void startShift() {
        GregorianCalendar nyt = new GregorianCalendar();
        // Day of year is the sole key for shift continuity. A shift stored on day 45 resumes on
        // any start during day 45 and is auto-closed on day 46.
        int currDayNum = nyt.get(Calendar.DAY_OF_YEAR);

        FileInputStream in = null;
        ObjectInputStream ois = null;
        try {
            log.debug("Beginning shift " + currDayNum + "...");

            in = ctx.openFileInput(SHIFT_FILE);
            ois = new ObjectInputStream(in);
            // A missing file, a corrupt stream or an incompatible class all throw here and fall
            // through to the catch block below.
            currentShift = (ShiftState) ois.readObject();
            ois.close();
            // An ended shift is never resumed, even on the same day.
            if (!currentShift.shiftActive) {
                log.debug("Previous shift was manually ended." );
                beginNewShift(nyt, currDayNum);
            }
            else if (currentShift.shiftDayNumber != currDayNum) {
                log.debug(String.format("Shift day change detected: day %d vs. %d. Auto-closing previous shift.", currentShift.shiftDayNumber, currDayNum));
                // Saves the old shift as inactive first; beginNewShift then overwrites the same
                // file with the new shift.
                endShift();
                beginNewShift(nyt, currDayNum);
            }
            else {
                log.debug("Shift " + currentShift.shiftDayNumber + " resumed.");
                log.debug("Started : " + currentShift.shiftStartTime);
                log.debug("Last End: " + currentShift.shiftEndTime);
            }
        }
        catch (Exception e) {
            // Closing the ObjectInputStream also closes the underlying file stream, so only one of
            // the two is closed.
            if (ois != null)
                try {ois.close();} catch(IOException ie) {}
            else if (in != null)
                try {in.close();} catch(IOException ie) {}
            // Deletes the unreadable or missing file before beginNewShift writes a fresh one.
            File file = ctx.getFileStreamPath(SHIFT_FILE);
            file.delete();
            log.error("Previous shiftfile not found?", e);
            beginNewShift(nyt, currDayNum);
        }
    }


    /**
     * Replaces currentShift with a fresh active shift stamped with the given time and day, and
     * saves it immediately. Errors are only logged, so currentShift may be left partly
     * initialised.
     */
    private void beginNewShift(Calendar nyt, int currDayNum) {
        try {

            // Reset worksite id
            SharedPreferences sp = AppGlobals.appPrefs(ctx.getApplicationContext());
            // Clears the stored worksite id so a new shift does not carry over the previous one's
            // worksite. apply() writes asynchronously.
            sp.edit().putString("last_worksite_id", "").apply();


            // A new ShiftState already holds zero, false and null in every field. The explicit
            // resets below restate those defaults, so the file written by flushShiftFile already
            // matches the final state.
            currentShift = new ShiftState();
            currentShift.shiftActive = true;
            currentShift.shiftStartTime = nyt.getTime();
            // End time starts equal to start time, so the duration is 0 until setEndTime is
            // called.
            currentShift.shiftEndTime = nyt.getTime();
            currentShift.shiftDayNumber = currDayNum;

            currentShift.totalHourwork = 0;
            currentShift.totalKSTT = 0;
            currentShift.totalMassDropped = 0;
            currentShift.totalUrakat = 0;
            currentShift.totalUrakatKasetti = 0;
            currentShift.totalUrakatNuppi = 0;
            currentShift.totalWait = 0;
            currentShift.factoryAreaBailToMax = 0;
            currentShift.factoryAreaWait = 0;
            currentShift.odotusOVOtettu = false;

            flushShiftFile();
            log.debug("** New shift started **");
            log.debug("StartTime: " + currentShift.shiftStartTime);
            log.debug("DayNumber: " + currentShift.shiftDayNumber);

            currentShift.totalShiftNightTime = 0;
            currentShift.shiftFirstTripStartTime = null;
            currentShift.meterOnOffToggleCharged = false;

            currentShift.totalMassTravels = 0;
            currentShift.totalMassWait = 0;
            currentShift.endOfDayPaid = false;
        } catch (Exception e) {
            log.error("Starting shift", e);
        }
    }

    /**
     * Marks the shift inactive and saves it, so the next startShift begins a new shift. The
     * duration is measured to the last setEndTime stamp, not to the current time.
     */
    public void endShift() {
        log.debug("** End shift " + currentShift.shiftDayNumber + " **");
        currentShift.shiftActive = false;
        flushShiftFile();
        // Millisecond difference converted to whole seconds, for example 08:00:00 to 16:30:00
        // gives 30600.
        long secondsTotal = (currentShift.shiftEndTime.getTime() - currentShift.shiftStartTime.getTime()) / 1000;
        log.debug("Shift started  : " + currentShift.shiftStartTime);
        log.debug("Shift ended at : " + currentShift.shiftEndTime);
        log.debug("Shift duration : " + secondsTotal);
    }


    /**
     * Writes the current ShiftState into SHIFT_FILE
     */
    public void flushShiftFile() {
        // Opens the file in MODE_PRIVATE, which truncates and rewrites it on each call. IO errors
        // are logged and leave the previous file content in an unknown state.
        ObjectOutputStream oos = null;
        try {
            FileOutputStream out = ctx.openFileOutput(SHIFT_FILE, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(out);
            oos.writeObject(currentShift);
            oos.flush();
        } catch (IOException e) {
            log.error("flushShiftFile", e);
        } finally {
            if (oos != null)
                try {oos.close();} catch (IOException e) {}
        }
    }

    /**
     * Returns the live object, not a copy. Changes made through it reach the file only on the next
     * flushShiftFile, setEndTime or endShift.
     */
    public ShiftState getShiftInfo() {
        return currentShift;
    }

    /**
     * Stamps the current time as the shift's latest end and saves it immediately.
     */
    public void setEndTime() {
        currentShift.shiftEndTime = new Date();
        flushShiftFile();
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder();

        xml.append("<apeShift>");
        xml.append("<shift_start_time>").append(ApeFormat.sqlDateTimeFormat().format(currentShift.shiftStartTime)).append("</shift_start_time>");
        xml.append("<shift_end_time>").append(ApeFormat.sqlDateTimeFormat().format(currentShift.shiftEndTime)).append("</shift_end_time>");
        xml.append("<car_id>").append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().CarId).append("</car_id>");
        xml.append("<driver_id>").append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().ShortUserId).append("</driver_id>");

        // Divides totalBreakTime by 60 and truncates toward zero, so 1799 becomes 29.
        xml.append("<shift_break_time>").append((int) (currentShift.totalBreakTime/60f)).append("</shift_break_time>");

        xml.append("</apeShift>");
        return xml.toString();
    }
}
