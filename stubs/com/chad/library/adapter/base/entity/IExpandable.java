// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library), written for this project:
// an item whose sub items the adapter inserts after it when expanded.
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    /** Depth in the tree: 0 for top-level items. */
    int getLevel();
}
