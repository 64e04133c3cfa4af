/*
 * Lets the user write a group text message, optionally with a start and end time, recipients from
 * three selection lists and a visible range, then either save and publish it at once or pass it on
 * to the marquee-message screen. onCreate reads the group and message fields from the arguments,
 * and onViewCreated uses them to decide which rows are shown. onActivityCreated loads the saved
 * visible range and starts an auth check; a code-1 reply to request id 5635 adds a right title
 * button. Both submit paths call buildMessage, which checks the times and text and builds
 * recipients from the selection fields and mVisualRang. One date picker serves both time rows, and
 * meetingMode tells onConfirm which date to write.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.publish_to_vscreen.SelectPublishToVscreenFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布文本消息
 */
@FragmentName("PublishTextMessageFragment")
public class PublishTextMessageFragment extends TitleBarFragment implements PickerBase.PickerEventListener, KeyboardCallback {

    /**
     * Request code for the marquee-message screen; an OK result is handed straight back through
     * setResultAndFinish, which closes this screen too.
     */
    private static final int REQUEST_MARQUEE_MESSAGE = 2;
    /**
     * Request code for the visible-range screen; onActivityResult parses its "text" extra into a
     * ClickableOption.
     */
    private static final int VISUAL_RANGE_REQUEST = 206;

    private String groupId;
    private String groupNumber;
    private String groupType;
    private String groupName;
    /**
     * Read from the "message_type" argument; it is also part of the key for the saved visible
     * range, and types "1001" and "1235" get a private default when nothing is saved.
     */
    private String messageType;
    private EditText mEditText;
    private TextView mStartTimeText;

    private TextView mMembersText;
    /**
     * True while the picker edits the start time and false for the end time; onClick sets it
     * before showing the picker and onConfirm reads it.
     */
    private boolean meetingMode;
    /**
     * The three selections below are replaced together from the recipient picker's result; null
     * means that key was absent, and buildMessage treats null or selectAll as everyone.
     */
    private GroupSelection2 placeSelection;
    private GroupSelection2 groupSelection;
    private GroupSelection2 classSelection;
    private TextView mVisualRangeDesc;
    private ImageView mVisualRangeIco;
    /**
     * Last option accepted by updateVisualRange; a null option or an empty selection never
     * overwrites it, so the previous choice stays in effect for buildMessage.
     */
    private ClickableOption mVisualRang;
    private View mVisualRangeView;

    private DateHourPicker mDatePicker;

    private TextView mEndTimeText;
    private Date startDate;
    private Date endDate;
    /**
     * Set once a save succeeds, so later taps on the publish button return early inside the
     * synchronized block.
     */
    private boolean submitting;

    /**
     * Adds the size of gs.data to a running total, with null or empty adding nothing; for example
     * class 2, group null and place 3 give 0 → 2 → 2 → 5.
     */
    private int addCount(GroupSelection2 gs, int totalCount) {
        if (gs != null && Utility.isNotEmpty(gs.data)) {
            return totalCount + gs.data.size();
        }
        return totalCount;
    }

    /**
     * Returns null when the key is missing, otherwise the Gson-parsed JSON string; data itself is
     * dereferenced, so it must not be null.
     */
    private GroupSelection2 getGroupSelect(Intent data, Gson gson, String key) {
        GroupSelection2 groupSelection = null;
        if (data.hasExtra(key)) {
            String selection = data.getStringExtra(key);
            groupSelection = gson.fromJson(selection, GroupSelection2.class);
        }
        return groupSelection;
    }

    /**
     * Turns each group into a "cc" recipient with the given object type; a null or empty list
     * yields an empty mutable list, so callers can addAll without a null check.
     */
    @NonNull
    private List<PraiseInfo> getRecipients(List<GroupInfo> groups, String type) {
        List<PraiseInfo> objects = CollectionFactory.newList();

        if (Utility.isNotEmpty(groups)) {
            PraiseInfo item;
            for (GroupBaseInfo group : groups) {
                item = new PraiseInfo();
                objects.add(item);
                item.setId(group.getId());
                item.setName(group.getName());
                item.setSendType("cc");
                item.setObjType(type);
            }
        }
        return objects;
    }

