/*
 * Feeds DatabaseHandler.importCSV a two-table CSV and queries the resulting SQLite tables. Each
 * table lies between BEG_CSV_TABLE and END_CSV_TABLE markers and starts with a header line. The
 * Vantaa row has four fields against three headers and must be missing, while the other rows
 * arrive.
 */
package fi.dallatra.ape.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import fi.dallatra.ape.DatabaseHandler;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The master-data import: a CSV of two tables goes through DatabaseHandler.importCSV and
 * Csv2Sql into the app's SQLite database, and a row whose column count is wrong is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvImportTest {

	@Test
	public void importsBothTablesAndSkipsTheMalformedRow() throws Exception {
		// A new handler on the Robolectric application opens the app's database for the import.
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.importCSV(new StringReader("BEG_CSV_TABLE:piirit\n"
				+ "piirinumero;piirinimi;tapahtumakoodi\n"
				+ "8512;Espoo;I\n"
				+ "8600;Vantaa;I;extra\n"
				+ "8700;Tampere;I\n"
				+ "END_CSV_TABLE:piirit\n"
				+ "BEG_CSV_TABLE:vehicleTypes\n"
				+ "id;name;preset_id;vehicle_type\n"
				+ "3;Nuppi;P1;0\n"
				+ "END_CSV_TABLE:vehicleTypes\n"));

		Cursor c = db.getDatabase().rawQuery(
				"SELECT piirinumero, piirinimi FROM piirit ORDER BY piirinumero", null);
		// Three data rows minus the malformed one leaves two.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Ordering by piirinumero puts 8512 before 8700, with Vantaa's 8600 absent between them.
		assertEquals("8512 Espoo", c.getInt(0) + " " + c.getString(1));
		c.moveToNext();
		assertEquals("8700 Tampere", c.getInt(0) + " " + c.getString(1));
		c.close();

		// The second table still imports after the first had a bad row.
		c = db.getDatabase().rawQuery("SELECT name FROM vehicleTypes WHERE id = ?", new String[] {"3"});
		c.moveToFirst();
		assertEquals("Nuppi", c.getString(0));
		c.close();
	}
}
