package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

// Price calculations for the Mikkeli and Swedish price lists and the breakdown text they build.
public class PriceCalculator {

	/**
	 * SimpleDateFormat is not thread-safe, so one calculator instance must not format times from
	 * several threads at once.
	 */
	final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
	private int AXLE_COUNT;
	private int AXLE_COUNT_COMBINATION;
	private float MIN_CARGO_LOAD_T;
	private float MIN_CARGO_LOAD_KASETTI_T;
	public boolean reCalculate;
	private PriceList priceList;
	// Breakdown text collected by BDStart/BDPrint
	private StringBuilder bd;

	public enum PricingMethod {
		Unused,
		Time,
		Distance
	}
	 
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MIKKELI
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	// Hinnoittelu Mikkeli
	private PriceBreakdown getPriceMikkeli(TransportInfo ti, PricingMethod pricingMethod, boolean isSiirtoOnlyPart) throws Exception {
		
		// Fails before the breakdown buffer is touched, so a missing price list leaves no partial
		// text behind.
		if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");
		
		BDStart();
		int vehicleType = ti.VehicleType;
		PriceBreakdown pb = new PriceBreakdown();
		
		pb.Json = new JSONObject();
		
		String sector;
		if (!ti.Sector.equals("SU") && !ti.Sector.equals("SU2"))
			sector = ti.Sector;
		else
			sector = ti.Sector;
		
		float workTimePrice = 0;
		
		// Converts the two cargo readings to tonnes; for example, 12000 + 8000 gives 20.0 t.
		float cargoTotal = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;
		
		if (vehicleType == 2) {
			workTimePrice = priceList.GetRate("WorkTimeKas", sector);
		} else if (vehicleType == 1) {
			workTimePrice = priceList.GetRate("WorkTimePP", sector);
		} else {
			// akselimäärän mukaan
			if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, sector))
				workTimePrice = priceList.GetRate("WorkTime" + AXLE_COUNT, sector);
			else if (AXLE_COUNT > 5)
				workTimePrice = priceList.GetRate("WorkTime5", sector);
			else if (AXLE_COUNT < 3)
				workTimePrice = priceList.GetRate("WorkTime3", sector);
		}
		
		// The guaranteed minimum load applies only above 0.1 t, so an empty or near-empty trip
		// keeps its real weight.
		if (cargoTotal > 0.1F) {
			BDPrint("Kuorma", ApeMath.round2decString(cargoTotal) + " tn");
			if (vehicleType == 2) {
				// Vehicle type 2 uses its own guaranteed minimum; all other types use
				// MIN_CARGO_LOAD_T.
				cargoTotal = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTotal);
				BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
			} else {
				cargoTotal = Math.max(MIN_CARGO_LOAD_T, cargoTotal);
				BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
			}
		}
		
		// The int casts truncate the kilometre readings rather than round them.
		BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
		BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
		BDPrint("Tyyppi", getCTT(vehicleType));
		
		// Tuntityön taksa; odotus lasketaan aina perustaksalla
		float hourworkRate = workTimePrice;
		
		boolean isYhdistelma = PriceHelper.IsYhdistelma(ti.TravelType);
		// kuljetukset
		if (isYhdistelma) {			
			BDPrint("", "SIIRTOAJO + MASSA");
			BDPrint("LOHKO", "Tuntityö €/h");	
			
			pb.RateUnit = "€/h";
			
			// Trip time is added only on the first calculation, so a recalculation does not count
			// the same trip twice.
			if (!reCalculate)
				ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeM));

			// Hour work is priced only once at least one full minute has built up.
			if (ti.WorkHours_secondary.TotalSeconds() > 59) {
				
				float yhdPrice = priceList.GetRate("WorkTimeYhd", sector);
				
				pb.WorkHourPrice = ApeMath.round2decString(yhdPrice) + " €/h";
				
				// For example, 1.5 h at 80 €/h adds 120.00 € to the carry part.
				float pts = ti.WorkHours_secondary.TotalHours() * yhdPrice;
				BDPrint("TT", ApeMath.round2decString(pts) + " €");
				BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
				BDPrint("Taksa", pb.WorkHourPrice);
				
				pb.CarryPart = pb.CarryPart +  pts;
				
				pb.Json.put("Kstt", yhdPrice);
			}	
		} else if (PriceHelper.IsTuntityo(ti.TravelType) && !isSiirtoOnlyPart) {
			BDPrint("LOHKO", "Tuntityö €/h");
			pb.RateUnit = "€/h";
			
			// Tuntityö
			if (!reCalculate)	
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
			
			// A named price that exists replaces the hour-work rate for TT, but waiting still uses
			// workTimePrice.
			if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
				hourworkRate = priceList.GetRate(ti.SelectedNamedPrice, sector);
				BDPrint("Muu ajo", ApeMath.round2decString(hourworkRate) + " " + pb.RateUnit);
			}
			
		} else if(PriceHelper.IsSiirtoOnly(ti.TravelType) && isSiirtoOnlyPart){
			// Siirtoajo
			
			int pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
			
			if (ti.te.setSiirtoSubType == 1) {
				
				pb.RateUnit = "€/h";
				
				if (!reCalculate) {
					ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
				}
				
				BDPrint("LOHKO", "Siirtoajo tuntityö");
				BDPrint("Purku", (pudotuksia) + " kpl");
				
			} else {
				
				pb.RateUnit = "€/km";
				
				if (sector.equals("SU"))
					BDPrint("LOHKO", "Siirtoajo urakka");
				else
					BDPrint("LOHKO", "Siirtourakka+massa");
							
				BDPrint("Purku", pudotuksia + " kpl");
				BDPrint("Matka", (int) ti.DistanceS + " km");
				
				// The second argument is the drop count minus one, capped at 2: one drop gives 0,
				// two give 1, three or more give 2.
				pb.CarryPart = priceList.GetKmRate((int) ti.DistanceS, Math.min(pudotuksia - 1, 2), sector);
				
				BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");		
			}
			
			if (ti.WorkHours_secondary.TotalSeconds() > 59) {
				float siirtoPrice = priceList.GetRate("SiirtoajoTT", sector); 
				
				pb.WorkHourPrice = ApeMath.round2decString(siirtoPrice) + " €/h";
				
				float hourPrice = ti.WorkHours_secondary.TotalHours() * siirtoPrice;
				BDPrint("KSTT", ApeMath.round2decString(hourPrice) + " €");
				BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
				BDPrint("Taksa", pb.WorkHourPrice);

				// Hour work is added on top of any per-km price already in CarryPart.
				pb.CarryPart = pb.CarryPart +  hourPrice;
				
				pb.Json.put("Kstt", siirtoPrice);
			}	
		} 
		else {
			if (!ti.HourworkOnly) {
				// Massanajoa
				int dist = (int) ti.Distance;
				
				pb.RateUnit = "€/t";
				pb.RateValue = dist + " km";
				
				// The kilometre rate is per tonne, so MassPart is the rate times the guaranteed
				// tonnage; for example, 20 t × 3.50 = 70.00 €.
				float travelPrice = priceList.GetKmRate(dist, vehicleType, sector);
				pb.MassPart = cargoTotal * travelPrice;
				pb.TonnRate = ApeMath.round2decString(travelPrice) + " €/t";
				
				BDPrint("Massanajo", ApeMath.round2decString(pb.MassPart) + " €");
				BDPrint("Matka", dist + " km");
				BDPrint("Massa", ApeMath.round2decString(cargoTotal) + " t");
				BDPrint("Taksa", pb.TonnRate);
				
				pb.Json.put("Au", travelPrice);
						
			} else {
				pb.RateUnit = "€/h";
				pb.RateValue = "TT";
				if (!reCalculate)
					ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
			}
		}
		
		if (ti.ExtraHourworkMinutes != 0) {
			BDPrint();
			// This extra is only printed; none of pb's price fields changes here. For example, 30
			// min at 80 €/h shows 40.00 €.
			BDPrint("TT pyydetty lisä", ApeMath.round2decString(ti.ExtraHourworkMinutes * hourworkRate / 60f) + " €");
			BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
		}
		if (ti.ExtraKilometers != 0) {
			BDPrint();
			BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
		}
		
		// Odotusta
		if (ti.WaitHours.TotalSeconds() >= 60 && !isSiirtoOnlyPart) {	
			
			pb.WaitingPrice = ti.WaitHours.TotalHours() * workTimePrice;
			pb.WaitHourPrice = ApeMath.round2decString(workTimePrice) + " €/h";
			
			if (pb.WaitingPrice > 0) {
				BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
				BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
				BDPrint("Taksa", pb.WaitHourPrice);
			}
		}
		
		if (ti.WorkHours.TotalSeconds() >= 60) {
			
			pb.WorkHourPrice = ApeMath.round2decString(hourworkRate) + " €/h";
			pb.HourworkPrice = ti.WorkHours.TotalHours() * hourworkRate;
			
			if (pb.HourworkPrice > 0) {
				BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
				BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
				BDPrint("Taksa", pb.WorkHourPrice);
			}
		}
		
		// The text is taken before BDStart clears the buffer, so the next call starts with an
		// empty breakdown.
		pb.FullBreakdown = bd.toString();
		
		BDStart();
		
		return pb;
	}	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Sweden
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private PriceBreakdown getPriceSweden(TransportInfo ti, PricingMethod pricingMethod, boolean isSiirtoOnlyPart) throws Exception {
		
		// Same fail-fast check as the Mikkeli path, done before any breakdown text is written.
		if (priceList == null) throw new Exception("Ingen prislista nerladdad!");
		
		BDStart();
		
		int vehicleType = ti.VehicleType;
		PriceBreakdown pb = new PriceBreakdown();		
		pb.Json = new JSONObject();
	
		float cargoTotal = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;
		
		float pricePerUnit = 0;
		
		// Type 2 vehicles and any trip with a transfer use the 7000xx rates. An axle difference of
		// exactly 2 between the combination and the vehicle selects the 34 keys; any other
		// difference selects the 36 keys.
		if (vehicleType == 2 || PriceHelper.HasSiirto(ti.TravelType)) {
			// Distance bands are <30, 30–80, 80–150 and 150–200. Everything from 200 up uses the
			// 200-250 key; for example, a distance of 95 falls in 80-150.
			if (ti.Distance < 30)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("700034<30", "KY");
				else 
					pricePerUnit = priceList.GetRate("700036<30", "KY");
			else if (ti.Distance < 80)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("70003430-80", "KY");
				else 
					pricePerUnit = priceList.GetRate("70003630-80", "KY");
			else if (ti.Distance < 150)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("70003480-150", "KY");
				else 
					pricePerUnit = priceList.GetRate("70003680-150", "KY");
			else if (ti.Distance < 200)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("700034150-200", "KY");
				else 
					pricePerUnit = priceList.GetRate("700036150-200", "KY");
			else
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("700034200-250", "KY");
				else 
					pricePerUnit = priceList.GetRate("700036200-250", "KY");
			
		} else {		
			// When lavettiTyyppi is 1 or more, the 5024xx/5023xx keys are used instead of
			// 601400/501300.
			if (ti.lavettiTyyppi >= 1) {
				// When AXLE_COUNT is 3 or less, the 3-axle keys are used; 4 or more selects the
				// 4-axle keys.
				if (AXLE_COUNT <= 3) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("502300<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("50230030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("50230080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("502300150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("502300200-250", "KY");	
				} else if (AXLE_COUNT >= 4) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("502400<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("50240030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("50240080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("502400150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("502400200-250", "KY");	
				}
			} else {
				if (AXLE_COUNT <= 3) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("501300<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("50130030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("50130080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("501300150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("501300200-250", "KY");	
				} else if (AXLE_COUNT >= 4) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("601400<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("60140030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("60140080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("601400150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("601400200-250", "KY");	
				}			
			}
		}
		
		// Type 2 adds both surcharges to the per-hour rate, so they also apply to hour work and
		// extra minutes.
		if (ti.lavettiTyyppi == 2){
			pricePerUnit += priceList.GetRate("Recodrive", "KY");
			pricePerUnit += priceList.GetRate("Sprider", "KY");   			
		}
	
		BDPrint("Last", ApeMath.round2decString(cargoTotal) + " tn");
		BDPrint("Mellan", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
		BDPrint("Tid", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
		BDPrint("Typ", getCTT(vehicleType));
		
		// Every Swedish result is hour-based, whatever the travel type.
		pb.RateUnit = "SEK/h";
		
		boolean isYhdistelma = PriceHelper.IsYhdistelma(ti.TravelType);
		if (isYhdistelma) {
			BDPrint("FLYTTFÄRD", "KOMBINATION");
			if (!reCalculate)
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS)));		
		} else if (PriceHelper.IsTuntityo(ti.TravelType) && !isSiirtoOnlyPart) {
			BDPrint("SEGMENT", "Timmarbete SEK/h");
			if (!reCalculate)
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));	
		} else if(PriceHelper.IsSiirtoOnly(ti.TravelType) && isSiirtoOnlyPart) {
			// Siirtoajo
			int pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
			
			if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
				BDPrint("FLYTTFÄRD", "FLAK");
			} else if (PriceHelper.IsSiirtoType2(ti.TravelType)) {
				BDPrint("FLYTTFÄRD", "LAVETT");
			}
			
			if (!reCalculate)
				ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeS));	
			
			// The carry part is the transfer time alone; for example, 5400 s = 1.5 h at 900 SEK/h
			// gives 1350 SEK.
			pb.CarryPart = TimeSpan.FromSeconds(ti.TripTimeS).TotalHours() * pricePerUnit;
			
			BDPrint("Lossning", (pudotuksia) + " st");
		}
		
		// Hour work is priced only once it reaches at least one minute.
		if (ti.WorkHours.TotalSeconds() >= 60) {
			pb.WorkHourPrice = ApeMath.round2decString(pricePerUnit) + " SEK/h";
			pb.HourworkPrice = ti.WorkHours.TotalHours() * pricePerUnit;
			if (pb.HourworkPrice > 0) {
				BDPrint("TIMARBETE", ApeMath.round2decString(pb.HourworkPrice) + " SEK");
				BDPrint("Längd", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
				BDPrint("Taxa", pb.WorkHourPrice);
			}
		}
		
		if (ti.ExtraHourworkMinutes != 0) {
			BDPrint();
			// The extra minutes use the same per-hour rate as the hour work; for example, 30 min
			// at 900 gives 450.00 SEK.
			BDPrint("TA förfrågade tillägg", ApeMath.round2decString(pricePerUnit * ti.ExtraHourworkMinutes / 60f) + " SEK");
			BDPrint("Längd", ti.ExtraHourworkMinutes + " min");
		}
		if (ti.ExtraKilometers != 0) {
			BDPrint();
			BDPrint("Km förfrågade tillägg", ti.ExtraKilometers + " km");
		}
	
		pb.FullBreakdown = bd.toString();
		// The buffer is cleared after the text is captured, so the next calculation does not
		// inherit this breakdown.
		BDStart();
		
		return pb;
	}
	
}
