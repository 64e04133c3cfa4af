/*
 * Sends group, school, member and app requests to GroupServer, and keeps the local class-tree
 * content provider and a response cache in step with the answers. Request methods that call
 * engine.enqueue pass a Request and this manager as a listener. The Request carries a request id
 * and a data object, such as a userId string, GroupQueryData, GroupRequestParams, ExitGroupData or
 * OperatorInfo. onResponse later sees the same Request and switches on its id. Depending on the
 * id, the answer is written to the provider through saveGroupResp, stored through
 * Utility.saveContentToCache under a buildGroupFileKey key, or announced by a local broadcast.
 * saveGroupResp turns groups, relations, app relations, apps and metadata into one
 * ContentProviderOperation batch. The static query helpers read the same tables back for screens,
 * choosing display names by language. Each request method and its onResponse branch must agree on
 * the type of the data object, because the branch casts it without a check.
 */
package cn.soldalix.groups.logic;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.api.GroupServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.Models;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.model.LocalizedText;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.AppInfos;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GraduateList;
import cn.soldalix.groups.logic.transport.data.GroupAppRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupApplyResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupListData;
import cn.soldalix.groups.logic.transport.data.GroupMessagesResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationList;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.OperatorInfo;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.data.SchoolInfo;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.data.SeatTableData;
import cn.soldalix.groups.logic.transport.data.GroupStatsResp;
import cn.soldalix.groups.logic.transport.data.UserListResp;
import cn.soldalix.groups.logic.transport.data.UserNicknameRequest;
import cn.soldalix.groups.logic.transport.data.UserNicknameResp;
import cn.soldalix.groups.logic.transport.data.UserRelationRequest;
import cn.soldalix.groups.logic.transport.data.UserStatResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

public class GroupManager extends BaseManager implements Response.ResponseListener {

    /**
     * Static, so it is shared by every GroupManager instance. It is held around the save in the
     * 256/279 branch and through the whole save-and-timestamp step of the group-list branch of
     * onResponse, so those writes never overlap.
     */
    private static final ReentrantLock groupLock;

    /**
     * Static lock held while the 271/273 branch of onResponse writes a memo name into the
     * person-memo table and the wuName column together.
     */
    private static final ReentrantLock personMemoLock;

    static {
        groupLock = new ReentrantLock();
        personMemoLock = new ReentrantLock();
    }

    /**
     * Proxy built by BaseManager.createServer for GroupServer; every request method builds its
     * Retrofit Call from it before queueing it on engine.
     */
    private GroupServer server;

    public GroupManager(Context context) {
        super(context);
        server = createServer(GroupServer.class);
    }

