package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

public class PriceCalculator {


final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

private int AXLE_COUNT, AXLE_COUNT_COMBINATION;

private float MIN_CARGO_LOAD_T, MIN_CARGO_LOAD_KASETTI_T;
/**
 * When true, work hours are not extended by trip time again, so pricing the same trip a second
 * time keeps the accumulated hours unchanged.
 */
public boolean reCalculate;
private PriceList priceList;

public enum PricingMethod {
	Unused,
	Time,
	Distance
}

private StringBuilder bd;

/**
 * Prices one trip part from the loaded price list. Work and wait rates are picked first by vehicle
 * type. Then only the first matching branch below prices the trip, so their order matters. Night,
 * extra and waiting items follow. Throws when no price list is loaded.
 */
private PriceBreakdown getPriceElyEtela(TransportInfo ti, PricingMethod pricingMethod, boolean isReturnPart) throws Exception {
	if(priceList == null)
		throw new Exception("ei hinnastoa ladattuna!");

	BDStart();
	PriceBreakdown totalPrice = new PriceBreakdown();
	
	totalPrice.Json = new JSONObject();

	String sector = ti.Sector;
	// Converts the two cargo values to tonnes, e.g. 12000 + 8000 → 20.0 t.
	float t = (ti.CargoLeftFront+ ti.CargoLeftRear)/ 1000f;
	float yolisaPrice = 0;
	// hourwork rate and waiting rate
	float ttPrice = 0, wtPrice = 0;
	
	// Night time is in seconds and is charged only above 60 s, e.g. 5400 s → 1.5 h × the "Yolisa"
	// rate.
	if(ti.nightTime > 60) {
		yolisaPrice = (ti.nightTime / 3600f) * priceList.GetRate("Yolisa", sector);
	}
	
	if(ti.VehicleType == 2) {
		if(PriceHelper.IsYhdistelma(ti.TravelType)) {
			ttPrice = priceList.GetRate("WorkTimeKS", sector);
		}
		else {
			// Uses the exact axle key if listed, otherwise "2.8" for up to 8 axles and "2.9"
			// above, e.g. 7 axles with no "WorkTime2.7" → "WorkTime2.8".
			ttPrice = priceList.NamedPriceExists("WorkTime2."+AXLE_COUNT_COMBINATION, sector)? priceList.GetRate("WorkTime2."+AXLE_COUNT_COMBINATION, sector):AXLE_COUNT_COMBINATION <= 8 ? priceList.GetRate("WorkTime2.8", sector):priceList.GetRate("WorkTime2.9", sector);
		}
			
		wtPrice = priceList.NamedPriceExists("WaitTime2."+AXLE_COUNT_COMBINATION, sector)? priceList.GetRate("WaitTime2."+AXLE_COUNT_COMBINATION, sector):AXLE_COUNT_COMBINATION <= 8 ?priceList.GetRate("WaitTime2.8", sector):priceList.GetRate("WaitTime2.9", sector);
		
	}
	else if(ti.VehicleType == 1) {
		if(PriceHelper.IsYhdistelma(ti.TravelType)) {
			ttPrice = priceList.GetRate("WorkTimeKS", sector);
		}
		else {
			ttPrice = priceList.GetRate("WorkTime1", sector);
		}
		
		wtPrice = priceList.GetRate("WaitTime1", sector);
		
		
	}
	else {
		if(PriceHelper.IsYhdistelma(ti.TravelType)) {
			ttPrice = priceList.GetRate("WorkTimeKS", sector);
		}
		else {
			// Same fallback by axle count: up to 2 → "0.2", otherwise "0.5".
			ttPrice = priceList.NamedPriceExists("WorkTime0."+AXLE_COUNT, sector)? priceList.GetRate("WorkTime0."+AXLE_COUNT, sector):AXLE_COUNT <= 2 ?priceList.GetRate("WorkTime0.2", sector):priceList.GetRate("WorkTime0.5", sector);
		}
		wtPrice = priceList.NamedPriceExists("WaitTime0."+AXLE_COUNT, sector)? priceList.GetRate("WaitTime0."+AXLE_COUNT, sector):AXLE_COUNT <= 2 ?priceList.GetRate("WaitTime0.2", sector):priceList.GetRate("WaitTime0.5", sector);
	}

	BDPrint("Väli", (int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
	BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
	BDPrint("Tyyppi", getCTT(ti.VehicleType));
	// Checked before every other branch, so a 0x100 trip is priced per km here even for a return
	// part.
	if((ti.TravelType & 0x100) == 256) {
		totalPrice.RateUnit = "€/km";
		float operatorPriceA = 0;
		float rate = 0;
		// If the selected named price is not listed, rate and mass part stay 0.
		if(priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
			rate = priceList.GetRate(ti.SelectedNamedPrice, sector);
			operatorPriceA = rate* ti.te.totalKilometers;
			
		}
		totalPrice.MassPart = operatorPriceA;
		BDPrint("Km-ajo", ApeMath.round2decString(operatorPriceA)+"€ ("+ApeMath.round2decString(rate)+"€/km)");
		
	}
	
	else if((ti.TravelType & 0x40) == 64) {
		// Fixed price per tonne on the actual load, without the guaranteed minimum used in the
		// basic branch.
		float kiinteaPrice = priceList.GetRate(ti.SelectedNamedPrice, sector);
		totalPrice.RateUnit = "€/t";
		totalPrice.RateValue = t+" t";
		totalPrice.TonnRate = ApeMath.round2decString(kiinteaPrice)+" €/t";
		totalPrice.MassPart = kiinteaPrice * t;
		totalPrice.CarryPart = 0;
		BDPrint("KIINTEÄ", totalPrice.TonnRate, ApeMath.round2decString(totalPrice.MassPart)+" €");
		
	}
	// hourwork - all price included in single hourwork price
	else if(PriceHelper.IsTuntityo(ti.TravelType) && !isReturnPart) {
		BDPrint();	
		BDPrint("LOHKO", "Tuntityö €/h");
		
		totalPrice.RateUnit = "€/h";
		// Adds this trip's time to the accumulated work hours, so each non-recalculated call grows
		// them.
		if(!reCalculate)
			ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
		
		if(priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
			// selected named price overrides the hourwork rate
			
			ttPrice = priceList.GetRate(ti.SelectedNamedPrice, sector);
			BDPrint("Muu ajo", ApeMath.round2decString(ttPrice)+" "+totalPrice.RateUnit);
		}
		
		//
		// / HOURWORK PRICE BY AXLE COUNT
		else if(ti.SelectedNamedPrice.equals("WorkTimeH")) {
			if(priceList.NamedPriceExists("WorkTimeH."+AXLE_COUNT, sector))
				ttPrice = priceList.GetRate("WorkTimeH."+AXLE_COUNT, sector);
			else {
				if(AXLE_COUNT <= 2)
					ttPrice = priceList.GetRate("WorkTimeH.2", sector);
				else
					ttPrice = priceList.GetRate("WorkTimeH.4", sector);
			}
		}
		else if(ti.SelectedNamedPrice.equals("WorkTimeV")) {
			if(priceList.NamedPriceExists("WorkTimeV."+AXLE_COUNT, sector))
				ttPrice = priceList.GetRate("WorkTimeV."+AXLE_COUNT, sector);
			else {
				if(AXLE_COUNT <= 2)
					ttPrice = priceList.GetRate("WorkTimeV.2", sector);
				else
					ttPrice = priceList.GetRate("WorkTimeV.4", sector);
			}
		}
		
		
		
		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;

		
		if(totalPrice.HourworkPrice > 0) {
			BDPrint("TT", ApeMath.round2decString(totalPrice.HourworkPrice)+" €");
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}
		totalPrice.Json.put("Tt", ttPrice);
	} 
	
	// travel sector and kilometric charge
	else if((ti.TravelType & 0x100) != 0 && !isReturnPart) {
		BDPrint();
		
		// Distance driven since the last stop.
		float d = ti.te.totalKilometers - ti.te.lastStopKilometers;
		float distancePrice = 0;
		
		// An axle count of 3 with no "KmAjo3" entry matches no case and leaves the rate at 0.
		if(ti.VehicleType == 2)
			distancePrice = priceList.GetRate("KmAjoKas", sector);
		else if(priceList.NamedPriceExists("KmAjo"+AXLE_COUNT, sector))
			distancePrice = priceList.GetRate("KmAjo"+AXLE_COUNT, sector);
		else if(AXLE_COUNT <= 2)
			distancePrice = priceList.GetRate("KmAjo2", sector);
		else if(AXLE_COUNT >= 4)
			distancePrice = priceList.GetRate("KmAjo4", sector);
		
		totalPrice.RateUnit = "€/km";
		totalPrice.RateValue = ApeMath.round1decString(d)+" km";
		totalPrice.MassPart = d * distancePrice;
		totalPrice.TonnRate = ApeMath.round2decString(distancePrice)+" €/km";
		totalPrice.CarryPart = 0;
		BDPrint("KILOMETRIAJO", ApeMath.round2decString(totalPrice.MassPart));
		BDPrint("Matka", totalPrice.RateValue);
		BDPrint("Taksa", totalPrice.TonnRate);
	}
	
	//
	// / SIIRTO part of the trip
	//
	else if(PriceHelper.HasSiirto(ti.TravelType) && isReturnPart) {
		BDPrint();
		int pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
		
		// Subtype 1 is billed by time. Any other subtype is billed per km plus a one-off price.
		if(ti.te.setSiirtoSubType == 1) {
			totalPrice.RateUnit = "€/h";
			
			//
			// / A SIIRTO
			//
			if(!reCalculate)
				ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
			
			BDPrint("LOHKO", "Lyhyt siirto");
			BDPrint("Purku", pudotuksia+" kpl");
		} 
		else {
			totalPrice.RateUnit = "€/km";
			
			//
			// / B SIIRTO: km price plus one-off price
			//
			float kKm = priceList.GetRate("CarryLongKm", sector);
			float kTn = 0;

			// The one-off price applies only outside a KS contract and after at least one loading.
			if(!ti.ChargedKSContract && ti.te.totalKoneLastaukset > 0) {
				kTn = priceList.GetRate("CarryLong", sector);
			}

			

			BDPrint("LOHKO", "Pitkä siirto");
			BDPrint("Purku", pudotuksia+" kpl");
			
			// E.g. 30 km × 2.00 €/km + 50 € one-off → 110 €.
			totalPrice.CarryPart = ti.DistanceS * kKm + kTn;
			BDPrint("SIIRTOAJO", ApeMath.round2decString(totalPrice.CarryPart)+" €");
			if(kTn > 0)
				BDPrint("kertahinta", kTn+" €");
			BDPrint("km-taksa", ApeMath.round1decString(ti.DistanceS)+" x "+ApeMath.round2decString(kKm)+" €/km");
		}
		
		// Transfer time over 59 s is billed at the KS work rate and added to the hourwork price.
		if(ti.WorkHours_secondary.TotalSeconds() > 59) {
			//
			// / SIIRTO TT = KS rate
			//
			float kPrice = priceList.GetRate("WorkTimeKS", sector);
			totalPrice.WorkHourPrice = ApeMath.round2decString(kPrice)+" €/h";
			float ksttPrice = ti.WorkHours_secondary.TotalHours() * kPrice;
			BDPrint("KSTT", ApeMath.round2decString(ksttPrice)+" €");
			BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
			totalPrice.HourworkPrice+= ksttPrice;
			totalPrice.Json.put("Kstt", kPrice);
		}
		
	}
	
	// basic transport charge by load and distance
	else if(!ti.HourworkOnly){
		BDPrint("Kuorma", ApeMath.round2decString(t)+" tn");
		
		if(ti.VehicleType == 2) {
			// Load is raised to the guaranteed minimum, e.g. 6.5 t with a 10 t minimum → 10 t.
			t = Math.max(MIN_CARGO_LOAD_KASETTI_T, t);
			BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T)+" tn");
		}
		else {
			t = Math.max(MIN_CARGO_LOAD_T, t);
			BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T)+" tn");
		}
		
