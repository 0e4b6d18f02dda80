/*
 * Runs the KPN cargobooks editor against the back end. Each test adds manual cargobook KPN-8001
 * through the save screen and hands its result back. It then either edits and removes that
 * cargobook, or records a travel and corrects its km or rear amount through long-press dialogs.
 * Changes are checked on the back end's cargobooks and rape_travels rows with idleUntil, because
 * sending is asynchronous. Dialogs are answered in order, so each answer() must follow the step
 * that opens its dialog.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.R;

import java.time.Duration;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cargobooks and travels editor: a manual cargobook, its travel and their corrections. */
// The tests share one stand-in and the km test reads its first travel: in name order it runs before the rear amount test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KPNCargobooksTest extends KPNTestBase {

	/** The editor with a manual cargobook KPN-8001 added through its save screen, its tab open. */
	private static KPNCargobooksActivity withManualCargobook() throws InterruptedException {
		KPNMainActivity main = kpnMain();
		main.onCargobooksClicked(null);
		KPNCargobooksActivity books = startNext(main, KPNCargobooksActivity.class);
		books.addCargobook(null);
		// The intent is peeked before startNext takes it, so it can be passed back with the
		// result.
		Intent toSave = shadowOf(books).peekNextStartedActivityForResult().intent;
		KPNSaveCargobookActivity save = startNext(books, KPNSaveCargobookActivity.class);
		for (int field : new int[] { R.id.kpn_cargobook_customer_value, R.id.kpn_cargobook_worksite_value,
				R.id.kpn_cargobook_dropzone_value, R.id.kpn_cargobook_laatu })
			pick(save.findViewById(field), 0);
		type(save.getWindow().getDecorView(), R.id.kpn_cargobook_id_edit, "KPN-8001");
		save.onSaveClicked(null);
		// The save screen's result is handed back here, as the system would do on return.
		shadowOf(books).receiveResult(toSave, Activity.RESULT_OK, shadowOf(save).getResultIntent());
		return books;
	}

	private static Map<String, String> cargobook() {
		// The test expects only this cargobook in the table, so row 0 is that cargobook.
		return backEnd.table("cargobooks").get(0);
	}

	@Test
	public void manualCargobookIsSentEditedAndEnded() throws Exception {
		KPNCargobooksActivity books = withManualCargobook();
		idleUntil("the manual cargobook", () -> backEnd.table("cargobooks").size() == 1);
		assertEquals("KPN-8001", cargobook().get("vaakakirjat_pats_id"));
		assertEquals("Hiekka", cargobook().get("vaakakirjat_massanimi"));
		TextView tab = (TextView) ((ViewGroup) books.findViewById(R.id.kpn_cargobooks_tabs)).getChildAt(0);
		// The first tab is named after the customer picked at index 0.
		assertEquals("Rakennus Oy", tab.getText().toString());

		books.editCargobook(null);
		Intent toEdit = shadowOf(books).peekNextStartedActivityForResult().intent;
		KPNEditCargobookActivity edit = startNext(books, KPNEditCargobookActivity.class);
		// Row 1 of the quality list changes the mass name to Sora, which the wait below watches
		// for.
		pick(edit.findViewById(R.id.kpn_cargobook_laatu), 1);
		type(edit.getWindow().getDecorView(), R.id.kpn_cargobook_comment, "Lisatieto");
		edit.onSaveClicked(null);
		shadowOf(books).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idleUntil("the edited cargobook", () -> "Sora".equals(cargobook().get("vaakakirjat_massanimi")));
		assertEquals("Lisatieto", cargobook().get("vaakakirjat_kommentti"));

		books.removeCargobook(null);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The local saved copy is gone at once, while the back end's state 2 arrives later.
		assertEquals(0, rows("kpn_saved_cargobooks"));
		idleUntil("the cargobook ended", () -> "2".equals(cargobook().get("state")));
	}

	@Test
	public void travelKmChangeSendsUpdateTravelWithTheNewPrice() throws Exception {
		KPNCargobooksActivity books = withManualCargobook();
		ViewGroup travels = recordTravel(books, 1);
		// Ten units over 12 km are priced at 39.4.
		assertEquals(39.4, Double.parseDouble(travel().get("travels_work_price")), 0.001);

		changeKm(travels, "12 km");
		// A value with a unit is rejected with the required-field toast and changes nothing.
		assertEquals(books.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());
		changeKm(travels, "23");
		// The km entered is stored in metres: 23 becomes 23000.0, and the price becomes 52.6.
		idleUntil("the travel's km", () -> "23000.0".equals(travel().get("travels_trip_distance")));
		assertEquals(52.6, Double.parseDouble(travel().get("travels_work_price")), 0.001);
		// The success message must be dismissed before the next long press opens its dialog.
		awaitMessage(books.getString(R.string.travel_update_successful));
		answer(DialogInterface.BUTTON_POSITIVE);
		// A comma is accepted as the decimal separator: 30,5 gives 30500.0 metres and a price of
		// 61.0.
		changeKm(travels, "30,5");
		idleUntil("the travel's decimal km", () -> "30500.0".equals(travel().get("travels_trip_distance")));
		assertEquals(61.0, Double.parseDouble(travel().get("travels_work_price")), 0.001);
	}

	@Test
	public void travelRearAmountChangeInKilogramsRepricesTheTravelInTonnes() throws Exception {
		// Earlier tests in the class may have left travels, so this test's travel is the row at
		// this index.
		int sent = backEnd.table("rape_travels").size();
		KPNCargobooksActivity books = withManualCargobook();
		ViewGroup travels = recordTravel(books, sent + 1);

		travels.getChildAt(0).findViewById(R.id.kpn_new_travel_mass_type).performLongClick();
		View units = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((Spinner) units.findViewById(R.id.uSpinner)).setSelection(0);
		units.findViewById(R.id.kpn_changevalue_ok).performClick();
		idleUntil("the travel in tonnes", () -> "tn".equals(backEnd.table("rape_travels").get(sent).get("travels_mass_type")));
		awaitMessage(books.getString(R.string.travel_update_successful));
		answer(DialogInterface.BUTTON_POSITIVE);
		travels.getChildAt(0).findViewById(R.id.kpn_new_travel_amount_r_tv).performLongClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// 5000 in kilograms is stored as 5.0 tonnes, and the travel is repriced to 59.1.
		type(dialog, R.id.changedValue, "5000");
		dialog.findViewById(R.id.kpn_changevalue_ok).performClick();
		idleUntil("the travel's rear amount", () -> "5.0".equals(backEnd.table("rape_travels").get(sent).get("travels_dropped_mass_r")));
		assertEquals(59.1, Double.parseDouble(backEnd.table("rape_travels").get(sent).get("travels_work_price")), 0.001);
	}

	/** Drives a travel of 10 over 12 km from the editor's new-travel row, until the stand-in holds the given number of travels. */
	private static ViewGroup recordTravel(KPNCargobooksActivity books, int travelsSent) throws Exception {
		ViewGroup travels = books.findViewById(R.id.kpn_cargobooks_travels_table);
		// The last row of the table is the empty new-travel row.
		View row = travels.getChildAt(travels.getChildCount() - 1);
		type(row, R.id.kpn_new_travel_amount_f, "10");
		row.findViewById(R.id.kpn_new_travel_begin).performClick();
		// Adding 12 to the service's static distance makes the travel 12 km long without any GPS
		// fixes.
		ApeLocationService.totalDistance += 12;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.findViewById(R.id.kpn_new_travel_end).performClick();
		// Ending the travel asks two questions; the first is accepted and the second declined.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("the travel", () -> backEnd.table("rape_travels").size() == travelsSent);
		return travels;
	}

	private static Map<String, String> travel() {
		return backEnd.table("rape_travels").get(0);
	}

	/** Long-press on the saved travel's km, a new value in the change dialog, OK. */
	private static void changeKm(ViewGroup travels, String km) {
		// Only the first row is edited, which is the travel recorded earlier.
		travels.getChildAt(0).findViewById(R.id.kpn_new_travel_distance).performLongClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(dialog, R.id.changedValue, km);
		dialog.findViewById(R.id.kpn_changevalue_ok).performClick();
		// Idling lets the change's listener and any toast run before the caller checks the result.
		idle();
	}
}
