package cn.soldalix.groups.utils;

/**
 * Lets an item report whether it can currently be selected.
 */
public interface Selectable {
    boolean isSelectable();
}
