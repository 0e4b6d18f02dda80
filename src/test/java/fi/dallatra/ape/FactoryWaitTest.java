/*
 * Drives the factory-wait flows end to end against the back end. Entering a seed station's area
 * raises the station dialog and starts an automatic wait. Leaving the station sends a travel row
 * in which the first 30 minutes count as bail and the rest as wait. The manual wait screen does
 * the same between its start and stop buttons. Instead of waiting, addMinutes shifts the
 * activities' private timer fields by reflection. The tests then read the sent travel and
 * cargobook rows, with a few seconds' tolerance for the clock running meanwhile.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Automatic factory wait (FactoryWaitNew) with station enter/leave, manual factory wait (FactoryWait), empty night-time billing. */
public class FactoryWaitTest extends TripTestBase {

	/** Moves a time in milliseconds that the object's timer reads back (a start) or on (a sum) by the minutes. */
	private static void addMinutes(Object timer, String field, int minutes) throws ReflectiveOperationException {
		// getDeclaredField searches only the exact runtime class, so the field must be declared on
		// the class of the object passed in.
		java.lang.reflect.Field f = timer.getClass().getDeclaredField(field);
		f.setAccessible(true);
		// Minutes become milliseconds. +40 on an elapsed sum adds 40 minutes of waiting, and -50
		// on a start timestamp moves the start 50 minutes earlier.
		f.setLong(timer, f.getLong(timer) + minutes * 60000L);
	}

	/** At a seed station the station dialog asks; "Odota" starts the wait (status 3). */
	private MainActivity waitingAtTheStation(double latitude, double longitude) throws Exception {
		// Uses the DENMARK company, so the Danish factory's station, worksite and foreman apply.
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		fixAt(latitude, longitude);
		// Waiting for button26 identifies the station dialog, so the click cannot land on an
		// earlier dialog.
		idleUntil("the station dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.button26) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button26).performClick();
		// Status 3 reaching the back end marks the wait as started, and the callers then add time
		// to it.
		idleUntil("status 3 on the back end", () -> newRowsNow("statuses").stream().anyMatch(s -> "3".equals(s.get("state"))));
		return main;
	}

	@Test
	public void stationWaitIsBilledWhenLeavingTheStation() throws Exception {
		MainActivity main = waitingAtTheStation(55.4580, 12.1821); // the Danish factory's station, district 8512
		// With 40 minutes at the station, 30 are billed as bail and the remaining 10 as wait time,
		// as asserted below.
		addMinutes(main, "factoryWaitNewElapsed", 40);
		fixAt(55.55, 12.0);
		Map<String, String> travel = travelSent();
		// The values are in seconds, with 5 seconds of tolerance for the real clock.
		assertEquals(30 * 60, Integer.parseInt(travel.get("travels_bail_time")), 5);
		assertEquals(10 * 60, Integer.parseInt(travel.get("travels_wait_time")), 5);
		// No reason was chosen, so the comment joins the factory-wait text with the no-reason
		// text.
		assertEquals(main.getString(R.string.factory_wait) + " / " + main.getString(R.string.driver_didnt_input_reason), travel.get("travels_comment"));
		assertEquals("5002", travel.get("travels_tyonjohtajat_tyonjohtajanumero"));
		assertKogeCargobook();
		idleUntil("status 1", () -> lastStatus().equals("1"));

		// the seed's station 2: its dialog cancelled, the status stays
		fixAt(60.3172, 24.9633);
		// isShowing is checked as well, because an earlier dismissed dialog may still be the
		// latest one.
		idleUntil("the second station's dialog", () -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.button28) != null);
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(R.id.button28).performClick();
		// button28 cancels: the dialog closes and no new status follows, so the last status stays
		// 1.
		assertFalse(second.isShowing());
		assertEquals("1", lastStatus());
	}

	/** The Danish factory's wait is booked on its ordering district and worksite, with the factory's foreman. */
	private void assertKogeCargobook() throws InterruptedException {
		// an acknowledgement that comes first makes the row, and the cargobook itself fills it
		idleUntil("the wait's cargobook", () -> newRowsNow("cargobooks").stream().anyMatch(c -> c.containsKey("vaakakirjat_aika")));
		// The first new cargobook is the wait's. Its district, worksite and foreman numbers must
		// match the Danish factory's.
		Map<String, String> cargobook = newRowsNow("cargobooks").get(0);
		assertEquals("85112", cargobook.get("vaakakirjat_tilaavapiiri_piirinumero"));
		assertEquals("60121", cargobook.get("vaakakirjat_tyonumerot_tyonumero"));
		assertEquals("5002", cargobook.get("vaakakirjat_tyonjohtajat_tyonjohtajanumero"));
	}

	private String lastStatus() {
		List<Map<String, String>> statuses = newRowsNow("statuses");
		// Returns an empty string when no status has been sent yet, so the equals checks in the
		// waits never see null.
		return statuses.isEmpty() ? "" : statuses.get(statuses.size() - 1).get("state");
	}

