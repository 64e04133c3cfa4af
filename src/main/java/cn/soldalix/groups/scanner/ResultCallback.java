package cn.soldalix.groups.scanner;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * The screen a scan runs in: it receives the decoded text and offers the handler that decoding
 * reports to.
 */
public interface ResultCallback {

    /** The handler decoding reports to; null while the camera is not open. */
    Handler getHandler();

    /**
     * A code was decoded.
     *
     * @param scanText      the text of the code
     * @param barcodeBitmap the preview picture the code was found in, or null
     */
    void handleDecodeResult(String scanText, Bitmap barcodeBitmap);
}
