/*
 * Shows the members who have not submitted or read a message, lets the user pick some of them, and
 * reminds them in-app, through a QQ or Wechat share, or by SMS. onCreate reads the message id,
 * group number and messageType from the arguments; onActivityCreated applies any cached result and
 * then requests fresh data, with messageType choosing the service call. Load replies reach
 * handleResponse, whose applyResult adds every loaded member both to the shown list and to the
 * selection, so all start selected. unsubmitList, selectedMembers and selectedIds are shared by
 * the select-all header, item clicks and the adapter, which reads selectedIds to tick rows.
 */
package app.homework;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.MessageStatResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.SystemIntents;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 未提交/未读成员列表
 */
@FragmentName("HomeworkUnCommitFragment")
public class UnsubmitFragment extends PrefListFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, OptionPicker.OnOptionSelectedListener {

    /**
     * Rows shown in the list; the adapter is given this same list object.
     */
    private List<MessageStatResp.ReadUser> unsubmitList;

    /**
     * Members chosen for a reminder, kept in step with selectedIds by every method that changes
     * the selection.
     */
    private List<MessageStatResp.ReadUser> selectedMembers;

    /**
     * User ids of selectedMembers; the adapter holds this same list and ticks a row when its id is
     * in it.
     */
    private List<Long> selectedIds;

    private MemberAdapter adapter;

    private String msgId;

    private String groupNumber;

    private View selectAllView;

    private CheckBox selectAllCheckBox;

    private TextView selectAllText;

    /**
     * Set only by updateSelectAll, true when the selection count equals the row count; the header
     * click reads it to decide whether to clear or fill the selection.
     */
    private boolean allSelected = false;

    private SocialShare shareHelper;

    /**
     * Despite the name, showRemindMenu fills it with the selected members' mobile numbers, which
     * become the SMS recipients.
     */
    private ArrayList<String> selectedNames;

    private String creatorName;

    private String messageType;

    private String dateText;

    /**
     * Created once and reused, with its items rebuilt on each opening; dismissed and dropped in
     * onDestroyView.
     */
    private OptionPicker actionSheet;

    /**
     * Message row looked up in onActivityCreated; its creation time and creator fill dateText and
     * creatorName, and while it is null the remind button does nothing.
     */
    private ContentQueries.ContentRecord groupInfo;

    /**
     * Group name from the group table, used in the 1002 reminder text.
     */
    private String studentName;

    /**
     * Created in onActivityCreated, so every load and reminder call depends on that having run.
     */
    private HomeWorkService messageService;

    /**
     * 提醒选定的成员(未读提醒)
     */
    private void sendRelations() {
        // Does nothing without a message id or a selection; used for messageTypes other than 1006
        // and 1002.
        if (StringUtils.isEmpty(msgId)) {
            return;
        }

        if (Utility.isEmpty(selectedMembers)) {
            return;
        }

        // The request carries only the message id and, per selected member, a ScoreUser holding
        // just the user id.
        List<MessageStatResp.ScoreUser> scoreUsers = new ArrayList<>();
        MessageStatResp.ScoreUser scoreUser;
        for (MessageStatResp.ReadUser u : selectedMembers) {
            scoreUser = new MessageStatResp.ScoreUser();
            scoreUser.userId = u.getUserId();
            scoreUsers.add(scoreUser);
        }
        MessageStatResp req = new MessageStatResp();
        req.message = new MessageStatResp.MessageRef();
        req.message.id = msgId;
        req.relations = scoreUsers;

        ensureHandler();
        showLoadingRes(R.string.please_wait);
        messageService.remindAllUnreadPerson(req, getWeakListener());
    }