		// Distance is truncated to whole km before the rate lookup, e.g. 42.9 → 42.
		int km = (int)ti.Distance;
		totalPrice.RateUnit = "€/t";
		totalPrice.RateValue = km+" km";
		float massRate = priceList.GetKmRate(km, ti.VehicleType, sector);
		totalPrice.MassPart = t * massRate;
		totalPrice.TonnRate = ApeMath.round2decString(massRate)+" €/t";
		
		BDPrint("Massanajo", ApeMath.round2decString(totalPrice.MassPart)+" €");
		BDPrint("Matka", km+" km");
		BDPrint("Taksa", totalPrice.TonnRate);

		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;

		if(totalPrice.HourworkPrice > 0) {
			BDPrint("TT", ApeMath.round2decString(totalPrice.HourworkPrice)+" €");
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}
		totalPrice.Json.put("Au", massRate);
	}
	// hourwork only
	else {
		totalPrice.RateUnit = "€/h";
		totalPrice.RateValue = "TT";
		
		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;

		
		if(totalPrice.HourworkPrice > 0) {
			BDPrint("TT", ApeMath.round2decString(totalPrice.HourworkPrice));
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}

	}
	
	if(ti.ExtraHourworkMinutes != 0) {
		BDPrint();
		// Shown in the breakdown only, not added to any price field.
		BDPrint("TT pyydetty lisä", ApeMath.round2decString((ti.ExtraHourworkMinutes * ttPrice)/60)+" €");
		BDPrint("Kesto", ti.ExtraHourworkMinutes+" min");
	}

	if(ti.ExtraKilometers != 0) {
		BDPrint();
		BDPrint("Km pyydetty lisä", ti.ExtraKilometers+" km");
	}

	// nightwork price
	if(yolisaPrice > 0) {
		BDPrint("Yölisä", ApeMath.round2decString(yolisaPrice)+" €");
		BDPrint("Kesto", TimeSpan.FromSeconds(ti.nightTime).toStringDisplay());
		BDPrint("Taksa ", ApeMath.round2decString(priceList.GetRate("Yolisa", sector)) +" €/h");

		totalPrice.HourworkPrice+= yolisaPrice;
	}
	
	// list waitinghours
	if(ti.WaitHours.TotalSeconds()>= 60 && !isReturnPart) {
		totalPrice.WaitingPrice = ti.WaitHours.TotalHours() * wtPrice;
		totalPrice.WaitHourPrice = ApeMath.round2decString(wtPrice) + " €/h";
		if(totalPrice.WaitingPrice> 0) {
			BDPrint("ODOTUS", ApeMath.round2decString(totalPrice.WaitingPrice)+" €");
			BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");	
			BDPrint("Taksa", totalPrice.WaitHourPrice);
		}
	}
	// display worktime for hourwork transports
	if(ti.WorkHours.TotalSeconds() >= 60 && !isReturnPart) {
		// Replaces HourworkPrice from work hours, dropping any night or transfer amount added
		// above.
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;
		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		
		if(totalPrice.WaitingPrice > 0) {
			BDPrint("TUNTITYÖ", ApeMath.round2decString(totalPrice.HourworkPrice)+" €");
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}
	}
	totalPrice.FullBreakdown = bd.toString();
	BDStart();
	return totalPrice;

}

}
