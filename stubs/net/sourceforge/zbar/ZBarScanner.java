// Stand-in for the ZBar Android wrapper's ZBarScanner (net.sourceforge.zbar), which no registry
// serves (its decoder is a native library). It decodes the barcode in a bitmap with the served
// ZXing core instead.
package net.sourceforge.zbar;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ZBarScanner {

    /** Returns the barcode found in bitmap, or null for a null bitmap or when none is found. */
    public BarcodeResult getBarcodeResult(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new MultiFormatReader().decode(binary);
            return new BarcodeResult(result.getText());
        } catch (ReaderException e) {
            return null;
        }
    }
}
