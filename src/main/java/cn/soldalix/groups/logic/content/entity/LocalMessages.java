package cn.soldalix.groups.logic.content.entity;

import android.content.Context;

import java.util.ArrayList;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.contract.Messages;

/** The group messages stored on the device (Message table). */
public final class LocalMessages {

    private LocalMessages() {
    }

    /** Which of the given message ids are already stored for the user. */
    public static ArrayList<String> queryExisting(Context context, String[] msgIds, String userId) {
        return ContentQueries.ContentRecord.queryExistingMsgIds(context, Messages.CONTENT_URI, msgIds, userId);
    }
}
