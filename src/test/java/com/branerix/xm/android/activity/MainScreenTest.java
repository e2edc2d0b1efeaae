package com.branerix.xm.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J14: the main screen, its server page and what the page reaches through "XM".
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static WebView webView(MainActivity main) {
		return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	static MainActivity xm(MainActivity main) {
		return (MainActivity) shadowOf(webView(main)).getJavascriptInterface("XM");
	}

	@Test
	public void ssoOpensTheServerAndLoadErrorReturnsToLogin() {
		LoginTest.preferences().edit().putString("URL", "http://host/sso").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ionAuthentication_checkbox).performClick();
		login.findViewById(R.id.login_btn_login).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		WebView webView = webView(main);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("http://host/sso", shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host not found", "http://host/sso");
		assertTrue(main.isFinishing());
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals("host not found", LoginTest.latestDialogMessage());
	}

	@Test
	public void pageOpensSettingsAndANewUrlReturnsToLogin() {
		LoginTest.preferences().edit().putString("URL", "http://host/a").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		xm(main).openSettings();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("SEETINGS_FROM_HTML", false));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((EditText) settings.findViewById(R.id.settings_url)).setText("http://host/b");
		settings.findViewById(R.id.settings_btn_save).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.DIALOG_MSG_SAVE_URL), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("http://host/b", LoginTest.preferences().getString("URL", ""));

		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
	}
}
