/*
 * Returns a group id and one student user, given by student number and user id as strings.
 */
package cn.soldalix.groups.logic.transport.data;

public class GroupUserResp extends BaseResp {
    public static class StudentUser {
        public String studentNo;
        public String userId;
    }

    public String groupId;
    public StudentUser user;
}
