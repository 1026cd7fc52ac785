/*
 * Uncaught-exception handler that passes each uncaught exception, with its thread, straight on to
 * the handler it was built with.
 */
package com.obrorix.loyaltyoperator.util;

import android.app.Activity;

import java.lang.Thread.UncaughtExceptionHandler;

public class AppExceptionHandler2 implements UncaughtExceptionHandler {

	private static final String TAG = "AppExceptionHandler2";

	private Activity activity;
	private UncaughtExceptionHandler crashlyticsHandler;

	public AppExceptionHandler2(Activity activity, UncaughtExceptionHandler crashlyticsHandler) {
		this.activity = activity;
		this.crashlyticsHandler = crashlyticsHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// The delegate is called without a null check, so the constructor must receive a non-null
		// handler.
		crashlyticsHandler.uncaughtException(thread, exception);
	}
}
