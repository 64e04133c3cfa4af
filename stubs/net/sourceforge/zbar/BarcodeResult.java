// Stand-in for the ZBar Android wrapper's BarcodeResult (net.sourceforge.zbar), which no registry
// serves: the text of a decoded barcode.
package net.sourceforge.zbar;

public class BarcodeResult {
    private final String contents;

    public BarcodeResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
