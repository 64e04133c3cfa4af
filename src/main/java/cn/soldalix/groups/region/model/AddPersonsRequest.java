package cn.soldalix.groups.region.model;

import java.util.ArrayList;

/**
 * Body of the add-persons call: the users to add to the class.
 */
public class AddPersonsRequest {
    private ArrayList<UserInfo2> userInfos;

    public void setUserInfos(ArrayList<UserInfo2> userInfos) {
        this.userInfos = userInfos;
    }
}
