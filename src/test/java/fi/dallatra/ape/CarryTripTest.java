package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** C5 carry trip, C12 machine unload and price, C13 board machines, C21 counter debug screen. */
public class CarryTripTest extends TripTestBase {

	/** The full carry form, filled with the first district, worksite and foreman, to the meter. */
	private static MeterActivity carryTrip(MainActivity main) {
		CarryPreFillActivity form = open(main, R.id.main_carry, CarryPreFillActivity.class);
		pick(form, R.id.prefill_tilaavapiiri, 0);
		pick(form, R.id.prefill_tyonumero, 0);
		pick(form, R.id.prefill_tyonjohtaja, 0);
		form.findViewById(R.id.prefill_okbutton).performClick();
		handBack(main, form);
		return startNext(main, MeterActivity.class);
	}

	/** Adds the first two machine types on the board screen; the ids are typed by the caller. */
	private static CarryBoardCargounitsActivity boardTwo(MeterActivity meter) {
		CarryBoardCargounitsActivity board = open(meter, R.id.meter_boardcargounits, CarryBoardCargounitsActivity.class);
		ListView types = board.findViewById(R.id.carry_boardunits_typeslist);
		types.performItemClick(null, 0, 0);
		types.performItemClick(null, 1, 1);
		return board;
	}

	private static void typeIds(CarryBoardCargounitsActivity board, String... ids) {
		ListView added = board.findViewById(R.id.carry_boardunits_addedlist);
		layOut(added);
		for (int i = 0; i < ids.length; i++)
			((EditText) added.getChildAt(i).findViewById(R.id.cargounit_row_id)).setText(ids[i]);
	}

	@Test
	public void carryTripSendsItsCargobookAndStartsTheMeter() throws Exception {
		MainActivity main = mainScreen();
		CarryPreFillActivity form = open(main, R.id.main_carry, CarryPreFillActivity.class);
		form.findViewById(R.id.prefill_okbutton).performClick();
		assertEquals(form.getString(R.string.all_fields_must_be_filled), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		form.finish();
		shadowOf(main).getNextStartedActivityForResult();

		carryTrip(main);
		idleUntil("the carry cargobook", () -> !backEnd.table("cargobooks").isEmpty());
		Map<String, String> cb = backEnd.table("cargobooks").get(0);
		assertEquals("SIIRTO", cb.get("vaakakirjat_massatunnus"));
		assertEquals("1001", cb.get("vaakakirjat_tyonumerot_tyonumero"));
		assertEquals(2, AppGlobals.AFS(app()).loadDriveMeterFromFile().getTransportInfo().TravelType);
		assertEquals(cb.get("vaakakirjat_pats_id"), AppGlobals.AFS(app()).loadCarryCargoBookFromFile().id);
	}

	@Test
	public void boardedMachinesAreSentWithTheirIds() throws Exception {
		MeterActivity meter = carryTrip(mainScreen());
		CarryBoardCargounitsActivity board = boardTwo(meter);
		tap(board, "OK");
		assertEquals(board.getString(R.string.carry_board_cargounits_fill_error), ShadowToast.getTextOfLatestToast());
		assertFalse(board.isFinishing());

		typeIds(board, "K1", "K2");
		tap(board, "OK");
		handBack(meter, board);
		idleUntil("the machines on the back end", () -> backEnd.table("cargo_units").size() == 2);
		assertEquals("K1 LEVITTÄJÄ", unit(0));
		assertEquals("K2 JYRÄ", unit(1));
	}

	private static String unit(int i) {
		Map<String, String> u = backEnd.table("cargo_units").get(i);
		return u.get("cargounit_id") + " " + u.get("cargounit_desc");
	}

	@Test
	public void droppedMachinesArePricedByTheCarryKilometres() throws Exception {
		MeterActivity meter = carryTrip(mainScreen());
		CarryBoardCargounitsActivity board = boardTwo(meter);
		typeIds(board, "K1", "K2");
		tap(board, "OK");
		handBack(meter, board);
		drive(12);
		HourworkActivity site = open(meter, R.id.meter_ondestination, HourworkActivity.class);
		CarryDropActivity drop = open(site, R.id.hourwork_cargounits_unload, CarryDropActivity.class);
		tap(drop, "Hyväksy");
		assertEquals(drop.getString(R.string.carry_drop_noneselected),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(drop.isFinishing());

		ListView machines = drop.findViewById(R.id.drop_lv_cargounits);
		layOut(machines);
		machines.getChildAt(0).performClick();
		machines.getChildAt(1).performClick();
		tap(drop, "Hyväksy");
		idleUntil("the travel on the back end", () -> !backEnd.table("rape_travels").isEmpty());
		Map<String, String> travel = backEnd.table("rape_travels").get(0);
		double km = Double.parseDouble(travel.get("travels_trip_distance_siirtoajo")) / 1000;
		assertEquals(12, km, 0.05);
		assertEquals(km * 2.20, Double.parseDouble(travel.get("travels_carry_price")), 0.01);
		assertEquals("2", travel.get("travels_dropped_cargounits"));
		String xml = backEnd.uploads().stream().filter(u -> u.get("root").equals("rape_travels")).findFirst().get().get("xml");
		assertTrue(xml, xml.contains("id=\"K1\"") && xml.contains("id=\"K2\""));
	}

	@Test
	public void counterDebugShowsTheMeterInDebugMode() throws Exception {
		MeterActivity meter = carryTrip(mainScreen());
		shadowOf(meter).clickMenuItem(R.id.action_counterdebug);
		assertNull(shadowOf(meter).getNextStartedActivity());

		int seq = backEnd.chConf("ABC-123", Map.of("debugMode", "true"));
		idleUntil("the new conf", () -> !backEnd.replies(seq).isEmpty());
		shadowOf(meter).clickMenuItem(R.id.action_counterdebug);
		CounterDebug debug = startNext(meter, CounterDebug.class);
		String shown = ((TextView) debug.findViewById(R.id.counterDebug)).getText().toString();
		String carry = AppGlobals.AFS(app()).loadCarryCargoBookFromFile().id;
		assertTrue(shown, shown.startsWith("CB[S] true " + carry) && shown.contains("KONEKUORMA (0)"));
	}
}
