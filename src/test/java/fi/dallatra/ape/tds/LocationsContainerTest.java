package fi.dallatra.ape.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import fi.dallatra.ape.AppGlobals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The station area: stations come from rape_station_addresses as the back end's CSV fills it, and
 * a position is in a station when it is within the 200 m radius set at load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationsContainerTest {

	private static final double M_PER_DEG_LAT = 111195;

	@Test
	public void stationFound150mAwayButNot300m() throws Exception {
		AppGlobals.nullifySingletons();
		Application app = RuntimeEnvironment.getApplication();
		AppGlobals.Database(app).importCSV(new StringReader("BEG_CSV_TABLE:rape_station_addresses\n"
				+ "id;latitude;longitude;name;contact_person;status;masstype;contact_phone_num;piirinumero\n"
				+ "1;60.2055;24.6559;Asema Etela;Asemamestari;1;AB;0401234567;101\n"
				+ "2;60.3172;24.9633;Asema Pohjoinen;Asemamestari;1;SR;0407654321;102\n"
				+ "END_CSV_TABLE:rape_station_addresses\n"));
		LocationsContainer stations = new LocationsContainer();
		stations.loadLocationsFromDB(app);

		Poi poi = stations.runPoiTest(new Coordinate(60.3172 + 150 / M_PER_DEG_LAT, 24.9633));
		assertEquals("Asema Pohjoinen", poi.name);
		assertEquals(0.15f, poi.resultRange, 0.005f);
		assertNull(stations.runPoiTest(new Coordinate(60.3172 - 300 / M_PER_DEG_LAT, 24.9633)));
	}
}
