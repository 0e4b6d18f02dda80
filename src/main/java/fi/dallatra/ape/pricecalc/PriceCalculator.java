package fi.dallatra.ape.pricecalc;

import fi.dallatra.ape.util.ApeFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Builds a PriceBreakdown for one transport leg, with one method per regional price scheme. Each
 * method also writes a readable line-by-line breakdown into bd and copies it to FullBreakdown.
 */
public class PriceCalculator {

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

    final String PRICECALC_VERSION_STRING = "v3.0";

    private static PriceCalculator instance;

    /**
     * SimpleDateFormat is not thread-safe. This calculator's instance must not be used from
     * several threads at once.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    final float SJK_PALUUKUORMA_KERROIN = 0.5f;
    final float SJK_LAHISIIRTO_MAX_KM = 15.0f;

    private float YHD_SIIRTOAJO_OSUUS = 0.2f;

    private final String MURSKEAJO_SEKTORI = "KY";
    private float MURSKEAJO_ALENNUS = 0.2f;

    private float PALUUKUORMA_KERROIN = 0.8f;

    private float SOVA_LAHISIIRTO_MAX_KM = 30;
    private float SOVA_PITKASIIRTO_MAX_KM = 200;

    private int AXLE_COUNT = 3;
    private int AXLE_COUNT_COMBINATION = 7;

    // Minimum billed cargo loads in tonnes
    private float MIN_CARGO_LOAD_T = 18f;
    private float MIN_CARGO_LOAD_KASETTI_T = 36f;

    private float MAX_WEIGHT_NUPPI_T = 20.0f;
    private float MAX_WEIGHT_VAUNU_T = 44.0f;

	private static final String HOUR_WORK_4CART2_STRING = "HourWork4Cart2";

	private static final String HOUR_WORK_7Round_STRING = "HourWork7Round";

	private static final String HOUR_WORK_6ROUND_STRING = "HourWork6Round";

    /**
     * When false, the pricing methods add trip time into ti.WorkHours (and sometimes
     * WorkHours_secondary). A second pricing pass over the same TransportInfo must set this true,
     * or the trip time is counted twice.
     */
    public boolean reCalculate = false;

    /**
     * Read once at construction from the JVM default locale. A later change to the default locale
     * does not affect this calculator.
     */
    private String languageCode = Locale.getDefault().getLanguage();

    private PriceList priceList = null;
    /**
     * Left column is right-aligned to 16 characters, right column left-aligned to 16, ending with
     * the platform line separator. Longer text is not cut and pushes the columns out of line.
     */
    String FORMAT_LR = "%16s %-16s%n";

    HashMap<String, String> stringsEn = new HashMap<>();

    private boolean in_YhdistelmaLisa = false;
    public final int CARRYSUBTYPE_NUPPI_JKL = 1;
    public final int CARRYSUBTYPE_VAUNU_JKL = 2;
    public final int CARRYSUBTYPE_YHDISTELMA_JKL = 3;

    private Logger log = LogManager.getLogger("PriceCalc");


    private int priceCalcRoutine;

    /**
     * Shared text buffer for the breakdown. BDStart is called at the start and end of every
     * pricing method, so each call begins with an empty buffer.
     */
    private StringBuilder bd;

    public PriceCalculator(int priceCalcRoutine) {
        this.priceCalcRoutine = priceCalcRoutine;
        bd = null;
        log.info("PriceCalculator initialized: " + priceCalcRoutine);
        // The most recently constructed calculator replaces any earlier one as the shared instance
        // returned by getInstance(), and so also supplies the price list used by
        // handleMeterToggleExtra().
        instance = this;
        setupLocalizedStrings();
    }

    @Override
    public String toString() {
        return String.format("Axles: %d\nMinCargoLoad nup: %f\nMinCargoLoad kas: %f\nMax weight nup: %f\nMax weight kas: %f\nMurskeajo alennus: %f\n",
                AXLE_COUNT, MIN_CARGO_LOAD_T, MIN_CARGO_LOAD_KASETTI_T, MAX_WEIGHT_NUPPI_T, MAX_WEIGHT_VAUNU_T, MURSKEAJO_ALENNUS);
    }

    /**
     * 0 gives "Nuppi", 1 gives "Rekka", and every other value gives "Kasetti", so "ERROR" is never
     * returned. Each language switch has only a default branch, so the text is the same in every
     * language.
     */
    private String getCTT(int ctt) {
        String r = "ERROR";
        switch (ctt) {
            case 0:
                switch (languageCode) {
                    default:
                        r = "Nuppi";
                        break;
                }
                break;

            case 1:
                switch (languageCode) {
                    default:
                        r = "Rekka";
                        break;
                }
                break;

            default:
                switch (languageCode) {
                    default:
                        r = "Kasetti";
                        break;
                }
        }
        return r;
    }


    public void setIn_YhdistelmaLisa(boolean in_YhdistelmaLisa) {
        this.in_YhdistelmaLisa = in_YhdistelmaLisa;
    }

    public int getPriceCalcRoutine() {
        return priceCalcRoutine;
    }

    /**
     * Throws until a calculator has been constructed at least once.
     */
    public static PriceCalculator getInstance() throws Exception {
        if(null == instance)
            throw new Exception("PriceCalculator not instantiated! Please use the following: new PriceCalculator(type)");

        return instance;
    }

    /**
     * Changes only which routine later getPrice calls dispatch to. Parameters, the price list and
     * reCalculate are kept.
     */
    public void ChangePriceCalcType(int priceCalcRoutine) {

        this.priceCalcRoutine = priceCalcRoutine;
    }

    /**
     * Weights arrive in grams and are stored in tonnes. For example, 18000 becomes 18.0 and 44000
     * becomes 44.0.
     */
    public void SetParameters( int MinCargoLoadGrams, int axleCountGeneral, int MinCasetteLoadGrams,
                               int weightMaxGrams, int weightMaxGramsVaunu, int axleCountCombination ) {
        this.AXLE_COUNT = axleCountGeneral;
        this.AXLE_COUNT_COMBINATION = axleCountCombination;

        this.MIN_CARGO_LOAD_T = MinCargoLoadGrams / 1000f;
        this.MIN_CARGO_LOAD_KASETTI_T = MinCasetteLoadGrams / 1000f;

        this.MAX_WEIGHT_NUPPI_T = weightMaxGrams / 1000f;
        this.MAX_WEIGHT_VAUNU_T = weightMaxGramsVaunu / 1000f;
    }

    public void SetMurskeAlennus(float alennus) {
        this.MURSKEAJO_ALENNUS = alennus;
    }

    /**
     * bd is null until this runs, so every BDPrint overload must come after BDStart(). Calling it
     * again discards the earlier text.
     */
    private void BDStart() {
        bd = new StringBuilder();
    }
    /**
     * Appends a bare "\n", not the platform separator that FORMAT_LR writes.
     */
    private void BDPrint() {
        bd.append("\n");
    }
    /**
     * Translation happens only when the language is "en". The lookup uses the object itself, so
     * only String labels or values can match a key. A Float value is printed as String.valueOf
     * gives it.
     */
    private void BDPrint(Object label, Object value) {
        String labelStr = String.valueOf(label);
        String valueStr = String.valueOf(value);
        switch(languageCode) {
            default: break;
            case "en":
                if(stringsEn.containsKey(label))
                    labelStr = stringsEn.get(label);
                if(stringsEn.containsKey(value))
                    valueStr = stringsEn.get(value);
                break;
        }

        bd.append(String.format(FORMAT_LR, labelStr, valueStr));
    }
    private void BDPrint(Object label, Object value, Object value2) {
        String labelStr = String.valueOf(label);
        String value1Str = String.valueOf(value);
        String value2Str = String.valueOf(value2);

        switch(languageCode) {
            default: break;
            case "en":
                if(stringsEn.containsKey(label))
                    labelStr = stringsEn.get(label);
                if(stringsEn.containsKey(value))
                    value1Str = stringsEn.get(value);
                if(stringsEn.containsKey(value2))
                    value2Str = stringsEn.get(value2);
                break;
        }

        bd.append(String.format(FORMAT_LR, labelStr + " " + value1Str, value2Str));
    }
    /**
     * This form never translates. Label and first value are joined without a space.
     */
    private void BDPrint(Object label, Object value1, Object text1, Object value2) {
        bd.append(String.format(FORMAT_LR, "" + label + value1 + " " + text1, String.valueOf(value2)));
    }

