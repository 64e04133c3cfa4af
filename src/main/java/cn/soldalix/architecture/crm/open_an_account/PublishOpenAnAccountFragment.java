/*
 * Builds the form for publishing a message of type "1287" that links a client, one of that
 * client's contracts, a list of approvers and one executor. Each row starts a picker with its own
 * request code, 1 to 4. onActivityResult parses the JSON that picker returns into the matching
 * field and row text. When the superclass sends, buildMessage checks the picks, stores the client
 * and contract ids and names in the message JSON, and attaches the approvers and executor as
 * relations. Approvers may also be prefilled when the superclass reports loaded persons.
 */
package cn.soldalix.architecture.crm.open_an_account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.fragment.SelectSortApprovalPersonFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.RelationInfoConverter;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布开户
 */
@FragmentName("PublishOpenAnAccountFragment")
public class PublishOpenAnAccountFragment extends BaseContentFragment {

    public static Intent createIntent(Context context, String id, String number, String name, String type) {
        Intent intent = NormalActivity.newIntent(context, PublishOpenAnAccountFragment.class);
        NormalActivity.putGroupExtras(intent, id, number, name, type);
        return intent;
    }

    private TextView contractView;

    private TextView clientView;

    private TextView approveView;

    private TextView executeView;

    /**
     * The chosen client. A contract can only be picked once a client is set, and the client is
     * replaced but never cleared. So a non-null contractInfo implies a non-null clientInfo, which
     * buildMessage relies on.
     */
    private CrmClientInfoResp.ClientInfo clientInfo;

    private ContractResponse.ContractSummary contractInfo;

    /**
     * Approvers as returned by the picker or loaded by the superclass; set only through
     * showReceiverSummary.
     */
    private List<GroupRelationInfo> receivers;

