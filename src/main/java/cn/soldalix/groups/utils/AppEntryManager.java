package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.soldalix.architecture.comm.RecentApps;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ViewWebPage;

/**
 * The app entries of a group: the group's apps stored through MGProvider, the recently used
 * ones kept in the app's SharedPreferences, and the items of the app matrix built from them.
 */
public class AppEntryManager {

    private static final String PREFS_NAME = "app_entries";
    private static final String KEY_RECENT = "recent_";
    private static final String KEY_APPS_FLAG = "apps_flag_";
    /** Section rows of the matrix (item type 0); the apps are item type 1. */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_APP = 1;
    private static final int MAX_RECENT = 4;

    private static AppEntryManager instance;

    private final Context context;

    private AppEntryManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppEntryManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppEntryManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The group's apps of the user, in their sort order; hidden ones only for a manager. */
    private List<GroupApp> queryApps(Context context, String groupNumber, String userId, boolean isManager) {
        List<GroupApp> result = new ArrayList<GroupApp>();
        List<GroupApp> apps = GroupApp.queryGroupApps(context, userId);
        if (apps == null) {
            return result;
        }
        for (GroupApp app : apps) {
            if (!TextUtils.equals(groupNumber, app.getGroupNumber())) {
                continue;
            }
            if (!isManager && !"1".equals(app.getStatus())) {
                continue;
            }
            app.itemType = TYPE_APP;
            result.add(app);
        }
        return result;
    }

    /** The apps the user opened lately in the group, newest first, as far as the group still has them. */
    public List<GroupApp> getRecentItems(Context context, String groupNumber, String userId, String groupType, boolean isManager) {
        List<GroupApp> result = new ArrayList<GroupApp>();
        String saved = prefs().getString(KEY_RECENT + userId + "_" + groupNumber, "");
        if (TextUtils.isEmpty(saved)) {
            return result;
        }
        List<GroupApp> apps = queryApps(context, groupNumber, userId, isManager);
        for (String type : saved.split(",")) {
            for (GroupApp app : apps) {
                if (type.equals(app.getAppType())) {
                    result.add(app);
                    break;
                }
            }
        }
        return result;
    }

    /** All the group's apps the user may see. */
    public List<GroupApp> getDefaultItems(Context context, String groupType, boolean isManager, String userId, String groupNumber) {
        return queryApps(context, groupNumber, userId, isManager);
    }

    /** The apps for the description list. */
    public List<GroupApp> getDescItems(Context context, String groupNumber, String userId, String groupType, boolean isManager) {
        return queryApps(context, groupNumber, userId, isManager);
    }

    /**
     * The matrix: a "recently used" section with the recent apps (when any), then one section per
     * app category with its apps.
     */
    public List<GroupApp> buildMatrixItems(Context context, String groupNumber, String groupType, String userId,
                                           boolean isManager, String appScope, List<GroupApp> recentItems,
                                           List<GroupApp> defaultItems) {
        List<GroupApp> result = new ArrayList<GroupApp>();
        if (recentItems != null && !recentItems.isEmpty()) {
            result.add(section(context.getString(R.string.recently_use_hint)));
            result.addAll(recentItems);
        }
        if (defaultItems == null) {
            return result;
        }
        Map<String, List<GroupApp>> categories = new LinkedHashMap<String, List<GroupApp>>();
        for (GroupApp app : defaultItems) {
            String category = app.getAppCategoryName() == null ? "" : app.getAppCategoryName();
            List<GroupApp> list = categories.get(category);
            if (list == null) {
                list = new ArrayList<GroupApp>();
                categories.put(category, list);
            }
            list.add(app);
        }
        for (Map.Entry<String, List<GroupApp>> entry : categories.entrySet()) {
            result.add(section(entry.getKey()));
            result.addAll(entry.getValue());
        }
        return result;
    }

    private static GroupApp section(String name) {
        GroupApp section = new GroupApp();
        section.itemType = TYPE_SECTION;
        section.setAppCategoryName(name);
        return section;
    }

    /** Keeps the app types of the recent section of the matrix data (the apps before the second section). */
    public void saveRecentItems(Context context, String groupNumber, List data) {
        StringBuilder types = new StringBuilder();
        if (data != null) {
            int sections = 0;
            int count = 0;
            for (Object item : data) {
                GroupApp app = (GroupApp) item;
                if (app.getItemType() == TYPE_SECTION) {
                    if (++sections > 1 || !context.getString(R.string.recently_use_hint).equals(app.getAppCategoryName())) {
                        break;
                    }
                    continue;
                }
                if (count++ >= MAX_RECENT) {
                    break;
                }
                if (types.length() > 0) {
                    types.append(',');
                }
                types.append(app.getAppType());
            }
        }
        String userId = cn.soldalix.groups.logic.UserInfo.getInstance().getUserId();
        prefs().edit().putString(KEY_RECENT + userId + "_" + groupNumber, types.toString()).apply();
    }

    /** Whether the group has any app, as the server last told. */
    public void saveAppsFlag(String groupName, String groupId, String groupNumber, String groupType, boolean hasApps) {
        prefs().edit().putBoolean(KEY_APPS_FLAG + groupNumber, hasApps).apply();
    }

    /**
     * Opens an app of the matrix or description list: a web app's page, else the publish screen of
     * its message type; the app becomes the group's most recent one.
     */
    public void openItem(Context context, Object item, String groupNumber, String groupType, String groupId,
                         String groupName, String userId, boolean isOnline, String parentId, String appScope,
                         Fragment fragment) {
        if (!(item instanceof GroupApp)) {
            return;
        }
        GroupApp app = (GroupApp) item;
        if (app.getItemType() == TYPE_SECTION || TextUtils.isEmpty(app.getAppType())) {
            return;
        }
        RecentApps.getInstance().add(groupNumber, app);
        Intent intent;
        if (!TextUtils.isEmpty(app.getUrl())) {
            intent = ViewWebPage.newIntent(context, app.getAppName(), Utility.appendGroupId(app.getUrl(), groupId));
        } else {
            intent = PublishMessage.createIntentWithMessageType(context, groupId, groupNumber, groupName, groupType,
                    app.getAppType());
        }
        if (fragment != null && fragment.isAdded()) {
            fragment.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
