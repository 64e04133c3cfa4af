/*
 * Wraps the server's category list, a tree of CategoryNode entries, under the BaseResp fields.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

/**
 * 分类列表
 */

public class CategoryListResp extends BaseResp {

    private ArrayList<CategoryNode> categorys;

    public ArrayList<CategoryNode> getCategorys() {
        return categorys;
    }
}
