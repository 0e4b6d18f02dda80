/*
 * Starts carry trips from the full and simple forms and from typed-in kilometres, boards machines,
 * unloads them and checks the cargobook, cargo unit and travel rows sent and the carry price.
 * carryTrip fills the full form and reaches the meter, which the machine and debug tests build on.
 * dropScreen boards K1 and K2, drives 12 km and opens a drop screen, and droppedTravel checks the
 * travel sent and waits for the uploaded document that names both machines. Prices are asserted at
 * 2.20 per carry kilometre.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Carry trip (full and simple form, kilometres typed in with InputContractCarryManually), machine unload and price (full and simple), board machines, counter debug screen. */
public class CarryTripTest extends TripTestBase {

	/** The full carry form (refused while empty), filled with the first district, worksite and foreman, to the meter. */
	private static MeterActivity carryTrip(MainActivity main) {
		CarryPreFillActivity form = open(main, R.id.main_carry, CarryPreFillActivity.class);
		// Pressing OK on the empty form must toast and keep the form open.
		form.findViewById(R.id.prefill_okbutton).performClick();
		assertEquals(form.getString(R.string.all_fields_must_be_filled), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		pick(form, R.id.prefill_tilaavapiiri, 0);
		pick(form, R.id.prefill_tyonumero, 0);
		pick(form, R.id.prefill_tyonjohtaja, 0);
		form.findViewById(R.id.prefill_okbutton).performClick();
		// The form's result goes back to main, which must start the meter next.
		handBack(main, form);
		return startNext(main, MeterActivity.class);
	}

	@Test
	public void carryTripSendsItsCargobookAndStartsTheMeter() throws Exception {
		carryTrip(mainScreen(registeredCompany()));
		// Exactly one new cargobook row is expected.
		Map<String, String> cb = newRows("cargobooks", 1).get(0);
		assertEquals("SIIRTO", cb.get("vaakakirjat_massatunnus"));
		assertEquals("1001", cb.get("vaakakirjat_tyonumerot_tyonumero"));
		// The saved meter must hold travel type 2 for the carry trip.
		assertEquals(2, AppGlobals.AFS(app()).loadDriveMeterFromFile().getTransportInfo().TravelType);
		// The saved carry cargobook must have the id that was sent.
		assertEquals(cb.get("vaakakirjat_pats_id"), AppGlobals.AFS(app()).loadCarryCargoBookFromFile().id);
	}

	@Test
	public void boardedMachinesAreSentWithTheirIds() throws Exception {
		MeterActivity meter = carryTrip(mainScreen(registeredCompany()));
		CarryBoardCargounitsActivity board = machines(meter, 2);
		// Pressing OK before the machine ids are filled must toast and keep the screen open.
		tap(board, "OK");
		assertEquals(board.getString(R.string.carry_board_cargounits_fill_error), ShadowToast.getTextOfLatestToast());
		assertFalse(board.isFinishing());

		board(meter, board, "K1", "K2");
		List<Map<String, String>> units = newRows("cargo_units", 2);
		// Cargo unit rows come back in boarding order, K1 then K2.
		assertEquals("K1 LEVITTÄJÄ", units.get(0).get("cargounit_id") + " " + units.get(0).get("cargounit_desc"));
		assertEquals("K2 JYRÄ", units.get(1).get("cargounit_id") + " " + units.get(1).get("cargounit_desc"));
	}

	/** Two machines boarded, 12 km driven, at the worksite: the drop screen with none ticked refused. */
	private static <T extends Activity> T dropScreen(MeterActivity meter, Class<T> drop) {
		board(meter, machines(meter, 2), "K1", "K2");
		// The six 2s passed to drive add up to the 12 km the comment above names.
		drive(2, 2, 2, 2, 2, 2);
		HourworkActivity site = open(meter, R.id.meter_ondestination, HourworkActivity.class);
		T screen = open(site, R.id.hourwork_cargounits_unload, drop);
		// Accepting with no machine ticked shows the refusal dialog instead of closing.
		tap(screen, "Hyväksy");
		assertEquals(screen.getString(R.string.carry_drop_noneselected),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
		return screen;
	}

	/** The sent travel, with the two machines and the 12 km. */
	private Map<String, String> droppedTravel() throws Exception {
		Map<String, String> travel = travelSent();
		// The distance is sent multiplied by 1000; 12 km is expected within 0.05 km.
		assertEquals(12, Double.parseDouble(travel.get("travels_trip_distance_siirtoajo")) / 1000, 0.05);
		assertEquals("2", travel.get("travels_dropped_cargounits"));
		// the travel's document as received (the stand-in logs it just after the travel)
		String id = travel.get("travels_vaakakirjat_pats_id");
		// The upload must be a rape_travels document that holds the travel's id and both machine
		// ids.
		idleUntil("the travel's document", () -> backEnd.uploads().stream().anyMatch(u -> u.get("xml").contains(id)
				&& u.get("root").equals("rape_travels") && u.get("xml").contains("id=\"K1\"") && u.get("xml").contains("id=\"K2\"")));
		return travel;
	}

	@Test
	public void droppedMachinesArePricedByTheCarryKilometres() throws Exception {
		dropAll(dropScreen(carryTrip(mainScreen(registeredCompany())), CarryDropActivity.class));
		Map<String, String> travel = droppedTravel();
		double km = Double.parseDouble(travel.get("travels_trip_distance_siirtoajo")) / 1000;
		// The price is km times 2.20, so 12 km gives 26.40.
		assertEquals(km * 2.20, Double.parseDouble(travel.get("travels_carry_price")), 0.01);
	}

	@Test
	public void simpleFormsStartTheCarryTripAndDropTheMachines() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		simpleCarryTrip(main);
		MeterActivity meter = startNext(main, MeterActivity.class);
		assertEquals("600000", newRows("cargobooks", 1).get(0).get("vaakakirjat_tyonumerot_tyonumero"));
		// The simple form starts a distance-based carry trip, not a time-based one.
		assertFalse(AppGlobals.AFS(app()).loadDriveMeterFromFile().getTransportInfo().CarryTripIsTimeBased);

		CarryDropSimpleActivity drop = dropScreen(meter, CarryDropSimpleActivity.class);
		dropAll(drop);
		String shown = ((TextView) drop.findViewById(R.id.drop_price_total)).getText().toString();
		// the total also holds the night surcharge when the test runs at night
		Map<String, String> travel = droppedTravel();
		double total = Double.parseDouble(travel.get("travels_carry_price")) + Double.parseDouble(travel.get("travels_night_price"));
		// The shown total must begin with the carry price plus the night price, formatted to two
		// decimals in the default locale.
		assertTrue(shown, shown.startsWith(String.format("%.2f", total)));
	}

	@Test
	public void counterDebugShowsTheMeterInDebugMode() throws Exception {
		MeterActivity meter = carryTrip(mainScreen(registeredCompany()));
		shadowOf(meter).clickMenuItem(R.id.action_counterdebug);
		// Without debug mode the menu item starts no activity.
		assertNull(shadowOf(meter).getNextStartedActivity());

		// chConf turns on debugMode for the car, and the wait ends when the back end holds a reply
		// for it.
		int seq = backEnd.chConf("ABC-123", Map.of("debugMode", "true"));
		idleUntil("the new conf", () -> !backEnd.replies(seq).isEmpty());
		shadowOf(meter).clickMenuItem(R.id.action_counterdebug);
		CounterDebug debug = startNext(meter, CounterDebug.class);
		String shown = ((TextView) debug.findViewById(R.id.counterDebug)).getText().toString();
		String carry = AppGlobals.AFS(app()).loadCarryCargoBookFromFile().id;
		// The debug text starts with the carry cargobook's id, and KONEKUORMA (0) appears because
		// no machines are boarded yet.
		assertTrue(shown, shown.startsWith("CB[S] true " + carry) && shown.contains("KONEKUORMA (0)"));
	}

	@Test
	public void carryKilometresTypedInAreSentAtOnce() throws Exception {
		MainActivity main = mainScreen(registeredCompany("SUOMI", "JNS"));
		CarryPreFillActivity form = open(main, R.id.main_carry, CarryPreFillActivity.class);
		for (int field : new int[] { R.id.prefill_tilaavapiiri, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form, field, 0);
		form.findViewById(R.id.prefill_okbutton).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.dialog_carry_manual_machinecount)).setText("2");
		input.findViewById(R.id.dialog_carry_manual_ok).performClick();
		// A machine count without kilometres is refused with a toast.
		assertEquals("Syötä kilometrit ja koneiden lukumäärä!", ShadowToast.getTextOfLatestToast());

		((EditText) input.findViewById(R.id.dialog_carry_manual_km)).setText("35");
		input.findViewById(R.id.dialog_carry_manual_ok).performClick();
		Dialog confirmation = ShadowDialog.getLatestDialog();
		String price = ((TextView) confirmation.findViewById(R.id.dialog_carry_manual_confirmation_price)).getText().toString();
		confirmation.findViewById(R.id.dialog_carry_manual_confirmation_ok).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		assertEquals("SIIRTO", newRows("cargobooks", 1).get(0).get("vaakakirjat_massatunnus"));
		Map<String, String> travel = travelSent();
		// The 35 km typed in arrives as 35000.
		assertEquals("35000", travel.get("travels_trip_distance_siirtoajo"));
		// 35 km at the carry km rate 2.20
		assertEquals(77.00, Double.parseDouble(price), 0.001);
		assertEquals(77.00, Double.parseDouble(travel.get("travels_carry_price")), 0.001);
		assertEquals("2", travel.get("travels_dropped_cargounits"));
	}
}
