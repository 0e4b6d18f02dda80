package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

public class PriceCalculator {
    public enum PricingMethod {
        Unused, Time, Distance
    }

    public boolean reCalculate;
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private PriceList priceList;
    private StringBuilder bd;

    /**
     * Builds the price breakdown for one leg. Only the first matching branch prices the leg. The
     * first three branches apply only when isReturn is false, and the transfer branch only when it
     * is true. A return leg without a transfer falls through to load or hourly pricing.
     */
    private PriceBreakdown getPriceKokkola(TransportInfo ti, PricingMethod pricemode, boolean isReturn) throws Exception {
        // Kokkolan hinnoitteluun
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");
        // Starts an empty breakdown text so lines from an earlier call don't leak into this one.
        BDStart();

        PriceBreakdown rv = new PriceBreakdown();
        rv.Json = new JSONObject();
        String area = ti.Sector;
        // Cargo is summed in kilograms and converted to tonnes, e.g. 12000 + 8000 kg = 20.0 t.
        float cargoTM = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000.0f;
        // nightTime is in seconds and is billed only above 60 s, e.g. 5400 s at a rate of 10 gives
        // 1.5 h × 10 = 15.
        float nightPrice = ti.nightTime > 60 ? (ti.nightTime / 3600.0f)
                * priceList.GetRate("Yolisa", area) : 0;
        float thWorkHourPrice;
        float thWaitHourPrice;
        if (ti.VehicleType == 2) {
            thWorkHourPrice = priceList.GetRate("WorkTimeKas", area);
            thWaitHourPrice = priceList.GetRate("WaitTimeKas", area);
        } else if (ti.VehicleType == 1) {
            thWorkHourPrice = priceList.GetRate("WorkTimePP", area);
            thWaitHourPrice = priceList.GetRate("WaitTimePP", area);
        } else {
            // A rate named for the exact axle count wins. Otherwise 2 or fewer axles use WorkTime2
            // and 5 or more use WorkTime5. So 3 or 4 axles without their own rate give 0.
            thWorkHourPrice = priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, area) ?
                    priceList.GetRate("WorkTime" + AXLE_COUNT, area) : (AXLE_COUNT <= 2 ?
                    priceList.GetRate("WorkTime2", area) : (AXLE_COUNT >= 5 ?
                            priceList.GetRate("WorkTime5", area) : 0));
            // The wait fallback differs from the work fallback: 4 or more axles use WaitTime4, so
            // only 3 axles without their own rate give 0.
            thWaitHourPrice = priceList.NamedPriceExists("WaitTime" + AXLE_COUNT, area) ?
                    priceList.GetRate("WaitTime" + AXLE_COUNT, area) : (AXLE_COUNT <= 2 ?
                    priceList.GetRate("WaitTime2", area) : (AXLE_COUNT >= 4 ?
                            priceList.GetRate("WaitTime4", area) : 0));
        }

        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("Tyyppi", getCTT(ti.VehicleType));
        if (PriceHelper.IsExtraAjo1(ti.TravelType) && !isReturn) {
            BDPrint();
            BDPrint("Paloharju", "");
            rv.RateUnit = "€/krt";
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, area)) {
                BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate(ti.SelectedNamedPrice, area)) + " " + rv.RateUnit);
                rv.MassPart = priceList.GetRate(ti.SelectedNamedPrice, area);
            }
        } else if (PriceHelper.IsTuntityo(ti.TravelType) && !isReturn) {
            BDPrint();
            BDPrint("LOHKO", "Tuntityö €/h");
            rv.RateUnit = "€/h";
            // Trip time is added only on the first calculation, so recalculating doesn't count the
            // same trip twice.
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            // A selected named price replaces the hourly rate. The replaced rate is also used for
            // the requested extra minutes below.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, area)) {
                thWorkHourPrice = priceList.GetRate(ti.SelectedNamedPrice, area);
                BDPrint("Muu ajo", ApeMath.round2decString(thWorkHourPrice) + " " + rv.RateUnit);
            }
            rv.WorkHourPrice = ApeMath.round2decString(thWorkHourPrice) + " €/h";
            rv.HourworkPrice = ti.WorkHours.TotalHours() * thWorkHourPrice;
            if (rv.HourworkPrice > 0) {
                BDPrint("TT", ApeMath.round2decString(rv.HourworkPrice) + " €");
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", rv.WorkHourPrice);
            }
            rv.Json.put("Tt", thWorkHourPrice);
        } else if ((ti.TravelType & 0x100) != 0 && !isReturn) {
            // kilometriveloitus
            BDPrint();

            // Kilometres driven since the last stop.
            float distanceS = ti.te.totalKilometers
                    - ti.te.lastStopKilometers;
            float baseRate;
            if (ti.VehicleType == 2)
                baseRate = priceList.GetRate("KmAjoKas", area);
            else
                baseRate = priceList.NamedPriceExists("KmAjo" + AXLE_COUNT, area) ? priceList
                        .GetRate("KmAjo" + AXLE_COUNT, area)
                        : ((AXLE_COUNT <= 2) ? priceList.GetRate("KmAjo2", area)
                        : ((AXLE_COUNT >= 4) ? priceList.GetRate("KmAjo4", area) : 0));

            {
                // part in base area..
                rv.RateUnit = "€/km";
                rv.RateValue = ApeMath.round1decString(distanceS) + " km";
                rv.MassPart = distanceS * baseRate;
                rv.TonnRate = ApeMath.round2decString(baseRate) + " "
                        + rv.RateUnit;
                rv.CarryPart = 0;
            }
            BDPrint("KILOMETRIAJO", ApeMath.round2decString(rv.MassPart));
            BDPrint("Matka", rv.RateValue);
            BDPrint("Taksa", rv.TonnRate);
        } else if (PriceHelper.HasSiirto(ti.TravelType) && isReturn) {

            BDPrint();

            // Machine drops since the last stop.
            int ksBack = ti.te.totalKonePudotukset
                    - ti.te.lastStopKonePudotukset;
            // The 20 % surcharge multiplies only the per-machine prices, never the per-km prices.
            float erikoismallit = ti.te.setIsErikoisAjo ? 1.2f : 1.0f;
            // siirtoajossa odotus veloitetaan KSO-taksalla
            thWaitHourPrice = PriceHelper.IsSiirtoType1(ti.TravelType) ? priceList
                    .GetRate("KSONuppi", area) : priceList.GetRate(
                    "KSONuppiPV", area);
            int lisaKoneita = 0;
            int ekaKoneita = 0;
            // Splits the drops into first-machine and additional-machine prices. Without a
            // contract, ksBack 3 gives 1 first and 2 additional, or with lisalava 2 first and 1
            // additional. Negative counts are clamped to 0.
            if (ti.ChargedKSContract) {
                if (ti.lisalava
                        && (ti.te.totalKonePudotukset - ksBack) < 2) {
                    lisaKoneita = Math.max(ksBack - 1, 0);
                    ekaKoneita = Math.max(ksBack - lisaKoneita, 0);
                } else {
                    // Under a contract every drop is charged at the additional price.
                    lisaKoneita = ksBack;
                }
            } else {
                lisaKoneita = Math.max(ti.lisalava ? ksBack - 2 : ksBack - 1, 0);
                ekaKoneita = Math.max(ksBack - lisaKoneita, 0);
            }

            // Order matters: hourly subtype first, then the combination rate for 15 km or more
            // when not local, then local, then the normal rate. The distance tests use
            // totalKilometers, but the km charges use DistanceS.
            if (ti.te.setSiirtoSubType == 2) {
                // tuntiveloitusta..
                rv.RateUnit = "€/h";
                if (!reCalculate)
                    ti.WorkHours_secondary.Add(TimeSpan
                            .FromSeconds(ti.TripTimeS));
            } else if (PriceHelper.IsYhdistelma(ti.TravelType)
                    && ti.te.totalKilometers >= 15 && !ti.te.lahisiirto) {
                BDPrint("LOHKO", "Yhdistelmäajo");
                float priceKs = priceList.GetRate("KSyhd", area)
                        * erikoismallit;
                float priceKMks = priceList.GetRate("KSyhdKm", area);
                float priceSub = ksBack * priceKs;
                rv.CarryPart = ti.DistanceS * priceKMks + priceSub;
                rv.RateUnit = "€/km";

                BDPrint("SIIRTOAJO Yhd", ApeMath.round2dec(rv.CarryPart) + " €");
                if (erikoismallit > 1) {
                    BDPrint("Epäkuntoiset", "+20%");
                }

                BDPrint("Taksa", ApeMath.round2decString(priceSub) + " €");
                BDPrint("Matka", ApeMath.round1decString(ti.DistanceS) + "km"
                        + " x "
                        + ApeMath.round2decString(priceKMks) + "€");
                rv.Json.put("KsKpl", priceKs);
                rv.Json.put("Kskm", priceKMks);


            } else if (ti.te.totalKilometers < 15 || ti.te.lahisiirto) {
                // paikallisajo
                BDPrint("LOHKO", "Siirtoajo <15km");
                BDPrint("Purku", ksBack + " kpl");

                float priceKs = priceList.GetRate("KSalle15", area)
                        * erikoismallit;
                float priceKsL = priceList.GetRate("KSalle15lisa", area)
                        * erikoismallit;

                // With no drops, CarryPart keeps its initial value.
                if (ksBack > 0) {
                    rv.CarryPart = ekaKoneita * priceKs + lisaKoneita
                            * priceKsL;
                }
                rv.RateUnit = "€/kpl";

                BDPrint("SIIRTOAJO", ApeMath.round2dec(rv.CarryPart));
                if (erikoismallit > 1)
                    BDPrint("Epäkuntoiset", "+20%");

                if (ekaKoneita > 0)
                    BDPrint("1. kone x " + ekaKoneita, ApeMath.round2decString(priceKs * ekaKoneita)
                            + " €");
                if (lisaKoneita > 0)
                    BDPrint("Lisäkoneet x " + lisaKoneita, ApeMath.round2decString(priceKsL
                            * lisaKoneita) + " €");
            } else if (ti.te.totalKilometers >= 15) {
                // normaali ajo yli 15km
                BDPrint("LOHKO", "Siirtoajo >15km");
                BDPrint("Purku", ksBack + " kpl");

                rv.RateUnit = "€/km";
                float priceKs = priceList.GetRate("KSyli15", area)
                        * erikoismallit;

                float priceKm;
                if (PriceHelper.IsSiirtoType1(ti.TravelType))
                    priceKm = priceList.GetRate("KSyli15nuppi", area);
                else
                    priceKm = priceList.GetRate("KSyli15yhd", area);

                rv.CarryPart = ti.DistanceS * priceKm + priceKs * ksBack;

                BDPrint("SIIRTOAJO", ApeMath.round2decString(rv.CarryPart) + " €");
                if (erikoismallit > 1) {
                    BDPrint("Epäkuntoiset", "+20%");
                }

                if (ksBack > 0)
                    BDPrint("Koneet x " + ksBack, ApeMath.round2decString(priceKs * ksBack)
                            + " €");
                BDPrint("Km-taksa",
                        ApeMath.round1decString(ti.DistanceS) + " x "
                                + ApeMath.round2decString(priceKm) + " " + area);
            }
            // lisäveloitukset (tuntityö ja odotus)
            if (ti.WorkHours_secondary.TotalSeconds() > 59) {
                float priceKsTH = PriceHelper.IsSiirtoType1(ti.TravelType) ? priceList.GetRate("KSTTNuppi", area) : priceList.GetRate("KSTTNuppiPV", area);

                rv.WorkHourPrice = ApeMath.round2decString(priceKsTH) + "€/h";
                float priceHorsems = ti.WorkHours_secondary.TotalHours() * priceKsTH;
                BDPrint("KSTT", ApeMath.round2decString(priceHorsems) + " €");
                BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");

                BDPrint("Taksa", rv.WorkHourPrice);

                rv.CarryPart = rv.CarryPart + priceHorsems;
                rv.Json.put("Kstt", priceKsTH);
            }
            if (ti.WaitHours_secondary.TotalSeconds() > 59) {
                // wait ajot laskut..
                rv.WaitHourPrice = ApeMath.round2decString(thWaitHourPrice) + " €/h";
                float ksWaitFee = ti.WaitHours_secondary.TotalHours() * thWaitHourPrice;
                BDPrint("KSO", ApeMath.round2decString(ksWaitFee) + " €");
                BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h"
                        + ti.WaitHours_secondary.Minutes() + "min");

                BDPrint("Taksa", rv.WaitHourPrice);
                rv.CarryPart = rv.CarryPart + ksWaitFee;
                rv.Json.put("KSO", thWaitHourPrice);
            }

        } else if (!ti.HourworkOnly) {
            BDPrint("Kuorma", ApeMath.round2decString(cargoTM) + " tn");
            float costTM;
            // takuukuorma on 80 % minimikuormasta
            if (ti.VehicleType == 2) {
                // The guaranteed load is 80 % of the minimum, e.g. a minimum of 10 t bills at
                // least 8 t.
                cargoTM = Math.max(MIN_CARGO_LOAD_KASETTI_T * 0.8f, cargoTM);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * 0.8f) + " tn");
            } else {
                cargoTM = Math.max(MIN_CARGO_LOAD_T * 0.8f, cargoTM);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * 0.8f) + " tn");
            }

            // Distance is truncated to whole kilometres before the rate lookup, e.g. 14.9 km
            // becomes 14.
            int distance = (int) ti.Distance;
            rv.RateUnit = "€/t";
            rv.RateValue = distance + " km";
            costTM = priceList.GetKmRate(distance, ti.VehicleType, area);

            rv.MassPart = cargoTM * costTM;
            rv.TonnRate = ApeMath.round2decString(costTM) + " €/t";

            BDPrint("Massanajo", ApeMath.round2decString(rv.MassPart) + " €");
            BDPrint("Matka", distance + " km");
            BDPrint("Taksa", rv.TonnRate);

            rv.WorkHourPrice = ApeMath.round2decString(thWorkHourPrice) + " €/h";
            rv.HourworkPrice = ti.WorkHours.TotalHours() * thWorkHourPrice;
            if (rv.HourworkPrice > 0) {
                BDPrint("TT", ApeMath.round2decString(rv.HourworkPrice) + " €");
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", rv.WorkHourPrice);
            }
            rv.Json.put("Au", costTM);
        } else {
            rv.RateUnit = "€/h";
            rv.RateValue = "TT";
            rv.WorkHourPrice = ApeMath.round2decString(thWorkHourPrice) + " €/h";
            rv.HourworkPrice = ti.WorkHours.TotalHours() * thWorkHourPrice;
            if (rv.HourworkPrice > 0) {
                BDPrint("TT", ApeMath.round2decString(rv.HourworkPrice));
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", rv.WorkHourPrice);
            }
        }
        // The requested extra minutes are only printed; no price field changes. For example, 30
        // min at 60 €/h shows 30.00 €.
        if (ti.ExtraHourworkMinutes != 0) {
            // pyydetty tuntisumman muutos.
            BDPrint();
            BDPrint("TT pyydetty lisä", ApeMath.round2decString(thWorkHourPrice
                    * ti.ExtraHourworkMinutes / 60.0f)
                    + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
        }
        if (ti.ExtraKilometers != 0) {
            // pyydetty km lisä
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }
        // The night supplement is added to HourworkPrice for every type except ExtraAjo1.
        if (nightPrice > 0 && !PriceHelper.IsExtraAjo1(ti.TravelType)) {
            // yölisä
            BDPrint("Yölisä", ApeMath.round2decString(nightPrice) + " €");
            BDPrint("Kesto", TimeSpan.FromSeconds(ti.nightTime)
                    .toStringDisplay());
            BDPrint("Taksa ", ApeMath.round2decString(priceList.GetRate("Yolisa", area)) + " €/h");
            rv.HourworkPrice = rv.HourworkPrice + nightPrice;
        }

        // Waiting is billed only on outbound legs and from 60 s upward.
        if (ti.WaitHours.TotalSeconds() >= 60 && !isReturn) {
            rv.WaitingPrice = ti.WaitHours.TotalHours() * thWaitHourPrice;
            rv.WaitHourPrice = ApeMath.round2decString(thWaitHourPrice) + " €/h";
            if (rv.WaitingPrice > 0) {
                BDPrint("ODOTUS", ApeMath.round2decString(rv.WaitingPrice) + " €");
                BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
                BDPrint("Taksa", rv.WaitHourPrice);
            }

        }
        rv.FullBreakdown = bd.toString();
        // The builder is reset after its text is taken, so the next call starts empty.
        BDStart();
        return rv;
    }

}
