// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library), written for this project:
// an item that tells the multi-type adapter which layout it takes.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
