/*
 * Loads a user's group list for the given group types, and reloads only when the loader's
 * content-changed flag was set, which `takeContentChanged` also clears.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;

import cn.soldalix.groups.logic.loader.GroupListLoader;

class CourseReadLoader extends GroupListLoader {

    public CourseReadLoader(Context context, String userId, String[] groupTypes) {
        super(context, userId, groupTypes, null);
    }

    @Override
    protected boolean needsLoad() {
        return takeContentChanged();
    }
}
