/*
 * Collects the fields of a work-dynamic post (area, customer, acting and related members, start
 * and end time, work type) and turns them into a Message when the base content fragment asks for
 * one. Row clicks launch pickers: the area, customer and work-type screens return a string in a
 * "text" extra through per-request callbacks, members go through pickMembers, and both times use
 * the in-layout DatePicker, with isStartTimePicking telling onConfirm which field it edits.
 * buildMessage refuses to build until every field is set, and on success stores the chosen area
 * per group so onActivityCreated can restore it next time.
 */
package app.ui.workdynamic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.WorkDynamic;
import cn.soldalix.groups.logic.transport.data.WorkDynamicWrapper;
import cn.soldalix.groups.logic.transport.data.CategoryNode;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("WorkDynamicFragment")
public class WorkDynamicFragment extends BaseContentFragment implements PickerBase.PickerEventListener {
    private TextView cityView;
    private TextView customerView;
    private TextView actionManView;
    private TextView relatedManView;
    private TextView startTimeView;
    private TextView endTimeView;
    private DatePicker datePicker;
    private TextView workTypeView;
    /**
     * Computed in onActivityCreated and passed as the parentId argument of
     * WorkTypeFragment.createIntent.
     */
    private String pageKey;  //获取作业类型的时候所需要的key
    private CategoryNode workTypeInfo;
    private RegionData.Area city; //行政区
    private GroupResp.PesSchool customer; //客户
    private List<GroupRelationInfo> actionMen;
    private List<GroupRelationInfo> relatedMen;
    private Date startTime;
    private Date endTime;
    /**
     * True while the DatePicker edits the start time, false for the end time; set by the click
     * handlers before the picker is shown and read by onConfirm.
     */
    private boolean isStartTimePicking;
    /**
     * Province prefix for the area label; filled from the stored area or from the area picker
     * result before showCity runs.
     */
    private String provinceName;

    @Override
    public void onCancel() {
        if (null != datePicker) {
            datePicker.dismiss();
        }
    }

    /**
     * Checks the picked date against the other time before accepting it; on a rejection the picker
     * stays open and a toast names the problem. A start must not be after an already chosen end
     * nor before the start of today; an end needs a start and must not be before it, equal times
     * passing because Date.before is strict. Example: start today 10:00 and end picked at 9:00 the
     * same day gives the end-before-start toast.
     */
    @Override
    public void onConfirm() {
        int resId = -1;
        Date date = datePicker.getDate();
        // A null date from the picker changes nothing and shows no toast.
        if (date == null) {
            return;
        }
        TextView viewTarget;
        if (isStartTimePicking) {
            if (endTime != null && endTime.before(date)) {
                resId = R.string.meeting_start_before_end_toast;
            } else {
                if (date.getTime() < TimeFormatUtil.getTodayStartMillis()) {
                    resId = R.string.meeting_start_before_now_toast;
                } else {
                    datePicker.dismiss();
                    startTime = date;
                    viewTarget = startTimeView;
                    viewTarget.setText(TimeFormatUtil.formatChineseDate(startTime));
                    return;
                }
            }
        } else {
            if (startTime == null) {
                resId = R.string.meeting_start_time_toast;
            } else if (date.before(startTime)) {
                resId = R.string.meeting_end_before_start_toast;
            } else {
                datePicker.dismiss();
                endTime = date;
                viewTarget = endTimeView;
                viewTarget.setText(TimeFormatUtil.formatChineseDate(endTime));
                return;
            }
        }
        // Every path that reaches this point has set a message id.
        if (resId > 0) {
            showShortToast(resId);
        }
    }

    @Override
    public void onKeyboardShown(int resultCode) {
        super.onKeyboardShown(resultCode);
        datePicker.hide();
    }

    /**
     * Every row's value TextView shares the id R.id.value, so each lookup is made on its own row
     * view rather than the root; the lint suppression covers these repeated lookups.
     */
    @SuppressLint("CutPasteId")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The area row, unlike the other rows, gets no value hint.
        View item = view.findViewById(R.id.city);
        item.setOnClickListener(this);
        UIAction.setKeyTextRes(item, R.string.txt_city);
        cityView = item.findViewById(R.id.value);

