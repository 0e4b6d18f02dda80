package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

// Builds price breakdowns for transport jobs.
public class PriceCalculator {
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe; this instance is shared by
     * every call.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private int AXLE_COUNT;
    private float MAX_WEIGHT_NUPPI_T;
    private float MAX_WEIGHT_VAUNU_T;
    /**
     * When true, hours already added to the TransportInfo on an earlier pass are not added again.
     */
    public boolean reCalculate;
    private PriceList priceList;

    //BREAKDOWN ELEMENTS
    private StringBuilder bd;

    /**
     * Kainuu pricing applies guaranteed load, axle-based rates and optional transfers. It throws
     * when no price list is loaded, and it mutates the hour fields of ti unless reCalculate is
     * set.
     */
    private PriceBreakdown getPriceKainuunSora(TransportInfo ti, PricingMethod pricingMethod, boolean AINOA_ZONESIIRTO_SAK_HINNASSA) throws Exception {
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String hinnastoRyhma = ti.Sector;
        float price_del_t;
        float price_wait_t;
        // Cargo is held in kilograms. For example, 12000 + 8000 gives 20 t. The guarantee applies
        // only above 0.1 t and only when TravelType is exactly 1.
        float tonnit = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;
        if (tonnit > .1f) {
            if (ti.TravelType == 1) {
                BDPrint("Kuorma", tonnit + " tn");

                //SELVITTELLÄÄN AUTONTAKUU
                if (ti.VehicleType == 2) {
                    // price_del_t is only borrowed here as a temporary; it is always overwritten
                    // by the work-rate lookup below.
                    price_del_t = MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T;
                    // Guaranteed load is 80% of combined capacity. For example, 10 t + 25 t gives
                    // 35 t, so the guarantee is 28 t, and a 20 t load is billed as 28 t. The
                    // raised figure also feeds the AU mass part further down.
                    tonnit = Math.max(price_del_t * 0.8f, tonnit);
                } else if (ti.VehicleType == 0) {
                    tonnit = Math.max(MAX_WEIGHT_NUPPI_T * 0.8f, tonnit);
                } else {
                    tonnit = Math.max(MAX_WEIGHT_VAUNU_T * 0.8f, tonnit);
                }
                BDPrint("Takuu", tonnit + " tn");
            }
        }

        BDPrint("Kok m.", (int) ti.te.totalKilometers + " km");
        // The time range runs from the last stop to the end time of the job.
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(ti.EndTime));

        BDPrint("Autotyyppi", getCTT(ti.VehicleType));

