/*
 * Holds one trip record as public mutable fields: ids plus customer, worksite and mass data, most
 * in a plain and a Rear variant, followed by travel, driving, loading and unloading times and
 * distances, a position and type codes. The single constructor copies its 43 arguments into the
 * fields of the same names, in declaration order, and toString prints them. Nothing here checks or
 * derives values, so keeping them consistent is up to the callers.
 */
package fi.dallatra.ape.kpn;

import java.util.Date;

public class ApeTempStorage {
	public int id;
	public String patsId;
	/**
	 * Each ...Rear field has the same type as its unsuffixed partner, and the constructor takes
	 * each pair as adjacent arguments.
	 */
	public String patsIdRear;
	public int carId;
	public int customerId;
	public int customerIdRear;
	public String customerName;
	public String customerNameRear;
	public int driverId;
	public int worksiteId;
	public int worksiteIdRear;
	public String worksiteName;
	public String worksiteNameRear;
	public String comment;
	/**
	 * Mass amounts are primitive doubles, so an unset amount is 0.0, never null.
	 */
	public double massAmount;
	public double massAmountRear;
	public int massId;
	public int massIdRear;
	public String massName;
	public String massNameRear;
	public String massType;
	public String massTypeRear;
	
	/**
	 * This is an int, while the distances below are long.
	 */
	public int travelStartMeters;
	/**
	 * The original and current start times are separate arguments; the constructor does not derive
	 * one from the other.
	 */
	public Date travelStartTimeOriginal;
	public Date travelStartTime;
	public Date travelStopTime;
	
	public long travelPauseTime;
	public long travelWaitTime;
	
	/**
	 * Driving, loading and unloading each have a duration and a distance, passed in that order.
	 * Driving and loading also have a start Date right after them. unloadStartTime is declared
	 * below locationAddress but is still passed directly after unloadDistance.
	 */
	public long drivingDuration;
	public long drivingDistance;
	public Date drivingStartTime;
	public long loadingDuration;
	public long loadingDistance;
	public Date loadingStartTime;
	public long unloadDuration;
	public long unloadDistance;
	
	/**
	 * Not a constructor parameter, so it keeps the "?" placeholder until code assigns it directly.
	 */
	public String locationAddress = "?";
	
	public Date unloadStartTime;
	/**
	 * Boxed Double, so a missing position can be null; unboxing a null in arithmetic throws
	 * NullPointerException.
	 */
	public Double latitude;
	public Double longitude;
	public int tyonumero;
	public int tyonumeroRear;
	
	public int travelType;
	
	public int carType;

