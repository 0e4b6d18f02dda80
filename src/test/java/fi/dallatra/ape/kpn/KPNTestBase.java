package fi.dallatra.ape.kpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the KPN tests: the login on the second connection, list picks, dialog answers. */
abstract class KPNTestBase extends AppTestBase {

	/** KPN.FI registered, the car bound, the second connection picked: KPNMainActivity with its master data. */
	protected static KPNMainActivity kpnMain() throws InterruptedException {
		int imports = backEnd.table("PATSUpdateAck").size();
		LoginActivity login = registeredCompany("KPN.FI", "Uusimaa");
		registerCar(login, "ABC-123", "1234");
		((Spinner) login.findViewById(R.id.login_connection_spinner)).setSelection(1);
		idle();
		logIn(login, "1001", "4321");
		idleUntil("the KPN main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		KPNMainActivity main = startNext(login, KPNMainActivity.class);
		idleUntil("the KPN master data imported", () -> backEnd.table("PATSUpdateAck").size() > imports);
		return main;
	}

	/** Waits until the last client statuses (SetStatus) on the stand-in are these. */
	protected static void awaitStates(String... states) throws InterruptedException {
		idleUntil("statuses " + String.join(",", states), () -> {
			List<String> tail = new ArrayList<>();
			for (Map<String, String> s : backEnd.table("statuses")) tail.add(s.get("state"));
			return tail.size() >= states.length && tail.subList(tail.size() - states.length, tail.size()).equals(Arrays.asList(states));
		});
	}

	/** The rows of a stand-in table by the value of a column. */
	protected static Map<String, Map<String, String>> standIn(String table, String column) {
		Map<String, Map<String, String>> rows = new HashMap<>();
		for (Map<String, String> r : backEnd.table(table)) rows.put(r.get(column), r);
		return rows;
	}

	/** The trip data a trip screen was started with. */
	protected static ApeTripData trip(Activity started) {
		return (ApeTripData) started.getIntent().getSerializableExtra("tripData");
	}

	protected static long rows(String table) {
		return DatabaseUtils.queryNumEntries(AppGlobals.Database(app()).getDatabase(), table);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a list field of an SQLiteSelectBaseActivity and picks the row at the position. */
	protected static void pick(View field, int position) {
		field.performClick();
		idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.eli_listview);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Answers the newest AlertDialog with the given button (DialogInterface.BUTTON_POSITIVE …). */
	protected static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Waits for the app's answer shown as a message dialog. */
	protected static void awaitMessage(String text) throws InterruptedException {
		idleUntil(text, () -> text.equals(message(ShadowDialog.getLatestDialog())));
	}

	protected static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	protected static void type(View in, int id, String text) {
		((EditText) in.findViewById(id)).setText(text);
	}
}
