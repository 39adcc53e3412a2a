/*
 * Stand-in for the ZBar library (net.sourceforge.zbar, the ZBar Android SDK), which is native code
 * and not served. Only the members the app calls; ImageScanner hands the decoding on to ZXing core.
 *
 * An image to scan: its size, its fourcc format and its pixel data.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
