package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

// Builds the price breakdown for a transport from the loaded price list: it works out
// the hourly, waiting, carry and kilometre charges and writes each line to the
// breakdown text.
public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    public enum PricingMethod {
        Unused, Time, Distance
    }

    private int AXLE_COUNT, AXLE_COUNT_COMBINATION;
    private float MIN_CARGO_LOAD_T, MIN_CARGO_LOAD_KASETTI_T;

    private StringBuilder bd;

    private PriceList priceList;
    public boolean reCalculate;

    /**
     * Prices the stretch since the last stop and returns the breakdown. It throws when no price
     * list is loaded. The TravelType bits choose exactly one branch: 0x80 is hourly work, 0x40 is
     * a fixed named price, and otherwise the trip is priced as a transfer or per kilometre.
     */
    private PriceBreakdown getPriceKouvola(TransportInfo ti, PricingMethod PhrMethod, boolean TransportDone) throws Exception {
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }
        BDStart();

        PriceBreakdown b = new PriceBreakdown();

        String CatName = ti.Sector;
        // Cargo fields are divided by 1000 to give tonnes, e.g. 12500 + 7500 gives 20 t.
        float CargoLoad = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));

        BDPrint("ATyyppi", getCTT(ti.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The guaranteed minimum is applied only above 0.1 t, so an empty run keeps its actual
        // load. The floor is 95 % of the minimum: with a 20 t minimum, a 15 t load is billed as 19
        // t.
        if (CargoLoad > 0.1f) {
            BDPrint("Kuorma", ApeMath.round2decString(CargoLoad) + " t");
            if (ti.VehicleType == 2) {
                CargoLoad = Math.max((MIN_CARGO_LOAD_KASETTI_T * 0.95f), CargoLoad);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * 0.95f) + " t");
            } else {
                CargoLoad = Math.max((MIN_CARGO_LOAD_T * 0.95f), CargoLoad);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * 0.95f) + " t");
            }
        }
        float WaitPrice = priceList.GetTimeRate("WaitTime", ti.VehicleType, CatName);
        float TonnPrice;
        // hourly rate used for the requested extra hourwork
        float ExtraHourPrice;
        // The generic sector rates are the defaults. An axle-specific name such as "WorkTime0.4"
        // overrides them only when it exists. VehicleType 0 is keyed by AXLE_COUNT and 2 by
        // AXLE_COUNT_COMBINATION.
        float HourPrice = priceList.GetTimeRate("WorkTime", ti.VehicleType, CatName);
        if (ti.VehicleType == 0) {
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, CatName)) {
                HourPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, CatName);
            }
            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, CatName)) {
                WaitPrice = priceList.GetRate("WaitTime0." + AXLE_COUNT, CatName);
            }
        } else
            if (ti.VehicleType == 2) {
                if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, CatName)) {
                    HourPrice = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, CatName);
                }
                if (priceList.NamedPriceExists("WaitTime2." + AXLE_COUNT_COMBINATION, CatName)) {
                    WaitPrice = priceList.GetRate("WaitTime2." + AXLE_COUNT_COMBINATION, CatName);
                }
            }

        final int tt_et = (ti.TravelType & 4);
        final int tt_omalavetti = (ti.TravelType & 2);
        final int tt_lavetti_kaks_mukana = (ti.TravelType & 1);
        // This is the sum of bits 4, 2 and 1, so it ranges from 0 to 7. A value of 3 means bits 2
        // and 1, and 5 means bits 4 and 1.
        final int tt_oma_ja_vieras = tt_et + tt_omalavetti + tt_lavetti_kaks_mukana;
        // Machine drops since the last stop. Together with machines still on board, this decides
        // whether transfer rates apply.
        int kone_pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;



        if ((ti.TravelType & 0x80) == 0x80) {
            // TripTimeM, in seconds, is added to WorkHours only on the first pass. A recalculation
            // would otherwise count the trip time twice.
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
            b.RateUnit = "€/h";
            b.RateValue = ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", b.RateValue);
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, CatName)) {
                HourPrice = priceList.GetRate(ti.SelectedNamedPrice, CatName);
                TonnPrice = HourPrice;
                BDPrint("Muut kuljetukset", ApeMath.round2decString(HourPrice) + " " + b.RateUnit);
            } else
                if (PriceHelper.HasSiirto(ti.TravelType) && ((ti.te.totalKoneLastaukset - ti.te.totalKonePudotukset) > 0 || kone_pudotuksia > 0)) {
                    if (ti.te.setIsErikoisAjo) {
                        BDPrint("Siirto", "+ konelava");
                        TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                    } else
                        {
                        if ((ti.TravelType & 2) != 0) {
                            BDPrint("Siirto", "Oma lavetti");
                            TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                        } else {
                            BDPrint("Siirto", "YIT lavetti");
                            float tmpPrice = priceList.GetRate("WorkTime0", CatName);

                            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, CatName)) {
                                tmpPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, CatName);
                            }
                            TonnPrice = tmpPrice + priceList.GetRate("SiirtoYITLisa", CatName);
                            if (ti.CargoLeftRear + ti.CargoLeftFront > 0) {
                                TonnPrice += priceList.GetRate("SiirtoYITMassalisa", CatName);
                                BDPrint("Massalisä", priceList.GetRate("SiirtoYITMassalisa", CatName) + " €");
                            }
                        }
                    }
                    // The TT line below bills WorkHours at HourPrice, so it is set to the transfer
                    // rate here.
                    HourPrice = TonnPrice;
                } else {
                    TonnPrice = HourPrice;
                }
            ExtraHourPrice = HourPrice;
        } else
            if ((ti.TravelType & 0x40) != 0x40) {
                if ((tt_et == 4) || (tt_omalavetti == 2) || (tt_oma_ja_vieras == 3) || (tt_oma_ja_vieras == 5)) {
                    // The longer of the two trip times is billed.
                    TimeSpan NewWorkHours = TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS));
                    b.RateUnit = "€/h";
                    float tmpPrice;
                    if (((ti.te.totalKoneLastaukset - ti.te.totalKonePudotukset) <= 0) && (kone_pudotuksia <= 0)) {
                        TonnPrice = HourPrice;
                    } else if (ti.te.setIsErikoisAjo) {
                        BDPrint("Siirto", "+ konelava");
                        TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                    } else {
                        if ((ti.TravelType & 2) != 0) {
                            BDPrint("Siirto", "Oma lavetti");
                            // The OMA rate applies only when neither bit 1 nor 0x20 is set.
                            // Otherwise the combined rate is used.
                            if (((ti.TravelType & 1) == 0) && ((ti.TravelType & 0x20) == 0)) {
                                TonnPrice = priceList.GetRate("SiirtoajoOMA", CatName);
                            } else {
                                TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                            }
                        } else {
                            BDPrint("Siirto", "YIT lavetti");
                            tmpPrice = priceList.GetRate("WorkTime0", CatName);
                            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, CatName)) {
                                tmpPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, CatName);
                            }
                            TonnPrice = tmpPrice + priceList.GetRate("SiirtoYITLisa", CatName);
                            if (ti.CargoLeftRear + ti.CargoLeftFront > 0) {
                                BDPrint("Massalisä", priceList.GetRate("SiirtoYITMassalisa", CatName) + " €");
                                TonnPrice += priceList.GetRate("SiirtoYITMassalisa", CatName);
                            }
                        }
                    }
                    b.CarryHourPrice = ApeMath.round2decString(TonnPrice) + " €/h";
                    b.RateUnit = "€/h";
                    b.RateValue = NewWorkHours.Hours() + "h " + NewWorkHours.Minutes() + "min";
                    // For example, 1.5 h at 80 €/h gives a carry part of 120 €.
                    b.CarryPart = (float) NewWorkHours.TotalHours() * TonnPrice;
                    b.MassPart = 0;
                    BDPrint("SIIRTOAJO", b.RateUnit, ApeMath.round2decString(b.CarryPart) + " €");
                    BDPrint("Kesto", b.RateValue);
                    BDPrint("Taksa", b.CarryHourPrice);

                    b.CarryHourPrice = ApeMath.round2decString(TonnPrice) + " €/h";
                    // Secondary hours are charged at the same transfer rate and added to the carry
                    // part.
                    b.CarryHour2Price = (float) ti.WorkHours_secondary.TotalHours() * TonnPrice;
                    b.CarryPart += b.CarryHour2Price;
                    if (b.CarryHour2Price > 0) {
                        BDPrint("KSTT", ApeMath.round2decString(b.CarryHour2Price) + " €");
                        BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint("Taksa", b.CarryHourPrice);
                    }
                    ExtraHourPrice = TonnPrice;

                } else {
                    // This multiplier is applied to the km rate. Only the return-load case changes
                    // it: 0.7 turns 5 €/t into 3.5 €/t.
                    float NewTonnPrice = 1;
                    int kmHmm = ((int) ti.Distance);
                    // 0x20 takes precedence over 0x200 and over the return-load bit.
                    if ((ti.TravelType & 0x20) != 0) {
                        BDPrint("MURSKE", "U");
                        CatName = "MU";
                    } else
                        if ((ti.TravelType & 0x200) != 0) {
                            // This replaces the guaranteed load from above with the raw amount.
                            // Values over 40 are divided by 1000, so 12000 becomes 12 m3 while 35
                            // stays 35.
                            CargoLoad = (ti.CargoLeftFront + ti.CargoLeftRear);
                            if (CargoLoad > 40) {
                                CargoLoad = CargoLoad / 1000; //muunnos kuutioksi.
                            }
                            BDPrint("MAANSIIRTO", ApeMath.round2decString(CargoLoad) + " m3");
                            CatName = "MS";
                        } else {
                            CatName = ti.Sector;
                            if ((ti.TravelType & 8) != 0) {
                                NewTonnPrice = 0.7f;
                                BDPrint("Paluukuorma", "-30%");
                            }
                        }
                    if (!ti.HourworkOnly) {
                        b.RateUnit = "€/km";
                        b.RateValue = kmHmm + " km";
                        TonnPrice = priceList.GetKmRate(kmHmm, ti.VehicleType, CatName);
                        TonnPrice = NewTonnPrice * TonnPrice;
                        // For example, 19 t at 3.5 €/t gives 66.5 €.
                        b.MassPart = CargoLoad * TonnPrice;
                        b.TonnRate = ApeMath.round2decString(TonnPrice) + " €/t";
                        b.CarryPart = 0;
                        b.TransitExtra = 0;
                        if (b.MassPart > 0) {
                            BDPrint("AU", ApeMath.round2decString(b.MassPart) + " €");
                            BDPrint("Matka", kmHmm + " km");
                            BDPrint("Taksa", b.TonnRate);
                            BDPrint("Sektori", CatName);
                        }
                        // The rate is stored even when the mass part is zero and no lines were
                        // printed.
                        b.Json.put("Au", TonnPrice);
                    } else {
                        b.RateUnit = "€/h";
                        b.RateValue = "TT";
                    }
                    ExtraHourPrice = HourPrice;
                }
            } else {
                //KIINTEÄ HINTA
                TonnPrice = priceList.GetRate(ti.SelectedNamedPrice, CatName);
                b.RateUnit = "€/t";
                // The fixed price is multiplied by the load, which already includes the guaranteed
                // floor.
                b.RateValue = CargoLoad + " t";
                b.TonnRate = ApeMath.round2decString(TonnPrice) + " €/t";
                b.MassPart = TonnPrice * CargoLoad;
                b.CarryPart = 0;
                BDPrint("KIINTEÄ", b.TonnRate, ApeMath.round2decString(b.MassPart) + " €");
                ExtraHourPrice = HourPrice;
            }

        b.WaitHourPrice = ApeMath.round2decString(WaitPrice) + " €/h";
        b.WorkHourPrice = ApeMath.round2decString(HourPrice) + " €/h";
        // Waiting and work are priced after the branches, so any HourPrice override made above
        // applies here.
        b.WaitingPrice = (float) ti.WaitHours.TotalHours() * WaitPrice;
        b.HourworkPrice = (float) ti.WorkHours.TotalHours() * HourPrice;
        if (b.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(b.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", b.WaitHourPrice);
            b.Json.put("Od", WaitPrice);
        }
        if (b.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(b.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", b.WorkHourPrice);

            b.Json.put("Tt", HourPrice);
        }
        // Secondary waiting is charged at the primary wait rate and rounded to cents before being
        // added to the waiting total.
        float WaitPrice2 = ApeMath.round2dec((float) ti.WaitHours_secondary.TotalHours() * WaitPrice);
        if (WaitPrice2 > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(WaitPrice2) + " €");
            BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", ApeMath.round2decString(WaitPrice) + " €/h");
            b.WaitingPrice += WaitPrice2;

            b.Json.put("Ksod", WaitPrice);
        }

        BDPrint("--------------", "");
        // The total is printed before the requested extras. Those extras appear only as text and
        // are not added to b.
        BDPrint("YHTEENSÄ", b.TotalPrice());

        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            // For example, 30 min at 80 €/h gives 40 €.
            BDPrint("TT pyydetty lisä", ApeMath.round2decString((float)ti.ExtraHourworkMinutes * ExtraHourPrice / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
        }
        if (ti.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }

        b.FullBreakdown = bd.toString();
        // The builder is cleared after copying so the next call starts from an empty breakdown.
        BDStart();
        return b;
    }

}
