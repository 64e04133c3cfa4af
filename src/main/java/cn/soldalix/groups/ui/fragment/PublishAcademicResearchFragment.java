/*
 * A form for publishing an academic research entry, with a title, a type, a level, a date and, for
 * some types, one of the user's works. Each option list is fetched through one lazily created
 * CategoryRequestManager. Replies with request id 1280 are sorted into the type list, level list
 * or works list by the type code of their first item. Two flags set by the latest click decide
 * whether an arriving list also opens its picker right away. buildMessage checks the selections
 * and packs them into ActivityData JSON on the message.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 学术研究 发布
 */

@FragmentName("PublishAcademicResearch")
public class PublishAcademicResearchFragment extends BaseContentFragment implements PickerBase.PickerEventListener, OptionPicker.OnOptionSelectedListener {

    private EditText titleEdit;

    private TextView typeText;  //学术研究类型

    private DateHourPicker datePicker;

    private TextView timeText; //选择的时间

    private TextView researchTypeText;  //研究类型（级别）

    private TextView opusText;  //我的作品

    private View opusView;

    /**
     * 类型列表
     */
    private List<CategoryResp.Category> typeList;

    private OptionPicker typeDialog;

    /**
     * Its value decides which level code loadResearchType requests and whether a work must be
     * chosen.
     */
    private CategoryResp.Category selectedType; //选择的学术研究类型

    /**
     * 研究类型（级别）类型列表
     */
    private List<CategoryResp.Category> researchTypeList;

    /**
     * 研究类型 对话框
     */
    private OptionPicker researchTypeDialog;

    /**
     * Cleared whenever a new type is picked, because the level list depends on the type.
     */
    private CategoryResp.Category selectedResearchType;  //选择的研究类型（级别）

    private CategoryRequestManager requestHelper; //获取分类数据

    /**
     * 我的作品列表
     */
    private List<CategoryResp.Category> opusList;

    private OptionPicker opusDialog;

    /**
     * Set only from the works dialog; buildMessage requires it only when the type value is "1" or
     * "2".
     */
    private CategoryResp.Category selectedOpus;  //选择的作品

    /**
     * Stays null until the date picker is confirmed, even though the picker starts on today.
     */
    private Date publishDate; //日期

    /**
     * Both flags are reset on every click and set only when that click had to request a missing
     * list, so only that list's reply opens its dialog.
     */
    private boolean typeRequested = false;
    private boolean researchTypeRequested = false;

