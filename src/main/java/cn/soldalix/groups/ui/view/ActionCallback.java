package cn.soldalix.groups.ui.view;

import cn.soldalix.groups.logic.transport.data.CategoryResp;

/** Told when a category is chosen (in a category list or tag cloud). */
public interface ActionCallback {
    void selectCategory(CategoryResp.Category category);
}
