/*
 * Collects a leave request (leave person, start and end time, leave category with health details,
 * approver and cc members) and turns it into a message to publish. Two time modes share one
 * picker: with simpleTimeMode the user picks dates with hours; otherwise the user picks class-hour
 * slots from schedule data read from cache and refreshed from the server. onActivityCreated
 * derives viewMode, simpleTimeMode, approvalRequired and timeTypeCode from local content queries
 * and then loads members. Picker screens return through onActivityResult and server replies
 * through onRequestResponse, and both fill the shared fields that buildMessage later reads. On
 * send, buildMessage validates with restoreDraft, attaches times and a one-row JSON health table,
 * and returns a plain Message, the leaveMessage field or a fresh LeaveMessageData, depending on
 * group type and time mode.
 */
package app.leave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.approval.AbsSelectApprovalPerFragment;
import cn.soldalix.architecture.approval.SelectTeacherLeaveApprovalFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.LeaveApproverResp;
import cn.soldalix.groups.logic.transport.data.LeaveMessageData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.TeacherLeaveData;
import cn.soldalix.groups.logic.transport.data.TimeData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.PublishApprovalFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NumberParser;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 老师请假
 */
@FragmentName("PublishTeacherLeaveFragment")
public class PublishTeacherLeaveFragment extends PublishApprovalFragment implements PickerBase.PickerEventListener {

    // 开始时间
    private TextView startTimeView;
    // 结束时间
    private TextView endTimeView;
    // 当前时间是否是小时
    private boolean simpleTimeMode = true;
    // 时间选择器
    private DateHourPicker timePicker;
    // 开始时间
    private Date startDate2;
    // 结束时间
    private Date endDate;
    // 课时
    private TimeData.TimeSlot startSlot;
    // 课时
    private TimeData.TimeSlot endSlot;
    // 标志当前点击的是开始时间还是结束时间(true - 开始时间)
    private boolean pickingStart;
    // 课时信息
    private TimeData scheduleResp;
    // 选中的课时信息
    private TimeData.TimeSlot startSelectData;
    // 选中的课时信息
    private TimeData.TimeSlot endSelectData;
    // 发送的消息
    private LeaveMessageData leaveMessage;
    // 正在加载
    private MessageDialog loadingDialog;
    // 查询时间类型所用的组
    private String timeTypeCode;
    // 请假类型数据
    private List<CategoryResp.Category> categories;
    // 选中的人
    private GroupRelationInfo selectedPerson;
    // 请假人
    private TextView personView2;
    // 1:教师或者保健医，2:家长
    private Integer viewMode = 1;

    // 审批人
    private GroupRelationInfo approvalPerson;
    // 审批人与抄送人
    private List<GroupRelationInfo> selectedMembers;
    // 选中的审批人
    private List<GroupRelationInfo> toMembers2;
    // 抄送人
    private List<GroupRelationInfo> ccMembers2;
    // 选择审批人所用的参数
    private ParameterEntity paramEntity;
    // 是否需要请假审批
    private boolean approvalRequired;
    // 健康数据信息
    private HealthRecord healthInfo;

    /**
     * Appends a "start" entry and then an "end" entry, each holding its date as a GMT string from
     * formatGmtDateTime. A null date is skipped, so the caller's list grows by zero, one or two
     * entries.
     */
    private void addMsgTimes(List<MsgTime> times) {
        if (startDate2 != null) {
            MsgTime startTime = new MsgTime();
            startTime.setType("start");
            startTime.setSetTime((TimeFormatUtil.formatGmtDateTime(getActivity(), startDate2)));
            times.add(startTime);
        }
        if (endDate != null) {
            MsgTime endTime = new MsgTime();
            endTime.setType("end");
            endTime.setSetTime((TimeFormatUtil.formatGmtDateTime(getActivity(), endDate)));
            times.add(endTime);
        }
    }

    /**
     * 设置请假标志
     */
    private void setLeaveTypeFlag(Message msg) {
        // 老师请假(2)、校级请假（3）
        String flag;
        // isTypeTwo is tested before isSchoolLeave, so flag "2" wins if both checks hold. When
        // neither holds, null is passed to setLeaveFlag.
        if (CommCheck.isTypeTwo(groupType)) {
            flag = "2";
        } else if (CommCheck.isSchoolLeave(groupType)) {
            flag = "3";
        } else {
            flag = null;
        }
        msg.setLeaveFlag(flag);
    }

    /**
     * Only runs when viewMode is not 2 and the group is not school leave. It splits the relation
     * list by type: entries whose type is "to" become approvers and every other type becomes cc.
     * For example, types to, cc, to give 2 approvers and 1 cc. A null or empty list leaves both
     * lists empty and both labels show a count of 0.
     */
    private void updateMembers(List<GroupRelationInfo> members) {
        if (viewMode.intValue() != 2 && !CommCheck.isSchoolLeave(groupType)) {
            // The unsplit list is kept so the category result handler can rebuild both lists from
            // it later.
            selectedMembers = members;
            toMembers2 = new LinkedList<>();
            ccMembers2 = new LinkedList<>();
            if (Utility.isNotEmpty(members)) {
                for (GroupRelationInfo info : members) {
                    if (info.getType().equals("to")) {
                        toMembers2.add(info);
                    } else {
                        ccMembers2.add(info);
                    }
                }
            }
            // toMembers now refers to the same list object as toMembers2, so clearing one (as the
            // cc click does) also empties the other.
            toMembers = toMembers2;
            toMembersView.setText(getString(R.string.publish_notice_members_fmt, toMembers2.size()));
            ccMembersView.setText(getString(R.string.publish_notice_members_fmt, ccMembers2.size()));
        }
    }

