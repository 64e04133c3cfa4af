/*
 * Queries the group's app relations, joined with app rows, through GarUris.garAppUri and turns
 * each row into a GroupApp. The rows are filtered by group and user, and also by display mode when
 * one is given. The apps are then grouped by category name: each category yields a header entry
 * (itemType 1) followed by its apps (itemType 0). The whole list is sorted by category sort value.
 * Changes at or below the relation or app URIs trigger a reload, at most once every 200 ms.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.content.ClassTreeContract.AppUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.GarUris;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.utils.ListGrouper;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupAppCursorLoader extends  ListLoader<GroupApp> {

    /**
     * loadInBackground reads these columns by the index noted beside each one. Reordering or
     * inserting entries means updating those getString and getInt positions.
     */
    private static String[] PROJECTION = {
            "GroupAppRelation.type", // 0
            "App.name", // 1
            "GroupAppRelation.name", // 2
            "GroupAppRelation.dm", // 3
            "App.logo", // 4
            "App.npIc", // 5
            "App.mnIc", // 6
            "App.mpIc", // 7
            "App.url", // 8
            "GroupAppRelation.hc", // 9
            "GroupAppRelation.aId", // 10
            "App.app_ca_name", // 11
            "App.app_ca_sort", // 12
            "App.sInAbout", // 13
    };

    private Context context;

    private String groupId;

    private String userId;

    /**
     * When non-empty, this limits rows to relations whose dm equals it. When empty, no
     * display-mode filter is applied.
     */
    private String dm;

    public GroupAppCursorLoader(Context context, String groupId, String dm, String userId) {
        super(context);
        this.context = context;
        this.groupId = groupId;
        this.userId = userId;
        this.dm = dm;
        setUpdateThrottle(200);
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        ContentResolver cr = getContext().getContentResolver();
        cr.registerContentObserver(GarUris.garUri, true, observer);
        cr.registerContentObserver(AppUris.contentUri, true, observer);
        return observer;
    }

    @Override
    public ArrayList<GroupApp> loadInBackground() {
        String selection = null;

        String [] selectionArgs;
        // The two selections differ only in the dm clause. The argument arrays must follow
        // placeholder order: groupId, dm, userId, or groupId, userId.
        if (!StringUtil.isEmpty(dm)) {
        	selectionArgs = new String[] {groupId, dm,userId};
        	// The explicit "hc IS NULL" branch is needed because NOT LIKE on a NULL value is not
        	// true in SQL, so rows without hc would otherwise be dropped. Rows whose hc contains
        	// client, android or all are excluded, as are rows where either the relation or the
        	// app has status 'd'.
        	selection = "GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.dm=? AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?";
        }else {
            selectionArgs = new String[] {groupId,userId};
            selection = "GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?";
        }
        Cursor cursor = null;
        ArrayList<GroupApp> list = new ArrayList<GroupApp>();
        try {
            cursor = context.getContentResolver().query(GarUris.garAppUri, PROJECTION, selection, selectionArgs,null);
            // When the count is not positive, the list stays empty and no rows are read.
            boolean hasData = ContentQueries.count(cursor) > 0;
            if (hasData) {
                list = new ArrayList<GroupApp>();
                while (cursor.moveToNext()) {
                    GroupApp a = new GroupApp();
                    list.add(a);
                    a.setType(cursor.getString(0));
                    String name = cursor.getString(1);
                    // Falls back to the relation's own name when the joined app name is empty.
                    if (StringUtil.isEmpty(name)) {
                        name = cursor.getString(2);
                    }
                    a.setName(name);
                    a.setDisplayMode(cursor.getInt(3));
                    a.setNewIconNormal(cursor.getString(4));
                    a.setNewIconPressed(cursor.getString(5));
                    a.setMsgIconNormal(cursor.getString(6));
                    a.setMsgIconPressed(cursor.getString(7));
                    a.setUrl(cursor.getString(8));
                    a.setHideClient(cursor.getString(9));
                    // 应用Id
                    a.setRelationId(cursor.getString(10));

                    //应用分类
                    a.setAppCategoryName(cursor.getString(11));
                    a.setAppCategorySort(cursor.getInt(12));
                }
            }
        } finally {
            // Runs even if reading a column throws, so the cursor is never left open.
            ContentQueries.closeQuietly(cursor);
        }

        //按照应用分组
        if(Utility.isNotEmpty(list)){
            ListGrouper<String,GroupApp> grouper = new ListGrouper<String,GroupApp>();
            grouper.setItems(list);
            grouper.setKeyExtractor(new ListGrouper.KeyExtractor<String, GroupApp>() {
                @Override
                public String extractKey(GroupApp item) {
                    return item.getAppCategoryName();
                }
            });
            grouper.setGroupFiller(new ListGrouper.GroupFiller<String, GroupApp>() {
                @Override
                public void fill(String key, List<GroupApp> items, List<GroupApp> output) {
                    // The header is added before its items so that they follow it directly. It
                    // carries the category name and, when the group has items, the sort value of
                    // the first item.
                    GroupApp appName = new GroupApp();
                    appName.setAppCategoryName(key);
                    appName.itemType = 1;
                    output.add(appName);
                    output.addAll(items);

                    if (Utility.isNotEmpty(items)){
                        GroupApp appSortId = items.get(0);
                        appName.setAppCategorySort(appSortId.getAppCategorySort());
                        for(GroupApp apps : items){
                            apps.itemType = 0;
                        }
                    }
                }
            });

            List<GroupApp> result = grouper.group();
            // Collections.sort is stable, so entries with equal sort values keep the
            // header-then-items order produced by the grouper. For example, category A with sort 2
            // and category B with sort 1 end up as B header, B apps, A header, A apps.
            Collections.sort(result, new Comparator<GroupApp>() {
                @Override
                public int compare(GroupApp o1, GroupApp o2) {
                    if (o1.getAppCategorySort() != null && o2.getAppCategorySort() != null){
                        return o1.getAppCategorySort().compareTo(o2.getAppCategorySort());
                    }else{
                        return 1;
                    }
                }
            });

            // The grouped and sorted entries replace the contents of the same list instance that
            // is returned.
            list.clear();
            list.addAll(result);
        }
        return list;
    }

}
