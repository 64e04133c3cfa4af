/*
 * Shows the user's shopping cart with a select-all header, per-row checkboxes and a running total,
 * and starts an order from the selected records. Data comes first from a cache file and then from
 * a request. The response for request id 8198 goes through onCartLoaded, which rebuilds the
 * selection so every selectable record is checked. selectedIds and selectedItems change together
 * in every handler, and the adapter reads the same selectedIds list to draw checkboxes. Each
 * change is therefore followed by refreshing the adapter, the select-all label and the total in
 * popFragment. Protected hooks let subclasses change the title, footer text and background, price
 * display and which records may be selected.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GoodsOrder;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车
 */
@FragmentName("ShopCartFragment")
public class ShopCartFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private View selectAllHeader;
    private TextView selectAllText;
    private View emptyView;
    private TextView priceUnitView;
    private TextView priceView;
    private Button footerButton;

    /**
     * Cart type sent with the request and used in the cache file name. It is set to "cart_info" in
     * onActivityCreated before either use.
     */
    private String cartType;
    private ShopLogic cartService;
    private ShopCartAdapter adapter;
    /**
     * Records of the latest load; null before any load.
     */
    private List<ShopData.CartRecord> cartItems;
    /**
     * Ids of the selected records, kept parallel to selectedItems: an id and its record are added
     * and removed together. The adapter is handed this same list object.
     */
    private ArrayList<Long> selectedIds;
    /**
     * The selected records themselves. They are summed for the price total and passed to the order
     * screen.
     */
    private ArrayList<ShopData.CartRecord> selectedItems;

    /**
     * 商品是否可以选择 ，当item已下架（d） 时 是否可选择
     *
     * @return 如果可以选择则返回true;否返回false
     */
    protected boolean canSelect() {
        // Checked only by onItemClick for single taps; select all and counting use
        // isSelectionAllowed instead.
        return false;
    }

    protected int getTitleRes() {
        return R.string.shop_car_title;
    }

    /**
     * Returns a drawable resource for the footer button background. -1 keeps the layout's own
     * background, as onViewCreated checks.
     */
    protected int finishActivity() {
        return -1;
    }

    protected int getFooterTextRes() {
        return R.string.shop_start_order;
    }

    /**
     * Controls only the right title button, which opens the cart management screen.
     */
    protected boolean showTitleBar() {
        return true;
    }

    /**
     * When false, onViewCreated hides the price views and popFragment leaves the total untouched.
     */
    protected boolean showPrice() {
        return true;
    }

    private void addSelectAllHeader() {
        // The header reuses the preference row layout. Its inner R.id.item view, not the list,
        // receives the click, and onClick treats that click as select all.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, listView, false);
        selectAllText = (TextView) v.findViewById(R.id.key);
        selectAllText.setText(R.string.select_all);
        v.findViewById(R.id.item).setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
        // The header is added with isSelectable false. onItemClick still guards against positions
        // that fall on it.
        listView.addHeaderView(v, listView, false);
        selectAllHeader = v;
    }

    private ShopCartAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ShopCartAdapter(getActivity());
        }
        return adapter;
    }

    private ShopLogic getCartService() {
        if (cartService == null) {
            cartService = new ShopLogic(getActivity().getApplicationContext());
        }
        return cartService;
    }

    /**
     * Governs updateSelection and countSelectable. When false, records with status "d" are left
     * out of select all.
     */
    protected boolean isSelectionAllowed() {
        return false;
    }

    /**
     * Rebuilds the selection to hold every record that may be selected. Both lists are cleared,
     * then each record is added unless it has status "d" and isSelectionAllowed is false. It does
     * nothing when the cart is empty or not loaded, leaving the lists as they were.
     */
    private void updateSelection() {
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }
        if (selectedIds == null) {
            selectedIds = new ArrayList<Long>();
        }
        selectedIds.clear();

        if (selectedItems == null) {
            selectedItems = new ArrayList<ShopData.CartRecord>();
        }
        selectedItems.clear();

        for (ShopData.CartRecord r : cartItems) {
            Long id = r.getId();
            if ("d".equals(r.getGoodsStatus())) {
                // 不能选取
                if (!isSelectionAllowed()) {
                    if (selectedIds.contains(id)) {
                        selectedIds.remove(id);
                        selectedItems.remove(r);
                    }
                    continue;
                }
            }
            if (!selectedIds.contains(id)) {
                selectedIds.add(id);
                selectedItems.add(r);
            }
        }
    }

    /**
     * Counts the records select all may include. With 5 records, one of them status "d", and
     * isSelectionAllowed false, the result is 4. cartItems must not be null.
     */
    private int countSelectable() {
        int n = 0;
        for (ShopData.CartRecord r : cartItems) {
            if (isSelectionAllowed() || !"d".equals(r.getGoodsStatus())) {
                n++;
            }
        }
        return n;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_cart_list, container, false);
    }

    private String formatPrice(double value) {
        // Always three decimal places with DecimalFormat's default half-even rounding: 3 becomes
        // "3.000".
        return new DecimalFormat("0.000").format(value);
    }

    /**
     * Applies a cart load from cache or network. It toggles the empty view and the header divider,
     * then selects every selectable record, replacing any earlier manual choice.
     */
    private void onCartLoaded(ShopData data) {
        cartItems = data.getCartRecords();
        if (cartItems == null || cartItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            // On an empty cart the old selection is cleared here, because updateSelection returns
            // early on an empty list.
            if (selectedIds != null && !selectedIds.isEmpty()) {
                selectedIds.clear();
            }
            if (selectedItems != null && !selectedItems.isEmpty()) {
                selectedItems.clear();
            }
            // With no rows below it, the header drops its divider.
            UIAction.setBackgroundKeepPadding(selectAllHeader, R.drawable.bg_pref_item_divider_none);
        } else {
            UIAction.setBackgroundKeepPadding(selectAllHeader, R.drawable.bg_pref_item_divider);
            emptyView.setVisibility(View.GONE);
        }
        updateSelection();
        updateSelectAllText();
        popFragment();
        // Items and ids are handed to the adapter after the selection is rebuilt, so the
        // checkboxes match the lists.
        ShopCartAdapter adapter = getAdapter();
        adapter.setItems(cartItems);
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新"全选"/"取消全选"文字
     */
    protected void updateSelectAllText() {
        int titleId;
        // Shows "un select all" only when every selectable cart record is selected.
        if (cartItems != null && !cartItems.isEmpty()
                 && selectedIds != null && !selectedIds.isEmpty()
                 && (cartItems.size() == selectedIds.size() || countSelectable() == selectedIds.size())) {
            titleId = R.string.un_select_all;
        } else {
            titleId = R.string.select_all;
        }

        selectAllText.setText(titleId);
    }

    /** 提交到订单 */
    protected void submitOrder(ArrayList<Long> ids, ArrayList<ShopData.CartRecord> carts) {
        // Only ids is checked for emptiness. The records go to the order screen wrapped in a
        // ShopData serialised to JSON, under request code 53249, which onActivityResult watches.
        if (ids == null || ids.isEmpty()) {
            showShortToast(R.string.shop_please_select_good);
            return;
        }
        ShopData data = new ShopData();
        data.setCartRecords(carts);
        startActivityForResult(GoodsOrder.newIntent(getActivity(), data.toJson()), 53249);
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses after detachment are dropped, because getActivity would then be null.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 8198) {
            super.handleResponse(response);
            return;
        }
        ShopData resp = (ShopData) response.getData();
        // A missing body or a code other than 1 only shows the message; the cart and selection
        // stay as they were.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        onCartLoaded(resp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        this.cartType = "cart_info";
        // Only a cached copy with code 1 is shown, before the network request below refreshes it.
        String cacheFileName = ShopLogic.buildShopFileName(userId, cartType, null, null);
        ShopData data = Utility.readCacheFile(getActivity(), userId, cacheFileName, ShopData.class);
        if (data != null && data.getCode() == 1) {
            onCartLoaded(data);
        }

        ensureHandler();
        // The first load passes true as the third argument; reloads after a returning screen pass
        // false.
        getCartService().requestCardInfoList(getCurrentUserId(), cartType, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only successful returns from the management screen (code 1) or the order screen (53249)
        // reload the cart. Each reload also resets the selection through onCartLoaded.
        if (requestCode != 1 && requestCode != 53249) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        ensureHandler();
        getCartService().requestCardInfoList(getCurrentUserId(), cartType, false, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.item) {
            // Select all does nothing until a non-empty cart is loaded.
            if (cartItems == null || cartItems.isEmpty()) {
                return;
            }
            // Toggles the header: if everything selectable is selected, clear both lists; otherwise
            // select all that updateSelection allows.
            if (selectedIds != null && !selectedIds.isEmpty()
                    && (selectedIds.size() == cartItems.size() || selectedIds.size() == countSelectable())) {
                if (selectedIds != null) {
                    selectedIds.clear();
                }
                if (selectedItems != null) {
                    selectedItems.clear();
                }
            } else {
                updateSelection();
            }
            ShopCartAdapter adapter = getAdapter();
            adapter.setSelectedIds(selectedIds);
            adapter.notifyDataSetChanged();
            updateSelectAllText();
            popFragment();
        } else if (id == R.id.footer_btn) {
            // Submits the current selection; submitOrder shows a toast when nothing is selected.
            submitOrder(selectedIds, selectedItems);
        } else if (id == R.id.title_right_btn) {
            // Request code 1 makes onActivityResult reload the cart when the management screen
            // returns OK.
            startActivityForResult(NormalActivity.createShopCartManageIntent(getActivity()), 1);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            // The position counts the header rows, so anything below the header count is the
            // header itself and is ignored. getItemAtPosition below takes the raw position,
            // because the list's adapter includes the header.
            int headerCount = list.getHeaderViewsCount();
            int p = position - headerCount;
            if (p < 0) {
                return;
            }
        }
        final ShopData.CartRecord r = (ShopData.CartRecord) parent.getItemAtPosition(position);
        if (r == null || r.getId() == null) {
            return;
        }
        String st = r.getGoodsStatus();
        // Tapping a record with status "d" does nothing unless canSelect allows it.
        if (!canSelect() && "d".equals(st)) {
            return;
        }
        Long cartId = r.getId();
        if (selectedIds == null) {
            selectedIds = new ArrayList<Long>();
        }
        if (selectedItems == null) {
            selectedItems = new ArrayList<ShopData.CartRecord>();
        }
        // Toggles one record in both lists at once. cartId is a Long, so remove(Object) runs
        // rather than removal by index.
        if (selectedIds.contains(cartId)) {
            selectedIds.remove(cartId);
            selectedItems.remove(r);
        } else {
            selectedIds.add(cartId);
            selectedItems.add(r);
        }
        ShopCartAdapter adapter = getAdapter();
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();
        updateSelectAllText();
        popFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from getTitleRes so subclasses can rename the screen.
        UIAction.setTitleRes(this, getTitleRes());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (showTitleBar()) {
            UIAction.setRightTitleButton(view, R.string.school_group_manager_title, this);
        }

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        addSelectAllHeader();

        listView.setAdapter(getAdapter());

        emptyView = view.findViewById(R.id.empty_view);
        // The empty view starts visible, and onCartLoaded hides it once records arrive.
        emptyView.setVisibility(View.VISIBLE);

        priceUnitView = (TextView) view.findViewById(R.id.price_unit);
        priceView = (TextView) view.findViewById(R.id.price);
        footerButton = (Button) view.findViewById(R.id.footer_btn);

        if (showPrice()) {
            priceUnitView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceUnitView.setVisibility(View.GONE);
            // The price text becomes INVISIBLE rather than GONE, so it keeps its space in the
            // footer layout.
            priceView.setVisibility(View.INVISIBLE);
        }

        footerButton.setText(getFooterTextRes());
        // -1 means the button keeps its background.
        if (finishActivity() != -1) {
            footerButton.setBackgroundResource(finishActivity());
        }
        footerButton.setOnClickListener(this);
    }

    /**
     * Recomputes the footer total from selectedItems, counting a null count or price as 0. Records
     * of 2 x 1.5 and 3 x null give 3.0, shown as "3.000"; an empty selection shows "0".
     */
    protected void popFragment() {
        if (!showPrice()) {
            return;
        }

        if (selectedItems == null || selectedItems.isEmpty()) {
            priceView.setText("0");
            return;
        }
        double totalPrice = 0;
        for (ShopData.CartRecord item : selectedItems) {
            int count = item.getCount() == null ? 0 : item.getCount();
            double price = item.getGoodsPrice() == null ? 0 : item.getGoodsPrice();
            totalPrice += count * price;
        }
        priceView.setText(formatPrice(totalPrice));
    }

    /**
     * Draws cart rows from the items set by onCartLoaded. A checkbox is checked when its record's
     * id is in the selectedIds list shared with the fragment.
     */
    private class ShopCartAdapter extends BaseListAdapter2<ShopData.CartRecord> {

        private ArrayList<Long> selectedIds;

        class CartItemHolder {
            View itemView;
            CheckBox checkBox;
            ImageView icon;
            TextView nameView;

            TextView priceView;
            TextView typeView;
            TextView numberView;
        }

        public ShopCartAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            CartItemHolder holder;
            View view = convertView;
            // Row views are reused: child views are looked up once and kept in a holder stored as
            // the view's tag.
            if (view == null) {
                holder = new CartItemHolder();
                LayoutInflater inflater = getInflater();
                view = inflater.inflate(R.layout.shop_cart_list_item, parent, false);
                holder.itemView = view.findViewById(R.id.item);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.priceView = (TextView) view.findViewById(R.id.price);
                holder.typeView = (TextView) view.findViewById(R.id.type);
                holder.numberView = (TextView) view.findViewById(R.id.number);

                view.setTag(holder);
            } else {
                holder = (CartItemHolder) view.getTag();
            }

            ShopData.CartRecord r = getItem(position);
            boolean isContain = selectedIds != null && selectedIds.contains(r.getId());
            holder.checkBox.setChecked(isContain);

            ImageLoaderUtils.displayGoodsShopSmall(holder.icon, r.getGoodsLogo());
            holder.nameView.setText(StringUtils.nullToEmpty(r.getGoodsName()));

            String st = r.getGoodsStatus();
            int count = r.getCount() == null ? 0 : r.getCount();
            String priceText;
            // Rows with status "d" show warning-coloured text in place of a price. Other rows show
            // count times unit price, e.g. 2 x 4.5 as "9.000" inside the money format.
            if ("d".equals(st)) {
                holder.priceView.setTextColor(getResources().getColor(R.color.text_warn));
                priceText = getString(R.string.shop_obtained);
            } else {
                holder.priceView.setTextColor(getResources().getColor(R.color.share_cancel_color));
                double price = r.getGoodsPrice() == null ? 0 : r.getGoodsPrice();
                double totalPrice = count * price;
                priceText = getString(R.string.shop_money_fmt, formatPrice(totalPrice));
            }
            holder.priceView.setText(priceText);

            holder.numberView.setText(getString(R.string.shop_number_fmt, count));

            // Style names are joined with a trailing space that deleteCharAt then drops, so "Red"
            // and "L" give "Red L". No styles give an empty string.
            List<ShopData.StyleInfo> styleInfos = r.getStyles();
            String style = "";
            if (styleInfos != null && !styleInfos.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (ShopData.StyleInfo info : styleInfos) {
                    sb.append(info.getStyleName()).append(" ");
                }
                sb.deleteCharAt(sb.length() - 1);
                style = sb.toString();
            }
            holder.typeView.setText(style);

            int background = getItemBackground(position);
            UIAction.setBackgroundKeepPadding(holder.itemView, background);
            return view;
        }

        public void setSelectedIds(ArrayList<Long> selectedIds) {
            this.selectedIds = selectedIds;
        }

        @Override
        protected int getItemBackground(int position) {
            int count = getCount();
            // The last row gets the background without a divider.
            if (position == count - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return R.drawable.bg_notify_list_item;
        }
    }
}
