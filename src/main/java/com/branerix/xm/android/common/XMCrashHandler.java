package com.branerix.xm.android.common;

import android.content.Context;

/**
 * Writes uncaught exceptions to the developer log, then hands them to the handler that was
 * installed before it.
 */
public class XMCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final XMCrashHandler INSTANCE = new XMCrashHandler();

	private Thread.UncaughtExceptionHandler previousHandler;

	public static XMCrashHandler instance() {
		return INSTANCE;
	}

	public void init(Context context) {
		DeveloperLog.needWriteLog = new SecureSharedPreferences(context,
				context.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE)).getBoolean("DEVELOPER_LOG", false);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own previous one.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		DeveloperLog.getLog().error("Uncaught exception in thread " + thread.getName(), throwable);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
