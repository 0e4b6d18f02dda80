/*
 * Seeds the back end with a car that has two presets, registers the car and logs in, then checks
 * that login shows a list dialog of those presets. Picking the second preset must store its id and
 * price-calc type before the main screen starts. startBackEnd replaces the base class's backEnd
 * before any test registers, so the seed change must be in place then.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A car with several contracts (presets) makes the driver choose one before the main screen. */
public class ContractChoiceTest extends AppTestBase {

	@BeforeClass
	public static void startBackEnd() throws Exception {
		// The two presets differ in presetId (7 and 8) and priceCalcType (0 and 1), so the chosen
		// entry can be told apart afterwards.
		String presets = "[{\"presetId\":7,\"presetName\":\"Urakka\",\"priceCalcType\":0,\"pricelistId\":1,\"billingCompanyId\":1},"
				+ "{\"presetId\":8,\"presetName\":\"Tuntityo\",\"priceCalcType\":1,\"pricelistId\":1,\"billingCompanyId\":1}]";
		// The seed's car row carries an empty preset array between fixed neighbouring fields, and
		// the replacement puts the two presets there. If the pattern no longer matches, the seed
		// is left unchanged.
		backEnd = backEndWithSeed(seed -> seed.replace(";-1;1;[];1;", ";-1;1;" + presets + ";1;"));
	}

	@Test
	public void severalPresetsShowTheContractChoice() throws Exception {
		LoginActivity login = registeredCompany();
		registerCar(login, "ABC-123", "1234");
		// Kept so the wait below can tell a new dialog from the registration's one.
		Dialog carRegistered = ShadowDialog.getLatestDialog();
		logIn(login, "1001", "4321");

		// Both checks are needed: the latest dialog must be a new one, and it must hold the
		// selection list.
		idleUntil("the contract choice", () -> ShadowDialog.getLatestDialog() != carRegistered
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview_select_lv) != null);
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView presets = choice.findViewById(R.id.dialog_listview_select_lv);
		assertEquals(2, presets.getAdapter().getCount());
		// Position 1 is the second preset, id 8 with priceCalcType 1, which the asserts below
		// expect.
		shadowOf(presets).performItemClick(1);
		choice.findViewById(R.id.dialog_select_ok).performClick();

		assertEquals(8, AppGlobals.appPrefs(app()).getInt("selectedCarPreset", -1));
		assertEquals(1, AppGlobals.Conf.getInt("contractPriceCalcType"));
		assertTrue(shadowOf(login).getNextStartedActivity().getComponent().getClassName().endsWith(".MainActivity"));
	}
}
