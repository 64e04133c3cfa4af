/*
 * Builds a class attendance sheet for one group and returns it to the calling activity as a
 * message. It loads the attendance categories, first from a cache file and then from the server,
 * and the class period, first from saved preferences and then from the server. It then fetches the
 * group's members with their current state. Categories are keyed by status code in categoryMap.
 * The tap handler, the option picker callback and onActivityResult share the member list,
 * currentMember and currentCategory, so a category that needs extra input (a remark or symptoms)
 * is applied only when the launched screen returns. Server answers are sorted by request id in
 * onResponse, and the confirm button serializes every member with the chosen period into a
 * Message.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp.PeriodItem;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectSymptom;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 上课考勤
 */
@FragmentName("InClassAttendanceMessageFragment")
public class InClassAttendanceFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, OptionPicker.OnOptionSelectedListener, Selectable {

    // 带选择的。
    private boolean hasSelection;
    /**
     * Confirmation dialog shown on leaving once a member has been tapped; onDestroyView dismisses
     * it and drops the reference.
     */
    private MessageDialog actionDialog;
    /**
     * Read from the "from_vc" argument and passed unchanged as an extra to every screen this
     * fragment starts.
     */
    private boolean fromVc;
    // 考勤项分类
    private List<CategoryResp.Category> categories;
    // 选了几节课
    private TextView valueView;
    /**
     * Grid of member cells; item taps come back to onItemClick.
     */
    private MemberGridExtGridView membersGrid;
    /**
     * Created lazily by refreshMembers and then reused. It holds the same list object as members,
     * so in-place edits show once the adapter is handed to the grid again.
     */
    private MemberAdapter memberAdapter;
    /**
     * loadMembers and a failed group response switch between rootView and emptyView, making one
     * visible and hiding the other.
     */
    private View rootView;
    private View emptyView;
    // 群号
    protected String groupNumber;
    // 群名称
    protected String groupName;
    // 数据
    protected ArrayList<HealthRecord> members;
    // 分类型
    protected LinkedHashMap<String, CategoryResp.Category> categoryMap;
    // 消息类型
    protected String messageType;
    // 节数
    private PeriodItem selectedItem;
    // 当前选中的学生
    private HealthRecord currentMember;
    // 当前选中的分类
    private CategoryResp.Category currentCategory;
    // 分类选择器
    private OptionPicker optionPopup;
    // 症状map
    private HashMap<String, List<CategoryResp.Category>> symptomMap;
    // 体温map
    private HashMap<String, String> temperatureMap;
    /**
     * Set from the extension of a successful group response and sent as msgJson for message types
     * other than 123701 and 1198. It keeps its earlier value when a response has no extension and
     * stays null if none ever had one.
     */
    private String scheduleId;

    /**
     * Records the display text built in loadMembers (data, plus extension when present) under the
     * relation's user id. onOptionSelected later uses it to restore that text when a status 2
     * category is picked for message type 1004.
     */
    private void putTemperature(HealthRecord sudentHealthInfo, GroupRelationInfo relation) {
        // The map is created on first use, so callers need not check for null.
        if (temperatureMap == null) {
            temperatureMap = new HashMap<>();
        }
        temperatureMap.remove(relation.getUserId());
        temperatureMap.put(relation.getUserId(), sudentHealthInfo.getData());
    }

