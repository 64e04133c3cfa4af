/*
 * Static helpers that convert between ints, byte arrays and hex strings. They also format a
 * decimal string as eight hex digits and map half-width characters to full-width. Byte orders
 * differ: intToBytes and both readers are big-endian, while intToBytesWithLength writes the lowest
 * byte first.
 */
package cn.soldalix.groups.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteUtils {
    // int 转 byte数组
    public static byte[] intToBytes(int i) {
        byte[] abyte0 = new byte[4];
        abyte0[0] = (byte) (0xff & (i >> 24));
        abyte0[1] = (byte) (0xff & (i >> 16));
        abyte0[2] = (byte) (0xff & (i >> 8));
        abyte0[3] = (byte) (0xff & i);
        return abyte0;
    }

    // int 转 指定长度的byte数组
    public static byte[] intToBytesWithLength(int i, int arrayLength) {
        byte[] abyte0 = new byte[arrayLength];
        for (int index = 0; index < abyte0.length; index++) {
            // Byte k takes bits 8k to 8k+7, so the least significant byte comes first. For
            // example, 0x1234 with length 2 gives {0x34, 0x12}, and intToHexString then yields
            // "3412".
            abyte0[index] = (byte) (0xff & (i >> index * 8));
        }
        return abyte0;
    }

    // int 转 指定长度的byte数组，并转换成16位字符串
    public static String intToHexString(int i, int length) {
        byte[] bytes = intToBytesWithLength(i, length);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < bytes.length; index++) {
            builder.append(String.format("%02x", bytes[index] & 0xFF));
        }
        return builder.toString();
    }

    public static int readIntFromBuffer(ByteBuffer byteBuffer, int position, int n) {
        ((Buffer) byteBuffer).position(position);
        byte[] bytes = new byte[n];
        byteBuffer.get(bytes);
        return bytesToIntWithLength(bytes, n);
    }

    // byte 数组转 int
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] << 8) & 0xFFFF | (bytes[3]) & 0xFF;
    }

    // 指定长度byte 数组转 int
    public static int bytesToIntWithLength(byte[] bytes, int length) {
        int result = 0;
        for (int index = 0; index < length; index++) {
            // Big-endian: the first byte gets the largest shift, so {0x12, 0x34} with length 2
            // gives 0x1234.
            result += (bytes[index] & 0xFF) << ((length - 1 - index) * 8);
        }
        return result;
    }

    // 16进制转 byte数组
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        // Upper-casing lets lowercase digits match the uppercase table. An odd-length string loses
        // its last character because the length is halved with integer division.
        hex = hex.toUpperCase();
        int length = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }

        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);

    }

    // byte 数组转 16进制
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps negative bytes to 0..255, and single digits are zero-padded, so 0x0A
            // becomes "0a". Output is lowercase.
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                hexString.append(0);
            }
            hexString.append(hv);
        }
        return hexString.toString();
    }

    /**
     * long 16进制
     * 转16进制后，统一输出8位字符串
     */
    public static String longToHex8(String th) {
        // Parses the trimmed text as a decimal long, then left-pads the hex form to eight digits
        // and upper-cases it: "255" gives "000000FF". Longer hex forms are kept whole.
        long therds = Long.parseLong(th.trim());
        String hexTh = Long.toHexString(therds);
        if (hexTh.length() < 8) {
            int addZeroLen = 8 - hexTh.length();
            for (int i = 0; i < addZeroLen; i++) {
                hexTh = "0" + hexTh;
            }
        }
        return hexTh.toUpperCase();
    }

    // 半角字符转全角
    public static String toFullWidth(String input) {
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] > ' ' && c[i] < '\177') {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }
}
