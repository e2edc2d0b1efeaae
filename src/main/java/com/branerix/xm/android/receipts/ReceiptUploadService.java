/*
 * Uploads receipt images to a server on a background thread and reports progress through an
 * Android Handler. A single shared instance is set up by initialise with the user agent, the
 * cookie and, for URLs other than the backend one, a token and an auth URL. uploadReceipts then
 * marks each path in a shared list and starts an UploadThread. The thread checks the token when
 * needed and sends one multipart POST per receipt, first shrinking files of 100 KB or more into a
 * temporary JPEG. It sends handler messages before, during and after the loop, and unmarks failed
 * uploads so that isReceiptUploaded reports them as not uploaded.
 */
package com.branerix.xm.android.receipts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.branerix.xm.android.activity.R;
import com.branerix.xm.android.common.Constants;
import com.branerix.xm.android.common.DeveloperLog;
import com.branerix.xm.android.common.HttpClientManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ReceiptUploadService {
	/**
	 * Compression threshold in kilobytes. createMultiEntity compares size/1024 against it, so a
	 * file of 102400 bytes or more is compressed.
	 */
	public static final int MAX_RECEIPT_FILE_SIZE = 100; // kb

	/**
	 * Temporary folder for compressed copies, inside the receipts store; it is cleared after a
	 * successful token check and again after the upload loop.
	 */
	private static final String COMPRESSED_TEMP_PATH = new File(new File(Constants.RECEIPTS_STORE_PATH), "Compressed").getAbsolutePath();

	private static final int COMPRESS_PICTURE_QUALITY = 80;
	private static final String AUTHENTICATION_KEY = "Authorization";
	private static final String USER_AGENT_KEY = "User-Agent";
	/**
	 * Despite the name, this is the request header "Cookie"; isTokenValid also reads a response
	 * header of this name to replace mCookie.
	 */
	private static final String SET_COOKIE_KEY = "Cookie";
	private static final String RECEIPT_TRACKING_NUMBER_KEY = "trackingNumber";
	private static final String RECEIPT_LINE_ITEM_ID_KEY = "lineItemId";
	private static final String RECEIPT_FILE_KEY = "file";
	private static final String RECEIPT_UPLOAD_INDEX_KEY = "receiptUploadIndex";
	/**
	 * Static counter shared by all upload threads, so each request in the process gets a distinct
	 * receiptUploadIndex, starting at 1.
	 */
	private static final AtomicInteger uploadIndex = new AtomicInteger(1);

	private String mCookie;
	private String mToken;
	private String mUserAgent;
	private String mReceiptsAuthUrl;
	private static ReceiptUploadService mInstance;
	private boolean mInitialised = false;
	/**
	 * Paths of receipts that are queued or uploaded. The list is synchronized because upload
	 * threads remove entries while callers add and query them.
	 */
	private List mUploadedReceipts;

	private BitmapFactory.Options loadOptions = null;

	public static ReceiptUploadService getInstance() {
		if (mInstance == null) {
			mInstance = new ReceiptUploadService();

		}
		return mInstance;
	}

	private ReceiptUploadService() {
	}

	/**
	 * A null path gives false. The list is created on first use, so this works before initialise.
	 */
	public boolean isReceiptUploaded(String receiptPath) {
		boolean ret = false;
		if (receiptPath != null) {
			if (mUploadedReceipts == null) {
				mUploadedReceipts = Collections.synchronizedList(new LinkedList());
			}
			ret = mUploadedReceipts.contains(receiptPath);
		}
		return ret;
	}

	/**
	 * Each call replaces the marked-path list, so earlier marks are forgotten. The shared decode
	 * options sample at 1/4 width and height in RGB_565 and serve loadScaledBitmap only. isOnline
	 * decides whether the upload POST carries the user agent, cookie and token headers.
	 */
	public void initialise(String token, String userAgent, String cookie, String receiptsAuthUrl, boolean isOnline) {
		this.mToken = token;
		this.mUserAgent = userAgent;
		this.mCookie = cookie;
		this.mReceiptsAuthUrl = receiptsAuthUrl;
		mUploadedReceipts = Collections.synchronizedList(new LinkedList());
		this.loadOptions = new BitmapFactory.Options();
		this.loadOptions.inTempStorage = new byte[16 * 1024];
		this.loadOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		this.loadOptions.inPurgeable = true;
		this.loadOptions.inSampleSize = 4;
		this.loadOptions.inInputShareable = true;

		mInitialised = isOnline;
	}

	/**
	 * Passes no token or auth URL, so an upload to a URL not ending in "/uploadReceipts" logs an
	 * error and stops.
	 */
	public void initialise(String userAgent, String cookie, boolean isOnline) {
		this.initialise(null, userAgent, cookie, null, isOnline);
	}

	/**
	 * Marks every path before the thread starts, so isReceiptUploaded is true at once. The list
	 * must already exist, created by initialise or isReceiptUploaded, or the loop throws.
	 */
	public void uploadReceipts(final ReceiptFile[] receipts, final String actionUrl, final Handler handler,
									final Context context) {
		for (ReceiptFile receiptFile : receipts) {
			mUploadedReceipts.add(receiptFile.getReceiptPath());
		}
		UploadThread uploadThread = new UploadThread(receipts, handler, actionUrl, context);
		uploadThread.start();

	}


	/**
	 * Decodes with the options from initialise, then stretches the result to w by h. On any
	 * exception it prints the error and returns the last assigned bitmap: null if decoding failed,
	 * the unscaled one if scaling failed.
	 */
	public Bitmap loadScaledBitmap(String p, int w, int h) {
		Bitmap capturedReceiptBitmap = null;
		try {
			FileInputStream fis = new FileInputStream(p);
			capturedReceiptBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, this.loadOptions);
			fis.close();
			capturedReceiptBitmap = Bitmap.createScaledBitmap(capturedReceiptBitmap, w, h, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return capturedReceiptBitmap;
	}

	public Bitmap loadBitmap(String p, Matrix matrix, BitmapFactory.Options options) {
		Bitmap capturedReceiptBitmap = null;
		try {
			// Adds the EXIF rotation after the caller's scale in the same matrix, so the caller's
			// Matrix object is changed.
			matrix.postRotate(readImageDegree(p));

			FileInputStream fis = new FileInputStream(p);
			capturedReceiptBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
			fis.close();

			capturedReceiptBitmap = Bitmap.createBitmap(capturedReceiptBitmap, 0, 0, capturedReceiptBitmap.getWidth(), capturedReceiptBitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return capturedReceiptBitmap;
	}

	/**
	 * Maps the EXIF orientation tag to degrees; flipped, transposed or missing orientations all
	 * give 0.
	 */
	private int readImageDegree(String imagePath) throws IOException {
		int degree;
		ExifInterface exif = new ExifInterface(imagePath);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
		}
		return degree;
	}

	class UploadThread extends Thread {

		private ReceiptFile[] receipts;
		private Handler handler;
		private String actionUrl;
		private Context context;
		private int receiptsCount;

		public UploadThread(ReceiptFile[] receipts, Handler handler, String actionUrl, Context context) {
			this.receipts = receipts;
			this.handler = handler;
			this.actionUrl = actionUrl;
			this.context = context;
			// A null array gives 0, which makes run return at once without sending any message.
			this.receiptsCount = receipts != null ? receipts.length : 0;
		}

		@Override
		public void run() {
			if (this.receiptsCount == 0)
				return;

			// Message 3 carries the receipt count before any network work starts.
			sendMessage(3, this.receiptsCount, null);

			HttpClient httpclient = HttpClientManager.getNewHttpClient();
			BasicCookieStore cookieStore = new BasicCookieStore();
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			// Only URLs ending in "/uploadReceipts" skip the token check and the Authorization
			// header.
			boolean isXMBackendUpload = actionUrl.endsWith("/uploadReceipts");
			boolean tokenValid = false;
			try {
				if (!isXMBackendUpload) {
					if (mToken == null || mReceiptsAuthUrl == null) {
						httpclient.getConnectionManager().shutdown();
						DeveloperLog.getLog().error(
								"Failed to upload receipts. Error: Upload failed because the receipt token cannot be found");
						// On this return and on the invalid-token return below, the paths stay
						// marked; only the exception branch unmarks them.
						return;
					} else {
						tokenValid = isTokenValid(httpclient, localContext);
						if (!tokenValid) {
							httpclient.getConnectionManager().shutdown();
							DeveloperLog.getLog().error("Failed to upload receipts. Error: The token is invalid, please login again.");
							return;
						} else {
							// Clears leftovers in the temp folder before new compressed copies are
							// written.
							deleteTempCompressPath();
						}
					}
				}
			} catch (Exception e) {
				DeveloperLog.getLog().error("ReceiptUpload Exception", e);
				httpclient.getConnectionManager().shutdown();
				for (ReceiptFile receiptFile : receipts) {
					mUploadedReceipts.remove(receiptFile.getReceiptPath());
				}
				return;
			}

			DeveloperLog.getLog().info("Receipts init actionUrl:" + this.actionUrl);

			// One POST object is reused for every receipt and only its entity changes.
			// isTokenValid has already run, so the cookie header uses any refreshed value.
			HttpPost httppost = new HttpPost(URI.create(this.actionUrl));

			if (mInitialised) {
				httppost.setHeader(USER_AGENT_KEY, mUserAgent);
				httppost.setHeader(SET_COOKIE_KEY, mCookie);
				if (!isXMBackendUpload) {
					httppost.setHeader(AUTHENTICATION_KEY, mToken);
				}

			}

			// [0] = uploaded, [1] = failed
			int[] reportProgress = new int[2];
			// Each receipt ends as a counted success or a counted failure, or it is skipped. An
			// unsupported type or a null entity sends nothing, counts nothing and leaves the path
			// marked.
			for (int i = 0; i < this.receipts.length; i++) {

				ReceiptFile receiptFile = this.receipts[i];
				if (!Constants.isSupporedImage(receiptFile.getReceiptPath())) {
					DeveloperLog.getLog().error(
							"Failed to upload " + receiptFile.toString() + ". Error:" + "The file type is not supported.");
					continue;
				}
				try {
					MultipartEntity mpEntity = createMultiEntity(receiptFile, this.context);
					if (mpEntity != null) {
						// The index part is added after the form parts and takes a new number even
						// when an earlier request failed.
						mpEntity.addPart(RECEIPT_UPLOAD_INDEX_KEY, new StringBody(String.valueOf(uploadIndex.getAndIncrement())));
						httppost.setEntity(mpEntity);
						HttpResponse response = httpclient.execute(httppost, localContext);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							reportProgress[0] += 1;
							DeveloperLog.getLog().info("Successfully to upload receipt " + receiptFile.toString());
						} else {
							if (mUploadedReceipts.contains(receiptFile.getReceiptPath())) {
								mUploadedReceipts.remove(receiptFile.getReceiptPath());
							}
							reportProgress[1] += 1;
							DeveloperLog.getLog().error(
									"Failed to upload " + receiptFile.toString() + ". Error:"
											+ response.getStatusLine().toString());
						}
						// Reads the body to its end so the connection is freed before the next
						// request on the same client.
						EntityUtils.toString(response.getEntity());
						// Message 4 carries the same int[] object each time, so the handler sees
						// its values change while the thread keeps running.
						sendMessage(4, reportProgress, null);
					}
				} catch (Exception e) {
					// Counted and unmarked like a refused upload, so the receipt can be queued again.
					mUploadedReceipts.remove(receiptFile.getReceiptPath());
					reportProgress[1] += 1;
					sendMessage(4, reportProgress, null);
					DeveloperLog.getLog().error("ReceiptUpload Exception:", e);
				}
			}
			try {
				// Message 5 sends the final counts; the temp copies are then removed and the
				// client is shut down.
				sendMessage(5, reportProgress, null);
				deleteTempCompressPath();
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				DeveloperLog.getLog().error("ReceiptUpload Exception:", e);
			}

		}

		/**
		 * Sends a GET with the token to the auth URL. A 200 response with no Cookie header counts
		 * as valid; if the header is present, its value replaces mCookie for the upload that
		 * follows. Any other status gives false, and network errors propagate to run's catch.
		 */
		private boolean isTokenValid(HttpClient httpclient, HttpContext localContext) throws Exception {
			boolean valided = false;
			if (mToken != null && mReceiptsAuthUrl != null) {
				HttpGet getAuth = new HttpGet(mReceiptsAuthUrl);
				getAuth.setHeader(USER_AGENT_KEY, mUserAgent);
				getAuth.setHeader(AUTHENTICATION_KEY, mToken);
				getAuth.setHeader(SET_COOKIE_KEY, mCookie);
				HttpResponse response = httpclient.execute(getAuth, localContext);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Header responseCookie = response.getFirstHeader(SET_COOKIE_KEY);
					if (responseCookie != null) {
						valided = responseCookie.getValue() != null;
						mCookie = responseCookie.getValue();
					} else {
						valided = true;
					}
				}
				EntityUtils.toString(response.getEntity());
			}
			return valided;
		}

		private MultipartEntity createMultiEntity(ReceiptFile receiptFile, final Context context) throws Exception {

			File file = new File(receiptFile.getReceiptPath());
			// Rewrites the file in place and gets its byte count: -1 means the file is missing, 0
			// means it is empty.
			long receiptFileLength = forceSaveFile(file);
			if (receiptFileLength == -1) {
				DeveloperLog.getLog().info("Receipt file doesn't exist: " + receiptFile.getReceiptPath());
				return null;
			} else if (receiptFileLength == 0) {
				// Posted to the handler so the toast shows on the handler's thread rather than on
				// this worker thread. No request is made for this receipt.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.CAMERA_NOT_AVAILABLE),
								Toast.LENGTH_LONG).show();
					}
				});

				return null;
			}

			DeveloperLog.getLog().info("Length of receipt file before upload: " + receiptFileLength + " bytes");

			// The type comes from the path's extension, e.g. "receipt.png" gives "image/png"; a
			// compressed file is a JPEG.
			String contentType = "image/" + getReceiptFileExtension(receiptFile);
			// For example, 150000 bytes gives 146 KB and is compressed, while 102399 bytes gives
			// 99 and is sent as is.
			if (receiptFileLength / 1024 >= MAX_RECEIPT_FILE_SIZE) {
				file = compressReceiptFile(receiptFile);
				contentType = "image/jpeg";
			}

			MultipartEntity reqEntity = new MultipartEntity();
			FileBody fileBody = new FileBody(file, contentType);
			reqEntity.addPart(RECEIPT_FILE_KEY, fileBody);
			// A null tracking number or line item id is sent as an empty string, so every part is
			// present.
			reqEntity.addPart(RECEIPT_TRACKING_NUMBER_KEY,
					new StringBody(receiptFile.getTrackNumber() != null ? receiptFile.getTrackNumber() : ""));
			reqEntity.addPart(RECEIPT_LINE_ITEM_ID_KEY,
					new StringBody(receiptFile.getLineItemId() != null ? receiptFile.getLineItemId() : ""));
			return reqEntity;
		}

		/**
		 * Read out the file content and save it forcely
		 * 
		 * @param file
		 *            The image file need to check size
		 * @return The size of the file content.
		 * @throws IOException
		 */
		private long forceSaveFile(File file) throws IOException {

			// Reads the whole file into memory and writes it back; returns the byte count, or -1
			// when the file does not exist. A failed read throws and writes nothing back.
			if (!file.exists()) {
				return -1;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			FileInputStream fis = null;
			try {
				try {
					fis = new FileInputStream(file);
					byte[] buf = new byte[1024];
					int length = 0;
					while ((length = fis.read(buf)) != -1) {
						baos.write(buf, 0, length);
					}
					fis.close();
				} catch (IOException e) {
					DeveloperLog.getLog().error("Failed to open receipt file for size checking: " + e);
					throw e;
				}
			} finally {
				// if we successfully opened the file, close it
				if (fis != null) {
					fis.close();
				}
			}
			baos.flush();
			baos.close();

			byte[] content = baos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content);
			fos.flush();
			fos.close();
			return content.length;
		}

		private String getReceiptFileExtension(ReceiptFile receiptFile) {
			if (receiptFile.getReceiptPath() != null) {
				// A path with no dot gives the whole path, since lastIndexOf returns -1.
				return receiptFile.getReceiptPath().substring(receiptFile.getReceiptPath().lastIndexOf(".") + 1);
			}
			return "";
		}

		private File compressReceiptFile(ReceiptFile receiptFile) throws Exception {
			File originalReceiptFile = new File(receiptFile.getReceiptPath());
			long length = originalReceiptFile.length() / 1024;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;

			// The scale shrinks with size, using integer KB/100. For example, 900 KB gives
			// 1/(sqrt(9)+0.3) ≈ 0.303, and 150 KB gives 150/100 = 1, so 1/1.3 ≈ 0.769. Files under
			// 100 KB never reach here from createMultiEntity.
			float scale = (float) (1.0 / (Math.sqrt((length / MAX_RECEIPT_FILE_SIZE)) + 0.3));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap bitmap = ReceiptUploadService.this.loadBitmap(receiptFile.getReceiptPath(), matrix, options);

			// The copy keeps the original file name and extension but holds JPEG data. Two
			// receipts with the same file name map to the same path.
			File compressedImage = new File(getTempCompressPath() + "/" + receiptFile.getReceiptFileName());

			// If the file already exists, nothing is written and the existing file is returned.
			if (compressedImage.createNewFile()) {
				BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(compressedImage));
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_PICTURE_QUALITY, bout);
					bout.flush();
				} finally {
					bout.close();
				}
				bitmap.recycle();
				DeveloperLog.getLog()
						.info("Receipt Compressed(K bytes) Original size: " + length + "KB,  Compressed size: "
								+ compressedImage.length() / 1024 + "KB");

			} else {
				DeveloperLog.getLog().info(
						"Unable to create new file for compressed image: " + compressedImage.getAbsolutePath());
			}
			return compressedImage;
		}

		private String getTempCompressPath() {
			File compressFile = new File(COMPRESSED_TEMP_PATH);
			if (!compressFile.exists()) {
				// mkdir makes only the last folder, so the receipts store folder must already
				// exist.
				compressFile.mkdir();
			}
			return compressFile.getPath();
		}

		/**
		 * Deletes the folder's direct entries, then the folder itself.
		 */
		private void deleteTempCompressPath() {
			File compressFile = new File(COMPRESSED_TEMP_PATH);
			if (compressFile.exists()) {
				File[] files = compressFile.listFiles();
				for (File file : files) {
					file.delete();
				}
				compressFile.delete();
			}
		}

		/**
		 * Builds a fresh Message each time and puts it on the handler's queue; the handler gives
		 * each code its meaning.
		 */
		private void sendMessage(int what, Object obj, Bundle data) {
			final Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			if (data != null) {
				msg.setData(data);
			}
			handler.sendMessage(msg);
		}
	}
}
