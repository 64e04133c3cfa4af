/*
 * Runs an Android form screen that collects a contract's type, name, client, project, channel
 * agent, owner, confirmer, dates, products, payments, annual fee and remark, and sends them as one
 * message. onCreate reads the group and edit arguments. onViewCreated binds the rows and builds
 * the product and payment sections. onActivityCreated loads contract categories from a cache file
 * and then from the network, and applies any preset renewal contract. Each row opens a picker with
 * startActivityForResult, and onActivityResult parses the JSON returned in the "text" extra into
 * the matching field. buildMessage checks every required field in a fixed order and turns the form
 * into a ContractDetail JSON payload on the outgoing Message.
 */
package cn.soldalix.architecture.crm.contract;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.fragment.CountAmountFragment;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PaymentViewUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.JsonUtil;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fragment for a new or edited contract. It is also the listener for the date picker, the
 * category action sheet, dialog buttons and keyboard show/hide callbacks, so every sub-view
 * reports back into the same field state.
 */
@FragmentName("PublishCrmContractFragment")
public class PublishCrmContractFragment extends BaseContentFragment implements View.OnClickListener,
        PickerBase.PickerListener, Selectable, DialogInterface.OnClickListener, ActionSheet.ActionSheetListener, KeyboardCallback {

    /**
     * Group id from the "group_id" argument. It is passed to both member pickers opened from
     * onClick.
     */
    protected String mGroupId3;
    /**
     * Set only through onConfirm in mode 1 and cut to the start of its day. buildMessage requires
     * it, and the end date picker refuses to open without it.
     */
    protected Date mSignDate;
    /**
     * Set only through onConfirm in mode 2 and stretched to the end of its day, so a contract
     * signed and ending on the same date still covers that whole day.
     */
    protected Date mOverDate;
    protected DatePicker mDatePicker;
    /**
     * Group number from the "group_number" argument. It becomes the message group id, keys the
     * local group lookup in onActivityCreated and is passed to most pickers.
     */
    protected String mGroupNumber6;
    protected String mGroupName6;
    protected TextView mSignDateView;
    protected TextView mOverDateView;
    protected EditText mContractNameEdit;
    /**
     * Client picked through request 306. Choosing a different client clears the project and may
     * reload the owner through restoreDraft.
     */
    protected CrmClientInfoResp.ClientInfo mClient;
    protected TextView mContractTypeView;
    protected ProjectListResp.Project mProject;


    /**
     * Category action sheet, created on first use in showClientTypePicker and dismissed and
     * dropped in onDestroyView and onDestroy.
     */
    private ActionSheet mCategoryPicker;

    /**
     * Raw category list, read from the cache file in onActivityCreated or taken from response
     * 1280. It only reaches the sheet through prepareData.
     */
    private List<CategoryResp.Category> categoryList;

    protected TextView mClientView;
    /**
     * Referral client from request 310. buildMessage requires it only when the chosen type is the
     * referral contract.
     */
    private CrmClientInfoResp.ClientInfo mReferralClient;
    protected TextView mReferralClientView;
    protected TextView mContractToView;
    protected TextView mConfirmView;
    protected TextView mProjectView;
    protected LinearLayout productList;
    protected EditText mFeeEdit;
    private View mYearFeeView;

    protected String mMsgId;
    protected List<ContentQueries.MessageMember> mProducts;
    /**
     * Product ids shown in the product section. saveDraft resets it, the product picker receives
     * it, and removeProduct drops a deleted product's type from it.
     */
    protected ArrayList<String> productIds;
    /**
     * Products keyed by their type string, the same key removeProduct uses. When editing an
     * existing message, removed entries stay in the map with status "d" so the deletion is sent
     * along.
     */
    protected Map<String, ContractDetail.ContractProduct> productMap;
    protected ContractDetail mContractPayload;
    protected String mCategoryName;
    protected String mCategoryValue;
    /**
     * Contract owner list. Every code path here that fills it stores a single relation, so it
     * holds zero or one entries.
     */
    protected List<GroupRelationInfo> mContractTo;
    protected View mReferralItemView;
    protected GroupRelationInfo mConfirmInfo;
    /**
     * Categories offered in the type sheet. It is replaced only by a non-empty list, from the
     * cache through prepareData or from a response through loadCategories.
     */
    private List<CategoryResp.Category> categories;
    protected TextView mAgentView;
    protected AgentSchoolResp.AgentItem mAgent;
    private CategoryRequestManager categoryRequest;
    /**
     * Number of the related group found in onActivityCreated. It names the category cache file and
     * is passed to the category request and the product picker. It stays null if the lookup stops
     * early.
     */
    private String contractSourceId;
    // 金额单位
    protected TextView moneyUnitView;
    // 总金额
    protected BigDecimal totalAmount;

    protected View relativeContractItem;
    protected TextView relativeContractView;
    protected ContractResponse.ContractSummary relativeContract;
    // 跳转参数
    private String address;

    protected LinearLayout payTypeContainer;
    /**
     * Child index of the product row last clicked, read from its R.id.value tag. The 1112 result
     * uses it to bind the edited product, and removeProduct uses it to remove the row.
     */
    private Integer productIndex;
    /**
     * Index of the payment row being edited, read from its R.id.position tag. When it is null, the
     * next 4105 result adds a new payment row; after an update it is reset to null.
     */
    private Integer payTypeIndex;

    // 付款明细
    protected Map<Integer, ContractDetail.Payment> payments;

    /**
     * 当前选择的日期项：1 签约日期，2 到期日期，3 计划交付日期
     */
    public Integer mPickerMode = null;
    /**
     * Planned delivery date from picker mode 3. buildMessage formats it into deliveryDate but does
     * not require it.
     */
    protected Date mPlanDate;
    protected TextView mPlanDateView;

    @Override
    protected int getHintRes() {
        return R.string.crm_back_pay_remark;
    }

    @Override
    protected int getMaxImageCount() {
        return 100;
    }

    /**
     * Reports unsaved input when any of these fields is filled or the base form has content. The
     * project, agent, confirmer, referral and payments are not consulted here.
     */
    @Override
    protected boolean hasContent() {
        if (!StringUtils.isEmpty(mContractTypeView.getText().toString().trim())
                || !StringUtils.isEmpty(mContractNameEdit.getText().toString().trim())
                || mClient != null
                || mSignDate != null
                || mOverDate != null
                || (productMap != null && !productMap.isEmpty())
                || (mContractTo != null && !mContractTo.isEmpty())
                || !StringUtils.isEmpty(mFeeEdit.getText().toString().trim())
                || super.hasContent()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    @Nullable
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_crm_contract, container, false);
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    /**
     * Called by the date picker's confirm action. The chosen date goes to the field chosen by
     * mPickerMode. A rejected date shows a toast and returns before dismiss, so the picker stays
     * open for another choice. For example, with an end date of the 10th, picking the 12th as the
     * sign date is refused.
     */
    @Override
    public void onConfirm() {
        Date date = mDatePicker.getDate();
        if (date == null) {
            if (mDatePicker != null) {
                mDatePicker.dismiss();
            }
            return;
        }
        if (mPickerMode == 1) {
            if (mOverDate != null && mOverDate.before(date)) {
                showShortToast(R.string.crm_contract_start_before_end_toast);
                return;
            }
            mSignDate = date;
            // Sign dates keep only the day. The mode 2 check then compares any end date against
            // midnight of the signing day.
            mSignDate = TimeFormatUtil.getStartOfDay(mSignDate);
            mSignDateView.setText(TimeFormatUtil.formatDate(getActivity(), mSignDate));
        } else if (mPickerMode == 2) {
            // An end date on the same day as the signing date passes, because the sign date sits
            // at the start of that day.
            if (mSignDate != null && date.before(mSignDate)) {
                showShortToast(R.string.crm_contract_end_before_start_toast);
                return;
            }
            mOverDate = date;
            mOverDate = TimeFormatUtil.getEndOfDay(mOverDate);
            mOverDateView.setText(TimeFormatUtil.formatDate(getActivity(), mOverDate));
        } else if (mPickerMode == 3) {
            mPlanDate = date;
            mPlanDateView.setText(TimeFormatUtil.formatDate(getActivity(), mPlanDate));
        }
        mDatePicker.dismiss();
    }

    /**
     * Handles taps in the category sheet. Item id 101 is the cancel entry that
     * showClientTypePicker appends. Other items carry their Category as data, and a category
     * without an id is ignored.
     */
    @Override
    public void onActionSheetItemClick(ActionSheet sheet, ActionSheet.ActionSheetItem item) {
        if (sheet == mCategoryPicker) {
            final int id = item.getId();
            if (id == 101) {
                // Canceled, don't care
                return;
            }
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null || category.getId() == null) {
                return;
            }
            // The name and value are stored before the empty-name check. A category with a blank
            // name therefore still updates mCategoryName and mCategoryValue but leaves the visible
            // type and the optional rows unchanged.
            mCategoryName = category.getName().trim();
            mCategoryValue = category.getValue().trim();
            if (StringUtils.isEmpty(category.getName())) {
                return;
            }
            mContractTypeView.setText(category.getName());
            // 推荐合同
            setVisibilityByText(mCategoryName, mReferralItemView, R.string.crm_referral_contract);
            // 续约合同
            setVisibilityByText(mCategoryName, relativeContractItem, R.string.crm_contract_relative_continut);
        }
    }


    /**
     * Shows the view only when the category name equals the given string resource, and hides it
     * with GONE otherwise. The referral and renewal rows use this so only the matching type
     * reveals its extra field.
     */
    protected void setVisibilityByText(String categoryName, View view, int text) {
        view.setVisibility(StringUtils.isEqual(categoryName, getString(text)) ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onLayoutChanged(boolean keyboardVisible, int containerHeight, int height, int heightDiff, int contentHeight) {
    }

    @Override
    public boolean onKeyboardHidden(int containerHeight) {
        return false;
    }

    /**
     * Hides the date picker whenever the soft keyboard appears, so the two never cover the form at
     * the same time.
     */
    @Override
    public void onKeyboardShown(int containerHeight) {
        mDatePicker.hide();
    }

    /**
     * Dispatches network answers by request id. Once the fragment is detached, every answer is
     * dropped so no detached views are touched.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1294: {
                CategoryResp r = (CategoryResp) response.getData();
                // Only a response with code 1 is used. Anything else leaves the current categories
                // as they are.
                if (r == null || r.getCode() != 1) {
                    return;
                }
                loadCategories(r);
            }
            break;
            case 1280: {
                CategoryResp r = (CategoryResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    return;
                }
                categoryList = r.getCategorys();
                if (categoryList == null || categoryList.isEmpty()) {
                    return;
                }
                CategoryResp.Category category = categoryList.get(0);
                // This answer is applied only when its first category has type "99", the same type
                // code passed to the category request in onActivityCreated.
                if (!"99".equals(category.getType())) {
                    return;
                }
                loadCategories(r);
            }
            break;
            case 264: {
                // The first relation of a successful GroupResp becomes the single contract owner,
                // replacing whatever restoreDraft took from the cache.
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<GroupRelationInfo> list = r.getRelations();
                    if (list != null && !list.isEmpty()) {
                        mContractTo = new ArrayList<>();
                        GroupRelationInfo ele = list.get(0);
                        mContractTo.add(ele);
                        mContractToView.setText(StringUtils.nullToEmpty(ele.getName()));
                    }
                }
            }
            break;

            case 1026:
            case 1027: {
                // Submission answers close the progress dialog first. Success finishes the screen
                // with an empty result Intent, and failure shows the server's message while
                // keeping the form open.
                dismissProgress();
                MessageResp r = (MessageResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    /**
     * Replaces the categories only with a non-empty list, so an empty server answer never wipes a
     * list that came from the cache.
     */
    private void loadCategories(CategoryResp r) {
        if (r.getCategorys() == null || r.getCategorys().isEmpty()) {
            return;
        }
        categories = r.getCategorys();
    }

    /**
     * The cached list read in onActivityCreated becomes the categories until the network answer
     * replaces it. A null or empty list leaves the previous categories in place.
     */
    private void prepareData() {
        if (categoryList == null || categoryList.isEmpty()) {
            return;
        }
        categories = categoryList;
    }

    /**
     * The remark editor under the form shows this screen's hint.
     */
    private void initEditor() {
        getEditor().setHint(getHintRes());
    }

    // 生成合同
    @Override
    protected Message buildMessage(boolean saveDraft) {
        // The checks run in the order of the form, and the first one that fails shows its toast
        // and returns null, so nothing is built. For example, a form with a type and name but no
        // client stops at the client check, whatever else is missing.
        String contractType = mContractTypeView.getText().toString().trim();
        if (StringUtils.isEmpty(contractType)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_type));
            return null;
        }
        // The renewal type needs a picked or preset relative contract, and the referral type needs
        // a referral client. Other types skip both checks.
        if (StringUtils.isEqual(contractType, getString(R.string.crm_contract_relative_continut)) && relativeContract == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_relative));
            return null;
        }
        if (StringUtils.isEqual(contractType, getString(R.string.crm_referral_contract)) && mReferralClient == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_referral_client));
            return null;
        }

        String contractName = mContractNameEdit.getText().toString().trim();
        if (StringUtils.isEmpty(contractName)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_contract_name_hint));
            return null;
        }

        if (mClient == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_client));
            return null;
        }

        if (mProject == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_project));
            return null;
        }

        if (mAgent == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_client_info_v1p1_channel));
            return null;
        }

        if (Utility.isEmpty(mContractTo)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_to));
            return null;
        }

        if (mConfirmInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_confirm_title));
            return null;
        }

        if (mSignDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_sign_date));
            return null;
        }

        if (mOverDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_over_date));
            return null;
        }

        if (Utility.isMapEmpty(productMap)) {
            showShortToast(R.string.crm_contract_product_empty_toast);
            return null;
        }

        if (Utility.isMapEmpty(payments)) {
            showShortToast(R.string.cmr_contract_pay_type);
            return null;
        }

        // Only after every check passes is the base message built. The message is then stamped
        // with sender details, a fixed type code, the group number, a fresh random reference id
        // and a fixed source type.
        Message message = super.buildMessage(saveDraft);
        Utility.fillSenderInfo(message);
        message.setType("106501");
        message.setGroupId(mGroupNumber6);
        message.setRefId(MessageManager.randomId());
        message.setSourceType("3");
        fillMessageInfo(message);
        ContractDetail contract = new ContractDetail();
        contract.setRelations(mContractTo);
        contract.setAgentId(mAgent.getId());
        contract.setAgentName(mAgent.getName());
        if (mReferralClient != null) {
            contract.setReferralId(mReferralClient.getId());
            contract.setReferralName(mReferralClient.getName());
        }
        // The total goes through its decimal string to a double. For example, a BigDecimal of
        // 1500.50 is sent as 1500.5.
        contract.totalAmount = Double.parseDouble(totalAmount.toString());
        contract.setTypeName(mCategoryName);
        contract.setType(mCategoryValue);
        contract.setClientId(mClient.getId());
        contract.setClientName(mClient.getName());
        contract.setProjectId(mProject.getId());
        contract.setProjectName(mProject.getName());
        contract.deliveryDate = TimeFormatUtil.formatGmtDateTime(getActivity(), mPlanDate);
        String feeEdit = mFeeEdit.getText().toString().trim();
        // The annual fee is optional and goes in only when the field has text. AmountTextWatcher
        // keeps that text to at most two decimals, so "12.5" is sent as 12.5.
        if (!StringUtils.isEmpty(feeEdit)) {
            contract.setAnnualServiceFee(Double.valueOf(Double.parseDouble(feeEdit)));
        }
        contract.setName(contractName);
        contract.setStartDate(TimeFormatUtil.formatGmtDateTime(getActivity(), mSignDate));
        contract.setDueDate(TimeFormatUtil.formatGmtDateTime(getActivity(), mOverDate));

        // 续约合同
        if (relativeContract != null && StringUtils.isEqual(contractType, getString(R.string.crm_contract_relative_continut))) {
            contract.renewContractId = relativeContract.getId();
            contract.renewContractName = relativeContract.getName();
        }
        // 订单项目
        contract.setProducts(new ArrayList(productMap.values()));
        // 付款记录
        contract.payments = new ArrayList(payments.values());
        // The remark comes from the base editor and is set only when it has non-blank text.
        String newText = getEditor().getText().toString().trim();
        if (!StringUtils.isEmpty(newText)) {
            contract.remark = newText;
        }
        message.setMsgJson(contract.toJsonString());
        // The confirmer is sent as the only recipient, typed "executor" with status "1".
        if (mConfirmInfo != null) {
            List<PraiseInfo> confirms = new ArrayList<>();
            PraiseInfo confirmerObj = new PraiseInfo();
            confirmerObj.setUserId(mConfirmInfo.getUserIdLong());
            confirmerObj.setUserType(mConfirmInfo.getUserType());
            confirmerObj.setType("executor");
            confirmerObj.setStatus("1");
            confirmerObj.setName(mConfirmInfo.getName());
            confirms.add(confirmerObj);
            message.setToUsers(confirms);
        }
        return message;

    }

    // 供子类扩展
    protected void clearGridDeleteMode() {
    }

    @Override
    protected void hideKeyboard() {
        KeyboardUtils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public boolean isPanelVisible() {
        return true;
    }

    /**
     * Finds the local group by number. It then finds a group with the same parent id and user type
     * "5", and uses that group's number as contractSourceId. If any lookup comes back empty, the
     * method returns before the category loading, clearGridDeleteMode and showKeyboard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        ContentQueries.GroupInfo2 g = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, mGroupNumber6, userId);
        if (g == null) {
            return;
        }
        String pId = g.getPId();
        if (StringUtils.isEmpty(pId)) {
            return;
        }
        ContentQueries.GroupInfo2 g1 = ContentQueries.GroupInfo2.findByPIdUserType(getActivity(), ClassTreeContract.GUris.gUri, pId, userId, "5");
        if (g1 == null) {
            return;
        }
        contractSourceId = g1.getNumber();
        // 先读取缓存，再从网络获取
        String resName = CategoryRequestManager.buildFileName(getCurrentUserId(), contractSourceId, null, "54", null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), userId, resName, CategoryResp.class);
        if (resp != null && resp.getCode() == 1) {
            categoryList = resp.getCategorys();
        }
        prepareData();
        categoryRequest = new CategoryRequestManager(getActivity().getApplicationContext());
        // The listener holds the fragment only weakly, so a late answer does not keep a closed
        // screen alive; onRequestResponse also checks isAdded.
        categoryRequest.getCategoryListByGroupAndFlag(userId, 0L, "99", contractSourceId, false, new WeakRefResponseListener(this));
        clearGridDeleteMode();
        // Applies the preset renewal contract from the address argument, if there is one.
        showKeyboard();
    }

    /**
     * Each picker returns its choice as JSON in the "text" extra, and the request code chooses how
     * it is parsed. Cancelled or failed results go to the superclass untouched. An empty or
     * unparsable choice returns early and leaves the current value in place.
     */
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
            case 1111: {
                String agentName = data.getStringExtra("text");
                if (StringUtils.isEmpty(agentName))
                    return;
                // The agent is parsed from the picker's JSON and replaces any agent that was
                // filled in from the client's metadata.
                mAgent = AgentSchoolResp.AgentItem.parse(agentName);
                if (mAgent == null) {
                    return;
                }
                mAgentView.setText(StringUtils.nullToEmpty(mAgent.getName()));
                break;
            }
            case 306: {
                if (data == null) {
                    return;
                }
                String nameText = data.getStringExtra("text");
                if (StringUtils.isEmpty(nameText)) {
                    return;
                }
                CrmClientInfoResp.ClientInfo clientInfo = CrmClientInfoResp.ClientInfo.fromJson3(nameText);
                if (clientInfo == null) {
                    return;
                }
                // A project belongs to one client, so picking a client with a different id clears
                // the selected project.
                if (mProject != null && mClient != null) {
                    if (mClient.getId() == null || !mClient.getId().equals(clientInfo.getId())) {
                        mProject = null;
                        mProjectView.setText("");
                    }
                }
                // The owner is reloaded with restoreDraft when there is no owner yet, or when the
                // client changes to one with a different id. Re-picking the same client keeps the
                // current owner.
                if (mContractTo == null || mContractTo.isEmpty() || mClient == null
                        || mClient.getId() != null && mClient.getId().equals(clientInfo.getId())) {
                    mClient = clientInfo;
                    if (mContractTo == null || mContractTo.isEmpty()) {
                        restoreDraft();
                    }
                } else {
                    mClient = clientInfo;
                    restoreDraft();
                }
                mClient = clientInfo;
                mClientView.setText(StringUtils.nullToEmpty(mClient.getName()));
                // Without metadata the agent text is cleared, but mAgent keeps its earlier value.
                // With metadata, the first "m_client_agent" entry fills both the agent row and
                // mAgent. Metadata without that entry leaves the agent unchanged.
                List<MetaData> metaDatas = mClient.getMetaDatas();
                if (metaDatas == null || metaDatas.isEmpty()) {
                    mAgentView.setText("");
                    break;
                }
                for (MetaData data1 : metaDatas) {
                    if ("m_client_agent".equals(data1.getMetaType())) {
                        mAgentView.setText(data1.getObj());
                        if (mAgent == null) {
                            mAgent = new AgentSchoolResp.AgentItem();
                        }
                        mAgent.setId(data1.getId());
                        mAgent.setName(data1.getObj());
                        break;
                    }
                }
                break;
            }
            case 307: {
                if (data == null) {
                    return;
                }
                String userId = data.getStringExtra("text");
                if (StringUtils.isEmpty(userId)) {
                    return;
                }
                GroupRelationInfo info = GroupRelationInfo.fromJson(userId);
                // The owner list is always replaced, and it stays empty when the JSON does not
                // parse. In that case buildMessage rejects the form until an owner is picked
                // again.
                mContractTo = new ArrayList<>();
                if (info != null) {
                    mContractTo.add(info);
                }
                Utility.setGroupNames(getActivity(), mContractToView, mContractTo, R.string.group_info_count_fmt);
                break;
            }
            case 309: {
                if (data == null) {
                    return;
                }
                String s = data.getStringExtra("text");
                if (StringUtils.isEmpty(s)) {
                    return;
                }
                GroupRelationInfo info1 = GroupRelationInfo.fromJson(s);
                if (info1 == null) {
                    return;
                }
                mConfirmInfo = info1;
                mConfirmView.setText(StringUtils.nullToEmpty(mConfirmInfo.getName()));
                break;
            }

            case 308: {
                if (data == null) {
                    return;
                }
                String p = data.getStringExtra("text");
                if (StringUtils.isEmpty(p)) {
                    return;
                }
                ProjectListResp.Project one = ProjectListResp.Project.parseJson(p);
                if (one == null) {
                    return;
                }
                mProject = one;
                mProjectView.setText(StringUtils.nullToEmpty(mProject.getName()));
                break;
            }
            case 310: {
                if (data == null) {
                    return;
                }
                String r = data.getStringExtra("text");
                if (StringUtils.isEmpty(r)) {
                    return;
                }
                CrmClientInfoResp.ClientInfo client = CrmClientInfoResp.ClientInfo.fromJson3(r);
                if (client == null) {
                    return;
                }
                mReferralClient = client;
                mReferralClientView.setText(StringUtils.nullToEmpty(mReferralClient.getName()));
                break;
            }
            case 4102: {
                String t = data.getStringExtra("text");
                if (StringUtils.isEmpty(t)) {
                    return;
                }
                ContractResponse.ContractSummary h = ContractResponse.ContractSummary.parse(t);
                if (h == null) {
                    return;
                }
                relativeContract = h;
                relativeContractView.setText(relativeContract.getName());
                break;
            }

            // A non-empty "type" extra means the product with that key was deleted. Otherwise the
            // returned product is bound into the row at productIndex, and the recomputed total is
            // kept.
            case 1112: {
                String amount = data.getStringExtra("text");
                String type = data.getStringExtra("type");
                if (productMap == null) {
                    productMap = new HashMap<>();
                }
                if (!StringUtils.isEmpty(type)) { // 删除
                    removeProduct(type);
                } else { // 添加或者更新
                    if (StringUtils.isEmpty(amount)) return;
                    ContractDetail.ContractProduct contractProduct = GsonUtil.getGson().fromJson(amount, ContractDetail.ContractProduct.class);
                    if (contractProduct == null)
                        return;

                    totalAmount = PaymentViewUtils.bindItemAndTotal(getActivity(), contractProduct, productList, productIndex, moneyUnitView, productMap);
                }
                break;
            }

            case 4105: {
                String result = data.getStringExtra("text");
                if (StringUtils.isEmpty(result)) return;
                ContractDetail.Payment payment = GsonUtil.getGson().fromJson(result, ContractDetail.Payment.class);
                if (payment == null) return;

                if (payments == null) {
                    payments = new HashMap<>();
                }
                // A row index set in onClick means an existing payment was edited in place.
                // Without one, a new payment row is appended and wired to this fragment's click
                // handling.
                if (payTypeIndex != null) {
                    PaymentViewUtils.updateRecordView(payTypeContainer, payment, payments, payTypeIndex);
                    payTypeIndex = null;
                } else {
                    PaymentViewUtils.addRecordView(getActivity(), payments, payment, payTypeContainer, this);
                }
                break;
            }
            case 28672: {
                String s = data.getStringExtra("text");
                if (StringUtils.isEmpty(s)) return;
                // The product picker returns a list of products, which are added as rows. Their
                // ids are added to productIds.
                List<ContractDetail.ContractProduct> contractProducts = Utility.parseArrayList(s, ContractDetail.ContractProduct.class);
                PaymentViewUtils.addItemViews(getActivity(), contractProducts, productList, this, productIds);
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onCancel() {
        if (mDatePicker != null) {
            mDatePicker.dismiss();
        }
    }

    /**
     * Any click first dismisses an open date picker. The view id then selects the action, and ids
     * not handled here go to the superclass.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (mDatePicker != null) {
            mDatePicker.dismiss();
        }
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.crm_contract_sign_date_item) {
            mPickerMode = 1;
            // The sign date picker starts on the current sign date, or on today when none is set.
            Date date = mSignDate == null ? new Date() : mSignDate;
            mDatePicker.setDate(date);
            mDatePicker.show();
            hideKeyboard();
        } else if (id == R.id.crm_contract_over_date_item) {
            mPickerMode = 2;
            // The end date cannot be chosen before a sign date. Its picker starts on the current
            // end date, or on the sign date when there is no end date yet.
            Date date = mSignDate == null ? null : mOverDate == null ? mSignDate : mOverDate;
            if (date == null) {
                showShortToast(R.string.crm_contract_sign_date_toast);
                return;
            }
            mDatePicker.setDate(date);
            mDatePicker.show();
            hideKeyboard();
        } else if (id == R.id.crm_contract_client_item) {
            Intent intent = NormalActivity.newCrmClientPickerIntent(getActivity(), mGroupNumber6, mGroupName6);
            startActivityForResult(intent, 306);
        } else if (id == R.id.crm_referral_client_item) {
            Intent intent = NormalActivity.newCrmClientPickerIntent(getActivity(), mGroupNumber6, mGroupName6);
            startActivityForResult(intent, 310);
        } else if (id == R.id.crm_contract_to_item) {
            if (mClient == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_client));
                return;
            }
            // Current owner user ids are passed to the member picker without duplicates, so they
            // show as already selected. A null list means nothing is preselected.
            ArrayList<String> selectedIds = null;
            if (mContractTo != null && !mContractTo.isEmpty()) {
                selectedIds = new ArrayList<>();
                for (GroupRelationInfo r : mContractTo) {
                    String userId = r.getUserId();
                    if (!selectedIds.contains(userId)) {
                        selectedIds.add(userId);
                    }
                }
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), mGroupId3, mGroupNumber6, mGroupName6, false, selectedIds, null);
            GroupMembers.putSelectType(intent, 0);
            GroupMembers.putShowSelectAll(intent, false);
            startActivityForResult(intent, 307);
        } else if (id == R.id.crm_contract_confirm_item) {
            ArrayList<String> selectedIds = null;
            if (mConfirmInfo != null) {
                selectedIds = new ArrayList<>();
                selectedIds.add(mConfirmInfo.getUserId());
            }
            // The confirmer's user id is passed in the last list argument, unlike the owner
            // picker, which uses the earlier one.
            Intent intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(mGroupId3), mGroupNumber6, mGroupName6, false, null, selectedIds);
            startActivityForResult(intent, 309);
        } else if (id == R.id.crm_contract_client_type_item) {
            showClientTypePicker();
        } else if (id == R.id.agent) {
            Intent intent = NormalActivity.newAgentPickerIntent(getActivity(), mGroupNumber6, 2);
            startActivityForResult(intent, 1111);
        } else if (id == R.id.crm_contract_project_item) {
            if (mClient == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_client));
                return;
            }
            Intent intent = NormalActivity.newCrmProjectPickerIntent(getActivity(), String.valueOf(mClient.getId()), mClient.getName(),
                    mGroupNumber6, 1);
            startActivityForResult(intent, 308);
        } else if (id == R.id.custom_id) {
            // Product rows carry the product in their default tag and their child index under
            // R.id.value. A product with a type is edited against its own group id instead of the
            // current group.
            ContractDetail.ContractProduct contractProduct = (ContractDetail.ContractProduct) v.getTag();
            if (contractProduct == null)
                return;
            productIndex = (Integer) v.getTag(R.id.value);
            String payload = GsonUtil.getGson().toJson(contractProduct);
            String groupId = mGroupNumber6;
            if (!StringUtils.isEmpty(contractProduct.type)) {
                groupId = contractProduct.groupId;
            }
            Intent intent = NormalActivity.newCountAmountIntent(getActivity(), payload, groupId, contractProduct.type, CountAmountFragment.class);
            startActivityForResult(intent, 1112);
        } else if (id == R.id.crm_relative_contract_item) {
            if (mClient == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_client));
                return;
            }
            // Relative contracts are listed for the chosen client, so a client must be picked
            // first.
            Intent intent = NormalActivity.newRelativeContractPickerIntent(getActivity(), mClient.getId().toString());
            startActivityForResult(intent, 4102);
        } else if (id == R.id.action) {
            Intent intent = NormalActivity.newProductPickerIntent(getActivity(), productIds, contractSourceId);
            startActivityForResult(intent, 28672);
        } else if (id == R.id.pay_type_container) {
            Intent intent = NormalActivity.newPayTypeIntent((Context) getActivity(), (String) null);
            startActivityForResult(intent, 4105);
        } else if (id == R.id.tag_message_id) {
            // Payment rows carry the payment in their default tag and their index under
            // R.id.position, which the 4105 result uses to update that row.
            ContractDetail.Payment payload = (ContractDetail.Payment) v.getTag();
            if (payload == null)
                return;
            payTypeIndex = (Integer) v.getTag(R.id.position);
            String s = GsonUtil.getGson().toJson(payload);
            Intent intent = NormalActivity.newPayTypeIntent(getActivity(), s);
            startActivityForResult(intent, 4105);
        } else if (id == R.id.crm_contract_plan_date_item) {
            mPickerMode = 3;
            Date date = mPlanDate == null ? new Date() : mPlanDate;
            mDatePicker.setDate(date);
            mDatePicker.show();
            hideKeyboard();
        } else {
            super.onClick(v);
        }
    }


    /**
     * Does nothing while the sheet is already showing or when no categories are loaded. The sheet
     * is reused, so it is cleared before the categories are added as id 0 items, each carrying its
     * Category, followed by the cancel item with id 101.
     */
    private void showClientTypePicker() {
        if (mCategoryPicker != null && mCategoryPicker.isShowing()) {
            return;
        }

        if (categories == null || categories.isEmpty()) {
            return;
        }
        if (mCategoryPicker == null) {
            mCategoryPicker = new ActionSheet(getActivity());
            mCategoryPicker.setListener(this);
        }
        mCategoryPicker.clear();

        for (CategoryResp.Category category : categories) {
            mCategoryPicker.addItem(0, category.getName(), category);
        }
        mCategoryPicker.addItem(101, R.string.cancel);
        mCategoryPicker.show();
    }

    /**
     * Reads the launch arguments. "msg_id" is present only when an existing contract is edited; it
     * changes the title and makes removeProduct mark products instead of dropping them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        mGroupId3 = arg.getString("group_id");
        mGroupNumber6 = arg.getString("group_number");
        mGroupName6 = arg.getString("group_name");
        groupType = arg.getString("group_type");
        if (arg.containsKey("msg_id")) {
            mMsgId = arg.getString("msg_id");
        }
        address = arg.getString("address");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCategoryPicker != null) {
            mCategoryPicker.dismiss();
            mCategoryPicker = null;
        }
    }

    /**
     * The sheet is dismissed and dropped when the view goes away, so it is rebuilt against the new
     * activity the next time it is opened.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCategoryPicker != null) {
            mCategoryPicker.dismiss();
            mCategoryPicker = null;
        }
    }

    /**
     * Binds every form row to this fragment as click listener before the sections are built. The
     * date picker starts hidden and allows future dates, because end and delivery dates usually
     * lie ahead.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_contract_new_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(mGroupName6));

        view.findViewById(R.id.crm_contract_client_item).setOnClickListener(this);
        mReferralItemView = view.findViewById(R.id.crm_referral_client_item);
        mReferralItemView.setOnClickListener(this);
        mClientView = (TextView) view.findViewById(R.id.crm_contract_client);
        mReferralClientView = (TextView) view.findViewById(R.id.crm_referral_client);
        mContractToView = (TextView) view.findViewById(R.id.crm_contract_to);
        view.findViewById(R.id.crm_contract_client_type_item).setOnClickListener(this);
        view.findViewById(R.id.crm_contract_to_item).setOnClickListener(this);
        view.findViewById(R.id.crm_contract_confirm_item).setOnClickListener(this);
        mConfirmView = (TextView) view.findViewById(R.id.crm_contract_confirm);
        mSignDateView = (TextView) view.findViewById(R.id.crm_contract_sign_date);
        view.findViewById(R.id.crm_contract_sign_date_item).setOnClickListener(this);
        mOverDateView = (TextView) view.findViewById(R.id.crm_contract_over_date);
        view.findViewById(R.id.crm_contract_over_date_item).setOnClickListener(this);
        // 计划交付日期
        mPlanDateView = UIAction.bindRequiredValueItem(view, R.id.crm_contract_plan_date_item,
                R.string.crm_contract_plan, this, false);

        mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
        mDatePicker.dismiss();
        mDatePicker.setSelectFutureEnabled(true);
        mDatePicker.setPickerEventListener(this);

        productList = view.findViewById(R.id.product_list);

        mContractTypeView = (TextView) view.findViewById(R.id.crm_contract_type);
        mContractNameEdit = (EditText) view.findViewById(R.id.crm_contract_name);

        mProjectView = (TextView) view.findViewById(R.id.crm_contract_project);
        view.findViewById(R.id.crm_contract_project_item).setOnClickListener(this);
        mYearFeeView = view.findViewById(R.id.crm_year_fee);
        ((TextView) mYearFeeView.findViewById(R.id.key)).setText(R.string.crm_contract_year_fee);
        mFeeEdit = (EditText) mYearFeeView.findViewById(R.id.value);
        mFeeEdit.setHint(R.string.hint_should);
        // The annual fee field accepts decimal numbers, and its watcher caps them at two decimals.
        mFeeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mFeeEdit.addTextChangedListener(new AmountTextWatcher(mFeeEdit));
        ((TextView) mYearFeeView.findViewById(R.id.unit)).setText(R.string.crm_contract_service_fee_unit);

        DetectKeyboardRelativeLayout dkrl = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        dkrl.setCallback(this);
        // Keyboard detection runs on measure when the device is below KitKat, translucent status
        // is turned off in config, or the status bar is not translucent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                !AppConfig2.translucentStatusEnabled || !isStatusBarTranslucent()) {
            dkrl.setDetectOnMeasure(true);
        }
        initEditor();

        if (!StringUtils.isEmpty(mMsgId)) {
            UIAction.setTitleRes(this, R.string.edit_contract_title);
        }

        // 渠道
        View agent = view.findViewById(R.id.agent);
        mAgentView = (TextView) agent.findViewById(R.id.value);
        agent.setOnClickListener(this);
        UIAction.setKeyTextRes(agent, R.string.crm_contract_relative_agent);
        UIAction.setValueHintRes(agent, R.string.hint_should);

        relativeContractItem = view.findViewById(R.id.crm_relative_contract_item);
        relativeContractView = relativeContractItem.findViewById(R.id.crm_relative_contract);
        relativeContractItem.setOnClickListener(this);

        // Builds the product section; its total row must exist before any product result updates
        // moneyUnitView.
        saveDraft();
        initPayTypeSection(view);
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * Adds a section title and an add row to the payment container. The add row takes the id
     * pay_type_container, so onClick opens an empty payment form for it, while existing payment
     * rows come back through the tag_message_id branch.
     */
    private void initPayTypeSection(View view) {
        // 初始化付款明细
        View paymentItem = view.findViewById(R.id.pay_type_section);
        TextView paymentKey = paymentItem.findViewById(R.id.section_title);
        paymentKey.setText(R.string.crm_pay_type);

        payTypeContainer = view.findViewById(R.id.pay_type_container);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View add = inflater.inflate(R.layout.pref_item, payTypeContainer, false);
        add.setOnClickListener(this);
        add.setId(R.id.pay_type_container);
        TextView addKey = add.findViewById(R.id.key);
        addKey.setText(R.string.add_category_course_title);
        payTypeContainer.addView(add);
    }

    /**
     * Clears the owner, then fills it from the cached manager list of the client's group, taking
     * the first relation. It then requests a fresh manager list, and a GroupResp answer replaces
     * the owner again. mClient must already be set when this runs.
     */
    private void restoreDraft() {
        mContractTo = null;
        mContractToView.setText("");
        String userId = getCurrentUserId();
        String groupFileKey = GroupManager.buildGroupFileKey(userId, "managers",
                mClient.getGroupId(), null);
        GroupResp cache = Utility.readCacheFile(getActivity(), getCurrentUserId(), groupFileKey, GroupResp.class);
        if (cache != null) {
            List<GroupRelationInfo> relations = cache.getRelations();
            if (!(relations == null || relations.isEmpty())) {
                GroupRelationInfo g = relations.get(0);
                mContractTo = new ArrayList<>();
                mContractTo.add(g);
                mContractToView.setText(StringUtils.nullToEmpty(g.getName()));
            }
        }
        // 获取最新的
        new GroupManager(getActivity()).getGroupManagers(userId, mClient.getGroupId(), "managers",
                true, 0L, new WeakRefResponseListener(this));
    }

    /**
     * Rebuilds the product section from scratch: a section header, a total row whose value view
     * becomes moneyUnitView, and an add row whose id R.id.action opens the product picker.
     * productIds is reset along with it.
     */
    private void saveDraft() {
        if (productList == null) {
            return;
        }
        productIds = new ArrayList<>();
        productList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View section = inflater.inflate(R.layout.list_section_item, productList, false);
        productList.addView(section);

        View statistics = inflater.inflate(R.layout.pref_item_a, productList, false);
        TextView totalText = statistics.findViewById(R.id.key);
        // The label takes all spare width, and the value keeps its own width, so the total sits at
        // the right edge.
        LinearLayout.LayoutParams keyPm = (LinearLayout.LayoutParams) totalText.getLayoutParams();
        keyPm.weight = 1;
        keyPm.width = 0;
        totalText.setLayoutParams(keyPm);

        totalText.setText(R.string.compact_money_hint);
        totalText.setGravity(Gravity.LEFT);
        statistics.findViewById(R.id.arrow).setVisibility(View.GONE);
        moneyUnitView = statistics.findViewById(R.id.value);
        LinearLayout.LayoutParams valuePm = (LinearLayout.LayoutParams) moneyUnitView.getLayoutParams();
        valuePm.weight = 0;
        valuePm.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        moneyUnitView.setLayoutParams(valuePm);

        moneyUnitView.setText(R.string.unit_money);
        productList.addView(statistics);

        View item = inflater.inflate(R.layout.pref_item_a, productList, false);
        item.setOnClickListener(this);
        item.setId(R.id.action);
        // 去掉分割线
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
        TextView key = item.findViewById(R.id.key);
        key.setText(R.string.add_category_course_title);

        ImageView imageView = item.findViewById(R.id.arrow);
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.ic_add_pressed);
        imageView.setImageDrawable(drawable);

        productList.addView(item);
    }

    /**
     * Keeps the fee text to a plain decimal with at most two fraction digits. Each setText call
     * fires the watcher again, so the text is reshaped until no rule applies.
     */
    private class AmountTextWatcher extends SimpleTextWatcher {
        private EditText editText;

        public AmountTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            if (s.toString().contains(".")) {
                // Digits beyond the second decimal are cut. For example, "3.456" becomes "3.45".
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3);
                    editText.setText(s);
                    editText.setSelection(s.length());
                }
            }
            // A lone "." becomes "0.", and the cursor goes after the point.
            if (s.toString().trim().equals(".")) {
                s = "0" + s;
                editText.setText(s);
                editText.setSelection(2);
            }

            // A leading zero is removed unless a point follows it. For example, "05" becomes "5",
            // while "0.5" stays as it is.
            if (s.toString().startsWith("0")
                    && s.toString().trim().length() > 1) {
                if (!s.toString().substring(1, 2).equals(".")) {
                    editText.setText(s.toString().substring(1));
                    editText.setSelection(editText.getText().length());
                }
            }
        }
    }


    // 删除合同条目
    private void removeProduct(String type) {
        productList.removeViewAt(productIndex);
        productIds.remove(type);
        if (StringUtils.isEmpty(mMsgId)) {
            productMap.remove(type);
        } else {
            productMap.get(type).status = "d";
        }
        int childCount = productList.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childView = productList.getChildAt(index);
            childView.setTag(R.id.value, index);
        }

        totalAmount = PaymentViewUtils.updateTotalAmount(getActivity(), productMap, moneyUnitView);

    }

    /**
     * Applies a preset renewal contract. The address JSON's "contractId" and "name" build a
     * relative contract, and the renewal row is shown even before a type is chosen. buildMessage
     * only sends it if the type is the renewal type.
     */
    private void showKeyboard() {
        if (StringUtils.isEmpty(address)) {
            return;
        }
        JsonObject pay = JsonUtil.parseJson(address).getAsJsonObject();
        Long id = JsonUtil.getElement(pay, "contractId").getAsLong();
        String name = JsonUtil.getElement(pay, "name").getAsString();
        relativeContract = new ContractResponse.ContractSummary();
        relativeContract.id = id;
        relativeContract.name = name;
        relativeContractItem.setVisibility(View.VISIBLE);
        relativeContractView.setText(relativeContract.name);
    }

}
