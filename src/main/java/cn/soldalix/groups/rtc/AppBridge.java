package cn.soldalix.groups.rtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The real-time audio/video engine as the screens use it (video chat, live channel).
 * {@link cn.soldalix.groups.rtc.agora.AgoraRtcController} implements it; engine events reach the
 * {@link RtcCallback} given to {@link #init}.
 */
public interface AppBridge {

    /** Creates the engine; false when it could not be created. */
    boolean init(Context ctx, RtcCallback listener, String appID);

    boolean isInitialized();

    void setLocalVideoAndAudio(boolean videoChat, boolean swapWidthAndHeight);

    void setCallMode(boolean videoChat, boolean disableAudio, int videoProfile, boolean isActivity);

    void setSpeakerMute(boolean mute);

    void previewLocalVideo(SurfaceView previewView);

    void unmuteRemote();

    void onPause();

    SurfaceView createRendererView(Context ctx);

    int joinChannel(String appID, String channelName, String optionalInfo, int optionalUid);

    int setupRemoteVideo(SurfaceView localVideoSurface, int optionalUID);

    int setupRemoteVideoWithMode(SurfaceView localVideoSurface, int mode, int optionalUID);

    int setupLocalVideo(SurfaceView localSurface, int optionalUID);

    int setupLocalVideoWithMode(SurfaceView localSurface, int mode, int optionalUID);

    void enableVideo();

    void muteLocalAudio(boolean mute);

    int leaveChannel();

    String getCallId();

    void switchCamera();
}
