/*
 * Covers the login screen's close button and its options menu: version info, factory reset, theme,
 * market link and help. The menu helper clicks an item and reads the message of the alert it
 * opens, so it suits only entries that open an AlertDialog. The link entries are checked through
 * the next started activity's intent instead.
 */
package fi.dallatra.ape;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import fi.dallatra.ape.registration.CompanyRegistration;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Closing the app on the login screen, and the login screen's menu. */
public class LoginMenuTest extends AppTestBase {

	@Test
	public void closeEndsTheScreenAndClosesTheDatabase() {
		LoginActivity login = registeredCompany();
		// Taken before the close, since afterwards this same database object must be reported
		// closed.
		SQLiteDatabase db = AppGlobals.Database(app()).getDatabase();
		ArrayList<View> close = new ArrayList<>();
		// The close button is found by its visible text, Sulje, so a changed label breaks the
		// lookup.
		login.getWindow().getDecorView().findViewsWithText(close, "Sulje", View.FIND_VIEWS_WITH_TEXT);
		close.get(0).performClick();
		assertTrue(login.isFinishing());
		assertFalse(db.isOpen());
	}

	@Test
	public void versionInfoNamesTheRegisteredCar() throws Exception {
		LoginActivity login = registeredCompany();
		// Before a car is registered the version text names none. After registration it names
		// ABC-123.
		assertEquals("Ohjelmisto: Android/RahtiAPE\nVersio: 245\nAuto: ei rekisteröity", menu(login, R.id.action_versioninfo));
		registerCar(login, "ABC-123", "1234");
		assertEquals("Ohjelmisto: Android/RahtiAPE\nVersio: 245\nAuto: ABC-123", menu(login, R.id.action_versioninfo));
	}

	@Test
	public void factoryResetLeadsBackToCompanyRegistration() throws Exception {
		LoginActivity login = registeredCompany();
		registerCar(login, "ABC-123", "1234");
		// client.conf exists once the car is registered, so the reset below has a file to remove.
		assertTrue(new File(filesDir(), "client.conf").exists());

		assertEquals(login.getString(R.string.return_factory_settings_confirmation), menu(login, R.id.action_login_deleteclientconf));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		// Idling lets the reset run after the confirmation, before the files dir is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Every file is gone, and the car settings return to an empty registration with carReady
		// false.
		assertEquals(0, filesDir().list().length);
		assertEquals("", AppGlobals.Conf.getString("carReg"));
		assertFalse(AppGlobals.Conf.getBoolean("carReady"));
		// A fresh login screen with no configuration must lead straight to company registration.
		startNext(Robolectric.buildActivity(LoginActivity.class).setup().get(), CompanyRegistration.class);
	}

	@Test
	public void themeToggleKeepsTheDayTheme() {
		LoginActivity login = registeredCompany();
		shadowOf(login).clickMenuItem(R.id.action_theme);
		// The default of 1 shows whether the key was written: after the toggle it holds 0, the day
		// theme.
		assertEquals(0, AppGlobals.appPrefs(app()).getInt("theme", 1));
	}

	@Test
	public void playLinkOpensTheAppsMarketPage() {
		LoginActivity login = registeredCompany();
		shadowOf(login).clickMenuItem(R.id.action_googleplay);
		Intent play = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The view intent must carry the app's market page address with its package id.
		assertEquals("http://market.android.com/details?id=fi.dallatra.rahtiape", play.getDataString());
	}

	@Test
	public void helpOpensTheSubRegionsGuidebook() {
		// Registered in the Swedish sub-region, so help opens that sub-region's guidebook page.
		LoginActivity login = registeredCompany("YIT.SVERIGE", "Sverige");
		shadowOf(login).clickMenuItem(R.id.action_help);
		Intent help = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://portal-one.example/guidebook/sverige.html", help.getDataString());
	}

	/** Picks the menu entry and returns the message of the dialog it shows. */
	private static String menu(LoginActivity login, int item) {
		// The cast below fails if the entry shows a dialog other than an AlertDialog.
		shadowOf(login).clickMenuItem(item);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}
}