        View customerItem = view.findViewById(R.id.customer);
        UIAction.setValueHintRes(customerItem, R.string.hint_should);
        customerView = customerItem.findViewById(R.id.value);
        customerItem.setOnClickListener(this);
        UIAction.setKeyTextRes(customerItem, R.string.txt_customer);

        View actionManItem = view.findViewById(R.id.action_man);
        UIAction.setValueHintRes(actionManItem, R.string.hint_should);
        actionManView = actionManItem.findViewById(R.id.value);
        actionManItem.setOnClickListener(this);
        UIAction.setKeyTextRes(actionManItem, R.string.txt_action_man);

        View relatedManItem = view.findViewById(R.id.related_man);
        relatedManItem.setOnClickListener(this);
        relatedManView = relatedManItem.findViewById(R.id.value);
        UIAction.setValueHintRes(relatedManItem, R.string.hint_should);
        UIAction.setKeyTextRes(relatedManItem, R.string.txt_related_man);

        View actionTimeItem = view.findViewById(R.id.time);
        actionTimeItem.setOnClickListener(this);
        startTimeView = actionTimeItem.findViewById(R.id.value);
        UIAction.setValueHintRes(actionTimeItem, R.string.hint_should);
        UIAction.setKeyTextRes(actionTimeItem, R.string.txt_action_time);

        View endTimeItem = view.findViewById(R.id.end_time);
        endTimeItem.setOnClickListener(this);
        endTimeView = endTimeItem.findViewById(R.id.value);
        UIAction.setValueHintRes(endTimeItem, R.string.hint_should);
        UIAction.setKeyTextRes(endTimeItem, R.string.txt_end_time);