    @Override
    protected Message buildMessage(boolean showToast) {
        // The parent builds the base message first. A null from it ends the build without
        // validating the leave fields.
        Message msg = super.buildMessage(showToast);
        if (msg != null) {
            // restoreDraft returns true when validation fails, after showing its own toast, so
            // null tells the sender to stop. Groups that are neither type two nor school leave
            // always stop here.
            if (restoreDraft()) {
                return null;
            }
            List<MsgTime> times = new ArrayList<>();
            addMsgTimes(times);
            msg.setTimes(times);

            Message.Table table = new Message.Table();

            List<String> data = new ArrayList<>(1);
            // The trimmed editor text becomes the health record remark. The record is then
            // serialized with Gson as the table's only data row.
            healthInfo.setRemark(textEditor.getText().toString().trim());
            if (CommCheck.isTypeTwo(groupType)) {
                healthInfo.setDiagnosisCauseText(categoryName);
            }
            data.add(GsonUtil.getGson().toJson(healthInfo));
            table.setData(data);

            msg.setTable(table);
            hideKeyboard();

            // This is only reached for type two or school leave, because restoreDraft rejects
            // every other group type. Type two first adds executors to msg and then may swap msg
            // for leaveMessage.
            if (CommCheck.isTypeTwo(groupType)) {
                addExecutors(msg);
                // fillLeaveMessage returns true only in class-hour mode, and in that case the
                // leaveMessage field, not msg, is sent.
                if (fillLeaveMessage(msg, times, table)) {
                    return leaveMessage;
                }
            } else if (CommCheck.isSchoolLeave(groupType)) {
                // School leave returns a separate LeaveMessageData. From msg it takes only the
                // type and the privacy flag.
                return buildLeaveMessage(msg, table);
            }
            // Reached only for type two in simple hour mode, because every other case has already
            // returned.
            setLeaveTypeFlag(msg);
            return msg;
        }
        return null;
    }

    @Nullable
    private LeaveMessageData buildLeaveMessage(Message msg, Message.Table table) {
        LeaveMessageData leaveMsg = new LeaveMessageData();
        leaveMsg.setTable(table);

        List<MsgTime> times = new ArrayList<>();
        addMsgTimes(times);
        leaveMsg.setTimes(times);

        // Uses startSlot and endSlot, which only confirmPickedTime sets; fillLeaveMessage uses
        // startSelectData and endSelectData instead. A slot with id 3 is sent with number "3" and
        // its name.
        List<LeaveMessageData.LeaveTime> leaveTimes = new ArrayList<>();
        // 开始时间
        if (startSlot != null) {
            LeaveMessageData.LeaveTime leaveTime = new LeaveMessageData.LeaveTime();
            leaveTime.setName(startSlot.getName());
            leaveTime.setNumber(String.valueOf(startSlot.getId()));
            leaveTime.setType("start");
            leaveTimes.add(leaveTime);
        }
        // 结束时间
        if (endSlot != null) {
            LeaveMessageData.LeaveTime leaveTime = new LeaveMessageData.LeaveTime();
            leaveTime.setName(endSlot.getName());
            leaveTime.setNumber(String.valueOf(endSlot.getId()));
            leaveTime.setType("end");
            leaveTimes.add(leaveTime);
        }
        leaveMsg.setLeaveTimes(leaveTimes);

        // With no approver chosen, toUsers is left unset on the payload.
        if (approvalPerson != null) {
            // 审核人
            LinkedList<PraiseInfo> toUsers = new LinkedList<>();
            PraiseInfo to = new PraiseInfo();
            to.setUserId(approvalPerson.getUserId());
            to.setName(approvalPerson.getName());
            to.setAvatar(approvalPerson.getAvatar());
            to.setType("to");
            to.setExtension(approvalPerson.getExtension());
            toUsers.add(to);
            leaveMsg.setToUsers(toUsers);
        }

        // 老师请假(2)、校级请假（3）
        setLeaveTypeFlag(leaveMsg);
        // 设置消息类型
        leaveMsg.setType(msg.getType());
        // Privacy is copied only when non-empty, so an empty value on msg does not overwrite the
        // payload's own.
        if (!StringUtil.isEmpty(msg.getIsPrivate())) {
            leaveMsg.setIsPrivate(msg.getIsPrivate());
        }
        return leaveMsg;
    }

    /**
     * Returns false and leaves leaveMessage untouched in simple hour mode. In class-hour mode it
     * replaces leaveMessage on every call with a copy of msg's main fields plus the table, times
     * and the selected class-hour slots.
     */
    private boolean fillLeaveMessage(Message msg, List<MsgTime> times, Message.Table table) {
        if (!simpleTimeMode) {
            leaveMessage = new LeaveMessageData();
            leaveMessage.setTable(table);

            // Message 部分
            leaveMessage.setCategoryId(msg.getCategoryId());
            leaveMessage.setContent(msg.getContent());
            leaveMessage.setExtensionType(msg.getExtensionType());
            leaveMessage.setTitle(msg.getTitle());
            leaveMessage.setType(msg.getType());
            // As in buildLeaveMessage, an empty privacy value is not copied.
            if (!StringUtil.isEmpty(msg.getIsPrivate())) {
                leaveMessage.setIsPrivate(msg.getIsPrivate());
            }

            // 媒体资源
            if (msg.getMedias() != null) {
                leaveMessage.setMedias(msg.getMedias());
            }

            // 消息要发送的人
            if (msg.getNotify() != null) {
                leaveMessage.setNotify(msg.getNotify());
            }

            // 批注
            if (msg.getTagging() != null) {
                leaveMessage.setTagging(msg.getTagging());
            }

            // 提醒的人
            if (msg.getToUsers() != null) {
                leaveMessage.setToUsers(msg.getToUsers());
            }
            // The same times list already set on msg is reused, so both objects hold one shared
            // list.
            leaveMessage.setTimes(times);

            List<LeaveMessageData.LeaveTime> leaveTimes = new ArrayList<>();
            // 开始时间
            if (startSelectData != null) {
                LeaveMessageData.LeaveTime leaveTime = new LeaveMessageData.LeaveTime();
                leaveTime.setName(startSelectData.getName());
                leaveTime.setNumber(String.valueOf(startSelectData.getId()));
                leaveTime.setType("start");
                leaveTimes.add(leaveTime);
            }
            // 结束时间
            if (endSelectData != null) {
                LeaveMessageData.LeaveTime leaveTime = new LeaveMessageData.LeaveTime();
                leaveTime.setName(endSelectData.getName());
                leaveTime.setNumber(String.valueOf(endSelectData.getId()));
                leaveTime.setType("end");
                leaveTimes.add(leaveTime);
            }
            leaveMessage.setLeaveTimes(leaveTimes);

            // 老师请假(2)、校级请假（3）
            setLeaveTypeFlag(leaveMessage);
            return true;
        }
        return false;
    }

