/*
 * Marks a run of text as clickable, carries an arbitrary data object to the click callbacks, and
 * can override the text color. A click can notify two listeners: one passed to the constructor and
 * one stored as a tag on the clicked view.
 */
package cn.soldalix.groups.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.soldalix.groups.R;

/**
 * 可点击的文字
 */
public class ClickSpan extends ClickableSpan {

    private Object data;

    private int color;

    private boolean hasColor;

    private OnSpanClickListener listener;

    public ClickSpan() {
    }

    public ClickSpan(Object data) {
        this.data = data;
    }

    public ClickSpan(Object data, OnSpanClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
        hasColor = true;
    }

    @Override
    public void onClick(View widget) {
        // The two listeners are independent. When both exist, the constructor listener runs first
        // and then the tag listener; with neither, a click does nothing.
        OnSpanClickListener tagListener = (OnSpanClickListener) widget.getTag(R.id.tag_on_span_click_listener);
        if (listener != null) {
            listener.onSpanClick(data, widget, this);
        }
        if (tagListener != null) {
            tagListener.onSpanClick(data, widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // When a color has been set, only the text color changes, so the default link color and
        // underline from the superclass are skipped.
        if (hasColor) {
            ds.setColor(color);
        } else {
            super.updateDrawState(ds);
        }
    }

    /**
     * 点击文字的回调
     */
    public interface OnSpanClickListener {
        void onSpanClick(Object data, View widget, ClickSpan span);
    }
}
