package cn.soldalix.groups.utils;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.ArrayList;

/**
 * Splits text into segments for sorting names: Latin text (type 1), Chinese characters with their
 * pinyin in upper case (type 2) and anything else (type 3).
 */
public class TextConverter {

    public static final int LATIN = 1;
    public static final int PINYIN = 2;
    public static final int UNKNOWN = 3;

    private static TextConverter instance;

    private Transliterator transliterator;
    private boolean transliteratorLoaded;

    /** One piece of the text: its type, the source text and (for type 2) the converted text. */
    public static class ConvertedSegment {
        public int type;
        public String source;
        public String target;
    }

    public static synchronized TextConverter getInstance() {
        if (instance == null) {
            instance = new TextConverter();
        }
        return instance;
    }

    private synchronized Transliterator getTransliterator() {
        if (!transliteratorLoaded) {
            transliteratorLoaded = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");
                } catch (RuntimeException e) {
                    FileLogger.errorWithThrowable("TextConverter", "no Han-Latin transliterator", e);
                }
            }
        }
        return transliterator;
    }

    /** The segments of the text; an empty list for empty text. */
    public ArrayList<ConvertedSegment> parseSegments(String text) {
        ArrayList<ConvertedSegment> segments = new ArrayList<ConvertedSegment>();
        if (StringUtils.isEmpty(text)) {
            return segments;
        }
        StringBuilder run = new StringBuilder();
        int runType = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int type;
            if (c < 0x80) {
                type = LATIN;
            } else if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                type = PINYIN;
            } else {
                type = UNKNOWN;
            }
            if (type == PINYIN) {
                flush(segments, run, runType);
                runType = 0;
                ConvertedSegment segment = new ConvertedSegment();
                segment.source = String.valueOf(c);
                Transliterator t = getTransliterator();
                String target = t == null ? null : t.transliterate(segment.source);
                if (target == null || target.equals(segment.source)) {
                    segment.type = UNKNOWN;
                } else {
                    segment.type = PINYIN;
                    segment.target = target;
                }
                segments.add(segment);
            } else {
                if (runType != type) {
                    flush(segments, run, runType);
                    runType = type;
                }
                run.append(c);
            }
        }
        flush(segments, run, runType);
        return segments;
    }

    private static void flush(ArrayList<ConvertedSegment> segments, StringBuilder run, int type) {
        if (run.length() > 0) {
            ConvertedSegment segment = new ConvertedSegment();
            segment.type = type;
            segment.source = run.toString();
            segments.add(segment);
            run.setLength(0);
        }
    }
}
