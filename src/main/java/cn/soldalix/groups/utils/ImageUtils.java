package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import cn.soldalix.groups.MGApp;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

public class ImageUtils {

    /**
     * 构建相册图片选择器
     *
     * @return 相册图片选择Intent
     */
    public static Intent createGalleryIntent() {
        // The chooser gets a null title.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        return Intent.createChooser(intent, null);
    }

    /**
     * 构建相册图片裁切Intent
     *
     * @param context     当前Activity上下文
     * @param imageUri    需要调用裁剪的图片Uri
     * @param aspectX     X方向缩放比例
     * @param aspectY     Y方向缩放比例
     * @param outputX     X方向输出大小
     * @param outputY     Y方向输出大小
     * @param outImageUri 输出图片文件
     * @return 相册图片Intent
     */
    public static Intent createCropIntent(Context context, Uri imageUri, int aspectX, int aspectY,
                                          int outputX, int outputY, File outImageUri) {
        return createCropIntent(context, imageUri, aspectX, aspectY, outputX, outputY,
                outImageUri, Bitmap.CompressFormat.JPEG);
    }

    /**
     * 构建相册图片裁切Intent
     *
     * @param context             当前Activity上下文
     * @param imageUri            需要调用裁剪的图片Uri
     * @param aspectX             X方向缩放比例
     * @param aspectY             Y方向缩放比例
     * @param outputX             X方向输出大小
     * @param outputY             Y方向输出大小
     * @param outImageUri         输出图片文件
     * @param outputFormatType    输出图片类型
     * @return 相册图片Intent
     */
    public static Intent createCropIntent(Context context, Uri imageUri, int aspectX, int aspectY,
            int outputX, int outputY, File outImageUri, Bitmap.CompressFormat outputFormatType) {
        Intent intent = new Intent(context, CropImage.class);
        // Grants read access to the image Uri.
        Utility.grantUriRead(intent);

        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");

        // Output size is set only when both are positive; the 0, 0 overload leaves size to the
        // crop screen.
        if (outputX > 0 && outputY > 0) {
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
        }
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("scale", true);

        // Lets images smaller than the output size be enlarged.
        intent.putExtra("scaleUpIfNeeded", true);
        //不返回数据
        intent.putExtra("return-data", false);
        // A null outImageUri writes to a new timestamped .png path in the image dir.
        intent.putExtra("image-path", imageUri.getPath());
        //根据输出路径保存裁切图片
        intent.putExtra("output", Uri.fromFile(outImageUri == null ?
                new File(createTimestampedPath(null)) : outImageUri));
        // A null format falls back to JPEG. The extra is the enum name, e.g. "JPEG".
        if (outputFormatType == null) {
            outputFormatType = Bitmap.CompressFormat.JPEG;
        }
        intent.putExtra("outputFormat", outputFormatType.toString());

        return intent;
    }

    /**
     * 构建相册图片裁切Intent
     *
     * @param context  当前Activity上下文
     * @param imageUri 需要调用裁剪的图片Uri
     * @param aspectX  X方向缩放比例
     * @param aspectY  Y方向缩放比例
     * @param outFile  输出文件
     * @return 相册图片Intent
     */
    public static Intent createCropIntent(Context context, Uri imageUri, int aspectX, int aspectY, File outFile) {
        return createCropIntent(context, imageUri, aspectX, aspectY, 0, 0, outFile);
    }

    /**
     * 构建相机拍照Intent
     *
     * @param output 指定输出图片的位置，为空则使用默认位置
     * @return 相机拍照Intent
     */
    public static Intent createCaptureIntent(String output) {
        // An empty path falls back to a timestamped .png in the image dir.
        if (StringUtil.isEmpty(output)) {
            output = createTimestampedPath(null);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Utility.grantUriRead(intent);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                toUri(output));
        return intent;
    }

