/*
 * Stand-in for the ZBar barcode reader's Java classes (net.sourceforge.zbar), whose native
 * library is built for Android's C library and cannot load on this host. Only the members that
 * ScannerActivity calls; the decoding is done by ZXing.
 */
package net.sourceforge.zbar;

/**
 * One decoded barcode: its symbology (ZBar's numbers, as ImageScanner maps them) and its text.
 */
public class Symbol {

	private final int type;
	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
