/*
 * Accumulates counters, distances, times and flags for one transport trip and keeps a snapshot of
 * some totals taken at the last stop. Stop copies the current load, drop, kilometer and stop
 * totals into the lastStop fields and records the time. CancelStop rolls only the drop count back
 * to that snapshot. The constructor takes a first snapshot, so a new object starts with zero
 * lastStop values and a lastStopTime equal to its creation time. The state can be saved and
 * restored through toJSONObject and fromJSONObject, which use keys equal to the field names, or
 * through Java serialization.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportEventData implements IJSONable, Serializable {
    /**
     * Java serialization checks this value, so changing it makes objects serialized with the old
     * value unreadable.
     */
    static final long serialVersionUID = 2L;
    /** Matkan yhteenlasketut kilomarit. */
    public float totalKilometers;

    public boolean setIsErikoisAjo;
    public boolean setIsHinaus;
    public boolean setIsHiab;
    public boolean setIsPaluuSuunta;

    public float euroTonDiscount;
    public float percentTonDiscount;

    public Date lastStopTime;
    /**
     * Set to the creation time; fromJSONObject replaces it with the stored time.
     */
    public Date tripStartTime = new Date();

    public int totalPysahdykset = 0;

    public int totalKoneLastaukset = 0;
    public int totalKonePudotukset = 0;

    public int totalPurut;

    public float totalKmKoneetOn = 0.0f;
    public float totalKmKoneetOff = 0.0f;

    public float tripTimeKoneetOn = 0;
    public float tripTimeKoneetOff = 0;
    public float tripKmKoneetOn = 0;
    public float tripKmKoneetOff = 0;


    public int totalPaidExtraNostot = 0;

    public float meterToggleKm = 0;
    public float meterToggleTime = 0;
    public boolean lahisiirto = false;
    public float carryReturnKm = 0;

    public float tripTimeCombination = 0;
    public float tripTimeCombinationUnload = 0;
    public float tripKmCombination = 0;

    public int totalPaidStops = 0;

    /** Last stop. */
    public int lastStopPysahdykset;
    /**
     * The lastStop fields are written by Stop and by fromJSONObject. Subtracting one from its
     * total gives the change since the last stop; for example, totalKilometers 42.5 with
     * lastStopKilometers 30 means 12.5 since then.
     */
    public float lastStopKilometers;
    public int lastStopKoneLastaukset;
    public int lastStopKonePudotukset;
    /**
     * Starts at 999999.0 rather than zero. A missing key in fromJSONObject gives NaN instead of
     * this starting value.
     */
    public float lastEmptyKLoadKilometers = 999999.0f;

    public int setSiirtoSubType;

    /**
     * Snapshots four totals only; counters such as totalPurut or the Koneet distances are not
     * copied.
     */
    public void Stop() {
        lastStopTime = new Date();
        lastStopKoneLastaukset = totalKoneLastaukset;
        lastStopKonePudotukset = totalKonePudotukset;
        lastStopKilometers = totalKilometers;
        lastStopPysahdykset = totalPysahdykset;
    }

    /**
     * Restores only totalKonePudotukset. For example, with a snapshot of 3 and a current count of
     * 5, it goes back to 3, while loads, kilometers and lastStopTime keep their current values.
     */
    public void CancelStop() {
        totalKonePudotukset = lastStopKonePudotukset;
    }

    /**
     * Calling Stop here makes the snapshot match the initial totals, which are all zero, and sets
     * lastStopTime so that toJSONObject can call getTime on it.
     */
    public TransportEventData() {
        super();
        Stop();
    }

    @Override
    public String toString() {
        String s = "tripStartTime: " + tripStartTime;
        s += "\n totalKoneLastaukset: " + totalKoneLastaukset;
        s += "\n totalKonePudotukset: " + totalKonePudotukset;
        s += "\n totalKilometers: " + totalKilometers;
        s += "\n totalPysahdykset: " + totalPysahdykset;

        s += "\n lastStopKoneLastaukset: " + lastStopKoneLastaukset;
        s += "\n lastStopKonePudotukset: " + lastStopKonePudotukset;
        s += "\n lastStopKilometers: " + lastStopKilometers;
        s += "\n lastStopPysahdykset: " + lastStopPysahdykset;

        s += "\n lastStopTime: " + lastStopTime;
        s += "\n setIsHinaus: " + setIsHinaus + " setIsErikoisAjo: " + setIsErikoisAjo;

        s += "\n TimeKoneet On: " + tripTimeKoneetOn + " Off: " + tripTimeKoneetOff;
        s += "\n KmKoneet On: " + tripKmKoneetOn + " Off: " + tripKmKoneetOff;

        s += "\n lastEmptyKLoadKilometers: " + lastEmptyKLoadKilometers;
        s += "\n setSiirtoSubType: " + setSiirtoSubType;
        s += "\n totalPurut: " + totalPurut;

        return s;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("euroTonDiscount", euroTonDiscount);
        obj.put("lastEmptyKLoadKilometers", lastEmptyKLoadKilometers);
        obj.put("lastStopKilometers", lastStopKilometers);
        obj.put("lastStopKoneLastaukset", lastStopKoneLastaukset);
        obj.put("lastStopKonePudotukset", lastStopKonePudotukset);
        obj.put("lastStopPysahdykset", lastStopPysahdykset);
        obj.put("lastStopTime", lastStopTime.getTime());
        obj.put("percentTonDiscount", percentTonDiscount);
        obj.put("setIsErikoisAjo", setIsErikoisAjo);
        obj.put("setIsHiab", setIsHiab);
        obj.put("setIsHinaus", setIsHinaus);
        obj.put("setIsPaluuSuunta", setIsPaluuSuunta);
        obj.put("setSiirtoSubType", setSiirtoSubType);
        obj.put("totalKilometers", totalKilometers);
        obj.put("totalKoneLastaukset", totalKoneLastaukset);
        obj.put("totalKonePudotukset", totalKonePudotukset);
        obj.put("totalPysahdykset", totalPysahdykset);
        obj.put("tripKmKoneetOff", tripKmKoneetOff);
        obj.put("tripKmKoneetOn", tripKmKoneetOn);
        obj.put("tripStartTime", tripStartTime.getTime());
        obj.put("tripTimeKoneetOff", tripTimeKoneetOff);
        obj.put("tripTimeKoneetOn", tripTimeKoneetOn);
        obj.put("totalPurut", totalPurut);
        obj.put("totalKmKoneetOn", totalKmKoneetOn);
        obj.put("totalKmKoneetOff", totalKmKoneetOff);
        obj.put("totalPaidExtraNostot", totalPaidExtraNostot);

        obj.put("meterToggleKm", meterToggleKm);
        obj.put("meterToggleTime", meterToggleTime);
        obj.put("lahisiirto", lahisiirto);
        obj.put("carryReturnKm", carryReturnKm);
        obj.put("totalPaidStops", totalPaidStops);
        obj.put("tripKmCombination", tripKmCombination);
        obj.put("tripTimeCombination", tripTimeCombination);
        obj.put("tripTimeCombinationUnload", tripTimeCombinationUnload);

        return obj;
    }

    @Override
    public void fromJSONObject(JSONObject object) throws JSONException {
        // Every field is overwritten, including those whose keys are missing. A missing key gives
        // NaN for optDouble reads without a default, 0 for optInt reads and false for optBoolean reads, and a
        // missing time gives the epoch date.
        euroTonDiscount = (float) object.optDouble("euroTonDiscount");
        lastEmptyKLoadKilometers = (float) object.optDouble("lastEmptyKLoadKilometers");
        lastStopKilometers = (float) object.optDouble("lastStopKilometers");
        lastStopKoneLastaukset = object.optInt("lastStopKoneLastaukset");
        lastStopKonePudotukset = object.optInt("lastStopKonePudotukset");
        lastStopPysahdykset = object.optInt("lastStopPysahdykset");
        lastStopTime = new Date(object.optLong("lastStopTime"));
        percentTonDiscount = (float) object.optDouble("percentTonDiscount");
        setIsErikoisAjo = object.optBoolean("setIsErikoisAjo");
        setIsHiab = object.optBoolean("setIsHiab");
        setIsHinaus = object.optBoolean("setIsHinaus");
        setIsPaluuSuunta = object.optBoolean("setIsPaluuSuunta");
        setSiirtoSubType = object.optInt("setSiirtoSubType");
        totalKilometers = (float) object.optDouble("totalKilometers");
        totalKoneLastaukset = object.optInt("totalKoneLastaukset");
        totalKonePudotukset = object.optInt("totalKonePudotukset");
        totalPysahdykset = object.optInt("totalPysahdykset");
        tripKmKoneetOff = (float) object.optDouble("tripKmKoneetOff");
        tripKmKoneetOn = (float) object.optDouble("tripKmKoneetOn");
        tripStartTime = new Date(object.optLong("tripStartTime"));
        tripTimeKoneetOff = (float) object.optDouble("tripTimeKoneetOff");
        tripTimeKoneetOn = (float) object.optDouble("tripTimeKoneetOn");
        totalPurut = object.optInt("totalPurut");
        // Only five float reads have an explicit default of 0: totalKmKoneetOn, totalKmKoneetOff
        // and the three Combination values. The other float reads turn a missing key into NaN,
        // which then carries into any arithmetic that uses that field.
        totalKmKoneetOn = (float) object.optDouble("totalKmKoneetOn", 0);
        totalKmKoneetOff = (float) object.optDouble("totalKmKoneetOff", 0);
        totalPaidExtraNostot = object.optInt("totalPaidExtraNostot");
        meterToggleKm = (float) object.optDouble("meterToggleKm");
        meterToggleTime = (float) object.optDouble("meterToggleTime");
        lahisiirto = object.optBoolean("lahisiirto");
        carryReturnKm = (float) object.optDouble("carryReturnKm");
        totalPaidStops = object.optInt("totalPaidStops");
        tripKmCombination = (float) object.optDouble("tripKmCombination", 0);
        tripTimeCombination = (float) object.optDouble("tripTimeCombination", 0);
        tripTimeCombinationUnload = (float) object.optDouble("tripTimeCombinationUnload", 0);
    }

}
