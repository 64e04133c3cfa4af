package cn.soldalix.architecture.comm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import cn.soldalix.groups.logic.content.entity.AppItem;

/**
 * The apps of each group the user opened lately, newest first, for the group shown now.
 */
public final class RecentApps {

    private static final RecentApps INSTANCE = new RecentApps();

    private final HashMap<String, LinkedList<AppItem>> appsByGroup = new HashMap<String, LinkedList<AppItem>>();
    private String groupNumber;
    private OnRecentAppsListener listener;

    private RecentApps() {
    }

    public static RecentApps getInstance() {
        return INSTANCE;
    }

    /** The group shown now. */
    public synchronized void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    /** Told when the recent apps of the group shown change. */
    public synchronized void setListener(OnRecentAppsListener listener) {
        this.listener = listener;
    }

    /** The recent apps of the group, newest first; empty when none. */
    public synchronized List<AppItem> getApps(String groupNumber) {
        LinkedList<AppItem> apps = appsByGroup.get(groupNumber);
        return apps == null ? new LinkedList<AppItem>() : new LinkedList<AppItem>(apps);
    }

    public interface OnRecentAppsListener {
        void onRecentAppsChanged(LinkedList<AppItem> list);
    }
}
