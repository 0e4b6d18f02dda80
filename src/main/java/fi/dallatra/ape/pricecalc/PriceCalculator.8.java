package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private int AXLE_COUNT;

    public boolean reCalculate;

    private PriceList priceList;

    private StringBuilder bd;

    public enum PricingMethod { Unused, Time, Distance }

    private PriceBreakdown getPriceLahti(TransportInfo info, PricingMethod pricingMethod, boolean autoCargo, String autoCargoName) throws Exception {
        BDStart();
        PriceBreakdown pb = new PriceBreakdown(); // Price breakdown

        int TripType = info.TravelType;

        String Sector = info.Sector;

        // The sum is divided by 1000 to get tons, for example 12000 + 8000 gives 20.0 t.
        float cargoTons = (info.CargoLeftFront + info.CargoLeftRear) / 1000.0F;

        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("Autotyyppi", getCTT(info.VehicleType));
        BDPrint("Sopimus", autoCargoName);
        BDPrint("Akselit", AXLE_COUNT);


        // Loads of 0.1 t or less are not shown in the breakdown.
        if(cargoTons > 0.1f)
            BDPrint("Kuorma", ApeMath.round2decString(cargoTons) + " t");

        // Working and waiting rates

        float waitingRate = 0f;         // Wait
        float hourWorkRate = 0f;        // Hour work
        float contractRate = 0f;        // Contract

        if(info.VehicleType == 0){          // hauberi
            // The price name carries the axle count, for example "WorkTime0.4" for 4 axles. A
            // missing name gives a rate of 0.
            String workTimeName = "WorkTime0." + AXLE_COUNT;
            String waitTimeName = "WaitTime0." + AXLE_COUNT;

            hourWorkRate = priceList.NamedPriceExists(workTimeName, Sector) ? priceList.GetRate(workTimeName, Sector) : 0f;
            waitingRate = priceList.NamedPriceExists(waitTimeName, Sector) ? priceList.GetRate(waitTimeName, Sector) : 0f;
            BDPrint("Akselit", AXLE_COUNT);

            // Contract price is different for 5 axle

            if(AXLE_COUNT < 5)
                contractRate = priceList.NamedPriceExists("Urakka34Aks", Sector) ? priceList.GetRate("Urakka34Aks", Sector) : 0f;
            else
                contractRate = priceList.NamedPriceExists("Urakka5Aks", Sector) ? priceList.GetRate("Urakka5Aks", Sector) : 0f;


        } else if (info.VehicleType == 1)    { // sivuperävaunu (hylkytraileri)

            waitingRate = priceList.NamedPriceExists("WaitTime1", Sector) ? priceList.GetRate("WaitTime1", Sector) : 0f;
            hourWorkRate = priceList.NamedPriceExists("WorkTime1", Sector) ? priceList.GetRate("WorkTime1", Sector) : 0f;
            contractRate = priceList.NamedPriceExists("UrakkaPuoli", Sector) ? priceList.GetRate("UrakkaPuoli", Sector) : 0f;

        } else if (info.VehicleType == 2) { // kasetinkantaja (hylkykalusto)

            waitingRate = priceList.NamedPriceExists("WaitTime2", Sector) ? priceList.GetRate("WaitTime2", Sector) : 0f;
            hourWorkRate = priceList.NamedPriceExists("WorkTime2", Sector) ? priceList.GetRate("WorkTime2", Sector) : 0f;
            contractRate = priceList.NamedPriceExists("UrakkaKasetti", Sector) ? priceList.GetRate("UrakkaKasetti", Sector) : 0f;
        }

        boolean mileageCharge = true;

        // The bits are tested in order: 0x80 (hourly) wins over 0x04/0x02 (transfer), and those
        // win over 0x40 (fixed). Reordering changes which pricing applies when several bits are
        // set.
        if ((TripType & (int) 0x80) == 0x80) { // calculate per hour

            pb.RateUnit = "€/h";

            // The trip time is added to WorkHours only on a first calculation; a recalculation
            // would otherwise count the same trip time again.
            if(!reCalculate)
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));

            mileageCharge = false;

            // A selected named price replaces the vehicle's hour work rate.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, Sector)) {  // Additional rate
                hourWorkRate = priceList.GetRate(info.SelectedNamedPrice, Sector);

                BDPrint("Muu ajo", ApeMath.round2decString(hourWorkRate) + " " + pb.RateUnit);
            }


        } else if ((TripType & (int) 0x04) != 0 || (TripType & (int) 0x02) != 0) { // siirtoajo + KSTT

            // The longer of TripTimeM and TripTimeS is billed.
            TimeSpan carried = TimeSpan.FromSeconds(info.TripTimeM > info.TripTimeS ? info.TripTimeM : info.TripTimeS);

            float carryHourRate = 0f;

            if((TripType & (int) 0x04) != 0) { // LMK siirto
                if (priceList.NamedPriceExists("SiirtoajoLMK", Sector))
                    carryHourRate = priceList.GetRate("SiirtoajoLMK", Sector);

            } else if ((TripType & (int) 0x02) != 0) { // Oma siirto
                if (priceList.NamedPriceExists("SiirtoajoOma", Sector))
                    carryHourRate = priceList.GetRate("SiirtoajoOma", Sector);

            }

            pb.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
            pb.RateUnit = "€/h";
            pb.RateValue = carried.Hours() + "h " + carried.Minutes() + "min";

            // For example, 1 h 30 min at 80 €/h gives 1.5 × 80 = 120 €.
            pb.CarryPart = carried.TotalHours() * carryHourRate;

            mileageCharge = false;

            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            BDPrint("Taksa", pb.CarryHourPrice);
            BDPrint("Aika", pb.RateValue);

            // check for 2nd interval
            carried = info.WorkHours_secondary;
            // RateValue is overwritten, so after this branch it shows the secondary interval, not
            // the first.
            pb.RateValue = carried.Hours() + "h " + carried.Minutes() + "min";

            float secCarryPrice = carryHourRate * carried.TotalHours();

            pb.CarryPart += secCarryPrice;

            BDPrint("KSTT", ApeMath.round2decString(secCarryPrice) + " €");
            BDPrint("Taksa", pb.CarryHourPrice);
            BDPrint("Aika", pb.RateValue);

        } else if((TripType & (int) 0x40) == 0x00){ // Normal

            mileageCharge = true;

        } else { // Fixed price

            // Reached only when 0x40 is set and none of 0x80, 0x04 or 0x02 is. Unlike the other
            // lookups, there is no NamedPriceExists check here.
            float fixedRate = priceList.GetRate(info.SelectedNamedPrice, Sector); // Fixed price rate (€/t)
            mileageCharge = false;
            pb.RateUnit = "€/t";
            pb.RateValue = cargoTons + " t";
            pb.TonnRate = ApeMath.round2decString(fixedRate) + " €/t";

            pb.MassPart= fixedRate * cargoTons;
            pb.CarryPart = 0f;

            BDPrint("KIINTEÄ", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Taksa", pb.TonnRate);


        }

        // With a contract cargo, or with any non-normal trip type, no distance charge is made.
        if (mileageCharge && !autoCargo) {

            String shiftCode = "MU"; // Default Mileage price code
            String chargeLabel;      // Breakdown label of the mileage charge
            float lossDiv = 1f;

            // A return trip halves the km rate, for example 10 €/t becomes 5 €/t. Crushed stone
            // keeps the "MU" price code, and other trips use the sector.
            if ((info.TravelType & (int) 0x08) != 0) {  // paluukuljetuksille kuuluu -50% hinnasta
                shiftCode = info.Sector;
                lossDiv = 0.5f;
                chargeLabel = "PALUUK -50%";
            } else if ((info.TravelType & (int) 0x20) != 0)  {  // murske
                BDPrint("MURSKE", "");
                chargeLabel = "MU";
            } else  {
                chargeLabel = "AU";
                shiftCode = info.Sector;
            }

            if (!info.HourworkOnly) {
                int DistInt = (int) info.Distance;

                pb.RateUnit = "€/km";
                pb.RateValue = DistInt + " km";

                float tonnRate = priceList.GetKmRate(DistInt, info.VehicleType, shiftCode) * lossDiv;

                pb.MassPart = cargoTons * tonnRate;

                pb.TonnRate = ApeMath.round2decString(tonnRate) + " €/t";

                if(pb.MassPart > 0f) {
                    BDPrint(chargeLabel, ApeMath.round2decString(pb.MassPart) + " €");
                    BDPrint("Matka", DistInt + " km");
                    BDPrint("Taksa", pb.TonnRate);
                }
            }

        } // KM charge + common things below

        pb.WaitHourPrice = ApeMath.round2decString(waitingRate) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(hourWorkRate) + " €/h";
        pb.WorkContractHourPrice = ApeMath.round2decString(contractRate) + " €/h";

        pb.WaitingPrice = info.WaitHours.TotalHours() * waitingRate;
        pb.HourworkPrice = info.WorkHours.TotalHours() * hourWorkRate;

        pb.hourworkContractPrice = info.WorkHours_contract.TotalHours() * contractRate;

        // Zero-priced items are left out of the breakdown.
        if(pb.WaitingPrice > 0f) {
            BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }

        if(pb.HourworkPrice > 0f) {
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }


        // This is rounded to cents before being added to WaitingPrice. It is added only after
        // ODOTUS is printed, so the breakdown lists the two waits separately.
        float secondsCompansationPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * waitingRate);

        // This is shown as its own block, then folded into HourworkPrice below.
        if(pb.hourworkContractPrice > 0f) {

            BDPrint("Urakka TT YHT €", ApeMath.round2decString(pb.hourworkContractPrice));
            BDPrint(" Kesto", info.WorkHours_contract.Hours() + "h" + info.WorkHours_contract.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkContractHourPrice);
            BDPrint("Urakka TT lisätään tuntityöhöön", "");
        }

        if(secondsCompansationPrice > 0f) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(secondsCompansationPrice) + " €");
            BDPrint("Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondsCompansationPrice;
        }

        // Lisätään urakka hintaan
        pb.HourworkPrice += pb.hourworkContractPrice;
        // This mutates the caller's info: contract hours are added to WorkHours after
        // HourworkPrice was priced from WorkHours alone, so they are billed only at contractRate,
        // never also at hourWorkRate.
        info.WorkHours = info.WorkHours.Add(info.WorkHours_contract); // lisää urakkatunnit tuntitöihin

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        // The text is copied before BDStart is called again.
        pb.FullBreakdown = bd.toString();

        BDStart();

        return pb;
    }

}
