/*
 * Provides an in-room settings panel for the host of a course live stream, with four check boxes:
 * comments, member list, speaking requests and sharing. Each toggle writes straight into the
 * LiveActionSettings passed to setActionSettings and then calls the matching SettingChangeListener
 * method, if a listener is set. setActionSettings must be called before the view is created,
 * because onViewCreated reads its flags to seed the boxes. A null object would throw there.
 */
package cn.soldalix.architecture.live.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 *  课程视频直播 设置
 */
@FragmentName("LiveAnchorSettingsFragment")
public class AnchorSettingsFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener {

    private CheckBox commentCheckBox;
    private CheckBox userListCheckBox;
    private CheckBox speakCheckBox;
    private CheckBox shareCheckBox;

    /**
     * This is the caller's own instance, stored by reference, so every toggle changes the object
     * the caller holds.
     */
    private LiveActionSettings actionSettings;

    private SettingChangeListener listener;

    /**
     * The arguments stay empty. The settings object and the listener arrive only through the
     * setters.
     */
    public static AnchorSettingsFragment newInstance() {
        Bundle args = new Bundle();
        AnchorSettingsFragment fragment = new AnchorSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setActionSettings(LiveActionSettings actionSettings) {
        this.actionSettings = actionSettings;
    }

    public void setListener(SettingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Matches the sender by identity against the four stored boxes. Any other button changes
        // nothing and notifies no one.
        if (commentCheckBox == buttonView) {
            actionSettings.allowReply = isChecked;
            // The flag is updated even when no listener is set. Only the callback is skipped.
            if (listener != null) {
                listener.onReplyChanged(isChecked);
            }
        } else if (userListCheckBox == buttonView) {
            actionSettings.showUserList = isChecked;
            if (listener != null) {
                listener.onUserListChanged(isChecked);
            }
        } else if (speakCheckBox == buttonView) {
            actionSettings.allowSpeak = isChecked;
            if (listener != null) {
                listener.onSpeakChanged(isChecked);
            }
        } else if (shareCheckBox == buttonView) {
            actionSettings.allowShare = isChecked;
            if (listener != null) {
                listener.onShareChanged(isChecked);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View commentView = findViewInRoot(R.id.item_member_comment_ckb);
        View memberList = findViewInRoot(R.id.item_member_list_ckb);
        View memberSpeaker = findViewInRoot(R.id.item_member_speak_ckb);
        View memberShare = findViewInRoot(R.id.item_member_share_ckb);

        ((TextView)commentView.findViewById(R.id.key)).setTextColor(AppResources.getColor(R.color.white));
        // Gives each of the four rows a transparent background and a white key label before the
        // check boxes are bound to them.
        commentView.setBackgroundColor(AppResources.getColor(R.color.transparent));
        memberList.setBackgroundColor(AppResources.getColor(R.color.transparent));
        ((TextView)memberList.findViewById(R.id.key)).setTextColor(AppResources.getColor(R.color.white));
        memberSpeaker.setBackgroundColor(AppResources.getColor(R.color.transparent));
        ((TextView)memberSpeaker.findViewById(R.id.key)).setTextColor(AppResources.getColor(R.color.white));
        memberShare.setBackgroundColor(AppResources.getColor(R.color.transparent));
        ((TextView)memberShare.findViewById(R.id.key)).setTextColor(AppResources.getColor(R.color.white));

        // Each box starts from the current flag and reports to this fragment. The returned
        // CheckBox is kept for the identity checks in onCheckedChanged.
        commentCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_comment_ckb, R.string.live_settings_comment, actionSettings.allowReply, this);
        userListCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_list_ckb, R.string.live_settings_member_list, actionSettings.showUserList, this);
        speakCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_speak_ckb, R.string.live_settings_member_speak, actionSettings.allowSpeak, this);
        shareCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_share_ckb, R.string.live_settings_member_share, actionSettings.allowShare, this);
    }

    @Override
    protected int popFragment() {
        // Supplies live_anchor_setting_fragment as the layout resource for this fragment.
        return R.layout.live_anchor_setting_fragment;
    }

    /**
     * Each callback receives the new checked state after the matching field in actionSettings has
     * already been set.
     */
    public interface SettingChangeListener {
        void onSpeakChanged(boolean isChecked);
        void onShareChanged(boolean isChecked);
        void onReplyChanged(boolean isChecked);
        void onUserListChanged(boolean isChecked);
    }
}
