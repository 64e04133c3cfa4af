package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose items can be moved: holding an item for the drag response time picks it up,
 * and letting go over another item tells the listener to move it there. Moving can be switched
 * off.
 */
public class DragGridView extends GridView {

    public interface OnChangeListener {
        void onItemMove(int from, int to);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnChangeListener onChangeListener;
    private boolean moveEnable = true;
    private long dragResponseMS = 1000;
    private int dragPosition = AdapterView.INVALID_POSITION;
    private View dragView;
    private boolean dragging;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            dragging = true;
            if (dragView != null) {
                dragView.setAlpha(0.5f);
            }
        }
    };

    public DragGridView(Context context) {
        super(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    public void setMoveEnable(boolean moveEnable) {
        this.moveEnable = moveEnable;
    }

    public void setDragResponseMS(long ms) {
        this.dragResponseMS = ms;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!moveEnable) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                dragView = dragPosition == AdapterView.INVALID_POSITION ? null
                        : getChildAt(dragPosition - getFirstVisiblePosition());
                if (dragView != null) {
                    handler.postDelayed(startDrag, dragResponseMS);
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(startDrag);
                if (dragging) {
                    int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                    finishDrag();
                    if (target != AdapterView.INVALID_POSITION && target != dragPosition && onChangeListener != null) {
                        onChangeListener.onItemMove(dragPosition, target);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(startDrag);
                finishDrag();
                break;
            default:
                if (dragging) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void finishDrag() {
        dragging = false;
        if (dragView != null) {
            dragView.setAlpha(1f);
        }
    }
}
