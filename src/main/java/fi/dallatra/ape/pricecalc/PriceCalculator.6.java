package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

/**
 * Builds a PriceBreakdown for one transport leg, with one method per regional price scheme. Each
 * method also writes a readable line-by-line breakdown into bd and copies it to FullBreakdown.
 */
public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    /**
     * When false, the pricing methods add trip time into ti.WorkHours (and sometimes
     * WorkHours_secondary). A second pricing pass over the same TransportInfo must set this true,
     * or the trip time is counted twice.
     */
    public boolean reCalculate;
    private PriceList priceList;
    /**
     * Shared text buffer for the breakdown. BDStart is called at the start and end of every
     * pricing method, so each call begins with an empty buffer.
     */
    private StringBuilder bd;

    public enum PricingMethod {
        Unused,
        Time,
        Distance
    }


    //**************************//
    //       Kotka hinnat       //
    //**************************//
    private PriceBreakdown getPriceKotka(TransportInfo ti, PricingMethod method, boolean isAlt) throws Exception {

        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown ret = new PriceBreakdown();
        String masterSector = ti.Sector;
        // Cargo fields are kilograms; e.g. 12000 + 8000 kg gives 20 t.
        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Väli", (int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", getCTT(ti.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The minimum-load guarantee applies only to a loaded leg (over 0.1 t), so an empty leg is
        // not billed as loaded. The floor is 95 % of the configured minimum; e.g. a 30 t minimum
        // gives 28.5 t.
        if (cargoT > .1f) {

            BDPrint("Kuorma", ApeMath.round2decString(cargoT)+ " t");
            if (ti.VehicleType == 2) {
                cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T * .95f, cargoT); //Kasetin kuorman takuu
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * .95f) + " t");
            } else {
                cargoT = Math.max(MIN_CARGO_LOAD_T * .95f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * .95f) + " t");
            }
        }

        float hourTT = priceList.GetTimeRate("WaitTime", ti.VehicleType, masterSector); //Odotusaikaa (h) laskutetaan normaalisti
        float hourOD = priceList.GetTimeRate("WorkTime", ti.VehicleType, masterSector);

        // For vehicle type 0, axle-specific rates such as "WorkTime0.4" override the generic type
        // rates when the price list defines them.
        if (ti.VehicleType == 0) {

            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, masterSector))
                hourOD = priceList.GetRate("WorkTime0." + AXLE_COUNT, masterSector);

            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, masterSector))
                hourTT = priceList.GetRate("WaitTime0." + AXLE_COUNT, masterSector);

        }

        if (PriceHelper.IsTuntityo(ti.TravelType)) {

            BDPrint("LOHKO", "Tuntityöajo €/h");
            ret.RateUnit = "€/h";
            ret.RateValue = ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min";

            // A selected named price replaces the work rate for hourly work; otherwise the rate
            // from above stays.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, masterSector))
                hourOD = priceList.GetRate(ti.SelectedNamedPrice, masterSector);

            if (PriceHelper.HasSiirto(ti.TravelType)) {


                // Trip time with machines off goes into normal work hours, and time with machines
                // on goes into secondary hours.
                if (reCalculate == false) {
                    //Muutetaan sekunnit aikajaksoiksi ja lisätään WorkHours-propertyyn
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                    ti.WorkHours_secondary = ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn));
                }

                float ryhma1 = hourOD;
                // Secondary hours are billed at the work rate plus the SiirtoLisaKO surcharge;
                // e.g. 80 + 15 = 95 €/h, and 1.5 h gives 142.5 €.
                float ryhma2 = priceList.GetRate("SiirtoLisaKO", masterSector) + ryhma1;
                ret.CarryPart = ti.WorkHours_secondary.TotalHours() * ryhma2;

                if (ret.CarryPart > 0) {
                    BDPrint("KSTT" ,ApeMath.round2decString(ret.CarryPart)+" €");
                    BDPrint("Aika", PriceHelper.HHMM(ti.WorkHours_secondary));
                    BDPrint("Taksa", ApeMath.round2decString(ryhma2) + " " + ret.RateUnit);
                    ret.Json.put("Kstt", ryhma2);
                }

            }
            else {
                if (reCalculate == false) {
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
                }
            }

        } else {

            //Urakka-ajot alkaa tästä

            if ((ti.TravelType & 0x40) == 0x40) {

                // Bit 0x40 is a fixed per-tonne price. It uses cargoT after the guarantee above
                // and has no carry part.
                BDPrint("LOHKO", "Kiinteä €/t");

                float rate = priceList.GetRate(ti.SelectedNamedPrice, masterSector);
                ret.RateUnit = "€/t";
                ret.RateValue = cargoT+" t";
                ret.TonnRate = ApeMath.round2decString(rate)+" €/t";

                ret.MassPart = rate * cargoT;
                ret.CarryPart = 0;

                BDPrint("KIINTEÄ", ret.TonnRate, ApeMath.round2decString(ret.MassPart)+" €");

            }
            else if (PriceHelper.HasSiirto(ti.TravelType)) {

                BDPrint("LOHKO", "Siirtoajo");
                // Billed duration is the longer of the two trip times.
                TimeSpan kerros1 = TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS)); //Muutetaan sekunnit aikajaksoksi

                // Bit 2 selects the own transfer rates and bit 1 the combined variant. Otherwise
                // the rate is the axle-specific base work rate plus SiirtoYITLisa, and bit 1 adds
                // the mass surcharge.
                if ((ti.TravelType & 2) != 0) {

                    if((ti.TravelType & 1) != 0){
                        hourOD = priceList.GetRate("SiirtoajoOMAYhd", masterSector);
                    }
                    else {
                        hourOD = priceList.GetRate("SiirtoajoOMA", masterSector);

                    }
                }
                else {

                    float tt = priceList.GetRate("WorkTime0", masterSector);
                    if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, masterSector))
                        tt = priceList.GetRate("WorkTime0." + AXLE_COUNT, masterSector);

                    hourOD = tt + priceList.GetRate("SiirtoYITLisa", masterSector);

                    if((ti.TravelType & 1) != 0){
                        hourOD += priceList.GetRate("SiirtoYITMassalisa", masterSector);
                    }
                }

                ret.CarryHourPrice = ApeMath.round2decString(hourOD)+" €/h";
                ret.RateUnit = "€/h";
                ret.RateValue = kerros1.Hours()+"h "+kerros1.Minutes()+"min";
                ret.CarryPart = kerros1.TotalHours() * hourOD;
                ret.MassPart = 0;

                BDPrint("SIIRTOAJO", ret.RateUnit, ApeMath.round2decString(ret.CarryPart)+" €");
                BDPrint("Kesto", ret.RateValue);
                BDPrint("Taksa",  ret.CarryHourPrice);

                // The breakdown text shows the rounded rate; the returned field is replaced here
                // with the unrounded value.
                ret.CarryHourPrice = hourOD + " €/h";
                // Secondary hours are billed at the same transfer rate and added into CarryPart.
                ret.CarryHour2Price = hourOD * ti.WorkHours_secondary.TotalHours();

                ret.CarryPart += ret.CarryHour2Price;

                if (ret.CarryHour2Price > 0) {

                    BDPrint("KSTT", ApeMath.round2decString(ret.CarryHour2Price)+" €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
                    BDPrint("Taksa",  ret.CarryHourPrice);

                }
            }
            else {

                BDPrint("LOHKO", "Urakka €/t");

                float rateMultiplier = 1f;
                int dist = (int)ti.Distance;
                String sector;

                // Bit 0x20 prices from sector "MU" with no return-load discount.
                if ((ti.TravelType & 0x20) != 0) {
                    BDPrint("MURSKE","U");
                    sector = "MU";
                }
                else if((ti.TravelType & 0x200) != 0){
                    // Recomputed from the raw fields, so the tonnage guarantee does not apply
                    // here. A sum over 40 is taken as kilograms and scaled; e.g. 12000 becomes 12,
                    // while 25 stays 25.
                    cargoT = ti.CargoLeftFront + ti.CargoLeftRear;
                    if(cargoT > 40)
                        cargoT /= 1000;
                    BDPrint("MAANSIIRTO", ApeMath.round2decString(cargoT) + " m3");
                    sector = "MS";
                }
                else {
                    sector = ti.Sector;

                    if ((ti.TravelType & 8) != 0) {
                        BDPrint("Paluukuorma", "-30%");
                        // Bit 8 (return load) takes 30 % off the per-km rate; e.g. 4.00 €/t
                        // becomes 2.80 €/t.
                        rateMultiplier = 0.7f;
                    }
                }

                // With HourworkOnly no mass part is added, and only the hourly charges below
                // apply.
                if (!ti.HourworkOnly) {

                    ret.RateUnit = "€/km";
                    ret.RateValue = dist+" km";
                    // Distance is truncated to whole kilometres before the rate lookup.
                    float ur = priceList.GetKmRate(dist, ti.VehicleType, sector) * rateMultiplier;

                    ret.MassPart = cargoT * ur;

                    ret.TonnRate = ApeMath.round2decString(ur)+" €/t";
                    ret.CarryPart = 0;
                    ret.TransitExtra = 0f;

                    BDPrint("AU",  ApeMath.round2decString(ret.MassPart)+" €");
                    BDPrint("Matka",  dist + " km");
                    BDPrint("Taksa",  ret.TonnRate);
                    BDPrint("Sektori", sector);

                    ret.Json.put("Au", ur);

                } else {

                    ret.RateUnit = "€/h";
                    ret.RateValue = "TT";

                }

            }

        }

        // hourOD may have been replaced above by a named, axle-specific or transfer rate. Work
        // hours are billed at whichever rate was chosen last.
        ret.WaitHourPrice   = ApeMath.round2decString(hourTT)+" €/h";
        ret.WorkHourPrice   = ApeMath.round2decString(hourOD)+" €/h";
        ret.WaitingPrice = ti.WaitHours.TotalHours() * hourTT;
        ret.HourworkPrice = ti.WorkHours.TotalHours() * hourOD;

        if (ret.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(ret.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
            BDPrint("Taksa", ret.WaitHourPrice);

            ret.Json.put("Od", hourTT);
        }

        if (ret.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(ret.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
            BDPrint("Taksa", ret.WorkHourPrice);

            ret.Json.put("Tt", hourOD);
        }

        // Secondary waiting is rounded to cents before the zero check, then folded into
        // WaitingPrice.
        float prc = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * hourTT);
        if (prc > 0) {

            BDPrint("KS-ODOTUS", ApeMath.round2decString(prc) + " €");
            BDPrint("Kesto", ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
            BDPrint("Taksa", ApeMath.round2decString(hourTT) + " €/h");

            ret.WaitingPrice += prc;

            ret.Json.put("Ksod", hourTT);

        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", ret.TotalPrice());

        // Requested extra minutes and kilometres are only shown after the total and are not added
        // to the price. E.g. 90 €/h over 30 min shows 45 €.
        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            BDPrint("TT pyydetty lisä",  ApeMath.round2decString(hourOD *ti.ExtraHourworkMinutes / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes+" min");
        }

        if (ti.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }
        // The buffer is copied before BDStart clears it for the next call.
        ret.FullBreakdown = bd.toString();

        BDStart();
        return ret;

    }

    //*********************//
    //     Kuopio hinnat   //
    //*********************//
    private PriceBreakdown getPriceKuopio(TransportInfo ti, PricingMethod method, boolean isAlt) throws Exception {

        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown ret = new PriceBreakdown();
        String masterSector = ti.Sector;
        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        float hourOD;

        // Without an axle-specific rate, more than 5 axles uses "WorkTime0.5" and anything else
        // uses "WorkTime0.3". E.g. 4 axles with no "WorkTime0.4" gets the 3-axle rate.
        if(ti.VehicleType == 0) {
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, masterSector))
                hourOD = priceList.GetRate("WorkTime0." + AXLE_COUNT, masterSector);
            else if (AXLE_COUNT > 5)
                hourOD = priceList.GetRate("WorkTime0.5", masterSector);
            else
                hourOD = priceList.GetRate("WorkTime0.3", masterSector);
        } else if (ti.VehicleType == 1) {
            hourOD = priceList.GetRate("WorkTime1", masterSector);
        } else {
            // The rate tier comes from MIN_CARGO_LOAD_KASETTI_T: up to 40 t uses WorkTime2, up to
            // 44 t uses WorkTime3, and above that WorkTime4.
            float capacity = MIN_CARGO_LOAD_KASETTI_T;
            if(capacity <= 40) {
                hourOD = priceList.GetRate("WorkTime2", masterSector);
            } else if(capacity <= 44) {
                hourOD = priceList.GetRate("WorkTime3", masterSector);
            } else {
                hourOD = priceList.GetRate("WorkTime4", masterSector);
            }
        }

        BDPrint("Väli", (int)ti.te.lastStopKilometers +" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", getCTT(ti.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // Guarantees here are fixed tonnages and are not scaled by the configured minimums.
        if(cargoT> 0.1f){
            BDPrint("Kuorma", ApeMath.round2decString(cargoT)+ " t");

            if (ti.VehicleType == 2) {
                cargoT = Math.max(38f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(38f)+" t");
            } else if (ti.VehicleType == 1) {
                cargoT = Math.max(26f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(26f)+" t");
            } else if(AXLE_COUNT <= 3){
                cargoT = Math.max(15f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(15f)+" t");
            } else {
                cargoT = Math.max(20f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(20f)+" t");
            }
        }

        // Bit 0x80 is hourly work, used only when isAlt is false.
        if(((ti.TravelType & 0x80) == 0x80) && !isAlt) {

            ret.RateUnit = "€/h";
            if (reCalculate == false)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, masterSector)) {
                hourOD = priceList.GetRate(ti.SelectedNamedPrice, masterSector);
            }

        } else if(((ti.TravelType & 1) == 1) && !isAlt) {

            // Bit 1 is the per-km contract rate, priced on the guaranteed tonnage.
            int dist = (int)ti.Distance;
            if (!ti.HourworkOnly) {

                ret.RateUnit    = "€/km";
                ret.RateValue   = dist+" km";
                float ur = priceList.GetKmRate(dist, ti.VehicleType, masterSector);
                ret.MassPart = cargoT * ur;
                ret.TonnRate = ApeMath.round2decString(ur)+" €/t";
                BDPrint("AU", ApeMath.round2decString(ret.MassPart)+" €");
                BDPrint("Matka", dist + " km");
                BDPrint("Taksa", ret.TonnRate);

            } else {

                ret.RateUnit    = "€/h";
                ret.RateValue   = "TT";

            }

        } else if(PriceHelper.HasSiirto(ti.TravelType) && isAlt) {

            if (PriceHelper.IsSiirtoType2(ti.TravelType) || PriceHelper.IsYhdistelma(ti.TravelType)) {

                // Machines unloaded since the last stop are each billed per piece, and the towed
                // km per km. E.g. 2 × 50 € + 30 km × 2 €/km = 160 €.
                int kmuodot     = (ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset);
                float kplprice  = priceList.GetRate("SiirtoajoKonelavaKpl", masterSector);
                float hinauskm  = ti.te.tripKmKoneetOn + ti.te.tripKmKoneetOff;
                // Transfer-only trips use SiirtoajoJuoKmKpl; combined trips use YhdKm.
                float jakmazu   = PriceHelper.IsSiirtoOnly(ti.TravelType) ? priceList.GetRate("SiirtoajoJuoKmKpl", masterSector) : priceList.GetRate("YhdKm", masterSector);

                ret.RateUnit                = "€/km";
                ret.RateValue               = kmuodot+ " kpl";
                ret.CarryPart                 = kmuodot * kplprice + hinauskm * jakmazu;

                BDPrint("SIIRTOAJO KA/PV", ApeMath.round2decString(ret.CarryPart)+" €");
                BDPrint("Koneet", ret.RateValue, "x "+ApeMath.round2decString(kplprice)+"€/kpl");

                // RateValue first holds the machine count for the breakdown line, then is replaced
                // by the km figure that is returned.
                ret.RateValue = ApeMath.round1decString(hinauskm);
                ret.RateValue += " km";

                BDPrint("Km", ret.RateValue);
                if (hinauskm >0)
                    BDPrint("Taksa", ApeMath.round2decString(jakmazu)+" €/km");

            } else if(PriceHelper.IsSiirtoType1(ti.TravelType)) {

                int kmuodot      = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
                float kplprice  = priceList.GetRate("SiirtoajoKpl0", masterSector); // Ajokerta-hinta, EUR/krt, kun koneita on kannettu
                float siirto_km = ti.te.tripKmKoneetOn + ti.te.tripKmKoneetOff; //Käytetään sekä hinaus- että siirtoajon kilometrilaskennassa

                // The per-trip charge applies only when at least one machine was carried.
                if(kmuodot == 0)
                    kplprice    = 0;

                float jakmazu = priceList.GetRate("SiirtoajoJuoKmKerta", masterSector);

                ret.RateUnit                = "€/km";
                ret.RateValue               = String.valueOf(siirto_km);
                ret.RateValue               = ret.RateValue + " km";
                ret.CarryPart                  = siirto_km * jakmazu + kplprice;

                BDPrint("SIIRTOAJO KA", ApeMath.round2decString(ret.CarryPart)+" €");
                if (kplprice>0)
                    BDPrint("Ajokerta", ApeMath.round2decString(kplprice)+" €/krt");
                BDPrint("Km", ret.RateValue);
                if (siirto_km >0)
                    BDPrint("Taksa", ApeMath.round2decString(jakmazu)+" €/km");

                // The towing surcharge is billed on the same km as the transfer. The "Matka" line
                // shows the odometer span, which can differ from the billed km.
                if (ti.te.setIsErikoisAjo) {
                    //Lisätään hinausajon kilometrihinta
                    float hinaus_jakm = priceList.GetRate("SiirtoajoHinausJKm", masterSector);
                    float hinausliisa = siirto_km * hinaus_jakm;

                    ret.CarryPart += hinausliisa;
                    BDPrint("HINAUSLISÄ", ApeMath.round2decString(hinausliisa)+" €");
                    BDPrint("Matka", ApeMath.round1decString(ti.te.totalKilometers - ti.te.lastStopKilometers)+" km");
                    BDPrint("Taksa", ApeMath.round2decString(hinaus_jakm) + " €/km");
                }
            }

            new TimeSpan();
            // Secondary hours are billed at YhdHour for every transfer subtype. RateValue is
            // overwritten with this duration.
            TimeSpan kerros2 = ti.WorkHours_secondary;
            float kerro2price = priceList.GetRate("YhdHour", masterSector);

            ret.RateValue       = kerros2.Hours()+"h"+kerros2.Minutes()+"min";
            ret.CarryHourPrice  = ApeMath.round2decString(kerro2price) + " €/h";

            float price = kerros2.TotalHours() * kerro2price;

            if (price > 0) {
                BDPrint("KUORM/PURKU TT", ApeMath.round2decString(price) + " €");
                BDPrint("Aika", ret.RateValue);
                BDPrint("Taksa", ret.CarryHourPrice);

                ret.CarryPart += price;
            }

        }

        ret.WaitHourPrice      = ApeMath.round2decString(0f)+" €/h";
        ret.WorkHourPrice      = ApeMath.round2decString(hourOD)+" €/h";

        // Waiting is charged at 0 €/h in this scheme, so WaitingPrice is 0 and the ODOTUS block
        // does not print.
        ret.WaitingPrice = ti.WaitHours.TotalHours() * 0f;
        ret.HourworkPrice = ti.WorkHours.TotalHours() * hourOD;

        if (ret.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(ret.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
            BDPrint("Taksa", ret.WaitHourPrice);
        }

        if (ret.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(ret.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
            BDPrint("Taksa", ret.WorkHourPrice);
        }

        BDPrint("", "--------");
        BDPrint("YHTEENSÄ", ret.TotalPrice());

        ret.FullBreakdown = bd.toString();
        BDStart();
        return ret;
    }

}
