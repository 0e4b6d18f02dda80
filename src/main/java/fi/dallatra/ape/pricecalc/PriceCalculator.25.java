package fi.dallatra.ape.pricecalc;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Calculations write instance fields (MIN_CARGO_LOAD_T, bd), so one instance serves one
 * calculation at a time.
 */
public class PriceCalculator {
    private int AXLE_COUNT_COMBINATION;
    private float MIN_CARGO_LOAD_T;
    /**
     * When true, trip time is not added to info.WorkHours again.
     */
    public boolean reCalculate;
    private PriceList priceList;
    private Logger log;
    private StringBuilder bd;

    public enum PricingMethod {
        Unused,
        Time,
        Distance
    }

    // Sealand server price calculation: works out hourly, mass, distance, waiting and
    // night-time charges and writes a text breakdown of them.
    private PriceBreakdown getPriceSealandServer(TransportInfo info, PricingMethod method, boolean IsDenmarkInsteadOfSealand) throws Exception {
        // Requires a loaded price list. info.WorkHours and info.WaitHours may be replaced during
        // the call.
        if (priceList == null) {
            throw new Exception("No pricelist loaded!");
        }
        BDStart();
        PriceBreakdown breakdown = new PriceBreakdown();
        breakdown.Json = new JSONObject();
        String sector = info.Sector;
        float overtimeRate = priceList.GetRate("Overtime", sector);
        // Cargo values are divided by 1000, e.g. 12000 + 14500 gives 26.5 t.
        float TotalCargo = (info.CargoLeftFront + info.CargoLeftRear) / 1000.0F;
        // Reset on every call because this is a field; without it a "<name>Min" value from an
        // earlier call would carry over.
        MIN_CARGO_LOAD_T = 18.0F;
        // SelectedNamedPrice must be non-null, trim() throws otherwise. The named lookups here
        // trim it, while the later waiting and fixed-rate lookups use it untrimmed.
        if (priceList.NamedPriceExists(info.SelectedNamedPrice.trim() + "Min", sector)) {
            MIN_CARGO_LOAD_T = priceList.GetRate(info.SelectedNamedPrice.trim() + "Min", sector);
        }
        // Waiting is paid in full only when queuing at the paver
        float waitFactor = 1.0F;
        // A null reason counts as any other reason and gets the 0.8 factor.
        if (info.worksiteWaitReason == null || !info.worksiteWaitReason.contains("K\u00f8 ved udl\u00e6gger")) {
            waitFactor = 0.8F;
        }
        priceList.GetRate("WaitLimit", sector);
        float hourRate;
        if (priceList.NamedPriceExists(info.SelectedNamedPrice.trim(), sector)) {
            hourRate = priceList.GetRate(info.SelectedNamedPrice.trim(), sector);
            if (PriceHelper.IsYhdistelma(info.TravelType)) {
                BDPrint("Type", "Asfalt & flytning");
                BDPrint();
            } else if (!IsDenmarkInsteadOfSealand) {
                BDPRintDenmarkNamedPriceVehicle(info.SelectedNamedPrice);
                BDPrint();
            }
        } else {
            // An unknown named price leaves the rate at 0 unless a later branch picks one, so the
            // work is then priced at 0 DKK.
            hourRate = 0.0F;
        }
        float waitRate = hourRate * waitFactor;
        boolean isCombination = PriceHelper.IsYhdistelma(info.TravelType);
        boolean MassDistancepayed;
        if (isCombination) {
            // Combinations are billed at least the HourWork4Cart3 rate, e.g. named 600 and Cart3
            // 750 gives 750.
            if (priceList.GetRate("HourWork4Cart3", sector) > hourRate) {
                hourRate = priceList.GetRate("HourWork4Cart3", sector);
            }
            breakdown.RateUnit = "DKK/tim";
            // info.WorkHours is changed in place, so the trip time is added only on the first
            // pass; a recalculation with reCalculate false would add it again.
            if (!reCalculate) {
                // TripTimeM and TripTimeS are in seconds; the larger one counts, e.g. 1800 and
                // 2400 add 40 minutes.
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(Math.max(info.TripTimeM, info.TripTimeS))); // Calculate total work time
            }
            breakdown.WorkHourPrice = ApeMath.round2decString(hourRate) + " DKK/tim";
            // E.g. 2.5 h x 750 = 1875 DKK.
            breakdown.HourworkPrice = info.WorkHours.TotalHours() * hourRate;
            if (breakdown.HourworkPrice > 0.0F) {
                BDPrint();
                BDPrint("Timepris ", ApeMath.round2decString(breakdown.HourworkPrice) + " DKK");
                BDPrint("Arbejdstid", info.WorkHours.Hours() + " tim " + info.WorkHours.Minutes() + " min");
                BDPrint("Sats", breakdown.WorkHourPrice);
                breakdown.Json.put("Tt", hourRate);
            }
            MassDistancepayed = false;
        } else if (!PriceHelper.IsTuntityo(info.TravelType) && info.TravelType != 0 || IsDenmarkInsteadOfSealand) {
            if (PriceHelper.HasSiirto(info.TravelType) && IsDenmarkInsteadOfSealand) {
                // Both counts subtract lastStopKonePudotukset, e.g. 5 loads and 2 earlier unloads
                // give 3 on board.
                int unloadedMachines = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                int machinesOnBoard = info.te.totalKoneLastaukset - info.te.lastStopKonePudotukset;
                BDPrint();
                BDPrint("MASKINER", "");
                BDPrint("Maskiner om bord", machinesOnBoard);
                BDPrint("Losset", unloadedMachines + " enhed(er)");
                BDPrint("Afstand", info.te.tripKmKoneetOn + "km");
                breakdown.RateUnit = "DKK/enhed";
                float carryPrice;
                // Only a third or further machine on board adds CarryExtraUnit. All machine rates
                // come from sector "KY" whatever info.Sector is.
                if (machinesOnBoard > 2) {
                    carryPrice = priceList.GetRate("CarryExtraUnit", "KY");
                } else {
                    carryPrice = 0.0F;
                }
                // Distance bands are picked by lower bound, with Carry2 for two or more machines
                // and Carry1 otherwise, e.g. 95 km with 2 machines uses Carry2_91_110. Everything
                // from 151 km up uses the 151_160 rate, and anything under 11 km, including 10.5,
                // uses 0_10.
                if (unloadedMachines > 0) {
                    breakdown.RateUnit = "DKK/km";
                    carryPrice += info.te.tripKmKoneetOn >= 151.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_151_160", "KY")
                            : priceList.GetRate("Carry1_151_160", "KY")
                            : info.te.tripKmKoneetOn >= 141.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_141_150", "KY")
                            : priceList.GetRate("Carry1_141_150", "KY")
                            : info.te.tripKmKoneetOn >= 131.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_131_140", "KY")
                            : priceList.GetRate("Carry1_131_140", "KY")
                            : info.te.tripKmKoneetOn >= 121.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_121_130", "KY")
                            : priceList.GetRate("Carry1_121_130", "KY")
                            : info.te.tripKmKoneetOn >= 111.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_111_120", "KY")
                            : priceList.GetRate("Carry1_111_120", "KY")
                            : info.te.tripKmKoneetOn >= 91.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_91_110", "KY")
                            : priceList.GetRate("Carry1_91_110", "KY")
                            : info.te.tripKmKoneetOn >= 81.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_81_90", "KY")
                            : priceList.GetRate("Carry1_81_90", "KY")
                            : info.te.tripKmKoneetOn >= 71.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_71_80", "KY")
                            : priceList.GetRate("Carry1_71_80", "KY")
                            : info.te.tripKmKoneetOn >= 51.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_51_70", "KY")
                            : priceList.GetRate("Carry1_51_70", "KY")
                            : info.te.tripKmKoneetOn >= 41.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_41_50", "KY")
                            : priceList.GetRate("Carry1_41_50", "KY")
                            : info.te.tripKmKoneetOn >= 26.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_26_40", "KY")
                            : priceList.GetRate("Carry1_26_40", "KY")
                            : info.te.tripKmKoneetOn >= 11.0F
                            ? machinesOnBoard >= 2 ? priceList.GetRate("Carry2_11_25", "KY")
                            : priceList.GetRate("Carry1_11_25", "KY")
                            : machinesOnBoard >= 2 ? priceList.GetRate("Carry2_0_10", "KY") : priceList.GetRate("Carry1_0_10", "KY");
                }
                if (info.WorkHours_secondary.TotalSeconds() > 0.0F) {
                    float machineHourRate = priceList.GetRate("HourWorkMachines", "KY");
                    breakdown.CarryHourPrice = ApeMath.round2decString(machineHourRate) + " DKK/tim";
                    breakdown.CarryHour2Price = info.WorkHours_secondary.TotalHours() * machineHourRate;
                    BDPrint();
                    BDPrint("Timepris maskiner", ApeMath.round2decString(breakdown.CarryHour2Price) + " DKK");
                    BDPrint("Arbejdstid",
                            info.WorkHours_secondary.Hours() + " tim " + info.WorkHours_secondary.Minutes() + " min");
                    BDPrint("Sats", breakdown.CarryHourPrice);
                    // Machine hours are added to HourworkPrice, and "Tt" is overwritten with the
                    // machine rate.
                    breakdown.HourworkPrice += breakdown.CarryHour2Price;
                    breakdown.Json.put("Tt", machineHourRate);
                }
                if (info.WaitHours_secondary.TotalSeconds() > 0.0F
                        && new TimeSpan(info.WaitHours_secondary.TotalSeconds()).TotalSeconds() > 0.0F) {
                    float machineWaitRate = priceList.GetRate("WaitTimeMachines", "KY");
                    breakdown.WaitHourPrice = ApeMath.round2decString(machineWaitRate) + " DKK/tim";
                    float thWaitingPrice = info.WaitHours_secondary.TotalHours() * machineWaitRate;
                    BDPrint("Ventepris maskiner", ApeMath.round2decString(thWaitingPrice) + " DKK");
                    BDPrint("Ventetid",
                            info.WaitHours_secondary.Hours() + " tim " + info.WaitHours_secondary.Minutes() + " min");
                    BDPrint("Sats", breakdown.WaitHourPrice);
                    // Added to any waiting price already on the breakdown, not replacing it.
                    breakdown.WaitingPrice += thWaitingPrice;
                    breakdown.Json.put("Kso", machineWaitRate);
                }
                // The carry amount goes into the total as a flat sum.
                breakdown.CarryPart = carryPrice;
                // The closing work and wait blocks also require !IsDenmarkInsteadOfSealand, so
                // only the amounts set here are charged.
                MassDistancepayed = false;
            } else if ((info.TravelType & 0x40) != 64) {
                if (!info.HourworkOnly) {
                    BDPrint("M\u00e6ngde", ApeMath.round2decString(TotalCargo) + " tn");
                    // The minimum load is charged even for lighter loads, e.g. 12.4 t with an 18 t
                    // minimum is charged as 18 t.
                    float chargedTonnage = Math.max(MIN_CARGO_LOAD_T, TotalCargo);
                    BDPrint("Min.M\u00e6ngde", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " ton");
                    // A positive fixed distance wins over the measured one; the value is
                    // truncated, e.g. 37.8 becomes 37 km.
                    int distanceKm = (int) (info.DistanceFixed > 0.0F ? info.DistanceFixed : info.Distance);
                    breakdown.RateUnit = "DKK/ton";
                    breakdown.RateValue = distanceKm + " km";
                    float Rate = priceList.GetKmRate(distanceKm, info.VehicleType, sector);
                    if (info.SelectedNamedPrice.contains("CityTrailer")
                            || info.SelectedNamedPrice.equals("HourWorkBand6")
                            || info.SelectedNamedPrice.equals("HourWorkBand7")) {
                        // The extra is added to the per-tonne rate, so it is multiplied by the
                        // charged tonnage.
                        Rate += priceList.GetRate("CityTrailerExtra", sector);
                    }
                    // E.g. 18 t x 45.50 DKK/ton = 819 DKK.
                    breakdown.MassPart = chargedTonnage * Rate;
                    breakdown.TonnRate = ApeMath.round2decString(Rate) + " DKK/ton";
                    BDPrint();
                    BDPrint("Akkordpris", ApeMath.round2decString(breakdown.MassPart) + " DKK");
                    if (info.DistanceFixed > 0.0F) {
                        BDPrint("Fast afstand", distanceKm + " km");
                    } else {
                        BDPrint("Afstand", distanceKm + " km");
                    }
                    BDPrint("Sats", breakdown.TonnRate);
                    TimeSpan waitTime = new TimeSpan(info.WaitHours.TotalSeconds());
                    info.WaitHours = new TimeSpan(waitTime.TotalSeconds());
                    if (waitTime.TotalSeconds() != 0.0F) {
                        log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");
                        log.debug("SelectedNamedPrice:" + info.SelectedNamedPrice);
                        float WaitingRate = priceList.GetRate(info.SelectedNamedPrice, sector);
                        log.debug("Rate found is: " + WaitingRate);
                        // When the untrimmed name is missing, waitRate keeps the value computed
                        // from the trimmed lookup.
                        if (priceList.NamedPriceExists(info.SelectedNamedPrice, sector)) {
                            hourRate = priceList.GetRate(info.SelectedNamedPrice, sector);
                            waitRate = hourRate * waitFactor;
                        } else {
                            log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");
                        }
                        breakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
                        // E.g. 1.5 h x (700 x 0.8) = 840 DKK.
                        breakdown.WaitingPrice = waitTime.TotalHours() * waitRate;
                        BDPrint();
                        BDPrint("Ventepris", ApeMath.round2decString(breakdown.WaitingPrice) + " DKK");
                        BDPrint("Ventetid", waitTime.Hours() + " tim " + waitTime.Minutes() + " min");
                        BDPrint("Sats", breakdown.WaitHourPrice);
                    }
                    breakdown.Json.put("Au", Rate);
                } else { // HOURWORK
                    TimeSpan waitTime = new TimeSpan(info.WaitHours.TotalSeconds());
                    info.WaitHours = new TimeSpan(waitTime.TotalSeconds());
                    if (waitTime.TotalSeconds() != 0.0F) {
                        log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");
                        log.debug("SelectedNamedPrice:" + info.SelectedNamedPrice);
                        priceList.PrintNamedPricesToLog();
                        float WaitingRate = priceList.GetRate(info.SelectedNamedPrice, sector);
                        log.debug("Rate found is: " + WaitingRate);
                        if (priceList.NamedPriceExists(info.SelectedNamedPrice, sector)) {
                            hourRate = priceList.GetRate(info.SelectedNamedPrice, sector);
                            waitRate = hourRate * waitFactor;
                        } else {
                            log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");
                        }
                        breakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
                        breakdown.WaitingPrice = waitTime.TotalHours() * waitRate;
                        BDPrint("Ventepris", ApeMath.round2decString(breakdown.WaitingPrice) + " DKK");
                        BDPrint("Ventetid", waitTime.Hours() + " tim " + waitTime.Minutes() + " min");
                        BDPrint("Sats", breakdown.WaitHourPrice);
                        BDPrint();
                    }
                    breakdown.RateUnit = "DKK/tim";
                    breakdown.RateValue = "TT";
                    if (!reCalculate) {
                        // Unlike the combination branch, only TripTimeM is added here.
                        info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
                    }
                    breakdown.WorkHourPrice = ApeMath.round2decString(hourRate) + " " + breakdown.RateUnit;
                    breakdown.HourworkPrice = info.WorkHours.TotalHours() * hourRate;
                    if (breakdown.HourworkPrice > 0.0F) {
                        BDPrint("Timepris ", ApeMath.round2decString(breakdown.HourworkPrice));
                        BDPrint("Arbejdstid", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
                        BDPrint("Sats", breakdown.WorkHourPrice);
                    }
                }
                // Both sub-branches set this true so the closing work and wait blocks do not
                // charge the same hours a second time.
                MassDistancepayed = true;
            } else {
                BDPrint("M\u00e6ngde", ApeMath.round2decString(TotalCargo) + " ton");
                // Fixed-rate pricing needs the named price; no minimum load applies, e.g. 22.3 t x
                // 30 = 669 DKK.
                if (!priceList.NamedPriceExists(info.SelectedNamedPrice, sector)) {
                    throw new PresetNotFoundException("SelectedNamedPrice " + info.SelectedNamedPrice + " not found");
                }
                float Rate = priceList.GetRate(info.SelectedNamedPrice, sector);
                breakdown.RateUnit = "DKK/ton";
                breakdown.RateValue = TotalCargo + " ton";
                breakdown.TonnRate = ApeMath.round2decString(Rate) + " DKK/ton";
                breakdown.MassPart = Rate * TotalCargo;
                breakdown.CarryPart = 0.0F;
                BDPrint();
                BDPrint("Fast sats", ApeMath.round2decString(breakdown.MassPart) + " DKK");
                BDPrint("Afstand", info.Distance + " km");
                BDPrint("Sats", breakdown.TonnRate);
                MassDistancepayed = false;
            }
        } else {
            // Hourwork only
            if (info.TravelType == 0) {
                BDPrint("Fabrik vente DKK/tim", "");
            }
            breakdown.RateUnit = "DKK/tim";
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM)); // Calculate total work time
            }
            // A named price wins; otherwise the generic names choose by VehicleType and
            // AXLE_COUNT_COMBINATION, compared untrimmed. A name matching none of them keeps rate
            // 0.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice.trim(), sector)) {
                hourRate = priceList.GetRate(info.SelectedNamedPrice.trim(), sector);
                priceList.PrintNamedPricesToLog();
            } else if (info.SelectedNamedPrice.equals("Hourwork")) {
                BDPrint("Biltype", "Bil");
                if (info.VehicleType == 0) {
                    hourRate = priceList.GetRate("HourWork4Small", sector);
                } else if (info.VehicleType == 1) {
                    hourRate = priceList.GetRate("HourWork6Semi", sector);
                } else if (AXLE_COUNT_COMBINATION >= 7) {
                    hourRate = priceList.GetRate("HourWork4Cart3", sector);
                } else {
                    hourRate = priceList.GetRate("HourWork4Cart2", sector);
                }
            } else if (info.SelectedNamedPrice.equals("HourWorkRound")) {
                BDPrint("Biltype", "Rundbuet");
                if (AXLE_COUNT_COMBINATION >= 7) {
                    hourRate = priceList.GetRate("HourWork7Round", sector);
                } else {
                    hourRate = priceList.GetRate("HourWork6Round", sector);
                }
            } else if (info.SelectedNamedPrice.equals("HourWorkCrane")) {
                BDPrint("Biltype", "Bil med kran/grab");
                if (info.VehicleType == 0) {
                    hourRate = priceList.GetRate("HourWork4SmallCrane", sector);
                } else if (AXLE_COUNT_COMBINATION >= 7) {
                    hourRate = priceList.GetRate("HourWork4Cart3Crane", sector);
                } else {
                    hourRate = priceList.GetRate("HourWork4Cart2Crane", sector);
                }
            } else if (info.SelectedNamedPrice.equals("HourWorkBand")) {
                BDPrint("Biltype", "B\u00e5ndbil");
                if (info.VehicleType == 0) {
                    hourRate = priceList.GetRate("HourWorkBand4", sector);
                } else if (AXLE_COUNT_COMBINATION >= 7) {
                    hourRate = priceList.GetRate("HourWorkBand7", sector);
                } else {
                    hourRate = priceList.GetRate("HourWorkBand6", sector);
                }
            }
            // Waiting follows the hour rate chosen above.
            waitRate = hourRate * waitFactor;
            breakdown.Json.put("Tt", hourRate);
            MassDistancepayed = false;
        }
        // Skipped for Denmark, for mass/distance pricing and for combinations, since those paths
        // already priced (or chose not to price) work time. Overwrites HourworkPrice with hours
        // times hourRate.
        if (info.WorkHours.TotalSeconds() > 0.0F && !IsDenmarkInsteadOfSealand && !MassDistancepayed && !PriceHelper.IsYhdistelma(info.TravelType)) {
            log.debug("**********************************######## Worktime At the END logic  ##########*********************************");
            breakdown.WorkHourPrice = ApeMath.round2decString(hourRate) + " DKK/tim";
            breakdown.HourworkPrice = info.WorkHours.TotalHours() * hourRate;
            if (breakdown.HourworkPrice > 0.0F) {
                BDPrint();
                BDPrint("Timepris ", ApeMath.round2decString(breakdown.HourworkPrice) + " DKK");
                BDPrint("Arbejdstid", info.WorkHours.Hours() + " tim " + info.WorkHours.Minutes() + " min");
                BDPrint("Sats", breakdown.WorkHourPrice);
                breakdown.Json.put("Tt", hourRate);
            }
        }
        // Combinations do reach this block, so their waiting is paid at waitRate from before the
        // HourWork4Cart3 floor, e.g. 600 x 0.8 = 480 DKK/tim even when work is billed at 750.
        if (info.WaitHours.TotalSeconds() > 0.0F && !MassDistancepayed && !IsDenmarkInsteadOfSealand) {
            log.debug("**********************************######## WaitTime At the END logic  ##########*********************************");
            TimeSpan waitHour = new TimeSpan(info.WaitHours.TotalSeconds());
            if (waitHour.TotalSeconds() > 0.0F) {
                breakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
                breakdown.WaitingPrice = waitHour.TotalHours() * waitRate;
                BDPrint();
                BDPrint("Ventepris", ApeMath.round2decString(breakdown.WaitingPrice) + " DKK");
                BDPrint("Ventetid", waitHour.Hours() + " tim " + waitHour.Minutes() + " min");
                BDPrint("Sats", breakdown.WaitHourPrice);
            }
        }
        // Night time is in seconds, and less than a full minute is ignored; e.g. 5400 s = 1.5 h x
        // 300 = 450 DKK.
        if (info.nightTime > 59.0F) {
            float cardPart = info.nightTime / 3600.0F * overtimeRate;
            BDPrint();
            BDPrint("Overarbejde", ApeMath.round2decString(cardPart) + " DKK");
            BDPrint("Overarbejde time", TimeSpan.FromSeconds(info.nightTime).toStringDisplay());
            BDPrint("Overarbejde sats", overtimeRate + " DKK/tim");
            breakdown.NightPrice = cardPart;
        }
        float totalCost = breakdown.MassPart + breakdown.CarryPart + breakdown.HourworkPrice + breakdown.WaitingPrice
                + breakdown.NightPrice;
        BDPrint();
        BDPrint("Total Pris", ApeMath.round2decString(totalCost) + " DKK");
        // The text is copied out before BDStart runs again.
        breakdown.FullBreakdown = bd.toString();
        // True only when the mass/distance branch priced the trip.
        breakdown.urakkaPrice = MassDistancepayed;
        BDStart();
        return breakdown;
    }
}