    /**
     * The routine number picks the regional calculation. Routines 1 and 20, 2 and 29, and 8 and 12
     * share a method. Routines 7, 9, 10 and 11 share getPriceLahti and differ only by the code
     * passed in. An unknown routine returns an empty PriceBreakdown rather than throwing.
     */
    public PriceBreakdown getPrice(TransportInfo ti, PricingMethod timeOrDistance, boolean allowWaitTimeCharges)
            throws Exception {
        switch(priceCalcRoutine) {
            case 0:
                return getPriceUusimaa(ti, timeOrDistance, allowWaitTimeCharges);
            case 1:
                return getPriceSjk(ti, timeOrDistance, allowWaitTimeCharges);
            case 20:
                return getPriceSjk(ti, timeOrDistance, allowWaitTimeCharges);
            case 2:
                return getPriceSova(ti, timeOrDistance, allowWaitTimeCharges);
            case 29:
                return getPriceSova(ti, timeOrDistance, allowWaitTimeCharges);
            case 3:
                return getPriceTku(ti, timeOrDistance, allowWaitTimeCharges);
            case 4:
                return getPriceLpr(ti, timeOrDistance, allowWaitTimeCharges);
            case 5:
                return getPriceTreKTK(ti, timeOrDistance, allowWaitTimeCharges);
            case 6:
                return getPriceKuopio(ti, timeOrDistance, allowWaitTimeCharges);
            case 7:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "TT");
            case 8:
                return getPriceKouvola(ti, timeOrDistance, allowWaitTimeCharges);
            case 9:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "KTi");
            case 10:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "LTi");
            case 11:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "Sor");
            case 12:
                return getPriceKouvola(ti, timeOrDistance, allowWaitTimeCharges);
            case 13:
                return getPriceJkl(ti, timeOrDistance, allowWaitTimeCharges);
            case 14:
                return getPriceJoensuu(ti, timeOrDistance, allowWaitTimeCharges);
            case 15:
                return getPricePori(ti, timeOrDistance, allowWaitTimeCharges);
            case 16:
                return getPriceREM(ti, timeOrDistance, allowWaitTimeCharges);
            case 17:
                return getPriceKokkola(ti, timeOrDistance, allowWaitTimeCharges);
            case 18:
                return getPriceHml(ti, timeOrDistance, allowWaitTimeCharges);
            case 19:
                return getPriceELYHimmi(ti, timeOrDistance, allowWaitTimeCharges);
            case 21:
                return getPriceRaaheYlivieska(ti, timeOrDistance, allowWaitTimeCharges);
            case 22:
                return getPriceMikkeli(ti, timeOrDistance, allowWaitTimeCharges);
            case 23:
                return getPriceSweden(ti, timeOrDistance, allowWaitTimeCharges);
            case 24:
                return getPriceTornio(ti, timeOrDistance, allowWaitTimeCharges);
            case 25:
                return getPriceElyEtela(ti, timeOrDistance, allowWaitTimeCharges);
            case 26:
                return getPriceJutland(ti, timeOrDistance, allowWaitTimeCharges);
            case 27:
                return getPriceSavonlinna(ti, timeOrDistance, allowWaitTimeCharges);
            case 28:
                return getPriceSealand(ti, timeOrDistance, allowWaitTimeCharges);
            case 30:
                return getPricePoriMakivaara(ti, timeOrDistance, allowWaitTimeCharges);
            case 31:
                return getPriceElyPohjoinen(ti, timeOrDistance, allowWaitTimeCharges);
            case 32:
                return getPriceKuljetusPolar(ti, timeOrDistance, allowWaitTimeCharges);
            case 33:
                return getPriceKainuunSora(ti, timeOrDistance, allowWaitTimeCharges);
            default:
                return new PriceBreakdown();
        }
    }
    /**
     * Unlike the three-argument overload, this stores reCalculate in the field, so the value stays
     * in effect for later calls of either overload. It also dispatches routine 5 to getPriceTre,
     * 26 to getPriceJutlandServer and 28 to getPriceSealandServer, where the other overload uses
     * getPriceTreKTK, getPriceJutland and getPriceSealand.
     */
    public PriceBreakdown getPrice(TransportInfo ti, PricingMethod timeOrDistance, boolean allowWaitTimeCharges,
                                   boolean reCalculate) throws Exception {

        this.reCalculate = reCalculate;

        switch(priceCalcRoutine) {
            case 0:
                return getPriceUusimaa(ti, timeOrDistance, allowWaitTimeCharges);
            case 1:
                return getPriceSjk(ti, timeOrDistance, allowWaitTimeCharges);
            case 20:
                return getPriceSjk(ti, timeOrDistance, allowWaitTimeCharges);
            case 2:
                return getPriceSova(ti, timeOrDistance, allowWaitTimeCharges);
            case 29:
                return getPriceSova(ti, timeOrDistance, allowWaitTimeCharges);
            case 3:
                return getPriceTku(ti, timeOrDistance, allowWaitTimeCharges);
            case 4:
                return getPriceLpr(ti, timeOrDistance, allowWaitTimeCharges);
            case 5:
                return getPriceTre(ti, timeOrDistance, allowWaitTimeCharges);
            case 6:
                return getPriceKuopio(ti, timeOrDistance, allowWaitTimeCharges);
            case 7:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "TT");
            case 8:
                return getPriceKouvola(ti, timeOrDistance, allowWaitTimeCharges);
            case 9:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "KTi");
            case 10:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "LTi");
            case 11:
                return getPriceLahti(ti, timeOrDistance, allowWaitTimeCharges, "Sor");
            case 12:
                return getPriceKouvola(ti, timeOrDistance, allowWaitTimeCharges);
            case 13:
                return getPriceJkl(ti, timeOrDistance, allowWaitTimeCharges);
            case 14:
                return getPriceJoensuu(ti, timeOrDistance, allowWaitTimeCharges);
            case 15:
                return getPricePori(ti, timeOrDistance, allowWaitTimeCharges);
            case 16:
                return getPriceREM(ti, timeOrDistance, allowWaitTimeCharges);
            case 17:
                return getPriceKokkola(ti, timeOrDistance, allowWaitTimeCharges);
            case 18:
                return getPriceHml(ti, timeOrDistance, allowWaitTimeCharges);
            case 19:
                return getPriceELYHimmi(ti, timeOrDistance, allowWaitTimeCharges);
            case 21:
                return getPriceRaaheYlivieska(ti, timeOrDistance, allowWaitTimeCharges);
            case 22:
                return getPriceMikkeli(ti, timeOrDistance, allowWaitTimeCharges);
            case 23:
                return getPriceSweden(ti, timeOrDistance, allowWaitTimeCharges);
            case 24:
                return getPriceTornio(ti, timeOrDistance, allowWaitTimeCharges);
            case 25:
                return getPriceElyEtela(ti, timeOrDistance, allowWaitTimeCharges);
            case 26:
                return getPriceJutlandServer(ti, timeOrDistance, allowWaitTimeCharges);
            case 27:
                return getPriceSavonlinna(ti, timeOrDistance, allowWaitTimeCharges);
            case 28:
                return getPriceSealandServer(ti, timeOrDistance, allowWaitTimeCharges);
            case 30:
                return getPricePoriMakivaara(ti, timeOrDistance, allowWaitTimeCharges);
            case 31:
                return getPriceElyPohjoinen(ti, timeOrDistance, allowWaitTimeCharges);
            case 32:
                return getPriceKuljetusPolar(ti, timeOrDistance, allowWaitTimeCharges);
            case 33:
                return getPriceKainuunSora(ti, timeOrDistance, allowWaitTimeCharges);
            default:
                return new PriceBreakdown();
        }
    }


    /**
     * Only routine 17 picks an extra. Every other routine returns null. The iterator is built
     * before the routine check, so loadPrices() must already have been called on the shared
     * instance, even for routines that pick nothing.
     */
    public PriceList.ExtraPriceEntry handleMeterToggleExtra(TransportInfo ti) throws Exception {
        PriceList.ExtraPriceEntry ep = null;
        Iterator<PriceList.ExtraPriceEntry> it =  PriceCalculator.getInstance().PriceList().GetExtras().iterator();

        switch(priceCalcRoutine) {
            default:
                break;

            case 17:
                // Below 15 the time entry is used, otherwise the distance entry. If the matching
                // ExtraField is not in the list, ep stays null and setting AddedCount throws
                // NullPointerException.
                if(ti.te.meterToggleKm < 15.0f) {
                    while(it.hasNext()) {
                        PriceList.ExtraPriceEntry candidate = it.next();
                        if(candidate.ExtraField.equals("MeterToggleTime")) {
                            ep = candidate;
                            break;
                        }
                    }
                    // The cast applies before the division, so this is integer division on the
                    // truncated value: 150.7 becomes 150, and 150 / 60 gives 2.
                    ep.AddedCount = (int)ti.te.meterToggleTime / 60;
                }
                else {
                    while(it.hasNext()) {
                        PriceList.ExtraPriceEntry candidate = it.next();
                        if(candidate.ExtraField.equals("MeterToggleKm")) {
                            ep = candidate;
                            break;
                        }
                    }
                    ep.AddedCount = (int)ti.te.meterToggleKm;
                }
                break;
        }
        return ep;
    }

    public void loadPrices(PriceList pl) {
        this.priceList = pl;
    }
    public PriceList PriceList() {
        return this.priceList;
    }

    /**
     * Calculates the Uusimaa price breakdown for the given transport.
     * The printed breakdown is collected into {@link PriceBreakdown#FullBreakdown}.
     */

    private PriceBreakdown getPriceUusimaa(TransportInfo te, PricingMethod pricingMethod, boolean contractPrice)
            throws Exception {

        // No price can be computed without a loaded price list.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        // Clears any text left from an earlier call before printing starts.
        BDStart();

        PriceBreakdown result = new PriceBreakdown();

        String sector = te.Sector;

        // Converts kilograms to tons. For example, 3000 kg + 4500 kg gives 7.5 t.
        float massInTons = (te.CargoLeftFront + te.CargoLeftRear) / 1000.0f;

        BDPrint("Kok m.", (int) te.te.totalKilometers + " km");
        BDPrint("Aika", SDF_TIME.format(te.te.lastStopTime) + "-" + SDF_TIME.format(te.EndTime));
        BDPrint("Auto", getCTT(te.VehicleType));

        float paluukuorma_kerroin;

        // Bit 8 marks a return load. Without it the multiplier is 1, which leaves prices
        // unchanged.
        if ((te.TravelType & 8) != 0)
            paluukuorma_kerroin = PALUUKUORMA_KERROIN;
        else
            paluukuorma_kerroin = 1.0f;

        // The guaranteed minimum applies only to loads over 0.1 t, so an empty or near-empty trip
        // is not raised to the minimum. For example, if the minimum were 10 t, a 6.5 t load would
        // be priced as 10 t.
        if (massInTons > 0.1f) {
            BDPrint("Kuorma", massInTons + " tn");
            if (te.VehicleType == 2) {
                massInTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, massInTons);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
            }
            else {
                massInTons = Math.max(MIN_CARGO_LOAD_T, massInTons);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
            }
        }

        float priceMassOrHour = 0;
        float priceWaitHour = 0;
        float priceWorkHour = 0;
        float priceContractHour = 0;
        // hourly rate used for the requested extra work minutes
        float priceExtraHour;
        // km rate used for the requested extra kilometers
        float priceCarryKm = 0;

        if (te.VehicleType == 0) {
            // For example, with AXLE_COUNT 4 the name becomes "WorkTime0.4".
            String nWorkTime = "WorkTime" + te.VehicleType + "." + AXLE_COUNT;
            String nWaitTime = "WaitTime" + te.VehicleType + "." + AXLE_COUNT;

            BDPrint("Akselit", AXLE_COUNT);

            priceWorkHour = priceList.NamedPriceExists(nWorkTime, sector)
                    ? priceList.GetRate(nWorkTime, sector)
                    : 0;
            priceWaitHour = priceList.NamedPriceExists(nWaitTime, sector)
                    ? priceList.GetRate(nWaitTime, sector)
                    : 0;

            // Axle counts below 5 use the 3–4 axle contract rate, and 5 or more use the 5-axle
            // rate.
            if (AXLE_COUNT < 5) {
                priceContractHour = priceList.NamedPriceExists("Urakka34AksUusimaa", sector)
                        ? priceList.GetRate("Urakka34AksUusimaa", sector)
                        : 0;
            }
            else {
                priceContractHour = priceList.NamedPriceExists("Urakka5AksUusimaa", sector)
                        ? priceList.GetRate("Urakka5AksUusimaa", sector)
                        : 0;
            }

        }
        else if (te.VehicleType == 1) {
            String nWorkTime = "WorkTime1";
            String nWaitTime = "WaitTime1";

            priceWaitHour = priceList.NamedPriceExists(nWaitTime, sector) ? priceList.GetRate(nWaitTime, sector) : 0;
            priceWorkHour = priceList.NamedPriceExists(nWorkTime, sector) ? priceList.GetRate(nWorkTime, sector) : 0;

            priceContractHour = priceList.NamedPriceExists("UrakkaPPUusimaa", sector)
                    ? priceList.GetRate("UrakkaPPUusimaa", sector)
                    : 0;
        }
        else if (te.VehicleType == 2) {
            // An AXLE_COUNT_COMBINATION of 9 selects the WorkTime3 rate.
            String nWorkTime = ((AXLE_COUNT_COMBINATION == 9) ? "WorkTime3" : "WorkTime2");
            String nWaitTime = "WaitTime2";

            priceWaitHour = priceList.NamedPriceExists(nWaitTime, sector) ? priceList.GetRate(nWaitTime, sector) : 0;
            priceWorkHour = priceList.NamedPriceExists(nWorkTime, sector) ? priceList.GetRate(nWorkTime, sector) : 0;

            priceContractHour = priceList.NamedPriceExists("UrakkaKasettiUusimaa", sector)
                    ? priceList.GetRate("UrakkaKasettiUusimaa", sector)
                    : 0;
        }

        // Keeps only bits 1, 2 and 4 of TravelType, so the value is 0 to 7. A value of 3 means
        // bits 1 and 2, and 5 means bits 1 and 4. These two values select the combination branch
        // below.
        int travelMethod = (te.TravelType & 4) + (te.TravelType & 2) + (te.TravelType & 1);
        int workMethod = (te.TravelType & 0x80);

        // The branches are tested in this order and only the first match prices the trip. A
        // TravelType with 0x80 set is priced by the hour even if 0x40, the km-ajo test or the
        // carry bits also match.
        if (workMethod == 0x80) {

            result.RateUnit = "€/h";

            if (!this.reCalculate) {
                // driving time is added to the work hours only on the first calculation
                te.WorkHours = te.WorkHours.Add(TimeSpan.FromSeconds(te.TripTimeM));
            }

            // The selected named price replaces the vehicle's work rate only when it exists.
            if (priceList.NamedPriceExists(te.SelectedNamedPrice, sector)) {
                priceWorkHour = priceList.GetRate(te.SelectedNamedPrice, sector);
                BDPrint("MUUT TUNTITYÖT", ApeMath.round2decString(priceWorkHour) + " " + result.RateUnit);
            }

            priceExtraHour = priceWorkHour;
        }
        else if ((te.TravelType & 0x40) == 0x40) {
            // Unlike the other branches, a missing named price is an error here instead of a zero
            // rate.
            if (!priceList.NamedPriceExists(te.SelectedNamedPrice, sector)) {
                throw new PresetNotFoundException("Pettuajo preset not found: " + te.SelectedNamedPrice);
            }

            float priceMass = priceList.GetRate(te.SelectedNamedPrice, sector);
            result.RateUnit = "€/t";
            result.RateValue = massInTons + " t";
            result.TonnRate = ApeMath.round2decString(priceMass) + " €/t";
            result.MassPart = priceMass * massInTons * paluukuorma_kerroin;
            result.CarryPart = 0;
            BDPrint("RC-ROUHE", result.TonnRate, result.MassPart() + " €");

            priceExtraHour = priceWorkHour;
        }
        else if (PriceHelper.isKmAjo(te.TravelType)) {
            // If the named price is missing, this branch sets neither MassPart nor RateUnit.
            if (priceList.NamedPriceExists(te.SelectedNamedPrice, sector)) {

                result.RateUnit = "€/km";
                priceMassOrHour = priceList.GetRate(te.SelectedNamedPrice, sector);
                result.MassPart = te.Distance * priceMassOrHour;
                BDPrint("Km-ajo", ApeMath.round2decString(priceMassOrHour) + " " + result.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(result.MassPart) + " €");
            }

            priceExtraHour = priceWorkHour;
        }
        else if ((travelMethod == 3) || (travelMethod == 5)) {

            TimeSpan tripTimeOutbound = TimeSpan.FromSeconds(te.TripTimeS);
            // The distance is truncated, so 12.9 km is priced as 12 km.
            int distance = (int) te.Distance;

            if (!te.HourworkOnly) {
                float priceTon = priceList.GetKmRate(distance, te.VehicleType, sector);

                result.RateUnit = "€/km";
                result.RateValue = distance + " km";
                result.TonnRate = ApeMath.round2decString(priceTon) + " €/t";

                // With a contract price, MassPart is not set here, and the carry share is charged
                // only when ChargedKSContract is false.
                if (!contractPrice) {
                    result.MassPart = (priceTon * massInTons) * paluukuorma_kerroin;
                    BDPrint("AKS", result.MassPart() + " €");
                    BDPrint("Matka", result.RateValue);
                    BDPrint("Taksa", result.TonnRate);

                    // The carry part is a share of the mass price. For example, 5 €/t × 20 t = 100
                    // €, and a share of 0.3 gives 30 €.
                    if (in_YhdistelmaLisa) {
                        result.CarryPart = (priceTon * massInTons) * YHD_SIIRTOAJO_OSUUS;
                        BDPrint("AKS", (YHD_SIIRTOAJO_OSUUS * 100f) + "%", result.CarryPart() + " €");
                        BDPrint("Matka", result.RateValue);
                        BDPrint("Taksa", result.TonnRate);
                    }
                }
                else {

                    if (!te.ChargedKSContract) {
                        result.CarryPart = (priceTon * massInTons) * YHD_SIIRTOAJO_OSUUS;
                        BDPrint("AKS", (YHD_SIIRTOAJO_OSUUS * 100f) + "%", result.CarryPart() + " €");
                        BDPrint("Matka", result.RateValue);
                        BDPrint("Taksa", result.TonnRate);
                    }
                }
            }
            else {
                // Bit 4 takes precedence over bit 2 when both are set.
                if ((te.TravelType & 4) != 0) {
                    priceMassOrHour = priceList.GetRate("YhdLMK", sector);
                }
                else if ((te.TravelType & 2) != 0) {
                    priceMassOrHour = priceList.GetRate("YhdOma", sector);
                } else
                    priceMassOrHour = 0;

                // hourly carry price is paid only for the outbound trip time
                result.RateUnit = "€/h";
                result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";

                // Hours() and Minutes() are used only for display. The price uses TotalHours(),
                // for example 1 h 30 min is 1.5 h.
                result.RateValue = tripTimeOutbound.Hours() + "h " + tripTimeOutbound.Minutes() + "min";
                result.MassPart = 0;
                result.CarryPart = tripTimeOutbound.TotalHours() * priceMassOrHour;
                BDPrint("AKS", result.CarryPart() + " €");
                BDPrint("Aika", result.RateValue);
                BDPrint("Taksa", result.CarryHourPrice);
            }

            //-------------------------------------------------------------------
            // YHDISTELMÄ LISÄAJO

            if ((te.TravelType & 4) != 0)
                priceMassOrHour = priceList.GetRate("YhdLMK", sector);
            else if ((te.TravelType & 2) != 0)
                priceMassOrHour = priceList.GetRate("YhdOma", sector);
            else
                priceMassOrHour = 0;

            result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";
            // For example, 1.5 h × 80 €/h = 120 €.
            result.CarryHour2Price = te.WorkHours_secondary.TotalHours() * priceMassOrHour;
            // Adds to the CarryPart set above. In the contract-price path with ChargedKSContract
            // set, CarryPart is not assigned in this branch, so only the secondary hours are added
            // here.
            result.CarryPart += result.CarryHour2Price;
            if (result.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2decString(result.CarryHour2Price) + " €");
                BDPrint("Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", result.CarryHourPrice);
            }

            // Requested extra work minutes on combination trips use the combination hourly rate,
            // not the work rate.
            priceExtraHour = priceMassOrHour;
        }
        else if ((te.TravelType & 4) == 4 || (te.TravelType & 2) == 2) {

            float erikoisAjoLisaKerroin = 1.0f;

            if (te.te.setIsErikoisAjo) {
                // For example, 100 €/h becomes 115 €/h. The multiplier also applies to the
                // combination rate below.
                erikoisAjoLisaKerroin = 1.15f;
                BDPrint("KONELAVAEXTRA", "+15%");
            }

            TimeSpan tripTimeOutbound = TimeSpan.FromSeconds(te.TripTimeS);

            if (te.CarryTripIsTimeBased) {
                if ((te.TravelType & 4) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoLMK", sector) * erikoisAjoLisaKerroin;
                else if ((te.TravelType & 2) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoOma", sector) * erikoisAjoLisaKerroin;
                else
                    priceMassOrHour = 0;

                // hourly carry price is paid only for the outbound trip time
                result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";
                result.RateUnit = "€/h";
                result.RateValue = tripTimeOutbound.Hours() + "h " + tripTimeOutbound.Minutes() + "min";
                result.CarryPart = tripTimeOutbound.TotalHours() * priceMassOrHour;
                result.MassPart = 0;

                BDPrint("SIIRTOAJO", result.CarryPart() + " €");
                BDPrint("Kesto", result.RateValue);
                BDPrint("Taksa", result.CarryHourPrice);
            }
            else {
                // km-based carry price is paid only for the outbound distance
                float distance = te.DistanceS;

                if ((te.TravelType & 4) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoLMK_Km", sector) * erikoisAjoLisaKerroin;
                else if ((te.TravelType & 2) != 0)
                    priceMassOrHour = priceList.GetRate("SiirtoajoOma_Km", sector) * erikoisAjoLisaKerroin;
                else
                    priceMassOrHour = 0;

                // This is set only for km-based carry trips. It is the only source of the rate
                // printed for requested extra kilometers.
                priceCarryKm = priceMassOrHour;

                result.CarryKmPrice = ApeMath.round2decString(priceMassOrHour) + " €/km";
                result.RateUnit = "€/km";
                result.RateValue = distance + " km";
                result.CarryPart = distance * priceMassOrHour;
                result.MassPart = 0;
                BDPrint("SIIRTOAJO", result.CarryPart() + " €");
                BDPrint("Matka", result.RateValue);
                BDPrint("Taksa", result.CarryKmPrice);
            }

            //-------------------------------------------------------------------
            // YHDISTELMÄ LISÄAJO

            if ((te.TravelType & 4) != 0) {
                priceMassOrHour = priceList.GetRate("YhdLMK", sector) * erikoisAjoLisaKerroin;
            }
            else if ((te.TravelType & 2) != 0) {
                priceMassOrHour = priceList.GetRate("YhdOma", sector) * erikoisAjoLisaKerroin;
                // lisätään myös lavalaitteen odotuspäivärahat
                priceWaitHour = priceList.GetTimeRate("WaitTime", 2, sector);
            }
            else
                priceMassOrHour = 0;

            result.CarryHourPrice = ApeMath.round2decString(priceMassOrHour) + " €/h";
            result.CarryHour2Price = te.WorkHours_secondary.TotalHours() * priceMassOrHour;
            result.CarryPart += result.CarryHour2Price;
            if (result.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2decString(result.CarryHour2Price) + " €");
                BDPrint("Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", result.CarryHourPrice);
            }

            priceExtraHour = priceMassOrHour;
        }
        else {
            float murskaKerroin = 1.0f;

            if ((te.TravelType & 0x20) != 0) {
                // For example, a discount of 0.1 gives a multiplier of 0.9.
                murskaKerroin = 1 - MURSKEAJO_ALENNUS;
                BDPrint("MURSKE", (-MURSKEAJO_ALENNUS * 100) + "%");
                // This overrides the sector for the rest of this call, including the km rate
                // lookup and the printed "Sektori".
                sector = "KY";
            }

            if (!te.HourworkOnly) {
                int distance = (int) te.Distance;
                // Both multipliers are applied to the per-ton rate. For example, 5 €/t × 0.9 × 0.8
                // = 3.6 €/t, and for 10 t MassPart is 36 €.
                float priceTon = priceList.GetKmRate(distance, te.VehicleType, sector) * murskaKerroin * paluukuorma_kerroin;

                result.RateUnit = "€/km";
                result.RateValue = distance + " km";
                result.MassPart = massInTons * priceTon;
                result.TonnRate = ApeMath.round2decString(priceTon) + " €/t";
                result.CarryPart = 0;
                result.TransitExtra = 0;

                BDPrint("AU", result.MassPart() + " €");
                BDPrint("AU km", result.RateValue);
                BDPrint("Taksa", result.TonnRate);
                BDPrint("Sektori", sector);

                // For example, a multiplier of 0.8 prints "-20%".
                if (paluukuorma_kerroin < 1)
                    BDPrint("Paluukuorma", ((Math.round((paluukuorma_kerroin - 1) * 100)) + "%"));
            }
            else {
                result.RateUnit = "€/h";
                result.RateValue = "TT";
            }

            priceExtraHour = priceWorkHour;
        }

        //-------------------------------------------------------------------
        // TIME-BASED PRICES
        //-------------------------------------------------------------------

        result.WaitHourPrice = ApeMath.round2decString(priceWaitHour) + " €/h";
        result.WorkHourPrice = ApeMath.round2decString(priceWorkHour) + " €/h";

        result.WorkContractHourPrice = priceContractHour + " €/h";
        result.WaitingPrice = te.WaitHours.TotalHours() * priceWaitHour;

        // A recalculation takes out the contract hours that the first calculation added below.
        if (reCalculate)
            te.WorkHours = TimeSpan.FromSeconds(te.WorkHours.TotalSeconds() - te.WorkHours_contract.TotalSeconds());
        result.HourworkPrice = te.WorkHours.TotalHours() * priceWorkHour;
        result.hourworkContractPrice = te.WorkHours_contract.TotalHours() * priceContractHour;

        if (result.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", result.WaitingPrice() + " €");
            BDPrint("Kesto", te.WaitHours.Hours() + "h" + te.WaitHours.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
        }

        if (result.HourworkPrice > 0) {
            BDPrint("TT YHT", result.HourworkPrice() + " €");
            BDPrint("Kesto", te.WorkHours.Hours() + "h" + te.WorkHours.Minutes() + "min");
            BDPrint("Taksa", result.WorkHourPrice);
        }

        if (result.hourworkContractPrice > 0) {
            BDPrint("Urakka TT YHT €", result.hourworkContractPrice);
            BDPrint(" Kesto", te.WorkHours_contract.Hours() + "h" + te.WorkHours_contract.Minutes() + "min");
            BDPrint(" Taksa", result.WorkContractHourPrice);
            BDPrint("Urakka TT lisätään tuntityöhön", "");
        }

        // SECONDARY WAITING HOURS
        float waitSecondaryPrice = te.WaitHours_secondary.TotalHours() * priceWaitHour;

        if (waitSecondaryPrice > 0)
        {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(waitSecondaryPrice) + " €");
            BDPrint("Kesto", te.WaitHours_secondary.Hours() + "h" + te.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
            // Added after the "ODOTUS YHT" line is printed, so that line shows only the primary
            // waiting price.
            result.WaitingPrice += waitSecondaryPrice;
        }

        // The contract price is folded in only after the "TT YHT" and "Urakka" lines are printed,
        // so those lines show the two amounts separately.
        result.HourworkPrice += result.hourworkContractPrice;
        // This changes the caller's te.WorkHours on every call; a recalculation has taken the
        // contract hours out above, so they are in it once.
        te.WorkHours = te.WorkHours.Add(te.WorkHours_contract);

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", result.TotalPrice());

        //-------------------------------------------------------------------
        // PYYDETYT LISÄT
        //-------------------------------------------------------------------

        if (te.ExtraHourworkMinutes != 0) {
            BDPrint();
            // This amount is only printed. No result field receives it. For example, 60 €/h × 30
            // min / 60 = 30 €.
            BDPrint("TT pyydetty lisä", ApeMath.round2decString(priceExtraHour * te.ExtraHourworkMinutes / 60.0f) + " €");
            BDPrint("Kesto", te.ExtraHourworkMinutes + " min");
        }

        if (te.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", te.ExtraKilometers + " km");
            if (priceCarryKm > 0) {
                BDPrint("Taksa", "€/km", priceCarryKm);
            }
        }

        // bd is instance state, so it is captured here and then reset, and the next call starts
        // with an empty breakdown.
        result.FullBreakdown = bd.toString();
        BDStart();

        return result;
    }

    /**
     * Laskee kuljetuksen hinnan ja kokoaa hintaerittelyn.
     *
     * @param info Hinnoitteluun vaikuttavat tiedot
     * @param pricingMethod Hinnoittelutapa (ei vaikuta laskentaan)
     * @param returnBreakdown Lasketaanko siirtojen hinnat; samalla KS-tuntityö kirjataan siirto-osaan eikä massaosaan
     * @return PriceBreakdown Kuljetuksen hinta erittelyineen
     */
    private PriceBreakdown getPriceSjk(TransportInfo info, PricingMethod pricingMethod,
            boolean returnBreakdown) throws Exception {

        // Without a price list, nothing is calculated or printed.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown result = new PriceBreakdown();
        float totkg = 0;

        String sector = info.Sector;
        // Bit 0x200 moves every rate lookup in this call to sector "TH".
        if ((info.TravelType & 0x200) != 0)
            sector = "TH";
        // The two loads are summed and divided by 1000 to give the figure shown in tonnes. For
        // example, 12000 + 8500 gives 20.5.
        float totalCargo = (info.CargoLeftFront + info.CargoLeftRear) / 1000F;

        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));

        BDPrint("Tyyppi", getCTT(info.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The guaranteed minimum load is applied only above 0.1, so an empty run keeps 0 and adds
        // no mass price.
        if (totalCargo > 0.1F) {
            BDPrint("Kuorma", ApeMath.round2decString(totalCargo) + " t");

            if (info.VehicleType == 2) {
                totalCargo = Math.max(MIN_CARGO_LOAD_KASETTI_T, totalCargo);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " t");
            } else {
                totalCargo = Math.max(MIN_CARGO_LOAD_T, totalCargo);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " t");
            }
        }

        float odotus = 0;
        float ajeminen = 0;

        priceList.GetTimeRate("WaitTime", info.VehicleType, sector);
        priceList.GetTimeRate("WorkTime", info.VehicleType, sector);

        // The axle-specific key is tried first. If it is missing, more than 5 axles fall back to
        // the ".5" key and fewer to the generic one. For example, 4 axles without "WaitTime0.4"
        // use "WaitTime0".
        if (info.VehicleType == 0) {
            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, sector))
                odotus = priceList.GetRate("WaitTime0." + AXLE_COUNT, sector);
            else if (AXLE_COUNT > 5)
                odotus = priceList.GetRate("WaitTime0.5", sector);
            else
                odotus = priceList.GetRate("WaitTime0", sector);

            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, sector))
                ajeminen = priceList.GetRate("WorkTime0." + AXLE_COUNT, sector);
            else if (AXLE_COUNT > 5)
                ajeminen = priceList.GetRate("WorkTime0.5", sector);
            else
                ajeminen = priceList.GetRate("WorkTime0", sector);

            // A lowbed lift replaces the waiting rate with the vehicle type 2 time rate.
            if ((info.TravelType & 4) != 0)
                odotus = priceList.GetTimeRate("WaitTime", 2, sector);
        } else if (info.VehicleType == 1) {
            odotus = priceList.GetRate("WaitTime1", sector);
            ajeminen = priceList.GetRate("WorkTime1", sector);
        } else {
            // Combinations without their own key use ".9" above 9 axles and ".7" otherwise,
            // including counts below 7.
            if (priceList.NamedPriceExists("WaitTime2." + AXLE_COUNT_COMBINATION, sector))
                odotus = priceList.GetRate("WaitTime2." + AXLE_COUNT_COMBINATION, sector);
            else if (AXLE_COUNT_COMBINATION > 9)
                odotus = priceList.GetRate("WaitTime2.9", sector);
            else
                odotus = priceList.GetRate("WaitTime2." + "7", sector);

            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, sector))
                ajeminen = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, sector);
            else if (AXLE_COUNT_COMBINATION > 9)
                ajeminen = priceList.GetRate("WorkTime2.9", sector);
            else
                ajeminen = priceList.GetRate("WorkTime2." + "7", sector);
        }

        int lavetinNosto = (info.TravelType & 4);
        int yhdistelma = (info.TravelType & 2);
        int perus = (info.TravelType & 1);
        int tuntityo = (info.TravelType & 0x80);
        // lasketaanko perushinta tonnien ja kilometrien mukaan
        boolean tonniLasku = false;
        float palReduk = 1;

        // Bit 0x80 marks hourly work. Unless reCalculate is set, this call adds TripTimeM seconds
        // to info.WorkHours, so running it twice on the same info without reCalculate counts the
        // trip twice.
        if (tuntityo != 0) {
            if (reCalculate == false)
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));
            result.RateUnit = "€/h";
            result.RateValue = info.WorkHours.toStringDisplay();
            BDPrint("TUNTITYÖAJO", result.RateValue);
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, sector)) {
                ajeminen = priceList.GetRate(info.SelectedNamedPrice, sector);
                BDPrint("Muut siirtotyöt", ApeMath.round2decString(ajeminen) + " " + result.RateUnit);
            }
            tonniLasku = false;
        } else if ((info.TravelType & 0x100) == 0) {
            if ((info.TravelType & 0x40) != 0) {
                float hinta = priceList.GetRate(info.SelectedNamedPrice, sector);
                result.RateUnit = "€/t";
                result.RateValue = totalCargo + " t";
                result.TonnRate = ApeMath.round2decString(hinta) + " €/t";
                result.MassPart = hinta * totalCargo;
                result.CarryPart = 0;
                BDPrint("KIINTEÄ", result.TonnRate, ApeMath.round2decString(result.MassPart)
                        + " €");
            } else if ((lavetinNosto != 0 || yhdistelma != 0) && returnBreakdown) {
                // Only the machine drops since the last stop are charged on this leg.
                int siirtoja = info.te.totalKonePudotukset - info.te.lastStopKonePudotukset;
                float km = Math.round(info.te.totalKilometers);

                palReduk = 1F;
                if (info.te.setIsErikoisAjo)
                    palReduk = 1.20F; // epäkuntoisista 20 % lisää

                result.RateUnit = "€/km";
                // The distance is counted from the last stop only when that stop lies at 15 km or
                // more. For example, total 40.4 and last stop 20 give 40 - 20 = 20 km, and a last
                // stop at 12 leaves the full 40.
                if (info.te.lastStopKilometers >= 15)
                    km -= Math.round(info.te.lastStopKilometers);

                int ensil = 0;
                int perus2 = 0;
                // Without a KS contract, one transfer is priced at the base rate and the rest at
                // the extra rate. For example, 3 transfers give ensil 2 and perus2 1, and 0
                // transfers give 0 and 0. With a contract, every transfer takes the extra rate and
                // perus2 stays 0.
                if ((info.ChargedKSContract == false)) {
                    ensil = Math.max(siirtoja - 1, 0);
                    perus2 = Math.max(siirtoja - ensil, 0);
                } else {
                    ensil = siirtoja;
                }
                if (palReduk > 1F)
                    BDPrint("Epäkuntoiset", "+20%");

                if (perus != 0) {
                    float kpHinta = priceList.GetRate("yhdLisa", sector) * ensil
                            * palReduk;
                    float perusHinta = priceList.GetRate("yhdSiirto", sector) * perus2
                            * palReduk;
                    result.CarryPart = kpHinta + perusHinta;
                    BDPrint("YHDISTELMÄSIIRTO", ApeMath.round2decString(result.CarryPart) + " €");
                    BDPrint(perus2, "kpl", ApeMath.round2decString(perusHinta) + " €");
                    BDPrint("+", ensil, "kpl", ApeMath.round2decString(kpHinta) + " €");

                } else if (info.te.totalKilometers < 15) {
                    float kpHinta = priceList.GetRate("siirtoLahiLisa", sector) * ensil
                            * palReduk;
                    float perusHinta = priceList.GetRate("siirtoLahi", sector) * perus2
                            * palReduk;
                    result.CarryPart = kpHinta + perusHinta;
                    BDPrint("LÄHISIIRTO", ApeMath.round2decString(result.CarryPart) + " €");
                    BDPrint(perus2, "kpl", ApeMath.round2decString(perusHinta) + " €");
                    BDPrint("+", ensil, "kpl", ApeMath.round2decString(kpHinta) + " €");
                } else if (info.te.totalKilometers >= 15) {
                    int ekaNosto = 0;
                    // This counts stops beyond the first, less lifts already paid, never below
                    // zero. For example, 5 stops with 1 paid lift give 3.
                    ekaNosto = info.te.totalPysahdykset - 1 - info.te.totalPaidExtraNostot;
                    if (ekaNosto < 0) ekaNosto = 0;
                    int ekaPudo = 0;
                    // This counts drops beyond the first two, capped at this leg's transfers and
                    // never below zero.
                    ekaPudo = Math.min(info.te.totalKonePudotukset - 2, siirtoja);
                    if (ekaPudo < 0) ekaPudo = 0;
                    float ekaPudoHinta, ekaNostoHinta, siirtoHinta, kmHinta, kmSumma;
                    String vaunuLisa;
                    if (yhdistelma != 0) {
                        ekaPudoHinta = priceList.GetRate("siirtoKaukoLisa",
                                sector) * ekaPudo * palReduk;
                        ekaNostoHinta = priceList.GetRate("siirtoKaukoLisa",
                                sector) * ekaNosto * palReduk;
                        siirtoHinta = priceList.GetRate("siirtoKauko",
                                sector) * perus2 * palReduk;
                        if (info.te.setSiirtoSubType == 2) {
                            kmHinta = priceList.GetRate("siirtoKaukoKm2", sector);
                            BDPrint("ERIKOISAJO", ApeMath.round2decString(kmHinta) + " €/km");
                        } else
                            kmHinta = priceList.GetRate("siirtoKaukoKm", sector);
                        kmSumma = kmHinta * km;
                        vaunuLisa = "";
                    } else {
                        ekaPudoHinta = priceList.GetRate("siirtoKaukoVaunuLisa",
                                sector) * ekaPudo * palReduk;
                        ekaNostoHinta = priceList.GetRate("siirtoKaukoVaunuLisa",
                                sector) * ekaNosto * palReduk;
                        siirtoHinta = priceList
                                .GetRate("siirtoKaukoVaunu", sector) * perus2 * palReduk;
                        kmHinta = priceList.GetRate("siirtoKaukoVaunuKm", sector);
                        kmSumma = kmHinta * km;
                        vaunuLisa = "+VAUNU";
                    }

                    result.CarryPart = ekaPudoHinta + siirtoHinta + kmSumma + ekaNostoHinta;
                    BDPrint("KAUKOSIIRTO", vaunuLisa, ApeMath.round2decString(result.CarryPart) + " €");
                    BDPrint(perus2, "kpl", ApeMath.round2decString(siirtoHinta) + " €");
                    BDPrint("+", ekaPudo, "kpl", ApeMath.round2decString(ekaPudoHinta)
                            + " €");
                    BDPrint("+nosto ", ekaNosto, "kpl", ApeMath.round2decString(ekaNostoHinta)
                            + " €");
                    BDPrint(km, "km", ApeMath.round2decString(kmSumma)
                            + " €");
                    BDPrint("€/km", ApeMath.round2decString(kmHinta));
                }
            }
            tonniLasku = true;
        } else {
            // kilometriajo
            float matka = info.te.totalKilometers - info.te.lastStopKilometers;
            float hinta = 0;
            // A selected named price overrides all axle-based kilometre rates.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, sector))
                hinta = priceList.GetRate(info.SelectedNamedPrice, sector);
            else if (info.VehicleType == 0) {
                if (priceList.NamedPriceExists("kmAjo0." + AXLE_COUNT, sector))
                    hinta = priceList.GetRate("kmAjo0." + AXLE_COUNT, sector);
                else if (AXLE_COUNT > 5)
                    hinta = priceList.GetRate("kmAjo0.5", sector);
                else
                    hinta = priceList.GetRate("kmAjo0.3", sector);
            } else if (info.VehicleType == 1)
                hinta = priceList.GetRate("kmAjo1", sector);
            else {
                // For kilometre pricing the fallback is reversed: below 7 axles uses ".7", and 7
                // or more without their own key uses ".9".
                if (priceList.NamedPriceExists("kmAjo2." + AXLE_COUNT_COMBINATION, sector))
                    hinta = priceList.GetRate(
                            "kmAjo2." + AXLE_COUNT_COMBINATION, sector);
                else if (AXLE_COUNT_COMBINATION < 7)
                    hinta = priceList.GetRate("kmAjo2." + "7", sector);
                else
                    hinta = priceList.GetRate("kmAjo2." + "9", sector);
            }

            result.RateUnit = "€/km";
            result.RateValue = ApeMath.round1decString(matka) + " km";
            result.MassPart = matka * hinta;
            result.TonnRate = ApeMath.round2decString(hinta) + " €/km";
            result.CarryPart = 0;
            BDPrint("KILOMETRIAJO", ApeMath.round2decString(result.MassPart) + " €");
            BDPrint("Matka", result.RateValue);
            BDPrint("Taksa", result.TonnRate);
            tonniLasku = false;
        }

        // The tonne-kilometre base price applies only with the base bit, no lowbed or combination
        // bit, and a run that is neither hourly nor kilometre-priced. palReduk is still 1 here,
        // because the transfer branch needs one of those two bits.
        if (perus != 0) {
            if (lavetinNosto == 0 && yhdistelma == 0) {
                if (tonniLasku) {
                    int kmäärä = (int) info.te.totalKilometers;
                    if ((info.TravelType & 0x20) != 0) {
                        // The crushed-stone discount takes precedence over the return-load half
                        // price. For example, MURSKEAJO_ALENNUS 0.15 gives a multiplier of 0.85.
                        palReduk = (1F - MURSKEAJO_ALENNUS);
                        BDPrint("MURSKE x", ApeMath.round2decString(palReduk));
                    } else if ((info.TravelType & 8) != 0) {
                        palReduk = 0.5F; // paluukuorma puoleen hintaan
                        // A return load is priced only on the distance since the last stop.
                        kmäärä = (int) (info.te.totalKilometers - info.te.lastStopKilometers);
                        BDPrint("PALUUKUORMA x", ApeMath.round2decString(0.5F));
                    }

                    if (!info.HourworkOnly) {
                        result.RateUnit = "€/km";
                        result.RateValue = "€/t";
                        float hinta = priceList.GetKmRate(kmäärä, info.VehicleType, sector)
                                * palReduk;
                        totkg = totalCargo;
                        // The discount is added per tonne after the multiplier, so a negative
                        // value lowers the rate. For example, 4.00 × 0.5 - 0.30 = 1.70 €/t, and at
                        // 20.5 t that comes to 34.85 €.
                        if (info.te.euroTonDiscount != 0) {
                            hinta += info.te.euroTonDiscount;
                            BDPrint("AU-ale", ApeMath.round2decString(info.te.euroTonDiscount) + " €/t");
                        }
                        result.MassPart = hinta * totkg;
                        result.TonnRate = ApeMath.round2decString(hinta) + " €/t";
                        BDPrint("AU", ApeMath.round2decString(result.MassPart) + " €");
                        BDPrint("Matka", kmäärä + " km");
                        BDPrint("Taksa", result.TonnRate);
                        BDPrint("Sektori", sector);
                    } else {
                        result.RateUnit = "€/h";
                        result.RateValue = "TT";
                    }
                }
            } else if (reCalculate == false)
                info.WorkHours_secondary = info.WorkHours_secondary.Add(TimeSpan
                        .FromSeconds(Math.max(info.TripTimeS, info.TripTimeM)));
        }

        // KS hourly work always uses the WorkTime2 rate, whatever the vehicle type.
        float yvt = priceList.GetRate("WorkTime2", sector);
        result.WaitHourPrice = ApeMath.round2decString(odotus) + " €/h";
        result.WorkHourPrice = ApeMath.round2decString(ajeminen) + " €/h";
        result.CarryHourPrice = ApeMath.round2decString(yvt) + " €/h";
        result.WaitingPrice = info.WaitHours.TotalHours() * odotus;
        result.HourworkPrice = info.WorkHours.TotalHours() * ajeminen;
        result.CarryHour2Price = info.WorkHours_secondary.TotalHours() * yvt;

        if (result.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(result.WaitingPrice) + " €");
            BDPrint("Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
        }
        if (result.HourworkPrice > 0)
        {
            BDPrint("TT", ApeMath.round2decString(result.HourworkPrice) + " €");
            BDPrint("Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint("Taksa", result.WorkHourPrice);
        }
        if (result.CarryHour2Price > 0) {
            BDPrint("KSTT", ApeMath.round2decString(result.CarryHour2Price) + " €");
            BDPrint("Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
            BDPrint("Taksa", result.CarryHourPrice);
            if (returnBreakdown)
                result.CarryPart = result.CarryPart + result.CarryHour2Price;
            else
                result.MassPart += result.CarryHour2Price;
        }
        // Secondary waiting uses the same rate as ordinary waiting. It is added after the ODOTUS
        // check, so it is printed separately and only then merged into WaitingPrice.
        float wt2 = info.WaitHours_secondary.TotalHours() * odotus;
        if (wt2 > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(wt2) + " €");
            BDPrint("Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", result.WaitHourPrice);
            result.WaitingPrice += wt2;
        }
        // nightTime is in seconds, and only more than 60 seconds counts. For example, 5400 s at 10
        // €/h gives 15 €, which is added to HourworkPrice. Kilometre runs get no night supplement.
        if (info.nightTime > 60 && !PriceHelper.isKmAjo(info.TravelType)) {
            float nightRate = priceList.GetRate("Yolisa",
                    sector);
            float nightPrice = (info.nightTime / 3600F) * nightRate;
            BDPrint("Yölisä", ApeMath.round2decString(nightPrice) + " €");
            BDPrint("Kesto", TimeSpan.FromSeconds(info.nightTime));
            BDPrint("Taksa", nightRate + " €/h");
            result.HourworkPrice += nightPrice;
        }
        BDPrint("--------------", "");
        BDPrint("YHT", result.TotalPrice());
        // The breakdown text is copied before BDStart runs again, as at the start of the call.
        result.FullBreakdown = bd.toString();
        BDStart();
        return result;
    }

    private PriceBreakdown getPriceTku(TransportInfo info, PricingMethod pricingMethod, boolean showUnit ) throws Exception {

        // The discount is reset to 25 % on every call, so crusher runs pay 0.75 × the km-table
        // rate, e.g. 2.00 €/t becomes 1.50 €/t.
        MURSKEAJO_ALENNUS = 0.25f;

        // The exception is thrown before BDStart, so the breakdown builder is left untouched.
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart(); // Kutsutaan ennen hinnoittelun alkua.
        PriceBreakdown price = new PriceBreakdown();

        String priceSector = info.Sector; // Alue
        // Cargo is stored in kg, e.g. 12000 + 8000 kg gives 20 t.
        float cargoTons = (info.CargoLeftFront + info.CargoLeftRear) / 1000f; // тонны
        BDPrint("Väli",(int)info.te.lastStopKilometers + " - " + (int)info.te.totalKilometers);
        BDPrint("Aika",SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("ATyyppi", getCTT(info.VehicleType));
        // The guaranteed minimum load applies only to loads above 0.1 t. An empty or near-empty
        // run keeps its real weight.
        if ((cargoTons > 0.1f) ) {
            BDPrint("Kuorma", ApeMath.round2decString(cargoTons)+" t");
            if (info.VehicleType == 2) {
                // VehicleType 2 has its own guaranteed minimum, e.g. 8 t loaded against a 10 t
                // guarantee is priced as 10 t.
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons); // Kasetin takuukuorma
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T)+" t");
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons); // Muiden ajoneuvojen takuukuorma
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T)+" t");
            }
        }

        // Nämä normaali hinnastosta.
        float priceRate_h_WaitTime = priceList.GetTimeRate("WaitTime", info.VehicleType, priceSector); // WaitTime SELITE ATYYPPI - odotus
        float priceRate_h_WorkTime = priceList.GetTimeRate("WorkTime", info.VehicleType, priceSector); // WorkTime SELITE ATYYPPI - TT

        // Akselimäärän mukaiset tuntihinnat ajoneuvotyypille 0
        if (info.VehicleType == 0) {
            // The axle-specific key is "WorkTime0." plus AXLE_COUNT. If the lookup throws, the
            // general rate read above stays in use.
            try {
                priceRate_h_WorkTime = priceList.GetRate("WorkTime0."+AXLE_COUNT, priceSector); // WorkTime
            } catch (Exception ex) {
                // akselikohtaista hintaa ei ole, käytetään yleistä hintaa: WorkTime
            }
            try {
                priceRate_h_WaitTime = priceList.GetRate("WaitTime0."+AXLE_COUNT, priceSector); // WaitTime
            } catch (Exception ex) {
                // akselikohtaista hintaa ei ole, käytetään yleistä hintaa: WaitTime
            }
        }

        float priceRate_h_CarryTime = 0.0f;

        boolean carryLMK = ((info.TravelType & 4) != 0);
        boolean carryOma = ((info.TravelType & 2) != 0);
        int carryBitmask = (info.TravelType & (4 + 2 + 1)); //  Siirtoajo, lähetys tai nosto


        // The flags are tested in a fixed order (0x100, 0x80, 0x40, carry bits, then ton-km), so a
        // TravelType with several flags is priced by the first match only.
        if ((info.TravelType & 0x100) == 0x100) { // Km-hinta valitusta nimetystä hinnasta

            price.RateUnit = "€/km";
            float price_perKm = 0;
            float price_km = 0;
            // A missing named price gives a km price of 0 here, while the fixed ton-price branch
            // below throws instead.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, priceSector)) {
                price_perKm = priceList.GetRate(info.SelectedNamedPrice, priceSector);
                price_km = info.te.totalKilometers * price_perKm;
            }
            price.MassPart = price_km;
            BDPrint("Km-ajo", ApeMath.round2decString(price_km)+"€ ("+ApeMath.round2decString(price_perKm)+"€/km)");

        } else if ((info.TravelType & 0x80) == 0x80) { // Tuntityömäärä / siirtok h.työt

            // WorkHours is written back into info, so trip time is added only on the first
            // calculation; without this guard every recalculation would add it again.
            if (!reCalculate) {
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM)); // Matka-ajan lisääminen tuntityöhön
            }

            price.RateUnit = "€/h";
            price.RateValue = info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", price.RateValue);

            // Muut siirtotyöt: nimetty hinta korvaa työtuntitaksan
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, priceSector)) {
                priceRate_h_WorkTime = priceList.GetRate(info.SelectedNamedPrice, priceSector);
                BDPrint("Muut siirtotyöt", ApeMath.round2decString(priceRate_h_WorkTime) + " "+price.RateUnit);
            }

        } else  if ((info.TravelType & 0x40) == 0x40) { // Tonnikohtainen kiinteä hinta nimetystä hinnasta.
                                               
            // A fixed ton price cannot fall back to anything, so a missing named price aborts the
            // calculation.
            if (!priceList.NamedPriceExists(info.SelectedNamedPrice, priceSector))
                throw new PresetNotFoundException("SelectedNamedPrice " + info.SelectedNamedPrice + " not found");

            float tonnHinta = priceList.GetRate(info.SelectedNamedPrice, priceSector);

            price.RateUnit = "€/t";
            price.RateValue = cargoTons + " t";
            price.TonnRate = ApeMath.round2decString(tonnHinta) + " " + price.RateUnit;

            price.MassPart = tonnHinta * cargoTons;
            price.CarryPart = 0.0f;
            BDPrint("KIINTEÄ", price.TonnRate, ApeMath.round2decString(price.MassPart) + " " + "€");

        } else if ( (carryLMK) || (carryOma) || (carryBitmask == 3) || (carryBitmask == 5) ) { // Siirtoajo

            // Only a non-time-based trip without bit 4 is priced by km; bit 4 trips are always
            // priced hourly.
            if ((info.CarryTripIsTimeBased == false) && ((info.TravelType & 4) == 0)) { // km-taksalla hinnoittelu

                float travelKm = info.te.totalKilometers - info.te.lastStopKilometers;
                float priceKmRate;

                if (carryLMK) priceKmRate = priceList.GetRate("SiirtoajoLMK_Km", priceSector);
                else if (carryOma) priceKmRate = priceList.GetRate("SiirtoajoOma_Km", priceSector);
                else priceKmRate = 0.0f;

                price.CarryKmPrice = ApeMath.round2decString(priceKmRate) + " €/km";

                price.RateUnit = "€/km";
                price.RateValue = travelKm + " km";

                price.CarryPart = travelKm * priceKmRate;
                price.MassPart = 0;

                BDPrint("SIIRTOAJO", ApeMath.round2decString(price.CarryPart)+" €");
                BDPrint("Matka", price.RateValue);
                BDPrint("Taksa", price.CarryKmPrice);
                BDPrint("H-per", price.RateUnit);

            } else { // Tuntitaksalla hinnoittelu

                // The longer of the two recorded trip times is charged.
                TimeSpan tripTimeTs = TimeSpan.FromSeconds(Math.max(info.TripTimeM, info.TripTimeS));

                // If neither bit 4 nor bit 2 is set, the hourly rate stays 0 and so does
                // CarryPart.
                if ((info.TravelType & 4) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoLMK", priceSector); // Lähetyksen siirtoajo LMK
                else if ((info.TravelType & 2) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoOma", priceSector); // Lähetyksen siirtoajo Oma

                price.CarryHourPrice = ApeMath.round2decString(priceRate_h_CarryTime) + " €/h";

                price.RateUnit = "€/h";
                price.RateValue = tripTimeTs.Hours() + "h " + tripTimeTs.Minutes() + "min";

                price.CarryPart = priceRate_h_CarryTime * tripTimeTs.TotalHours();
                price.MassPart = 0;

                BDPrint("SIIRTOAJO", ApeMath.round2decString(price.CarryPart)+" €");
                BDPrint("Kesto", price.RateValue);
                BDPrint("Taksa", price.CarryHourPrice);
                BDPrint("H-per", price.RateUnit);
            }


            // Toissijaisten työtuntien (KSTT) hinta siirtoajon tuntitaksalla
            if ((info.TravelType & 4) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoLMK", priceSector); // Lähetyksen siirtoajo LMK
            else if ((info.TravelType & 2) != 0) priceRate_h_CarryTime = priceList.GetRate("SiirtoajoOma", priceSector); // Lähetyksen siirtoajo Oma
            else priceRate_h_CarryTime = 0.0f;

            // The carry hourly rate is looked up again so secondary hours use it even when the
            // trip itself was priced by km. The same value feeds the KS-odotus rate after this
            // block.
            price.CarryHourPrice = ApeMath.round2decString(priceRate_h_CarryTime) + " €/h";

            // For example, 1.5 secondary hours at 80 €/h gives 120 €, which is added into
            // CarryPart.
            price.CarryHour2Price = info.WorkHours_secondary.TotalHours() * priceRate_h_CarryTime;

            price.CarryPart = price.CarryPart + price.CarryHour2Price;

            if (price.CarryHour2Price > 0) {
                BDPrint("KSTT", ApeMath.round2decString(price.CarryHour2Price) + " €");
                BDPrint("Kesto", info.WorkHours_secondary.Hours() + "h" + info.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", price.CarryHourPrice);
            }


        } else { // Тонны-кмы
        	
        	// Murskeajon alennus km-hinnasta
        	float murske_km_alennus = 1.0f;
        	if ((info.TravelType & 0x20) != 0) {
        		murske_km_alennus = 1.0f - MURSKEAJO_ALENNUS;
        		BDPrint("MURSKE", (-MURSKEAJO_ALENNUS*100f)+"%");
        	}
            
            if (info.HourworkOnly == false) {

                // Distance is truncated before the rate lookup, e.g. 12.9 km is looked up as 12
                // km.
                int kmCount = (int) info.Distance;

                price.RateUnit = "€/km";
                price.RateValue = kmCount + " km";

                float price_perKm_applied = priceList.GetKmRate(kmCount, info.VehicleType, priceSector) * murske_km_alennus;
                
                // The km table gives a per-ton rate, e.g. 20 t × 1.50 €/t = 30 €.
                price.MassPart = cargoTons * price_perKm_applied; // Taksa * massa.
                price.TonnRate = ApeMath.round2decString(price_perKm_applied)+" €/t";
                price.CarryPart = 0.0f;

                price.TransitExtra = 0.0f;

                BDPrint("AU", ApeMath.round2decString(price.MassPart)+" €");
                BDPrint("Matka", kmCount + " km");
                BDPrint("Taksa", price.TonnRate);
                BDPrint("Sektori", priceSector);

            } else { // ... jos HourworkOnly
                // Hour-work-only trips have no mass part; only the wait and work hours below are
                // charged.
                price.RateUnit = "€/h";
                price.RateValue = "TT";
            }

        }

        // Odotus- ja työtuntitaksat
        price.WaitHourPrice = ApeMath.round2decString(priceRate_h_WaitTime) + " €/h";
        price.WorkHourPrice = ApeMath.round2decString(priceRate_h_WorkTime) + " €/h";

        // Laskee odotusajan * tuntihinta.
        price.WaitingPrice = info.WaitHours.TotalHours() * priceRate_h_WaitTime;

        // Tuntihinta * työtunnit
        price.HourworkPrice = info.WorkHours.TotalHours() * priceRate_h_WorkTime;

        // WaitingPrice is printed before the KS-odotus amount is added to it, so this line shows
        // basic waiting only.
        if (price.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(price.WaitingPrice) + " €");
            BDPrint("Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint("Taksa", price.WaitHourPrice);
        }

        if (price.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(price.HourworkPrice) + " €");
            BDPrint("Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint("Taksa", price.WorkHourPrice);
        }

        // KS-odotuksen taksa: siirtoajon tuntitaksa vähennettynä 15 €/h
        float ksttOdotusTunnit = info.WaitHours_secondary.TotalHours();
        // priceRate_h_CarryTime stays 0 outside the carry branch, so this rate is -15 €/h there
        // and nothing is added. Example: 80 €/h gives 65 €/h, and 2 h of secondary waiting costs
        // 130 €.
        float ksttOdotusMhinta = priceRate_h_CarryTime - 15.0f;
        float ksttOdotusHinta = ksttOdotusTunnit * ksttOdotusMhinta;
        if ( ksttOdotusHinta > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(ksttOdotusHinta) + " €");
            BDPrint("Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes()+ "min");
            BDPrint("Taksa", ApeMath.round2decString(ksttOdotusMhinta) + " €/h");
            price.WaitingPrice = price.WaitingPrice + ksttOdotusHinta; // Lisätään ks.odotukset perusodotuksiin
        }
        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", price.TotalPrice());
        // The text must be copied before BDStart empties the shared builder.
        price.FullBreakdown = bd.toString();

        BDStart(); //Tyhjennetään breakdown StringBuilder

        return price;
    } // getPriceTku

    /**
     * Prices the stretch since the last stop and returns the breakdown. It throws when no price
     * list is loaded. The TravelType bits choose exactly one branch: 0x80 is hourly work, 0x40 is
     * a fixed named price, and otherwise the trip is priced as a transfer or per kilometre.
     */
    private PriceBreakdown getPriceKouvola(TransportInfo ti, PricingMethod PhrMethod, boolean TransportDone) throws Exception {
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }
        BDStart();

        PriceBreakdown b = new PriceBreakdown();

        String CatName = ti.Sector;
        // Cargo fields are divided by 1000 to give tonnes, e.g. 12500 + 7500 gives 20 t.
        float CargoLoad = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));

        BDPrint("ATyyppi", getCTT(ti.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The guaranteed minimum is applied only above 0.1 t, so an empty run keeps its actual
        // load. The floor is 95 % of the minimum: with a 20 t minimum, a 15 t load is billed as 19
        // t.
        if (CargoLoad > 0.1f) {
            BDPrint("Kuorma", ApeMath.round2decString(CargoLoad) + " t");
            if (ti.VehicleType == 2) {
                CargoLoad = Math.max((MIN_CARGO_LOAD_KASETTI_T * 0.95f), CargoLoad);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * 0.95f) + " t");
            } else {
                CargoLoad = Math.max((MIN_CARGO_LOAD_T * 0.95f), CargoLoad);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * 0.95f) + " t");
            }
        }
        float WaitPrice = priceList.GetTimeRate("WaitTime", ti.VehicleType, CatName);
        float TonnPrice;
        // hourly rate used for the requested extra hourwork
        float ExtraHourPrice;
        // The generic sector rates are the defaults. An axle-specific name such as "WorkTime0.4"
        // overrides them only when it exists. VehicleType 0 is keyed by AXLE_COUNT and 2 by
        // AXLE_COUNT_COMBINATION.
        float HourPrice = priceList.GetTimeRate("WorkTime", ti.VehicleType, CatName);
        if (ti.VehicleType == 0) {
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, CatName)) {
                HourPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, CatName);
            }
            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, CatName)) {
                WaitPrice = priceList.GetRate("WaitTime0." + AXLE_COUNT, CatName);
            }
        } else
            if (ti.VehicleType == 2) {
                if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, CatName)) {
                    HourPrice = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, CatName);
                }
                if (priceList.NamedPriceExists("WaitTime2." + AXLE_COUNT_COMBINATION, CatName)) {
                    WaitPrice = priceList.GetRate("WaitTime2." + AXLE_COUNT_COMBINATION, CatName);
                }
            }

        final int tt_et = (ti.TravelType & 4);
        final int tt_omalavetti = (ti.TravelType & 2);
        final int tt_lavetti_kaks_mukana = (ti.TravelType & 1);
        // This is the sum of bits 4, 2 and 1, so it ranges from 0 to 7. A value of 3 means bits 2
        // and 1, and 5 means bits 4 and 1.
        final int tt_oma_ja_vieras = tt_et + tt_omalavetti + tt_lavetti_kaks_mukana;
        // Machine drops since the last stop. Together with machines still on board, this decides
        // whether transfer rates apply.
        int kone_pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;



        if ((ti.TravelType & 0x80) == 0x80) {
            // TripTimeM, in seconds, is added to WorkHours only on the first pass. A recalculation
            // would otherwise count the trip time twice.
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
            b.RateUnit = "€/h";
            b.RateValue = ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min";
            BDPrint("TUNTITYÖAJO", b.RateValue);
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, CatName)) {
                HourPrice = priceList.GetRate(ti.SelectedNamedPrice, CatName);
                TonnPrice = HourPrice;
                BDPrint("Muut kuljetukset", ApeMath.round2decString(HourPrice) + " " + b.RateUnit);
            } else
                if (PriceHelper.HasSiirto(ti.TravelType) && ((ti.te.totalKoneLastaukset - ti.te.totalKonePudotukset) > 0 || kone_pudotuksia > 0)) {
                    if (ti.te.setIsErikoisAjo) {
                        BDPrint("Siirto", "+ konelava");
                        TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                    } else
                        {
                        if ((ti.TravelType & 2) != 0) {
                            BDPrint("Siirto", "Oma lavetti");
                            TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                        } else {
                            BDPrint("Siirto", "YIT lavetti");
                            float tmpPrice = priceList.GetRate("WorkTime0", CatName);

                            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, CatName)) {
                                tmpPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, CatName);
                            }
                            TonnPrice = tmpPrice + priceList.GetRate("SiirtoYITLisa", CatName);
                            if (ti.CargoLeftRear + ti.CargoLeftFront > 0) {
                                TonnPrice += priceList.GetRate("SiirtoYITMassalisa", CatName);
                                BDPrint("Massalisä", priceList.GetRate("SiirtoYITMassalisa", CatName) + " €");
                            }
                        }
                    }
                    // The TT line below bills WorkHours at HourPrice, so it is set to the transfer
                    // rate here.
                    HourPrice = TonnPrice;
                } else {
                    TonnPrice = HourPrice;
                }
            ExtraHourPrice = HourPrice;
        } else
            if ((ti.TravelType & 0x40) != 0x40) {
                if ((tt_et == 4) || (tt_omalavetti == 2) || (tt_oma_ja_vieras == 3) || (tt_oma_ja_vieras == 5)) {
                    // The longer of the two trip times is billed.
                    TimeSpan NewWorkHours = TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS));
                    b.RateUnit = "€/h";
                    float tmpPrice;
                    if (((ti.te.totalKoneLastaukset - ti.te.totalKonePudotukset) <= 0) && (kone_pudotuksia <= 0)) {
                        TonnPrice = HourPrice;
                    } else if (ti.te.setIsErikoisAjo) {
                        BDPrint("Siirto", "+ konelava");
                        TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                    } else {
                        if ((ti.TravelType & 2) != 0) {
                            BDPrint("Siirto", "Oma lavetti");
                            // The OMA rate applies only when neither bit 1 nor 0x20 is set.
                            // Otherwise the combined rate is used.
                            if (((ti.TravelType & 1) == 0) && ((ti.TravelType & 0x20) == 0)) {
                                TonnPrice = priceList.GetRate("SiirtoajoOMA", CatName);
                            } else {
                                TonnPrice = priceList.GetRate("SiirtoajoOMAYhd", CatName);
                            }
                        } else {
                            BDPrint("Siirto", "YIT lavetti");
                            tmpPrice = priceList.GetRate("WorkTime0", CatName);
                            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, CatName)) {
                                tmpPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, CatName);
                            }
                            TonnPrice = tmpPrice + priceList.GetRate("SiirtoYITLisa", CatName);
                            if (ti.CargoLeftRear + ti.CargoLeftFront > 0) {
                                BDPrint("Massalisä", priceList.GetRate("SiirtoYITMassalisa", CatName) + " €");
                                TonnPrice += priceList.GetRate("SiirtoYITMassalisa", CatName);
                            }
                        }
                    }
                    b.CarryHourPrice = ApeMath.round2decString(TonnPrice) + " €/h";
                    b.RateUnit = "€/h";
                    b.RateValue = NewWorkHours.Hours() + "h " + NewWorkHours.Minutes() + "min";
                    // For example, 1.5 h at 80 €/h gives a carry part of 120 €.
                    b.CarryPart = NewWorkHours.TotalHours() * TonnPrice;
                    b.MassPart = 0;
                    BDPrint("SIIRTOAJO", b.RateUnit, ApeMath.round2decString(b.CarryPart) + " €");
                    BDPrint("Kesto", b.RateValue);
                    BDPrint("Taksa", b.CarryHourPrice);

                    b.CarryHourPrice = ApeMath.round2decString(TonnPrice) + " €/h";
                    // Secondary hours are charged at the same transfer rate and added to the carry
                    // part.
                    b.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * TonnPrice;
                    b.CarryPart += b.CarryHour2Price;
                    if (b.CarryHour2Price > 0) {
                        BDPrint("KSTT", ApeMath.round2decString(b.CarryHour2Price) + " €");
                        BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint("Taksa", b.CarryHourPrice);
                    }
                    ExtraHourPrice = TonnPrice;

                } else {
                    // This multiplier is applied to the km rate. Only the return-load case changes
                    // it: 0.7 turns 5 €/t into 3.5 €/t.
                    float kmRateMultiplier = 1;
                    int km = ((int) ti.Distance);
                    // 0x20 takes precedence over 0x200 and over the return-load bit.
                    if ((ti.TravelType & 0x20) != 0) {
                        BDPrint("MURSKE", "U");
                        CatName = "MU";
                    } else
                        if ((ti.TravelType & 0x200) != 0) {
                            // This replaces the guaranteed load from above with the raw amount.
                            // Values over 40 are divided by 1000, so 12000 becomes 12 m3 while 35
                            // stays 35.
                            CargoLoad = (ti.CargoLeftFront + ti.CargoLeftRear);
                            if (CargoLoad > 40) {
                                CargoLoad = CargoLoad / 1000; //muunnos kuutioksi.
                            }
                            BDPrint("MAANSIIRTO", ApeMath.round2decString(CargoLoad) + " m3");
                            CatName = "MS";
                        } else {
                            CatName = ti.Sector;
                            if ((ti.TravelType & 8) != 0) {
                                kmRateMultiplier = 0.7f;
                                BDPrint("Paluukuorma", "-30%");
                            }
                        }
                    if (!ti.HourworkOnly) {
                        b.RateUnit = "€/km";
                        b.RateValue = km + " km";
                        TonnPrice = priceList.GetKmRate(km, ti.VehicleType, CatName);
                        TonnPrice = kmRateMultiplier * TonnPrice;
                        // For example, 19 t at 3.5 €/t gives 66.5 €.
                        b.MassPart = CargoLoad * TonnPrice;
                        b.TonnRate = ApeMath.round2decString(TonnPrice) + " €/t";
                        b.CarryPart = 0;
                        b.TransitExtra = 0;
                        if (b.MassPart > 0) {
                            BDPrint("AU", ApeMath.round2decString(b.MassPart) + " €");
                            BDPrint("Matka", km + " km");
                            BDPrint("Taksa", b.TonnRate);
                            BDPrint("Sektori", CatName);
                        }
                        // The rate is stored even when the mass part is zero and no lines were
                        // printed.
                        b.Json.put("Au", TonnPrice);
                    } else {
                        b.RateUnit = "€/h";
                        b.RateValue = "TT";
                    }
                    ExtraHourPrice = HourPrice;
                }
            } else {
                //KIINTEÄ HINTA
                TonnPrice = priceList.GetRate(ti.SelectedNamedPrice, CatName);
                b.RateUnit = "€/t";
                // The fixed price is multiplied by the load, which already includes the guaranteed
                // floor.
                b.RateValue = CargoLoad + " t";
                b.TonnRate = ApeMath.round2decString(TonnPrice) + " €/t";
                b.MassPart = TonnPrice * CargoLoad;
                b.CarryPart = 0;
                BDPrint("KIINTEÄ", b.TonnRate, ApeMath.round2decString(b.MassPart) + " €");
                ExtraHourPrice = HourPrice;
            }

        b.WaitHourPrice = ApeMath.round2decString(WaitPrice) + " €/h";
        b.WorkHourPrice = ApeMath.round2decString(HourPrice) + " €/h";
        // Waiting and work are priced after the branches, so any HourPrice override made above
        // applies here.
        b.WaitingPrice = ti.WaitHours.TotalHours() * WaitPrice;
        b.HourworkPrice = ti.WorkHours.TotalHours() * HourPrice;
        if (b.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(b.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", b.WaitHourPrice);
            b.Json.put("Od", WaitPrice);
        }
        if (b.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(b.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", b.WorkHourPrice);

            b.Json.put("Tt", HourPrice);
        }
        // Secondary waiting is charged at the primary wait rate and rounded to cents before being
        // added to the waiting total.
        float WaitPrice2 = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * WaitPrice);
        if (WaitPrice2 > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(WaitPrice2) + " €");
            BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", ApeMath.round2decString(WaitPrice) + " €/h");
            b.WaitingPrice += WaitPrice2;

            b.Json.put("Ksod", WaitPrice);
        }

        BDPrint("--------------", "");
        // The total is printed before the requested extras. Those extras appear only as text and
        // are not added to b.
        BDPrint("YHTEENSÄ", b.TotalPrice());

        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            // For example, 30 min at 80 €/h gives 40 €.
            BDPrint("TT pyydetty lisä", ApeMath.round2decString((float)ti.ExtraHourworkMinutes * ExtraHourPrice / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
        }
        if (ti.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }

        b.FullBreakdown = bd.toString();
        // The builder is cleared after copying so the next call starts from an empty breakdown.
        BDStart();
        return b;
    }

    //**************************//
    //       Kotka hinnat       //
    //**************************//
    private PriceBreakdown getPriceKotka(TransportInfo ti, PricingMethod method, boolean isAlt) throws Exception {

        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown ret = new PriceBreakdown();
        String masterSector = ti.Sector;
        // Cargo fields are kilograms; e.g. 12000 + 8000 kg gives 20 t.
        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Väli", (int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", getCTT(ti.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // The minimum-load guarantee applies only to a loaded leg (over 0.1 t), so an empty leg is
        // not billed as loaded. The floor is 95 % of the configured minimum; e.g. a 30 t minimum
        // gives 28.5 t.
        if (cargoT > .1f) {

            BDPrint("Kuorma", ApeMath.round2decString(cargoT)+ " t");
            if (ti.VehicleType == 2) {
                cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T * .95f, cargoT); //Kasetin kuorman takuu
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * .95f) + " t");
            } else {
                cargoT = Math.max(MIN_CARGO_LOAD_T * .95f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * .95f) + " t");
            }
        }

        float hourTT = priceList.GetTimeRate("WaitTime", ti.VehicleType, masterSector); //Odotusaikaa (h) laskutetaan normaalisti
        float hourOD = priceList.GetTimeRate("WorkTime", ti.VehicleType, masterSector);

        // For vehicle type 0, axle-specific rates such as "WorkTime0.4" override the generic type
        // rates when the price list defines them.
        if (ti.VehicleType == 0) {

            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, masterSector))
                hourOD = priceList.GetRate("WorkTime0." + AXLE_COUNT, masterSector);

            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, masterSector))
                hourTT = priceList.GetRate("WaitTime0." + AXLE_COUNT, masterSector);

        }

        if (PriceHelper.IsTuntityo(ti.TravelType)) {

            BDPrint("LOHKO", "Tuntityöajo €/h");
            ret.RateUnit = "€/h";
            ret.RateValue = ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min";

            // A selected named price replaces the work rate for hourly work; otherwise the rate
            // from above stays.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, masterSector))
                hourOD = priceList.GetRate(ti.SelectedNamedPrice, masterSector);

            if (PriceHelper.HasSiirto(ti.TravelType)) {


                // Trip time with machines off goes into normal work hours, and time with machines
                // on goes into secondary hours.
                if (reCalculate == false) {
                    //Muutetaan sekunnit aikajaksoiksi ja lisätään WorkHours-propertyyn
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                    ti.WorkHours_secondary = ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn));
                }

                float ryhma1 = hourOD;
                // Secondary hours are billed at the work rate plus the SiirtoLisaKO surcharge;
                // e.g. 80 + 15 = 95 €/h, and 1.5 h gives 142.5 €.
                float ryhma2 = priceList.GetRate("SiirtoLisaKO", masterSector) + ryhma1;
                ret.CarryPart = ti.WorkHours_secondary.TotalHours() * ryhma2;

                if (ret.CarryPart > 0) {
                    BDPrint("KSTT" ,ApeMath.round2decString(ret.CarryPart)+" €");
                    BDPrint("Aika", PriceHelper.HHMM(ti.WorkHours_secondary));
                    BDPrint("Taksa", ApeMath.round2decString(ryhma2) + " " + ret.RateUnit);
                    ret.Json.put("Kstt", ryhma2);
                }

            }
            else {
                if (reCalculate == false) {
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
                }
            }

        } else {

            //Urakka-ajot alkaa tästä

            if ((ti.TravelType & 0x40) == 0x40) {

                // Bit 0x40 is a fixed per-tonne price. It uses cargoT after the guarantee above
                // and has no carry part.
                BDPrint("LOHKO", "Kiinteä €/t");

                float rate = priceList.GetRate(ti.SelectedNamedPrice, masterSector);
                ret.RateUnit = "€/t";
                ret.RateValue = cargoT+" t";
                ret.TonnRate = ApeMath.round2decString(rate)+" €/t";

                ret.MassPart = rate * cargoT;
                ret.CarryPart = 0;

                BDPrint("KIINTEÄ", ret.TonnRate, ApeMath.round2decString(ret.MassPart)+" €");

            }
            else if (PriceHelper.HasSiirto(ti.TravelType)) {

                BDPrint("LOHKO", "Siirtoajo");
                // Billed duration is the longer of the two trip times.
                TimeSpan kerros1 = TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS)); //Muutetaan sekunnit aikajaksoksi

                // Bit 2 selects the own transfer rates and bit 1 the combined variant. Otherwise
                // the rate is the axle-specific base work rate plus SiirtoYITLisa, and bit 1 adds
                // the mass surcharge.
                if ((ti.TravelType & 2) != 0) {

                    if((ti.TravelType & 1) != 0){
                        hourOD = priceList.GetRate("SiirtoajoOMAYhd", masterSector);
                    }
                    else {
                        hourOD = priceList.GetRate("SiirtoajoOMA", masterSector);

                    }
                }
                else {

                    float tt = priceList.GetRate("WorkTime0", masterSector);
                    if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, masterSector))
                        tt = priceList.GetRate("WorkTime0." + AXLE_COUNT, masterSector);

                    hourOD = tt + priceList.GetRate("SiirtoYITLisa", masterSector);

                    if((ti.TravelType & 1) != 0){
                        hourOD += priceList.GetRate("SiirtoYITMassalisa", masterSector);
                    }
                }

                ret.CarryHourPrice = ApeMath.round2decString(hourOD)+" €/h";
                ret.RateUnit = "€/h";
                ret.RateValue = kerros1.Hours()+"h "+kerros1.Minutes()+"min";
                ret.CarryPart = kerros1.TotalHours() * hourOD;
                ret.MassPart = 0;

                BDPrint("SIIRTOAJO", ret.RateUnit, ApeMath.round2decString(ret.CarryPart)+" €");
                BDPrint("Kesto", ret.RateValue);
                BDPrint("Taksa",  ret.CarryHourPrice);

                // The breakdown text shows the rounded rate; the returned field is replaced here
                // with the unrounded value.
                ret.CarryHourPrice = hourOD + " €/h";
                // Secondary hours are billed at the same transfer rate and added into CarryPart.
                ret.CarryHour2Price = hourOD * ti.WorkHours_secondary.TotalHours();

                ret.CarryPart += ret.CarryHour2Price;

                if (ret.CarryHour2Price > 0) {

                    BDPrint("KSTT", ApeMath.round2decString(ret.CarryHour2Price)+" €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
                    BDPrint("Taksa",  ret.CarryHourPrice);

                }
            }
            else {

                BDPrint("LOHKO", "Urakka €/t");

                float rateMultiplier = 1f;
                int dist = (int)ti.Distance;
                String sector;

                // Bit 0x20 prices from sector "MU" with no return-load discount.
                if ((ti.TravelType & 0x20) != 0) {
                    BDPrint("MURSKE","U");
                    sector = "MU";
                }
                else if((ti.TravelType & 0x200) != 0){
                    // Recomputed from the raw fields, so the tonnage guarantee does not apply
                    // here. A sum over 40 is taken as kilograms and scaled; e.g. 12000 becomes 12,
                    // while 25 stays 25.
                    cargoT = ti.CargoLeftFront + ti.CargoLeftRear;
                    if(cargoT > 40)
                        cargoT /= 1000;
                    BDPrint("MAANSIIRTO", ApeMath.round2decString(cargoT) + " m3");
                    sector = "MS";
                }
                else {
                    sector = ti.Sector;

                    if ((ti.TravelType & 8) != 0) {
                        BDPrint("Paluukuorma", "-30%");
                        // Bit 8 (return load) takes 30 % off the per-km rate; e.g. 4.00 €/t
                        // becomes 2.80 €/t.
                        rateMultiplier = 0.7f;
                    }
                }

                // With HourworkOnly no mass part is added, and only the hourly charges below
                // apply.
                if (!ti.HourworkOnly) {

                    ret.RateUnit = "€/km";
                    ret.RateValue = dist+" km";
                    // Distance is truncated to whole kilometres before the rate lookup.
                    float ur = priceList.GetKmRate(dist, ti.VehicleType, sector) * rateMultiplier;

                    ret.MassPart = cargoT * ur;

                    ret.TonnRate = ApeMath.round2decString(ur)+" €/t";
                    ret.CarryPart = 0;
                    ret.TransitExtra = 0f;

                    BDPrint("AU",  ApeMath.round2decString(ret.MassPart)+" €");
                    BDPrint("Matka",  dist + " km");
                    BDPrint("Taksa",  ret.TonnRate);
                    BDPrint("Sektori", sector);

                    ret.Json.put("Au", ur);

                } else {

                    ret.RateUnit = "€/h";
                    ret.RateValue = "TT";

                }

            }

        }

        // hourOD may have been replaced above by a named, axle-specific or transfer rate. Work
        // hours are billed at whichever rate was chosen last.
        ret.WaitHourPrice   = ApeMath.round2decString(hourTT)+" €/h";
        ret.WorkHourPrice   = ApeMath.round2decString(hourOD)+" €/h";
        ret.WaitingPrice = ti.WaitHours.TotalHours() * hourTT;
        ret.HourworkPrice = ti.WorkHours.TotalHours() * hourOD;

        if (ret.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(ret.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
            BDPrint("Taksa", ret.WaitHourPrice);

            ret.Json.put("Od", hourTT);
        }

        if (ret.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(ret.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
            BDPrint("Taksa", ret.WorkHourPrice);

            ret.Json.put("Tt", hourOD);
        }

        // Secondary waiting is rounded to cents before the zero check, then folded into
        // WaitingPrice.
        float prc = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * hourTT);
        if (prc > 0) {

            BDPrint("KS-ODOTUS", ApeMath.round2decString(prc) + " €");
            BDPrint("Kesto", ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
            BDPrint("Taksa", ApeMath.round2decString(hourTT) + " €/h");

            ret.WaitingPrice += prc;

            ret.Json.put("Ksod", hourTT);

        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", ret.TotalPrice());

        // Requested extra minutes and kilometres are only shown after the total and are not added
        // to the price. E.g. 90 €/h over 30 min shows 45 €.
        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            BDPrint("TT pyydetty lisä",  ApeMath.round2decString(hourOD *ti.ExtraHourworkMinutes / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes+" min");
        }

        if (ti.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }
        // The buffer is copied before BDStart clears it for the next call.
        ret.FullBreakdown = bd.toString();

        BDStart();
        return ret;

    }

    //*********************//
    //     Kuopio hinnat   //
    //*********************//
    private PriceBreakdown getPriceKuopio(TransportInfo ti, PricingMethod method, boolean isAlt) throws Exception {

        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown ret = new PriceBreakdown();
        String masterSector = ti.Sector;
        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        float hourOD;

        // Without an axle-specific rate, more than 5 axles uses "WorkTime0.5" and anything else
        // uses "WorkTime0.3". E.g. 4 axles with no "WorkTime0.4" gets the 3-axle rate.
        if(ti.VehicleType == 0) {
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, masterSector))
                hourOD = priceList.GetRate("WorkTime0." + AXLE_COUNT, masterSector);
            else if (AXLE_COUNT > 5)
                hourOD = priceList.GetRate("WorkTime0.5", masterSector);
            else
                hourOD = priceList.GetRate("WorkTime0.3", masterSector);
        } else if (ti.VehicleType == 1) {
            hourOD = priceList.GetRate("WorkTime1", masterSector);
        } else {
            // The rate tier comes from MIN_CARGO_LOAD_KASETTI_T: up to 40 t uses WorkTime2, up to
            // 44 t uses WorkTime3, and above that WorkTime4.
            float capacity = MIN_CARGO_LOAD_KASETTI_T;
            if(capacity <= 40) {
                hourOD = priceList.GetRate("WorkTime2", masterSector);
            } else if(capacity <= 44) {
                hourOD = priceList.GetRate("WorkTime3", masterSector);
            } else {
                hourOD = priceList.GetRate("WorkTime4", masterSector);
            }
        }

        BDPrint("Väli", (int)ti.te.lastStopKilometers +" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", getCTT(ti.VehicleType));
        BDPrint("Akselit", AXLE_COUNT);

        // Guarantees here are fixed tonnages and are not scaled by the configured minimums.
        if(cargoT> 0.1f){
            BDPrint("Kuorma", ApeMath.round2decString(cargoT)+ " t");

            if (ti.VehicleType == 2) {
                cargoT = Math.max(38f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(38f)+" t");
            } else if (ti.VehicleType == 1) {
                cargoT = Math.max(26f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(26f)+" t");
            } else if(AXLE_COUNT <= 3){
                cargoT = Math.max(15f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(15f)+" t");
            } else {
                cargoT = Math.max(20f, cargoT);
                BDPrint("Takuu", ApeMath.round2decString(20f)+" t");
            }
        }

        // Bit 0x80 is hourly work, used only when isAlt is false.
        if(((ti.TravelType & 0x80) == 0x80) && !isAlt) {

            ret.RateUnit = "€/h";
            if (reCalculate == false)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, masterSector)) {
                hourOD = priceList.GetRate(ti.SelectedNamedPrice, masterSector);
            }

        } else if(((ti.TravelType & 1) == 1) && !isAlt) {

            // Bit 1 is the per-km contract rate, priced on the guaranteed tonnage.
            int dist = (int)ti.Distance;
            if (!ti.HourworkOnly) {

                ret.RateUnit    = "€/km";
                ret.RateValue   = dist+" km";
                float ur = priceList.GetKmRate(dist, ti.VehicleType, masterSector);
                ret.MassPart = cargoT * ur;
                ret.TonnRate = ApeMath.round2decString(ur)+" €/t";
                BDPrint("AU", ApeMath.round2decString(ret.MassPart)+" €");
                BDPrint("Matka", dist + " km");
                BDPrint("Taksa", ret.TonnRate);

            } else {

                ret.RateUnit    = "€/h";
                ret.RateValue   = "TT";

            }

        } else if(PriceHelper.HasSiirto(ti.TravelType) && isAlt) {

            if (PriceHelper.IsSiirtoType2(ti.TravelType) || PriceHelper.IsYhdistelma(ti.TravelType)) {

                // Machines unloaded since the last stop are each billed per piece, and the towed
                // km per km. E.g. 2 × 50 € + 30 km × 2 €/km = 160 €.
                int konePudotukset     = (ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset);
                float kplprice  = priceList.GetRate("SiirtoajoKonelavaKpl", masterSector);
                float hinauskm  = ti.te.tripKmKoneetOn + ti.te.tripKmKoneetOff;
                // Transfer-only trips use SiirtoajoJuoKmKpl; combined trips use YhdKm.
                float kmRate   = PriceHelper.IsSiirtoOnly(ti.TravelType) ? priceList.GetRate("SiirtoajoJuoKmKpl", masterSector) : priceList.GetRate("YhdKm", masterSector);

                ret.RateUnit                = "€/km";
                ret.RateValue               = konePudotukset+ " kpl";
                ret.CarryPart                 = konePudotukset * kplprice + hinauskm * kmRate;

                BDPrint("SIIRTOAJO KA/PV", ApeMath.round2decString(ret.CarryPart)+" €");
                BDPrint("Koneet", ret.RateValue, "x "+ApeMath.round2decString(kplprice)+"€/kpl");

                // RateValue first holds the machine count for the breakdown line, then is replaced
                // by the km figure that is returned.
                ret.RateValue = ApeMath.round1decString(hinauskm);
                ret.RateValue += " km";

                BDPrint("Km", ret.RateValue);
                if (hinauskm >0)
                    BDPrint("Taksa", ApeMath.round2decString(kmRate)+" €/km");

            } else if(PriceHelper.IsSiirtoType1(ti.TravelType)) {

                int konePudotukset      = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
                float kplprice  = priceList.GetRate("SiirtoajoKpl0", masterSector); // Ajokerta-hinta, EUR/krt, kun koneita on kannettu
                float siirto_km = ti.te.tripKmKoneetOn + ti.te.tripKmKoneetOff; //Käytetään sekä hinaus- että siirtoajon kilometrilaskennassa

                // The per-trip charge applies only when at least one machine was carried.
                if(konePudotukset == 0)
                    kplprice    = 0;

                float kmRate = priceList.GetRate("SiirtoajoJuoKmKerta", masterSector);

                ret.RateUnit                = "€/km";
                ret.RateValue               = String.valueOf(siirto_km);
                ret.RateValue               = ret.RateValue + " km";
                ret.CarryPart                  = siirto_km * kmRate + kplprice;

                BDPrint("SIIRTOAJO KA", ApeMath.round2decString(ret.CarryPart)+" €");
                if (kplprice>0)
                    BDPrint("Ajokerta", ApeMath.round2decString(kplprice)+" €/krt");
                BDPrint("Km", ret.RateValue);
                if (siirto_km >0)
                    BDPrint("Taksa", ApeMath.round2decString(kmRate)+" €/km");

                // The towing surcharge is billed on the same km as the transfer. The "Matka" line
                // shows the odometer span, which can differ from the billed km.
                if (ti.te.setIsErikoisAjo) {
                    //Lisätään hinausajon kilometrihinta
                    float hinaus_jakm = priceList.GetRate("SiirtoajoHinausJKm", masterSector);
                    float hinausliisa = siirto_km * hinaus_jakm;

                    ret.CarryPart += hinausliisa;
                    BDPrint("HINAUSLISÄ", ApeMath.round2decString(hinausliisa)+" €");
                    BDPrint("Matka", ApeMath.round1decString(ti.te.totalKilometers - ti.te.lastStopKilometers)+" km");
                    BDPrint("Taksa", ApeMath.round2decString(hinaus_jakm) + " €/km");
                }
            }

            new TimeSpan();
            // Secondary hours are billed at YhdHour for every transfer subtype. RateValue is
            // overwritten with this duration.
            TimeSpan kerros2 = ti.WorkHours_secondary;
            float kerro2price = priceList.GetRate("YhdHour", masterSector);

            ret.RateValue       = kerros2.Hours()+"h"+kerros2.Minutes()+"min";
            ret.CarryHourPrice  = ApeMath.round2decString(kerro2price) + " €/h";

            float price = kerros2.TotalHours() * kerro2price;

            if (price > 0) {
                BDPrint("KUORM/PURKU TT", ApeMath.round2decString(price) + " €");
                BDPrint("Aika", ret.RateValue);
                BDPrint("Taksa", ret.CarryHourPrice);

                ret.CarryPart += price;
            }

        }

        ret.WaitHourPrice      = ApeMath.round2decString(0f)+" €/h";
        ret.WorkHourPrice      = ApeMath.round2decString(hourOD)+" €/h";

        // Waiting is charged at 0 €/h in this scheme, so WaitingPrice is 0 and the ODOTUS block
        // does not print.
        ret.WaitingPrice = ti.WaitHours.TotalHours() * 0f;
        ret.HourworkPrice = ti.WorkHours.TotalHours() * hourOD;

        if (ret.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(ret.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
            BDPrint("Taksa", ret.WaitHourPrice);
        }

        if (ret.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(ret.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
            BDPrint("Taksa", ret.WorkHourPrice);
        }

        BDPrint("", "--------");
        BDPrint("YHTEENSÄ", ret.TotalPrice());

        ret.FullBreakdown = bd.toString();
        BDStart();
        return ret;
    }

   /**
    * Builds the price for this pricing variant: hourly work with weekend and night surcharges, or
    * a fixed tonne price for mass transport. The textual breakdown is collected into bd.
    */
   private PriceBreakdown getPriceTreKTK(TransportInfo trip, PricingMethod pricingMethod, boolean isCarryPart) throws Exception
   {
      BDStart();
      PriceBreakdown pb = new PriceBreakdown();
      
      String sector = trip.Sector;
      float cargoT = (trip.CargoLeftFront + trip.CargoLeftRear) / 1000.0f;
      
      BDPrint("Väli", ((int)trip.te.lastStopKilometers) + " - " + ((int)trip.te.totalKilometers));
      BDPrint("Aika", SDF_TIME.format(trip.te.lastStopTime) + " - "  + SDF_TIME.format(trip.EndTime));
      
      BDPrint("Autotyyppi", getCTT(trip.VehicleType));
      
      Calendar cd = Calendar.getInstance();
      Calendar cd2 = Calendar.getInstance();
      cd.setTime(trip.DepartTime);
      cd2.setTime(trip.EndTime);
      
      boolean isSunday = false;
      boolean isSaturday = false;
            
      // Sunday wins over Saturday, so a trip from Saturday into Sunday gets the Sunday surcharge.
      // Only the departure and end days are checked.
      if (cd.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || cd2.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
      {
         isSunday = true; 
      }
      else if (cd.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY || cd2.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY)
      {
         isSaturday = true; 
      }

      float hourlyRate;
      
      if (PriceHelper.HasSiirto(trip.TravelType))
      {
         hourlyRate = priceList.GetRate("WorkTimeS", sector);
      }
      else
      {
         if (trip.VehicleType == 0)
         {
            // A missing axle-specific key falls back by axle count. For example, 3 axles without
            // "WorkTime0.3" uses "WorkTime0.4".
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, sector))
            {
               hourlyRate = priceList.GetRate("WorkTime0." + AXLE_COUNT, sector);
            }
            else
            {
               if (AXLE_COUNT < 4)
               {
                  hourlyRate = priceList.GetRate("WorkTime0.4", sector);
               }
               else
               {
                  hourlyRate = priceList.GetRate("WorkTime0.5", sector);
               }
            }
         }
         else if (trip.VehicleType == 1)
         {
            hourlyRate = priceList.GetRate("WorkTime1", sector);
         }
         else
         {
            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, sector))
            {
               hourlyRate = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, sector);
            }
            else
            {
               // Combinations fall back the same way: fewer than 7 axles use "WorkTime2.7", and
               // the rest use "WorkTime2.9".
               if (AXLE_COUNT_COMBINATION < 7)
               {
                  hourlyRate = priceList.GetRate("WorkTime2.7", sector);
               }
               else
               {
                  hourlyRate = priceList.GetRate("WorkTime2.9", sector);
               }
            }
         }
      }
      if (isSunday)
      {
         hourlyRate *= 1.35f;
         BDPrint("Sunnuntailisä", "+35%");
      }
      else if (isSaturday)
      {
         hourlyRate *= 1.2f;
         BDPrint("Lauantailisä", "+20%");
      }

      // Flag 0x40 prices the load per tonne instead of per hour, except for the carry part.
      // Zeroing WorkHours makes the hourly price computed below zero.
      if ((trip.TravelType & 0x40) == 0x40 && !isCarryPart) // Massakuljetus
      {
         trip.WorkHours = new TimeSpan(0.0f);
         float fixedRate = priceList.GetRate(trip.SelectedNamedPrice, sector);
         
         // nightTime is in seconds, so the night surcharge needs more than one minute of night
         // driving.
         if (trip.nightTime > 60)
         {
            fixedRate *= 1.1f;
            BDPrint("Yölisä", "+10%");
         }
         if (isSunday)
         {
            fixedRate *= 1.35f;
         }
         else if (isSaturday)
         {
            fixedRate *= 1.2f;
         }
         pb.RateUnit = "€/t";
         pb.RateValue = cargoT + " t";
         pb.TonnRate = ApeMath.round2decString(fixedRate) + " €/t";
         pb.MassPart = cargoT * fixedRate;
         pb.CarryPart = 0;
         
         BDPrint("KIINTEÄ", pb.TonnRate, ApeMath.round2decString((pb.MassPart)) + " €");

         
         pb.Json.put("Au", fixedRate);
      }
      else
      {
         pb.RateUnit = "€/h";
         
         // WorkHours accumulates on the trip object, so trip time is added only on a first
         // calculation, never on a recalculation. The longer of TripTimeM and TripTimeS is used.
         if (!reCalculate) 
            trip.WorkHours = trip.WorkHours.Add(TimeSpan.FromSeconds(Math.max(trip.TripTimeM, trip.TripTimeS)));
         // Käytä mahdollisesti erilaista taksaa
         if (priceList.NamedPriceExists(trip.SelectedNamedPrice, sector) && !PriceHelper.HasSiirto(trip.TravelType))
         {
            // The named price replaces the base rate, so the weekend surcharge has to be applied
            // again here.
            hourlyRate = priceList.GetRate(trip.SelectedNamedPrice, sector);
            if (isSunday)
            {
               hourlyRate *= 1.35f;
            }
            else if (isSaturday)
            {
               hourlyRate *= 1.2f;
            }
            BDPrint("Muut kuljetukset", ApeMath.round2decString(hourlyRate) + " " + pb.RateUnit);
            pb.Json.put("Tt", hourlyRate);
         }
      }
      
      pb.WorkHourPrice = ApeMath.round2decString(hourlyRate) + " €/h";
      // For example, 2.5 h at 80 €/h gives 200 €, before any night surcharge.
      pb.HourworkPrice = trip.WorkHours.TotalHours() * hourlyRate;
      
      // Yölisä
      if (trip.nightTime > 60 && !PriceHelper.IsPettuajo(trip.TravelType)) // Lisänä 10% yöajalta
      {
         // For example, at 80 €/h with 7200 s of night time this gives 8 €/h × 2 h = 16 € on top.
         float nightSurchargePrice = hourlyRate * 0.10f;
         float surchargeTotalPrice = nightSurchargePrice * (trip.nightTime / 3600);

         BDPrint("Yölisä +10%", ApeMath.round2decString(surchargeTotalPrice) + " €");
         BDPrint("Yökesto", TimeSpan.FromSeconds(trip.nightTime));
         BDPrint("Yötaksa", ApeMath.round2decString(nightSurchargePrice) + " €/h");
         
         pb.HourworkPrice += surchargeTotalPrice;
      }
      
      if (pb.HourworkPrice > 0)
      {
         BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
         BDPrint("Kesto", trip.WorkHours.Hours() + "h" + trip.WorkHours.Minutes() + "min");
         BDPrint("Taksa", pb.WorkHourPrice);
         // When there is an hourly price, this overwrites any "Tt" written earlier with the final
         // rate.
         pb.Json.put("Tt", hourlyRate);
      }

      pb.FullBreakdown = bd.toString();
      
      return pb;
   }
   
   /**
    * Builds the price for the tonne, kilometre, relocation and hourly variants, plus waiting and
    * secondary work hours. The breakdown text goes into FullBreakdown.
    */
   private PriceBreakdown getPriceTre(TransportInfo trip, PricingMethod priceType, boolean isRelocation) throws Exception
   {
      BDStart();
      PriceBreakdown pb = new PriceBreakdown();
      
      String sector = trip.Sector;
      float cargoT = (trip.CargoLeftFront + trip.CargoLeftRear) / 1000.0f;
      
      BDPrint("Väli", ((int)trip.te.lastStopKilometers) + " - " + ((int)trip.te.totalKilometers));
      BDPrint("Aika", SDF_TIME.format(trip.te.lastStopTime) + " - " + SDF_TIME.format(trip.EndTime));
      
      BDPrint("Autotyyppi", getCTT(trip.VehicleType));
      BDPrint("Akselit", AXLE_COUNT);
      // The guaranteed minimum load applies only above 0.1 t, so an empty trip keeps its zero mass
      // part. With a 12 t minimum, an 8 t load is billed as 12 t.
      if (cargoT > 0.1f)
      {
         BDPrint("Kuorma", ApeMath.round2decString(cargoT) + " t");
         if (trip.VehicleType == 2)
         {
            // Vehicle type 2 uses the kasetti minimum, and all other types use the general one.
            cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoT);
            BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " t");
         }
         else
         {
             cargoT = Math.max(MIN_CARGO_LOAD_T, cargoT);
             BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " t");
         }
      }
                  
      float hourlyPriceVehicle = priceList.GetTimeRate("WaitTime", trip.VehicleType, sector);
      float hourlyPriceTrip = priceList.GetTimeRate("WorkTime", trip.VehicleType, sector);
      // Jos hinta on määritetty erikseen akselimäärän mukaan, käytetään sitä.
      
      if (trip.VehicleType == 0)
      {
         String key = "WorkTime0." + AXLE_COUNT;
         // An axle-specific rate overrides the time rate only when such a named price exists for
         // the sector.
         if (priceList.NamedPriceExists(key, sector))
         {
            hourlyPriceTrip = priceList.GetRate(key, sector);
         }
      }
      
      // The flags are tested in priority order: 0x80 hourly work before 0x40 fixed tonne price
      // before relocation types.
      if ((trip.TravelType & 0x80) == 0x80) // Työtunti
      {
         pb.RateUnit = "€/h";

         if (!reCalculate) 
            trip.WorkHours = trip.WorkHours.Add(TimeSpan.FromSeconds(trip.TripTimeM));
         // Käytä mahdollisesti erilaista taksaa
         if (priceList.NamedPriceExists(trip.SelectedNamedPrice, sector))
         {
            hourlyPriceTrip = priceList.GetRate(trip.SelectedNamedPrice, sector);
            BDPrint("Muut kuljetukset", ApeMath.round2decString(hourlyPriceTrip) + " " + pb.RateUnit);

            pb.Json.put("Tt", hourlyPriceTrip);
         }
      }
      else if ((trip.TravelType & 0x40) == 0x40)
      {
         float rateKiinte = priceList.GetRate(trip.SelectedNamedPrice, sector);
         pb.RateUnit = "€/t";
         pb.RateValue = cargoT + " t";
         pb.TonnRate =  ApeMath.round2decString(rateKiinte) + " €/t";
         pb.MassPart = cargoT * rateKiinte;
         pb.CarryPart = 0;
         
         BDPrint("KIINTEÄ", pb.TonnRate, ApeMath.round2decString((pb.MassPart)) + " €");

         
         pb.Json.put("Au", rateKiinte);
      }
      else if (PriceHelper.IsSiirtoType1(trip.TravelType) || PriceHelper.IsSiirtoType2(trip.TravelType)) // Siirtoajo
      {
         String carryTripTypeText = "";
         
         float carryTypePrice = 0;
         float carryTripPricePerKm = 0;
         
         float totalCarryDistance = 0;
         
         // Outside a relocation, both carry prices and the distance stay 0, so the distance-based
         // carry part is 0.
         if (isRelocation)
         {
            if (PriceHelper.IsSiirtoType1(trip.TravelType))
            {
               carryTypePrice = priceList.GetRate("Siirto2Lavetti", sector);
               carryTripPricePerKm = priceList.GetRate("SiirtoKmLavetti", sector);
               carryTripTypeText = "Lavetti";
            }
            else
            {
               carryTypePrice = priceList.GetRate("Siirto2Lava", sector);
               carryTripPricePerKm = priceList.GetRate("SiirtoKmLavaLavet", sector);
               carryTripTypeText = "Vaihtolava+Lavetti";
            }
            
            totalCarryDistance = trip.te.tripKmKoneetOn;
         }
         
         if (!trip.CarryTripIsTimeBased)
         {
            if (isRelocation)
            {
               int stopPudotuksia = trip.te.totalKonePudotukset - trip.te.lastStopKonePudotukset;
               // The one-off price is charged only when every loaded machine has been dropped and
               // at least one drop happened since the last stop. Otherwise only kilometres are
               // billed.
               if (trip.te.totalKonePudotukset == trip.te.totalKoneLastaukset && stopPudotuksia > 0)
               {
                  BDPrint("Kaikki purettu", stopPudotuksia + " kpl");
                  pb.RateUnit = "€/krt";
              }
               else
               {
                  pb.RateUnit = "€/km";
                  carryTypePrice = 0;
               }
            }
            else
            {
               carryTypePrice = 0;
            }
            
            pb.RateValue = ApeMath.round1decString(totalCarryDistance) + " km";
            pb.CarryPart = (totalCarryDistance * carryTripPricePerKm) + carryTypePrice;
            
            if (pb.CarryPart > 0)
            {
               BDPrint("SIIRTO", ApeMath.round2decString(pb.CarryPart) + " €");
               BDPrint("Tyyppi", carryTripTypeText);
               if (carryTripPricePerKm > 0)
               {
                  BDPrint("Matka", pb.RateValue);
                  BDPrint("Taksa", ApeMath.round2decString(carryTripPricePerKm) + " €/km");
               }
               BDPrint("Kertahinta", ApeMath.round2decString(carryTypePrice) + " €");
            }
            
            // These rates are stored in the JSON even when they are zero.
            pb.Json.put("KsKrt", carryTypePrice);
            pb.Json.put("Kskm", carryTripPricePerKm);
         }
         else if (trip.CarryTripIsTimeBased)
         {
            pb.RateUnit = "€/h";
            float lavettiHourRate = priceList.GetRate("SiirtoTuntiLavetti", sector);
            TimeSpan lavettiTime = TimeSpan.FromSeconds(trip.te.tripTimeKoneetOn);
            pb.CarryPart = lavettiTime.TotalHours() * lavettiHourRate;
            
            pb.Json.put("Kstt", lavettiHourRate);
            BDPrint("SIIRTO TUNTITYÖNÄ", ApeMath.round2decString(pb.CarryPart) + " €");
            BDPrint("Taksa", ApeMath.round2decString(lavettiHourRate) + " €/h");
            BDPrint("Aika", PriceHelper.HHMM(lavettiTime));
         }
         
         if (!isRelocation && !trip.HourworkOnly)
         {
            // The distance is truncated to whole kilometres before the rate lookup, so 12.9 km is
            // priced as 12 km.
            int totalDistance = (int)trip.Distance;
            float rateKilometer = priceList.GetKmRate(totalDistance, trip.VehicleType, sector);
            pb.MassPart = cargoT * rateKilometer;
            pb.TonnRate = ApeMath.round2decString(rateKilometer) + " €/t";
            BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Matka", totalDistance + " km");
            BDPrint("Taksa", pb.TonnRate);
            pb.Json.put("Au", rateKilometer);
         }
                        
      }
      else
      {
         int totalDistance = (int)trip.Distance;
         if (!trip.HourworkOnly)
         {
            // Murske?
            float rateKilometer = 0;
            String tyyppi = "AU";
            if ((trip.TravelType & 0x20) != 0)
            {
               tyyppi = "MURSKE";
               // Crushed stone (flag 0x20) takes its kilometre rate from the "MU" sector instead
               // of the trip's sector.
               rateKilometer = priceList.GetKmRate(totalDistance, trip.VehicleType, "MU");
            }
            else
            {
               rateKilometer = priceList.GetKmRate(totalDistance, trip.VehicleType, sector);
            }
            pb.RateUnit = "€/km";
            pb.RateValue = totalDistance + " km";
            pb.MassPart = cargoT * rateKilometer;
            pb.TonnRate = ApeMath.round2decString(rateKilometer) + " €/t";
            pb.CarryPart = 0; // Nolla siirtohinta, saman hinnan sisä

            if (pb.MassPart > 0)
            {
               BDPrint(tyyppi, ApeMath.round2decString(pb.MassPart) + " €");
               BDPrint("Matka", totalDistance + " km");
               BDPrint("Taksa", pb.TonnRate);
            }
            
            pb.Json.put("Au", rateKilometer);
         }
         else
         {
            pb.RateUnit = "€/h";
            pb.RateValue = "TT"; // Todellinen tunti
         }
      }
      
      
      // A relocation bills no waiting time or work hours of its own.
      if (!isRelocation)
      {
         pb.WaitHourPrice = ApeMath.round2decString(hourlyPriceVehicle) + " €/h";
         pb.WorkHourPrice = ApeMath.round2decString(hourlyPriceTrip) + " €/h";

         pb.WaitingPrice = trip.WaitHours.TotalHours() * hourlyPriceVehicle;
         pb.HourworkPrice = trip.WorkHours.TotalHours() * hourlyPriceTrip;

         if (pb.WaitingPrice > 0)
         {
            BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", trip.WaitHours.Hours() + "h" + trip.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
            pb.Json.put("Od", hourlyPriceVehicle);
         }
         if (pb.HourworkPrice > 0)
         {
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", trip.WorkHours.Hours() + "h" + trip.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
            pb.Json.put("Tt", hourlyPriceTrip);
         }
      }

      // Secondary work hours are priced at the vehicle type 2 work rate once they exceed 59 s.
      // They are added to HourworkPrice and overwrite WorkHourPrice and the "Tt" rate.
      if (trip.WorkHours_secondary.TotalSeconds() > 59) // KSTT
      {
         hourlyPriceTrip = priceList.GetTimeRate("WorkTime", 2, sector);
         
         pb.WorkHourPrice = ApeMath.round2decString(hourlyPriceTrip) + " €/h";
         float price = trip.WorkHours_secondary.TotalHours() * hourlyPriceTrip;
         
         BDPrint("KSTT", ApeMath.round2decString(price) + " €");
         BDPrint("Kesto", trip.WorkHours_secondary.Hours() + "h" + trip.WorkHours_secondary.Minutes() + "min");
         BDPrint("Taksa", pb.WorkHourPrice);
         
         pb.HourworkPrice += price;
         pb.Json.put("Tt", hourlyPriceTrip);
      }
      
      BDPrint("--------------", "");
      // The total is printed last, after every price part has been set.
      BDPrint("YHTEENSÄ", pb.TotalPrice());

      pb.FullBreakdown = bd.toString();
      BDStart();

      return pb;
   }

    private PriceBreakdown getPriceLahti(TransportInfo info, PricingMethod pricingMethod, boolean autoCargo, String autoCargoName) throws Exception {
        BDStart();
        PriceBreakdown pb = new PriceBreakdown(); // Price breakdown

        int TripType = info.TravelType;

        String Sector = info.Sector;

        // The sum is divided by 1000 to get tons, for example 12000 + 8000 gives 20.0 t.
        float cargoTons = (info.CargoLeftFront + info.CargoLeftRear) / 1000.0F;

        BDPrint("Väli", (int) info.te.lastStopKilometers + " - " + (int) info.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(info.te.lastStopTime) + " - " + SDF_TIME.format(info.EndTime));
        BDPrint("Autotyyppi", getCTT(info.VehicleType));
        BDPrint("Sopimus", autoCargoName);
        BDPrint("Akselit", AXLE_COUNT);


        // Loads of 0.1 t or less are not shown in the breakdown.
        if(cargoTons > 0.1f)
            BDPrint("Kuorma", ApeMath.round2decString(cargoTons) + " t");

        // Working and waiting rates

        float waitingRate = 0f;         // Wait
        float hourWorkRate = 0f;        // Hour work
        float contractRate = 0f;        // Contract

        if(info.VehicleType == 0){          // hauberi
            // The price name carries the axle count, for example "WorkTime0.4" for 4 axles. A
            // missing name gives a rate of 0.
            String workTimeName = "WorkTime0." + AXLE_COUNT;
            String waitTimeName = "WaitTime0." + AXLE_COUNT;

            hourWorkRate = priceList.NamedPriceExists(workTimeName, Sector) ? priceList.GetRate(workTimeName, Sector) : 0f;
            waitingRate = priceList.NamedPriceExists(waitTimeName, Sector) ? priceList.GetRate(waitTimeName, Sector) : 0f;
            BDPrint("Akselit", AXLE_COUNT);

            // Contract price is different for 5 axle

            if(AXLE_COUNT < 5)
                contractRate = priceList.NamedPriceExists("Urakka34Aks", Sector) ? priceList.GetRate("Urakka34Aks", Sector) : 0f;
            else
                contractRate = priceList.NamedPriceExists("Urakka5Aks", Sector) ? priceList.GetRate("Urakka5Aks", Sector) : 0f;


        } else if (info.VehicleType == 1)    { // sivuperävaunu (hylkytraileri)

            waitingRate = priceList.NamedPriceExists("WaitTime1", Sector) ? priceList.GetRate("WaitTime1", Sector) : 0f;
            hourWorkRate = priceList.NamedPriceExists("WorkTime1", Sector) ? priceList.GetRate("WorkTime1", Sector) : 0f;
            contractRate = priceList.NamedPriceExists("UrakkaPuoli", Sector) ? priceList.GetRate("UrakkaPuoli", Sector) : 0f;

        } else if (info.VehicleType == 2) { // kasetinkantaja (hylkykalusto)

            waitingRate = priceList.NamedPriceExists("WaitTime2", Sector) ? priceList.GetRate("WaitTime2", Sector) : 0f;
            hourWorkRate = priceList.NamedPriceExists("WorkTime2", Sector) ? priceList.GetRate("WorkTime2", Sector) : 0f;
            contractRate = priceList.NamedPriceExists("UrakkaKasetti", Sector) ? priceList.GetRate("UrakkaKasetti", Sector) : 0f;
        }

        boolean mileageCharge = true;

        // The bits are tested in order: 0x80 (hourly) wins over 0x04/0x02 (transfer), and those
        // win over 0x40 (fixed). Reordering changes which pricing applies when several bits are
        // set.
        if ((TripType & 0x80) == 0x80) { // calculate per hour

            pb.RateUnit = "€/h";

            // The trip time is added to WorkHours only on a first calculation; a recalculation
            // would otherwise count the same trip time again.
            if(!reCalculate)
                info.WorkHours = info.WorkHours.Add(TimeSpan.FromSeconds(info.TripTimeM));

            mileageCharge = false;

            // A selected named price replaces the vehicle's hour work rate.
            if (priceList.NamedPriceExists(info.SelectedNamedPrice, Sector)) {  // Additional rate
                hourWorkRate = priceList.GetRate(info.SelectedNamedPrice, Sector);

                BDPrint("Muu ajo", ApeMath.round2decString(hourWorkRate) + " " + pb.RateUnit);
            }


        } else if ((TripType & 0x04) != 0 || (TripType & 0x02) != 0) { // siirtoajo + KSTT

            // The longer of TripTimeM and TripTimeS is billed.
            TimeSpan carried = TimeSpan.FromSeconds(info.TripTimeM > info.TripTimeS ? info.TripTimeM : info.TripTimeS);

            float carryHourRate = 0f;

            if((TripType & 0x04) != 0) { // LMK siirto
                if (priceList.NamedPriceExists("SiirtoajoLMK", Sector))
                    carryHourRate = priceList.GetRate("SiirtoajoLMK", Sector);

            } else if ((TripType & 0x02) != 0) { // Oma siirto
                if (priceList.NamedPriceExists("SiirtoajoOma", Sector))
                    carryHourRate = priceList.GetRate("SiirtoajoOma", Sector);

            }

            pb.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
            pb.RateUnit = "€/h";
            pb.RateValue = carried.Hours() + "h " + carried.Minutes() + "min";

            // For example, 1 h 30 min at 80 €/h gives 1.5 × 80 = 120 €.
            pb.CarryPart = carried.TotalHours() * carryHourRate;

            mileageCharge = false;

            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            BDPrint("Taksa", pb.CarryHourPrice);
            BDPrint("Aika", pb.RateValue);

            // check for 2nd interval
            carried = info.WorkHours_secondary;
            // RateValue is overwritten, so after this branch it shows the secondary interval, not
            // the first.
            pb.RateValue = carried.Hours() + "h " + carried.Minutes() + "min";

            float secCarryPrice = carryHourRate * carried.TotalHours();

            pb.CarryPart += secCarryPrice;

            BDPrint("KSTT", ApeMath.round2decString(secCarryPrice) + " €");
            BDPrint("Taksa", pb.CarryHourPrice);
            BDPrint("Aika", pb.RateValue);

        } else if((TripType & 0x40) == 0x00){ // Normal

            mileageCharge = true;

        } else { // Fixed price

            // Reached only when 0x40 is set and none of 0x80, 0x04 or 0x02 is. Unlike the other
            // lookups, there is no NamedPriceExists check here.
            float fixedRate = priceList.GetRate(info.SelectedNamedPrice, Sector); // Fixed price rate (€/t)
            mileageCharge = false;
            pb.RateUnit = "€/t";
            pb.RateValue = cargoTons + " t";
            pb.TonnRate = ApeMath.round2decString(fixedRate) + " €/t";

            pb.MassPart= fixedRate * cargoTons;
            pb.CarryPart = 0f;

            BDPrint("KIINTEÄ", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Taksa", pb.TonnRate);


        }

        // With a contract cargo, or with any non-normal trip type, no distance charge is made.
        if (mileageCharge && !autoCargo) {

            String priceSector = "MU"; // Default Mileage price code
            String chargeLabel;      // Breakdown label of the mileage charge
            float returnLoadFactor = 1f;

            // A return trip halves the km rate, for example 10 €/t becomes 5 €/t. Crushed stone
            // keeps the "MU" price code, and other trips use the sector.
            if ((info.TravelType & 0x08) != 0) {  // paluukuljetuksille kuuluu -50% hinnasta
                priceSector = info.Sector;
                returnLoadFactor = 0.5f;
                chargeLabel = "PALUUK -50%";
            } else if ((info.TravelType & 0x20) != 0)  {  // murske
                BDPrint("MURSKE", "");
                chargeLabel = "MU";
            } else  {
                chargeLabel = "AU";
                priceSector = info.Sector;
            }

            if (!info.HourworkOnly) {
                int DistInt = (int) info.Distance;

                pb.RateUnit = "€/km";
                pb.RateValue = DistInt + " km";

                float tonnRate = priceList.GetKmRate(DistInt, info.VehicleType, priceSector) * returnLoadFactor;

                pb.MassPart = cargoTons * tonnRate;

                pb.TonnRate = ApeMath.round2decString(tonnRate) + " €/t";

                if(pb.MassPart > 0f) {
                    BDPrint(chargeLabel, ApeMath.round2decString(pb.MassPart) + " €");
                    BDPrint("Matka", DistInt + " km");
                    BDPrint("Taksa", pb.TonnRate);
                }
            }

        } // KM charge + common things below

        pb.WaitHourPrice = ApeMath.round2decString(waitingRate) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(hourWorkRate) + " €/h";
        pb.WorkContractHourPrice = ApeMath.round2decString(contractRate) + " €/h";

        pb.WaitingPrice = info.WaitHours.TotalHours() * waitingRate;
        // A recalculation takes out the contract hours that the first calculation added below.
        if(reCalculate)
            info.WorkHours = TimeSpan.FromSeconds(info.WorkHours.TotalSeconds() - info.WorkHours_contract.TotalSeconds());
        pb.HourworkPrice = info.WorkHours.TotalHours() * hourWorkRate;

        pb.hourworkContractPrice = info.WorkHours_contract.TotalHours() * contractRate;

        // Zero-priced items are left out of the breakdown.
        if(pb.WaitingPrice > 0f) {
            BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", info.WaitHours.Hours() + "h" + info.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }

        if(pb.HourworkPrice > 0f) {
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", info.WorkHours.Hours() + "h" + info.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }


        // This is rounded to cents before being added to WaitingPrice. It is added only after
        // ODOTUS is printed, so the breakdown lists the two waits separately.
        float secondsCompensationPrice = ApeMath.round2dec(info.WaitHours_secondary.TotalHours() * waitingRate);

        // This is shown as its own block, then folded into HourworkPrice below.
        if(pb.hourworkContractPrice > 0f) {

            BDPrint("Urakka TT YHT €", ApeMath.round2decString(pb.hourworkContractPrice));
            BDPrint(" Kesto", info.WorkHours_contract.Hours() + "h" + info.WorkHours_contract.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkContractHourPrice);
            BDPrint("Urakka TT lisätään tuntityöhöön", "");
        }

        if(secondsCompensationPrice > 0f) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(secondsCompensationPrice) + " €");
            BDPrint("Kesto", info.WaitHours_secondary.Hours() + "h" + info.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += secondsCompensationPrice;
        }

        // Lisätään urakka hintaan
        pb.HourworkPrice += pb.hourworkContractPrice;
        // This mutates the caller's info: contract hours are added to WorkHours after
        // HourworkPrice was priced from WorkHours alone, so they are billed only at contractRate,
        // never also at hourWorkRate.
        info.WorkHours = info.WorkHours.Add(info.WorkHours_contract); // lisää urakkatunnit tuntitöihin

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        // The text is copied before BDStart is called again.
        pb.FullBreakdown = bd.toString();

        BDStart();

        return pb;
    }

    private PriceBreakdown getPriceJoensuu(TransportInfo ti, PricingMethod pricingMethod, boolean extensionPricing) throws Exception {

        // Fails before any breakdown text is started.
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }

        BDStart();
        PriceBreakdown pricingInfo = new PriceBreakdown();
        String sect = ti.Sector;

        // cargo weight kg -> tonnes
        float cargoLoadInTonn = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Kok m.", ((int)ti.te.totalKilometers) + " km");
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(ti.EndTime));
        BDPrint("Autotyyppi", getCTT(ti.VehicleType));

        // Loads of 0.1 t or less keep their actual weight. Heavier loads are raised to the
        // guaranteed minimum, e.g. 3 t with an 8 t minimum is priced as 8 t.
        if (cargoLoadInTonn > 0.1f)
        {
            BDPrint("Kuorma", ApeMath.round2dec(cargoLoadInTonn) + " tn");

            if (ti.VehicleType == 2) {
                cargoLoadInTonn = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoLoadInTonn);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            } else {
                cargoLoadInTonn = Math.max(MIN_CARGO_LOAD_T, cargoLoadInTonn);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }
        }

        //
        // Get default hour work&wait rates
        //
        float hourworkRate, hourworkExtraRate, requestedWorkRate;
        float waitingRate = priceList.GetTimeRate("WaitTime", ti.VehicleType, sect);
        hourworkRate = priceList.GetTimeRate("WorkTime", ti.VehicleType, sect);

        //
        // Hours - find possible named hour rate for axles
        // If not found existing will be used
        //

        if (ti.VehicleType == 0) {

            // The key is built from the axle count, e.g. 4 axles looks up "WorkTime0.4". If it is
            // missing, the default WorkTime rate stays.
            String APN = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(APN, sect)) {
                hourworkRate = priceList.GetRate(APN, sect);
                BDPrint("Akselit", AXLE_COUNT);
            }
        }
        else if (ti.VehicleType == 2) {

            String APN = "WorkTime2." + AXLE_COUNT_COMBINATION;
            if (priceList.NamedPriceExists(APN, sect)) {
                hourworkRate = priceList.GetRate(APN, sect);
                BDPrint("Akselit", AXLE_COUNT_COMBINATION);
            }
        }

        //
        // TravelType calc
        //

        float hours;
        float carryHourRate = 0;

        // The low three bits select the travel type. Bit 0x80 is tested separately and switches to
        // extension pricing.
        int travelType = ti.TravelType & 7;

        if ((ti.TravelType & 0x80) == 0x80) {

            //
            // Táydet.täte-lisätyö hinnoittelu
            //

            pricingInfo.RateUnit = "€/h";
            // WorkHours is changed on ti itself: each call without reCalculate adds TripTimeM
            // again, so a repeated pricing of the same trip must set reCalculate to keep the trip
            // time from being counted twice.
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }

            hourworkExtraRate = hourworkRate;
            if (travelType == 3 ||
                    travelType == 5) {
                hourworkExtraRate = priceList.GetRate("SiirtoajoLavetti", sect);
            }

            String APN = ti.SelectedNamedPrice;
            // A selected named price replaces the work rate. Without one, work is billed at
            // hourworkExtraRate, while requestedWorkRate keeps the earlier rate for the requested
            // extra line.
            if (priceList.NamedPriceExists(APN, sect)) {
                requestedWorkRate = priceList.GetRate(APN, sect);
                BDPrint("Muut tuntityöt", ApeMath.round2decString(requestedWorkRate) + " " + pricingInfo.RateUnit);
                hourworkRate = requestedWorkRate;
            } else {
                // korvataan tavihinta taksalla hourworkExtraRate
                requestedWorkRate = hourworkRate;
                hourworkRate = hourworkExtraRate;
            }
        }
        else {

            //
            // NORM-Laskutus
            //

            if (travelType == 3 || travelType == 5) {
                // Types 3 and 5 also have bit 2 or bit 4 set, so this test must stay ahead of the
                // Siirtoajo bit test below, or combination runs would be priced as plain carry
                // trips.
                TimeSpan tsTrans = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));
                float distTrans = ti.te.totalKilometers - ti.te.lastStopKilometers;

                float carry_25hour = priceList.GetRate("SiirtoajoLavetti_25", sect);
                float carry_km = priceList.GetRate("SiirtoajoLavetti_km", sect);

                float carryWorkRate = priceList.GetRate("SiirtoajoLavetti", sect);

                pricingInfo.CarryHourPrice = ApeMath.round2decString(carry_25hour) + " €/h";
                pricingInfo.CarryKmPrice = ApeMath.round2decString(carry_km) + " €/km";
                pricingInfo.WorkHourPrice = ApeMath.round2decString(carryWorkRate) + " €/h";

                // yli 25km kuljetukset
                pricingInfo.CarryKmPrice = pricingInfo.CarryHourPrice + " + "  + pricingInfo.CarryKmPrice;
                pricingInfo.RateUnit = "€/km";
                pricingInfo.RateValue = ApeMath.round1decString(distTrans) + " km";

                // Distance and duration are both charged. Example: 30 km at 2 €/km plus 1.5 h at
                // 80 €/h gives 60 + 120 = 180 €.
                pricingInfo.CarryPart = distTrans * carry_km + tsTrans.TotalHours() * carry_25hour;
                pricingInfo.MassPart = 0;

                BDPrint("YHDISTELMÄAJO", ApeMath.round2decString(pricingInfo.CarryPart) + " €");
                BDPrint("Matka", pricingInfo.RateValue);
                BDPrint("Aika", tsTrans.Hours() + "h" + tsTrans.Minutes() + "min");
                BDPrint("Taksa", pricingInfo.CarryKmPrice);
                // Overwritten after the Taksa line is printed, so the KSTT lines show the work
                // rate.
                pricingInfo.CarryHourPrice = ApeMath.round2dec(carryWorkRate) + " €/h";

                // kuormaamaton hintaan tt über
                pricingInfo.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryWorkRate;
                pricingInfo.CarryPart += pricingInfo.CarryHour2Price;

                if (pricingInfo.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pricingInfo.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pricingInfo.CarryHourPrice);
                }

            } else if ((ti.TravelType & 4) == 4 || (ti.TravelType & 2) == 2) {
                //
                // Siirtoajo
                //

                // Lavetti/nuppi kaukosiirto?

                TimeSpan tsCarry = TimeSpan.FromSeconds(ti.TripTimeS);

                if (ti.CarryTripIsTimeBased) {

                    // siirtoajoaika perusteinen hinnoittelu (kesto)

                    String tunnisteBS = "";
                    // When both bits are set, nuppi wins.
                    if ((ti.TravelType & 2) != 0) {
                        carryHourRate = priceList.GetRate("SiirtoajoNuppi", sect);
                        tunnisteBS = "Nuppi";
                    } else if ((ti.TravelType & 4) != 0) {
                        carryHourRate = priceList.GetRate("SiirtoajoLavetti", sect);
                        tunnisteBS = "Lavetti";
                    }

                    pricingInfo.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
                    pricingInfo.CarryKmPrice = pricingInfo.CarryHourPrice;
                    pricingInfo.RateUnit = "€/h";
                    pricingInfo.RateValue = tsCarry.Hours() + "h " + tsCarry.Minutes() + "min";
                    pricingInfo.CarryPart = tsCarry.TotalHours() * carryHourRate;
                    pricingInfo.MassPart = 0;

                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pricingInfo.CarryPart) + " €");
                    BDPrint("Tyyppi", tunnisteBS);
                    BDPrint("Taksa", pricingInfo.CarryHourPrice);
                    BDPrint("Kesto", pricingInfo.RateValue);
                    // From here on, waiting and secondary waiting are priced at the carry hour
                    // rate, not the WaitTime rate.
                    waitingRate = carryHourRate;

                } else {

                    // yli 25km siirto-ajot

                    float kmSiirto = ti.DistanceS;

                    float carry_km = 0;
                    BDPrint("Yli 25km siirto", "€/km");

                    String tunnisteBS = "";
                    if ((ti.TravelType & 2) != 0) {
                        carry_km = priceList.GetRate("SiirtoajoNuppi_km", sect);
                        carryHourRate = priceList.GetRate("SiirtoajoNuppi_25", sect);
                        tunnisteBS = "Nuppi";
                    } else if ((ti.TravelType & 4) != 0) {
                        carry_km = priceList.GetRate("SiirtoajoLavetti_km", sect);
                        carryHourRate = priceList.GetRate("SiirtoajoLavetti_25", sect);
                        tunnisteBS = "Lavetti";
                    }

                    pricingInfo.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
                    pricingInfo.CarryKmPrice = ApeMath.round2decString(carry_km) + " €/km";

                    // yli 25km siirto
                    pricingInfo.CarryKmPrice = pricingInfo.CarryHourPrice + " + "  + pricingInfo.CarryKmPrice;
                    pricingInfo.RateUnit = "€/km";
                    pricingInfo.RateValue = ApeMath.round1decString(kmSiirto) + " km";

                    pricingInfo.CarryPart = kmSiirto * carry_km + tsCarry.TotalHours() * carryHourRate;
                    pricingInfo.MassPart = 0;

                    BDPrint("SIIRTOAJO", ApeMath.round2decString(pricingInfo.CarryPart) + " €");
                    BDPrint("Tyyppi", tunnisteBS);
                    BDPrint("Matka", pricingInfo.RateValue);
                    BDPrint("Aika", tsCarry.Hours() + "h" + tsCarry.Minutes() + "min");
                    BDPrint("Taksa", pricingInfo.CarryKmPrice);
                }

                pricingInfo.CarryHourPrice = ApeMath.round2decString(carryHourRate) + " €/h";
                // In distance-based carry this is the _25 hour rate, not a work rate.
                pricingInfo.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryHourRate;
                pricingInfo.CarryPart += pricingInfo.CarryHour2Price;

                if (pricingInfo.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pricingInfo.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pricingInfo.CarryHourPrice);
                }

            } else if (ti.HourworkOnly) {
                //
                // Tuntityö
                //

                pricingInfo.RateUnit = "€/h";
                pricingInfo.RateValue = "TT";

            } else {
                //
                // Metriä työ/km/tn
                //

                int distanceKm = (int)ti.Distance;

                pricingInfo.RateUnit = "€/t";
                pricingInfo.RateValue = distanceKm + " km";

                float kmTaksa = priceList.GetKmRate(distanceKm, ti.VehicleType , sect);

                // Uses the weight after the minimum guarantee. Example: 5 t actual, 8 t minimum, 4
                // €/t gives 32 €.
                pricingInfo.MassPart = cargoLoadInTonn * kmTaksa;
                pricingInfo.TonnRate = ApeMath.round2decString(kmTaksa) + " €/t";
                pricingInfo.CarryPart = 0;
                pricingInfo.TransitExtra = 0;

                BDPrint("AU", ApeMath.round2decString(pricingInfo.MassPart) + " €");
                BDPrint("AU km", pricingInfo.RateValue);
                BDPrint("Taksa", pricingInfo.TonnRate);
                BDPrint("Sektori", sect);
            }

            requestedWorkRate = hourworkRate;
        }

        pricingInfo.WaitHourPrice = ApeMath.round2decString(waitingRate) + " €/h";
        pricingInfo.WorkHourPrice = ApeMath.round2decString(hourworkRate) + " €/h";

        pricingInfo.WaitingPrice = ti.WaitHours.TotalHours() * waitingRate;
        pricingInfo.HourworkPrice = ti.WorkHours.TotalHours() * hourworkRate;

        if (pricingInfo.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pricingInfo.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pricingInfo.WaitHourPrice);
        }
        if (pricingInfo.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pricingInfo.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pricingInfo.WorkHourPrice);
        }

        // Secondary waiting is capped at 2 h whenever CarryTripIsTimeBased is false, whatever the
        // travel type. Hours beyond 2 are priced separately below.
        hours = ti.WaitHours_secondary.TotalHours();

        if (ti.CarryTripIsTimeBased == false) {
            // yli 25km alueella, lasketaan vain kaksi tuntia
            hours = Math.min(hours, 2);
        }

        float koWaitingPrice = hours * waitingRate;

        if (koWaitingPrice > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(koWaitingPrice) + " €");
            if (ti.CarryTripIsTimeBased == false && ti.WaitHours_secondary.Hours() >= 2) {
                BDPrint("Kesto", "2h");
            } else {
                BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            }
            BDPrint("Taksa", pricingInfo.WaitHourPrice);
            pricingInfo.WaitingPrice += koWaitingPrice;
        }

        // The part beyond 2 h uses the nuppi or lavetti 2h rate. If neither bit 2 nor bit 4 is
        // set, that excess is not billed at all. Example: 3.5 h at 50 €/h and a 2h rate of 70 €/h
        // gives 2 × 50 + 1.5 × 70 = 205 €.
        if (ti.WaitHours_secondary.TotalHours() > 2 && ti.CarryTripIsTimeBased == false) {
            // ylitetään siirtoajo-odotushinnoittelurajat, hinnoitellaan ylärajan ylityksen

            if ((ti.TravelType & 2) != 0) {

                // hinnoittelu ylimeno siirtoodotus, nuppi

                float p = priceList.GetRate("SiirtoOdotusNuppi2h", sect);
                float h = ti.WaitHours_secondary.TotalHours() - 2;
                TimeSpan time = TimeSpan.FromHours(h);
                koWaitingPrice = h * p;

                BDPrint("KS-ODOTUS(YLI 2h)", ApeMath.round2decString(koWaitingPrice) + " €");
                BDPrint("Kesto", time.Hours() + "h" + time.Minutes() + "min");
                BDPrint("Taksa", ApeMath.round2decString(p) + " €/h");

                pricingInfo.WaitingPrice += koWaitingPrice;

            } else if ((ti.TravelType & 4) != 0) {

                // hinnoittelu ylimeno siirtoodotus, lavetti

                float p = priceList.GetRate("SiirtoOdotusLavetti2h", sect);
                float h = ti.WaitHours_secondary.TotalHours() - 2;
                TimeSpan time = TimeSpan.FromHours(h);
                koWaitingPrice = h * p;

                BDPrint("KS-ODOTUS(YLI 2h)", ApeMath.round2decString(koWaitingPrice) + " €");
                BDPrint("Kesto", time.Hours() + "h" + time.Minutes() + "min");
                BDPrint("Taksa", ApeMath.round2decString(p) + " €/h");

                pricingInfo.WaitingPrice += koWaitingPrice;
            }
        }

        // lisäkilometrit ja tuntityöt debug infoon
        BDPrint("--------------", "");
        // Placed after the last change to the breakdown's price fields.
        BDPrint("YHTEENSÄ", pricingInfo.TotalPrice());

        if (ti.ExtraHourworkMinutes != 0)
        {
            BDPrint();
            // This is only printed and never added to pricingInfo. Example: 90 min at 60 €/h shows
            // 90 €.
            BDPrint("TT pyydetty lisä", ApeMath.round2decString((requestedWorkRate * ti.ExtraHourworkMinutes) / 60f) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min" );
        }

        if (ti.ExtraKilometers != 0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
        }

        // The text is copied out before BDStart runs again for the next call.
        pricingInfo.FullBreakdown = bd.toString();
        BDStart();

        return pricingInfo;
    }

    /**
     * Builds the price breakdown for one transport and writes the same steps as text into
     * FullBreakdown. It throws if no price list is loaded.
     */
    private PriceBreakdown getPriceLpr(TransportInfo ti, PricingMethod pricingMethod, boolean isRealBreakdown) throws Exception {

        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");
        BDStart();

        PriceBreakdown b = new PriceBreakdown();

        String sector = ti.Sector;

        // The cargo sum is divided by 1000. For example, 12000 + 8000 gives 20.0.
        float mt = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000.0f;

        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", getCTT(ti.VehicleType));

        if (ti.VehicleType == 0 || ti.VehicleType == 1) {
            BDPrint("Akselit", AXLE_COUNT);
        } else {
            BDPrint("Akselit", AXLE_COUNT_COMBINATION);
        }

        // Loads of 0.1 or less are not printed.
        if (mt > 0.1f) BDPrint("Kuorma", ApeMath.round2decString(mt) + " t");


        float ylisaAlennus = 0;
        // Night time up to 60 does not count. For example, 7200 gives 7200 / 3600 = 2.0 hours
        // times the YoLisa rate.
        if (ti.nightTime > 60) {
            ylisaAlennus = ti.nightTime / 3600.0f * priceList.GetRate("YoLisa", sector);
        }

        TimeSpan tsSiirtoPois = new TimeSpan();

        // TTSa = työtuntitaksa, TTMa = odotustuntitaksa
        float TTSa, TTMa;
        // A vehicle type of 0 takes rates keyed by AXLE_COUNT. Type 1 uses GetTimeRate. Other
        // types try the exact combination key first, then the 2.9 keys for 9 or more axles, and
        // otherwise fall back to GetTimeRate.
        if (ti.VehicleType == 0) {
            String na;
            na = "WorkTime0." + AXLE_COUNT;
            TTSa = priceList.GetRate(na, sector);
            na = "WaitTime0." + AXLE_COUNT;
            TTMa = priceList.GetRate(na, sector);
        } else if (ti.VehicleType == 1) {
            TTMa = priceList.GetTimeRate("WaitTime", ti.VehicleType, sector);
            TTSa = priceList.GetTimeRate("WorkTime", ti.VehicleType, sector);
        } else {
            if (priceList.NamedPriceExists("WaitTime2." + AXLE_COUNT_COMBINATION, sector)) {
                TTMa = priceList.GetRate("WaitTime2." + AXLE_COUNT_COMBINATION, sector);
                TTSa = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, sector);
            } else {
                if (AXLE_COUNT_COMBINATION >= 9) {
                    TTMa = priceList.GetRate("WaitTime2.9", sector);
                    TTSa = priceList.GetRate("WorkTime2.9", sector);
                } else {
                    TTMa = priceList.GetTimeRate("WaitTime", ti.VehicleType, sector);
                    TTSa = priceList.GetTimeRate("WorkTime", ti.VehicleType, sector);
                }
            }
        }

        // Only the lowest three bits of TravelType are kept, so this equals TravelType & 7. A
        // value of 3 means bits 1 and 2 are set, and 5 means bits 1 and 4.
        int groupFlag = (ti.TravelType & 4) + (ti.TravelType & 2) + (ti.TravelType & 1);

        float kuljetusMa;
        if ((ti.TravelType & 128) == 128) {

            b.RateUnit = "€/h";

            if (ti.SelectedNamedPrice.equals("Yhdistetty")) {
                BDPrint("YHDISTETTY AJO", "€/km ja €/h");

                // ti.WorkHours is changed on the caller's object. When reCalculate is true the
                // trip time is not added again, because it was already added on an earlier call
                // and would otherwise be counted twice.
                if (!reCalculate) ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
                float taksaKm;
                // Axle counts are clamped to the range 2 to 4 when building the key. For example,
                // 6 axles uses the "0.4" rates and 1 axle uses "0.2".
                if (AXLE_COUNT < 2) {
                    TTSa = priceList.GetRate("YhdistettyH0.2", sector);
                    taksaKm = priceList.GetRate("YhdistettyKm0.2", sector);
                } else if (AXLE_COUNT > 4) {
                    TTSa = priceList.GetRate("YhdistettyH0.4", sector);
                    taksaKm = priceList.GetRate("YhdistettyKm0.4", sector);
                } else {
                    TTSa = priceList.GetRate("YhdistettyH0." + AXLE_COUNT, sector);
                    taksaKm = priceList.GetRate("YhdistettyKm0." + AXLE_COUNT, sector);
                }


                float matka;
                // When the trip includes a transfer, the shorter of the two distances is billed.
                if (PriceHelper.HasSiirto(ti.TravelType)) {
                    matka = Math.min(ti.Distance, ti.DistanceS);
                } else {
                    matka = ti.Distance;
                }

                b.MassPart = taksaKm * matka;
                BDPrint("Km-osuus", ApeMath.round2decString(b.MassPart) + " €");
                BDPrint("Km-taksa", taksaKm + " €/km x " + ApeMath.round1decString(matka) + " km");

                // A zero carry rate keeps the KSTT charge below at 0 for combined runs.
                kuljetusMa = 0;
            } else {

                if ((ti.TravelType & 4) == 4) { // LMK
                    // Time with the machines on is kept in tsSiirtoPois and billed later at
                    // kuljetusMa as KSTT. Time with the machines off is added to the work hours
                    // instead. Bit 4 is checked first, so it wins when bit 2 is also set.
                    tsSiirtoPois = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);
                    if (!reCalculate)
                        ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                    kuljetusMa = priceList.GetRate("SiirtoajoLMK", sector);
                    b.CarryHour2Price = kuljetusMa;
                    b.CarryHourPrice = b.CarryHour2Price + " €/h";
                } else
                if ((ti.TravelType & 2) == 2) { // oma kalusto
                    tsSiirtoPois = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);
                    if (!reCalculate)
                        ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                    kuljetusMa = priceList.GetRate("SiirtoajoOma", sector);
                    b.CarryHour2Price = kuljetusMa;
                    b.CarryHourPrice = b.CarryHour2Price + " €/h";
                } else {
                    if (!reCalculate) ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

                    // If no named price matches, TTSa keeps the rate chosen by vehicle type above.
                    if (ti.SelectedNamedPrice.startsWith("Hiab0")) {

                        if (AXLE_COUNT > 4) TTSa = priceList.GetRate("Hiab0.4", sector);
                        else if (AXLE_COUNT < 2) TTSa = priceList.GetRate("Hiab0.2", sector);
                        else TTSa = priceList.GetRate("Hiab0." + AXLE_COUNT, sector);

                        BDPrint("HIAB", ApeMath.round2decString(TTSa) + " " + b.RateUnit);

                    } else if (ti.SelectedNamedPrice.startsWith("Vaihtolava0")) {

                        if (AXLE_COUNT > 4) TTSa = priceList.GetRate("Vaihtolava0.4", sector);
                        else if (AXLE_COUNT < 2) TTSa = priceList.GetRate("Vaihtolava0.2", sector);
                        else TTSa = priceList.GetRate("Vaihtolava0." + AXLE_COUNT, sector);

                        BDPrint("Vaihtolava", ApeMath.round2decString(TTSa) + " " + b.RateUnit);

                    } else if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
                        TTSa = priceList.GetRate(ti.SelectedNamedPrice, sector);
                        BDPrint("Muut tuntityöt", ApeMath.round2decString(TTSa) + " " + b.RateUnit);
                    }
                    kuljetusMa = 0;
                }
            }

        } else {
            // Bit 64 is a fixed per-tonne price taken from the selected named rate. For example,
            // 20 t at 5.00 €/t gives 100.00 €.
            if ((ti.TravelType & 64) == 64) {
                float cl;
                cl = priceList.GetRate(ti.SelectedNamedPrice, sector);
                b.RateUnit = "€/t";
                b.RateValue = mt + " t";
                b.TonnRate = ApeMath.round2decString(cl) + " €/t";
                b.MassPart = cl * mt;
                b.CarryPart = 0;
                BDPrint("KIINTEÄ", b.TonnRate, ApeMath.round2decString(b.MassPart) + " €");
            } else {

                String lavetti = "Oma";

                if ((groupFlag == 3) || (groupFlag == 5)) {

                    // The longer of the two trip times is billed.
                    TimeSpan tA = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));
                    float kmYht = ti.te.totalKilometers;
                    float kmViimeinen = ti.te.lastStopKilometers;
                    float carryRate;

                    if ((ti.TravelType & 4) != 0) {
                        carryRate = priceList.GetRate("YhdLMK", sector);
                        if (ti.te.setIsErikoisAjo)
                            carryRate = priceList.GetRate("YhdLMKLisa", sector) + carryRate;
                        lavetti = "LMK";
                    } else if ((ti.TravelType & 2) != 0) {
                        carryRate = priceList.GetRate("YhdOma", sector);
                        lavetti = "Oma";
                    } else {
                        lavetti = "";
                        carryRate = 0;
                    }

                    // Any positive YhdSairanen rate replaces the LMK or Oma rate chosen above,
                    // even when that rate was zero.
                    if (priceList.optGetRate("YhdSairanen", sector, 0) > 0)
                        carryRate = priceList.GetRate("YhdSairanen", sector);

                    b.RateUnit = "€/h";

                    b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                    b.RateValue = tA.Hours() + "h " + tA.Minutes() + "min";

                    b.MassPart = 0;

                    b.CarryPart = tA.TotalHours() * carryRate;
                    BDPrint("AKS", ApeMath.round2decString(b.CarryPart) + " €");
                    BDPrint("Lavetti", lavetti);
                    BDPrint("Aika", b.RateValue);
                    BDPrint("Taksa", b.CarryHourPrice);

                    b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                    // Secondary work hours are billed at the carry rate and added to CarryPart.
                    b.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryRate;
                    b.CarryPart += b.CarryHour2Price;

                    if (b.CarryHour2Price > 0) {
                        BDPrint("KSTT", ApeMath.round2decString(b.CarryHour2Price) + " €");
                        BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint("Taksa", b.CarryHourPrice);
                    }


                } else if (((ti.TravelType & 4) == 4) || ((ti.TravelType & 2) == 2)) {

                    TimeSpan tA = TimeSpan.FromSeconds(ti.TripTimeS);
                    float carryRate;

                    // Bit 4 is always billed by time. Bit 2 is billed per km only when
                    // CarryTripIsTimeBased is false and SiirtoajoOma_Km is non-zero.
                    if (ti.CarryTripIsTimeBased || (ti.TravelType & 4) != 0 || priceList.GetRate("SiirtoajoOma_Km", sector) == 0) {

                        if ((ti.TravelType & 4) != 0) {
                            carryRate = priceList.GetRate("SiirtoajoLMK", sector);
                            if (ti.te.setIsErikoisAjo)
                                carryRate += priceList.GetRate("YhdLMKLisa", sector);
                            lavetti = "LMK";
                        } else if ((ti.TravelType & 2) != 0) {
                            carryRate = priceList.GetRate("SiirtoajoOma", sector);
                        } else {
                            lavetti = "";
                            carryRate = 0;
                        }

                        b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                        b.CarryKmPrice = b.CarryHourPrice;

                        b.RateUnit = "€/h";
                        b.RateValue = tA.Hours() + "h " + tA.Minutes() + "min";

                        b.CarryPart = tA.TotalHours() * carryRate;
                        b.MassPart = 0;
                        BDPrint("SIIRTOAJO", ApeMath.round2decString(b.CarryPart) + " €");
                        BDPrint("Lavetti", lavetti);
                        BDPrint("Taksa", b.CarryHourPrice);
                        BDPrint("Kesto", b.RateValue);

                    } else {

                        // kilometripohjainen siirto: km-taksa + tuntitaksa
                        float matkaS = ti.DistanceS;

                        BDPrint("Yli 15km siirto", "€/km");

                        float kmTaksa = priceList.GetRate("SiirtoajoOma_Km", sector);
                        carryRate = priceList.GetRate("SiirtoYli15km", sector);

                        b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                        b.CarryKmPrice   = ApeMath.round2decString(kmTaksa) + " €/km";
                        // This replaces the km-only text with a combined "hourly + per km" text.
                        b.CarryKmPrice = b.CarryHourPrice + " + " + b.CarryKmPrice;

                        b.RateUnit = "€/km";
                        b.RateValue = ApeMath.round1decString(matkaS) + " km";

                        // For example, 20 km at 1.50 €/km plus 1.5 h at 80 €/h gives 30 + 120 =
                        // 150.
                        b.CarryPart = kmTaksa * matkaS + tA.TotalHours() * carryRate;
                        b.MassPart = 0;

                        BDPrint("SIIRTOAJO", ApeMath.round2decString(b.CarryPart) + " €");
                        BDPrint("Lavetti", "Oma");
                        BDPrint("Matka", b.RateValue);
                        BDPrint("Aika", tA.Hours() + "h" + tA.Minutes() + "min");
                        BDPrint("Taksa", b.CarryKmPrice);

                    }
                    b.CarryHourPrice = ApeMath.round2decString(carryRate) + " €/h";
                    b.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryRate;
                    b.CarryPart += b.CarryHour2Price;

                    if (b.CarryHour2Price > 0) {
                        BDPrint("KSTT", ApeMath.round2decString(b.CarryHour2Price) + " €");
                        BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint("Taksa", b.CarryHourPrice);
                    }

                } else {

                    float murskeKerroin = 1.0f;
                    if ((ti.TravelType & 32) != 0) {
                        // MURSKEAJO_ALENNUS is a fraction. For example, 0.1 gives a factor of 0.9
                        // and prints as "-10.0%".
                        murskeKerroin = 1.0f - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE", -MURSKEAJO_ALENNUS * 100.0f + "%");
                    }

                    if (!ti.HourworkOnly) {
                        // The distance is cut to whole km before the rate lookup, so 14.9 km is
                        // looked up as 14.
                        int KM = (int) ti.Distance;

                        b.RateUnit = "€/km";
                        b.RateValue = KM + " km";

                        // A per-tonne rate is taken by km band and vehicle type. MassPart is
                        // tonnes times that rate.
                        float massPrice = priceList.GetKmRate(KM, ti.VehicleType, sector) * murskeKerroin;

                        b.MassPart = mt * massPrice;
                        b.TonnRate = ApeMath.round2decString(massPrice) + " €/t";

                        b.CarryPart = 0;
                        b.TransitExtra = 0;

                        BDPrint("AU", ApeMath.round2decString(b.MassPart) + " €");
                        BDPrint("Matka", KM + " km");
                        BDPrint("Taksa", b.TonnRate);
                        BDPrint("Sektori", sector);
                    } else {
                        b.RateUnit = "€/h";
                        b.RateValue = "TT";
                    }

                }
            }
            // The non-hourly branches never bill KSTT through kuljetusMa, so kstt below comes out
            // as 0 for them.
            kuljetusMa = 0;
        }


        b.WaitHourPrice = ApeMath.round2decString(TTMa) + " €/h";
        b.WorkHourPrice = ApeMath.round2decString(TTSa) + " €/h";

        // The charge is rounded to two decimals before it is compared with zero or added.
        float kstt = ApeMath.round2dec(tsSiirtoPois.TotalHours() * kuljetusMa);

        b.WaitingPrice = ti.WaitHours.TotalHours() * TTMa;
        // The night supplement sits inside HourworkPrice. It therefore shows in the TT line as
        // well as in its own Yölisä line.
        b.HourworkPrice = ti.WorkHours.TotalHours() * TTSa + ylisaAlennus;

        if (b.WaitingPrice > 0) {
            BDPrint("ODOTUS", ApeMath.round2decString(b.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", b.WaitHourPrice);
        }
        if (b.HourworkPrice > 0) {
            BDPrint("TT", ApeMath.round2decString(b.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", b.WorkHourPrice);
        }

        if (kstt > 0) {
            BDPrint("KSTT", ApeMath.round2decString(kstt) + " €");
            BDPrint("Kesto", tsSiirtoPois.Hours() + "h" + tsSiirtoPois.Minutes() + "min");
            BDPrint("Taksa", ApeMath.round2decString(kuljetusMa) + " €/h");
        }

        // kstt is added only after the TT line has been printed, so the printed TT sum leaves it
        // out while the total includes it.
        b.HourworkPrice += kstt;

        // Secondary wait hours use the same wait rate and are added to WaitingPrice only when
        // positive.
        kstt = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * TTMa);

        if (kstt > 0) {
            BDPrint("KS-ODOTUS", ApeMath.round2decString(kstt) + " €");
            BDPrint("Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", b.WaitHourPrice);
            b.WaitingPrice += kstt;
        }


        if (ylisaAlennus > 0) {
            BDPrint("Yölisä", ApeMath.round2decString(ylisaAlennus) + " €");
            BDPrint("Kesto", TimeSpan.FromSeconds(ti.nightTime).toStringDisplay());
            BDPrint("Taksa", ApeMath.round2decString(priceList.GetRate("YoLisa", sector)) + " €/h");
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", b.TotalPrice());

        // The text is captured first, then the builder is restarted so the next call begins empty.
        b.FullBreakdown = bd.toString();
        BDStart();
        return b;


    }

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
                workTariff = priceList.GetRate("WorkTime3", sector);
            else if (combinedError >= 67.9)
                workTariff = priceList.GetRate("WorkTime68", sector);
            else
                workTariff = priceList.GetRate("WorkTime2", sector);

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
                workTariff = priceList.GetRate(SModifiedKeyWT, sector);
            }
            catch (Exception ignore) {}

            try
            {
                String SModifiedKeyWT = "WaitTime0." + AXLE_COUNT;
                waitTariff = priceList.GetRate(SModifiedKeyWT, sector);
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
                workTariff = priceList.GetTimeRate(key, 2, sector);
                sNoteKind = "lavetti";
            }
            else
            {
                workTariff = priceList.GetTimeRate(key, 0, sector);
                sNoteKind = "nuppi";
            }

            // For example, 1 h 30 min at 80 €/h gives 120.00. RateValue shows only the hour and
            // minute components.
            TimeSpan span = TimeSpan.FromSeconds(transport.TripTimeS);
            res.RateUnit = "€/h";
            res.RateValue = span.Hours() + "h" + span.Minutes() + "min";
            res.MassPart = ApeMath.round2dec(span.TotalHours() * workTariff);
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
            float mk_l = priceList.GetRate("sovaKplLisakone", "KY");
            float mk_1 = priceList.GetRate("sovaKplKone", "KY");
            float mk_v = priceList.GetRate("sovaKplVali", "KY");
            float mk_2 = priceList.GetRate("sovaKplVali", "KY");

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
                        kmhinta = priceList.GetRate("sovaLavettiKm", "KY");
                    else
                        kmhinta = priceList.GetRate("sovaNuppiKm", "KY");
                    kilometer_lisamaksu = ApeMath.round2dec(kmhinta * kmSovaMax);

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
                        kmhinta = priceList.GetRate("sovaLavettiKm200", "KY");
                    else
                        kmhinta = priceList.GetRate("sovaNuppiKm200", "KY");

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

                float tt_taksa = priceList.GetTimeRate("sovaWorkTime", tyyppi, sector);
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
                waitTariff = priceList.GetTimeRate("sovaWorkTime", 0, sector);
            }
            catch (Exception ignore) {}
        }

        // --------------------------------------------------------------------------------------
        // MURSKEET
        else if (mty_flags == 1 && !overridePricing)
        {
            // The distance is truncated to whole kilometres for the rate lookup. For example, 12.9
            // km becomes 12.
            int km = (int) transport.te.totalKilometers;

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
                    float yhdistelma_maksu = priceList.GetRate("sovaKplKone", "KY");

                    res.TonnRate = ApeMath.round2decString(yhdistelma_maksu);
                    res.CarryPart = yhdistelma_maksu;
                    BDPrint("YHDISTELMÄAJO", ApeMath.round2decString(res.CarryPart) + " €");
                    BDPrint("Massa", "1 x", "" + res.TonnRate + " €");
                }
                else
                {
                    res.RateUnit = "€/km";
                    res.RateValue = "€/t";

                    float maksu = priceList.GetKmRate(km, transport.VehicleType, sector);

                    res.MassPart = maksu * weight_t;
                    res.TonnRate = ApeMath.round2decString(maksu) + " €/t";
                    BDPrint("AU", ApeMath.round2decString(res.MassPart) + " €");
                    BDPrint("Matka", km + " km");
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
        float sec = ApeMath.round2dec(transport.WaitHours_secondary.TotalHours() * waitTariff);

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
			// "WorkTime0.4" and fewer to "WorkTime0.3".
			if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, sector)) {
				baseHourWorkPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, sector);
			} else if (AXLE_COUNT >= 4) {
				baseHourWorkPrice = priceList.GetRate("WorkTime0.4", sector);
			} else {
				baseHourWorkPrice = priceList.GetRate("WorkTime0.3", sector);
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

	/**
	 * Builds one PriceBreakdown for a trip. When tariff is true, the night and Saturday
	 * surcharges, hourly work pricing and per-ton pricing are skipped, and only transfer,
	 * secondary-time and meter-toggle parts are priced. Throws if no price list is loaded.
	 */
	private PriceBreakdown getPricePori(TransportInfo ti, PricingMethod pm, boolean tariff) throws Exception{
		float WaitingPricePerHour, HourworkPricePerHour; // muuttujat käyttöön, koska voidaan käyttää sekä normihintataulukkoa, että nimettyjä hintoja
		
		
		if(this.priceList == null){
			throw new Exception("ei hinnastoa ladattuna!");
		}
		
		this.BDStart();
		PriceBreakdown ret = new PriceBreakdown();
		ret.Json = new JSONObject();
		
		String tariffName = ti.Sector;
		// Front and rear loads are in kilograms, so 12500 + 8000 gives 20.5 t.
		float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear)/1000f;
		

		if(ti.VehicleType == 2){
			WaitingPricePerHour = priceList.GetRate("WaitTime2_60", tariffName);
			// Without an exact combination price, combinations under 7 use the .7 rate and all
			// others use the .9 rate.
			if(priceList.NamedPriceExists("WorkTime2." + this.AXLE_COUNT_COMBINATION, tariffName))
				HourworkPricePerHour = priceList.GetRate("WorkTime2." + this.AXLE_COUNT_COMBINATION, tariffName);
			else if(this.AXLE_COUNT_COMBINATION < 7)
				HourworkPricePerHour = priceList.GetRate("WorkTime2.7", tariffName);
			else 	
				HourworkPricePerHour = priceList.GetRate("WorkTime2.9", tariffName);
	
		}
		else if(ti.VehicleType == 1){
			HourworkPricePerHour = priceList.GetRate("WorkTime1", tariffName);
			WaitingPricePerHour = priceList.GetRate("WaitTime1", tariffName);
		}
		else { // perus ajoneuvo
			// Axle counts without their own price fall back to the 4-axle rate.
			HourworkPricePerHour = priceList.NamedPriceExists("WorkTime0." + this.AXLE_COUNT, tariffName) ?
					priceList.GetRate("WorkTime0." + this.AXLE_COUNT, tariffName) : priceList.GetRate("WorkTime0.4", tariffName);
			WaitingPricePerHour = priceList.NamedPriceExists("WaitTime0." + this.AXLE_COUNT, tariffName) ?
					priceList.GetRate("WaitTime0." + this.AXLE_COUNT, tariffName) : priceList.GetRate("WaitTime0.4", tariffName);
		}
		
		// kuormatakuu
		if(cargoT > 0.1f){
			this.BDPrint("Kuorma", ApeMath.round2decString(cargoT) + " tn");
			
			if(ti.VehicleType == 2){ 
				// A load over 0.1 t is priced at no less than the guaranteed minimum, so 8 t with
				// a 15 t guarantee is priced as 15 t. An empty load stays unraised.
				cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoT);
				this.BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
			}
			else { 
				cargoT = Math.max(MIN_CARGO_LOAD_T, cargoT);
				this.BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
			}
		}
		

		
		// nuppien siirto, matkanveto
		float transfer = 0;
		
		// yölisa ja launtailisä
		float yolisaKerroin = 1;
		// The surcharges add rather than multiply: night over 60 s gives 1.1, Saturday gives 1.15,
		// and both give 1.25.
		if((ti.nightTime > 60 /*sekuntia*/))
			yolisaKerroin += 0.1f;
		// The weekday comes from the device clock when the price is calculated, not from the
		// trip's own times.
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		if(dow == Calendar.SATURDAY)
			yolisaKerroin += 0.15f;
	
		// yölisä yms. ei koske hinausta tasahintainen! 
		if(yolisaKerroin > 1 && !tariff){ 
			// The base rates are scaled here, so later code that starts from HourworkPricePerHour
			// must not apply yolisaKerroin again.
			WaitingPricePerHour *= yolisaKerroin;
			HourworkPricePerHour *= yolisaKerroin;
		}
		
		this.BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
		this.BDPrint("Aika",  SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));		
		this.BDPrint("Tyyppi", this.getCTT(ti.VehicleType));

		this.BDPrint("Takuu", ApeMath.round2decString(cargoT) + " tn");		
		
		if((PriceHelper.IsTuntityo(ti.TravelType) ) && !tariff){
			this.BDPrint("LOHKO", "Tuntityö €/h");
			ret.RateUnit = "€/h";
			// pohjalaskut kerran, muiden laskujen tai rekisteröintien jälkeen kun dataa enemmän
			if(!this.reCalculate){
				// Trip time is added to WorkHours only on the first pass. A recalculation would
				// otherwise count the same trip again.
				ti.WorkHours = ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM));
			}
			
			float cRate = HourworkPricePerHour;
			
			// MASSA / KIVIAINESTUNTI
			if(ti.SelectedNamedPrice.equals("Massa_TT") || ti.SelectedNamedPrice.equals("Kiviaines_TT")){				
				if(ti.VehicleType == 2){
					cRate = this.priceList.NamedPriceExists("MassaTT2." + this.AXLE_COUNT_COMBINATION, tariffName) ? 
							priceList.GetRate("MassaTT2." + this.AXLE_COUNT_COMBINATION, tariffName) :
								(this.AXLE_COUNT_COMBINATION < 7 ? priceList.GetRate("MassaTT2.7", tariffName) : priceList.GetRate("MassaTT2.9", tariffName));					
				}
				else if(ti.VehicleType == 1)
					cRate = priceList.GetRate("MassaTT1", tariffName);
				else 
					cRate = priceList.NamedPriceExists("MassaTT." + this.AXLE_COUNT, tariffName) ? 
							priceList.GetRate("MassaTT." + this.AXLE_COUNT, tariffName) :
								priceList.GetRate("MassaTT.4", tariffName);	
				
				// The Massa/Kiviaines rates are fresh lookups that bypass the scaling above, so
				// the surcharge is applied here.
				cRate *= yolisaKerroin;
			}

			HourworkPricePerHour = cRate;
		
			// Muu ajo (laskettu normaalisti)
			if(priceList.NamedPriceExists(ti.SelectedNamedPrice, tariffName)){
				// A matching named price replaces any rate chosen above and gets its own
				// surcharge.
				HourworkPricePerHour = priceList.GetRate(ti.SelectedNamedPrice, tariffName) * yolisaKerroin;
				this.BDPrint("Muu ajo", ApeMath.round2decString(HourworkPricePerHour) + " " + ret.RateUnit);
			}
			
			ret.Json.put("Tt", HourworkPricePerHour);
		}
		
		// ::::::::::::::: MEKAAN SIIRTO TAKSALAULUT ::::::::::::::
		else if((ti.TravelType & 0x100) == 0x100){
			float taksa;
			// Up to 2 km and up to 15 km are flat fees. From 15 km the fee is per km, so 20 km
			// costs 20 × MeterToggle3.
			if(ti.Distance < 2){ taksa = priceList.GetRate("MeterToggle1", tariffName); BDPrint("HINAUS", "alle 2 km"); BDPrint("Taksa", ApeMath.round2decString(taksa)+ " €/krt"); }
			else if(ti.Distance < 15){ taksa = priceList.GetRate("MeterToggle2", tariffName); BDPrint("HINAUS", "2-15 km"); BDPrint("Taksa", ApeMath.round2decString(taksa)+ " €/krt"); }
			else { taksa = priceList.GetRate("MeterToggle3", tariffName) * ti.Distance; BDPrint("HINAUS", "yli 15 km"); BDPrint("Hinta", ApeMath.round2decString(taksa)+ " €");BDPrint("Taksa", priceList.GetRate("MeterToggle3", tariffName)+ " €/km");  }
			ret.CarryPart += taksa;
		}
		
		// tonnihinta matkan mukaan
		else if((ti.TravelType & 1) == 1 && !tariff){
			int km = (int) ti.Distance;
			if(!ti.HourworkOnly){
				// paluukuorma alentaa tonnihintaa
				float rateFactor = ((ti.TravelType & 8) != 0 ? 0.6f : 1.0f) * yolisaKerroin;
				ret.RateUnit = "€/t";
				ret.RateValue = km + " km";
				if((ti.TravelType & 0x20) != 0){
					// Crushed-rock rates come from the fixed "TH" table instead of the sector, and
					// the displayed rate excludes rateFactor.
					float tonRate = priceList.GetKmRate(km, ti.VehicleType, "TH");
					ret.MassPart = cargoT * tonRate * rateFactor;
					ret.TonnRate = ApeMath.round2decString(tonRate) + " €/t";
					this.BDPrint("MURSKE", ApeMath.round2decString(ret.MassPart) + " €");
					this.BDPrint("Matka", km + " km");
					this.BDPrint("Taksa", ret.TonnRate);
					ret.Json.put("Au", tonRate);
				}
				else {
					float tonRate = priceList.GetKmRate(km, ti.VehicleType, tariffName);
					ret.MassPart = cargoT * tonRate * rateFactor;
					ret.TonnRate = ApeMath.round2decString(tonRate * rateFactor) + " €/t";
					this.BDPrint("AU", ApeMath.round2decString(ret.MassPart) + " €");
					this.BDPrint("Matka", km + " km");
					this.BDPrint("Taksa", ret.TonnRate);
					if(rateFactor < 1.0f){
						this.BDPrint("Paluukuorma", "kerroin " + ApeMath.round1dec(rateFactor));
					}
					ret.Json.put("Au", tonRate);
				}
			}
		}
		
		// ::::::::::::::: MURSKAN SIIRTO ::::::::::::::::
		if(PriceHelper.HasSiirto(ti.TravelType) && tariff){ // transfer & carry price
			
			// Transfer pricing applies only when tariff is true. The stop count is the machine
			// drops not yet priced since the last stop.
			int pysahdykset = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset; // jäljellä olevat pysähdykset
			ret.RateUnit = "€/km";
			
			// 1. NUPPI (+ koneen pudotukset)
			if(PriceHelper.IsSiirtoType1(ti.TravelType)){
				BDPrint("LOHKO ", "Siirtoajo nuppi");
				BDPrint("Purku", pysahdykset + " kpl");
				if(pysahdykset > 0){
					int p = ti.te.totalPysahdykset + ti.te.totalPurut;
					int i;
					// Starting from totalPaidStops skips stops already charged, and each further
					// stop earns rate/(i+1). For example, with 0 paid and p = 3 the total is rate
					// × (1 + 1/2 + 1/3) ≈ 1.83 × rate.
					for(i = ti.te.totalPaidStops; i < p; i++){
						transfer += priceList.GetRate("SiirtoajoNuppiKone", tariffName)/(i+1);
					}	
				}
				
				float rate = priceList.GetRate("SiirtoajoNuppi", tariffName);
				ret.CarryPart = ti.DistanceS * rate + transfer;
				
				this.BDPrint("SIIRTOAJO NUPPI", ApeMath.round2decString(ret.CarryPart) + " €");
				this.BDPrint("Taksa", ApeMath.round2decString(transfer)  + "€/krt " + ApeMath.round2decString(rate) + "€/km");
				
				ret.Json.put("KsKrt", transfer);
				ret.Json.put("KsKm", rate); 
			}
			// 2. LAVETTI (+ koneen pudotukset) tai SIIRTOAJO YHDISTETTY+LAVETTI
			else if(PriceHelper.IsSiirtoType2(ti.TravelType)){
				BDPrint("LOHKO", "Siirtoajo lavetti");
				BDPrint("Purku", pysahdykset + " kpl");

				if(pysahdykset > 0){
					int p = ti.te.totalPysahdykset + ti.te.totalPurut;
					int i;
					// Same decreasing series as the nuppi case, using the combined rate when
					// TravelTypeExtra is set.
					for(i = ti.te.totalPaidStops; i < p; i++){
						float rate;
						if(ti.TravelTypeExtra)
							rate = priceList.GetRate("SiirtoajoYhdKone", tariffName);
						else
							rate = priceList.GetRate("SiirtoajoLavettiKone", tariffName);
						transfer += rate/(i+1);
					}	
				}				
				
				float rate;
				if(ti.TravelTypeExtra)
					rate = priceList.GetRate("SiirtoajoYhd", tariffName);
				else
					rate  = priceList.GetRate("SiirtoajoLavetti", tariffName);

				ret.CarryPart = ti.DistanceS * rate + transfer;
				
				if(ti.TravelTypeExtra)
					this.BDPrint("SIIRTO NUPPI+LAVETTI", ApeMath.round2decString(ret.CarryPart) + " €");
				else
					this.BDPrint("SIIRTOAJO LAVETTI", ApeMath.round2decString(ret.CarryPart) + " €");

				this.BDPrint("Taksa", ApeMath.round2decString(transfer) + "€/krt " + ApeMath.round2decString(rate) + "€/km");
				
				ret.Json.put("KsKrt", transfer);
				ret.Json.put("KsKm", rate);
			}
		}
		
		// ::::::::::::::::: TUNTITYÖ ::::::::::::::::::::
		// -- nyt yhdistetty hinta muihin hintoihin. kirjataan tuntityö erilliselle riville
		ret.WaitHourPrice = ApeMath.round2decString(WaitingPricePerHour)+ " €/h";
		ret.WorkHourPrice = ApeMath.round2decString(HourworkPricePerHour)+ " €/h";
		ret.WaitingPrice = ti.WaitHours.TotalHours() * WaitingPricePerHour;  // odotusmaksu
		ret.HourworkPrice = ti.WorkHours.TotalHours() * HourworkPricePerHour; // tuntityön maksu	

		
		if(ret.WaitingPrice > 0 && !tariff){
			
			this.BDPrint("ODOTUS", ApeMath.round2decString(ret.WaitingPrice)+ " €");
			this.BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
			this.BDPrint("Taksa", ret.WaitHourPrice);
			
		}
		
		if(ret.HourworkPrice > 0 && !tariff){					
			this.BDPrint("TT", ApeMath.round2decString(ret.HourworkPrice)+ " €");
			this.BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			this.BDPrint("Taksa", ret.WorkHourPrice);
		}
		
		// ############################ KONSEPTIEN SUMMIMINEN ###################
		 
		if((ti.WorkHours_secondary.TotalSeconds() > 59) && tariff){
			ret.WorkHourPrice = ApeMath.round2decString(HourworkPricePerHour)+ " €/h";
			float hvalue = ti.WorkHours_secondary.TotalHours() * HourworkPricePerHour;
			this.BDPrint("KSTT", ApeMath.round2decString(hvalue)+ " €");
			this.BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
			this.BDPrint("Taksa", ret.WorkHourPrice);
			ret.HourworkPrice += hvalue;
			ret.Json.put("Kstt", HourworkPricePerHour);
		}
		
		if((ti.WaitHours_secondary.TotalSeconds() > 59) && tariff){
			ret.WaitHourPrice = ApeMath.round2decString(WaitingPricePerHour)+ " €/h";
			float wvalue = ti.WaitHours_secondary.TotalHours() * WaitingPricePerHour;
			this.BDPrint("ODOTUS", ApeMath.round2decString(wvalue)+ " €");
			this.BDPrint("Kesto", ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
			this.BDPrint("Taksa", ret.WaitHourPrice);
			ret.HourworkPrice += wvalue;
			ret.Json.put("Kso", WaitingPricePerHour);
		}
				
		// meitripisteen nouto YHTEENLASKETTUNA 
		if(ti.te.meterToggleTime >= 60 /* sekuntia */ ){
			float taksa;
			if(ti.te.meterToggleKm < 2){ taksa = priceList.GetRate("MeterToggle1", tariffName); BDPrint("HINAUS", "alle 2 km"); BDPrint("Taksa", ApeMath.round2decString(taksa) + " €/krt"); }
			else if(ti.te.meterToggleKm < 15){ taksa = priceList.GetRate("MeterToggle2", tariffName); BDPrint("HINAUS", "2-15 km"); BDPrint("Taksa", ApeMath.round2decString(taksa) + " €/krt"); }
			else { taksa = priceList.GetRate("MeterToggle3", tariffName) * ti.te.meterToggleKm; BDPrint("HINAUS", "yli 15 km"); BDPrint("Hinta", ApeMath.round2decString(taksa) + " €"); BDPrint("Taksa", priceList.GetRate("MeterToggle3", tariffName)+ " €/km"); }
			ret.CarryPart += taksa;
		}
		
		
		if(ti.ExtraHourworkMinutes != 0){
			this.BDPrint();
			this.BDPrint("TT pyydetty lisä", ApeMath.round2decString( HourworkPricePerHour * ti.ExtraHourworkMinutes / 60f) + " €");
			this.BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
		}
		
		if(ti.ExtraKilometers != 0){
			this.BDPrint();
			this.BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
		}
		
		if((ti.nightTime > 60 /*sekuntia*/) && !tariff){
			this.BDPrint("Yölisä", "+10%");
		}
		
		if(dow == Calendar.SATURDAY  && !tariff){
			this.BDPrint("Launtailisä", "+15%");
		}
		
		// The text is read before the builder is reset, so the next call starts with an empty
		// breakdown.
		ret.FullBreakdown = this.bd.toString();
		BDStart();
		return ret;
	}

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
            float erikoisMul = ti.te.setIsErikoisAjo ? 1.2f : 1.0f;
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
                        * erikoisMul;
                float priceKMks = priceList.GetRate("KSyhdKm", area);
                float priceSub = ksBack * priceKs;
                rv.CarryPart = ti.DistanceS * priceKMks + priceSub;
                rv.RateUnit = "€/km";

                BDPrint("SIIRTOAJO Yhd", ApeMath.round2dec(rv.CarryPart) + " €");
                if (erikoisMul > 1) {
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
                        * erikoisMul;
                float priceKsL = priceList.GetRate("KSalle15lisa", area)
                        * erikoisMul;

                // With no drops, CarryPart keeps its initial value.
                if (ksBack > 0) {
                    rv.CarryPart = ekaKoneita * priceKs + lisaKoneita
                            * priceKsL;
                }
                rv.RateUnit = "€/kpl";

                BDPrint("SIIRTOAJO", ApeMath.round2dec(rv.CarryPart));
                if (erikoisMul > 1)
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
                        * erikoisMul;

                float priceKm;
                if (PriceHelper.IsSiirtoType1(ti.TravelType))
                    priceKm = priceList.GetRate("KSyli15nuppi", area);
                else
                    priceKm = priceList.GetRate("KSyli15yhd", area);

                rv.CarryPart = ti.DistanceS * priceKm + priceKs * ksBack;

                BDPrint("SIIRTOAJO", ApeMath.round2decString(rv.CarryPart) + " €");
                if (erikoisMul > 1) {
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
                float ksttPrice = ti.WorkHours_secondary.TotalHours() * priceKsTH;
                BDPrint("KSTT", ApeMath.round2decString(ksttPrice) + " €");
                BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");

                BDPrint("Taksa", rv.WorkHourPrice);

                rv.CarryPart = rv.CarryPart + ksttPrice;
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
        float cargoTons = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;
        // The guarantee minimum applies only to mass loads on a non-transfer leg. Cassette vehicle
        // types 1 and 2 use their own minimum. For example, 18 t against a 30 t minimum is billed
        // as 30 t.
        if (!isSiirtoleg && !ti.HourworkOnly) {
            BDPrint("Kuorma", ApeMath.round2decString(cargoTons) + " tn");
            if (ti.VehicleType == 2 || ti.VehicleType == 1) {
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons);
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
            pb.RateValue = cargoTons + " t";
            pb.TonnRate = ApeMath.round2decString(massapriceH) + " €/t";
            pb.MassPart = massapriceH * cargoTons;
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

                pb.MassPart = massapriceH * cargoTons;
                pb.TonnRate = ApeMath.round2decString(massapriceH) + " €/t";
                BDPrint(kt.equals("MU") ? "MURSKEAJO" : "MASSANAJO", ApeMath.round2decString(pb.MassPart) + " €");
                BDPrint("Kuorma", ApeMath.round2decString(cargoTons) + " t");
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

    private PriceBreakdown getPriceELYHimmi(final TransportInfo tI, PricingMethod pricingMethod, final boolean isSiirtoAjo) throws Exception {
        if (priceList == null) {throw new Exception("ei hinnastoa ladattuna!");}
        BDStart();
        PriceBreakdown priceBD = new PriceBreakdown();

        String priceSector = tI.Sector;
        // Front and rear cargo are summed and divided by 1000 to give the tonnes printed as the
        // load. For example, 12500 + 7500 gives 20.0.
        float m = (tI.CargoLeftFront + tI.CargoLeftRear) / 1000f;
        BDPrint("V\u00e4li", (int) tI.te.lastStopKilometers + " - " + (int) tI.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(tI.te.lastStopTime) + " - " + SDF_TIME.format(tI.EndTime));
        BDPrint("Tyyppi", getCTT(tI.VehicleType));

        float priceWorktime;
        if (tI.VehicleType == 2) {
            // The rate name is built from the axle count, so 5 axles looks up "WorkTime5". If the
            // sector has no rate under that name, it falls back to "WorkTime7".
            if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, priceSector))
                priceWorktime = priceList.GetRate("WorkTime" + AXLE_COUNT, priceSector);
            else
                priceWorktime = priceList.GetRate("WorkTime7", priceSector);
        } else if (tI.VehicleType == 1)
            priceWorktime = priceList.GetRate("WorkTimeP", priceSector);
        else
            priceWorktime = priceList.GetRate("WorkTimeN", priceSector);

        // The branches are tested in this order, so a TravelType that counts as hour work is
        // priced as hour work even if bit 0x100 is also set.
        if (PriceHelper.IsTuntityo(tI.TravelType)) {
            BDPrint("LOHKO", "Tuntity\u00f6 " + "\u20ac/h");
            priceBD.RateUnit = "\u20ac/h";
            // Trip time is added to WorkHours only on the first calculation. With reCalculate set,
            // it would otherwise be counted again.
            if (!reCalculate) tI.WorkHours = tI.WorkHours.Add(TimeSpan.FromSeconds(tI.TripTimeM));
            // A selected named price replaces the vehicle-type work rate, but only if that name
            // exists in this sector.
            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector)) {
                priceWorktime = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
                BDPrint("Muu ajo", ApeMath.round2decString(priceWorktime) + " " + priceBD.RateUnit);
            }
            priceBD.Json.put("Tt", priceWorktime);
        } else if ((tI.TravelType & 0x100) != 0) {
            // Kilometriajo
            float priceKm = 0;
            // Kilometres since the last stop. If there is no named price, priceKm stays 0 and the
            // mass part is 0.
            float fKilometers = tI.te.totalKilometers - tI.te.lastStopKilometers;
            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector))
                priceKm = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
            priceBD.RateUnit = "\u20ac/km";
            priceBD.RateValue = ApeMath.round1decString(fKilometers) + " km";
            priceBD.MassPart = fKilometers * priceKm;
            priceBD.TonnRate = ApeMath.round2decString(priceKm) + " \u20ac/km";
            priceBD.CarryPart = 0;
            BDPrint("KILOMETRIAJO", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
            BDPrint("Matka", priceBD.RateValue);
            BDPrint("Taksa", priceBD.TonnRate);
        }
        // Siirtoajo
        else if (PriceHelper.HasSiirto(tI.TravelType) && isSiirtoAjo) {
            // Machine drops since the last stop, taken from the running totals.
            int purkukertoja = tI.te.totalKonePudotukset - tI.te.lastStopKonePudotukset;
            priceBD.RateUnit = "\u20ac/krt";
            float kmPrice = 0;
            // The per-km part starts at a DistanceS of 10. Only sub-types 1 and 2 have a km rate;
            // any other sub-type leaves it at 0.
            if (tI.DistanceS >= 10) {
                priceBD.RateUnit = "\u20ac/km";
                if (tI.te.setSiirtoSubType == 1)
                    kmPrice = priceList.GetRate("KSyli10NuppiKm", priceSector);
                else if (tI.te.setSiirtoSubType == 2)
                    kmPrice = priceList.GetRate("KSyli10LavettiKm", priceSector);
            }

            float krtPrice = 0;
            // The per-time price applies only if something was dropped since the last stop and
            // total drops equal total loads.
            if (purkukertoja>0 && tI.te.totalKonePudotukset == tI.te.totalKoneLastaukset) {
                if (tI.te.setSiirtoSubType == 1){
                    // The 5 km split uses the cumulative totalKilometers, not DistanceS.
                    if (tI.te.totalKilometers < 5)
                        krtPrice = priceList.GetRate("KSalle5Nuppi", priceSector);
                    else
                        krtPrice = priceList.GetRate("KSyli5Nuppi", priceSector);
                }
                else if (tI.te.setSiirtoSubType == 2){
                    if (tI.te.totalKilometers < 5)
                        krtPrice = priceList.GetRate("KSalle5Lavetti", priceSector);
                    else
                        krtPrice = priceList.GetRate("KSyli5Lavetti", priceSector);
                }
            }
            BDPrint("LOHKO", "Siirtoajo");
            BDPrint("Purku", purkukertoja + " kpl");
            // Example: 50 per time, plus 2 €/km over 15 km, gives 80.
            priceBD.CarryPart = krtPrice + kmPrice * tI.DistanceS;
            BDPrint("SIIRTOAJO", ApeMath.round2decString(priceBD.CarryPart) + " \u20ac");
            BDPrint("Taksa", ApeMath.round2decString(krtPrice) + " \u20ac/krt");
            if (kmPrice > 0f)
                BDPrint(ApeMath.round1decString(tI.DistanceS) + " km", ApeMath.round2decString(kmPrice) + " \u20ac/km");
            priceBD.Json.put("KsKrt", krtPrice);
            priceBD.Json.put("Kskm", kmPrice);
        }
        else
        {
            // Massanajo
            int km = (int) tI.Distance;
            // Hour-work-only mass transport sets just the unit and marker here; MassPart keeps its
            // default.
            if (!tI.HourworkOnly) {
                priceBD.RateUnit = "\u20ac/t";
                priceBD.RateValue = km + " km";
                float unitPrice = priceList.GetKmRate(km, tI.VehicleType, priceSector);
                // Example: 20 t at 3.5 €/t gives 70.
                priceBD.MassPart = m * unitPrice;
                priceBD.TonnRate = ApeMath.round2decString(unitPrice) + " \u20ac/t";
                BDPrint("Massanajo", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
                BDPrint("Matka", km + " km");
                BDPrint("Taksa", priceBD.TonnRate);
                priceBD.Json.put("Au", unitPrice);
            } else {
                priceBD.RateUnit = "\u20ac/h";
                priceBD.RateValue = "TT"; 
            }
        }

        // The text is copied out before bd is reset, so the next call starts empty. bd and
        // SDF_TIME are shared, so one instance must not price two transports at once.
        priceBD.FullBreakdown = bd.toString();
        BDStart(); // reset
        return priceBD;
    }

    private PriceBreakdown getPriceRaaheYlivieska(final TransportInfo tI, PricingMethod pricingMethod, final boolean isSiirtoAjo) throws Exception {
        if (priceList == null) {throw new Exception("ei hinnastoa ladattuna!");}

        BDStart();
        PriceBreakdown priceBD = new PriceBreakdown();
        priceBD.Json = new JSONObject();

        final String priceSector = tI.Sector;
        float m = (tI.CargoLeftFront + tI.CargoLeftRear) / 1000f;

        // The wait rate is read once up front, because the siirto waiting and the general waiting
        // below both use it.
        float priceWaitTime = priceList.GetRate("WaitTime", priceSector);
        float priceWorktime;

        if (tI.VehicleType == 2) {
            if (priceList.NamedPriceExists("WorkTimeKas" + AXLE_COUNT_COMBINATION, priceSector))
                priceWorktime = priceList.GetRate("WorkTimeKas" + AXLE_COUNT_COMBINATION, priceSector);
            else
                priceWorktime = priceList.GetRate("WorkTimeKas", priceSector);
        }  else if (tI.VehicleType == 1)
            priceWorktime = priceList.GetRate("WorkTimePP", priceSector);
        else {
            // If there is no rate for this exact axle count, up to 3 axles use "WorkTime3" and
            // more use "WorkTime5". For example, 4 axles without "WorkTime4" uses WorkTime5.
            if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, priceSector))
                priceWorktime = priceList.GetRate("WorkTime" + AXLE_COUNT, priceSector);
            else
                priceWorktime = AXLE_COUNT <= 3 ? priceList.GetRate("WorkTime3", priceSector) : priceList.GetRate("WorkTime5", priceSector);
        }

        // The guaranteed minimum is applied only to loads above 0.1 t, so an empty run is not
        // raised to it. Example: a 6 t load with an 8 t minimum is billed as 8 t.
        if (m > 0.1f) {
            BDPrint("Kuorma", ApeMath.round2decString(m) + " tn");
            if (tI.VehicleType == 2) {
                m = Math.max(MIN_CARGO_LOAD_KASETTI_T, m);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            } else {
                m = Math.max(MIN_CARGO_LOAD_T, m);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }
        }
        BDPrint("V\u00e4li", (int) tI.te.lastStopKilometers + " - " + (int) tI.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(tI.te.lastStopTime) + " - " + SDF_TIME.format(tI.EndTime));
        BDPrint("Tyyppi", getCTT(tI.VehicleType));
        // Komb
        if (PriceHelper.IsYhdistelma(tI.TravelType))
        {
            BDPrint("", "SIIRTOAJO + MASSA");
            BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");
            priceBD.RateUnit = "\u20ac/h";
            if (!reCalculate) tI.WorkHours_secondary.Add(TimeSpan.FromSeconds(tI.TripTimeM));
            // Anything under a minute of secondary work is ignored.
            if (tI.WorkHours_secondary.TotalSeconds() > 59) {
                float nPrice = priceList.GetRate("SiirtoajoLavetti", priceSector);
                priceBD.WorkHourPrice = ApeMath.round2decString(nPrice) + " \u20ac/h";
                // This is money, rate times hours: 90 €/h for 1.5 h gives 135.
                float nHours = nPrice * tI.WorkHours_secondary.TotalHours();
                BDPrint("TT", ApeMath.round2decString(nHours) + " \u20ac");
                BDPrint("Kesto", tI.WorkHours_secondary.Hours() + "h" + tI.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", priceBD.WorkHourPrice);
                // Added on top of whatever CarryPart already holds.
                priceBD.CarryPart += nHours;
                priceBD.Json.put("Kstt", nPrice);
            }
        }
        else if (PriceHelper.IsTuntityo(tI.TravelType) && !isSiirtoAjo) {
            // Hour work sets only the rate and trip time here. The charge itself comes from the
            // worktime block at the end.
            BDPrint("LOHKO", "Tuntity\u00f6 \u20ac/h");
            priceBD.RateUnit = "\u20ac/h";
            if (!reCalculate) tI.WorkHours = tI.WorkHours.Add(TimeSpan.FromSeconds(tI.TripTimeM));

            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector)) {
                priceWorktime = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
                BDPrint("Muu ajo", ApeMath.round2decString(priceWorktime) + " " + priceBD.RateUnit);
            }
        }
        // Paluukuorma
        else if ((tI.TravelType & 8) != 0) {
            // The distance is truncated to whole km and billed per km; the mass is only printed.
            // Example: 40 km at 1.2 €/km gives 48.
            int km = (int) tI.Distance;
            priceBD.RateUnit = "\u20ac/km";
            priceBD.RateValue = km + " km";
            float nPrice = priceList.GetRate("Paluukuorma", priceSector);
            priceBD.MassPart = km * nPrice;
            BDPrint("Paluukuorma", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
            BDPrint("Matka", priceBD.RateValue);
            BDPrint("Massa", ApeMath.round2decString(m) + " t");
            BDPrint("Taksa", nPrice + " " + priceBD.RateUnit);
        }
        else if (PriceHelper.IsExtraAjo1(tI.TravelType) && !isSiirtoAjo) {
            BDPrint();
            BDPrint("K\u00e4ynti", "koneasemalla");
            priceBD.RateUnit = "\u20ac/krt";
            // A visit is charged only when a named price exists. Otherwise MassPart keeps its
            // default.
            if (priceList.NamedPriceExists(tI.SelectedNamedPrice, priceSector)) {
                float nPrice = priceList.GetRate(tI.SelectedNamedPrice, priceSector);
                BDPrint("Taksa", ApeMath.round2decString(nPrice) + " " + priceBD.RateUnit);
                priceBD.MassPart = nPrice;
            }
        }
        // Siirtoajo: hour based below 12 km, distance based above
        else if (PriceHelper.IsSiirtoOnly(tI.TravelType) && isSiirtoAjo)
        {
            int purkukertoja = tI.te.totalKonePudotukset - tI.te.lastStopKonePudotukset;

            // Siirtoajo (hours) 0-12 km
            if (tI.te.setSiirtoSubType == 1) {
                priceBD.RateUnit = "\u20ac/h";
                // This sub-type adds TripTimeS, not TripTimeM, to the secondary hours.
                if (!reCalculate) tI.WorkHours_secondary.Add(TimeSpan.FromSeconds(tI.TripTimeS));
                BDPrint("LOHKO", "Siirtoajo <12km");
                BDPrint("Purku", purkukertoja + " kpl");
            }

            // Siirtoajo (km) more than 12 km
            else {
                priceBD.RateUnit = "\u20ac/km";
                float nPrice = 0;
                // Eurolavetti is tested first and wins over the type bits.
                if (tI.TravelTypeExtra)
                {
                    BDPrint("Siirtotyyppi", "Eurolavetti");
                    nPrice = priceList.GetRate("SiirtoajoEurolavetti_km", priceSector);
                }
                else if (PriceHelper.IsSiirtoType1(tI.TravelType))
                {
                    BDPrint("Siirtotyyppi", "Nuppi");
                    nPrice = priceList.GetRate("SiirtoajoNuppi_km", priceSector);
                }
                else if (PriceHelper.IsSiirtoType2(tI.TravelType))
                {
                    BDPrint("Siirtotyyppi", "Lavetti");
                    nPrice = priceList.GetRate("SiirtoajoLavetti_km", priceSector);
                }
                BDPrint("LOHKO", "Siirtoajo >12km");
                BDPrint("Purku", purkukertoja + " kpl");

                // If no type matched, nPrice is 0, so the km part is 0.
                priceBD.CarryPart = nPrice * tI.DistanceS;
                BDPrint("SIIRTOAJO", ApeMath.round2decString(priceBD.CarryPart) + " \u20ac");
                BDPrint("km-taksa", ApeMath.round1decString(tI.DistanceS) + " x " + ApeMath.round2decString(nPrice) + " \u20ac/km");
            }

            // Siirtoajo work hours
            if (tI.WorkHours_secondary.TotalSeconds() > 59)
            {
                // Secondary hours for sub-type 1 use the Nuppi or Lavetti hour rate. Any other
                // sub-type bills them at the wait rate.
                float nPrice = 0;

                // 0-12 km Siirtoajo: Nuppi or Lavetti
                if (tI.te.setSiirtoSubType == 1)
                {
                    if(PriceHelper.IsSiirtoType1(tI.TravelType))
                        nPrice = priceList.GetRate("SiirtoajoNuppi", priceSector);
                    else
                        nPrice = priceList.GetRate("SiirtoajoLavetti", priceSector);
                }

                else
                    nPrice = priceList.GetRate("WaitTime", priceSector);

                priceBD.WorkHourPrice = ApeMath.round2decString(nPrice) + " \u20ac/h";

                float nHours = nPrice * tI.WorkHours_secondary.TotalHours();
                BDPrint("KSTT", ApeMath.round2decString(nHours) + " \u20ac");
                BDPrint("Kesto", tI.WorkHours_secondary.Hours() + "h" + tI.WorkHours_secondary.Minutes() + "min");
                BDPrint("Taksa", priceBD.WorkHourPrice);
                priceBD.CarryPart += nHours;
                priceBD.Json.put("Kstt", nPrice);
            }

            // Siirtoajo waiting
            if (tI.WaitHours_secondary.TotalSeconds() > 59)
            {
                priceBD.WaitHourPrice = ApeMath.round2decString(priceWaitTime) + " \u20ac/h";
                // Secondary waiting is added into CarryPart alongside the km and hour parts.
                float fSum = tI.WaitHours_secondary.TotalHours() * priceWaitTime;
                BDPrint("KSO", ApeMath.round2decString(fSum) + " \u20ac");
                BDPrint("Kesto", tI.WaitHours_secondary.Hours() + "h" + tI.WaitHours_secondary.Minutes() + "min");
                BDPrint("Taksa", priceBD.WaitHourPrice);
                priceBD.CarryPart += fSum;
                priceBD.Json.put("KSO", priceWaitTime);
            }
        }
        else {
            // Massanajo
            int km = (int) tI.Distance;
            if (!tI.HourworkOnly) {
                priceBD.RateUnit = "\u20ac/t";
                priceBD.RateValue = km + " km";
                float nPrice = priceList.GetKmRate(km, tI.VehicleType, priceSector);
                priceBD.MassPart = nPrice * m;
                priceBD.TonnRate = ApeMath.round2decString(nPrice) + " \u20ac/t";
                BDPrint("Massanajo", ApeMath.round2decString(priceBD.MassPart) + " \u20ac");
                BDPrint("Matka", km + " km");
                BDPrint("Massa", ApeMath.round2decString(m) + " t");
                BDPrint("Taksa", priceBD.TonnRate);
                priceBD.Json.put("Au", nPrice);
            } else {
                priceBD.RateUnit = "\u20ac/h";
                priceBD.RateValue = "TT";
                // Only this mass-transport case adds trip time to WorkHours. The priced mass case
                // does not.
                if (!reCalculate) tI.WorkHours = tI.WorkHours.Add(TimeSpan.FromSeconds(tI.TripTimeM));
            }
        }
        // Requested extra hour work
        if (tI.ExtraHourworkMinutes != 0) {
            BDPrint();
            // The requested extra hour work is only printed; no price field receives it. Example:
            // 30 min at 60 €/h shows 30.
            BDPrint("TT pyydetty lis\u00e4", ApeMath.round2decString(tI.ExtraHourworkMinutes * priceWorktime / 60f) + " \u20ac");
            BDPrint("Kesto", tI.ExtraHourworkMinutes + " min");

        }
        // Extra kilometres are listed without a price.
        if (tI.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lis\u00e4", tI.ExtraKilometers + " km");
        }
        // Waiting
        if (tI.WaitHours.TotalSeconds() >= 60 && !isSiirtoAjo) {
            // General waiting is not charged on siirto runs, which bill their own waiting above.
            priceBD.WaitingPrice = tI.WaitHours.TotalHours() * priceWaitTime;
            priceBD.WaitHourPrice = ApeMath.round2decString(priceWaitTime) + " \u20ac/h";
            if (priceBD.WaitingPrice > 0) {
                BDPrint("ODOTUS", ApeMath.round2decString(priceBD.WaitingPrice) + " \u20ac");
                BDPrint("Kesto", tI.WaitHours.Hours() + "h" + tI.WaitHours.Minutes() + "min");
                BDPrint("Taksa", priceBD.WaitHourPrice);
            }
        }
        // Worktime
        if (tI.WorkHours.TotalSeconds() >= 60) {
            priceBD.WorkHourPrice = ApeMath.round2decString(priceWorktime) + " \u20ac/h";

            // This applies to every branch that left at least a minute of WorkHours. It uses
            // priceWorktime, which a named price may have replaced.
            priceBD.HourworkPrice = tI.WorkHours.TotalHours() * priceWorktime;
            if (priceBD.HourworkPrice > 0) {
                BDPrint("TT", ApeMath.round2decString(priceBD.HourworkPrice) + " \u20ac");
                BDPrint("Kesto", tI.WorkHours.Hours() + "h" + tI.WorkHours.Minutes() + "min");
                BDPrint("Taksa", priceBD.WorkHourPrice);
            }
        }

        priceBD.FullBreakdown = bd.toString();
        BDStart(); // reset
        return priceBD;
    }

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

	// Price calculations for the Mikkeli and Swedish price lists and the breakdown text they build.
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MIKKELI
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	// Hinnoittelu Mikkeli
	private PriceBreakdown getPriceMikkeli(TransportInfo ti, PricingMethod pricingMethod, boolean isSiirtoOnlyPart) throws Exception {
		
		// Fails before the breakdown buffer is touched, so a missing price list leaves no partial
		// text behind.
		if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");
		
		BDStart();
		int vehicleType = ti.VehicleType;
		PriceBreakdown pb = new PriceBreakdown();
		
		pb.Json = new JSONObject();
		
		String sector;
		if (!ti.Sector.equals("SU") && !ti.Sector.equals("SU2"))
			sector = ti.Sector;
		else
			sector = ti.Sector;
		
		float workTimePrice = 0;
		
		// Converts the two cargo readings to tonnes; for example, 12000 + 8000 gives 20.0 t.
		float cargoTotal = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;
		
		if (vehicleType == 2) {
			workTimePrice = priceList.GetRate("WorkTimeKas", sector);
		} else if (vehicleType == 1) {
			workTimePrice = priceList.GetRate("WorkTimePP", sector);
		} else {
			// akselimäärän mukaan
			if (priceList.NamedPriceExists("WorkTime" + AXLE_COUNT, sector))
				workTimePrice = priceList.GetRate("WorkTime" + AXLE_COUNT, sector);
			else if (AXLE_COUNT > 5)
				workTimePrice = priceList.GetRate("WorkTime5", sector);
			else if (AXLE_COUNT < 3)
				workTimePrice = priceList.GetRate("WorkTime3", sector);
		}
		
		// The guaranteed minimum load applies only above 0.1 t, so an empty or near-empty trip
		// keeps its real weight.
		if (cargoTotal > 0.1F) {
			BDPrint("Kuorma", ApeMath.round2decString(cargoTotal) + " tn");
			if (vehicleType == 2) {
				// Vehicle type 2 uses its own guaranteed minimum; all other types use
				// MIN_CARGO_LOAD_T.
				cargoTotal = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTotal);
				BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
			} else {
				cargoTotal = Math.max(MIN_CARGO_LOAD_T, cargoTotal);
				BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
			}
		}
		
		// The int casts truncate the kilometre readings rather than round them.
		BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
		BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
		BDPrint("Tyyppi", getCTT(vehicleType));
		
		// Tuntityön taksa; odotus lasketaan aina perustaksalla
		float hourworkRate = workTimePrice;
		
		boolean isYhdistelma = PriceHelper.IsYhdistelma(ti.TravelType);
		// kuljetukset
		if (isYhdistelma) {			
			BDPrint("", "SIIRTOAJO + MASSA");
			BDPrint("LOHKO", "Tuntityö €/h");	
			
			pb.RateUnit = "€/h";
			
			// Trip time is added only on the first calculation, so a recalculation does not count
			// the same trip twice.
			if (!reCalculate)
				ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeM));

			// Hour work is priced only once at least one full minute has built up.
			if (ti.WorkHours_secondary.TotalSeconds() > 59) {
				
				float yhdPrice = priceList.GetRate("WorkTimeYhd", sector);
				
				pb.WorkHourPrice = ApeMath.round2decString(yhdPrice) + " €/h";
				
				// For example, 1.5 h at 80 €/h adds 120.00 € to the carry part.
				float pts = ti.WorkHours_secondary.TotalHours() * yhdPrice;
				BDPrint("TT", ApeMath.round2decString(pts) + " €");
				BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
				BDPrint("Taksa", pb.WorkHourPrice);
				
				pb.CarryPart = pb.CarryPart +  pts;
				
				pb.Json.put("Kstt", yhdPrice);
			}	
		} else if (PriceHelper.IsTuntityo(ti.TravelType) && !isSiirtoOnlyPart) {
			BDPrint("LOHKO", "Tuntityö €/h");
			pb.RateUnit = "€/h";
			
			// Tuntityö
			if (!reCalculate)	
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
			
			// A named price that exists replaces the hour-work rate for TT, but waiting still uses
			// workTimePrice.
			if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
				hourworkRate = priceList.GetRate(ti.SelectedNamedPrice, sector);
				BDPrint("Muu ajo", ApeMath.round2decString(hourworkRate) + " " + pb.RateUnit);
			}
			
		} else if(PriceHelper.IsSiirtoOnly(ti.TravelType) && isSiirtoOnlyPart){
			// Siirtoajo
			
			int pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
			
			if (ti.te.setSiirtoSubType == 1) {
				
				pb.RateUnit = "€/h";
				
				if (!reCalculate) {
					ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
				}
				
				BDPrint("LOHKO", "Siirtoajo tuntityö");
				BDPrint("Purku", (pudotuksia) + " kpl");
				
			} else {
				
				pb.RateUnit = "€/km";
				
				if (sector.equals("SU"))
					BDPrint("LOHKO", "Siirtoajo urakka");
				else
					BDPrint("LOHKO", "Siirtourakka+massa");
							
				BDPrint("Purku", pudotuksia + " kpl");
				BDPrint("Matka", (int) ti.DistanceS + " km");
				
				// The second argument is the drop count minus one, capped at 2: one drop gives 0,
				// two give 1, three or more give 2.
				pb.CarryPart = priceList.GetKmRate((int) ti.DistanceS, Math.min(pudotuksia - 1, 2), sector);
				
				BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");		
			}
			
			if (ti.WorkHours_secondary.TotalSeconds() > 59) {
				float siirtoPrice = priceList.GetRate("SiirtoajoTT", sector); 
				
				pb.WorkHourPrice = ApeMath.round2decString(siirtoPrice) + " €/h";
				
				float hourPrice = ti.WorkHours_secondary.TotalHours() * siirtoPrice;
				BDPrint("KSTT", ApeMath.round2decString(hourPrice) + " €");
				BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
				BDPrint("Taksa", pb.WorkHourPrice);

				// Hour work is added on top of any per-km price already in CarryPart.
				pb.CarryPart = pb.CarryPart +  hourPrice;
				
				pb.Json.put("Kstt", siirtoPrice);
			}	
		} 
		else {
			if (!ti.HourworkOnly) {
				// Massanajoa
				int dist = (int) ti.Distance;
				
				pb.RateUnit = "€/t";
				pb.RateValue = dist + " km";
				
				// The kilometre rate is per tonne, so MassPart is the rate times the guaranteed
				// tonnage; for example, 20 t × 3.50 = 70.00 €.
				float travelPrice = priceList.GetKmRate(dist, vehicleType, sector);
				pb.MassPart = cargoTotal * travelPrice;
				pb.TonnRate = ApeMath.round2decString(travelPrice) + " €/t";
				
				BDPrint("Massanajo", ApeMath.round2decString(pb.MassPart) + " €");
				BDPrint("Matka", dist + " km");
				BDPrint("Massa", ApeMath.round2decString(cargoTotal) + " t");
				BDPrint("Taksa", pb.TonnRate);
				
				pb.Json.put("Au", travelPrice);
						
			} else {
				pb.RateUnit = "€/h";
				pb.RateValue = "TT";
				if (!reCalculate)
					ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
			}
		}
		
		if (ti.ExtraHourworkMinutes != 0) {
			BDPrint();
			// This extra is only printed; none of pb's price fields changes here. For example, 30
			// min at 80 €/h shows 40.00 €.
			BDPrint("TT pyydetty lisä", ApeMath.round2decString(ti.ExtraHourworkMinutes * hourworkRate / 60f) + " €");
			BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
		}
		if (ti.ExtraKilometers != 0) {
			BDPrint();
			BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km");
		}
		
		// Odotusta
		if (ti.WaitHours.TotalSeconds() >= 60 && !isSiirtoOnlyPart) {	
			
			pb.WaitingPrice = ti.WaitHours.TotalHours() * workTimePrice;
			pb.WaitHourPrice = ApeMath.round2decString(workTimePrice) + " €/h";
			
			if (pb.WaitingPrice > 0) {
				BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
				BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
				BDPrint("Taksa", pb.WaitHourPrice);
			}
		}
		
		if (ti.WorkHours.TotalSeconds() >= 60) {
			
			pb.WorkHourPrice = ApeMath.round2decString(hourworkRate) + " €/h";
			pb.HourworkPrice = ti.WorkHours.TotalHours() * hourworkRate;
			
			if (pb.HourworkPrice > 0) {
				BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
				BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
				BDPrint("Taksa", pb.WorkHourPrice);
			}
		}
		
		// The text is taken before BDStart clears the buffer, so the next call starts with an
		// empty breakdown.
		pb.FullBreakdown = bd.toString();
		
		BDStart();
		
		return pb;
	}	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Sweden
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private PriceBreakdown getPriceSweden(TransportInfo ti, PricingMethod pricingMethod, boolean isSiirtoOnlyPart) throws Exception {
		
		// Same fail-fast check as the Mikkeli path, done before any breakdown text is written.
		if (priceList == null) throw new Exception("Ingen prislista nerladdad!");
		
		BDStart();
		
		int vehicleType = ti.VehicleType;
		PriceBreakdown pb = new PriceBreakdown();		
		pb.Json = new JSONObject();
	
		float cargoTotal = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;
		
		float pricePerUnit = 0;
		
		// Type 2 vehicles and any trip with a transfer use the 7000xx rates. An axle difference of
		// exactly 2 between the combination and the vehicle selects the 34 keys; any other
		// difference selects the 36 keys.
		if (vehicleType == 2 || PriceHelper.HasSiirto(ti.TravelType)) {
			// Distance bands are <30, 30–80, 80–150 and 150–200. Everything from 200 up uses the
			// 200-250 key; for example, a distance of 95 falls in 80-150.
			if (ti.Distance < 30)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("700034<30", "KY");
				else 
					pricePerUnit = priceList.GetRate("700036<30", "KY");
			else if (ti.Distance < 80)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("70003430-80", "KY");
				else 
					pricePerUnit = priceList.GetRate("70003630-80", "KY");
			else if (ti.Distance < 150)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("70003480-150", "KY");
				else 
					pricePerUnit = priceList.GetRate("70003680-150", "KY");
			else if (ti.Distance < 200)
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("700034150-200", "KY");
				else 
					pricePerUnit = priceList.GetRate("700036150-200", "KY");
			else
				if (AXLE_COUNT_COMBINATION - AXLE_COUNT == 2)
					pricePerUnit = priceList.GetRate("700034200-250", "KY");
				else 
					pricePerUnit = priceList.GetRate("700036200-250", "KY");
			
		} else {		
			// When lavettiTyyppi is 1 or more, the 5024xx/5023xx keys are used instead of
			// 601400/501300.
			if (ti.lavettiTyyppi >= 1) {
				// When AXLE_COUNT is 3 or less, the 3-axle keys are used; 4 or more selects the
				// 4-axle keys.
				if (AXLE_COUNT <= 3) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("502300<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("50230030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("50230080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("502300150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("502300200-250", "KY");	
				} else if (AXLE_COUNT >= 4) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("502400<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("50240030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("50240080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("502400150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("502400200-250", "KY");	
				}
			} else {
				if (AXLE_COUNT <= 3) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("501300<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("50130030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("50130080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("501300150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("501300200-250", "KY");	
				} else if (AXLE_COUNT >= 4) {
					if (ti.Distance < 30)
						pricePerUnit = priceList.GetRate("601400<30", "KY");
					else if (ti.Distance >= 30 && ti.Distance < 80)
						pricePerUnit = priceList.GetRate("60140030-80", "KY");
					else if (ti.Distance >= 80 && ti.Distance < 150)
						pricePerUnit = priceList.GetRate("60140080-150", "KY");
					else if (ti.Distance >= 150 && ti.Distance < 200)
						pricePerUnit = priceList.GetRate("601400150-200", "KY");
					else if (ti.Distance >= 200)
						pricePerUnit = priceList.GetRate("601400200-250", "KY");	
				}			
			}
		}
		
		// Type 2 adds both surcharges to the per-hour rate, so they also apply to hour work and
		// extra minutes.
		if (ti.lavettiTyyppi == 2){
			pricePerUnit += priceList.GetRate("Recodrive", "KY");
			pricePerUnit += priceList.GetRate("Sprider", "KY");   			
		}
	
		BDPrint("Last", ApeMath.round2decString(cargoTotal) + " tn");
		BDPrint("Mellan", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
		BDPrint("Tid", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
		BDPrint("Typ", getCTT(vehicleType));
		
		// Every Swedish result is hour-based, whatever the travel type.
		pb.RateUnit = "SEK/h";
		
		boolean isYhdistelma = PriceHelper.IsYhdistelma(ti.TravelType);
		if (isYhdistelma) {
			BDPrint("FLYTTFÄRD", "KOMBINATION");
			if (!reCalculate)
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS)));		
		} else if (PriceHelper.IsTuntityo(ti.TravelType) && !isSiirtoOnlyPart) {
			BDPrint("SEGMENT", "Timmarbete SEK/h");
			if (!reCalculate)
				ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));	
		} else if(PriceHelper.IsSiirtoOnly(ti.TravelType) && isSiirtoOnlyPart) {
			// Siirtoajo
			int pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
			
			if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
				BDPrint("FLYTTFÄRD", "FLAK");
			} else if (PriceHelper.IsSiirtoType2(ti.TravelType)) {
				BDPrint("FLYTTFÄRD", "LAVETT");
			}
			
			if (!reCalculate)
				ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeS));	
			
			// The carry part is the transfer time alone; for example, 5400 s = 1.5 h at 900 SEK/h
			// gives 1350 SEK.
			pb.CarryPart = TimeSpan.FromSeconds(ti.TripTimeS).TotalHours() * pricePerUnit;
			
			BDPrint("Lossning", (pudotuksia) + " st");
		}
		
		// Hour work is priced only once it reaches at least one minute.
		if (ti.WorkHours.TotalSeconds() >= 60) {
			pb.WorkHourPrice = ApeMath.round2decString(pricePerUnit) + " SEK/h";
			pb.HourworkPrice = ti.WorkHours.TotalHours() * pricePerUnit;
			if (pb.HourworkPrice > 0) {
				BDPrint("TIMARBETE", ApeMath.round2decString(pb.HourworkPrice) + " SEK");
				BDPrint("Längd", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
				BDPrint("Taxa", pb.WorkHourPrice);
			}
		}
		
		if (ti.ExtraHourworkMinutes != 0) {
			BDPrint();
			// The extra minutes use the same per-hour rate as the hour work; for example, 30 min
			// at 900 gives 450.00 SEK.
			BDPrint("TA förfrågade tillägg", ApeMath.round2decString(pricePerUnit * ti.ExtraHourworkMinutes / 60f) + " SEK");
			BDPrint("Längd", ti.ExtraHourworkMinutes + " min");
		}
		if (ti.ExtraKilometers != 0) {
			BDPrint();
			BDPrint("Km förfrågade tillägg", ti.ExtraKilometers + " km");
		}
	
		pb.FullBreakdown = bd.toString();
		// The buffer is cleared after the text is captured, so the next calculation does not
		// inherit this breakdown.
		BDStart();
		
		return pb;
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

/**
 * Prices one trip part from the loaded price list. Work and wait rates are picked first by vehicle
 * type. Then only the first matching branch below prices the trip, so their order matters. Night,
 * extra and waiting items follow. Throws when no price list is loaded.
 */
private PriceBreakdown getPriceElyEtela(TransportInfo ti, PricingMethod pricingMethod, boolean isReturnPart) throws Exception {
	if(priceList == null)
		throw new Exception("ei hinnastoa ladattuna!");

	BDStart();
	PriceBreakdown totalPrice = new PriceBreakdown();
	
	totalPrice.Json = new JSONObject();

	String sector = ti.Sector;
	// Converts the two cargo values to tonnes, e.g. 12000 + 8000 → 20.0 t.
	float t = (ti.CargoLeftFront+ ti.CargoLeftRear)/ 1000f;
	float yolisaPrice = 0;
	// hourwork rate and waiting rate
	float ttPrice = 0, wtPrice = 0;
	
	// Night time is in seconds and is charged only above 60 s, e.g. 5400 s → 1.5 h × the "Yolisa"
	// rate.
	if(ti.nightTime > 60) {
		yolisaPrice = (ti.nightTime / 3600f) * priceList.GetRate("Yolisa", sector);
	}
	
	if(ti.VehicleType == 2) {
		if(PriceHelper.IsYhdistelma(ti.TravelType)) {
			ttPrice = priceList.GetRate("WorkTimeKS", sector);
		}
		else {
			// Uses the exact axle key if listed, otherwise "2.8" for up to 8 axles and "2.9"
			// above, e.g. 7 axles with no "WorkTime2.7" → "WorkTime2.8".
			ttPrice = priceList.NamedPriceExists("WorkTime2."+AXLE_COUNT_COMBINATION, sector)? priceList.GetRate("WorkTime2."+AXLE_COUNT_COMBINATION, sector):AXLE_COUNT_COMBINATION <= 8 ? priceList.GetRate("WorkTime2.8", sector):priceList.GetRate("WorkTime2.9", sector);
		}
			
		wtPrice = priceList.NamedPriceExists("WaitTime2."+AXLE_COUNT_COMBINATION, sector)? priceList.GetRate("WaitTime2."+AXLE_COUNT_COMBINATION, sector):AXLE_COUNT_COMBINATION <= 8 ?priceList.GetRate("WaitTime2.8", sector):priceList.GetRate("WaitTime2.9", sector);
		
	}
	else if(ti.VehicleType == 1) {
		if(PriceHelper.IsYhdistelma(ti.TravelType)) {
			ttPrice = priceList.GetRate("WorkTimeKS", sector);
		}
		else {
			ttPrice = priceList.GetRate("WorkTime1", sector);
		}
		
		wtPrice = priceList.GetRate("WaitTime1", sector);
		
		
	}
	else {
		if(PriceHelper.IsYhdistelma(ti.TravelType)) {
			ttPrice = priceList.GetRate("WorkTimeKS", sector);
		}
		else {
			// Same fallback by axle count: up to 2 → "0.2", otherwise "0.5".
			ttPrice = priceList.NamedPriceExists("WorkTime0."+AXLE_COUNT, sector)? priceList.GetRate("WorkTime0."+AXLE_COUNT, sector):AXLE_COUNT <= 2 ?priceList.GetRate("WorkTime0.2", sector):priceList.GetRate("WorkTime0.5", sector);
		}
		wtPrice = priceList.NamedPriceExists("WaitTime0."+AXLE_COUNT, sector)? priceList.GetRate("WaitTime0."+AXLE_COUNT, sector):AXLE_COUNT <= 2 ?priceList.GetRate("WaitTime0.2", sector):priceList.GetRate("WaitTime0.5", sector);
	}

	BDPrint("Väli", (int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
	BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
	BDPrint("Tyyppi", getCTT(ti.VehicleType));
	// Checked before every other branch, so a 0x100 trip is priced per km here even for a return
	// part.
	if((ti.TravelType & 0x100) == 256) {
		totalPrice.RateUnit = "€/km";
		float kmDrivePrice = 0;
		float rate = 0;
		// If the selected named price is not listed, rate and mass part stay 0.
		if(priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
			rate = priceList.GetRate(ti.SelectedNamedPrice, sector);
			kmDrivePrice = rate* ti.te.totalKilometers;
			
		}
		totalPrice.MassPart = kmDrivePrice;
		BDPrint("Km-ajo", ApeMath.round2decString(kmDrivePrice)+"€ ("+ApeMath.round2decString(rate)+"€/km)");
		
	}
	
	else if((ti.TravelType & 0x40) == 64) {
		// Fixed price per tonne on the actual load, without the guaranteed minimum used in the
		// basic branch.
		float kiinteaPrice = priceList.GetRate(ti.SelectedNamedPrice, sector);
		totalPrice.RateUnit = "€/t";
		totalPrice.RateValue = t+" t";
		totalPrice.TonnRate = ApeMath.round2decString(kiinteaPrice)+" €/t";
		totalPrice.MassPart = kiinteaPrice * t;
		totalPrice.CarryPart = 0;
		BDPrint("KIINTEÄ", totalPrice.TonnRate, ApeMath.round2decString(totalPrice.MassPart)+" €");
		
	}
	// hourwork - all price included in single hourwork price
	else if(PriceHelper.IsTuntityo(ti.TravelType) && !isReturnPart) {
		BDPrint();	
		BDPrint("LOHKO", "Tuntityö €/h");
		
		totalPrice.RateUnit = "€/h";
		// Adds this trip's time to the accumulated work hours, so each non-recalculated call grows
		// them.
		if(!reCalculate)
			ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
		
		if(priceList.NamedPriceExists(ti.SelectedNamedPrice, sector)) {
			// selected named price overrides the hourwork rate
			
			ttPrice = priceList.GetRate(ti.SelectedNamedPrice, sector);
			BDPrint("Muu ajo", ApeMath.round2decString(ttPrice)+" "+totalPrice.RateUnit);
		}
		
		//
		// / HOURWORK PRICE BY AXLE COUNT
		else if(ti.SelectedNamedPrice.equals("WorkTimeH")) {
			if(priceList.NamedPriceExists("WorkTimeH."+AXLE_COUNT, sector))
				ttPrice = priceList.GetRate("WorkTimeH."+AXLE_COUNT, sector);
			else {
				if(AXLE_COUNT <= 2)
					ttPrice = priceList.GetRate("WorkTimeH.2", sector);
				else
					ttPrice = priceList.GetRate("WorkTimeH.4", sector);
			}
		}
		else if(ti.SelectedNamedPrice.equals("WorkTimeV")) {
			if(priceList.NamedPriceExists("WorkTimeV."+AXLE_COUNT, sector))
				ttPrice = priceList.GetRate("WorkTimeV."+AXLE_COUNT, sector);
			else {
				if(AXLE_COUNT <= 2)
					ttPrice = priceList.GetRate("WorkTimeV.2", sector);
				else
					ttPrice = priceList.GetRate("WorkTimeV.4", sector);
			}
		}
		
		
		
		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;

		
		if(totalPrice.HourworkPrice > 0) {
			BDPrint("TT", ApeMath.round2decString(totalPrice.HourworkPrice)+" €");
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}
		totalPrice.Json.put("Tt", ttPrice);
	} 
	
	// travel sector and kilometric charge
	else if((ti.TravelType & 0x100) != 0 && !isReturnPart) {
		BDPrint();
		
		// Distance driven since the last stop.
		float d = ti.te.totalKilometers - ti.te.lastStopKilometers;
		float distancePrice = 0;
		
		// An axle count of 3 with no "KmAjo3" entry matches no case and leaves the rate at 0.
		if(ti.VehicleType == 2)
			distancePrice = priceList.GetRate("KmAjoKas", sector);
		else if(priceList.NamedPriceExists("KmAjo"+AXLE_COUNT, sector))
			distancePrice = priceList.GetRate("KmAjo"+AXLE_COUNT, sector);
		else if(AXLE_COUNT <= 2)
			distancePrice = priceList.GetRate("KmAjo2", sector);
		else if(AXLE_COUNT >= 4)
			distancePrice = priceList.GetRate("KmAjo4", sector);
		
		totalPrice.RateUnit = "€/km";
		totalPrice.RateValue = ApeMath.round1decString(d)+" km";
		totalPrice.MassPart = d * distancePrice;
		totalPrice.TonnRate = ApeMath.round2decString(distancePrice)+" €/km";
		totalPrice.CarryPart = 0;
		BDPrint("KILOMETRIAJO", ApeMath.round2decString(totalPrice.MassPart));
		BDPrint("Matka", totalPrice.RateValue);
		BDPrint("Taksa", totalPrice.TonnRate);
	}
	
	//
	// / SIIRTO part of the trip
	//
	else if(PriceHelper.HasSiirto(ti.TravelType) && isReturnPart) {
		BDPrint();
		int pudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
		
		// Subtype 1 is billed by time. Any other subtype is billed per km plus a one-off price.
		if(ti.te.setSiirtoSubType == 1) {
			totalPrice.RateUnit = "€/h";
			
			//
			// / A SIIRTO
			//
			if(!reCalculate)
				ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
			
			BDPrint("LOHKO", "Lyhyt siirto");
			BDPrint("Purku", pudotuksia+" kpl");
		} 
		else {
			totalPrice.RateUnit = "€/km";
			
			//
			// / B SIIRTO: km price plus one-off price
			//
			float kKm = priceList.GetRate("CarryLongKm", sector);
			float kTn = 0;

			// The one-off price applies only outside a KS contract and after at least one loading.
			if(!ti.ChargedKSContract && ti.te.totalKoneLastaukset > 0) {
				kTn = priceList.GetRate("CarryLong", sector);
			}

			

			BDPrint("LOHKO", "Pitkä siirto");
			BDPrint("Purku", pudotuksia+" kpl");
			
			// E.g. 30 km × 2.00 €/km + 50 € one-off → 110 €.
			totalPrice.CarryPart = ti.DistanceS * kKm + kTn;
			BDPrint("SIIRTOAJO", ApeMath.round2decString(totalPrice.CarryPart)+" €");
			if(kTn > 0)
				BDPrint("kertahinta", kTn+" €");
			BDPrint("km-taksa", ApeMath.round1decString(ti.DistanceS)+" x "+ApeMath.round2decString(kKm)+" €/km");
		}
		
		// Transfer time over 59 s is billed at the KS work rate and added to the hourwork price.
		if(ti.WorkHours_secondary.TotalSeconds() > 59) {
			//
			// / SIIRTO TT = KS rate
			//
			float kPrice = priceList.GetRate("WorkTimeKS", sector);
			totalPrice.WorkHourPrice = ApeMath.round2decString(kPrice)+" €/h";
			float ksttPrice = ti.WorkHours_secondary.TotalHours() * kPrice;
			BDPrint("KSTT", ApeMath.round2decString(ksttPrice)+" €");
			BDPrint("Kesto", ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
			totalPrice.HourworkPrice+= ksttPrice;
			totalPrice.Json.put("Kstt", kPrice);
		}
		
	}
	
	// basic transport charge by load and distance
	else if(!ti.HourworkOnly){
		BDPrint("Kuorma", ApeMath.round2decString(t)+" tn");
		
		if(ti.VehicleType == 2) {
			// Load is raised to the guaranteed minimum, e.g. 6.5 t with a 10 t minimum → 10 t.
			t = Math.max(MIN_CARGO_LOAD_KASETTI_T, t);
			BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T)+" tn");
		}
		else {
			t = Math.max(MIN_CARGO_LOAD_T, t);
			BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T)+" tn");
		}
		
		// Distance is truncated to whole km before the rate lookup, e.g. 42.9 → 42.
		int km = (int)ti.Distance;
		totalPrice.RateUnit = "€/t";
		totalPrice.RateValue = km+" km";
		float massRate = priceList.GetKmRate(km, ti.VehicleType, sector);
		totalPrice.MassPart = t * massRate;
		totalPrice.TonnRate = ApeMath.round2decString(massRate)+" €/t";
		
		BDPrint("Massanajo", ApeMath.round2decString(totalPrice.MassPart)+" €");
		BDPrint("Matka", km+" km");
		BDPrint("Taksa", totalPrice.TonnRate);

		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;

		if(totalPrice.HourworkPrice > 0) {
			BDPrint("TT", ApeMath.round2decString(totalPrice.HourworkPrice)+" €");
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}
		totalPrice.Json.put("Au", massRate);
	}
	// hourwork only
	else {
		totalPrice.RateUnit = "€/h";
		totalPrice.RateValue = "TT";
		
		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice;

		
		if(totalPrice.HourworkPrice > 0) {
			BDPrint("TT", ApeMath.round2decString(totalPrice.HourworkPrice));
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}

	}
	
	if(ti.ExtraHourworkMinutes != 0) {
		BDPrint();
		// Shown in the breakdown only, not added to any price field.
		BDPrint("TT pyydetty lisä", ApeMath.round2decString((ti.ExtraHourworkMinutes * ttPrice)/60)+" €");
		BDPrint("Kesto", ti.ExtraHourworkMinutes+" min");
	}

	if(ti.ExtraKilometers != 0) {
		BDPrint();
		BDPrint("Km pyydetty lisä", ti.ExtraKilometers+" km");
	}

	// nightwork price
	if(yolisaPrice > 0) {
		BDPrint("Yölisä", ApeMath.round2decString(yolisaPrice)+" €");
		BDPrint("Kesto", TimeSpan.FromSeconds(ti.nightTime).toStringDisplay());
		BDPrint("Taksa ", ApeMath.round2decString(priceList.GetRate("Yolisa", sector)) +" €/h");

		totalPrice.HourworkPrice+= yolisaPrice;
	}
	
	// list waitinghours
	if(ti.WaitHours.TotalSeconds()>= 60 && !isReturnPart) {
		totalPrice.WaitingPrice = ti.WaitHours.TotalHours() * wtPrice;
		totalPrice.WaitHourPrice = ApeMath.round2decString(wtPrice) + " €/h";
		if(totalPrice.WaitingPrice> 0) {
			BDPrint("ODOTUS", ApeMath.round2decString(totalPrice.WaitingPrice)+" €");
			BDPrint("Kesto", ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");	
			BDPrint("Taksa", totalPrice.WaitHourPrice);
		}
	}
	// display worktime for hourwork transports
	if(ti.WorkHours.TotalSeconds() >= 60 && !isReturnPart) {
		// Recomputes HourworkPrice from work hours and keeps the night amount added above.
		totalPrice.HourworkPrice = ti.WorkHours.TotalHours() * ttPrice + yolisaPrice;
		totalPrice.WorkHourPrice = ApeMath.round2decString(ttPrice)+" €/h";
		
		if(totalPrice.WaitingPrice > 0) {
			BDPrint("TUNTITYÖ", ApeMath.round2decString(totalPrice.HourworkPrice)+" €");
			BDPrint("Kesto", ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
			BDPrint("Taksa", totalPrice.WorkHourPrice);
		}
	}
	totalPrice.FullBreakdown = bd.toString();
	BDStart();
	return totalPrice;

}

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
		float cargoTons = ((ti.CargoLeftFront + ti.CargoLeftRear) / 1000f);

		// Reset on every call, so a previous price's minimum never carries over. The "<name>Min"
		// lookup trims the name, while the other lookups do not.
		MIN_CARGO_LOAD_T = 18f;

		if (priceList.NamedPriceExists(ti.SelectedNamedPrice.trim() + "Min", sector))
		{
			MIN_CARGO_LOAD_T = priceList.GetRate(ti.SelectedNamedPrice.trim() + "Min", sector);
		}

		// The full wait rate applies only when queueing at the paver
		float waitRateFactor = 0.779f;


		if (ti.worksiteWaitReason != null)
		{
			if (ti.worksiteWaitReason.contains("Kø ved udlægger"))
			{
				waitRateFactor = 1;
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
		float waitRate = rate * waitRateFactor;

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


			waitRate = rate * waitRateFactor;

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

			BDPrint("Mængde", ApeMath.round2decString(cargoTons) + " ton");

			if (priceList.NamedPriceExists(ti.SelectedNamedPrice, sector))
			{
				float customRate = priceList.GetRate(ti.SelectedNamedPrice, sector);

				PriceBreakdown.RateUnit = "DKK/ton";
				PriceBreakdown.RateValue = cargoTons + " ton";

				PriceBreakdown.TonnRate = ApeMath.round2decString(customRate) + " DKK/ton";
				PriceBreakdown.MassPart = (customRate * cargoTons);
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
				BDPrint("Mængde", ApeMath.round2decString(cargoTons) + " tn");
				// Billing uses at least the minimum load: 12.3 t with an 18 t minimum bills 18 t.
				float billedTonnes = Math.max(MIN_CARGO_LOAD_T, cargoTons);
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
					waitRate = rate * waitRateFactor;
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
						waitRate = rate * waitRateFactor;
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
			result.HourworkPrice = transportInfo.WorkHours.TotalHours() * hourPrice;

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
                        float waitingPrice = transportInfo.WaitHours_secondary.TotalHours() * waitingPriceRate;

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
                        result.WaitingPrice = waitTimeToBePaid.TotalHours() * selectedVehicle_waitTimePrice;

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
                        result.WaitingPrice = waitTimeToBePaid.TotalHours() * selectedVehicle_waitTimePrice;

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
                    result.HourworkPrice = transportInfo.WorkHours.TotalHours() * transportWorkPrice;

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
                result.HourworkPrice = transportInfo.WorkHours.TotalHours() * transportWorkPrice;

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
				result.WaitingPrice = waitTimeToBePaid.TotalHours() * selectedVehicle_waitTimePrice;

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

    private PriceBreakdown getPriceSavonlinna(TransportInfo ti, PricingMethod pricingMethod, boolean isSiirto) throws Exception {

        // Every rate comes from priceList, so pricing cannot run without one.
        if (priceList == null)
            throw new Exception("No pricelist loaded!");

        BDStart();

        PriceBreakdown pb = new PriceBreakdown();
        pb.Json = new JSONObject();
        String pn = ti.Sector;
        // Left front and rear loads are summed and divided by 1000. Example: 6000 + 4500 gives
        // 10.5 t.
        float cargoWeight = ((float) (ti.CargoLeftFront + ti.CargoLeftRear)) / 1000;
        float tk;

        if (ti.VehicleType == 2) {
            // An exact axle-count entry wins. Without one, more than 9 axles falls back to
            // WorkTime2.9, e.g. 11 axles with no WorkTime2.11 entry. Otherwise the generic
            // WorkTime2 rate applies.
            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, pn))
                tk = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, pn);
            else if (AXLE_COUNT_COMBINATION > 9)
                tk = priceList.GetRate("WorkTime2.9", pn);
            else
                tk = priceList.GetRate("WorkTime2", pn);
        } else if (ti.VehicleType == 1) {
            tk = priceList.GetRate("WorkTime1", pn);
        } else {
            // Without an exact entry, up to 3 axles use WorkTime0.3 and anything above uses
            // WorkTime0.5.
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, pn))
                tk = priceList.GetRate("WorkTime0." + AXLE_COUNT, pn);
            else if (AXLE_COUNT <= 3)
                tk = priceList.GetRate("WorkTime0.3", pn);
            else
                tk = priceList.GetRate("WorkTime0.5", pn);
        }

        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("Tyyppi", getCTT(ti.VehicleType));
        boolean isTTLohko = PriceHelper.IsTuntityo(ti.TravelType);

        // The branches are exclusive. With isSiirto set, an hourly travel type skips this branch
        // and is priced by a later one.
        if(isTTLohko && !isSiirto) {
            BDPrint();
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";
            // Trip time is added only on a first calculation. A recalculation reuses the
            // accumulated hours, so the same trip is not counted twice.
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            // A selected named price overrides the vehicle rate, but only in this hourly branch.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, pn)) {
                tk = priceList.GetRate(ti.SelectedNamedPrice, pn);
                BDPrint("Muu ajo", ApeMath.round2decString(tk) + " " + pb.RateUnit);
            };

            pb.WorkHourPrice = ApeMath.round2decString(tk) + " €/h";
            pb.HourworkPrice = ti.WorkHours.TotalHours() * tk;

            if ((pb.HourworkPrice > 0)) {
                BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
            }
            pb.Json.put("Tt", tk);

        } else if (PriceHelper.HasSiirto(ti.TravelType) && isSiirto) {
            BDPrint();

            // Kuorman purku yht. pudotukset - edelliset pudotukset
            int carryUnloadCount = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;

            pb.RateUnit = "€/km";

            float carryUnloadTime100 = 0, carryUnloadTime50 = 0;
            float carryUnloadKm100 = 0, carryUnloadKm50 = 0;

            if(PriceHelper.IsSiirtoOnly(ti.TravelType)) {
                // Same rule as for WorkHours: secondary time grows only when not recalculating.
                if (!reCalculate)
                    ti.WorkHours_secondary = ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));

                //Siirto aika = siirtoaika
                carryUnloadTime100 = ti.WorkHours_secondary.TotalSeconds();
                carryUnloadKm100 = ti.DistanceS;
            } else {
                //100% = siirtoaika yhteensä - combiaika, 50% combiaika
                carryUnloadTime100  = (ti.te.tripTimeKoneetOn - ti.te.tripTimeCombination) + (ti.WorkHours_secondary.TotalSeconds() - ti.te.tripTimeCombinationUnload);
                carryUnloadTime50 = ti.te.tripTimeCombination + ti.te.tripTimeCombinationUnload;
                carryUnloadKm100 = ti.te.tripKmKoneetOn - ti.te.tripKmCombination;
                carryUnloadKm50 = ti.te.tripKmCombination;
            }

            float carryOneSecondPrice = 0;
            float carryOneKmPrice = 0;

            if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
                BDPrint("LOHKO", "Siirto 3-aks.");
                carryOneKmPrice = priceList.GetRate("Carry3km", pn);
                carryOneSecondPrice = priceList.GetRate("Carry3", pn);
            } else {
                BDPrint("LOHKO", "Siirto 4-aks.");
                carryOneKmPrice = priceList.GetRate("Carry4km", pn);
                carryOneSecondPrice = priceList.GetRate("Carry4", pn);
            }

            BDPrint("Purku", carryUnloadCount + " kpl");

            // Times are in seconds and are divided by 3600, so the Carry3/Carry4 rates are applied
            // per hour, as the breakdown prints them. Example: 5400 s at 60 gives 90 €.
            pb.CarryPart = carryUnloadKm100 * carryOneKmPrice + (carryUnloadTime100 / 3600) * carryOneSecondPrice;
            // The 50% share is halved after pricing. Example: 10 km at 2 €/km plus 1800 s at 60
            // €/h gives (20 + 30) / 2 = 25 €.
            pb.CarryPart += (carryUnloadKm50 * carryOneKmPrice + (carryUnloadTime50 / 3600) * carryOneSecondPrice) / 2;

            BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            BDPrint("Kesto 100%", ApeFormat.secondsToHHMM((int) carryUnloadTime100));
            BDPrint("Kesto 50%", ApeFormat.secondsToHHMM((int) carryUnloadTime50));
            BDPrint("Matka 100%", ApeMath.round1decString(carryUnloadKm100) + " km");
            BDPrint("Matka 50%", ApeMath.round1decString(carryUnloadKm50) + " km");
            BDPrint("Tuntitaksa", ApeMath.round2decString(carryOneSecondPrice) + " €/h");
            BDPrint("Matkataksa", ApeMath.round2decString(carryOneKmPrice) + " €/km");

        } else if (!ti.HourworkOnly && ti.startedAsContract) {
            //for cargoweight sum the left front and rear, convert to T
            BDPrint("Kuorma", ApeMath.round2decString(cargoWeight) + " tn");

            // If the cargoweight < constant, then use the constant value instead of actual cargoweight
            float tonneprice = 0;
            if (ti.VehicleType == 2 ) {
                // Guaranteed minimum load. Example: 8.5 t against a 12 t minimum bills 12 t.
                cargoWeight = cargoWeight > (MIN_CARGO_LOAD_KASETTI_T) ? cargoWeight : (MIN_CARGO_LOAD_KASETTI_T);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T) + " tn");
            }
            else {
                cargoWeight = cargoWeight > MIN_CARGO_LOAD_T ? cargoWeight : MIN_CARGO_LOAD_T;
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T) + " tn");
            }

            // Distance is truncated to whole kilometres before the rate lookup, e.g. 47.9 becomes
            // 47.
            int throughKM = (int) ti.Distance;
            pb.RateUnit = "€/t";
            pb.RateValue = throughKM + " km";
            tonneprice = priceList.GetKmRate(throughKM, ti.VehicleType, pn);
            pb.MassPart = cargoWeight * tonneprice;
            pb.TonnRate = ApeMath.round2decString(tonneprice) + " €/t";

            BDPrint("Massanajo", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Matka", throughKM + " km");
            BDPrint("Taksa", pb.TonnRate);

            pb.WorkHourPrice = ApeMath.round2decString(tk) + " €/h";
            pb.HourworkPrice = ti.WorkHours.TotalHours() * tk;

            if ((pb.HourworkPrice > 0)) {
                BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
            }

            pb.Json.put("Au", tonneprice);

        } else {
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";

            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            pb.WorkHourPrice = ApeMath.round2decString(tk) + " €/h";
            pb.HourworkPrice = ti.WorkHours.TotalHours() * tk;

            if ((pb.HourworkPrice > 0)) {
                BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice));
                BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint("Taksa", pb.WorkHourPrice);
            }
        }


        // The extra minutes appear only in the breakdown text and leave pb's prices unchanged.
        // Example: 30 min at 80 €/h shows 40 €. They use tk, which a selected named price may have
        // replaced.
        if (ti.ExtraHourworkMinutes != 0) {
            BDPrint();
            BDPrint("TT pyydetty lisä", ApeMath.round2decString((tk * ti.ExtraHourworkMinutes / 60)) + " €");
            BDPrint("Kesto", ti.ExtraHourworkMinutes + " min");
        }

        if (ti.ExtraKilometers != 0) {
            BDPrint();

            BDPrint("Km pyydetty lisä", ti.ExtraKilometers + " km" );
        }

        // The breakdown text is captured before BDStart is called again.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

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

			float nightTimePrice = (trip.nightTime
					/ 3600.0F)
					* overtimeRate;

			BDPrint();
			BDPrint("Overarbejde", ApeMath.round2decString(nightTimePrice)
					+ " DKK");
			BDPrint("Overarbejde time", TimeSpan.FromSeconds(trip.nightTime)
					.toStringDisplay());
			BDPrint("Overarbejde sats", overtimeRate + " DKK/tim");

			priceBreakdown.NightPrice = nightTimePrice;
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
            float overtimePrice = info.nightTime / 3600.0F * overtimeRate;
            BDPrint();
            BDPrint("Overarbejde", ApeMath.round2decString(overtimePrice) + " DKK");
            BDPrint("Overarbejde time", TimeSpan.FromSeconds(info.nightTime).toStringDisplay());
            BDPrint("Overarbejde sats", overtimeRate + " DKK/tim");
            breakdown.NightPrice = overtimePrice;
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

    /**
     * Throws if no price list is loaded. When removeUnloadingFromTripTime is true, only km,
     * transfer, secondary-hour and tow pricing contribute. When it is false, the hourly, km and
     * cargo blocks apply, with surcharges.
     */
    private PriceBreakdown getPricePoriMakivaara(TransportInfo t, PricingMethod pm, boolean removeUnloadingFromTripTime) throws Exception {
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown pb = new PriceBreakdown();
        pb.Json = new JSONObject();
        String SECTOR = t.Sector;
        // Kilograms to tonnes: 12000 + 8000 gives 20 t.
        float cargoWeightT = (t.CargoLeftFront + t.CargoLeftRear) / 1000f;

        float hourPrice, hourPriceWait;
        if (t.VehicleType == 2) {
            // The tier is chosen by the combined maximum weight. The limits sit just under 76 and
            // 68, so a float sum of exactly 76 still gets the _76 tier.
            if (MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T > 75.9) {
                hourPrice = priceList.GetRate("WorkTime2_76", SECTOR);
                hourPriceWait = priceList.GetRate("WaitTime2_76", SECTOR);
            } else if (MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T > 67.9) {
                hourPrice = priceList.GetRate("WorkTime2_68", SECTOR);
                hourPriceWait = priceList.GetRate("WaitTime2_68", SECTOR);
            } else {
                hourPrice = priceList.GetRate("WorkTime2_60", SECTOR);
                hourPriceWait = priceList.GetRate("WaitTime2_60", SECTOR);
            }
        } else if (t.VehicleType == 1) {
            hourPrice = priceList.GetRate("WorkTime1", SECTOR);
            hourPriceWait = priceList.GetRate("WaitTime1", SECTOR);
        } else {
            // An axle-specific rate is preferred. Without one, fewer than 3 axles fall back to 0.3
            // and the rest to 0.5; for example, 4 axles use WorkTime0.5.
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, SECTOR))
                hourPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, SECTOR);
            else
                hourPrice = (AXLE_COUNT < 3)
                        ? priceList.GetRate("WorkTime0.3", SECTOR) : priceList.GetRate("WorkTime0.5", SECTOR);

            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, SECTOR))
                hourPriceWait = priceList.GetRate("WaitTime0." + AXLE_COUNT, SECTOR);
            else
                hourPriceWait = (AXLE_COUNT < 3)
                        ? priceList.GetRate("WaitTime0.3", SECTOR)
                        : priceList.GetRate("WaitTime0.5", SECTOR);
        }

        // The guarantee applies only above 0.1 t, so an empty run is not raised. For example,
        // MIN_CARGO_LOAD_T 30 gives a 24 t floor, and a 20 t load is billed as 24 t.
        if (cargoWeightT > .1f) {
            BDPrint("Kuorma", ApeMath.round2decString(cargoWeightT) + " tn");

            // takuukuorma: 80 % minimikuormasta
            if (t.VehicleType == 2) {
                cargoWeightT = Math.max(MIN_CARGO_LOAD_KASETTI_T * .8f, cargoWeightT);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_KASETTI_T * .8f) + " tn");
            } else {
                cargoWeightT = Math.max(MIN_CARGO_LOAD_T * .8f, cargoWeightT);
                BDPrint("Takuu", ApeMath.round2decString(MIN_CARGO_LOAD_T * .8f) + " tn");
            }
        }

        float surchargeMultiplier = 1.0f;
        if (t.nightTime > 60.0f)
            surchargeMultiplier = 1.1f;

        // The Saturday surcharge uses the device clock at calculation time, not the trip times.
        // Recalculating the same trip on another day can change the multiplier. Night alone gives
        // 1.1; Saturday from 16:00 gives 1.25 with night, or 1.15 without.
        Calendar cal = Calendar.getInstance();
        int cDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        if (cDayOfWeek == Calendar.SATURDAY && currentHour >= 16)
            surchargeMultiplier += 0.15f;


        // In transfer mode the hourly rates stay unscaled. The secondary work and wait hours below
        // are therefore priced without night or Saturday surcharges.
        if (surchargeMultiplier > 1.0f && !removeUnloadingFromTripTime) {
            hourPriceWait *= surchargeMultiplier;
            hourPrice *= surchargeMultiplier;
        }

        BDPrint("Väli", (int) t.te.lastStopKilometers + " - " + (int) t.te.totalKilometers);
        BDPrint("Aika", (SDF_TIME.format(t.te.lastStopTime) + " - " + SDF_TIME.format(t.EndTime)));

        BDPrint("Tyyppi", getCTT(t.VehicleType));
        BDPrint("Takuu", ApeMath.round2decString(cargoWeightT) + " tn");

        // Hinta lohkoille
        // Tuntityö
        if (PriceHelper.IsTuntityo(t.TravelType) && !removeUnloadingFromTripTime) {
            BDPrint("LOHKO", "Tuntityö €/h");
            pb.RateUnit = "€/h";

            // reCalculate keeps trip time from being added to t.WorkHours twice. This call mutates
            // the caller's TransportInfo.
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));

            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR)) {
                // This replaces the already scaled hourPrice with the fresh named rate times
                // surchargeMultiplier, so the surcharge is applied only once.
                hourPrice = priceList.GetRate(t.SelectedNamedPrice, SECTOR) * surchargeMultiplier;
                BDPrint("Muu ajo", ApeMath.round2decString(hourPrice) + " " + pb.RateUnit);
            }

            pb.Json.put("Tt", hourPrice);
        }
        // Kilometritaksa
        else if ((t.TravelType & 0x100) == 0x100) {
            float kmnum = t.te.totalKilometers - t.te.lastStopKilometers;
            float kmRate;
            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR))
                kmRate = priceList.GetRate(t.SelectedNamedPrice, SECTOR);
            else
                kmRate = 0.0f;

            pb.RateUnit = "€/km";
            pb.RateValue = ApeMath.round1decString(kmnum) + " km";
            pb.MassPart = (kmnum * kmRate);
            pb.TonnRate = ApeMath.round2decString(kmRate) + " €/km";
            pb.CarryPart = 0.0f;

            BDPrint("KILOMETRIAJO", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("Matka", pb.RateValue);
            BDPrint("Taksa", pb.TonnRate);
        }
        // Kuljetuslohko
        else if ((t.TravelType & 1) == 1 && !removeUnloadingFromTripTime) {

            int taksaKm = (int) t.Distance;
            if (!t.HourworkOnly) {
                // paluukuorma puoleen hintaan, yö- ja lauantailisä mukana
                float kerroin = ((t.TravelType & 8) != 0 ? .5f : 1.0f) * surchargeMultiplier;
                pb.RateUnit = "€/t";
                pb.RateValue = taksaKm + " km";

                // Bit 0x20 always reads the "TH" rate table, whatever the sector. Its displayed
                // rate leaves out kerroin. Both branches store the unscaled rate in Json "Au".
                if ((t.TravelType & 0x20) != 0) {
                    float tonnRate = priceList.GetKmRate(taksaKm, t.VehicleType, "TH");
                    pb.MassPart = cargoWeightT * tonnRate * kerroin;
                    pb.TonnRate = ApeMath.round2decString(tonnRate) + " €/t";
                    BDPrint("MURSKE", ApeMath.round2decString(pb.MassPart) + " €");
                    BDPrint("Matka", taksaKm + " km");
                    BDPrint("Taksa", pb.TonnRate);
                    pb.Json.put("Au", tonnRate);
                } else {
                    float tonnRate = priceList.GetKmRate(taksaKm, t.VehicleType, SECTOR);
                    pb.MassPart = cargoWeightT * tonnRate * kerroin;
                    pb.TonnRate = ApeMath.round2decString(tonnRate * kerroin) + " €/t";
                    BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
                    BDPrint("Matka", taksaKm + " km");
                    BDPrint("Taksa", pb.TonnRate);
                    if (kerroin < 1.0f) {
                        BDPrint("Paluukuorma", "kerroin " + ApeMath.round1dec(kerroin));
                    }
                    pb.Json.put("Au", tonnRate);
                }
            }
        }

        //
        //************************************
        //  S I I R T O A J O     N U P P I  //
        //  S I I R T O A J O  L A V E T T I  //
        //************************************
        //
        if (PriceHelper.HasSiirto(t.TravelType) && removeUnloadingFromTripTime) {
            int kone = t.te.totalKonePudotukset - t.te.lastStopKonePudotukset;
            pb.RateUnit = "€/km";

            if (PriceHelper.IsSiirtoType1(t.TravelType)) {
                BDPrint("LOHKO ", "Siirtoajo nuppi");
                BDPrint("Purku", kone + " kpl");

                float ksKrt = 0.0f;
                if (kone > 0) {
                    int iksp = t.te.totalPysahdykset + t.te.totalPurut;
                    int paidStops = t.te.totalPaidStops;
                    // Per-stop charges shrink harmonically: the n-th paid stop costs rate/n. With
                    // rate 50, totalPaidStops 0 and 3 stops, that is 50 + 25 + 16.67 = 91.67.
                    // paidStops is a local copy, so te.totalPaidStops is not advanced here. If
                    // kone > 0 but no stops exceed totalPaidStops, ksKrt stays 0.
                    while (paidStops < iksp) {
                        float nw = priceList.GetRate("SiirtoajoNuppiKone", SECTOR);
                        ksKrt += (nw / (++paidStops));
                    }
                }

                // hinta / km
                float ksKm = priceList.GetRate("SiirtoajoNuppi", SECTOR);
                pb.CarryPart = t.DistanceS * ksKm + ksKrt;

                BDPrint("SIIRTOAJO NUPPI", ApeMath.round2decString(pb.CarryPart) + " €");
                BDPrint("Taksa", ApeMath.round2decString(ksKrt) + "€/krt " + ApeMath.round2decString(ksKm) + "€/km");

                pb.Json.put("KsKrt", ksKrt);
                pb.Json.put("KsKm", ksKm);
            } else if (PriceHelper.IsSiirtoType2(t.TravelType)) {
                BDPrint("LOHKO", "Siirtoajo lavetti");
                BDPrint("Purku", kone + " kpl");

                float ksKrt = 0.0f;
                if (kone > 0) {
                    int iksp = t.te.totalPysahdykset + t.te.totalPurut;
                    // Same harmonic per-stop sum as the nuppi branch. TravelTypeExtra switches
                    // both the per-stop and per-km rates to the Yhd entries.
                    for (int paidStops = t.te.totalPaidStops; paidStops < iksp; paidStops++) {
                        float nw = (t.TravelTypeExtra ? priceList.GetRate("SiirtoajoYhdKone", SECTOR) : priceList.GetRate("SiirtoajoLavettiKone", SECTOR));
                        ksKrt += (nw / (paidStops + 1));
                    }
                }

                float ksKm = 0.0f;
                if (t.TravelTypeExtra) ksKm = priceList.GetRate("SiirtoajoYhd", SECTOR);
                else
                    ksKm = priceList.GetRate("SiirtoajoLavetti", SECTOR);
                pb.CarryPart = t.DistanceS * ksKm + ksKrt;

                if (t.TravelTypeExtra)
                    BDPrint("SIIRTO NUPPI+LAVETTI", ApeMath.round2decString(pb.CarryPart) + " €");
                else
                    BDPrint("SIIRTOAJO LAVETTI", ApeMath.round2decString(pb.CarryPart) + " €");
                BDPrint("Taksa", ApeMath.round2decString(ksKrt) + "€/krt " + ApeMath.round2decString(ksKm) + "€/km");

                pb.Json.put("KsKrt", ksKrt);
                pb.Json.put("KsKm", ksKm);
            }
        }

        pb.WaitHourPrice = ApeMath.round2decString(hourPriceWait) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(hourPrice) + " €/h";
        // Primary wait and work prices are computed in both modes; the flag only suppresses their
        // printout.
        pb.WaitingPrice = t.WaitHours.TotalHours() * hourPriceWait;
        pb.HourworkPrice = t.WorkHours.TotalHours() * hourPrice;

        if (pb.WaitingPrice > 0 && !removeUnloadingFromTripTime) {
            BDPrint("ODOTUS", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", t.WaitHours.Hours() + "h" + t.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0 && !removeUnloadingFromTripTime) {
            BDPrint("TT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", t.WorkHours.Hours() + "h" + t.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        // -------------------
        // Siirtoajon tuntityö
        //
        if (t.WorkHours_secondary.TotalSeconds() > 59f && removeUnloadingFromTripTime) {
            pb.WorkHourPrice = ApeMath.round2decString(hourPrice) + " €/h";
            float yp = t.WorkHours_secondary.TotalHours() * hourPrice;
            BDPrint("KSTT", ApeMath.round2decString(yp) + " €");
            BDPrint("Kesto", t.WorkHours_secondary.Hours() + "h" + t.WorkHours_secondary.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
            pb.HourworkPrice += yp;
            pb.Json.put("Kstt", hourPrice);
        }
        // --------------------------
        // Siirtoajon odotustunnit
        //
        if (t.WaitHours_secondary.TotalSeconds() > 59f && removeUnloadingFromTripTime) {
            pb.WaitHourPrice = ApeMath.round2decString(hourPriceWait) + " €/h";
            float yp = t.WaitHours_secondary.TotalHours() * hourPriceWait;
            BDPrint("ODOTUS", ApeMath.round2decString(yp) + " €");
            BDPrint("Kesto", t.WaitHours_secondary.Hours() + "h" + t.WaitHours_secondary.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
            // The secondary waiting cost is priced at the wait rate but added into HourworkPrice,
            // not WaitingPrice.
            pb.HourworkPrice += yp;
            pb.Json.put("Kso", hourPriceWait);
        }

        //
        // Hinauslisä yli 20 km
        //
        if (t.te.meterToggleTime >= 60)
            if (t.te.meterToggleKm < 20 ||
                    t.SelectedNamedPrice.equals("HinausYli20") ||
                    t.SelectedNamedPrice.equals("Hinaus")) {
                // ei hinauslisää
            } else {
                float ra = priceList.GetRate("MeterToggle3", SECTOR) * t.te.meterToggleKm;
                BDPrint("HINAUS", "yli 20 km");
                BDPrint("Hinta", ApeMath.round2decString(ra) + " €");
                BDPrint("Taksa", priceList.GetRate("MeterToggle3", SECTOR) + " €/km");
                pb.CarryPart += ra;
            }


        // The requested extra minutes are only shown, not added to pb. For example, 30 min at 80
        // €/h shows 40 €.
        if (t.ExtraHourworkMinutes != 0) {
            BDPrint();

            float extra = hourPrice * t.ExtraHourworkMinutes / 60.0f;

            BDPrint("TT pyydetty lisä", ApeMath.round2decString(extra) + " €");
            BDPrint("Kesto", t.ExtraHourworkMinutes + " min");
        }
        if (t.ExtraKilometers != 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", t.ExtraKilometers + " km");
        }
        // These lines are labels only; the multipliers were applied earlier from the same captured
        // day and hour.
        if (t.nightTime > 60 && !removeUnloadingFromTripTime) {
            BDPrint("Yölisä", "+10%");
        }
        if (cDayOfWeek == Calendar.SATURDAY && currentHour >= 16 && !removeUnloadingFromTripTime) {
            BDPrint("Launtailisä", "+15%");
        }

        // bd is cleared after capture so the next call starts empty.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

    /**
     * Throws if no price list is loaded. No night or Saturday surcharge is applied here.
     */
    private PriceBreakdown getPriceKuljetusPolar(TransportInfo t, PricingMethod pm, boolean removeUnloadingFromTripTime) throws Exception {
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();

        PriceBreakdown pb = new PriceBreakdown();
        float hp, hp2;

        String SECTOR = t.Sector;
        float cargoWeightT = (t.CargoLeftFront + t.CargoLeftRear) / 1000f;

        if (cargoWeightT > .1f) {
            // The guarantee here applies only when TravelType is exactly 1. It is based on 80 % of
            // the maximum weights; for example, MAX_WEIGHT_NUPPI_T 26 gives a 20.8 t floor.
            if (t.TravelType == 1) {
                BDPrint("Kuorma", cargoWeightT + " tn");

                if (t.VehicleType == 2) // kasetti
                    cargoWeightT = Math.max((MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T) * .8f, cargoWeightT);
                else if (t.VehicleType == 0) // nuppi
                    cargoWeightT = Math.max(MAX_WEIGHT_NUPPI_T * .8f, cargoWeightT);
                else // vaunu
                    cargoWeightT = Math.max(MAX_WEIGHT_VAUNU_T * .8f, cargoWeightT);

                BDPrint("Takuu", cargoWeightT + " tn");
            }
        }

        BDPrint("Kok m.", (int) t.te.totalKilometers + " km");
        BDPrint("Aika", SDF_TIME.format(t.te.lastStopTime) + "-" + SDF_TIME.format(t.EndTime));

        BDPrint("Autotyyppi", getCTT(t.VehicleType));

        if (t.VehicleType == 0) // nuppi
        {
            hp = priceList.GetRate("WaitTime0", SECTOR);

            // The fallback threshold differs from the other method: only more than 5 axles use
            // 0.5, so 5 axles without their own entry use 0.3.
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, t.Sector))
                hp2 = priceList.GetRate("WorkTime0." + AXLE_COUNT, t.Sector);
            else if (AXLE_COUNT > 5)
                hp2 = priceList.GetRate("WorkTime0.5", SECTOR);
            else
                hp2 = priceList.GetRate("WorkTime0.3", SECTOR);
        } else if (t.VehicleType == 1) {
            hp = priceList.GetRate("WaitTime1", SECTOR);
            // 7 or more axles on either count selects the WorkTime1.7 rate.
            if (AXLE_COUNT >= 7 || AXLE_COUNT_COMBINATION >= 7)
                hp2 = priceList.GetRate("WorkTime1.7", SECTOR);
            else
                hp2 = priceList.GetRate("WorkTime1", SECTOR);
        } else {
            hp = priceList.GetRate("WaitTime2", SECTOR);

            // Without an exact combination rate, 9 or more axles use 2.9 and the rest 2.7.
            if (priceList.NamedPriceExists("WorkTime2." + AXLE_COUNT_COMBINATION, SECTOR))
                hp2 = priceList.GetRate("WorkTime2." + AXLE_COUNT_COMBINATION, SECTOR);
            else if (AXLE_COUNT_COMBINATION >= 9)
                hp2 = priceList.GetRate("WorkTime2.9", SECTOR);
            else
                hp2 = priceList.GetRate("WorkTime2.7", SECTOR);
        }

        // Here bit 8 means hourly work, unlike the return-load meaning above.
        if ((t.TravelType & 0x80) == 0x80
                || (t.TravelType & 8) == 8) {

            pb.RateUnit = "€/h";
            // Same double-add guard as in the other method.
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));

            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR)) {
                hp2 = priceList.GetRate(t.SelectedNamedPrice, SECTOR);
                BDPrint("Muut tuntityöt", ApeMath.round2decString(hp2) + " " + pb.RateUnit);
            }
        } else if (PriceHelper.isKmAjo(t.TravelType)) {
            if (priceList.NamedPriceExists(t.SelectedNamedPrice, SECTOR)) {
                pb.RateUnit = "€/km";
                float kmRate = priceList.GetRate(t.SelectedNamedPrice, SECTOR);
                // Km billing here uses t.Distance. Without a named price, MassPart is left as is.
                pb.MassPart = (t.Distance * kmRate);
                BDPrint("Km-ajo", ApeMath.round2decString(kmRate) + " " + pb.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(pb.MassPart) + " €");
            }
        } else if (!t.HourworkOnly) {
            int km = (int) t.Distance;

            {
                pb.RateUnit = "€/t";
                pb.RateValue = km + " km";
                float tonnRate = priceList.GetKmRate(km, t.VehicleType, SECTOR);
                pb.MassPart = cargoWeightT * tonnRate;
                pb.TonnRate = ApeMath.round2decString(tonnRate) + " €/t";
                pb.CarryPart = 0.0f;
                pb.TransitExtra = 0.0f;

                BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
                BDPrint("AU km", pb.RateValue);
                BDPrint("Taksa", pb.TonnRate);
                BDPrint("Sektori", SECTOR);
            }
        } else {
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));
        }


        pb.WaitHourPrice = ApeMath.round2decString(hp) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(hp2) + " €/h";
        pb.WaitingPrice = t.WaitHours.TotalHours() * hp;
        pb.HourworkPrice = t.WorkHours.TotalHours() * hp2;

        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", t.WaitHours.Hours() + "h" + t.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", t.WorkHours.Hours() + "h" + t.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

    /**
     * Kainuu pricing applies guaranteed load, axle-based rates and optional transfers. It throws
     * when no price list is loaded, and it mutates the hour fields of ti unless reCalculate is
     * set.
     */
    private PriceBreakdown getPriceKainuunSora(TransportInfo ti, PricingMethod pricingMethod, boolean AINOA_ZONESIIRTO_SAK_HINNASSA) throws Exception {
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String hinnastoRyhma = ti.Sector;
        float price_del_t;
        float price_wait_t;
        // Cargo is held in kilograms. For example, 12000 + 8000 gives 20 t. The guarantee applies
        // only above 0.1 t and only when TravelType is exactly 1.
        float tonnit = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;
        if (tonnit > .1f) {
            if (ti.TravelType == 1) {
                BDPrint("Kuorma", tonnit + " tn");

                //SELVITTELLÄÄN AUTONTAKUU
                if (ti.VehicleType == 2) {
                    // price_del_t is only borrowed here as a temporary; it is always overwritten
                    // by the work-rate lookup below.
                    price_del_t = MAX_WEIGHT_NUPPI_T + MAX_WEIGHT_VAUNU_T;
                    // Guaranteed load is 80% of combined capacity. For example, 10 t + 25 t gives
                    // 35 t, so the guarantee is 28 t, and a 20 t load is billed as 28 t. The
                    // raised figure also feeds the AU mass part further down.
                    tonnit = Math.max(price_del_t * 0.8f, tonnit);
                } else if (ti.VehicleType == 0) {
                    tonnit = Math.max(MAX_WEIGHT_NUPPI_T * 0.8f, tonnit);
                } else {
                    tonnit = Math.max(MAX_WEIGHT_VAUNU_T * 0.8f, tonnit);
                }
                BDPrint("Takuu", tonnit + " tn");
            }
        }

        BDPrint("Kok m.", (int) ti.te.totalKilometers + " km");
        // The time range runs from the last stop to the end time of the job.
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(ti.EndTime));

        BDPrint("Autotyyppi", getCTT(ti.VehicleType));

        //odotustaksa
        if (ti.VehicleType == 0) {
            // An axle-specific rate is used if the price list has one. Otherwise more than five
            // axles falls back to the five-axle base and anything else to the three-axle base, so
            // four axles with no own entry price as WaitTime0.3.
            if (priceList.NamedPriceExists("WaitTime0." + AXLE_COUNT, hinnastoRyhma))
                price_wait_t = priceList.GetRate("WaitTime0." + AXLE_COUNT, hinnastoRyhma);
            else if (AXLE_COUNT > 5) {
                price_wait_t = priceList.GetRate("WaitTime0.5", hinnastoRyhma); // perushinta
            } else {
                price_wait_t = priceList.GetRate("WaitTime0.3", hinnastoRyhma); // perushinta
            }
        } else if (ti.VehicleType == 1) {
            price_wait_t = priceList.GetRate("WaitTime1", hinnastoRyhma);
        } else {
            price_wait_t = priceList.GetRate("WaitTime2", hinnastoRyhma);
        }

        //tuntitaksa
        if (ti.VehicleType == 0) {
            if (priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, ti.Sector))
                price_del_t = priceList.GetRate("WorkTime0." + AXLE_COUNT, ti.Sector);
            else if (AXLE_COUNT > 5) {
                price_del_t = priceList.GetRate("WorkTime0.5", hinnastoRyhma); // perushinta
            } else {
                price_del_t = priceList.GetRate("WorkTime0.3", hinnastoRyhma); // perushinta
            }
        } else if (ti.VehicleType == 1) {
            price_del_t = priceList.GetRate("WorkTime1", hinnastoRyhma);
        } else {
            price_del_t = priceList.GetRate("WorkTime2", hinnastoRyhma);
        }

        //MUUT TUNNIT
        if ((ti.TravelType & 0x80) == 0x80
                || (ti.TravelType & 8) == 8
        ) {
            //muut tunnit
            pb.RateUnit = "€/h";

            // Trip time is added to WorkHours only on a first calculation; with reCalculate set, a
            // repeat call would otherwise count the same trip twice.
            if (!reCalculate) // ei duplikoida
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            // Without a matching named price, the vehicle's work rate chosen above stays in
            // effect.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                price_del_t = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                BDPrint("Muut tuntity\u00f6t", ApeMath.round2decString(price_del_t) + " " + pb.RateUnit);
            }
        } else if (PriceHelper.isKmAjo(ti.TravelType)) {
            //km ajo
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                pb.RateUnit = "€/km";
                float kmPrice = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                pb.MassPart = ti.Distance * kmPrice;
                BDPrint("Km-ajo", ApeMath.round2decString(kmPrice) + " " + pb.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(pb.MassPart) + " \u20ac");
            }
        } else if (PriceHelper.HasSiirto(ti.TravelType)
                && AINOA_ZONESIIRTO_SAK_HINNASSA) {  // siirto
            BDPrint();
            // Counts only machine drops made since the last stop.
            int konePudotuksia = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
            if (!reCalculate) {
                ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.WaitHours_secondary.TotalSeconds()));
            }
            // Subtype 1 is a short transfer; every other value is priced as a long one.
            if (ti.te.setSiirtoSubType != 1) {
                // pitkä
                pb.RateUnit = "€/km";
                float kmRate;
                float hourRate;
                if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
                    kmRate = priceList.GetRate("SiirtoNuppi", hinnastoRyhma);
                    hourRate = 10f;
                } else {
                    if (ti.TravelTypeExtra) {
                        kmRate = priceList.GetRate("SiirtoIso", hinnastoRyhma);
                        hourRate = priceList.GetRate("SiirtoIsoTT", hinnastoRyhma);
                    } else {
                        //konelava siirto
                        kmRate = priceList.GetRate("SiirtoKonelavaLavetti", hinnastoRyhma);
                        hourRate = priceList.GetRate("SiirtoKonelavaLavettiTT", hinnastoRyhma);
                    }
                }

                BDPrint("Tyyppi", "Pitk\u00e4 siirto");
                BDPrint("Purku", konePudotuksia + " kpl");
                // The long transfer combines a km part and a time part. For example, 50 km x 2.00
                // gives 100, and 1.5 h x 10 gives 15, so CarryPart is 115.
                pb.CarryPart = ti.DistanceS * kmRate;

                //aika hinnoittelu myös
                pb.CarryHourPrice = ApeMath.round2decString(hourRate) + " €/h";
                pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * hourRate;

                pb.CarryPart += pb.CarryHour2Price;

                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pb.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pb.CarryHourPrice);
                }

                BDPrint("km-taksa", ApeMath.round1decString(ti.DistanceS) + " x " + ApeMath.round2decString(kmRate) + " €/km");
                BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            } else {
                // lyhyt
                //hinta/tt
                pb.RateUnit = "€/h";

                float hourRate = priceList.GetRate("SiirtoLyhyt", hinnastoRyhma);

                // A short transfer is time-priced, so its trip time goes into the secondary hours.
                // As with work hours, this happens only on a first calculation.
                if (!reCalculate) {
                    ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(ti.TripTimeS));
                }

                BDPrint("Tyyppi", "Lyhyt siirto");
                BDPrint("Purku", konePudotuksia + " kpl");

                //hinta/tt
                pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * hourRate;
                pb.CarryPart += pb.CarryHour2Price;
                pb.CarryHourPrice = ApeMath.round2decString(hourRate) + " €/h";

                if (pb.CarryHour2Price > 0) {
                    BDPrint("KSTT", ApeMath.round2decString(pb.CarryHour2Price) + " €");
                    BDPrint("Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint("Taksa", pb.CarryHourPrice);
                }

                BDPrint("SIIRTOAJO", ApeMath.round2decString(pb.CarryPart) + " €");
            }
        } else if (!ti.HourworkOnly) {// AU työt tässä
            //totaalitaksa
            if (ti.VehicleType == 0) {
                if (priceList.NamedPriceExists("Unload0." + AXLE_COUNT, ti.Sector))
                    price_del_t = priceList.GetRate("Unload0." + AXLE_COUNT, ti.Sector);
                else if (AXLE_COUNT > 5) {
                    price_del_t = priceList.GetRate("Unload0.5", hinnastoRyhma); // perushinta
                } else {
                    price_del_t = priceList.GetRate("Unload0.3", hinnastoRyhma); // perushinta
                }
            } else if (ti.VehicleType == 1) {
                price_del_t = priceList.GetRate("Unload1", hinnastoRyhma);
            } else {
                price_del_t = priceList.GetRate("Unload2", hinnastoRyhma);
            }

            // Distance is truncated to whole kilometres before the rate lookup, so 12.9 km uses
            // the 12 km rate.
            int kmTaksa = (int) ti.Distance;
            pb.RateUnit = "€/t";
            pb.RateValue = kmTaksa + " km";

            float kmRate = priceList.GetKmRate(kmTaksa, ti.VehicleType, hinnastoRyhma);
            pb.MassPart = tonnit * kmRate;
            pb.TonnRate = ApeMath.round2decString(kmRate) + " €/t";
            pb.CarryPart = 0;
            pb.TransitExtra = 0;

            BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("AU km", pb.RateValue);
            BDPrint("Taksa", pb.TonnRate);
            BDPrint("Sektori", hinnastoRyhma);
        } else {
            //vain TT
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
        }

        //ODOTUSPÄIVITYS
        pb.WaitHourPrice = ApeMath.round2decString(price_wait_t) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(price_del_t) + " €/h";
        // Waiting and hourly work are billed in every branch, with whatever rates were left in
        // price_wait_t and price_del_t.
        pb.WaitingPrice = ti.WaitHours.TotalHours() * price_wait_t;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * price_del_t;
        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        // YHTEENVETO
        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        // The builder is a shared field. The text is taken first, then cleared so the next call
        // starts empty. Calls on one instance must not overlap.
        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * ELY pricing uses flat wait and vehicle-based work rates plus a night surcharge. It has no
     * load guarantee and no transfer pricing.
     */
    private PriceBreakdown getPriceElyPohjoinen(TransportInfo ti, PricingMethod pricingMethod, boolean AINOA_ZONESIIRTO_SAK_HINNASSA) throws Exception {
        if (priceList == null) throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();
        String hinnastoRyhma = ti.Sector;
        float price_del_t;
        float tonnit = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        //yölisäkerroin
        double YOLIS = 1d;

        BDPrint("Kok m.", (int) ti.te.totalKilometers + " km");
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(ti.EndTime));

        BDPrint("Autotyyppi", getCTT(ti.VehicleType));
        float price_wait_t = priceList.GetRate("WaitTime", hinnastoRyhma);
        price_del_t = priceList.GetTimeRate("WorkTime", ti.VehicleType, hinnastoRyhma);
        if (ti.nightTime > 0) {
            // The surcharge is stored as a percentage; for example, 25 becomes a multiplier of
            // 1.25.
            double yolisa = (priceList.GetRate("Yolisa", hinnastoRyhma) / 100f) + 1f;
            YOLIS = yolisa;
            price_wait_t *= yolisa;
            price_del_t *= yolisa;
        }
        // Only bit 0x80 counts as other hours here. Bit 8 is not tested, unlike in the Kainuu
        // pricing.
        if ((ti.TravelType & 0x80) == 0x80) {
            //muut tunnit
            pb.RateUnit = "€/h";

            if (!reCalculate) // ei duplikoida
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                // The named price replaces the night-adjusted rate, so the surcharge is not
                // applied to it.
                price_del_t = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                BDPrint("Muut tuntity\u00f6t", ApeMath.round2decString(price_del_t) + " " + pb.RateUnit);
            }
        } else if (PriceHelper.isKmAjo(ti.TravelType)) {
            //km ajo
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, hinnastoRyhma)) {
                pb.RateUnit = "€/km";
                float kmPrice = priceList.GetRate(ti.SelectedNamedPrice, hinnastoRyhma);
                pb.MassPart = ti.Distance * kmPrice;
                BDPrint("Km-ajo", ApeMath.round2decString(kmPrice) + " " + pb.RateUnit);
                BDPrint("Hinta", ApeMath.round2decString(pb.MassPart) + " \u20ac");
            }
        } else if (!ti.HourworkOnly) {// AU työt tässä
            //totaalitaksa
            int kmTaksa = (int) ti.Distance;
            pb.RateUnit = "€/t";
            pb.RateValue = kmTaksa + " km";

            // The per-tonne rate gets the same night multiplier as the hourly rates; YOLIS stays 1
            // when there is no night time.
            float kmRate = priceList.GetKmRate(kmTaksa, ti.VehicleType, hinnastoRyhma) * (float) YOLIS;
            pb.MassPart = tonnit * kmRate;
            pb.TonnRate = ApeMath.round2decString(kmRate) + " €/t";
            pb.CarryPart = 0;
            pb.TransitExtra = 0;

            BDPrint("AU", ApeMath.round2decString(pb.MassPart) + " €");
            BDPrint("AU km", pb.RateValue);
            BDPrint("Taksa", pb.TonnRate);
            BDPrint("Sektori", hinnastoRyhma);
        } else {
            //vain TT
            pb.RateUnit = "€/h";
            pb.RateValue = "TT";
            if (!reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }
        }

        //ODOTUSPÄIVITYS
        pb.WaitHourPrice = ApeMath.round2decString(price_wait_t) + " €/h";
        pb.WorkHourPrice = ApeMath.round2decString(price_del_t) + " €/h";
        pb.WaitingPrice = ti.WaitHours.TotalHours() * price_wait_t;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * price_del_t;
        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS YHT", ApeMath.round2decString(pb.WaitingPrice) + " €");
            BDPrint("Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint("Taksa", pb.WaitHourPrice);
        }
        if (pb.HourworkPrice > 0) {
            BDPrint("TT YHT", ApeMath.round2decString(pb.HourworkPrice) + " €");
            BDPrint("Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint("Taksa", pb.WorkHourPrice);
        }

        if (ti.nightTime > 0) {
            // The percentage is read again from the price list for display only, and the totals
            // are not changed.
            BDPrint("Y\u00f6lis\u00e4", "+" + priceList.GetRate("Yolisa", ti.Sector) + "%");
        }

        // YHTEENVETO
        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    public void BDPRintDenmarkNamedPriceVehicle(String NamedPrice) {
        // All whitespace is removed, so names written with spaces still match. A name with no case
        // prints nothing.
        NamedPrice = NamedPrice.replaceAll("\\s", "");
        switch (NamedPrice) {
            case "HourWork4Small":
                BDPrint("Biltype", "4-akslet bil/tippelad");
                break;
            case "HourWork4Cart2":
                BDPrint("Biltype", "4-akslet bil + 2 akslet kærre");
                break;
            case "HourWork4Cart3":
                BDPrint("Biltype", "4-akslet bil + 3 akslet kærre");
                break;
            case "HourWorkSnailCart3":
                BDPrint("Biltype", "4-akslet sneglebil + 3-akslet kærre/tippelad");
                break;
            case "HourWork6Round":
                BDPrint("Biltype", "6-akslet rundbuet tipsættevogn");
                break;
            case "HourWork7Round":
                BDPrint("Biltype", "7-akslet rundbuet tipsættevogn");
                break;
            case "HourWork6Semi":
                BDPrint("Biltype", "6-akslet tipsættevogn");
                break;
            case "HourWorkSnail":
                BDPrint("Biltype", "Sneglebil");
                break;
            case "HourWorkCityTrailer":
                BDPrint("Biltype", "Citytrailer 5 akslet");
                break;
            case "HourWorkCityTrailer6":
                BDPrint("Biltype", "Citytrailer 6 akslet");
                break;
            case "HourWorkBand4":
                BDPrint("Biltype", "4-akslet båndbil");
                break;
            case "HourWorkBand6":
                BDPrint("Biltype", "6-akslet båndbil");
                break;
            case "HourWorkStrip":
                BDPrint("Biltype", "Båndbil med slæbekasse");
                break;
            case "HourWorkBand7":
                BDPrint("Biltype", "7-akslet båndbil");
                break;
            case "HourWork4SmallCrane":
                BDPrint("Biltype", "4-akslet bil med kran/grab");
                break;
            case "HourWork4Cart2Crane":
                BDPrint("Biltype", "4-akslet bil + 2 akslet kærre med kran/grab");
                break;
            case "HourWork4Cart3Crane":
                BDPrint("Biltype", "4-akslet bil + 3 akslet kærre med kran/grab");
                break;
        }
    }

    private void setupLocalizedStrings() {}

    public String VersionString() {
        return "v3.0";
    }
}