	@Test
	public void quarterOfAnHourAtTheStationAsksTheReason() throws Exception {
		MainActivity main = waitingAtTheStation(55.4580, 12.1821);
		addMinutes(main, "factoryWaitNewElapsed", 40);
		// One second of looper time lets the main screen's timer see the long wait and show the
		// reason dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog reason = ShadowDialog.getLatestDialog();
		// The first OK without a reason only shows a toast. After entry 1 is selected, pressing OK
		// again goes on to the wait screen.
		reason.findViewById(R.id.button22).performClick();
		assertEquals(main.getString(R.string.factory_wait_reason_question), ShadowToast.getTextOfLatestToast());
		((Spinner) reason.findViewById(R.id.wait_reason_spinner)).setSelection(1);
		reason.findViewById(R.id.button22).performClick();
		// The wait continues in FactoryWaitActivity, and stopping it there sends the travel with
		// the chosen reason.
		FactoryWaitActivity wait = startNext(main, FactoryWaitActivity.class);
		tap(wait, "Lopeta");
		Map<String, String> travel = travelSent();
		assertEquals(10 * 60, Integer.parseInt(travel.get("travels_wait_time")), 5);
		assertEquals(main.getString(R.string.factory_wait) + " / Kø på fabrik", travel.get("travels_comment"));
		assertKogeCargobook();
	}

	@Test
	public void danishManualFactoryWaitIsBookedOnTheFactorysWorksite() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		FactoryWaitActivity wait = open(main, R.id.main_manualfactorywait, FactoryWaitActivity.class);
		// Entry 0 of the ordering-district list is the Danish factory, district 8512.
		pick(wait, R.id.factorywait_tilaavapiiri, 0); // Koge fabrik, 8512
		tap(wait, "Aloita");
		tap(wait, "Lopeta");
		travelSent();
		assertKogeCargobook();
	}

	@Test
	public void semiTrailerManualFactoryWaitHasTheLongerBail() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		FactoryWaitActivity wait = open(main, R.id.main_manualfactorywait, FactoryWaitActivity.class);
		pick(wait, R.id.factorywait_tilaavapiiri, 0);
		((Spinner) wait.findViewById(R.id.factorywait_vehicletype)).setSelection(1); // semi-trailer
		// Idling lets the spinner's selection handling run before Aloita is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		tap(wait, "Aloita");
		// Moves the start 50 minutes earlier: 45 minutes of semi-trailer bail leave 5 minutes of
		// wait.
		addMinutes(wait, "waitStartTimestamp", -50);
		tap(wait, "Lopeta");
		Map<String, String> travel = travelSent();
		assertEquals(45 * 60, Integer.parseInt(travel.get("travels_bail_time")), 5);
		assertEquals(5 * 60, Integer.parseInt(travel.get("travels_wait_time")), 5);
	}

	@Test
	public void emptyNightDrivingIsBilledWhenATripStarts() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		// 90 minutes of empty night driving are pending when the trip starts. They are billed as a
		// travel of type 128 with 5400 s of trip time.
		addMinutes(main, "nightTimeEmpty", 90);
		simpleCarryTrip(main);
		Map<String, String> travel = travelSent();
		assertEquals(main.getString(R.string.night_fee_empty), travel.get("travels_comment"));
		assertEquals("128", travel.get("travels_travel_type"));
		assertEquals(90 * 60, Integer.parseInt(travel.get("travels_trip_time")), 2);
		// newRows takes two cargobooks, and one of them must carry material group 99.
		assertTrue(newRows("cargobooks", 2).stream().anyMatch(c -> "99".equals(c.get("vaakakirjat_materiaaliryhmat_id"))));
	}

	@Test
	public void manualFactoryWaitIsBilledWhenStopped() throws Exception {
		MainActivity main = mainScreen(registeredCompany("SUOMI", "Kuopio"));
		FactoryWaitActivity wait = open(main, R.id.main_manualfactorywait, FactoryWaitActivity.class);
		tap(wait, "Aloita");
		// Without a district chosen, starting shows the fill-in message and leaves the start
		// button enabled.
		assertEquals(wait.getString(R.string.fill_targetdetails),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(wait.findViewById(R.id.factorywait_start).isEnabled());

		pick(wait, R.id.factorywait_tilaavapiiri, 0);
		tap(wait, "Aloita");
		idleUntil("status 3 on the back end", () -> newRowsNow("statuses").stream().anyMatch(s -> "3".equals(s.get("state"))));
		// With the start moved 40 minutes back, all 2400 seconds show as wait time in this
		// sub-region.
		addMinutes(wait, "waitStartTimestamp", -40);
		tap(wait, "Lopeta");
		assertTrue(wait.isFinishing());
		Map<String, String> travel = travelSent();
		assertEquals(2400, Integer.parseInt(travel.get("travels_wait_time")), 5);
		assertEquals(wait.getString(R.string.factory_wait), travel.get("travels_comment"));
		assertEquals("1", travel.get("travels_tyonumerot_id"));
		// The test ends only after a cargobook row reaches state 2 on the back end.
		idleUntil("the wait's cargobook acknowledged", () -> newRowsNow("cargobooks").stream().anyMatch(c -> "2".equals(c.get("state"))));
	}
}
