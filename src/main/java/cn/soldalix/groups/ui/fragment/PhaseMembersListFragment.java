package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 学段成员: the members of one phase (stage) of a school.
 */
@FragmentName("PhaseMembersListFragment")
public class PhaseMembersListFragment extends BaseListFragment<GroupRelationInfo> {

    private String phaseId;
    private String groupType;
    private String phaseName;
    private String schoolId;

    /**
     * @param phaseId       the phase
     * @param groupType     the type of the phase's group
     * @param name          the phase's name, the title
     * @param parentGroupId the school
     */
    public static Intent newIntent(Context context, String phaseId, String groupType, String name, String parentGroupId) {
        return NormalActivity.newIntent(context, PhaseMembersListFragment.class)
                .putExtra("phase_id", phaseId)
                .putExtra("group_type", groupType)
                .putExtra("group_name", name)
                .putExtra("parent_id", parentGroupId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            phaseId = args.getString("phase_id");
            groupType = args.getString("group_type");
            phaseName = args.getString("group_name");
            schoolId = args.getString("parent_id");
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_user;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper wrapper, GroupRelationInfo item) {
        super.convertItem(wrapper, item);
        ImageLoader.loadAvatar(getActivity(), item.getAvatar(), (ImageView) wrapper.getView(R.id.avatar));
        wrapper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(phaseName));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        new GroupManager(getActivity().getApplicationContext()).getPhaseMembersList(getCurrentUserId(), schoolId,
                phaseId, null, 1, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 378) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();
        GroupResp resp = (GroupResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        getAdapter().setNewData(resp.getRelations());
    }
}
