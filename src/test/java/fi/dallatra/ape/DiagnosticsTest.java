/*
 * Exercises the app's logging and the server-driven diagnostics. A logged-in session and a worker
 * thread's uncaught exception must both reach the log file, while the exception still reaches the
 * previous default handler. The back end's file commands write, list, read and delete the app's
 * files, and the car info request returns a device report. Each test first clears log4j's
 * configured flag so the log goes to this run's data directory. The server tests start from
 * settledMainScreen with the car ABC-123.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Local logging, the server's remote file access, the remote device report. */
public class DiagnosticsTest extends AppTestBase {

	/** A new process configures log4j again, into its own data dir. */
	@Before
	public void logNotYetConfigured() throws ReflectiveOperationException {
		// The flag is private and static. If an earlier test left it true, the logger would keep
		// writing to its old file.
		Field configured = ConfigureLog4J.class.getDeclaredField("alreadyConfigured");
		configured.setAccessible(true);
		configured.set(null, false);
	}

	@Test
	public void sessionIsLoggedAndUncaughtExceptionsReachThePlatform() throws Exception {
		List<Throwable> platform = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Records what reaches the default handler. The handler is set before login initializes
		// the app, so for the count below to be 1 the app's own handler has to pass the exception
		// on to this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platform.add(e));
		try {
			loggedIn(registeredCompany()); // the registration initializes the app a second time
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("test fault");
			}, "test-worker");
			worker.start();
			worker.join();
		} finally {
			// Restored in finally, so a failing step does not leave the recorder installed for
			// later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		assertEquals(1, platform.size());
		assertEquals("test fault", platform.get(0).getMessage());
		// The log must hold both the login line and the handler's line, which names the thread
		// given at creation.
		String log = read(new File(AppGlobals.LogFileRoot, "ape.log"));
		assertTrue(log.contains("Auth O.K."));
		assertTrue(log.contains("UNHANDLED EXCEPTION @ thread test-worker"));
		// the backup stays in the app's own folder, out of the shared storage that other apps read
		assertTrue(read(new File(app().getExternalFilesDir(null), "ape.db3")).startsWith("SQLite format 3"));
		// The same file name must not appear in the shared external storage root.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ape.db3").exists());
	}

	@Test
	public void serverWritesListsReadsAndDeletesTheAppsFiles() throws Exception {
		settledMainScreen();
		// answers(..., 1) takes one reply. "rivi 1" is six bytes, which is the size the ls line
		// below shows for notes.txt.
		assertEquals("created notes.txt", answers(backEnd.writeFile("ABC-123", "notes.txt", "rivi 1"), 1).get(0).get("message"));
		assertTrue(answers(backEnd.fileGet("ABC-123", "ls"), 1).get(0).get("message").contains("\nnotes.txt 6 "));
		assertEquals("rivi 1", answers(backEnd.fileGet("ABC-123", "notes.txt"), 1).get(0).get("message"));
		assertTrue(answers(backEnd.getFile("ABC-123", "ape.log"), 1).get(0).get("message").contains("Auth O.K."));

		File notes = new File(filesDir(), "notes.txt");
		// The delete is given the absolute path, and the reply echoes that path after "rm ".
		assertEquals("rm " + notes, answers(backEnd.deleteFile("ABC-123", notes.getPath()), 1).get(0).get("message"));
		assertFalse(notes.exists());
	}

	@Test
	public void deletingOutsideTheDataDirIsRefused() throws Exception {
		settledMainScreen();
		// A temp file lies outside the app's data dir, so the deletion is refused and the file is
		// still there for the test to remove.
		File outside = File.createTempFile("outside", ".txt");
		Map<String, String> answer = answers(backEnd.deleteFile("ABC-123", outside.getPath()), 1).get(0);
		assertEquals("ERROR", answer.get("result"));
		assertTrue(outside.delete());
	}

	@Test
	public void carInfoReportsTheDeviceAndTheSubRegion() throws Exception {
		settledMainScreen();
		String report = answers(backEnd.getCarInfo("ABC-123"), 1).get(0).get("message");
		// The report must begin with the sub-region line and then the price list line. Passing the
		// report as the assert message shows it whole on failure.
		assertTrue(report, report.startsWith("Osasto: Uusimaa\nHinnasto: " + priceList().DescriptionField() + "\n"));
		assertTrue(report, report.contains("\nVersio: " + ProductInfo.getApeVersion(app()) + "\n"));
		assertTrue(report, report.contains("\nGPS päällä: "));
		assertTrue(report, report.contains("\nAlueasetukset:\nid: 0\ncomment: Uusimaa\ncontractTimingModel: POT\n"));
	}

	private static String read(File file) throws Exception {
		// ISO_8859_1 maps every byte to one char, so binary content such as the database header
		// reads without decoding errors.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}
}
