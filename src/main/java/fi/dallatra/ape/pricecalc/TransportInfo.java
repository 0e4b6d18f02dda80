/*
 * Holds the inputs and running totals for pricing one transport: distances, trip times, front and
 * rear cargo counts, vehicle and travel types, pricing options, start and end times, and TimeSpan
 * tallies for bail, work and wait hours. It is persisted by Java serialization and through
 * IJSONable. For the JSON form, toJSONObject and fromJSONObject must agree on key names and units,
 * with hours kept as seconds and dates as epoch milliseconds. The static SecondsToHHMMSS formats a
 * seconds count, and toString gives a debug dump.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportInfo implements IJSONable, Serializable {
    /**
     * Fixed stream version for Java serialization; changing it makes previously serialized
     * instances unreadable.
     */
    static final long serialVersionUID = 1l;

    public float Distance;
    public float DistanceS;
    public float TripTimeM;
    public float TripTimeS;
    public int VehicleType;
    public int CargoLeftFront;
    public int CargoLeftRear;
    public int TravelType;
    public String SelectedNamedPrice = "";
    public String TP;
    public float nightTime = 0;
    public boolean lisalava = false;
    public int lavettiTyyppi = 0;
    public boolean meterOnOffExtra = false;
    public boolean meterOnOffExtraCharged = false;
    public boolean TravelTypeExtra;
    public float DistanceFixed = 0;
    public int massTripsTotal = 0; //Kohdepysäkin massa huomioitavat asiat (kpl)
    public int waitTotal = 0; //Kohdepysäkin tunnit (kpl)
    public boolean returningFromTravel = false; //Matka palaa toimipisteeseen
    public int ExtraHourworkMinutes;
    public int ExtraKilometers;
    public boolean HourworkOnly;
    public String worksiteWaitReason = "";


    /**
     * Adds the front and rear cargo counts; negative values are not clamped, so a count below zero
     * lowers the total.
     */
    public int getCargoMass() {
        return CargoLeftFront + CargoLeftRear;
    }

    /**
     * Any count under one, including zero and negative values, counts as empty; isRearEmpty
     * applies the same rule to the rear.
     */
    public boolean isFrontEmpty() {
        return CargoLeftFront < 1;
    }

    public boolean isRearEmpty() {
        return CargoLeftRear < 1;
    }

    // CarryTrip iskun hinta voidaan määritellä euroina / tunti,
    // jos true ajo lasketaan hourwork
    public boolean CarryTripIsTimeBased;

    public boolean ChargedKSContract;

    /**
     * Both times default to the moment of construction and are replaced, not mutated, when loaded
     * from JSON.
     */
    public Date DepartTime = new Date();
    public Date EndTime = new Date();

    public TransportEventData te = new TransportEventData();

    public String Sector = "KY";

    // custom hourlyRate drive-menulle
    public float customDriveTotalPrice;
    public float europerTonPrice; //Hinta per tonni


    /**
     * The hour tallies are created up front, so they are not null by default; fromJSONObject
     * writes into these same instances through setTotalSeconds instead of replacing them.
     */
    public TimeSpan BailHours = new TimeSpan();
    public TimeSpan WorkHours = new TimeSpan();
    public TimeSpan WorkHours_secondary = new TimeSpan();
    public TimeSpan WorkHours_contract = new TimeSpan(); // Contract hours kept separately

    public TimeSpan WaitHours = new TimeSpan();
    public TimeSpan WaitHours_secondary = new TimeSpan();

    public boolean startedAsContract = false;

    //////////////////////////////////////////////////////////////////
    // Support

    @Override
    public String toString() {
        return ToStringDBG();
    }


    /**
     * Builds a multi-line debug text; distances print with two decimals and trip times rounded to
     * whole numbers, while hour tallies print through TimeSpan's own toString. WorkHours_contract
     * and the fields after TravelType are not included.
     */
    public String ToStringDBG() {
        String str = "";

        str += VehicleType + " Sector: " + Sector + "\n";
        str += "  D: " + String.format("%.2f",Distance) + "  Ds: " + String.format("%.2f",DistanceS) + "\n";
        str += "  T: " + String.format("%.0f",TripTimeM) + "  Ts: " + String.format("%.0f",TripTimeS) + "\n";
        str += "  Front: " + CargoLeftFront + "  Rear: " + CargoLeftRear + "\n";
        str += "  Traveltype: " + TravelType + "  SelectedNamedPrice: " + SelectedNamedPrice + "\n";
        str += "  DepartTime: " + DepartTime + "\n";
        str += "  HWorkOnly: " + HourworkOnly + " ChargedKSContract: " + ChargedKSContract + "\n";
        str += "  CarryTripIsTimeBased: " + CarryTripIsTimeBased + "\n";
        str += "TUNNIT:\n";

        str += "  Bail: " + BailHours + " Wait: " + WaitHours + " KSWait: " + WaitHours_secondary + "\n" +
                " Work: " + WorkHours + " KSh: " + WorkHours_secondary + "\n";

        return str;
    }


    /**
     * Drops the fraction and splits the whole seconds, e.g. 3725.9 becomes 3725, giving 3725 /
     * 3600 = 1 hour, 3725 / 60 % 60 = 2 minutes and 3725 % 60 = 5 seconds, printed as 1h2m5s.
     * Under one hour the hour part is left out, so 125 prints 2m5s.
     */
    public static String SecondsToHHMMSS(float time) {
        int hours, minutes, seconds;
        int secs_ttl = (int)time;

        hours = secs_ttl / 3600;
        minutes = secs_ttl / 60 % 60;
        seconds = secs_ttl % 60;

        if (hours == 0) {
            return String.format("%dm%ds", minutes, seconds);
        } else {
            return String.format("%dh%dm%ds", hours, minutes, seconds);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Serializable


    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Hour tallies are stored as total seconds and dates as epoch milliseconds, the forms
        // fromJSONObject reads back; te is nested as its own JSON object.
        JSONObject jo = new JSONObject();

        jo.put("BailHours", BailHours.TotalSeconds());
        jo.put("CargoLeftFront", CargoLeftFront);
        jo.put("CargoLeftRear", CargoLeftRear);
        jo.put("CarryTripIsTimeBased", CarryTripIsTimeBased);
        jo.put("ChargedKSContract", ChargedKSContract);
        jo.put("customDriveTotalPrice", customDriveTotalPrice);
        jo.put("DepartTime", DepartTime.getTime());
        jo.put("Distance", Distance);
        jo.put("DistanceS", DistanceS);
        jo.put("EndTime", EndTime.getTime());
        jo.put("europerTonPrice", europerTonPrice);
        jo.put("ExtraHourworkMinutes", ExtraHourworkMinutes);
        jo.put("ExtraKilometers", ExtraKilometers);
        jo.put("HourworkOnly", HourworkOnly);
        jo.put("Sector", Sector);
        jo.put("SelectedNamedPrice", SelectedNamedPrice);
        jo.put("TP", TP );
        jo.put("TravelType", TravelType);
        jo.put("TripTimeM", TripTimeM);
        jo.put("TripTimeS", TripTimeS);
        jo.put("VehicleType", VehicleType);
        jo.put("WaitHours", WaitHours.TotalSeconds());
        jo.put("WaitHours_secondary", WaitHours_secondary.TotalSeconds());
        jo.put("WorkHours", WorkHours.TotalSeconds());
        jo.put("WorkHours_secondary", WorkHours_secondary.TotalSeconds());
        jo.put("WorkHours_contract", WorkHours_contract.TotalSeconds());
        jo.put("te", te.toJSONObject());

        // Keys from here on are read back with opt calls, so documents lacking them still load.
        jo.put("nightTime", nightTime);
        jo.put("lisalava", lisalava);
        jo.put("lavettiTyyppi", lavettiTyyppi);
        jo.put("meterOnOffExtra", meterOnOffExtra);
        jo.put("TravelTypeExtra", TravelTypeExtra);
        jo.put("DistanceFixed", DistanceFixed);
        jo.put("massTripsTotal", massTripsTotal);
        jo.put("waitTotal", waitTotal);
        jo.put("returningFromTravel", returningFromTravel);
        jo.put("worksiteWaitReason", worksiteWaitReason);
        jo.put("startedAsContract", startedAsContract);

        return jo;
    }

    @Override
    public void fromJSONObject(JSONObject jo) throws JSONException {
        // This block uses get calls, so a missing or mistyped key throws JSONException and stops
        // loading, with the fields assigned before it already changed.
        BailHours.setTotalSeconds((float)jo.getDouble("BailHours"));
        CargoLeftFront = jo.getInt("CargoLeftFront");
        CargoLeftRear = jo.getInt("CargoLeftRear");
        CarryTripIsTimeBased = jo.getBoolean("CarryTripIsTimeBased");
        ChargedKSContract = jo.getBoolean("ChargedKSContract");
        customDriveTotalPrice = (float) jo.getDouble("customDriveTotalPrice");
        DepartTime = new Date(jo.getLong("DepartTime"));
        Distance = (float)jo.getDouble("Distance");
        DistanceS = (float)jo.getDouble("DistanceS");
        EndTime = new Date(jo.getLong("EndTime"));
        europerTonPrice = (float) jo.getDouble("europerTonPrice");
        ExtraHourworkMinutes = jo.getInt("ExtraHourworkMinutes");
        ExtraKilometers = jo.getInt("ExtraKilometers");
        HourworkOnly = jo.getBoolean("HourworkOnly");
        Sector = jo.getString("Sector");
        // SelectedNamedPrice and TP are read optionally, so a missing key does not abort the load.
        SelectedNamedPrice = jo.optString("SelectedNamedPrice");
        TP = jo.optString("TP");
        TravelType = jo.getInt("TravelType");
        TripTimeM = (float)jo.getDouble("TripTimeM");
        TripTimeS = (float)jo.getDouble("TripTimeS");
        VehicleType = jo.getInt("VehicleType");
        WaitHours.setTotalSeconds((float)jo.getDouble("WaitHours"));
        WaitHours_secondary.setTotalSeconds((float)jo.getDouble("WaitHours_secondary"));
        WorkHours.setTotalSeconds((float)jo.getDouble("WorkHours"));
        WorkHours_secondary.setTotalSeconds((float)jo.getDouble("WorkHours_secondary"));
        WorkHours_contract.setTotalSeconds((float)jo.getDouble("WorkHours_contract"));

        // A missing optional key yields 0, false or an empty string; nightTime and DistanceFixed
        // pass their 0 default explicitly.
        nightTime = (float)jo.optDouble("nightTime", 0);
        lisalava = jo.optBoolean("lisalava");
        lavettiTyyppi = jo.optInt("lavettiTyyppi");
        meterOnOffExtra = jo.optBoolean("meterOnOffExtra");
        TravelTypeExtra = jo.optBoolean("TravelTypeExtra");
        DistanceFixed = (float)jo.optDouble("DistanceFixed", 0);
        massTripsTotal = jo.optInt("massTripsTotal");
        waitTotal = jo.optInt("waitTotal");
        returningFromTravel = jo.optBoolean("returningFromTravel");
        worksiteWaitReason = jo.optString("worksiteWaitReason");
        startedAsContract = jo.optBoolean("startedAsContract");

        // The nested te object is read last and is required; it fills the existing te instance
        // rather than a new one.
        te.fromJSONObject(jo.getJSONObject("te"));
    }
}
