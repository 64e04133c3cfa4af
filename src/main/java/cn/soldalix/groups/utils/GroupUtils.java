package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;

/**
 * What the operation page of a group app offers: rows need a group to act on.
 */
public class GroupUtils {

    /** The group's info page needs the group's number. */
    public static boolean canShowGroupInfo(String groupNumber, String groupType, String groupName,
                                           String groupId, String appType) {
        return !StringUtils.isEmpty(groupNumber);
    }

    /** The summary settings exist for schools (type "5") and need the app. */
    public static boolean canShowSummarySetting(String groupNumber, String groupType, String groupName,
                                                String groupId, String appType) {
        return "5".equals(groupType) && !StringUtils.isEmpty(groupNumber) && !StringUtils.isEmpty(appType);
    }

    /** The switch page needs the group and the app. */
    public static boolean canShowSwitch(String groupNumber, String groupType, String groupName,
                                        String groupId, String appType) {
        return !StringUtils.isEmpty(groupNumber) && !StringUtils.isEmpty(appType);
    }

    /** The group's detail page needs the group's id and number. */
    public static boolean canShowGroupDetail(String groupNumber, String groupType, String groupName,
                                             String groupId, String appType) {
        return !StringUtils.isEmpty(groupId) && !StringUtils.isEmpty(groupNumber);
    }

    /** The group's page; null when the group is not known. */
    public static Intent getDetailIntent(Context context, String groupNumber, String groupType, String groupName,
                                         String groupId, String appType, String title) {
        if (!canShowGroupDetail(groupNumber, groupType, groupName, groupId, appType)) {
            return null;
        }
        return NormalActivity.newGroupIntent(context, groupId, groupNumber, groupName, groupType);
    }

    /** A message list mode that has the action row: any set mode. */
    public static boolean isSupportedMode(String mode) {
        return !StringUtils.isEmpty(mode);
    }
}
