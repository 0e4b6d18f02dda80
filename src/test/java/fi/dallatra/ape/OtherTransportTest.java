/*
 * Drives the other-transport screens through Robolectric and checks what they leave behind: the
 * trip the meter is started with, the cargobook rows and the travel sent to the back end. Each
 * test opens a form from the main screen and first tries it with a required input missing or
 * invalid, expecting the form to refuse and stay open. It then completes the form and follows the
 * result through the TripTestBase helpers. The local helpers are choose and tripStarted; choose
 * idles the main looper so selection listeners have run before the form is tapped.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import fi.dallatra.ape.pricecalc.TransportInfo;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Other transport: a preset started as a trip, a FILL_AND_SEND preset, the quick dialog, the reference number. */
public class OtherTransportTest extends TripTestBase {

	/** Selects the spinner's entry that shows the text. */
	static void choose(Activity a, int spinner, String text) {
		choose((Spinner) a.findViewById(spinner), text);
	}

	static void choose(Spinner s, String text) {
		// Every entry is compared, so when texts repeat, the last match stays selected; if none
		// matches, nothing changes and the assertion below fails showing the current item.
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(text))
				s.setSelection(i);
		// Idling the main looper lets the spinner's selection callback run, so the form has seen
		// the choice before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text, s.getSelectedItem());
	}

	@Test
	public void presetTripStartsTheMeterWithItsTravelType() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		OtherTransportPreFillActivity form = open(main, R.id.main_othertransport, OtherTransportPreFillActivity.class);
		// Beginning with no type chosen must only raise the toast; isFinishing stays false because
		// the form is still open.
		tap(form, form.getString(R.string.begin_driving));
		assertEquals(form.getString(R.string.ot_type_must_be_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		choose(form, R.id.ot_typespinner, "Pettuajo murske");
		// Each required prefill field gets its first entry; the fill-and-send test below leaves
		// the mass type field out of its list.
		for (int field : new int[] { R.id.prefill_masstype, R.id.prefill_tilaavapiiri, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form, field, 0);
		((EditText) form.findViewById(R.id.ot_prefill_frontamount)).setText("9000");
		tap(form, form.getString(R.string.begin_driving));
		// handBack passes the finished form's result to the main screen; only after that is the
		// meter expected as main's next started activity.
		handBack(main, form);
		TransportInfo trip = tripStarted(main);
		Map<String, String> cb = newRows("cargobooks", 1).get(0);
		assertEquals("KAM32", cb.get("vaakakirjat_massatunnus"));
		assertEquals("9000", cb.get("vaakakirjat_nettopaino_nuppi"));
		// The travel type is two flags combined, 64 | 1 = 65, and the chosen preset also sets the
		// named price.
		assertEquals(64 | 1, trip.TravelType);
		assertEquals("Pettuajo", trip.SelectedNamedPrice);
	}

	@Test
	public void fillAndSendPresetSendsTheKilometresAtOnce() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		OtherTransportPreFillActivity form = open(main, R.id.main_othertransport, OtherTransportPreFillActivity.class);
		choose(form, R.id.ot_typespinner, "Kilometriajo, suora lahetys");
		for (int field : new int[] { R.id.prefill_tilaavapiiri, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form, field, 0);
		EditText km = form.findViewById(R.id.ot_autosend_input);
		// Text that is not a number is refused with the input-check dialog, and the form stays
		// open.
		km.setText("abc");
		tap(form, "OK");
		assertEquals("Tarkista syöte!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(form.isFinishing());

		km.setText("0"); // no trip of zero kilometres
		tap(form, "OK");
		assertEquals("Tarkista syöte!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(form.isFinishing());

		km.setText("42");
		tap(form, "OK");
		// Accepting 42 finishes the form at once, with no meter trip in between: the cargobook row
		// and the travel are both expected right away.
		assertTrue(form.isFinishing());
		assertEquals("99", newRows("cargobooks", 1).get(0).get("vaakakirjat_materiaaliryhmat_id"));
		Map<String, String> travel = travelSent();
		// The distance goes out as 1000 times the typed kilometres, so 42 becomes 42000; the price
		// is compared as a number within 0.001.
		assertEquals("42000", travel.get("travels_trip_distance"));
		assertEquals(92.40, Double.parseDouble(travel.get("travels_mass_price")), 0.001);
		assertEquals("256", travel.get("travels_travel_type"));
	}

	/** The trip the meter was started with, as the app saved it. */
	private static TransportInfo tripStarted(MainActivity main) throws Exception {
		startNext(main, MeterActivity.class);
		// The trip is read back from the saved meter file, not from the activity, so the
		// assertions check what was persisted.
		return AppGlobals.AFS(app()).loadDriveMeterFromFile().getTransportInfo();
	}

	@Test
	public void quickDialogStartsAnHourworkTrip() throws Exception {
		// The company is registered with other region arguments, and the quick dialog's type list
		// is checked against that setup below.
		MainActivity main = mainScreen(registeredCompany("DENMARK", "SEALAND"));
		main.findViewById(R.id.main_othertransport2).performClick();
		Dialog quick = ShadowDialog.getLatestDialog();
		// OK with no type chosen gives the same toast as the full form.
		quick.findViewById(R.id.ot_dialog_ok).performClick();
		assertEquals(main.getString(R.string.ot_type_must_be_selected), ShadowToast.getTextOfLatestToast());

		choose((Spinner) quick.findViewById(R.id.ot_dialog_typespinner), "Timearbejde grus");
		quick.findViewById(R.id.ot_dialog_ok).performClick();
		TransportInfo trip = tripStarted(main);
		// 128 | 1 = 129, another flag with the same low bit as the preset trip.
		assertEquals(128 | 1, trip.TravelType);
		assertEquals("HourWork7Round", trip.SelectedNamedPrice);
		assertEquals("2", newRows("cargobooks", 1).get(0).get("vaakakirjat_materiaaliryhmat_id"));
	}

	@Test
	public void rawMaterialTripNeedsAnApprovedReferenceNumber() throws Exception {
		MainActivity main = mainScreen(registeredCompany("DENMARK", "SEALAND"));
		OtherTransportPreFillSimpleActivity form = open(main, R.id.main_start_raw_material_drive, OtherTransportPreFillSimpleActivity.class);
		choose(form, R.id.ot_typespinner, "Pettuajo murske");
		pick(form, R.id.prefill_masstype, 0);
		((EditText) form.findViewById(R.id.ot_prefill_booking_reference)).setText("BR-77");
		// A typed booking reference alone is not enough: until its approve button is clicked,
		// beginning is refused with a toast.
		tap(form, form.getString(R.string.begin_driving));
		assertEquals(form.getString(R.string.input_booking_reference_number), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		form.findViewById(R.id.ot_prefill_booking_reference_ok).performClick();
		tap(form, form.getString(R.string.begin_driving));
		handBack(main, form);
		assertEquals(64 | 1, tripStarted(main).TravelType);
		// Approval persists both the reference and a flag in the app preferences; the defaults
		// given here would fail the asserts if either were missing.
		assertEquals("BR-77", AppGlobals.appPrefs(app()).getString("previous_reference_number", ""));
		assertTrue(AppGlobals.appPrefs(app()).getBoolean("reference_number_approved", false));
	}
}
