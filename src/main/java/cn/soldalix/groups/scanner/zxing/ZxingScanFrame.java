package cn.soldalix.groups.scanner.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import cn.soldalix.groups.logic.capture.DecodeHandler;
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
    public synchronized void requestPreviewFrame(final DecodeHandler handler) {
        if (camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The whole NV21 frame: its luminance plane comes first.
                Camera.Size size = camera.getParameters().getPreviewSize();
                try {
                    Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
                    handler.postResult(result.getText(), null);
                } catch (ReaderException e) {
                    requestPreviewFrame(handler);
                }
            }
        });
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