    /**
     * Finds the number of the type "5" group that shares a parent with the group whose number is
     * given, both limited to the same userId. The subquery resolves the parent id, and the outer
     * query picks the sibling of that type.
     */
    public static String queryGroupNumber(Context context, String number, String userId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ClassTreeContract.GUris.gUri, new String[]{"number"},
                    "pId=(SELECT pId FROM MGroup WHERE number=? AND userId=?) AND type=? AND userId=?",
                    new String[]{number, userId, "5", userId}, null);
            // Only the first row's number is read, so if several type "5" siblings exist, the
            // cursor order decides which one is returned. The cursor is closed in finally on every
            // path.
            return ContentQueries.readFirstString(c);
        } finally {
            ContentQueries.closeQuietly(c);
        }
    }

    /**
     * The number column is filled from getGroupId (see fillGroupValues), while getId is the
     * numeric id stored as gId. This returns the former, despite the method's name.
     */
    public static String groupNumberOf(GroupInfo info) {
        return info.getGroupId();
    }

    /**
     * Builds the cache key used by the onResponse cache branches. Each non-empty part is appended
     * with its prefix and no separator, e.g. ("7", "abc", "42", null) gives
     * "group_file_u_7t_abcg_42". With all parts empty the key is just "group_file_".
     */
    public static String buildGroupFileKey(String userId, String schoolId, String groupId, String me) {
        StringBuilder sb = new StringBuilder();
        sb.append("group_file_");
        // Every segment is optional, so callers that pass the request's name in the schoolId slot
        // (most onResponse branches) get a "t_" segment carrying that name.
        if (!StringUtils.isEmpty(userId)) {
            sb.append("u_");
            sb.append(userId);
        }
        if (!StringUtils.isEmpty(schoolId)) {
            sb.append("t_");
            sb.append(schoolId);
        }
        if (!StringUtils.isEmpty(groupId)) {
            sb.append("g_");
            sb.append(groupId);
        }
        if (!StringUtils.isEmpty(me)) {
            sb.append("p_");
            sb.append(me);
        }
        return sb.toString();
    }

    /**
     * 获取群或者班级的应用列表
     *
     * @param context 上下文
     * @param groupId 群或者班级Id
     * @param dm      显示模式
     * @param userId  用户Id
     * @return 群或者班级的应用列表
     */
    public static ArrayList<ContentQueries.GroupApp> queryGroupAppList(Context context,
                                                                       String groupId, String dm, String userId) {
        // With a display mode, only relations in exactly that mode are listed. Without one, every
        // mode except "2" is listed, by binding "2" to dm!=?. Both forms also drop relations and
        // apps with status "d" and keep only rows of this user.
        String[] selectionArgs;
        String selection;
        if (!StringUtils.isEmpty(dm)) {
            selectionArgs = new String[]{groupId, dm, userId};
            // Rows whose hc mentions client, android or all are left out. The explicit "OR hc IS
            // NULL" is needed because NOT LIKE on NULL is not true in SQL, so a null hc would
            // otherwise be excluded too.
            selection = "GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.dm=? AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?";
        } else {
            selectionArgs = new String[]{groupId, "2", userId};
            selection = "GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.dm!=? AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?";
        }
        // The read loop uses these column positions by index, e.g. 10 is App.json for the English
        // name, 17 is App.sInAbout and 18 the relation count. Reordering the array would silently
        // shift every field.
        final String[] projection = {"GroupAppRelation.type", "App.name", "GroupAppRelation.name", "GroupAppRelation.dm", "App.logo",
                "App.npIc", "App.mnIc", "App.mpIc", "App.url", "GroupAppRelation.hc", "App.json", "App.rUrl",
                "App.qUrl", "GroupAppRelation.iAd", "App.info", "App.app_ca_name", "App.app_ca_sort", "App.sInAbout",
                "GroupAppRelation.count"};
        ArrayList<ContentQueries.GroupApp> result = null;
        Cursor cursor = null;
        try {
            // Sorted by the app's category sort first, then by the relation's own sort ascending,
            // so apps of one category stay together in the list.
            cursor = context.getContentResolver().query(ClassTreeContract.GarUris.garAppUri,
                    projection, selection, selectionArgs,
                    "App.app_ca_sort , GroupAppRelation.sort ASC");
            // An empty result gives null rather than an empty list; getApps passes that null on to
            // its callers.
            if (ContentQueries.count(cursor) > 0) {
                // The language is read once per query rather than once per row.
                String lang = MGApp.getInstance().getLanguage();
                result = new ArrayList<ContentQueries.GroupApp>();
                while (cursor.moveToNext()) {
                    ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
                    result.add(groupApp);
                    groupApp.setType(cursor.getString(0));
                    String name = null;
                    // For a language starting with "en", the name is taken from App.json through
                    // LocalizedText.parse. An empty json or a parse that returns null leaves name
                    // null, and the fallback chain below applies.
                    if ((lang != null) && lang.startsWith("en")) {
                        String v = cursor.getString(10);
                        if (!StringUtils.isEmpty(v)) {
                            LocalizedText lt = LocalizedText.parse(v);
                            if (lt != null) {
                                name = lt.getEnglishName();
                            }
                        }
                    }
                    // Fallback order is English name, then App.name, then the relation's own name,
                    // so a relation whose app row has no name still gets a label.
                    if (StringUtils.isEmpty(name)) {
                        name = cursor.getString(1);
                        if (StringUtils.isEmpty(name)) {
                            name = cursor.getString(2);
                        }
                    }

                    groupApp.setName(name);
                    groupApp.setDisplayMode(cursor.getInt(3));
                    groupApp.setNewIconNormal(cursor.getString(4));
                    groupApp.setNewIconPressed(cursor.getString(5));
                    groupApp.setMsgIconNormal(cursor.getString(6));
                    groupApp.setMsgIconPressed(cursor.getString(7));
                    groupApp.setUrl(cursor.getString(8));
                    groupApp.setHideClient(cursor.getString(9));
                    // setReportUrl takes App.rUrl (index 11) and setNoOp takes App.qUrl (index
                    // 12). Index 16 (App.app_ca_sort) is used only in the ORDER BY clause and is
                    // never read back.
                    groupApp.setReportUrl(cursor.getString(11));
                    groupApp.setNoOp(cursor.getString(12));
                    // The relation's iAd column, written by fillGroupAppValues from the server's
                    // isAdmin flag (-888 when the server sent none).
                    groupApp.setIsAdmin(cursor.getInt(13));
                    groupApp.setInfo(cursor.getString(14));
                    groupApp.setAppCategoryName(cursor.getString(15));
                    // 开放应用显示
                    groupApp.isShowInAbout = cursor.getString(17);
                    // The relation's count column, stored by fillGroupAppValues (-888 when the
                    // server sent none).
                    groupApp.count = cursor.getInt(18);
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * The group's apps of a display mode (see queryGroupAppList) as the entries the message search
     * screens read. Null when the group has none.
     */
    public static ArrayList<Models.AppEntry> getApps(Context context, String groupId, String dm, String userId) {
        // Returns null when queryGroupAppList found no rows. Otherwise each GroupApp is mapped one
        // to one, keeping the query's category-then-sort order.
        ArrayList<ContentQueries.GroupApp> apps = queryGroupAppList(context, groupId, dm, userId);
        if (apps == null) {
            return null;
        }
        // Sized to the source list so that no growth is needed while mapping.
        ArrayList<Models.AppEntry> entries = new ArrayList<Models.AppEntry>(apps.size());
        for (ContentQueries.GroupApp app : apps) {
            entries.add(toAppEntry(app));
        }
        return entries;
    }

    /**
     * The group's app of that type (see queryGroupAppDetail) as a search-screen entry, or null.
     */
    public static Models.AppEntry getApp(Context context, String groupId, String appType, String userId) {
        // Takes the same route as queryGroupAppDetail, including its fallback to the plain App
        // table. For a fallback hit, the entry has a name but no type, because that path does not
        // set one.
        ContentQueries.GroupApp app = queryGroupAppDetail(context, groupId, appType, userId);
        return app == null ? null : toAppEntry(app);
    }

    /**
     * Copies only type, name, category and the admin flag; icons, URLs and display mode are not
     * carried into the search entry.
     */
    private static Models.AppEntry toAppEntry(ContentQueries.GroupApp app) {
        Models.AppEntry entry = new Models.AppEntry();
        entry.setType(app.getType());
        entry.setName(app.getName());
        entry.setCategory(app.getCategory());
        // The relation's admin flag (iAd) is the user's role in the app.
        entry.setRole(app.getIsAdmin());
        return entry;
    }

    /**
     * 获取群或者班级的应用（通过应用类型）
     *
     * @param context 上下文
     * @param groupId 群或者班级
     * @param userId  用户Id
     * @param type    应用类型
     * @return 群或者班级的应用（通过应用类型）
     */
    public static ArrayList<ContentQueries.GroupApp> queryGroupAppsByTypes(Context context,
                                                                           String groupId, String userId, String[] type) {
        // A null type array returns null before any query is run.
        if ((type == null) || (type.length < 0)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Same filters as queryGroupAppList except that no display mode is selected: the hc
        // exclusions, the "d" status checks on both tables and the userId match.
        sb.append("GroupAppRelation.gId=? AND ((hc NOT LIKE '%client%' AND hc NOT LIKE '%android%' AND hc NOT LIKE '%all%') OR hc IS NULL) AND GroupAppRelation.status NOT IN ('d') AND App.status NOT IN ('d') AND GroupAppRelation.userId=?");

        final int len = type.length;
        sb.append(" AND GroupAppRelation.type");
        // The relation type column gets an IN clause sized by len, so its placeholders line up
        // with the types copied into args from index 2.
        ContentQueries.appendInClause(len, sb);

        final String[] projection = {"GroupAppRelation.type", "App.name", "GroupAppRelation.name", "GroupAppRelation.dm",
                "App.logo", "App.npIc", "App.mnIc", "App.mpIc", "App.url", "GroupAppRelation.hc", "App.json"};

        // The bind order mirrors the selection: gId, then userId, then the types. For example,
        // group "42", user "7" and types {"a","b"} give args ["42","7","a","b"].
        String[] args = new String[len + 2];
        args[0] = groupId;
        args[1] = userId;
        System.arraycopy(type, 0, args, 2, len);

        Cursor cursor = null;
        ArrayList<ContentQueries.GroupApp> result;
        try {
            // Ordered by the relation sort only, unlike queryGroupAppList, which sorts by category
            // first.
            cursor = context.getContentResolver().query(ClassTreeContract.GarUris.garAppUri,
                    projection, sb.toString(), args, "GroupAppRelation.sort ASC");

            // Null when there are no rows. Fewer columns are read than in queryGroupAppList: there
            // is no report URL, query URL, admin flag, info, category or count here.
            if (ContentQueries.count(cursor) > 0) {
                result = new ArrayList<ContentQueries.GroupApp>();
                String lang = MGApp.getInstance().getLanguage();
                while (cursor.moveToNext()) {
                    ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
                    result.add(groupApp);
                    groupApp.setType(cursor.getString(0));
                    String name = null;
                    if ((lang != null) && lang.startsWith("en")) {
                        String v = cursor.getString(10);
                        if (!StringUtils.isEmpty(v)) {
                            LocalizedText lt = LocalizedText.parse(v);
                            if (lt != null) {
                                name = lt.getEnglishName();
                            }
                        }
                    }
                    if (StringUtils.isEmpty(name)) {
                        name = cursor.getString(1);
                        if (StringUtils.isEmpty(name)) {
                            name = cursor.getString(2);
                        }
                    }
                    groupApp.setName(name);
                    groupApp.setDisplayMode(cursor.getInt(3));
                    groupApp.setNewIconNormal(cursor.getString(4));
                    groupApp.setNewIconPressed(cursor.getString(5));
                    groupApp.setMsgIconNormal(cursor.getString(6));
                    groupApp.setMsgIconPressed(cursor.getString(7));
                    groupApp.setUrl(cursor.getString(8));
                    groupApp.setHideClient(cursor.getString(9));
                }
            } else {
                result = null;
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * 获取 CRM 分类下的应用
     *
     * @param context 上下文
     * @param userId  用户Id
     * @return CRM 应用
     */
    public static List<ContentQueries.GroupApp> queryCrmApps(Context context, String userId) {
        // Lists the user's App rows that have a parent id, belong to the 'CRM' category and are
        // not status "d", ordered by App.sort. Names are taken as stored, with no English lookup.
        final String[] projection = {"App.type", "App.name", "App.logo", "App.npIc", "App.mnIc", "App.mpIc", "App.sort",
                "App.app_ca_name"};
        // The cursor is opened outside the try blocks, so each exit path below closes it
        // explicitly.
        Cursor cursor = context.getContentResolver().query(ClassTreeContract.AppUris.contentUri, projection,
                "App.pId NOT NULL  AND App.app_ca_name = 'CRM'  AND App.status NOT IN ('d') AND App.userId=?",
                new String[]{userId}, "App.sort ASC");

        List<ContentQueries.GroupApp> result = null;
        try {
            // No rows gives null. Any exception while counting also closes the cursor and returns
            // null.
            if (ContentQueries.count(cursor) <= 0) {
                ContentQueries.closeQuietly(cursor);
                return result;
            }
            result = new ArrayList<ContentQueries.GroupApp>();
        } catch (Exception e) {
            ContentQueries.closeQuietly(cursor);
            return result;
        }
        try {
            // An exception while reading rows is swallowed, so the caller gets the rows read up to
            // that point.
            while (cursor.moveToNext()) {
                ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
                result.add(groupApp);
                groupApp.setType(cursor.getString(0));
                groupApp.setName(cursor.getString(1));
                groupApp.setNewIconNormal(cursor.getString(2));
                groupApp.setNewIconPressed(cursor.getString(3));
                groupApp.setMsgIconNormal(cursor.getString(4));
                groupApp.setMsgIconPressed(cursor.getString(5));
                groupApp.setSort(cursor.getInt(6));
                groupApp.setAppCategoryName(cursor.getString(7));
            }
        } catch (Exception e) {
            // 读取出错时返回已读取的部分
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this process through
     * registerReceiver2 are affected.
     */
    public static void unregisterReceiver2(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Receivers registered here only see intents sent through LocalBroadcastManager, such as those
     * from sendBroadcast2 and the ADD_GROUP, JOIN_GROUP and EXIT_GROUP broadcasts in onResponse.
     */
    public static void registerReceiver2(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Used by onResponse for ADD_GROUP, JOIN_GROUP and EXIT_GROUP. Delivery stays inside the app
     * process.
     */
    public static void sendBroadcast2(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Appends group operations to the caller's list without running them; saveGroupResp applies
     * the whole batch later. A status of "d" becomes a delete by gId and userId. When delta is
     * set, existing gIds are looked up so present groups become updates and the rest inserts.
     * Inserts also record state in the ds column. A metaType of ":all" also clears the metadata
     * rows whose ex is the group's number.
     */
    private static void buildGroupOps(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                                      String userId, List<GroupInfo> groups, ContentValues values, boolean delta,
                                      int state, String metaType, String parentId) {
        if ((groups == null) || groups.isEmpty()) {
            return;
        }

        int version = groups.size();

        ArrayList<String> groupIds = null;
        // The existence lookup runs only for a delta save without parentId. With a parentId,
        // saveGroupResp has already queued a delete of all of that parent's children, so inserting
        // every group is consistent. On a first save the tables were wiped, so inserting is right
        // as well.
        if (delta && StringUtils.isEmpty(parentId)) {
            ArrayList<String> nonEmptyGroupIds = new ArrayList<String>();
            Iterator<GroupInfo> iterator = groups.iterator();
            while (iterator.hasNext()) {
                GroupInfo group = iterator.next();
                if (group == null) {
                    continue;
                }
                Long id = group.getId();
                // Only live ids (1 or more, status not "d") are looked up, each once. For example,
                // ids [5, 5, 7 with status "d"] query just "5".
                if ((id != null) && (id >= 1L) && !"d".equals(group.getStatus())) {
                    String value = String.valueOf(id);
                    if (!nonEmptyGroupIds.contains(value)) {
                        nonEmptyGroupIds.add(value);
                    }
                }
            }

            if (!nonEmptyGroupIds.isEmpty()) {
                // getGIdsByUser returns which of these ids are already stored for the user. If it
                // returns null, every group below takes the insert path.
                groupIds = ContentQueries.GroupInfo2.getGIdsByUser(context, uri,
                        nonEmptyGroupIds.toArray(new String[nonEmptyGroupIds.size()]), userId);

                nonEmptyGroupIds.clear();
            }
        }

        // One GroupInfo2 is reused for every group. fillGroupValues overwrites each field it maps,
        // including status, so none of those fields carries over from the previous group.
        ContentQueries.GroupInfo2 groupEntry = new ContentQueries.GroupInfo2();
        groupEntry.setUserId(userId);

        for (GroupInfo groupInfo : groups) {
            if (groupInfo == null) {
                continue;
            }

            Long groupId = groupInfo.getId();
            // Groups without an id, or with an id below 1, produce no operation at all, not even a
            // delete.
            if ((groupId == null) || (groupId < 1L)) {
                continue;
            }

            String groupIdStr = String.valueOf(groupId);

            if ("d".equals(groupInfo.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("gId=? AND userId=?", new String[]{groupIdStr, userId}).build());
                // Groups of type "8" also have rows keyed by their number in the mGno table; those
                // rows are removed together with the group.
                if ("8".equals(groupInfo.getType())) {
                    operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MUris.mGnoUri)
                            .withSelection("gNo=? AND userId=?", new String[]{groupInfo.getGroupId(), userId}).build());
                }
                // Dropping the id means a later entry with the same id in this list is inserted
                // again rather than updated, which matches the delete queued just before it.
                if (groupIds != null) {
                    groupIds.remove(groupIdStr);
                }
                // 调试分析使用的日志输出
                FileLogger.info("GroupEvent", String.format("delete g id: %s", groupIdStr));
                continue;
            }

            // Example: if the lookup returned ["5"], group 5 becomes an update by gId and userId,
            // and group 6 becomes an insert.
            boolean update = ((groupIds != null) && groupIds.contains(groupIdStr));

            // 填充值
            fillGroupValues(context, groupInfo, groupEntry);

            // The shared ContentValues is cleared before each fill. It is created here only when
            // the caller passed null; the caller's own reference is not changed.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) { // 更新
                groupEntry.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection("gId=? AND userId=?", new String[]{groupIdStr, userId}).build());
            } else { // 插入
                // A new row with no status from the server gets "1". Updates write status exactly
                // as sent.
                if (groupEntry.getStatus() == null) {
                    groupEntry.setStatus("1");
                }
                groupEntry.fillValues(values);
                // ds is written only on insert, so an update keeps the row's original ds. ds is
                // the column that saveGroupResp's full-sync wipe selects on.
                values.put("ds", Integer.valueOf(state));
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                // Recording the inserted id turns a duplicate later in the same list into an
                // update, so one batch never inserts the same gId twice. For ids [9, 9], the first
                // is an insert and the second an update.
                if (groupIds == null) {
                    groupIds = new ArrayList<String>();
                }
                groupIds.add(groupIdStr);
            }

            // With ":all", the group's metadata (rows whose ex equals its number) is deleted after
            // the group operation. Metadata inserts that saveGroupResp queues later in the batch
            // then refill it.
            if (":all".equals(metaType)) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MdUris.contentUri)
                        .withSelection("ex=? AND userId=?", new String[]{groupInfo.getGroupId(), userId}).build());
            }
        }

        if (groupIds != null) {
            groupIds.clear();
        }
    }

    /**
     * Copies one server AppInfo into the reused AppEntry. The modify time is parsed as GMT into
     * epoch millis, with -888 when it is empty or unparsable. Missing sort and isForward values
     * are stored as -888. Icons are mapped as follows: npIc gets the card-show press logo, mnIc
     * the center logo and mpIc the press logo.
     */
    private static void fillAppValues(Context context, AppInfo appInfo, ContentQueries.AppEntry appEntry) {
        appEntry.setAppId(String.valueOf(appInfo.getId()));
        appEntry.setType(appInfo.getType());
        appEntry.setName(appInfo.getName());
        appEntry.setStatus(appInfo.getStatus());
        String time1 = appInfo.getModifyTime();
        Date date;
        if (!StringUtils.isEmpty(time1) && ((date = TimeFormatUtil.parseGmtTime(context, time1)) != null)) {
            appEntry.setLt(date.getTime());
        } else {
            appEntry.setLt(-888L);
        }

        Integer sort = appInfo.getSort();
        appEntry.setSort((sort != null) ? sort.intValue() : -888);
        appEntry.setLogo(appInfo.getLogo());
        appEntry.setNpIc(appInfo.getCardShowPressLogo());
        appEntry.setMnIc(appInfo.getCenterLogo());
        appEntry.setMpIc(appInfo.getPressLogo());
        appEntry.setUrl(appInfo.getUrl());
        Integer isF = appInfo.getIsForward();
        appEntry.setIsF((isF != null) ? isF.intValue() : -888);
        // A null parent id is stored as null rather than "null". queryCrmApps lists only rows
        // whose pId is not null.
        appEntry.setPId((appInfo.getParentId() != null) ? String.valueOf(appInfo.getParentId()) : null);
        appEntry.setDesc(appInfo.getDescription());
        appEntry.setJson(appInfo.getAppJson());
        appEntry.setInfo(appInfo.getInfo());
        appEntry.setTitle(appInfo.getTitle());
        appEntry.setQUrl(appInfo.getQueryUrl());
        appEntry.setRUrl(appInfo.getReportUrl());
        appEntry.setAppCaName(appInfo.getAppCategoryName());
        appEntry.setAppCaSort(appInfo.getAppcategorysort());
        // 设置是否显示在应用中心
        appEntry.sInAbout = appInfo.isShowInAbout;
    }

    /**
     * Copies one GroupInfo into the reused GroupInfo2. The server's numeric id becomes gId, the
     * key used by the selections in buildGroupOps, and getGroupId becomes number. Every nullable
     * Integer flag maps to -888 when absent.
     */
    private static void fillGroupValues(Context context, GroupInfo groupInfo,
                                        ContentQueries.GroupInfo2 groupEntry) {
        groupEntry.setGroupId(String.valueOf(groupInfo.getId()));
        groupEntry.setNumber(groupInfo.getGroupId());
        groupEntry.setName(groupInfo.getName());
        groupEntry.setPinyin(groupInfo.getPinyin());
        groupEntry.setType(groupInfo.getType());
        groupEntry.setOType(groupInfo.getOrgType());
        groupEntry.setStatus(groupInfo.getStatus());
        groupEntry.setDesc(groupInfo.getDescription());
        groupEntry.setCampus(groupInfo.getCampus());
        groupEntry.setYear(groupInfo.getYear());
        groupEntry.setSN(groupInfo.getSn());

        Integer value = groupInfo.getSort();
        // A missing sort or count is stored as -888, not 0.
        groupEntry.setSort((value != null) ? value.intValue() : -888);

        value = groupInfo.getCount();
        groupEntry.setCount((value != null) ? value.intValue() : -888);
        groupEntry.setCTime(groupInfo.getCreateTime());
        groupEntry.setLTime(groupInfo.getModifyTime());
        groupEntry.setLogo(groupInfo.getLogo());
        groupEntry.setTitle(groupInfo.getTitle());
        Long parentId1 = groupInfo.getParentId();
        groupEntry.setPId((parentId1 != null) ? String.valueOf(parentId1) : null);
        groupEntry.setEx(groupInfo.getEx());
        groupEntry.setIdentify(groupInfo.getIdentify());
        // The time field is parsed as GMT into millis. An empty string or a failed parse leaves
        // -888.
        String time1 = groupInfo.getTime();
        long time = -888L;
        if (!StringUtils.isEmpty(time1)) {
            Date date = TimeFormatUtil.parseGmtTime(context, time1);
            if (date != null) {
                time = date.getTime();
            }
        }
        groupEntry.setTime(time);
        value = groupInfo.getIsOpen();
        groupEntry.setIsOpen((value != null) ? value.intValue() : -888);
        groupEntry.setQCode(groupInfo.getQrcode());
        groupEntry.setVType(groupInfo.getViewType());
        value = groupInfo.getIsTop();
        groupEntry.setIsTop((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsNew();
        groupEntry.setIsNew((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsChat();
        groupEntry.setIsChat((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsReview();
        groupEntry.setIsReview((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsInvite();
        groupEntry.setIsInvite((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsAddressList();
        groupEntry.setIsAddressList((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsAudit();
        groupEntry.setIsAudit((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsOver();
        groupEntry.setIsOver((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsMN();
        groupEntry.setIsMN((value != null) ? value.intValue() : -888);
        groupEntry.setNId((groupInfo.getNId() != null) ? String.valueOf(groupInfo.getNId()) : null);
        value = groupInfo.getElective();
        groupEntry.setElective((value != null) ? value.intValue() : -888);
        value = groupInfo.getIsStuNew();
        groupEntry.setIsStuNew((value != null) ? value.intValue() : -888);

        // isWithdraw and isShowApp are public fields on GroupInfo, read directly; both also fall
        // back to -888 when null.
        int showapp;
        Integer isWithdraw = groupInfo.isWithdraw;
        groupEntry.setIsWithdraw(isWithdraw != null ? isWithdraw.intValue() : -888);
        value = groupInfo.isShowApp;
        showapp = value == null ? -888 : value.intValue();
        groupEntry.setIsShowApp(showapp);
    }

    /**
     * Sends a change notification for gUri/<id> for each group in getGroups. Groups without an id
     * are skipped, and a null or empty list sends nothing. The single group and the chat groups
     * that saveGroupResp also saves are not notified here.
     */
    public static void notifyGroupChanges(Context context, GroupResp resp) {
        List<GroupInfo> groups = resp.getGroups();
        if (groups != null && !groups.isEmpty()) {
            ContentResolver contentResolver = context.getContentResolver();
            for (GroupInfo info : groups) {
                Long id = info.getId();
                if (id != null) {
                    contentResolver.notifyChange(ContentUris.withAppendedId(ClassTreeContract.GUris.gUri,
                            id.longValue()), null);
                }
            }
        }
    }

    /**
     * Works like buildGroupOps, but for the App table keyed by appId and userId: status "d"
     * deletes, ids already present are updated, and the rest are inserted. Unlike the group,
     * relation, app-relation and metadata builders, it writes no ds column. saveGroupResp's
     * full-sync delete of apps likewise selects on userId alone.
     */
    private static void buildAppOps(Context context, ArrayList<ContentProviderOperation> operations,
                                    String userId, List<AppInfo> applications,
                                    ContentValues values, boolean delta) {
        if ((applications == null) || applications.isEmpty()) {
            return;
        }

        int version = applications.size();

        ArrayList<String> appIds = null;
        // The lookup depends only on delta; there is no parentId case for apps.
        if (delta) {
            ArrayList<String> nonEmptyAppIds = new ArrayList<String>();
            for (AppInfo app : applications) {
                if (app == null) {
                    continue;
                }
                Long id = app.getId();
                if ((id != null) && (id >= 1L) && !"d".equals(app.getStatus())) {
                    String value = String.valueOf(id);
                    if (!nonEmptyAppIds.contains(value)) {
                        nonEmptyAppIds.add(value);
                    }
                }
            }

            if (!nonEmptyAppIds.isEmpty()) {
                // queryAppIds returns the subset of ids already stored. A null result sends every
                // app to the insert path.
                appIds = ContentQueries.AppEntry.queryAppIds(context,
                        nonEmptyAppIds.toArray(new String[nonEmptyAppIds.size()]), userId);

                nonEmptyAppIds.clear();
            }
        }

        ContentQueries.AppEntry appEntry = new ContentQueries.AppEntry();
        appEntry.setUserId(userId);

        for (AppInfo appInfo : applications) {
            if (appInfo == null) {
                continue;
            }

            Long dataId = appInfo.getId();
            if ((dataId == null) || (dataId < 1L)) {
                continue;
            }

            String dataIdStr = String.valueOf(dataId);

            // Removing the id from appIds means a later duplicate with the same id in this list is
            // inserted after the delete.
            if ("d".equals(appInfo.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.AppUris.contentUri)
                        .withSelection("appId=? AND userId=?", new String[]{dataIdStr, userId}).build());
                if (appIds != null) {
                    appIds.remove(dataIdStr);
                }

                // 调试分析使用的日志输出
                FileLogger.info("GroupEvent", String.format("delete a id: %s", dataIdStr));
                continue;
            }

            // Example: with appIds ["12"], app 12 is updated by appId and app 13 is inserted and
            // then added to appIds.
            boolean update = ((appIds != null) && appIds.contains(dataIdStr));

            // 填充值
            fillAppValues(context, appInfo, appEntry);

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) { // 更新
                appEntry.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.AppUris.contentUri)
                        .withValues(values)
                        .withSelection("appId=? AND userId=?", new String[]{dataIdStr, userId}).build());
                // An updated app skips the insert steps below, including the default status.
                continue;
            }
            // 插入
            if (appEntry.getStatus() == null) {
                // The default status "1" applies only to inserted rows.
                appEntry.setStatus("1");
            }
            appEntry.fillValues(values);
            operations.add(ContentProviderOperation.newInsert(ClassTreeContract.AppUris.contentUri)
                    .withValues(values).build());
            if (appIds == null) {
                appIds = new ArrayList<String>();
            }
            // Tracks inserted ids so that a repeated id in the same list becomes an update instead
            // of a second insert.
            appIds.add(dataIdStr);
        }

        if (appIds != null) {
            appIds.clear();
        }
    }

    /**
     * Builds operations for group–app relation rows in GarUris.garUri, keyed by aId and userId;
     * aId is the relation id set by fillGroupAppValues. saveGroupResp passes delta as !first &&
     * !ignoreUpdateGRA. After one group's relations are deleted for a forced refresh, every
     * relation here is therefore inserted. Inserts carry ds = state.
     */
    private static void buildGroupAppOps(Context context,
                                         ArrayList<ContentProviderOperation> operations,
                                         String userId, List<GroupAppRelationInfo> applications,
                                         ContentValues values, boolean delta, int state) {
        if ((applications == null) || applications.isEmpty()) {
            return;
        }

        int version = applications.size();

        ArrayList<String> appIds = null;
        if (delta) {
            ArrayList<String> nonEmptyAppIds = new ArrayList<String>();
            for (GroupAppRelationInfo app : applications) {
                if (app == null) {
                    continue;
                }
                Long id = app.getId();
                if ((id != null) && (id >= 1L) && !"d".equals(app.getStatus())) {
                    String value = String.valueOf(id);
                    if (!nonEmptyAppIds.contains(value)) {
                        nonEmptyAppIds.add(value);
                    }
                }
            }

            if (!nonEmptyAppIds.isEmpty()) {
                // getAppIds returns the relation ids already stored for the user. A null result
                // means every relation is inserted.
                appIds = ContentQueries.GroupApp.getAppIds(context,
                        nonEmptyAppIds.toArray(new String[nonEmptyAppIds.size()]), userId);

                nonEmptyAppIds.clear();
            }
        }

        ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
        groupApp.setUserId(userId);

        for (GroupAppRelationInfo gr : applications) {
            if (gr == null) {
                continue;
            }

            Long dataId = gr.getId();
            if ((dataId == null) || (dataId < 1L)) {
                continue;
            }

            String dataIdStr = String.valueOf(dataId);

            // Deletion is by relation id (aId), not by group, so only the named relation row goes.
            if ("d".equals(gr.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.GarUris.garUri)
                        .withSelection("aId=? AND userId=?", new String[]{dataIdStr, userId}).build());
                if (appIds != null) {
                    appIds.remove(dataIdStr);
                }

                // 调试分析使用的日志输出
                FileLogger.info("GroupEvent", String.format("delete gap id: %s", dataIdStr));
                continue;
            }

            boolean update = ((appIds != null) && appIds.contains(dataIdStr));
            // fillGroupAppValues refills the shared GroupApp, including status, before the
            // update-or-insert choice below uses it.
            fillGroupAppValues(gr, groupApp);

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) {
                groupApp.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.GarUris.garUri)
                        .withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{dataIdStr, userId}).build());
                continue;
            }
            if (groupApp.getStatus() == null) {
                groupApp.setStatus("1");
            }
            groupApp.fillValues(values);
            // As with groups, ds is only set on insert, so saveGroupResp's "ds=?" deletes match
            // the state the row was first saved with.
            values.put("ds", Integer.valueOf(state));
            operations.add(ContentProviderOperation.newInsert(ClassTreeContract.GarUris.garUri)
                    .withValues(values).build());
            if (appIds == null) {
                appIds = new ArrayList<String>();
            }
            appIds.add(dataIdStr);
        }

        if (appIds != null) {
            appIds.clear();
        }
    }

    /**
     * Builds metadata operations in MdUris, keyed by mId and userId, following the same lookup,
     * delete, update and insert pattern as the builders above. It is static and synchronized on
     * the class, like the saveGroupResp overloads. The nested call from buildGroupRelationOps
     * re-enters that monitor, which Java allows.
     */
    public static synchronized void buildMetaDataOps(Context context, ArrayList<ContentProviderOperation> operations,
                                                     String userId, List<MetaData> metaDatas, ContentValues values,
                                                     boolean delta, int state, String metaType) {
        if ((metaDatas == null) || metaDatas.isEmpty()) {
            return;
        }

        int version = metaDatas.size();

        ArrayList<String> ids = null;
        // Only a delta call looks up existing mIds. Otherwise every live entry is inserted.
        if (delta) {
            ArrayList<String> nonEmptyIds = new ArrayList<String>();
            for (MetaData metaData : metaDatas) {
                if (metaData == null) {
                    continue;
                }
                Long id = metaData.getId();
                if ((id != null) && (id >= 1L) && !"d".equals(metaData.getStatus())) {
                    String value = String.valueOf(id);
                    if (!nonEmptyIds.contains(value)) {
                        nonEmptyIds.add(value);
                    }
                }
            }

            if (!nonEmptyIds.isEmpty()) {
                // getMIds returns which of these ids already have rows for the user. If it returns
                // null, everything is inserted.
                ids = ContentQueries.MessageExt.getMIds(context,
                        nonEmptyIds.toArray(new String[nonEmptyIds.size()]), userId);

                nonEmptyIds.clear();
            }
        }

        ContentQueries.MessageExt messageExt = new ContentQueries.MessageExt();
        messageExt.setUserId(userId);

        for (MetaData metaData : metaDatas) {
            if (metaData == null) {
                continue;
            }

            Long dataId = metaData.getId();
            if ((dataId == null) || (dataId < 1L)) {
                continue;
            }

            String dataIdStr = String.valueOf(dataId);

            // Status "d" deletes by mId. The id is also dropped from ids, so a duplicate later in
            // the list is inserted afresh.
            if ("d".equals(metaData.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MdUris.contentUri)
                        .withSelection("mId=? AND userId=?", new String[]{dataIdStr, userId}).build());
                if (ids != null) {
                    ids.remove(dataIdStr);
                }
                // 调试分析使用的日志输出
                FileLogger.info("GroupEvent", String.format("delete m id: %s", dataIdStr));
                continue;
            }

            // Example: with ids ["30"], metadata 30 is updated and 31 is inserted, then 31 is
            // added to ids so that a second 31 would be an update.
            boolean update = ((ids != null) && ids.contains(dataIdStr));

            // 填充值
            fillMetaDataValues(messageExt, metaData);

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) { // 更新
                messageExt.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.MdUris.contentUri)
                        .withValues(values)
                        .withSelection("mId=? AND userId=?", new String[]{dataIdStr, userId}).build());
                continue;
            }
            // 插入
            if (messageExt.getStatus() == null) {
                messageExt.setStatus("1");
            }
            messageExt.fillValues(values);
            // ds marks which sync state wrote the row; saveGroupResp's first-save wipe deletes by
            // it.
            values.put("ds", Integer.valueOf(state));
            operations.add(ContentProviderOperation.newInsert(ClassTreeContract.MdUris.contentUri)
                    .withValues(values).build());
            if (ids == null) {
                ids = new ArrayList<String>();
            }
            ids.add(dataIdStr);
        }

        if (ids != null) {
            ids.clear();
        }
    }

    /**
     * Static and public, so it can be used outside this class too. The server id becomes mId, the
     * owner's user id becomes cId through String.valueOf, and metaType goes to mT, the column that
     * the forbid filters in saveGroupResp and the 302 branch match on. The extension goes to ex,
     * which the ":all" and ex/mT deletes match against a group number.
     */
    public static void fillMetaDataValues(ContentQueries.MessageExt messageExt, MetaData metaData) {
        messageExt.setMId(String.valueOf(metaData.getId()));
        messageExt.setCId(String.valueOf(metaData.getUserId()));
        messageExt.setKey(metaData.getKey());
        messageExt.setObj(metaData.getObj());
        messageExt.setMT(metaData.getMetaType());
        messageExt.setCTime(metaData.getCreateTime());
        messageExt.setLTime(metaData.getModifyTime());
        messageExt.setStatus(metaData.getStatus());
        messageExt.setEx(metaData.getExtension());
    }

    /**
     * Copies one server relation into the reused GroupApp. The relation id becomes the aId key and
     * gar.getGroupId becomes the group number. Icons are mapped as follows: the card-show logos
     * fill the "new" icons, and the plain and press logos fill the message icons.
     */
    private static void fillGroupAppValues(GroupAppRelationInfo gar, ContentQueries.GroupApp groupApp) {
        groupApp.setRelationId(String.valueOf(gar.getId()));
        groupApp.setGroupNumber(gar.getGroupId());
        groupApp.setType(gar.getType());
        groupApp.setName(gar.getName());
        groupApp.setStatus(gar.getStatus());
        Integer displayMode = gar.getDisplayMode();
        groupApp.setDisplayMode((displayMode != null) ? displayMode.intValue() : -888);
        groupApp.setCreateTime(gar.getCreateTime());
        groupApp.setLastModifyTime(gar.getModifyTime());
        Integer sort = gar.getSort();
        // A missing sort becomes 99999 rather than -888. The queries ordered by
        // GroupAppRelation.sort ASC therefore put unsorted relations after any relation with a
        // lower sort value.
        groupApp.setSort((sort != null) ? sort.intValue() : 99999);
        groupApp.setHideClient(gar.getHideClient());
        groupApp.setNewIconNormal(gar.getCardShowLogo());
        groupApp.setNewIconPressed(gar.getCardShowPressLogo());
        groupApp.setMsgIconNormal(gar.getLogo());
        groupApp.setMsgIconPressed(gar.getPressLogo());
        groupApp.setRecommend(gar.getRecommend());
        // Read back as GroupAppRelation.iAd by queryGroupAppList and turned into the entry role by
        // toAppEntry.
        groupApp.setIsAdmin(gar.getIsAdmin() != null ? gar.getIsAdmin().intValue() : -888);
        // count is a public field on both classes; -888 when the server sent none.
        Integer count = gar.count;
        groupApp.count = (count != null) ? count.intValue() : -888;
    }

    /**
     * Copies one member relation into the reused GroupMember: the record id becomes rId, the user
     * id the person id, and the group number gNo. The integer fields (age, sex, stay, health, work
     * hours, sync state, open account) become -888 when null, and the strings are copied as they
     * are.
     */
    private static void fillGroupRelationValues(GroupRelationInfo relationInfo, ContentQueries.GroupMember groupMember) {
        groupMember.setRecordId(String.valueOf(relationInfo.getId()));
        groupMember.setPersonId(relationInfo.getUserId());
        groupMember.setGroupNo(relationInfo.getGroupNumber());
        groupMember.setName(relationInfo.getName());
        groupMember.setAvatar(relationInfo.getAvatar());
        groupMember.setType(relationInfo.getType());
        groupMember.setStatus(relationInfo.getStatus());
        groupMember.setCreateTime(relationInfo.getCreateTime());
        groupMember.setLastTime(relationInfo.getLastTime());
        groupMember.setUserType(relationInfo.getUserType());
        groupMember.setBirth(relationInfo.getBirthDay());
        groupMember.setParentId(relationInfo.getParentId());
        groupMember.setMobile(relationInfo.getMobile());
        groupMember.setStudentNo(relationInfo.getStudentNo());
        groupMember.setJob(relationInfo.getJob());

        Integer value = relationInfo.getAge();
        groupMember.setAge((value != null) ? value.intValue() : -888);
        value = relationInfo.getSex();
        groupMember.setSex((value != null) ? value.intValue() : -888);
        value = relationInfo.getIsStay();
        groupMember.setIsStay((value != null) ? value.intValue() : -888);
        value = relationInfo.getHealthFlag();
        groupMember.setHealthFlag((value != null) ? value.intValue() : -888);
        value = relationInfo.getWorkHours();
        groupMember.setWorkHours((value != null) ? value.intValue() : -888);
        value = relationInfo.getSyncState();
        groupMember.setSyncState((value != null) ? value.intValue() : -888);

        groupMember.setIdCard(relationInfo.getIdcard());
        groupMember.setPinyin(relationInfo.getPinyin());
        groupMember.setCJson(relationInfo.getCommonJson());
        groupMember.setITeacher(relationInfo.getITeacher());

        groupMember.setUJson(relationInfo.getUserJson());
        groupMember.setQrcode(relationInfo.getQrcode());
        value = relationInfo.getOpenAccount();
        groupMember.setOpenAccount((value != null) ? value.intValue() : -888);
    }

    /**
     * Full form with metaType, ex and parentId left null, so there are no metadata-type deletes
     * and no child-group replacement.
     */
    public static synchronized boolean saveGroupResp(Context context, Uri uri, GroupResp groupResp,
                                                     String userId, boolean first, boolean ignoreUpdateGRA,
                                                     int state, String relationGroupId) {
        return saveGroupResp(context, uri, groupResp, userId,
                first, ignoreUpdateGRA, state, null, null, null, relationGroupId);
    }

    /**
     * Writes one server response into the provider with a single applyBatch. When first is set,
     * the user's rows with ds equal to state are wiped beforehand, and every record is inserted
     * without existence lookups. Otherwise records are merged by id. ignoreUpdateGRA with
     * relationGroupId replaces that group's app relations, and parentId replaces that parent's
     * child groups. Returns true when the batch fully succeeds, or at once when a non-first call
     * has nothing to save.
     */
    public static synchronized boolean saveGroupResp(Context context, Uri uri, GroupResp groupResp,
                                                     String userId, boolean first, boolean ignoreUpdateGRA,
                                                     int state, String metaType, String ex,
                                                     String parentId, String relationGroupId) {
        // gUri is the default group table. The 307 branch, the edu-manager case of 263 and the
        // 314/315/377/378 branches pass ogUri instead.
        if (uri == null) {
            uri = ClassTreeContract.GUris.gUri;
        }

        GroupInfo groupInfo = groupResp.getGroup();
        List<GroupInfo> groups = groupResp.getGroups();
        // The single group, then the chat groups, are appended to the getGroups list (or to a new
        // list), so buildGroupOps handles them all in one pass.
        if (groupInfo != null) {
            if (groups == null) {
                groups = new ArrayList<GroupInfo>();
            }
            groups.add(groupInfo);
        }

        List<GroupInfo> chatGroups = groupResp.getChatGroups();
        if ((chatGroups != null) && !chatGroups.isEmpty()) {
            if (groups == null) {
                groups = new ArrayList<GroupInfo>();
            }
            groups.addAll(chatGroups);
        }

        List<GroupRelationInfo> relations = groupResp.getRelations();
        GroupRelationInfo relationInfo = groupResp.getRelation();
        if (relationInfo != null) {
            // A null or empty relation list is replaced by a new list before the single relation
            // is added.
            if ((relations == null) || relations.isEmpty()) {
                relations = new ArrayList<GroupRelationInfo>();
            }
            relations.add(relationInfo);
        }
        List<GroupAppRelationInfo> applications = groupResp.getAppRelations();
        List<AppInfo> appInfos = groupResp.getApps();
        List<MetaData> metaDatas = groupResp.getMetaDatas();
        // With nothing to save, a merge returns true at once. A first save continues, so its wipe
        // still runs. For example, a full sync returning no data empties the user's group,
        // relation and metadata rows of that state.
        if (((groups == null) || groups.isEmpty())
                && ((relations == null) || relations.isEmpty()) && ((applications == null) || applications.isEmpty())
                && ((metaDatas == null) || metaDatas.isEmpty())
                && ((appInfos == null) || appInfos.isEmpty())) {
            FileLogger.info("GroupManager", "saveGroupInfos all data is Null.");
            if (!first) {
                return true;
            }
        }

        SystemClock.uptimeMillis();

        // One ContentValues is shared by all the builders; each one clears it before filling.
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // The full-sync wipes are queued before any insert in the list and are limited to this
        // user and ds=state, so rows saved with another state remain.
        if (first) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("userId=? AND ds=?", new String[]{userId, String.valueOf(state)}).build());
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.GrUris.contentUri)
                    .withSelection("userId=? AND ds=?", new String[]{userId, String.valueOf(state)}).build());
            // Metadata of types m_is_forbid_im and m_is_forbid_setting is kept by a full sync; the
            // 302 branch of onResponse replaces those rows on its own.
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MdUris.contentUri)
                    .withSelection("userId=? AND ds=? AND mT NOT IN (?,?)",
                            new String[]{userId, String.valueOf(state), "m_is_forbid_im", "m_is_forbid_setting"}).build());
            // Only a state-0 full sync clears the App table, and it clears every app row of the
            // user, since app rows have no ds.
            if (state == 0) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.AppUris.contentUri)
                        .withSelection("userId=?", new String[]{userId}).build());
            }
        }

        // For a forced refresh of one group's app relations, such as the 320 branch with
        // forceClear, that group's relation rows with this ds are deleted. buildGroupAppOps then
        // receives delta false and inserts every relation.
        if (ignoreUpdateGRA && !StringUtils.isEmpty(relationGroupId)) {
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.GarUris.garUri)
                    .withSelection("userId=? AND ds=? AND gId=?",
                            new String[]{userId, String.valueOf(state), relationGroupId}).build());
        }

        // A merge for a parentId deletes all of that parent's child groups first. buildGroupOps
        // then inserts the returned children, so children the server no longer lists disappear.
        if (!first && !StringUtils.isEmpty(parentId)) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("pId=? AND userId=?", new String[]{parentId, userId}).build());
        }

        // delta is !first: after a full wipe there is nothing to look up.
        buildGroupOps(context, uri, operations, userId, groups, values, !first, state, metaType, parentId);

        // A typed metadata fetch that names an ex value and returns no groups deletes that ex/mT
        // pair first, so the new metadata replaces the old set instead of being merged into it.
        if (!first && ((groups == null) || groups.isEmpty())
                && !StringUtils.isEmpty(metaType) && !":all".equals(metaType)
                && !StringUtils.isEmpty(ex)) {
            operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MdUris.contentUri)
                    .withSelection("ex=? AND mT=? AND userId=?", new String[]{ex, metaType, userId}).build());
        }

        // Relations are merged by rId unless this is a full sync. Each relation's nested metadata
        // is always merged (see buildGroupRelationOps).
        buildGroupRelationOps(context, operations, userId, relations, values, !first, state);
        buildGroupAppOps(context, operations, userId, applications, values, !first && !ignoreUpdateGRA, state);
        // Metadata is merged by mId only on a non-first save that is not ":all" and either carries
        // groups or has no metaType. In every other case each entry goes to the insert path
        // without a lookup. For example, metaType "x" with ex "42" and no groups deletes the 42/x
        // rows above and then inserts the new ones.
        buildMetaDataOps(context, operations, userId, metaDatas, values,
                !first && !":all".equals(metaType)
                        && (((groups != null) && !groups.isEmpty()) || StringUtils.isEmpty(metaType)), state, metaType);
        // Apps are looked up by appId on every non-first save.
        buildAppOps(context, operations, userId, appInfos, values, !first);

        try {
            SystemClock.uptimeMillis();
            // All operations go to the "cn.soldalix.classtree" authority in one call; the order
            // queued above (wipes, scoped deletes, groups, relations, app relations, metadata,
            // apps) is the list order passed in.
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            // Success needs exactly one result per operation and MGProvider.isBatchSuccessful over
            // them. Anything else is logged and returns false.
            if (results != null && results.length == operations.size() && MGProvider.isBatchSuccessful(results)) {
                return true;
            }
            FileLogger.warn("GroupManager", "saveGroupInfos failed.");
        } catch (Exception e) {
            FileLogger.errorWithThrowable("GroupManager", "saveGroupInfos error.", e);
            // An exception during the batch is logged and returns false. The finally clause still
            // clears the operation list.
            return false;
        } finally {
            operations.clear();
        }
        return false;
    }

    /**
     * Short form writing to gUri with no metaType, ex, parentId or relationGroupId. The 256/279,
     * 269/301 and 1088 branches of onResponse use it.
     */
    public static synchronized boolean saveGroupResp(Context context, GroupResp groupResp, String userId,
                                                     boolean first, boolean ignoreUpdateGRA, int state) {
        return saveGroupResp(context, null, groupResp, userId, first,
                ignoreUpdateGRA, state, null, null, null, null);
    }

    /**
     * Holds the application context rather than the caller's context, so the manager does not keep
     * an activity reachable.
     */
    public static GroupManager newInstance(Context context) {
        return new GroupManager(context.getApplicationContext());
    }

    /**
     * 获取群或者班级的应用
     *
     * @param context 上下文
     * @param groupId 群或者班级Id
     * @param appType 应用类型
     * @param userId  用户Id
     * @return 群或者班级的应用
     */
    public static ContentQueries.GroupApp queryGroupAppDetail(Context context, String groupId, String appType, String userId) {
        // Looks up one app relation of a group by type. It skips the status and hc filters that
        // queryGroupAppList applies and does no English name lookup: the name is App.name, or the
        // relation's name when that is empty.
        final String[] projection = {"GroupAppRelation.type", "App.name", "GroupAppRelation.name", "GroupAppRelation.dm", "App.logo",
                "App.npIc", "App.mnIc", "App.mpIc", "GroupAppRelation.hc"};
        ContentQueries.GroupApp result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ClassTreeContract.GarUris.garAppUri, projection,
                    "GroupAppRelation.gId=? AND GroupAppRelation.type=? AND GroupAppRelation.userId=?",
                    new String[]{groupId, appType, userId}, null);
            // Only the first matching row is used when a group has several relations of the same
            // type.
            if (cursor != null && cursor.moveToFirst()) {
                result = new ContentQueries.GroupApp();
                result.setType(cursor.getString(0));
                String name = cursor.getString(1);
                result.setName(StringUtils.isEmpty(name) ? cursor.getString(2) : name);
                result.setDisplayMode(cursor.getInt(3));
                result.setNewIconNormal(cursor.getString(4));
                result.setNewIconPressed(cursor.getString(5));
                result.setMsgIconNormal(cursor.getString(6));
                result.setMsgIconPressed(cursor.getString(7));
                result.setHideClient(cursor.getString(8));
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }

        // 群/班级关联的应用没有同步下来时，取系统应用
        if (result == null) {
            try {
                // The fallback fills only the name and the four icons; type, display mode and the
                // hidden-client value stay unset.
                cursor = context.getContentResolver().query(ClassTreeContract.AppUris.contentUri,
                        new String[]{"name", "logo", "npIc", "mnIc", "mpIc"}, "type=? AND userId=?",
                        new String[]{appType, userId}, null);

                if ((cursor != null) && cursor.moveToFirst()) {
                    result = new ContentQueries.GroupApp();
                    result.setName(cursor.getString(0));
                    result.setNewIconNormal(cursor.getString(1));
                    result.setNewIconPressed(cursor.getString(2));
                    result.setMsgIconNormal(cursor.getString(3));
                    result.setMsgIconPressed(cursor.getString(4));
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
        }

        return result;
    }

    /**
     * 获取应用列表
     *
     * @param context 上下文
     * @param userId  用户Id
     * @return 应用列表
     */
    public static ArrayList<ContentQueries.GroupApp> queryAppList(Context context, String userId) {
        // Reads every App row of the user, with no status, category or parent filter, in the
        // provider's default order. The name comes from App.json (index 8) in English when the
        // language starts with "en", and from App.name otherwise.
        Cursor cursor = null;
        ArrayList<ContentQueries.GroupApp> result;
        try {
            cursor = context.getContentResolver().query(ClassTreeContract.AppUris.contentUri,
                    new String[]{"type", "name", "logo", "npIc", "mnIc", "mpIc", "url", "isF", "json"}, "userId=?",
                    new String[]{userId}, null);

            // Null when there are no rows, as with the other list queries.
            if ((cursor != null) && (ContentQueries.count(cursor) > 0)) {
                result = new ArrayList<ContentQueries.GroupApp>();
                String lang = MGApp.getInstance().getLanguage();
                while (cursor.moveToNext()) {
                    ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
                    result.add(groupApp);
                    groupApp.setType(cursor.getString(0));
                    String name = null;
                    if ((lang != null) && lang.startsWith("en")) {
                        String v = cursor.getString(8);
                        if (!StringUtils.isEmpty(v)) {
                            LocalizedText lt = LocalizedText.parse(v);
                            if (lt != null) {
                                name = lt.getEnglishName();
                            }
                        }
                    }
                    if (StringUtils.isEmpty(name)) {
                        name = cursor.getString(1);
                    }
                    groupApp.setName(name);
                    groupApp.setNewIconNormal(cursor.getString(2));
                    groupApp.setNewIconPressed(cursor.getString(3));
                    groupApp.setMsgIconNormal(cursor.getString(4));
                    groupApp.setMsgIconPressed(cursor.getString(5));
                    groupApp.setUrl(cursor.getString(6));
                    // The isF column, stored by fillAppValues as -888 when the server sent no
                    // isForward.
                    groupApp.setForward(cursor.getInt(7));
                }
            } else {
                result = null;
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Builds member-relation operations in GrUris, keyed by rId and userId. Relations without a
     * group number are skipped in both the lookup and the write loop. After each relation, deleted
     * ones included, its nested metadata is queued through buildMetaDataOps with delta true. Those
     * rows are therefore looked up and merged even on a full sync.
     */
    private static void buildGroupRelationOps(Context context,
                                              ArrayList<ContentProviderOperation> operations,
                                              String userId, List<GroupRelationInfo> relations,
                                              ContentValues values, boolean delta, int state) {
        if ((relations == null) || relations.isEmpty()) {
            return;
        }

        int version = relations.size();

        ArrayList<String> relationIds = null;
        if (delta) {
            ArrayList<String> nonEmptyRelationIds = new ArrayList<String>();
            for (GroupRelationInfo relation : relations) {
                if (relation == null) {
                    continue;
                }
                Long id = relation.getId();
                // The lookup uses the same conditions as the write loop below, adding a non-empty
                // group number to the live-id rules.
                if ((id != null) && (id >= 1L) && !"d".equals(relation.getStatus())
                        && !StringUtils.isEmpty(relation.getGroupNumber())) {
                    String value = String.valueOf(id);
                    if (!nonEmptyRelationIds.contains(value)) {
                        nonEmptyRelationIds.add(value);
                    }
                }
            }

            if (!nonEmptyRelationIds.isEmpty()) {
                relationIds = ContentQueries.GroupMember.getGroupMemberIds(context,
                        nonEmptyRelationIds.toArray(new String[nonEmptyRelationIds.size()]), userId);

                nonEmptyRelationIds.clear();
            }
        }

        ContentQueries.GroupMember groupMember = new ContentQueries.GroupMember();
        groupMember.setUserId(userId);

        for (GroupRelationInfo groupRelationInfo : relations) {
            if (groupRelationInfo == null) {
                continue;
            }

            Long relationId = groupRelationInfo.getId();
            // A relation with no group number is ignored completely, including any delete it asks
            // for.
            if ((relationId == null) || (relationId < 1L) || StringUtils.isEmpty(groupRelationInfo.getGroupNumber())) {
                continue;
            }

            String relationIdStr = String.valueOf(relationId);

            // A delete is followed by the nested metadata step below, because that step sits
            // outside the if/else.
            if ("d".equals(groupRelationInfo.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.GrUris.contentUri)
                        .withSelection("rId=? AND userId=?", new String[]{relationIdStr, userId}).build());
                if (relationIds != null) {
                    relationIds.remove(relationIdStr);
                }
                // 调试分析使用的日志输出
                FileLogger.info("GroupEvent", String.format("delete r id: %s", relationIdStr));
            } else {
                // Example: with relationIds ["80"], relation 80 is updated by rId and 81 is
                // inserted with ds = state.
                boolean update = ((relationIds != null) && relationIds.contains(relationIdStr));

                // 填充值
                fillGroupRelationValues(groupRelationInfo, groupMember);

                if (values == null) {
                    values = new ContentValues();
                } else {
                    values.clear();
                }

                if (update) { // 更新
                    groupMember.fillValues(values);
                    operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.GrUris.contentUri)
                            .withValues(values)
                            .withSelection("rId=? AND userId=?", new String[]{relationIdStr, userId}).build());
                } else { // 插入
                    if (groupMember.getStatus() == null) {
                        groupMember.setStatus("1");
                    }
                    groupMember.fillValues(values);
                    values.put("ds", Integer.valueOf(state));
                    operations.add(ContentProviderOperation.newInsert(ClassTreeContract.GrUris.contentUri)
                            .withValues(values).build());
                    if (relationIds == null) {
                        relationIds = new ArrayList<String>();
                    }
                    relationIds.add(relationIdStr);
                }
            }

            // Nested metadata is queued after the relation's own operation and shares the same
            // ContentValues, which buildMetaDataOps clears before each use.
            List<MetaData> metaDatas = groupRelationInfo.getMetaDatas();
            if ((metaDatas != null) && !metaDatas.isEmpty()) {
                buildMetaDataOps(context, operations, userId, metaDatas,
                        values, true, state, null);
            }
        }

        if (relationIds != null) {
            relationIds.clear();
        }
    }

    /**
     * True when the user has at least one relation row of type "1" in any group whose number
     * belongs to one of the same user's type "5" groups. The count comes from PROJECTION_COUNT
     * read through readFirstInt.
     */
    public static boolean hasGroupForUser(Context context, String userId) {
        return ContentQueries.readFirstInt(context.getContentResolver().query(ClassTreeContract.GrUris.contentUri,
                ContentQueries.PROJECTION_COUNT,
                "type=? AND gNo IN (SELECT number FROM MGroup WHERE type=? AND userId=?) AND userId=?",
                new String[]{"1", "5", userId, userId}, null)) > 0;
    }

    /**
     * 获取群组详情
     *
     * @param groupId  群组ID
     * @param listener 响应监听
     */
    public Call<GroupResp> getGroupDetail(String groupId, Response.ResponseListener listener) {
        // onResponse has no case for 258, so this class stores nothing for it. The returned Call
        // lets the caller cancel the request.
        Request request = new Request();
        request.setRequestId(258);
        Call<GroupResp> call = server.findGroupByGroupId(groupId);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 获取群组列表
     *
     * @param userId    用户Id
     * @param timeStamp 上次访问时间戳，为空时取本地保存的时间戳
     * @param listener  响应监听
     */
    public Call<GroupResp> getGroupList(String userId, Long timeStamp, Response.ResponseListener listener) {
        // Requests the group changes since timeStamp; when it is null, the timestamp saved by the
        // last successful 259 save is used.
        Request request = new Request();
        request.setRequestId(259);

        if (timeStamp == null) {
            timeStamp = UserPrefsCache.loadQueryGroupListTs(getContext(), userId);
        }
        // The 259 branch reads this back: timestamp 0 means a full sync that wipes the user's
        // groups, and a non-zero timestamp enables the stale-response check.
        GroupQueryData gqd = new GroupQueryData();
        gqd.setTimestamp(timeStamp.longValue());
        gqd.setUserId(userId);
        request.setData(gqd);
        Call<GroupResp> call = server.getGroupList(timeStamp);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * The response is cached by the 282 branch under a key built from userId, name and groupId,
     * but only when valid is true.
     */
    public Call<GroupResp> getGroupAccountList(String userId, String groupId, long timestamp, String name, boolean valid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(282);
        GroupRequestParams req = new GroupRequestParams();
        req.setUserId(userId);
        req.setGroupId(groupId);
        req.setName(name);
        req.setValid(valid);
        request.setData(req);

        // The timestamp goes as the "ts" query parameter.
        Map<String, String> data = new HashMap<String, String>();
        data.put("ts", String.valueOf(timestamp));
        Call<GroupResp> call = server.getGroupAccountList(groupId, data);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 获取应用管理者列表
     */
    public Call<GroupResp> getAppManagerList(String userId, String schoolId, String groupId, String queryType, Response.ResponseListener listener) {
        // schoolId is carried as parentId and queryType as name. The 311 branch builds its cache
        // key from userId, the schoolId field, groupId and parentId.
        Request request = new Request();
        request.setRequestId(311);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setParentId(schoolId);
        info.setGroupId(groupId);
        info.setName(queryType);
        request.setData(info);
        Map<String, String> params = new HashMap<String, String>();
        // groupId is sent only when it is non-empty, so a school-wide query omits the parameter.
        if (!StringUtils.isEmpty(groupId)) {
            params.put("groupId", groupId);
        }

        Call<GroupResp> call = server.getAppManager(schoolId, queryType, params);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 获取组织成员
     */
    public Call<GroupResp> getGroupMembers(String userId, String schoolId, String groupId, String name, String userType,
                                           boolean valid, long timestamp, Response.ResponseListener listener) {
        // Variant that also sends userType. Both it and the overload below use id 261, whose
        // branch caches the reply when valid is set and the reply has relations or groups.
        Request request = new Request();
        request.setRequestId(261);
        GroupRequestParams req = new GroupRequestParams();
        req.setUserId(userId);
        req.setGroupId(groupId);
        req.setName(name);
        req.setValid(valid);
        if (!StringUtils.isEmpty(schoolId)) {
            req.setSchoolId(schoolId);
        }
        request.setData(req);
        Map<String, String> data = new HashMap<String, String>();
        data.put("userType", userType);
        data.put("ts", String.valueOf(timestamp));
        Call<GroupResp> call = server.getMembers(groupId, data);
        // When the server proxy yields no Call, nothing is queued and null is returned.
        if (call == null) {
            return null;
        }
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * Same request without userType; the timestamp goes straight into the GroupServer call.
     */
    public Call<GroupResp> getGroupMembers(String userId, String schoolId, String groupId, String name,
                                           boolean valid, long timestamp, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(261);
        GroupRequestParams req = new GroupRequestParams();
        req.setUserId(userId);
        req.setGroupId(groupId);
        req.setName(name);
        req.setValid(valid);
        if (!StringUtils.isEmpty(schoolId)) {
            req.setSchoolId(schoolId);
        }
        request.setData(req);
        Call<GroupResp> call = server.getMembers(groupId, timestamp);
        if (call == null) {
            return null;
        }
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * Cached by the 283 branch under userId, name and groupId when valid is true.
     */
    public Call<GroupResp> getChildGroups(String userId, String groupId, String name, boolean valid, long timestamp, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(283);
        GroupRequestParams req = new GroupRequestParams();
        req.setUserId(userId);
        req.setGroupId(groupId);
        req.setName(name);
        req.setValid(valid);
        request.setData(req);
        Call<GroupResp> call = server.getChildList(groupId, timestamp);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * Cached by the 289 branch like the other member lists; no timestamp is sent.
     */
    public Call<GroupResp> getActivityMembersList(String userId, String groupId, String name, boolean valid, Response.ResponseListener listener) {
        GroupRequestParams req = new GroupRequestParams();
        req.setUserId(userId);
        req.setGroupId(groupId);
        req.setName(name);
        req.setValid(valid);
        Request request = new Request();
        request.setRequestId(289);
        request.setData(req);
        Call<GroupResp> call = server.getActivityMembersList(groupId);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 设置或取消置顶
     *
     * @param userId   用户id
     * @param entry    群组条目
     * @param listener 监听
     */
    /**
     * Empties the user's notify table; with a group number only that group's rows go.
     */
    public void clearGroupNotify(String userId, String groupNumber) {
        // userId is appended to ntfGnoUri as a path segment. With a null groupNumber, both the
        // selection and its args are null, so every row under that uri is deleted.
        Uri uri = Uri.withAppendedPath(ClassTreeContract.NtfUris.ntfGnoUri, userId);
        getContext().getContentResolver().delete(uri, groupNumber == null ? null : "gNo=?",
                groupNumber == null ? null : new String[]{groupNumber});
    }

    /**
     * Flips the pin flag of one group. The caller supplies the request id, and the userId travels
     * as request data for whichever onResponse branch handles that id.
     */
    public void addGroupEntry(int requestId, GroupListLoader.GroupEntry entry, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(requestId);
        request.setData(userId);

        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        // Long.parseLong throws NumberFormatException when the entry's group id is not numeric,
        // before anything is queued.
        groupInfo.setId(Long.valueOf(Long.parseLong(entry.getGroupId())));
        // Example: an entry whose isTop equals ENABLED sends DISABLED; any other value sends
        // ENABLED.
        groupInfo.setIsTop(entry.getIsTop() == Constants.ToggleFlag.ENABLED.intValue() ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED);
        groupInfos.add(groupInfo);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * 添加群组
     */
    public void addGroupInfo(int requestId, GroupInfo info, String userId, Response.ResponseListener listener) {
        // The caller picks the request id; addGroup uses 256, whose branch saves the reply and
        // broadcasts ADD_GROUP.
        Request request = new Request();
        request.setRequestId(requestId);
        request.setData(userId);

        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        groupInfos.add(info);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * 查看群
     */
    public void findGroupById(int requestId, String groupId, String userId, Response.ResponseListener listener) {
        // Uses getGroupInfoByGroupId, while findGroupById2 and findGroupByGroupId use
        // findGroupByGroupId on the server.
        Request request = new Request();
        request.setRequestId(requestId);
        request.setData(userId);
        engine.enqueue(server.getGroupInfoByGroupId(groupId), getContext(), request, this, listener);
    }

    /**
     * 删除群组
     *
     * @param groupId  群组id
     * @param userId   用户id
     * @param listener 监听
     */
    public void deleteGroup(long groupId, String userId, Response.ResponseListener listener) {
        // Sends the group with status "d" through the addGroup endpoint with id 263. That branch
        // saves whatever groups the server returns, and buildGroupOps deletes any returned with
        // status "d".
        Request request = new Request();
        request.setRequestId(263);
        request.setData(userId);
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.valueOf(groupId));
        groupInfo.setStatus("d");
        groupInfos.add(groupInfo);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * 改变群组名称
     *
     * @param groupId  群组id
     * @param userId   用户id
     * @param listener 监听
     */
    public void updateGroupName(long groupId, String groupName, String userId, Response.ResponseListener listener) {
        // Only the id and name are set; the 263 branch saves the returned groups by gId.
        Request request = new Request();
        request.setRequestId(263);
        request.setData(userId);
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.valueOf(groupId));
        groupInfo.setName(groupName);
        groupInfos.add(groupInfo);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /** The class motto, kept in the group's ex column. */
    public void updateClassSendWord(long groupId, String word, String userId, Response.ResponseListener listener) {
        // The motto is sent in the ex field of an otherwise empty GroupInfo.
        Request request = new Request();
        request.setRequestId(263);
        request.setData(userId);
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.valueOf(groupId));
        groupInfo.setEx(word);
        groupInfos.add(groupInfo);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * Sets the display name, not the name field that updateGroupName uses, together with the
     * description.
     */
    public void updateGroupDetail(long groupId, String groupName, String profile, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(263);
        request.setData(userId);
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.valueOf(groupId));
        groupInfo.setDisplayName(groupName);
        groupInfo.setDescription(profile);
        groupInfos.add(groupInfo);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * 申请加入群组或者同意
     */
    public void joinGroup(long relationId, String userId, String groupId, String msg, boolean isApply, Response.ResponseListener listener) {
        // Builds one relation with type "1" for an application, or "2" otherwise, and status "1".
        Request request = new Request();
        request.setRequestId(269);
        GroupRelationList data = new GroupRelationList();
        ArrayList<GroupRelationInfo> groupInfos = new ArrayList<GroupRelationInfo>(1);
        GroupRelationInfo groupInfo = new GroupRelationInfo();
        // A relationId of 0 or below leaves the id unset on the relation.
        if (relationId > 0L) {
            groupInfo.setId(Long.valueOf(relationId));
        }
        groupInfo.setUserId(userId);
        groupInfo.setGroupId(groupId);
        if (isApply) {
            groupInfo.setType("1");
        } else {
            groupInfo.setType("2");
        }
        groupInfo.setStatus("1");
        groupInfos.add(groupInfo);
        data.setRelations(groupInfos);
        // The message is the request data; the 269 branch of onResponse casts request data to a
        // String and uses it as the userId for saving.
        request.setData(msg);
        engine.enqueue(server.joinGroup(data), getContext(), request, this, listener);
    }

    /**
     * 增加群组
     *
     * @param group    群组信息
     * @param userId   用户Id
     * @param listener 响应
     */
    public void addGroup(GroupInfo group, String userId, Response.ResponseListener listener) {
        // Id 256 makes onResponse broadcast ADD_GROUP after saving, with the new group's id and
        // type when its status is "1".
        addGroupInfo(256, group, userId, listener);
    }

    /**
     * 增加成员
     */
    public void joinGroupRelation(GroupRelationInfo info, String userId, Response.ResponseListener listener) {
        // Id 301 shares the 269 branch, which saves the reply when it carries relations.
        Request request = new Request();
        request.setRequestId(301);
        request.setData(userId);
        GroupRelationList data = new GroupRelationList();
        List<GroupRelationInfo> infos = new ArrayList<GroupRelationInfo>();
        infos.add(info);
        data.setRelations(infos);
        engine.enqueue(server.joinGroup(data), getContext(), request, this, listener);
    }

    /**
     * 批准通过（群组或者班级）
     */
    public void approveGroupAndClass(GroupResp data, Response.ResponseListener listener) {
        // onResponse has no case for 331.
        Request request = new Request();
        request.setRequestId(331);
        engine.enqueue(server.approveGroupAndClass(data), getContext(), request, this, listener);
    }

    /**
     * Id 285 is in the merge branch of onResponse, which saves the reply for this userId.
     */
    public void addGroupMetaData(GroupResp data, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(285);
        request.setData(userId);
        engine.enqueue(server.addGroupMetaData(data), getContext(), request, this, listener);
    }

    /**
     * 申请关联学校
     */
    public void applyBelong(SchoolResponse data, Response.ResponseListener listener) {
        // Queued through enqueue2 with id 354 and no cache data; onResponse has no case for 354.
        enqueue2(server.applyBelong(data), 354, null, listener);
    }

    /**
     * onResponse has no case for 347.
     */
    public void operationSeat(SeatTableData data, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(347);
        request.setData(userId);
        engine.enqueue(server.operationSeat(data), getContext(), request, this, listener);
    }

    /**
     * 订阅课程
     */
    public void addCourseGroup(CourseSubscribeResp resp, String userId, Response.ResponseListener listener) {
        // Shares id 256 with addGroup, so a successful subscription is saved and broadcast as
        // ADD_GROUP.
        Request request = new Request();
        request.setRequestId(256);
        request.setData(userId);
        engine.enqueue(server.addCourseGroup(resp), getContext(), request, this, listener);
    }

    /**
     * 关注公众号、群组
     */
    public void addGroupList(GroupListData data, String userId, Response.ResponseListener listener) {
        // Id 263 routes the reply into the merge branch, which saves the returned groups.
        Request request = new Request();
        request.setRequestId(263);
        request.setData(userId);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * 加入群组
     */
    public void joinGroupList(GroupRelationList data, String userId, Response.ResponseListener listener) {
        // Id 269 saves returned relations for this userId.
        Request request = new Request();
        request.setRequestId(269);
        request.setData(userId);
        engine.enqueue(server.joinGroup(data), getContext(), request, this, listener);
    }

    public void submitRemindSetting(RemindPayload data, Response.ResponseListener listener) {
        enqueue2(server.submitRemindSetting(data), 352, null, listener);
    }

    /**
     * 添加学校
     */
    public void addSchool(SchoolInfo info, String userId, Response.ResponseListener listener) {
        // The school is wrapped in a GroupResp as its school field; onResponse has no case for
        // 373.
        Request request = new Request();
        request.setRequestId(373);
        request.setData(userId);
        GroupResp groupResp = new GroupResp();
        groupResp.setSchool(info);
        engine.enqueue(server.addSchool(groupResp), getContext(), request, this, listener);
    }

    public void getAllSchoolConver(Response.ResponseListener listener) {
        enqueue2(server.getAllSchoolConver(), 360, null, listener);
    }

    public void searchUserByKeyWord(String keyword, int page, Response.ResponseListener listener) {
        enqueue2(server.searchUserByKeyWord(keyword, page), 361, null, listener);
    }

    /**
     * The numeric type is stored as the name, so the 319 branch puts it in the cache key's second
     * segment; valid is always true here.
     */
    public void getUserListByType(String groupId, int type, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        GroupRequestParams info = new GroupRequestParams();
        info.setGroupId(groupId);
        info.setValid(true);
        info.setUserId(userId);
        info.setName(String.valueOf(type));
        request.setData(info);
        request.setRequestId(319);
        engine.enqueue(server.getUserListByType(groupId, type), getContext(), request, this, listener);
    }

    /**
     * 更新申请
     */
    public void updateGroupApply(String userId, GroupResp data, Response.ResponseListener listener) {
        // onResponse has no case for 296.
        Request request = new Request();
        request.setRequestId(296);
        request.setData(userId);
        engine.enqueue(server.updateGroupApply(data), getContext(), request, this, listener);
    }

    /**
     * Id 10498 is in the merge branch, so the returned data is saved for this userId.
     */
    public void setManHaur(String userId, MetaData metaData, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10498);
        request.setData(userId);
        engine.enqueue(server.setManHaur(metaData), getContext(), request, this, listener);
    }

    /**
     * 加入班级
     */
    public void classTreeJoinGroup(String userId, UserRelationRequest relationRequest, Response.ResponseListener listener) {
        // Sends no request data; onResponse has no case for 375.
        Request request = new Request();
        request.setRequestId(375);
        engine.enqueue(server.classTreeJoinGroup(relationRequest), getContext(), request, this, listener);
    }

    /**
     * onResponse has no case for 335.
     */
    public void getTeacherAppraisalChildList(String condition, WeakRefResponseListener listener) {
        Request request = new Request();
        request.setRequestId(335);
        engine.enqueue(server.getTeacherAppraisalChildList(condition), getContext(), request, this, listener);
    }

    /**
     * The caller picks the request id, and the userId is request data for that branch.
     */
    public void findGroupByGroupId(String userId, String groupId, int requestId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(requestId);
        request.setData(userId);
        engine.enqueue(server.findGroupByGroupId(groupId), getContext(), request, this, listener);
    }

    /**
     * Shares id 266 with getSchoolInfoByParent and getSchoolInfoByGroupId. The type goes only in
     * the query map; the cache key uses userId, name, groupId and parentId.
     */
    public void getSchoolInfoByGroupIdAndType(String groupId, String userId, long timestamp, String name, boolean valid,
                                              String type, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(266);
        GroupRequestParams info = new GroupRequestParams();
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(valid);
        info.setUserId(userId);
        request.setData(info);
        Map<String, String> data = new HashMap<String, String>();
        data.put("ts", String.valueOf(timestamp));
        data.put("type", type);
        engine.enqueue(server.getSchoolInfoByGroupIdParentId(groupId, data), getContext(), request, this, listener);
    }

    /**
     * The MessageDetail passed in is carried as request data; onResponse has no case for 346.
     */
    public void getPersonInfo(String userId, String personId, MessageDetail detail, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(346);
        request.setData(detail);
        engine.enqueue(server.getPersonInfo(userId, personId), getContext(), request, this, listener);
    }

    public void getAppUrl(String userId, String groupId, Response.ResponseListener listener) {
        enqueue2(server.getAppUrl(groupId), 369, buildCacheKey(userId, String.valueOf(369)), listener);
    }

    /**
     * The GroupQueryData carries groupId so that the 320 branch can limit a forced refresh to this
     * group and save a per-group timestamp.
     */
    public void getGroupAppRelations(String userId, String groupId, Long timeStamp, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(320);

        // A null timestamp becomes 0 and is sent to the server as 0.
        Long ts = timeStamp == null ? 0L : timeStamp.longValue();
        GroupQueryData gqd = new GroupQueryData();
        gqd.setTimestamp((ts != null) ? ts.longValue() : 0L);
        gqd.setUserId(userId);
        gqd.setGroupId(groupId);
        request.setData(gqd);
        engine.enqueue(server.getGroupAppRelations(groupId, ts), getContext(), request, this, listener);
    }

    /**
     * onResponse has no case for 305.
     */
    public void setSchoolApp(String userId, String appId, String groupId, int type, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(305);
        request.setData(userId);
        engine.enqueue(server.setSchoolApp(groupId, appId, type), getContext(), request, this, listener);
    }

    /**
     * 教师评审学生
     */
    public void getCommendStudent(String condition, String userId, String name, Response.ResponseListener listener) {
        // The 337 branch caches under userId and name only, since no group or parent is set here.
        Request request = new Request();
        request.setRequestId(337);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setName(name);
        request.setData(info);
        engine.enqueue(server.getCommendStudent(condition), getContext(), request, this, listener);
    }

    /**
     * The page is stored in the params. The 378 branch saves any phase groups in the reply into
     * ogUri.
     */
    public void getPhaseMembersList(String userId, String groupId, String type, String keyword,
                                    int currentPage, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(378);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setPage(currentPage);
        request.setData(info);
        Map<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        if (!StringUtils.isEmpty(keyword)) {
            params.put("keyword", keyword);
        }
        // currentPage is always sent, while type and keyword are sent only when non-empty.
        params.put("currentPage", String.valueOf(currentPage));
        engine.enqueue(server.getPhaseMembersList(groupId, params), getContext(), request, this, listener);
    }

    /**
     * 查询是否为应用管理者
     */
    public void getIsAppManager(String userId, String schoolId, String groupId, String type,
                                String appUserId, Response.ResponseListener listener) {
        // Same data layout as getAppManagerList; the 309 branch caches under the same kind of key.
        Request request = new Request();
        request.setRequestId(309);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setParentId(schoolId);
        info.setGroupId(groupId);
        info.setName(type);
        request.setData(info);
        Map<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(appUserId)) {
            params.put("userId", appUserId);
        }
        if (!StringUtils.isEmpty(groupId)) {
            params.put("groupId", groupId);
        }
        engine.enqueue(server.getIsAppManager(schoolId, type, params), getContext(), request, this, listener);
    }

    /**
     * 获取申请详情
     */
    public void getGroupApplyDetail(String userId, String groupId, String applyId, String name, boolean valid, Response.ResponseListener listener) {
        // applyId is stored as type, so the 295 cache key uses it in the last segment in place of
        // parentId.
        Request request = new Request();
        request.setRequestId(295);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setName(name);
        info.setValid(valid);
        info.setGroupId(groupId);
        info.setType(applyId);
        request.setData(info);
        engine.enqueue(server.getGroupApplyDetail(groupId, applyId), getContext(), request, this, listener);
    }

    /**
     * Sends the message id and every non-empty user id as repeated "userId" query parameters;
     * onResponse has no case for 322.
     */
    public void getVCOnlineMembers(String userId, String msgId, List<String> userIds, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(322);
        request.setData(userId);
        // IdentityHashMap 允许重复的 "userId" 键
        Map<String, String> members = new IdentityHashMap<String, String>();

        if (!StringUtils.isEmpty(msgId)) {
            members.put("msgId", msgId);
        }
        if (userIds != null && !userIds.isEmpty()) {
            for (String id : userIds) {
                if (!StringUtils.isEmpty(id)) {
                    // IdentityHashMap compares keys by reference, so each new String instance is a
                    // separate key. For users [a, b] the map holds "msgId" plus two "userId"
                    // entries.
                    members.put(new String("userId"), id);
                }
            }
        }

        engine.enqueue(server.getVCOnlineMembers(members), getContext(), request, this, listener);
    }

    /**
     * Cached by the 270 branch under userId, name and groupId when the reply has groups and valid
     * is true.
     */
    public void getSchoolClassByGroupId(String groupId, String userId, boolean rating, long timestamp, String name,
                                        boolean valid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(270);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(valid);
        request.setData(info);
        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", String.valueOf(timestamp));
        // rating adds rating=1; otherwise the parameter is left out.
        if (rating) {
            params.put("rating", "1");
        }
        engine.enqueue(server.getSchoolClassByGroupId(groupId, params), getContext(), request, this, listener);
    }

    /**
     * 获取全部学校列表
     */
    public void getAllSchoolList(String userId, boolean isAdmin, String name, boolean isValid, Response.ResponseListener listener) {
        // The 299 branch caches under userId and name only, so different admin flags share one
        // key.
        Request request = new Request();
        request.setRequestId(299);
        GroupRequestParams info = new GroupRequestParams();
        info.setName(name);
        info.setValid(isValid);
        info.setUserId(userId);
        request.setData(info);

        Map<String, String> data = new HashMap<String, String>();
        // isAdmin is sent as the int value of ENABLED or DISABLED.
        data.put("isAdmin", String.valueOf((isAdmin ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED).intValue()));
        engine.enqueue(server.getAllSchoolList(data), getContext(), request, this, listener);
    }

    /**
     * 更新消息设置
     */
    public void updateMetaDatas(ArrayList<MetaData> metaDatas, String userId, Response.ResponseListener listener) {
        // onResponse has no case for 303.
        Request request = new Request();
        request.setRequestId(303);
        request.setData(userId);
        engine.enqueue(server.updateMetaDatas(metaDatas), getContext(), request, this, listener);
    }

    /**
     * 更新群组排序
     */
    public void updateGroupSort(LinkedList<String> groupNumbers, String userId, Response.ResponseListener listener) {
        // Sends the group numbers in list order; the 278 branch then writes the sort values the
        // server returns, row by row, by number.
        Request request = new Request();
        request.setRequestId(278);
        request.setData(userId);
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        for (String groupNumber : groupNumbers) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setNumber(groupNumber);
            groupInfos.add(groupInfo);
        }
        data.setGroups(groupInfos);
        engine.enqueue(server.updateGroupSort(data), getContext(), request, this, listener);
    }

    /**
     * 设置自定义应用
     */
    public void setAppManager(List<? extends java.io.Serializable> items, String userId, String nodeId, Response.ResponseListener listener) {
        // onResponse has no case for 310.
        Request request = new Request();
        AppInfos info = new AppInfos();
        info.setItems(items);
        request.setRequestId(310);
        request.setData(userId);
        engine.enqueue(server.setAppManager(info), getContext(), request, this, listener);
    }

    /**
     * 根据关键词查询群组列表
     */
    public void queryGroupByKeywords(Map<String, String> params, Response.ResponseListener listener) {
        enqueue2(server.queryGroupByKeywords(params), 366, null, listener);
    }

    /**
     * The cache key is built from the userId and the schoolId and type entries of params; a
     * missing entry is passed as null.
     */
    public void getGroupInfoByType(Map<String, String> params, String userId, Response.ResponseListener listener) {
        enqueue2(server.getGroupInfoByType(params), 357,
                buildCacheKey(userId, params.get("schoolId"), params.get("type")), listener);
    }

    /**
     * 家庭成员关系移除
     */
    public void exitGroups(long[] ids, String userId, int requestId, Response.ResponseListener listener) {
        // Marks each relation id with status "d" and sends them through the join endpoint. The
        // caller picks the request id.
        Request request = new Request();
        request.setRequestId(requestId);
        ExitGroupData gt = new ExitGroupData();
        gt.setIds(ids);
        // The userId is stored as groupNumber; with id 260, onResponse broadcasts it as the
        // group_number extra of EXIT_GROUP.
        gt.setGroupNumber(userId);
        request.setData(gt);
        GroupRelationList list = new GroupRelationList();
        ArrayList<GroupRelationInfo> relations = new ArrayList<GroupRelationInfo>(ids.length);
        for (long id : ids) {
            GroupRelationInfo relationInfo = new GroupRelationInfo();
            relationInfo.setId(Long.valueOf(id));
            relationInfo.setStatus("d");
            relations.add(relationInfo);
        }
        list.setRelations(relations);
        engine.enqueue(server.joinGroup(list), getContext(), request, this, listener);
    }

    /**
     * 根据用户ID获取相册
     *
     * @param userId    用户 ID
     * @param groupId   群组或学校 ID
     * @param mediaType 媒体类型
     * @param listener  消息响应监听器
     */
    public Call<GroupResp> getGroupWorks(String userId, String groupId, long mediaType, String name, boolean valid, Response.ResponseListener listener) {
        // Cached by the 277 branch under userId, name and groupId when valid is true.
        Request request = new Request();
        request.setRequestId(277);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(valid);
        request.setData(info);
        Call<GroupResp> call = server.getGroupWorks(groupId, mediaType);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 获取群管理者
     *
     * @param userId   用户 ID
     * @param groupId  群组或学校 ID
     * @param listener 消息响应监听器
     */
    public Call<GroupResp> getGroupManagers(String userId, String groupId, String name, boolean valid, long timestamp, Response.ResponseListener listener) {
        // Cached by the 264 branch like the other member lists.
        Request request = new Request();
        request.setRequestId(264);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(valid);
        request.setData(info);
        Call<GroupResp> call = server.getGroupManagers(groupId, timestamp);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 获取群组详情
     */
    public void findGroupById2(int requestId, String groupId, String userId, Response.ResponseListener listener) {
        // Same endpoint and data as findGroupByGroupId; only the argument order differs.
        Request request = new Request();
        request.setRequestId(requestId);
        request.setData(userId);
        engine.enqueue(server.findGroupByGroupId(groupId), getContext(), request, this, listener);
    }

    /**
     * 修改群组海报
     *
     * @param groupId  群组Id
     * @param path     海报的URI
     * @param userId   用户Id
     * @param listener 响应监听
     */
    public void updateGroupLogo(long groupId, String path, String userId, Response.ResponseListener listener) {
        // Sends only the id and the new logo; the 263 branch saves the returned group.
        Request request = new Request();
        request.setRequestId(263);
        request.setData(userId);
        GroupListData data = new GroupListData();
        ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>(1);
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(Long.valueOf(groupId));
        groupInfo.setLogo(path);
        groupInfos.add(groupInfo);
        data.setGroups(groupInfos);
        engine.enqueue(server.addGroup(data), getContext(), request, this, listener);
    }

    /**
     * Uses the setSchoolManager endpoint but id 269, so a reply with relations is saved for this
     * userId.
     */
    public void setSchoolManager(GroupRelationInfo info, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(269);
        GroupRelationList list = new GroupRelationList();
        ArrayList<GroupRelationInfo> relationInfos = new ArrayList<GroupRelationInfo>();
        relationInfos.add(info);
        list.setRelations(relationInfos);
        request.setData(userId);
        engine.enqueue(server.setSchoolManager(list), getContext(), request, this, listener);
    }

    /**
     * Shares id 302 with getForbidImData, so its reply goes through the forbid-metadata branch; no
     * request data is set here.
     */
    public void approveSemiOpen(GroupResp data, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(302);
        engine.enqueue(server.approveSemiOpen(data), getContext(), request, this, listener);
    }

    /**
     * onResponse has no case for 290.
     */
    public void applyAuth(GroupResp info, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(290);
        request.setData(userId);
        engine.enqueue(server.applyAuth(info), getContext(), request, this, listener);
    }

    /**
     * 申请填报我的归属
     */
    public void applyBelongAuth(SchoolResponse info, Response.ResponseListener listener) {
        enqueue2(server.applyBelongAuth(info), 355, null, listener);
    }

    public void queryLyAttandanceGroups(Response.ResponseListener listener) {
        enqueue2(server.queryLyAttandanceGroups(), 371, null, listener);
    }

    /**
     * 获取下级通讯录
     */
    public void getAllGroupsByParentId(String parentId, Response.ResponseListener listener) {
        enqueue2(server.getAllGroupsByParentId(parentId), 343, null, listener);
    }

    /**
     * 获取当前用户为审批人的项目或人员列表
     */
    public void getSupervisorList(String userId, String postId, int nodeId, Response.ResponseListener listener) {
        // nodeId 1 selects the by-project list with id 317; any other value selects the plain list
        // with id 332. Both go through the same engine.
        Request request = new Request();
        IRetrofitEngineProxy proxy;
        Call<GroupStatsResp> call;
        if (nodeId == 1) {
            request.setRequestId(317);
            proxy = this.engine;
            call = server.getSupervisorListByProject(postId);
        } else {
            request.setRequestId(332);
            proxy = this.engine;
            call = server.getSupervisorList(postId);
        }
        proxy.enqueue(call, getContext(), request, this, listener);
    }

    /**
     * 获取应用汇总
     */
    public void getAppsSummarys(String userId, String schoolId, Response.ResponseListener listener) {
        // The request data is a cache key string made from userId, schoolId and the id; onResponse
        // has no case for 342.
        Request request = new Request();
        request.setRequestId(342);
        request.setData(buildCacheKey(userId, schoolId, String.valueOf(342)));
        engine.enqueue(server.getAppsSummarys(schoolId), getContext(), request, this, listener);
    }

    public void getRemindSets(String userId, String schoolId, String chargeId, Response.ResponseListener listener) {
        enqueue2(server.getRemindSets(userId, schoolId), 351, null, listener);
    }

    /**
     * 班级评分
     */
    public void getRattingGroups(String groupId, String userId, String name, String chargeId, Response.ResponseListener listener) {
        // valid is always true; onResponse has no case for 325.
        Request request = new Request();
        request.setRequestId(325);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setName(name);
        info.setGroupId(groupId);
        info.setValid(true);
        request.setData(info);
        engine.enqueue(server.getRattingGroups(groupId, chargeId), getContext(), request, this, listener);
    }

    /**
     * 年级组
     */
    public void getSchoolInfoByParent(String groupId, String userId, String parentId, String name, boolean isValid, long timestamp, Response.ResponseListener listener) {
        // Unlike getSchoolInfoByGroupIdAndType, parentId is set on the params, so the 266 cache
        // key includes a "p_" segment.
        Request request = new Request();
        request.setRequestId(266);
        GroupRequestParams info = new GroupRequestParams();
        info.setGroupId(groupId);
        info.setUserId(userId);
        info.setName(name);
        info.setParentId(parentId);
        info.setValid(isValid);
        request.setData(info);
        Map<String, String> data = new HashMap<String, String>();
        data.put("ts", String.valueOf(timestamp));
        data.put("parentId", parentId);
        engine.enqueue(server.getSchoolInfoByGroupIdParentId(groupId, data), getContext(), request, this, listener);
    }

    /**
     * userType is carried as name and queryType as parentId, so both end up in the 316 cache key.
     */
    public void getGroupUserInfos(String userId, String userType, String groupId, String queryType, boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(316);

        GroupRequestParams reqInfo = new GroupRequestParams();
        reqInfo.setUserId(userId);
        reqInfo.setGroupId(groupId);
        reqInfo.setName(userType);
        reqInfo.setParentId(queryType);
        reqInfo.setValid(isValid);
        request.setData(reqInfo);
        HashMap<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(userType)) {
            params.put("userType", userType);
        }
        if (!StringUtils.isEmpty(queryType)) {
            params.put("queryType", queryType);
        }
        engine.enqueue(server.getGroupUserInfos(groupId, params), getContext(), request, this, listener);
    }

    /**
     * 查询毕业班群列表
     */
    public void getGraduateList(String userId, String schoolId, String name, boolean isValid, Response.ResponseListener listener) {
        // schoolId is carried as parentId; the 297 branch caches under userId, name and parentId.
        Request request = new Request();
        request.setRequestId(297);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setParentId(schoolId);
        info.setName(name);
        info.setValid(isValid);
        request.setData(info);
        Map<String, String> data = new HashMap<String, String>();
        if (!StringUtils.isEmpty(schoolId)) {
            data.put("schoolId", schoolId);
        }
        engine.enqueue(server.getGraduateList(data), getContext(), request, this, listener);
    }

    /**
     * 删除群成员
     */
    public void joinGroupRelations(ArrayList<GroupRelationInfo> relation, String userId, Response.ResponseListener listener) {
        // Sends the given relations, usually marked "d", through the join endpoint; onResponse has
        // no case for 298.
        Request request = new Request();
        request.setRequestId(298);
        request.setData(userId);
        GroupRelationList list = new GroupRelationList();
        list.setRelations(relation);
        engine.enqueue(server.joinGroup(list), getContext(), request, this, listener);
    }

    /**
     * 编辑群组应用
     */
    public void editGroupApp(GroupResp list, String userId, Response.ResponseListener listener) {
        // Id 284 makes onResponse update only dm and sort of the relation rows already stored.
        Request request = new Request();
        request.setRequestId(284);
        request.setData(userId);
        engine.enqueue(server.editGroupApp(list), getContext(), request, this, listener);
    }

    /**
     * 解除关联学校
     */
    public void removeBelongSchool(SchoolResponse data, Response.ResponseListener listener) {
        enqueue2(server.removeBelongSchool(data), 370, null, listener);
    }

    /**
     * onResponse has no case for 330.
     */
    public void getApplyDetail(String applyId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(330);
        engine.enqueue(server.getApplyDetail(applyId), getContext(), request, this, listener);
    }

    /**
     * 搜索用户
     */
    public void searchGroupUserByKeyword(String userId, String keyword, int page, Response.ResponseListener listener) {
        enqueue2(server.searchGroupUserByKeyword(userId, keyword, page), 362, null, listener);
    }

    /**
     * Same id and cache key layout as getSchoolInfoByGroupIdAndType, but the timestamp goes
     * straight into the call.
     */
    public void getSchoolInfoByGroupId(String groupId, String userId, long ts, String name, boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(266);
        GroupRequestParams info = new GroupRequestParams();
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(isValid);
        info.setUserId(userId);
        request.setData(info);
        engine.enqueue(server.getSchoolInfoByGroupId(groupId, ts), getContext(), request, this, listener);
    }

    /**
     * 获取参与人名单
     */
    public void getIncludingPeopleList(String userId, String msgId, Response.ResponseListener listener) {
        // onResponse has no case for 312.
        Request request = new Request();
        request.setRequestId(312);
        engine.enqueue(server.getIncludingPeopleList(userId, msgId), getContext(), request, this, listener);
    }

    public void getSchoolInfoByType(String userId, String schoolId, String type, Response.ResponseListener listener) {
        enqueue2(server.getSchoolInfoByType(schoolId, type), 334,
                buildCacheKey(userId, schoolId, type, String.valueOf(334)), listener);
    }

    /**
     * Returns without queueing when the server proxy yields no Call. Otherwise the 364 branch
     * caches the reply.
     */
    public void queryAllTeacher(String userId, String schoolId, String groupId, String name, boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(364);
        GroupRequestParams params = new GroupRequestParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        params.setName(name);
        params.setValid(isValid);
        if (!StringUtils.isEmpty(schoolId)) {
            params.setSchoolId(schoolId);
        }
        request.setData(params);
        Call<GroupResp> call = server.queryAllTeacher(groupId);
        if (call == null) {
            return;
        }
        engine.enqueue(call, getContext(), request, this, listener);
    }

    /**
     * 获取群组申请列表
     */
    public void getGroupApplyList(String userId, String groupId, String name, boolean isValid, Response.ResponseListener listener) {
        // The 294 branch caches the GroupApplyResp under userId, name and groupId.
        Request request = new Request();
        request.setRequestId(294);
        GroupRequestParams params = new GroupRequestParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        params.setName(name);
        params.setValid(isValid);
        request.setData(params);
        engine.enqueue(server.getGroupApplyList(groupId), getContext(), request, this, listener);
    }

    /**
     * 获取该人的常用联系人
     */
    public void getCommonRelationsByPersonId(String personId, Response.ResponseListener listener) {
        // onResponse has no case for 272.
        Request request = new Request();
        request.setRequestId(272);
        engine.enqueue(server.getCommonRelationsByPersonId(personId), getContext(), request, this, listener);
    }

    /**
     * 机构人员信息
     */
    public void getInstituInfo(String institutionId, String userId, Response.ResponseListener listener) {
        enqueue2(server.getInstituInfo(institutionId), 358,
                buildCacheKey(userId, institutionId, String.valueOf(358)), listener);
    }

    /**
     * 全校人数
     */
    public void getSchoolPersonInfo(String userId, String schoolId, String type, Response.ResponseListener listener) {
        // onResponse has no case for 287.
        Request request = new Request();
        request.setRequestId(287);
        request.setData(userId);
        engine.enqueue(server.getSchoolPersonInfo(schoolId, type), getContext(), request, this, listener);
    }

    /**
     * 获取群成员个数
     */
    public void getGroupMemberCount(String userId, String groupId, String name, boolean isValid, Response.ResponseListener listener) {
        // The 286 branch caches the UserStatResp under userId, name and groupId.
        Request request = new Request();
        request.setRequestId(286);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(isValid);
        request.setData(info);
        engine.enqueue(server.getGroupMemberCount(groupId), getContext(), request, this, listener);
    }

    /**
     * 获取共享交流账号
     */
    public Call<GroupResp> getChatGroupAccounts(String userId, String groupId, String name, boolean valid, Response.ResponseListener listener) {
        // Same account-list endpoint as getGroupAccountList, but filtered by isChat; cached by the
        // 306 branch.
        Request request = new Request();
        request.setRequestId(306);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(valid);
        request.setData(info);
        Map<String, String> params = new HashMap<String, String>();
        params.put("isChat", String.valueOf(Constants.ToggleFlag.ENABLED));
        Call<GroupResp> call = server.getGroupAccountList(groupId, params);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 群聊禁言设置
     */
    public void getForbidImData(String userId, Response.ResponseListener listener) {
        // The 302 branch replaces the user's forbid metadata with the reply and then broadcasts
        // GET_FORBID_IM_DATA.
        Request request = new Request();
        request.setRequestId(302);
        request.setData(userId);

        Map<String, String> data = new HashMap<String, String>();
        data.put("userId", userId);
        data.put("metaType", "m_is_forbid_im");
        engine.enqueue(server.getForbidImData(data), getContext(), request, this, listener);
    }

    /**
     * The 273 branch reads the returned nickname and writes it to the memo and conversation tables
     * for this userId.
     */
    public void getPersonMemoName(String personId, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(273);
        request.setData(userId);
        engine.enqueue(server.getPersonMemoName(personId), getContext(), request, this, listener);
    }

    /**
     * 获取老师任教班级树状图
     */
    public void getTreeGroup(String userId, String teacherId, String parentId, Response.ResponseListener listener) {
        enqueue2(server.getTreeGroup(userId, teacherId), 350, null, listener);
    }

    /**
     * 根据用户Id获取该用户所属教育局信息
     */
    public void getSchoolBelongInfo(String userId, Response.ResponseListener listener) {
        enqueue2(server.getSchoolBelongInfo(userId), 353, null, listener);
    }

    /**
     * 获取持卡人名单
     */
    public void getPunchCardStudentList(String userId, String cardId, Response.ResponseListener listener) {
        // onResponse has no case for 359.
        Request request = new Request();
        request.setRequestId(359);
        engine.enqueue(server.getPunchCardStudentList(userId, cardId), getContext(), request, this, listener);
    }

    /**
     * 修改常用交流人名称
     */
    public void modifyPersonMemoName(String userId, String name, String personId, Response.ResponseListener listener) {
        // Both ids are parsed with Long.parseLong, which throws NumberFormatException on
        // non-numeric input before anything is sent.
        Request request = new Request();
        request.setRequestId(271);

        UserNicknameRequest userNicknameRequest = new UserNicknameRequest();
        OperatorInfo userNickname = new OperatorInfo();
        userNickname.setOperatorId(Long.valueOf(Long.parseLong(personId)));
        userNickname.setUserId(Long.valueOf(Long.parseLong(userId)));
        userNickname.setNickname(name);

        // The OperatorInfo itself is the request data. The 271 branch takes the person id,
        // nickname and userId from it, not from the reply.
        request.setData(userNickname);
        userNicknameRequest.setUserNickname(userNickname);

        engine.enqueue(server.modifyPersonMemoName(userNicknameRequest), getContext(), request, this, listener);
    }

    /**
     * The 308 branch caches under userId, name and parentId when valid is true.
     */
    public void getOnlineAppList(String userId, String parentId, String name, boolean isValid,
                                 Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(308);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setParentId(parentId);
        info.setName(name);
        info.setValid(isValid);
        request.setData(info);
        engine.enqueue(server.getOnlineAppList(parentId), getContext(), request, this, listener);
    }

    public void getSelectSeatUserList(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(348);
        engine.enqueue(server.getSelectSeatUserList(userId), getContext(), request, this, listener);
    }

    /**
     * The request data is a cache key string; onResponse has no case for 341.
     */
    public void getSchoolClassList(String schoolId, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(341);
        request.setData(buildCacheKey(userId, userId, String.valueOf(341)));
        engine.enqueue(server.getSchoolClassList(schoolId), getContext(), request, this, listener);
    }

    /**
     * The caller's data string is passed to enqueue2 as its cache data.
     */
    public void queryPunchcardChildren(String userId, String mdId, String data, Response.ResponseListener listener) {
        enqueue2(server.queryPunchcardChildren(userId, mdId), 372, data, listener);
    }

    /**
     * The 304 branch caches under userId, name and groupId when valid is true.
     */
    public void getSchoolAppList(String userId, String groupId, String name, boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(304);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setName(name);
        info.setValid(isValid);
        info.setGroupId(groupId);
        request.setData(info);
        engine.enqueue(server.getSchoolAppList(groupId), getContext(), request, this, listener);
    }

    /**
     * 学生列表
     */
    public void getStudentList(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(324);
        engine.enqueue(server.getStudentList(userId), getContext(), request, this, listener);
    }

    /**
     * Shares id 318 with getSupervisorDetailByProject; onResponse has no case for it.
     */
    public void getSupervisorDetail(String userId, String data, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(318);
        engine.enqueue(server.getSupervisorDetail(userId, data), getContext(), request, this, listener);
    }

    /**
     * 获取该群的所有成员用户id和群组id关系
     */
    public void queryUserRelation(String userId, String groupId, String type, Response.ResponseListener listener) {
        // Shares id 261 with getGroupMembers, but never sets valid, so the 261 branch does not
        // cache this reply.
        Request request = new Request();
        request.setRequestId(261);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        request.setData(info);
        HashMap<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(type)) {
            params.put("type", type);
        }
        engine.enqueue(server.queryUserRelation(groupId, userId, params), getContext(), request, this, listener);
    }

    /**
     * 获取学校基本信息
     */
    public void getSchoolBasicInfo(String userId, String name, String schoolId, boolean isValid, Response.ResponseListener listener) {
        // The second path argument comes from GroupSessionFacade.getParentId(). The 314 branch
        // saves the reply into ogUri and caches it.
        Request request = new Request();
        request.setRequestId(314);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setName(name);
        info.setValid(isValid);
        info.setParentId(schoolId);
        request.setData(info);
        engine.enqueue(server.getSchoolBasicInfo(schoolId, GroupSessionFacade.getParentId()), getContext(), request, this, listener);
    }

    /**
     * 老师任教班级树状图
     */
    public void getTreeGroups(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(374);
        engine.enqueue(server.getTreeGroups(userId), getContext(), request, this, listener);
    }

    public void getSupervisorDetailByProject(String userId, String data, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(318);
        engine.enqueue(server.getSupervisorDetailByProject(userId, data), getContext(), request, this, listener);
    }

    /**
     * Always sends level 1; schoolId is sent only when non-empty. The 323 branch caches under
     * userId, name and parentId.
     */
    public void getSchoolGroupList(String userId, String schoolId, String name, boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(323);
        GroupRequestParams info = new GroupRequestParams();
        info.setName(name);
        info.setValid(isValid);
        info.setParentId(schoolId);
        info.setUserId(userId);
        request.setData(info);
        HashMap<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(schoolId)) {
            params.put("schoolId", schoolId);
        }
        if ("1160".equals(name)) {
            params.put("userId", userId);
        }
        params.put("level", "1");
        engine.enqueue(server.getSchoolGroupList(params), getContext(), request, this, listener);
    }

    /**
     * 根据群组获取用户列表
     *
     * @param groupId  群组ID
     * @param listener 消息响应监听器
     */
    public void getUserList(String groupId, Response.ResponseListener listener) {
        // The userId comes from the current UserInfo rather than a parameter. The 333 branch
        // caches under the fixed name "get_user_list".
        Request request = new Request();
        request.setRequestId(333);
        GroupRequestParams info = new GroupRequestParams();
        info.setGroupId(groupId);
        info.setUserId(UserInfo.getInstance().getUserId());
        request.setData(info);
        engine.enqueue(server.getUserList(groupId), getContext(), request, this, listener);
    }

    /**
     * 添加群组成员
     *
     * @param userId   用户 ID
     * @param groupId  群组 ID
     * @param listener 消息响应监听器
     */
    public void addGroupMember(String userId, String groupId, Response.ResponseListener listener) {
        // The groupId is the request data; the 257 branch broadcasts JOIN_GROUP with the group id
        // the server returns.
        Request request = new Request();
        request.setRequestId(257);
        request.setData(groupId);

        GroupRelationList data = new GroupRelationList();
        ArrayList<GroupRelationInfo> groupInfos = new ArrayList<GroupRelationInfo>(1);
        GroupRelationInfo groupInfo = new GroupRelationInfo();
        groupInfo.setUserId(userId);
        groupInfo.setGroupId(groupId);
        groupInfo.setStatus("1");
        groupInfos.add(groupInfo);
        data.setRelations(groupInfos);
        engine.enqueue(server.joinGroup(data), getContext(), request, this, listener);
    }

    /**
     * 获取学校成员列表
     */
    public void getSchoolMembersList(String userId, String name, String parentId, boolean valid,
                                     Response.ResponseListener listener) {
        // The 377 branch saves the reply into ogUri and caches it when valid is true.
        Request request = new Request();
        request.setRequestId(377);
        GroupRequestParams params = new GroupRequestParams();
        params.setUserId(userId);
        params.setName(name);
        params.setValid(valid);
        params.setParentId(parentId);
        request.setData(params);
        engine.enqueue(server.getSchoolMembersList(parentId), getContext(), request, this, listener);
    }

    /**
     * 获取学生成员
     */
    public Call<GroupResp> getSchoolStudentList(String userId, String name, String parentId, boolean valid, Response.ResponseListener listener) {
        // Cached by the 326 branch under userId, name and parentId when valid is true.
        GroupRequestParams req = new GroupRequestParams();
        req.setUserId(userId);
        req.setParentId(parentId);
        req.setName(name);
        req.setValid(valid);
        Request request = new Request();
        request.setRequestId(326);
        request.setData(req);
        Call<GroupResp> call = server.getSchoolStudentList(userId, parentId);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 获取发布设置
     */
    public void getVScreenPublishSetting(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(363);
        engine.enqueue(server.getVScreenPublishSetting(userId), getContext(), request, this, listener);
    }

    public void queryDepotManages(String userId, String schoolId, Response.ResponseListener listener) {
        enqueue2(server.queryDepotManages(schoolId), 365, buildCacheKey(userId, schoolId, String.valueOf(365)), listener);
    }

    public void queryMicroProtal(String userId, Response.ResponseListener listener) {
        enqueue2(server.queryMicroProtal(userId), 1095, null, listener);
    }

    /**
     * The map is created with capacity 1 for the single schoolId entry.
     */
    public void queryPublishGroups(String schoolId, String userId, Response.ResponseListener listener) {
        Map<String, String> params = CollectionFactory.newMap(1);
        params.put("schoolId", schoolId);
        enqueue2(server.queryPublishGroups(params), 349, buildCacheKey(userId, schoolId, String.valueOf(349)), listener);
    }

    public void getSchoolWaitToAuthList(String userId, String name, String groupId, boolean valid, Response.ResponseListener listener) {
        enqueue2(server.getSchoolWaitToAuthList(groupId), 356, buildCacheKey(userId, groupId, name), listener);
    }

    public void querySchoolList(String userId, Response.ResponseListener listener) {
        enqueue2(server.querySchoolList(userId), 367, null, listener);
    }

    /**
     * Unlike getGroupUserInfos, queryType itself is the name, and no userType is sent.
     */
    public void queryGroupUserInfos(String userId, String queryType, String groupId,
                                    boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(316);

        GroupRequestParams reqInfo = new GroupRequestParams();
        reqInfo.setUserId(userId);
        reqInfo.setGroupId(groupId);
        reqInfo.setName(queryType);
        reqInfo.setValid(isValid);
        request.setData(reqInfo);
        HashMap<String, String> params = new HashMap<String, String>();
        if (!StringUtils.isEmpty(queryType)) {
            params.put("queryType", queryType);
        }
        engine.enqueue(server.getGroupUserInfos(groupId, params), getContext(), request, this, listener);
    }

    /**
     * onResponse has no case for 345.
     */
    public void queryUserRelations(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(345);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        request.setData(info);
        engine.enqueue(server.queryUserRelation(userId), getContext(), request, this, listener);
    }

    /**
     * 获取不活跃成员
     *
     * @param userId   用户ID
     * @param groupId  群组ID
     * @param name     名称
     * @param valid    是否有效
     * @param listener 消息响应监听器
     */
    public void getUnActiveMember(String userId, String groupId, String name, boolean valid, Response.ResponseListener listener) {
        // Cached by the 276 branch when valid is true.
        Request request = new Request();
        request.setRequestId(276);
        GroupRequestParams info = new GroupRequestParams();
        info.setUserId(userId);
        info.setGroupId(groupId);
        info.setName(name);
        info.setValid(valid);
        request.setData(info);
        engine.enqueue(server.getUnActiveMember(groupId), getContext(), request, this, listener);
    }

    /**
     * 查询访客列表
     */
    public void queryVisitorDatas(String userId, Response.ResponseListener listener) {
        // The 1088 branch saves the returned groups for the userId held in this GroupQueryData;
        // its timestamp is fixed at 0.
        GroupQueryData queryData = new GroupQueryData();
        queryData.setTimestamp(0L);
        queryData.setUserId(userId);
        enqueue2(server.queryVisitorDatas(), 1088, queryData, listener);
    }

    /**
     * The 315 branch saves the reply into ogUri and caches it when valid is true.
     */
    public void getWaitAuthList(String userId, String name, String parentId, boolean isValid, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(315);
        GroupRequestParams requestParams = new GroupRequestParams();
        requestParams.setUserId(userId);
        requestParams.setName(name);
        requestParams.setValid(isValid);
        requestParams.setParentId(parentId);
        request.setData(requestParams);
        engine.enqueue(server.getWaitAuthList(parentId), getContext(), request, this, listener);
    }

    /**
     * 响应
     *
     * @param response 响应
     */
    @Override
    public void onResponse(Response response) {
        // super.onResponse always runs first. The switch then saves, caches or broadcasts by
        // request id. Branches stop early on null data, a code other than 1, or, where checked, a
        // request whose valid flag is false.
        super.onResponse(response);
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            // Add-group replies (256 and 279) are merged into gUri under groupLock. Change
            // notifications follow only when the save succeeded.
            case 256:
            case 279: {
                GroupResp data = (GroupResp) response.getData();
                if ((data != null) && (data.getCode() == 1)) {
                    List<GroupInfo> groupInfos = data.getGroups();
                    String userId = (String) requestInfo.getData();
                    boolean result;
                    try {
                        groupLock.lock();
                        result = saveGroupResp(getContext(), data, userId, false, false, 0);
                    } finally {
                        groupLock.unlock();
                    }
                    if (result) {
                        notifyGroupChanges(getContext(), data);
                    }
                    // Only 256 broadcasts ADD_GROUP; 279 just saves.
                    if (256 == requestId) {
                        Intent intent = new Intent("cn.soldalix.classtree.action.ADD_GROUP");
                        if ((groupInfos != null) && !groupInfos.isEmpty()) {
                            GroupInfo group = groupInfos.get(0);
                            // The extras are added only when the first returned group has status
                            // "1" and an id. The broadcast itself is sent regardless.
                            if ("1".equals(group.getStatus()) && (null != group.getId())) {
                                String groupType = group.getType();
                                if (groupType != null) {
                                    intent.putExtra("group_type", groupType);
                                }
                                intent.putExtra("group_id", String.valueOf(group.getId()));
                            }
                        }
                        sendBroadcast2(getContext(), intent);
                    }
                }
                break;
            }
            // Nothing is saved for 257; only the JOIN_GROUP broadcast is sent, carrying the group
            // id when the first returned group has status "1".
            case 257: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<GroupInfo> groupInfos = data.getGroups();
                    Intent intent = new Intent("cn.soldalix.classtree.action.JOIN_GROUP");
                    if ((groupInfos != null) && !groupInfos.isEmpty()) {
                        GroupInfo group = groupInfos.get(0);
                        if ("1".equals(group.getStatus()) && (null != group.getId())) {
                            intent.putExtra("group_id", String.valueOf(group.getId()));
                        }
                    }
                    sendBroadcast2(getContext(), intent);
                }
                break;
            }
            // Merge branch for group-list, app-relation and update replies. It decides whether
            // this save is a full wipe and whether one group's app relations are replaced, then
            // saves under groupLock.
            case 259:
            case 263:
            case 265:
            case 285:
            case 291:
            case 307:
            case 320:
            case 2844:
            case 10498: {
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                // Only 259 and 291 can start as a full wipe; every other id merges.
                boolean clearAll = (requestId == 259 || requestId == 291);
                boolean clearRelations = true;
                String userId;
                String groupId = null;
                // For 259 the request data is GroupQueryData, which supplies the userId and the
                // timestamp sent.
                if (259 == requestId) {
                    GroupQueryData gqd = (GroupQueryData) requestInfo.getData();
                    userId = gqd.getUserId();
                    // A non-zero timestamp means an incremental fetch, so the local rows are
                    // merged instead of being wiped.
                    if (gqd.getTimestamp() != 0L) {
                        clearAll = false;
                    }
                    // 服务器要求清除全部时强制清除
                    if ((data.getForceClear() != null) && data.getForceClear().equals(1)) {
                        // A server forceClear of 1 turns the save into a full wipe, even for an
                        // incremental fetch.
                        FileLogger.info("GroupEvent", "force clear all");
                        clearAll = true;
                    }
                    // A group-list save never replaces app relations.
                    clearRelations = false;
                } else if (320 == requestId) {
                    // For 320, groupId limits the relation replacement to that group. The group's
                    // app relations are deleted and reinserted only when the server sets
                    // forceClear to 1.
                    GroupQueryData gqd = (GroupQueryData) requestInfo.getData();
                    userId = gqd.getUserId();
                    groupId = gqd.getGroupId();
                    if ((data.getForceClear() != null) && data.getForceClear().equals(1)) {
                        FileLogger.info("GroupEvent", "force clear all");
                    } else {
                        clearRelations = false;
                    }
                } else {
                    // All other ids here carry the userId string as their request data.
                    userId = (String) requestInfo.getData();
                    clearRelations = false;
                }
                // While UserInfo's pending flag is set, no save wipes the tables, whatever the id
                // or forceClear says.
                if (UserInfo.getInstance().pending) {
                    clearAll = false;
                }

                boolean result;
                try {
                    groupLock.lock();

                    // 增量同步时返回的时间早于本地保存的时间则丢弃
                    if (259 == requestId) {
                        // Stale check for incremental lists. Example: the request was sent with ts
                        // 1000, another save already stored 5000, and this reply says 4000, so it
                        // is dropped. The return runs inside the try, so finally still releases
                        // the lock.
                        long timestamp = ((GroupQueryData) requestInfo.getData()).getTimestamp();
                        Long responseTimestamp = data.getTs();
                        if (timestamp != 0L && responseTimestamp != null) {
                            long cachedTimestamp = UserPrefsCache.loadQueryGroupListTs(getContext(), userId);
                            if (responseTimestamp < cachedTimestamp) {
                                return;
                            }
                        }
                    }

                    // Replies for 307, and for 263 when the current user is an education manager,
                    // go to ogUri; the rest go to gUri.
                    Uri uri = (requestId == 307 || (requestId == 263
                            && UserPrefsCache.isEduManager(getContext(), UserInfo.getInstance().getUserId())))
                            ? ClassTreeContract.GUris.ogUri : ClassTreeContract.GUris.gUri;

                    // Argument mapping: first is clearAll, ignoreUpdateGRA is clearRelations,
                    // state is 0, and relationGroupId is groupId, which is set only for 320.
                    result = saveGroupResp(getContext(), uri, data, userId, clearAll, clearRelations, 0, groupId);
                    // The group-list timestamp is advanced only after a successful save, so a
                    // failed save is fetched again from the old timestamp.
                    if (result && 259 == requestId) {
                        Long responseTimestamp = data.getTs();
                        if (responseTimestamp != null) {
                            UserPrefsCache.saveQueryGroupListTs(getContext(), userId, responseTimestamp.longValue());
                        }
                    } else if (result && 320 == requestId) {
                        // For 320 the timestamp is saved per user and group, not in the list
                        // timestamp.
                        Long responseTimestamp = data.getTs();
                        if (responseTimestamp != null) {
                            GroupQueryData gqd = (GroupQueryData) requestInfo.getData();
                            UserPrefsCache.saveGroupRelationTs(getContext(), gqd.getUserId(), gqd.getGroupId(),
                                    responseTimestamp.longValue());
                        }
                    }
                } finally {
                    groupLock.unlock();
                }
                // After a full wipe no per-group notification is sent; only merged saves notify
                // gUri/<id>.
                if (result && !clearAll) {
                    notifyGroupChanges(getContext(), data);
                }
                break;
            }
            // The request data is ExitGroupData (see exitGroups), and its groupNumber is sent as
            // the group_number extra.
            case 260: {
                BaseResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    Intent intent = new Intent("cn.soldalix.classtree.action.EXIT_GROUP");
                    ExitGroupData egd = (ExitGroupData) requestInfo.getData();
                    intent.putExtra("group_number", egd.getGroupNumber());
                    sendBroadcast2(getContext(), intent);
                }
                break;
            }
            // Cache branch for member and group list replies. When valid is set and the reply has
            // relations or groups, the whole reply is stored under a buildGroupFileKey key;
            // nothing is written to the provider.
            case 261:
            case 264:
            case 267:
            case 276:
            case 277:
            case 282:
            case 283:
            case 289:
            case 295:
            case 306:
            case 316:
            case 319:
            case 323:
            case 326:
            case 337:
            case 364: {
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                // valid false means the caller asked not to cache, so the reply only reaches the
                // listeners.
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                List<GroupRelationInfo> relationInfos = data.getRelations();
                // A reply with neither relations nor groups is not cached, so an earlier cached
                // list stays in place.
                if ((relationInfos == null || relationInfos.isEmpty())
                        && (data.getGroups() == null || data.getGroups().isEmpty())) {
                    return;
                }
                String userId = info.getUserId();
                String groupId = info.getGroupId();
                String name = info.getName();
                String type = info.getType();
                String parentId = info.getParentId();
                // The type, when set, replaces parentId in the last slot. Example: userId "7",
                // name "m", groupId "42", empty type and parentId "3" give
                // "group_file_u_7t_mg_42p_3".
                String key = buildGroupFileKey(userId, name, groupId, StringUtils.isEmpty(type) ? parentId : type);
                Utility.saveContentToCache(getContext(), userId, key, data);
                break;
            }
            // The valid flag is checked before the reply is read; the SchoolResponse is cached
            // under userId, name, groupId and parentId.
            case 266: {
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                BaseResp data = (SchoolResponse) response.getData();
                if (data != null && data.getCode() == 1) {
                    String userId = info.getUserId();
                    String groupId = info.getGroupId();
                    String parentId = info.getParentId();
                    String name = info.getName();
                    Utility.saveContentToCache(getContext(), userId, buildGroupFileKey(userId, name, groupId, parentId), data);
                }
                break;
            }
            // Replies with relations are merged into the provider for the String request data.
            // There is no lock and no broadcast here.
            case 269:
            case 301: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String userId = (String) requestInfo.getData();
                    List<GroupRelationInfo> relationInfos = data.getRelations();
                    if (relationInfos != null && !relationInfos.isEmpty()) {
                        saveGroupResp(getContext(), data, userId, false, false, 0);
                    }
                }
                break;
            }
            // Only replies that contain groups are cached, under userId, name and groupId with no
            // last segment.
            case 270:
            case 293:
            case 300: {
                GroupResp data = (GroupResp) response.getData();
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                if (data != null && data.getCode() == 1) {
                    List<GroupInfo> groupInfos = data.getGroups();
                    if (groupInfos != null && !groupInfos.isEmpty()) {
                        String userId = info.getUserId();
                        String groupId = info.getGroupId();
                        String name = info.getName();
                        Utility.saveContentToCache(getContext(), userId, buildGroupFileKey(userId, name, groupId, null), data);
                    }
                }
                break;
            }
            // Writes a memo name to the person-memo table and, as wuName, to the conversation rows
            // of that person. Both updates go in one batch.
            case 271:
            case 273: {
                // 常用交流人备注名
                BaseResp data = (BaseResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    OperatorInfo nickname;
                    String userId;
                    // For 273 the nickname comes from the server reply. For 271 it comes from the
                    // OperatorInfo sent in modifyPersonMemoName.
                    if (requestId == 273) {
                        nickname = ((UserNicknameResp) data).getUserNickname();
                        userId = (String) requestInfo.getData();
                    } else {
                        nickname = (OperatorInfo) requestInfo.getData();
                        // The userId is rebuilt from the OperatorInfo's numeric id; a null id
                        // skips the whole update.
                        userId = (nickname.getUserId() != null) ? String.valueOf(nickname.getUserId()) : null;
                    }
                    if ((nickname != null) && (userId != null)) {
                        Long pId = nickname.getOperatorId();
                        String nickName = nickname.getNickname();
                        // Nothing is written without a person id or with an empty nickname.
                        if (pId != null && !StringUtils.isEmpty(nickName)) {
                            String personId = String.valueOf(pId);
                            try {
                                personMemoLock.lock();
                                ContentResolver cResolver = getContext().getContentResolver();
                                ContentValues values = new ContentValues(3);
                                values.put("personId", personId);
                                values.put("name", nickName);
                                values.put("userId", userId);
                                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                // Both operations are updates, so a person with no existing row in
                                // either table gets no new row.
                                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.PmiUris.contentUri)
                                        .withValues(values)
                                        .withSelection("personId=? AND userId=?", new String[]{personId, userId}).build());
                                values.clear();
                                // The shared ContentValues is cleared and reused for the second
                                // operation.
                                values.put("wuName", nickName);
                                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.IsUris.isUri)
                                        .withValues(values)
                                        .withSelection("wuId=? AND userId=?", new String[]{personId, userId}).build());
                                try {
                                    // A batch failure is only logged; the lock is still released
                                    // in the outer finally.
                                    cResolver.applyBatch("cn.soldalix.classtree", operations);
                                } catch (Exception e) {
                                    FileLogger.errorWithThrowable("GroupManager", "save person memo info error", e);
                                } finally {
                                    operations.clear();
                                }
                            } finally {
                                personMemoLock.unlock();
                            }
                        }
                    }
                }
                break;
            }
            // Writes the sort values returned after updateGroupSort into the gUri rows of the
            // user, matched by group number. Failures are logged only.
            case 278: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    SystemClock.uptimeMillis();
                    String userId = (String) requestInfo.getData();
                    ContentValues values = new ContentValues();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    List<GroupInfo> groupInfos = data.getGroups();
                    if (groupInfos != null && !groupInfos.isEmpty()) {
                        for (GroupInfo info : groupInfos) {
                            // The selection matches on number, so the returned GroupInfo must
                            // carry its number in getGroupId.
                            String[] args = {userId, info.getGroupId()};
                            values.clear();
                            values.put("sort", info.getSort());
                            operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.GUris.gUri)
                                    .withValues(values)
                                    .withSelection("userId=? AND number=?", args).build());
                        }
                        if (operations.isEmpty()) {
                            return;
                        }
                        try {
                            SystemClock.uptimeMillis();
                            ContentProviderResult[] results = getContext().getContentResolver()
                                    .applyBatch("cn.soldalix.classtree", operations);
                            if (results == null || results.length != operations.size()
                                    || !MGProvider.isBatchSuccessful(results)) {
                                FileLogger.warn("GroupManager", "groupDrop failed.");
                            }
                        } catch (Exception e) {
                            FileLogger.errorWithThrowable("GroupManager", "groupDrop error.", e);
                        } finally {
                            operations.clear();
                        }
                    }
                }
                break;
            }
            // Applies an app-relation edit. Only relation ids already stored for the user are
            // touched, and only their display mode and sort values change.
            case 284: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<GroupAppRelationInfo> relations = data.getAppRelations();
                    if (relations != null && !relations.isEmpty()) {
                        String userId = (String) requestInfo.getData();
                        if (StringUtils.isEmpty(userId)) {
                            return;
                        }
                        ArrayList<String> existIds = null;
                        ArrayList<String> ids = new ArrayList<String>();
                        // The same live-id rules as the builders pick which ids to look up.
                        for (GroupAppRelationInfo info : relations) {
                            if (info == null) {
                                continue;
                            }
                            Long id = info.getId();
                            if (id != null && id >= 1L && !"d".equals(info.getStatus())) {
                                String value = String.valueOf(id);
                                if (!ids.contains(value)) {
                                    ids.add(value);
                                }
                            }
                        }
                        if (!ids.isEmpty()) {
                            existIds = ContentQueries.GroupApp.getAppIds(getContext(),
                                    ids.toArray(new String[ids.size()]), userId);
                            ids.clear();
                        }
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        for (GroupAppRelationInfo info : relations) {
                            ContentValues values = new ContentValues();
                            String id = String.valueOf(info.getId());
                            // Relations not yet stored locally are skipped rather than inserted.
                            if (existIds != null && existIds.contains(id)) {
                                // Only non-null dm and sort values are written, so a field the
                                // server left out keeps its local value.
                                if (info.getDisplayMode() != null) {
                                    values.put("dm", info.getDisplayMode());
                                }
                                if (info.getSort() != null) {
                                    values.put("sort", info.getSort());
                                }
                                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.GarUris.garUri)
                                        .withValues(values)
                                        .withSelection("aId=? AND userId=?", new String[]{id, userId}).build());
                            }
                        }
                        try {
                            ContentProviderResult[] results = getContext().getContentResolver()
                                    .applyBatch("cn.soldalix.classtree", operations);
                            if (results == null || results.length != operations.size()
                                    || !MGProvider.isBatchSuccessful(results)) {
                                FileLogger.info("GroupManager", "save success");
                            }
                        } catch (Exception e) {
                            FileLogger.errorWithThrowable("GroupManager", "save error.", e);
                        } finally {
                            operations.clear();
                        }
                    }
                }
                break;
            }
            // Caches the UserStatResp under userId, name and groupId when valid is true.
            case 286: {
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                BaseResp data = (UserStatResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String userId = info.getUserId();
                    String groupId = info.getGroupId();
                    Utility.saveContentToCache(getContext(), userId, buildGroupFileKey(userId, info.getName(), groupId, null), data);
                }
                break;
            }
            // Caches the GroupApplyResp under userId, name and groupId when valid is true.
            case 294: {
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                BaseResp data = (GroupApplyResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String userId = info.getUserId();
                    String groupId = info.getGroupId();
                    Utility.saveContentToCache(getContext(), userId, buildGroupFileKey(userId, info.getName(), groupId, null), data);
                }
                break;
            }
            case 297: {
                // 查询毕业班
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                // The graduate list is cached only when valid is set, under userId, name, groupId
                // and parentId.
                if (!info.isValid()) {
                    return;
                }
                BaseResp data = (GraduateList) response.getData();
                if ((data != null) && (data.getCode() == 1)) {
                    String name = info.getName();
                    String userId = info.getUserId();
                    String parentId = info.getParentId();
                    String key = buildGroupFileKey(userId, name, info.getGroupId(), parentId);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            case 299: {
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                BaseResp data = (SchoolResponse) response.getData();
                if ((data != null) && (data.getCode() == 1)) {
                    String name = info.getName();
                    String userId = info.getUserId();
                    // The key has only the userId and name segments.
                    String key = buildGroupFileKey(userId, name, null, null);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            // Replaces the user's forbid metadata: both forbid types are deleted, then every
            // returned metadata row is inserted in the same batch.
            case 302: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String userId = (String) requestInfo.getData();
                    Context context = getContext();
                    List<MetaData> metaDatas = data.getMetaDatas();
                    SystemClock.uptimeMillis();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    operations.add(ContentProviderOperation.newDelete(ClassTreeContract.MdUris.contentUri)
                            .withSelection("mT IN (?,?) AND userId=?",
                                    new String[]{"m_is_forbid_im", "m_is_forbid_setting", userId}).build());
                    // delta false and a null ContentValues mean every row is inserted, with a
                    // fresh ContentValues created inside.
                    buildMetaDataOps(context, operations, userId, metaDatas, null, false, 0, null);
                    try {
                        SystemClock.uptimeMillis();
                        ContentProviderResult[] results = context.getContentResolver()
                                .applyBatch("cn.soldalix.classtree", operations);
                        if (results != null && results.length == operations.size()
                                && MGProvider.isBatchSuccessful(results)) {
                            // The broadcast is sent only when every operation succeeded.
                            Utility.sendLocalBroadcast(context, "cn.soldalix.classtree.action.GET_FORBID_IM_DATA");
                        } else {
                            FileLogger.warn("GroupManager", "saveForbidImData failed.");
                        }
                    } catch (Exception e) {
                        FileLogger.errorWithThrowable("GroupManager", "saveForbidImData error.", e);
                    } finally {
                        operations.clear();
                    }
                }
                break;
            }
            // Caches the reply under userId, name and groupId when valid is true.
            case 304: {
                GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                if (!info.isValid()) {
                    return;
                }
                BaseResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String userId = info.getUserId();
                    String groupId = info.getGroupId();
                    String key = buildGroupFileKey(userId, info.getName(), groupId, null);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            // The code is checked before the valid flag; the key has no groupId segment.
            case 308: {
                BaseResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    GroupRequestParams info = (GroupRequestParams) response.getRequestInfo().getData();
                    if (!info.valid) {
                        return;
                    }
                    String parentId = info.getParentId();
                    String userId = info.getUserId();
                    String key = buildGroupFileKey(userId, info.getName(), null, parentId);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            // No valid check. The key uses the schoolId field in the second slot and parentId,
            // which holds the school id for these requests, in the last.
            case 309:
            case 311: {
                BaseResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    GroupRequestParams info = (GroupRequestParams) response.getRequestInfo().getData();
                    String userId = info.getUserId();
                    String parentId = info.getParentId();
                    String groupId = info.getGroupId();
                    String key = buildGroupFileKey(userId, info.getSchoolId(), groupId, parentId);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            // These replies are first merged into ogUri under the current UserInfo user, then
            // cached like the member lists. The save runs without groupLock.
            case 314:
            case 315:
            case 377: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    GroupRequestParams info = (GroupRequestParams) requestInfo.getData();
                    if (!info.isValid()) {
                        return;
                    }
                    saveGroupResp(getContext(), ClassTreeContract.GUris.ogUri, data,
                            UserInfo.getInstance().getUserId(), false, false, 0, null);
                    String userId = info.getUserId();
                    String groupId = info.getGroupId();
                    String name = info.getName();
                    String type = info.getType();
                    String parentId = info.getParentId();
                    String key = buildGroupFileKey(userId, name, groupId, StringUtils.isEmpty(type) ? parentId : type);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            case 333: {
                BaseResp data = (UserListResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    GroupRequestParams info = (GroupRequestParams) response.getRequestInfo().getData();
                    String userId = info.getUserId();
                    // The fixed "get_user_list" segment keeps this key apart from keys that use a
                    // caller's name.
                    String key = buildGroupFileKey(userId, "get_user_list", info.getGroupId(), null);
                    Utility.saveContentToCache(getContext(), userId, key, data);
                }
                break;
            }
            // Saves phase groups into ogUri when the reply has any; nothing is cached.
            case 378: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1 && data.getPhaseGroups() != null
                        && !data.getPhaseGroups().isEmpty()) {
                    // The phase groups are moved into the groups field because saveGroupResp reads
                    // groups, not phase groups.
                    data.setGroups(data.getPhaseGroups());
                    saveGroupResp(getContext(), ClassTreeContract.GUris.ogUri, data,
                            UserInfo.getInstance().getUserId(), false, false, 0, null);
                }
                break;
            }
            // Visitor groups are wrapped in a new GroupResp and merged into gUri. Change
            // notifications are sent after a successful save.
            case 1088: {
                GroupMessagesResp data = (GroupMessagesResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    GroupResp resp = new GroupResp();
                    resp.setGroups(data.groups);
                    GroupQueryData queryData = (GroupQueryData) requestInfo.getData();
                    if (saveGroupResp(getContext(), resp, queryData.getUserId(), false, false, 0)) {
                        notifyGroupChanges(getContext(), resp);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 获取门户
     *
     * @param userId   用户ID
     * @param listener 消息响应
     */
    public void queryWelcomeApp(String userId, Response.ResponseListener listener) {
        // Queued with id 368 and a cache key made from the userId and that id.
        enqueue2(server.queryWelcomeApp(), 368, buildCacheKey(userId, String.valueOf(368)), listener);
    }

    /**
     * Carries the userId, the timestamp sent and, for 320 only, the groupId from a request to its
     * onResponse branch. Being a non-static inner class, each instance belongs to a GroupManager.
     */
    public class GroupQueryData {
        private long timestamp;
        private String userId;
        private String groupId;

        public String getGroupId() {
            return groupId;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * Request data for exitGroups. The 260 branch reads only groupNumber, which holds the userId
     * passed to exitGroups.
     */
    public class ExitGroupData {
        private String groupNumber;
        private long[] ids;

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public void setIds(long[] ids) {
            this.ids = ids;
        }

        public long[] getIds() {
            return ids;
        }
    }

    /**
     * General request data for list and cache requests. Its fields are reused loosely by callers,
     * e.g. name may hold a user type or query type, and parentId a school id. onResponse builds
     * buildGroupFileKey keys from them.
     */
    public class GroupRequestParams {
        private String userId;
        private String groupId;
        private String schoolId;
        private String type;
        /**
         * Defaults to false. A request that never calls setValid(true) is skipped by every branch
         * that checks isValid.
         */
        private boolean valid;
        /**
         * Often a free label rather than a name: it becomes the second segment of the cache key.
         */
        private String name;
        private String parentId;
        private int page;

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }

        public String getSchoolId() {
            return schoolId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getParentId() {
            return parentId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
