/*
 * Carries a set of modes scoped to a school and category, with setters for the scope and the list
 * and a getter for the list. Each ModeItem repeats schoolId and categoryId and adds a type, name,
 * description, status, rule, rule value and priority.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ModePayload extends BaseResp {

    private Long schoolId;
    private Long categoryId;
    /**
     * The explicit null matches the default. getModes returns the stored list itself, so callers
     * must handle null, and their edits change this object.
     */
    private List<ModeItem> modes = null;

    public List<ModeItem> getModes() {
        return modes;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setModes(List<ModeItem> modes) {
        this.modes = modes;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }

    public static class ModeItem {

        private Long schoolId;
        private Long categoryId;
        private String type;
        private String name;
        private String description;
        private String status;
        /**
         * rule, ruleValue and priority have no accessors, while name and description can only be
         * read.
         */
        private Integer rule;
        private String ruleValue;
        private Long priority;

        public Long getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getDescription() {
            return description;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Long getSchoolId() {
            return schoolId;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }
    }
}
