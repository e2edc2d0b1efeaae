/*
 * Stand-in for the ZBar barcode reader's Java classes (net.sourceforge.zbar), whose native
 * library is built for Android's C library and cannot load on this host. Only the members that
 * ScannerActivity calls; the decoding is done by ZXing.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The barcodes found by the last ImageScanner.scanImage.
 */
public class SymbolSet extends AbstractCollection<Symbol> {

	private final List<Symbol> symbols = new ArrayList<>();

	void addSymbol(Symbol symbol) {
		symbols.add(symbol);
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}

	@Override
	public int size() {
		return symbols.size();
	}
}
