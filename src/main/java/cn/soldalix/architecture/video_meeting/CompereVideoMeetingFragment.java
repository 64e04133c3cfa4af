/*
 * Host side of a meeting screen. It shows the tab group with the participant tab selected. On
 * entering, it turns the microphone on and puts its own camera in the main view. As members come
 * online, it swaps between the video list and the thumbnail list. Each time a member comes online,
 * it broadcasts who is on the main screen. A participant's request to speak marks them and moves
 * them to the top of the list. Tapping the self view brings the host's camera back to the main
 * view.
 */
package cn.soldalix.architecture.video_meeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.Collections;

@FragmentName("CompereVideoMeetingFragment")
public class CompereVideoMeetingFragment extends BaseVideoMeetingFragment {
    public int listMode = 0;
    public int thumbMode = 1;


    /**
     * Only records which mode was last applied. The adapter itself is chosen by getCurrentAdapter
     * from the online count.
     */
    public int currentMode = listMode;

    @Override
    public void onRoomStarted() {
    }

    @Override
    public int getTabType() {
        return 1;
    }

    public void setLayoutMode(int layoutMode) {
        currentMode = layoutMode;
        recyclerView.setAdapter(getCurrentAdapter());
    }

    @Override
    public boolean isTabVisible() {
        return true;
    }

    @Override
    public void onRoomResumed() {
    }

    @Override
    public void onCommand(int meetingCode, LiveRoomResp.LiveUserStatus status, String userId) {
        super.onCommand(meetingCode, status, userId);
        switch (meetingCode) {
            // a participant asks to speak: mark them and move them to the top
            case 4: {
                LiveRoomResp.LiveParticipant participant = meetingManager.getMemberManager().getOnlineMember(userId);
                if (participant != null) {
                    participant.setDeclareStatus(true);
                    // Runs only when findUserIndex finds the user. Example with i = 3: the swap
                    // exchanges rows 3 and 0. Moving 3 to 0 shifts the old rows 0 to 2 down by
                    // one. Moving 1 to 3 then puts the old first row where the swap left it.
                    int i = findUserIndex(userId);
                    if (i != -1) {
                        getCurrentAdapter().notifyItemChanged(i);
                        Collections.swap(getCurrentAdapter().getData(), i, 0);
                        getCurrentAdapter().notifyItemMoved(i, 0);
                        if (i > 1) {
                            getCurrentAdapter().notifyItemMoved(1, i);
                        }
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onStatusChanged(String userId, int status) {

    }

    @Override
    public void onMemberOnline(String userId, LiveRoomResp.LiveParticipant participant) {
        super.onMemberOnline(userId, participant);

        boolean changed = refreshLayoutMode();
        if (!changed) {
            BaseQuickAdapter adapter = getCurrentAdapter();
            // The new row is reported at the end, after any header rows, and only when the adapter
            // was not just replaced.
            adapter.notifyItemInserted(adapter.getData().size() + adapter.getHeaderLayoutCount());
        }

        // Rebroadcasts the main user so a newcomer learns who is on screen.
        sendSelfStatus();
    }

    @Override
    public void onLocalUserEntered() {
        super.onLocalUserEntered();
        // setMicOn records the flag that the following switch reads, so the host's audio stays on.
        setMicOn(true);
        switchMainUser(getCurrentUserId());
    }

    @Override
    public void onMemberOffline(String userId, LiveRoomResp.LiveParticipant participant) {
        super.onMemberOffline(userId, participant);
    }

    @Override
    public void onLocalVideoChanged(boolean videoOn) {

    }


    private boolean refreshLayoutMode() {
        int mode;
        // Uses the same threshold as getCurrentAdapter. The first member to come online moves the
        // list from list mode to thumbnail mode and reattaches the adapter, which returns true.
        if (meetingManager.getMemberManager().getOnlineCount() <= 0) {
            mode = listMode;
        } else {
            mode = thumbMode;
        }

        if (currentMode != mode) {
            setLayoutMode(mode);
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.self_video_view) {
            switchMainUser(getCurrentUserId());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached after super has found the self view.
        selfVideoView.setOnClickListener(this);
    }


}
