/*
 * Shows the members of a live class in two grids, groups above and class users below, and lets the
 * teacher act on them: evaluate a member, pick members to push to the screen, pick one student,
 * run a random roll call, open attendance or open a quality report. Members come from a server
 * request that carries msgId and the known online user ids. Local broadcasts with online-person
 * updates for the same msgId go through a main-thread Handler, which either reloads the grids or
 * drives the roll call. A roll call needs two inputs that arrive separately: the class member list
 * in groupRelations and the online ids from a broadcast. Its dialog opens only while the progress
 * dialog is showing. The pushScreenMode and selectStudentMode flags change what a grid tap does,
 * what the title buttons show and which result goes back to the host activity.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.GroupRelationAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("InClassOnlineUsersFragment")
public class InClassOnlineUsersFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, Selectable, Handler.Callback, OnWheelChangedListener
        ,OptionPicker.OnOptionSelectedListener,
        AppsEntryViewPager.OnAppClickListener, AppsEntryViewPager.ValueGetter<InClassOnlineUsersFragment.ActionItem> {

    /**
     * Content container. It is made visible once the member response succeeds.
     */
    private View rootView;

    /**
     * Class members built from the response's group users. The list is rebuilt on each successful
     * load and stays null when no relation passes the filters.
     */
    protected ArrayList<User> classUsers;

    private View emptyView;

    /**
     * Ids of users currently online. It starts from the user_ids argument and is replaced when a
     * broadcast reports a non-empty list. Checkboxes and selection are limited to ids in this
     * list.
     */
    private ArrayList<String> onlineUserIds;
    /**
     * Kept in step with selectedUsers: every add or remove in toggleMemberSelection changes both.
     * When the grid is rebuilt, ids found here mark users as selected again.
     */
    private List<String> selectedUserIds;

    protected List<User> selectedUsers;

    private String groupNumber;
    private String groupName;
    private String groupType;
    private String groupId;

    protected MemberGridExtGridView groupGrid;
    protected MemberGridExtGridView classGrid;
    private View spaceView;

    /**
     * Full member list used for roll call. Null means not loaded yet, so message 3 tries the cache
     * or the server. An empty list means loaded with no members, and a roll call then only shows
     * the empty-members toast.
     */
    private List<GroupRelationInfo> groupRelations;

    /**
     * Shown while a roll call is being prepared. Whether it is showing tells the receiver and the
     * member response that an incoming list belongs to a roll call rather than to a grid refresh.
     */
    private ProgressDialog progressDialog;
    private GroupManager onlineUserRequest;
    private VcMemberManager groupRelationRequest;
    /**
     * Created in onActivityCreated with this fragment as callback, so work posted by the receiver
     * ends up in handleMessage.
     */
    private Handler handler;

    private PainterManager classroomManager;

    private AlertDialog rollCallDialog;
    private WheelNumTextView wheelView;
    /**
     * Wheel position of the member last called. The re-roll button compares against it so the same
     * position is not picked twice in a row.
     */
    private int rollCallIndex;

    private OnlineUsersReceiver actionReceiver;

    /**
     * True only when the evaluation app "1005" both exists for the group and is visible; both are
     * checked in onCreate.
     */
    private boolean canEvaluate;
    /**
     * Identifies the live class. Broadcasts whose canvas differs are ignored, and it is sent with
     * every online-person and roll-call message.
     */
    protected String msgId;
    private String role;

    /**
     * Read from arguments. It decides whether the push-screen action is offered. When evaluation
     * is unavailable, it also makes a plain grid tap show a toast.
     */
    private boolean canPushScreen;

    /**
     * Panel holding the action pager. The right title button opens it outside the select modes;
     * any action or the close button hides it.
     */
    private View moreSelectPanel;

    /**
     * Either flag makes back and the left button leave the mode instead of the screen, shows
     * checkboxes and changes what a tap does; exitSelectMode clears both.
     */
    private boolean pushScreenMode;
    private boolean selectStudentMode;

    protected TextView sectionView;
    private View titleBar;

    protected String messageType;

    /**
     * Upper bound on members picked in push-screen mode; select-student mode allows one.
     */
    private int maxSelect = 4;
    private OptionPicker actionPopup;
    private AppsEntryViewPager actionPager;
    /**
     * Built in onCreate, before onViewCreated hands it to the pager.
     */
    private ArrayList<ActionItem> actionItems;

    /**
     * Consumes back while a select mode is on, so the first press only leaves the mode. Returning
     * false lets the host handle back normally.
     */
    @Override
    public boolean onBackPressed() {
        if (pushScreenMode || selectStudentMode) {
            exitSelectMode();
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.online_users_sub_view, container, false);
    }

    protected boolean finishActivity() {
        return false;
    }

    @Override
    protected boolean shouldAdjustNotch() {
        return false;
    }

    /**
     * Both handled responses carry a GroupResp where code 1 is treated as success, and other
     * request ids go to the base class. The isAdded check drops responses that arrive after the
     * fragment is detached, since the handlers touch views and getActivity().
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            // Response with groups and group users. On success the content is shown and both grids
            // are filled; otherwise the empty view is shown with the server's message.
            case 322: {
                dismissProgress();

                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    emptyView.setVisibility(View.GONE);
                    rootView.setVisibility(View.VISIBLE);
                    showGroupMembers(resp);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            // Class member list from VcMemberManager; its request data is a VcMembersParams. On
            // failure only the progress dialog is dismissed, and groupRelations keeps its old
            // value.
            case 7431: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                groupRelations = resp.getRelations();
                // A null list is stored as empty so message 3 will not fetch again;
                // showRollCallDialog then reports that there are no members.
                if (groupRelations == null) {
                    groupRelations = new ArrayList<>();
                }

                // 显示点名对话框
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The dialog opens here only for a fetch made from message 3, which put the
                    // ClassroomMessage in the request extra. The fetch started by the roll-call
                    // action passes null, so its response only fills groupRelations and waits for
                    // the broadcast.
                    final VcMemberManager.VcMembersParams requestInfo = (VcMemberManager.VcMembersParams)
                            r.getData();
                    if (requestInfo.getExtra() instanceof ClassroomMessage) {
                        showRollCallDialog((ClassroomMessage) requestInfo.getExtra());
                    }
                }
            }
            break;

            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Runs for messages posted by the receiver and by itself. Message 1 requests online persons
     * again, 2 ends a roll call with no one to call, 3 makes sure groupRelations is loaded before
     * 4 opens the dialog, and 6 reloads the grids with new online ids.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            // Sent when the broadcast carried only an online count and no list, so the list is
            // requested again through classroomManager.runAsync.
            case 1:
                if (classroomManager != null) {
                    classroomManager.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            classroomManager.sendOnlinePersons(msgId, role);
                        }
                    });
                }
                break;

            // The broadcast left no one to call: either no ids, or only the current user's.
            case 2:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showShortToast(R.string.in_class_empty_members);
                return true;

            // Fills groupRelations from the cached member list when possible. If the cache holds a
            // successful response with an empty list, members are fetched with the message as the
            // request extra, so response 7431 can open the dialog later. If the cache holds no
            // successful response, members are fetched the same way.
            case 3:
                if (groupRelations == null) {
                    // The cache is read per current user under the key VcMemberManager builds from
                    // the group number.
                    String groupVcUsersKey = VcMemberManager.buildVcMembersKey(groupNumber);
                    GroupResp groupResp = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                            groupVcUsersKey, GroupResp.class);
                    if (groupResp != null && groupResp.getCode() == 1) {
                        List<GroupRelationInfo> nRelations = groupResp.getRelations();
                        if (nRelations != null && !nRelations.isEmpty()) {
                            groupRelations = nRelations;
                        } else {
                            // 异步获取班级所有成员
                            groupRelationRequest.loadVcMembers(getCurrentUserId(), groupNumber, msg.obj, new WeakRefResponseListener(this));
                        }
                    } else {
                        groupRelationRequest.loadVcMembers(getCurrentUserId(), groupNumber, msg.obj, new WeakRefResponseListener(this));
                    }
                }
                // Reached both when the cache supplied the list and when groupRelations was
                // already loaded. If a fetch was started instead, the dialog waits for the 7431
                // response.
                if (groupRelations != null) {
                    handler.obtainMessage(4, msg.obj).sendToTarget();
                }
                return true;
            case 4:
                // msg.obj is the ClassroomMessage passed through from message 3 or from the
                // receiver.
                showRollCallDialog((ClassroomMessage) msg.obj);
                return true;

            case 6: { // 听课成员发生变化
                ClassroomMessage message = (ClassroomMessage) msg.obj;
                if (message == null) {
                    return false;
                }

                // A missing or empty list is ignored, so the grids keep the last known online ids.
                ArrayList<String> onlineUserIds = message.getUserIds();
                if (onlineUserIds == null || onlineUserIds.isEmpty()) {
                    return false;
                }

                // Replaces the field before reloading, so both the request and the checkbox checks
                // use the new ids.
                this.onlineUserIds = onlineUserIds;
                loadOnlineUsers();
            }
            break;

            default:
                break;
        }

        return false;
    }

    /**
     * Receives local broadcasts whose "text" extra parses into a ClassroomMessage. It does not
     * touch views; it filters by msgId and passes work to the handler by message code.
     */
    private class OnlineUsersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            String text = intent.getStringExtra("text");
            ClassroomMessage message = ClassroomMessage.parse(text);
            if (message == null) {
                return;
            }

            String msgId = message.getCanvas();
            if (!StringUtils.isEqual(InClassOnlineUsersFragment.this.msgId, msgId)) {
                return;
            }

            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.VC_ONLINE_PERSON".equals(action)) {
                // A count-only update carries no user list. Message 1 asks for the list again, and
                // nothing else is done with this broadcast.
                Integer onlineCount = message.getOnlineCount();
                if (onlineCount != null) {
                    if (handler != null) {
                        handler.obtainMessage(1, onlineCount).sendToTarget();
                    }
                    return;
                }
                List<String> userIds = message.getUserIds();
                // A showing progress dialog means a roll call is waiting for this list. Example:
                // ids ["u1"] where u1 is the current user counts as empty, because the caller is
                // never offered to themselves.
                if (progressDialog != null && progressDialog.isShowing()) {
                    if (userIds == null || userIds.isEmpty() || (userIds.size() == 1 && StringUtils.isEqual(userIds.get(0), getCurrentUserId()))) {
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                        return;
                    }
                    if (handler == null) {
                        return;
                    }
                    handler.obtainMessage(3, message).sendToTarget();
                } else {
                    // Outside a roll call, a non-empty list refreshes the grids through message 6.
                    if (userIds != null && !userIds.isEmpty() && handler != null) {
                        handler.obtainMessage(6, message).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * A restored instance finishes itself instead of rebuilding, so all state here comes from
     * arguments on first creation. The receiver is registered before the handler exists, which is
     * why the receiver checks handler for null before posting.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            finishCurrent();
            return;
        }
        KeyboardUtils.setSoftInputAdjust(getActivity().getWindow());
        registerActionReceiver();

        groupRelationRequest = new VcMemberManager(getActivity().getApplicationContext());
        classroomManager = PainterManager.getInstance(getActivity().getApplicationContext());
        onlineUserRequest = new GroupManager(getActivity().getApplicationContext());

        handler = new Handler(this);

        // 加载听课班级成员信息
        loadOnlineUsers();
    }

    /**
     * Asks for members of msgId using the current onlineUserIds. The answer arrives in onResponse.
     * It is called on start and whenever message 6 brings new ids.
     */
    private void loadOnlineUsers() {
        ensureHandler();

        onlineUserRequest.getVCOnlineMembers(getCurrentUserId(), msgId, onlineUserIds, new WeakRefResponseListener(this));
    }

    /**
     * Supplies the action pager with each item's icon, title and key. Items use only local icon
     * resources, so both URL getters return null. The key is the action type as text, for example
     * "3" for roll call.
     */
    @Override
    public int getImageResId(ActionItem param) {
        return param.iconRes;
    }

    @Override
    public String getTitle(ActionItem param) {
        return param.title;
    }

    @Override
    public String getSelectedImageUrl(ActionItem param) {
        return null;
    }

    @Override
    public String getImageUrl(ActionItem param) {
        return null;
    }

    @Override
    public String getSelectedKey(ActionItem param) {
        return String.valueOf(param.type);
    }

    /**
     * One adapter type serves both grids. setUsers is called once after construction, and getCount
     * treats an unset list as empty.
     */
    private class MemberAdapter extends MemberGridAdapter {

        private List<User> users;
        private LayoutInflater inflater;

        public MemberAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {

            GridItemViews.GridItemHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.grid_item, parent, false);
                holder = new GridItemViews.GridItemHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.iconMask = (ImageView) convertView.findViewById(R.id.icon_mask);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.teamIcon = (ImageView) convertView.findViewById(R.id.team_icon);
            } else {
                holder = (GridItemViews.GridItemHolder) convertView.getTag();
            }

            User item = getItem(position);

            holder.name.setText(StringUtils.nullToEmpty(item.getName()));
            ImageLoaderUtils.displayAvatar(holder.icon, item.getAvatar());

            // The mask shows for users whose extension is not "1", but only while popFragment()
            // returns true, so subclasses can turn it off.
            holder.iconMask.setVisibility(!StringUtils.isEqual(item.getExtension(), "1") && popFragment() ? View.VISIBLE : View.GONE);

            // A checkbox appears only in a select mode, for a member whose type is not "18", who
            // is online and who is not the current user. These match the checks in onItemClick and
            // toggleMemberSelection.
            if ((pushScreenMode || selectStudentMode) && !"18".equals(item.getType()) && onlineUserIds.contains(item.getUserId()) && !StringUtils.isSameUser(getCurrentUserId(), item.getUserId())) {
                holder.checkbox.setVisibility(View.VISIBLE);
                if (item.isSelect()) {
                    holder.checkbox.setImageResource(R.drawable.vc_online_members_choose_ico);
                } else {
                    holder.checkbox.setImageResource(R.drawable.vc_online_members_initial_ico);
                }
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
            Integer teamType = item.getTeamType();
            // The team badge depends on showTeamIcon(), which returns false here, so only
            // overriding subclasses show it. A team type equal to SelectionMode.SINGLE gets the
            // red icon; any other gets the green one.
            if (teamType != null && showTeamIcon()) {
                int resId = Constants.SelectionMode.SINGLE.equals(teamType) ?
                        R.drawable.ico_vc_lib_group_red : R.drawable.ico_vc_lib_group_greed;
                holder.teamIcon.setImageResource(resId);
                holder.teamIcon.setVisibility(View.VISIBLE);
            } else {
                holder.teamIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setUsers(List<User> users) {
            this.users = users;
        }

        @Override
        public int getCount() {
            return this.users != null ? this.users.size() : 0;
        }

        @Override
        public User getItem(int position) {
            return users.get(position);
        }
    }

    /**
     * Each group becomes a User cell whose user id is the group id. The group grid and its spacer
     * are filled only when the response has groups.
     */
    private void showGroupMembers(GroupResp response) {
        List<GroupInfo> groups = response.getGroups();
        List<User> users = null;
        if (groups != null && !groups.isEmpty()) {
            for (GroupInfo g : groups) {
                User u = new User();
                u.setName(g.getName());
                u.setAvatar(g.getLogo());
                u.setUserId(g.getGroupId());
                u.setExtension(g.getExtension());
                u.setType(g.getType());
                u.setId(g.getId());
                if (users == null) {
                    users = new ArrayList<User>();
                }
                users.add(u);
            }

            MemberAdapter adapter = new MemberAdapter(getActivity());
            adapter.setUsers(users);
            groupGrid.setMembers(adapter);
            spaceView.setVisibility(View.VISIBLE);
        }

        List<GroupRelationInfo> relations = response.getGroupUsers();
        if (relations != null && !relations.isEmpty()) {
            // Cleared so a reload rebuilds the list instead of appending to it. Null entries and
            // entries with an empty extension are skipped, and users whose ids are in
            // selectedUserIds come back marked as selected.
            classUsers = null;

            for (GroupRelationInfo info : relations) {
                if (info == null) {
                    continue;
                }

                if (StringUtils.isEmpty(info.getExtension())) {
                    continue;
                }
                User u = new User();
                u.setName(info.getName());
                u.setAvatar(info.getAvatar());
                u.setUserId(String.valueOf(info.getUserId()));
                u.setExtension(info.getExtension());
                u.setType(info.getUserType());
                if (classUsers == null) {
                    classUsers = new ArrayList<>();
                }
                if (selectedUserIds != null && !selectedUserIds.isEmpty()) {
                    if (selectedUserIds.contains(u.getUserId())) {
                        u.setSelect(true);
                    }
                }
                classUsers.add(u);
            }
            if (classUsers != null && !classUsers.isEmpty()) {
                // The title shows online count against class size; for example, 3 online ids and
                // 25 class users fill the format with 3 and 25. It stays unchanged when no online
                // ids are known.
                if (Utility.isNotEmpty(onlineUserIds)) {
                    UIAction.setTitleText(this, getString(R.string.in_class_members_count_format, onlineUserIds.size(), classUsers.size()));
                }
            }
            MemberAdapter adapter = new MemberAdapter(getActivity());
            adapter.setUsers(classUsers);
            classGrid.setMembers(adapter);
        }
    }

    /**
     * Adds or removes one member, then undoes any addition that exceeds the limit. Example in push
     * mode with maxSelect 4: with four picked, tapping a fifth makes size 5, so that member is
     * removed again, a toast names the limit 4, and the method returns without refreshing. In
     * single mode the undo happens when size exceeds 1, but the counter and grid are still
     * refreshed. Taps on offline users or on the current user do nothing.
     */
    private void toggleMemberSelection(User u, boolean singleSelect) {
        if (onlineUserIds.contains(u.getUserId()) && !StringUtils.isSameUser(getCurrentUserId(), u.getUserId())) {
            if (selectedUserIds == null) {
                selectedUserIds = new ArrayList<>();
            }
            if (selectedUsers == null) {
                selectedUsers = new ArrayList<>();
            }
            // 不存在的 需要添加
            if (!selectedUserIds.contains(u.getUserId())) {
                selectedUserIds.add(u.getUserId());
                selectedUsers.add(u);
                u.setSelect(true);
            } else {
                selectedUsers.remove(u);
                selectedUserIds.remove(u.getUserId());
                u.setSelect(false);
            }
            int size = selectedUserIds.size();
            if (singleSelect) {
                if (size > 1) {
                    selectedUserIds.remove(u.getUserId());
                    selectedUsers.remove(u);
                    u.setSelect(false);
                    showShortToast(getString(R.string.push_screen_select_limt, 1));
                }
            } else {
                if (size > maxSelect) {
                    selectedUserIds.remove(u.getUserId());
                    selectedUsers.remove(u);
                    u.setSelect(false);
                    showShortToast(getString(R.string.push_screen_select_limt, maxSelect));
                    return;
                }
            }
            sectionView.setText(getString(R.string.push_screen_select_memebers, selectedUserIds.size(), singleSelect ? 1 : maxSelect));
            classGrid.refreshMembers();
        }
    }

    /**
     * Members with no type or no user id are ignored. In push mode, any type other than "18"
     * toggles under the multi limit. In select-student mode, it toggles under a limit of one. With
     * no mode, the tap opens evaluation. Type "18" in either mode does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User u = (User) parent.getItemAtPosition(position);
        if (u == null) {
            return;
        }

        String type = u.getType();

        if (StringUtils.isEmpty(type)) {
            return;
        }

        if (StringUtils.isEmpty(u.getUserId())) {
            return;
        }
        // 没有评价应用
        if (canPushScreen && !canEvaluate && !pushScreenMode && !selectStudentMode) {
            showShortToast(R.string.vc_evaluation_no_busines_type);
            return;
        }
        boolean singleSelect;
        if (pushScreenMode && !"18".equals(type)) {
            singleSelect = false;
        } else {
            if (!selectStudentMode || "18".equals(type)) {
                if (!pushScreenMode && !selectStudentMode) {
                    openEvaluation(type, u);
                }
                return;
            }
            singleSelect = selectStudentMode;
        }
        toggleMemberSelection(u, singleSelect);
    }

    /**
     * Only types "18" and "4" can be evaluated; other types get a limit toast. The evaluation
     * screen starts with request code 1, and onActivityResult relays its "text" result to the
     * host.
     */
    private void openEvaluation(String type, User user) {
        if (!canEvaluate)
            return;
        if ("18".equals(type) || "4".equals(type)) {
            Intent intent = NormalActivity.newPublishEvaluateIntent(getActivity(), "",
                    groupName, groupNumber, "1005", null, null);
            intent.putExtra("data", user);
            intent.putExtra("vc_online_users", onlineUserIds);
            intent.putExtra("from_vc", true);
            startActivityForResult(intent, 1);
        } else {
            showShortToast(R.string.vc_evaluation_limit);
        }
    }

    /**
     * The left button leaves a select mode or, outside one, goes back. The right button opens the
     * action panel outside the modes. In a mode, it returns the selected users as JSON and
     * finishes; it does nothing while no one is selected.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn || id == R.id.title_left_btn) {
            if (pushScreenMode || selectStudentMode) {
                exitSelectMode();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_btn) {
            Intent data;
            if (pushScreenMode) {
                //完成
                if (selectedUsers == null || selectedUsers.isEmpty()) {
                    return;
                }
                showLoadingWithId(R.string.loading_more, true);
                data = new Intent();
                data.putExtra("text", GsonUtil.getGson().toJson(selectedUsers));
                // The two mode results differ only in their extra flag: submit_enable here, and
                // the select-student flag in the next branch.
                data.putExtra("submit_enable", true);
            } else if (selectStudentMode) {
                //完成
                if (selectedUsers == null || selectedUsers.isEmpty()) {
                    return;
                }
                showLoadingWithId(R.string.loading_more, true);
                data = new Intent();
                data.putExtra("text", GsonUtil.getGson().toJson(selectedUsers));
                data.putExtra("in_class_select_stu_push ", selectStudentMode);
            } else {
                setMoreSelectVisible(true);
                return;
            }
            setResultAndFinish(data);
        } else if (id == R.id.select_close) {
            setMoreSelectVisible(false);
        }
    }

    /**
     * Clears both modes, refreshes the class grid so checkboxes disappear, and restores the normal
     * title bar and hint. Selected ids and users are kept, so members picked earlier show as
     * selected again in a later mode.
     */
    private void exitSelectMode() {
        if (selectStudentMode) {
            selectStudentMode = false;
        }
        if (pushScreenMode) {
            pushScreenMode = false;
        }
        if (classGrid != null)
            classGrid.refreshMembers();

        UIAction.setLeftTitleButton(titleBar, R.string.cancel, this).setVisibility(View.GONE);
        UIAction.setRightTitleButton(titleBar, R.string.more_operations, this);
        UIAction.setLeftImageButton(titleBar, R.drawable.ic_back, this).setVisibility(View.VISIBLE);
        sectionView.setText(canEvaluate ? getString(R.string.publish_student_evaluate_click) : "");
    }

    /**
     * The whole fragment view is passed to UIAction as the title bar. Both grids are marked as
     * sitting in a scroll container and forward taps to onItemClick. The pager receives
     * actionItems, which onCreate built earlier.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = view;

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(titleBar, R.string.more_operations, this);

        rootView = view.findViewById(R.id.root_view);
        sectionView = (TextView) view.findViewById(R.id.section_view);
        emptyView = view.findViewById(R.id.empty_view);
        spaceView = view.findViewById(R.id.space_view);
        moreSelectPanel = view.findViewById(R.id.more_select);
        view.findViewById(R.id.select_close).setOnClickListener(this);

        actionPager = (AppsEntryViewPager) view.findViewById(R.id.view_pager);
        actionPager.setValueGetter(this);
        actionPager.setOnAppClickListener(this);
        actionPager.setList(actionItems);

        groupGrid = (MemberGridExtGridView) view.findViewById(R.id.group_grid);
        classGrid = (MemberGridExtGridView) view.findViewById(R.id.class_grid);

        classGrid.setInScrollContainer(true);
        groupGrid.setInScrollContainer(true);

        classGrid.setOnItemClickListener(this);
        groupGrid.setOnItemClickListener(this);

        sectionView.setText(canEvaluate ? getString(R.string.publish_student_evaluate_click) : "");
    }

    /**
     * Registers with LocalBroadcastManager for three actions; the receiver acts only on the
     * online-person action. onDestroyView unregisters it.
     */
    private void registerActionReceiver() {
        if (actionReceiver == null) {
            actionReceiver = new OnlineUsersReceiver();
        }

        IntentFilter f = new IntentFilter();
        f.addAction("cn.soldalix.classtree.action.VC_ONLINE_PERSON");
        f.addAction("cn.soldalix.classtree.action.ACTION_EVALUATION_OF_THE_MEDAL");
        f.addAction("cn.soldalix.classtree.action.ACTION_CONTROL_SCREEN");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, f);
    }

    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        }
    }

    /**
     * Hook read by the adapter to show the member mask; subclasses may override it, as with
     * showTeamIcon below.
     */
    protected boolean popFragment() {
        return true;
    }

    protected boolean showTeamIcon() {
        return false;
    }

    /**
     * Reads the class context from arguments; without arguments these fields stay null and the app
     * checks run with a null group number. canEvaluate needs app "1005" to exist for the group and
     * to be visible with flag "1".
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
            groupType = arguments.getString("group_type");
            groupId = arguments.getString("group_id");
            onlineUserIds = arguments.getStringArrayList("user_ids");
            canPushScreen = arguments.getBoolean("vc_is_can_push_screen", false);
            msgId = arguments.getString("msg_id");
            role = arguments.getString("role");
            messageType = arguments.getString("message_type");
        }

        // 判断是否具备评价应用权限
        if (ContentQueries.GroupApp.existsByGroupAndType(getActivity(), groupNumber,
                "1005", getCurrentUserId())) {
            if (ContentQueries.GroupApp.existsVisibleApp(getActivity(), groupNumber,
                    "1005", getCurrentUserId(), "1")) {
                canEvaluate = true;
            }
        }
        // 判断是否具备考勤权限
       if (ContentQueries.GroupApp.existsByGroupAndType(getActivity(), groupNumber,
                "1197", getCurrentUserId())) {
           if (ContentQueries.GroupApp.existsVisibleApp(getActivity(), groupNumber,
                   "1197", getCurrentUserId(), "1")) {
           }
        }
        // The order here is the order in the pager: attendance, optional push screen, select push,
        // roll call, quality report.
        actionItems = new ArrayList<>(5);
        actionItems.add(new ActionItem(getString(R.string.attendance), ACTION_ATTENDANCE, R.drawable.btn_vc_work));
        if (canPushScreen) {
            actionItems.add(new ActionItem(getString(R.string.vc_push_screen), ACTION_PUSH_SCREEN, R.drawable.btn_vc_push_screen));
        }
        actionItems.add(new ActionItem(getString(R.string.select_student_push), ACTION_SELECT_PUSH, R.drawable.btn_vc_push_photo));
        actionItems.add(new ActionItem(getString(R.string.in_class_roll_call), ACTION_ROLL_CALL, R.drawable.btn_vc_random_call));
        actionItems.add(new ActionItem(getString(R.string.vc_quality_report), ACTION_QUALITY_REPROT, R.drawable.btn_vc_report));
    }

    /**
     * Unregisters the receiver, then dismisses and drops every dialog so none outlives the view.
     * The fields are set to null so a later roll call creates them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterActionReceiver();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        if (actionPopup != null) {
            if (actionPopup.isShowing()) {
                actionPopup.dismiss();
            }
            actionPopup = null;
        }
        Dialog dialog = rollCallDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                rollCallDialog.dismiss();
            }
            rollCallDialog = null;
        }
        dismissProgress();
    }

    /**
     * Needs onViewCreated to have run, since moreSelectPanel is looked up there.
     */
    public void setMoreSelectVisible(boolean visible) {
        moreSelectPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Request 1 is the evaluation screen and 2 is attendance. Each relays a non-empty "text"
     * result to the host and finishes; attendance also adds is_in_class_attendance. Results that
     * are not OK, or have other codes, go to the base class. A null intent or empty text is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                String result = data.getStringExtra("text");
                if (StringUtils.isEmpty(result)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("text", result);
                setResultAndFinish(intent);
                break;
            case 2: {
                String result1 = data.getStringExtra("text");
                if (StringUtils.isEmpty(result1)) {
                    return;
                }
                Intent data1 = new Intent();
                data1.putExtra("text", result1);
                data1.putExtra("is_in_class_attendance", true);
                setResultAndFinish(data1);
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Action type values, used as ActionItem.type, pager keys and option ids. They are compared by
     * value, so their numeric order does not have to match the list order.
     */
    private final static int ACTION_ATTENDANCE = 1;
    private final static int ACTION_PUSH_SCREEN = 2;
    private final static int ACTION_SELECT_PUSH = 4;
    private final static int ACTION_ROLL_CALL = 3;
    private final static int ACTION_QUALITY_REPROT = 5;

    /**
     * Runs the chosen action, then always hides the panel. Attendance opens module "123701" with
     * request code 2, whose result onActivityResult forwards.
     */
    @Override
    public void onAppClick(AppsEntryViewPager pager, GridView grid, View view, int position, Object param) {
        switch (((ActionItem) param).type) {
            case ACTION_ATTENDANCE: {
                Intent intent = NormalActivity.newIntentForModule(getActivity(),
                        groupId, groupNumber, groupName, groupType, "123701");
                intent.putExtra("from_vc", true);
                startActivityForResult(intent, 2);
            }
            break;

            // Entering push mode swaps the back image for a cancel button and the right button for
            // submit. It then refreshes the grid so online members show checkboxes.
            case ACTION_PUSH_SCREEN:
                //开启点名
                pushScreenMode = true;
                UIAction.setLeftImageButton(titleBar, R.drawable.ic_back, this).setVisibility(View.GONE);
                UIAction.setLeftTitleButton(titleBar, R.string.cancel, this).setVisibility(View.VISIBLE);
                UIAction.setRightTitleButton(titleBar, R.string.vc_push_screen, this);
                classGrid.refreshMembers();
                sectionView.setText(R.string.select_avatar_push_screen);
                break;
            // Starts both parts of a roll call at once: the member fetch, with no extra so its
            // response only stores groupRelations, and the online-person request behind the
            // progress dialog. The broadcast reply then goes through message 3. That message opens
            // the dialog at once if members are loaded or cached; otherwise it fetches again with
            // the message attached.
            case ACTION_ROLL_CALL:
                groupRelationRequest.loadVcMembers(getCurrentUserId(), groupNumber, null, new WeakRefResponseListener(this));
                loadRollCallUsers();
                break;
            case ACTION_SELECT_PUSH:
                // Select-student mode keeps the back image button and only relabels the right
                // button.
                selectStudentMode = true;
                UIAction.setRightTitleButton(titleBar, R.string.vc_push_screen, this);
                classGrid.refreshMembers();
                sectionView.setText(R.string.select_student_push_tip);
                break;
            case ACTION_QUALITY_REPROT:
                // Opens the quality report web page for this user and msgId, with the token and
                // group info attached.
                String url = UrlHelper.ApiUrls.buildUrl(String.format("/papers/qualityReport/index?userId=%1$s&msgId=%2$s", getCurrentUserId(), msgId));
                Intent d = ViewWebPage.newIntent(getActivity(), getString(R.string.vc_teaching_quality_report), url);
                ViewWebPage.putTakeToken(d);
                ViewWebPage.putGroupNumber(d, groupNumber);
                ViewWebPage.putGroupInfo(d, groupId, groupNumber, groupName, groupType, messageType);
                startActivity(d);
            default:
                break;
        }
        setMoreSelectVisible(false);
    }

    /**
     * Plain holder for a pager entry: display title, action type constant and icon resource.
     */
    public static class ActionItem {
        public String title;
        public int type;
        public int iconRes;

        public ActionItem(String title, int type, int iconRes) {
            this.title = title;
            this.type = type;
            this.iconRes = iconRes;
        }
    }

    /**
     * 加载点名 的人员信息
     */
    private void loadRollCallUsers() {
        // The progress dialog is created once and reused. While it is showing, the receiver treats
        // the next online list as a roll-call reply.
        if (progressDialog == null) {
            progressDialog = UIAction.createProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        progressDialog.show();
        classroomManager.runAsync(new Runnable() {
            @Override
            public void run() {
                classroomManager.sendOnlinePersons(msgId, role);
            }
        });
    }

    /**
     * Called from message 4 or from the member response while the progress dialog is up. It keeps
     * online users, other than the current user, who are also in groupRelations, in the order of
     * the message's ids. For example, ids [me, a, b] with members {b, c, a} give [a, b]. The
     * dialog and wheel are built once; each call loads a new adapter and a random start.
     */
    private void showRollCallDialog(ClassroomMessage message) {
        if (groupRelations == null || groupRelations.isEmpty()) {
            showShortToast(R.string.in_class_empty_members);
            progressDialog.dismiss();
            return;
        }

        List<String> onlineUserIds = message.getUserIds();
        List<GroupRelationInfo> onlineRelations = null;

        String currentUserId = getCurrentUserId();

        for (String userId : onlineUserIds) {

            if (currentUserId.equals(userId)) {
                continue;
            }
            for (GroupRelationInfo info : groupRelations) {
                if (info == null) {
                    continue;
                }
                if (StringUtils.isEqual(userId, info.getUserId())) {
                    if (onlineRelations == null) {
                        onlineRelations = new ArrayList<GroupRelationInfo>();
                    }
                    onlineRelations.add(info);
                }
            }
        }

        if (onlineRelations == null || onlineRelations.isEmpty()) {
            showShortToast(R.string.in_class_empty_members);
            progressDialog.dismiss();
            return;
        }

        // The dialog cannot be dismissed by touch or back and does not close on button clicks, so
        // re-roll keeps it open. Only cancel closes it, after sending a null person to say no one
        // is called.
        if (rollCallDialog == null) {
            rollCallDialog = new AlertDialog(getActivity(), R.layout.in_class_roll_call_dialog);
            View content = LayoutInflater.from(getActivity()).inflate(R.layout.in_class_roll_call_content, null);

            wheelView = PickerBase.createWheel(content, R.id.wheel, this, getResources());

            wheelView.setOnWheelChangedListener(this);

            wheelView.setTextSize(getResources().getDimensionPixelSize(R.dimen.ts_36));
            wheelView.setItemTextColor(getResources().getColor(R.color.wheel_item_text));
            wheelView.setValueTextColor(getResources().getColor(R.color.first_text_color));

            rollCallDialog.setTitle(R.string.in_class_roll_call);
            rollCallDialog.setCustomView(content);
            rollCallDialog.setDismissOnClick(false);
            rollCallDialog.setIconResId(-1);

            UIAction.configureNonCancelable(rollCallDialog);

            rollCallDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            classroomManager.runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    classroomManager.sendRollCall(msgId, role, (ClassroomMessage.Person) null);
                                }
                            });
                            rollCallDialog.dismiss();
                        }
                    });
            rollCallDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.in_class_re_roll_call),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picks a random index in [0, count); Math.random() is below 1, so the
                            // clamp only guards rounding. With fewer than two members there is no
                            // one else to pick.
                            int count = wheelView.getAdapter().getItemCount();
                            if (count < 2) {
                                return;
                            }
                            int currentItem = (int) (Math.random() * count);
                            if (currentItem >= count) {
                                currentItem = count - 1;
                            }
                            // 避免重复点到同一个人
                            if (rollCallIndex == currentItem) {
                                // Example: count 4, last index 3, a new pick of 3 moves to 2; last
                                // index 1, a new pick of 1 moves to 2. Since count is at least 2,
                                // the shift stays in range.
                                if (currentItem == (count - 1)) {
                                    currentItem -= 1;
                                } else {
                                    currentItem += 1;
                                }
                            }
                            wheelView.setCurrentItemAnimated(currentItem, true);
                            rollCallIndex = currentItem;
                            notifyRollCallSelection();
                        }
                    });
        }
        // A new adapter on each call, so the wheel shows this message's online members. The start
        // is random when at least two are listed; for example, count 5 and Math.random() 0.62 give
        // index 3.
        wheelView.setAdapter(new GroupRelationAdapter(onlineRelations.toArray(new GroupRelationInfo[onlineRelations.size()])));
        int currentItem = 0;
        int count = onlineRelations.size();
        if (count >= 2) {
            currentItem = (int) (Math.random() * count);
            if (currentItem >= count) {
                currentItem = count - 1;
            }
        }
        wheelView.setCurrentItem(currentItem);
        rollCallIndex = currentItem;

        // Progress is dismissed before the dialog appears, and the first pick is announced
        // immediately.
        progressDialog.dismiss();
        rollCallDialog.show();
        notifyRollCallSelection();
    }

    /**
     * Wheel movement is not reported; only picks made by the buttons or on opening reach
     * notifyRollCallSelection.
     */
    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {
    }

    /**
     * Same dispatch as onAppClick, for selections from actionPopup; other pickers are ignored. It
     * differs by labelling the select-student submit button vc_push_photo and by leaving the panel
     * as it is.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        int type = item.getId();
        if (picker == actionPopup) {
            switch (type) {
            case ACTION_ATTENDANCE: {
                Intent intent = NormalActivity.newIntentForModule(getActivity(),
                    groupId, groupNumber, groupName, groupType, "123701");
                intent.putExtra("from_vc", true);
                startActivityForResult(intent, 2);
            }
    
            break;
            case ACTION_PUSH_SCREEN:
                //开启点名
                pushScreenMode = true;
                UIAction.setLeftImageButton(titleBar, R.drawable.ic_back, this).setVisibility(View.GONE);
                UIAction.setLeftTitleButton(titleBar, R.string.cancel, this).setVisibility(View.VISIBLE);
                UIAction.setRightTitleButton(titleBar, R.string.vc_push_screen, this);
                classGrid.refreshMembers();
                sectionView.setText(R.string.select_avatar_push_screen);
                break;
            case ACTION_ROLL_CALL:
                groupRelationRequest.loadVcMembers(getCurrentUserId(), groupNumber, null, new WeakRefResponseListener(this));
                loadRollCallUsers();
                break;
            case ACTION_SELECT_PUSH:
                selectStudentMode = true;
                UIAction.setRightTitleButton(titleBar, R.string.vc_push_photo, this);
                classGrid.refreshMembers();
                sectionView.setText(R.string.select_student_push_tip);
                break;
            case ACTION_QUALITY_REPROT:
                String url = UrlHelper.ApiUrls.buildUrl(String.format("/papers/qualityReport/index?userId=%1$s&msgId=%2$s", getCurrentUserId(), msgId));
                Intent d = ViewWebPage.newIntent(getActivity(), getString(R.string.vc_teaching_quality_report), url);
                ViewWebPage.putTakeToken(d);
                ViewWebPage.putGroupNumber(d, groupNumber);
                ViewWebPage.putGroupInfo(d, groupId, groupNumber, groupName, groupType, messageType);
                startActivity(d);
            default:
                break;
            }
        }
    }

    /**
     * Sends the member at rollCallIndex in the wheel's current adapter as the called person, using
     * the long user id. It must run after the adapter and rollCallIndex are updated, as both
     * callers do.
     */
    private void notifyRollCallSelection() {
        GroupRelationInfo info = ((GroupRelationAdapter) wheelView.getAdapter()).getRelation(rollCallIndex);
        final ClassroomMessage.Person person = new ClassroomMessage.Person();
        person.setUserId(info.getUserIdLong());
        person.setName(info.getName());
        classroomManager.runAsync(new Runnable() {
            @Override
            public void run() {
                classroomManager.sendRollCall(msgId, role, person);
            }
        });
    }

}
