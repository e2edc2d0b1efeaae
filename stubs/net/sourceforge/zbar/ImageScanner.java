/*
 * Stand-in for the ZBar barcode reader's Java classes (net.sourceforge.zbar), whose native
 * library is built for Android's C library and cannot load on this host. Only the members that
 * ScannerActivity calls; the decoding is done by ZXing.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds barcodes in an Image with ZXing. Symbologies are named by ZBar's numbers; the sampling
 * densities are accepted and left unused, since ZXing reads every line it needs.
 */
public class ImageScanner {

	private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<>();

	static {
		FORMATS.put(8, BarcodeFormat.EAN_8);
		FORMATS.put(9, BarcodeFormat.UPC_E);
		FORMATS.put(12, BarcodeFormat.UPC_A);
		FORMATS.put(13, BarcodeFormat.EAN_13);
		FORMATS.put(25, BarcodeFormat.ITF);
		FORMATS.put(34, BarcodeFormat.RSS_14);
		FORMATS.put(35, BarcodeFormat.RSS_EXPANDED);
		FORMATS.put(38, BarcodeFormat.CODABAR);
		FORMATS.put(39, BarcodeFormat.CODE_39);
		FORMATS.put(57, BarcodeFormat.PDF_417);
		FORMATS.put(64, BarcodeFormat.QR_CODE);
		FORMATS.put(93, BarcodeFormat.CODE_93);
		FORMATS.put(128, BarcodeFormat.CODE_128);
	}

	private final Set<BarcodeFormat> enabled = EnumSet.copyOf(FORMATS.values());
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	/**
	 * With Config.ENABLE, turns a symbology on (value 1) or off (value 0); symbol 0 means all.
	 */
	public void setConfig(int symbol, int config, int value) {
		if (config != Config.ENABLE) {
			return;
		}
		Set<BarcodeFormat> formats = symbol == 0 ? EnumSet.copyOf(FORMATS.values())
				: FORMATS.containsKey(symbol) ? EnumSet.of(FORMATS.get(symbol)) : EnumSet.noneOf(BarcodeFormat.class);
		if (value != 0) {
			enabled.addAll(formats);
		} else {
			enabled.removeAll(formats);
		}
	}

	/**
	 * Returns how many barcodes were found; getResults gives them.
	 */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (enabled.isEmpty()) {
			return 0;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), image.getWidth(),
				image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			for (Map.Entry<Integer, BarcodeFormat> format : FORMATS.entrySet()) {
				if (format.getValue() == result.getBarcodeFormat()) {
					results.addSymbol(new Symbol(format.getKey(), result.getText()));
				}
			}
		} catch (ReaderException e) {
			// nothing found in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
