/*
 * Shared date formatters and number and duration formatting helpers. Each date accessor returns
 * the same static instance every time. sdf3 and sdf4 use Locale.US for SQL-style text, while the
 * others use the default locale. The number formats are created anew on each call.
 */
package fi.dallatra.ape.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApeFormat {

    public static SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");
    public static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdf5 = new SimpleDateFormat("HH:mm");

    /**
     * Two fixed decimals with DecimalFormat's default half-even rounding, e.g. 3.456 → "3.46", 0.5
     * → "0.50".
     */
    public static NumberFormat moneyFormat() {
        return new DecimalFormat("0.00");
    }

    /**
     * One decimal plus a quoted literal suffix, e.g. 12.34 → "12.3 km".
     */
    public static NumberFormat kilometerFormat() {
        return new DecimalFormat("0.0 'km'");
    }

    public static SimpleDateFormat dateTimeFormat() {
        return sdf1;
    }

    public static SimpleDateFormat dateFormat() {
        return sdf2;
    }

    public static SimpleDateFormat sqlDateTimeFormat() {
        return sdf3;
    }

    public static SimpleDateFormat sqlDateFormat() {
        return sdf4;
    }

    public static SimpleDateFormat clockFormat() {
        return sdf5;
    }


    /**
     * Fractions are truncated and minutes are not capped: 125.7 → "2 min 5 s", 3700 → "61 min 40
     * s".
     */
    public static String secondsToMMSS(float seconds) {
        int secondsI = (int)seconds;
        final int minutes = secondsI / 60;
        secondsI -= minutes * 60;
        return String.format("%d min %d s", minutes, secondsI);
    }


    /**
     * The sign is printed once and both parts come from the absolute value: -3720 → hours 1,
     * minutes (3720-3600)/60 = 2 → "-01:02". Seconds are dropped.
     */
    public static String secondsToHHMM(float seconds) {
        final int hours = Math.abs((int)seconds / 3600);
        final int minutes = (int) (Math.abs(seconds) - hours * 3600) / 60;
        return (seconds<0 ? "-":"") + String.format("%02d", hours)+":"+String.format("%02d", minutes);
    }

    /**
     * Hours are removed first, then minutes: 3725.9 → 1 h, 125.9 left → 2 min, 5.9 left → 5,
     * giving "01:02:05". Hours do not wrap at 24.
     */
    public static String secondsToHHMMSS(float seconds) {

        final int hours = (int) seconds / 3600;
        seconds = seconds - hours * 3600;
        final int minutes = (int) seconds / 60;
        seconds = seconds - minutes * 60;
        final int secondsF = (int) seconds;

        return String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", secondsF);
    }

    /**
     * 90061 → 1 day, then (90061-86400)/3600 = 1 hour → "1d 1h"; leftover minutes are dropped.
     */
    public static String secondsToDDHH(long seconds) {
        final int days = (int) seconds / (86400);
        final int hours = (int) (seconds - (86400 * days)) / 3600;
        return days+"d "+hours+"h";
    }
    
    /**
     * Wraps the text in a CDATA section unchanged; a null argument becomes the text "null".
     */
    public static String escapeXml(String comment) {
        return "<![CDATA["+comment+"]]>";
    }
    
    
}
