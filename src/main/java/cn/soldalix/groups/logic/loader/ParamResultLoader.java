package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;

import java.util.ArrayList;

/**
 * Loads the unread counts of one group, or of the groups set with setIds, and reloads when the
 * Unread table changes. Subclasses choose which counts.
 */
public abstract class ParamResultLoader extends ObjectLoader<UnreadCountManager.UnreadCounts> {

    protected final String groupNo;
    private ArrayList<String> ids;

    public ParamResultLoader(Context context, String groupNo) {
        super(context);
        this.groupNo = groupNo;
    }

    /** Groups to count; null counts the loader's own group. */
    public void setIds(ArrayList<String> ids) {
        this.ids = ids;
    }

    protected String getUserId() {
        return UserInfo.getInstance().getUserId();
    }

    protected abstract UnreadCountManager.UnreadCounts queryResult(Context context, String userId,
                                                                   ArrayList<String> groupNumbers,
                                                                   ArrayList<String> realNumbers);

    @Override
    protected Loader<UnreadCountManager.UnreadCounts>.ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        getContext().getContentResolver().registerContentObserver(ClassTreeContract.UrUris.urUri, true, observer);
        return observer;
    }

    @Override
    public UnreadCountManager.UnreadCounts loadInBackground() {
        ArrayList<String> numbers = ids;
        if (numbers == null) {
            numbers = new ArrayList<String>();
            if (groupNo != null) {
                numbers.add(groupNo);
            }
        }
        return queryResult(getContext(), getUserId(), numbers, numbers);
    }
}
