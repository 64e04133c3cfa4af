/*
 * Shows the goods of one group-purchase message in the inherited list view. The data comes from a
 * per-user cache file when that file holds a reply with code 1, and otherwise from a network
 * request. Both paths end in showGoods, which fills a single shared adapter and shows or hides the
 * empty view. Goods of type "2" show a price and a threshold, while other goods hide the date and
 * threshold rows. Tapping a goods row opens the shop detail screen for that item.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupPurchaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("ShopGroupPurchaseFragment")
public class ShopGroupPurchaseFragment extends ShopListFragment{
    /**
     * Read from "msg_id"; used both in the cache file name and in the network request.
     */
    private String msgId;

    private String userId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgId = getArguments().getString("msg_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before any data exists, and showGoods later fills the same
        // instance through addOrderHeader.
        refreshListView.setAdapter(addOrderHeader());
        userId = getCurrentUserId();
        // 从缓存中获得
        String fileName = ShopLogic.buildShopFileName(userId, "purshchase_goods_list", msgId, null);
        GroupPurchaseResp list = Utility.readCacheFile(getActivity(), userId, fileName, GroupPurchaseResp.class);
        if (list != null && list.getCode() == 1) {
            showGoods(list);
        } else {
            ensureHandler();
            // 从网络获得
            finishActivity().requestGroupPurchaseList(userId, msgId, "purshchase_goods_list",
                    true, new WeakRefResponseListener(this));
        }
    }

    /**
     * Expects getGroupPurchasePush to be non-null. A null or empty goods list shows the empty
     * view.
     */
    private void showGoods(GroupPurchaseResp resp) {
        List<GroupPurchaseResp.GroupPurchasePush.GroupPurchaseGoods> goodsList = resp.getGroupPurchasePush().getGoods();
        emptyView.setVisibility((goodsList == null || goodsList.isEmpty()) ? View.VISIBLE : View.GONE);
        PurchaseGoodsAdapter orderHeader = addOrderHeader();
        orderHeader.setData(goodsList);
        orderHeader.notifyDataSetChanged();
    }

    private PurchaseGoodsAdapter goodsAdapter;

    /**
     * Returns the one adapter, creating it on the first call. onActivityCreated and showGoods both
     * go through here, so the list view and the data share one instance.
     */
    private PurchaseGoodsAdapter addOrderHeader() {
        if (goodsAdapter == null) {
            goodsAdapter = new PurchaseGoodsAdapter(getActivity());
        }
        return goodsAdapter;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {

            // A missing reply or a code other than 1 shows the server message. On success the same
            // reply object is read as a GroupPurchaseResp.
            case 8203:
                BaseResp baseResp = (BaseResp) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                GroupPurchaseResp list = (GroupPurchaseResp)response.getData();
                showGoods(list);
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * 具体的商品介绍item
     */
    private class GoodsViewHolder {
        ScaleFixedImageView icon;
        TextView title;
        View laveDateItem;
        TextView threshold;
        TextView value;
    }
    /**
     * 开团具体的商品的适配器
     */
    private class PurchaseGoodsAdapter extends BaseListAdapter2<GroupPurchaseResp.GroupPurchasePush.GroupPurchaseGoods> {

        public PurchaseGoodsAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            GoodsViewHolder holder = null;
            View view = convertView;
            // A holder is built only for a newly inflated row and kept in its tag, so recycled
            // rows skip the findViewById calls.
            if (view == null) {
                holder = new GoodsViewHolder();
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_purchase_goods_item, parent, false);
                holder.icon = (ScaleFixedImageView) view.findViewById(R.id.icon);
                // The icon's height scale is set once, when the row is inflated.
                holder.icon.setHeightScale(0.515625f);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.value = (TextView) view.findViewById(R.id.value);
                holder.threshold = (TextView) view.findViewById(R.id.threshold);
                holder.laveDateItem = view.findViewById(R.id.lave_date_item);
                TextView laveDate = (TextView) view.findViewById(R.id.lave_date);
                RelativeLayout item = (RelativeLayout) view.findViewById(R.id.item);
                view.setTag(holder);
            } else {
                holder = (GoodsViewHolder) view.getTag();
            }
            GroupPurchaseResp.GroupPurchasePush.GroupPurchaseGoods goods = getItem(position);

            ImageLoaderUtils.displayGoodsShopCover(holder.icon, goods.getLogo());
            String name = goods.getName();
            holder.title.setText(StringUtils.nullToEmpty(name));
            String goodsType = goods.getType();
            // Type "2" shows the price as text through String.valueOf, plus the threshold
            // formatted into its string. Any other type hides the date and threshold rows.
            if("2".equals(goodsType)){
                String price = String.valueOf(goods.getPrice());
                holder.value.setText(ShopGroupPurchaseFragment.this.getString(R.string.shop_group_purchase_price, price));
                int threshold1 = goods.getThreshold();
                int threshold = threshold1 == 0 ? 0 : goods.getThreshold();
                holder.threshold.setText(ShopGroupPurchaseFragment.this.getString(R.string.shop_group_purchase, threshold));
            }else {
                holder.laveDateItem.setVisibility(View.GONE);
                holder.threshold.setVisibility(View.GONE);
            }

            return view;
        }
    }

    @Override
    protected boolean popFragment() {
        return true;
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header rows give a negative adjusted position and are ignored.
        if (adapterView instanceof ListView) {
            ListView l = (ListView) adapterView;
            int p = position - l.getHeaderViewsCount();
            if (p < 0) {
                return;
            }
        }

        GroupPurchaseResp.GroupPurchasePush.GroupPurchaseGoods itemAtPosition = (GroupPurchaseResp.GroupPurchasePush.GroupPurchaseGoods) adapterView.getItemAtPosition(position);
        // Goods with id 0 are treated as absent. The detail intent gets the id as a string plus
        // the item's JSON.
        if (itemAtPosition == null || itemAtPosition.getId() == 0) {
            return;
        }

        startActivity(NormalActivity.buildShopDetailIntent(getActivity(),
                String.valueOf(itemAtPosition.getId()),itemAtPosition.toJsonString()));
    }
}
