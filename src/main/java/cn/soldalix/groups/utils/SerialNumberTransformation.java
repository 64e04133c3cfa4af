package cn.soldalix.groups.utils;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows a serial number in capitals as it is typed (the text itself is not changed).
 */
public class SerialNumberTransformation extends ReplacementTransformationMethod {

    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
