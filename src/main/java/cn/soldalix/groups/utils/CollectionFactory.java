package cn.soldalix.groups.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集合工厂，提供泛型集合的快速创建能力。
 */
public class CollectionFactory {

    /**
     * 创建一个默认容量的 List。
     *
     * @param <T> 列表元素类型
     * @return 新的 ArrayList 实例
     */
    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    /**
     * 创建指定容量的 List。
     *
     * @param size 预设容量
     * @param <T>   列表元素类型
     * @return 指定容量的 ArrayList 实例
     */
    public static <T> List<T> newList(int size) {
        // size is only the initial capacity and the list starts empty. A negative size throws
        // IllegalArgumentException.
        return new ArrayList<T>(size);
    }

    /**
     * 创建一个默认容量的 Map。
     *
     * @param <T> Map 键类型
     * @param <V> Map 值类型
     * @return 新的 HashMap 实例
     */
    public static <T, V> Map<T, V> newMap() {
        return new HashMap<T, V>();
    }

    /**
     * 创建指定容量的 Map。
     *
     * @param size 预设容量
     * @param <T>   Map 键类型
     * @param <V>   Map 值类型
     * @return 指定容量的 HashMap 实例
     */
    public static <T, V> Map<T, V> newMap(int size) {
        // HashMap resizes once it holds more than 0.75 of its capacity, so adding size entries may
        // still cause a resize.
        return new HashMap<T, V>(size);
    }
}
