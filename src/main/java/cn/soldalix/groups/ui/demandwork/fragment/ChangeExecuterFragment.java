/*
 * Screen for viewing and changing the default executer of a category within a group. After the
 * activity is created it requests the current default executer, and a user-list response stores
 * its first entry as the selected relation and refreshes the header. Tapping the change row opens
 * the group member picker. The picked member is held as pending and sent to the server as the new
 * default, and only a successful response makes it the selected relation. Pressing back returns
 * the selected user's id, name and the category id as the result when one is selected.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupUsersResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.List;

/**
 *  选择默认代办人
 */
@FragmentName("ChangeExecuterFragment")
public class ChangeExecuterFragment extends BaseFragment implements View.OnClickListener,
        Selectable {

    /**
     * Created lazily by getService from the application context.
     */
    private CategoryRequestManager relationService;
    private String groupId;
    private int actionType;
    private String groupNumber;
    private String groupName;
    private String appCategoryId;

    private GroupRelationInfo selectedRelation;
    private ImageView headerIcon;
    private TextView headerTitle;

    private View headerView;
    private View changeView;
    private ImageView changeIcon;

    /**
     * Member sent with the latest set request, kept until its response arrives. A later pick
     * overwrites it, so the response commits the most recent pick.
     */
    private GroupRelationInfo pendingRelation;

    private int getLayoutResId() {
        return R.layout.change_executer_fragment;
    }

    /**
     * Redraws the change row and the header from selectedRelation. The header is hidden while no
     * executer is selected.
     */
    private void updateHeader() {
        changeIcon.setImageResource(actionType == 1
                ? R.drawable.ic_group_members_list_add
                : R.drawable.ic_group_members_list_add);
        ViewUtil.setVisibleIfHidden(changeView);

        GroupRelationInfo relation = selectedRelation;
        if (relation != null) {
            ViewUtil.setVisibleIfHidden(headerView);
            ImageLoaderUtils.displayAvatar(headerIcon, relation.getAvatar());
            headerTitle.setText(StringUtils.nullToEmpty(relation.getName()));
        } else {
            ViewUtil.hideIfVisible(headerView);
        }
    }

    private CategoryRequestManager getService() {
        if (relationService == null) {
             relationService = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return relationService;
    }

    /**
     * Sends the picked member's user id, group id and name for appCategoryId. selectedRelation
     * stays unchanged until a successful response confirms the change.
     */
    private void pendingChange(GroupRelationInfo relation) {
        ensureHandler();
        pendingRelation = relation;
        getService().setDefaultExecuter(appCategoryId,relation.getUserId(), relation.getGroupId(), relation.getName(),
                new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // A 1315 response with code 1 and at least one user selects the first user and sets
        // actionType to 2. A failed code or an empty list leaves the screen as it was.
        if (requestId == 1315) {
            GroupUsersResp resp = (GroupUsersResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            List<GroupRelationInfo> users = resp.getUsers();
            if (users == null || users.isEmpty()) {
                return;
            }
            selectedRelation = users.get(0);
            actionType = 2;
        } else if (requestId == 1316) {
            BaseResp resp = (GroupUsersResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            GroupRelationInfo relation = pendingRelation;
            if (relation == null) {
                return;
            }
            selectedRelation = relation;
        } else {
            // Other request ids go to the base class and skip the header refresh.
            super.onResponse(response);
            return;
        }
        updateHeader();
    }


    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public boolean onBackPressed() {
        // With an executer selected, back is consumed and the activity finishes with the result.
        // Returning false otherwise leaves back handling to the host.
        if (selectedRelation != null) {
            Intent intent = new Intent();
            intent.putExtra("userId", selectedRelation.getUserId());
            intent.putExtra("userName", selectedRelation.getName());
            intent.putExtra("appCategoryId",appCategoryId);
            setResultAndFinish(intent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    private int getTitleResId() {
        return R.string.default_executer_title;
    }

    private void initViews(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, getString(getTitleResId()));

        headerView = view.findViewById(R.id.headerViewId);
        headerIcon = (ImageView) headerView.findViewById(R.id.icon);
        headerTitle = (TextView) headerView.findViewById(R.id.title);

        changeView = view.findViewById(R.id.changeViewId);
        changeView.setOnClickListener(this);
        changeIcon = (ImageView) changeView.findViewById(R.id.icon);

        // actionType defaults to 1 from the arguments, so the change row is shown at once.
        // Otherwise it is shown only when updateHeader runs after a response.
        if (actionType == 1) {
            changeIcon.setImageResource(R.drawable.ic_group_members_list_add);
            ViewUtil.setVisibleIfHidden(changeView);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.changeViewId){
            // Opens the member picker for this group, with select type 7 and without select-all;
            // the choice returns under request code 16386.
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber,groupName, false, null, null);
            GroupMembers.putSelectType(intent, 7);
            GroupMembers.putShowSelectAll(intent, false);
            startActivityForResult(intent, 16386);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so they must be supplied. action_type falls
        // back to 1 when absent.
        Bundle arguments = getArguments();
        actionType = arguments.getInt("action_type", 1);
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        appCategoryId = arguments.getString("appCategoryId");
    }

    private void loadDefaultExecuter() {
        ensureHandler();
        // Looks up the current user's default executer for this group number and category; the
        // reply is handled in onResponse.
        getService().getDefaultExecuters(getCurrentUserId(), groupNumber, appCategoryId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the view exists, because the response path calls updateHeader,
        // which uses the views set in initViews.
        loadDefaultExecuter();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled results go to the base class, and an OK result with no data is ignored.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 16386:
                // The picker returns the chosen member as JSON under "text". Empty text, or JSON
                // that does not yield a relation, is ignored.
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                GroupRelationInfo relation = GroupRelationInfo.fromJson(json);
                if (relation == null) {
                    return;
                }
                pendingChange(relation);
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
