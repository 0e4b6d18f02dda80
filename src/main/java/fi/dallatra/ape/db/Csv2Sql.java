package fi.dallatra.ape.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * CSV files can be injected to android sqlite database. Receive CSV in stream (reader) and 
 * give database. Method uses transactions during table updates. CSV must contain
 * tablename in specific format. Tables can be mixed to single CSV.
 * 
 */
public class Csv2Sql
{
	// Column delimiter
	final String DELIMITER = ";";


	// 	These instance variables are available till reading of single CSV ends
	private int linesRead;
	/**
	 * Counts rows across all tables of one insertCsv call; reset at its start.
	 */
	private int totalRowsInserted;

	private SQLiteDatabase db = null;
	private Logger log;

	// Indicates that input file contains at least one error
	private boolean haveErrors;

	private int affectedRows;

	// Results
	public int getTotalRowsInserted() 
	{
		return totalRowsInserted;
	}

	/**
	 * Quotes a table or column name as an SQLite identifier.
	 */
	private static String quoteIdentifier(String name)
	{
		// Trims, then doubles embedded quotes, e.g. ` a"b ` becomes `"a""b"`.
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}

	/**
	 * Reads CSV and calls appropriate parsers (mode). 
	 * @throws IOException 
	 */
	public void insertCsv(Reader reader, SQLiteDatabase db) throws IOException
	{
		// Initialize
		log = Logger.getLogger("Csv2Sql");
		BufferedReader in = new BufferedReader(reader);
		String line = null;
		linesRead = 0;
		haveErrors = false;
		totalRowsInserted = 0;
		this.db = db;

		while ((line = in.readLine()) != null)
		{
			// Logged before the increment, so this number is zero-based.
			log.debug(linesRead + ":" + line);

			// Next line please ->
			linesRead++;

			// Table element start ?
			if(line.startsWith("BEG_CSV_TABLE:"))
			{
				// 14 is the length of "BEG_CSV_TABLE:"; the rest of the line is the table name.
				String tableName = line.substring(14);
				ProcessTableElement(in, tableName);
				continue;
			}
		}

		// exit
		return;
	}

	/**
	 * Is called to parse single table contents.
	 * The "current line" = csv line where BEG_CSV_TABLE keyword was found.
	 * Parse loops - when next line contains END_CSV_TABLE handler exits 
	 * and parsers returns to global mode (-> insertCSV) 
	 * @param in
	 * @param tableName
	 */
	private void ProcessTableElement(BufferedReader in, String tableName) 
	{
		// Failures are logged and flagged in haveErrors, never thrown to the caller. insertCsv
		// then resumes scanning for the next BEG_CSV_TABLE.
		try
		{
			// Test tablename
			if(tableName == null || tableName.length() < 3) 
				throw new Exception("BEG_CSV_TABLE: invalid tableName (line " 
						+ linesRead + ")");

			// Get fields
			String line = in.readLine();
			linesRead++;

			if(line == null) 
				throw new Exception("unexpected EOF (line " + linesRead + ")");

			// Limit -1 keeps trailing empty columns, e.g. "a;b;" gives 3 fields.
			String[] fields = line.split(DELIMITER, -1);

			if(fields.length < 1)
				throw new Exception("table has zero columns (line " 
						+ linesRead + ")");

			// Prepare statement
			StringBuilder replaceSQL = new StringBuilder();
			// REPLACE overwrites a row whose key already exists instead of failing. For header
			// "a;b" this builds REPLACE INTO "t"("a","b") VALUES(?,?).
			replaceSQL.append("REPLACE INTO " + quoteIdentifier(tableName));

			// Params: table fields
			replaceSQL.append("(" + quoteIdentifier(fields[0]));
			for (int i = 1; i < fields.length; i++)
				replaceSQL.append(',').append(quoteIdentifier(fields[i]));
			replaceSQL.append(")");

			// Values
			replaceSQL.append(" VALUES(" + "?");
			for (int i = 1; i < fields.length; i++)
				replaceSQL.append(",?");
			replaceSQL.append(')');

			// All values to the table is set in transaction. If any SQL statement
			// keeps failing -> start rollback. Old data stays live.
			int tableRows = 0;
			db.beginTransaction();

			try 
			{
				// Process rows until next keyword (END_CSV_TABLE)
				while(true)
				{
					line = in.readLine();
					// EOF before END_CSV_TABLE still commits the rows read so far.
					if(line == null) break;
					linesRead++;

					// Found end-of-element -> exit transaction (commit then)
					if(line.startsWith("END_CSV_TABLE:")) break;

					// Break columns. [pattern ";",-1] does not trash "last columns"
					String[] columns = line.split(DELIMITER, -1);	

					// Column count error check
					if(columns.length != fields.length)
					{
						// A bad row is skipped and the table is still committed.
						haveErrors = true;
						log.warn("Different number of columns on line " + linesRead + ": "
								+ columns.length + "/" + fields.length);

						// Show problem to admin
						log.info("CSV: " + line);

						// Skip line due to structural problem
						continue;
					}		

					// Column count ok. Update DB
					db.execSQL(replaceSQL.toString(), columns);
					tableRows++;
				}

				// Loop ended successfully
				log.debug("COMMIT:" + replaceSQL);
				db.setTransactionSuccessful();
				log.debug("COMMIT SUCCESS!");

			}
			finally // Transaction: do or die !
			{ 
				// Commit if setTransactionSuccessful called. 
				// Otherwise undo.
				db.endTransaction(); 
			}
			totalRowsInserted += tableRows;
		}
		catch (Exception ex)
		{
			// Error (typically transaction failure)
			haveErrors = true;
			log.error("ProcessTableElement: " + tableName, ex);
		}
	}
}
