/*
 * Checks how ArrayList.remove treats Kone objects. remove finds its target through equals, so the
 * logged results show whether a Kone sharing only the ID "1234" counts as equal. All outcomes are
 * only logged; nothing is asserted.
 */
package fi.dallatra.ape.test;

import android.util.Log;

import fi.dallatra.ape.ConfigureLog4J;
import fi.dallatra.ape.pricecalc.Kone;

import java.util.ArrayList;

public class BasicTests {

	static final String TAG = "BasicTests";
	
	protected void setUp() {	
		Log.d(TAG, "--- BasicTests starting ---");
		ConfigureLog4J.configureForUnitTests();
	}
	
	public void testKoneComparable() throws Exception {
		ArrayList<Kone> test = new ArrayList<Kone>();
		test.add(new Kone("1234", "LEVITTÄJÄ") );
		test.add(new Kone("2000", "JYRÄ"));
		test.add(new Kone("3000", "JYRÄ"));
		
		Kone WillExist = new Kone("1234", "LEVITTÄJÄ2");
		Kone NewOne    = new Kone("4022", "TRAKTORI");		
		
		Log.d(TAG, "size: " + test.size());
		
		// WillExist shares only its ID with an element in the list, so the boolean shows whether
		// Kone equality goes by ID. NewOne matches no element by ID or type.
		boolean removed = test.remove(WillExist);
		Log.d(TAG, "Removed kone exist: " + removed);
		removed = test.remove(NewOne);
		Log.d(TAG, "Removed kone new: " + removed);
		
		Log.d(TAG, "size: " + test.size());
		
		test.add(WillExist);
		test.add(NewOne);
		
		// The list started with 3 elements, so this size is 5 minus however many removals
		// succeeded.
		Log.d(TAG, "size: " + test.size());
		
		for (int i = 0; i < test.size(); i++)
			Log.d(TAG, "[" + i + "] " + test.get(i).ID + test.get(i).Type);
		
	}
	
	
}
