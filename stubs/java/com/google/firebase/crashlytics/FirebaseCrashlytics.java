package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, which no registry reached here serves: only the members the
 * app calls. It keeps the custom keys in memory and reports nothing anywhere.
 */
public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	private final java.util.Map<String, String> customKeys = new java.util.concurrent.ConcurrentHashMap<>();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setCustomKey(String key, String value) {
		customKeys.put(key, String.valueOf(value));
	}
}
