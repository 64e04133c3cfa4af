package cn.soldalix.groups.logic.content.contract;

import android.net.Uri;

import cn.soldalix.groups.logic.content.ClassTreeContract;

/** The users (contacts) table (User) of MGProvider. */
public final class Contacts {

    public static final Uri CONTENT_URI = ClassTreeContract.UUris.contentUri;

    private Contacts() {
    }
}
