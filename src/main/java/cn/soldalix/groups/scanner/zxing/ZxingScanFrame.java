package cn.soldalix.groups.scanner.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

import cn.soldalix.groups.scanner.ScanFrame;

/**
 * The back camera, with a square framing rectangle in the middle of the preview, for codes decoded
 * with ZXing.
 */
public class ZxingScanFrame implements ScanFrame {

    private Camera camera;
    private Rect framingRect;

    @Override
    public void setup(Context context, int width, int height) {
        // A square of five eighths of the shorter side, centred.
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        framingRect = new Rect(left, top, left + side, top + side);
    }

    @Override
    public synchronized void openCamera(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera to open");
            }
        }
        camera.setPreviewDisplay(holder);
        camera.setDisplayOrientation(90);
        camera.startPreview();
    }

    @Override
    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    public synchronized void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
