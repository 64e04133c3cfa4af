/*
 * Shows a group's members, or for schools a list of schools, groups and classes, inside a
 * RelativeLayout whose list gets header action rows and footer rows chosen from the group record
 * and the user's role. A bind method stores the fragment, ids and content Uri, fills the list from
 * a cached response, then asks GroupManager for fresh data. Replies reach onResponse, are posted
 * to messageHandler and dispatched by request id in handleRequestResponse. setMembers sorts
 * members by a pinyin key, builds a SectionIndex and pushes both into the shared adapter and one
 * of two indexer views. Broadcast receivers, registered each time setAdapterAndRefrsh runs and
 * removed by release, reload members or set flags that finishIfChanged reads. onFinishInflate must
 * have run before any bind call, because every path uses listView and the indexers it looks up.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.AssociationInfoFragment;
import cn.soldalix.architecture.comm.BaseViewInfoFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.OrgArchListDetailFragment;
import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.data.UserStatResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.ui.fragment.PhaseMembersListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.WaitAuthorListFragment;
import cn.soldalix.groups.ui.userselect.fragment.UserListFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.SectionBuilder;
import cn.soldalix.groups.utils.SectionIndex;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import c.a.a.grouplist.GroupInfoAdapter;
import c.a.a.schoolauth.SchoolAuthFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录列表
 */
