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
import android.widget.EditText;
import android.widget.ListView;

import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the trip, wait and report job tests: the main screen ready, picking, results. */
public abstract class TripTestBase extends AppTestBase {

	/** Logged in, with the master data and the price list received. */
	protected static MainActivity mainScreen() throws Exception {
		return ready(loggedIn(registeredCompany()));
	}

	/** Logged in to the company code's sub-region, with its master data and price list. */
	protected static MainActivity mainScreen(String code, String subRegion) throws Exception {
		return ready(loggedIn(registeredCompany(code, subRegion)));
	}

	private static MainActivity ready(MainActivity main) throws Exception {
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

	private static boolean locationServiceOn;

	/** A GPS fix to the location service the app started (created at the test's first fix). */
	protected static void fixAt(double latitude, double longitude) {
		if (!locationServiceOn) {
			// the first fix's memory check: a host list without the app's process (an empty one reads as null)
			shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
					List.of(new ActivityManager.RunningAppProcessInfo("android.process.acore", 2, null)));
			Robolectric.buildService(ApeLocationService.class, shadowOf(app()).getNextStartedService()).create();
			locationServiceOn = true;
		}
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drives north by the kilometres at 60 km/h: two fixes, the clock moved on between them. */
	protected static void drive(double km) {
		fixAt(60, 25);
		ShadowSystemClock.advanceBy(Duration.ofSeconds((long) (km * 60)));
		fixAt(60 + km / 111.195, 25);
	}

	/** The JUTLAND simple carry form: its first worksite and foreman, own transport by kilometres. */
	protected static void simpleCarryTrip(MainActivity main) {
		CarryPreFillSimpleActivity form = open(main, R.id.main_carry, CarryPreFillSimpleActivity.class);
		form.findViewById(R.id.prefill_okbutton).performClick();
		assertEquals(form.getString(R.string.all_fields_must_be_filled), ShadowToast.getTextOfLatestToast());
		pick(form, R.id.prefill_tyonumero, 0);
		pick(form, R.id.prefill_tyonjohtaja, 0);
		form.findViewById(R.id.prefill_carry_type1).performClick();
		form.findViewById(R.id.prefill_carry_pricing1).performClick();
		form.findViewById(R.id.prefill_okbutton).performClick();
		handBack(main, form);
	}

	/** Lets a list lay out its rows after a change. */
	protected static void layOut(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(list.getCount(), list.getChildCount());
	}

	/** Opens the board screen ("Konelastaus") and adds the first machine types. */
	protected static CarryBoardCargounitsActivity machines(Activity from, int count) {
		tap(from, "Konelastaus");
		CarryBoardCargounitsActivity board = startNext(from, CarryBoardCargounitsActivity.class);
		ListView types = board.findViewById(R.id.carry_boardunits_typeslist);
		for (int i = 0; i < count; i++)
			types.performItemClick(null, i, i);
		return board;
	}

	/** Types the ids of the added machines, confirms and hands the machines back. */
	protected static void board(Activity from, CarryBoardCargounitsActivity board, String... ids) {
		ListView added = board.findViewById(R.id.carry_boardunits_addedlist);
		layOut(added);
		for (int i = 0; i < ids.length; i++)
			((EditText) added.getChildAt(i).findViewById(R.id.cargounit_row_id)).setText(ids[i]);
		tap(board, "OK");
		handBack(from, board);
	}

	/** Ticks every machine on the drop screen and accepts. */
	protected static void dropAll(Activity drop) {
		ListView machines = drop.findViewById(R.id.drop_lv_cargounits);
		layOut(machines);
		for (int i = 0; i < machines.getChildCount(); i++)
			machines.getChildAt(i).performClick();
		tap(drop, "Hyväksy");
	}

	/** The back end's row counts at the start of the test (the stand-in lives as long as the class). */
	private final Map<String, Integer> rowsBefore = new HashMap<>();

	@Before
	public void countRows() {
		locationServiceOn = false;
		for (String table : new String[] { "rape_travels", "cargobooks", "cargo_units", "statuses" })
			rowsBefore.put(table, backEnd.table(table).size());
	}

	/** The rows this test added to the back end's table, once there are as many as expected. */
	protected List<Map<String, String>> newRows(String table, int count) throws InterruptedException {
		int before = rowsBefore.get(table);
		// the app's send queue goes through its files every 10 s, so this waits longer than idleUntil
		long deadline = System.nanoTime() + Duration.ofSeconds(45).toNanos();
		while (backEnd.table(table).size() < before + count) {
			assertTrue("timed out waiting for " + count + " new rows of " + table, System.nanoTime() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		List<Map<String, String>> rows = backEnd.table(table);
		return rows.subList(before, rows.size());
	}

	/** The station watch thread (TDS) would end with the process: stopped quietly, so it acts in no later test. */
	@After
	public void stopStationWatch() {
		AppGlobals.TDS(app()).setTdsEventHandler(null);
		AppGlobals.TDS(app()).stop();
	}

	/** The rows this test has added to the table so far. */
	protected List<Map<String, String>> newRowsNow(String table) {
		List<Map<String, String>> rows = backEnd.table(table);
		return rows.subList(rowsBefore.get(table), rows.size());
	}

	/** The one travel this test sent, as the back end keeps it. */
	protected Map<String, String> travelSent() throws InterruptedException {
		return newRows("rape_travels", 1).get(0);
	}

	/** Hands the finished child's result to the activity that started it for a result. */
	protected static void handBack(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
