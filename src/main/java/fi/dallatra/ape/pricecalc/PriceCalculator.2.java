package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {

    /**
     * This is shared by all calls on this instance. SimpleDateFormat holds mutable state, so calls
     * on one PriceCalculator must not overlap.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private float YHD_SIIRTOAJO_OSUUS;
    private float MURSKEAJO_ALENNUS;
    private float PALUUKUORMA_KERROIN;
    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    public boolean reCalculate;
    private PriceList priceList;
    private boolean in_YhdistelmaLisa;
    private StringBuilder bd;

    public enum PricingMethod {
        Unused,
        Time,
        Distance
    }

    /**
     * Calculates the Uusimaa price breakdown for the given transport.
     * The printed breakdown is collected into {@link PriceBreakdown#FullBreakdown}.
     */

    private PriceBreakdown getPriceUusimaa(TransportInfo te, PricingMethod pricingMethod, boolean contractPrice)
            throws Exception {

        // No price can be computed without a loaded price list.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        // Clears any text left from an earlier call before printing starts.
        BDStart();

        PriceBreakdown result = new PriceBreakdown();

        String sector = te.Sector;

        // Converts kilograms to tons. For example, 3000 kg + 4500 kg gives 7.5 t.
        float massInTons = (te.CargoLeftFront + te.CargoLeftRear) / 1000.0f;

        BDPrint("Kok m.", (int) te.te.totalKilometers + " km");
        BDPrint("Aika", SDF_TIME.format(te.te.lastStopTime) + "-" + SDF_TIME.format(te.EndTime));
        BDPrint("Auto", getCTT(te.VehicleType));

        float paluukuorma_kerroin;

        // Bit 8 marks a return load. Without it the multiplier is 1, which leaves prices
        // unchanged.
        if ((te.TravelType & 8) != 0)
            paluukuorma_kerroin = PALUUKUORMA_KERROIN;
        else
            paluukuorma_kerroin = 1.0f;

        // The guaranteed minimum applies only to loads over 0.1 t, so an empty or near-empty trip
        // is not raised to the minimum. For example, if the minimum were 10 t, a 6.5 t load would
        // be priced as 10 t.
        if (massInTons > 0.1f) {
            BDPrint("Kuorma", massInTons + " tn");
            if (te.VehicleType == 2) {
                massInTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, massInTons);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
            }
            else {
                massInTons = Math.max(MIN_CARGO_LOAD_T, massInTons);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
            }
        }

        float priceMassOrHour = 0;
        float priceWaitHour = 0;
        float priceWorkHour = 0;
        float priceContractHour = 0;
        // hourly rate used for the requested extra work minutes
        float priceExtraHour;
        // km rate used for the requested extra kilometers
        float priceCarryKm = 0;

        if (te.VehicleType == 0) {
            // For example, with AXLE_COUNT 4 the name becomes "WorkTime0.4".
            String nWorkTime = "WorkTime" + te.VehicleType + "." + AXLE_COUNT;
            String nWaitTime = "WaitTime" + te.VehicleType + "." + AXLE_COUNT;

            BDPrint("Akselit", AXLE_COUNT);

            priceWorkHour = priceList.NamedPriceExists(nWorkTime, sector)
                    ? priceList.GetRate(nWorkTime, sector)
                    : 0;
            priceWaitHour = priceList.NamedPriceExists(nWaitTime, sector)
                    ? priceList.GetRate(nWaitTime, sector)
                    : 0;

            // Axle counts below 5 use the 3–4 axle contract rate, and 5 or more use the 5-axle
            // rate.
            if (AXLE_COUNT < 5) {
                priceContractHour = priceList.NamedPriceExists("Urakka34AksUusimaa", sector)
                        ? priceList.GetRate("Urakka34AksUusimaa", sector)
                        : 0;
            }
            else {
                priceContractHour = priceList.NamedPriceExists("Urakka5AksUusimaa", sector)
                        ? priceList.GetRate("Urakka5AksUusimaa", sector)
                        : 0;
            }

        }
        else if (te.VehicleType == 1) {
            String nWorkTime = "WorkTime1";
            String nWaitTime = "WaitTime1";

            priceWaitHour = priceList.NamedPriceExists(nWaitTime, sector) ? priceList.GetRate(nWaitTime, sector) : 0;
            priceWorkHour = priceList.NamedPriceExists(nWorkTime, sector) ? priceList.GetRate(nWorkTime, sector) : 0;

            priceContractHour = priceList.NamedPriceExists("UrakkaPPUusimaa", sector)
                    ? priceList.GetRate("UrakkaPPUusimaa", sector)
                    : 0;
        }
        else if (te.VehicleType == 2) {
            // An AXLE_COUNT_COMBINATION of 9 selects the WorkTime3 rate.
            String nWorkTime = ((AXLE_COUNT_COMBINATION == 9) ? "WorkTime3" : "WorkTime2");
            String nWaitTime = "WaitTime2";

            priceWaitHour = priceList.NamedPriceExists(nWaitTime, sector) ? priceList.GetRate(nWaitTime, sector) : 0;
            priceWorkHour = priceList.NamedPriceExists(nWorkTime, sector) ? priceList.GetRate(nWorkTime, sector) : 0;

            priceContractHour = priceList.NamedPriceExists("UrakkaKasettiUusimaa", sector)
                    ? priceList.GetRate("UrakkaKasettiUusimaa", sector)
                    : 0;
        }

        // Keeps only bits 1, 2 and 4 of TravelType, so the value is 0 to 7. A value of 3 means
        // bits 1 and 2, and 5 means bits 1 and 4. These two values select the combination branch
        // below.
        int travelMethod = (te.TravelType & 4) + (te.TravelType & 2) + (te.TravelType & 1);
        int workMethod = (te.TravelType & 0x80);

        // The branches are tested in this order and only the first match prices the trip. A
        // TravelType with 0x80 set is priced by the hour even if 0x40, the km-ajo test or the
        // carry bits also match.
        if (workMethod == 0x80) {

            result.RateUnit = "€/h";

            if (!this.reCalculate) {
                // driving time is added to the work hours only on the first calculation
                te.WorkHours = te.WorkHours.Add(TimeSpan.FromSeconds(te.TripTimeM));
            }

            // The selected named price replaces the vehicle's work rate only when it exists.
            if (priceList.NamedPriceExists(te.SelectedNamedPrice, sector)) {
                priceWorkHour = priceList.GetRate(te.SelectedNamedPrice, sector);
                BDPrint("MUUT TUNTITYÖT", ApeMath.round2decString(priceWorkHour) + " " + result.RateUnit);
            }

            priceExtraHour = priceWorkHour;
        }
        else if ((te.TravelType & 0x40) == 0x40) {
            // Unlike the other branches, a missing named price is an error here instead of a zero
            // rate.
            if (!priceList.NamedPriceExists(te.SelectedNamedPrice, sector)) {
                throw new PresetNotFoundException("Pettuajo preset not found: " + te.SelectedNamedPrice);
            }

            float priceMass = priceList.GetRate(te.SelectedNamedPrice, sector);
            result.RateUnit = "€/t";
            result.RateValue = massInTons + " t";
            result.TonnRate = ApeMath.round2decString(priceMass) + " €/t";
            result.MassPart = priceMass * massInTons * paluukuorma_kerroin;
            result.CarryPart = 0;
            BDPrint("RC-ROUHE", result.TonnRate, result.MassPart() + " €");

            priceExtraHour = priceWorkHour;
        }
        else if (PriceHelper.isKmAjo(te.TravelType)) {
            // If the named price is missing, this branch sets neither MassPart nor RateUnit.
            if (priceList.NamedPriceExists(te.SelectedNamedPrice, sector)) {

                result.RateUnit = "€/km";
                priceMassOrHour = priceList.GetRate(te.SelectedNamedPrice, sector);
                result.MassPart = te.Distance * priceMassOrHour;
                BDPrint("Km-ajo", ApeMath.round2decString(priceMassOrHour) + " " + result.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(result.MassPart) + " €");
            }

            priceExtraHour = priceWorkHour;
        }
        else if ((travelMethod == 3) || (travelMethod == 5)) {

            TimeSpan tripTimeOutbound = TimeSpan.FromSeconds(te.TripTimeS);
            // The distance is truncated, so 12.9 km is priced as 12 km.
            int distance = (int) te.Distance;

            if (!te.HourworkOnly) {
                float priceTon = priceList.GetKmRate(distance, te.VehicleType, sector);

                result.RateUnit = "€/km";
                result.RateValue = distance + " km";
                result.TonnRate = ApeMath.round2decString(priceTon) + " €/t";

                // With a contract price, MassPart is not set here, and the carry share is charged
                // only when ChargedKSContract is false.
                if (!contractPrice) {
                    result.MassPart = ((float) priceTon * massInTons) * paluukuorma_kerroin;
                    BDPrint("AKS", result.MassPart() + " €");
                    BDPrint("Matka", result.RateValue);
                    BDPrint("Taksa", result.TonnRate);

                    // The carry part is a share of the mass price. For example, 5 €/t × 20 t = 100
                    // €, and a share of 0.3 gives 30 €.
                    if (in_YhdistelmaLisa) {
                        result.CarryPart = ((float) priceTon * massInTons) * YHD_SIIRTOAJO_OSUUS;
                        BDPrint("AKS", (YHD_SIIRTOAJO_OSUUS * 100f) + "%", result.CarryPart() + " €");
                        BDPrint("Matka", result.RateValue);
                        BDPrint("Taksa", result.TonnRate);
                    }
                }
                else {

                    if (!te.ChargedKSContract) {
                        result.CarryPart = ((float) priceTon * massInTons) * YHD_SIIRTOAJO_OSUUS;
                        BDPrint("AKS", (YHD_SIIRTOAJO_OSUUS * 100f) + "%", result.CarryPart() + " €");
                        BDPrint("Matka", result.RateValue);
                        BDPrint("Taksa", result.TonnRate);
                    }
                }
            }
            else {
                // Bit 4 takes precedence over bit 2 when both are set.
                if ((te.TravelType & 4) != 0) {
                    priceMassOrHour = priceList.GetRate("YhdLMK", sector);
                }
                else if ((te.TravelType & 2) != 0) {
                    priceMassOrHour = priceList.GetRate("YhdOma", sector);
                } else
                    priceMassOrHour = 0;

                // hourly carry price is paid only for the outbound trip time
                result.RateUnit = "€/h";
                result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";

                // Hours() and Minutes() are used only for display. The price uses TotalHours(),
                // for example 1 h 30 min is 1.5 h.
                result.RateValue = tripTimeOutbound.Hours() + "h " + tripTimeOutbound.Minutes() + "min";
                result.MassPart = 0;
                result.CarryPart = tripTimeOutbound.TotalHours() * priceMassOrHour;
                BDPrint("AKS", result.CarryPart() + " €");
                BDPrint("Aika", result.RateValue);
                BDPrint("Taksa", result.CarryHourPrice);
            }

            //-------------------------------------------------------------------
            // YHDISTELMÄ LISÄAJO

            if ((te.TravelType & 4) != 0)
                priceMassOrHour = priceList.GetRate("YhdLMK", sector);
            else if ((te.TravelType & 2) != 0)
                priceMassOrHour = priceList.GetRate("YhdOma", sector);
            else
                priceMassOrHour = 0;

            result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";
            // For example, 1.5 h × 80 €/h = 120 €.
            result.CarryHour2Price = te.WorkHours_secondary.TotalHours() * priceMassOrHour;
            // Adds to the CarryPart set above. In the contract-price path with ChargedKSContract
            // set, CarryPart is not assigned in this branch, so only the secondary hours are added
            // here.
            result.CarryPart += result.CarryHour2Price;
            if (result.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2decString(result.CarryHour2Price) + " €");
                BDPrint("Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", result.CarryHourPrice);
            }

            // Requested extra work minutes on combination trips use the combination hourly rate,
            // not the work rate.
            priceExtraHour = priceMassOrHour;
        }
        else if ((te.TravelType & 4) == 4 || (te.TravelType & 2) == 2) {

            float erikoisAjoLisaKerroin = 1.0f;

            if (te.te.setIsErikoisAjo) {
                // For example, 100 €/h becomes 115 €/h. The multiplier also applies to the
                // combination rate below.
                erikoisAjoLisaKerroin = 1.15f;
                BDPrint("KONELAVAEXTRA", "+15%");
            }

            TimeSpan tripTimeOutbound = TimeSpan.FromSeconds(te.TripTimeS);

            if (te.CarryTripIsTimeBased) {
                if ((te.TravelType & 4) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoLMK", sector) * erikoisAjoLisaKerroin;
                else if ((te.TravelType & 2) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoOma", sector) * erikoisAjoLisaKerroin;
                else
                    priceMassOrHour = 0;

                // hourly carry price is paid only for the outbound trip time
                result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";
                result.RateUnit = "€/h";
                result.RateValue = tripTimeOutbound.Hours() + "h " + tripTimeOutbound.Minutes() + "min";
                result.CarryPart = tripTimeOutbound.TotalHours() * priceMassOrHour;
                result.MassPart = 0;

                BDPrint("SIIRTOAJO", result.CarryPart() + " €");
                BDPrint("Kesto", result.RateValue);
                BDPrint("Taksa", result.CarryHourPrice);
            }
            else {
                // km-based carry price is paid only for the outbound distance
                float distance = te.DistanceS;

                if ((te.TravelType & 4) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoLMK_Km", sector) * erikoisAjoLisaKerroin;
                else if ((te.TravelType & 2) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoOma_Km", sector) * erikoisAjoLisaKerroin;
                else
                    priceMassOrHour = 0;

                // This is set only for km-based carry trips. It is the only source of the rate
                // printed for requested extra kilometers.
                priceCarryKm = priceMassOrHour;

                result.CarryKmPrice = ApeMath.round2decString(priceMassOrHour) + " €/km";
                result.RateUnit = "€/km";
                result.RateValue = distance + " km";
                result.CarryPart = distance * priceMassOrHour;
                result.MassPart = 0;
                BDPrint("SIIRTOAJO", result.CarryPart() + " €");
                BDPrint("Matka", result.RateValue);
                BDPrint("Taksa", result.CarryKmPrice);
            }

            //-------------------------------------------------------------------
            // YHDISTELMÄ LISÄAJO

            if ((te.TravelType & 4) != 0) {
                priceMassOrHour = priceList.GetRate("YhdLMK", sector) * erikoisAjoLisaKerroin;
            }
            else if ((te.TravelType & 2) != 0) {
                priceMassOrHour = priceList.GetRate("YhdOma", sector) * erikoisAjoLisaKerroin;
                // lisätään myös lavalaitteen odotuspäivärahat
                priceWaitHour = priceList.GetTimeRate("WaitTime", 2, sector);
            }
            else
                priceMassOrHour = 0;

            result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";
            result.CarryHour2Price = te.WorkHours_secondary.TotalHours() * priceMassOrHour;
            result.CarryPart += result.CarryHour2Price;
            if (result.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2decString(result.CarryHour2Price) + " €");
                BDPrint("Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", result.CarryHourPrice);
            }

            priceExtraHour = priceMassOrHour;
        }
        else {
            float murskaKerroin = 1.0f;

            if ((te.TravelType & 0x20) != 0) {
                // For example, a discount of 0.1 gives a multiplier of 0.9.
                murskaKerroin = 1 - MURSKEAJO_ALENNUS;
                BDPrint("MURSKE", (-MURSKEAJO_ALENNUS * 100) + "%");
                // This overrides the sector for the rest of this call, including the km rate
                // lookup and the printed "Sektori".
                sector = "KY";
            }

            if (!te.HourworkOnly) {
                int distance = (int) te.Distance;
                // Both multipliers are applied to the per-ton rate. For example, 5 €/t × 0.9 × 0.8
                // = 3.6 €/t, and for 10 t MassPart is 36 €.
                float priceTon = priceList.GetKmRate(distance, te.VehicleType, sector) * murskaKerroin * paluukuorma_kerroin;

                result.RateUnit = "€/km";
                result.RateValue = distance + " km";
                result.MassPart = massInTons * priceTon;
                result.TonnRate = ApeMath.round2decString(priceTon) + " €/t";
                result.CarryPart = 0;
                result.TransitExtra = 0;

                BDPrint("AU", result.MassPart() + " €");
                BDPrint("AU km", result.RateValue);
                BDPrint("Taksa", result.TonnRate);
                BDPrint("Sektori", sector);

                // For example, a multiplier of 0.8 prints "-20%".
                if (paluukuorma_kerroin < 1)
                    BDPrint("Paluukuorma", ((Math.round((paluukuorma_kerroin - 1) * 100)) + "%"));
            }
            else {
                result.RateUnit = "€/h";
                result.RateValue = "TT";
            }

            priceExtraHour = priceWorkHour;
        }

        //-------------------------------------------------------------------
        // TIME-BASED PRICES
        //-------------------------------------------------------------------

        result.WaitHourPrice = ApeMath.round2decString(priceWaitHour) + " €/h";
        result.WorkHourPrice = ApeMath.round2decString(priceWorkHour) + " €/h";

        result.WorkContractHourPrice = priceContractHour + " €/h";
        result.WaitingPrice = te.WaitHours.TotalHours() * priceWaitHour;

        result.HourworkPrice = te.WorkHours.TotalHours() * priceWorkHour;
        result.hourworkContractPrice = te.WorkHours_contract.TotalHours() * priceContractHour;

        if (result.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", result.WaitingPrice() + " €");
            BDPrint("Kesto", te.WaitHours.Hours() + "h" + te.WaitHours.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
        }

        if (result.HourworkPrice > 0) {
            BDPrint("TT YHT", result.HourworkPrice() + " €");
            BDPrint("Kesto", te.WorkHours.Hours() + "h" + te.WorkHours.Minutes() + "min");
            BDPrint("Taksa", result.WorkHourPrice);
        }

        if (result.hourworkContractPrice > 0) {
            BDPrint("Urakka TT YHT €", result.hourworkContractPrice);
            BDPrint(" Kesto", te.WorkHours_contract.Hours() + "h" + te.WorkHours_contract.Minutes() + "min");
            BDPrint(" Taksa", result.WorkContractHourPrice);
            BDPrint("Urakka TT lisätään tuntityöhön", "");
        }

        // SECONDARY WAITING HOURS
        float waitSecondaryPrice = te.WaitHours_secondary.TotalHours() * priceWaitHour;

        if (waitSecondaryPrice > 0)
        {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(waitSecondaryPrice) + " €");
            BDPrint("Kesto", te.WaitHours_secondary.Hours() + "h" + te.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
            // Added after the "ODOTUS YHT" line is printed, so that line shows only the primary
            // waiting price.
            result.WaitingPrice += waitSecondaryPrice;
        }

        // The contract price is folded in only after the "TT YHT" and "Urakka" lines are printed,
        // so those lines show the two amounts separately.
        result.HourworkPrice += result.hourworkContractPrice;
        // This changes the caller's te.WorkHours on every call, including recalculations. Only the
        // trip-time addition above is guarded by reCalculate.
        te.WorkHours = te.WorkHours.Add(te.WorkHours_contract);

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", result.TotalPrice());

        //-------------------------------------------------------------------
        // PYYDETYT LISÄT
        //-------------------------------------------------------------------

        if (te.ExtraHourworkMinutes != 0) {
            BDPrint();
            // This amount is only printed. No result field receives it. For example, 60 €/h × 30
            // min / 60 = 30 €.
            BDPrint("TT pyydetty lisä", ApeMath.round2decString(priceExtraHour * te.ExtraHourworkMinutes / 60.0f) + " €");
            BDPrint("Kesto", te.ExtraHourworkMinutes + " min");
        }

        if (te.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", te.ExtraKilometers + " km");
            if (priceCarryKm > 0) {
                BDPrint("Taksa", "€/km", priceCarryKm);
            }
        }

        // bd is instance state, so it is captured here and then reset, and the next call starts
        // with an empty breakdown.
        result.FullBreakdown = bd.toString();
        BDStart();

        return result;
    }

}
