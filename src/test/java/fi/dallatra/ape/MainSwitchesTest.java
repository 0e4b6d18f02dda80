/*
 * Tests the main screen's own controls after login. Status changes are read back from the back
 * end's statuses table, questionnaire reports from tm_car_quiz, and settings from clientConf().
 * Several tests log out and back in on the same LoginActivity; logOut waits for QUIT and then, by
 * reflection, for ApeComm's senderThread to become null, because a new login is ignored while it
 * exists. Dialogs are found by a view id they contain rather than by being the latest, because
 * several may be showing at once.
 */
package fi.dallatra.ape;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.volley.CustomVolleyRequestQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Availability switches, equipment questionnaire, first-trip info, chauffeur
 * settings, region change and car-type icon: the main screen's own switches, menus and
 * login-time dialogs.
 */
public class MainSwitchesTest extends AppTestBase {

	@Test
	public void availabilitySwitchesSendTheStatusAndTracking() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		Switch accept = main.findViewById(R.id.main_accepttds);
		// The first click must wait until the switch has followed TDS; otherwise it would toggle
		// from the unchecked state and send the wrong status.
		idleUntil("the accept switch following TDS", accept::isChecked);
		// Rows before this index come from login; statuses() reads only the newer ones.
		int before = backEnd.table("statuses").size();

		accept.performClick();
		// Turning acceptance off sends state 5, and turning it back on appends state 1, so the
		// joined states read "51".
		idleUntil("status 5", () -> statuses(before, "state").endsWith("5"));
		assertFalse(AppGlobals.TDS(app()).isAcceptingOrders());
		accept.performClick();
		idleUntil("status 1", () -> statuses(before, "state").endsWith("51"));
		assertTrue(AppGlobals.TDS(app()).isAcceptingOrders());

