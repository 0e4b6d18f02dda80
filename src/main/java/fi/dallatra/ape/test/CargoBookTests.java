/*
 * Logs two manual IDs that CargoBook.generateManualId builds from the same number, once with the
 * second flag off and once with it on, so they can be compared by eye.
 */
package fi.dallatra.ape.test;

import android.util.Log;

import fi.dallatra.ape.ConfigureLog4J;
import fi.dallatra.ape.pricecalc.CargoBook;

public class CargoBookTests {
	
	static final String TAG = "CargoBookTests";
	
	protected void setUp() {
		Log.d("TEST", "--- CargoBookTests starting ---");
		ConfigureLog4J.configureForUnitTests();
	}	

	public CargoBookTests() {
		super();
	}
	
	public void testGenerateId() {
		Log.d(TAG, "*** testGenerateId ***");
		Log.d(TAG, "idM: " + CargoBook.generateManualId(17, false, false));
		Log.d(TAG, "idS: " + CargoBook.generateManualId(17, true, false));
	}

	public void testCargoBookManager() {
	}

}
