package cn.soldalix.groups.region.model;

import java.util.ArrayList;

/**
 * Body of the class join/modify calls: the users to write into the class.
 */
public class ClassInfoReq {
    private ArrayList<UserInfo2> userInfos;

    public void setUserInfos(ArrayList<UserInfo2> userInfos) {
        this.userInfos = userInfos;
    }
}
