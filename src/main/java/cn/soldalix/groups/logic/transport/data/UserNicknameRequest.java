/*
 * Wraps one operator record as the userNickname member, set through its only setter.
 */
package cn.soldalix.groups.logic.transport.data;

public class UserNicknameRequest {
    private OperatorInfo userNickname;

    public void setUserNickname(OperatorInfo userNickname) {
        this.userNickname = userNickname;
    }
}
