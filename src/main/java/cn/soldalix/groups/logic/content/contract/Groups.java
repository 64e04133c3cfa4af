package cn.soldalix.groups.logic.content.contract;

import android.net.Uri;

import cn.soldalix.groups.logic.content.ClassTreeContract;

/** The groups table (MGroup) of MGProvider. */
public final class Groups {

    public static final Uri CONTENT_URI = ClassTreeContract.GUris.gUri;

    private Groups() {
    }
}
