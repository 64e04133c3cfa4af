package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.MessageEntry;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 查询检索会话消息
 */

public class SysMsgLoader extends ListLoader<MessageEntry> {
    
    private String userId;
    
    private String groupNo;

    /**
     * 构造函数
     * @param context
     */
    public SysMsgLoader(Context context) {
        super(context);

        setUpdateThrottle(500);
    }

    private void fillItem(Cursor cursor, MessageEntry item) {
        item.fu = cursor.getString(0);
        item.type = cursor.getString(1);
        item.mt = cursor.getString(2);
        item.setContent(cursor.getString(3));
        item.setGNO(cursor.getString(4));
        item.setMsgId(cursor.getString(5));
    }

    public void setParams(String userId, String groupNo) {
        this.userId = userId;
        this.groupNo = groupNo;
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
    public ArrayList<MessageEntry> loadInBackground() {
        SQLiteDatabase db = MainDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        ArrayList<MessageEntry> list = null;

        String selection = "SELECT d.fu,d.type,d.mt,d.content,d.gNO, d.msgId FROM (SELECT t.* from (SELECT * FROM SysMsg WHERE userId=? AND gNO= ? ORDER BY cTime ASC) t GROUP BY mt) d "
			+ "WHERE type = 28 AND status NOT IN('d','0')  ORDER BY cTime DESC LIMIT 3";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, new String[]{userId, groupNo});
            int count = ContentQueries.count(cursor);
            if (count > 0) {
                list = new ArrayList<MessageEntry>();
                while (cursor.moveToNext()) {
                    MessageEntry item = new MessageEntry();
                    list.add(item);
                    fillItem(cursor, item);
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }

        // 排除已加载的消息
        if (Utility.isNotEmpty(list)) {
            StringBuilder sb = new StringBuilder(" AND msgId");
            sb.append(" NOT IN (");
            for (MessageEntry msg : list) {
                sb.append(msg.getMsgId());
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");

            MessageEntry.resetStatusExceptType(getContext(), userId, groupNo, sb.toString());
        }
        return list;
    }
}
