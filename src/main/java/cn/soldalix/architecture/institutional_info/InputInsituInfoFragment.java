/*
 * Form screen that loads the items of one column for a school and lets the user fill in and submit
 * answers. onActivityCreated requests the items (request 1327), and onPostActivityCreated renders
 * any data obtainHelper already holds. showItems inflates one row per item into containerLayout
 * and tags each row with its ProjectItem. Tapping a row records it as currentView, and the date or
 * option picker then writes the chosen value into that row. The ok button walks the rows, checks
 * required values, builds ItemAnswer objects and submits them (request 1328), after which the
 * screen finishes with a result.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.AppDialog;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("InputInsituInfoFragment")
public class InputInsituInfoFragment extends TitleBarFragment implements PickerBase.PickerListener,
        OptionPicker.OnOptionSelectedListener {
    /**
     * Filled from the intent extras; parentId is sent as the school id and id as the project id in
     * every request.
     */
    @SimpleAutowire("parent_id")
    protected String parentId;
    @SimpleAutowire("group_name")
    protected String groupName;
    @SimpleAutowire("category_id")
    protected Integer id;
    @SimpleAutowire("category_name")
    protected String name;

    private LinearLayout containerLayout;
    private OptionPicker optionPicker;
    private LayoutInflater inflater;
     protected DatePicker datePicker;
    /**
     * Row tapped last; onConfirm and onOptionSelected write into it, so onClick must set it before
     * either picker is shown.
     */
    private View currentView;
    protected CategoryRequestManager dataLogic;
    /**
     * Created on the first remark tap and reused for every later one.
     */
    private AppDialog tipDialog;

    /**
     * Injects the values as arguments and targets cls, so a subclass screen can be opened with the
     * same extras.
     */
    public static Intent createIntent(Context context, String schoolId, String groupName,
                                      String name, Integer id, Class cls) {
        Intent intent = NormalActivityIntents.createIntent(context, cls);
        ArgumentInjector.injectIntent(intent, InputInsituInfoFragment.class, schoolId,
                groupName, name, id);
        return intent;
    }

    /**
     * The picker is created once, then cleared and refilled on each tap with the item's options,
     * each carrying its ItemOption as data for onOptionSelected. With no options it returns before
     * show, so nothing appears.
     */
    private void showOptions(ProjectDetailResp.ProjectItem item) {
        if (optionPicker == null) {
            optionPicker = OptionPicker.create(getActivity());
            optionPicker.setOnOptionSelectedListener(this);
        }
        optionPicker .clear();

        List<ProjectDetailResp.ProjectItem.ItemOption> options = item.options;
        if (Utility.isEmpty((Collection<?>) options)) {
            return;
        }

        for(ProjectDetailResp.ProjectItem.ItemOption option : options) {
            optionPicker.addItem(0, option.content, option);
        }
        optionPicker.show();
    }

    /**
     * Hook for subclasses, called when a response carries no items; the current rows are left in
     * place.
     */
    protected void onItemsEmpty() {
    }

    /**
     * Asks for the items of project id within school parentId; the answer comes back as request
     * 1327.
     */
    protected void requestParams() {
        Map<String, String> params = new HashMap<>(2);
        params.put("projectId", String.valueOf(id));
        params.put("schoolId", String.valueOf(parentId));
        dataLogic.getSchoolColumnItemsList(params, getCurrentUserId(), getWeakListener());
    }

    /**
     * Row layout for number, text and other non-picker items; subclasses may override it.
     */
    protected int getItemLayout() {
        return R.layout.pref_item_key_img_input;
    }

    /**
     * Inflates against containerLayout for its layout params but attaches explicitly, so rows keep
     * the order in which they are added.
     */
    public View addItemView(int layoutId) {
        View view = inflater.inflate(layoutId, containerLayout, false);
        containerLayout.addView(view);
        return view;
    }

    @Override
    public void onConfirm() {
        // Formats the picked date into the value of the row tapped last, then hides the picker.
        Date birthday = datePicker.getDate();
        UIAction.setValueText(currentView, TimeFormatUtil.formatDate(getActivity(), birthday));
        datePicker.hide();
    }

    /**
     * An open date picker is hidden first so only one picker is up; then type "5" opens the date
     * picker and "1" the option list. Other types do nothing here.
     */
    protected void onItemTypeSelected(ProjectDetailResp.ProjectItem item) {
        if (item == null) {
            return;
        }

        if (datePicker.isShowing()) {
            datePicker.hide();
        }

        switch (item.type) {
            case "5" : //date
                if (ViewUtil.isNotNull(datePicker)) {
                    datePicker.show();
                }
                break;
            case "1" : //options
                showOptions(item);
                break;
        }
    }

    protected void showItems(ProjectDetailResp data) {
        List<ProjectDetailResp.ProjectItem> projectItems = data.items;
        // An empty list calls the hook and returns without clearing, so rows from earlier data
        // stay.
        if (Utility.isEmpty((Collection<?>) projectItems)) {
            onItemsEmpty();
            return;
        }
        // Clearing old rows keeps cached data followed by a fresh response from listing each item
        // twice.
        if (containerLayout.getChildCount() > 0) {
            containerLayout.removeAllViews();
        }

        TextView ta;
        for (ProjectDetailResp.ProjectItem projectItem : projectItems) {
            ProjectDetailResp.ProjectItem.ItemResult result = projectItem.result;
            View convertView;
            // Date and option items get the picker-style row; type "3", "4" and any other type get
            // getItemLayout's row, with "3" limited to whole numbers and "4" to decimals.
            switch (projectItem.type) {
                case "5" : //date
                case "1":
                    convertView = addItemView(R.layout.pref_item_key_img_img);
                    UIAction.setKeyLabel(convertView, projectItem.name);
                    ta = UIAction.setValueHintText(convertView, (CharSequence) StringUtils.valueOrEmpty(projectItem.description));
                    // The saved option id is stored on the row, so a submit without a new pick
                    // still sends it.
                    if ("1".equals(projectItem.type) && result != null) {
                        convertView.setTag(R.id.option_item, result.optionId);
                    }
                    break;
                case "3" : //number
                default:
                    convertView = addItemView(getItemLayout());
                    UIAction.setKeyLabel(convertView, projectItem.name);
                    ta = UIAction.setValueHintText(convertView, (CharSequence) StringUtils.valueOrEmpty(projectItem.description));
                    if ("3".equals(projectItem.type)) {
                        ta.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if ("4".equals(projectItem.type)) {
                        ta.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    break;
            }

            if (convertView != null) {
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                // The question icon is wired only when the item has a remark; it carries the item
                // so onClick can show that remark.
                if (StringUtils.isNotEmpty(projectItem.remark) && ViewUtil.isNotNull(icon)) {
                    icon.setOnClickListener(this);
                    icon.setTag(projectItem);
                    icon.setImageResource(R.drawable.ic_question);
                }
                // This ProjectItem tag is how onRightImageClicked tells answer rows from the
                // section title.
                convertView.setTag(projectItem);
                convertView.setOnClickListener(this);
                onItemViewAdded(convertView);
            }
            // Prefills the saved answer; ta was set by whichever case ran above.
            if (ta != null && result != null) {
                ta.setText(StringUtils.valueOrEmpty(result.content));
            }
        }
        // Appended after all item rows, so it ends the list.
        addSectionTitle();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The data is the ItemOption added in showOptions; its id is kept under option_item for
        // the submit.
        ProjectDetailResp.ProjectItem.ItemOption option = (ProjectDetailResp.ProjectItem.ItemOption) item.getData();
        UIAction.setValueText(currentView, option.content);
        currentView.setTag(R.id.option_item, option.id);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResponse(Response response) {
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            // 1327 renders items and 1328 is the submit answer; other ids go to the base class.
            case 1327:
                showItems((ProjectDetailResp) response.getData());
                break;
            case 1328://submit
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    protected void onItemViewAdded(View view) {
    }

    @Override
    protected void onRightImageClicked(View view, int menuId) {
        super.onRightImageClicked(view, menuId);
        // With no rows at all, nothing is submitted and no progress is shown.
        int count = containerLayout.getChildCount();
        if (count == 0) {
            return;
        }
        showLoadingRes(R.string.please_wait);
        ProjectDetailResp data = new ProjectDetailResp();
        List<ProjectDetailResp.ItemAnswer> answers = new ArrayList<>();
        data.results = answers;
        for(int i = 0; i < count; i++) {
            View checkView = containerLayout.getChildAt(i);
            // Untagged children such as the section title are skipped.
            if (checkView.getTag() != null) {
                ProjectDetailResp.ProjectItem projectItem = (ProjectDetailResp.ProjectItem) checkView.getTag();
                TextView tv = (TextView)checkView.findViewById(R.id.value);
                String val = tv.getText().toString();
                // The first required item with an empty value stops the whole submit; for example
                // isRequired 1 with text "" shows a toast and sends nothing.
                if (1 == projectItem.isRequired && StringUtils.isEmpty(val)) {
                    showShortToast(R.string.should_can_not_null);
                    dismissProgress();
                    return;
                }
                // Empty optional values are left out rather than sent as blank answers.
                if (StringUtils.isNotEmpty(val)) {
                    ProjectDetailResp.ItemAnswer answer = new ProjectDetailResp.ItemAnswer();
                    answer.content = val;
                    answer.schoolId = parentId;
                    answer.projectId = id;
                    answer.itemId = projectItem.id;
                    answer.itemType = projectItem.type;
                    if ("1".equals(answer.itemType)) {
                        // Holds the option id set by showItems or onOptionSelected; it is null if
                        // neither ran for this row.
                        answer.optionId = (Long) checkView.getTag(R.id.option_item);
                    }
                    // Carries the id of the saved answer when the item has one.
                    if (projectItem.result != null) {
                        answer.id = projectItem.result.id;
                    }
                    answers.add(answer);
                }
            }
        }
        // With nothing to send, the progress is dismissed and no request goes out.
        if (Utility.isEmpty((Collection<?>) answers)) {
            dismissProgress();
            return;
        }
        dataLogic.submitSchoolInstitutionInfo(data, getWeakListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler and dataLogic must exist before requestParams uses them.
        ensureHandler();
        dataLogic = new CategoryRequestManager(getAppContext());
        requestParams();
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Row clicks remember the row before opening its picker; icon clicks show the item's
        // remark in a dialog.
        if (viewId == R.id.item) {
            currentView = v;
            onItemTypeSelected((ProjectDetailResp.ProjectItem) v.getTag());
        } else if (viewId == R.id.icon) {
            ProjectDetailResp.ProjectItem item = (ProjectDetailResp.ProjectItem) v.getTag();
            if (tipDialog == null) {
                tipDialog = UIAction.createCommonDialog((Context) getActivity());
                tipDialog.setMessageGravity(Gravity.CENTER);
                tipDialog.setCanceledOnTouchOutside(true);
            }
            tipDialog.setTitle(item.name);
            tipDialog.setMessage(item.remark);
            tipDialog.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.valueOrEmpty(name));
        UIAction.setSubTitleText(this, StringUtils.valueOrEmpty(groupName));
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        containerLayout = (LinearLayout) findViewInRoot(R.id.container);
        inflater = LayoutInflater.from(getActivity());
        // The picker starts at today, allows future dates, reports to this fragment and stays
        // hidden until a date row is tapped.
        datePicker = (DatePicker) findViewInRoot(R.id.date_picker);
        datePicker.setDate(new Date());
        datePicker.setSelectFutureEnabled(true);
        datePicker.setPickerEventListener(this);
        datePicker.hide();
    }

    @Override
    protected int popFragment() {
        return R.layout.frag_input_insituinfo;
    }

    @Override
    protected void onPostActivityCreated() {
        // Shows data obtainHelper already holds for this project, if any, without waiting for
        // request 1327.
        ProjectDetailResp data = obtainHelper(ProjectDetailResp.class, new String[] { String.valueOf(id),
                "2"});
        if (data != null) {
            showItems(data);
        }
    }

    /**
     * Hint section at the end of the form; it has no tag, so submits skip it.
     */
    protected void addSectionTitle() {
        View sectionView = addItemView(R.layout.list_section_item);
        TextView ta = (TextView) sectionView.findViewById(R.id.section_title);
        ta.setGravity(Gravity.CENTER);
        ta.setText(R.string.position_info_hint);
    }
}
