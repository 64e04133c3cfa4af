/*
 * Edits a contact's mobile number within a group relation. createIntent packs the group number,
 * relation id, contact id and current number; onCreate reads the same keys from the fragment
 * arguments; the check button sends a modifyUser2 request. When the reply with request id 7
 * arrives, the screen broadcasts the MODIFY_MOBILE action and closes with an empty result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * Public class for modifying mobile info
 */

@FragmentName("EditPersonMobileFragment")
public class EditPersonMobileFragment extends cn.soldalix.groups.ui.base.TitleBarFragment implements View.OnClickListener  {

    private EditText mobileEdit;

    /**
     * The four values below come from the intent extras and are copied unchanged into the relation
     * submitted by submitMobile.
     */
    private String contactId;
    private String originalMobile;
    private String groupNumber;
    private String relationId;

    public static Intent createIntent(Context context, String groupNumber, String relationId, String contactId, String originalMobile) {
        Intent intent = TitleBarFragment.newNormalIntent(context, EditPersonMobileFragment.class);
        intent.putExtra("contact_id", contactId);
        // The current number travels under the "text" key and is read back into originalMobile.
        intent.putExtra("text", originalMobile);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present. relationId must later parse as a long in submitMobile.
        Bundle arg = getArguments();
        contactId = arg.getString("contact_id");
        originalMobile = arg.getString("text");
        groupNumber = arg.getString("group_number");
        relationId = arg.getString("relation_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Opens the soft keyboard with the screen and pans the window, so the number field stays
        // visible.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        UIAction.setTitleRes(this, R.string.user_info_modify_mobile_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        View mobileNumView = view.findViewById(R.id.mobile_num);
        mobileEdit = (EditText) mobileNumView.findViewById(R.id.text);
        mobileEdit.setHint(R.string.register_input_mobile_hint_mobile_num);
        mobileEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // The phone input type and Utility.setPhoneInputFilter limit what can be typed into the
        // field.
        Utility.setPhoneInputFilter(mobileEdit);
        mobileEdit.setText(StringUtils.nullToEmpty(originalMobile));
        // Puts the cursor after the prefilled number, so the user can edit it right away.
        mobileEdit.setSelection(mobileEdit.getText().length());
        UIAction.setBackgroundKeepPadding(mobileNumView, R.drawable.bg_input_line_divider_none);
    }

    @Override
    protected int popFragment() {
        return R.layout.edit_person_mobile;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            if (mobileEdit == null) {
                return;
            }
            // Surrounding spaces are trimmed; a value that is empty after trimming shows the input
            // hint as a toast and sends nothing.
            String mobile = mobileEdit.getText().toString().trim();
            if(mobile.length() < 1) {
                showShortToast(R.string.register_input_mobile_hint_mobile_num);
                return;
            }
            submitMobile(mobile);
        }
    }

    private void submitMobile(String mobile) {
        // An unchanged number shows a toast and sends no request.
        if (StringUtils.isEqual(mobile, originalMobile)) {
            showShortToast(R.string.existed_mobile_sys);
            return;
        }
        // The request is a GroupResp that carries only a relation with the id, group number,
        // contact id and new number.
        GroupResp resp = new GroupResp();
        resp.setRelation(new GroupRelationInfo());
        GroupRelationInfo relation = resp.getRelation();
        // Long.parseLong throws NumberFormatException if the relation id is null or not a decimal
        // number.
        relation.setId(Long.parseLong(relationId));
        relation.setGroupNumber(groupNumber);
        relation.setContactId(contactId);
        relation.setMobile(mobile);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);
        // The reply returns through the weak listener to handleResponse as request 7.
        new UserManager(getActivity().getApplicationContext()).modifyUser2(resp, getWeakListener());
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 7:
                // Closes the progress shown in submitMobile, broadcasts the MODIFY_MOBILE action
                // through GroupManager.sendBroadcast2, then finishes with an empty result.
                dismissProgress();
                Intent intent = new Intent("cn.soldalix.classtree.action.MODIFY_MOBILE");
                GroupManager.sendBroadcast2(getActivity(), intent);
                setResultAndFinish(new Intent());
                break;
            default:
                super.handleResponse(response);
        }
    }

}
