/*
 * Form for composing a monthly plan and sending it to one recipient as a group message. The month
 * comes from a picker, but it is applied only when a response carrying a DutyTime returns code 1,
 * not when the picker is confirmed. Projects come back from a project picker and set the project
 * count and signing goal. The recipient defaults to the current user and can be changed only when
 * loadRelation finds a manager. submitPlan validates in a fixed order, builds a Message carrying a
 * MonthlyPlanPayload and hands it to sendMessage; a successful response closes the screen with a
 * result. finishActivity, sendMessage, popFragment and loadRelation are the hooks a subclass
 * reuses, and a back press with any input asks before leaving.
 */
package cn.soldalix.architecture.crm.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MonthlyPlanPayload;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DayWeekMonthPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 发布项目计划
 */
@FragmentName("PublishProjectPlanFragment")
public class PublishProjectPlanFragment extends BaseFragment implements View.OnClickListener
        , PickerBase.PickerListener, KeyboardCallback, Selectable {

    /**
     * Read from the arguments in onCreate and passed to the member picker.
     */
    private String groupId;
    protected String groupNumber;
    /**
     * Used as the title text and passed to the member picker.
     */
    private String groupName;
    /**
     * Becomes the Message type in submitPlan.
     */
    private String messageType;
    /**
     * Null when publishing a new plan. When set, submitPlan parses it with Long.parseLong as the
     * message id, so it must hold only a long's digits.
     */
    protected String msgId;

    protected TextView monthView;
    protected EditText projectCountEdit;
    protected EditText goalEdit;
    /**
     * Shown as the signing goal hint, so the empty field reads "0".
     */
    private int goalHint = 0;
    protected EditText backpayEdit;
    protected EditText addClientEdit;
    protected EditText addAgentEdit;
    protected EditText visitClientEdit;
    protected EditText visitAgentEdit;
    protected EditText deployEdit;

    /**
     * The current project selection. It is replaced by the picker result or by a loaded plan, and
     * sent back to the picker as JSON under "text".
     */
    protected List<ProjectListResp.Project> projects;
    /**
     * Null until a month is accepted; hasAnyInput and submitPlan both test it.
     */
    protected DutyTime monthInfo;
    private DayWeekMonthPicker datePicker;
    /**
     * The cancel-edit dialog created in onBackPressed, kept so onDestroyView can dismiss it.
     */
    private MessageDialog progressDialog5;
    private TextView agentView;

    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_AGENT = 1;//项目
    private static final int REQUEST_CODE_SELECT_MEMBER = 16385;
    /**
     * The plan's recipient; while it is null, submitPlan stops with a toast.
     */
    private GroupRelationInfo toGroup;
    private View arrowView;
    private View toItemView;
    private TextView toNameView;

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press and shows the cancel-edit dialog; with no input,
        // false lets normal back handling run.
        if (hasAnyInput()) {
            progressDialog5 = UIAction.createCancelEditDialogFor(getActivity(), this);
            progressDialog5.show();
            return true;
        }
        return false;
    }

    private boolean hasAnyInput() {
        // A chosen month counts as input even when every text field is empty.
        if (monthInfo != null) {// 月份
            return true;
        }
        if (!StringUtils.isEmptyText(projectCountEdit.getText().toString().trim())) {// 项目
            return true;
        }
        if (!StringUtils.isEmptyText(goalEdit.getText().toString().trim())) {// 签约目标
            return true;
        }
        if (!StringUtils.isEmptyText(backpayEdit.getText().toString().trim())) {// 回款目标
            return true;
        }
        if (!StringUtils.isEmptyText(addClientEdit.getText().toString().trim())) {// 新增客户目标
            return true;
        }
        if (!StringUtils.isEmptyText(addAgentEdit.getText().toString().trim())) {// 新增商机目标
            return true;
        }
        if (!StringUtils.isEmptyText(visitClientEdit.getText().toString().trim())) {// 拜访客户目标
            return true;
        }
        if (!StringUtils.isEmptyText(visitAgentEdit.getText().toString().trim())) {// 拜访商机目标
            return true;
        }
        if (!StringUtils.isEmptyText(deployEdit.getText().toString().trim())) {// 部署目标
            return true;
        }

        // The selected-projects text written by popFragment also counts.
        String agent = agentView.getText().toString().trim();
        if (!StringUtils.isEmptyText(agent)) {// 已选项目
            return true;
        }

        return !StringUtils.isEmptyText(agent);
    }

    /**
     * True when at least one of the eight numeric fields has text. The recipient, month and
     * projects are checked separately in submitPlan.
     */
    private boolean hasRequiredInput() {
        if (!StringUtils.isEmptyText(projectCountEdit.getText().toString().trim())) {// 项目
            return true;
        }
        if (!StringUtils.isEmptyText(goalEdit.getText().toString().trim())) {// 签约目标
            return true;
        }
        if (!StringUtils.isEmptyText(backpayEdit.getText().toString().trim())) {// 回款目标
            return true;
        }
        if (!StringUtils.isEmptyText(deployEdit.getText().toString().trim())) {// 部署目标
            return true;
        }

        if (!StringUtils.isEmptyText(addClientEdit.getText().toString().trim())) {// 新增客户目标
            return true;
        }
        if (!StringUtils.isEmptyText(addAgentEdit.getText().toString().trim())) {// 新增商机目标
            return true;
        }
        if (!StringUtils.isEmptyText(visitClientEdit.getText().toString().trim())) {// 拜访客户目标
            return true;
        }
        String visitAgent = visitAgentEdit.getText().toString().trim();
        if (!StringUtils.isEmptyText(visitAgent)) {// 拜访商机目标
            return true;
        }

        return !StringUtils.isEmptyText(visitAgent);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_project_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Title hook run first; PlanDetailFragment overrides it.
        finishActivity();
        UIAction.setTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        View monthItem = view.findViewById(R.id.crm_plan_month_item);
        monthItem.setOnClickListener(this);
        monthView = (TextView) view.findViewById(R.id.crm_plan_month);//月份
        projectCountEdit = (EditText) view.findViewById(R.id.crm_plan_project);//项目
        goalEdit = (EditText) view.findViewById(R.id.crm_plan_goal);//签约目标
        // goalHint is 0, so the hint is the text "0".
        goalEdit.setHint(String.valueOf(goalHint));
        backpayEdit = (EditText) view.findViewById(R.id.crm_plan_back_pay);//回款目标
        EditText agent = (EditText) view.findViewById(R.id.crm_plan_sign_agent);//签约项目
        addClientEdit = (EditText) view.findViewById(R.id.crm_plan_add_client);//新增客户目标
        addAgentEdit = (EditText) view.findViewById(R.id.crm_plan_add_agent);//新增商机目标
        visitClientEdit = (EditText) view.findViewById(R.id.crm_plan_visit_client);//拜访客户目标
        visitAgentEdit = (EditText) view.findViewById(R.id.crm_plan_visit_agent);//拜访商机目标
        deployEdit = (EditText) view.findViewById(R.id.crm_plan_deploy);//部署目标
        EditText operational = (EditText) view.findViewById(R.id.crm_plan_operational);//可运营目标

        datePicker = (DayWeekMonthPicker) view.findViewById(R.id.date_picker);
        datePicker.init();
        datePicker.setPickerEventListener(this);
        // Limits the picker to type 2, matching day.setType(2) below.
        datePicker.setTypes(new int[]{2});

        // Starts the picker on the current month's range, built from today's date. It stays hidden
        // until the month item is tapped.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String s = TimeFormatUtil.formatDate(getActivity(), cal.getTime());
        DutyTime day = TimeFormatUtil.getMonthRange(getActivity(), s, 0, cal.get(Calendar.YEAR));
        day.setType(2);
        datePicker.setTimeInfo(day);
        datePicker.hide();
        datePicker.setDate(new Date());

        DetectKeyboardRelativeLayout layout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        layout.setCallback(this);
        // Measure-based keyboard detection is turned on below KitKat, when AppConfig2.statusBarTranslucent is false,
        // or when shouldAdjustNotch() is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || !AppConfig2.statusBarTranslucent || !shouldAdjustNotch()) {
            layout.setDetectOnMeasure(true);
        }


        // The recipient row gets no click listener here, and its arrow is hidden; loadRelation
        // turns both on only for a manager.
        toItemView = view.findViewById(R.id.crm_to_item);
        toNameView = (TextView) toItemView.findViewById(R.id.rcm_to);
        arrowView = toItemView.findViewById(R.id.arrow);
        arrowView.setVisibility(View.GONE);

        View agentItem = view.findViewById(R.id.agent);//选择项目可以多个
        agentItem.setOnClickListener(this);
        UIAction.setKeyTextRes(agentItem, R.string.crm_contract_relative_opportunity);
        UIAction.setValueHintRes(agentItem, R.string.hint_should);
        // The value text of the project row; popFragment writes into it and hasAnyInput reads it.
        agentView = (TextView) agentItem.findViewById(R.id.value);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        groupId = arg.getString("group_id");
        groupNumber = arg.getString("group_number");
        groupName = arg.getString("group_name");
        messageType = arg.getString("message_type");
    }

    protected void finishActivity() {
        UIAction.setTitleRes(this, R.string.crm_plan_title);
    }

    @Override
    public void onClick(View v) {
        // Every click closes the picker first, so tapping anywhere else dismisses it.
        datePicker.hide();
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.crm_plan_month_item) {
            datePicker.show();
        } else if (id == R.id.title_right_img_btn) {
            // The keyboard and picker are hidden before submitting.
            hideKeyboard();
            datePicker.hide();
            submitPlan();
        } else {
            Intent intent;
            int requestCode;
            if (id == R.id.crm_to_item) {
                // Preselects the current recipient, when there is one, in the member picker.
                ArrayList<String> defaultIds = new ArrayList<>();
                if (toGroup != null) {
                    defaultIds.add(toGroup.getUserId());
                }
                intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, defaultIds);
                requestCode = REQUEST_CODE_SELECT_MEMBER;
            } else if (id == R.id.agent) {
                intent = NormalActivity.newProjectPickerIntent(getActivity(), null, null, groupNumber, Integer.valueOf(2));
                if (projects != null) {
                    intent.putExtra("text", GsonUtil.getGson().toJson(projects));
                }
                requestCode = REQUEST_CODE_AGENT;
            } else {
                // Unknown ids return without starting an activity.
                return;
            }
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Fills the selected-projects text, then overwrites the project count and signing goal with
     * totals over the list. Returns early when Utility.isEmpty is true for the list.
     */
    protected void popFragment() {
        if (Utility.isEmpty((Collection<?>) projects)) {
            agentView.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        double goal = 0.0d;
        for (ProjectListResp.Project project : projects) {
            if (project != null) {
                sb.append(project.getName());
                sb.append(",");
            }
            // Stops adding names once the text passes 8 characters and appends "...". For example,
            // if getName() gives Alpha and Beta, the text reaches "Alpha,Beta," (11 characters) and ends
            // as "Alpha,Beta..." after the comma is removed.
            if (sb.length() > 8) {
                sb.append("...");
                break;
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        agentView.setText(sb.toString());

        for (ProjectListResp.Project project : projects) {
            count += project.getContractNum();
            goal += project.getExpectTotalAmount();
        }
        projectCountEdit.setText(String.valueOf(count));
        goalEdit.setText(String.valueOf(goal));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_MEMBER:
                    String toJson = data.getStringExtra("text");
                    // An empty result clears the recipient and its name, and so does JSON that
                    // GroupRelationInfo.fromJson cannot turn into an object.
                    if (StringUtils.isEmptyText(toJson)) {
                        toGroup = null;
                        toNameView.setText("");
                        return;
                    }
                    GroupRelationInfo relationInfo = GroupRelationInfo.fromJson(toJson);
                    if (relationInfo != null) {
                        toGroup = relationInfo;
                        toNameView.setText(StringUtils.textOrEmpty(toGroup.getName()));
                    } else {
                        toGroup = null;
                        toNameView.setText("");
                    }
                    break;
                case REQUEST_CODE_AGENT:
                    if (data == null) {
                        return;
                    }
                    String str = data.getStringExtra("text");
                    // Replaces the whole selection with the picker's list, then popFragment
                    // rebuilds the text and totals.
                    projects = Utility.parseArrayList(str, ProjectListResp.Project.class);
                    popFragment();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Cancelled results and unknown codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void submitPlan() {
        // Checks run in this order, and the first that fails shows its toast: recipient, month,
        // projects, then at least one numeric field. The deploy count is checked later, while the
        // plan is built.
        if (toGroup == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_client_info_managers));
        } else if (monthInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_plan_month));
        } else if (Utility.isEmpty((Collection<?>) projects)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_project_title));
        } else if (!hasRequiredInput()) {
            showShortToast(R.string.crm_plan_item_empty_toast);
        } else {
            Message data = new Message();
            data.setRefId(MessageManager.randomId());
            Utility.fillSenderInfo(data);
            data.setGroupId(groupNumber);
            data.setType(messageType);
            // With msgId set, the message carries the existing id, which the update in
            // PlanDetailFragment relies on.
            if (msgId != null) {
                data.setId(Long.valueOf(Long.parseLong(msgId)));
            }

            MonthlyPlanPayload planPayload = new MonthlyPlanPayload();
            MonthlyPlanPayload.MonthlyPlan plan = new MonthlyPlanPayload.MonthlyPlan();
            // Only the month's start date is sent, formatted as a year-month date.
            plan.setMonth(TimeFormatUtil.formatYearMonthDate(getActivity(), monthInfo.getStartDate()));

            String str = projectCountEdit.getText().toString().trim();
            // Empty fields stay unset on the plan, except backpay and deploy below.
            if (!StringUtils.isEmptyText(str)) {//项目
                plan.setSignProjectCount(Integer.parseInt(str));
            }
            str = goalEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//签约目标
                plan.setGoalAmount(Float.valueOf(Float.parseFloat(str)));
            }
            str = backpayEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//回款目标
                plan.setBackpayAmount(Float.valueOf(Float.parseFloat(str)));
            } else {
                // An empty backpay target takes the signing goal just set: goal 5000 with backpay
                // empty sends 5000 for both.
                plan.setBackpayAmount(plan.goalAmount);
            }
            str = addClientEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//新增客户目标
                plan.setAddClientCount(Integer.valueOf(Integer.parseInt(str)));
            }
            str = addAgentEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//新增商机目标
                plan.setAddAgentCount(Integer.valueOf(Integer.parseInt(str)));
            }
            str = visitClientEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//拜访客户目标
                plan.setVisitClientCount(Integer.parseInt(str));
            }
            str = visitAgentEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//拜访商机目标
                plan.setVisitAgentCount(Integer.parseInt(str));
            }
            str = deployEdit.getText().toString().trim();
            if (!StringUtils.isEmptyText(str)) {//部署目标
                plan.setDeployCount(Integer.parseInt(str));
            } else {
                // The deploy target is required. An empty field stops here with a toast and
                // nothing is sent, even though hasRequiredInput passed.
                showShortToast(getString(R.string.toast_please_input_crm_plan_deploy));
                return;
            }

            // Rewrites the elements of a copy of the projects field, so the selection kept in this
            // fragment stays as it is. The loop runs only after every check above has passed.
            List<ProjectListResp.Project> sentProjects = Utility.parseArrayList(
                    GsonUtil.getGson().toJson(projects), ProjectListResp.Project.class);
            for (ProjectListResp.Project project : sentProjects) {
                project.projectName = project.getName();
                project.setName(null);
                project.msgId = null;
                project.projectId = project.getId();
                project.setId((Long) null);
            }
            plan.projects = sentProjects;

            planPayload.setPlan(plan);
            data.setData(planPayload.toJsonString());

            //收件人
            List<PraiseInfo> list = new ArrayList<PraiseInfo>();
            PraiseInfo toInfo = new PraiseInfo();
            toInfo.setUserId(toGroup.getUserIdLong());
            toInfo.setType("to");
            toInfo.setName(toGroup.getName());
            toInfo.setAvatar(toGroup.getAvatar());
            toInfo.setUserType(toGroup.getUserType());
            list.add(toInfo);
            data.setToUsers(list);

            Utility.fillUserInfo(getActivity(), data, groupNumber, getCurrentUserId());
            ensureHandler();
            // This progress is dismissed in onRequestResponse when id 1026 or 1027 answers.
            showLoadingWithId(R.string.submitting_data, false);

            sendMessage(data);
        }
    }

    /**
     * Saves a new message; PlanDetailFragment overrides this to update the existing one.
     */
    protected void sendMessage(Message data) {
        MessageManager.getInstance(getActivity().getApplicationContext())
                .saveMessage(data, getCurrentUserId(), new WeakRefResponseListener(PublishProjectPlanFragment.this));
    }


    /**
     * Looks up userId's member record in groupNumber and returns null when there is none, changing
     * nothing. For a manager it shows the arrow and makes the recipient row clickable, which opens
     * the member picker in onClick.
     */
    protected ContentQueries.GroupMember loadRelation(final String userId) {
        ContentQueries.GroupMember user = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, userId, userId);
        if (user == null) {
            return null;
        }
        if (ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId)) {
            arrowView.setVisibility(View.VISIBLE);
            toItemView.setOnClickListener(this);
        }
        return user;
    }

    @Override
    public boolean isKeyboardListening() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The recipient defaults to the current user, copied from the member record. With no
        // record, toGroup stays null and submitPlan asks for a recipient.
        ContentQueries.GroupMember member = loadRelation(getCurrentUserId());
        if (member == null) {
            return;
        }
        toGroup = new GroupRelationInfo();
        toGroup.setUserId(member.getPersonId());
        toGroup.setUserType(member.getUserType());
        toGroup.setAvatar(member.getAvatar());
        toGroup.setName(member.getName());

        toNameView.setText(StringUtils.textOrEmpty(toGroup.getName()));
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onConfirm() {
        if (datePicker == null) {
            return;
        }
        datePicker.hide();
        // monthInfo is not changed here; it is set only in onRequestResponse.
        DutyTime info = datePicker.getTimeInfo();
        if (info == null) {
            return;
        }
        // The handler is prepared before the request, as submitPlan also does.
        ensureHandler();
        MessageManager.getInstance(getActivity()).queryCrmPlanExisted2(groupNumber, getCurrentUserId(), info, new WeakRefResponseListener(this));
    }

    @Override
    public void onLayoutChanged(boolean isLoop, int year, int index1, int index2, int index3) {
        // Hides the picker in a posted Runnable so it runs after the current layout pass, checking
        // again that the picker exists and is still showing.
        if (isLoop) {
            datePicker.post(new Runnable() {
                @Override
                public void run() {
                    if (datePicker != null && datePicker.isShowing()) {
                        datePicker.hide();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyboardHidden(int action) {
        // Returning false leaves the keyboard-hidden event unhandled.
        return false;
    }

    @Override
    public void onKeyboardShown(int height) {
        // The picker is dismissed so it and the keyboard are not shown together.
        datePicker.dismiss();
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // Both ids are handled alike: code 1 ends with setResultAndFinish and an empty Intent,
            // and anything else breaks to showResponseMessage.
            case 1026:
            case 1027: {
                dismissProgress();
                MessageResp resp = ((MessageResp) response.getData());
                if (resp != null && resp.getCode() == 1) {
                    setResultAndFinish(new Intent());
                    return;
                }
            }
            break;
            case 1074: {
                BaseResp resp = ((BaseResp) response.getData());
                if (resp != null && resp.getCode() == 1) {
                    // The month comes from the request's own data, not from the response, so it is
                    // the DutyTime that was sent. A null one returns without a message.
                    DutyTime info = (DutyTime) request.getData();
                    if (info == null) {
                        return;
                    }
                    monthInfo = info;
                    monthView.setText(monthInfo.getTitle());
                    return;
                }
            }
            break;
            default:
                super.onRequestResponse(response);
                return;
        }
        // Shown for failures of the handled ids; other ids have already returned through the base
        // handler.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    protected void hideKeyboard() {
        KeyboardUtils.hideKeyboardFor(getActivity(), getView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a cancel-edit dialog that is still showing and drops the reference when the
        // view is destroyed.
        if (progressDialog5 != null) {
            if (progressDialog5.isShowing()) {
                progressDialog5.dismiss();
            }
            progressDialog5 = null;
        }
    }
}
