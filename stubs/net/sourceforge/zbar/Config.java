/*
 * Stand-in for the ZBar barcode reader's Java classes (net.sourceforge.zbar), whose native
 * library is built for Android's C library and cannot load on this host. Only the members that
 * ScannerActivity calls; the decoding is done by ZXing.
 */
package net.sourceforge.zbar;

/**
 * The settings that ImageScanner.setConfig takes.
 */
public class Config {
	public static final int ENABLE = 0;
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
