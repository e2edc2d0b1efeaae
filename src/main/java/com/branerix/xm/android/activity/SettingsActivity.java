/*
 * Lets the user edit and store the server URL and three switches (SSO, developer log,
 * screenshots), loading them from SecureSharedPreferences in onCreate and writing them back in
 * saveData. The URL can be typed or filled by a QR scan: the scan button starts ScannerActivity,
 * and onActivityResult puts what it returns into the URL field, which is stored only when save is
 * tapped. Save first cleans up and checks the URL. When the screen was opened with the
 * SEETINGS_FROM_HTML extra and the URL differs from the stored one, the user must accept a confirm
 * dialog before anything is saved.
 */
package com.branerix.xm.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.branerix.xm.android.common.DeveloperLog;
import com.branerix.xm.android.common.SecureSharedPreferences;
import com.branerix.xm.android.common.UrlUtil;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private EditText urlField;
	private TextView versionNameView;
	private Switch ssoSwitch;
	private Switch developerLogSwitch;
	/**
	 * Wraps the private "PREFERENCES_NAME" store. It is created in onCreate, so onClick and
	 * saveData rely on onCreate having run.
	 */
	private SharedPreferences sharedPreferences;
	private Switch allowScreenshotsSwitch;
	private EditText serverAddressField;
	private EditText portField;
	private EditText tenantField;
	private EditText clientIdField;
	private EditText redirectUrlField;

	/**
	 * Request code that onActivityResult matches to recognize a return from ScannerActivity.
	 */
	private final static int ZBAR_QR_SCANNER_REQUEST = 1;

	/**
	 * Set from the launching intent. It makes a changed URL need confirmation, and it is the only
	 * path that reports RESULT_OK to the caller.
	 */
	private boolean isFromHtml;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings);

		findViewById(R.id.settings_btn_save).setOnClickListener(this);

		Button btn_viewLog = (Button) findViewById(R.id.settings_btn_view_log);
		Button btn_scanQR = (Button) findViewById(R.id.settings_btn_scan_qr_code_for_server_address);
		btn_viewLog.setOnClickListener(this);
		btn_scanQR.setOnClickListener(this);

		findViewById(R.id.settings_btn_back).setOnClickListener(this);

		urlField = (EditText) this.findViewById(R.id.settings_url);
		versionNameView = (TextView)findViewById(R.id.settings_version);
		ssoSwitch = (Switch)findViewById(R.id.settings_is_sso);
		developerLogSwitch = (Switch)findViewById(R.id.settings_developerLog);
		allowScreenshotsSwitch = (Switch)findViewById(R.id.settings_allow_screenshots);
		sharedPreferences = new SecureSharedPreferences(SettingsActivity.this, getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE));
		// The URL field is filled only when a non-empty URL has been stored. On a first run the
		// field keeps the content from the layout.
		if (!"".equals(sharedPreferences.getString("URL", ""))) {
			urlField.setText(sharedPreferences.getString("URL", ""));
		}
		ssoSwitch.setChecked(sharedPreferences.getBoolean("IS_SSO", false));
		developerLogSwitch.setChecked(sharedPreferences.getBoolean("DEVELOPER_LOG", false));
		allowScreenshotsSwitch.setChecked(sharedPreferences.getBoolean("ALLOW_SCREENSHOTS", false));

		isFromHtml = getIntent().getBooleanExtra("SEETINGS_FROM_HTML", false);
		versionNameView.setText(getVersionName());

		//new way setting fields
		serverAddressField = findViewById(R.id.settings_server_address);
		portField = findViewById(R.id.settings_port);
		tenantField = findViewById(R.id.settings_tenant);
		clientIdField = findViewById(R.id.settings_client_id);
		redirectUrlField = findViewById(R.id.settings_redirect_url);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds text such as "1.2(5)" from versionName 1.2 and versionCode 5. It returns an empty
	 * string if the package lookup fails.
	 */
	private String getVersionName() {
		try
		{
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return pi.versionName + "(" + pi.versionCode + ")";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId())
		{
			case R.id.settings_btn_save:
				// The checks run in order: empty, scheme lowercasing, then UrlUtil. Each failure
				// shows an error dialog and returns without saving.
				String url = urlField.getText().toString().trim();
				if ("".equals(url))
				{
					showDialog(getResources().getString(R.string.DIALOG_TITLE_ERROR),
							getResources().getString(R.string.DIALOG_MSG_URL_REQUIRED), getResources().getString(R.string.BTN_YES));
					return;
				}
				if (url.indexOf(":") > 0)
				{
					url = url.substring(0, url.indexOf(":")).toLowerCase() + url.substring(url.indexOf(":"));
					urlField.setText(url);
				}
				if (! UrlUtil.isUrlValid(url))
				{
					showDialog(getResources().getString(R.string.DIALOG_TITLE_ERROR),
							getResources().getString(R.string.DIALOG_MSG_URL_INVALID), getResources().getString(R.string.BTN_YES));
					return;
				}
				// Only a changed URL on a screen opened from HTML asks for confirmation. Every
				// other valid save is stored at once and the screen closes without setting a
				// result.
				if (isFromHtml && !url.equals(sharedPreferences.getString("URL", "")))
				{
					showConfirmDialog();
				}
				else
				{
					saveData();
					finish();
				}
				break;
			case R.id.settings_btn_back:
				finish();
				break;
			case R.id.settings_btn_view_log:
				intent = new Intent();
				intent.setClass(SettingsActivity.this, DeveloperLogActivity.class);
				startActivity(intent);
				break;
			case R.id.settings_btn_scan_qr_code_for_server_address:
				intent = new Intent();
				intent.setClass(SettingsActivity.this, ScannerActivity.class);
				startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			case ZBAR_QR_SCANNER_REQUEST:
				if (resultCode == RESULT_OK)
				{
					String scanResult = data.getStringExtra("SCAN_RESULT");

					if (scanResult != null)
					{
						// A value starting with http: or https:, in any letter case, is used as
						// the URL unchanged.
						if (scanResult.toLowerCase().startsWith("http:") || scanResult.toLowerCase().startsWith("https:"))
						{
							urlField.setText(scanResult);
							showScanSuccessfulDialog();
						}
						else
						{
							// Any other value must be wrapped in braces and parse as JSON. Its
							// "ru" entry becomes the URL, and a non-empty "ti" entry is added as a
							// tenant parameter.
							if (scanResult.startsWith("{") && scanResult.endsWith("}"))
							{

								try{
									JSONObject qrJson = new JSONObject(scanResult);

									// optString gives an empty string for a missing key, so an
									// absent "ru" ends in the failure dialog.
									String tenant = qrJson.optString("ti");
									String redirectUrl = qrJson.optString("ru");

									if(redirectUrl == null || redirectUrl.trim().equals(""))
									{
										showScanFailedDialog();
									}
									else
									{
										urlField.setText(redirectUrl);

										if(!(tenant == null || tenant.trim().equals(""))) {
											redirectUrl += redirectUrl.indexOf("?") > 0?"&tenant=":"?tenant=";
											redirectUrl += tenant;
											urlField.setText(redirectUrl);
										}
										showScanSuccessfulDialog();
									}
								}
								catch(Exception e){
									showScanFailedDialog();
								}

							}
							else
							{
								showScanFailedDialog();
							}

						}
					}
					else
					{
						showScanFailedDialog();
					}

				}
				else if (resultCode == RESULT_CANCELED)
				{
					// A cancelled scan shows an error only when the scanner returned a non-empty
					// ERROR_INFO. A plain cancel shows nothing.
					if (data != null)
					{
						String errorInfo = data.getStringExtra("ERROR_INFO");
						if (!TextUtils.isEmpty(errorInfo))
						{
							showDialog(getResources().getString(R.string.DIALOG_TITLE_ERROR), errorInfo, getResources().getString(R.string.BTN_OK));
						}
					}
				}
		}
	}

	/**
	 * One-button alert. The null listener means the button only closes the dialog.
	 */
	private void showDialog(String title, String message, String button)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
	}

	private void showScanFailedDialog()
	{
		showDialog(getResources().getString(R.string.DIALOG_TITLE_ERROR),
				getResources().getString(R.string.MSG_SCAN_FAILED), getResources().getString(R.string.BTN_OK));
	}

	private void showScanSuccessfulDialog()
	{
		showDialog(null, getResources().getString(R.string.MSG_SCAN_SUCCESS), getResources().getString(R.string.BTN_OK));
	}

	/**
	 * Yes saves, returns RESULT_OK with no data, and closes the screen. No only closes the dialog
	 * and leaves the edits on screen unsaved.
	 */
	public void showConfirmDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.DIALOG_TITLE_WARNING)
				.setMessage(R.string.DIALOG_MSG_SAVE_URL)
				.setNegativeButton(R.string.BTN_NO, null)
				.setPositiveButton(R.string.BTN_YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveData();
						setResult(RESULT_OK, null);
						finish();
					}
				}).show();

	}

	/**
	 * Writes the trimmed URL and all three switch states in a single commit, which blocks until
	 * the values are stored.
	 */
	public void saveData()
	{
		SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
		if (urlField.getText() != null)
		{
			sharedEditor.putString("URL", urlField.getText().toString().trim());
		}
		sharedEditor.putBoolean("IS_SSO", ssoSwitch.isChecked());
		sharedEditor.putBoolean("DEVELOPER_LOG", developerLogSwitch.isChecked());
		sharedEditor.putBoolean("ALLOW_SCREENSHOTS", allowScreenshotsSwitch.isChecked());
		sharedEditor.commit();

		// Also sets the static DeveloperLog flag, so the logging choice takes effect in this
		// process at once.
		DeveloperLog.needWriteLog = developerLogSwitch.isChecked();
	}
}
