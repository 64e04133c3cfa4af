/*
 * Lets the user write a school notice for the big screens and turns the form into a Message.
 * onViewCreated binds the title, comment switch, receiver range, start/end time rows, hour-level
 * date picker and SMS-sync switch. submitMessage fills the form back from an existing Message, and
 * buildMessage checks the form and writes it into one. The range row opens a selector whose result
 * fills three GroupSelection2 fields, and onConfirm checks picked times against each other and the
 * current time. onActivityCreated loads the saved comment flag and a screen count, cached first
 * and then from the network, and that count decides whether the time rows show and so whether
 * buildMessage sends times.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.publish_to_vscreen.SelectPublishToVscreenFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupScreenResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.BorderedImageSpan;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布校园公告。用于发布到大屏
 */
@FragmentName("PublishSchoolNoticeFragment")
public class PublishSchoolNoticeFragment extends TemplateFragment
        implements CompoundButton.OnCheckedChangeListener, PickerBase.PickerEventListener {

    /**
     * Mirrors commentEnabled; its listener is this fragment, so every toggle updates the flag.
     */
    private CheckBox commentCheck;// 评论开关
    /**
     * Defaults to on; onActivityCreated and submitMessage overwrite it, and buildMessage sends it
     * as "1" or "0".
     */
    private boolean commentEnabled = true;

    /**
     * Its visibility, set by updateStatusViews, decides whether buildMessage sends the start time.
     */
    private View startTimeItem;// 开始时间项
    private TextView startTimeValue;// 开始时间

    private View endTimeItem;// 结束时间项
    private TextView endTimeValue;// 结束时间

    private DateHourPicker datePicker;// 选择时间
    /**
     * Set by the start/end click just before the shared picker opens, so onConfirm knows which
     * date it is checking.
     */
    private boolean pickingStartTime;// 正在选择开始时间

    /**
     * Made visible in onActivityCreated only when the group has the matching group app;
     * buildMessage reads the check box only while this row is visible.
     */
    private View syncSmsItem;
    private CheckBox syncSmsCheck;

    @Override
    protected int getTitleRes() {
        return R.string.publish_school_notice_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_school_notice_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_school_notice;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_school_notice_empty;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The template layout has face, mention and voice inputs that this notice screen does not
        // offer.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);

        View v = view.findViewById(R.id.range);
        v.setOnClickListener(this);
        titleEdit = (EditText) view.findViewById(R.id.title);
        titleEdit.setHint(R.string.publish_school_notice_hint_title);
        UIAction.setKeyTextRes(v, R.string.publish_school_notice_members);
        targetValue = (TextView) v.findViewById(R.id.value);
        targetValue.setText(R.string.all);
        commentCheck = (CheckBox) view.findViewById(R.id.chk_is_comment_on);
        commentCheck.setChecked(commentEnabled);
        commentCheck.setOnCheckedChangeListener(this);

        // The returned TextView shows the picked time, and clicks on the row reach onClick with
        // R.id.start_time or R.id.end_time.
        startTimeValue = UIAction.bindValueItem(view, R.id.start_time, R.string.publish_school_notice_start_time, this,
                R.string.v_screen_time_hint);// 开始时间

        endTimeValue = UIAction.bindValueItem(view, R.id.end_time, R.string.publish_school_notice_end_time, this,
                R.string.v_screen_time_hint);// 结束时间

        // These are the whole rows, not the value texts; updateStatusViews hides or shows them.
        startTimeItem = UIAction.getTaggedView(startTimeValue, R.id.item);// 开始时间项
        endTimeItem = UIAction.getTaggedView(endTimeValue, R.id.item);// 结束时间项

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Lets the picker choose an hour as well as a date.
        datePicker.setHourEnabled(true);

        LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
        addSignatureItem(content, 1);

        syncSmsItem = view.findViewById(R.id.sync_sms_item);
        // The SMS-sync box starts unchecked.
        syncSmsCheck = UIAction.setCheckBoxItem(view, R.id.sync_sms_item, R.string.sync_sms_mes, false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the flag that buildMessage sends in step with the check box.
        commentEnabled = isChecked;
    }

    @Override
    public void onClick(View v) {
        // Dispatches the range row, the two time rows, and anything else to the base class.
        int id = v.getId();
        if (id == R.id.range) {
            // The current id lists are passed so the selector can show them as already chosen; an
            // empty or null selection is passed as null. The result comes back with request code 1
            // to the callback below.
            startActivityWithCallback(SelectPublishToVscreenFragment.newIntent(getActivity(),
                            getMessageType(), getGroupNumber(),
                            (classSelection != null && Utility.isNotEmpty(classSelection.data)) ? Utility.extractGroupIdList(classSelection.data) : null,
                            (groupSelection != null && Utility.isNotEmpty(groupSelection.data)) ? Utility.extractGroupIdList(groupSelection.data) : null,
                            (placeSelection != null && Utility.isNotEmpty(placeSelection.data)) ? Utility.extractGroupIdList(placeSelection.data) : null),
                    1, new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            // Each extra holds a GroupSelection2 as JSON; a missing extra gives
                            // null, which later counts as no limit.
                            Gson gson = GsonUtil.getGson();
                            classSelection = parseSelection(data, gson, "class_is_open_anonymous");
                            groupSelection = parseSelection(data, gson, "end_class_initiative ");
                            placeSelection = parseSelection(data, gson, "in_class_select_stu_push ");

                            // Sums the entries of all three selections, e.g. 2 classes, 0 groups
                            // and 3 places give 5, shown through select_obj_fmt; 0 shows the
                            // all-receivers text.
                            int selectNum = 0;
                            selectNum = countReceivers(classSelection, selectNum);
                            selectNum = countReceivers(groupSelection, selectNum);
                            selectNum = countReceivers(placeSelection, selectNum);

                            if (selectNum == 0) {
                                // 全部
                                targetValue.setText(R.string.publish_vscreen_rang_all);

                            } else {
                                targetValue.setText(getString(R.string.select_obj_fmt, selectNum));
                            }
                        }
                    });
        } else if (id == R.id.start_time) {// 开始时间
            pickingStartTime = true;
            // With no start time yet, the picker opens at the current time.
            Date initDate = startDate;
            if (initDate == null) {
                initDate = new Date();
            }
            datePicker.setTitleText(getString(R.string.publish_school_notice_start_time));
            datePicker.setDate(initDate);
            datePicker.show();
        } else if (id == R.id.end_time) {// 结束时间
            pickingStartTime = false;
            // With no end time yet, the picker opens at the start time.
            Date initDate = endDate;
            if (initDate == null) {
                initDate = startDate;
            }
            datePicker.setTitleText(getString(R.string.publish_school_notice_end_time));
            datePicker.setDate(initDate);
            datePicker.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // Hides the picker so it does not sit under the soft keyboard.
        datePicker.hide();
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onConfirm() {
        // A null date leaves the picker open and changes nothing.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        int errTip = 0;// 默认无错误
        if (pickingStartTime) {// 选择的是开始时间
            // A start after an existing end is refused, e.g. end 10:00 and start 11:00; a start
            // equal to the end passes this test.
            if (endDate != null && endDate.before(date)) {// 开始时间不能比结束时间晚
                errTip = R.string.meeting_start_before_end_toast;
            } else if (date.before(new Date())) {// 开始时间不能比当前系统时间早
                errTip = R.string.meeting_start_before_now_toast;
            } else {
                // The picker closes only on a valid choice, so after an error it stays open for
                // another try.
                datePicker.dismiss();
                startDate = date;
                startTimeValue.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), startDate.getTime()));
            }
        } else {// 选择的是结束时间
            // An end equal to or before the start is refused, e.g. start 9:00 and end 9:00.
            if (startDate != null && (date.before(startDate) || date.getTime() == startDate.getTime())) {// 结束时间不能比开始时间早
                errTip = R.string.meeting_end_before_start_toast;
            } else {
                datePicker.dismiss();
                endDate = date;
                endTimeValue.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), endDate.getTime()));
            }
        }

        // errTip stays 0 when the choice was accepted, so a toast appears only after a refusal.
        if (errTip != 0) {
            showShortToast(errTip);
        }
    }

    @Override
    public void onMessageReady(Message message, int publishStatus) {
        // The message is kept as pendingMessage, which sendMessageToServer reads.
        pendingMessage = message;

        // The rewrite runs only when there are both media and text; otherwise the content is sent
        // as it came.
        List<Media> medias = pendingMessage.getMedias();
        String content = pendingMessage.getContent();
        if (Utility.isNotEmpty(medias) && StringUtils.isNotEmpty(content)) {
            // Keeps the text before the first "{" minus one more character, e.g. "abc {…}" has pos
            // 4 and keeps "abc". pos of -1, 0 or 1 keeps nothing.
            int pos = content.indexOf("{");
            String html = "";
            if (pos > 1) {
                html = content.substring(0, pos - 1);
            }
            StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
            builder.append(html);
            // Appends one image tag per media file id, in list order, after the kept text.
            for (Media mediaItem : medias) {
                Media media = mediaItem;
                builder.append(BorderedImageSpan.wrapImageTag(media.getFileId()));
            }
            pendingMessage.setContent(builder.build());
        }
        // Stored before sending so sendMessageToServer can read it with the message.
        this.pendingPosition = publishStatus;

        sendMessageToServer();
    }

    /**
     * Null until chosen or restored; buildMessage treats null like a full selection and writes no
     * receivers for it.
     */
    private GroupSelection2 placeSelection;
    private GroupSelection2 groupSelection;
    private GroupSelection2 classSelection;

    /**
     * Adds the entry count of one selection to the running total; a null selection or empty data
     * adds 0.
     */
    private int countReceivers(GroupSelection2 collection, int selectNum) {
        if (collection != null && Utility.isNotEmpty(collection.data)) {
            selectNum += collection.data.size();
        }
        return selectNum;
    }

    /**
     * Returns null when the extra is absent; otherwise whatever Gson builds from the string.
     */
    private GroupSelection2 parseSelection(Intent data, Gson gson, String key) {
        GroupSelection2 collection = null;
        if (data.hasExtra(key)) {
            String s = data.getStringExtra(key);
            collection = gson.fromJson(s, GroupSelection2.class);
        }
        return collection;
    }

    /**
     * Both stay null until picked or restored; buildMessage refuses a message with only one of
     * them.
     */
    private Date startDate;// 开始时间
    private Date endDate;// 结束时间


    private EditText titleEdit;
    private TextView targetValue;

    @Override
    protected void submitMessage(@NonNull Message message) {
        String title = message.getTitle();
        // Restores the form from a saved or edited Message.
        titleEdit.setText(StringUtils.safeString(title));

        // Only the exact string "1" turns comments on here.
        commentEnabled = "1".equals(message.getIsComment());
        commentCheck.setChecked(commentEnabled);


        List<PraiseInfo> infoList = message.getToUsers();
        // All three selections are replaced even when the message has no receivers, so any earlier
        // choice is dropped and the count falls to 0.
        placeSelection = new GroupSelection2();
        groupSelection = new GroupSelection2();
        classSelection = new GroupSelection2();
        if (Utility.isNotEmpty(infoList)) {
            // On the trampoline scheduler the items are handled on the calling thread before
            // subscribe returns, so the three selections are filled before the count below.
            io.reactivex.Observable.fromIterable(infoList)
                    .observeOn(io.reactivex.schedulers.Schedulers.trampoline())
                    .subscribe(new io.reactivex.functions.Consumer<PraiseInfo>() {
                        @Override
                        public void accept(PraiseInfo item) {
                            // "place" and "class" go to their selections; every other user type,
                            // including the "group" that buildMessage writes, goes to
                            // groupSelection.
                            switch (item.getUserType()) {
                                case "place":
                                    placeSelection.ensureData(GroupInfo.fromRecord(item));
                                    break;
                                case "class":
                                    classSelection.ensureData(GroupInfo.fromRecord(item));//班级
                                    break;
                                default:
                                    groupSelection.ensureData(GroupInfo.fromRecord(item));// 群组
                                    break;
                            }
                        }
                    });
        }

        // Same counting as in the range callback, so the label matches what a fresh selection
        // would show.
        int selectNum = 0;
        selectNum = countReceivers(classSelection, selectNum);
        selectNum = countReceivers(groupSelection, selectNum);
        selectNum = countReceivers(placeSelection, selectNum);

        if (selectNum == 0) {
            targetValue.setText(R.string.publish_vscreen_rang_all);

        } else {
            targetValue.setText(getString(R.string.select_obj_fmt, selectNum));
        }

        List<MsgTime> times = message.getTimes();
        if (Utility.isNotEmpty(times)) {
            for (MsgTime time : times) {
                String type = time.getType();
                // Only "start" and "end" entries are used; other types are skipped. Times are
                // stored as GMT strings and shown relative to now.
                switch (type) {
                    case "start":// 开始时间
                        startDate = TimeFormatUtil.parseGmtTime(getActivity(), time.getSetTime());
                        startTimeValue.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), startDate.getTime()));
                        break;
                    case "end":// 结束时间
                        endDate = TimeFormatUtil.parseGmtTime(getActivity(), time.getSetTime());
                        endTimeValue.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), endDate.getTime()));
                        break;
                }
            }
        }
    }

    @Override
    protected Message buildMessage(boolean draft) {
        // Every check here shows a toast and returns null, so no message is built.
        String title = titleEdit.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            showShortToast(R.string.publish_school_notice_err_empty_title);
            return null;
        }

        // Start and end must be given together or not at all.
        if (startDate != null && endDate == null) {
            showShortToast(R.string.meeting_end_time_toast);
            return null;
        }

        if (endDate != null && startDate == null) {
            showShortToast(R.string.meeting_start_time_toast);
            return null;
        }

        // The base class can also refuse; its null is passed on.
        Message msg = super.buildMessage(draft);
        if (msg == null) {
            return null;
        }
        msg.setTitle(title);
        msg.setIsComment(commentEnabled ? "1" : "0");
        ActivityData data = new ActivityData();
        // When each selection is null or marked selectAll, no receiver list is set and the range
        // text uses the all-receivers label.
        if ((placeSelection == null || placeSelection.selectAll) &&
                (groupSelection == null || groupSelection.selectAll) &&
                (classSelection == null || classSelection.selectAll)) {
            data.setExtension(getString(R.string.publish_v_screen_rang_fmt, getString(R.string.publish_vscreen_rang_all)));
            msg.setMsgJson(data.toJson());
        } else {
            // Receivers are listed places first, then classes, then groups, and the range text
            // joins their names in that order.
            List<PraiseInfo> infoList = CollectionFactory.newList();
            if (placeSelection != null) {
                infoList.addAll(buildReceiverInfos(placeSelection.data, "place"));
            }
            if (classSelection != null) {
                infoList.addAll(buildReceiverInfos(classSelection.data, "class"));
            }
            if (groupSelection != null) {
                infoList.addAll(buildReceiverInfos(groupSelection.data, "group"));
            }
            msg.setToUsers(infoList);
            data.setExtension(getString(R.string.publish_v_screen_rang_fmt, joinReceiverNames(infoList)));
            msg.setMsgJson(data.toJson());
        }
        // 有开始时间
        if (startDate != null && startTimeItem.getVisibility() == View.VISIBLE) {
            ArrayList<MsgTime> times = new ArrayList<>();
            msg.setTimes(times);
            MsgTime startTime = new MsgTime();
            startTime.setType("start");
            startTime.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startDate));
            times.add(startTime);
        }
        // 有结束时间
        if (endDate != null && endTimeItem.getVisibility() == View.VISIBLE) {
            // Reuses the list the start time created, so a message with both times carries one
            // list with start then end.
            List<MsgTime> times = msg.getTimes();
            if (times == null) {
                times = new ArrayList<>();
                msg.setTimes(times);
            }
            msg.setTimes(times);
            MsgTime endTime = new MsgTime();
            endTime.setType("end");
            endTime.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endDate));
            times.add(endTime);
        }
        // msgJson was already serialized above, so it is rebuilt here to carry syncSms.
        if (ViewUtil.isVisible(syncSmsItem) && syncSmsCheck.isChecked()) {
            data.syncSms = "1";
            msg.setMsgJson(data.toJson());
        }
        return msg;
    }

    @NonNull
    private List<PraiseInfo> buildReceiverInfos(List<GroupInfo> groupInfos, String type) {
        List<PraiseInfo> receiverInfos = CollectionFactory.newList();
        if (Utility.isNotEmpty(groupInfos)) {
            for (GroupBaseInfo groupBaseInfo : groupInfos) {
                PraiseInfo receiverInfo = new PraiseInfo();
                receiverInfos.add(receiverInfo);
                receiverInfo.setGroupId(String.valueOf(groupBaseInfo.getId()));
                receiverInfo.setName(groupBaseInfo.getName());
                receiverInfo.setType("cc");
                receiverInfo.setUserType(type);
            }
        }
        return receiverInfos;
    }

    /**
     * Joins names with "、" and then drops the trailing separator, e.g. "A", "B" gives "A、B、" and
     * then "A、B"; an empty or null list gives "".
     */
    private String joinReceiverNames(List<PraiseInfo> receiverInfos) {
        StringBuilder receiverNameBuilder = new StringBuilder();
        if (Utility.isNotEmpty(receiverInfos)) {
            for (PraiseInfo receiverInfo : receiverInfos) {
                String name = receiverInfo.getName();
                receiverNameBuilder.append(name);
                receiverNameBuilder.append("、");
            }
            if (receiverNameBuilder.length() > 0) {
                receiverNameBuilder.deleteCharAt(receiverNameBuilder.length() - 1);
            }
            if (receiverNameBuilder.length() == 0) {
                receiverNameBuilder.append("");
            }
        }
        return receiverNameBuilder.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String groupNumber = getGroupNumber();
        String userId = getCurrentUserId();

        // A stored record for this group, message type and user sets the comment switch; any flag
        // but "0" means on.
        ContentQueries.ContentRecord queryResult = ContentQueries.ContentRecord.find(getActivity(),
                MessageManager.buildMessageUri(groupNumber), getMessageType(), userId);
        if (queryResult != null) {
            commentEnabled = !"0".equals(queryResult.getCommentFlag());
            commentCheck.setChecked(commentEnabled);

        }

        // The cached screen count updates the time rows at once; the network request then
        // refreshes them through onRequestResponse.
        ensureHandler();
        updateStatusViews(Utility.readCacheFile(getActivity(), userId, VScreenManager.vscreenCountKey(groupNumber), GroupScreenResp.class));
        new VScreenManager(getActivity().getApplicationContext())
                .getVScreenCountBySchoolGroupNumber(groupNumber, userId, new WeakRefResponseListener(this));
        // The SMS-sync row is made visible only when this group has the app record of the given
        // type for the current user.
        if (ContentQueries.GroupApp.findByGroupAndType(getActivity(), groupId, "1327", getCurrentUserId()) != null) {
            ViewUtil.setVisible(syncSmsItem);
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A response can arrive after the fragment is detached, and its views must not be touched
        // then.
        if (!isAdded()) {
            return;
        }
        // Only the screen-count request is handled here; other responses go to the base class.
        if (response.getRequestInfo().getRequestId() == 5634) {
            Object data = response.getData();
            updateStatusViews((GroupScreenResp) data);
        } else {
            super.onRequestResponse(response);
        }
    }

    private void updateStatusViews(GroupScreenResp resp) {
        // Only a response with code 1 changes the rows; a null response or any other code leaves
        // them as they are.
        if (resp != null && resp.getCode() == 1) {
            Integer count = resp.getCount();
            // A missing count counts as 0, e.g. count 3 shows both time rows and 0 hides them.
            int vscreenCount = count == null ? 0 : count;
            boolean shouldConfigTimes = vscreenCount > 0;
            startTimeItem.setVisibility(shouldConfigTimes ? View.VISIBLE : View.GONE);
            endTimeItem.setVisibility(shouldConfigTimes ? View.VISIBLE : View.GONE);
        }
    }
}
