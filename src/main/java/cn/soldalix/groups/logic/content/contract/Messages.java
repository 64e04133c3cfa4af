package cn.soldalix.groups.logic.content.contract;

import android.net.Uri;

import cn.soldalix.groups.logic.content.ClassTreeContract;

/** The message tables of MGProvider: group messages, and the IM mailbox. */
public final class Messages {

    /** Group messages (Message). */
    public static final Uri CONTENT_URI = ClassTreeContract.MUris.mUri;
    /** Chat messages of the mailbox (IMMailBox), chat type "4". */
    public static final Uri MAILBOX_URI = ClassTreeContract.ImUris.imMbUri;

    private Messages() {
    }
}
