/*
 * Response for practice data, holding one PracticeItem in practice and a list of them in
 * practices; either stays null when the JSON omits it. PracticeItem can also be parsed from and
 * written to JSON on its own through GsonUtil, and both of those conversions print the stack trace
 * and return null when Gson throws.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 练题本返回对象
 */
public class PracticeResp extends BaseResp {
    private PracticeItem practice;
    private List<PracticeItem> practices;

    public PracticeItem getPractice() {
        return practice;
    }

    public void setPractice(PracticeItem practice) {
        this.practice = practice;
    }

    public List<PracticeItem> getPractices() {
        return practices;
    }

    public static class PracticeItem {

        private Long id;
        private String name;
        private String groupId;
        /**
         * categorys and praxis have no setters, so they are filled only from JSON, and their
         * getters, where present, return the stored list itself.
         */
        private List<CategoryResp.Category> categorys;
        private Long gradeId;
        private Long versionId;
        private String content;
        private Long subjectId;
        private String subjectName;
        private String status;
        private String frequence;
        private String extension;
        /**
         * Boxed Integer, so an item with no subscription value reads null, and unboxing it into an
         * int would throw.
         */
        private Integer isSubscribe;
        private List<PushContent> praxis;

        /**
         * A null result means Gson rejected the input or the input was null, so callers must check
         * before using the item.
         */
        public static PracticeItem parse(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, PracticeItem.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public List<CategoryResp.Category> getCategorys() {
            return categorys;
        }

        public void setIsSubscribe(Integer isSubscribe) {
            this.isSubscribe = isSubscribe;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getContent() {
            return content;
        }

        public Long getId() {
            return id;
        }

        public Integer getIsSubscribe() {
            return isSubscribe;
        }

        public String getName() {
            return name;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public Long getVersionId() {
            return versionId;
        }

        /**
         * Serializes every field, including nested categories and praxis, and returns null rather
         * than throwing if Gson fails.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
