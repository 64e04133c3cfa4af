/*
 * Paged response listing subscribed groups with their app and group relation lists. SubscriberInfo
 * extends group info with a user id, phone and invitation text.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SubscriberResp extends BaseResp {

    /**
     * Boxed page number, so it is null when the response has none.
     */
    private Integer page;

    private List<GroupInfo> subscribes;
    private List<GroupAppRelationInfo> appRelations;
    private List<GroupRelationInfo> relations;

    public List<GroupAppRelationInfo> getAppRelations() {
        return appRelations;
    }

    public Integer getPage() {
        return page;
    }

    public List<GroupRelationInfo> getRelations() {
        return relations;
    }

    public List<GroupInfo> getSubscribes() {
        return subscribes;
    }

    public static class SubscriberInfo extends GroupInfo
    {

        /**
         * No access modifier, so classes in the same package can read and write it without the
         * accessors.
         */
        String userId;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        private String phone;
        private String invitationContent;

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setInvitationContent(String invitationContent) {
            this.invitationContent = invitationContent;
        }
    }
}