        //odotustaksa
        if (ti.VehicleType == 0) {
            // An axle-specific rate is used if the price list has one. Otherwise more than five
            // axles falls back to the five-axle base and anything else to the three-axle base, so
            // four axles with no own entry price as WaitTime0.3.
            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, hinnastoRyhma))
                price_wait_t = priceList.GetRate("WaitTime0." + AXLE_COUNT, hinnastoRyhma);
            else if (AXLE_COUNT > 5) {
                price_wait_t = priceList.GetRate("WaitTime0.5", hinnastoRyhma); // perushinta
            } else {
                price_wait_t = priceList.GetRate("WaitTime0.3", hinnastoRyhma); // perushinta
            }
        } else if (ti.VehicleType == 1) {
            price_wait_t = priceList.GetRate("WaitTime1", hinnastoRyhma);
        } else {
            price_wait_t = priceList.GetRate("WaitTime2", hinnastoRyhma);
        }

        //tuntitaksa
        if (ti.VehicleType == 0) {
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, ti.Sector))
                price_del_t = priceList.GetRate("WorkTime0." + AXLE_COUNT, ti.Sector);
            else if (AXLE_COUNT > 5) {
                price_del_t = priceList.GetRate("WorkTime0.5", hinnastoRyhma); // perushinta
            } else {
                price_del_t = priceList.GetRate("WorkTime0.3", hinnastoRyhma); // perushinta
            }
        } else if (ti.VehicleType == 1) {
            price_del_t = priceList.GetRate("WorkTime1", hinnastoRyhma);
        } else {
            price_del_t = priceList.GetRate("WorkTime2", hinnastoRyhma);
        }

        //MUUT TUNNIT
        if ((ti.TravelType & 0x80) == 0x80
                || (ti.TravelType & 8) == 8
        ) {
            //muut tunnit
            pb.RateUnit = "€/h";

            // Trip time is added to WorkHours only on a first calculation; with reCalculate set, a
            // repeat call would otherwise count the same trip twice.
            if (!reCalculate) // ei duplikoida
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            // Without a matching named price, the vehicle's work rate chosen above stays in
            // effect.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                price_del_t = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                BDPrint("Muut tuntity\u00f6t", ApeMath.round2decString(price_del_t) + " " + pb.RateUnit);
            }
        } else if (PriceHelper.isKmAjo(ti.TravelType)) {
            //km ajo
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                pb.RateUnit = "€/km";
                float kmPrice = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                pb.MassPart = ti.Distance * kmPrice;
                BDPrint("Km-ajo", ApeMath.round2decString(kmPrice) + " " + pb.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(pb.MassPart) + " \u20ac");
            }
        } else if (PriceHelper.HasSiirto(ti.TravelType)
                && AINOA_ZONESIIRTO_SAK_HINNASSA) {  // siirto
            BDPrint();
            // Counts only machine drops made since the last stop.
            int konePudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
            if (!reCalculate) {
                ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.WaitHours_secondary.TotalSeconds()));
            }
            // Subtype 1 is a short transfer; every other value is priced as a long one.
            if (ti.te.setSiirtoSubType != 1) {
                // pitkä
                pb.RateUnit = "€/km";
                float kmRate;
                float hourRate;
                if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
                    kmRate = priceList.GetRate("SiirtoNuppi", hinnastoRyhma);
                    hourRate = 10f;
                } else {
                    if (ti.TravelTypeExtra) {
                        kmRate = priceList.GetRate("SiirtoIso", hinnastoRyhma);
                        hourRate = priceList.GetRate("SiirtoIsoTT", hinnastoRyhma);
                    } else {
                        //konelava siirto
                        kmRate = priceList.GetRate("SiirtoKonelavaLavetti", hinnastoRyhma);
                        hourRate = priceList.GetRate("SiirtoKonelavaLavettiTT", hinnastoRyhma);
                    }
                }

                BDPrint("Tyyppi", "Pitk\u00e4 siirto");
                BDPrint("Purku", konePudotuksia + " kpl");
                // The long transfer combines a km part and a time part. For example, 50 km x 2.00
                // gives 100, and 1.5 h x 10 gives 15, so CarryPart is 115.
                pb.CarryPart = ti.DistanceS * kmRate;

                //aika hinnoittelu myös
                pb.CarryHourPrice = ApeMath.round2decString(hourRate) + " €/h";
                pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * hourRate;

                pb.CarryPart += pb.CarryHour2Price;

                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pb.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pb.CarryHourPrice);
                }

                BDPrint("km-taksa", ApeMath.round1decString(ti.DistanceS) + " x " + ApeMath.round2decString(kmRate) + " €/km");
                BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            } else {
                // lyhyt
                //hinta/tt
                pb.RateUnit = "€/h";

                float hourRate = priceList.GetRate("SiirtoLyhyt", hinnastoRyhma);

                // A short transfer is time-priced, so its trip time goes into the secondary hours.
                // As with work hours, this happens only on a first calculation.
                if (!reCalculate) {
                    ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
                }

                BDPrint("Tyyppi", "Lyhyt siirto");
                BDPrint("Purku", konePudotuksia + " kpl");

                //hinta/tt
                pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * hourRate;
                pb.CarryPart += pb.CarryHour2Price;
                pb.CarryHourPrice = ApeMath.round2decString(hourRate) + " €/h";

                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pb.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pb.CarryHourPrice);
                }

                BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            }
        } else if (!ti.HourworkOnly) {// AU työt tässä
            //totaalitaksa
            if (ti.VehicleType == 0) {
                if (priceList.NamedPriceExists("Unload0." + AXLE_COUNT, ti.Sector))
                    price_del_t = priceList.GetRate("Unload0." + AXLE_COUNT, ti.Sector);
                else if (AXLE_COUNT > 5) {
                    price_del_t = priceList.GetRate("Unload0.5", hinnastoRyhma); // perushinta
                } else {
                    price_del_t = priceList.GetRate("Unload0.3", hinnastoRyhma); // perushinta
                }
            } else if (ti.VehicleType == 1) {
                price_del_t = priceList.GetRate("Unload1", hinnastoRyhma);
            } else {
                price_del_t = priceList.GetRate("Unload2", hinnastoRyhma);
            }

            // Distance is truncated to whole kilometres before the rate lookup, so 12.9 km uses
            // the 12 km rate.
            int kmTaksa = (int) ti.Distance;
            pb.RateUnit = "€/t";
            pb.RateValue = kmTaksa + " km";

            float kmRate = priceList.GetKmRate(kmTaksa, ti.VehicleType, hinnastoRyhma);
            pb.MassPart = tonnit * kmRate;
            pb.TonnRate = ApeMath.round2decString(kmRate) + " €/t";
            pb.CarryPart = 0;
            pb.TransitExtra = 0;

            BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("AU km", pb.RateValue);
            BDPrint("Taksa", pb.TonnRate);
            BDPrint("Sektori", hinnastoRyhma);
        } else {
            //vain TT
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
        }

        //ODOTUSPÄIVITYS
        pb.WaitHourPrice = ApeMath.round2decString(price_wait_t) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(price_del_t) + " €/h";
        // Waiting and hourly work are billed in every branch, with whatever rates were left in
        // price_wait_t and price_del_t.
        pb.WaitingPrice = ti.WaitHours.TotalHours() * price_wait_t;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * price_del_t;
        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        // YHTEENVETO
        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        // The builder is a shared field. The text is taken first, then cleared so the next call
        // starts empty. Calls on one instance must not overlap.
        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * ELY pricing uses flat wait and vehicle-based work rates plus a night surcharge. It has no
     * load guarantee and no transfer pricing.
     */
    private PriceBreakdown getPriceElyPohjoinen(TransportInfo ti, PricingMethod pricingMethod, boolean AINOA_ZONESIIRTO_SAK_HINNASSA) throws Exception {
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String hinnastoRyhma = ti.Sector;
        float price_del_t;
        float tonnit = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        //yölisäkerroin
        double YOLIS = 1d;

        BDPrint("Kok m.", (int) ti.te.totalKilometers + " km");
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(ti.EndTime));

        BDPrint("Autotyyppi", getCTT(ti.VehicleType));
        float price_wait_t = priceList.GetRate("WaitTime", hinnastoRyhma);
        price_del_t = priceList.GetTimeRate("WorkTime", ti.VehicleType, hinnastoRyhma);
        if (ti.nightTime > 0) {
            // The surcharge is stored as a percentage; for example, 25 becomes a multiplier of
            // 1.25.
            double yolisa = (priceList.GetRate("Yolisa", hinnastoRyhma) / 100f) + 1f;
            YOLIS = yolisa;
            price_wait_t *= yolisa;
            price_del_t *= yolisa;
        }
        // Only bit 0x80 counts as other hours here. Bit 8 is not tested, unlike in the Kainuu
        // pricing.
        if ((ti.TravelType & 0x80) == 0x80) {
            //muut tunnit
            pb.RateUnit = "€/h";

            if (!reCalculate) // ei duplikoida
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                // The named price replaces the night-adjusted rate, so the surcharge is not
                // applied to it.
                price_del_t = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                BDPrint("Muut tuntity\u00f6t", ApeMath.round2decString(price_del_t) + " " + pb.RateUnit);
            }
        } else if (PriceHelper.isKmAjo(ti.TravelType)) {
            //km ajo
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                pb.RateUnit = "€/km";
                float kmPrice = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                pb.MassPart = ti.Distance * kmPrice;
                BDPrint("Km-ajo", ApeMath.round2decString(kmPrice) + " " + pb.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(pb.MassPart) + " \u20ac");
            }
        } else if (!ti.HourworkOnly) {// AU työt tässä
            //totaalitaksa
            int kmTaksa = (int) ti.Distance;
            pb.RateUnit = "€/t";
            pb.RateValue = kmTaksa + " km";

            // The per-tonne rate gets the same night multiplier as the hourly rates; YOLIS stays 1
            // when there is no night time.
            float kmRate = priceList.GetKmRate(kmTaksa, ti.VehicleType, hinnastoRyhma) * (float) YOLIS;
            pb.MassPart = tonnit * kmRate;
            pb.TonnRate = ApeMath.round2decString(kmRate) + " €/t";
            pb.CarryPart = 0;
            pb.TransitExtra = 0;

            BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("AU km", pb.RateValue);
            BDPrint("Taksa", pb.TonnRate);
            BDPrint("Sektori", hinnastoRyhma);
        } else {
            //vain TT
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
        }

        //ODOTUSPÄIVITYS
        pb.WaitHourPrice = ApeMath.round2decString(price_wait_t) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(price_del_t) + " €/h";
        pb.WaitingPrice = ti.WaitHours.TotalHours() * price_wait_t;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * price_del_t;
        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        if (ti.nightTime > 0) {
            // The percentage is read again from the price list for display only, and the totals
            // are not changed.
            BDPrint("Y\u00f6lis\u00e4", "+" + priceList.GetRate("Yolisa", ti.Sector) + "%");
        }

        // YHTEENVETO
        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    public void BDPRintDenmarkNamedPriceVehicle(String NamedPrice) {
        // All whitespace is removed, so names written with spaces still match. A name with no case
        // prints nothing.
        NamedPrice = NamedPrice.replaceAll("\\s", "");
        switch (NamedPrice) {
            case "HourWork4Small":
                BDPrint("Biltype", "4-akslet bil/tippelad");
                break;
            case "HourWork4Cart2":
                BDPrint("Biltype", "4-akslet bil + 2 akslet kærre");
                break;
            case "HourWork4Cart3":
                BDPrint("Biltype", "4-akslet bil + 3 akslet kærre");
                break;
            case "HourWorkSnailCart3":
                BDPrint("Biltype", "4-akslet sneglebil + 3-akslet kærre/tippelad");
                break;
            case "HourWork6Round":
                BDPrint("Biltype", "6-akslet rundbuet tipsættevogn");
                break;
            case "HourWork7Round":
                BDPrint("Biltype", "7-akslet rundbuet tipsættevogn");
                break;
            case "HourWork6Semi":
                BDPrint("Biltype", "6-akslet tipsættevogn");
                break;
            case "HourWorkSnail":
                BDPrint("Biltype", "Sneglebil");
                break;
            case "HourWorkCityTrailer":
                BDPrint("Biltype", "Citytrailer 5 akslet");
                break;
            case "HourWorkCityTrailer6":
                BDPrint("Biltype", "Citytrailer 6 akslet");
                break;
            case "HourWorkBand4":
                BDPrint("Biltype", "4-akslet båndbil");
                break;
            case "HourWorkBand6":
                BDPrint("Biltype", "6-akslet båndbil");
                break;
            case "HourWorkStrip":
                BDPrint("Biltype", "Båndbil med slæbekasse");
                break;
            case "HourWorkBand7":
                BDPrint("Biltype", "7-akslet båndbil");
                break;
            case "HourWork4SmallCrane":
                BDPrint("Biltype", "4-akslet bil med kran/grab");
                break;
            case "HourWork4Cart2Crane":
                BDPrint("Biltype", "4-akslet bil + 2 akslet kærre med kran/grab");
                break;
            case "HourWork4Cart3Crane":
                BDPrint("Biltype", "4-akslet bil + 3 akslet kærre med kran/grab");
                break;
        }
    }

    private void setupLocalizedStrings() {}

    public String VersionString() {
        return "v3.0";
    }

    /**
     * Neither pricing method reads its PricingMethod argument.
     */
    public enum PricingMethod {
        Unused, Time, Distance,
    }
}
