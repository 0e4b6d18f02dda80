/*
 * Drives LoginActivity under Robolectric: the company and car ABC-123 are registered, then driver
 * 1001 logs in. With the right PIN, MainActivity must be the next started activity and the session
 * must carry the driver's full name. With a wrong PIN, an alert showing the authentication message
 * must replace the progress dialog, and nothing is started.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The driver's login (AUTH) opens the main screen, or shows why it failed. */
public class LoginTest extends AppTestBase {

	@Test
	public void rightPinReachesTheMainScreen() throws Exception {
		LoginActivity login = registeredCompany();
		registerCar(login, "ABC-123", "1234");
		logIn(login, "1001", "4321");

		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity below
		// can still read it.
		idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Matti Meikalainen", AppGlobals.Comm(app()).getSessionInfo().UserFullname);
	}

	@Test
	public void wrongPinShowsTheAuthenticationMessage() throws Exception {
		LoginActivity login = registeredCompany();
		registerCar(login, "ABC-123", "1234");
		// The car-registration dialog is kept so the wait below can tell it apart from the new
		// error alert; otherwise the wait could end on the older dialog.
		Dialog carRegistered = ShadowDialog.getLatestDialog();
		logIn(login, "1001", "0000");

		idleUntil("the login error", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog() != carRegistered);
		assertEquals(login.getString(R.string.apecomm_auth),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
