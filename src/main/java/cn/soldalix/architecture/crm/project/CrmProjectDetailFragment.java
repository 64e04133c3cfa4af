/*
 * Shows the details of one CRM project and links to its amount screen, its process list and its
 * client. onCreate reads the group number, message id and optional from-view id, and onViewCreated
 * binds the views. onActivityCreated first fills them from a cached response, then requests fresh
 * data by the from-view id when one is present, otherwise by the message id. Cached and network
 * responses both go through bindProject, which also stores the shown project for the click
 * handlers. A client click opens the client group from local data, or else fetches client info,
 * whose response opens it.
 */
package cn.soldalix.architecture.crm.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;
import java.util.List;

@FragmentName("CrmProjectDetailFragment")
public class CrmProjectDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used when fromViewId is empty, and always for the amount screen and as the process list's
     * parent id.
     */
    private String msgId;
    private String groupNumber;

    private TextView clientText;
    private TextView projectNameText;
    private TextView moneyText;
    private TextView dateText;
    private TextView remarkText;
    private TextView processText;
    private TextView powerText;
    private TextView stateText;

    /**
     * When set, it replaces msgId as the project identifier for both the cache key and the detail
     * request.
     */
    private String fromViewId;
    private View powerItem;
    private View remarkItem;
    /**
     * Null until a project is bound, and while null the process and client clicks do nothing.
     */
    private ProjectListResp.Project currentProject;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crm_project_detail, container, false);
    }

    /**
     * Returns once the fragment is detached, since the handlers below use getActivity and the
     * bound views.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Id 3847 answers the client-info request sent from onClick, so the progress dialog opened
        // there is dismissed first. Only the first group is used, and an empty list ends without
        // any message.
        if(requestId == 3847) {
            dismissProgress();
            ClientResp resp = (ClientResp) response.getData();
            if(resp != null && resp.getCode() == 1) {
                List<GroupInfo> groups = resp.getGroups();
                if (Utility.isEmpty(groups)) {
                    return;
                }

                GroupBaseInfo group = groups.get(0);
                startActivity(NormalActivity.createClientGroupIntent(getActivity(),
                        String.valueOf(group.getId()), group.getGroupId(), group.getName(), groupNumber));
                return;
            }
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }else switch (requestId) {
            default:
                super.onRequestResponse(response);
                break;
            // Id 3857 carries the project detail; code 1 binds it, and anything else shows the
            // response message.
            case 3857:
                ProjectListResp resp = (ProjectListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    bindProject(resp);
                    break;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
        }
    }

    /**
     * Only the first project is shown; a null or empty list, or a null first entry, leaves the
     * views as they are.
     */
    private void bindProject(ProjectListResp resp) {
        List<ProjectListResp.Project> list = resp.getProjects();
        if (list == null || list.isEmpty()) {
            return;
        }
        ProjectListResp.Project project = list.get(0);
        if (project == null) {
            return;
        }
        clientText.setText(StringUtils.nullToEmpty(project.getClientName()));
        projectNameText.setText(StringUtils.nullToEmpty(project.getName()));
        moneyText.setText(StringUtils.nullToEmpty(project.getExpectTotalAmountText()));
        // The GMT date string is reformatted for display; if parsing returns null, the raw string
        // is shown.
        String date = project.getExpectSignDate();
        if (!StringUtils.isEmpty(date)) {
            Date time = TimeFormatUtil.parseGmtTime(getActivity(), date);
            if (time != null) {
                date = TimeFormatUtil.formatDate(getActivity(), time);
            }
        }
        dateText.setText(StringUtils.nullToEmpty(date));

        // Optional rows are hidden when their text is empty rather than shown blank.
        if (StringUtils.isEmpty(project.powerDesc)) {
            powerItem.setVisibility(View.GONE);
        } else {
            powerItem.setVisibility(View.VISIBLE);
            powerText.setText(StringUtils.nullToEmpty(project.powerDesc));
        }
        if (StringUtils.isEmpty(project.progressDesc)) {
            stateText.setVisibility(View.GONE);
        } else {
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(project.progressDesc);
            stateText.setGravity(Gravity.RIGHT);
        }
        String remark = project.getRemark();
        if (StringUtils.isEmpty(remark)) {
            remarkItem.setVisibility(View.GONE);
            // With the remark row hidden, the power row gets the background without a divider and
            // keeps its padding.
            UIAction.setBackgroundKeepPadding(powerItem, R.drawable.bg_pref_item_divider_none);
        } else {
            remarkItem.setVisibility(View.VISIBLE);
            remarkText.setText(remark);
        }
        processText.setText(StringUtils.nullToEmpty(project.getLatestAppName()));

        // Stored last, so the click handlers only see a project whose fields are already on
        // screen.
        currentProject = project;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //load cache
        String userId = getCurrentUserId();
        // The cache key uses the same id choice as the request below: fromViewId if non-empty,
        // else msgId.
        String key = CrmManager.buildCrmFileKey(userId, null, "project_detail", null, null, StringUtils.isEmpty(fromViewId) ? msgId : fromViewId, null);
        Context context = getActivity();
        ProjectListResp resp = Utility.readCacheFile(context, userId, key, ProjectListResp.class);
        // A cached response with code 1 is shown at once; the network result later binds over it.
        if (resp != null && resp.getCode() == 1) {
            bindProject(resp);
        }

        ensureHandler();
        if(StringUtils.isEmpty(fromViewId)) {
            CrmManager manager = new CrmManager(getActivity().getApplicationContext());
            manager.getCrmProjectDetailByMsgId(userId, msgId, "project_detail", true, new WeakRefResponseListener(this));
        }else {
            CrmManager manager = new CrmManager(getActivity().getApplicationContext());
            manager.getCrmProjectDetailById(userId, fromViewId, "project_detail", true, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                return;
            }
            // Opens the amount screen keyed by msgId.
            case R.id.crm_project_money_item: {
                intent = NormalActivity.createProjectMoneyIntent(getActivity(), msgId);
                break;
            }
            case R.id.crm_project_process_item: {
                if(currentProject == null) {
                    return;
                }
                // The process list needs the group's local record, and without it the click does
                // nothing. The search opens with category 7, msgId as the parent id and the
                // project name as the title.
                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                        ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
                if(info == null) {
                    return;
                }
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(info.getGroupId()
                        , groupNumber, info.getGroupType(), info.getName());
                options.setCategory(7);
                options.setParentId(msgId);
                options.setTitle(currentProject.getName());
                intent = SearchMessage.createIntentWithOptions(getActivity(), options);
                break;
            }case R.id.crm_contract_client_item: {
                ProjectListResp.Project project = currentProject;
                if(project == null) {
                    return;
                }
                // A null client id becomes an empty string and ends the click.
                String clientId = project.getClientId() == null ? "" : String.valueOf(currentProject.getClientId());
                if(StringUtils.isEmpty(clientId)) {
                    return;
                }

                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByGId(getActivity(),
                        ClassTreeContract.GUris.gUri, clientId, getCurrentUserId());
                // If the client group is not stored locally, client info is fetched behind a
                // progress dialog, and the 3847 response then opens the group.
                if(info == null) {
                    showProgressDialog(R.string.loading_data, false);
                    ensureHandler();
                    CrmManager manager = new CrmManager(getActivity().getApplication());
                    manager.getClientInfo(clientId, getCurrentUserId(), 0L, new WeakRefResponseListener(this));
                    return;
                }

                intent = NormalActivity.createClientGroupIntent(getActivity(), clientId,
                        info.getNumber(), info.getName(), groupNumber);
                break;
            }
        }
        // Ids without a case leave intent null, so nothing starts.
        if(intent != null) {
            startActivity(intent);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the group number and the ids that decide which project is loaded.
        Bundle bundle = getArguments();
        if(bundle != null) {
            groupNumber = bundle.getString("group_number");
            msgId = bundle.getString("msg_id");
            bundle.getString("text");
            fromViewId = bundle.getString("from_view_id");
        }
    }

    /**
     * Views are looked up here, before onActivityCreated may bind cached data into them; the
     * money, process and client rows are wired to onClick.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.crm_project_detail_title);

        clientText = (TextView) view.findViewById(R.id.crm_client_value);
        projectNameText = (TextView) view.findViewById(R.id.crm_project_name);
        moneyText = (TextView) view.findViewById(R.id.crm_project_money);
        view.findViewById(R.id.crm_project_money_item).setOnClickListener(this);

        dateText = (TextView) view.findViewById(R.id.crm_project_date);
        remarkText = (TextView) view.findViewById(R.id.crm_project_remark);
        remarkItem = view.findViewById(R.id.crm_project_remark_item);
        processText = (TextView) view.findViewById(R.id.crm_project_process);
        view.findViewById(R.id.crm_project_process_item).setOnClickListener(this);
        powerItem = view.findViewById(R.id.crm_project_power_item);
        powerText = (TextView) view.findViewById(R.id.crm_project_power);
        view.findViewById(R.id.crm_contract_client_item).setOnClickListener(this);

        // bindProject later right-aligns this text and hides it when the progress text is empty.
        stateText = UIAction.bindRequiredItem(view, R.id.crm_project_state_item, R.string.crm_project_state, false);
    }

}
