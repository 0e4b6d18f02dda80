package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.json.JSONObject;

public class PriceCalculator
{
	
	final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
	
	public static enum PricingMethod { Unused, Time, Distance }
	
	private PriceList priceList;
	
	private int AXLE_COUNT;
	private int AXLE_COUNT_COMBINATION;
	
	private float MIN_CARGO_LOAD_T; 
	private float MIN_CARGO_LOAD_KASETTI_T; 

	
	public boolean reCalculate = false; // tehdäänkö uusiksi edellisen rekisteröinnin jälkeen?
	
	// Summataulun generointi
	private StringBuilder bd;
	
	/**
	 * Builds one PriceBreakdown for a trip. When tariff is true, the night and Saturday
	 * surcharges, hourly work pricing and per-ton pricing are skipped, and only transfer,
	 * secondary-time and meter-toggle parts are priced. Throws if no price list is loaded.
	 */
	private PriceBreakdown getPricePori(TransportInfo ti, PricingMethod pm, boolean tariff) throws Exception{
		float WaitingPricePerHour, HourworkPricePerHour; // muuttujat käyttöön, koska voidaan käyttää sekä normihintataulukkoa, että nimettyjä hintoja
		
		
		if(this.priceList == null){
			throw new Exception("ei hinnastoa ladattuna!");
		}
		
		this.BDStart();
		PriceBreakdown ret = new PriceBreakdown();
		ret.Json = new JSONObject();
		
		String tariffName = ti.Sector;
		// Front and rear loads are in kilograms, so 12500 + 8000 gives 20.5 t.
		float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear)/1000f;
		

		if(ti.VehicleType == 2){
			WaitingPricePerHour = priceList.GetRate("WaitTime2_60", tariffName);
			// Without an exact combination price, combinations under 7 use the .7 rate and all
			// others use the .9 rate.
			if(priceList.NamedPriceExists("WorkTime2." + this.AXLE_COUNT_COMBINATION, tariffName))
				HourworkPricePerHour = priceList.GetRate("WorkTime2." + this.AXLE_COUNT_COMBINATION, tariffName);
			else if(this.AXLE_COUNT_COMBINATION < 7)
				HourworkPricePerHour = priceList.GetRate("WorkTime2.7", tariffName);
			else 	
				HourworkPricePerHour = priceList.GetRate("WorkTime2.9", tariffName);
	
		}
		else if(ti.VehicleType == 1){
			HourworkPricePerHour = priceList.GetRate("WorkTime1", tariffName);
			WaitingPricePerHour = priceList.GetRate("WaitTime1", tariffName);
		}
		else { // perus ajoneuvo
			// Axle counts without their own price fall back to the 4-axle rate.
			HourworkPricePerHour = priceList.NamedPriceExists("WorkTime0." + this.AXLE_COUNT, tariffName) ?
					priceList.GetRate("WorkTime0." + this.AXLE_COUNT, tariffName) : priceList.GetRate("WorkTime0.4", tariffName);
			WaitingPricePerHour = priceList.NamedPriceExists("WaitTime0." + this.AXLE_COUNT, tariffName) ?
					priceList.GetRate("WaitTime0." + this.AXLE_COUNT, tariffName) : priceList.GetRate("WaitTime0.4", tariffName);
		}
		
