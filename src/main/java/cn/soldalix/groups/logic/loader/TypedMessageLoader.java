/*
 * Supplies unread counts for a set of group numbers, picking which message types to count from the
 * type set through setType.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;

import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UnreadCountManager.UnreadCounts;

import java.util.ArrayList;

public class TypedMessageLoader extends ParamResultLoader {

    private String type;

    public TypedMessageLoader(Context context, String groupNo) {
        super(context, groupNo);
    }

    @Override
    protected UnreadCounts queryResult(Context context,
                                       String userId, ArrayList<String> groupNumbers, ArrayList<String> realNumbers) {
        // This default applies when type is null or matches none of the cases below: types 12, 13
        // and 14 are all counted.
        String[] targetTypes = new String[] {"12", "13", "14"};
        // "11" narrows the count to 12 and 14, "17" to 13, and "20" to 20.
        if ("11".equals(type)) {
           targetTypes = new String[] { "12", "14"};
        } else if ("17".equals(type)) {
            targetTypes = new String[] {"13"};
        } else if ("20".equals(type)) {
            targetTypes = new String[] {"20"};
        }

        return UnreadCountManager.queryUnreadByGroupNumbers(context, userId, groupNumbers, targetTypes, realNumbers);
    }

    /**
     * Takes effect on the next queryResult call.
     */
    public void setType(String type) {
        this.type = type;
    }
}
