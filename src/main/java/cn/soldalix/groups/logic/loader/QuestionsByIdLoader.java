/*
 * Loads one user's questions whose qId is in the list held in classIds, highest qId first, and
 * runs again on changes under the practice URI. The selection is "userId=? AND qId" followed by an
 * IN clause, and args holds the user id and then the ids in list order. Each row is then parsed
 * and filled the same way as in QuestionLoader. setClassIds replaces the list that the next load
 * uses.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;

/**
 * 根据id获取题目
 */
public class QuestionsByIdLoader extends ListLoader<Question> {

    private String userId;

    /**
     * These values are matched against the qId column, not against a class column.
     */
    private ArrayList<String> classIds;

    private String[] columns = {"qId", "content", "TYPE", "cId", "cName"};

    public QuestionsByIdLoader(Context context, String userId, ArrayList<String> classIds) {
        super(context);
        this.userId = userId;
        this.classIds = classIds;
        setUpdateThrottle(200);
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(ClassTreeContract.PraUris.contentUri, true, observer);
        return observer;
    }

    public void setClassIds(ArrayList<String> classIds) {
        this.classIds = classIds;
    }

    @Override
    public ArrayList<Question> loadInBackground() {
        ArrayList<String> classIds = this.classIds;
        // A null list means no query runs and the load result is null.
        if(classIds == null) {
            return null;
        }
        ArrayList<Question> list = null;
        int size = classIds.size();
        String[] ids = this.classIds.toArray(new String[size]);
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        sb.append("userId=? AND ").append("qId");
        // The count passed here must equal the number of ids copied into args after userId.
        ContentQueries.appendInClause(size, sb);
        String[] args = new String[size + 1];
        args[0] = userId;
        // For example, userId "u1" and ids ["7","3"] give args {"u1","7","3"}.
        System.arraycopy(ids, 0, args, 1, size);
        try {
            cursor = resolver.query(ClassTreeContract.PraUris.contentUri,
                    columns, sb.toString(), args, "qId DESC");
            // No rows gives null, and rows that are all skipped give an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<Question>();
                while (cursor.moveToNext()) {
                    String content = cursor.getString(1);
                    if (StringUtil.isEmpty(content)) {
                        continue;
                    }

                    // Content that Question.parse cannot turn into a Question is skipped, just
                    // like empty content.
                    Question item = Question.parse(content);
                    if (item == null) {
                        continue;
                    }

                    item.setType(cursor.getString(2));
                    item.setClassId(cursor.getInt(3));
                    item.setClassName(cursor.getString(4));
                    list.add(item);
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return list;
    }
}
