package cn.soldalix.architecture.comm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;

/**
 * The apps of each group the user opened lately, newest first, for the group shown now.
 */
public final class RecentApps {

    private static final RecentApps INSTANCE = new RecentApps();

    private final HashMap<String, LinkedList<GroupApp>> appsByGroup = new HashMap<String, LinkedList<GroupApp>>();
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
    public synchronized List<GroupApp> getApps(String groupNumber) {
        LinkedList<GroupApp> apps = appsByGroup.get(groupNumber);
        return apps == null ? new LinkedList<GroupApp>() : new LinkedList<GroupApp>(apps);
    }

    /**
     * Puts the app first among the group's recent apps (an earlier entry of the same type goes),
     * keeping at most MAX_APPS, and tells the listener when the group is the one shown.
     */
    public synchronized void add(String groupNumber, GroupApp app) {
        LinkedList<GroupApp> apps = appsByGroup.get(groupNumber);
        if (apps == null) {
            apps = new LinkedList<GroupApp>();
            appsByGroup.put(groupNumber, apps);
        }
        java.util.Iterator<GroupApp> iterator = apps.iterator();
        while (iterator.hasNext()) {
            String type = iterator.next().getAppType();
            if (type == null ? app.getAppType() == null : type.equals(app.getAppType())) {
                iterator.remove();
            }
        }
        apps.addFirst(app);
        while (apps.size() > MAX_APPS) {
            apps.removeLast();
        }
        if (listener != null && groupNumber.equals(this.groupNumber)) {
            listener.onRecentAppsChanged(new LinkedList<GroupApp>(apps));
        }
    }

    /** How many recent apps a group keeps. */
    private static final int MAX_APPS = 4;

    public interface OnRecentAppsListener {
        void onRecentAppsChanged(LinkedList<GroupApp> list);
    }
}
