/*
 * Works like ShiftStatistics, with a separate shift file and the ShiftStateKPN type. On a day
 * change it first sends the stored shift through AppGlobals.Comm, then closes it and starts a new
 * one. Unlike ShiftStatistics, a new shift does not clear the stored worksite preference. toXML
 * also reports wait minutes. startShift must run before endShift, setEndTime or toXML, which all
 * dereference currentShift.
 */
package fi.dallatra.ape.shift;

import android.content.Context;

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
 * Variant of ShiftStatistics with its own shift file. Sends the previous
 * shift's info on a day change and reports wait time in the XML.
 *
 */
public class ShiftStatisticsKPN {
    private static ShiftStatisticsKPN sInstance;
    private final Context ctx;
    private ShiftStateKPN currentShift = null;
    private Logger log;

    /**
     * Kept separate from ShiftStatistics' file, so both classes can store shifts side by side
     * without overwriting each other.
     */
    private static final String SHIFT_FILE = "shift_kpn.dat";

    private ShiftStatisticsKPN(Context context) {
        ctx = context.getApplicationContext();
        log = Logger.getLogger("Shift");
    }

    public void startShift() {
        GregorianCalendar nyt = new GregorianCalendar();
        int currDayNum = nyt.get(Calendar.DAY_OF_YEAR);

        ObjectInputStream ois = null;
        FileInputStream in = null;
        try {
            log.debug("Beginning shift " + currDayNum + "...");

            in = ctx.openFileInput(SHIFT_FILE);
            ois = new ObjectInputStream(in);
            // Any read or cast failure, including a missing file, goes to the catch block below,
            // which deletes the file and starts a new shift.
            currentShift = (ShiftStateKPN) ois.readObject();
            ois.close();
            // An ended shift is not resent here; it is simply replaced by a new one.
            if (!currentShift.shiftActive) {
                log.debug("Previous shift was manually ended." );
                beginNewShift(nyt, currDayNum);
            }
            else if (currentShift.shiftDayNumber != currDayNum) {
                log.debug(String.format("Shift day change detected: day %d vs. %d. Auto-closing previous shift.", currentShift.shiftDayNumber, currDayNum));

                // Sends the old shift before endShift and beginNewShift change currentShift. The
                // instance passed is this singleton, still holding the previous day's data at this
                // point.
                AppGlobals.Comm(ctx.getApplicationContext()).sendShiftInfoKPN(getInstance(ctx));    // Send old shift info first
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
            // Closing the ObjectInputStream also closes the file stream beneath it.
            if (ois != null)
                try {ois.close();} catch(IOException ie) {}
            else if (in != null)
                try {in.close();} catch(IOException ie) {}
            // Points to the same app files directory that openFileInput reads from.
            File file = new File(ctx.getFilesDir(), SHIFT_FILE);
            file.delete();
            log.error("Previous shiftfile not found?", e);
            beginNewShift(nyt, currDayNum);
        }
    }


    /**
     * Builds and saves a fresh active shift for the given time and day. Failures are only logged,
     * which can leave currentShift partly initialised.
     */
    private void beginNewShift(Calendar nyt, int currDayNum) {
        try {
            currentShift = new ShiftStateKPN();
            currentShift.shiftActive = true;
            currentShift.shiftStartTime = nyt.getTime();
            // Start and end begin equal, so the reported duration stays 0 until setEndTime runs.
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

            flushShiftFile();
            log.debug("** New shift started **");
            log.debug("StartTime: " + currentShift.shiftStartTime);
            log.debug("DayNumber: " + currentShift.shiftDayNumber);
        } catch (Exception e) {
            log.error("Starting shift", e);
        }
    }

    /**
     * Saves the shift with the inactive flag set, so the next startShift replaces it. The logged
     * duration runs from start to the last setEndTime stamp.
     */
    public void endShift() {
        log.debug("** End shift " + currentShift.shiftDayNumber + " **");
        currentShift.shiftActive = false;
        flushShiftFile();
        long secondsTotal = (currentShift.shiftEndTime.getTime() - currentShift.shiftStartTime.getTime()) / 1000;
        log.debug("Shift started  : " + currentShift.shiftStartTime);
        log.debug("Shift ended at : " + currentShift.shiftEndTime);
        log.debug("Shift duration : " + secondsTotal);
    }

    /**
     * Writes the current ShiftStateKPN into SHIFT_FILE
     */
    public void flushShiftFile() {
        // Replaces the whole private file on each call; an IOException is logged and not rethrown.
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
     * The context from the first call is used; later calls return the same instance.
     */
    public static ShiftStatisticsKPN getInstance(Context ctx) {
        if (sInstance == null)
            sInstance = new ShiftStatisticsKPN(ctx);
        return sInstance;
    }

    /**
     * Returns the live state object, not a copy; edits are saved only by a later flush.
     */
    public ShiftStateKPN getShiftInfo() {
        return currentShift;
    }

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

        xml.append("<shift_break_time>").append((int) (currentShift.totalBreakTime / 60f)).append("</shift_break_time>");
        // totalWait is divided by 60 and truncated the same way as break time, so 125 gives 2.
        xml.append("<shift_wait_time>").append((int) (currentShift.totalWait / 60f)).append("</shift_wait_time>");

        xml.append("</apeShift>");
        return xml.toString();
    }
}
