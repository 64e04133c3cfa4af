// Stand-in for TRTC's TRTCCloudImpl (com.tencent.liteav.trtc.impl): the served LiteAVSDK_TRTC engine
// is Android-native and cannot load here. No room can be entered: enterRoom reports -1 (failure)
// through onEnterRoom on the main thread; video and audio calls do nothing; custom messages are not
// sent. Work handed to the "SDK thread" runs on the main thread.
package com.tencent.liteav.trtc.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

public class TRTCCloudImpl extends TRTCCloud {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private int role = TRTCCloudDef.TRTCRoleAnchor;

    public TRTCCloudImpl(Context context) {
    }

    protected void runOnSDKThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    @Override
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        if (params != null) {
            role = params.role;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                TRTCCloudListener l = listener;
                if (l != null) {
                    l.onEnterRoom(-1);
                }
            }
        });
    }

    @Override
    public void exitRoom() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void switchRole(int role) {
        this.role = role;
    }

    @Override
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
    }

    @Override
    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
    }

    @Override
    public void setBeautyStyle(int style, int beauty, int white, int ruddiness) {
    }

    @Override
    public void setVideoEncoderMirror(boolean mirror) {
    }

    @Override
    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
    }

    @Override
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
    }

    @Override
    public void stopLocalPreview() {
    }

    @Override
    public void setLocalViewFillMode(int mode) {
    }

    @Override
    public void muteLocalVideo(boolean mute) {
    }

    @Override
    public void startLocalAudio() {
    }

    @Override
    public void stopLocalAudio() {
    }

    @Override
    public void switchCamera() {
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView view) {
    }

    @Override
    public void stopRemoteView(String userId) {
    }

    @Override
    public void setRemoteViewFillMode(String userId, int mode) {
    }

    @Override
    public void startRemoteSubStreamView(String userId, TXCloudVideoView view) {
    }

    @Override
    public void stopRemoteSubStreamView(String userId) {
    }

    @Override
    public void setRemoteSubStreamViewFillMode(String userId, int mode) {
    }

    @Override
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        return false;
    }
}
