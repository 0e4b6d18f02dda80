package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** C1 a weighing offered by the back end, accepted or rejected; C2 the open cargobooks of the menu. */
public class CargobookOfferTest extends TripTestBase {

	@Test
	public void acceptedOfferIsAcknowledgedAndDrivenInTheMeter() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		String id = offer(Map.of("nettopainon", "10000", "nettopainop", "12000"));
		assertEquals("1001 Paallystys Keskuskatu", ((TextView) dialog().findViewById(R.id.cargobookaccept_tyonumero)).getText().toString());

		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		MeterActivity meter = next(main, MeterActivity.class);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
		assertTrue(AppGlobals.appPrefs(app()).getStringSet("handled_cargobooks", null).contains(id));
		assertEquals("22t", ((TextView) meter.findViewById(R.id.meter_tonnesign)).getText().toString());
	}

	@Test
	public void rejectedOfferIsAcknowledgedMinusTwo() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		String id = offer(Map.of());

		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		idleUntil("Ack -2", () -> "-2".equals(state(id)));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void openCargobookOfTheMenuIsOffered() throws Exception {
		LoginActivity login = registeredCompany();
		String id = backEnd.pushCargobook(CAR, Map.of("nettopainon", "9000")).get("vaakakirjat_pats_id");
		MainActivity main = mainScreen(login);

		shadowOf(main).clickMenuItem(R.id.action_cargobook_list);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview_select_lv);
		idleUntil("the open cargobooks", () -> list.getAdapter() != null);
		int row = 0;
		while (!((JSONObject) list.getAdapter().getItem(row)).optString("vaakakirjat_pats_id").equals(id))
			row++;
		shadowOf(list).performItemClick(row);

		idleUntil("the offer", () -> dialog() != null && dialog().findViewById(R.id.cargobookaccept_frontmass) != null);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		idleUntil("Ack 1", () -> "1".equals(state(id)));
		next(main, MeterActivity.class);
	}
}
