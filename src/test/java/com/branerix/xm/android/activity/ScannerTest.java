/*
 * Drives ScannerActivity under Robolectric with a camera frame built by ZXing, and drives
 * SettingsActivity with the results a scan would return. The scanner tests grant the camera
 * permission, fire the fake surface's callbacks, and push a frame through the camera's preview
 * callback. Decoding goes through ImageScanner in net.sourceforge.zbar, which reads the frame's
 * luminance plane with ZXing. The settings tests click the scan button, take the started intent,
 * and feed results back through receiveResult, then check the URL field and the dialog that
 * LoginTest.latestDialogMessage reads.
 */
package com.branerix.xm.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Timer;

/**
 * J7 and J8: the QR scanner, and the server address that Settings takes from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	@Test
	public void previewFrameWithQrCodeIsReturned() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		showQrCode(scanner);

		// Poll for up to 100 × 50 ms, about 5 s, until the scan finishes the activity. The loop
		// stops as soon as it does, and the assertion below fails if it never does.
		for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals("https://host/x", result.getStringExtra("SCAN_RESULT"));
		// 64 is the symbology number that ImageScanner maps to BarcodeFormat.QR_CODE, so the
		// result names the QR code type.
		assertEquals(64, result.getIntExtra("SCAN_RESULT_TYPE", 0));
	}

	@Test
	public void onlyTheSelectedScanModesAreRead() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class,
				new Intent().putExtra("SCAN_MODES", new int[]{128})).setup().get();
		// Cancelling zBarTimer and calling scanQR directly runs the scan once on the test thread,
		// so the check below does not race a timer thread. With only mode 128 (CODE_128 in
		// ImageScanner's table), the QR frame must stay unread and the activity open.
		ReflectionHelpers.<Timer>getField(scanner, "zBarTimer").cancel();
		showQrCode(scanner);
		scanner.scanQR();
		assertFalse(scanner.isFinishing());
	}

	/**
	 * Starts the preview and hands the scanner a camera frame with a QR code.
	 */
	private static void showQrCode(ScannerActivity scanner) throws Exception {
		SurfaceView surface = scanner.findViewById(R.id.zBarSurfaceView);
		// Fire surfaceCreated and then surfaceChanged at 640×480 on each callback the activity
		// registered, as a real surface would. After this the test reads mCamera.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), 0, 640, 480);
		}
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		// The frame is sized from the camera's own preview size, so its luminance rows line up
		// with the width and height the scan reads them with.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(qrFrame("https://host/x", size.width, size.height));
	}

	@Test
	public void cameraPermissionIsAskedAndCancelFinishes() {
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		// The activity asks for CAMERA with request code 10. Without a grant it stays open until
		// Cancel is pressed.
		assertEquals(10, shadowOf(scanner).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
		assertFalse(scanner.isFinishing());

		scanner.findViewById(R.id.zbar_btn_cancel).performClick();
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void scanResultFillsTheServerUrl() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_btn_scan_qr_code_for_server_address).performClick();
		// The started intent is reused below as the request for every receiveResult call.
		Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

		EditText url = settings.findViewById(R.id.settings_url);
		// A plain http URL is copied into the field as it is.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://host/a"));
		assertEquals("http://host/a", url.getText().toString());

		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "{\"ti\":\"acme\",\"ru\":\"https://host/x\"}"));
		assertEquals("https://host/x?tenant=acme", url.getText().toString());

		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "{\"ti\":\"acme\",\"ru\":\"https://host/x?a=1\"}"));
		assertEquals("https://host/x?a=1&tenant=acme", url.getText().toString());
		// Only the latest dialog is read, so this checks the success message shown after the final
		// result.
		assertEquals(settings.getString(R.string.MSG_SCAN_SUCCESS), LoginTest.latestDialogMessage());
	}

	@Test
	public void unreadableScanShowsAnError() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_btn_scan_qr_code_for_server_address).performClick();
		Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		// Three inputs must each show MSG_SCAN_FAILED: text that is no URL, JSON without ru, and
		// malformed JSON. The dialog shadow is reset first so each message comes from its own
		// dialog, and the text serves as the assertion message that names the failing case.
		for (String text : Arrays.asList("plain text", "{\"ti\":\"acme\"}", "{not json}")) {
			ShadowAlertDialog.reset();
			shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			assertEquals(text, settings.getString(R.string.MSG_SCAN_FAILED), LoginTest.latestDialogMessage());
		}
		// A cancelled scan shows its ERROR_INFO text itself. None of these results may touch the
		// URL field, which stays empty.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra("ERROR_INFO", "no camera"));
		assertEquals("no camera", LoginTest.latestDialogMessage());
		assertEquals("", ((EditText) settings.findViewById(R.id.settings_url)).getText().toString());
	}

	/**
	 * A camera frame (NV21) whose luminance plane shows the QR code of the text.
	 */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The code is asked to be height/2 square, for example 240 for a 480-high preview, and is
		// drawn offset by width/4 and height/4. For 640×480 it starts at x 160, y 120 and fits
		// inside the frame.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
		// NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, so it
		// takes width*height*3/2 bytes. For 640×480 that is 460800.
		byte[] frame = new byte[width * height * 3 / 2];
		// Filling with 255 makes the luminance plane white. The chroma bytes stay 255 too, since
		// the scan reads only the first width*height bytes.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					// This writes the pixel at row y+height/4, column x+width/4 of the Y plane.
					// Dark modules become 0, which is black.
					frame[(y + height / 4) * width + x + width / 4] = 0;
				}
			}
		}
		return frame;
	}
}
