/*
 * Checks the company-code step between two login screens. Each test grants permissions, builds
 * LoginActivity, and gets the CompanyRegistration screen from startNext on it. It then picks
 * Finland, saves a code, or enters an unknown one. The checks cover whether the screen finishes,
 * the companyRegistered flag in the default shared preferences, the keys written to
 * AppGlobals.Conf, and what the login screen shows afterwards.
 */
package fi.dallatra.ape.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The company code picks the servers, the region and the main screen, then login returns. */
public class CompanyRegistrationTest extends AppTestBase {

	private CompanyRegistration openRegistration() {
		grantPermissions();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return startNext(login, CompanyRegistration.class);
	}

	private static void enterCode(CompanyRegistration reg, String code) {
		((EditText) reg.findViewById(R.id.companyreg_regcode)).setText(code);
	}

	@Test
	public void finlandSelectsTheMainScreenAndReturnsToLogin() throws Exception {
		CompanyRegistration reg = openRegistration();
		// Finland is chosen by its view alone, with no code typed, yet REG_CODE still ends up as
		// SUOMI.
		reg.findViewById(R.id.finlandView).performClick();

		assertTrue(reg.isFinishing());
		assertTrue(reg.getSharedPreferences("", 0).getBoolean("companyRegistered", false));
		assertEquals("SUOMI", AppGlobals.Conf.getString("REG_CODE"));
		assertEquals("fi", AppGlobals.Conf.getString("region"));
		// The missing tmcpAddrs2 key is the contrast with the KPN test, which does set a second
		// address.
		assertFalse(AppGlobals.Conf.has("tmcpAddrs2"));
		LoginActivity login = startNext(reg, LoginActivity.class);
		assertTrue(login.findViewById(R.id.btnLoginOK).isShown());
	}

	@Test
	public void kpnCodeAddsTheSecondConnectionAndItsMainScreen() throws Exception {
		CompanyRegistration reg = openRegistration();
		enterCode(reg, "KPN.FI");
		reg.findViewById(R.id.companyreg_savebtn).performClick();

		// Saving KPN.FI writes both a second main screen and a second server address, and creates
		// AppGlobals.Comm2.
		assertEquals("kpn.KPNMainActivity", AppGlobals.Conf.getString("mainActivity2"));
		assertEquals("node1.example", AppGlobals.Conf.getString("tmcpAddrs2"));
		assertNotNull(AppGlobals.Comm2);
		LoginActivity login = startNext(reg, LoginActivity.class);
		// The login screen is checked for the connection spinner, which appears here once the
		// second connection exists.
		assertTrue(login.findViewById(R.id.login_connection_spinner).isShown());
	}

	@Test
	public void unknownCodeIsRefused() throws Exception {
		CompanyRegistration reg = openRegistration();
		enterCode(reg, "SUOMI.VANHA");

		// A refused code is checked in two ways: the save button is disabled, and a direct
		// saveExistingCompany call returns false.
		assertFalse(reg.findViewById(R.id.companyreg_savebtn).isEnabled());
		assertFalse(reg.saveExistingCompany(reg.findViewById(R.id.companyreg_savebtn)));
		assertFalse(reg.isFinishing());
		assertFalse(reg.getSharedPreferences("", 0).getBoolean("companyRegistered", false));
		// Besides not finishing and not setting the flag, the screen must start no further
		// activity.
		assertEquals(null, shadowOf(reg).getNextStartedActivity());
	}
}
