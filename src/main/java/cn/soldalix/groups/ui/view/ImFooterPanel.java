/*
 * Chat input footer: a text field with face, audio, more and send buttons above a
 * DetectKeyboardFooterPanel that holds lazily inflated panels. Index 0 is shown for the face
 * button, 1 for the more button and 2 by showVoiceInputPanel. init() must run first, because it
 * inflates the inner layout, finds the child views and registers this object as click, focus,
 * inflate and show listener. Most other methods use those fields without null checks. Inflated
 * panels come back through onPanelInflated, which wires the face panel and the voice layout to the
 * shared FaceEditText. When moveByMargin is on, keyboard heights reported to onKeyboardShown move
 * the whole footer through its top margin. The send and more buttons are kept opposite each other,
 * chosen from the text length in several places.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.AudioRecorder;

import java.util.List;

public class ImFooterPanel extends LinearLayout implements ChatInputPanel, View.OnClickListener,
        TextWatcher, View.OnFocusChangeListener, DetectKeyboardFooterPanel.OnInflateListener,
        DetectKeyboardFooterPanel.OnShowListener, KeyboardCallback {

    /**
     * Guards hideMediaPanel so this object is added as editText's TextWatcher at most once;
     * afterTextChanged only fires after that registration.
     */
    private boolean hasTextWatcher;
    /**
     * Set in init(); requestInputFocus and startRecording check it for null so they do nothing
     * before init.
     */
    private InputMethodManager inputMethodManager;

    private DetectKeyboardFooterPanel panelsView;
    private ImageButton faceButton;
    private FaceEditText editText;
    private Button okButton;
    private ImageButton moreButton;
    private ImageButton audioButton;

    private LongPressRecordButton recordButton;

    // 表情面板
    private FacePanel facePanel;

    private MediaPanel mediaPanel;

    private MediaPanelCallback mediaPanelCallback;

    private View topDivider;

    private VoiceInputLayout voiceInputLayout;

    /**
     * When false, setMargin and onKeyboardShown leave the layout params alone; set from outside
     * through setMoveByMargin.
     */
    private boolean moveByMargin;

    private BaseFragment fragment;

    /**
     * Pixel height stored by getScreenHeight() in init() and again on each keyboard show; base for
     * all top-margin arithmetic.
     */
    private int screenHeight;

    private int panelMarginTop;

    public ImFooterPanel(Context context) {
        super(context);
    }

    public ImFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the height in the field instead of returning it, using the Activity-based helper when
     * the context is an Activity and the display height otherwise.
     */
    private void getScreenHeight() {
        Context c = getContext();
        if (c instanceof Activity) {
            screenHeight = KeyboardUtils.getScreenHeight((Activity) c);
        } else {
            screenHeight = KeyboardUtils.getDisplayHeight(getContext());
        }
    }

    /**
     * No-op unless moveByMargin. Otherwise it replaces all four margins with a single top margin,
     * so passing screenHeight puts the footer's top edge at the screen bottom. The layout params
     * must be MarginLayoutParams or the cast throws ClassCastException.
     */
    private void setMargin(final int bottomPixels) {
        if (moveByMargin) {
            MarginLayoutParams layoutParams
                    = (MarginLayoutParams) getLayoutParams();
            layoutParams.setMargins(0, bottomPixels, 0, 0);
            setLayoutParams(layoutParams);
        }
    }

    private void setPanelMargin(final int keyboardHeight) {
        // Measures and applies 100 ms later. Example: screen 1920, keyboard 800 and a view height
        // of 150 give a top margin of 970, so the footer's bottom meets the keyboard's top.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                panelMarginTop = (screenHeight - keyboardHeight) - getViewHeight();

                MarginLayoutParams layoutParams
                        = (MarginLayoutParams) getLayoutParams();
                layoutParams.setMargins(0, panelMarginTop, 0, 0);
                setLayoutParams(layoutParams);
            }
        }, 100);

    }

    /**
     * 显示/隐藏录音面板
     *
     * @param v true 显示录音，false 隐藏录音
     */
    private void setRecordVisible(boolean v) {
        if (v) {
            editText.setVisibility(View.GONE);
            faceButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            recordButton.setVisibility(View.GONE);

            editText.setVisibility(View.VISIBLE);
            faceButton.setVisibility(View.VISIBLE);
            // Text mode restores the send/more pair from the current text: send only when there is
            // text.
            if (editText.getText().length() > 0) {
                okButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else {
                okButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
        // panelsView is null before init(); the update follows the visibility changes above.
        if (panelsView != null) {
            panelsView.updateLayout();
        }
    }

    /**
     * Hides the soft keyboard through startRecording, shows and selects panel 2, then focuses the
     * text field if it lacks focus.
     */
    public void showVoiceInputPanel() {
        startRecording();
        panelsView.showPanel(2);
        panelsView.selectPanel(2);
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }
    }

    /**
     * Record mode is detected by the record button's visibility. Entering it moves the footer by
     * margin (screenHeight minus measured height, only with moveByMargin), hides the keyboard and
     * panels through isEmojiPanelShown, takes focus off the text field, and swaps the audio icon
     * for a keyboard icon. Leaving it refocuses the text field and asks for the keyboard.
     */
    public void toggleRecord(int type, List<String> groupIds) {
        if (recordButton.getVisibility() == View.VISIBLE) {
            setRecordVisible(false);
            requestInputFocus();
            audioButton.setImageResource(R.drawable.ic_im_footer_panel_audio);
        } else {
            setMargin(screenHeight - getMeasuredHeight());
            isEmojiPanelShown();
            showMediaPanel();
            setRecordVisible(true);
            audioButton.setImageResource(R.drawable.ic_im_footer_panel_keyboard);
        }
    }

    @Override
    public void showEmojiPanel() {
        // Cancels any recording in progress on the record button.
        recordButton.cancelRecording();
    }

    @Override
    public boolean isMoveByMargin() {
        // A shown-panel index of zero or more counts as a panel being open.
        return panelsView != null && (panelsView.getShowViewIndex() >= 0);
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        synchronized (this) {
            int id = v.getId();
            if (id == R.id.btn_face) { // 显示表情面板
                // Acts only when the face panel is not inflated yet or is hidden, so tapping again
                // while it shows does nothing.
                if (facePanel == null || facePanel.getVisibility() != View.VISIBLE) {
                    startRecording();
                    panelsView.showPanel(0);
                    panelsView.selectPanel(0);
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }
                }
            } else if (id == R.id.text) {
                // Tapping the text field closes any open panel.
                panelsView.hidePanels();
            } else if (id == R.id.btn_audio) {// 录音按钮点击
                // Only asks for RECORD_AUDIO with finish-on-cancel set; the switch into record
                // mode is done by toggleRecord, not here.
                PermissionManager permissionManager = PermissionManager.getInstance();
                permissionManager.setFinishOnCancel(true);
                permissionManager.requestPermissionsFragment(fragment, "android.permission.RECORD_AUDIO");
            } else if (id == R.id.btn_more) {// 加号按钮
                // Opens the media panel when it is absent or hidden and forces text mode (record
                // button gone, text field and face button shown); a tap while it shows brings the
                // keyboard back instead.
                if (mediaPanel == null || mediaPanel.getVisibility() != View.VISIBLE) {// 显示添加图片等操作
                    startRecording();
                    panelsView.showPanel(1);
                    panelsView.selectPanel(1);
                    recordButton.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    faceButton.setVisibility(View.VISIBLE);
                    showMediaPanel();
                } else {// 显示键盘
                    editText.requestFocus();
                    requestInputFocus();
                }
            } else if (id == R.id.btn_close) {
                voiceInputLayout.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel panelView, View view, int showingId, int panelViewId) {
        if (panelViewId == R.id.face_panel_stub) {
            facePanel = (FacePanel) view;
            facePanel.initFaces();
            facePanel.setOnFaceSelectListener(editText);
            facePanel.setOnDeleteListener(editText);

        } else if (panelViewId == R.id.media_panel_stub) {
            mediaPanel = (MediaPanel) view;
        } else if (panelViewId == R.id.voice_input_layout) {
            voiceInputLayout = (VoiceInputLayout) view;
            voiceInputLayout.setEditText(editText);
        }
    }

    @Override
    public void onPanelShown(DetectKeyboardFooterPanel panel, View view, int panelViewId) {
        // Only the media panel is reported, and only when a callback has been set.
        if (view != null && view.getId() == R.id.media_panel && mediaPanelCallback != null) {
            mediaPanelCallback.onMediaPanelAttached(this, (MediaPanel) view);
        }
    }

    @Override
    public void setMediaPanelCallback(MediaPanelCallback callback) {
        this.mediaPanelCallback = callback;
    }

    @Override
    public void setVisibility(int visibility) {
        // Reads the old state first, so updateLayout runs only on a change into VISIBLE and not on
        // repeated VISIBLE calls.
        int oldVisibility = getVisibility();

        super.setVisibility(visibility);

        if (oldVisibility != VISIBLE && visibility == VISIBLE && panelsView != null) {
            panelsView.updateLayout();
        }
    }

    @Override
    public void onLayoutChanged(boolean changed, int l, int t, int r, int b) {
        panelsView.onLayoutChanged(changed, l, t, r, b);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus re-derives the send/more pair from the text; losing focus changes nothing.
        if (v == editText && hasFocus) {
            Editable text = editText.getText();
            if (text.length() > 0) {
                okButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else {
                okButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode) {
        return panelsView.handleKeyEvent(keyCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The visibility checks skip redundant swaps: typing more characters while send already
        // shows does nothing. Clearing the text brings back the more button.
        if (s.length() > 0) {
            if (okButton.getVisibility() != View.VISIBLE) {
                moreButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
            }
        } else { // 空文本时，不允许发送
            if (moreButton.getVisibility() != View.VISIBLE) {
                okButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isEmojiPanelShown() {
        // Returns false with no side effects while the voice layout is visible. Otherwise it hides
        // the keyboard and returns what hidePanels reports, or false when panelsView is null.
        if (voiceInputLayout != null && voiceInputLayout.getVisibility() == VISIBLE) {
            return false;
        }
        startRecording();
        return panelsView != null && panelsView.hidePanels();
    }

    @Override
    public void hidePanel() {
        // Closes panels, returns to text mode and restores the audio icon.
        if (panelsView != null) {
            panelsView.hidePanels();
        }
        setRecordVisible(false);
        audioButton.setImageResource(R.drawable.ic_im_footer_panel_audio);
    }

    @Override
    public void showMediaPanel() {
        // Moves focus to the divider (made focusable in touch mode in init) so the text field can
        // drop focus; no panel is opened here.
        topDivider.requestFocusFromTouch();
        editText.clearFocus();
    }

    @Override
    public void hideMediaPanel() {
        // Without the flag, repeated calls would add duplicate watchers and afterTextChanged would
        // run once per copy.
        if (!hasTextWatcher) {
            hasTextWatcher = true;
            editText.addTextChangedListener(this);
        }
    }

    @Override
    public void setMoveByMargin(boolean v) {
        this.moveByMargin = v;
    }

    @Override
    public void requestInputFocus() {
        // Does nothing before init(); the keyboard is requested only when the input method manager
        // exists.
        if (editText != null) {
            editText.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editText, 0);
            }
        }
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
    public void onKeyboardShown(int height) {
        // With moveByMargin, re-reads the screen height before scheduling the delayed margin
        // update. The height always goes to panelsView, so init() must have run.
        if (moveByMargin) {
            getScreenHeight();
            setPanelMargin(height);
        }

        panelsView.setKeyboardHeight(height);
    }

    public int getViewHeight() {
        // measure(0, 0) passes UNSPECIFIED specs on both axes, so the result is the height the
        // view wants rather than its laid-out height.
        measure(0, 0);
        return getMeasuredHeight();
    }

    @Override
    public void setRecordViewCallback(SwipeGestureDetector.SwipeListener callback) {
        recordButton.setViewCallback(callback);
    }

    @Override
    public void setRecordCallback(AudioRecorder.RecordStopListener callback) {
        recordButton.setSimpleRecordCallback(callback);
    }

    @Override
    public void setDetectKeyboardRelativeLayout(DetectKeyboardRelativeLayout rootView) {
        panelsView.setDetectKeyboardRelativeLayout(rootView);
    }

    @Override
    public boolean isRecording() {
        // True only when the face panel exists and is visible.
        return facePanel != null && facePanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isPanelVisible() {
        return panelsView.isPanelShown();
    }

    @Override
    public boolean isKeyboardVisible() {
        // True only when the record button exists and is visible.
        return recordButton != null && recordButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void startRecording() {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        if (inputMethodManager != null && editText != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void showFaceButton() {
        faceButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMediaButton() {
        moreButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showVoiceButton() {
        audioButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearInput() {
        // Resets only the button pair to the empty-text state; the text itself is not cleared
        // here.
        okButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshPanels() {
        recordButton.cancelRecording();
    }

    @Override
    public void init() {
        // Must run before any method that touches the child views. The inner layout is inflated
        // into this view before the lookups, and the screen height is read before
        // setMargin(screenHeight). That call has an effect only if setMoveByMargin(true) was
        // called earlier.
        setClickable(true);
        // 输入法
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        inflate(getContext(), R.layout.im_footer_panel_inner, this);

        // 表情按钮
        faceButton = (ImageButton) findViewById(R.id.btn_face);
        faceButton.setOnClickListener(this);

        // 输入框
        editText = (FaceEditText) findViewById(R.id.text);
        // Only the focus listener is attached here; the text watcher is added by hideMediaPanel.
        editText.setOnFocusChangeListener(this);

        // 确定按钮
        okButton = (Button) findViewById(R.id.btn_ok);

        // 音频按钮
        audioButton = (ImageButton) findViewById(R.id.btn_audio);
        audioButton.setOnClickListener(this);

        // 加号按钮
        moreButton = (ImageButton) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);

        // 录音button
        recordButton = (LongPressRecordButton) findViewById(R.id.btn_record);
        topDivider = findViewById(R.id.top_divider);
        topDivider.setFocusableInTouchMode(true);
        panelsView = (DetectKeyboardFooterPanel) findViewById(R.id.panels);
        // Lazy inflation and display of panels are reported back to onPanelInflated and
        // onPanelShown.
        panelsView.setOnInflateListener(this);
        panelsView.setOnShowListener(this);

        getScreenHeight();

        setMargin(screenHeight);
    }
}
