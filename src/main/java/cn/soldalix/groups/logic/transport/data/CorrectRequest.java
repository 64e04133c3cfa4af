package cn.soldalix.groups.logic.transport.data;

public class CorrectRequest {
    private String subjectId;
    private String type;

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setType(String type) {
        this.type = type;
    }

}
