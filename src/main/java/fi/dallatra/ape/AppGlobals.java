/*
 * Holds the app's process-wide state in static fields: the parsed client configuration, lazily
 * created instances for file storage, network links, TDS and the database, shared preferences, the
 * price calculator and a Bluetooth printer. initialize builds most of these in order, since later
 * steps read Conf and AFSInstance set by earlier ones, and sets initializeDoneHandle at the end so
 * repeat calls return at once. The lazy getters rebuild any instance that nullifySingletons
 * cleared, and forceReinitialize clears the done marker to rerun the whole sequence. deinitialize
 * closes the database and printer and clears the marker.
 */
package fi.dallatra.ape;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class AppGlobals extends Application {

    public static String LogFileRoot;

	/**
	 * Root directory handed to ApeFS; initialize sets it to the files directory, while AFS(ctx)
	 * sets it to an "ape" folder under the data directory when it has to rebuild the storage.
	 */
	public static String AppDataRoot;

	/**
	 * Stays null until initialize runs; Comm(ctx) reads tmcpAddrs and tmcpPort from it, and before
	 * it is set that call's exception is caught and null is returned.
	 */
	public static JSONObject Conf;

	public static final String PREFS_NAME = "appPrefs";

	public static Mailbox Mailbox;

	public static boolean lmkLogin; // true in MainActivity (LMK), false in KPNMainActivity

	// +++ APP SHARED PREFERENCE KEYS

	public static final String PREFS_FRONT_TIME = "front_value", PREFS_REAR_TIME = "rear_value",
			PREFS_COMBINATION_TIME = "combination_value",
			PREFS_MAIN_OV_TIME = "ovTime", PREFS_MAIN_OV_ADDED = "ovAdded",
			PREFS_HOURWORK = "prefs_hourwork",
			PREFS_PREVIOUS_TIMER = "previous_timer", PREFS_PREV_REFERENCE = "previous_reference_number",
			PREFS_REFERENCE_APPROVED = "reference_number_approved",
			PREFS_SESSIONINFO_DRIVER_ID = "saved_sessioninfo_driver_id",
			PREFS_SESSIONINFO_CAR_ID = "saved_sessioninfo_car_id",
			PREFS_SESSIONINFO_BILLING_ID = "saved_sessioninfo_billing_id",
			PREFS_LAST_WORKSITE_ID = "last_worksite_id",
			PREFS_CUMULATED_TRAVEL_PRICES = "travel_prices",
			PREFS_KALUSTO = "prefs_kalusto",
			PREFS_HANDLED_CARGOBOOKS = "handled_cargobooks";

	private static SharedPreferences appPrefsInstance = null;

	/**
	 * The preferences file is fetched once and cached; onCreate also fills the cache, so this
	 * getter only reopens it after nullifySingletons.
	 */
	public static SharedPreferences appPrefs(Context ctx) {
		if (appPrefsInstance == null) {
			Log.wtf("instancetest", "INIT PREFS");
			LogManager.getLogger("Globals").info("Reinitializing appPrefs.");
			appPrefsInstance = ctx.getSharedPreferences(PREFS_NAME, 0);
		}
		return appPrefsInstance;
	}

	private static ApeFS AFSInstance = null;

	/**
	 * Rebuilds file storage on first use or after nullifySingletons; if the ApeFS constructor
	 * throws IOException the error is printed, null is returned, and the next call tries again.
	 */
	public static ApeFS AFS(Context ctx) {
		if (AFSInstance == null) {
			LogFileRoot = ctx.getApplicationInfo().dataDir + File.separator + "ape";
			AppDataRoot = ctx.getApplicationInfo().dataDir + File.separator + "ape";
			LogManager.getLogger("Globals").warn("Reinitializing ApeFS!");
			try {
				AFSInstance = new ApeFS(ctx.getApplicationContext(), AppDataRoot);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return AFSInstance;
	}

	private static TDS TDSInstance = null;
	private static TDS TDSInstance2 = null;

	/**
	 * The TDS takes its link from Comm, so both are created on demand if missing.
	 */
	public static TDS TDS(Context ctx) {
		if (TDSInstance == null) {
			Log.wtf("instancetest", "INIT TDS");
			LogManager.getLogger("Globals").warn("Reinitializing TDS!");
			TDSInstance = new TDS(ctx.getApplicationContext(), Comm(ctx.getApplicationContext()));
		}
		return TDSInstance;
	}

	/**
	 * Passes whatever Comm2 holds, which is null when the configuration had no tmcpAddrs2.
	 */
	public static TDS TDS2(Context ctx) {
		if (TDSInstance2 == null) {
			Log.wtf("instancetest", "INIT TDS");
			TDSInstance2 = new TDS(ctx.getApplicationContext(), Comm2);
		}
		return TDSInstance2;
	}

	public static void setTDS(TDS t) {
		TDSInstance = t;
	}

	private static ApeComm CommInstance = null;
	public static ApeComm Comm2 = null;

	/**
	 * Builds the primary link from tmcpAddrs and tmcpPort in Conf; any exception, including a
	 * missing key, is printed and leaves null for the caller, with another attempt on the next
	 * call.
	 */
	public static ApeComm Comm(Context ctx) {
		if (CommInstance == null) {
			Log.wtf("instancetest", "INIT COMM");
			LogManager.getLogger("Globals").warn("Reinitializing ApeComm!");
			try {
				ApeCommCertificates apeCommCertificates = new ApeCommCertificates(ctx);
				CommInstance = new ApeComm
						(
								Conf.getString("tmcpAddrs"),
								Conf.getInt("tmcpPort"),
								apeCommCertificates,
								ProductInfo.getApeVersion(ctx), ctx, "apecomm0"
						);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return CommInstance;
	}


	private static DatabaseHandler DatabaseInstance = null;

	/**
	 * Creates and init()s the database handler if none is cached; unlike initialize, it does not
	 * call copyDatabase.
	 */
	public static DatabaseHandler Database(Context ctx) {
		if (DatabaseInstance == null) {
			Log.wtf("instancetest", "INIT DATABASE");
			LogManager.getLogger("Globals").warn("Reinitializing DatabaseHandler!");
            DatabaseInstance = new DatabaseHandler(ctx);
			DatabaseInstance.init();
        }
		return DatabaseInstance;
	}

	public static void setComm(ApeComm a) {
		CommInstance = a;
	}

	/**
	 * Clears each lazily cached instance so the getters rebuild them; Comm2, Conf, PriceCalc,
	 * Printer and the done marker keep their values.
	 */
	public static void nullifySingletons() {
		AFSInstance = null;
		TDSInstance = TDSInstance2 = null;
		CommInstance = null;
		DatabaseInstance = null;
		appPrefsInstance = null;
	}

	/**
	 * Non-null once initialize has run to its end; it serves only as a done flag.
	 */
	public static Object initializeDoneHandle;

	public static PriceCalculator PriceCalc;
	public static BluetoothService Printer;

	/**
	 * Feature switches read from Conf during initialize; EMOD_TDS decides whether TDS instances
	 * are built there.
	 */
	public static boolean EMOD_IMSG = false, EMOD_METER = false, EMOD_TDS = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.w("AppGlobals", "****** ONCREATE CALLED already " + initializeDoneHandle + " ******");
		// Primes the preference cache as soon as the process starts.
		appPrefsInstance = getSharedPreferences(PREFS_NAME, 0);
	}

	public static void forceReinitialize(Context current) {
		// Clearing the marker first is what makes initialize run again instead of returning early.
		initializeDoneHandle = null;
		initialize(current);
	}

	public static void initialize(Context current) {

		Logger log = LogManager.getLogger("Globals");

		if (initializeDoneHandle != null)
			return;

		// Must be set before ApeFS is created below, which keeps its files under this root.
		AppDataRoot = current.getFilesDir().getPath();

		DatabaseInstance = new DatabaseHandler(current);
		DatabaseInstance.init();
		DatabaseInstance.copyDatabase(current);

		// The previous handler is kept so a crash is logged through log4j and then still handled
		// by the platform. A second run finds the app's own handler as the default: the platform's
		// one stays.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Handlers installed here are anonymous classes enclosed in AppGlobals, which is how a
		// second run recognises its own handler.
		if (previous == null || previous.getClass().getEnclosingClass() != AppGlobals.class)
			androidDefaultUEH = previous;
		log.debug("default UEH: " + androidDefaultUEH);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				LogManager.getLogger("Globals").error("UNHANDLED EXCEPTION @ thread " + thread.getName(), ex);
				//  After logging exception, pass it on to the original default UEH :
				androidDefaultUEH.uncaughtException(thread, ex);
			}
		});

		// Tells the catch below whether the failure came before or after the saved client.conf was
		// parsed.
		boolean confLoaded = false;
		try {
			// Init application file storage (created in AppDataRoot)
			AFSInstance = new ApeFS(current.getApplicationContext(), AppDataRoot);

			// Init configuration (client.conf), first try load actual file
			log.info("loading client.conf...");
			// Reads the saved client.conf from app-private storage; a missing file throws here and
			// leads to the bundled template in the catch.
			InputStream cfile = current.openFileInput("client.conf");
			String client_template = ApeUtil.streamReadToEnd(cfile);
			cfile.close();
			// A failure from here on, in the update merge or save, is logged and the loaded Conf
			// is kept. Earlier failures replace Conf with the bundled template, and the EMOD flags
			// then keep their earlier values.
			Conf = (JSONObject) new JSONTokener(client_template).nextValue();
			log.info("Conf initialized.");
			EMOD_IMSG = Conf.optBoolean("EMOD_IMSG", false);
			EMOD_METER = Conf.optBoolean("EMOD_METER", false);
			EMOD_TDS = Conf.optBoolean("EMOD_TDS", false);
			confLoaded = true;


			// Handle partial appending from resource file to existing client.conf (updates...)
			cfile = current.getResources().openRawResource(R.raw.client_updates);
			client_template = ApeUtil.streamReadToEnd(cfile);
			cfile.close();
			JSONObject clientUpdates = (JSONObject) new JSONTokener(client_template).nextValue();
			Iterator<String> fieldIt = clientUpdates.keys();

			// Go through list at resource file, and append to client.conf if does not yet exist
			int updFieldCount = 0;
			while (fieldIt.hasNext()) {
				String key = fieldIt.next();
				// Only keys absent from Conf are copied, so values already in client.conf win;
				// e.g. if the updates hold keys a and b and Conf already has a, only b is added
				// and updFieldCount becomes 1.
				if ( ! Conf.has(key)) {
					Log.d("client_updates.json", "adding: " + key);
					Conf.put(key, clientUpdates.get(key));
					updFieldCount++;
				}
			}
			// The file is rewritten only when at least one key was added.
			if (updFieldCount > 0) {
				AppGlobals.saveClientConf();
			}

			log.debug(Conf.toString(1));

		} catch (Exception ee) {
			if (confLoaded) {
				log.error("client.conf updates could not be applied", ee);
			} else {
				try {
					log.warn("client.conf config file not found <-> THIS MUST BE NEW INSTALL", ee);
					InputStream cfile = current.getResources().openRawResource(R.raw.client);
					String client_template = ApeUtil.streamReadToEnd(cfile);
					cfile.close();
					Conf = (JSONObject) new JSONTokener(client_template).nextValue();
				} catch (Exception e) {
					log.fatal("client.conf.json creation from template failed", e);
				}
			}
		}

		// Init region settings
		InputStream pfile = null;
		try {
			// Needs region and contractPriceCalcType in Conf; a missing key jumps to the catch, so
			// PriceCalc keeps any earlier value and no price list is loaded.
			RegionalManager.getInstance(current).setRegion(Conf.getString("region"), Conf.getInt("contractPriceCalcType"));

			Log.d("Region", "Cur fmt: "	+ RegionalManager.getInstance(current).getMonetaryFormat());
			Log.d("Region", "Cur sym: " + RegionalManager.getInstance(current).getMonetaryUnit());

			// Init defined contract price calculating type
			PriceCalc = new PriceCalculator(Conf.getInt("contractPriceCalcType"));
			// Init pricelist
			pfile = current.openFileInput("pricelist.xml");
			Document d = AFSInstance.readXmlDocument(pfile);
			PriceList tpl = new PriceList(current);
			tpl.Load(d);
			PriceCalc.loadPrices(tpl);

			log.debug("PRICELIST LOADED: " + tpl.DescriptionField());

		} catch (Exception e) {
			log.error("Regional/PriceCalc INIT FAILED", e);
		} finally {
			// The stream is closed whichever step failed; an error while closing is ignored.
			if (pfile != null)
				try {
					pfile.close();
				} catch (IOException e) {
				}

		}

		// Init TMCP network stack
		try {
			ApeCommCertificates apeCommCertificates = new ApeCommCertificates(current);
			CommInstance = new ApeComm
					(
							Conf.getString("tmcpAddrs"),
							Conf.getInt("tmcpPort"),
							apeCommCertificates,
							ProductInfo.getApeVersion(current), current, "apecomm0"
					);

			// The second link exists only when the configuration names tmcpAddrs2; its address is
			// rewritten to a fixed value and saved once, and later runs find it already set and
			// skip the save.
			if (Conf.has("tmcpAddrs2")) {
				// Updating addr here from old to new.

				String addr2 = Conf.getString("tmcpAddrs2");
				if (addr2.equals("node1.example")) {
					Log.wtf("connection", "old address already updated earlier");
				} else {
					Log.wtf("connection", "old address found, updating...");
					Conf.put("tmcpAddrs2", "node1.example");
					saveClientConf();
				}
				// Reads tmcpPort2, so a configuration with tmcpAddrs2 but no tmcpPort2 throws here
				// and Comm2 keeps its earlier value.
				Comm2 = new ApeComm
						(
								Conf.getString("tmcpAddrs2"),
								Conf.getInt("tmcpPort2"),
								apeCommCertificates,
								ProductInfo.getApeVersion(current), current, "apecomm0"
						);
			}

			log.info("ApeComm initialized.");
		} catch (Exception e) {
			log.fatal("Initializing Comm:", e);
		}


		// Initialize peripherals
		try {
			// A printer from an earlier run is closed before a new one is started, so rerunning
			// initialize does not leave two open.
			if (Printer != null)
				Printer.close();
			// A value of one character or less counts as disabled; in that case the earlier, now
			// closed, Printer reference stays set.
			if (Conf.has("BT.Printer") && Conf.getString("BT.Printer").length() > 1) {
				log.info("BT Receipt Printer init.");
				Printer = new BluetoothService("Printer");
				Printer.start(Conf.getString("BT.Printer"));
			} else {
				log.debug("BT Receipt Printer is not enabled.");
			}
		} catch (Exception e) {
			log.error("Peripherals init", e);
		}

		// TDS instances are built eagerly only when the flag is on; otherwise the TDS getters
		// build them lazily.
		if (EMOD_TDS) {
			TDSInstance = new TDS(current, Comm(current));
			if (Comm2 != null)
				TDSInstance2 = new TDS(current, Comm2);
		}

		// Set even when a section above caught and logged a failure, so later calls return early
		// without retrying it.
		initializeDoneHandle = new Object();
	}

	/**
	 * An exception from closing is logged and both the printer reference and the done marker are
	 * still cleared, so the next initialize runs in full.
	 */
	public static void deinitialize() {
		try {
			DatabaseInstance.finalCloseDatabase();
			if (Printer != null) Printer.close();
		}
		catch (Exception e) {
			Log.e("deinitialize", e.getMessage());
		}

		Printer = null;
		initializeDoneHandle = null;
	}

	public static void saveClientConf() throws Exception {
		// Writes Conf with an indent of one through AFSInstance, so file storage must already
		// exist.
		AFSInstance.saveMiscFile("client.conf", Conf.toString(1));
	}

	/**
	 * The handler found on the first initialize; the handler installed there forwards each
	 * uncaught exception to it after logging.
	 */
	private static Thread.UncaughtExceptionHandler androidDefaultUEH;
}
