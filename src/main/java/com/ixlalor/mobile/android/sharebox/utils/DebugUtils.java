/*
 * Reports a caught throwable to Firebase Crashlytics as a non-fatal exception and also logs it
 * locally as a warning.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

public class DebugUtils {
	
	public static void crashOrLogOnCrashlytics(final Throwable t) {
		FirebaseCrashlytics.getInstance().recordException(t);
		ShareBoxLogger.w(DebugUtils.class, "Exception logged on Crashlytics", t);
	}

	public static void crashIfInDebug(final Throwable t) {
	}
}
