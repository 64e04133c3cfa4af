package cn.soldalix.groups.logic.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.soldalix.groups.scanner.ResultCallback;
import cn.soldalix.groups.scanner.ScanFrame;

/**
 * The handler a scan screen's decoding reports to, on the main thread. Made once the camera is
 * open, it has the frame decode its preview until a code is found. A decoded code arrives as
 * DECODE_SUCCEEDED (text in obj, preview bitmap in data "bitmap" if any) and goes to the screen;
 * after quit() nothing more is delivered.
 */
public class DecodeHandler extends Handler {

    public static final int DECODE_SUCCEEDED = 0x51;
    public static final int DECODE_FAILED = 0x52;

    private final ResultCallback callback;
    private final ScanFrame scanFrame;
    private boolean quit;

    public DecodeHandler(ResultCallback callback, ScanFrame scanFrame) {
        super(Looper.getMainLooper());
        this.callback = callback;
        this.scanFrame = scanFrame;
        scanFrame.requestPreviewFrame(this);
    }

    /** The camera frame this handler decodes for. */
    public ScanFrame getScanFrame() {
        return scanFrame;
    }

    /** Reports a decoded code. */
    public void postResult(String text, Bitmap preview) {
        Message message = obtainMessage(DECODE_SUCCEEDED, text);
        if (preview != null) {
            android.os.Bundle data = new android.os.Bundle();
            data.putParcelable("bitmap", preview);
            message.setData(data);
        }
        message.sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (quit) {
            return;
        }
        if (msg.what == DECODE_SUCCEEDED && msg.obj instanceof String) {
            Bitmap preview = msg.peekData() != null ? (Bitmap) msg.getData().getParcelable("bitmap") : null;
            callback.handleDecodeResult((String) msg.obj, preview);
        }
    }

    /** Stops delivering results and drops the pending ones. */
    public void quit() {
        quit = true;
        removeCallbacksAndMessages(null);
    }
}
