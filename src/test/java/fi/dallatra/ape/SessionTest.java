/*
 * Drives the main screen's one-second timers by hand with tick to check the inactivity warning and
 * logout, the reaction to a duplicate session reported by the back end, and the question about
 * drawing over other apps. shown finds a visible AlertDialog by its message, and press clicks its
 * positive button and then ticks once. The login screen started the main screen for a result, so
 * mainScreensResult and resultEndingTheApp deliver that result back to it. resultEndingTheApp
 * installs a SecurityManager that turns the app's System.exit into an exception.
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
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The inactivity guard, the duplicate-session logout and the overlay permission of the main screen. */
public class SessionTest extends AppTestBase {

	@Test
	public void inactivityWarnsAndThenLogsOut() throws Exception {
		LoginActivity login = registeredCompany();
		MainActivity main = loggedIn(login);
		// One second short of 45 minutes, so the tick that follows reaches the point where the
		// warning is expected.
		main.inActiveTime = 45 * 60 - 1;
		tick();
		press(main.getString(R.string.inactive_dialog_message));
		// OK resets the counter; the bound of 5 leaves room for the tick that press makes
		// afterwards.
		assertTrue("reset by OK: " + main.inActiveTime, main.inActiveTime < 5);

		// One second short of an hour: the next tick must make the main screen restart itself with
		// CLEAR_TOP.
		main.inActiveTime = 60 * 60 - 1;
		tick();
		Intent back = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// MainActivity is singleTop: the system hands the intent to the running main screen
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		// Robolectric does not deliver this intent by itself, so the pause, onNewIntent and resume
		// calls the system would make are made here by hand.
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(main);
		system.callActivityOnNewIntent(main, back);
		system.callActivityOnResume(main);
		assertTrue(main.isFinishing());
		// The cancelled result goes to the login screen, and the session is then expected to end
		// on the back end.
		mainScreensResult(login, Activity.RESULT_CANCELED);
		idleUntil("QUIT on the back end", () -> backEnd.sessionList().isEmpty());
	}

	@Test
	public void inactivityIsNotCountedWithTheAcceptSwitchOff() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		Switch accept = main.findViewById(R.id.main_accepttds);
		// One tick with the switch on, then the switch is turned off.
		tick();
		accept.performClick();
		assertFalse(accept.isChecked());
		main.inActiveTime = 45 * 60 - 1;
		tick();
		// With the switch off the counter is set back to 0 instead of counting up, and no warning
		// appears.
		assertEquals(0, main.inActiveTime);
		assertNull(shown(main.getString(R.string.inactive_dialog_message)));
	}

	@Test
	public void duplicateSessionLogsOutAndEndsTheApp() throws Exception {
		LoginActivity login = registeredCompany();
		MainActivity main = loggedIn(login);
		// The session must exist on the back end before it is duplicated.
		idleUntil("the session on the back end", () -> backEnd.sessionList().size() == 1);
		tick();
		assertTrue(backEnd.dupe("ABC-123"));
		idleUntil("the session error", () -> shown(main.getString(R.string.error_in_session)) != null);
		press(main.getString(R.string.error_in_session));
		assertTrue(main.isFinishing());
		// Confirming the session error closes the main screen with result code 99.
		assertEquals(99, shadowOf(main).getResultCode());

		// Delivering 99 to login ends the app with exit status 0, which the security manager turns
		// into the message checked here.
		assertEquals("exit 0", resultEndingTheApp(login, 99));
		idleUntil("QUIT on the back end", () -> backEnd.sessionList().isEmpty());
	}

	@Test
	public void overlayPermissionIsAskedForAtMainStart() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		press(main.getString(R.string.permission_to_front_message));
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
		assertEquals("package:fi.dallatra.rahtiape", asked.intent.getDataString());
		// The settings intent names the app's package and is started under request code 2323.
		assertEquals(2323, asked.requestCode);
	}

	@Test
	public void noOverlayQuestionWhenAlreadyAllowed() throws Exception {
		// The overlay permission counts as granted before the screen starts, so no question may be
		// shown.
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = loggedIn(registeredCompany());
		assertNull(shown(main.getString(R.string.permission_to_front_message)));
	}

	/** One second of the screens' timers. */
	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static AlertDialog shown(String message) {
		// Only dialogs still showing count, so a dismissed dialog with the same message is passed
		// over; null means none is showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/** Presses the positive button of the dialog showing the message. */
	private static void press(String message) {
		AlertDialog d = shown(message);
		assertTrue("no dialog: " + message, d != null);
		d.getButton(BUTTON_POSITIVE).performClick();
		// The tick after the click lets the dialog's handler and the screen's timer run.
		tick();
	}

	/** Hands the main screen's result to the login screen under the request code login started it with. */
	private static void mainScreensResult(LoginActivity login, int resultCode) {
		// The request code comes from the login's started-for-result intent, so it matches the one
		// the login expects.
		shadowOf(login).callOnActivityResult(shadowOf(login).getNextStartedActivityForResult().requestCode, resultCode, null);
	}

	/**
	 * Hands the main screen's result to the login screen, which ends the app with System.exit; the
	 * exit is refused here and its message returned.
	 */
	private static String resultEndingTheApp(LoginActivity login, int resultCode) {
		// checkPermission allows everything, so only exit is stopped.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			mainScreensResult(login, resultCode);
			return "no exit";
		} catch (SecurityException e) {
			return e.getMessage();
		} finally {
			// The security manager is removed in every case, so later tests run without it.
			System.setSecurityManager(null);
		}
	}
}
