/*
 * Builds a form for publishing a message that carries a month and one or more jobs. The month
 * comes from an inline DatePicker, whose confirm callback stores the date and fills the month row.
 * The jobs come from SelectJobFragment, launched with request code 1000, and return as a JSON list
 * in the "json_string" extra. When the base class assembles the message, buildMessage refuses it
 * until both choices exist, then serialises them into an ActivityData that becomes the message
 * JSON.
 */
package app.renmebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CriticalMissionResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("PublishRenmeBexFragment")
public class PublishRenmeBexFragment extends BaseContentFragment implements PickerBase.PickerEventListener{

    private TextView monthView;
    private TextView jobView;
    /**
     * Null until SelectJobFragment returns a non-empty JSON extra; each result then replaces the
     * whole list, which is also passed back to the picker as the current selection.
     */
    private List<CategoryResp.Category> selectedCategories;

    /**
     * Null until the user confirms the date picker, even though the picker opens on today's date.
     */
    private Date selectedDate;
    private DatePicker datePicker;

    /**
     * Packs the group details and message type into the extras of a NormalActivity intent that
     * hosts this fragment; the caller starts it.
     */
    public static final Intent newIntent(Context context,
                                         String groupId,
                                         String groupNumber,
                                         String groupName,
                                         String groupType,
                                         String messageType) {
        Intent intent = NormalActivity.newIntent(context, PublishRenmeBexFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_important_task_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_important_task_fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both rows take this fragment as click listener, so their taps reach onClick with the row
        // ids month_item and job_item.
        monthView = UIAction.bindRequiredValueItem(view, R.id.month_item, R.string.crm_plan_month, this, false);
        jobView = UIAction.bindRequiredValueItem(view, R.id.job_item, R.string.crm_contact_info_job, this, false);

        datePicker = (DatePicker)view.findViewById(R.id.date_picker);
        // Only preselects today in the picker; selectedDate stays null until onConfirm runs.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
    }

    @Override
    public void onConfirm() {

        // The only place selectedDate is set: the picked date is stored, shown as year and month,
        // and the picker closes.
        selectedDate = datePicker.getDate();
        monthView.setText(TimeFormatUtil.formatYearMonthDate(getActivity(), selectedDate));
        datePicker.hide();
    }

    @Override
    public void onKeyboardShown(int height) {
        super.onKeyboardShown(height);
        // Closes the picker whenever the soft keyboard appears; the null check covers a call
        // before onViewCreated has bound the picker.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    protected Message buildMessage(boolean stateMirror) {
        Message message = super.buildMessage(stateMirror);

        // A null base message, or a true result from either validateInput call, aborts with null;
        // the job list is checked before the month.
        if ((message == null)||validateInput(selectedCategories, 1, R.string.crm_contact_info_job) || validateInput(selectedDate, 1, R.string.crm_plan_month)) {
            return null;
        }

        ActivityData activityData = new ActivityData();
        // Only the year and month of the chosen date go into the payload; the day is dropped.
        activityData.month = TimeFormatUtil.formatCompactYearMonth(selectedDate);
        activityData.criticalMissionPersons = new ArrayList<>();
        // One person entry per selected job, holding just its category id; for example, two chosen
        // jobs give two entries in the same order.
        for (CategoryResp.Category category:selectedCategories) {
            CriticalMissionResp.CriticalMissionPerson person = new CriticalMissionResp.CriticalMissionPerson();
            person.categoryId = category.getId();
            activityData.criticalMissionPersons.add(person);
        }

        String msgJson = activityData.toJson();

        message.setMsgJson(msgJson);
        return message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results that arrive after the fragment is detached are dropped, since getString and the
        // views need an attached fragment.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go to the base class whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1000:{
                if (data == null) {
                    return;
                }

                String jsonPersons = data.getStringExtra("json_string");
                // A missing or empty extra leaves the earlier selection untouched; a parse that
                // yields an empty list replaces selectedCategories but leaves the label unchanged.
                if (StringUtils.isNotEmpty(jsonPersons)) {
                    selectedCategories = Utility.parseArrayList(jsonPersons, CategoryResp.Category.class);
                    if (Utility.isNotEmpty(selectedCategories)) {

                        String text;
                        // One job shows its own name, or empty text if that name is null; several
                        // show the job_fmt string filled with the count, so three jobs give that
                        // text with 3.
                        if (selectedCategories.size() == 1) {
                            text = StringUtils.nullToEmpty(selectedCategories.get(0).getName());
                        }else {
                            text = getString(R.string.job_fmt, selectedCategories.size());
                        }
                        jobView.setText(text);
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }

    }

    @Override
    public void onCancel() {
        datePicker.hide();

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.month_item) {
            datePicker.show();
        }else if (id == R.id.job_item) {
            // Opens the job picker with category id "106", select type 1, the job label as title
            // and the current selection; its result returns under request code 1000.
            startActivityForResult(SelectJobFragment.newIntent(getActivity(), "106", groupNumber, 1, AppResources.getString(R.string.crm_contact_info_job), selectedCategories), 1000);
        }else {
            super.onClick(v);
        }
    }
}
