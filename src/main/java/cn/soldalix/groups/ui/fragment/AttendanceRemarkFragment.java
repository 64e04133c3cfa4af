/*
 * Edits the remark of one attendance record in the single-line text screen inherited from
 * EditSingleTextFragment. createIntent puts the record id under "category_id", onCreate reads it
 * back, and onActivityCreated creates AttendanceLogic and requests the current remark.
 * handleResponse puts that remark into the edit text on a code-1 reply to request 8451. When the
 * text is confirmed, returnResult submits it, and a code-1 reply to 8452 finishes with
 * createResultIntent. remarkService is set only in onActivityCreated, so returnResult depends on
 * that having run.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("AttendanceRemarkFragment")
public class AttendanceRemarkFragment extends EditSingleTextFragment {

    private String categoryId;

    private AttendanceLogic remarkService;

    /**
     * onCreate reads the id from getArguments under this same key.
     */
    public static Intent createIntent(Context context, String id) {
        return NormalActivity.newIntent(context, AttendanceRemarkFragment.class)
                .putExtra("category_id", id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        categoryId = args.getString("category_id");
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 8451: {
                AttendanceInnerEntinty resp = (AttendanceInnerEntinty) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // A success reply without a workAttendance leaves the text box unchanged, and
                    // no error is shown.
                    AttendanceInnerEntinty.WorkAttendance attendance = resp.workAttendance;
                    if (attendance != null) {
                        String text = attendance.remark;
                        getEditText().setText(StringUtils.nullToEmpty(text));
                        // Puts the cursor after the loaded text, or at 0 when the remark is null
                        // or empty, which also avoids calling length on null.
                        getEditText().setSelection(StringUtils.isEmptyString(text) ? 0 : text.length());
                    }
                    return;
                }
                break;
            }
            case 8452:
                // Closes the loading dialog that returnResult opened.
                dismissProgress();
                BaseResp resp = (AttendanceInnerEntinty) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    setResultAndFinish(createResultIntent());
                    return;
                }
                break;
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void returnResult(String text) {
        AttendanceInnerEntinty entinty = new AttendanceInnerEntinty();
        AttendanceInnerEntinty.WorkAttendance attendance = new AttendanceInnerEntinty.WorkAttendance();
        // The record is identified by the id passed to createIntent, and only the id and remark
        // are sent.
        attendance.id = categoryId;
        attendance.remark = text;
        entinty.workAttendance = attendance;
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        remarkService.submitAttendanceRemark(entinty, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        remarkService = new AttendanceLogic(getActivity().getApplicationContext());
        remarkService.getAttendanceRemark(categoryId, new WeakRefResponseListener(this));
    }
}
