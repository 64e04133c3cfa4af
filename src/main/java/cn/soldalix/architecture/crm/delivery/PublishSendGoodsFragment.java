/*
 * Builds and sends a delivery-order message for a group. The picker screens opened in onClick
 * return JSON through onActivityResult, which fills the client, contract, approver, handler,
 * region and channel fields. Choosing a contract also fills the product rows, whose quantity boxes
 * write each product's use number. buildMessage checks the fields in a fixed order, then puts
 * recipients and a serialized DeliveryOrder into the message. When the server accepts it, the
 * chosen approvers are cached per user, group and message type so onActivityCreated can fill them
 * in next time.
 */
package cn.soldalix.architecture.crm.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckPhoneEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布发货单
 */
@FragmentName("PublishSendGoodsFragment")
public class PublishSendGoodsFragment extends BaseContentFragment implements View.OnClickListener {

    /**
     * Group number from the arguments; it is used as the message's group id, as part of the
     * approver cache key, and in every picker intent.
     */
    private String groupNumber;
    private String groupName;
    private String messageType;
    /**
     * Group id from the arguments; only the member picker intents use it.
     */
    private String groupId;
    /**
     * Shows either the single approver's name or a member count; it is filled from the cache, from
     * picker result 3 and from onPersonsLoaded.
     */
    private TextView toPersonText;
    private TextView clientText;
    private TextView contractText;
    private TextView consignerText;
    private TextView backPayText;
    private TextView agentText;
    /**
     * 客户信息
     */
    private CrmClientInfoResp.ClientInfo clientInfo;
    /**
     * 回款合同信息
     */
    private ContractResponse.ContractSummary backPayInfo;
    /**
     * 审批人
     */
    private List<GroupRelationInfo> relationList;
    /**
     * 办理人
     */
    private GroupRelationInfo consignerInfo;
    /**
     * 回款合同对应的产品列表
     */
    private List<ContractDetail.ContractProduct> productList;

    private EditText consigneeEdit;
    private CheckPhoneEditText mobileEdit;
    private TextView areaText;
    private EditText addressEdit;
    /**
     * Parsed region from picker result 5; hasContent only checks that it is set, while the message
     * takes the text shown in areaText.
     */
    private RegionData.Area areaInfo;
    /**
     * Header above the product rows; refreshProductList shows it only when the contract has
     * products.
     */
    private View productDeliveryView;
    private LinearLayout productListLayout;
    /**
     * Optional channel from picker result 6; buildMessage adds the agent id and name only when it
     * is set.
     */
    private AgentSchoolResp.AgentItem channelInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle; the keys read below are its only
        // inputs.
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        groupType = arguments.getString("group_type");
        messageType = arguments.getString("message_type");
        groupId = arguments.getString("group_id");
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the contract's back-paid and total amounts after picker result 2.
        this.backPayText = (TextView) view.findViewById(R.id.back_pay);

        productDeliveryView = view.findViewById(R.id.item_delivery_num);
        productListLayout = (LinearLayout) view.findViewById(R.id.product_list);

        consigneeEdit = (EditText) view.findViewById(R.id.consignee);
        mobileEdit = (CheckPhoneEditText) view.findViewById(R.id.mobile_num);
        view.findViewById(R.id.area_item).setOnClickListener(this);
        areaText = (TextView) view.findViewById(R.id.area);
        addressEdit = (EditText) view.findViewById(R.id.address);

