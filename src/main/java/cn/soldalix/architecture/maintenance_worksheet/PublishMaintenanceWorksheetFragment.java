/*
 * A form for publishing a maintenance worksheet. The user picks a project through
 * ChooseMaintenanceProjectFragment, a visit date in the DatePicker, and a time slot from an
 * OptionPicker built from server data. onActivityCreated requests code "240"; the 1331 response
 * builds timePicker and preselects the first slot, storing its code in timeText's tag.
 * buildMessage checks project, date, time text and media in that order, then serializes a
 * WorkDayStatus into the message JSON. selectedProject, selectedDate and the tag on timeText are
 * the state shared between the pickers and buildMessage.
 */
package cn.soldalix.architecture.maintenance_worksheet;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ItemListResp;
import cn.soldalix.groups.logic.transport.data.WorkDayStatus;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;
import java.util.List;

@FragmentName("PublishMaintenanceWorksheetFragment")
public class PublishMaintenanceWorksheetFragment extends BaseContentFragment implements PickerBase.PickerEventListener, OptionPicker.OnOptionSelectedListener {

    private DatePicker datePicker;
    private TextView projectText;
    private TextView dateText;
    private TextView timeText;
    /**
     * Set only by onConfirm after the past-date check, so it stays null until the user confirms an
     * acceptable date.
     */
    private Date selectedDate;
    /**
     * Stays null until a 1331 response with code 1 and at least one group arrives; onClick checks
     * for null before showing it.
     */
    private OptionPicker timePicker;
    /**
     * Parsed from the JSON the project chooser returns; its code becomes orderType on submit.
     */
    private ItemListResp.ValueItem selectedProject;
    private WorkDayStatus submitData;


    @Override
    protected int getLayoutRes() {
        return R.layout.publish_maintenance_worksheet_frag;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * Choosing a date earlier than now shows a toast and leaves the date text and selectedDate
     * unchanged.
     */
    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        // The comparison is against the current moment, time included. A rejected choice keeps the
        // picker open, because hide() is only reached on success.
        if (date.before(new Date())) {
            showShortToast(R.string.time_before_now_toast);
            return;
        }
        selectedDate = date;
        datePicker.hide();
        dateText.setText(TimeFormatUtil.formatDate(getAppContext(), selectedDate));
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem optionItem) {
        // The option id goes into the tag as a string, and buildMessage reads the tag as dayCode;
        // the text is only for display.
        timeText.setTag(String.valueOf(optionItem.getId()));
        timeText.setText(optionItem.getText());
    }

    @Override
    public void onKeyboardShown(int heightDifference) {
        super.onKeyboardShown(heightDifference);
        // Closes the date picker when the soft keyboard appears.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 1331:
                ItemListResp resp = (ItemListResp) response.getData();
                // Only a code 1 response with groups builds the picker. In every other case
                // timePicker stays null and taps on the time row do nothing.
                if (resp != null && resp.getCode() == 1) {
                    List<ItemListResp.ItemGroup> data = resp.data;
                    if (Utility.isEmpty(data)) return;
                    timePicker = OptionPicker.create(getActivity());
                    timePicker.setOnOptionSelectedListener(this);
                    for (ItemListResp.ItemGroup item : data) {
                        // Each group's code is parsed with Integer.valueOf as the option id, so a
                        // non-numeric code throws NumberFormatException. Example: code "3" becomes
                        // id 3 and, once selected, tag "3" again.
                        timePicker.addItem(Integer.valueOf(item.code), item.name, item);
                    }
                    // Preselecting the first slot fills the time field and its tag, so the form is
                    // valid without opening the picker.
                    timeText.setTag(String.valueOf(data.get(0).code));
                    timeText.setText(data.get(0).name);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected Message buildMessage(boolean secret) {
        Message message = super.buildMessage(secret);
        // If the base class yields no message, nothing else is checked.
        if (message == null) {
            return null;
        }

        // A true result from validateInput ends the build with null. The checks run in a fixed
        // order, so only the first failing one takes effect.
        if (validateInput(selectedProject, 1, R.string.publish_group_evaluate_remark_category)) {
            return null;
        }

        if (validateInput(selectedDate, 1, R.string.up_door_date)) {
            return null;
        }

        if (validateInput(timeText.getText().toString(), 1, R.string.up_door_time)) {
            return null;
        }
        if (validateInput(message.getMedias(), 1, R.string.select_images_title)) {
            return null;
        }
        submitData = new WorkDayStatus();
        submitData.orderType = selectedProject.code;
        submitData.workDate = TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate);
        // The tag was set either by the preselection in onResponse or by onOptionSelected.
        submitData.dayCode = (String) timeText.getTag();
        submitData.status = "2";
        // The worksheet fields are sent as the message's JSON payload, serialized with Gson.
        message.setMsgJson(GsonUtil.getGson().toJson(submitData));
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the keyboard hidden on entry and pans the window instead of resizing it when the
        // keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        // Code "240" loads the time slots; the chooser uses "236". Both are answered under request
        // id 1331, and each fragment handles its own.
        manager.getRepairType("240", getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.project_item:
                startActivityWithCallback(ChooseMaintenanceProjectFragment.createIntent(getActivity()), 24576, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent intent) {
                        String json = intent.getStringExtra("text");

                        // A missing or empty extra leaves the earlier selection in place.
                        if (StringUtil.isEmpty(json)) {
                            return;
                        }

                        // selectedProject is reassigned before the null check, so a null parse
                        // leaves it null while projectText still shows the previous name.
                        selectedProject = GsonUtil.getGson().fromJson(json, ItemListResp.ValueItem.class);
                        if (selectedProject == null) {
                            return;
                        }
                        projectText.setText(StringUtil.nullToEmpty(selectedProject.name));
                    }
                });
                break;
            case R.id.date_item:
                // Ignores repeated taps while the picker is already visible.
                if (datePicker.isShowing()) {
                    return;
                }
                datePicker.show();
                break;
            case R.id.time_item:
                // Does nothing until the slot list has loaded.
                if (timePicker != null && !timePicker.isShowing()) {
                    timePicker.show();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getStringWithArg(R.string.publish_week_plan_title_fmt, R.string.maintenace_worksheet_title));
        // Each row's value TextView is kept so the chooser callback and the pickers can write into
        // it.
        projectText = UIAction.bindRequiredValueItem(view, R.id.project_item, R.string.publish_group_evaluate_remark_category, this, false);
        dateText = UIAction.bindRequiredValueItem(view, R.id.date_item, R.string.up_door_date, this, false);
        timeText = UIAction.bindRequiredValueItem(view, R.id.time_item, R.string.up_door_time, this, false);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // The picker starts at the current date and time.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
        // Hides the editor controls this form does not use.
        ViewUtil.hideViews(view, new int[]
                {R.id.at, R.id.tag, R.id.voice_input, R.id.record, R.id.visual_range, R.id.file});
        textEditor.setHint(R.string.reply_footer_panel_hint_text);
    }
}
