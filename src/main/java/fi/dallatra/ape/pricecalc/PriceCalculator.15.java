package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    /**
     * Laskentatavat
     */
    public enum PricingMethod {
        /**
         * Ei käytetä hinnoittelua
         */
        Unused,
        /**
         * Ture hinnoitellaan tunneissa
         */
        Time,
        /**
         * Ture hinnoitellaan kilometreissä
         */
        Distance
    }

    /**
     * Minimikuormamäärä massanajoon.
     */
    private float MIN_CARGO_LOAD_T;
    /**
     * Minimikuormamäärä massanajoon kasetille.
     */
    private float MIN_CARGO_LOAD_KASETTI_T;

    /**
     * When true, recalculation reuses the hours already stored in TransportInfo instead of adding
     * trip time again.
     */
    public boolean reCalculate = false;

    private PriceList priceList;


    private StringBuilder bd;

    /**
     * Builds the price and its printable breakdown for one leg. The branch is chosen by TravelType
     * bits and by whether this is a transfer leg. The method throws if no price list is loaded.
     */
    private PriceBreakdown getPriceHml(TransportInfo ti, PricingMethod method,
                                       boolean isSiirtoleg) throws Exception {
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }

        // Each call starts from a fresh breakdown text.
        BDStart();

        PriceBreakdown pb = new PriceBreakdown();

        String kt = ti.Sector;
        // Front and rear cargo are in kilograms; 12000 + 13500 kg gives 25.5 t.
        float tape = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;
        // The guarantee minimum applies only to mass loads on a non-transfer leg. Cassette vehicle
        // types 1 and 2 use their own minimum. For example, 18 t against a 30 t minimum is billed
        // as 30 t.
        if (!isSiirtoleg && !ti.HourworkOnly) {
            BDPrint("Kuorma", ApeMath.round2decString(tape) + " tn");
            if (ti.VehicleType == 2 || ti.VehicleType == 1) {
                tape = Math.max(MIN_CARGO_LOAD_KASETTI_T, tape);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            } else {
                tape = Math.max(MIN_CARGO_LOAD_T, tape);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }
        }
        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers + " km");

        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));

        BDPrint("Tyyppi", getCTT(ti.VehicleType));

        float hourPriceNormal;
        float hourWaitPriceNormal;
        // The hourly tier follows the configured guarantee minimum, not the actual load.
        // Thresholds are tested from highest to lowest, so a minimum of 40 t selects WorkTime3642.
        // Reordering the tests would change the tier.
        if (ti.VehicleType == 2 || ti.VehicleType == 1) {
            hourPriceNormal = (MIN_CARGO_LOAD_KASETTI_T >= 48) ? priceList.GetRate("WorkTime4860", kt) :
                    (MIN_CARGO_LOAD_KASETTI_T >= 42) ? priceList.GetRate("WorkTime4248", kt) :
                            (MIN_CARGO_LOAD_KASETTI_T >= 36) ? priceList.GetRate("WorkTime3642", kt) :
                                    (MIN_CARGO_LOAD_KASETTI_T >= 30) ? priceList.GetRate("WorkTime3036", kt) :
                                            (MIN_CARGO_LOAD_KASETTI_T >= 20) ? priceList.GetRate("WorkTime2030", kt) :
                                                    priceList.GetRate("WorkTimeU20", kt);

            hourWaitPriceNormal = (MIN_CARGO_LOAD_KASETTI_T >= 48) ? priceList.GetRate("WaitTime4860", kt) :
                    (MIN_CARGO_LOAD_KASETTI_T >= 42) ? priceList.GetRate("WaitTime4248", kt) :
                            (MIN_CARGO_LOAD_KASETTI_T >= 36) ? priceList.GetRate("WaitTime3642", kt) :
                                    (MIN_CARGO_LOAD_KASETTI_T >= 30) ? priceList.GetRate("WaitTime3036", kt) :
                                            (MIN_CARGO_LOAD_KASETTI_T >= 20) ? priceList.GetRate("WaitTime2030", kt) :
                                                    priceList.GetRate("WaitTimeU20", kt);
        } else {
            hourPriceNormal = (MIN_CARGO_LOAD_T >= 48) ? priceList.GetRate("WorkTime4860", kt) :
                    (MIN_CARGO_LOAD_T >= 42) ? priceList.GetRate("WorkTime4248", kt) :
                            (MIN_CARGO_LOAD_T >= 36) ? priceList.GetRate("WorkTime3642", kt) :
                                    (MIN_CARGO_LOAD_T >= 30) ? priceList.GetRate("WorkTime3036", kt) :
                                            (MIN_CARGO_LOAD_T >= 20) ? priceList.GetRate("WorkTime2030", kt) :
                                                    priceList.GetRate("WorkTimeU20", kt);

            hourWaitPriceNormal = (MIN_CARGO_LOAD_T >= 48) ? priceList.GetRate("WaitTime4860", kt) :
                    (MIN_CARGO_LOAD_T >= 42) ? priceList.GetRate("WaitTime4248", kt) :
                            (MIN_CARGO_LOAD_T >= 36) ? priceList.GetRate("WaitTime3642", kt) :
                                    (MIN_CARGO_LOAD_T >= 30) ? priceList.GetRate("WaitTime3036", kt) :
                                            (MIN_CARGO_LOAD_T >= 20) ? priceList.GetRate("WaitTime2030", kt) :
                                                    priceList.GetRate("WaitTimeU20", kt);
        }

        if (PriceHelper.IsTuntityo(ti.TravelType) && !isSiirtoleg) { // Any work without mass driving -> use hours
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";

            // Skipping this on recalculation keeps the trip time from being added to WorkHours a
            // second time.
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            // A named price, when one exists for the sector, replaces the tier rate for hourwork.
            if(priceList.NamedPriceExists(ti.SelectedNamedPrice, kt)){
                hourPriceNormal = priceList.GetRate(ti.SelectedNamedPrice, kt);
                BDPrint("Muu ajo", ApeMath.round2decString(hourPriceNormal) + " " + pb.RateUnit);
            }
            pb.Json.put("Tt", hourPriceNormal);
        } else if ((ti.TravelType & 0x40) == 0x40 && !isSiirtoleg) {
            float massapriceH;
            // Night time above 60 (the same unit as the second counts it is compared with below)
            // adds 8 %. For example, 5.00 €/t becomes 5.40 €/t, and 25.5 t gives 137.70 €.
            if (ti.nightTime > 60) {
                massapriceH = priceList.GetRate(ti.SelectedNamedPrice, kt) * 1.08f;
            } else {
                massapriceH = priceList.GetRate(ti.SelectedNamedPrice, kt);
            }

            pb.RateUnit = "€/t";
            pb.RateValue = tape + " t";
            pb.TonnRate = ApeMath.round2decString(massapriceH) + " €/t";
            pb.MassPart = massapriceH * tape;
            pb.CarryPart = 0;
            BDPrint("KIINTEÄ", pb.TonnRate, ApeMath.round2decString(pb.MassPart) + " €");

        } else if (PriceHelper.HasSiirto(ti.TravelType) && isSiirtoleg) {
            float nightMul = 1f;
            if (ti.nightTime > 60) {
                nightMul = 1.08f;
                BDPrint("YÖLISÄ LASKELMISSA", "");
            }
            // Drops made during this leg are the running total minus the total recorded at the
            // last stop.
            int kShipment = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
            // Every stop after the first counts as an extra loading unless already paid as an
            // extra lift, never below zero. For example, 4 stops with 1 paid give 2.
            int kShipmentLoadings = Math.max(ti.te.totalPysahdykset - 1 - ti.te.totalPaidExtraNostot, 0);
            float X3 = Math.max(0, kShipmentLoadings);
            if (X3 > 0)
                X3 = X3 * priceList.GetRate("KSylimPurku", kt) * nightMul;
            else
                X3 = 0;
            // This is a single unload surcharge, not one per unload. It applies only when there
            // are unloads and at least one drop on this leg.
            float X4 = (ti.te.totalPurut > 0 && kShipment > 0) ? priceList.GetRate("KSylimPurku", kt) * nightMul : 0;
            priceList.GetRate("KSyli20Nuppi", kt);
            int KS1 = 0;
            int KS2 = 0;
            int kShipmentExLaadList = kShipment;
            int kShipmentExLoadingExLaadList = 0;
            // Without a charged contract, at most one drop counts as the first machine (KS1) and
            // the rest become extra-machine candidates. For example, 3 drops give KS1 = 1 with 2
            // left over, and 0 drops give KS1 = 0. With a contract, KS1 stays 0 and every drop is
            // a candidate.
            if (!ti.ChargedKSContract) {
                kShipmentExLoadingExLaadList = Math.max(kShipmentExLaadList - 1, 0);
                kShipmentExLaadList -= kShipmentExLoadingExLaadList;
                KS1 = Math.max(kShipmentExLaadList, 0);
            } else {
                kShipmentExLoadingExLaadList = kShipmentExLaadList;
                kShipmentExLaadList = 0;
            }
            // Extra machines are capped by drops beyond stops and by candidates beyond the extra
            // loadings, then floored at zero.
            KS2 = Math.min(ti.te.totalKonePudotukset - ti.te.totalPysahdykset, kShipmentExLoadingExLaadList - kShipmentLoadings);
            KS2 = Math.max(KS2, 0);

            // Combination driving is priced per machine plus per kilometre, including return
            // kilometres.
            if (PriceHelper.IsYhdistelma(ti.TravelType) && PriceHelper.IsSiirtoType2(ti.TravelType) == false) {
                pb.RateUnit = "€/km";
                BDPrint("LOHKO", "Yhdistelmäajo");
                float TAKSA1 = priceList.GetRate("KSYhdajo", kt) * nightMul;
                float TAKSA2 = priceList.GetRate("KSYhdajolisa", kt) * nightMul;
                float TAKSA3 = priceList.GetRate("KSYhdajoKm", kt) * nightMul;
                float X2SUM = TAKSA2 * KS2;
                pb.CarryPart = KS1 * TAKSA1 + X2SUM + (ti.DistanceS + ti.te.carryReturnKm) * TAKSA3 + X3 + X4;
                BDPrint("SIIRTOAJO Yhd", ApeMath.round2decString(pb.CarryPart) + " €");
                if (X3 > 0)	// Lastauksia yli (paitsi ensimmäinen)
                    BDPrint("Ylim. lastaus x " + kShipmentLoadings, ApeMath.round2decString(X3) + " €");
                if (X4 > 0)	// Purkuja yli
                    BDPrint("Ylim. purku", ApeMath.round2decString(X4) + " €");
                if (KS1 > 0)
                    BDPrint("1. kone", ApeMath.round2decString(TAKSA1) + " €");
                if (KS2 > 0)
                    BDPrint("lisäkoneet x " + KS2, ApeMath.round2decString(X2SUM) + " €");
                BDPrint("Matka", ApeMath.round1decString(ti.DistanceS + ti.te.carryReturnKm) + "km x " + ApeMath.round2decString(TAKSA3) + "€");
                if (ti.te.carryReturnKm > 0)
                    BDPrint("(Paluukm ", ApeMath.round1decString(ti.te.carryReturnKm) + ")");
                pb.Json.put("KsKpl", TAKSA1);
                pb.Json.put("Kskm", TAKSA3);
            } else if (PriceHelper.IsSiirtoType2(ti.TravelType)) {
                pb.RateUnit = "€/h";
                // As above, this guard keeps the secondary trip time from being counted twice.
                if (!reCalculate)
                    ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
            } else if ((ti.te.totalKilometers + ti.te.carryReturnKm) < 20 || ti.te.lahisiirto) {
                pb.RateUnit = "€/krt";
                BDPrint("LOHKO", "Siirtoajo <20km");
                if ((ti.te.totalKilometers + ti.te.carryReturnKm) >= 20)
                    BDPrint("LÄHISIIRTO VALITTU", "");
                BDPrint("Purku", kShipment + " kpl");
                // For subtype 3, the flat fee depends on whether all loaded machines are dropped
                // and whether any unloads occurred.
                if (ti.te.setSiirtoSubType == 3 && kShipment > 0) {
                    if (ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset) {
                        if (ti.te.totalPurut == 0) {
                            float T3 = priceList.GetRate("KSalle20Yhd", kt) * nightMul;
                            pb.CarryPart = T3;
                            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
                            BDPrint("Taksa", ApeMath.round2decString(T3) + " €/krt");
                            pb.Json.put("KsKrt", T3);
                        } else {
                            float T3 = priceList.GetRate("KSalle20PV", kt) * nightMul;
                            pb.CarryPart = T3;
                            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
                            BDPrint("Taksa", ApeMath.round2decString(T3) + " €/krt");
                            pb.Json.put("KsKrt", T3);
                        }
                    } else {
                        if (ti.te.totalPurut == 0) {
                            float T3 = priceList.GetRate("KSalle20Nuppi", kt) * nightMul;
                            pb.CarryPart = T3;
                            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
                            BDPrint("Taksa", ApeMath.round2decString(T3) + " €/krt");
                            pb.Json.put("KsKrt", T3);
                        }
                    }
                } else if (kShipment > 0 && ti.te.totalKonePudotukset < ti.te.totalKoneLastaukset) {
                    pb.CarryPart = X3 + X4;
                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
                    if (X3 > 0)	// Lastauksia yli (paitsi ensimmäinen)
                        BDPrint("Ylim. lastaus x " + kShipmentLoadings, ApeMath.round2decString(X3) + " €");
                    if (X4 > 0)	// Purkuja yli
                        BDPrint("Ylim. purku", ApeMath.round2decString(X4) + " €");
                } else if (kShipment > 0 && ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset) {  // Kaikki laadukot on kuormattu
                    float T3;
                    if (ti.te.setSiirtoSubType == 1) {
                        T3 = priceList.GetRate("KSalle20Nuppi", kt);
                        T3 = T3 * nightMul;
                    } else if (ti.te.setSiirtoSubType == 2) {
                        T3 = priceList.GetRate("KSalle20PV", kt);
                        T3 = T3 * nightMul;
                    } else {
                        // An unknown subtype gets no trip fee, but the extra loading and unload
                        // surcharges still apply.
                        T3 = 0;
                    }
                    pb.CarryPart = T3 + X3 + X4;
                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
                    if (X3 > 0)	// Lastauksia yli (paitsi ensimmäinen)
                        BDPrint("Ylim. lastaus x " + kShipmentLoadings, ApeMath.round2decString(X3) + " €");
                    if (X4 > 0)	// Purkuja yli
                        BDPrint("Ylim. purku", ApeMath.round2decString(X4) + " €");
                    BDPrint("Taksa", ApeMath.round2decString(T3) + " €/krt");
                    pb.Json.put("KsKrt", T3);
                }
            } else if ((ti.te.totalKilometers + ti.te.carryReturnKm) >= 20) {
                pb.RateUnit = "€/km";
                BDPrint("LOHKO", "Siirtoajo >20km");
                BDPrint("Purku", kShipment + " kpl");
                float T1 = 0;
                float T2 = 0;
                float T3 = 0;

                if (ti.te.setSiirtoSubType == 1) {
                    T1 = priceList.GetRate("KSyli20NuppiKm", kt) * nightMul;
                    // The one-time fee is added only when some machine was dropped and every
                    // loaded machine has been dropped.
                    if (kShipment > 0 && ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset) {
                        T3 = priceList.GetRate("KSyli20Nuppi", kt) * nightMul;
                    } else {
                        T3 = 0;
                    }
                    pb.CarryPart = T1 * (ti.DistanceS + ti.te.carryReturnKm) + T3 + X3 + X4;
                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
                    if (T3 > 0)
                        BDPrint("Kerta", ApeMath.round2decString(T3) + " €/krt");
                    if (X3 > 0)	// Lastauksia yli (paitsi ensimmäinen)
                        BDPrint("Ylim. lastaus x " + kShipmentLoadings, ApeMath.round2decString(X3) + " €");
                    if (X4 > 0)	// Purkuja yli
                        BDPrint("Ylim. purku", ApeMath.round2decString(X4) + " €");
                    BDPrint("Matka", ApeMath.round1decString(ti.DistanceS + ti.te.carryReturnKm) + "km x " + ApeMath.round2decString(T1) + "€");
                    if (ti.te.carryReturnKm > 0)
                        BDPrint("(Paluukm ", ApeMath.round1decString(ti.te.carryReturnKm) + ")");
                    pb.Json.put("KsKrt", T3);
                    pb.Json.put("Kskm", T1 * (ti.DistanceS + ti.te.carryReturnKm));
                } else if (ti.te.setSiirtoSubType == 2) {
                    T1 = priceList.GetRate("KSyli20PV", kt) * nightMul;
                    T2 = priceList.GetRate("KSyli20PVlisa", kt) * nightMul;
                    T3 = priceList.GetRate("KSyli20PVKm", kt) * nightMul;
                    float T2SUM = T2 * KS2;
                    pb.CarryPart = KS1 * T1 + 0 + T2SUM + (ti.DistanceS + ti.te.carryReturnKm) * T3 + X3 + X4;
                    BDPrint("SIIRTOAJO VAUNU", ApeMath.round2decString(pb.CarryPart) + " €");
                    if (X3 > 0)	// Lastauksia yli (paitsi ensimmäinen)
                        BDPrint("Ylim. lastaus x " + kShipmentLoadings, ApeMath.round2decString(X3) + " €");
                    if (X4 > 0)	// Purkuja yli
                        BDPrint("Ylim. purku ", ApeMath.round2decString(X4) + " €");
                    if (KS1 > 0)
                        BDPrint("1. kone", ApeMath.round2decString(T1) + " €");
                    if (KS2 > 0) {
                        BDPrint("lisäkoneet x " + KS2, ApeMath.round2decString(T2SUM) + " €");
                    }
                    BDPrint("Matka", ApeMath.round1decString(ti.DistanceS + ti.te.carryReturnKm) + "km x " + ApeMath.round2decString(T3) + "€");
                    if (ti.te.carryReturnKm > 0)
                        BDPrint("(Paluukm ", ApeMath.round2decString(ti.te.carryReturnKm) + ")");
                    pb.Json.put("KsKpl", T1);
                    pb.Json.put("Kskm", T3);
                } else if (ti.te.setSiirtoSubType == 3) {
                    T1 = priceList.GetRate("KSyli20Yhd", kt) * nightMul;
                    T2 = priceList.GetRate("KSyli20Yhdlisa", kt) * nightMul;
                    T3 = priceList.GetRate("KSyli20YhdKm", kt) * nightMul;
                    float T2SUM = T2 * KS2;
                    pb.CarryPart = KS1 * T1 + 0 + T2SUM + (ti.DistanceS + ti.te.carryReturnKm) * T3 + X3 + X4;
                    BDPrint("SIIRTOAJO YHD", ApeMath.round2decString(pb.CarryPart) + " €");
                    if (X3 > 0)	// Lastauksia yli (paitsi ensimmäinen)
                        BDPrint("Ylim. lastaus x " + kShipmentLoadings, ApeMath.round2decString(X3) + " €");
                    if (X4 > 0)	// Purkuja yli
                        BDPrint("Ylim. purku", ApeMath.round2decString(X4) + " €");
                    if (KS1 > 0)
                        BDPrint("1. kone", ApeMath.round2decString(T1) + " €");
                    if (KS2 > 0) {
                        BDPrint("lisäkoneet x " + KS2, ApeMath.round2decString(T2SUM) + " €");
                    }
                    BDPrint("Matka", ApeMath.round1decString(ti.DistanceS + ti.te.carryReturnKm) + "km x " + ApeMath.round2decString(T3) + "€");
                    if (ti.te.carryReturnKm > 0)
                        BDPrint("(Paluukm ", ApeMath.round1decString(ti.te.carryReturnKm) + ")");
                    pb.Json.put("KsKpl", T1);
                    pb.Json.put("Kskm", T3);
                }
            }
            // The rate key is built from the subtype, for example "SWorkTime1". The night
            // surcharge covers at most the worked seconds. For example, 2 h at 80 €/h with
            // nightTime 1800 s and Yolisa 10 €/h gives 160 + 5 = 165 €.
            if (ti.WorkHours_secondary.TotalSeconds() > 59) {
                float T4 = priceList.GetRate("SWorkTime" + ti.te.setSiirtoSubType, kt);
                pb.WorkHourPrice = ApeMath.round2decString(T4) + " €/h";
                float secs = Math.min(ti.WorkHours_secondary.TotalSeconds(), ti.nightTime);
                float YOX = secs / 3600.0f * priceList.GetRate("Yolisa", kt);
                float TT = ti.WorkHours_secondary.TotalHours() * T4 + YOX;
                BDPrint("KSTT", ApeMath.round2decString(TT) + " €");
                BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
                if (YOX > 0) {
                    BDPrint("Yölisä", ApeMath.round2decString(YOX) + " €");
                    BDPrint("Kesto", TimeSpan.FromSeconds(secs).toStringDisplay());
                    BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate("Yolisa", kt)) + " €/h");
                }
                pb.CarryPart += TT;
                pb.Json.put("Kstt", T4);
            }
            // Secondary waiting uses the same tiered wait rate as normal waiting.
            if (ti.WaitHours_secondary.TotalSeconds() > 59) {
                pb.WaitHourPrice = ApeMath.round2decString(hourWaitPriceNormal) + " €/h";
                float ODOTUS = ti.WaitHours_secondary.TotalHours() * hourWaitPriceNormal;
                BDPrint("KSO", ApeMath.round2decString(ODOTUS) + " €");
                BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
                BDPrint("Taksa", pb.WaitHourPrice);
                pb.CarryPart += ODOTUS;
                pb.Json.put("Kstt", hourWaitPriceNormal);
            }
        } else {
            // Hourwork-only legs have no mass charge. Their price comes from the wait and work
            // blocks below.
            if (ti.HourworkOnly) {
                pb.RateUnit = "€/h";
                pb.RateValue = "TT";
            } else {

                // A return load (bit 8) pays 60 % for vehicle type 2 and 40 % for all others. The
                // night factor multiplies on top, so 0.6 × 1.08 = 0.648.
                float palausakko = 1;
                if ((ti.TravelType & 8) != 0) {
                    if (ti.VehicleType == 2) {
                        palausakko = 0.6f;
                        BDPrint("Paluukuorma", "-40 %");
                    } else {
                        palausakko = 0.4f;
                        BDPrint("Paluukuorma", "-60 %");
                    }
                }
                float nightMul;
                if (ti.nightTime > 60) {
                    nightMul = (float) (palausakko * 1.08);
                } else {
                    nightMul = palausakko;
                }
                // Switching to the "MU" sector also changes the Yolisa lookup in the work-hour
                // block below. The hour and wait rates were already fetched with the original
                // sector.
                if ((ti.TravelType & 0x20) != 0)	// Murskeajo taksa
                    kt = "MU";

                // Distance is truncated to whole kilometres before the rate lookup, so 19.9 km is
                // priced as 19 km.
                int intdist = (int) ti.Distance;
                float massapriceH = priceList.GetKmRate(intdist, ti.VehicleType, kt) * nightMul;

                pb.RateUnit = "€/t";
                pb.RateValue = intdist + " km";

                pb.MassPart = massapriceH * tape;
                pb.TonnRate = ApeMath.round2decString(massapriceH) + " €/t";
                BDPrint(kt.equals("MU") ? "MURSKEAJO" : "MASSANAJO", ApeMath.round2decString(pb.MassPart) + " €");
                BDPrint("Kuorma", ApeMath.round2decString(tape) + " t");
                BDPrint("Matka", intdist + " km");
                BDPrint("Taksa", pb.TonnRate);
                if (ti.nightTime > 60) BDPrint("Yölisä ", "+8%");

                pb.Json.put("Au", massapriceH);
            }
        }


        // Waits of 59 seconds or less are ignored. Transfer legs price their waiting through
        // WaitHours_secondary instead.
        if (ti.WaitHours.TotalSeconds() > 59)
        {
            if (!isSiirtoleg) {
                pb.WaitingPrice = ti.WaitHours.TotalHours() * hourWaitPriceNormal;
                pb.WaitHourPrice = ApeMath.round2decString(hourWaitPriceNormal) + " €/h";
                BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
                BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
                BDPrint("Taksa", pb.WaitHourPrice);
                pb.Json.put("Od", hourWaitPriceNormal);
            }
        }

        if (ti.WorkHours.TotalSeconds() > 59 && !isSiirtoleg)
        {

            // The night surcharge is capped at the worked time. For example, 3 h of work with 1.5
            // h of night time at 10 €/h adds 15 €.
            float secs = Math.min(ti.WorkHours.TotalSeconds(), ti.nightTime);
            float YOX = secs / 3600.0f * priceList.GetRate("Yolisa", kt);
            pb.HourworkPrice = ti.WorkHours.TotalHours() * hourPriceNormal + YOX;
            pb.WorkHourPrice = ApeMath.round2decString(hourPriceNormal) + " €/h";
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
            pb.Json.put("Tt", hourPriceNormal);
            if (YOX > 0) {
                BDPrint("Yölisä", ApeMath.round2decString(YOX) + " €");
                BDPrint("Kesto", TimeSpan.FromSeconds(secs).toStringDisplay());
                BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate("Yolisa", kt)) + " €/h");
            }
        }

        // Extra requested hourwork is only printed, with no pb field set. For example, 30 min at
        // 60 €/h shows 30 €.
        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            float cost = hourPriceNormal; // Todo: Mikä hinta?
            BDPrint("TT pyydetty lisä", ApeMath.round2decString(cost * ti.ExtraHourworkMinutes / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
        }

        // Extra kilometres are only printed and do not change any price.
        if (ti.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }


        // The text is captured before BDStart resets the builder. Reading bd after this line gives
        // an empty breakdown.
        pb.FullBreakdown = bd.toString();

        BDStart();
        return pb;
    }

}
