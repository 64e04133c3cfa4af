package cn.soldalix.groups.logic.content.contract;

import android.net.Uri;

import cn.soldalix.groups.logic.content.ClassTreeContract;

/** The group members table (GroupRelation) of MGProvider. */
public final class GroupMembers {

    public static final Uri CONTENT_URI = ClassTreeContract.GrUris.contentUri;

    private GroupMembers() {
    }
}
