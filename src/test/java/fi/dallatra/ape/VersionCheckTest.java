/*
 * Checks the login screen's version request against a local back end. An equal version enables
 * login and clears the skip counter, a newer version opens the update dialog, and the update call
 * downloads the APK and starts the installer. The newer-version test restarts the back end with an
 * edited seed and restores the normal one in finally, so later tests see the usual version.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The login screen asks the portal for the current version (getVersion) each time it shows;
 * its update button downloads the APK and opens the installer.
 */
public class VersionCheckTest extends AppTestBase {

	@Test
	public void equalVersionLetsLoginGoOn() throws Exception {
		SharedPreferences prefs = app().getSharedPreferences("", 0);
		// A skip count of 2 before login lets the wait below see the answer reset it to 0.
		prefs.edit().putInt("newVersionSkip", 2).commit();
		LoginActivity login = registeredCompany();

		idleUntil("the version answer", () -> prefs.getInt("newVersionSkip", -1) == 0);
		// Login stays possible when the versions match.
		assertTrue(login.findViewById(R.id.btnLoginOK).isEnabled());
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() throws Exception {
		backEnd.stop();
		// Replacing ;245;245; after a line break with ;246;245; makes the back end answer 246
		// while the app is 245.
		backEnd = backEndWithSeed(seed -> seed.replace("\n;245;245;", "\n;246;245;"));
		try {
			LoginActivity login = registeredCompany();

			idleUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() != null);
			AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(login.getString(R.string.new_version_available_title), shadowOf(update).getTitle().toString());
			// The message names the installed version first, then the new one.
			assertEquals(login.getString(R.string.new_version_available_message, "245", "246"),
					shadowOf(update).getMessage().toString());
		} finally {
			backEnd.stop();
			backEnd = backEndWithSeed(seed -> seed);
		}
	}

	@Test
	public void updateDownloadsTheApkAndOpensTheInstallerOnce() throws Exception {
		LoginActivity login = registeredCompany();
		// The update is started directly, with no view passed.
		login.updateApp(null);

		idleUntil("the download", () -> ShadowToast.getLatestToast() != null);
		assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
		File apk = new File(login.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RahtiAPE.apk");
		// A non-empty file shows that the download reached the app's downloads directory.
		assertTrue(apk.length() > 0);
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// No second activity was started, so the installer opens only once.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
