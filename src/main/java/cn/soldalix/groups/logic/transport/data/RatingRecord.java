/*
 * One rating record that can nest further RatingRecords as rule and dormitoryRating, and converts
 * to and from JSON through Gson. Scores are kept as a boxed Float, and getScoreValue gives 0 when
 * the score is unset. Child categories, the group, a category and a nested RatingItem are held
 * alongside the record.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class RatingRecord extends BaseResp {

    public Long id;
    private String type;
    private String groupId;
    private String name;
    public Long parentId;
    public String parentName;
    public String flag;
    public String isDelete;
    public String userId;
    public String placeId;
    public String ratingTime;
    public String method;
    /**
     * rule and dormitoryRating hold further RatingRecord objects, so one JSON document can carry
     * several levels of records.
     */
    public RatingRecord rule;
    public Integer minPoint;
    public Integer maxPoint;

    private String description;
    private Long typeId;
    private Float score;
    private String sdate;
    private String extension;
    private Float maxValue;
    public String ratingJson;
    private String createTime;
    private String userName;

    public GroupInfo group;

    public String ratingMethod;
    /**
     * childs is private and read only through getChilds; this class has no setter for it.
     */
    private List<CategoryResp.Category> childs;

    public RatingRecord dormitoryRating;
    public RatingItem rating;
    public Integer maxScore;

    public CategoryResp.Category category;

    /**
     * Parse errors are not caught here and propagate to the caller.
     */
    public static RatingRecord fromJson(String jsonStr) {
        return GsonUtil.getGson().fromJson(jsonStr, RatingRecord.class);
    }

    public List<CategoryResp.Category> getChilds() {
        return  childs;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getGroupId() {
        return groupId;
    }
    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Unboxes score and substitutes 0f when it is null, so an unset score reads as 0.0 instead of
     * failing on unboxing.
     */
    public float getScoreValue() {
        return score != null ? score : 0f;
    }

    /**
     * The raw boxed value, which can be null, unlike getScoreValue.
     */
    public Float getScore() {
        return score;
    }
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    /**
     * Lighter rating entry with public fields and the same null-to-zero score helper.
     */
    public static class RatingItem {
        public String name;
        public Long typeId;
        public Float score;
        public String ratingJson;
        public String createTime;

        public float getScoreValue() {
            return score != null ? score : 0f;
        }
    }
}
