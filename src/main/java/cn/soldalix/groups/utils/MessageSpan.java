package cn.soldalix.groups.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable piece of message text (a link, a mention, a tag) that tells its listener which
 * message holder it belongs to.
 */
public class MessageSpan extends ClickableSpan {

    /** Hears clicks on message spans. */
    public interface OnClickListener {
        void onSpanClick(Object holder, View spanView, MessageSpan span);
    }

    private final Object holder;
    private final OnClickListener listener;
    private final int color;

    public MessageSpan(Object holder, int color, OnClickListener listener) {
        this.holder = holder;
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onSpanClick(holder, widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
