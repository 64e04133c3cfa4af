/*
 * Shows a group's food menu, lets the user pick portions and submits them as an order. onCreate
 * reads the arguments, resolves the group, and parses the menu config into configId and a prepared
 * OrderReq. onViewCreated creates FoodCategoryAdapter, and onActivityCreated first shows a cached
 * CategoryResp and then requests the list through FoodManager. Replies come back through
 * onResponse, which fills the adapter and decides whether ordering is allowed. Each Category keeps
 * a localCount changed by its row's add and remove buttons, and submitOrder reads those counts
 * back from the adapter to build the request.
 */
package cn.soldalix.architecture.cook_book;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FoodManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CookbookData;
import cn.soldalix.groups.logic.transport.data.OrderReq;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

@FragmentName("OrderFoodFragment")
public class OrderFoodFragment extends PrefListFragment {

    /**
     * Set from the bookable flag of a CategoryResp, where only 1 means true. Through
     * updateCategories it decides whether the confirm button appears and whether rows show order
     * controls.
     */
    private boolean isBookable;
    private String groupNumber;
    private String groupId;
    private String title;
    private String subTitle;
    private FoodCategoryAdapter adapter;
    private boolean isManager;
    /**
     * Argument key for the manager flag. Here the flag is only handed to FoodCategoryAdapter as
     * its showDivider value.
     */
    public static String ARG_IS_MANAGER = "isManager";
    /**
     * Created in onCreate with the school id and user id. submitOrder adds the order lines to it
     * before sending.
     */
    private OrderReq bookDinnerRequest;
    private String configId;
    /**
     * Menu config parsed from the "text" argument. Only its id is used, as configId for both the
     * cache file name and the list request.
     */
    private CookbookData.FoodDetail bookDinnerConfig;
    private String userId;


    // 提交订单, 点菜
    private synchronized void submitOrder(){
        // A null item list means the adapter holds nothing yet, so no request is sent.
        List<CategoryResp.Category> categoryList = adapter.getItems();
        if (categoryList == null) {
            return;
        }
        List<OrderReq.OrderItem> orderItems = new ArrayList<OrderReq.OrderItem>();
        boolean byCount = false;
        // One order line is built per food row, and type "31" rows, which the adapter draws as
        // section headers, are skipped. Rows with a zero total are still included, with count "0".
        for (CategoryResp.Category category : categoryList) {
            String type = category.getType();
            if (type != null && type.equals("31")) {
                continue;
            }
            OrderReq.OrderItem orderItem = new OrderReq.OrderItem();
            orderItem.setFoodId(category.getId());
            // The total is the server count plus the local count. For example, a server count of 2
            // with 1 more added locally gives "3"; a null server count counts as 0.
            String countTxt = String.valueOf((category.getCount() == null ? 0 : category.getCount()) + category.getLocalCount());
            if (Integer.valueOf(countTxt) > 0) {
                byCount = true;
            }
            orderItem.setCount(countTxt);
            orderItems.add(orderItem);
        }
        // The order is sent only when at least one row has a positive total; otherwise the user is
        // prompted to pick food.
        if (!byCount) {
            showShortToast(R.string.please_select_food);
            return;
        }
        bookDinnerRequest.setOrders(orderItems);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        FoodManager foodManager = new FoodManager(getActivity());
        // The reply reaches onResponse through the weak-reference listener, where the progress is
        // dismissed.
        foodManager.orderFood(getCurrentUserId(), bookDinnerRequest, new WeakRefResponseListener(this));
    }

