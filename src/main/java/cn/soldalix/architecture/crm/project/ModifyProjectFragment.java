/*
 * Shows an existing CRM project in the inherited publish-project form and, depending on launch
 * flags, lets the user only view it, approve it, or edit it. onCreate reads the flags, and
 * onViewCreated disables the item rows when editing is not allowed. When msgId is set,
 * onActivityCreated requests the project detail, and onRequestResponse passes the first returned
 * project to bindProject, which fills the inherited fields and views. The title edit button
 * relaunches this screen in editing mode and closes this one once that screen returns.
 */
package cn.soldalix.architecture.crm.project;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.Collection;
import java.util.List;

/**
 * 用户编辑项目的界面
 */
@FragmentName("ModifyProjectFragment")
public class ModifyProjectFragment extends PublishProjectFragment {
    // can edit 指的是可以编辑项目的权限
    private boolean canEdit = false;
    /**
     * Read from the "can_modify" argument; when true the title bar shows the detail title and an
     * edit button that relaunches this screen with can_edit set.
     */
    private boolean canModify = false;
    /**
     * Set only from the first project of a successful detail response; until then it stays null,
     * so the modify-record and visit rows ignore taps.
     */
    private ProjectListResp.Project project;
    /**
     * Together with canModify, it decides whether the title image button is shown.
     */
    private boolean needCheck;// true 只是用来审批，false 可以修改
    /**
     * The argument key is spelled "messaeg_from_user_id" and must match the sender exactly; the
     * value is passed on to the edit relaunch and the visit search.
     */
    private String messageFromUserId;
    /**
     * Looked up in onViewCreated and made visible in bindProject once a visit count is known.
     */
    private View visitView;
    private TextView visitCountText;
    /**
     * Bound only when the project has at least one modification.
     */
    private TextView modifyRecordText;

