package fi.dallatra.ape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

import stub.backend.BackEnd;

/**
 * The app's job tests run its own classes under Robolectric against the back-end stand-in, which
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

	@AfterClass
	public static void stopBackEnd() {
		backEnd.stop();
	}

	@Before
	public void newProcess() {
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

	protected static File filesDir() {
		return app().getFilesDir();
	}
}
