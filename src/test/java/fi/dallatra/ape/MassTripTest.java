/*
 * Tests trips started from the main screen or the meter. These are manual contract trips through
 * PavementPreFillActivity or its simple form, return-cargo trips, and offers accepted into
 * MeterActivity. Further cargobooks can join a running trip, and a trip can be aborted and
 * continued or cancelled by the back end. Each manual form sends a cargobook, which
 * manualCargobook reads back as the newest row marked origin manual; offers are followed by
 * cargobook id through state(). Meter readings are taken after a second of looper time so the
 * display has refreshed.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Manual contract trip (full and simple form), return-cargo trip, continuing a trip,
 * the meter, cargobooks added during a trip, the back end cancelling the trip.
 */
public class MassTripTest extends TripTestBase {

	/** Fills the pre-fill form with the first row of each list, the foreman only when asked. */
	private static void fill(PavementPreFillActivity form, String front, boolean foreman) {
		// Only first rows are picked, so the values come from the seed's first entries, such as
		// mass AB16 and foreman 5001.
		for (int field : new int[] { R.id.prefill_autovaakapiiri, R.id.prefill_autovaaka, R.id.prefill_masstype, R.id.prefill_tilaavapiiri,
				R.id.prefill_tyonumero })
			pick(form.findViewById(field), 0);
		// Leaving the foreman out is how the first test gets the all-fields toast.
		if (foreman)
			pick(form.findViewById(R.id.prefill_tyonjohtaja), 0);
		((EditText) form.findViewById(R.id.pavement_prefill_frontamount)).setText(front);
		form.onOKClicked(null);
	}

	/** The cargobook the app sent last (CB_*), once the stand-in has it. */
	private static Map<String, String> manualCargobook(int before) throws InterruptedException {
		idleUntil("the manual cargobook", () -> backEnd.table("cargobooks").size() > before);
		List<Map<String, String>> all = backEnd.table("cargobooks");
		// The newest row must be a manual one, so a weighing row arriving in the meantime fails
		// the test instead of being read by mistake.
		assertEquals("manual", all.get(all.size() - 1).get("origin"));
		return all.get(all.size() - 1);
	}

	private static MeterActivity meterOfAnOffer(MainActivity main, String front) throws InterruptedException {
		offer(Map.of("nettopainon", front));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		return next(main, MeterActivity.class);
	}

	private static String screen(MeterActivity meter, int id) {
		// The meter updates its readings on a timer; a second of looper time lets the latest
		// values show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((TextView) meter.findViewById(id)).getText().toString();
	}

	@Test
	public void manualContractTripSendsItsCargobookAndStartsTheMeter() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		main.OnManualContractTrip(null);
		PavementPreFillActivity form = next(main, PavementPreFillActivity.class);

		fill(form, "8000", false);
		assertEquals(main.getString(R.string.all_fields_must_be_filled), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// The missing foreman is added and OK is pressed again, after which the form finishes.
		pick(form.findViewById(R.id.prefill_tyonjohtaja), 0);
		int before = backEnd.table("cargobooks").size();
		form.onOKClicked(null);
		returnTo(main, form);

		MeterActivity meter = next(main, MeterActivity.class);
		Map<String, String> cb = manualCargobook(before);
		assertEquals("8000", cb.get("vaakakirjat_nettopaino_nuppi"));
		assertEquals("AB16", cb.get("vaakakirjat_massatunnus"));
		assertEquals("5001", cb.get("vaakakirjat_tyonjohtajat_tyonjohtajanumero"));
		// 8000 kg is shown in whole tonnes as "8t".
		assertEquals("8t", screen(meter, R.id.meter_tonnesign));
	}

