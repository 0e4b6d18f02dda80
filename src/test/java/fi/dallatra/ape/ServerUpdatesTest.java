/*
 * Checks two commands pushed by the server to a settled main screen: reloading the price list, and
 * prompting for an app update that opens its download address when accepted.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import fi.dallatra.ape.pricecalc.PriceList;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The price list at start and on the server's ReloadPricelist, the server-pushed update prompt. */
public class ServerUpdatesTest extends AppTestBase {

	@Test
	public void reloadPricelistActivatesANewPriceList() throws Exception {
		settledMainScreen();
		PriceList atStart = priceList();
		assertEquals("1", atStart.PricelistId());

		Map<String, String> reply = answers(backEnd.reloadPricelist("ABC-123"), 1).get(0);
		assertEquals("Pricelist loaded", reply.get("message"));
		// The reload brings back the same list id, so the wait compares object identity: a
		// different PriceList instance shows a new one was activated.
		idleUntil("the reloaded price list", () -> priceList() != atStart);
		assertEquals("1", priceList().PricelistId());
	}

	@Test
	public void appVersionUpdateOpensTheUrlWhenAccepted() throws Exception {
		MainActivity main = settledMainScreen();
		backEnd.appVersionUpdate("ABC-123", 250, "https://downloads.example/rahtiape-250.apk");

		// Both the dialog type and its title are checked, because another AlertDialog may be the
		// latest when the wait starts.
		idleUntil("the update prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& main.getString(R.string.dlg_app_update_title).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dlg_app_update_brief, "250"), shadowOf(prompt).getMessage().toString());
		// The positive button must start a view intent for the given address; the looper is idled
		// so that start is recorded.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://downloads.example/rahtiape-250.apk", view.getDataString());
	}
}