    /**
     * Copies the project into both the inherited display views and the inherited selection state
     * (relatedId, principal, dates, power, progress, bid flag, client, agent, projectInfo). It
     * needs the view hierarchy, so it runs only after the view exists.
     */
    private void bindProject(ProjectListResp.Project project) {
        relatedId = project.getId();
        clientNameView.setText(StringUtils.nullToEmpty(project.getClientName()));
        agentView.setText(StringUtils.nullToEmpty(project.agentName));
        nameEdit.setText(StringUtils.nullToEmpty(project.getName()));
        moneyView.setText(StringUtils.nullToEmpty(project.getExpectTotalAmountText()));

        // The principal is replaced only when a user name is present; otherwise the previous value
        // is kept while the text is set empty.
        if (!TextUtils.isEmpty(project.userName)) {
            GroupRelationInfo principle = new GroupRelationInfo();
            principle.setUserId(project.userId);
            principle.setName(project.userName);
            principal = principle;
        }
        principalView.setText(StringUtils.nullToEmpty(project.userName));

        String expectDate = project.getExpectSignDate();
        if (!StringUtils.isEmpty(expectDate)) {
            // If parsing fails, date becomes null and the raw server string is displayed
            // unchanged.
            date = TimeFormatUtil.parseDate(getActivity(), expectDate);
            if (date != null) {
                expectDate = TimeFormatUtil.formatDate(getActivity(), date);
            }
        }
        dateView.setText(StringUtils.nullToEmpty(expectDate));
        powerView.setText(StringUtils.nullToEmpty(project.powerDesc));
        powerId = project.getPower();
        powerDesc = project.powerDesc;

        stateView.setText(StringUtils.nullToEmpty(project.progressDesc));
        progress = project.progress;
        progressDesc = project.progressDesc;
        String remark = project.getRemark();
        if (!StringUtils.isEmpty(remark)) {
            // Moves the cursor to the end of the loaded remark.
            getEditor().setText(remark);
            getEditor().setSelection(remark.length());
        } else {
            getEditor().setText("");
        }
        isNeedBid = project.isNeedBid;
        // Only the value 1 shows "yes"; 0 or any other number shows "no", while the raw value is
        // kept in isNeedBid.
        if (1 == project.isNeedBid) {
            bidsView.setText(getString(R.string.yes));
        } else {
            bidsView.setText(getString(R.string.no));
        }

        if (!StringUtils.isEmpty(project.getClientName())) {
            clientInfo = new CrmClientInfoResp.ClientInfo();
            clientInfo.setName(project.getClientName());
            clientInfo.setId(project.getClientId());
        }

        if (!StringUtils.isEmpty(project.agentName)) {
            agentInfo = new AgentSchoolResp.AgentItem();
            agentInfo.name = project.agentName;
            agentInfo.id = project.agentId;
        }

        // The record row appears only for a positive count. If the view is already gone, the
        // method returns here and also skips the visit count, projectInfo and delivery date below.
        if (project.modifyCount > 0) {
            View root = getView();
            if (root == null) {
                return;
            }
            View mienView = root.findViewById(R.id.crm_modify_record);
            ViewUtil.setVisibleIfHidden(mienView);
            modifyRecordText = UIAction.bindRequiredValueItem(
                    root, R.id.crm_modify_record, R.string.crm_modify_record, this, false);
            modifyRecordText.setText(String.valueOf(project.modifyCount));
        }
        // A count of 0 still shows the row with "0"; a negative count leaves the row's visibility
        // as it was.
        if (project.visitNum >= 0) {
            visitView.setVisibility(View.VISIBLE);
            visitCountText.setText(String.valueOf(project.visitNum));
        }
        // projectInfo is replaced by a new detail that holds only the products and, when the text
        // parses, the total amount.
        ContractDetail contractDetail = new ContractDetail();
        contractDetail.setProducts(project.getProducts());
        projectInfo = contractDetail;
        if (StringUtils.isNotEmpty(project.getExpectTotalAmountText())) {
            // For example, "12.5" becomes 12.5. Text like "abc" throws NumberFormatException,
            // which is printed and ignored, so the total amount stays unset while the products
            // remain.
            try {
                contractDetail.setTotalAmount(Double.valueOf(project.getExpectTotalAmountText()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StringUtils.isNotEmpty(project.deliveryDate)) {
            deliveryDate = TimeFormatUtil.parseDate(getActivity(), project.deliveryDate);
            planView.setText(TimeFormatUtil.formatDate(getActivity(), deliveryDate));
        }
    }

    /**
     * The row keeps showing its value but no longer reacts to taps, and its arrow is hidden to
     * show that.
     */
    private void disableItem(View view) {
        view.setOnClickListener(null);
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
    }

    @Override
    protected boolean hasContent() {
        // When editing is not allowed, this reports no content whatever the parent's check would
        // say.
        return canEdit && super.hasContent();
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        // 获取项目详情的请求
        if (response.getRequestInfo().getRequestId() == 3857) {
            // The loading dialog opened in onActivityCreated is dismissed first. Binding follows
            // only when the response code is 1 and the list is non-empty; otherwise the form stays
            // as it was.
            dismissProgress();
            ProjectListResp projectListResp = (ProjectListResp) response.getData();
            if (projectListResp != null && projectListResp.getCode() == 1) {
                List<ProjectListResp.Project> list = projectListResp.getProjects();
                if (Utility.isNotEmpty((Collection) list)) {
                    project = list.get(0);
                    bindProject(project);
                }
            }
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a message id no detail is fetched, and the fields keep whatever the parent set.
        if (!StringUtils.isEmpty(msgId)) {
            ensureHandler();
            showProgressDialog(R.string.loading_data, true);
            CrmManager crmManager = new CrmManager(getActivity());
            // The result comes back through onRequestResponse.
            crmManager.getCrmProjectDetailByMsgId(getCurrentUserId(), msgId, "project_detail", true, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
            // Request code 1 is the edit-mode relaunch from the title button. Whatever result it
            // returns, this screen is closed.
            case 1:
                finishCurrent();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.crm_client_item) {
            // With an empty msgId the tap is swallowed here and is not passed to the parent.
            if (!StringUtils.isEmpty(msgId)) {
                // clientInfo is set in bindProject only when the project has a client name. Until
                // then, tapping the client does nothing.
                if (clientInfo == null) {
                    return;
                }
                // With edit rights, a picker offers to view the client or pick another one;
                // without them, the detail opens directly.
                if (canEdit) {
                    showClientOptions();
                } else {
                    openClientDetail();
                }
            }

        } else if (id == R.id.title_right_btn) {
            // The relaunched screen gets can_modify false and can_edit true, so it hides the edit
            // button and keeps the rows enabled. Request code 1 links it to onActivityResult.
            Intent intent = NormalActivity.modifyProjectIntent(getActivity(), groupName, groupNumber, msgId, messageFromUserId, groupType);
            intent.putExtra("can_modify", false);
            intent.putExtra("can_edit", true);
            startActivityForResult(intent, 1);
        } else if (id == R.id.crm_modify_record) {
            if (project == null) {
                return;
            }
            // The project id and a fixed type string are passed to the record screen.
            startActivity(NormalActivity.modifyRecordIntent(getActivity(), "108501", project.getId()));
        } else if (id == R.id.crm_modify_visit) {
            if (project == null) {
                return;
            }
            // Visit records are listed through a message search tied to this project's id and the
            // same fixed type string as the record screen.
            SearchMessageFragment.SearchOptions sp = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, messageFromUserId);
            sp.setSearchType(23);
            sp.setTitle(getString(R.string.crm_project_visit_record));
            sp.setMessageId(String.valueOf(project.getId()));
            sp.setMessageType("108501");
            final Intent visitIntent = SearchMessage.createIntentWithOptions(getActivity(), sp);
            visitIntent.putExtra("from_where", String.valueOf(3));
            startActivity(visitIntent);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every flag defaults to false, so a missing key yields a read-only screen.
        canModify = getArguments().getBoolean("can_modify", false);
        canEdit = getArguments().getBoolean("can_edit", false);
        needCheck = getArguments().getBoolean("check", false);
        messageFromUserId = getArguments().getString("messaeg_from_user_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shown only when the screen is neither modifiable nor opened for approval.
        ViewUtil.setVisibilityIfNotNull(view.findViewById(R.id.title_right_img_btn), (!canModify && !needCheck));

        if (canModify) {
            UIAction.setTitleRes(this, R.string.crm_project_detail_title);
            UIAction.setRightTitleButton(view, R.string.edit_update, this);
        }
        // Bound for every mode; bindProject decides whether the row becomes visible.
        visitView = view.findViewById(R.id.crm_modify_visit);
        visitCountText = UIAction.bindRequiredValueItem(
                view, R.id.crm_modify_visit, R.string.crm_project_visit_record, this, false);

        // The rows listed here lose their tap handling, the name and text fields are disabled, and
        // the image grid and footer are hidden. The client row is not disabled because onClick
        // handles it itself.
        if (!canEdit) {
            nameEdit.setEnabled(false);
            disableItem(view.findViewById(R.id.crm_project_principle));
            disableItem(view.findViewById(R.id.crm_agent_item));
            disableItem(view.findViewById(R.id.crm_project_money_item));
            disableItem(view.findViewById(R.id.crm_project_date_item));
            disableItem(view.findViewById(R.id.crm_project_power_item));
            disableItem(view.findViewById(R.id.crm_project_bids_item));
            disableItem(view.findViewById(R.id.crm_project_state_item));
            disableItem(view.findViewById(R.id.crm_project_plan_item));
            view.findViewById(R.id.text).setEnabled(false);

            ViewUtil.hideIfVisible(view.findViewById(R.id.image_grid));
            ViewUtil.hideIfVisible(view.findViewById(R.id.footer));
        }
    }

    // 选择查看客户详情或编辑项目
    private void showClientOptions() {
        // The picker is built once and reused on later taps.
        if (optionsPicker == null) {
            optionsPicker = new OptionPicker(getActivity());
            optionsPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                    switch (item.getId()) {
                        case 1:
                            // Request code 306 starts client selection; its result is handled by
                            // the parent through the default branch of onActivityResult. Choosing
                            // cancel (-1) falls to the default branch and does nothing.
                            startActivityForResult(NormalActivity.newSelectClientIntent(getActivity(), groupNumber, groupName), 306);
                            break;
                        case 2:
                            openClientDetail();
                            break;
                        default:
                            break;
                    }
                }
            });
            optionsPicker.addOption(2, R.string.crm_project_watch);
            optionsPicker.addOption(1, R.string.edit);
            optionsPicker.addOption(-1, R.string.cancel);
        }
        optionsPicker.show();
    }

    //查看客户详情
    private void openClientDetail() {
        if (clientInfo == null) {
            return;
        }
        // A null id becomes an empty string, so the method returns without doing anything.
        String currentGid = clientInfo.getId() == null ? "" : String.valueOf(clientInfo.getId());
        if (StringUtils.isEmpty(currentGid)) {
            return;
        }
        // The client is looked up locally first and, if found, its group detail opens directly.
        // Otherwise its info is requested from the server, and the response arrives through
        // onRequestResponse.
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri, currentGid, getCurrentUserId());
        if (groupInfo != null) {
            startActivity(NormalActivity.groupDetailIntent(getActivity(), currentGid, groupInfo.getNumber(), groupInfo.getName(), groupNumber));
        } else {
            showProgressDialog(R.string.loading_data, false);
            ensureHandler();
            CrmManager crmManager = new CrmManager(getActivity().getApplication());
            crmManager.getClientInfo(currentGid, getCurrentUserId(), 0L, new WeakRefResponseListener(this));
        }

    }
}
