/*
 * Stand-in for the ZBar library (net.sourceforge.zbar, the ZBar Android SDK), which is native code
 * and not served. Only the members the app calls; ImageScanner hands the decoding on to ZXing core.
 *
 * The symbols found by the last scan.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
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
