package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A8: the login screen asks the portal for the current version (getVersion) each time it shows. */
public class VersionCheckTest extends AppTestBase {

	@Test
	public void equalVersionLetsLoginGoOn() throws Exception {
		SharedPreferences prefs = app().getSharedPreferences("", 0);
		prefs.edit().putInt("newVersionSkip", 2).commit();
		LoginActivity login = registeredCompany();

		idleUntil("the version answer", () -> prefs.getInt("newVersionSkip", -1) == 0);
		assertTrue(login.findViewById(R.id.btnLoginOK).isEnabled());
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() throws Exception {
		backEnd.stop();
		backEnd = backEndWithSeed(seed -> seed.replace("\n;245;245;", "\n;246;245;"));
		try {
			LoginActivity login = registeredCompany();

			idleUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() != null);
			AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(login.getString(R.string.new_version_available_title), shadowOf(update).getTitle().toString());
			assertEquals(login.getString(R.string.new_version_available_message, "245", "246"),
					shadowOf(update).getMessage().toString());
		} finally {
			backEnd.stop();
			backEnd = backEndWithSeed(seed -> seed);
		}
	}
}
