/*
 * Shows a login screen backed by a preferences store wrapped in SecureSharedPreferences, and
 * starts MainActivity once input passes its checks. onCreate records an IS_PHONE flag and wires
 * the listeners, and it opens settings when no URL is stored. onResume shows and then clears any
 * stored LOGIN_ERROR_MSG, and it restores the checkboxes and remembered credentials from
 * preferences. The login button and the keyboard Go action both go through fireLoginAction, then
 * doLogin. The IS_SSO flag is committed as soon as its box changes, and it hides the credential
 * form and skips the user/password check.
 */
package com.branerix.xm.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.branerix.xm.android.common.SecureSharedPreferences;
import com.branerix.xm.android.common.UrlUtil;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private CheckBox rememberMeBox;
	private EditText userIdField;
	private EditText passwordField;
	private CheckBox ionAuthenticationBox;
	private TextView termsOfUseTv;
	private TextView privacyPolicyTv;
	private SharedPreferences sharedPreferences;


	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// Every read and write in this activity goes through this one wrapper. An empty "URL"
		// value is treated as "not configured" both here and in fireLoginAction.
		sharedPreferences = new SecureSharedPreferences(this, getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE));

		/* just to determine whether it's a mobile or (7, 10) inch device, we'll use simple WebView */
		WebView disposableWeb = new WebView(this);
		disposableWeb.getSettings().setAllowFileAccess(false);
		// The flag is true only when the WebView user agent contains "mobile", in any case. It is
		// rewritten and committed on every onCreate, before the layout is inflated.
		boolean isPhone = disposableWeb.getSettings().getUserAgentString().toLowerCase().contains("mobile");

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("IS_PHONE", isPhone);
		editor.commit();
		setContentView(R.layout.layout_login);

		findViewById(R.id.login_btn_login).setOnClickListener(this);
		findViewById(R.id.login_btn_settings).setOnClickListener(this);

		userIdField = findViewById(R.id.login_user_id);
		userIdField.setOnFocusChangeListener(this);
		passwordField = findViewById(R.id.login_password);
		passwordField.setOnFocusChangeListener(this);
		// The typeface is reset before masking is applied, so the masked field uses the default
		// font rather than the one a password input type may pick.
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only the Go action is consumed: it hides the keyboard and takes the same
				// validation path as the login button. Returning false for any other action leaves
				// it to default handling.
				if (EditorInfo.IME_ACTION_GO == actionId) {
					InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mgr.isActive()) {
						mgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					fireLoginAction();
					return true;
				}
				return false;
			}
		});
		rememberMeBox = findViewById(R.id.rememberMe_checkBox);
		ionAuthenticationBox = findViewById(R.id.ionAuthentication_checkbox);
		ionAuthenticationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The new state is committed at once, so fireLoginAction, which reads IS_SSO from
				// preferences, sees it even before doLogin runs.
				doAnimation(ionAuthenticationBox.isChecked());

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("IS_SSO", ionAuthenticationBox.isChecked());
				editor.commit();
			}
		});

		String url = sharedPreferences.getString("URL", "");
		// With no URL the settings screen opens immediately on top of this one, and onResume runs
		// again when the user comes back.
		if ("".equals(url)) {
			doSettings();
		}

		termsOfUseTv = findViewById(R.id.terms_of_use_tv);
		privacyPolicyTv = findViewById(R.id.provacy_policy_tv);
		// LinkMovementMethod makes the links inside these texts respond to taps.
		termsOfUseTv.setMovementMethod(LinkMovementMethod.getInstance());
		privacyPolicyTv.setMovementMethod(LinkMovementMethod.getInstance());


	}

	@Override
	public void onClick(final View v) {
		int i = v.getId();
		if (i == R.id.login_btn_settings) {
			doSettings();
		} else if (i == R.id.login_btn_login) {
			fireLoginAction();
		}
	}

	/**
	 * There are three outcomes: no URL gives a warning dialog and opens settings; non-SSO mode
	 * with either field empty gives an error dialog and stays here; anything else goes to doLogin.
	 * ssoMode comes from preferences, which matches the checkbox because its listener commits each
	 * change.
	 */
	private void fireLoginAction() {
		String url = sharedPreferences.getString("URL", "");
		boolean ssoMode = sharedPreferences.getBoolean("IS_SSO", false);

		if ("".equals(url)) {
			showConfirmDialog(getResources().getString(R.string.DIALOG_TITLE_WARNING),
					getResources().getString(R.string.DIALOG_MSG_NO_URL),
					getResources().getString(R.string.BTN_OK));
			doSettings();
		} else if (!ssoMode && ("".equals(userIdField.getText().toString()) || "".equals(passwordField.getText().toString()))) {
			showConfirmDialog(getResources().getString(R.string.DIALOG_TITLE_ERROR),
					getResources().getString(R.string.DIALOG_MSG_USER_PASSWORD_REQUIRED),
					getResources().getString(R.string.BTN_OK));
		} else {
			doLogin();
		}
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// The cast holds because this listener is attached only to the user-id and password
		// EditTexts.
		EditText editText = (EditText) v;

		// While a field is focused, its hint is kept in the view tag and then removed. Losing
		// focus puts the hint back, which needs a focus gain first, otherwise getTag() has nothing
		// to restore.
		if (!hasFocus) {
			editText.setHint(editText.getTag().toString());
		} else {
			editText.setTag(editText.getHint().toString());
			editText.setHint(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The message is shown once and then blanked, so it does not reappear on the next resume.
		String errorMsg = sharedPreferences.getString("LOGIN_ERROR_MSG", "");
		if (!"".equals(errorMsg)) {
			showConfirmDialog(getResources().getString(R.string.DIALOG_TITLE_ERROR), errorMsg,
					getResources().getString(R.string.BTN_OK));

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("LOGIN_ERROR_MSG", "");
			editor.commit();
		}

		boolean isSsoChecked = sharedPreferences.getBoolean("IS_SSO", false);
		boolean isRememberMeAllowed = sharedPreferences.getBoolean("ALLOW_REMEMBER_PASSWORD", false);

		// INVISIBLE rather than GONE keeps the checkbox's space in the layout.
		rememberMeBox.setVisibility(isRememberMeAllowed ? View.VISIBLE : View.INVISIBLE);
		ionAuthenticationBox.setChecked(isSsoChecked);

		boolean rememberMe = sharedPreferences.getBoolean("REMEMBER_ME", false);
		rememberMeBox.setChecked(rememberMe);

		// Fields are filled only when remember-me is allowed, SSO is off and REMEMBER_ME is set.
		// For example, allowed=true, SSO=false, rememberMe=false takes the else branch and still
		// leaves both fields empty.
		if (isSsoChecked || !isRememberMeAllowed) {
			rememberMeBox.setChecked(false);
			userIdField.setText("");
			passwordField.setText("");
		} else {
			userIdField.setText(rememberMe ? sharedPreferences.getString("USER_ID", "") : "");
			passwordField.setText(rememberMe ? sharedPreferences.getString("PASSWORD", "") : "");
		}
	}


	/**
	 * Turning SSO on sets the form INVISIBLE, fades it out over 500 ms and moves the action row up
	 * to the form's top. Turning it off fades the form in over 1000 ms and moves the row back to
	 * the form's bottom. Visibility is set before the alpha animation starts, so the final state
	 * holds once the animation ends.
	 */
	private void doAnimation(final boolean isSsoChecked) {

		TableLayout authForm = findViewById(R.id.auth_form_id);
		LinearLayout actionLayout = findViewById(R.id.action_layout_id);

		if (isSsoChecked) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			authForm.setVisibility(View.INVISIBLE);
			authForm.startAnimation(alphaAnimation);
			// The form keeps its layout space while invisible, so getTop and getBottom still give
			// valid positions for both moves.
			actionLayout.animate().y(authForm.getTop());
		} else {
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(1000);

			authForm.setVisibility(View.VISIBLE);
			authForm.startAnimation(animation);

			actionLayout.animate().y(authForm.getBottom());
		}
	}

	private void showConfirmDialog(final String title, final String msg, final String btnTitle) {
		// A null listener means the single button only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(btnTitle, null)
				.show();
	}

	private void doSettings() {
		Intent i = new Intent();
		i.setClass(this, com.branerix.xm.android.activity.SettingsActivity.class);
		startActivity(i);
	}

	private void doLogin() {
		// Any stored error is cleared and SSO mode is taken from the checkbox. In non-SSO mode the
		// credentials are saved only if remember-me is checked, blanks are saved otherwise, and
		// UrlUtil.initOnce gets the stored URL. All writes go out in the one commit below.
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("LOGIN_ERROR_MSG", "");
		final boolean ssoMode = ionAuthenticationBox.isChecked();

		editor.putBoolean("IS_SSO", ssoMode);

		if (!ssoMode) {
			editor.putString("USER_ID", rememberMeBox.isChecked() ? userIdField.getText().toString() : "");
			editor.putString("PASSWORD", rememberMeBox.isChecked() ? passwordField.getText().toString() : "");
			editor.putBoolean("REMEMBER_ME", rememberMeBox.isChecked());
			UrlUtil.initOnce(sharedPreferences.getString("URL", ""));
		}
		editor.commit();

		Intent mainActivityIntent = new Intent();
		// In SSO mode MainActivity receives empty strings instead of the typed credentials.
		mainActivityIntent.putExtra("USER_ID", ssoMode ? "" : userIdField.getText().toString());
		mainActivityIntent.putExtra("PASSWORD", ssoMode ? "" : passwordField.getText().toString());
		mainActivityIntent.setClass(this, com.branerix.xm.android.activity.MainActivity.class);
		// This activity is not finished, so going back returns here and onResume runs again.
		startActivity(mainActivityIntent);

	}
}
