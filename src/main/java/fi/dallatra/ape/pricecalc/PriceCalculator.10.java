package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    public enum PricingMethod {
        Unused, Time, Distance
    }

    private float MURSKEAJO_ALENNUS;
    private int AXLE_COUNT;
    private int AXLE_COUNT_COMBINATION;

    public boolean reCalculate = false;

    private PriceList priceList;

    private StringBuilder bd;

    /**
     * Builds the price breakdown for one transport and writes the same steps as text into
     * FullBreakdown. It throws if no price list is loaded.
     */
    private PriceBreakdown getPriceLpr(TransportInfo ti, PricingMethod pricingMethod, boolean isRealBreakdown) throws Exception {

        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");
        BDStart();

        PriceBreakdown b = new PriceBreakdown();

        String sector = ti.Sector;

        // The cargo sum is divided by 1000. For example, 12000 + 8000 gives 20.0.
        float mt = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000.0f;

        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", getCTT(ti.VehicleType));

        if (ti.VehicleType == 0 || ti.VehicleType == 1) {
            BDPrint("Akselit", AXLE_COUNT);
        } else {
            BDPrint("Akselit", AXLE_COUNT_COMBINATION);
        }

        // Loads of 0.1 or less are not printed.
        if (mt > 0.1f) BDPrint("Kuorma", ApeMath.round2decString(mt) + " t");


        float ylisaAlennus = 0;
        // Night time up to 60 does not count. For example, 7200 gives 7200 / 3600 = 2.0 hours
        // times the YoLisa rate.
        if (ti.nightTime > 60) {
            ylisaAlennus = ti.nightTime / 3600.0f * priceList.GetRate("YoLisa", sector);
        }

        TimeSpan tsSiirtoPois = new TimeSpan();

        // TTSa = työtuntitaksa, TTMa = odotustuntitaksa
        float TTSa, TTMa;
        // A vehicle type of 0 takes rates keyed by AXLE_COUNT. Type 1 uses GetTimeRate. Other
        // types try the exact combination key first, then the 2.9 keys for 9 or more axles, and
        // otherwise fall back to GetTimeRate.
        if (ti.VehicleType == 0) {
            String na;
            na = "WorkTime0." + AXLE_COUNT;
            TTSa = priceList.GetRate(na, sector);
            na = "WaitTime0." + AXLE_COUNT;
            TTMa = priceList.GetRate(na, sector);
        } else if (ti.VehicleType == 1) {
            TTMa = priceList.GetTimeRate("WaitTime", ti.VehicleType, sector);
            TTSa = priceList.GetTimeRate("WorkTime", ti.VehicleType, sector);
        } else {
            if (priceList.NamedPriceExists("WaitTime2." + AXLE_COUNT_COMBINATION, sector)) {
                TTMa = priceList.GetRate("WaitTime2." + AXLE_COUNT_COMBINATION, sector);
                TTSa = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, sector);
            } else {
                if (AXLE_COUNT_COMBINATION >= 9) {
                    TTMa = priceList.GetRate("WaitTime2.9", sector);
                    TTSa = priceList.GetRate("WorkTime2.9", sector);
                } else {
                    TTMa = priceList.GetTimeRate("WaitTime", ti.VehicleType, sector);
                    TTSa = priceList.GetTimeRate("WorkTime", ti.VehicleType, sector);
                }
            }
        }

        // Only the lowest three bits of TravelType are kept, so this equals TravelType & 7. A
        // value of 3 means bits 1 and 2 are set, and 5 means bits 1 and 4.
        int groupFlag = (ti.TravelType & 4) + (ti.TravelType & 2) + (ti.TravelType & 1);

        float kuljetusMa;
        if ((ti.TravelType & 128) == 128) {

            b.RateUnit = "€/h";

            if (ti.SelectedNamedPrice.equals("Yhdistetty")) {
                BDPrint("YHDISTETTY AJO", "€/km ja €/h");

                // ti.WorkHours is changed on the caller's object. When reCalculate is true the
                // trip time is not added again, because it was already added on an earlier call
                // and would otherwise be counted twice.
                if (!reCalculate) ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
                float taksaKm;
                // Axle counts are clamped to the range 2 to 4 when building the key. For example,
                // 6 axles uses the "0.4" rates and 1 axle uses "0.2".
                if (AXLE_COUNT < 2) {
                    TTSa = priceList.GetRate("YhdistettyH0.2", sector);
                    taksaKm = priceList.GetRate("YhdistettyKm0.2", sector);
                } else if (AXLE_COUNT > 4) {
                    TTSa = priceList.GetRate("YhdistettyH0.4", sector);
                    taksaKm = priceList.GetRate("YhdistettyKm0.4", sector);
                } else {
                    TTSa = priceList.GetRate("YhdistettyH0." + AXLE_COUNT, sector);
                    taksaKm = priceList.GetRate("YhdistettyKm0." + AXLE_COUNT, sector);
                }


                float matka;
                // When the trip includes a transfer, the shorter of the two distances is billed.
                if (PriceHelper.HasSiirto(ti.TravelType)) {
                    matka = Math.min(ti.Distance, ti.DistanceS);
                } else {
                    matka = ti.Distance;
                }

                b.MassPart = taksaKm * matka;
                BDPrint("Km-osuus", ApeMath.round2decString(b.MassPart) + " €");
                BDPrint("Km-taksa", taksaKm + " €/km x " + ApeMath.round1decString(matka) + " km");

                // A zero carry rate keeps the KSTT charge below at 0 for combined runs.
                kuljetusMa = 0;
            } else {

                if ((ti.TravelType & 4) == 4) { // LMK
                    // Time with the machines on is kept in tsSiirtoPois and billed later at
                    // kuljetusMa as KSTT. Time with the machines off is added to the work hours
                    // instead. Bit 4 is checked first, so it wins when bit 2 is also set.
                    tsSiirtoPois = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);
                    if (!reCalculate)
                        ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                    kuljetusMa = priceList.GetRate("SiirtoajoLMK", sector);
                    b.CarryHour2Price = kuljetusMa;
                    b.CarryHourPrice = b.CarryHour2Price + " €/h";
                } else
                if ((ti.TravelType & 2) == 2) { // oma kalusto
                    tsSiirtoPois = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);
                    if (!reCalculate)
                        ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                    kuljetusMa = priceList.GetRate("SiirtoajoOma", sector);
                    b.CarryHour2Price = kuljetusMa;
                    b.CarryHourPrice = b.CarryHour2Price + " €/h";
                } else {
                    if (!reCalculate) ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

                    // If no named price matches, TTSa keeps the rate chosen by vehicle type above.
                    if (ti.SelectedNamedPrice.startsWith("Hiab0")) {

                        if (AXLE_COUNT > 4) TTSa = priceList.GetRate("Hiab0.4", sector);
                        else if (AXLE_COUNT < 2) TTSa = priceList.GetRate("Hiab0.2", sector);
                        else TTSa = priceList.GetRate("Hiab0." + AXLE_COUNT, sector);

                        BDPrint("HIAB", ApeMath.round2decString(TTSa) + " " + b.RateUnit);

                    } else if (ti.SelectedNamedPrice.startsWith("Vaihtolava0")) {

                        if (AXLE_COUNT > 4) TTSa = priceList.GetRate("Vaihtolava0.4", sector);
                        else if (AXLE_COUNT < 2) TTSa = priceList.GetRate("Vaihtolava0.2", sector);
                        else TTSa = priceList.GetRate("Vaihtolava0." + AXLE_COUNT, sector);

                        BDPrint("Vaihtolava", ApeMath.round2decString(TTSa) + " " + b.RateUnit);

                    } else if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
                        TTSa = priceList.GetRate(ti.SelectedNamedPrice, sector);
                        BDPrint("Muut tuntityöt", ApeMath.round2decString(TTSa) + " " + b.RateUnit);
                    }
                    kuljetusMa = 0;
                }
            }

        } else {
            // Bit 64 is a fixed per-tonne price taken from the selected named rate. For example,
            // 20 t at 5.00 €/t gives 100.00 €.
            if ((ti.TravelType & 64) == 64) {
                float cl;
                cl = priceList.GetRate(ti.SelectedNamedPrice, sector);
                b.RateUnit = "€/t";
                b.RateValue = mt + " t";
                b.TonnRate = ApeMath.round2decString(cl) + " €/t";
                b.MassPart = cl * mt;
                b.CarryPart = 0;
                BDPrint("KIINTEÄ", b.TonnRate, ApeMath.round2decString(b.MassPart) + " €");
            } else {

                String lavetti = "Oma";

                if ((groupFlag == 3) || (groupFlag == 5)) {

                    // The longer of the two trip times is billed.
                    TimeSpan tA = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));
                    float kmYht = ti.te.totalKilometers;
                    float kmViimeinen = ti.te.lastStopKilometers;
                    float carryRate;

                    if ((ti.TravelType & 4) != 0) {
                        carryRate = priceList.GetRate("YhdLMK", sector);
                        if (ti.te.setIsErikoisAjo)
                            carryRate = priceList.GetRate("YhdLMKLisa", sector) + carryRate;
                        lavetti = "LMK";
                    } else if ((ti.TravelType & 2) != 0) {
                        carryRate = priceList.GetRate("YhdOma", sector);
                        lavetti = "Oma";
                    } else {
                        lavetti = "";
                        carryRate = 0;
                    }

                    // Any positive YhdSairanen rate replaces the LMK or Oma rate chosen above,
                    // even when that rate was zero.
                    if (priceList.optGetRate("YhdSairanen", sector, 0) > 0)
                        carryRate = priceList.GetRate("YhdSairanen", sector);

                    b.RateUnit = "€/h";

                    b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                    b.RateValue = tA.Hours() + "h " + tA.Minutes() + "min";

                    b.MassPart = 0;

                    b.CarryPart = tA.TotalHours() * carryRate;
                    BDPrint("AKS", ApeMath.round2decString(b.CarryPart) + " €");
                    BDPrint("Lavetti", lavetti);
                    BDPrint("Aika", b.RateValue);
                    BDPrint("Taksa", b.CarryHourPrice);

                    b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                    // Secondary work hours are billed at the carry rate and added to CarryPart.
                    b.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryRate;
                    b.CarryPart += b.CarryHour2Price;

                    if (b.CarryHour2Price > 0) {
                        BDPrint("KSTT", ApeMath.round2decString(b.CarryHour2Price) + " €");
                        BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint("Taksa", b.CarryHourPrice);
                    }


                } else if (((ti.TravelType & 4) == 4) || ((ti.TravelType & 2) == 2)) {

                    TimeSpan tA = TimeSpan.FromSeconds(ti.TripTimeS);
                    float carryRate;

                    // Bit 4 is always billed by time. Bit 2 is billed per km only when
                    // CarryTripIsTimeBased is false and SiirtoajoOma_Km is non-zero.
                    if (ti.CarryTripIsTimeBased || (ti.TravelType & 4) != 0 || priceList.GetRate("SiirtoajoOma_Km", sector) == 0) {

                        if ((ti.TravelType & 4) != 0) {
                            carryRate = priceList.GetRate("SiirtoajoLMK", sector);
                            if (ti.te.setIsErikoisAjo)
                                carryRate += priceList.GetRate("YhdLMKLisa", sector);
                            lavetti = "LMK";
                        } else if ((ti.TravelType & 2) != 0) {
                            carryRate = priceList.GetRate("SiirtoajoOma", sector);
                        } else {
                            lavetti = "";
                            carryRate = 0;
                        }

                        b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                        b.CarryKmPrice = b.CarryHourPrice;

                        b.RateUnit = "€/h";
                        b.RateValue = tA.Hours() + "h " + tA.Minutes() + "min";

                        b.CarryPart = tA.TotalHours() * carryRate;
                        b.MassPart = 0;
                        BDPrint("SIIRTOAJO", ApeMath.round2decString(b.CarryPart) + " €");
                        BDPrint("Lavetti", lavetti);
                        BDPrint("Taksa", b.CarryHourPrice);
                        BDPrint("Kesto", b.RateValue);

                    } else {

                        // kilometripohjainen siirto: km-taksa + tuntitaksa
                        float matkaS = ti.DistanceS;

                        BDPrint("Yli 15km siirto", "€/km");

                        float kmTaksa = priceList.GetRate("SiirtoajoOma_Km", sector);
                        carryRate = priceList.GetRate("SiirtoYli15km", sector);

                        b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                        b.CarryKmPrice   = ApeMath.round2decString(kmTaksa) + " €/km";
                        // This replaces the km-only text with a combined "hourly + per km" text.
                        b.CarryKmPrice = b.CarryHourPrice + " + " + b.CarryKmPrice;

                        b.RateUnit = "€/km";
                        b.RateValue = ApeMath.round1decString(matkaS) + " km";

                        // For example, 20 km at 1.50 €/km plus 1.5 h at 80 €/h gives 30 + 120 =
                        // 150.
                        b.CarryPart = kmTaksa * matkaS + tA.TotalHours() * carryRate;
                        b.MassPart = 0;

                        BDPrint("SIIRTOAJO", ApeMath.round2decString(b.CarryPart) + " €");
                        BDPrint("Lavetti", "Oma");
                        BDPrint("Matka", b.RateValue);
                        BDPrint("Aika", tA.Hours() + "h" + tA.Minutes() + "min");
                        BDPrint("Taksa", b.CarryKmPrice);

                    }
                    b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                    b.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryRate;
                    b.CarryPart += b.CarryHour2Price;

                    if (b.CarryHour2Price > 0) {
                        BDPrint("KSTT", ApeMath.round2decString(b.CarryHour2Price) + " €");
                        BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint("Taksa", b.CarryHourPrice);
                    }

                } else {

                    float murskeKerroin = 1.0f;
                    if ((ti.TravelType & 32) != 0) {
                        // MURSKEAJO_ALENNUS is a fraction. For example, 0.1 gives a factor of 0.9
                        // and prints as "-10.0%".
                        murskeKerroin = 1.0f - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE", -MURSKEAJO_ALENNUS * 100.0f + "%");
                    }

                    if (!ti.HourworkOnly) {
                        // The distance is cut to whole km before the rate lookup, so 14.9 km is
                        // looked up as 14.
                        int KM = (int) ti.Distance;

                        b.RateUnit = "€/km";
                        b.RateValue = KM + " km";

                        // A per-tonne rate is taken by km band and vehicle type. MassPart is
                        // tonnes times that rate.
                        float massPrice = priceList.GetKmRate(KM, ti.VehicleType, sector) * murskeKerroin;

                        b.MassPart = mt * massPrice;
                        b.TonnRate = ApeMath.round2decString(massPrice) + " €/t";

                        b.CarryPart = 0;
                        b.TransitExtra = 0;

                        BDPrint("AU", ApeMath.round2decString(b.MassPart) + " €");
                        BDPrint("Matka", KM + " km");
                        BDPrint("Taksa", b.TonnRate);
                        BDPrint("Sektori", sector);
                    } else {
                        b.RateUnit = "€/h";
                        b.RateValue = "TT";
                    }

                }
            }
            // The non-hourly branches never bill KSTT through kuljetusMa, so kstt below comes out
            // as 0 for them.
            kuljetusMa = 0;
        }


        b.WaitHourPrice = ApeMath.round2decString(TTMa) + " €/h";
        b.WorkHourPrice = ApeMath.round2decString(TTSa) + " €/h";

        // The charge is rounded to two decimals before it is compared with zero or added.
        float kstt = ApeMath.round2dec(tsSiirtoPois.TotalHours() * kuljetusMa);

        b.WaitingPrice = ti.WaitHours.TotalHours() * TTMa;
        // The night supplement sits inside HourworkPrice. It therefore shows in the TT line as
        // well as in its own Yölisä line.
        b.HourworkPrice = ti.WorkHours.TotalHours() * TTSa + ylisaAlennus;

        if (b.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(b.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", b.WaitHourPrice);
        }
        if (b.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(b.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", b.WorkHourPrice);
        }

        if (kstt > 0) {
            BDPrint("KSTT", ApeMath.round2decString(kstt) + " €");
            BDPrint("Kesto", tsSiirtoPois.Hours() + "h" + tsSiirtoPois.Minutes() + "min");
            BDPrint("Taksa", ApeMath.round2decString(kuljetusMa) + " €/h");
        }

        // kstt is added only after the TT line has been printed, so the printed TT sum leaves it
        // out while the total includes it.
        b.HourworkPrice += kstt;

        // Secondary wait hours use the same wait rate and are added to WaitingPrice only when
        // positive.
        kstt = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * TTMa);

        if (kstt > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(kstt) + " €");
            BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", b.WaitHourPrice);
            b.WaitingPrice += kstt;
        }


        if (ylisaAlennus > 0) {
            BDPrint("Yölisä", ApeMath.round2decString(ylisaAlennus) + " €");
            BDPrint("Kesto", TimeSpan.FromSeconds(ti.nightTime).toStringDisplay());
            BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate("YoLisa", sector)) + " €/h");
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", b.TotalPrice());

        // The text is captured first, then the builder is restarted so the next call begins empty.
        b.FullBreakdown = bd.toString();
        BDStart();
        return b;


    }

}
