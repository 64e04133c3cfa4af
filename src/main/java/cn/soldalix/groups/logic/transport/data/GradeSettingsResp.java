/*
 * Describes grade settings: a response holds a list of GradeSetting entries, plus a group id and
 * grade that have setters but no getters. Each GradeSetting gives a section score, a total, a
 * level, a grade name and an extension string, and nests ScoreRange bands and SubjectOption
 * choices. GradeSetting and ScoreRange each convert to and from JSON through parse and
 * toJsonString, both of which return null on failure instead of throwing.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class GradeSettingsResp extends BaseResp {
    private List<GradeSetting> settings;
    public List<GradeSetting> getSettings() {
        return settings;
    }

    private String groupId;
    private String grade;

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSettings(List<GradeSetting> settings) {
        this.settings = settings;
    }


    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * One grade's settings; grade and gradeName have no setters, so here they arrive only through
     * parse or other reflection-based deserialization.
     */
    public static class GradeSetting {
        private Integer sectionScore;
        private String grade;
        private Long total;

        private String gradeName;

        /**
         * Replaces the range list wholesale, storing the list that was passed in rather than a
         * copy.
         */
        public void setChilds(List<ScoreRange> childs) {
            this.childs = childs;
        }

        private List<ScoreRange> childs;
        private String level;
        private String extension;

        public String getExtension() {
            return extension;
        }

        public void setSectionScore(Integer sectionScore) {
            this.sectionScore = sectionScore;
        }

        public void setTotal(Long total) {
            this.total = total;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setSubjects(List<SubjectOption> subjects) {
            this.subjects = subjects;
        }

        private List<SubjectOption> subjects;

        public List<ScoreRange> getChilds() {
            return childs;
        }

        public String getGrade() {
            return grade;
        }

        public String getGradeName() {
            return gradeName;
        }

        public Integer getSectionScore() {
            return sectionScore;
        }

        public List<SubjectOption> getSubjects() {
            return subjects;
        }

        public Long getTotal() {
            return total;
        }

        /**
         * Returns null, without logging, when Gson rejects src; a null src also gives null.
         */
        public static GradeSetting parse(String src) {
            try {
                return GsonUtil.getGson().fromJson(src, GradeSetting.class);
            }catch (Exception e){
                return null;
            }
        }

        /**
         * Prints the stack trace and returns null if serialization throws.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }



        /**
         * One subject choice; isSelect is a nullable Integer flag, so getIsSelect returns null
         * when the field was absent.
         */
        public static class SubjectOption {
            public Integer getIsSelect() {
                return isSelect;
            }

            public void setIsSelect(Integer isSelect) {
                this.isSelect = isSelect;
            }

            private Integer isSelect;
            private String name;

            public void setName(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }


        /**
         * A score band with ceiling and floor bounds and a label value; both bounds are nullable
         * Integers and are stored exactly as given.
         */
        public static class ScoreRange {
            private Integer ceiling;
            private Integer floor;
            private String value;

            public Integer getCeiling() {
                return ceiling;
            }

            public void setCeiling(Integer ceiling) {
                this.ceiling = ceiling;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public Integer getFloor() {
                return floor;
            }

            public void setFloor(Integer floor) {
                this.floor = floor;
            }

            public String getValue() {
                return value;
            }

            /**
             * Follows the same null-on-failure rule as GradeSetting.parse.
             */
            public static ScoreRange parse(String src) {
                try {
                    return GsonUtil.getGson().fromJson(src, ScoreRange.class);
                } catch (Exception e) {
                    return null;
                }
            }


            /**
             * Like GradeSetting.toJsonString, prints the stack trace and returns null on failure.
             */
            public String toJsonString() {
                try {
                    return GsonUtil.getGson().toJson(this);

                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

        }
    }

}
