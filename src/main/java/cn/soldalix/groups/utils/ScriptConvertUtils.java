/*
 * Rebuilds a string from the segments a text converter splits it into. It uses TextConverter on
 * Honeycomb and later and LegacyTextConverter before that. Both branches join segments the same
 * way, and each returns null when the converter gives no segments.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public class ScriptConvertUtils {
    public static String convert(Context context, String s) {
        return convertSegments(s);
    }

    /**
     * 段落转换
     *
     * @param s 文本内容
     * @return 转换后的文本
     */
    private static String convertSegments(String s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TextConverter textConverter = TextConverter.getInstance();
            ArrayList<TextConverter.ConvertedSegment> segments = textConverter.parseSegments(s);
            if (segments != null && !segments.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (TextConverter.ConvertedSegment segment : segments) {

                    // Type 2 segments contribute their target text. Every other type keeps its
                    // source text, so those parts pass through unchanged.
                    if (2 == segment.type) {
                        builder.append(segment.target);
                    } else {
                        builder.append(segment.source);
                    }
                }
                return builder.toString();
            }

        } else {
            LegacyTextConverter textConverter = LegacyTextConverter.getInstance();
            ArrayList<LegacyTextConverter.ConvertedSegment> segments = textConverter.parseSegments(s);
            if (segments != null && !segments.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (LegacyTextConverter.ConvertedSegment segment : segments) {

                    if (2 == segment.type) {
                        builder.append(segment.target);
                    } else {
                        builder.append(segment.source);
                    }
                }
                return builder.toString();
            }
        }
        // Callers receive null, not the original string, when parsing yields a null or empty list.
        return null;
    }
}
