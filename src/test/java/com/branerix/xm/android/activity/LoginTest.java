package com.branerix.xm.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branerix.xm.android.common.SecureSharedPreferences;
import com.branerix.xm.android.common.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J3, J4 and J5: logging in with user id and password or single sign-on, and the checks before.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	static SharedPreferences preferences() {
		Context app = RuntimeEnvironment.getApplication();
		return new SecureSharedPreferences(app, app.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE));
	}

	static Intent logIn(LoginActivity login, String userId, String password) {
		((EditText) login.findViewById(R.id.login_user_id)).setText(userId);
		EditText passwordField = login.findViewById(R.id.login_password);
		passwordField.setText(password);
		passwordField.onEditorAction(EditorInfo.IME_ACTION_GO);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void loginOpensMainAndRemembersWhenAllowed() {
		preferences().edit().putString("URL", "http://host/login").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.INVISIBLE, login.findViewById(R.id.rememberMe_checkBox).getVisibility());

		Intent main = logIn(login, "alice", "secret");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("alice", main.getStringExtra("USER_ID"));
		assertEquals("secret", main.getStringExtra("PASSWORD"));
		assertEquals("http://host/login", UrlUtil.getServerUrl());

		// The page allows remember-me; the next login screen offers it.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		MainScreenTest.xm(mainActivity).allowRememberPassword(true);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CheckBox rememberMe = login.findViewById(R.id.rememberMe_checkBox);
		assertEquals(View.VISIBLE, rememberMe.getVisibility());
		rememberMe.setChecked(true);
		((EditText) login.findViewById(R.id.login_user_id)).setText("bob");
		((EditText) login.findViewById(R.id.login_password)).setText("pw");
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals("bob", shadowOf(login).getNextStartedActivity().getStringExtra("USER_ID"));

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("bob", ((EditText) login.findViewById(R.id.login_user_id)).getText().toString());
		assertEquals("pw", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void loginChecksUrlCredentialsAndShowsErrorOnce() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals(login.getString(R.string.DIALOG_MSG_NO_URL), latestDialogMessage());
		assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		preferences().edit().putString("URL", "http://host").commit();
		assertNull(logIn(login, "alice", ""));
		assertEquals(login.getString(R.string.DIALOG_MSG_USER_PASSWORD_REQUIRED), latestDialogMessage());

		preferences().edit().putString("LOGIN_ERROR_MSG", "server down").commit();
		ShadowAlertDialog.reset();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals("server down", latestDialogMessage());
		ShadowAlertDialog.reset();
		controller.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ssoLoginHidesFormAndOpensMainWithoutCredentials() {
		preferences().edit().putString("URL", "http://host/sso").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.ionAuthentication_checkbox)).setChecked(true);
		assertEquals(View.INVISIBLE, login.findViewById(R.id.auth_form_id).getVisibility());
		assertTrue(preferences().getBoolean("IS_SSO", false));

		Intent main = logIn(login, "", "");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("", main.getStringExtra("USER_ID"));
		assertEquals("", main.getStringExtra("PASSWORD"));
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
