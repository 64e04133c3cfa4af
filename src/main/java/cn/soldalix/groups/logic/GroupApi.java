package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.transport.http.base.Response;

/** Group requests of the message pages; GroupManager sends them. */
public class GroupApi {

    private final GroupManager groupManager;

    public GroupApi(Context context) {
        groupManager = new GroupManager(context);
    }

    /** Fetches the group (by its id) and what it belongs to, newer than the timestamp. */
    public void loadGroupInfo(String groupId, String userId, long timestamp, Response.ResponseListener listener) {
        groupManager.getSchoolInfoByGroupId(groupId, userId, timestamp, null, true, listener);
    }
}
