/*
 * Checks the entries of the main screen's status menu, most of which answer with a dialog whose
 * message menu() returns. Each test logs in first. Some wait for the app's loaded data or start
 * the location service before picking an entry, and tick() advances the screens' timers by one
 * second so the shift-duration title updates.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.dallatra.ape.shift.ShiftStatistics;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The shared status menu on the main screen. */
public class StatusMenuTest extends AppTestBase {

	@Test
	public void internetPingsAndShowsTheServerAndUnsentFiles() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		String state = menu(main, R.id.action_mainactivity_icon_internet);
		// The regex fixes the text and the server name and accepts any number of unsent files.
		assertTrue(state, state.matches("Yhteys palvelimeen server1\\.example\\.\nLähettämättömiä tiedostoja: \\d+"));
	}

	@Test
	public void gpsTellsWhetherThereIsAFix() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		// The location service is built from the intent the app started, so it runs as the app
		// launched it.
		Robolectric.buildService(ApeLocationService.class, shadowOf(app()).getNextStartedService()).create();
		assertEquals(main.getString(R.string.gps_not_ok), menu(main, R.id.action_gps));

		// Without a fix the menu reports not OK; a single location makes it report OK.
		fixAt(60.17, 24.94);
		assertEquals(main.getString(R.string.gps_ok), menu(main, R.id.action_gps));
	}

	@Test
	public void sessionInfoShowsTheLoadedLocations() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		// The session info shows true only once the locations have loaded, hence the wait.
		idleUntil("the locations", () -> AppGlobals.TDS(app()).isLocationsReady());
		String info = menu(main, R.id.action_sessioninfo);
		// The second line must hold a timestamp in yyyy-MM-dd HH:mm:ss form.
		assertTrue(info, info.matches("Alueet ladattu: true\nAluetietokanta: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void manualUpdateRefillsAnEmptiedTable() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		SQLiteDatabase db = AppGlobals.Database(app()).getDatabase();
		int districts = backEnd.table("piirit").size();
		// Waits until the local table matches the back end's district count, so the later wait
		// checks a refill and not the first load.
		idleUntil("the districts of the login", () -> DatabaseUtils.queryNumEntries(db, "piirit") == districts);
		// Emptying the table leaves the manual update as the only way back to the full count.
		db.execSQL("DELETE FROM piirit");
		shadowOf(main).clickMenuItem(R.id.action_manualsqliteupdate);
		idleUntil("the districts again", () -> DatabaseUtils.queryNumEntries(db, "piirit") == districts);
	}

	@Test
	public void versionInfoNamesTheSessionsCar() throws Exception {
		MainActivity main = loggedIn(registeredCompany());
		// The car name in the version info comes from the session set up at login.
		assertEquals("Ohjelmisto: Android/RahtiAPE\nVersio: 245\nAuto: ABC-123", menu(main, R.id.action_versioninfo));
	}

	@Test
	public void guidebookShowsTheSubRegionsGuide() throws Exception {
		// The Sverige sub-region is one that shows the guidebook entry.
		MainActivity main = loggedIn(registeredCompany("YIT.SVERIGE", "Sverige"));
		assertTrue(main.menu.findItem(R.id.action_guidebook).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_guidebook);
		GuidebookActivity guide = startNext(main, GuidebookActivity.class);
		WebView page = (WebView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		// The guide's WebView is the first child of the content view, and it loads the
		// sub-region's page.
		assertEquals("https://portal-one.example/guidebook/sverige.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void shiftDurationCountsFromTheFirstTrip() throws Exception {
		MainActivity main = loggedIn(registeredCompany("SUOMI", "Turku"));
		MenuItem duration = main.menu.findItem(R.id.action_shift_duration);
		// Before any first trip, the title shows a dash.
		tick();
		assertEquals("Vuoron kesto -", duration.getTitle().toString());
		// A first trip 90 minutes ago shows as 1 h 30 min once the next tick updates the title.
		ShiftStatistics.getInstance(app()).getShiftInfo().shiftFirstTripStartTime = new Date(System.currentTimeMillis() - 90 * 60_000L);
		tick();
		assertEquals("Vuoron kesto 1 h 30 min", duration.getTitle().toString());
	}

	/** Picks the menu entry and returns the message of the dialog it shows. */
	private static String menu(MainActivity main, int item) {
		shadowOf(main).clickMenuItem(item);
		// Reads the latest dialog, so this must run right after the click that opens it.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** One second of the screens' timers. */
	private static void tick() {
		// Only the looper's clock moves; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
