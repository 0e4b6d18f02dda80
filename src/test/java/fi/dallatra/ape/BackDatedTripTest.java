/*
 * Runs the reports dialog's error-input path end to end for mass, other-transport and carry trips
 * dated yesterday, and checks the travel row the app sends. Each test starts on a registered
 * company's main screen and opens a form through errorInput. Helpers then fill the form's pickers
 * and set its date with yesterday, and tripInfo reaches the trip info screen with 7 km typed in.
 * The shared YESTERDAY calendar gives the picker and assertYesterday the same day, and distances
 * typed in kilometres are asserted multiplied by 1000 (7 becomes "7000").
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Back-dated trip: reports, error input, the mass / other / carry form, trip info, the travel of yesterday. */
public class BackDatedTripTest extends TripTestBase {

	/**
	 * Shared by the date picker and the assertion so both use one day. The static block moves it
	 * back one day from the moment the class loads, and Calendar.add carries the change into the
	 * month and year at a boundary.
	 */
	private static final Calendar YESTERDAY = Calendar.getInstance();
	static {
		YESTERDAY.add(Calendar.DAY_OF_MONTH, -1);
	}

	/** The reports dialog's error input and the drive type chosen in it. */
	private static <T extends Activity> T errorInput(MainActivity main, int type, Class<T> form) {
		tap(main, "Raportit");
		// Each click opens a new dialog, so the latest dialog is looked up again before each step.
		ShadowDialog.getLatestDialog().findViewById(R.id.accountviewer_errorinput).performClick();
		ShadowDialog.getLatestDialog().findViewById(type).performClick();
		// The chosen drive type starts the form activity, which startNext returns typed as form.
		return startNext(main, form);
	}

