package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

public class PriceCalculator {
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    public static enum PricingMethod {
        Unused,
        Time,
        Distance
    }
    private float MIN_CARGO_LOAD_KASETTI_T;
    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;
    private PriceList priceList;
    private StringBuilder bd;

    private float MIN_CARGO_LOAD_T;
    /**
     * When set, trip time is not added to the work hours again.
     */
    public boolean reCalculate;

    private PriceBreakdown getPriceELYHimmi(final TransportInfo tI, PricingMethod pricingMethod, final boolean isSiirtoAjo) throws Exception {
        if (priceList == null) {throw new Exception("ei hinnastoa ladattuna!");}
        BDStart();
        PriceBreakdown priceBD = new PriceBreakdown();

        String priceSector = tI.Sector;
        // Front and rear cargo are summed and divided by 1000 to give the tonnes printed as the
        // load. For example, 12500 + 7500 gives 20.0.
        float m = (tI.CargoLeftFront + tI.CargoLeftRear) / 1000f;
        BDPrint("V\u00e4li", (int) tI.te.lastStopKilometers + " - " + (int) tI.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(tI.te.lastStopTime) + " - " + SDF_TIME.format(tI.EndTime));
        BDPrint("Tyyppi", getCTT(tI.VehicleType));

        float priceWorktime;
        if (tI.VehicleType == 2) {
            // The rate name is built from the axle count, so 5 axles looks up "WorkTime5". If the
            // sector has no rate under that name, it falls back to "WorkTime7".
            if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, priceSector))
                priceWorktime = priceList.GetRate("WorkTime" + AXLE_COUNT, priceSector);
            else
                priceWorktime = priceList.GetRate("WorkTime7", priceSector);
        } else if (tI.VehicleType == 1)
            priceWorktime = priceList.GetRate("WorkTimeP", priceSector);
        else
            priceWorktime = priceList.GetRate("WorkTimeN", priceSector);

        // The branches are tested in this order, so a TravelType that counts as hour work is
        // priced as hour work even if bit 0x100 is also set.
        if (PriceHelper.IsTuntityo(tI.TravelType)) {
            BDPrint("LOHKO", "Tuntity\u00f6 " + "\u20ac/h");
            priceBD.RateUnit = "\u20ac/h";
            // Trip time is added to WorkHours only on the first calculation. With reCalculate set,
            // it would otherwise be counted again.
            if (!reCalculate) tI.WorkHours = tI.WorkHours.Add(TimeSpan.FromSeconds(tI.TripTimeM));
            // A selected named price replaces the vehicle-type work rate, but only if that name
            // exists in this sector.
            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector)) {
                priceWorktime = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
                BDPrint("Muu ajo", ApeMath.round2decString(priceWorktime) + " " + priceBD.RateUnit);
            }
            priceBD.Json.put("Tt", priceWorktime);
        } else if ((tI.TravelType & 0x100) != 0) {
            // Kilometriajo
            float priceKm = 0;
            // Kilometres since the last stop. If there is no named price, priceKm stays 0 and the
            // mass part is 0.
            float fKilometers = tI.te.totalKilometers - tI.te.lastStopKilometers;
            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector))
                priceKm = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
            priceBD.RateUnit = "\u20ac/km";
            priceBD.RateValue = ApeMath.round1decString(fKilometers) + " km";
            priceBD.MassPart = fKilometers * priceKm;
            priceBD.TonnRate = ApeMath.round2decString(priceKm) + " \u20ac/km";
            priceBD.CarryPart = 0;
            BDPrint("KILOMETRIAJO", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
            BDPrint("Matka", priceBD.RateValue);
            BDPrint("Taksa", priceBD.TonnRate);
        }
        // Siirtoajo
        else if (PriceHelper.HasSiirto(tI.TravelType) && isSiirtoAjo) {
            // Machine drops since the last stop, taken from the running totals.
            int purkukertoja = tI.te.totalKonePudotukset - tI.te.lastStopKonePudotukset;
            priceBD.RateUnit = "\u20ac/krt";
            float kmPrice = 0;
            // The per-km part starts at a DistanceS of 10. Only sub-types 1 and 2 have a km rate;
            // any other sub-type leaves it at 0.
            if (tI.DistanceS >= 10) {
                priceBD.RateUnit = "\u20ac/km";
                if (tI.te.setSiirtoSubType == 1)
                    kmPrice = priceList.GetRate("KSyli10NuppiKm", priceSector);
                else if (tI.te.setSiirtoSubType == 2)
                    kmPrice = priceList.GetRate("KSyli10LavettiKm", priceSector);
            }

            float krtPrice = 0;
            // The per-time price applies only if something was dropped since the last stop and
            // total drops equal total loads.
            if (purkukertoja>0 && tI.te.totalKonePudotukset == tI.te.totalKoneLastaukset) {
                if (tI.te.setSiirtoSubType == 1){
                    // The 5 km split uses the cumulative totalKilometers, not DistanceS.
                    if (tI.te.totalKilometers < 5)
                        krtPrice = priceList.GetRate("KSalle5Nuppi", priceSector);
                    else
                        krtPrice = priceList.GetRate("KSyli5Nuppi", priceSector);
                }
                else if (tI.te.setSiirtoSubType == 2){
                    if (tI.te.totalKilometers < 5)
                        krtPrice = priceList.GetRate("KSalle5Lavetti", priceSector);
                    else
                        krtPrice = priceList.GetRate("KSyli5Lavetti", priceSector);
                }
            }
            BDPrint("LOHKO", "Siirtoajo");
            BDPrint("Purku", purkukertoja + " kpl");
            // Example: 50 per time, plus 2 €/km over 15 km, gives 80.
            priceBD.CarryPart = krtPrice + kmPrice * tI.DistanceS;
            BDPrint("SIIRTOAJO", ApeMath.round2decString(priceBD.CarryPart) + " \u20ac");
            BDPrint("Taksa", ApeMath.round2decString(krtPrice) + " \u20ac/krt");
            if (kmPrice > 0f)
                BDPrint(ApeMath.round1decString(tI.DistanceS) + " km", ApeMath.round2decString(kmPrice) + " \u20ac/km");
            priceBD.Json.put("KsKrt", krtPrice);
            priceBD.Json.put("Kskm", kmPrice);
        }
        else
        {
            // Massanajo
            int km = (int) tI.Distance;
            // Hour-work-only mass transport sets just the unit and marker here; MassPart keeps its
            // default.
            if (!tI.HourworkOnly) {
                priceBD.RateUnit = "\u20ac/t";
                priceBD.RateValue = km + " km";
                float unitPrice = priceList.GetKmRate(km, tI.VehicleType, priceSector);
                // Example: 20 t at 3.5 €/t gives 70.
                priceBD.MassPart = m * unitPrice;
                priceBD.TonnRate = ApeMath.round2decString(unitPrice) + " \u20ac/t";
                BDPrint("Massanajo", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
                BDPrint("Matka", km + " km");
                BDPrint("Taksa", priceBD.TonnRate);
                priceBD.Json.put("Au", unitPrice);
            } else {
                priceBD.RateUnit = "\u20ac/h";
                priceBD.RateValue = "TT"; 
            }
        }

        // The text is copied out before bd is reset, so the next call starts empty. bd and
        // SDF_TIME are shared, so one instance must not price two transports at once.
        priceBD.FullBreakdown = bd.toString();
        BDStart(); // reset
        return priceBD;
    }

    private PriceBreakdown getPriceRaaheYlivieska(final TransportInfo tI, PricingMethod pricingMethod, final boolean isSiirtoAjo) throws Exception {
        if (priceList == null) {throw new Exception("ei hinnastoa ladattuna!");}

        BDStart();
        PriceBreakdown priceBD = new PriceBreakdown();
        priceBD.Json = new JSONObject();

        final String priceSector = tI.Sector;
        float m = (tI.CargoLeftFront + tI.CargoLeftRear) / 1000f;

        // The wait rate is read once up front, because the siirto waiting and the general waiting
        // below both use it.
        float priceWaitTime = priceList.GetRate("WaitTime", priceSector);
        float priceWorktime;

        if (tI.VehicleType == 2) {
            if (priceList.NamedPriceExists("WorkTimeKas" + AXLE_COUNT_COMBINATION, priceSector))
                priceWorktime = priceList.GetRate("WorkTimeKas" + AXLE_COUNT_COMBINATION, priceSector);
            else
                priceWorktime = priceList.GetRate("WorkTimeKas", priceSector);
        }  else if (tI.VehicleType == 1)
            priceWorktime = priceList.GetRate("WorkTimePP", priceSector);
        else {
            // If there is no rate for this exact axle count, up to 3 axles use "WorkTime3" and
            // more use "WorkTime5". For example, 4 axles without "WorkTime4" uses WorkTime5.
            if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, priceSector))
                priceWorktime = priceList.GetRate("WorkTime" + AXLE_COUNT, priceSector);
            else
                priceWorktime = AXLE_COUNT <= 3 ? priceList.GetRate("WorkTime3", priceSector) : priceList.GetRate("WorkTime5", priceSector);
        }

        // The guaranteed minimum is applied only to loads above 0.1 t, so an empty run is not
        // raised to it. Example: a 6 t load with an 8 t minimum is billed as 8 t.
        if (m > 0.1f) {
            BDPrint("Kuorma", ApeMath.round2decString(m) + " tn");
            if (tI.VehicleType == 2) {
                m = Math.max(MIN_CARGO_LOAD_KASETTI_T, m);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            } else {
                m = Math.max(MIN_CARGO_LOAD_T, m);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }
        }
        BDPrint("V\u00e4li", (int) tI.te.lastStopKilometers + " - " + (int) tI.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(tI.te.lastStopTime) + " - " + SDF_TIME.format(tI.EndTime));
        BDPrint("Tyyppi", getCTT(tI.VehicleType));
        // Komb
        if (PriceHelper.IsYhdistelma(tI.TravelType))
        {
            BDPrint("", "SIIRTOAJO + MASSA");
            BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");
            priceBD.RateUnit = "\u20ac/h";
            if (!reCalculate) tI.WorkHours_secondary.Add(TimeSpan.FromSeconds(tI.TripTimeM));
            // Anything under a minute of secondary work is ignored.
            if (tI.WorkHours_secondary.TotalSeconds() > 59) {
                float nPrice = priceList.GetRate("SiirtoajoLavetti", priceSector);
                priceBD.WorkHourPrice = ApeMath.round2decString(nPrice) + " \u20ac/h";
                // This is money, rate times hours: 90 €/h for 1.5 h gives 135.
                float nHours = nPrice * tI.WorkHours_secondary.TotalHours();
                BDPrint("TT", ApeMath.round2decString(nHours) + " \u20ac");
                BDPrint("Kesto", tI.WorkHours_secondary.Hours() + "h" + tI.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", priceBD.WorkHourPrice);
                // Added on top of whatever CarryPart already holds.
                priceBD.CarryPart += nHours;
                priceBD.Json.put("Kstt", nPrice);
            }
        }
        else if (PriceHelper.IsTuntityo(tI.TravelType) && !isSiirtoAjo) {
            // Hour work sets only the rate and trip time here. The charge itself comes from the
            // worktime block at the end.
            BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");
            priceBD.RateUnit = "\u20ac/h";
            if (!reCalculate) tI.WorkHours = tI.WorkHours.Add(TimeSpan.FromSeconds(tI.TripTimeM));

            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector)) {
                priceWorktime = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
                BDPrint("Muu ajo", ApeMath.round2decString(priceWorktime) + " " + priceBD.RateUnit);
            }
        }
        // Paluukuorma
        else if ((tI.TravelType & 8) != 0) {
            // The distance is truncated to whole km and billed per km; the mass is only printed.
            // Example: 40 km at 1.2 €/km gives 48.
            int km = (int) tI.Distance;
            priceBD.RateUnit = "\u20ac/km";
            priceBD.RateValue = km + " km";
            float nPrice = priceList.GetRate("Paluukuorma", priceSector);
            priceBD.MassPart = km * nPrice;
            BDPrint("Paluukuorma", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
            BDPrint("Matka", priceBD.RateValue);
            BDPrint("Massa", ApeMath.round2decString(m) + " t");
            BDPrint("Taksa", nPrice + " " + priceBD.RateUnit);
        }
        else if (PriceHelper.IsExtraAjo1(tI.TravelType) && !isSiirtoAjo) {
            BDPrint();
            BDPrint("K\u00e4ynti", "koneasemalla");
            priceBD.RateUnit = "\u20ac/krt";
            // A visit is charged only when a named price exists. Otherwise MassPart keeps its
            // default.
            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector)) {
                float nPrice = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
                BDPrint("Taksa", ApeMath.round2decString(nPrice) + " " + priceBD.RateUnit);
                priceBD.MassPart = nPrice;
            }
        }
        // Siirtoajo: hour based below 12 km, distance based above
        else if (PriceHelper.IsSiirtoOnly(tI.TravelType) && isSiirtoAjo)
        {
            int purkukertoja = tI.te.totalKonePudotukset - tI.te.lastStopKonePudotukset;

            // Siirtoajo (hours) 0-12 km
            if (tI.te.setSiirtoSubType == 1) {
                priceBD.RateUnit = "\u20ac/h";
                // This sub-type adds TripTimeS, not TripTimeM, to the secondary hours.
                if (!reCalculate) tI.WorkHours_secondary.Add(TimeSpan.FromSeconds(tI.TripTimeS));
                BDPrint("LOHKO", "Siirtoajo <12km");
                BDPrint("Purku", purkukertoja + " kpl");
            }

            // Siirtoajo (km) more than 12 km
            else {
                priceBD.RateUnit = "\u20ac/km";
                float nPrice = 0;
                // Eurolavetti is tested first and wins over the type bits.
                if (tI.TravelTypeExtra)
                {
                    BDPrint("Siirtotyyppi", "Eurolavetti");
                    nPrice = priceList.GetRate("SiirtoajoEurolavetti_km", priceSector);
                }
                else if (PriceHelper.IsSiirtoType1(tI.TravelType))
                {
                    BDPrint("Siirtotyyppi", "Nuppi");
                    nPrice = priceList.GetRate("SiirtoajoNuppi_km", priceSector);
                }
                else if (PriceHelper.IsSiirtoType2(tI.TravelType))
                {
                    BDPrint("Siirtotyyppi", "Lavetti");
                    nPrice = priceList.GetRate("SiirtoajoLavetti_km", priceSector);
                }
                BDPrint("LOHKO", "Siirtoajo >12km");
                BDPrint("Purku", purkukertoja + " kpl");

                // If no type matched, nPrice is 0, so the km part is 0.
                priceBD.CarryPart = nPrice * tI.DistanceS;
                BDPrint("SIIRTOAJO", ApeMath.round2decString(priceBD.CarryPart) + " \u20ac");
                BDPrint("km-taksa", ApeMath.round1decString(tI.DistanceS) + " x " + ApeMath.round2decString(nPrice) + " \u20ac/km");
            }

            // Siirtoajo work hours
            if (tI.WorkHours_secondary.TotalSeconds() > 59)
            {
                // Secondary hours for sub-type 1 use the Nuppi or Lavetti hour rate. Any other
                // sub-type bills them at the wait rate.
                float nPrice = 0;

                // 0-12 km Siirtoajo: Nuppi or Lavetti
                if (tI.te.setSiirtoSubType == 1)
                {
                    if(PriceHelper.IsSiirtoType1(tI.TravelType))
                        nPrice = priceList.GetRate("SiirtoajoNuppi", priceSector);
                    else
                        nPrice = priceList.GetRate("SiirtoajoLavetti", priceSector);
                }

                else
                    nPrice = priceList.GetRate("WaitTime", priceSector);

                priceBD.WorkHourPrice = ApeMath.round2decString(nPrice) + " \u20ac/h";

                float nHours = nPrice * tI.WorkHours_secondary.TotalHours();
                BDPrint("KSTT", ApeMath.round2decString(nHours) + " \u20ac");
                BDPrint("Kesto", tI.WorkHours_secondary.Hours() + "h" + tI.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", priceBD.WorkHourPrice);
                priceBD.CarryPart += nHours;
                priceBD.Json.put("Kstt", nPrice);
            }

            // Siirtoajo waiting
            if (tI.WaitHours_secondary.TotalSeconds() > 59)
            {
                priceBD.WaitHourPrice = ApeMath.round2decString(priceWaitTime) + " \u20ac/h";
                // Secondary waiting is added into CarryPart alongside the km and hour parts.
                float fSum = tI.WaitHours_secondary.TotalHours() * priceWaitTime;
                BDPrint("KSO", ApeMath.round2decString(fSum) + " \u20ac");
                BDPrint("Kesto", tI.WaitHours_secondary.Hours() + "h" + tI.WaitHours_secondary.Minutes() + "min");
                BDPrint("Taksa", priceBD.WaitHourPrice);
                priceBD.CarryPart += fSum;
                priceBD.Json.put("KSO", priceWaitTime);
            }
        }
        else {
            // Massanajo
            int km = (int) tI.Distance;
            if (!tI.HourworkOnly) {
                priceBD.RateUnit = "\u20ac/t";
                priceBD.RateValue = km + " km";
                float nPrice = priceList.GetKmRate(km, tI.VehicleType, priceSector);
                priceBD.MassPart = nPrice * m;
                priceBD.TonnRate = ApeMath.round2decString(nPrice) + " \u20ac/t";
                BDPrint("Massanajo", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
                BDPrint("Matka", km + " km");
                BDPrint("Massa", ApeMath.round2decString(m) + " t");
                BDPrint("Taksa", priceBD.TonnRate);
                priceBD.Json.put("Au", nPrice);
            } else {
                priceBD.RateUnit = "\u20ac/h";
                priceBD.RateValue = "TT";
                // Only this mass-transport case adds trip time to WorkHours. The priced mass case
                // does not.
                if (!reCalculate) tI.WorkHours = tI.WorkHours.Add(TimeSpan.FromSeconds(tI.TripTimeM));
            }
        }
        // Requested extra hour work
        if (tI.ExtraHourworkMinutes != 0) {
            BDPrint();
            // The requested extra hour work is only printed; no price field receives it. Example:
            // 30 min at 60 €/h shows 30.
            BDPrint("TT pyydetty lis\u00e4", ApeMath.round2decString(tI.ExtraHourworkMinutes * priceWorktime / 60f) + " \u20ac");
            BDPrint("Kesto", tI.ExtraHourworkMinutes + " min");

        }
        // Extra kilometres are listed without a price.
        if (tI.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lis\u00e4", tI.ExtraKilometers + " km");
        }
        // Waiting
        if (tI.WaitHours.TotalSeconds() >= 60 && !isSiirtoAjo) {
            // General waiting is not charged on siirto runs, which bill their own waiting above.
            priceBD.WaitingPrice = tI.WaitHours.TotalHours() * priceWaitTime;
            priceBD.WaitHourPrice = ApeMath.round2decString(priceWaitTime) + " \u20ac/h";
            if (priceBD.WaitingPrice > 0) {
                BDPrint("ODOTUS", ApeMath.round2decString(priceBD.WaitingPrice) + " \u20ac");
                BDPrint("Kesto", tI.WaitHours.Hours() + "h" + tI.WaitHours.Minutes() + "min");
                BDPrint("Taksa", priceBD.WaitHourPrice);
            }
        }
        // Worktime
        if (tI.WorkHours.TotalSeconds() >= 60) {
            priceBD.WorkHourPrice = ApeMath.round2decString(priceWorktime) + " \u20ac/h";

            // This applies to every branch that left at least a minute of WorkHours. It uses
            // priceWorktime, which a named price may have replaced.
            priceBD.HourworkPrice = tI.WorkHours.TotalHours() * priceWorktime;
            if (priceBD.HourworkPrice > 0) {
                BDPrint("TT", ApeMath.round2decString(priceBD.HourworkPrice) + " \u20ac");
                BDPrint("Kesto", tI.WorkHours.Hours() + "h" + tI.WorkHours.Minutes() + "min");
                BDPrint("Taksa", priceBD.WorkHourPrice);
            }
        }

        priceBD.FullBreakdown = bd.toString();
        BDStart(); // reset
        return priceBD;
    }

}
