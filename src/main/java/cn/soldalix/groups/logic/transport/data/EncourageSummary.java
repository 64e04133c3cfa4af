/*
 * Holds an encouragement summary reply: report and page URLs, ranked teacher entries and user
 * entries, plus a header, footer, title and further item lists. Two row types carry the entries:
 * EvaluateTeacherItem with a rank and a click flag, and EvaluateItem with a link and an action.
 * Every outer field is read through a getter only and is null until filled.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class EncourageSummary extends BaseResp {
    private String reportUrl;
    private String url;
    private List<EvaluateTeacherItem> userIntegrals;
    private List<EvaluateItem> users;

    public String getReportUrl() {
        return reportUrl;
    }

    public String getUrl() {
        return url;
    }

    public List<EvaluateTeacherItem> getUserIntegrals() {
        return userIntegrals;
    }

    public List<EvaluateItem> getUsers() {
        return users;
    }

    public static class EvaluateTeacherItem {

        private Long userId;
        private String name;
        private String avatar;
        private Integer rank;
        /**
         * isClick is held as a String, not a boolean.
         */
        private String isClick;
        private String extension;

        public String getAvatar() {
            return avatar;
        }

        public String getExtension() {
            return extension;
        }

        public String getIsClick() {
            return isClick;
        }

        public String getName() {
            return name;
        }

        /**
         * Maps a missing rank to 0, so callers always get a number. For example, null gives 0 and
         * 3 gives 3, which means an unset rank and a real rank of 0 look the same.
         */
        public Integer getRank() {
            return this.rank == null ? 0 : this.rank;
        }

        public Long getUserId() {
            return userId;
        }
    }

    /**
     * userId is a String here, while EvaluateTeacherItem uses a Long. name and userId are public
     * and also have getters; url is the only field with a setter.
     */
    public static class EvaluateItem {
        public String name;
        public String userId;
        private String url;
        private String action;

        public String getAction() {
            return action;
        }

        public String getName() {
            return name;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String getUserId() {
            return userId;
        }
    }

    // Values the callers read and write by these names.
    private List<EvaluateItem> evaluateItems;
    private String footer;
    private String header;
    private List<EvaluateItem> items;
    private List<EvaluateTeacherItem> teacherItems;
    private List<EvaluateTeacherItem> teachers;
    private String title;

    public List<EvaluateItem> getEvaluateItems() {
        return evaluateItems;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public List<EvaluateItem> getItems() {
        return items;
    }

    public List<EvaluateTeacherItem> getTeacherItems() {
        return teacherItems;
    }

    public List<EvaluateTeacherItem> getTeachers() {
        return teachers;
    }

    public String getTitle() {
        return title;
    }
}
