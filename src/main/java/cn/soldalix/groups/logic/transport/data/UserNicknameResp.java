/*
 * Returns the operator record of a nickname reply; it is null when the reply leaves it out.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 *
 * 昵称
 */
public class UserNicknameResp extends BaseResp {
    private OperatorInfo userNickname;

    public OperatorInfo getUserNickname() {
        return userNickname;
    }

}
