/*
 * Holds one NV21 camera frame with its face rectangle and turns the padded face area into a
 * Bitmap. cropBitmap widens the rectangle, clamps it to the frame, JPEG-encodes only that region
 * and decodes the bytes, while release drops the frame buffer.
 */
package cn.soldalix.architecture.brushface.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.guo.android_extend.java.ExtByteArrayOutputStream;

/**
 * 用于保存帧信息
 */

public class FaceFrame {

    //帧数据
    byte[] data;

    //宽度
    final int width;

    //高度
    final int height;

    // 切割位置
    Rect cropRect;

    public FaceFrame(byte[] data, int width, int height, Rect faceRect) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.cropRect = faceRect;
    }

    /**
     * The padded, clamped bounds are written back into cropRect, so a second call pads again from
     * the already widened rectangle; with padding 20 and left 10, left becomes max(-10, 0) = 0 and
     * stays 0 next time.
     */
    public Bitmap cropBitmap(int padding) {
        if (cropRect == null)
            return null;
        int left = cropRect.left - padding;
        int top = cropRect.top - padding;
        int right = cropRect.right + padding;
        int bottom = cropRect.bottom + padding;


        cropRect.left = Math.max(left, 0);
        cropRect.top = Math.max(top, 0);
        cropRect.right = Math.min(right, width);
        cropRect.bottom = Math.min(bottom, height);

        YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ExtByteArrayOutputStream baos = new ExtByteArrayOutputStream();
        // Only the cropRect region of the frame is encoded, at JPEG quality 78 out of 100.
        image.compressToJpeg(cropRect, 78, baos);
        byte[] cutData = baos.getByteArray();
        return BitmapFactory.decodeByteArray(cutData, 0, cutData.length);
    }

    public void release(){
        if (data != null){
            data = null;
        }
    }

}