		// kuormatakuu
		if(cargoT > 0.1f){
			this.BDPrint("Kuorma", ApeMath.round2decString(cargoT) + " tn");
			
			if(ti.VehicleType == 2){ 
				// A load over 0.1 t is priced at no less than the guaranteed minimum, so 8 t with
				// a 15 t guarantee is priced as 15 t. An empty load stays unraised.
				cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoT);
				this.BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
			}
			else { 
				cargoT = Math.max(MIN_CARGO_LOAD_T, cargoT);
				this.BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
			}
		}
		

		
		// nuppien siirto, matkanveto
		float transfer = 0;
		
		// yölisa ja launtailisä
		float yolisaKerroin = 1;
		// The surcharges add rather than multiply: night over 60 s gives 1.1, Saturday gives 1.15,
		// and both give 1.25.
		if((ti.nightTime > 60 /*sekuntia*/))
			yolisaKerroin += 0.1f;
		// The weekday comes from the device clock when the price is calculated, not from the
		// trip's own times.
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		if(dow == Calendar.SATURDAY)
			yolisaKerroin += 0.15f;
	
		// yölisä yms. ei koske hinausta tasahintainen! 
		if(yolisaKerroin > 1 && !tariff){ 
			// The base rates are scaled here, so later code that starts from HourworkPricePerHour
			// must not apply yolisaKerroin again.
			WaitingPricePerHour *= yolisaKerroin;
			HourworkPricePerHour *= yolisaKerroin;
		}
		
		this.BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
		this.BDPrint("Aika",  SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));		
		this.BDPrint("Tyyppi", this.getCTT(ti.VehicleType));

		this.BDPrint("Takuu", ApeMath.round2decString(cargoT) + " tn");		
		
		if((PriceHelper.IsTuntityo(ti.TravelType) ) && !tariff){
			this.BDPrint("LOHKO", "Tuntityö €/h");
			ret.RateUnit = "€/h";
			// pohjalaskut kerran, muiden laskujen tai rekisteröintien jälkeen kun dataa enemmän
			if(!this.reCalculate){
				// Trip time is added to WorkHours only on the first pass. A recalculation would
				// otherwise count the same trip again.
				ti.WorkHours = ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM));
			}
			
			float cRate = HourworkPricePerHour;
			
			// MASSA / KIVIAINESTUNTI
			if(ti.SelectedNamedPrice.equals("Massa_TT") || ti.SelectedNamedPrice.equals("Kiviaines_TT")){				
				if(ti.VehicleType == 2){
					cRate = this.priceList.NamedPriceExists("MassaTT2." + this.AXLE_COUNT_COMBINATION, tariffName) ? 
							priceList.GetRate("MassaTT2." + this.AXLE_COUNT_COMBINATION, tariffName) :
								(this.AXLE_COUNT_COMBINATION < 7 ? priceList.GetRate("MassaTT2.7", tariffName) : priceList.GetRate("MassaTT2.9", tariffName));					
				}
				else if(ti.VehicleType == 1)
					cRate = priceList.GetRate("MassaTT1", tariffName);
				else 
					cRate = priceList.NamedPriceExists("MassaTT." + this.AXLE_COUNT, tariffName) ? 
							priceList.GetRate("MassaTT." + this.AXLE_COUNT, tariffName) :
								priceList.GetRate("MassaTT.4", tariffName);	
				
				// The Massa/Kiviaines rates are fresh lookups that bypass the scaling above, so
				// the surcharge is applied here.
				cRate *= yolisaKerroin;
			}

			HourworkPricePerHour = cRate;
		
			// Muu ajo (laskettu normaalisti)
			if(priceList.NamedPriceExists(ti.SelectedNamedPrice, tariffName)){
				// A matching named price replaces any rate chosen above and gets its own
				// surcharge.
				HourworkPricePerHour = priceList.GetRate(ti.SelectedNamedPrice, tariffName) * yolisaKerroin;
				this.BDPrint("Muu ajo", ApeMath.round2decString(HourworkPricePerHour) + " " + ret.RateUnit);
			}
			
			ret.Json.put("Tt", HourworkPricePerHour);
		}
		
		// ::::::::::::::: MEKAAN SIIRTO TAKSALAULUT ::::::::::::::
		else if((ti.TravelType & 0x100) == 0x100){
			float taksa;
			// Up to 2 km and up to 15 km are flat fees. From 15 km the fee is per km, so 20 km
			// costs 20 × MeterToggle3.
			if(ti.Distance < 2){ taksa = priceList.GetRate("MeterToggle1", tariffName); BDPrint("HINAUS", "alle 2 km"); BDPrint("Taksa", ApeMath.round2decString(taksa)+ " €/krt"); }
			else if(ti.Distance < 15){ taksa = priceList.GetRate("MeterToggle2", tariffName); BDPrint("HINAUS", "2-15 km"); BDPrint("Taksa", ApeMath.round2decString(taksa)+ " €/krt"); }
			else { taksa = priceList.GetRate("MeterToggle3", tariffName) * ti.Distance; BDPrint("HINAUS", "yli 15 km"); BDPrint("Hinta", ApeMath.round2decString(taksa)+ " €");BDPrint("Taksa", priceList.GetRate("MeterToggle3", tariffName)+ " €/km");  }
			ret.CarryPart += taksa;
		}
		
		// tonnihinta matkan mukaan
		else if((ti.TravelType & 1) == 1 && !tariff){
			int km = (int) ti.Distance;
			if(!ti.HourworkOnly){
				// paluukuorma alentaa tonnihintaa
				float rateFactor = ((ti.TravelType & 8) != 0 ? 0.6f : 1.0f) * yolisaKerroin;
				ret.RateUnit = "€/t";
				ret.RateValue = km + " km";
				if((ti.TravelType & 0x20) != 0){
					// Crushed-rock rates come from the fixed "TH" table instead of the sector, and
					// the displayed rate excludes rateFactor.
					float tonRate = priceList.GetKmRate(km, ti.VehicleType, "TH");
					ret.MassPart = cargoT * tonRate * rateFactor;
					ret.TonnRate = ApeMath.round2decString(tonRate) + " €/t";
					this.BDPrint("MURSKE", ApeMath.round2decString(ret.MassPart) + " €");
					this.BDPrint("Matka", km + " km");
					this.BDPrint("Taksa", ret.TonnRate);
					ret.Json.put("Au", tonRate);
				}
				else {
					float tonRate = priceList.GetKmRate(km, ti.VehicleType, tariffName);
					ret.MassPart = cargoT * tonRate * rateFactor;
					ret.TonnRate = ApeMath.round2decString(tonRate * rateFactor) + " €/t";
					this.BDPrint("AU", ApeMath.round2decString(ret.MassPart) + " €");
					this.BDPrint("Matka", km + " km");
					this.BDPrint("Taksa", ret.TonnRate);
					if(rateFactor < 1.0f){
						this.BDPrint("Paluukuorma", "kerroin " + ApeMath.round1dec(rateFactor));
					}
					ret.Json.put("Au", tonRate);
				}
			}
		}
		
		// ::::::::::::::: MURSKAN SIIRTO ::::::::::::::::
		if(PriceHelper.HasSiirto(ti.TravelType) && tariff){ // transfer & carry price
			
			// Transfer pricing applies only when tariff is true. The stop count is the machine
			// drops not yet priced since the last stop.
			int pysahdykset = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset; // jäljellä olevat pysähdykset
			ret.RateUnit = "€/km";
			
			// 1. NUPPI (+ koneen pudotukset)
			if(PriceHelper.IsSiirtoType1(ti.TravelType)){
				BDPrint("LOHKO ", "Siirtoajo nuppi");
				BDPrint("Purku", pysahdykset + " kpl");
				if(pysahdykset > 0){
					int p = ti.te.totalPysahdykset + ti.te.totalPurut;
					int i;
					// Starting from totalPaidStops skips stops already charged, and each further
					// stop earns rate/(i+1). For example, with 0 paid and p = 3 the total is rate
					// × (1 + 1/2 + 1/3) ≈ 1.83 × rate.
					for(i = ti.te.totalPaidStops; i < p; i++){
						transfer += priceList.GetRate("SiirtoajoNuppiKone", tariffName)/(i+1);
					}	
				}
				
				float rate = priceList.GetRate("SiirtoajoNuppi", tariffName);
				ret.CarryPart = ti.DistanceS * rate + transfer;
				
				this.BDPrint("SIIRTOAJO NUPPI", ApeMath.round2decString(ret.CarryPart) + " €");
				this.BDPrint("Taksa", ApeMath.round2decString(transfer)  + "€/krt " + ApeMath.round2decString(rate) + "€/km");
				
				ret.Json.put("KsKrt", transfer);
				ret.Json.put("KsKm", rate); 
			}
			// 2. LAVETTI (+ koneen pudotukset) tai SIIRTOAJO YHDISTETTY+LAVETTI
			else if(PriceHelper.IsSiirtoType2(ti.TravelType)){
				BDPrint("LOHKO", "Siirtoajo lavetti");
				BDPrint("Purku", pysahdykset + " kpl");

				if(pysahdykset > 0){
					int p = ti.te.totalPysahdykset + ti.te.totalPurut;
					int i;
					// Same decreasing series as the nuppi case, using the combined rate when
					// TravelTypeExtra is set.
					for(i = ti.te.totalPaidStops; i < p; i++){
						float rate;
						if(ti.TravelTypeExtra)
							rate = priceList.GetRate("SiirtoajoYhdKone", tariffName);
						else
							rate = priceList.GetRate("SiirtoajoLavettiKone", tariffName);
						transfer += rate/(i+1);
					}	
				}				
				
				float rate;
				if(ti.TravelTypeExtra)
					rate = priceList.GetRate("SiirtoajoYhd", tariffName);
				else
					rate  = priceList.GetRate("SiirtoajoLavetti", tariffName);

				ret.CarryPart = ti.DistanceS * rate + transfer;
				
				if(ti.TravelTypeExtra)
					this.BDPrint("SIIRTO NUPPI+LAVETTI", ApeMath.round2decString(ret.CarryPart) + " €");
				else
					this.BDPrint("SIIRTOAJO LAVETTI", ApeMath.round2decString(ret.CarryPart) + " €");

				this.BDPrint("Taksa", ApeMath.round2decString(transfer) + "€/krt " + ApeMath.round2decString(rate) + "€/km");
				
				ret.Json.put("KsKrt", transfer);
				ret.Json.put("KsKm", rate);
			}
		}
		
		// ::::::::::::::::: TUNTITYÖ ::::::::::::::::::::
		// -- nyt yhdistetty hinta muihin hintoihin. kirjataan tuntityö erilliselle riville
		ret.WaitHourPrice = ApeMath.round2decString(WaitingPricePerHour)+ " €/h";
		ret.WorkHourPrice = ApeMath.round2decString(HourworkPricePerHour)+ " €/h";
		ret.WaitingPrice = ti.WaitHours.TotalHours() * WaitingPricePerHour;  // odotusmaksu
		ret.HourworkPrice = ti.WorkHours.TotalHours() * HourworkPricePerHour; // tuntityön maksu	

		
		if(ret.WaitingPrice > 0 && !tariff){
			
			this.BDPrint("ODOTUS", ApeMath.round2decString(ret.WaitingPrice)+ " €");
			this.BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
			this.BDPrint("Taksa", ret.WaitHourPrice);
			
		}
		
		if(ret.HourworkPrice > 0 && !tariff){					
			this.BDPrint("TT", ApeMath.round2decString(ret.HourworkPrice)+ " €");
			this.BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			this.BDPrint("Taksa", ret.WorkHourPrice);
		}
		
		// ############################ KONSEPTIEN SUMMIMINEN ###################
		 
		if((ti.WorkHours_secondary.TotalSeconds() > 59) && tariff){
			ret.WorkHourPrice = ApeMath.round2decString(HourworkPricePerHour)+ " €/h";
			float hvalue = ti.WorkHours_secondary.TotalHours() * HourworkPricePerHour;
			this.BDPrint("KSTT", ApeMath.round2decString(hvalue)+ " €");
			this.BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
			this.BDPrint("Taksa", ret.WorkHourPrice);
			ret.HourworkPrice += hvalue;
			ret.Json.put("Kstt", HourworkPricePerHour);
		}
		
		if((ti.WaitHours_secondary.TotalSeconds() > 59) && tariff){
			ret.WaitHourPrice = ApeMath.round2decString(WaitingPricePerHour)+ " €/h";
			float wvalue = ti.WaitHours_secondary.TotalHours() * WaitingPricePerHour;
			this.BDPrint("ODOTUS", ApeMath.round2decString(wvalue)+ " €");
			this.BDPrint("Kesto", ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
			this.BDPrint("Taksa", ret.WaitHourPrice);
			ret.HourworkPrice += wvalue;
			ret.Json.put("Kso", WaitingPricePerHour);
		}
				
		// meitripisteen nouto YHTEENLASKETTUNA 
		if(ti.te.meterToggleTime >= 60 /* sekuntia */ ){
			float taksa;
			if(ti.te.meterToggleKm < 2){ taksa = priceList.GetRate("MeterToggle1", tariffName); BDPrint("HINAUS", "alle 2 km"); BDPrint("Taksa", ApeMath.round2decString(taksa) + " €/krt"); }
			else if(ti.te.meterToggleKm < 15){ taksa = priceList.GetRate("MeterToggle2", tariffName); BDPrint("HINAUS", "2-15 km"); BDPrint("Taksa", ApeMath.round2decString(taksa) + " €/krt"); }
			else { taksa = priceList.GetRate("MeterToggle3", tariffName) * ti.te.meterToggleKm; BDPrint("HINAUS", "yli 15 km"); BDPrint("Hinta", ApeMath.round2decString(taksa) + " €"); BDPrint("Taksa", priceList.GetRate("MeterToggle3", tariffName)+ " €/km"); }
			ret.CarryPart += taksa;
		}
		
		
		if(ti.ExtraHourworkMinutes != 0){
			this.BDPrint();
			this.BDPrint("TT pyydetty lisä", ApeMath.round2decString( HourworkPricePerHour * ti.ExtraHourworkMinutes / 60f) + " €");
			this.BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
		}
		
		if(ti.ExtraKilometers != 0){
			this.BDPrint();
			this.BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
		}
		
		if((ti.nightTime > 60 /*sekuntia*/) && !tariff){
			this.BDPrint("Yölisä", "+10%");
		}
		
		if(dow == Calendar.SATURDAY  && !tariff){
			this.BDPrint("Launtailisä", "+15%");
		}
		
		// The text is read before the builder is reset, so the next call starts with an empty
		// breakdown.
		ret.FullBreakdown = this.bd.toString();
		BDStart();
		return ret;
	}
}
