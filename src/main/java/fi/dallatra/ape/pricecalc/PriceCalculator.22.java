package fi.dallatra.ape.pricecalc;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PriceCalculator {

	static public enum PricingMethod {Unused, Time, Distance};

    private PriceList priceList;

    private Logger log;

    private StringBuilder bd;

    /**
     * When true, WorkHours is taken as it stands and no trip time is added to it.
     */
    public boolean reCalculate;

	private int AXLE_COUNT_COMBINATION ;

    private float MIN_CARGO_LOAD_T;

    /**
     * Prices one trip through one of three paths: a combination of asphalt and moving, a contract
     * or machine-carry price, or plain hourwork. The per-part prices are returned with a printable
     * breakdown and JSON rates. It may change transportInfo.WorkHours and replace WaitHours. The
     * method argument is not read here.
     */
    private PriceBreakdown getPriceJutlandServer( TransportInfo transportInfo, PricingMethod method, boolean returnMachinesPrice  ) throws Exception
	{

        // A price list must be loaded before any pricing.
        if (priceList == null)
			throw new Exception("No pricelist loaded!");

        BDStart() ;

        PriceBreakdown result = new PriceBreakdown();

        result.Json = new JSONObject();

        String vendor = transportInfo.Sector;
        // The overtime rate is always taken from the trip's own vendor (Sector).
        float overtimePrice = priceList.GetRate( "Overtime", vendor );

        // LOAD
        float carryLoadT = (transportInfo.CargoLeftFront + transportInfo.CargoLeftRear) / 1000.0f ;

        // add min tons
        MIN_CARGO_LOAD_T = 18;
        // The minimum tonnage is reset to 18 on every call, so a previous trip's value never
        // carries over. It is replaced when the price list has a key made of the trimmed named
        // price plus "Min".
        if (priceList.NamedPriceExists(transportInfo.SelectedNamedPrice.trim()+"Min",vendor) )
        {
            MIN_CARGO_LOAD_T = priceList.GetRate(transportInfo.SelectedNamedPrice.trim()+"Min",vendor) ;
        }


        // WAIT TIME LIMIT

        float waitCorrection = 1.0f;

        // Wait time is billed at 0.779 of the vehicle rate unless the wait reason contains this
        // phrase. A null reason also gets the reduced rate. For example, a named rate of 800 gives
        // 623.2 DKK per hour of waiting.
        if (transportInfo.worksiteWaitReason == null || !transportInfo.worksiteWaitReason.contains("K\u00f8 ved udl\u00e6gger")) {
            waitCorrection = 0.779f;
        }

        float waitingMinimum = priceList.GetRate("WaitLimit",vendor);

        float transportWorkPrice = 0;

        if (priceList.NamedPriceExists(transportInfo.SelectedNamedPrice,vendor) )
        {
            transportWorkPrice = priceList.GetRate(transportInfo.SelectedNamedPrice, vendor);

            if (PriceHelper.IsYhdistelma(transportInfo.TravelType)) {
                BDPrint("Type", "Asfalt & flytning");
                BDPrint();
            }
            else if (!returnMachinesPrice) {
                BDPRintDenmarkNamedPriceVehicle(transportInfo.SelectedNamedPrice);
                BDPrint();
            }
        }
        else transportWorkPrice = 0;
        // If the named price is missing, both the work rate and this wait rate are 0 until a later
        // branch sets them.
        float selectedVehicle_waitTimePrice = transportWorkPrice * waitCorrection;

        // true when the price is a distance/tonnage based contract price
        boolean urakka = false;

		if( PriceHelper.IsYhdistelma( transportInfo.TravelType )) {

			float hourPrice = 0;

			// The combination hour rate is the larger of HourWork4Cart3 and the named price.
			if( priceList.GetRate( "HourWork4Cart3", vendor ) > transportWorkPrice )
				hourPrice = priceList.GetRate( "HourWork4Cart3", vendor );
			else hourPrice = transportWorkPrice;

			result.RateUnit		= "DKK/tim";

			if (reCalculate == false) {
                // Trip time is added to WorkHours only on the first calculation. Any later call on
                // the same transportInfo must set reCalculate, or the trip time is added again.
                // Here the larger of TripTimeM and TripTimeS is used; the other branches add only
                // TripTimeM.
                transportInfo.WorkHours = transportInfo.WorkHours.Add(TimeSpan.FromSeconds(Math.max(transportInfo.TripTimeM, transportInfo.TripTimeS)));
            }

			result.WorkHourPrice = ApeMath.round2decString( hourPrice ) + " DKK/tim";
			result.HourworkPrice = (float)transportInfo.WorkHours.TotalHours() * hourPrice;

			// The breakdown lines are printed only for a positive hour price.
			if( result.HourworkPrice > (float)0.0 ) {
				BDPrint();
				BDPrint( "Timepris ", ApeMath.round2decString( result.HourworkPrice ) + " DKK" );
				BDPrint( "Arbejdstid", transportInfo.WorkHours.Hours() + " tim " + transportInfo.WorkHours.Minutes() + " min" );
				BDPrint( "Sats", result.WorkHourPrice );
                result.Json.put("Tt",hourPrice);
            }

		}
		else if (!PriceHelper.IsTuntityo(transportInfo.TravelType) && transportInfo.TravelType != 0 || returnMachinesPrice) {

            if (PriceHelper.HasSiirto(transportInfo.TravelType) && returnMachinesPrice) {
                float carryPart = (float) 0.0;

                int unloaded = transportInfo.te.totalKonePudotukset - transportInfo.te.lastStopKonePudotukset;

                int loaded = transportInfo.te.totalKoneLastaukset - transportInfo.te.lastStopKonePudotukset;

                BDPrint("MASKINER", "");
                BDPrint("Maskiner om bord", loaded);
                BDPrint("Losset", unloaded + " enhed(er)");
                BDPrint("Afstand", transportInfo.te.tripKmKoneetOn + "km");


                result.RateUnit = "DKK/enhed";

                // More than two machines on board adds one CarryExtraUnit charge, whether or not
                // anything was unloaded.
                if (loaded > 2) {
                    carryPart += priceList.GetRate("CarryExtraUnit", "KY");
                }


                // A carry rate is added only when at least one machine was unloaded. The rate
                // comes from the band of kilometres driven with machines on board, and from the
                // "2" rate set when two or more are loaded, otherwise the "1" set. For example, 95
                // km with 2 loaded gives Carry2_91_110. Rates here and below are always read for
                // "KY", not for the trip's Sector.
                if (unloaded > 0) { // Lossasin kone

                    result.RateUnit = "DKK/km";

                    carryPart +=

                            (transportInfo.te.tripKmKoneetOn >= 151) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_151_160", "KY") : priceList.GetRate("Carry1_151_160", "KY"))
                            :
                            (transportInfo.te.tripKmKoneetOn >= 141) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_141_150", "KY") : priceList.GetRate("Carry1_141_150", "KY"))
                            :
                            (transportInfo.te.tripKmKoneetOn >= 131) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_131_140", "KY") : priceList.GetRate("Carry1_131_140", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 121) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_121_130", "KY") : priceList.GetRate("Carry1_121_130", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 111) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_111_120", "KY") : priceList.GetRate("Carry1_111_120", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 91) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_91_110", "KY") : priceList.GetRate("Carry1_91_110", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 81) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_81_90", "KY") : priceList.GetRate("Carry1_81_90", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 71) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_71_80", "KY") : priceList.GetRate("Carry1_71_80", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 51) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_51_70", "KY") : priceList.GetRate("Carry1_51_70", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 41) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_41_50", "KY") : priceList.GetRate("Carry1_41_50", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 26) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_26_40", "KY") : priceList.GetRate("Carry1_26_40", "KY")) :
                            (transportInfo.te.tripKmKoneetOn >= 11) ? (loaded >= 2 ?
                                    priceList.GetRate("Carry2_11_25", "KY") : priceList.GetRate("Carry1_11_25", "KY")) :
                                    (loaded >= 2 ?
                                    priceList.GetRate("Carry2_0_10", "KY") : priceList.GetRate("Carry1_0_10", "KY"));
                }



                // machine work hours
                if (transportInfo.WorkHours_secondary.TotalSeconds() > (float) 0.0) {
                    float hourPriceMachines = priceList.GetRate("HourWorkMachines", "KY");

                    result.CarryHourPrice = ApeMath.round2decString(hourPriceMachines) + " DKK/tim";
                    result.CarryHour2Price = transportInfo.WorkHours_secondary.TotalHours() * hourPriceMachines;

                    BDPrint();
                    BDPrint("Timepris maskiner", ApeMath.round2decString(result.CarryHour2Price) + " DKK");
                    BDPrint("Arbejdstid", transportInfo.WorkHours_secondary.Hours() + " tim " + transportInfo.WorkHours_secondary.Minutes() + " min");
                    BDPrint("Sats", result.CarryHourPrice);

                    // Machine hours are added on top of any HourworkPrice already in the result.
                    result.HourworkPrice += result.CarryHour2Price;
                    result.Json.put("Tt",hourPriceMachines);
                }


                // maskinvente
                if (transportInfo.WaitHours_secondary.TotalSeconds() > (float) 0.0) {

                    TimeSpan waitTimeToBePaid = new TimeSpan(transportInfo.WaitHours_secondary.TotalSeconds());

                    if (waitTimeToBePaid.TotalSeconds() > (float) 0.0) {

                        float waitingPriceRate = priceList.GetRate("WaitTimeMachines", "KY");

                        result.WaitHourPrice = ApeMath.round2decString(waitingPriceRate) + " DKK/tim";
                        float waitingPrice = ((float) transportInfo.WaitHours_secondary.TotalHours()) * waitingPriceRate;

                        BDPrint("Ventepris maskiner", ApeMath.round2decString(waitingPrice) + " DKK");
                        BDPrint("Ventetid", transportInfo.WaitHours_secondary.Hours() + " tim " + transportInfo.WaitHours_secondary.Minutes() + " min");
                        BDPrint("Sats", result.WaitHourPrice);

                        // Machine waiting is accumulated rather than assigned.
                        result.WaitingPrice += waitingPrice;
                        result.Json.put("Kso",waitingPriceRate);
                    }

                }

                result.CarryPart = carryPart;
            }

			else if( (transportInfo.TravelType & 64) != 64 ){

                if (!transportInfo.HourworkOnly) {



                    BDPrint("M\u00e6ngde", ApeMath.round2decString(carryLoadT) + " tn");

                    // At least the minimum tonnage is billed. For example, 12.5 t with a minimum
                    // of 18 bills 18 t, which at 45 DKK/ton gives 810 DKK.
                    float minAlternative = Math.max(MIN_CARGO_LOAD_T, carryLoadT);


                    BDPrint("Min.M\u00e6ngde", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " ton");

                    BDPrint();

                    // A positive fixed distance overrides the measured one. The cast truncates, so
                    // 42.9 km is priced as 42 km.
                    int distance = (int) ((transportInfo.DistanceFixed > (float) 0.0)
                            ? transportInfo.DistanceFixed
                            : transportInfo.Distance);

                    result.RateUnit = "DKK/ton";
                    result.RateValue = distance + " km";

                    float tonnPrice = priceList.GetKmRate(distance, transportInfo.VehicleType, vendor);

                    result.MassPart = minAlternative * tonnPrice;
                    result.TonnRate = ApeMath.round2decString(tonnPrice) + " DKK/ton";

                    BDPrint("Akkordpris", ApeMath.round2decString(result.MassPart) + " DKK");

                    if (transportInfo.DistanceFixed > (float) 0.0)
                        BDPrint("Fast afstand", distance + " km");
                    else BDPrint("Afstand", distance + " km");


                    BDPrint("Sats", result.TonnRate);
                    BDPrint();


                    TimeSpan waitTimeToBePaid = new TimeSpan(transportInfo.WaitHours.TotalSeconds());

                    transportInfo.WaitHours = new TimeSpan(waitTimeToBePaid.TotalSeconds());


                    if (priceList.NamedPriceExists(transportInfo.SelectedNamedPrice, vendor)) {
                        transportWorkPrice = priceList.GetRate(transportInfo.SelectedNamedPrice, vendor);
                        selectedVehicle_waitTimePrice = transportWorkPrice * waitCorrection;
                    } else {

                        log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");

                    }


                    // Wait is priced here because the contract branch bypasses the shared wait
                    // section below.
                    if (waitTimeToBePaid.TotalSeconds() != 0.0f) {
                        log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");

                        log.debug("SelectedNamedPrice:" + transportInfo.SelectedNamedPrice);
                        priceList.PrintNamedPricesToLog();
                        float x = priceList.GetRate(transportInfo.SelectedNamedPrice, vendor);
                        log.debug("Rate found is: " + x);


                        result.WaitHourPrice = ApeMath.round2decString(selectedVehicle_waitTimePrice) + " DKK/tim";
                        result.WaitingPrice = ((float) waitTimeToBePaid.TotalHours()) * selectedVehicle_waitTimePrice;

                        BDPrint("Ventepris", ApeMath.round2decString(result.WaitingPrice) + " DKK");
                        BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim " + waitTimeToBePaid.Minutes() + " min");
                        BDPrint("Sats", result.WaitHourPrice);
                        BDPrint();
                    }
                    result.Json.put("Au",tonnPrice);
                }
                else
                {

                    TimeSpan waitTimeToBePaid = new TimeSpan(transportInfo.WaitHours.TotalSeconds());

                    transportInfo.WaitHours = new TimeSpan(waitTimeToBePaid.TotalSeconds());


                    if (waitTimeToBePaid.TotalSeconds() != 0.0f) {
                        log.debug("**********************************######## waitTimeToBePaid  ##########*********************************");

                        log.debug("SelectedNamedPrice:" + transportInfo.SelectedNamedPrice);
                        priceList.PrintNamedPricesToLog();
                        float x = priceList.GetRate(transportInfo.SelectedNamedPrice, vendor);
                        log.debug("Rate found is: " + x);

                        // The named price is looked up again only when there is wait to bill. This
                        // branch uses the same correction factor as the others.
                        if (priceList.NamedPriceExists(transportInfo.SelectedNamedPrice, vendor)) {
                            transportWorkPrice = priceList.GetRate(transportInfo.SelectedNamedPrice, vendor);
                            selectedVehicle_waitTimePrice = transportWorkPrice * waitCorrection;
                        } else {

                            log.debug("**********************************######## NO SELECTEDNAME PRICE ATTACHED  ##########*********************************");

                        }


                        result.WaitHourPrice = ApeMath.round2decString(selectedVehicle_waitTimePrice) + " DKK/tim";
                        result.WaitingPrice = ((float) waitTimeToBePaid.TotalHours()) * selectedVehicle_waitTimePrice;

                        BDPrint("Ventepris", ApeMath.round2decString(result.WaitingPrice) + " DKK");
                        BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim " + waitTimeToBePaid.Minutes() + " min");
                        BDPrint("Sats", result.WaitHourPrice);
                        BDPrint();
                    }


                    result.RateUnit = "DKK/tim";
                    result.RateValue = "TT";

                    if (reCalculate == false) {
                        transportInfo.WorkHours = transportInfo.WorkHours.Add(TimeSpan.FromSeconds(transportInfo.TripTimeM));

                    }

                    result.WorkHourPrice = ApeMath.round2decString(transportWorkPrice) + " " + result.RateUnit;
                    result.HourworkPrice = (float) transportInfo.WorkHours.TotalHours() * transportWorkPrice;

                    if (result.HourworkPrice > (float) 0.0) {
                        BDPrint("Timepris ", ApeMath.round2decString(result.HourworkPrice));
                        BDPrint("Arbejdstid", transportInfo.WorkHours.Hours() + "h" + transportInfo.WorkHours.Minutes() + "min");
                        BDPrint("Sats", result.WorkHourPrice);
                    }


                }
                // Setting urakka makes the shared work-hour and wait sections below skip this
                // trip, because this branch has already priced its own wait and hours. The per-ton
                // branch under bit 64 leaves urakka false, so those shared sections still apply to
                // it.
                urakka = true;
			}
			else {

                float carryPriceCubeRate		= (float)0.0;

                BDPrint("M\u00e6ngde", ApeMath.round2decString(carryLoadT) + " ton");

				if( priceList.NamedPriceExists(transportInfo.SelectedNamedPrice,vendor) )
					carryPriceCubeRate = priceList.GetRate(transportInfo.SelectedNamedPrice ,vendor);
				else
					throw new PresetNotFoundException("SelectedNamedPrice " + transportInfo.SelectedNamedPrice + " not found");

				result.RateUnit = "DKK/ton";
				result.RateValue = carryLoadT + " ton";
				result.TonnRate = ApeMath.round2decString(carryPriceCubeRate) + " DKK/ton";


				result.MassPart = carryPriceCubeRate * carryLoadT;

				result.CarryPart = (float)0.0;

                BDPrint();
                BDPrint( "Fast sats" , ApeMath.round2decString(result.MassPart)  + " DKK" );
                BDPrint("Afstand", transportInfo.Distance + " km");
				BDPrint("Sats", result.TonnRate);
			}

        }
		else {

			// Type 0 is labelled as factory waiting in the breakdown.
			if( transportInfo.TravelType == 0 )
				BDPrint("Fabrik vente DKK/tim", "");

			result.RateUnit = "DKK/tim";

			if (reCalculate == false) {
                transportInfo.WorkHours = transportInfo.WorkHours.Add(TimeSpan.FromSeconds(transportInfo.TripTimeM));

            }


            // These generic hour-rate keys are used only when the named price is missing.
            // VehicleType 0 and 1 pick their own keys, and other types go by
            // AXLE_COUNT_COMBINATION (7 or more uses the larger key). If no name matches, the work
            // rate stays 0.
            if (priceList.NamedPriceExists(transportInfo.SelectedNamedPrice,vendor) )
			{
				transportWorkPrice = priceList.GetRate(transportInfo.SelectedNamedPrice, vendor);
			}
			else
			{
			if (transportInfo.SelectedNamedPrice.equals("Hourwork"))  {
                BDPrint("Biltype", "Bil");
				if( transportInfo.VehicleType == 0 )      transportWorkPrice = priceList.GetRate("HourWork4Small", vendor);
				else
				if( transportInfo.VehicleType == 1 )      transportWorkPrice = priceList.GetRate("HourWork6Semi", vendor);
				else {
					if( AXLE_COUNT_COMBINATION >= 7 )	transportWorkPrice = priceList.GetRate("HourWork4Cart3", vendor);
					else                                transportWorkPrice = priceList.GetRate("HourWork4Cart2", vendor);
				}
			}
				 // This test is not chained to the "Hourwork" test, but the names differ, so at
				 // most one block sets the rate.
				 if( transportInfo.SelectedNamedPrice.equals("HourWorkRound") ){
                BDPrint("Biltype", "Rundbuet");
					if( AXLE_COUNT_COMBINATION >= 7 )	transportWorkPrice = priceList.GetRate("HourWork7Round", vendor);
					else                                transportWorkPrice = priceList.GetRate("HourWork6Round", vendor);
				}
			else
			if( transportInfo.SelectedNamedPrice.equals("HourWorkCrane") ){
                BDPrint("Biltype", "Bil med kran/grab");
				if( transportInfo.VehicleType == 0 )      transportWorkPrice = priceList.GetRate("HourWork4SmallCrane", vendor);
				else {
					if( AXLE_COUNT_COMBINATION >= 7 )	transportWorkPrice = priceList.GetRate("HourWork4Cart3Crane", vendor);
					else                                transportWorkPrice = priceList.GetRate("HourWork4Cart2Crane", vendor);
				}
			}
			else
			if( transportInfo.SelectedNamedPrice.equals("HourWorkBand") ){
                BDPrint("Biltype", "B\u00e5ndbil");
				if( transportInfo.VehicleType == 0 )            transportWorkPrice = priceList.GetRate("HourWorkBand4", vendor);
				else if( AXLE_COUNT_COMBINATION >= 7 )          transportWorkPrice = priceList.GetRate("HourWorkBand7", vendor);
				else                                            transportWorkPrice = priceList.GetRate("HourWorkBand6", vendor);
			}
			}

			// The wait rate is recomputed here so that fallback hour rates also get the wait
			// correction.
			selectedVehicle_waitTimePrice = transportWorkPrice * waitCorrection;

			result.Json.put("Tt",transportWorkPrice);

			urakka = false;
		}

        TimeSpan waitTimeToBePaid ;


		// The combination type is skipped because its hours were already priced above, and
		// re-pricing would double HourworkPrice. This overwrites any "Tt" value set earlier.
		if( transportInfo.WorkHours.TotalSeconds() > (float)0.0 && !returnMachinesPrice && !urakka) { // Yhdistelma tarkastellaan erikseen

			if( !PriceHelper.IsYhdistelma(transportInfo.TravelType) ) {

                log.debug("**********************************######## END WORKHOURS  ##########*********************************");


                result.WorkHourPrice = ApeMath.round2decString(transportWorkPrice) + " DKK/tim";
                result.HourworkPrice = (float) transportInfo.WorkHours.TotalHours() * transportWorkPrice;

				if( result.HourworkPrice > (float)0.0 ) {

					BDPrint( );
					BDPrint("Timepris", ApeMath.round2decString( result.HourworkPrice ) + " DKK" );
					BDPrint("Arbejdstid", transportInfo.WorkHours.Hours() + " tim " + transportInfo.WorkHours.Minutes() + " min");
					BDPrint("Sats", result.WorkHourPrice);

                    result.Json.put("Tt",transportWorkPrice);
                }

			}

		}

		if( transportInfo.WaitHours.TotalSeconds() > (float)0.0 && !urakka && !returnMachinesPrice ) {

            log.debug("**********************************######## END WAITHOURS  ##########*********************************");

			waitTimeToBePaid = new TimeSpan(transportInfo.WaitHours.TotalSeconds());

            if (waitTimeToBePaid.TotalSeconds() > 0) {

                result.WaitHourPrice = ApeMath.round2decString(selectedVehicle_waitTimePrice) + " DKK/tim";
				result.WaitingPrice = ((float)waitTimeToBePaid.TotalHours()) * selectedVehicle_waitTimePrice;

                BDPrint();
                BDPrint("Ventepris", ApeMath.round2decString(result.WaitingPrice) + " DKK");
                BDPrint("Ventetid", waitTimeToBePaid.Hours() + " tim " + waitTimeToBePaid.Minutes() + " min");
                BDPrint("Sats", result.WaitHourPrice);
            }

		}

		// nightTime is in seconds and is charged only from one minute upward. For example, 5400 s
		// at 300 DKK/hour gives 450 DKK.
		if ( transportInfo.nightTime > 59 ) {
			float ovetimePrice = (transportInfo.nightTime / 3600.0F) * overtimePrice; // seconds to hours to DKK

            BDPrint( );
			BDPrint("Overarbejde",ApeMath.round2decString(ovetimePrice) + " DKK");
			BDPrint("Overarbejde time",TimeSpan.FromSeconds(transportInfo.nightTime).toStringDisplay());
			BDPrint("Overarbejde sats",overtimePrice + " DKK"+"/tim");

			result.NightPrice = ovetimePrice;
		}

		// The total is the sum of the five parts; any part no branch set contributes its default
		// value.
		float price = result.MassPart + result.CarryPart + result.HourworkPrice + result.WaitingPrice + result.NightPrice;


        BDPrint();
		BDPrint( "Total Pris", ApeMath.round2decString( price ) + " DKK" );
        // The breakdown text is copied into the result before BDStart is called again.
        result.FullBreakdown = bd.toString();
		result.urakkaPrice = urakka;
		BDStart() ;

		return result;
	}



}
