/*
 * Seeds the back end with two shifts and two trips of driver 11, from two and three days back. It
 * then opens the reports screen from the main screen and reads the shift and drive reports built
 * from that data.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import fi.dallatra.ape.R;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shift and drive reports of the last week, from the portal. */
public class KPNReportsTest extends KPNTestBase {

	@BeforeClass
	public static void startBackEnd() throws Exception {
		// Dates counted back from today keep both days inside the last week, whenever the test
		// runs.
		String day2 = LocalDate.now().minusDays(2).toString(), day3 = LocalDate.now().minusDays(3).toString();
		backEnd = backEndWithSeed(seed -> seed
				+ "BEG_CSV_TABLE:apeShift\nshift_start_time;shift_end_time;car_id;driver_id;shift_break_time;shift_wait_time\n"
				+ day3 + " 07:00:00;" + day3 + " 15:30:00;501;11;30;10\n" + day2 + " 06:00:00;" + day2 + " 14:00:00;501;11;20;20\n"
				+ "END_CSV_TABLE:apeShift\n"
				+ "BEG_CSV_TABLE:rape_travels\ntravels_drivers_id;travels_start_time;travels_trip_distance;travels_dropped_mass_f;"
				+ "travels_dropped_mass_r;travels_mass_type;travels_work_time;travels_wait_time;travels_trip_time\n"
				+ "11;" + day3 + " 08:00:00;12000;10;0;tn;600;300;1200\n11;" + day2 + " 09:00:00;8000;5;0;tn;600;0;900\n"
				+ "END_CSV_TABLE:rape_travels\n");
	}

	@Test
	public void shiftAndDriveReportsShowTheWeek() throws Exception {
		KPNMainActivity main = kpnMain();
		main.OnReportsClick(null);
		KPNReportsActivity reports = startNext(main, KPNReportsActivity.class);
		ViewGroup rows = reports.findViewById(R.id.kpn_shiftreports_area);

		reports.showShiftReport(null);
		// The area holds three children once both shifts are in. Child 1 is the shift of three
		// days back, 07:00 to 15:30, which gives 08:30:00.
		idleUntil("the past shifts", () -> rows.getChildCount() == 3);
		assertEquals("08:30:00", text(rows.getChildAt(1), R.id.kpn_shiftreports_row_duration));
		// The wait-time total adds the shifts' 10 and 20 to make 30, shown as 00:30:00.
		assertEquals("00:30:00", text(reports.getWindow().getDecorView(), R.id.kpn_shiftreports_row_waittime_total));

		reports.showDriveReport(null);
		ViewGroup driveRows = reports.findViewById(R.id.kpn_drivereport_area);
		// One row sums both trips: 12000 and 8000 make 20.00 km, and the front masses 10 and 5
		// make 15.00 tn, since both rear masses are 0.
		idleUntil("the drive report", () -> driveRows.getChildCount() == 1);
		assertTrue(driveRows.isShown());
		View drive = driveRows.getChildAt(0);
		assertEquals("2", text(drive, R.id.kpn_drivereport_row_tripcount));
		assertEquals("20.00 km", text(drive, R.id.kpn_drivereport_row_distance));
		assertEquals("15.00 tn", text(drive, R.id.kpn_drivereport_row_mass));
	}
}
