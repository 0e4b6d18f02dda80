package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PriceCalculator {
	private float MAX_WEIGHT_NUPPI_T;
	private float MAX_WEIGHT_VAUNU_T;
	private int AXLE_COUNT;

	private Logger log;
	private PriceList priceList;
	private StringBuilder bd;

	/**
	 * Set true when pricing the same TransportInfo again, so that trip time is not added to
	 * WorkHours a second time.
	 */
	public boolean reCalculate = false;

	public enum PricingMethod {
		Unused,
		Time,
		Distance,
	}

	/**
	 * SimpleDateFormat keeps internal state, so this instance must not be used from several
	 * threads at once.
	 */
	final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

	/**
	 * Builds the price breakdown for one stop interval of a JKL transport and fills price.Json
	 * with the rates used. It throws when no price list is loaded, and it may add trip time to
	 * data.WorkHours.
	 */
	private PriceBreakdown getPriceJkl(TransportInfo data, PricingMethod pricingMethod, boolean eiOtaSisaan) throws Exception
	{
		if (priceList == null)
			throw new Exception("ei hinnastoa ladattuna!");

		BDStart();

		PriceBreakdown price = new PriceBreakdown();

		// Kunta
		String sector = data.Sector;

		// Lasku-/takuukilot
		final float travelKm = data.Distance;
		float cargoTn = (data.CargoLeftFront + data.CargoLeftRear) / 1000f;
		float maxWeightTn;
		int vt = (int) data.VehicleType;
		if (vt == 2)
			maxWeightTn = MAX_WEIGHT_VAUNU_T;
		else
			maxWeightTn = MAX_WEIGHT_NUPPI_T;
		// Billed weight is at least 80 % of the vehicle's maximum, in tonnes. With a 30 t maximum
		// and 18000 kg of cargo, cargoTn rises from 18 to 24.
		float guaranteeKg = 0.8f * maxWeightTn;
		if (cargoTn < guaranteeKg)
			cargoTn = guaranteeKg;

		BDPrint("Väli", (int) data.te.lastStopKilometers + " - " + (int) data.te.totalKilometers);
		BDPrint("Aika", SDF_TIME.format(data.te.lastStopTime) + " - " + SDF_TIME.format(data.EndTime));
		BDPrint("Tyyppi", getCTT(vt));
		BDPrint("Takuu", ApeMath.round2decString(guaranteeKg) + " tn");

		// Kantavuusluokka ajoneuvon maksimipainon mukaan
		int cargoTnTruncated = 0;
		String cargoTnStr = "";
		// The ranges are half-open, [lower, upper). The range index becomes the rate class in
		// "WorkTime.N" and "WaitTime.N". A 22 t maximum gives class 3, labelled "21.0-24.0",
		// because floats print with ".0".
		float[] cargoTnRanges = { 7, 9, 16, 21, 24, 30, 34, 37, 39, 43, 45, 99 };
		// If the maximum is under 7 or at least 99, no range matches. The class then stays 0 and
		// the label stays empty.
		for (int range = 0; range < cargoTnRanges.length - 1; range++) {
			if ((maxWeightTn >= cargoTnRanges[range]) && (maxWeightTn < cargoTnRanges[range + 1])) {
				cargoTnTruncated = range;
				cargoTnStr = cargoTnRanges[range] + "-" + cargoTnRanges[range + 1];
				break;
			}
		}

		BDPrint("Kantavuus", cargoTnStr + " tn");

		// Hinnat
		float hourWorkPrice = priceList.GetRate("WorkTime" + "." + cargoTnTruncated, sector);
		float hourWaitPrice = priceList.GetRate("WaitTime" + "." + cargoTnTruncated, sector);

		if (PriceHelper.IsTuntityo(data.TravelType)) {
			BDPrint("LOHKO", "Tuntityö €/h");
			price.RateUnit = "€/h";
			// Trip time is added to data.WorkHours in place, so a second run on the same data with
			// reCalculate false would count it twice.
			if (!reCalculate) {
				data.WorkHours = data.WorkHours.Add(TimeSpan.FromSeconds(data.TripTimeM));
			}
			if (priceList.NamedPriceExists(data.SelectedNamedPrice, sector)) {
				hourWorkPrice = priceList.GetRate(data.SelectedNamedPrice, sector);
				BDPrint("Muu ajo", ApeMath.round2decString(hourWorkPrice) + " " + price.RateUnit);
			}
			price.Json.put("Tt", hourWorkPrice);
		} else if ((data.TravelType & 0x40) != 0) { // Kiinteä €/t
			BDPrint("LOHKO", "Kiinteä €/t");
			final float kiinteaPrice = priceList.GetRate(data.SelectedNamedPrice, sector);
			price.RateUnit = "€/t";
			price.RateValue = cargoTn + " t";
			price.TonnRate = ApeMath.round2decString(kiinteaPrice) + " €/t";
			price.MassPart = cargoTn * kiinteaPrice;
			price.CarryPart = 0;
			BDPrint("KIINTEÄ", ApeMath.round2decString(price.MassPart) + " €");
			BDPrint("Taksa", price.TonnRate);
			price.Json.put("Au", kiinteaPrice);
		} else if (PriceHelper.HasSiirto(data.TravelType) && eiOtaSisaan) {
			// Ensimmäinen pudotus veloitetaan aloitushinnalla, loput lisäkonehinnalla
			int totalDropsAllMachines = (data.te.totalKonePudotukset - data.te.lastStopKonePudotukset);
			int siirtoladdingAllMachines = 0;
			int siirtoladdingFirstMachine = 0;

			if (!data.ChargedKSContract) {
				// The first drop is charged at the start price and the others at the extra-machine
				// price. With 3 drops that is 1 first and 2 extra, and with 0 drops both are 0.
				siirtoladdingAllMachines = Math.max(totalDropsAllMachines - 1, 0);
				siirtoladdingFirstMachine = Math.max(totalDropsAllMachines - siirtoladdingAllMachines, 0);
			} else {
				siirtoladdingFirstMachine = 0;
				siirtoladdingAllMachines = totalDropsAllMachines;
			}

			// KS >20km
			if (PriceHelper.IsYhdistelma(data.TravelType)) {
				BDPrint("LOHKO", "Yhdistelmäajo");
				final float siirtoAlku = priceList.GetRate("KS>20Yhd1", sector);
				final float siirtoKpl = priceList.GetRate("KS>20Yhd2", sector);
				final float siirtoKm = priceList.GetRate("KS>20NuppiKm", sector);
				final float siirtoKplPrice = siirtoKpl * siirtoladdingAllMachines;
				// The charge is the start price, plus the extra price times the extra machines,
				// plus loaded km times the km rate. Example: 1 × 100 + 2 × 40 + 10 km × 2 = 200 €.
				price.CarryPart = (siirtoladdingFirstMachine * siirtoAlku) + siirtoKplPrice + data.te.tripKmKoneetOn * siirtoKm;
				BDPrint("SIIRTOAJO AKS", ApeMath.round2decString(price.CarryPart) + " €");
				if (siirtoladdingFirstMachine > 0) {
					BDPrint("1. kone", ApeMath.round2decString(siirtoAlku) + " €");
				}
				if (siirtoladdingAllMachines > 0) {
					BDPrint("lisäkoneet", ApeMath.round2decString(siirtoKplPrice) + " €");
				}
				BDPrint("Matka", ApeMath.round1decString(data.te.tripKmKoneetOn) + "km x " + ApeMath.round2decString(siirtoKm) + " €");
				price.Json.put("KsKpl", siirtoAlku);
				price.Json.put("Kskm", siirtoKm);
			} else if (PriceHelper.IsSiirtoType1(data.TravelType)) {
				// KS <20km
				BDPrint("LOHKO", "Siirtoajo <20km");
				BDPrint("Purku", totalDropsAllMachines + " kpl");
				// The per-trip price applies only when at least one drop occurred and every loaded
				// machine has been dropped.
				if ((totalDropsAllMachines > 0) && (data.te.totalKonePudotukset == data.te.totalKoneLastaukset)) {
					float siirtoKpl = 0;
					if (data.te.setSiirtoSubType == 1) {
						// Nuppi
						siirtoKpl = priceList.GetRate("KS<20Nuppi", sector);
					} else if (data.te.setSiirtoSubType == 2) {
						// Vaunu
						siirtoKpl = priceList.GetRate("KS<20Vaunu", sector);
					} else {
						siirtoKpl = priceList.GetRate("KS<20Yhd", sector);
					}
					price.CarryPart = siirtoKpl;
					BDPrint("SIIRTOAJO", ApeMath.round2decString(price.CarryPart) + " €");
					BDPrint("Taksa", ApeMath.round2decString(siirtoKpl) + " €/krt");
					price.Json.put("KsKrt", siirtoKpl);
				}
			} else if (PriceHelper.IsSiirtoType2(data.TravelType)) {
				BDPrint("LOHKO", "Siirtoajo >20km");
				BDPrint("Purku", totalDropsAllMachines + " kpl");

				if (data.te.setSiirtoSubType == 1) {
					// Nuppi
					float siirtoKpl = 0;
					// Only the per-trip part depends on the drops. The km charge below applies
					// even when it stays 0.
					if ((totalDropsAllMachines > 0) && (data.te.totalKonePudotukset == data.te.totalKoneLastaukset)) {
						siirtoKpl = priceList.GetRate("KS>20Nuppi", sector);
					}
					float siirtoKm = priceList.GetRate("KS>20NuppiKm", sector);

					price.CarryPart = siirtoKpl + siirtoKm * data.te.tripKmKoneetOn;

					BDPrint("SIIRTOAJO NUPPI", ApeMath.round2decString(price.CarryPart) + " €");
					if (siirtoKpl > 0) {
						BDPrint("Kerta", ApeMath.round2decString(siirtoKpl) + " €/krt");
					}
					BDPrint("Matka", ApeMath.round1decString(data.te.tripKmKoneetOn) + " km");
					BDPrint("Taksa", ApeMath.round2decString(siirtoKm) + " €/km");
					price.Json.put("KsKrt", siirtoKpl);
					price.Json.put("Kskm", siirtoKm);
				} else if (data.te.setSiirtoSubType == 2) {
					// Vaunu
					final float siirtoAlku = priceList.GetRate("KS>20Vaunu1", sector);
					final float siirtoKpl = priceList.GetRate("KS>20Vaunu2", sector);
					final float siirtoKm = priceList.GetRate("KS>20VaunuKm", sector);
					final float siirtoKplPrice = siirtoKpl * siirtoladdingAllMachines;
					price.CarryPart = (siirtoladdingFirstMachine * siirtoAlku) + siirtoKplPrice + data.te.tripKmKoneetOn * siirtoKm;
					BDPrint("SIIRTOAJO VAUNU", ApeMath.round2decString(price.CarryPart) + " €");
					if (siirtoladdingFirstMachine > 0) {
						BDPrint("1. kone", ApeMath.round2decString(siirtoAlku) + " €");
					}
					if (siirtoladdingAllMachines > 0) {
						BDPrint("lisäkoneet", ApeMath.round2decString(siirtoKplPrice) + " €");
					}
					BDPrint("Matka", ApeMath.round1decString(data.te.tripKmKoneetOn) + "km x " + ApeMath.round2decString(siirtoKm) + " €");
					price.Json.put("KsKpl", siirtoAlku);
					price.Json.put("Kskm", siirtoKm);
				} else if (data.te.setSiirtoSubType == 3) {
					// Yhdistelmänostokone
					final float siirtoAlku = priceList.GetRate("KS>20Yhd1", sector);
					final float siirtoKpl = priceList.GetRate("KS>20Yhd2", sector);
					final float siirtoKm = priceList.GetRate("KS>20YhdKm", sector);
					final float siirtoKplPrice = siirtoKpl * siirtoladdingAllMachines;
					price.CarryPart = (siirtoladdingFirstMachine * siirtoAlku) + siirtoKplPrice + data.te.tripKmKoneetOn * siirtoKm;
					BDPrint("SIIRTOAJO YHD", ApeMath.round2decString(price.CarryPart) + " €");
					if (siirtoladdingFirstMachine > 0) {
						BDPrint("1. kone", ApeMath.round2decString(siirtoAlku) + " €");
					}
					if (siirtoladdingAllMachines > 0) {
						BDPrint("lisäkoneet", ApeMath.round2decString(siirtoKplPrice) + " €");
					}
					BDPrint("Matka", ApeMath.round1decString(data.te.tripKmKoneetOn) + "km x " + ApeMath.round2decString(siirtoKm) + " €");
					price.Json.put("KsKpl", siirtoAlku);
					price.Json.put("Kskm", siirtoKm);
				}

			}

		} else {
			int travelKm_i = (int) travelKm;

			// The distance is truncated before the test, so 14.9 km counts as 14 and is priced by
			// the hour.
			if (data.HourworkOnly || (travelKm_i < 15)) {
				// Tuntityö
				TimeSpan finalT = TimeSpan.FromSeconds(data.TripTimeM);
				if (!reCalculate) {
					data.WorkHours = data.WorkHours.Add(finalT);
				}

				price.RateUnit = "€/h";
				price.RateValue = travelKm_i + " km";

				BDPrint("MASSA", "AJO TT");
				BDPrint("Ajoaika", finalT.Hours() + "h" + finalT.Minutes() + "min");
			} else {
				price.RateUnit = "€/t";
				price.RateValue = travelKm_i + " km";
				String title = ((data.TravelType & 0x20) != 0) ? "MURSKE" : "AU";
				final float cargoKmPrice = priceList.GetKmRate(travelKm_i, (int) data.VehicleType, sector);
				price.MassPart = cargoTn * cargoKmPrice;
				price.TonnRate = ApeMath.round2decString(cargoKmPrice) + " €/t";

				BDPrint(title, ApeMath.round2decString(price.MassPart) + " €");
				BDPrint(" Matka", travelKm_i + " km");
				BDPrint(" Taksa", price.TonnRate);
				price.Json.put("Au", cargoKmPrice);
			}
		}

		// When eiOtaSisaan is true, waiting and hourly work are left out of this breakdown.
		if (!eiOtaSisaan) {
			// ODOTUS & TT
			price.WaitHourPrice = ApeMath.round2decString(hourWaitPrice) + " €/h";
			price.WorkHourPrice = ApeMath.round2decString(hourWorkPrice) + " €/h";
			price.WaitingPrice = data.WaitHours.TotalHours() * hourWaitPrice;
			price.HourworkPrice = data.WorkHours.TotalHours() * hourWorkPrice;

			if (price.WaitingPrice > 0) {
				BDPrint("ODOTUS", ApeMath.round2decString(price.WaitingPrice) + " €");
				BDPrint("Kesto", data.WaitHours.Hours() + "h" + data.WaitHours.Minutes() + "min");
				BDPrint("Taksa", price.WaitHourPrice);
				price.Json.put("Od", hourWaitPrice);
			}

			if (price.HourworkPrice > 0) {
				BDPrint("TT", ApeMath.round2decString(price.HourworkPrice) + " €");
				BDPrint("Kesto", data.WorkHours.Hours() + "h" + data.WorkHours.Minutes() + "min");
				BDPrint("Taksa", price.WorkHourPrice);
				price.Json.put("Tt", hourWorkPrice);
			}
		}

		// Siirtoajo TT
		if (data.WorkHours_secondary.TotalSeconds() > 59) {
			// The transfer hourly rate is keyed by sub-type, e.g. "SWorkTime2". It is used only
			// when more than a full minute was logged.
			float siirtoTTrate = priceList.GetRate("SWorkTime" + data.te.setSiirtoSubType, sector);

			price.WorkHourPrice = ApeMath.round2decString(siirtoTTrate) + " €/h";

			float siirtoTTprice = data.WorkHours_secondary.TotalHours() * siirtoTTrate;

			BDPrint("KSTT", ApeMath.round2decString(siirtoTTprice) + " €");
			BDPrint("Kesto", data.WorkHours_secondary.Hours() + "h" + data.WorkHours_secondary.Minutes() + "min");
			BDPrint("Taksa", price.WorkHourPrice);

			// Transfer work is added on top of any regular hourly work, and WorkHourPrice now
			// shows the transfer rate.
			price.HourworkPrice += siirtoTTprice;

			price.Json.put("Kstt", siirtoTTrate);
		}

		// bd is shared instance state. It is copied here and cleared before returning, so two
		// concurrent calls would mix their lines.
		price.FullBreakdown = bd.toString();

		BDStart();
		return price;
	}

	private PriceBreakdown getPriceREM(TransportInfo data, PricingMethod pricingMethod, boolean eiOtaSisaan) throws Exception {
		if (priceList == null)
			throw new Exception("ei hinnastoa ladattuna!");

		BDStart();

		PriceBreakdown price = new PriceBreakdown();
		price.Json = new JSONObject();

		String sector = data.Sector;

		int cargoKgF = data.CargoLeftFront;
		int cargoKgR = data.CargoLeftRear;

		float yoLisaPrice = 0;
		// nightTime is in seconds and is charged only above one minute. Example: 5400 s at 10 €/h
		// gives 15 €.
		if (data.nightTime > 60) {
			yoLisaPrice = data.nightTime / 3600f * priceList.GetRate("YoLisa", sector);
		}

		float baseHourWorkPrice = 0f;
		float hourWaitPrice = 0f;

		// Koneen tyyppikaavake
		if (data.VehicleType == 2) {
			baseHourWorkPrice = priceList.GetRate("WorkTime2", sector);        // Vaunu
		} else if (data.VehicleType == 1) {
			baseHourWorkPrice = priceList.GetRate("WorkTime1", sector);        // Nuppi
		} else {
			// A rate keyed by the exact axle count wins. Otherwise 4 or more axles fall back to
			// "WorkTime0.4".
			if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, sector)) {
				baseHourWorkPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, sector);
			} else if (AXLE_COUNT >= 4) {
				baseHourWorkPrice = priceList.GetRate("WorkTime0.4", sector);
			} else {
				baseHourWorkPrice = priceList.GetRate("WorkTime0.3" + Math.max(AXLE_COUNT, 4), sector);
			}
		}

		// Odotusaika
		hourWaitPrice = priceList.GetRate("WaitTime", sector);

		// Remoteajo
		float hourWorkPrice = baseHourWorkPrice;
		String remoteString = "";
		// The remote extra is added to the base rate. A named price found below replaces the whole
		// rate, extra included.
		if ((data.SelectedNamedPrice != null) && (data.SelectedNamedPrice.equals("MassaTTRemo"))) {
			hourWorkPrice += priceList.GetRate("RemExtra", sector);
			remoteString = " (Lisä " + (priceList.GetRate("RemExtra", sector)) + " €/h)";
		}

		BDPrint("Väli", (int) data.te.lastStopKilometers + " - " + (int) data.te.totalKilometers);
		BDPrint("Aika", SDF_TIME.format(data.te.lastStopTime) + " - " + SDF_TIME.format(data.EndTime));
		BDPrint("Tyyppi", getCTT((int) data.VehicleType));

		if (PriceHelper.IsTuntityo(data.TravelType)) {
			BDPrint("LOHKO", "Tuntityö €/h");
			price.RateUnit = "€/h";
			if (!reCalculate) {
				data.WorkHours = data.WorkHours.Add(TimeSpan.FromSeconds(data.TripTimeM));
			}

			// This replaces the rate before the over-50 km supplement further down, so that
			// supplement still adds to a named price.
			if (priceList.NamedPriceExists(data.SelectedNamedPrice, sector)) {
				hourWorkPrice = priceList.GetRate(data.SelectedNamedPrice, sector);
				BDPrint("Muu ajo", ApeMath.round2decString(hourWorkPrice) + " " + price.RateUnit);
			}

			price.Json.put("Tt", hourWorkPrice);
		}

		int totalDrops = 0;
		if (PriceHelper.HasSiirto(data.TravelType) && eiOtaSisaan) {
			totalDrops = data.te.totalKonePudotukset - data.te.lastStopKonePudotukset;
			// Siirtoajo €/km
			price.RateUnit = "€/km";
			BDPrint("LOHKO", "Siirtoajo");
			BDPrint("Purku", totalDrops + " kpl");
			float siirtoKmPrice;
			float siirtoKmTyhjaPrice;
			// Bit 2 selects normal transfer pricing. Otherwise the machine-specific rates apply,
			// and the waiting rate is also swapped for "WaitTimeM", which the waiting charge below
			// then uses.
			if ((data.TravelType & 2) != 0) { // Normaali
				siirtoKmPrice = priceList.GetRate("Siirtoajo", sector);
				siirtoKmTyhjaPrice = priceList.GetRate("SiirtoajoTyhja", sector);
			} else { // Goljat/Wirtgen
				// koneen mukaan eri hinnoittelu
				hourWaitPrice = priceList.GetRate("WaitTimeM", sector);
				siirtoKmTyhjaPrice = priceList.GetRate("SiirtoajoTyhjaM", sector);
				if (data.TravelTypeExtra) {
					siirtoKmPrice = priceList.GetRate("SiirtoajoGoljat", sector);
					BDPrint("Goljat", "");
				} else {
					siirtoKmPrice = priceList.GetRate("SiirtoajoWirtgen", sector);
					BDPrint("Wirtgen", "");
				}
			}

			// Loaded and empty kilometres are priced separately. Example: 20 km × 3 + 10 km × 1 =
			// 70 €.
			float loadedPrice = data.te.tripKmKoneetOn * siirtoKmPrice;
			float emptyPrice = data.te.tripKmKoneetOff * siirtoKmTyhjaPrice;
			price.CarryPart = loadedPrice + emptyPrice;

			BDPrint("Tyhjänä ajo", ApeMath.round2decString(emptyPrice) + "\u20AC (" + ApeMath.round2decString(siirtoKmTyhjaPrice) + price.RateUnit + ")");
			BDPrint("Koneet kyydissä", ApeMath.round2decString(loadedPrice) + "\u20AC (" + ApeMath.round2decString(siirtoKmPrice) + price.RateUnit + ")");

			price.Json.put("KsKm", siirtoKmPrice);
		}

		// Km-hinta, €/km
		if ((data.TravelType & 0x100) == 0x100) {
			price.RateUnit = "€/km";

			float kmPrice;
			float fixedPrice;
			if (priceList.NamedPriceExists(data.SelectedNamedPrice, sector)) {
				kmPrice = priceList.GetRate(data.SelectedNamedPrice, sector);
				fixedPrice = data.te.totalKilometers * kmPrice;
			} else {
				kmPrice = 0;
				fixedPrice = 0;
			}

			price.MassPart = fixedPrice;

			BDPrint("Km-ajo", ApeMath.round2decString(fixedPrice) + "\u20AC (" + ApeMath.round2decString(kmPrice) + "\u20AC/km)");
		} else if ((data.TravelType & 1) == 1) {
			// This must run before the waiting and work charges, because it raises both hourly
			// rates they use.
			if (data.Distance > 50) {
				// Lisää ajohintaan ja odotushintaan: MassaYli50 €/h
				log.debug("Mass drive over 50km, adding additional fee");
				hourWorkPrice += priceList.GetRate("MassaYli50", sector);
				hourWaitPrice += priceList.GetRate("MassaYli50", sector);
			}
		}

		// Odotusaika
		if (data.WaitHours.TotalSeconds() > 59) {
			price.WaitingPrice = data.WaitHours.TotalHours() * hourWaitPrice;
			price.WaitHourPrice = ApeMath.round2decString(hourWaitPrice) + " €/h";

			BDPrint("ODOTUS", ApeMath.round2decString(price.WaitingPrice) + " €");
			BDPrint("Kesto", data.WaitHours.Hours() + "h" + data.WaitHours.Minutes() + "min");
			BDPrint("Taksa", price.WaitHourPrice);

			price.Json.put("Od", hourWaitPrice);
		}

		// Ajoaika
		if (data.WorkHours.TotalSeconds() > 59) {
			price.WorkHourPrice = ApeMath.round2decString(hourWorkPrice) + " €/h";
			// The night supplement is counted here, so it enters HourworkPrice only when more than
			// a minute of work was logged.
			price.HourworkPrice = data.WorkHours.TotalHours() * hourWorkPrice + yoLisaPrice;

			if (price.HourworkPrice > 0) {
				BDPrint("TT", ApeMath.round2decString(price.HourworkPrice) + " €");
				BDPrint("Kesto", data.WorkHours.Hours() + "h" + data.WorkHours.Minutes() + "min");
				BDPrint("Taksa", price.WorkHourPrice + remoteString);

				price.Json.put("Tt", hourWorkPrice);
			}
		}

		if (yoLisaPrice > 0) {
			BDPrint("Yölisä", ApeMath.round2decString(yoLisaPrice) + " €");
			BDPrint("Kesto", TimeSpan.FromSeconds(data.nightTime).toStringDisplay());
			BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate("YoLisa", sector)) + " €/h");
		}

		// The requested extra minutes and kilometres appear in the breakdown text only and are not
		// added to any price field.
		if (data.ExtraHourworkMinutes != 0) {
			BDPrint();
			BDPrint("TT pyydetty lisä", ApeMath.round2decString(baseHourWorkPrice * data.ExtraHourworkMinutes / 60f) + " €");
			BDPrint("Kesto", data.ExtraHourworkMinutes + " min");
		}

		if (data.ExtraKilometers != 0) {
			BDPrint();
			BDPrint("Km pyydetty lisä", data.ExtraKilometers + " km");
		}

		price.FullBreakdown = bd.toString();

		BDStart();
		return price;
	}
}
