/*
 * Bean for a class's full name, grade index, class index and grade type, all kept as strings, that
 * round-trips through JSON via the Gson from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ClassGradeInfo {

    private String fullName;
    private String gradeIndex;
    private String classIndex;
    private String gradeType;

    public String getClassIndex() {
        return classIndex;
    }

    public void setClassIndex(String classIndex) {
        this.classIndex = classIndex;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getGradeIndex() {
        return gradeIndex;
    }

    public void setGradeIndex(String gradeIndex) {
        this.gradeIndex = gradeIndex;
    }

    public String getGradeType() {
        return gradeType;
    }

    public void setGradeType(String gradeType) {
        this.gradeType = gradeType;
    }
    /**
     * Malformed JSON or any other exception yields null rather than a throw, so callers must
     * null-check the result.
     */
    public static ClassGradeInfo fromJson(String jsonStr) {
        try {
            return GsonUtil.getGson().fromJson(jsonStr, ClassGradeInfo.class);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Like fromJson, any failure returns null silently instead of throwing.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            return null;
        }
    }
}
