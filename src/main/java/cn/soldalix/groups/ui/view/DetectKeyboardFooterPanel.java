package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The panels under an input bar (faces, media, recorder …), given as the children of this view
 * in its layout; panel keys are child indexes. A panel left as a ViewStub is inflated the first
 * time it is shown. Showing a panel takes the keyboard's place: the panel area gets the last
 * keyboard height, and the keyboard showing hides the panels.
 */
public class DetectKeyboardFooterPanel extends FrameLayout implements KeyboardCallback {

    /**
     * Told of panels being inflated, shown and hidden.
     */
    public interface OnInflateListener {
        default void onPanelInflated(DetectKeyboardFooterPanel panel, View panelView, int panelKey, int inflatedId) {
        }

        default void onPanelShown(DetectKeyboardFooterPanel panel, View panelView, int panelKey) {
        }

        default void onPanelHidden(DetectKeyboardFooterPanel panel, View panelView, int panelKey) {
        }
    }

    public interface OnPanelInflateListener extends OnInflateListener {
    }

    public interface OnShowListener extends OnInflateListener {
    }

    public interface OnPanelShowListener extends OnInflateListener {
    }

    public interface OnPanelHideListener extends OnInflateListener {
    }

    private final List<OnInflateListener> listeners = new ArrayList<>();
    private DetectKeyboardRelativeLayout keyboardLayout;
    private int keyboardHeight;
    private boolean keyboardShowing;
    private int showViewIndex = -1;
    private int selectedPanel = -1;

    public DetectKeyboardFooterPanel(Context context) {
        super(context);
    }

    public DetectKeyboardFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectKeyboardFooterPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts with every panel hidden.
     */
    public void init() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        showViewIndex = -1;
        setVisibility(GONE);
    }

    private void addListener(OnInflateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setOnInflateListener(OnInflateListener listener) {
        addListener(listener);
    }

    public void setOnShowListener(OnInflateListener listener) {
        addListener(listener);
    }

    public void setOnHideListener(OnInflateListener listener) {
        addListener(listener);
    }

    public void setDetectKeyboardRelativeLayout(DetectKeyboardRelativeLayout layout) {
        this.keyboardLayout = layout;
    }

    public void setKeyboardHeight(int height) {
        if (height > 0) {
            keyboardHeight = height;
        }
    }

    public void showPanel(int panelKey) {
        if (panelKey < 0 || panelKey >= getChildCount()) {
            return;
        }
        View child = getChildAt(panelKey);
        if (child instanceof ViewStub) {
            ViewStub stub = (ViewStub) child;
            int inflatedId = stub.getInflatedId();
            child = stub.inflate();
            for (OnInflateListener l : new ArrayList<>(listeners)) {
                l.onPanelInflated(this, child, panelKey, inflatedId);
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (i != panelKey && !(getChildAt(i) instanceof ViewStub)) {
                getChildAt(i).setVisibility(GONE);
            }
        }
        if (keyboardHeight > 0) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null && lp.height != keyboardHeight) {
                lp.height = keyboardHeight;
                setLayoutParams(lp);
            }
        }
        child.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        showViewIndex = panelKey;
        selectedPanel = panelKey;
        for (OnInflateListener l : new ArrayList<>(listeners)) {
            l.onPanelShown(this, child, panelKey);
        }
    }

    public void selectPanel(int panelKey) {
        selectedPanel = panelKey;
    }

    public int getSelectedPanel() {
        return selectedPanel;
    }

    public int getShowViewIndex() {
        return showViewIndex;
    }

    public boolean isShownAt(int panelKey) {
        return isPanelShown() && showViewIndex == panelKey;
    }

    /**
     * Hides the shown panel.
     *
     * @return true if a panel was shown
     */
    public boolean hidePanels() {
        if (showViewIndex < 0) {
            return false;
        }
        int key = showViewIndex;
        View child = getChildAt(key);
        showViewIndex = -1;
        if (child != null) {
            child.setVisibility(GONE);
        }
        setVisibility(GONE);
        for (OnInflateListener l : new ArrayList<>(listeners)) {
            l.onPanelHidden(this, child, key);
        }
        return true;
    }

    public void hidePanel() {
        hidePanels();
    }

    public boolean isPanelShown() {
        return getVisibility() == VISIBLE && showViewIndex >= 0;
    }

    public boolean isPanelVisible() {
        return isPanelShown();
    }

    public boolean isFooterPanelShown() {
        return isPanelShown();
    }

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    /**
     * The back key closes a shown panel.
     */
    public boolean handleKeyEvent(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK && hidePanels();
    }

    public boolean onBackPressed() {
        return hidePanels();
    }

    /**
     * Called when the footer holding the panels becomes visible.
     */
    public void onPanelShown() {
        updateLayout();
    }

    public void updateLayout() {
        requestLayout();
    }

    @Override
    public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            updateLayout();
        }
    }

    /**
     * The keyboard takes the panels' place.
     */
    @Override
    public void onKeyboardShown(int height) {
        keyboardShowing = true;
        setKeyboardHeight(height);
        hidePanels();
    }

    /**
     * @return true while a panel is shown in the keyboard's place
     */
    @Override
    public boolean onKeyboardHidden(int panelKey) {
        keyboardShowing = false;
        return isPanelShown();
    }
}
