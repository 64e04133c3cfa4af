package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Faces in text are written as "[name]". This helper finds them and shows each as one drawn
 * face (a round badge with the face's first letter) of the given size; the text itself stays,
 * so copied or sent text keeps the "[name]" form.
 */
public class EmojiSpanHelper {

    /** The face names the face panel offers. */
    public static final String[] FACE_NAMES = {
            "微笑", "大笑", "害羞", "得意", "流泪", "惊讶", "发怒", "疑问",
            "睡觉", "再见", "鼓掌", "加油", "点赞", "握手", "胜利", "爱心",
            "玫瑰", "太阳", "月亮", "礼物"
    };

    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]\\s]{1,8}\\]");
    private static EmojiSpanHelper instance;

    private final Context context;

    private EmojiSpanHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized EmojiSpanHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiSpanHelper(context);
        }
        return instance;
    }

    public static EmojiSpanHelper getFaceParser(Context context) {
        return getInstance(context);
    }

    public Pattern getFacePattern() {
        return FACE_PATTERN;
    }

    /** How many faces the text holds. */
    public int countFaces(CharSequence text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        Matcher m = FACE_PATTERN.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /** The text with each face from start on shown as a face of the given size. */
    public SpannableStringBuilder parse(CharSequence text, int start, int faceSize) {
        if (faceSize <= 0 || faceSize > 1000) {
            faceSize = FaceParserFactory.getFaceSize(context);
        }
        SpannableStringBuilder ssb = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text == null ? "" : text);
        addEmojiSpans(ssb, start, faceSize);
        return ssb;
    }

    public SpannableStringBuilder parseEmoji(CharSequence text, int start, int faceSize) {
        return parse(text, start, faceSize);
    }

    public SpannableStringBuilder parseFaces(CharSequence text, int start, int maxWidth) {
        return parse(text, start, FaceParserFactory.getFaceSize(context));
    }

    public SpannableStringBuilder replaceFaces(CharSequence text, int start, int faceSize) {
        return parse(text, start, faceSize);
    }

    public SpannableStringBuilder toFaceSpannable(CharSequence text, int start, int faceSize) {
        return parse(text, start, faceSize);
    }

    public CharSequence format(CharSequence text, int start, int faceSize) {
        return parse(text, start, faceSize);
    }

    /** The part [start, end) of the text with its faces shown at the usual size. */
    public SpannableStringBuilder toSpannable(CharSequence text, int start, int end) {
        if (text == null) {
            return new SpannableStringBuilder();
        }
        return parse(new SpannableStringBuilder(text, start, end), 0, FaceParserFactory.getFaceSize(context));
    }

    /** Marks the faces of a spannable from start on, in place. */
    public void addEmojiSpans(Spannable text, int start, int faceSize) {
        if (text == null || start >= text.length()) {
            return;
        }
        Matcher m = FACE_PATTERN.matcher(text);
        int from = Math.max(0, start);
        while (m.find(from)) {
            text.setSpan(new FaceSpan(m.group().substring(1, m.group().length() - 1), faceSize),
                    m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = m.end();
        }
    }

    /**
     * At most limit characters of the text from start, never cutting a face in two; "..." marks a
     * cut. Faces are shown at the usual size.
     */
    public CharSequence truncate(CharSequence text, int start, int limit) {
        if (text == null) {
            return null;
        }
        CharSequence part = text.subSequence(Math.min(start, text.length()), text.length());
        if (limit > 0 && part.length() > limit) {
            int end = limit;
            Matcher m = FACE_PATTERN.matcher(part);
            while (m.find()) {
                if (m.start() < end && m.end() > end) {
                    end = m.start();
                    break;
                }
                if (m.start() >= end) {
                    break;
                }
            }
            part = new SpannableStringBuilder(part, 0, end).append("...");
        }
        return parse(new SpannableStringBuilder(part), 0, FaceParserFactory.getFaceSize(context));
    }

    /** A face drawn as a round badge with its name's first letter. */
    static class FaceSpan extends ReplacementSpan {
        private final String name;
        private final int size;

        FaceSpan(String name, int size) {
            this.name = name;
            this.size = size;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                fm.ascent = pfm.ascent;
                fm.descent = pfm.descent;
                fm.top = pfm.top;
                fm.bottom = pfm.bottom;
            }
            return size;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint) {
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float textSize = paint.getTextSize();
            float cy = (top + bottom) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFC83D);
            canvas.drawCircle(x + size / 2f, cy, size / 2f, paint);
            if (name.length() > 0) {
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(size * 0.55f);
                String letter = name.substring(0, 1);
                float w = paint.measureText(letter);
                Paint.FontMetrics m = paint.getFontMetrics();
                canvas.drawText(letter, x + (size - w) / 2f, cy - (m.ascent + m.descent) / 2f, paint);
            }
            paint.setColor(color);
            paint.setStyle(style);
            paint.setTextSize(textSize);
        }
    }

    /** The sizes faces and texts are shown at. */
    public static class FaceParserFactory {

        /** A face is drawn 20dp wide. */
        public static int getFaceSize(Context context) {
            return (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
        }

        /** Faces in one-line titles are 16dp. */
        public static int getIconSize(Context context) {
            return (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);
        }

        public static int create(Context context) {
            return getFaceSize(context);
        }

        /** The characters of a text preview. */
        public static int getParser(Context context) {
            return 100;
        }

        public static int getScreenWidth(Context context) {
            return DisplayInfo.getScreenWidth(context);
        }

        /** The width a message text gets: the screen less 16dp on each side. */
        public static int getContentWidth(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.widthPixels - (int) (32 * dm.density + 0.5f);
        }

        public static int getHighlightColor(Context context) {
            return 0xFF3C8CE7;
        }

        public static class DisplayInfo {
            public static int getScreenWidth(Context context) {
                return context.getResources().getDisplayMetrics().widthPixels;
            }
        }
    }
}
