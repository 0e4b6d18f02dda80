package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Steps shared by the trip, wait and report job tests: the main screen ready, picking, results. */
public abstract class TripTestBase extends AppTestBase {

	/** Logged in, with the master data and the price list received. */
	protected static MainActivity mainScreen() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		idleUntil("the master data and the price list", () -> DatabaseUtils.queryNumEntries(
				AppGlobals.Database(app()).getDatabase(), "tyonjohtajan_piirit") > 0 && priceListLoaded());
		return main;
	}

	private static boolean priceListLoaded() {
		try {
			return PriceCalculator.getInstance().PriceList() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Taps the button and starts the activity it started. */
	protected static <T extends Activity> T open(Activity from, int button, Class<T> expected) {
		from.findViewById(button).performClick();
		return startNext(from, expected);
	}

	/** Opens a selection list field (SQLiteSelectBaseActivity) and taps its row. */
	protected static void pick(Activity form, int field, int row) {
		form.findViewById(field).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView rows = list.findViewById(R.id.eli_listview);
		assertTrue("row " + row + " of " + rows.getCount(), row < rows.getCount());
		rows.performItemClick(null, row, row);
	}

	/** Taps the view that shows the text (a button without an id). */
	protected static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	/**
	 * Drives north by the kilometres at 60 km/h: two GPS fixes to the location service the app
	 * started, the clock moved on between them.
	 */
	protected static void drive(double km) {
		// the first fix's memory check: a host list without the app's process (an empty one reads as null)
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				List.of(new ActivityManager.RunningAppProcessInfo("android.process.acore", 2, null)));
		Robolectric.buildService(ApeLocationService.class, shadowOf(app()).getNextStartedService()).create();
		ShadowLocationManager gps = shadowOf(app().getSystemService(LocationManager.class));
		gps.simulateLocation(fix(60));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds((long) (km * 60)));
		gps.simulateLocation(fix(60 + km / 111.195));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(double latitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(25);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** Lets a list lay out its rows after a change. */
	protected static void layOut(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(list.getCount(), list.getChildCount());
	}

	/** Hands the finished child's result to the activity that started it for a result. */
	protected static void handBack(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
