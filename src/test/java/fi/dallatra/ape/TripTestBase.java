package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps shared by the trip tests: the main screen with its master data and
 * price list, a weighing pushed by the stand-in, GPS fixes for the meter, forms and lists, results
 * handed back from one screen to the one that started it and the rows the back end received.
 */
public abstract class TripTestBase extends AppTestBase {
	static final String CAR = "ABC-123";
	private static double latitude;
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** The screens of the last test are gone, as in a new process. */
	@Before
	public void newTrip() {
		latitude = 0;
		screens.clear();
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
		tap(screen, screen.getString(text));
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
		fixAt(60.2 + latitude, 24.9);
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

	/** Taps the button and starts the activity it started. */
	protected static <T extends Activity> T open(Activity from, int button, Class<T> expected) {
		from.findViewById(button).performClick();
		return startNext(from, expected);
	}

	/** Picks a row of the list dialog that the form's selection field opens. */
	protected static void pick(Activity form, int field, int row) {
		pick((TextView) form.findViewById(field), row);
	}

	/** Taps the one view that shows the text. */
	protected static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	/** The JUTLAND simple carry form (refused while empty): its first worksite and foreman, own transport by kilometres. */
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