        View workTypeItem = view.findViewById(R.id.work_type);
        workTypeItem.setOnClickListener(this);
        workTypeView = workTypeItem.findViewById(R.id.value);
        UIAction.setKeyTextRes(workTypeItem, R.string.txt_work_type);
        UIAction.setValueHintRes(workTypeItem, R.string.hint_should);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_work_dynamic;
    }

    @Override
    protected int getHintRes() {
        return R.string.reply_footer_panel_hint_text;
    }

    @Override
    protected int getTitleRes() {
        return R.string.create_work_dynamic_content;
    }


    /**
     * Checks fields in a fixed order and toasts only the first missing one, returning null so
     * nothing is built; e.g. with area and customer set but no acting members, the acting-member
     * toast appears even if both times are also empty. Only after that does the base class build
     * the message, which may itself return null.
     */
    @Override
    protected Message buildMessage(boolean select) {
        int resId = -1;
        if (city == null) {
            resId = R.string.toast_select_city;
        } else if (customer == null) {
            resId = R.string.toast_select_customer;
        } else if (Utility.isEmpty(actionMen)) {
            resId = R.string.toast_select_action_man;
        } else if (Utility.isEmpty(relatedMen)) {
            resId = R.string.toast_select_related_man;
        } else if (startTime == null) {
            resId = R.string.toast_select_action_time;
        } else if (endTime == null) {
            resId = R.string.toast_select_end_time;
        } else if (workTypeInfo == null) {
            resId = R.string.toast_select_work_type;
        }
        if (resId > 0) {
            showShortToast(getString(resId));
            return null;
        }
        final Message message = super.buildMessage(select);
        if (message == null) {
            return null;
        }
        Utility.fillMessageOwner(message);
        message.setType(messageType);

        // The message ends up with a list of two MsgTime entries, start first then end, both
        // formatted as GMT date-times.
        ArrayList<MsgTime> times = new ArrayList<>();
        MsgTime startTimeInfo = new MsgTime();
        startTimeInfo.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
        startTimeInfo.setType("start");
        times.add(startTimeInfo);
        message.setTimes(times);
        MsgTime endTimeInfo = new MsgTime();
        endTimeInfo.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));
        endTimeInfo.setType("end");
        times.add(endTimeInfo);

        message.setTimes(times);

        // Area, work type with its parent, and customer are serialised as a WorkDynamicWrapper
        // into the message's JSON body.
        WorkDynamicWrapper wrapper = new WorkDynamicWrapper();
        WorkDynamic dynamic = new WorkDynamic();
        dynamic.withAreaId(city.areaId);
        dynamic.withCategoryId(workTypeInfo.getId());
        dynamic.withParentCategoryId(workTypeInfo.getParentId());
        dynamic.withCategoryName(workTypeInfo.getName());
        dynamic.withParentCategoryName(workTypeInfo.getParentName());
        dynamic.withCustomerName(customer.getKey());
        dynamic.withCustomerId(customer.getId());

        wrapper.withWorkDynamic(dynamic);

        message.setMsgJson(GsonUtil.getGson().toJson(wrapper, WorkDynamicWrapper.class));

        // Acting members are added with type "to", then related members with type "related";
        // someone picked in both lists appears twice.
        List<PraiseInfo> praiseInfoList = new ArrayList<>();
        for (GroupRelationInfo info : actionMen) {
            PraiseInfo praiseInfo = new PraiseInfo();
            praiseInfo.setId(info.getId());
            praiseInfo.setName(info.getName());
            praiseInfo.setStatus(info.getStatus());
            praiseInfo.setType("to");
            praiseInfo.setUserId(info.getUserId());
            praiseInfo.setUserType(info.getUserType());
            praiseInfoList.add(praiseInfo);
        }

        PraiseInfo relatedInfoWrapper;
        for (GroupRelationInfo relatedInfo : relatedMen) {
            relatedInfoWrapper = new PraiseInfo();
            relatedInfoWrapper.setId(relatedInfo.getId());
            relatedInfoWrapper.setName(relatedInfo.getName());
            relatedInfoWrapper.setStatus(relatedInfo.getStatus());
            relatedInfoWrapper.setType("related");
            relatedInfoWrapper.setUserId(relatedInfo.getUserId());
            relatedInfoWrapper.setUserType(relatedInfo.getUserType());
            praiseInfoList.add(relatedInfoWrapper);
        }

        message.setToUsers(praiseInfoList);

        //设置城市到本地
        AppPrefs.setAreaInfo(getGroupId(), GsonUtil.getGson().toJson(city));
        return message;
    }

    /**
     * Member rows only set a request code and leave callback null, which routes them to
     * pickMembers after the switch; the other rows start their own activity with a callback or
     * open the date picker.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        int requestCode = -1;
        BaseFragment.ResultCallback callback = null;

        switch (v.getId()) {
            case R.id.action_man:
                requestCode = 45086;
                break;
            case R.id.city:
                intent = NormalActivity.createAreaPickerIntent(getActivity(), "1", null, getString(R.string.select_province));
                requestCode = 45089;
                callback = new BaseFragment.ResultCallback() {

                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        onCityResult(data);
                    }
                };
                startActivityWithCallback(intent, requestCode, callback);
                break;
            case R.id.customer:
                // Customers are searched within the chosen area, so an area has to be picked
                // first.
                if (city == null) {
                    showShortToast(getString(R.string.toast_select_city));
                } else {
                    intent = CustomerSearchFragment.createIntent(getContext(), String.valueOf(city.areaId));
                    requestCode = 45085;
                    callback = new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            // An empty result keeps the previous customer and label.
                            String info = data.getStringExtra("text");
                            if (StringUtils.isEmpty(info)) {
                                return;
                            }
                            customer = GsonUtil.getGson().fromJson(info, GroupResp.PesSchool.class);
                            customerView.setText(customer.getKey());
                        }
                    };
                    startActivityWithCallback(intent, requestCode, callback);
                }
                break;
            case R.id.related_man:
                requestCode = 45087;
                break;
            case R.id.time:
                // The start picker always opens preset to now, not to an earlier choice.
                isStartTimePicking = true;
                datePicker.setTitleText(getString(R.string.meeting_start_time));
                datePicker.setDate(new Date());
                datePicker.show();
                break;
            case R.id.end_time:
                // An end time can only be picked after a start time, matching the check in
                // onConfirm.
                if (startTime == null) {
                    showShortToast(getString(R.string.toast_select_action_time));
                } else {
                    isStartTimePicking = false;
                    datePicker.setTitleText(getString(R.string.meeting_end_time));
                    datePicker.setDate(new Date());
                    datePicker.show();
                }
                break;
            case R.id.work_type:
                intent = WorkTypeFragment.createIntent(getContext(), pageKey, groupId);
                requestCode = 45088;
                callback = new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        String info = data.getStringExtra("text");
                        if (StringUtils.isEmpty(info)) {
                            return;
                        }
                        workTypeInfo = GsonUtil.getGson().fromJson(info, CategoryNode.class);
                        workTypeView.setText(workTypeInfo.getName());
                    }
                };
                startActivityWithCallback(intent, requestCode, callback);
                break;
        }

        // Only the two member rows get here with a code but no callback; the customer row without
        // an area leaves requestCode at -1.
        if (requestCode != -1 && callback == null) {
            pickMembers(requestCode);
        }
    }

    /**
     * The request code tells the shared callback whether the result is the acting or the related
     * list. The first name starts the label and each later name is handed to the builder with the
     * label so far and a 、 separator; the final text goes into the matching row.
     */
    private void pickMembers(int requestCode) {
        startActivityWithCallback(GroupMembers.newPickerIntent(getContext(), groupId, groupNumber, groupName, true, null, null), requestCode, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                String text = null;
                TextView textView;
                if (requestCode == 45086) {
                    // An empty or cancelled pick keeps the previous selection and label.
                    List<GroupRelationInfo> picked = parseMembers(data);
                    if (!Utility.isNotEmpty(picked)) {
                        return;
                    }
                    actionMen = picked;
                    StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
                    for (GroupRelationInfo info : actionMen) {
                        if (StringUtils.isEmpty(text)) {
                            text = info.getName();
                        } else {
                            builder.appendAll(text, "、", info.getName());
                            text = builder.build();
                        }
                    }
                    textView = actionManView;
                } else {
                    // Any code other than 45086 is treated as the related-member pick, with the
                    // same empty-pick rule.
                    List<GroupRelationInfo> picked = parseMembers(data);
                    if (!Utility.isNotEmpty(picked)) {
                        return;
                    }
                    relatedMen = picked;
                    StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
                    for (GroupRelationInfo info : relatedMen) {
                        if (StringUtils.isEmpty(text)) {
                            text = info.getName();
                        } else {
                            builder.appendAll(text, "、", info.getName());
                            text = builder.build();
                        }
                    }
                    textView = relatedManView;
                }
                textView.setText(text);
            }
        });
    }

    /**
     * Returns null for a missing intent or an empty "text" extra, otherwise the list from
     * fromJsonListSafe.
     */
    private List<GroupRelationInfo> parseMembers(Intent data) {
        if (data == null) {
            return null;
        }
        String infoString = data.getStringExtra("text");
        if (StringUtils.isEmpty(infoString)) {
            return null;
        }
        return GroupRelationInfo.fromJsonListSafe(infoString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pageKey = Utility.getMediaTitle(getAppContext(), getCurrentUserId(), getGroupNumber());
        // Restores the area saved by buildMessage for this group; provinceName is set first so
        // showCity can prefix it.
        String json = AppPrefs.getAreaInfo(getGroupId());
        if (StringUtils.isNotEmpty(json)) {
            RegionData.Area city = RegionData.Area.parse(json);
            if (city != null) {
                provinceName = city.getProvinceName();
            }
            showCity(json);
        }
    }

    private void onCityResult(Intent data) {
        String info = data.getStringExtra("text");
        if (StringUtils.isEmpty(info)) {
            return;
        }

        // The province name is read from the extra key "provice_name", spelled as it stands.
        provinceName = data.getStringExtra("provice_name");
        showCity(info);
    }

    /**
     * An unparsable string clears city and the label, so buildMessage will ask for an area again.
     * If a province name is known and the area name does not already contain it, the label is
     * prefixed and the province is also written into city, so the JSON later saved by buildMessage
     * carries it. Example: province "P" with area "X" shows "PX"; area "P X" stays unchanged.
     */
    private void showCity(String info) {
        city = RegionData.Area.parse(info);
        if (city == null) {
            cityView.setText("");
        } else {
            String areaName = StringUtils.nullToEmpty(city.getArea());
            if (city != null) {
                if (!StringUtils.isEmpty(provinceName) && !areaName.contains(provinceName)) {
                    city.setProvinceName(provinceName);
                    areaName = String.format("%s%s", provinceName, areaName);
                }
            }
            cityView.setText(areaName);
        }
    }
}
