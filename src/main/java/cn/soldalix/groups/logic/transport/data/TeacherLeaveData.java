/*
 * Response holding the teacher-leave persons as GroupRelationInfo entries, read and replaced
 * through the getter and setter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class TeacherLeaveData extends BaseResp {

    private List<GroupRelationInfo> teacherLeavePersons;

    public List<GroupRelationInfo> getTeacherLeavePersons() {
        return teacherLeavePersons;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setTeacherLeavePersons(List<GroupRelationInfo> teacherLeavePersons) {
        this.teacherLeavePersons = teacherLeavePersons;
    }
}
