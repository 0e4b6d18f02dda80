package fi.dallatra.ape.pricecalc;

import fi.dallatra.ape.util.ApeFormat;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

public class PriceCalculator {

    public boolean reCalculate;

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    public enum PricingMethod {Unused, Time, Distance };

    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;
    // Minimum billed cargo loads in tonnes
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;

    private PriceList priceList = null;

    private StringBuilder bd;

    private PriceBreakdown getPriceSavonlinna(TransportInfo ti, PricingMethod pricingMethod, boolean isSiirto) throws Exception {

        // Every rate comes from priceList, so pricing cannot run without one.
        if (priceList == null)
            throw new Exception("No pricelist loaded!");

        BDStart();

        PriceBreakdown pb = new PriceBreakdown();
        pb.Json = new JSONObject();
        String pn = ti.Sector;
        // Left front and rear loads are summed and divided by 1000. Example: 6000 + 4500 gives
        // 10.5 t.
        float cargoWeight = ((float) (ti.CargoLeftFront + ti.CargoLeftRear)) / 1000;
        float tk;

        if (ti.VehicleType == 2) {
            // An exact axle-count entry wins. Without one, more than 9 axles falls back to
            // WorkTime2.9, e.g. 11 axles with no WorkTime2.11 entry. Otherwise the generic
            // WorkTime2 rate applies.
            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, pn))
                tk = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, pn);
            else if (AXLE_COUNT_COMBINATION > 9)
                tk = priceList.GetRate("WorkTime2.9", pn);
            else
                tk = priceList.GetRate("WorkTime2", pn);
        } else if (ti.VehicleType == 1) {
            tk = priceList.GetRate("WorkTime1", pn);
        } else {
            // Without an exact entry, up to 3 axles use WorkTime0.3 and anything above uses
            // WorkTime0.5.
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, pn))
                tk = priceList.GetRate("WorkTime0." + AXLE_COUNT, pn);
            else if (AXLE_COUNT <= 3)
                tk = priceList.GetRate("WorkTime0.3", pn);
            else
                tk = priceList.GetRate("WorkTime0.5", pn);
        }

        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("Tyyppi", getCTT(ti.VehicleType));
        boolean isTTLohko = PriceHelper.IsTuntityo(ti.TravelType);

        // The branches are exclusive. With isSiirto set, an hourly travel type skips this branch
        // and is priced by a later one.
        if(isTTLohko && !isSiirto) {
            BDPrint();
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";
            // Trip time is added only on a first calculation. A recalculation reuses the
            // accumulated hours, so the same trip is not counted twice.
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            // A selected named price overrides the vehicle rate, but only in this hourly branch.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, pn)) {
                tk = priceList.GetRate(ti.SelectedNamedPrice, pn);
                BDPrint("Muu ajo", ApeMath.round2decString(tk) + " " + pb.RateUnit);
            };

            pb.WorkHourPrice = ApeMath.round2decString(tk) + " €/h";
            pb.HourworkPrice = ti.WorkHours.TotalHours() * tk;

            if ((pb.HourworkPrice > 0)) {
                BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
            }
            pb.Json.put("Tt", tk);

        } else if (PriceHelper.HasSiirto(ti.TravelType) && isSiirto) {
            BDPrint();

            // Kuorman purku yht. pudotukset - edelliset pudotukset
            int carryUnloadCount = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;

            pb.RateUnit = "€/km";

            float carryUnloadTime100 = 0, carryUnloadTime50 = 0;
            float carryUnloadKm100 = 0, carryUnloadKm50 = 0;

            if(PriceHelper.IsSiirtoOnly(ti.TravelType)) {
                // Same rule as for WorkHours: secondary time grows only when not recalculating.
                if (!reCalculate)
                    ti.WorkHours_secondary = ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));

                //Siirto aika = siirtoaika
                carryUnloadTime100 = ti.WorkHours_secondary.TotalSeconds();
                carryUnloadKm100 = ti.DistanceS;
            } else {
                //100% = siirtoaika yhteensä - combiaika, 50% combiaika
                carryUnloadTime100  = (ti.te.tripTimeKoneetOn - ti.te.tripTimeCombination) + (ti.WorkHours_secondary.TotalSeconds() - ti.te.tripTimeCombinationUnload);
                carryUnloadTime50 = ti.te.tripTimeCombination + ti.te.tripTimeCombinationUnload;
                carryUnloadKm100 = ti.te.tripKmKoneetOn - ti.te.tripKmCombination;
                carryUnloadKm50 = ti.te.tripKmCombination;
            }

            float carryOneSecondPrice = 0;
            float carryOneKmPrice = 0;

            if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
                BDPrint("LOHKO", "Siirto 3-aks.");
                carryOneKmPrice = priceList.GetRate("Carry3km", pn);
                carryOneSecondPrice = priceList.GetRate("Carry3", pn);
            } else {
                BDPrint("LOHKO", "Siirto 4-aks.");
                carryOneKmPrice = priceList.GetRate("Carry4km", pn);
                carryOneSecondPrice = priceList.GetRate("Carry4", pn);
            }

            BDPrint("Purku", carryUnloadCount + " kpl");

            // Times are in seconds and are divided by 3600, so the Carry3/Carry4 rates are applied
            // per hour, as the breakdown prints them. Example: 5400 s at 60 gives 90 €.
            pb.CarryPart = carryUnloadKm100 * carryOneKmPrice + (carryUnloadTime100 / 3600) * carryOneSecondPrice;
            // The 50% share is halved after pricing. Example: 10 km at 2 €/km plus 1800 s at 60
            // €/h gives (20 + 30) / 2 = 25 €.
            pb.CarryPart += (carryUnloadKm50 * carryOneKmPrice + (carryUnloadTime50 / 3600) * carryOneSecondPrice) / 2;

            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            BDPrint("Kesto 100%", ApeFormat.secondsToHHMM((int) carryUnloadTime100));
            BDPrint("Kesto 50%", ApeFormat.secondsToHHMM((int) carryUnloadTime50));
            BDPrint("Matka 100%", ApeMath.round1decString(carryUnloadKm100) + " km");
            BDPrint("Matka 50%", ApeMath.round1decString(carryUnloadKm50) + " km");
            BDPrint("Tuntitaksa", ApeMath.round2decString(carryOneSecondPrice) + " €/h");
            BDPrint("Matkataksa", ApeMath.round2decString(carryOneKmPrice) + " €/km");

        } else if (!ti.HourworkOnly && ti.startedAsContract) {
            //for cargoweight sum the left front and rear, convert to T
            BDPrint("Kuorma", ApeMath.round2decString(cargoWeight) + " tn");

            // If the cargoweight < constant, then use the constant value instead of actual cargoweight
            float tonneprice = 0;
            if (ti.VehicleType == 2 ) {
                // Guaranteed minimum load. Example: 8.5 t against a 12 t minimum bills 12 t.
                cargoWeight = cargoWeight > (MIN_CARGO_LOAD_KASETTI_T) ? cargoWeight : (MIN_CARGO_LOAD_KASETTI_T);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            }
            else {
                cargoWeight = cargoWeight > MIN_CARGO_LOAD_T ? cargoWeight : MIN_CARGO_LOAD_T;
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }

            // Distance is truncated to whole kilometres before the rate lookup, e.g. 47.9 becomes
            // 47.
            int throughKM = (int) ti.Distance;
            pb.RateUnit = "€/t";
            pb.RateValue = throughKM + " km";
            tonneprice = priceList.GetKmRate(throughKM, ti.VehicleType, pn);
            pb.MassPart = cargoWeight * tonneprice;
            pb.TonnRate = ApeMath.round2decString(tonneprice) + " €/t";

            BDPrint("Massanajo", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Matka", throughKM + " km");
            BDPrint("Taksa", pb.TonnRate);

            pb.WorkHourPrice = ApeMath.round2decString(tk) + " €/h";
            pb.HourworkPrice = ti.WorkHours.TotalHours() * tk;

            if ((pb.HourworkPrice > 0)) {
                BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
            }

            pb.Json.put("Au", tonneprice);

        } else {
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";

            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            pb.WorkHourPrice = ApeMath.round2decString(tk) + " €/h";
            pb.HourworkPrice = ti.WorkHours.TotalHours() * tk;

            if ((pb.HourworkPrice > 0)) {
                BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice));
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
            }
        }


        // The extra minutes appear only in the breakdown text and leave pb's prices unchanged.
        // Example: 30 min at 80 €/h shows 40 €. They use tk, which a selected named price may have
        // replaced.
        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            BDPrint("TT pyydetty lisä", ApeMath.round2decString((tk * ti.ExtraHourworkMinutes / 60)) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
        }

        if (ti.ExtraKilometers != 0) {
            BDPrint();

            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km" );
        }

        // The breakdown text is captured before BDStart is called again.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }
}
