/*
 * Runs receipt uploads end to end against a ReceiptServer on the loopback address. Before each
 * test a server is started on a free port with token secret, the saved URL is pointed at it, and
 * the test logs in and opens MainActivity. Uploads start through MainScreenTest.xm; receipts are
 * picked in CameraRollActivity or FileExplorerActivity, and the picker's result is fed back to
 * MainActivity. The test then runs the main looper until the upload's toast shows and reads what
 * the server wrote. The server names each receipt by arrival count plus file name, for example
 * 2-big.png, so expected names depend on upload order within a test.
 */
package com.branerix.xm.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.branerix.xm.android.common.Constants;
import com.branerix.xm.android.receipts.ReceiptUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import receiptserver.ReceiptServer;

/**
 * J13: receipts picked through the page are uploaded to the receipt server (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * This is the folder where the server writes each receipt and, beside it, a .properties file
	 * with its form fields and content type.
	 */
	private File received;
	private ReceiptServer server;
	private MainActivity main;

	@Before
	public void startServerAndLogIn() throws Exception {
		received = Files.createTempDirectory("received").toFile();
		// Port 0 lets the system choose a free port, and url() reads the chosen port back.
		server = new ReceiptServer(0, received, "secret");
		server.start();
		// commit writes synchronously, so the URL is stored before LoginActivity reads it.
		LoginTest.preferences().edit().putString("URL", server.url("/login")).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		main = Robolectric.buildActivity(MainActivity.class, LoginTest.logIn(login, "alice", "pw")).setup().get();
	}

	@After
	public void stopServer() {
		// Stopping after each test frees the port; stop(0) waits no time for open exchanges.
		server.stop();
	}

	/**
	 * Random pixels barely compress, so a 300-pixel PNG is large while a 16-pixel one stays small.
	 * Seeding with size gives the same bytes on every run, and OR with 0xFF000000 makes every
	 * pixel opaque.
	 */
	static File image(File file, int size) throws Exception {
		int[] pixels = new int[size * size];
		Random random = new Random(size);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = random.nextInt() | 0xFF000000;
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Runs the main looper until done holds, such as the toast that ends an upload: the server has
	 * answered every receipt by then.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Waits up to 400 × 25 ms, about 10 s, and runs posted main-thread work such as toasts on
		// each pass. On timeout it returns quietly, so the caller's assertions report the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Properties receipt(String name) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(received, name + ".properties"))) {
			properties.load(in);
		}
		return properties;
	}

	private Intent pickInExplorer(String actionUrl, String token, String fileName) {
		// The auth URL points at AUTH_PATH, where the server compares the Authorization header
		// with its token.
		MainScreenTest.xm(main).uploadReceiptFile(actionUrl, token, server.url(ReceiptServer.AUTH_PATH), "T2", "L2");
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
		// Clicks the row whose title is the file name, which selects that file in the explorer.
		explorer.getListView().performItemClick(null, ReceiptPickerTest.titles(explorer.getListView()).indexOf(fileName), 0);
		// The explorer's result intent goes back to MainActivity as if the explorer had finished.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
		return intent;
	}

	@Test
	public void receiptsFromCameraRollAndFileExplorerReachTheServer() throws Exception {
		File store = ReceiptPickerTest.emptyStore();
		File big = image(new File(store, "big.png"), 300);
		image(new File(store, "small.png"), 16);
		// Making big.png a minute older sets its place in the roll; the receipt names below expect
		// small.png to arrive first.
		big.setLastModified(System.currentTimeMillis() - 60000);
		// The assertions on 2-big.png expect it to be recompressed, so the source must be at least
		// 100 × 1024 bytes.
		assertTrue(big.length() >= 100 * 1024);

		MainScreenTest.xm(main).uploadReceipts(server.url("/api/uploadReceipts"), null, null, "T1", "L1");
		Intent rollIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		CameraRollActivity roll = Robolectric.buildActivity(CameraRollActivity.class, rollIntent).setup().get();
		GridView grid = roll.findViewById(R.id.gridView);
		ReceiptPickerTest.tap(grid, 0);
		ReceiptPickerTest.tap(grid, 1);
		roll.findViewById(R.id.roll_btn_upload).performClick();
		shadowOf(main).receiveResult(rollIntent, 7, shadowOf(roll).getResultIntent());

		// One toast ends an upload, so by then both receipts are on disk.
		await(() -> ShadowToast.shownToastCount() >= 1);
		assertEquals("T1", receipt("1-small.png").getProperty("trackingNumber"));
		Properties bigFields = receipt("2-big.png");
		// The arguments are the counts of uploaded and failed receipts, here 2 and 0.
		assertEquals(main.getString(R.string.MSG_RECEIPTS_UPLOADED, 2, 0), ShadowToast.getTextOfLatestToast());
		assertEquals("T1", bigFields.getProperty("trackingNumber"));
		assertEquals("L1", bigFields.getProperty("lineItemId"));
		assertEquals("image/jpeg", bigFields.getProperty("contentType"));
		byte[] sent = Files.readAllBytes(new File(received, "2-big.png").toPath());
		// The PNG arrives re-encoded as JPEG: it is smaller than the source, starts with the JPEG
		// marker bytes FF D8, and is typed image/jpeg.
		assertTrue(sent.length < big.length());
		assertEquals((byte) 0xFF, sent[0]);
		assertEquals((byte) 0xD8, sent[1]);

		// The camera roll again: the two receipts just sent are dimmed and disabled, one added since is not.
		File added = image(new File(store, "added.png"), 16);
		MainScreenTest.xm(main).uploadReceipts(server.url("/api/uploadReceipts"), null, null, "T1", "L1");
		roll = Robolectric.buildActivity(CameraRollActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		GridView again = roll.findViewById(R.id.gridView);
		ImageView[] images = new ImageView[3];
		for (int i = 0; i < images.length; i++) {
			// Each cell is built straight from the adapter and its ImageView found by TAG_IMAGE.
			// The bitmaps fill in later, hence the await below.
			images[i] = again.getAdapter().getView(i, null, again).findViewWithTag(CameraRollActivity.TAG_IMAGE);
		}
		await(() -> Arrays.stream(images).allMatch(image -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null));
		for (int i = 0; i < images.length; i++) {
			// Only added.png was never uploaded. Uploaded cells must be disabled and drawn at
			// alpha 100 of 255, while the new cell stays enabled at 255.
			boolean uploaded = !added.equals(again.getAdapter().getItem(i));
			assertEquals(!uploaded, ((View) images[i].getParent()).isEnabled());
			assertEquals(uploaded ? 100 : 255, images[i].getDrawable().getAlpha());
		}

		image(new File(Environment.getExternalStorageDirectory(), "scan.png"), 16);
		// Token secret matches the server's, so this POST to /expenses/receipts, which does not
		// end in /uploadReceipts, is accepted.
		pickInExplorer(server.url("/expenses/receipts"), "secret", "scan.png");
		await(() -> ShadowToast.shownToastCount() >= 2);
		// This is the third receipt the server took in this test, so its name starts with 3.
		Properties scanFields = receipt("3-scan.png");
		assertEquals("T2", scanFields.getProperty("trackingNumber"));
		assertEquals("L2", scanFields.getProperty("lineItemId"));
	}

	@Test
	public void refusedTokenAndUnsupportedFilesUploadNothing() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The developer log is switched on so that the refused token is written to the log file
		// the loop below polls.
		SettingsTest.save(server.url("/login"), true, false);
		image(new File(Environment.getExternalStorageDirectory(), "scan.png"), 16);
		Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), new byte[10]);

		// stolen does not match the server's token, so no toast is awaited. The loop instead polls
		// the log for the refusal, up to 200 × 25 ms, about 5 s.
		pickInExplorer(server.url("/expenses/receipts"), "stolen", "scan.png");
		File log = new File(Constants.LOG_FILE_PATH);
		for (int i = 0; i < 200 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("token is invalid")); i++) {
			Thread.sleep(25);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("The token is invalid"));

		// A .txt file sent to /uploadReceipts, which needs no token, is not uploaded: the toast
		// reports 0 uploaded and 0 failed, and the folder stays empty.
		pickInExplorer(server.url("/api/uploadReceipts"), null, "notes.txt");
		await(() -> ShadowToast.shownToastCount() >= 1);
		assertEquals(main.getString(R.string.MSG_RECEIPTS_UPLOADED, 0, 0), ShadowToast.getTextOfLatestToast());
		assertEquals(0, received.list().length);

		// With the server gone, the receipt is counted as failed and can be picked again.
		server.stop();
		String scan = new File(Environment.getExternalStorageDirectory(), "scan.png").getPath();
		pickInExplorer(server.url("/expenses/receipts"), "secret", "scan.png");
		await(() -> !ReceiptUploadService.getInstance().isReceiptUploaded(scan));
		assertFalse(ReceiptUploadService.getInstance().isReceiptUploaded(scan));
		// The failed upload is not recorded, so scan.png can be picked again. This time the toast
		// reports 0 uploaded and 1 failed.
		pickInExplorer(server.url("/api/uploadReceipts"), null, "scan.png");
		await(() -> ShadowToast.shownToastCount() >= 2);
		assertEquals(main.getString(R.string.MSG_RECEIPTS_UPLOADED, 0, 1), ShadowToast.getTextOfLatestToast());
		assertFalse(ReceiptUploadService.getInstance().isReceiptUploaded(scan));
	}
}
