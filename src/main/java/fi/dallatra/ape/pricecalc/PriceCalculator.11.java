package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

/**
 * Laskee kuljetuksen hinnan hinnaston perusteella
 */
public class PriceCalculator
{
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private float SOVA_LAHISIIRTO_MAX_KM;
    private float SOVA_PITKASIIRTO_MAX_KM;
    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private float MAX_WEIGHT_NUPPI_T;
    private float MAX_WEIGHT_VAUNU_T;

    public enum PricingMethod
    {
        Unused,
        Time,
        Distance
    }

    public boolean reCalculate = false;

    private PriceList priceList;
    private StringBuilder bd;

    /**
     * Builds the price and its text breakdown for one transport. Only the first matching branch
     * below prices the trip: special drive, then bit 0x80, then bit 0x40, then loading or
     * unloading with overridePricing, then crushed rock without it. Waiting and work-hour prices
     * are added afterwards whichever branch ran. It throws if no price list is loaded.
     */
    private PriceBreakdown getPriceSova(TransportInfo transport, PricingMethod pricingMethod, boolean overridePricing) throws Exception
    {
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown res = new PriceBreakdown();
        String sector = transport.Sector;
        // Converts the two cargo weights from kilograms to tonnes. For example, 12500 + 9500 kg
        // gives 22.0 t.
        float weight_t = (transport.CargoLeftFront + transport.CargoLeftRear) / 1000f;


        BDPrint("Väli", "" + (int) transport.te.lastStopKilometers + " - " + (int) transport.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(transport.te.lastStopTime) + " - " + SDF_TIME.format(transport.EndTime));

        BDPrint("ATyyppi", getCTT(transport.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The guaranteed minimum load applies only to loaded trips. An empty trip keeps its
        // near-zero weight, so its per-tonne price stays near zero.
        if (weight_t > 0.1f)
        {
            BDPrint("Kuorma", ApeMath.round2decString(weight_t) + " t");

            // takuukuorma
            if (transport.VehicleType == 2)
            {
                // Raises the weight to the guaranteed load. For example, 8 t against a 10 t
                // minimum is billed as 10 t.
                weight_t = Math.max(MIN_CARGO_LOAD_KASETTI_T, weight_t);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " t");
            }
            else
            {
                weight_t = Math.max(MIN_CARGO_LOAD_T, weight_t);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " t");
            }
        }

        // --------------------------------------------------------------------------------------
        // PERUSTAKSA
        float waitTariff = priceList.GetTimeRate("WaitTime", transport.VehicleType, sector);
        float workTariff = priceList.GetTimeRate("WorkTime", transport.VehicleType, sector);


        //-------------------------------------------
        // Työtaksa yhdistelmän enimmäispainon mukaan

        if (transport.VehicleType == 2)
        {
            // The tariff is chosen from the sum of the two maximum weights. For example, 40 + 36 =
            // 76 gives WorkTime3, and 34 + 34 = 68 gives WorkTime68.
            float combinedError = MAX_WEIGHT_VAUNU_T + MAX_WEIGHT_NUPPI_T;

            if (combinedError >= 75.9)
                workTariff = (float) priceList.GetRate("WorkTime3", sector);
            else if (combinedError >= 67.9)
                workTariff = (float) priceList.GetRate("WorkTime68", sector);
            else
                workTariff = (float) priceList.GetRate("WorkTime2", sector);

        }

        //-------------------------------------------
        // Paaluauto
        if (transport.VehicleType == 0)
        {
            // akselimäärän mukainen taksa, jos hinnastossa on sellainen
            try
            {
                // With AXLE_COUNT 3 this looks up "WorkTime0.3". If that key fails, the exception
                // is ignored and the tariff read above stays in use.
                String SModifiedKeyWT = "WorkTime0." + AXLE_COUNT;
                workTariff = (float) priceList.GetRate(SModifiedKeyWT, sector);
            }
            catch (Exception ignore) {}

            try
            {
                String SModifiedKeyWT = "WaitTime0." + AXLE_COUNT;
                waitTariff = (float) priceList.GetRate(SModifiedKeyWT, sector);
            }
            catch (Exception ignore) {}
        }

        // --------------------------------------------------------------------------------------
        // LASKUERITTELY
        int kty_flags = transport.TravelType & 4;
        int laji_flags = transport.TravelType & 2;
        int mty_flags = transport.TravelType & 1;
        int aja_type = transport.te.setSiirtoSubType;

        int transportType = kty_flags + laji_flags + mty_flags;

        // -------------------------------------------------------------------
        // ERIKOISAJO
        if (aja_type == 2)
        {
            String key = "sovaWorkTime";
            String sNoteKind = "";

            // lavetti- tai nuppitaksa
            if (kty_flags == 4 || PriceHelper.IsYhdistelma(transport.TravelType))
            {
                workTariff = (float) priceList.GetTimeRate(key, 2, sector);
                sNoteKind = "lavetti";
            }
            else
            {
                workTariff = (float) priceList.GetTimeRate(key, 0, sector);
                sNoteKind = "nuppi";
            }

            // For example, 1 h 30 min at 80 €/h gives 120.00. RateValue shows only the hour and
            // minute components.
            TimeSpan span = TimeSpan.FromSeconds(transport.TripTimeS);
            res.RateUnit = "€/h";
            res.RateValue = span.Hours() + "h" + span.Minutes() + "min";
            res.MassPart = (float) ApeMath.round2dec(span.TotalHours() * workTariff);
            res.CarryPart = 0;

            BDPrint("ERIKOISAJO", ApeMath.round2decString(res.MassPart) + " €");
            BDPrint("Tyyppi", sNoteKind);
            BDPrint("Taksa", ApeMath.round2decString(workTariff) + " " + res.RateUnit);
            BDPrint("Aika", res.RateValue);
        }


        // Tuntityöajo: ajoaika lisätään työaikaan
        else if ((transport.TravelType & 0x80) != 0)
        {
            // The trip time is added to WorkHours only on the first calculation. Without this
            // guard, every recalculation would add it again, because this changes the transport
            // itself.
            if (!reCalculate)
                transport.WorkHours = transport.WorkHours.Add(TimeSpan.FromSeconds(transport.TripTimeM));

            // This branch sets no mass or carry part. Its price comes from HourworkPrice below,
            // using workTariff.
            res.RateUnit = "€/h";
            res.RateValue = transport.WorkHours.Hours() + "h" + transport.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", res.RateValue);
        }


        // RC-ROUHE
        else if ((transport.TravelType & 0x40) != 0)
        {
            // weight_t already includes the guaranteed load here. The product is not rounded.
            float kt = priceList.GetRate(transport.SelectedNamedPrice, sector);
            res.RateUnit = "€/t";
            res.RateValue = weight_t + " t";
            res.TonnRate = ApeMath.round2decString(kt) + " €/t";
            res.MassPart = kt * weight_t;
            res.CarryPart = 0;

            BDPrint("RC-ROUHE", ApeMath.round2decString(res.MassPart) + " €");
            BDPrint("Taksa", res.TonnRate);
        }


        // -------------------------------------------------------------------
        // KUORMAUS / PURKU -AJO
        else if ((kty_flags == 4 || laji_flags == 2) && overridePricing)
        {
            // Both counts are differences between cumulative counters at the last stop and now.
            // The loading stop itself is subtracted from the stops, and the result is clamped so
            // it never goes below zero.
            int kone_p = transport.te.totalKonePudotukset - transport.te.lastStopKonePudotukset;
            int valilastaukset = Math.max(transport.te.totalPysahdykset - transport.te.lastStopPysahdykset - 1, 0); // Väli, lastaus-1
            res.RateUnit = "€/kpl";


            int infola = 0;

            // ---------------------------------------------------------------
            if (kone_p != 0)
            {
                // välipurku, jos kaikkia lastattuja koneita ei ole vielä pudotettu
                if (transport.te.totalKonePudotukset != transport.te.totalKoneLastaukset)
                {
                    BDPrint("Välipurku", "");
                    infola = 1;
                }
                else
                {
                    BDPrint("Loppupurku", "");
                }
            }

            // ---------------------------------------------------------------
            // Laskutuksen valmistelu.

            // KS-sopimuksella kaikki koneet lasketaan lisäkoneina
            int valilisakoneita = 0;
            int valikoneita = 0;
            // Without a KS contract, the first machine is charged at the base rate and the rest as
            // extra machines. For example, 3 drops give 1 base and 2 extra, and 0 drops give
            // nothing.
            if (transport.ChargedKSContract == false)
            {
                valilisakoneita = Math.max(kone_p - 1, 0);
                valikoneita = Math.max(kone_p - valilisakoneita, 0);
            }
            else
            {
                valilisakoneita = kone_p;
                valikoneita = 0;
            }

            // ---------------------------------------------------------------
            // Laske km-lisä maksettavien kilometrien salliman kulun ylittäviltä.

            boolean isPaluusuunta = transport.te.setIsPaluuSuunta;

            // Kilometres are charged only beyond the larger of the short-transfer limit and the
            // last stop reading. For example, a limit of 20, a stop at 5 and a total of 50 give 30
            // km.
            float npah = Math.max(SOVA_LAHISIIRTO_MAX_KM, transport.te.lastStopKilometers);

            float kmSovaMax = Math.max(transport.te.totalKilometers - npah, 0f);

            // These unit rates always use sector "KY", not the transport's own sector.
            float mk_l = (float) priceList.GetRate("sovaKplLisakone", "KY");
            float mk_1 = (float) priceList.GetRate("sovaKplKone", "KY");
            float mk_v = (float) priceList.GetRate("sovaKplVali", "KY");
            float mk_2 = (float) priceList.GetRate("sovaKplVali", "KY");

            res.CarryPart = (mk_l * valilisakoneita) + (mk_1 * valikoneita) + (mk_v * valilastaukset) + (mk_2 * infola);

            // ---------------------------------------------------------------
            // Konepudotukset
            BDPrint(valikoneita, "kpl", ApeMath.round2decString(mk_1 * valikoneita) + " €");

            // Lisäkoneet
            BDPrint("+", valilisakoneita, "kpl", ApeMath.round2decString(mk_l * valilisakoneita) + " €");

            // ---------------------------------------------------------------
            // Välilastaukset
            if (valilastaukset > 0)
                BDPrint("Välilastaus", valilastaukset, "kpl", ApeMath.round2decString(mk_v * valilastaukset) + " €");

            // ---------------------------------------------------------------
            // Välipurku
            if (infola > 0)
                BDPrint("Välipurku", infola, "kpl", ApeMath.round2decString(mk_2 * infola) + " €");

            // ---------------------------------------------------------------
            // Kilometrihinta
            if (kmSovaMax > 0f)
            {
                float kilometer_lisamaksu = 0f;

                res.RateUnit = "€/km";

                // The long-distance rate is chosen from the total kilometres, not from the charged
                // ones. The short-distance fee is rounded to two decimals. The long-distance fee
                // rounds the distance to one decimal and leaves the product unrounded.
                if (transport.te.totalKilometers < SOVA_PITKASIIRTO_MAX_KM)
                {
                    float kmhinta = 0f;

                    if (kty_flags == 4)
                        kmhinta = (float) priceList.GetRate("sovaLavettiKm", "KY");
                    else
                        kmhinta = (float) priceList.GetRate("sovaNuppiKm", "KY");
                    kilometer_lisamaksu = (float) ApeMath.round2dec(kmhinta * kmSovaMax);

                    BDPrint("KM-HINTA", ApeMath.round2decString(kilometer_lisamaksu) + " €");
                    BDPrint("Taksa", ApeMath.round2decString(kmhinta) + " €/km");
                    BDPrint("Matka", ApeMath.round1decString(kmSovaMax) + " km");
                    res.CarryPart += kilometer_lisamaksu;
                }
                else
                {
                    // ---------------------------------------------------------------
                    // Pitkä siirtomatka
                    float kmhinta = 0f;
                    if (kty_flags == 4)
                        kmhinta = (float) priceList.GetRate("sovaLavettiKm200", "KY");
                    else
                        kmhinta = (float) priceList.GetRate("sovaNuppiKm200", "KY");

                    kilometer_lisamaksu = ApeMath.round1dec(kmSovaMax) * kmhinta;

                    BDPrint("KM-HINTA", ApeMath.round2decString(kilometer_lisamaksu) + " €");
                    BDPrint("Taksa", ApeMath.round2decString(kmhinta) + " €/km");
                    BDPrint("Matka", ApeMath.round1decString(kmSovaMax) + " km");
                    res.CarryPart += kilometer_lisamaksu;
                }
            }

            // -------------------------------------------------------------------
            // LISÄTÄÄN MUKAAN KS-TUNTITYÖAIKA
            if (transport.WorkHours_secondary.TotalSeconds() > 60)
            {
                // KS work time under one minute is ignored. Type 2 is the lavetti tariff and 0 is
                // the nuppi tariff.
                int tyyppi = 0;

                if (kty_flags == 4)
                    tyyppi = 2;

                float tt_taksa = (float) priceList.GetTimeRate("sovaWorkTime", tyyppi, sector);
                float hinta = (float) (tt_taksa * transport.WorkHours_secondary.TotalHours());

                BDPrint("KSTT", ApeMath.round2decString(hinta) + " €");
                BDPrint("Taksa", ApeMath.round2decString(tt_taksa) + " €/h");
                BDPrint("Kesto", transport.WorkHours_secondary.Hours() + "h" + transport.WorkHours_secondary.Minutes() + "min");
                res.CarryPart += hinta;
            }


            // ---------------------------------------------------------------
            // Odotustaksa sova-tuntitaksan mukaan, jos hinnastossa on sellainen
            try
            {
                // Replaces the waiting tariff only when the price list has sovaWorkTime for this
                // sector. Otherwise the earlier tariff stays.
                waitTariff = (float) priceList.GetTimeRate("sovaWorkTime", 0, sector);
            }
            catch (Exception ignore) {}
        }

        // --------------------------------------------------------------------------------------
        // MURSKEET
        else if (mty_flags == 1 && !overridePricing)
        {
            // The distance is truncated to whole kilometres for the rate lookup. For example, 12.9
            // km becomes 12.
            int match5 = (int) transport.te.totalKilometers;

            if ((transport.TravelType & 0x20) != 0)
            {
                BDPrint("MURSKEAJO", "");
                // Switches to sector "MU" only for the kilometre rate lookup in this branch.
                sector = "MU";
            }

            if (!transport.HourworkOnly)
            {
                if (transportType == 3 || transportType == 5)
                {
                    // Combined runs (transportType 3 or 5) pay one flat fee, whatever the weight
                    // or distance.
                    float yhdistelma_maksu = (float) priceList.GetRate("sovaKplKone", "KY");

                    res.TonnRate = ApeMath.round2decString(yhdistelma_maksu);
                    res.CarryPart = yhdistelma_maksu;
                    BDPrint("YHDISTELMÄAJO", ApeMath.round2decString(res.CarryPart) + " €");
                    BDPrint("Massa", "1 x", "" + res.TonnRate + " €");
                }
                else
                {
                    res.RateUnit = "€/km";
                    res.RateValue = "€/t";

                    float maksu = priceList.GetKmRate(match5, transport.VehicleType, sector);

                    res.MassPart = maksu * weight_t;
                    res.TonnRate = ApeMath.round2decString(maksu) + " €/t";
                    BDPrint("AU", ApeMath.round2decString(res.MassPart) + " €");
                    BDPrint("Matka", match5 + " km");
                    BDPrint("Taksa", res.TonnRate);
                    BDPrint("Sektori", sector);
                }
            }
        }

        // This runs for every branch, with any tariff that a branch adjusted.
        res.WaitHourPrice = ApeMath.round2decString(waitTariff) + " €/h";
        res.WorkHourPrice = ApeMath.round2decString(workTariff) + " €/h";

        res.WaitingPrice = transport.WaitHours.TotalHours() * waitTariff;
        res.HourworkPrice = transport.WorkHours.TotalHours() * workTariff;

        if (res.WaitingPrice > 0)
        {
            BDPrint("ODOTUS", ApeMath.round2decString(res.WaitingPrice) + " €");
            BDPrint("Kesto", transport.WaitHours.Hours() + "h" + transport.WaitHours.Minutes() + "min");
            BDPrint("Taksa", res.WaitHourPrice);
        }

        if (res.HourworkPrice > 0)
        {
            BDPrint("TT", ApeMath.round2decString(res.HourworkPrice) + " €");
            BDPrint("Kesto", transport.WorkHours.Hours() + "h" + transport.WorkHours.Minutes() + "min");
            BDPrint("Taksa", res.WorkHourPrice);
        }


        // ---------------------------------------------------------------
        // KS-odotus
        float sec = (float) ApeMath.round2dec(transport.WaitHours_secondary.TotalHours() * waitTariff);

        if (sec > 0)
        {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(sec) + " €");
            BDPrint("Kesto", transport.WaitHours_secondary.Hours() + "h" + transport.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", res.WaitHourPrice);
            res.WaitingPrice += sec;
        }

        BDPrint("--------------", "");
        BDPrint("YHT", res.TotalPrice());

        // The text is taken before BDStart clears the builder, so the next call starts empty.
        res.FullBreakdown = bd.toString();

        BDStart();

        return res;
    }
}
