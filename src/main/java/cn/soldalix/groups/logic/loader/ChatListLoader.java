package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;

import java.util.ArrayList;

/**
 * 查询检索聊天列表
 */
public class ChatListLoader extends ListLoader<GroupInfo2> {

    private String userId;

    private String type;

    private static final String[] columns = {"gId",
            "number",
            "logo",
            "name",
            "time",
            "title",
            "type",
            "py"
    };
    
    public ChatListLoader(Context context, String userId, String type) {
        super(context);
        this.userId = userId;
        this.type = type;
    }

    private void fillItem(Cursor cursor, GroupInfo2 item) {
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

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Called on a worker thread to perform the actual load and to return
     * the result of the load operation.
     *
     * Implementations should not deliver the result directly, but should
     * return them from this method, which will eventually end up calling
     * {@link #deliverResult} on the UI thread.  If implementations need to
     * process the results on the UI thread they may override {@link #deliverResult}
     * and do so there.
     *
     * To support cancellation, this method should periodically check the value
     * of {@link #isLoadInBackgroundCanceled} and terminate when it returns true.
     * Subclasses may also override {@link #cancelLoadInBackground} to interrupt
     * the load directly instead of polling {@link #isLoadInBackgroundCanceled}.
     *
     * When the load is canceled, this method may either return normally or
     * throw {@link OperationCanceledException}.  In either case, the Loader will
     * call {@link #onCanceled} to perform post-cancellation cleanup and then
     * release the load task resources.
     *
     * @return The result of the load operation.
     *
     * @throws OperationCanceledException if the load is canceled during execution.
     *
     * @see #isLoadInBackgroundCanceled
     * @see #cancelLoadInBackground
     * @see #onCanceled
     */
    @Override
    public ArrayList<GroupInfo2> loadInBackground() {
        ArrayList<GroupInfo2> list = null;

        String[] targetTypes = null;
        if ("11".equals(type)) {
             targetTypes = new String[] { "12", "14"};
        } else if ("17".equals(type)) {
            targetTypes = new String[] {"13"};
        } else if ("20".equals(type)) {
            targetTypes = new String[] {"20"};
        }
        if (targetTypes == null || targetTypes.length < 1) {
            return null;
        }

        int length = targetTypes.length;
        String[] selectionArgs = new String[length + 1];
        selectionArgs[0] = userId;
        System.arraycopy(targetTypes, 0, selectionArgs, 1, length);

        String selection = "userId=? AND "
                + "status NOT IN('d') AND "
                + "type";
        StringBuilder sb = new StringBuilder(selection);
        ContentQueries.appendInClause(length, sb);
        selection = sb.toString();

        Cursor cursor = getContext().getContentResolver().query(ClassTreeContract.GUris.gUri, columns, selection, selectionArgs, "time DESC");
        try {
            int count = ContentQueries.count(cursor);
            if (count > 0) {
                list = new ArrayList<GroupInfo2>();
                while (cursor.moveToNext()) {
                    GroupInfo2 item = new GroupInfo2();
                    list.add(item);
                    fillItem(cursor, item);
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return list;
    }
}
