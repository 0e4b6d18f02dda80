/*
 * Sets up log4j through LogConfigurator. configure sends DEBUG and above to logcat and to a
 * rolling file under the app data directory, and also points both AppGlobals roots at that
 * directory. configureForUnitTests reuses AppGlobals.LogFileRoot but logs only to logcat.
 */
package fi.dallatra.ape;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConfigureLog4J {

	/**
	 * Set before configuring, so any later call returns at once.
	 */
	private static boolean alreadyConfigured = false;

	public static void configure(Context context) {
		if(alreadyConfigured) {
			return;
		}
		alreadyConfigured = true;

		final LogConfigurator logConfigurator = new LogConfigurator();
		AppGlobals.LogFileRoot = context.getApplicationInfo().dataDir + File.separator + "ape";
		AppGlobals.AppDataRoot = context.getApplicationInfo().dataDir + File.separator + "ape";

		File logFileDir = new File(AppGlobals.LogFileRoot);
		// mkdir creates only the last directory level; its result is ignored.
		logFileDir.mkdir();

		String logFile = AppGlobals.LogFileRoot + File.separator + "ape.log";
		logConfigurator.setFileName(logFile);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setFilePattern("%d [%c] %p: %m%n");
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setImmediateFlush(true);
		// The file rolls at 128 KiB (131072 bytes) with up to 8 backups, about 1.1 MiB in total.
		logConfigurator.setMaxFileSize(1024 * 128);
		logConfigurator.setMaxBackupSize(8);
		logConfigurator.configure();
		
	    Logger log = Logger.getLogger(ConfigureLog4J.class.getSimpleName());
	    log.info("-- LogConfigurator configured successfully! --");
		log.debug("LOG PATH: " + logFile);
	}
	
	// Configures logging for unit tests, without the file appender
	public static void configureForUnitTests() {
		// Neither checks nor sets alreadyConfigured.
		final LogConfigurator logConfigurator = new LogConfigurator();
		final String appDataRoot = AppGlobals.LogFileRoot;
		String logFile = appDataRoot + File.separator + "ape.log";
		logConfigurator.setFileName(logFile);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setFilePattern("%d [%c] %p: %m%n");
		logConfigurator.setUseFileAppender(false);
		logConfigurator.configure();
	}
}
