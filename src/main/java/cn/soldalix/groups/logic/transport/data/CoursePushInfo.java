/*
 * Carries course push data: a list of CourseCategory entries, each listing CourseItem children,
 * plus the ClassSchedule being pushed, a CourseRelation and a ClassSetting. parse reads an
 * instance from JSON and returns null on failure. toJsonString writes it back with no catch.
 * Setters exist for the push, the class setting and the app type, so a caller can fill an instance
 * before turning it into JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import com.google.gson.Gson;

import cn.soldalix.groups.utils.GsonUtil;

public class CoursePushInfo extends BaseResp {

    private List<CourseCategory> datas;

    private String appType;

    private ClassSchedule coursePush;

    private CourseRelation relation;

    private ClassSetting classSetting;


    public ClassSchedule getCoursePush() {
        return coursePush;
    }

    public void setClassSetting(ClassSetting classSetting) {
        this.classSetting = classSetting;
    }

    public void setCoursePush(ClassSchedule coursePush) {
        this.coursePush = coursePush;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public List<CourseCategory> getDatas() {
        return datas;
    }

    /**
     * If Gson throws, the stack trace is printed and null is returned, so callers must check for
     * null.
     */
    public static CoursePushInfo parse(String response) {

        CoursePushInfo resp;
        try {
            Gson gson = GsonUtil.getGson();
            resp = gson.fromJson(response, CoursePushInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            resp = null;
        }
        return resp;
    }


    /**
     * No try/catch here, unlike parse, so an exception from Gson reaches the caller instead of
     * becoming null.
     */
    public String toJsonString() {
        Gson gson = GsonUtil.getGson();
        return gson.toJson(this);
    }

    public static class CourseCategory {
        /**
         * categoryId and parentId are primitive longs that read 0 when unset, while id is a boxed
         * Integer that can be null. Check id for null before unboxing getId.
         */
        private long categoryId;
        /**
         * The field is isLast, but its accessors are isLast() and setLast(). Gson works on fields,
         * not accessors, so renaming the field changes the JSON key.
         */
        private boolean isLast;
        private int count;
        private Integer id;
        private String name;
        private String title;
        private String type;
        /**
         * hasExtension, isCreateRead and the other flags are strings, not booleans, so they must
         * be compared by their text.
         */
        private String hasExtension;
        private String extension;
        private String isCreateRead;
        private String extensionCout;
        private long parentId;
        private List<CourseItem> datas;

        public static class CourseItem {
            private int count;
            private long id;
            private String title;
            private String extension;

            public String getExtension() {
                return extension;
            }

            public long getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }
        }

        public List<CourseItem> getDatas() {
            return datas;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setHasExtension(String hasExtension) {
            this.hasExtension = hasExtension;
        }

        public void setLast(boolean last) {
            isLast = last;
        }

        public String getExtension() {
            return extension;
        }

        public void setIsCreateRead(String isCreateRead) {
            this.isCreateRead = isCreateRead;
        }

        public String getHasExtension() {
            return hasExtension;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Integer getId() {
            return id;
        }

        public String getIsCreateRead() {
            return isCreateRead;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public boolean isLast() {
            return isLast;
        }
    }

    public static class CourseRelation {
        private String groupId;
        private String courseId;
        /**
         * ispush is a primitive int that reads 0 when unset, whereas isAccept is a nullable
         * Integer.
         */
        private int ispush;
        private Long id;
        private String grades;
        private String week;
        private String time;
        /**
         * Declared as a list of Object, so Gson's default mapping decides the element types, for
         * example maps for JSON objects.
         */
        private List<Object> weekSettings;
        private String type;
        private String weekNames;
        private String gradeNames;
        private Integer isAccept;
    }

    /**
     * Has setters only, no getters; isAccept is boxed, so it stays null until setIsAccept is
     * called.
     */
    public static class ClassSetting {
        public void setIsAccept(Integer isAccept) {
            this.isAccept = isAccept;
        }

        private String groupId;
        private String courseId;
        private Integer isAccept;
        private String schoolGroupId;


        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setSchoolGroupId(String schoolGroupId) {
            this.schoolGroupId = schoolGroupId;
        }
    }


}
