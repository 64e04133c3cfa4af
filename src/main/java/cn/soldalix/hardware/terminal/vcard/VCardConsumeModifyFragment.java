/*
 * Lets the user edit one consumption limit, which arrives as metadata holding a meta type, a key
 * and the current value, and sends the new value to the server. start() puts the metadata and the
 * school id into the intent under "data" and "school_id", the same keys the autowired fields read.
 * onViewCreated fills the price field and shows a toast naming the limit. onClick on the confirm
 * button parses the input, writes it into one field of a new ConsumeSets chosen by meta type and
 * key, and sends it. handleResponse then closes the page with a result, or reports the failure.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.ConsumeCategoriesResp;
import cn.soldalix.groups.logic.transport.data.ConsumeSetsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ToastUtils;

import com.soldalix.SimpleAutowire;

@FragmentName("VCardConsumeModifyFragment")
public class VCardConsumeModifyFragment extends TitleBarFragment {
    /**
     * Filled from the "data" extra; onViewCreated skips prefilling when it is null.
     */
    @SimpleAutowire("data")
    private ConsumeCategoriesResp.MetaData mMetaData;
    @SimpleAutowire("school_id")
    private String mSchoolId;
    protected EditText priceEditText;
    private TerminalRequests requestSender;

    /**
     * The caller gets control back in its onActivityResult under requestCode, after handleResponse
     * finishes this page.
     */
    public static void start(Fragment fragment, ConsumeCategoriesResp.MetaData sets,
                             String schoolId, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VCardConsumeModifyFragment.class);
        intent.putExtra("data", sets);
        intent.putExtra("school_id", schoolId);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void initViews(View view) {
        priceEditText = (EditText) view.findViewById(R.id.price_edit_text);
    }

    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment has been detached, and the code below calls
        // getActivity(), so it returns first in that case.
        if (!isAdded()){
            return;
        }
        Request requestInfo = response.getRequestInfo();
        BaseResp data = (BaseResp) response.getData();
        // Only code 1 counts as success; a null body or any other code dismisses the loading
        // indicator and shows the response message.
        if (data != null && data.getCode() == 1) {
            int requestId = requestInfo.getRequestId();
            // Only request id 16644 closes the page; any other successful response is left to the
            // base class.
            if (requestId == 16644){
                ToastUtils.showToast(getActivity(), R.string.text_update_success);
                Intent intent = new Intent();
                setResultAndFinish(intent);
            } else {
                super.handleResponse(response);
            }
        }else{
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_consumer_modify;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // Long.parseLong accepts only a signed whole number, so input such as "12.5", or a
            // value above Long.MAX_VALUE, throws NumberFormatException here.
            if (ViewUtil.isEmptyText(priceEditText)) {//如果为空，提示并返回
                ToastUtils.showToast(getActivity(), R.string.smart_terminal_vcard_limit_empty);
                return;
            }
            String price = priceEditText.getText().toString();
            long priceInt = Long.parseLong(price);
            // Only the school id and the one chosen limit are set on the new object, so the
            // request carries a single changed value.
            ConsumeSetsResp resp = new ConsumeSetsResp();
            ConsumeSetsResp.ConsumeSets sets = new ConsumeSetsResp.ConsumeSets();
            sets.setSchoolId(mSchoolId);
            resp.setConsumeSets(sets);
            // The meta type picks teacher or student and the key picks day or single-use; for
            // example student plus "once_limit" goes to setDefaultOnceLimit. If neither pair
            // matches, the request still goes out with only the school id.
            if ("m_consumer_settings_teacher".equals(mMetaData.getMetaType())) {
                if ("day_limit".equals(mMetaData.getKey())) {//当日限额
                    sets.setTeacherDayLimit(priceInt);
                } else if ("once_limit".equals(mMetaData.getKey())) {//单次限额
                    sets.setTeacherOnceLimit(priceInt);
                }
            } else if ("m_consumer_settings_student".equals(mMetaData.getMetaType())) {
                if ("day_limit".equals(mMetaData.getKey())) {//当日限额
                    sets.setStudentDayLimit(priceInt);
                } else if ("once_limit".equals(mMetaData.getKey())) {//单次限额
                    sets.setDefaultOnceLimit(priceInt);
                }
            }
            // The loading indicator stays up until handleResponse, which dismisses it on failure
            // or closes the page on success.
            showLoadingRes(R.string.submitting_data);
            // A new request sender is built on every confirm, using the application context.
            requestSender = new TerminalRequests(getActivity().getApplicationContext());
            ensureHandler();
            requestSender.modifyConsumeSettings(resp, new WeakRefResponseListener(this));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        if (mMetaData != null) {
            // Prefills the field with the current value so the user edits it rather than typing it
            // from scratch.
            priceEditText.setText(mMetaData.getObj());
            // Same meta type and key branching as onClick, used here only to choose the toast
            // text.
            if ("m_consumer_settings_teacher".equals(mMetaData.getMetaType())) {
                if ("day_limit".equals(mMetaData.getKey())) {//当日限额
                    showShortToast2(R.string.smart_terminal_vcard_teacher_day_limit);
                } else if ("once_limit".equals(mMetaData.getKey())) {//单次限额
                    showShortToast2(R.string.smart_terminal_vcard_teacher_once_limit);
                }
            } else if ("m_consumer_settings_student".equals(mMetaData.getMetaType())) {
                if ("day_limit".equals(mMetaData.getKey())) {//当日限额
                    showShortToast2(R.string.smart_terminal_vcard_studen_day_limit);
                } else if ("once_limit".equals(mMetaData.getKey())) {//单次限额
                    showShortToast2(R.string.smart_terminal_vcard_student_once_limit);
                }
            }
        }
        // Registers this fragment as the click listener of the right title image button, which
        // onClick handles as confirm.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
