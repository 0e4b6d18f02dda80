/*
 * Walks a KPN trip through its screens by calling the activities' handlers and answering their
 * dialogs. The main screen's start button either opens the pre-fill form or, when a saved trip
 * exists, offers to resume it; loading, driving and unloading follow. Helpers chain these steps,
 * and each startNext takes the activity the previous screen started. Results are checked on the
 * trip data passed between screens, on the saved trip file, and on the rows and statuses the back
 * end receives.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start or resume, pre-fill, loading, driving, unload of a KPN trip. */
public class KPNTripTest extends KPNTestBase {

	/** A trip left earlier (kpn_trip.json): front 15 t of sand and rear 8 t of gravel, 23 km driven. */
	private static void savedTrip() throws Exception {
		// Cargobook KPN-7001 is the front load and KPN-7002 the rear load; the unload tests look
		// both up in the travels they send.
		ApeTripData t = new ApeTripData("KPN-7001", "KPN-7002", new Date(), 0, 501, 11, 1234, 1);
		// The start time the constructor set is copied in as the original start time.
		t.tripStartTimeOriginal = t.tripStartTimeFront;
		// The comment is set to an empty string, so that it is not left null when the trip is
		// saved.
		t.comment = "";
		t.frontCargo = t.rearCargo = true;
		t.customerId = t.customerIdRear = t.tyonumeroId = t.tyonumeroIdRear = t.materiaaliId = 1;
		t.materiaaliIdVaunu = 2;
		t.customerName = t.customerNameRear = "Rakennus Oy";
		t.tyonumeroName = t.tyonumeroNameRear = "Tyomaa Tehtaankatu";
		t.materialNameFront = "Hiekka";
		t.materialNameRear = "Sora";
		t.cargomassType = t.cargomassTypeRear = "tn";
		// 15 + 8 = 23 tonnes in all, together with the 23 km driven, are the figures the unload
		// price test works from.
		t.massAmountFront = 15;
		t.massAmountRear = 8;
		t.drivingKilometersFront = 23;
		AppGlobals.AFS(app()).KPNSaveTripJSON(t.toJSONObject());
	}

	/** Customer, worksite and material picked from the lists of one side of the pre-fill form. */
	private static void pickCargo(KPNPreFillActivity prefill, int customer, int worksite, int material, int materialRow) {
		// The picks run in order: customer, worksite, then material. Each pick opens the field's
		// list dialog and clicks the given row.
		pick(prefill.findViewById(customer), 0);
		pick(prefill.findViewById(worksite), 0);
		pick(prefill.findViewById(material), materialRow);
	}

	/** Main screen → the saved trip resumed → loading → driving → the unload screen. */
	private static KPNUnloadActivity unloadOfTheSavedTrip() throws Exception {
		KPNMainActivity main = kpnMain();
		// The trip is saved after the main screen is up and before the start button is pressed.
		// Starting then asks to resume the trip instead of opening the pre-fill.
		savedTrip();
		main.OnStartContractTrip(main.findViewById(R.id.main_manualcontract));
		// Accepting the resume skips the pre-fill and goes straight to loading with the saved
		// data.
		answer(DialogInterface.BUTTON_POSITIVE);
		KPNLoadingActivity loading = startNext(main, KPNLoadingActivity.class);
		// Driving starts from the resumed trip without any change to its loads.
		loading.onBeginDriving(null);
		KPNDrivingActivity driving = startNext(loading, KPNDrivingActivity.class);
		((ViewGroup) driving.findViewById(R.id.kpn_driving_valivarasto).getParent()).getChildAt(0).performClick();
		return startNext(driving, KPNUnloadActivity.class);
	}

	/** Main screen → pre-fill with a front load of 12 t of sand → the loading screen. */
	private static KPNLoadingActivity loading(KPNMainActivity main) {
		return loading(main, null);
	}

