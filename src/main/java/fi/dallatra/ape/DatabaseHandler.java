/*
 * Manages the app's local SQLite database "ape". The schema is built from the DDL string constants
 * below, either created fresh at version 11 or upgraded from an older file one step at a time. A
 * single shared connection lives in `instance`: getDatabase opens it on first use and records its
 * file path, and finalCloseDatabase clears it. init reads the integrity flag and the stored sync
 * timestamp into fields, while setLastUpdateTimestamp and resetLastUpdateTimestampForFullUpdate
 * rewrite the single db_update row. importCSV, the delete methods and emptyDatabase all work
 * through that shared connection or its recorded path.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fi.dallatra.ape.db.Csv2Sql;
import fi.dallatra.ape.util.ApeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * SQLiteOpenHelper calls onCreate when no database file exists yet, and onUpgrade when the stored
 * version is lower than DATABASE_VERSION; either happens on the first open, not in the
 * constructor.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * onUpgrade walks every version above the stored one up to this value, so each new value needs
	 * a matching case there. onCreate must also end up with the same tables and columns as a fully
	 * upgraded file.
	 */
	private static final int DATABASE_VERSION = 11; //NOTE! This must be incremented whenever DB schema changes!
	
	/**
	 * Reserved id for manually entered rows; deleteKPNData binds this string and
	 * KPN_MANUAL_ID_REAR so rows with id -1 or -2 survive a wipe.
	 */
	public static final String KPN_MANUAL_ID = "-1";
	
	public static final String KPN_MANUAL_ID_REAR = "-2";

	public static final int KPN_DATABASE_UPDATE_INTERVAL = 1800;
	
	/**
	 * Name handed to SQLiteOpenHelper; the actual file path is read back from the opened database,
	 * not built from this name.
	 */
	private static final String DATABASE_NAME = "ape";
	
	private static final String TAG = "SQLite";
	
	/**
	 * Stays false until init finishes its check, and is forced back to false if any step of init
	 * throws.
	 */
	private boolean integrityOk = false;
	
	/**
	 * Holds the epoch value only until init reads db_update; a freshly created file holds
	 * '2000-01-01 00:00:00' there instead.
	 */
	private String lastUpdateTimestamp = "1970-01-01 00:00:00";
	
	/**
	 * Stays empty until getDatabase opens the connection. If emptyDatabase runs before that, new
	 * File("") does not exist and only the warning branch is taken.
	 */
	private String databaseFilePath="";
	
	/**
	 * The one connection reused by every getDatabase caller; only finalCloseDatabase closes it and
	 * sets it back to null.
	 */
	private SQLiteDatabase instance = null;
	
	private Logger log;
	
	/**
	 * Produces the text written into db_update by setLastUpdateTimestamp.
	 */
	private SimpleDateFormat sdf;
	
	//SCHEMA CREATION QUERIES
	static final String V1_DB_UPDATE = "CREATE TABLE `db_update` (" +
			"last_update_timestamp DATETIME DEFAULT NULL," +
			"PRIMARY KEY (`last_update_timestamp`) " +
			");";
	/**
	 * Seeds the single db_update row. resetLastUpdateTimestampForFullUpdate writes the same
	 * literal, so a new file and a reset one look alike.
	 */
	static final String V1_DB_UPDATE_INSERT = "INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00');";
	/**
	 * Keyed on district plus scale number, so the same scale number may appear once in each
	 * district.
	 */
	static final String V1_AUTOVAAKAT = "CREATE TABLE [autovaakat] ([autovaakapiiri] INTEGER  NULL," +
			"[autovaakanumero] INTEGER  NULL,[autovaakanimi] VARCHAR(50)  NULL," +
			"[tapahtumakoodi] VARCHAR(2) NULL,[aika] DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0," +
			"PRIMARY KEY ([autovaakapiiri],[autovaakanumero]) " +
			");";
	static final String V1_IMSG = "CREATE TABLE `imsg`(" +
			"id INTEGER," +
			"subject VARCHAR(255) DEFAULT ''," +
			"message VARCHAR(255) DEFAULT ''," +
			"sender_uid VARCHAR(50) DEFAULT ''," +
			"sender_name VARCHAR(50) DEFAULT ''," +
			"timestamp DATETIME NULL," +
			"type VARCHAR(50) DEFAULT ''," +
			"isread INTEGER NOT NULL DEFAULT 0," +
			"inbox_uid INT NULL," +
			"priority INT NOT NULL DEFAULT 0," +
			"PRIMARY KEY ([id])" +
			");";
	/**
	 * userId is the primary key; pin and the privilege flags are stored alongside it, with both
	 * privilege columns defaulting to 1.
	 */
	static final String V1_KAYTTAJAASETUKSET = "CREATE TABLE [kayttajaAsetukset] ([userId] VARCHAR(16)  NULL PRIMARY KEY,[pin] VARCHAR(8)  NULL," +
			"[yid] INTEGER  NULL," +
			"[displayName] VARCHAR(50) NULL," +
			"[AxleCount] INT DEFAULT 0," +
			"[CarFlags] INT DEFAULT 0," +
			"[MinimumCargoWeight] INT DEFAULT 0," +
			"[MinimumCargoWeightKasetti] INT DEFAULT 0," +
			"[PrivSeePrices] INT DEFAULT 1," +
			"[PrivAdminRights] INT DEFAULT 1," +
			"[ShortUid] VARCHAR(16) DEFAULT 1," + 
			"[UserExtra1] INT NULL," +
			"[UserExtra2] VARCHAR(255) NULL" +
			");";
	static final String V1_MATERIAALIRYHMAT = "CREATE TABLE `materiaaliryhmat`(" +
			"id INT," +
			"nimi VARCHAR(255)," +
			"PRIMARY KEY([id])" +
			");";
	static final String V1_MATERIAALIT = "CREATE TABLE `materiaalit`(" +
			"id INTEGER,tunnus VARCHAR(50) DEFAULT ''," +
			"nimi VARCHAR(50) DEFAULT ''," +
			"aika DATETIME NULL,file_seq INTEGER NOT NULL DEFAULT 0,materiaaliryhma INTEGER NOT NULL DEFAULT 1," +
			"tapahtumakoodi VARCHAR(2) NULL,PRIMARY KEY ([id])" + 
			");";
	static final String V1_OMATASIAKKAAT = "CREATE TABLE `omatAsiakkaat`(" +
			"id INTEGER NOT NULL," +
			"nimi VARCHAR(50),katu VARCHAR(50),postinro VARCHAR(50),postipaikka VARCHAR(50),info VARCHAR(50),tapahtumakoodi VARCHAR(50),PRIMARY KEY(id)" +
			");";
	static final String V1_OMATKUSTANNUKSET = "CREATE TABLE `omatKustannukset`(" +
			"id INTEGER,nimi VARCHAR(50),hinta REAL DEFAULT \"1.10\" ,lisatieto VARCHAR(50),PRIMARY KEY(id)" + 
			");";
	static final String V1_OMATTUOTTEET = "CREATE TABLE `omatTuotteet`(" +
			"id INTEGER,nimi VARCHAR(50),tapahtumakoodi VARCHAR(50),PRIMARY KEY(id)" +
			");";
	static final String V1_PIIRIT = "CREATE TABLE [piirit] ([piirinumero] INTEGER  NULL,[piirinimi] VARCHAR(50)  NULL," +
			"[tapahtumakoodi] VARCHAR(2) NULL,[aika] DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0," +
			"PRIMARY KEY(piirinumero)" + 
			");";
	/**
	 * One row per date, since pvm is the primary key.
	 */
	static final String V1_TAKUUT = "CREATE TABLE takuut(pvm DATE PRIMARY KEY,total NUMERIC,time0 INT,time1 INT,time2 INT,time3 INT);";
	
	static final String V1_TUOTANTOKAUDET = "CREATE TABLE `tuotantokaudet`(" +
			"kausinumero INTEGER," +
			"kausialku DATETIME," +
			"kausiloppu DATETIME," +
			"tapahtumakoodi VARCHAR(2) NULL,aika DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(kausinumero)" +
			");";
	
	static final String V1_TYONJOHTAJAN_PIIRIT = "CREATE TABLE `tyonjohtajan_piirit`(" +
			"aika DATETIME,file_seq INT," +
			"tyonjohtajanumero VARCHAR(16),piirinumero INT,tapahtumakoodi VARCHAR(2) NULL,PRIMARY KEY([tyonjohtajanumero],[piirinumero])" +
			");";
	
	static final String V1_TYONJOHTAJAT = "CREATE TABLE `tyonjohtajat`(" +
			"tyonjohtajanumero VARCHAR(16),tyonjohtajanimi VARCHAR(50),tapahtumakoodi VARCHAR(2) NULL," +
			"aika DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(tyonjohtajanumero)" + 
			");";
	
	/**
	 * The key is tyonumero plus piirinumero plus tuotantokausi, so one number may repeat across
	 * districts and seasons. The dates default to 1970 and 2037 when not supplied.
	 */
	static final String V1_TYONUMEROT = "CREATE TABLE [tyonumerot] ([id] INTEGER  NULL,[piirinumero] INTEGER  NULL,[tuotantokausi] INTEGER  NULL," +
			"[tyonumero] VARCHAR(20)  NULL,[nimi] VARCHAR(50)  NULL,[osoite1] VARCHAR(50)  NULL,[osoite2] VARCHAR(50)  NULL,[postinro] VARCHAR(5)  NULL," +
			"[postitoimipaikka] VARCHAR(50)  NULL,[oletustyonjohtaja] VARCHAR(16)  NULL,[hinnastosektori] VARCHAR(2)  NULL," +
			"[aloituspvm] DATETIME DEFAULT '1970-01-01 00:00:00'," +
			"[tehtypvm] DATETIME DEFAULT '2037-01-01 00:00:00',[latitude] REAL DEFAULT '0',[longitude] REAL DEFAULT '0',[tapahtumakoodi] VARCHAR(2) NULL,[aika] DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0,PRIMARY KEY ([tyonumero],[piirinumero],[tuotantokausi]));";
	
	/**
	 * Keyed on id plus tuotantokausi; tuotantokausi defaults to 2010 when an insert omits it.
	 */
	static final String V1_VAAKAKIRJAT = "CREATE TABLE `vaakakirjat`(" +
			"id VARCHAR(20),koneasemapiiri INTEGER,vaakanro INTEGER,vaakausaikaleima DATETIME,rekisterinumero VARCHAR(50)," +
			"taarapainon INTEGER DEFAULT 0," +
			"nettopainon INTEGER DEFAULT 0," +
			"taarapainop INTEGER DEFAULT 0," +
			"nettopainop INTEGER DEFAULT 0," +
			"tilaavapiiri INTEGER DEFAULT 0,tuotantokausi INTEGER DEFAULT '2010'," +
			"tyonumero VARCHAR(20) DEFAULT ''," +
			"tyonjohtajanumero VARCHAR(16) DEFAULT '',massatunnus VARCHAR(50) DEFAULT '',massanimi VARCHAR(50) DEFAULT ''," +
			"vaakatilnro VARCHAR(16) DEFAULT '',aika DATETIME NULL,valmis INT DEFAULT 0,oma INT DEFAULT 0,kuormasuunta INT DEFAULT 0," +
			"hinnastosektori VARCHAR(2) DEFAULT 'KY',kommentti VARCHAR(255) DEFAULT '',tapahtumakoodi VARCHAR(2) NULL, file_seq INTEGER NOT NULL DEFAULT 0, " +
			"tyo_osoite1 VARCHAR(50), tyo_osoite2 VARCHAR(50), tyo_postinro VARCHAR(5), tyo_postipaikka VARCHAR(50)," +
			"materiaaliryhma INTEGER,autotyyppi INT," +
			"PRIMARY KEY ([id],[tuotantokausi])" + 
			");";
	/**
	 * Keyed on scale number, material code and osasto together.
	 */
	static final String V1_VAAKAMATERIAALIT = "CREATE TABLE vaakamateriaalit" +
			"(autovaakanumero INTEGER, tunnus VARCHAR(50), nimi VARCHAR(50), materiaaliryhma INTEGER NOT NULL DEFAULT 1, " +
			"tapahtumakoodi VARCHAR(2), osasto INTEGER, extra VARCHAR(50), aika DATETIME," +
			"PRIMARY KEY ([autovaakanumero],[tunnus],[osasto])" +
			");";
	
	//KPN SPECIFIC data
	static final String V1_KPN_MATERIAALIRYHMAT = "CREATE TABLE `kpn_materiaaliryhmat`(" +
			"id INT," +
			"nimi VARCHAR(255)," +
			"PRIMARY KEY([id])" +
			");";
	static final String V1_KPN_PRODUCT_TPRICE = "CREATE TABLE `kpn_product_tprice` (" +
			"`price` FLOAT DEFAULT NULL," +
			"`tyomaa_id` INT NOT NULL," +
			"`product_id` INT NOT NULL," +
			"`tapahtumakoodi` VARCHAR(2) NOT NULL," +
			"`aika` DATETIME DEFAULT NULL," +
			"PRIMARY KEY (`tyomaa_id`,`product_id`)" +
			");";
	static final String V1_KPN_OMATASIAKKAAT = "CREATE TABLE `kpn_omatAsiakkaat`(" +
			"id INTEGER NOT NULL," +
			"nimi VARCHAR(50),katu VARCHAR(50),postinro VARCHAR(50),postipaikka VARCHAR(50),info VARCHAR(50),tapahtumakoodi VARCHAR(50)," +
			"PRIMARY KEY(id)" +
			");";
	static final String V1_KPN_OMATTUOTTEET = "CREATE TABLE `kpn_omatTuotteet`(" +
			"id INTEGER,nimi VARCHAR(50),tapahtumakoodi VARCHAR(50),PRIMARY KEY(id)" +
			");";
	static final String V1_KPN_PPAIKAT = "CREATE TABLE kpn_ppaikat (" +
			"id INTEGER NULL," +
			"nimi VARCHAR(50) NULL," +
			"aika DATETIME DEFAULT NULL," +
			"tapahtumakoodi VARCHAR(2) NULL," +
			"katuosoite VARCHAR(255) NULL," +
			"kaupunki VARCHAR(255) NULL," +
			"tyonumerot_id INTEGER NULL," +
			"PRIMARY KEY (id)" +
			");";
	/**
	 * Keyed on tyonumero like tyonumerot. onCreate builds the V2 form instead, and the version 2
	 * upgrade drops a table of this shape.
	 */
	static final String V1_KPN_TYONUMEROT = "CREATE TABLE kpn_tyonumerot ([id] INTEGER  NULL,[piirinumero] INTEGER  NULL," +
			"[tuotantokausi] INTEGER  NULL,[tyonumero] VARCHAR(20)  NULL," +
			"[nimi] VARCHAR(50)  NULL,[osoite1] VARCHAR(50)  NULL,[osoite2] VARCHAR(50)  NULL," +
			"[postinro] VARCHAR(5)  NULL,[postitoimipaikka] VARCHAR(50)  NULL," +
			"[oletustyonjohtaja] VARCHAR(16)  NULL,[hinnastosektori] VARCHAR(2)  NULL," +
			"[aloituspvm] DATETIME DEFAULT '1970-01-01 00:00:00',[tehtypvm] DATETIME DEFAULT '2037-01-01 00:00:00'," +
			"[latitude] REAL DEFAULT '0',[longitude] REAL DEFAULT '0'," +
			"[tapahtumakoodi] VARCHAR(2) NULL,[aika] DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0," +
			"[customer_id] INTEGER NULL," +
			"PRIMARY KEY ([tyonumero],[piirinumero],[tuotantokausi]));";
	
	/**
	 * Dropping discards all existing kpn_tyonumerot rows. The recreate that follows starts the
	 * table empty.
	 */
	static final String V2_KPN_TYONUMEROT_DROP = "DROP TABLE kpn_tyonumerot;";
	
	/**
	 * Identical columns to the V1 form; only the primary key changes, to nimi plus piirinumero
	 * plus tuotantokausi.
	 */
	static final String V2_KPN_TYONUMEROT = "CREATE TABLE kpn_tyonumerot ([id] INTEGER  NULL,[piirinumero] INTEGER  NULL," +
			"[tuotantokausi] INTEGER  NULL,[tyonumero] VARCHAR(20)  NULL," +
			"[nimi] VARCHAR(50)  NULL,[osoite1] VARCHAR(50)  NULL,[osoite2] VARCHAR(50)  NULL," +
			"[postinro] VARCHAR(5)  NULL,[postitoimipaikka] VARCHAR(50)  NULL," +
			"[oletustyonjohtaja] VARCHAR(16)  NULL,[hinnastosektori] VARCHAR(2)  NULL," +
			"[aloituspvm] DATETIME DEFAULT '1970-01-01 00:00:00',[tehtypvm] DATETIME DEFAULT '2037-01-01 00:00:00'," +
			"[latitude] REAL DEFAULT '0',[longitude] REAL DEFAULT '0'," +
			"[tapahtumakoodi] VARCHAR(2) NULL,[aika] DATETIME NULL, file_seq INTEGER NOT NULL DEFAULT 0," +
			"[customer_id] INTEGER NULL," +
			"PRIMARY KEY ([nimi],[piirinumero],[tuotantokausi]));";
	
	/**
	 * id is an AUTOINCREMENT key, so each saved row gets a new id; cargobook_id is plain text and
	 * not unique.
	 */
	static final String V3_KPN_SAVED_CARGOBOOKS = "CREATE TABLE kpn_saved_cargobooks ([id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[cargobook_id] VARCHAR(50) NOT NULL," +
			"[customer_id] INTEGER NOT NULL," +
			"[customer_name] VARCHAR(50) NULL," +
			"[worksite_id] INTEGER NOT NULL," +
			"[worksite_name] VARCHAR(50) NULL," +
			"[mass_id] INTEGER NOT NULL," +
			"[mass_name] VARCHAR(50) NULL," +
			"[mass_unit] VARCHAR(10) NULL," +
			"[comment] VARCHAR(255) NOT NULL);";
	
	/**
	 * Linked to saved cargobooks only through the cargobook_id text; no foreign key is declared.
	 */
	static final String V3_KPN_SAVED_TRAVELS = "CREATE TABLE kpn_saved_travels ([id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[cargobook_id] VARCHAR(50) NOT NULL," +
			"[start_time] DATETIME," +
			"[end_time] DATETIME," +
			"[duration] INTEGER," +
			"[distance] REAL," +
			"[amount_front] REAL," +
			"[amount_rear] REAL," +
			"[car_id] INTEGER," +
			"[car_reg] VARCHAR(10)," +
			"[drivers_id] INTEGER," +
			"[drivers_name] VARCHAR(50)," +
			"[car_type] INTEGER);";

	/**
	 * ADD COLUMN fails if the column already exists. Each ALTER therefore runs exactly once,
	 * either in onCreate right after its CREATE or in its own upgrade step.
	 */
	static final String V4_KPN_SAVED_CARGOBOOKS_UPDATE = "ALTER TABLE kpn_saved_cargobooks ADD COLUMN [travel_type] INTEGER;";
	static final String V5_KPN_SAVED_CARGOBOOKS_UPDATE = "ALTER TABLE kpn_saved_cargobooks ADD COLUMN [dropzoneId] INTEGER NULL;";
	static final String V6_KPN_SAVED_TRAVELS = "ALTER TABLE kpn_saved_travels ADD COLUMN [travels_mass_type] VARCHAR(10);";
	
	static final String V7_KPN_SAVED_CARGOBOOKS = "ALTER TABLE kpn_saved_cargobooks ADD COLUMN [creation_time] DATETIME;";
	static final String V7_KPN_SAVED_CARGOBOOKS2 = "ALTER TABLE kpn_saved_cargobooks ADD COLUMN [closed_time] DATETIME;";
	
	static final String V8_KPN_PRICELIST = 
			"CREATE TABLE `kpn_pricelist` (" +
			"`pricelist_id` INTEGER PRIMARY KEY," +
			"`pricelist_name` VARCHAR (135)," +
			"`pricelist_validfrom_date` DATETIME ," +
			"`pricelist_modify_date` DATETIME ," +
			"`pricelist_desc` VARCHAR (765)," +
			"`pricelist_yid` INTEGER NOT NULL" +
			");";
	/**
	 * The key combines name, price list and group, so the same name may repeat under different
	 * groups or lists.
	 */
	static final String V8_KPN_PRICES_NAMED = 
			"CREATE TABLE `kpn_prices_named` (" +
			"`namedprice_name` VARCHAR (135)," +
			"`namedprice_desc` VARCHAR (765)," +
			"`namedprice_price` DECIMAL," +
			"`namedprice_unit` VARCHAR (24)," +
			"`pricelist_id` INTEGER NOT NULL," +
			"`namedprice_group` VARCHAR (765)," +
			"PRIMARY KEY ([namedprice_name],[pricelist_id],[namedprice_group])" +
			");";
	/**
	 * One price per km value, vehicle type, price list and group combination.
	 */
	static final String V8_KPN_PRICES_TRAVEL = 
			"CREATE TABLE `kpn_prices_travel` (" +
			"`travelprice_km` INTEGER," +
			"`travelprice_price` DECIMAL," +
			"`travelprice_type` VARCHAR (135)," +
			"`travelprice_vehicletype` INTEGER," +
			"`travelprice_group` VARCHAR (135)," +
			"`pricelist_id` INTEGER NOT NULL," +
			"PRIMARY KEY ([travelprice_km],[travelprice_vehicletype],[pricelist_id],[travelprice_group])" +
			");";
	
	/**
	 * Keyed on id alone; tyonumero and piirinumero are plain columns.
	 */
	static final String V9_YIT_PIIRI_KM = "CREATE TABLE rape_piiri_km_link " +
			"(id INTEGER,tyonumero VARCHAR(20)," +
			"piirinumero INTEGER,koneasema INTEGER," +
			"km DECIMAL,yid INTEGER," +
			"PRIMARY KEY (id)" +
			");";
	
	/**
	 * id and piirinumero are NOT NULL, so inserts must supply both, along with coordinates.
	 */
	static final String V10_STATIONS =
			"CREATE TABLE `rape_station_addresses` (" +
					"  `id` smallint(6) NOT NULL," +
					"  `latitude` REAL NOT NULL," +
					"  `longitude` REAL NOT NULL," +
					"  `name` varchar(100) DEFAULT ''," +
					"  `contact_person` varchar(100) DEFAULT ''," +
					"  `status` tinyint(4) DEFAULT ''," +
					"  `masstype` varchar(40) DEFAULT ''," +
					"  `contact_phone_num` VARCHAR(100) DEFAULT ''," +
					"  `piirinumero` int(11) NOT NULL," +
					"  PRIMARY KEY (`id`)" +
					");";

	/**
	 * Keyed on id; deleteYITData clears this table.
	 */
	static final String V11_VEHICLE_TYPES = "CREATE TABLE vehicleTypes " +
							"(id INTEGER,name VARCHAR(255),preset_id VARCHAR(50),vehicle_type TINYINT(1),PRIMARY KEY (id));";
	

	/**
	 * Opens nothing; the superclass only stores name and version until a database is first
	 * requested.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		log = Logger.getLogger(TAG);
		log.debug("DatabaseHandler construct");
		sdf=ApeFormat.sqlDateTimeFormat();
	}
	
	/**
	 * Returns the shared database connection, opening it on first use.
	 */
	public SQLiteDatabase getDatabase() {
		// The first call opens the database, which may trigger onCreate or onUpgrade, and stores
		// the path emptyDatabase later deletes.
		if (instance==null) {
			instance=super.getReadableDatabase();
			databaseFilePath=instance.getPath();
			log.debug("Created: " + databaseFilePath);
		} else {
			log.debug("Reused: " + instance + " @ " + databaseFilePath);
		}
		return instance;
	}
	
	/**
	 * Meant to run at startup before getLastUpdateTimestamp is read. It opens the database through
	 * the helper, checks integrity, loads the timestamp, then closes that handle.
	 */
	public void init() {
		Cursor c = null;
		try {
			SQLiteDatabase d = super.getReadableDatabase();
			log.info("SQLite db version: " + d.getVersion());
			integrityOk = d.isDatabaseIntegrityOk();
			log.info("Integrity check: " + integrityOk);
			//configs: last_update_timestamp
			String sql = "SELECT * FROM db_update";
			// Reads every db_update row and keeps the last one. set and reset both delete before
			// inserting, so normally exactly one row exists.
			c = d.rawQuery(sql, null);
			while (c.moveToNext()) {
				lastUpdateTimestamp = c.getString(0);
				log.debug("Last update timestamp: " + lastUpdateTimestamp);
			}
			c.close();
			d.close();
		} catch (Exception e) {
			// Any failure, such as a missing db_update table, closes the cursor if it was created
			// and marks integrity as failed; the exception is logged, not rethrown.
			if (c!=null) c.close();
			integrityOk=false;
			log.error("SQLITE INTEGRITY TESTS FAILED",e);
		}
	}
	
	/**
	 * Copy database to the app's own folder on external storage as ape.db3, replacing any
	 * previous copy. Other apps cannot read that folder.
	 */
	public void copyDatabase(Context context) {
		// The database is opened only to learn its path and is closed again before copying.
		// Opening may still run onCreate or onUpgrade.
		SQLiteDatabase q=super.getReadableDatabase();
		String src=q.getPath();
		q.close();
		try {
	        // getExternalFilesDir may return null when storage is unavailable. sd.canWrite then
	        // throws NullPointerException, which the outer catch logs.
	        File sd = context.getExternalFilesDir(null);
	        if (sd.canWrite()) {
	            File currentDB = new File(src);
	            File backupDB = new File(sd, "ape.db3");
	            log.info("Trying to backup: " + currentDB.toString() + " -> " + backupDB.toString());
	            // Deletes the old copy first, so a failed copy leaves no backup at all rather than
	            // a stale one.
	            if (backupDB.exists()) {
	            	backupDB.delete();
	            }
	            // The nested try/finally blocks close the output channel and then the input
	            // channel, even if transferFrom throws.
	            FileChannel src2 = new FileInputStream(currentDB).getChannel();
	            try {
	                FileChannel dst = new FileOutputStream(backupDB).getChannel();
	                try {
	                    // Copies src2.size() bytes starting at position 0 of the destination in a
	                    // single transferFrom call.
	                    dst.transferFrom(src2, 0, src2.size());
	                } finally {
	                    dst.close();
	                }
	            } finally {
	                src2.close();
	            }
	            log.info("ape.db3 backuped successfully to: " + backupDB.toString());
	        } else {
				log.error("ape.db3 backup: " + sd.toString() + " not writable!");	        	
	        }
	    } catch (Exception e) {
			log.error("copyDatabase", e);
	    }		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		log.info("onCreate SQLite schema v" + DATABASE_VERSION);
		// Every statement runs in one transaction. If any statement throws, endTransaction rolls
		// back without setTransactionSuccessful, and the file is left without these tables.
		db.beginTransaction();
		try {
			db.execSQL(V1_DB_UPDATE);
			db.execSQL(V1_DB_UPDATE_INSERT);
			db.execSQL(V1_AUTOVAAKAT);
			db.execSQL(V1_IMSG);
			db.execSQL(V1_KAYTTAJAASETUKSET);
			db.execSQL(V1_MATERIAALIRYHMAT);
			db.execSQL(V1_MATERIAALIT);
			db.execSQL(V1_OMATASIAKKAAT);
			db.execSQL(V1_OMATKUSTANNUKSET);
			db.execSQL(V1_OMATTUOTTEET);
			db.execSQL(V1_PIIRIT);
			db.execSQL(V1_TUOTANTOKAUDET);
			db.execSQL(V1_TYONJOHTAJAN_PIIRIT);
			db.execSQL(V1_TYONJOHTAJAT);
			db.execSQL(V1_TYONUMEROT);
			db.execSQL(V1_VAAKAKIRJAT);
			db.execSQL(V1_VAAKAMATERIAALIT);
			db.execSQL(V1_TAKUUT);
			db.execSQL(V1_KPN_MATERIAALIRYHMAT);
			db.execSQL(V1_KPN_OMATASIAKKAAT);
			db.execSQL(V1_KPN_OMATTUOTTEET);
			db.execSQL(V1_KPN_PPAIKAT);
			db.execSQL(V1_KPN_PRODUCT_TPRICE);
			// Uses the V2 kpn_tyonumerot form directly, so new files never hold the V1 key.
			db.execSQL(V2_KPN_TYONUMEROT);
			db.execSQL(V3_KPN_SAVED_CARGOBOOKS);
			db.execSQL(V3_KPN_SAVED_TRAVELS);
			// These ALTERs must follow the CREATEs of their tables above, and they bring a new
			// file to the same columns as an upgraded one.
			db.execSQL(V4_KPN_SAVED_CARGOBOOKS_UPDATE);
			db.execSQL(V5_KPN_SAVED_CARGOBOOKS_UPDATE);
			db.execSQL(V6_KPN_SAVED_TRAVELS);
			db.execSQL(V7_KPN_SAVED_CARGOBOOKS);
			db.execSQL(V7_KPN_SAVED_CARGOBOOKS2);
			db.execSQL(V8_KPN_PRICELIST);
			db.execSQL(V8_KPN_PRICES_TRAVEL);
			db.execSQL(V8_KPN_PRICES_NAMED);
			db.execSQL(V9_YIT_PIIRI_KM);
			db.execSQL(V10_STATIONS);
			db.execSQL(V11_VEHICLE_TYPES);
			db.setTransactionSuccessful();
			log.info("SQLite schema creation succeeded");
		} finally {
		    db.endTransaction();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.warn("onUpgrade SQLite update needed up to " + newVersion);

		Log.wtf("ID: onUpgrade"," päivitetään tietokanta");

		// All steps share one transaction, so a failing step rolls back every earlier step in this
		// upgrade as well.
		db.beginTransaction();
		try {
			//every step from oldVersion+1 up to newVersion is applied in order
			for (int i=(oldVersion+1);i<=newVersion;i++) {
				log.info("schema upgrade stage: " + i + "/" + newVersion);
				// A version number without a case adds nothing, so a schema change needs both a
				// new case and a higher DATABASE_VERSION.
				switch (i) {
					case 2:
						db.execSQL(V2_KPN_TYONUMEROT_DROP);
						db.execSQL(V2_KPN_TYONUMEROT);
						break;
					case 3:
						db.execSQL(V3_KPN_SAVED_CARGOBOOKS);
						db.execSQL(V3_KPN_SAVED_TRAVELS);
						break;
					case 4:
						db.execSQL(V4_KPN_SAVED_CARGOBOOKS_UPDATE);
						break;
					case 5:
						db.execSQL(V5_KPN_SAVED_CARGOBOOKS_UPDATE);
						break;
					case 6:
						db.execSQL(V6_KPN_SAVED_TRAVELS);
						break;
					case 7:
						db.execSQL(V7_KPN_SAVED_CARGOBOOKS);
						db.execSQL(V7_KPN_SAVED_CARGOBOOKS2);
						break;
					case 8:
						db.execSQL(V8_KPN_PRICELIST);
						db.execSQL(V8_KPN_PRICES_TRAVEL);
						db.execSQL(V8_KPN_PRICES_NAMED);
						break;
					case 9:
						db.execSQL(V9_YIT_PIIRI_KM);
						break;
					case 10:
						db.execSQL(V10_STATIONS);
						break;
					case 11:
						db.execSQL(V11_VEHICLE_TYPES);
						break;
				}
			}
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
		log.info("Updates succeeded");
	}

	/**
	 * Inserts the rows of the given CSV data into the database.
	 */
	public void importCSV(Reader csvReader) throws Exception{
		// Uses the shared connection and leaves it open. Whatever Csv2Sql.insertCsv throws passes
		// straight to the caller.
		SQLiteDatabase d = getDatabase();
		Csv2Sql csv2sql = new Csv2Sql();
		csv2sql.insertCsv(csvReader,d);
		log.debug("Total rows processed: " + csv2sql.getTotalRowsInserted());
	}

	public String getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}
	
	/**
	 * Stores the current time as the last update timestamp.
	 */
	public void setLastUpdateTimestamp() {
        // The in-memory field is updated before the database write. If the DELETE or INSERT fails,
        // the field and the stored row disagree.
        lastUpdateTimestamp = sdf.format(new Date());
        SQLiteDatabase d = getDatabase();
        // DELETE then INSERT keeps db_update at one row. The two statements are not wrapped in a
        // transaction.
        d.execSQL("DELETE FROM db_update");
		// The timestamp goes in as a bound argument rather than being concatenated into the SQL.
		d.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES (?)", new Object[]{lastUpdateTimestamp});
	}
	
	/**
	 * Only the stored row is reset. lastUpdateTimestamp in memory keeps its old value until init
	 * reads the row again.
	 */
	public void resetLastUpdateTimestampForFullUpdate() {
		SQLiteDatabase d = getDatabase();
        d.execSQL("DELETE FROM db_update");
		d.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00')");
	}
	
	/**
	 * After this, the next getDatabase call opens a new connection and records the path again.
	 */
	public void finalCloseDatabase() {
		if (instance!=null) {
			instance.close();
		}
		log.info("Database closed");
		instance=null;
	}
	
	/**
	 * Closes the shared connection before deleting, then removes the file at the path recorded by
	 * getDatabase. The helper's own handle from init or copyDatabase is not involved here.
	 */
	public void emptyDatabase() {
		finalCloseDatabase();
		log.debug("deleting database @ " + databaseFilePath);
		File dbFile = new File(databaseFilePath);
		if (dbFile.exists()) {
			boolean success=dbFile.delete();
			log.debug("Database deleted: " + success);
		} else {
			log.warn("Doesnt exist");
		}
	}
	
	/**
	 * Each statement calls getDatabase, and only rows whose id, or product_id, equals neither -1
	 * nor -2 are removed. Other KPN tables, such as kpn_ppaikat and the saved cargobooks and
	 * travels, are left untouched.
	 */
	public void deleteKPNData() {
		//delete KPN specific data, keeping the manual entries
		getDatabase().execSQL("DELETE FROM kpn_omatAsiakkaat WHERE id<>? AND id<>?",new String[]{KPN_MANUAL_ID, KPN_MANUAL_ID_REAR});
		getDatabase().execSQL("DELETE FROM kpn_omatTuotteet WHERE id<>? AND id<>?",new String[]{KPN_MANUAL_ID, KPN_MANUAL_ID_REAR});
		getDatabase().execSQL("DELETE FROM kpn_product_tprice WHERE product_id<>? AND product_id<>?",new String[]{KPN_MANUAL_ID, KPN_MANUAL_ID_REAR});
		getDatabase().execSQL("DELETE FROM kpn_tyonumerot WHERE id<>? AND id<>?",new String[]{KPN_MANUAL_ID, KPN_MANUAL_ID_REAR});
	}
	
	/**
	 * Empties the listed reference tables completely, with no exceptions for manual ids;
	 * vaakakirjat, imsg and kayttajaAsetukset are not touched.
	 */
	public void deleteYITData() {
		//delete all YIT specific data
		getDatabase().execSQL("DELETE FROM piirit");
		getDatabase().execSQL("DELETE FROM autovaakat");
		getDatabase().execSQL("DELETE FROM tyonjohtajat");
		getDatabase().execSQL("DELETE FROM tyonumerot");
		getDatabase().execSQL("DELETE FROM vaakamateriaalit");
		getDatabase().execSQL("DELETE FROM vehicleTypes");
		getDatabase().execSQL("DELETE FROM rape_station_addresses");
		getDatabase().execSQL("DELETE FROM tyonjohtajan_piirit");

	}

}
