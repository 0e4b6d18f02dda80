/*
 * Takes a weighing offer from the main screen through MeterActivity to the worksite's
 * HourworkActivity. There the stay is timed on the main looper's virtual clock, and the load is
 * unloaded through MassDropActivity or MassDropSimpleActivity. Each unload is checked through the
 * newest row in the back end's rape_travels table: bail, wait and work seconds, dropped masses,
 * price and booking reference. The main and meter fields hold the current screens for later
 * returnTo calls, so atWorksite must run before returnTo(meter, ...) is used. The region passed to
 * registeredCompany decides which unload screen and timing rules the tests expect.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import fi.dallatra.ape.util.ApeFormat;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The worksite's bail, wait and hourwork times, mass unload and its price (full and simple
 * screens), the end of day asked inside an hourwork trip, the daily bail quota.
 */
public class MassDropTest extends TripTestBase {
	/**
	 * Set by atWorksite(login, ...), or by a test itself before it calls atWorksite(weighing,
	 * ...).
	 */
	private MainActivity main;
	private MeterActivity meter;

	/** An accepted weighing driven the given km to its worksite: the hourwork screen there. */
	private HourworkActivity atWorksite(LoginActivity login, Map<String, String> weighing, double... km) throws InterruptedException {
		main = mainScreen(login);
		return atWorksite(weighing, km);
	}

	private HourworkActivity atWorksite(Map<String, String> weighing, double... km) throws InterruptedException {
		// Accepting the offer dialog opens the meter; after driving, the on-destination button
		// opens the hourwork screen.
		offer(weighing);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		meter = next(main, MeterActivity.class);
		drive(km);
		meter.findViewById(R.id.meter_ondestination).performClick();
		return next(meter, HourworkActivity.class);
	}

	private static void stay(int minutes) {
		// idleFor moves the main looper's clock forward, so the hourwork screen's timers count
		// these minutes without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	private static <T extends Activity> T unloadScreen(HourworkActivity hourwork, Class<T> screen) {
		hourwork.findViewById(R.id.hourwork_mass_unload).performClick();
		return next(hourwork, screen);
	}

	/** Accepts the unload and its summary; returns the travel sent. */
	private static Map<String, String> accept(HourworkActivity hourwork, Activity drop) throws InterruptedException {
		// The row count before accepting, so travelAfter waits for a new row instead of returning
		// an earlier one.
		int before = backEnd.table("rape_travels").size();
		tap(drop, R.string.mass_drop_accept);
		// The accept button opens a summary dialog; its btn_accept sends the travel.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
		returnTo(hourwork, drop);
		return travelAfter(before);
	}

	private static Map<String, String> travelAfter(int before) throws InterruptedException {
		// Returns the newest row; when two are sent, as in the end-of-day case, travelAfter(before
		// + 1) returns the second.
		idleUntil("the travel", () -> backEnd.table("rape_travels").size() > before);
		List<Map<String, String>> travels = backEnd.table("rape_travels");
		return travels.get(travels.size() - 1);
	}

	/** Unloads the amounts typed (null keeps the screen's own) and returns the travel sent. */
	private static Map<String, String> unload(HourworkActivity hourwork, String front, String rear) throws InterruptedException {
		MassDropActivity drop = unloadScreen(hourwork, MassDropActivity.class);
		// With a null front, the amounts already on the screen are kept.
		if (front != null) {
			((EditText) drop.findViewById(R.id.massdrop_frontamount)).setText(front);
			((EditText) drop.findViewById(R.id.massdrop_rearamount)).setText(rear);
		}
		return accept(hourwork, drop);
	}

	private static void assertSeconds(long expected, String actual) {
		// A delta of 5 means an expected 120 accepts anything from 115 to 125 seconds.
		assertEquals(expected, Long.parseLong(actual), 5);
	}

	@Test
	public void bailWaitAndHourworkLandInTheTravel() throws Exception {
		HourworkActivity hourwork = atWorksite(registeredCompany(), Map.of("nettopainon", "10000"), 1.0);
		// 2 minutes before the wait starts count as bail, 3 as wait and 4 as hourwork, giving 120,
		// 180 and 240 seconds.
		stay(2);
		hourwork.findViewById(R.id.hourwork_startwait).performClick();
		stay(3);
		hourwork.findViewById(R.id.hourwork_starthourwork).performClick();
		stay(4);

		Map<String, String> travel = unload(hourwork, null, null);
		assertSeconds(120, travel.get("travels_bail_time"));
		assertSeconds(180, travel.get("travels_wait_time"));
		assertSeconds(240, travel.get("travels_work_time"));
	}

	@Test
	public void timingProgramRunToItsEndKeepsTheScreenGoing() throws Exception {
		main = mainScreen(registeredCompany());
		RegionalManager region = RegionalManager.getInstance(app());
		// Timing model PO with P-values 2 and O-values 3 for all three car types. The 8-minute
		// stay then runs past the end of the program, and the unload must still be accepted, with
		// 120 s bail and 180 s wait.
		region.putValue("contractTimingModel", "PO");
		for (String car : new String[] { "nuppi", "rekka", "kasetti" }) {
			region.putValue("P" + car, 2);
			region.putValue("O" + car, 3);
		}
		HourworkActivity hourwork = atWorksite(Map.of("nettopainon", "10000"), 1.0);
		stay(8);

		Map<String, String> travel = unload(hourwork, null, null);
		assertSeconds(120, travel.get("travels_bail_time"));
		assertSeconds(180, travel.get("travels_wait_time"));
	}

