package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fi.dallatra.ape.AppGlobals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * KPN prices: the price lists and the travel and named prices of the chosen list, loaded from the
 * kpn_* tables as the back end's CSV fills them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KPNPriceCalculatorTest {

	@Test
	public void chosenListPricesByKmAndName() throws Exception {
		StringBuilder csv = new StringBuilder("BEG_CSV_TABLE:kpn_pricelist\n"
				+ "pricelist_id;pricelist_name;pricelist_validfrom_date;pricelist_modify_date;pricelist_desc;pricelist_yid\n"
				+ "7;Kevat;2026-03-01 00:00:00;2026-03-01 00:00:00;Kevathinnasto;1234\n"
				+ "3;Perus;2026-01-01 00:00:00;2026-01-01 00:00:00;Perushinnasto;1234\n"
				+ "END_CSV_TABLE:kpn_pricelist\n"
				+ "BEG_CSV_TABLE:kpn_prices_travel\n"
				+ "travelprice_km;travelprice_price;travelprice_type;travelprice_vehicletype;travelprice_group;pricelist_id\n");
		// List 7, km 101 down to 0: km k costs 2 + k/10; row 101 is the rate per km beyond 100.
		for (int km = 101; km >= 0; km--)
			csv.append(km).append(';').append(km == 101 ? 0.25 : 2 + km / 10.0).append(";tn;0;A;7\n");
		// Another vehicle type and another list, at km 5.
		csv.append("5;99;tn;1;A;7\n5;88;tn;0;A;3\nEND_CSV_TABLE:kpn_prices_travel\n"
				+ "BEG_CSV_TABLE:kpn_prices_named\n"
				+ "namedprice_name;namedprice_desc;namedprice_price;namedprice_unit;pricelist_id;namedprice_group\n"
				+ "WorkTime0;Tuntityo;65.5;h;7;A\n"
				+ "WorkTime0;Tuntityo;50;h;3;A\n"
				+ "END_CSV_TABLE:kpn_prices_named\n");
		AppGlobals.nullifySingletons();
		Application app = RuntimeEnvironment.getApplication();
		AppGlobals.Database(app).importCSV(new StringReader(csv.toString()));

		KPNPriceCalculator calculator = new KPNPriceCalculator(app);
		assertEquals(2, calculator.getPriceLists().size());
		assertEquals(3, calculator.getPriceLists().get(0).id);
		assertEquals(7, calculator.getPriceLists().get(1).id);

		calculator.loadPricesTravel(7);
		calculator.loadPricesNamed(7);
		assertEquals(2.5, calculator.getPriceByKm(5), 1e-9);
		assertEquals(12 + 30 * 0.25, calculator.getPriceByKm(130), 1e-9);
		assertEquals(65.5, calculator.getPriceNamed("WorkTime0"), 1e-9);
		assertEquals(0.0, calculator.getPriceNamed("WorkTime9"), 0);
	}
}
