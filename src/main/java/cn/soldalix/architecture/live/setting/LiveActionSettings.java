/*
 * Holds the on/off switches of a live session. It is Serializable so it can travel as an Intent
 * extra between the publishing and settings screens. The constructor sets every flag to one value,
 * and that value is also passed as the default when updating from a LiveRoomInfo. The ActivityData
 * update parses string fields instead. Neither update touches showRecording.
 */
package cn.soldalix.architecture.live.setting;

import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.utils.Utility;

import java.io.Serializable;

/**
 * 课程直播设置
 */
public class LiveActionSettings implements Serializable {

    public boolean allowHand;       // 是否允许举手
    public boolean allowBarrage;    // 视频直播是否允许弹幕
    public boolean allowSpeak;      // 是否允许申请上麦
    public boolean allowReply;      // 是否允许评论
    public boolean allowShare;      // 是否允许分享
    public boolean showUserList;    //是否显示用户区域
    public boolean showRecording;   //是否启用视频回放
    /**
     * Keeps the constructor value so update(LiveRoomInfo) can pass it as the default for each
     * flag.
     */
    private boolean mInitSwitch;
    public LiveActionSettings(boolean allowOpen) {
        mInitSwitch = allowOpen;
        allowHand = allowOpen;
        allowBarrage = allowOpen;
        allowReply = allowOpen;
        allowSpeak = allowOpen;
        allowShare = allowOpen;
        showUserList = allowOpen;
        showRecording = allowOpen;
    }

    /**
     * Only comments, speaking and the user list decide the portrait tabs. Sharing, hand raising
     * and barrage have no effect.
     */
    public boolean showPortraitTabLayout() {
        return allowReply || allowSpeak || showUserList;
    }

    public void update(LiveRoomResp.LiveRoomInfo info) {
        if (info != null) {
            // mInitSwitch is the default handed to getBooleanOrDefault for each of the six flags.
            // A null info leaves every flag unchanged.
            allowHand = Utility.getBooleanOrDefault(info.allowHand, mInitSwitch);
            allowBarrage = Utility.getBooleanOrDefault(info.allowBarrage, mInitSwitch);
            allowReply = Utility.getBooleanOrDefault(info.allowReply, mInitSwitch);
            allowSpeak = Utility.getBooleanOrDefault(info.allowSpeak, mInitSwitch);
            allowShare = Utility.getBooleanOrDefault(info.allowShare, mInitSwitch);
            showUserList = Utility.getBooleanOrDefault(info.showUserList, mInitSwitch);
        }
    }

    public void update(ActivityData info) {
        if (info != null) {
            // Boolean.parseBoolean is true only for "true" in any letter case. A null or any other
            // string gives false, whatever mInitSwitch holds.
            allowHand = Boolean.parseBoolean(info.allowHand);
            allowBarrage = Boolean.parseBoolean(info.allowBarrage);
            allowReply = Boolean.parseBoolean(info.allowReply);
            allowSpeak = Boolean.parseBoolean(info.allowSpeak);
            allowShare = Boolean.parseBoolean(info.allowShare);
            showUserList = Boolean.parseBoolean(info.showUserList);
        }
    }
}
