/*
 * Shows one CRM contract, stored as a message record, as a read-only detail page and routes taps
 * on its rows to related screens. onCreate reads the group number, group name and message id from
 * the arguments, onViewCreated binds the views, and onActivityCreated calls popFragment, which
 * shows any cached summary and sends a summary request and a message request. handleResponse
 * dispatches on request id: one id re-reads the local ContentRecord and passes it to bindContract,
 * one refreshes the summary list, and one opens a client screen. bindContract fills the ids that
 * onClick later uses to navigate. Editing is started with request code 2, and onActivityResult
 * reloads the page through popFragment when that code returns.
 */
package cn.soldalix.architecture.crm.contract;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.content.ContentQueries.ContentRecord;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.content.ContentQueries.MessageMember;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.ClientSummaryResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.ninegrid.NineGridLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PaymentViewUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description :合同详情
 */
@FragmentName("ContractDetailFragment")
public class ContractDetailFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Group identity used by the navigation intents; popFragment overwrites these from the local
     * group row when one is found.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    /**
     * Set by bindContract: true for the record's creator, otherwise taken from the group-manager
     * check; it gates the edit button.
     */
    private boolean editable;
    private String sourceType;
    /**
     * The four ids below are filled by bindContract as strings, and are empty when the parsed
     * contract has no value; onClick reads them.
     */
    private String referralId; //转介绍id
    private String clientId; //客户id
    private String channelId; //渠道id
    private String projectId; //项目id
    /**
     * Id of the message that holds the contract, taken from the "msg_id" argument; it keys every
     * query and request on this page.
     */
    private String msgId;

    private TextView clientNameView;
    private View channelItem;
    private TextView channelNameView;
    private View referralItem; //转介绍客户
    private TextView referralNameView; // 转介绍名称
    private TextView signDateView; //签约日期
    private TextView overDateView; //结束日期
    private TextView toView;
    private TextView typeNameView;
    private TextView contractNameView;
    private TextView projectView;
    private TextView confirmView;
    private TextView planDateView;
    private TextView startFeeView;
    private TextView yearFeeView;
    private TextView remarkView;
    private TextView renewContractView; // 续签合同
    private LinearLayout productList;
    private LinearLayout summaryList;
    private LinearLayout paymentList; //回款
    private View relativeItem; //关联合同
    private NineGridLayout imageGrid;
    /**
     * The stored record last passed to bindContract; the edit branch of onClick reads its state
     * and raw JSON, so that branch relies on bindContract having run first.
     */
    private ContentRecord contractDetail;

    // 设置文本
    private void setMoneyText(TextView view, double money) {
        // String.valueOf on a double always prints a decimal part, so 1200 shows as "1200.0"; the
        // view is then made non-focusable and disabled so the amount stays read-only.
        view.setText(String.valueOf(money));
        view.setFocusable(false);
        view.setEnabled(false);
    }

    /**
     * Fills every contract view from a stored record whose JSON body is parsed into a
     * ContractDetail; it returns early, leaving views as they were, when the JSON is empty or
     * cannot be parsed.
     */
    private void bindContract(ContentRecord record) {
        contractDetail = record;
        String createId = record.getFromUserId();
        String userId = getCurrentUserId();
        // The creator is always editable; anyone else is editable only if GroupMember.isManager
        // reports a manager for this group.
        if (StringUtils.isEqual(createId, userId)) {
            editable = true;
        } else {
            editable = GroupMember.isManager(getActivity(), groupNumber, userId, userId);
        }

        String contractInfo = record.getJson();
        if (StringUtils.isEmpty(contractInfo)) {
            return;
        }
        // This local ContractDetail hides the field of the same name, so the field keeps the
        // ContentRecord assigned above while the lines below read the parsed contract.
        ContractDetail contractDetail = ContractDetail.parse(contractInfo);
        if (contractDetail == null) {
            return;
        }

        // The edit button is added only for an editable record whose state is 4, 3 or 1; a null
        // state becomes "null" and matches none of them.
        if (editable && ("4".equals(String.valueOf(record.getState())) || "3".equals(String.valueOf(record.getState())) || "1".equals(String.valueOf(record.getState())))) {
            UIAction.setRightTitleButton(getView(), R.string.edit, this);
        }
        typeNameView.setText(StringUtils.nullToEmpty(contractDetail.getTypeName()));

        // Referral and renewal rows are hidden by default and only made visible here, matched
        // against localized type names; this method never sets them back to GONE.
        if (StringUtils.isEqual(contractDetail.getTypeName(), getString(R.string.crm_referral_contract))) {
            referralItem.setVisibility(View.VISIBLE);
        } else if (StringUtils.isEqual(contractDetail.getTypeName(), getString(R.string.crm_contract_relative_continut))) {
            relativeItem.setVisibility(View.VISIBLE);
            renewContractView.setText(contractDetail.renewContractName);
        }
        contractNameView.setText(StringUtils.nullToEmpty(contractDetail.getName()));
        projectView.setText(StringUtils.nullToEmpty(contractDetail.getProjectName()));
        referralNameView.setText(StringUtils.nullToEmpty(contractDetail.getReferralName()));
        clientNameView.setText(StringUtils.nullToEmpty(contractDetail.getClientName()));

        // The channel row is shown only when an agent name exists and is otherwise hidden.
        if (!StringUtils.isEmpty(contractDetail.getAgentName())) {
            channelNameView.setText(StringUtils.nullToEmpty(contractDetail.getAgentName()));
            channelItem.setVisibility(View.VISIBLE);
        } else {
            channelItem.setVisibility(View.GONE);
        }
        String deliveryDate = contractDetail.deliveryDate;
        // The planned date is written only when a delivery date exists, so without one the view
        // keeps any earlier text.
        if (StringUtils.isNotEmpty(deliveryDate)) {
            setDateText(deliveryDate, planDateView);
        }
        // The renewal name is written here for every type, not only in the renewal branch above.
        renewContractView.setText(StringUtils.nullToEmpty(contractDetail.renewContractName));
        Utility.setGroupNames(getActivity(), toView, contractDetail.getRelations(), R.string.group_info_count_fmt);

        setDateText(contractDetail.getStartDate(), signDateView); //设置签约时间
        setDateText(contractDetail.getDueDate(), overDateView); // 结束时间
        // Null amounts display as 0; for example a null total shows "0.0" through setMoneyText.
        double totalAmount = contractDetail.getTotalAmount() == null ? 0 : contractDetail.getTotalAmount().doubleValue(); // 合同开始金额
        double feeAmount = contractDetail.getAnnualServiceFee() == null ? 0 : contractDetail.getAnnualServiceFee().doubleValue(); // 年服务费
        setMoneyText(startFeeView, totalAmount);
        setMoneyText(yearFeeView, feeAmount);

        // Ids become "" when absent; the client and referral branches of onClick test for empty
        // and ignore the tap.
        clientId = contractDetail.getClientId() == null ? "" : String.valueOf(contractDetail.getClientId());
        referralId = contractDetail.getReferralId() == null ? "" : String.valueOf(contractDetail.getReferralId());
        channelId = contractDetail.getAgentId() == null ? "" : String.valueOf(contractDetail.getAgentId());
        projectId = contractDetail.getProjectId() == null ? "" : String.valueOf(contractDetail.getProjectId());

        Long renewContractId = contractDetail.renewContractId;
        //产品
        List<ContractDetail.ContractProduct> list = contractDetail.getProducts();
        // Product and payment sections are rebuilt only when their lists are non-empty; with an
        // empty list the existing rows stay.
        if (Utility.isNotEmpty(list)) {
            showProducts(list);
        }

        // 回款
        List<ContractDetail.Payment> paymentList = contractDetail.payments;
        if (Utility.isNotEmpty(paymentList)) {
            showPayments(paymentList);
        }

        // Reads local message members of type "executor" for this message; only the first member's
        // name is shown, and the view is cleared when there are none.
        ArrayList<MessageMember> messageMembers = MessageMember.listMembersByType(ClassTreeContract.MmUris.mmUri,
                getActivity(), msgId, getCurrentUserId(), "executor");
        if (Utility.isEmpty(messageMembers)) {
            confirmView.setText("");
        } else {
            MessageMember member = messageMembers.get(0);
            confirmView.setText(StringUtils.nullToEmpty(member.getName()));
        }

        String remark = contractDetail.remark;
        remarkView.setText(StringUtils.nullToEmpty(remark));

        // Local attachments of this message are turned into Media objects for the image grid; the
        // grid is hidden when there are none.
        ArrayList<Attachment> images = Attachment.queryLocalUrisByType(getActivity(), ClassTreeContract.AttaUris.attaUri, msgId, getCurrentUserId());
        if (Utility.isNotEmpty(images)){
            ArrayList<Media> medias = new ArrayList<>();
            for (Attachment attachment : images){
                Media media = new Media();
                copyToMedia(attachment, media);
                medias.add(media);
            }
            imageGrid.setMedia(medias);
        }
        imageGrid.setVisibility(Utility.isNotEmpty(images) ? View.VISIBLE : View.GONE);

    }

    /**
     * Adds one summary row. The view-type tag value 1 is what onClick checks to route the tap, and
     * the item itself becomes the view tag.
     */
    private void addSummaryItem(ClientSummaryResp.SummaryItem item, boolean isLast, LayoutInflater inflater) {
        View itemRootView = inflater.inflate(R.layout.pref_item_a, summaryList, false);
        View itemView = itemRootView.findViewById(R.id.item);
        itemView.setTag(R.id.tag_item_view_type, 1);
        TextView keyTv = (TextView) itemRootView.findViewById(R.id.key);
        TextView valueTv = (TextView) itemRootView.findViewById(R.id.value);
        summaryList.addView(itemRootView);

        // The last row drops its divider background while keeping its padding.
        if (isLast) {
            UIAction.setBackgroundKeepPadding(itemView, R.drawable.bg_pref_item_divider_none);
        }

        itemView.setTag(item);
        itemView.setOnClickListener(this);
        keyTv.setText(StringUtils.nullToEmpty(item.getName()));
        // The count is written first, and a non-empty latest app name replaces it; for count 5 and
        // app name "X" the row shows "X".
        if (item.getCount() != null) {
            valueTv.setText(String.valueOf(item.getCount()));
        }
        if (!StringUtils.isEmpty(item.getLatestAppName())) {
            valueTv.setText(item.getLatestAppName());
        }
    }

    /**
     * Rebuilds the summary list from scratch on each call, so the cached result and the later
     * network result never stack; it returns when the list view is not yet bound.
     */
    private void showSummary(ClientSummaryResp resp) {
        if (summaryList == null) {
            return;
        }
        summaryList.removeAllViews();
        List<ClientSummaryResp.SummaryItem> summary = resp.getSummarys();
        // A null or empty summary hides the whole list.
        if (summary == null || summary.isEmpty()) {
            summaryList.setVisibility(View.GONE);
            return;
        } else {
            summaryList.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // count is 1-based so it equals the list size on the last item; with three items only the
        // third is flagged as last.
        int count = 1;
        for (ClientSummaryResp.SummaryItem item : summary) {
            addSummaryItem(item, count == summary.size(), inflater);
            count++;
        }

    }

    /**
     * Parses a GMT timestamp and shows it as a local date; empty input clears the view, and text
     * that cannot be parsed is shown as given.
     */
    private void setDateText(String dateText, TextView textView) {
        String nowDate = "";
        if (!StringUtils.isEmpty(dateText)) {
            Date newDate = TimeFormatUtil.parseGmtTime(getActivity(), dateText);
            nowDate = newDate != null ? TimeFormatUtil.formatDate(getActivity(), newDate) : dateText;
        }
        textView.setText(StringUtils.nullToEmpty(nowDate));
    }

    /**
     * Clears the payment list and adds a section header, then one row per payment with its date as
     * key and its amount as value.
     */
    private void showPayments(List<ContractDetail.Payment> paymentList) {
        this.paymentList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int count = 1;
        // 集合头部标签item
        View itemView1 = inflater.inflate(R.layout.list_section_item, this.paymentList, false);
        TextView sectionTitleTv = (TextView) itemView1.findViewById(R.id.section_title);
        sectionTitleTv.setText(R.string.crm_pay_type);
        this.paymentList.addView(itemView1);
        for(ContractDetail.Payment payment : paymentList) {
            // Null payments are skipped, and so are payments whose payTime cannot be parsed; such
            // a row is inflated but never added.
            if(payment == null) {
                continue;
            }
            // 每条item
            View itemView = inflater.inflate(R.layout.pref_item, this.paymentList, false);
            TextView keyTv =(TextView) itemView.findViewById(R.id.key);
            TextView valueTv = (TextView) itemView.findViewById(R.id.value);
            valueTv.setGravity(Gravity.RIGHT);
            Date date = TimeFormatUtil.parseDate(getActivity(), payment.payTime);
            if (date == null) {
                continue;
            }
            keyTv.setText(StringUtils.nullToEmpty(TimeFormatUtil.formatDate(getActivity(), date)));
            valueTv.setText(getString(R.string.select_greeting_card_amount, payment.money));
            // The no-divider background goes on the row whose count equals the list size; with
            // three valid payments that is the third row.
            if (count == paymentList.size()) {
                UIAction.setBackgroundKeepPadding(itemView, R.drawable.bg_pref_item_divider_none);
            }
            this.paymentList.addView(itemView);
            count ++;
        }
    }

    /**
     * Clears the product list and adds a section header, one row per product not marked deleted,
     * and a total row.
     */
    private void showProducts(List<ContractDetail.ContractProduct> products) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (productList == null) {
            return;
        }
        productList.removeAllViews();
        View sectionView = inflater.inflate(R.layout.list_section_item, productList, false);
        ((TextView) sectionView.findViewById(R.id.section_title)).setText(R.string.crm_contract_product_section);
        productList.addView(sectionView);
        int count=1;
        // Running total kept as BigDecimal; each amount passes through BigDecimal.valueOf(double),
        // so 100.5 and 200 sum to 300.5.
        BigDecimal bigDecimal = new BigDecimal(0);
        View itemView = null;
        TextView key;
        TextView value;
        for (ContractDetail.ContractProduct product : products) {
            // Products whose status is "d" are left out of both the rows and the total.
            if("d".equals(product.status)){ // "d", 删除的，
                continue;
            }
            itemView = inflater.inflate(R.layout.pref_item, productList, false);
            productList.addView(itemView);
            key = (TextView) itemView.findViewById(R.id.key);
            value = (TextView) itemView.findViewById(R.id.value);
            value.setGravity(Gravity.RIGHT);
            key.setText(StringUtils.nullToEmpty(product.getProductName()));
            PaymentViewUtils.setItemText(getActivity(), value, product);
            bigDecimal =  bigDecimal.add(BigDecimal.valueOf(product.getAmount().doubleValue()));
            count ++;
        }
        // itemView holds the last product row added, so only that row loses its divider; when
        // every product is skipped it stays null and nothing changes.
        if (itemView != null) {
            UIAction.setBackgroundKeepPadding(itemView, R.drawable.bg_pref_item_divider_none);
        }
        //合计
        itemView = inflater.inflate(R.layout.pref_item, productList, false);
        key = (TextView) itemView.findViewById(R.id.key);
        key.setText(R.string.compact_money_hint);
        value = (TextView) itemView.findViewById(R.id.value);
        value.setGravity(Gravity.RIGHT);
        String money = bigDecimal.toString();
        value.setText(getString(R.string.select_greeting_card_amount, money));
        // The total row is inserted at index 1, right after the section header, so it appears
        // above the product rows.
        productList.addView(itemView, 1);
    }

    /**
     * Loads or reloads the page; called on first creation and when request code 2 returns. It does
     * nothing when no group number was passed.
     */
    private void popFragment() {
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }

        // Refreshes the group fields from the local group table; if no row exists the argument
        // values stay.
        GroupInfo2 groupInfo = GroupInfo2.queryByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (groupInfo != null) {
            groupId = groupInfo.getGroupId();
            groupNumber = groupInfo.getNumber();
            groupName = groupInfo.getName();
            sourceType = groupInfo.getSourceType();
        }

        String userId = getCurrentUserId();
        // The cache key combines the user, the "contract_summary" type and the message id; a
        // cached result is shown only when its code is 1, before the network result arrives.
        String key = CrmManager.buildCrmFileKey(userId, null, "contract_summary",
                null, null, msgId, null);
        ClientSummaryResp resp = Utility.readCacheFile(getActivity(), userId, key, ClientSummaryResp.class);
        if (resp != null && resp.getCode() == 1) {
            showSummary(resp);
        }

        // The loading indicator shown here is dismissed in handleResponse when the message
        // response arrives; the summary branch there does not dismiss it.
        showLoadingWithId(R.string.loading_data, false);
        ensureHandler();
        CrmManager manager = new CrmManager(getActivity().getApplicationContext());
        // Both requests report back through a WeakRefResponseListener into handleResponse.
        manager.getCrmContractSummary(getCurrentUserId(), msgId, "contract_summary", true, new WeakRefResponseListener(this));

        MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
        messageManager.getMessageById2(msgId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_detail, container, false);
    }

    /**
     * Copies attachment fields into a Media for the image grid, turning the stored URL into a full
     * URL with UrlHelper and the numeric status into a string or null.
     */
    public void copyToMedia(Attachment attachment, Media media){
        media.setId(Long.valueOf(attachment.getId()));
        media.setType(attachment.getType());
        media.setUrl(UrlHelper.getFullUrl(attachment.getUrl()));
        media.setLocalUri(attachment.getLocalUri());
        media.setFileName(attachment.getName());
        media.setMimeType(attachment.getMimeType());
        media.setSize(attachment.getSize());
        media.setStatus(attachment.getStatus() == null ? null : String.valueOf(attachment.getStatus()));
        media.setDescription(attachment.getDescription());
        Long downLoadRate = attachment.getDownloadRate();
        // Download rate and play time are set only when present, so a null leaves the Media's own
        // value in place.
        if(downLoadRate != null){
            media.setDownloadRate(downLoadRate);
        }
        Long playTime = attachment.getPlayTime();
        if(playTime != null){
            media.setPlayTime(playTime);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses may arrive after the fragment is detached; they are dropped then so no views
        // or activity are touched.
        if (!isAdded()) {
            return;
        }

        int requestCode = response.getRequestInfo().getRequestId();
        switch (requestCode) {
            case 1034:
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                // On a code other than 1 the record is not re-read; the stored record is then
                // queried by message id in this group's message URI and bound.
                if (messageResp == null || messageResp.getCode() != 1) {
                    return;
                }
                ContentRecord record = ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber),
                        msgId, getCurrentUserId());
                if (record == null) {
                    return;
                }
                bindContract(record);
                return;
            case 3861:
                // A summary response with code 1 replaces the summary list; other codes leave it
                // as it is.
                ClientSummaryResp resp = (ClientSummaryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                showSummary(resp);
                return;
            case 3847:
                dismissProgress();
                // This branch completes the client tap in onClick when no local group existed: a
                // failure shows the response message, and success opens the first returned group
                // as client detail.
                ClientResp clientResp = (ClientResp) response.getData();
                if (clientResp == null || clientResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, this.getActivity(), response, 0);
                    return;
                }
                List<GroupInfo> groupInfos = clientResp.getGroups();
                if (groupInfos == null || groupInfos.isEmpty()) {
                    return;
                }
                GroupInfo clientInfo = groupInfos.get(0);
                Intent intent = NormalActivity.newClientDetailIntent(getActivity(), String.valueOf(clientInfo.getId()),
                        clientInfo.getNumber(), clientInfo.getName(), groupNumber);
                startActivity(intent);
                return;
        }
        super.handleResponse(response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        popFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        switch (requestCode) {
            case 2:
                popFragment();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent = null;
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
            return;
        } else if (id == R.id.crm_contract_to_item) { //接收方
            // The recipients screen needs the local group row; without it the tap is ignored.
            GroupInfo2 groupInfo = GroupInfo2.queryByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber,
                    getCurrentUserId());
            if (groupInfo == null) {
                return;
            }

            intent = NormalActivity.newMessageMembersIntent(getActivity(), msgId, "to", false, groupNumber, groupInfo.getGroupId(), groupInfo.getName(),
                    groupInfo.getSourceType(), getString(R.string.crm_contract_to));

        } else if (id == R.id.crm_contract_client_item) { //客户被点击
            if (StringUtils.isEmpty(clientId)) {
                return;
            }
            // When the client's group is not stored locally, the client info is fetched and
            // handleResponse opens the detail from the response instead of here.
            GroupInfo2 groupInfo2 = GroupInfo2.queryById(getActivity(), ClassTreeContract.GUris.gUri,
                    clientId, getCurrentUserId());
            if (groupInfo2 == null) {
                showLoadingWithId(R.string.loading_data, false);
                ensureHandler();
                CrmManager manager = new CrmManager(getActivity().getApplication());
                manager.getClientInfo(clientId, getCurrentUserId(), 0L, new WeakRefResponseListener(this));
                return;
            }
            intent = NormalActivity.newClientDetailIntent(getActivity(), clientId, groupInfo2.getNumber(), groupInfo2.getName(), groupNumber);

        } else if (id == R.id.crm_referral_client_item) { //转介绍客户
            if (StringUtils.isEmpty(referralId)) {
                return;
            }

            // Same lookup as the client branch, using the referral id; a missing local row
            // triggers the same client-info request.
            GroupInfo2 groupInfo2 = GroupInfo2.queryById(getActivity(), ClassTreeContract.GUris.gUri, referralId,
                    getCurrentUserId());
            if (groupInfo2 == null) {
                showLoadingWithId(R.string.loading_data, false);
                ensureHandler();
                CrmManager manager = new CrmManager(getActivity().getApplication());
                manager.getClientInfo(referralId, getCurrentUserId(), 0L, new WeakRefResponseListener(this));
                return;
            }
            intent = NormalActivity.newClientDetailIntent(getActivity(), referralId, groupInfo2.getNumber(),
                    groupInfo2.getName(), groupNumber);

        } else if (id == R.id.channel_item) { //渠道点击
            // The channel id is passed even when empty.
            intent = NormalActivity.newChannelDetailIntent(getActivity(), groupId, groupNumber, sourceType, groupName, channelId);

        } else if (id == R.id.crm_contract_project_item) {
            intent = NormalActivity.newProjectDetailIntent(getActivity(), groupNumber, projectId);
            // The project id is also sent as the "from_view_id" extra.
            intent.putExtra("from_view_id", projectId);
        } else if (id == R.id.title_right_btn) {
            // Status "4" opens EditApproveContractFragment. The other editable statuses open
            // ContractEditFragment with the raw JSON. Both use request code 2, and
            // onActivityResult reloads the page when that code returns.
            if ("4".equals(String.valueOf(contractDetail.getState()))) {
                intent = EditApproveContractFragment.buildIntent(getActivity(), groupNumber, groupId, groupName,
                        sourceType, msgId);
            } else {
                // Opens ModifyContractFragment inside NormalActivity, passing the message id and
                // the record's raw JSON.
                intent = NormalActivity.newFragmentIntent(getActivity(), groupId, groupNumber, sourceType,
                        groupName, ModifyContractFragment.class);
                intent.putExtra("msg_id", msgId);
                intent.putExtra("msgJson_text", contractDetail.getJson());
            }
            startActivityForResult(intent, 2);
            return;
        } else if (id == R.id.item) {
            //跳转动态
            Integer type = (Integer) view.getTag(R.id.tag_item_view_type);
            if (type == null) {
                return;
            }
            switch (type) {
                case 1: // 概要
                    ClientSummaryResp.SummaryItem summaryItem = (ClientSummaryResp.SummaryItem) view.getTag();
                    if (summaryItem == null) {
                        return;
                    }
                    Long id1 = summaryItem.getMsgId();
                    GroupInfo2 groupInfo2 = GroupInfo2.queryByNumber(getActivity(),
                            ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
                    if (groupInfo2 == null) {
                        return;
                    }

                    // A summary item with its own message id opens search type 7 filtered by that
                    // id as category; otherwise search type 11 filters by this contract's message
                    // id and the item's message type.
                    if (id1 != null) {
                        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(
                                groupInfo2.getGroupId(), groupNumber, groupInfo2.getSourceType(), groupInfo2.getName());
                        searchParams.setSearchType(7);
                        searchParams.setCategoryId(String.valueOf(id1));
                        searchParams.setTitle(summaryItem.getName());
                        intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
                    } else {
                        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(
                                groupInfo2.getGroupId(), groupNumber, groupInfo2.getSourceType(), groupInfo2.getName());
                        searchParams.setSearchType(11);
                        searchParams.setMsgId(msgId);
                        searchParams.setMessageType(summaryItem.getType());
                        searchParams.setTitle(summaryItem.getName());
                        intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
                    }
                    break;
                default:
                    return;
            }
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; a missing or empty "msg_id" closes the page, since every
        // query depends on it.
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        msgId = bundle.getString("msg_id");
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_contract_detail_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // The group name from the arguments is shown as the subtitle; a null name shows empty.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

        view.findViewById(R.id.crm_contract_client_item).setOnClickListener(this);
        clientNameView = (TextView) view.findViewById(R.id.crm_contract_client);

        channelItem = view.findViewById(R.id.channel_item);
        referralItem = view.findViewById(R.id.crm_referral_client_item);
        referralItem.setOnClickListener(this);
        channelItem.setOnClickListener(this);
        channelNameView = (TextView) view.findViewById(R.id.crm_contract_channel);

        toView = (TextView) view.findViewById(R.id.crm_contract_to);
        signDateView = (TextView) view.findViewById(R.id.crm_contract_sign_date);
        overDateView = (TextView) view.findViewById(R.id.crm_contract_over_date);
        productList = (LinearLayout) view.findViewById(R.id.product_list);
        typeNameView = (TextView) view.findViewById(R.id.crm_contract_type_name);
        contractNameView = (TextView) view.findViewById(R.id.crm_contract_name);

        view.findViewById(R.id.crm_contract_project_item).setOnClickListener(this);
        projectView = (TextView) view.findViewById(R.id.crm_contract_project);
        referralNameView = (TextView) view.findViewById(R.id.crm_referral_client_name);
        confirmView = (TextView) view.findViewById(R.id.crm_contract_confirm);
        // The planned-date row is built by UIAction with right-aligned text and no click listener.
        planDateView = UIAction.bindRightAlignedClickItem(view, R.id.crm_contract_plan_date_item, R.string.crm_contract_plan, null);
        // Each money row is a compound view whose key, value and unit children are filled here;
        // bindContract later writes only the value.
        View startFee = view.findViewById(R.id.crm_start_fee);

        TextView startFeeNameView = (TextView) startFee.findViewById(R.id.key);
        startFeeNameView.setText(R.string.crm_contract_start_fee);

        startFeeView = (TextView) startFee.findViewById(R.id.value);
        ((TextView) startFee.findViewById(R.id.unit)).setText(R.string.unit_money);
        View yearFee = view.findViewById(R.id.crm_year_fee);
        TextView yearFeeNameView = (TextView) yearFee.findViewById(R.id.key);
        yearFeeNameView.setText(R.string.crm_contract_year_fee);
        yearFeeView = (TextView) yearFee.findViewById(R.id.value);
        ((TextView) yearFee.findViewById(R.id.unit)).setText(R.string.unit_money);
        summaryList = (LinearLayout) view.findViewById(R.id.summary_item);

        relativeItem = view.findViewById(R.id.crm_contract_relative);
        // The renewal name view comes from the same relative item that relativeItem refers to.
        renewContractView = UIAction.bindRequiredItem(view, R.id.crm_contract_relative, R.string.crm_contract_relative, true);
        paymentList = (LinearLayout) view.findViewById(R.id.payment_list);

        remarkView = (TextView) view.findViewById(R.id.remark);
        imageGrid = (NineGridLayout) view.findViewById(R.id.images);
        // Tapping a grid image opens the image viewer at that position with saving enabled.
        imageGrid.setItemClickListener(new NineGridLayout.OnItemClickListener(){
            @Override
            public void onItemClick(int position, ArrayList<ViewImage> list) {
                Intent intent = ViewImages.newIntentForImages(getActivity(), list, position);
                ViewImages.putSaveEnabled(intent, true);
                startActivity(intent);
            }
        });
    }
}
