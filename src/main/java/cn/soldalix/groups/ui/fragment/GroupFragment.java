package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;

/**
 * A screen about one group. The group comes in the arguments (group_id, group_number, group_type,
 * group_name, group_online); subclasses may change it later, e.g. when the user switches groups.
 * In the main screen such a screen is the content and shows the group picked itself.
 */
public abstract class GroupFragment extends MainContentFragment {

    protected String groupId;
    protected String groupNumber;
    protected String groupType;
    protected String groupName;
    /** The current user's type (role) in the group, once known. */
    protected String userType;
    /** Whether the current user manages the group. */
    protected boolean isManager;
    /** Whether the group is online (reachable live), from "group_online". */
    protected boolean isOnline;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupType = args.getString("group_type");
            groupName = args.getString("group_name");
            isOnline = args.getBoolean("group_online", false);
        }
    }

    /**
     * The signed-in user.
     */
    public String getUserId() {
        return getCurrentUserId();
    }

    /**
     * The signed-in user's school.
     */
    public String getSchoolId() {
        return UserInfo.getInstance().getSchool();
    }

    /**
     * Where the groups are stored.
     */
    protected Uri getGroupsUri() {
        return ClassTreeContract.GUris.gUri;
    }
}
