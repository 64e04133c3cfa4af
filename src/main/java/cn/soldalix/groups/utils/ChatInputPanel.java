/*
 * Declares the contract for a chat input bar. It combines the keyboard callback and listener roles
 * with control of the emoji, media and voice panels, recording, input focus and visibility. Key
 * events reach handleKeyboardEvent, which forwards them to onKeyEvent, so an implementation
 * handles keys in one place. Callers connect it through setters for the media-panel, recording and
 * swipe callbacks and for the keyboard-detecting layout.
 */
package cn.soldalix.groups.utils;

import android.widget.Button;

import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.KeyboardListener;
import cn.soldalix.groups.ui.view.MediaPanel;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;

/**
 * 【群聊/单聊】的输入面板
 */
public interface ChatInputPanel extends KeyboardCallback, KeyboardListener {

    /**
     * 接收多媒体面板的onMediaPanelAttached回调
     */
    interface MediaPanelCallback {
        /**
         * Receives the owning input panel together with the media panel that was attached.
         */
        void onMediaPanelAttached(ChatInputPanel panel, MediaPanel mediaPanel);
    }

    void init();

    void setMediaPanelCallback(MediaPanelCallback mediaCallback);

    void setRecordCallback(AudioRecorder.RecordStopListener callback);

    void setRecordViewCallback(SwipeGestureDetector.SwipeListener callback);

    /**
     * 点击笑脸图标 显示或隐藏
     */
    void showEmojiPanel();

    boolean isEmojiPanelShown();

    void hidePanel();

    /**
     * 显示多媒体面板，包含图片/拍照等
     */
    void showMediaPanel();

    void hideMediaPanel();

    /**
     * 强制输入..
     */
    void requestInputFocus();

    void clearInput();

    boolean isRecording();

    void startRecording();

    void showFaceButton();

    void showMediaButton();

    void showVoiceButton();

    /**
     * 是否移动边界
     */
    boolean isMoveByMargin();

    void setMoveByMargin(boolean isMoveByMargin);

    boolean isKeyboardVisible();

    boolean isPanelVisible();

    /**
     * Hands a key event to the panels; true when it was used (the back key closing a panel).
     */
    boolean onKeyEvent(int keyCode);

    @Override
    default boolean handleKeyboardEvent(int keyCode) {
        return onKeyEvent(keyCode);
    }

    void setDetectKeyboardRelativeLayout(DetectKeyboardRelativeLayout detectView);

    /**
     * 刷新所有的面板
     */
    void refreshPanels();

    /**
     * 获取编辑框
     */
    FaceEditText getEditText();

    /**
     * 获取发送按钮
     */
    Button getOkBtn();

    /**
     * 获取面板布局
     */
    DetectKeyboardFooterPanel getPanelsView();

    int getVisibility();

    void setVisibility(int visibility);

}
