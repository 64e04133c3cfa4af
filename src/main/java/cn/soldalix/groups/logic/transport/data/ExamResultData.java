/*
 * Exam result that extends CourseSubscribeResp.SubjectInfo with answer and score fields plus
 * counters and ids, all exposed only through getters.
 */
package cn.soldalix.groups.logic.transport.data;

public class ExamResultData extends CourseSubscribeResp.SubjectInfo {
    /**
     * Boxed, so getIsAnswer returns null when the value is absent, and comparing it directly to an
     * int would throw.
     */
    private Integer isAnswer;
    /**
     * Also boxed. Check getTotalScore for null before unboxing.
     */
    private Integer totalScore;

    public Integer getIsAnswer() {
        return isAnswer;
    }

    public Integer getTotalScore() {
        return totalScore;
    }

    // Values the callers read and write by these names.
    private String categoryType;
    private Integer commentCount;
    private Integer duration;
    private Integer mediaCount;
    /**
     * Kept separate from totalScore, so a pass check needs both values non-null.
     */
    private Integer passScore;
    private Integer questionCount;
    private Integer shareCount;
    private String teacherId;
    private String unitId;
    private Integer viewCount;

    public String getCategoryType() {
        return categoryType;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getMediaCount() {
        return mediaCount;
    }

    public Integer getPassScore() {
        return passScore;
    }

    public Integer getQuestionCount() {
        return questionCount;
    }

    public Integer getShareCount() {
        return shareCount;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public String getUnitId() {
        return unitId;
    }

    public Integer getViewCount() {
        return viewCount;
    }
}
