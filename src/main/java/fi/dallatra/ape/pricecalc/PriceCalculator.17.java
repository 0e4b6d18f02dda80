package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

public class PriceCalculator
{

    public enum PricingMethod
    {
        Unused,
        Time,
        Distance
    }


    //hours
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");


    private StringBuilder bd;

    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;

    private PriceList priceList;

    public boolean reCalculate;




    /**
     * Vaasa hinnasto
     */
    private PriceBreakdown getPriceVaasa(TransportInfo t, PricingMethod pm, boolean isWorkMode) throws  Exception
    {

        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pB = new PriceBreakdown();
        pB.Json = new JSONObject();
        String sector = t.Sector;
        // FullDistance holds the load in tonnes: front plus rear divided by 1000. For example,
        // 12000 + 8000 gives 20 t.
        float FullDistance = (float)(t.CargoLeftFront + t.CargoLeftRear) / 1000f;

        // Night work is charged only when nightTime exceeds 60 seconds, prorated per hour. For
        // example, 5400 s at a rate of 10 gives 1.5 h × 10 = 15.
        float NightWorkPrice = t.nightTime > 60 ? t.nightTime / 3600f * priceList.GetRate("Yolisa", sector) : 0;


        float UnloadingPrice, StopPrice;

        // VehicleType 2 and 1 have their own work and wait rates; all other types choose by
        // AXLE_COUNT.
        if (t.VehicleType == 2) //Kasetti
        {
            UnloadingPrice = priceList.GetRate("WorkTimeKas", sector);
            StopPrice = priceList.GetRate("WaitTimeKas", sector);
        }
        else if (t.VehicleType == 1) //Pikkupaketti
        {
            UnloadingPrice = priceList.GetRate("WorkTimePP", sector);
            StopPrice = priceList.GetRate("WaitTimePP", sector);
        }
        else //Tavallinen
        {
            // An exact "WorkTime" + AXLE_COUNT entry is used first. Otherwise 2 or fewer axles use
            // WorkTime2, 5 or more use WorkTime5, and 3 or 4 axles without their own entry get 0.
            if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, sector))
                UnloadingPrice = priceList.GetRate("WorkTime" + AXLE_COUNT, sector);
            else
                UnloadingPrice = AXLE_COUNT <= 2 ? priceList.GetRate("WorkTime2", sector) : AXLE_COUNT >= 5 ? priceList.GetRate("WorkTime5", sector) : 0;