		Switch privateTravel = main.findViewById(R.id.main_privateTravel_switch);
		privateTravel.performClick();
		privateTravel.performClick();
		// Two clicks on private travel send isTrackable 1 and then 0, so the joined values read
		// "10".
		idleUntil("trackable on and off", () -> statuses(before, "isTrackable").equals("10"));
	}

	/** The values of the key in the stand-in's SetStatus rows after the first ones. */
	private static String statuses(int from, String key) {
		// Rows without the key are skipped, so state rows and tracking rows in the same table do
		// not mix. For example, rows {state 5}, {isTrackable 1}, {state 1} give "51" for state and
		// "1" for isTrackable.
		List<Map<String, String>> rows = backEnd.table("statuses");
		StringBuilder out = new StringBuilder();
		for (Map<String, String> r : rows.subList(from, rows.size()))
			if (r.containsKey(key))
				out.append(r.get(key));
		return out.toString();
	}

	@Test
	public void equipmentQuestionnaireReportsFaultsOnceADayAndAllOkAWeekLater() throws Exception {
		LoginActivity login = registeredCompany();
		MainActivity main = loggedIn(login);
		int quizzes = backEnd.table("tm_car_quiz").size();
		// With no check recorded for today, login shows the questionnaire with the car's four
		// features.
		Dialog quiz = shownWith(R.id.kalustoquery_listview);
		ListView features = quiz.findViewById(R.id.kalustoquery_listview);
		assertEquals(List.of("Jarrut", "Valot", "Renkaat", "Nosturi"), names(features));

		quiz.findViewById(R.id.kalustoquery_problems_button).performClick();
		Dialog problems = ShadowDialog.getLatestDialog();
		// Sending with nothing ticked and no text brings up the empty-report error dialog instead
		// of a report.
		problems.findViewById(R.id.kalustoquery_problems_send_button).performClick();
		assertEquals(main.getString(R.string.empty_report_error_message), message(ShadowDialog.getLatestDialog()));
		problems.findViewById(R.id.kalustoquery_problems_back_button).performClick();

		// Ticks the first two features, Jarrut and Valot; getView with a null convert view builds
		// each row without relying on laid-out children.
		for (int i = 0; i < 2; i++)
			features.performItemClick(features.getAdapter().getView(i, null, features), i, i);
		quiz.findViewById(R.id.kalustoquery_problems_button).performClick();
		((EditText) problems.findViewById(R.id.kalustoquery_problems_km_edit)).setText("123456");
		((EditText) problems.findViewById(R.id.kalustoquery_problems_driver_message)).setText("Jarrut vinkuvat");
		problems.findViewById(R.id.kalustoquery_problems_send_button).performClick();
		idleUntil("the fault report", () -> backEnd.table("tm_car_quiz").size() == quizzes + 1);
		// The fields are joined in a fixed order: result 0 for faults, entries "Jarrut,Valot", km,
		// text, car 501, driver 11. The all-OK line further down has empty entries, km and text,
		// hence its double spaces.
		assertEquals("0 Jarrut,Valot 123456 Jarrut vinkuvat 501 11", quizLine(backEnd.table("tm_car_quiz").get(quizzes)));
		assertTrue(main.findViewById(R.id.logoutButton).isEnabled());

		// Still the same day: lastQuery is today, so logout is not blocked by a questionnaire.
		main = loggedInAgain(login, main);
		assertTrue("no questionnaire the same day", main.findViewById(R.id.logoutButton).isEnabled());

		Date weekAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
		// Moving lastQuery back seven days makes the next login ask again, and logout stays
		// disabled until the questionnaire is answered.
		app().getSharedPreferences("prefs_kalusto", 0).edit().putString("lastQuery", main.ymdFormat.format(weekAgo)).commit();
		main = loggedInAgain(login, main);
		assertFalse(main.findViewById(R.id.logoutButton).isEnabled());
		allOk(main);
		idleUntil("the all-OK report", () -> backEnd.table("tm_car_quiz").size() == quizzes + 2);
		assertEquals("1  1  501 11", quizLine(backEnd.table("tm_car_quiz").get(quizzes + 1)));
		assertTrue(main.findViewById(R.id.logoutButton).isEnabled());
	}

	private static String quizLine(Map<String, String> r) {
		// A single string comparison checks all six fields; a missing key is joined as "null" by
		// String.join.
		return String.join(" ", r.get("resultcode"), r.get("report_entries"), r.get("kilometers"), r.get("report_text"),
				r.get("car_id"), r.get("current_driverid"));
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return out;
	}

	/** Answers the questionnaire "all OK" and confirms it. */
	private static void allOk(MainActivity main) throws InterruptedException {
		Dialog quiz = shownWith(R.id.kalustoquery_listview);
		quiz.findViewById(R.id.kalustoquery_ok_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quiz.isShowing());
	}

	@Test
	public void firstTripInfoShowsTheDaysFirstWeighing() throws Exception {
		LoginActivity login = registeredCompany();
		MainActivity main = loggedIn(login);
		AtomicInteger answers = new AtomicInteger();
		// Counts finished getFirstTripInfo.php requests, so the test knows the app has asked and
		// got its answer before it asserts that no dialog appeared.
		CustomVolleyRequestQueue.getInstance(app()).getRequestQueue().addRequestFinishedListener(r -> {
			if (r.getUrl().endsWith("/getFirstTripInfo.php"))
				answers.incrementAndGet();
		});
		int quizzes = backEnd.table("tm_car_quiz").size();
		allOk(main);
		idleUntil("the first-trip answer and the report", () -> answers.get() == 1 && backEnd.table("tm_car_quiz").size() > quizzes);
		assertNull("no weighing, no dialog", firstTripDialog());

		logOut(login, main);
		// Two weighings are pushed. The info must show the first one: the substring 11-16 of its
		// vaakakirjat_aika and its mass AB16, not the later SR16.
		Map<String, String> first = backEnd.pushCargobook("ABC-123", Map.of("massatunnus", "AB16"));
		backEnd.pushCargobook("ABC-123", Map.of("vaakanro", "2", "massatunnus", "SR16"));
		main = logInAgain(login);
		idleUntil("the first-trip info", () -> firstTripDialog() != null);
		Dialog info = firstTripDialog();
		assertEquals(main.getString(R.string.klo, first.get("vaakakirjat_aika").substring(11, 16)), text(info, R.id.textView3));
		assertEquals("Etelainen piiri", text(info, R.id.textView4));
		assertEquals("AB16 Asfalttibetoni AB 16", text(info, R.id.textView5));
	}

	private static Dialog firstTripDialog() {
		// The first-trip dialog is recognised by textView5, the view that holds its mass line.
		return shown(R.id.textView5);
	}

	@Test
	public void chauffeurSettingsAreSavedToTheClientConf() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		shadowOf(main).clickMenuItem(R.id.action_chauffeursettings);
		Dialog settings = ShadowDialog.getLatestDialog();
		// A snapshot taken before the bad save, used to show that a rejected save changes nothing.
		String saved = clientConf().toString();
		int[] fields = { R.id.chauffeur_cname, R.id.chauffeur_cid, R.id.chauffeur_cphone, R.id.chauffeur_cemail, R.id.chauffeur_discount };
		// A discount of "12,5", with a comma, is rejected with a toast and the dialog stays open;
		// "15" below is accepted.
		String[] values = { "Kuljetus Virtanen", "1234567-8", "040 123 4567", "ajot@virtanen.example", "12,5" };
		for (int i = 0; i < fields.length; i++)
			((EditText) settings.findViewById(fields[i])).setText(values[i]);
		settings.findViewById(R.id.chauffeur_okBtn).performClick();
		assertEquals(main.getString(R.string.discount_wrong_format), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isShowing());
		assertEquals("nothing saved", saved, clientConf().toString());

		((EditText) settings.findViewById(R.id.chauffeur_discount)).setText("15");
		settings.findViewById(R.id.chauffeur_okBtn).performClick();
		assertFalse(settings.isShowing());
		JSONObject conf = clientConf();
		assertEquals("Kuljetus Virtanen 1234567-8 040 123 4567 ajot@virtanen.example 15", String.join(" ", conf.optString("cCompanyName"),
				conf.optString("cCompanyId"), conf.optString("cPhone"), conf.optString("cEmail"), conf.optString("meterDiscount")));
	}

	@Test
	public void regionChangeInDebugModeSwitchesThePriceRoutine() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		// The debug flag is pushed through chConf to the running session, so the session must
		// exist first.
		idleUntil("the session on the back end", () -> backEnd.sessionList().size() == 1);
		// Rebuilding the options menu before and after the flag shows that the region item's
		// visibility follows debugMode.
		main.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.menu.findItem(R.id.action_change_region).isVisible());
		int seq = backEnd.chConf("ABC-123", Map.of("debugMode", "true"));
		answers(seq, 1);
		main.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.menu.findItem(R.id.action_change_region).isVisible());

		shadowOf(main).clickMenuItem(R.id.action_change_region);
		Dialog change = ShadowDialog.getLatestDialog();
		Spinner subRegions = change.findViewById(R.id.companyreg_department);
		// Lahti is selected by its text, so the test does not depend on where it sits in the
		// spinner.
		for (int i = 0; i < subRegions.getCount(); i++)
			if (subRegions.getItemAtPosition(i).equals("Lahti"))
				subRegions.setSelection(i);
		change.findViewById(R.id.changereg_save_button).performClick();
		assertEquals(main.getString(R.string.regional_changed_to, "Lahti"), message(ShadowDialog.getLatestDialog()));
		// Saving Lahti sets price calc type 7 both in the conf and in PriceCalculator, and Lahti's
		// sub-region JSON has OdotusnappiMain set to true.
		assertEquals(7, clientConf().getInt("contractPriceCalcType"));
		assertEquals(7, PriceCalculator.getInstance().getPriceCalcRoutine());
		assertTrue(RegionalManager.getInstance(app()).getSubRegionJSON().optBoolean("OdotusnappiMain"));
	}

	@Test
	public void carTypeButtonCyclesItsThreeIcons() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		ArrayList<View> found = new ArrayList<>();
		// The car-type button is found by the content description R.string.car_type.
		main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.car_type), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		ImageButton carType = (ImageButton) found.get(0);
		List<Integer> icons = new ArrayList<>();
		// Four clicks cover the three-icon cycle and wrap around: rekka, yhdistelma, kuorma_auto,
		// then rekka again.
		for (int i = 0; i < 4; i++) {
			carType.performClick();
			icons.add(shadowOf(carType.getDrawable()).getCreatedFromResId());
		}
		assertEquals(List.of(R.drawable.rekka, R.drawable.yhdistelma, R.drawable.kuorma_auto, R.drawable.rekka), icons);
	}

	// ---- shared steps ----

	/**
	 * Logs out from the main screen back to the login screen, and waits as a driver's slower hands
	 * would: ApeComm.start ignores a login while the old link's sender thread is still there.
	 */
	private static void logOut(LoginActivity login, MainActivity main) throws Exception {
		main.logOut(main.findViewById(R.id.logoutButton));
		// The finished main screen's result is fed back to the login screen by hand, as in a real
		// return from it.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idleUntil("QUIT on the back end", () -> backEnd.sessionList().isEmpty());
		// Reflection reads ApeComm's private senderThread; polling every 50 ms for up to 40 s
		// covers the 10-30 s reconnect sleep with a margin.
		Field sender = ApeComm.class.getDeclaredField("senderThread");
		sender.setAccessible(true);
		// a sender caught sending by the QUIT sleeps out a reconnect delay (10-30 s) before it ends
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(40); sender.get(AppGlobals.Comm(app())) != null; Thread.sleep(50))
			assertTrue("the old link's sender still runs", System.nanoTime() < end);
	}

	/** The driver logs in again on the login screen he came back to. */
	private static MainActivity logInAgain(LoginActivity login) throws InterruptedException {
		logIn(login, "1001", "4321");
		idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		// The queued MainActivity intent is started, giving the new main screen.
		return started(login, MainActivity.class);
	}

	private static MainActivity loggedInAgain(LoginActivity login, MainActivity main) throws Exception {
		logOut(login, main);
		return logInAgain(login);
	}

	/** The showing dialog that holds the view, once it shows. */
	private static Dialog shownWith(int viewId) throws InterruptedException {
		// The resource entry name makes a timeout message readable.
		idleUntil("a dialog with " + app().getResources().getResourceEntryName(viewId), () -> shown(viewId) != null);
		return shown(viewId);
	}

	private static Dialog shown(int viewId) {
		// getShownDialogs can include dialogs that were already dismissed, so isShowing is checked
		// as well.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(viewId) != null)
				return d;
		return null;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
