/*
 * Stand-in for the ZBar library (net.sourceforge.zbar, the ZBar Android SDK), which is native code
 * and not served. Only the members the app calls; the decoding is handed on to ZXing core
 * (com.google.zxing:core).
 *
 * Keeps ZBar's configuration: which symbologies are enabled (ZBar's defaults: all it decodes,
 * except the ISBN forms) and the scan densities. ZXing reads the rows it chooses itself, so only a
 * density of 0, which turns that scan direction off, changes the scan: X scans the image's rows,
 * Y its columns (the image turned a quarter).
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    // ZBar's symbology and config numbers
    private static final int NONE = 0;
    private static final int ENABLE = 0;
    private static final int X_DENSITY = 256;
    private static final int Y_DENSITY = 257;

    /** ZBar symbologies that ZXing decodes, to ZXing's formats. */
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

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
        FORMATS.put(64, BarcodeFormat.QR_CODE);
        FORMATS.put(93, BarcodeFormat.CODE_93);
        FORMATS.put(128, BarcodeFormat.CODE_128);
    }

    private final EnumSet<BarcodeFormat> mEnabled = EnumSet.copyOf(FORMATS.values());
    private int mXDensity = 1;
    private int mYDensity = 1;
    private List<Symbol> mResults = new ArrayList<>();

    public ImageScanner() {
    }

    /** symbol NONE (0) applies the setting to every symbology. */
    public void setConfig(int symbol, int config, int value) {
        // A symbology missing from FORMATS, such as the ISBN forms, is ignored here, where ZBar
        // would enable it.
        if (config == ENABLE) {
            for (Map.Entry<Integer, BarcodeFormat> format : FORMATS.entrySet()) {
                if (symbol == NONE || symbol == format.getKey()) {
                    if (value != 0)
                        mEnabled.add(format.getValue());
                    else
                        mEnabled.remove(format.getValue());
                }
            }
        } else if (config == X_DENSITY) {
            mXDensity = value;
        } else if (config == Y_DENSITY) {
            mYDensity = value;
        }
    }

    /**
     * Scans a greyscale image ("Y800" or "GREY": one luminance byte a pixel, row by row; longer
     * data, such as an NV21 frame's chroma plane, is ignored). Returns the number of symbols
     * found, 0 for none, -1 for an image it can't scan.
     */
    public int scanImage(Image image) {
        mResults = new ArrayList<>();
        if (!("Y800".equals(image.format) || "GREY".equals(image.format)) || image.data == null
                || image.data.length < image.width * image.height)
            return -1;
        if (mEnabled.isEmpty())
            return 0;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(mEnabled));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        Result result = null;
        if (mXDensity > 0)
            result = decode(reader, new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    0, 0, image.width, image.height, false));
        if (result == null && mYDensity > 0)
            result = decode(reader, turned(image));
        // At most one symbol a scan, unlike ZBar, which reports every barcode it finds in the
        // image.
        if (result != null)
            mResults.add(new Symbol(result.getText()));
        return mResults.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(new ArrayList<>(mResults));
    }

    private static Result decode(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** The image turned a quarter, so that its columns become rows. */
    private static LuminanceSource turned(Image image) {
        int w = image.width;
        int h = image.height;
        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                turned[x * h + (h - 1 - y)] = image.data[y * w + x];
        return new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false);
    }
}
