/*
 * Loads, on a background thread, up to three of the newest photo attachments that one sender
 * posted in one group, for the given user, and loads again when the group's message URI changes.
 * The constructor fixes the query keys and createObserver ties reloads to getUri. loadInBackground
 * runs the query and turns each row into an Attachment through fillItem.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;

import java.util.ArrayList;

/**
 * 查询检索会话附件
 */
public class AttachmentLoader extends ListLoader<Attachment> {

    private String userId;

    private String groupNo;

    private String fuId;

    // 附件
    private final String[] columns = {"aId",
            "lUri",
            "rUri"
    };

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param groupNo  组号
     * @param userId   用户号
     * @param fuId 发送人
     */
    public AttachmentLoader(Context context, String groupNo, String userId, String fuId) {
        super(context);
        this.userId = userId;
        this.groupNo = groupNo;
        this.fuId = fuId;
        // A 500 ms throttle means a burst of change notifications gives at most one reload per
        // half second.
        setUpdateThrottle(500);
    }

    /**
     * Indexes follow the order of the columns array (0 is aId, 1 is lUri, 2 is rUri), so
     * reordering that array must be matched here.
     */
    private void fillItem(Cursor cursor, Attachment item) {
        item.setAttachmentId(cursor.getString(0));
        item.setRemoteUri(cursor.getString(2));
        item.setLocalUri(cursor.getString(1));
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        // Watches the group's message URI with descendants included, not the attachment URI that
        // is queried, so reloads follow message changes for groupNo.
        resolver.registerContentObserver(getUri(), true, observer);
        return observer;
    }

    protected Uri getUri() {
        return MessageManager.buildMessageUri(groupNo);
    }

    @Override
    public ArrayList<Attachment> loadInBackground() {
        ArrayList<Attachment> list = null;
        // This prefix qualifies the gNo, fuId and cTime columns so that they refer to the group's
        // message table and not to Attachment.
        String title = MessageManager.shortMessageTitle(groupNo);
        String where = "Attachment.userId=? AND "
                + "Attachment.type=? AND "
                + title + ".gNo=? AND "
                + title + ".fuId=?";

        // Arguments follow the placeholder order: user, the fixed type "photo", group number, then
        // sender.
        String[] args = {userId, "photo", groupNo, fuId};
        // Newest message first by creation time, and LIMIT 0,3 keeps at most three rows.
        String order  = title + ".cTime DESC LIMIT 0,3";
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = resolver.query(Uri.withAppendedPath(ClassTreeContract.AttaUris.attaGnoUri, groupNo),
                columns, where, args, order);
        try {
            int count = ContentQueries.count(cursor);
            // With no rows the method returns null, not an empty list.
            if (count > 0) {
                list = new ArrayList<Attachment>();
                while (cursor.moveToNext()) {
                    Attachment item = new Attachment();
                    list.add(item);
                    fillItem(cursor, item);
                }
            }
        } finally {
            // Runs in finally so the cursor is released even if reading a row throws.
            ContentQueries.closeQuietly(cursor);
        }
        return list;
    }
}
