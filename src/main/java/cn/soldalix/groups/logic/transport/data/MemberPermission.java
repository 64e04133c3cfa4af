package cn.soldalix.groups.logic.transport.data;

/**
 * What the current user may do in the group on screen. The group screen sets the manager flag
 * when it loads the group; a manager may do everything, other members may see the member list
 * and chat, but not see phone numbers or invite.
 */
public class MemberPermission {
    private static volatile boolean manager;

    public static void setManager(boolean isManager) {
        manager = isManager;
    }

    public static boolean isManager() {
        return manager;
    }

    public static boolean canViewMembers() {
        return true;
    }

    public static boolean canViewPhone() {
        return manager;
    }

    public static boolean canChat() {
        return true;
    }

    public static boolean canInvite() {
        return manager;
    }
}
