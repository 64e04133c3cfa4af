package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.ui.view.SelectManagerView;

public class ApprovalMetaData extends MetaData implements SelectManagerView.ManagerMember {

    private String avatar;
    private String signFlag;

    public String getSignFlag() {
        return signFlag;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public Long getMemberId() {
        // The member id is the user id inherited from MetaData.
        return getUserId();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Copies only name and user id; the avatar is not carried over.
     */
    public GroupRelationInfo toGroupRelationInfo() {
        GroupRelationInfo info = new GroupRelationInfo();
        info.setName(getName());
        info.setUserId(String.valueOf(getUserId()));
        return info;
    }
}
