package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;
import java.util.List;

public class GroupSelection implements Serializable {
    private List<GroupInfo> groupInfos;
    private List<GroupInfo> groups;
    private List<GroupRelationInfo> infos;
    private List<GroupRelationInfo> members;
    private List<GroupRelationInfo> persons;
    private boolean selectAll;

    public List<GroupInfo> getGroupInfos() {
        return groupInfos;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public List<GroupRelationInfo> getInfos() {
        return infos;
    }

    public List<GroupRelationInfo> getMembers() {
        return members;
    }

    public List<GroupRelationInfo> getPersons() {
        return persons;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }

    public void setInfos(List<GroupRelationInfo> infos) {
        this.infos = infos;
    }

    public void setMembers(List<GroupRelationInfo> members) {
        this.members = members;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public static GroupSelection fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, GroupSelection.class);
    }

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
