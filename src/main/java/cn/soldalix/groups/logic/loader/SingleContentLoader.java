/*
 * Loads one group's GroupInfo2 by group id and user. Instead of a factory method, it manages its
 * own observer: the observer is registered on the first start and removed on reset. The first
 * start always loads. Later starts load only if a change was recorded while the loader was
 * stopped.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.GrUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.MdUris;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;

/**
 * 加载指定群组的信息, 并在相关数据变化时重新加载
 */
public class SingleContentLoader extends RollbackableLoader<GroupInfo2> {

    /**
     * Created in onStartLoading and released in onReset. A null value means no observer is
     * currently registered.
     */
    private ForceLoadContentObserver contentObserver;

    private String userId;

    private String groupId;

    /**
     * False until the first forced load, and reset to false on reset, so a loader that is started
     * again after a reset loads again.
     */
    private boolean loadStarted;

    public SingleContentLoader(Context context, String classId, String touchTag, String userId) {
        super(context);
        this.groupId = classId;
        this.userId = userId;
        setUpdateThrottle(500);
    }

    @Override
    public void deliverResult(GroupInfo2 data) {
        super.deliverResult(data);
    }

    @Override
    public GroupInfo2 loadInBackground() {
        return ContentQueries.GroupInfo2.findByGId(getContext(), GUris.gUri, groupId, userId);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        if (contentObserver != null) {
            // Unregistering here means a later start registers a fresh observer, rather than
            // skipping registration because one still exists.
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }

        stopLoading();
        loadStarted = false;
    }

    @Override
    protected void onStartLoading() {
        if (contentObserver == null) {
            contentObserver = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            // Watches only this group's own row URI, plus the exact GrUris and MdUris content
            // URIs. Changes below these URIs do not trigger a reload.
            cr.registerContentObserver(Uri.withAppendedPath(GUris.gUri, groupId), false, contentObserver);

            cr.registerContentObserver(GrUris.contentUri, false, contentObserver);

            cr.registerContentObserver(MdUris.contentUri, false, contentObserver);

        }

        // Loads on the first start, and reloads when a change was recorded while the loader was stopped.
        if (takeContentChanged() || !loadStarted) {
            // takeContentChanged also clears the recorded change, so each recorded change causes
            // at most one forced load on start.
            loadStarted = true;
            forceLoad();
        }
    }

}
