/*
 * Keeps the member roster of a live room in memory. It requests online members through
 * VideoMeetingLogic, processes each response on its own HandlerThread, and merges the participants
 * into paired lists and maps: all members by user id, online members by client id, pending members
 * and speakers. A response whose cursor is 0 rebuilds every collection, while any other cursor
 * updates known members in place and appends new ones. When polling is enabled, every applied
 * response schedules the next load 30 seconds later, using the response's ts as the cursor.
 * Changes reach the ConnectionConfig listener, and release() stops the thread and drops the
 * singleton.
 */
package cn.soldalix.groups.trtc_live.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberManager implements Response.ResponseListener, Handler.Callback {
    /**
     * Message id for the delayed reload; the delay is in milliseconds, so 30 * 1000 is 30 seconds.
     */
    private static final int LOAD_MEMBER = 442;
    private static final int LOAD_MEMBER_DELAY = 30 * 1000;
    /**
     * handleResponse ignores any response whose request id differs from this one.
     */
    private static final int REQUEST_ONLINE_MEMBERS = 73732;
    /**
     * Value written to speakBtnStatus for every member matched from pendingSpeakIds.
     */
    private static final int SPEAK_STATUS_APPLY = 2;
    /**
     * Created by getInstance and set back to null by release, so the next getInstance builds a
     * fresh manager.
     */
    private static MemberManager instance;
    private String groupId;
    /**
     * Every loaded member, kept in sortMembers order. sortMembers and findMemberByUserId lock on
     * this list while they iterate, and callers of getAllMembers that iterate need the same lock.
     */
    private final List<LiveRoomResp.LiveParticipant> allMembers = Collections.synchronizedList(new ArrayList<LiveRoomResp.LiveParticipant>());
    /**
     * When two participants share a userId, addMember keeps both in allMembers but this map points
     * only to the later one.
     */
    private Map<String, LiveRoomResp.LiveParticipant> membersByUserId =
            Collections.synchronizedMap(new HashMap<String, LiveRoomResp.LiveParticipant>());
    /**
     * Only members with a non-null clientId and isOnline true get in here, and each clientId holds
     * at most one member.
     */
    private List<LiveRoomResp.LiveParticipant> onlineMembers = Collections.synchronizedList(new ArrayList<LiveRoomResp.LiveParticipant>());
    private Map<String, LiveRoomResp.LiveParticipant> onlineByClientId =
            Collections.synchronizedMap(new HashMap<String, LiveRoomResp.LiveParticipant>());

    /**
     * Inside this class these are only cleared; other code reaches them through getPendingList and
     * getPendingMap.
     */
    private List<LiveRoomResp.LiveParticipant> pendingMembers = Collections.synchronizedList(new ArrayList<LiveRoomResp.LiveParticipant>());
    private Map<String, LiveRoomResp.LiveParticipant> pendingByUserId =
            Collections.synchronizedMap(new HashMap<String, LiveRoomResp.LiveParticipant>());

    /**
     * Filled by applySpeakStatus and keyed by the ids from pendingSpeakIds.
     */
    private List<LiveRoomResp.LiveParticipant> speakMembers = Collections.synchronizedList(new ArrayList<LiveRoomResp.LiveParticipant>());
    private Map<String, LiveRoomResp.LiveParticipant> speakByUserId =
            Collections.synchronizedMap(new HashMap<String, LiveRoomResp.LiveParticipant>());

    private VideoMeetingLogic logicService;
    private boolean released; // 释放列表时置为true
    private HandlerThread handlerThread;
    private Handler handler;
    private ConnectionConfig listener;
    /**
     * Read only when a response is applied, so setting it to false does not cancel a reload that
     * is already queued.
     */
    private boolean pollEnabled;


    /**
     * The handler's looper belongs to the dedicated thread and this object is its callback, so
     * poll messages and posted responses run one after another on that thread.
     */
    private MemberManager(Context cxt, ConnectionConfig listener) {
        logicService = VideoMeetingLogic.getInstance(cxt.getApplicationContext());
        this.listener = listener;
        handlerThread = new HandlerThread("MemberManagerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * The listener is used only when the instance is first created. Later calls return the
     * existing manager with its first listener and ignore the new one.
     */
    public static synchronized MemberManager getInstance(Context cxt, ConnectionConfig listener) {
        if (instance == null) {
            instance = new MemberManager(cxt, listener);
        }
        return instance;
    }


    /**
     * Runs on the handler thread (see onResponse). Nothing changes when the response or its data
     * is null, or when the result code is anything other than 1.
     */
    private void handleResponse(Response response) {
        if (response == null) {
            return;
        }
        Request req = response.getRequestInfo();
        // The request's data is read as the cursor; applyMemberList treats 0 as a full reload.
        long cursor = (long) req.getData();
        Object data = response.getData();
        if (data == null) {
            return;
        }

        BaseResp resp = (BaseResp) data;
        if (resp.getCode() != 1) {
            return;
        }
        switch (req.getRequestId()) {
            case REQUEST_ONLINE_MEMBERS:
                applyMemberList(cursor, (LiveRoomResp) resp);
                break;
            default:
                break;
        }
    }


    // 应用成员列表，或者添加新成员
    private void applyMemberList(long cursor, LiveRoomResp resp) {
        // Example: a cursor of 0 clears all eight collections and then passes every participant to
        // addMember. Any other cursor merges the participants, matching them by userId.
        boolean isReload = cursor == 0;
        if (isReload) {
            clearMembers();
        }
        List<LiveRoomResp.LiveParticipant> participants = resp.getParticipants();
        if (Utility.isNotEmpty(participants)) {
            for (LiveRoomResp.LiveParticipant p : participants) {
                if (p == null) {
                    continue;
                }
                if (!isReload) {
                    // A known userId is updated in place instead of being added again; a null
                    // isOnline is stored as false.
                    LiveRoomResp.LiveParticipant existingParticipant = membersByUserId.get(p.userId);
                    if (existingParticipant != null) {
                        existingParticipant.userId = p.userId;
                        existingParticipant.userType = p.userType;
                        existingParticipant.clientId = p.clientId;
                        existingParticipant.status = p.status;
                        existingParticipant.clientType = p.clientType;
                        existingParticipant.isAdmin = p.isAdmin;
                        existingParticipant.isOnline = p.isOnline == null ? false : p.isOnline;
                        // Without a clientId the online index cannot be updated, so the member's
                        // online entries stay as they were.
                        if (existingParticipant.clientId == null) {
                            continue;
                        }

                        // The online index is looked up by the clientId that was just copied in.
                        // Example: a member indexed under "c1" that now reports isOnline false is
                        // removed from both online collections. One that is not indexed but now
                        // reports online is added to both.
                        LiveRoomResp.LiveParticipant participant = onlineByClientId.get(p.clientId);
                        if (participant != null && !existingParticipant.isOnline) {
                            onlineByClientId.remove(p.clientId);
                            onlineMembers.remove(participant);
                        } else if (participant == null && existingParticipant.isOnline) {
                            onlineMembers.add(existingParticipant);
                            onlineByClientId.put(p.clientId, existingParticipant);
                        }
                        continue;
                    }
                }
                // Reached by every participant on a reload, and by user ids not seen before on a
                // merge.
                addMember(p);
            }
        }

        // Raised hands are applied only after a reload, once the online index has been rebuilt.
        if (isReload) {
            applySpeakStatus();
        }
        // Removing a queued load first keeps at most one reload pending. The next request then
        // uses the ts of this response as its cursor.
        if (pollEnabled && handler != null) {
            if (handler.hasMessages(LOAD_MEMBER)) {
                handler.removeMessages(LOAD_MEMBER);
            }
            Message msg = handler.obtainMessage(LOAD_MEMBER);
            msg.obj = resp.ts;
            handler.sendMessageDelayed(msg, LOAD_MEMBER_DELAY);
        }
        // The list is sorted before the notification. The listener is read inside the runnable on
        // the main thread, so a release that happens in between means no callback is made.
        sortMembers();
        MGApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMembersChanged();
                }
            }
        });
    }

    /**
     * Always appends to allMembers and the userId map. If a clientId is already indexed, the
     * member already there keeps the online slot.
     */
    private void addMember(LiveRoomResp.LiveParticipant p) {
        allMembers.add(p);
        membersByUserId.put(p.userId, p);
        if (p.clientId == null || p.isOnline == null || !p.isOnline) {
            return;
        }

        LiveRoomResp.LiveParticipant participant = onlineByClientId.get(p.clientId);
        if (participant == null) {
            onlineMembers.add(p);
            onlineByClientId.put(p.clientId, p);
        }
    }

    /**
     * Empties all eight collections but leaves pendingSpeakIds untouched.
     */
    private void clearMembers() {
        allMembers.clear();
        membersByUserId.clear();
        onlineMembers.clear();
        onlineByClientId.clear();
        pendingMembers.clear();
        pendingByUserId.clear();
        speakByUserId.clear();
        speakMembers.clear();
    }

    //缓存的举手人员id列表
    private List<String> pendingSpeakIds;

    /**
     * The list is kept by reference, and applySpeakStatus clears it after use, so the caller's
     * list must be mutable and will end up empty.
     */
    public void setPendingSpeakIds(List<String> pendingSpeakIds) {
        this.pendingSpeakIds = pendingSpeakIds;
    }

    //构造发言列表时，根据前面临时缓存的举手人员信息设置已经加载好的成员
    private void applySpeakStatus() {
        if (pendingSpeakIds != null) {//如果有缓存的举手人员id，则将对应成员也设为举手状态
            for (String userId : pendingSpeakIds) {
                if (userId == null) {
                    continue;
                }
                // An id already in the speak map only has its status reset. Otherwise the same id
                // is looked up as a client id in the online map and, if found, added to the speak
                // map under that id.
                LiveRoomResp.LiveParticipant targetParticipant = speakByUserId.get(userId);
                if (targetParticipant == null) {
                    targetParticipant = onlineByClientId.get(userId);
                    if (targetParticipant != null) {
                        targetParticipant.speakBtnStatus = SPEAK_STATUS_APPLY;
                        speakMembers.add(targetParticipant);
                        speakByUserId.put(userId, targetParticipant);
                    }
                } else {
                    targetParticipant.speakBtnStatus = SPEAK_STATUS_APPLY;
                }
            }
            // Clearing makes the cached ids apply to one reload only.
            pendingSpeakIds.clear();
        }
    }

    /**
     * The listener is cleared first so that queued main-thread callbacks do nothing. The handler
     * is then nulled, which makes onResponse drop late responses.
     */
    public static void release() {
        if (instance != null) {
            instance.listener = null;
            instance.released = true;
            if (instance.handlerThread != null) {
                instance.handlerThread.quit();
            }
            if (instance.handler != null) {
                instance.handler.removeCallbacksAndMessages(null);
                instance.handler = null;
            }
            instance.clearMembers();
            instance = null;
        }
    }

    /**
     * 排序.
     */
    private void sortMembers() {
        // Ranks use a bit for online (2) plus 1 for userType "2". Example: online with type "2"
        // ranks 3, online otherwise 2, offline with type "2" 1, anything else 0. Null entries go
        // last, and the ranks are compared with the arguments swapped as (r2, r1).
        synchronized (allMembers) {
            try {
                Collections.sort(allMembers, new Comparator<LiveRoomResp.LiveParticipant>() {
                    @Override
                    public int compare(LiveRoomResp.LiveParticipant m1, LiveRoomResp.LiveParticipant m2) {
                        if (m1 == null && m2 == null) {
                            return 0;
                        } else if (m1 == null) {
                            return 1;
                        } else if (m2 == null) {
                            return -1;
                        }

                        boolean m1IsOnline = m1.isOnline == null ? false : m1.isOnline;
                        boolean m2IsOnline = m2.isOnline == null ? false : m2.isOnline;
                        int r1 = 0;
                        int r2 = 0;
                        r1 += m1IsOnline ? 1 << 1 : 0;
                        r2 += m2IsOnline ? 1 << 1 : 0;

                        String m1UT = m1.userType;
                        String m2UT = m2.userType;
                        r1 += "2".equals(m1UT) ? 1 : 0;
                        r2 += "2".equals(m2UT) ? 1 : 0;
                        return Utility.compareInts(r2, r1);

                    }
                });
            } catch (IllegalArgumentException e) {
                // A sort that throws is reported here, and the list is left in whatever order it
                // had reached.
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches by substring, not equality, and returns the first hit in sorted order. Example: uId
     * "u12" matches a member whose userId is "u1". A null uId always returns null.
     */
    public LiveRoomResp.LiveParticipant findMemberByUserId(String uId) {
        synchronized (allMembers) {
            for (LiveRoomResp.LiveParticipant p : allMembers) {
                if (uId != null && uId.contains(p.userId)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Resets the pending and speak collections while keeping the loaded members.
     */
    public void clearPendingLists() {
        pendingMembers.clear();
        pendingByUserId.clear();
        speakMembers.clear();
        speakByUserId.clear();
    }

    /**
     * The groupId is remembered for later polls. The response comes back through onResponse by way
     * of the weak-reference listener.
     */
    public void loadMembers(String groupId, long ts) {
        this.groupId = groupId;
        logicService.requestOnlineMembers(groupId, ts, new WeakRefResponseListener(this));
    }

    /**
     * A member already indexed under imClientId gets isOnline and status overwritten, even with
     * nulls. Otherwise the member is found in allMembers by equals, only its non-null fields are
     * copied, and it is indexed. This method neither sorts nor notifies the listener.
     */
    public void updateOnlineMember(String imClientId, LiveRoomResp.LiveParticipant member) {
        // member must be non-null. The lookup uses imClientId, and a newly added entry is
        // stored under imClientId.
        LiveRoomResp.LiveParticipant p = onlineByClientId.get(imClientId);
        if (p == null) {
            int index = allMembers.indexOf(member);
            if (index == -1) {
                return;
            }
            p = allMembers.get(index);
            if (member.clientId != null) {
                p.clientId = member.clientId;
            }
            if (member.isOnline != null) {
                p.isOnline = member.isOnline;
            }
            if (member.status != null) {
                p.status = member.status;
            }
            onlineMembers.add(p);
            onlineByClientId.put(imClientId, p);
        } else {
            p.isOnline = member.isOnline;
            p.status = member.status;
        }
    }

    /**
     * Takes effect from the next applied response onward.
     */
    public void setPollEnabled(boolean pollEnabled) {
        this.pollEnabled = pollEnabled;
    }

    public LiveRoomResp.LiveParticipant getOnlineMember(String imClientId) {
        return onlineByClientId.get(imClientId);
    }

    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<LiveRoomResp.LiveParticipant> getAllMembers() {
        return allMembers;
    }

    public List<LiveRoomResp.LiveParticipant> getPendingList() {
        return pendingMembers;
    }

    /**
     * Ids that are not already in the online index are ignored. The listener is called on the
     * caller's thread, not posted to the main thread.
     */
    public void setOnline(String imClientId) {
        LiveRoomResp.LiveParticipant p = onlineByClientId.get(imClientId);
        if (p != null) {
            p.isOnline = true;
            sortMembers();
            if (listener != null) {
                listener.onMemberOnline(imClientId, p);
            }
        }
    }

    public Map<String, LiveRoomResp.LiveParticipant> getPendingMap() {
        return pendingByUserId;
    }

    /**
     * The member leaves both online collections but stays in allMembers with isOnline false.
     */
    public void setOffline(String imClientId) {
        LiveRoomResp.LiveParticipant p = onlineByClientId.get(imClientId);
        if (p != null) {
            p.isOnline = false;
            onlineByClientId.remove(imClientId);
            onlineMembers.remove(p);
            sortMembers();
            if (listener != null) {
                listener.onMemberOffline(imClientId, p);
            }
        }
    }


    public int getOnlineCount() {
        return onlineMembers.size();
    }

    /**
     * A reload that is still queued after release returns true without loading; a normal
     * LOAD_MEMBER reloads with the ts stored in msg.obj.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == LOAD_MEMBER) {
            if (released) {
                return true;
            }

            long ts = (long) msg.obj;
            loadMembers(groupId, ts);
            return false;
        }
        return false;
    }

    /**
     * Moving the response onto the handler thread serializes list updates with the polls. After
     * release the handler is null and the response is dropped.
     */
    @Override
    public void onResponse(final Response response) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleResponse(response);
                }
            });
        }
    }

    /**
     * Both speak accessors return the live collections, which are emptied by any reload or by
     * clearPendingLists.
     */
    public List<LiveRoomResp.LiveParticipant> getSpeakList() {
        return speakMembers;
    }

    public Map<String, LiveRoomResp.LiveParticipant> getSpeakMap() {
        return speakByUserId;
    }
}
