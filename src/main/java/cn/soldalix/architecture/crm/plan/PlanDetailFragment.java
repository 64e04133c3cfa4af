/*
 * Shows a plan received as JSON and lets it be edited and sent again, reusing the publishing form
 * of its parent. onCreate reads the message id, the plan JSON and the sender id from the
 * arguments. onActivityCreated runs after the parent has set the current user as recipient; it
 * then checks the sender's relation, parses the plan and fills the form through showPlan. It
 * closes the screen when the JSON is empty or parses to null. The finishActivity and sendMessage
 * hooks are overridden, so the title reads as a modification and submission updates the existing
 * group message instead of saving a new one.
 */
package cn.soldalix.architecture.crm.plan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MonthlyPlanPayload;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;

/**
 * 显示计划的详情
 */
@FragmentName("CrmPlanDetailFragment")
public class PlanDetailFragment extends PublishProjectPlanFragment {

    private String fromUserId;
    private String planJson;

    private String formatNumber(Number number) {
        return StringUtils.textOrEmpty(String.valueOf(number));
    }

    /**
     * Copies every plan field into the form; a null plan leaves the form untouched.
     */
    private void showPlan(MonthlyPlanPayload.MonthlyPlan plan) {
        if (plan == null) {
            return;
        }

        // substring(0, 7) keeps only the first seven characters of the month text, so plan.month
        // must be at least that long.
        monthView.setText(plan.month == null ? "" : plan.month.substring(0, 7));
        if (plan.month != null) {
            // Builds a DutyTime holding only a start date, which is all that submitPlan reads back
            // through getStartDate and all that hasAnyInput needs to count a month as chosen.
            monthInfo = new DutyTime();
            Date date = TimeFormatUtil.parseYearMonth(getActivity(), plan.month.substring(0, 7));
            monthInfo.setStartDate(date);
        }

        projects = plan.projects;
        for (ProjectListResp.Project project : projects) {
            // Passes projectId and projectName back through setId and setName, which submitPlan calls with
            // null before a plan is sent.
            project.setId(project.projectId);
            project.setName(project.projectName);
        }
        // popFragment writes the project count and signing goal as totals over the projects. The
        // two lines after it then overwrite both with the values stored in the plan, so the stored
        // values are what the form shows.
        popFragment();

        projectCountEdit.setText(formatNumber(plan.signProjectCount));
        goalEdit.setText(formatNumber(plan.goalAmount));
        backpayEdit.setText(formatNumber(plan.backpayAmount));
        addClientEdit.setText(formatNumber(plan.addClientCount));
        addAgentEdit.setText(formatNumber(plan.addAgentCount));
        visitClientEdit.setText(formatNumber(plan.visitClientCount));
        visitAgentEdit.setText(formatNumber(plan.visitAgentCount));
        deployEdit.setText(formatNumber(plan.deployCount));
    }

    /**
     * Only replaces the title; the parent calls this hook near the start of onViewCreated.
     */
    @Override
    protected void finishActivity() {
        UIAction.setTitleRes(this, R.string.crm_modify_plan);
    }

    @Override
    protected void sendMessage(Message message) {
        // Updates the group message instead of saving a new one; submitPlan has already put msgId
        // on the Message, because msgId is set here in onCreate.
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.getGroupMessageUri(groupNumber));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Besides the parent's check for the current user, this enables the recipient picker when
        // the plan's sender is a manager.
        loadRelation(fromUserId);

        if (StringUtils.isEmptyText(planJson)) {
            finishCurrent();
            return;
        }

        MonthlyPlanPayload.MonthlyPlan plan = GsonUtil.getGson().fromJson(planJson, MonthlyPlanPayload.MonthlyPlan.class);
        if (plan == null) {
            finishCurrent();
            return;
        }

        showPlan(plan);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        msgId = arg.getString("msg_id");
        planJson = arg.getString("text");
        fromUserId = arg.getString("messaeg_from_user_id");
    }
}
