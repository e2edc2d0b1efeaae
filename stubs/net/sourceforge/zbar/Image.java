/*
 * Stand-in for the ZBar barcode reader's Java classes (net.sourceforge.zbar), whose native
 * library is built for Android's C library and cannot load on this host. Only the members that
 * ScannerActivity calls; the decoding is done by ZXing.
 */
package net.sourceforge.zbar;

/**
 * A camera frame. Only the format "Y800" is read: its first width * height bytes are the
 * luminance plane.
 */
public class Image {

	private final int width;
	private final int height;
	private byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	byte[] getData() {
		return data;
	}
}
