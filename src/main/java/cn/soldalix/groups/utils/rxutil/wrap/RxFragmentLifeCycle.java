package cn.soldalix.groups.utils.rxutil.wrap;

/**
 * The lifecycle events of a fragment, for ending Rx work at one of them.
 */
public enum RxFragmentLifeCycle {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH
}
