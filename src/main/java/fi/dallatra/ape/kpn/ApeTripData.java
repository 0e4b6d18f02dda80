/*
 * Holds one truck trip's times, kilometre readings, durations, customer, worksite and load data,
 * with most values kept twice: once for the front cargo and once in a field ending in Rear
 * (materiaaliIdVaunu is the rear material id). An object is filled by the eight-argument
 * constructor, by fromJSONObject from a JSON object that toJSONObject wrote, or by fromTempStorage
 * from an ApeTempStorage record plus the current session. It leaves as text in one of two XML
 * shapes: rape_travels records (toXml for both cargos, toXmlFrontOnly, toXmlRearOnly) and
 * rape_tempstorages records (combined, front and rear builders). Every method reads and writes the
 * same public fields, and the temp-storage builders also read session info from AppGlobals and the
 * static position in ApeLocationService. Before any XML or JSON output, carType and the start-time
 * fields these methods format or call getTime on must be set.
 */
package fi.dallatra.ape.kpn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.IJSONable;
import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApeTripData implements Serializable, IJSONable {

	//region CONSTANTS

	public int startedFromTempStorage;

    /**
     * When purkuosoiteId equals this value, the three rape_travels builders leave out the
     * travels_stop_location_id element. Any other value is written, including 0, which is what a
     * new object holds because the field is a long that no constructor sets.
     */
    public final static int PURKUOSOITE_CONST_NULL = -1;

    public final static int PURKUOSOITE_CONST_KOHDISTAMATON = 0;

	public final static int STATE_OFFLINE = 0;
	public final static int STATE_VACANT = 1;
	public final static int STATE_LOADING = 2;
	public final static int STATE_WAITING = 3;
	public final static int STATE_DRIVING = 4;
	public final static int STATE_UNLOADING = 5;
	public final static int STATE_BREAK = 6;

	/**
	 * Travel type codes 0 to 2 go into travelType and are written as plain numbers in XML and
	 * JSON. They also index TRAVELTYPE_TEXTS: TRAVELTYPE_TUOTTAVA = 1 selects the second entry,
	 * R.string.contract2.
	 */
	public final static int TRAVELTYPE_VAPAA = 0;
	public final static int TRAVELTYPE_TUOTTAVA = 1;
	public final static int TRAVELTYPE_TUNTITYO = 2;

	/**
	 * Order must follow the TRAVELTYPE_ constants, because the code value is the array index. The
	 * array is static but not final, so the reference itself can be reassigned.
	 */
	public static int[] TRAVELTYPE_TEXTS = {R.string.return_short, R.string.contract2, R.string.hourwork_work};

	//endregion

	//region VARIABLES

	public String cargobookID;
	/**
	 * Rear cargo book id. toXmlRearOnly writes it into the same travels_vaakakirjat_pats_id
	 * element that the other travel builders fill from cargobookID. fromTempStorage turns the
	 * literal text "null" into a Java null here.
	 */
	public String cargobookIDRear;

	/**
	 * Written by the rape_travels builders only. The temp-storage builders take CarId from the
	 * session instead, and fromTempStorage copies that session value back into this field.
	 */
	public int carId;
	/**
	 * Snapshot of CarType.values() that fromJSONObject indexes with the stored ordinal. The
	 * declaration order of CarType is therefore part of the stored JSON format: reordering the
	 * constants maps saved trips to other types.
	 */
	CarType carTypes[] = CarType.values();
	public int driverId;
	/**
	 * Written as travels_yid by the travel builders and stored in JSON. The temp-storage builders
	 * send the session YID instead.
	 */
	public int yid;

	/**
	 * No constructor sets this. toJSONObject stores it as "dd.MM.yyyy HH:mm:ss" text, so
	 * milliseconds are lost: 12:30:45.678 comes back from fromJSONObject as 12:30:45.000. Both
	 * directions use the device's default time zone.
	 */
	public Date tripStartTimeOriginal;
	/**
	 * The eight-argument constructor gives front and rear the same start time, and fromTempStorage
	 * resets both to the moment it runs. Only the rear builders read tripStartTimeRear.
	 */
	public Date tripStartTimeFront;
	public Date tripStartTimeRear;

	/**
	 * The constructor seeds this with the start time. It is not part of the JSON, so
	 * fromJSONObject leaves it untouched.
	 */
	public Date tripEndTime;

	/**
	 * Kilometre reading at the front trip's start. toXml subtracts it from tripEndKilometers for
	 * the total distance, and the temp-storage builders send it times 1000 as travel_start_meters.
	 */
	public float tripStartKilometersFront;
	public float tripStartKilometersRear;
	/**
	 * Seeded with the start reading, so a freshly built trip reports a total distance of 0 until
	 * this is advanced. Not stored in JSON.
	 */
	public float tripEndKilometers;

	/**
	 * Loading start time is shared by both cargos. Durations are longs written unchanged.
	 * Kilometres are floats that the XML builders turn into whole metres by multiplying by 1000
	 * and truncating.
	 */
	public Date loadingStartTime;
	public long loadingDurationFront;
	public long loadingDurationRear;
	public float loadingKilometersFront;
	public float loadingKilometersRear;

	/**
	 * Driving start time is shared by both cargos. The front and rear durations and kilometres are
	 * kept separately but filled from one value by fromTempStorage.
	 */
	public Date drivingStartTime;
	public long drivingDurationFront;
	public long drivingDurationRear;
	public float drivingKilometersFront;
	public float drivingKilometersRear;

	/**
	 * The hourwork durations feed travels_work_time and unload_duration. The unload kilometres
	 * feed the unload_distance elements and are stored in JSON under the keys
	 * hourworkKilometersFront/Rear, so the key names do not match these field names.
	 */
	public Date hourworkStartTime;
	public long hourworkDurationFront;
	public long hourworkDurationRear;
	public float unloadKilometersFront;
	public float unloadKilometersRear;

	/**
	 * One of the TRAVELTYPE_ codes. It is shared by front and rear output.
	 */
	public int travelType;

	/**
	 * Front and rear customer and worksite ids are written by the travel builders. The names
	 * appear only in the temp-storage XML and the JSON, where a null name produces no key.
	 */
	public long customerId;
	public long customerIdRear;
	public String customerName = null;
	public String customerNameRear = null;
	public long tyonumeroId;
	public long tyonumeroIdRear;
	/**
	 * Written only by toXml, as travels_purkupaikkaId, defaulting to 0. It is not stored in JSON.
	 */
	public long purkupaikkaId;
	public String tyonumeroName = null;
	public String tyonumeroNameRear = null;
	/**
	 * The front and rear material ids reach a travel record's unit element only when the matching
	 * mass is above zero; otherwise "0" is sent.
	 */
	public long materiaaliId;
	public long materiaaliIdVaunu;
	/**
	 * The masses are written as double text, so 12.5 becomes "12.5" and zero becomes "0.0".
	 * fromTempStorage sets frontCargo and rearCargo from whether each mass is above zero.
	 */
	public double massAmountFront;
	public double massAmountRear;

	/**
	 * The mass types are written inside CDATA sections. A null type becomes the text "null",
	 * because String.valueOf or StringBuilder.append prints it that way.
	 */
	public String cargomassType = null;
	public String cargomassTypeRear = null;
	
	public String materialNameFront = null;
	public String materialNameRear = null;

	/**
	 * Pause and wait times are floats that only the temp-storage XML and the JSON carry; the text
	 * is for example "0.0". travels_wait_time in the travel XML comes from loadingDurationFront,
	 * not from this field.
	 */
	public float tripPauseTime;
	public float tripWaitTime;
	public float unloadBacksKilometers;

	/**
	 * Compared against PURKUOSOITE_CONST_NULL before the stop location element is written.
	 */
	public long purkuosoiteId;
	public String purkuOsoite = "";
	/**
	 * Null by default. Inside an XML CDATA section a null comment prints as "null". In JSON,
	 * org.json's put drops the key for a null value, and fromJSONObject then keeps the prior value
	 * because its read is guarded by has().
	 */
	public String comment = null;

	/**
	 * The stop coordinates are used only by the rape_travels builders. The temp-storage builders
	 * read the live ApeLocationService.latitude and longitude at call time instead.
	 */
	public float stopLatitude;
	public float stopLongitude;

	/**
	 * Written everywhere as carType.ordinal(), so it must be non-null before any XML or JSON call.
	 * The eight-argument constructor sets NUPPI4; the no-argument constructor leaves it null.
	 */
	public CarType carType;
	public int carAxleCount;
	/**
	 * Extra distance and time. The builders send subKilometers as truncated metres (0.25 becomes
	 * 250) and subTime truncated to an int (12.75 becomes 12).
	 */
	public float subKilometers;
	public float subTime;

	/**
	 * The constructor sets 0.0, and fromJSONObject and fromTempStorage set 1.0. The travel XML
	 * never reads this field and always sends travels_kuormamaara as 1.
	 */
	public double kuormamaara;	

	/**
	 * Stored and restored through JSON. fromTempStorage derives them from the masses.
	 */
	public boolean frontCargo;
	public boolean rearCargo;

	/**
	 * Written only by toXml, as travels_kuormakirja.
	 */
	public int kuormakirja = 0;
	
	/**
	 * Optional. When it is non-null, the three rape_travels builders append a manualInfo block
	 * whose values are HTML-entity encoded.
	 */
	public ManualInfo manualInfo = null;	

	/**
	 * Sent as travels_work_price in double text form (0 becomes "0.0"). It is not stored in JSON
	 * and is not listed by toString.
	 */
	public double workTimePrice = 0;

	//endregion

	//region Functions

	@Override
	public String toString() {
		// Builds a one-line dump for logging. It prints the full carTypes array and calls
		// manualInfo's own toString. Null strings appear as 'null' in quotes.
		return "ApeTripData{" +
				"carTypes=" + Arrays.toString(carTypes) +
				", cargobookID='" + cargobookID + '\'' +
				", cargobookIDRear='" + cargobookIDRear + '\'' +
				", carId=" + carId +
				", driverId=" + driverId +
				", yid=" + yid +
				", tripStartTimeOriginal=" + tripStartTimeOriginal +
				", tripStartTimeFront=" + tripStartTimeFront +
				", tripStartTimeRear=" + tripStartTimeRear +
				", tripEndTime=" + tripEndTime +
				", tripStartKilometersFront=" + tripStartKilometersFront +
				", tripStartKilometersRear=" + tripStartKilometersRear +
				", tripEndKilometers=" + tripEndKilometers +
				", loadingStartTime=" + loadingStartTime +
				", loadingDurationFront=" + loadingDurationFront +
				", loadingDurationRear=" + loadingDurationRear +
				", loadingKilometersFront=" + loadingKilometersFront +
				", loadingKilometersRear=" + loadingKilometersRear +
				", drivingStartTime=" + drivingStartTime +
				", drivingDurationFront=" + drivingDurationFront +
				", drivingDurationRear=" + drivingDurationRear +
				", drivingKilometersFront=" + drivingKilometersFront +
				", drivingKilometersRear=" + drivingKilometersRear +
				", hourworkStartTime=" + hourworkStartTime +
				", hourworkDurationFront=" + hourworkDurationFront +
				", hourworkDurationRear=" + hourworkDurationRear +
				", unloadKilometersFront=" + unloadKilometersFront +
				", unloadKilometersRear=" + unloadKilometersRear +
				", travelType=" + travelType +
				", customerId=" + customerId +
				", customerIdRear=" + customerIdRear +
				", customerName='" + customerName + '\'' +
				", customerNameRear='" + customerNameRear + '\'' +
				", tyonumeroId=" + tyonumeroId +
				", tyonumeroIdRear=" + tyonumeroIdRear +
				", purkupaikkaId=" + purkupaikkaId +
				", tyonumeroName='" + tyonumeroName + '\'' +
				", tyonumeroNameRear='" + tyonumeroNameRear + '\'' +
				", materiaaliId=" + materiaaliId +
				", materiaaliIdVaunu=" + materiaaliIdVaunu +
				", massAmountFront=" + massAmountFront +
				", massAmountRear=" + massAmountRear +
				", cargomassType='" + cargomassType + '\'' +
				", cargomassTypeRear='" + cargomassTypeRear + '\'' +
				", materialNameFront='" + materialNameFront + '\'' +
				", materialNameRear='" + materialNameRear + '\'' +
				", tripPauseTime=" + tripPauseTime +
				", tripWaitTime=" + tripWaitTime +
				", unloadBacksKilometers=" + unloadBacksKilometers +
				", purkuosoiteId=" + purkuosoiteId +
				", purkuOsoite='" + purkuOsoite + '\'' +
				", comment='" + comment + '\'' +
				", stopLatitude=" + stopLatitude +
				", stopLongitude=" + stopLongitude +
				", carType=" + carType +
				", carAxleCount=" + carAxleCount +
				", subKilometers=" + subKilometers +
				", subTime=" + subTime +
				", kuormamaara=" + kuormamaara +
				", frontCargo=" + frontCargo +
				", rearCargo=" + rearCargo +
				", kuormakirja=" + kuormakirja +
				", manualInfo=" + manualInfo +
				", startedFromTempStorage=" + startedFromTempStorage +
                '}';
	}

	/**
	 * Leaves every Date, carType and string at its Java default. fromJSONObject and
	 * fromTempStorage fill most fields, but tripEndTime stays null, and toXml formats it.
	 */
	public ApeTripData() {
	}

	/**
	 * One start time and one kilometre reading seed the front, rear and end values, so every
	 * duration and distance starts at zero. Example: a start reading of 100.0 km gives
	 * totalDistance (100.0 − 100.0) × 1000 = 0 in toXml until tripEndKilometers moves.
	 * tripStartTimeOriginal is not set here, and toJSONObject calls toString on it.
	 */
	public ApeTripData(String cargobookID, String cargobookIDRear, Date tripStartTime, float tripStartKilometers, int carId, int driverId, int yid, int travelType) {
		super();
		this.cargobookID = cargobookID;
		this.cargobookIDRear = cargobookIDRear;

		this.tripStartTimeFront = tripStartTime;
		this.tripStartTimeRear = tripStartTime;
		this.tripEndTime = tripStartTime;
		this.tripStartKilometersFront = tripStartKilometers;
		this.tripStartKilometersRear = tripStartKilometers;
		this.tripEndKilometers = tripStartKilometers;

		// Default vehicle type, so the ordinal() calls in the builders and in toJSONObject have a
		// value.
		this.carType = CarType.NUPPI4;

		this.carId = carId;
		this.driverId = driverId;
		this.yid = yid;

		this.travelType = travelType;

		this.subKilometers = 0.0f;
		this.subTime = 0.0f;
		this.kuormamaara = 0.0;

		this.tripWaitTime = 0;
		this.tripPauseTime = 0;

		startedFromTempStorage = 0;
	}

	/**
	 * Builds one rape_travels record covering both cargos. Ids, customer, worksite and times come
	 * from the front fields, while both masses and both material ids are included. Values are
	 * concatenated as they are: only the mass type and comment sit in CDATA, and only the manual
	 * block is entity-encoded. The element order below is the order the receiver gets.
	 */
	public String toXml() {
		int totalDistance, loadingDistance, drivingDistance, hourWorkDistance;

		// Example: front start at 100.0 km and end at 112.5 km gives (112.5 − 100.0) × 1000 =
		// 12500 metres. Casting to int truncates toward zero, so any fraction of a metre is
		// dropped.
		totalDistance = (int) ((tripEndKilometers - tripStartKilometersFront) * 1000);

		// The phase distances are converted the same way: 0.25 km of loading becomes 250 metres.
		loadingDistance = (int) (loadingKilometersFront * 1000);
		drivingDistance = (int) (drivingKilometersFront * 1000);
		hourWorkDistance = (int) (unloadKilometersFront * 1000);

		StringBuilder sb = new StringBuilder();

		sb.append("<rape_travels>");

		sb.append("<travels_vaakakirjat_pats_id>");
		sb.append(cargobookID);
		sb.append("</travels_vaakakirjat_pats_id>");

		sb.append("<travels_start_time>");
		// The front start time is used even when the rear cargo started at a different time.
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeFront));
		sb.append("</travels_start_time>");

		sb.append("<travels_stop_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripEndTime));
		sb.append("</travels_stop_time>");

		// Sign status 0, origin OMA and own trip 1 are fixed in every rape_travels record built in
		// this class.
		sb.append("<travels_sign_status>0</travels_sign_status>");

		sb.append("<travels_car_id>");
		sb.append(String.valueOf(carId));
		sb.append("</travels_car_id>");

		sb.append("<travels_origin>OMA</travels_origin>");

		// The wait time element carries the loading duration, the trip time element carries the
		// driving duration, and the work time element carries the hourwork duration, all from the
		// front fields.
		sb.append("<travels_wait_time>");
		sb.append(String.valueOf(loadingDurationFront));
		sb.append("</travels_wait_time>");

		sb.append("<travels_trip_time>");
		sb.append(String.valueOf(drivingDurationFront));
		sb.append("</travels_trip_time>");

		sb.append("<travels_work_time>");
		sb.append(String.valueOf(hourworkDurationFront));
		sb.append("</travels_work_time>");

		sb.append("<travels_own_trip>1</travels_own_trip>");

		sb.append("<travels_travel_type>");
		sb.append(String.valueOf(travelType));
		sb.append("</travels_travel_type>");

		sb.append("<travels_drivers_id>");
		sb.append(String.valueOf(driverId));
		sb.append("</travels_drivers_id>");

		sb.append("<travels_trip_distance>");
		sb.append(String.valueOf(totalDistance));
		sb.append("</travels_trip_distance>");

		sb.append("<travels_loading_distance>");
		sb.append(String.valueOf(loadingDistance));
		sb.append("</travels_loading_distance>");

		sb.append("<travels_driving_distance>");
		sb.append(String.valueOf(drivingDistance));
		sb.append("</travels_driving_distance>");

		sb.append("<travels_unload_distance>");
		sb.append(String.valueOf(hourWorkDistance));
		sb.append("</travels_unload_distance>");

		// Both dropped masses are written, rear first and then front.
		sb.append("<travels_dropped_mass_r>");
		sb.append(String.valueOf(massAmountRear));
		sb.append("</travels_dropped_mass_r>");

		sb.append("<travels_dropped_mass_f>");
		sb.append(String.valueOf(massAmountFront));
		sb.append("</travels_dropped_mass_f>");

		// A mass of 0 or less sends unit "0" instead of the material id. For example,
		// massAmountFront 0.0 with materiaaliId 7 still writes 0.
		if(massAmountFront > 0.0) {
			sb.append("<travels_dropped_mass_unit_f>");
			sb.append(String.valueOf(materiaaliId));
			sb.append("</travels_dropped_mass_unit_f>");
		} else {
			sb.append("<travels_dropped_mass_unit_f>");
			sb.append("0");
			sb.append("</travels_dropped_mass_unit_f>");
		}

		if(massAmountRear > 0.0) {
			sb.append("<travels_dropped_mass_unit_r>");
			sb.append(String.valueOf(materiaaliIdVaunu));
			sb.append("</travels_dropped_mass_unit_r>");
		} else {
			sb.append("<travels_dropped_mass_unit_r>");
			sb.append("0");
			sb.append("</travels_dropped_mass_unit_r>");
		}

		// String.valueOf turns a null mass type into the text "null" inside the CDATA.
		sb.append("<travels_mass_type><![CDATA[");
		sb.append(String.valueOf(cargomassType));
		sb.append("]]></travels_mass_type>");

		sb.append("<travels_stop_latitude>");
		sb.append(String.valueOf(stopLatitude));
		sb.append("</travels_stop_latitude>");

		sb.append("<travels_stop_longitude>");
		sb.append(String.valueOf(stopLongitude));
		sb.append("</travels_stop_longitude>");

		sb.append("<travels_comment><![CDATA[");
		sb.append(comment);
		sb.append("]]></travels_comment>");

		sb.append("<travels_car_type>");
		// Sends the enum's position, not its name, so the receiver sees a different number if
		// CarType constants are reordered.
		sb.append(String.valueOf(carType.ordinal()));
		sb.append("</travels_car_type>");

		sb.append("<travels_extra_distance>");
		sb.append(String.valueOf((int) (subKilometers * 1000)));
		sb.append("</travels_extra_distance>");

		sb.append("<travels_extra_work_time>");
		sb.append(String.valueOf((int) subTime));
		sb.append("</travels_extra_work_time>");

		sb.append("<travels_customer>");
		sb.append(String.valueOf(customerId));
		sb.append("</travels_customer>");

		sb.append("<travels_tyonumerot_id>");
		sb.append(String.valueOf(tyonumeroId));
		sb.append("</travels_tyonumerot_id>");

		// kuormakirja no
		sb.append("<travels_kuormakirja>");
		sb.append(String.valueOf(kuormakirja));
		sb.append("</travels_kuormakirja>");

		sb.append("<travels_yid>");
		sb.append(String.valueOf(yid));
		sb.append("</travels_yid>");

		sb.append("<travels_work_price>");
		sb.append(String.valueOf(workTimePrice));
		sb.append("</travels_work_price>");

		// The stop location element is present only when purkuosoiteId is not −1.
		if (purkuosoiteId != PURKUOSOITE_CONST_NULL) {
			sb.append("<travels_stop_location_id>");
			sb.append(String.valueOf(purkuosoiteId));
			sb.append("</travels_stop_location_id>");
		}

		// Always the constant 1, whatever kuormamaara holds.
		sb.append("<travels_kuormamaara>");
		sb.append("1");
		sb.append("</travels_kuormamaara>");

		// The manual block is written only when manualInfo is set. The customer and worksite are
		// entity-encoded and the mass is appended as it is, all without CDATA.
		if(manualInfo!=null){
			sb.append("<manualInfo>");
			sb.append("<manualCustomer>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualCustomer)));
			sb.append("</manualCustomer>");
			sb.append("<manualWorksite>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualWorksite)));
			sb.append("</manualWorksite>");
			sb.append("<manualMass>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualMass)));
			sb.append("</manualMass>");
			sb.append("</manualInfo>");			
		}

		//purkupaikkaid
		sb.append("<travels_purkupaikkaId>");
		// Written unconditionally, so an unset purkupaikkaId is sent as 0.
		sb.append(String.valueOf(purkupaikkaId));
		sb.append("</travels_purkupaikkaId>");

		sb.append("</rape_travels>");
		return sb.toString();
	}

	/**
	 * Builds a rape_tempstorages record carrying both front and rear ids, customers, worksites,
	 * masses and material names. Durations and distances come only from the front fields. Car, yid
	 * and driver come from the current session instead of this object's carId, yid and driverId.
	 * Every Date field it formats must be set first: the original, front and end times and the
	 * driving, loading and hourwork start times.
	 */
	public String toXmlTempStorageFrontAndRear(Context ctx)
	{
		int loadingDistance, drivingDistance, hourWorkDistance;

		loadingDistance = (int) (loadingKilometersFront * 1000);
		drivingDistance = (int) (drivingKilometersFront * 1000);
		hourWorkDistance = (int) (unloadKilometersFront * 1000);

		StringBuilder sb = new StringBuilder();

		sb.append("<rape_tempstorages>");

		sb.append("<vaakakirjat_pats_id>");
		sb.append(cargobookID);
		sb.append("</vaakakirjat_pats_id>");

		sb.append("<vaakakirjat_pats_id_rear>");
		sb.append(cargobookIDRear);
		sb.append("</vaakakirjat_pats_id_rear>");

		sb.append("<car_id>");
		// Each of the three session values calls AppGlobals.Comm with the application context, so
		// a session must be available whenever this builder runs.
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().CarId);
		sb.append("</car_id>");

		sb.append("<yid>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().YID);
		sb.append("</yid>");

		sb.append("<customer_id>");
		sb.append(customerId);
		sb.append("</customer_id>");

		sb.append("<customer_id_rear>");
		sb.append(customerIdRear);
		sb.append("</customer_id_rear>");

		// The names are appended without escaping or CDATA. A null name becomes the text "null".
		sb.append("<customer_name>");
		sb.append(customerName);
		sb.append("</customer_name>");

		sb.append("<customer_name_rear>");
		sb.append(customerNameRear);
		sb.append("</customer_name_rear>");

		sb.append("<driver_id>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().ShortUserId);
		sb.append("</driver_id>");

		sb.append("<worksite_id>");
		sb.append(tyonumeroId);
		sb.append("</worksite_id>");

		sb.append("<worksite_id_rear>");
		sb.append(tyonumeroIdRear);
		sb.append("</worksite_id_rear>");

		sb.append("<worksite_name>");
		sb.append(tyonumeroName);
		sb.append("</worksite_name>");

		sb.append("<worksite_name_rear>");
		sb.append(tyonumeroNameRear);
		sb.append("</worksite_name_rear>");

		sb.append("<comment><![CDATA[");
		sb.append(comment);
		sb.append("]]></comment>");

		sb.append("<mass_amount>");
		// StringBuilder.append(double) writes double text, for example "12.5".
		sb.append(massAmountFront);
		sb.append("</mass_amount>");

		sb.append("<mass_amount_rear>");
		sb.append(massAmountRear);
		sb.append("</mass_amount_rear>");

		sb.append("<mass_id>");
		sb.append(materiaaliId);
		sb.append("</mass_id>");

		sb.append("<mass_id_rear>");
		sb.append(materiaaliIdVaunu);
		sb.append("</mass_id_rear>");

		sb.append("<mass_name>");
		sb.append(materialNameFront);
		sb.append("</mass_name>");

		sb.append("<mass_name_rear>");
		sb.append(materialNameRear);
		sb.append("</mass_name_rear>");

		sb.append("<mass_type><![CDATA[");
		sb.append(cargomassType);
		sb.append("]]></mass_type>");

		sb.append("<mass_type_rear><![CDATA[");
		sb.append(cargomassTypeRear);
		sb.append("]]></mass_type_rear>");

		sb.append("<travel_type>");
		sb.append(travelType);
		sb.append("</travel_type>");

		sb.append("<travel_vehicletype>");
		sb.append(carType.ordinal());
		sb.append("</travel_vehicletype>");

		sb.append("<travel_start_meters>");
		// Float kilometres times 1000 are not cast to int here, so 100.0 km is written as
		// "100000.0", unlike the truncated int distances.
		sb.append(tripStartKilometersFront * 1000);
		sb.append("</travel_start_meters>");

		sb.append("<travel_start_time_original>");
		// The original start time is written next to the current front start time, which
		// fromTempStorage resets when a stored trip is resumed.
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeOriginal));
		sb.append("</travel_start_time_original>");

		sb.append("<travel_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeFront));
		sb.append("</travel_start_time>");

		sb.append("<travel_stop_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripEndTime));
		sb.append("</travel_stop_time>");

		// Float text, for example "0.0" for no pause.
		sb.append("<travel_pause_time>");
		sb.append(tripPauseTime);
		sb.append("</travel_pause_time>");

		sb.append("<travel_wait_time>");
		sb.append(tripWaitTime);
		sb.append("</travel_wait_time>");

		// There is no rear duration or distance in this combined record; the front values stand
		// for both.
		sb.append("<driving_duration>");
		sb.append(drivingDurationFront);
		sb.append("</driving_duration>");

		sb.append("<driving_distance>");
		sb.append(drivingDistance);
		sb.append("</driving_distance>");

		sb.append("<driving_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.drivingStartTime));
		sb.append("</driving_start_time>");

		sb.append("<loading_duration>");
		sb.append(loadingDurationFront);
		sb.append("</loading_duration>");

		sb.append("<loading_distance>");
		sb.append(loadingDistance);
		sb.append("</loading_distance>");

		sb.append("<loading_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.loadingStartTime));
		sb.append("</loading_start_time>");

		sb.append("<unload_duration>");
		sb.append(hourworkDurationFront);
		sb.append("</unload_duration>");

		sb.append("<unload_distance>");
		sb.append(hourWorkDistance);
		sb.append("</unload_distance>");

		sb.append("<unload_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.hourworkStartTime));
		sb.append("</unload_start_time>");

		// Reads the location service's static coordinates at the moment the XML is built, not the
		// stored stop coordinates.
		sb.append("<latitude>");
		sb.append(ApeLocationService.latitude);
		sb.append("</latitude>");

		sb.append("<longitude>");
		sb.append(ApeLocationService.longitude);
		sb.append("</longitude>");

		// The state element carries startedFromTempStorage.
		sb.append("<state>");
		sb.append(startedFromTempStorage);
		sb.append("</state>");

		sb.append("</rape_tempstorages>");

		return sb.toString();
	}

	/**
	 * Front-only variant of the temp-storage record. It carries the same session values, the same
	 * phase times and the same live position, but only the unsuffixed customer, worksite and mass
	 * elements filled from the front fields.
	 */
	public String toXmlTempStorageFront(Context ctx)
	{
		int loadingDistance, drivingDistance, hourWorkDistance;

		loadingDistance = (int) (loadingKilometersFront * 1000);
		drivingDistance = (int) (drivingKilometersFront * 1000);
		hourWorkDistance = (int) (unloadKilometersFront * 1000);

		StringBuilder sb = new StringBuilder();

		sb.append("<rape_tempstorages>");

		sb.append("<vaakakirjat_pats_id>");
		sb.append(cargobookID);
		sb.append("</vaakakirjat_pats_id>");

		sb.append("<car_id>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().CarId);
		sb.append("</car_id>");

		sb.append("<yid>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().YID);
		sb.append("</yid>");

		sb.append("<customer_id>");
		sb.append(customerId);
		sb.append("</customer_id>");

		sb.append("<customer_name>");
		sb.append(customerName);
		sb.append("</customer_name>");

		sb.append("<driver_id>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().ShortUserId);
		sb.append("</driver_id>");

		sb.append("<worksite_id>");
		sb.append(tyonumeroId);
		sb.append("</worksite_id>");

		sb.append("<worksite_name>");
		sb.append(tyonumeroName);
		sb.append("</worksite_name>");

		sb.append("<comment><![CDATA[");
		sb.append(comment);
		sb.append("]]></comment>");

		sb.append("<mass_amount>");
		sb.append(massAmountFront);
		sb.append("</mass_amount>");

		sb.append("<mass_id>");
		sb.append(materiaaliId);
		sb.append("</mass_id>");

		sb.append("<mass_name>");
		sb.append(materialNameFront);
		sb.append("</mass_name>");

		sb.append("<mass_type><![CDATA[");
		sb.append(cargomassType);
		sb.append("]]></mass_type>");

		sb.append("<travel_type>");
		sb.append(travelType);
		sb.append("</travel_type>");

		sb.append("<travel_vehicletype>");
		sb.append(carType.ordinal());
		sb.append("</travel_vehicletype>");

		sb.append("<travel_start_meters>");
		sb.append(tripStartKilometersFront * 1000);
		sb.append("</travel_start_meters>");

		sb.append("<travel_start_time_original>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeOriginal));
		sb.append("</travel_start_time_original>");

		sb.append("<travel_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeFront));
		sb.append("</travel_start_time>");

		sb.append("<travel_stop_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripEndTime));
		sb.append("</travel_stop_time>");

		sb.append("<travel_pause_time>");
		sb.append(tripPauseTime);
		sb.append("</travel_pause_time>");

		sb.append("<travel_wait_time>");
		sb.append(tripWaitTime);
		sb.append("</travel_wait_time>");

		sb.append("<driving_duration>");
		sb.append(drivingDurationFront);
		sb.append("</driving_duration>");

		sb.append("<driving_distance>");
		sb.append(drivingDistance);
		sb.append("</driving_distance>");

		sb.append("<driving_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.drivingStartTime));
		sb.append("</driving_start_time>");

		sb.append("<loading_duration>");
		sb.append(loadingDurationFront);
		sb.append("</loading_duration>");

		sb.append("<loading_distance>");
		sb.append(loadingDistance);
		sb.append("</loading_distance>");

		sb.append("<loading_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.loadingStartTime));
		sb.append("</loading_start_time>");

		sb.append("<unload_duration>");
		sb.append(hourworkDurationFront);
		sb.append("</unload_duration>");

		sb.append("<unload_distance>");
		sb.append(hourWorkDistance);
		sb.append("</unload_distance>");

		sb.append("<unload_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.hourworkStartTime));
		sb.append("</unload_start_time>");

		sb.append("<latitude>");
		sb.append(ApeLocationService.latitude);
		sb.append("</latitude>");

		sb.append("<longitude>");
		sb.append(ApeLocationService.longitude);
		sb.append("</longitude>");

		sb.append("<state>");
		sb.append(startedFromTempStorage);
		sb.append("</state>");

		sb.append("</rape_tempstorages>");

		return sb.toString();
	}

	/**
	 * Rear-only variant of the temp-storage record. Durations and distances come from the rear
	 * fields, and the start meters and start time come from the rear values. The original, end,
	 * driving, loading and hourwork times are the single shared fields. Here the rear material
	 * name is wrapped in CDATA, while the combined builder writes it bare.
	 */
	public String toXmlTempStorageRear(Context ctx)
	{

        int loadingDistance, drivingDistance, hourWorkDistance;

		// Same truncation to whole metres as the front builders, applied to the rear kilometre
		// fields.
		loadingDistance = (int) (loadingKilometersRear * 1000);
		drivingDistance = (int) (drivingKilometersRear * 1000);
		hourWorkDistance = (int) (unloadKilometersRear * 1000);

		StringBuilder sb = new StringBuilder();

		sb.append("<rape_tempstorages>");

		sb.append("<vaakakirjat_pats_id_rear>");
		sb.append(cargobookIDRear);
		sb.append("</vaakakirjat_pats_id_rear>");

		sb.append("<car_id>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().CarId);
		sb.append("</car_id>");

		sb.append("<yid>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().YID);
		sb.append("</yid>");

		sb.append("<customer_id_rear>");
		sb.append(customerIdRear);
		sb.append("</customer_id_rear>");

		sb.append("<customer_name_rear>");
		sb.append(customerNameRear);
		sb.append("</customer_name_rear>");

		sb.append("<driver_id>");
		sb.append(AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().ShortUserId);
		sb.append("</driver_id>");

		sb.append("<worksite_id_rear>");
		sb.append(tyonumeroIdRear);
		sb.append("</worksite_id_rear>");

		sb.append("<worksite_name_rear>");
		sb.append(tyonumeroNameRear);
		sb.append("</worksite_name_rear>");

		sb.append("<comment><![CDATA[");
		sb.append(comment);
		sb.append("]]></comment>");

		sb.append("<mass_amount_rear>");
		sb.append(massAmountRear);
		sb.append("</mass_amount_rear>");

		sb.append("<mass_id_rear>");
		sb.append(materiaaliIdVaunu);
		sb.append("</mass_id_rear>");

		sb.append("<mass_name_rear><![CDATA[");
		sb.append(materialNameRear);
		sb.append("]]></mass_name_rear>");

		sb.append("<mass_type_rear><![CDATA[");
		sb.append(cargomassTypeRear);
		sb.append("]]></mass_type_rear>");

		sb.append("<travel_type>");
		sb.append(travelType);
		sb.append("</travel_type>");

		sb.append("<travel_vehicletype>");
		sb.append(carType.ordinal());
		sb.append("</travel_vehicletype>");

		sb.append("<travel_start_meters>");
		// Example: a rear start of 105.0 km is sent as "105000.0".
		sb.append(tripStartKilometersRear * 1000);
		sb.append("</travel_start_meters>");

		sb.append("<travel_start_time_original>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeOriginal));
		sb.append("</travel_start_time_original>");

		sb.append("<travel_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeRear));
		sb.append("</travel_start_time>");

		sb.append("<travel_stop_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripEndTime));
		sb.append("</travel_stop_time>");

		sb.append("<travel_pause_time>");
		sb.append(tripPauseTime);
		sb.append("</travel_pause_time>");

		sb.append("<travel_wait_time>");
		sb.append(tripWaitTime);
		sb.append("</travel_wait_time>");

		sb.append("<driving_duration>");
		sb.append(drivingDurationRear);
		sb.append("</driving_duration>");

		sb.append("<driving_distance>");
		sb.append(drivingDistance);
		sb.append("</driving_distance>");

		sb.append("<driving_start_time>");
		// Driving, loading and unload start times exist only once per trip, so front and rear
		// records show the same values.
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.drivingStartTime));
		sb.append("</driving_start_time>");

		sb.append("<loading_duration>");
		sb.append(loadingDurationRear);
		sb.append("</loading_duration>");

		sb.append("<loading_distance>");
		sb.append(loadingDistance);
		sb.append("</loading_distance>");

		sb.append("<loading_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.loadingStartTime));
		sb.append("</loading_start_time>");

		sb.append("<unload_duration>");
		sb.append(hourworkDurationRear);
		sb.append("</unload_duration>");

		sb.append("<unload_distance>");
		sb.append(hourWorkDistance);
		sb.append("</unload_distance>");

		sb.append("<unload_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.hourworkStartTime));
		sb.append("</unload_start_time>");

		sb.append("<latitude>");
		sb.append(ApeLocationService.latitude);
		sb.append("</latitude>");

		sb.append("<longitude>");
		sb.append(ApeLocationService.longitude);
		sb.append("</longitude>");

		sb.append("<state>");
		sb.append(startedFromTempStorage);
		sb.append("</state>");

		sb.append("</rape_tempstorages>");

		return sb.toString();
	}

	/**
	 * Builds a rape_travels record for the front cargo alone. Rear mass and rear unit are forced
	 * to "0", and the front values fill the same elements toXml uses. Unlike toXml it writes no
	 * travels_kuormakirja and no travels_purkupaikkaId element.
	 */
	public String toXmlFrontOnly() {

		int totalDistance, loadingDistance, drivingDistance, hourWorkDistance;

		// The total distance is measured from the front start reading, as in toXml.
		totalDistance = (int) ((tripEndKilometers - tripStartKilometersFront) * 1000);

		loadingDistance = (int) (loadingKilometersFront * 1000);
		drivingDistance = (int) (drivingKilometersFront * 1000);
		hourWorkDistance = (int) (unloadKilometersFront * 1000);

		StringBuilder sb = new StringBuilder();

		sb.append("<rape_travels>");

		sb.append("<travels_vaakakirjat_pats_id>");
		sb.append(cargobookID);
		sb.append("</travels_vaakakirjat_pats_id>");

		sb.append("<travels_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeFront));
		sb.append("</travels_start_time>");

		sb.append("<travels_stop_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripEndTime));
		sb.append("</travels_stop_time>");

		sb.append("<travels_sign_status>0</travels_sign_status>");

		sb.append("<travels_car_id>");
		sb.append(String.valueOf(carId));
		sb.append("</travels_car_id>");

		sb.append("<travels_origin>OMA</travels_origin>");

		sb.append("<travels_wait_time>");
		sb.append(String.valueOf(loadingDurationFront));
		sb.append("</travels_wait_time>");

		sb.append("<travels_trip_time>");
		sb.append(String.valueOf(drivingDurationFront));
		sb.append("</travels_trip_time>");

		sb.append("<travels_work_time>");
		sb.append(String.valueOf(hourworkDurationFront));
		sb.append("</travels_work_time>");

		sb.append("<travels_own_trip>1</travels_own_trip>");

		sb.append("<travels_travel_type>");
		sb.append(String.valueOf(travelType));
		sb.append("</travels_travel_type>");

		sb.append("<travels_drivers_id>");
		sb.append(String.valueOf(driverId));
		sb.append("</travels_drivers_id>");

		sb.append("<travels_trip_distance>");
		sb.append(String.valueOf(totalDistance));
		sb.append("</travels_trip_distance>");

		sb.append("<travels_loading_distance>");
		sb.append(String.valueOf(loadingDistance));
		sb.append("</travels_loading_distance>");

		sb.append("<travels_driving_distance>");
		sb.append(String.valueOf(drivingDistance));
		sb.append("</travels_driving_distance>");

		sb.append("<travels_unload_distance>");
		sb.append(String.valueOf(hourWorkDistance));
		sb.append("</travels_unload_distance>");

		// Fixed zero for the rear cargo, whatever massAmountRear holds.
		sb.append("<travels_dropped_mass_r>");
		sb.append("0");
		sb.append("</travels_dropped_mass_r>");

		sb.append("<travels_dropped_mass_f>");
		sb.append(String.valueOf(massAmountFront));
		sb.append("</travels_dropped_mass_f>");
		
		if(massAmountFront > 0.0) {
			sb.append("<travels_dropped_mass_unit_f>");
			sb.append(String.valueOf(materiaaliId));
			sb.append("</travels_dropped_mass_unit_f>");
		} else {
			sb.append("<travels_dropped_mass_unit_f>");
			sb.append("0");
			sb.append("</travels_dropped_mass_unit_f>");
		}

		sb.append("<travels_dropped_mass_unit_r>");
		sb.append("0");
		sb.append("</travels_dropped_mass_unit_r>");

		sb.append("<travels_mass_type><![CDATA[");
		sb.append(String.valueOf(cargomassType));
		sb.append("]]></travels_mass_type>");

		sb.append("<travels_stop_latitude>");
		sb.append(String.valueOf(stopLatitude));
		sb.append("</travels_stop_latitude>");

		sb.append("<travels_stop_longitude>");
		sb.append(String.valueOf(stopLongitude));
		sb.append("</travels_stop_longitude>");

		sb.append("<travels_comment><![CDATA[");
		sb.append(comment);
		sb.append("]]></travels_comment>");

		sb.append("<travels_car_type>");
		sb.append(String.valueOf(carType.ordinal()));
		sb.append("</travels_car_type>");

		sb.append("<travels_extra_distance>");
		sb.append(String.valueOf((int) (subKilometers * 1000)));
		sb.append("</travels_extra_distance>");

		sb.append("<travels_extra_work_time>");
		sb.append(String.valueOf((int) subTime));
		sb.append("</travels_extra_work_time>");

		sb.append("<travels_customer>");
		sb.append(String.valueOf(customerId));
		sb.append("</travels_customer>");

		sb.append("<travels_tyonumerot_id>");
		sb.append(String.valueOf(tyonumeroId));
		sb.append("</travels_tyonumerot_id>");

		sb.append("<travels_yid>");
		sb.append(String.valueOf(yid));
		sb.append("</travels_yid>");

		sb.append("<travels_work_price>");
		sb.append(String.valueOf(workTimePrice));
		sb.append("</travels_work_price>");

		if (purkuosoiteId != PURKUOSOITE_CONST_NULL) {
			sb.append("<travels_stop_location_id>");
			sb.append(String.valueOf(purkuosoiteId));
			sb.append("</travels_stop_location_id>");
		}

		sb.append("<travels_kuormamaara>");
		sb.append("1");
		sb.append("</travels_kuormamaara>");			

		if(manualInfo!=null){
			sb.append("<manualInfo>");
			sb.append("<manualCustomer>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualCustomer)));
			sb.append("</manualCustomer>");
			sb.append("<manualWorksite>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualWorksite)));
			sb.append("</manualWorksite>");
			sb.append("<manualMass>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualMass)));
			sb.append("</manualMass>");
			sb.append("</manualInfo>");			
		}

		sb.append("</rape_travels>");
		return sb.toString();
	}

	/**
	 * Builds a rape_travels record for the rear cargo alone. The rear cargo book id, start time,
	 * kilometres, durations, customer, worksite and mass type fill the same element names the
	 * front record uses. The comment, stop coordinates, extra distance and time, stop location and
	 * work price are shared with the front output.
	 */
	public String toXmlRearOnly() {

		int totalDistance, loadingDistance, drivingDistance, hourWorkDistance;

		// Example: rear start at 105.0 km and end at 112.5 km gives 7500 metres.
		totalDistance = (int) ((tripEndKilometers - tripStartKilometersRear) * 1000);

		loadingDistance = (int) (loadingKilometersRear * 1000);
		drivingDistance = (int) (drivingKilometersRear * 1000);
		hourWorkDistance = (int) (unloadKilometersRear * 1000);

		StringBuilder sb = new StringBuilder();

		sb.append("<rape_travels>");

		sb.append("<travels_vaakakirjat_pats_id>");
		sb.append(cargobookIDRear);
		sb.append("</travels_vaakakirjat_pats_id>");

		sb.append("<travels_start_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripStartTimeRear));
		sb.append("</travels_start_time>");

		sb.append("<travels_stop_time>");
		sb.append(ApeFormat.sqlDateTimeFormat().format(this.tripEndTime));
		sb.append("</travels_stop_time>");

		sb.append("<travels_sign_status>0</travels_sign_status>");

		sb.append("<travels_car_id>");
		sb.append(String.valueOf(carId));
		sb.append("</travels_car_id>");

		sb.append("<travels_origin>OMA</travels_origin>");

		sb.append("<travels_wait_time>");
		sb.append(String.valueOf(loadingDurationRear));
		sb.append("</travels_wait_time>");

		sb.append("<travels_trip_time>");
		sb.append(String.valueOf(drivingDurationRear));
		sb.append("</travels_trip_time>");

		sb.append("<travels_work_time>");
		sb.append(String.valueOf(hourworkDurationRear));
		sb.append("</travels_work_time>");

		sb.append("<travels_own_trip>1</travels_own_trip>");

		sb.append("<travels_travel_type>");
		sb.append(String.valueOf(travelType));
		sb.append("</travels_travel_type>");

		sb.append("<travels_drivers_id>");
		sb.append(String.valueOf(driverId));
		sb.append("</travels_drivers_id>");

		sb.append("<travels_trip_distance>");
		sb.append(String.valueOf(totalDistance));
		sb.append("</travels_trip_distance>");

		sb.append("<travels_loading_distance>");
		sb.append(String.valueOf(loadingDistance));
		sb.append("</travels_loading_distance>");

		sb.append("<travels_driving_distance>");
		sb.append(String.valueOf(drivingDistance));
		sb.append("</travels_driving_distance>");

		sb.append("<travels_unload_distance>");
		sb.append(String.valueOf(hourWorkDistance));
		sb.append("</travels_unload_distance>");

		// The front mass is fixed at 0 and written before the rear mass, the reverse of toXml's
		// order.
		sb.append("<travels_dropped_mass_f>");
		sb.append("0");
		sb.append("</travels_dropped_mass_f>");

		sb.append("<travels_dropped_mass_r>");
		sb.append(String.valueOf(massAmountRear));
		sb.append("</travels_dropped_mass_r>");

		// With a positive rear mass, both the rear and the front unit elements carry
		// materiaaliIdVaunu. Otherwise only the rear unit is written, as "0", and no front unit
		// element appears.
		if (massAmountRear > 0.0) {
			sb.append("<travels_dropped_mass_unit_r>");
			sb.append(String.valueOf(materiaaliIdVaunu));
			sb.append("</travels_dropped_mass_unit_r>");
			sb.append("<travels_dropped_mass_unit_f>");
			sb.append(String.valueOf(materiaaliIdVaunu));
			sb.append("</travels_dropped_mass_unit_f>");			
		} else {
			sb.append("<travels_dropped_mass_unit_r>");
			sb.append("0");
			sb.append("</travels_dropped_mass_unit_r>");
		}

		sb.append("<travels_mass_type><![CDATA[");
		sb.append(String.valueOf(cargomassTypeRear));
		sb.append("]]></travels_mass_type>");

		sb.append("<travels_stop_latitude>");
		sb.append(String.valueOf(stopLatitude));
		sb.append("</travels_stop_latitude>");

		sb.append("<travels_stop_longitude>");
		sb.append(String.valueOf(stopLongitude));
		sb.append("</travels_stop_longitude>");

		sb.append("<travels_comment><![CDATA[");
		sb.append(comment);
		sb.append("]]></travels_comment>");

		sb.append("<travels_car_type>");
		sb.append(String.valueOf(carType.ordinal()));
		sb.append("</travels_car_type>");

		sb.append("<travels_extra_distance>");
		sb.append(String.valueOf((int) (subKilometers * 1000)));
		sb.append("</travels_extra_distance>");

		sb.append("<travels_extra_work_time>");
		sb.append(String.valueOf((int) subTime));
		sb.append("</travels_extra_work_time>");

		sb.append("<travels_customer>");
		sb.append(String.valueOf(customerIdRear));
		sb.append("</travels_customer>");

		sb.append("<travels_tyonumerot_id>");
		sb.append(String.valueOf(tyonumeroIdRear));
		sb.append("</travels_tyonumerot_id>");

		sb.append("<travels_yid>");
		sb.append(String.valueOf(yid));
		sb.append("</travels_yid>");

		sb.append("<travels_work_price>");
		sb.append(String.valueOf(workTimePrice));
		sb.append("</travels_work_price>");

		if (purkuosoiteId != PURKUOSOITE_CONST_NULL) {
			sb.append("<travels_stop_location_id>");
			sb.append(String.valueOf(purkuosoiteId));
			sb.append("</travels_stop_location_id>");
		}

		sb.append("<travels_kuormamaara>");
		sb.append("1");
		sb.append("</travels_kuormamaara>");	

		if(manualInfo!=null){
			sb.append("<manualInfo>");
			sb.append("<manualCustomer>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualCustomer)));
			sb.append("</manualCustomer>");
			sb.append("<manualWorksite>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualWorksite)));
			sb.append("</manualWorksite>");
			sb.append("<manualMass>");
			sb.append(TextUtils.htmlEncode(String.valueOf(manualInfo.manualMass)));
			sb.append("</manualMass>");
			sb.append("</manualInfo>");			
		}

		sb.append("</rape_travels>");
		return sb.toString();
	}

	/**
	 * Serializes the fields needed to rebuild the trip with fromJSONObject; the two methods must
	 * keep the same key names. Dates are stored as epoch milliseconds, except
	 * tripStartTimeOriginal, which is stored as formatted text. End time, end kilometres, stop
	 * data, extra distance and time, purkuosoiteId, purkupaikkaId, kuormakirja, manualInfo and
	 * workTimePrice are not stored.
	 */
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject object = new JSONObject();

		// These strings are added only when non-null, and fromJSONObject reads them only when the
		// key exists, so a null value round-trips as an absent key.
		if (cargobookID != null)
			object.put("cargobookID", cargobookID);
		if (cargobookIDRear != null)
			object.put("cargobookIDRear", cargobookIDRear);

		if (cargomassType != null)
			object.put("cargomassType", cargomassType);
		if (cargomassTypeRear != null)
			object.put("cargomassTypeRear", cargomassTypeRear);

		if (materialNameFront != null)
			object.put("materialNameFront", materialNameFront);
		if (materialNameRear != null)
			object.put("materialNameRear", materialNameRear);

		object.put("carId", carId);
		object.put("carType", carType.ordinal());
		// A null comment, name or worksite name is dropped by org.json's put, which has the same
		// effect as the guarded puts above.
		object.put("comment", comment);
		object.put("customerId", customerId);
		object.put("customerName", customerName);
		object.put("customerIdRear", customerIdRear);
		object.put("customerNameRear", customerNameRear);
		object.put("driverId", driverId);

		object.put("drivingDurationFront", drivingDurationFront);
		object.put("drivingDurationRear", drivingDurationRear);
		// The floats are widened to double, which is exact, so the (float) cast in fromJSONObject
		// restores the same value.
		object.put("drivingKilometersFront", (double)drivingKilometersFront);
		object.put("drivingKilometersRear", (double)drivingKilometersRear);

		// The optional phase start times are written only when set. When the key is absent,
		// fromJSONObject keeps whatever Date the field already had.
		if (drivingStartTime != null) {
			object.put("drivingStartTime", drivingStartTime.getTime());
		}

		object.put("massAmountFront", massAmountFront);
		object.put("massAmountRear", massAmountRear);
		object.put("materiaaliId", materiaaliId);
		object.put("materiaaliIdVaunu", materiaaliIdVaunu);
		object.put("travelType", travelType);
		object.put("tripStartKilometersFront", (double)tripStartKilometersFront);
		object.put("tripStartKilometersRear", (double)tripStartKilometersRear);
		// getTime() requires both start times to be non-null. A NullPointerException here aborts
		// the whole serialization.
		object.put("tripStartTimeFront", tripStartTimeFront.getTime());
		object.put("tripStartTimeRear", tripStartTimeRear.getTime());
		object.put("tyonumeroId", tyonumeroId);
		object.put("tyonumeroName", tyonumeroName);
		object.put("tyonumeroIdRear", tyonumeroIdRear);
		object.put("tyonumeroNameRear", tyonumeroNameRear);
		object.put("yid", yid);

		object.put("hourworkDurationFront", hourworkDurationFront);
		object.put("hourworkDurationRear", hourworkDurationRear);
		if (hourworkStartTime != null) {
			object.put("hourworkStartTime", hourworkStartTime.getTime());
		}
		// The key name says hourwork while the fields are the unload kilometres, and
		// fromJSONObject reads the same keys.
		object.put("hourworkKilometersFront", (double)unloadKilometersFront);
		object.put("hourworkKilometersRear", (double)unloadKilometersRear);

		object.put("loadingDurationFront", loadingDurationFront);
		object.put("loadingDurationRear", loadingDurationRear);
		object.put("loadingKilometersRear", (double)loadingKilometersRear);
		object.put("loadingKilometersFront", (double)loadingKilometersFront);
		if (loadingStartTime != null) {
			object.put("loadingStartTime", loadingStartTime.getTime());
		}
		object.put("tripPauseTime", (double)tripPauseTime);
		object.put("tripWaitTime", (double)tripWaitTime);

		object.put("frontCargo", frontCargo);
		object.put("rearCargo", rearCargo);

		// Logs the original start time and, further down, the finished object at wtf level. The
		// toString call also requires tripStartTimeOriginal to be non-null.
		Log.wtf("AIKA: ", tripStartTimeOriginal.toString());
		Log.wtf("AIKA: ", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(tripStartTimeOriginal));

		// Stored with second precision in the default time zone, in the same pattern that
		// fromJSONObject parses.
		object.put("tripStartTimeOriginal", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(tripStartTimeOriginal));

		object.put("startedFromTempStorage", startedFromTempStorage);

		Log.wtf("AIKA:", object.toString());

		return object;
	}

	@Override
	public void fromJSONObject(JSONObject object) throws JSONException {
        if (object.has("cargobookID"))
			cargobookID = object.getString("cargobookID");
		if (object.has("cargobookIDRear"))
			cargobookIDRear = object.getString("cargobookIDRear");

		if (object.has("cargomassType"))
			cargomassType = object.getString("cargomassType");
		if (object.has("cargomassTypeRear"))
			cargomassTypeRear = object.getString("cargomassTypeRear");

		if (object.has("materialNameFront"))
			materialNameFront = object.getString("materialNameFront");
		if (object.has("materialNameRear"))
			materialNameRear = object.getString("materialNameRear");

		carId = object.getInt("carId");
		// The stored ordinal indexes carTypes directly. A value outside the enum's range throws
		// ArrayIndexOutOfBoundsException rather than JSONException.
		carType = carTypes[ object.getInt("carType")];
		if (object.has("comment"))
			comment = object.getString("comment");
		customerId = object.getLong("customerId");

		if (object.has("customerName"))
			customerName = object.getString("customerName");

		customerIdRear = object.getLong("customerIdRear");

		if (object.has("customerNameRear"))
			customerNameRear = object.getString("customerNameRear");

		driverId = object.getInt("driverId");
		drivingDurationFront = object.getLong("drivingDurationFront");
		drivingDurationRear = object.getLong("drivingDurationRear");
		drivingKilometersFront = (float)object.getDouble("drivingKilometersFront");
		drivingKilometersRear = (float)object.getDouble("drivingKilometersRear");
		if (object.has("drivingStartTime")) {
			drivingStartTime = new Date(object.getLong("drivingStartTime"));
		}
		massAmountFront = object.getDouble("massAmountFront");
		massAmountRear = object.getDouble("massAmountRear");
		materiaaliId = object.getLong("materiaaliId");
		materiaaliIdVaunu = object.getLong("materiaaliIdVaunu");
		travelType = object.getInt("travelType");
		tripStartKilometersFront = (float)object.getDouble("tripStartKilometersFront");
		tripStartKilometersRear = (float)object.getDouble("tripStartKilometersRear");

		// Epoch milliseconds turned back into Dates, matching the getTime() values written by
		// toJSONObject.
		tripStartTimeFront = new Date(object.getLong("tripStartTimeFront"));
		tripStartTimeRear = new Date(object.getLong("tripStartTimeRear"));

		tyonumeroId = object.getLong("tyonumeroId");

		if (object.has("tyonumeroName"))
			tyonumeroName = object.getString("tyonumeroName");

		tyonumeroIdRear = object.getLong("tyonumeroIdRear");

		if (object.has("tyonumeroNameRear"))
			tyonumeroNameRear = object.getString("tyonumeroNameRear");

		yid = object.getInt("yid");

		hourworkDurationFront = object.getLong("hourworkDurationFront");
		hourworkDurationRear = object.getLong("hourworkDurationRear");
		if (object.has("hourworkStartTime")) {
			hourworkStartTime = new Date(object.getLong("hourworkStartTime"));
		}
		// Not stored; every restored trip gets 1.0.
		kuormamaara = 1.0;
		loadingDurationFront = object.getLong("loadingDurationFront");
		loadingDurationRear = object.getLong("loadingDurationRear");
		loadingKilometersRear = (float)object.getDouble("loadingKilometersRear");
		loadingKilometersFront = (float)object.getDouble("loadingKilometersFront");
		// Read from the hourwork key names that toJSONObject writes for the unload kilometres.
		unloadKilometersFront = (float)object.getDouble("hourworkKilometersFront");
		unloadKilometersRear = (float)object.getDouble("hourworkKilometersRear");
		if (object.has("loadingStartTime")) {
			loadingStartTime = new Date(object.getLong("loadingStartTime"));
		}
		tripPauseTime = (float)object.getDouble("tripPauseTime");
		tripWaitTime = (float)object.getDouble("tripWaitTime");

		frontCargo = object.getBoolean("frontCargo");
		rearCargo = object.getBoolean("rearCargo");

		// Any failure here, including a missing key or text not in the "dd.MM.yyyy HH:mm:ss"
		// pattern, is only logged. tripStartTimeOriginal then keeps its prior value, which is null
		// on a fresh object.
		try {
			tripStartTimeOriginal = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(object.getString("tripStartTimeOriginal"));
		}catch (Exception ex){
			Log.d("Time parsing: ",ex.getMessage());
		}
		// optInt returns 0 when the key is missing.
		startedFromTempStorage = object.optInt("startedFromTempStorage", 0);
	}

	/**
	 * Rebuilds a trip from a temp-storage record. Car and driver come from the current session.
	 * Each single duration or distance in the record is copied into both the front and rear
	 * fields, and metres are divided by 1000 to get kilometres. The front and rear start times
	 * restart at the current time, while the original start time comes from the record.
	 */
	public void fromTempStorage(ApeTempStorage tempStorage, Context ctx) throws JSONException {
		// The literal text "null" maps to a Java null. patsId and patsIdRear must themselves be
		// non-null, since equals is called on them.
		if (tempStorage.patsId.equals("null")) {
			cargobookID = null;
		} else {
			cargobookID = tempStorage.patsId;
		}
		if (tempStorage.patsIdRear.equals("null")) {
			cargobookIDRear = null;
		} else {
			cargobookIDRear = tempStorage.patsIdRear;
		}
		cargomassType = tempStorage.massType;
		cargomassTypeRear = tempStorage.massTypeRear;
		materialNameFront = tempStorage.massName;
		materialNameRear = tempStorage.massNameRear;
		carId = AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().CarId;;
		// The stored number indexes CarType.values(); a value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		carType = CarType.values()[tempStorage.carType];
		comment = tempStorage.comment;
		customerId = tempStorage.customerId;
		customerIdRear = tempStorage.customerIdRear;
		customerName = tempStorage.customerName;
		customerNameRear = tempStorage.customerNameRear;
		driverId = AppGlobals.Comm(ctx.getApplicationContext()).getSessionInfo().ShortUserId;
		drivingDurationFront = tempStorage.drivingDuration;
		drivingDurationRear = tempStorage.drivingDuration;
		// Example: a drivingDistance of 2500 metres becomes 2.5 km in both the front and the rear
		// field.
		drivingKilometersFront = tempStorage.drivingDistance/1000.0f;
		drivingKilometersRear = tempStorage.drivingDistance/1000.0f;
		drivingStartTime = tempStorage.drivingStartTime;
		massAmountFront = tempStorage.massAmount;
		massAmountRear = tempStorage.massAmountRear;
		materiaaliId = tempStorage.massId;
		materiaaliIdVaunu = tempStorage.massIdRear;
		travelType = tempStorage.travelType;
		tripStartKilometersFront = tempStorage.travelStartMeters/1000.0f;
		tripStartKilometersRear = tempStorage.travelStartMeters/1000.0f;
		tripStartTimeOriginal = tempStorage.travelStartTimeOriginal;
		// Both start times are set to the moment of the call, so the trip's current leg is timed
		// from the resume.
		tripStartTimeFront = new Date();
		tripStartTimeRear = new Date();

		tyonumeroId = tempStorage.worksiteId;
		tyonumeroIdRear = tempStorage.worksiteIdRear;
		tyonumeroName = tempStorage.worksiteName;
		tyonumeroNameRear = tempStorage.worksiteNameRear;

		hourworkDurationFront = tempStorage.unloadDuration;
		hourworkDurationRear = tempStorage.unloadDuration;
		hourworkStartTime = tempStorage.unloadStartTime;
		// Fixed at 1.0, matching fromJSONObject.
		kuormamaara = 1.0;
		loadingDurationFront = tempStorage.loadingDuration;
		loadingDurationRear = tempStorage.loadingDuration;
		loadingKilometersFront = tempStorage.loadingDistance/1000.0f;
		loadingKilometersRear = tempStorage.loadingDistance/1000.0f;
		unloadKilometersFront = tempStorage.unloadDistance/1000.0f;
		unloadKilometersRear = tempStorage.unloadDistance/1000.0f;

		loadingStartTime = tempStorage.loadingStartTime;
		tripPauseTime = tempStorage.travelPauseTime;
		tripWaitTime = tempStorage.travelWaitTime;

		// A cargo counts as present only for a mass strictly above zero; exactly 0.0 gives false.
		if (massAmountFront > 0.0) {
			frontCargo = true;
		} else {
			frontCargo = false;
		}

		if (massAmountRear > 0.0) {
			rearCargo = true;
		} else {
			rearCargo = false;
		}

	}

	//endregion

}
