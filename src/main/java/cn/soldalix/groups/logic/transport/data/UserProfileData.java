/*
 * Response holding a CategorySubmitReq.CategoryItemReq user, read through getUser.
 */
package cn.soldalix.groups.logic.transport.data;

public class UserProfileData extends BaseResp {
    private CategorySubmitReq.CategoryItemReq user;
    public CategorySubmitReq.CategoryItemReq getUser() {
        return this.user;
    }


}
