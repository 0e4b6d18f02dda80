package fi.dallatra.ape.pricecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The pricing rules the trips rest on, through getInstance().getPrice with the price list in
 * src/test/resources/pricelist.xml (sector KY). Pricing needs no app start-up, so a plain
 * Application stands in for AppGlobals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PriceCalculatorTest {

    private static PriceCalculator calculator(int routine) throws Exception {
        new PriceCalculator(routine);
        try (InputStream in = PriceCalculatorTest.class.getResourceAsStream("/pricelist.xml")) {
            PriceList pl = new PriceList(null);
            pl.Load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            PriceCalculator.getInstance().loadPrices(pl);
        }
        return PriceCalculator.getInstance();
    }

    private static PriceBreakdown price(int routine, TransportInfo ti) throws Exception {
        return calculator(routine).getPrice(ti, PriceCalculator.PricingMethod.Distance, false);
    }

    private static TransportInfo trip(int travelType, int cargoKg, float km) {
        TransportInfo ti = new TransportInfo();
        ti.TravelType = travelType;
        ti.CargoLeftFront = cargoKg;
        ti.Distance = km;
        ti.te.lastStopTime = new Date();
        return ti;
    }

    // Uusimaa mass trip: tonnes times the rate of the km bracket (row 0 up to 10 km, row 10 after).
    @Test
    public void massTripTakesTheKmBracketRate() throws Exception {
        assertEquals(40f, price(0, trip(1, 20000, 9.9f)).MassPart, 0.01f);
        assertEquals(60f, price(0, trip(1, 20000, 10f)).MassPart, 0.01f);
    }

    // Hour work (0x80): the trip time is added to the work hours on a first calculation.
    @Test
    public void hourWorkPricesTheTripTime() throws Exception {
        TransportInfo ti = trip(0x80, 0, 5f);
        ti.TripTimeM = 3600;
        assertEquals(80f, price(0, ti).HourworkPrice, 0.01f);
        assertEquals(1f, ti.WorkHours.TotalHours(), 0.001f);
    }

    // Named per-ton price (0x40), with the return-load share (bit 8) taken off.
    @Test
    public void namedPriceIsPerTonLessReturnLoad() throws Exception {
        TransportInfo ti = trip(0x40 | 8, 20000, 5f);
        ti.SelectedNamedPrice = "RcRouhe";
        assertEquals(5.5f * 20 * 0.8f, price(0, ti).MassPart, 0.01f);
    }

    @Test
    public void missingPresetThrows() {
        TransportInfo ti = trip(0x40, 20000, 5f);
        ti.SelectedNamedPrice = "NoSuchPreset";
        assertThrows(PresetNotFoundException.class, () -> price(0, ti));
    }

    // Jutland mass trip: at least the 18 t minimum load is billed, and it counts as a contract price.
    @Test
    public void danishMassTripBillsTheMinimumLoad() throws Exception {
        TransportInfo ti = trip(1, 12300, 10f);
        ti.SelectedNamedPrice = "HourWork4Cart3";
        PriceBreakdown pb = price(26, ti);
        assertEquals(18 * 3f, pb.MassPart, 0.01f);
        assertTrue(pb.urakkaPrice);
    }

    // Swedish hour work: the rate comes from the distance band, 80 km being in 80-150.
    @Test
    public void swedishHourWorkTakesTheDistanceBandRate() throws Exception {
        TransportInfo ti = trip(0x80, 0, 80f);
        ti.TripTimeM = 5400;
        assertEquals(1.5f * 900, price(23, ti).HourworkPrice, 0.01f);
    }

    // South ELY hour work: the night surcharge (half an hour at 20 €/h) stays in the hourwork price.
    @Test
    public void southElyHourWorkKeepsTheNightSurcharge() throws Exception {
        TransportInfo ti = trip(0x80, 0, 5f);
        ti.TripTimeM = 3600;
        ti.nightTime = 1800;
        assertEquals(80f + 0.5f * 20, price(25, ti).HourworkPrice, 0.01f);
    }

    // REM hour work on two axles: with no WorkTime0.2 in the list, the WorkTime0.3 rate applies.
    @Test
    public void remBelowThreeAxlesTakesTheThreeAxleRate() throws Exception {
        PriceCalculator pc = calculator(16);
        pc.SetParameters(18000, 2, 18000, 40000, 40000, 7);
        TransportInfo ti = trip(0x80, 0, 5f);
        ti.TripTimeM = 3600;
        assertEquals(80f, pc.getPrice(ti, PriceCalculator.PricingMethod.Distance, false).HourworkPrice, 0.01f);
    }

    // Uusimaa and Lahti hour work with contract hours, priced again as a recalculation: the half
    // hour of contract is not billed at the hour work rate nor added to the work hours twice.
    @Test
    public void recalculationAddsTheContractHoursOnce() throws Exception {
        for (int routine : new int[] {0, 7}) {
            TransportInfo ti = trip(0x80, 0, 5f);
            ti.TripTimeM = 3600;
            ti.WorkHours_contract = TimeSpan.FromSeconds(1800);
            PriceCalculator pc = calculator(routine);
            assertEquals(80f, pc.getPrice(ti, PriceCalculator.PricingMethod.Distance, false, false).HourworkPrice, 0.01f);
            assertEquals(80f, pc.getPrice(ti, PriceCalculator.PricingMethod.Distance, false, true).HourworkPrice, 0.01f);
            assertEquals(1.5f, ti.WorkHours.TotalHours(), 0.001f);
        }
    }
}