	/** The same, with the car type chosen first when one is given. */
	private static KPNLoadingActivity loading(KPNMainActivity main, CarType carType) {
		// With no saved trip, the start button opens the pre-fill form.
		main.OnStartContractTrip(main.findViewById(R.id.main_manualcontract));
		KPNPreFillActivity prefill = startNext(main, KPNPreFillActivity.class);
		if (carType != null) {
			prefill.showCarTypeDialog(null);
			// The car type dialog's options use the enum ordinals as view ids, so the option is
			// found by carType.ordinal().
			ShadowDialog.getLatestDialog().findViewById(carType.ordinal()).performClick();
		}
		// Only the front side is filled: the first customer and worksite, material row 0, and 12
		// tonnes.
		pickCargo(prefill, R.id.kpn_prefill_customer_value, R.id.kpn_prefill_worksite_value, R.id.kpn_prefill_laatu_front, 0);
		type(prefill.getWindow().getDecorView(), R.id.kpn_prefill_amount_front, "12");
		prefill.onBeginTrip(null);
		return startNext(prefill, KPNLoadingActivity.class);
	}

	@Test
	public void startOpensThePreFillOrResumesTheSavedTrip() throws Exception {
		KPNMainActivity main = kpnMain();
		main.OnStartContractTrip(main.findViewById(R.id.main_manualcontract));
		// getNextStartedActivity takes this intent off the queue, so the null check below is about
		// the second click only.
		Intent prefill = shadowOf(main).getNextStartedActivity();
		assertEquals(KPNPreFillActivity.class.getName(), prefill.getComponent().getClassName());
		assertEquals(1, prefill.getIntExtra("travelType", 0));

		savedTrip();
		main.OnStartContractTrip(main.findViewById(R.id.main_manualcontract));
		// With a saved trip nothing starts at once. A dialog asks first, and the positive answer
		// resumes the trip.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		answer(DialogInterface.BUTTON_POSITIVE);
		ApeTripData trip = trip(startNext(main, KPNLoadingActivity.class));
		// Loading receives the saved trip: cargobook KPN-7001 with 15 t on the front.
		assertEquals("KPN-7001", trip.cargobookID);
		assertEquals(15.0, trip.massAmountFront, 0);
	}

	@Test
	public void preFillRefusesAnEmptyFormAndSendsACargobookPerSide() throws Exception {
		KPNMainActivity main = kpnMain();
		main.OnStartContractTrip(main.findViewById(R.id.main_manualcontract));
		KPNPreFillActivity prefill = startNext(main, KPNPreFillActivity.class);
		// An untouched form is refused with the missing values message and starts no screen.
		prefill.onBeginTrip(null);
		assertEquals(prefill.getString(R.string.kpn_prefill_missing_values), message(ShadowDialog.getLatestDialog()));
		assertEquals(null, shadowOf(prefill).getNextStartedActivity());

		prefill.showCarTypeDialog(null);
		// KASETTI is chosen before the rear side is filled, as in the decimal point test.
		ShadowDialog.getLatestDialog().findViewById(CarType.KASETTI.ordinal()).performClick();
		View form = prefill.getWindow().getDecorView();
		pickCargo(prefill, R.id.kpn_prefill_customer_value, R.id.kpn_prefill_worksite_value, R.id.kpn_prefill_laatu_front, 0);
		type(form, R.id.kpn_prefill_amount_front, "10");
		// The rear radio button moves the form to its rear side, where material row 1 is taken.
		prefill.findViewById(R.id.kpn_prefill_rear_rb).performClick();
		pickCargo(prefill, R.id.kpn_prefill_customer_value_rear, R.id.kpn_prefill_worksite_value_rear, R.id.kpn_prefill_laatu_rear, 1);
		type(form, R.id.kpn_prefill_amount_rear, "8");
		prefill.onBeginTrip(null);

		ApeTripData trip = trip(startNext(prefill, KPNLoadingActivity.class));
		// One cargobook per loaded side reaches the back end. They are keyed by cargobook id so
		// they match the trip's front and rear ids.
		idleUntil("two cargobooks", () -> backEnd.table("cargobooks").size() == 2);
		Map<String, Map<String, String>> cargobooks = standIn("cargobooks", "vaakakirjat_pats_id");
		assertEquals("Hiekka", cargobooks.get(trip.cargobookID).get("vaakakirjat_massanimi"));
		// The front net weight is the 10 typed, sent as "10.0". Material row 0 is Hiekka and row 1
		// is Sora.
		assertEquals("10.0", cargobooks.get(trip.cargobookID).get("vaakakirjat_nettopaino_nuppi"));
		assertEquals("Sora", cargobooks.get(trip.cargobookIDRear).get("vaakakirjat_massanimi"));
	}

