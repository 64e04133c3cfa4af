/*
 * Reuses the contract publishing form to edit an existing contract. onCreate stores the contract
 * JSON passed as msgJson_text. clearGridDeleteMode parses it and fills the form: type, related
 * contract, client, agent, project, executor, fee, relation, dates, products and payments. On
 * submit, buildMessage takes the base message and sets its id from mMsgId. It writes the modify
 * count, contract id and message id back into the JSON and reconciles the recipients with the
 * stored executors. sendMessageToServer posts the message as an update; a successful response with
 * request id 1027 broadcasts "is_from_project" and closes the screen.
 */
package cn.soldalix.architecture.crm.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PaymentViewUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("ModifyContractFragment")
public class ModifyContractFragment extends PublishCrmContractFragment {
    /**
     * Shows the modify count and is also read back in buildMessage, so it must be bound in
     * onViewCreated before a message is built.
     */
    private TextView modifyRecordView;

    /**
     * When null or empty, clearGridDeleteMode binds nothing and the form keeps its defaults.
     */
    protected String msgJsonText;


    /**
     * Runs only for a non-null, non-zero agent id. It writes the agent as a one-item MetaData list
     * onto mClient, so mClient must already exist; clearGridDeleteMode calls bindClient first for
     * that reason.
     */
    private void bindAgent(ContractDetail contractDetail) {
        if (contractDetail.getAgentId() != null && contractDetail.getAgentId() != 0) {
            MetaData metaData = new MetaData();
            metaData.setUserId(contractDetail.getAgentId());
            metaData.setObj(contractDetail.getAgentName());
            List<MetaData> agentList = new ArrayList<>();
            agentList.add(metaData);
            mClient.setMetaDatas(agentList);
            mAgentView.setText(contractDetail.getAgentName());
            mAgent = new AgentSchoolResp.AgentItem();
            mAgent.setId(contractDetail.getAgentId());
            mAgent.setName(contractDetail.getAgentName());
        }
    }

    /**
     * Matches the type name against two localized labels. A referral shows the referral name; a
     * renewal shows the renewed contract and rebuilds relativeContract from its id and name. Any
     * other type binds nothing here.
     */
    private void bindRelative(ContractDetail contractDetail, String type) {
        if (StringUtils.isEqual(type,getString(R.string.crm_referral_contract))) {
            mReferralItemView.setVisibility(View.VISIBLE);
            mReferralClientView.setText(StringUtils.nullToEmpty(contractDetail.getReferralName()));
        } else if(StringUtils.isEqual(type,getString(R.string.crm_contract_relative_continut)) ){
            //绑定续签合同
            relativeContractItem.setVisibility(View.VISIBLE);
            relativeContractView.setText(StringUtils.nullToEmpty(contractDetail.renewContractName));
            relativeContract= new ContractResponse.ContractSummary();
            relativeContract.id = contractDetail.renewContractId;
            relativeContract.name = contractDetail.renewContractName;
        }
    }

    /**
     * Replaces any earlier mClient with a new object that carries only the name and client id from
     * the contract.
     */
    private void bindClient(ContractDetail contractDetail) {
        mContractNameEdit.setText(StringUtils.nullToEmpty(contractDetail.getName()));
        mClient = new CrmClientInfoResp.ClientInfo();
        mClient.setName(contractDetail.getClientName());
        mClient.setClientId(contractDetail.getClientId());
        mClientView.setText(StringUtils.nullToEmpty(mClient.getName()));
    }


    /**
     * A null or zero project id leaves mProject and its view unchanged.
     */
    private void bindProject(ContractDetail contractDetail) {
        if (contractDetail.getProjectId() != null && contractDetail.getProjectId() != 0) {
            mProject = new ProjectListResp.Project();
            mProject.setId(contractDetail.getProjectId());
            mProject.setName(contractDetail.getProjectName());
            mProjectView.setText(StringUtils.nullToEmpty(contractDetail.getProjectName()));
        }
    }

