package fi.dallatra.ape.pricecalc;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Computes trip prices from the loaded price list, writing a readable breakdown into a shared
 * buffer.
 */
public class PriceCalculator {
	private static final String HOUR_WORK_4CART2_STRING = "HourWork4Cart2";

	private static final String HOUR_WORK_7Round_STRING = "HourWork7Round";

	private static final String HOUR_WORK_6ROUND_STRING = "HourWork6Round";

	public enum PricingMethod {
		Unused, Time, Distance
	}

	/**
	 * At 7 or more, the hour-work rates for the larger combination are chosen.
	 */
	private int AXLE_COUNT_COMBINATION;
	private float MIN_CARGO_LOAD_T;
	/**
	 * When true, trip time is not added to WorkHours again, so recalculating the same trip does
	 * not count it twice.
	 */
	public boolean reCalculate;
	private PriceList priceList;
	private Logger log;

	/**
	 * Holds the breakdown text for one calculation and is reset by BDStart.
	 */
	private StringBuilder bd;

	/**
	 * Prices one trip and builds both the amounts and a printable breakdown. It changes the trip's
	 * WorkHours, WaitHours and BailHours. It throws when no price list is loaded, and throws
	 * PresetNotFoundException for an unknown name in the fixed per-ton branch.
	 */
	private PriceBreakdown getPriceSealand(TransportInfo trip,
			PricingMethod pricingMethod, boolean machineOnly) throws Exception {

		if (priceList == null) {
			throw new Exception("No pricelist loaded!");
		}

		BDStart();

		PriceBreakdown priceBreakdown = new PriceBreakdown();
		priceBreakdown.Json = new JSONObject();

		String sector = trip.Sector;

		float overtimeRate = priceList.GetRate("Overtime", sector);

		// Make cargoLoad in kg to t
		float cargoLoadT = (trip.CargoLeftFront + trip.CargoLeftRear) / 1000.0F;
		// The field is reset on every call, so a per-name override from an earlier trip does not
		// carry over.
		MIN_CARGO_LOAD_T = 18;

		// Minimum cargo load may be overridden per named price
		if (priceList.NamedPriceExists(trip.SelectedNamedPrice.trim() + "Min",
				sector))
			MIN_CARGO_LOAD_T = priceList.GetRate(trip.SelectedNamedPrice.trim()
					+ "Min", sector);
		// Waiting is paid at the full hour rate only when the wait reason contains this text. A
		// null or other reason pays 80%, e.g. 600 DKK/tim gives 480 DKK/tim.
		float waitingReductionFactor = 1;
		if (trip.worksiteWaitReason != null
				&& trip.worksiteWaitReason.contains("K\u00f8 ved udl\u00e6gger")) {
			waitingReductionFactor = 1;
		} else {
			waitingReductionFactor = (float) 0.8;
		}
		// Free waiting time per stop, in minutes
		int WAIT_REDUCTION_LIMIT = (int) priceList.GetRate(
				"WaitLimit", sector);

		// Set only in the distance-priced branch, which bills its own waiting and hour work. When
		// true, the closing work and waiting blocks are skipped so nothing is billed twice.
		boolean urakkaPrice = false;

		float waitTimeRate = 0;
		float hourWorkRate = 0;
		// If the named price is missing, hourWorkRate stays 0 unless a later branch assigns it.
		// SelectedNamedPrice must not be null, since trim() is called on it.
		if (priceList.NamedPriceExists(trip.SelectedNamedPrice.trim(), sector)) { 
			hourWorkRate = priceList.GetRate(trip.SelectedNamedPrice.trim(),
					sector);

			if (PriceHelper.IsYhdistelma(trip.TravelType)) { 
				BDPrint("Type", "Asfalt & flytning");
                BDPrint();
            } else if (!machineOnly) {
                BDPRintDenmarkNamedPriceVehicle(trip.SelectedNamedPrice);
                BDPrint();
			}
		} 
		// Computed before the HourWork4Cart3 floor below. In the combination branch, waiting
		// therefore follows the named rate, not the raised rate.
		waitTimeRate = hourWorkRate * waitingReductionFactor;

		if (PriceHelper.IsYhdistelma(trip.TravelType)) {

			// Combination trips are never billed below the HourWork4Cart3 rate.
			if (priceList.GetRate("HourWork4Cart3", sector) > hourWorkRate) {
				hourWorkRate = priceList.GetRate("HourWork4Cart3", sector);
			}

			priceBreakdown.RateUnit = "DKK/tim";
			// Trip time is added only on the first calculation, since WorkHours is stored on the
			// trip. The value added here is the longer of TripTimeM and TripTimeS, in seconds.
			if (!reCalculate) {
				trip.WorkHours = trip.WorkHours.Add(TimeSpan
						.FromSeconds(Math.max(trip.TripTimeM, trip.TripTimeS)));
			}
			priceBreakdown.WorkHourPrice = ApeMath.round2decString(hourWorkRate)
					+ " DKK/tim";
			// Example: 2.5 h at 600 DKK/tim = 1500 DKK. Combination trips are excluded from the
			// closing work block, so they are billed only here.
			priceBreakdown.HourworkPrice = trip.WorkHours.TotalHours()
					* hourWorkRate;
			if (priceBreakdown.HourworkPrice > 0) {
				BDPrint();
				BDPrint("Timepris ", ApeMath.round2decString(priceBreakdown.HourworkPrice)
						+ " DKK");
				BDPrint("Arbejdstid", trip.WorkHours.Hours() + " tim "
						+ trip.WorkHours.Minutes() + " min");
				BDPrint("Sats", priceBreakdown.WorkHourPrice);
				priceBreakdown.Json.put("Tt", hourWorkRate);
			}

		} else if (!PriceHelper.IsTuntityo(trip.TravelType)
				&& trip.TravelType != 0 || machineOnly) {
			// Machine transport pricing needs both HasSiirto and machineOnly. machineOnly without
			// HasSiirto falls through to the bit 6 test below.
			if (PriceHelper.HasSiirto(trip.TravelType) && machineOnly) {
				int unloads = trip.te.totalKonePudotukset
						- trip.te.lastStopKonePudotukset;
				int loads = trip.te.totalKoneLastaukset
						- trip.te.lastStopKonePudotukset;
				BDPrint();
				BDPrint("MASKINER", "");
				BDPrint("Maskiner om bord", loads);
				BDPrint("Losset", unloads+" enhed(er)");
				BDPrint("Afstand", trip.te.tripKmKoneetOn+"km");
				priceBreakdown.RateUnit = "DKK/enhed";
                float carryPart = 0f;
                // More than two machines aboard adds CarryExtraUnit once. All carry rates are read
                // from sector "KY", not from the trip's sector.
                if (loads >2) {
                    carryPart = priceList.GetRate("CarryExtraUnit",
                            "KY");
                }
                // Only trips that unloaded a machine get a distance band rate. The band is picked
                // by tripKmKoneetOn against the lower bounds 151, 141, 131, 121, 111, 91, 81, 71,
                // 51, 41, 26 and 11; anything lower uses 0_10. Two or more loads pick the Carry2_
                // key, otherwise Carry1_. The band rate is added once, not multiplied by km.
                // Example: 95 km with 3 loads gives CarryExtraUnit + Carry2_91_110.
                if (unloads > 0) {
                    priceBreakdown.RateUnit = "DKK/km";
                    carryPart += (trip.te.tripKmKoneetOn >= 151
                            ? (loads >= 2 ? priceList.GetRate(
                                    "Carry2_151_160", "KY") : priceList
                                    .GetRate("Carry1_151_160", "KY"))
                            : (trip.te.tripKmKoneetOn >= 141
                                    ? (loads >= 2 ? priceList.GetRate(
                                            "Carry2_141_150", "KY") : priceList
                                            .GetRate("Carry1_141_150", "KY"))
                                    : (trip.te.tripKmKoneetOn >= 131
                                            ? (loads >= 2 ? priceList
                                                    .GetRate("Carry2_131_140",
                                                            "KY") : priceList
                                                    .GetRate("Carry1_131_140",
                                                            "KY"))
                                            : (trip.te.tripKmKoneetOn >= 121
                                                    ? (loads >= 2 ? priceList
                                                            .GetRate(
                                                                    "Carry2_121_130",
                                                                    "KY")
                                                            : priceList
                                                                    .GetRate(
                                                                            "Carry1_121_130",
                                                                            "KY"))
                                                    : (trip.te.tripKmKoneetOn >= 111
                                                            ? (loads >= 2 ? priceList
                                                                    .GetRate(
                                                                            "Carry2_111_120",
                                                                            "KY")
                                                                    : priceList
                                                                            .GetRate(
                                                                                    "Carry1_111_120",
                                                                                    "KY"))
                                                            : (trip.te.tripKmKoneetOn >= 91
                                                                    ? (loads >= 2 ? priceList
                                                                            .GetRate(
                                                                                    "Carry2_91_110",
                                                                                    "KY")
                                                                            : priceList
                                                                                    .GetRate(
                                                                                            "Carry1_91_110",
                                                                                            "KY"))
                                                                    : (trip.te.tripKmKoneetOn >= 81
                                                                            ? (loads >= 2 ? priceList
                                                                                    .GetRate(
                                                                                            "Carry2_81_90",
                                                                                            "KY")
                                                                                    : priceList
                                                                                            .GetRate(
                                                                                                    "Carry1_81_90",
                                                                                                    "KY"))
                                                                            : (trip.te.tripKmKoneetOn >= 71
                                                                                    ? (loads >= 2 ? priceList
                                                                                            .GetRate(
                                                                                                    "Carry2_71_80",
                                                                                                    "KY")
                                                                                            : priceList
                                                                                                    .GetRate(
                                                                                                            "Carry1_71_80",
                                                                                                            "KY"))
                                                                                    : (trip.te.tripKmKoneetOn >= 51
                                                                                            ? (loads >= 2 ? priceList
                                                                                                    .GetRate(
                                                                                                            "Carry2_51_70",
                                                                                                            "KY")
                                                                                                    : priceList
                                                                                                            .GetRate(
                                                                                                                    "Carry1_51_70",
                                                                                                                    "KY"))
                                                                                            : (trip.te.tripKmKoneetOn >= 41
                                                                                                    ? (loads >= 2 ? priceList
                                                                                                            .GetRate(
                                                                                                                    "Carry2_41_50",
                                                                                                                    "KY")
                                                                                                            : priceList
                                                                                                                    .GetRate(
                                                                                                                            "Carry1_41_50",
                                                                                                                            "KY"))
                                                                                                    : (trip.te.tripKmKoneetOn >= 26
                                                                                                            ? (loads >= 2 ? priceList
                                                                                                                    .GetRate(
                                                                                                                            "Carry2_26_40",
                                                                                                                            "KY")
                                                                                                                    : priceList
                                                                                                                            .GetRate(
                                                                                                                                    "Carry1_26_40",
                                                                                                                                    "KY"))
                                                                                                            : (trip.te.tripKmKoneetOn >= 11
                                                                                                                    ? (loads >= 2 ? priceList
                                                                                                                            .GetRate(
                                                                                                                                    "Carry2_11_25",
                                                                                                                                    "KY")
                                                                                                                            : priceList
                                                                                                                                    .GetRate(
                                                                                                                                            "Carry1_11_25",
                                                                                                                                            "KY"))
                                                                                                                    : (loads >= 2 ? priceList
                                                                                                                            .GetRate(
                                                                                                                                    "Carry2_0_10",
                                                                                                                                    "KY")
                                                                                                                            : priceList
                                                                                                                                    .GetRate(
                                                                                                                                            "Carry1_0_10",
                                                                                                                                            "KY"))))))))))))));
                }
				// Stays 0 when there is no extra unit and nothing was unloaded.
				priceBreakdown.CarryPart = carryPart;

			} else if ((trip.TravelType & (1 << 6)) != 64) {
                if (!trip.HourworkOnly) {
                    BDPrint("M\u00e6ngde", ApeMath.round2decString(cargoLoadT) + " tn");
                    // A light load is billed at the minimum, e.g. 12 t is billed as 18 t.
                    float payedCargoLoad = Math.max(MIN_CARGO_LOAD_T, cargoLoadT);

                    BDPrint("Min.M\u00e6ngde", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " ton");

                    // A fixed distance (> 0) overrides the measured distance
                    int distance = (int) (trip.DistanceFixed > 0 ? trip.DistanceFixed : trip.Distance);

                    priceBreakdown.RateUnit = "DKK/ton";
                    priceBreakdown.RateValue = distance + " km";

                    float tonnRate = priceList.GetKmRate(distance,
                            trip.VehicleType, sector);
                    // CityTrailerExtra is added per ton for names containing "CityTrailer" and for
                    // exactly HourWorkBand6 or HourWorkBand7.
                    if (trip.SelectedNamedPrice.contains("CityTrailer")
                            || trip.SelectedNamedPrice.equals("HourWorkBand6")
                            || trip.SelectedNamedPrice.equals("HourWorkBand7")) {

                        tonnRate += priceList.GetRate("CityTrailerExtra", sector);
                    }
                    // Example: 18 t at 50 DKK/ton gives 900 DKK.
                    priceBreakdown.MassPart = payedCargoLoad * tonnRate;
                    priceBreakdown.TonnRate = ApeMath.round2decString(tonnRate) + " DKK/ton";

                    BDPrint();
                    BDPrint("Akkordpris", ApeMath.round2decString(priceBreakdown.MassPart)
                            + " DKK");
                    if (trip.DistanceFixed > 0) {
                        BDPrint("Fast afstand", distance + " km");
                    } else {
                        BDPrint("Afstand", distance + " km");
                    }
                    BDPrint("Sats", priceBreakdown.TonnRate);

                    // Each mass trip includes WAIT_REDUCTION_LIMIT minutes of free waiting;
                    // only waiting beyond that is paid

                    TimeSpan waitSum = new TimeSpan(trip.waitTotal + trip.WaitHours.TotalSeconds());
                    TimeSpan thisMassTripWaitReceip = new TimeSpan(WAIT_REDUCTION_LIMIT * 60 * (trip.massTripsTotal + 1));
                    // This is the earlier trips' waiting beyond their free allowance. A negative
                    // value is unused earlier allowance; the max(..., 0) below does not subtract
                    // it, so it absorbs waiting on this trip.
                    TimeSpan waitTimeReduction = new TimeSpan(trip.waitTotal - (WAIT_REDUCTION_LIMIT * 60 * trip.massTripsTotal));

                    // Payable waiting is all waiting so far, minus the free allowance for every
                    // trip including this one, minus any excess already counted on earlier trips.
                    // Example with a 15 min limit (900 s), two earlier trips, waitTotal 2400 s and
                    // 1200 s waited now: 3600 - 2700 - 600 = 300 s to pay.
                    TimeSpan waitTimeToBePaid = new TimeSpan(
                            waitSum.TotalSeconds()
                                    - thisMassTripWaitReceip.TotalSeconds()
                                    - Math.max(waitTimeReduction.TotalSeconds(),
                                            0));

                    TimeSpan prevWH = new TimeSpan(trip.WaitHours.TotalSeconds());
                    // WaitHours is overwritten on the trip with the payable part only, never
                    // negative here. BailHours keeps the part the allowance absorbed. Running
                    // again on the same trip starts from this reduced WaitHours.
                    trip.WaitHours = new TimeSpan(Math.max(waitTimeToBePaid.TotalSeconds(), 0));
                    trip.BailHours = new TimeSpan(
                            prevWH.TotalSeconds() - trip.WaitHours.TotalSeconds());
                    if (waitTimeToBePaid.TotalSeconds() > 0) {

                        log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");
                        log.debug("SelectedNamedPrice:" + trip.SelectedNamedPrice);

                        float rate = priceList.GetRate(trip.SelectedNamedPrice, sector);
                        log.debug("Rate found is: " + rate);
                        // The rate is re-read only when the named price exists; otherwise the
                        // waiting rate from the top is kept.
                        if (priceList.NamedPriceExists(trip.SelectedNamedPrice, sector)) {
                            hourWorkRate = priceList.GetRate(trip.SelectedNamedPrice,
                                    sector);
                            waitTimeRate = hourWorkRate * waitingReductionFactor;

                        } else {
                            log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");
                        }

                        priceBreakdown.WaitHourPrice = ApeMath
                                .round2decString(waitTimeRate) + " DKK/tim";
                        priceBreakdown.WaitingPrice = waitTimeToBePaid.TotalHours()
                                * waitTimeRate;
                        BDPrint();
                        BDPrint("Ventepris", ApeMath.round2decString(priceBreakdown.WaitingPrice)
                                + " DKK");
                        BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim "
                                + waitTimeToBePaid.Minutes() + " min");
                        BDPrint("Sats", priceBreakdown.WaitHourPrice);
                    } else {
                        log.debug("**********************************######## waitTime  DEDUCTION  ##########*********************************");
                        // When nothing is payable, excess already counted on earlier trips is
                        // given back, capped by this trip's unused allowance. Example: 900 s
                        // limit, two earlier trips, waitTotal 2400 s, 300 s waited now: toBePaid
                        // is -600 s, deduct is min(600, 600) = 600 s, so at 480 DKK/tim the
                        // waiting price is -80 DKK. A zero or negative reduction gives no
                        // deduction.
                        TimeSpan deduct = new TimeSpan(
                                Math.min(waitTimeReduction.TotalSeconds(),
                                        Math.abs(waitTimeToBePaid.TotalSeconds())));
                        if (deduct.TotalSeconds() > 0) {
                            priceBreakdown.WaitHourPrice = ApeMath
                                    .round2decString(waitTimeRate)
                                    + " DKK/tim";
                            priceBreakdown.WaitingPrice = -deduct.TotalHours() * waitTimeRate;
                            BDPrint();
                            BDPrint("Ventepris", ApeMath.round2decString(priceBreakdown.WaitingPrice)
                                    + " DKK");
                            BDPrint("Ventetid", "-" + deduct.Hours() + " tim " + deduct.Minutes()
                                    + " min");
                            // A negative WaitHours records the refund on the trip. The closing
                            // waiting block only bills positive values, and it is skipped here
                            // anyway because urakkaPrice becomes true.
                            trip.WaitHours = new TimeSpan(-deduct.TotalSeconds());

                        }
                    }

                    priceBreakdown.Json.put("Au", tonnRate);

                } else {

                    // HourworkOnly trips settle waiting the same way, then bill work hours here at
                    // hourWorkRate.
                    TimeSpan waitSum = new TimeSpan(trip.waitTotal
                            + trip.WaitHours.TotalSeconds());
                    TimeSpan thisMassTripWaitReceip = new TimeSpan(
                            WAIT_REDUCTION_LIMIT * 60 * (trip.massTripsTotal + 1));
                    TimeSpan waitTimeReduction = new TimeSpan(
                            trip.waitTotal - (WAIT_REDUCTION_LIMIT * 60 * trip.massTripsTotal));

                    TimeSpan waitTimeToBePaid = new TimeSpan(
                            waitSum.TotalSeconds()
                                    - thisMassTripWaitReceip.TotalSeconds()
                                    - Math.max(
                                            waitTimeReduction.TotalSeconds(), 0));

                    TimeSpan prevWH = new TimeSpan(trip.WaitHours.TotalSeconds());
                    trip.WaitHours = new TimeSpan(
                            Math.max(waitTimeToBePaid.TotalSeconds(), 0));
                    trip.BailHours = new TimeSpan(
                            prevWH.TotalSeconds() - trip.WaitHours.TotalSeconds());
                    if (waitTimeToBePaid.TotalSeconds() > 0) {

                        log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");
                        log.debug("SelectedNamedPrice:" + trip.SelectedNamedPrice);
                        priceList.PrintNamedPricesToLog();
                        float rate = priceList.GetRate(trip.SelectedNamedPrice, sector);
                        log.debug("Rate found is: " + rate);
                        if (priceList.NamedPriceExists(trip.SelectedNamedPrice, sector)) {
                            hourWorkRate = priceList.GetRate(trip.SelectedNamedPrice,
                                    sector);
                            waitTimeRate = hourWorkRate * waitingReductionFactor;
                        } else {
                            log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");
                        }
                        priceBreakdown.WaitHourPrice = ApeMath
                                .round2decString(waitTimeRate) + " DKK/tim";
                        priceBreakdown.WaitingPrice = waitTimeToBePaid.TotalHours()
                                * waitTimeRate;
                        BDPrint("Ventepris", ApeMath.round2decString(
                                priceBreakdown.WaitingPrice) + " DKK");
						BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim "
								+ waitTimeToBePaid.Minutes() + " min");
						BDPrint("Sats", priceBreakdown.WaitHourPrice);
						BDPrint();
					} else {
						log.debug("**********************************######## waitTime  DEDUCTION  ##########*********************************");
						TimeSpan deduct = new TimeSpan(Math.min(
								waitTimeReduction.TotalSeconds(),
								Math.abs(waitTimeToBePaid.TotalSeconds())));
                        if (deduct.TotalSeconds() > 0) {
                            priceBreakdown.WaitHourPrice = ApeMath
                                    .round2decString(waitTimeRate)
                                    + " DKK/tim";
                            priceBreakdown.WaitingPrice = -deduct.TotalHours()
                                    * waitTimeRate;
                            BDPrint("Ventepris", ApeMath
                                    .round2decString(priceBreakdown.WaitingPrice)
                                    + " DKK");
                            BDPrint("Ventetid", "-" + deduct.Hours() + " tim "
                                    + deduct.Minutes() + " min");
                            trip.WaitHours = new TimeSpan(-deduct.TotalSeconds());

                        }
                    }
                    priceBreakdown.RateUnit = "DKK/tim";
                    priceBreakdown.RateValue = "TT";
                    // Same reCalculate rule as above, but only TripTimeM is added here.
                    if (!reCalculate) {
                        trip.WorkHours = trip.WorkHours.Add(TimeSpan
                                .FromSeconds(trip.TripTimeM));
                    }
                    priceBreakdown.WorkHourPrice = ApeMath
                            .round2decString(hourWorkRate)
                            + " "
                            + priceBreakdown.RateUnit;
                    priceBreakdown.HourworkPrice = trip.WorkHours.TotalHours()
                            * hourWorkRate;
                    if (priceBreakdown.HourworkPrice > 0) {
                        BDPrint("Timepris ", ApeMath
                                .round2decString(priceBreakdown.HourworkPrice));
                        BDPrint("Arbejdstid", trip.WorkHours.Hours() + "h"
                                + trip.WorkHours.Minutes() + "min");
                        BDPrint("Sats", priceBreakdown.WorkHourPrice);
                    }
				}
				// Both sub-branches above have already billed their own waiting, and hour work
				// where it applies.
				urakkaPrice = true;

			} else { // Fixed rate per ton

				// Fixed-rate trips bill the actual load with no minimum, e.g. 21 t at 40 DKK/ton =
				// 840 DKK. urakkaPrice stays false, so the closing work and waiting blocks still
				// add to this.
				BDPrint("M\u00e6ngde", ApeMath.round2decString(cargoLoadT) + " ton");

				String travelTypeName = trip.SelectedNamedPrice;

				// A missing named price is an error here. The hour-work branch instead continues
				// with the generic names.
				if (!priceList.NamedPriceExists(trip.SelectedNamedPrice, sector)) {
					throw new PresetNotFoundException("SelectedNamedPrice " + trip.SelectedNamedPrice + " not found");
				}
				float carryRate = priceList.GetRate(travelTypeName, sector);
				priceBreakdown.RateUnit = "DKK/ton";
				priceBreakdown.RateValue = cargoLoadT + " ton";

				priceBreakdown.TonnRate = ApeMath
						.round2decString(carryRate) + " DKK/ton";
				priceBreakdown.MassPart = carryRate * cargoLoadT;
				priceBreakdown.CarryPart = 0;

				BDPrint();
				BDPrint("Fast sats" ,
                        ApeMath.round2decString(priceBreakdown.MassPart)
                                + " DKK");
				BDPrint("Afstand", trip.Distance + " km");
				BDPrint("Sats", priceBreakdown.TonnRate);

			}

		} else {

			// Reached for hour-work travel types or TravelType 0, when machineOnly is false.
			if (trip.TravelType == 0) {
				BDPrint("Fabrik vente DKK/tim", "");

			}
			priceBreakdown.RateUnit = "DKK/tim";
			if (!reCalculate) {
				trip.WorkHours = trip.WorkHours.Add(TimeSpan
						.FromSeconds(trip.TripTimeM));
			}

			// A matching named price wins. Otherwise the four generic names pick a rate by
			// VehicleType and by whether AXLE_COUNT_COMBINATION is at least 7. Any other name
			// keeps hourWorkRate from the top, which is 0 when the name has no price.
			if (priceList.NamedPriceExists(trip.SelectedNamedPrice.trim(),
					sector)) {
				hourWorkRate = priceList.GetRate(trip.SelectedNamedPrice.trim(),
						sector);
				priceList.PrintNamedPricesToLog();
			} else if (trip.SelectedNamedPrice.equals("Hourwork")) {
				BDPrint("Biltype", "Bil");
				if (trip.VehicleType == 0) {
					hourWorkRate = priceList.GetRate("HourWork4Small", sector);
				} else if (trip.VehicleType == 1) {
					hourWorkRate = priceList.GetRate("HourWork6Semi", sector);
				} else {
					if (AXLE_COUNT_COMBINATION >= 7) {
						hourWorkRate = priceList.GetRate("HourWork4Cart3",
								sector);
					} else {
						hourWorkRate = priceList.GetRate(HOUR_WORK_4CART2_STRING,
								sector);
					}
				}
			} else if (trip.SelectedNamedPrice.equals("HourWorkRound")) {
				BDPrint("Biltype", "Rundbuet");
				if (AXLE_COUNT_COMBINATION >= 7) {
					hourWorkRate = priceList.GetRate(HOUR_WORK_7Round_STRING, sector);
				} else {
					hourWorkRate = priceList.GetRate(HOUR_WORK_6ROUND_STRING, sector);
				}
			} else if (trip.SelectedNamedPrice.equals("HourWorkCrane")) {
				BDPrint("Biltype", "Bil med kran/grab");
				if (trip.VehicleType == 0) {
					hourWorkRate = priceList.GetRate("HourWork4SmallCrane",
							sector);
				} else {
					if (AXLE_COUNT_COMBINATION >= 7) {
						hourWorkRate = priceList.GetRate("HourWork4Cart3Crane",
								sector);
					} else {
						hourWorkRate = priceList.GetRate("HourWork4Cart2Crane",
								sector);
					}
				}
			} else if (trip.SelectedNamedPrice.equals("HourWorkBand")) {
				BDPrint("Biltype", "B\u00e5ndbil");
				if (trip.VehicleType == 0) {
					hourWorkRate = priceList.GetRate("HourWorkBand4", sector);
				} else {
					if (AXLE_COUNT_COMBINATION >= 7) {
						hourWorkRate = priceList.GetRate("HourWorkBand7",
								sector);
					} else {
						hourWorkRate = priceList.GetRate("HourWorkBand6",
								sector);
					}
				}
			}

			// Recomputed because hourWorkRate may have changed just above.
			waitTimeRate = hourWorkRate * waitingReductionFactor;
			priceBreakdown.Json.put("Tt", hourWorkRate);

			urakkaPrice = false;
		}

		// Runs for the fixed-rate and hour-work branches only. Combination trips were billed
		// already, machine-only trips carry no hour work, and distance-priced trips billed their
		// own.
		if (trip.WorkHours.TotalSeconds() > 0 && !machineOnly && !urakkaPrice && !PriceHelper.IsYhdistelma(trip.TravelType)) {
			log.debug("**********************************######## Worktime At the END logic  ##########*********************************");
           
		   	priceBreakdown.WorkHourPrice = ApeMath
		    		.round2decString(hourWorkRate)
		            + " DKK/tim";
			
		    priceBreakdown.HourworkPrice = trip.WorkHours.TotalHours()
		    		* hourWorkRate;
		    
		    if (priceBreakdown.HourworkPrice > 0) {
				BDPrint();
				BDPrint("Timepris ", ApeMath.round2decString(priceBreakdown.HourworkPrice)
						+ " DKK");
				BDPrint("Arbejdstid", trip.WorkHours.Hours() + " tim "
						+ trip.WorkHours.Minutes() + " min");
				BDPrint("Sats", priceBreakdown.WorkHourPrice);
				priceBreakdown.Json.put("Tt", hourWorkRate);
			}
			
		}
		// Only positive WaitHours is billed here.
		if (trip.WaitHours.TotalSeconds() > 0 && !urakkaPrice && !machineOnly) {
			log.debug("**********************************######## WaitTime At the END logic  ##########*********************************");
		
			TimeSpan wtt = new TimeSpan(
					trip.WaitHours.TotalSeconds());
			if (wtt.TotalSeconds() > 0) {
	            priceBreakdown.WaitHourPrice = ApeMath
	            		.round2decString(waitTimeRate)
	            		+ " DKK/tim";
	            priceBreakdown.WaitingPrice = wtt.TotalHours()
	            		* waitTimeRate;
	            BDPrint();
				BDPrint("Ventepris", ApeMath.round2decString(priceBreakdown.WaitingPrice)
						+ " DKK");
				BDPrint("Ventetid", wtt.Hours() + " tim "
						+ wtt.Minutes() + " min");
				BDPrint("Sats", priceBreakdown.WaitHourPrice);
			}
		}
		// nightTime is in seconds, and less than a full minute is ignored. Example: 5400 s at 300
		// DKK/tim is 1.5 h × 300 = 450 DKK.
		if (trip.nightTime > 59) {

			float nightTimePrice = ((float) trip.nightTime
					/ 3600.0F)
					* overtimeRate;

			BDPrint();
			BDPrint("Overarbejde", ApeMath.round2decString(nightTimePrice)
					+ " DKK");
			BDPrint("Overarbejde time", TimeSpan.FromSeconds(trip.nightTime)
					.toStringDisplay());
			BDPrint("Overarbejde sats", overtimeRate + " DKK/tim");

			priceBreakdown.NightPrice = (float) nightTimePrice;
		}
		// WaitingPrice may be negative after a refund, lowering the total.
		float totalPrice = priceBreakdown.MassPart + priceBreakdown.CarryPart
				+ priceBreakdown.HourworkPrice + priceBreakdown.WaitingPrice + priceBreakdown.NightPrice;

		BDPrint();
		BDPrint("Total Pris", ApeMath.round2decString(totalPrice) + " DKK");
		// The text is copied before the buffer is reset, so the next call starts with an empty
		// breakdown.
		priceBreakdown.FullBreakdown = bd.toString();
		priceBreakdown.urakkaPrice = urakkaPrice;
		BDStart();

		return priceBreakdown;
	}
}
