package fi.dallatra.ape.test;

import android.util.Log;

import fi.dallatra.ape.ConfigureLog4J;
import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.pricecalc.KilometerPriceTable;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;

import java.util.Date;

public class PriceCalcTests {

	static final String TAG = "PriceCalcTests";

	protected void setUp() {
		Log.d("TEST", "--- PriceCalcTests starting ---");
		ConfigureLog4J.configureForUnitTests();
	}

	/**
	 * Scales by 100, rounds to a whole number and scales back. For example 12.730005 becomes
	 * 1273.0005, which rounds to 1273 and gives 12.73.
	 */
	private float round2dec(float num) {
		float result = (float)Math.round(num*100);
		result /= 100.0f;
		return result;
	}

	public void testRounding() {
		float x = 12.730005f;
		Log.d(TAG, "To round2dec: " + x);
		Log.d(TAG, "round2dec result: " + round2dec(x));
	}

	public void testPriceTable() {
		KilometerPriceTable tab = new KilometerPriceTable();
		tab.AddPrice(0,1.01f);
		tab.AddPrice(1,1.30f);
		tab.AddPrice(2,1.60f);
		tab.AddPrice(3,1.90f);
		tab.AddPrice(4,2.20f);
		tab.AddPrice(5,0.80f);
		// Prices are added for keys 0 through 5. The lookups of 6 and 10 go past the last added
		// key, and their logged values show how the table handles such keys.
		Log.d(TAG, tab.PrintKeys());
		Log.d(TAG, "0-1 " + tab.GetPrice(0));
		Log.d(TAG, "1-2 " + tab.GetPrice(1));
		Log.d(TAG, "2-3 " + tab.GetPrice(2));
		Log.d(TAG, "5-6 " + tab.GetPrice(5));
		Log.d(TAG, "6-7 " + tab.GetPrice(6));
		Log.d(TAG, "10-11 " + tab.GetPrice(10));
	}	

	/**
	 * Logs success when the copy throws nothing. The copied file's content is not checked.
	 */
	public void testLoadPriceList() {
		try {
			try {
				ApeFS.copyInternalToExternal("pricelist.xml", "test_pricelist.xml");
				Log.d(TAG, "ALL PRICES PASSED!");
			} catch (Exception ex) {
				Log.e(TAG, "FAILED", ex);
			}
		} finally {
		}
	}

	/**
	 * Builds one transport of 11 km plus 4 extra kilometers, with bail, wait and work times, and
	 * prices it by distance. It logs the main parts of the breakdown and the full breakdown text.
	 * Any exception is caught and logged, so this method itself never fails.
	 */
	public void testPricecalcUusimaa() {
		try {
			try {
				TransportInfo info = new TransportInfo();
				info.BailHours = new TimeSpan(1800f);
				info.WaitHours = TimeSpan.FromHours(0.25f);
				info.WorkHours = TimeSpan.FromHours(0.1f);
				info.Distance = 11;
				info.DepartTime = new Date();
				info.te.lastStopTime = new Date();
				info.Sector = "KY";
				info.TravelType = 1;
				info.VehicleType = 0;
				info.CargoLeftFront = 20000;
				info.TripTimeM = 800;
				info.TP = "9998-1";
				info.ExtraHourworkMinutes = 30;
				info.ExtraKilometers = 4;
				PriceCalculator pcalc = new PriceCalculator(0);
				pcalc.SetParameters(15000, 3, 33000, 0, 0, 7);
				PriceBreakdown bd = pcalc.getPrice(info, PriceCalculator.PricingMethod.Distance, false);
				
				Log.d(TAG, "Kuljetus: "       + bd.MassPart());
				Log.d(TAG, "Odotus: " 	    + bd.WaitingPrice());
				Log.d(TAG, "TT: "       	+ bd.HourworkPrice());
				Log.d(TAG, "Siirto: "       + bd.CarryPart());
				Log.d(TAG, bd.FullBreakdown);
				
			} catch (Exception ex) {
				Log.e(TAG, "PCalc fail", ex);
			}
		} finally {
		}
	}

}
