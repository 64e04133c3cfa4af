/*
 * A rating response carries an admin flag, a rating record and a rating detail. The record holds
 * its method name, total score, method metadata and a list of items. Items extend TypedItem and
 * may point to their own rating detail, user, scoring rule and child categories.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RatingData extends BaseResp {
    /**
     * Boxed Boolean. Null must be handled before it is used as a condition.
     */
    public Boolean isRatingAdmin;
    public RatingRecord ratingRecord;
    public RatingDetail rating;

    public static class RatingRecord {
        public String ratingMethod;
        /**
         * Boxed Float, so a missing total stays null.
         */
        public Float totalScore;
        public List<RatingItem> ratingItems;
        public RatingMethodMetaData ratingMethodMetaData;
    }

    public static class RatingItem extends TypedItem {
        public Integer id;
        /**
         * Primitive sort defaults to 0. id and parentId are boxed and stay null when absent.
         */
        public int sort;
        public Integer parentId;
        public String name;
        public String parentName;
        public String value;
        public String remark;
        public String groupId;

        /**
         * Reuses the same RatingDetail type as the top-level rating field.
         */
        public RatingDetail rating;
        public RatingItemUser user;
        public RatingItemRule rule;
        public List<CategoryResp.Category> childs;

        public static class RatingItemUser {
            public Integer id;
            public String avatar;
            public String name;
            public String pinyin;
            /**
             * Primitive age, height, weight and isStay default to 0 when absent, so 0 cannot be
             * told apart from missing.
             */
            public int age;
            public String sex;
            public String birthDay;
            public String type;

            public int height;
            public int weight;
            public int isStay;
            public String mobile;
            public String qrcode;
            public String createTime;
            public String modifyTime;
            public String status;

        }

        public static class RatingItemRule {
            /**
             * Primitive ints defaulting to 0, so an absent rule reads as all-zero bounds.
             */
            public int minPoint;
            public int maxPoint;
            public int maxScore;

        }
    }

    public static class RatingMethodMetaData {
        public String extension;
        public int id;
        public int userId;
        public String metaType;
        public String obj;
        public String createTime;
        public String modifyTime;
        public String status;
    }

    public static class RatingDetail {
        public Integer typeId;
        /**
         * Boxed Float score. Null when absent.
         */
        public Float score;
        public String groupId;
        public String userId;
        public String ratingJson;
        public String type;
        public String createTime;
        public String name;
        public Integer parentId;
        public String isDelete;
        public String method;
    }
}
