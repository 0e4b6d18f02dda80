/*
 * Sends configuration commands through the test back end to a running app and checks both the
 * answers and what the app stores. answers(command, n) collects n answer rows whose message and
 * result fields are compared. clientConf reads the stored client.conf as JSON, and RegionalManager
 * gives the sub-region settings.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The server changes and reads the app's configuration (client.conf) and its sub-region settings. */
public class RemoteConfigTest extends AppTestBase {

	@Test
	public void confKeysAreSavedToClientConfAndReadBack() throws Exception {
		settledMainScreen();
		Map<String, String> items = new LinkedHashMap<>();
		items.put("kalustoQuery", "false");
		items.put("tmcpName", "Testipalvelin");
		// The string "false" is stored as a JSON boolean, while logoutKm below stays the string
		// "25".
		assertEquals("New conf saved", answers(backEnd.chConf("ABC-123", items), 1).get(0).get("message"));
		JSONObject conf = clientConf();
		assertEquals(Boolean.FALSE, conf.get("kalustoQuery"));
		assertEquals("Testipalvelin", conf.get("tmcpName"));

		assertEquals("OK logoutKm = 25", answers(backEnd.chconfSet("ABC-123", "logoutKm", "25"), 1).get(0).get("message"));
		assertEquals("25", clientConf().get("logoutKm"));
		// getConf returns one key's value as the message; chconfGet returns the whole
		// configuration as JSON text in it.
		assertEquals("Testipalvelin", answers(backEnd.getConf("ABC-123", "tmcpName"), 1).get(0).get("message"));
		assertEquals("25", new JSONObject(answers(backEnd.chconfGet("ABC-123"), 1).get(0).get("message")).get("logoutKm"));
	}

	@Test
	public void subRegionKeysAndRegionIdChangeTheRegionButAnUnknownIdIsRefused() throws Exception {
		settledMainScreen();
		Map<String, String> items = new LinkedHashMap<>();
		items.put("FactoryWaitPnuppi", "30");
		items.put("nightTimeStart", "22");
		// Two items give two answers, one per key, in the order they were put in the
		// LinkedHashMap.
		List<Map<String, String>> set = answers(backEnd.updateRegional("ABC-123", items), 2);
		assertEquals("nightTimeStart set to 22", set.get(1).get("message"));
		assertEquals("30", RegionalManager.getInstance(app()).getSubRegionJSON().get("FactoryWaitPnuppi"));

		// Region id 1 both sets contractPriceCalcType in client.conf and loads the sub-region
		// whose comment is SJK.
		assertEquals("Region set to 1 SJK", answers(backEnd.updateRegionID("ABC-123", 1), 1).get(0).get("message"));
		assertEquals(1, clientConf().getInt("contractPriceCalcType"));
		assertEquals("SJK", RegionalManager.getInstance(app()).getSubRegionJSON().get("comment"));

		// The unknown id 99 is answered with FAIL and leaves contractPriceCalcType at 1.
		assertEquals("FAIL", answers(backEnd.updateRegionID("ABC-123", 99), 1).get(0).get("result"));
		assertEquals(1, clientConf().getInt("contractPriceCalcType"));
	}

	/** Sub-region keys on lines of their own, as an XML writer lays them out: each is set and acknowledged once, and the link stays up. */
	@Test
	public void subRegionKeysOnSeparateLinesAreEachSetOnce() throws Exception {
		settledMainScreen();
		int logins = backEnd.table("logins").size();
		String params = "\n  <confItem key=\"FactoryWaitPnuppi\" value=\"30\"/>\n  <confItem key=\"nightTimeStart\" value=\"22\"/>\n";
		// The item text is passed raw, with newlines and indentation around each element, together
		// with the count 2.
		List<Map<String, String>> set = answers(backEnd.updateRegional("ABC-123", params, 2), 2);
		assertEquals("FactoryWaitPnuppi set to 30", set.get(0).get("message"));
		assertEquals("nightTimeStart set to 22", set.get(1).get("message"));
		assertEquals("22", RegionalManager.getInstance(app()).getSubRegionJSON().get("nightTimeStart"));

		// a later request on the same link is answered, with no new login in between
		assertEquals("OK", answers(backEnd.getConf("ABC-123", "region"), 1).get(0).get("result"));
		// An unchanged login count shows the request was answered on the existing link.
		assertEquals(logins, backEnd.table("logins").size());
	}

}
