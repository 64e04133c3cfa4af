/*
 * Lets a teacher appeal an attendance record by picking the category to adjust it to and writing
 * remarks, then submitting both. The "json" and "status" arguments are read in onCreate.
 * onActivityCreated takes the record id from that JSON, prefills the target category value and the
 * remarks from its nested msgJson, and requests the category list of type "250". The reply (id
 * 1280) builds the option picker and shows the name of the prefilled category. On submit an
 * AppealRequest is sent; its reply (id 8456) returns a JSON result to the caller and finishes. A
 * status of "2" hides submit and blocks the picker.
 */
package cn.soldalix.architecture.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.AppealRequest;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * 教师考勤申诉
 */
@FragmentName("TeacherAppealInputFragment")
public class TeacherAppealFragment2 extends TitleBarFragment implements OptionPicker.OnOptionSelectedListener {

    /**
     * Stays null until categories arrive, and stays null if the list is empty, so tapping the
     * adjustment row then does nothing.
     */
    private OptionPicker categoryPicker;

    private TextView adjustmentText;

    /**
     * Holds a category value, not its id or name. It comes from the incoming JSON or from the
     * picker.
     */
    private String adjustTo;
    private String appealJson;
    /**
     * Kept as a string from the incoming JSON and parsed to a long only when the appeal is
     * submitted.
     */
    private String appealId;

    private EditText appealInput;
    /**
     * Kept after submit so the success reply can echo it back to the caller as msgJson.
     */
    private AppealRequest appealRequest;

    public static Intent newIntent(Context context, String json) {
        Intent intent = NormalActivityIntents.createIntent(context, TeacherAppealFragment2.class);
        intent.putExtra("json", json);
        return intent;
    }

    /**
     * Read in onCreate, before onViewCreated uses it to decide whether to show the submit button.
     */
    private String status;

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The value goes into the request, while the picker's display text goes on screen.
        adjustTo = ((CategoryResp.Category) item.getData()).getValue();
        adjustmentText.setText(item.getText());
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 提交申诉
            case 8456:{
                dismissProgress();
                // The result uses the same id and msgJson fields that onActivityCreated parses, so
                // the caller can read it the same way; extension repeats the id and status is set
                // to "0".
                JsonObject object = new JsonObject();
                object.addProperty("extension",appealId);
                object.addProperty("status","0");
                object.addProperty("msgJson",GsonUtil.getGson().toJson(appealRequest));
                object.addProperty("id",appealId);
                Intent intent = new Intent();
                intent.putExtra("json", object.toString());
                setResultAndFinish(intent);
                break;
            }
            // 类别列表
            case 1280:{
                CategoryResp resp = (CategoryResp) response.getData();
                ArrayList<CategoryResp.Category> categories = resp.getCategorys();
                if (categories == null || categories.isEmpty()) {
                    return;
                }
                categoryPicker = OptionPicker.create(getActivity());
                for (CategoryResp.Category c : categories) {
                    // The picker item id is the category id narrowed to int. While the items are
                    // added, the name of any category whose value equals the prefilled adjustTo is
                    // shown.
                    categoryPicker.addItem(c.getId().intValue(), c.getName(), c);
                    if (StringUtils.isNotEmpty(adjustTo)) {
                        if (c.getValue().equals(adjustTo)) {
                            adjustmentText.setText(c.getName());
                        }
                    }

                }
                categoryPicker.setOnOptionSelectedListener(this);
                break;
            }
            default:{
                super.onResponse(response);
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.evalution_complaint);


        view.findViewById(R.id.text_wrapper).setBackgroundColor(getResources().getColor(R.color.white));

        adjustmentText = UIAction.bindRequiredValueItem(view, R.id.adjustment_item, R.string.adjust_to_hint, this, false);
        appealInput = (EditText) view.findViewById(R.id.text);
        appealInput.setHint(R.string.reply_footer_panel_hint_text);

        // With status "2" no submit button is added, so the appeal is read-only.
        if(!"2".equals(status)){   // 状态为2时不可提交
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.adjustment_item){
            // The picker is also blocked for status "2", and it is only shown when it exists and
            // is not already open.
            if("2".equals(status)){
                return;
            }
            if (categoryPicker != null && !categoryPicker.isShowing()) {
                categoryPicker.show();
            }
        }else{
            super.onClick(view);
        }

    }

    @Override
    protected void onRightImageClicked(View v, int type) {
        super.onRightImageClicked(v, type);
        // Checks run in order, empty remarks first, and the first one that returns true stops the
        // submit before any request is built.
        if (validateInput(appealInput.getText().toString(), 0, R.string.principal_mail_box_content) ||
                validateInput(adjustTo, 1, R.string.teacher_leave_type_title)) {
            return;
        }

        showLoadingRes(R.string.please_wait);
        appealRequest = new AppealRequest();
        // The record id must have come from the incoming JSON.
        appealRequest.attendanceId = Long.parseLong(appealId);
        appealRequest.remarks = appealInput.getText().toString();

        appealRequest.result = adjustTo;
        AttendanceLogic attendanceLogic = new AttendanceLogic(getAppContext());
        attendanceLogic.adjustAttendanceRecords(appealRequest, getWeakListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (StringUtils.isNotEmpty(appealJson)) {
            // The incoming JSON must be an object with "id" and "msgJson" members; msgJson is
            // itself a JSON string parsed on the next step.
            JsonObject element = JsonParser.parseString(appealJson).getAsJsonObject();
            appealId = element.get("id").getAsString();
            String json = element.get("msgJson").getAsString();

            if (StringUtils.isNotEmpty(json)) {
                JsonObject ele = JsonParser.parseString(json).getAsJsonObject();
                // Missing fields come back as null, so an appeal with no earlier result leaves
                // adjustTo unset until the picker is used.
                adjustTo = JsonUtil.getStringValue(ele, "result", (String) null);

                String remark = JsonUtil.getStringValue(ele, "remarks", (String) null);
                if (StringUtils.isNotEmpty(remark)) {
                    appealInput.setText(remark);
                    // Places the cursor after the prefilled remark so the user can keep typing.
                    appealInput.setSelection(remark.length());
                }
            }
        }
        ensureHandler();
        CategoryRequestManager categoryRequestManager = new CategoryRequestManager(getAppContext());
        // The reply comes back as request 1280; it is sent after the prefill so that adjustTo is
        // already known when the picker is built.
        categoryRequestManager.getCategoryListDefault(getCurrentUserId(), 0L, "250", getWeakListener());
    }

    @Override
    protected int popFragment() {
        return R.layout.teacher_appearl_layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();

        appealJson = data.getString("json");
        status = data.getString("status");
    }

}