        // 设置 title 返回按扭, 标题和右边提交按扭事件处理监听器
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.contract_consigner_title);

        // The first four picker rows are bound with false as the last argument and the channel row
        // with true; each row's click comes back to onClick.
        clientText = UIAction.bindRequiredValueItem(view, R.id.crm_client_item, R.string.publish_sign_client, this, false);
        contractText = UIAction.bindRequiredValueItem(view, R.id.crm_contract_item, R.string.crm_back_pay_contract_title, this, false);
        toPersonText = UIAction.bindRequiredValueItem(view, R.id.to_person, R.string.publish_approval_person, this, false);
        consignerText = UIAction.bindRequiredValueItem(view, R.id.consigner_item, R.string.consigner, this, false);
        agentText = UIAction.bindRequiredValueItem(view, R.id.crm_agent_item, R.string.crm_client_info_v1p1_channel, this, true);

        resetVoiceInput();
        // messageBar may be null, so it is read into a local and checked before the file option is
        // made visible.
        VPublishMessageBarView bar = messageBar;
        if (bar != null) {
            bar.setFileVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the approvers saved by onRequestResponse after the last successful send, keyed
        // by user, group number and message type.
        relationList = Utility.parseArrayList(
                UserPrefsCache.loadApproveToUser(getActivity(), getCurrentUserId(), groupNumber, messageType),
                GroupRelationInfo.class);
        if (relationList != null) {
            int size = relationList.size();
            // One approver shows its name; any other size, including an empty cached list, shows
            // the count, e.g. three approvers show the members format with 3.
            if (size == 1) {
                toPersonText.setText(relationList.get(0).getName());
            } else {
                toPersonText.setText(getString(R.string.publish_notice_members_fmt, size));
            }
        }

        // loadData runs only after the approver row has been filled from the cache.
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, because the handlers
        // below touch views and call getString.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed pickers go to the base class unchanged, so nothing set earlier is
        // cleared.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        TextView view;
        // Each request code matches the picker started in onClick: 1 client, 2 contract, 3
        // approvers, 4 handler, 5 region, 6 channel. Every picker returns its choice as JSON in
        // the "text" extra.
        switch (requestCode) {
            case 6:
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                // A null parse leaves any earlier channel unchanged only because the return comes
                // before the assignment; channelInfo has already been overwritten with null at
                // this point.
                channelInfo = AgentSchoolResp.AgentItem.parse(text);
                if (channelInfo == null) {
                    return;
                }
                agentText.setText(StringUtils.toText(channelInfo.getName()));
                break;
            case 1:
                if (data == null) {
                    return;
                }
                String clientResponseText = data.getStringExtra("text");
                if (StringUtils.isEmpty(clientResponseText)) {
                    return;
                }
                CrmClientInfoResp.ClientInfo temp = CrmClientInfoResp.ClientInfo.fromJson(clientResponseText);
                if (temp == null) {
                    return;
                }
                // Choosing the same client id again keeps the current contract. A different client
                // clears the contract, because the contract picker is scoped to the client id.
                if (clientInfo != null) {
                    if (clientInfo.getId().equals(temp.getId())) {
                        return;
                    }
                }
                clientInfo = temp;
                clientText.setText(StringUtils.toText(clientInfo.getName()));
                backPayInfo = null;
                contractText.setText("");
                break;
            case 2:
                if (data == null) {
                    return;
                }
                String backPayResponseText = data.getStringExtra("text");
                if (StringUtils.isEmpty(backPayResponseText)) {
                    return;
                }
                ContractResponse.ContractSummary summaryTemp = ContractResponse.ContractSummary.parse(backPayResponseText);
                if (summaryTemp == null) {
                    return;
                }
                // An empty contract value shows as "0", and a null total shows as blank. For
                // example, a value of "200" with an amount of 500 fills the format with "200" and
                // "500".
                String amount = StringUtils.isEmpty(summaryTemp.getValue()) ? "0"
                        : StringUtils.toText(summaryTemp.getValue());
                String payAmount = "";
                if (summaryTemp.getAmount() != null) {
                    payAmount = String.valueOf(summaryTemp.getAmount());
                }
                backPayText.setText(getString(R.string.back_amount_fmt,
                    amount, payAmount));
                this.backPayInfo = summaryTemp;
                contractText.setText(backPayInfo.getName());
                // The contract supplies the product list that buildMessage checks and sends, so
                // the rows are rebuilt from it right away.
                this.productList = backPayInfo.getProducts();
                refreshProductList();
                break;
            case 3:
                // For approvers, a missing or empty result clears both the label and the list,
                // unlike the other cases, which keep the earlier choice.
                if (data == null) {
                    toPersonText.setText("");
                    relationList = null;
                    return;
                }
                String relationSource = data.getStringExtra("text");
                if (StringUtils.isEmpty(relationSource)) {
                    toPersonText.setText("");
                    relationList = null;
                    return;
                }
                this.relationList = Utility.parseArrayList(relationSource, GroupRelationInfo.class);
                // A list that parses to null or empty also leaves the approver text blank, so
                // buildMessage will ask for an approver.
                if (relationList == null || relationList.isEmpty()) {
                    toPersonText.setText("");
                } else {
                    int size = relationList.size();
                    if (size == 1) {
                        toPersonText.setText(relationList.get(0).getName());
                    } else {
                        toPersonText.setText(getString(R.string.publish_notice_members_fmt, size));
                    }
                }
                break;
            case 4:
                if (data == null) {
                    return;
                }
                // This local has the same name as the consignerText field, so the field is reached
                // through this.consignerText below.
                String consignerText = data.getStringExtra("text");
                if (StringUtils.isEmpty(consignerText)) {
                    return;
                }
                GroupRelationInfo temp1 = GroupRelationInfo.fromJson(consignerText);
                if (temp1 == null) {
                    return;
                }
                consignerInfo = temp1;
                view = this.consignerText;
                view.setText(StringUtils.toText(consignerInfo.getName()));
                break;
            case 5:
                if (data == null) {
                    return;
                }
                String selectedText = data.getStringExtra("text");
                if (StringUtils.isEmpty(selectedText)) {
                    return;
                }
                // The picker returns the province name separately from the area text.
                String pName = data.getStringExtra("provice_name");
                areaInfo = RegionData.Area.parse(selectedText);
                if (areaInfo == null) {
                    areaText.setText("");
                    return;
                }
                String area = StringUtils.toText(areaInfo.getArea());
                if (areaInfo != null) {
                    // The province name is put in front only when the area text does not already
                    // contain it. For example, province "P" and area "XY" show "PXY", while area
                    // "PXY" stays as it is.
                    if (!StringUtils.isEmpty(pName) && !area.contains(pName)) {
                        area = (pName + area);
                        this.areaText.setText(area);
                    } else {
                        view = this.areaText;
                        view.setText(area);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Picker request codes started here must match the cases in onActivityResult.
        int id = v.getId();
        Intent intent = null;
        int requestCode;
        boolean single;
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.crm_client_item) {
            intent = NormalActivity.newClientPickerIntent(getActivity(), groupNumber, groupName);
            startActivityForResult(intent, 1);
        } else if (id == R.id.crm_contract_item) {
            // The contract picker needs a client id, so without a client the user gets a toast
            // asking for one and no picker opens.
            if (clientInfo == null) {
                String message = getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client);
                showShortToast(message);
                return;
            }
            // 选择回款合同
            intent = NormalActivity.newContractPickerIntent(getActivity(), String.valueOf(clientInfo.getId()), groupNumber, clientInfo.getName(), messageType);
            startActivityForResult(intent, 2);
        } else if (id == R.id.area_item) {
            // 选择省份
            String actionText = getString(R.string.select_province);
            // Opens the region picker at level "1" with no parent and a province-selection label.
            intent = NormalActivity.newRegionPickerIntent(getActivity(), "1", null, actionText);
            startActivityForResult(intent, 5);
        } else if (id == R.id.to_person) {
            requestCode = 3;
            // The ids of the current approvers go into the picker as its sixth argument; filter
            // stays null when nothing is selected yet.
            ArrayList<String> filter = null;
            if (relationList != null) {
                filter = new ArrayList<>();
                for (GroupRelationInfo relationChild : relationList) {
                    filter.add(relationChild.getUserId());
                }
            }
            single = true;
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName,
                    single, filter, null);
            // Multi-select is turned on, and the picker is capped at five members with its own
            // limit tip.
            intent.putExtra("multi_select", true);
            GroupMembers.putMaxCount(intent, 5, R.string.publish_approval_person_limit_tip);
            startActivityForResult(intent, requestCode);
        } else if (id == R.id.consigner_item) {
            // 办理人
            requestCode = 4;
            // The handler's user id goes into the picker as its seventh argument, with a null
            // sixth argument, which is the other way round from the approver picker.
            ArrayList<String> filter = null;
            if (consignerInfo != null) {
                filter = new ArrayList<>();
                filter.add(consignerInfo.getUserId());
            }
            single = false;
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName,
                    single, null, filter);
            startActivityForResult(intent, requestCode);
        } else if (id == R.id.crm_agent_item) {
            // 选择渠道
            intent = NormalActivity.newAgentPickerIntent(getActivity(), groupNumber, 2);
            startActivityForResult(intent, 6);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return false;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean hasContent() {
        // Any selection, or any non-blank consignee, phone or address text, counts as content; the
        // channel choice and the product quantities are not checked.
        return clientInfo != null || backPayInfo != null || relationList != null
            || consignerInfo != null || areaInfo != null || !StringUtils.isEmpty(consigneeEdit.getText().toString().trim())
            || !StringUtils.isEmpty(mobileEdit.getText().toString().trim()) || !StringUtils.isEmpty(addressEdit.getText().toString().trim());
    }

    @Override
    protected int getEmptyContentErrorRes() {
        // Error text the base class uses when hasContent is false.
        return R.string.publish_project_text_empty;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_send_goods;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_project_text_hint;
    }

    @Override
    protected Message buildMessage(boolean failureRetry) {
        // The checks run in a fixed order and stop at the first failure: client, contract,
        // approvers, handler, product list, area, address, then each product's quantity. A
        // non-null errorText is shown as a toast below.
        String errorText = null;
        if (clientInfo == null) {
            errorText = getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client);
        } else if (backPayInfo == null) {
            errorText = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_back_pay_contract_title);
        } else if (relationList == null || relationList.isEmpty()) {
            errorText = getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_approval_person);
        } else if (consignerInfo == null) {
            errorText = getStringWithArg(R.string.please_select_fmt_toast, R.string.consigner);
        } else if (productList == null || productList.isEmpty()) {
            // An empty or null product list returns null without setting errorText, so no toast is
            // shown for this case.
            return null;
        } else if (StringUtils.isEmpty(areaText.getText().toString())) {
            errorText = getStringWithArg(R.string.please_select_fmt_toast, R.string.shop_order_area);
        } else if (StringUtils.isEmpty(addressEdit.getText().toString())) {
            errorText = getStringWithArg(R.string.please_select_fmt_toast, R.string.shop_order_address);
        } else {
            for (ContractDetail.ContractProduct product : productList) {
                // A product whose use number is null or not positive fails, and the toast names
                // it. This is the value bindNumberWatcher writes.
                if (product.getUseNum() == null || product.getUseNum() <= 0) {
                    errorText = getString(R.string.product_input_tip, product.getProductName());
                    showShortToast(errorText);
                    return null;
                }
            }
        }

        if (!StringUtils.isEmpty(errorText)) {
            showShortToast(errorText);
            return null;
        }

        // The base message is always built with true, whatever failureRetry was passed in; a null
        // result stops the send.
        Message message = super.buildMessage(true);
        if (message == null) {
            return null;
        }
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        // Each build gets a fresh random ref id, so a retry that calls buildMessage again produces
        // a new id.
        message.setRefId(MessageManager.randomId());

        message.setType(messageType);
        message.setGroupId(groupNumber);
        // Category is fixed at "3" and the type comes from the arguments.
        message.setCategory("3");
        List<PraiseInfo> praiseInfos = new ArrayList<>();
        // Each approver becomes a recipient of type "to", in list order. The handler is added last
        // as type "executor", so the list holds one more entry than there are approvers.
        for (GroupRelationInfo relation : relationList) {
            PraiseInfo info = new PraiseInfo();
            info.setType("to");
            info.setName(relation.getName());
            info.setUserId(relation.getUserId());
            info.setUserType(relation.getUserType());
            info.setAvatar(relation.getAvatar());
            praiseInfos.add(info);
        }
        {
            PraiseInfo info = new PraiseInfo();
            info.setType("executor");
            info.setName(consignerInfo.getName());
            info.setUserId(consignerInfo.getUserId());
            info.setUserType(consignerInfo.getUserType());
            info.setAvatar(consignerInfo.getAvatar());
            praiseInfos.add(info);
        }
        message.setToUsers(praiseInfos);

        DeliveryOrder order = new DeliveryOrder();
        DeliveryOrder.DeliveryDetail detail = new DeliveryOrder.DeliveryDetail();
        detail.setClientId(clientInfo.getId());
        detail.setClientName(clientInfo.getName());
        detail.setContractId(backPayInfo.getId());
        detail.setContractName(backPayInfo.getName());
        // The back amount uses the same empty-means-"0" rule as the label; a non-empty value that
        // is not a number makes parseDouble throw NumberFormatException. A null total becomes 0.0.
        detail.setBackAmount(Double.valueOf(Double.parseDouble(StringUtils.isEmpty(backPayInfo.getValue()) ? "0" : StringUtils.toText(backPayInfo.getValue()))));
        detail.setTotalAmount(Double.valueOf(backPayInfo.getAmount() == null ? 0.0 : backPayInfo.getAmount().doubleValue()));
        // The list is sent as it is, with the use numbers set by the quantity watchers.
        detail.setProducts(this.productList);
        if (channelInfo != null) {
            detail.setAgentId(String.valueOf(channelInfo.getId()));
            detail.setAgentName(channelInfo.getName());
        }

        String consigneeText = consigneeEdit.getText().toString().trim();
        String mobileText = mobileEdit.getText().toString().trim();
        // This local hides the areaText field, which is reached through this.areaText.
        String areaText = this.areaText.getText().toString().trim();
        String addressText = addressEdit.getText().toString().trim();
        // An address is attached only if at least one of the four fields is non-blank, and each
        // setter runs only for a non-blank value. So entering just a phone sends an address with
        // only a phone number.
        if (!(StringUtils.isEmpty(consigneeText) && StringUtils.isEmpty(mobileText)
            && StringUtils.isEmpty(areaText) && StringUtils.isEmpty(addressText))) {
            DeliveryOrder.DeliveryAddress address = new DeliveryOrder.DeliveryAddress();
            if (!StringUtils.isEmpty(consigneeText)) {
                address.setName(consigneeText);
            }
            if (!StringUtils.isEmpty(mobileText)) {
                address.setPhone(mobileText);
            }
            if (!StringUtils.isEmpty(areaText)) {
                address.setArea(areaText);
            }
            if (!StringUtils.isEmpty(addressText)) {
                address.setAddress(addressText);
            }
            detail.setExpress(address);
        }
        order.setDelivery(detail);
        // The whole order goes into the message as JSON; the base class sends the message.
        message.setMsgJson(order.toJson());
        return message;
    }


    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Only request id 1026 is handled here; every other response goes to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1026) {
            super.onRequestResponse(response);
        } else {
            dismissProgress();
            // A null body or any code other than 1 counts as failure: the server message is shown,
            // the cache is left alone and the screen stays open.
            BaseResp data = (MessageResp) response.getData();
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // The approvers are saved only after a successful send, so onActivityCreated reloads
            // the last list that was actually used.
            String value = GsonUtil.getGson().toJson(relationList);
            UserPrefsCache.saveApproveToUser(getActivity(), getCurrentUserId(), groupNumber, messageType, value);
            setResultAndFinish(new Intent());
        }
    }

    private void refreshProductList() {
        // The layout is null until onViewCreated has run, and then nothing is drawn.
        if (productListLayout == null) {
            return;
        }
        // All old rows are removed first, so choosing another contract never leaves rows from the
        // previous one.
        productListLayout.removeAllViews();
        if (productList != null && !productList.isEmpty()) {
            productDeliveryView.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            int productSize = productList.size();
            int productIndex = 1;
            for (ContractDetail.ContractProduct child : productList) {
                View productView = inflater.inflate(R.layout.product_edit_item, productListLayout, false);
                TextView prodName = (TextView) productView.findViewById(R.id.product_name);
                prodName.setText(StringUtils.toText(child.getProductName()));
                EditText prodNumber = (EditText) productView.findViewById(R.id.number);
                // The watcher is attached before the stored number is put into the box. That
                // setText fires it, so each product's use number starts at its stock. For example,
                // num 10 sets the text "10" and useNum becomes 10.
                bindNumberWatcher(prodNumber, child);
                if (child.getNum() != null) {
                    prodNumber.setText(String.valueOf(child.getNum()));
                }
                TextView prodUnit = (TextView) productView.findViewById(R.id.unit);
                prodUnit.setText(StringUtils.toText(child.getUnit()));
                productListLayout.addView(productView);
                // Only the last row gets the background without a divider, and its padding is
                // kept.
                if (productIndex == productSize) {
                    UIAction.setBackgroundKeepPadding(productView, R.drawable.bg_pref_item_divider_none);
                }
                productIndex++;
            }
        } else {
            // With no products the header is hidden, and buildMessage will refuse to send.
            productDeliveryView.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定数字监听
     *
     * @param numberEdit     数字编辑框
     */
    public void bindNumberWatcher(final EditText numberEdit, final ContractDetail.ContractProduct child) {
        // Each row gets its own watcher that writes straight into its product object, so no
        // separate read of the boxes is needed when sending.
        numberEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A leading zero is removed unless a dot follows it: "05" becomes "5", while "0"
                // and "0.5" stay. The setText here fires this watcher again for the new text, and
                // then the rest of this call reads the new text too.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1
                        && !s.toString().substring(1, 2).equals(".")) {
                    String temp = s.toString().substring(1);
                    numberEdit.setText(temp);
                    numberEdit.setSelection(numberEdit.getText().length());
                }
                String numberStr = numberEdit.getText().toString();
                if (!StringUtils.isEmpty(numberStr)) {
                    // The product's num is the upper limit, and a null num counts as 0, so any
                    // positive input is cut back to 0.
                    int stockNumber = child.getNum() == null ? 0 : child.getNum();
                    int inputNumber;
                    try {
                        inputNumber = Integer.parseInt(numberStr);
                    } catch (NumberFormatException e) {
                        // Text that is not a whole number stores useNum 0, which buildMessage
                        // rejects for that product.
                        child.setUseNum(0);
                        return;
                    }
                    // Input above the limit shows a toast and is replaced by the limit. For
                    // example, num 10 with input 12 shows "10" and stores 10; the nested watcher
                    // call from that setText also stores 10.
                    if (stockNumber >= inputNumber) {
                        child.setUseNum(inputNumber);
                    } else {
                        showShortToast(R.string.product_number_tip);
                        numberEdit.setText(String.valueOf(stockNumber));
                        child.setUseNum(stockNumber);
                    }
                } else {
                    // A cleared box stores 0, so buildMessage blocks the send until a quantity is
                    // entered.
                    child.setUseNum(0);
                }
            }
        });
    }

    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> persons) {
        super.onPersonsLoaded(persons);

        // Persons without a level are skipped. Level 1 replaces the approvers with that single
        // person, level 2 becomes the handler, and other levels are ignored. When several persons
        // share a level, the last one in the list wins.
        for (GroupRelationInfo info : persons) {
            Integer level = info.level;
            if (level == null) {
                continue;
            }
            int levelValue = level;
            switch (levelValue) {
                case 1:
                    relationList = new ArrayList<>(1);
                    relationList.add(info);
                    toPersonText.setText(info.getName());
                    break;
                case 2:
                    consignerInfo = info;
                    consignerText.setText(StringUtils.toText(consignerInfo.getName()));
                    break;
            }
        }
    }
}
