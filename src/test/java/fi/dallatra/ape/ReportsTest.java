/*
 * Checks the reports dialog and the driven-travels screen against three travels seeded into the
 * back end before the class runs. Today's two rows add up to the totals the dialog and the travels
 * screen must show, and yesterday's row is what the previous-date button must bring up. The
 * correction test opens the info dialog of the first listed travel, sends a changed distance and
 * reads the request back through travelSent.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.shift.ShiftStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reports dialog (day and shift report), driven travels and their correction requests. */
public class ReportsTest extends TripTestBase {

	/** Two loads today and one yesterday for the driver (short id 11). */
	@BeforeClass
	public static void startBackEnd() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Dates come from the clock at class start, so the seeded rows fall on today and
		// yesterday; yesterday is 86400000 ms, 24 hours, earlier.
		String today = day.format(new Date()), yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
		// Every row carries this same price-parameter JSON.
		String params = "{\"te\":{\"lastStopKilometers\":0}}";
		// The travels table is appended to the base seed as a CSV block between the BEG_CSV_TABLE
		// and END_CSV_TABLE lines: a header line, then one line per travel.
		backEnd = backEndWithSeed(seed -> seed + "BEG_CSV_TABLE:rape_travels\n"
				+ "travels_id;travels_drivers_id;travels_start_time;travels_stop_time;travels_travel_type;travels_dropped_mass_f;"
				+ "travels_dropped_mass_r;travels_trip_distance;travels_trip_time;travels_mass_price;travels_tyonumerot_id;travels_priceparams_serial\n"
				+ "1;11;" + today + " 07:00:00;" + today + " 08:00:00;1;12000;8000;25000;3600;120.50;1;" + params + "\n"
				+ "2;11;" + today + " 09:00:00;" + today + " 09:30:00;1;10000;0;15000;1800;80.00;1;" + params + "\n"
				+ "3;11;" + yesterday + " 09:00:00;" + yesterday + " 10:00:00;1;9000;0;5000;3600;50.00;1;" + params + "\n"
				+ "END_CSV_TABLE:rape_travels\n");
	}

	private static Dialog reports(MainActivity main) {
		// The dialog is opened by tapping the text Raportit on the main screen and taken as the
		// latest dialog shown.
		tap(main, "Raportit");
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String shown(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void reportsShowTheDayFromTheBackEndAndTheShift() throws Exception {
		Dialog reports = reports(mainScreen(registeredCompany()));
		reports.findViewById(R.id.accountviewer_getdayreport).performClick();
		// The day report is filled in asynchronously, so the test waits until Hinta appears in it.
		idleUntil("the day report", () -> shown(reports, R.id.accountviewer_tv_output).contains("Hinta"));
		String day = shown(reports, R.id.accountviewer_tv_output);
		// Totals of today's two rows: 12000+8000+10000 kg give Tonnit 30.00, 25000+15000 m give
		// Kilometrit 40.00, and 120.50+80.00 give 200.50 €; yesterday's row is left out.
		for (String line : new String[] { "Kuormia +2", "Tonnit +30.00", "Kilometrit +40.00", "Hinta +200.50 €" })
			assertTrue(day, day.matches("(?s).*\\n" + line + "\\n.*"));

		reports.findViewById(R.id.accountviewer_shiftreport).performClick();
		Date start = ShiftStatistics.getInstance(app()).getShiftInfo().shiftStartTime;
		// The shift report begins with the start time from ShiftStatistics in dd.MM HH:mm form.
		assertTrue(shown(reports, R.id.accountviewer_tv_output).startsWith(
				"Vuoro alkoi: " + new SimpleDateFormat("dd.MM HH:mm").format(start) + "\nNyt: "));
	}

	/** Waits for the day's totals (set after the list). */
	private static void dayShown(TravelsActivity travels, String distance, int count) throws InterruptedException {
		// The wait is on the distance total, not the list, because the totals are set after the
		// list; once the total matches, the row count is checked.
		idleUntil(distance, () -> shown(travels, R.id.travels_total_distance).equals(distance));
		assertEquals(count, ((ListView) travels.findViewById(R.id.travels_listview)).getAdapter().getCount());
	}

	@Test
	public void travelsOfADayAndACorrectionRequest() throws Exception {
		MainActivity main = mainScreen(registeredCompany());
		reports(main).findViewById(R.id.accountviewer_travels_button).performClick();
		TravelsActivity travels = startNext(main, TravelsActivity.class);
		dayShown(travels, "40.0 km", 2);
		assertEquals("30.00 t\n0 x kone", shown(travels, R.id.travels_total_dropped));
		assertEquals("200.50 €", shown(travels, R.id.travels_total_price));
		travels.findViewById(R.id.travels_prev_date).performClick();
		// Yesterday holds only travel 3: 5000 m shows as 5.0 km in a single row.
		dayShown(travels, "5.0 km", 1);
		travels.findViewById(R.id.travels_next_date).performClick();
		dayShown(travels, "40.0 km", 2);

		ListView list = travels.findViewById(R.id.travels_listview);
		// The list view needs a layout pass before it has child views, so getChildAt(0) is the
		// first travel row.
		layOut(list);
		list.getChildAt(0).findViewById(R.id.travel_item_info_button).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.travel_info_send_button).performClick();
		// Sending with no correction ticked is refused with the one_checked toast.
		assertEquals(travels.getString(R.string.one_checked), ShadowToast.getTextOfLatestToast());
		((CheckBox) info.findViewById(R.id.travel_info_distance_cb)).setChecked(true);
		((EditText) info.findViewById(R.id.travel_info_distance_edit)).setText("27.5");
		((EditText) info.findViewById(R.id.travel_info_manual_edit)).setText("Kierto tietyon takia");
		info.findViewById(R.id.travel_info_send_button).performClick();
		// The answer arrives asynchronously as an AlertDialog.
		idleUntil("the answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(travels.getString(R.string.info_updated),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Map<String, String> corrected = travelSent();
		// The first listed row is travel 1, the 07:00 load; the corrected 27.5 km goes out as
		// 27500 and also appears in the price parameters.
		assertEquals("1", corrected.get("originalId"));
		assertEquals("27500", corrected.get("travels_trip_distance"));
		assertTrue(corrected.get("travels_priceparams_serial"), corrected.get("travels_priceparams_serial").contains("\"Distance\":27.5"));
	}
}
