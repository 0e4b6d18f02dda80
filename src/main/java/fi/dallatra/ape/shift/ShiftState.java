/*
 * Serializable record of one shift: start and end times, the day-of-year number, an active flag
 * and running totals. ShiftStatistics fills these public fields, writes the record to its private
 * file and reads it back.
 */
package fi.dallatra.ape.shift;

import java.io.Serializable;
import java.util.Date;

/**
 * Value class containing various statistical data collected
 * during a shift.
 *
 */
public class ShiftState implements Serializable {
    /**
     * Kept fixed so stored files still deserialize after compatible field changes. A changed value
     * makes the stored shift unreadable, and startShift then deletes the file and starts a new
     * shift.
     */
    static final long serialVersionUID = 1;
    public Date shiftStartTime;
    public Date shiftEndTime;
    public int shiftDayNumber;

    public int totalHourwork;
    public int totalUrakat;
    public int totalUrakatNuppi;
    public int totalUrakatKasetti;
    public int totalWait;
    public float factoryAreaBailToMax;
    public float factoryAreaWait;


    public float shiftStartKilometers;
    public boolean shiftActive;         // Onko vuoro aktiivinen vai ei

    public int totalKSTT;
    public boolean odotusOVOtettu;

    public int totalMassDropped;
    public int totalMassTravels;
    public int totalMassWait;

    public float totalBreakTime;

    public Date shiftFirstTripStartTime;
    public float totalShiftNightTime;
    public boolean endOfDayPaid;

    public boolean meterOnOffToggleCharged;

}
