/*
 * Exchanges live-room messages over TRTC custom command messages instead of MQTT, on top of the
 * same reply presenter. Sending passes the message type as the TRTC command id. Receiving treats
 * type 1 as a text reply and type 2 as a command, and ignores other types. Commands are decoded in
 * two stages, an outer message and then its embedded user status, before being passed to the
 * listener.
 */
package cn.soldalix.groups.trtc_live.util;

import android.content.Context;

import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.trtc.BaseReplyPresenter;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;

import com.tencent.trtc.TRTCCloud;

import java.io.UnsupportedEncodingException;

/**
 * SDK互动 自定义消息处理器
 */
public class TrtcMsgHandler extends BaseReplyPresenter {
    public TrtcMsgHandler(Context context, ConnectionConfig connectionConfig) {
        super(context, connectionConfig);
    }

    @Override
    public void onRequestError(int messageType, String msg) {
        TRTCCloud sharedInstance = TRTCCloud.sharedInstance(getContext());
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice.
            byte[] data = msg.getBytes("UTF-8");
            if (sharedInstance != null) {
                // The message type becomes the TRTC command id; the flags ask for reliable
                // delivery with no ordering.
                sharedInstance.sendCustomCmdMsg(messageType, data, true, false);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestResult(int messageType, String msgJson, String fromClientId) {
        FileLogger.debug("TRTC", StringUtils.toLogText(msgJson));

        if (messageType == 1) {
            dispatchTextReply(msgJson);
        } else if (messageType == 2) {
            handleCommand(msgJson, fromClientId);
        }
    }

    public void handleCommand(String msgJsonStr, String fromClientId) {
        if (null == listener) {
            return;
        }

        // The outer message carries the action code and an embedded JSON string, and that inner
        // string is parsed a second time as a user status.
        LiveRoomResp.LiveMsg liveMsg = LiveRoomResp.LiveMsg.parseJson(msgJsonStr);
        LiveRoomResp.LiveUserStatus liveUserStatus = LiveRoomResp.LiveUserStatus.parseJson(liveMsg.msgJson);
        Integer action = liveMsg.action;
        listener.onCommand(action, liveUserStatus, fromClientId);
    }
}