    private MemberAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MemberAdapter(getActivity());
        }
        return adapter;
    }

    private SocialShare getShareHelper() {
        if (shareHelper == null) {
            shareHelper = new SocialShare(getActivity());
        }
        return shareHelper;
    }

    /**
     * Returns ": " followed by the selected names joined with the punctuation_format_string
     * separator, or "" when nothing is selected or any entry is null.
     */
    private String buildNameList() {
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            return "";
        }
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(": ");
        for (int i = 0; i < selectedMembers.size(); i++) {
            MessageStatResp.ReadUser u = selectedMembers.get(i);
            if (u == null) {
                return "";
            }
            String name = u.getName();
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            // The builder starts at length 2 from the ": " prefix, so a separator goes in only
            // once a name has been written; for names A, empty, B the result is ": A", separator,
            // "B", the empty one skipped.
            if (nameBuilder.length() > 2) {
                nameBuilder.append(getString(R.string.punctuation_format_string));
            }
            nameBuilder.append(name);
        }
        return nameBuilder.toString();
    }

    /**
     * Syncs the header with the selection: hidden with no rows, otherwise showing the row count
     * with an unchecked box, or un_select_all with a checked box when sizes match. Only counts are
     * compared, so 5 rows with 5 selected counts as all selected. Relies on the header views built
     * in onViewCreated.
     */
    private void updateSelectAll() {
        if (unsubmitList == null || unsubmitList.isEmpty()) {
            selectAllView.setVisibility(View.GONE);
        } else {
            int count = unsubmitList.size();
            selectAllView.setVisibility(View.VISIBLE);
            if (selectedMembers == null || selectedMembers.isEmpty()) {
                selectAllText.setText(getString(R.string.select_all_fmt, count));
                selectAllCheckBox.setChecked(false);
                allSelected = false;
            } else if (selectedMembers.size() == unsubmitList.size()) {
                selectAllText.setText(R.string.un_select_all);
                selectAllCheckBox.setChecked(true);
                allSelected = true;
            } else {
                selectAllText.setText(getString(R.string.select_all_fmt, count));
                selectAllCheckBox.setChecked(false);
                allSelected = false;
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Sets the title: the plain un_submit_home_work or un_submit_notice title when the list is
     * empty, otherwise a format with the row count; 1006 and every type other than 1002 share the
     * notice format.
     */
    private void showUnsubmitNotice() {
        if (unsubmitList == null || unsubmitList.isEmpty()) {
            if ("1002".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.un_submit_home_work);
            } else {
                UIAction.setTitleRes(this, R.string.un_submit_notice);
            }
        } else {
            String t;
            if ("1006".equals(messageType)) {
                t = getString(R.string.un_submit_notice_fmt, unsubmitList.size());
            } else if ("1002".equals(messageType)) {
                t = getString(R.string.un_submit_home_work_fmt, unsubmitList.size());
            } else {
                t = getString(R.string.un_submit_notice_fmt, unsubmitList.size());
            }
            UIAction.setTitleText(this, t);
        }
    }

    /**
     * 通过站内消息提醒选定的成员
     */
    private void submitSelectedMembers() {
        if (StringUtils.isEmpty(msgId)) {
            return;
        }
        // Created lazily, so it stays null when no member has a non-null id, and the method
        // returns before any request.
        ArrayList<Long> userIds = null;
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            for (MessageStatResp.ReadUser u : selectedMembers) {
                if (u == null) {
                    continue;
                }
                Long userId = u.getUserId();
                if (userId == null) {
                    continue;
                }
                if (userIds == null) {
                    userIds = new ArrayList<>();
                }
                userIds.add(userId);
            }
        }

        if (Utility.isEmpty(userIds)) {
            return;
        }

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        messageService.notifyUnCommitStudentsByIm(msgId, userIds, new WeakRefResponseListener(this));
    }

    /**
     * Reached only from the title button after a non-empty selection and a found message row, so
     * selectedMembers is non-null here.
     */
    private void showRemindMenu() {
        if (actionSheet == null) {
            actionSheet = new OptionPicker(getActivity());
            actionSheet.setOnOptionSelectedListener(this);
        } else {
            actionSheet.clearItems();
        }

        selectedNames = new ArrayList<>();
        for (MessageStatResp.ReadUser user : selectedMembers) {
            String mobile = user.getMobile();

            if (StringUtils.isEmpty(mobile)) {
                continue;
            }
            selectedNames.add(mobile);
        }

        actionSheet.addItem(0, R.string.contact_stuff_remind);
        actionSheet.addItem(1, R.string.wei_xin_message_active_title);
        actionSheet.addItem(2, R.string.qq_message_active_title);
        // The SMS item (id 3) is offered only when some selected member has a mobile number; the
        // cancel item (id 4) has no case in onOptionSelected, so choosing it does nothing further.
        if (!selectedNames.isEmpty()) {
            actionSheet.addItem(3, R.string.sms_message_active_title);
        }
        actionSheet.addItem(4, R.string.cancel);
        actionSheet.show();
    }

    @Override
    public void onOptionSelected(OptionPicker sheet, OptionPicker.OptionItem item) {
        // Ignores events from any other picker; item ids match those added in showRemindMenu.
        if (sheet == actionSheet) {
            switch (item.getId()) {
                case 0:
                    // In-app reminder: 1006 and 1002 go through notifyUnCommitStudentsByIm, every
                    // other type through remindAllUnreadPerson.
                    if ("1006".equals(messageType) || "1002".equals(messageType)) {
                        submitSelectedMembers();
                    } else {
                        sendRelations();
                    }
                    break;
                case 1:
                case 2: {
                    // Items 1 and 2 build the same text and differ only in target: id 2 shares to
                    // "QQ", id 1 to "Wechat".
                    boolean isQQ = item.getId() == 2;
                    String text;
                    String nl;
                    if ("1006".equals(messageType)) {
                        // This local GroupInfo2 shadows the groupInfo field; when no group row is
                        // found, nothing is shared.
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.query
                                (getActivity(), ClassTreeContract.GUris.gUri,
                                        groupNumber, getCurrentUserId());
                        if (groupInfo == null) {
                            return;
                        }
                        text = getString(R.string.un_submit_notice_content_fmt,
                                StringUtils.emptyIfNull(dateText),
                                groupInfo.getName(),
                                StringUtils.emptyIfNull(creatorName),
                                getString(R.string.app_name));
                    } else if ("1002".equals(messageType)) {
                        nl = buildNameList();
                        text = getString(R.string.home_work_remind_tip, StringUtils.emptyIfNull(dateText),
                            StringUtils.emptyIfNull(studentName), StringUtils.emptyIfNull(creatorName), nl);
                    } else {
                        // For other types the text names the user's role, the app entry registered
                        // for messageType (empty when none is found) and the selected names.
                        ContentQueries.AppEntry entry = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), messageType);
                        String roleName = UserInfo.getInstance().getRoleName();
                        nl = buildNameList();
                        text = getString(R.string.unread_fmt, StringUtils.emptyIfNull(roleName), StringUtils.emptyIfNull(entry == null ? null : entry.getName()), nl);
                    }
                    SocialShare.ShareContent shareContent = new SocialShare.ShareContent();
                    shareContent.setText(text);

                    String socialName = isQQ ? "QQ" : "Wechat";
                    getShareHelper().share(getActivity(), shareContent, socialName);
                    break;
                }

                case 3: {
                    // Returns when no mobile numbers were gathered.
                    if (selectedNames == null || selectedNames.isEmpty()) {
                        return;
                    }
                    String text;
                    if ("1006".equals(messageType)) {
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.query
                                (getActivity(), ClassTreeContract.GUris.gUri,
                                        groupNumber, getCurrentUserId());
                        if (groupInfo == null) {
                            return;
                        }
                        text = getString(R.string.un_submit_notice_content_fmt,
                                StringUtils.emptyIfNull(dateText),
                                groupInfo.getName(),
                                StringUtils.emptyIfNull(creatorName),
                                getString(R.string.app_name));
                    }else if ("1002".equals(messageType)) {
                        // Unlike the shared text, the SMS text for 1002 leaves the name-list slot
                        // empty.
                        text = getString(R.string.home_work_remind_tip, StringUtils.emptyIfNull(dateText),
                                StringUtils.emptyIfNull(studentName), StringUtils.emptyIfNull(creatorName), "");
                    } else {
                        ContentQueries.AppEntry entry = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), messageType);
                        String roleName = UserInfo.getInstance().getRoleName();
                        String nl = buildNameList();
                        text = getString(R.string.unread_fmt, StringUtils.emptyIfNull(roleName), StringUtils.emptyIfNull(entry == null ? null : entry.getName()), nl);
                    }
                    // Opens one SMS addressed to every gathered mobile at once.
                    SystemIntents.sendSmsToMany(getActivity(), selectedNames.toArray(new String[selectedNames.size()]),
                            text);
                    break;
                }

            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set: msg_id and group_number are always read, while messageType stays
        // null when message_type is absent, which sends it to the else branches throughout.
        Bundle arguments = getArguments();
        msgId = arguments.getString("msg_id");
        groupNumber = arguments.getString("group_number");
        if (arguments.containsKey("message_type")) {
            messageType = arguments.getString("message_type");
        }
    }

    @Override
    protected int getTitleResId() {
        // Any messageType other than 1006, including null, gets the homework title.
        return "1006".equals(messageType) ? R.string.un_submit_notice : R.string.un_submit_home_work;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightTitleButton(view, R.string.remind_title, this);
        // The select-all row is a non-selectable list header, hidden until updateSelectAll shows
        // it once rows exist.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.select_all_view, listView, false);
        selectAllView = headerView.findViewById(R.id.group);
        selectAllView.setOnClickListener(this);
        selectAllCheckBox = (CheckBox) headerView.findViewById(R.id.checkbox);
        selectAllText = (TextView) headerView.findViewById(R.id.text);
        selectAllText.setText(R.string.select_all);
        selectAllView.setVisibility(View.GONE);
        UIAction.setBackgroundKeepPadding(selectAllView, R.drawable.bg_notify_list_item);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(getAdapter());
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // Load results: on success the member list is filled; a missing reply or a code other
            // than 1 shows the server message instead.
            case 6656:
            case 6661: {
                MessageStatResp resp = (MessageStatResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    applyResult(resp);
                }
                return;
            }
            // Action results: the progress dialog is closed, and on success a toast is shown and
            // the screen finishes.
            case 6658:
            case 6662: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showShortToast(R.string.action_successful);
                    finishCurrent();
                }
                return;
            }
            default:
                super.handleResponse(response);
        }
    }

    /**
     * Adds every returned member to selectedMembers and selectedIds, so loaded members start
     * selected, then appends the selection to unsubmitList and refreshes the adapter, header and
     * title. Needs the lists created in onActivityCreated.
     */
    private void applyResult(MessageStatResp resp) {
        // 1006 replies carry ReadUsers directly; others carry ScoreUsers, copied field by field
        // (mobile, name, avatar, id) into new ReadUsers so the list holds one type. A reply
        // without its list leaves the screen unchanged.
        if ("1006".equals(messageType)) {
            List<MessageStatResp.ReadUser> users = resp.getReadUsers();
            if (users == null) {
                return;
            }
            for (MessageStatResp.ReadUser u: users) {
                selectedMembers.add(u);
                selectedIds.add(u.getUserId());
            }
        } else {
            List<MessageStatResp.ScoreUser> relations = resp.getRelations();
            if (relations == null) {
                return;
            }
            MessageStatResp.ReadUser readUser;
            for (MessageStatResp.ScoreUser u : relations) {
                readUser = new MessageStatResp.ReadUser();
                readUser.setMobile(u.getMobile());
                readUser.setName(u.getName());
                readUser.setAvatar(u.getAvatar());
                readUser.setUserId(u.getUserId());

                selectedMembers.add(readUser);
                selectedIds.add(u.getUserId());
            }
        }
        MemberAdapter adapter = getAdapter();
        if (unsubmitList == null) {
            unsubmitList = new ArrayList<>();
        }
        unsubmitList.addAll(selectedMembers);
        adapter.setData(unsubmitList);
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();
        updateSelectAll();
        showUnsubmitNotice();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The selection lists are created before the cache is read, because applyResult adds to
        // them.
        selectedMembers = new ArrayList<>();
        selectedIds = new ArrayList<>();
        String userId = getCurrentUserId();

        // Both branches key on msgId and differ only in cache type, which for 1006 and 1002
        // matches the type string passed to the load call below.
        String cacheType;
        String cacheKey;
        if ("1006".equals(messageType)) {
            cacheType = "read_members";
            cacheKey = msgId;
        } else {
            cacheType = "un_commit";
            cacheKey =  msgId;
        }
        String fileKey = HomeWorkService.buildFileKey(userId, cacheType, cacheKey);
        MessageStatResp resp = Utility.readCacheFile(getActivity(), userId, fileKey, MessageStatResp.class);
        // A cached reply is shown at once; the network request follows.
        if (resp != null && resp.getCode() == 1) {
            applyResult(resp);
        }

        ensureHandler();
        messageService = new HomeWorkService(getActivity().getApplicationContext());
        if ("1006".equals(messageType)) {
            messageService.loadReadMembersByMsgId(msgId, userId, 0L, Constants.ToggleFlag.DISABLED.intValue(),
                    "read_members", true, new WeakRefResponseListener(this));
        } else if ("1002".equals(messageType)) {
            messageService.loadUnCommitStudents(userId, msgId, "un_commit", true, new
                    WeakRefResponseListener(this));
        } else {
            messageService.loadAllUnreadList(msgId, getCurrentUserId(), getWeakListener());
        }

        // Without this message row the remind button does nothing and dateText and creatorName
        // stay null.
        groupInfo = ContentQueries.ContentRecord.query(getActivity(),
                MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());

        studentName = ContentQueries.GroupInfo2.queryName(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());

        if (groupInfo != null) {
            // CTime is read as epoch milliseconds and formatted as a month-day date.
            long pastTime = groupInfo.getCTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pastTime);
            Date date = calendar.getTime();
            dateText = TimeFormatUtil.formatMonthDayDate(getActivity(), date);
            creatorName = groupInfo.getCreatorName();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The picker is dismissed and dropped so it does not outlive the view; the lists are
        // emptied but kept, so later additions still work.
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        if (unsubmitList != null) {
            unsubmitList.clear();
        }
        if (selectedMembers != null) {
            selectedMembers.clear();
        }
        if (selectedIds != null) {
            selectedIds.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group: {
                // Header toggle: when all are selected both lists are cleared, otherwise every row
                // whose id is not yet selected is added, so members already picked are not added
                // twice.
                if (allSelected) {
                    if (selectedMembers != null) {
                        selectedMembers.clear();
                    }
                    if (selectedIds != null) {
                        selectedIds.clear();
                    }
                } else {
                    if (selectedMembers == null) {
                        selectedMembers = new ArrayList<>();
                    }
                    if (selectedIds == null) {
                        selectedIds = new ArrayList<>();
                    }
                    if (unsubmitList != null && !unsubmitList.isEmpty()) {
                        for (MessageStatResp.ReadUser u : unsubmitList) {
                            Long id = u.getUserId();
                            if (!selectedIds.contains(id)) {
                                selectedIds.add(id);
                                selectedMembers.add(u);
                            }
                        }
                    }
                }
                updateSelectAll();
                break;
            }

            case R.id.title_right_btn: {
                // The remind menu opens only with a selection and a found message row.
                if (selectedMembers == null || selectedMembers.isEmpty()) {
                    return;
                }
                if (groupInfo == null) {
                    return;
                }
                showRemindMenu();
                break;
            }

            default:
                super.onClick(v);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header: with one header, position 0 is the header (p = -1,
        // ignored) and position 1 is the first member.
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            int p = position - headerCount;
            if (p < 0) {
                return;
            }
        }

        // getItemAtPosition takes the raw position, since the ListView itself offsets for headers.
        MessageStatResp.ReadUser u = (MessageStatResp.ReadUser) parent.getItemAtPosition(position);
        if (u == null) {
            return;
        }
        Long userId = u.getUserId();
        if (userId == null) {
            return;
        }
        // userId is a Long, so remove(Object) drops the id rather than an index; the member object
        // is removed from selectedMembers alongside.
        if (selectedIds.contains(userId)) {
            selectedIds.remove(userId);
            selectedMembers.remove(u);
        } else {
            selectedIds.add(userId);
            selectedMembers.add(u);
        }
        MemberAdapter adapter = getAdapter();
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();
        updateSelectAll();
    }

    /**
     * Renders each ReadUser with avatar, name, mobile and a checkbox ticked when its id is in the
     * selectedIds list handed in by the fragment.
     */
    public class MemberAdapter extends BaseListAdapter2<MessageStatResp.ReadUser> {

        /**
         * 构造方法
         *
         * @param context 上下文对象
         */
        public MemberAdapter(Context context) {
            super(context);
        }

        private List<Long> selectedIds;

        /**
         * Keeps the reference, not a copy, so later changes to the fragment's list show after
         * notifyDataSetChanged.
         */
        public void setSelectedIds(List<Long> selectedIds) {
            this.selectedIds = selectedIds;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            GridItemViews.MemberViewHolder holder;
            View v;
            // Rows are recycled: a new view gets a bound holder stored as its tag, a reused one
            // reads it back.
            if (convertView == null) {
                holder = new GridItemViews.MemberViewHolder();
                v = getInflater().inflate(R.layout.group_member_list_item, parent, false);
                holder.bindViews(v);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (GridItemViews.MemberViewHolder) v.getTag();
            }
            MessageStatResp.ReadUser item = getItem(position);
            ImageLoaderUtils.displayAvatar(holder.avatar, item.getAvatar());
            holder.name.setText(StringUtils.emptyIfNull(item.getName()));

            holder.mobile.setText(StringUtils.emptyIfNull(item.getMobile()));

            Long userId = item.getUserId();
            boolean checked = false;
            // A null list leaves every box unticked.
            if (selectedIds != null && selectedIds.contains(userId)) {
                checked = true;
            }
            holder.checkBox.setChecked(checked);
            return v;
        }
    }
}
