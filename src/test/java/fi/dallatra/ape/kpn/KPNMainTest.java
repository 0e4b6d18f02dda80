/*
 * Drives the KPN main screen after kpnMain logs in, and checks the results in three places: the
 * local tables and the price calculator, the app's config, and the tables the test back end
 * receives. Each test starts from a fresh main screen. Waits go through idleUntil, so work that
 * finishes on later looper turns is still seen.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The KPN main screen, bulletins, logout with the shift info. */
public class KPNMainTest extends KPNTestBase {

	@Test
	public void mainScreenReceivesMasterDataAndPriceList() throws Exception {
		kpnMain();
		// The price list loads after the screen has started, so the test polls until priceListId
		// stops giving null.
		idleUntil("the price list", () -> priceListId() != null);
		assertEquals("1", priceListId());
		// These are the row counts of the local copies of the master data: one customer and three
		// products.
		assertEquals(1, rows("kpn_omatAsiakkaat"));
		assertEquals(3, rows("kpn_omatTuotteet"));
	}

	/**
	 * Any exception while the calculator or its list is not ready becomes null, and the poll reads
	 * null as not loaded yet.
	 */
	private static String priceListId() {
		try {
			return PriceCalculator.getInstance().PriceList().PricelistId();
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void tdsToggleSendsReadyAndBreak() throws Exception {
		KPNMainActivity main = kpnMain();
		main.findViewById(R.id.main_accepttds).performClick();
		// The second click toggles back, so the statuses table must end with "1" and then "6", in
		// that order.
		main.findViewById(R.id.main_accepttds).performClick();
		awaitStates("1", "6");
	}

	@Test
	public void chauffeurSettingsRefuseABadDiscount() throws Exception {
		KPNMainActivity main = kpnMain();
		shadowOf(main).clickMenuItem(R.id.action_chauffeursettings);
		Dialog settings = ShadowDialog.getLatestDialog();
		View form = settings.getWindow().getDecorView();
		type(form, R.id.chauffeur_cname, "Kuljetus Oy");
		type(form, R.id.chauffeur_discount, "5%");
		settings.findViewById(R.id.chauffeur_okBtn).performClick();

		// The "5%" entry is refused: the dialog stays up, the format toast shows, and the company
		// name still holds "-", so nothing from the form was stored.
		assertTrue(settings.isShowing());
		assertEquals(main.getString(R.string.discount_percent_wrong_format_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("-", AppGlobals.Conf.optString("cCompanyName"));

		// Digits alone pass: the discount is stored as the int 5, and the company name reaches the
		// saved client config.
		type(form, R.id.chauffeur_discount, "5");
		settings.findViewById(R.id.chauffeur_okBtn).performClick();
		assertFalse(settings.isShowing());
		assertEquals(5, AppGlobals.Conf.getInt("meterDiscount"));
		String saved = clientConf().toString();
		assertTrue(saved, saved.contains("Kuljetus Oy"));
	}

	@Test
	public void bulletinsAreListed() throws Exception {
		KPNMainActivity main = kpnMain();
		main.launchBulletins(null);
		BulletinsActivity bulletins = startNext(main, BulletinsActivity.class);

		ListView list = bulletins.findViewById(R.id.bulletins_listview);
		// The rows come in after the screen opens. getView with a null convertView inflates the
		// first row so that its texts can be read.
		idleUntil("the company bulletin", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Tervetuloa", text(row, R.id.bulletins_heading));
		assertEquals("Muistakaa kalustotarkastus joka aamu.", text(row, R.id.bulletins_message));
	}

	@Test
	public void logoutEndingTheShiftSendsTheShiftInfo() throws Exception {
		KPNMainActivity main = kpnMain();
		main.logOut(null);
		// This confirms ending the shift in the dialog that logOut shows.
		answer(DialogInterface.BUTTON_POSITIVE);

		idleUntil("the shift info sent", main::isFinishing);
		// The screen finishes only after sending. After that no unsent files remain, and exactly
		// one apeShift row exists, for driver 11 and car 501.
		assertEquals(0, AppGlobals.Comm(app()).getNumberOfUnsentFiles());
		List<Map<String, String>> shifts = backEnd.table("apeShift");
		assertEquals(1, shifts.size());
		assertEquals("11", shifts.get(0).get("driver_id"));
		assertEquals("501", shifts.get(0).get("car_id"));
	}
}