    /**
     * Empty groupId or type values are left out of the request, while isDefault is always "1". The
     * reply arrives in onRequestResponse.
     */
    private void loadCategories(String groupId, String type) {
        HashMap<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(groupId)) {
            map.put("groupId", groupId);
        }
        if (StringUtils.isNotEmpty(type)) {
            map.put("type", type);
        }
        map.put("isDefault", "1");
        clearGridDeleteMode().getCategoryNewListByMap(map, getCurrentUserId(), 0L, type, true, new WeakRefResponseListener(this));
    }

    /**
     * Builds the manager once with the application context, and every category request reuses it.
     */
    private CategoryRequestManager clearGridDeleteMode(){
        if(requestHelper == null){
            requestHelper = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return  requestHelper;
    }

    /**
     * 我的作品选择类型
     */
    private void showKeyboard() {
        // With no works loaded yet, nothing is shown and the user gets no message.
        if (opusList == null || opusList.isEmpty()) {
            return;
        }
        // A new picker is made on each call and kept in the field, so onOptionSelected can tell
        // the dialogs apart by reference.
        opusDialog = OptionPicker.create(getActivity());
        opusDialog.setOnOptionSelectedListener(this);
        for (CategoryResp.Category category : opusList) {
            // Each row carries its Category as item data, which onOptionSelected reads back.
            opusDialog.addItem(0, category.getName(), category);
        }
        opusDialog.show();
    }

    /**
     * Maps type value "1" to "4" onto level codes "257" to "260". For example, "3" gives "259".
     * Any other value requests nothing.
     */
    private void loadResearchType(String type) {
        String typeTemp = null;
        if ("1".equals(type)) {
            typeTemp = "257";
        } else if ("2".equals(type)) {
            typeTemp = "258";
        } else if ("3".equals(type)) {
            typeTemp = "259";
        } else if ("4".equals(type)) {
            typeTemp = "260";
        }

        if (StringUtils.isEmpty(typeTemp)) {
            return;
        }

        // The group id comes from Utility using the inherited groupNumber.
        loadCategories(Utility.getGroupId(getActivity(), getCurrentUserId(), groupNumber), typeTemp);
    }

    /**
     *  研究类型（级别）类型选择  对话框
     */
    private void restoreDraft() {
        // Shows nothing until a level list has arrived.
        if (researchTypeList == null || researchTypeList.isEmpty()) {
            return;
        }
        researchTypeDialog = OptionPicker.create(getActivity());
        researchTypeDialog.setOnOptionSelectedListener(this);
        for (CategoryResp.Category category : researchTypeList) {
            researchTypeDialog.addItem(0, category.getName(), category);
        }
        researchTypeDialog.show();
    }

    /**
     * 学术研究类型选择  对话框
     */
    private void saveDraft() {
        // Shows nothing until a type list has arrived.
        if (typeList == null || typeList.isEmpty()) {
            return;
        }
        typeDialog = OptionPicker.create(getActivity());
        typeDialog.setOnOptionSelectedListener(this);
        for (CategoryResp.Category category : typeList) {
            typeDialog.addItem(0, category.getName(), category);
        }
        typeDialog.show();
    }


    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_acadmic_research_text_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_acadmic_research_text_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_academicre_search;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_academic_research_title;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * If the picker returns no date, the previously confirmed date is kept and shown again.
     */
    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        if (date != null) {
            publishDate = date;
        }
        timeText.setText(TimeFormatUtil.formatDate(getActivity(), publishDate));
        datePicker.dismiss();
    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        // Dialogs are matched by reference against the last instance each show method created.
        if (dialog == typeDialog) { // 学术研究类型
            CategoryResp.Category category = (CategoryResp.Category)item.getData();
            if (category == null) {
                return;
            }
            typeText.setText(StringUtils.nullToEmpty(category.getName()));
            // Any earlier level is dropped, since it belonged to the old type.
            researchTypeText.setText("");
            selectedResearchType = null;
            String value = category.getValue();
            // Only type values "1" and "2" show the works row and fetch the "261" works list.
            // Other values hide the row, and buildMessage then skips the work check.
            if ("1".equals(value) || "2".equals(value)) {
                opusView.setVisibility(View.VISIBLE);
                clearGridDeleteMode().getCategoryListByTs(getCurrentUserId(), 0L, "261", false, new WeakRefResponseListener(this));
            } else {
                opusView.setVisibility(View.GONE);
            }

            selectedType = category;

            // The level list for the new type loads silently here, because researchTypeRequested
            // was reset by the click that opened this dialog.
            loadResearchType(value);

        } else if (dialog == researchTypeDialog) {  // 研究类型（级别）
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null) {
                return;
            }
            researchTypeText.setText(StringUtils.nullToEmpty(category.getName()));
            selectedResearchType = category;
        } else if(dialog == opusDialog){  //我的作品
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null) {
                return;
            }
            selectedOpus = category;
            opusText.setText(StringUtils.nullToEmpty(selectedOpus.getName()));

        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The date picker is hidden so it does not sit under the soft keyboard.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 1280 is handled here; every other reply goes to the base class.
        if (requestId != 1280) {
            super.onRequestResponse(response);
            return;
        }
        Object data = response.getData();
        CategoryResp categoryResp = (CategoryResp) data;
        // Nothing is stored unless the code is 1 and the list is non-empty.
        if(categoryResp != null && categoryResp.getCode() == 1){
            List<CategoryResp.Category> list = categoryResp.getCategories();
            if(list != null && !list.isEmpty()){
                // The whole list is classified by its first item's type. For example, a first item
                // with type "258" makes the list the level list.
                CategoryResp.Category mCategory = list.get(0);
                String code = mCategory.getType();
                if("256".equals(code)){
                    typeList = list;
                    if (typeRequested) {  // 点击时才请求的，返回后直接显示对话框
                        saveDraft();
                    }
                }else if("257".equals(code) || "259".equals(code) || "260".equals(code) || "258".equals(code)){
                    researchTypeList = list;
                    if (researchTypeRequested) {  // 点击时才请求的，返回后直接显示对话框
                        restoreDraft();
                    }

                }else if("261".equals(code)){
                    // The works list is only stored; its dialog opens on the next tap of the works
                    // row.
                    opusList = list;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The type list is fetched in advance. typeRequested is false at this point, so its
        // arrival does not pop up a dialog.
        clearGridDeleteMode().getCategoryListByTs(getCurrentUserId(), 0L, "256", false, new WeakRefResponseListener(this));
    }

    @Override
    protected Message buildMessage(boolean needValid) {
        // Checks run in order: title, type, level, date, then opus. The first failure is shown as a
        // toast and the method returns null.
        String errorMessage;
        if (StringUtils.isEmpty(titleEdit.getText().toString())) {  // 标题
            errorMessage = getString(R.string.please_input_fmt, getString(R.string.questionnaire_title));
        } else if (selectedType == null || selectedType.getId() == null) {
            errorMessage = getString(R.string.please_select_fmt, getString(R.string.publish_acadmic_research_type_key));
        } else if (selectedResearchType == null) {  //研究类型（级别）
            errorMessage = getString(R.string.please_select_fmt, getString(R.string.publish_acadmic_research_type_leve_key));
        } else if (publishDate == null) {  // 日期
            errorMessage = getString(R.string.please_select_fmt, getString(R.string.publish_acadmic_research_time_key));
        }  else {
            String type = selectedType.getValue();
            // A work is required only for type values "1" and "2", matching when the works row is
            // visible.
            if (("1".equals(type) || "2".equals(type)) &&  selectedOpus == null){
                errorMessage = getString(R.string.please_select_fmt, getString(R.string.publish_acadmic_research_opus_key));
            }else{
                // The base class builds the message, and this class adds the title and the JSON
                // payload.
                Message message = super.buildMessage(needValid);
                message.setTitle(titleEdit.getText().toString().trim()); // 标题
                ActivityData data = new ActivityData();
                data.setTypeId(selectedType.getId()); // 学术研究 类型
                data.setLevelId(selectedResearchType.getId()); // 研究类型（级别）

                // The opus id is sent only for the types that show the works row.
                if ("1".equals(type) || "2".equals(type)){
                    data.setOpusId(selectedOpus.getId()); // 我的作品
                }

                // The date is sent as a GMT date-time string through TimeFormatUtil.
                data.setPublishTime(TimeFormatUtil.formatGmtDateTime(getActivity(), publishDate)); // 日期
                message.setMsgJson(data.toJson());
                return message;
            }
        }
        showShortToast(errorMessage);
        return null;
    }

    @Override
    public void onCancel() {
        // Closes the picker without touching publishDate.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.research_title);  // 标题

        UIAction.setItemKeyText(view, R.id.type_item,  R.string.publish_acadmic_research_type_key);
        typeText = UIAction.bindHintItem(view, R.id.type_item, R.string.hint_should, this);

        UIAction.setItemKeyText(view, R.id.publish_time_item,  R.string.publish_acadmic_research_time_key);
        timeText = UIAction.bindHintItem(view, R.id.publish_time_item, R.string.hint_should, this);

        UIAction.setItemKeyText(view, R.id.research_type_item,  R.string.publish_acadmic_research_type_leve_key);
        researchTypeText = UIAction.bindHintItem(view, R.id.research_type_item, R.string.hint_should, this);


        opusView = view.findViewById(R.id.opus_item);
        // The works row starts hidden until a type with value "1" or "2" is chosen.
        opusView.setVisibility(View.GONE);
        UIAction.setItemKeyText(view, R.id.opus_item,  R.string.publish_acadmic_research_opus_key);
        opusText = UIAction.bindHintItem(view, R.id.opus_item, R.string.hint_should, this);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Future dates are allowed and the hour is switched off, so only a day is picked.
        datePicker.setSelectFutureEnabled(true);
        datePicker.setHourEnabled(false);
        datePicker.setDate(new Date());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both flags are cleared first, so a reply to an earlier click no longer opens a dialog.
        typeRequested = false;
        researchTypeRequested = false;
        if (id == R.id.type_item) { //获取类型
            // If the type list has not arrived, it is requested with the flag set and the dialog
            // opens in onRequestResponse.
            if (typeList == null || typeList.isEmpty()) {
                typeRequested = true;
                clearGridDeleteMode().getCategoryListByTs(getCurrentUserId(), 0L, "256", false, new WeakRefResponseListener(this));
            } else {
                saveDraft();
            }
            // The level list is emptied, so the next tap on the level row reloads it for the
            // current type.
            if (researchTypeList != null) {
                researchTypeList.clear();
            }
        } else if (id == R.id.publish_time_item) { // 时间
            if (datePicker != null) {
                datePicker.show();
            }
        }  else if (id == R.id.research_type_item) {  // 获取研究类型（级别）
            // A level cannot be chosen before a type, because the level code comes from the type's
            // value.
            if (selectedType == null) {
                showShortToast(getString(R.string.please_select_fmt_toast, getString(R.string.publish_acadmic_research_type_key)));
                return;
            } else {
                // When the list is empty, the request starts with the flag set. restoreDraft then
                // returns at once because the list is still empty, and the dialog opens when the
                // reply arrives.
                if (researchTypeList == null || researchTypeList.isEmpty()) {
                    researchTypeRequested = true;
                    loadResearchType(selectedType.getValue());
                }
                restoreDraft();
            }
        } else if(id == R.id.opus_item){ // 我的作品
            showKeyboard();

        }
        // The base click handling runs for every row except the early return for a missing type.
        super.onClick(v);

    }

}
