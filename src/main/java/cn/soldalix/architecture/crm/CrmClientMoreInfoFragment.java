/*
 * Shows a client's stage details through ClientStageView, with a title button that opens the
 * client info manager. stageView is found in onViewCreated and bound in onActivityCreated with the
 * group id, number and current user. Successful results for request codes 36864 to 36867 are
 * forwarded to it, and its observer is unregistered when the view is destroyed.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ClientStageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 客户详情相关信息页面
 *
 */
@FragmentName("CRMClientMoreInfoFragment")
public class CrmClientMoreInfoFragment extends BaseFragment implements View.OnClickListener{

    private String groupId;
    private String groupNumber;
    private String groupName;
    private ClientStageView stageView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crm_client_more_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after onViewCreated has set stageView; the final false is passed through as
        // given.
        stageView.bind(this, groupId, groupNumber, getCurrentUserId(), false);
        UIAction.setRightTitleButton(getView(), R.string.crm_client_info_manager, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // Only these four codes, and only with RESULT_OK, go to stageView; everything else
            // goes to the base class.
            switch (requestCode) {
                case 36864:
                case 36865:
                case 36866:
                case 36867:
                    stageView.handleActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
                Intent intent = NormalActivity.newCrmClientInfoManagerIntent(getActivity(), groupNumber);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the ids stay null and are passed to bind as null.
        if (bundle == null) {
            return;
        }
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view that was never created.
        if (stageView != null) {
            stageView.unregisterObserver();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (groupName != null) {
            UIAction.setTitleText(this, groupName);
        }
        stageView = (ClientStageView) view.findViewById(R.id.stage_view);
    }
}