	@Test
	public void simpleFormTripIsPickedFromTheRegionsWorksites() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		main.OnManualContractTrip(null);
		PavementPreFillSimpleActivity form = next(main, PavementPreFillSimpleActivity.class);
		pick(form.findViewById(R.id.prefill_autovaakapiiri), 1); // 85600, after 85112
		for (int field : new int[] { R.id.prefill_masstype, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form.findViewById(field), 0);
		((EditText) form.findViewById(R.id.pavement_prefill_frontamount)).setText("8 t");
		form.onOKClicked(null);
		assertEquals(main.getString(R.string.invalid_mass_amount), ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.pavement_prefill_frontamount)).setText("8000");
		int before = backEnd.table("cargobooks").size();
		form.onOKClicked(null);
		returnTo(main, form);
		next(main, MeterActivity.class);
		Map<String, String> cb = manualCargobook(before);
		assertEquals("85600", cb.get("vaakakirjat_tilaavapiiri_piirinumero"));
		assertEquals("600000", cb.get("vaakakirjat_tyonumerot_tyonumero"));
		assertEquals("GAB16", cb.get("vaakakirjat_massatunnus"));
		assertEquals("5002", cb.get("vaakakirjat_tyonjohtajat_tyonjohtajanumero"));
	}

	@Test
	public void returnCargoTripAllowsAnEmptyLoadOfTheChosenGroup() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		main.findViewById(R.id.main_paluukuorma).performClick();
		PavementPreFillActivity form = next(main, PavementPreFillActivity.class);
		((Spinner) form.findViewById(R.id.pavement_prefill_materialgroup)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		int before = backEnd.table("cargobooks").size();
		// An empty front amount is accepted for a return-cargo trip.
		fill(form, "", true);
		returnTo(main, form);

		MeterActivity meter = next(main, MeterActivity.class);
		DriveMeter trip = (DriveMeter) meter.getIntent().getSerializableExtra(DriveMeter.EXTRA_NAME);
		// Return-cargo trips carry TravelType 9.
		assertEquals(9, trip.getTransportInfo().TravelType);
		Map<String, String> cb = manualCargobook(before);
		assertEquals("2", cb.get("vaakakirjat_materiaaliryhmat_id"));
		assertEquals("KAM32", cb.get("vaakakirjat_massatunnus"));
	}

	@Test
	public void meterCountsGpsKilometresExceptOnHold() throws Exception {
		MeterActivity meter = meterOfAnOffer(mainScreen(registeredCompany()), "10000");
		drive(0.6, 0.6);
		// Two 0.6 km steps give 1.2 km.
		assertEquals("1.2 km", screen(meter, R.id.meter_distance));

		int before = backEnd.table("statuses").size();
		// On hold, the 0.5 km driven is not counted and the reading stays at 1.2; after release,
		// another 0.5 km gives 1.7.
		meter.findViewById(R.id.meter_holdbutton).performClick();
		drive(0.5);
		assertEquals("1.2 km", screen(meter, R.id.meter_distance));
		meter.findViewById(R.id.meter_holdbutton).performClick();
		drive(0.5);
		assertEquals("1.7 km", screen(meter, R.id.meter_distance));
		// Hold sends state 5 and release sends 2; the check requires a 5 before the last 2.
		idleUntil("SetStatus 5 and 2", () -> statesSince(before).containsAll(List.of("5", "2"))
				&& statesSince(before).indexOf("5") < statesSince(before).lastIndexOf("2"));
	}

	private static List<String> statesSince(int row) {
		List<Map<String, String>> all = backEnd.table("statuses");
		return all.subList(row, all.size()).stream().map(s -> s.get("state")).toList();
	}

	@Test
	public void abortedTripIsKeptAndContinuedFromTheBlinkingButton() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		MeterActivity meter = meterOfAnOffer(main, "10000");
		String id = backEnd.table("cargobooks").get(backEnd.table("cargobooks").size() - 1).get("vaakakirjat_pats_id");
		idleUntil("Ack 1", () -> "1".equals(state(id)));
		drive(0.8);

		shadowOf(meter).clickMenuItem(R.id.action_meter_aborttrip);
		// Aborting with confirmation ends the meter with result 3 and sets the cargobook to state
		// 3, while the trip is kept as unfinished.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(meter).getResultCode());
		idleUntil("Ack 3", () -> "3".equals(state(id)));
		assertTrue(AppGlobals.AFS(app()).unfinishedTripFound());

		returnTo(main, meter);
		// Pause and resume make the main screen look again for the unfinished trip and show the
		// continue button.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		View resume = main.findViewById(R.id.main_continue_saved_trip);
		assertEquals(View.VISIBLE, resume.getVisibility());
		// A short idle lets pending main-thread work run before the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		resume.performClick();
		MeterActivity continued = next(main, MeterActivity.class);
		// The continued trip resumes at 0.8 km, and the cargobook goes back to state 1.
		assertEquals("0.8 km", screen(continued, R.id.meter_distance));
		idleUntil("state 1 again", () -> "1".equals(state(id)));
	}

	@Test
	public void secondWeighingAndManualCargobookJoinTheRunningTrip() throws Exception {
		MeterActivity meter = meterOfAnOffer(mainScreen(registeredCompany()), "10000");
		// The second offer joins the running trip: 10 t + 5 t shows 15t, and the manual 3000 kg
		// below brings it to 18t.
		String second = offer(Map.of("nettopainon", "5000"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		idleUntil("Ack 1 of the second", () -> "1".equals(state(second)));
		assertEquals("15t", screen(meter, R.id.meter_tonnesign));

		meter.onManualCargobookClicked(null);
		PavementPreFillActivity form = next(meter, PavementPreFillActivity.class);
		int before = backEnd.table("cargobooks").size();
		fill(form, "3000", true);
		returnTo(meter, form);
		assertEquals("18t", screen(meter, R.id.meter_tonnesign));
		assertEquals("3000", manualCargobook(before).get("vaakakirjat_nettopaino_nuppi"));
	}

	@Test
	public void backEndCancelEndsTheTripAndDropsTheSavedOne() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		MeterActivity meter = meterOfAnOffer(main, "10000");
		String id = backEnd.table("cargobooks").get(backEnd.table("cargobooks").size() - 1).get("vaakakirjat_pats_id");
		assertTrue(AppGlobals.AFS(app()).unfinishedTripFound());

		// A back-end cancel closes the meter with result 3, sets the cargobook to state 3 and
		// drops the saved trip.
		backEnd.cancelTrip(CAR);
		idleUntil("the meter to close", meter::isFinishing);
		close(meter);
		assertEquals(3, shadowOf(meter).getResultCode());
		idleUntil("Ack 3", () -> "3".equals(state(id)));
		assertFalse(AppGlobals.AFS(app()).unfinishedTripFound());
	}
}
