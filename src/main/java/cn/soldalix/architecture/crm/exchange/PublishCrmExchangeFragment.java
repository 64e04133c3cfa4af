package cn.soldalix.architecture.crm.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientChangeRequest;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 	发布换货单
 */
@FragmentName("PublishCrmExchangeFragment")
public class PublishCrmExchangeFragment extends BaseContentFragment {


    private TextView clientView;
    private TextView productView;
    private TextView causeView;
    private TextView auditView;
    private TextView proposerView;
    private TextView proposerInfoView;
    private TextView receiverView;
    private TextView receiverInfoView;



    private CrmClientInfoResp.ClientInfo client;
    private List<ContractDetail.ContractProduct> products;
    private DeliveryOrder.DeliveryAddress proposerAddress;
    private DeliveryOrder.DeliveryAddress receiverAddress;
    private List<CategoryResp.Category> reasons;
    private GroupRelationInfo audit;
    private GroupRelationInfo proposer; //  申请人
    private GroupRelationInfo receiver; //  接收人

    /**
     * Builds an intent for a new exchange order with no source message.
     */
    public static Intent createIntent(Context context, String groupNumber, String groupId, String groupName, String groupType) {
        return createIntent(context, groupNumber, groupId, groupName, groupType, null);
    }

    /**
     * message_id is added only when non-empty, so a blank id behaves the same as no id.
     */
    public static Intent createIntent(Context context, String groupNumber, String groupId, String groupName, String groupType, String messageId) {
        Intent intent = NormalActivity.createFragmentIntent(context, PublishCrmExchangeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        if (StringUtil.isNotEmpty(messageId))
            intent.putExtra("message_id", messageId);
        return intent;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_crm_exchange;
    }


    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }


    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected String getMessageType() {
        // Must stay equal to the type that buildMessage sets on the outgoing message.
        return "1236";
    }

    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    /**
     * Unlike the other update methods, a null audit clears the text instead of keeping the old
     * value.
     */
    private void updateAuditView() {
        if (audit == null) {
            auditView.setText("");
        } else {
            auditView.setText(audit.getName());
        }
    }

    private void updateClientView() {
        if (client == null)
            return;
        clientView.setText(StringUtil.nullToEmpty(client.getName()));
    }

    private void updateProposerAddressView() {
        if (proposerAddress == null)
            return;
        proposerInfoView.setText(proposerAddress.getName());
    }

    private void updateProposerView() {
        if (proposer == null)
            return;
        proposerView.setText(StringUtil.nullToEmpty(proposer.getName()));
    }

    /**
     * Names are joined with commas and the trailing comma is cut off. For example, categories A
     * and B give "A,B". A null or empty list leaves the previous text.
     */
    private void updateReasonsView() {
        if (Utility.isNotEmpty(reasons)) {
            StringBuilder sb = new StringBuilder();
            for (CategoryResp.Category category : reasons) {
                sb.append(category.getName());
                sb.append(",");
            }
            String e = sb.substring(0, sb.length() - 1);
            causeView.setText(e);
        }
    }

    private void updateReceiverAddressView() {
        if (receiverAddress == null)
            return;
        receiverInfoView.setText(this.receiverAddress.getName());
    }

    private void updateReceiverView() {
        if (receiver == null)
            return;
        receiverView.setText(StringUtil.nullToEmpty(receiver.getName()));
    }

