/*
 * Carries one class schedule entry: grades, time, week and push settings, plus a list of
 * WeekSetting rows whose isSelect a caller can toggle. Setters exist for ispush, courseId, grades,
 * groupId, week and weekSettings. The remaining fields have no setter and keep what
 * deserialization gave them.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ClassSchedule {
    private String grades;
    private String gradeNames;
    private String time;
    private String courseId;
    /**
     * isAccept is a boxed Integer and may be null when the key is missing, while ispush is a
     * primitive int that falls back to 0.
     */
    private Integer isAccept;
    private String weekNames;
    private int ispush;
    private String week;
    private String type;
    private String schoolGroupId;
    private Long id;
    private String groupId;
    private List<WeekSetting> weekSettings;

    public String getGradeNames() {
        return gradeNames;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setWeekSettings(List<WeekSetting> weekSettings) {
        this.weekSettings = weekSettings;
    }

    public String getGrades() {
        return grades;
    }

    public void setGrades(String grades) {
        this.grades = grades;
    }

    public Integer getIsAccept() {
        return isAccept;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getIspush() {
        return ispush;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getTime() {
        return time;
    }

    public String getWeek() {
        return week;
    }

    public String getWeekNames() {
        return weekNames;
    }

    public List<WeekSetting> getWeekSettings() {
        return weekSettings;
    }

    /**
     * WeekSetting is a non-static inner class, so creating one in code needs an enclosing
     * ClassSchedule instance.
     */
    public class WeekSetting {
        private Long id;

        private Integer isSelect;


        private String name;

        private String type;

        public Long getId() {
            return id;
        }

        public void setIsSelect(Integer isSelect) {
            this.isSelect = isSelect;
        }

        public Integer getIsSelect() {
            return isSelect;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

}
