/*
 * The fields are package-private and have only setters, so they are filled in code and leave the
 * object only as JSON: toJson runs them through the shared Gson and returns null after printing
 * the trace if Gson throws. The entry carries the diary text and two separate pairs of category id
 * and name.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 发布日记 的请求参数实体类
 */
public class DiaryPost {

    String diary;
    String postCategoryId;
    String postCategoryName;
    String categoryId;
    String categoryName;

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setDiary(String diary) {
        this.diary = diary;
    }

    public void setPostCategoryId(String postCategoryId) {
        this.postCategoryId = postCategoryId;
    }

    public void setPostCategoryName(String postCategoryName) {
        this.postCategoryName = postCategoryName;
    }

    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
