package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

/**
 * The group the main screen shows, kept when the user switches to it.
 */
public class GroupSnapshot implements Serializable {

    private static volatile GroupSnapshot current;

    public String icon;
    public String number;
    public String type;
    public String name;
    public String id;
    public String intro;
    public String publicStatus;
    public String logo;
    /** The user's member id in the group. */
    public String memberId;

    public static void save(String icon, String number, String type, String name, String id, String intro,
                            String publicStatus, String logo, String memberId) {
        GroupSnapshot s = new GroupSnapshot();
        s.icon = icon;
        s.number = number;
        s.type = type;
        s.name = name;
        s.id = id;
        s.intro = intro;
        s.publicStatus = publicStatus;
        s.logo = logo;
        s.memberId = memberId;
        current = s;
    }
}
