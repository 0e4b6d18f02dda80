/*
 * Builds one buffer holding two messages, each ended by an <EOF> marker, and logs each token
 * ApeComm.nextTMCPToken returns until it returns null.
 */
package fi.dallatra.ape.comm.test;

import android.util.Log;

import fi.dallatra.ape.ConfigureLog4J;
import fi.dallatra.ape.comm.ApeComm;

public class ApeCommTests 
{
	// Log tag
	public final String TAG = "TESTS";

	protected void setUp() 
	{
		ConfigureLog4J.configureForUnitTests();		
	}

	public void testReadNextToken()
	{
		StringBuilder testData = new StringBuilder(); 

		testData.append("AREP\nFirst param" + "<EOF>");
		testData.append("BREP\nSecond param" + "<EOF>");

		while(true)
		{
			String s = ApeComm.nextTMCPToken(testData);

			// A null token is the loop's only exit.
			if(s == null) break;

			Log.d(TAG, s);
		}
	}
}