	@Test
	public void unloadIsPricedByThePriceListAndEndsTheTrip() throws Exception {
		// Two 1.1 km drive steps make 2.2 km, which is sent as travels_trip_distance 2200.
		HourworkActivity hourwork = atWorksite(registeredCompany(), Map.of("nettopainon", "10000", "nettopainop", "12000"), 1.1, 1.1);
		String id = backEnd.table("cargobooks").get(backEnd.table("cargobooks").size() - 1).get("vaakakirjat_pats_id");

		MassDropActivity drop = unloadScreen(hourwork, MassDropActivity.class);
		((EditText) drop.findViewById(R.id.massdrop_frontamount)).setText("10001");
		tap(drop, R.string.mass_drop_accept);
		assertEquals(drop.getString(R.string.drop_front_amt_error, 10000), ShadowToast.getTextOfLatestToast());
		assertFalse(drop.isFinishing());
		drop.finish();
		returnTo(hourwork, drop);

		// KY table 2 (combination), 2 km: 2.12 €/t for the cassette minimum of 36 t
		Map<String, String> first = unload(hourwork, "10000", "0");
		assertEquals(76.32, Double.parseDouble(first.get("travels_mass_price")), 0.005);
		assertEquals("2200", first.get("travels_trip_distance"));
		// The second unload keeps the screen's amounts, so it drops the remaining 12000 at the
		// rear, priced 0 because the first unload already carried the price.
		Map<String, String> second = unload(hourwork, null, null);
		assertEquals("12000", second.get("travels_dropped_mass_r"));
		assertEquals(0, Double.parseDouble(second.get("travels_mass_price")), 0.005);

		returnTo(meter, hourwork);
		// Once all the mass is dropped, the meter finishes with result 2 and the cargobook's state
		// becomes 2.
		assertEquals(2, shadowOf(meter).getResultCode());
		idleUntil("Ack 2", () -> "2".equals(state(id)));
	}

	@Test
	public void bailUsedTodayShortensTheBailLimit() throws Exception {
		LoginActivity login = registeredCompany("SUOMI", "LPR");
		String today = ApeFormat.dateFormat().format(new Date());
		SharedPreferences quota = app().getSharedPreferences("prefs_hourwork", 0);
		// Both keys carry today's date, so the 900 s already used counts only against today's
		// quota.
		quota.edit().putFloat("PpaivaTrip_" + today, 0).putFloat("PpaivaTotal_" + today, 900).commit();
		HourworkActivity hourwork = atWorksite(login, Map.of("nettopainon", "10000"), 1.0);
		stay(8);

		// 20 min for the front-only car, 15 min of it used today
		Map<String, String> travel = unload(hourwork, null, null);
		// A 20-minute limit minus 15 minutes used leaves 300 s of bail; the rest of the 8-minute
		// stay, 180 s, is counted as wait.
		assertSeconds(300, travel.get("travels_bail_time"));
		assertSeconds(180, travel.get("travels_wait_time"));
		returnTo(meter, hourwork);
		returnTo(main, meter);
		// The day's total grows by this trip's bail: 900 + 300 = 1200.
		assertEquals(1200, quota.getFloat("PpaivaTotal_" + today, 0), 2);
	}

	private static String lastCargobook() {
		return backEnd.table("cargobooks").get(backEnd.table("cargobooks").size() - 1).get("vaakakirjat_pats_id");
	}

	@Test
	public void simpleUnloadWaitsForTheBookingReference() throws Exception {
		HourworkActivity hourwork = atWorksite(registeredCompany("DENMARK", "SEALAND"), Map.of("nettopainon", "10000"), 1.0);
		String id = lastCargobook();
		MassDropSimpleActivity drop = unloadScreen(hourwork, MassDropSimpleActivity.class);
		tap(drop, R.string.mass_drop_accept);
		// Accepting without a booking reference gives a toast, and nothing is sent yet.
		assertEquals(drop.getString(R.string.input_booking_reference_number), ShadowToast.getTextOfLatestToast());

		((EditText) drop.findViewById(R.id.drop_booking_reference)).setText("B-77");
		drop.findViewById(R.id.drop_booking_reference_ok).performClick();
		Map<String, String> travel = accept(hourwork, drop);
		assertEquals("10000", travel.get("travels_dropped_mass_f"));
		assertEquals("B-77", travel.get("travels_booking_reference"));
		returnTo(meter, hourwork);
		assertEquals(2, shadowOf(meter).getResultCode());
		idleUntil("Ack 2", () -> "2".equals(state(id)));
	}

	@Test
	public void emptiedHourworkTripAsksForTheEndOfDay() throws Exception {
		HourworkActivity hourwork = atWorksite(registeredCompany("DENMARK", "JUTLAND"), Map.of("nettopainon", "10000", "massatunnus", "TT"), 1.0);
		String id = lastCargobook();
		stay(2);
		int before = backEnd.table("rape_travels").size();
		accept(hourwork, unloadScreen(hourwork, MassDropSimpleActivity.class));

		// Confirming both dialogs adds a second travel after the unload: the end-of-day trip.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Map<String, String> dayEnd = travelAfter(before + 1);
		assertEquals("Hjemk\u00f8rsel (fast till\u00e6g)", dayEnd.get("travels_comment"));
		assertEquals("EndOfDay", dayEnd.get("travels_priceparams_preset"));
		idleUntil("Ack 2", () -> "2".equals(state(id)));
		returnTo(meter, hourwork);
		returnTo(main, meter);
		// Ending the day also finishes the main screen.
		assertTrue(main.isFinishing());
	}
}
