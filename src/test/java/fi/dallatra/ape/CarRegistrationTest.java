/*
 * Registers a car from a registered company's login screen and checks the stored configuration and
 * the dialog message: registration ABC-123 with PIN 1234 is accepted and saved as car 501, while
 * PIN 9999 leaves carReady false and shows the failure message.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The car's registration and PIN bind this device to the car (ACAR), or are refused. */
public class CarRegistrationTest extends AppTestBase {

	@Test
	public void acceptedRegistrationSavesTheCar() throws Exception {
		LoginActivity login = registeredCompany();
		registerCar(login, "ABC-123", "1234");

		assertTrue(AppGlobals.Conf.getBoolean("carReady"));
		assertEquals("501", AppGlobals.Conf.getString("carId"));
		assertEquals("ABC-123", AppGlobals.Conf.getString("carReg"));
		// The PIN is kept under the YID key.
		assertEquals("1234", AppGlobals.Conf.getString("YID"));
		assertEquals(login.getString(R.string.login_reg_success),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void wrongPinIsRefused() throws Exception {
		LoginActivity login = registeredCompany();
		registerCar(login, "ABC-123", "9999");

		// A refused registration must not mark the car ready.
		assertFalse(AppGlobals.Conf.getBoolean("carReady"));
		assertEquals(login.getString(R.string.login_reg_failed),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
