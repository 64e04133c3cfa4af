/*
 * Loads, orients, masks and saves bitmaps. Decoding goes through decodeSampledFile, which picks a
 * sample factor and calls decodeFileOrFallback, which tries decodeWebpFile when the platform
 * decoder returns null. Orientation comes from getExifOrientation, and getMediaOrientation is
 * consulted only when EXIF gives no rotation; rotateByExif applies the result, and saveBitmap runs
 * that rotation before compressing. Both save methods recycle the bitmap they wrote, so callers
 * must not use it afterwards.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;

import cn.soldalix.groups.MGApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lib.codec.image.webp.WebpCodec;

/**
 * 图片裁剪工具
 */
public class BitmapUtil {

    /**
     * Returns the raw EXIF orientation tag value, not degrees. It returns -1 when the tag is
     * absent, empty, unreadable or not an integer; a parse failure lands in the generic Exception
     * branch.
     */
    public static int getExifOrientation(Context context, String filepath) {
        int degree = -1;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            String value = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (value != null && value.length() > 0) {
                degree = Integer.parseInt(value);
            }
        } catch (IOException ex) {
            FileLogger.error("BitmapUtil", "getOrientationFromFile error");
        } catch (Exception ex) {
            FileLogger.errorWithThrowable("BitmapUtil", "getOrientationFromFile error", ex);
        }
        return degree;
    }

    /**
     * Rotation can come from either source: EXIF tag constants or MediaStore degrees. The checks
     * run 180, then 90, then 270, so the first match wins. With no rotation found, the same bitmap
     * object is returned; otherwise a new filtered, rotated copy is returned and the input is not
     * recycled here.
     */
    public static Bitmap rotateByExif(Context context, Bitmap bitmap, String filepath) {
        int orientation = getExifOrientation(context, filepath);
        int mediaOrientation;
        // The MediaStore lookup is skipped when EXIF already names a rotation, and -1 then keeps
        // it from matching any degree test.
        if (orientation != ExifInterface.ORIENTATION_ROTATE_180 && orientation != ExifInterface.ORIENTATION_ROTATE_90
                && orientation != ExifInterface.ORIENTATION_ROTATE_270) {
            mediaOrientation = getMediaOrientation(context, filepath);
        } else {
            mediaOrientation = -1;
        }
        int degree;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180
                || mediaOrientation == 180) {
            degree = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                || mediaOrientation == 90) {
            degree = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270
                || mediaOrientation == 270) {
            degree = 270;
        } else {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Queries the external images table for the row whose file path column equals path and reads
     * its orientation in degrees. It returns -1 when no row matches, the cursor is null or the
     * query throws, and the cursor is closed in every case.
     */
    public static int getMediaOrientation(Context context, String path) {
        int rotation = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.ORIENTATION },
                    MediaStore.Images.Media.DATA + "=?", new String[] {path}, null);

            if (cursor != null && cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rotation;
    }


    /**
     *  create the circle bitmap
     * @param bitmap the source bitmap
     * @param square is create square bitmap
     * @param bender scale the source to fill the square instead of centering it
     * @return the circle bitmap
     */
    public static Bitmap toCircle(Bitmap bitmap, boolean square, boolean bender) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int max = Math.max(w, h);

        // In square mode the output is max by max with circle radius max/2. Otherwise it stays w
        // by h with radius min(w, h)/2, so a 200x100 input gets a 200x100 canvas with a centered
        // circle of radius 50.
        int outW = square ? max : w;
        int outH = square ? max : h;

        Bitmap newBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        final int color = 0xffffffff;
        paint.setColor(color);
        // 消除锯齿
        paint.setAntiAlias(true);
        // Clears to fully transparent, so everything outside the circle stays see-through once the
        // SRC_IN draw keeps only the pixels inside it.
        canvas.drawARGB(0, 0, 0, 0);
        Rect orgRect;
        if (square) {
            orgRect = new Rect(0, 0, max, max);
        } else {
            orgRect = new Rect(0, 0, w, h);
        }
        int radius = square ? (max / 2) : (Math.min(w, h) / 2);
        canvas.drawCircle((square ? max : w) / 2, (square ? max : h) / 2, radius, paint);

        // 取两层绘制，显示上层
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect destRect = orgRect;
        if (bender) {
            // Bender mode stretches a non-square source to fill the square: for a 200x100 source
            // the canvas scale is 1 by 2.
            if (square && (w != max || h != max)) {
                Matrix matrix = new Matrix();
                matrix.setScale((float)max / (float)w, (float)max / (float)h);
                canvas.concat(matrix);
            }
            canvas.drawBitmap(bitmap, orgRect, orgRect, paint);
        } else {
            // Without bender, the source is drawn at its own size and centered in the square. For
            // 200x100, left = 0 and top = (200-100)/2 = 50, which leaves transparent bands that
            // the circle cuts through.
            if (square && (w != max || h != max)) {
                orgRect.set(0, 0, w, h);
                destRect = new Rect();
                int left = (max - w) / 2;
                int top = (max - h) / 2;
                destRect.set(left, top, left + w, top + h);
            }
            canvas.drawBitmap(bitmap, orgRect, destRect, paint);
        }

        return newBitmap;
    }

    /**
     * Does nothing below Ice Cream Sandwich; on newer versions it returns null at once. It reads a
     * 13-byte header, needs more than 12 bytes and a WebP match from WebpCodec, then buffers the
     * whole file in memory and decodes it. Read errors and out-of-memory both end in null.
     */
    public static Bitmap decodeWebpFile(String filePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            File f = new File(filePath);
            if (f.exists() && f.isFile() && f.canRead()) {
                FileInputStream fIn = null;
                try {
                    fIn = new FileInputStream(f);
                    byte[] buffer = new byte[13];

                    int n = fIn.read(buffer);
                    if (n > 12 && WebpCodec.isWebp(buffer)) {
                        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                        bOut.write(buffer, 0, n);

                        buffer = new byte[1024];
                        while ((n = fIn.read(buffer)) != -1) {
                            bOut.write(buffer, 0, n);
                        }
                        return WebpCodec.decode(bOut.toByteArray());
                    }
                } catch (IOException e) {
                    FileLogger.errorWithThrowable("BitmapUtil", "tryDecodeFileAsWebp error", e);
                } catch (OutOfMemoryError e) {
                    System.gc();
                } finally {
                    FileUtil.closeQuietly(fIn);
                }
            }
        }
        return null;
    }

    /**
     * The sample factor follows the longer side: a 4000x3000 file with imageSize 1000 gives
     * 4000/1000 = 4, while a 900x600 file stays at 1. BitmapFactory rounds non-power-of-two
     * factors down, so 3 decodes as 2. An empty path gives null.
     */
    public static Bitmap decodeSampledFile(String filePath, int imageSize) {
        if (StringUtils.isEmpty(filePath)) {
            return null;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (height > imageSize && height >= width) {
            inSampleSize = (int) (height / (float) imageSize);
        } else if (width > imageSize && height < width) {
            inSampleSize = (int) (width / (float) imageSize);
        }

        if (inSampleSize < 1) {
            inSampleSize = 1;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bmp = decodeFileOrFallback(filePath, options);
        if (bmp == null) {
            return null;
        }
        return bmp;
    }

    /**
     * Tries the platform decoder first, and only a null result triggers the WebP path. That path
     * returns null on newer Android versions, so null here means neither could decode the file.
     */
    public static Bitmap decodeFileOrFallback(String filePath, BitmapFactory.Options options) {
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
        if (bmp == null) {
            bmp = BitmapUtil.decodeWebpFile(filePath);
        }

        return bmp;
    }

    /**
     * 把图片保存为PNG文件，并返回对应的文件
     *
     * @param bmp      对应bitmap对象
     * @param fileName 文件名称
     * @return 图片对应的文件
     */
    public static File saveBitmapAsPng(Bitmap bmp, String fileName) {

        // Always writes into the app's file directory, replacing any file of the same name. PNG is
        // lossless, so compress ignores the quality of 90. The bitmap is recycled in finally even
        // when writing fails, and the File is returned whether or not anything was written.
        File file = new File(MGApp.getFileDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(out);
            bmp.recycle();
        }
        return file;
    }

    /**
     * 回收bitmap
     *
     * @param bmp bitmap对象
     */
    public static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * 保存裁剪的图片到输出路径
     *
     * @param context    上下文
     * @param bitmap     缩放后的图片对象
     * @param inputPath  原图的路径
     * @param outputPath 要输出的路径
     * @param quality    压缩质量，取值(0~100)
     * @return 是否保存成功
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String inputPath, String outputPath, int quality) {
        // Returns false without writing for a null bitmap, an empty path or an output file that
        // already exists, so existing files are never overwritten.
        if (bitmap == null) {
            return false;
        }

        if (StringUtils.isEmpty(outputPath)) {
            return false;
        }

        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            return false;
        }
        // Rotation reads the original image path, because the scaled Bitmap object carries no EXIF
        // data of its own.
        bitmap = rotateByExif(context, bitmap, inputPath);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);

            Bitmap.CompressFormat format;
            // The format follows the input file's extension: jpg or jpeg in any letter case gives
            // JPEG; anything else gives PNG, where quality has no effect.
            String ext = Utility.getFileExtension(inputPath);
            if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
                format = Bitmap.CompressFormat.JPEG;
            } else {
                format = Bitmap.CompressFormat.PNG;
            }
            bitmap.compress(format, quality, outputStream);
            outputStream.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(outputStream);
            // Recycles the bitmap that was written. That is the caller's own bitmap when no
            // rotation applied; otherwise it is the rotated copy, and the caller's original stays
            // alive.
            recycleBitmap(bitmap);
        }
        return false;
    }
}
