package fi.dallatra.ape.pricecalc;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PriceCalculator
{
	public static enum PricingMethod
	{
		Unused,
		Time,
		Distance};

	private Logger log;
	private int AXLE_COUNT_COMBINATION;

	private float MIN_CARGO_LOAD_T;

	/**
	 * When true, trip times are not added to WorkHours again. Wait hours are still recomputed.
	 */
	public boolean reCalculate;


	private PriceList priceList;


	/**
	 * Prices one transport in DKK and writes a readable breakdown. It also changes ti.WorkHours,
	 * ti.WaitHours and ti.BailHours. It throws if no price list is loaded, or if a 0x40 trip has
	 * no matching named price.
	 */
	private PriceBreakdown getPriceJutland(TransportInfo ti, PricingMethod method, boolean smallHourwork) throws Exception
	{
		if (priceList == null) throw new Exception("No pricelist loaded!");

		BDStart();

		String sector = ti.Sector;

		PriceBreakdown PriceBreakdown = new PriceBreakdown();
		PriceBreakdown.Json = new JSONObject();
		float overtimePrice = priceList.GetRate("Overtime", sector);

		// Cargo weights are summed and scaled to tonnes, e.g. 9500 + 9000 gives 18.5.
		float wheelCount = ((ti.CargoLeftFront + ti.CargoLeftRear) / 1000f);

		// Reset on every call, so a previous price's minimum never carries over. The "<name>Min"
		// lookup trims the name, while the other lookups do not.
		MIN_CARGO_LOAD_T = 18f;

		if (priceList.NamedPriceExists(ti.SelectedNamedPrice.trim() + "Min", sector))
		{
			MIN_CARGO_LOAD_T = priceList.GetRate(ti.SelectedNamedPrice.trim() + "Min", sector);
		}

		// The full wait rate applies only when queueing at the paver
		float goRequestDivider = 0.779f;


		if (ti.worksiteWaitReason != null)
		{
			if (ti.worksiteWaitReason.contains("Kø ved udlægger"))
			{
				goRequestDivider = 1;
			}
		}


		int waitHoursLW = (int)priceList.GetRate("WaitLimit", sector);

		float rate = 0;
		// If the named price is missing, rate stays 0, and later hour and wait charges are 0
		// unless a branch sets a rate.
		if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector))
		{
			rate = priceList.GetRate(ti.SelectedNamedPrice, sector);
			if (PriceHelper.IsYhdistelma(ti.TravelType))
			{
				BDPrint("Type", "Asfalt & flytning");
				BDPrint();
			}
			else if ( ! smallHourwork)
			{
				BDPRintDenmarkNamedPriceVehicle(ti.SelectedNamedPrice);
				BDPrint();
			}
		}
		// Wait is billed at 0.779 of the hourly rate unless queueing at the paver, e.g. 600
		// becomes 467.4. Branches that change rate recompute this.
		float waitRate = rate * goRequestDivider;

		// true when the price is a mass (contract) price, so no separate work or wait hours are billed
		boolean urakkaPriced;

		// EndOfDay is checked first, so it wins over every travel type. It is a flat amount in
		// MassPart.
		if (ti.SelectedNamedPrice.equals("EndOfDay"))
		{
			BDPrint();
			BDPrint("Afslutningen på arbejdsdagen", "");

			PriceBreakdown.RateUnit = "DKK";
			PriceBreakdown.MassPart = priceList.GetRate("EndOfDay", sector);
			BDPrint("Sats", ApeMath.round2decString(priceList.GetRate("EndOfDay", sector)) + " " + PriceBreakdown.RateUnit);

			urakkaPriced = false;
		}
		else if (PriceHelper.IsYhdistelma(ti.TravelType))
		{
			// A combination trip bills at least the HourWork4Cart3 rate.
			if (priceList.GetRate("HourWork4Cart3", sector) > rate) rate = priceList.GetRate("HourWork4Cart3", sector);

			PriceBreakdown.RateUnit = "DKK/tim";

			// Trip time is added only on the first calculation. A recalculation would otherwise
			// add it again. The larger of TripTimeM and TripTimeS is used.
			if (reCalculate == false)
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS)));

			PriceBreakdown.WorkHourPrice = ApeMath.round2decString(rate) + " DKK/tim";

			PriceBreakdown.HourworkPrice = ti.WorkHours.TotalHours() * rate;
			if (PriceBreakdown.HourworkPrice > 0)
			{
				BDPrint();
				BDPrint("Timepris ", ApeMath.round2decString(PriceBreakdown.HourworkPrice) + " DKK");
				BDPrint("Arbejdstid", ti.WorkHours.Hours() + " tim " + ti.WorkHours.Minutes() + " min");
				BDPrint("Sats", PriceBreakdown.WorkHourPrice);
				PriceBreakdown.Json.put("Tt", rate);
			}

			urakkaPriced = false;
		}
		else if ((PriceHelper.IsTuntityo(ti.TravelType) || ti.TravelType == 0) && ( ! smallHourwork))
		{
			if (ti.TravelType == 0)
			{
				BDPrint("Fabrik vente DKK/tim", "");
			}

			PriceBreakdown.RateUnit = "DKK/tim";

			if (reCalculate == false)
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));


			// A matching named price overrides the vehicle-based defaults below. VehicleType 0 and
			// 1 pick fixed rates, and otherwise 7 or more axles picks the larger rate.
			if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector))
			{
				rate = priceList.GetRate(ti.SelectedNamedPrice, sector);
			}
			else if (ti.SelectedNamedPrice.equals("Hourwork"))
			{
				BDPrint("Biltype", "Bil");
				if (ti.VehicleType == 0) rate = priceList.GetRate("HourWork4Small", sector);
				else if (ti.VehicleType == 1) rate = priceList.GetRate("HourWork6Semi", sector);
				else if (AXLE_COUNT_COMBINATION >= 7) rate = priceList.GetRate("HourWork4Cart3", sector);
				else rate = priceList.GetRate("HourWork4Cart2", sector);
			}
			else if (ti.SelectedNamedPrice.equals("HourWorkRound"))
			{
				BDPrint("Biltype", "Rundbuet");
				if (AXLE_COUNT_COMBINATION >= 7) rate = priceList.GetRate("HourWork7Round", sector);
				else rate = priceList.GetRate("HourWork6Round", sector);
			}
			else if (ti.SelectedNamedPrice.equals("HourWorkCrane"))
			{
				BDPrint("Biltype", "Bil med kran/grab");
				if (ti.VehicleType == 0)
				{
					rate = priceList.GetRate("HourWork4SmallCrane", sector);
				}
				else if (AXLE_COUNT_COMBINATION >= 7)
				{
					rate = priceList.GetRate("HourWork4Cart3Crane", sector);
				}
				else
				{
					rate = priceList.GetRate("HourWork4Cart2Crane", sector);
				}
			}
			else if (ti.SelectedNamedPrice.equals("HourWorkBand"))
			{
				BDPrint("Biltype", "Båndbil");
				if (ti.VehicleType == 0) rate = priceList.GetRate("HourWorkBand4", sector);
				else if (AXLE_COUNT_COMBINATION >= 7) rate = priceList.GetRate("HourWorkBand7", sector);
				else rate = priceList.GetRate("HourWorkBand6", sector);
			}


			waitRate = rate * goRequestDivider;

			PriceBreakdown.Json.put("Tt", rate);

			urakkaPriced = false;
		}
		else if (PriceHelper.HasSiirto(ti.TravelType) && (smallHourwork))
		{

			int p2 = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
			int p1 = ti.te.totalKoneLastaukset - ti.te.lastStopKonePudotukset;

			if (ti.te.setSiirtoSubType == 2)
			{
				rate = priceList.GetRate("CarryHourWork", sector);

				if (reCalculate == false)
					ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));

				PriceBreakdown.CarryHourPrice = ApeMath.round2decString(rate) + " DKK/tim";
				PriceBreakdown.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * rate;

				PriceBreakdown.CarryPart += PriceBreakdown.CarryHour2Price;

				BDPrint("MASKINER", "");
				BDPrint("Maskiner om bord", p1);
				BDPrint("Losset", p2 + " enhed(er)");

				BDPrint("Tid", ti.WorkHours_secondary.Hours() + "tim" + ti.WorkHours_secondary.Minutes() + "min");
				BDPrint("Sats", PriceBreakdown.CarryHourPrice);

				BDPrint("Maskiner pris", ApeMath.round2decString(PriceBreakdown.CarryPart) + " DKK");

				PriceBreakdown.RateUnit = "DKK/tim";

			}
				
			else
			{

				
				// normal transport with konekuljetus
				
				BDPrint("MASKINER", "");
				BDPrint("Maskiner om bord", p1);
				BDPrint("Losset", p2 + " enhed(er)");
				BDPrint("Afstand", ti.te.tripKmKoneetOn + "km");

				PriceBreakdown.RateUnit = "DKK/enhed";

				float urakka = 0;

				// More than 2 machines aboard adds an extra-unit charge. The distance band is
				// added only when something was unloaded. These rates always come from sector
				// "KY", not ti.Sector.
				if (p1 > 2) urakka = priceList.GetRate("CarryExtraUnit", "KY");
				if (p2 > 0)
				{
					PriceBreakdown.RateUnit = "DKK/km";

					// Bands are checked from the top down, so e.g. 95 km with 2 machines uses
					// Carry2_91_110.
					if (ti.te.tripKmKoneetOn >= 151)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_151_160", "KY");
						}
						else urakka += priceList.GetRate("Carry1_151_160", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 141)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_141_150", "KY");
						}
						else urakka += priceList.GetRate("Carry1_141_150", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 131)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_131_140", "KY");
						}
						else urakka += priceList.GetRate("Carry1_131_140", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 121)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_121_130", "KY");
						}
						else urakka += priceList.GetRate("Carry1_121_130", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 111)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_111_120", "KY");
						}
						else urakka += priceList.GetRate("Carry1_111_120", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 91)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_91_110", "KY");
						}
						else urakka += priceList.GetRate("Carry1_91_110", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 81)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_81_90", "KY");
						}
						else urakka += priceList.GetRate("Carry1_81_90", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 71)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_71_80", "KY");
						}
						else urakka += priceList.GetRate("Carry1_71_80", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 51)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_51_70", "KY");
						}
						else urakka += priceList.GetRate("Carry1_51_70", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 41)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_41_50", "KY");
						}
						else urakka += priceList.GetRate("Carry1_41_50", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 26)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_26_40", "KY");
						}
						else urakka += priceList.GetRate("Carry1_26_40", "KY");
					}
					else if (ti.te.tripKmKoneetOn >= 11)
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_11_25", "KY");
						}
						else urakka += priceList.GetRate("Carry1_11_25", "KY");
					}
					else
					{
						if (p1 >= 2)
						{
							urakka += priceList.GetRate("Carry2_0_10", "KY");
						}
						else urakka += priceList.GetRate("Carry1_0_10", "KY");
					}
				}

				// This assigns CarryPart rather than adding to it, unlike the hourly carry case.
				PriceBreakdown.CarryPart = urakka;
			}

			urakkaPriced = false;
		}
		else if ((ti.TravelType & 0x40) == 0x40)
		{

			BDPrint("Mængde", ApeMath.round2decString(wheelCount) + " ton");

			if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector))
			{
				float customRate = priceList.GetRate(ti.SelectedNamedPrice, sector);

				PriceBreakdown.RateUnit = "DKK/ton";
				PriceBreakdown.RateValue = wheelCount + " ton";

				PriceBreakdown.TonnRate = ApeMath.round2decString(customRate) + " DKK/ton";
				PriceBreakdown.MassPart = (customRate * wheelCount);
				PriceBreakdown.CarryPart = 0;

				BDPrint();

				BDPrint("Fast sats", ApeMath.round2decString(PriceBreakdown.MassPart) + " DKK");
				BDPrint("Afstand", ti.Distance + " km");
				BDPrint("Sats", PriceBreakdown.TonnRate);
			}
			else
			{
				throw new PresetNotFoundException("SelectedNamedPrice " + ti.SelectedNamedPrice + " not found");
			}

			urakkaPriced = false;
		}
		else
		{
			if ( ! ti.HourworkOnly)
			{
				BDPrint("Mængde", ApeMath.round2decString(wheelCount) + " tn");
				// Billing uses at least the minimum load: 12.3 t with an 18 t minimum bills 18 t.
				float billedTonnes = Math.max(MIN_CARGO_LOAD_T, wheelCount);
				BDPrint("Min.Mængde", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " ton");
				BDPrint();

				int fixedDistance = (int)ti.Distance;
				// A positive fixed distance overrides the measured one. Both are truncated to
				// whole km before the per-km rate lookup.
				if (ti.DistanceFixed > 0) fixedDistance = (int)ti.DistanceFixed;

				PriceBreakdown.RateUnit = "DKK/ton";
				PriceBreakdown.RateValue = fixedDistance + " km";

				float kmRate = priceList.GetKmRate(fixedDistance, ti.VehicleType, sector);

				PriceBreakdown.MassPart = billedTonnes * kmRate;

				PriceBreakdown.TonnRate = ApeMath.round2decString(kmRate) + " DKK/ton";

				BDPrint("Akkordpris", ApeMath.round2decString(PriceBreakdown.MassPart) + " DKK");
				if (ti.DistanceFixed > 0) BDPrint("Fast afstand", fixedDistance + " km");
				else BDPrint("Afstand", fixedDistance + " km");

				BDPrint("Sats", PriceBreakdown.TonnRate);
				BDPrint();

				// Wait time exceeding the allowance for all trips is paid, otherwise unused free wait is deducted
				TimeSpan waitTime = new TimeSpan(ti.waitTotal + ti.WaitHours.TotalSeconds());
				// WaitLimit is read in minutes and truncated to int, so 30 becomes 1800 s per
				// trip.
				int allowedLimit = waitHoursLW * 60;
				TimeSpan waitTimeAllowanceTotal = new TimeSpan((ti.massTripsTotal + 1) * allowedLimit);
				TimeSpan waitTimefreeLimit = new TimeSpan(ti.waitTotal - (allowedLimit * ti.massTripsTotal));
				TimeSpan waitTimeToBePaid = new TimeSpan(waitTime.TotalSeconds() - waitTimeAllowanceTotal.TotalSeconds() - Math.max(waitTimefreeLimit.TotalSeconds(), 0));

				TimeSpan bailTime = new TimeSpan(ti.WaitHours.TotalSeconds());
				// ti.WaitHours is both input and output: it is replaced with the paid part, and
				// BailHours gets the rest (2000 - 200 = 1800 s). Running this again on the same
				// TransportInfo gives a different result.
				ti.WaitHours = new TimeSpan(Math.max(waitTimeToBePaid.TotalSeconds(), 0));
				ti.BailHours = new TimeSpan(bailTime.TotalSeconds() - ti.WaitHours.TotalSeconds());

				if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector))
				{
					rate = priceList.GetRate(ti.SelectedNamedPrice, sector);
					waitRate = rate * goRequestDivider;
				}
				else
				{
					log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");
				}

				if (waitTimeToBePaid.TotalSeconds() > 0)
				{
					log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");
					log.debug("SelectedNamedPrice:" + ti.SelectedNamedPrice);
					priceList.PrintNamedPricesToLog();
					// This rate is only logged.
					float foundRate = priceList.GetRate(ti.SelectedNamedPrice, sector);
					log.debug("Rate found is: " + foundRate);

					PriceBreakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
					PriceBreakdown.WaitingPrice = waitTimeToBePaid.TotalHours() * waitRate;

					BDPrint("Ventepris", ApeMath.round2decString(PriceBreakdown.WaitingPrice) + " DKK");
					BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim " + waitTimeToBePaid.Minutes() + " min");
					BDPrint("Sats", PriceBreakdown.WaitHourPrice);
					BDPrint();
				}
				else
				{
					log.debug("**********************************######## waitTime  DEDUCTION  ##########*********************************");
					// Deduction happens only when the free limit is positive. With waitTotal 4000,
					// WaitHours 0 and 2 trips: to-be-paid is -1800, free limit 400, so 400 s is
					// deducted and the price goes negative.
					TimeSpan waitTimeDeducted = new TimeSpan(Math.min(waitTimefreeLimit.TotalSeconds(), Math.abs(waitTimeToBePaid.TotalSeconds())));
					if (waitTimeDeducted.TotalSeconds() > 0)
					{
						PriceBreakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
						PriceBreakdown.WaitingPrice = -waitTimeDeducted.TotalHours() * waitRate;

						BDPrint("Ventepris", ApeMath.round2decString(PriceBreakdown.WaitingPrice) + " DKK");
						BDPrint("Ventetid", "-" + waitTimeDeducted.Hours() + " tim " + waitTimeDeducted.Minutes() + " min");
						// A negative WaitHours here never reaches the wait block below, because
						// that block needs a positive value and a non-mass branch.
						ti.WaitHours = new TimeSpan(-waitTimeDeducted.TotalSeconds());
					}
				}

				PriceBreakdown.Json.put("Au", kmRate);
			}
			else
			{
				// Wait time exceeding the allowance for all trips is paid, otherwise unused free wait is deducted
				TimeSpan waitTime = new TimeSpan(ti.waitTotal + ti.WaitHours.TotalSeconds());
				int allowedLimit = waitHoursLW * 60;
				TimeSpan waitTimeAllowanceTotal = new TimeSpan((ti.massTripsTotal + 1) * allowedLimit);
				TimeSpan waitTimefreeLimit = new TimeSpan(ti.waitTotal - (allowedLimit * ti.massTripsTotal));
				TimeSpan waitTimeToBePaid = new TimeSpan(waitTime.TotalSeconds() - waitTimeAllowanceTotal.TotalSeconds() - Math.max(waitTimefreeLimit.TotalSeconds(), 0));

				TimeSpan bailTime = new TimeSpan(ti.WaitHours.TotalSeconds());
				ti.WaitHours = new TimeSpan(Math.max(waitTimeToBePaid.TotalSeconds(), 0));
				ti.BailHours = new TimeSpan(bailTime.TotalSeconds() - ti.WaitHours.TotalSeconds());

				if (waitTimeToBePaid.TotalSeconds() > 0)
				{
					log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");
					log.debug("SelectedNamedPrice:" + ti.SelectedNamedPrice);
					priceList.PrintNamedPricesToLog();
					float foundRate = priceList.GetRate(ti.SelectedNamedPrice, sector);
					log.debug("Rate found is: " + foundRate);

					if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector))
					{
						rate = priceList.GetRate(ti.SelectedNamedPrice, sector);
						waitRate = rate * goRequestDivider;
					}
					else
					{
						log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");
					}

					PriceBreakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
					PriceBreakdown.WaitingPrice = waitTimeToBePaid.TotalHours() * waitRate;

					BDPrint("Ventepris", ApeMath.round2decString(PriceBreakdown.WaitingPrice) + " DKK");
					BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim " + waitTimeToBePaid.Minutes() + " min");
					BDPrint("Sats", PriceBreakdown.WaitHourPrice);
					BDPrint();
				}
				else
				{
					log.debug("**********************************######## waitTime  DEDUCTION  ##########*********************************");
					TimeSpan waitTimeDeducted = new TimeSpan(Math.min(waitTimefreeLimit.TotalSeconds(), Math.abs(waitTimeToBePaid.TotalSeconds())));
					if (waitTimeDeducted.TotalSeconds() > 0)
					{
						PriceBreakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
						PriceBreakdown.WaitingPrice = -waitTimeDeducted.TotalHours() * waitRate;

						BDPrint("Ventepris", ApeMath.round2decString(PriceBreakdown.WaitingPrice) + " DKK");
						BDPrint("Ventetid", "-" + waitTimeDeducted.Hours() + " tim " + waitTimeDeducted.Minutes() + " min");
						ti.WaitHours = new TimeSpan(-waitTimeDeducted.TotalSeconds());
					}
				}

				// Hourwork-only jobs are billed purely by time at the named rate.
				PriceBreakdown.RateUnit = "DKK/tim";
				PriceBreakdown.RateValue = "TT";

				if (reCalculate == false)
					ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

				PriceBreakdown.WorkHourPrice = ApeMath.round2decString(rate) + " " + PriceBreakdown.RateUnit;
				PriceBreakdown.HourworkPrice = ti.WorkHours.TotalHours() * rate;
				if (PriceBreakdown.HourworkPrice > 0)
				{
					BDPrint("Timepris ", ApeMath.round2decString(PriceBreakdown.HourworkPrice));
					BDPrint("Arbejdstid", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
					BDPrint("Sats", PriceBreakdown.WorkHourPrice);
				}
			}

			// Both sub-branches have already billed their own work and wait time. This flag makes
			// the two blocks below skip them, so nothing is billed twice.
			urakkaPriced = true;
		}


		// Work hours for the other branches. The combination branch is left out because it billed
		// them above at the higher of its two rates.
		if ((ti.WorkHours.TotalSeconds() > 0) && (smallHourwork == false) && ( ! urakkaPriced) && (!PriceHelper.IsYhdistelma(ti.TravelType)))
		{

			log.debug("**********************************######## END WORKHOURS  ##########*********************************");

			PriceBreakdown.WorkHourPrice = ApeMath.round2decString(rate) + " DKK/tim";

			PriceBreakdown.HourworkPrice = ti.WorkHours.TotalHours() * rate;
			if (PriceBreakdown.HourworkPrice > 0)
			{
				BDPrint();
				BDPrint("Timepris", ApeMath.round2decString(PriceBreakdown.HourworkPrice) + " DKK");
				BDPrint("Arbejdstid", ti.WorkHours.Hours() + " tim " + ti.WorkHours.Minutes() + " min");
				BDPrint("Sats", PriceBreakdown.WorkHourPrice);
				PriceBreakdown.Json.put("Tt", rate);
			}
		}

		// The non-mass branches bill ti.WaitHours as given, without any allowance, at waitRate.
		if ((ti.WaitHours.TotalSeconds() > 0) && ( ! urakkaPriced) && (smallHourwork == false))
		{

			log.debug("**********************************######## END WAITHOURS  ##########*********************************");
			TimeSpan waitTime = new TimeSpan(ti.WaitHours.TotalSeconds());

			if (waitTime.TotalSeconds() > 0)
			{
				PriceBreakdown.WaitHourPrice = ApeMath.round2decString(waitRate) + " DKK/tim";
				PriceBreakdown.WaitingPrice = waitTime.TotalHours() * waitRate;

				BDPrint();
				BDPrint("Ventepris", ApeMath.round2decString(PriceBreakdown.WaitingPrice) + " DKK");
				BDPrint("Ventetid", waitTime.Hours() + " tim " + waitTime.Minutes() + " min");
				BDPrint("Sats", PriceBreakdown.WaitHourPrice);
			}
		}

		// nightTime is in seconds and ignored below one minute. 5400 s at 300 gives 1.5 h * 300 =
		// 450.
		if (ti.nightTime > 59.0f)
		{
			float nightPrice = (ti.nightTime / 3600.0f) * overtimePrice;

			BDPrint();
			BDPrint("Overarbejde", ApeMath.round2decString(nightPrice) + " DKK");

			BDPrint("Overarbejde time", TimeSpan.FromSeconds(ti.nightTime).toStringDisplay());
			BDPrint("Overarbejde sats", overtimePrice + " DKK/tim");

			PriceBreakdown.NightPrice = nightPrice;
		}

		float totalPrice = PriceBreakdown.MassPart + PriceBreakdown.CarryPart + PriceBreakdown.HourworkPrice + PriceBreakdown.WaitingPrice + PriceBreakdown.NightPrice;

		BDPrint();
		BDPrint("Total Pris", ApeMath.round2decString(totalPrice) + " DKK");
		// The text is taken before the second BDStart call.
		PriceBreakdown.FullBreakdown = bd.toString();

		PriceBreakdown.urakkaPrice = urakkaPriced;

		BDStart();

		return PriceBreakdown;

	}

	private StringBuilder bd;

}
