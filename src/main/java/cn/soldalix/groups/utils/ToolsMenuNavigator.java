/*
 * Turns taps on a group's tool and app items into screen launches, and builds the item lists those
 * screens show. One shared instance, created by getInstance, keeps the details of the last tap in
 * fields, because some taps first send a request and finish later in onResponse or in
 * resumePendingItem rather than in the calling method. handleItemClick resolves the tapped object
 * to a GroupApp, records it as recently used and branches on its code; many branches build an
 * Intent, others hand off to startItemActivity and buildIntent. The list builders insert header
 * rows made by createItem with type 0 whenever the category name changes, and can prepend a
 * recently used section from RecentItemCache.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import app.duty.DutyStudentsModifyFragment;
import cn.soldalix.architecture.comm.BaseViewInfoFragment;
import cn.soldalix.architecture.comm.ClassInfoFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.GroupInfoListFragment;
import cn.soldalix.architecture.comm.PositionInfoFragment;
import cn.soldalix.architecture.comm.RecentItemCache;
import cn.soldalix.architecture.comm.SchoolInfoFragment;
import cn.soldalix.architecture.course.ClassCourseTableFragment;
import cn.soldalix.architecture.course.CourseTableContainerFragment;
import cn.soldalix.architecture.crm.CrmSummaryListFragment;
import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.architecture.dormitory.DormitoryRoomListFragment;
import cn.soldalix.architecture.dormitory.DormitorySchoolListFragment;
import cn.soldalix.architecture.institutional_info.InsitutionColumnListFragment;
import cn.soldalix.architecture.institutional_info.InstitutionalInfoGroupListFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.architecture.viot.VIotGroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.AppEntry;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.UrlData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.Main;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.EventMessageListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.WaitAuthorListFragment;
import cn.soldalix.groups.ui.userselect.fragment.UserListFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 工作台导航到页面的工具类，将其余页面的逻辑抽离出来
 */

public class ToolsMenuNavigator implements Response.ResponseListener {

    /**
     * Created lazily by getItemProvider with the application context and dropped by clear, so the
     * next call builds a new one.
     */
    private GroupManager mItemProvider;
    /**
     * App list of the group last opened from a Message in handleItemClick; findItemForMessage
     * searches it, so it must be loaded first.
     */
    private List<ContentQueries.GroupApp> mGroupApps;
    /**
     * Created on first use in the code "1005" branch of handleItemClick to load the child list;
     * clear drops it.
     */
    private SummaryLogic mRequestHelper;
    /**
     * App whose opening waits on the app-manager request in handleItemClick; resumePendingItem
     * reopens it from here, and clear does not reset it.
     */
    private ContentQueries.GroupApp mCurrentItem;
    /**
     * Backing field of getDataCache; stays null until the first group-list request in buildIntent.
     */
    private CrmManager mDataCache;

    /**
     * Set by handleItemClick from its groupNumber argument, not from a group id; see the mapping
     * note there.
     */
    private String mGroupId;
    private String mUserRole;
    private String mOwnerId;
    private String mOrgId;
    private Context mAppContext;
    /**
     * Read by needsGroupCheck in buildIntent and by the codes "10037" and "10038" in
     * handleItemClick, so a direct call to buildIntent uses whatever the last click stored.
     */
    private String mOrgType;
    /**
     * Passed to getCRMGroupList in buildIntent and put into the entity for code "10038".
     */
    private String mTokenId;
    /**
     * Code and name of the last resolved item; onResponse uses them to type and title the screen
     * it opens after the group list arrives.
     */
    private String mItemCode;
    private String mTitle;


    /**
     * Whichever context reaches getInstance first is the one kept in mAppContext and used for
     * later launches.
     */
    private static ToolsMenuNavigator sInstance;

    /**
     * Private, so getInstance is the way to obtain an instance.
     */
    private ToolsMenuNavigator(Context context) {
        mAppContext = context;
    }

    @NonNull
    private GroupManager getItemProvider(Context context) {
        // Built once and reused until clear sets the field back to null.
        if (mItemProvider == null) {
            mItemProvider = new GroupManager(context.getApplicationContext());
        }

        return mItemProvider;
    }

    /**
     * 获取消息对应的应用的点击实体.
     *
     * @param item 消息数据
     * @return 应用的点击实体 {@link ContentQueries.GroupApp}
     */
    private ContentQueries.GroupApp findItemForMessage(Object item) {
        // The cast assumes the caller checked the type; handleItemClick calls this only inside its
        // instanceof Message branch.
        Message msg = (Message) item;

        // Returns the first app whose type equals the message's type, or null when the list is
        // null, empty or has no match; a message of type "1212" picks the first loaded app of type
        // "1212".
        if (Utility.isNotEmpty(mGroupApps)) {
            for (ContentQueries.GroupApp groupItem : mGroupApps) {
                if (groupItem != null && groupItem.getType().equals(msg.getType())) {
                    return groupItem;
                }
            }
        }
        return null;
    }

    /**
     * 是否是平台统计应用
     */
    private boolean isPlatformItem(String is, String uR) {
        // True only for role "5" with code "1207"; buildIntent then opens VIotGroupListFragment
        // when the group is online.
        return "5".equals(uR) && "1207".equals(is);
    }
    /**
     * 是否需要检查群的数量
     *
     * @param is 应用 code
     * @param uR 用户角色
     * @param groupType 群类型
     */
    private boolean needsGroupCheck(String is, String uR, String groupType) {
        // Role "5" is required. For any code other than "104901" the result is true; for "104901"
        // it is true only when groupType is "100000". Example: ("104901", "5", null) gives false,
        // ("1300", "5", anything) gives true, and any other role gives false.
        return "5".equals(uR) && (!"104901".equals(is) || (!StringUtils.isEmpty(groupType) && String.valueOf(100000).equals(groupType)));
    }
    private boolean isCourseRelatedItem(String is, String uR) {
        // True for role "5" with one of the ten codes listed; buildIntent tests this before
        // needsGroupCheck, so online clicks on these codes open TerminalGroupListFragment and do
        // not start the group-list request.
        return "5".equals(uR) && ("1227".equals(is) ||
                "1226".equals(is) ||
                "1246".equals(is) ||
                "1131".equals(is) ||
                "1243".equals(is) ||
                "1221".equals(is) ||
                "1204".equals(is) ||
                "1279".equals(is) ||
                "1263".equals(is) ||
                "1282".equals(is));
    }
    private CrmManager getDataCache() {
        // Same lazy pattern as getItemProvider, built from the application context of the stored
        // context.
        if (mDataCache != null) {
            return mDataCache;
        }
        mDataCache = new CrmManager(mAppContext.getApplicationContext());
        return mDataCache;
    }
    public static ToolsMenuNavigator getInstance(Context context) {
        // Double-checked locking: the outer test skips the lock once the instance exists, the
        // inner one stops two threads that both saw null from each creating one. Later calls
        // ignore their context argument.
        if (sInstance == null) {
            synchronized (ToolsMenuNavigator.class) {
                if (sInstance == null) {
                    sInstance = new ToolsMenuNavigator(context);
                }
            }
        }

        return sInstance;
    }
    /**
     * 生成应用详情页的 Intent，需要先查询群列表时返回 null.
     *
     * @param title        应用 name
     * @param groupName    群名称
     * @param groupId      群 id
     * @param is           应用 code
     * @param uR           用户角色
     */
    @SuppressWarnings("SameParameterValue")

