/*
 * Shows an ordering screen where a user picks food from a list of menus and submits one order
 * covering every menu. Startup runs in a chain. onActivityCreated requests the menu list (request
 * 6148). That response sets canBook, selects the first menu and fills the menu list. Selecting a
 * menu loads its foods, either from foodsByMenuMap or through a request (6147) whose response
 * caches them. Each food row's count control changes shared totals (selectedCount, totalPrice, the
 * menu's localCount), and the footer and menu badges are redrawn from these totals. Confirming the
 * commit dialog runs submitOrder, which gathers picked foods from every cached menu and posts one
 * order; its response (6145) shows the server message and, on success, finishes the screen.
 */
package cn.soldalix.architecture.cook_book;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.FoodManager;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CookbookData;
import cn.soldalix.groups.logic.transport.data.OrderReq;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.ControlCountView;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.RxSchedulers;
import cn.soldalix.groups.utils.rxutil.wrap.RxFragmentLifeCycle;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订餐详情
 */
@FragmentName("CookBookDetailFragment")
public class CookBookDetailFragment extends TitleBarFragment implements DialogInterface.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Created in onActivityCreated, so every request method in this class depends on that callback
     * having run first.
     */
    private FoodManager cookBookApi;

    private RecyclerView menuRecycler;
    private RecyclerView foodRecycler;
    private TextView footerPriceView;
    private TextView commitButton;
    private Group buttonGroup;
    /**
     * userId, msgId and groupNumber come from the arguments in onCreate. userId and msgId identify
     * the menu list request, and groupNumber is also used to look up the group when submitting.
     */
    private String userId;
    private String msgId;
    private String groupNumber;

    /**
     * 是否能订餐
     */
    public boolean canBook = false;
    /**
     * 餐单餐品开放情况
     */
    public Map<Long, Boolean> bookEnabledMap = new HashMap<>();

    /**
     * Menu list from the last successful 6148 response. selectedMenu is always one of these same
     * objects, which MenuAdapter relies on when it compares by reference.
     */
    private List<CookbookData.CookbookItem> menus;
    private CookbookData.CookbookItem selectedMenu;
    /**
     * Position of selectedMenu in the menu adapter. It starts at 0, matching the first menu that
     * is selected automatically after loading.
     */
    private int selectedMenuIndex;
    private MenuAdapter menuAdapter;

    private FoodBookDetailAdapter foodAdapter;

    /**
     * Cache of food lists keyed by menu id, filled by 6147 responses. It is also the only source
     * submitOrder reads, so picks made in menus the user has left are still ordered.
     */
    public Map<Long, List<CategoryResp.Category>> foodsByMenuMap = new HashMap<>();

    /**
     * Running sum of unit prices over every increment and decrement across all menus. Because
     * BigDecimal keeps scale, it can read 0.00 rather than 0 after equal adds and subtracts.
     */
    public BigDecimal totalPrice = BigDecimal.ZERO;
    /**
     * Counts units, not distinct foods. Two increments on one dish give 2, and the commit button
     * is enabled only while this is above zero.
     */
    public int selectedCount = 0;

    /**
     * Both dialogs are built lazily on first use and reused, so repeated clicks show the same
     * instance.
     */
    private AlertDialog commitDialog;
    private AlertDialog quitDialog;

    /**
     * Create an intent for this fragment with arguments
     *
     * @param context Context
     * @param userId  用户id
     * @param msgId   消息id
     * @param groupNumber 群号
     * @return Intent
     */
    public static Intent createIntent(Context context, String userId, String msgId, String groupNumber) {
        // The extra keys used here must match the keys onCreate reads back from getArguments:
        // "userId", "msg_id" and "group_number".
        Intent intent = TitleBarFragment.newNormalIntent(context, CookBookDetailFragment.class);
        intent.putExtra("userId", userId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        userId = args.getString("userId");
        msgId = args.getString("msg_id");
        groupNumber = args.getString("group_number");
    }

    @Override
    protected int popFragment() {
        return R.layout.cook_book_detail;
    }

    @Override
    protected void onLeftButtonClicked(View v, int leftCount) {
        // compareTo ignores scale, so a total of 0.00 left after adding and removing a 1.50 dish
        // counts as zero and the screen closes without asking. equals against ZERO would return
        // false for 0.00.
        if (totalPrice.compareTo(BigDecimal.ZERO) == 0) {
            super.onLeftButtonClicked(v, leftCount);
        } else {
            // When dishes are still picked, leaving needs confirmation through quitDialog, whose
            // buttons are handled by dialogClickListener rather than by the fragment's own
            // onClick.
            if (quitDialog == null) {
                quitDialog = new AlertDialog(getActivity());
                quitDialog.setTitle(R.string.tip);
                quitDialog.setMaxProgress(R.string.book_food_quit_hint);
                quitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), dialogClickListener);
                quitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), dialogClickListener);
            }
            quitDialog.show();
        }
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button only closes the prompt. Any other button goes back from the
            // activity, which drops the unsent picks.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                quitDialog.dismiss();
            } else {
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fragment itself is the listener for commitDialog. Only the positive button submits,
        // and any other button value is ignored.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            commitDialog.dismiss();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            submitOrder();
        }
    }

    public void showCommitDialog() {
        if (commitDialog == null) {
            commitDialog = new AlertDialog(getActivity());
            commitDialog.setTitle(R.string.remind_title);
            commitDialog.setMaxProgress(R.string.commit_food_hint);
            commitDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), this);
            commitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), this);
        }
        commitDialog.show();
    }

    private void submitOrder() {
        // The whole cache is wrapped and then flattened twice, first to menu entries and then to
        // the foods in each entry, so one stream visits every cached food of every menu.
        Observable.just(foodsByMenuMap)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .compose(RxSchedulers.IoScheduler.<Map<Long, List<CategoryResp.Category>>>transformer())
                .<Map.Entry<Long, List<CategoryResp.Category>>>flatMap(new Function<Map<Long, List<CategoryResp.Category>>, ObservableSource<Map.Entry<Long, List<CategoryResp.Category>>>>() {
                    @Override
                    public ObservableSource<Map.Entry<Long, List<CategoryResp.Category>>> apply(Map<Long, List<CategoryResp.Category>> categoryListMap) {
                        return Observable.fromIterable(categoryListMap.entrySet());
                    }
                })
                .<CategoryResp.Category>flatMap(new Function<Map.Entry<Long, List<CategoryResp.Category>>, ObservableSource<CategoryResp.Category>>() {
                    @Override
                    public ObservableSource<CategoryResp.Category> apply(Map.Entry<Long, List<CategoryResp.Category>> mapEntry) {
                        return Observable.fromIterable(mapEntry.getValue());
                    }
                })
                .filter(new Predicate<CategoryResp.Category>() {
                    @Override
                    public boolean test(CategoryResp.Category item) {
                        final String type = item.getType();
                        final boolean selected = item.getLocalCount() > 0;
                        // Keeps only foods with at least one local pick and drops type "31" rows.
                        // The adapter renders type 31 as section headers, so a header can never
                        // become an order line.
                        return selected && (type == null || !type.equals("31"));
                    }
                })
                .map(new Function<CategoryResp.Category, OrderReq.OrderItem>() {
                    @Override
                    public OrderReq.OrderItem apply(CategoryResp.Category category) {
                        OrderReq.OrderItem orderItem = new OrderReq.OrderItem();
                        orderItem.setFoodId(category.getId());
                        // The ordered count adds the server count (null read as 0) to this
                        // session's picks. Server count 2 plus 1 local pick sends "3".
                        String count = String.valueOf((category.getCount() == null ? 0 : category.getCount()) + category.getLocalCount());
                        orderItem.setCount(count);
                        return orderItem;
                    }
                })
                .compose(this.<OrderReq.OrderItem>bindUntilEvent(RxFragmentLifeCycle.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<OrderReq.OrderItem>() {
                    // A new Observer, and so a new empty list, is created on each submit, so items
                    // from an earlier attempt never leak into the next one.
                    List<OrderReq.OrderItem> items = new ArrayList<>();
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoadingRes(R.string.submitting_data);
                    }

                    @Override
                    public void onNext(OrderReq.OrderItem orderItem) {
                        items.add(orderItem);
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissProgress();
                    }

                    @Override
                    public void onComplete() {
                        // The request is built only once the stream completes, so it holds every
                        // selected line at once. An empty result means nothing was picked and only
                        // a toast is shown.
                        if (items.size() > 0) {
                            final OrderReq req = new OrderReq();

                            ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                                    ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
                            // With no group found there is no school id to send, so the submit
                            // stops silently after clearing the progress.
                            if (groupInfo == null) {
                                dismissProgress();
                                return;
                            }
                            req.setSchoolId(groupInfo.getPId());

                            req.setUserId(userId);
                            req.setOrders(items);

                            // The loading indicator shown in onSubscribe stays up until the 6145
                            // response arrives in onResponse, which dismisses it.
                            cookBookApi.orderFood(getCurrentUserId(), req,
                                    new WeakRefResponseListener(CookBookDetailFragment.this));
                        } else {
                            dismissProgress();
                            showShortToast(R.string.please_select_food);
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menuRecycler = findViewInRoot(R.id.menu);
        foodRecycler = findViewInRoot(R.id.food_list);
        footerPriceView = findViewInRoot(R.id.footer_price);
        commitButton = findViewInRoot(R.id.commit_button);

        // updatePriceView needs both footerPriceView and commitButton, so it must run after they
        // are found. On first run it shows a zero total and leaves the button disabled.
        updatePriceView();
        buttonGroup = findViewInRoot(R.id.button_group);
        // Clicks on the commit button reach onClick(View), which opens the confirmation dialog.
        commitButton.setOnClickListener(this);

        menuAdapter = new MenuAdapter();
        menuAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                selectMenu(menuAdapter.getItem(position), position);
            }
        });

        menuRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        foodRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        menuRecycler.setAdapter(menuAdapter);

        foodAdapter = new FoodBookDetailAdapter();
        // Child clicks come only from views registered with addOnClickListener in convert, which
        // here is the food icon of type 32 rows.
        foodAdapter.setOnItemChildClickListener(this);
        foodRecycler.setAdapter(foodAdapter);

        showShortToast2(R.string.book_food_detail);
    }

    public void updatePriceView() {
        footerPriceView.setText(getString(R.string.food_unpaid_price_fmt, totalPrice.toString()));
        // The background colour follows the enabled state just set, so the button looks inactive
        // whenever selectedCount is zero.
        commitButton.setEnabled(selectedCount > 0);
        int textColor = R.color.second_text_color;
        if (commitButton.isEnabled()) {
            textColor = R.color.link_text;
        }
        commitButton.setBackgroundColor(getResources().getColor(textColor));
    }

    public void selectMenu(CookbookData.CookbookItem menu, int index) {
        selectedMenu = menu;
        // The old index is saved before it is overwritten so both rows can be rebound. Switching
        // from 0 to 2 notifies rows 2 and 0, and row 0 loses its white background.
        int oldIndex = selectedMenuIndex;
        selectedMenuIndex = index;

        // When the menu data is still empty, as during the first automatic selection, no row is
        // notified. The later setNewData draws every row with the new selection.
        if (Utility.isNotEmpty(menuAdapter.getData())) {
            // 只刷新新旧两个选中项
            menuAdapter.notifyItemChanged(selectedMenuIndex);
            menuAdapter.notifyItemChanged(oldIndex);
        }

        loadFoods(String.valueOf(selectedMenu.id));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // The response listener is the fragment, so the menu list result arrives in onResponse
        // under request id 6148.
        cookBookApi = new FoodManager(getAppContext());
        showLoadingRes(R.string.loading_data);
        cookBookApi.getMenuList(userId, msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        final int viewId = view.getId();
        if (viewId == R.id.food_icon) {
            CategoryResp.Category item = foodAdapter.getItem(position);
            // Only type "32" rows carry a clickable icon with food details, so only they open the
            // popup.
            if ("32".equals(item.getType())) {
                showFoodPopup(item, getActivity());
            }
        }
    }

    private void showFoodPopup(CategoryResp.Category item, Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog);

        LinearLayout contentView = new LinearLayout(context);

        // Inflating with the wrapper as parent but attachToRoot false lets the item's layout
        // params resolve against a LinearLayout before it is added by hand.
        View view = LayoutInflater.from(context).inflate(R.layout.cookfood_item_popup, contentView, false);
        contentView.addView(view);
        ((TextView) view.findViewById(R.id.name)).setText(StringUtils.nonNull(item.getName()));
        ((TextView) view.findViewById(R.id.desc_txt)).setText(StringUtils.nonNull(item.getDescription()));
        ImageView imageView = view.findViewById(R.id.icon_cook);
        String imagePath = item.getLogo();
        final ArrayList<ViewImage> images = new ArrayList<>();
        ViewImage viewImage = new ViewImage();
        // With a logo, the popup shows the thumbnail URL while the full viewer gets the original
        // path. Without a logo, both use the default food drawable.
        if (!StringUtils.isEmpty(imagePath)) {
            ImageLoaderUtils.displayImageWithoutOptions(imageView, ApiUrls.getThumbUrl(imagePath));
            viewImage.setRemoteUri(imagePath);
        } else {
            imageView.setImageResource(R.drawable.ic_default_cook_food);
            viewImage.setDrawableResId(R.drawable.ic_default_cook_food);
        }
        images.add(viewImage);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image list always holds exactly one entry, so the viewer opens at index 0.
                Intent intent = ViewImages.newIntentForImages(getActivity(), images, 0);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The popup closes either through its close button or by a tap outside it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.commit_button) {
            showCommitDialog();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        // Each case that handles its response returns early. A case that breaks out, because of
        // null data or a failed code, falls through to the generic response message below the
        // switch. The default branch returns after delegating, so that message is never shown
        // twice.
        switch (requestInfo.getRequestId()) {
            case 6147: {
                dismissProgress();
                CategoryResp data = (CategoryResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    // The menu id is taken from the request parameters rather than the response,
                    // so the foods are cached under the menu they were asked for.
                    FoodManager.FoodFileParams params = (FoodManager.FoodFileParams) requestInfo.getData();
                    String dinnerId = params.getGroupId();
                    // The allow flag is stored before setNewData binds the rows, because convert
                    // reads this menu's entry from bookEnabledMap while binding.
                    bookEnabledMap.put(Long.valueOf(dinnerId), data.getIsAllowOrder() != null && data.getIsAllowOrder() == 1);
                    List<CategoryResp.Category> foods = data.getCategorys();
                    foodsByMenuMap.put(Long.valueOf(dinnerId), foods);
                    foodAdapter.setNewData(foods);
                    return;
                }
                break;
            }
            case 6145: {
                dismissProgress();
                BaseResp resp = (CookbookData) response.getData();
                if (resp != null) {
                    if (resp.getCode() == 1) {
                        AlertDialog alertDialog = new AlertDialog(getActivity());
                        alertDialog.setTitle(R.string.tip);
                        alertDialog.setMessage(StringUtils.nonNull(resp.getMsg()));
                        // A success dialog finishes the screen when it is dismissed. Its OK button
                        // only dismisses it, which then triggers the finish. The failure dialog
                        // below just closes and keeps the picks.
                        alertDialog.setOnDismissListener2(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setResultAndFinish(new Intent());
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        AlertDialog alertDialog = new AlertDialog(getActivity());
                        alertDialog.setTitle(R.string.tip);
                        alertDialog.setMessage(StringUtils.nonNull(resp.getMsg()));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                    return;
                }
                break;
            }
            case 6148: {
                dismissProgress();
                CookbookData data = (CookbookData) response.getData();
                if (data != null) {
                    if (data.getCode() == 1) {
                        Integer allowOrder = data.getIsAllowOrder();
                        // canBook is only ever set to true here, and when it stays false the
                        // bottom button group is hidden so nothing can be committed.
                        if (allowOrder != null && Constants.ToggleFlag.ENABLED.equals(allowOrder)) {
                            canBook = true;
                        }
                        if (!canBook) {
                            buttonGroup.setVisibility(View.GONE);
                        }

                        Integer limit = data.getOrderLimit();

                        if (limit != null && limit > 0) {
                        }
                        List<CookbookData.CookbookItem> listData = data.getCookbooks();
                        menus = listData;
                        // When the server returns no menus, no menu is selected and the menu list
                        // is left empty.
                        if (!Utility.isNotEmpty(listData)) {
                            return;
                        }
                        // Selection comes before setNewData on purpose. selectMenu skips per-row
                        // notifications while the adapter is still empty, and the full rebind that
                        // follows already sees the first menu as selected.
                        selectMenu(menus.get(0), 0);
                        menuAdapter.setNewData(menus);
                        return;
                    }
                }
                break;
            }
            default:
                super.onResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    public void loadFoods(String dinnerId) {
        // A non-empty cached list is reused without a network call. A missing or empty list
        // triggers a fresh 6147 request each time that menu is selected.
        List<CategoryResp.Category> foods = foodsByMenuMap.get(Long.valueOf(dinnerId));
        if (Utility.isNotEmpty(foods)) {
            foodAdapter.setNewData(foods);
        } else {
            cookBookApi.getFoodList(userId, dinnerId, groupNumber, true, new WeakRefResponseListener(this));
            showLoadingRes(R.string.loading_data);
        }
    }

    /**
     * Maps view types 31 and 32 to a section header layout and a food row layout. The adapter
     * starts with no data, and each menu's list replaces the data through setNewData.
     */
    public class FoodBookDetailAdapter extends BaseMultiItemQuickAdapter<CategoryResp.Category, BaseViewHolder> {

        public FoodBookDetailAdapter() {
            super(null);

            addItemType(Integer.parseInt("31"), R.layout.list_read_section_item);
            addItemType(Integer.parseInt("32"), R.layout.item_cook_book);
        }

        @Override
        protected void convert(BaseViewHolder holder, CategoryResp.Category item) {
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case 31:
                    holder.setText(R.id.section_title, item.getName());
                    break;

                case 32: {

                    // 图片
                    ImageLoader.displayImage(getActivity(),
                            item.getLogo(), (ImageView) holder.getView(R.id.food_icon),
                            R.drawable.ic_default_cook_food);
                    holder.addOnClickListener(R.id.food_icon);

                    holder.setText(R.id.food_title, item.getName());
                    holder.setText(R.id.food_des, StringUtils.nonNull(item.getDescription()));

                    // 剩余
                    final String bd = item.getRemark();
                    CookbookData.TableLimit limit = item.bookDinnerInfo;
                    // The remark JSON is parsed only once per item and cached in bookDinnerInfo.
                    // If parsing yields null, an empty TableLimit is cached so the string is not
                    // parsed again on the next bind.
                    if (StringUtils.isNotEmpty(bd) && item.bookDinnerInfo == null) {
                        limit = GsonUtil.getGson().fromJson(bd, CookbookData.TableLimit.class);
                        if (limit == null) {
                            limit = new CookbookData.TableLimit();
                        }
                        item.bookDinnerInfo = limit;
                    }
                    if (limit == null) {
                        limit = new CookbookData.TableLimit();
                    }
                    StringBuilder sb = new StringBuilder();

                    // A null server count is written back as 0 on the item itself, so later binds
                    // and the buy-count text see a number.
                    if (item.getCount() == null) {
                        item.setCount(0);
                    }

                    String rest;
                    // A total of -1 is treated as unrestricted. Any other value shows restCount as
                    // the number left.
                    if (limit.totalCount == -1) {
                        rest = getString(R.string.food_info_rest_count, getString(R.string.unrestricted));
                    } else {
                        rest = getString(R.string.food_info_rest_count, String.valueOf(limit.restCount));
                    }

                    String limitRest;
                    if (limit.limitPerPerson == -1) {
                        limitRest = getString(R.string.food_info_limit_count, getString(R.string.unrestricted));
                    } else {
                        limitRest = getString(R.string.food_info_limit_count, String.valueOf(limit.limitPerPerson));
                    }

                    String order = getString(R.string.food_info_buy_count, item.getCount());

                    sb.append(rest).append(" ")
                            .append(limitRest).append(" ")
                            .append(order);

                    holder.setText(R.id.food_info, StringUtils.nonNull(sb.toString()));

                    String value = item.getValue();
                    // The price view is shown only when the value is non-empty and above zero.
                    // Short-circuit evaluation keeps Float.valueOf away from empty strings, so "0"
                    // is hidden and "12.5" is shown.
                    holder.setGone(R.id.food_price, !(StringUtils.isEmpty(value) || Float.valueOf(value) <= 0));

                    holder.setText(R.id.food_price, getString(R.string.food_price_fmt, value));

                    // Ordering needs both the current menu's allow flag and the screen-wide
                    // canBook flag.
                    boolean enabled = bookEnabledMap.get(selectedMenu.id) && canBook;
                    boolean finished = "8".equals(item.getStatus());
                    boolean hasCount = true;
                    // A dish is out of stock only when its stock is limited and restCount has
                    // reached zero or below. An unrestricted total never runs out.
                    if (limit.restCount <= 0 && limit.totalCount != -1) {
                        hasCount = false;
                    }
                    holder.setVisible(R.id.count_view, enabled && !finished && hasCount);

                    final ControlCountView countView = holder.getView(R.id.count_view);
                    // Rows are recycled and the listener below is installed only once per view.
                    // Setting the tag on every bind makes that listener act on the item currently
                    // shown instead of the one first bound.
                    countView.setTag(item);
                    if (countView.getCountChangeListener() == null) {
                        countView.setOnCountChangeListener(new ControlCountView.CountChangeListener() {
                            @Override
                            public boolean onCountChange(ControlCountView view, int count, boolean increase) {
                                CategoryResp.Category foodItem = (CategoryResp.Category) view.getTag();
                                // Each callback is counted as a one-unit step. Two increments on a
                                // "12.50" dish raise totalPrice to 25.00, selectedCount to 2 and
                                // the menu badge to 2.
                                foodItem.localCount = count;
                                BigDecimal unitPrice = StringUtils.isEmpty(foodItem.getValue()) ? BigDecimal.ZERO : new BigDecimal(foodItem.getValue());
                                if (increase) {
                                    // 选中
                                    ++selectedCount;
                                    ++selectedMenu.localCount;
                                    totalPrice = totalPrice.add(unitPrice);
                                } else {
                                    --selectedCount;
                                    --selectedMenu.localCount;
                                    totalPrice = totalPrice.subtract(unitPrice);
                                }
                                updatePriceView();
                                // Redraws the selected menu row so its badge shows the new
                                // localCount.
                                menuAdapter.notifyItemChanged(selectedMenuIndex);
                                return true;
                            }
                        });
                    }
                    // A limit of -1 turns into Integer.MAX_VALUE so it never wins the min. With
                    // restCount 5 and limitPerPerson 2 the cap is 2. With both unrestricted the
                    // cap is Integer.MAX_VALUE.
                    int maxCount = limit.totalCount == -1 ? Integer.MAX_VALUE : limit.restCount;
                    int limitPerPerson = limit.limitPerPerson == -1 ? Integer.MAX_VALUE : limit.limitPerPerson;
                    // 还剩余X份可订， X最大值==maxCount且X最大值<=每人限订数
                    countView.setMaxCount(Math.min(maxCount, limitPerPerson));

                    countView.setCurrentCount(item.getLocalCount());
                    holder.setVisible(R.id.food_remark, enabled && (finished || !hasCount));
                    // When a dish is neither finished nor out of stock, res stays 0 and no text is
                    // set. The remark view is hidden in that case anyway, because its visibility
                    // needs one of those two conditions.
                    int res = 0;
                    if (finished) {
                        res = R.string.food_obtain;
                    } else if (!hasCount) {
                        res = R.string.food_count_stock_empty;
                    }
                    if (res != 0) {
                        holder.setText(R.id.food_remark, res);
                    }

                    break;
                }
            }
        }
    }

    public class MenuAdapter extends SimpleAdapter<CookbookData.CookbookItem> {

        public MenuAdapter() {
            super(R.layout.item_cook_menu);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, CookbookData.CookbookItem item) {
            super.convert(holder, item);
            // The highlight is chosen by reference equality with selectedMenu, which works because
            // selection always passes objects taken from the adapter's own list.
            holder.setBackgroundRes(R.id.item, selectedMenu == item ? R.color.white : R.color.transparent);
            String weekDate = item.weekDate;
            StringBuilder buffer = new StringBuilder();
            if (!StringUtils.isEmpty(weekDate)) {
                // When weekDate is missing or cannot be parsed, the row shows only the menu name,
                // with no date line above it.
                Date date = TimeFormatUtil.parseGmtTime(getActivity(), weekDate);
                if (date != null) {
                    buffer.append(TimeFormatUtil.formatMonthDayDate(getActivity(), date));
                    buffer.append("\n");
                }
            }

            buffer.append(item.name);

            String s = buffer.toString();
            holder.setText(R.id.menu_name, StringUtils.nonNull(s));

            NotifyNumberView textView = holder.getView(R.id.number_view);
            // The badge shows this session's picks from this menu and is hidden while the count is
            // zero.
            int count = item.localCount;
            textView.setNumber(count);
            holder.setGone(R.id.number_view, count > 0);
        }
    }
}
