/*
 * Helpers over role code lists and selection flags. The contains methods test a role list for the
 * codes "2", "3", "4" and "18", which the Builder's add*Role methods put in. setAllSelected sets
 * or clears the selection across a list.
 */
package cn.soldalix.groups.ui.userselect.util;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class SelectionUtils {
    public static void setAllSelected(List<GroupRelationInfo> list, boolean selected) {
        if (Utility.isNotEmpty(list)) {
            for (GroupRelationInfo info : list) {
                // Entries whose type is "18", the code containsParentRole looks for, keep their
                // current flag. Every other entry gets the given value.
                if ("18".equals(info.getType())) {
                    continue;
                }
                info.setIsSelect(selected);
            }
        }
    }


    public static boolean containsParentRole(ArrayList<String> roles) {
        return containsRole(roles, "18");
    }

    public static boolean containsRole(ArrayList<String> roles, String role) {
        // An empty list, or one without the code, gives false.
        if (Utility.isNotEmpty(roles)) {
            return roles.contains(role);
        }

        return false;
    }

    public static boolean containsTeacherRole(ArrayList<String> roles) {
        return containsRole(roles, "3");
    }

    public static boolean containsStudentRole(ArrayList<String> roles) {
        return containsRole(roles, "4");
    }

    public static boolean containsManagerRole(ArrayList<String> roles) {
        return containsRole(roles, "2");
    }

    /**
     * The plain section indexer, unless students or parents are chosen: those get the class one.
     */
    public static boolean useDefaultIndexer(ArrayList<String> roles) {
        // Example: ["3"] or an empty list gives true, while ["3","4"] or ["18"] gives false.
        return !containsStudentRole(roles) && !containsParentRole(roles);
    }
}
