/*
 * Form for publishing a client authorization approval as a message of type "1266". Three rows
 * start pickers: a project picker (request 400), a group member picker for the approver (401), and
 * AuthorizeProductFragment for product prices (402). onActivityResult parses each returned JSON
 * into a field and shows it in its row. buildMessage rejects the form while any of the three is
 * missing. It then addresses the message to the approver and sets as its body a ContractDetail
 * JSON with the project, the overall discount and requested price, and each product's prices and
 * count.
 */
package cn.soldalix.architecture.crm.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户授权审批
 */
@FragmentName("PublishAuthorizeFragment")
public class PublishAuthorizeFragment extends BaseContentFragment {


    /**
     * Each selection is null until its picker returns a parsed result; buildMessage returns null
     * while any of them is null.
     */
    private ProjectListResp.Project selectedProject;
    private TextView groupNameView;
    private TextView priceView;
    private TextView projectView;
    private GroupRelationInfo selectedGroupRelation;
    private ContractDetail selectedPriceInfo;

    /**
     * The user id is stored under the "group_id" key and the real name under "group_name".
     */
    public static final Intent newIntent(Context context, String groupNumber, String userId, String realName) {
        Intent intent = NormalActivity.newFragmentIntent(context, PublishAuthorizeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", userId);
        intent.putExtra("group_name", realName);
        return intent;
    }

    /**
     * Shows the selected approver's name; with no approver the label is left untouched.
     */
    private void clearGridDeleteMode() {
        if (null != selectedGroupRelation) {
            groupNameView.setText(StringUtil.nullToEmpty(selectedGroupRelation.getName()));
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.author_hint;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_author_title;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_authorize_fragment;
    }

    @Override
    protected void setupRecommendCheckbox(View view) {}

    @Override
    protected String getMessageType() {
        return "1266";
    }

    @Override
    protected Message buildMessage(boolean isSave) {
        // If the base message can't be built, null is returned as is.
        Message message = super.buildMessage(isSave);
        if (null != message) {
            // The checks stop at the first one that returns true, in the order project, approver,
            // price, and any true result blocks sending.
            if (validateInput(selectedProject, 1, R.string.publish_group_evaluate_remark_category)
                    || validateInput(selectedGroupRelation, 1, R.string.crm_audit)
                    || validateInput(selectedPriceInfo, 1, R.string.authorize_price)) {
                return null;
            }
            List<PraiseInfo> toUsers = new ArrayList<PraiseInfo>(1);
            PraiseInfo info;
            // The approver is the single recipient, added with the role "to".
            info = PraiseInfo.fromRelation(selectedGroupRelation, "to");
            toUsers.add(info);
            message.setToUsers(toUsers);

            // A fresh ContractDetail is built so only the project, discount, requested price and
            // per-product fields below go into the message body.
            ContractDetail contractDetail = new ContractDetail();
            contractDetail.setProjectId(selectedProject.getId());
            contractDetail.setProjectName(selectedProject.getName());
            contractDetail.discount = selectedPriceInfo.discount;
            contractDetail.requestPrice = selectedPriceInfo.requestPrice;
            contractDetail.children = new ArrayList<ContractDetail.ContractProduct>();
            List<ContractDetail.ContractProduct> pros = selectedPriceInfo.getProducts();

            if (Utility.isNotEmpty(pros)) {
                for (ContractDetail.ContractProduct p : pros) {
                    ContractDetail.ContractProduct product = new ContractDetail.ContractProduct();
                    product.setProductId(p.getProductId());
                    product.setProductName(p.getProductName());
                    product.productPrice = p.productPrice;
                    product.requestPrice = p.requestPrice;
                    // The count sent is the product's current number from getNum, not its stored
                    // productCount.
                    product.productCount = p.getNum();
                    product.discount = p.discount;
                    contractDetail.children.add(product);
                }
            }
            message.setMsgJson(contractDetail.toJsonString());
        }
            return message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            String text;
            switch (requestCode) {
                // A missing, empty or unparseable project result leaves the previous project
                // selected.
                case 400: {//项目
                    if (data == null) {
                        return;
                    }
                    String text1 = data.getStringExtra("text");
                    if (StringUtil.isEmpty(text1)) {
                        return;
                    }

                    ProjectListResp.Project project = ProjectListResp.Project.parseJson(text1);
                    if (null == project) {
                        return;
                    }
                    selectedProject = project;
                    text = StringUtil.nullToEmpty(selectedProject.getName());
                    projectView.setText(text);
                    break;
                }
                case 401: {//审批人
                    String userInfo = data.getStringExtra("text");
                    // An empty result clears both the approver and its label.
                    if (StringUtil.isEmpty(userInfo)) {
                        groupNameView.setText("");
                        selectedGroupRelation = null;
                        return;
                    }

                    GroupRelationInfo relationInfo = null;

                    try {
                        TypeToken<GroupRelationInfo> token = new TypeToken<GroupRelationInfo>() {
                        };
                        Type type = token.getType();
                        relationInfo = GsonUtil.getGson().fromJson(userInfo, type);
                    } catch (Exception e) {
                        // A parse failure is only logged, and the approver field then becomes
                        // null.
                        e.printStackTrace();
                    }

                    selectedGroupRelation = relationInfo;
                    clearGridDeleteMode();
                    break;
                }
                case 402: {//授权申请产品
                    if (data == null) {
                        return;
                    }
                    String text1 = data.getStringExtra("text");
                    if (StringUtil.isEmpty(text1)) {
                        return;
                    }
                    // An unparseable order keeps the previous price selection; a parsed one shows
                    // its requested price and discount together in the row.
                    ContractDetail order = ContractDetail.parse(text1);
                    if (order == null) {
                        return;
                    }
                    selectedPriceInfo = order;
                    text = getString(R.string.yuan_and_discount_fmt, selectedPriceInfo.requestPrice, selectedPriceInfo.discount);
                    priceView.setText(text);
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.project_item) {
            Intent intent = NormalActivity.newProjectPickerIntent(getActivity(), null, null, groupNumber, Integer.valueOf(1));
            startActivityForResult(intent, 400);

        } else if (id == R.id.approval_item) {//审批人
            // The current approver's user id is passed as preselected, so the member picker opens
            // with it marked.
            ArrayList<String> selected = null;
            if (null != selectedGroupRelation) {
                selected = new ArrayList<String>();
                selected.add(selectedGroupRelation.getUserId());
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, selected);
            startActivityForResult(intent, 401);

        } else if (id == R.id.authorize_price_item) {
            // The current price selection goes to the editor as JSON; when there is none,
            // newIntent adds no text extra.
            String json = null;
            if (null != selectedPriceInfo) {
                json = selectedPriceInfo.toJsonString();
            }
            Intent intent = AuthorizeProductFragment.newIntent(getActivity(), groupNumber, json, getString(R.string.authorize_price));
            startActivityForResult(intent, 402);

        } else {

            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each row uses this fragment as its click listener, and the returned TextViews are the
        // ones onActivityResult writes the chosen values into.
        projectView = UIAction.bindRequiredValueItem(view, R.id.project_item, R.string.publish_group_evaluate_remark_category, this, false);

        groupNameView = UIAction.bindRequiredValueItem(view, R.id.approval_item, R.string.crm_audit, this, false);

        priceView = UIAction.bindRequiredValueItem(view, R.id.authorize_price_item, R.string.authorize_price, this, false);
    }
}
