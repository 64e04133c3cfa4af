/*
 * Purchase-order form on top of BaseContentFragment. The user chooses a purchaser (defaulting to
 * the current user), an approver (pre-filled from a group member with level 1), a date and a
 * product. Choosing a product fetches its components from the server and shows them as rows; each
 * row opens ComponentEditFragment to edit count and price. buildMessage checks the fields and
 * packs recipients and a PurchaseInfo into the message JSON. restoreMessage unpacks a saved
 * message and sets needsComponentMerge so the next component reply picks up the saved quantities.
 * Each picker returns through onActivityResult, matched by request codes 1 to 4.
 */
package cn.soldalix.architecture.crm.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PurchaseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 采购单
 */
@FragmentName("PublishPurchaseFragment")
public class PublishPurchaseFragment extends BaseContentFragment
        implements PickerBase.PickerListener {

    /**
     * Set by restoreMessage so the next component reply copies saved count, price and amount onto
     * the server's list. Cleared after one use.
     */
    public boolean needsComponentMerge;
    /**
     * Holds one row per entry in components. Each row's tag is its list index.
     */
    private LinearLayout componentsLayout;
    /**
     * Index of the component row opened for editing. updateComponent writes the edited result back
     * into this slot.
     */
    private int editingIndex;

    private TextView personView;
    private TextView approvalView;
    private DatePicker datePicker;
    private TextView dateView;
    private TextView productView;


    /**
     * Purchaser, tagged "from" in the message recipients.
     */
    private PraiseInfo fromMember;
    /**
     * Approver, tagged "to" in the message recipients.
     */
    private PraiseInfo toMember;
    // 采购日期
    private Date purchaseDate;
    /**
     * Components of the current product. Set to null when a new product is picked, and filled
     * again by the server reply or by restoreMessage.
     */
    private List<ContractDetail.ContractProduct> components;
    private ContractDetail.ContractProduct product;

    public static Intent createIntent(Context context, String groupNumber, String groupId,
                                      String groupName, String type) {
        return createIntent(context, groupNumber, groupId, groupName, type, null);
    }

    public static Intent createIntent(Context context, String groupNumber, String groupId,
                                      String groupName, String type, String id) {
        Intent intent = NormalActivity.newIntent(context, PublishPurchaseFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", type);
        // The message id is added only when it is non-empty.
        if (StringUtil.isNotEmpty(id)) {
            intent.putExtra("message_id", id);
        }
        return intent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.crm_publush_purchase_title);
        // 选择采购人
        personView = UIAction.bindRequiredValueItem(view, R.id.publish_purchase_person_select, R.string.crm_purchase_person, this, false);
        // 选择采购日期
        dateView = UIAction.bindRequiredValueItem(view, R.id.publish_purchase_date, R.string.crm_purchase_date, this, false);

        // 选择审批人
        approvalView = UIAction.bindRequiredValueItem(view, R.id.publish_purchase_audit_person, R.string.publish_approval_person, this, false);

        // 选择商品
        productView = UIAction.bindRequiredValueItem(view, R.id.publsih_pruchase_product, R.string.crm_contract_product_section, this, false);

        // 默认采购人
        if (fromMember == null) {
            // The default purchaser maps the current user's fields as buildMessage does for the
            // creator: role name as name, school as user type and department name as avatar.
            UserInfo userInfo = UserInfo.getInstance();
            fromMember = new PraiseInfo();
            fromMember.setName(userInfo.getRoleName());
            fromMember.setUserId(userInfo.getUserId());
            fromMember.setUserType(userInfo.getSchool());
            fromMember.setAvatar(userInfo.getDepartmentName());
            fromMember.setType("from");
            showFromMember();
        }

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // The picker starts hidden with today's date and allows future dates. The date row's click
        // shows it.
        datePicker.hide();
        datePicker.setSelectFutureEnabled(true);
        datePicker.setPickerEventListener(this);
        datePicker.setDate(new Date());

        componentsLayout = (LinearLayout) view.findViewById(R.id.publsih_pruchase_product_components);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_purchase;
    }

    protected void setupExtraViews(View view) {

    }

    @Override
    protected String getMessageType() {
        return "1238";
    }

    @Override
    public void onKeyboardShown(int titleId) {
        super.onKeyboardShown(titleId);
        // Hides the date picker whenever the keyboard appears.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onConfirm() {
        Date d = datePicker.getDate();
        if (datePicker != null) {
            datePicker.hide();
        }
        // A null date leaves the earlier date and its text unchanged.
        if (d == null) {
            return;
        }
        // The stored date is cut to the start of the day, while the label shows the picked day.
        purchaseDate = TimeFormatUtil.getStartOfDay(d);
        dateView.setText(TimeFormatUtil.formatDate(getActivity(), d));
    }

    private void showToMember() {
        if (toMember != null) {
            approvalView.setText(toMember.getName());
        }
    }

    private void showFromMember() {
        if (fromMember != null) {
            personView.setText(fromMember.getName());
        }
    }

    private void showProduct() {
        if (product != null) {
            productView.setText(product.getName());
            // Every product shown also reloads its components, so a product change always
            // refreshes the rows.
            loadComponents();
        }
    }

    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> relationInfoList) {
        super.onPersonsLoaded(relationInfoList);
        // Any member with level 1 becomes the approver. If several have it, the last one in the
        // list wins.
        for (GroupRelationInfo info : relationInfoList) {
            Integer role = info.level;
            if (role != null) {
                if (1 == role) {
                    toMember = PraiseInfo.fromRelation(info, "to");
                    showToMember();
                }
            }
        }
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected Message buildMessage(boolean send) {
        // Fields are checked in order: approver, purchaser, date, product, then components. The
        // first missing one shows its hint and returns null, so no message is built.
        if (toMember == null) {
            showShortToast(R.string.crm_exchange_hint_selcet_audit);
            return null;
        }

        if (fromMember == null) {
            showShortToast(R.string.crm_hint_select_purchase);
            return null;
        }
        if (purchaseDate == null) {
            showShortToast(R.string.crm_hint_select_purchase_date);
            return null;
        }
        if (product == null) {
            showShortToast(R.string.crm_hint_select_purchase_product);
            return null;
        }
        if (Utility.isEmpty(components)) {
            showShortToast(R.string.crm_hint_select_components);
            return null;
        }
        final Activity activity = getActivity();
        Message msg = super.buildMessage(send);
        msg.setMessageType("1238");

        // Recipients are tagged "to", "from" and "creator". restoreMessage restores only "to" and
        // "from"; the creator is rebuilt from the current user on every send.
        ArrayList<PraiseInfo> arrayList = new ArrayList<>(3);
        // Order in the list is approver, purchaser, then creator.
        arrayList.add(toMember);
        arrayList.add(fromMember);
        UserInfo userInfo = UserInfo.getInstance();
        PraiseInfo creator = new PraiseInfo();
        creator.setName(userInfo.getRoleName());
        creator.setUserId(userInfo.getUserId());
        creator.setUserType(userInfo.getSchool());
        creator.setAvatar(userInfo.getDepartmentName());
        creator.setType("creator");
        arrayList.add(creator);
        msg.setToUsers(arrayList);

        PurchaseInfo purchaseInfo = new PurchaseInfo();
        purchaseInfo.products = new ArrayList<>(1);
        // The product's id and name are copied into the fields the payload uses for products.
        product.setProductId(product.getId());
        product.setProductName(product.getName());
        purchaseInfo.products.add(product);
        purchaseInfo.components = new ArrayList<>(components.size());
        for (ContractDetail.ContractProduct p : components) {
            // Components with a null or non-positive amount are left out. For example, amounts 0
            // and 12.5 send only the second.
            if (p.getAmount() == null || p.getAmount() <= 0) {
                continue;
            }
            p.componentName = p.getName();
            p.componentId = p.getId();
            purchaseInfo.components.add(p);
        }
        // If every component was filtered out, the same hint as for an empty list is shown and
        // nothing is sent.
        if (Utility.isEmpty(purchaseInfo.components)) {
            showShortToast(R.string.crm_hint_select_components);
            return null;
        }
        msg.setBodyType("3");

        // Stored as GMT text; restoreMessage parses it back with parseGmtTime.
        purchaseInfo.purchaseDate = TimeFormatUtil.formatGmtDateTime(activity, purchaseDate);
        ActivityData activityData = new ActivityData();
        // The text body is copied into the JSON so restoreMessage can put it back into the editor.
        activityData.setContent(msg.getContent());
        activityData.purchase = purchaseInfo;
        msg.setMsgJson(GsonUtil.getGson().toJson(activityData));
        return msg;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    protected boolean isMediaEnabled() {
        return false;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 3871) {
            dismissProgress();
            ContractDetail resp = (ContractDetail) response.getData();
            // A missing reply or a code other than 1 returns silently, with the progress already
            // dismissed.
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            List<ContractDetail.ContractProduct> componentWrappers = resp.components;
            if (Utility.isEmpty(componentWrappers)) {
                showShortToast(R.string.crm_hint_components_empty);
                return;
            }
            // Runs once after a restore. For each server component it scans the saved components
            // for the same componentId. A match copies count, price and amount, and the saved
            // entry is removed so it cannot match again.
            if (needsComponentMerge) {
                needsComponentMerge = false;
                if (Utility.isNotEmpty(components)) {
                    for (ContractDetail.ContractProduct p : componentWrappers) {
                        Iterator<ContractDetail.ContractProduct> original = components.iterator();
                        while (original.hasNext()) {
                            ContractDetail.ContractProduct
                                    productComponent = original.next();
                            if (productComponent.componentId.equals(p.getId())) {
                                p.setNum(productComponent.getNum());
                                p.setPrice(productComponent.getPrice());
                                p.setAmount(productComponent.getAmount());
                                original.remove();
                                break;
                            } else {
                                p.setNum(0);
                                p.setAmount(0.0d);
                            }
                        }
                    }
                }
            }
            // The server list becomes the working list, and the rows are rebuilt from it.
            components = componentWrappers;
            showComponents();
        } else {
            super.handleResponse(response);
        }
    }

    public void loadComponents() {
        if (product == null) {
            return;
        }
        // Old rows are cleared before the request, so a failed or empty reply leaves the list
        // blank.
        componentsLayout.removeAllViews();
        // The group's parent id is looked up by group number. If the group is not found, null is
        // passed on as is.
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                groupNumber, getCurrentUserId());
        String groupParent = info != null ? info.getPId() : null;
        ensureHandler();

        showLoadingWithId(R.string.loading_data, true);
        // This fragment receives the reply, which handleResponse picks out by request id.
        new CrmManager(getActivity()).getProductComponents(groupParent, String.valueOf(product.getId()), this);
    }

    @Override
    protected void restoreMessage(Message msg) {
        super.restoreMessage(msg);
        List<PraiseInfo> infos = msg.getToUsers();
        // Only "to" and "from" recipients are restored. The "creator" entry falls to the default
        // branch, since buildMessage rebuilds it.
        for (PraiseInfo info : infos) {
            String type = info.getType();
            switch (type) {
                case "to":
                    toMember = info;
                    showToMember();
                    break;
                case "from":
                    fromMember = info;
                    showFromMember();
                    break;
                default:
                    break;
            }
        }
        String msgJson = msg.getMsgJson();
        if (StringUtil.isEmpty(msgJson)) {
            return;
        }
        ActivityData data = GsonUtil.getGson().fromJson(msgJson, ActivityData.class);

        PurchaseInfo purchaseInfo = data.purchase;
        if (purchaseInfo != null) {
            // A null stored date is parsed as an empty string.
            purchaseDate = TimeFormatUtil.parseGmtTime((Context) null, StringUtil.emptyIfNull(purchaseInfo.purchaseDate));
            datePicker.setDate(purchaseDate);
            dateView.setText(TimeFormatUtil.formatDate(getActivity(), purchaseDate));
            // Only the first saved product is used. The merge flag is set before showProduct
            // starts the component request, so that reply takes the saved values.
            if (purchaseInfo != null && Utility.isNotEmpty(purchaseInfo.products)) {
                product = purchaseInfo.products.get(0);
                needsComponentMerge = true;
                showProduct();
            }
            // These saved components are what the merge in handleResponse reads.
            components = purchaseInfo.components;
            String content = data.getContent();
            if (StringUtil.isNotEmpty(content)) {
                textEditor.setText(content);
            }
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int requestCode = 0;
        int id = v.getId();
        // Request codes: 1 purchaser, 2 approver, 3 product and 4 component edit. onActivityResult
        // switches on the same numbers.
        if (id == R.id.publish_purchase_person_select) {
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, null);
            GroupMembers.putSelectType(intent, 1);
            GroupMembers.putTitle(intent, getActivity().getString(R.string.select_send_goods_user));
            requestCode = 1;
        } else if (id == R.id.publish_purchase_date) {
            if (datePicker != null) {
                datePicker.show();
            }
            return;
        } else if (id == R.id.publish_purchase_audit_person) {
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, null);
            GroupMembers.putSelectType(intent, 1);
            GroupMembers.putTitle(intent, getActivity().getString(R.string.select_send_goods_user));
            requestCode = 2;
        } else if (id == R.id.publsih_pruchase_product) {
            intent = NormalActivity.newProductsIntent(getActivity(), groupName, groupNumber, 1, groupType, true);
            intent.putExtra("is_select_type", true);
            requestCode = 3;
        } else if (id == R.id.item) {
            // The row's tag is the index that bindComponentView set. It is kept so the edit result
            // goes back to the same slot.
            editingIndex = (int) v.getTag();
            ContractDetail.ContractProduct productComponent = components.get(editingIndex);
            // The component goes out as JSON, and ComponentEditFragment returns the edited copy
            // under "json".
            String productJson = GsonUtil.getGson().toJson(productComponent);
            intent = ComponentEditFragment.createIntent(getActivity(), productJson);
            requestCode = 4;
        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
                // The member pickers return the chosen member as JSON under "text". An empty value
                // leaves the current choice.
                String memberJson = data.getStringExtra("text");
                if (StringUtil.isEmpty(memberJson)) {
                    return;
                }
                GroupRelationInfo member = GroupRelationInfo.fromJson(memberJson);
                fromMember = PraiseInfo.fromRelation(member, "from");
                showFromMember();
                break;

            case 2:
                String audit_memberJson = data.getStringExtra("text");
                if (StringUtil.isEmpty(audit_memberJson)) {
                    return;
                }
                GroupRelationInfo audit_member = GroupRelationInfo.fromJson(audit_memberJson);
                toMember = PraiseInfo.fromRelation(audit_member, "to");
                showToMember();
                break;

            case 3:
                String productJson = data.getStringExtra("text");
                if (StringUtil.isEmpty(productJson)) {
                    return;
                }
                product = GsonUtil.getGson().fromJson(productJson, ContractDetail.ContractProduct.class);
                // A new product discards the old components. showProduct then fetches the new
                // ones, and no merge happens because the flag stays false.
                components = null;
                showProduct();
                break;
            case 4:
                String componentJson = data.getStringExtra("json");
                if (StringUtil.isEmpty(componentJson)) {
                    return;
                }
                ContractDetail.ContractProduct componentProduct =
                        GsonUtil.getGson().fromJson(componentJson, ContractDetail.ContractProduct.class);
                // Only code 4 reads the "json" extra; codes 1 to 3 read "text".
                updateComponent(componentProduct);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void updateComponent(ContractDetail.ContractProduct productComponent) {
        // The row at editingIndex is rebound in place and its list entry replaced, only when such
        // a row exists.
        if (componentsLayout.getChildCount() > editingIndex) {
            bindComponentView(productComponent, componentsLayout.getChildAt(editingIndex), editingIndex, true);
            components.set(editingIndex, productComponent);
        }
    }

    private void bindComponentView(ContractDetail.ContractProduct productComponent, View contain,
                                   int index, boolean updating) {
        TextView key_tv = (TextView) contain.findViewById(R.id.key);
        TextView value_tv = (TextView) contain.findViewById(R.id.value);
        key_tv.setText(productComponent.getName());
        // Null values show as zero. For example, count 2 with a null price and amount shows "2",
        // "0.0" and "0.0".
        int count = productComponent.getNum() == null ? 0 : productComponent.getNum();
        double price = productComponent.getPrice() == null ? 0.00 : productComponent.getPrice();
        double amount = productComponent.getAmount() == null ? 0.00 : productComponent.getAmount();

        value_tv.setText(getString(R.string.purchase_components_info, String.valueOf(count),
                String.valueOf(price), String.valueOf(amount)));

        contain.setTag(index);
        // When updating, the existing row is only rebound; it is not re-added and its click
        // listener is not set again.
        if (!updating) {
            contain.setOnClickListener(this);
            componentsLayout.addView(contain);
        }
    }

    private void showComponents() {
        // An empty list leaves the layout as it is. loadComponents has already cleared it before
        // the request.
        if (Utility.isNotEmpty(components)) {
            componentsLayout.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < components.size(); ++i) {
                ContractDetail.ContractProduct productComponent = components.get(i);
                // Inflated without attaching; bindComponentView adds it to the layout and sets its
                // index tag.
                View contain = layoutInflater.inflate(R.layout.pref_item_a, componentsLayout, false);

                bindComponentView(productComponent, contain, i, false);
            }
        }
    }
}
