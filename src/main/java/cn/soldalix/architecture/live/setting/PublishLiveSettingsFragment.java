/*
 * Provides the settings screen opened for a result while publishing a live stream. It edits a
 * LiveActionSettings and picks one image. Its inputs are the "data" and "path" Intent extras,
 * injected into mActionSettings and mSelectPath by @SimpleAutowire. Every toggle and every picked
 * image is sent as a local broadcast with action LIVE_SETTINGS_CONFIG_UPDATE: toggles carry the
 * whole settings object under "data", and images carry the path under "path".
 */
package cn.soldalix.architecture.live.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

/**
 * 视频直播 设置
 */
@FragmentName("PublishLiveSettingsFragment")
public class PublishLiveSettingsFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Protected so a subclass can rebind the replay box with its own label after this class binds
     * it.
     */
    protected CheckBox recordingCheckBox;
    @SimpleAutowire(value = "data")
    protected LiveActionSettings mActionSettings;

    @SimpleAutowire(value = "path")
    private String mSelectPath;

    private CheckBox commentCheckBox;
    private CheckBox userListCheckBox;
    private CheckBox speakCheckBox;
    private CheckBox shareCheckBox;
    private ImageView iconView;

    /**
     * The extra keys must match the autowire values "data" and "path". The Serializable settings
     * object is marshalled into the Intent, so the opened screen works on its own copy.
     */
    public static void start(Fragment fragment, LiveActionSettings data, String path, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(),PublishLiveSettingsFragment.class);
        intent.putExtra("data", data);
        intent.putExtra("path", path);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the image picker started in onClick. Other codes and any non-OK result
        // go to the parent.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data ==  null) {
                        return;
                    }
                    // Only the first selected path is used. The picker is also limited to one
                    // image.
                    String[] iconPath = data.getStringArrayExtra("selected_paths");
                    if(iconPath != null && iconPath.length > 0){
                        mSelectPath = iconPath[0];
                        // mSelectPath is assigned before this check, so an empty first entry
                        // replaces the stored path but neither redisplays nor broadcasts.
                        if (StringUtils.isEmpty(mSelectPath)) {
                            return;
                        }
                        ImageLoader.displayImage(getActivity(), mSelectPath, iconView);
                        // This broadcast carries only "path" and no settings.
                        Intent intent = new Intent();
                        intent.setAction("cn.soldalix.classtree.action.LIVE_SETTINGS_CONFIG_UPDATE");
                        intent.putExtra("path", mSelectPath);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    break;
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Identity checks against the five stored boxes pick the flag to change.
        if (commentCheckBox == buttonView) {
            mActionSettings.allowReply = isChecked;
        } else if (userListCheckBox == buttonView) {
            mActionSettings.showUserList = isChecked;
        } else if (speakCheckBox == buttonView) {
            mActionSettings.allowSpeak = isChecked;
        } else if (shareCheckBox == buttonView) {
            mActionSettings.allowShare = isChecked;
        } else if (recordingCheckBox == buttonView) {
            mActionSettings.showRecording = isChecked;
        }
        // Sent for every call, even if no box matched. The extra holds the whole settings object,
        // not just the changed flag.
        Intent intent = new Intent();
        intent.setAction("cn.soldalix.classtree.action.LIVE_SETTINGS_CONFIG_UPDATE");
        intent.putExtra("data", mActionSettings);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_item:
                // Allows one image, with camera capture enabled. The result returns to
                // onActivityResult under request code 1.
                Intent intent = SelectImages.createIntent(getActivity());
                SelectImages.setMaxCount(intent, 1);
                SelectImages.setCaptureEnabled(intent, true);
                startActivityForResult(intent, 1);
                break;
                default:
                    super.onClick(v);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.live_settings);
        view.findViewById(R.id.icon_item).setOnClickListener(this);
        iconView = (ImageView) view.findViewById(R.id.icon);
        // mActionSettings must already be injected from the "data" extra. Each box starts from its
        // flag and reports to onCheckedChanged.
        commentCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_comment_ckb, R.string.live_settings_comment, mActionSettings.allowReply, this);
        userListCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_list_ckb, R.string.live_settings_member_list, mActionSettings.showUserList, this);
        speakCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_speak_ckb, R.string.live_settings_member_speak, mActionSettings.allowSpeak, this);
        shareCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_member_share_ckb, R.string.live_settings_member_share, mActionSettings.allowShare, this);
        recordingCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_replay_ckb, R.string.video_replay, mActionSettings.showRecording, this);
        // Redisplays an image path that was passed in, so reopening the screen shows the earlier
        // choice.
        if (StringUtils.isNotEmpty(mSelectPath)) {
            ImageLoader.displayImage(getActivity(), mSelectPath, iconView);
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.publish_live_setting_fragment;
    }
}
