/*
 * Lets the user pick a style in each category of a goods item, set a quantity, and then either buy
 * at once or add the item to the cart. onCreate parses the item from the "text" argument and
 * closes the screen if that fails. onActivityCreated first renders the style tree and cart count
 * from cached files, then requests fresh copies, and renderCategories rebuilds the view whenever
 * style data arrives. Choices are kept in selectedGoods, one per parent category, and submitOrder
 * turns them into a CartRecord. A local broadcast receiver for the cart-count action is registered
 * with handler14 and message code 1, the message that reloads the count from cache into the title
 * button.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GoodsOrder;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GoodsTypeGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 选择商品款式
 */
@FragmentName("SelectGoodsTypeFragment")
public class SelectGoodsTypeFragment extends BaseFragment implements View.OnClickListener
        , GoodsTypeGridView.GoodsTypeListener
        , Handler.Callback {

    /**
     * Goods id from the arguments. It names the goods_type cache file and must parse as a long in
     * submitOrder.
     */
    private String shopId;
    /**
     * Goods item parsed from the "text" argument. It supplies the unit price, plus the name, logo
     * and price for direct purchase.
     */
    private ShopData.GoodsInfo priceInfo;
    private LinearLayout rootLayout;
    private TextView countText;
    private TextView priceText;
    /**
     * Flat list of every style category across all goods in the last rendered data.
     */
    private List<ShopData.CategoryTree> categories;
    private ShopLogic cartService;
    /**
     * Receives message 1 from onActivityCreated and onResume, delivered to handleMessage.
     */
    private Handler handler14 = new Handler(this);
    /**
     * Selected style per parent category id. Each key keeps only the latest choice.
     */
    private HashMap<Long, ShopData.CategoryInfo> selectedGoods;
    /**
     * Price of one unit, 0.0 when the item has no price. It is the base for every total.
     */
    private double unitPrice;
    private Button cartButton;
    private Utility.CartCountReceiver cartReceiver;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_goods_type, container, false);
    }

    @Override
    public void onTagClick(ShopData.CategoryInfo category) {
        // Choosing a style replaces any earlier choice with the same parent id, so each category
        // contributes at most one style.
        Long parentId = category.getParentId();

        if (selectedGoods == null) {
            selectedGoods = new HashMap<Long, ShopData.CategoryInfo>();
        }
        if (selectedGoods.containsKey(parentId)) {
            selectedGoods.remove(parentId);
        }
        selectedGoods.put(parentId, category);
    }

    @Override
    protected void onRequestResponse(Response response) {
        super.onRequestResponse(response);

        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Style list reply: on success the layout is rebuilt. A failure breaks out to the
            // error message at the end.
            case 8193: {
                ShopData data = (ShopData) response.getData();
                if (data != null && data.getCode() == 1) {
                    renderCategories(data);
                    return;
                }
            }
            break;

            // Add-to-cart reply: on success a toast is shown and the cart count is requested
            // again.
            case 8197: {
                dismissProgress();
                ShopData data = (ShopData) response.getData();
                if (data != null && data.getCode() == 1) {
                    showShortToast(R.string.shop_add_cart_success);
                    getShopLogic().requestCartCount(getCurrentUserId(), "cart_count", true, new WeakRefResponseListener(this));
                    return;
                }
            }
            break;

            // Other request ids return silently, after the base class call at the top has seen
            // them.
            default:
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        // The count comes from the cached cart_count file, not from a response. A null count
        // counts as 0, and 0 shows the plain title. A count of 3 shows the formatted title with 3.
        if (msg.what == 1) {
            String userId = getCurrentUserId();
            String fileName = ShopLogic.buildShopFileName(userId, "cart_count", null, null);
            ShopData data = Utility.readCacheFile(getActivity(), userId, fileName, ShopData.class);
            if (data != null && data.getCode() == 1) {
                int cartCount = data.getCartCount() == null ? 0 : data.getCartCount();

                if (cartCount > 0) {
                    cartButton.setText(getString(R.string.shop_car_title_fmt, cartCount));
                } else {
                    cartButton.setText(R.string.shop_car_title);
                }
            }
        }
        // Returning false means Handler's own handleMessage is also called.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null priceInfo means onCreate already asked to finish, so nothing is loaded.
        if (priceInfo == null) {
            return;
        }

        String userId = getCurrentUserId();
        String fileName = ShopLogic.buildShopFileName(userId, "goods_type", null, shopId);
        // Cached style data is drawn first so the grid appears before the network reply. The reply
        // redraws it through renderCategories.
        ShopData shopData = Utility.readCacheFile(getActivity(), userId, fileName, ShopData.class);
        unitPrice = priceInfo.getPrice() == null ? 0.0 : priceInfo.getPrice().doubleValue();
        // The price starts as the unit price. A total appears only after the quantity changes.
        priceText.setText(String.valueOf(unitPrice));
        if (shopData != null && shopData.getCode() == 1) {
            renderCategories(shopData);
        }
        handler14.sendEmptyMessage(1);
        ensureHandler();
        getShopLogic().requestGoodsTypeList(userId, shopId, "goods_type", true, new WeakRefResponseListener(this));
        getShopLogic().requestCartCount(userId, "cart_count", true, new WeakRefResponseListener(this));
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

        switch (requestCode) {
            // 53249 is the request code submitOrder uses to open the order screen. A successful
            // order passes its result on and closes this screen.
            case 53249:
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.add) {
            String text = countText.getText().toString();
            // An empty count field is read as 1, so pressing add then shows 2.
            int count = StringUtils.isEmpty(text) ? 1 : Integer.parseInt(text);
            count += 1;
            countText.setText(String.valueOf(count));
            updateTotalPrice(count);
        } else if (id == R.id.remove) {
            String text = countText.getText().toString();
            int count = StringUtils.isEmpty(text) ? 1 : Integer.parseInt(text);
            // The quantity never drops below 1. Pressing remove at 1 does nothing.
            if (count <= 1) {
                return;
            }
            count -= 1;
            countText.setText(String.valueOf(count));
            updateTotalPrice(count);
        } else if (id == R.id.buy) {
            submitOrder(false);
        } else if (id == R.id.join) {
            submitOrder(true);
        } else if (id == R.id.title_right_btn) {
            startActivity(NormalActivity.newShopCartIntent(getActivity()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        shopId = args.getString("shop_id");
        String jsonStr = args.getString("text");
        if (StringUtils.isEmpty(jsonStr)) {
            finishCurrent();
        } else {
            priceInfo = ShopData.GoodsInfo.parseJson(jsonStr);
            if (priceInfo == null) {
                finishCurrent();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with registerCartReceiver in onViewCreated, so each view
        // lifetime holds one registration.
        unregisterCartReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded()) {
            return;
        }
        // Refreshes the cart button from cache each time the screen resumes, for example after
        // returning from the cart screen opened by the title button.
        handler14.sendEmptyMessage(1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.shop_select_number_type);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        cartButton = UIAction.setRightTitleButton(view, R.string.shop_car_title, this);
        rootLayout = (LinearLayout) view.findViewById(R.id.root_view);
        countText = (TextView) view.findViewById(R.id.count);
        countText.setText("1");
        view.findViewById(R.id.add).setOnClickListener(this);
        view.findViewById(R.id.remove).setOnClickListener(this);
        view.findViewById(R.id.buy).setOnClickListener(this);
        view.findViewById(R.id.join).setOnClickListener(this);
        priceText = (TextView) view.findViewById(R.id.price);
        registerCartReceiver();
    }

    private void updateTotalPrice(int count) {
        // BigDecimal keeps the decimal result exact: unit 0.1 times 3 gives "0.3", where double
        // multiplication would print 0.30000000000000004.
        priceText.setText(BigDecimal.valueOf(unitPrice).multiply(BigDecimal.valueOf(count)).toPlainString());
    }

    private void addCategoryView(ShopData.CategoryTree parent, LayoutInflater inflater) {
        View item = inflater.inflate(R.layout.goods_type_select_item, rootLayout, false);
        TextView nameText = (TextView) item.findViewById(R.id.name);
        GoodsTypeGridView typeGridView = (GoodsTypeGridView) item.findViewById(R.id.grid);
        nameText.setText(StringUtils.nullToEmpty(parent.getName()));

        // A category without leaves returns before addView, so it is not shown at all.
        List<ShopData.CategoryInfo> leafs = parent.getChilds();
        if (leafs == null || leafs.isEmpty()) {
            return;
        }
        ShopData.CategoryInfo selected = null;
        // A stored choice survives a redraw, so the cached render and the later network render
        // keep what the user picked.
        if (selectedGoods != null && selectedGoods.containsKey(parent.getId())) {
            selected = selectedGoods.get(parent.getId());
        }
        // With no earlier choice, the first leaf is preselected and recorded through onTagClick,
        // so each shown category adds a selection.
        if (selected == null) {
            selected = leafs.get(0);
            onTagClick(selected);
        }

        typeGridView.setListener(this);
        typeGridView.setData(leafs, selected);
        rootLayout.addView(item);
    }

    private synchronized void renderCategories(ShopData shopData) {
        List<ShopData.GoodsInfo> goods = shopData.getGoods();
        // The layout is cleared first, so each call replaces the grid instead of appending to it.
        // Calls come both from the cache and from the network reply.
        rootLayout.removeAllViews();
        if (goods == null || goods.isEmpty()) {
            return;
        }
        if (categories == null) {
            categories = new ArrayList<ShopData.CategoryTree>();
        }
        categories.clear();
        // Styles of all goods are merged into one list. Goods with no styles add nothing.
        for (ShopData.GoodsInfo g : goods) {
            List<ShopData.CategoryTree> styles = g.getStyles();
            if (styles == null || styles.isEmpty()) {
                continue;
            }
            categories.addAll(styles);
        }
        if (categories.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ShopData.CategoryTree category : categories) {
            addCategoryView(category, inflater);
        }
    }

    private void submitOrder(boolean append) {
        // This fires when no style was chosen or preselected, for example when no style grid was
        // rendered.
        if (selectedGoods == null || selectedGoods.isEmpty()) {
            showShortToast(R.string.shop_select_type_empty_tip);
            return;
        }
        ShopData.CartRecord r = new ShopData.CartRecord();
        // The user id, goods id and count are parsed as numbers. A non-numeric value throws
        // NumberFormatException.
        r.setUserId(Long.valueOf(Long.parseLong(getCurrentUserId())));
        r.setGoodsId(Long.valueOf(Long.parseLong(shopId)));
        String text = countText.getText().toString().trim();
        r.setCount(Integer.valueOf(Integer.parseInt(text)));
        List<ShopData.StyleInfo> styles = new ArrayList<>();
        for (Map.Entry<Long, ShopData.CategoryInfo> entry : selectedGoods.entrySet()) {
            ShopData.CategoryInfo category = entry.getValue();
            // Choices without an id are dropped. If none remain, the method returns without any
            // message.
            if (category == null || category.getId() == null) {
                continue;
            }
            ShopData.StyleInfo style = new ShopData.StyleInfo();
            style.setStyleId(category.getId());
            style.setStyleName(category.getName());
            styles.add(style);
        }
        if (styles.isEmpty()) {
            return;
        }
        // Only direct purchase carries name, logo and price, which the order screen receives in
        // the JSON. The cart request sends ids, count and styles.
        if (!append) {
            r.setGoodsName(priceInfo.getName());
            r.setGoodsLogo(priceInfo.getLogo());
            r.setGoodsPrice(priceInfo.getPrice());
        }
        r.setStyles(styles);

        List<ShopData.CartRecord> records = new ArrayList<>();
        records.add(r);
        ShopData shopData = new ShopData();
        shopData.setCartRecords(records);

        // Adding to the cart shows a loading state and sends a request whose reply is handled in
        // onRequestResponse. Buying opens GoodsOrder with request code 53249, which
        // onActivityResult handles.
        if (append) {
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            getShopLogic().requestAddCart(getCurrentUserId(), shopData, new WeakRefResponseListener(this));
        } else {
            startActivityForResult(GoodsOrder.newIntent(getActivity(), shopData.toJson()), 53249);
        }
    }

    private ShopLogic getShopLogic() {
        // Created once on first use with the application context, so it does not keep the
        // activity.
        if (cartService == null) {
            cartService = new ShopLogic(getActivity().getApplicationContext());
        }
        return cartService;
    }

    private void registerCartReceiver() {
        // The null check keeps repeated calls from registering a second receiver.
        if (cartReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.CART_COUNT");
            cartReceiver = new Utility.CartCountReceiver(handler14, 1, this);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cartReceiver, filter);
        }
    }

    private void unregisterCartReceiver() {
        if (cartReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cartReceiver);
            // Clearing the field lets a later registerCartReceiver call register again.
            cartReceiver = null;
        }
    }
}
