/*
 * Defines the callbacks an RTC engine adapter passes on to the app: errors, lost or interrupted
 * connections, channel join and rejoin, remote users joining or going offline, first video frames,
 * and requests to mute or unmute remote streams.
 */
package cn.soldalix.groups.rtc;

public interface RtcCallback {

    void onError(int err);
    void setRemoteMuted(boolean mute);
    void onFirstRemoteVideoFrame(final int uid, final int width, final int height, final int elapsed);
    void onFirstLocalVideoFrame(final int width, final int height, final int elapsed);
    void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed);
    void onUserOffline(final int uid, final int reason);
    void onUserJoined(final int uid, final int elapsed);
    void onJoinChannelSuccess(final String channel, final int uid, final int elapsed);
    void onRejoinChannelSuccess(final String channel, final int uid, final int elapsed);
    void onConnectionLost();
    void onConnectionInterrupted();
}