    public Intent buildIntent(Class clazz, Class subClazz, String title, String
            groupName, String groupId, String is,
                                           String uN, String uR,
                                           boolean isLongOnline){
        // The result is null only on the path that starts the asynchronous group-list request;
        // callers must treat null as the screen being opened later by onResponse.
        Intent intent = null;
        SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(groupId,
                uN, uR, groupName);
        // Category defaults to 2 and the chain below overrides it: online-course codes get 12,
        // "1232" and "1233" get 7 with their own message type, "1160" and "1162" get 18.
        // Utility.setTypeCode then runs for every code.
        p.setCategory(2);
        if (Utility.isOnlineCourseCode(is)) {
            p.setCategory(12);
        } else if ("1232".equals(is)) {
            p.setCategory(7);
            p.setMessageType("1232");
        } else if ("1233".equals(is)) {
            p.setCategory(7);
            p.setMessageType("1233");
        } else if ("1160".equals(is) || "1162".equals(is)) {
            p.setCategory(18);
        }
        Utility.setTypeCode(p, is);
        // Branch order matters: "1046" wins regardless of role or online state, then the role-"5"
        // course list, then the role-"5" platform code, and only then the generic search screen.
        // Example: code "1204", role "5", online goes to TerminalGroupListFragment; the same code
        // offline reaches the search screen.
        if ("1046".equals(is)) {
            // 客户管理列表（CRM）
            intent = NormalActivity.newCustomerListIntent(mAppContext, groupId, uN, groupName, uR);
        } else if (isLongOnline && isCourseRelatedItem(is, uR)) {
            ParameterEntity entity =
                    new ParameterEntity.ParameterEntityBuilder().setGroupId(groupId).setGroupNumber(uN).setGroupName(groupName).setUserRole(uR).setManager(true).setTitle(title).setAppType(is).build();
            intent = TerminalGroupListFragment.createIntent(mAppContext, entity);
        } else if (isLongOnline && isPlatformItem(is, uR)) {
            ParameterEntity entity =
                    new ParameterEntity.ParameterEntityBuilder().setGroupId(groupId).setGroupNumber(uN).setGroupName(groupName).setUserRole(uR).setManager(true).setTitle(title).setAppType(is).build();
            intent = VIotGroupListFragment.createIntent(mAppContext, entity);
        } else {
            // Reads the fields mOrgType and mTokenId, not parameters. The request reports to this
            // object's onResponse, which builds the intent from the fields handleItemClick saved.
            if (isLongOnline && needsGroupCheck(is, uR, mOrgType)) {
                getDataCache().getCRMGroupList(mTokenId, is, this);
                return intent;
            }
            // The title is set only on this path; the other intents carry it through
            // ParameterEntity or not at all.
            p.setTitle(title);
            intent = SearchMessage.createOptionsIntent(mAppContext, p);
            // Only "1169" gets the from_where extra here.
            if ("1169".equals(is)) {
                intent.putExtra("from_where", is);
            }
        }

        // The launch goes through mAppContext, which need not be an Activity; Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context. setFlags
        // replaces any flags the factory already set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** 根据类型创建 icon 或 header */
    public ContentQueries.GroupApp createItem(int type, String name) {
        // itemType 0 is the value the list builders use for header rows, with the category name as
        // the header text.
        ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
        groupApp.itemType = type;
        groupApp.setAppCategoryName(name);

        return groupApp;
    }

    /** 根据资源文件id，获取字符串 */
    public String getString2(Context context, int resId) {
        return context.getString(resId);
    }
    /**
     * 生成 App item.
     *
     * @param groupType 群类型
     * @param addAppCenter 是否添加应用中心和活跃度
     */
    @SuppressWarnings("rawtypes")
    public ArrayList<ContentQueries.GroupApp> buildToolItems(Context context, String
            groupType, boolean addAppCenter,
            String userId, String groupId) {
        // Starts with a header titled by R.string.tools; the codes added below are built-in ones
        // that handleItemClick handles by name.
        ArrayList<ContentQueries.GroupApp> items = new ArrayList<>();
        items.add(createItem(0, getString2(context,R.string.tools)));

        // Example: groupType "22" with addAppCenter true yields the header, "10011", "10014",
        // "10012", "10015" and possibly "10013"; both "10000" and "10016" are left out for that
        // type.
        if (addAppCenter) {
            items.add(AppEntry.create(getString2(context,R.string.group_info_members),"10011",
                    context.getString(R.string.app_center_title), context.getString(
                    R.string.app_center_info),
                            R.drawable.app_center));
            if (!"22".equals(groupType)) {
                items.add(AppEntry.create(context.getString(R.string.group_info_members),
                        "10000",context.getString(R.string.vitality_indices),
                        context.getString(R.string.usesage_info),
                        R.drawable.active_app));
            }
        }
        items.add(AppEntry.create(getString2(context,R.string.group_info_members),"10014",
                context.getString(R.string.main_right_menu_filter_topic),
                context.getString(R.string.topic_info),
                R.drawable.ic_topic_in_panel_normal));
        items.add(AppEntry.create(getString2(context,R.string.group_info_members),"10012",
                context.getString(R.string.main_right_menu_filter_notification),
                context.getString(R.string.hint_info),
                R.drawable.ico_search_prompt_normal));

        // Group types "12", "13" and "14" get neither the image entry "10015" nor the file entry
        // "10016".
        if ((!"12".equals(groupType) && !"13".equals(groupType) && !"14".equals(groupType))) {
            items.add(AppEntry.create(getString2(context,R.string.group_info_members),"10015",
                    context.getString(R.string.main_right_menu_filter_image),
                    context.getString(R.string.ablum_info),
                    R.drawable.ic_images_in_panel_normal));
            if (!"22".equals(groupType)) {
                items.add(AppEntry.create(getString2(context,R.string.group_info_members),
                        "10016",context.getString(R.string.main_right_menu_filter_file),
                        context.getString(R.string.file_info),
                        R.drawable.ic_files_in_panel_normal));
            }
        }
        // "10013" needs a local member record for userId in this group; for group type "5" one of
        // the apps "1016", "1011" or "104901" must also be visible to the user.
        if (ContentQueries.GroupMember.findLatestMember(context, groupId, userId,
                userId) != null &&
                (!"5".equals(groupType) ||
                        ContentQueries.GroupApp.existsVisibleAppByGroups(context, groupId, new
                                String[]{"1016", "1011", "104901"}, userId, "1"))) {
            items.add(AppEntry.create(getString2(context,R.string.group_info_members),"10013",
                    context.getString(R.string.main_right_menu_filter_my),
                    context.getString(R.string.me_info),
                    R.drawable.ic_my_in_panel_normal));
        }

        return items;

    }

    /**
     * 查询用户可见的应用信息.
     *
     * @param groupId 群 id
     * @param userId  用户 id
     * @param groupType 群类型
     */
    public List<ContentQueries.GroupApp> getVisibleItems(Context context, String groupId, String
            userId,
                                    String groupType,
                                    boolean parent) {
        // The query runs before the type test, so its result is discarded when the type is
        // rejected.
        ArrayList<ContentQueries.GroupApp> list = GroupManager.queryGroupAppList(context,
                groupId, null, userId);
        ArrayList<ContentQueries.GroupApp> l = new ArrayList<ContentQueries.GroupApp>();
        // Returns null, not an empty list, for group types outside this set, so callers can tell
        // an unsupported type from a group with no apps.
        if ("1".equals(groupType) || "2".equals(groupType) ||
                "12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType) ||
                "5".equals(groupType) || "10".equals(groupType) || "8".equals(groupType) ||
                "9".equals(groupType) || "19".equals(groupType) || "16".equals(groupType) ||
                "23".equals(groupType) || "20".equals(groupType) || "25".equals(groupType)
        ) {
            if ("2".equals(groupType) || "1".equals(groupType) || "20".equals(groupType) ||
                    "23".equals(groupType) || "16".equals(groupType)) {
            }
        } else {
            return null;
        }

        // Copies into l and clears the queried list, then drops the first entry of type "1019".
        // The removal inside the for-each is followed at once by break, so the iterator is not
        // advanced after the change and no ConcurrentModificationException occurs; a second "1019"
        // entry would stay.
        if (list != null && !list.isEmpty()) {
            l.addAll(list);
            list.clear();
            for (ContentQueries.GroupApp ga : l) {
                if ("1019".equals(ga.getType())) {
                    l.remove(ga);
                    break;
                }
            }

            return l;
        }
        return l;
    }

    /**
     * 生成展示数据
     * @param groupNumber 群号，用于最近使用
     * @param groupId  用于查询可见的 crm 应用
     * @param list     已经排好序的列表
     */
    public List<ContentQueries.GroupApp> buildItemList(Context context, String groupNumber, String
             groupType, String groupId, boolean
            canChat, String userRole, List<ContentQueries.GroupApp> list,
                                        ArrayList<
                                                ContentQueries.GroupApp> recentItems) {
        // Null or empty input gives null rather than an empty list.
        if (Utility.isEmpty(list)) {
            return null;
        }

        List<ContentQueries.GroupApp> items = new ArrayList<ContentQueries.GroupApp>();
        String category = null;
        // Headers are added when the category name changes, so the input must already be grouped
        // by category. Items with isShowInAbout "1" are skipped entirely and do not open a header.
        for (ContentQueries.GroupApp item : list) {
            String t = item.getAppCategoryName();
            if (!StringUtils.isEmpty(t) && !t.equals(category) &&
                    !"1".equals(item.isShowInAbout)) {
                category = t;
                // Header
                items.add(createItem(0, category));
                // For the first CRM item the queried CRM apps take its place, since continue skips
                // adding it; later items of that category no longer start a header and are added
                // normally. Example: [A:X, B:X, C:CRM, D:CRM] becomes header X, A, B, header CRM,
                // queried CRM apps, D.
                if (category.equals("CRM")) {
                    List<ContentQueries.GroupApp> crmList = GroupManager.queryCrmApps(context,
                            groupId);// 可见的 crm 应用
                    if (Utility.isNotEmpty(crmList)) {
                        items.addAll(crmList);
                    }
                    continue;
                }
            }
            // Icon
            if (!"1".equals(item.isShowInAbout)) {
                items.add(item);
            }
        }

        // The recent section is keyed by group number, the same key handleItemClick uses when it
        // records a click.
        addRecentItems(context, groupNumber, items);
        return items;
    }

    /**
     * 添加最近使用
     *
     * @param groupId 群id
     * @param targetItems 需要添加的列表数据
     */
    public void addRecentItems(Context context, String groupId, List<ContentQueries.GroupApp> targetItems) {
        // Recent items go in at index 0, then the header at index 0 ahead of them, giving header,
        // recents, then the existing rows. Nothing changes when the cache has no entries for this
        // key.
        List<ContentQueries.GroupApp> recentItems = RecentItemCache.getInstance().getRecentItems
                (groupId);
        if (Utility.isNotEmpty(recentItems)) {
            if (Utility.isNotEmpty(recentItems)) {
                targetItems.addAll(0, recentItems);
                // Header
                targetItems.add(0, createItem(0, context
                        .getString(R.string.recently_use_hint)));
            }
        }
    }

    /**
     * Drops the lazily built helpers so they are rebuilt on next use; the stored click fields and
     * mCurrentItem remain.
     */
    public void clear() {
        if (mDataCache != null) {
            mDataCache = null;
        }
        if (mItemProvider != null) {
            mItemProvider = null;
        }

        if (mRequestHelper != null) {
            mRequestHelper = null;
        }
    }
    public void resumePendingItem(String title,String summary,
                                  String uN, String uR, boolean canChat) {
        // Does nothing when no click is pending. Arguments are passed on as they stand: the item's
        // name becomes the title, this method's title becomes groupName, summary becomes groupId,
        // uN and uR keep their slots and canChat becomes the online flag.
        ContentQueries.GroupApp item = mCurrentItem;
        if (item == null) {
            return;
        }
        startItemActivity(SearchMessageFragment.class,AppOperateDetailFragment.class,
                item.getName(), title, summary, mCurrentItem.getType(),uN, uR,canChat);
    }
    /**
     * 查询群里显示的应用，去掉只在关于里显示的.
     */
    public List<ContentQueries.GroupApp> getShownItems(Context context, String groupId, String
            userId, String userRole,
                                                            boolean parent) {
        // Removes entries with isShowInAbout "1" in place through the iterator, which avoids
        // ConcurrentModificationException; a null or empty query result is returned as it is.
        ArrayList<ContentQueries.GroupApp> list = GroupManager.queryGroupAppList(context,
                groupId, null, userId);
        if (Utility.isNotEmpty(list)) {
            Iterator<ContentQueries.GroupApp> its = list.iterator();
            while (its.hasNext()) {
                ContentQueries.GroupApp groupApp = its.next();
                if ("1".equals(groupApp.isShowInAbout)) {
                    its.remove();
                }
            }
        }
        return list;
    }

    /**
     * 生成带分类 header 的展示数据
     * @param groupId  用于查询可见的 crm 应用
     * @param list     已经排好序的列表
     */
    public List<ContentQueries.GroupApp> buildItemListWithHeaders(Context context, String
            groupId, List<ContentQueries.GroupApp> list) {
        // Same header and CRM handling as buildItemList, without the recently used section.
        if (Utility.isEmpty(list)) {
            return null;
        }

        List<ContentQueries.GroupApp> items = new ArrayList<ContentQueries.GroupApp>();
        String category = null;
        for (ContentQueries.GroupApp item : list) {
            String t = item.getAppCategoryName();
            if (!StringUtils.isEmpty(t) && !t.equals(category) &&
                    !"1".equals(item.isShowInAbout)) {
                category = t;
                // Header
                items.add(createItem(0, category));
                if (category.equals("CRM")) {
                    List<ContentQueries.GroupApp> crmList = GroupManager.queryCrmApps(context,
                            groupId);// 可见的 crm 应用
                    if (Utility.isNotEmpty(crmList)) {
                        items.addAll(crmList);
                    }
                    continue;
                }
            }
            // Icon
            if (!"1".equals(item.isShowInAbout)) {
                items.add(item);
            }
        }

        return items;
    }
    /**
     * 跳转到应用详情页.
     *
     * @param title      应用 name
     * @param groupName  群名称
     * @param groupId    群 id
     * @param is         应用 code
     * @param uR         用户角色
     */

    public void startItemActivity(Class clazz, Class subClazz, String title, String
            groupName, String groupId, String
            is, String uN, String uR,
                                           boolean
            isLogOnline) {
        // Every branch delegates to buildIntent with the same arguments apart from clazz; a null
        // intent means buildIntent started the group-list request and onResponse will do the
        // launch.
        Intent intent = null;
        if ("1046".equals(is)) {
            clazz = CrmSummaryListFragment.class;
            intent = buildIntent(clazz,subClazz, title, groupName, groupId,
                    is, uN, uR,
                    isLogOnline);
        } else if ("1165".equals(is)) {
            clazz = EventMessageListFragment.class;
            intent = buildIntent(clazz,subClazz, title, groupName, groupId,
                    is, uN, uR,
                    isLogOnline);
        } else {
            intent = buildIntent(clazz,subClazz, title, groupName, groupId,
                    is, uN, uR,
                    isLogOnline);
        }
        if (intent != null) {
            mAppContext.startActivity(intent);
        }
    }

    /**
     * 跳转到应用详情页.
     * @param item         群应用或消息
     * @param groupNumber  群 number
     * @param userRole     用户角色
     * @param groupId      群 id
     * @param groupName    群名称
     * @param userId       用户id
     * @param tokenId      token
     * @param orgType      机构类型
     * @param owner        发起跳转的页面
     */
    @SuppressWarnings({"ConstantConditions", "rawtypes", "deprecation"})
    public void handleItemClick(Context context, Object item, String groupNumber,
                                String userRole, String groupId, String groupName,
                                String userId, boolean
                                        isLongOnline,
                                String tokenId, String orgType, BaseFragment owner) {
        // The item may be a GroupApp or a Message; anything else, or a Message with no matching
        // app, ends without navigation. Built-in codes build the Intent i and reach the final
        // startActivity; codes in the last else start their own screen and return, and those that
        // do not return fall through to the app-manager check at its end.
        if (item == null) {
            return;
        }
        if (groupNumber == null) {
            return;
        }
        // These fields carry the click's data to onResponse, which cannot see the arguments. The
        // names do not match the arguments they hold: mGroupId holds groupNumber, mOwnerId holds
        // groupId and mOrgId holds groupName. onResponse relies on this mapping when it builds
        // SearchOptions(mOwnerId, mGroupId, mUserRole, mOrgId), which follows the (groupId,
        // groupNumber, userRole, groupName) order.
        mGroupId = groupNumber;
        mUserRole = userRole;
        mOwnerId = groupId;
        mOrgId = groupName;
        mOrgType = orgType;
        mTokenId = tokenId;
        // baseFragment receives the responses of the child-list and app-manager requests below.
        BaseFragment baseFragment = owner != null ? owner : null;
        ContentQueries.GroupApp groupAppItem;
        if (item instanceof ContentQueries.GroupApp) {
            groupAppItem = (ContentQueries.GroupApp) item;
        } else if (item instanceof Message) {
            // A message carries a type rather than an app, so the group's apps are loaded into
            // mGroupApps and matched by that type.
            mGroupApps = GroupManager.queryGroupAppList(context, groupNumber, null, userId);
            groupAppItem = findItemForMessage(item);
        } else {
            groupAppItem = null;
        }
        if (groupAppItem == null) {
            return;
        }

        // mItemCode and mTitle are stored before any launch so onResponse can use them if this
        // click ends in the group-list request.
        mItemCode = groupAppItem.getType();
        mTitle = groupAppItem.getName();
        // A resolved app with an empty code cannot be dispatched, so nothing is recorded or
        // opened.
        if (StringUtils.isEmpty(mItemCode)) {
            return;
        }
        // Recorded before the code checks, so clicks that later end early, such as "__manager" or
        // "10013" without a member record, still enter the recent list.
        RecentItemCache.getInstance().addRecentItem(groupNumber, groupAppItem);
        Intent i;
        if ("10000".equals(mItemCode)) {
            // groupNumber is non-null here, but the statistics screen also needs it non-empty.
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }

            // 统计地址只用于校验是否可用
            String url;
            // Example: role "2" with parent id P and group number G gives the report path for P
            // followed by "?groupId=G"; role "5" omits that query; roles "12", "13" and "14" use
            // the summary path for G and need no local group record.
            if (!"12".equals(userRole) &&
                    !"13".equals(userRole) &&
                    !"14".equals(userRole)) {
                ContentQueries.GroupInfo2 gb = ContentQueries.GroupInfo2.findByNumber(context,
                        ClassTreeContract.GUris.gUri, groupNumber, userId);
                if (gb == null || StringUtils.isEmpty(gb.getPId())) {
                    return;
                }
                url = UrlHelper.ApiUrls.formatUrl("/rest/statistics/report/%1$s", new Object[]{gb.getPId()});
                if (!"5".equals(userRole)) {
                    url = url + "?groupId=" + groupNumber;
                }
            } else {
                url = UrlHelper.ApiUrls.formatUrl("/rest/subjectmerge/query/data/summary/%1$s",
                        new Object[]{groupNumber});
            }

            // An empty url ends the click without opening the statistics screen.
            if (StringUtils.isEmpty(url)) {
                return;
            }
            ParameterEntity entity = new ParameterEntity.ParameterEntityBuilder()
                    .setGroupId(groupId).setGroupNumber(groupNumber)
                    .setGroupName(groupName).setUserRole(userRole)
                    .setTitle(groupAppItem.getName()).setAppType("10000").build();
            // The built url is not put into the entity; GroupListFragment receives only the group
            // fields and the code "10000".
            i = GroupListFragment.createIntent(mAppContext, entity);
        } else if ("10020".equals(mItemCode)) {
            if (CommCheck.isType5(userRole)) {
                // Started here and returned, so this path skips the final startActivity.
                context.startActivity(CourseTableContainerFragment.newIntent(context, groupNumber, null, null, null,
                        CourseTableContainerFragment.class));
                return;
            }
            // Other roles get the class timetable, started by the final startActivity.
            i = ClassCourseTableFragment.newIntent(mAppContext, groupId, groupNumber, groupName);
        } else if ("10013".equals(mItemCode)) {
            // 我的
            ContentQueries.GroupMember gm = ContentQueries.GroupMember.findLatestMember(context, groupNumber,
                    userId, userId);
            // Without a local member record there is no person id to show, so nothing opens.
            if (gm == null) {
                return;
            }
            i = NormalActivity.newMyMessagesIntent(context, gm.getPersonId(), groupNumber, groupId,
                    groupName, gm.getName(), gm.getAvatar(), userRole);
        } else if ("10014".equals(mItemCode)) {
            // TOPIC
            i = NormalActivity.newTopicIntent(context, groupId, groupNumber, groupName, userRole);
        } else if ("10012".equals(mItemCode)) {
            // 提醒
            i = NotifyList.createIntent(context, groupId, groupNumber, groupName, userRole);
        } else if ("10015".equals(mItemCode)) {
            // 图集
            i = NormalActivity.newAlbumIntent(context, groupId, groupNumber, groupName, userRole);
        } else if ("10016".equals(mItemCode)) {
            // 文件
            SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                    userRole, groupName);
            // The file entry reuses the search screen with category 6.
            p.setCategory(6);
            i = SearchMessage.createIntentWithOptions(context, p);
        } else if ("__client_contact".equals(mItemCode)) {
            i = NormalActivity.newClientContactIntent(context, groupId, groupNumber, groupName);
        } else if ("__class_group".equals(mItemCode)) {
            i = NormalActivity.newClassGroupIntent(context, groupNumber, groupId, groupName);
        } else if ("__EVALUATE".equals(mItemCode)) {
            ContentQueries.GroupMember gm = ContentQueries.GroupMember.findLatestMember(context, groupNumber,
                    userId, userId);
            if (gm == null) {
                return;
            }

            String userType = gm.getUserType();
            // Only user types "4", "3" and "2" may open the evaluation; other types and a missing
            // member end silently.
            if (!"4".equals(userType) && !"3".equals(userType) && !"2".equals(userType)) {
                return;
            }

            i = NormalActivity.newEvaluateIntent(context, userId, gm.getName(), groupId, groupNumber,
                    groupName);
        } else if ("__class_rating".equals(mItemCode)) {
            i = NormalActivity.newOblaNoIntent(context, groupId, groupNumber);
        } else if ("__manager".equals(mItemCode)) {
            // Recorded as recent above but opens nothing.
            return;
        } else if ("__course".equals(mItemCode)) {
            i = NormalActivity.newCourseIntent(context, groupId, groupNumber, groupName, userRole);
        } else if ("10001".equals(mItemCode)) {
            i = GroupMembers.newIntent(context, groupId, groupNumber, groupName, userRole);
            // GroupMembers opens without its header for this code.
            i.putExtra("show_header", false);
        } else if ("10008".equals(mItemCode)) {
            if (StringUtils.isEmpty(groupId)) {
                return;
            }
            // Person ids of the group's members are sent along; null is passed when the query
            // returns none.
            ArrayList<ContentQueries.GroupMember> members = ContentQueries.GroupMember.queryMembers(context,
                    groupNumber, userId);
            ArrayList<String> personIds;
            if (members != null && !members.isEmpty()) {
                personIds = new ArrayList<>();
                for (ContentQueries.GroupMember member : members) {
                    personIds.add(member.getPersonId());
                }
            } else {
                personIds = null;
            }
            i = NormalActivity.newMemberIntent(context, groupId, groupNumber, groupName, userRole, personIds);
        } else if ("10011".equals(mItemCode)) {
            if (StringUtils.isEmpty(groupId)) {
                return;
            }
            // Role "5" gets the school app center, other roles the regular one; both carry the
            // online flag as the group_online extra.
            if ("5".equals(userRole)) {
                i = NormalActivity.newSchoolAppCenterIntent(context, groupId, groupNumber, userRole, groupName);
            } else {
                i = NormalActivity.newAppCenterIntent(context, groupId, groupNumber, groupName, userRole);
            }
            i.putExtra("group_online", isLongOnline);
        } else if ("10010".equals(mItemCode)) {
            i = NormalActivity.newGroupDetailIntent(context, groupNumber, groupName, userRole);
            i.putExtra("group_id", groupId);
        } else if ("10007".equals(mItemCode) || "1008".equals(mItemCode)) {
            // 从群聊进入时不再打开聊天
            if (context instanceof Main) {
                // The check applies only when context is a Main; a Main launched with
                // from_group_chat set to true returns here, and any other context opens the chat.
                Bundle b = ((Main) context).getIntent().getExtras();
                if (b != null && b.getBoolean("from_group_chat", false)) {
                    return;
                }
            }

            i = Chat.newIntent(context, groupNumber, "2", groupName);
        } else if ("10004".equals(mItemCode)) {
            Class<?> clazz = GroupInfoListFragment.class;
            i = BaseViewInfoFragment.newIntent(context, tokenId, groupNumber, orgType, userRole, clazz);
        } else if ("10002".equals(mItemCode)) {
            // 老师管理
            if (CommCheck.isType5(userRole)) {
                String html5RealPath = "/html5/pages/basice/teacher?schoolId=%1$s&tokenId=%2$s";
                String url = H5PageUrls.getInstance().buildTokenUrl(context, html5RealPath, tokenId);
                context.startActivity(ViewWebPage.putGroupNumber(ViewWebPage.newIntent(context,
                        getString2(context, R.string.teacher_info_title), url), groupNumber));
                return;
            } else {
                i = GroupMembers.newIntent(context, groupId, groupNumber, groupName, userRole);
                i.putExtra("title", getString2(context, R.string.teacher_info_title));
                i.putExtra("show_teacher", true);
                i.putExtra("show_header", false);
            }

        } else if ("10003".equals(mItemCode)) {
            // 学生管理
            boolean isSchool = CommCheck.isType5(userRole);
            // The user picker opens when isType5 is false and isTypeTwo or isType23 is true; every
            // other role, type 5 included, gets the web page below.
            if (!isSchool && (CommCheck.isTypeTwo(userRole) || CommCheck.isType23(userRole))) {
                UserSelectOption.Builder builder =
                        UserSelectOption.Builder.create()
                                .setIds(groupNumber, userRole,
                                        groupName, groupId,
                                        context.getResources().getString(
                                                R.string.student_info_title),
                                        groupName);
                // The picker lists teacher, manager and parent roles, and its title uses the
                // current user's latest user type in this group.
                builder.addTeacherRole().addManagerRole().addParentRole()
                        .setShowTitle(true,
                                ContentQueries.GroupMember.getLatestUserType(mAppContext, groupNumber,
                                        userId, userId));
                context.startActivity(UserListFragment.createIntent(context, builder.build()));
                return;
            }
            String html5RealPath = "/html5/pages/basice/student?schoolId=%1$s&tokenId=%2$s";
            String url = H5PageUrls.getInstance().buildTokenUrl(context, html5RealPath, tokenId);
            i = ViewWebPage.putGroupNumber(ViewWebPage.newIntent(context,
                    getString2(context, R.string.student_info_title), url), groupNumber);
        } else if ("10017".equals(mItemCode)) {
            // 课程管理
            String html5RealPath = "/html5/pages/basice/subject?schoolId=%1$s&tokenId=%2$s";
            // The entries "10017", "10018" and "10019" differ only in path and title;
            // buildTokenUrl turns the path and token into the page url.
            String url = H5PageUrls.getInstance().buildTokenUrl(context, html5RealPath, tokenId);
            i = ViewWebPage.putGroupNumber(ViewWebPage.newIntent(context,
                    getString2(context, R.string.publish_homework_course), url), groupNumber);
        } else if ("10018".equals(mItemCode)) {
            // 场地管理
            String html5RealPath = "/html5/pages/basice/place?schoolId=%1$s&tokenId=%2$s";
            String url = H5PageUrls.getInstance().buildTokenUrl(context, html5RealPath, tokenId);
            i = ViewWebPage.putGroupNumber(ViewWebPage.newIntent(context,
                    getString2(context, R.string.reservation_place), url), groupNumber);
        } else if ("10019".equals(mItemCode)) {
            // 时间管理
            String html5RealPath = "/html5/pages/basice/time?schoolId=%1$s&tokenId=%2$s";
            String url = H5PageUrls.getInstance().buildTokenUrl(context, html5RealPath, tokenId);
            i = ViewWebPage.putGroupNumber(ViewWebPage.newIntent(context,
                    getString2(context, R.string.group_teacher_time_info_title), url), groupNumber);
        } else if ("10005".equals(mItemCode)) {
            Class<?> clazz = ClassInfoFragment.class;
            i = BaseViewInfoFragment.newIntent(context, tokenId, groupNumber, orgType, userRole, clazz);
        } else if ("10009".equals(mItemCode)) {
            i = WaitAuthorListFragment.newIntent(context, tokenId);
        } else if ("10021".equals(mItemCode)) {
            Class<?> clazz = SchoolInfoFragment.class;
            i = BaseViewInfoFragment.newIntent(context, tokenId, groupNumber, orgType, userRole, clazz);
        } else if ("10006".equals(mItemCode)) {
            // "10006" opens the same class-group screen as "__class_group", with the same argument
            // order.
            i = NormalActivity.newClassGroupIntent(context, groupNumber, groupId, groupName);
        } else if ("10037".equals(mItemCode)) {
            //职位信息
            i = PositionInfoFragment.createIntent(context, tokenId, groupNumber,
                    !CommCheck.isValidNumber(mOrgType) ? "2" : "1", PositionInfoFragment.class);
        } else if ("10038".equals(mItemCode)) {
            // 机构信息
            ParameterEntity entity =
                    new ParameterEntity.ParameterEntityBuilder().setGroupId(groupId).setGroupNumber(groupNumber)
                            .setGroupName(groupName).setUserRole(userRole)
                            .setToken(mTokenId).setTitle(getString2(context, R.string.insitu_title))
                            .setManager(Boolean.valueOf(GroupSessionFacade.isManager())).setAppType(mItemCode).build();
            // The same entity goes to InstitutionalInfoGroupListFragment when mOrgType is a valid
            // number, otherwise to the column list; mOrgType was set from orgType at the start of
            // this call.
            if (CommCheck.isValidNumber(mOrgType)) {
                i = InstitutionalInfoGroupListFragment.createIntent2(context, entity);
            } else {
                i = InsitutionColumnListFragment.createIntent(context, entity);
            }
        } else {
            if (StringUtils.isEmpty(mItemCode)) {
                return;
            }
            // A non-empty report url takes precedence over every code branch below except for
            // "1005" and "1213", whose url is cleared so that "1005" reaches its own branch and
            // "1213" the app-manager check.
            String contentUrl = groupAppItem.getReportUrl();
            if ("1005".equals(mItemCode) || "1213".equals(mItemCode)) {
                contentUrl = null;
            }
            if (!StringUtils.isEmpty(contentUrl)) {
                // Relative urls get the API base and the group number: "/r/x" becomes the built
                // url plus "?groupId=G", while "/r/x?a=1" gets "&groupId=G". Urls starting with
                // "http" are used as they are.
                if (!contentUrl.startsWith("http") && !contentUrl.startsWith("https")) {
                    String fullUrl = UrlHelper.ApiUrls.buildUrl(contentUrl);
                    StringBuilders.ChainStringBuilder urlBuilder = StringBuilders.newBuilder();
                    urlBuilder.append(fullUrl);
                    urlBuilder.append(fullUrl.contains("?") ? "&" : "?");
                    urlBuilder.append("groupId");
                    urlBuilder.append("=");
                    urlBuilder.append(groupNumber);
                    contentUrl = urlBuilder.build();
                }

                // Four query parameters are added around the url, innermost first: the session's
                // group id, userId, the full token as tokenId, and the token without its "Bearer "
                // prefix as access_token.
                Intent groupInfoUrl = ViewWebPage.newIntent(context, "", H5PageUrls
                                .appendQueryParam(
                                        H5PageUrls.appendQueryParam(
                                                H5PageUrls.appendQueryParam(
                                                        H5PageUrls.appendQueryParam(contentUrl, "groupId",
                                                                GroupSessionFacade.getGroupId()), "userId",
                                                        userId),
                                                "tokenId", UserInfo.getInstance().getToken()
                                        ), "access_token",
                                UserInfo.getInstance().getToken().replace("Bearer ", "")
                        )
                );
                ViewWebPage.putGroupInfo(groupInfoUrl, groupId, groupNumber, groupName, userRole, mItemCode);
                // The page is flagged through putFromThirdApp and started here, bypassing the
                // final startActivity.
                ViewWebPage.putFromThirdApp(groupInfoUrl, true);
                context.startActivity(groupInfoUrl);
                return;
            } else if("1124".equals(mItemCode)) {
                // A fixed page with its own title, independent of the item's report url.
                String url = UrlHelper.ApiUrls.buildUrl("/rest/webpage/index?path=rcd-kidShow&name=index");
                Intent intent = ViewWebPage.newIntent(context, context.getString(R.string
                                .v_show_summary_title),
                        url);
                ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, userRole, mItemCode);
                context.startActivity(intent);
                return;
            } else if ("1056".equals(mItemCode)) {
                // 仅管理员可见
                boolean isManager = ContentQueries.GroupMember.isManager(context, groupNumber, userId, userId);
                if (!isManager) {
                    ToastUtils.show(context, context.getString(R.string.permission_denied_not_manager));
                    return;
                }

                if (!Utility.isNetworkConnected(context)) {
                    ToastUtils.show(context, context.getString(R.string
                            .network_broken));
                    return;
                }
                context.startActivity(NormalActivity.newEvaluationReportIntent(context, groupAppItem.getName(),
                        groupNumber, groupName));
                return;
            } else if ("1212".equals(mItemCode)) {
                // Here network state is checked first; managers continue to the app-manager check
                // at the end, where isManager lets them through to startItemActivity.
                if (!Utility.isNetworkConnected(context)) {
                    ToastUtils.show(context, context.getString(R.string
                            .network_broken));
                    return;
                }
                boolean isManager = ContentQueries.GroupMember.isManager(context, groupNumber, userId, userId);

                if (!isManager) {
                    SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(groupId,
                            groupNumber, userRole, groupName);
                    p.setCategory(2);
                    p.setMessageType("121201");
                    p.setSubCategory("type");
                    context.startActivity(NormalActivity.newSearchIntent(context, p));
                    return;
                }
            } else if ("1173".equals(mItemCode)) {
                // Opens the homework stats screen with "1132" rather than the clicked code.
                context.startActivity(NormalActivity.newHomeworkStatsIntent(context, groupId, groupNumber,
                        groupName, userRole, "1132"));
                return;
            } else if ("1160".equals(mItemCode) || "1162".equals(mItemCode)) {
                SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(groupId,
                        groupNumber, userRole, groupName);
                p.setCategory(18);
                p.setTitle(groupAppItem.getName());
                p.setSummary(groupName);
                p.setMessageType(mItemCode);
                Intent surveyIntent = SearchMessage.createIntentWithOptions(context, p);
                // Both "1160" and "1162" pass "1160" as from_where, while the message type keeps
                // the clicked code.
                surveyIntent.putExtra("from_where", "1160");
                context.startActivity(surveyIntent);
                return;
            } else if ("1189".equals(mItemCode)) {
                SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(groupId,
                        groupNumber, userRole, groupName);
                p.setCategory(2);
                p.setMessageType(mItemCode);
                p.setTitle(StringUtils.toNonNull(groupAppItem.getName()));
                context.startActivity(SearchMessage.createIntentWithOptions(context, p));
                return;
            } else if ("1047".equals(mItemCode) || "1072".equals(mItemCode) ||
                    "1001".equals(mItemCode)) {
                // When the per-user search model setting is off for this code, the branch ends
                // without returning and the click goes through the app-manager check below.
                if (UserPrefsCache.isSearchModelEnabled(context, userId, groupNumber, mItemCode)) {
                    if ("1001".equals(mItemCode)) {
                        context.startActivity(NormalActivity.newAttendanceStatsIntent(context, groupId,
                                groupNumber, groupName, userRole, mItemCode));
                    } else {
                        context.startActivity(NormalActivity.newAttendanceFeedbackIntent(context, groupId,
                                groupNumber, groupName, userRole, mItemCode));
                    }
                    return;
                }
            } else if ("1078".equals(mItemCode)) {
                context.startActivity(NormalActivity.newMorningCheckIntent(context, groupId, groupNumber,
                        groupName, userRole));
                return;
            } else if ("1005".equals(mItemCode)) {
                ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(context,
                        groupNumber, userId, userId);
                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(context,
                        ClassTreeContract.GUris.gUri, groupNumber, userId);
                // A new member object stands in when no local record exists, so the user-type test
                // below can still run.
                if (member == null) {
                    member = new ContentQueries.GroupMember();
                }

                String groupType = null;
                if (info != null) {
                    groupType = info.getOType();
                }

                String userType = member.getUserType();
                // User types "4" or "3" in role "2" first load the child list, with the response
                // going to baseFragment instead of opening a screen here.
                if (("4".equals(userType) || "3".equals(userType)) && "2".equals(userRole)) {
                    // 查询孩子
                    owner.showProgress(context.getString(R.string.loading_data), false);
                    if (mRequestHelper == null) {
                        mRequestHelper = new SummaryLogic(context.getApplicationContext());
                    }
                    mRequestHelper.loadChidList(groupNumber, userId, new WeakRefResponseListener(baseFragment));
                    return;
                } else if ("2".equals(userType) && "2".equals(userRole)) {
                    //老师显示列表
                    i = buildIntent(SearchMessageFragment.class, AppOperateDetailFragment.class,
                            groupAppItem.getName(), groupName, groupId, mItemCode, groupNumber, userRole, true);
                    i.putExtra("type", userType);
                } else {
                    i = buildIntent(SearchMessageFragment.class, AppOperateDetailFragment.class,
                            groupAppItem.getName(), groupName, groupId, mItemCode, groupNumber, userRole, true);
                    // Org type "100000" adds grade_id "1". buildIntent returns null when it
                    // started the group-list request, and then onResponse opens the screen.
                    if (i != null && !StringUtils.isEmpty(groupType) && String.valueOf(100000).equals(groupType)) {
                        i.putExtra("grade_id", "1");
                    }
                    if (i == null) return;
                }

                context.startActivity(i);
                return;
            } else if ("1106".equals(mItemCode)) {
                // Opens directly, bypassing the app-manager check below.
                startItemActivity(SearchMessageFragment.class, AppOperateDetailFragment.class,
                        groupAppItem.getName(), groupName, groupId, mItemCode, groupNumber, userRole, true);
                return;
            } else if ("1181".equals(mItemCode)) {
                // Only role "2" opens directly; other roles fall through to the app-manager check.
                if (("2".equals(userRole))) {
                    startItemActivity(SearchMessageFragment.class, AppOperateDetailFragment.class,
                            groupAppItem.getName(), groupName, groupId, mItemCode, groupNumber, userRole, true);
                    return;
                }

            } else if ("10030".equals(mItemCode)) {
                // 舍务管理
                if (CommCheck.isType5(userRole)) {
                    // Type-5 roles get the school list, type-two roles the room list, others
                    // nothing; the launch goes through owner, not context.
                    i = DormitorySchoolListFragment.newIntent(context, 0);
                } else if (CommCheck.isTypeTwo(userRole)) {
                    i = DormitoryRoomListFragment.createIntent(context);
                } else {
                    return;
                }
                owner.startActivity(i);
                return;

            } else if ("10036".equals(mItemCode)) {
                //值日生排班
                i = DutyStudentsModifyFragment.newIntent(mAppContext);
                // Launched through owner, like the dormitory branch.
                owner.startActivity(i);
                return;

            } else if ("1284".equals(mItemCode)) {
                SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(groupId,
                        groupNumber, userRole, groupName);
                p.setCategory(2);
                // Same pattern as "1189" but with the fixed message type "128401".
                p.setMessageType("128401");
                p.setTitle(StringUtils.toNonNull(groupAppItem.getName()));
                context.startActivity(SearchMessage.createIntentWithOptions(context, p));
                return;
            } else if ("1303".equals(mItemCode)) {
                // The answer comes back to this object's onResponse, not to the caller's fragment.
                getItemProvider(context).queryMicroProtal(groupNumber, this);
                return;
            }

