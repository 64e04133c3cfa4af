package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.util.List;

public class RatingItem {
    public CategoryResp.Category category;
    private List<CategoryResp.Category> childs;
    public RatingRecord dormitoryRating;
    public Long id;
    public Integer maxPoint;
    private String name;
    public Long parentId;
    public String parentName;
    public String ratingJson;
    public RatingItem rule;
    private Float score;
    private Float scoreValue;

    public List<CategoryResp.Category> getChilds() {
        return childs;
    }

    public String getName() {
        return name;
    }

    public Float getScoreValue() {
        return scoreValue;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }

    public static class RatingItemRule {
    }
}