    /**
     * Builds recipients from the executors in mProducts. Each executor gets the member whose user
     * id matches its muId, or, when none matches, a placeholder with status "d" and the executor's
     * mId. Members that match no executor are dropped. Example: members with user ids 5 and 7 and
     * executors with muIds 7 and 9 give [member 7, placeholder for executor 9]. Null or empty
     * members return null, and an empty mProducts returns members unchanged.
     */
    private List<PraiseInfo> filterProducts(List<PraiseInfo> members) {
        if (members == null || members.isEmpty()) {
            return null;
        }
        if (Utility.isEmpty(mProducts)) {
            return members;
        }

        List<PraiseInfo> temInfoList = new ArrayList<>();

        for (ContentQueries.MessageMember messageMember : mProducts) {
            boolean isExit = false;
            String productId = messageMember.getMuId();
            for (PraiseInfo member : members) {
                String userId = String.valueOf(member.getUserId());
                isExit = StringUtils.isSameValue(userId, productId);
                if (isExit) {
                    temInfoList.add(member);
                    // Stops at the first match, so each executor adds exactly one entry.
                    break;
                }
            }

            if (!isExit) {
                PraiseInfo imInfo = new PraiseInfo();
                imInfo.setStatus("d");
                // mId must parse as a long, or NumberFormatException is thrown.
                imInfo.setId(Long.parseLong(messageMember.getMId()));
                temInfoList.add(imInfo);
            }
        }

        return temInfoList;
    }

