/*
 * Shows one goods item, whose details arrive as JSON in the "text" argument, and keeps the cart
 * button's count current. onCreate parses the item or finishes when the argument is empty.
 * onViewCreated binds the views and registers a local cart-count receiver. onActivityCreated fills
 * in image, name, price, HTML description, an optional detail link and group-purchase numbers,
 * then asks the server for the cart count. Message 1 on handler makes handleMessage relabel the
 * cart button from the cached count; it is sent on activity creation and on each resume, and it is
 * the code given to the receiver. Buying opens a purchase screen for a result, and a successful
 * result is passed back as this screen's result.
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
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

@FragmentName("ShopDetailFragment")
public class ShopDetailFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {

    private ScaleFixedImageView iconView;
    private TextView nameView;
    private TextView priceView;
    private MGWebView htmlWebView;
    private View detailView;
    private View groupPurchaseView;
    private TextView groupPurchaseNumberView;
    private String shopId;
    private ShopData.GoodsInfo shopDetail;
    private Button shopCartButton;
    /**
     * Non-null only while registered, which keeps register and unregister paired across view
     * creation and destruction.
     */
    private Utility.CartCountReceiver cartCountReceiver;

    /**
     * Created with this fragment as its callback, so its messages run handleMessage.
     */
    private Handler handler = new Handler(this);

    private void registerCartCountReceiver() {
        // The null check keeps a second call from registering another receiver.
        if (cartCountReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.CART_COUNT");
            cartCountReceiver = new Utility.CartCountReceiver(handler, 1, this);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cartCountReceiver, filter);
        }

    }

    private void unregisterCartCountReceiver() {
        if (cartCountReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cartCountReceiver);
            cartCountReceiver = null;
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_detail, container, false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages can arrive after the fragment is detached, when getActivity returns null, so
        // they are dropped then.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1:
                String userId = getCurrentUserId();
                String key = ShopLogic.buildShopFileName(userId, "cart_count", null, null);
                // The label comes from the cached cart_count file, not from the message; a missing
                // file or a code other than 1 leaves the label as it was.
                ShopData data = Utility.readCacheFile(getActivity(), userId, key, ShopData.class);
                if (data != null && data.getCode() == 1) {
                    // A null count counts as 0. A count of 3 fills the formatted title with 3,
                    // while 0 gives the plain title.
                    int count = data.getCartCount() == null ? 0 : data.getCartCount();
                    if (count > 0) {
                        shopCartButton.setText(getString(R.string.shop_car_title_fmt, count));
                    } else {
                        shopCartButton.setText(R.string.shop_car_title);
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // shopDetail is null when onCreate found no "text" argument and finished the screen, so
        // nothing is bound.
        if (shopDetail == null) {
            return;
        }
        ImageLoaderUtils.displayGoodsShopCover(iconView, shopDetail.getLogo());
        nameView.setText(StringUtils.nullToEmpty(shopDetail.getName()));
        priceView.setText(shopDetail.getPrice() == null ? "" : String.valueOf(shopDetail.getPrice()));
        Utility.loadHtmlContent(htmlWebView, shopDetail.getDescription());
        // The detail row is shown and clickable only when the item has a URL.
        if (!StringUtils.isEmpty(shopDetail.getUrl())) {
            detailView.setVisibility(View.VISIBLE);
            detailView.setOnClickListener(this);
        } else {
            detailView.setVisibility(View.GONE);
            detailView.setClickable(false);
        }
        // Type "2" items show the group-purchase row with the threshold and the participant count,
        // each 0 when missing; a threshold of 10 with 4 participants fills the format with 10 and
        // 4.
        if ("2".equals(shopDetail.getType())) {
            groupPurchaseView.setVisibility(View.VISIBLE);
            int totalCount = shopDetail.getThreshold() == null ? 0 : shopDetail.getThreshold();
            int totalParticipant = shopDetail.getParticipantNumber() == null ? 0 : shopDetail.getParticipantNumber();
            groupPurchaseNumberView.setText(
                    getString(R.string.shop_group_purchase_fmt, totalCount, totalParticipant));
            shopDetail.getExpireTime();
        } else {
            groupPurchaseView.setVisibility(View.GONE);
        }

        // The cached count is shown at once, and the request that follows refreshes it from the
        // server.
        handler.sendEmptyMessage(1);
        ensureHandler();
        new ShopLogic(getActivity().getApplicationContext())
                .requestCartCount(getCurrentUserId(), "cart_count", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only RESULT_OK is handled here; any other result goes to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // 53249 is the request code used when the buy screen is started, so a completed
            // purchase ends this screen with the buy screen's result data.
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
        Intent intent;
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.view_detail) {
            String url = shopDetail.getUrl();
            // Checks for an empty URL again, although the row only gets this listener when a URL
            // exists.
            if (StringUtils.isEmpty(url)) {
                return;
            }
            intent = ViewWebPage.newIntent(getActivity(), getString(R.string.shop_detail_title), url);
            startActivity(intent);
        } else if (id == R.id.buy_btn) {
            // The item goes on as JSON together with shopId, and the result comes back through
            // onActivityResult.
            intent = NormalActivity.createBuyGoodsIntent(getActivity(), shopId, shopDetail.toJson());
            startActivityForResult(intent, 53249);
        } else if (id == R.id.title_right_btn) {
            intent = NormalActivity.createShopCartIntent(getActivity());
            startActivity(intent);
        } else if (id == R.id.icon) {
            if (shopDetail == null) {
                return;
            }
            ArrayList<ViewImage> iconImages = new ArrayList<ViewImage>();
            ViewImage viewImage = new ViewImage();
            // The logo path is turned into a full URL and shown as a single read-only image that
            // can still be saved.
            viewImage.setRemoteUri(UrlHelper.ApiUrls.getFullUrl(shopDetail.getLogo()));
            iconImages.add(viewImage);
            intent = ViewImages.newIntentForImages(getActivity(), iconImages, 0);
            ViewImages.putSaveEnabled(intent, true);
            ViewImages.setReadOnly(intent, true);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        shopId = arguments.getString("shop_id");
        String text = arguments.getString("text");
        // With no item JSON the screen finishes. shopDetail stays null, which onActivityCreated
        // and the icon click both check.
        if (StringUtils.isEmpty(text)) {
            finishCurrent();
        } else {
            shopDetail = ShopData.GoodsInfo.parseJson(text);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerCartCountReceiver in onViewCreated, so the receiver is removed along
        // with the view.
        unregisterCartCountReceiver();
        if (htmlWebView != null) {
            htmlWebView.setVisibility(View.GONE);
            // The WebView is hidden and destroyed with the view, since onViewCreated makes a new
            // one each time.
            htmlWebView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label whenever the screen comes back, for example after the cart screen.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.shop_detail_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // 购物车
        shopCartButton = UIAction.setRightTitleButton(view, R.string.shop_car_title, this);
        iconView = (ScaleFixedImageView) view.findViewById(R.id.icon);
        iconView.setOnClickListener(this);
        iconView.setHeightScale(MGApp.getInstance().getCacheRatio());
        nameView = (TextView) view.findViewById(R.id.name);
        priceView = (TextView) view.findViewById(R.id.price);

        htmlWebView = (MGWebView) view.findViewById(R.id.html_text);
        WebSettings webSettings = htmlWebView.getSettings();
        // JavaScript and DOM storage are enabled for the item's HTML description, which
        // onActivityCreated loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);

        htmlWebView.setWebViewClient(new ShopDetailWebViewClient());

        detailView = view.findViewById(R.id.view_detail);

        view.findViewById(R.id.buy_btn).setOnClickListener(this);

        groupPurchaseView = view.findViewById(R.id.group_purchase_item);
        // Hidden until onActivityCreated finds a type "2" item.
        groupPurchaseView.setVisibility(View.GONE);
        groupPurchaseNumberView = (TextView) view.findViewById(R.id.group_purchase_number);
        TextView groupPurchaseDateView = (TextView) view.findViewById(R.id.group_purchase_date);

        registerCartCountReceiver();

    }

    private class ShopDetailWebViewClient extends MGWebView.MGWebClient {
        public ShopDetailWebViewClient() {
        }

        @Override
        public void receivedError(MGWebView view, int errorCode, String description, String failingUrl) {
            super.receivedError(view, errorCode, description, failingUrl);
            // After a load error the page is replaced with about:blank.
            view.loadUrl("about:blank");
        }

        @Override
        public boolean shouldOverride(MGWebView view, String url) {
            // Links load in this same WebView before the base class's result is returned.
            view.loadUrl(url);
            return super.shouldOverride(view, url);
        }
    }
}
