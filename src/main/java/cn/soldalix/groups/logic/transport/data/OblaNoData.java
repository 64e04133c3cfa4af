/*
 * Rating response with a summary, one profile and a category tree. Categories nest through
 * children and carry their options.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class OblaNoData extends BaseResp {
    public RatingSummary rating;
    public RatingProfile profile;
    public List<RatingCategory> categories;

    /**
     * 评选对象
     */
    public static class RatingProfile {
        public Long id;
        public Long studentId;
        public String name;
        public String rating;
        public String isModified;
        public String review;
        public String parentReview;
        public String teacherReview;
        /**
         * Category entries for this profile, reusing the same type as the top-level categories
         * list.
         */
        public List<RatingCategory> items;
        public List<RatingOption> datas;
    }

    /**
     * 汇总对象
     */
    public static class RatingSummary {
        public String id;
        public String msgId;
        public String startDate;
        public String endDate;
        public String isPrivate;
        public Integer teacherRatingCount;
        public Integer parentRatingCount;
        /**
         * Summary lists every profile it covers, each with its own items and datas.
         */
        public List<RatingProfile> profiles;
    }

    /**
     * 评选分类、大项
     */
    public static class RatingCategory extends TypedItem{
        public Long id;
        public String createTime;
        public String modifyTime;
        public Long userId;
        public String groupId;
        public Long parentId;
        public String name;
        public String pinyin;
        public String logo;
        /**
         * Primitive sort and msgCount default to 0 when absent.
         */
        public int sort;
        public int msgCount;
        public String type;
        public String status;
        public List<RatingOption> options;
        /**
         * Recursive: a category holds child categories of its own type, so walking the tree needs
         * recursion or a stack.
         */
        public List<RatingCategory> children;

    }

    /**
     * 评选项
     */
    public static class RatingOption {
        public Long id;
        public Long itemCategoryId;
        public String name;
        public String logo;
        public Long optionCategoryId;
        /**
         * Boxed Boolean. Null means unset and must be told apart from false before unboxing.
         */
        public Boolean teacherSelected;
        public Boolean parentSelected;
    }
}
