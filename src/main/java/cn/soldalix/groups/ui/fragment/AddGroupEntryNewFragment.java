/*
 * Presents the add-group entry screen as a list. Header rows offer search and scan, and users with
 * an active group also get class, group and course-group creation rows. Below the headers is a
 * recommended-group list, filled first from a cached reply and then from server pages. Header
 * clicks start child screens with request code 0 or 3, or request camera permission, and list
 * clicks open group detail with code 2. Results on codes 0, 2 and 3 finish this screen with the
 * returned data. Code 1 carries scanned text that starts a group, message or scan-info request,
 * whose replies onResponse dispatches by request id to open a follow-up screen or feed
 * renderGroupResult.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.scan.SmartScanTabFragment;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.PreferenceUtils.ObjectHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

@FragmentName("AddGroupEntryNewFragment")
public  class AddGroupEntryNewFragment extends  BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, MGSwipeRefreshListView.RefreshListener {

    private MGSwipeRefreshListView refreshListView;
    protected ListView listView;

    private GroupAdapter adapter;
    /**
     * Set after the recommended-section title header is added, so it is added only once across
     * renders.
     */
    private boolean addedSearch;

    /**
     * Tag of the search header row; onClick compares each clicked row's tag against it.
     */
    private String searchType = "msearchtype";
    /**
     * True when the user has no active group; it is passed to course-group creation and it picks
     * the search row background.
     */
    private boolean permissionDenied;

    /**
     * Shown while a group lookup by scanned id runs; closed by the single-group reply or by
     * onDestroyView.
     */
    private ProgressDialog progressDialog15;
    /**
     * Backing list handed to the adapter; created on the first non-empty render and afterwards
     * only appended to or pruned.
     */
    private List<GroupInfo> groups;
    /**
     * Groups that came from the cache file; the first non-cache render removes them from groups so
     * server data replaces the cached rows.
     */
    private List<GroupInfo> pendingGroups;
    /**
     * Paging cursor from the last rendered reply; null or Constants.ToggleFlag.DISABLED means
     * there is no further page.
     */
    private Integer nextCursor;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.add_group_entry_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        //刷新
        refreshListView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Refresh and load-more start disabled; renderGroupResult turns load-more on again when a
        // next cursor exists.
        refreshListView.setCanRefresh(false);
        refreshListView.setCanLoadMore(false);
        refreshListView.setCallPullUpWhileScrollTo(10);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setOnItemClickListener(this);
        listView = refreshListView.getRefreshableView();

        // Header rows go in before the cached render, which appends the section title after them.
        addHeaderEntries();

        String userId = getCurrentUserId();
        // The cached recommended list is stored per user, under a file name built from the user id
        // and "course_recommend".
        String fileName = CourseManager.buildCourseFileName(userId, "course_recommend", null, null);
        GroupResp groupResp = Utility.readCacheFile(getActivity(), userId, fileName, GroupResp.class);

        // A cached reply with code 1 is rendered with wantClean true, which marks its groups as
        // pending so the next server page replaces them; otherwise an empty adapter is attached so
        // the list still has one.
        if (groupResp != null && groupResp.getCode() == 1) {
            renderGroupResult(groupResp, true);
        } else {
            if (null == adapter) {
                adapter = new GroupAdapter(getActivity());
                listView.setAdapter(adapter);
            }
        }
        // Runs after any cached render, so at this point the load-more footer is hidden even if
        // the cache set a next cursor.
        refreshListView.setNoMore("");
        refreshListView.setLoadMoreVisible(false);
        afterHeadersAdded();
    }

    private void afterHeadersAdded() {

    }

    @Override
    public void onClick(View view) {
        // The back button is matched by id; header rows share the id R.id.item and are told apart
        // by the tag set in addEntry or addEntryWithDesc.
        switch (view.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.item:
                String tag = (String) view.getTag();
                if (searchType.equals(tag)) {
                    startActivityForResult(NormalActivity.newSearchIntent(getActivity()), 3);
                    return;
                }

                // Defaults to "1", so an unrecognised tag opens plain group creation the same way
                // "group" does.
                String groupType = "1";
                if ("class".equals(tag)) {
                    groupType = "2";
                } else if ("group".equals(tag)) {
                    groupType = "1";
                } else if ("course_group".equals(tag)) {
                    Intent intent = NormalActivity.newCreateCourseGroupIntent(getActivity());
                    // Tells course-group creation whether the user has no active group.
                    intent.putExtra("create_course_by_apply ",permissionDenied);
                    startActivityForResult(intent, 0);
                    return;
                }  else if ("scan".equals(tag)) {
                    // Scanning is not started here; this only requests camera permission, and the
                    // outcome is handled by the permission callbacks such as onPermissionsDenied.
                    PermissionManager permissionManager = PermissionManager.getInstance();
                    permissionManager.setFinishOnCancel(false);
                    permissionManager.requestPermissions(this, Manifest.permission.CAMERA);
                    return;
                }

                startActivityForResult(NormalActivity.newCreateGroupIntent(getActivity(), groupType), 0);

                break;
        }
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity() would be null, so
        // they are dropped.
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        Object data = response.getData();
        Intent intent;
        switch (requestId) {
            // Reply carrying a single group; the progress dialog is closed first so it goes away
            // on every outcome.
            case 258: {
                if (null != progressDialog15 && progressDialog15.isShowing()) {
                    progressDialog15.dismiss();
                }

                GroupResp resp = (GroupResp) data;
                // A missing or failed reply, or one without a group, breaks out to the shared
                // error message after the switch.
                if (null == resp || resp.getCode() != 1) {
                    break;
                }
                GroupInfo groupInfo = resp.getGroup();
                List<GroupRelationInfo> data1 = resp.getRelations();
                // Relations are serialised to JSON only when the list is non-empty; otherwise null
                // goes to the apply screen.
                String relations = null;
                if (data1 != null && !data1.isEmpty()) {
                    relations = GsonUtil.getGson().toJson(data1);
                }
                if (groupInfo != null) {
                    // For group types "2", "20" and "23" the user goes to the join screen unless
                    // the relations show the current user with isManager "1". Example: type "20"
                    // with relations [another user as manager, current user with "0"] leaves flag
                    // false and opens the join screen. A manager falls through to the apply screen
                    // like every other type.
                    if ("2".equals(groupInfo.getType()) || "20".equals(groupInfo.getType()) || "23".equals(groupInfo.getType())) {
                        if (data1 == null || data1.isEmpty()) {
                            Intent joinIntent = NormalActivity.joinGroupIntent(getActivity(), groupInfo);
                            startActivityForResult(joinIntent, 0);
                            return;
                        } else {
                            boolean flag = false;
                            for (GroupRelationInfo groupRelationInfo : data1) {
                                if (StringUtils.isSameId(getCurrentUserId(), groupRelationInfo.getUserId())) {
                                    if ("1".equals(groupRelationInfo.getIsManager())) {
                                        flag = true;
                                        break;
                                    }
                                }
                            }
                            if (!flag) {
                                Intent joinIntent = NormalActivity.joinGroupIntent(getActivity(), groupInfo);
                                startActivityForResult(joinIntent, 0);
                                return;
                            }
                        }
                    }
                    // Reached for other group types, or for a manager of the three types above.
                    String groupNumber = GroupManager.groupNumberOf(groupInfo);
                    startActivityForResult(NormalActivity.newGroupApplyIntent(getActivity(), groupNumber,
                            groupInfo.toJson(), relations), 0);
                    return;
                }
            }
            break;

            // Reply carrying messages; only the first message is used, and it needs a non-null id
            // and a non-blank group id.
            case 1063: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                        // A failed reply breaks to the shared error message, while an empty
                        // message list or missing ids return silently.
                        break;
                    }
                String type = resp.getType();
                List<Message> messages = resp.getMessages();

                // 判空
                if (messages == null || messages.isEmpty()) {
                    return;
                }
                Message message = messages.get(0);
                if (message == null) {
                    return;
                }
                Long id = message.getId();
                if (null == id) {
                    return;
                }
                String groupId = message.getGroupId();
                if (StringUtils.isBlank(groupId)) {
                    return;
                }
                // A missing public flag counts as Constants.ToggleFlag.DISABLED.
                int publicFlag = message.getPublicFlag() == null ? Constants.ToggleFlag.DISABLED : message.getPublicFlag();
                String fromUserId = "";
                // The sender id is turned into a string so it can be compared with
                // getCurrentUserId().
                if (message.getFromUserId() != null) {
                    fromUserId = String.valueOf(message.getFromUserId());
                }
                // A non-public message from someone else, when the reply type is not "2", opens a
                // preview with its text and JSON. A public one from someone else opens the public
                // message screen. A reply of type "2", or the user's own message, opens the
                // message screen.
                if (!"2".equals(type) && !StringUtils.isSameValue(fromUserId, getCurrentUserId()) && Constants.ToggleFlag.ENABLED != publicFlag) {
                    intent = NormalActivity.newMessagePreviewIntent(getActivity(), groupId, String.valueOf(id), StringUtils.nullToEmpty(message.getMessageType()));
                    intent.putExtra("text", message.getContent());
                    intent.putExtra("json_string", message.toJsonString());
                } else {
                    if (!"2".equals(type) && !StringUtils.isSameValue(fromUserId, getCurrentUserId())) {
                        intent = NormalActivity.newPublicMessageIntent(getActivity(), String.valueOf(id), groupId);
                        if ("1069".equals(message.getMessageType())) {
                            intent.putExtra("message_type", message.getMessageType());
                        }
                    } else {
                        // Content type "3" opens the content screen directly and returns before
                        // the shared startActivity below.
                        if ("3".equals(message.getContentType())) {
                            Intent pullIntent = NormalActivity.newContentIntent(getActivity(),message.getContent());
                            startActivity(pullIntent);
                            return;
                        }
                        intent = NormalActivity.newMessageIntent(getActivity(), String.valueOf(id), groupId);
                        // The own-message marker and related id are attached only to the user's
                        // own messages whose related id is non-null and not "0".
                        if (message.getRelatedId() != null && !"0".equals(message.getRelatedId())) {
                            if (StringUtils.isSameValue(fromUserId, getCurrentUserId())) {
                                NormalActivity.setOwnMessage(intent, true);
                                NormalActivity.setRelatedId(intent, String.valueOf(message.getRelatedId()));
                            }
                        }
                        if ("1069".equals(message.getMessageType())) {
                            intent.putExtra("text", message.getContent());
                        }
                    }
                }
            }
                // Every branch above that does not return assigns intent, so it is set by this
                // point.
                startActivity(intent);

                return;

            // Scan-info reply; a failed reply shows the server message and closes this screen, and
            // a reply without a surface just closes it.
            case 10753: {
                SurfaceResp resp = (SurfaceResp) data;
                if (null == resp || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    finishCurrent();
                    return;
                }
                if (resp.getSurface() == null) {
                    finishCurrent();
                    return;
                }
                // The user id comes from the parameters of the original request, not from the
                // reply; a blank one ends handling without opening anything.
                ScanManager.ScanInfoParams scanInfoParams = (ScanManager.ScanInfoParams) r.getData();
                String userId = scanInfoParams.getUserId();
                if (StringUtils.isBlank(userId)) {
                    return;
                }
                startActivity(NormalActivity.newScanResultIntent(getActivity(),userId));
            }
                return;

            // Unknown request ids go to the base class; where default sits among the cases does
            // not change matching.
            default:
                super.onResponse(response);
                return;

            // Page of recommended groups, rendered with wantClean false so any cached rows are
            // replaced; a failed reply falls to the shared error message.
            case 2835:
                GroupResp resp = (GroupResp) data;
                if (resp != null && resp.getCode() == 1) {
                    renderGroupResult(resp, false);
                    return;
                }
                break;
        }

        // Reached only through a break, that is, by failed replies in the single-group, message
        // and recommended-page cases.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Appends a reply's groups to the shared groups list, then updates the paging state and the
     * adapter; wantClean true marks the groups as cached, so a later call with false removes them
     * before appending.
     */
    private void renderGroupResult(GroupResp resp, boolean wantClean) {
        List<GroupInfo> groupInfos = resp.getGroups();
        // An empty or missing page leaves the existing rows untouched, hides load-more and only
        // makes sure an adapter is attached.
        if (groupInfos == null || groupInfos.isEmpty()) {
            refreshListView.setNoMore("");
            refreshListView.setLoadMoreVisible(false);
            if (null == adapter) {
                adapter = new GroupAdapter(getActivity());
                listView.setAdapter(adapter);
            }
            return;
        }

        if (null == groups) {
            groups = new ArrayList<>();
        }
        // The section title header is added on the first non-empty render only.
        if (!addedSearch) {
            addSearchSection(false, false);
            addedSearch = true;
        }

        if (null != groups) {
            // Example: a cache of 3 groups gives groups [c1,c2,c3] with the same three pending.
            // The first server page of 5 removes them, leaving [n1..n5], and later pages just
            // append. removeAll relies on GroupInfo equality, and clearing pendingGroups also
            // empties the cached reply's own list, since it is the same object.
            if (wantClean) {
                pendingGroups = groupInfos;
                groups.addAll(pendingGroups);
            } else {
                if (pendingGroups != null) {
                    groups.removeAll(pendingGroups);
                    pendingGroups.clear();
                    pendingGroups = null;
                }
                groups.addAll(groupInfos);
            }
        }

        // 下一页
        refreshListView.resetLoadMore();
        int page = resp.getCurrentPage() == null ? 0 : resp.getCurrentPage();
        nextCursor = resp.getNextCursor();
        // No cursor, or a cursor equal to Constants.ToggleFlag.DISABLED, marks the last page; any
        // other value enables load-more.
        if ((null != nextCursor
                && nextCursor.equals(Constants.ToggleFlag.DISABLED)) || nextCursor == null) {
            refreshListView.setCanLoadMore(false);
            refreshListView.setNoMore(null);
        } else {
            refreshListView.setCanLoadMore(true);
        }

        // The adapter is created here only if onViewCreated has not made one; later renders pass
        // it the same list object again.
        if (null == adapter) {
            adapter = new GroupAdapter(getActivity());
            adapter.setData(groups);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(groups);
        }
    }

    /**
     * Runs when camera permission is refused. After the base handling, users whose school value is
     * "1" or "2" get SmartScanTabFragment, and others get the scan screen with the scan_result
     * extra set.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> grantResults) {
        super.onPermissionsDenied(requestCode, grantResults);
        String school = UserInfo.getInstance().getSchool();
        if (ObjectHelper.safeEquals(school, "1") || ObjectHelper.safeEquals(school,"2")) {
            SmartScanTabFragment.start(getActivity(), null);
        } else {
            Intent scanResult = NormalActivity.newScanIntent(getActivity());
            scanResult.putExtra("scan_result",true);
            startActivity(scanResult);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go straight to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Codes 0, 2 and 3 (the create, join and apply screens, group detail, and search)
            // finish this screen with the returned data; a missing intent is ignored.
            case 0:
                if (null == data) {
                    return;
                }
                break;
            // Code 1 carries scanned text in the "text" extra.
            case 1:
                if (null == data) {
                    return;
                }
                String id = data.getStringExtra("text");
                if (StringUtils.isBlank(id)) {
                    return;
                } else if (!id.contains("type")) {
                    if (StringUtils.isBlank(id)) {
                        return;
                    } else {
                        ensureHandler();
                        final Call call = new GroupManager(getActivity().getApplicationContext()).getGroupDetail(id, new WeakRefResponseListener(this));
                        progressDialog15 = UIAction.createProgressDialog(getActivity());
                        progressDialog15.setMessage(getString(R.string.add_group_entry_searching));
                        progressDialog15.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                call.cancel();
                            }
                        });
                        progressDialog15.show();
                        return;
                    }
                }
                // Other text is parsed as ScanInfoData JSON. Type "1" fetches a message by its id,
                // type "2" loads scan info for its file id, and any other type does nothing. This
                // path returns without finishing the screen, and the fetched data arrives in
                // onResponse.
                ScanInfoData scanInfoData = ScanInfoData.fromJson(id);
                if (scanInfoData == null) {
                    return;
                }
                String type = scanInfoData.getType();
                if (StringUtils.isBlank(type)) {
                    return;
                }
                if ("1".equals(type)) {
                    if (scanInfoData.getMsgId() == null) {
                        return;
                    }
                    String msgId = String.valueOf(scanInfoData.getMsgId());
                    if (StringUtils.isBlank(msgId)) {
                        return;
                    }
                    ensureHandler();
                    MessageManager.getInstance(getActivity().getApplicationContext()).getGroupQCodeMessageById2(msgId, getCurrentUserId(), new WeakRefResponseListener(this));

                } else if ("2".equals(type)) {
                    String fileId = scanInfoData.getFileId();
                    if (StringUtils.isBlank(fileId)) {
                        return;
                    }
                    ensureHandler();
                    new ScanManager(getActivity().getApplicationContext()).loadScanInfo(fileId, getCurrentUserId(), true, new WeakRefResponseListener(this));
                }
                return;
            case 2:
                if (null == data) {
                    return;
                }
                break;
            case 3:
                if (null == data) {
                    return;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        setResultAndFinish(data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Positions below the header count belong to header rows, which handle clicks through
            // their own listeners.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        GroupInfo groupInfo = (GroupInfo) parent.getItemAtPosition(position);
        if (groupInfo == null || groupInfo.getId() == null) {
            return;
        }

        Intent intent = NormalActivity.newGroupDetailIntent(getActivity(),
                String.valueOf(groupInfo.getId()), groupInfo.getGroupId(), groupInfo.getName(), groupInfo.getLogo());
        intent.putExtra("is_from_search", true);
        String type = groupInfo.getType();
        // A blank group type is sent as "23".
        intent.putExtra("group_type", StringUtils.isBlank(type) ? String.valueOf(23) : type);
        // Result code 2 makes onActivityResult finish this screen with the detail screen's data.
        startActivityForResult(intent, 2);
    }

    /**
     * With flag true this adds the search row, and hasManager only affects that row's background;
     * with flag false it adds the recommended-courses section title as a non-selectable header.
     */
    private void addSearchSection(boolean flag, boolean hasManager) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (flag) {
            addSearchEntry(hasManager, inflater);
        } else {
            View view = inflater.inflate(R.layout.list_section_item, listView, false);
            TextView title = (TextView) view.findViewById(R.id.section_title);
            title.setText(R.string.course_recommends);
            listView.addHeaderView(view, null, false);
        }
    }

    protected void addSearchEntry(boolean hasManager, LayoutInflater inflater) {
        // The divider background is used when hasManager or permissionDenied is true. From
        // addHeaderEntries one of them is always true, because permissionDenied is set exactly
        // when hasManager is false.
        UIAction.setBackgroundKeepPadding(addEntry(inflater, R.drawable.ic_search_group, R.string.search_id, searchType),
                hasManager || permissionDenied ? R.drawable.bg_pref_item_divider : R.drawable.bg_pref_item_divider_none);
    }

    /**
     * Header order is search, then scan, then (only for users with an active group) a spacer,
     * class (not in the DEFAULT version), group and course group. The last creation row gets the
     * no-divider background: course group normally, or the group row in the DEFAULT version.
     */
    private void addHeaderEntries() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Having no active group sets permissionDenied and also leaves out every creation row.
        boolean flag = ContentQueries.GroupMember.hasActiveGroup(getActivity(), getCurrentUserId());
        if (!flag) {
            permissionDenied = true;
        }
        addSearchSection(true,flag);
        addScanEntry(inflater);
        if (flag) {
            popFragment();
            if (Versions.DEFAULT != AppConfig2.appVersion) {
                addEntryWithDesc(inflater, R.drawable.ic_add_group_entry_2b_class,
                        R.string.add_group_entry_2b_class, R.string.add_group_entry_2b_class_desc, "class");
            }
            View group = addEntryWithDesc(inflater, R.drawable.ic_add_group_entry_2b_group, R.string.add_group_entry_2b_group,
                    R.string.add_group_entry_2b_group_desc, "group");
            UIAction.setBackgroundKeepPadding(Versions.DEFAULT != AppConfig2.appVersion
                    ? addEntryWithDesc(inflater, R.drawable.ic_add_group_entry_course_group, R.string.course_group_create_title,
                    R.string.add_group_entry_course_group_desc, "course_group") : group, R.drawable.bg_pref_item_divider_none);
        }
    }

    /**
     * Adds a blank, non-selectable header row of height R.dimen.pref_item_margin_v; ListView rows
     * take AbsListView.LayoutParams.
     */
    protected void popFragment() {
        Space space = new Space(getActivity());
        space.setLayoutParams(new AbsListView.LayoutParams(0, getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v)));
        listView.addHeaderView(space, null, false);
    }

    protected void addScanEntry(LayoutInflater inflater) {
        View item = addEntry(inflater, R.drawable.ic_scan, R.string.scan, "scan");
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
    }


    /**
     * Inflates a row, tags it and adds it as a non-selectable header; its clicks reach this
     * fragment's onClick, not onItemClick.
     */
    protected View addEntry(LayoutInflater inflater, int icon, int resId, String tag) {
        View item = inflater.inflate(R.layout.add_group_entry_entry_item, listView, false);
        ImageView iconView = (ImageView) item.findViewById(R.id.icon);
        iconView.setImageResource(icon);
        TextView title = (TextView) item.findViewById(R.id.title);
        title.setText(resId);
        item.setTag(tag);
        item.setOnClickListener(AddGroupEntryNewFragment.this);
        listView.addHeaderView(item, null, false);
        return item;
    }

    /**
     * Works like addEntry but adds a description line; a descResId of -1 hides that line.
     */
    protected View addEntryWithDesc(LayoutInflater inflater, int icon, int resId, int descResId, String tag) {
        View item = inflater.inflate(R.layout.add_group_entry_2b_entry_item, listView, false);
        ImageView iconView = (ImageView) item.findViewById(R.id.icon);
        iconView.setImageResource(icon);
        TextView title = (TextView) item.findViewById(R.id.title);
        title.setText(resId);
        TextView desc = (TextView) item.findViewById(R.id.content);
        if (descResId == -1) {
            desc.setVisibility(View.GONE);
        } else {
            desc.setText(descResId);
        }
        item.setTag(tag);
        item.setOnClickListener(AddGroupEntryNewFragment.this);
        listView.addHeaderView(item, null, false);
        return item;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A still-showing search dialog is dismissed, and the reference is dropped so the dialog
        // does not outlive the view.
        if (null != progressDialog15) {
            if (progressDialog15.isShowing()) {
                progressDialog15.dismiss();
            }
            progressDialog15 = null;
        }
    }

    /**
     * Row adapter for recommended groups that keeps a view holder in each row's tag, so recycled
     * rows skip the view lookups. Each row shows the logo as a course cover, the name and the
     * extension text, with null text shown as empty.
     */
    public  class GroupAdapter extends BaseListAdapter2<GroupInfo> {

        public GroupAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = getInflater().inflate(R.layout.college_course_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon_wrapper);
                holder.name = (TextView) convertView.findViewById(R.id.course_name);
                holder.manager = (TextView) convertView.findViewById(R.id.course_manager);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupInfo groupInfo = getItem(position);
            String logo = groupInfo.getLogo();
            ImageLoaderUtils.displayCourseCover(holder.icon, logo);
            holder.name.setText(StringUtils.nullToEmpty(groupInfo.getName()));
            holder.manager.setText(StringUtils.nullToEmpty(groupInfo.getExtension()));

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView manager;
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {

    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {

    }
}