    /**
     * Builds an array one longer than the existing filters, copies them in order and puts
     * newFilter last, so filters from the layout are kept; two existing filters give length 3 with
     * newFilter at index 2, and null gives an array of one.
     */
    private static InputFilter[] combineInputFilter(InputFilter[] existFilter, InputFilter newFilter) {
        int existFilterLen = existFilter == null ? 1 : existFilter.length + 1;
        InputFilter[] filters = new InputFilter[existFilterLen];
        if (existFilter != null && existFilter.length > 0) {
            System.arraycopy(existFilter, 0, filters, 0, existFilter.length);
        }
        filters[filters.length - 1] = newFilter;
        return filters;
    }

    /**
     * Joins names with "、" and drops the last separator; names A and B give "A、B", and a null or
     * empty list gives "".
     */
    private String getRecipientNames(List<PraiseInfo> objects) {
        StringBuilder builder = new StringBuilder();
        if (Utility.isNotEmpty(objects)) {
            for (PraiseInfo info : objects) {
                builder.append(info.getName()).append("、");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            if (builder.length() == 0) {
                builder.append("");
            }
        }
        return builder.toString();
    }

    /**
     * 更新可见范围
     *
     * @param op 可见范围
     */
    private void updateVisualRange(final ClickableOption op) {
        // A null option shows the public text and icon but returns before mVisualRang is set, so
        // the earlier option is kept.
        if (op == null) {
            mVisualRangeDesc.setText(getString(R.string.message_visual_public));
            mVisualRangeIco.setImageResource(R.drawable.bg_message_open);
            return;
        }

        String value = op.getValue();
        if ("visual_public".equals(value)) {
            mVisualRangeDesc.setText(op.getName());
            mVisualRangeIco.setImageResource(R.drawable.bg_message_open);
        } else if ("visual_private".equals(value)) {
            mVisualRangeDesc.setText(getString(R.string.message_visual_private_tip));
            mVisualRangeIco.setImageResource(R.drawable.bg_message_private);
        } else {
            // Any other value summarises its selection; a missing or empty selection returns
            // early, leaving the label, icon and mVisualRang unchanged.
            GroupSelection ss = op.getSelection();
            if (ss == null) {
                return;
            }

            do {
                // For group type "5" or "9" the label counts selected groups; for other types it
                // counts selected members.
                if ("5".equals(groupType) || "9".equals(groupType)) {
                    List<GroupInfo> gs = ss.getGroups();
                    if (gs == null || gs.isEmpty()) {
                        return;
                    }
                    mVisualRangeDesc.setText(getString(R.string.group_count_fmt, gs.size()));
                } else {
                    List<GroupRelationInfo> info = ss.getMembers();
                    if (info == null || info.isEmpty()) {
                        return;
                    }
                    // contactCount counts members with a non-empty contact id, and groupCount is
                    // the rest, but only when at least one contact exists; 5 members with 3
                    // contact ids give 3 and 2 and the combined format, and 0 contact ids give the
                    // plain count of 5.
                    int contactCount = 0;
                    for (GroupRelationInfo r : info) {
                        if (!StringUtils.isEmpty(r.getContactId())) {
                            contactCount++;
                        }
                    }
                    int groupCount = contactCount > 0 ? info.size() - contactCount : 0;
                    if (groupCount > 0 && contactCount > 0) {
                        mVisualRangeDesc.setText(getString(R.string.group_and_mem_info_count_fmt, contactCount, groupCount));
                    } else if (groupCount == 0 && contactCount > 0) {
                        mVisualRangeDesc.setText(getString(R.string.group_oney_info_count_fmt, contactCount));
                    } else if (contactCount == 0) {
                        mVisualRangeDesc.setText(getString(R.string.group_info_count_fmt, info.size()));
                    }
                }
            } while (false);
            // The icon tells "private_part_publish" apart from every other selection-based value.
            if ("private_part_publish".equals(op.getValue())) {
                mVisualRangeIco.setImageResource(R.drawable.bg_message_see);
            } else {
                mVisualRangeIco.setImageResource(R.drawable.bg_message_see_no);
            }
        }
        // Stored only after the label and icon are set, so mVisualRang always matches what is
        // shown.
        mVisualRang = op;
    }

    protected int getTitleResId() {
        return R.string.publish_text_message_title;
    }

    @Override
    public void onCancel() {
        if (mDatePicker != null) {
            mDatePicker.dismiss();
        }
    }

    /**
     * Checks the picked time against the other bound and closes the picker only when it passes, so
     * a rejected time leaves the picker open. The start time may not be after a set end time or
     * earlier than now; the end time may not be before the start time. An end equal to the start
     * passes here but is rejected later by buildMessage.
     */
    @Override
    public void onConfirm() {
        Date time = mDatePicker.getDate();
        if (time == null) {
            return;
        }
        if (meetingMode) {
            if (endDate != null && endDate.before(time)) {
                showShortToast(R.string.meeting_start_before_end_toast);
                return;
            }
            Date now = new Date();
            //如果时间早于当前时间，不允许
            if (now.after(time)) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }

            mDatePicker.dismiss();
            startDate = time;
            mStartTimeText.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startDate.getTime()));
            // Once a start exists, the end row hint changes to prompt for an end time.
            mEndTimeText.setHint(R.string.hint_should);
        } else {
            if (startDate != null && time.before(startDate)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            mDatePicker.dismiss();
            endDate = time;
            mEndTimeText.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endDate.getTime()));
        }
    }

    @Override
    public void onLayoutChanged(boolean update, int hour, int minute, int year, int month) {
    }

    @Override
    public boolean onKeyboardHidden(int index) {
        return false;
    }

    @Override
    public void onKeyboardShown(int pickerId) {
        // Hides the picker while the keyboard is up.
        if (mDatePicker != null) {
            mDatePicker.hide();
        }
    }

    @Override
    public void onResponse(Response response) {
        // Only replies with request id 5635 are handled here; all others go to the superclass.
        if (response.getRequestInfo().getRequestId() != 5635) {
            super.onResponse(response);
            return;
        }

        BaseResp data = (BaseResp) response.getData();
        if (data == null) {
            return;
        }
        // On code 1, a right title button labelled next_step is added, with this fragment as its
        // click listener; null data does nothing.
        if (data.getCode() == 1) {
            UIAction.setRightTitleButton(getView(), R.string.next_step, this);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Hides an open picker and always returns false.
        if (mDatePicker != null) {
            mDatePicker.hide();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mVisualRangeView is set in onViewCreated even when it is hidden, so the saved range is
        // still loaded for group types "5" and "9".
        if (mVisualRangeView != null) {
            Context ctx = getActivity();
            ClickableOption op = UserPrefsCache.loadVisualRange(ctx, getCurrentUserId(), groupNumber, messageType);
            // When nothing is saved for message type "1001" or "1235", a private option is created
            // and saved, so later visits load it from the cache.
            if (op == null && ("1001".equals(messageType) || "1235".equals(messageType))) {
                op = new ClickableOption();
                op.setValue("visual_private");
                op.setName(getString(R.string.message_visual_private));
                UserPrefsCache.saveVisualRange(ctx, getCurrentUserId(), groupNumber, messageType, op);
            }
            updateVisualRange(op);
        }

        ensureHandler();
        VScreenManager sgm = new VScreenManager(getAppContext());
        // The reply reaches onResponse through the weak listener.
        sgm.checkAuth(groupNumber, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here; every other result code goes straight to the
        // superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case VISUAL_RANGE_REQUEST:
                    do {
                        if (data == null) {
                            break;
                        }

                        // A missing or empty "text" extra leaves the visible range as it was.
                        String value = data.getStringExtra("text");
                        if (StringUtils.isEmpty(value)) {
                            break;
                        }

                        ClickableOption s = ClickableOption.fromString(value);
                        updateVisualRange(s);
                    } while (false);
                    break;

                case REQUEST_MARQUEE_MESSAGE:
                    setResultAndFinish(data);
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // The lock and the submitting flag allow only one publish. If saveMessage returns
            // null, nothing is sent, the flag stays false and the user can tap again.
            synchronized (this) {
                if (submitting) {
                    return;
                }
                Message msg = buildMessage();
                if (msg == null) {
                    return;
                }
                MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
                String userId = getCurrentUserId();
                if (mm.saveMessage(msg, userId) != null) {
                    submitting = true;
                    // The id and create time are cleared on the saved object before
                    // publishGroupMessage2 gets it, and the screen then finishes with no result
                    // data.
                    msg.setId(null);
                    msg.setCreateTime(null);
                    mm.publishGroupMessage2(msg, userId, null);
                    setResultAndFinish((Intent) null);
                }
            }
        } else if (id == R.id.members) {
            FragmentActivity activity = getActivity();
            // Passes the group ids of each current selection, or null for any empty one, and gets
            // the answer through the callback under request code 1.
            startActivityWithCallback(SelectPublishToVscreenFragment.newIntent(activity, messageType, groupNumber,
                    classSelection != null && Utility.isNotEmpty(classSelection.data) ? Utility.extractGroupIdList(classSelection.data) : null,
                    groupSelection != null && Utility.isNotEmpty(groupSelection.data) ? Utility.extractGroupIdList(groupSelection.data) : null,
                    placeSelection != null && Utility.isNotEmpty(placeSelection.data) ? Utility.extractGroupIdList(placeSelection.data) : null),
                    1, new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            Gson gson = GsonUtil.getGson();
                            // Every result replaces all three selections, so a missing key clears
                            // that selection; a total of 0 shows the "all" label, otherwise the
                            // count.
                            classSelection = getGroupSelect(data, gson, "class_is_open_anonymous");
                            groupSelection = getGroupSelect(data, gson, "end_class_initiative ");
                            placeSelection = getGroupSelect(data, gson, "in_class_select_stu_push ");
                            int count = addCount(classSelection, 0);
                            count = addCount(groupSelection, count);
                            count = addCount(placeSelection, count);
                            if (count == 0) {
                                mMembersText.setText(R.string.publish_vscreen_rang_all);
                            } else {
                                mMembersText.setText(getString(R.string.select_obj_fmt, count));
                            }
                        }
                    });
        } else if (id == R.id.start_time_item) {
            // The picker opens at the existing start time or at now.
            meetingMode = true;
            mDatePicker.setTitleText(getString(R.string.meeting_start_time));
            if (startDate == null) {
                mDatePicker.setDate(new Date());
            } else {
                mDatePicker.setDate(startDate);
            }
            mDatePicker.show();
        } else if (id == R.id.end_time_item) {
            // The end time needs a start time first, and the picker opens at the existing end time
            // or else at the start time.
            meetingMode = false;
            if (startDate == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            Date time = endDate != null ? endDate : startDate;
            mDatePicker.setTitleText(getString(R.string.meeting_end_time));
            mDatePicker.setDate(time);
            mDatePicker.show();
        } else if (id == R.id.visual_range) {
            Intent intent = NormalActivity.newVisualRangeIntent(getActivity(), groupId, groupNumber, groupName, groupType, messageType);
            startActivityForResult(intent, VISUAL_RANGE_REQUEST);
        } else if (id == R.id.title_right_btn) {
            // Builds and checks the message, then opens the marquee screen with it, adding this
            // fragment's arguments to the intent; the result returns under
            // REQUEST_MARQUEE_MESSAGE.
            Message msg = buildMessage();
            if (msg == null) {
                return;
            }
            Intent intent = NormalActivity.newMarqueeMessageIntent(getActivity(), msg);
            intent.putExtras(getArguments());
            startActivityForResult(intent, REQUEST_MARQUEE_MESSAGE);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments exist; any missing key leaves its field null.
        final Bundle arguments = getArguments();
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupType = arguments.getString("group_type");
        groupName = arguments.getString("group_name");
        messageType = arguments.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the image, face, at, tag, record, file and apps controls, so only text can be
        // entered.
        final View pickImage = view.findViewById(R.id.pick_image);
        pickImage.setVisibility(View.GONE);
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);
        mVisualRangeDesc = (TextView) view.findViewById(R.id.visual_range_desc);
        mVisualRangeIco = (ImageView) view.findViewById(R.id.visual_rang_ico);
        mVisualRangeView = view.findViewById(R.id.visual_range);
        mVisualRangeView.setOnClickListener(this);
        // The visible-range row is hidden for group types "5" and "9", matching the group-count
        // branch in updateVisualRange.
        if ("5".equals(groupType) || "9".equals(groupType)) {
            mVisualRangeView.setVisibility(View.GONE);
        } else {
            mVisualRangeView.setVisibility(View.VISIBLE);
        }
        UIAction.setTitleRes(this, getTitleResId());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(groupName));

        mEditText = (EditText) view.findViewById(R.id.text);
        mEditText.setHint(R.string.publish_text_message_hint);
        final Utility.ByteLengthFilter byteLengthFilter = new Utility.ByteLengthFilter(getActivity());
        // The byte-length filter is added after any filters already on the field.
        mEditText.setFilters(combineInputFilter(mEditText.getFilters(), byteLengthFilter));
        // The limit is set after the filter is installed, which works because the field holds this
        // same filter object.
        byteLengthFilter.setMaxLength(200);
        View members = view.findViewById(R.id.members);
        UIAction.setKeyTextRes(members, R.string.publish_marquee_message_to);
        mMembersText = (TextView) members.findViewById(R.id.value);
        mMembersText.setText(R.string.publish_vscreen_rang_all);

        final View startTimeItem = view.findViewById(R.id.start_time_item);
        UIAction.setKeyTextRes(startTimeItem, R.string.meeting_start_time);
        UIAction.setValueHintRes(startTimeItem, R.string.v_screen_time_hint);
        mStartTimeText = (TextView) startTimeItem.findViewById(R.id.value);
        startTimeItem.setOnClickListener(this);

        final View endTimeItem = view.findViewById(R.id.end_time_item);
        UIAction.setKeyTextRes(endTimeItem, R.string.meeting_end_time);
        UIAction.setValueHintRes(endTimeItem, R.string.v_screen_time_hint);
        mEndTimeText = (TextView) endTimeItem.findViewById(R.id.value);
        endTimeItem.setOnClickListener(this);

        mDatePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        mDatePicker.setPickerEventListener(this);

        final String gt = groupType;
        // Group type "5" also hides the footer.
        if ("5".equals(gt)) {
            View footer = view.findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
        }
        // For group types "1" and "2" the recipient row is hidden and gets no listener, matching
        // buildMessage, which skips the selections for those types.
        if ("1".equals(gt) || "2".equals(gt)) {
            view.findViewById(R.id.members).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.members).setOnClickListener(this);
        }
        // The keyboard-aware root reports to onKeyboardShown, which hides the picker.
        DetectKeyboardRelativeLayout root = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        root.setCallback(this);
        root.setDetectOnMeasure(true);
    }


    @Override
    protected int popFragment() {
        return R.layout.publish_text_message;
    }

    /**
     * Returns null after a toast when a check fails, and both submit paths then stop. A start time
     * needs an end time strictly after it, while no start time means no time range. The text must
     * not be empty.
     */
    protected Message buildMessage() {
        if (startDate != null) {
            if (endDate == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return null;
            } else if (startDate.equals(endDate) || endDate.before(startDate)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return null;
            }
        }
        CharSequence sequence = mEditText.getText();
        String text = sequence.toString();
        if (StringUtils.isEmpty(text)) {
            showShortToast(R.string.publish_text_message_hint);
            return null;
        }
        Message msg = new Message();
        msg.setMsgType(messageType);
        String groupNumber = this.groupNumber;
        msg.setGroupNumber(groupNumber);
        Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
        msg.setStatus("2");
        Utility.fillSenderInfo(msg);
        msg.setContent(text);

        String groupType = this.groupType;
        // For group types other than "1" and "2": if every selection is null or selectAll, the
        // extension just describes "all". Otherwise region type "1" is set, and the recipients are
        // listed place first, then class, then group, with their names joined into the
        // description; place [A] and class [B] give "A、B".
        if (!("1".equals(groupType) || "2".equals(groupType))) {
            if ((placeSelection == null || placeSelection.selectAll)
                    && (groupSelection == null || groupSelection.selectAll)
                    && (classSelection == null || classSelection.selectAll)) {
                ActivityData data = new ActivityData();
                data.setDesc(getString(R.string.publish_v_screen_rang_fmt, getString(R.string.publish_vscreen_rang_all)));
                String json = data.toJson();
                msg.setExtension(json);
            } else {
                msg.setRegionType("1");
                List<PraiseInfo> objects = CollectionFactory.newList();

                if (placeSelection != null) {
                    List<GroupInfo> groups = placeSelection.data;
                    objects.addAll(getRecipients(groups, "place"));
                }
                if (classSelection != null) {
                    List<GroupInfo> groups = classSelection.data;
                    objects.addAll(getRecipients(groups, "class"));
                }
                if (groupSelection != null) {
                    List<GroupInfo> groups = groupSelection.data;
                    objects.addAll(getRecipients(groups, "group"));
                }
                msg.setToUsers(objects);
                String recipientNames = getRecipientNames(objects);

                ActivityData adata = new ActivityData();
                adata.setDesc(getString(R.string.publish_v_screen_rang_fmt, recipientNames));
                String json = adata.toJson();

                msg.setExtension(json);
            }
        }

        // A non-public visible range sets region type "1"; "private_part_publish" with a selection
        // replaces any toUsers built above from the selections. A null or public range sets region
        // type to null, which clears a "1" set by the selection branch.
        if (mVisualRang != null && !"visual_public".equals(mVisualRang.getValue())) {
            msg.setRegionType("1");
            // 设置了可见范围
            if ("private_part_publish".equals(mVisualRang.getValue())) {
                List<PraiseInfo> objects = new ArrayList<PraiseInfo>();
                GroupSelection ss = mVisualRang.getSelection();
                if (ss != null) {
                    if ("5".equals(groupType) || "9".equals(groupType)) {
                        List<GroupInfo> gs = ss.getGroups();
                        if (gs != null && !gs.isEmpty()) {
                            for (GroupInfo info : gs) {
                                PraiseInfo item = new PraiseInfo();
                                objects.add(item);
                                // The group id is parsed as a long, so a non-numeric id throws
                                // NumberFormatException.
                                item.setId(Long.valueOf(Long.parseLong(info.getGroupId())));
                                item.setName(info.getName());
                                item.setSendType("cc");
                                // Group type "2" becomes a "class" recipient and any other type
                                // becomes "group".
                                item.setObjType("2".equals(info.getGroupType()) ? "class" : "group");
                            }
                        }
                    } else {
                        List<GroupRelationInfo> info = ss.getMembers();
                        if (info != null && !info.isEmpty()) {
                            for (GroupRelationInfo r : info) {
                                PraiseInfo item = new PraiseInfo();
                                objects.add(item);
                                item.setId(r.getUserIdLong());
                                item.setName(r.getName());
                                item.setAvatar(r.getAvatar());
                                item.setSendType("cc");
                                item.setObjType(r.getObjType());
                            }
                        }
                    }
                    msg.setToUsers(objects);
                }
            }
        } else {
            msg.setRegionType(null);
        }

        // endDate is non-null here because the first check in this method returns early when a
        // start has no end; both times are written in GMT format.
        if (startDate != null) {
            ArrayList<MsgTime> mtList = new ArrayList<MsgTime>();
            MsgTime mtStart = new MsgTime();
            mtStart.setType("start");
            mtStart.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startDate));
            mtList.add(mtStart);
            MsgTime mtEnd = new MsgTime();
            mtEnd.setType("end");
            mtEnd.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endDate));
            mtList.add(mtEnd);
            msg.setTimes(mtList);
        }
        return msg;
    }


}
