/*
 * Drives the main screen's timers through Robolectric and checks what they leave behind: counters
 * in the app preferences or the shift state, and travels the back end received. Each test logs in
 * to a company of the named sub-region and presets a counter or the shift's first trip. It then
 * either lets one real second and one looper second pass with oneSecond, or ends the shift and
 * answers the dialog with confirm. The end-shift helpers assert on the dialogs they open and on
 * the counters they leave.
 */
package fi.dallatra.ape;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's wait timers, the vehicle-part timers with end shift 2 and the
 * 8 h / 10 h end shift: each in the sub-region that has its flag.
 */
public class ShiftTimersTest extends AppTestBase {

	/**
	 * Milliseconds in an hour, used to move the shift's first trip back in time.
	 */
	private static final long HOUR = 3600_000L;

	@Test
	public void ownRiskWaitAddsTheTimeItIsOn() throws Exception {
		// The LPR sub-region is the one whose main screen shows the own-risk wait toggle, as the
		// next assertion requires.
		MainActivity main = loggedIn(registeredCompany("SUOMI", "LPR"));
		ToggleButton wait = main.findViewById(R.id.main_omavastuuodotus);
		assertEquals(View.VISIBLE, wait.getVisibility());
		// Starting from 600 turns the check into a difference: one counted second puts the value
		// between 601 and 609, and the upper bound leaves slack for a slow run.
		prefs().edit().putFloat("ovTime", 600).commit();

		// The click switches the wait on, and nothing switches it off before the value is read.
		wait.performClick();
		oneSecond();
		float waited = prefs().getFloat("ovTime", 0);
		assertTrue("ovTime " + waited, waited >= 601 && waited < 610);
	}

	@Test
	public void waitButtonAddsToTheShiftsWaitAndNightTime() throws Exception {
		MainActivity main = loggedIn(registeredCompany("SUOMI", "Lahti"));
		View wait = main.findViewById(R.id.main_waitbutton);
		assertEquals(View.VISIBLE, wait.getVisibility());
		RegionalManager.getInstance(app()).putValue("nightTimeStart", 0); // every hour is night
		ShiftState shift = ShiftStatistics.getInstance(app()).getShiftInfo();
		// Presetting 600 seconds lets the assertion below show that the button adds to the
		// existing total rather than replacing it.
		shift.totalWait = 600;

		wait.performClick();
		oneSecond();
		assertTrue("totalWait " + shift.totalWait, shift.totalWait >= 601 && shift.totalWait < 610);
		// Night time had no preset here, so with every hour counted as night the same second shows
		// up as 1 to 9.
		assertTrue("night " + shift.totalShiftNightTime, shift.totalShiftNightTime >= 1 && shift.totalShiftNightTime < 10);
	}

	@Test
	public void endShift2BillsTheHourlyValueAboveTheTravelPrices() throws Exception {
		MainActivity main = loggedIn(registeredCompany("SUOMI", "Sova"));
		// Ending the shift prices the time against the price list, so the test waits for the list
		// before touching the counters.
		idleUntil("the price list", () -> priceList() != null);
		// Travels before this point belong to earlier tests; the new ones are found by index from
		// this count.
		int travels = backEnd.table("rape_travels").size();
		// 3600 s of front time bills one hour at 82, which is less than the 1000 the travels
		// already paid, so this first end shift leaves no compensating travel.
		prefs().edit().putFloat("front_value", 3600).putFloat("travel_prices", 1000).commit();
		endShift2(main);

		// Second round: one hour of front time, half an hour of combination time and only 50 paid
		// by travels, so a compensating travel is due.
		prefs().edit().putFloat("front_value", 3600).putFloat("combination_value", 1800).putFloat("travel_prices", 50).commit();
		ToggleButton rear = main.findViewById(R.id.main_rear_toggle);
		// On, one second, off: the rear timer records the elapsed time in rear_value.
		rear.performClick();
		oneSecond();
		rear.performClick();
		float rearSeconds = prefs().getFloat("rear_value", 0);
		assertTrue("rear " + rearSeconds, rearSeconds >= 1 && rearSeconds < 10);
		endShift2(main);
		// Waits until the new travel has arrived and until the cargobook it names in
		// travels_vaakakirjat_pats_id is stored with state 2 and a vaakakirjat_aika field.
		idleUntil("the compensating travel and its cargobook, done", () -> backEnd.table("rape_travels").size() > travels
				&& backEnd.table("cargobooks").stream().anyMatch(c -> c.get("state").equals("2") && c.containsKey("vaakakirjat_aika")
						&& c.get("vaakakirjat_pats_id").equals(backEnd.table("rape_travels").get(travels).get("travels_vaakakirjat_pats_id"))));
		assertEquals("one travel, none for the shift the travels paid", travels + 1, backEnd.table("rape_travels").size());
		Map<String, String> travel = backEnd.table("rape_travels").get(travels);
		// With a two-second rear timer, the expected price below is 82 + 0.05 + 49 − 50 = 81.05;
		// the 0.01 tolerance covers float rounding.
		assertEquals("Laskettu tuntihinta - urakka", travel.get("travels_comment"));
		// WorkTime0.4 82, WorkTime1 90 and WorkTime2 98 per hour, less the travels' 50
		assertEquals(82 + 90 * rearSeconds / 3600 + 98 * 0.5 - 50, Float.parseFloat(travel.get("travels_work_price")), 0.01);
	}