    /**
     * Rebuilds members from scratch out of the group response, one HealthRecord per relation in
     * response order. Each record gets a type, data and optional extras from the relation's health
     * info, plus name, id and avatar, and the grid is then refreshed.
     */
    private void loadMembers(GroupResp resp) {
        List<GroupRelationInfo> relation = resp.getRelations();
        // A null or empty relation list shows the empty view and keeps the previous members list
        // untouched.
        if (relation == null || relation.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        // defaultType is the name of the category whose status is "1", or "" when categories have
        // not loaded yet. If categories load later, the 1280 response relabels these members by
        // type.
        LinkedHashMap<String, CategoryResp.Category> categoryMap = this.categoryMap;
        String defaultType = "";
        if (categoryMap != null && categoryMap.containsKey("1")) {
            defaultType = categoryMap.get("1").getName();
        }
        members = new ArrayList<>();
        for (GroupRelationInfo relationInfo : relation) {
            GroupRelationInfo.HealthInfo i = relationInfo.getHealthInfo();
            HealthRecord sudentHealthInfo = new HealthRecord();
            members.add(sudentHealthInfo);
            // A member without health info is treated as type "1" with the default category name.
            if (i == null) {
                sudentHealthInfo.setType("1");
                sudentHealthInfo.setData(defaultType);
                sudentHealthInfo.setFmtValue(null);
            } else {
                String type = i.getType();
                String data = i.getData();
                String sudId = relationInfo.getUserId();
                sudentHealthInfo.setType(type);
                // Status 2 for message type 1004 keeps the server's symptom ids. They are parsed
                // into symptomMap so the symptom picker can preselect them, and fmtValue is set to
                // the leave title.
                if ("2".equals(type) && StringUtils.isEqualString(messageType, "1004")) {
                    String categoryIds = i.getCategoryIds();
                    sudentHealthInfo.setData(data);
                    parseSymptoms(sudId, categoryIds);
                    sudentHealthInfo.setCategoryIds(categoryIds);
                    sudentHealthInfo.setFmtValue(getString(R.string.leave_title));
                } else if ("6".equals(type) || "1".equals(type)) {
                    String extension = i.getExtension();
                    String target = i.getData();
                    if (!StringUtils.isEmpty(extension)) {
                        target = StringUtils.wrapWith(target, "(", extension, ")");
                    }
                    sudentHealthInfo.setData(target);
                    // 保存体温
                    this.putTemperature(sudentHealthInfo, relationInfo);
                } else {
                    sudentHealthInfo.setData(i.getData());
                    sudentHealthInfo.setFmtValue(null);
                }
            }
            // Name, id and avatar are filled for every branch, including members without health
            // info.
            sudentHealthInfo.setName(relationInfo.getName());
            String userId = relationInfo.getUserId();
            // Long.valueOf needs a numeric id. An empty id leaves userId null, and later lookups
            // then match the record by identity against currentMember.
            if (!StringUtils.isEmpty(userId)) {
                sudentHealthInfo.setUserId(Long.valueOf(userId));
            }
            sudentHealthInfo.setAvatar(relationInfo.getAvatar());
        }
        refreshMembers();
    }

    /**
     * The category's status string is the key used everywhere for member types, map keys and icon
     * choice.
     */
    private String getCategoryStatus(CategoryResp.Category category) {
        return category.getStatus();
    }

    /**
     * Maps a member type to its flag icon. Types outside "1" to "6", including null, fall back to
     * the same icon as "1".
     */
    private int getStatusIcon(String type) {
        int resId = R.drawable.ico_attendance_already;
        if ("1".equals(type)) {
            resId = R.drawable.ico_attendance_already;
        } else if ("2".equals(type)) {
            resId = R.drawable.ico_attendance_disease;
        } else if ("3".equals(type)) {
            resId = R.drawable.ico_attendance_leave;
        } else if ("4".equals(type)) {
            resId = R.drawable.ico_attendance_absence;
        } else if ("5".equals(type)) {
            resId = R.drawable.ico_attendance_other;
        } else if ("6".equals(type)) {
            resId = R.drawable.ico_metting_late;
        }
        return resId;
    }

    /**
     * Replaces the user's symptomMap entry with id-only Category objects parsed from a
     * comma-separated list. For example, "12,,7" yields ids 12 and 7, because empty pieces are
     * skipped.
     */
    private void parseSymptoms(String userId, String categoryIds) {
        // An empty id string returns before the old entry is removed, so an earlier entry for this
        // user survives.
        if (StringUtils.isEmpty(categoryIds)) {
            return;
        }
        if (symptomMap == null) {
            symptomMap = new HashMap<>();
        }
        // The old entry is dropped before parsing. If no id survives, nothing replaces it and the
        // user has no entry.
        if (symptomMap.containsKey(userId)) {
            symptomMap.remove(userId);
        }
        String[] cs = categoryIds.split(",");
        if (cs != null && cs.length > 0) {
            ArrayList<CategoryResp.Category> categorys = new ArrayList<>();
            for (String s : cs) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                CategoryResp.Category category = new CategoryResp.Category();
                // Long.parseLong needs each piece to be numeric. These objects carry only an id,
                // with no status or extension.
                category.setId(Long.parseLong(s));
                categorys.add(category);
            }
            if (categorys.isEmpty()) {
                return;
            }
            symptomMap.put(userId, categorys);
        }
    }

