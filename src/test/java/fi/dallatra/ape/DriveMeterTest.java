package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.util.ApeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Night time on the trip meter: with denmarkNightTimeHoliday a Danish holiday counts as night. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveMeterTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@After
	public void dropNightKeys() {
		for (String key : new String[] {"nightTimeStart", "nightTimeEnd", "denmarkNightTimeHoliday"})
			RegionalManager.getInstance(app()).getSubRegionJSON().remove(key);
	}

	/** A minute on the meter on the given day; the seconds counted as night. */
	private static float nightSecondsOn(String day) {
		// Calendar reads the real clock; the holiday check reads the date through the app's shared
		// sqlDateFormat, so for the test its pattern is the given day as a literal.
		ApeFormat.sqlDateFormat().applyPattern("'" + day + "'");
		try {
			DriveMeter meter = new DriveMeter(new CargoBook(false, false), "");
			meter.setTransportInfo(new TransportInfo());
			meter.addTimeDelta(60, app());
			return meter.getTransportInfo().nightTime;
		} finally {
			ApeFormat.sqlDateFormat().applyPattern("yyyy-MM-dd");
		}
	}

	@Test
	public void danishHolidayCountsAsNight() throws Exception {
		RegionalManager regional = RegionalManager.getInstance(app());
		regional.setRegion("dk", 26);
		// The server's updateRegional values; an hour window that never applies.
		regional.putValue("nightTimeStart", 24);
		regional.putValue("nightTimeEnd", 0);
		regional.putValue("denmarkNightTimeHoliday", true);

		assertEquals(0f, nightSecondsOn("2026-04-01"), 0);
		assertEquals(60f, nightSecondsOn("2026-04-02"), 0);	// Maundy Thursday
		assertEquals(60f, nightSecondsOn("2023-05-05"), 0);	// Great Prayer Day, kept until 2023
		assertEquals(0f, nightSecondsOn("2024-04-26"), 0);
	}
}
