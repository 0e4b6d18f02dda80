/*
 * Checks three things: the location service's distance sum, the loading of the server's stations
 * into the local database, and that a server order switches order acceptance off. fix moves the
 * system clock ten seconds and idles the looper, so the service handles each fix in turn.
 * startLocationService must run after login, because it builds the service from the intent the
 * main screen started.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/** The GPS distance, the station database (its session-info line: StatusMenuTest), a TDS order (station enter/leave: FactoryWaitTest). */
public class LocationTest extends AppTestBase {

	/** Kilometres per degree of latitude on the service's sphere (radius 6371 km). */
	private static final double KM_PER_DEGREE = 6371 * Math.PI / 180;

	@Test
	public void fixesAddTheirDistanceButNotJumpsOrSmallMoves() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		startLocationService();

		double north = 0;
		// Steps north of 0, 100, 140, 11000 and 15 metres. The first fix has nothing before it to
		// measure from. The 11 km jump and the 15 m move are dropped, so only 0.1 + 0.14 = 0.24 km
		// counts.
		for (double km : new double[] { 0, 0.1, 0.14, 11, 0.015 })
			fix(60 + (north += km / KM_PER_DEGREE), 24);

		assertEquals(0.24, ApeLocationService.totalDistance, 0.001);
		assertEquals(0.24, ApeLocationService.nonProfitDistance, 0.001);
		// The speed indicator shows the same 0.24 km, with 0 as its second value.
		assertEquals(main.getString(R.string.main_speed_indicator_string, 0.24f, 0f),
				((TextView) main.findViewById(R.id.main_indicator_speed)).getText().toString());
	}

	@Test
	public void serversStationsAreLoaded() throws Exception {
		loggedIn(registeredCompany());
		List<String> stations = new ArrayList<>();
		for (Map<String, String> station : backEnd.table("rape_station_addresses"))
			stations.add(station.get("name"));

		// Waits until the local table has as many rows as the server's, then compares the names in
		// id order.
		idleUntil("the stations", () -> stationNames().size() == stations.size());
		assertEquals(stations, stationNames());
	}

	@Test
	public void serversOrderTurnsAcceptingOrdersOff() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		Switch accepting = main.findViewById(R.id.main_accepttds);
		// Accepting must be on, with status 1, before the order arrives; otherwise the later off
		// state would prove nothing.
		idleUntil("accepting orders", () -> accepting.isChecked() && lastStatus().equals("1"));

		backEnd.getOrderManually("ABC-123", "tilaus 42");
		// The order brings status 5, after which both the switch and the TDS state must be off.
		idleUntil("status 5", () -> lastStatus().equals("5"));
		assertFalse(accepting.isChecked());
		assertFalse(AppGlobals.TDS(app()).isAcceptingOrders());
	}

	private static List<String> stationNames() {
		List<String> names = new ArrayList<>();
		// try-with-resources closes the cursor even if the read throws.
		try (Cursor c = AppGlobals.Database(app()).getDatabase().rawQuery("SELECT name FROM rape_station_addresses ORDER BY id", null)) {
			while (c.moveToNext())
				names.add(c.getString(0));
		}
		return names;
	}

	private static String lastStatus() {
		List<Map<String, String>> statuses = backEnd.table("statuses");
		return statuses.isEmpty() ? "" : statuses.get(statuses.size() - 1).get("state");
	}

	/** Creates the location service the main screen started. */
	private static void startLocationService() {
		// Builds the service from the intent the main screen queued; create runs only its
		// onCreate.
		Robolectric.buildService(ApeLocationService.class, shadowOf(app()).getNextStartedService()).create();
	}

	/** A GPS fix ten seconds after the last one. */
	private static void fix(double latitude, double longitude) {
		// Gives each fix a ten-second gap after the previous one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		fixAt(latitude, longitude);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