	/** Ends the shift on end shift 2; the part timers' counters start again from zero. */
	private static void endShift2(MainActivity main) {
		main.findViewById(R.id.main_end_shift2).performClick();
		// The counters reset only after the confirmation is answered, so the checks below come
		// after confirm.
		confirm();
		// A default of −1 tells a missing key from a reset one: every counter must read exactly 0.
		for (String counter : new String[] { "front_value", "rear_value", "combination_value", "travel_prices" })
			assertEquals(counter, 0, prefs().getFloat(counter, -1), 0);
	}

	@Test
	public void endShiftBillsTheMissingTimeUpToEightOrTenHours() throws Exception {
		LoginActivity login = registeredCompany("SUOMI", "Lahti");
		// The shift is started before login, so the main screen opens on a running shift.
		ShiftStatistics.getInstance(app()).startShift();
		// With no night time, the shift is measured against eight hours.
		firstTripAlmostSixHoursAgo(0);
		MainActivity main = loggedIn(login);
		idleUntil("the price list", () -> priceList() != null);
		int travels = backEnd.table("rape_travels").size();
		// A first trip almost six hours ago leaves 2 h 0 min 30 s to eight hours, and the message
		// shows it in whole minutes.
		endShift(main, "2 h 0 min");
		// Ending the shift leaves a fresh one with no first trip, and the end button is disabled
		// until there is one.
		assertNull("a new shift", ShiftStatistics.getInstance(app()).getShiftInfo().shiftFirstTripStartTime);
		assertFalse(main.findViewById(R.id.main_end_shift).isEnabled());

		// One hour of night time switches the check to ten hours, so the missing time becomes four
		// hours.
		firstTripAlmostSixHoursAgo(3600);
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		// The screen is paused and resumed after the shift file changed; the four-hour message
		// below shows it took up the new state.
		system.callActivityOnPause(main);
		system.callActivityOnResume(main);
		endShift(main, "4 h 0 min");
		// Each end shift produces one minimum-billing travel, so two new rows are expected.
		idleUntil("the two minimum-billing travels", () -> backEnd.table("rape_travels").size() == travels + 2);
		// the upload queue sends its files in no fixed order
		List<Map<String, String>> billed = new ArrayList<>(backEnd.table("rape_travels").subList(travels, travels + 2));
		// Sorting by wait seconds puts the 7200 s row before the 14400 s one.
		billed.sort(Comparator.comparing(t -> Integer.valueOf(t.get("travels_wait_time"))));
		Map<String, String> eight = billed.get(0), ten = billed.get(1);
		assertEquals(main.getString(R.string.min_billing_8h) + " 2 h 0 min", eight.get("travels_comment"));
		// The 30 s tolerance matches the half minute the first trip was moved forward.
		assertEquals(2 * 3600, Integer.parseInt(eight.get("travels_wait_time")), 30);
		assertEquals(main.getString(R.string.min_billing_10h) + " 4 h 0 min", ten.get("travels_comment"));
		assertEquals(4 * 3600, Integer.parseInt(ten.get("travels_wait_time")), 30);
		assertEquals("€/h €/h", eight.get("travels_pricing_method") + " " + ten.get("travels_pricing_method"));
		// billed at the price list's wait rate (82.00 €/h)
		assertEquals(2 * 82, Double.parseDouble(eight.get("travels_wait_price")), 1);
		// Four hours at 82 makes 328 and two hours make 164; a tolerance of 1 covers the
		// half-minute share.
		assertEquals(4 * 82, Double.parseDouble(ten.get("travels_wait_price")), 1);
	}

	/** The shift the main screen resumes: its first trip began half a minute short of six hours ago. */
	private static void firstTripAlmostSixHoursAgo(float nightSeconds) {
		ShiftState shift = ShiftStatistics.getInstance(app()).getShiftInfo();
		// Six hours minus 30 000 ms, so 5 h 59 min 30 s have passed when the screen reads it.
		shift.shiftFirstTripStartTime = new Date(System.currentTimeMillis() - 6 * HOUR + 30_000);
		shift.totalShiftNightTime = nightSeconds;
		// Flushes the edited state, so a screen that loads the shift afterwards gets these values.
		ShiftStatistics.getInstance(app()).flushShiftFile();
	}

	/** Ends the shift on the end-shift button, which tells the missing time first. */
	private static void endShift(MainActivity main, String missing) {
		View end = main.findViewById(R.id.main_end_shift);
		assertTrue(end.isEnabled());
		end.performClick();
		// The message must be the resource text formatted with the missing time, for example 2 h 0
		// min.
		assertEquals(main.getString(R.string.end_shift_confirmation_msg, missing),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();
	}

	private static SharedPreferences prefs() {
		// The tests and the screen share this store, so values put here are the ones the running
		// timers read and write.
		return AppGlobals.appPrefs(app());
	}

	/** Presses OK on the confirmation the main screen shows. */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		// Running the looper executes the confirmation's listener, which the click only queues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A real second, then the screen's one-second timer ticks. */
	private static void oneSecond() throws InterruptedException {
		// The real sleep lets wall-clock time pass for counters that measure it, and idleFor then
		// fires the screen's one-second tick.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
