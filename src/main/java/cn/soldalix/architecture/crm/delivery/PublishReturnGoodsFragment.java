/*
 * Builds a return-goods record: the return user defaults to the current group member, and the
 * products that user still has on loan are fetched and shown as editable quantity rows. The user
 * can change the return and receive users through the member picker (request codes 2 and 4) and
 * pick a day from the date picker. Each quantity edit writes a use count into the shared
 * returnProducts list. buildMessage later validates the form, keeps only products with a nonzero
 * count, and packs them with the two users and the date into the message extension and praise
 * entries.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ProductOperation;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * [还货单]
 */
@FragmentName("PublishReturnGoodsFragment")
public class PublishReturnGoodsFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Holds the return user's display name, not an id: both places that set it copy getName(). Its
     * emptiness gates buildMessage, and it is passed to the product list screen.
     */
    private String returnUserId;

    private String groupNumber10;

    /**
     * Set from the current member in onActivityCreated or from the picker result with code 2; its
     * user id is preselected when the picker opens.
     */
    private GroupRelationInfo returnUser;
    /**
     * Set by onPersonsLoaded from a level-1 person or by the picker result with code 4;
     * buildMessage refuses to publish while it is null.
     */
    private GroupRelationInfo receiveUser;

    private TextView returnUserView;
    private TextView receiveUserView;
    private TextView returnDateView;

    private DateHourPicker datePicker;
    /**
     * Stays null until the user confirms a day in onConfirm, so an untouched form fails validation
     * on the date.
     */
    private Date returnDate;

    private ViewGroup productContainer;
    private View borrowedItemView;
    private View borrowedArrowView;
    private TextView borrowedValueView;

    /**
     * 产品列表
     */
    private List<ContractDetail.ContractProduct> returnProducts;


    /**
     * Opens this fragment inside NormalActivity and passes the group identifiers and message type
     * as string extras.
     */
    public static Intent buildIntent(Context context, String groupNumber,
                                     String groupId,String gruopName, String groupType, String messageType) {
        Intent intent = NormalActivity.createIntent(context, PublishReturnGoodsFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id",groupId);
        intent.putExtra("group_name",gruopName);
        intent.putExtra("group_type",groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean hasContent() {
        // Once the current member is found, returnUser is already set, so this reports content
        // before the user edits anything.
        return StringUtils.isNotEmpty(returnUserId) || returnUser != null|| returnDate != null;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_project_text_hint;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return false;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_project_text_empty;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_return_goods;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetVoiceInput();
        if(messageBar != null)
        messageBar.setFileVisibility(View.VISIBLE);

        UIAction.setTitleRes(this, R.string.return_goods_title);
        // Each required item registers this fragment as its click listener, so taps reach onClick
        // and are routed by view id.
        returnUserView = UIAction.bindRequiredValueItem(view, R.id.item_return_user, R.string.return_user, this, false);
        receiveUserView = UIAction.bindRequiredValueItem(view, R.id.item_receive_user, R.string.receive_user,this,false);
        returnDateView = UIAction.bindRequiredValueItem(view, R.id.item_return_date, R.string.return_date, this, false);

        productContainer = (ViewGroup) view.findViewById(R.id.product_list);



        borrowedItemView = view.findViewById(R.id.item_has_borrowed);
        UIAction.setKeyTextRes(borrowedItemView, R.string.lends_goods_the_debit);
        borrowedValueView = (TextView) borrowedItemView.findViewById(R.id.value);
        borrowedArrowView = borrowedItemView.findViewById(R.id.arrow);
        // The arrow stays hidden until a loan-list response with at least one product makes the
        // row clickable.
        borrowedArrowView.setVisibility(View.GONE);
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // The picker opens on today with hours disabled, so only a day is chosen. Showing today
        // does not set returnDate.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
        datePicker.setHourEnabled(false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The current user is looked up among the group's members. If the lookup fails, the
        // return-user fields stay empty, but userId is still used for the loan request below.
        String userId = getCurrentUserId();
        ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), getGroupNumber(),
                userId, userId);
        if (member != null) {
            returnUserId=member.getName();
            returnUserView.setText(returnUserId);
            returnUser = new GroupRelationInfo();
            returnUser.setName(returnUserId);
            returnUser.setUserId(userId);
            returnUser.setUserType(member.getUserType());
            returnUser.setAvatar(member.getAvatar());
        }

        // showLoading here is matched by hideLoading in both request branches of
        // onRequestResponse.
        showLoading();
        CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());
        crmManager.getInborrow(userId, groupNumber, messageType, new WeakRefResponseListener(this));

        loadData();
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        if (datePicker != null) {
            // Closes the date picker when the soft keyboard appears, so the two do not overlap.
            datePicker.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // An open date picker is hidden on any tap before the tap is handled.
        if (datePicker != null && datePicker.getVisibility() == View.VISIBLE) {
            datePicker.hide();
        }

        String userName = null;
        int requestCode = 0;
        // Request codes 2 and 4 must match the cases in onActivityResult. For example, tapping the
        // receive-user item sets title select_receive_user and code 4, and the picked member comes
        // back in case 4.
        if (id == R.id.item_return_user) {
            userName = getString(R.string.select_return_user);
            requestCode = 2;
        } else if (id == R.id.item_receive_user) {
            userName = getString(R.string.select_receive_user);
            requestCode = 4;
        } else if (id == R.id.item_return_date) {
            if (datePicker != null) {
                datePicker.show();
            }
            return;
        } else if(id == R.id.item_has_borrowed){
            // Opens the product list in mode 3 and passes the current loan list as JSON under the
            // "text" extra.
            Intent intent = NormalActivity.createProductListIntent(getActivity(),returnUserId,groupNumber,3,
                    messageType);
            intent.putExtra("text", GsonUtil.getGson().toJson(returnProducts));
            startActivity(intent);
            return;
        } else if (id == R.id.content) {
            return;
        }

        // Ids not matched above keep requestCode 0 and are left to the base class.
        if (requestCode == 0) {
            super.onClick(v);
            return;
        }

        selectMembers(userName, requestCode);

    }

    /**
     * Collects the ids of users already chosen so the picker can mark them. String.valueOf turns a
     * null id into the text "null" rather than skipping it.
     */
    protected void selectMembers(String title, int requestCode) {
        ArrayList<String> list = new ArrayList<>();
        if(returnUser!=null){
            list.add(String.valueOf(returnUser.getUserId()));
        }
        if(receiveUser != null){
            list.add(String.valueOf(receiveUser.getUserId()));
        }

        Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), false,null,list);
        GroupMembers.putSelectType(intent, 0);
        GroupMembers.putTitle(intent, title);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> p) {
        super.onPersonsLoaded(p);

        for (GroupRelationInfo info : p) {
            if (info.level != null &&  info.level == 1){
                receiveUser = info;
                receiveUserView.setText(StringUtils.nullToEmpty(receiveUser.getName()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result can arrive after the fragment is detached; the guard keeps it from touching
        // views or getActivity().
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 2:// 还货人
                    String userName = data.getStringExtra("text");
                    // An empty payload returns here and is not passed to the base class.
                    if (StringUtils.isEmpty(userName)) {
                        return;
                    }
                    returnUser = GroupRelationInfo.fromJson(userName);
                    if (returnUser != null) {
                        // A new return user means a different set of loaned products, so the loan
                        // list is fetched again for the new user's id.
                        returnUserId = returnUser.getName();
                        showLoading();
                        CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());
                        crmManager.getInborrow(returnUser.getUserId(), groupNumber, messageType, new WeakRefResponseListener(this));
                        returnUserView.setText(StringUtils.nullToEmpty(returnUser.getName()));
                    } else {
                        returnUserView.setText("");
                    }
                    return;
                case 4:// 领货人
                    String receiver = data.getStringExtra("text");
                    if (StringUtils.isEmpty(receiver)) {
                        return;
                    }
                    receiveUser = GroupRelationInfo.fromJson(receiver);
                    if (receiveUser != null) {
                        receiveUserView.setText(StringUtils.nullToEmpty(receiveUser.getName()));
                    } else {
                        receiveUserView.setText("");
                    }
                    return;
            }
        }

        // Cancelled results, null data and request codes other than 2 and 4 go to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfirm() {
        // With no date selected the picker stays open and any earlier returnDate is kept.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        returnDate = date;
        returnDateView.setText(TimeFormatUtil.formatDate(getActivity(), returnDate));
        datePicker.hide();

    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses can arrive after the fragment is detached; in that case they are dropped.
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 1026: { //发布还货单
                hideLoading();
                MessageResp resp = (MessageResp) response.getData();
                // Only code 1 counts as success and closes the screen with an empty result. Any
                // other outcome breaks out of the switch to the message shown below.
                if (resp != null && resp.getCode() == 1) {
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            }
            case 3864: {
                hideLoading();
                ContractDetail data = (ContractDetail) response.getData();
                if (data != null && data.getCode() == 1) {
                    returnProducts = data.getInborrowList();
                    // When the list is empty the row is disabled. A listener set by an earlier
                    // non-empty response stays attached but cannot fire.
                    if(Utility.isNotEmpty((Collection<?>) returnProducts)){
                        borrowedArrowView.setVisibility(View.VISIBLE);
                        borrowedItemView.setOnClickListener(this);
                        borrowedItemView.setEnabled(true);
                    }else{
                        borrowedItemView.setEnabled(false);
                        borrowedArrowView.setVisibility(View.GONE);
                    }

                    // An empty value leaves the previous text in place, so switching to a user
                    // with no balance can still show the old figure.
                    if(StringUtils.isNotEmpty(data.getInBorrow())){
                        borrowedValueView.setText(data.getInBorrow());
                    }
                    clearGridDeleteMode();
                    return;
                }
                break;
            }
            default:
                // Request ids not handled here go to the base class, which shows its own message,
                // so the generic message below is skipped.
                super.onRequestResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * 显示可还产品列表
     */
    private void clearGridDeleteMode() {
        // Despite its name, this method rebuilds the product rows: it clears the container, then
        // adds a header and one row per product in returnProducts. Each row's quantity field is
        // bound to its product.
        if(productContainer==null){
            return;
        }
        productContainer.removeAllViews();

        // An empty or null list hides the whole section.
        if(Utility.isEmpty((Collection<?>) returnProducts)){
            productContainer.setVisibility(View.GONE);
            return;
        }
        productContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout list= (LinearLayout) inflater.inflate(R.layout.list_section_item, productContainer, false);
        TextView title= (TextView) list.findViewById(R.id.section_title);
        title.setText(R.string.return_goods);
        productContainer.addView(list);

        for(ContractDetail.ContractProduct p:returnProducts){
            View view = inflater.inflate(R.layout.product_edit_item, productContainer, false);
            TextView productName = (TextView) view.findViewById(R.id.product_name);
            productName.setText(StringUtils.nullToEmpty(p.getName()));
            final EditText number = (EditText) view.findViewById(R.id.number);
            bindNumberInput(number,p);
            TextView unit=(TextView)view.findViewById(R.id.unit);
            unit.setText(StringUtils.nullToEmpty(p.getUnit()));
            productContainer.addView(view);
        }

    }

    /**
     * Keeps each product's use count in step with its text field and caps it at the product's num.
     */
    public void bindNumberInput(final EditText numberInput, final ContractDetail.ContractProduct product) {
        numberInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops a single leading zero unless a dot follows, so "05" becomes "5" while
                // "0.5" is kept. The setText call fires this watcher again for the new text before
                // the code below runs.
                if (s.toString().startsWith("0")&&s.toString().trim().length()>1&&!s.toString().substring(1, 2).equals(".")){
                    String str=s.toString().substring(1);
                    numberInput.setText(str);
                    numberInput.setSelection(numberInput.getText().length());
                }
                String numberString = numberInput.getText().toString();
                // Clearing the field sets the count to zero, so buildMessage skips the product.
                if (cn.soldalix.groups.utils.StringUtils.isEmpty(numberString)) {
                    product.setUseNum(0);
                } else {
                    int beforeNum=product.getNum()==null?0:product.getNum();
                    int inputNum;
                    try {
                        inputNum = Integer.parseInt(numberString);
                    } catch (NumberFormatException e) {
                        inputNum = Integer.MAX_VALUE;
                    }
                    // Example: with num 3, typing "2" sets use count 2, while typing "5" shows the
                    // tip and rewrites the field and the count to 3. A null num counts as 0, so
                    // any positive input is rejected.
                    if(beforeNum>=inputNum){
                        product.setUseNum(inputNum);
                    } else {
                        showShortToast(R.string.product_return_number_tip);
                        numberInput.setText(String.valueOf(beforeNum));
                        product.setUseNum(Integer.valueOf(beforeNum));
                    }
                }
            }
        });
    }

    @Override
    protected Message buildMessage(boolean onlyContent) {
        String errString = null;

        // Checks run in this order, and only the first failure is reported: a loan list must
        // exist, then the return user, the receiver and the date must be set.
        if(Utility.isEmpty((Collection<?>) returnProducts)){
            errString=getString(R.string.no_goods_return_hint);
        }else if (StringUtils.isEmpty(returnUserId)) {
            errString = getStringWithArg(R.string.hint_input_what, R.string.return_user);
        } else if (receiveUser == null) {
            errString = getStringWithArg(R.string.hint_input_what, R.string.receive_user);
        } else if (returnDate == null) {
            errString = getStringWithArg(R.string.hint_input_what, R.string.return_date);
        }

        if (errString != null) {
            showShortToast(errString);
            return null;
        }



        // The base message is built in content-only mode, and a null result from it aborts
        // publishing.
        Message message = super.buildMessage(true);
        if (message == null) {
            return null;
        }
        message.setType("1211"); // 操作类型

        message.setCategory("3");

        ProductOperation operation = new ProductOperation();
        ProductOperation.OperationDetail detail=new ProductOperation.OperationDetail();
        List<ContractDetail.ContractProduct> rp=new ArrayList<>();
        // Only products with a nonzero use count are sent. If none qualify, for example when every
        // field was left empty, the user is asked to enter quantities.
        for(ContractDetail.ContractProduct p:returnProducts){
            if(p.getUseNum()!=null&&p.getUseNum()!=0){
                rp.add(p);
            }
        }

        if (Utility.isEmpty((Collection<?>) rp)) {
            showShortToast(getString(R.string.input_return_num_hint));
            return null;
        }
        detail.setProducts(rp);
        detail.setUserId(returnUser.getUserId());
        detail.setUsername(returnUser.getDisplayName());
        // The chosen day is normalized before it is formatted as a GMT date-time string for the
        // extension.
        detail.setReturnDate(TimeFormatUtil.formatGmtDateTime(getActivity(), TimeFormatUtil.normalizeDate(returnDate)));
        operation.setRestitution(detail);
        message.setExtension(operation.toJson());

        // Two praise entries record the parties: the return user as "creator" and the receive user
        // as "to". Both use getId, while the extension detail uses getUserId.
        List<PraiseInfo> praises = new ArrayList<>();
        PraiseInfo info = new PraiseInfo();
        info.setType("creator");
        info.setName(returnUser.getName());
        info.setId(returnUser.getId());
        info.setAvatar(returnUser.getAvatar());
        info.setUserType(returnUser.getUserType());
        praises.add(info);
        info=new PraiseInfo();
        info.setType("to");
        info.setName(receiveUser.getName());
        info.setId(receiveUser.getId());
        info.setAvatar(receiveUser.getAvatar());
        info.setUserType(receiveUser.getUserType());
        praises.add(info);
        message.setPraises(praises);

        return message;
    }
}
