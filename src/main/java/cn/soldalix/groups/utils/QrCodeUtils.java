/*
 * Encodes text as a 500 by 500 QR code with a UTF-8 character-set hint and turns the module matrix
 * into an opaque black-and-white ARGB_8888 bitmap. Returns null when encoding throws
 * WriterException.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtils {

    //二维码生成
    public static Bitmap createQrCodeBitmap(Context context, String content){

        try {
            // 编码
            QRCodeWriter writer = new QRCodeWriter();
            writer.encode(content,BarcodeFormat.QR_CODE,500,500);
            //设置二维码参数
            Hashtable<EncodeHintType,Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET,"utf-8");
            BitMatrix matrix = new QRCodeWriter().encode(content,BarcodeFormat.QR_CODE,500,500,hints);
            int w = 500;
            int h = 500;
            //转换为像素数组
            int[] pixels = new int[w * h];
            // Fills pixels row by row at index y * w + x, matching the stride w given to
            // setPixels; x = 3, y = 2 lands at 1003. Set modules become opaque black (0xff000000)
            // and the rest opaque white.
            for (int y = 0; y < h; y++){
                for (int x = 0; x < w; x++){
                    if(matrix.get(x,y)){
                        pixels[y * w + x] = 0xff000000;
                    }else {
                        pixels[y * w + x] = 0xffffffff;
                    }
                }
            }
            //创建Bitmap，并设置像素数组
            Bitmap bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels,0,w,0,0,w,h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;

    }

}
