package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** I1 the GPS distance, I3 the station database. */
public class LocationTest extends AppTestBase {

	/** Kilometres per degree of latitude on the service's sphere (radius 6371 km). */
	private static final double KM_PER_DEGREE = 6371 * Math.PI / 180;

	private double north;

	@Test
	public void fixesAddTheirDistanceButNotJumpsOrSmallMoves() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		startLocationService();

		for (double km : new double[] { 0, 0.1, 0.14, 11, 0.015 })
			fixAfter10s(km);

		assertEquals(0.24, ApeLocationService.totalDistance, 0.001);
		assertEquals(0.24, ApeLocationService.nonProfitDistance, 0.001);
		assertEquals(main.getString(R.string.main_speed_indicator_string, 0.24f, 0f),
				((TextView) main.findViewById(R.id.main_indicator_speed)).getText().toString());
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

	private static List<String> stationNames() {
		List<String> names = new ArrayList<>();
		try (Cursor c = AppGlobals.Database(app()).getDatabase().rawQuery("SELECT name FROM rape_station_addresses ORDER BY id", null)) {
			while (c.moveToNext())
				names.add(c.getString(0));
		}
		return names;
	}

	/** Creates the location service the main screen started; its first fix lists the host's processes. */
	private static void startLocationService() {
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.android.systemui";
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other));
		Robolectric.buildService(ApeLocationService.class, shadowOf(app()).getNextStartedService()).create();
	}

	/** A GPS fix the given kilometres north of the last one, ten seconds after it. */
	private void fixAfter10s(double km) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		north += km / KM_PER_DEGREE;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60 + north);
		fix.setLongitude(24);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
