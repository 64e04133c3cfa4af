/*
 * Edits a student number stored as the "m_student_no" metadata of one group member. The value
 * passed as "text" is split: its first 7 characters are shown as a fixed label, but only when the
 * value is 15 characters long, and the remainder goes into a digits-only input capped at 8. On
 * confirm the edited digits must number exactly 8; the 7-character prefix is put back in front and
 * the result is sent through ClassGroupLogic.modifyUserInfos. A successful 2055 response
 * broadcasts "action_modify_student_number" with the full number and finishes with the same intent
 * as the result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("EditStudentNumberFragment")
public class EditStudentNumberFragment extends BaseFragment implements View.OnClickListener{

    protected String relationId;
    protected String groupNumber;
    protected String groupType;
    protected String contactId;
    /**
     * Original number from the "text" argument; its first 7 characters are the prefix kept on
     * save.
     */
    protected String idCardNumber;
    /**
     * Full number built in popFragment and sent back in the broadcast and the result.
     */
    private String studentNumber;
    private TextView keyView;
    private EditText valueInput;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_student_number, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments the screen closes before any field is read.
        if (bundle == null) {
            finishCurrent();
            return;
        }
        relationId = bundle.getString("relation_id");
        groupNumber = bundle.getString("group_number");
        groupType = bundle.getString("group_type");
        contactId = bundle.getString("contact_id");
        idCardNumber = bundle.getString("text");

        // Both ids are needed by the update request, so a missing one closes the screen.
        if (StringUtils.isEmpty(relationId) || StringUtils.isEmpty(contactId)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.class_info_student_number);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        keyView = (TextView) view.findViewById(R.id.key);
        valueInput = (EditText) view.findViewById(R.id.value);
        String key = "";
        // The label shows only for 15-character values. A 10-character value gets an empty label
        // and an input holding its last 3 characters, yet popFragment still puts its first 7 back
        // on save.
        if (idCardNumber != null && idCardNumber.length() == 15) {
            key = getString(R.string.studen_identify_code) + StringUtils.nullToEmpty(idCardNumber.substring(0,7));
        }
        keyView.setText(key);
        keyView.setTextColor(getResources().getColor(R.color.second_text_color));
        valueInput.setGravity(Gravity.LEFT);
        // A value of 7 characters or fewer leaves the input empty.
        valueInput.setText(idCardNumber == null || idCardNumber.length() <= 7 ? "" : idCardNumber.substring(7, idCardNumber.length()));
        // Places the cursor after any prefilled text.
        valueInput.setSelection(StringUtils.isEmpty(idCardNumber) ? 0 : valueInput.getText().length());
        valueInput.setHint(R.string.student_info_number_hint);
        valueInput = (EditText) view.findViewById(R.id.value);
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only and at most 8; with the minimum check in popFragment the edited part is
        // always exactly 8 digits, so a 7-character prefix gives 15 in all.
        valueInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // The confirm button checks the input and sends the update.
            popFragment();
        }
    }

    @Override
    public void onResponse(Response response) {
        // Clears the submitting dialog from popFragment for any response.
        dismissProgress();
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        // Responses with other request ids go to the base class.
        if (requestId != 2055) {
            super.onResponse(response);
            return;
        }

        BaseResp data = (GroupResp) response.getData();
        if (data == null || data.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        // One intent serves as both the local broadcast and the activity result, carrying the full
        // number under "text".
        Intent data2 = new Intent();
        data2.setAction("action_modify_student_number");
        data2.putExtra("text", studentNumber);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(data2);
        setResultAndFinish(data2);
    }

    private void popFragment() {

        // Without at least 7 characters in idCardNumber, the combined value has no prefix.
        studentNumber = valueInput.getText().toString().trim();
        if (StringUtils.isEmpty(studentNumber)) {
            showMessage(getString(R.string.student_info_number_hint));
            return;
        }
        // Fewer than 8 digits shows a toast and sends nothing.
        if (studentNumber.length() < 8) {
            showShortToast(R.string.studen_toast);
            return;
        }

        // The stored number is the 7-character prefix of the original value, when present, followed by the edited part
        studentNumber = (idCardNumber != null && idCardNumber.length() >= 7 ? idCardNumber.substring(0, 7) : "") + studentNumber;

        // The request holds one member with one metadata entry keyed "m_student_no" whose value is
        // the joined number.
        UserInfo2 userInfo2 = new UserInfo2();
        ArrayList<UserInfo2> list = new ArrayList<>();
        userInfo2.setRelationId(relationId);
        userInfo2.setUserId(contactId);
        userInfo2.setGroupNumber(groupNumber);

        UserInfo2.MetaData2 metaData = new UserInfo2.MetaData2();
        metaData.setUserId(contactId);
        metaData.setValue(studentNumber);
        metaData.setKey("m_student_no");

        ArrayList<UserInfo2.MetaData2> metaDatas = new ArrayList<>();
        metaDatas.add(metaData);
        userInfo2.setMetaDatas(metaDatas);

        // The dialog stays up until onResponse dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
        list.add(userInfo2);
        ensureHandler();
        new ClassGroupLogic(getActivity()).modifyUserInfos(list, groupType, getCurrentUserId(), new WeakRefResponseListener(this));
    }
}
