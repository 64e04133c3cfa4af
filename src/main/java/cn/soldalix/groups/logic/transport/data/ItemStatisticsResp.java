/*
 * Statistics grouped by category, each CategoryStatistics holding its child CategoryItem entries.
 * Primitive fields such as categoryId, count and score read 0 when the JSON omits them, while
 * CategoryItem.categoryId is a boxed Long and stays null.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ItemStatisticsResp extends BaseResp {

    public List<CategoryStatistics> itemStatistics;
    public String remark;

    public static class CategoryStatistics {
        public String categoryName;
        public long categoryId;
        public List<CategoryItem> childs;
    }

    public static class CategoryItem {

        public String categoryName;
        public long parentId;
        public String categoryLogo;
        public int count;
        public String value;
        public int score;
        public Long categoryId;
        public String extension;
    }
}
