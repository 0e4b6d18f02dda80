package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.shift.ShiftStatistics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps shared by the mass-trip job tests (C1–C15, E4): the main screen with its master data and
 * price list, a weighing pushed by the stand-in, GPS fixes for the meter and results handed back
 * from one screen to the one that started it.
 */
public abstract class TripTestBase extends AppTestBase {
	static final String CAR = "ABC-123";
	private static double latitude;
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** The location service's last fix and the screens of the last test are gone, as in a new process. */
	@Before
	public void newTrip() {
		ApeLocationService.prevLocation = null;
		latitude = 0;
		screens.clear();
	}

	/** The shift statistics of the trips end with the test's process (a process-wide singleton). */
	@After
	public void endShift() throws ReflectiveOperationException {
		Field shift = ShiftStatistics.class.getDeclaredField("sInstance");
		shift.setAccessible(true);
		shift.set(null, null);
	}

	/** The main screen after the master data (CSV) and the price list have arrived, GPS running. */
	static MainActivity mainScreen(LoginActivity login) throws InterruptedException {
		int imports = backEnd.table("PATSUpdateAck").size();
		MainActivity main = loggedIn(login);
		idleUntil("the master data and the price list", () -> backEnd.table("PATSUpdateAck").size() > imports && priceList() != null);
		Robolectric.buildService(ApeLocationService.class).create();
		return main;
	}

	/** Pushes a weighing to the car and waits for the accept dialog the screen's timer opens for it. */
	static String offer(Map<String, String> weighing) throws InterruptedException {
		String id = backEnd.pushCargobook(CAR, weighing).get("vaakakirjat_pats_id");
		idleUntil("the offer of " + id, () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.cargobookaccept_tyonumero) != null);
		return id;
	}

	static AlertDialog dialog() {
		return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	/** Presses a dialog button; the dialog runs its listener from the looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a row of the list dialog that a selection field opens (SQLiteSelectBaseActivity). */
	static void pick(TextView field, int row) {
		field.performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.eli_listview);
		shadowOf(list).performItemClick(row);
	}

	/** Taps the view showing the text (the layouts give some buttons no id). */
	static void tap(Activity screen, int text) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Drives north in steps of the given km, a minute apart (the service drops jumps over 130 km/h). */
	static void drive(double... steps) {
		fix();
		for (double km : steps) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			latitude += km / 111.195;
			fix();
		}
	}

	private static void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(60.2 + latitude);
		l.setLongitude(24.9);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one started last, keeping it to close it as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from.getClass().getSimpleName(), intent != null);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/** Closes a finished screen and hands its result to the activity that started it. */
	static void returnTo(Activity parent, Activity child) {
		close(child);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void close(Activity finished) {
		assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
		screens.remove(finished).pause().stop().destroy();
	}

	static String state(String cargobookId) {
		for (Map<String, String> cb : backEnd.table("cargobooks"))
			if (cb.get("vaakakirjat_pats_id").equals(cargobookId))
				return cb.get("state");
		return null;
	}
}
