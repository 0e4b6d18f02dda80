package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

/**
 * <p> Laskuri, joka laskee ajolle hinnan hinnaston ja kuljetustietojen (TransportInfo) pohjalta.</p>
 */
public class PriceCalculator {

	public static enum PricingMethod {
		Unused, Time, Distance
    };

	/**
	 * SimpleDateFormat keeps internal state, so one calculator should not format from several
	 * threads at once.
	 */
	final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private float MURSKEAJO_ALENNUS;
    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;

    /**
     * Uudelleenlaskennassa ajon kestoa ei lisätä uudelleen tuntikertymiin.
     */
    public boolean reCalculate;

    private PriceList priceList;
    private StringBuilder bd;

    /**
     * Laskee kuljetuksen hinnan ja kokoaa hintaerittelyn.
     *
     * @param info Hinnoitteluun vaikuttavat tiedot
     * @param pricingMethod Hinnoittelutapa (ei vaikuta laskentaan)
     * @param returnBreakdown Lasketaanko siirtojen hinnat; samalla KS-tuntityö kirjataan siirto-osaan eikä massaosaan
     * @return PriceBreakdown Kuljetuksen hinta erittelyineen
     */
    private PriceBreakdown getPriceSjk(TransportInfo info, PricingMethod pricingMethod,
            boolean returnBreakdown) throws Exception {

        // Without a price list, nothing is calculated or printed.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown result = new PriceBreakdown();
        float totkg = 0;

        String sector = info.Sector;
        // Bit 0x200 moves every rate lookup in this call to sector "TH".
        if ((info.TravelType & 0x200) != 0)
            sector = "TH";
        // The two loads are summed and divided by 1000 to give the figure shown in tonnes. For
        // example, 12000 + 8500 gives 20.5.
        float totalCargo = (info.CargoLeftFront + info.CargoLeftRear) / 1000F;

        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));

        BDPrint("Tyyppi", getCTT(info.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The guaranteed minimum load is applied only above 0.1, so an empty run keeps 0 and adds
        // no mass price.
        if (totalCargo > 0.1F) {
            BDPrint("Kuorma", ApeMath.round2decString(totalCargo) + " t");

            if (info.VehicleType == 2) {
                totalCargo = Math.max(MIN_CARGO_LOAD_KASETTI_T, totalCargo);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " t");
            } else {
                totalCargo = Math.max(MIN_CARGO_LOAD_T, totalCargo);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " t");
            }
        }

        float odotus = 0;
        float ajeminen = 0;

        priceList.GetTimeRate("WaitTime", info.VehicleType, sector);
        priceList.GetTimeRate("WorkTime", info.VehicleType, sector);

        // The axle-specific key is tried first. If it is missing, more than 5 axles fall back to
        // the ".5" key and fewer to the generic one. For example, 4 axles without "WaitTime0.4"
        // use "WaitTime0".
        if (info.VehicleType == 0) {
            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, sector))
                odotus = priceList.GetRate("WaitTime0." + AXLE_COUNT, sector);
            else if (AXLE_COUNT > 5)
                odotus = priceList.GetRate("WaitTime0.5", sector);
            else
                odotus = priceList.GetRate("WaitTime0", sector);

            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, sector))
                ajeminen = priceList.GetRate("WorkTime0." + AXLE_COUNT, sector);
            else if (AXLE_COUNT > 5)
                ajeminen = priceList.GetRate("WorkTime0.5", sector);
            else
                ajeminen = priceList.GetRate("WorkTime0", sector);

            // A lowbed lift replaces the waiting rate with the vehicle type 2 time rate.
            if ((info.TravelType & 4) != 0)
                odotus = priceList.GetTimeRate("WaitTime", 2, sector);
        } else if (info.VehicleType == 1) {
            odotus = priceList.GetRate("WaitTime1", sector);
            ajeminen = priceList.GetRate("WorkTime1", sector);
        } else {
            // Combinations without their own key use ".9" above 9 axles and ".7" otherwise,
            // including counts below 7.
            if (priceList.NamedPriceExists("WaitTime2." + AXLE_COUNT_COMBINATION, sector))
                odotus = priceList.GetRate("WaitTime2." + AXLE_COUNT_COMBINATION, sector);
            else if (AXLE_COUNT_COMBINATION > 9)
                odotus = priceList.GetRate("WaitTime2.9", sector);
            else
                odotus = priceList.GetRate("WaitTime2." + "7", sector);

            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, sector))
                ajeminen = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, sector);
            else if (AXLE_COUNT_COMBINATION > 9)
                ajeminen = priceList.GetRate("WorkTime2.9", sector);
            else
                ajeminen = priceList.GetRate("WorkTime2." + "7", sector);
        }

        int lavetinNosto = (info.TravelType & 4);
        int yhdistelma = (info.TravelType & 2);
        int perus = (info.TravelType & 1);
        int tuntityo = (info.TravelType & 0x80);
        // lasketaanko perushinta tonnien ja kilometrien mukaan
        boolean tonniLasku = false;
        float palReduk = 1;

        // Bit 0x80 marks hourly work. Unless reCalculate is set, this call adds TripTimeM seconds
        // to info.WorkHours, so running it twice on the same info without reCalculate counts the
        // trip twice.
        if (tuntityo != 0) {
            if (reCalculate == false)
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            result.RateUnit = "€/h";
            result.RateValue = info.WorkHours.toStringDisplay();
            BDPrint("TUNTITYÖAJO", result.RateValue);
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, sector)) {
                ajeminen = priceList.GetRate(info.SelectedNamedPrice, sector);
                BDPrint("Muut siirtotyöt", ApeMath.round2decString(ajeminen) + " " + result.RateUnit);
            }
            tonniLasku = false;
        } else if ((info.TravelType & 0x100) == 0) {
            if ((info.TravelType & 0x40) != 0) {
                float hinta = priceList.GetRate(info.SelectedNamedPrice, sector);
                result.RateUnit = "€/t";
                result.RateValue = totalCargo + " t";
                result.TonnRate = ApeMath.round2decString(hinta) + " €/t";
                result.MassPart = hinta * totalCargo;
                result.CarryPart = 0;
                BDPrint("KIINTEÄ", result.TonnRate, ApeMath.round2decString(result.MassPart)
                        + " €");
            } else if ((lavetinNosto != 0 || yhdistelma != 0) && returnBreakdown) {
                // Only the machine drops since the last stop are charged on this leg.
                int siirtoja = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                float merkit = Math.round(info.te.totalKilometers);

                palReduk = 1F;
                if (info.te.setIsErikoisAjo)
                    palReduk = 1.20F; // epäkuntoisista 20 % lisää

                result.RateUnit = "€/km";
                // The distance is counted from the last stop only when that stop lies at 15 km or
                // more. For example, total 40.4 and last stop 20 give 40 - 20 = 20 km, and a last
                // stop at 12 leaves the full 40.
                if (info.te.lastStopKilometers >= 15)
                    merkit -= Math.round(info.te.lastStopKilometers);

                int ensil = 0;
                int perus2 = 0;
                // Without a KS contract, one transfer is priced at the base rate and the rest at
                // the extra rate. For example, 3 transfers give ensil 2 and perus2 1, and 0
                // transfers give 0 and 0. With a contract, every transfer takes the extra rate and
                // perus2 stays 0.
                if ((info.ChargedKSContract == false)) {
                    ensil = Math.max(siirtoja - 1, 0);
                    perus2 = Math.max(siirtoja - ensil, 0);
                } else {
                    ensil = siirtoja;
                }
                if (palReduk > 1F)
                    BDPrint("Epäkuntoiset", "+20%");

                if (perus != 0) {
                    float kpHinta = priceList.GetRate("yhdLisa", sector) * ensil
                            * palReduk;
                    float perusHinta = priceList.GetRate("yhdSiirto", sector) * perus2
                            * palReduk;
                    result.CarryPart = kpHinta + perusHinta;
                    BDPrint("YHDISTELMÄSIIRTO", ApeMath.round2decString(result.CarryPart) + " €");
                    BDPrint(perus2, "kpl", ApeMath.round2decString(perusHinta) + " €");
                    BDPrint("+", ensil, "kpl", ApeMath.round2decString(kpHinta) + " €");

                } else if (info.te.totalKilometers < 15) {
                    float kpHinta = priceList.GetRate("siirtoLahiLisa", sector) * ensil
                            * palReduk;
                    float perusHinta = priceList.GetRate("siirtoLahi", sector) * perus2
                            * palReduk;
                    result.CarryPart = kpHinta + perusHinta;
                    BDPrint("LÄHISIIRTO", ApeMath.round2decString(result.CarryPart) + " €");
                    BDPrint(perus2, "kpl", ApeMath.round2decString(perusHinta) + " €");
                    BDPrint("+", ensil, "kpl", ApeMath.round2decString(kpHinta) + " €");
                } else if (info.te.totalKilometers >= 15) {
                    int ekaNosto = 0;
                    // This counts stops beyond the first, less lifts already paid, never below
                    // zero. For example, 5 stops with 1 paid lift give 3.
                    ekaNosto = info.te.totalPysahdykset - 1 - info.te.totalPaidExtraNostot;
                    if (ekaNosto < 0) ekaNosto = 0;
                    int ekaPudo = 0;
                    // This counts drops beyond the first two, capped at this leg's transfers and
                    // never below zero.
                    ekaPudo = Math.min(info.te.totalKonePudotukset - 2, siirtoja);
                    if (ekaPudo < 0) ekaPudo = 0;
                    float ekaPudoHinta, ekaNostoHinta, siirtoHinta, kmHinta, kmSumma;
                    String vaunuLisa;
                    if (yhdistelma != 0) {
                        ekaPudoHinta = priceList.GetRate("siirtoKaukoLisa",
                                sector) * ekaPudo * palReduk;
                        ekaNostoHinta = priceList.GetRate("siirtoKaukoLisa",
                                sector) * ekaNosto * palReduk;
                        siirtoHinta = priceList.GetRate("siirtoKauko",
                                sector) * perus2 * palReduk;
                        if (info.te.setSiirtoSubType == 2) {
                            kmHinta = priceList.GetRate("siirtoKaukoKm2", sector);
                            BDPrint("ERIKOISAJO", ApeMath.round2decString(kmHinta) + " €/km");
                        } else
                            kmHinta = priceList.GetRate("siirtoKaukoKm", sector);
                        kmSumma = kmHinta * merkit;
                        vaunuLisa = "";
                    } else {
                        ekaPudoHinta = priceList.GetRate("siirtoKaukoVaunuLisa",
                                sector) * ekaPudo * palReduk;
                        ekaNostoHinta = priceList.GetRate("siirtoKaukoVaunuLisa",
                                sector) * ekaNosto * palReduk;
                        siirtoHinta = priceList
                                .GetRate("siirtoKaukoVaunu", sector) * perus2 * palReduk;
                        kmHinta = priceList.GetRate("siirtoKaukoVaunuKm", sector);
                        kmSumma = kmHinta * merkit;
                        vaunuLisa = "+VAUNU";
                    }

                    result.CarryPart = ekaPudoHinta + siirtoHinta + kmSumma + ekaNostoHinta;
                    BDPrint("KAUKOSIIRTO", vaunuLisa, ApeMath.round2decString(result.CarryPart) + " €");
                    BDPrint(perus2, "kpl", ApeMath.round2decString(siirtoHinta) + " €");
                    BDPrint("+", ekaPudo, "kpl", ApeMath.round2decString(ekaPudoHinta)
                            + " €");
                    BDPrint("+nosto ", ekaNosto, "kpl", ApeMath.round2decString(ekaNostoHinta)
                            + " €");
                    BDPrint(merkit, "km", ApeMath.round2decString(kmSumma)
                            + " €");
                    BDPrint("€/km", ApeMath.round2decString(kmHinta));
                }
            }
            tonniLasku = true;
        } else {
            // kilometriajo
            float matka = info.te.totalKilometers - info.te.lastStopKilometers;
            float hinta = 0;
            // A selected named price overrides all axle-based kilometre rates.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, sector))
                hinta = priceList.GetRate(info.SelectedNamedPrice, sector);
            else if (info.VehicleType == 0) {
                if (priceList.NamedPriceExists("kmAjo0." + AXLE_COUNT, sector))
                    hinta = priceList.GetRate("kmAjo0." + AXLE_COUNT, sector);
                else if (AXLE_COUNT > 5)
                    hinta = priceList.GetRate("kmAjo0.5", sector);
                else
                    hinta = priceList.GetRate("kmAjo0.3", sector);
            } else if (info.VehicleType == 1)
                hinta = priceList.GetRate("kmAjo1", sector);
            else {
                // For kilometre pricing the fallback is reversed: below 7 axles uses ".7", and 7
                // or more without their own key uses ".9".
                if (priceList.NamedPriceExists("kmAjo2." + AXLE_COUNT_COMBINATION, sector))
                    hinta = priceList.GetRate(
                            "kmAjo2." + AXLE_COUNT_COMBINATION, sector);
                else if (AXLE_COUNT_COMBINATION < 7)
                    hinta = priceList.GetRate("kmAjo2." + "7", sector);
                else
                    hinta = priceList.GetRate("kmAjo2." + "9", sector);
            }

            result.RateUnit = "€/km";
            result.RateValue = ApeMath.round1decString(matka) + " km";
            result.MassPart = matka * hinta;
            result.TonnRate = ApeMath.round2decString(hinta) + " €/km";
            result.CarryPart = 0;
            BDPrint("KILOMETRIAJO", ApeMath.round2decString(result.MassPart) + " €");
            BDPrint("Matka", result.RateValue);
            BDPrint("Taksa", result.TonnRate);
            tonniLasku = false;
        }

        // The tonne-kilometre base price applies only with the base bit, no lowbed or combination
        // bit, and a run that is neither hourly nor kilometre-priced. palReduk is still 1 here,
        // because the transfer branch needs one of those two bits.
        if (perus != 0) {
            if (lavetinNosto == 0 && yhdistelma == 0) {
                if (tonniLasku) {
                    int kmäärä = (int) info.te.totalKilometers;
                    if ((info.TravelType & 0x20) != 0) {
                        // The crushed-stone discount takes precedence over the return-load half
                        // price. For example, MURSKEAJO_ALENNUS 0.15 gives a multiplier of 0.85.
                        palReduk = (1F - MURSKEAJO_ALENNUS);
                        BDPrint("MURSKE x", ApeMath.round2decString(palReduk));
                    } else if ((info.TravelType & 8) != 0) {
                        palReduk = 0.5F; // paluukuorma puoleen hintaan
                        // A return load is priced only on the distance since the last stop.
                        kmäärä = (int) (info.te.totalKilometers - info.te.lastStopKilometers);
                        BDPrint("PALUUKUORMA x", ApeMath.round2decString(0.5F));
                    }

                    if (!info.HourworkOnly) {
                        result.RateUnit = "€/km";
                        result.RateValue = "€/t";
                        float hinta = priceList.GetKmRate(kmäärä, info.VehicleType, sector)
                                * palReduk;
                        totkg = totalCargo;
                        // The discount is added per tonne after the multiplier, so a negative
                        // value lowers the rate. For example, 4.00 × 0.5 - 0.30 = 1.70 €/t, and at
                        // 20.5 t that comes to 34.85 €.
                        if (info.te.euroTonDiscount != 0) {
                            hinta += info.te.euroTonDiscount;
                            BDPrint("AU-ale", ApeMath.round2decString(info.te.euroTonDiscount) + " €/t");
                        }
                        result.MassPart = hinta * totkg;
                        result.TonnRate = ApeMath.round2decString(hinta) + " €/t";
                        BDPrint("AU", ApeMath.round2decString(result.MassPart) + " €");
                        BDPrint("Matka", kmäärä + " km");
                        BDPrint("Taksa", result.TonnRate);
                        BDPrint("Sektori", sector);
                    } else {
                        result.RateUnit = "€/h";
                        result.RateValue = "TT";
                    }
                }
            } else if (reCalculate == false)
                info.WorkHours_secondary = info.WorkHours_secondary.Add(TimeSpan
                        .FromSeconds(Math.max(info.TripTimeS, info.TripTimeM)));
        }

        // KS hourly work always uses the WorkTime2 rate, whatever the vehicle type.
        float yvt = priceList.GetRate("WorkTime2", sector);
        result.WaitHourPrice = ApeMath.round2decString(odotus) + " €/h";
        result.WorkHourPrice = ApeMath.round2decString(ajeminen) + " €/h";
        result.CarryHourPrice = ApeMath.round2decString(yvt) + " €/h";
        result.WaitingPrice = info.WaitHours.TotalHours() * odotus;
        result.HourworkPrice = info.WorkHours.TotalHours() * ajeminen;
        result.CarryHour2Price = info.WorkHours_secondary.TotalHours() * yvt;

        if (result.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(result.WaitingPrice) + " €");
            BDPrint("Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
        }
        if (result.HourworkPrice > 0)
        {
            BDPrint("TT", ApeMath.round2decString(result.HourworkPrice) + " €");
            BDPrint("Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint("Taksa", result.WorkHourPrice);
        }
        if (result.CarryHour2Price > 0) {
            BDPrint("KSTT", ApeMath.round2decString(result.CarryHour2Price) + " €");
            BDPrint("Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
            BDPrint("Taksa", result.CarryHourPrice);
            if (returnBreakdown)
                result.CarryPart = result.CarryPart + result.CarryHour2Price;
            else
                result.MassPart += result.CarryHour2Price;
        }
        // Secondary waiting uses the same rate as ordinary waiting. It is added after the ODOTUS
        // check, so it is printed separately and only then merged into WaitingPrice.
        float wt2 = info.WaitHours_secondary.TotalHours() * odotus;
        if (wt2 > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(wt2) + " €");
            BDPrint("Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
            result.WaitingPrice += wt2;
        }
        // nightTime is in seconds, and only more than 60 seconds counts. For example, 5400 s at 10
        // €/h gives 15 €, which is added to HourworkPrice. Kilometre runs get no night supplement.
        if (info.nightTime > 60 && !PriceHelper.isKmAjo(info.TravelType)) {
            float nightRate = priceList.GetRate("Yolisa",
                    sector);
            float nightPrice = (info.nightTime / 3600F) * nightRate;
            BDPrint("Yölisä", ApeMath.round2decString(nightPrice) + " €");
            BDPrint("Kesto", TimeSpan.FromSeconds(info.nightTime));
            BDPrint("Taksa", nightRate + " €/h");
            result.HourworkPrice += nightPrice;
        }
        BDPrint("--------------", "");
        BDPrint("YHT", result.TotalPrice());
        // The breakdown text is copied before BDStart runs again, as at the start of the call.
        result.FullBreakdown = bd.toString();
        BDStart();
        return result;
    }

}
