package cn.soldalix.groups.ui.base;

/**
 * A {@link BaseListFragment} whose lists are also cached: the cache of the screen's data is kept
 * under {@link #getCacheKey()}, the current user, so users on one device do not see each other's.
 */
public abstract class BaseRecyclerListFragment<T> extends BaseListFragment<T> {

    protected String getCacheKey() {
        return getCurrentUserId();
    }
}
