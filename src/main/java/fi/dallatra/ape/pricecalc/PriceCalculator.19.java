package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.json.JSONObject;

public class PriceCalculator
{
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    // Data

    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private float MAX_WEIGHT_NUPPI_T;
    private float MAX_WEIGHT_VAUNU_T;

    public boolean reCalculate;

    // Hinnastot

    private PriceList priceList;

    // Erittelyteksti
    private StringBuilder bd;

    public enum PricingMethod
    {
        Unused,
        Time,
        Distance
    }

    /**
     * Prices one trip into a PriceBreakdown. hasSiirto decides whether the extra-run and hour-work
     * branches or the transfer branch can match. Unless reCalculate is set, it adds trip time to
     * ti's work hours and can overwrite ti.Sector.
     */
    private PriceBreakdown getPriceTornio(TransportInfo ti, PricingMethod stdUnit, boolean hasSiirto) throws Exception
    {
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        this.BDStart();
        PriceBreakdown cpd = new PriceBreakdown();
        cpd.Json = new JSONObject();

        // This writes "TH" back into ti.Sector, so the caller's object keeps the changed sector
        // after the call.
        if (PriceHelper.IsExtraAjo2(ti.TravelType)) ti.Sector = "TH";
        String s = ti.Sector;

        // Kuorma tonneissa

        float m = (ti.CargoLeftFront+ti.CargoLeftRear) / 1000f;

        // Yölisä

        float yoLisa = 1f;
        // The percentage is turned into a factor. For example, 25 gives 1.25. It applies only from
        // 60 units of night time upward and only if the sector defines "Yolisa".
        if (priceList.NamedPriceExists("Yolisa", s) && ti.nightTime>=60f)
        {
            float pst = priceList.GetRate("Yolisa", s);
            yoLisa = 1f + pst/100f;
        }

        // Mittariajon lisä

        double meterOnOffExtraRate = 1.0D;
        // The 8.5% multiplier is applied only to per-km rates. On hourly pricing the meter extra
        // is charged instead as the flat "Tievero" amount near the end.
        if (ti.meterOnOffExtra) meterOnOffExtraRate = 1.085D;

        // Tuntityön hinta

        float rate1h = 0f;
        // The hourly rate depends on vehicle type, bed type (1 = kuupa) and, for type 2, the
        // combined max weight. Other types look for an axle-specific key first. If none exists,
        // more than 4 axles falls back to the ".4" rate and anything else to ".3".
        if (ti.VehicleType == 2)
        {
            // Combined max weight above 75.9 t selects the "_76" rates for both bed types. The
            // 67.9 t step exists only for kuupa.
            if (MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T > 75.9f)
            {
                if (ti.lavettiTyyppi == 1)
                    rate1h = priceList.GetRate("WorkTimeKuupa2_76", s);
                else
                    rate1h = priceList.GetRate("WorkTimeKantti2_76", s);
            }
            else if (ti.lavettiTyyppi == 1)
            {
                if (MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T > 67.9f) rate1h = priceList.GetRate("WorkTimeKuupa2_68", s);
                else rate1h = priceList.GetRate("WorkTimeKuupa2", s);
            }
            else
                rate1h = priceList.GetRate("WorkTimeKantti2", s);
        }
        else if (ti.VehicleType == 1)
            rate1h = priceList.GetRate("WorkTime1", s);
        else if (ti.lavettiTyyppi == 1)
            if (priceList.NamedPriceExists("WorkTimeKuupa0." + AXLE_COUNT, s))
                rate1h = priceList.GetRate("WorkTimeKuupa0." + AXLE_COUNT, s);
            else if (AXLE_COUNT > 4) rate1h = priceList.GetRate("WorkTimeKuupa0.4", s);
            else rate1h = priceList.GetRate("WorkTimeKuupa0.3", s);
        else
            if (priceList.NamedPriceExists("WorkTimeKantti0." + AXLE_COUNT, s))
                rate1h = priceList.GetRate("WorkTimeKantti0." + AXLE_COUNT, s);
            else if (AXLE_COUNT > 4) rate1h = priceList.GetRate("WorkTimeKantti0.4", s);
            else rate1h = priceList.GetRate("WorkTimeKantti0.3", s);

        // Every later use of rate1h already includes the night premium, unless the hour-work
        // branch replaces rate1h with its named price.
        rate1h *= yoLisa;

        // Tulostetaan kuorma ainoastaan, jos yli 0.1 tonnia...

        if (m>0.1f)
        {
            this.BDPrint("Kuorma", ApeMath.round2decString(m)+" tn");

            // Takuukuorma ajoneuvotyypin mukaan

            if (ti.VehicleType==2)
            {
                // The guaranteed minimum load applies only above 0.1 t. For example, 8 t with a 12
                // t minimum is billed as 12 t, while an empty load stays 0.
                m = Math.max(this.MIN_CARGO_LOAD_KASETTI_T, m);
                this.BDPrint("Takuu", ApeMath.round2decString(this.MIN_CARGO_LOAD_KASETTI_T)+" tn");
            }
            else
            {
                m = Math.max(this.MIN_CARGO_LOAD_T, m);
                this.BDPrint("Takuu", ApeMath.round2decString(this.MIN_CARGO_LOAD_T)+" tn");
            }
        }

        // Aika- ja kilometriarvot mittareista

        this.BDPrint("V\u00e4li", ((int)ti.te.lastStopKilometers)+" - "+((int)ti.te.totalKilometers));
        this.BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));

        if (ti.lavettiTyyppi == 0) this.BDPrint("Tyyppi", getCTT(ti.VehicleType)+" (kanttilava)");
        else this.BDPrint("Tyyppi", getCTT(ti.VehicleType)+" (kuupalava)");

        // Branches are tried in order and only the first match is priced. This means a combined
        // run never reaches the extra-run or hour-work branches.
        if (PriceHelper.isKmAjo(ti.TravelType))
        {
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, s))
            {
                // BREAKDOWN
                cpd.RateUnit = "\u20ac/km";

                float kmTaksaKesken = priceList.GetRate(ti.SelectedNamedPrice, s);
                // The per-km rate combines the base rate, the meter extra and the night premium.
                // For example, 2.00 × 1.085 × 1.25 ≈ 2.71 €/km.
                float kmTaksa = kmTaksaKesken * (float)meterOnOffExtraRate * yoLisa;
                cpd.MassPart = ti.Distance*kmTaksa;

                this.BDPrint("Siirtyminen", ApeMath.round2decString(kmTaksa)+" "+cpd.RateUnit);
                this.BDPrint("Hinta", ApeMath.round2decString(cpd.MassPart)+" \u20ac");
            }
        }
        else if (PriceHelper.IsYhdistelma(ti.TravelType))
        {
            // Yhdistelmä-ajossa tulee sekä siirto että massa

            this.BDPrint("", "SIIRTOAJO + MASSA");

            if (PriceHelper.IsSiirtoType1(ti.TravelType))
            {
                // Siirtoajo tyyppi 1

                this.BDPrint("", "Rakenne Oy lavetti");
                this.BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");

                cpd.RateUnit = "\u20ac/h";

                // Trip time is added only on the first calculation, so recalculating the same trip
                // does not count its minutes twice.
                if (!reCalculate)
                    ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
            else if (PriceHelper.IsSiirtoType2(ti.TravelType))
            {
                // Oma lavetti-siirtoajo tyyppi 2

                this.BDPrint("", "Oma lavetti");

                // Subtype 1 accumulates hours, and subtype 2 charges DistanceS per km. Any other
                // value adds neither.
                if (ti.te.setSiirtoSubType == 1)
                {
                    this.BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");
                    cpd.RateUnit = "\u20ac/h";

                    if (!reCalculate)
                        ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeM));
                }
                else if (ti.te.setSiirtoSubType == 2)
                {
                    this.BDPrint("LOHKO", "Km-ajo \u20ac/km");
                    cpd.RateUnit = "\u20ac/km";

                    float taksa = priceList.GetRate("SiirtoajoOmaKm", s) * yoLisa;

                    cpd.CarryPart = ti.DistanceS * taksa;

                    this.BDPrint("km \u20ac", ApeMath.round2decString(cpd.CarryPart)+" \u20ac");
                    this.BDPrint("km-taksa", ApeMath.round2decString(taksa)+" \u20ac/km");
                }
            }

            // SIIRTO-PART

            if (ti.WorkHours_secondary.TotalSeconds()>59f)
            {
                float xwt = 0;
                if (PriceHelper.IsSiirtoType1(ti.TravelType)) xwt = priceList.GetRate("SiirtoajoYIT", s) * yoLisa;
                else if (PriceHelper.IsSiirtoType2(ti.TravelType)) xwt = priceList.GetRate("SiirtoajoOma", s) * yoLisa;

                cpd.WorkHourPrice = ApeMath.round2decString(xwt)+" \u20ac/h";
                // The transfer charge is hours times the rate. For example, 1.5 h × 80 €/h = 120
                // €. It is added onto any per-km carry part already set.
                float wtp = ti.WorkHours_secondary.TotalHours() * xwt;

                this.BDPrint("TT", ApeMath.round2decString(wtp)+" \u20ac");
                this.BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
                this.BDPrint("Taksa", cpd.WorkHourPrice);

                // BREAKDOWN
                cpd.CarryPart += wtp;
                // The stored rate already includes the night premium.
                cpd.Json.put("Kstt", xwt);
            }
        }
        else if (PriceHelper.IsExtraAjo1(ti.TravelType) && !hasSiirto)
        {
            // EXTRAAJO NORMAALI KOSKA EI ole yhdistelmäajossa ja EI ole muuta siirtoa

            this.BDPrint();
            this.BDPrint("\u00d6S-AJO", "");

            cpd.RateUnit = "\u20ac/t";

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, s))
            {
                cpd.MassPart = priceList.GetRate(ti.SelectedNamedPrice, s)*m;

                this.BDPrint("Hinta", ApeMath.round2decString(cpd.MassPart)+" \u20ac");
                this.BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate(ti.SelectedNamedPrice, s))+" "+cpd.RateUnit);
            }
        }
        else if (PriceHelper.IsTuntityo(ti.TravelType) && !hasSiirto)
        {
            // TUNTITYÖ KOSKA EI ole siirtoajoa

            this.BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");

            cpd.RateUnit = "\u20ac/h";

            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, s))
            {
                rate1h = priceList.GetRate(ti.SelectedNamedPrice, s) * yoLisa;
                this.BDPrint("Muu ajo", ApeMath.round2decString(rate1h)+" "+cpd.RateUnit);
            }

            // ElijarviKaivos: tuntihinta kaksinkertaisena
            if (ti.SelectedNamedPrice!=null && ti.SelectedNamedPrice.equals("ElijarviKaivos"))
                rate1h = 2 * yoLisa * rate1h;
        }
        else if (PriceHelper.HasSiirto(ti.TravelType) && hasSiirto)
        {
            int tp = ti.te.totalKonePudotukset;
            int lp = ti.te.lastStopKonePudotukset;

            // Siirtoajo

            this.BDPrint("", "SIIRTOAJO");

            if (PriceHelper.IsSiirtoType1(ti.TravelType))
            {
                // Siirtoajo tyyppi 1

                this.BDPrint("", "Rakenne Oy lavetti");
                this.BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");

                cpd.RateUnit = "\u20ac/h";

                // The transfer run counts TripTimeS, while the combined run above counts
                // TripTimeM.
                if (!reCalculate)
                    ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
            }
            else if (PriceHelper.IsSiirtoType2(ti.TravelType))
            {
                // Oma lavetti-siirtoajo tyyppi 2

                this.BDPrint("", "Oma lavetti");

                if (ti.te.setSiirtoSubType == 1)
                {
                    this.BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");
                    cpd.RateUnit = "\u20ac/h";

                    if (!reCalculate)
                        ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
                }
                else if (ti.te.setSiirtoSubType == 2)
                {
                    this.BDPrint("LOHKO", "Km-ajo \u20ac/km");
                    cpd.RateUnit = "\u20ac/km";

                    float taksa = priceList.GetRate("SiirtoajoOmaKm", s) * yoLisa;
                    cpd.CarryPart = ti.DistanceS * taksa;

                    this.BDPrint("km \u20ac", ApeMath.round2decString(cpd.CarryPart)+" \u20ac");
                    this.BDPrint("km-taksa", ApeMath.round2decString(taksa)+" \u20ac/km");
                }
            }

            // SIIRTO-PART
            if (ti.WorkHours_secondary.TotalSeconds()>59f)
            {
                float xwt = 0;
                if (PriceHelper.IsSiirtoType1(ti.TravelType))
                {
                    xwt = priceList.GetRate("SiirtoajoYIT", s);
                    xwt *= yoLisa;
                }
                else if (PriceHelper.IsSiirtoType2(ti.TravelType))
                {
                    xwt = priceList.GetRate("SiirtoajoOma", s);
                    xwt *= yoLisa;
                }

                cpd.WorkHourPrice = ApeMath.round2decString(xwt)+" \u20ac/h";
                float wtp = ti.WorkHours_secondary.TotalHours() * xwt;

                this.BDPrint("TT", ApeMath.round2decString(wtp)+" \u20ac");
                this.BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
                this.BDPrint("Taksa", cpd.WorkHourPrice);

                // BREAKDOWN
                cpd.CarryPart += wtp;
                cpd.Json.put("Kstt", xwt);
            }
        }
        else if (ti.HourworkOnly)
        {
            cpd.RateUnit = "\u20ac/h";
            // No amount is set here. The price comes from the work-hours block below, using the
            // vehicle-based rate1h.
            cpd.RateValue = "TT";

            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
        }
        else	// Hinnoitellaan km-etäisyyden mukaan
        {
            // The cast truncates the distance, so 12.9 km looks up the 12 km table row.
            int roundedKm = (int)ti.Distance;

            cpd.RateUnit = "\u20ac/t";
            cpd.RateValue = roundedKm+" km";

            // Bit 0x20 of the travel type prices against the "MU" sector's km table instead of the
            // trip's own sector.
            if ((ti.TravelType & 0x20)!=0)
            {
                float kmTaksa = priceList.GetKmRate(roundedKm, ti.VehicleType, "MU")*(float)meterOnOffExtraRate*yoLisa;
                // The price is the per-tonne rate times the tonnes after the minimum guarantee.
                // For example, 3.20 €/t × 12 t = 38.40 €.
                cpd.MassPart = kmTaksa*m;

                cpd.TonnRate = ApeMath.round2decString(kmTaksa)+" \u20ac/t";

                this.BDPrint("Murskeenajo", ApeMath.round2decString(cpd.MassPart)+" \u20ac");
                this.BDPrint("Matka", roundedKm+" km");
                this.BDPrint("Massa", ApeMath.round2decString(m)+" t");
                this.BDPrint("Taksa", cpd.TonnRate);

                // BREAKDOWN
                cpd.Json.put("Au", kmTaksa);
            }
            else
            {
                float kmTaksa = priceList.GetKmRate(roundedKm, ti.VehicleType, s)*(float)meterOnOffExtraRate*yoLisa;
                cpd.MassPart = kmTaksa*m;

                cpd.TonnRate = ApeMath.round2decString(kmTaksa)+" \u20ac/t";

                this.BDPrint("Massanajo", ApeMath.round2decString(cpd.MassPart)+" \u20ac");
                this.BDPrint("Matka", roundedKm+" km");
                this.BDPrint("Massa", ApeMath.round2decString(m)+" t");
                this.BDPrint("Taksa", cpd.TonnRate);

                // BREAKDOWN
                cpd.Json.put("Au", kmTaksa);
            }
        }

        // Pyydettyjen tuntien tai kilometrien lisääminen

        if (ti.ExtraHourworkMinutes!=0)
        {
            this.BDPrint();
            // Requested extra minutes are only printed here and never added to a price field in
            // this method. For example, 30 min at 60 €/h prints 30.00 €.
            this.BDPrint("TT pyydetty lis\u00e4", ApeMath.round2decString(ti.ExtraHourworkMinutes*rate1h/60f)+" \u20ac");
            this.BDPrint("Kesto", ti.ExtraHourworkMinutes+" min");
        }
        if (ti.ExtraKilometers!=0)
        {
            this.BDPrint();
            this.BDPrint("Km pyydetty lis\u00e4", ti.ExtraKilometers+" km");
        }

        // Hour work is priced only from one full minute upward. Shorter totals give no hourly
        // price.
        if (ti.WorkHours.TotalSeconds()>=60f)
        {
            cpd.WorkHourPrice = ApeMath.round2decString(rate1h*1f)+" \u20ac/h";
            cpd.HourworkPrice = ti.WorkHours.TotalHours()*rate1h*1f;

            if (cpd.HourworkPrice>0)
            {
                this.BDPrint("TT", ApeMath.round2decString(cpd.HourworkPrice)+" \u20ac");
                this.BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
                this.BDPrint("Taksa", cpd.WorkHourPrice);
            }
        }

        // Ruotsilisä et. mittarin pysäyttäminen 8,5%

        if (ti.meterOnOffExtra)
        {
            if (cpd.RateUnit.equals("\u20ac/h"))
            {
                // The flag keeps the flat fee from being charged again on a trip already billed
                // for it.
                if (!ti.meterOnOffExtraCharged)
                {
                    this.BDPrint("Ruotsilis\u00e4", priceList.GetRate("Tievero", s) + "\u20ac");
                    cpd.HourworkPrice += priceList.GetRate("Tievero", s);
                }
                else this.BDPrint("Ruotsilis\u00e4", "Maksettu aiemmin");
            }
            else this.BDPrint("Ruotsilis\u00e4", "+8,5% urakkaan");
        }

        // Yölisä

        if (ti.nightTime>=60f && priceList.NamedPriceExists("Yolisa", s))
            this.BDPrint("Y\u00f6lis\u00e4", priceList.GetRate("Yolisa", s)+"%");

        cpd.FullBreakdown = bd.toString();

        this.BDStart();
        return cpd;
    }

}
