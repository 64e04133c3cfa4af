package cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text items: the current item is drawn in the middle with its neighbours above and
 * below. Dragging up or down moves the current item one row per row height dragged.
 */
public class WheelNumTextView extends View {

    private static final int VISIBLE_ROWS = 5;

    private WheelAdapter adapter;
    private int currentItem;
    private final List<OnWheelChangedListener> listeners = new ArrayList<>();
    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastY;
    private float dragged;

    public WheelNumTextView(Context context) {
        this(context, null);
    }

    public WheelNumTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelNumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setTextSize(size);
        itemPaint.setColor(Color.GRAY);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(size);
        valuePaint.setColor(Color.BLACK);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        if (adapter == null || currentItem >= adapter.getItemCount()) {
            currentItem = 0;
        }
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes are ignored. Listeners are told only when the item changes.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        if (index < 0 || index >= adapter.getItemCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener l : new ArrayList<>(listeners)) {
            l.onWheelChanged(this, old, index);
        }
    }

    public void setCurrentItemAnimated(int index, boolean animated) {
        setCurrentItem(index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        listeners.clear();
        addChangingListener(listener);
    }

    public void setTextSize(float px) {
        itemPaint.setTextSize(px);
        valuePaint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setItemTextColor(int color) {
        itemPaint.setColor(color);
        invalidate();
    }

    public void setValueTextColor(int color) {
        valuePaint.setColor(color);
        invalidate();
    }

    private int rowHeight() {
        return (int) (valuePaint.getTextSize() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chars = adapter == null ? 4 : Math.max(adapter.getMaxLength(), 2);
        int width = (int) (valuePaint.getTextSize() * (chars + 2)) + getPaddingLeft() + getPaddingRight();
        int height = rowHeight() * VISIBLE_ROWS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        int row = rowHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        for (int offset = -VISIBLE_ROWS / 2; offset <= VISIBLE_ROWS / 2; offset++) {
            int index = currentItem + offset;
            if (index < 0 || index >= adapter.getItemCount()) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            Paint paint = offset == 0 ? valuePaint : itemPaint;
            float baseline = centerY + offset * row - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged += lastY - event.getY();
                lastY = event.getY();
                int rows = (int) (dragged / rowHeight());
                if (rows != 0) {
                    dragged -= rows * rowHeight();
                    int target = Math.max(0, Math.min(adapter.getItemCount() - 1, currentItem + rows));
                    setCurrentItem(target);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
