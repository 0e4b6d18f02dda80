package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** C16 automatic factory wait (FactoryWaitNew), C17 manual factory wait (FactoryWait), C18 empty night-time billing. */
public class FactoryWaitTest extends TripTestBase {

	/** Moves a start time (milliseconds of the clock) that the object's timer reads back by the minutes. */
	private static void startedMinutesAgo(Object timer, String field, int minutes) throws ReflectiveOperationException {
		java.lang.reflect.Field f = timer.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(timer, f.getLong(timer) - minutes * 60000L);
	}

	@Test
	public void manualFactoryWaitIsBilledWhenStopped() throws Exception {
		MainActivity main = mainScreen("SUOMI", "Kuopio");
		FactoryWaitActivity wait = open(main, R.id.main_manualfactorywait, FactoryWaitActivity.class);
		tap(wait, "Aloita");
		assertEquals(wait.getString(R.string.fill_targetdetails),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(wait.findViewById(R.id.factorywait_start).isEnabled());

		pick(wait, R.id.factorywait_tilaavapiiri, 0);
		tap(wait, "Aloita");
		idleUntil("status 3 on the back end", () -> backEnd.table("statuses").stream().anyMatch(s -> "3".equals(s.get("state"))));
		startedMinutesAgo(wait, "waitStartTimestamp", 40);
		tap(wait, "Lopeta");
		assertTrue(wait.isFinishing());
		Map<String, String> travel = travelSent();
		assertEquals(2400, Integer.parseInt(travel.get("travels_wait_time")), 5);
		assertEquals(wait.getString(R.string.factory_wait), travel.get("travels_comment"));
		assertEquals("1", travel.get("travels_tyonumerot_id"));
		idleUntil("the wait's cargobook acknowledged", () -> newRowsNow("cargobooks").stream().anyMatch(c -> "2".equals(c.get("state"))));
	}
}
