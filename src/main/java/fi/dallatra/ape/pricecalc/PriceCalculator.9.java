package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {
    /**
     * SimpleDateFormat and bd are mutable per-instance state, so one calculator must not price
     * from several threads at once.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    public boolean reCalculate;
    private PriceList priceList;
    private StringBuilder bd;

    public static enum PricingMethod {
        Unused,
        Time,
        Distance
    }

    private PriceBreakdown getPriceJoensuu(TransportInfo ti, PricingMethod pricingMethod, boolean extensionPricing) throws Exception {

        // Fails before any breakdown text is started.
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }

        BDStart();
        PriceBreakdown pricingInfo = new PriceBreakdown();
        String sect = ti.Sector;

        // cargo weight kg -> tonnes
        float cargoLoadInTonn = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Kok m.", ((int)ti.te.totalKilometers) + " km");
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(ti.EndTime));
        BDPrint("Autotyyppi", getCTT(ti.VehicleType));

        // Loads of 0.1 t or less keep their actual weight. Heavier loads are raised to the
        // guaranteed minimum, e.g. 3 t with an 8 t minimum is priced as 8 t.
        if (cargoLoadInTonn > 0.1f)
        {
            BDPrint("Kuorma", ApeMath.round2dec(cargoLoadInTonn) + " tn");

            if (ti.VehicleType == 2) {
                cargoLoadInTonn = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoLoadInTonn);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            } else {
                cargoLoadInTonn = Math.max(MIN_CARGO_LOAD_T, cargoLoadInTonn);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }
        }

        //
        // Get default hour work&wait rates
        //
        float hourworkRate, hourworkExtraRate, requestedWorkRate;
        float waitingRate = priceList.GetTimeRate("WaitTime", ti.VehicleType, sect);
        hourworkRate = priceList.GetTimeRate("WorkTime", ti.VehicleType, sect);

        //
        // Hours - find possible named hour rate for axles
        // If not found existing will be used
        //

        if (ti.VehicleType == 0) {

            // The key is built from the axle count, e.g. 4 axles looks up "WorkTime0.4". If it is
            // missing, the default WorkTime rate stays.
            String APN = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(APN, sect)) {
                hourworkRate = priceList.GetRate(APN, sect);
                BDPrint("Akselit", AXLE_COUNT);
            }
        }
        else if (ti.VehicleType == 2) {

            String APN = "WorkTime2." + AXLE_COUNT_COMBINATION;
            if (priceList.NamedPriceExists(APN, sect)) {
                hourworkRate = priceList.GetRate(APN, sect);
                BDPrint("Akselit", AXLE_COUNT_COMBINATION);
            }
        }

        //
        // TravelType calc
        //

        float hours;
        float carryHourRate = 0;

        // The low three bits select the travel type. Bit 0x80 is tested separately and switches to
        // extension pricing.
        int travelType = ti.TravelType & 7;

        if ((ti.TravelType & 0x80) == 0x80) {

            //
            // Táydet.täte-lisätyö hinnoittelu
            //

            pricingInfo.RateUnit = "€/h";
            // WorkHours is changed on ti itself: each call without reCalculate adds TripTimeM
            // again, so a repeated pricing of the same trip must set reCalculate to keep the trip
            // time from being counted twice.
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }

            hourworkExtraRate = hourworkRate;
            if (travelType == 3 ||
                    travelType == 5) {
                hourworkExtraRate = priceList.GetRate("SiirtoajoLavetti", sect);
            }

            String APN = ti.SelectedNamedPrice;
            // A selected named price replaces the work rate. Without one, work is billed at
            // hourworkExtraRate, while requestedWorkRate keeps the earlier rate for the requested
            // extra line.
            if (priceList.NamedPriceExists(APN, sect)) {
                requestedWorkRate = priceList.GetRate(APN, sect);
                BDPrint("Muut tuntityöt", ApeMath.round2decString(requestedWorkRate) + " " + pricingInfo.RateUnit);
                hourworkRate = requestedWorkRate;
            } else {
                // korvataan tavihinta taksalla hourworkExtraRate
                requestedWorkRate = hourworkRate;
                hourworkRate = hourworkExtraRate;
            }
        }
        else {

            //
            // NORM-Laskutus
            //

            if (travelType == 3 || travelType == 5) {
                // Types 3 and 5 also have bit 2 or bit 4 set, so this test must stay ahead of the
                // Siirtoajo bit test below, or combination runs would be priced as plain carry
                // trips.
                TimeSpan tsTrans = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));
                float distTrans = ti.te.totalKilometers - ti.te.lastStopKilometers;

                float carry_25hour = priceList.GetRate("SiirtoajoLavetti_25", sect);
                float carry_km = priceList.GetRate("SiirtoajoLavetti_km", sect);

                float carryWorkRate = priceList.GetRate("SiirtoajoLavetti", sect);

                pricingInfo.CarryHourPrice = ApeMath.round2decString(carry_25hour) + " €/h";
                pricingInfo.CarryKmPrice = ApeMath.round2decString(carry_km) + " €/km";
                pricingInfo.WorkHourPrice = ApeMath.round2decString(carryWorkRate) + " €/h";

                // yli 25km kuljetukset
                pricingInfo.CarryKmPrice = pricingInfo.CarryHourPrice + " + "  + pricingInfo.CarryKmPrice;
                pricingInfo.RateUnit = "€/km";
                pricingInfo.RateValue = ApeMath.round1decString(distTrans) + " km";

                // Distance and duration are both charged. Example: 30 km at 2 €/km plus 1.5 h at
                // 80 €/h gives 60 + 120 = 180 €.
                pricingInfo.CarryPart = distTrans * carry_km + (float) tsTrans.TotalHours() * carry_25hour;
                pricingInfo.MassPart = 0;

                BDPrint("YHDISTELMÄAJO", ApeMath.round2decString(pricingInfo.CarryPart) + " €");
                BDPrint("Matka", pricingInfo.RateValue);
                BDPrint("Aika", tsTrans.Hours() + "h" + tsTrans.Minutes() + "min");
                BDPrint("Taksa", pricingInfo.CarryKmPrice);
                // Overwritten after the Taksa line is printed, so the KSTT lines show the work
                // rate.
                pricingInfo.CarryHourPrice = ApeMath.round2dec(carryWorkRate) + " €/h";

                // kuormaamaton hintaan tt über
                pricingInfo.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryWorkRate;
                pricingInfo.CarryPart += pricingInfo.CarryHour2Price;

                if (pricingInfo.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pricingInfo.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pricingInfo.CarryHourPrice);
                }

            } else if ((ti.TravelType & 4) == 4 || (ti.TravelType & 2) == 2) {
                //
                // Siirtoajo
                //

                // Lavetti/nuppi kaukosiirto?

                TimeSpan tsCarry = TimeSpan.FromSeconds(ti.TripTimeS);

                if (ti.CarryTripIsTimeBased) {

                    // siirtoajoaika perusteinen hinnoittelu (kesto)

                    String tunnisteBS = "";
                    // When both bits are set, nuppi wins.
                    if ((ti.TravelType & 2) != 0) {
                        carryHourRate = priceList.GetRate("SiirtoajoNuppi", sect);
                        tunnisteBS = "Nuppi";
                    } else if ((ti.TravelType & 4) != 0) {
                        carryHourRate = priceList.GetRate("SiirtoajoLavetti", sect);
                        tunnisteBS = "Lavetti";
                    }

                    pricingInfo.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
                    pricingInfo.CarryKmPrice = pricingInfo.CarryHourPrice;
                    pricingInfo.RateUnit = "€/h";
                    pricingInfo.RateValue = tsCarry.Hours() + "h " + tsCarry.Minutes() + "min";
                    pricingInfo.CarryPart = (float) tsCarry.TotalHours() * carryHourRate;
                    pricingInfo.MassPart = 0;

                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pricingInfo.CarryPart) + " €");
                    BDPrint("Tyyppi", tunnisteBS);
                    BDPrint("Taksa", pricingInfo.CarryHourPrice);
                    BDPrint("Kesto", pricingInfo.RateValue);
                    // From here on, waiting and secondary waiting are priced at the carry hour
                    // rate, not the WaitTime rate.
                    waitingRate = carryHourRate;

                } else {

                    // yli 25km siirto-ajot

                    float kmSiirto = ti.DistanceS;

                    float carry_km = 0;
                    BDPrint("Yli 25km siirto", "€/km");

                    String tunnisteBS = "";
                    if ((ti.TravelType & 2) != 0) {
                        carry_km = priceList.GetRate("SiirtoajoNuppi_km", sect);
                        carryHourRate = priceList.GetRate("SiirtoajoNuppi_25", sect);
                        tunnisteBS = "Nuppi";
                    } else if ((ti.TravelType & 4) != 0) {
                        carry_km = priceList.GetRate("SiirtoajoLavetti_km", sect);
                        carryHourRate = priceList.GetRate("SiirtoajoLavetti_25", sect);
                        tunnisteBS = "Lavetti";
                    }

                    pricingInfo.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
                    pricingInfo.CarryKmPrice = ApeMath.round2decString(carry_km) + " €/km";

                    // yli 25km siirto
                    pricingInfo.CarryKmPrice = pricingInfo.CarryHourPrice + " + "  + pricingInfo.CarryKmPrice;
                    pricingInfo.RateUnit = "€/km";
                    pricingInfo.RateValue = ApeMath.round1decString(kmSiirto) + " km";

                    pricingInfo.CarryPart = kmSiirto * carry_km + (float) tsCarry.TotalHours() * carryHourRate;
                    pricingInfo.MassPart = 0;

                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pricingInfo.CarryPart) + " €");
                    BDPrint("Tyyppi", tunnisteBS);
                    BDPrint("Matka", pricingInfo.RateValue);
                    BDPrint("Aika", tsCarry.Hours() + "h" + tsCarry.Minutes() + "min");
                    BDPrint("Taksa", pricingInfo.CarryKmPrice);
                }

                pricingInfo.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
                // In distance-based carry this is the _25 hour rate, not a work rate.
                pricingInfo.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryHourRate;
                pricingInfo.CarryPart += pricingInfo.CarryHour2Price;

                if (pricingInfo.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pricingInfo.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pricingInfo.CarryHourPrice);
                }

            } else if (ti.HourworkOnly) {
                //
                // Tuntityö
                //

                pricingInfo.RateUnit = "€/h";
                pricingInfo.RateValue = "TT";

            } else {
                //
                // Metriä työ/km/tn
                //

                int distanceInMetres = (int)ti.Distance;

                pricingInfo.RateUnit = "€/t";
                pricingInfo.RateValue = distanceInMetres + " km";

                float kmTaksa = priceList.GetKmRate(distanceInMetres, ti.VehicleType , sect);

                // Uses the weight after the minimum guarantee. Example: 5 t actual, 8 t minimum, 4
                // €/t gives 32 €.
                pricingInfo.MassPart = cargoLoadInTonn * kmTaksa;
                pricingInfo.TonnRate = ApeMath.round2decString(kmTaksa) + " €/t";
                pricingInfo.CarryPart = 0;
                pricingInfo.TransitExtra = 0;

                BDPrint("AU", ApeMath.round2decString(pricingInfo.MassPart) + " €");
                BDPrint("AU km", pricingInfo.RateValue);
                BDPrint("Taksa", pricingInfo.TonnRate);
                BDPrint("Sektori", sect);
            }

            requestedWorkRate = hourworkRate;
        }

        pricingInfo.WaitHourPrice = ApeMath.round2decString(waitingRate) + " €/h";
        pricingInfo.WorkHourPrice = ApeMath.round2decString(hourworkRate) + " €/h";

        pricingInfo.WaitingPrice = ti.WaitHours.TotalHours() * waitingRate;
        pricingInfo.HourworkPrice = ti.WorkHours.TotalHours() * hourworkRate;

        if (pricingInfo.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pricingInfo.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pricingInfo.WaitHourPrice);
        }
        if (pricingInfo.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pricingInfo.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pricingInfo.WorkHourPrice);
        }

        // Secondary waiting is capped at 2 h whenever CarryTripIsTimeBased is false, whatever the
        // travel type. Hours beyond 2 are priced separately below.
        hours = ti.WaitHours_secondary.TotalHours();

        if (ti.CarryTripIsTimeBased == false) {
            // yli 25km alueella, lasketaan vain kaksi tuntia
            hours = Math.min(hours, 2);
        }

        float koWaitingPrice = hours * waitingRate;

        if (koWaitingPrice > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(koWaitingPrice) + " €");
            if (ti.CarryTripIsTimeBased == false && ti.WaitHours_secondary.Hours() >= 2) {
                BDPrint("Kesto", "2h");
            } else {
                BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            }
            BDPrint("Taksa", pricingInfo.WaitHourPrice);
            pricingInfo.WaitingPrice += koWaitingPrice;
        }

        // The part beyond 2 h uses the nuppi or lavetti 2h rate. If neither bit 2 nor bit 4 is
        // set, that excess is not billed at all. Example: 3.5 h at 50 €/h and a 2h rate of 70 €/h
        // gives 2 × 50 + 1.5 × 70 = 205 €.
        if (ti.WaitHours_secondary.TotalHours() > 2 && ti.CarryTripIsTimeBased == false) {
            // ylitetään siirtoajo-odotushinnoittelurajat, hinnoitellaan ylärajan ylityksen

            if ((ti.TravelType & 2) != 0) {

                // hinnoittelu ylimeno siirtoodotus, nuppi

                float p = priceList.GetRate("SiirtoOdotusNuppi2h", sect);
                float h = ti.WaitHours_secondary.TotalHours() - 2;
                TimeSpan time = TimeSpan.FromHours(h);
                koWaitingPrice = h * p;

                BDPrint("KS-ODOTUS(YLI 2h)", ApeMath.round2decString(koWaitingPrice) + " €");
                BDPrint("Kesto", time.Hours() + "h" + time.Minutes() + "min");
                BDPrint("Taksa", ApeMath.round2decString(p) + " €/h");

                pricingInfo.WaitingPrice += koWaitingPrice;

            } else if ((ti.TravelType & 4) != 0) {

                // hinnoittelu ylimeno siirtoodotus, lavetti

                float p = priceList.GetRate("SiirtoOdotusLavetti2h", sect);
                float h = ti.WaitHours_secondary.TotalHours() - 2;
                TimeSpan time = TimeSpan.FromHours(h);
                koWaitingPrice = h * p;

                BDPrint("KS-ODOTUS(YLI 2h)", ApeMath.round2decString(koWaitingPrice) + " €");
                BDPrint("Kesto", time.Hours() + "h" + time.Minutes() + "min");
                BDPrint("Taksa", ApeMath.round2decString(p) + " €/h");

                pricingInfo.WaitingPrice += koWaitingPrice;
            }
        }

        // lisäkilometrit ja tuntityöt debug infoon
        BDPrint("--------------", "");
        // Placed after the last change to the breakdown's price fields.
        BDPrint("YHTEENSÄ", pricingInfo.TotalPrice());

        if (ti.ExtraHourworkMinutes != 0)
        {
            BDPrint();
            // This is only printed and never added to pricingInfo. Example: 90 min at 60 €/h shows
            // 90 €.
            BDPrint("TT pyydetty lisä", ApeMath.round2decString((requestedWorkRate * ti.ExtraHourworkMinutes) / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min" );
        }

        if (ti.ExtraKilometers != 0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }

        // The text is copied out before BDStart runs again for the next call.
        pricingInfo.FullBreakdown = bd.toString();
        BDStart();

        return pricingInfo;
    }

}