	@Test
	public void preFillCreatesACustomerAndAWorksiteAndRefusesADuplicate() throws Exception {
		KPNMainActivity main = kpnMain();
		main.OnStartContractTrip(main.findViewById(R.id.main_manualcontract));
		KPNPreFillActivity prefill = startNext(main, KPNPreFillActivity.class);
		// The local worksite count and the update stamp are kept so the test can tell when the app
		// has imported the new data.
		long worksites = rows("kpn_tyonumerot");
		String stamp = AppGlobals.Database(app()).getLastUpdateTimestamp();
		// From the start of a second, so that the worksite comes in the second of the update stamp.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		// No idling happens here; awaitMessage waits for the result dialog.
		newCustomer(prefill, "Uusi Asiakas");
		awaitMessage(prefill.getString(R.string.creating_new_customer_success));
		// Row 0 of the back-end customers is the one already there, so the new customer is row 1.
		assertEquals("Uusi Asiakas", backEnd.table("kpn_omatAsiakkaat").get(1).get("nimi"));
		// The stamp changes once the app has taken in an update after the new customer.
		idleUntil("the update", () -> !stamp.equals(AppGlobals.Database(app()).getLastUpdateTimestamp()));

		prefill.onNewWorksiteClicked(null);
		Dialog worksite = ShadowDialog.getLatestDialog();
		// The new worksite is bound to the first customer in the list, which the back end stores
		// as customer_id 1.
		pick(worksite.findViewById(R.id.kpn_new_worksite_customername_value), 0);
		type(worksite.getWindow().getDecorView(), R.id.kpn_new_worksite_name_value, "Tyomaa Satama");
		type(worksite.getWindow().getDecorView(), R.id.kpn_new_worksite_number_value, "K200");
		worksite.findViewById(R.id.kpn_new_worksite_ok).performClick();
		awaitMessage(prefill.getString(R.string.creating_new_worksite_success));
		Map<String, String> created = backEnd.table("kpn_tyonumerot").get(1);
		assertEquals("Tyomaa Satama", created.get("nimi"));
		assertEquals("K200", created.get("tyonumero"));
		assertEquals("1", created.get("customer_id"));
		// The test waits for the local table to grow by one before opening the list; otherwise the
		// new row would not be in it yet.
		idleUntil("the new worksite in the app", () -> rows("kpn_tyonumerot") == worksites + 1);
		TextView field = prefill.findViewById(R.id.kpn_prefill_worksite_value);
		field.performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.eli_listview);
		// The newest worksite is the list's last row.
		list.performItemClick(null, list.getCount() - 1, 0);
		assertEquals("Tyomaa Satama", field.getText().toString());

