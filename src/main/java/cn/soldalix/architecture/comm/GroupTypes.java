package cn.soldalix.architecture.comm;

import cn.soldalix.groups.logic.UserPrefsCache;

/**
 * What the codes of groups and members stand for.
 */
public final class GroupTypes {

    /** A school: the group the classes of a school hang under. */
    private static final String TYPE_SCHOOL = "5";
    /** A class. */
    private static final String TYPE_CLASS = "23";
    /** A member who is a student. */
    private static final String USER_STUDENT = "4";
    /** The style setting of the new home screen. */
    private static final int STYLE_NEW = 3;

    private GroupTypes() {
    }

    public static boolean isSchool(String groupType) {
        return TYPE_SCHOOL.equals(groupType);
    }

    public static boolean isStudent(String userType) {
        return USER_STUDENT.equals(userType);
    }

    /** Whether the user chose the new style of the screens. */
    public static boolean isNewStyle() {
        return STYLE_NEW == UserPrefsCache.loadStyle();
    }

    /**
     * Whether a group of this type has columns. Only classes have them.
     */
    public static boolean hasColumn(String groupType, String subType) {
        return TYPE_CLASS.equals(groupType);
    }

    /** The message types a group of this type shows. */
    public static String[] getFilterTypes(String groupType) {
        return CommCheck.getCategoryIds(groupType);
    }
}