public class ContactListView extends RelativeLayout implements AdapterView.OnItemClickListener,
        View.OnClickListener, Response.ResponseListener, Handler.Callback {

    /**
     * Built with this view as its Callback, so every Response posted by onResponse is handed to
     * handleMessage on the looper of the thread that constructed the view, not on the thread that
     * delivered the reply.
     */
    private Handler messageHandler = new Handler(this);

    /**
     * 群成员信息排序方式
     */
    public int sortMode = 1;

    /**
     * 群成员信息
     */
    public List<GroupRelationInfo> members;

    /**
     * 显示的列表
     */
    private List displayList;

    /**
     * Alphabet indexer. setMembers makes it visible in sort mode and hides it in role-grouped
     * mode, so at most one of the two indexers shows at a time.
     */
    private SectionIndexerView sectionIndexer;

    /**
     * Teacher/student indexer, the counterpart of sectionIndexer. It is shown only by the
     * role-grouped branch of setMembers, which gives it two sections.
     */
    private SectionIndexerView teacherStudentIndexer;

    /**
     * Index handed to both indexers in onFinishInflate. It is replaced whenever setMembers builds
     * a new one, and then given only to the indexer that is currently visible.
     */
    private SectionIndex sectionIndexData;

    /**
     * Looked up in onFinishInflate. Every bind, header, footer and adapter method dereferences it
     * without a check, so none of them may run before inflation.
     */
    private ListView listView;

    /**
     * 当前用户是否为管理员
     */
    protected boolean hasLocalData;
    /**
     * 是否已退出该群标记
     */
    private boolean exitedGroup;
    /**
     * 是否已增加群成员标记
     */
    private boolean memberAdded;
    /**
     * 是否已添加Person标记
     */
    private boolean personAdded;

    /**
     * Content Uri passed to GroupInfo2.findByNumber when bindGroup and loadSchoolMembers look up
     * the group's stored record.
     */
    private Uri contactUri;

    /**
     * 成员适配器
     */
    private GroupMembersFragment.MemberListAdapter memberAdapter;

    /**
     * 添加群成员
     */
    protected View addMembersView;

    /**
     * 是否显示群成员的总数
     */
    private boolean showMemberCount;

    /**
     * 未激活成员数量
     */
    protected int unActiveCount;

    /**
     * 未激活成员视图
     */
    protected View unSignView;

    /**
     * 未激活成员标题
     */
    protected TextView unSignTitle;

    /**
     * Both receivers are created together in registerReceivers and set back to null in release, so
     * a null field means nothing is registered.
     */
    private ExitBroadcastReceiver exitReceiver;
    private RefreshBroadcastReceiver refreshReceiver;

    /**
     * 移除群成员的id，这里记录用户移除的群成员的标识
     */
    private ArrayList<Long> removedMemberIds;
    /**
     * Created lazily only by reloadMembers and loadSchoolMembers. fetchMemberCount,
     * handleActivityResult, the remove-members reply and the remove_belong callback use it
     * unchecked, so one of those two must have run first.
     */
    private GroupManager groupManager;
    /**
     * Set by the bind methods. Receivers, onResponse and clicks read it without a null check, so a
     * bind must come before any of them.
     */
    private BaseFragment parentFragment;

    /**
     * Vertical container added as the list's only header. ensureHeaderLayout empties it and
     * re-attaches it, and addActionItem fills it.
     */
    private LinearLayout headerLayout;
    /**
     * Vertical container for footer rows. It is attached to the list by the first addFooterItem
     * call after each ensureFooterLayout.
     */
    private LinearLayout footerLayout;
    /**
     * True when the group's org type string is "100000". It picks the school-auth screen over the
     * wait-author list and adds the remove_belong row.
     */
    private boolean schoolMode;
    private String schoolId;
    /**
     * Group type code as a string, compared with literals such as "2", "5" and "16" to choose the
     * cache file, the action rows and the sorting mode.
     */
    private String groupType;
    /**
     * Role read by loadUserRole. The value "1" enables the add and remove rows, the un-sign row
     * and the member count in buildActionItems.
     */
    private String userRole;
    private String parentGroupId;
    /**
     * Inflated once, either by loadGroupData with the contact_fmt text or by showEmptyView with
     * data_is_empty. Whichever runs first fixes its text.
     */
    private View emptyView;
    private GroupInfoAdapter loadingAdapter;
    /**
     * Record found by loadSchoolMembers. setSchoolData returns early while it is null, and the
     * association and course rows read its org type from it.
     */
    private ContentQueries.GroupInfo2 groupDetail;
    /**
     * bindGroup compares the incoming number with this one and skips all work when they are equal.
     */
    private String groupNumber;
    private String clientId;
    private String clientRelation;
    private String accountId;
    private String userId;


    /**
     * 退群广播接收器
     */
    private class ExitBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the broadcast once the fragment is detached, so no flag changes after the
            // screen is gone.
            if (!parentFragment.isAdded()) {
                return;
            }
            String groupNumber = intent.getStringExtra("group_number");
            // Both the exit-group and exit-client actions carry "group_number". Only a match with
            // this view's group sets exitedGroup, which finishIfChanged later reads.
            if (StringUtils.isEqual(groupNumber, ContactListView.this.groupNumber)) {
                exitedGroup = true;
            }
        }
    }

    /**
     * 刷新群成员
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores refreshes after the fragment is detached, so no request starts for a screen
            // that is gone.
            if (!parentFragment.isAdded()) {
                return;
            }
            // Timestamp 0 requests the complete member list, not just changes, for each of the
            // four actions in getRefreshMembersIntentFilter.
            reloadMembers(0L);
            if (showMemberCount) {
                fetchMemberCount();
            }
            String action = intent.getAction();
            // Only ADD_PERSON marks personAdded. Delete, edit and mobile changes just reload, and
            // finishIfChanged closes the page only for the added-person case.
            if ("cn.soldalix.classtree.action.ADD_PERSON".equals(action)) {
                personAdded = true;
            }
        }
    }

    /**
     * 按照拼音首字排序生成器
     */
    public static class SortKeyGenerator implements SectionBuilder.KeyExtractor<GroupRelationInfo> {
        /**
         * When set, members with role type "2" all get the key "01", which sorts before every
         * letter key and is placed in the "*" section.
         */
        private boolean teacherFirst;

        @Override
        public String extractKey(GroupRelationInfo value) {
            // Key scheme: "01" for teachers when teacherFirst is set, "10" plus the uppercase
            // pinyin when it starts with A–Z, otherwise "30" plus the pinyin. Since "01" < "10" <
            // "30" as strings, these groups sort in that order. For example "zhang" gives
            // "10ZHANG", "3li" gives "303LI", and null pinyin gives "30".
            String key = "30";
            if (value == null) {
                return key;
            }
            key = value.getPinyin();
            if (key != null) {
                key = key.toUpperCase();
            }
            // This check comes after upper-casing and before prefixing, and every teacher gets the
            // same "01". Their order relative to one another is then set only by the comparator
            // and the stable Collections.sort, not by pinyin.
            if (teacherFirst && "2".equals(value.getRoleType())) {
                return "01";
            }
            // A null or empty pinyin ends up with just "30", the same key as a null value, so such
            // members sort together at the end.
            if (key == null) {
                key = "30";
            } else if (key.length() < 1) {
                key = "30" + key;
            } else {
                char ch = key.charAt(0);
                if (ch >='A' && ch <= 'Z') {
                    key = "10" + key;
                } else {
                    key = "30" + key;
                }
            }
            return key;
        }

        public void setTeacherFirst(boolean teacherFirst) {
            this.teacherFirst = teacherFirst;
        }
    }

    /**
     * 分组排序获取key
     */
    public class SectionKeyResolver implements SectionBuilder.SectionResolver<GroupRelationInfo> {
        @Override
        public String resolveSection(GroupRelationInfo value, String key) {
            // Maps the generator's keys to sections: "01…" goes to "*", "10…" goes to the letter
            // after the prefix, and everything else goes to "#". For example "10ZHANG" is placed
            // under "Z".
            if (key != null && key.startsWith("01")) {
                return "*";
            }
            if (key != null && key.startsWith("10")) {
                return String.valueOf(key.charAt(2));
            }
            return "#";
        }
    }

    /**
     * 分组标题
     */
    public class TeacherSectionTitleResolver implements SectionBuilder.ExtraItemProvider<GroupRelationInfo> {
        @Override
        public String createExtraItem(GroupRelationInfo value, String expectedSection, String section) {
            // Only the "*" section gets a readable title, the teacher string. Letter and "#"
            // sections use the section text itself as their header.
            if ("*".equals(section)) {
                return getContext().getString(R.string.list_section_teacher);
            }
            return section;
        }
    }

    /**
     * Orders members by their relation id read as a long, in ascending order. Long.parseLong
     * throws NumberFormatException if an id is null or not numeric.
     */
    public static class MemberIdComparator implements Comparator<GroupRelationInfo> {
        @Override
        public int compare(GroupRelationInfo lhs, GroupRelationInfo rhs) {
            long lhsId = Long.parseLong(lhs.getRelationId());
            long rhsId = Long.parseLong(rhs.getRelationId());
            if (lhsId > rhsId) {
                return 1;
            }
            if (lhsId < rhsId) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * 群成员排序比较器
     */
    public static class MemberSortComparator implements Comparator<GroupRelationInfo> {

        /**
         * Supplies the keys compared once the null and teacher checks have not decided the order.
         */
        private SectionBuilder.KeyExtractor keyGenerator;
        private boolean teacherFirst;

        public MemberSortComparator(SectionBuilder.KeyExtractor keyGenerator) {
            this.keyGenerator = keyGenerator;
        }

        @Override
        public int compare(GroupRelationInfo lhs, GroupRelationInfo rhs) {
            // Null entries sort after every non-null entry. Two nulls give 1 and not 0, since lhs
            // is checked first.
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }
            // When set, role type "2" is placed ahead of any other role before keys are compared.
            // Two members on the same side of that split still fall through to the key comparison.
            if (teacherFirst) {
                String lhsType = lhs.getRoleType();
                String rhsType = rhs.getRoleType();
                if ("2".equals(lhsType) && !"2".equals(rhsType)) {
                    return -1;
                }
                if (!"2".equals(lhsType) && "2".equals(rhsType)) {
                    return 1;
                }
            }
            // Plain String.compareTo on the generated keys, so "01…" < "10…" < "30…", and letters
            // are ordered by their uppercase pinyin.
            return keyGenerator.extractKey(lhs).compareTo(keyGenerator.extractKey(rhs));
        }

        public void setTeacherFirst(boolean teacherFirst) {
            this.teacherFirst = teacherFirst;
        }
    }


    /**
     * 获取成员列表适配器
     * @return 成员列表适配器
     */
    private GroupMembersFragment.MemberListAdapter getMemAdapter() {
        // One adapter is shared by every member-list path. setMembers updates it only if it
        // already exists, so callers create it here before setting it on the list.
        if (memberAdapter == null) {
            memberAdapter = new GroupMembersFragment.MemberListAdapter(getContext());
        }
        return memberAdapter;
    }


    protected boolean isSortMode() {
        // Only mode 1 takes the alphabetical branch of setMembers. Any other value takes the
        // role-grouped branch.
        return sortMode == 1;
    }

    /**
     * 获取群成员的总数
     */
    protected void fetchMemberCount() {
        // Counts are requested under the "Member_Count" tag, the same tag loadGroupData uses to
        // build the cache key it reads before asking the server.
        groupManager.getGroupMemberCount(accountId,
                groupNumber, "Member_Count", true,
                new WeakRefResponseListener(this));
    }

    /**
     * 加载用户在组中的角色
     */
    protected void loadUserRole() {
        String userId = accountId;
        // Looks up the user's latest membership type in this group, passing the account id as both
        // user arguments.
        userRole = ContentQueries.GroupMember.getLatestType(getContext(), groupNumber,
                userId, userId);
        // Hides the add-members row only in TO_B mode, when a role is known and is not "1". In
        // loadGroupData this runs before buildActionItems creates that row, so it takes effect
        // only on a row left from an earlier build.
        if (userRole != null && addMembersView != null
                && AppConfig2.mode == Versions.TO_B && !"1".equals(userRole)) {
            addMembersView.setVisibility(GONE);
        }
    }

    /**
     * 获取缓存文件名
     * @return 缓存文件名
     */
    protected String getCacheFileName() {
        // Groups of type "5" use the "school_members" cache, and every other type uses
        // "group_members". reloadMembers sends the same tag.
        return GroupManager.buildGroupFileKey(accountId, "5".equals(groupType) ? "school_members" : "group_members", groupNumber, null);
    }

    /**
     * Actions heard by ExitBroadcastReceiver. Both are matched on the "group_number" extra.
     */
    protected IntentFilter getExitIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.EXIT_GROUP");
        filter.addAction("cn.soldalix.classtree.action.EXIT_CLIENT");
        return filter;
    }

    /**
     * Actions heard by RefreshBroadcastReceiver. Each one triggers a full reload, and ADD_PERSON
     * also sets personAdded.
     */
    protected IntentFilter getRefreshMembersIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.ADD_PERSON");
        filter.addAction("cn.soldalix.classtree.action.DELETE_PERSON");
        filter.addAction("cn.soldalix.classtree.action.EDIT_PERSON_INFO");
        filter.addAction("cn.soldalix.classtree.action.MODIFY_MOBILE");
        return filter;
    }

    /**
     * 处理Activity的返回结果
     * @param requestCode 请求时的code
     * @param resultCode 返回的code
     * @param data 返回的数据
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, or a missing data intent, leaves the list unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Request codes 4097 and 4098 are the ones openMemberPicker sends with its add-members and
        // client-members intents.
        switch (requestCode) {
            case 4097:
                // With no break, 4097 falls through into 4098. It marks memberAdded and then makes
                // the same full reload, so finishIfChanged will not close the page for a person
                // added here.
                memberAdded = true;
            case 4098: {
                String cType = "5".equals(groupType) ? "school_members" : "group_members";
                groupManager.getGroupMembers(accountId,
                        groupType, groupNumber, cType, true, 0L, new WeakRefResponseListener(this));
                break;
            }
        }
    }

    /**
     * 重新加载群成员
     * @param ts 群成员的时间戳
     */
    protected void reloadMembers(long ts) {
        // ts is the timestamp of the last cached response. setAdapterAndRefrsh passes it for
        // non-managers and passes 0 for a full fetch.
        String cType = "5".equals(groupType) ? "school_members" : "group_members";
        if (groupManager == null) {
            groupManager = new GroupManager(getContext());
        }
        groupManager.getGroupMembers(accountId,
                groupType, groupNumber, cType, true, ts, new WeakRefResponseListener(this));
    }

    /**
     * The constructors only call super. Everything else is wired up in onFinishInflate and in the
     * bind methods.
     */
    public ContactListView(Context context) {
        super(context);
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain R.id.list, or the cast and the listener call fail.
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // Creates an empty index so that both indexers have a non-null index to share until
        // setMembers supplies a real one.
        if (sectionIndexData == null) {
            sectionIndexData = new SectionIndex(false);
        }
        // The drawable comes from getSectionIndexResourceId, which reads groupType. Its value
        // therefore depends on what has been bound by the time inflation finishes.
        sectionIndexer = UIAction.setupListIndexer(this, R.id.section_indexer,
                getSectionIndexResourceId(), SectionIndexerView.TYPE_ALPHABET, sectionIndexData, listView);

        teacherStudentIndexer = UIAction.setupListIndexer(this, R.id.teacher_student_indexer, R.drawable.tearcher_student,
                SectionIndexerView.TYPE_TEACHER_STUDENT, sectionIndexData, listView);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Header and footer rows built by addActionItem and addRankItem register this listener.
        // Their string tags decide the action in handleItemClick.
        if (id == R.id.item) {
            handleItemClick(v);
        } else if (id == R.id.text) {
            // Opens message search scoped to this group and its parent class id, with category 0.
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(userId, groupNumber, groupType, parentGroupId);
            options.setCategory(0);
            options.setClassId(parentGroupId);
            getContext().startActivity(SearchMessage.createIntentWithOptions(getContext(), options));
        }
    }

    /**
     * 成员区分
     * @param list 群成员列表
     * @return 成员列表
     */
    protected List partitionByRole(List<GroupRelationInfo> list) {
        // Stable split of an already sorted list. Users whose userType matches the ENABLED flag
        // string come first and all others follow, each part keeping its order. For example
        // [A(match), B, C(match)] becomes [A, C, B]. A new list is returned and the input is left
        // unchanged.
        List<GroupRelationInfo> teach = new ArrayList<GroupRelationInfo>();
        List<GroupRelationInfo> parent = new ArrayList<GroupRelationInfo>();

        String userType = String.valueOf(Constants.ToggleFlag.ENABLED);

        for (GroupRelationInfo relationInfo : list) {
            String type = relationInfo.getUserType();
            if (StringUtils.matches(userType, type)) {
                teach.add(relationInfo);
            } else {
                parent.add(relationInfo);
            }
        }
        // Appending the non-matching part after the matching one is what makes teachCount + 1 the
        // first index after the teacher rows in setMembers.
        if (!parent.isEmpty()) {
            teach.addAll(parent);
        }
        return teach;
    }

    /**
     * 添加成员
     */
    protected void openMemberPicker() {
        int requestCode = 4097;
        Intent intent;
        List<GroupRelationInfo> list = members;
        ArrayList<String> idList;
        Fragment f = parentFragment;
        // Type "16" with a client id opens the client-members picker under code 4098. Every other
        // type needs userId and opens the add-members picker under 4097.
        if ("16".equals(groupType) && !StringUtils.isEmpty(clientId)) {
            idList = null;
            // idList stays null when there are no members. Otherwise it holds each member's user
            // id and goes to the picker intent.
            if (list != null && !list.isEmpty()) {
                idList = new ArrayList<String>();
                for (GroupRelationInfo relationInfo : list) {
                    idList.add(relationInfo.getUserId());
                }
            }
            intent = NormalActivity.createClientMembersIntent(getContext(), clientId, clientRelation, null, idList, groupNumber);
            requestCode = 4098;
        } else {
            String userId = this.userId;
            if (userId == null) {
                // Without a sender user id no picker is opened and nothing is started.
                return;
            }

            idList = null;
            if (list != null && !list.isEmpty()) {
                idList = new ArrayList<String>();
                for (GroupRelationInfo relationInfo : list) {
                    idList.add(relationInfo.getUserId());
                }
            }
            intent = NormalActivity.createAddMembersIntent(getContext(), userId, groupNumber, parentGroupId, groupType, idList);
            requestCode = 4097;
        }

        // Started from the fragment so that the result comes back to it, and it can then forward
        // to handleActivityResult.
        f.startActivityForResult(intent, requestCode);
    }

    /**
     * 处理响应
     * @param response 响应
     */
    protected void handleRequestResponse(Response response) {

        // Replies that arrive after unbinding or after the fragment is detached are dropped, so
        // nothing touches views or starts activities for a closed screen.
        if (parentFragment == null) {
            return;
        }
        if (!parentFragment.isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();

        // Cases are keyed by the request id stored in the Request. Ids with no case are ignored.
        switch (request.getRequestId()) {
            case 261: {
                final GroupResp resp = (GroupResp) response.getData();
                // A successful member fetch also broadcasts GET_MEMBERS with the group number. The
                // reply is then handled whether or not it succeeded, so errors are shown too.
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent("cn.soldalix.classtree.action.GET_MEMBERS");
                    intent.putExtra("group_number", groupNumber);
                    GroupManager.sendBroadcast2(getContext(), intent);
                }
                handleMembersResponse(response);
                break;
            }
            case 268: {
                parentFragment.dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // The exit request carries the removed member ids. They are kept in
                    // removedMemberIds without duplicates, so later lists, cached or fetched,
                    // leave them out.
                    GroupManager.ExitGroupData exitData = (GroupManager.ExitGroupData)request.getData();
                    long[] ids = exitData.getIds();
                    if (removedMemberIds == null) {
                        removedMemberIds = new ArrayList<Long>();
                    }
                    for (long id : ids) {
                        if (!removedMemberIds.contains(id)) {
                            removedMemberIds.add(id);
                        }
                    }
                    // Re-filters the current list at once. Because members is passed itself,
                    // setMembers does not clear it, and excludeRemovedMembers removes the ids in
                    // place before the full reload below.
                    setMembers(members);
                    String cType = "5".equals(groupType) ? "school_members" : "group_members";
                    groupManager.getGroupMembers(accountId,
                            groupType, groupNumber, cType, true, 0L, new WeakRefResponseListener(this));
                } else {
                    UIAction.showResponseMessage(parentFragment, getContext(), response, 0);
                }
                break;
            }
            case 286: {
                UserStatResp resp = (UserStatResp) response.getData();
                // A null count reply returns before the break. A non-success code changes nothing.
                if (resp == null) {
                    return;
                }
                if (resp.getCode() == 1) {
                    updateMemberCount(resp);
                }
                break;
            }
            case 314:
            case 377:{
                // Ids 314 and 377 both carry school list data. getLoadingAdapter creates the
                // adapter if it is missing, so on failure the empty view is inflated and made
                // visible.
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    setSchoolData(resp);
                } else {
                    getLoadingAdapter();
                    if (loadingAdapter != null) {
                        showEmptyView();
                        ViewUtil.setVisible(emptyView);
                    }
                }
                break;
            }
            case 1045: {
                TsData resp = (TsData) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // A null timestamp ends handling without opening anything.
                    Long ts = resp.getTs();
                    if (ts == null) {
                        return;
                    }
                    // The report URL is filled with the account id for %1$s and the returned
                    // timestamp for %2$s, then opened in the web page screen.
                    String url = UrlHelper.ApiUrls.formatUrl("/rest/group/report/unActive?userId=%1$s&mid=%2$s",
                            accountId, String.valueOf(ts));
                    Intent viewIntent = ViewWebPage.newIntent(getContext(), null, url);
                    parentFragment.startActivity(viewIntent);
                } else {
                    UIAction.showResponseMessage(parentFragment, getContext(), response, 0);
                }
                break;
            }

            case 307:{
                // Replies to the findGroupByGroupId call made in handleGroupClick with id 307.
                // This closes the progress shown there before the group screen opens.
                parentFragment.dismissProgress();
                GroupResp groupResp= (GroupResp) response.getData();
                if(groupResp==null || groupResp.getGroup()==null){
                    return;
                }
                GroupInfo group = groupResp.getGroup();
                Intent i;
               i =  NormalActivity.createGroupIntent(getContext(), String.valueOf(group.getId()),
                       group.getNumber(),
                       group.getName(), group.getGroupType());
                if (!StringUtils.isEmpty(group.getLogo())) {
                    i.putExtra("group_avatar", group.getLogo());

                }
                // Extras mirror the ones handleGroupClick sets for a locally found group, plus
                // "group_online" set to true.
                i.putExtra("from_view_id", group.getFromViewId());
                i.putExtra("parent_id",String.valueOf(group.getParentId()));
                i.putExtra("grade_name", group.getGradeName());
                i.putExtra("group_online", true);

                getContext().startActivity(i);
                break;
            }
        }
    }

    /**
     * 更新群成员人数显示
     * @param resp 人数统计结果
     */
    private void updateMemberCount(UserStatResp resp) {
        // A reply without statistics leaves all counts and rows unchanged.
        UserStatResp.UserStatistics stat = resp.getUserStatistics();
        if (stat == null) {
            return;
        }
        // A null un-active count is treated as 0. Then the footer title is hidden instead of
        // filled, and the add-members row drops its divider background.
        unActiveCount = stat.getUnActiveCount() == null ? 0 : stat.getUnActiveCount().intValue();
        if (unActiveCount > 0) {
            if (unSignTitle != null) {
                unSignTitle.setText(getContext().getString(R.string.group_un_active_count_fmt, Integer.valueOf(unActiveCount)));
            }
            if (addMembersView != null) {
                UIAction.setBackgroundKeepPadding(addMembersView, R.drawable.bg_notify_list_item);
            }
        } else {
            if (unSignView != null) {
                unSignView.setVisibility(View.GONE);
            }
            if (addMembersView != null) {
                UIAction.setBackgroundKeepPadding(addMembersView, R.drawable.bg_pref_item_divider_none);
            }
        }
        Integer teacherCount = stat.getTeacherCount();
        Integer unActive = stat.getUnActiveCount();
        StringBuilder builder = new StringBuilder();
        if ("2".equals(groupType)) {
            // memberAdapter must already exist here, as it does after setAdapterAndRefrsh, because
            // getItems is called before the null check below.
            int teachCount = Utility.getTeacherCount(memberAdapter.getItems());
            DividerListAdapter adapter = memberAdapter;
            if (adapter != null && Utility.isNotEmpty((Collection<?>) adapter.getItems())) {
                List items = memberAdapter.getItems();
                // Index 0 holds the teacher title String that the role-grouped branch of
                // setMembers inserts. It is replaced with the server's teacher count.
                if (items.get(0) instanceof String) {
                    items.set(0, getContext().getString(R.string.group_teacher_count_hint, teacherCount));
                }
                Integer studentCount = stat.getStudentCount();
                if (studentCount != null && studentCount.intValue() > 0) {
                    // The student title sits right after the teacher title and the teacher rows.
                    // For example, with 3 teachers the title is at index 4, and it is replaced
                    // only if that row is a String.
                    int index = teachCount + 1;
                    if (index < items.size() && items.get(index) instanceof String) {
                        items.set(index, getContext().getString(R.string.group_student_count_hint, studentCount));
                    }
                }
            } else {
                if (teacherCount != null && teacherCount.intValue() > 0) {
                    builder.append(getContext().getString(R.string.group_person_count_fmt, teacherCount));
                }
                if (builder.length() > 0 && unActive != null && unActive.intValue() != 0) {
                    DividerListAdapter countAdapter = memberAdapter;
                    if (countAdapter != null && Utility.isNotEmpty((Collection<?>) countAdapter.getItems())) {
                        List items = memberAdapter.getItems();
                        if (items.get(0) instanceof String) {
                            items.set(0, builder.toString());
                        }
                    }
                }
            }
            // The titles were changed in the adapter's own list, so the list must be told to
            // redraw.
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 释放广播监听及成员数据
     */
    public void release() {
        // Receivers are always unregistered. Lists are cleared only while the fragment is still
        // added.
        if (refreshReceiver != null) {
            GroupManager.unregisterReceiver2(getContext(), refreshReceiver);
            // Nulling each field after unregistering keeps a later release or registerReceivers
            // from unregistering the same receiver twice.
            refreshReceiver = null;
        }
        if (exitReceiver != null) {
            GroupManager.unregisterReceiver2(getContext(), exitReceiver);
            exitReceiver = null;
        }
        Fragment fragment = parentFragment;
        if (fragment != null && fragment.isAdded()) {
            // Clearing members and displayList empties the adapter's item list too, as setMembers
            // hands displayList to the adapter.
            if (members != null) {
                members.clear();
            }
            if (displayList != null) {
                displayList.clear();
            }
            if (removedMemberIds != null) {
                removedMemberIds.clear();
            }
        }
    }

    /**
     * 已退群或有新成员加入时关闭当前页面
     */
    public void finishIfChanged() {
        Fragment fragment = parentFragment;
        if (fragment != null && fragment.isAdded()) {
            // Leaving the group takes priority. If exitedGroup is set, the page closes whatever
            // the add flags say.
            if (exitedGroup) {
                parentFragment.finishCurrent();
                return;
            }
            // A person added by broadcast closes the page only when this view's own picker did not
            // report an addition, since handleActivityResult sets memberAdded on code 4097.
            if (personAdded && !memberAdded) {
                parentFragment.finishCurrent();
            }
        }
    }


    /**
     * 添加头部item
     * @param itemView
     */
    public void addHeaderItem(View itemView) {
        // Each row takes over the header container's own layout params. Without a header container
        // the row is dropped silently.
        if (headerLayout != null) {
            itemView.setLayoutParams(headerLayout.getLayoutParams());
            headerLayout.addView(itemView);
        }
    }


    /**
     * 群组成员列表头部add
     */
    protected void buildActionItems(ContentQueries.GroupInfo2 group) {
        // A missing group record builds no rows and leaves showMemberCount and the header as they
        // were.
        if (group == null) {
            return;
        }
        // For non-"g" categories the member count is shown only when the chat feature is off and
        // the user's role is "1" or the type is neither "2" nor "18". This is the same role and
        // type test used for the footer further down.
        if(!"g".equals(group.getCategoryType()) && ("1".equals(userRole)||!"2".equals(groupType)&&!"18".equals(groupType))){
            showMemberCount=!CommCheck.isChatFeatureOn();
        }
        // Rebuilding the header empties it first, so calling this again does not duplicate the
        // rows.
        ensureHeaderLayout();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int isInvite = group.getIsInvite();
        // && binds tighter than ||, so the invite, category and type checks apply only to the
        // isInvite branch. Role "1", the changed flag or an edu-manager account shows the add row
        // on its own.
        if ("1".equals(userRole)||UserInfo.getInstance().changed||UserPrefsCache.isEduManager(getContext(),accountId)
                || 1 == isInvite
                && !"g".equals(group.getCategoryType())
                && !"18".equals(groupType)) {
            addMembersView = addActionItem(inflater, R.drawable.ic_group_members_list_add, ("16".equals(groupType) ? R.string.group_members_add_client_members : R.string.group_members_add_members), "add_members");
        }

        if ("16".equals(groupType)) { // 客户
            addActionItem(inflater, R.drawable.ico_group, R.string.crm_client_info_contacts, "client_contact");
        }

        if ("2".equals(groupType) || "1".equals(groupType)) {
            addActionItem(inflater, R.drawable.ic_group_members_list_information, R.string.group_heaher_view, "class_group_info");
        }

        // These two rows are added only for types accepted by CommCheck.isTypeTwo. The seat row,
        // which is last, drops its divider.
        if (CommCheck.isTypeTwo(groupType)) {
            addActionItem(inflater, R.drawable.ico_stu_no, R.string.student_number, "tag_stu_no");
            View view = addActionItem(inflater, R.drawable.ico_seat, R.string.seat, "tag_seat");
            UIAction.setBackgroundKeepPadding(view, R.drawable.bg_pref_item_divider_none);
        }

        if(!"g".equals(group.getCategoryType())){
            if ("1".equals(userRole)||!"2".equals(groupType)&&!"18".equals(groupType)) {
                // The section divider and the un-sign row go into the footer and appear only if
                // footerLayout exists. loadGroupData creates it before calling here.
                View divider = inflater.inflate(R.layout.list_section_item, listView, false);
                addFooterItem(divider);

                unSignView = addRankItem(inflater, R.drawable.ico_notsignin, R.string.group_un_sign_members, "un_sign_members");
                // The divider's section title becomes unSignTitle, which updateMemberCount fills
                // with the un-active count.
                unSignTitle = (TextView) divider.findViewById(R.id.section_title);
            }
        }
        if("1".equals(userRole)||UserInfo.getInstance().changed||UserPrefsCache.isEduManager(getContext(),accountId)) {
            addRankItem(inflater, R.drawable.ic_grid_del, ("16".equals(groupType) ? R.string.group_members_remove_client_members : R.string.group_members_remove_members), "remove_members");
        }

        // The last header row gets the background without a divider, so no line shows under the
        // final action.
        if (ViewUtil.isNotNull(headerLayout) && headerLayout.getChildCount() > 0) {
            //添加每一项的底部线条
            LinearLayout layout = headerLayout;
            int count = layout.getChildCount();
            View item = layout.getChildAt(count - 1);
            if (item != null) {
                int bgColor = R.drawable.bg_pref_item_divider_none;
                UIAction.setBackgroundKeepPadding(item, bgColor);
            }
        }
    }

    /**
     * 加载群信息
     * @param group 群
     * @param isGroupLead 是否可查看通讯录
     */
    public void loadGroupData(ContentQueries.GroupInfo2 group, int isGroupLead) {
        // isGroupLead 0 shows the contact_fmt empty text over an empty member adapter, and no
        // request is made.
        if (isGroupLead == 0) {
            if (emptyView == null) {
                emptyView = LayoutInflater.from(getContext().getApplicationContext())
                        .inflate(R.layout.list_empty_view, listView, false);
                addView(emptyView);
                UIAction.attachEmptyView(listView, this);
                UIAction.setEmptyTextRes(emptyView, R.string.contact_fmt);
            }
            getMemAdapter();
            listView.setAdapter(memberAdapter);
            memberAdapter.setItems((List)null);
            memberAdapter.notifyDataSetChanged();
        } else {
            // Any other value loads normally. The empty view from an earlier bind is hidden first.
            if (ViewUtil.isNotNull(emptyView)) {
                ViewUtil.hideIfVisible(emptyView);
            }

            // The footer is reset before buildActionItems adds footer rows, so rows from a
            // previous group do not remain.
            ensureFooterLayout();
            ViewUtil.updateVisibility(sectionIndexer, true);
            // The role must be known before buildActionItems, which uses userRole to choose the
            // rows.
            loadUserRole();
            String userId = accountId;

            setAdapterAndRefrsh(userId);
            buildActionItems(group);

            // Shows cached counts at once. fetchMemberCount below replaces them when
            // showMemberCount is set.
            String key = GroupManager.buildGroupFileKey(accountId, "Member_Count", groupNumber, null);
            UserStatResp resp = Utility.readCacheFile(getContext(), accountId, key, UserStatResp.class);
            if (resp != null && resp.getCode() == 1) {
                updateMemberCount(resp);
            }

            if (showMemberCount) {
                fetchMemberCount();
            }
        }
    }

    /**
     * 处理群成员信息Response
     * @param response 数据信息
     */
    protected void handleMembersResponse(Response response) {
        // Success replaces the list through setMembers(GroupResp). Failure shows the server
        // message and keeps the current list.
        GroupResp resp = (GroupResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            setMembers(resp);
        } else {
            UIAction.showResponseMessage(parentFragment, getContext(), response, 0);
        }
    }

    /**
     * 加载群成员信息(群查找群成员详情页面)
     * @param fragment
     * @param senderUserId
     * @param gType
     * @param classId
     * @param number
     * @param accountId 账户id
     * @param mUri        HttpContentProvider Uri
     */
    public void bindGroupWithView(BaseFragment fragment, String senderUserId, String gType, String classId,
                            String number, String accountId, View bottomLayout, Uri mUri) {
        // Unlike bindGroup, this always rebinds, even for the same group number, and never resets
        // the footer.
        this.parentFragment = fragment;
        this.userId = senderUserId;
        this.parentGroupId = classId;
        this.groupType = gType;
        this.groupNumber = number;
        this.accountId = accountId;
        this.contactUri = mUri;

        loadUserRole();
        ContentQueries.GroupInfo2 group = null;
        group = ContentQueries.GroupInfo2.findByNumber(fragment.getActivity(), mUri,
                number, accountId);
        // Header rows are built only when a stored record for the number exists. The member list
        // loads either way.
        if (group != null) {
            buildActionItems(group);
        }
        String userId = this.accountId;

        setAdapterAndRefrsh(userId);
    }

    /**
     * 绑定群信息
     * @param fragment Fragment
     * @param senderUserId 用户ID
     * @param groupType 群类型
     * @param classId 班级id
     * @param groupNumber 群号
     * @param accountId 账户ID
     * @param mUri        HttpContentProvider Uri
     * @param schoolId 学校id
     */
    public void bindGroup(BaseFragment fragment, String senderUserId, String groupType, String classId,
                          String groupNumber, String accountId, Uri mUri,String schoolId) {
        // Rebinding with the same number does nothing. The earlier fragment, ids and list are all
        // kept.
        if (!StringUtils.isEqual(this.groupNumber, groupNumber)) {
            this.parentFragment = fragment;
            this.userId = senderUserId;
            this.parentGroupId = classId;
            this.groupType = groupType;
            this.groupNumber = groupNumber;
            this.accountId = accountId;
            this.contactUri = mUri;
            if (ViewUtil.isNotNull(emptyView)) {
                ViewUtil.hideIfVisible(emptyView);
            }

            // Groups accepted by CommCheck.isType5 load the school list instead of members.
            if(CommCheck.isType5(groupType)){
                //学校
                loadSchoolMembers(groupNumber, accountId, schoolId);
            } else {
                ContentQueries.GroupInfo2 group = null;
                int groupLead = 0;
                group = ContentQueries.GroupInfo2.findByNumber(getContext(), contactUri, this.groupNumber, this.accountId);
                if (group != null) {
                    int isChange = 0;
                    // Managers always see the list. Otherwise the group's address-list flag
                    // decides, and a missing record leaves 0, which loadGroupData shows as the
                    // empty view.
                    isChange = GroupSessionFacade.isManager() ? 1 : group.getIsAddressList();
                    groupLead = isChange;
                }


                loadGroupData(group, groupLead);
            }
        }
    }


    /**
     * 获取群信息适配器
     * @return 群信息适配器
     */
    private GroupInfoAdapter getLoadingAdapter() {
        // One adapter with dividers disabled is shared by the school list and by the empty-view
        // fallback in handleRequestResponse.
        if (loadingAdapter == null) {
            loadingAdapter = new GroupInfoAdapter(getContext());
            loadingAdapter.setDividersEnabled(false);
        }
        return loadingAdapter;
    }

    /**
     * 添加头部可点击item
     * @param inflater
     * @param iconResourceId 图标资源ID
     * @param hintResourceId 文字资源ID
     * @param tag            Tag
     */
    protected View addActionItem(LayoutInflater inflater, int iconResourceId, int hintResourceId, String tag) {
        // Inflated against listView only for its layout params. The row is placed in the header,
        // and its string tag drives handleItemClick.
        View view = inflater.inflate(R.layout.praxis_rank_item, listView, false);
        view.setBackgroundResource(R.drawable.bg_notify_list_item);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageResource(iconResourceId);
        TextView textView = (TextView) view.findViewById(R.id.key);
        textView.setText(hintResourceId);
        view.setTag(R.id.tag_obj, tag);
        view.setOnClickListener(this);
        addHeaderItem(view);
        return view;
    }

    /**
     * 添加可点击item
     * @param inflater
     * @param iconResourceId 图标资源id
     * @param hintResourceId 文字资源id
     * @param tag tag
     * @return item的view
     */
    protected View addRankItem(LayoutInflater inflater, int iconResourceId, int hintResourceId, String tag) {
        // Like addActionItem, but the arrow is hidden and the row goes into the footer, so it
        // appears only once footerLayout exists.
        View view = inflater.inflate(R.layout.praxis_rank_item, footerLayout, false);
        view.setBackgroundResource(R.drawable.bg_notify_list_item);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageResource(iconResourceId);
        TextView textView = (TextView) view.findViewById(R.id.key);
        textView.setText(hintResourceId);
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        view.setTag(R.id.tag_obj, tag);
        view.setOnClickListener(this);
        addFooterItem(view);
        return view;
    }


    /**
     * 添加分组item
     * @param isAboveDefaultLine 是否添加到头部
     * @return 分组item的view
     */
    public View addSectionItem(boolean isAboveDefaultLine) {
        // true adds a section divider to the header and false adds one to the footer. The inflate
        // parent is used only for layout params.
        View divider = LayoutInflater.from(getContext()).inflate(R.layout.list_section_item,
                isAboveDefaultLine ? headerLayout : footerLayout, false);
        if (isAboveDefaultLine) {
            addHeaderItem(divider);
        } else {
            addFooterItem(divider);
        }
        return divider;
    }


    /**
     * 删除已删除的群成员列表
     * @return 成员列表
     */
    protected List<GroupRelationInfo> excludeRemovedMembers(List<GroupRelationInfo> list) {
        // Modifies the given list in place with removeAll and returns the same object. For
        // example, with removed ids {7} a list of ids [5, 7, 9] becomes [5, 9]. A null or empty
        // list is returned as it is.
        if (list != null && !list.isEmpty()) {
            List<GroupRelationInfo> removedItems = new ArrayList<GroupRelationInfo>();
            for (GroupRelationInfo relationInfo : list) {
                if (removedMemberIds != null && relationInfo.getId() != null && removedMemberIds.contains(relationInfo.getId())) {
                    removedItems.add(relationInfo);
                }
            }
            if (!removedItems.isEmpty()) {
                list.removeAll(removedItems);
            }
            return list;
        }
        return list;
    }

    /**
     * Inflates only once. If loadGroupData created the view first, it keeps its contact_fmt text
     * and not data_is_empty.
     */
    public void showEmptyView() {
        if (emptyView == null) {
            emptyView = LayoutInflater.from(getContext().getApplicationContext())
                    .inflate(R.layout.list_empty_view, listView, false);
            addView(emptyView);
            UIAction.attachEmptyView(listView, this);
            UIAction.setEmptyTextRes(emptyView, R.string.data_is_empty);
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Every message carries a Response in obj. The what value is not checked.
        handleRequestResponse((Response) msg.obj);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Once header or footer views exist, ListView.getAdapter returns the header-wrapping
        // adapter, so position finds the same item here as getItemAtPosition.
        ListAdapter adapter = listView.getAdapter();
        Object item = l.getItemAtPosition(position);
        // School lists hold GroupInfo rows and member lists hold GroupRelationInfo rows. String
        // title rows match neither, so clicking them does nothing.
        if(item instanceof GroupInfo){
            handleGroupClick(position,adapter);
        }else if(item instanceof GroupRelationInfo) {
            GroupRelationInfo info = (GroupRelationInfo) l.getItemAtPosition(position);
            if (info != null) {
                if (parentFragment != null) {
                    // Opens member details for the clicked user within this group, with false as
                    // the last argument.
                    Intent intent = NormalActivity.createMemberDetailIntent(getContext(), info.getUserId(), groupNumber,
                            info.getName(), false);
                    parentFragment.startActivity(intent);
                }
            }
        }
    }

    /**
     * 点击群的操作
     * @param position
     * @param adapter
     */
    private void  handleGroupClick(int position,ListAdapter adapter) {
        GroupInfo info = (GroupInfo) adapter.getItem(position);
        // The group type field picks the action: empty does nothing, "graduate" and "un_auth" open
        // those screens, and anything else opens the group.
        String id =info.getGroupType();
        if(StringUtils.isEmpty(id)){
            return;
        }else if ("graduate".equals(id)) {
            //加载毕业班
            String pId = GroupSessionFacade.getParentId();
            // Without a stored parent id the graduate screen is not opened.
            if (StringUtils.isEmpty(pId)) {
                //没有选择班级
                return;
            }
            Intent intent = NormalActivity.createGraduateIntent(getContext(), schoolId);
            parentFragment.startActivity(intent);
        }else if ("un_auth".equals(id)) {
            //加载待认证群组
            Intent intent2 = WaitAuthorListFragment.newIntent(getContext(), schoolId);
            parentFragment.startActivity(intent2);
        }else{
            // School children marked as org nodes that have children open the org detail screen
            // instead.
            if(tryOpenOrgDetail(info)) return;
            if (!StringUtils.isEmpty(info.getNumber())) {
                //搜索的是群
                String schoolId1 = info.getNumber();
                // A group stored locally opens at once. Otherwise it is fetched by number under
                // request id 307, and the reply opens it in handleRequestResponse.
                ContentQueries.GroupInfo2 groupInfo= ContentQueries.GroupInfo2.findByNumber(getContext(), ClassTreeContract.GUris.gUri,schoolId1,accountId);
                if(groupInfo==null){
                    //为空的时候才需要调接口
                    BaseFragment parent = parentFragment;
                    if (parent != null) {
                        // The progress shown here is dismissed by the 307 case of
                        // handleRequestResponse.
                        parentFragment.showLoadingRes(R.string.please_wait);
                    }
                    GroupManager groupManager = new GroupManager(getContext());
                    groupManager.findGroupByGroupId(accountId, schoolId1, 307, new WeakRefResponseListener(this));
                }else{
                    Intent i;
                    i =  NormalActivity.createGroupIntent(getContext(), groupInfo.getGroupId(),
                            groupInfo.getNumber(),
                            groupInfo.getName(), groupInfo.getOrgType());
                    if (!StringUtils.isEmpty(groupInfo.getLogo())) {
                        i.putExtra("group_avatar", groupInfo.getLogo());
                    }
                    i.putExtra("parent_id", groupInfo.getPId());
                    i.putExtra("from_view_id", groupInfo.getFromViewId());
                    i.putExtra("grade_name", groupInfo.getOType());
                    parentFragment.startActivity(i);
                }
            } else {
                //加载班级成员列表
                Intent intent3 = PhaseMembersListFragment.newIntent(getContext(), String.valueOf(info.getPhaseId()), info.getGroupType(), info.getName(), parentGroupId);
                parentFragment.startActivity(intent3);
            }
        }
    }

    private boolean tryOpenOrgDetail(GroupInfo info) {
        // rootType 3 is set by buildSchoolList on each school's children. Only those with at least
        // one child open the org screen, which gets the row serialized as JSON.
        Integer type = info.rootType;
        Integer count = info.childCount;
        if(type!=null && type==3 && count!=null && count>0){
            getContext().startActivity(OrgArchListDetailFragment.newIntent(getContext(), GsonUtil.getGson().toJson(info)));
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(Response response) {
        // May be called off the main thread. It checks the fragment and then passes the response
        // to messageHandler, so all handling happens on the handler's looper.
        if (!parentFragment.isAdded()) {
            return;
        }
        if (messageHandler != null) {
            messageHandler.obtainMessage(0, response).sendToTarget();
        }
    }

    protected int getSectionIndexResourceId() {
        // Types "2", "12", "13", "14", "6" and "5" use the class indexer drawable, and all other
        // types use the default one.
        if ("2".equals(groupType) || "12".equals(groupType) || "13".equals(groupType)
                || "14".equals(groupType) || "6".equals(groupType)||"5".equals(groupType)) {
            return R.drawable.section_indexer_class;
        }

        return R.drawable.section_indexer;
    }

    protected void setMembers(GroupResp resp) {
        if (resp != null && resp.getCode() == 1) {
            List<GroupRelationInfo> list = resp.getRelations();
            // An empty reply clears the list only when hasLocalData is set. Otherwise the members
            // already shown stay.
            if (list == null || list.isEmpty()) {
                if (hasLocalData) {
                    setMembers(new ArrayList<GroupRelationInfo>());
                }
                return;
            }
            // Copying the relations into a new list means later in-place edits, like
            // removed-member filtering and clearing, do not change the response's list.
            List<GroupRelationInfo> t2 = new ArrayList<GroupRelationInfo>();
            t2.addAll(list);
            setMembers(t2);
        }
    }

    protected void setMembers(List<GroupRelationInfo> list) {
        // Removed ids are dropped before sorting, so neither the rows nor the section positions
        // include them.
        list = excludeRemovedMembers(list);
        List resultList = null;
        SectionIndex sectionIndex = null;

        if (isSortMode()) {
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                // Sorts a copy, so members keeps its original order while displayList holds the
                // sorted rows.
                resultList = new ArrayList<>(size);
                resultList.addAll(list);
                // For isTypeTwo groups the key generator gets teacherFirst, so teachers receive
                // "01", sort first and appear under the "*" section.
                SectionBuilder.KeyExtractor keyGenerator = new SortKeyGenerator();
                Comparator<GroupRelationInfo> comparator = new MemberSortComparator(keyGenerator);
                ((SortKeyGenerator) keyGenerator).setTeacherFirst(CommCheck.isTypeTwo(groupType));
                Collections.sort(resultList, comparator);
                if (CommCheck.isTypeTwo(groupType)) {
                    resultList = partitionByRole(resultList);
                }
                // Sections are built on the final row order, so each section's position matches
                // the row the adapter shows.
                sectionIndex = SectionBuilder.createSections(resultList, keyGenerator,
                        new SectionKeyResolver(), new TeacherSectionTitleResolver(), false);
                // Sort mode shows the alphabet indexer and hides the teacher/student one.
                sectionIndexer.setVisibility(View.VISIBLE);
                teacherStudentIndexer.setVisibility(View.GONE);
            }
        } else if (isSortMode()) {
            resultList = list;
        } else if (Utility.isNotEmpty((Collection<?>) list)) {
            // 班级通讯录，按照角色分类
            int size = list.size();
            // Role-grouped mode works on a copy. The comparator puts role "2" first before
            // partitionByRole splits by user type.
            List teachArray = new ArrayList<>(size);
            teachArray.addAll(list);
            SectionBuilder.KeyExtractor keyGenerator = new SortKeyGenerator();
            Comparator<GroupRelationInfo> comparator = new MemberSortComparator(keyGenerator);
            ((MemberSortComparator) comparator).setTeacherFirst(true);
            Collections.sort(teachArray, comparator);
            resultList = partitionByRole(teachArray);
            // Students are pulled out so that a title row can be placed before them. teachCount
            // sets where that title goes.
            List parent = Utility.extractStudents(resultList);
            int teachCount = Utility.getTeacherCount(resultList);
            // A teacher title String at index 0 shifts every member down one row.
            // updateMemberCount later overwrites this same row.
            resultList.add(0, MGApp.getInstance().getString(R.string.group_members_teacher));
            if (Utility.isNotEmpty((Collection<?>) parent)) {
                // With no students only the teacher title and teachers are shown.
                String tag = MGApp.getInstance().getString(R.string.user_base_info_student);
                // With teachCount 2, the student title lands at index 3 and the students are
                // inserted from index 4.
                resultList.add(teachCount + 1, tag);
                resultList.addAll(teachCount + 2, parent);
            }

            sectionIndexer.setVisibility(View.GONE);
            teacherStudentIndexer.setVisibility(View.VISIBLE);

            sectionIndex = new SectionIndex(false);

            // "!" points at the teacher title and "~" at the student title, the same rows
            // updateMemberCount rewrites.
            sectionIndex.add("!", 0);
            if (Utility.isNotEmpty((Collection<?>) parent)) {
                sectionIndex.add("~", 1 + teachCount);
            }
        }

        // The old list is cleared only when a different list replaces it, so calls that pass
        // members itself, such as setSortMode, keep their data.
        if (members != null && members != list) {
            members.clear();
        }

        // The same identity check applies to the old rows, which the adapter may still hold until
        // setItems below.
        if (displayList != null && displayList != resultList) {
            displayList.clear();
        }

        members = list;
        displayList = resultList;

        // The adapter is updated only if it was already created. Otherwise the lists are stored
        // and shown once setAdapterAndRefrsh creates it.
        if (memberAdapter != null) {
            memberAdapter.setItems(resultList);
            memberAdapter.notifyDataSetChanged();
        }

        // A new index goes only to the indexer made visible above. No index, as with an empty
        // list, hides both indexers.
        if (sectionIndex != null) {
            sectionIndexData = sectionIndex;
            if (sectionIndexer != null && sectionIndexer.getVisibility() == View.VISIBLE) {
                sectionIndexer.setSectionIndexer(sectionIndex);
            } else if (teacherStudentIndexer != null && teacherStudentIndexer.getVisibility() == View.VISIBLE) {
                teacherStudentIndexer.setSectionIndexer(sectionIndex);
            }
        } else {
            if (sectionIndexer != null) {
                sectionIndexer.setVisibility(View.GONE);
            }
            if (teacherStudentIndexer != null) {
                teacherStudentIndexer.setVisibility(View.GONE);
            }
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        // listView must already be inflated before this is called.
        listView.setOnScrollListener(onScrollListener);
    }

    /**
     * 设置分组排序模式
     * @param sortMode
     */
    public void setSortMode(int sortMode) {
        // Re-sorts the current members under the new mode. With none loaded, the mode is only
        // stored for the next setMembers.
        this.sortMode = sortMode;
        if (Utility.isNotEmpty((Collection<?>) this.members)) {
            setMembers(this.members);
        }
    }

    /**
     * 添加底部
     * @param itemView
     */
    private void addFooterItem(View itemView) {
        if (footerLayout != null) {
            // The footer is attached lazily on its first row. After ensureFooterLayout detaches
            // it, the count is 0 again and the next row re-attaches it.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerLayout);
            }
            footerLayout.addView(itemView);
        }
    }

    private void handleItemClick(View view) {
        // Tags are the strings given to addActionItem and addRankItem. A view without a tag
        // matches no branch.
        String tag = (String) view.getTag(R.id.tag_obj);
        if ("add_members".equals(tag)) {
            openMemberPicker();
        } else if ("class_group_info".equals(tag)) {
            Intent intent = NormalActivity.createClassGroupInfoIntent(getContext(), groupNumber, userId, parentGroupId);
            parentFragment.startActivity(intent);
        } else if ("client_contact".equals(tag)) {
            Intent intent = NormalActivity.createClientContactIntent(getContext(), userId, groupNumber, parentGroupId);
            parentFragment.startActivity(intent);
        } else if ("remove_members".equals(tag)) {
            ArrayList<String> selectData = new ArrayList<String>();
            // The remove screen receives the account id in its selection list, together with the
            // group, class and type.
            selectData.add(accountId);
            Intent intent = NormalActivity.createRemoveMembersIntent(getContext(), userId, groupNumber, parentGroupId, true, groupType, selectData);
            parentFragment.startActivity(intent);
        }else if ("un_sign_members".equals(tag)) {// 未激活
            Intent intent = NormalActivity.createUnSignMembersIntent(getContext(), groupNumber, parentGroupId, groupType);
            parentFragment.startActivity(intent);
        } else if ("tag_stu_no".equals(tag)) {
            // The student-number and seat screens differ only in the title string and in hiding
            // members or friends. Both include the teacher, manager and parent roles and show the
            // user's type in the title.
            UserSelectOption.Builder builder = UserSelectOption.Builder.create().setIds(groupNumber, groupType, parentGroupId, userId, getContext().getResources().getString(R.string.student_number),
                    parentGroupId);
            builder.addTeacherRole().addManagerRole().addParentRole()
                    .setShowGroups(false).setShowMembers(false)
                    .setShowTitle(true, ContentQueries.GroupMember.getLatestUserType(getContext(), groupNumber, accountId, accountId));
            getContext().startActivity(UserListFragment.createIntent(getContext(), builder.build()));
        } else if ("tag_seat".equals(tag)) {
            UserSelectOption.Builder builder = UserSelectOption.Builder.create().setIds(groupNumber, groupType, parentGroupId, userId, getContext().getResources().getString(R.string.seat_table),
                    parentGroupId);
            builder.addTeacherRole().addManagerRole().addParentRole()
                    .setShowGroups(false).setShowFriends(false)
                    .setShowTitle(true, ContentQueries.GroupMember.getLatestUserType(getContext(), groupNumber, accountId, accountId));
            getContext().startActivity(UserListFragment.createIntent(getContext(), builder.build()));
        }else if(("graduate").equals(tag)){
            //加载毕业班
            String pId = GroupSessionFacade.getParentId();
            if(StringUtils.isEmpty(pId)){
                //没有选择班级
                return;
            }
            Intent intent = NormalActivity.createGraduateIntent(getContext(),schoolId);
            parentFragment.startActivity(intent);
        }else if(("association").equals(tag)){
           //加载社团
            String orgType=groupDetail!=null?groupDetail.getOType():null;
            // The association and course rows open the same fragment, told apart by
            // "category_type" "2" or "23". The org type is null when there is no group record.
            Intent intent3 = BaseViewInfoFragment.newIntent(getContext(),schoolId,groupNumber,orgType,groupType,AssociationInfoFragment.class);
            //type==2表示是社团
            intent3.putExtra("category_type","2");
            parentFragment.startActivity(intent3);
        }else if(("course").equals(tag)){
            //加载课程
            String orgType=groupDetail!=null?groupDetail.getOType():null;
            Intent intent3 = BaseViewInfoFragment.newIntent(getContext(),schoolId,groupNumber,orgType,groupType,AssociationInfoFragment.class);
            intent3.putExtra("category_type","23");
            parentFragment.startActivity(intent3);
        } else if ("remove_belong".equals(tag)) {
            // After the remove-belong screen returns, school basic info is fetched again whatever
            // the result code is.
            parentFragment.startActivityWithCallback(RemoveBelongSchoolFragment.createIntent(getContext(), groupNumber, schoolId), 0x1009, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    groupManager.getSchoolBasicInfo(accountId,
                            "school_basic_info", schoolId, true, new WeakRefResponseListener(ContactListView.this));
                }
            });
        } else if("tag_add_cls_group".equals(tag)){
            //创建班级，群，主题
            Intent intent = NormalActivity.createAddClassGroupIntent(getContext());
            parentFragment.startActivity(intent);
        }else if("type_un_auth_list".equals(tag)){
            //加载待认证群组
            //如果是学校
            if(schoolMode){
                Intent intent = SchoolAuthFragment.newIntent(getContext(), schoolId);
                parentFragment.startActivity(intent);
            }else {
                Intent intent2 = WaitAuthorListFragment.newIntent(getContext(), schoolId);
                parentFragment.startActivity(intent2);
            }
        }
    }

    private void ensureHeaderLayout() {
        // The container is created once and reused, so its identity stays stable across rebuilds.
        if (headerLayout == null) {
            headerLayout = new LinearLayout(getContext());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayout.setLayoutParams(layoutParams);
            headerLayout.setOrientation(LinearLayout.VERTICAL);
        }

        // Any existing header is detached and emptied before being added again, so the list never
        // holds two copies and old rows never survive. Passing false makes the header
        // unselectable.
        if (listView.getHeaderViewsCount() > 0) {
            listView.removeHeaderView(headerLayout);
            headerLayout.removeAllViews();
        }

        listView.addHeaderView(headerLayout, null, false);
    }

    private void ensureFooterLayout() {
        // Detaches and empties any old footer. A new container is created only the first time, and
        // it is not attached until addFooterItem runs.
        if (ViewUtil.isNotNull(footerLayout)) {
            listView.removeFooterView(footerLayout);
            footerLayout.removeAllViews();
        }
        if (footerLayout == null) {
            footerLayout = new LinearLayout(getContext());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerLayout.setLayoutParams(layoutParams);
            footerLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * 注册组成员更新、成员变动和退群结果的监听器
     */
    private void registerReceivers() {
        // Old receivers are unregistered before the new ones are made, so repeated loads do not
        // stack receivers.
        if (exitReceiver != null) {
            GroupManager.unregisterReceiver2(getContext(), exitReceiver);
        }
        if (refreshReceiver != null) {
            GroupManager.unregisterReceiver2(getContext(), refreshReceiver);
        }
        exitReceiver = new ExitBroadcastReceiver();
        GroupManager.registerReceiver2(getContext(), exitReceiver, getExitIntentFilter());
        refreshReceiver = new RefreshBroadcastReceiver();
        GroupManager.registerReceiver2(getContext(), refreshReceiver, getRefreshMembersIntentFilter());

    }

    /**
     * 从缓存文件中加载数据并请求服务器获取第一批群成员数据
     *
     * @param userId 用户id
     */
    private void setAdapterAndRefrsh(String userId) {
        // The shared member adapter is set before the cached list is read, so setMembers has an
        // adapter to fill.
        getMemAdapter();
        listView.setAdapter(memberAdapter);

        // An empty cache name skips both the cache and the network reload, but the receivers are
        // still registered.
        String fileName = getCacheFileName();
        if (!StringUtils.isEmpty(fileName)) {
            GroupResp resp = Utility.readCacheFile(getContext(), userId, fileName, GroupResp.class);
            Long ts = null;
            if (resp != null) {
                ts = resp.getTs();
                setMembers(resp);
            }
            // Recomputed on every load. setMembers(GroupResp) also reads it to decide whether an
            // empty reply clears the list.
            hasLocalData = ContentQueries.GroupMember.isManager(getContext(), groupNumber, userId, userId);
            // 如果是管理员，则需要取所有更新数据
            reloadMembers(hasLocalData == false && ts != null ? ts : 0L);
        }
        // Replaces any earlier exit and refresh receivers with fresh ones on each call.
        registerReceivers();
    }

    /**
     * 清除头部View
     */
    private void clearHeaderViews() {
        // 清除头部视图
        if (ViewUtil.isNotNull(headerLayout)) {
            // Removes only the rows. The container stays attached as a header.
            headerLayout.removeAllViews();
        }
    }

    /**
     * 加载学校群列表/社团/课程/毕业班/
     * @param number 群号
     * @param userId 用户id
     * @param schoolId 学校id
     */
    private void loadSchoolMembers(String number,String userId,String schoolId) {
        // groupDetail must be set before setSchoolData runs, because that method returns early
        // without it.
        groupDetail = ContentQueries.GroupInfo2.findByNumber(getContext(), contactUri, number, userId);
        this.schoolId=schoolId;
        // The school list cache is keyed by school id, not by group number, and it is filled from
        // cache before the server request.
        String fileName = GroupManager.buildGroupFileKey(accountId, "school_member_list", null, this.schoolId);
        GroupResp resp = Utility.readCacheFile(getContext(), accountId, fileName, GroupResp.class);
        if(resp!=null&&resp.getCode()==1){
            setSchoolData(resp);
        }
        if(groupManager==null) {
            groupManager = new GroupManager(getContext());
        }
        // School lists have no alphabet index, so the indexer is hidden before the reply arrives.
        ViewUtil.updateVisibility(sectionIndexer, false);
        groupManager.getSchoolMembersList(accountId, "school_member_list", this.schoolId,true,new WeakRefResponseListener(this));

    }


    private void setSchoolData(GroupResp resp1) {
        GroupResp resp=resp1;
        ContentQueries.GroupInfo2 groupInfo=groupDetail;
        // Without a group record no list or header is built, even for a successful reply.
        if(groupInfo==null){
            return;
        }
        String orgType = groupInfo.getOType();
        // schoolMode decides which id clears the changed flag, which extra rows appear and which
        // auth screen opens.
        schoolMode = !StringUtils.isEmpty(orgType) && String.valueOf(100000).equals(orgType);
        DividerListAdapter adapter = getLoadingAdapter();
        if (schoolMode) {
            UserInfo.getInstance().clearChangedWith(groupDetail.getPId());
        } else {
            UserInfo.getInstance().clearChangedWith(null);
        }
        // A null graduated count counts as 0.
        int graduatedCount = NullSafe.intOrZero(resp.getGraduatedCount());
        List<GroupInfo> schoolList = resp.getDatas();
        List<GroupInfo> groupList = resp.getGroups();
        List<GroupInfo> classList = resp.getClasses();
        List<GroupInfo> userList = new ArrayList<GroupInfo>();

        buildSchoolList(schoolMode, schoolList, groupList, userList);
        // A blank GroupInfo is inserted before the classes. A graduated count with no classes adds
        // nothing.
        if (graduatedCount > 0 || Utility.isNotEmpty((Collection<?>) classList)) {
            //插入毕业班
            if (classList != null && !classList.isEmpty()) {
                userList.add(new GroupInfo());
                userList.addAll(classList);
            }
        }
        //拿当前页面的用户权限
        String groupType = groupInfo.getOrgType();
        boolean isAuth = false;
        if(parentFragment!=null&&!StringUtils.isEmpty(groupNumber)){
            // Manager status is checked for the logged-in user in this group, and it decides
            // whether any action rows are built.
            isAuth = ContentQueries.GroupMember.isManager(parentFragment.getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
        }
        if("5".equals(groupType)&&isAuth) {
            UserInfo.getInstance().resetChanged();
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if(isAuth){
            // The footer is reset before the header so that both are rebuilt empty, then filled
            // only with school actions.
            ensureFooterLayout();
            ensureHeaderLayout();
            clearHeaderViews();
            addActionItem(inflater, R.drawable.ico_group_create, R.string.main_left_menu_act_add_group, "tag_add_cls_group");
            addActionItem(inflater, R.drawable.ico_group_apply, R.string.group_auth, "type_un_auth_list");
            addSectionItem(true);
            if(schoolMode){
                addSectionItem(false);
                addRankItem(inflater, R.drawable.ic_grid_del_normal, R.string.remove_belong, "remove_belong");
            }
        }
        // Association, course and graduate rows are added only for managers of groups that are not
        // in school mode.
        if(isAuth&&CommCheck.isType5(this.groupType)&&!schoolMode){
            //加载社团
            addSectionItem(false);
            addRankItem(inflater, R.drawable.ic_tab_association, R.string.association,"association");
            addRankItem(inflater,R.drawable.ic_tab_course,R.string.course_title,"course");
            addRankItem(inflater,R.drawable.graduate_class,R.string.graduate_class_title,"graduate");
        }
        // Swaps the list over to the school adapter and then gives it the rows built above.
        listView.setAdapter(adapter);
        adapter.setItems(userList);
    }

    /**
     * 构建学校列表
     * @param schoolMode 是否为学校模式
     * @param schoolList 学校列表
     * @param groupList 学校的群列表
     * @param people 构建的学校结构列表
     */
    private void buildSchoolList(boolean schoolMode, List<GroupInfo> schoolList, List<GroupInfo> groupList, List<GroupInfo> people) {
        // Each school is followed by its children, and each child is marked with rootType 3 for
        // tryOpenOrgDetail. For example, one school with classes c1 and c2 gives [school, c1, c2].
        if(Utility.isNotEmpty((Collection<?>) schoolList)) {
            for (GroupInfo school : schoolList) {
                List<GroupInfo> classes = school.getChildren();
                people.add(school);
                if (Utility.isNotEmpty((Collection<?>) classes)) {
                    for (GroupInfo g : classes) {
                        g.rootType = 3;
                        people.add(g);
                    }
                }
            }
        }
        // With no groups the list ends after the schools.
        if (!Utility.isNotEmpty((Collection<?>) groupList)) {
            return;
        }
        // A blank GroupInfo separates the groups from the schools, but only when schools were
        // added. Continuing the example with three groups gives [school, c1, c2, blank, g1, g2,
        // g3].
        if (people != null && !people.isEmpty()) {
            GroupInfo groupInfo = new GroupInfo();
            people.add(groupInfo);
        }
        for (GroupInfo groupInfo : groupList) {
            people.add(groupInfo);
        }
    }
}
