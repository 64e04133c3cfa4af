package cn.soldalix.groups.logic.transport.data;

public class ExamResultData extends CourseSubscribeResp.SubjectInfo {
    /**
     * These are boxed, so a missing isAnswer or totalScore stays null rather than 0.
     */
    private Integer isAnswer;
    private Integer totalScore;

    public Integer getIsAnswer() {
        return isAnswer;
    }

    public Integer getTotalScore() {
        return totalScore;
    }
}
