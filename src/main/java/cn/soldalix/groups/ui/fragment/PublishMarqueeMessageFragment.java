/*
 * Builds the screen for publishing a marquee message: a required sign text, an optional publish
 * range, and an optional start/end time window on top of the base content editor. Tapping the
 * range row opens a selection screen whose result replaces the three range fields (class, group,
 * place) and updates the range label. The time rows share one date picker, and selectingStartTime
 * tells onConfirm which of startDate or endDate the picked value goes to. buildMessage checks the
 * inputs, then fills the base message with the sign, the range recipients and the time window. A
 * server response to the check started in onActivityCreated shows or hides the title bar's confirm
 * button.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.architecture.publish_to_vscreen.SelectPublishToVscreenFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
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
 * 跑马灯发布
 * class <code>PublishMarqueeMessageFragment</code>
 */
@FragmentName("PublishMarqueeMessageFragment")
public class PublishMarqueeMessageFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    private TextView rangText;
    private TextView startTimeText;
    private TextView endTimeText;
    private EditText signEditText;
    private String title;
    private DateHourPicker datePicker;
    private Date startDate;
    private Date endDate;
    /**
     * Set by the row that opened the picker; onConfirm reads it to decide which date gets the
     * picked value.
     */
    private boolean selectingStartTime;
    /**
     * Each range is null until the selection screen returns, and null again if that screen's
     * result lacks its key.
     */
    private GroupSelection2 classRange;
    private GroupSelection2 groupRange;
    private GroupSelection2 placeRange;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_marquee_message;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected String getTitle() {
        return StringUtils.nullToEmpty(title);
    }

    /**
     * Returns null, after a toast where the input is at fault, whenever a check fails. A start
     * time with no end time is rejected, and so is an end time equal to or before the start. An
     * end time alone passes because only startDate gates the checks.
     */
    @Override
    protected Message buildMessage(boolean viaAgent) {
        if (startDate != null) {
            if (endDate == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return null;
            } else if (startDate.equals(endDate) || endDate.before(startDate)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return null;
            }
        }
        // The sign is trimmed first, so text made only of spaces counts as empty.
        String sign = signEditText.getText().toString().trim();
        if (StringUtils.isBlank(sign)) {
            showShortToast(R.string.publish_marquee_message_err_empty_sign);
            return null;
        }
        // The base class builds the shared parts of the message and may itself return null, which
        // is passed on as-is.
        Message m = super.buildMessage(viaAgent);
        if (m == null) {
            return null;
        }
        ActivityData activityData = new ActivityData();
        activityData.setTitle(sign);
        // The JSON is written here with only the title, so group types "1" and "2", which skip the
        // range block, still carry the sign.
        m.setMsgJson(activityData.toJson());
        m.setMsgType("4");
        String classType = getGroupType();
        // Group types "1" and "2" have no range row (see onViewCreated), so the range block is
        // skipped for them.
        if (!"1".equals(classType) && !"2".equals(classType)) {
            // The message is private if any chosen range does not cover everything. For example, a
            // place range with selectAll false makes it private even if the class range has
            // selectAll true.
            if ((this.placeRange != null && !this.placeRange.selectAll)
                    || (this.groupRange != null && !this.groupRange.selectAll)
                    || (this.classRange != null && !this.classRange.selectAll)) {
                m.setIsPrivate("1");
                // Recipients are taken from every non-null range, including ones with selectAll
                // set, in the order place, class, group.
                List<PraiseInfo> list = CollectionFactory.newList();
                if (this.placeRange != null) {
                    addSelectionResult(list, this.placeRange.data, "place");
                }
                if (this.classRange != null) {
                    addSelectionResult(list, this.classRange.data, "class");
                }
                if (this.groupRange != null) {
                    addSelectionResult(list, this.groupRange.data, "group");
                }
                m.setToUsers(list);
                // The extension shows the recipients' names joined by getResultString inside the
                // range format string.
                activityData.setExtension(getString(R.string.publish_v_screen_rang_fmt, getResultString(list)));

            } else {
                activityData.setExtension(getString(R.string.publish_v_screen_rang_fmt, getString(R.string.publish_vscreen_rang_all)));
            }
            // The JSON is written again because the extension was set after the first toJson call.
            m.setMsgJson(activityData.toJson());
        }
        // endDate is non-null here, because the checks at the top return early when a start date
        // has no end date.
        if (startDate != null) {
            ArrayList<MsgTime> times = new ArrayList<>();
            MsgTime time = new MsgTime();
            time.setType("start");
            time.setSetTime(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), startDate));
            times.add(time);
            time = new MsgTime();
            time.setType("end");
            time.setSetTime(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), endDate));
            times.add(time);
            m.setTimes(times);
        }
        return m;
    }

    /**
     * Joins the names with "、" and removes the trailing separator, so names "A" and "B" give
     * "A、B". An empty or null list gives "".
     */
    private String getResultString(List<PraiseInfo> sl) {
        StringBuilder result = new StringBuilder();
        if (Utility.isNotEmpty(sl)) {
            for (PraiseInfo s : sl) {
                result.append(s.getName()).append("、");
            }
            if (result.length() > 0) {
                result.deleteCharAt(result.length() - 1);
            }
            if (result.length() == 0) {
                result.append("");
            }
        }
        return result.toString();
    }

    /**
     * Adds one recipient per group entry, using the entry's id and name, type "cc", and the given
     * type as userType. A null or empty list adds nothing.
     */
    private void addSelectionResult(List<PraiseInfo> praiseInfos, List<GroupInfo> groupInfos, String type) {
        if (Utility.isNotEmpty(groupInfos)) {
            for (GroupInfo groupInfo : groupInfos) {
                PraiseInfo praiseInfo = new PraiseInfo();
                praiseInfos.add(praiseInfo);
                praiseInfo.setUserId(groupInfo.getId());
                praiseInfo.setName(groupInfo.getName());
                praiseInfo.setType("cc");
                praiseInfo.setUserType(type);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        VScreenManager vScreenManager = new VScreenManager(getAppContext());
        // The check's result comes back through onRequestResponse.
        vScreenManager.checkAuth(groupNumber, getCurrentUserId(), getWeakListener());
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only this request id is handled here; all other responses go to the base class.
        if (requestId != 5635) {
            super.onRequestResponse(response);
            return;
        }
        BaseResp r = (BaseResp) response.getData();
        if (r == null) {
            return;
        }

        // Code 1 shows the confirm image button with this fragment as its listener, so its clicks
        // reach super.onClick. Code 16 hides that button, and any other code leaves the title bar
        // as it is.
        if (r.getCode() == 1) {
            UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
        } else if (r.getCode() == 16) {
            View view = getView();
            int[] ids = {R.id.title_right_img_btn};
            ViewUtil.hideViews(view, ids);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.members) {
            // The currently chosen ids of each range are passed back in so the selection screen
            // can show them. A range that is null or empty is sent as null. Request code 1 is used
            // for the result.
            startActivityWithCallback(SelectPublishToVscreenFragment.newIntent(getActivity(), messageType, getGroupNumber(),
                    this.classRange != null && Utility.isNotEmpty(this.classRange.data) ? Utility.extractGroupIdList(this.classRange.data) : null,
                    this.groupRange != null && Utility.isNotEmpty(this.groupRange.data) ? Utility.extractGroupIdList(this.groupRange.data) : null,
                    this.placeRange != null && Utility.isNotEmpty(this.placeRange.data) ? Utility.extractGroupIdList(this.placeRange.data) : null
            ), 1, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    Gson gson = GsonUtil.getGson();
                    // Each range is read from its own extra key and fully replaces the previous
                    // selection.
                    classRange = parseSelection(data, gson, "class_is_open_anonymous");
                    groupRange = parseSelection(data, gson, "end_class_initiative ");
                    placeRange = parseSelection(data, gson, "in_class_select_stu_push ");
                    int count = countMembers(classRange, 0);
                    count = countMembers(groupRange, count);
                    count = countMembers(placeRange, count);


                    // The label shows the total number of selected entries across the three
                    // ranges. For example, 2 classes, no groups and 3 places give 5. A total of 0
                    // shows the "all" text.
                    if (count == 0) {
                        rangText.setText(R.string.publish_vscreen_rang_all);
                    } else {
                        rangText.setText(getString(R.string.select_obj_fmt, count));
                    }
                }
            });
        } else if (id == R.id.start_time_item) {
            selectingStartTime = true;
            datePicker.setTitleText(getString(R.string.meeting_start_time));
            // With no start date yet, the picker opens at the current time.
            if (startDate == null) {
                datePicker.setDate(new Date());
            } else {
                datePicker.setDate(startDate);
            }
            datePicker.show();
        } else if (id == R.id.end_time_item) {
            selectingStartTime = false;
            // The end time can only be picked after a start time exists. The picker then opens at
            // the current end time, or at the start time if no end time is set.
            if (startDate == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            Date d = endDate != null ? endDate : startDate;
            datePicker.setTitleText(getString(R.string.meeting_end_time));
            datePicker.setDate(d);
            datePicker.show();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Returns null when the extra is missing; otherwise parses the JSON string into a selection
     * with Gson.
     */
    private GroupSelection2 parseSelection(Intent data, Gson gson, String key) {
        if (data.hasExtra(key)) {
            String json = data.getStringExtra(key);
            return gson.fromJson(json, GroupSelection2.class);
        }
        return null;
    }

    /**
     * Adds the size of the selection's data list to the running total and returns it. A null
     * selection or an empty list leaves the total unchanged.
     */
    private int countMembers(GroupSelection2 group, int count) {
        if (group != null && Utility.isNotEmpty(group.data)) {
            count += group.data.size();
        }
        return count;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the base editor's image, emoji, mention, tag, recording, file and apps tools.
        View v = view.findViewById(R.id.pick_image);
        v.setVisibility(View.GONE);
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);

//发布人
        signEditText = (EditText) view.findViewById(R.id.sign).findViewById(R.id.sign_value);

//  发布范围
        View membersView = view.findViewById(R.id.members);
        UIAction.setKeyTextRes(membersView, R.string.publish_marquee_message_to);
        rangText = (TextView) membersView.findViewById(R.id.value);
        rangText.setText(R.string.publish_vscreen_rang_all);
//开始时间
        View startTimeItem = view.findViewById(R.id.start_time_item);
        UIAction.setKeyTextRes(startTimeItem, R.string.meeting_start_time);
        UIAction.setValueHintRes(startTimeItem, R.string.v_screen_time_hint);
        startTimeText = (TextView) startTimeItem.findViewById(R.id.value);
        startTimeItem.setOnClickListener(this);

        View endTimeItem = view.findViewById(R.id.end_time_item);
        UIAction.setKeyTextRes(endTimeItem, R.string.meeting_end_time);
        UIAction.setValueHintRes(endTimeItem, R.string.v_screen_time_hint);
        endTimeText = (TextView) endTimeItem.findViewById(R.id.value);
        endTimeItem.setOnClickListener(this);
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Future dates must be selectable because onConfirm rejects any start time in the past.
        datePicker.setSelectFutureEnabled(true);

        String type = getGroupType();
        boolean isSchool = "5".equals(type);
        // Group type "5" hides the footer.
        if (isSchool) {
            view.findViewById(R.id.footer).setVisibility(View.GONE);
        }
        // For group types "1" and "2" the range row is hidden and gets no click listener, which
        // matches buildMessage skipping the range block for these types.
        if ("1".equals(type) || "2".equals(type)) {
            view.findViewById(R.id.members).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.members).setOnClickListener(this);
        }
        EditText content = getEditor();
        content.setHint(R.string.publish_marquee_message_hint_content);
        // The content editor is limited by a byte-length filter with a limit of 200.
        content.setFilters(new InputFilter[]{new Utility.ByteLengthFilter(getActivity(), 200)});
    }

    /**
     * On a rejected value the picker stays open so another time can be picked; it is dismissed
     * only when a value is stored.
     */
    @Override
    public void onConfirm() {
        Date d = datePicker.getDate();
        if (d == null) {
            return;
        }
        if (selectingStartTime) {
            // A start time after an existing end time is rejected. A start equal to the end passes
            // here but is rejected later by buildMessage.
            if (endDate != null) {
                if (endDate.before(d)) {
                    showShortToast(R.string.meeting_start_before_end_toast);
                    return;
                }
            }
            // A start time earlier than now is rejected.
            if (new Date().after(d)) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }
            datePicker.dismiss();
            startDate = d;
            startTimeText.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startDate.getTime()));
            endTimeText.setHint(R.string.hint_should);
        } else {
            // An end time before the start time is rejected. An equal end time is stored here but
            // rejected by buildMessage.
            if (startDate != null) {
                if (d.before(startDate)) {
                    showShortToast(R.string.meeting_end_before_start_toast);
                    return;
                }
            }
            datePicker.dismiss();
            endDate = d;
            endTimeText.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endDate.getTime()));
        }
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The picker is hidden while the soft keyboard is up, so the two do not overlap.
        if (datePicker != null) {
            datePicker.hide();
        }
    }
}
