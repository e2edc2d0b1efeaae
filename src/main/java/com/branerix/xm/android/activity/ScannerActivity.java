/*
 * Decodes barcodes from the camera preview with ZBar and returns the first non-empty result to the
 * caller. onPreviewFrame replaces the volatile imageToBeScanned and clears imageWasScanned. A
 * timer thread runs scanQR every 250 ms, so each frame is scanned at most once. A second timer
 * redraws ScanningView every 20 ms. The camera is opened in onResume once permission is confirmed
 * and released in onPause. Surface callbacks attach the display and start the preview, and
 * isWakeUpFromLockScreen lets a resume restart the preview itself. Autofocus repeats through
 * autoFocusCB and doAutoFocus while mPreviewing is true.
 */
package com.branerix.xm.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.branerix.xm.android.common.Constants;
import com.branerix.xm.android.common.DeveloperLog;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	static {
		// The native library is loaded once, when the class is initialised, before any instance
		// uses the ZBar classes.
		System.loadLibrary("iconv");
	}

	private Camera mCamera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ImageScanner mScanner;
	private Handler mAutoFocusHandler;
	private int cameraId;
	private Button cancelBtn;

	/**
	 * This flag gates the autofocus loop; it becomes false on pause and after a successful scan.
	 */
	private boolean mPreviewing = true;
	/**
	 * Set in onPause and cleared in surfaceDestroyed. If it is still true on resume, the surface
	 * survived, no surface callbacks will come, and resumeCamera must attach the holder and start
	 * the preview itself.
	 */
	private boolean isWakeUpFromLockScreen = false;
	/**
	 * Both fields are volatile because the preview callback writes them and the zBarTimer thread
	 * reads them.
	 */
	private volatile boolean imageWasScanned;
	private volatile Image imageToBeScanned;

	/**
	 * Each Timer starts its own thread at construction; both are cancelled in onDestroy.
	 */
	private Timer zBarTimer = new Timer();
	private Timer scanningTimer = new Timer();

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.layout_zbar_scanner);

		surfaceView = findViewById(R.id.zBarSurfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		surfaceView.setFocusable(true);
		cancelBtn = findViewById(R.id.zbar_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Camera.CameraInfo info = new Camera.CameraInfo();
		// The first back-facing camera is used; if there is none, cameraId stays 0.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		mAutoFocusHandler = new Handler();
		setupScanner();

		final ScanningView scanningView = findViewById(R.id.scanning_view);
		scanningTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// postInvalidate is used because this runs on the timer thread, not the UI thread;
				// a 20 ms period is about 50 redraws per second.
				scanningView.postInvalidate();
			}
		}, 0, 20);

		zBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The first run at delay 0 returns at once because no frame has arrived yet.
				scanQR();
			}
		}, 0, 250);

	}

	private void checkCameraPermission() {
		if (checkSelfPermission(Manifest.permission.CAMERA) !=
			PackageManager.PERMISSION_GRANTED) {
			// The camera permission is requested with request code 1 only when it is not yet
			// granted.
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	/**
	 * Safe wrapper around opening {@link #mCamera}
	 *
	 * @return <tt>true</tt> if the camera device was successfully acquired, or
	 *         <tt>false</tt> if the camera failed to be opened
	 */
	private boolean safeCameraOpen(int id) {
		// Any camera already held is released before opening, since an open device cannot be
		// opened again. On failure, a dialog is shown whose OK button closes the activity, and
		// false is returned.
		boolean qOpened = false;
		try {
			releaseCamera();
			mCamera = Camera.open(id);
			qOpened = (mCamera != null);
		} catch (Exception e) {
			Log.e(getString(R.string.APP_NAME), "failed to open Camera");
			e.printStackTrace();
			new AlertDialog.Builder(this)
					.setTitle(R.string.MSG_CAMERA_ERROR_TITLE)
					.setMessage(e.getMessage())
					.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ScannerActivity.this.finish();
						}
					})
					.show();
		}

		return qOpened;
	}

	/**
	 * Safe method to close the {@link #mCamera} instance.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			// Preview is stopped and the callback detached before release, so no further frames
			// reach onPreviewFrame.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is reopened only when Constants.checkPermissions returns true; it is given
		// request code 10, the code handled in onActivityResult.
		if (Constants.checkPermissions(this,
				10, Manifest.permission.CAMERA)) {
			resumeCamera();
		}
	}

	/**
	 * Reopens the camera and, when returning from the lock screen, restarts the preview.
	 */
	private void resumeCamera() {
		safeCameraOpen(cameraId);
		mPreviewing = true;

		if (isWakeUpFromLockScreen) {
			setPreviewDisplayHolder(surfaceHolder);
			setCameraForPreview();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result with code 10 either resumes the camera, if permission is now granted, or closes
		// the scanner.
		if (requestCode == 10) {
			if (checkSelfPermission(Manifest.permission.CAMERA) ==
							PackageManager.PERMISSION_GRANTED) {
				resumeCamera();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because the Camera object is a shared resource, it's very important to release it when the activity is paused.
		releaseCamera();

		mPreviewing = false;
		// The surface may outlive the pause, so the next resume must restart the preview itself;
		// surfaceDestroyed clears this again.
		isWakeUpFromLockScreen = true;
	}

	@Override
	protected void onDestroy() {
		zBarTimer.cancel();
		scanningTimer.cancel();
		super.onDestroy();
	}

	private void setCamera() {
		if (mCamera == null) {
			return;
		}

		// The preview is rotated 90 degrees for a portrait display. Auto focus is used only where
		// it is supported, otherwise the camera keeps its default mode.
		mCamera.setDisplayOrientation(90);

		Camera.Parameters params = mCamera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		mCamera.setParameters(params);
	}

	public void setupScanner() {
		mScanner = new ImageScanner();
		// A density of 3 on both axes makes ZBar scan every third row and column.
		mScanner.setConfig(0, Config.X_DENSITY, 3);
		mScanner.setConfig(0, Config.Y_DENSITY, 3);

		// get scan modes from user setting
		int[] symbols = getIntent().getIntArrayExtra("SCAN_MODES");

		// Without a SCAN_MODES extra, the scanner keeps ZBar's default set of enabled symbologies.
		if (symbols != null) {
			// disable all symbologies (0) before enabling the ones selected by user
			mScanner.setConfig(0, Config.ENABLE, 0);
			// now enable symbols selected by user
			for (int symbol : symbols) {
				mScanner.setConfig(symbol, Config.ENABLE, 1);
			}
		}
	}

	private void setPreviewDisplayHolder(SurfaceHolder holder) {
		try {
			// If the camera failed to open, attaching the display is skipped without error.
			if (mCamera != null) mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			DeveloperLog.getLog().error("IOException caused by setPreviewDisplay()", e);
			new AlertDialog.Builder(this)
					.setTitle(R.string.MSG_CAMERA_ERROR_TITLE)
					.setMessage(e.getMessage())
					.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ScannerActivity.this.finish();
						}
					})
					.show();
		}
	}

	private void setCameraForPreview() {
		try {
			if (mCamera != null) {
				// The steps run in order: stop, apply parameters, attach this frame callback,
				// start, then begin the autofocus loop. Any failure shows a dialog that closes the
				// activity.
				mCamera.stopPreview();
				setCamera();
				mCamera.setPreviewCallback(this);
				mCamera.startPreview();
				mCamera.autoFocus(autoFocusCB);
			}
		} catch (Exception e) {
			DeveloperLog.getLog().error(getString(R.string.APP_NAME), e);
			new AlertDialog.Builder(this)
					.setTitle(R.string.MSG_CAMERA_ERROR_TITLE)
					.setMessage(e.getMessage())
					.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ScannerActivity.this.finish();
						}
					})
					.show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setPreviewDisplayHolder(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Every change of surface size or format restarts the preview with fresh parameters.
		setCameraForPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}

		// With the surface gone, the next resume waits for surfaceCreated and surfaceChanged
		// instead of starting the preview itself.
		isWakeUpFromLockScreen = false;
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (mCamera != null && mPreviewing) {
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read for every frame. "Y800" makes ZBar treat the buffer as 8-bit
		// greyscale, which reads the luminance plane at the start of the default NV21 preview
		// data.
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();

		imageToBeScanned = new Image(size.width, size.height, "Y800");
		imageToBeScanned.setData(data);

		// A new frame clears the flag, so the next timer run scans it.
		imageWasScanned = false;
	}

	public void scanQR() {
		// A run is skipped when no frame exists yet or the latest one was already scanned; at 250
		// ms intervals, most preview frames are never scanned.
		if (imageToBeScanned == null || imageWasScanned) {
			return;
		} else {
			imageWasScanned = true;
		}

		// A non-zero count means symbols were found. The first one with non-empty data is returned
		// with its type as RESULT_OK, and clearing mPreviewing stops autofocus from being
		// rescheduled.
		if (mScanner.scanImage(imageToBeScanned) != 0) {

			SymbolSet syms = mScanner.getResults();

			for (Symbol sym : syms) {
				String symData = sym.getData();
				if (!TextUtils.isEmpty(symData)) {
					mPreviewing = false;
					Intent dataIntent = new Intent();
					dataIntent.putExtra("SCAN_RESULT", symData);
					dataIntent.putExtra("SCAN_RESULT_TYPE", sym.getType());
					setResult(RESULT_OK, dataIntent);
					finish();
					break;
				}
			}
		}
	}

	/**
	 * Whether focusing succeeded or not, another attempt is posted 1000 ms later. The loop ends
	 * when mPreviewing is false or the camera is null.
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
}
