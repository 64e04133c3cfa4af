/*
 * Reply input footer built by init from reply_footer_panel_inner: a face button, a FaceEditText,
 * an OK button, and a DetectKeyboardFooterPanel that hosts a lazily inflated face panel. The
 * primary button switches between the soft keyboard and the face panel; keyboardShown records that
 * the face panel was chosen, and the icon shows the other choice. Keyboard layout and key events
 * pass straight to the panels view, and the face panel is wired to the edit text when it is
 * inflated. setCustomView must be called before init, and init before any method that uses
 * panelsView without a null check.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.AudioRecorder;

/**
 * 回复的时候用的一个输入面板
 */
public class ReplyFooterPanel extends LinearLayout implements
        ChatInputPanel, View.OnClickListener,
        KeyboardCallback,
        DetectKeyboardFooterPanel.OnPanelInflateListener {
    private ImageButton primaryButton;
    private Button complaintButton; // 投诉
    private FaceEditText editText;
    private Button okButton;
    private DetectKeyboardFooterPanel panelsView;

    /**
     * 表情面板是否显示
     */
    private boolean keyboardShown;

    private FacePanel facePanel;
    /**
     * When true, switching back to the keyboard also hides the open sub-panel; it is set through
     * setClosePanel.
     */
    private boolean closePanel = false;
    private InputMethodManager inputMethodManager;
    /**
     * Read only in init, so it must be set before init to have any effect.
     */
    private boolean customView = false; //是否自定义View

    public ReplyFooterPanel(Context context) {
        super(context);
    }

    public ReplyFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel panels, View subpanel, int panelId, int subPanelId) {
        // Only the face panel stub is handled; the edit text becomes both its face-select and
        // delete listener, so chosen faces go into the input.
        if (subPanelId == R.id.face_panel_stub) {
            facePanel = (FacePanel) subpanel;
            facePanel.initPanel();
            facePanel.setOnFaceSelectListener(editText);
            facePanel.setOnDeleteListener(editText);
        }
    }

    @Override
    public void onLayoutChanged(boolean kbShown, int l, int t, int r, int b) {
        // Forwarded unchanged; panelsView must already exist, so this needs init first.
        panelsView.onLayoutChanged(kbShown, l, t, r, b);
    }

    public boolean isPanelShown() {
        return panelsView != null && panelsView.isPanelShown();
    }

    @Override
    public boolean onKeyboardHidden(int id) {
        return panelsView.isShownAt(id);
    }

    @Override
    public void showEmojiPanel() {

    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        panelsView.onKeyboardShown(keyboardHeight);
    }

    @Override
    public boolean isEmojiPanelShown() {
        // Hides the soft keyboard as a side effect before reporting whether a panel is shown.
        hideKeyboard();
        return isPanelShown();
    }

    @Override
    public void hidePanel() {
        if (panelsView != null) {
            panelsView.hidePanels();
        }
    }

    @Override
    public void showMediaPanel() {

    }

    @Override
    public void hideMediaPanel() {

    }

    @Override
    public void requestInputFocus() {
        // Restores the face icon and clears keyboardShown, then focuses the edit text and asks for
        // the soft keyboard; the null checks let this run before init.
        if (primaryButton != null) {
            primaryButton.setImageResource(R.drawable.ic_im_footer_panel_face);
        }
        keyboardShown = false;
        if (editText != null) {
            editText.requestFocusFromTouch();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editText, 0);
            }
        }
    }

    public Button getButton() {
        return complaintButton;
    }

    @Override
    public FaceEditText getEditText() {
        return editText;
    }

    @Override
    public Button getOkBtn() {
        return okButton;
    }

    @Override
    public DetectKeyboardFooterPanel getPanelsView() {
        return panelsView;
    }

    @Override
    public void showFaceButton() {
        primaryButton.setVisibility(View.VISIBLE);
    }

    /** The reply panel has no media button. */
    @Override
    public void showMediaButton() {
    }

    /** The reply panel has no voice button. */
    @Override
    public void showVoiceButton() {
    }

    @Override
    public void clearInput() {

    }

    @Override
    public boolean isRecording() {
        // Returns the face-panel flag, since this panel has no recorder of its own.
        return keyboardShown;
    }

    /**
     * This panel has no recorder; like ImFooterPanel it only hides the soft keyboard.
     */
    @Override
    public void startRecording() {
        hideKeyboard();
    }

    /**
     * True while the face panel was asked for in the keyboard's place, so the keyboard going away
     * must not close the footer.
     */
    public boolean isLocked() {
        return keyboardShown;
    }

    /**
     * Ties the footer to the soft keyboard again: an open sub-panel is closed and the button
     * shows the face icon.
     */
    public void attachKeyboard() {
        keyboardShown = false;
        if (primaryButton != null) {
            primaryButton.setImageResource(R.drawable.ic_im_footer_panel_face);
        }
        if (panelsView != null) {
            panelsView.hidePanels();
        }
    }

    public void onPause() {
        hideKeyboard();
    }

    @Override
    public boolean onKeyEvent(int keyCode) {
        return panelsView.handleKeyEvent(keyCode);
    }

    @Override
    public void init() {
        // Being clickable, the footer consumes taps on its own area instead of passing them to
        // views behind it.
        setClickable(true);

        inputMethodManager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The inner layout is attached to this view, so the findViewById calls below find its
        // children.
        View view = inflate(getContext(), R.layout.reply_footer_panel_inner, this);

        primaryButton = (ImageButton) findViewById(R.id.btn_primary);
        primaryButton.setOnClickListener(this);
        editText = (FaceEditText) findViewById(R.id.text);
        editText.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.btn_ok);

        panelsView = (DetectKeyboardFooterPanel) findViewById(R.id.panels);
        panelsView.setOnInflateListener(this);
        // In custom mode the face button is hidden, the edit text gets a left margin, and the
        // complaint and OK buttons are relabelled; outside this mode complaintButton stays null,
        // so getButton returns null.
        if (customView) {
            primaryButton.setVisibility(View.GONE);
            LayoutParams lp = (LayoutParams) editText.getLayoutParams();
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.chat_bubble_left_margin_left);
            editText.setLayoutParams(lp);
            complaintButton = (Button) view.findViewById(R.id.btn_complaint);
            complaintButton.setVisibility(View.VISIBLE);
            complaintButton.setText(getResources().getString(R.string.evalution_complaint));
            okButton.setText(getResources().getString(R.string.evalution_commend));

        }
    }

    public void setCustomView(boolean customView) {
        this.customView =customView;
    }

    public void hideKeyboard() {
        if (inputMethodManager != null && editText != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public boolean isPanelVisible() {
        return panelsView.isPanelVisible();
    }

    @Override
    public boolean isMoveByMargin() {
        // True only when the panels view has a shown panel index of 0 or more.
        return panelsView != null && panelsView.getShowViewIndex() >= 0;
    }

    @Override
    public void setMoveByMargin(boolean moveByMargin) {

    }

    @Override
    public boolean isKeyboardVisible() {
        return false;
    }

    @Override
    public void refreshPanels() {

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_primary) {
            // The face panel counts as shown only once it is inflated and visible; if it is shown
            // or keyboardShown is set, the tap returns to the keyboard.
            boolean shown = (facePanel != null) && (facePanel.getVisibility() == View.VISIBLE);
            if (shown || keyboardShown) {
                keyboardShown = false;
                primaryButton.setImageResource(R.drawable.ic_im_footer_panel_face);
                requestInputFocus();
                if (closePanel) {
                    hidePanel();
                }
            } else {
                keyboardShown = true;
                primaryButton.setImageResource(R.drawable.ic_im_footer_panel_keyboard);
                hideKeyboard();
                // The keyboard is hidden before panel 0 is shown, and the icon switches to the
                // keyboard to offer the way back.
                panelsView.showPanel(0);
            }
        } else if (id == R.id.text) {
            // Tapping the text returns to keyboard mode, hiding the sub-panel only when closePanel
            // is set.
            keyboardShown = false;
            primaryButton.setImageResource(R.drawable.ic_im_footer_panel_face);
            if (closePanel) {
                hidePanel();
            }
        }
    }

    public void setClosePanel(boolean closePanel) {
        this.closePanel = closePanel;
    }

    @Override
    public void setDetectKeyboardRelativeLayout(DetectKeyboardRelativeLayout outer) {
        panelsView.setDetectKeyboardRelativeLayout(outer);
    }

    @Override
    public void setMediaPanelCallback(ChatInputPanel.MediaPanelCallback mediaPanelCallback) {

    }

    @Override
    public void setRecordCallback(AudioRecorder.RecordStopListener recordCallback) {

    }

    @Override
    public void setRecordViewCallback(SwipeGestureDetector.SwipeListener viewCallback) {

    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // The panels view is notified only on a change from not visible to VISIBLE, so repeated
        // VISIBLE calls do not notify it again.
        if (oldVisibility != VISIBLE && visibility == VISIBLE && panelsView != null) {
            panelsView.onPanelShown();
        }
    }

}
