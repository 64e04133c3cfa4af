/*
 * Builds the screen for composing and publishing a notice: a title, the recipients (all members or
 * a picked subset), an optional start and end time, and an optional SMS-sync flag. buildMessage
 * extends the base message with these fields. It stops with a toast and returns null at the first
 * invalid step. One DateHourPicker edits both times, and the selectingStart flag, set in onClick,
 * tells onConfirm which field the picked date belongs to. Whether the two time rows show is first
 * set from a cached count, then from the response with request id 5634. buildMessage only adds a
 * time whose row is visible.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupScreenResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageRelation;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.LogUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布通知
 */
@FragmentName("PublishNoticeFragment")
public class PublishNoticeFragment extends TemplateFragment implements PickerBase.PickerEventListener {
    /**
     * Stays null until onViewCreated runs; buildMessage and submitTemplate return early while it
     * is null.
     */
    private EditText titleEdit;
    /**
     * When true, no relation list is attached to the message; every path in onActivityResult that
     * yields no usable selection sets it back to true.
     */
    private boolean selectAllMembers = true;
    /**
     * Members parsed from the picker's JSON result; buildMessage only reads them when
     * selectAllMembers is false, and onClick uses them to preselect ids.
     */
    private List<GroupRelationInfo> selectedMembers;
    private TextView membersView;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Set only in onConfirm after its checks pass; buildMessage rejects a message where just one
     * of the two is set.
     */
    private Date startTime;
    private Date endTime;
    private DateHourPicker datePicker;
    /**
     * Set in onClick just before the shared picker is shown, so onConfirm knows whether to update
     * the start or the end time.
     */
    private boolean selectingStart;
    private CheckBox syncSmsCheck;
    private View syncSmsItem;
    /**
     * Rows that updateTimeItems shows or hides together; a time is only written into the message
     * when its row is visible.
     */
    private View startTimeItem;
    private View endTimeItem;

