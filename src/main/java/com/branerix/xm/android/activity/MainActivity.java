package com.branerix.xm.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branerix.xm.android.common.SecureSharedPreferences;
import com.branerix.xm.android.common.UrlUtil;
import com.branerix.xm.android.receipts.ReceiptFile;
import com.branerix.xm.android.receipts.ReceiptUploadService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The screen after login: a WebView on the server's pages, which reach the camera roll, the file
 * explorer, the receipt upload, the settings and remember-me through the JavaScript interface "XM".
 */
public class MainActivity extends BaseActivity {

	private static final int CAMERA_ROLL_REQUEST = 1;
	private static final int FILE_EXPLORER_REQUEST = 2;
	private static final int SETTINGS_REQUEST = 3;
	/** The result code of CameraRollActivity's Upload. */
	static final int RECEIPTS_SELECTED = 7;

	private SharedPreferences sharedPreferences;
	private String userAgent;
	private String actionUrl;
	private String token;
	private String receiptsAuthUrl;
	private String trackNumber;
	private String lineItemId;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = new SecureSharedPreferences(this, getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE));

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "XM");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The login screen shows the message when it resumes.
				sharedPreferences.edit().putString("LOGIN_ERROR_MSG", description).commit();
				finish();
			}
		});
		setContentView(webView);
		userAgent = webView.getSettings().getUserAgentString();

		if (sharedPreferences.getBoolean("IS_SSO", false)) {
			webView.loadUrl(sharedPreferences.getString("URL", ""));
		} else {
			String form = "USER_ID=" + Uri.encode(getIntent().getStringExtra("USER_ID"))
					+ "&PASSWORD=" + Uri.encode(getIntent().getStringExtra("PASSWORD"));
			webView.postUrl(UrlUtil.getServerUrl(), form.getBytes(StandardCharsets.UTF_8));
		}
	}

	@JavascriptInterface
	public void uploadReceipts(String actionUrl, String token, String receiptsAuthUrl, String trackNumber, String lineItemId) {
		initUpload(actionUrl, token, receiptsAuthUrl, trackNumber, lineItemId);
		startActivityForResult(new Intent(this, CameraRollActivity.class), CAMERA_ROLL_REQUEST);
	}

	@JavascriptInterface
	public void uploadReceiptFile(String actionUrl, String token, String receiptsAuthUrl, String trackNumber, String lineItemId) {
		initUpload(actionUrl, token, receiptsAuthUrl, trackNumber, lineItemId);
		Intent intent = new Intent(this, FileExplorerActivity.class);
		intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
		startActivityForResult(intent, FILE_EXPLORER_REQUEST);
	}

	@JavascriptInterface
	public void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("SEETINGS_FROM_HTML", true);
		startActivityForResult(intent, SETTINGS_REQUEST);
	}

	@JavascriptInterface
	public void allowRememberPassword(boolean allow) {
		sharedPreferences.edit().putBoolean("ALLOW_REMEMBER_PASSWORD", allow).commit();
	}

	private void initUpload(String actionUrl, String token, String receiptsAuthUrl, String trackNumber, String lineItemId) {
		this.actionUrl = actionUrl;
		this.token = token;
		this.receiptsAuthUrl = receiptsAuthUrl;
		this.trackNumber = trackNumber;
		this.lineItemId = lineItemId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA_ROLL_REQUEST && resultCode == RECEIPTS_SELECTED) {
			upload(data.getStringArrayListExtra("RECEIPTS_DATA"));
		} else if (requestCode == FILE_EXPLORER_REQUEST && resultCode == RESULT_OK) {
			upload(Collections.singletonList(data.getData().getPath()));
		} else if (requestCode == SETTINGS_REQUEST && resultCode == RESULT_OK) {
			// A new server URL was saved: back to login.
			finish();
		}
	}

	private void upload(List<String> paths) {
		ReceiptFile[] receipts = new ReceiptFile[paths.size()];
		for (int i = 0; i < receipts.length; i++) {
			receipts[i] = new ReceiptFile(trackNumber, lineItemId, paths.get(i));
		}
		// Initialised here, not when the page asks, so that the camera roll still finds the batch before.
		ReceiptUploadService.getInstance().initialise(token, userAgent,
				CookieManager.getInstance().getCookie(actionUrl), receiptsAuthUrl, true);
		ReceiptUploadService.getInstance().uploadReceipts(receipts, actionUrl, uploadHandler, this);
	}

	/**
	 * Shows ReceiptUploadService's messages: 3 carries the count, 4 and 5 {uploaded, failed}.
	 */
	private final Handler uploadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					progressDialog = new ProgressDialog(MainActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(getString(R.string.MSG_UPLOADING_RECEIPTS));
					progressDialog.setMax((Integer) msg.obj);
					progressDialog.show();
					break;
				case 4:
					int[] progress = (int[]) msg.obj;
					progressDialog.setProgress(progress[0] + progress[1]);
					break;
				case 5:
					int[] result = (int[]) msg.obj;
					progressDialog.dismiss();
					Toast.makeText(MainActivity.this, getString(R.string.MSG_RECEIPTS_UPLOADED, result[0], result[1]),
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};
}
