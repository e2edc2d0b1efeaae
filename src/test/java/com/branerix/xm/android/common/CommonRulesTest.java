/*
 * Tests SecureSharedPreferences, which wraps the plain PREFERENCES_NAME file, and
 * UrlUtil.isUrlValid. Each call to preferences builds a new wrapper over the same file, so reads
 * after commit check what was stored, not state kept in one wrapper. After the first test changes
 * ANDROID_ID, the stored values no longer read back and the defaults are returned.
 */
package com.branerix.xm.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The rules that the screens rest on: encrypted preferences and server URL checks.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	private static SharedPreferences preferences() {
		Context app = RuntimeEnvironment.getApplication();
		return new SecureSharedPreferences(app, app.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE));
	}

	@Test
	public void preferencesKeepEachTypeAndOnlyThisDeviceReadsThem() {
		// Stores one value of each type, including a non-ASCII string, a long beyond 32 bits (1 <<
		// 40 = 1099511627776) and a set, to check that each comes back with its type.
		preferences().edit().putInt("INT", -7).putLong("LONG", 1L << 40).putFloat("FLOAT", 2.5f)
				.putString("NAME", "Zoë").putStringSet("SET", new HashSet<>(Arrays.asList("a", "b"))).commit();
		SharedPreferences preferences = preferences();
		assertEquals(-7, preferences.getInt("INT", 0));
		assertEquals(1L << 40, preferences.getLong("LONG", 0));
		assertEquals(2.5f, preferences.getFloat("FLOAT", 0), 0);
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), preferences.getStringSet("SET", null));
		// getAll must give the decrypted value, not its stored form.
		assertEquals("Zoë", preferences.getAll().get("NAME"));
		assertEquals("none", preferences.getString("MISSING", "none"));

		// Putting null removes the key, as with plain SharedPreferences.
		preferences.edit().putString("NAME", null).commit();
		assertFalse(preferences().contains("NAME"));

		// Values written under the old ANDROID_ID no longer read back under the new one, so each
		// read below falls back to the default it is given.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
		assertEquals(0, preferences().getInt("INT", 0));
		assertEquals(Collections.emptySet(), preferences().getStringSet("SET", Collections.emptySet()));
	}

	@Test
	public void onlyHttpAndHttpsUrlsWithAHostAreValid() {
		assertTrue(UrlUtil.isUrlValid("http://host"));
		assertTrue(UrlUtil.isUrlValid("https://host.example:8443/login?tenant=acme"));
		// Each URL breaks a different rule: wrong scheme, no host, no scheme, a space in the host,
		// and a mailto scheme.
		for (String url : Arrays.asList("ftp://host", "http://", "host/login", "http://ho st", "mailto:a@host")) {
			assertFalse(url, UrlUtil.isUrlValid(url));
		}
	}
}
