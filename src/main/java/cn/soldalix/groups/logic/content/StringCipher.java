/*
 * Reversibly scrambles strings by adding the character codes of a repeating key to each character,
 * and subtracting them to undo it. encrypt and decrypt return null or empty input unchanged.
 * Otherwise they delegate to private loops that walk the input and the key in step.
 */
package cn.soldalix.groups.logic.content;

import android.os.SystemClock;

public class StringCipher {

    /**
     * The key is 14 characters long, so key positions run 0 to 13 and then wrap.
     */
    private static final int keyLength = "Example.Cipher".length();

    public static String decrypt(String toDecrypt) {
        if (toDecrypt == null || toDecrypt.length() <= 0) {
            return toDecrypt;
        }
        SystemClock.uptimeMillis();
        return decryptChars(toDecrypt);
    }

    // Shifts each char back by the matching key char, cycling through the key.
    private static String decryptChars(String toDecrypt) {
        int size = toDecrypt.length();
        char[] result = new char[size];
        int pw = 0;
        for (int idx = 0; idx < size; idx++, pw++) {
            // Once pw reaches 14 it becomes 0, so input index 14 reuses the first key character.
            if (pw > keyLength - 1) {
                pw %= keyLength;
            }
            // Adding Character.MAX_VALUE keeps the result from going negative. Example: encrypted
            // 134 with key 'E' (69) gives 134 + 65535 - 69 = 65600, reduced modulo 65535 to 65,
            // which is 'A'.
            int codePoint = toDecrypt.codePointAt(idx) + Character.MAX_VALUE - "Example.Cipher".codePointAt(pw);
            if (codePoint > Character.MAX_VALUE) {
                codePoint %= Character.MAX_VALUE;
            }
            result[idx] = (char) codePoint;
        }
        return String.valueOf(result);
    }

    public static String encrypt(String toEncrypt) {
        if (toEncrypt == null || toEncrypt.length() <= 0) {
            return toEncrypt;
        }
        SystemClock.uptimeMillis();
        return encryptChars(toEncrypt);
    }

    // Shifts each char forward by the matching key char, cycling through the key.
    private static String encryptChars(String toEncrypt) {
        int size = toEncrypt.length();
        char[] result = new char[size];
        int pw = 0;
        for (int idx = 0; idx < size; idx++, pw++) {
            if (pw > keyLength - 1) {
                pw %= keyLength;
            }
            // Example: 'A' (65) at index 0 plus key 'E' (69) gives 134. Sums above 65535 are
            // reduced modulo 65535.
            int codePoint = toEncrypt.codePointAt(idx) + "Example.Cipher".codePointAt(pw);
            if (codePoint > Character.MAX_VALUE) {
                codePoint %= Character.MAX_VALUE;
            }
            result[idx] = (char) codePoint;
        }
        return String.valueOf(result);
    }
}
