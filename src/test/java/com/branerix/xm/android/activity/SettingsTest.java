/*
 * Checks SettingsActivity's URL validation and saving, the FLAG_SECURE window flag that follows
 * the screenshots switch, and that saved preferences are written encrypted yet read back by login.
 * The save helper builds a fresh SettingsActivity, fills the URL and two switches, and clicks
 * Save. Tests then read the outcome from the dialog message, isFinishing and
 * LoginTest.preferences. Preferences persist between activities within a test, so each save sees
 * what earlier ones stored.
 */
package com.branerix.xm.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.branerix.xm.android.common.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * J6, J10 and J15: the settings screen, screen capture, and the encrypted preferences behind both.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Package-visible so UploadTest can reuse it. Each call builds a new activity, so the returned
	 * one reflects only this save.
	 */
	static SettingsActivity save(String url, boolean developerLog, boolean screenshots) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.settings_url)).setText(url);
		((Switch) settings.findViewById(R.id.settings_developerLog)).setChecked(developerLog);
		((Switch) settings.findViewById(R.id.settings_allow_screenshots)).setChecked(screenshots);
		settings.findViewById(R.id.settings_btn_save).performClick();
		return settings;
	}

	@Test
	public void settingsCheckAndSaveTheUrlAndSwitches() {
		SettingsActivity settings = save("", false, false);
		assertEquals("1.5.5(106)", ((TextView) settings.findViewById(R.id.settings_version)).getText().toString());
		assertEquals(settings.getString(R.string.DIALOG_MSG_URL_REQUIRED), LoginTest.latestDialogMessage());
		assertFalse(settings.isFinishing());

		settings = save("ftp://host", false, false);
		assertEquals(settings.getString(R.string.DIALOG_MSG_URL_INVALID), LoginTest.latestDialogMessage());
		assertFalse(settings.isFinishing());

		// Valid input is trimmed and its scheme lowercased while the host keeps its case, as the
		// stored value below shows; the activity then finishes.
		settings = save(" HTTP://Host/x ", true, true);
		assertTrue(settings.isFinishing());
		// 0 is Activity.RESULT_CANCELED: saving finishes without setting RESULT_OK.
		assertEquals(0, shadowOf(settings).getResultCode());
		SharedPreferences preferences = LoginTest.preferences();
		assertEquals("http://Host/x", preferences.getString("URL", ""));
		assertTrue(preferences.getBoolean("DEVELOPER_LOG", false));
		assertTrue(preferences.getBoolean("ALLOW_SCREENSHOTS", false));
		// Reading with default true proves that the save stored IS_SSO as false.
		assertFalse(preferences.getBoolean("IS_SSO", true));
	}

	@Test
	public void screenCaptureFollowsTheSwitchAndIsReadOnRestart() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// With no screenshots preference saved, LoginActivity starts with FLAG_SECURE set.
		assertTrue(isSecure(login.get()));

		save("http://host", false, true);
		// The switch is read when the activity restarts, so the controller runs pause through
		// resume before the flag is checked.
		login.pause().stop().restart().start().resume();
		assertFalse(isSecure(login.get()));
		assertFalse(isSecure(Robolectric.buildActivity(MainActivity.class).setup().get()));

		save("http://host", false, false);
		login.pause().stop().restart().start().resume();
		assertTrue(isSecure(login.get()));
	}

	@Test
	public void savedValuesAreStoredEncryptedAndReadBackByLogin() throws Exception {
		SettingsActivity settings = save("http://receipts.example/login", false, true);
		// This is the XML file Android writes for the name PREFERENCES_NAME. Keys stay readable
		// but values do not, so neither the host nor the saved boolean true appears in it.
		File stored = new File(settings.getDataDir(), "shared_prefs/PREFERENCES_NAME.xml");
		String file = new String(Files.readAllBytes(stored.toPath()));
		assertTrue(file.contains("\"URL\""));
		assertFalse(file.contains("receipts.example"));
		assertFalse(file.contains("true"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LoginTest.logIn(login, "alice", "secret");
		// Login reads the same file through decryption, so the saved URL reaches UrlUtil
		// unchanged.
		assertEquals("http://receipts.example/login", UrlUtil.getServerUrl());
	}

	private static boolean isSecure(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
	}
}