            if (priceList.NamedPriceExists("WaitTime" + AXLE_COUNT, sector))
                StopPrice = priceList.GetRate("WaitTime" + AXLE_COUNT, sector);
            else
                StopPrice = AXLE_COUNT <= 2 ? priceList.GetRate("WaitTime2", sector) : AXLE_COUNT >= 5 ? priceList.GetRate("WaitTime5", sector) : 0;
        }
        // Loads above 0.1 t are raised to at least 80% of the minimum load. For example, a
        // MIN_CARGO_LOAD_T of 30 gives 24 t. Loads of 0.1 t or less are not raised.
        if (FullDistance > 0.1f)
        {
            BDPrint("Kuorma", ApeMath.round2decString(FullDistance) + " tn");
            if (t.VehicleType == 2)
            {

                FullDistance = Math.max(MIN_CARGO_LOAD_KASETTI_T * 0.8f, FullDistance);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * 0.8f) + " tn");
            }
            else
            {

                FullDistance = Math.max(MIN_CARGO_LOAD_T * 0.8f, FullDistance);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * 0.8f) + " tn");
            }

        }


        //edellinenkm + edellinenpurkuaika

        //hinta alettu tehdä lohkoja pitkin, lohko = välit edellinen purkupiste...seuraava purkupiste
        BDPrint("Väli", (int) t.te.lastStopKilometers + " - " + (int) t.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(t.te.lastStopTime) + " - " + SDF_TIME.format(t.EndTime));
        //HinnastoType
        BDPrint("Tyyppi", getCTT(t.VehicleType));

        // Branch order matters, because only the first match applies: hourly, per-km, machine
        // transfer, then mass haul. isWorkMode excludes the hourly and per-km branches, and the
        // transfer branch requires it.
        if (PriceHelper.IsTuntityo(t.TravelType) && !isWorkMode)
        {
            //tuntityö
            BDPrint("LOHKO", "Tuntityö €/h");
            pB.RateUnit = "€/h";

            // Trip time goes into WorkHours only when reCalculate is false, so recalculating the
            // same trip does not count it twice.
            if (!reCalculate)
                t.WorkHours =  t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));


            //Named?
            if (priceList.NamedPriceExists(t.SelectedNamedPrice, sector))
            {
                UnloadingPrice = priceList.GetRate(t.SelectedNamedPrice, sector);
                BDPrint("Muu ajo", ApeMath.round2decString(UnloadingPrice) + " " + pB.RateUnit);
            }


        }
        //kilsat
        else if ((t.TravelType & 0x100) != 0 && !isWorkMode)
        {
            //kms since last unload stop
            float distanceLast =  t.te.totalKilometers -  t.te.lastStopKilometers;
            float kmPrice;
            if (t.VehicleType == 2)//kasetti
            {
                kmPrice = priceList.GetRate("kmAjoKas", sector);
            }
            else if (t.VehicleType == 1)//PP
            {
                kmPrice = priceList.GetRate("kmAjoPP", sector);
            }
            else
            {
                if (priceList.NamedPriceExists("kmAjo" + AXLE_COUNT, sector))
                    kmPrice = priceList.GetRate("kmAjo" + AXLE_COUNT, sector);
                else
                    kmPrice = AXLE_COUNT <= 2 ? priceList.GetRate("kmAjo2", sector) : AXLE_COUNT >= 5 ? priceList.GetRate("kmAjo5", sector) : 0;
            }

            pB.RateUnit = "€/km";
            pB.RateValue = ApeMath.round1decString(distanceLast) + " km";
            pB.MassPart = distanceLast * kmPrice;
            pB.TonnRate = ApeMath.round2decString(kmPrice) + " €/km";
            pB.CarryPart = 0;

            BDPrint("KILOMETRIAJO", ApeMath.round2decString(pB.MassPart) + " €");
            BDPrint("Matka", pB.RateValue);
            BDPrint("Taksa", pB.TonnRate);
        }
        else if (PriceHelper.HasSiirto(t.TravelType) && isWorkMode) //huom yhdistelmä = siirto!
        {
            //KONESIIRTO
            int ks = t.te.totalKonePudotukset -  t.te.lastStopKonePudotukset;
            // 1.2 is the +20% printed as "Epäkuntoiset".
            float erikoisMul = t.te.setIsErikoisAjo ? 1.2f : 1f;
            StopPrice = PriceHelper.IsSiirtoType1(t.TravelType) ? priceList.GetRate("KSONuppi", sector) : priceList.GetRate("KSONuppiPV", sector);
            // erikoisK = first machines, ljpd = additional machines
            int erikoisK = 0;
            int ljpd;
            // This splits ks into first-machine (erikoisK) and additional (ljpd) counts. Without a
            // charged contract, the first machine counts as first-machine, or the first two with
            // lisalava. For example, ks 5 with lisalava gives ljpd 3 and erikoisK 2. With a
            // contract, every drop is additional, except when lisalava is set and fewer than 2
            // drops came before this block; then one drop is first-machine.
            if (!t.ChargedKSContract)
            {
                if (t.lisalava)
                {
                    //1 lisälava = 2 siirtoa
                    ljpd = Math.max(ks - 2, 0);
                }
                else
                    ljpd = Math.max(ks - 1, 0);
                erikoisK = Math.max(ks - ljpd, 0);
            }
            else
            {
                //previous siirto?
                if (t.lisalava && t.te.totalKonePudotukset - ks < 2)
                {
                    ljpd = Math.max(ks - 1, 0);
                    erikoisK = Math.max(ks - ljpd, 0);
                }
                else
                    ljpd = ks;
            }

            // Subtype 2 is charged only through secondary work hours below, not per machine.
            if (t.te.setSiirtoSubType == 2) //siirto
            {
                if (!reCalculate)
                {
                    t.WorkHours_secondary.Add(TimeSpan.FromSeconds(t.TripTimeS));
                    pB.RateUnit = "€/h";
                }
            }
            else if (PriceHelper.IsYhdistelma(t.TravelType) && t.te.totalKilometers >= 15f)//YHDISTELMÄ
            {
                BDPrint("LOHKO", "Yhdistelmäajo");
                float yhdPrice = priceList.GetRate("KSyhd", sector) * erikoisMul;
                float yhdKm = priceList.GetRate("KSyhdKm", sector);

                pB.CarryPart = (erikoisK + ljpd) * yhdPrice + t.DistanceS * yhdKm;
                pB.RateUnit = "€/km";

                BDPrint("SIIRTOAJO YHD", ApeMath.round2decString(pB.CarryPart) + " €");
                if (t.te.setIsErikoisAjo)
                {
                    BDPrint("Epäkuntoiset", "+20%");
                }
                if (erikoisK > 0) BDPrint("1. kone x " + erikoisK, ApeMath.round2decString(erikoisK * yhdPrice) + " €");
                if (ljpd > 0) BDPrint("lisäkoneet", ApeMath.round2decString(ljpd * yhdPrice) + " €");

                BDPrint("Taksa", ApeMath.round2decString(yhdPrice) + " €/kpl");
                BDPrint("Matka", ApeMath.round1decString(t.DistanceS) + "km x " + ApeMath.round2decString(yhdKm) + "€");

                pB.Json.put("KsKpl", yhdPrice);
                pB.Json.put("Kskm", yhdKm);
            }
            //SIIRTOAJO ALLE 15KM
            else if (t.te.totalKilometers < 15f)
            {
                BDPrint("LOHKO", "Siirtoajo <15km");
                BDPrint("Purku", ks + " kpl");
                float salle15, salle15lisa;
                salle15 = priceList.GetRate("KSalle15", sector) * erikoisMul;
                salle15lisa = priceList.GetRate("KSalle15lisa", sector) * erikoisMul;
                // With ks 0, CarryPart is not set here.
                if (ks > 0)
                    pB.CarryPart = erikoisK * salle15 + ljpd * salle15lisa;
                pB.RateUnit = "€/kpl";

                BDPrint("SIIRTOAJO ", ApeMath.round2decString(pB.CarryPart) + " €");
                if (t.te.setIsErikoisAjo)
                {
                    BDPrint("Epäkuntoiset", "+20%");
                }
                if (erikoisK > 0) BDPrint("1. kone x " + erikoisK, ApeMath.round2decString(salle15 * erikoisK) + "€");
                if (ljpd > 0) BDPrint("lisäkoneet x " + ljpd, ApeMath.round2decString(salle15lisa * ljpd) + "€");
            }
            //YLI15KM
            else if (t.te.totalKilometers >= 15f)
            {
                BDPrint("LOHKO", "Siirtoajo >15km");
                BDPrint("Purku", ks + " kpl");

                float kmPrice, erPrice, lisPrice;
                pB.RateUnit = "€/km";

                if (PriceHelper.IsSiirtoType1(t.TravelType))
                {
                    kmPrice = priceList.GetRate("KSyli15KmNuppi", sector);
                    erPrice = priceList.GetRate("KSyli15Nuppi", sector) * erikoisMul;
                    lisPrice = priceList.GetRate("KSyli15Nuppi", sector);
                }
                else
                {
                    kmPrice = priceList.GetRate("KSyli15KmNuppiPV", sector);
                    erPrice = priceList.GetRate("KSyli15NuppiPV", sector) * erikoisMul;
                    lisPrice = priceList.GetRate("KSyli15NuppiPVlisa", sector);
                }

                float erPrice2 = erPrice * erikoisK;
                // erPrice already carries erikoisMul, and lisPrice gets it here, so both parts
                // include the surcharge.
                float lisPrice2 = lisPrice * erikoisMul * ljpd;
                pB.CarryPart = erPrice2 + lisPrice2 + t.DistanceS * kmPrice;
                BDPrint("SIIRTOAJO", ApeMath.round2decString(pB.CarryPart) + " €");
                if (t.te.setIsErikoisAjo)
                {
                    BDPrint("Epäkuntoiset", "+20%");
                }
                if (erikoisK > 0)
                    BDPrint("1. kone x " + erikoisK, ApeMath.round2decString(erPrice2) + "€");
                if (ljpd > 0)
                    BDPrint("lisäkoneet", ApeMath.round2decString(lisPrice2) + "€");

                BDPrint("km-taksa", ApeMath.round1decString(t.DistanceS) + " x " + ApeMath.round2decString(kmPrice) + " €/km");
            }

            // Secondary work and wait time are charged only above 59 seconds, and both are added
            // to CarryPart.
            if (t.WorkHours_secondary.TotalSeconds() > 59)
            {
                float kstt = PriceHelper.IsSiirtoType1(t.TravelType) ? priceList.GetRate("KSTTNuppi", sector) : priceList.GetRate("KSTTNuppiPV", sector);
                pB.WorkHourPrice = ApeMath.round2decString(kstt) + " €/h";
                float ksttTotal = t.WorkHours_secondary.TotalHours() * kstt;
                BDPrint("KSTT", ApeMath.round2decString(ksttTotal) + " €");
                BDPrint("Kesto", t.WorkHours_secondary.Hours() + "h" + t.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", pB.WorkHourPrice);
                pB.CarryPart += ksttTotal;
                pB.Json.put("Kstt", kstt);
            }


            if (t.WaitHours_secondary.TotalSeconds() > 59)
            {
                pB.WaitHourPrice = ApeMath.round2decString(StopPrice) + " €/h";
                float kso = t.WaitHours_secondary.TotalHours() * StopPrice;
                BDPrint("KSO", ApeMath.round2decString(kso) + " €");
                BDPrint("Kesto", t.WaitHours_secondary.Hours() + "h" + t.WaitHours_secondary.Minutes() + "min");
                BDPrint("Taksa", pB.WaitHourPrice);
                pB.CarryPart += kso;
                pB.Json.put("KSO", StopPrice);

            }
        }

        //MASSANAJO
        else if (!t.HourworkOnly)
        {
            float kmMul = 1f;
            // Bit 8 of TravelType halves the per-tonne rate.
            if ((t.TravelType & 8) != 0)
            {
                kmMul = 0.5f;
                BDPrint("Paluukuorma", "-50%");
            }
            // Distance is truncated to whole km before the rate lookup, so 14.9 km uses the 14 km
            // rate.
            int mdKm = (int) t.Distance;

            float kmPrice = priceList.GetKmRate(mdKm, t.VehicleType, sector);
            kmPrice *= kmMul;

            pB.RateUnit = "€/t";

            pB.RateValue = mdKm + " km";
            // This uses the tonnage after the minimum-load adjustment above.
            pB.MassPart = kmPrice * FullDistance;
            pB.TonnRate = ApeMath.round2decString(kmPrice) + " €/t";

            BDPrint("Massanajo", ApeMath.round2decString(pB.MassPart) + " €");
            BDPrint("Matka", mdKm + " km");
            BDPrint("Massa", ApeMath.round2decString(FullDistance) + " t");
            BDPrint("Taksa", pB.TonnRate);

            pB.Json.put("Au", kmPrice);

        }
        else
        {
            pB.RateUnit = "€/h";
            pB.RateValue = "TT";
        }

        // The extra minutes are shown at UnloadingPrice / 60 per minute. For example, 30 min at 60
        // €/h prints 30.
        if (t.ExtraHourworkMinutes != 0)
        {
            BDPrint();
            BDPrint("TT pyydetty lisä", ApeMath.round2decString(t.ExtraHourworkMinutes * UnloadingPrice / 60f) + " €");
            BDPrint("Kesto", t.ExtraHourworkMinutes + " min");
        }
        if (t.ExtraKilometers != 0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä", t.ExtraKilometers + " km");
        }

        //NIGHT WORK
        if (NightWorkPrice > 0)
        {
            BDPrint("Yölisä", ApeMath.round2decString(NightWorkPrice) + " €");
            BDPrint("Kesto", TimeSpan.FromSeconds(t.nightTime).toStringDisplay());
            BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate("Yolisa", sector)) + " €/h");
            pB.HourworkPrice += NightWorkPrice;
        }

        //WAITING
        if (t.WaitHours.TotalSeconds() >= 60 && !isWorkMode)
        {
            //waiting
            pB.WaitingPrice = t.WaitHours.TotalHours() * StopPrice;
            pB.WaitHourPrice = ApeMath.round2decString(StopPrice) + " €/h";
            if (pB.WaitingPrice > 0)
            {
                BDPrint("ODOTUS", ApeMath.round2decString(pB.WaitingPrice) + " €");
                BDPrint("Kesto", t.WaitHours.Hours() + "h" + t.WaitHours.Minutes() + "min");
                BDPrint("Taksa", pB.WaitHourPrice);
            }
        }

        //WORK
        if (t.WorkHours.TotalSeconds() >= 60)
        {
            //hourwork
            pB.WorkHourPrice = ApeMath.round2decString(UnloadingPrice) + " €/h";
            // This uses UnloadingPrice, including any named-price override from the hourly branch.
            pB.HourworkPrice = t.WorkHours.TotalHours() * UnloadingPrice;
            if (pB.HourworkPrice > 0)
            {
                BDPrint("TT", ApeMath.round2decString(pB.HourworkPrice) + " €");
                BDPrint("Kesto", t.WorkHours.Hours() + "h" + t.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pB.WorkHourPrice);
            }
        }



        // The buffer is restarted after reading, so the next call begins with an empty breakdown.
        pB.FullBreakdown = bd.toString();
        BDStart();
        return pB;
    }
}