    /**
     * Assembles the outgoing message from the current members and the chosen period. It returns
     * null after a toast when there are no members or no period, and onClick then sends nothing.
     */
    private Message buildMessage() {
        if (members == null || members.isEmpty()) {
            showShortToast(R.string.attendance_empty_value);
            return null;
        }
        if (selectedItem == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.work_time_type));
            return null;
        }

        Message message = new Message();
        // msgType "2" is fixed. The attendance kind travels in the type field as the fragment's
        // messageType.
        message.setMsgType("2");
        message.setType(messageType);

        Utility.fillSenderInfo(message);

        Message.Table table = new Message.Table();
        List<String> data = new ArrayList<String>();
        // Members are changed in place while being serialized, so their fmtValue, period fields
        // and, for 1128, their categoryIds stay changed after the message is built.
        for (HealthRecord member : members) {
            // Message type 1128 sends records without category ids.
            if (StringUtils.isEqualString("1128", messageType)) {
                member.setCategoryIds(null);
            }
            // fmtValue is a display label set in loadMembers and is cleared so it is not sent.
            member.setFmtValue(null);
            if (!"1143".equals(messageType)) {
                member.setCategoryIds(member.getCategoryIds());
            }
            // Every record carries the period type and value, so the receiver needs no separate
            // period lookup per row.
            if (selectedItem != null) {
                member.setPeriodType(selectedItem.getType());
                member.setPeriodValue(selectedItem.getValue());
            }
            data.add(member.toJsonString());
        }
        table.setData(data);

        message.setTable(table);

        message.setGroupId(groupNumber);
        // A fresh random reference id is used each time, so two builds of the same sheet are
        // separate messages.
        message.setRefId(MessageManager.randomId());
        String msgJson;
        // Message types 123701 and 1198 send the period as ActivityData JSON. All other types send
        // scheduleId, which may be null if the group response had no extension.
        if ("123701".equals(messageType)
                || "1198".equals(messageType)) {
            ActivityData activityData = new ActivityData();
            activityData.setPeriodType(selectedItem.getType());
            activityData.setPeriodValue(selectedItem.getValue());
            msgJson = activityData.toJson();
        } else {
            msgJson = scheduleId;
        }
        message.setMsgJson(msgJson);

        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        return message;
    }

    /**
     * Rebuilds categoryMap from categories, keyed by status. The map is cleared first, so statuses
     * missing from the new list disappear. With duplicate statuses, the later category wins but
     * keeps the first one's position in iteration order.
     */
    private void fillCategoryMap() {
        if (categoryMap == null) {
            categoryMap = new LinkedHashMap<>();
        }
        categoryMap.clear();
        if (categories != null && !categories.isEmpty()) {
            for (CategoryResp.Category category : categories) {
                categoryMap.put(getCategoryStatus(category), category);
            }
        }
    }

    /**
     * 刷新群成员
     */
    private void refreshMembers() {
        // The adapter is built once and kept. Each call re-points it at the current members list
        // and hands it to the grid so the cells redraw.
        if (memberAdapter == null) {
            memberAdapter = new MemberAdapter(getActivity());
        }
        memberAdapter.setMembers(members);
        membersGrid.setMembers(memberAdapter);
    }

    /**
     * Requests the members' attendance for the chosen period type and group. Without a period it
     * does nothing, so callers must set selectedItem first.
     */
    private void loadAttendanceInfo() {
        if (selectedItem == null) {
            return;
        }
        // ensureHandler runs before every request this class sends.
        ensureHandler();
        new AttendanceLogic(getActivity().getApplicationContext()).queryClassMembersByType(getCurrentUserId(),
                groupNumber, selectedItem.getType(), new WeakRefResponseListener(this));
    }

    /**
     * Once any member has been tapped, back opens the settings dialog and consumes the event
     * instead of leaving. hasSelection is only ever set to true in this class.
     */
    @Override
    public boolean onBackPressed() {
        if (hasSelection) {
            actionDialog = UIAction.createSettingsDialog(getActivity(), this);
            actionDialog.show();
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_class_attendance_view, container, false);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected boolean shouldAdjustNotch() {
        return false;
    }

    /**
     * Fills categories from the cache file so the sheet can label members at once, then asks the
     * server for a newer list. The cached ts, or 0 when there is no cache or no ts, is sent with
     * that request.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 获取考勤项列表
        long ts = 0;
        // The cache file name is built with the same category type "2" used in the request below,
        // so this cache matches that request.
        String name = CategoryRequestManager.buildFileName(getCurrentUserId(),
                null, null, "2", null, null, null, null);
        CategoryResp response = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                name, CategoryResp.class);
        if (response != null) {
            if (response.getTs() != null) {
                ts = response.getTs();
            }
            categories = response.getCategorys();
            fillCategoryMap();
        }
        // 获取考勤项列表
        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext()).
                getCategoryListDefault(getCurrentUserId(), ts, "2", new WeakRefResponseListener(this));
        // 获取节次信息
        selectedItem = UserPrefsCache.loadPeriodAttendance(getActivity(), getCurrentUserId(), groupNumber);
        if (selectedItem == null) {
            ensureHandler();
            new AttendanceLogic(getActivity().getApplicationContext())
                    .getPeriodInfos(getCurrentUserId(), groupNumber, new WeakRefResponseListener(this));
        } else {
            valueView.setText(StringUtils.nullToEmpty(selectedItem.getValue()));
            //获取列表
            loadAttendanceInfo();
        }
    }

    /**
     * Applies the result of a screen launched from onOptionSelected or onClick. Other request
     * codes go to the superclass, but only when the result is OK and carries data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are ignored, since views and resources
        // may be gone.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Result of the remark editor opened for a status "5" category. The member's type,
                // data, extension and category ids are set from currentCategory, so onItemClick
                // and onOptionSelected must have run first.
                case 12289: {
                    String text = data.getStringExtra("text");
                    final Long userId = currentMember.getUserId();
                    for (HealthRecord member : members) {
                        // Matching by user id when there is one, and otherwise by object identity,
                        // finds the tapped member even when its id was empty.
                        if (userId != null ? userId.equals(member.getUserId()) : member == currentMember) {
                            member.setType(getCategoryStatus(currentCategory));
                            member.setData(currentCategory.getName());
                            member.setExtension(text);
                            member.setCategoryIds(String.valueOf(currentCategory.getId()));
                            memberAdapter.setMembers(members);
                            membersGrid.setMembers(memberAdapter);
                            break;
                        }
                    }
                    break;
                }
                // Result of the symptom picker. The returned JSON list is turned into display text
                // and an id list for the tapped member.
                case 12290: {
                    if (currentCategory == null) {
                        return;
                    }
                    String text = data.getStringExtra("text");
                    List<CategoryResp.Category> categorys = Utility.parseArrayList(text, CategoryResp.Category.class);
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sbId = new StringBuilder();
                    String diagnosisCauseId = null;
                    String diagnosisCauseText = null;
                    String status = null;
                    String remark = null;
                    // Example: a category named "A" with symptoms "B" (status 3) and a status 5
                    // item with extension "x" gives "A：B、x". If the ids are 11 and 12, the id list
                    // is "11,12".
                    sb.append(currentCategory.getName());
                    if (categorys != null && !categorys.isEmpty()) {
                        sb.append("：");
                        for (CategoryResp.Category category : categorys) {
                            if ("2".equals(getCategoryStatus(category)) && StringUtils.isEqualString(messageType, "1004")) {
                                sb.append(getString(R.string.temperature_name_fmt, category.getName(), category.getExtension()));
                            } else if ("5".equals(getCategoryStatus(category))) {
                                sb.append(StringUtils.nullToEmpty(category.getExtension()));
                                remark = category.getExtension();
                            } else {
                                String name = StringUtils.nullToEmpty(category.getName());
                                sb.append(name);
                            }
                            sb.append("、");
                            sbId.append(String.valueOf(category.getId())).append(",");
                        }
                        // Each loop pass appends a separator, so the last "、" and "," are removed
                        // here. This runs only when the list had items.
                        sb.deleteCharAt(sb.length() - 1);
                        sbId.deleteCharAt(sbId.length() - 1);
                        // 带有病因
                        if (data.hasExtra("diagnosisCauseId")) {
                            diagnosisCauseId = data.getStringExtra("diagnosisCauseId");
                            diagnosisCauseText = data.getStringExtra("diagnosisCauseText");
                            status = data.getStringExtra("status");
                            if (!StringUtils.isEmpty(diagnosisCauseText)) {
                                sb.append(getString(R.string.leave_diagonse_fmt, StringUtils.nullToEmpty(diagnosisCauseText)));
                            }
                        }
                    }
                    if (symptomMap == null) {
                        symptomMap = new HashMap<>();
                    }
                    final Long userId = currentMember.getUserId();
                    // The raw picked list is stored under the id as text ("null" when the member
                    // has no id), so reopening the picker preselects these symptoms.
                    symptomMap.put(String.valueOf(userId), categorys);
                    for (HealthRecord member : members) {
                        if (userId != null ? userId.equals(member.getUserId()) : member == currentMember) {
                            member.setType(getCategoryStatus(currentCategory));
                            member.setData(sb.toString());
                            member.setCategoryIds(sbId.toString());
                            if (!StringUtils.isEmpty(diagnosisCauseId)) {
                                member.setDiagnosisCauseId(diagnosisCauseId);
                            }
                            // The diagnosis cause text is stored on the member only when the
                            // returned status is "7". The cause id is stored whenever it is
                            // non-empty.
                            if ("7".equals(status)) {
                                member.setDiagnosisCauseText(StringUtils.nullToEmpty(diagnosisCauseText));
                            }
                            if (!StringUtils.isEmpty(remark)) {
                                member.setRemark(remark);
                            }
                            memberAdapter.setMembers(members);
                            membersGrid.setMembers(memberAdapter);
                            break;
                        }
                    }
                    break;
                }
                // Result of the period chooser. An empty or unparsable result leaves the current
                // period unchanged.
                case 12292: {
                    String stringData = data.getStringExtra("text");
                    if (StringUtils.isEmpty(stringData)) {
                        return;
                    }
                    PeriodItem item = PeriodItem.parse(stringData);
                    if (item == null) {
                        return;
                    }
                    valueView.setText(StringUtils.nullToEmpty(item.getValue()));
                    selectedItem = item;
                    // The choice is saved per user and group before reloading, so the next visit
                    // starts with it.
                    UserPrefsCache.savePeriodAttendance(getActivity(), getCurrentUserId(), groupNumber, item);
                    loadAttendanceInfo();
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * The title back button follows the same rule as onBackPressed. The type row opens the period
     * chooser, and the confirm button returns the built message.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            if (hasSelection) {
                actionDialog = UIAction.createSettingsDialog(getActivity(), InClassAttendanceFragment.this);
                actionDialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.type_item) {
            Intent typeIntent = NormalActivity.newTypeIntent(getActivity(), groupNumber);
            typeIntent.putExtra("from_vc", fromVc);
            startActivityForResult(typeIntent, 12292);
        } else if (id == R.id.title_right_img_btn) {
            Message message = buildMessage();
            if (message == null) {
                return;
            }
            MessageWrapper wrapper = new MessageWrapper();
            wrapper.setMessage(message);
            // The message is wrapped and serialized. Only a non-empty JSON string is returned to
            // the caller as the "text" extra, and the fragment then finishes.
            String msgJsonStr = wrapper.toJsonString();
            if (!StringUtils.isEmpty(msgJsonStr)) {
                Intent sendMsgIntent = new Intent();
                sendMsgIntent.putExtra("text", msgJsonStr);
                setResultAndFinish(sendMsgIntent);
            }
        }
    }

    /**
     * Reads the group, title and message type from the arguments. Without arguments these stay
     * null and every request is sent with a null group number.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            args.getString("group_id");
            messageType = args.getString("message_type");
            fromVc = args.getBoolean("from_vc", false);
        }
    }

    /**
     * Clears members, categoryMap and temperatureMap and dismisses any open picker or dialog so
     * they do not outlive the view. The adapter shares the members list object, so it also sees an
     * empty list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (members != null) {
            members.clear();
        }
        if (categoryMap != null) {
            categoryMap.clear();
        }
        if (temperatureMap != null) {
            temperatureMap.clear();
        }

        if (optionPopup != null) {
            if (optionPopup.isShowing()) {
                optionPopup.dismiss();
            }
            optionPopup = null;
        }

        if (actionDialog != null) {
            if (actionDialog.isShowing()) {
                actionDialog.dismiss();
            }
            actionDialog = null;
        }
    }

    /**
     * Starts a category change for the tapped member. It offers every category that has a name
     * except the member's current one, and the choice arrives in onOptionSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Header rows are skipped only when the grid is a ListView. Other adapter views use the
        // position directly.
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        // The flag is set before the null and empty checks, so even a tap that shows no picker
        // makes back ask for confirmation.
        hasSelection = true;
        currentMember = (HealthRecord) parent.getItemAtPosition(position);
        if (currentMember == null) {
            return;
        }
        // Without categories there is nothing to offer, so the tap only records the member.
        if (categoryMap == null || categoryMap.isEmpty()) {
            return;
        }
        if (optionPopup != null) {
            optionPopup.clear();
        }
        String type = currentMember.getType();
        Iterator<Map.Entry<String, CategoryResp.Category>> i = categoryMap.entrySet().iterator();
        ArrayList<OptionPicker.OptionItem> options = new ArrayList<>();
        while (i.hasNext()) {
            Map.Entry<String, CategoryResp.Category> e = i.next();
            String code = e.getKey();
            // 当前类型不再列出，"5"（备注）除外
            if (!StringUtils.isSameCode(type, code) || "5".equals(code)) {
                CategoryResp.Category category = e.getValue();
                // A null category value aborts building the whole list rather than skipping that
                // entry.
                if (category == null) {
                    return;
                }
                String name = category.getName();
                if (StringUtils.isEmpty(name)) {
                    continue;
                }
                // Options follow categoryMap's insertion order, and each carries its Category as
                // its value for onOptionSelected.
                options.add(OptionPicker.createOption(optionPopup, 0, name, category));
            }
        }
        if (options.isEmpty()) {
            return;
        }
        // The picker is created once with this fragment as its listener and reused, with its old
        // options cleared on each tap.
        if (optionPopup == null) {
            optionPopup = new OptionPicker(getActivity());
            optionPopup.setOnOptionSelectedListener(this);
        }
        optionPopup.setTitle(currentMember.getName());
        optionPopup.setOptions(options);
        optionPopup.show();

    }

    /**
     * Applies the picked category to currentMember in one of three ways. Status "5" opens a remark
     * editor (12289). Status "2" for message types 1004, 1198 and 123701 opens the symptom picker
     * (12290). Any other case updates the member at once. The first two finish in onActivityResult
     * using currentCategory.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        CategoryResp.Category category = (CategoryResp.Category) item.getValue();
        if (category == null) {
            return;
        }
        currentCategory = category;
        if ("5".equals(getCategoryStatus(category))) {
            // The member's current extension pre-fills the editor so an existing remark can be
            // edited rather than retyped.
            String text = currentMember.getExtension();

            Intent remarkIntent = NormalActivity.createEditTextIntent(getActivity());
            EditSingleText.putTextExtras(remarkIntent, category.getName(), text, getString(R.string.attendance_remark_hint),
                    R.string.attendance_remark_toast, getString(R.string.attendance_remark_toast), 3, true, 32);
            remarkIntent.putExtra("from_vc", fromVc);
            startActivityForResult(remarkIntent, 12289);
        } else if ("2".equals(getCategoryStatus(category)) && (StringUtils.isEqualString(messageType, "1004") || StringUtils.isEqualString(messageType, "1198") || StringUtils.isEqualString(messageType, "123701"))) {
            // 病假
            List<CategoryResp.Category> diseases = null;
            // Earlier symptoms for this member become the picker's preselected ids. A status "2"
            // entry supplies the temperature and a status "5" entry the remark. Id-only entries
            // from parseSymptoms contribute ids alone.
            if (symptomMap != null && symptomMap.containsKey(String.valueOf(currentMember.getUserId()))) {
                diseases = symptomMap.get(String.valueOf(currentMember.getUserId()));
            }
            // The default temperature string is used unless a stored symptom overrides it.
            String temperature = getString(R.string.default_temperature);
            ArrayList<String> selectIds = null;
            String remark = "";
            if (diseases != null && !diseases.isEmpty()) {
                selectIds = new ArrayList<>();
                for (CategoryResp.Category c : diseases) {
                    if (c.getId() == null) {
                        continue;
                    }
                    selectIds.add(String.valueOf(c.getId()));
                    if ("2".equals(c.getStatus())) {
                        temperature = c.getExtension();
                    }
                    if ("5".equals(c.getStatus())) {
                        remark = c.getExtension();
                    }
                }
            }
            Intent diseaseIntent = SelectSymptom.createIntent(getActivity(), selectIds, groupNumber, getString(R.string.symptom_title));
            SelectSymptom.setAttendance(diseaseIntent, true);
            SelectSymptom.setData(diseaseIntent, temperature);
            SelectSymptom.setRemark(diseaseIntent, remark);
            SelectSymptom.setExtraLeave(diseaseIntent, true);
            diseaseIntent.putExtra("from_vc", fromVc);
            startActivityForResult(diseaseIntent, 12290);
        } else {
            final Long userId = currentMember.getUserId();
            for (HealthRecord member : members) {
                if (userId != null ? userId.equals(member.getUserId()) : member == currentMember) {
                    member.setType(getCategoryStatus(category));
                    String categoryName;
                    // For status "2" with message type 1004, the data becomes the text stored by
                    // putTemperature for this member when there is one, and otherwise the category
                    // name.
                    if ("2".equals(getCategoryStatus(category)) && StringUtils.isEqualString(messageType, "1004")) {
                        String id = member.getUserId() != null ? String.valueOf(member.getUserId()) : "";
                        if (temperatureMap != null && temperatureMap.containsKey(id)) {
                            categoryName = temperatureMap.get(id);
                        } else {
                            categoryName = category.getName();
                        }
                    } else {
                        categoryName = category.getName();
                    }
                    member.setData(categoryName);
                    // A direct pick drops any earlier remark or extension.
                    member.setExtension(null);

                    // Message type 1143 keeps the member's previous category ids. Other types get
                    // the picked category's id.
                    if (!"1143".equals(messageType)) {
                        member.setCategoryIds(String.valueOf(category.getId()));
                    }
                    memberAdapter.setMembers(members);
                    membersGrid.setMembers(memberAdapter);
                    break;
                }
            }
        }
    }

    /**
     * Locks the activity to landscape and hides the soft keyboard each time the fragment resumes,
     * including after returning from the remark editor.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 设置横屏
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        KeyboardUtils.hideSoftInput(getActivity().getWindow());
    }

    /**
     * Sets the title, subtitle and buttons and finds the views that the loaders and handlers use.
     * This must run before onActivityCreated, which writes to valueView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_attendance_title);
        String groupName = this.groupName;
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        rootView = view.findViewById(R.id.root_view);
        emptyView = view.findViewById(R.id.empty_view);
        membersGrid = (MemberGridExtGridView) view.findViewById(R.id.grid_view);
        membersGrid.setInScrollContainer(true);
        membersGrid.setOnItemClickListener(this);

        View typeItem = view.findViewById(R.id.type_item);
        UIAction.setBackgroundKeepPadding(typeItem, R.drawable.bg_pref_item_divider_none);
        typeItem.setOnClickListener(this);
        UIAction.setKeyTextRes(typeItem, R.string.work_time_type);
        UIAction.setValueHintRes(typeItem, R.string.hint_should);

        // valueView shows the chosen period's value inside the type row.
        valueView = (TextView) typeItem.findViewById(R.id.value);
    }

    /**
     * Grid adapter over the same HealthRecord list as the fragment. Each cell shows the name,
     * avatar and a flag icon chosen from the member's type.
     */
    private class MemberAdapter extends MemberGridAdapter {
        private LayoutInflater inflater;

        public MemberAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public View getView(View view, LayoutInflater inflater, ViewGroup parent, int position) {
            GridItemViews.GridItemHolder holder;
            // Cells are recycled through a GridItemHolder stored as the view tag, so the child
            // views are looked up only when a cell is first inflated.
            if (view == null) {
                // The adapter's own inflater is used, and the one passed in is ignored.
                view = this.inflater.inflate(R.layout.grid_item, parent, false);
                holder = new GridItemViews.GridItemHolder();
                view.setTag(holder);

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.iconMask = (ImageView) view.findViewById(R.id.icon_mask);
                holder.userFlag = (ImageView) view.findViewById(R.id.user_flag);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
            } else {
                holder = (GridItemViews.GridItemHolder) view.getTag();
            }

            HealthRecord member = getItem(position);

            holder.name.setText(StringUtils.nullToEmpty(member.getName()));
            holder.userFlag.setVisibility(View.VISIBLE);
            holder.userFlag.setImageResource(getStatusIcon(member.getType()));
            ImageLoaderUtils.displayAvatar(holder.icon, StringUtils.nullToEmpty(member.getAvatar()));
            return view;
        }

        private List<HealthRecord> members;

        /**
         * The adapter keeps the caller's list reference, so changes to it show on the next redraw.
         */
        public void setMembers(List<HealthRecord> members) {
            this.members = members;
        }

        @Override
        public int getCount() {
            // A null list yields no cells.
            return members != null ? members.size() : 0;
        }

        @Override
        public HealthRecord getItem(int position) {
            // No bounds check is done, so positions must stay below getCount.
            return members.get(position);
        }
    }

    /**
     * Dispatches server answers by request id: 1280 carries the category list, 2054 the group
     * members and 8450 the periods. Answers arriving after the fragment is detached are ignored.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1280: {
                CategoryResp data = (CategoryResp) response.getData();
                // Only a response with code 1 and a non-empty list replaces the categories.
                // Otherwise the cached ones stay.
                if (data == null || data.getCode() != 1) {
                    return;
                }
                ArrayList<CategoryResp.Category> categories = data.getCategorys();
                if (categories == null || categories.isEmpty()) {
                    return;
                }
                this.categories = categories;
                fillCategoryMap();
                if (categoryMap == null || categoryMap.isEmpty()) {
                    return;
                }
                // Members whose type matches a status get that category's name as their data. For
                // example, a type "3" member gets the name of the status "3" category, replacing
                // any symptom or temperature text shown before.
                if (members != null && !members.isEmpty()) {
                    for (HealthRecord member : members) {
                        String key = member.getType();
                        if (!categoryMap.containsKey(key)) {
                            continue;
                        }
                        member.setData(categoryMap.get(key).getName());
                    }
                    refreshMembers();
                }
                break;
            }
            case 2054: {
                GroupResp data = (GroupResp) response.getData();
                // A failed group load shows the empty view and the server's message instead of the
                // grid.
                if (data == null || data.getCode() != 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.GONE);
                    UIAction.showResponseMessage(InClassAttendanceFragment.this, getActivity(), response, 0);
                    return;
                }
                // 服务端回传
                if (!StringUtils.isEmpty(data.getExtension())) {
                    this.scheduleId = data.getExtension();
                }
                loadMembers(data);
                break;
            }
            case 8450: {
                AttendancePeriodResp resp = (AttendancePeriodResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<PeriodItem> items = resp.getDatas();
                if (items == null || items.isEmpty()) {
                    return;
                }
                // 默认取第一个。
                selectedItem = items.get(0);
                if (selectedItem == null) {
                    return;
                }
                // valueView is checked because this answer can arrive while no view exists.
                if (valueView != null) {
                    valueView.setText(StringUtils.nullToEmpty(selectedItem.getValue()));
                }
                loadAttendanceInfo();
                UserPrefsCache.savePeriodAttendance(getActivity(), getCurrentUserId(), groupNumber, selectedItem);
                break;
            }
            default: {
                super.onResponse(response);
            }
        }
    }
}