    private void updateCategories(List<CategoryResp.Category> categories) {
        // The confirm button, whose clicks reach onClick and then submitOrder, is set only when
        // isBookable is true.
        if (isBookable) {
            UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
        }
        // canOrder is set before the items so that the rows bind in the current mode.
        adapter.setCanOrder(isBookable);
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity and the views are no
        // longer usable, so they are dropped.
        if (!this.isAdded()) {
            return;
        }
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Reply carrying a CookbookData. A code other than 1 shows its message and keeps the
            // screen open. Code 1 shows the message and finishes the screen with an empty result
            // once the dialog is dismissed. A null body falls through to showResponseMessage.
            case 6145:
                dismissProgress();
                CookbookData cookbookData = (CookbookData) response.getData();
                if (cookbookData != null) {
                    if (cookbookData.getCode() != 1) {
                        AlertDialog alertDialog = new AlertDialog(getActivity());
                        alertDialog.setTitle(R.string.tip);
                        alertDialog.setMessage(StringUtils.nullToEmpty(cookbookData.getMsg()));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                       final AlertDialog alertDialog = new AlertDialog(getActivity());
                        alertDialog.setTitle(R.string.tip);
                        alertDialog.setMessage(StringUtils.nullToEmpty(cookbookData.getMsg()));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                         }
                    });
                   // Finishing is tied to dismissal, which the OK button triggers by calling
                   // dismiss.
                   alertDialog.setOnDismissListener2(new DialogInterface.OnDismissListener() {
                       @Override
                       public void onDismiss(DialogInterface dialog) {
                           Intent data = new Intent();
                           OrderFoodFragment.this.setResultAndFinish(data);
                       }
                   });
                        alertDialog.show();
                    }
                    return;
                }
                break;

            // Reply carrying a CategoryResp. On code 1, a bookable value of 1 enables ordering,
            // and any other value, null included, disables it; then the list is shown. A null or
            // unsuccessful reply falls through to the generic message.
            case 6147:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                dismissProgress();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    if (categoryResp.getBookable() != null && categoryResp.getBookable() == 1) {
                        isBookable = true;
                    } else {
                        isBookable = false;
                    }
                    updateCategories(categoryResp.getCategories());
                    return;
                }
                break;

            default:
                // Request ids not handled here are passed to the parent class, and the generic
                // message below is skipped.
                super.onResponse(response);
                return;
        }
        // Reached only when a handled reply had a null body or was not successful.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cached list is shown before the network request, so the screen has content while
        // loading. The cache name is built from userId and configId, and the cached copy can only
        // turn isBookable on.
        String userId = this.userId;
        Context context = getActivity();
        String cacheName = FoodManager.buildFoodFileName(userId, null, configId);
        CategoryResp c = Utility.readCacheFile(context, userId, cacheName, CategoryResp.class);
        if (c != null && c.getCode() == 1) {
            if (c.getBookable() != null && c.getBookable() == 1) {
                isBookable = true;
            }
            updateCategories(c.getCategories());
        }

        ensureHandler();

        FoodManager foodManager = new FoodManager(getActivity());
        // The network reply replaces the cached list in onResponse, setting isBookable either way.
        foodManager.getFoodList(userId, configId, groupNumber, true, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.loading_data, true);
    }

    /**
     * 处理用户在该 {@code View} 上发生的点击事件
     *
     * @param v 被点击的 {@code View}
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left title button goes back. The right title button is installed only when ordering
        // is allowed, and it submits the order.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submitOrder();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate. The title, subtitle, group number, manager flag
        // and user id are all read from them.
        Bundle arguments = getArguments();
        title = arguments.getString("title");
        subTitle = arguments.getString("sub_title");
        groupNumber = arguments.getString("group_number");
        isManager = arguments.getBoolean(ARG_IS_MANAGER, false);
        userId = arguments.getString("userId");
        ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        // Like the checks below, an unknown group closes the screen. In that case configId and
        // bookDinnerRequest stay null.
        if (gi == null) {
            finishCurrent();
            return;
        } else {
            groupId = gi.getPId();
        }
        // The "text" argument holds the menu config JSON. An empty value, a failed parse or a
        // config without an id closes the screen.
        String jsonString = arguments.getString("text");
        if (StringUtils.isEmpty(jsonString)) {
            finishCurrent();
            return;
        }
        bookDinnerConfig = CookbookData.FoodDetail.parseJson(jsonString);
        if (bookDinnerConfig == null) {
            finishCurrent();
            return;
        }
        if (bookDinnerConfig.getId() == null) {
            finishCurrent();
            return;
        }
        // configId keys both the cache file and the list request in onActivityCreated.
        this.configId = String.valueOf(bookDinnerConfig.getId());
        bookDinnerRequest = new OrderReq();
        // groupId comes from the group lookup above through getPId, not from the arguments.
        bookDinnerRequest.setSchoolId(groupId);
        bookDinnerRequest.setUserId(userId);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is the optional title followed by the cook book name, and null parts become
        // empty.
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title) + getString(R.string.cook_book_name));

        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));

        // The adapter must exist before onActivityCreated, which may fill it from the cache right
        // away.
        adapter = new FoodCategoryAdapter(getActivity(), isManager);
        listView.setAdapter(adapter);
    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected boolean isItemClickEnabled() {
        // Food rows set their own click listener on rootView in bindItem, so list item clicks are
        // turned off.
        return false;
    }

    /**
     * Renders two row kinds: type "31" categories as section headers, and every other category as
     * a food row. A food row has an image, price and stock text, plus add and remove buttons when
     * ordering is allowed. Food rows change their Category's localCount and cache its parsed
     * bookDinnerInfo, which updateOrderCount and submitOrder read later.
     */
    public class FoodCategoryAdapter extends DividerListAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * Set by updateCategories before new items arrive. When false, every food row hides both
         * the order controls and the stock-empty text.
         */
        private boolean canOrder;
        /**
         * Carries the fragment's isManager flag. When true, food rows get the full-width divider
         * background at inflate time.
         */
        private boolean showDivider;

        public FoodCategoryAdapter(Context context, boolean showDivider) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.showDivider = showDivider;
        }

        public void setCanOrder(boolean canOrder) {
            this.canOrder = canOrder;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a section header (type "31"), and 1 is a food row; a null item counts
            // as a food row. getItemView switches on these two values.
            CategoryResp.Category item = (CategoryResp.Category)getItem(position);
            return (item == null || !"31".equals(item.getType())) ? 1 : 0;
        }

        @Override
        protected boolean isFirstRow(int position) {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headers cannot be selected or clicked, while null items stay enabled.
            CategoryResp.Category item = (CategoryResp.Category)getItem(position);
            return item == null || !"31".equals(item.getType());
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    SectionViewHolder holder;
                    // Headers and food rows use separate holder classes. Distinct view types keep
                    // a recycled header from being cast to a food row holder.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new SectionViewHolder();
                        holder.bindView(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (SectionViewHolder) convertView.getTag();
                    }
                    CategoryResp.Category item = (CategoryResp.Category)getItem(position);
                    holder.titleText.setText(StringUtils.nullToEmpty(item.getName()));
                    break;
                }

                case 1: {
                    ViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.food_category_item, parent, false);
                        holder = new ViewHolder();
                        holder.rootView = convertView.findViewById(R.id.root_view);
                        holder.foodIcon = (ImageView) convertView.findViewById(R.id.food_icon);
                        holder.nameText = (TextView)convertView.findViewById(R.id.key);
                        holder.descText = (TextView)convertView.findViewById(R.id.desc_txt);
                        holder.valueText = (TextView)convertView.findViewById(R.id.value);
                        holder.countText = (TextView)convertView.findViewById(R.id.count_text);
                        // Styling is applied once at inflate time, because recycled views keep it.
                        holder.countText.setTextColor(getActivity().getResources().getColor(R.color.second_text_color));
                        holder.orderParent = (LinearLayout)convertView.findViewById(R.id.order_parent);
                        holder.addButton = (ImageView)convertView.findViewById(R.id.add);
                        holder.removeButton = (ImageView)convertView.findViewById(R.id.remove);
                        holder.orderCountText = (TextView)convertView.findViewById(R.id.order_count);
                        holder.priceText = (TextView)convertView.findViewById(R.id.price);
                        if (showDivider) {
                            UIAction.setBackgroundKeepPadding(convertView.findViewById(R.id.item), R.drawable.bg_pref_item_divider_full);
                        }
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // bindItem runs on every bind, for both newly inflated and recycled rows.
                    bindItem(position, holder);
                    break;
                }
            }
            return convertView;
        }

        private void bindItem(int position, final ViewHolder holder) {

            // Fills a food row from its Category, which must not be null here. Without a logo, the
            // default food drawable is shown instead of a thumbnail.
            final CategoryResp.Category category = (CategoryResp.Category)getItem(position);
            holder.nameText.setText(StringUtils.nullToEmpty(category.getName()));
            String logo = category.getLogo();
            if (StringUtils.isEmpty(logo)) {
                holder.foodIcon.setImageResource(R.drawable.ic_default_cook_food);
            } else {
                String thumbUrl = ApiUrls.getThumbUrl(logo);
                ImageLoaderUtils.displayImageWithoutOptions(holder.foodIcon, thumbUrl);
            }

            String remark = category.getRemark();
            CookbookData.TableLimit tableLimit = category.bookDinnerInfo;
            // The remark JSON is parsed into a TableLimit once and stored on the Category, so
            // later binds and updateOrderCount reuse it. A row with no remark has no limits.
            if (StringUtils.isNotEmpty(remark) && category.bookDinnerInfo == null) {
                tableLimit = GsonUtil.getGson().fromJson(remark, CookbookData.TableLimit.class);
                category.bookDinnerInfo = tableLimit;
            }
            String price = context.getString(R.string.food_price_fmt, category.getValue());
            holder.priceText.setText(price);

            StringBuilder desc = new StringBuilder();
            // Stock, per-person limit and bought count appear only when a limit exists, and -1 in
            // totalCount or limitPerPerson is shown as unrestricted. For example, totalCount 10,
            // restCount 4, limitPerPerson -1 and count 2 show stock 4, an unrestricted limit and 2
            // bought.
            if (tableLimit != null) {

                String restString = ""; // 库存
                if (tableLimit.totalCount == -1) {
                    restString = getString(R.string.food_info_rest_count, getString(R.string.unrestricted));
                } else {
                    restString = getString(R.string.food_info_rest_count, String.valueOf(tableLimit.restCount));
                }
                String limitString = ""; // 限购
                if (tableLimit.limitPerPerson == -1){
                    limitString = getString(R.string.food_info_limit_count, getString(R.string.unrestricted));
                } else {
                    limitString = getString(R.string.food_info_limit_count, String.valueOf(tableLimit.limitPerPerson));
                }
                String buyString = ""; // 购买了多少份
                int count = (category.getCount() == null ? 0 : category.getCount());
                buyString = getString(R.string.food_info_buy_count, count);
                desc.append(restString).append(" ").append(limitString).append(" ").append(buyString);
            }
            String descText = desc.toString();
            if (StringUtils.isNotEmpty(descText)) {
                holder.valueText.setText(descText);
            } else {
                holder.valueText.setText("");
            }
            if (StringUtils.isNotEmpty(category.getDescription())) {
                holder.descText.setText(category.getDescription());
            } else {
                holder.descText.setText("");
            }


            // Order controls show when ordering is allowed and stock remains: no limit, an
            // unlimited total, or restCount above 0. With restCount 0 on a limited total, the
            // stock-empty text replaces them.
            if (canOrder) {
                if (tableLimit == null || tableLimit.totalCount == -1 || tableLimit.restCount > 0) {
                    ViewUtil.setVisible(holder.orderParent);
                    ViewUtil.setGone(holder.countText);
                } else {
                    ViewUtil.setVisible(holder.countText);
                    ViewUtil.setGone(holder.orderParent);
                }
            } else {
                ViewUtil.setGone(holder.orderParent);
                ViewUtil.setGone(holder.countText);
            }
            holder.countText.setText(context.getString(R.string.food_count_stock_empty));
            holder.orderCountText.setText(String.valueOf(category.getLocalCount()));
            holder.orderCountText.setTag(category);
            // Listeners are replaced on each bind, because a recycled row must act on the Category
            // it now shows.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateOrderCount(holder.orderCountText, category, 1);
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateOrderCount(holder.orderCountText, category, 2);
                }
            });

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFoodPopup(category, context);
                }
            });
        }

        // 更新份数的加减
        private void updateOrderCount(TextView orderCountText, CategoryResp.Category category, int type) { // 1 == add, 2 == remove
            // Checks the limits before changing localCount. The per-person check uses server count
            // plus local count: with a limit of 3, a server count of 2 and 1 local, the total 3
            // refuses another. The stock check compares only localCount with restCount: with
            // restCount 2 and 2 local, adding is refused. Removal stops at zero local count, so
            // server counts are never reduced here.
            CookbookData.TableLimit tableLimit = category.bookDinnerInfo;
            int currentCount = (category.getCount() == null ? 0 : category.getCount()); // 默认购买份数
            int localCount = category.getLocalCount(); // 本地 添加的份数
            int count = currentCount + localCount;
            switch (type) {
                case 1: {
                    int limitPerPerson = tableLimit == null ? -1 : tableLimit.limitPerPerson;
                    if (limitPerPerson != -1 && count >= limitPerPerson){
                        showShortToast(String.format("每人只能购买%1$d份", limitPerPerson));
                        return;
                    }
                    int totalCount = tableLimit == null ? -1 : tableLimit.totalCount;
                    if (totalCount != -1 && localCount >= tableLimit.restCount) {
                        showShortToast("该菜式已经点完啦!");
                        return;
                    }
                    localCount = localCount + 1;
                    break;
                }
                case 2: {
                    if (localCount <= 0) {
                        return;
                    }
                    localCount = localCount - 1;
                    break;
                }
            }
            orderCountText.setText(String.valueOf(localCount));
            // Storing the value back on the Category keeps it across row recycling and lets
            // submitOrder read it.
            category.localCount = localCount;
        }

        // show food detail big image
        private void showFoodPopup(CategoryResp.Category category, Context context) {
            // Opens a dialog with the food's name, description and image. Tapping the image opens
            // ViewImages with one entry: the remote logo, or the default drawable when there is no
            // logo.
            final Dialog dialog = new Dialog(context, R.style.dialog);
            LinearLayout ll = new LinearLayout(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The popup is inflated into a LinearLayout wrapper, which becomes the dialog content.
            View popupBigImg = inflater.inflate(R.layout.cookfood_item_popup, ll, false);
            ll.addView(popupBigImg);
            ((TextView)popupBigImg.findViewById(R.id.name)).setText(StringUtils.nullToEmpty(category.getName()));
            ((TextView)popupBigImg.findViewById(R.id.desc_txt)).setText(StringUtils.nullToEmpty(category.getDescription()));
            ImageView iconCook = (ImageView)popupBigImg.findViewById(R.id.icon_cook);
            String logo = category.getLogo();
            final ArrayList<ViewImage> images = new ArrayList<>();
            ViewImage viewImage = new ViewImage();
            if (!StringUtils.isEmpty(logo)) {
                String thumbUrl = ApiUrls.getThumbUrl(logo);
                ImageLoaderUtils.displayImageWithoutOptions(iconCook, thumbUrl);
                viewImage.setRemoteUri(logo);
            } else {
                iconCook.setImageResource(R.drawable.ic_default_cook_food);
                viewImage.setDrawableResId(R.drawable.ic_default_cook_food);
            }
            images.add(viewImage);
            iconCook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ViewImages.newIntentForImages(getActivity(), images, 0);
                    startActivity(intent);
                }
            });
            popupBigImg.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // A touch outside the dialog or the close button dismisses it.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(ll);
            dialog.show();
        }

        /**
         * Views of a food row, looked up once when the row is inflated and reused on every later
         * bind.
         */
        class ViewHolder {

            View rootView;
            ImageView foodIcon;
            TextView nameText;
            TextView descText;
            TextView valueText;
            TextView countText;
            LinearLayout orderParent;
            ImageView addButton;
            ImageView removeButton;
            TextView orderCountText;
            public TextView priceText;
        }
    }
}