    protected boolean isDraftEnabled() {
        return true;
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Only the response with id 5634 is handled here, by updating the time rows; every other
        // id goes to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            default:
                super.onRequestResponse(response);
                break;
            case 5634:
                updateTimeItems((GroupScreenResp) response.getData());
                break;
        }

    }

    /**
     * A null response or one whose code is not 1 leaves visibility unchanged. Otherwise a count of
     * 3 shows both rows, while a null, zero or negative count hides both.
     */
    private void updateTimeItems(GroupScreenResp resp) {
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        Integer i = resp.getCount();
        boolean p1 = i != null && i > 0;
        startTimeItem.setVisibility(p1 ? View.VISIBLE : View.GONE);
        endTimeItem.setVisibility(p1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    /**
     * A rejected date shows a toast and returns without dismissing the picker, so the user can
     * pick again. A start must not be later than the current end and not earlier than now. An end
     * must be strictly later than the start, so a start of 10:00 rejects an end of 10:00.
     */
    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        if (selectingStart) {
            if (endTime != null && endTime.before(date)) {
                showShortToast(R.string.meeting_start_before_end_toast);
                return;
            }

            //不能小于当前时间
            if(date.before(new Date())){
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }

            datePicker.dismiss();
            startTime = date;
            startTimeView.setText(TimeUtil.formatDisplayTime(getActivity(), startTime.getTime()));
        } else {
            if (startTime != null) {
                if (date.before(startTime) || date.getTime() == startTime.getTime()) {
                    showShortToast(R.string.meeting_end_before_start_toast);
                    return;
                }
            }

            datePicker.dismiss();
            endTime = date;
            endTimeView.setText(TimeUtil.formatDisplayTime(getActivity(), endTime.getTime()));
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // Any open picker is hidden when the soft keyboard appears.
        datePicker.hide();
    }

    @Override
    protected int getDraftMode() {
        return 2;
    }

    @Override
    protected void restoreMessage(Message message) {
        // The base class restores the shared fields; the title is only overwritten when the draft
        // holds one.
        super.restoreMessage(message);
        String title = message.getTitle();
        if (title != null) {
            titleEdit.setText(title);
        }
    }

    @Override
    protected void submitMessage(@NonNull Message message) {
        String title = message.getTitle();
        // A null title clears the field instead of leaving the old text.
        titleEdit.setText(StringUtil.nullToEmpty(title));
    }

    @Override
    protected Message buildMessage(boolean quiet) {

        // Can be called before the view exists; returning null then means no message.
        if(titleEdit == null){
            return null;
        }

        String title = titleEdit.getText().toString().trim();
        // The empty-title check runs only when quiet is true; submitTemplate checks the title on
        // its own before submitting.
        if (quiet && StringUtil.isEmpty(title)) {
            showShortToast(R.string.publish_notice_err_empty_title);
            return null;
        }

        // Times must be given as a pair; a single start or a single end is rejected before the
        // base message is built.
        if (startTime != null &&  endTime == null) {
            showShortToast(R.string.meeting_end_time_toast);
            return null;
        } else if(endTime != null && startTime == null) {
            showShortToast(R.string.meeting_start_time_toast);
            return null;
        }

        Message message = super.buildMessage(quiet);
        if (message == null) {
            return null;
        }

        message.setTitle(title);
        // Each picked member becomes one relation of type "cc" carrying id, name, avatar and
        // mobile, and the message is marked with hasRelations "1".
        if (!selectAllMembers) {
            List<MessageRelation> relations = new ArrayList<>();
            for (GroupRelationInfo m : selectedMembers) {
                MessageRelation r = new MessageRelation();
                relations.add(r);
                r.setUserId(m.getUserId());
                r.setName(m.getName());
                r.setAvatar(m.getAvatar());
                r.setType("cc");
                r.setMobile(m.getMobile());
            }
            message.setRelations(relations);
            message.setHasRelations("1");
        }

        // The start entry always starts a fresh list, and the end entry is appended to that list
        // or to a new one. With both set, the list holds start first, then end.
        if (startTime != null && startTimeItem.getVisibility() == View.VISIBLE) {
            ArrayList<MsgTime> t = new ArrayList<>();
            message.setTimes(t);
            MsgTime m = new MsgTime();
            m.setType("start");
            m.setSetTime(TimeUtil.formatDate(getActivity(), startTime));
            t.add(m);
        }

        if (endTime != null && endTimeItem.getVisibility() == View.VISIBLE) {
            List<MsgTime> t = message.getTimes();
            if (t == null) {
                t = new ArrayList<>();
                message.setTimes(t);
            }
            message.setTimes(t);
            MsgTime m = new MsgTime();
            m.setType("end");
            m.setSetTime(TimeUtil.formatDate(getActivity(), endTime));
            t.add(m);
        }

        // The extension is only set when the SMS row was made visible in onActivityCreated and its
        // box is checked; otherwise buildMessage leaves it untouched.
        if(ViewUtil.isVisible(syncSmsItem) && syncSmsCheck.isChecked()){
            ActivityData activityData = new ActivityData();
            activityData.syncSms = "1";
            message.setExtension(activityData.toJson());
        }
        return message;

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // The current selection is passed as preselected ids with duplicates removed; picked
            // members with ids A, B, A give [A, B]. With no selection, null is passed.
            ArrayList<String> ids = null;
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                ids = new ArrayList<String>();
                for (GroupRelationInfo m : selectedMembers) {
                    String id2 = m.getUserId();
                    if (!ids.contains(id2)) {
                        ids.add(id2);
                    }
                }
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), true, ids, null);
            GroupMembers.putSelectType(intent, 6);
            GroupMembers.putSelectAll(intent, selectAllMembers);
            // Request code 1 is handled in onActivityResult.
            startActivityForResult(intent, 1);
        } else if (id == R.id.start_time) {
            selectingStart = true;
            Date d = startTime;
            // With no start chosen yet, the picker opens at the current time.
            if (d == null) {
                d = new Date();
            }
            datePicker.setTitleText(getString(R.string.publish_school_notice_start_time));
            datePicker.setDate(d);
            datePicker.show();
        } else if (id == R.id.end_time) {
            selectingStart = false;
            Date d = endTime;
            if (d == null) {
                // With no end chosen yet, the picker opens at the chosen start time.
                d = startTime;
            }
            datePicker.setTitleText(getString(R.string.publish_school_notice_end_time));
            datePicker.setDate(d);
            datePicker.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after the fragment is detached is ignored, since the views may no
        // longer be usable.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        String json = data.getStringExtra("text");
                        if (!StringUtil.isEmpty(json)) {
                            // The picker's select-all flag is read only when the "text" JSON is
                            // non-empty.
                            selectAllMembers = data.getBooleanExtra("select_all", false);
                            Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                            }.getType();
                            try {
                                // A parse failure is logged and treated as an empty selection,
                                // which falls back to all members below.
                                selectedMembers = GsonUtil.getGson().fromJson(json, type);
                            } catch (Exception e) {
                                LogUtil.errorWithThrowable("PublishNoticeFragment", "at fromJson error", e);
                                selectedMembers = null;
                            }

                            // The fragment falls back to all members when the picker says so or
                            // the list is null or empty. Otherwise the label shows the count: 4
                            // parsed members with select_all false shows the formatted text for 4.
                            if (selectAllMembers || selectedMembers == null || selectedMembers.isEmpty()) {
                                selectAllMembers = true;
                                membersView.setText(R.string.publish_notice_members_all);
                            } else {
                                membersView.setText(getString(R.string.publish_notice_members_fmt, selectedMembers.size()));
                            }
                            break;
                        }
                    }
                    // Reached when the intent or its JSON is missing, so the selection is reset to
                    // all members.
                    selectedMembers = null;
                    membersView.setText(R.string.publish_notice_members_all);
                    selectAllMembers = true;
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds every view the other methods use. The member row gets its click listener but starts
     * hidden.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

         LinearLayout layout = (LinearLayout) view.findViewById(R.id.content);
        addSignatureItem(layout, 1);

        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.input_line), R.drawable.bg_input_line_divider);
        titleEdit = (EditText) view.findViewById(R.id.notice_title);
        titleEdit.setHint(R.string.questionnaire_title);

        membersView = (TextView) view.findViewById(R.id.notice_obj).findViewById(R.id.value);
        TextView key = (TextView) view.findViewById(R.id.notice_obj).findViewById(R.id.key);
        key.setText(R.string.publish_notice_members);
        membersView.setText(R.string.publish_notice_members_all);
        view.findViewById(R.id.notice_obj).setOnClickListener(this);
        view.findViewById(R.id.notice_obj).setVisibility(View.GONE);

        startTimeView = UIAction.bindValueItem(view, R.id.start_time, R.string.publish_school_notice_start_time, this, R.string.v_screen_time_hint);
        endTimeView = UIAction.bindValueItem(view, R.id.end_time, R.string.publish_school_notice_end_time, this, R.string.v_screen_time_hint);
        // The row views are taken from the bound value views, so updateTimeItems and buildMessage
        // can check and change the whole row's visibility.
        startTimeItem = UIAction.getTaggedView(startTimeView, R.id.item);
        endTimeItem = UIAction.getTaggedView(endTimeView, R.id.item);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        datePicker.setHourEnabled(true);

        syncSmsItem = view.findViewById(R.id.sync_sms_item);
        // The SMS row is looked up here but only made visible in onActivityCreated.
        syncSmsCheck = UIAction.setCheckBoxItem(view, R.id.sync_sms_item, R.string.sync_sms_mes, false);
    }

    /**
     * The cached count is applied first, so the time rows reflect the last known state right away.
     * Then a fresh count is requested with this fragment as listener target, and its result is
     * applied when onRequestResponse receives id 5634.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();

        //读取本地缓存
        final GroupScreenResp root = Utility.readCache(getActivity(), getCurrentUserId(), VScreenManager.vscreenCountKey(groupNumber), GroupScreenResp.class);
        updateTimeItems(root);


        VScreenManager vm = new VScreenManager(getActivity().getApplicationContext());
        vm.getVScreenCountBySchoolGroupNumber(groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));

        // The SMS option shows only when a group app with type "1327" exists for this group and
        // user.
        if (ContentQueries.GroupApp.findByGroupAndType(getActivity(), groupNumber, "1327", getCurrentUserId()) != null) {
            ViewUtil.setVisible(syncSmsItem);
        }

    }


    @Override
    protected int getLayoutRes() {
        return R.layout.publish_notice;
    }

    @Override
    protected int getHintRes() {
        return R.string.notic_hint;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_notice_title;
    }

    /**
     * Unlike buildMessage, this always requires a non-empty trimmed title; otherwise it shows a
     * toast and the base submit never runs.
     */
    @Override
    protected void submitTemplate(int type) {
        if (titleEdit == null) {
            return;
        }

        String title = titleEdit.getText().toString().trim();
        if (StringUtil.isEmpty(title)) {
            showShortToast(R.string.publish_notice_err_empty_title);
            return;
        }
        super.submitTemplate(type);
    }
}
