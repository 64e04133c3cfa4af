package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.DbModels;

/** The functions (apps) of a group, as the message pages name them. */
public final class FunctionHelper {

    private FunctionHelper() {
    }

    /** The group's function of that type, or null when the group has no such app. */
    public static DbModels.Function queryFunction(Context context, String groupNumber, String type, String userId) {
        return DbModels.Function.from(ContentQueries.GroupApp.find(context, groupNumber, type, userId));
    }
}
