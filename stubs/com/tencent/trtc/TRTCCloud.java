// Stand-in for TRTC's TRTCCloud (com.tencent.trtc): the served LiteAVSDK_TRTC engine is
// Android-native and cannot load here. The calls the project makes; the stand-in implementation is
// com.tencent.liteav.trtc.impl.TRTCCloudImpl.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.liteav.trtc.impl.TRTCCloudImpl;
import com.tencent.rtmp.ui.TXCloudVideoView;

public abstract class TRTCCloud {
    private static TRTCCloud shared;
    private static boolean consoleEnabled = true;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (shared == null) {
            shared = new TRTCCloudImpl(context);
        }
        return shared;
    }

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public abstract void setListener(TRTCCloudListener listener);

    public abstract void enterRoom(TRTCCloudDef.TRTCParams params, int scene);

    public abstract void exitRoom();

    public abstract void switchRole(int role);

    public abstract void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param);

    public abstract void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param);

    public abstract void setBeautyStyle(int style, int beauty, int white, int ruddiness);

    public abstract void setVideoEncoderMirror(boolean mirror);

    public abstract void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config);

    public abstract void startLocalPreview(boolean frontCamera, TXCloudVideoView view);

    public abstract void stopLocalPreview();

    public abstract void setLocalViewFillMode(int mode);

    public abstract void muteLocalVideo(boolean mute);

    public abstract void startLocalAudio();

    public abstract void stopLocalAudio();

    public abstract void switchCamera();

    public abstract void startRemoteView(String userId, TXCloudVideoView view);

    public abstract void stopRemoteView(String userId);

    public abstract void setRemoteViewFillMode(String userId, int mode);

    public abstract void startRemoteSubStreamView(String userId, TXCloudVideoView view);

    public abstract void stopRemoteSubStreamView(String userId);

    public abstract void setRemoteSubStreamViewFillMode(String userId, int mode);

    public abstract boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered);
}
