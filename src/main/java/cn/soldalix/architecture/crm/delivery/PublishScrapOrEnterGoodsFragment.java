/*
 * Composes and publishes either a goods-entry record or a scrap record as a group message, chosen
 * by whether messageType is "1225". Once the activity exists, it makes the current user the
 * default receiver, then walks from the group to its parent and on to a child of type "5", whose
 * number becomes goodsId, and requests that group's CRM products. The response fills products,
 * filtered to type "2", and draws one row per product; each row's quantity field writes into that
 * product object. The receiver comes from a member picker and the date from a DateHourPicker, and
 * buildMessage turns products with positive quantities into ProductOperation JSON.
 */
package cn.soldalix.architecture.crm.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ProductOperation;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布到货单/报损单
 */

@FragmentName("PublishScrapOrEnterGoodsFragment")
public class PublishScrapOrEnterGoodsFragment extends BaseContentFragment implements PickerBase.PickerEventListener {
    /**
     * The chosen recipient; it is set by onActivityCreated, onPersonsLoaded or the picker result,
     * and buildMessage refuses to publish while it is null.
     */
    private GroupRelationInfo receiver;
    private String receiverName;
    private TextView receiverView;
    /**
     * Set only by onConfirm; buildMessage returns null until a date has been confirmed.
     */
    private Date selectedDate;
    private TextView dateView;
    private boolean isScrap;
    private String groupNumber11;
    /**
     * Number of the type "5" group found in onActivityCreated; it stays null when any lookup in
     * that chain fails.
     */
    private String goodsId;
    private ViewGroup productList;
    private View dividerView;
    private DateHourPicker datePicker;
    /**
     * Shared by the row watchers, which write useNum into these same objects, and by buildMessage,
     * which reads useNum back; showKeyboard replaces the list with its filtered subset.
     */
    private List<ContractDetail.ContractProduct> products;


