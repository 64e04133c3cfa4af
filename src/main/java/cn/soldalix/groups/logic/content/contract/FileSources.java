package cn.soldalix.groups.logic.content.contract;

import android.net.Uri;

import cn.soldalix.groups.logic.content.ClassTreeContract;

/** Where a viewed file's attachment row is kept: the table of the screen that shows it. */
public final class FileSources {

    /** Attachments of chat messages (AttachmentIm). */
    public static final Uri CHAT = ClassTreeContract.AttaUris.iattaUri;

    private FileSources() {
    }
}