    /**
     * Adds each cc member to msg's to-users as an "executor" with status "1". If any existing
     * to-user already has type "executor", it returns without adding, so building the message
     * again does not duplicate them.
     */
    private void addExecutors(Message msg) {
        List<PraiseInfo> data = msg.getToUsers();
        LinkedList<PraiseInfo> created = null;
        // With no existing list, a fresh one is prepared. It is attached to msg only if at least
        // one cc member was added.
        if (data == null) {
            created = new LinkedList<>();
            data = created;
        }

        if (Utility.isNotEmpty(data)) {
            for (PraiseInfo to : data) {
                if ("executor".equals(to.getType())) {
                    return;
                }
            }
        }

        if (Utility.isNotEmpty(ccMembers2)) {
            for (GroupRelationInfo info : ccMembers2) {
                PraiseInfo to = new PraiseInfo();
                // When msg already had a list, this adds to that same list in place, so no
                // setToUsers call is needed.
                data.add(to);
                to.setStatus("1");
                to.setUserId(info.getUserId());
                to.setName(info.getName());
                to.setAvatar(info.getAvatar());
                to.setType("executor");
            }
            if (created != null) {
                msg.setToUsers(created);
            }
        }
    }

    @Override
    protected boolean isMembersEmpty() {
        // An approver is missing only for school leave that needs approval and has none yet.
        return CommCheck.isSchoolLeave(groupType) && approvalPerson == null && approvalRequired;
    }

    /**
     * Picker event listener
     */
    @Override
    public void onConfirm() {
        // School leave in class-hour mode goes to confirmPickedTime, which fills startSlot and
        // endSlot. Every other case, including type two in class-hour mode, goes to
        // applyPickedDate.
        Date date = timePicker.getDate();
        if (!CommCheck.isSchoolLeave(groupType) || simpleTimeMode) {
            applyPickedDate(date);
        } else {
            confirmPickedTime();
        }
    }

    @Override
    public void onCancel() {
        // Cancelling only hides the picker; the chosen times and slots stay as they were.
        if (timePicker != null) {
            timePicker.hide();
        }
    }

    /**
     * Set the type to be published
     */
    @Override
    protected void doSend() {
        // The message type is set before any build, so both the local build and the parent doSend
        // see "1330".
        messageType = "1330";
        // In simple hour mode nothing is built here and the parent doSend runs. In class-hour mode
        // the message is built with toasts, and null (failed validation) ends the send.
        if (!simpleTimeMode) {

            Message msg = buildMessage(true);
            if (msg == null) {
                return;
            }

            hideKeyboard();

            msg.setGroupId(groupNumber);
            Utility.fillSenderInfo(msg);
            fillMessageInfo(msg);

            List<Media> medias = msg.getMedias();
            // Only a LeaveMessageData with at least one media takes the upload path. It stores the
            // message as pendingMessage and starts uploadMedia, whose override publishes
            // leaveMessage once the uploads are counted as complete.
            if (msg instanceof LeaveMessageData && medias != null && !medias.isEmpty()) {
                showLoading();
                showLoadingWithId(R.string.submitting_data, false);
                pendingMessage = msg;
                uploadMedia();
                return;
            }
        }
        // Reached in simple mode, and in class-hour mode when the built message has no medias or
        // is not a LeaveMessageData.
        super.doSend();
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The time picker is dismissed whenever the soft keyboard appears. The picker is bound in
        // onViewCreated, so it must exist by the time the keyboard can show.
        timePicker.dismiss();
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies are dispatched by request id. Successful branches return early. Failures of 283
        // and 9732 fall through to the shared showResponseMessage at the end, 1302 shows its own
        // message, 9741 returns silently on empty data, and unknown ids go to the parent.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 283) {
            GroupResp data = (GroupResp) response.getData();
            if (data != null && data.getCode() == 1) {
                List<GroupRelationInfo> list = data.getRelations();
                // An empty relation list returns without any message.
                if (Utility.isEmpty(list)) {
                    return;
                }
                // Only the first relation info is used as the leave person.
                GroupRelationInfo info = list.get(0);
                if (info == null) {
                    return;
                }
                // Besides showing the name, this updates the health record's user and status, and
                // then re-applies any category name already chosen as the cause text.
                personView2.setText(StringUtil.nullToEmpty(info.getName()));
                selectedPerson = info;
                updateHealthInfo();
                if (categoryName != null) {
                    // 请假原因
                    healthInfo.setDiagnosisCauseText(categoryName);
                }
                return;
            }
        } else if (requestId == 1302) {
            // 课时信息
            TimeData data = (TimeData) response.getData();
            if (data != null && data.getCode() == 1) {
                // Storing the schedule is what lets pickStartTime and pickEndTime open the picker
                // in class-hour mode; while it is null they show a toast and retry loading.
                scheduleResp = data;
                List<TimeData.TimeSlot> slots = data.getTimes();
                if (slots != null && !slots.isEmpty()) {
                    if (timePicker != null) {
                        timePicker.setClassHoursList(slots);
                    }
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            return;
        } else if (requestId == 9732) {
            TeacherLeaveData data = (TeacherLeaveData) response.getData();
            if (data != null && data.getCode() == 1) {
                updateMembers(data.getTeacherLeavePersons());
                return;
            }
        } else if (requestId == 9741) {
            // 审批人
            LeaveApproverResp data = (LeaveApproverResp) response.getData();
            if (data == null) {
                return;
            }
            GroupRelationInfo person = data.person;
            if (person == null) {
                return;
            }
            // The approver from this reply replaces toMembers2 with a one-entry list. The label
            // shows the person's name instead of a member count.
            approvalPerson = person;
            toMembersView.setText(person.getName());
            toMembers2 = new ArrayList<>();
            toMembers2.add(person);
            return;
        } else {
            super.onRequestResponse(response);
            return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void uploadMedia() {
        // In class-hour mode, once pendingPosition equals the number of medias, leaveMessage is
        // published directly. For example, with 2 medias, positions 0 and 1 go to the parent and
        // position 2 publishes.
        List<Media> media = pendingMessage.getMedias();
        if (!simpleTimeMode && media != null && !media.isEmpty() && pendingPosition == media.size()) {
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .publishGroupMessage3(leaveMessage, getCurrentUserId(), shouldSaveLocally(), new WeakRefResponseListener(this));
        } else {
            super.uploadMedia();
        }
    }

    @Override
    protected void sendMessageToServer() {
        // Group type "1" does not publish here. It opens the approver screen with the
        // serialized pending message and both times. Its result comes back under request 427.
        if ("1".equals(groupType)) {
            // Progress is dismissed before leaving for the approver screen. The pending message
            // goes there as Gson JSON, along with both times formatted to the minute and the group
            // identity.
            dismissProgress();
            String jsonData = GsonUtil.getGson().toJson(pendingMessage);
            startActivityForResult(PublishLeaveFragment.createIntent(getActivity(), TimeFormatUtil.formatDateTimeMinuteString(startDate2),
                    TimeFormatUtil.formatDateTimeMinuteString(endDate), groupNumber, groupId, groupName, jsonData), 427);
        } else {
            super.sendMessageToServer();
        }
    }

    private void ensureParamEntity() {
        // Built once from the current group id, name and number, then reused by both the cc picker
        // and the approver picker.
        if (paramEntity == null) {
            paramEntity = ParameterEntity.builder().groupId(groupId).groupName(groupName).groupNumber(groupNumber).build();
        }
    }

    /**
     * 刷新时间格式
     */
    private void refreshToText() {
        // Despite its name, this resolves timeTypeCode, loads cached schedule slots into the
        // picker, and in class-hour mode requests fresh schedule data. The code is resolved only
        // once: it scans every local group whose school code contains the current group's school
        // code, and because the loop does not break, the last match wins. If none match, it falls
        // back to groupNumber.
        if (timeTypeCode == null) {
            final String code = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri, groupNumber,
                    getCurrentUserId()).getSchoolCode();
            // With no school code for the current group, nothing is loaded, neither from cache nor
            // from the server.
            if (StringUtil.isEmpty(code)) {
                return;
            }

            List<ContentQueries.GroupInfo2> groups = ContentQueries.GroupInfo2.queryAll(getActivity(),
                    ClassTreeContract.GUris.gUri, getCurrentUserId());
            if (groups != null && !groups.isEmpty()) {
                for (ContentQueries.GroupInfo2 group : groups) {
                    if (StringUtil.isEmpty(group.getSchoolCode())) {
                        continue;
                    }
                    if (StringUtil.contains(group.getSchoolCode(), code)) {
                        timeTypeCode = group.getGroupNumber();
                    }
                }
            }

            if (StringUtil.isEmpty(timeTypeCode)) {
                timeTypeCode = groupNumber;
            }
        }
        // The cache file name is keyed by user and timeTypeCode, so groups that share a school
        // share cached schedule data.
        String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), timeTypeCode,
                "", "schedule_infos", "", "", "", "");

        // Cached slots reach the picker at once, before any network reply, and also set
        // scheduleResp so the pickers can open.
        TimeData resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, TimeData.class);
        if (resp != null) {
            scheduleResp = resp;
            List<TimeData.TimeSlot> slots = resp.getTimes();
            if (slots != null && !slots.isEmpty()) {
                if (timePicker != null) {
                    timePicker.setClassHoursList(slots);
                }
            }
        }

