package fi.dallatra.ape;

import android.database.DatabaseUtils;

import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;

import java.util.List;
import java.util.Map;

/** Job tests in which the back end sends requests to the main screen and reads the app's answers. */
public abstract class ServerRequestTestBase extends AppTestBase {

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
