package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that tells its callback how many lines its whole text takes, so a layout can offer
 * to expand it. The width spec it was last measured with is kept for images placed in its text.
 */
public class ExpandTextView extends TextView {

    public interface LineCountListener {
        void onLineCountChanged(ExpandTextView view, int count);
    }

    private static int widthMeasureSpec = -1;

    private LineCountListener callback;
    private int lastLineCount = -1;

    public ExpandTextView(Context context) {
        super(context);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The width spec an ExpandTextView was last measured with, -1 before any was measured.
     */
    public static int getWidthMeasureSpec() {
        return widthMeasureSpec;
    }

    public void setCallback(LineCountListener callback) {
        this.callback = callback;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        lastLineCount = -1;
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        widthMeasureSpec = widthSpec;
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getLayout() == null) {
            return;
        }
        int count = getLayout().getLineCount();
        if (count != lastLineCount) {
            lastLineCount = count;
            if (callback != null) {
                callback.onLineCountChanged(this, count);
            }
        }
    }
}
