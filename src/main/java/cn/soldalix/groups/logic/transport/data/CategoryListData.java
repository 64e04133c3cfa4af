/*
 * Category list response, read through getCategorys, where each item exposes its name and value.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 获取类别列表
 */
public class CategoryListData extends BaseResp {

    private List<CategoryItem> categorys;
    public List<CategoryItem> getCategorys() {
        return categorys;
    }

    /**
     * A non-static inner class, so every instance holds a reference to an enclosing
     * CategoryListData.
     */
    public class CategoryItem {
        /**
         * Primitive id, parentId and sort default to 0 when absent instead of null.
         */
        private long id;
        private String name;
        private int parentId;
        private String type;
        private String status;
        private int sort;
        private String value;

        public String getName() {
            return name;
        }
        public String getValue() {
            return value;
        }
    }
}
