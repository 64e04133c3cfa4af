/*
 * Rebuilds a list grouped by key. Each item goes into a bucket for the key KeyExtractor gives it,
 * then GroupFiller appends each bucket, plus anything else it chooses, to one result list. Buckets
 * sit in a TreeMap ordered by the comparator when one is set, and in a HashMap otherwise, where
 * group order is unspecified.
 */
package cn.soldalix.groups.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 工具类
 */
@SuppressWarnings({"unchecked", "Convert2Lambda", "unused"})
public class ListGrouper<K, T> {
    private List<T> items;
    private KeyExtractor<K, T> keyExtractor;
    private GroupFiller<K, T> groupFiller;
    private KeyComparator<K> comparator;

    public ListGrouper<K, T> setKeyExtractor(KeyExtractor<K, T> keyExtractor) {
        this.keyExtractor = keyExtractor;
        return this;
    }

    public ListGrouper<K, T> setGroupFiller(GroupFiller<K, T> groupFiller) {
        this.groupFiller = groupFiller;
        return this;
    }

    public ListGrouper<K, T> setItems(List<T> items) {
        this.items = items;
        return this;
    }

    public List<T> group() {
        // Returns null rather than an empty list when Utility.isEmpty rejects the items or either
        // collaborator is unset.
        if (Utility.isEmpty(items)
                || keyExtractor == null
                || groupFiller == null) {
            return null;
        }

        Map<K, List<T>> temp;
        if (comparator != null) {
            temp = new TreeMap<>(comparator);
        } else {
            temp = new HashMap<>();
        }

        K key;
        List<T> value;
        for (T item : items) {
            key = keyExtractor.extractKey(item);
            value = temp.get(key);
            if (value == null) {
                value = new ArrayList<>();
                temp.put(key, value);
            }

            // Items keep their input order within each bucket. For example, items x, y, z with
            // keys A, B, A give A:[x, z] and B:[y].
            value.add(item);
        }

        if (Utility.isMapEmpty(temp)) {
            return null;
        }

        List<T> result = new ArrayList<>();
        for (Map.Entry<K, List<T>> groupItem : temp.entrySet()) {
            groupFiller.fill(groupItem.getKey(), groupItem.getValue(), result);
        }

        return result;
    }

    public interface KeyExtractor<K, T> {
        K extractKey(T item);
    }

    public interface GroupFiller<K, T> {
        void fill(K key, List<T> values, List<T> result);
    }

    public interface KeyComparator<K> extends Comparator<K> {

    }
}
