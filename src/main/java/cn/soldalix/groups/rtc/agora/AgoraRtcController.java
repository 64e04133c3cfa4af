/*
 * Adapts the Agora RtcEngine to the AppBridge interface and is also the engine's own event
 * handler. init must run first because it creates the engine with this object as handler. While
 * the engine is null, every bridge method does nothing or returns -1, 0 or null. Engine events
 * that RtcCallback declares go on to the listener given to init, which is held only weakly, and
 * all other events just call the superclass. Audio quality reports feed a warning counter that
 * lowers the video profile after repeated high delay.
 */
package cn.soldalix.groups.rtc.agora;

import android.content.Context;
import android.view.SurfaceView;

import cn.soldalix.groups.rtc.AppBridge;
import cn.soldalix.groups.rtc.RtcCallback;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class AgoraRtcController extends IRtcEngineEventHandler implements AppBridge {

    /**
     * Null until init succeeds, and each method checks it before touching the engine.
     */
    private RtcEngine engine;
    /**
     * When true, pausing and unmuting ask the listener to mute or unmute remote streams instead of
     * calling the engine.
     */
    private boolean delegateMute;
    /**
     * Weak, so the controller does not keep the listener alive. Once the listener is collected,
     * events are dropped, so the caller must hold its own strong reference.
     */
    private WeakReference<RtcCallback> listenerRef;
    /**
     * Counts audio reports whose delay is 3000 or more. It is created in init and reset to 0 each
     * time the video profile is lowered.
     */
    private AtomicInteger qualityWarnCount;
    /**
     * Null if init has not run or the listener has been collected.
     */
    private RtcCallback getListener(){
        return listenerRef != null ? listenerRef.get() : null;
    }

    /////////////////////// BEGIN IMPLEMENTATION OF APPBRIDGE//////////////////////////////////////////////
    @Override
    public boolean init(Context ctx, RtcCallback listener, String appID) {
        listenerRef = new WeakReference<>(listener);
        try
        {
            // Passing this makes the controller receive all engine events. Any exception is
            // printed and leaves engine null, so init returns false while the listener and counter
            // are still set.
            engine = RtcEngine.create(ctx, appID, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        qualityWarnCount = new AtomicInteger();
        qualityWarnCount.set(0);
        return engine != null;
    }

    @Override
    public boolean isInitialized() {
        return engine != null;
    }

    @Override
    public void setLocalVideoAndAudio(boolean videoChat, boolean swapWidthAndHeight){
        if(engine == null)
            return;
        // Video is enabled in both branches, and the flag only decides whether the local video
        // stream is sent.
        engine.enableVideo();
        if(videoChat) {
            engine.setVideoProfile(64, swapWidthAndHeight);
            engine.muteLocalVideoStream(false);
        }
        else
            engine.muteLocalVideoStream(true);

        // Local audio follows the same flag as video, so a non-video call sends neither local
        // audio nor local video.
        engine.muteLocalAudioStream(!videoChat);
    }

    @Override
    public void setCallMode(boolean videoChat, final boolean disableAudio, int videoProfile, boolean isActivity) {
        if(engine == null)
            return;
        // Video is only ever enabled here, never disabled, so an audio call relies on the mutes
        // below to stop video traffic.
        if(videoChat)
            engine.enableVideo();
        // The speakerphone is turned on whatever the mode.
        engine.setEnableSpeakerphone(true);

        engine.setVideoProfile(videoProfile, isActivity);
        engine.muteLocalAudioStream(disableAudio);
        engine.muteLocalVideoStream(!videoChat);

        // Remote audio is always unmuted, while remote video is received only in a video call.
        engine.muteAllRemoteAudioStreams(false);
        engine.muteAllRemoteVideoStreams(!videoChat);
    }

    @Override
    public void setSpeakerMute(final boolean mute) {
        if(engine != null) {
            // Muting turns off the speakerphone and also stops remote audio, and unmuting restores
            // both.
            engine.setEnableSpeakerphone(!mute);
            engine.muteAllRemoteAudioStreams(mute);
        }
    }

    @Override
    public void previewLocalVideo(final SurfaceView previewView) {
        if(engine != null) {
            engine.setupLocalVideo(new VideoCanvas(previewView));
        }
    }

    @Override
    public void unmuteRemote() {
        if(engine != null) {
            // With delegateMute set, the listener does the unmuting, and if it has been collected
            // nothing is unmuted.
            if(delegateMute){
                RtcCallback cb = getListener();
                if(cb != null)
                    cb.setRemoteMuted(false);
            }
            else {
                engine.muteAllRemoteVideoStreams(false);
                engine.muteAllRemoteAudioStreams(false);
            }
        }
    }

    @Override
    public void onPause() {
        if(engine != null)
        {
            // Mirrors unmuteRemote: pausing mutes all remote video and audio, or delegates the
            // mute to the listener in the same way.
            if(delegateMute){
                RtcCallback cb = getListener();
                if(cb != null)
                    cb.setRemoteMuted(true);
            }
            else {
                engine.muteAllRemoteVideoStreams(true);
                engine.muteAllRemoteAudioStreams(true);
            }
        }
    }

    @Override
    public SurfaceView createRendererView(Context ctx) {
        // Builds the view from the application context, not from ctx itself.
        return RtcEngine.CreateRendererView(ctx.getApplicationContext());
    }

    @Override
    public int joinChannel(String appID, String channelName, String optionalInfo, int optionalUid) {
        // Returns -1 without an engine. Otherwise the engine's result is passed back unchanged.
        return engine != null ? engine.joinChannel(appID, channelName, optionalInfo, optionalUid) : -1;
    }

    @Override
    public int setupRemoteVideo(SurfaceView localVideoSurface, int optionalUID) {
        if(engine != null) {
            // Each remote view binding also enables video, and hidden mode crops the video to fill
            // the view for the given uid.
            engine.enableVideo();
            return engine.setupRemoteVideo(new VideoCanvas(localVideoSurface, VideoCanvas.RENDER_MODE_HIDDEN, optionalUID));
        }
        return -1;
    }

    @Override
    public int setupRemoteVideoWithMode(SurfaceView localVideoSurface, int mode, int optionalUID) {
        if(engine != null) {
            engine.enableVideo();
            return engine.setupRemoteVideo(new VideoCanvas(localVideoSurface, mode, optionalUID));
        }
        return -1;
    }

    @Override
    public int setupLocalVideo(SurfaceView localSurface, int optionalUID) {
        if(engine != null) {
            // Unlike setupLocalVideoWithMode, this neither enables video nor changes the surface's
            // Z order, and it uses adaptive render mode.
            return engine.setupLocalVideo(new VideoCanvas(localSurface, VideoCanvas.RENDER_MODE_ADAPTIVE, optionalUID));
        }
        return -1;
    }

    @Override
    public int setupLocalVideoWithMode(SurfaceView localSurface, int mode, int optionalUID) {
        if(engine != null) {
            engine.enableVideo();
            // Places the local surface above other SurfaceViews in the window, such as a
            // full-screen remote view.
            localSurface.setZOrderMediaOverlay(true);
            return engine.setupLocalVideo(new VideoCanvas(localSurface, mode, optionalUID));
        }
        return -1;
    }

    @Override
    public void enableVideo() {
        if(engine != null)
            engine.enableVideo();
    }

    @Override
    public void muteLocalAudio(final boolean mute) {
        if(engine == null)
            return;
        engine.muteLocalAudioStream(mute);
    }

    @Override
    public int leaveChannel() {
        if(engine != null)
            return engine.leaveChannel();
        // Returns 0 without an engine, whereas joinChannel returns -1 in that case.
        return 0;
    }

    @Override
    public String getCallId() {
        if(engine != null)
            return engine.getCallId();
        return null;
    }

    @Override
    public void switchCamera() {
        if(engine != null)
            engine.switchCamera();
    }

    /////////////////////// END IMPLEMENTATION OF APPBRIDGE//////////////////////////////////////////////

    @Override
    public void onApiCallExecuted(int error, String api, String result) {
        // Events that RtcCallback does not declare, like this one, only reach the superclass.
        super.onApiCallExecuted(error, api, result);
    }

    @Override
    public void onAudioQuality(final int uid, final int quality, final short delay, final short lost) {
        super.onAudioQuality(uid, quality, delay, lost);
        // This check also keeps the counter, which init creates, from being read before init has
        // run.
        if(engine == null)
            return;

        // Reports at or above 3000 delay add to the count, and lower delays do not reset it, so
        // the high-delay reports need not be consecutive.
        if(delay >= 3000)
            qualityWarnCount.set(qualityWarnCount.get() + 1);

        // after repeated high delay, lower the video profile according to the reported quality
        if(delay > 3000 && qualityWarnCount.get() > 5){
            // Reset before the switch, so the next lowering needs six more high-delay reports even
            // when quality 0 or an unlisted value changes nothing.
            qualityWarnCount.set(0);
            // Higher quality values choose lower profile numbers, and 0 or any value outside 1 to
            // 4 leaves the profile unchanged.
            switch(quality){
                case 0:
                    break;
                case 1:
                    engine.setVideoProfile(60, false);
                    break;
                case 2:
                    engine.setVideoProfile(55, false);
                    break;
                case 3:
                    engine.setVideoProfile(40, false);
                    break;
                case 4:
                    engine.setVideoProfile(30, false);
                    break;
            }
        }
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        super.onAudioVolumeIndication(speakers, totalVolume);
    }

    @Override
    public void onCameraReady() {
        super.onCameraReady();
    }

    @Override
    public void onConnectionInterrupted() {
        super.onConnectionInterrupted();
        // Each forwarded event calls super first, then passes the same arguments to the listener
        // if it is still alive.
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onConnectionInterrupted();
    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onConnectionLost();
    }

    @Override
    public void onError(int err) {
        super.onError(err);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onError(err);
    }

    @Override
    public void onFirstLocalVideoFrame(final int width, final int height, final int elapsed) {
        super.onFirstLocalVideoFrame(width, height, elapsed);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onFirstLocalVideoFrame(width, height, elapsed);
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
        super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }

    @Override
    public void onFirstRemoteVideoFrame(final int uid, final int width, final int height, final int elapsed) {
        super.onFirstRemoteVideoFrame(uid, width, height, elapsed);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onFirstRemoteVideoFrame(uid, width, height, elapsed);
    }

    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        super.onJoinChannelSuccess(channel, uid, elapsed);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onJoinChannelSuccess(channel, uid, elapsed);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        super.onLeaveChannel(stats);
    }

    @Override
    public void onLocalVideoStat(int sent, int received) {
        super.onLocalVideoStat(sent, received);
    }

    @Override
    public void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        super.onRejoinChannelSuccess(channel, uid, elapsed);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onRejoinChannelSuccess(channel, uid, elapsed);
    }

    @Override
    public void onRemoteVideoStat(int uid, int delay, int width, int height) {
        super.onRemoteVideoStat(uid, delay, width, height);
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        super.onRtcStats(stats);
    }

    @Override
    public void onUserJoined(final int uid, final int elapsed) {
        super.onUserJoined(uid, elapsed);

        RtcCallback cb = getListener();
        if(cb != null)
            cb.onUserJoined(uid, elapsed);
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        super.onUserMuteAudio(uid, muted);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        super.onUserMuteVideo(uid, muted);
    }

    @Override
    public void onUserOffline(final int uid, final int reason) {
        super.onUserOffline(uid, reason);
        RtcCallback cb = getListener();
        if(cb != null)
            cb.onUserOffline(uid, reason);
    }

    @Override
    public void onVideoStopped() {
        super.onVideoStopped();
    }

    @Override
    public void onWarning(int warn) {
        super.onWarning(warn);
    }

}
