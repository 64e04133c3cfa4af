/*
 * Shows one plan message as a report table, with the projects linked to it listed as footer rows,
 * on top of SummaryFragment. loadData asks for the plan's detail table, and onRequestResponse
 * keeps and binds the returned ReportResp. requestSummary fetches the projects tied to msgId, and
 * bindHistoryList turns them into clickable rows. The title bar shows the plan month and an edit
 * button for the sender or for users with push rights. That button opens PlanDetailFragment with
 * the stored plan JSON, while a footer row opens its project with the "check" extra set.
 */
package cn.soldalix.architecture.crm.plan;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 项目计划详情
 */
@FragmentName("ProjectPlanDetailFragment")
public class ProjectPlanDetailFragment extends SummaryFragment {

    private String planJson;
    private String fromUserId;

    @Override
    protected void loadData() {
        // The answer comes back through the WeakRefResponseListener to onRequestResponse.
        getSummaryLogic().loadDetailTable(groupNumber, "1046", "planDetail", getCurrentUserId(), msgId, new WeakRefResponseListener(this));
    }

    @Override
    protected void showManagerItem(int type) {
        // Hides the manager item whatever the type, so no manager actions appear on a plan detail.
        managerItemView.setVisibility(View.GONE);
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Handles ids 1027 and 10501 here: on success each returns early, and on failure it breaks
        // to showResponseMessage at the end. Any other id goes to the SummaryFragment handler.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1027: {
                dismissProgress();
                MessageResp resp = ((MessageResp) response.getData());
                if (resp != null && resp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                break;
            }
            case 10501: {
                ReportResp resp = (ReportResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Stores the report before binding it, because bindHistoryList later reads
                    // reportData.getTable() to decide where the footer goes.
                    reportData = resp;
                    bindSummaryData(resp.getTable());
                    return;
                }
                break;
            }
            default:
                super.onRequestResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void bindHistoryList(Response response) {
        // The project list requested in requestSummary is handled here as a ProjectListResp. When
        // the list is empty, the footer is left as it was.
        ProjectListResp resp = (ProjectListResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            List<ProjectListResp.Project> projects = resp.getProjects();
            if (Utility.isEmpty((Collection<?>) projects)) {
                return;
            }
            TextView more = (TextView) footerView.findViewById(R.id.tv_more_message);
            more.setVisibility(View.VISIBLE);
            more.setText(R.string.crm_contract_relative_opportunity);
            // Removes earlier rows first, so a repeated response replaces the list instead of
            // adding to it.
            footerContainer.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (ProjectListResp.Project project : projects) {
                View item = inflater.inflate(R.layout.pref_item_a, footerContainer, false);
                // Every row shares the id custom_id and carries its Project as tag; onClick needs
                // both to find which project was tapped.
                item.setOnClickListener(this);
                item.setId(R.id.custom_id);

                TextView key = (TextView) item.findViewById(R.id.key);
                key.setText(StringUtils.textOrEmpty(project.getName()));

                TextView value = (TextView) item.findViewById(R.id.value);
                value.setText(StringUtils.textOrEmpty(project.description));

                item.setTag(project);
                footerContainer.addView(item);
            }

            // When a table is present the footer is attached to the spreadsheet; otherwise
            // showFooterView is called with pendingLoad.
            if (reportData.getTable() != null) {
                spreadSheet.setFooterView(footerView);
            } else {
                showFooterView(pendingLoad);
            }

        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected void initTitleBar(View v) {
        // title arrives as year-month text and is reformatted in place, so afterwards the field
        // holds the Chinese year-month form.
        Date date = TimeFormatUtil.parseYearMonth(getActivity(), title);
        title = TimeFormatUtil.formatChineseYearMonth(getActivity(), date);
        TextView sub = (TextView) v.findViewById(R.id.title_text);
        sub.setText(getString(R.string.crm_plan_detail_fmt, title));

        UIAction.setLeftImageButton(v, R.drawable.ic_back, this);
        // checkPushSet runs before hasPushSet is read on the next line, so the result reflects the
        // check for this sender.
        checkPushSet(fromUserId);
        // The edit button is added only for the plan's sender or when hasPushSet is true;
        // otherwise onClick never receives title_right_btn.
        if (fromUserId.equals(getCurrentUserId()) || hasPushSet) {
            UIAction.setRightTitleButton(v, R.string.group_time_table_edit, this);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_contract_relative_opportunity;
    }

    @Override
    public void requestSummary(String beginTime, String endTime) {
        ensureHandler();
        // A one-entry map holding msgId, so the list returned is the projects linked to this plan
        // message.
        HashMap<String, String> requestInfo = new HashMap<String, String>(1);
        requestInfo.put("msgId", msgId);

        new CrmManager(getActivity().getApplicationContext())
                .getCrmProjectList(getCurrentUserId(), requestInfo, "project_list", true, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // Passes fromUserId, msgId and the plan JSON, which PlanDetailFragment's onCreate
            // reads back from its arguments.
            i = NormalActivity.editPlanIntent(getActivity(), groupNumber, groupId, "1093",
                    gradeName, fromUserId, msgId, planJson, PlanDetailFragment.class);
        } else if (id == R.id.custom_id) {
            ProjectListResp.Project project = (ProjectListResp.Project) v.getTag();
            if (project == null) {
                return;
            }
            // Opens the tapped project by its own msgId; the "check" extra is added before
            // startActivity.
            i = NormalActivity.newProjectEditIntent(getActivity(), gradeName, groupNumber,
                    String.valueOf(project.msgId), getCurrentUserId(), groupType);
            i.putExtra("check", true);
        } else {
            // Ids not handled above go to SummaryFragment, and the return skips startActivity with
            // a null intent.
            super.onClick(v);
            return;
        }
        startActivity(i);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        msgId = arg.getString("msg_id");
        planJson = arg.getString("text");
        arg.getString("sub_title");
        fromUserId = arg.getString("messaeg_from_user_id");
        gradeName = arg.getString("group_name");
        // Sets the same message type string that onClick passes to editPlanIntent.
        messageType = "1093";
    }
}
