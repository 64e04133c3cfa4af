/*
 * Loads the user's type "8" groups that are not marked deleted, newest first, and flags each one
 * as checked when its id appears in the group numbers from GroupMember.listMemberGroupNos. The
 * membership list is read before the group query. fillItem turns the cursor rows into GroupItem
 * objects, and a second pass over the finished list sets the check flags. Reloads follow changes
 * under the groups URI, throttled to one per 500 ms.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;

import java.util.ArrayList;

/**
 * 班群选择加载器
 */

public class GroupSelectLoader extends ListLoader<GroupSelectLoader.GroupItem> {

    private String userId;

    /**
     * fillItem reads these by index, so their order matters, and time at index 4 is read as a
     * long.
     */
    private static final String[] columns =
            new String[] { "gId", "number", "logo", "name",  "time",
                    "title", "type", "py" };

    /**
     * 班群选择加载器构造方法
     *
     * @param context 上下文
     * @param userId 用户Id
     */
    public GroupSelectLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
        setUpdateThrottle(500);
    }

    private void fillItem(Cursor cursor, GroupItem item) {
        item.setGroupId(cursor.getString(0));
        item.setNumber(cursor.getString(1));
        item.setLogo(cursor.getString(2));
        item.setName(cursor.getString(3));
        item.setTitle(cursor.getString(5));
        item.setTime(cursor.getLong(4));
        item.setType(cursor.getString(6));
        item.setPinyin(cursor.getString(7));
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(ClassTreeContract.GUris.gUri, true, observer);
        return observer;
    }

    @Override
    public ArrayList<GroupItem> loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        ArrayList<GroupItem> list = null;

        // Fetched once per load on the loader thread, before the group query runs.
        ArrayList<String> noticeNos = GroupMember.listMemberGroupNos(getContext(), userId);
        Cursor cursor = null;
        // "8" is the only group type this loader selects.
        String[] selectionArgs = new String[] { userId, "8" };

        // Rows whose status is 'd' are left out.
        String selection = "userId=? AND "
                + "type=? AND "
                + "status NOT IN ('d')" ;
        // The query sits inside try so the finally block still runs closeQuietly if the query or
        // the row reading throws.
        try {
            cursor = resolver.query(ClassTreeContract.GUris.gUri, columns, selection, selectionArgs, "time DESC");
            int count = ContentQueries.count(cursor);
            if (count > 0) {
                list = new ArrayList<GroupItem>();
                while (cursor.moveToNext()) {
                    GroupItem item = new GroupItem();
                    list.add(item);
                    fillItem(cursor, item);
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        // Flags are set only when both lists are non-empty; otherwise every item keeps the default
        // false. For example, noticeNos ["g1"] with items whose ids are g1 and g2 gives g1 checked
        // and g2 unchecked.
        if (noticeNos != null && !noticeNos.isEmpty() && list != null && !list.isEmpty()) {
            for (GroupItem g : list) {
                String number = g.getGroupId();
                // Matching uses the group id, not the number column.
                if (noticeNos.contains(number)) {
                    g.setChecked(true);
                } else {
                    g.setChecked(false);
                }
            }
        }
        return list;
    }

    /**
     * 班群 item
     */
    public static class GroupItem extends GroupInfo2 {

        /**
         * 选择状态
         */
        private boolean checked;

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
