/*
 * Builds and publishes an exchange order message of type "1236" in a group. The form keeps its
 * picks in fields: client, products, reasons, auditor, proposer, receiver and the two delivery
 * addresses. onClick starts a picker or input screen with request code 0 to 7, and
 * onActivityResult reads the matching extra back into the field and refreshes its label.
 * onPersonsLoaded can preset the receiver and auditor by level, and onActivityCreated restores a
 * saved draft through restoreMessage. buildMessage requires every field, then writes the people as
 * tagged PraiseInfo entries and the exchange as ClientChangeRequest JSON; restoreMessage reads
 * those same tags and fields back.
 */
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


    /**
     * These are the value labels of the form rows, assigned in onViewCreated. The row ids bound
     * there are the ids onClick dispatches on.
     */
    private TextView clientView;
    private TextView productView;
    private TextView causeView;
    private TextView auditView;
    private TextView proposerView;
    private TextView proposerInfoView;
    private TextView receiverView;
    private TextView receiverInfoView;



    /**
     * This is the form state. onActivityResult, onPersonsLoaded or restoreMessage sets each field,
     * and buildMessage rejects the message while any of them is null.
     */
    private CrmClientInfoResp.ClientInfo client;
    private List<ContractDetail.ContractProduct> products;
    private DeliveryOrder.DeliveryAddress proposerAddress;
    private DeliveryOrder.DeliveryAddress receiverAddress;
    private List<CategoryResp.Category> reasons;
    private GroupRelationInfo audit;
    private GroupRelationInfo proposer; //  申请人
    private GroupRelationInfo receiver; //  接收人

    /**
     * Same as the overload below with no message id, so no message_id extra is added.
     */
    public static Intent createIntent(Context context, String groupNumber, String groupId, String groupName, String groupType) {
        return createIntent(context, groupNumber, groupId, groupName, groupType, null);
    }

    /**
     * The intent opens NormalActivity hosting this fragment, with the group identity as extras.
     * message_id is put only when it is non-empty.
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

    /**
     * The same "1236" is used to look up the draft in onActivityCreated and is set again on the
     * built message in buildMessage.
     */
    @Override
    protected String getMessageType() {
        return "1236";
    }

    /**
     * The empty override means the parent's recommend checkbox setup does not run for this form.
     */
    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    /**
     * Unlike the other update methods, a null auditor clears the label. This lets case 2 of
     * onActivityResult show a deselection.
     */
    private void updateAuditView() {
        if (audit == null) {
            auditView.setText("");
        } else {
            auditView.setText(audit.getName());
        }
    }

    /**
     * A null client returns early, so the label keeps whatever it showed before.
     */
    private void updateClientView() {
        if (client == null)
            return;
        clientView.setText(StringUtil.nullToEmpty(client.getName()));
    }

    private void updateProposerAddressView() {
        if (proposerAddress == null)
            return;
        // The address name is shown as returned, with no null-to-empty conversion.
        proposerInfoView.setText(proposerAddress.getName());
    }

    private void updateProposerView() {
        if (proposer == null)
            return;
        proposerView.setText(StringUtil.nullToEmpty(proposer.getName()));
    }

    /**
     * Names are joined with a comma after each, and the last comma is cut off. For example,
     * reasons named A and B give "A,B". A null or empty list leaves the label unchanged.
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
     * Products with a useNum above 0 get their id and name copied into productId and productName.
     * The label then shows the total useNum across all products. For example, useNum 2, null and 3
     * give 5, because null adds nothing.
     */
    public void updateProductsView() {
        if (!Utility.isNotEmpty(this.products)) {
            return;
        }
        // This copy mutates the product objects in the list, which buildMessage later sends
        // unchanged as the exchange products.
        Iterator iterator = this.products.iterator();
        ContractDetail.ContractProduct product;
        while (iterator.hasNext()) {
            product = (ContractDetail.ContractProduct) iterator.next();
            if (product.getUseNum() != null) {
                if (product.getUseNum().intValue() > 0) {
                    product.setProductId(product.getId());
                    product.setProductName(product.getName());
                }
            }
        }
        Integer totalUseNum = 0;
        for (ContractDetail.ContractProduct product2 : products) {
            if (product2.getUseNum() != null)
                totalUseNum += product2.getUseNum();
        }
        this.productView.setText(getString(R.string.num_product_hint, totalUseNum));
    }

    /**
     * The member lookup runs after the parent's setup, and the draft restore follows it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = this.getCurrentUserId();
        ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(),
                this.getGroupNumber(), userId, userId);
        if (member != null) {
            member.getName();
        }
        // The draft is restored after the parent's setup. The member lookup above does not change any
        // field.
        Message draft = MessageManager.restoreDraft(getActivity(), getGroupNumber(), getMessageType(), getCurrentUserId());
        // A draft found under this group, message type and user fills the whole form through
        // restoreMessage.
        if (draft != null) {
            restoreMessage(draft);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the fragment is not attached to its activity are dropped.
        if (!isAdded()) {
            return;
        } else {
            // Cancelled or other results go to the parent unchanged.
            if (resultCode != Activity.RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            } else {
                switch (requestCode) {
                    // This is the client picker, started with request code 0. The result is
                    // ClientInfo JSON under "text"; a missing intent, empty JSON or a parse
                    // returning null keeps the current client.
                    case 0: {
                        if (data == null) {
                            return;
                        } else {
                            String json = data.getStringExtra("text");
                            if (StringUtil.isEmpty(json))
                                return;
                            CrmClientInfoResp.ClientInfo clientInfo = CrmClientInfoResp.ClientInfo.fromJson(json);
                            if (clientInfo == null) {
                                return;
                            } else {
                                // Picking a client with the same id as the current one changes
                                // nothing.
                                if (this.client != null) {
                                    if (this.client.getId().equals(clientInfo.getId()))
                                        return;
                                }
                                this.client = clientInfo;
                                this.updateClientView();
                                return;
                            }
                        }
                    }
                    // This is the product picker, started with request code 1. The parsed list
                    // replaces products even when it is empty, but the label is refreshed only for
                    // a non-empty list. An empty list then makes buildMessage reject the form.
                    case 1: {
                        this.products = Utility.parseArrayList(data.getStringExtra("text"), ContractDetail.ContractProduct.class);
                        if (!Utility.isEmpty(this.products)) {
                            this.updateProductsView();
                            return;
                        } else {
                            return;
                        }
                    }
                    // This is the auditor picker, started with request code 2. Empty JSON means no
                    // one was picked, so the auditor and label are cleared.
                    case 2: {
                        String json = data.getStringExtra("text");
                        if (StringUtil.isEmpty(json)) {
                            this.auditView.setText("");
                            this.audit = null;
                            return;
                        } else {
                            Type type = new TypeToken<GroupRelationInfo>() {
                            }.getType();
                            // A parse failure also leaves the auditor null, and updateAuditView
                            // then clears the label.
                            try {
                                this.audit = GsonUtil.getGson().fromJson(json, type);
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.audit = null;
                            }
                            this.updateAuditView();
                            return;
                        }
                    }
                    // Proposer address from request code 3. If fromString returns null, the field
                    // becomes null but the label keeps its old text, because the update returns
                    // early.
                    case 3: {
                        this.proposerAddress = DeliveryOrder.DeliveryAddress.fromString(data.getStringExtra("text"));
                        this.updateProposerAddressView();
                        return;
                    }
                    // Receiver address from request code 4, handled the same way as the proposer
                    // address.
                    case 4: {
                        this.receiverAddress = DeliveryOrder.DeliveryAddress.fromString(data.getStringExtra("text"));
                        this.updateReceiverAddressView();
                        return;
                    }
                    // Proposer from request code 5. Empty JSON keeps the previous proposer.
                    case 5: {
                        String json = data.getStringExtra("text");
                        if (StringUtil.isEmpty(json))
                            return;
                        this.proposer = GroupRelationInfo.fromJson(json);
                        this.updateProposerView();
                        return;
                    }
                    // Receiver from request code 6. Empty JSON keeps the previous receiver.
                    case 6: {
                        String json = data.getStringExtra("text");
                        if (StringUtil.isEmpty(json))
                            return;
                        this.receiver = GroupRelationInfo.fromJson(json);
                        this.updateReceiverView();
                        return;
                    }
                    // The reason picker returns its list under "json_string", not under "text"
                    // like the other cases.
                    case 7: {
                        String json = data.getStringExtra("json_string");
                        if (StringUtil.isEmpty(json))
                            return;
                        this.reasons = Utility.parseArrayList(json, CategoryResp.Category.class);
                        this.updateReasonsView();
                        return;
                    }
                    // Request codes not started by onClick go to the parent.
                    default: {
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // requestCode is what onActivityResult switches on. Unmatched ids return
        // before anything is started.
        int requestCode = -1;
        Object addressJson = null;
        Intent intent;
        // The current reasons are passed in, and request code 7 brings the picked list back.
        if (id == R.id.publish_exchange_cause) {
            intent = SelectCategoryFragment.newIntent(getActivity(), "185", 1, getString(R.string.crm_cause), reasons);
            requestCode = 7;
        } else if (id == R.id.publish_exchange_client) {
            intent = NormalActivity.createSelectClientIntent(getActivity(), groupNumber, groupName);
            requestCode = 0;
        } else if (id == R.id.publish_exchange_product) {
            // The current products go out as JSON under "text", the same key case 1 reads back.
            intent = NormalActivity.createSelectProductIntent(getActivity(), groupName, groupNumber, 1, groupType, true);
            intent.putExtra("text", GsonUtil.getGson().toJson(products));
            requestCode = 1;
        } else if (id == R.id.publish_exchange_audit) {
            // The member picker gets the current auditor's user id as the selection, or null when
            // no auditor is set.
            ArrayList<String> selectedIds = null;
            if (audit != null) {
                selectedIds = new ArrayList();
                selectedIds.add(audit.getUserId());
            }
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, selectedIds);
            requestCode = 2;
        } else if (id == R.id.publish_exchange_proposer_info) {
            // The existing proposer address is sent as JSON only when one is set; an empty string
            // is not attached.
            intent = NormalActivity.createAddressInputIntent(getActivity(), groupName, groupNumber, groupId, groupName, 2, groupType, true);
            if (proposerAddress != null) {
                addressJson = GsonUtil.getGson().toJson(proposerAddress);
            }
            if (!StringUtil.isEmpty((String) addressJson)) {
                NormalActivity.putJsonExtra(intent, (String) addressJson);
            }
            // Only the proposer address form gets the na_zz extra naming
            // InputExchangeInfoFragment. The receiver address form below does not get it.
            intent.putExtra("na_zz", InputExchangeInfoFragment.class.getName());
            requestCode = 3;
        } else if (id == R.id.publish_exchange_receiver_info) {
            intent = NormalActivity.createAddressInputIntent(getActivity(), groupName, groupNumber, groupId, groupName, 2, groupType, true);
            if (receiverAddress != null) {
                addressJson = GsonUtil.getGson().toJson(receiverAddress);
            }
            if (!StringUtil.isEmpty((String) addressJson)) {
                NormalActivity.putJsonExtra(intent, (String) addressJson);
            }
            requestCode = 4;
        } else if (id == R.id.publish_exchange_proposer) {
            // The proposer and receiver pickers always get a list, possibly empty, plus select
            // type 1 and the same title.
            ArrayList<String> proposerIds = new ArrayList();
            if (proposer != null) {
                ((ArrayList) proposerIds).add(proposer.getUserId());
            }
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, (ArrayList) proposerIds);
            GroupMembers.putSelectType(intent, 1);
            GroupMembers.putTitle(intent, getActivity().getString(R.string.select_send_goods_user));
            requestCode = 5;
        } else if (id == R.id.publish_exchange_receiver) {
            ArrayList<String> receiverIds = new ArrayList();
            if (receiver != null) {
                ((ArrayList) receiverIds).add(receiver.getUserId());
            }
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, (ArrayList) receiverIds);
            GroupMembers.putSelectType(intent, 1);
            GroupMembers.putTitle(intent, getActivity().getString(R.string.select_send_goods_user));
            requestCode = 6;
        } else {
            super.onClick(view);
            return;
        }
        // Every branch that reaches here has set both intent and requestCode; unmatched ids
        // returned in the else branch.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_exchange_publish_title);
        // Each row is bound with this fragment as its click listener, so taps on these ids arrive
        // in onClick.
        clientView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_client, R.string.crm_contract_client, this, false);
        productView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_product, R.string.crm_contract_product_section, this, false);
        causeView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_cause, R.string.crm_cause, this, false);
        auditView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_audit, R.string.crm_audit, this, false);
        proposerView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_proposer, R.string.crm_exchange_proposer, this, false);
        proposerInfoView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_proposer_info, R.string.crm_exchange_proposer_info, this, false);
        receiverView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_receiver, R.string.crm_exchange_receiver, this, false);
        receiverInfoView = UIAction.bindRequiredValueItem(view, R.id.publish_exchange_receiver_info, R.string.crm_contract_receiver_info, this, false);
        // messageBar can be null. When it exists, voice input is reset and the file and image
        // pickers are shown.
        if (messageBar != null) {
            this.resetVoiceInput();
            messageBar.setFileVisibility(View.VISIBLE);
            messageBar.setPickImageVisibility(View.VISIBLE);
        }
    }

    /**
     * Level 2 sets the receiver and level 1 sets the auditor. Null and other levels are skipped.
     * When several entries share a level, the last one in the list wins.
     */
    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> infos) {
        super.onPersonsLoaded(infos);
        Iterator iterator = infos.iterator();
        while (true) {
            if (!iterator.hasNext())
                return;
            GroupRelationInfo info = (GroupRelationInfo) iterator.next();
            Integer level = info.level;
            if (level != null) {
                int i = level;
                switch (i) {
                    default:
                        break;
                    case 2: {
                        receiver = info;
                        updateReceiverView();
                    }
                    break;
                    case 1: {
                        audit = info;
                        updateAuditView();
                    }
                }
            }
        }
    }

    // Fills the form from an existing message
    @Override
    protected void restoreMessage(Message message) {
        // Nothing is restored when the message has no JSON body.
        String msgJson = message.getMsgJson();
        if (StringUtil.isNotEmpty(msgJson)) {
            ActivityData activityData = ActivityData.parse(msgJson);
            // The tags written by buildMessage map back to fields here. A "creator" entry maps to
            // no role and is skipped.
            List<PraiseInfo> infos = message.getToUsers();
            if (Utility.isNotEmpty(infos)) {
                for (PraiseInfo praiseInfo : infos) {
                    String type = praiseInfo.getType();
                    GroupRelationInfo info = GroupRelationInfo.fromRecord(praiseInfo);
                    int roleIndex = -1;
                    // type must not be null, because a switch on a null String throws
                    // NullPointerException. Unknown tags leave roleIndex at -1 and are ignored.
                    switch (type) {
                        case "to":
                            roleIndex = 0;
                            break;
                        case "from":
                            roleIndex = 1;
                            break;
                        case "redirect":
                            roleIndex = 2;
                            break;
                        case "executor":
                            roleIndex = 3;
                            break;
                        case "enroll":
                            roleIndex = 4;
                            break;
                    }
                    switch (roleIndex) {
                        default:
                            break;
                        case 0: {
                            audit = info;
                            updateAuditView();
                        }
                        break;
                        case 1: {
                            proposer = info;
                            updateProposerView();
                        }
                        break;
                        case 2: {
                            // For the two address roles, a fresh DeliveryAddress holds only the
                            // user. The address content is attached later from exchange.oldAddress
                            // and exchange.newAddress.
                            proposerAddress = new DeliveryOrder.DeliveryAddress();
                            proposerAddress.userInfo = info;
                        }
                        break;
                        case 3: {
                            receiver = info;
                            updateReceiverView();
                        }
                        break;
                        case 4: {
                            receiverAddress = new DeliveryOrder.DeliveryAddress();
                            receiverAddress.userInfo = info;
                        }
                        break;
                    }
                }
            }
            // Without exchange data the method returns here, so the client, products, reasons,
            // addresses and text content are all left unrestored.
            ClientChangeRequest exchange = activityData.exchange;
            if (exchange == null)
                return;
            // The client is rebuilt from only its id and name.
            client = new CrmClientInfoResp.ClientInfo();
            client.setClientId(exchange.clientId);
            client.setClientName(exchange.clientName);
            updateClientView();
            products = exchange.products;
            updateProductsView();
            // Each ReasonItem becomes a Category with the same id and name. This is the reverse of
            // the loop in buildMessage.
            List<ClientChangeRequest.ReasonItem> reasonItems = exchange.reasons;
            if (Utility.isNotEmpty(reasonItems)) {
                reasons = new ArrayList();
                Iterator reasonIterator = reasonItems.iterator();
                while (reasonIterator.hasNext()) {
                    ClientChangeRequest.ReasonItem reasonItem = (ClientChangeRequest.ReasonItem) reasonIterator.next();
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setId(reasonItem.id);
                    category.setName(reasonItem.name);
                    reasons.add(category);
                }
                updateReasonsView();
            }
            // newAddress becomes receiverAddress and keeps the user from the "enroll" entry. This
            // needs receiverAddress to have been created above, or userInfo cannot be read. The
            // address phone is then copied into that user's roleType.
            DeliveryOrder.DeliveryAddress deliveryAddress = exchange.newAddress;
            deliveryAddress.userInfo = this.receiverAddress.userInfo;
            this.receiverAddress = deliveryAddress;
            deliveryAddress = this.receiverAddress;
            String phone = deliveryAddress.getPhone();
            deliveryAddress.userInfo.setRoleType(phone);
            updateReceiverAddressView();
            // oldAddress becomes proposerAddress and keeps the user from the "redirect" entry.
            // This needs proposerAddress created above. Its phone is copied into roleType the same
            // way.
            deliveryAddress = exchange.oldAddress;
            deliveryAddress.userInfo = this.proposerAddress.userInfo;
            this.proposerAddress = deliveryAddress;
            deliveryAddress = this.proposerAddress;
            String phone2 = deliveryAddress.getPhone();
            deliveryAddress.userInfo.setRoleType(phone2);
            updateProposerAddressView();
            // The message text goes back into the editor last, with null shown as empty.
            textEditor.setText(StringUtil.nullToEmpty(activityData.getContent()));
        }
    }

    /**
     * Fields are checked in a fixed order. The first missing one shows its hint toast, and null is
     * returned so nothing is sent.
     */
    @Override
    protected Message buildMessage(boolean sync) {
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
            // The parent builds the base message, and this method then adds the recipients and the
            // exchange body.
            Message message = super.buildMessage(sync);
            ArrayList<PraiseInfo> infos = new ArrayList<>();
            // Each tag marks a role that restoreMessage maps back: "to" for the auditor,
            // "executor" for the receiver, "enroll" for the receiver address user, "from" for the
            // proposer and "redirect" for the proposer address user.
            PraiseInfo.addPraise(audit, "to", infos);
            PraiseInfo.addPraise(receiver, "executor", infos);
            PraiseInfo.addPraise(receiverAddress.userInfo, "enroll", infos);
            PraiseInfo.addPraise(proposer, "from", infos);
            PraiseInfo.addPraise(proposerAddress.userInfo, "redirect", infos);
            // The sender is added as a "creator" entry built from the current UserInfo.
            // restoreMessage ignores this entry.
            UserInfo userInfo = UserInfo.getInstance();
            PraiseInfo praiseInfo = new PraiseInfo();
            praiseInfo.setName(userInfo.getRoleName());
            praiseInfo.setUserId(Long.valueOf(userInfo.getUserId()));
            praiseInfo.setUserType(userInfo.getSchool());
            praiseInfo.setAvatar(userInfo.getDepartmentName());
            praiseInfo.setType("creator");
            infos.add(praiseInfo);
            message.setToUsers(infos);
            // The proposer address is stored as oldAddress and the receiver address as newAddress,
            // the pairing restoreMessage reads back.
            ClientChangeRequest clientChangeRequest = new ClientChangeRequest();
            clientChangeRequest.clientId = client.getId();
            clientChangeRequest.clientName = client.getName();
            clientChangeRequest.products = products;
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
            // The exchange and editor text are stored together as the message JSON, and the type
            // matches getMessageType.
            ActivityData activityData = new ActivityData();
            activityData.exchange = clientChangeRequest;
            activityData.setContent(textEditor.getText().toString());
            message.setMsgJson(activityData.toJson());
            message.setType("1236");
            return message;
        }
    }

}
