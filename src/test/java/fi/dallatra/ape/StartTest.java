/*
 * Starts the login screen from scratch with Robolectric. The permission dialog comes first,
 * agreeing requests READ_PHONE_STATE among others, and nothing is configured until the permissions
 * are granted. Once they are granted, the app writes client.conf, sets up its communication and
 * database, and moves on to company registration.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import fi.dallatra.ape.registration.CompanyRegistration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The permission gate, then the app's initialisation once the permissions are granted. */
public class StartTest extends AppTestBase {

	@Test
	public void permissionScreenFirstThenTheAppInitialises() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog permissionScreen = ShadowDialog.getLatestDialog();
		assertTrue(permissionScreen.isShowing());
		permissionScreen.findViewById(R.id.AgreeButton).performClick();
		assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_PHONE_STATE));
		// AppGlobals.Conf stays null while the permissions are still being requested.
		assertEquals(null, AppGlobals.Conf);

		grantPermissions();
		// Granting alone sets nothing; the login screen polls, recreates itself and only then sets
		// Conf.
		idleUntil("the permission poll to recreate the login screen", () -> AppGlobals.Conf != null);

		String conf = new String(Files.readAllBytes(new File(filesDir(), "client.conf").toPath()));
		// The written client.conf lists both servers, separated by a semicolon.
		assertTrue(conf, conf.contains("server1.example;server2.example"));
		assertNotNull(AppGlobals.Comm(app()));
		assertTrue(app().getDatabasePath("ape").exists());
		// With no company registered yet, the next screen is the registration activity.
		assertEquals(CompanyRegistration.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
