package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.json.JSONObject;

public class PriceCalculator {
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private float MAX_WEIGHT_NUPPI_T;
    private float MAX_WEIGHT_VAUNU_T;
    public boolean reCalculate;
    private PriceList priceList;
    private StringBuilder bd;

    /**
     * Hinnoitteluperuste, esim. tunnit vai km
     */
    public enum PricingMethod {Unused, Time, Distance}

    /**
     * Throws if no price list is loaded. When removeUnloadingFromTripTime is true, only km,
     * transfer, secondary-hour and tow pricing contribute. When it is false, the hourly, km and
     * cargo blocks apply, with surcharges.
     */
    private PriceBreakdown getPricePoriMakivaara(TransportInfo t, PricingMethod pm, boolean removeUnloadingFromTripTime) throws Exception {
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown pb = new PriceBreakdown();
        pb.Json = new JSONObject();
        String SECTOR = t.Sector;
        // Kilograms to tonnes: 12000 + 8000 gives 20 t.
        float cargoWeightT = (t.CargoLeftFront + t.CargoLeftRear) / 1000f;

        float hourPrice, hourPriceWait;
        if (t.VehicleType == 2) {
            // The tier is chosen by the combined maximum weight. The limits sit just under 76 and
            // 68, so a float sum of exactly 76 still gets the _76 tier.
            if (MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T > 75.9) {
                hourPrice = priceList.GetRate("WorkTime2_76", SECTOR);
                hourPriceWait = priceList.GetRate("WaitTime2_76", SECTOR);
            } else if (MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T > 67.9) {
                hourPrice = priceList.GetRate("WorkTime2_68", SECTOR);
                hourPriceWait = priceList.GetRate("WaitTime2_68", SECTOR);
            } else {
                hourPrice = priceList.GetRate("WorkTime2_60", SECTOR);
                hourPriceWait = priceList.GetRate("WaitTime2_60", SECTOR);
            }
        } else if (t.VehicleType == 1) {
            hourPrice = priceList.GetRate("WorkTime1", SECTOR);
            hourPriceWait = priceList.GetRate("WaitTime1", SECTOR);
        } else {
            // An axle-specific rate is preferred. Without one, fewer than 3 axles fall back to 0.3
            // and the rest to 0.5; for example, 4 axles use WorkTime0.5.
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, SECTOR))
                hourPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, SECTOR);
            else
                hourPrice = (AXLE_COUNT < 3)
                        ? priceList.GetRate("WorkTime0.3", SECTOR) : priceList.GetRate("WorkTime0.5", SECTOR);

            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, SECTOR))
                hourPriceWait = priceList.GetRate("WaitTime0." + AXLE_COUNT, SECTOR);
            else
                hourPriceWait = (AXLE_COUNT < 3)
                        ? priceList.GetRate("WaitTime0.3", SECTOR)
                        : priceList.GetRate("WaitTime0.5", SECTOR);
        }

        // The guarantee applies only above 0.1 t, so an empty run is not raised. For example,
        // MIN_CARGO_LOAD_T 30 gives a 24 t floor, and a 20 t load is billed as 24 t.
        if (cargoWeightT > .1f) {
            BDPrint("Kuorma", ApeMath.round2decString(cargoWeightT) + " tn");

            // takuukuorma: 80 % minimikuormasta
            if (t.VehicleType == 2) {
                cargoWeightT = Math.max(MIN_CARGO_LOAD_KASETTI_T * .8f, cargoWeightT);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * .8f) + " tn");
            } else {
                cargoWeightT = Math.max(MIN_CARGO_LOAD_T * .8f, cargoWeightT);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * .8f) + " tn");
            }
        }

        float night_look = 1.0f;
        if (t.nightTime > 60.0f)
            night_look = 1.1f;

        // The Saturday surcharge uses the device clock at calculation time, not the trip times.
        // Recalculating the same trip on another day can change the multiplier. Night alone gives
        // 1.1; Saturday from 16:00 gives 1.25 with night, or 1.15 without.
        Calendar cal = Calendar.getInstance();
        int cDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        if (cDayOfWeek == Calendar.SATURDAY && currentHour >= 16)
            night_look += 0.15f;


        // In transfer mode the hourly rates stay unscaled. The secondary work and wait hours below
        // are therefore priced without night or Saturday surcharges.
        if (night_look > 1.0f && !removeUnloadingFromTripTime) {
            hourPriceWait *= night_look;
            hourPrice *= night_look;
        }

        BDPrint("Väli", (int) t.te.lastStopKilometers + " - " + (int) t.te.totalKilometers);
        BDPrint("Aika", (SDF_TIME.format(t.te.lastStopTime) + " - " + SDF_TIME.format(t.EndTime)));

        BDPrint("Tyyppi", getCTT(t.VehicleType));
        BDPrint("Takuu", ApeMath.round2decString(cargoWeightT) + " tn");

        // Hinta lohkoille
        // Tuntityö
        if (PriceHelper.IsTuntityo(t.TravelType) && !removeUnloadingFromTripTime) {
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";

            // reCalculate keeps trip time from being added to t.WorkHours twice. This call mutates
            // the caller's TransportInfo.
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));

            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR)) {
                // This replaces the already scaled hourPrice with the fresh named rate times
                // night_look, so the surcharge is applied only once.
                hourPrice = priceList.GetRate(t.SelectedNamedPrice, SECTOR) * night_look;
                BDPrint("Muu ajo", ApeMath.round2decString(hourPrice) + " " + pb.RateUnit);
            }

            pb.Json.put("Tt", hourPrice);
        }
        // Kilometritaksa
        else if ((t.TravelType & 0x100) == 0x100) {
            float kmnum = t.te.totalKilometers - t.te.lastStopKilometers;
            float kmRate;
            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR))
                kmRate = priceList.GetRate(t.SelectedNamedPrice, SECTOR);
            else
                kmRate = 0.0f;

            pb.RateUnit = "€/km";
            pb.RateValue = ApeMath.round1decString(kmnum) + " km";
            pb.MassPart = (kmnum * kmRate);
            pb.TonnRate = ApeMath.round2decString(kmRate) + " €/km";
            pb.CarryPart = 0.0f;

            BDPrint("KILOMETRIAJO", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Matka", pb.RateValue);
            BDPrint("Taksa", pb.TonnRate);
        }
        // Kuljetuslohko
        else if ((t.TravelType & 1) == 1 && !removeUnloadingFromTripTime) {

            int taksaKm = (int) t.Distance;
            if (!t.HourworkOnly) {
                // paluukuorma puoleen hintaan, yö- ja lauantailisä mukana
                float kerroin = ((t.TravelType & 8) != 0 ? .5f : 1.0f) * night_look;
                pb.RateUnit = "€/t";
                pb.RateValue = taksaKm + " km";

                // Bit 0x20 always reads the "TH" rate table, whatever the sector. Its displayed
                // rate leaves out kerroin. Both branches store the unscaled rate in Json "Au".
                if ((t.TravelType & 0x20) != 0) {
                    float tonnRate = priceList.GetKmRate(taksaKm, t.VehicleType, "TH");
                    pb.MassPart = cargoWeightT * tonnRate * kerroin;
                    pb.TonnRate = ApeMath.round2decString(tonnRate) + " €/t";
                    BDPrint("MURSKE", ApeMath.round2decString(pb.MassPart) + " €");
                    BDPrint("Matka", taksaKm + " km");
                    BDPrint("Taksa", pb.TonnRate);
                    pb.Json.put("Au", tonnRate);
                } else {
                    float tonnRate = priceList.GetKmRate(taksaKm, t.VehicleType, SECTOR);
                    pb.MassPart = cargoWeightT * tonnRate * kerroin;
                    pb.TonnRate = ApeMath.round2decString(tonnRate * kerroin) + " €/t";
                    BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
                    BDPrint("Matka", taksaKm + " km");
                    BDPrint("Taksa", pb.TonnRate);
                    if (kerroin < 1.0f) {
                        BDPrint("Paluukuorma", "kerroin " + ApeMath.round1dec(kerroin));
                    }
                    pb.Json.put("Au", tonnRate);
                }
            }
        }

        //
        //************************************
        //  S I I R T O A J O     N U P P I  //
        //  S I I R T O A J O  L A V E T T I  //
        //************************************
        //
        if (PriceHelper.HasSiirto(t.TravelType) && removeUnloadingFromTripTime) {
            int kone = t.te.totalKonePudotukset - t.te.lastStopKonePudotukset;
            pb.RateUnit = "€/km";

            if (PriceHelper.IsSiirtoType1(t.TravelType)) {
                BDPrint("LOHKO ", "Siirtoajo nuppi");
                BDPrint("Purku", kone + " kpl");

                float ksKrt = 0.0f;
                if (kone > 0) {
                    int iksp = t.te.totalPysahdykset + t.te.totalPurut;
                    int paidStops = t.te.totalPaidStops;
                    // Per-stop charges shrink harmonically: the n-th paid stop costs rate/n. With
                    // rate 50, totalPaidStops 0 and 3 stops, that is 50 + 25 + 16.67 = 91.67.
                    // paidStops is a local copy, so te.totalPaidStops is not advanced here. If
                    // kone > 0 but no stops exceed totalPaidStops, ksKrt stays 0.
                    while (paidStops < iksp) {
                        float nw = priceList.GetRate("SiirtoajoNuppiKone", SECTOR);
                        ksKrt += (nw / (++paidStops));
                    }
                }

                // hinta / km
                float ksKm = priceList.GetRate("SiirtoajoNuppi", SECTOR);
                pb.CarryPart = t.DistanceS * ksKm + ksKrt;

                BDPrint("SIIRTOAJO NUPPI", ApeMath.round2decString(pb.CarryPart) + " €");
                BDPrint("Taksa", ApeMath.round2decString(ksKrt) + "€/krt " + ApeMath.round2decString(ksKm) + "€/km");

                pb.Json.put("KsKrt", ksKrt);
                pb.Json.put("KsKm", ksKm);
            } else if (PriceHelper.IsSiirtoType2(t.TravelType)) {
                BDPrint("LOHKO", "Siirtoajo lavetti");
                BDPrint("Purku", kone + " kpl");

                float ksKrt = 0.0f;
                if (kone > 0) {
                    int iksp = t.te.totalPysahdykset + t.te.totalPurut;
                    // Same harmonic per-stop sum as the nuppi branch. TravelTypeExtra switches
                    // both the per-stop and per-km rates to the Yhd entries.
                    for (int paidStops = t.te.totalPaidStops; paidStops < iksp; paidStops++) {
                        float nw = (t.TravelTypeExtra ? priceList.GetRate("SiirtoajoYhdKone", SECTOR) : priceList.GetRate("SiirtoajoLavettiKone", SECTOR));
                        ksKrt += (nw / (paidStops + 1));
                    }
                }

                float ksKm = 0.0f;
                if (t.TravelTypeExtra) ksKm = priceList.GetRate("SiirtoajoYhd", SECTOR);
                else
                    ksKm = priceList.GetRate("SiirtoajoLavetti", SECTOR);
                pb.CarryPart = t.DistanceS * ksKm + ksKrt;

                if (t.TravelTypeExtra)
                    BDPrint("SIIRTO NUPPI+LAVETTI", ApeMath.round2decString(pb.CarryPart) + " €");
                else
                    BDPrint("SIIRTOAJO LAVETTI", ApeMath.round2decString(pb.CarryPart) + " €");
                BDPrint("Taksa", ApeMath.round2decString(ksKrt) + "€/krt " + ApeMath.round2decString(ksKm) + "€/km");

                pb.Json.put("KsKrt", ksKrt);
                pb.Json.put("KsKm", ksKm);
            }
        }

        pb.WaitHourPrice = ApeMath.round2decString(hourPriceWait) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(hourPrice) + " €/h";
        // Primary wait and work prices are computed in both modes; the flag only suppresses their
        // printout.
        pb.WaitingPrice = t.WaitHours.TotalHours() * hourPriceWait;
        pb.HourworkPrice = t.WorkHours.TotalHours() * hourPrice;

        if (pb.WaitingPrice > 0 && !removeUnloadingFromTripTime) {
            BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", t.WaitHours.Hours() + "h" + t.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0 && !removeUnloadingFromTripTime) {
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", t.WorkHours.Hours() + "h" + t.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        // -------------------
        // Siirtoajon tuntityö
        //
        if (t.WorkHours_secondary.TotalSeconds() > 59f && removeUnloadingFromTripTime) {
            pb.WorkHourPrice = ApeMath.round2decString(hourPrice) + " €/h";
            float yp = t.WorkHours_secondary.TotalHours() * hourPrice;
            BDPrint("KSTT", ApeMath.round2decString(yp) + " €");
            BDPrint("Kesto", t.WorkHours_secondary.Hours() + "h" + t.WorkHours_secondary.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
            pb.HourworkPrice += yp;
            pb.Json.put("Kstt", hourPrice);
        }
        // --------------------------
        // Siirtoajon odotustunnit
        //
        if (t.WaitHours_secondary.TotalSeconds() > 59f && removeUnloadingFromTripTime) {
            pb.WaitHourPrice = ApeMath.round2decString(hourPriceWait) + " €/h";
            float yp = t.WaitHours_secondary.TotalHours() * hourPriceWait;
            BDPrint("ODOTUS", ApeMath.round2decString(yp) + " €");
            BDPrint("Kesto", t.WaitHours_secondary.Hours() + "h" + t.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
            // The secondary waiting cost is priced at the wait rate but added into HourworkPrice,
            // not WaitingPrice.
            pb.HourworkPrice += yp;
            pb.Json.put("Kso", hourPriceWait);
        }

        //
        // Hinauslisä yli 20 km
        //
        if (t.te.meterToggleTime >= 60)
            if (t.te.meterToggleKm < 20 ||
                    t.SelectedNamedPrice.equals("HinausYli20") ||
                    t.SelectedNamedPrice.equals("Hinaus")) {
                // ei hinauslisää
            } else {
                float ra = priceList.GetRate("MeterToggle3", SECTOR) * t.te.meterToggleKm;
                BDPrint("HINAUS", "yli 20 km");
                BDPrint("Hinta", ApeMath.round2decString(ra) + " €");
                BDPrint("Taksa", priceList.GetRate("MeterToggle3", SECTOR) + " €/km");
                pb.CarryPart += ra;
            }


        // The requested extra minutes are only shown, not added to pb. For example, 30 min at 80
        // €/h shows 40 €.
        if (t.ExtraHourworkMinutes != 0) {
            BDPrint();

            float extra = hourPrice * t.ExtraHourworkMinutes / 60.0f;

            BDPrint("TT pyydetty lisä", ApeMath.round2decString(extra) + " €");
            BDPrint("Kesto", t.ExtraHourworkMinutes + " min");
        }
        if (t.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", t.ExtraKilometers + " km");
        }
        // These lines are labels only; the multipliers were applied earlier from the same captured
        // day and hour.
        if (t.nightTime > 60 && !removeUnloadingFromTripTime) {
            BDPrint("Yölisä", "+10%");
        }
        if (cDayOfWeek == Calendar.SATURDAY && currentHour >= 16 && !removeUnloadingFromTripTime) {
            BDPrint("Launtailisä", "+15%");
        }

        // bd is cleared after capture so the next call starts empty.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

    /**
     * Throws if no price list is loaded. No night or Saturday surcharge is applied here.
     */
    private PriceBreakdown getPriceKuljetusPolar(TransportInfo t, PricingMethod pm, boolean removeUnloadingFromTripTime) throws Exception {
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown pb = new PriceBreakdown();
        float hp, hp2;

        String SECTOR = t.Sector;
        float cargoWeightT = (t.CargoLeftFront + t.CargoLeftRear) / 1000f;

        if (cargoWeightT > .1f) {
            // The guarantee here applies only when TravelType is exactly 1. It is based on 80 % of
            // the maximum weights; for example, MAX_WEIGHT_NUPPI_T 26 gives a 20.8 t floor.
            if (t.TravelType == 1) {
                BDPrint("Kuorma", cargoWeightT + " tn");

                if (t.VehicleType == 2) // kasetti
                    cargoWeightT = Math.max((MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T) * .8f, cargoWeightT);
                else if (t.VehicleType == 0) // nuppi
                    cargoWeightT = Math.max(MAX_WEIGHT_NUPPI_T * .8f, cargoWeightT);
                else // vaunu
                    cargoWeightT = Math.max(MAX_WEIGHT_VAUNU_T * .8f, cargoWeightT);

                BDPrint("Takuu", cargoWeightT + " tn");
            }
        }

        BDPrint("Kok m.", (int) t.te.totalKilometers + " km");
        BDPrint("Aika", SDF_TIME.format(t.te.lastStopTime) + "-" + SDF_TIME.format(t.EndTime));

        BDPrint("Autotyyppi", getCTT(t.VehicleType));

        if (t.VehicleType == 0) // nuppi
        {
            hp = priceList.GetRate("WaitTime0", SECTOR);

            // The fallback threshold differs from the other method: only more than 5 axles use
            // 0.5, so 5 axles without their own entry use 0.3.
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, t.Sector))
                hp2 = priceList.GetRate("WorkTime0." + AXLE_COUNT, t.Sector);
            else if (AXLE_COUNT > 5)
                hp2 = priceList.GetRate("WorkTime0.5", SECTOR);
            else
                hp2 = priceList.GetRate("WorkTime0.3", SECTOR);
        } else if (t.VehicleType == 1) {
            hp = priceList.GetRate("WaitTime1", SECTOR);
            // 7 or more axles on either count selects the WorkTime1.7 rate.
            if (AXLE_COUNT >= 7 || AXLE_COUNT_COMBINATION >= 7)
                hp2 = priceList.GetRate("WorkTime1.7", SECTOR);
            else
                hp2 = priceList.GetRate("WorkTime1", SECTOR);
        } else {
            hp = priceList.GetRate("WaitTime2", SECTOR);

            // Without an exact combination rate, 9 or more axles use 2.9 and the rest 2.7.
            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, SECTOR))
                hp2 = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, SECTOR);
            else if (AXLE_COUNT_COMBINATION >= 9)
                hp2 = priceList.GetRate("WorkTime2.9", SECTOR);
            else
                hp2 = priceList.GetRate("WorkTime2.7", SECTOR);
        }

        // Here bit 8 means hourly work, unlike the return-load meaning above.
        if ((t.TravelType & 0x80) == 0x80
                || (t.TravelType & 8) == 8) {

            pb.RateUnit = "€/h";
            // Same double-add guard as in the other method.
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));

            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR)) {
                hp2 = priceList.GetRate(t.SelectedNamedPrice, SECTOR);
                BDPrint("Muut tuntityöt", ApeMath.round2decString(hp2) + " " + pb.RateUnit);
            }
        } else if (PriceHelper.isKmAjo(t.TravelType)) {
            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR)) {
                pb.RateUnit = "€/km";
                float kmRate = priceList.GetRate(t.SelectedNamedPrice, SECTOR);
                // Km billing here uses t.Distance. Without a named price, MassPart is left as is.
                pb.MassPart = (t.Distance * kmRate);
                BDPrint("Km-ajo", ApeMath.round2decString(kmRate) + " " + pb.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(pb.MassPart) + " €");
            }
        } else if (!t.HourworkOnly) {
            int kyU3 = (int) t.Distance;

            {
                pb.RateUnit = "€/t";
                pb.RateValue = kyU3 + " km";
                float tonnRate = priceList.GetKmRate(kyU3, t.VehicleType, SECTOR);
                pb.MassPart = cargoWeightT * tonnRate;
                pb.TonnRate = ApeMath.round2decString(tonnRate) + " €/t";
                pb.CarryPart = 0.0f;
                pb.TransitExtra = 0.0f;

                BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
                BDPrint("AU km", pb.RateValue);
                BDPrint("Taksa", pb.TonnRate);
                BDPrint("Sektori", SECTOR);
            }
        } else {
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));
        }


        pb.WaitHourPrice = ApeMath.round2decString(hp) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(hp2) + " €/h";
        pb.WaitingPrice = t.WaitHours.TotalHours() * hp;
        pb.HourworkPrice = t.WorkHours.TotalHours() * hp2;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", t.WaitHours.Hours() + "h" + t.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", t.WorkHours.Hours() + "h" + t.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }
}
