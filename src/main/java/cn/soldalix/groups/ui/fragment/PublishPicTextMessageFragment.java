/*
 * Lets a user compose a picture-and-text message, optionally limit who receives it, and optionally
 * attach a start and end time before moving on to a next screen. onViewCreated hides the unused
 * editor tools, adds a byte-length cap to the editor and wires the range row and the two time rows
 * to onClick. Both times come from one DateHourPicker, and its confirm callback writes startTime
 * or endTime depending on isSelectingStart. The range row opens a selection screen whose result
 * fills classData, groupData and placeData. The next-step button calls buildMessage, which checks
 * these fields and turns them into receivers, extension JSON and a time list, then launches a next
 * screen with request code 2. A reply with request id 5635 decides whether that button stays
 * shown.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.publish_to_vscreen.SelectPublishToVscreenFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("PublishPicTextMessageFragment")
public class PublishPicTextMessageFragment extends BaseContentFragment
        implements PickerBase.PickerEventListener {

    private TextView rangeText;
    private TextView startTimeText;
    private TextView endTimeText;

    private DateHourPicker datePicker;
    private Date startTime;
    private Date endTime;
    /**
     * Set just before the picker is shown, so onConfirm knows whether the picked date is the start
     * or the end time.
     */
    private boolean isSelectingStart;
    /**
     * Targets chosen on the selection screen, one field per receiver kind; null when nothing was
     * chosen or the kind was absent from the result, which buildMessage treats like selectAll.
     */
    private GroupSelection2 classData;
    private GroupSelection2 groupData;
    private GroupSelection2 placeData;

    /**
     * Adds the number of entries in targets to current, or returns current for null or empty
     * targets; chained in onResult, 2 classes, no groups and 3 places give 0, 2, 2, 5.
     */
    private int countRecipients(GroupSelection2 targets, int current) {
        return (targets != null && Utility.isNotEmpty(targets.data)) ? current + targets.data.size() : current;
    }

    /**
     * Returns null when the result lacks the key, so a kind not sent back clears any earlier pick
     * instead of keeping it.
     */
    private GroupSelection2 parseTargets(Intent data, Gson gson, String key) {
        return data.hasExtra(key) ? gson.fromJson(data.getStringExtra(key), GroupSelection2.class) : null;
    }

    @NonNull
    private List<PraiseInfo> buildReceivers(List<GroupInfo> source, String type) {
        List<PraiseInfo> target = CollectionFactory.newList();
        if (Utility.isNotEmpty(source)) {
            for (GroupBaseInfo info : source) {
                PraiseInfo pi = new PraiseInfo();
                target.add(pi);
                pi.setId(info.getId());
                pi.setName(info.getName());
                pi.setSendType("cc");
                pi.setTargetType(type);
            }
        }
        return target;
    }

    @Override
    public void onConfirm() {
        // With no picked date nothing happens and the picker stays open.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        // A start later than an already set end, or earlier than now, is rejected with a toast and
        // the picker stays open for another pick.
        if (isSelectingStart) {
            if (endTime != null && endTime.before(date)) {
                showShortToast(R.string.meeting_start_before_end_toast);
                return;
            }
            if (new Date().after(date)) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }
            datePicker.hide();
            startTime = date;
            startTimeText.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), startTime.getTime()));
            endTimeText.setHint(R.string.hint_should);
        } else {
            // Only an end before the start is rejected here; an end equal to the start passes and
            // is rejected later by buildMessage.
            if (startTime != null && date.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            datePicker.hide();
            endTime = date;
            endTimeText.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), endTime.getTime()));
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Only responses with request id 5635 are handled here; all others go to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 5635) {
            super.onRequestResponse(response);
            return;
        }
        dismissProgress();
        BaseResp resp = (BaseResp) response.getData();
        if (resp == null) {
            return;
        }
        // Code 1 keeps the next-step button wired to this fragment, code 16 hides it; null data or
        // any other code leaves it as onViewCreated set it.
        if ((resp.getCode() == 1)) {
            UIAction.setRightTitleButton(getView(), R.string.next_step, this);
        } else if ((resp.getCode() == 16)) {
            View view = getView();
            ViewUtil.hideViews(view, new int[]{R.id.title_right_btn});
        }
    }

    @Override
    protected Message buildMessage(boolean content) {
        // The time window is optional, but once a start is set the end is required and must be
        // strictly later; a start and end both at 10:00 fails the equals check and is rejected.
        if (startTime != null) {
            if (endTime == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return null;
            }
            if (startTime.equals(endTime) || endTime.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return null;
            }
        }

        // At least one image is required before the base class builds the message, and a null from
        // the base class also aborts.
        ArrayList<Image> images = getImages();
        if (images == null || images.isEmpty()) {
            showShortToast(R.string.publish_pic_text_empty_tip);
            return null;
        }
        Message message = super.buildMessage(content);
        if (message == null) {
            return null;
        }
        message.setMsgType("1");

        String type = getGroupType();
        // Group types 1 and 2 get no range data, matching the range row hidden for them in
        // onViewCreated.
        if (!"1".equals(type) &&
                !"2".equals(type)) {
            // When every kind is null or marked selectAll, the message stays public and only an
            // extension text naming the all range is stored.
            if ((placeData == null || placeData.selectAll) &&
                    (groupData == null || groupData.selectAll) &&
                    (classData == null || classData.selectAll)) {
                ActivityData extraObj = new ActivityData();
                extraObj.setExtension(getString(R.string.publish_v_screen_rang_fmt,
                        getString(R.string.publish_vscreen_rang_all)));
                message.setMsgJson(extraObj.toJson());
            } else {
                // Otherwise the message is private, receivers are listed places first, then
                // classes, then groups, and the extension text joins their names.
                message.setIsPrivate("1");
                List<PraiseInfo> pis = CollectionFactory.newList();
                if (placeData != null) {
                    pis.addAll(buildReceivers(placeData.data, "place"));
                }

                if (classData != null) {
                    pis.addAll(buildReceivers(classData.data, "class"));
                }

                if (groupData != null) {
                    pis.addAll(buildReceivers(groupData.data, "group"));
                }
                message.setToUsers(pis);
                String value = joinReceiverNames(pis);
                ActivityData extraObj = new ActivityData();
                extraObj.setExtension(getString(R.string.publish_v_screen_rang_fmt, value));
                message.setMsgJson(extraObj.toJson());
            }
        }

        // endTime is set here, because the check at the top returns early when a start has no end;
        // both times are sent as GMT strings tagged start and end.
        if (startTime != null) {
            ArrayList<MsgTime> msgTimeList = new ArrayList<>();
            MsgTime mt = new MsgTime();
            mt.setType("start");
            mt.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
            msgTimeList.add(mt);
            mt = new MsgTime();
            mt.setType("end");
            mt.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));
            msgTimeList.add(mt);
            message.setTimes(msgTimeList);
        }
        return message;
    }

    /**
     * Joins names with 、 and drops the trailing separator: for A and B the builder holds A、B、 and
     * returns A、B; null or empty input gives an empty string.
     */
    private String joinReceiverNames(List<PraiseInfo> source) {
        StringBuilder value = new StringBuilder();
        if (Utility.isNotEmpty(source)) {
            for (PraiseInfo pi : source) {
                value.append(pi.getName()).append("、");
            }
            if (value.length() > 0) {
                value.deleteCharAt(value.length() - 1);
            }
            if (value.length() == 0) {
                value.append("");
            }
        }
        return value.toString();
    }

    @Override
    protected boolean isInlineMediaType() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();

        // Sends an auth check for this group and the current user; the reply goes to the listener
        // from getWeakListener.
        VScreenManager vsm = new VScreenManager(getAppContext());
        vsm.checkAuth(groupNumber, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results and codes other than 2 go to the base class; code 2 is the next screen
        // started from the next-step button, and its OK data is handed to setResultAndFinish.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 2:
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_pic_text_message_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_pic_text_message;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_pic_text_message_title;
    }

    @Override
    public void onCancel() {
        // Cancelling only hides the picker; startTime and endTime keep their earlier values.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Sends the ids already chosen for each kind to the selection screen, or null for a kind
        // with nothing chosen.
        if (id == R.id.members) {
            FragmentActivity activity = getActivity();
            String type = messageType;
            String groupId = getGroupNumber();
            ArrayList selData = null;
            if (classData != null && Utility.isNotEmpty(classData.data)) {
                selData = Utility.extractGroupIdList(classData.data);
            }
            ArrayList selData2 = null;
            if (groupData != null && Utility.isNotEmpty(groupData.data)) {
                selData2 = Utility.extractGroupIdList(groupData.data);
            }
            ArrayList selData3 = null;
            if (placeData != null && Utility.isNotEmpty(placeData.data)) {
                selData3 = Utility.extractGroupIdList(placeData.data);
            }
            Intent intent = SelectPublishToVscreenFragment.newIntent(activity, type, groupId, selData,
                    selData2, selData3);
            // onResult replaces all three selections from the returned extras, then shows the all
            // label when the total is zero and the count otherwise.
            startActivityWithCallback(intent, 1, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    Gson gson = GsonUtil.getGson();
                    classData = parseTargets(data, gson,
                            "class_is_open_anonymous");
                    groupData = parseTargets(data, gson,
                            "end_class_initiative ");
                    placeData = parseTargets(data, gson,
                            "in_class_select_stu_push ");

                    int total = 0;
                    total = countRecipients(classData, total);
                    total = countRecipients(groupData, total);
                    total = countRecipients(placeData, total);

                    if (total == 0) {
                        rangeText.setText(R.string.publish_vscreen_rang_all);
                    } else {
                        rangeText.setText(getString(R.string.select_obj_fmt, total));
                    }
                }
            });

        } else if (id == R.id.title_right_btn) {
            // A null message means a check already showed its toast; otherwise the message gets
            // group, sender and message info and goes to the next screen, whose result comes back
            // as request code 2.
            Message message = buildMessage(true);
            if (message == null) {
                return;
            }
            message.setGroupId(getGroupNumber());
            Utility.fillSenderInfo(message);
            fillMessageInfo(message);

            Intent intent = NormalActivity.createMessageIntent(getActivity(), message);
            NormalActivity.applyIntentFlags(intent);
            startActivityForResult(intent, 2);
        } else if (id == R.id.start_time_item) {
            // The picker opens at the current start, or at now when no start is set yet.
            isSelectingStart = true;
            datePicker.setTitleText(getString(R.string.meeting_start_time));
            if (startTime == null) {
                datePicker.setDate(new Date());
            } else {
                datePicker.setDate(startTime);
            }
            datePicker.show();
        } else if (id == R.id.end_time_item) {
            // The end can only be picked once a start exists; the picker opens at the current end,
            // or at the start when no end is set.
            isSelectingStart = false;
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
            } else {
                Date date = endTime != null ? endTime : startTime;
                datePicker.setTitleText(getString(R.string.meeting_end_time));
                datePicker.setDate(date);
                datePicker.show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);

        UIAction.setRightTitleButton(view, R.string.next_step, this);

        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);

        // The byte-length filter is added to the editor's existing filters instead of replacing
        // them; its 200 limit is set after installation on the same instance the editor holds, so
        // it still applies.
        Utility.ByteLengthFilter filter = new Utility.ByteLengthFilter(getActivity());
        getEditor().setFilters(appendInputFilter(getEditor().getFilters(), filter));
        filter.setMaxLength(200);

        View rangeView = view.findViewById(R.id.members);
        UIAction.setKeyTextRes(rangeView, R.string.publish_marquee_message_to);
        rangeText = (TextView) rangeView.findViewById(R.id.value);
        // The range starts at all, matching the null selections.
        rangeText.setText(R.string.publish_vscreen_rang_all);

        View startView = view.findViewById(R.id.start_time_item);
        UIAction.setKeyTextRes(startView, R.string.meeting_start_time);
        UIAction.setValueHintRes(startView, R.string.v_screen_time_hint);
        startTimeText = (TextView) startView.findViewById(R.id.value);
        startView.setOnClickListener(this);

        View endView = view.findViewById(R.id.end_time_item);
        UIAction.setKeyTextRes(endView, R.string.meeting_end_time);
        UIAction.setValueHintRes(endView, R.string.v_screen_time_hint);
        endTimeText = (TextView) endView.findViewById(R.id.value);
        endView.setOnClickListener(this);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);

        // Group types 1 and 2 hide the range row, so no targets can be chosen for them.
        String type = getGroupType();
        if ("1".equals(type) ||
                "2".equals(type)) {
            view.findViewById(R.id.members).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.members).setOnClickListener(this);
        }
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    /**
     * Returns a new array one slot longer with filter last: two existing filters give length 3
     * with filter at index 2, and a null array gives a single-entry array.
     */
    private static InputFilter[] appendInputFilter(InputFilter[] inputFilters, InputFilter filter) {
        int length = inputFilters != null ? inputFilters.length + 1 : 1;
        InputFilter[] copy = new InputFilter[length];
        if (inputFilters != null && inputFilters.length > 0) {
            System.arraycopy(inputFilters, 0, copy, 0, inputFilters.length);
        }
        copy[copy.length - 1] = filter;
        return copy;
    }
}
