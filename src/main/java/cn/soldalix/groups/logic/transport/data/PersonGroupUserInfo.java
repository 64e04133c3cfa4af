package cn.soldalix.groups.logic.transport.data;

/**
 * The current user as a member of the group on screen (name, avatar and relation from the
 * membership row), shared app-wide: a detail screen fills it, and the painter reads it when it
 * sends as that member.
 */
public class PersonGroupUserInfo {
    private static PersonGroupUserInfo instance;

    private String userId;
    private String userName;
    private String avatar;
    private String relation;

    /**
     * The shared instance, created empty on first use.
     */
    public static synchronized PersonGroupUserInfo getInstance() {
        if (instance == null) {
            instance = new PersonGroupUserInfo();
        }
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The member's name in the group; getUserName reads it back.
     */
    public void setName(String name) {
        this.userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }
}
