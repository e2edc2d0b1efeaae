package com.branerix.xm.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Paths, settings and checks that several screens share.
 */
public class Constants {

	/**
	 * The camera folder of shared storage, where the camera roll looks for receipt images.
	 */
	public static final String RECEIPTS_STORE_PATH =
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

	/**
	 * The developer log file; set by initLogFileDir when the app starts.
	 */
	public static String LOG_FILE_PATH;

	private static final String LOG_FILE_NAME = "developer.log";

	/**
	 * The image types that BitmapFactory decodes.
	 */
	private static final String[] SUPPORTED_IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

	public static void initLogFileDir(File dir) {
		LOG_FILE_PATH = new File(dir, LOG_FILE_NAME).getAbsolutePath();
	}

	/**
	 * The ALLOW_SCREENSHOTS value saved by the settings screen; false when it was never saved.
	 */
	public static boolean isAllowScreenCapturing(Context context) {
		return new SecureSharedPreferences(context, context.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE))
				.getBoolean("ALLOW_SCREENSHOTS", false);
	}

	public static boolean isSupporedImage(String fileName) {
		String name = fileName.toLowerCase(Locale.ROOT);
		for (String extension : SUPPORTED_IMAGE_EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every permission is granted; otherwise the missing ones are requested with the
	 * given request code and false is returned.
	 */
	public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		activity.requestPermissions(missing.toArray(new String[0]), requestCode);
		return false;
	}
}