    /**
     * Products with a positive useNum get productId and productName copied from id and name. A
     * null or zero useNum leaves them as they are.
     */
    public void updateProductsView() {
        if (!Utility.isNotEmpty(this.products)) {
            return;
        }
        Iterator localIterator = this.products.iterator();
        ContractDetail.ContractProduct product;
        while (localIterator.hasNext()) {
            product = (ContractDetail.ContractProduct) localIterator.next();
            if (product.getUseNum() != null) {
                if (product.getUseNum().intValue() > 0) {
                    product.setProductId(product.getId());
                    product.setProductName(product.getName());
                }
            }
        }
        // The shown count is the sum of useNum, with nulls skipped. For example, 2, null and 3
        // gives 5. Unboxing into the Integer total happens on each add.
        Integer localInteger = 0;
        for (ContractDetail.ContractProduct product2 : products) {
            if (product2.getUseNum() != null)
                localInteger += product2.getUseNum();
        }
        this.productView.setText(getString(R.string.num_product_hint, localInteger));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = this.getCurrentUserId();
        ContentQueries.GroupMember localObject = ContentQueries.GroupMember.findLatestMember(getActivity(),
                this.getGroupNumber(), userId, userId);
        if (localObject != null) {
            localObject.getName();
        }
        // The draft is restored after the parent's setup. The member lookup above does not change any
        // field.
        Message draft = MessageManager.restoreDraft(getActivity(), getGroupNumber(), getMessageType(), getCurrentUserId());
        if (draft != null) {
            restoreMessage(draft);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent paramIntent) {
        // Results that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        } else {
            // Cancelled or other results go to the parent unchanged.
            if (resultCode != Activity.RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, paramIntent);
                return;
            } else {
                // These request codes match the ones onClick assigns: 0 client, 1 products, 2
                // audit, 3 proposer info, 4 receiver info, 5 proposer, 6 receiver, 7 reasons.
                switch (requestCode) {
                    case 0: {
                        if (paramIntent == null) {
                            return;
                        } else {
                            String str = paramIntent.getStringExtra("text");
                            if (StringUtil.isEmpty(str))
                                return;
                            CrmClientInfoResp.ClientInfo localClientInfo = CrmClientInfoResp.ClientInfo.fromJson(str);
                            if (localClientInfo == null) {
                                return;
                            } else {
                                // Picking the same client id again keeps the existing object and
                                // view.
                                if (this.client != null) {
                                    if (this.client.getId().equals(localClientInfo.getId()))
                                        return;
                                }
                                this.client = localClientInfo;
                                this.updateClientView();
                                return;
                            }
                        }
                    }
                    case 1: {
                        // The parsed list replaces products even when it is empty. The count text
                        // is refreshed only for a non-empty list.
                        this.products = Utility.parseArrayList(paramIntent.getStringExtra("text"), ContractDetail.ContractProduct.class);
                        if (!Utility.isEmpty(this.products)) {
                            this.updateProductsView();
                            return;
                        } else {
                            return;
                        }
                    }
                    case 2: {
                        // An empty result means the selection was cleared, so the audit field and
                        // its text are reset.
                        String str = paramIntent.getStringExtra("text");
                        if (StringUtil.isEmpty(str)) {
                            this.auditView.setText("");
                            this.audit = null;
                            return;
                        } else {
                            Type type = new TypeToken<GroupRelationInfo>() {
                            }.getType();
                            // Unparseable JSON leaves audit null, and the view is then cleared
                            // instead of the result being rejected.
                            try {
                                this.audit = GsonUtil.getGson().fromJson(str, type);
                            } catch (Exception localException) {
                                localException.printStackTrace();
                                this.audit = null;
                            }
                            this.updateAuditView();
                            return;
                        }
                    }
                    case 3: {
                        // The address result is stored and shown without an emptiness check.
                        this.proposerAddress = DeliveryOrder.DeliveryAddress.fromString(paramIntent.getStringExtra("text"));
                        this.updateProposerAddressView();
                        return;
                    }
                    case 4: {
                        this.receiverAddress = DeliveryOrder.DeliveryAddress.fromString(paramIntent.getStringExtra("text"));
                        this.updateReceiverAddressView();
                        return;
                    }
                    case 5: {
                        String str = paramIntent.getStringExtra("text");
                        if (StringUtil.isEmpty(str))
                            return;
                        this.proposer = GroupRelationInfo.fromJson(str);
                        this.updateProposerView();
                        return;
                    }
                    case 6: {
                        String str = paramIntent.getStringExtra("text");
                        if (StringUtil.isEmpty(str))
                            return;
                        this.receiver = GroupRelationInfo.fromJson(str);
                        this.updateReceiverView();
                        return;
                    }
                    case 7: {
                        // Reason results come back under "json_string", not "text" like the other
                        // pickers.
                        String str = paramIntent.getStringExtra("json_string");
                        if (StringUtil.isEmpty(str))
                            return;
                        this.reasons = Utility.parseArrayList(str, CategoryResp.Category.class);
                        this.updateReasonsView();
                        return;
                    }
                    default: {
                        super.onActivityResult(requestCode, resultCode, paramIntent);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View paramView) {
        int i = paramView.getId();
        // j becomes the request code that onActivityResult switches on. Unmatched ids return
        // before anything is started.
        int j = -1;
        Object localObject2 = null;
        Intent localObject1;
        if (i == R.id.publish_exchange_cause) {
            // The current reasons are passed to the selector along with category "185".
            localObject1 = SelectCategoryFragment.newIntent(getActivity(), "185", 1, getString(R.string.crm_cause), reasons);
            j = 7;
        } else if (i == R.id.publish_exchange_client) {
            localObject1 = NormalActivity.createSelectClientIntent(getActivity(), groupNumber, groupName);
            j = 0;
        } else if (i == R.id.publish_exchange_product) {
            localObject1 = NormalActivity.createSelectProductIntent(getActivity(), groupName, groupNumber, 1, groupType, true);
            localObject1.putExtra("text", GsonUtil.getGson().toJson(products));
            j = 1;
        } else if (i == R.id.publish_exchange_audit) {
            ArrayList<String> localArrayList = null;
            // The selected list carries the current auditor's user id, or is null when there is
            // none.
            if (audit != null) {
                localArrayList = new ArrayList();
                localArrayList.add(audit.getUserId());
            }
            localObject1 = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, localArrayList);
            j = 2;
        } else if (i == R.id.publish_exchange_proposer_info) {
            // The existing address is attached as JSON only when one is set.
            localObject1 = NormalActivity.createAddressInputIntent(getActivity(), groupName, groupNumber, groupId, groupName, 2, groupType, true);
            if (proposerAddress != null) {
                localObject2 = GsonUtil.getGson().toJson(proposerAddress);
            }
            if (!StringUtil.isEmpty((String) localObject2)) {
                NormalActivity.putJsonExtra(localObject1, (String) localObject2);
            }
            localObject1.putExtra("na_zz", InputExchangeInfoFragment.class.getName());
            j = 3;
        } else if (i == R.id.publish_exchange_receiver_info) {
            localObject1 = NormalActivity.createAddressInputIntent(getActivity(), groupName, groupNumber, groupId, groupName, 2, groupType, true);
            if (receiverAddress != null) {
                localObject2 = GsonUtil.getGson().toJson(receiverAddress);
            }
            if (!StringUtil.isEmpty((String) localObject2)) {
                NormalActivity.putJsonExtra(localObject1, (String) localObject2);
            }
            j = 4;
        } else if (i == R.id.publish_exchange_proposer) {
            ArrayList<String> localObject3 = new ArrayList();
            if (proposer != null) {
                ((ArrayList) localObject3).add(proposer.getUserId());
            }
            localObject1 = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, (ArrayList) localObject3);
            // Proposer and receiver pickers both use select type 1 and the same title. Only the
            // request code tells the two apart.
            GroupMembers.putSelectType(localObject1, 1);
            GroupMembers.putTitle(localObject1, getActivity().getString(R.string.select_send_goods_user));
            j = 5;
        } else if (i == R.id.publish_exchange_receiver) {
            ArrayList<String> localObject4 = new ArrayList();
            if (receiver != null) {
                ((ArrayList) localObject4).add(receiver.getUserId());
            }
            localObject1 = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, (ArrayList) localObject4);
            GroupMembers.putSelectType(localObject1, 1);
            GroupMembers.putTitle(localObject1, getActivity().getString(R.string.select_send_goods_user));
            j = 6;
        } else {
            super.onClick(paramView);
            return;
        }
        startActivityForResult(localObject1, j);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_exchange_publish_title);
        clientView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_client, R.string.crm_contract_client, this, false);
        productView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_product, R.string.crm_contract_product_section, this, false);
        causeView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_cause, R.string.crm_cause, this, false);
        auditView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_audit, R.string.crm_audit, this, false);
        proposerView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_proposer, R.string.crm_exchange_proposer, this, false);
        proposerInfoView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_proposer_info, R.string.crm_exchange_proposer_info, this, false);
        receiverView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_receiver, R.string.crm_exchange_receiver, this, false);
        receiverInfoView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_receiver_info, R.string.crm_contract_receiver_info, this, false);
        if (messageBar != null) {
            this.resetVoiceInput();
            messageBar.setFileVisibility(View.VISIBLE);
            messageBar.setPickImageVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> infos) {
        super.onPersonsLoaded(infos);
        // Level 2 fills receiver and level 1 fills audit. A null or other level is skipped. A
        // later entry with the same level replaces an earlier one.
        Iterator localIterator = infos.iterator();
        while (true) {
            if (!localIterator.hasNext())
                return;
            GroupRelationInfo localGroupRelationInfo = (GroupRelationInfo) localIterator.next();
            Integer localObject = localGroupRelationInfo.level;
            if (localObject != null) {
                int i = localObject;
                switch (i) {
                    default:
                        break;
                    case 2: {
                        receiver = localGroupRelationInfo;
                        updateReceiverView();
                    }
                    break;
                    case 1: {
                        audit = localGroupRelationInfo;
                        updateAuditView();
                    }
                }
            }
        }
    }

    // Fills the form from an existing message
    @Override
    protected void restoreMessage(Message paramMessage) {
        String str = paramMessage.getMsgJson();
        if (StringUtil.isNotEmpty(str)) {
            ActivityData localActivityData = ActivityData.parse(str);
            List<PraiseInfo> infos = paramMessage.getToUsers();
            if (Utility.isNotEmpty(infos)) {
                for (PraiseInfo praiseInfo : infos) {
                    String type = praiseInfo.getType();
                    GroupRelationInfo localGroupRelationInfo = GroupRelationInfo.fromRecord(praiseInfo);
                    int i = -1;
                    // type must not be null, because a switch on a null String throws
                    // NullPointerException. Unknown tags leave i at -1 and are ignored.
                    switch (type) {
                        case "to":
                            i = 0;
                            break;
                        case "from":
                            i = 1;
                            break;
                        case "redirect":
                            i = 2;
                            break;
                        case "executor":
                            i = 3;
                            break;
                        case "enroll":
                            i = 4;
                            break;
                    }
                    // to → audit, from → proposer, redirect → proposer address user, executor →
                    // receiver, enroll → receiver address user. The address entries get only
                    // userInfo here. Their details are filled in below.
                    switch (i) {
                        default:
                            break;
                        case 0: {
                            audit = localGroupRelationInfo;
                            updateAuditView();
                        }
                        break;
                        case 1: {
                            proposer = localGroupRelationInfo;
                            updateProposerView();
                        }
                        break;
                        case 2: {
                            proposerAddress = new DeliveryOrder.DeliveryAddress();
                            proposerAddress.userInfo = localGroupRelationInfo;
                        }
                        break;
                        case 3: {
                            receiver = localGroupRelationInfo;
                            updateReceiverView();
                        }
                        break;
                        case 4: {
                            receiverAddress = new DeliveryOrder.DeliveryAddress();
                            receiverAddress.userInfo = localGroupRelationInfo;
                        }
                        break;
                    }
                }
            }
            // Without an exchange block, only the recipients are restored. Client, products,
            // reasons, addresses and content stay unset.
            ClientChangeRequest localClientChangeRequest = localActivityData.exchange;
            if (localClientChangeRequest == null)
                return;
            // The client is rebuilt from id and name only.
            client = new CrmClientInfoResp.ClientInfo();
            client.setClientId(localClientChangeRequest.clientId);
            client.setClientName(localClientChangeRequest.clientName);
            updateClientView();
            products = localClientChangeRequest.products;
            updateProductsView();
            List<ClientChangeRequest.ReasonItem> localList = localClientChangeRequest.reasons;
            if (Utility.isNotEmpty(localList)) {
                // Reason items are turned back into categories so updateReasonsView and
                // buildMessage can use them.
                reasons = new ArrayList();
                Iterator localIterator2 = localList.iterator();
                while (localIterator2.hasNext()) {
                    ClientChangeRequest.ReasonItem reasonItem = (ClientChangeRequest.ReasonItem) localIterator2.next();
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setId(reasonItem.id);
                    category.setName(reasonItem.name);
                    reasons.add(category);
                }
                updateReasonsView();
            }
            // oldAddress becomes receiverAddress and keeps the user from the "enroll" entry. This
            // needs receiverAddress to have been created above, or userInfo cannot be read. The
            // address phone is then copied into that user's roleType.
            DeliveryOrder.DeliveryAddress deliveryAddress = localClientChangeRequest.oldAddress;
            deliveryAddress.userInfo = this.receiverAddress.userInfo;
            this.receiverAddress = deliveryAddress;
            deliveryAddress = this.receiverAddress;
            String phone = deliveryAddress.getPhone();
            deliveryAddress.userInfo.setRoleType(phone);
            updateReceiverAddressView();
            // newAddress becomes proposerAddress and keeps the user from the "redirect" entry.
            // This needs proposerAddress created above. Its phone is copied into roleType the same
            // way.
            deliveryAddress = localClientChangeRequest.newAddress;
            deliveryAddress.userInfo = this.proposerAddress.userInfo;
            this.proposerAddress = deliveryAddress;
            deliveryAddress = this.proposerAddress;
            String phone2 = deliveryAddress.getPhone();
            deliveryAddress.userInfo.setRoleType(phone2);
            updateProposerAddressView();
            textEditor.setText(StringUtil.nullToEmpty(localActivityData.getContent()));
        }
    }

    @Override
    protected Message buildMessage(boolean paramBoolean) {
        // Fields are checked in a fixed order. The first missing one shows its hint, and null is
        // returned so nothing is sent.
        int hintId = R.string.crm_exchange_hint_select_client;
        if (client == null) {
            showShortToast(hintId);
            return null;
        } else if (Utility.isEmpty(products)) {
            hintId = R.string.crm_exchange_hint_select_product;
            showShortToast(hintId);
            return null;
        } else if (reasons == null) {
            hintId = R.string.crm_exchange_hint_input_reasons;
            showShortToast(hintId);
            return null;
        } else if (audit == null) {
            hintId = R.string.crm_exchange_hint_selcet_audit;
            showShortToast(hintId);
            return null;
        } else if (proposerAddress == null) {
            hintId = R.string.crm_exchange_hint_input_receiver_info;
            showShortToast(hintId);
            return null;
        } else if (receiverAddress == null) {
            hintId = R.string.crm_exchange_hint_input_proposer_info;
            showShortToast(hintId);
            return null;
        } else if (proposer == null) {
            hintId = R.string.crm_exchange_hint_receiver_person;
            showShortToast(hintId);
            return null;
        } else if (receiver == null) {
            hintId = R.string.crm_exchange_hint_proposer_person;
            showShortToast(hintId);
            return null;
        } else {
            Message localMessage = super.buildMessage(paramBoolean);
            ArrayList<PraiseInfo> infos = new ArrayList<>();
            // Each person is tagged with the role that submitMessage reads back. The address users
            // go under "enroll" and "redirect".
            PraiseInfo.addPraise(audit, "to", infos);
            PraiseInfo.addPraise(receiver, "executor", infos);
            PraiseInfo.addPraise(receiverAddress.userInfo, "enroll", infos);
            PraiseInfo.addPraise(proposer, "from", infos);
            PraiseInfo.addPraise(proposerAddress.userInfo, "redirect", infos);
            // A "creator" entry is built from the current UserInfo. Its role name, school and
            // department name fill the name, userType and avatar fields.
            UserInfo localUserInfo = UserInfo.getInstance();
            PraiseInfo praiseInfo = new PraiseInfo();
            praiseInfo.setName(localUserInfo.getRoleName());
            praiseInfo.setUserId(Long.valueOf(localUserInfo.getUserId()));
            praiseInfo.setUserType(localUserInfo.getSchool());
            praiseInfo.setAvatar(localUserInfo.getDepartmentName());
            praiseInfo.setType("creator");
            infos.add(praiseInfo);
            localMessage.setToUsers(infos);
            ClientChangeRequest clientChangeRequest = new ClientChangeRequest();
            clientChangeRequest.clientId = client.getId();
            clientChangeRequest.clientName = client.getName();
            clientChangeRequest.products = products;
            // proposerAddress is written as oldAddress and receiverAddress as newAddress.
            clientChangeRequest.oldAddress = proposerAddress;
            clientChangeRequest.newAddress = receiverAddress;
            ArrayList<ClientChangeRequest.ReasonItem> reasonItems = new ArrayList<>();
            for (CategoryResp.Category category : reasons) {
                ClientChangeRequest.ReasonItem reasonItem = new ClientChangeRequest.ReasonItem();
                reasonItem.id = category.getId();
                reasonItem.name = category.getName();
                reasonItems.add(reasonItem);
            }
            clientChangeRequest.reasons = reasonItems;
            ActivityData localActivityData = new ActivityData();
            localActivityData.exchange = clientChangeRequest;
            localActivityData.setContent(textEditor.getText().toString());
            localMessage.setMsgJson(localActivityData.toJson());
            // The type is set again after the parent built the message, matching getMessageType.
            localMessage.setType("1236");
            return localMessage;
        }
    }

}
