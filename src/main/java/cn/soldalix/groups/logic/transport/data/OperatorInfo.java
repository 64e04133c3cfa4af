/*
 * Bean holding an operator id, a user id and a nickname. The ids are boxed Long, so unset ones
 * read as null.
 */
package cn.soldalix.groups.logic.transport.data;

public class OperatorInfo {

    private Long operatorId;
    private Long userId;
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public void setNickname(String nickName) {
        this.nickname = nickName;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

}
