/*
 * Group relation response carrying one person, several person lists, a rule string, value and
 * remark entries and metadata; every field is public and read directly.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupRelationResp extends BaseResp {
    public String groupId;

    public GroupRelationInfo person;

    public List<GroupRelationInfo> persons;

    public List<GroupRelationInfo> teacherLeavePersons;

    public String rule;

    public List<DataEntry> datas;

    public List<MetaData> metaDatas;

    public static class DataEntry {
        public String value;
        public String remark;
    }
}
