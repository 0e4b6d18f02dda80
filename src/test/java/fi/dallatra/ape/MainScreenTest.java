/*
 * Checks what a logged-in MainActivity does. It must show the car and the driver, start
 * ApeLocationService, and load the master data and price list behind a progress dialog. Logout
 * must finish it, send QUIT so the back end's session list empties, and return to the login screen
 * with the PIN field cleared. A copy rebuilt from saved state must still accept orders and update
 * its per-second display.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's session start, and logout back to the login screen. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void mainScreenShowsTheSessionAndReceivesItsData() throws Exception {
		MainActivity main = loggedIn(registeredCompany());

		String whoami = ((TextView) main.findViewById(R.id.main_whoami_textview)).getText().toString();
		assertTrue(whoami, whoami.contains("ABC-123") && whoami.contains("Matti Meikalainen"));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(ApeLocationService.class.getName(), service.getComponent().getClassName());

		// The last ProgressDialog shown is taken as the start-up wait; it is copied into a final
		// local so the lambda can read it.
		Dialog wait = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				wait = d;
		Dialog waitDialog = wait;
		idleUntil("the master data and the price list", () -> !waitDialog.isShowing() && priceList() != null);
		// The seed's master data gives five rows in the piirit table.
		assertEquals(5, DatabaseUtils.queryNumEntries(AppGlobals.Database(app()).getDatabase(), "piirit"));
		assertEquals("1", priceList().PricelistId());
	}


	@Test
	public void logoutQuitsTheSessionAndReturnsToLogin() throws Exception {
		LoginActivity login = registeredCompany();
		MainActivity main = loggedIn(login);
		// Waiting for the session first means logout has a session to QUIT; without this, the
		// empty-list wait below could pass before login even reached the back end.
		idleUntil("the session on the back end", () -> backEnd.sessionList().size() == 1);

		main.logOut(main.findViewById(R.id.logoutButton));
		assertTrue(main.isFinishing());
		// Robolectric does not deliver the finished screen's result on its own, so RESULT_CANCELED
		// is fed back to the login screen. The login screen then clears the PIN and stays open.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		idleUntil("QUIT on the back end", () -> backEnd.sessionList().isEmpty());
		assertEquals("", ((EditText) login.findViewById(R.id.editTextUserPIN)).getText().toString());
		assertFalse(login.isFinishing());
	}

	/** A main screen restored from its saved state keeps accepting orders, runs its per-second timer and logs out. */
	@Test
	public void restoredMainScreenKeepsAcceptingOrdersTicksAndLogsOut() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		// Pause and stop come before the save, the order Android uses when an activity goes to the
		// background.
		system.callActivityOnPause(main);
		system.callActivityOnStop(main);
		Bundle saved = new Bundle();
		// before the first tick, so the accept switch has not yet followed TDS and its restored state turns nothing on
		system.callActivityOnSaveInstanceState(main, saved);

		MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved).get();
		assertTrue("accepting orders", AppGlobals.TDS(app()).isAcceptingOrders());
		TextView speed = restored.findViewById(R.id.main_indicator_speed);
		// One second of main-looper time lets the timer tick once and fill the speed indicator.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse("no tick", speed.getText().toString().isEmpty());

		restored.logOut(restored.findViewById(R.id.logoutButton));
		assertTrue(restored.isFinishing());
	}
}
