/*
 * Holds a duration as a float number of seconds, with factories, in-place adders, totals,
 * whole-unit parts and text formats all built on that one field. The add methods and Add change
 * this object, and Add returns the same object for chaining rather than a new one. The whole-unit
 * parts and the text formats drop fractional seconds first, while the Total methods keep them.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;

public class TimeSpan implements Serializable {
    static final long serialVersionUID = 1L;
    private float seconds;

    public static TimeSpan FromMinutes(float minutes) {
        return new TimeSpan(minutes * 60);
    }

    public static TimeSpan FromHours(float hours) {
        return new TimeSpan(hours * 3600);
    }

    public static TimeSpan FromSeconds(float seconds) {
        return new TimeSpan(seconds);
    }

    public TimeSpan() {
        seconds = 0;
    }

    public TimeSpan(float seconds) {
        this.seconds = seconds;
    }

    public void addSeconds(float totalSeconds) {
        this.seconds += totalSeconds;
    }

    public void addMinutes(float totalMinutes) {
        this.seconds += totalMinutes * 60;
    }

    public void addHours(float totalHours) {
        this.seconds += totalHours * 3600;
    }

    /**
     * Changes this instance: a.Add(b) leaves b unchanged and returns a itself.
     */
    public TimeSpan Add(TimeSpan ts) {
        this.seconds = seconds + ts.seconds;
        return this;
    }

    public void zero() {
        this.seconds = 0;
    }

    public float TotalSeconds() {
        return seconds;
    }

    public float TotalMinutes() {
        return seconds / 60;
    }

    public float TotalHours() {
        return seconds / 3600;
    }

    public void setTotalSeconds(float seconds) {
        this.seconds = seconds;
    }

    /**
     * The cast applies before the division, so 3725.9 seconds becomes 3725 and gives 1 hour, while
     * Minutes gives 2 and Seconds gives 5.
     */
    public int Hours() {
        return (int) seconds / 3600;
    }

    public int Minutes() {
        return (int) seconds / 60 % 60;
    }

    public int Seconds(){
        return  (int) seconds % 60;
    }

    /**
     * Hours, minutes and seconds are zero-padded, and hours do not wrap at 24; 3725 seconds gives
     * 01:02:05.
     */
    @Override
    public String toString() {
        int s = (int) seconds;
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int seconds = s % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Seconds are dropped, so 3725 gives 1 h 2 min and 125 gives 2 min.
     */
    public String toStringDisplay() {
        int s = (int) seconds;
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int seconds = s % 60;

        if (hours == 0) {
            return String.format("%d min", minutes);
        } else {
            return String.format("%d h %d min", hours, minutes);
        }
    }
    /**
     * Display but without whitespaces.
     */
    public String toStringDisplayNoSpace() {
        int s = (int) seconds;
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int seconds = s % 60;

        if (hours == 0) {
            return String.format("%dmin", minutes);
        } else {
            return String.format("%dh%dmin", hours, minutes);
        }
    }

    /**
     * Same split as toStringDisplay but with seconds kept, so 3725 gives 1 h 2 min 5 s.
     */
    public String toStringDisplayLong() {
        int s = (int) seconds;
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int seconds = s % 60;

        if (hours == 0) {
            return String.format("%d min %d s", minutes, seconds);
        } else {
            return String.format("%d h %d min %d s", hours, minutes, seconds);
        }
    }

    public boolean lessThan(TimeSpan other) {
        return seconds < other.seconds;
    }

    /**
     * Muuntaa kellonajan sekunneiksi.
     * @param hhmmss Esimerkiksi 07:10:00
     * @return Sekunnit kellonajalla.
     */
    public static long HHmmsstoSeconds(String hhmmss) {
        // Needs at least three colon-separated numeric parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException. For
        // example, 07:10:00 gives 7*3600 + 10*60 + 0 = 25800.
        long secs = 0;

        String split[] = hhmmss.split(":");

        secs += Integer.valueOf(split[0]) * 60 * 60;
        secs += Integer.valueOf(split[1]) * 60;
        secs += Integer.valueOf(split[2]);

        return secs;
    }
}
