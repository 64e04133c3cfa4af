package cn.soldalix.groups.logic.loader;

import android.content.Context;

import cn.soldalix.groups.logic.UnreadCountManager;

import java.util.ArrayList;

/** Unread counts of a group for a given user, of every notice type of the group's messages. */
public class ExtraParamResultLoader extends ParamResultLoader {

    private final String userId;

    public ExtraParamResultLoader(Context context, String userId, String groupNo) {
        super(context, groupNo);
        this.userId = userId;
    }

    @Override
    protected String getUserId() {
        return userId;
    }

    @Override
    protected UnreadCountManager.UnreadCounts queryResult(Context context, String userId,
                                                          ArrayList<String> groupNumbers, ArrayList<String> realNumbers) {
        return UnreadCountManager.queryUnreadByGroupNumbers(context, userId, groupNumbers,
                new String[]{"12", "13", "14", "20"}, realNumbers);
    }
}
