/*
 * Holds price components as public float fields plus preformatted strings. The no-argument methods
 * named after each float render it with two decimals in the default locale, and TotalPrice sums
 * six of them.
 */
package fi.dallatra.ape.pricecalc;

import org.json.JSONObject;

public class PriceBreakdown {
	
	public float CarryPart;
	public float MassPart;
	public float TransitExtra;
	public float HourworkPrice;
	public float NightPrice;
	public float WaitingPrice;
	public String WorkHourPrice;
	public String CarryKmPrice;
	public String KoneLavaRatePrice;
	public String WaitHourPrice;
	public float hourworkContractPrice;
	public String WorkContractHourPrice;
	public String TonnRate;
	public String RateUnit;
	public String RateValue;
	public float CarryHour2Price;
	/**
	 * Separate from the public CarryHour2Price field; getCarryHour2Price and setCarryHour2Price
	 * read and write only this one.
	 */
	private float CarryHourPrice_2;
	public String CarryHourPrice;
	public boolean urakkaPrice = false;
	
	public float getCarryHour2Price() {
		return CarryHourPrice_2;
	}
	
	public void setCarryHour2Price(float price) {
		CarryHourPrice_2  = price;
	}
	
	
	public String CarryPart() {
		return String.format("%.2f", CarryPart);
	}

	public String MassPart() {
		return String.format("%.2f", MassPart);
	}

	public String TransitExtra() {
		return String.format("%.2f", TransitExtra);
	}

	public String HourworkPrice() {
		return String.format("%.2f", HourworkPrice);
	}
	
	public String NightPrice() {
		return String.format("%.2f", NightPrice);
	}
	
	public String WaitingPrice() {
		return String.format("%.2f", WaitingPrice);
	}
	
	/**
	 * hourworkContractPrice is not part of the sum. With HourworkPrice 10.5, WaitingPrice 2,
	 * CarryPart 30.25, MassPart 7.25 and the rest 0, the result is 50.00, or 50,00 where the
	 * default locale uses a comma.
	 */
	public String TotalPrice() {
		float price = HourworkPrice + WaitingPrice + TransitExtra + CarryPart
				+ MassPart + NightPrice;
		return String.format("%.2f", price);
	}
	
	public String WorkContractHourPrice() {
		return String.format("%.2f", hourworkContractPrice);
	}
	
	@Override
	public String toString() {
		String result = TotalPrice() + ";" + HourworkPrice() + ";"
				+ WaitingPrice() + ";" + TransitExtra();
		return result;
	}
	
	public String FullBreakdown = null;
	public JSONObject Json = new JSONObject();
}
