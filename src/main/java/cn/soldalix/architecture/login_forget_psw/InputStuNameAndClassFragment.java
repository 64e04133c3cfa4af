/*
 * Collects a student's class and name as the first step of the forgotten-password flow and sends
 * them to be checked. The class is picked on a separate screen, opened for result with request
 * code 111. The picked group's JSON supplies groupId and the shown label. Tapping the right-hand
 * OK image checks both fields, builds a request from the arguments and the inputs, and sends it
 * through UserManager.checkStudentNo. When the response with request id 18 arrives, the same
 * request data is turned into JSON and given to StuInputVerCodeFragment, which is added into the
 * content frame.
 */
package cn.soldalix.architecture.login_forget_psw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentAdder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 输入学生姓名和班级名称
 */
@FragmentName("InputStuNameAndClassFragment")
public class InputStuNameAndClassFragment extends TitleBarFragment {

    private TextView classView;

    private EditText stuNameInput;

    /**
     * Built anew on each submit and kept so the response handler can pass it on; it is null until
     * the first submit.
     */
    private UserManager.CheckVerifyCodeData requestData;

    /**
     * Raw groups JSON from the arguments, passed unchanged to the class picker.
     */
    private String groupsJson;

    private Long userId;

    private String filterStudent;

    /**
     * Set only from the picker's result.
     */
    private String groupId;

    /**
     * Packs the arguments that onCreate reads back. userId must not be null, because putLong
     * unboxes it.
     */
    public static InputStuNameAndClassFragment newInstance(Long userId, String groups, String filterStudent) {
        Bundle bundle = new Bundle();
        bundle.putString("text", groups);
        bundle.putLong("userId", userId);
        bundle.putString("filter_student", filterStudent);
        InputStuNameAndClassFragment fragment = new InputStuNameAndClassFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void handleResponse(Response r) {
        // Only request id 18 is handled here; every other response goes to the base class.
        if (r.getRequestInfo().getRequestId() != 18) {
            super.handleResponse(r);
            return;
        }
        dismissProgress();
        // Forwards requestData, not the wrapper object that was sent, as JSON to the
        // verification-code step.
        FragmentAdder.addFragment(getFragmentManager(), R.id.content_frame, StuInputVerCodeFragment.newInstance(GsonUtil.getGson().toJson(requestData)));
    }

    @Override
    protected int popFragment() {
        return R.layout.input_stu_name_class;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        // The class is checked before the name, so with both empty only the class prompt shows.
        String clazz = classView.getText().toString().trim();
        if (StringUtils.isEmpty(clazz)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.select_stu_class));
            return;
        }
        String stuName = stuNameInput.getText().toString().trim();
        if (StringUtils.isEmpty(stuName)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.input_stu_name));
            return;
        }
        // requestData holds the fields and is nested under relation of a separate outer object.
        // The outer object is what gets sent, while requestData is what is later forwarded.
        requestData = new UserManager.CheckVerifyCodeData();
        UserManager.CheckVerifyCodeData checkVerifyCodeData = new UserManager.CheckVerifyCodeData();
        checkVerifyCodeData.relation = requestData;
        requestData.userId = userId;
        requestData.groupId = groupId;
        requestData.studentNo = filterStudent;
        requestData.name = stuName;
        // The loading dialog is shown before sending, and handleResponse dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        new UserManager(getActivity().getApplicationContext()).checkStudentNo(
                checkVerifyCodeData, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not OK, or has no data, falls back to the base handling.
        if(resultCode != Activity.RESULT_OK || data == null){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // 111 matches the request code used when onClick opens the class picker.
        if(requestCode == 111){
            String json = data.getStringExtra("text");
            if(StringUtils.isEmpty(json))
                return;
            GroupInfo info = GsonUtil.getGson().fromJson(json,GroupInfo.class);
            if(info == null) return;
            // The numeric id is stored as text, so a group id of 42 becomes "42".
            groupId = String.valueOf(info.getGroupId());
            classView.setText(info.getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_stu_class) {
            startActivityForResult(SelectClassFragment.createIntent(getActivity(), groupsJson), 111);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getLong gives 0 when the key is absent.
        userId = bundle.getLong("userId");
        groupsJson = bundle.getString("text");
        filterStudent = bundle.getString("filter_student");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title_text)).setText(getString(R.string.login_act_forget_pwd));
        ((TextView) view.findViewById(R.id.title_text_1)).setText(R.string.register_input_mobile_title_step_1);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        classView = findClickableBarText(R.id.select_stu_class, R.string.select_stu_class);

        stuNameInput = (EditText) setupTextView(R.id.input_stu_name, R.string.input_stu_name, false);

        stuNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
    }
}