		// This name is refused as a duplicate, and the back end still holds just the two
		// customers.
		newCustomer(prefill, "rakennus oy");
		awaitMessage(prefill.getString(R.string.creating_new_customer_error));
		assertEquals(2, backEnd.table("kpn_omatAsiakkaat").size());
	}

	/**
	 * Opens the new customer dialog, types the name and presses OK. The result comes later as a
	 * message dialog.
	 */
	private static void newCustomer(KPNPreFillActivity prefill, String name) {
		prefill.onNewCustomerClicked(null);
		Dialog d = ShadowDialog.getLatestDialog();
		type(d.getWindow().getDecorView(), R.id.kpn_new_customer_name_value, name);
		d.findViewById(R.id.kpn_new_customer_ok).performClick();
	}

	@Test
	public void loadingAddsCargoSendsPauseAndWaitAndCancelSavesTheTrip() throws Exception {
		KPNLoadingActivity loading = loading(kpnMain());
		loading.onAddCargo(null);
		View add = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(add, R.id.kpn_addcargo_amount_toadd, "3");
		// Before OK the dialog already shows the total: the 12 loaded plus the 3 typed make 15.0.
		assertEquals("15.0", text(add, R.id.kpn_addcargo_total_amount_front));
		add.findViewById(R.id.kpn_addcargo_ok).performClick();
		// After OK a toast repeats the new total with its unit.
		assertEquals(loading.getString(R.string.cargo_amount_after_adding_notify) + " 15.0 tn", ShadowToast.getTextOfLatestToast());

		// Pause, then wait pressed twice, must leave the statuses ending in 6, 3, 2, in that
		// order.
		loading.findViewById(R.id.kpn_loading_pause_button).performClick();
		loading.findViewById(R.id.kpn_loading_wait_button).performClick();
		loading.findViewById(R.id.kpn_loading_wait_button).performClick();
		awaitStates("6", "3", "2");

		shadowOf(loading).clickMenuItem(R.id.action_kpn_cancel_trip);
		// Confirming the cancel finishes loading and saves the trip with the added cargo: same
		// cargobook, 15.0 on the front.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(loading.isFinishing());
		JSONObject saved = AppGlobals.AFS(app()).KPNLoadTrip();
		assertEquals(trip(loading).cargobookID, saved.getString("cargobookID"));
		assertEquals(15.0, saved.getDouble("massAmountFront"), 0);
	}

	@Test
	public void drivingShowsTheTripOpensTheMapAndReturnsToLoading() throws Exception {
		KPNLoadingActivity loading = loading(kpnMain());
		loading.onBeginDriving(null);
		// The intent is kept because receiveResult below needs the request that the result
		// answers.
		Intent toDriving = shadowOf(loading).peekNextStartedActivityForResult().intent;
		KPNDrivingActivity driving = startNext(loading, KPNDrivingActivity.class);
		driving.findViewById(R.id.kpn_driving_infobutton).performClick();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(trip(loading).cargobookID, text(info, R.id.item_cargobook_id));
		// The info dialog shows the trip's cargobook and the 12.0 tn typed in the pre-fill.
		assertEquals("12.0 tn", text(info, R.id.item_cargobook_f_amt));

		Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=Tehtaankatu 2 00150 Helsinki"));
		ResolveInfo navigator = new ResolveInfo();
		navigator.activityInfo = new ActivityInfo();
		navigator.activityInfo.packageName = "com.example.maps";
		navigator.activityInfo.name = "com.example.maps.Navigation";
		// Registers an app for this navigation intent so that openMap finds one to start. The
		// intent it starts must carry the same URI.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(map, navigator);
		driving.openMap(null);
		assertEquals(map.getData(), shadowOf(driving).getNextStartedActivity().getData());

		driving.backToLoading(null);
		assertEquals(Activity.RESULT_OK, shadowOf(driving).getResultCode());
		// Hands the driving screen's result to loading, as returning from driving would. Loading
		// then sends statuses 4 and 2.
		shadowOf(loading).receiveResult(toDriving, Activity.RESULT_OK, shadowOf(driving).getResultIntent());
		awaitStates("4", "2");
	}

	@Test
	public void drivingFlashStopsWhenTheLoadingScreenPauses() throws Exception {
		KPNLoadingActivity loading = loading(kpnMain());
		// currentSpeed is static and shared, so the finally block puts it back to 0 for the other
		// tests.
		ApeLocationService.currentSpeed = 20;
		try {
			// At speed 20 updateIcons starts the flash animation, and onPause must stop it.
			loading.updateIcons();
			assertTrue(loading.colorAnimation.isRunning());
			loading.onPause();
			assertFalse(loading.colorAnimation.isRunning());
		} finally {
			ApeLocationService.currentSpeed = 0;
		}
	}

	@Test
	public void unloadPricesTheLoadRefusesAnEmptyRearAmountAndSendsTheTravels() throws Exception {
		KPNUnloadActivity unload = unloadOfTheSavedTrip();

		TextView price = unload.findViewById(R.id.kpn_unload_price_button);
		// The price is computed after the screen opens. Its text ends in the euro sign once it has
		// been set.
		idleUntil("the price", () -> price.getText().toString().endsWith("\u20ac"));
		// 23 tonnes at 5.26 a ton give 23 × 5.26 = 120.98. The summary shows the 23 km driven as
		// 23 - 24.
		assertEquals("120.98 \u20ac", price.getText().toString());
		price.performClick();
		View summary = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("23 - 24", text(summary, R.id.price_summary_distance));
		assertEquals("5.26", text(summary, R.id.price_summary_price_per_ton));
		assertEquals("23.00", text(summary, R.id.price_summary_amount));

		View form = unload.getWindow().getDecorView();
		// An empty rear amount is refused with the rear amount error.
		type(form, R.id.kpn_unload_cargo_amount_rear, "");
		unload.onUnloadDone(null);
		assertEquals(unload.getString(R.string.kpn_prefill_amount_error_rear), message(ShadowDialog.getLatestDialog()));
		type(form, R.id.kpn_unload_cargo_amount_rear, "8");
		unload.onUnloadDone(null);
		// Unloading asks for two confirmations, and both are accepted.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);

		// Unloading ends with result code 2 and removes the saved trip file, so the trip is not
		// offered again.
		assertEquals(2, shadowOf(unload).getResultCode());
		assertFalse(new File(filesDir(), "kpn_trip.json").exists());
		// One travel is sent per side: KPN-7001 carries the front 15.0 and KPN-7002 the rear 8.0.
		idleUntil("the front and rear travels", () -> backEnd.table("rape_travels").size() == 2);
		Map<String, Map<String, String>> travels = standIn("rape_travels", "travels_vaakakirjat_pats_id");
		assertEquals("15.0", travels.get("KPN-7001").get("travels_dropped_mass_f"));
		assertEquals("8.0", travels.get("KPN-7002").get("travels_dropped_mass_r"));
	}

	@Test
	public void unloadSendsFractionalExtraKilometresInMetres() throws Exception {
		// The count is taken first, so the wait works whatever the table already holds.
		int sent = backEnd.table("rape_travels").size();
		KPNUnloadActivity unload = unloadOfTheSavedTrip();

		// The extra kilometres are sent in metres on both travels: 1.5 × 1000 = 1500.
		type(unload.getWindow().getDecorView(), R.id.kpn_unload_extratunnel_km, "1.5");
		unload.onUnloadDone(null);
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);

		idleUntil("the front and rear travels", () -> backEnd.table("rape_travels").size() == sent + 2);
		Map<String, Map<String, String>> travels = standIn("rape_travels", "travels_vaakakirjat_pats_id");
		assertEquals("1500", travels.get("KPN-7001").get("travels_extra_distance"));
		assertEquals("1500", travels.get("KPN-7002").get("travels_extra_distance"));
	}

	/** A new cargo whose amount is only a decimal point shows the error and adds nothing. */
	@Test
	public void newCargoOfOnlyADecimalPointIsRefused() throws Exception {
		KPNLoadingActivity loading = loading(kpnMain(), CarType.KASETTI);
		loading.onAddCargo(null);
		// The new cargo dialog is reached through the add cargo dialog and becomes the latest
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.kpn_addcargo_newcargo).performClick();
		Dialog newCargo = ShadowDialog.getLatestDialog();
		pick(newCargo.findViewById(R.id.dialog_newcargo_customer_value), 0);
		pick(newCargo.findViewById(R.id.dialog_newcargo_worksite_value), 0);
		pick(newCargo.findViewById(R.id.dialog_newcargo_laatu_value), 1);
		// "." passes as text but holds no number.
		type(newCargo.getWindow().getDecorView(), R.id.dialog_newcargo_amount, ".");
		newCargo.findViewById(R.id.dialog_newcargo_ok).performClick();

		// The error comes as a message dialog, while the new cargo dialog stays open. rearCargo
		// staying false shows that nothing was put on the rear.
		assertEquals(loading.getString(R.string.kpn_add_new_cargo_error), message(ShadowDialog.getLatestDialog()));
		assertTrue(newCargo.isShowing());
		assertFalse(trip(loading).rearCargo);
	}
}
