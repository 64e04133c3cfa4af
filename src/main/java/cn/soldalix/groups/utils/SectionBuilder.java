/*
 * Groups a list into sections and records in a SectionIndex the position where each section
 * starts. Each item's key is computed once and kept in a map keyed by the item. The list is
 * optionally sorted by those keys, then walked while each item's section is compared with its
 * neighbour's. An optional provider inserts a header item into the list at each section start.
 */
package cn.soldalix.groups.utils;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SectionBuilder {

    /**
     * Gives the string each item is sorted and sectioned by; a null result becomes the string
     * "null".
     */
    public interface KeyExtractor<T> {
        String extractKey(T item);
    }

    /**
     * Maps an item and its key to a section name; consecutive items with equal names share a
     * section.
     */
    public interface SectionResolver<T> {
        String resolveSection(T item, String key);
    }

    /**
     * Returns a header for a section start; null or empty means no header is inserted.
     */
    public interface ExtraItemProvider<T> {
        String createExtraItem(T item, String key, String sectionTitle);
    }

    /**
     * Only compareKeys is called by this class, when it is passed to buildComparedSections.
     */
    public static abstract class KeyComparator implements Comparator<String> {
        public abstract int compareKeys(String s1, String s2);
    }

    /**
     * Builds into a fresh index. No KeyComparator is passed, so sorting uses String natural order.
     */
    public static SectionIndex createSections(List list, KeyExtractor keyExtractor,
                                              SectionResolver sectionResolver, ExtraItemProvider extraItemProvider, boolean isNeedSort) {
        SectionIndex index = new SectionIndex(false);
        buildSortedSections(index, list, keyExtractor, sectionResolver, extraItemProvider, isNeedSort);
        return index;
    }

    /**
     * Sections are detected only between neighbours, so a section whose items are not adjacent
     * gets more than one index entry. Headers are GroupRelationInfo items with itemType 1 whose
     * name is the title.
     */
    public static SectionIndex buildSections(SectionIndex index, List<GroupRelationInfo> list,
                                             KeyExtractor keyExtractor, SectionResolver sectionResolver, ExtraItemProvider extraItemProvider) {
        if (list == null || list.isEmpty()) {
            return index;
        }
        index.clear();
        HashMap<Object, String> keyMap = new HashMap<Object, String>();
        for (Object o : list) {
            keyMap.put(o, String.valueOf(keyExtractor.extractKey(o)));
        }
        int len = list.size();
        Object t;
        String key;
        String section, lastSection = " ";
        for (int i = 0; i < len; i++) {
            t = list.get(i);
            key = keyMap.get(t);
            section = sectionResolver.resolveSection(t, key);
            if (i == 0 || !lastSection.equals(section)) {
                // The recorded position is where the header is then inserted. For [A1, A2, B1]
                // with titles, the list becomes [hA, A1, A2, hB, B1] and the positions 0 and 3
                // both point at headers.
                index.add(section, i);
                lastSection = section;
                if (extraItemProvider != null) {
                    String title = extraItemProvider.createExtraItem(t, key, section);
                    if (title != null && title.length() > 0) {
                        GroupRelationInfo info = new GroupRelationInfo();
                        info.setName(title);
                        info.setItemType(1);
                        list.add(i, info);
                        // This skips the item that just shifted right, and len grows to cover it.
                        // Inserted headers are never looked up in keyMap.
                        i++;
                        len++;
                    }
                }
            }
        }
        keyMap.clear();
        return index;
    }

    public static SectionIndex buildSortedSections(SectionIndex index, List list, KeyExtractor keyExtractor,
                                                   SectionResolver sectionResolver, ExtraItemProvider extraItemProvider, boolean isNeedSort) {
        return buildComparedSections(index, list, keyExtractor, sectionResolver, extraItemProvider, isNeedSort, null);
    }

    /**
     * Same walk as buildSections, but a header is inserted as the raw title String, so the list
     * ends up mixing items and strings.
     */
    public static SectionIndex buildComparedSections(SectionIndex index, List list,
                                                     KeyExtractor keyExtractor, SectionResolver sectionResolver,
                                                     ExtraItemProvider extraItemProvider, boolean isNeedSort, KeyComparator keyComparator) {
        if (list == null || list.isEmpty()) {
            return index;
        }
        index.clear();
        HashMap<Object, String> keyMap = new HashMap<Object, String>();
        for (Object o : list) {
            keyMap.put(o, String.valueOf(keyExtractor.extractKey(o)));
        }
        if (isNeedSort) {
            Object[] array = list.toArray();
            KeyMapComparator comparator = new KeyMapComparator(keyMap);
            comparator.setComparator(keyComparator);
            // Arrays.sort on objects is stable, so items with equal keys keep their relative
            // order. The list is then refilled in sorted order.
            Arrays.sort(array, comparator);
            list.clear();
            list.addAll(Arrays.asList(array));
        }
        int len = list.size();
        Object t;
        String key;
        String section, lastSection = " ";
        for (int i = 0; i < len; i++) {
            t = list.get(i);
            key = keyMap.get(t);
            section = sectionResolver.resolveSection(t, key);
            if (i == 0 || !lastSection.equals(section)) {
                index.add(section, i);
                lastSection = section;
                if (extraItemProvider != null) {
                    String title = extraItemProvider.createExtraItem(t, key, section);
                    if (title != null && title.length() > 0) {
                        list.add(i, title);
                        i++;
                        len++;
                    }
                }
            }
        }
        keyMap.clear();
        return index;
    }

    /**
     * Compares items by their precomputed keys. Without a KeyComparator it uses String.compareTo,
     * which is case-sensitive, so "Z" sorts before "a".
     */
    private static class KeyMapComparator implements Comparator {
        private String leftKey;
        private String rightKey;
        private KeyComparator comparator;
        private HashMap<Object, String> keyMap;

        public KeyMapComparator(HashMap<Object, String> keyMap) {
            this.keyMap = keyMap;
        }

        public void setComparator(KeyComparator keyComparator) {
            comparator = keyComparator;
        }

        @Override
        public int compare(Object o1, Object o2) {
            leftKey = keyMap.get(o1);
            rightKey = keyMap.get(o2);
            if (comparator != null) {
                return comparator.compareKeys(leftKey, rightKey);
            }
            return leftKey.compareTo(rightKey);
        }
    }
}
