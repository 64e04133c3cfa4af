package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class CorrectRequest implements Serializable {
    private String subjectId;
    private String type;

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setType(String type) {
        this.type = type;
    }

}
