/*
 * Lets the user pick which child to appraise for one appraisal message, then opens the appraisal
 * screen for that child. onActivityCreated requests the child list for msgId. handleResponse then
 * either fills the list or, when the list is empty, opens the appraisal for the current user and
 * closes itself. openNextPage uses the remark argument to choose between the intent with extension
 * data and the plain one.
 */
package app.appraisal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("TeacherAppraisalSelectChildFragment")
public class TeacherAppraisalSelectChildFragment extends KvRecycleViewFragment<GroupRelationInfo> {

    /**
     * Arguments read in onCreate. remark selects the intent kind in openNextPage; extensionJson
     * and groupNumber go only into the extension intent.
     */
    public String msgId;

    public String remark;
    public String extensionJson;
    public String groupNumber;

    public static Intent newIntent(Context context, String msgId, String remark, String extensionJson, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, TeacherAppraisalSelectChildFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("remark", remark);
        intent.putExtra("extension_json", extensionJson);

        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getName());
    }

    @Override
    protected void handleResponse(Response response) {

        if (!isAdded()) {
            return;
        }
        dismissProgress();
        int requestId = response.getRequestInfo().getRequestId();
        // Request 335 is the child list asked for in onActivityCreated. Other request ids and
        // failed replies only dismiss the progress.
        if (requestId == 335) {
            Object data = response.getData();
            GroupResp resp = (GroupResp) data;
            if (resp != null && resp.getCode() == 1) {
                List<GroupRelationInfo> children = resp.getChilds();
                if (Utility.isNotEmpty(children)) {
                    adapter.setNewData(children);//to select child
                } else {
                    // With no children, the current user is appraised directly and this screen
                    // finishes.
                    openNextPage(getCurrentUserId());
                    finishCurrent();
                }
            }
        }
    }

    /**
     * A remark equal to the string form of Constants.ToggleFlag.ENABLED selects the extension
     * intent; any other value, including null, selects the plain one.
     */
    public void openNextPage(String studentId) {
        Intent intent;
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(remark)) {

            intent = NormalActivity.createAppraisalIntentWithExtension(getActivity(), msgId, studentId, extensionJson, groupNumber);
        } else {
            intent = NormalActivity.createAppraisalIntent(getActivity(), msgId, studentId);
        }
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingWithId(R.string.loading_data, true);
        ensureHandler();

        // The reply arrives in handleResponse with request id 335, where the loading shown above
        // is dismissed.
        GroupManager groupManager = new GroupManager(getActivity());
        groupManager.getTeacherAppraisalChildList(msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here; the current msgId is the fallback for a missing key.
        msgId = bundle.getString("msg_id", msgId);
        remark = bundle.getString("remark");
        extensionJson = bundle.getString("extension_json");
        groupNumber = bundle.getString("group_number");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        //下一个界面
        GroupRelationInfo relationInfo = (GroupRelationInfo) getAdapter().getItem(position);
        openNextPage(String.valueOf(relationInfo.getId()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prompts the user to choose a child.
        showShortToast2(R.string.teacher_appraisal_choose_child_title);

    }

}
