/*
 * Participant side of a meeting screen. It reacts to host commands passed into onCommand, turns on
 * the local camera preview in the small view once the local user has entered, and shows a request
 * button. Code 2 closes the screen when this user is the one named. Code 1 changes who is in the
 * main view. Code 3 sets this user's microphone. The request button sends a code 4 message and
 * stays disabled for ten seconds.
 */
package cn.soldalix.architecture.video_meeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("AttendantVideoMeetingFragment")
public class AttendantVideoMeetingFragment extends BaseVideoMeetingFragment {
    private View declareView;

    @Override
    public void onRoomStarted() {
    }

    @Override
    public void onRoomResumed() {
    }

    @Override
    public void onCommand(int meetingCode, LiveRoomResp.LiveUserStatus status, String userId) {
        super.onCommand(meetingCode, status, userId);
        switch (meetingCode) {
            // kicked out of the meeting
            case 2: {
                String currentUserId = status.getUserIdText();
                if (getCurrentUserId().equals(currentUserId)) {
                    showShortToast(R.string.video_meeting_on_kick_out);
                    finishCurrent();
                }
                break;
            }

            // main speaker switched
            case 1: {
                String currentUserId = status.getUserIdText();
                // A status user id of "0" means the sender given by userId goes into the main
                // view. That happens only if the main view holds someone else or has been closed.
                if ("0".equals(currentUserId)) {
                    String userIdText = mainVideoView.getUserId();
                    if (!userId.equals(userIdText) || !isMainVideoActive()) {
                        // If the local preview is in the main view, resetMainVideo moves it back
                        // to the small view, because there is no remote stream to stop.
                        if (getCurrentUserId().equals(userIdText)) {
                            resetMainVideo();
                        } else {
                            closeMainVideo(userIdText);
                        }
                        // The local microphone is stopped whenever another user takes the main
                        // view.
                        toggleMic(false);
                        openMainVideo(userId);
                        updateMainUserName(userId);
                    }
                } else {
                    // Otherwise the named user takes the main view through the shared switch
                    // logic.
                    closeMainVideo(mainVideoView.getUserId());
                    switchMainUser(status.getUserIdText());
                }
                break;
            }


            // microphone muted or unmuted by the host
            case 3: {
                String currentUserId = status.getUserIdText();
                if (getCurrentUserId().equals(currentUserId)) {
                    // A mute flag of true stops recording, and false starts it. Either way micOn
                    // is stored so later switches keep the choice.
                    setMicOn(status.mute ? false : true);
                }

                break;
            }
        }
    }

    @Override
    public void onStatusChanged(String userId, int status) {

    }

    @Override
    public void onLocalUserEntered() {
        super.onLocalUserEntered();
        meetingManager.startLocalPreview(selfVideoView, 1);

    }

    @Override
    public void onLocalVideoChanged(boolean videoOn) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.declare_view) {
            // The host screen's onCommand treats message code 4 as a request to speak.
            LiveRoomResp.LiveMsg liveMsg = new LiveRoomResp.LiveMsg(meetingId, Integer.valueOf(4));
            sendCommand(2, liveMsg.toJsonString());
            v.setEnabled(false);
            // The button comes back after 10000 ms, which allows at most one request per ten
            // seconds.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    declareView.setEnabled(true);
                }
            }, 10000);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated, so the shared views and meetingManager already
        // exist.
        declareView = view.findViewById(R.id.declare_view);
        declareView.setOnClickListener(this);
        declareView.setVisibility(View.VISIBLE);
    }


}