    private void bindExecutor() {
        // Keeps the full executor list in mProducts for filterProducts; only the first entry fills
        // mConfirmInfo and the confirm view.
        mProducts = ContentQueries.MessageMember.listMembersByType(ClassTreeContract.MmUris.mmUri, getActivity(),
                mMsgId, getCurrentUserId(), "executor");
        if (Utility.isNotEmpty(mProducts)) {
            ContentQueries.MessageMember messageMember = mProducts.get(0);
            if (messageMember != null) {
                mConfirmInfo = new GroupRelationInfo();
                mConfirmInfo.setUserId(messageMember.getMuId());
                mConfirmInfo.setName(messageMember.getName());
                mConfirmInfo.setUserType(messageMember.getUType());
                mConfirmInfo.setType(messageMember.getType());
                mConfirmView.setText(StringUtils.nullToEmpty(mConfirmInfo.getName()));
            }
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 1027) {
            super.onRequestResponse(response);
        } else {
            // Closes the loading indicator before checking the result, so it is dismissed on
            // failure as well.
            dismissProgress();
            MessageResp r = (MessageResp) response.getData();
            if (r == null || r.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            Intent intent = new Intent();
            intent.setAction("is_from_project");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            finishCurrent();
        }
    }

    protected void bindPayments(List<ContractDetail.Payment> paymentList) {
        // The map is reset even when paymentList is null, so no payment entries from an earlier
        // bind remain.
        payments = new HashMap<>();
        FragmentActivity activity = getActivity();

        if (paymentList == null) {
            return;
        }
        for (ContractDetail.Payment payment : paymentList){
            PaymentViewUtils.addRecordView(activity,payments,payment,payTypeContainer,this);
        }
    }

    @Override
    protected void sendMessageToServer() {
        // A random refId is assigned only when none exists, so repeated sends keep the same refId.
        if (StringUtils.isEmpty(pendingMessage.getRefId())) {
            pendingMessage.setRefId(MessageManager.randomId());
        }
        ensureHandler();
        // The indicator shown here is dismissed in the 1027 branch of onRequestResponse.
        showLoadingWithId(R.string.submitting_data, false);
        Context context = getActivity().getApplicationContext();
        MessageManager messageManager = MessageManager.getInstance(context);
        messageManager.updateGroupMessage4(pendingMessage, getCurrentUserId(),
                1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
    }

    protected void bindProducts(List<ContractDetail.ContractProduct> contractProductList) {
        // An empty list returns before productMap and productIds are reset, so earlier values
        // stay.
        if (Utility.isEmpty(contractProductList)) {
            return;
        }

        productMap = new HashMap<>();
        productIds = new ArrayList<>();
        PaymentViewUtils.addItemViews(getActivity(), contractProductList, productList,this, productIds);
        int productCount = contractProductList.size();
        for (int i = 0; i < productCount; i++) {
            ContractDetail.ContractProduct contractProduct = contractProductList.get(i);
            // totalAmount is overwritten on each pass and ends as the value returned for the last
            // product; row indexes start at 2 for the first product.
            totalAmount = PaymentViewUtils.bindItemAndTotal(getActivity(), contractProduct, productList, i + 2, moneyUnitView, productMap);
        }

    }


    @Override
    protected Message buildMessage(boolean isGroupMessage) {
        // Passes false to the base class whatever isGroupMessage is; a null base message is
        // returned as null.
        Message message = super.buildMessage(false);
        if (message == null) {
            return null;
        }
        // mMsgId must be a numeric string, or parseLong throws.
        message.setId(Long.parseLong(mMsgId));

        // The JSON is rewritten only after clearGridDeleteMode has set mContractPayload; the id
        // and msgId copied from it keep the edit on the same contract.
        if (mContractPayload != null) {
            ContractDetail tempContract = ContractDetail.parse(message.getMsgJson());
            String modiftyCount = modifyRecordView.getText().toString().trim();
            // An empty modify-count text leaves the count that came from the base JSON.
            if (tempContract != null && !StringUtils.isEmpty(modiftyCount)) {
                tempContract.modifyCount = modiftyCount;
            }

            if (tempContract != null) {
                tempContract.setId(mContractPayload.getId());
                tempContract.setMsgId(mContractPayload.getMsgId());
                message.setMsgJson(tempContract.toJsonString());
            }
        }
        List<PraiseInfo> toUsers = message.getToUsers();
        message.setToUsers(filterProducts(toUsers));
        return message;
    }

    @Override
    protected void clearGridDeleteMode() {
        // Both the message id and the JSON are required; if parsing returns null, nothing is
        // bound.
        if (!StringUtils.isEmpty(mMsgId) && !StringUtils.isEmpty(msgJsonText)) {
            ContractDetail contractDetail = ContractDetail.parse(msgJsonText);
            if (contractDetail == null) {
                return;
            }
            mContractPayload = contractDetail;
            getEditor().setText(StringUtils.nullToEmpty(mContractPayload.remark));
            String modifyCount = mContractPayload.modifyCount;
            // A missing count shows "0".
            modifyRecordView.setText(modifyCount==null?"0":StringUtils.nullToEmpty(modifyCount));
            String type = contractDetail.getTypeName();
            mContractTypeView.setText(StringUtils.nullToEmpty(type));
            mCategoryName = type;
            mCategoryValue = contractDetail.getType();
           bindRelative(contractDetail, type);
           bindClient(contractDetail);
            bindAgent(contractDetail);
            bindProject(contractDetail);
            //绑定执行人
            bindExecutor();
            // A null fee counts as 0, and a zero fee leaves the fee field as it was.
            Double annualServiceFeeVal = contractDetail.getAnnualServiceFee() == null ? 0 : contractDetail.getAnnualServiceFee();
            if (annualServiceFeeVal != 0) {
                mFeeEdit.setText(String.valueOf(annualServiceFeeVal));
            }

            mContractTo = contractDetail.getRelations();
            if (mContractTo != null && !mContractTo.isEmpty()) {
                //绑定合同关联
                GroupRelationInfo info = mContractTo.get(0);
                if (info != null) {
                    mContractToView.setText(StringUtils.nullToEmpty(info.getName()));
                }
            }

            // Dates are parsed and shown only while the view exists; each empty date string leaves
            // its field unset.
            if (getView() != null) {
                String startDate = contractDetail.getStartDate();
                if (!StringUtils.isEmpty(startDate)) {
                    mSignDate = TimeFormatUtil.parseGmtTime(getActivity(), startDate);
                    mSignDateView.setText(TimeFormatUtil.formatDate(getActivity(), mSignDate));
                }
                String dueDate = contractDetail.getDueDate();
                if (!StringUtils.isEmpty(dueDate)) {
                    mOverDate = TimeFormatUtil.parseGmtTime(getActivity(), dueDate);
                    mOverDateView.setText(TimeFormatUtil.formatDate(getActivity(), mOverDate));
                }
                String planDeliveryDate = contractDetail.deliveryDate;
                if (StringUtils.isNotEmpty(planDeliveryDate)) {
                    mPlanDate = TimeFormatUtil.parseGmtTime(getActivity(), planDeliveryDate);
                    mPlanDateView.setText(TimeFormatUtil.formatDate(getActivity(), mPlanDate));
                }
            }
            bindProducts(contractDetail.getProducts());
            bindPayments(contractDetail.payments);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crm_modify_record) {
            // mContractPayload must have been set by clearGridDeleteMode, or this throws; the
            // record screen gets the type code "106501" and the contract id.
            Long conractId = mContractPayload.getId();
            startActivity(NormalActivity.modifyRecordIntent(getActivity(), "106501", conractId));
        }else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getArguments();
        if (argument != null) {
            // Missing arguments leave msgJsonText null, so clearGridDeleteMode binds nothing.
            msgJsonText = argument.getString("msgJson_text");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The record row is shown and bound with this fragment as listener, so taps reach onClick.
        view.findViewById(R.id.crm_modify_record).setVisibility(View.VISIBLE);
        modifyRecordView = UIAction.bindRequiredValueItem(view, R.id.crm_modify_record, R.string.crm_modify_record, this, false);

    }
}
