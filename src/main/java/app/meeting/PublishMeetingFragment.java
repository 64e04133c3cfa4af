/*
 * Composes a meeting post for a group and publishes it: a title, attendees, start and end time, a
 * room and optional check-in settings. onClick opens either the shared date picker or a picker
 * screen with request codes 402 to 405. onConfirm and onActivityResult store each choice in
 * fields, and those fields drive both the row labels and hasContent. buildMessage validates the
 * fields and turns them into a Message: one AddressData for time and room, one PraiseInfo per
 * attendee, and, when scan sign-in is on, an ActivityData JSON extension. restoreMessage fills the
 * same fields back from a stored message, and onRequestResponse handles the category-list reply
 * and the publish reply.
 */
package app.meeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Location;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AddressData;
import cn.soldalix.groups.logic.transport.data.AddressRoomResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.AppDialog;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.NumberParser;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 发布会议界面
 *
 */
@FragmentName("PublishMeetingFragment")
public class PublishMeetingFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    private EditText titleEdit;
    private TextView startTimeView; // 会议开始时间View
    private TextView endTimeView; // 会议结束时间View
    private TextView addressView; // 会议地点View
    private TextView personView;
    private TextView memberView;
    private TextView settingView;
    private DateHourPicker datePicker;
    /**
     * Null means no room is chosen. Only the room picker result (402) or restoreMessage sets it,
     * and buildMessage rejects null when validating.
     */
    private AddressRoomResp.Room meetingAddress; // 会议地点

    /**
     * Comes from the settings screen (405) and is handed back to it on the next open; buildMessage
     * reads it only when scan sign-in is on.
     */
    private Location meetingLocation;

    /**
     * Set by onConfirm, by the continue button of showOverWeekDialog, or by restoreMessage. Each
     * setter also refreshes the matching row text.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Tells onConfirm which time the shared picker is editing; onClick sets it just before showing
     * the picker.
     */
    private boolean pickingStart;
    /**
     * Attendee records of a restored message. buildMessage removes each record it matches, so an
     * id is reused at most once.
     */
    private List<PraiseInfo> memberRecords;

    /**
     * Null after a cleared or failed member pick. Validation then fails with a please-select
     * toast.
     */
    private List<GroupRelationInfo> selectedMembers;
    /**
     * The row that sets this is hidden in onViewCreated, yet a non-null value still counts in
     * hasContent.
     */
    private List<GroupRelationInfo> selectedPersons;
    /**
     * Sent as allowNonuser. A settings result without this extra overwrites it with null, because
     * getStringExtra returns null for a missing key.
     */
    private String outsidePersonSign = "0";
    private String effectiveRange;

    /**
     * Stays null until the settings screen returns or a message is restored; buildMessage then
     * sends 0.5 in its place.
     */
    private Double checkInEarly;


    /**
     * Passed to the member pickers as their initial select-all state, and set back to true
     * whenever a pick is cleared.
     */
    private boolean selectAllPersons = true;
    private boolean selectAllMembers = true;
    /**
     * Gates the extension block and the category check in buildMessage. Change it through
     * setSignEnabled so the setting row label stays in step.
     */
    private boolean scanSign = false;

    /**
     * The intent hosts this fragment in NormalActivity with the group extras. message_id is added
     * only when non-empty, so an empty id leaves the extra absent rather than blank.
     */
    public static Intent newIntent(Context context, String groupNumber, String groupId, String groupName, String category, String topicMessageId) {
        Intent intent = NormalActivity.createIntent(context, PublishMeetingFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", category);
        if (StringUtils.isNotEmpty(topicMessageId)) {
            intent.putExtra("message_id", topicMessageId);
        }

        return intent;
    }

    /**
     * Asks for confirmation when the chosen end is more than seven days after the start. Cancel
     * does nothing, so the picker stays open for another choice. Continue closes the picker and
     * applies the date.
     */
    private void showOverWeekDialog(final Date date) {
        final AppDialog messageDialog = UIAction.createCommonDialog(getActivity());
        messageDialog.setMaxProgress(R.string.meeting_start_end_pass_week);
        messageDialog.setMessageGravity(Gravity.CENTER);
        messageDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.meeting_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        messageDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.meeting_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                datePicker.dismiss();
                endTime = date;
                endTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endTime.getTime()));
            }
        });
        messageDialog.show();
    }

    @Override
    protected int getHintRes() {
        return R.string.meeting_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_meeting;
    }

    @Override
    protected int getTitleRes() {
        return R.string.meeting_new_title;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.meeting_content_empty_toast;
    }

    @Override
    protected int getMaxImageCount() {
        return 8;
    }

    /**
     * True as soon as any one field differs from its initial state; otherwise the answer comes
     * from the base class.
     */
    @Override
    protected boolean hasContent() {
        return !StringUtils.isEmpty(titleEdit.getText().toString()) ||
                startTime != null ||
                endTime != null ||
                meetingAddress != null ||
                selectedPersons != null ||
                super.hasContent();
    }

    @Override
    protected int getDraftMode() {
        return 2;
    }

    /**
     * With validate true, the checks run in order and the first failure shows its toast and
     * returns null. With validate false every check is skipped, so the code below must tolerate
     * null times, room and members.
     */
    @Override
    protected Message buildMessage(boolean validate) {
        String title = titleEdit.getText().toString();
        if (validate && StringUtils.isEmpty(title)) {
            showShortToast(R.string.meeting_name_empty_toast);
            return null;
        }

        if (validate && (selectedMembers == null || selectedMembers.isEmpty())) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.meeting_member));
            return null;
        }

        if (validate && startTime == null) {
            showShortToast(R.string.meeting_start_time_toast);
            return null;
        }

        if (validate && endTime == null) {
            showShortToast(R.string.meeting_end_time_toast);
            return null;
        }

        // startTime and endTime are non-null here because of the two checks above. An end equal to
        // the start is rejected too, for example 10:00 to 10:00.
        if (validate && (startTime.equals(endTime) || endTime.before(startTime))) {
            showShortToast(R.string.meeting_end_before_start_toast);
            return null;
        }

        if (validate && meetingAddress == null) {
            showShortToast(R.string.meeting_address_empty_toast);
            return null;
        }
        // With scan sign-in on, at least one meeting item is required.
        if (validate && scanSign && Utility.isEmpty(categories)) {
            showShortToast(R.string.meeting_message_empty_toast);
            return null;
        }

        // The base class builds the shared content. A null result means it refused, and that
        // refusal wins.
        Message message = super.buildMessage(validate);
        if (message == null) {
            return null;
        }
        // A single AddressData carries both times as GMT strings plus the room name and id. Fields
        // stay unset when their source is null.
        AddressData addressData = new AddressData();
        if (startTime != null) {
            addressData.setStartTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
        }

        if (endTime != null) {
            addressData.setEndTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));

        }

        if (meetingAddress != null) {
            addressData.setAddress(meetingAddress.getName());
            addressData.setAddressId(meetingAddress.getId());
        }

        // Each selected member becomes an enroll record with status 1. If a restored record has
        // the same userId, its id is copied and that record is removed. Example: records [A#7,
        // B#9] with selection [B, C] gives B id 9, C no id, and A#7 left over.
        List<PraiseInfo> praiseInfos = new ArrayList<PraiseInfo>();
        // 设置会议参加人
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            for (GroupRelationInfo member : selectedMembers) {
                PraiseInfo praiseInfo = new PraiseInfo();
                praiseInfos.add(praiseInfo);
                if (Utility.isNotEmpty(memberRecords)) {
                    Iterator<PraiseInfo> praiseInfoIterator = memberRecords.iterator();
                    while (praiseInfoIterator.hasNext()) {
                        PraiseInfo temp = praiseInfoIterator.next();
                        if (temp.getUserId().equals(member.getUserId())) {
                            praiseInfo.setId(temp.getId());
                            praiseInfoIterator.remove();
                            break;
                        }
                    }

                }

                praiseInfo.setType("enroll");
                praiseInfo.setStatus("1");
                praiseInfo.setUserId(member.getUserId());
                praiseInfo.setName(member.getName());
                praiseInfo.setAvatar(member.getAvatar());
                praiseInfo.setRole(member.getRole());
            }
        }

        // Only name and extension are copied into fresh Category objects, so no other field of the
        // stored items is sent.
        if (scanSign && Utility.isNotEmpty(categories)) {
            List<CategoryResp.Category> ets = new ArrayList<CategoryResp.Category>(categories.size());
            for (CategoryResp.Category category : categories) {
                CategoryResp.Category ct = new CategoryResp.Category();
                ct.setName(category.getName());
                ct.setExtension(category.getExtension());
                ets.add(ct);
            }
            ActivityData data = new ActivityData();
            data.meetingItem = ets;
            if (StringUtils.isNotEmpty(effectiveRange)) {
                data.effectiveRange = effectiveRange;
            }
            data.allowNonuser = outsidePersonSign;
            // A null check-in-early value falls back to 0.5.
            data.openSignTime = NullSafe.doubleOrDefault(checkInEarly, 0.5);
            if (meetingLocation != null) {
                data.mapLocation = new ActivityData.MapLocation();
                // GeoPoint takes longitude first, then latitude.
                data.mapLocation.point = new ActivityData.GeoPoint(meetingLocation.getLongitude(), meetingLocation.getLatitude());
                data.mapLocation.address = meetingLocation.getAddress();
                data.mapLocation.title = meetingLocation.getName();
            }
            // The extension is replaced only in this branch. Otherwise it stays whatever the base
            // buildMessage set.
            message.setExtension(data.toJson());
        }

        message.setPraiseInfos(praiseInfos);

        List<AddressData> addressDatas = new ArrayList<AddressData>();
        addressDatas.add(addressData);
        message.setAddressDates(addressDatas);
        message.setTitle(title);
        // Enrollment is always switched on for meetings.
        message.setEnrollFlag(String.valueOf(Constants.ToggleFlag.ENABLED));
        message.setGroupNumber(getGroupNumber());
        Utility.fillSenderInfo(message);
        fillMessageInfo(message);
        // The scan-sign flag is set only when enabled and is otherwise left untouched.
        if (scanSign) {
            message.setScanSign(String.valueOf(Constants.ToggleFlag.ENABLED));
        }

        message.version = "1";
        return message;
    }

    /**
     * Binds every row and keeps its value TextView for later updates. The final
     * setSignEnabled(false) needs settingView, so it must stay after bindRequiredValueItem.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.input_line), R.drawable.bg_input_line_divider);
        titleEdit = (EditText) view.findViewById(R.id.meeting_title);
        titleEdit.setHint(R.string.meeting_name);
        addSignatureItem((LinearLayout) view.findViewById(R.id.content), 1);

        View v = view.findViewById(R.id.member_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.meeting_member);
        memberView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);

        v = view.findViewById(R.id.start_time_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.meeting_start_time);
        startTimeView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);

        v = view.findViewById(R.id.end_time_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.meeting_end_time);
        endTimeView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);

        v = view.findViewById(R.id.address_time_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.meeting_address);
        addressView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);

        v = view.findViewById(R.id.person_item);
        v.setOnClickListener(this);
        // The row keeps its click listener and default all-members label even though it is hidden.
        v.setVisibility(View.GONE);
        UIAction.setKeyTextRes(v, R.string.meeting_person_title);
        personView = (TextView) v.findViewById(R.id.value);
        personView.setText(R.string.publish_notice_members_all);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Hours are enabled so the picked Date carries an hour as well as a day.
        datePicker.setHourEnabled(true);

        // 设置项
        settingView = UIAction.bindRequiredValueItem(view, R.id.meeting_setting, R.string.meeting_setting, this, false);
        //关闭
        setSignEnabled(false);
    }

    /**
     * Always replaces categories with a new list. On code 1 the server list is kept in
     * savedCategories, with null turned into an empty list, and copied in. On any other code or a
     * null body, categories ends up empty and savedCategories is unchanged.
     */
    public void setCategories(CategoryResp body) {
        categories = new ArrayList<CategoryResp.Category>();
        if (body != null && body.getCode() == 1) {
            savedCategories = body.getCategories();
            if (Utility.isEmpty(savedCategories)) {
                savedCategories = new ArrayList<CategoryResp.Category>();
            }
            categories.addAll(savedCategories);
        }

    }

    /**
     * A null picker date is ignored. A start must not fall after an existing end, and must not be
     * in the past. An end needs a start and must not be before it. Equal start and end pass here
     * but fail later in buildMessage. If getDayDiff between the GMT strings is over 7 (say 8), the
     * over-week dialog decides; at 7 the end is applied directly.
     */
    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        if (pickingStart) {
            if (endTime != null && endTime.before(date)) {
                showShortToast(R.string.meeting_start_before_end_toast);
                return;
            }
            if (date.before(new Date())) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }
            datePicker.dismiss();
            startTime = date;
            startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
        } else {
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            if (date.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            if (TimeFormatUtil.getDayDiff(getActivity(), TimeFormatUtil.formatGmtDateTime(getActivity(), startTime), TimeFormatUtil.formatGmtDateTime(getActivity(), date)) > 7) {
                showOverWeekDialog(date);
            } else {
                datePicker.dismiss();
                endTime = date;
                endTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endTime.getTime()));
            }
        }

    }
    /**
     * Hides the picker while the keyboard is up so the two do not overlap.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        datePicker.hide();
    }

    /**
     * Needs a non-null praise list, because its size is read without a check. Every restored
     * record is turned back into a selected member.
     */
    @Override
    protected void restoreMessage(@NonNull Message message) {
        String title = message.getTitle();
        titleEdit.setText(StringUtils.nullToEmpty(title));

        String text = message.getContent();
        textEditor.setText(StringUtils.nullToEmpty(text));

        memberRecords = message.getPraiseInfos();
        selectedMembers = new ArrayList<GroupRelationInfo>(memberRecords.size());
        for (PraiseInfo praiseInfo : memberRecords) {
            GroupRelationInfo groupRelationInfo = GroupRelationInfo.fromRecord(praiseInfo);
            selectedMembers.add(groupRelationInfo);
        }
        memberView.setText(getString(R.string.publish_notice_members_fmt, selectedMembers.size()));

        // Room and times come from the first local recipient record for this message id. The times
        // are parsed from GMT strings, with null treated as empty.
        ArrayList<ContentQueries.RecipientRecord> addr = ContentQueries.RecipientRecord.listByMessage(getActivity(), getCurrentUserId(), getMessageId());
        if (Utility.isNotEmpty(addr)) {
            ContentQueries.RecipientRecord addrRecord = addr.get(0);
            meetingAddress = new AddressRoomResp.Room();
            meetingAddress.setName(addrRecord.getAddress());
            meetingAddress.setId(NumberParser.parseLong(addrRecord.getAddressId()));
            addressView.setText(meetingAddress.getName());

            startTime = TimeFormatUtil.parseGmtTime(null, StringUtils.nullToEmpty(addrRecord.getStartTime()));
            startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
            endTime = TimeFormatUtil.parseGmtTime(null, StringUtils.nullToEmpty(addrRecord.getEndTime()));
            endTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endTime.getTime()));
        }

        // The scan-sign flag is only "1" for on; any other value, including null, means off.
        scanSign = "1".equals(message.getScanSign());
        String content = message.getExtension();
        if (StringUtils.isNotEmpty(content)) {
            ActivityData data = ActivityData.parse(content);
            if (data != null) {
                // The stored items, range, non-user flag and check-in time replace the current
                // values only when the extension parses.
                categories = data.meetingItem;
                effectiveRange = data.effectiveRange;
                outsidePersonSign = data.allowNonuser;
                checkInEarly = data.openSignTime;
            }
        }
    }



    /**
     * categories holds the meeting items in use. savedCategories keeps the last list the server
     * returned in setCategories.
     */
    private List<CategoryResp.Category> categories;
    private List<CategoryResp.Category> savedCategories;

    /**
     * Replies that arrive after the fragment is detached are dropped, so none of the code below
     * touches views without a host.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1280: // 分类
                setCategories((CategoryResp) response.getData());
                break;
            case 1026: { // 发布
                dismissProgress();
                BaseResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // On success the screen finishes with an empty result intent. On failure it
                    // shows the server message and stays open.
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    lastSendTime = System.currentTimeMillis();
                }
                break;
            }
            default:
                super.onRequestResponse(response);
                break;

        }

    }

    /**
     * In edit mode nothing is loaded here. Otherwise the cached meeting items from user prefs are
     * used, and a category request is made only when that cache yields none.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isEditMode()) {
            return;
        }
        String recentCategories = UserPrefsCache.loadMeetingMessageDatas(getActivity(), getCurrentUserId());
        if (StringUtils.isNotEmpty(recentCategories)) {
            List<CategoryResp.Category> tt = Utility.parseArrayList(recentCategories, CategoryResp.Category.class);
            categories = new ArrayList<CategoryResp.Category>();
            categories.addAll(tt);
        }

        if (Utility.isEmpty(categories)) {
            showProgress();
            new CategoryRequestManager(getActivity()).getCategoryListByTs(getCurrentUserId(), 0L, "193",
                    true, new WeakRefResponseListener(this));
        }
    }

    /**
     * Only RESULT_OK results for 402 to 405 are handled here. Any other code, or any other result
     * code, goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 402:   // 地点
                    // An OK result without data clears the room.
                    if (data == null) {
                        addressView.setText("");
                        meetingAddress = null;
                    } else {
                        String jsonString = data.getStringExtra("text");
                        if (!StringUtils.isEmpty(jsonString)) {
                            // Parsing replaces the room only for a non-empty string, so an empty
                            // string keeps the previous room unless it was null.
                            meetingAddress = AddressRoomResp.Room.parseJson(jsonString);
                        }
                        if (meetingAddress == null) {
                            addressView.setText("");
                        } else {
                            addressView.setText(meetingAddress.getName());
                        }
                    }
                    break;
                case 403: { // 相关人员
                    // Missing data or empty text clears the people and returns to select-all.
                    if (data == null) {
                        selectedPersons = null;
                        personView.setText("");
                        selectAllPersons = true;
                        return;
                    }
                    String jsonString = data.getStringExtra("text");
                    if (StringUtils.isEmpty(jsonString)) {
                        selectedPersons = null;
                        personView.setText("");
                        selectAllPersons = true;
                        return;
                    }
                    selectAllPersons = data.getBooleanExtra("select_all", false);
                    Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                    }.getType();
                    try {
                        // A JSON parse failure is logged and treated as no selection.
                        ArrayList<GroupRelationInfo> list = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(
                                jsonString, type);
                        selectedPersons = list;
                    } catch (Exception e) {
                        FileLogger.error("PublishMeetingFragment", "at fromJson error", e);
                        selectedPersons = null;
                    }

                    if (selectedPersons == null || selectedPersons.isEmpty()) {
                        personView.setText("");
                        return;
                    }

                    // After the empty check above, only selectAllPersons can choose the all label
                    // here.
                    if (selectAllPersons || selectedPersons == null || selectedPersons.isEmpty()) {
                        personView.setText(R.string.publish_notice_members_all);
                        selectAllPersons = true;
                    } else {
                        personView.setText(getString(R.string.publish_notice_members_fmt, selectedPersons.size()));
                    }
                    break;
                }
                case 404: { // 参会人员
                    // A cleared pick shows the all label but leaves selectedMembers null, which
                    // buildMessage then rejects.
                    if (data == null) {
                        selectedMembers = null;
                        memberView.setText(R.string.publish_notice_members_all);
                        selectAllMembers = true;
                        return;
                    }
                    String jsonString = data.getStringExtra("text");
                    if (StringUtils.isEmpty(jsonString)) {
                        selectedMembers = null;
                        memberView.setText(R.string.publish_notice_members_all);
                        selectAllMembers = true;
                        return;
                    }
                    selectAllMembers = data.getBooleanExtra("select_all", false);
                    Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                    }.getType();
                    try {
                        ArrayList<GroupRelationInfo> list = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(
                                jsonString, type);
                        selectedMembers = list;
                    } catch (Exception e) {
                        FileLogger.error("PublishMeetingFragment", "at fromJson error", e);
                        selectedMembers = null;
                    }

                    // With select_all true the all label shows even though the full returned list
                    // is kept. Example: 12 members with select_all true show all, not 12.
                    if (selectAllMembers || selectedMembers == null || selectedMembers.isEmpty()) {
                        memberView.setText(R.string.publish_notice_members_all);
                        selectAllMembers = true;
                    } else {
                        memberView.setText(getString(R.string.publish_notice_members_fmt, selectedMembers.size()));
                    }
                    break;
                }
                case 405: { // 会议设置
                    // Items are replaced only for a non-empty json extra, and unparsable JSON
                    // gives an empty list. The other extras overwrite their fields on every OK
                    // result.
                    if (data != null) {
                        String jsonString = data.getStringExtra("json");
                        if (StringUtils.isNotEmpty(jsonString)) {
                            categories = Utility.parseArrayList(jsonString, CategoryResp.Category.class);
                            if (categories == null) {
                                categories = new ArrayList<CategoryResp.Category>();
                            }

                        }
                        meetingLocation = data.getParcelableExtra("DATA_METTING_LOCATION");
                        effectiveRange = data.getStringExtra("DATA_EFFECTIVE_RANGE");
                        outsidePersonSign = data.getStringExtra("DATA_SUPPORT_OUTSIDE_PERSON_SIGN");
                        // This local shadows the field; setSignEnabled applies it together with
                        // the label.
                        boolean scanSign = data.getBooleanExtra("DATA_SCAN_SIGN", false);
                        // A missing check_in_early extra gives 0.5.
                        checkInEarly = data.getDoubleExtra("check_in_early", 0.5);
                        setSignEnabled(scanSign);
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the picker is cancelled; the null check covers a cancel before onViewCreated has
     * bound the picker.
     */
    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    /**
     * The time, room, person and member rows do nothing in edit mode, but the settings row still
     * opens. Any other id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        Date d;
        Intent intent;
        int id = v.getId();
        int requestCode;
        if (id == R.id.start_time_item) {
            if (isEditMode()) {
                return;
            }
            pickingStart = true;
            // The start picker opens at the current start, or at now when none is set.
            d = startTime;
            if (d == null) {
                d = new Date();
            }
            datePicker.setTitleText(getString(R.string.meeting_start_time));
            datePicker.setDate(d);

            datePicker.show();
        } else if (id == R.id.end_time_item) {
            if (isEditMode()) {
                return;
            }
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }

            pickingStart = false;
            // The end picker opens at the current end, or at the start when no end is set.
            d = endTime;
            if (d == null) {
                d = startTime;
            }
            datePicker.setTitleText(getString(R.string.meeting_end_time));
            datePicker.setDate(d);
            datePicker.show();

        } else if (id == R.id.address_time_item) {
            if (isEditMode()) {
                return;
            }
            // A room can be picked only after both times are valid. The times are passed to the
            // room picker as GMT strings.
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            if (endTime == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return;
            }
            if (endTime.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }

            intent = NormalActivity.createSelectAddressIntent(getActivity(), getGroupNumber(), TimeFormatUtil.formatGmtDateTime(getActivity(), startTime), TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));
            startActivityForResult(intent, requestCode = 402);
        } else if (id == R.id.person_item) {
            if (isEditMode()) {
                return;
            }
            // Preselected user ids, with duplicates dropped. Null means nothing is preselected.
            ArrayList<String> p = null;
            if (selectedPersons != null && !selectedPersons.isEmpty()) {
                p = new ArrayList<String>();
                for (GroupRelationInfo s : selectedPersons) {
                    String userId = s.getUserId();
                    if (!p.contains(userId)) {
                        p.add(userId);
                    }
                }
            }
            intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), true, p, null);
            GroupMembers.putSelectAll(intent, selectAllPersons);
            startActivityForResult(intent, requestCode = 403);
        } else if (id == R.id.member_item) {
            if (isEditMode()) {
                return;
            }
            ArrayList<String> p = null;
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                p = new ArrayList<String>();
                for (GroupRelationInfo s : selectedMembers) {
                    String userId = s.getUserId();
                    if (!p.contains(userId)) {
                        p.add(userId);
                    }
                }
            }
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, p, null);
            GroupMembers.putSelectType(intent, 6);
            GroupMembers.putSelectAll(intent, selectAllMembers);
            GroupMembers.putTitle(intent, getString(R.string.meeting_member));

            startActivityForResult(intent, requestCode = 404);
        } else if (id == R.id.meeting_setting) {
            intent = SelectMeetingMessageFragment.createIntent(getActivity());
            // Current items are passed only in edit mode. In new mode the settings screen gets no
            // json extra.
            if (isEditMode()) {
                intent.putExtra("json", GsonUtil.getGson().toJson(categories));
            }
            intent.putExtra("DATA_METTING_LOCATION", (Parcelable) meetingLocation);
            intent.putExtra("DATA_EFFECTIVE_RANGE", effectiveRange);
            intent.putExtra("DATA_SCAN_SIGN", scanSign);
            intent.putExtra("DATA_SUPPORT_OUTSIDE_PERSON_SIGN", outsidePersonSign);
            intent.putExtra("check_in_early", checkInEarly);
            startActivityForResult(intent, requestCode = 405);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Updates the flag and the setting row label together.
     */
    public void setSignEnabled(boolean enabled) {
        scanSign = enabled;
        settingView.setText(scanSign ? R.string.start_up : R.string.publish_homework_send_time_disabled);
    }
}
