package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import fi.dallatra.ape.hourwarranty.HourWarranty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The hour-warranty shift dialog and its carry-over and logout question, in Turku, the
 * sub-region with the Tuntitakuu flag (pricing routine 3: WorkTime0.4 for the seed car's 4
 * axles, WorkTime1, WorkTime2, night supplement Yolisa; sector KY).
 */
public class HourWarrantyTest extends AppTestBase {
	private static final double FRONT = 82.00, COMBINATION = 98.00, NIGHT = 12.00;
	private static final long HOUR = 3600_000L;
	private static final double NINE_AXLE_COMBINATION = 106.00;

	/**
	 * The seed car with a 10-axle combination, and WorkTime2.9 priced apart from WorkTime2.7 (the
	 * price list has no WorkTime2.10). Routine 3 reads neither.
	 */
	@BeforeClass
	public static void startBackEnd() throws Exception {
		backEnd = backEndWithSeed(seed -> seed.replace(";0.2;7;-1;", ";0.2;10;-1;"));
		Path prices = new File(backEnd.dataDir(), "pricelist_1.xml").toPath();
		Files.write(prices, new String(Files.readAllBytes(prices), StandardCharsets.UTF_8)
				.replace("<p id=\"WorkTime2.9\">82.00</p>", "<p id=\"WorkTime2.9\">" + NINE_AXLE_COMBINATION + "</p>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void shiftPartsArePricedAtTheirRatesWhenItEnds() throws Exception {
		MainActivity main = MailboxTest.checkedMainScreen(registeredCompany("SUOMI", "Turku"));
		Dialog shift = startedShift(main, R.id.toggleButton);

		shift.findViewById(R.id.button4).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(23, 59);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.start_time_greater_than_end), ShadowToast.getTextOfLatestToast());

		shift = afterHours(main, shift, 3);
		shift.findViewById(R.id.toggleButton3).performClick();
		shift = afterHours(main, shift, 2);
		shift.findViewById(R.id.toggleButton3).performClick();
		shift = afterHours(main, shift, 1);
		shift.findViewById(R.id.button12).performClick();
		Map<String, String> sent = endedAndSent();

		assertEquals("0", sent.get("shift_end_reason"));
		assertEquals(3 * 3600, Long.parseLong(sent.get("shift_time_0")), 5);
		assertEquals(2 * 3600, Long.parseLong(sent.get("shift_time_2")), 5);
		assertEquals(Long.parseLong(sent.get("shift_time_0")) / 3600.0 * FRONT + Long.parseLong(sent.get("shift_time_2")) / 3600.0 * COMBINATION
				+ Long.parseLong(sent.get("shift_time_night")) / 3600.0 * NIGHT, Double.parseDouble(sent.get("shift_guaranteed")), 0.05);
	}

	@Test
	public void brokenMachineAndRainDayAreToppedUpToEightHours() throws Exception {
		MainActivity main = MailboxTest.checkedMainScreen(registeredCompany("SUOMI", "Turku"));
		startedShift(main, R.id.toggleButton).findViewById(R.id.button20).performClick();
		Map<String, String> brokenMachine = endedAndSent();
		assertEquals("1", brokenMachine.get("shift_end_reason"));
		assertEquals("28800", brokenMachine.get("shift_time_0"));
		assertEquals(8 * FRONT, Double.parseDouble(brokenMachine.get("shift_guaranteed")), 0.05);

		startedShift(main, R.id.toggleButton3).findViewById(R.id.button21).performClick();
		Map<String, String> rainDay = endedAndSent();
		assertEquals("2", rainDay.get("shift_end_reason"));
		assertEquals("28800", rainDay.get("shift_time_2"));
		assertEquals(8 * COMBINATION, Double.parseDouble(rainDay.get("shift_guaranteed")), 0.05);
	}

	@Test
	public void shiftLeftOpenAtLogoutIsClosedAndSentAtTheNextDaysStart() throws Exception {
		MainActivity main = MailboxTest.checkedMainScreen(registeredCompany("SUOMI", "Turku"));
		startedShift(main, R.id.toggleButton).findViewById(R.id.button11).performClick();
		main.logOut(main.findViewById(R.id.logoutButton));
		assertEquals(main.getString(R.string.logout_when_shift_not_finished),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		yes();
		assertTrue(main.isFinishing());

		// the shift as the main screen's timer saved it, then its day gone by before the app starts again
		HourWarranty left = HourWarranty.getInstance();
		left.getShiftStartTime().add(Calendar.DATE, -1);
		left.setShiftEndTime((Calendar) left.getShiftStartTime().clone());
		left.getShiftEndTime().add(Calendar.HOUR_OF_DAY, 2);
		left.setFrontTotalTime(2 * HOUR);
		File saved = new File(filesDir(), "hourwarranty_1001_501.save");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
			out.writeObject(left);
		}
		newProcess();

		int before = backEnd.table("rape_shifts").size();
		loggedIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
		Map<String, String> sent = sentShift(before);
		assertEquals("7200", sent.get("shift_time_0"));
		assertEquals(2 * FRONT + Long.parseLong(sent.get("shift_time_night")) / 3600.0 * NIGHT, Double.parseDouble(sent.get("shift_guaranteed")), 0.005);
		assertFalse(saved.exists());
	}

	/** KULJETUS_POLAR (routine 32) with the hour warranty turned on by the server: a 10-axle combination is priced at WorkTime2.9. */
	@Test
	public void combinationOverNineAxlesIsPricedAtTheNineAxleRate() throws Exception {
		MainActivity main = MailboxTest.checkedMainScreen(registeredCompany("SUOMI", "KULJETUS_POLAR"));
		answers(backEnd.updateRegional("ABC-123", Map.of("Tuntitakuu", "true")), 1);
		startedShift(main, R.id.toggleButton3).findViewById(R.id.button21).performClick();
		Map<String, String> rainDay = endedAndSent();
		assertEquals("28800", rainDay.get("shift_time_2"));
		assertEquals(8 * NINE_AXLE_COMBINATION, Double.parseDouble(rainDay.get("shift_guaranteed")), 0.05);
	}

	/** The main screen's hour-warranty button. */
	private static Dialog openShift(MainActivity main) {
		main.findViewById(R.id.main_hourlyminpay).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The shift began hours earlier than it did (its start, which the timers read, set back): the
	 * dialog, closed and opened again, gives that time to the part in use.
	 */
	private static Dialog afterHours(MainActivity main, Dialog shift, int hours) {
		HourWarranty.getInstance().getShiftStartTime().add(Calendar.HOUR_OF_DAY, -hours);
		shift.findViewById(R.id.button11).performClick();
		return openShift(main);
	}

	/** The hour-warranty dialog with a part chosen, the shift started and the main screen's timer run once. */
	private static Dialog startedShift(MainActivity main, int part) {
		Dialog shift = openShift(main);
		shift.findViewById(part).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shift;
	}

	/** Yes to the end question, OK to the success message: the shift as the stand-in got it. */
	private static Map<String, String> endedAndSent() throws InterruptedException {
		int before = backEnd.table("rape_shifts").size();
		yes();
		yes();
		assertTrue(HourWarranty.getInstance().getShiftStartTime() == null);
		return sentShift(before);
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shift the stand-in got after the given number of earlier ones (rape_shifts). */
	private static Map<String, String> sentShift(int before) throws InterruptedException {
		idleUntil("the shift on the back end", () -> backEnd.table("rape_shifts").size() > before);
		return backEnd.table("rape_shifts").get(before);
	}
}
