package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes web addresses, phone numbers and #tags# in a message text clickable.
 */
public class LinkTextHelper {

    public interface OnLinkClickListener {
        void onLinkClick(String url, String text, Object data);

        boolean isLinkEnabled();
    }

    public interface OnTagClickListener {
        void onTagSearch(String tag, View view);
    }

    public interface OnPhoneClickListener {
        void onTextAction(String action, String text, String value);
    }

    private static final Pattern TAG_PATTERN = Pattern.compile("#([^#\\s]{1,30})#");
    private static final Pattern PHONE_PATTERN = Pattern.compile("1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}");

    /** The text with its links and tags as spans; null when it holds neither. */
    public static CharSequence linkify(Context context, CharSequence text, final OnLinkClickListener linkListener,
                                       final OnTagClickListener tagListener) {
        return linkify(context, text, linkListener, tagListener, null);
    }

    public static CharSequence linkify(Context context, CharSequence text, final OnLinkClickListener linkListener,
                                       final OnTagClickListener tagListener, final OnPhoneClickListener phoneListener) {
        if (text == null || text.length() == 0) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        boolean found = false;
        if (linkListener != null && linkListener.isLinkEnabled()) {
            Matcher m = Patterns.WEB_URL.matcher(text);
            while (m.find()) {
                final String url = m.group();
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        linkListener.onLinkClick(url, url, null);
                    }
                }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
            }
        }
        if (tagListener != null) {
            Matcher m = TAG_PATTERN.matcher(text);
            while (m.find()) {
                final String tag = m.group(1);
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        tagListener.onTagSearch(tag, widget);
                    }
                }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
            }
        }
        if (phoneListener != null) {
            Matcher m = PHONE_PATTERN.matcher(text);
            while (m.find()) {
                final String phone = m.group();
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        phoneListener.onTextAction("phone", phone, phone);
                    }
                }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
            }
        }
        return found ? builder : null;
    }
}
