package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;

import cn.soldalix.groups.logic.NotifyManager;
import cn.soldalix.groups.logic.content.ClassTreeContract.UrUris;

/**
 * Loads the user's notify counts per group (NotifyManager.Counts) and reloads them when the
 * unread table changes. The counts cover every group, the one shown (groupNumber) among them.
 */
public class NotifyCountLoader extends ObjectLoader<NotifyManager.Counts> {

    private final String userId;

    public NotifyCountLoader(Context context, String userId, String groupNumber) {
        super(context);
        this.userId = userId;
        setUpdateThrottle(500);
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        ContentResolver resolver = getContext().getContentResolver();
        resolver.registerContentObserver(UrUris.urUri, true, observer);
        return observer;
    }

    @Override
    public NotifyManager.Counts loadInBackground() {
        return NotifyManager.queryCounts(getContext(), userId);
    }
}