	/**
	 * Arguments are positional, and many neighbours share a type (carId, customerId and
	 * customerIdRear are all int; three Dates in a row), so a swapped pair still compiles. Dates
	 * and Doubles are stored by reference, so later changes to a caller's Date object show up
	 * here.
	 */
	public ApeTempStorage(int id, 
			  String patsId, 
			  String patsIdRear,
			  int carId, 
			  int customerId, 
			  int customerIdRear, 
			  String customerName, 
			  String customerNameRear,
			  int driverId, 
			  int worksiteId, 
			  int worksiteIdRear,
			  String worksiteName,
			  String worksiteNameRear,
			  String comment, 
			  double massAmount,
			  double massAmountRear,
			  int massId, 
			  int massIdRear, 
			  String massName,
			  String massNameRear,
			  String massType,
			  String massTypeRear,
			  int travelStartMeters, 
			  Date travelStartTimeOriginal, 
			  Date travelStartTime, 
			  Date travelStopTime, 
			  long travelPauseTime, 
			  long travelWaitTime, 
			  long drivingDuration, 
			  long drivingDistance,
			  Date drivingStartTime, 
			  long loadingDuration, 
			  long loadingDistance, 
			  Date loadingStartTime, 
			  long unloadDuration, 
			  long unloadDistance, 
			  Date unloadStartTime, 
			  Double latitude, 
			  Double longitude, 
			  int tyonumero, 
			  int tyonumeroRear, 
			  int travelType,
			  int carType) 
			{
		this.id = id;
		this.patsId = patsId;
		this.patsIdRear = patsIdRear;
		this.carId = carId;
		this.customerId = customerId;
		this.customerIdRear = customerIdRear;
		this.customerName = customerName;
		this.customerNameRear = customerNameRear;
		this.driverId = driverId;
		this.worksiteId = worksiteId;
		this.worksiteIdRear = worksiteIdRear;
		this.worksiteName = worksiteName;
		this.worksiteNameRear = worksiteNameRear;
		this.comment = comment;
		this.massAmount = massAmount;
		this.massAmountRear = massAmountRear;
		this.massId = massId;
		this.massIdRear = massIdRear;
		this.massName = massName;
		this.massNameRear = massNameRear;
		this.massType = massType;
		this.massTypeRear = massTypeRear;
		this.travelStartMeters = travelStartMeters;
		this.travelStartTimeOriginal = travelStartTimeOriginal;
		this.travelStartTime = travelStartTime;
		this.travelStopTime = travelStopTime;
		this.travelPauseTime =travelPauseTime;
		this.travelWaitTime = travelWaitTime;
		this.drivingDuration = drivingDuration;
		this.drivingDistance = drivingDistance;
		this.drivingStartTime = drivingStartTime;
		this.loadingDuration = loadingDuration;
		this.loadingDistance = loadingDistance;
		this.loadingStartTime = loadingStartTime;
		this.unloadDuration = unloadDuration;
		this.unloadDistance = unloadDistance;
		this.unloadStartTime = unloadStartTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.tyonumero = tyonumero;
		this.tyonumeroRear = tyonumeroRear;
		this.travelType = travelType;
		this.carType = carType;
	}
	
	/**
	 * Prints every constructor field in declaration order; locationAddress is left out.
	 */
	@Override
	public String toString() {
		return "ApeTempStorage{" +
				"id=" + id +
				", patsId='" + patsId + '\'' +
				", patsIdRear='" + patsIdRear + '\'' +
				", carId=" + carId +
				", customerId=" + customerId +
				", customerIdRear=" + customerIdRear +
				", customerName='" + customerName + '\'' +
				", customerNameRear='" + customerNameRear + '\'' +
				", driverId=" + driverId +
				", worksiteId=" + worksiteId +
				", worksiteIdRear=" + worksiteIdRear +
				", worksiteName='" + worksiteName + '\'' +
				", worksiteNameRear='" + worksiteNameRear + '\'' +
				", comment='" + comment + '\'' +
				", massAmount=" + massAmount +
				", massAmountRear=" + massAmountRear +
				", massId=" + massId +
				", massIdRear=" + massIdRear +
				", massName='" + massName + '\'' +
				", massNameRear='" + massNameRear + '\'' +
				", massType='" + massType + '\'' +
				", massTypeRear='" + massTypeRear + '\'' +
				", travelStartMeters=" + travelStartMeters +
				", travelStartTimeOriginal=" + travelStartTimeOriginal +
				", travelStartTime=" + travelStartTime +
				", travelStopTime=" + travelStopTime +
				", travelPauseTime=" + travelPauseTime +
				", travelWaitTime=" + travelWaitTime +
				", drivingDuration=" + drivingDuration +
				", drivingDistance=" + drivingDistance +
				", drivingStartTime=" + drivingStartTime +
				", loadingDuration=" + loadingDuration +
				", loadingDistance=" + loadingDistance +
				", loadingStartTime=" + loadingStartTime +
				", unloadDuration=" + unloadDuration +
				", unloadDistance=" + unloadDistance +
				", unloadStartTime=" + unloadStartTime +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", tyonumero=" + tyonumero +
				", tyonumeroRear=" + tyonumeroRear +
				", travelType=" + travelType +
				", carType=" + carType +
				'}';
	}
}
