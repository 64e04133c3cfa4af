/*
 * Shows the expected deal for one CRM project found by msg_id. Each product gets a row with its
 * name, price, quantity and amount, followed by an optional total. onActivityCreated binds a
 * cached response with code 1 and then requests fresh data. onResponse binds request 3857 again
 * through bindData, and only the first project in the list is used.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * crm项目预计成交
 */
@FragmentName("ProjectMoneyPredictDetailFragment")
public class ProjectMoneyPredictDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView totalMoneyView;

    /**
     * The row containing totalMoneyView, hidden when there is no total to show.
     */
    private View totalMoneyItem;

    private LinearLayout productList;

    /**
     * Read from the msg_id argument. Used both in the cache key and in the request.
     */
    private String msgId;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.project_money_predict,container,false);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 3857:
                ProjectListResp resp = (ProjectListResp) response.getData();
                // A failed or missing response is ignored silently, so any cached content already
                // bound stays on screen.
                if (resp != null && resp.getCode() == 1) {
                    bindData(resp);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    private void bindData(ProjectListResp resp) {
        List<ProjectListResp.Project> items = resp.getProjects();
        // Each early return leaves the previous rows and total untouched, including when the first
        // project has no products.
        if(items == null || items.isEmpty()) {
            return;
        }
        // Only the first project in the response is shown.
        ProjectListResp.Project value = items.get(0);
        if(value == null) {
            return;
        }
        List<ContractDetail.ContractProduct> products = value.getProducts();
        if(products == null || products.isEmpty()) {
            return;
        }
        addAmountItems(products);
        String total = value.getExpectTotalAmountText();
        // The total row is shown only when the server sends non-empty total text.
        if(StringUtils.isEmpty(total)) {
            totalMoneyItem.setVisibility(View.GONE);
        } else {
            totalMoneyItem.setVisibility(View.VISIBLE);
            totalMoneyView.setText(total);
        }
    }

    private void addAmountItems(List<ContractDetail.ContractProduct> infos) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Guards against a call made before onViewCreated has found the list container.
        if(productList == null) {
            return;
        }
        // Clearing first makes a second bind replace the rows. For example, 2 cached products
        // followed by 3 from the network leaves 3 rows, not 5.
        productList.removeAllViews();
        for(ContractDetail.ContractProduct info : infos) {
            View itemView = inflater.inflate(R.layout.amount_count_value_item, productList, false);
            // Inflated without attaching and then added, so the row takes its layout params from
            // productList.
            productList.addView(itemView);
            // 产品/服务名称
            TextView name = (TextView) itemView.findViewById(R.id.section_title);
            // 单价
            TextView money = (TextView) itemView.findViewById(R.id.crm_contract_price);
            // 数量
            TextView number = (TextView) itemView.findViewById(R.id.crm_contract_num);
            // 金额
            TextView amount = (TextView) itemView.findViewById(R.id.crm_contract_amount);
            name.setText(info.getProductName());
            // A null price, quantity or amount shows as an empty string. Any other value is shown
            // through its toString.
            money.setText(String.valueOf(info.getPrice() == null ? "" : info.getPrice()));
            number.setText(String.valueOf(info.getNum() == null ? "" : info.getNum()));
            amount.setText(String.valueOf(info.getAmount() == null ? "" : info.getAmount()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        String userId = getCurrentUserId();
        String type = "project_detail";
        // The same type string goes into the cache key and the request below.
        String key = CrmManager.buildCrmFileKey(userId, null, type, null, null, msgId, null);
        ProjectListResp resp = Utility.readCacheFile(context, userId, key, ProjectListResp.class);
        if (resp != null && resp.getCode() == 1) {
            bindData(resp);
        }
        ensureHandler();
        CrmManager manager = new CrmManager(context);
        manager.getCrmProjectDetailByMsgId(userId, msgId, type, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be present, since getArguments is used without a null check.
        msgId = bundle.getString("msg_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view,R.drawable.ic_back,this);
        UIAction.setTitleRes(this, R.string.crm_project_money);
        productList = (LinearLayout) view.findViewById(R.id.product_list);
        totalMoneyView = (TextView) view.findViewById(R.id.crm_total_money);
        totalMoneyItem = view.findViewById(R.id.crm_total_money_item);
        // Starts hidden, and bindData shows the total row only when the total text is non-empty.
        totalMoneyItem.setVisibility(View.GONE);
    }

}