    private GroupRelationInfo executor;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_open_an_account_fragment;
    }

    @Override
    protected String getMessageType() {
        return "1287";
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_open_account_title;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
        // Left empty on purpose.
    }

    @Override
    protected Message buildMessage(boolean sendReceipt) {
        // The superclass builds the base message; a null from it stops sending here.
        Message message = super.buildMessage(sendReceipt);
        if (message == null) {
            return null;
        }

        // Checks the approvers, then the executor, then the contract; the first check that returns
        // true ends the build with null, and the later checks are not run. The client is not
        // checked because a contract can only exist after a client was picked.
        if (validateInput(receivers, 1, R.string.crm_audit)
                || validateInput(executor, 1, R.string.approval_executor_title)
                || validateInput(contractInfo, 1, R.string.crm_contract_title)) {
            return null;
        }

        ActivityData activityData = new ActivityData();
        activityData.clientId = clientInfo.getId();
        activityData.clientName = clientInfo.getName();
        activityData.contractId = contractInfo.getId();
        activityData.contractName = contractInfo.getName();

        message.setMsgJson(activityData.toJson());

        RelationInfoConverter.RelationInfoCallback callback = new RelationInfoConverter.RelationInfoCallback() {
            @Override
            public void onRelationAdded(PraiseInfo praise, GroupRelationInfo newInfo) {
                // Approvers are marked "to" and take their level as sort order.
                praise.sort = newInfo.level;
                praise.setType("to");
            }
        };
        RelationInfoConverter.addRelationsWithCallback(message, receivers, callback);

        // The single executor is wrapped in a list so the same converter can add it, marked
        // "executor".
        ArrayList<GroupRelationInfo> executorList = new ArrayList<>(1);
        executorList.add(executor);
        callback = new RelationInfoConverter.RelationInfoCallback() {
            @Override
            public void onRelationAdded(PraiseInfo praise, GroupRelationInfo newInfo) {
                praise.setType("executor");
            }
        };
        RelationInfoConverter.addRelationsWithCallback(message, executorList, callback);

        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inherited messageType is set to "1287" before loadData runs.
        messageType = getMessageType();
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:
                if (data == null) {
                    return;
                }
                // Each picker returns its result as JSON in the "text" extra; an empty or
                // unparsable client or contract result keeps the previous pick.
                String clientJson = data.getStringExtra("text");
                if (StringUtils.isEmpty(clientJson)) {
                    return;
                }
                CrmClientInfoResp.ClientInfo clientInfo = CrmClientInfoResp.ClientInfo.fromJson3(clientJson);
                if (clientInfo == null) {
                    return;
                }
                // A contract belongs to its client, so choosing a different client drops it.
                if (this.clientInfo != null
                        && !String.valueOf(this.clientInfo.getId()).equals(String.valueOf(clientInfo.getId()))) {
                    contractInfo = null;
                    contractView.setText("");
                }
                this.clientInfo = clientInfo;
                clientView.setText(StringUtils.emptyIfNull(this.clientInfo.getName()));
                break;
            case 2:
                if (data == null) {
                    return;
                }
                String contractJson = data.getStringExtra("text");
                if (StringUtils.isEmpty(contractJson)) {
                    return;
                }
                ContractResponse.ContractSummary contract = ContractResponse.ContractSummary.parse(contractJson);
                if (contract == null) {
                    return;
                }
                contractInfo = contract;
                // The row shows the contract name directly followed by its extension, with no
                // separator.
                contractView.setText(contract.getName() + contract.getExtension());
                break;
            case 3:
                String receiversJson = data.getStringExtra("text");
                if (StringUtils.isEmpty(receiversJson)) {
                    return;
                }
                List<GroupRelationInfo> infos = Utility.parseArrayList(receiversJson, GroupRelationInfo.class);
                // An empty parsed list keeps the earlier approvers.
                if (Utility.isEmpty(infos)) {
                    return;
                }
                showReceiverSummary(infos);
                break;
            case 4:
                String executorJson = data.getStringExtra("text");
                if (StringUtils.isEmpty(executorJson)) {
                    return;
                }
                // Unlike the other cases, an unparsable executor result clears the previous
                // executor and its text, so buildMessage then stops at the executor check.
                executor = GroupRelationInfo.fromJson(executorJson);
                if (executor != null) {
                    executeView.setText(StringUtils.emptyIfNull(executor.getName()));
                } else {
                    executeView.setText("");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        int requestCode;

        if (id == R.id.client_item) {
            intent = NormalActivity.newSelectClientIntent(getActivity(), groupNumber, groupName);
            requestCode = 1;
        } else if (id == R.id.contract_item) {
            // Contracts are listed per client, so a toast asks for the client first.
            if (clientInfo == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
                return;
            }
            intent = NormalActivity.newSelectContractIntent(getActivity(), String.valueOf(clientInfo.getId()), groupNumber, clientInfo.getName(), null);
            requestCode = 2;
        } else if (id == R.id.approve_item) {
            intent = SelectSortApprovalPersonFragment.newIntent(getActivity(), groupNumber, groupName, groupId, receivers);
            requestCode = 3;
        } else if (id == R.id.execute_item) {
            // The current executor's user id is handed to the picker as its selected entry; null
            // when no executor is chosen yet.
            ArrayList<String> selected = null;
            if (executor != null) {
                selected = new ArrayList<>();
                selected.add(executor.getUserId());
            }
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, selected);
            GroupMembers.putSelectType(intent, 9);
            requestCode = 4;
        } else {
            super.onClick(v);
            return;
        }

        // Each request code matches a case in onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> relations) {
        super.onPersonsLoaded(relations);
        // Persons loaded by the superclass prefill the approvers; an empty list changes nothing.
        showReceiverSummary(relations);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contractView = UIAction.bindRequiredValueItem(view, R.id.contract_item, R.string.crm_contract_title, this, false);
        clientView = UIAction.bindRequiredValueItem(view, R.id.client_item, R.string.publish_contract_client, this, false);
        approveView = UIAction.bindRequiredValueItem(view, R.id.approve_item, R.string.crm_audit, this, false);
        executeView = UIAction.bindRequiredValueItem(view, R.id.execute_item, R.string.approval_executor_title, this, false);
    }

    /**
     * Stores the approvers and summarises them: two or more fill group_person_count_fmt with the
     * count (3 approvers give 3), and exactly one shows its name. An empty list returns early and
     * keeps the previous approvers.
     */
    public void showReceiverSummary(List<GroupRelationInfo> relations) {
        if (Utility.isEmpty(relations)) {
            return;
        }
        this.receivers = relations;
        if (receivers.size() > 1) {
            approveView.setText(getString(R.string.group_person_count_fmt, receivers.size()));
        } else {
            approveView.setText(StringUtils.emptyIfNull(receivers.get(0).getName()));
        }
    }
}
