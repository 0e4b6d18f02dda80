package fi.dallatra.ape;

import android.database.DatabaseUtils;

import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;

import java.util.List;
import java.util.Map;

import org.junit.After;

/** Job tests in which the back end talks to a running main screen. */
public abstract class ServerRequestTestBase extends AppTestBase {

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

	/** The main screen once its start-up data (master data and price list) is in. */
	protected static MainActivity settledMainScreen() throws InterruptedException {
		MainActivity main = loggedIn(registeredCompany());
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
}
