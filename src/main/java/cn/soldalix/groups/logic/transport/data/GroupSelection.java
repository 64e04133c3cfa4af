package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;
import java.util.List;

/** One selection: the picked groups in groups, the picked people in members, whichever accessor names them. */
public class GroupSelection implements Serializable {
    private List<GroupInfo> groups;
    private List<GroupRelationInfo> members;
    private boolean selectAll;

    public List<GroupInfo> getGroupInfos() {
        return groups;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public List<GroupRelationInfo> getInfos() {
        return members;
    }

    public List<GroupRelationInfo> getMembers() {
        return members;
    }

    public List<GroupRelationInfo> getPersons() {
        return members;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }

    public void setInfos(List<GroupRelationInfo> infos) {
        this.members = infos;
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