            // Reached by codes without a returning branch: any unlisted code, "1213", "1212" for
            // managers, "1181" outside role "2", and "1047", "1072" or "1001" when the search
            // model is off.
            boolean isManager = ContentQueries.GroupMember.isManager(context, groupNumber, userId, userId);

            // Non-managers on an item whose admin flag is not ENABLED wait for the server to say
            // whether they manage this app; mCurrentItem keeps the item for resumePendingItem.
            if (!isManager && Constants.ToggleFlag.ENABLED.intValue() != groupAppItem.getIsAdmin()) {
                mCurrentItem = groupAppItem;
                owner.showProgress(context.getString(R.string.loading_data), false);
                // The app managers are asked for at the school above the group, or at the group itself when it has none.
                String requestGroupNumber = !"5".equals(userRole)
                        ? groupNumber : "";
                // An empty tokenId is replaced by groupId.
                getItemProvider(context).getIsAppManager(userId, StringUtils.isEmpty(tokenId) ? groupId : tokenId,
                        requestGroupNumber, mItemCode, userId,
                        new WeakRefResponseListener(baseFragment));
                return;
            }
            // Managers, and items whose admin flag is ENABLED, open at once with the online flag
            // set.
            startItemActivity(SearchMessageFragment.class, AppOperateDetailFragment.class, groupAppItem.getName(),
                    groupName, groupId, mItemCode, groupNumber, userRole, true);
            return;
        }
        // Built-in codes arrive here with i set; it is started from the caller's context without
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(i);
    }

    @Override
    public void onResponse(Response response) {
        Intent intent = null;
        // Handles requests sent with this object as listener; the request id picks the branch and
        // other ids are ignored.
        switch (response.getRequestInfo().getRequestId()) {
        case 1095: {
            UrlData data = (UrlData) response.getData();
            if (data != null) {
                // Only code 1 opens the returned url; other codes and null data do nothing.
                if (data.getCode() == 1) {
                    intent = ViewWebPage.newIntent(mAppContext, null, data.url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mAppContext.startActivity(intent);
                }
            }
            break;
        }
        case 3870: {
            GroupResp resp = (GroupResp) response.getData();
            // A failed or missing reply opens nothing, so the click that started the request ends
            // without a screen.
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            List<GroupInfo> groups = resp.getGroups();
            // Exactly one group whose id equals the saved group id opens the message search
            // directly; zero groups, several groups or a different single group fall back to
            // GroupListFragment. Example: a reply with two groups skips this block and shows the
            // list.
            if (Utility.isNotEmpty(groups) && groups.size() == 1) {
                GroupInfo groupInfo = groups.get(0);
                if (mOwnerId.equals(groupInfo.getGroupId())) {
                    SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(mOwnerId,
                            mGroupId, mUserRole, mOrgId);
                    p.setCategory(2);
                    p.setMessageType(mItemCode);
                    if (Utility.isFormMessageType(mItemCode)) {
                        // Form message types add the crm_summary_v2 sub-category.
                        p.setSubCategory("crm_summary_v2");
                    }
                    p.setDefaultTitle(mTitle);
                    Utility.setTypeCode(p, mItemCode);
                    intent = SearchMessage.createIntentWithOptions(mAppContext, p);
                }
            }
            if (intent == null) {
                ParameterEntity entity =
                        new ParameterEntity.ParameterEntityBuilder().setGroupId(mOwnerId).setGroupNumber
                                (mGroupId).setGroupName(mOrgId)
                                .setUserRole(mUserRole).setManager(true).setTitle(mTitle).setAppType(mItemCode).build();
                intent = GroupListFragment.createIntent(mAppContext, entity);
            }
            // FLAG_ACTIVITY_NEW_TASK for the same reason as in buildIntent: the launch goes
            // through mAppContext.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAppContext.startActivity(intent);
        }
        }
    }
}