    /**
     * Packs the five values as extras under fixed keys; onCreate later reads the group_number key
     * back from the fragment arguments into groupNumber11.
     */
    public static Intent createIntent(Context context, String groupNumber, String schoolId, String schoolName, String classId, String className) {
        Intent intent = NormalActivity.newIntent(context, PublishScrapOrEnterGoodsFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", schoolId);
        intent.putExtra("group_name", schoolName);
        intent.putExtra("group_type", classId);
        intent.putExtra("message_type", className);
        return intent;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_scrap_or_enter_goods;
    }

    /**
     * Once onActivityCreated finds a member row for the current user, receiverName and receiver
     * are already set, so this is true even before the user edits anything.
     */
    @Override
    protected boolean hasContent() {
        // 是否有有效数据
        return StringUtils.isNotEmpty(receiverName) || receiver != null || selectedDate != null;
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
    protected int getEmptyContentErrorRes() {
        return R.string.publish_project_text_empty;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_project_text_hint;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }


    /**
     * Every person with level 1 overwrites receiver, so the last such entry in the list wins and
     * replaces any receiver chosen earlier.
     */
    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> persons) {
        super.onPersonsLoaded(persons);
        for (GroupRelationInfo info : persons) {
            Integer level = info.level;
            if (level != null && level == 1) {
                receiver = info;
                receiverView.setText(StringUtils.emptyIfNull(receiver.getName()));
            }
        }
    }

    @Override
    protected Message buildMessage(boolean checkChapter) {
        // With no product list there is nothing to publish, so the product request is sent again
        // and null is returned; the user has to send again after the response arrives.
        if (Utility.isEmpty(products)) {
            loadData();
            showProgress(getString(R.string.loading_data), false);
            (new CrmManager(getActivity().getApplicationContext())).getCRMProducts(goodsId, getCurrentUserId(), new WeakRefResponseListener(this));
            return null;
        }
        // The checks run in order (products, receiver, date) so that only the first missing field
        // is reported in a toast.
        if (receiver == null) {
            showShortToast(getStringWithArg(R.string.hint_input_what, isScrap ? R.string.publish_approval_person : R.string.receive_user));
            return null;
        }
        if (selectedDate == null) {
            showShortToast(getStringWithArg(R.string.hint_input_what, isScrap ? R.string.scarp_goods_date : R.string.enter_goods_date));
            return null;
        }

        // The base message is built only after the local checks pass, so a failed check never
        // reaches the base validation.
        Message message = super.buildMessage(true);
        if (message == null) {
            return null;
        }
        message.setType(messageType);
        message.setCategory("3");

        ProductOperation operation = new ProductOperation();

        ProductOperation.OperationDetail productReservation = new ProductOperation.OperationDetail();

        List<ContractDetail.ContractProduct> temp = new ArrayList<>();
        // Only products with a positive useNum are sent, e.g. quantities 2, empty and 0 send just
        // the first product; productId and productName are copied onto the same shared objects.
        for (ContractDetail.ContractProduct product : products) {
            if (product.getUseNum() != null && product.getUseNum() > 0) {
                product.setProductId(product.getId());
                product.setProductName(product.getName());
                temp.add(product);
            }
        }
        // Products exist, but every quantity is empty, zero or not an integer, so nothing would be
        // recorded.
        if (Utility.isEmpty(temp)) {
            showShortToast(isScrap ? R.string.scarp_product_hint : R.string.enter_product_hint);
            return null;
        }
        productReservation.setProducts(temp);

        // The date is normalized and then formatted as GMT date-time for the payload, unlike the
        // local date text shown in dateView.
        String date = TimeFormatUtil.formatGmtDateTime(getActivity(), TimeFormatUtil.normalizeDate(selectedDate));
        if (isScrap) {
            productReservation.setScrapDate(date);
            operation.setProductScrap(productReservation);
        } else {
            productReservation.setEnterDate(date);
            operation.setProductEnter(productReservation);
        }
        message.setMsgJson(operation.toJson());
        // The message has exactly one "to" recipient, built from receiver's name, id, type and
        // avatar.
        List<PraiseInfo> toUser = new ArrayList<>();
        PraiseInfo praiseInfo = new PraiseInfo();
        praiseInfo.setType("to");
        praiseInfo.setName(receiver.getName());
        praiseInfo.setUserId(receiver.getUserIdLong());
        praiseInfo.setUserType(receiver.getUserType());
        praiseInfo.setAvatar(receiver.getAvatar());
        toUser.add(praiseInfo);
        message.setToUsers(toUser);
        return message;
    }

    /**
     * Opens the member picker with the current receiver's user id preselected; the result returns
     * under request code 0x02 and is handled in onActivityResult.
     */
    protected void clearGridDeleteMode() {
        ArrayList<String> list = new ArrayList<>();
        if (receiver != null) {
            list.add(String.valueOf(receiver.getUserId()));
        }
        Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(),
                getGroupNumber(), getGroupName(), false, null, list);
        GroupMembers.putSelectType(intent, 0);
        GroupMembers.putTitle(intent, getString(isScrap ? R.string.select_reserve_person : R.string.select_receive_user));
        startActivityForResult(intent, 0x02);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onViewCreated has already bound receiverView, so it can be written here; the current
        // user is the default receiver when a member row exists.
        String userId = getCurrentUserId();
        ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), getGroupNumber(), userId, userId);
        if (member != null) {
            receiverName = member.getName();
            receiverView.setText(receiverName);
            receiver = new GroupRelationInfo();
            receiver.setName(receiverName);
            receiver.setUserId(userId);
            receiver.setUserType(member.getUserType());
            receiver.setAvatar(member.getAvatar());
        }

        // Each lookup miss returns early, leaving goodsId null and skipping both the product
        // request and resetVoiceInput.
        ContentQueries.GroupInfo2 gInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber11, userId);
        if (gInfo == null) {
            return;
        }
        String pId = gInfo.getPId();
        if (StringUtils.isEmpty(pId)) {
            return;
        }

        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByParentAndType(getActivity(), ClassTreeContract.GUris.gUri, pId, userId, "5");
        if (groupInfo2 == null) {
            return;
        }
        goodsId = groupInfo2.getNumber();
        loadData();
        showProgress(getString(R.string.loading_data), false);
        (new CrmManager(getActivity().getApplicationContext())).getCRMProducts(goodsId, getCurrentUserId(), new WeakRefResponseListener(this));
        resetVoiceInput();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive after the fragment is detached, when views and resources are no
        // longer usable.
        if (!isAdded()) {
            return;
        }

        // Cancelled or empty results fall through to the base class so its own request codes still
        // work.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0x02:
                String value = data.getStringExtra("text");
                // An empty result leaves the current receiver unchanged; a result that does not
                // parse clears both receiver and its label.
                if (StringUtils.isEmpty(value)) {
                    return;
                }
                receiver = GroupRelationInfo.fromJson(value);
                if (receiver == null) {
                    receiverView.setText("");
                } else {
                    receiverView.setText(StringUtils.emptyIfNull(receiver.getName()));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel() {

        if (datePicker != null) {
            datePicker.hide();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Any click first hides an open date picker; a click on the date item then shows it again.
        if (datePicker != null && datePicker.getVisibility() == View.VISIBLE) {
            datePicker.hide();
        }
        if (id == R.id.item_select_user) {
            clearGridDeleteMode();
        } else if (id == R.id.item_select_date) {
            if (datePicker != null) {
                datePicker.show();
            }
        } else if (id == R.id.content) {
            // 点击内容区域不做处理
        } else {
            super.onClick(v);
        }
    }

    /**
     * typeFilter.equals(product.type) keeps products with a null type out without a null check;
     * products without a name are dropped too.
     */
    private List<ContractDetail.ContractProduct> filterValidProducts(List<ContractDetail.ContractProduct> products, String typeFilter) {
        List<ContractDetail.ContractProduct> validProducts = new ArrayList<>();
        for (ContractDetail.ContractProduct product : products) {
            // 筛选type匹配且name不为空的产品
            if (typeFilter.equals(product.type) && StringUtils.isNotEmpty(product.name)) {
                validProducts.add(product);
            }
        }
        return validProducts;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber11 = getArguments().getString("group_number");
        // isScrap stays false for any other messageType, and every label, hint and payload field
        // then uses the goods-entry variant.
        if ("1225".equals(messageType)) {
            isScrap = true;
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The publish views (message bar, keyboard layout) are set up by super.onViewCreated.
        if (this.messageBar != null) {
            this.messageBar.setFileVisibility(View.VISIBLE);
        }
        UIAction.setTitleRes(this, isScrap ? R.string.scarp_goods_title : R.string.enter_goods_title);

        // Both items are marked required; their labels switch between scrap and goods-entry
        // wording.
        receiverView = UIAction.bindRequiredValueItem(view, R.id.item_select_user, isScrap ? R.string.publish_approval_person : R.string.receive_user, this, false);
        dateView = UIAction.bindRequiredValueItem(view, R.id.item_select_date, isScrap ? R.string.scarp_goods_date : R.string.enter_goods_date, this, false);

        productList=(ViewGroup) view.findViewById(R.id.product_list);
        dividerView = view.findViewById(R.id.view_divider);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);

        // The picker opens on today's date with the hour column disabled, so only a day is chosen.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
        datePicker.setHourEnabled(false);
    }

    /**
     * Rebuilds the product rows; clearing first keeps a repeated response from adding the rows
     * twice.
     */
    private void showKeyboard() {

        if (this.productList == null) return;
        this.productList.removeAllViews(); // 先清空
        if (Utility.isEmpty(this.products)) { // 空检查
            dividerView.setVisibility(View.GONE);
            productList.setVisibility(View.GONE);
            return;
        }

        // Reassigning products means buildMessage sees only type "2" products that have names, not
        // the full response.
        this.products = filterValidProducts(this.products, "2");
        if (Utility.isEmpty(this.products)) { // 空检查
            return;
        }
        dividerView.setVisibility(View.VISIBLE);
        productList.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ContractDetail.ContractProduct product : this.products) {
            // Each row binds a watcher to its own product, so typing a quantity updates that
            // element of products directly.
            View productItemView = inflater.inflate(R.layout.product_edit_item, this.productList, false);
            // 设置产品名称
            TextView nameTextView = (TextView) productItemView.findViewById(R.id.product_name);
            nameTextView.setText(StringUtils.emptyIfNull(product.getName()));
            // 设置数量编辑框
            EditText numberEditText = (EditText) productItemView.findViewById(R.id.number);
            bindQuantityWatcher(numberEditText, product); // 绑定事件监听器
            // 设置单位
            TextView unitTextView = (TextView) productItemView.findViewById(R.id.unit);
            unitTextView.setText(StringUtils.emptyIfNull(product.getUnit()));
            // 将产品项添加到列表中
            this.productList.addView(productItemView);
        }

        // The scroll runs after a 400 ms delay, giving the newly added rows time to lay out before
        // the view scrolls to the top.
        scrollView.postDelayed(new Runnable() { // 滚动到顶部
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 400L);
    }

    // 数量输入框的监听器
    public void bindQuantityWatcher(EditText numberEditText, ContractDetail.ContractProduct product) {
        numberEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips one leading zero unless a decimal point follows, e.g. "05" becomes "5";
                // the setText call fires this watcher again for the new text.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1 && !s.toString().substring(1, 2).equals(".")) {
                    String temp = s.toString().substring(1);
                    numberEditText.setText(temp);
                    numberEditText.setSelection(numberEditText.getText().length());
                }
                // The text is read again after any strip, so "05" stores 5; "0.5" and empty input
                // store null, which buildMessage skips.
                String input = numberEditText.getText().toString();
                if(StringUtils.isNotEmpty(input)) {
                    try {
                        product.setUseNum(Integer.valueOf(input));
                    } catch (NumberFormatException e) {
                        product.setUseNum(null);
                    }
                } else {
                    // 清空输入时不再保留之前的数量
                    product.setUseNum(null);
                }
            }
        });
    }


    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The picker and the soft keyboard would overlap, so the picker closes when the keyboard
        // appears.
        if  (datePicker != null) {
            datePicker.dismiss();
        }

    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Only request id 0x0F1A is handled here; responses to any other request go to the base
        // class.
        if (response.getRequestInfo().getRequestId() != 0x0F1A) {
            super.onRequestResponse(response);
            return;
        }
        dismissProgress();
        ContractDetail data = (ContractDetail) response.getData();
        // A missing body or a code other than 1 shows the server message and keeps the old product
        // list.
        if (data == null || data.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        products = data.getProductManages();
        showKeyboard();
    }


    @Override
    public void onConfirm() {
        // A null date leaves the picker open and selectedDate unchanged.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        selectedDate = date;
        dateView.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
        datePicker.hide();
    }
}
