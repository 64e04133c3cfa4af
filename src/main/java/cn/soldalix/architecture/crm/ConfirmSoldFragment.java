/*
 * Lists the current user's contracts in a group so one can be picked to confirm a message as sold
 * (已售). onCreate reads the message id, group number and message type. onActivityCreated shows a
 * cached contract list at once, if one exists, and then requests a fresh list; handleResponse
 * replaces the list through showSoldList when a good reply arrives. Tapping a contract runs
 * submitSold, which sends a Message with business type "11" and a ProductOperation JSON holding
 * the contract id, and a code-1 reply finishes the screen. The add button in the title opens the
 * add-contract screen, and a RESULT_OK return sends the same network request again.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ProductOperation;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.fragment.BaseListFragment2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 确认已售
 */
@FragmentName("ConfirmSoldFragment")
public class ConfirmSoldFragment extends BaseListFragment2<ContractResponse.ContractSummary> {

    /**
     * Group number from the arguments, used for the cache key, the contract request, the
     * add-contract intent and the outgoing message.
     */
    private String groupNumber;

    private String msgId;

    private String messageType;

    @Override
    protected int getTitleResId() {
        return R.string.crm_select_contract_title;
    }

    @Override
    protected String getItemTitle(ContractResponse.ContractSummary item) {
        // Each row shows the contract name as its title and the client name as its value.
        return item.getName();
    }

    @Override
    protected String getItemValue(ContractResponse.ContractSummary item) {
        return item.getClientName();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // Request id 3860 carries a ContractResponse; a null or failed reply is dropped
            // silently, which leaves any cached list on screen.
            case 3860: {
                ContractResponse contractResponse = (ContractResponse) response.getData();
                if (contractResponse == null || contractResponse.getCode() != 1) {
                    return;
                }
                showSoldList(contractResponse);
                return;
            }

            // Request id 1027 closes the progress dialog; failure shows the server message and
            // keeps the list open, code 1 finishes the screen. Both cases return, so only other
            // ids reach the base class.
            case 1027: {
                dismissProgress();
                BaseResp messageResp = (MessageResp) response.getData();
                if (messageResp == null || messageResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                finishCurrent();
                return;
            }
        }
        super.handleResponse(response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache file name is built from the user id, the group number and "contract"; a cached
        // reply with code 1 fills the list before any network reply.
        String fileName = CrmManager.buildCrmFileKey(userId,
                groupNumber, "contract",
                null, null, null, userId);
        ContractResponse contractResponse = Utility.readCacheFile(getActivity(),
                userId, fileName, ContractResponse.class);
        if (contractResponse != null && contractResponse.getCode() == 1) {
            showSoldList(contractResponse);
        }

        // The fresh request is sent even when the cache already filled the list.
        ensureHandler();
        new CrmManager(getActivity().getApplicationContext())
                .getCrmContractByUser(userId, userId, groupNumber, "contract", true, new WeakRefResponseListener(this));
    }

    @Override // 获取从上个界面传过来的信息，解释成变量
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        msgId = bundle.getString("msg_id");
        groupNumber = bundle.getString("group_number");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Request code 1 is the add-contract screen opened from the
        // title button; after a contract is added the list is fetched again.
        if (resultCode == Activity.RESULT_OK) {
            // Any result other than RESULT_OK with request code 1 falls through to the base class.
            switch (requestCode) {
                case 1: {
                    if (!isAdded()) {
                        return;
                    }
                    String userId = getCurrentUserId();
                    ensureHandler();
                    new CrmManager(getActivity().getApplicationContext())
                            .getCrmContractByUser(userId, userId, groupNumber, "contract", true, new WeakRefResponseListener(this));
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Header rows are skipped: with one header view, tapping position 0 gives
            // childPosition -1 and returns. The adapter lookup below still uses the raw position.
            int childPosition = position - ((ListView) parent).getHeaderViewsCount();
            if (childPosition < 0) {
                return;
            }
        }
        ContractResponse.ContractSummary contract = (ContractResponse.ContractSummary) parent.getItemAtPosition(position);
        // A null item is ignored and nothing is sent.
        if (contract == null) {
            return;
        }

        submitSold(contract.getId());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // The add button does nothing without a group number or when no local group record
            // matches it, because the add-contract intent is built from that record's id, type and
            // name.
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }
            ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            if (groupInfo2 == null) {
                return;
            }
            // Request code 1 links this result to the refresh in onActivityResult.
            startActivityForResult(NormalActivity.createAddContractIntent(getActivity(), groupInfo2.getGroupId(), groupNumber,
                    groupInfo2.getGroupType(), groupInfo2.getName()), 1);
            return;
        }

        super.onClick(v);
    }

    /**
     * 显示合同列表
     *
     * @param resp 返回结果
     */
    private void showSoldList(ContractResponse resp) {
        // The adapter's source is replaced with the reply's contract list and redrawn; both the
        // cached and the network replies go through here.
        PrefItemAdapter2<ContractResponse.ContractSummary> itemAdapter = getAdapter();
        itemAdapter.setSource(resp.getContracts());
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * 确认已售
     */
    private void submitSold(Long id) {

        // The message reuses the parsed msgId as its id and gets a fresh random ref id, sender and
        // user info, and business type "11".
        Message message = new Message();
        message.setId(Long.parseLong(msgId));
        message.setType(messageType);
        Utility.fillSenderInfo(message);
        message.setRefId(MessageManager.randomId());
        message.setGroupId(groupNumber);
        message.setBusinessType("11");
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        ProductOperation productOperation = new ProductOperation();
        ProductOperation.OperationDetail detail = new ProductOperation.OperationDetail();
        // The chosen contract id is set on the detail, which is stored with setBorrow before the
        // operation is serialised into the message JSON.
        detail.setContractId(id);
        productOperation.setBorrow(detail);
        message.setMsgJson(productOperation.toJson());

        // The loading dialog is not cancelable and stays until handleResponse dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext())
                .updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
    }
}
