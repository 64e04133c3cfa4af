// Stand-in for the WebP codec library (lib.codec.image.webp) that BitmapUtil uses below Android 4.0;
// no registry serves it. It checks the RIFF/WEBP header and decodes through the platform decoder.
package lib.codec.image.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WebpCodec {

    /** True when header starts with "RIFF", then 4 size bytes, then "WEBP". */
    public static boolean isWebp(byte[] header) {
        if (header == null || header.length < 12) {
            return false;
        }
        return header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P';
    }

    /** Decodes a whole WebP file's bytes; null when they cannot be decoded. */
    public static Bitmap decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
