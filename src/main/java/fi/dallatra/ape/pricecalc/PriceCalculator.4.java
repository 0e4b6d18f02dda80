package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
	
	private float MURSKEAJO_ALENNUS; // Murskeajon alennus km-hinnasta
	private int AXLE_COUNT; // Akselimäärä akselikohtaisille tuntihinnoille

    public enum PricingMethod {Unused, Time, Distance}

    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;

    public boolean reCalculate;

    private PriceList priceList;

    private StringBuilder bd; // Asetetaan hinnoittelun selostusteksti tähän.


    private PriceBreakdown getPriceTku(TransportInfo info, PricingMethod pricingMethod, boolean showUnit ) throws Exception {

        // The discount is reset to 25 % on every call, so crusher runs pay 0.75 × the km-table
        // rate, e.g. 2.00 €/t becomes 1.50 €/t.
        MURSKEAJO_ALENNUS = 0.25f;

        // The exception is thrown before BDStart, so the breakdown builder is left untouched.
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart(); // Kutsutaan ennen hinnoittelun alkua.
        PriceBreakdown price = new PriceBreakdown();

        String priceSector = info.Sector; // Alue
        // Cargo is stored in kg, e.g. 12000 + 8000 kg gives 20 t.
        float cargoTons = (info.CargoLeftFront + info.CargoLeftRear) / 1000f; // тонны
        BDPrint("Väli",(int)info.te.lastStopKilometers + " - " + (int)info.te.totalKilometers);
        BDPrint("Aika",SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", getCTT(info.VehicleType));
        // The guaranteed minimum load applies only to loads above 0.1 t. An empty or near-empty
        // run keeps its real weight.
        if ((cargoTons > 0.1f) ) {
            BDPrint("Kuorma", ApeMath.round2decString(cargoTons)+" t");
            if (info.VehicleType == 2) {
                // VehicleType 2 has its own guaranteed minimum, e.g. 8 t loaded against a 10 t
                // guarantee is priced as 10 t.
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons); // Kasetin takuukuorma
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T)+" t");
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons); // Muiden ajoneuvojen takuukuorma
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T)+" t");
            }
        }

        // Nämä normaali hinnastosta.
        float priceRate_h_WaitTime = priceList.GetTimeRate("WaitTime", info.VehicleType, priceSector); // WaitTime SELITE ATYYPPI - odotus
        float priceRate_h_WorkTime = priceList.GetTimeRate("WorkTime", info.VehicleType, priceSector); // WorkTime SELITE ATYYPPI - TT

        // Akselimäärän mukaiset tuntihinnat ajoneuvotyypille 0
        if (info.VehicleType == 0) {
            // The axle-specific key is "WorkTime0." plus AXLE_COUNT. If the lookup throws, the
            // general rate read above stays in use.
            try {
                priceRate_h_WorkTime = priceList.GetRate("WorkTime0."+AXLE_COUNT, priceSector); // WorkTime
            } catch (Exception ex) {
                // akselikohtaista hintaa ei ole, käytetään yleistä hintaa: WorkTime
            }
            try {
                priceRate_h_WaitTime = priceList.GetRate("WaitTime0."+AXLE_COUNT, priceSector); // WaitTime
            } catch (Exception ex) {
                // akselikohtaista hintaa ei ole, käytetään yleistä hintaa: WaitTime
            }
        }

        float priceRate_h_CarryTime = 0.0f;

        boolean carryLMK = ((info.TravelType & 4) != 0);
        boolean carryOma = ((info.TravelType & 2) != 0);
        int carryBitmask = (info.TravelType & (4 + 2 + 1)); //  Siirtoajo, lähetys tai nosto


        // The flags are tested in a fixed order (0x100, 0x80, 0x40, carry bits, then ton-km), so a
        // TravelType with several flags is priced by the first match only.
        if ((info.TravelType & 0x100) == 0x100) { // Km-hinta valitusta nimetystä hinnasta

            price.RateUnit = "€/km";
            float price_perKm = 0;
            float price_km = 0;
            // A missing named price gives a km price of 0 here, while the fixed ton-price branch
            // below throws instead.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, priceSector)) {
                price_perKm = priceList.GetRate(info.SelectedNamedPrice, priceSector);
                price_km = info.te.totalKilometers * price_perKm;
            }
            price.MassPart = price_km;
            BDPrint("Km-ajo", ApeMath.round2decString(price_km)+"€ ("+ApeMath.round2decString(price_perKm)+"€/km)");

        } else if ((info.TravelType & 0x80) == 0x80) { // Tuntityömäärä / siirtok h.työt

            // WorkHours is written back into info, so trip time is added only on the first
            // calculation; without this guard every recalculation would add it again.
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM)); // Matka-ajan lisääminen tuntityöhön
            }

            price.RateUnit = "€/h";
            price.RateValue = info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", price.RateValue);

            // Muut siirtotyöt: nimetty hinta korvaa työtuntitaksan
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, priceSector)) {
                priceRate_h_WorkTime = priceList.GetRate(info.SelectedNamedPrice, priceSector);
                BDPrint("Muut siirtotyöt", ApeMath.round2decString(priceRate_h_WorkTime) + " "+price.RateUnit);
            }

        } else  if ((info.TravelType & 0x40) == 0x40) { // Tonnikohtainen kiinteä hinta nimetystä hinnasta.
                                               
            // A fixed ton price cannot fall back to anything, so a missing named price aborts the
            // calculation.
            if (!priceList.NamedPriceExists(info.SelectedNamedPrice, priceSector))
                throw new PresetNotFoundException("SelectedNamedPrice " + info.SelectedNamedPrice + " not found");

            float tonnHinta = priceList.GetRate(info.SelectedNamedPrice, priceSector);

            price.RateUnit = "€/t";
            price.RateValue = cargoTons + " t";
            price.TonnRate = ApeMath.round2decString(tonnHinta) + " " + price.RateUnit;

            price.MassPart = tonnHinta * cargoTons;
            price.CarryPart = 0.0f;
            BDPrint("KIINTEÄ", price.TonnRate, ApeMath.round2decString(price.MassPart) + " " + "€");

        } else if ( (carryLMK) || (carryOma) || (carryBitmask == 3) || (carryBitmask == 5) ) { // Siirtoajo

            // Only a non-time-based trip without bit 4 is priced by km; bit 4 trips are always
            // priced hourly.
            if ((info.CarryTripIsTimeBased == false) && ((info.TravelType & 4) == 0)) { // km-taksalla hinnoittelu

                float travelKm = info.te.totalKilometers - info.te.lastStopKilometers;
                float priceKmRate;

                if (carryLMK) priceKmRate = priceList.GetRate("SiirtoajoLMK_Km", priceSector);
                else if (carryOma) priceKmRate = priceList.GetRate("SiirtoajoOma_Km", priceSector);
                else priceKmRate = 0.0f;

                price.CarryKmPrice = ApeMath.round2decString(priceKmRate) + " €/km";

                price.RateUnit = "€/km";
                price.RateValue = travelKm + " km";

                price.CarryPart = travelKm * priceKmRate;
                price.MassPart = 0;

                BDPrint("SIIRTOAJO", ApeMath.round2decString(price.CarryPart)+" €");
                BDPrint("Matka", price.RateValue);
                BDPrint("Taksa", price.CarryKmPrice);
                BDPrint("H-per", price.RateUnit);

            } else { // Tuntitaksalla hinnoittelu

                // The longer of the two recorded trip times is charged.
                TimeSpan tripTimeTs = TimeSpan.FromSeconds(Math.max(info.TripTimeM, info.TripTimeS));

                // If neither bit 4 nor bit 2 is set, the hourly rate stays 0 and so does
                // CarryPart.
                if ((info.TravelType & 4) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoLMK", priceSector); // Lähetyksen siirtoajo LMK
                else if ((info.TravelType & 2) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoOma", priceSector); // Lähetyksen siirtoajo Oma

                price.CarryHourPrice = ApeMath.round2decString(priceRate_h_CarryTime) + " €/h";

                price.RateUnit = "€/h";
                price.RateValue = tripTimeTs.Hours() + "h " + tripTimeTs.Minutes() + "min";

                price.CarryPart = priceRate_h_CarryTime * tripTimeTs.TotalHours();
                price.MassPart = 0;

                BDPrint("SIIRTOAJO", ApeMath.round2decString(price.CarryPart)+" €");
                BDPrint("Kesto", price.RateValue);
                BDPrint("Taksa", price.CarryHourPrice);
                BDPrint("H-per", price.RateUnit);
            }


            // Toissijaisten työtuntien (KSTT) hinta siirtoajon tuntitaksalla
            if ((info.TravelType & 4) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoLMK", priceSector); // Lähetyksen siirtoajo LMK
            else if ((info.TravelType & 2) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoOma", priceSector); // Lähetyksen siirtoajo Oma
            else priceRate_h_CarryTime = 0.0f;

            // The carry hourly rate is looked up again so secondary hours use it even when the
            // trip itself was priced by km. The same value feeds the KS-odotus rate after this
            // block.
            price.CarryHourPrice = ApeMath.round2decString(priceRate_h_CarryTime) + " €/h";

            // For example, 1.5 secondary hours at 80 €/h gives 120 €, which is added into
            // CarryPart.
            price.CarryHour2Price = info.WorkHours_secondary.TotalHours() * priceRate_h_CarryTime;

            price.CarryPart = price.CarryPart + price.CarryHour2Price;

            if (price.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2decString(price.CarryHour2Price) + " €");
                BDPrint("Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", price.CarryHourPrice);
            }


        } else { // Тонны-кмы
        	
        	// Murskeajon alennus km-hinnasta
        	float murske_km_alennus = 1.0f;
        	if ((info.TravelType & 0x20) != 0) {
        		murske_km_alennus = 1.0f - MURSKEAJO_ALENNUS;
        		BDPrint("MURSKE", (-MURSKEAJO_ALENNUS*100f)+"%");
        	}
            
            if (info.HourworkOnly == false) {

                // Distance is truncated before the rate lookup, e.g. 12.9 km is looked up as 12
                // km.
                int kmCount = (int) info.Distance;

                price.RateUnit = "€/km";
                price.RateValue = kmCount + " km";

                float price_perKm_applied = priceList.GetKmRate(kmCount, info.VehicleType, priceSector) * murske_km_alennus;
                
                // The km table gives a per-ton rate, e.g. 20 t × 1.50 €/t = 30 €.
                price.MassPart = cargoTons * price_perKm_applied; // Taksa * massa.
                price.TonnRate = ApeMath.round2decString(price_perKm_applied)+" €/t";
                price.CarryPart = 0.0f;

                price.TransitExtra = 0.0f;

                BDPrint("AU", ApeMath.round2decString(price.MassPart)+" €");
                BDPrint("Matka", kmCount + " km");
                BDPrint("Taksa", price.TonnRate);
                BDPrint("Sektori", priceSector);

            } else { // ... jos HourworkOnly
                // Hour-work-only trips have no mass part; only the wait and work hours below are
                // charged.
                price.RateUnit = "€/h";
                price.RateValue = "TT";
            }

        }

        // Odotus- ja työtuntitaksat
        price.WaitHourPrice = ApeMath.round2decString(priceRate_h_WaitTime) + " €/h";
        price.WorkHourPrice = ApeMath.round2decString(priceRate_h_WorkTime) + " €/h";

        // Laskee odotusajan * tuntihinta.
        price.WaitingPrice = info.WaitHours.TotalHours() * priceRate_h_WaitTime;

        // Tuntihinta * työtunnit
        price.HourworkPrice = info.WorkHours.TotalHours() * priceRate_h_WorkTime;

        // WaitingPrice is printed before the KS-odotus amount is added to it, so this line shows
        // basic waiting only.
        if (price.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(price.WaitingPrice) + " €");
            BDPrint("Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint("Taksa", price.WaitHourPrice);
        }

        if (price.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(price.HourworkPrice) + " €");
            BDPrint("Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint("Taksa", price.WorkHourPrice);
        }

        // KS-odotuksen taksa: siirtoajon tuntitaksa vähennettynä 15 €/h
        float ksttOdotusTunnit = info.WaitHours_secondary.TotalHours();
        // priceRate_h_CarryTime stays 0 outside the carry branch, so this rate is -15 €/h there
        // and nothing is added. Example: 80 €/h gives 65 €/h, and 2 h of secondary waiting costs
        // 130 €.
        float ksttOdotusMhinta = priceRate_h_CarryTime - 15.0f;
        float ksttOdotusHinta = ksttOdotusTunnit * ksttOdotusMhinta;
        if ( ksttOdotusHinta > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(ksttOdotusHinta) + " €");
            BDPrint("Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes()+ "min");
            BDPrint("Taksa", ApeMath.round2decString(ksttOdotusMhinta) + " €/h");
            price.WaitingPrice = price.WaitingPrice + ksttOdotusHinta; // Lisätään ks.odotukset perusodotuksiin
        }
        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", price.TotalPrice());
        // The text must be copied before BDStart empties the shared builder.
        price.FullBreakdown = bd.toString();

        BDStart(); //Tyhjennetään breakdown StringBuilder

        return price;
    } // getPriceTku

}
