package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * I1 the GPS distance, I2 station enter/leave, I3 the station database, I4 a TDS order. The
 * stations lie where no other test class has them: other classes' station pollers keep running.
 */
public class LocationTest extends AppTestBase {

	/** Kilometres per degree of latitude on the service's sphere (radius 6371 km). */
	private static final double KM_PER_DEGREE = 6371 * Math.PI / 180;

	@BeforeClass
	public static void stationsInDenmark() throws Exception {
		backEnd.stop();
		backEnd = backEndWithSeed(seed -> seed.replace("60.2055;24.6559", "56.1500;10.2000").replace("60.3172;24.9633", "55.6800;12.5700"));
	}

	@Test
	public void fixesAddTheirDistanceButNotJumpsOrSmallMoves() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		startLocationService();

		double north = 0;
		for (double km : new double[] { 0, 0.1, 0.14, 11, 0.015 })
			fix(60 + (north += km / KM_PER_DEGREE), 24);

		assertEquals(0.24, ApeLocationService.totalDistance, 0.001);
		assertEquals(0.24, ApeLocationService.nonProfitDistance, 0.001);
		assertEquals(main.getString(R.string.main_speed_indicator_string, 0.24f, 0f),
				((TextView) main.findViewById(R.id.main_indicator_speed)).getText().toString());
	}

	@Test
	public void waitAtAStationIsBilledOnLeavingAndTheNextStationCancelled() throws Exception {
		MainActivity main = loggedIn(registeredCompany("DENMARK", "JUTLAND"));
		startLocationService();
		idleUntil("the stations", () -> stationNames().size() == 2);

		fix(56.15, 10.2);
		arrivalDialog(main).findViewById(R.id.button26).performClick(); // wait
		idleUntil("status 3", () -> lastStatus().equals("3"));
		long waited = System.currentTimeMillis() + 1500;
		idleUntil("a wait of 1.5 s", () -> System.currentTimeMillis() > waited);
		fix(57.5, 9.0);
		idleUntil("the billed wait", () -> backEnd.table("rape_travels").size() == 1);
		Map<String, String> wait = backEnd.table("rape_travels").get(0);
		assertEquals(main.getString(R.string.factory_wait), wait.get("travels_comment"));
		assertTrue(wait.toString(), Integer.parseInt(wait.get("travels_bail_time")) >= 1);
		idleUntil("status 1", () -> lastStatus().equals("1"));

		fix(55.68, 12.57);
		Dialog second = arrivalDialog(main);
		second.findViewById(R.id.button28).performClick(); // cancel
		assertFalse(second.isShowing());
		assertEquals("1", lastStatus());
	}

	@Test
	public void serversStationsAreLoadedAndShownInSessionInfo() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		List<String> stations = new ArrayList<>();
		for (Map<String, String> station : backEnd.table("rape_station_addresses"))
			stations.add(station.get("name"));

		idleUntil("the stations", () -> stationNames().size() == stations.size());
		assertEquals(stations, stationNames());
		shadowOf(main).clickMenuItem(R.id.action_sessioninfo);
		assertEquals(main.getString(R.string.sessioninfo_str, true, AppGlobals.TDS(app()).getLocationsVersion()),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void serversOrderTurnsAcceptingOrdersOff() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		Switch accepting = main.findViewById(R.id.main_accepttds);
		idleUntil("accepting orders", () -> accepting.isChecked() && lastStatus().equals("1"));

		backEnd.getOrderManually("ABC-123", "tilaus 42");
		idleUntil("status 5", () -> lastStatus().equals("5"));
		assertFalse(accepting.isChecked());
		assertFalse(AppGlobals.TDS(app()).isAcceptingOrders());
	}

	private static List<String> stationNames() {
		List<String> names = new ArrayList<>();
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

	/** The main screen's station arrival dialog, once the station poller (every 5 s) has seen the fix. */
	private static Dialog arrivalDialog(MainActivity main) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		idleUntil("the arrival dialog", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == main && d.findViewById(R.id.button26) != null)
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Creates the location service the main screen started. */
	private static void startLocationService() {
		Robolectric.buildService(ApeLocationService.class, shadowOf(app()).getNextStartedService()).create();
	}

	/** A GPS fix ten seconds after the last one. */
	private static void fix(double latitude, double longitude) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
