package fi.dallatra.ape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.registration.CompanyRegistration;
import fi.dallatra.ape.shift.ShiftStatistics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackEnd;

/**
 * The app's tests run its own classes under Robolectric against the back-end stand-in, which
 * listens on the ports and host names the app uses (surefire's hosts file and trust store). The
 * stand-in lives outside the sandbox, one per test class with a fresh state; the app's
 * process-wide statics are cleared before each test, as a new process would have them.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stub.backend").build();
		}
	}

	protected static BackEnd backEnd;

	@BeforeClass
	public static void startBackEnd() throws Exception {
		backEnd = new BackEnd(Files.createTempDirectory("backend").toFile()).start();
	}

	/** A stand-in whose seed state (stubs/server/seed/state.csv) has been edited first. */
	protected static BackEnd backEndWithSeed(UnaryOperator<String> edit) throws Exception {
		File seed = new File("stubs/server/seed"), dir = Files.createTempDirectory("backend").toFile();
		for (File f : seed.listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		File state = new File(dir, "state.csv");
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String text = new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8).replace("{YEAR}", year);
		Files.write(state.toPath(), edit.apply(text).getBytes(StandardCharsets.UTF_8));
		return new BackEnd(dir).start();
	}

	@AfterClass
	public static void stopBackEnd() {
		backEnd.stop();
	}

	@Before
	public void newProcess() {
		hostAsDevice();
		if (AppGlobals.Comm2 != null)
			AppGlobals.Comm2.stop(0);
		if (AppGlobals.initializeDoneHandle != null && AppGlobals.Comm(app()) != null)
			AppGlobals.Comm(app()).stop(0);
		AppGlobals.nullifySingletons();
		AppGlobals.initializeDoneHandle = null;
		AppGlobals.Conf = null;
		AppGlobals.Comm2 = null;
		AppGlobals.Mailbox = null;
		AppGlobals.Printer = null;
		ApeLocationService.prevLocation = null;
		HourWarranty.loadHourWarranty(null);
		try {
			java.lang.reflect.Field regional = RegionalManager.class.getDeclaredField("instance");
			regional.setAccessible(true);
			regional.set(null, null);
			java.lang.reflect.Field shift = ShiftStatistics.class.getDeclaredField("sInstance");
			shift.setAccessible(true);
			shift.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// ApeLocationService's memory check asks for the app's own process, which the host lacks
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.android.systemui";
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
	}

	/**
	 * The app's threads end with the test, as with its process: the station poller and the server
	 * link, whose late answers would otherwise reach the next test's start.
	 */
	@After
	public void endProcess() {
		if (AppGlobals.initializeDoneHandle == null)
			return;
		AppGlobals.TDS(app()).stop();
		AppGlobals.Comm(app()).stop(0);
		ApeLocationService.latitude = ApeLocationService.longitude = 0;
	}

	/**
	 * Robolectric blocks GpsStatus (BLOCK_GPS_STATUS_USAGE, 144027538) whatever the target; a device
	 * only from target 30 on. The host does as a device does for the manifest's target.
	 */
	public static void hostAsDevice() {
		if (app().getApplicationInfo().targetSdkVersion >= 30)
			return;
		Compatibility.clearBehaviorChangeDelegate();
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(144027538L)));
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	/** Runs the main looper (and its clock) until the condition holds, while the app's threads work. */
	protected static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Starts the activity that the given one started last, as the system would. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from.getClass().getSimpleName(), next != null);
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/**
	 * startNext for a screen that asks the back end for something in onCreate and sets the
	 * handler of the answer in onResume: the back end holds its answers while the screen starts.
	 */
	protected static <T extends Activity> T started(Activity from, Class<T> expected) {
		backEnd.hold();
		try {
			return startNext(from, expected);
		} finally {
			backEnd.release();
		}
	}

	/** A first start with the permissions granted and the company registered as Finland (SUOMI). */
	protected static LoginActivity registeredCompany() {
		grantPermissions();
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CompanyRegistration reg = startNext(first, CompanyRegistration.class);
		reg.findViewById(R.id.finlandView).performClick();
		return startNext(reg, LoginActivity.class);
	}

	/** A first start registered with the company code and the sub-region of that name (res/raw/regional.json). */
	protected static LoginActivity registeredCompany(String code, String subRegion) {
		grantPermissions();
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CompanyRegistration reg = startNext(first, CompanyRegistration.class);
		((EditText) reg.findViewById(R.id.companyreg_regcode)).setText(code);
		Spinner regions = reg.findViewById(R.id.companyreg_department);
		for (int i = 0; i < regions.getCount(); i++)
			if (regions.getItemAtPosition(i).equals(subRegion))
				regions.setSelection(i);
		assertTrue(subRegion, regions.getSelectedItem().equals(subRegion));
		reg.findViewById(R.id.companyreg_savebtn).performClick();
		return startNext(reg, LoginActivity.class);
	}

	/** Car registration through the login screen's car button and its PIN dialog (ACAR). */
	protected static void registerCar(LoginActivity login, String reg, String pin) throws InterruptedException {
		login.findViewById(R.id.editTextCarReg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.fragCarRegPinReg)).setText(reg);
		((EditText) d.findViewById(R.id.fragCarRegPinPIN)).setText(pin);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the answer to ACAR", () -> ShadowDialog.getLatestDialog() != d);
	}

	/** Types the driver's id and PIN on the login screen and taps login (AUTH). */
	protected static void logIn(LoginActivity login, String userId, String pin) {
		((EditText) login.findViewById(R.id.editTextUserId)).setText(userId);
		((EditText) login.findViewById(R.id.editTextUserPIN)).setText(pin);
		login.findViewById(R.id.btnLoginOK).performClick();
	}

	/** Company and car registered, the driver logged in: the main screen as login opens it. */
	protected static MainActivity loggedIn(LoginActivity login) throws InterruptedException {
		registerCar(login, "ABC-123", "1234");
		logIn(login, "1001", "4321");
		idleUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		return started(login, MainActivity.class);
	}

	/** The main screen once its start-up data (master data and price list) is in. */
	protected static MainActivity settledMainScreen() throws InterruptedException {
		return settledMainScreen(registeredCompany());
	}

	protected static MainActivity settledMainScreen(LoginActivity login) throws InterruptedException {
		MainActivity main = loggedIn(login);
		idleUntil("the master data and the price list", () -> priceList() != null
				&& DatabaseUtils.queryNumEntries(AppGlobals.Database(app()).getDatabase(), "piirit") > 0);
		return main;
	}

	protected static PriceList priceList() {
		try {
			return PriceCalculator.getInstance().PriceList();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The app's answers to the stand-in's request, once all the expected ones are in. */
	protected static List<Map<String, String>> answers(int seqnum, int count) throws InterruptedException {
		idleUntil("the app's answers to request " + seqnum, () -> backEnd.replies(seqnum).size() == count);
		return backEnd.replies(seqnum);
	}

	/** A GPS fix at the place, to the location service the test created. */
	protected static void fixAt(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's configuration as it saved it (files/client.conf). */
	protected static JSONObject clientConf() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(filesDir(), "client.conf").toPath()), StandardCharsets.UTF_8));
	}

	/** The message of an AlertDialog (null for another dialog). */
	protected static String message(Dialog d) {
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}

	protected static File filesDir() {
		return app().getFilesDir();
	}
}
