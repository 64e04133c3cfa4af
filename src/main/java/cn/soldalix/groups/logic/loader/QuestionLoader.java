/*
 * Loads the questions stored for one user and one class id, highest qId first, and runs again when
 * anything under the practice URI changes. Question.parse turns each row's content column into a
 * Question, and the type, class id and class name columns are then copied onto it.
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
 * 按班级获取题目
 */
public class QuestionLoader extends ListLoader<Question> {

    private String userId;

    /**
     * 班级id
     */
    private String classId;

    private String[] columns = {"qId", "content", "TYPE", "cId", "cName"};

    public QuestionLoader(Context context, String userId, String classId) {
        super(context);
        this.userId = userId;
        this.classId = classId;
        // A throttle of 200 ms allows at most one reload every 200 ms during bursts of change
        // notifications.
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

    @Override
    public ArrayList<Question> loadInBackground() {
        ArrayList<Question> list = null;
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ClassTreeContract.PraUris.contentUri,
                    columns, "userId=? AND cId=?", new String[]{userId, classId}, "qId DESC ");
            // No rows gives null. Rows that are all skipped give an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<Question>();
                while (cursor.moveToNext()) {
                    String content = cursor.getString(1);
                    // Rows with empty content, or content for which Question.parse returns null,
                    // are skipped and the loop continues.
                    if (StringUtil.isEmpty(content)) {
                        continue;
                    }

                    Question item = Question.parse(content);
                    if (item == null) {
                        continue;
                    }

                    item.setType(cursor.getString(2));
                    // cId is read back as an int, while the selection binds classId as a string
                    // argument.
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
