/*
 * Selectable user entry built from contact or answer-statistics records. Both transform methods
 * copy name, type and avatar, then put the user id in one of two fields depending on the flag.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class User  implements Serializable {
    private String name;
    private String type;
    private String extension;
    private Long id;
    /**
     * Primitive boolean, so a new user starts unselected.
     */
    private boolean isSelect;
    private String avatar;
    private Integer teamType;
    private String userId;

    public String getAvatar() {
        return avatar;
    }

    public String getExtension() {
        return extension;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getTeamType() {
        return teamType;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setTeamType(Integer teamType) {
        this.teamType = teamType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * btnId picks the id slot: true stores the Long in id, and false stores its text in userId.
     * For example, 42 becomes id 42 or userId "42", never both. A null id with false yields the
     * string "null".
     */
    public static User transform(ContactResp.ContactInfo userInfo, boolean btnId) {
        User users = new User();
        users.setName(userInfo.getUserName());
        users.setType(userInfo.getUserType());
        users.setAvatar(userInfo.userAvatar);
        Long userId = userInfo.getUserId();
        if (btnId){
            users.setId(userId);
        }else {
            users.setUserId(String.valueOf(userId));
        }
        return users;
    }

    /**
     * Same mapping as the contact version, reading the public userName, userAvatar and userId
     * fields of the answer item.
     */
    public static User transform(AnswerStatsResp.AnswerItem item, boolean btnId) {
        User users = new User();
        users.setName(item.userName);
        users.setType(item.getUserType());
        users.setAvatar(item.userAvatar);
        Long userId = item.userId;
        if (btnId){
            users.setId(userId);
        }else {
            users.setUserId(String.valueOf(userId));
        }
        return users;
    }
}
