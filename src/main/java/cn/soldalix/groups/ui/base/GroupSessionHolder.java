package cn.soldalix.groups.ui.base;

/**
 * The group the user is working in: set when a group is opened, read by the screens inside it.
 */
public interface GroupSessionHolder {

    String getParentId();

    String getGroupType();

    String getGroupName();

    String getGroupId();

    String getGroupNumber();

    String getOrgType();

    boolean isManager();

    void setGroupInfo(String parentId, String groupNumber, String groupType,
                      String groupName, String groupId, String orgType, String viewType,
                      String logo, boolean isManager);

    boolean isCommend();

    void setCommend(boolean isCommend);
}
