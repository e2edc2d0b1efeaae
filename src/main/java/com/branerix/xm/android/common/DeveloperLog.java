package com.branerix.xm.android.common;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and, while needWriteLog is on, appends each line with its time and
 * level to the developer log file.
 */
public class DeveloperLog {

	private static final String TAG = "XM";
	private static final DeveloperLog LOG = new DeveloperLog();

	public static boolean needWriteLog = false;

	public static DeveloperLog getLog() {
		return LOG;
	}

	public void info(String message) {
		Log.i(TAG, message);
		write("INFO", message);
	}

	public void error(String message) {
		Log.e(TAG, message);
		write("ERROR", message);
	}

	public void error(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
		write("ERROR", message + "\n" + Log.getStackTraceString(throwable));
	}

	private synchronized void write(String level, String message) {
		if (!needWriteLog || Constants.LOG_FILE_PATH == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(Constants.LOG_FILE_PATH, true)) {
			writer.write(time + " " + level + " " + message + "\n");
		} catch (IOException e) {
			Log.e(TAG, "Failed to write the developer log", e);
		}
	}
}
