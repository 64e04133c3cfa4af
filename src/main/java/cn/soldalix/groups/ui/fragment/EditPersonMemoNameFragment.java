package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 编辑备注
 *
 */
@FragmentName("EditPersonMemoNameFragment")
public class EditPersonMemoNameFragment extends EditSingleTextFragment {

    private String mPersonId;

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Request 271 is the memo-name update. On success the base returnResult is called with the
        // current input, so the result is passed back only after the server accepts it; a failed
        // or empty reply closes the progress and shows its message.
        if (requestId != 271) {
            super.onResponse(response);
        } else {
            BaseResp r = (BaseResp) response.getData();
            if (r != null && r.getCode() == 1) {
                dismissProgress();
                // 设置成功了
                super.returnResult(getInputText());
            } else {
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    /**
     * Overridden to send the new name to the server first, instead of returning it at once.
     */
    @Override
    protected void returnResult(String result) {
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new GroupManager(getActivity().getApplicationContext()).modifyPersonMemoName(getCurrentUserId(), result, mPersonId, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or an empty person id close the screen.
        if (args == null) {
            finishCurrent();
            return;
        }

        mPersonId = args.getString("person_id");
        if (StringUtils.isEmpty(mPersonId)) {
            finishCurrent();
        }
    }
}
