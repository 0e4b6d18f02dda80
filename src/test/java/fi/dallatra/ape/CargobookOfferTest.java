/*
 * Pushes weighings from the back end as cargobook offers and answers the offer dialog, checking
 * what the started meter carries and what is acknowledged. Each test pushes a weighing through
 * offer or backEnd.pushCargobook, answers it with press, and reads the started MeterActivity
 * through next and the DriveMeter in its intent. Acknowledgements return asynchronously, so
 * idleUntil polls state(id) until the back end holds 1 for an accepted offer or -2 for a rejected
 * one. The company and region given to registeredCompany select the regional variant.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.pricecalc.TransportInfo;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A weighing offered by the back end, accepted or rejected, and the offer's regional variants
 * (front/trailer split, Swedish worksite and foreman, vehicle type); the open cargobooks of the menu.
 */
public class CargobookOfferTest extends TripTestBase {

	@Test
	public void acceptedOfferIsAcknowledgedAndDrivenInTheMeter() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		String id = offer(Map.of("nettopainon", "10000", "nettopainop", "12000"));
		// The worksite field is expected to show the worksite number together with its text.
		assertEquals("1001 Paallystys Keskuskatu", ((TextView) dialog().findViewById(R.id.cargobookaccept_tyonumero)).getText().toString());

		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		MeterActivity meter = next(main, MeterActivity.class);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
		// An accepted offer's id is also remembered in the handled_cargobooks preference.
		assertTrue(AppGlobals.appPrefs(app()).getStringSet("handled_cargobooks", null).contains(id));
		// The front 10000 plus the trailer 12000 show on the meter as 22t.
		assertEquals("22t", ((TextView) meter.findViewById(R.id.meter_tonnesign)).getText().toString());
	}

	@Test
	public void rejectedOfferIsAcknowledgedMinusTwo() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		String id = offer(Map.of());

		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		idleUntil("Ack -2", () -> "-2".equals(state(id)));
		// Rejecting an offer must start no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void openCargobookOfTheMenuIsOffered() throws Exception {
		LoginActivity login = registeredCompany();
		// The cargobook is pushed before the main screen opens, so it is already open when the
		// menu lists cargobooks.
		String id = backEnd.pushCargobook(CAR, Map.of("nettopainon", "9000")).get("vaakakirjat_pats_id");
		MainActivity main = mainScreen(login);

		shadowOf(main).clickMenuItem(R.id.action_cargobook_list);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview_select_lv);
		// The list adapter is filled asynchronously, so the scan waits for it.
		idleUntil("the open cargobooks", () -> list.getAdapter() != null);
		int row = 0;
		// Walks the rows until the pushed id; an id missing from the list would run past the end
		// and throw.
		while (!((JSONObject) list.getAdapter().getItem(row)).optString("vaakakirjat_pats_id").equals(id))
			row++;
		shadowOf(list).performItemClick(row);

		idleUntil("the offer", () -> dialog() != null && dialog().findViewById(R.id.cargobookaccept_frontmass) != null);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
		next(main, MeterActivity.class);
	}

	private static TransportInfo trip(MeterActivity meter) {
		// Reads the TransportInfo of the DriveMeter serialized into the meter's intent, which is
		// what the meter was started with.
		return ((DriveMeter) meter.getIntent().getSerializableExtra(DriveMeter.EXTRA_NAME)).getTransportInfo();
	}

	@Test
	public void frontOnlyWeighingIsSplitOverTheTrailer() throws Exception {
		MainActivity main = mainScreen(registeredCompany("SUOMI", "Sova"));
		String id = offer(Map.of("nettopainon", "10001"));
		// With only a front weight given, the neutral button reads front.
		assertEquals(main.getString(R.string.front), dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		TransportInfo trip = trip(next(main, MeterActivity.class));
		// 10001 split in two gives 5000 in front and the remaining 5001 on the trailer.
		assertEquals(5000, trip.CargoLeftFront);
		assertEquals(5001, trip.CargoLeftRear);
		assertEquals(2, trip.VehicleType);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
	}

	@Test
	public void swedishOfferWaitsForAForemanPickedFromTheRefreshedList() throws Exception {
		MainActivity main = mainScreen(registeredCompany("YIT.SVERIGE", "Sverige"));
		// Counts master-data acks before the offer, so the wait below can see a new import after
		// the offer naming foreman 5999.
		int imports = backEnd.table("PATSUpdateAck").size();
		String id = offer(Map.of("nettopainon", "10000", "nettopainop", "12000", "tyonjohtajanumero", "5999"));
		AlertDialog offer = dialog();
		// Accept stays disabled until a foreman is picked from the list.
		assertFalse(offer.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		idleUntil("the master data again", () -> backEnd.table("PATSUpdateAck").size() > imports);

		pick(offer.findViewById(R.id.cargobookaccept_tyonjohtaja), 0);
		assertTrue(offer.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		press(offer, DialogInterface.BUTTON_NEUTRAL);
		MeterActivity meter = next(main, MeterActivity.class);
		// Pressing neutral puts 10000 plus 12000 all in front, 22000, with travel type 33 and the
		// picked foreman 5001.
		assertEquals(22000, trip(meter).CargoLeftFront);
		assertEquals(33, trip(meter).TravelType);
		assertEquals("5001", ((DriveMeter) meter.getIntent().getSerializableExtra(DriveMeter.EXTRA_NAME)).getMassCargoBooksList().get(0).tyonjohtajanumero);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
	}

	/** The types come from table vehicleTypes when the back end turns on filterVehicleTypes (updateRegional); SEALAND's meter labels its on/off toggle. */
	@Test
	public void vehicleTypeChosenInTheOfferIsKeptForTheTrip() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "SEALAND"));
		// updateRegional returns a sequence number, and the wait ends when the back end holds a
		// reply for it.
		int seq = backEnd.updateRegional(CAR, Map.of("filterVehicleTypes", "true"));
		idleUntil("the regional update", () -> !backEnd.replies(seq).isEmpty());
		offer(Map.of("nettopainon", "10000"));
		// With filterVehicleTypes on, the offer shows the vehicle-type row.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.cargobook_vehicletype_row).getVisibility());

		((Spinner) dialog().findViewById(R.id.cargobook_vehicletype)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		MeterActivity meter = next(main, MeterActivity.class);
		// Selection 1 of the vehicle-type spinner is expected to be stored as the selected named
		// price.
		assertEquals("HourWork4Cart3", AppGlobals.appPrefs(app()).getString("SelectedNamedPrice", ""));
		assertEquals("Måler stoppet", ((TextView) meter.findViewById(R.id.meter_togglebutton_label_no_calc)).getText().toString());
	}

	@Test
	public void danishRawMaterialWeighingRunsWithThePresetPicked() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "JUTLAND"));
		String id = offer(Map.of("tyonumero", "600000", "vaakanro", "3", "massatunnus", "GAB16", "nettopainon", "8000", "nettopainop", "6000"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog presets = ShadowDialog.getLatestDialog();
		presets.findViewById(R.id.button23).performClick();
		// Confirming before any preset is chosen only toasts and leaves the dialog open.
		assertEquals(main.getString(R.string.ot_type_must_be_selected), ShadowToast.getTextOfLatestToast());

		((Spinner) presets.findViewById(R.id.spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		presets.findViewById(R.id.button23).performClick();
		TransportInfo trip = trip(next(main, MeterActivity.class));
		assertEquals(65, trip.TravelType);
		assertEquals("Pettuajo", trip.SelectedNamedPrice);
		// 8000 in front plus 6000 on the trailer gives 14000 in front.
		assertEquals(14000, trip.CargoLeftFront);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
	}
}
