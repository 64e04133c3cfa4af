/*
 * Process-wide store of recently used group apps, kept per group id in the static cache map and
 * mirrored to UserPrefsCache as JSON. getRecentItems returns a cached list, or loads the stored
 * list and caches it. addRecentItem puts an item with a new type at the front, capped at five. It
 * then persists on an RxJava computation thread and notifies the listener. persist writes only the
 * list stored under currentKey, so the added list is saved only when setCurrentKey was called with
 * that group id first. Changing the key saves the previous key's list.
 */
package cn.soldalix.architecture.comm;

import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecentItemCache {


    private String currentKey;

    private OnChangeListener listener;

    public static Map<String, LinkedList<ContentQueries.GroupApp>> cache = new HashMap<>(10);

    private static class SingletonHolder {
        public static RecentItemCache instance = new RecentItemCache();
    }

    public static RecentItemCache getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Items count as duplicates when their getType() values are equal, whatever else differs.
     * item.getType() may be null, but each listed item's type must not be.
     */
    private boolean containsItem(LinkedList<ContentQueries.GroupApp> list, ContentQueries.GroupApp item) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (ContentQueries.GroupApp p : list) {
            if (p.getType().equals(item.getType())) {
                return true;
            }
        }
        return false;
    }

    private synchronized void persist() {
        LinkedList<ContentQueries.GroupApp> queue = cache.get(currentKey);
        // An empty or missing list is not written, so the stored copy is left as it was.
        if (Utility.isNotEmpty(queue)) {
            UserPrefsCache.saveRecentlyUse(currentKey, GsonUtil.getGson().toJson(queue));
        }
    }


    public synchronized List<ContentQueries.GroupApp> getRecentItems(String groupId) {
        if (Utility.isNotEmpty(cache.get(groupId))) {
            return cache.get(groupId);
        } else {
            String s = UserPrefsCache.loadRecentlyUse(groupId);
            // Null means nothing is stored for this group. Nothing is cached in that case, so the
            // next call reads storage again.
            if (s == null) {
                return null;
            }
            LinkedList<ContentQueries.GroupApp> queue = Utility.parseLinkedList(s, ContentQueries.GroupApp.class);
            cache.put(groupId, queue);
            return queue;
        }
    }

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public synchronized void addRecentItem(String groupId, ContentQueries.GroupApp item) {
        LinkedList<ContentQueries.GroupApp> queue = cache.get(groupId);
        if (Utility.isNotEmpty(queue)) {
            queue = cache.get(groupId);
            if (!containsItem(queue, item)) {
                LinkedList<ContentQueries.GroupApp> old = new LinkedList<>(queue);
                // With five items held, the oldest is dropped before adding, so the list never
                // grows past five: 5 items become 4, then 5 again.
                if (queue.size() > 4) {
                    queue.removeLast();
                }
                queue.addFirst(item);
                queue = new LinkedList<>(queue);
            }
        } else {
            LinkedList<ContentQueries.GroupApp> newQueue = new LinkedList<>();
            newQueue.addFirst(item);
            cache.put(groupId, newQueue);
        }
        // Saving runs off the calling thread. persist synchronizes on the same instance, so it
        // waits for any add still in progress.
        io.reactivex.schedulers.Schedulers.computation().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                persist();
            }
        });
        if (listener != null) {
            listener.onChanged(queue);
        }
    }

    public interface OnChangeListener {
        void onChanged(LinkedList<ContentQueries.GroupApp> queue);
    }

    public void setCurrentKey(String currentKey) {
        if (StringUtil.isNotEmpty(this.currentKey)) {
            if (!StringUtil.isEqual(currentKey, this.currentKey)) {
                // 保存上一次
                persist();
            }
        }
        this.currentKey = currentKey;

    }
}
