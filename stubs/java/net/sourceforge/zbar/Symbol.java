/*
 * Stand-in for the ZBar library (net.sourceforge.zbar, the ZBar Android SDK), which is native code
 * and not served. Only the members the app calls; ImageScanner hands the decoding on to ZXing core.
 *
 * One decoded barcode.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The decoded text. */
    public String getData() {
        return data;
    }
}
