package cn.soldalix.ui.comm_view.doodle;

import cn.soldalix.ui.comm_view.doodle.core.DoodleItem;
import cn.soldalix.ui.comm_view.doodle.core.DoodleShapeItem;

/**
 * Turns the gestures the touch detector finds into strokes and zooms on the board, and keeps the
 * selected stroke (the one drawn last, when strokes are selectable).
 */
public class DoodleController {

    public interface DoodleListener {
        void onSelectionChanged(DoodleItem item, DoodleShapeItem selectedItem, boolean isNew);

        void onTouchAt(DoodleItem item, float x, float y);
    }

    private final DoodleView2 view;
    private final DoodleListener listener;
    private DoodleShapeItem current;
    private DoodleShapeItem selectedItem;
    private boolean itemSelectable;

    public DoodleController(DoodleView2 view, DoodleListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void setItemSelectable(boolean selectable) {
        this.itemSelectable = selectable;
        if (!selectable) {
            setSelectedItem(null);
        }
    }

    public DoodleShapeItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(DoodleShapeItem item) {
        if (item == selectedItem) {
            return;
        }
        selectedItem = item;
        if (listener != null) {
            listener.onSelectionChanged(view, item, false);
        }
    }

    void onDown(float x, float y) {
        if (listener != null) {
            listener.onTouchAt(view, view.toX(x), view.toY(y));
        }
        current = view.startStroke(x, y);
    }

    void onMove(float x, float y) {
        if (current != null) {
            view.continueStroke(current, x, y);
        }
    }

    void onUp(float x, float y) {
        if (current == null) {
            return;
        }
        view.continueStroke(current, x, y);
        if (itemSelectable) {
            selectedItem = current;
            if (listener != null) {
                listener.onSelectionChanged(view, current, true);
            }
        }
        current = null;
    }

    /** A second finger came down: the stroke begun stays as it is and zooming starts. */
    void onCancelStroke() {
        current = null;
    }

    void onScale(float factor, float focusX, float focusY) {
        view.zoomBy(factor, focusX, focusY);
    }
}
