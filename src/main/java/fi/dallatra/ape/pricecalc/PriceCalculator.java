package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PriceCalculator {

    public enum PricingMethod {
        Unused,
        Time,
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

    private float MIN_CARGO_LOAD_T = 18f;
    private float MIN_CARGO_LOAD_KASETTI_T = 36f;

    private float MAX_WEIGHT_NUPPI_T = 20.0f;
    private float MAX_WEIGHT_VAUNU_T = 44.0f;

    public boolean reCalculate = true;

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
}