        // The network refresh runs only in class-hour mode and shows loading while it is pending.
        if (!simpleTimeMode) {
            showLoading();
            new CategoryRequestManager(getActivity().getApplicationContext())
                    .getScheduleInfos(getCurrentUserId(), "schedule_infos", groupNumber, true, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The identity comes from the user's membership in this group when available, otherwise
        // from the user profile.
        final String classIds = !StringUtil.isEmpty(groupNumber) ? ContentQueries.GroupMember.queryIdentity(getActivity(),
                groupNumber, getCurrentUserId(), getCurrentUserId()) : null;

        final String identification = !StringUtil.isEmpty(classIds) ? classIds
                : ContentQueries.UserProfile.getIdentity(getActivity(), getCurrentUserId());

        // 1:教师或者保健医，2:家长
        viewMode = CommCheck.isSchoolLeave(groupType) && (CommCheck.isParent(identification)
                || CommCheck.isStudent(identification)) ? 2 : 1;

        // This uses the same school-code matching as refreshToText. An empty code returns here,
        // which skips picker mode setup, the approval flag, cached members and loadMembersData, so
        // simpleTimeMode keeps its default of true.
        final String code = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri, groupNumber,
                getCurrentUserId()).getSchoolCode();
        if (StringUtil.isEmpty(code)) {
            return;
        }
        List<ContentQueries.GroupInfo2> groups = ContentQueries.GroupInfo2.queryAll(getActivity(),
                ClassTreeContract.GUris.gUri, getCurrentUserId());
        if (groups != null && !groups.isEmpty()) {
            for (ContentQueries.GroupInfo2 group : groups) {
                if (StringUtil.isEmpty(group.getSchoolCode())) {
                    continue;
                }
                if (StringUtil.contains(group.getSchoolCode(), code)) {
                    timeTypeCode = group.getGroupNumber();
                }
            }
        }
        if (StringUtil.isEmpty(timeTypeCode)) {
            timeTypeCode = groupNumber;
        }

        // 时间类型
        final String timeType = ContentQueries.MessageExt.getValueByTypeAndEx(getActivity()
                , getCurrentUserId(), "m_leave_time_type", timeTypeCode);

        // Class-hour mode is used only when the stored m_leave_time_type value is exactly "1".
        // Empty or any other value keeps simple hour mode.
        simpleTimeMode = StringUtil.isEmpty(timeType) || !"1".equals(timeType);
        if (CommCheck.isSchoolLeave(groupType)) {
            // Approval is required only when m_student_leave_isapprove equals "1". This also
            // controls whether the approver row is visible.
            approvalRequired = "1".equals(
                    ContentQueries.MessageExt.getValueByTypeAndEx(getActivity(), getCurrentUserId(),
                            "m_student_leave_isapprove", timeTypeCode));
            // 审批人展示
            personView.setVisibility(approvalRequired ? View.VISIBLE : View.GONE);
        }
        // Must run after simpleTimeMode is known, because it configures the picker columns and
        // loads schedule data for that mode.
        refreshPickerMode();

        // Cached teacher leave persons fill the approver and cc lists immediately. loadMembersData
        // then asks the server for fresh data.
        String fileName = TeacherManager.teacherFileName(9732);
        TeacherLeaveData resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, TeacherLeaveData.class);
        if (resp != null) {
            updateMembers(resp.getTeacherLeavePersons());
        }
        loadMembersData();
    }

    /**
     * Parent or student mode requests the child groups, whose first relation becomes the leave
     * person. School leave also requests the leave approve rules, whose reply can set the
     * approver.
     */
    private void loadMembersData() {
        showLoading();
        if (viewMode.intValue() == 2) {
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            manager.getChildGroups(getCurrentUserId(), groupNumber, "group_child", true, 0L, new WeakRefResponseListener(this));
        }
        if (CommCheck.isSchoolLeave(groupType)) {
            TeacherManager manager = new TeacherManager(getAppContext());
            manager.requestLeaveApproveRules(groupNumber, getWeakListener());
        }
    }

    private void refreshPickerMode() {
        applyPickerMode();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getHintRes() {
        return R.string.teacher_leave_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.teacher_leave_toast;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_teacher_leave;
    }

    @Override
    protected boolean hasContent() {
        // Any non-empty start, end, person or type label counts as entered content, in addition to
        // whatever the parent checks.
        return super.hasContent()
                || !StringUtil.isEmpty(startTimeView.getText().toString())
                || !StringUtil.isEmpty(endTimeView.getText().toString())
                || !StringUtil.isEmpty(personView2.getText().toString())
                || !StringUtil.isEmpty(typeValueView.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored, because the views and
        // context may be gone.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go straight to the parent class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // With RESULT_OK but no intent, every request code is dropped here, including 427, so
        // finishSend does not run in that case.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 302: {
                // 请假人
                if (data == null) {
                    return;
                }
                String personText = data.getStringExtra("text");
                if (StringUtil.isEmpty(personText)) {
                    return;
                }
                // The person comes back as JSON. A parse failure blanks the label. Success
                // refreshes the health record's user fields and then the label.
                selectedPerson = GroupRelationInfo.fromJson(personText);
                if (null == selectedPerson) {
                    personView2.setText("");
                } else {
                    updateHealthInfo();
                    personView2.setText(StringUtil.nullToEmpty(selectedPerson.getName()));
                }
                break;
            }

            case 426: {
                // 校级请假审批人
                if (data == null) {
                    return;
                }
                String members = data.getStringExtra("text");
                if (StringUtil.isEmpty(members)) {
                    return;
                }
                // A null parse leaves approvalPerson null and keeps the old label text.
                approvalPerson = GroupRelationInfo.fromJson(members);
                if (approvalPerson == null) {
                    return;
                }
                // 审核人显示
                toMembersView.setText(StringUtil.nullToEmpty(approvalPerson.getName()));
                break;
            }

            // This result comes from the approver screen opened by sendMessageToServer.
            case 427: {
                finishSend();
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }

            case 16385: {
                // 抄送人
                ccMembers = GroupRelationInfo.fromJsonList(data.getStringExtra("text"));
                if (ccMembers != null) {
                    ccMembersView.setText(getString(R.string.publish_notice_members_fmt, ccMembers.size()));
                }
                ccMembers2 = ccMembers;
                break;
            }

            case 16386: {
                // 审批人
                toMembers = GroupRelationInfo.fromJsonList(data.getStringExtra("text"));
                if (toMembers != null) {
                    toMembersView.setText(getString(R.string.publish_notice_members_fmt, toMembers.size()));
                }
                toMembers2 = toMembers;
                break;
            }

            case 16387: {
                // 请假类型
                if (CommCheck.isTypeTwo(groupType)) {
                    super.onActivityResult(requestCode, resultCode, data);
                    updateMembers(selectedMembers);
                } else if (CommCheck.isSchoolLeave(groupType)) {
                    // School leave parses the category list and health details itself.
                    applyCategoryResult(data.getStringExtra("text"), data);
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Handles simple hour picks for every group and class-hour picks for non-school-leave groups.
     * A null date does nothing.
     */
    private void applyPickedDate(Date date) {
        if (date == null) {
            return;
        }

        int resId = 0;
        if (!pickingStart) {
            // 结束时间
            Date previousEnd = endDate;
            endDate = date;
            if (simpleTimeMode) {
                // In hour mode the end must be strictly after the start. For example, a start of
                // 9:00 with a picked end of 9:00 is rejected, the previous end is restored and a
                // toast is shown.
                if (startDate2 != null && (endDate.before(startDate2) || startDate2.equals(endDate))) {
                    endDate = previousEnd;
                    resId = R.string.meeting_end_before_start_toast;
                    showShortToast(resId);
                    return;
                }
                timePicker.hide();
                // Dates in the current year use the smart short format; other years use a full
                // date and time.
                endTimeView.setText(TimeFormatUtil.isThisYear(endDate)
                        ? TimeFormatUtil.formatSmartDateTime(getActivity(), endDate.getTime())
                        : TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), endDate));
            } else {
                timePicker.hide();
                // In class-hour mode the label shows the date plus the slot name. endDate is then
                // rebuilt as that day at the slot's end string; if getEnd returns 10:30, endDate
                // becomes that day at 10:30.
                endSelectData = timePicker.getSelectData();
                endTimeView.setText((TimeFormatUtil.isThisYear(endDate) ? TimeFormatUtil.formatMonthDay(endDate)
                        : TimeFormatUtil.formatDateOnly(endDate)) + ' ' + StringUtil.nullToEmpty(endSelectData.getName()));
                endDate = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(endDate) + ' '
                        + StringUtil.nullToEmpty(endSelectData.getEnd()));
            }
        } else {
            // 开始时间
            if (endDate != null && simpleTimeMode && (endDate.before(date) || date.equals(endDate))) {
                resId = R.string.meeting_start_before_end_toast;
                showShortToast(resId);
                return;
            }
            timePicker.hide();
            startDate2 = date;
            if (simpleTimeMode) {
                startTimeView.setText(TimeFormatUtil.isThisYear(startDate2)
                        ? TimeFormatUtil.formatSmartDateTime(getActivity(), startDate2.getTime())
                        : TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), startDate2));
            } else {
                // As with the end, startDate2 is rebuilt as the picked day at the slot's start
                // string, after the label is set from the raw date.
                startSelectData = timePicker.getSelectData();
                startTimeView.setText((TimeFormatUtil.isThisYear(startDate2) ? TimeFormatUtil.formatMonthDay(startDate2)
                        : TimeFormatUtil.formatDateOnly(startDate2)) + ' ' + StringUtil.nullToEmpty(startSelectData.getName()));
                startDate2 = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(startDate2) + ' '
                        + StringUtil.nullToEmpty(startSelectData.getStart()));
            }
        }
    }

    private void applyCategoryResult(String categories0, Intent data) {
        // categories0 holds the chosen sub-items as a JSON array, and the category_name extra
        // holds the main category as JSON.
        List<CategoryResp.Category> list = Utility.parseArrayList(categories0, CategoryResp.Category.class);
        String healthCategory = data.getStringExtra("category_name");
        CategoryResp.Category health = GsonUtil.getGson().fromJson(healthCategory, CategoryResp.Category.class);
        // 请假类型
        this.categories = list;

        if (healthInfo == null) {
            healthInfo = new HealthRecord();
        }

        // With no sub-items, only the main category is used, for the label, categoryId,
        // categoryName and the health record. If there is no main category either, nothing changes
        // except the stored list.
        if (Utility.isEmpty(list)) {
            if (health != null) {
                final String diagnose = health.getName();
                typeValueView.setText(diagnose);
                categoryId = String.valueOf(health.getId());
                categoryName = diagnose;
                healthInfo.setDiagnosisCauseText(diagnose);
                healthInfo.setStatus(health.getStatus());
            }
            return;
        }

        healthInfo.setStatus(health.getStatus());

        StringBuilder cbuf = new StringBuilder();
        StringBuilder tbuf = new StringBuilder();
        StringBuilder sBuffer = new StringBuilder();
        // Three strings are built in one pass: cbuf for the label and cause text (prefixed with
        // the main name and a colon), tbuf with comma-joined ids, and sBuffer with the sick data.
        // For example, items A (id 4) and B (id 7) under main M give cbuf "M:A、B" and tbuf "4,7".
        cbuf.append(health.getName()).append(":");
        for (CategoryResp.Category c : list) {
            // id
            categoryId = String.valueOf(c.getId());
            if ("2".equals(c.getStatus())) {
                // 体温
                String temperatureContent = getString(R.string.temperature_name_fmt, c.getName(), c.getExtension());
                cbuf.append(temperatureContent);
                // Status "2" items expect a numeric extension, because Double.parseDouble throws
                // NumberFormatException on anything else.
                healthInfo.temperature = Double.parseDouble(c.getExtension());
                sBuffer.append(temperatureContent);
            } else if ("5".equals(c.getStatus())) {
                String extension = c.getExtension();
                cbuf.append(StringUtil.nullToEmpty(extension));
                healthInfo.setExtension(StringUtil.nullToEmpty(extension));
                sBuffer.append(StringUtil.nullToEmpty(extension));
            } else {
                String name = c.getName();
                cbuf.append(StringUtil.nullToEmpty(name));
                sBuffer.append(name);
            }
            sBuffer.append("、");
            cbuf.append("、");
            tbuf.append(c.getId()).append(",");
        }

        // Each buffer ends with one separator from the last item. The list is non-empty here, so
        // each removal takes exactly that separator.
        cbuf.deleteCharAt(cbuf.length() - 1);
        tbuf.deleteCharAt(tbuf.length() - 1);
        sBuffer.deleteCharAt(sBuffer.length() - 1);

        // 诊断名称
        if (data.hasExtra("diagnosisCauseId")) {
            final String diagnosisCauseId = data.getStringExtra("diagnosisCauseId");
            final String name = data.getStringExtra("diagnosisCauseText");
            final String status = data.getStringExtra("status");
            if (!StringUtil.isEmpty(name)) {
                cbuf.append(getString(R.string.leave_diagonse_fmt, StringUtil.nullToEmpty(name)));
            }
            if (!StringUtil.isEmpty(diagnosisCauseId)) {
                healthInfo.setDiagnosisCauseId(diagnosisCauseId);
                healthInfo.setCategoryIds(tbuf.toString());
            }
            if ("7".equals(status)) {
                // 其他诊断
                healthInfo.setDescription(StringUtil.nullToEmpty(name));
            }
            // 诊断原因
            healthInfo.diagnosis = StringUtil.nullToEmpty(name);
        }
        // The same text serves as the visible label and as the record's cause text.
        String string = cbuf.toString();
        // 请假原因
        healthInfo.setDiagnosisCauseText(string);
        // 健康信息
        healthInfo.sickData = sBuffer.toString();
        typeValueView.setText(string);
    }

    private void applyPickerMode() {
        // Hour mode enables the hour column and disables class hours, and class-hour mode does the
        // reverse. Schedule data is then reloaded for the new mode.
        if (simpleTimeMode) {
            timePicker.setHourEnabled(true);
            timePicker.setClassHourEnadle(false);
        } else {
            timePicker.setHourEnabled(false);
            timePicker.setClassHourEnadle(true);
        }
        refreshToText();
    }

    /**
     * 校验输入，不通过时返回 true
     */
    private boolean restoreDraft() {
        int resId;
        if (CommCheck.isTypeTwo(groupType)) {
            if (startDate2 == null || (!simpleTimeMode && startSelectData == null)) {
                resId = R.string.meeting_start_time_toast;
                showShortToast(resId);
                return true;
            }
            if (endDate == null || (!simpleTimeMode && endSelectData == null)) {
                resId = R.string.meeting_end_time_toast;
                showShortToast(resId);
                return true;
            }
            if (startDate2.equals(endDate) || endDate.before(startDate2)) {
                resId = R.string.meeting_end_before_start_toast;
                showShortToast(resId);
                return true;
            }
        } else if (CommCheck.isSchoolLeave(groupType)) {
            // 请假人
            String text = personView2.getText().toString();
            if (StringUtil.isEmpty(text)) {
                showShortToast(R.string.leave_person_tip);
                return true;
            } else {
                // 审批人
                if (!"1".equals(groupType) && StringUtil.isEmpty(toMembersView.getText().toString()) && approvalRequired) {
                    showShortToast(R.string.please_selected_approval_person);
                    return true;
                }
                // 请假类型
                if (StringUtil.isEmpty(typeValueView.getText().toString())) {
                    showShortToast(R.string.leave_type_tip);
                    return true;
                } else {
                    if (startDate2 == null && startSlot == null) {
                        // 开始时间
                        showShortToast(R.string.meeting_start_time_toast);
                        return true;
                    }
                    if (endDate == null && endSlot == null) {
                        // 结束时间
                        showShortToast(R.string.meeting_end_time_toast);
                        return true;
                    }
                    // 诊断
                    if (healthInfo == null) {
                        // A missing health record fails without a toast.
                        return true;
                    }
                }
            }
        } else {
            // Any group that is neither type two nor school leave always fails, silently.
            return true;
        }
        return false;
    }

    /**
     * 初始化请假人(有权限)
     */
    private void showPersonInfo(ContentQueries.GroupMember member) {
        // Fills the person label and builds selectedPerson from the member's id, user id and name.
        // A null member changes nothing.
        if (null == member) {
            return;
        }
        // 孩子或者老师
        personView2.setText(StringUtil.nullToEmpty(member.getName()));
        selectedPerson = new GroupRelationInfo();
        selectedPerson.setId(NumberParser.parseLong(member.getId()));
        selectedPerson.setUserId(member.getUserId());
        selectedPerson.setName(member.getName());
        updateHealthInfo();
        // Re-applies an already chosen category name, because updateHealthInfo does not touch the
        // cause text.
        if (null != categoryName) {
            // 请假原因
            healthInfo.setDiagnosisCauseText(categoryName);
        }
    }

    /**
     * 更新健康信息
     */
    private void updateHealthInfo() {
        // Creates the record on first use. selectedPerson must be non-null here. The record's
        // status is taken from the relation type.
        if (healthInfo == null) {
            healthInfo = new HealthRecord();
        }
        healthInfo.setUserId(NumberParser.parseLong(selectedPerson.getUserId()));
        healthInfo.setUserName(selectedPerson.getName());
        healthInfo.setStatus(selectedPerson.getType());
    }

    /**
     * 初始化请假人
     */
    private void initPersonView(View view) {
        View personView = view.findViewById(R.id.leave_person_item);
        // The relation row is hidden for school leave, where the approver comes from
        // openApprovalPicker instead.
        relationItemView.setVisibility(CommCheck.isSchoolLeave(groupType) ? View.GONE : View.VISIBLE);
        personView2 = UIAction.bindRequiredValueItem(view, R.id.leave_person_item,
                R.string.leave_person_title, this, false);

        ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), getGroupNumber(),
                getCurrentUserId(), getCurrentUserId());
        // Type two always pre-fills the current user as the leave person. School leave does this
        // only for members with role "4", and then makes the row non-clickable and hides its arrow
        // so the person cannot be changed.
        if (CommCheck.isTypeTwo(groupType)) {
            showPersonInfo(member);
        } else if (CommCheck.isSchoolLeave(groupType)) {
            if ("4".equals(member.getRole())) {
                personView.setClickable(false);
                personView.findViewById(R.id.arrow).setVisibility(View.GONE);
                showPersonInfo(member);
            }
        }
    }

    /**
     * 选择时间(开始)
     */
    private void pickStartTime() {
        pickingStart = true;
        // The picker opens in hour mode, or in class-hour mode once schedule data exists.
        // Otherwise a toast is shown and refreshToText tries to load the schedule again. The start
        // defaults to now on the first pick.
        if (simpleTimeMode || scheduleResp != null) {
            Date date = startDate2 == null ? new Date() : startDate2;
            timePicker.setTitleText(getString(R.string.leave_start_time));
            timePicker.setDate(date);
            timePicker.show();
        } else {
            showShortToast(R.string.not_get_schedule_info);
            refreshToText();
        }
    }

    /**
     * 选择时间（结束）
     */
    private void pickEndTime() {
        pickingStart = false;
        if (simpleTimeMode || scheduleResp != null) {
            // A start must be chosen before the end. The end picker opens at the previous end, or
            // else at the start.
            if (startDate2 == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            Date date = endDate == null ? startDate2 : endDate;
            timePicker.setTitleText(getString(R.string.leave_end_time));
            timePicker.setDate(date);
            timePicker.show();
        } else {
            showShortToast(R.string.not_get_schedule_info);
            refreshToText();
        }
    }

    /**
     * 确定选择时间
     */
    private void confirmPickedTime() {
        // Used only for school leave in class-hour mode. Both a date and a selected slot are
        // required, or nothing happens.
        Date date = timePicker.getDate();
        if (date == null) {
            return;
        }
        TimeData.TimeSlot data = timePicker.getSelectData();
        if (data == null) {
            return;
        }
        int resId;
        if (pickingStart) {
            // The raw picked date is compared with the current end before it is moved to the
            // slot's start time.
            if (endDate != null && (endDate.before(date) || date.equals(endDate))) {
                resId = R.string.meeting_start_before_end_toast;
                showShortToast(resId);
                return;
            }
            timePicker.hide();
            startDate2 = date;
            startSlot = data;
            startTimeView.setText((TimeFormatUtil.isThisYear(startDate2) ? TimeFormatUtil.formatMonthDay(startDate2)
                    : TimeFormatUtil.formatDateOnly(startDate2)) + ' ' + StringUtil.nullToEmpty(startSlot.getName()));
            // startDate2 becomes the picked day at the slot's start string, which is the value the
            // end check later compares against.
            startDate2 = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(startDate2) + ' '
                    + StringUtil.nullToEmpty(startSlot.getStart()));
        } else {
            // Picking an end before any start silently does nothing.
            if (startDate2 == null) {
                return;
            }
            Date previousEnd = endDate;
            TimeData.TimeSlot previousSlot = endSlot;
            endDate = date;
            endSlot = data;
            // The end is moved to the slot's end time first and only then compared. For example, a
            // start at 08:00 and an end slot ending at 08:00 on the same day are equal, so both
            // endDate and endSlot are restored to their previous values.
            endDate = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(endDate) + ' '
                    + StringUtil.nullToEmpty(endSlot.getEnd()));
            if (startDate2.equals(endDate) || endDate.before(startDate2)) {
                endDate = previousEnd;
                endSlot = previousSlot;
                resId = R.string.meeting_end_before_start_toast;
                showShortToast(resId);
                return;
            }
            timePicker.hide();
            endTimeView.setText((TimeFormatUtil.isThisYear(endDate) ? TimeFormatUtil.formatMonthDay(endDate)
                    : TimeFormatUtil.formatDateOnly(endDate)) + ' ' + StringUtil.nullToEmpty(endSlot.getName()));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.start_time_item) {
            pickStartTime();
        } else if (id == R.id.title_right_btn) {
            send();
        } else if (id == R.id.end_time_item) {
            pickEndTime();
        } else if (id == R.id.approval_person_view) {
            // 审批人
            openApprovalPicker();
        } else if (id == R.id.approval_relation_item) {
            // 抄送
            if (Utility.isNotEmpty(toMembers2)) {
                // Opening the cc picker empties the approver list. Since toMembers may be the same
                // list object, it empties that too.
                toMembers2.clear();
            }
            ensureParamEntity();
            intent = AbsSelectApprovalPerFragment.newIntent(getActivity(), paramEntity,
                    GroupRelationInfo.toJsonList(ccMembers2), SelectTeacherLeaveApprovalFragment.class);
            // select_default is 1 for the cc picker and 2 for the approver picker, which share the
            // same picker class.
            intent.putExtra("select_default", 1);
            startActivityForResult(intent, 16385);
        } else if (id == R.id.approval_type_view) {
            // 请假类型选择
            openCategoryPicker();
        } else if (id == R.id.leave_person_item) {
            // The current person's id is passed so the member picker can show it as already
            // selected.
            ArrayList<String> selectedIds = null;
            if (selectedPerson != null) {
                selectedIds = new ArrayList<>();
                selectedIds.add(String.valueOf(selectedPerson.getId()));
            }
            intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), false,
                    null, selectedIds);

            // The selection type is 0 outside school leave, 4 for parent or student mode, and 13
            // for teachers in school leave.
            int selectType = 0;
            if (CommCheck.isSchoolLeave(groupType)) {
                if (viewMode.intValue() == 2) {
                    selectType = 4;
                } else {
                    selectType = 13;
                }
            }
            intent.putExtra("title", getString(R.string.leave_person_title));
            GroupMembers.putSelectType(intent, selectType);
            startActivityForResult(intent, 302);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The parent binds the shared views first; initPersonView depends on relationItemView
        // being set.
        super.onViewCreated(view, savedInstanceState);

        // 请假人
        initPersonView(view);

        View startTimeItem = view.findViewById(R.id.start_time_item);
        startTimeItem.setOnClickListener(this);
        UIAction.setKeyTextRes(startTimeItem, R.string.start);
        UIAction.setValueHintRes(startTimeItem, R.string.hint_should);
        startTimeView = (TextView) startTimeItem.findViewById(R.id.value);

        View endTimeItem = view.findViewById(R.id.end_time_item);
        endTimeItem.setOnClickListener(this);
        UIAction.setKeyTextRes(endTimeItem, R.string.end);
        UIAction.setValueHintRes(endTimeItem, R.string.hint_should);
        endTimeView = (TextView) endTimeItem.findViewById(R.id.value);

        timePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // Future dates are allowed because leave is usually requested ahead. This fragment
        // receives the picker's confirm and cancel events.
        timePicker.setSelectFutureEnabled(true);
        timePicker.setPickerEventListener(this);

        // Group type "1" hides the approver and relation rows and shows a next-step button instead
        // of the send image. Sending then opens the approver screen through sendMessageToServer.
        if ("1".equals(groupType)) {
            personView.setVisibility(View.GONE);
            relationItemView.setVisibility(View.GONE);
            UIAction.setRightTitleButton(view, R.string.next_step, this);
            view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog still showing is dismissed before the reference is dropped, so it does not
        // outlive the view.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * 选择类型
     */
    private void openCategoryPicker() {
        Intent intent;
        // Group type "1" looks up the group by its class id and opens the category screen for that
        // group. If the lookup finds nothing, nothing opens.
        if ("1".equals(groupType)) {
            ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.queryByClassId(getActivity(),
                    ClassTreeContract.GUris.gUri, getCurrentUserId(),
                    ContentQueries.GroupInfo2.getClassId(getActivity(), getGroupNumber()));
            if (null == groupInfo) {
                return;
            }
            intent = NormalActivity.newLeaveCategoryIntent(getActivity(), categoryId, categoryName, getMessageType(), groupInfo.getGroupId()
                    , groupInfo.getGroupNumber(), groupInfo.getGroupName());
        } else {
            intent = NormalActivity.newLeaveCategoryIntent(getActivity(), categoryId, categoryName, getMessageType(), getGroupId()
                    , getGroupNumber(), getGroupName());
        }
        // The screen receives viewMode under "text", groupType under "appCategoryId", and any
        // earlier chosen categories as JSON under "time_desc". The result returns under 16387.
        intent.putExtra("text", viewMode);
        intent.putExtra("appCategoryId", groupType);
        if (Utility.isNotEmpty(categories)) {
            intent.putExtra("time_desc", GsonUtil.getGson().toJson(categories));
        }
        startActivityForResult(intent, 16387);
    }

    /**
     * 选择审批人
     */
    private void openApprovalPicker() {
        Intent intent;
        int requestCode;
        // School leave opens the member picker with select type 14 and gets one approver back
        // under 426. Other groups open the approval picker with the current approver list and get
        // a list back under 16386.
        if (CommCheck.isSchoolLeave(groupType)) {
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, null);
            GroupMembers.putSelectType(intent, 14);
            requestCode = 426;
        } else {
            ensureParamEntity();
            intent = AbsSelectApprovalPerFragment.newIntent(getActivity(), paramEntity,
                    GroupRelationInfo.toJsonList(toMembers2), SelectTeacherLeaveApprovalFragment.class);
            intent.putExtra("select_default", 2);
            requestCode = 16386;
        }
        startActivityForResult(intent, requestCode);
    }
}
