package com.branerix.xm.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.branerix.xm.android.common.Constants;
import com.branerix.xm.android.common.DeveloperLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * J2 and J9: the developer log, and crash reports written to it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void developerLogIsWrittenShownAndCleared() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		DeveloperLog.getLog().info("written while off");
		SettingsActivity settings = SettingsTest.save("http://host", true, false);
		DeveloperLog.getLog().info("written while on");

		// The saved switch is read again when the app starts.
		DeveloperLog.needWriteLog = false;
		RuntimeEnvironment.getApplication().onCreate();
		DeveloperLog.getLog().error("after restart");

		settings.findViewById(R.id.settings_btn_view_log).performClick();
		Intent viewLog = shadowOf(settings).getNextStartedActivity();
		DeveloperLogActivity logActivity = Robolectric.buildActivity(DeveloperLogActivity.class, viewLog).setup().get();
		TextView logView = logActivity.findViewById(R.id.log_textView);
		for (int i = 0; i < 100 && logView.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String log = logView.getText().toString();
		assertTrue(log, log.contains("INFO written while on"));
		assertTrue(log, log.contains("ERROR after restart"));
		assertFalse(log, log.contains("written while off"));

		logActivity.findViewById(R.id.log_btn_clear).performClick();
		assertFalse(new File(Constants.LOG_FILE_PATH).exists());
		assertEquals(logActivity.getString(R.string.MSG_NO_DEVELOPER_LOG), logView.getText().toString());
	}

	@Test
	public void uncaughtExceptionIsLoggedThenPassedOn() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		SettingsTest.save("http://host", true, false);
		List<Throwable> passedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
		RuntimeEnvironment.getApplication().onCreate();

		Thread thread = new Thread(() -> {
			throw new IllegalStateException("receipt crash");
		}, "worker");
		thread.start();
		thread.join();

		String log = new String(Files.readAllBytes(new File(Constants.LOG_FILE_PATH).toPath()));
		assertTrue(log, log.contains("Uncaught exception in thread worker"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: receipt crash"));
		assertEquals("receipt crash", passedOn.get(0).getMessage());
	}
}
