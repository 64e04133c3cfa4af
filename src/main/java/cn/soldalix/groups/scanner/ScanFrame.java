package cn.soldalix.groups.scanner;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.IOException;

import cn.soldalix.groups.logic.capture.DecodeHandler;

/**
 * The camera a code is scanned with, and the part of its preview the code is looked for in.
 */
public interface ScanFrame {

    /**
     * Sets the size of the preview on the screen; the framing rectangle follows from it.
     */
    void setup(Context context, int width, int height);

    /**
     * Opens the camera and shows its preview in the holder.
     *
     * @throws IOException when the camera cannot be opened or shown
     */
    void openCamera(SurfaceHolder holder) throws IOException;

    /** The part of the preview (in screen pixels) the code is looked for in; null before setup. */
    Rect getFramingRect();

    /**
     * Decodes the next preview frames until one holds a code, which goes to the handler's
     * postResult; does nothing while the camera is closed.
     */
    void requestPreviewFrame(DecodeHandler handler);

    /** Closes the camera. */
    void release();
}