	/** Picks yesterday with the form's date button and its date picker. */
	private static void yesterday(Activity form, int dateButton) {
		form.findViewById(dateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH and updateDate's month are both zero-based, so the value passes through
		// unchanged.
		picker.updateDate(YESTERDAY.get(Calendar.YEAR), YESTERDAY.get(Calendar.MONTH), YESTERDAY.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the date-set callback posted by the positive button run before the form is
		// used further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scale district, scale, material, ordering district, worksite and foreman: the first of each. */
	private static void fillMassPlaces(Activity form) {
		// Index 0 picks the first entry of each listed field.
		for (int field : new int[] { R.id.prefill_autovaakapiiri, R.id.prefill_autovaaka, R.id.prefill_masstype,
				R.id.prefill_tilaavapiiri, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form, field, 0);
	}

	/** The trip info screen for the form's result, with 7 km typed in. */
	private static ManualOverrideTripInfoFill tripInfo(MainActivity main, Activity form) {
		// The form's result goes back to main, which must then start the trip info screen.
		handBack(main, form);
		ManualOverrideTripInfoFill info = startNext(main, ManualOverrideTripInfoFill.class);
		((EditText) info.findViewById(R.id.manual_override_more_km)).setText("7");
		return info;
	}

	/** The carry form of the error input filled for yesterday, then its trip info screen. */
	private static ManualOverrideTripInfoFill carryTripInfoOfYesterday() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		CarryPreFillOverrideActivity form = errorInput(main, R.id.dialog_error_input_choose_carry, CarryPreFillOverrideActivity.class);
		// The carry form needs only ordering district, worksite and foreman, not the six fields of
		// the mass form.
		for (int field : new int[] { R.id.prefill_tilaavapiiri, R.id.prefill_tyonumero, R.id.prefill_tyonjohtaja })
			pick(form, field, 0);
		yesterday(form, R.id.carry_prefill_override_date);
		tap(form, "OK");
		return tripInfo(main, form);
	}

	/** Unloads the whole load (as the drop screen fills it) and accepts its summary. */
	private static void dropMass(ManualOverrideTripInfoFill info) {
		MassDropActivity drop = open(info, R.id.manual_override_mass_unload, MassDropActivity.class);
		tap(drop, drop.getString(R.string.mass_drop_accept));
		Dialog summary = ShadowDialog.getLatestDialog();
		// The accept button is clicked only when the latest dialog has one, so the helper does not
		// fail when no summary with that button is shown.
		if (summary.findViewById(R.id.btn_accept) != null)
			summary.findViewById(R.id.btn_accept).performClick();
	}

	/**
	 * Checks that the start time begins with yesterday as yyyy-MM-dd in the default time zone, and
	 * that the named distance field holds the 7 km from tripInfo as "7000"; the whole map is the
	 * failure message.
	 */
	private static void assertYesterday(Map<String, String> travel, String distanceField) {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(YESTERDAY.getTime());
		assertTrue(travel.toString(), travel.get("travels_start_time").startsWith(day));
		assertEquals("7000", travel.get(distanceField));
	}

	@Test
	public void massTripOfYesterday() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		PavementPreFillManualOverrideActivity form = errorInput(main, R.id.dialog_error_input_choose_mass,
				PavementPreFillManualOverrideActivity.class);
		// Tapping before any field is filled must give the all-fields toast and keep the form
		// open.
		tap(form, form.getString(R.string.begin_driving));
		assertEquals(form.getString(R.string.all_fields_must_be_filled), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		fillMassPlaces(form);
		((EditText) form.findViewById(R.id.pavement_prefill_frontamount)).setText("12000");
		yesterday(form, R.id.pavement_prefill_override_date);
		tap(form, form.getString(R.string.begin_driving));
		dropMass(tripInfo(main, form));
		Map<String, String> travel = travelSent();
		assertYesterday(travel, "travels_trip_distance");
		assertEquals("12000", travel.get("travels_dropped_mass_f"));
	}

	@Test
	public void otherTransportOfYesterday() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		OtherTransportPreFillManualOverrideActivity form = errorInput(main, R.id.dialog_error_input_choose_other,
				OtherTransportPreFillManualOverrideActivity.class);
		Spinner presets = form.findViewById(R.id.ot_typespinner);
		// Selects the preset with this label; if several rows match, the last one wins, and if
		// none does, the selection is left as it was.
		for (int i = 0; i < presets.getCount(); i++)
			if (presets.getItemAtPosition(i).equals("Pettuajo murske"))
				presets.setSelection(i);
		// Idling lets the spinner's selection listener run before the places are filled.
		shadowOf(Looper.getMainLooper()).idle();
		fillMassPlaces(form);
		((EditText) form.findViewById(R.id.ot_prefill_frontamount)).setText("9000");
		yesterday(form, R.id.other_prefill_override_date);
		tap(form, form.getString(R.string.begin_driving));
		dropMass(tripInfo(main, form));
		Map<String, String> travel = travelSent();
		assertYesterday(travel, "travels_trip_distance");
		// Picking this preset is expected to give travel type 65.
		assertEquals("65", travel.get("travels_travel_type"));
		assertEquals("9000", travel.get("travels_dropped_mass_f"));
	}

	@Test
	public void carryTripOfYesterday() throws Exception {
		ManualOverrideTripInfoFill info = carryTripInfoOfYesterday();
		// Boards two machines, K1 and K2, which dropAll unloads, so two dropped cargo units are
		// expected.
		board(info, machines(info, 2), "K1", "K2");
		dropAll(open(info, R.id.hourwork_cargounits_unload, CarryDropActivity.class));
		Map<String, String> travel = travelSent();
		// Carry trips send their distance in the siirtoajo field, not in travels_trip_distance.
		assertYesterday(travel, "travels_trip_distance_siirtoajo");
		assertEquals("2", travel.get("travels_dropped_cargounits"));
	}

	@Test
	public void carryTripOfYesterdayWithDecimalExtraKilometres() throws Exception {
		ManualOverrideTripInfoFill info = carryTripInfoOfYesterday();
		((EditText) info.findViewById(R.id.manual_override_more_km)).setText("7.5");
		board(info, machines(info, 2), "K1", "K2");
		CarryDropActivity drop = open(info, R.id.hourwork_cargounits_unload, CarryDropActivity.class);
		dropAll(drop);
		assertEquals("7500", travelSent().get("travels_trip_distance_siirtoajo"));
		// Returning from the drop screen shows a confirmation; accepting it and idling must finish
		// the trip info screen.
		handBack(info, drop);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(info.isFinishing());
	}
}