    /**
     * 解码图片
     *
     * @param res      资源类
     * @param resId    资源ID
     * @return 资源中图片Bitmap
     */
    public static Bitmap decodeResourceBitmap(Resources res, int resId) {
        Bitmap bitmap = null;
        try {
            // Throwable is caught, so an OutOfMemoryError while decoding also returns null.
            bitmap = BitmapFactory.decodeResource(res, resId);
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("ImageUtil", "getBitmap error", e);
        }
        return bitmap;
    }

    /**
     * The file behind a picked image's local uri: a plain path as is, a file uri's path, or the
     * path a content uri resolves to; null when none is known.
     */
    public static String getFilePath(Context context, String localUri) {
        if (localUri == null) {
            return null;
        }
        Uri uri = Uri.parse(localUri);
        if (uri.getScheme() == null) {
            return localUri;
        }
        return PhotoPathUtils.toPath(context, uri);
    }

    /**
     * 把原始图片解码大小被重设到 960 的新的图片，并将新的图片存到指定的路径下
     *
     * @param context 上下文
     * @param source  需要压缩的文件路径
     * @return 压缩后的图片文件
     */
    public static String compressImage(Context context, String source) {
        String outputPath;
        //给文件名追加上原始图片的扩展名
        int index = source.lastIndexOf('.');
        // index > 0 means a name like ".jpg" with only a leading dot falls back to png.
        if (index > 0 && index > source.lastIndexOf('/')) {
            outputPath = createTimestampedPath(source.substring(index + 1));
        } else {
            outputPath = createTimestampedPath(null);
        }

        // 重新设置图片大小，并将新的图片保存到 outputPath
        Bitmap bitmap = BitmapUtil.decodeSampledFile(source, 960);
        // Returns null when saving fails.
        if (BitmapUtil.saveBitmap(context, bitmap, source, outputPath, 60)) {
            //返回压缩后的文件名
            return outputPath;
        }
        return null;
    }

    /**
     * 创建图片文件路径
     *
     * @param suffix 文件后缀
     * @return 图片文件路径
     */
    private static String createTimestampedPath(String suffix) {
        // Example: "<imageDir>/1234567890123.png". Two calls in the same millisecond give the same
        // path.
        return String.format("%s/%d.%s", MGApp.getImageDir().getPath(),
                System.currentTimeMillis(), suffix == null ? "png" : suffix);
    }

    /**
     * 创建一个指定名字的图片文件路径
     *
     * @param name   图片文件名字，不包含扩展名
     * @param suffix 图片的文件后缀名
     * @return 图片文件路径
     */
    public static String createNamedImagePath(String name, String suffix) {
        final File imagesDir = MGApp.getImagesDir();
        // Null when the images dir is unavailable.
        return (imagesDir == null ? null :
                new File(imagesDir, String.format("%1$s.%2$s", name, suffix == null ? "png" : suffix))
                        .getPath());
    }

    /**
     * 把给定的路径转换为Uri
     *
     * @param path 给定路径
     * @return Uri
     */
    public static Uri toUri(String path) {
        return Utility.getFileUri(path);
    }

    public static String compressImageFile(Context context, String source) {
        return compressImage(context, source);

    }

    public static void scanMediaFile(Context context, String filePath) {
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        // Asks the media scanner to index the file so it appears in the gallery.
        context.sendBroadcast(scanIntent);
    }

    /**
     * Same timestamp naming with a "tmp_" prefix: "tmp_1234567890123.png".
     */
    public static File createTempImageFile(String suffix) {
        return new File(MGApp.getImageDir(), String
                .format("tmp_%d.%s", System.currentTimeMillis(), suffix == null ? "png" : suffix));
    }

    public static String createTimestampedImagePath(String suffix) {
        final File imagesDir = MGApp.getImagesDir();
        // Null when the images dir is unavailable.
        return (imagesDir == null ? null :
                new File(imagesDir, String.format(
                        "%1$d.%2$s", System.currentTimeMillis(), suffix == null ? "png" : suffix)).getPath());
    }
}
